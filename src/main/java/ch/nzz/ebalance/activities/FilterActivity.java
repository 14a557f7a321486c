package ch.nzz.ebalance.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import ch.nzz.ebalance.R;
import ch.nzz.ebalance.adapters.ListArrayAdapter;
import ch.nzz.ebalance.adapters.items.Item;
import ch.nzz.ebalance.helpers.ActionBarManager;
import ch.nzz.ebalance.helpers.BackgroundPicker;
import ch.nzz.ebalance.helpers.DefaultsProvider;
import ch.nzz.ebalance.helpers.FilterListManager;
import ch.nzz.ebalance.helpers.InputFilterMinMax;
import ch.nzz.ebalance.helpers.NetworkHelper;
import ch.nzz.ebalance.helpers.OnChangeFilterCategoryListener;
import ch.nzz.ebalance.helpers.OnChangeFoodRequestListener;
import ch.nzz.ebalance.helpers.OnChangeSportRequestListener;
import ch.nzz.ebalance.helpers.OnIconClickListener;
import ch.nzz.ebalance.helpers.UrlBuilder;
import ch.nzz.ebalance.model.request.DiaryEntryCustomShortData;
import ch.nzz.ebalance.model.request.DiaryEntryCustomSportData;
import ch.nzz.ebalance.model.response.Amount;
import ch.nzz.ebalance.model.response.AuthInfo;
import ch.nzz.ebalance.model.response.Meal;
import ch.nzz.ebalance.model.response.Sport;
import ch.nzz.ebalance.spice.AuthJsonGetSpiceRequest;
import ch.nzz.ebalance.spice.AuthJsonPostSpiceRequest;
import ch.nzz.ebalance.spice.BaseSpiceActivity;
import ch.nzz.ebalance.spice.RawJson;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds an entry to the diary day of the "date" extra: a food for the meal of the "category" extra,
 * or a motion when the category is "sport". It lists favourites, own foods, recipes or search
 * results; a tap opens MealActivity or SportActivity in create mode, and the custom forms post an
 * entry by name and calories straight to the diary.
 */
public class FilterActivity extends BaseSpiceActivity implements OnIconClickListener, OnChangeFilterCategoryListener, OnChangeFoodRequestListener, OnChangeSportRequestListener {

