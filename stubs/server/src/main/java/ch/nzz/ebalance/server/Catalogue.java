package ch.nzz.ebalance.server;

import static ch.nzz.ebalance.server.BackendServer.MAPPER;

import ch.nzz.ebalance.server.BackendServer.ApiError;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Part of the stand-in backend (see BackendServer): the read-only data from catalogue.json beside
 * it, meaning foods with their units and nutrients per 100 g or ml (a food of type RECIPE carries
 * its recipe, so the recipe id is the food id), motions with their energy per minute, the menu
 * plan rotation and the subscription plans. It turns them into the JSON the app reads.
 */
class Catalogue {

	static final String[] NUTRIENTS = {"protein", "fibre", "carbohydrates", "fat", "alcohol"};

	/** Grams of alcohol per millilitre; a food's alcohol is given in percent by volume. */
	private static final double ALCOHOL_DENSITY = 0.789;

	private final JsonNode data;

	Catalogue() throws IOException {
		try (InputStream in = Catalogue.class.getResourceAsStream("catalogue.json")) {
			data = MAPPER.readTree(in);
		}
	}

	/** The item of kind "foods" or "motions" with this id, or null. */
	JsonNode find(String kind, String id) {
		for (JsonNode item : data.get(kind)) {
			if (item.get("id").asText().equals(id)) {
				return item;
			}
		}
		return null;
	}

	JsonNode get(String kind, String id) {
		JsonNode item = find(kind, id);
		if (item == null) {
			throw new ApiError(404, "Nicht gefunden: " + id);
		}
		return item;
	}

	/** The foods or motions whose name contains the term in any letter case. */
	List<JsonNode> search(String kind, String term) {
		String field = kind.equals("foods") ? "name" : "title";
		List<JsonNode> found = new ArrayList<JsonNode>();
		for (JsonNode item : data.get(kind)) {
			if (item.get(field).asText().toLowerCase(Locale.ROOT).contains(term.toLowerCase(Locale.ROOT))) {
				found.add(item);
			}
		}
		return found;
	}

	JsonNode recipe(String id) {
		JsonNode recipe = get("foods", id).get("recipe");
		if (recipe == null) {
			throw new ApiError(404, "Kein Rezept: " + id);
		}
		return recipe;
	}

	/**
	 * A food as the app's Meal. Its unit is the first count unit (kcal then counts per piece) or,
	 * without one, g or ml (kcal per 100). availableUnits lists the base unit with its values per
	 * 100 and each count unit with its values per piece; alcohol stays in percent by volume, as the
	 * app shows it.
	 */
	ObjectNode meal(JsonNode food, boolean favorite) {
		JsonNode count = food.get("miscUnits").path(0);
		ObjectNode meal = MAPPER.createObjectNode();
		meal.put("id", food.get("id").asText());
		meal.put("name", food.get("name").asText());
		meal.put("type", food.get("type").asText());
		meal.put("unit", count.isMissingNode() ? food.get("unit").asText() : count.get("unit").asText());
		meal.put("kcal", count.isMissingNode() ? food.get("kcalPer100g").asInt() : kcal(food, count.get("gramms").asDouble()));
		meal.put("kcalPer100g", food.get("kcalPer100g").asInt());
		meal.put("grammsPerMiscUnit", count.path("gramms").asInt());
		for (String nutrient : NUTRIENTS) {
			meal.put(nutrient, food.get(nutrient).asDouble());
		}
		ArrayNode units = meal.putArray("availableUnits");
		units.add(unit(food, food.get("unit").asText(), 100));
		for (JsonNode misc : food.get("miscUnits")) {
			units.add(unit(food, misc.get("unit").asText(), misc.get("gramms").asDouble()));
		}
		meal.put("imageUrl", (String) null);
		meal.put("favorite", favorite);
		return meal;
	}

	private ObjectNode unit(JsonNode food, String name, double gramms) {
		ObjectNode unit = MAPPER.createObjectNode();
		unit.put("unit", name);
		unit.put("kcal", kcal(food, gramms));
		for (String nutrient : NUTRIENTS) {
			double per100 = food.get(nutrient).asDouble();
			unit.put(nutrient, nutrient.equals("alcohol") ? per100 : round(per100 * gramms / 100));
		}
		return unit;
	}

