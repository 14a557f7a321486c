/*
 * Shows a comparison of actual and recommended nutrient intake for a window ending at the
 * timestamp passed in by the launching intent. The window can be 1, 7, 14 or 30 days. onCreate
 * reads the extras, binds the views, builds the five bar widgets and two circle widgets, and
 * writes the date header. onResume sets a background and starts an authenticated RoboSpice
 * request. The day arrows change the shared days field and refetch, while the gram/percent toggle
 * redraws from the stored response. The listener parses the JSON into the nutritions field, which
 * the label, bar and circle methods all read.
 */
package ch.nzz.ebalance.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.nzz.ebalance.R;
import ch.nzz.ebalance.helpers.AnimatedNutritionBar;
import ch.nzz.ebalance.helpers.AnimatedNutritionCircle;
import ch.nzz.ebalance.helpers.BackgroundPicker;
import ch.nzz.ebalance.helpers.NetworkHelper;
import ch.nzz.ebalance.helpers.UrlBuilder;
import ch.nzz.ebalance.model.response.AuthInfo;
import ch.nzz.ebalance.model.response.Nutritions;
import ch.nzz.ebalance.spice.AuthJsonGetSpiceRequest;
import ch.nzz.ebalance.spice.BaseSpiceActivity;
import ch.nzz.ebalance.spice.RawJson;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class NutritionsActivity extends BaseSpiceActivity {
	private LinearLayout spinner;
	private AuthInfo authInfo;
	/**
	 * ISO timestamp from the "date" extra, in the pattern updateStartHeaderDate parses; it is the
	 * fixed end of every window and is passed unchanged to the URL builder.
	 */
	private String startDate;
	/**
	 * Window length in days; the arrow handlers only set it to 1, 7, 14 or 30, and it starts at 1
	 * to match the label and header written in onCreate.
	 */
	private int days = 1;
	/**
	 * Last successfully parsed response; null until the first success, which is why
	 * ChangePercentage checks it before redrawing.
	 */
	public Nutritions nutritions;
	private TextView proteinActualTv;
	private TextView proteinRecommendedTv;
	private TextView fibreActualTv;
	private TextView fibreRecommendedTv;
	private TextView carbohydratesActualTv;
	private TextView carbohydratesRecommendedTv;
	private TextView fatActualTv;
	private TextView fatRecommendedTv;
	private TextView alcoholActualTv;
	private TextView alcoholRecommendedTv;
	private TextView daysTv;
	private TextView percTv;
	private AnimatedNutritionBar proteinBar;
	private AnimatedNutritionBar fibersBar;
	private AnimatedNutritionBar carbohydratesBar;
	private AnimatedNutritionBar fatsBar;
	private AnimatedNutritionBar alcoholBar;
	/**
	 * Taken from the protein container's declared layout size and used as the full-scale size of
	 * all five bars.
	 */
	private int maxBarHeight;
	private int maxBarWidth;
	/**
	 * False shows grams, true shows percent; changeNutritionBarsValues and changeBarsGraphics both
	 * branch on it.
	 */
	private boolean percentage = false;
	private AnimatedNutritionCircle leftCircleAnim;
	private TextView dateHeader;
	/**
	 * Both header parts are dd.MM.yyyy strings joined as "start - end" in dateHeader.
	 */
	private String endHeaderDate = "";
	private String startHeaderDate = "";
	private AnimatedNutritionCircle rightCircleAnim;
	private LinearLayout leftCircle;
	private LinearLayout rightCircle;

	private LinearLayout circlesLayout;
	private LinearLayout leftCircleText;
	private LinearLayout rightCircleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_nutritions);

		Bundle extras = getIntent().getExtras();
		// The bundle is used without a null check, so the launching intent must carry both
		// "authInfo" and "date".
		authInfo = (AuthInfo) extras.getSerializable("authInfo");
		startDate = extras.getString("date");

		spinner = (LinearLayout) findViewById(R.id.nutritions_spinner);

		proteinActualTv = (TextView) findViewById(R.id.protein_actual);
		proteinRecommendedTv = (TextView) findViewById(R.id.protein_recommended);
		fibreActualTv = (TextView) findViewById(R.id.fibers_actual);
		fibreRecommendedTv = (TextView) findViewById(R.id.fibers_recommended);
		carbohydratesActualTv = (TextView) findViewById(R.id.carbohydrates_actual);
		carbohydratesRecommendedTv = (TextView) findViewById(R.id.carbohydrates_recommended);
		fatActualTv = (TextView) findViewById(R.id.fats_actual);
		fatRecommendedTv = (TextView) findViewById(R.id.fats_recommended);
		alcoholActualTv = (TextView) findViewById(R.id.alcohol_actual);
		alcoholRecommendedTv = (TextView) findViewById(R.id.alcohol_recommended);

		leftCircle = (LinearLayout) findViewById(R.id.leftCircle);
		rightCircle = (LinearLayout) findViewById(R.id.rightCircle);
		circlesLayout = (LinearLayout) findViewById(R.id.circles_layout);
		leftCircleText = (LinearLayout) findViewById(R.id.leftCircleText);
		rightCircleText = (LinearLayout) findViewById(R.id.rightCircleText);

		daysTv = (TextView) findViewById(R.id.nutritions_days);
		percTv = (TextView) findViewById(R.id.percentage_change);
		dateHeader = (TextView) findViewById(R.id.date_header_nut);

		endHeaderDate = startDate.substring(0, startDate.indexOf('T'));
		// Builds the end date by slicing fixed character positions: for "YYYY-MM-DDT…" characters
		// 8–9 are the day, 5–6 the month and 0–3 the year, giving "DD.MM.YYYY".
		endHeaderDate = startDate.substring(8, 10) + "." + startDate.substring(5, 7) + "." + startDate.substring(0, 4);
		// Offset 1 matches the initial days value, so the first header already spans one day.
		updateStartHeaderDate(startDate, 1);
		dateHeader.setText(startHeaderDate + " - " + endHeaderDate);

		// The widgets must exist before onResume's fetch, because the request listener writes into
		// them.
		setupNutritionBars();
		setupNutritionCircles();
		daysTv.setText(days + " " + getString(R.string.day_label_nut));
	}

	@Override
	protected void onResume() {
		super.onResume();
		final ImageView background = (ImageView) findViewById(R.id.nutr_img_bg);
		background.setImageResource(BackgroundPicker.chooseBlurredBackground());
		
		// Runs on every resume, so returning to this screen reloads the data for the current
		// window.
		getNutritionChart();
	}

	/**
	 * Steps the window backward 30 → 14 → 7 → 1 and wraps from 1 to 30; any other value resets to
	 * 1. Afterwards the header is rewritten and the data refetched.
	 */
	public void changeDaysPrevious(View v) {
		if (days == 1) {
			days = 30;
			// The 30-day and 7-day windows are labelled as one month and one week rather than by
			// their day count.
			daysTv.setText("1" + " " + getString(R.string.month_label_nut));
		}
		else if (days == 7) {
			days = 1;
			daysTv.setText(days + " " + getString(R.string.day_label_nut));
		}
		else if (days == 14) {
			days = 7;
			daysTv.setText("1" + " " + getString(R.string.week_label_nut));
		}
		else if (days == 30) {
			days = 14;
			daysTv.setText(days + " " + getString(R.string.days_label_nut));
		}
		else {
			days = 1;
			daysTv.setText(days + " " + getString(R.string.day_label_nut));
		}

		// The start is recomputed from the unchanged startDate, so only the start of the header
		// moves and the end stays fixed.
		updateStartHeaderDate(startDate, days);
		dateHeader.setText(startHeaderDate + " - " + endHeaderDate);

		getNutritionChart();
	}

	/**
	 * Steps the window forward 1 → 7 → 14 → 30 and wraps from 30 back to 1; any other value resets
	 * to 1.
	 */
	public void changeDaysNext(View v) {
		if (days == 1) {
			days = 7;
			daysTv.setText("1" + " " + getString(R.string.week_label_nut));
		}
		else if (days == 7) {
			days = 14;
			daysTv.setText(days + " " + getString(R.string.days_label_nut));
		}
		else if (days == 14) {
			days = 30;
			daysTv.setText("1" + " " + getString(R.string.month_label_nut));
		}
		else if (days == 30) {
			days = 1;
			daysTv.setText(days + " " + getString(R.string.day_label_nut));
		}
		else {
			days = 1;
			daysTv.setText(days + " " + getString(R.string.day_label_nut));
		}
		
		updateStartHeaderDate(startDate, days);
		dateHeader.setText(startHeaderDate + " - " + endHeaderDate);

		getNutritionChart();
	}

	public void setupNutritionBars() {
		final LinearLayout proteinLayout = (LinearLayout) findViewById(R.id.protein_bar);
		final LinearLayout fibersLayout = (LinearLayout) findViewById(R.id.fibers_bar);
		final LinearLayout carbohydratesLayout = (LinearLayout) findViewById(R.id.carbohydrates_bar);
		final LinearLayout fatsLayout = (LinearLayout) findViewById(R.id.fats_bar);
		final LinearLayout alcoholLayout = (LinearLayout) findViewById(R.id.alcohol_bar);

		// Only the protein container is measured, so all five containers are treated as having the
		// same size.
		maxBarHeight = proteinLayout.getLayoutParams().height;
		maxBarWidth = proteinLayout.getLayoutParams().width;

		// Each bar is added to its own container with its own colour; the later handlers refer to
		// the bars by these fields.
		proteinBar = new AnimatedNutritionBar(this, maxBarWidth, maxBarHeight, Color.parseColor("#FF0099CC"));
		proteinLayout.addView(proteinBar);

		fibersBar = new AnimatedNutritionBar(this, maxBarWidth, maxBarHeight, Color.parseColor("#FFFF8D00"));
		fibersLayout.addView(fibersBar);

		carbohydratesBar = new AnimatedNutritionBar(this, maxBarWidth, maxBarHeight, Color.parseColor("#FF9FB3BA"));
		carbohydratesLayout.addView(carbohydratesBar);

		fatsBar = new AnimatedNutritionBar(this, maxBarWidth, maxBarHeight, Color.parseColor("#FFFF0000"));
		fatsLayout.addView(fatsBar);

		alcoholBar = new AnimatedNutritionBar(this, maxBarWidth, maxBarHeight, Color.parseColor("#FF7A7A7A"));
		alcoholLayout.addView(alcoholBar);
	}

	public void getNutritionChart() {
		final AuthJsonGetSpiceRequest getNutritionsDayRequest = new AuthJsonGetSpiceRequest(
				UrlBuilder.getNutritionsChartUrl(authInfo, startDate, days), authInfo);

		// One fixed cache key is used for every window length and date.
		final String cacheKey = "get_nutrition_chart";

		// The spinner is shown first and hidden again straight away when there is no network.
		spinner.setVisibility(View.VISIBLE);

		// With no network no request is sent, and the values shown before stay on screen.
		if (!NetworkHelper.isNetworkAvailable(this)) {
			spinner.setVisibility(View.GONE);
			Toast.makeText(this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();
		}
		else {
			// The listener updates views directly from its callbacks, which RoboSpice delivers on
			// the main thread.
			getSpiceManager().execute(getNutritionsDayRequest, cacheKey, -1L,
					new GetNutritionsDayListener());
		}
	}

	public final class GetNutritionsDayListener implements RequestListener<RawJson> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// The values shown last stay, as when offline.
			spinner.setVisibility(View.GONE);
			Toast.makeText(NutritionsActivity.this, getString(R.string.cannot_load_data), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onRequestSuccess(final RawJson result) {
			// The raw JSON text of the response; it is checked first and then mapped.
			String resultJson = result.toString();

			// An error response has already been reported by checkResult as a toast, so it is
			// skipped here and the old values stay.
			if (checkResult(resultJson)) {
				final ObjectMapper mapper = new ObjectMapper();
				try {
					// Any exception from the mapping or from the redraw methods, such as a number
					// string Float.parseFloat rejects, is printed and swallowed. Any labels set
					// before the exception keep their new values.
					nutritions = mapper.readValue(resultJson,
							mapper.getTypeFactory().constructType(Nutritions.class));

					changeNutritionBarsValues();
					setCirclesValues();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Hides the spinner on every success path, including error responses and mapping
			// failures.
			spinner.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true for empty text and for JSON without a top-level "error" field. With "error", it
	 * toasts the server's "message", or a generic string if there is none, and returns false. Text
	 * that cannot be parsed throws IOException and also yields false.
	 */
	public boolean checkResult(String resultJson) {
		boolean continueAllowed = false;

		JsonNode root;
		ObjectMapper mapper = new ObjectMapper();

		try {
			if (!"".equals(resultJson)) {
				root = mapper.readTree(resultJson);

				if (root.has("error")) {
					String message = getString(R.string.request_status_general_server_error);
					if (root.has("message")) {
						message = root.path("message").getTextValue();
					}
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				}
				else {
					continueAllowed = true;
				}
			}
			else {
				continueAllowed = true;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return continueAllowed;
	}

	/**
	 * Does nothing when the response has no actual section. Otherwise it fills the ten labels in
	 * the current unit and then resizes the bars.
	 */
	public void changeNutritionBarsValues() {
		if (nutritions.getActual() != null) {
			if (!percentage) {
				// Values arrive as strings and are parsed and rounded to the nearest whole number,
				// so "12.6" shows as "13" followed by the gram unit.
				proteinActualTv.setText(Math.round(Float.parseFloat(nutritions.getActual().getProteinInGramm())) + " "
						+ getString(R.string.gramms_string));
				proteinRecommendedTv.setText(Math.round(Float.parseFloat(nutritions.getRecommended().getProteinInGramm()))
						+ " " + getString(R.string.gramms_string));

				fibreActualTv.setText(Math.round(Float.parseFloat(nutritions.getActual().getFibreInGramm())) + " "
						+ getString(R.string.gramms_string));
				fibreRecommendedTv.setText(Math.round(Float.parseFloat(nutritions.getRecommended().getFibreInGramm()))
						+ " " + getString(R.string.gramms_string));

				carbohydratesActualTv.setText(Math.round(Float.parseFloat(nutritions.getActual()
						.getCarbohydratesInGramm())) + " " + getString(R.string.gramms_string));
				carbohydratesRecommendedTv.setText(Math.round(Float.parseFloat(nutritions.getRecommended()
						.getCarbohydratesInGramm())) + " " + getString(R.string.gramms_string));

				fatActualTv.setText(Math.round(Float.parseFloat(nutritions.getActual().getFatInGramm())) + " "
						+ getString(R.string.gramms_string));
				fatRecommendedTv.setText(Math.round(Float.parseFloat(nutritions.getRecommended().getFatInGramm()))
						+ " " + getString(R.string.gramms_string));

				alcoholActualTv.setText(Math.round(Float.parseFloat(nutritions.getActual().getAlcoholInGramm())) + " "
						+ getString(R.string.gramms_string));
				alcoholRecommendedTv.setText(Math.round(Float.parseFloat(nutritions.getRecommended().getAlcoholInGramm()))
						+ " " + getString(R.string.gramms_string));
			} else {
				// Percent mode uses the percent fields of both sections and a plain "%" suffix.
				proteinActualTv.setText(Math.round(Float.parseFloat(nutritions.getActual().getProteinInPercent()))
						+ "%");
				proteinRecommendedTv.setText(Math.round(Float.parseFloat(nutritions.getRecommended()
						.getProteinInPercent())) + "%");

				fibreActualTv.setText(Math.round(Float.parseFloat(nutritions.getActual().getFibreInPercent())) + "%");
				fibreRecommendedTv.setText(Math.round(Float.parseFloat(nutritions.getRecommended().getFibreInPercent()))
						+ "%");

				carbohydratesActualTv.setText(Math.round(Float.parseFloat(nutritions.getActual()
						.getCarbohydratesInPercent()))
						+ "%");
				carbohydratesRecommendedTv.setText(Math.round(Float.parseFloat(nutritions.getRecommended()
						.getCarbohydratesInPercent()))
						+ "%");

				fatActualTv.setText(Math.round(Float.parseFloat(nutritions.getActual().getFatInPercent())) + "%");
				fatRecommendedTv.setText(Math.round(Float.parseFloat(nutritions.getRecommended().getFatInPercent())) + "%");

				alcoholActualTv.setText(Math.round(Float.parseFloat(nutritions.getActual().getAlcoholInPercent())) + "%");
				alcoholRecommendedTv.setText(Math.round(Float.parseFloat(nutritions.getRecommended()
						.getAlcoholInPercent())) + "%");
			}

			// The bars are resized after the labels, using the same mode flag.
			changeBarsGraphics();

		}
	}

	/**
	 * Each bar width is actual divided by recommended, capped at 1 so a bar never exceeds
	 * maxBarWidth. With maxBarWidth 200: 30 g of 60 g gives 100 px, and 90 g of 60 g gives 1.5,
	 * capped to 200 px.
	 */
	public void changeBarsGraphics() {
		// Gram mode divides gram fields; the else branch does the same with the percent fields.
		if (!percentage) {
			float proteinPercentage = Float.parseFloat(nutritions.getActual().getProteinInGramm())
					/ Float.parseFloat(nutritions.getRecommended().getProteinInGramm());
			float fibrePercentage = Float.parseFloat(nutritions.getActual().getFibreInGramm())
					/ Float.parseFloat(nutritions.getRecommended().getFibreInGramm());
			float carbohydratesPercentage = Float.parseFloat(nutritions.getActual().getCarbohydratesInGramm())
					/ Float.parseFloat(nutritions.getRecommended().getCarbohydratesInGramm());
			float fatPercentage = Float.parseFloat(nutritions.getActual().getFatInGramm())
					/ Float.parseFloat(nutritions.getRecommended().getFatInGramm());
			float alcoholPercentage = Float.parseFloat(nutritions.getActual().getAlcoholInGramm())
					/ Float.parseFloat(nutritions.getRecommended().getAlcoholInGramm());

			if (proteinPercentage > 1) {
				proteinPercentage = 1;
			}
			if (fibrePercentage > 1) {
				fibrePercentage = 1;
			}
			if (carbohydratesPercentage > 1) {
				carbohydratesPercentage = 1;
			}
			if (fatPercentage > 1) {
				fatPercentage = 1;
			}
			if (alcoholPercentage > 1) {
				alcoholPercentage = 1;
			}

			// The product is rounded to whole pixels: with maxBarWidth 200 and a ratio of 0.333,
			// 66.6 becomes 67 px.
			proteinBar.setNewWidth(Math.round(maxBarWidth * proteinPercentage));
			fibersBar.setNewWidth(Math.round(maxBarWidth * fibrePercentage));
			carbohydratesBar.setNewWidth(Math.round(maxBarWidth * carbohydratesPercentage));
			fatsBar.setNewWidth(Math.round(maxBarWidth * fatPercentage));
			alcoholBar.setNewWidth(Math.round(maxBarWidth * alcoholPercentage));
		} else {
			float proteinPercentage = Float.parseFloat(nutritions.getActual().getProteinInPercent())
					/ Float.parseFloat(nutritions.getRecommended().getProteinInPercent());
			float fibrePercentage = Float.parseFloat(nutritions.getActual().getFibreInPercent())
					/ Float.parseFloat(nutritions.getRecommended().getFibreInPercent());
			float carbohydratesPercentage = Float.parseFloat(nutritions.getActual().getCarbohydratesInPercent())
					/ Float.parseFloat(nutritions.getRecommended().getCarbohydratesInPercent());
			float fatPercentage = Float.parseFloat(nutritions.getActual().getFatInPercent())
					/ Float.parseFloat(nutritions.getRecommended().getFatInPercent());
			float alcoholPercentage = Float.parseFloat(nutritions.getActual().getAlcoholInPercent())
					/ Float.parseFloat(nutritions.getRecommended().getAlcoholInPercent());

			if (proteinPercentage > 1) {
				proteinPercentage = 1;
			}
			if (fibrePercentage > 1) {
				fibrePercentage = 1;
			}
			if (carbohydratesPercentage > 1) {
				carbohydratesPercentage = 1;
			}
			if (fatPercentage > 1) {
				fatPercentage = 1;
			}
			if (alcoholPercentage > 1) {
				alcoholPercentage = 1;
			}

			proteinBar.setNewWidth(Math.round(maxBarWidth * proteinPercentage));
			fibersBar.setNewWidth(Math.round(maxBarWidth * fibrePercentage));
			carbohydratesBar.setNewWidth(Math.round(maxBarWidth * carbohydratesPercentage));
			fatsBar.setNewWidth(Math.round(maxBarWidth * fatPercentage));
			alcoholBar.setNewWidth(Math.round(maxBarWidth * alcoholPercentage));
		}
	}

	/**
	 * Flips between grams and percent. percTv then shows the label of the unit not currently
	 * displayed.
	 */
	public void ChangePercentage(View v) {
		if (percentage) {
			percentage = false;
			percTv.setText(getString(R.string.percent_string_nut));
		} else {
			percentage = true;
			percTv.setText(getString(R.string.gramms_string));
		}

		// Redraws from the already loaded response, if any; no new request is made.
		if (nutritions != null) {
			changeNutritionBarsValues();
			setCirclesValues();
		}
	}

	public void setupNutritionCircles() {
		@SuppressWarnings("deprecation")
		int lheight = circlesLayout.getLayoutParams().height;
		// The circle diameter is two thirds of the circles row height, and startLeft splits the
		// leftover screen width into three equal gaps. With height 300 and screen width 1080,
		// width is 200, startLeft is (1080 − 400) / 3 = 226 after integer division, and
		// strokeWidth is 200 / 8 = 25.
		final int width = Math.round(lheight / 1.5f);
		final Display display = getWindowManager().getDefaultDisplay();
		final Point size = new Point();
		display.getSize(size);
		final int screenWidth = size.x;
		final int startLeft = (screenWidth - (width * 2)) / 3;
		final int strokeWidth = width / 8;

		// Each circle container is one gap plus one diameter wide, so the circle is drawn after
		// its gap.
		leftCircle.setLayoutParams(new LinearLayout.LayoutParams(width + startLeft, width));
		// The left text area is one stroke wider than its circle container, and the right one is
		// one stroke narrower.
		leftCircleText.setLayoutParams(new LinearLayout.LayoutParams(width + startLeft + strokeWidth, width));
		leftCircleAnim = new AnimatedNutritionCircle(this, width, startLeft, strokeWidth);
		leftCircle.addView(leftCircleAnim);

		rightCircle.setLayoutParams(new LinearLayout.LayoutParams(width + startLeft, width));
		rightCircleText.setLayoutParams(new LinearLayout.LayoutParams(width + startLeft - strokeWidth, width));
		// Both circles get identical geometry; only the values passed later differ.
		rightCircleAnim = new AnimatedNutritionCircle(this, width, startLeft, strokeWidth);
		rightCircle.addView(rightCircleAnim);

	}

	/**
	 * Left circle gets each nutrient's share of the actual gram total, and the right circle the
	 * same for recommended. It always uses gram fields, whatever the percentage flag says.
	 * Example: protein 50, fibre 10, carbohydrates 100, fat 40, alcohol 0 gives a total of 200 and
	 * shares 0.25, 0.05, 0.5, 0.2 and 0.
	 */
	public void setCirclesValues() {
		float total = Float.parseFloat(nutritions.getActual().getAlcoholInGramm())
				+ Float.parseFloat(nutritions.getActual().getCarbohydratesInGramm())
				+ Float.parseFloat(nutritions.getActual().getFatInGramm())
				+ Float.parseFloat(nutritions.getActual().getFibreInGramm())
				+ Float.parseFloat(nutritions.getActual().getProteinInGramm());

		float protein = Float.parseFloat(nutritions.getActual().getProteinInGramm()) / total;
		float fibers = Float.parseFloat(nutritions.getActual().getFibreInGramm()) / total;
		float carbohydrates = Float.parseFloat(nutritions.getActual().getCarbohydratesInGramm()) / total;
		float fats = Float.parseFloat(nutritions.getActual().getFatInGramm()) / total;
		float alcohol = Float.parseFloat(nutritions.getActual().getAlcoholInGramm()) / total;

		leftCircleAnim.setNewPercentValues(protein, fibers, carbohydrates, fats, alcohol);

		// total is reused for the recommended section, so the right circle's shares are
		// independent of the left's.
		total = Float.parseFloat(nutritions.getRecommended().getAlcoholInGramm())
				+ Float.parseFloat(nutritions.getRecommended().getCarbohydratesInGramm())
				+ Float.parseFloat(nutritions.getRecommended().getFatInGramm())
				+ Float.parseFloat(nutritions.getRecommended().getFibreInGramm())
				+ Float.parseFloat(nutritions.getRecommended().getProteinInGramm());

		protein = Float.parseFloat(nutritions.getRecommended().getProteinInGramm()) / total;
		fibers = Float.parseFloat(nutritions.getRecommended().getFibreInGramm()) / total;
		carbohydrates = Float.parseFloat(nutritions.getRecommended().getCarbohydratesInGramm()) / total;
		fats = Float.parseFloat(nutritions.getRecommended().getFatInGramm()) / total;
		alcohol = Float.parseFloat(nutritions.getRecommended().getAlcoholInGramm()) / total;

		rightCircleAnim.setNewPercentValues(protein, fibers, carbohydrates, fats, alcohol);

	}

	/**
	 * Click handler that sends the on-screen back control through the same path as the system back
	 * key.
	 */
	public void goBack(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		Intent diary = new Intent(this, DiaryActivity.class);
		diary.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(diary);
	}

	/**
	 * Parses the ISO timestamp, moves it back by daysBefore days and stores it in dd.MM.yyyy form.
	 * With daysBefore 7 the start is seven calendar days before the end. The 'Z' is matched as a
	 * literal, so the time is read in the default time zone. On a ParseException startHeaderDate
	 * keeps its previous value.
	 */
	public void updateStartHeaderDate(String date, int daysBefore) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		SimpleDateFormat headerDateFormat = new SimpleDateFormat("dd.MM.yyyy");

		try {
			final Date myDate = dateFormat.parse(date);
			final Calendar calendar = Calendar.getInstance();
			calendar.setTime(myDate);
			// Calendar.add normalises the result, so subtracting past the first day of a month or
			// year rolls back into the previous one.
			calendar.add(Calendar.DAY_OF_YEAR, 0 - daysBefore);
			startHeaderDate = headerDateFormat.format(calendar.getTime());
		} catch (ParseException e) {
		}
	}
	
	/**
	 * Opens the bundled HTML explanation in WebPageActivity: the French file when the default
	 * locale language is "fr", otherwise the default file, with the screen header as title.
	 */
	public void showInfoNut(View v) {
		Intent intent = new Intent(this, WebPageActivity.class);
		if (Locale.getDefault().getLanguage().equals("fr")) {
			intent.putExtra("url", "file:///android_asset/nutritionanalysisdescription_fr.html");
		} else {
			intent.putExtra("url", "file:///android_asset/nutritionanalysisdescription.html");
		}
		intent.putExtra("title", getString(R.string.nutritions_header));
		startActivity(intent);
	}
}
