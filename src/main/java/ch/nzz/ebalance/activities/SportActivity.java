/*
 * Shows one sport for a diary day and lets the user add it to the diary, edit or delete an
 * existing sport entry, edit a custom sport entry, and mark or unmark the sport as a favorite.
 * onCreate reads the launch extras, picks the custom or the standard layout and loads the stored
 * auth and user JSON. onResume then fetches the sport, and ReloadRequestListener parses it into
 * the sport field that loadItems renders and that the favorite and save actions read. Requests are
 * authenticated RoboSpice calls whose listeners check the reply with checkResult, hide the spinner
 * and then track an analytics event, write shared preferences or return to the diary. Edits are
 * done as a delete of the old entry followed, on success, by a fresh add.
 */
package ch.nzz.ebalance.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.nzz.ebalance.R;
import ch.nzz.ebalance.helpers.ActionBarManager;
import ch.nzz.ebalance.helpers.DefaultsProvider;
import ch.nzz.ebalance.helpers.InputFilterMinMax;
import ch.nzz.ebalance.helpers.NetworkHelper;
import ch.nzz.ebalance.helpers.OnIconClickListener;
import ch.nzz.ebalance.helpers.OnReadyListener;
import ch.nzz.ebalance.helpers.UrlBuilder;
import ch.nzz.ebalance.model.request.DiaryEntryCustomShortData;
import ch.nzz.ebalance.model.request.DiaryEntryCustomSportData;
import ch.nzz.ebalance.model.request.DiaryEntryShortData;
import ch.nzz.ebalance.model.request.DiaryEntrySportData;
import ch.nzz.ebalance.model.response.Amount;
import ch.nzz.ebalance.model.response.AuthInfo;
import ch.nzz.ebalance.model.response.DiaryEntry;
import ch.nzz.ebalance.model.response.Sport;
import ch.nzz.ebalance.model.response.User;
import ch.nzz.ebalance.spice.AuthJsonDeleteSpiceRequest;
import ch.nzz.ebalance.spice.AuthJsonGetSpiceRequest;
import ch.nzz.ebalance.spice.AuthJsonPostSpiceRequest;
import ch.nzz.ebalance.spice.BaseSpiceActivity;
import ch.nzz.ebalance.spice.RawJson;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sport detail data
 */
public class SportActivity extends BaseSpiceActivity implements OnIconClickListener, OnReadyListener {

	/**
	 * Parsed in onCreate from the stored authInfo JSON and passed to every request and URL
	 * builder.
	 */
	private AuthInfo authInfo;

	private User user;

	/**
	 * Null until the first sport reply is parsed; saveSport, updateSport and toggleSportToFav
	 * return early while it is null.
	 */
	private Sport sport;
	/**
	 * Entry passed in by the caller: its type picks the custom layout, its originalId is the sport
	 * reloaded in edit mode, and its amount prefills the quantity.
	 */
	private DiaryEntry origDiaryEntry;

	/**
	 * In create mode the sport to load; it is also the id given to the diary-entry delete URL, so
	 * in the edit and custom flows it names the entry to remove.
	 */
	private String sportId;
	/**
	 * Diary day of the entry; it goes into the add URL, the request body and the tracked events.
	 */
	private String date;

	private ProgressDialog dialog;

	private SharedPreferences prefs;
	private MixpanelAPI mixpanel;
	/**
	 * One of create (the default), edit or copy; decides the action bar title, what the save
	 * button does and where the activity goes after a save.
	 */
	private String mode;
	/**
	 * Kept so code inside the listeners can pass the activity as a Context.
	 */
	private Activity thisActivity;
	private LinearLayout spinner;

	/**
	 * False when the caller passes no delete_allowed extra; loadItems reads it to show the delete
	 * icon.
	 */
	private boolean hasDelete;

