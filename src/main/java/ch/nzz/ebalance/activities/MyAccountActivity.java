/*
 * Shows the signed-in user's account screen: current weight and waist in editable fields and tab
 * labels, a pedometer tab, and an avatar that can be replaced from the gallery or camera. onCreate
 * restores the user and auth data from the private preferences as JSON, then builds the tabs,
 * header and menus, and starts the step service where the sensor exists. onResume then attaches
 * the field listeners, which read the tabHost field that setupTabs sets. Confirming a field with
 * Done sends a one-field JSON patch through the spice manager and sets measuredweight or
 * measuredwaist; the ready button runs saveWaistAndWeight, which uses those flags to either open
 * the diary at once or send a combined patch whose listener opens it. A new avatar goes from
 * picker to crop to onActivityResult, and then to a background upload.
 */
package ch.nzz.ebalance.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import ch.nzz.ebalance.R;
import ch.nzz.ebalance.adapters.StringMenuListAdapter;
import ch.nzz.ebalance.helpers.ActionBarManager;
import ch.nzz.ebalance.helpers.AnimatedTabHostListener;
import ch.nzz.ebalance.helpers.AvatarDownloader;
import ch.nzz.ebalance.helpers.BackgroundPicker;
import ch.nzz.ebalance.helpers.Blur;
import ch.nzz.ebalance.helpers.DefaultsProvider;
import ch.nzz.ebalance.helpers.InputFilterMinMax;
import ch.nzz.ebalance.helpers.NetworkHelper;
import ch.nzz.ebalance.helpers.OnReadyListener;
import ch.nzz.ebalance.helpers.SensorListenerService;
import ch.nzz.ebalance.helpers.SensorListenerServiceUI;
import ch.nzz.ebalance.helpers.UrlBuilder;
import ch.nzz.ebalance.helpers.justifiedtextview.TextViewEx;
import ch.nzz.ebalance.model.response.AuthInfo;
import ch.nzz.ebalance.model.response.User;
import ch.nzz.ebalance.spice.AuthJsonPatchSpiceRequest;
import ch.nzz.ebalance.spice.BaseSpiceActivity;
import ch.nzz.ebalance.spice.RawJson;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onReadyClick is the OnReadyListener callback; onCreate hands this activity to
 * ActionBarManager.style together with the ready text.
 */
public class MyAccountActivity extends BaseSpiceActivity implements OnReadyListener{
	
	/**
	 * Parsed from the "userInfo" preference in onCreate and changed in place by every edit.
	 * UpdateUserRequestListener replaces it with the parsed server response.
	 */
	private User user;
	/**
	 * Parsed from the "authInfo" preference; supplies both the user URL and the credentials for
	 * every patch request and for the avatar upload.
	 */
	private AuthInfo authInfo;
	/**
	 * The private "ch.nzz.ebalance" preference file that holds the auth and user JSON. The step
	 * counter values go to the default preferences instead.
	 */
	private SharedPreferences prefs;
	/**
	 * Starts as the "avatar" intent extra, is replaced by the crop result, and is handed on to
	 * MenuActivity by onBackPressed.
	 */
	private Bitmap avatar;
	/**
	 * Overlay shown while a save runs and hidden by the request listeners, the offline branches
	 * and onPause/onStop.
	 */
	private LinearLayout spinner;
	/**
	 * Assigned at the end of setupTabs. The edit handlers address its tab at index 0 for weight
	 * and index 1 for waist.
	 */
	public TabHost tabHost;
	/**
	 * True only between onResume and onPause.
	 */
	public boolean isrunning;
	private ProgressDialog dialog;
	private MixpanelAPI mixpanel;
	/**
	 * Each flag becomes true once its value has been tracked and sent, and nothing in this class
	 * resets it. A field confirmed with Done therefore makes every later ready press send the
	 * combined patch, even if nothing else changed.
	 */
	private boolean measuredwaist, measuredweight;
	/**
	 * Set when a cropped picture arrives; onBackPressed then opens MenuActivity with the new
	 * bitmap instead of doing a plain back.
	 */
	private boolean newAvatar;
	Activity thisActivity;
	public SensorManager mSensorManager;
	public Sensor mStepCounterSensor;
	
	public MyAccountActivity() {
		isrunning = false;
		measuredwaist = false;
		measuredweight = false;
		newAvatar = false;
	}
	
	/**
	 * Request codes that onActivityResult tells apart: 1 camera capture, 2 gallery before KitKat,
	 * 3 crop, 4 document picker from KitKat on.
	 */
	final int CAMERA_CAPTURE = 1;
	final int PIC_CROP = 3;	
	private Uri picUri;
	private static final int PICK_FROM_GALLERY = 2;
	private static final int PICK_FROM_GALLERY_KITKAT = 4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		setContentView(R.layout.activity_my_account);
		thisActivity = this;
		
