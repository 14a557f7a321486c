/*
 * Drives the food and sport search screen, and the meal and sport screens it opens, against the
 * replacement server, then checks the results on the server itself. Each test signs in, opens
 * FilterActivity for one fixed date in the lunch category and waits for its first list. Helpers
 * then search, pick rows from the drop-down menus or add items, and read the server's diary of
 * that date back through call, which takes the session from the stored authInfo. Waits go through
 * Backend.await on visible signs: a hidden progress bar, a filled heading, a finishing activity or
 * a changed heart icon.
 */
package ch.nzz.ebalance.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import ch.nzz.ebalance.Backend;
import ch.nzz.ebalance.R;
import ch.nzz.ebalance.model.response.AuthInfo;
import ch.nzz.ebalance.model.response.DiaryEntry;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

	/**
	 * The one date that all entries go to and are read from, in the server's date form.
	 */
	static final String DATE = "2015-03-02T00:00:00.000Z";

	@Rule
	public Backend backend = new Backend();

	private FilterActivity filter;

	/** The signed-in user's path on the server, followed by more. */
	static String user(String more) throws IOException {
		// userId comes from the authInfo JSON that signIn stored in the preferences.
		return "/users/" + Backend.MAPPER.readTree(Backend.prefs().getString("authInfo", "")).get("userId").asText() + more;
	}

	/** The server's entries of DATE in a meal, or in "motions". */
	static JsonNode diary(String category) throws IOException {
		// count=1 asks for a single day, and the first element of the answer is that day.
		JsonNode day = Backend.MAPPER.readTree(call("GET", user("/diary?count=1&date=" + DATE), null)).get(0);
		// Motions sit on the day itself; foods sit under their meal's name.
		return category.equals("motions") ? day.get("motions") : day.get("foods").get(category);
	}

	/** Puts one item (the app's short data) into the server's diary of DATE, and returns the entry the server made of it. */
	static DiaryEntry addEntry(String category, String item) throws IOException {
		// The item goes into the top-level motions list, or into a list under its meal inside
		// foods.
		String entries = category.equals("motions") ? "'motions':[" + item + "]" : "'foods':{'" + category + "':[" + item + "]}";
		// The posted day holds only the new item, and the server's answer is not used.
		call("POST", user("/diary?count=7&date=" + DATE), "{'date':'" + DATE + "'," + entries + "}");
		// Reads the first entry of that list back, so the caller gets the fields the server filled
		// in. The tests using this add to an empty list.
		return Backend.MAPPER.readValue(diary(category).get(0).toString(), DiaryEntry.class);
	}

	/** Calls the server's API directly, with the stored session; ' in the body stands for ". */
	static String call(String method, String path, String body) throws IOException {
		// The base address comes from the system property that Backend set, so it follows the
		// current server. Every single quote in the body becomes a double quote, so a body cannot
		// carry a literal apostrophe.
		return Backend.request(method, System.getProperty("ebalance.server") + "/portal/api/v1" + path,
				Backend.MAPPER.readValue(Backend.prefs().getString("authInfo", ""), AuthInfo.class), body == null ? null : body.replace('\'', '"'));
	}

	/** Waits until the activity has shown what it loaded in the heading with this id. */
	static <T extends Activity> T loaded(T activity, int headingId) {
		TextView heading = (TextView) activity.findViewById(headingId);
		// Screens without that heading return at once. Otherwise a non-empty heading marks the
		// loaded item.
		if (heading != null) Backend.await(() -> heading.getText().length() > 0);
		return activity;
	}

	static void enter(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Taps the heart twice: the item becomes a favourite on the server (kind foods or motions), then none. */
	static void toggleFavourite(Activity activity, int heartId, String kind, String id) throws IOException {
		ImageButton heart = (ImageButton) activity.findViewById(heartId);
		heart.performClick();
		// The heart's drawable resource shows when the screen has taken the server's answer.
		Backend.await(() -> shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.heart_full);
		// The first favourite of that kind on the server must be the item.
		assertEquals(id, Backend.MAPPER.readTree(call("GET", user("/favorites/" + kind), null)).get(0).get("id").asText());
		heart.performClick();
		Backend.await(() -> shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.heart);
		// After the second tap the server's list is empty, compared as raw JSON.
		assertEquals("[]", call("GET", user("/favorites/" + kind), null));
	}

	@Before
	public void open() throws IOException {
		backend.signIn();
		// The date and the lunch category arrive as extras, as the diary sends them.
		filter = Robolectric.buildActivity(FilterActivity.class, new Intent().putExtra("date", DATE).putExtra("category", "lunch")).setup().get();
		awaitList();
		// Drops toasts from the opening, so each test sees only toasts from its own actions.
		ShadowToast.reset();
	}

	private void awaitList() {
		// A list load is over when its progress bar is GONE.
		Backend.await(() -> filter.findViewById(R.id.progress_bar_filter_list).getVisibility() == View.GONE);
	}

	private ListView search(int listId, String text) {
		// Opens the search field first, passing null for the view.
		filter.extendSearch(null);
		enter(filter, R.id.filter_text, text);
		filter.findViewById(R.id.search_button).performClick();
		awaitList();
		// The caller names the list, because foods and sports fill different ones.
		return (ListView) filter.findViewById(listId);
	}

	/** Opens the menu behind the button, taps its row at position and waits for a list it loads. */
	private ListView choose(int buttonId, int position) {
		// The menu's rows sit in snacks_list whichever button opened it. A row is built and
		// clicked on its own, so its click handler must be set on the row itself. Any list the
		// choice loads shows in favorites_list.
		filter.findViewById(buttonId).performClick();
		((ListView) filter.findViewById(R.id.snacks_list)).getAdapter().getView(position, null, null).performClick();
		awaitList();
		return (ListView) filter.findViewById(R.id.favorites_list);
	}

	/** The open menu's row at position, bound to the view the menu built for its row at from, as a list recycles rows. */
	private View recycled(int from, int position) {
		ListAdapter menu = ((ListView) filter.findViewById(R.id.snacks_list)).getAdapter();
		// The second getView reuses the row built for from; the result must act for position, not
		// for from.
		return menu.getView(position, menu.getView(from, null, null), null);
	}

	private static String heading(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.filter_list_heading)).getText().toString();
	}

	/** Taps the found food at position, enters the quantity (null keeps the default) and saves; returns the server's entry. */
	private JsonNode addFood(ListView list, int position, String quantity) throws IOException {
		// Tapping a found item starts MealActivity. Robolectric only records the intent, so the
		// screen is built from it here.
		shadowOf(list).performItemClick(position);
		MealActivity meal = loaded(Robolectric.buildActivity(MealActivity.class, shadowOf(filter).getNextStartedActivity()).setup().get(), R.id.meal_heading);
		// Without a quantity, the screen's default stays.
		if (quantity != null) enter(meal, R.id.meal_quantity_act, quantity);
		meal.findViewById(R.id.ab6_ready_txt).performClick();
		// The meal screen finishes once the entry is saved, and only then is the server read.
		Backend.await(meal::isFinishing);
		return diary("lunch").get(0);
	}

	private void submit(int buttonId) {
		filter.findViewById(buttonId).performClick();
		// A submit finishes the search screen once the item is saved.
		Backend.await(filter::isFinishing);
	}

	@Test
	public void aSearchListsTheServersMatchingFoods() {
		ListView list = search(R.id.favorites_list, "apfel");
		// The match ignores case and finds the word inside names: for "apfel", both names contain
		// Apfel.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Apfel", heading(list, 0));
		assertEquals("Älplermagronen mit Apfelmus", heading(list, 1));
	}

	@Test
	public void anEmptySearchResultSaysSo() {
		assertEquals(0, search(R.id.favorites_list, "xyz").getAdapter().getCount());
		// No match leaves the list empty and shows the no-products toast.
		assertEquals(filter.getString(R.string.no_products_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFoundFoodIsAddedWithItsAmount() throws IOException {
		JsonNode entry = addFood(search(R.id.favorites_list, "apfel"), 0, "2");
		assertEquals("101", entry.get("originalId").asText());
		assertEquals("Stk.", entry.get("amount").get("unit").asText());
		// Quantity 2 of the first result is stored in the unit Stk. with 156 kcal.
		assertEquals(156, entry.get("energy").asInt());
	}

	@Test
	public void aFoundSportIsAddedInMinutes() throws IOException {
		((Switch) filter.findViewById(R.id.filter_switch)).setChecked(true);
		awaitList();
		// Sports fill their own list.
		ListView list = search(R.id.favorites_sport_list, "jog");
		assertEquals("Joggen, 10 km/h", heading(list, 0));
		shadowOf(list).performItemClick(0);
		SportActivity sport = loaded(Robolectric.buildActivity(SportActivity.class, shadowOf(filter).getNextStartedActivity()).setup().get(), R.id.sport_heading);
		enter(sport, R.id.sport_time, "45");
		sport.findViewById(R.id.ab6_ready_txt).performClick();
		Backend.await(sport::isFinishing);
		JsonNode entry = diary("motions").get(0);
		assertEquals("201", entry.get("originalId").asText());
		// 45 minutes give the 450 kcal the server records.
		assertEquals(450, entry.get("energy").asInt());
	}

	@Test
	public void aCustomMealIsAdded() throws IOException {
		// Row 4 of the food menu opens the form for a custom meal.
		choose(R.id.favorites_button_meal, 4);
		assertEquals(View.VISIBLE, filter.findViewById(R.id.custom_meal_enter).getVisibility());
		enter(filter, R.id.new_custom_meal_name, "Kuchen");
		enter(filter, R.id.new_custom_meal_kcal_val, "350");
		submit(R.id.new_submit_custom_meal);
		JsonNode entry = diary("lunch").get(0);
		assertEquals("Kuchen", entry.get("name").asText());
		assertEquals(350, entry.get("energy").asInt());
	}

	@Test
	public void aCustomSportIsAdded() throws IOException {
		((Switch) filter.findViewById(R.id.filter_switch)).setChecked(true);
		awaitList();
		// In sport mode, row 1 of that menu opens the form for a custom sport.
		choose(R.id.favorites_button, 1);
		enter(filter, R.id.new_custom_sport_name, "Tanzen");
		enter(filter, R.id.new_custom_sport_kcal_val, "200");
		enter(filter, R.id.new_custom_sport_minutes_val, "40");
		submit(R.id.submit_new_custom_sport);
		JsonNode entry = diary("motions").get(0);
		assertEquals("Tanzen", entry.get("name").asText());
		assertEquals(200, entry.get("energy").asInt());
		// The minutes become the entry's amount.
		assertEquals(40, entry.get("amount").get("value").asInt());
	}

	@Test
	public void aRecycledMenuRowChoosesItsOwnEntry() {
		filter.findViewById(R.id.snacks_button_meal).performClick();
		// Row 2 built over row 0's view must still pick dinner, as the button's label shows.
		recycled(0, 2).performClick();
		assertEquals(filter.getString(R.string.dinner), ((TextView) filter.findViewById(R.id.snacks_button_meal)).getText().toString());
		filter.findViewById(R.id.favorites_button_meal).performClick();
		recycled(0, 4).performClick();
		assertEquals(View.VISIBLE, filter.findViewById(R.id.custom_meal_enter).getVisibility());
		((Switch) filter.findViewById(R.id.filter_switch)).setChecked(true);
		awaitList();
		filter.findViewById(R.id.favorites_button).performClick();
		recycled(0, 1).performClick();
		assertEquals(View.VISIBLE, filter.findViewById(R.id.custom_sport_enter).getVisibility());
	}

	@Test
	public void theFoodMenuListsFavouritesAndRecipesAndOpensTheMenuPlan() throws IOException {
		// Marks food 102 as a favourite directly on the server.
		call("POST", user("/favorites/foods"), "{'id':'102'}");
		// Row 0 lists favourites, where food 102 shows as Banane.
		assertEquals("Banane", heading(choose(R.id.favorites_button_meal, 0), 0));
		// Row 2 loads three recipes and relabels the button.
		ListView recipes = choose(R.id.favorites_button_meal, 2);
		assertEquals(3, recipes.getAdapter().getCount());
		assertEquals("Älplermagronen mit Apfelmus", heading(recipes, 0));
		assertEquals(filter.getString(R.string.my_rezepte), ((TextView) filter.findViewById(R.id.favorites_button_meal)).getText());
		// Row 3 opens the menu plan instead of loading a list.
		choose(R.id.favorites_button_meal, 3);
		assertEquals(MenuPlanActivity.class.getName(), shadowOf(filter).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anOwnFoodIsAddedAgain() throws IOException {
		// An own food eaten earlier as a snack, measured in kcal.
		addEntry("snacks", "{'type':'CUSTOM','name':'Kuchen','amount':{'value':350,'unit':'kcal'}}");
		// Row 1 lists the user's own foods.
		ListView list = choose(R.id.favorites_button_meal, 1);
		assertEquals("Kuchen", heading(list, 0));
		// Own foods are shown per portion.
		assertEquals("350 kcal / Port.", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.filter_list_text)).getText().toString());
		JsonNode entry = addFood(list, 0, null);
		assertEquals("Kuchen", entry.get("name").asText());
		assertEquals(350, entry.get("energy").asInt());
		// Added a second time with the default quantity; each copy keeps the whole 350.
		addFood(list, 0, null);
		assertEquals(2, diary("lunch").size());
		for (JsonNode added : diary("lunch")) assertEquals(350, added.get("energy").asInt());
	}

	@Test
	public void anExpiredSessionLeadsToTheSignIn() {
		// A session the server does not know, written where the app reads the stored authInfo.
		Backend.prefs().edit().putString("authInfo", "{\"userId\":\"1\",\"accessToken\":\"expired\"}").commit();
		filter = Robolectric.buildActivity(FilterActivity.class, new Intent().putExtra("date", DATE).putExtra("category", "sport")).setup().get();
		// peek leaves the intent in place for the checks below.
		Backend.await(() -> shadowOf(filter).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(filter).getNextStartedActivity().getComponent().getClassName());
		// The stored user data is cleared to an empty string.
		assertEquals("", Backend.prefs().getString("userInfo", null));
	}
}
