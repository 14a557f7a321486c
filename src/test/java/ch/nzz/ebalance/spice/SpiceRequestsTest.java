/*
 * Calls the spice requests' loadDataFromNetwork directly against the backend of the Backend rule.
 * Each test signs in through the rule and passes the AuthInfo to both UrlBuilder and the request.
 * The tests check an authenticated body, the JSON error objects that failed statuses become, and a
 * DELETE.
 */
package ch.nzz.ebalance.spice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.nzz.ebalance.Backend;
import ch.nzz.ebalance.R;
import ch.nzz.ebalance.helpers.UrlBuilder;
import ch.nzz.ebalance.model.response.AuthInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpiceRequestsTest {

	@Rule
	public Backend backend = new Backend();

	/**
	 * Returns the raw JSON text of an authenticated GET, not a parsed object.
	 */
	private static String get(String url, AuthInfo authInfo) throws Exception {
		return new AuthJsonGetSpiceRequest(url, authInfo).loadDataFromNetwork().getJsonString();
	}

	@Test
	public void anAuthenticatedGetReturnsTheBody() throws Exception {
		AuthInfo authInfo = backend.signIn();
		assertTrue(get(UrlBuilder.getUserUrl(authInfo), authInfo).contains("\"id\":\"" + authInfo.getUserId() + "\""));
	}

	@Test
	public void a401AndOtherStatusesBecomeTheAppsErrorObjects() throws Exception {
		AuthInfo authInfo = backend.signIn();
		// Has the real user id but an unknown token, so the URL names the right user and only the
		// token fails.
		AuthInfo stranger = new AuthInfo();
		stranger.setUserId(authInfo.getUserId());
		stranger.setAccessToken("expired");
		assertEquals("{\"error\": 401, \"message\": \"\"}", get(UrlBuilder.getUserUrl(stranger), stranger));
		// Other statuses carry the app's general server-error text, read from resources so the
		// expectation follows the app's strings.
		String serverError = RuntimeEnvironment.getApplication().getString(R.string.request_status_general_server_error);
		assertEquals("{\"error\": 404, \"message\": \"" + serverError + "\"}", get(UrlBuilder.getMealUrl("nothing"), authInfo));
		assertEquals("{\"error\": 401, \"message\": \"\"}",
				new AuthJsonDeleteSpiceRequest(UrlBuilder.getDeleteDiaryEntryUrl(stranger, "1"), stranger).loadDataFromNetwork().getJsonString());
		// A 401 from the unauthenticated login post also ends with an empty message.
		assertEquals("{\"error\": 401, \"message\": \"\"}",
				new JsonPostSpiceRequest(UrlBuilder.getLoginUrl(), "{\"username\":\"anna\",\"password\":\"wrong\"}").loadDataFromNetwork().getJsonString());
		assertEquals("{\"error\": 401, \"message\": \"\"}",
				new AuthJsonPatchSpiceRequest(UrlBuilder.getUserUrl(stranger), stranger, "[]").loadDataFromNetwork().getJsonString());
		assertEquals("{\"error\": 400, \"message\": \"" + serverError + "\"}",
				new AuthJsonPostSpiceRequest(UrlBuilder.getAddToDiaryUrl(authInfo, "2015-03-02T00:00:00.000Z"), authInfo, "{}").loadDataFromNetwork().getJsonString());
	}

	@Test
	public void aDeleteAnswersEmptyAndTheEntryIsGone() throws Exception {
		AuthInfo authInfo = backend.signIn();
		String date = "2015-03-02T00:00:00.000Z";
		// Adds one 30-minute SPORT motion to a day that had none; the answer is the diary as JSON.
		String week = new AuthJsonPostSpiceRequest(UrlBuilder.getAddToDiaryUrl(authInfo, date), authInfo, "{\"date\":\"" + date
				+ "\",\"motions\":[{\"type\":\"SPORT\",\"originalId\":\"201\",\"amount\":{\"unit\":\"MINUTES\",\"value\":30}}]}")
				.loadDataFromNetwork().getJsonString();
		// (?s) lets .* cross line breaks; the group keeps the first motion's id, the entry just
		// added.
		String id = week.replaceAll("(?s).*\"motions\":\\[\\{\"id\":\"([^\"]+)\".*", "$1");
		// A DELETE that succeeds yields an empty string, not an error object.
		assertEquals("", new AuthJsonDeleteSpiceRequest(UrlBuilder.getDeleteDiaryEntryUrl(authInfo, id), authInfo).loadDataFromNetwork().getJsonString());
		assertTrue(get(UrlBuilder.getDiaryUrl(authInfo, date), authInfo).contains("\"motions\":[]"));
	}
}
