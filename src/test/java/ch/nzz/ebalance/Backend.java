package ch.nzz.ebalance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import ch.nzz.ebalance.helpers.UrlBuilder;
import ch.nzz.ebalance.model.response.AuthInfo;
import ch.nzz.ebalance.server.BackendServer;
import ch.nzz.ebalance.spice.AuthJsonGetSpiceRequest;
import ch.nzz.ebalance.spice.JsonPostSpiceRequest;
import ch.nzz.ebalance.spice.JsonSpiceService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test support: starts the backend's replacement server on a free port, points the app at it, and
 * does the device's part in binding the app's spice service.
 */
public class Backend extends ExternalResource {

	public static final ObjectMapper MAPPER = new ObjectMapper();

	public BackendServer server;

	@Override
	protected void before() throws Exception {
		server = new BackendServer();
		System.setProperty("ebalance.server", server.start(0));
		Application app = RuntimeEnvironment.getApplication();
		JsonSpiceService service = Robolectric.setupService(JsonSpiceService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JsonSpiceService.class),
				service.onBind(new Intent(app, JsonSpiceService.class)));
	}

	@Override
	protected void after() {
		server.stop();
		System.clearProperty("ebalance.server");
	}

	/** Registers a user on the server and stores the sign-in as LoginActivity does; returns it. */
	public AuthInfo signIn() throws IOException {
		server.registerUser("anna", "secret");
		String authJson = new JsonPostSpiceRequest(UrlBuilder.getLoginUrl(), "{\"username\":\"anna\",\"password\":\"secret\"}")
				.loadDataFromNetwork().getJsonString();
		AuthInfo authInfo = MAPPER.readValue(authJson, AuthInfo.class);
		String userJson = new AuthJsonGetSpiceRequest(UrlBuilder.getUserUrl(authInfo), authInfo).loadDataFromNetwork().getJsonString();
		prefs().edit().putString("authInfo", authJson).putString("userId", authInfo.getUserId())
				.putString("accessToken", authInfo.getAccessToken()).putString("userInfo", userJson).commit();
		return authInfo;
	}

	/** Reads what the server holds, with the session header. */
	public static JsonNode get(String url, AuthInfo authInfo) throws IOException {
		return MAPPER.readTree(request("GET", url, authInfo, null));
	}

	/** Calls the server directly; with authInfo, in its session. */
	public static String request(String method, String url, AuthInfo authInfo, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Content-Type", "application/json");
		if (authInfo != null) {
			connection.setRequestProperty("X-eb-session-token", authInfo.getAccessToken());
		}
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ch.nzz.ebalance", Context.MODE_PRIVATE);
	}

	/**
	 * Runs the main looper until done holds, letting its clock go on with real time (the screens
	 * post delayed work); the requests run on RoboSpice's own threads.
	 */
	public static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
