package ch.nzz.ebalance.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Stand-in for the app's backend, which cannot be had here. It is a small server on the JDK's
 * built-in HTTP server at 127.0.0.1. It answers the API under /portal/api/v1 and the static pages
 * under /portal, as the app's own callers (helpers/UrlBuilder, the spice/ requests) use them.
 * Users, sessions, diaries, favourites and avatars are kept in memory. Foods, motions, recipes,
 * menu plans and subscription plans come from Catalogue. An error is answered with its status
 * and the body {"error":status,"message":text}. The app is pointed at it by the system property
 * ebalance.server.
 */
public class BackendServer {

	static final ObjectMapper MAPPER = new ObjectMapper();
	static final String[] CATEGORIES = {"breakfast", "lunch", "dinner", "snacks"};

	private static final String API = "/portal/api/v1/";
	private static final String JSON = "application/json; charset=utf-8";
	private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	private static final int TRIAL_DAYS = 30;
	/** The unit of the user's own foods: one portion, as the food was first entered. */
	private static final String PORTION = "Port.";
	/** Factors on the basal rate for the app's activity levels 0 (sedentary) to 4 (very active). */
	private static final double[] ACTIVITY_FACTORS = {1.2, 1.375, 1.55, 1.725, 1.9};
	/** Energy of one kilogram of body fat. */
	private static final double KCAL_PER_KG = 7700;
	/** The daily target never goes below this, the usual floor of a diet without supervision. */
	private static final double MINIMUM_DAILY_KCAL = 1200;
	/** kcal per gram of the nutrients, in the order of Catalogue.NUTRIENTS. */
	private static final double[] KCAL_PER_GRAM = {4, 2, 4, 9, 7};
	/** Path segments that name something; every other segment is an id. */
	private static final Set<String> LITERALS = Set.of("authentication", "token", "users", "services", "dailykcal",
			"subscriptions", "foods", "motions", "recipes", "diary", "favorites", "customFood", "menuplan",
			"nutritionchart", "membership", "avatar");
	private static final Map<String, String[]> PAGES = Map.of(
			"/portal/mobile/public/password.xhtml", new String[] {"Passwort vergessen",
					"Dieser Ersatz-Server verschickt keine E-Mails, ein Passwort lässt sich hier nicht zurücksetzen. Legen Sie ein neues Konto an."},
			"/portal/public/impressum.xhtml", new String[] {"Impressum",
					"eBalance, Ersatz-Server für Entwicklung und Tests. Er speichert nichts dauerhaft."},
			"/portal/public/agb.xhtml", new String[] {"Allgemeine Geschäftsbedingungen",
					"Die App dient dem Erfassen von Ernährung und Bewegung und ersetzt keine ärztliche Beratung. Ein Abo verlängert die Mitgliedschaft um seine Laufzeit."});

	/** An answer that ends a request with an error. */
	static class ApiError extends RuntimeException {
		final int status;

		ApiError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private record Reply(int status, String contentType, byte[] body) {
	}

	/** A diary entry: its day, its meal ("motions" for sport) and the DiaryEntry JSON. */
	private record Entry(LocalDate date, String category, ObjectNode json) {
	}

	/** One user: the User JSON the app reads, and what the server keeps beside it. */
	private static class Account {
		String username;
		String password;
		ObjectNode user;
		final List<Entry> entries = new ArrayList<Entry>();
		final Map<LocalDate, String> diaryIds = new HashMap<LocalDate, String>();
		final Map<String, Set<String>> favorites = Map.of("foods", new LinkedHashSet<String>(), "motions", new LinkedHashSet<String>());
		final Set<String> orderIds = new HashSet<String>();
		byte[] avatar;
		String avatarType;
	}

	private final Catalogue catalogue;
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Account> sessions = new HashMap<String, Account>();
	/** Ids of the server's own records are "e" and a number, so they never equal a catalogue id. */
	private int nextId = 1;
	private HttpServer server;

	public BackendServer() throws IOException {
		catalogue = new Catalogue();
	}