		String abTitle 			= getString(R.string.title_activity_my_account);
		String abReadyText 		= getString(R.string.ab_txt_ready);
		LinearLayout abHolder 	= (LinearLayout)findViewById(R.id.ab_my_account);
		ActionBarManager abManager = new ActionBarManager(this.getLayoutInflater(), abHolder);
		abManager.style(abTitle, abReadyText, this);
		spinner = (LinearLayout)findViewById(R.id.myaccount_spinner);
		// setOnClickListener marks the view clickable even with a null listener, so the visible
		// overlay takes taps meant for the views beneath it.
		spinner.setOnClickListener(null);
		// Restore auth and user info from the preferences
		ObjectMapper mapper = new ObjectMapper();
		// A missing or unparsable entry makes readValue throw, and the exception is only printed.
		// If authInfo fails, the user read is skipped too and user stays null.
		prefs = getApplicationContext().getSharedPreferences("ch.nzz.ebalance", Context.MODE_PRIVATE);
		String authInfoJson = prefs.getString("authInfo", "");
		String userInfoJson = prefs.getString("userInfo", "");
		try {
			authInfo = mapper.readValue(authInfoJson, AuthInfo.class);
			user = mapper.readValue(userInfoJson, User.class);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Bundle extras = getIntent().getExtras();
		// May be null; setupHeader then falls back to a drawable.
		avatar = (Bitmap)extras.get("avatar");
		
		ImageView img = (ImageView) findViewById(R.id.my_acc_img_bg);
		img.setImageResource(BackgroundPicker.chooseBlurredBackground());
		// Tabs are built before the header and values, and before onResume attaches handlers that
		// update the tab labels through the tabHost field.
		setupTabs();
		setupHeader();
		setupValues();
		
		//setting initial step counter preferences
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		SharedPreferences.Editor edit = defaultPrefs.edit();
		Calendar cal = Calendar.getInstance();
		
		// Runs only while "initiated" is absent, so the day of month and a zero step count are
		// written once, on the first launch.
		if (defaultPrefs.getInt("initiated", -1) == -1) {
			//App is launched first time
			edit.putInt("initiated", 1);
			edit.putInt("dayofmonth", cal.get(Calendar.DAY_OF_MONTH));
			// stepcounter init value
			edit.putInt("stepcounter", 0);
			edit.commit();
		}
		// The UI helper receives this activity and is not stored here. The service is started only
		// when isKitkatWithStepSensor confirms both the API level and the hardware feature.
		if (isKitkatWithStepSensor()) {
			
			new SensorListenerServiceUI(this, getApplicationContext());
		
			Intent intent = new Intent(this, SensorListenerService.class);
			startService(intent);
		}
		
		//init mixpanel
		mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
		
		// The same asset font is applied to every label and input of the three tabs.
		Typeface font = Typeface.createFromAsset(getAssets(), "helveticaneue.ttf");
		EditText kilogramsText = (EditText) findViewById(R.id.editKilogramsText);
		EditText centimetersText = (EditText) findViewById(R.id.editCentimetersText);
		TextView txt1 = (TextView) findViewById(R.id.txt1);
		TextView txt2 = (TextView) findViewById(R.id.txt2);
		TextView kgSign = (TextView) findViewById(R.id.kgSignTextView);
		TextView cmSign = (TextView) findViewById(R.id.cmSignTextView);
		TextView dateText = (TextView) findViewById(R.id.dateText);
		TextView dateText2 = (TextView) findViewById(R.id.dateText2);
		TextViewEx bottomText = (TextViewEx) findViewById(R.id.bottomText);
		TextViewEx bottomText2 = (TextViewEx) findViewById(R.id.bottomText2);
		TextView todayText = (TextView) findViewById(R.id.todayText);
		TextView pedometerValueText = (TextView) findViewById(R.id.pedometervaluetext);
		TextView stepsText = (TextView) findViewById(R.id.stepsText);
		
		kilogramsText.setTypeface(font);
		centimetersText.setTypeface(font);
		txt1.setTypeface(font);
		txt2.setTypeface(font);
		kgSign.setTypeface(font);
		cmSign.setTypeface(font);
		dateText.setTypeface(font);
		dateText2.setTypeface(font);
		bottomText.setTypeface(font);
		bottomText2.setTypeface(font);
		todayText.setTypeface(font);
		pedometerValueText.setTypeface(font);
		stepsText.setTypeface(font);
		
		String text = bottomText.getText().toString();
		bottomText.setText(text, true);
		
		text = bottomText2.getText().toString();
		bottomText2.setText(text, true);
		
		// The gallery menu lists and their click handlers are wired once here; showGaleryMenus
		// only makes them visible.
		setupGaleryMenus();
	}
	
	/**
	 * String concatenation prints the raw float, so a stored 72.25 shows as "72.25" in the field
	 * while the tab label, through DecimalFormat, reads "72.2".
	 */
	public void setupValues() {
		EditText kilogramsText = (EditText) findViewById(R.id.editKilogramsText);
		EditText centimetersText = (EditText) findViewById(R.id.editCentimetersText);
		
		kilogramsText.setText("" + user.getWeight().getCurrent());
		centimetersText.setText("" + user.getWaist().getCurrent());
	}
	
