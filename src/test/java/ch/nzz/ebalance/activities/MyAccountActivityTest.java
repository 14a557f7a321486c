/*
 * Robolectric tests for MyAccountActivity, run against the server of the Backend rule. Each test
 * signs in first. The screen is then opened with the user stored under the "userInfo" preference,
 * and the test types weights, picks avatar pictures or sends step-counter events. Each test checks
 * what the screen shows and, where a save happens, what the server returns. enter blocks until the
 * spinner is hidden, so every server query comes after the save it checks. The step test sets up
 * the package manager, the sensor manager and the default preferences before opening the screen,
 * because the pedometer layout is asserted visible right after setup.
 */
package ch.nzz.ebalance.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import ch.nzz.ebalance.Backend;
import ch.nzz.ebalance.R;
import ch.nzz.ebalance.helpers.SensorListenerService;
import ch.nzz.ebalance.helpers.UrlBuilder;
import ch.nzz.ebalance.model.response.AuthInfo;
import ch.nzz.ebalance.model.response.User;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.codehaus.jackson.JsonNode;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The listed shadows take the place of Robolectric's defaults for TabHost and TabSpec. Both
 * classes have empty bodies, so the framework's own methods run. tabValue relies on this to reach
 * the tab indicators by index.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MyAccountActivityTest.FrameworkTabHost.class, MyAccountActivityTest.FrameworkTabSpec.class})
public class MyAccountActivityTest {

	/** Robolectric's own TabHost shadow keeps the tabs out of the TabWidget; these let the framework's TabHost run. */
	@Implements(TabHost.class)
	public static class FrameworkTabHost extends ShadowViewGroup {
	}

	// This does for TabSpec what FrameworkTabHost does for TabHost. Both must be registered for
	// the tab indicators to exist.
	@Implements(TabHost.TabSpec.class)
	public static class FrameworkTabSpec {
	}

	// JUnit needs @Rule fields to be public. The rule supplies the server and the signIn used
	// before each test.
	@Rule
	public Backend backend = new Backend();

	// Set anew before each test. Every URL built with UrlBuilder and every server query in this
	// class uses it.
	private AuthInfo authInfo;

	@Before
	public void signIn() throws Exception {
		authInfo = backend.signIn();
	}

	/** Opens the account with the extras MenuActivity sends; the diary had no avatar. */
	private MyAccountActivity open() throws IOException {
		// open reads the "userInfo" preference, so it only works after signIn has stored it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyAccountActivity.class);
		intent.putExtra("user", Backend.MAPPER.readValue(Backend.prefs().getString("userInfo", ""), User.class))
				.putExtra("authinfo", authInfo).putExtra("avatar", (Bitmap) null);
		// setup() drives a new instance through its lifecycle on each call. Calling open twice, as
		// the first test does, gives a second screen that loads its values independently of the
		// first.
		return Robolectric.buildActivity(MyAccountActivity.class, intent).setup().get();
	}

	private static String tabValue(MyAccountActivity account, int tab) {
		// As the tests use them, index 0 holds the weight, 1 the waist and 2 the step distance.
		return ((TextView) account.tabHost.getTabWidget().getChildAt(tab).findViewById(R.id.txtValue)).getText().toString();
	}

	private static void enter(MyAccountActivity account, int field, String value) {
		EditText text = (EditText) account.findViewById(field);
		text.setText(value);
		// The Done action is the keyboard path that triggers the save. A plain setText does not
		// (the Ready test covers that case).
		text.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Without this wait, the caller's server query could run before the save request has
		// finished.
		Backend.await(() -> account.findViewById(R.id.myaccount_spinner).getVisibility() == View.GONE);
	}

	/** Taps the avatar and the photo menu's row at position; returns the request for the picture. */
	private static Intent choosePicture(MyAccountActivity account, int position) {
		account.findViewById(R.id.imageViewAvatar).performClick();
		ListView choices = (ListView) account.findViewById(R.id.lvGaleryMenu);
		// populateItems makes the ListView build its rows, so performItemClick has a row at the
		// given position.
		shadowOf(choices).populateItems();
		shadowOf(choices).performItemClick(position);
		// This consumes the started-for-result request, so the caller's next
		// getNextStartedActivityForResult sees the request that follows it.
		return shadowOf(account).getNextStartedActivityForResult().intent;
	}

