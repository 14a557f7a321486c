/*
 * Drives the diary screen under Robolectric against the backend's replacement server. The Backend
 * rule gives each test a new server, and each test signs in and puts entries there directly with
 * the app's own request classes. It then opens DiaryActivity and uses Backend.await until the
 * screen shows the expected text. openDiary waits for the first load, page reaches the fragment of
 * the day shown, and shows walks the view tree, building every list row through its adapter. All
 * server state comes from the requests made here, so tests do not see each other's entries.
 */
package ch.nzz.ebalance.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ch.nzz.ebalance.Backend;
import ch.nzz.ebalance.R;
import ch.nzz.ebalance.adapters.items.DiaryItem;
import ch.nzz.ebalance.adapters.items.DiaryListItem;
import ch.nzz.ebalance.fragments.DiaryListFragment;
import ch.nzz.ebalance.helpers.NoSwipeViewPager;
import ch.nzz.ebalance.helpers.UrlBuilder;
import ch.nzz.ebalance.model.response.AuthInfo;
import ch.nzz.ebalance.model.response.DiaryEntry;
import ch.nzz.ebalance.spice.AuthJsonGetSpiceRequest;
import ch.nzz.ebalance.spice.AuthJsonPostSpiceRequest;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DiaryActivityTest {

	@Rule
	public Backend backend = new Backend();

	/**
	 * The session of the signed-in user; the helpers that call the server carry it.
	 */
	private AuthInfo authInfo;

	@Before
	public void signIn() throws IOException {
		// This also stores the session in the shared preferences, as LoginActivity leaves it, so
		// the activities opened later are signed in.
		authInfo = backend.signIn();
	}

	/**
	 * The local calendar date is formatted and the time part is a fixed literal, not a conversion
	 * to UTC. So day(-1) is yesterday's local date followed by T00:00:00.000Z, even in a zone
	 * ahead of UTC.
	 */
	static String day(int fromToday) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, fromToday);
		return new SimpleDateFormat("yyyy-MM-dd'T00:00:00.000Z'").format(day.getTime());
	}

	static String today() {
		return day(0);
	}

	/** Adds grams of a catalogue food to the lunch of the date, as MealActivity sends it. */
	static void addLunch(AuthInfo authInfo, String date, String foodId, int grams) throws Exception {
		addToLunch(authInfo, date, "{\"type\":\"FOOD\",\"originalId\":\"" + foodId + "\",\"amount\":{\"unit\":\"g\",\"value\":" + grams + "}}");
	}

	private static void addToLunch(AuthInfo authInfo, String date, String entry) throws Exception {
		// Posts a day whose lunch holds only this entry. The tests rely on the server adding it to
		// what the date already holds, since the copy test posts twice to one date and expects
		// both entries.
		new AuthJsonPostSpiceRequest(UrlBuilder.getAddToDiaryUrl(authInfo, date), authInfo, "{\"date\":\"" + date
				+ "\",\"foods\":{\"lunch\":[" + entry + "]}}").loadDataFromNetwork();
	}

	/** The week the server holds up to the date, as JSON. */
	private String serverWeek(String date) throws Exception {
		// This is a direct call outside the activity, so it reads what the server holds and not
		// the app's cache.
		return new AuthJsonGetSpiceRequest(UrlBuilder.getDiaryUrl(authInfo, date), authInfo).loadDataFromNetwork().getJsonString();
	}

	private DiaryActivity openDiary() throws Exception {
		return openDiary(new Intent());
	}

	private DiaryActivity openDiary(Intent intent) throws Exception {
		// setup runs create, start and resume, which starts the load. The request runs on
		// RoboSpice's threads, so the screen is ready only after the wait below.
		DiaryActivity diary = Robolectric.buildActivity(DiaryActivity.class, intent).setup().get();
		// Both conditions are needed: the hidden spinner and the circle's label together mark a
		// loaded screen for every caller.
		Backend.await(() -> diary.spinner.getVisibility() != View.VISIBLE && shows(diary, diary.getString(R.string.circle_eating)));
		return diary;
	}

	private static DiaryListFragment page(DiaryActivity diary) {
		// The pager's adapter hands back the fragment of the current page, from which the tests
		// read the day's header and rows.
		NoSwipeViewPager pager = (NoSwipeViewPager) diary.findViewById(R.id.diary_pager);
		return (DiaryListFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
	}

	/** Whether the view or a row of its lists, scrolled into sight, shows the text. */
	static boolean shows(View view, String text) {
		// A hidden view hides its whole subtree, so the walk stops here for it and its children.
		if (view.getVisibility() != View.VISIBLE) return false;
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
		// ListView is tested before ViewGroup because its children are only the rows laid out on
		// screen. The adapter yields every row, including those that would need scrolling.
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			// Each row is built anew with no view to reuse. A missing adapter means no rows, so
			// the loop ends at once.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				if (shows(list.getAdapter().getView(i, null, list), text)) return true;
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	static boolean shows(Activity activity, String text) {
		// android.R.id.content is the root of the activity's own layout, which leaves out the
		// window decoration.
		return shows(activity.findViewById(android.R.id.content), text);
	}

	@Test
	public void theDayOpensWithTheServersEntriesAndTotals() throws Exception {
		addLunch(authInfo, today(), "101", 150);
		DiaryActivity diary = openDiary();
		Backend.await(() -> shows(diary, "Apfel"));
		View header = page(diary).getView();
		// The server counts 78 kcal for 150 g of food 101. With no motions on the day, the sport
		// circle reads 0.
		assertEquals("78", ((TextView) header.findViewById(R.id.circle_eaten_callories)).getText().toString());
		assertEquals("0", ((TextView) header.findViewById(R.id.circle_sport_callories)).getText().toString());
	}

	@Test
	public void anEntryWithoutAmountShowsItsEnergy() throws Exception {
		addLunch(authInfo, today(), "101", 150);
		DiaryActivity diary = openDiary();
		Backend.await(() -> shows(diary, "Apfel"));
		ListView rows = page(diary).getListView();
		// Skips the rows that are not entries, such as headers and empty meal slots, to reach the
		// first entry row.
		int apple = 0;
		while (!(rows.getItemAtPosition(apple) instanceof DiaryListItem)) apple++;
		// The entry as the backend may send it, with no amount.
		((DiaryListItem) rows.getItemAtPosition(apple)).getDiaryEntry().setAmount(null);
		// The row is built after the change, so the adapter renders the altered entry and must
		// fall back on its energy, the 78 the server computed.
		assertEquals("78 kcal", ((TextView) rows.getAdapter().getView(apple, null, rows).findViewById(R.id.diary_list_text)).getText().toString());
	}

	@Test
	public void theArrowsShowThePreviousAndTheNextDay() throws Exception {
		addLunch(authInfo, day(-1), "106", 250);
		DiaryActivity diary = openDiary();
		// The previous arrow changes the date at once, as the assert without a wait shows; the
		// entries follow later from the server.
		diary.changeDatePrevious(diary.findViewById(R.id.arrow_left_diary));
		// getDate holds only the yyyy-MM-dd part, hence the first ten characters of day(-1).
		assertEquals(day(-1).substring(0, 10), diary.getDate());
		Backend.await(() -> shows(page(diary).getView(), "Birchermüesli"));
		// Two steps forward go from yesterday past today to tomorrow, whose page must not show
		// yesterday's entry.
		diary.changeDateNext(diary.findViewById(R.id.arrow_right_diary));
		diary.changeDateNext(diary.findViewById(R.id.arrow_right_diary));
		// startsWith is used because getDate has no time part.
		Backend.await(() -> day(1).startsWith(diary.getDate()));
		assertFalse(shows(page(diary).getView(), "Birchermüesli"));
	}

	@Test
	public void theArrowsCrossTheDaysOfAClockChange() throws Exception {
		// Swaps the default zone for one with clock changes and restores it in finally, so later
		// tests in the same JVM keep their zone.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich"));
		try {
			// 29 October 2023 has 25 hours, 31 March 2024 has 23.
			DiaryActivity autumn = openDiary(new Intent().putExtra("date", "2023-10-29T00:00:00.000Z"));
			// One step forward from the longer day must reach the next calendar day. Adding a
			// fixed 24 hours to the midnight that starts a 25-hour day gives 23:00 of that same
			// day.
			autumn.changeDateNext(autumn.findViewById(R.id.arrow_right_diary));
			Backend.await(() -> "2023-10-30".equals(autumn.getDate()));
			DiaryActivity spring = openDiary(new Intent().putExtra("date", "2024-04-07T00:00:00.000Z"));
			// Seven steps back from a week later must end on the 23-hour day. Subtracting 24 hours
			// from the midnight after that day gives 23:00 of the day before it.
			for (int i = 0; i < 7; i++) spring.changeDatePrevious(spring.findViewById(R.id.arrow_left_diary));
			Backend.await(() -> "2024-03-31".equals(spring.getDate()));
			DiaryActivity week = openDiary(new Intent().putExtra("date", "2024-04-01T00:00:00.000Z"));
			// The step back from the first day after the change is checked without a wait, since
			// the date changes at once.
			week.changeDatePrevious(week.findViewById(R.id.arrow_left_diary));
			assertEquals("2024-03-31", week.getDate());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void aMealCopiedToAnotherDateAppearsThereWithItsCustomEntry() throws Exception {
		addLunch(authInfo, today(), "101", 150);
		addToLunch(authInfo, today(), "{\"type\":\"CUSTOM\",\"name\":\"Birnbrot\",\"amount\":{\"unit\":\"kcal\",\"value\":290}}");
		DiaryActivity diary = openDiary();
		// Copies today's lunch to two days ahead, and the diary then moves to that date.
		diary.copyMenuToDiary("lunch", day(2));
		// Waiting for the custom entry as well as the date makes sure the target page has loaded,
		// not just switched.
		Backend.await(() -> day(2).startsWith(diary.getDate()) && shows(page(diary).getView(), "Birnbrot"));
		// The custom entry keeps its own 290 kcal, and the catalogue food keeps the 78 it had
		// today.
		assertTrue(shows(page(diary).getView(), "290 kcal"));
		assertTrue(shows(page(diary).getView(), "Apfel"));
		assertTrue(shows(page(diary).getView(), "78 kcal"));
	}

	@Test
	public void aDeletedEntryIsGoneAfterTheReload() throws Exception {
		addLunch(authInfo, today(), "101", 150);
		DiaryActivity diary = openDiary();
		DiaryListFragment page = page(diary);
		// Removes every entry row through the fragment, as a row's delete action would.
		for (int i = 0; i < page.getListAdapter().getCount(); i++) {
			DiaryItem row = (DiaryItem) page.getListAdapter().getItem(i);
			if (row instanceof DiaryListItem) page.removeItemFromDiary((DiaryListItem) row);
		}
		// The page is checked as well as the server, so a reload that still read the old cached
		// week would fail the wait.
		Backend.await(() -> !serverWeekOrEmpty().contains("Apfel") && !shows(page(diary).getView(), "Apfel"));
	}

	private String serverWeekOrEmpty() {
		// BooleanSupplier cannot throw checked exceptions, so a failed server call becomes an
		// AssertionError that ends the wait.
		try {
			return serverWeek(today());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void anEntryChangedElsewhereShowsWhenTheDiaryComesBack() throws Exception {
		// The controller is kept so the lifecycle can be driven by hand later.
		ActivityController<DiaryActivity> controller = Robolectric.buildActivity(DiaryActivity.class).setup();
		DiaryActivity diary = controller.get();
		Backend.await(() -> diary.spinner.getVisibility() != View.VISIBLE);
		// Moves to yesterday, so the test also shows that the chosen date survives leaving and
		// coming back.
		diary.changeDatePrevious(diary.findViewById(R.id.arrow_left_diary));
		// Stops the screen, as happens when another screen covers it.
		controller.pause().stop();
		addLunch(authInfo, day(-1), "102", 120);
		// Sets the flag and the week JSON that the screen reads on coming back. The week is what
		// the server now returns for yesterday, including the new entry.
		Backend.prefs().edit().putBoolean("diary_edited", true).putString("new_diary_json", serverWeek(day(-1))).commit();
		// restart then resume runs onRestart, onStart and onResume.
		controller.restart().resume();
		Backend.await(() -> shows(page(diary).getView(), "Banane"));
		assertEquals(day(-1).substring(0, 10), diary.getDate());
		// The screen removes the flag once it has used it, so it is applied only once.
		assertFalse(Backend.prefs().contains("diary_edited"));
	}

	/** Pulls the diary down, far enough to reload it. */
	private static SwipeRefreshLayout pull(DiaryActivity diary) {
		SwipeRefreshLayout pull = (SwipeRefreshLayout) diary.findViewById(R.id.diary_pull_container);
		// The down at y 0 and the move to y 5000 form one drag, far past the distance that starts
		// a refresh. Both events carry time 0.
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 5000, 0));
		return pull;
	}

	@Test
	public void aPullAfterNoConnectionOrAnErrorAnswerReloadsTheDiary() throws Exception {
		addLunch(authInfo, today(), "101", 150);
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, the screen is opened offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		DiaryActivity diary = Robolectric.setupActivity(DiaryActivity.class);
		// A pull without a connection does not leave the refresh indicator running.
		assertFalse(pull(diary).isRefreshing());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// Keeps the server's base address so it can be restored after the failing pull.
		String server = System.getProperty("ebalance.server");
		// A path the server does not serve: it answers 404.
		System.setProperty("ebalance.server", server + "/gone");
		// Clears earlier toasts, so the wait below reacts only to the error's toast.
		ShadowToast.reset();
		SwipeRefreshLayout pull = pull(diary);
		Backend.await(() -> ShadowToast.getLatestToast() != null);
		// After the error answer the indicator has stopped, so the next pull can start a new load.
		assertFalse(pull.isRefreshing());
		System.setProperty("ebalance.server", server);
		// With the address restored, a pull loads today and its entry appears.
		pull(diary);
		Backend.await(() -> shows(diary, "Apfel"));
	}

	@Test
	public void aShakeShowsAHint() throws Exception {
		DiaryActivity diary = openDiary();
		SensorManager sensors = (SensorManager) diary.getSystemService(Context.SENSOR_SERVICE);
		// One accelerometer reading of 40 along x, far above gravity's 9.81, is enough for the
		// screen to count a shake.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {40, 0, 0}).build());
		assertEquals(diary.getString(R.string.did_you_know), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The title is a fixed string resource; the message is only required to have text.
		assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().isEmpty());
	}

	@Test
	public void theWaysOutOpenTheirScreens() throws Exception {
		addLunch(authInfo, today(), "101", 150);
		DiaryActivity diary = openDiary();
		ListView rows = page(diary).getListView();
		// Counts the tapped rows, to prove the loop found both kinds.
		int taps = 0;
		for (int i = 0; i < rows.getCount(); i++) {
			DiaryItem row = (DiaryItem) rows.getItemAtPosition(i);
			// Only entry rows and the empty dinner slot are tapped and checked.
			if (row instanceof DiaryListItem || "placeholder_dinner".equals(row.getCategory())) {
				// performItemClick runs the list's item listener with a freshly built row.
				rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
				taps++;
				// getNextStartedActivity takes the intent off the shadow's queue, so each tap is
				// checked against its own intent.
				Intent opened = shadowOf(diary).getNextStartedActivity();
				// Both target screens get the full date string of the day shown.
				assertEquals(today(), opened.getStringExtra("date"));
				if (row instanceof DiaryListItem) {
					assertEquals(MealActivity.class.getName(), opened.getComponent().getClassName());
					assertEquals("edit", opened.getStringExtra("mode"));
					// An entry opens MealActivity in edit mode and carries the entry itself as a
					// serializable extra.
					assertEquals("101", ((DiaryEntry) opened.getSerializableExtra("diary_entry")).getOriginalId());
				} else {
					assertEquals(FilterActivity.class.getName(), opened.getComponent().getClassName());
					// The empty dinner slot opens the search for that meal.
					assertEquals("dinner", opened.getStringExtra("category"));
				}
			}
		}
		// One entry row plus the dinner slot.
		assertEquals(2, taps);
		diary.startFilterActivity();
		assertEquals(FilterActivity.class.getName(), shadowOf(diary).getNextStartedActivity().getComponent().getClassName());
		diary.startNutritionsActivity();
		assertEquals(NutritionsActivity.class.getName(), shadowOf(diary).getNextStartedActivity().getComponent().getClassName());
		// Passes null as the clicked view, and the menu still opens.
		diary.openMenu(null);
		assertEquals(MenuActivity.class.getName(), shadowOf(diary).getNextStartedActivity().getComponent().getClassName());
	}
}