	private static int kcal(JsonNode food, double gramms) {
		return (int) Math.round(food.get("kcalPer100g").asDouble() * gramms / 100);
	}

	static double round(double value) {
		return Math.round(value * 10) / 10.0;
	}

	/** A motion as the app's Sport; the level's energy is in kcal per 60 minutes. */
	ObjectNode sport(JsonNode motion, boolean favorite) {
		ObjectNode sport = MAPPER.createObjectNode();
		sport.put("id", motion.get("id").asText());
		sport.put("title", motion.get("title").asText());
		sport.put("type", "SPORT");
		sport.put("imageUrl", (String) null);
		sport.put("favorite", favorite);
		ObjectNode level = sport.putObject("exerciseLevel");
		level.put("name", motion.get("level").getTextValue());
		level.putObject("energy").put("value", Math.round(motion.get("kcalPerMinute").asDouble() * 60));
		return sport;
	}

	/** The amount of a food in hundreds of its base unit (g or ml); the unit must be one of the food's. */
	double hundreds(JsonNode food, JsonNode amount) {
		String unit = amount.path("unit").asText();
		double value = amount.path("value").asDouble();
		if (unit.equals(food.get("unit").asText())) {
			return value / 100;
		}
		for (JsonNode misc : food.get("miscUnits")) {
			if (unit.equals(misc.get("unit").asText())) {
				return value * misc.get("gramms").asDouble() / 100;
			}
		}
		throw new ApiError(400, "Unbekannte Einheit für " + food.get("name").asText() + ": " + unit);
	}

	int energy(JsonNode food, JsonNode amount) {
		return (int) Math.round(food.get("kcalPer100g").asDouble() * hundreds(food, amount));
	}

	/** Adds the grams of each nutrient (in the order of NUTRIENTS) in this amount of the food. */
	void addNutrients(JsonNode food, JsonNode amount, double[] grams) {
		double hundreds = hundreds(food, amount);
		for (int i = 0; i < NUTRIENTS.length; i++) {
			double per100 = food.get(NUTRIENTS[i]).asDouble();
			grams[i] += hundreds * (NUTRIENTS[i].equals("alcohol") ? per100 * ALCOHOL_DENSITY : per100);
		}
	}

	/**
	 * The MenuPlan of one day: per meal, the day picks one of the catalogue's menus in turn, each
	 * food with an amount of one piece of its count unit, or 100 g or ml.
	 */
	ObjectNode menuPlan(LocalDate date, Set<String> favorites) {
		ObjectNode plan = MAPPER.createObjectNode();
		plan.put("date", BackendServer.dayString(date));
		for (String category : BackendServer.CATEGORIES) {
			JsonNode menus = data.get("menuPlan").get(category);
			ArrayNode meals = plan.putArray(category);
			for (JsonNode id : menus.get(Math.floorMod(date.toEpochDay(), menus.size()))) {
				ObjectNode meal = meal(get("foods", id.asText()), favorites.contains(id.asText()));
				ObjectNode amount = meal.putObject("amount");
				amount.put("value", meal.get("grammsPerMiscUnit").asInt() == 0 ? 100.0 : 1.0);
				amount.put("unit", meal.get("unit").asText());
				meals.add(meal);
			}
		}
		return plan;
	}

	/** The plans of this payment type (all when null) as the app's Subscription. */
	ArrayNode subscriptions(String type) {
		ArrayNode list = MAPPER.createArrayNode();
		for (JsonNode plan : data.get("subscriptions")) {
			if (type == null || plan.get("type").asText().equals(type)) {
				ObjectNode subscription = list.addObject();
				for (String field : new String[] {"subscriptionId", "type", "title"}) {
					subscription.put(field, plan.get(field));
				}
			}
		}
		return list;
	}

	/** The months that the plan with this Play SKU buys, or 0 when there is no such plan. */
	int months(String sku) {
		for (JsonNode plan : data.get("subscriptions")) {
			if (plan.get("subscriptionId").asText().equals(sku)) {
				return plan.get("months").asInt();
			}
		}
		return 0;
	}
}
