/*
 * Drives LoginActivity under Robolectric against the server of the Backend rule, filling the
 * username and password fields and clicking the login button through the login helper. Each test
 * waits with Backend.await for whatever the screen does in the background, such as a started
 * activity, an alert dialog or a toast, before checking it. It then reads back what was stored in
 * Backend.prefs(). The error test and the forgotten-password test change the ebalance.server
 * system property, on which the app's request and page addresses are built.
 */
package ch.nzz.ebalance.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import ch.nzz.ebalance.Backend;
import ch.nzz.ebalance.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Rule
	public Backend backend = new Backend();

	/**
	 * Sets up a fresh screen, fills both fields and clicks login. It returns without waiting, so
	 * callers that expect a server round trip must await its effect themselves.
	 */
	private LoginActivity login(String username, String password) {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		((EditText) login.findViewById(R.id.username_field)).setText(username);
		((EditText) login.findViewById(R.id.password_field)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		return login;
	}

	@Test
	public void signingInStoresTheUserAndOpensTheDiary() {
		String id = backend.server.registerUser("anna", "secret");
		LoginActivity login = login("anna", "secret");
		// Login answers in the background, so the diary only appears once the server has replied.
		// peek leaves the intent in place for the get on the next line.
		Backend.await(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent diary = shadowOf(login).getNextStartedActivity();
		assertEquals(DiaryActivity.class.getName(), diary.getComponent().getClassName());
		// All three stored values must carry the registered id: the plain userId, the auth info,
		// and the user JSON, where the id sits as an "id" field.
		assertEquals(id, Backend.prefs().getString("userId", null));
		assertTrue(Backend.prefs().getString("authInfo", "").contains(id));
		assertTrue(Backend.prefs().getString("userInfo", "").contains("\"id\":\"" + id + "\""));
	}

	@Test
	public void aWrongPasswordShowsTheAppsMessage() {
		backend.server.registerUser("anna", "secret");
		LoginActivity login = login("anna", "wrong");
		Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(login.getString(R.string.false_user_pass), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// A rejected login must not move on to any other screen.
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void anErrorAnswerHidesTheSpinnerAndShowsTheMessage() {
		backend.server.registerUser("anna", "secret");
		// A path the server does not serve: it answers 404.
		System.setProperty("ebalance.server", System.getProperty("ebalance.server") + "/gone");
		LoginActivity login = login("anna", "secret");
		Backend.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(login.getString(R.string.request_status_general_server_error), ShadowToast.getTextOfLatestToast());
		// The spinner shown during the request must be hidden again on the error path too.
		assertEquals(View.GONE, login.findViewById(R.id.login_spinner).getVisibility());
	}

	@Test
	public void anEmptyFieldShowsTheAppsMessageWithoutARequest() {
		// With an empty password no request is made, so the dialog exists right after the click
		// and no await is needed.
		LoginActivity login = login("anna", "");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(login.getString(R.string.enter_username_and_pass), shadowOf(dialog).getMessage());
	}

	@Test
	public void forgottenPasswordOpensThePasswordPage() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// null is passed in place of the clicked view.
		login.forgottenPassword(null);
		Intent page = shadowOf(login).getNextStartedActivity();
		assertEquals(WebPageActivity.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra("url").endsWith("/portal/mobile/public/password.xhtml"));
		// Builds WebPageActivity from the very intent the login screen started, to check that it
		// loads exactly the url it was given.
		WebPageActivity web = Robolectric.buildActivity(WebPageActivity.class, page).setup().get();
		assertEquals(page.getStringExtra("url"), shadowOf((android.webkit.WebView) web.findViewById(R.id.web_page_view)).getLastLoadedUrl());
		// Without the property, the forgotten-password address falls back to an https one.
		System.clearProperty("ebalance.server");
		login.forgottenPassword(null);
		assertTrue(shadowOf(login).getNextStartedActivity().getStringExtra("url").startsWith("https://"));
	}
}