	@Test
	public void aNewWeightAndWaistAreSavedOnTheServerAndShown() throws Exception {
		MyAccountActivity account = open();
		// 70.0 kg is the weight of the user the rule signs in.
		assertEquals("70.0 kg", tabValue(account, 0));
		// The value is typed with a decimal comma, and the server is expected to hold 72.5.
		enter(account, R.id.editKilogramsText, "72,5");
		enter(account, R.id.editCentimetersText, "88");
		JsonNode user = Backend.get(UrlBuilder.getUserUrl(authInfo), authInfo);
		assertEquals(72.5, user.get("weight").get("current").asDouble(), 0);
		assertEquals(88, user.get("waist").get("current").asDouble(), 0);

		MyAccountActivity again = open();
		assertEquals("72.5 kg", tabValue(again, 0));
		assertEquals("88.0 cm", tabValue(again, 1));
		assertEquals("72.5", ((EditText) again.findViewById(R.id.editKilogramsText)).getText().toString());
		// With no change pending, Ready goes straight on to the diary.
		again.onReadyClick();
		assertEquals(DiaryActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aWeightTypedWithoutDoneIsSavedWithReady() throws Exception {
		MyAccountActivity account = open();
		((EditText) account.findViewById(R.id.editKilogramsText)).setText("68");
		account.onReadyClick();
		// Waits for the diary to be started before the server is queried, so the save sent by
		// Ready has completed.
		MealActivityTest.awaitDiary(account);
		assertEquals(68, Backend.get(UrlBuilder.getUserUrl(authInfo), authInfo).get("weight").get("current").asDouble(), 0);
	}

	@Test
	public void aWeightAndWaistConfirmedOfflineLeaveTheScreenUsable() throws Exception {
		MyAccountActivity account = open();
		// With no active network info, the ConnectivityManager reports the device as offline. The
		// test passes when both enter calls return, which means the spinner came back to GONE each
		// time.
		shadowOf((ConnectivityManager) account.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// enter waits until the spinner is hidden again.
		enter(account, R.id.editKilogramsText, "72");
		enter(account, R.id.editCentimetersText, "88");
	}

	@Test
	public void aCameraThumbnailIsCroppedForTheAvatar() throws Exception {
		MyAccountActivity account = open();
		// A camera result carries its thumbnail in the "data" extra. Here it is a 160×120 bitmap.
		// Row 2 of the photo menu is the one that asks for it.
		Intent thumbnail = new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
		shadowOf(account).receiveResult(choosePicture(account, 2), Activity.RESULT_OK, thumbnail);
		Intent crop = shadowOf(account).getNextStartedActivityForResult().intent;
		// A non-empty file behind the crop request's data URI shows the thumbnail was written out
		// before cropping.
		assertTrue(new File(crop.getData().getPath()).length() > 0);
	}

	@Test
	public void anUploadedAvatarReachesTheServerAndTheDiaryShowsIt() throws Exception {
		MyAccountActivity account = open();
		Intent pick = choosePicture(account, 1);
		Uri photo = Uri.parse("content://photos/1");
		// The content resolver serves these three bytes for the picked URI. Row 1 of the menu
		// leads to this path.
		shadowOf(account.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[] {1, 2, 3}));
		shadowOf(account).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		Intent crop = shadowOf(account).getNextStartedActivityForResult().intent;
		// A length of 3 shows the picked bytes were copied unchanged into the file handed to the
		// crop request.
		assertEquals(3, new File(crop.getData().getPath()).length());
		Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		// The crop result is a 200×200 bitmap filled with red, so it can be recognised later in
		// the diary.
		shadowOf(account).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		String avatarUrl = UrlBuilder.getAvatarUrl(authInfo);
		// The upload is asynchronous. The avatar URL returning 200 for this session marks it as
		// finished.
		Backend.await(() -> status(avatarUrl) == 200);

		account.onBackPressed();
		Intent menu = shadowOf(account).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
		// Back leads to the menu and hands it the cropped bitmap as the "avatar" extra.
		assertEquals(picture, menu.getParcelableExtra("avatar"));

		DiaryActivity diary = Robolectric.setupActivity(DiaryActivity.class);
		// The diary fetches the avatar itself. The test waits until the avatar has arrived and the
		// spinner is hidden.
		Backend.await(() -> diary.avatar != null && diary.spinner.getVisibility() == View.GONE);
		diary.onIconClick();
		Bitmap shown = shadowOf(diary).getNextStartedActivity().getParcelableExtra("avatar");
		// The 200-pixel upload comes back 64 pixels wide, and a red pixel shows it is the same
		// picture.
		assertEquals(64, shown.getWidth());
		assertEquals(Color.RED, shown.getPixel(10, 10));
	}

	@Test
	public void theStepTabShowsTheStepsTheServiceCounts() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
		shadowOf(sensors).addSensor(counter);
		SharedPreferences steps = PreferenceManager.getDefaultSharedPreferences(app);
		// The preferences say counting has started, today is the stored day, and 1500 steps have
		// been counted so far.
		steps.edit().putInt("initiated", 1).putInt("dayofmonth", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).putInt("stepcounter", 1500).commit();
		// One event with value 1 and timestamp 1, reused for all three sends below.
		SensorEvent step = SensorEventBuilder.newBuilder(counter, new float[] {1}).setTimestamp(1).build();

		MyAccountActivity account = open();
		assertEquals(View.VISIBLE, account.findViewById(R.id.pedometer_active_layout).getVisibility());
		shadowOf(sensors).sendSensorEventToListeners(step, counter);
		assertEquals("1500", ((TextView) account.findViewById(R.id.pedometervaluetext)).getText().toString());
		// 1500 steps shown as 1.05 km works out to 0.7 m per step.
		assertEquals("1.05 km", tabValue(account, 2));
		Intent service = shadowOf(app).getNextStartedService();
		// The screen started a service, and the intent resolves to SensorListenerService.
		assertEquals(SensorListenerService.class.getName(), app.getPackageManager().resolveService(service, 0).serviceInfo.name);
		// create() alone is enough for the service to receive the next sensor event.
		ServiceController<SensorListenerService> stepService = Robolectric.buildService(SensorListenerService.class, service).create();
		shadowOf(sensors).sendSensorEventToListeners(step, counter);
		// One event with the service running gives exactly 1501. So the event sent while only the
		// screen listened did not change the stored count.
		assertEquals(1501, steps.getInt("stepcounter", 0));
		stepService.destroy();
		shadowOf(sensors).sendSensorEventToListeners(step, counter);
		// After destroy, a further event leaves the count at 1501.
		assertEquals(1501, steps.getInt("stepcounter", 0));
	}

	// Asks for the URL with the session-token header and returns only the HTTP status code. status
	// declares no checked exception, so it can sit inside an await condition. An IOException
	// therefore fails the test as an AssertionError.
	private int status(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestProperty("X-eb-session-token", authInfo.getAccessToken());
			return connection.getResponseCode();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