	/**
	 * Adds three tabs in a fixed order: weight at index 0, waist at 1 and pedometer at 2. If the
	 * user or either measurement is missing, it returns before anything is added and the tabHost
	 * field stays unset.
	 */
	public void setupTabs() {
		if(user == null || user.getWaist() == null || user.getWeight() == null) return;
		TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
		tabHost.setup();
		
		TabSpec spec = tabHost.newTabSpec("tag1");
		spec.setContent(R.id.tab1);
		String strTitle = getString(R.string.weight_string);		
		// "0.0" gives exactly one decimal with half-even rounding and the default locale's
		// separator: 72.25 becomes "72.2" and 80 becomes "80.0".
		DecimalFormat form = new DecimalFormat("0.0");
		String strValue = form.format(user.getWeight().getCurrent()) + " " + getString(R.string.kg_sign);
		spec.setIndicator(getTabIndicator(tabHost.getContext(), strTitle, strValue));
		
		tabHost.addTab(spec);
		
		spec = tabHost.newTabSpec("tag2");
		spec.setContent(R.id.tab2);
		strTitle = getString(R.string.waist_string);
		strValue = form.format(user.getWaist().getCurrent()) + " " + getString(R.string.cm_sign);
		spec.setIndicator(getTabIndicator(tabHost.getContext(), strTitle, strValue));
		tabHost.addTab(spec);
		
		spec = tabHost.newTabSpec("tag3");
		spec.setContent(R.id.tab3);
		strTitle = getString(R.string.pedometer_string);
		// The pedometer tab starts with a fixed label; chngtab can overwrite it later by index.
		strValue = "0.0 km";
		spec.setIndicator(getTabIndicator(tabHost.getContext(), strTitle, strValue));
		tabHost.addTab(spec);
		
		tabHost.setOnTabChangedListener(new AnimatedTabHostListener(tabHost));
		// The field is assigned only after all tabs exist; the local variable shadows it until
		// here.
		this.tabHost = tabHost;
	}
	
	/**
	 * Inflates a fresh tab_layout without a parent, fills the value and name texts and gives both
	 * the asset font. setMinimumHeight takes pixels, so 50 is not scaled by screen density.
	 */
	public View getTabIndicator(Context c, String title, String value) {
		View view = LayoutInflater.from(c).inflate(R.layout.tab_layout, null);
		TextView tv = (TextView) view.findViewById(R.id.txtValue);
		tv.setText(value);
		tv = (TextView) view.findViewById(R.id.txtName);
		tv.setText(title);
		
		Typeface font = Typeface.createFromAsset(getAssets(), "helveticaneue.ttf");
		tv.setTypeface(font);
		tv = (TextView) view.findViewById(R.id.txtValue);
		tv.setTypeface(font);
		
		view.setMinimumHeight(50);
		return view;
	}
	