	/**
	 * Reads the launch extras, builds the layout and its input handling, and loads the stored
	 * credentials; the sport itself is fetched later in onResume, so no view gets sport data here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		thisActivity = this;

		//params
		Bundle loadInfo = getIntent().getExtras();
		sportId = loadInfo.getString("sport_id");
		origDiaryEntry = (DiaryEntry) loadInfo.getSerializable("diary_entry");
		hasDelete = loadInfo.getBoolean("delete_allowed", false);
		date = loadInfo.getString("date");
		// getString with a default returns create when the caller passes no mode.
		mode = loadInfo.getString("mode", "create");

		//view
		if (origDiaryEntry != null && origDiaryEntry.getType() != null && origDiaryEntry.getType().equals("CUSTOM")) {
			// A CUSTOM entry has no catalogue sport, so it gets the form with name, kcal and
			// minutes fields and none of the action bar or quantity setup below.
			setContentView(R.layout.custom_sport);
		} else {
			setContentView(R.layout.activity_sport);

			String abTitle;

			// Null-safe check; only an explicit edit mode gets the edit title.
			if (mode != null && mode.equals("edit")) {
				abTitle = getString(R.string.title_activity_sport_edit);
			} else {
				abTitle = getString(R.string.title_activity_sport);
			}

			String abReadyText = getString(R.string.ab_txt_save);
			String abBackText = getString(R.string.ab_txt_back);
			LinearLayout abHolder = (LinearLayout) findViewById(R.id.ab_sport);
			ActionBarManager abManager = new ActionBarManager(getLayoutInflater(), abHolder);
			// The activity is registered as both listeners, so the back icon calls onIconClick and
			// the save text calls onReadyClick.
			abManager.style(R.drawable.ic_action_previous_item, this, abBackText, abTitle, abReadyText, this);

			final EditText quantity = (EditText) findViewById(R.id.sport_time);
			quantity.setOnClickListener (new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Dropping focus and then selecting from the end back to the start selects the
					// whole number, so typing replaces it.
					quantity.clearFocus();
					quantity.setSelection(quantity.length(), 0);

				}
			});
			quantity.setOnEditorActionListener (new TextView.OnEditorActionListener(){
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// On the keyboard's Done action the cursor moves to the end; returning false
					// lets the default Done handling still run.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						quantity.setSelection(quantity.length());
					}
					return false;
				}
			});

			// Replaces any filters set in the layout; the bounds are passed to InputFilterMinMax
			// as strings.
			quantity.setFilters(new InputFilter[]{
					new InputFilterMinMax("0", "9999999999999")});
			// Changes only the keyboard shown, a phone-style pad, without changing the rest of the
			// field's input setup.
			quantity.setRawInputType(InputType.TYPE_CLASS_PHONE);

			//set fonts
			Typeface helveticaNeueBold = Typeface.createFromAsset(getAssets(), "helveticaneuebold.ttf");
			Typeface helveticaNeue = Typeface.createFromAsset(getAssets(), "helveticaneue.ttf");

			TextView circle = (TextView) findViewById(R.id.sport_item_img_circle);
			TextView heading = (TextView) findViewById(R.id.sport_heading);
			Button unit = (Button) findViewById(R.id.sport_unit);
			circle.setTypeface(helveticaNeue);
			heading.setTypeface(helveticaNeue);
			unit.setTypeface(helveticaNeue);
			quantity.setTypeface(helveticaNeue);
		}

		//get auth info
		ObjectMapper mapper = new ObjectMapper();
		// The same private preferences file is written by the listeners below and by checkResult.
		prefs = getApplicationContext().getSharedPreferences("ch.nzz.ebalance", Context.MODE_PRIVATE);
		String authInfoJson = prefs.getString("authInfo", "");
		String userInfoJson = prefs.getString("userInfo", "");
		// Both values share one try block, so if the auth JSON fails to parse the user is not read
		// either; the error is printed and the fields stay null.
		try {
			authInfo = mapper.readValue(authInfoJson, AuthInfo.class);
			user = mapper.readValue(userInfoJson, User.class);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Analytics instance used by every track call and flushed in onDestroy.
		mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
		spinner = (LinearLayout) findViewById(R.id.sport_spinner);
		// Setting even a null click listener makes an Android view clickable, so the visible
		// spinner takes the touches meant for the views under it. Both layouts must contain this
		// view, since it is looked up whichever one was set.
		spinner.setOnClickListener(null);

	}

	/**
	 * Runs on every return to the front: fetches the sport, or, when there is no id to fetch,
	 * fills the custom form from the passed entry.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		String reloadId = sportId;
		// In edit mode the sport to reload is the entry's original sport id rather than sportId,
		// so origDiaryEntry must be set in that mode.
		if (mode.equals("edit")) {
			reloadId = origDiaryEntry.getOriginalId();
		}
		if (reloadId != null) {
			AuthJsonGetSpiceRequest getSportRequest = new AuthJsonGetSpiceRequest(UrlBuilder.getSportUrl(reloadId), authInfo);

			// One cache key per sport id, so replies for different sports are stored apart.
			String cacheKey = "sp_" + reloadId;

			if (!NetworkHelper.isNetworkAvailable(this)) {
				spinner.setVisibility(View.GONE);
				Toast.makeText(this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();
			} else {
				// With a duration of -1L RoboSpice treats the cached copy as expired, so the sport
				// is fetched from the network each time; false means no favorite-saved toast.
				getSpiceManager().execute(getSportRequest, cacheKey, -1L, new ReloadRequestListener(false));
			}
		} else {
			// No id to fetch means a custom entry; without a passed entry the form stays empty.
			if (origDiaryEntry != null) {
				EditText customSportName = (EditText) findViewById(R.id.custom_sport_name);
				EditText customSportKcal = (EditText) findViewById(R.id.custom_sport_kcal_val);
				EditText customSportMinutes = (EditText) findViewById(R.id.custom_sport_minutes_val);

				customSportName.setText(""+origDiaryEntry.getName());
				customSportKcal.setText(""+origDiaryEntry.getEnergy());
				// Whole minutes are shown without a decimal part: 30.0 becomes 30, while 12.5
				// stays 12.5.
				if (Math.round(origDiaryEntry.getAmount().getValue()) == origDiaryEntry.getAmount().getValue()) {
					customSportMinutes.setText("" + Math.round(origDiaryEntry.getAmount().getValue()));
				} else {
					customSportMinutes.setText("" + origDiaryEntry.getAmount().getValue());
				}
			}
		}
	}

	/**
	 * Load the sport items
	 */
	public void loadItems() {
		//read data and check layout elements
		TextView heading = (TextView) findViewById(R.id.sport_heading);
		// Redraws every view from the sport field, so it runs only after sport is set;
		// ReloadRequestListener and RemoveFromFavRequestListener both call it, and each call
		// resets the quantity field.
		ImageView image = (ImageView) findViewById(R.id.sport_item_img);
		ImageButton delIco = (ImageButton) findViewById(R.id.sport_del_ico);
		ImageButton favIco = (ImageButton) findViewById(R.id.sport_fav_ico);
		EditText quantity = (EditText) findViewById(R.id.sport_time);
		Button unit = (Button) findViewById(R.id.sport_unit);
		TextView circle = (TextView) findViewById(R.id.sport_item_img_circle);
		TextView circlecal = (TextView) findViewById(R.id.sport_item_img_circle_kcal);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.circle_item_sport);


