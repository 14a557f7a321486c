/*
 * Exercises MealActivity in its create and edit modes against the Backend rule's server. It reuses
 * FilterActivityTest helpers to add diary entries, type into fields, read a day's diary and toggle
 * favourites. Each test opens the screen with the extras the calling screens send and acts on its
 * menus, fields and icons. It then waits for the screen to finish or to start the diary before
 * reading that day's diary back from the server. A user is signed in before each test.
 */
package ch.nzz.ebalance.activities;

import static ch.nzz.ebalance.activities.FilterActivityTest.DATE;
import static ch.nzz.ebalance.activities.FilterActivityTest.addEntry;
import static ch.nzz.ebalance.activities.FilterActivityTest.diary;
import static ch.nzz.ebalance.activities.FilterActivityTest.enter;
import static ch.nzz.ebalance.activities.FilterActivityTest.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ch.nzz.ebalance.Backend;
import ch.nzz.ebalance.R;
import ch.nzz.ebalance.model.response.DiaryEntry;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MealActivityTest {

	/**
	 * A diary entry for two pieces of the food with originalId 101, in JSON written with single
	 * quotes.
	 */
	private static final String APPLES = "{'type':'FOOD','originalId':'101','amount':{'value':2,'unit':'Stk.'}}";

	@Rule
	public Backend backend = new Backend();

	@Before
	public void signIn() throws IOException {
		backend.signIn();
	}

	private static MealActivity open(Intent intent) {
		// Every screen gets the shared DATE. The built activity is passed through
		// FilterActivityTest.loaded with the heading id before it is returned.
		return loaded(Robolectric.buildActivity(MealActivity.class, intent.putExtra("date", DATE)).setup().get(), R.id.meal_heading);
	}

	/** Opens a food as FilterActivity does after a tap on it. */
	static MealActivity create(String mealId) {
		// Create mode carries only the food id, the lunch category and the mode: no diary entry
		// and no delete permission.
		return open(new Intent().putExtra("meal_id", mealId).putExtra("category", "lunch").putExtra("mode", "create"));
	}

	/** Opens a diary entry as DiaryListFragment does after a tap on it. */
	private static MealActivity edit(DiaryEntry entry, String category) {
		// Edit mode passes the entry itself along with its id, and allows deletion, which create
		// mode does not.
		return open(new Intent().putExtra("meal_id", entry.getId()).putExtra("diary_entry", entry).putExtra("category", category)
				.putExtra("delete_allowed", true).putExtra("mode", "edit"));
	}

	private static String text(MealActivity meal, int id) {
		return ((TextView) meal.findViewById(id)).getText().toString();
	}

	/** Waits until the screen opens the diary, as it does after a save or a delete. */
	static void awaitDiary(Activity screen) {
		Backend.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
		// The get, unlike the peek in the wait, consumes the intent, so a later check sees only
		// newer starts.
		assertEquals(DiaryActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unitAndMealChosenFromTheMenusAreSent() throws IOException {
		MealActivity meal = create("101");
		// A new food starts at one piece, in its default unit, and in the category from the
		// intent.
		assertEquals("1", text(meal, R.id.meal_quantity_act));
		assertEquals("Stk.", text(meal, R.id.meal_unit_act));
		assertEquals(meal.getString(R.string.lunch), text(meal, R.id.meal_category));
		ListView menu = (ListView) meal.findViewById(R.id.lvMenu);
		meal.findViewById(R.id.meal_unit_act).performClick();
		// Index 1 of the unit menu is grams. The same list view then serves the category menu
		// below.
		assertEquals("g", ((TextView) menu.getAdapter().getView(1, null, menu).findViewById(R.id.menu_name)).getText());
		shadowOf(menu).performItemClick(1);
		meal.findViewById(R.id.meal_category).performClick();
		// Index 3 of the category menu files the entry under dinner, which is where it is looked
		// up afterwards.
		shadowOf(menu).performItemClick(3);
		enter(meal, R.id.meal_quantity_act, "200");
		meal.findViewById(R.id.ab6_ready_txt).performClick();
		// Saving a new entry is awaited by the screen finishing, not by a started diary.
		Backend.await(meal::isFinishing);
		JsonNode entry = diary("dinner").get(0);
		assertEquals("g", entry.get("amount").get("unit").asText());
		// The energy must follow the chosen 200 g, not the default of one piece.
		assertEquals(104, entry.get("energy").asInt());
	}

	@Test
	public void editingTheAmountReplacesTheEntry() throws IOException {
		MealActivity meal = edit(addEntry("lunch", APPLES), "lunch");
		assertEquals("2", text(meal, R.id.meal_quantity_act));
		enter(meal, R.id.meal_quantity_act, "3");
		meal.findViewById(R.id.ab6_ready_txt).performClick();
		awaitDiary(meal);
		JsonNode lunch = diary("lunch");
		// Exactly one lunch entry must remain, so the edit replaced the old entry instead of
		// adding a second one.
		assertEquals(1, lunch.size());
		assertEquals(3, lunch.get(0).get("amount").get("value").asInt());
		// The energy also changes with the amount, from the value for two pieces to the value
		// asserted for three.
		assertEquals(234, lunch.get(0).get("energy").asInt());
	}

	@Test
	public void savingAnEditWithoutAQuantityKeepsTheEntry() throws IOException {
		MealActivity meal = edit(addEntry("lunch", APPLES), "lunch");
		enter(meal, R.id.meal_quantity_act, "");
		meal.findViewById(R.id.ab6_ready_txt).performClick();
		// The service runs one request at a time: once the favourite is set and removed, whatever the save sent is done.
		FilterActivityTest.toggleFavourite(meal, R.id.meal_fav_ico, "foods", "101");
		// The empty quantity must leave the single entry in place.
		assertEquals(1, diary("lunch").size());
	}

	@Test
	public void deletingRemovesTheEntry() throws IOException {
		DiaryEntry entry = addEntry("lunch", APPLES);
		MealActivity meal = edit(entry, "lunch");
		meal.findViewById(R.id.meal_del_ico).performClick();
		awaitDiary(meal);
		assertEquals(0, diary("lunch").size());
		// The delete is also recorded in the preferences, under the entry's own id.
		assertTrue(Backend.prefs().getBoolean("meal_deleted", false));
		assertEquals(entry.getId(), Backend.prefs().getString("deleted_meal_id", null));
	}

	@Test
	public void aCustomEntryIsEditedByNameAndCalories() throws IOException {
		// A CUSTOM entry has a name and a kcal amount instead of a food and a unit. It is edited
		// through its own fields and submit button.
		MealActivity meal = edit(addEntry("dinner", "{'type':'CUSTOM','name':'Kuchen','amount':{'value':350,'unit':'kcal'}}"), "dinner");
		assertEquals("Kuchen", text(meal, R.id.custom_meal_name));
		assertEquals("350", text(meal, R.id.custom_meal_kcal_val));
		enter(meal, R.id.custom_meal_name, "Torte");
		enter(meal, R.id.custom_meal_kcal_val, "400");
		meal.findViewById(R.id.submit_custom_meal).performClick();
		awaitDiary(meal);
		JsonNode dinner = diary("dinner");
		assertEquals(1, dinner.size());
		assertEquals("Torte", dinner.get(0).get("name").asText());
		assertEquals(400, dinner.get(0).get("energy").asInt());
	}

	@Test
	public void aFavouriteIsAddedAndRemoved() throws IOException {
		MealActivity meal = create("101");
		// Create mode hides the delete icon.
		assertEquals(View.INVISIBLE, meal.findViewById(R.id.meal_del_ico).getVisibility());
		// The favourite icon is toggled through the FilterActivityTest helper for food 101 under
		// foods.
		FilterActivityTest.toggleFavourite(meal, R.id.meal_fav_ico, "foods", "101");
	}
}