	/**
	 * The listeners and filters are set again on each resume; each setter replaces the earlier
	 * one, so handlers do not pile up.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isrunning = true;
		
		final EditText kilogramsText = (EditText) findViewById(R.id.editKilogramsText);
		kilogramsText.setRawInputType(Configuration.KEYBOARD_12KEY);
		// setFilters replaces the whole filter array, including any length filter from the layout.
		kilogramsText.setFilters(new InputFilter[]{ new InputFilterMinMax("1", "9999999999") });
		kilogramsText.setOnClickListener(new OnClickListener() {   
										@Override
										public void onClick(View v) {
											// A selection from the end to 0 spans the whole text,
											// so the next key press replaces the old value.
											kilogramsText.setSelection(kilogramsText.getText().length(), 0);
										}
								});
		kilogramsText.setOnEditorActionListener(new OnEditorActionListener() {   
										@Override
										public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
											// Only the Done action is handled. Returning false
											// leaves the event unconsumed, so TextView's own Done
											// handling still hides the soft keyboard.
											if (actionId == EditorInfo.IME_ACTION_DONE) {
												String kg = v.getText().toString();
												kilogramsText.setSelection(0, 0);

												// An emptied field gets the stored weight back, and
												// nothing is sent.
												if (kg.equals("")) {
													v.setText("" + user.getWeight().getCurrent());
												} else {
													// The comma is swapped for a dot before parsing, so
													// "72,5" becomes 72.5. The user object changes
													// before the request, whatever its outcome.
													user.getWeight().setCurrent(Float.valueOf(kg.replace(",", ".")));
													//mixpanel:
													JSONObject props = new JSONObject();
													try {
														props.put("type", "weight");
													} catch (JSONException e) {
														e.printStackTrace();
													}
													
													// send mixpanel data
													mixpanel.track("Measurement performed", props);
													// Set before the network check, so a save that fails
													// offline still makes saveWaistAndWeight send the
													// combined patch later.
													measuredweight = true;
													showInfoDialog(getString(R.string.saving));	
													// For 72.5 the body is
													// [{"replace":"weight.current","value":"72.5"}]. The
													// value is written as a JSON string, not a number.
													String updateWeightJson = "[" +
																			"{\"replace\":\"weight.current\"," +
																			"\"value\":\"" + user.getWeight().getCurrent() + "\"}" +
																			"]";
													
													AuthJsonPatchSpiceRequest updateWeightRequest = new AuthJsonPatchSpiceRequest(UrlBuilder.getUserUrl(authInfo), authInfo, updateWeightJson);
													String cacheKey = "update_weight";
													if (NetworkHelper.isNetworkAvailable(MyAccountActivity.this)) {
														// Each field uses its own cache key: "update_weight"
														// here, "update_waist" for waist and "update_all"
														// for the combined save.
														getSpiceManager().execute(updateWeightRequest, cacheKey, -1L, new UpdateUserRequestListener());
													} else {
														// Offline, the spinner that showInfoDialog just
														// showed is hidden again. The local user keeps the
														// new value, but the server does not get it.
														spinner.setVisibility(View.GONE);
														Toast.makeText(MyAccountActivity.this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();
													}
													
													DecimalFormat form = new DecimalFormat("0.0");
													String strValue = form.format(Float.valueOf(kg.replace(",", "."))) + " kg";
													// Index 0 is the weight tab because of the order in
													// setupTabs. The label is built from the typed text
													// with a literal " kg" instead of the string
													// resource.
													TextView tv = (TextView)tabHost.getTabWidget().getChildAt(0).findViewById(R.id.txtValue);
													tv.setText(strValue);
												}
												return false;
											}
											return false;
										}
	                                	}
	                                );
		
		final EditText centimetersText = (EditText) findViewById(R.id.editCentimetersText);
		centimetersText.setRawInputType(Configuration.KEYBOARD_12KEY);
		centimetersText.setFilters(new InputFilter[]{ new InputFilterMinMax("1", "9999999999") });
		centimetersText.setOnClickListener(new OnClickListener() {   
										@Override
										public void onClick(View v) {
											centimetersText.setSelection(centimetersText.getText().length(), 0);
										}
								});
		// Mirrors the weight handler, using waist.current, the "update_waist" cache key, the
		// measuredwaist flag and tab index 1.
		centimetersText.setOnEditorActionListener(new OnEditorActionListener() {   
										@Override
										public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
											if (actionId == EditorInfo.IME_ACTION_DONE) {
												String wst = v.getText().toString();
												centimetersText.setSelection(0, 0);
												
												if (wst.equals("")) {
													v.setText("" + user.getWaist().getCurrent());
												} else {
													user.getWaist().setCurrent(Float.valueOf(wst.replace(",", ".")));
													//mixpanel:
													JSONObject props = new JSONObject();
													try {
														props.put("type", "waist");
													} catch (JSONException e) {
														e.printStackTrace();
													}
													// send mixpanel data
													mixpanel.track("Measurement performed", props);
													measuredwaist = true;
													showInfoDialog(getString(R.string.saving));	
													String updateWaistJson = "[" +
																			"{\"replace\":\"waist.current\"," +
																			"\"value\":\"" + user.getWaist().getCurrent() + "\"}" +
																			"]";
													
													AuthJsonPatchSpiceRequest updateWaistRequest = new AuthJsonPatchSpiceRequest(UrlBuilder.getUserUrl(authInfo), authInfo, updateWaistJson);
													String cacheKey = "update_waist";
													if (NetworkHelper.isNetworkAvailable(MyAccountActivity.this)) {
														getSpiceManager().execute(updateWaistRequest, cacheKey, -1L, new UpdateUserRequestListener());
													} else {
														spinner.setVisibility(View.GONE);
														Toast.makeText(MyAccountActivity.this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();
													}
													
													DecimalFormat form = new DecimalFormat("0.0");
													String strValue = form.format(Float.valueOf(wst.replace(",", "."))) + " cm";
													TextView tv = (TextView)tabHost.getTabWidget().getChildAt(1).findViewById(R.id.txtValue);
													tv.setText(strValue);
												}
												return false;
											}
											return false;
										}
	                                });
		
		// Both date labels are rebuilt from the measure dates on every resume.
		setWeightDate();
		setWaistDate();
		
		setupStepCounter();
	}
	
	/**
	 * A passed-in bitmap wins. Otherwise the male drawable is used only when sex is exactly "m";
	 * any other value keeps the layout's image.
	 */
	public void setupHeader() {
		ImageView img = (ImageView)findViewById(R.id.imageViewAvatar);
		TextView tv = (TextView)findViewById(R.id.userFullName);
		String fullName = user.getFirstName() + " " + user.getLastName();
		tv.setText(fullName);		
		
		if(avatar != null) {
			img.setImageBitmap(avatar);
		} else if (user.getSex().equals("m")) {
			img.setImageResource(R.drawable.avatar_male);
		}
	}

	/**
	 * Looks up the TabHost again instead of using the field and sets the value text of tab num: 0
	 * weight, 1 waist, 2 pedometer.
	 */
	public void chngtab(String value, int num) {
		TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
		TextView tv = (TextView)tabHost.getTabWidget().getChildAt(num).findViewById(R.id.txtValue);
		tv.setText(value);
	}
	
