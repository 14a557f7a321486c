/*
 * Tests each registration screen on its own. Each screen is started with the regUser that regUser
 * builds as the earlier screens would have filled it. type, click and next act as a person would
 * and read the User handed to the following screen. Refused input is checked through the error
 * text and the fact that no activity starts. The overview and the last screen talk to the Backend
 * server. A successful account creation leaves authInfo and userInfo in the preferences, and a
 * taken user name shows a dialog instead.
 */
package ch.nzz.ebalance.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import ch.nzz.ebalance.Backend;
import ch.nzz.ebalance.R;
import ch.nzz.ebalance.model.response.User;
import ch.nzz.ebalance.model.response.Weight;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The six registration screens, each started with the regUser its predecessor sends. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	@Rule
	public Backend backend = new Backend();

	/** The regUser as the screens before the given one have filled it. */
	private static User regUser(Class<? extends Activity> screen) {
		// Fields are added in screen order and the method returns at the first matching screen.
		// RegisterPersonalPhysicalStatusActivity gets everything up to the weight,
		// RegisterObjectivesActivity also gets activity level 2, and any later screen also gets
		// the target.
		User user = new User();
		user.setFirstName("Anna");
		user.setLastName("Muster");
		if (screen == RegisterPhysicalData.class) return user;
		user.setSex("f");
		user.setHeight(170);
		user.setBirthdate("1985-03-07T00:00:00.000Z");
		Weight weight = new Weight();
		// A start and current weight of 80 kg at 170 cm gives a BMI of 80 / 1.7² ≈ 27.68, which
		// the overview shows as "27.7".
		weight.setStart(80);
		weight.setCurrent(80);
		user.setWeight(weight);
		if (screen == RegisterPersonalPhysicalStatusActivity.class) return user;
		user.setActivityLevel(2);
		if (screen == RegisterObjectivesActivity.class) return user;
		weight.setTarget(70);
		weight.setTargetDate("2040-01-01T00:00:00.000Z");
		return user;
	}

	private static <T extends Activity> T start(Class<T> screen) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		intent.putExtra("regUser", regUser(screen));
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Types into a field as a person does, after focusing it. */
	private static void type(Activity screen, int field, String text) {
		EditText editText = (EditText) screen.findViewById(field);
		// Both focus steps happen before setText, so any listener fired by the text change already
		// finds this field focused.
		editText.requestFocus();
		// Robolectric's activity reports its focused view only as a test sets it.
		shadowOf(screen).setCurrentFocus(editText);
		editText.setText(text);
	}

	/** Clicks a view as a person can: only while it is enabled and clickable. */
	private static void click(Activity screen, int view) {
		View target = screen.findViewById(view);
		// performClick alone would run the listener even on a view a person could not tap. This
		// assertion makes a still-locked button fail the test.
		assertTrue(target.isEnabled() && target.isClickable());
		target.performClick();
	}

	/** The regUser of the next screen, which must be the given one. */
	private static User next(Activity screen, Class<? extends Activity> expected) {
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return (User) intent.getSerializableExtra("regUser");
	}

	@Test
	public void namesGoOnToThePhysicalData() {
		RegisterActivity screen = Robolectric.setupActivity(RegisterActivity.class);
		// The button stays locked until both names are filled. A last name made of one space does
		// not count.
		assertFalse(screen.findViewById(R.id.next_register_button).isClickable());
		type(screen, R.id.fname_register_field, "Anna");
		type(screen, R.id.lname_register_field, " ");
		assertFalse(screen.findViewById(R.id.next_register_button).isClickable());
		type(screen, R.id.lname_register_field, "Muster");
		click(screen, R.id.next_register_button);
		User user = next(screen, RegisterPhysicalData.class);
		assertEquals("Anna", user.getFirstName());
		assertEquals("Muster", user.getLastName());
	}

	private static RegisterPhysicalData physicalData(String height, String weight, String year) {
		RegisterPhysicalData screen = start(RegisterPhysicalData.class);
		// Choosing the female button is what sets the sex to "f".
		screen.findViewById(R.id.femaleRadioButton).performClick();
		type(screen, R.id.register_size_field, height);
		type(screen, R.id.register_gevicht_field, weight);
		// Day 7 and month 3 with year 1985 (or "85") become "1985-03-07T00:00:00.000Z".
		type(screen, R.id.register_birth_day, "7");
		type(screen, R.id.register_birth_month, "3");
		type(screen, R.id.register_birth_year, year);
		return screen;
	}

	@Test
	public void physicalDataGoOnToTheActivityLevel() {
		// A two-digit year from 30 on is read as 19xx.
		RegisterPhysicalData screen = physicalData("170", "80", "85");
		click(screen, R.id.register_physical_next);
		User user = next(screen, RegisterPersonalPhysicalStatusActivity.class);
		assertEquals("Anna", user.getFirstName());
		assertEquals("f", user.getSex());
		assertEquals(170f, user.getHeight(), 0);
		assertEquals(80f, user.getWeight().getStart(), 0);
		assertEquals(80f, user.getWeight().getCurrent(), 0);
		assertEquals("1985-03-07T00:00:00.000Z", user.getBirthdate());
	}

	@Test
	public void physicalDataRefuseALowBmiAnEmptyFieldAndAMinor() {
		// 57 kg at 170 cm gives 57 / 2.89 ≈ 19.7, which is below 20. The error shows and no screen
		// starts.
		RegisterPhysicalData screen = physicalData("170", "57", "1985");
		click(screen, R.id.register_physical_next);
		TextView error = (TextView) screen.findViewById(R.id.errorTxt);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(screen.getString(R.string.bmi_under_20), error.getText().toString());
		assertNull(shadowOf(screen).getNextStartedActivity());

		// Both an empty year and a year only 17 years back leave the button locked. Even a direct
		// click starts nothing.
		for (String year : new String[] {"", String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 17)}) {
			screen = physicalData("170", "80", year);
			assertFalse(screen.findViewById(R.id.register_physical_next).isClickable());
			screen.findViewById(R.id.register_physical_next).performClick();
			assertNull(shadowOf(screen).getNextStartedActivity());
		}
		// After the loop, the screen is the one with the under-age year, and it shows the
		// eighteen-years message.
		assertEquals(screen.getString(R.string.eighteen_years), ((TextView) screen.findViewById(R.id.errorTxt)).getText().toString());
	}

	@Test
	public void physicalAndAccountDataLinkTheAgb() {
		Activity[] screens = {start(RegisterPhysicalData.class), start(RegisterPersonalDataActivity.class)};
		int[] links = {R.id.text_view_phys_data2, R.id.agb_register_text};
		for (int i = 0; i < screens.length; i++) {
			screens[i].findViewById(links[i]).performClick();
			Intent page = shadowOf(screens[i]).getNextStartedActivity();
			assertEquals(WebPageActivity.class.getName(), page.getComponent().getClassName());
			// Both links lead to the same page under the server named by the "ebalance.server"
			// system property.
			assertEquals(System.getProperty("ebalance.server") + "/portal/public/agb.xhtml?cid=1847792", page.getStringExtra("url"));
		}
	}

	@Test
	public void activityLevelGoesOnToTheObjectives() {
		RegisterPersonalPhysicalStatusActivity screen = start(RegisterPersonalPhysicalStatusActivity.class);
		// Tapping the fourth level layout gives activity level 3, while the height from regUser
		// passes through unchanged.
		screen.findViewById(R.id.layout_lvl_4).performClick();
		click(screen, R.id.button_register_p_status);
		User user = next(screen, RegisterObjectivesActivity.class);
		assertEquals(3, user.getActivityLevel());
		assertEquals(170f, user.getHeight(), 0);
	}

	/**
	 * Types the target weight and 10 weeks, then clicks next. The screen is returned so callers
	 * can check either the next screen or the error.
	 */
	private static RegisterObjectivesActivity objectives(String kilograms) {
		RegisterObjectivesActivity screen = start(RegisterObjectivesActivity.class);
		type(screen, R.id.register_objectives_kilograms_field, kilograms);
		type(screen, R.id.register_objectives_weeks_field, "10");
		click(screen, R.id.register_physical_obj_next);
		return screen;
	}

	@Test
	public void objectivesGoOnToTheOverview() {
		User user = next(objectives("70"), RegisterInfoOverviewActivity.class);
		Calendar inTenWeeks = Calendar.getInstance();
		// The expected target date is today plus ten weeks, formatted as a date at midnight UTC.
		inTenWeeks.add(Calendar.WEEK_OF_YEAR, 10);
		assertEquals(70f, user.getWeight().getTarget(), 0);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(inTenWeeks.getTime()) + "T00:00:00.000Z", user.getWeight().getTargetDate());
		// The objectives screen keeps the activity level that regUser gave it.
		assertEquals(2, user.getActivityLevel());
	}

	@Test
	public void objectivesRefuseATargetNotBelowTheWeightOrUnderBmi20() {
		// A target of 80 equals the current 80, so it is not below the weight.
		RegisterObjectivesActivity screen = objectives("80");
		assertEquals(screen.getString(R.string.register_weight_restr_txt), ((TextView) screen.findViewById(R.id.errorText)).getText().toString());
		assertNull(shadowOf(screen).getNextStartedActivity());
		// A target of 57 kg gives a BMI of about 19.7 after the loss, below 20.
		screen = objectives("57");
		assertEquals(screen.getString(R.string.bmi_restriction_too_low_after), ((TextView) screen.findViewById(R.id.errorText)).getText().toString());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void overviewShowsTheBmiAndTheKcalTheServerComputes() throws Exception {
		RegisterInfoOverviewActivity screen = start(RegisterInfoOverviewActivity.class);
		TextView kcal = (TextView) screen.findViewById(R.id.kcal_value);
		// The kcal view becomes visible only once the server's answer has arrived.
		Backend.await(() -> kcal.getVisibility() == View.VISIBLE);
		assertEquals("27.7", ((TextView) screen.findViewById(R.id.bmi_value)).getText().toString());

		// The server is asked directly with the same values as regUser, so the expected kcal is
		// whatever the server computes for them.
		String computed = Backend.request("POST", System.getProperty("ebalance.server") + "/portal/api/v1/services/dailykcal", null,
				"{\"weight\":80,\"height\":170,\"birthday\":\"1985-03-07T00:00:00.000Z\",\"sex\":\"f\",\"activityLevel\":2,"
				+ "\"targetWeight\":70,\"targetDate\":\"2040-01-01T00:00:00.000Z\"}");
		assertEquals(Backend.MAPPER.readTree(computed).get("targetDailyKcal").asLong() + " kcal", kcal.getText().toString());

		click(screen, R.id.register_bmi_start);
		assertEquals(70f, next(screen, RegisterPersonalDataActivity.class).getWeight().getTarget(), 0);
	}

	/**
	 * Fills in a user name, two matching passwords and an e-mail address, and checks the terms
	 * switch directly. Then it clicks start.
	 */
	private static RegisterPersonalDataActivity createAccount(String username) {
		RegisterPersonalDataActivity screen = start(RegisterPersonalDataActivity.class);
		type(screen, R.id.username_register_field, username);
		type(screen, R.id.password_register_field, "geheim");
		type(screen, R.id.password2_register_field, "geheim");
		type(screen, R.id.email_register_field, "anna@example.ch");
		((Switch) screen.findViewById(R.id.agb_register_switch)).setChecked(true);
		click(screen, R.id.register_user_data_start);
		return screen;
	}

	@Test
	public void theLastStepCreatesTheUserSignsInAndOffersTheTrial() throws Exception {
		RegisterPersonalDataActivity screen = createAccount("anna");
		// Creating the user and signing in are asynchronous. The test waits until any activity has
		// been started.
		Backend.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent membership = shadowOf(screen).getNextStartedActivity();
		assertEquals(MembershipActivity.class.getName(), membership.getComponent().getClassName());
		assertTrue(membership.getBooleanExtra("has_trial_option", false));

		// userInfo is the user as the server now holds it, fetched after signing in with the new account.
		User user = Backend.MAPPER.readValue(Backend.prefs().getString("userInfo", ""), User.class);
		// The stored authInfo carries the id of the user stored as userInfo, so both belong to the
		// new account.
		assertTrue(Backend.prefs().getString("authInfo", "").contains("\"userId\":\"" + user.getId() + "\""));
		assertEquals("Muster", user.getLastName());
		assertEquals(2, user.getActivityLevel());
		assertEquals(70f, user.getWeight().getTarget(), 0);
		assertTrue(user.getMembership().isActive());
	}

	@Test
	public void aTakenUserNameShowsTheAppsMessage() {
		// Registering "anna" on the server first makes the creation below clash with an existing
		// name.
		backend.server.registerUser("anna", "secret");
		RegisterPersonalDataActivity screen = createAccount("anna");
		Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(screen.getString(R.string.username_exists), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(screen).getNextStartedActivity());
		// An empty authInfo preference shows that no sign-in happened.
		assertEquals("", Backend.prefs().getString("authInfo", ""));
	}
}
