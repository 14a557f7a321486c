/*
 * Follows a recipe meal from MealActivity to RecipeActivity against the Backend server. On the
 * meal list, the test checks the quantity in row 1 and how it changes when tapped. It then taps
 * row 0, which opens the recipe with its id. The recipe screen is built from that intent and its
 * list is checked row by row, covering headers, ingredients, an ingredient group and the
 * instructions. text inflates one row to read a single field.
 */
package ch.nzz.ebalance.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import ch.nzz.ebalance.Backend;
import ch.nzz.ebalance.R;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecipeActivityTest {

	@Rule
	public Backend backend = new Backend();

	/** The text of the view with this id in the list's row at position. */
	private static String text(ListView list, int position, int id) {
		// With a null convertView, the adapter inflates a new row on each call. The text therefore
		// always reflects the adapter's current data.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void aRecipeMealOpensItsRecipeWithIngredientsAndInstructions() throws IOException {
		backend.signIn();
		MealActivity meal = MealActivityTest.create("115");
		ListView values = (ListView) meal.findViewById(R.id.listMeal);
		assertEquals("190", text(values, 1, R.id.meal_quantity));
		// Tapping row 1 changes its label to "Port." plus the contained string, and its quantity
		// from 190 to 665.
		shadowOf(values).performItemClick(1);
		assertEquals("Port. " + meal.getString(R.string.enthelt), text(values, 1, R.id.meal_key));
		assertEquals("665", text(values, 1, R.id.meal_quantity));
		// Row 0 is the link header, and tapping it starts the recipe screen.
		assertEquals(meal.getString(R.string.recipe_link), text(values, 0, R.id.recipe_link_header));
		shadowOf(values).performItemClick(0);
		Intent opened = shadowOf(meal).getNextStartedActivity();
		assertEquals("115", opened.getStringExtra("recipe_id"));

		RecipeActivity recipe = Robolectric.buildActivity(RecipeActivity.class, opened).setup().get();
		ListView list = (ListView) recipe.findViewById(R.id.recipe_list);
		// The adapter is set only once the recipe has loaded, so null means it is still loading.
		Backend.await(() -> list.getAdapter() != null);
		// The 14 rows are: a header at 0, ingredients from 1, a group label at 5, a second header
		// at 8, the preparation header at 12 and its text at 13.
		assertEquals(14, list.getAdapter().getCount());
		assertEquals("ZUTATEN FÜR 4 PORTIONEN", text(list, 0, R.id.recipe_header_text));
		assertEquals("Magronen (Hörnli)", text(list, 1, R.id.ingredient_key));
		assertEquals("240", text(list, 1, R.id.ingredient_quantity));
		assertEquals("g", text(list, 1, R.id.ingredient_unit));
		assertEquals("Für die Zwiebeln", text(list, 5, R.id.ingredient_group_key));
		assertEquals("APFELMUS (4 PORTIONEN)", text(list, 8, R.id.recipe_header_text));
		assertEquals("ZUBEREITUNG", text(list, 12, R.id.recipe_header_text));
		assertTrue(text(list, 13, R.id.instructions_text).startsWith("Kartoffeln schälen"));
	}
}