	public void setWeightDate() {
		// Only the first ten characters are used, in yyyy-MM-dd form; any time part after them is
		// dropped.
		String dateMeasurement =  user.getWeight().getMeasureDate().substring(0, 10);
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            // If parsing fails, the Calendar keeps the current time, so the weekday shown is
            // today's while the digits still come from the string.
            c.setTime(sdf.parse(dateMeasurement));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Day, month and year are cut straight from fixed offsets 8, 5 and 0 of the string, not
        // formatted from the Calendar.
        String year = dateMeasurement.substring(0, 4);
        String month = dateMeasurement.substring(5, 7);
        String day = dateMeasurement.substring(8, 10);
        
    	TextView datetext = (TextView)findViewById(R.id.dateText);
		// The weekday name comes from the default locale, and the digits are joined as
		// day.month.year.
		datetext.setText(getString(R.string.on_text) + " " + c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()) + " " + day + "." + month+"."+year);
	}
	
	/**
	 * Same steps as setWeightDate, for the waist measure date and the second date label.
	 */
	public void setWaistDate() {
		String dateMeasurement =  user.getWaist().getMeasureDate().substring(0, 10);
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            c.setTime(sdf.parse(dateMeasurement));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String year = dateMeasurement.substring(0, 4);
        String month = dateMeasurement.substring(5, 7);
        String day = dateMeasurement.substring(8, 10);
        
    	TextView datetext = (TextView)findViewById(R.id.dateText2);
		datetext.setText(getString(R.string.on_text) + " " + c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()) + " " + day + "." + month+"."+year);
	}

	@Override
	public void onReadyClick() {
		// The keyboard is hidden for both fields before saving, since either one may hold focus.
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		
		EditText centimetersText = (EditText) findViewById(R.id.editCentimetersText);
		EditText kilogramsText = (EditText) findViewById(R.id.editKilogramsText);
		imm.hideSoftInputFromWindow(centimetersText.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(kilogramsText.getWindowToken(), 0);
		
		saveWaistAndWeight();
	}
	
	
	private boolean isKitkatWithStepSensor() {
		
		// Check that the device supports the step counter sensor
		int currentApiVersion = android.os.Build.VERSION.SDK_INT;
		PackageManager packageManager = this.getPackageManager();
		// Both conditions must hold: API level 19 or higher and the step counter system feature.
		return currentApiVersion >= android.os.Build.VERSION_CODES.KITKAT && packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER);
	}

	/**
	 * Only shows the pedometer layout and hides the not-available text; without the sensor, the
	 * layout keeps its default visibility.
	 */
	public void setupStepCounter() {
		
		if (isKitkatWithStepSensor()) {
			LinearLayout pedolayout = (LinearLayout) findViewById(R.id.pedometer_active_layout);
			LinearLayout pedometertab = (LinearLayout) findViewById(R.id.tab3);
			pedometertab.setGravity(Gravity.CENTER_HORIZONTAL);
			pedolayout.setVisibility(View.VISIBLE);
			
			TextView notAvailableText = (TextView) findViewById(R.id.txt3);
			notAvailableText.setVisibility(View.GONE);

			
		}
	}
	
	/**
	 * The message is ignored; only the spinner overlay is shown.
	 */
	public void showInfoDialog(String message) {
		spinner.setVisibility(View.VISIBLE);
	}
	
	@Override
    protected void onPause() {
		if(dialog != null)
			dialog.dismiss();
		// The spinner is hidden on leaving the screen, but a pending request listener can still
		// run later and hide it again.
		spinner.setVisibility(View.GONE);
		isrunning = false;
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		if(dialog != null)
			dialog.dismiss();
		spinner.setVisibility(View.GONE);
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Sends any analytics events still queued before the activity goes away.
		mixpanel.flush();
		super.onDestroy();
	}
	
	public void focusWeight(View v) {
		EditText kilogramsText =  (EditText) findViewById(R.id.editKilogramsText);
        // performClick runs the field's click listener, which selects the whole value. The
        // keyboard is then toggled, so a call while it is already showing hides it.
        kilogramsText.performClick();
        
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInputFromWindow(kilogramsText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	public void focusWaist(View v) {
		EditText centimetersText =  (EditText) findViewById(R.id.editCentimetersText);
        // Same steps as focusWeight, for the waist field.
        centimetersText.performClick();
        
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInputFromWindow(centimetersText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	/**
	 * Blank fields are refilled from the stored values, then both tab labels and the user object
	 * are updated from the field text. Any changed value, or an edit confirmed with Done, leads to
	 * a combined patch; otherwise the diary opens directly.
	 */
	public void saveWaistAndWeight() {
		EditText kilogramsText =  (EditText) findViewById(R.id.editKilogramsText);
        String kg = kilogramsText.getText().toString();
        EditText centimetersText =  (EditText) findViewById(R.id.editCentimetersText);
        String wst = centimetersText.getText().toString();
        
        if (kg.equals("")) {	
        	kilogramsText.setText("" + user.getWeight().getCurrent());
        }

        if (wst.equals("")) {
            centimetersText.setText("" + user.getWaist().getCurrent());
        }
        
        kg =  kilogramsText.getText().toString();
        wst = centimetersText.getText().toString();
        // Writes back the text just read; the effective value is unchanged.
        centimetersText.setText(wst);
        
		DecimalFormat form = new DecimalFormat("0.0");
		// Waist is at tab index 1; the label uses the cm string resource and one decimal place.
		String strValue = form.format(Float.valueOf(wst.replace(",", "."))) + " " + getString(R.string.cm_sign);
		TextView tv = (TextView)tabHost.getTabWidget().getChildAt(1).findViewById(R.id.txtValue);
		tv.setText(strValue);
		
        kilogramsText.setText(kg);
        // For "72,5" the comma becomes a dot, Float.valueOf gives 72.5 and the weight label at tab
        // 0 reads "72.5" followed by the kg string.
        strValue = form.format(Float.valueOf(kg.replace(",", "."))) + " " + getString(R.string.kg_sign);
        tv = (TextView)tabHost.getTabWidget().getChildAt(0).findViewById(R.id.txtValue);
        tv.setText(strValue);
        
        // The typed value is compared with the profile's before it replaces it, so the analytics
        // event fires only for a real change, not for "72" against a stored 72.0. A field already
        // sent via the Done key is skipped, because its event was tracked there. A change is then
        // sent like one confirmed with Done.
        if(user.getWeight().getCurrent() != Float.valueOf(kg.replace(",", ".")) && !measuredweight) {
        	//mixpanel:
        	JSONObject props = new JSONObject();
        	try {
				props.put("type", "weight");
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	// send mixpanel data
        	mixpanel.track("Measurement performed", props);
        	measuredweight = true;
        }
        if(user.getWaist().getCurrent() != Float.valueOf(wst.replace(",", ".")) && !measuredwaist) {
        	//mixpanel:
        	JSONObject props = new JSONObject();
        	try {
				props.put("type", "waist");
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	// send mixpanel data
        	mixpanel.track("Measurement performed", props);
        	measuredwaist = true;
        }
        // Only after both comparisons above are the typed values written into the user object, so
        // the patch below carries them.
        user.getWaist().setCurrent(Float.valueOf(wst.replace(",", ".")));
        user.getWeight().setCurrent(Float.valueOf(kg.replace(",", ".")));

		// If neither value was changed, no request is made and the diary opens at once.
		if(!measuredwaist && !measuredweight) {
			Intent diary = new Intent(MyAccountActivity.this, DiaryActivity.class);
			diary.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			diary.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(diary);
		} else {
			// save both values, the listener switches to the diary afterwards
			showInfoDialog(getString(R.string.saving));	
			// For waist 80 and weight 72.5 the body is
			// [{"replace":"waist.current","value":"80.0"},
			// {"replace":"weight.current","value":"72.5"}], with waist first and both values as
			// strings.
			String updateAllJson = 	"[" +
										"{\"replace\":\"waist.current\"," +
										"\"value\":\"" + user.getWaist().getCurrent() + "\"}, " +
										"{\"replace\":\"weight.current\"," +
										"\"value\":\"" + user.getWeight().getCurrent() + "\"}" +
										"]";
			
			AuthJsonPatchSpiceRequest updateAllRequest = new AuthJsonPatchSpiceRequest(UrlBuilder.getUserUrl(authInfo), authInfo, updateAllJson);
			String cacheKey = "update_all";
			if (NetworkHelper.isNetworkAvailable(MyAccountActivity.this)) {
				// Unlike the Done handlers, this listener opens the diary after a successful save.
				getSpiceManager().execute(updateAllRequest, cacheKey, -1L, new UpdateAllRequestListener());
			} else {
				// Offline, the screen stays open and both flags stay set, so the next ready press
				// tries the combined patch again.
				spinner.setVisibility(View.GONE);
				Toast.makeText(MyAccountActivity.this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * An empty body counts as success. A body with an "error" field returns false: 401 clears the
	 * stored user and opens LoginActivity, and any other code shows the server's "message" text or
	 * a generic error. A body without "error" is success; unparsable JSON is printed and counts as
	 * failure.
	 */
	public boolean checkResult(String json) {
		boolean result = false;
		ObjectMapper m = new ObjectMapper();
		try {
			if ("".equals(json)) {
				result = true;
			} else {
				JsonNode rootNode = m.readTree(json);
				if(rootNode.has("error")) {
					// {"error":401} takes this branch. The stored auth stays, and this activity is
					// not finished.
					if (rootNode.path("error").getIntValue() == 401) {
						SharedPreferences.Editor edit = prefs.edit();
						edit.putString("userInfo", "");
						edit.commit(); 
				        Intent intent = new Intent(MyAccountActivity.this, LoginActivity.class);
				        startActivity(intent);
					} else {
						String message = getString(R.string.request_status_general_server_error);
						if (rootNode.has("message")) {
							message = rootNode.path("message").getTextValue();
						}
						Toast.makeText(MyAccountActivity.this, message, Toast.LENGTH_SHORT).show();
					}		        	
				} else {
					result = true;
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public void chooseImage(View v) {
		// Opens the overlay menu; the picking starts from its item handler.
		showGaleryMenus();
	}
	
	public void pickFromLibrary() {
		// Before KitKat the picker returns a URI that goes straight to the crop. From KitKat on,
		// the document is first copied to a cache file under request code 4.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Intent photoPickerIntent = new Intent();
			photoPickerIntent.setType("image/jpeg");
			photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(photoPickerIntent,""), PICK_FROM_GALLERY);
		} else {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/jpeg");
			startActivityForResult(intent, PICK_FROM_GALLERY_KITKAT);
		}
	}
	
	public void pickFromCamera() {
	    // With no camera app, the exception is printed and the screen stays as it was.
	    try {
	        //use standard intent to capture an image
	        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        //we will handle the returned data in onActivityResult
	        startActivityForResult(captureIntent, CAMERA_CAPTURE);
	    }
	    catch(ActivityNotFoundException anfe){
	    	anfe.printStackTrace();
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		if(requestCode == PICK_FROM_GALLERY && data != null) {
			//user is returning from picking an image from the gallery
			picUri = data.getData();
	        //carry out the crop operation
	        performCrop();
		}
		if(requestCode == CAMERA_CAPTURE && data != null) {
			//user is returning from capturing an image using the camera
			picUri = data.getData();
			// Many camera apps return only a thumbnail in the "data" extra and no URI. The
			// thumbnail is then written to the temp file the crop reads, as a picked document is.
			Bitmap thumbnail = (Bitmap) data.getParcelableExtra("data");
			if (picUri == null && thumbnail != null) {
				// The same "temp_image" cache file is used by the document picker path, so each
				// pick overwrites the last.
				File tempFile = new File(getCacheDir().getAbsolutePath(), "temp_image");
				try {
					OutputStream out = new FileOutputStream(tempFile);
					// Quality 100 keeps the JPEG as close to the thumbnail as the format allows.
					thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
					// Readable by all, because the crop runs in another app and reads the file
					// URI.
					tempFile.setReadable(true,false);
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				picUri = Uri.fromFile(tempFile);
			}
	        //carry out the crop operation
	        performCrop();
		}
		if(requestCode == PIC_CROP && data != null){
		    //get the returned data
		    Bundle extras = data.getExtras();
		    //get the cropped bitmap
		    Bitmap thePic = (Bitmap) extras.getParcelable("data");
		    // The crop was asked to return its bitmap inline, so it arrives in the "data" extra.
		    newAvatar = true;
		    avatar = thePic;
            // Only the displayed copy is scaled to the size of the male avatar drawable, with
            // height passed first; the uploaded avatar keeps the crop's own size.
            int avatarHeight = getResources().getDrawable(R.drawable.avatar_male).getIntrinsicHeight();
            int avatarWidth = getResources().getDrawable(R.drawable.avatar_male).getIntrinsicWidth();
            Bitmap tmpAvatar = Blur.resizeBitmap(avatar, avatarHeight, avatarWidth);
			ImageView img = (ImageView)findViewById(R.id.imageViewAvatar);
			img.setImageBitmap(tmpAvatar);
			// The flag is written before the upload starts; UploadAvatar writes it again only on
			// success.
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("new_avatar_added", true);
			edit.commit();
			sendAvatarToApi();
		}
		if (requestCode == PICK_FROM_GALLERY_KITKAT) {
			File tempFile = new File(getCacheDir().getAbsolutePath(), "temp_image");
			tempFile.setReadable(true,false);
			if (data != null) {
				picUri = data.getData();
				int flags = data.getFlags();
			    // Only the read and write grant bits of the returned flags are kept before asking
			    // for a persistable permission on the document.
			    flags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION
			                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				getContentResolver().takePersistableUriPermission( picUri, flags);
				try {
					tempFile.createNewFile();
					// copy the picked document into a local file the crop activity can read
					copyAndClose(getContentResolver().openInputStream(picUri), new FileOutputStream(tempFile));
				} catch (IOException e) {
					// Without a complete copy there is nothing to crop, and the avatar stays.
					e.printStackTrace();
					return;
				}
				// The crop now reads the local copy instead of the document URI.
				picUri = Uri.fromFile(tempFile);
				performCrop();
			}
		}
	}
	
	
	/**
	 * Builds a one-item cancel list and a three-item action list inside one overlay layout.
	 * Tapping the overlay background or the cancel item hides the overlay.
	 */
	public void setupGaleryMenus() {
		final ListView closeGaleryMenuList = (ListView) findViewById(R.id.lvCloseGaleryMenu);
		final ListView galeryMenuList = (ListView) findViewById(R.id.lvGaleryMenu);
		LinearLayout galeryMenuLayout = (LinearLayout) findViewById(R.id.linLayoutGaleryMenu);
		
		galeryMenuLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout galeryMenuLayout = (LinearLayout) findViewById(R.id.linLayoutGaleryMenu);
				galeryMenuLayout.setVisibility(View.GONE);
			}
		});
		
		ArrayList<String> closeMenuItems = new ArrayList<String>();
		ArrayList<String> galeryMenuItems = new ArrayList<String>();
		
		closeMenuItems.add(getString(R.string.cancel));
		StringMenuListAdapter adapter = new StringMenuListAdapter(closeGaleryMenuList.getContext(), closeMenuItems, false, true, true);
		closeGaleryMenuList.setAdapter(adapter);
		
		closeGaleryMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
				LinearLayout galeryMenuLayout = (LinearLayout) findViewById(R.id.linLayoutGaleryMenu);
				galeryMenuLayout.setVisibility(View.GONE);
			}
		});
		galeryMenuItems.add(getString(R.string.edit_photo_avatar));
		galeryMenuItems.add(getString(R.string.choose_from_library));
		galeryMenuItems.add(getString(R.string.choose_from_camera));
		
		StringMenuListAdapter adapter2 = new StringMenuListAdapter(closeGaleryMenuList.getContext(), galeryMenuItems, true, false, true);
		galeryMenuList.setAdapter(adapter2);
		
		galeryMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
				// Position 0 ("edit photo avatar") does nothing and leaves the menu open; 1 picks
				// from the library; any other position uses the camera. In both picking cases the
				// overlay is then hidden.
				switch(position) {
					case 0:
						break;
					case 1:
						pickFromLibrary();
						LinearLayout galeryMenuLayout = (LinearLayout) findViewById(R.id.linLayoutGaleryMenu);
						galeryMenuLayout.setVisibility(View.GONE);
						break;
					default:
						pickFromCamera();
						LinearLayout galeryMenuLayout2 = (LinearLayout) findViewById(R.id.linLayoutGaleryMenu);
						galeryMenuLayout2.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Shows the overlay and both lists that setupGaleryMenus filled.
	 */
	public void showGaleryMenus() {
		LinearLayout galeryMenuLayout = (LinearLayout) findViewById(R.id.linLayoutGaleryMenu);
		final ListView closeGaleryMenuList = (ListView) findViewById(R.id.lvCloseGaleryMenu);
		final ListView galeryMenuList = (ListView) findViewById(R.id.lvGaleryMenu);

		galeryMenuLayout.setVisibility(View.VISIBLE);
		closeGaleryMenuList.setVisibility(View.VISIBLE);
		galeryMenuList.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Uses picUri, so a caller must set it first. The crop is square (aspect 1:1), scaled to 200
	 * by 200, and returns its bitmap inline. If no app handles the crop action, nothing happens
	 * and the avatar stays.
	 */
	public void performCrop() {
	    //take care of exceptions
	    try {
	        //call the standard crop action intent (the user device may not support it)
	        Intent cropIntent = new Intent("com.android.camera.action.CROP");
	        //indicate image type and Uri
	        cropIntent.setDataAndType(picUri, "image/*");
	        //set crop properties
	        cropIntent.putExtra("crop", "true");
	        //indicate aspect of desired crop
	        cropIntent.putExtra("aspectX", 1);
	        cropIntent.putExtra("aspectY", 1);
	        //indicate output X and Y
	        cropIntent.putExtra("outputX", 200);
	        cropIntent.putExtra("outputY", 200);
	        cropIntent.putExtra("scale", true);
	        //retrieve data on return
	        cropIntent.putExtra("return-data", true);
	        //start the activity - we handle returning in onActivityResult
	        startActivityForResult(cropIntent, PIC_CROP);
	    }
	    catch(ActivityNotFoundException anfe){
	    }
	}
	
	public void sendAvatarToApi() {
		// Runs the upload off the main thread; the task reads the avatar and authInfo fields as
		// they are when it runs.
		UploadAvatar uploadTask = new UploadAvatar();
		uploadTask.execute();
	}
	
	/**
	 * Copies in 1024-byte chunks until read reports no more bytes. Both streams are closed either
	 * way, and a read or write error is passed on to the caller.
	 */
	public void copyAndClose(InputStream in, OutputStream out) throws IOException {
	    try (in; out) {

	        // Each pass writes only the len bytes just read, so a 2348-byte file is copied as two
	        // full 1024-byte chunks and then the last 300 bytes, with no stale buffer bytes.
	        byte[] buf = new byte[1024];
	        int len;
	        while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
	        out.flush();

	    }
	}

	@Override
	public void onBackPressed() {
		// After a new avatar, back opens MenuActivity with the user, auth info and bitmap, and
		// CLEAR_TOP removes the activities above it. Otherwise back behaves as usual.
		if(newAvatar) {
			Intent menu = new Intent(MyAccountActivity.this, MenuActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("user", user);
			bundle.putSerializable("authinfo", authInfo);
			menu.putExtra("avatar", avatar);
			menu.putExtras(bundle);
			menu.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(menu);
			finish();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * doInBackground runs the upload on a worker thread; onPostExecute runs on the main thread and
	 * writes the preference only when the upload reports true.
	 */
	private class UploadAvatar extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
	    	return new AvatarDownloader().uploadImage(avatar, authInfo);
	    }
	    
        @Override
        protected void onProgressUpdate(Void... values) {}

        @Override
        protected void onPostExecute(Boolean result) {
        	if(result) {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("new_avatar_added", true);
				edit.commit();
        	}
        }
	}
	
	/**
	 * Used by the combined save. Failure hides the spinner and shows an alert, and the screen
	 * stays; success opens the diary.
	 */
	public final class UpdateAllRequestListener implements RequestListener<RawJson> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			if(dialog != null)
		    	dialog.dismiss();
			spinner.setVisibility(View.GONE);
			DefaultsProvider.alert(MyAccountActivity.this, MyAccountActivity.this.getString(R.string.cannot_edit_data));
		}

		@Override
		public void onRequestSuccess(RawJson result) {
			String json = result.toString();
			if (checkResult(json)) {
				SharedPreferences.Editor edit = prefs.edit();
				// The raw response is stored first and then overwritten by the serialized local
				// user below. The response stays stored only if that serialization fails.
				edit.putString("userInfo", json);
				edit.commit();	
				if(dialog != null)
			    	dialog.dismiss();
				ObjectMapper mapper = new ObjectMapper();
				try {
					json = mapper.writeValueAsString(user);
					edit.putString("userInfo", json);
					edit.commit();					
				} catch (IOException e) {
					e.printStackTrace();
				}
				//switching to diary
				Intent diary = new Intent(MyAccountActivity.this, DiaryActivity.class);
				diary.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				diary.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(diary);
			}
			spinner.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Used by the single-field Done saves. It never navigates; it only refreshes the stored and
	 * in-memory user.
	 */
	public final class UpdateUserRequestListener implements RequestListener<RawJson> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			if(dialog != null)
		    	dialog.dismiss();
			spinner.setVisibility(View.GONE);
			DefaultsProvider.alert(MyAccountActivity.this, MyAccountActivity.this.getString(R.string.cannot_edit_data));
		}

		@Override
		public void onRequestSuccess(RawJson result) {
			String json = result.toString();
			if (checkResult(json)) {
				SharedPreferences.Editor edit = prefs.edit();
				// For a non-empty body this raw response is what stays stored, and it is also
				// parsed into user below.
				edit.putString("userInfo", json);
				edit.commit();	
				if(dialog != null)
			    	dialog.dismiss();
				ObjectMapper mapper = new ObjectMapper();
				try {
					// The parsed response replaces the local user, so later edits and saves start
					// from the server's view of the profile. An empty body carries no profile; the
					// local user, which holds the value just sent, is stored instead.
					if ("".equals(json)) {
						edit.putString("userInfo", mapper.writeValueAsString(user));
						edit.commit();
					} else {
						user = mapper.readValue(json, User.class);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Hidden whether or not checkResult accepted the body, so an error toast or the login
			// screen is not covered by the spinner.
			spinner.setVisibility(View.GONE);
		}
	}
}
