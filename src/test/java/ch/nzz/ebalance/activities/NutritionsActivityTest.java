/*
 * Robolectric tests for NutritionsActivity against the Backend server. Before each test, two
 * lunches are added to the diary and the chart is opened for today. The setup waits for the
 * spinner to hide. assertShows fetches the same chart from the server and compares every
 * nutrient's actual and recommended value, rounded and with its unit, against the views listed in
 * VIEWS. The tests also cover changing the span, switching between grams and percent, a load that
 * fails, and the info page chosen by locale.
 */
package ch.nzz.ebalance.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ch.nzz.ebalance.Backend;
import ch.nzz.ebalance.R;
import ch.nzz.ebalance.helpers.UrlBuilder;
import ch.nzz.ebalance.model.response.AuthInfo;

import java.time.LocalDate;
import java.util.Locale;

import org.codehaus.jackson.JsonNode;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NutritionsActivityTest {

	/**
	 * NUTRIENTS and VIEWS are parallel arrays. Index i gives the JSON key prefix and its pair of
	 * actual and recommended view ids, so both arrays must keep the same order.
	 */
	private static final String[] NUTRIENTS = {"protein", "fibre", "carbohydrates", "fat", "alcohol"};
	private static final int[][] VIEWS = {{R.id.protein_actual, R.id.protein_recommended}, {R.id.fibers_actual, R.id.fibers_recommended},
			{R.id.carbohydrates_actual, R.id.carbohydrates_recommended}, {R.id.fats_actual, R.id.fats_recommended},
			{R.id.alcohol_actual, R.id.alcohol_recommended}};

	@Rule
	public Backend backend = new Backend();

	private AuthInfo authInfo;
	/**
	 * Fixed once per test, so the diary entries, the intent and the server queries all use the
	 * same day.
	 */
	private final LocalDate today = LocalDate.now();
	private NutritionsActivity nutritions;

	/** Bread today and butter four days ago in the diary, then the chart opened from the menu for today. */
	@Before
	public void openChart() throws Exception {
		authInfo = backend.signIn();
		DiaryActivityTest.addLunch(authInfo, today + "T00:00:00.000Z", "103", 200);
		// An entry four days back falls outside the one-day span and inside the one-week span. Fat
		// is 3 g for today and 20 g for the week.
		DiaryActivityTest.addLunch(authInfo, today.minusDays(4) + "T00:00:00.000Z", "104", 20);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NutritionsActivity.class);
		intent.putExtra("authInfo", authInfo).putExtra("date", today + "T00:00:00.000Z");
		nutritions = Robolectric.buildActivity(NutritionsActivity.class, intent).setup().get();
		awaitChart();
	}

	private void awaitChart() {
		Backend.await(() -> nutritions.findViewById(R.id.nutritions_spinner).getVisibility() == View.GONE);
	}

	/** Each nutrient's actual and recommended value as the server gives it for the days, rounded, with the unit. */
	private void assertShows(int days, String kind, String unit) throws Exception {
		JsonNode chart = Backend.get(UrlBuilder.getNutritionsChartUrl(authInfo, today + "T00:00:00.000Z", days), authInfo);
		for (int i = 0; i < NUTRIENTS.length; i++) {
			// The key joins the nutrient and the kind, so "fat" plus "InGramm" gives "fatInGramm".
			// The actual and recommended values are read the same way.
			String[] values = {chart.get("actual").get(NUTRIENTS[i] + kind).asText(), chart.get("recommended").get(NUTRIENTS[i] + kind).asText()};
			for (int j = 0; j < 2; j++) {
				// The nutrient's name is the failure message. For example, "2.6" rounds to 3 and
				// is expected to show as "3 g".
				assertEquals(NUTRIENTS[i], Math.round(Float.parseFloat(values[j])) + unit, ((TextView) nutritions.findViewById(VIEWS[i][j])).getText().toString());
			}
		}
	}

	@Test
	public void theChartShowsTheServersValuesForTheChosenSpanAndInPercent() throws Exception {
		assertShows(1, "InGramm", " g");
		assertEquals("3 g", ((TextView) nutritions.findViewById(R.id.fats_actual)).getText().toString());
		// Next moves from one day to one week, which reloads the chart. That is why awaitChart
		// follows.
		nutritions.changeDaysNext(null);
		awaitChart();
		assertEquals("1 Woche", ((TextView) nutritions.findViewById(R.id.nutritions_days)).getText().toString());
		assertShows(7, "InGramm", " g");
		assertEquals("20 g", ((TextView) nutritions.findViewById(R.id.fats_actual)).getText().toString());
		// The percent toggle is asserted at once with no wait, so it switches using values already
		// loaded.
		nutritions.ChangePercentage(null);
		assertShows(7, "InPercent", "%");
		nutritions.changeDaysPrevious(null);
		awaitChart();
		assertShows(1, "InPercent", "%");
	}

	@Test
	public void aFailedLoadHidesTheSpinnerAndTheUnitToggleWaitsForValues() {
		// With the server stopped, the screen is rebuilt from the same intent so the load fails.
		backend.server.stop();
		nutritions = Robolectric.buildActivity(NutritionsActivity.class, nutritions.getIntent()).setup().get();
		awaitChart();
		assertEquals(nutritions.getString(R.string.cannot_load_data), ShadowToast.getTextOfLatestToast());
		// With no values loaded, the toggle leaves its label at the gram text.
		nutritions.ChangePercentage(null);
		assertEquals(nutritions.getString(R.string.gramms_string), ((TextView) nutritions.findViewById(R.id.percentage_change)).getText().toString());
	}

	@Test
	public void theInfoPageComesFromTheAssetsInTheDevicesLanguage() throws Exception {
		// The default locale is saved here and restored in finally, so later tests don't run in
		// German or French.
		Locale locale = Locale.getDefault();
		try {
			for (String language : new String[] {"de", "fr"}) {
				Locale.setDefault(new Locale(language));
				nutritions.showInfoNut(null);
				Intent page = shadowOf(nutritions).getNextStartedActivity();
				assertEquals(WebPageActivity.class.getName(), page.getComponent().getClassName());
				String url = page.getStringExtra("url");
				// Only French gets the "_fr.html" page. German uses the other file.
				assertEquals(language.equals("fr"), url.endsWith("_fr.html"));
				// Removing the asset URL prefix leaves the path that AssetManager can open.
				String asset = url.substring("file:///android_asset/".length());
				assertTrue(new String(nutritions.getAssets().open(asset).readAllBytes(), "UTF-8").contains("<html"));
			}
		} finally {
			Locale.setDefault(locale);
		}
	}
}
