/*
 * Checks, under Robolectric, that the welcome screen's login and register buttons start those
 * screens, and that a sign-in already stored in Backend.prefs() makes the screen start the diary
 * as soon as it is set up.
 */
package ch.nzz.ebalance.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import ch.nzz.ebalance.R;

import ch.nzz.ebalance.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	@Test
	public void welcomeLeadsToLoginAndRegistration() {
		WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
		((Button) welcome.findViewById(R.id.welcome_button_login)).performClick();
		// getNextStartedActivity takes the intent off the queue, so the later call sees only the
		// intent that the register click started.
		Intent login = shadowOf(welcome).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		((Button) welcome.findViewById(R.id.welcome_button_register)).performClick();
		assertEquals(RegisterActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aStoredSignInOpensTheDiaryAtOnce() {
		// The sign-in is committed before setupActivity, so it is already stored when the activity
		// starts.
		Backend.prefs().edit().putString("authInfo", "{\"userId\":\"7\",\"accessToken\":\"t\"}")
				.putString("userInfo", "{\"id\":\"7\"}").commit();
		WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
		assertEquals(DiaryActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}
}
