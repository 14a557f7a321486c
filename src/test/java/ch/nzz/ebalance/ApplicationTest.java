/*
 * Checks that the started app has stored the device's language under "language" in its preferences
 * and that Application.getContext() returns the same application object that Robolectric set up.
 */
package ch.nzz.ebalance;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

	@Test
	public void startStoresTheDeviceLanguage() {
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(Locale.getDefault().getLanguage(),
				app.getSharedPreferences("ch.nzz.ebalance", Context.MODE_PRIVATE).getString("language", null));
		assertEquals(app, Application.getContext());
	}
}