	/** Starts on 127.0.0.1 at this port (0 for any free one) and returns the base URL, such as http://127.0.0.1:8080. */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/portal", this::handle);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** For tests: creates a user with a fixed profile and a new trial membership, and returns its id. */
	public synchronized String registerUser(String username, String password) {
		ObjectNode profile = (ObjectNode) json("{\"firstName\":\"Test\",\"lastName\":\"Person\",\"sex\":\"f\",\"height\":170,"
				+ "\"birthdate\":\"1985-01-01T00:00:00.000Z\",\"activityLevel\":1,\"weight\":{\"start\":70,\"target\":65,"
				+ "\"targetDate\":\"" + dayString(LocalDate.now(ZoneOffset.UTC).plusDays(120)) + "\"}}");
		profile.put("username", username);
		profile.put("password", password);
		profile.put("email", username + "@localhost");
		return createUser(profile).get("id").asText();
	}

	/** For tests: sets when the user's membership expires, for example to a past date. */
	public synchronized void setMembershipExpiry(String userId, Date expiry) {
		((ObjectNode) accounts.get(userId).user.get("membership")).put("expirationDate", TIMESTAMP.format(expiry.toInstant()));
	}

	/** Runs the server at the port given as the first argument (8080 without one) until the process ends. */
	public static void main(String[] args) throws IOException {
		String url = new BackendServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Backend stand-in at " + url + ", for the app: -Debalance.server=" + url);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			reply = answer(exchange);
		} catch (ApiError e) {
			reply = error(e.status, e.getMessage());
		} catch (RuntimeException e) {
			reply = error(500, e.toString());
		}
		if (reply.contentType() != null) {
			exchange.getResponseHeaders().set("Content-Type", reply.contentType());
		}
		exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body());
		}
	}

	private Reply answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (!path.startsWith(API)) {
			return page(path);
		}
		String method = exchange.getRequestMethod();
		String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
		if (method.equals("POST") && override != null) {
			method = override.toUpperCase(Locale.ROOT);
		}
		// The route is the method and the path with every id replaced by *, e.g. "DELETE users/*/diary/*".
		String[] parts = path.substring(API.length()).split("/");
		StringBuilder route = new StringBuilder(method);
		for (int i = 0; i < parts.length; i++) {
			route.append(i == 0 ? " " : "/").append(LITERALS.contains(parts[i]) ? parts[i] : "*");
		}
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());

		switch (route.toString()) {
			case "POST authentication/token":
				return ok(signIn(json(body)));
			case "POST users":
				return new Reply(201, JSON, MAPPER.writeValueAsBytes(createUser(json(body))));
			case "POST services/dailykcal": {
				ObjectNode kcal = MAPPER.createObjectNode();
				kcal.put("targetDailyKcal", dailyKcal(json(body)));
				return ok(kcal);
			}
			default:
		}
		Account account = sessions.get(exchange.getRequestHeaders().getFirst("X-eb-session-token"));
		if (account == null) {
			throw new ApiError(401, "");
		}
		if (parts[0].equals("users") && parts.length > 1 && !parts[1].equals(account.user.get("id").asText())) {
			throw new ApiError(403, "Kein Zugriff auf diesen Benutzer");
		}
		return switch (route.toString()) {
			case "GET subscriptions" -> ok(catalogue.subscriptions(query.get("q")));
			case "GET foods", "GET motions" -> ok(items(account, parts[0], catalogue.search(parts[0], query.getOrDefault("q", ""))));
			case "GET foods/*", "GET motions/*" -> ok(catalogue.find(parts[0], parts[1]) == null && parts[0].equals("foods")
					? ownFood(account, parts[1]) : item(account, parts[0], catalogue.get(parts[0], parts[1])));
			case "GET recipes/*" -> ok(catalogue.recipe(parts[1]));
			case "GET users/*" -> ok(account.user);
			case "PATCH users/*" -> ok(patchUser(account, json(body)));
			case "GET users/*/diary" -> ok(diary(account, day(query.get("date")), count(query)));
			case "POST users/*/diary" -> ok(addToDiary(account, json(body), query));
			case "DELETE users/*/diary/*" -> {
				if (!account.entries.removeIf(entry -> entry.json().get("id").asText().equals(parts[3]))) {
					throw new ApiError(404, "Kein solcher Eintrag: " + parts[3]);
				}
				yield new Reply(204, null, new byte[0]);
			}
			case "GET users/*/favorites/foods", "GET users/*/favorites/motions" -> {
				List<JsonNode> favorites = new ArrayList<JsonNode>();
				for (String id : account.favorites.get(parts[3])) {
					favorites.add(catalogue.get(parts[3], id));
				}
				yield ok(items(account, parts[3], favorites));
			}
			case "POST users/*/favorites/foods", "POST users/*/favorites/motions" -> {
				JsonNode item = catalogue.get(parts[3], json(body).path("id").asText());
				account.favorites.get(parts[3]).add(item.get("id").asText());
				yield ok(item(account, parts[3], item));
			}
			case "DELETE users/*/favorites/foods/*", "DELETE users/*/favorites/motions/*" -> {
				if (!account.favorites.get(parts[3]).remove(parts[4])) {
					throw new ApiError(404, "Kein Favorit: " + parts[4]);
				}
				yield new Reply(204, null, new byte[0]);
			}
			case "GET users/*/customFood" -> ok(customFood(account));
			case "GET users/*/menuplan" -> {
				ArrayNode plans = MAPPER.createArrayNode();
				LocalDate from = day(query.get("date"));
				for (int i = 0; i < count(query); i++) {
					plans.add(catalogue.menuPlan(from.plusDays(i), account.favorites.get("foods")));
				}
				yield ok(plans);
			}
			case "GET users/*/nutritionchart" -> ok(nutritionChart(account, day(query.get("date")), count(query)));
			case "POST users/*/membership" -> ok(confirmPayment(account, json(body)));
			case "GET users/*/avatar" -> {
				if (account.avatar == null) {
					throw new ApiError(404, "Kein Avatar");
				}
				yield new Reply(200, account.avatarType, account.avatar);
			}
			case "POST users/*/avatar" -> {
				if (body.length == 0) {
					throw new ApiError(400, "Kein Bild");
				}
				String type = exchange.getRequestHeaders().getFirst("Content-Type");
				account.avatar = body;
				account.avatarType = type != null ? type : "application/octet-stream";
				yield new Reply(200, null, new byte[0]);
			}
			default -> throw new ApiError(404, "Unbekannt: " + method + " " + path);
		};
	}

	private JsonNode signIn(JsonNode login) {
		Account account = accountNamed(login.path("username").asText());
		if (account == null || !account.password.equals(login.path("password").asText())) {
			throw new ApiError(401, "Benutzername oder Passwort falsch");
		}
		String token = UUID.randomUUID().toString();
		sessions.put(token, account);
		ObjectNode authInfo = MAPPER.createObjectNode();
		authInfo.put("userId", account.user.get("id").asText());
		authInfo.put("accessToken", token);
		return authInfo;
	}

	/** The account with this username, or null. */
	private Account accountNamed(String username) {
		for (Account account : accounts.values()) {
			if (account.username.equals(username)) {
				return account;
			}
		}
		return null;
	}

	/**
	 * Creates a user from the app's User JSON plus username, email and password. The server sets
	 * the id, the measure dates, the daily kcal target and a trial membership.
	 */
	private ObjectNode createUser(JsonNode body) {
		Account account = new Account();
		account.username = body.path("username").asText();
		account.password = body.path("password").asText();
		if (account.username.isEmpty() || account.password.isEmpty() || body.path("email").asText().isEmpty()) {
			throw new ApiError(400, "Benutzername, E-Mail und Passwort sind nötig");
		}
		if (accountNamed(account.username) != null) {
			throw new ApiError(409, "Benutzername existiert bereits");
		}
		String now = TIMESTAMP.format(Instant.now());
		ObjectNode user = MAPPER.createObjectNode();
		user.put("id", "e" + nextId++);
		for (String field : new String[] {"firstName", "lastName", "sex", "birthdate"}) {
			user.put(field, body.path(field).getTextValue());
		}
		user.put("height", (float) body.path("height").asDouble());
		user.put("activityLevel", body.path("activityLevel").asInt());
		for (String measure : new String[] {"weight", "waist"}) {
			JsonNode given = body.path(measure);
			ObjectNode values = user.putObject(measure);
			float start = (float) given.path("start").asDouble();
			float current = (float) given.path("current").asDouble();
			values.put("start", start);
			values.put("current", current > 0 ? current : start);
			if (measure.equals("weight")) {
				values.put("target", (float) given.path("target").asDouble());
				values.put("targetDate", given.path("targetDate").getTextValue());
			}
			values.put("measureDate", now);
		}
		user.putObject("calories").put("daily", userDailyKcal(user));
		ObjectNode membership = user.putObject("membership");
		membership.put("startDate", now);
		membership.put("expirationDate", TIMESTAMP.format(Instant.now().plus(TRIAL_DAYS, ChronoUnit.DAYS)));
		membership.put("active", true);
		user.put("active", true);
		account.user = user;
		accounts.put(user.get("id").asText(), account);
		return user;
	}

	/**
	 * Applies [{"replace":"weight.current","value":"72.5"}, …]; only the current weight and waist
	 * can change, and 0 stands for not measured, as a waist is until it is first given.
	 */
	private JsonNode patchUser(Account account, JsonNode operations) {
		for (JsonNode operation : operations) {
			String path = operation.path("replace").asText();
			if (!(path.equals("weight.current") || path.equals("waist.current")) || operation.path("value").asDouble() < 0) {
				throw new ApiError(400, "Nicht änderbar: " + operation);
			}
		}
		for (JsonNode operation : operations) {
			ObjectNode measure = (ObjectNode) account.user.get(operation.get("replace").asText().split("\\.")[0]);
			measure.put("current", (float) operation.get("value").asDouble());
			measure.put("measureDate", TIMESTAMP.format(Instant.now()));
		}
		((ObjectNode) account.user.get("calories")).put("daily", userDailyKcal(account.user));
		return account.user;
	}

	/** The daily kcal target of a user from its current weight. */
	private static long userDailyKcal(ObjectNode user) {
		ObjectNode data = MAPPER.createObjectNode();
		data.put("weight", user.get("weight").get("current"));
		data.put("height", user.get("height"));
		data.put("birthday", user.get("birthdate"));
		data.put("sex", user.get("sex"));
		data.put("activityLevel", user.get("activityLevel"));
		data.put("targetWeight", user.get("weight").get("target"));
		data.put("targetDate", user.get("weight").get("targetDate"));
		return dailyKcal(data);
	}

	/**
	 * The daily kcal target for the app's DailyCalData: the Mifflin-St Jeor basal rate times the
	 * activity factor, less the deficit that loses the weight above the target by the target date.
	 */
	private static long dailyKcal(JsonNode data) {
		double weight = data.path("weight").asDouble();
		double height = data.path("height").asDouble();
		String sex = data.path("sex").asText();
		if (weight <= 0 || height <= 0 || !(sex.equals("m") || sex.equals("f"))) {
			throw new ApiError(400, "Gewicht, Grösse und Geschlecht (m oder f) sind nötig");
		}
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		int age = Period.between(day(data.path("birthday").getTextValue()), today).getYears();
		double need = (10 * weight + 6.25 * height - 5 * age + (sex.equals("m") ? 5 : -161))
				* ACTIVITY_FACTORS[Math.max(0, Math.min(4, data.path("activityLevel").asInt()))];
		double target = data.path("targetWeight").asDouble();
		String targetDate = data.path("targetDate").getTextValue();
		long days = targetDate == null ? 0 : ChronoUnit.DAYS.between(today, day(targetDate));
		if (target > 0 && target < weight && days > 0) {
			need -= (weight - target) * KCAL_PER_KG / days;
		}
		return Math.round(Math.max(need, MINIMUM_DAILY_KCAL));
	}

	/** The Diary of count days from the first, each with its entries and their energy sums. */
	private ArrayNode diary(Account account, LocalDate first, int count) {
		ArrayNode days = MAPPER.createArrayNode();
		for (LocalDate date = first; date.isBefore(first.plusDays(count)); date = date.plusDays(1)) {
			ObjectNode day = days.addObject();
			day.put("id", account.diaryIds.get(date));
			day.put("date", dayString(date));
			ObjectNode foods = day.putObject("foods");
			int foodEnergy = 0;
			for (String category : CATEGORIES) {
				foodEnergy += addEntries(account, date, category, foods.putArray(category));
			}
			foods.put("totalEnergy", foodEnergy);
			int motionEnergy = addEntries(account, date, "motions", day.putArray("motions"));
			day.put("totalEnergy", foodEnergy);
			day.put("totalMotionEnergy", motionEnergy);
		}
		return days;
	}

	/** Adds the entries of the date in the category to the array, and returns the sum of their energy. */
	private static int addEntries(Account account, LocalDate date, String category, ArrayNode entries) {
		int energy = 0;
		for (Entry entry : account.entries) {
			if (entry.date().equals(date) && entry.category().equals(category)) {
				entries.add(entry.json());
				energy += entry.json().get("energy").asInt();
			}
		}
		return energy;
	}

	/**
	 * Adds {"date":D,"foods":{"<meal>":[…]}} and {"date":D,"motions":[…]} (null lists are skipped),
	 * all or nothing, and answers with the diary's days from the date in the URL.
	 */
	private ArrayNode addToDiary(Account account, JsonNode body, Map<String, String> query) {
		LocalDate date = day(body.path("date").getTextValue());
		List<Entry> added = new ArrayList<Entry>();
		Iterator<Map.Entry<String, JsonNode>> foods = body.path("foods").getFields();
		while (foods.hasNext()) {
			Map.Entry<String, JsonNode> meal = foods.next();
			if (!meal.getValue().isNull() && !Arrays.asList(CATEGORIES).contains(meal.getKey())) {
				throw new ApiError(400, "Unbekannte Mahlzeit: " + meal.getKey());
			}
			for (JsonNode item : meal.getValue()) {
				added.add(entry(account, date, meal.getKey(), item));
			}
		}
		for (JsonNode item : body.path("motions")) {
			added.add(entry(account, date, "motions", item));
		}
		if (added.isEmpty()) {
			throw new ApiError(400, "Keine Einträge");
		}
		account.entries.addAll(added);
		account.diaryIds.putIfAbsent(date, "e" + nextId++);
		return diary(account, query.containsKey("date") ? day(query.get("date")) : date, count(query));
	}

	/**
	 * A DiaryEntry from the app's short data. A catalogue food's energy comes from its kcal per 100
	 * and the amount in one of its units, a motion's from its kcal per minute times the minutes. A
	 * CUSTOM food carries its kcal as the amount's value (kept in the unit kcal), a CUSTOM motion or
	 * copied entry as energy; a CUSTOM food without a name is one of the user's own foods added
	 * again, named by its originalId, with its kcal per portion times the portions.
	 */
	private Entry entry(Account account, LocalDate date, String category, JsonNode item) {
		boolean motion = category.equals("motions");
		String type = item.path("type").getTextValue();
		JsonNode amount = item.path("amount");
		if (amount.path("value").asDouble() < 0) {
			throw new ApiError(400, "Ungültige Menge: " + amount);
		}
		String unit = amount.path("unit").getTextValue();
		ObjectNode json = MAPPER.createObjectNode();
		json.put("id", "e" + nextId++);
		if ("CUSTOM".equals(type)) {
			json.put("originalId", (String) null);
			json.put("type", type);
			String name = item.path("name").getTextValue();
			if (item.path("energy").isNumber() || motion) {
				json.put("name", name);
				json.put("energy", item.path("energy").asInt());
			} else if (name != null) {
				json.put("name", name);
				json.put("energy", Math.round(amount.path("value").asDouble()));
				unit = "kcal";
			} else {
				JsonNode food = ownFood(account, item.path("originalId").asText());
				json.put("name", food.get("name").asText());
				json.put("energy", Math.round(food.get("kcal").asDouble() * amount.path("value").asDouble()));
			}
		}
		else if (motion) {
			JsonNode sport = catalogue.get("motions", item.path("originalId").asText());
			if (!"MINUTES".equals(unit)) {
				throw new ApiError(400, "Sport wird in MINUTES erfasst");
			}
			json.put("originalId", sport.get("id").asText());
			json.put("type", "SPORT");
			json.put("name", sport.get("title").asText());
			json.put("energy", Math.round(sport.get("kcalPerMinute").asDouble() * amount.path("value").asDouble()));
		}
		else {
			JsonNode food = catalogue.get("foods", item.path("originalId").asText());
			json.put("originalId", food.get("id").asText());
			json.put("type", food.get("type").asText());
			json.put("name", food.get("name").asText());
			json.put("energy", catalogue.energy(food, amount));
		}
		ObjectNode copy = json.putObject("amount");
		copy.put("value", amount.path("value").asDouble());
		copy.put("unit", unit);
		json.put("imageUrl", (String) null);
		return new Entry(date, category, json);
	}

	/**
	 * The user's CUSTOM foods from the diary as Meals, the latest of each name first, with their
	 * kcal per portion: an entry in kcal is one portion, one in portions holds that many.
	 */
	private ArrayNode customFood(Account account) {
		ArrayNode foods = MAPPER.createArrayNode();
		Set<String> names = new HashSet<String>();
		for (int i = account.entries.size() - 1; i >= 0; i--) {
			Entry entry = account.entries.get(i);
			JsonNode amount = entry.json().get("amount");
			double portions = amount.path("unit").asText().equals(PORTION) ? amount.path("value").asDouble() : 1;
			if (!entry.category().equals("motions") && entry.json().get("type").asText().equals("CUSTOM") && portions > 0
					&& names.add(entry.json().path("name").asText())) {
				ObjectNode food = foods.addObject();
				food.put("id", entry.json().get("id").asText());
				food.put("name", entry.json().get("name"));
				food.put("type", "CUSTOM");
				food.put("unit", PORTION);
				food.put("kcal", Math.round(entry.json().get("energy").asDouble() / portions));
				food.putArray("availableUnits");
				food.put("imageUrl", (String) null);
				food.put("favorite", false);
			}
		}
		return foods;
	}

	/**
	 * The user's own food, as customFood lists it, under this id: the id of any of its diary
	 * entries, so an id that a list once gave opens the food for as long as it exists.
	 */
	private JsonNode ownFood(Account account, String id) {
		JsonNode name = null;
		for (Entry entry : account.entries) {
			if (entry.json().get("id").asText().equals(id) && !entry.category().equals("motions")) {
				name = entry.json().get("name");
			}
		}
		for (JsonNode food : customFood(account)) {
			if (food.get("name").equals(name)) {
				((ObjectNode) food).put("id", id);
				return food;
			}
		}
		throw new ApiError(404, "Nicht gefunden: " + id);
	}

	/**
	 * The Nutritions of the count days up to the date: the grams eaten of each nutrient, against
	 * recommended values from the user's daily kcal (15 % protein, 55 % carbohydrates, 30 % fat,
	 * 30 g fibre, and 10 g alcohol as an upper limit, per day). Each percent is the nutrient's share
	 * of the energy of all five.
	 */
	private ObjectNode nutritionChart(Account account, LocalDate last, int count) {
		double[] actual = new double[Catalogue.NUTRIENTS.length];
		for (Entry entry : account.entries) {
			if (!entry.category().equals("motions") && !entry.date().isAfter(last) && entry.date().isAfter(last.minusDays(count))
					&& !entry.json().get("type").asText().equals("CUSTOM")) {
				catalogue.addNutrients(catalogue.get("foods", entry.json().get("originalId").asText()), entry.json().get("amount"), actual);
			}
		}
		double daily = account.user.get("calories").get("daily").asDouble();
		double[] recommended = {0.15 * daily / 4 * count, 30.0 * count, 0.55 * daily / 4 * count, 0.30 * daily / 9 * count, 10.0 * count};
		ObjectNode nutritions = MAPPER.createObjectNode();
		nutritions.put("recommended", nutritionsValues(recommended));
		nutritions.put("actual", nutritionsValues(actual));
		return nutritions;
	}

	private static ObjectNode nutritionsValues(double[] grams) {
		double energy = 0;
		for (int i = 0; i < grams.length; i++) {
			energy += grams[i] * KCAL_PER_GRAM[i];
		}
		ObjectNode values = MAPPER.createObjectNode();
		for (int i = 0; i < grams.length; i++) {
			values.put(Catalogue.NUTRIENTS[i] + "InGramm", String.valueOf(Catalogue.round(grams[i])));
			values.put(Catalogue.NUTRIENTS[i] + "InPercent", String.valueOf(energy == 0 ? 0 : Catalogue.round(grams[i] * KCAL_PER_GRAM[i] * 100 / energy)));
		}
		return values;
	}

	/**
	 * Confirms a Play purchase (the app's PaymentData) and answers an Activation. The payload must be
	 * the Base64 of the membership's start date and the SKU, as the app builds it, and each order
	 * counts once. The membership then runs the plan's months from its expiry, or from now when it
	 * has expired.
	 */
	private JsonNode confirmPayment(Account account, JsonNode payment) {
		ObjectNode membership = (ObjectNode) account.user.get("membership");
		String sku = payment.path("subscription").asText();
		String orderId = payment.path("orderId").asText();
		String payload = Base64.getEncoder().encodeToString((membership.get("startDate").asText() + sku).getBytes(StandardCharsets.UTF_8));
		int months = catalogue.months(sku);
		if (!payment.path("type").asText().equals("GOOGLE") || months == 0 || orderId.isEmpty()
				|| !payment.path("payload").asText().replaceAll("\\s", "").equals(payload)) {
			throw new ApiError(400, "Zahlung ungültig");
		}
		if (!account.orderIds.add(orderId)) {
			throw new ApiError(409, "Zahlung bereits bestätigt");
		}
		Instant expiry = Instant.from(TIMESTAMP.parse(membership.get("expirationDate").asText()));
		Instant from = expiry.isAfter(Instant.now()) ? expiry : Instant.now();
		membership.put("expirationDate", TIMESTAMP.format(from.atZone(ZoneOffset.UTC).plusMonths(months)));
		membership.put("active", true);
		account.user.put("active", true);
		ObjectNode activation = MAPPER.createObjectNode();
		activation.put("membership", membership);
		return activation;
	}

	private ObjectNode item(Account account, String kind, JsonNode item) {
		boolean favorite = account.favorites.get(kind).contains(item.get("id").asText());
		return kind.equals("foods") ? catalogue.meal(item, favorite) : catalogue.sport(item, favorite);
	}

	private ArrayNode items(Account account, String kind, Collection<JsonNode> items) {
		ArrayNode list = MAPPER.createArrayNode();
		for (JsonNode item : items) {
			list.add(item(account, kind, item));
		}
		return list;
	}

	private static Reply page(String path) {
		String[] page = PAGES.get(path);
		if (page == null) {
			throw new ApiError(404, "Unbekannt: " + path);
		}
		String html = "<!DOCTYPE html>\n<html lang=\"de-CH\"><head><meta charset=\"utf-8\"><title>" + page[0] + "</title></head>\n"
				+ "<body><h1>" + page[0] + "</h1><p>" + page[1] + "</p></body></html>\n";
		return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply ok(JsonNode json) throws IOException {
		return new Reply(200, JSON, MAPPER.writeValueAsBytes(json));
	}

	private static Reply error(int status, String message) throws IOException {
		ObjectNode error = MAPPER.createObjectNode();
		error.put("error", status);
		error.put("message", message);
		return new Reply(status, JSON, MAPPER.writeValueAsBytes(error));
	}

	private static JsonNode json(byte[] body) {
		return json(new String(body, StandardCharsets.UTF_8));
	}

	private static JsonNode json(String text) {
		try {
			JsonNode json = MAPPER.readTree(text);
			if (json != null) {
				return json;
			}
		} catch (IOException e) {
			// answered below
		}
		throw new ApiError(400, "Kein gültiges JSON");
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static int count(Map<String, String> query) {
		try {
			int count = Integer.parseInt(query.getOrDefault("count", "7"));
			if (count > 0) {
				return count;
			}
		} catch (NumberFormatException e) {
			// answered below
		}
		throw new ApiError(400, "Ungültige Anzahl Tage: " + query.get("count"));
	}

	/** Reads the day of a date like 2014-03-05T00:00:00.000Z, also without zero padding (2014-3-5T…). */
	static LocalDate day(String date) {
		try {
			String[] parts = date.split("T")[0].split("-");
			return LocalDate.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
		} catch (RuntimeException e) {
			throw new ApiError(400, "Ungültiges Datum: " + date);
		}
	}

	/** The app's form of a day, such as 2014-03-05T00:00:00.000Z. */
	static String dayString(LocalDate date) {
		return date + "T00:00:00.000Z";
	}
}
