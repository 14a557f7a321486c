/*
 * Tests MenuPlanActivity, which shows the server's menu plan one day per MenuPlanListFragment and
 * copies meals into the diary. The @Before signs in, waits until the spinner is gone and the page
 * for the screen's current date exists, and then populates its list. shownPage finds that page by
 * date among the fragment manager's fragments. The copy tests pick a day in the date picker the
 * copy opens. They then read that day's diary back from the server and compare its originalId
 * values with the plan's meal ids.
 */
package ch.nzz.ebalance.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import ch.nzz.ebalance.Backend;
import ch.nzz.ebalance.R;
import ch.nzz.ebalance.adapters.items.MenuPlanListItem;
import ch.nzz.ebalance.fragments.MenuPlanListFragment;
import ch.nzz.ebalance.helpers.UrlBuilder;
import ch.nzz.ebalance.model.response.AuthInfo;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuPlanActivityTest {

	/**
	 * Meal keys in the order the plan lists them, also used as keys in the server's day and diary
	 * JSON.
	 */
	private static final String[] MEALS = {"breakfast", "lunch", "dinner", "snacks"};

	@Rule
	public Backend backend = new Backend();

	private AuthInfo authInfo;
	private MenuPlanActivity plan;
	private ListView list;

	/** Opens the plan as the menu does and waits for today's page. */
	@Before
	public void openPlan() throws Exception {
		authInfo = backend.signIn();
		plan = Robolectric.setupActivity(MenuPlanActivity.class);
		// Waits for both the loaded data and the day's page, and only then reads the list.
		Backend.await(() -> plan.findViewById(R.id.menuplan_spinner).getVisibility() == View.GONE && shownPage() != null);
		list = shownPage().getListView();
		shadowOf(list).populateItems();
	}

	private MenuPlanListFragment shownPage() {
		for (Fragment fragment : plan.getSupportFragmentManager().getFragments()) {
			// A page belongs to the shown day when its date starts with the screen's date. null
			// means that page is not there yet.
			if (fragment instanceof MenuPlanListFragment && ((MenuPlanListFragment) fragment).getDate().startsWith(plan.getDate())) {
				return (MenuPlanListFragment) fragment;
			}
		}
		return null;
	}

	private JsonNode serverDay(String url) throws Exception {
		// The server answers with an array of days, and only the first is used.
		return Backend.get(url, authInfo).get(0);
	}

	/** Picks the day in the date picker the copy opened and confirms it. */
	private static void pickDate(int year, int month, int day) {
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based as in DatePicker, so (2015, 2, 5) is 5 March 2015.
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private Intent awaitDiary() {
		// Waits for the started diary and consumes its intent.
		Backend.await(() -> shadowOf(plan).peekNextStartedActivity() != null);
		return shadowOf(plan).getNextStartedActivity();
	}

	@Test
	public void thePlanShowsTheServersMenusOfTheDay() throws Exception {
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		JsonNode day = serverDay(UrlBuilder.getMenuPlanUrl(authInfo, today + "T00:00:00.000Z"));
		List<String> expected = new ArrayList<String>();
		int[] headers = {R.string.breakfast_capital, R.string.lunch_capital, R.string.dinner_capital, R.string.snacks_capital};
		for (int i = 0; i < MEALS.length; i++) {
			expected.add(plan.getString(headers[i]));
			// Expected rows are each meal's header followed by the names of its dishes from the
			// server, in MEALS order.
			for (JsonNode meal : day.get(MEALS[i])) {
				expected.add(meal.get("name").asText());
			}
		}
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView header = (TextView) list.getChildAt(i).findViewById(R.id.separator_menu_plan);
			// A row is either a header with a separator text or a dish with a heading text.
			shown.add((header != null ? header : (TextView) list.getChildAt(i).findViewById(R.id.menu_plan_list_heading)).getText().toString());
		}
		assertEquals(expected, shown);
		// Today's yyyy-MM-dd, say 2015-03-07, must be shown as 07.03.2015.
		assertEquals(today.substring(8) + "." + today.substring(5, 7) + "." + today.substring(0, 4),
				((TextView) plan.findViewById(R.id.menuPlanDateText)).getText().toString());
	}

	@Test
	public void aFoodIn100gShowsTheKcalOfItsTextInItsCircle() throws Exception {
		// Gruyère, 100 g at 413 kcal per 100 g, is on the dinner of two days out of three.
		if (!DiaryActivityTest.shows(list, "Gruyère")) {
			String today = plan.getDate();
			// If today's plan lacks it, the next day is shown instead. The wait covers both the
			// date change and the new page's rows.
			plan.changeDateMenuPlanNext(null);
			Backend.await(() -> !plan.getDate().equals(today) && shownPage() != null && shownPage().getListView().getChildCount() > 0);
			list = shownPage().getListView();
			shadowOf(list).populateItems();
		}
		int rows = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView heading = (TextView) list.getChildAt(i).findViewById(R.id.menu_plan_list_heading);
			if (heading != null && heading.getText().toString().equals("Gruyère")) {
				assertEquals("413 kcal / 100g", ((TextView) list.getChildAt(i).findViewById(R.id.menu_plan_list_text)).getText().toString());
				assertEquals("413", ((TextView) list.getChildAt(i).findViewById(R.id.menu_plan_list_item_img_circle)).getText().toString());
				rows++;
			}
		}
		// Exactly one Gruyère row may appear on that day.
		assertEquals(1, rows);
	}

	@Test
	public void aRowRecycledWhileItsPictureLoadsShowsTheCircleOfItsNewMeal() throws Exception {
		List<Integer> meals = new ArrayList<Integer>();
		for (int i = 0; i < list.getCount(); i++) {
			// Collects the positions of dish rows, skipping header rows.
			if (list.getItemAtPosition(i) instanceof MenuPlanListItem) meals.add(i);
		}
		// The first meal comes with a picture, as the backend's meals may.
		((MenuPlanListItem) list.getItemAtPosition(meals.get(0))).getMeal().setImageUrl("file://" + new File("src/main/res/drawable/menu.png").getAbsolutePath());
		View row = list.getAdapter().getView(meals.get(0), null, list);
		// Reusing the first row's view for the second meal recycles it while the first meal's
		// picture may still be loading.
		list.getAdapter().getView(meals.get(1), row, list);
		ImageView picture = (ImageView) row.findViewById(R.id.menu_plan_list_item_img);
		// The loader lets go of the view once it has shown the picture or the load was cancelled.
		Backend.await(() -> ImageLoader.getInstance().getLoadingUriForView(picture) == null);
		// Once the loader has let go, the row must show the second meal's kcal circle, not the
		// first meal's picture.
		assertEquals(View.INVISIBLE, picture.getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.circle_list_item_menuplan).getVisibility());
	}

	@Test
	public void aCopiedMealLandsInTheDiaryOnTheChosenDate() throws Exception {
		JsonNode lunch = serverDay(UrlBuilder.getMenuPlanUrl(authInfo, plan.getDate())).get("lunch");
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView header = (TextView) list.getChildAt(i).findViewById(R.id.separator_menu_plan);
			if (header != null && header.getText().toString().equals(plan.getString(R.string.lunch_capital))) {
				// Clicks the copy icon on the lunch header, which opens the date picker.
				list.getChildAt(i).findViewById(R.id.copy_menu_plan_list_icon).performClick();
			}
		}
		pickDate(2015, 2, 5);
		assertEquals(DiaryActivity.class.getName(), awaitDiary().getComponent().getClassName());
		// The copied lunch is read from the diary of 5 March 2015.
		JsonNode copied = serverDay(UrlBuilder.getDiaryUrl(authInfo, "2015-03-05T00:00:00.000Z")).get("foods");
		assertEquals(lunch.size(), copied.get("lunch").size());
		for (int i = 0; i < lunch.size(); i++) {
			// Each diary entry keeps the plan meal's id as originalId, in the same order.
			assertEquals(lunch.get(i).get("id").asText(), copied.get("lunch").get(i).get("originalId").asText());
		}
		// Only lunch is copied.
		assertEquals(0, copied.get("breakfast").size());
		// The stored date has an unpadded month and day, unlike the date in the diary URL.
		assertEquals("2015-3-5T00:00:00.000Z", Backend.prefs().getString("date", null));
	}

	@Test
	public void oneFoodOrTheWholeDayIsCopiedToo() throws Exception {
		JsonNode day = serverDay(UrlBuilder.getMenuPlanUrl(authInfo, plan.getDate()));
		// Long-clicking row 1, the first dish after the breakfast header, opens a popup of
		// actions. Its first track copies that dish.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		PopupWindow actions = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) actions.getContentView().findViewById(R.id.tracks)).getChildAt(0).performClick();
		// Month 11 is December, so the dish goes to 23 December 2015.
		pickDate(2015, 11, 23);
		// A single dish is confirmed with a toast, and the plan stays open instead of opening the
		// diary.
		Backend.await(() -> plan.getString(R.string.added_to_diary).equals(ShadowToast.getTextOfLatestToast()));
		JsonNode copied = serverDay(UrlBuilder.getDiaryUrl(authInfo, "2015-12-23T00:00:00.000Z")).get("foods");
		assertEquals(day.get("breakfast").get(0).get("id"), copied.get("breakfast").get(0).get("originalId"));
		assertEquals(null, shadowOf(plan).getNextStartedActivity());

		// The icon copies the whole day, here to 24 December 2015, and then opens the diary.
		plan.onIconClick();
		pickDate(2015, 11, 24);
		awaitDiary();
		copied = serverDay(UrlBuilder.getDiaryUrl(authInfo, "2015-12-24T00:00:00.000Z")).get("foods");
		for (String meal : MEALS) {
			// Every meal of the day must arrive with the same number of entries.
			assertEquals(meal, day.get(meal).size(), copied.get(meal).size());
		}
	}
}
