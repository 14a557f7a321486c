package ch.nzz.ebalance;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.nzz.ebalance.activities.WelcomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does, with Robolectric as the device and the backend's
 * replacement server, and prints what the welcome screen shows. Run by the README's start command,
 * not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Rule
	public Backend backend = new Backend();

	@Test
	public void start() {
		WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
		System.out.println(welcome.getClass().getSimpleName() + " shows:");
		print(welcome.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view instanceof TextView && view.isShown()) System.out.println("  [" + ((TextView) view).getText() + "]");
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
