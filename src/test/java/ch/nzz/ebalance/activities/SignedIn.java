package ch.nzz.ebalance.activities;

import ch.nzz.ebalance.Backend;
import ch.nzz.ebalance.helpers.UrlBuilder;
import ch.nzz.ebalance.model.response.AuthInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Test support: registers a user on the server and stores its sign-in in the prefs as LoginActivity
 * does; reads what the server holds for it.
 */
final class SignedIn {

	static final ObjectMapper MAPPER = new ObjectMapper();

	static AuthInfo signIn(Backend backend) throws IOException {
		backend.server.registerUser("anna", "secret");
		String authJson = request("POST", UrlBuilder.getLoginUrl(), null, "{\"username\":\"anna\",\"password\":\"secret\"}");
		AuthInfo authInfo = MAPPER.readValue(authJson, AuthInfo.class);
		Backend.prefs().edit().putString("authInfo", authJson).putString("userId", authInfo.getUserId())
				.putString("accessToken", authInfo.getAccessToken())
				.putString("userInfo", request("GET", UrlBuilder.getUserUrl(authInfo), authInfo, null)).commit();
		return authInfo;
	}

	static JsonNode get(String url, AuthInfo authInfo) throws IOException {
		return MAPPER.readTree(request("GET", url, authInfo, null));
	}

	static String request(String method, String url, AuthInfo authInfo, String body) throws IOException {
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
}