		// inject the data
		if (sport.getExerciseLevel().getName() != null) {
			// The exercise level is dereferenced without a check, so the reply must carry one; its
			// name, when set, follows the title after a comma.
			heading.setText(sport.getTitle()+", "+sport.getExerciseLevel().getName());
		} else {
			heading.setText(""+sport.getTitle());
		}

		// Placeholder until the image loader delivers a bitmap or the kcal circle replaces it.
		image.setImageResource(R.drawable.hamburger);
		quantity.setText("30");
		// Default of 30 minutes, fully selected so the first keystroke replaces it.
		quantity.setSelection(0, 2);


		unit.setText(getString(R.string.minutes));

		// An image is loaded only when the part of the URL from the last slash up to, but not
		// including, the final character contains a dot. For example, ".../run.png" gives
		// "/run.pn" and loads, while ".../img/" gives "" and falls back to the kcal circle, as
		// does an empty URL or one without a slash.
		if (sport.getImageUrl() == null || sport.getImageUrl().lastIndexOf("/") == -1 || !(sport.getImageUrl().substring(sport.getImageUrl().lastIndexOf("/"), sport.getImageUrl().length() - 1).contains("."))) {
			image.setVisibility(View.INVISIBLE);
			circle.setVisibility(View.VISIBLE);
			rl.setVisibility(View.VISIBLE);
			// The circle shows the exercise level's energy value with the short kcal label under
			// it.
			circle.setText("" + String.valueOf(sport.getExerciseLevel().getEnergy().getValue()));
			circlecal.setText(getString(R.string.kcallories_string_short));
		} else {
			// Loading is asynchronous; the callbacks look the views up again by id instead of
			// using this call's locals.
			ImageLoader.getInstance().displayImage(sport.getImageUrl(), image, DefaultsProvider.getImageLoaderOptions(), new SimpleImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// A failed load falls back to the same kcal circle as the no-image case.
					ImageView image = (ImageView) findViewById(R.id.sport_item_img);
					TextView circle = (TextView) findViewById(R.id.sport_item_img_circle);
					TextView circlecal = (TextView) findViewById(R.id.sport_item_img_circle_kcal);
					RelativeLayout rl = (RelativeLayout) findViewById(R.id.circle_item_sport);

					image.setVisibility(View.INVISIBLE);
					circle.setVisibility(View.VISIBLE);
					rl.setVisibility(View.VISIBLE);
					circle.setText("" + String.valueOf(sport.getExerciseLevel().getEnergy().getValue()));
					circlecal.setText(getString(R.string.kcallories_string_short));
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					ImageView image = (ImageView) findViewById(R.id.sport_item_img);
					image.setImageBitmap(loadedImage);
				}
			});
		}

		if (mode.equals("edit")) {
			String valueToShow;
			// The cast truncates; if it still equals the stored value the amount is whole, so 45.0
			// shows 45, while 12.5 fails the check and shows 12.5.
			int valueInt = (int) origDiaryEntry.getAmount().getValue();
			if (valueInt == origDiaryEntry.getAmount().getValue()) {
				valueToShow = String.valueOf(valueInt);
			} else {
				valueToShow = String.valueOf(origDiaryEntry.getAmount().getValue());
			}
			quantity.setText(valueToShow);
			// Selects the whole prefilled value so it can be typed over.
			quantity.setSelection(0, valueToShow.length());
			// Only the MINUTES unit is mapped to a localised string; any other unit is shown under
			// its raw name.
			if (origDiaryEntry.getAmount().getUnit().equals("MINUTES")) {
				unit.setText(getString(R.string.MINUTES));
			} else {
				unit.setText(origDiaryEntry.getAmount().getUnit());
			}

		}

		// Shown only when the caller passed delete_allowed as true.
		if (hasDelete) {
			delIco.setVisibility(View.VISIBLE);
		}
		// The heart mirrors the favorite flag, which the favorite listeners change before this
		// method runs again.
		if (sport.isFavorite()) {
			favIco.setImageResource(R.drawable.heart_full);
		} else {
			favIco.setImageResource(R.drawable.heart);
		}
	}

	/**
	 * Deletes the diary entry of this sport
	 * @param v
	 */
	public void deleteSport(View v) {
		// Deletes the diary entry named by sportId; offline, the spinner just shown is hidden
		// again and nothing is sent.
		showInfoDialog(getString(R.string.deleting_entry));
		AuthJsonDeleteSpiceRequest deleteEntryRequest = new AuthJsonDeleteSpiceRequest(UrlBuilder.getDeleteDiaryEntryUrl(authInfo, sportId), authInfo);
		String cacheKey = "delete_sport";
		if (!NetworkHelper.isNetworkAvailable(this)) {
			spinner.setVisibility(View.GONE);
			Toast.makeText(this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();
		} else {
			getSpiceManager().execute(deleteEntryRequest, cacheKey, -1L, new DeleteSportRequestListener());
		}
	}

	/**
	 * call fav or unfav
	 * @param v
	 */
	public void toggleSportToFav(View v) {

		// Does nothing until the sport has loaded; otherwise the current favorite flag picks
		// remove or add.
		if (sport != null) {
			if (sport.isFavorite()) {
				removeSportFromFav();
			} else {
				addSportToFav();
			}
		}
	}

	/**
	 * removes sport from fav
	 */
	public void removeSportFromFav() {
		// The analytics event is tracked before the request is sent, so it is recorded even when
		// the device is offline or the server refuses.
		showInfoDialog(getString(R.string.deleting_favorite));
		JSONObject independentProperties = new JSONObject();
		try {
			independentProperties.put("Sport id", sport.getId());
			independentProperties.put("Sport name", sport.getTitle());
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		mixpanel.track("Favorite removed", independentProperties);
		// delete the favorite
		AuthJsonDeleteSpiceRequest removeFromFavRequest = new AuthJsonDeleteSpiceRequest(UrlBuilder.getRemoveSportFromFavUrl(authInfo, sport.getId()), authInfo);
		String cacheKey = "remove_fav_sport";
		if (!NetworkHelper.isNetworkAvailable(this)) {
			spinner.setVisibility(View.GONE);
			Toast.makeText(this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();
		} else {
			// On success the listener clears the local flag and redraws instead of fetching the
			// sport again.
			getSpiceManager().execute(removeFromFavRequest, cacheKey, -1L, new RemoveFromFavRequestListener());
		}
	}

	/**
	 * add the sport to fav
	 */
	public void addSportToFav() {
		// The body is built by string concatenation, e.g. id 42 gives {"id":42}; in edit mode the
		// entry's original sport id is used instead.
		String bodyString = "{\"id\":" + sport.getId() + "}";
		if (mode.equals("edit")) {
			bodyString = "{\"id\":" + origDiaryEntry.getOriginalId() + "}";
		}

		showInfoDialog(getString(R.string.saving_favorite));
		JSONObject independentProperties = new JSONObject();
		try {
			independentProperties.put("Sport id", sport.getId());
			independentProperties.put("Sport name", sport.getTitle());
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		mixpanel.track("Favorite added", independentProperties);
		// post the favorite
		AuthJsonPostSpiceRequest addToFavRequest = new AuthJsonPostSpiceRequest(UrlBuilder.getAddSportToFavUrl(authInfo), authInfo, bodyString);
		String cacheKey = "add_fav_sport";
		if (!NetworkHelper.isNetworkAvailable(this)) {
			spinner.setVisibility(View.GONE);
			Toast.makeText(this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();
		} else {
			// The reply is parsed as the updated sport and redrawn; true adds the favorite-saved
			// toast.
			getSpiceManager().execute(addToFavRequest, cacheKey, -1L, new ReloadRequestListener(true));
		}
	}

	/**
	 * save the sport
	 */
	public void saveSport() {
		// Builds a one-motion diary entry in minutes for the loaded sport and posts it to the
		// day's diary; it runs directly in create mode and after the old entry is deleted in edit
		// mode.
		String unit = "MINUTES";
		EditText quantityEdit = (EditText) findViewById(R.id.sport_time);
		// Returns silently when nothing is loaded or the field is empty; a value such as 12,5 is
		// accepted because the comma becomes a dot before parsing, giving 12.5.
		if (sport == null || quantityEdit.getText().toString().replace(',', '.').equals("")) {
			return;
		}


		float quantity = Float.valueOf(quantityEdit.getText().toString().replace(',','.'));

		DiaryEntrySportData entry = new DiaryEntrySportData();
		entry.setDate(date);
		Amount amount = new Amount();
		amount.setUnit(unit);
		amount.setValue(quantity);
		DiaryEntryShortData motionData = new DiaryEntryShortData();
		motionData.setType(sport.getType());
		// The second setType replaces the first, so the motion is always sent with type SPORT.
		motionData.setType("SPORT");
		motionData.setOriginalId(sport.getId());
		motionData.setAmount(amount);
		ArrayList<DiaryEntryShortData> motionsList = new ArrayList<DiaryEntryShortData>();
		motionsList.add(motionData);
		entry.setMotions(motionsList);

		// Jackson serialises the request object into the JSON body; an IOException is printed and
		// nothing is sent.
		ObjectMapper m = new ObjectMapper();
		try {
			String bodyString = m.writeValueAsString(entry);
			// Only edit mode tracks a Diary entry changed event at this point.
			if (mode.equals("create")) {
				showInfoDialog(sport.getTitle() + " " + getString(R.string.is_being_added_to_diary));
			} else {
				showInfoDialog(sport.getTitle() + " " + getString(R.string.is_being_edited));
				JSONObject independentProperties = new JSONObject();
				try {
					independentProperties.put("type", "sport");
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				mixpanel.track("Diary entry changed", independentProperties);
			}

			// The add URL is built per date; the listener decides by mode whether to go back or
			// open the diary.
			AuthJsonPostSpiceRequest addToDiaryRequest = new AuthJsonPostSpiceRequest(UrlBuilder.getAddToDiaryUrl(authInfo, date), authInfo, bodyString);
			String cacheKey = "add_sport";
			if (!NetworkHelper.isNetworkAvailable(this)) {
				spinner.setVisibility(View.GONE);
				Toast.makeText(this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();
			} else {
				getSpiceManager().execute(addToDiaryRequest, cacheKey, -1L, new AddToDiaryRequestListener());
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * update the sport
	 */
	public void updateSport () {
		// saveSport sends nothing without a loaded sport or a quantity, so the old entry is then
		// not deleted either.
		EditText quantityEdit = (EditText) findViewById(R.id.sport_time);
		if (sport == null || quantityEdit.getText().toString().equals("")) {
			return;
		}
		// now update, delete the diary entry
		AuthJsonDeleteSpiceRequest deleteEntryRequest = new AuthJsonDeleteSpiceRequest(UrlBuilder.getDeleteDiaryEntryUrl(authInfo, sportId), authInfo);
		String cacheKey = "delete_sport";
		if (!NetworkHelper.isNetworkAvailable(this)) {
			spinner.setVisibility(View.GONE);
			Toast.makeText(this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();
		} else {
			// DeleteForUpdateRequestListener calls saveSport only after the delete succeeds, so a
			// failed delete posts no new entry.
			getSpiceManager().execute(deleteEntryRequest, cacheKey, -1L, new DeleteForUpdateRequestListener());
		}
	}

	@Override
	public void onIconClick() {
		onBackPressed();
	}

	/**
	 * Save text in the action bar: create posts a new entry, edit deletes and re-posts; any other
	 * mode, such as copy, does nothing here.
	 */
	@Override
	public void onReadyClick() {
		if (mode.equals("create")) {
			saveSport();
		} else if (mode.equals("edit")) {
			updateSport();
		}
	}

	/**
	 * Shows the blocking spinner; the request listeners hide it again when their request ends.
	 */
	public void showInfoDialog(String txt) {
		spinner.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Hides the spinner on leaving, so the activity does not come back with the overlay still up.
	 */
	@Override
	protected void onPause() {
		if (dialog != null) {
			dialog.dismiss();
		}
		spinner.setVisibility(View.GONE);
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (dialog != null) {
			dialog.dismiss();
		}
		spinner.setVisibility(View.GONE);
		super.onStop();
	}

	/**
	 * Sends the analytics events still queued before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		mixpanel.flush();
		super.onDestroy();
	}

	/**
	 * check for errors
	 * @return true if the result contains no error
	 */
	public boolean checkResult(String resultJson) {
		// Starts false, so a reply that cannot be parsed counts as an error. An empty reply and
		// JSON without an error field both pass; {"error":500,"message":"x"} toasts x and returns
		// false.
		boolean result = false;
		ObjectMapper mapper = new ObjectMapper();
		try {
			if (!"".equals(resultJson)) {
				JsonNode root = mapper.readTree(resultJson);
				if (root.has("error")) {
					// A 401 clears the stored user info and opens the login screen; the caller
					// still gets false and skips its success path.
					if (root.path("error").getIntValue() == 401) {
						//re-login (not correct credentials!)
						SharedPreferences.Editor edit = prefs.edit();
						edit.putString("userInfo", "");
						edit.commit();
						Intent login = new Intent(SportActivity.this, LoginActivity.class);
						startActivity(login);
					} else {
						//return error
						String message = getString(R.string.request_status_general_server_error);
						if (root.has("message")) {
							// A server message replaces the generic text only when the field
							// exists.
							message = root.path("message").getTextValue();
						}
						Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
					}
				} else {
					result = true;
				}
			} else {
				result = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}


	/**
	 * Edits a custom sport entry: when name, kcal and minutes are all filled, the old entry is
	 * deleted and DeleteCustomSportRequestListener then posts the replacement.
	 */
	public void submitCustomSport(View v) {

		EditText customSportName = (EditText) findViewById(R.id.custom_sport_name);
		EditText customSportKcal = (EditText) findViewById(R.id.custom_sport_kcal_val);
		EditText customSportMinutes = (EditText) findViewById(R.id.custom_sport_minutes_val);

		String customSportNameTxt = customSportName.getText().toString();
		String customSportKcalTxt = customSportKcal.getText().toString();
		String customSportMinutesTxt = customSportMinutes.getText().toString();

		// Any empty field stops the save silently, with no spinner or message.
		if (customSportKcalTxt.equals("")
				|| customSportNameTxt.equals("")
				|| customSportMinutesTxt.equals("")) {

			return;
		}

		// the old entry is deleted first, the new one is added afterwards
		spinner.setVisibility(View.VISIBLE);
		AuthJsonDeleteSpiceRequest deleteEntryRequest = new AuthJsonDeleteSpiceRequest(UrlBuilder.getDeleteDiaryEntryUrl(authInfo, sportId), authInfo);
		String cacheKey = "delete_meal";
		if (!NetworkHelper.isNetworkAvailable(this)) {
			spinner.setVisibility(View.GONE);
			Toast.makeText(this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();
		} else {
			getSpiceManager().execute(deleteEntryRequest, cacheKey, -1L, new DeleteCustomSportRequestListener());
		}
	}

	public void goBack(View v) {
		onBackPressed();
	}

	/**
	 * Listener for deleting the diary entry
	 */
	public final class DeleteSportRequestListener implements RequestListener<RawJson> {

		/**
		 * Failure hides the spinner and shows an alert; the activity stays open.
		 */
		@Override
		public void onRequestFailure(SpiceException e) {
			if (dialog != null) {
				dialog.dismiss();
			}
			spinner.setVisibility(View.GONE);
			DefaultsProvider.alert(SportActivity.this, getString(R.string.cannot_delete_entry));
		}

		@Override
		public void onRequestSuccess(final RawJson result) {
			final String resultJson = result.toString();
			// Only a reply that passes checkResult runs the success path; the spinner is hidden
			// either way.
			if (checkResult(resultJson)) {
				if (dialog != null) {
					dialog.dismiss();
				}

				Toast.makeText(SportActivity.this, getString(R.string.deleted), Toast.LENGTH_SHORT).show();
				JSONObject independentProperties = new JSONObject();
				try {
					// sport is dereferenced here, so this path relies on the sport having loaded.
					independentProperties.put("Sport id", sport.getId());
					independentProperties.put("Sport name", sport.getTitle());
					independentProperties.put("source", "detail");
					independentProperties.put("type", "sport");
					independentProperties.put("Date", date);
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				mixpanel.track("Diary entry removed", independentProperties);


				// Records the removed entry id and a sport category in preferences before the
				// diary is shown.
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("meal_deleted", true);
				edit.putString("deleted_meal_id", sportId);
				edit.putString("deleted_meal_category", "sport");
				edit.commit();

				// CLEAR_TOP with SINGLE_TOP brings an existing DiaryActivity forward, finishing
				// the activities above it, and hands it this intent through onNewIntent instead of
				// creating a new one.
				Intent diary = new Intent(SportActivity.this, DiaryActivity.class);
				diary.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				diary.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(diary);
			}
			spinner.setVisibility(View.GONE);
		}
	}

	/**
	 * Fav
	 */
	public final class RemoveFromFavRequestListener implements RequestListener<RawJson> {

		@Override
		public void onRequestFailure(SpiceException e) {
			if (dialog != null) {
				dialog.dismiss();
			}
			spinner.setVisibility(View.GONE);
			DefaultsProvider.alert(SportActivity.this, getString(R.string.cannot_delete_favorite));
		}

		@Override
		public void onRequestSuccess(final RawJson result) {
			final String resultJson = result.toString();
			if (checkResult(resultJson)) {
				if (dialog != null) {
					dialog.dismiss();
				}
				Toast.makeText(SportActivity.this, getString(R.string.favorite_deleted), Toast.LENGTH_SHORT).show();
				// The flag is flipped locally and loadItems redraws the heart, with no new fetch.
				sport.setFavorite(false);
				loadItems();
			}
			spinner.setVisibility(View.GONE);
		}
	}

	/**
	 * Reloads the sport
	 */
	public final class ReloadRequestListener implements RequestListener<RawJson> {

		/**
		 * True only for the add-favorite request, to show the favorite-saved toast.
		 */
		private boolean isFav;

		public ReloadRequestListener(boolean isFav) {
			this.isFav = isFav;
		}

		@Override
		public void onRequestFailure(SpiceException e) {
			if (dialog != null) {
				dialog.dismiss();
			}
			spinner.setVisibility(View.GONE);
			Toast.makeText(SportActivity.this, getString(R.string.cannot_load_info), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onRequestSuccess(final RawJson result) {
			final String resultJson = result.toString();
			if (checkResult(resultJson)) {
				if (dialog != null) {
					dialog.dismiss();
				}
				if (isFav) {
					Toast.makeText(SportActivity.this, getString(R.string.favorite_saved), Toast.LENGTH_SHORT).show();
				}

				ObjectMapper mapper = new ObjectMapper();
				try {
					// Both the first fetch and the add-favorite reply carry the full sport, which
					// replaces the field; a failed parse is printed and the previous sport stays.
					sport = mapper.readValue(resultJson, Sport.class);
					loadItems();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			spinner.setVisibility(View.GONE);
		}
	}

	/**
	 * Diary
	 */
	public final class AddToDiaryRequestListener implements RequestListener<RawJson> {

		@Override
		public void onRequestFailure(SpiceException e) {
			if (dialog != null) {
				dialog.dismiss();
			}
			spinner.setVisibility(View.GONE);
			DefaultsProvider.alert(SportActivity.this, getString(R.string.cannot_add_to_diary));
		}

		@Override
		public void onRequestSuccess(final RawJson result) {
			final String resultJson = result.toString();
			if (checkResult(resultJson)) {
				if (dialog != null) {
					dialog.dismiss();
				}
				// Copy falls into the edited toast because only create gets the added text.
				if (mode.equals("create")) {
					Toast.makeText(SportActivity.this, getString(R.string.added_to_diary), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(SportActivity.this, getString(R.string.edited), Toast.LENGTH_SHORT).show();
				}

				JSONObject independentProperties = new JSONObject();
				try {
					independentProperties.put("Sport id", sport.getId());
					independentProperties.put("Sport name", sport.getTitle());

					independentProperties.put("Date", date);
					independentProperties.put("Mode", mode);
					independentProperties.put("source", "detail");
					independentProperties.put("type", "sport");

				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				// track event
				mixpanel.track("Diary Entry added", independentProperties);

				// Create and copy go back to the previous screen, edit opens the diary; both paths
				// store the reply as new_diary_json with diary_edited set.
				if (mode.equals("copy") || mode.equals("create")) {

					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean("diary_edited", true);
					edit.putString("new_diary_json", resultJson);
					edit.commit();

					onBackPressed();
				} else {
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean("diary_edited", true);
					edit.putString("new_diary_json", resultJson);
					edit.commit();

					//if edit -> go to diary
					Intent diary = new Intent(SportActivity.this, DiaryActivity.class);
					diary.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					diary.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(diary);
				}
			}
			spinner.setVisibility(View.GONE);
		}
	}

	/**
	 * Edit
	 */
	public final class DeleteForUpdateRequestListener implements RequestListener<RawJson> {

		@Override
		public void onRequestFailure(SpiceException e) {
			// Only alerts, since updateSport showed no spinner that would need hiding.
			DefaultsProvider.alert(SportActivity.this, getString(R.string.cannot_delete_entry));

		}

		@Override
		public void onRequestSuccess(final RawJson result) {
			final String resultJson = result.toString();
			if (checkResult(resultJson)) {
				// saveSport shows the spinner and posts the replacement; a failed check stops here
				// with the error already reported by checkResult.
				saveSport();
			}
		}
	}

	/**
	 * custom
	 */
	public final class DeleteCustomSportRequestListener implements RequestListener<RawJson> {

		@Override
		public void onRequestFailure(SpiceException e) {
			if (dialog != null) {
				dialog.dismiss();
			}
			spinner.setVisibility(View.GONE);
			DefaultsProvider.alert(SportActivity.this, getString(R.string.cannot_delete_entry));
		}

		@Override
		public void onRequestSuccess(final RawJson result) {
			final String resultJson = result.toString();
			if (checkResult(resultJson)) {
				if (dialog != null) {
					dialog.dismiss();
				}

				String unit = "MINUTES";
				EditText customSportName = (EditText) findViewById(R.id.custom_sport_name);
				EditText customSportKcal = (EditText) findViewById(R.id.custom_sport_kcal_val);
				EditText customSportMinutes = (EditText) findViewById(R.id.custom_sport_minutes_val);

				// The replacement is posted only for an existing entry; the minutes field takes a
				// comma decimal, so 7,5 becomes 7.5.
				if (origDiaryEntry != null && !customSportMinutes.getText().toString().replace(',', '.').equals("")) {

					float quantity = Float.valueOf(customSportMinutes.getText().toString().replace(',','.'));

					DiaryEntryCustomSportData entry = new DiaryEntryCustomSportData();
					entry.setDate(date);
					Amount amount = new Amount();
					amount.setUnit(unit);
					amount.setValue(quantity);
					DiaryEntryCustomShortData motionData = new DiaryEntryCustomShortData();
					// The type is carried over from the original entry rather than fixed here.
					motionData.setType(origDiaryEntry.getType());
					motionData.setAmount(amount);
					motionData.setName(customSportName.getText().toString());
					// Energy is sent as a whole-number kcal value parsed from the form.
					motionData.setEnergy(Integer.parseInt(customSportKcal.getText().toString()));
					ArrayList<DiaryEntryCustomShortData> motionsList = new ArrayList<>();
					motionsList.add(motionData);
					entry.setMotions(motionsList);

					ObjectMapper m = new ObjectMapper();
					try {
						String bodyString = m.writeValueAsString(entry);

						AuthJsonPostSpiceRequest addToDiaryRequest = new AuthJsonPostSpiceRequest(UrlBuilder.getAddToDiaryUrl(authInfo, date), authInfo, bodyString);
						String cacheKey = "add_sport";
						// thisActivity supplies the Context from inside the listener.
						if (!NetworkHelper.isNetworkAvailable(thisActivity)) {
							spinner.setVisibility(View.GONE);
							Toast.makeText(thisActivity, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();
						} else {
							getSpiceManager().execute(addToDiaryRequest, cacheKey, -1L, new AddToDiaryCustomRequestListener());
						}

					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// The spinner is hidden right after the add request starts, before its reply arrives.
			spinner.setVisibility(View.GONE);
		}
	}

	/**
	 * Save the custom sport
	 */
	public final class AddToDiaryCustomRequestListener implements RequestListener<RawJson> {

		@Override
		public void onRequestFailure(SpiceException e) {
			if (dialog != null) {
				dialog.dismiss();
			}
			spinner.setVisibility(View.GONE);
			DefaultsProvider.alert(SportActivity.this, getString(R.string.cannot_add_to_diary));
		}

		@Override
		public void onRequestSuccess(final RawJson result) {
			final String resultJson = result.toString();

			if (checkResult(resultJson)) {
				if (dialog != null) {
					dialog.dismiss();
				}
				// The edited toast is shown in every mode, since this path only follows a delete.
				Toast.makeText(SportActivity.this, getString(R.string.edited), Toast.LENGTH_SHORT).show();
				// Same navigation as the standard add: create and copy go back, edit opens the
				// diary after storing the reply.
				if (mode.equals("copy") || mode.equals("create")) {
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean("diary_edited", true);
					edit.putString("new_diary_json", resultJson);
					edit.commit();
					onBackPressed();
				} else {

					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean("diary_edited", true);
					edit.putString("new_diary_json", resultJson);
					edit.commit();

					//if edit -> go to diary
					Intent diary = new Intent(SportActivity.this, DiaryActivity.class);
					diary.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					diary.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(diary);
				}
			}
			spinner.setVisibility(View.GONE);
		}
	}
}