	private final FilterListManager filterListManager = new FilterListManager();
	private SharedPreferences prefs;
	private AuthInfo authInfo;
	private MixpanelAPI mixpanel;
	private LinearLayout spinner;
	private ProgressBar listProgress;
	private ListView menuList;
	private EditText filterText;
	private String date;
	private String mealCategory;
	/**
	 * Key of the food list shown: favorites, my_food or my_recipes.
	 */
	private String foodRequest = "favorites";
	private boolean sportSide;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter);

		Bundle loadInfo = getIntent().getExtras();
		date = loadInfo.getString("date");
		String category = loadInfo.getString("category");
		sportSide = "sport".equals(category);
		// The meal side opens on the given meal, or on the meal of the hour when sport was asked for.
		mealCategory = sportSide ? BackgroundPicker.chooseFilterTime() : category;

		String abTitle = getString(R.string.title_activity_filter);
		String abBackText = getString(R.string.ab_txt_back);
		LinearLayout abHolder = (LinearLayout) findViewById(R.id.ab_filter);
		new ActionBarManager(getLayoutInflater(), abHolder).style(R.drawable.ic_action_previous_item, this, abBackText, abTitle);

		ObjectMapper mapper = new ObjectMapper();
		prefs = getApplicationContext().getSharedPreferences("ch.nzz.ebalance", Context.MODE_PRIVATE);
		try {
			authInfo = mapper.readValue(prefs.getString("authInfo", ""), AuthInfo.class);
		} catch (IOException e) {
			e.printStackTrace();
		}

		ImageView img = (ImageView) findViewById(R.id.filter_img_bg);
		img.setImageResource(BackgroundPicker.chooseBlurredBackground());

		mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");

		spinner = (LinearLayout) findViewById(R.id.filter_spinner);
		// The null listener makes the overlay swallow taps while an entry is posted.
		spinner.setOnClickListener(null);
		listProgress = (ProgressBar) findViewById(R.id.progress_bar_filter_list);
		menuList = (ListView) findViewById(R.id.snacks_list);
		filterText = (EditText) findViewById(R.id.filter_text);

		Button courseButton = (Button) findViewById(R.id.snacks_button_meal);
		Button foodRequestButton = (Button) findViewById(R.id.favorites_button_meal);
		Button sportRequestButton = (Button) findViewById(R.id.favorites_button);
		courseButton.setText(DefaultsProvider.getMealCatNames().get(mealCategory));
		foodRequestButton.setText(DefaultsProvider.getMealRequestsNames().get(foodRequest));
		sportRequestButton.setText(DefaultsProvider.getSportCatNames().get("favorites"));

		Typeface font = Typeface.createFromAsset(getAssets(), "helveticaneue.ttf");
		courseButton.setTypeface(font);
		foodRequestButton.setTypeface(font);
		sportRequestButton.setTypeface(font);
		filterText.setTypeface(font);

		EditText customMealKcal = (EditText) findViewById(R.id.new_custom_meal_kcal_val);
		EditText customSportKcal = (EditText) findViewById(R.id.new_custom_sport_kcal_val);
		EditText customSportMinutes = (EditText) findViewById(R.id.new_custom_sport_minutes_val);
		customMealKcal.setFilters(new InputFilter[]{new InputFilterMinMax("0", "9999")});
		customSportKcal.setFilters(new InputFilter[]{new InputFilterMinMax("0", "9999")});
		customSportMinutes.setFilters(new InputFilter[]{new InputFilterMinMax("0", "999")});

		filterText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search(v);
					return true;
				}
				return false;
			}
		});

		ListView mealList = (ListView) findViewById(R.id.favorites_list);
		mealList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent meal = new Intent(FilterActivity.this, MealActivity.class);
				meal.putExtra("meal_id", ((ListArrayAdapter) parent.getAdapter()).getListItemId(position));
				meal.putExtra("category", mealCategory);
				meal.putExtra("date", date);
				meal.putExtra("mode", "create");
				startActivity(meal);
			}
		});

		ListView sportList = (ListView) findViewById(R.id.favorites_sport_list);
		sportList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent sport = new Intent(FilterActivity.this, SportActivity.class);
				sport.putExtra("sport_id", ((ListArrayAdapter) parent.getAdapter()).getListItemId(position));
				sport.putExtra("date", date);
				sport.putExtra("mode", "create");
				startActivity(sport);
			}
		});

		Switch filterSwitch = (Switch) findViewById(R.id.filter_switch);
		filterSwitch.setChecked(sportSide);
		filterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				sportSide = isChecked;
				showSide();
			}
		});
		showSide();
	}

	/**
	 * Shows the bar of the chosen side (meal or sport) and loads its list.
	 */
	private void showSide() {
		menuList.setVisibility(View.GONE);
		findViewById(R.id.favorites_box_meal).setVisibility(sportSide ? View.GONE : View.VISIBLE);
		findViewById(R.id.favorites_box).setVisibility(sportSide ? View.VISIBLE : View.GONE);
		loadRequest();
	}

	/**
	 * Shows one of the result lists or custom forms and hides the others.
	 */
	private void showPanel(int panelId) {
		int[] panels = {R.id.favorites_list, R.id.favorites_sport_list, R.id.custom_meal_enter, R.id.custom_sport_enter};
		for (int panel : panels) {
			findViewById(panel).setVisibility(panel == panelId ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Loads what the bar of the visible side names: the favourite motions, or the favourite foods,
	 * own foods or recipes. Recipes have no list of their own; they are the foods of type RECIPE the
	 * search finds for the search text.
	 */
	private void loadRequest() {
		String url;
		if (sportSide) {
			url = UrlBuilder.getFavSportsUrl(authInfo);
		} else if (foodRequest.equals("my_food")) {
			url = UrlBuilder.getCustomFoodUrl(authInfo);
		} else if (foodRequest.equals("my_recipes")) {
			url = UrlBuilder.getFoodWhereUrl(getQuery());
		} else {
			url = UrlBuilder.getFavMealsUrl(authInfo);
		}
		loadList(url, !sportSide && foodRequest.equals("my_recipes"));
	}

	/**
	 * Loads a JSON array of Meal (meal side) or Sport (sport side) into the list of the visible side.
	 */
	private void loadList(String url, boolean recipesOnly) {
		showPanel(sportSide ? R.id.favorites_sport_list : R.id.favorites_list);
		listProgress.setVisibility(View.VISIBLE);
		AuthJsonGetSpiceRequest request = new AuthJsonGetSpiceRequest(url, authInfo);
		if (!NetworkHelper.isNetworkAvailable(this)) {
			listProgress.setVisibility(View.GONE);
			Toast.makeText(this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();
		} else {
			// One cache key per URL, so a list still loading is never handed to another list's listener.
			getSpiceManager().execute(request, "filter_" + url, -1L, new FilterListRequestListener(sportSide, recipesOnly));
		}
	}

	/**
	 * The search text, encoded for the query string.
	 */
	private String getQuery() {
		try {
			return URLEncoder.encode(filterText.getText().toString().trim(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Searches foods or motions, by the visible side, for the search text.
	 */
	public void search(View view) {
		if (filterText.getText().toString().trim().length() > 0) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
			menuList.setVisibility(View.GONE);
			if (sportSide) {
				loadList(UrlBuilder.getSportWhereUrl(getQuery()), false);
			} else {
				loadList(UrlBuilder.getFoodWhereUrl(getQuery()), false);
			}
		}
	}

	public void extendSearch(View view) {
		View searchBox = findViewById(R.id.search_box_extended);
		searchBox.setVisibility(searchBox.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	public void deleteSearch(View view) {
		filterText.setText("");
	}

	/**
	 * Closes the search and shows the list of the bar again.
	 */
	public void cancelSearch(View view) {
		filterText.setText("");
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
		findViewById(R.id.search_box_extended).setVisibility(View.GONE);
		loadRequest();
	}

	public void showMealCourseMenu(View view) {
		showMenu(filterListManager.getMealCourseMenuItems(this));
	}

	public void showFoodRequestMenu(View view) {
		showMenu(filterListManager.getFoodRequestMenuItems(this));
	}

	public void showSportRequestMenu(View view) {
		showMenu(filterListManager.getSportCourseMenuItems(this));
	}

	/**
	 * Opens the menu with the given rows, or closes it when it is open. The rows call back one of
	 * the change methods below.
	 */
	private void showMenu(List<Item> items) {
		if (menuList.getVisibility() == View.VISIBLE) {
			menuList.setVisibility(View.GONE);
		} else {
			menuList.setAdapter(new ListArrayAdapter(this, items));
			menuList.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A meal was chosen: the key (breakfast, lunch, dinner or snacks) and its label.
	 */
	@Override
	public void changeCategory(String type, String label) {
		menuList.setVisibility(View.GONE);
		mealCategory = type;
		((Button) findViewById(R.id.snacks_button_meal)).setText(label);
	}

	/**
	 * A food request was chosen: the key and its label.
	 */
	@Override
	public void changeFoodRequest(String type, String label) {
		menuList.setVisibility(View.GONE);
		if (type.equals("menuplan")) {
			startActivity(new Intent(this, MenuPlanActivity.class));
		} else if (type.equals("meal_custom")) {
			showPanel(R.id.custom_meal_enter);
		} else {
			foodRequest = type;
			((Button) findViewById(R.id.favorites_button_meal)).setText(label);
			loadRequest();
		}
	}

	/**
	 * A sport request was chosen: favorites or sport_custom, and its label.
	 */
	@Override
	public void changeSportRequest(String type, String label) {
		menuList.setVisibility(View.GONE);
		if (type.equals("sport_custom")) {
			showPanel(R.id.custom_sport_enter);
		} else {
			loadRequest();
		}
	}

	/**
	 * Posts a custom food with the entered name and calories to the chosen meal of the day.
	 */
	public void submitNewCustomMeal(View view) {
		EditText customMealName = (EditText) findViewById(R.id.new_custom_meal_name);
		EditText customMealKcal = (EditText) findViewById(R.id.new_custom_meal_kcal_val);
		if (!customMealName.getText().toString().equals("") && !customMealKcal.getText().toString().equals("")) {
			// As in MealActivity's custom entry, the calories are the amount's value.
			Amount amount = new Amount();
			amount.setUnit("kcal");
			amount.setValue(Integer.parseInt(customMealKcal.getText().toString()));
			DiaryEntryCustomShortData shortData = new DiaryEntryCustomShortData();
			shortData.setType("CUSTOM");
			shortData.setName(customMealName.getText().toString());
			shortData.setAmount(amount);
			try {
				String foodDataStr = new ObjectMapper().writeValueAsString(shortData);
				postToDiary("{\"date\":\"" + date + "\",\"foods\":{\"" + mealCategory + "\":[" + foodDataStr + "]}}", "food");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts a custom motion with the entered name, calories and minutes to the day.
	 */
	public void submitNewCustomSport(View view) {
		EditText customSportName = (EditText) findViewById(R.id.new_custom_sport_name);
		EditText customSportKcal = (EditText) findViewById(R.id.new_custom_sport_kcal_val);
		EditText customSportMinutes = (EditText) findViewById(R.id.new_custom_sport_minutes_val);
		if (!customSportName.getText().toString().equals("") && !customSportKcal.getText().toString().equals("") && !customSportMinutes.getText().toString().equals("")) {
			Amount amount = new Amount();
			amount.setUnit("MINUTES");
			amount.setValue(Float.valueOf(customSportMinutes.getText().toString().replace(',', '.')));
			DiaryEntryCustomShortData motionData = new DiaryEntryCustomShortData();
			motionData.setType("CUSTOM");
			motionData.setName(customSportName.getText().toString());
			motionData.setEnergy(Integer.parseInt(customSportKcal.getText().toString()));
			motionData.setAmount(amount);
			ArrayList<DiaryEntryCustomShortData> motionsList = new ArrayList<DiaryEntryCustomShortData>();
			motionsList.add(motionData);
			DiaryEntryCustomSportData entry = new DiaryEntryCustomSportData();
			entry.setDate(date);
			entry.setMotions(motionsList);
			try {
				postToDiary(new ObjectMapper().writeValueAsString(entry), "sport");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void postToDiary(String body, String type) {
		spinner.setVisibility(View.VISIBLE);
		AuthJsonPostSpiceRequest addToDiaryRequest = new AuthJsonPostSpiceRequest(UrlBuilder.getAddToDiaryUrl(authInfo, date), authInfo, body);
		if (!NetworkHelper.isNetworkAvailable(this)) {
			spinner.setVisibility(View.GONE);
			Toast.makeText(this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();
		} else {
			getSpiceManager().execute(addToDiaryRequest, "add_custom", -1L, new AddCustomToDiaryRequestListener(type));
		}
	}

	@Override
	public void onIconClick() {
		onBackPressed();
	}

	@Override
	protected void onPause() {
		spinner.setVisibility(View.GONE);
		listProgress.setVisibility(View.GONE);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mixpanel.flush();
		super.onDestroy();
	}

	/**
	 * Same rules as in MealActivity: true for an empty body or no "error". A 401 clears "userInfo"
	 * and opens LoginActivity; other errors toast the server message or a generic one.
	 */
	public boolean checkResult(String resultJson) {
		boolean continueAllowed = false;
		ObjectMapper mapper = new ObjectMapper();
		try {
			if (!"".equals(resultJson)) {
				JsonNode root = mapper.readTree(resultJson);
				if (root.has("error")) {
					if (root.path("error").getIntValue() == 401) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("userInfo", "");
						editor.commit();
						Intent login = new Intent(FilterActivity.this, LoginActivity.class);
						startActivity(login);
					} else {
						String message = getString(R.string.request_status_general_server_error);
						if (root.has("message")) {
							message = root.path("message").getTextValue();
						}
						Toast.makeText(FilterActivity.this, message, Toast.LENGTH_SHORT).show();
					}
				} else {
					continueAllowed = true;
				}
			} else {
				continueAllowed = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return continueAllowed;
	}

	/**
	 * Shows a loaded list of foods or motions; an empty one is announced.
	 */
	public final class FilterListRequestListener implements RequestListener<RawJson> {
		private final boolean sport;
		private final boolean recipesOnly;

		public FilterListRequestListener(boolean sport, boolean recipesOnly) {
			this.sport = sport;
			this.recipesOnly = recipesOnly;
		}

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			listProgress.setVisibility(View.GONE);
			Toast.makeText(FilterActivity.this, getString(R.string.cannot_load_filtered), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onRequestSuccess(RawJson result) {
			String resultJson = result.toString();
			listProgress.setVisibility(View.GONE);
			if (checkResult(resultJson)) {
				ObjectMapper mapper = new ObjectMapper();
				try {
					List<Item> items;
					if (sport) {
						ArrayList<Sport> sports = mapper.readValue(resultJson, mapper.getTypeFactory().constructCollectionType(List.class, Sport.class));
						items = filterListManager.getListSportItems(sports, authInfo, "sport");
					} else {
						ArrayList<Meal> meals = mapper.readValue(resultJson, mapper.getTypeFactory().constructCollectionType(List.class, Meal.class));
						if (recipesOnly) {
							for (Iterator<Meal> it = meals.iterator(); it.hasNext();) {
								if (!"RECIPE".equals(it.next().getType())) it.remove();
							}
						}
						items = filterListManager.getListMealItems(meals, authInfo, mealCategory);
					}
					ListView list = (ListView) findViewById(sport ? R.id.favorites_sport_list : R.id.favorites_list);
					list.setAdapter(new ListArrayAdapter(FilterActivity.this, items));
					if (items.isEmpty()) {
						Toast.makeText(FilterActivity.this, getString(R.string.no_products_found), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * After a custom entry is posted, the new diary is stored for DiaryActivity and the screen closes.
	 */
	public final class AddCustomToDiaryRequestListener implements RequestListener<RawJson> {
		private final String type;

		public AddCustomToDiaryRequestListener(String type) {
			this.type = type;
		}

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			spinner.setVisibility(View.GONE);
			DefaultsProvider.alert(FilterActivity.this, getString(R.string.cannot_add_to_diary));
		}

		@Override
		public void onRequestSuccess(RawJson result) {
			String resultJson = result.toString();
			spinner.setVisibility(View.GONE);
			if (checkResult(resultJson)) {
				Toast.makeText(FilterActivity.this, getString(R.string.added_to_diary), Toast.LENGTH_SHORT).show();
				JSONObject props = new JSONObject();
				try {
					props.put("Date", date);
					props.put("Mode", "create");
					props.put("source", "custom");
					props.put("type", type);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mixpanel.track("Diary Entry added", props);

				SharedPreferences.Editor diaryEditor = prefs.edit();
				diaryEditor.putBoolean("diary_edited", true);
				diaryEditor.commit();
				onBackPressed();
			}
		}
	}
}
