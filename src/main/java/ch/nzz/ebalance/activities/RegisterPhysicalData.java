/*
 * Collects sex, height, weight and birth date on one registration screen, then writes them into
 * the User passed in under "regUser" and hands it on to RegisterPersonalPhysicalStatusActivity.
 * The Next button's alpha and clickable state work as the shared pass flag. Text watchers set up
 * in setEnableDisableButton recompute it on every keystroke, and the focus listeners and
 * validators mark bad fields with the "wrong" background and clear the flag. registerPhysicalNext
 * runs the validators again and only forwards the user if the button is still clickable
 * afterwards. A Mixpanel event is tracked on each resume, and the queue is flushed on destroy.
 */
package ch.nzz.ebalance.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import ch.nzz.ebalance.R;
import ch.nzz.ebalance.helpers.ActionBarManager;
import ch.nzz.ebalance.helpers.BackgroundPicker;
import ch.nzz.ebalance.helpers.InputFilterMinMax;
import ch.nzz.ebalance.helpers.OnIconClickListener;
import ch.nzz.ebalance.helpers.UrlBuilder;
import ch.nzz.ebalance.model.response.User;
import ch.nzz.ebalance.model.response.Weight;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Registration step that collects the user's sex, height, weight and birth date and stores them in the user's record.
 */
public class RegisterPhysicalData extends Activity implements OnIconClickListener {

    /**
     * Obtained once in onCreate; onResume and onDestroy both use it, so it must be set before the
     * first resume.
     */
    private MixpanelAPI mixpanel;
    /**
     * Alpha for the disabled Next button; it is always paired with setClickable(false), and the
     * enabled state uses alpha 1.0 with setClickable(true).
     */
    final float btnOpacityInactive = 0.2f;

    /**
     * All view lookups here depend on setContentView running first; setEnableDisableButton also
     * looks views up by id, so it must come after that call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_register_physical_data);
	mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
	String abTitle = getString(R.string.title_activity_register_physical_data);
	String abBackText = getString(R.string.ab_txt_back);
	LinearLayout abHolder = (LinearLayout) findViewById(R.id.ab_register_physical_data);
	ActionBarManager abManager = new ActionBarManager(getLayoutInflater(), abHolder);
	abManager.style(R.drawable.ic_action_previous_item, this, abBackText, abTitle);

	final EditText etSize = (EditText) findViewById(R.id.register_size_field);

	// The height field gets a min/max filter with bounds 0 and 259, passed as strings; the real
	// lower limit of above 100 is applied later by sizeValidate.
	etSize.setFilters(new InputFilter[]{new InputFilterMinMax("0", "259")});
	etSize.setRawInputType(Configuration.KEYBOARD_12KEY);

	final EditText etGevicht = (EditText) findViewById(R.id.register_gevicht_field);

	// Weight bounds 0 and 299; gevichtValidate later requires a value above 29.
	etGevicht.setFilters(new InputFilter[]{new InputFilterMinMax("0", "299")});
	etGevicht.setRawInputType(Configuration.KEYBOARD_12KEY);

	final EditText etDay = (EditText) findViewById(R.id.register_birth_day);

	etDay.setFilters(new InputFilter[]{new InputFilterMinMax("0", "31")});
	etDay.setRawInputType(Configuration.KEYBOARD_12KEY);

	final EditText etMonth = (EditText) findViewById(R.id.register_birth_month);

	etMonth.setFilters(new InputFilter[]{new InputFilterMinMax("0", "12")});
	etMonth.setRawInputType(Configuration.KEYBOARD_12KEY);

	final EditText etYear = (EditText) findViewById(R.id.register_birth_year);

	Calendar calendar = Calendar.getInstance();
	// The upper bound follows the device clock, so the filter is built with 0 and the current
	// year; the minimum-age and 1909 limits are checked in dateValidate.
	etYear.setFilters(new InputFilter[]{new InputFilterMinMax("0", "" + calendar.get(Calendar.YEAR))});
	etYear.setRawInputType(Configuration.KEYBOARD_12KEY);

	// Registers the watchers and focus listeners; it does not compute an initial button state.
	setEnableDisableButton();

	ImageView bgImage = (ImageView) findViewById(R.id.welcome_img_bg_reg2);
	bgImage.setImageResource(BackgroundPicker.chooseBlurredBackground());

	// Puts the cursor in the height field and asks the window to show the keyboard as soon as the
	// screen opens.
	etSize.requestFocus();
	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

	final Button btn = (Button) findViewById(R.id.register_physical_next);

	// Handles the keyboard's Done action on the year field, which is the last field in the entry
	// sequence.
	etYear.setOnEditorActionListener(new TextView.OnEditorActionListener() {

	    @Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {

		    // Clearing and then re-requesting focus fires the year focus listener, which calls
		    // dateValidate. Afterwards the year field holds focus again, so getCurrentFocus() has
		    // a window token for hiding the keyboard.
		    etYear.clearFocus();
		    etYear.requestFocus();
		    InputMethodManager inputManager = (InputMethodManager) RegisterPhysicalData.this.getSystemService(INPUT_METHOD_SERVICE);
		    inputManager.hideSoftInputFromWindow(RegisterPhysicalData.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		    RadioButton female = (RadioButton) findViewById(R.id.femaleRadioButton);
		    RadioButton male = (RadioButton) findViewById(R.id.maleRadioButton);
		    // If no sex is chosen yet, the radio_validation hint is shown; either radio click
		    // handler hides it again.
		    if (!female.isChecked() && !male.isChecked()) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.radio_validation);
			ll.setVisibility(View.VISIBLE);
		    }
		}
		// Returning false leaves the action unconsumed, so the editor's default Done handling
		// still runs.
		return false;
	    }
	});

	// Both typefaces are loaded from asset files; the bold one goes on the input fields and unit
	// labels, and the regular one on the button and texts.
	Typeface fontBold = Typeface.createFromAsset(getAssets(), "helveticaneuebold.ttf");
	Typeface font = Typeface.createFromAsset(getAssets(), "helveticaneue.ttf");

	// Apply the Bold Font
	etSize.setTypeface(fontBold);
	etGevicht.setTypeface(fontBold);
	etDay.setTypeface(fontBold);
	etMonth.setTypeface(fontBold);
	etYear.setTypeface(fontBold);
	btn.setTypeface(font);

	// Find the ID of the TextViews in the layout
	TextView physDataText = (TextView) findViewById(R.id.text_view_phys_data);
	TextView errorText = (TextView) findViewById(R.id.errorTxt);
	TextView physDataText2 = (TextView) findViewById(R.id.text_view_phys_data2);

	// Apply the Regular Font
	physDataText.setTypeface(font);
	errorText.setTypeface(font);
	physDataText2.setTypeface(font);

	// Find the ID of the TextViews in the layout
	TextView tvCm = (TextView) findViewById(R.id.cmSign);
	TextView tvKg = (TextView) findViewById(R.id.kgSign);

	// Apply the Bold Font
	tvCm.setTypeface(fontBold);
	tvKg.setTypeface(fontBold);

	// Tapping anywhere in the height box focuses the field and opens the keyboard. The size focus
	// listener calls performClick on this holder again, but the field already has focus by then,
	// so no new focus change loops back.
	LinearLayout sizeHolder = (LinearLayout) findViewById(R.id.size_holder);
	sizeHolder.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		etSize.requestFocus();
		etSize.performClick();
		InputMethodManager inputManager = (InputMethodManager) RegisterPhysicalData.this.getSystemService(INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(etSize, 0);
	    }
	});

	// Same behaviour for the weight box (waist_holder) and its field.
	LinearLayout waistHolder = (LinearLayout) findViewById(R.id.waist_holder);
	waistHolder.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		etGevicht.requestFocus();
		etGevicht.performClick();
		InputMethodManager inputManager = (InputMethodManager) RegisterPhysicalData.this.getSystemService(INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(etGevicht, 0);
	    }
	});

    }

    /**
     * Click handler for the male radio button. It keeps the two buttons exclusive by unchecking
     * the female one, hides the missing-sex hint, and re-evaluates Next with the same rule the
     * text watchers use.
     */
    public void onRadioButtonClickedMale(View v) {

	LinearLayout ll = (LinearLayout) findViewById(R.id.radio_validation);
	ll.setVisibility(View.GONE);
	final RadioButton female = (RadioButton) findViewById(R.id.femaleRadioButton);
	female.setChecked(false);
	final RadioButton male = (RadioButton) findViewById(R.id.maleRadioButton);
	final EditText size = (EditText) findViewById(R.id.register_size_field);
	final EditText gevicht = (EditText) findViewById(R.id.register_gevicht_field);
	final EditText day = (EditText) findViewById(R.id.register_birth_day);
	final EditText month = (EditText) findViewById(R.id.register_birth_month);
	final EditText year = (EditText) findViewById(R.id.register_birth_year);
	final Button buttonNext = (Button) findViewById(R.id.register_physical_next);
	// Next is enabled only when all five text fields are non-blank (spaces are removed before the
	// test), a sex is checked, and "year-month-day" parses strictly. Ranges, age and BMI are not
	// checked here.
	if (!size.getText().toString().replace(" ", "").equals("")
		&& !day.getText().toString().replace(" ", "").equals("")
		&& !gevicht.getText().toString().replace(" ", "").equals("")
		&& !month.getText().toString().replace(" ", "").equals("")
		&& !year.getText().toString().replace(" ", "").equals("") && (male.isChecked() || female.isChecked()) && isValidDate(year.getText().toString() + "-" + month.getText().toString() + "-"
		+ day.getText().toString())) {
	    buttonNext.setAlpha(1.0f);
	    buttonNext.setClickable(true);
	} else {
	    buttonNext.setAlpha(btnOpacityInactive);
	    buttonNext.setClickable(false);
	}

    }

    /**
     * Mirror of onRadioButtonClickedMale: unchecks male and applies the same enable rule.
     */
    public void onRadioButtonClickedFemale(View v) {

	LinearLayout ll = (LinearLayout) findViewById(R.id.radio_validation);
	ll.setVisibility(View.GONE);
	final RadioButton male = (RadioButton) findViewById(R.id.maleRadioButton);
	male.setChecked(false);
	final EditText size = (EditText) findViewById(R.id.register_size_field);
	final EditText gevicht = (EditText) findViewById(R.id.register_gevicht_field);
	final EditText day = (EditText) findViewById(R.id.register_birth_day);
	final EditText month = (EditText) findViewById(R.id.register_birth_month);
	final EditText year = (EditText) findViewById(R.id.register_birth_year);
	final Button buttonNext = (Button) findViewById(R.id.register_physical_next);
	final RadioButton female = (RadioButton) findViewById(R.id.femaleRadioButton);
	if (!size.getText().toString().replace(" ", "").equals("")
		&& !day.getText().toString().replace(" ", "").equals("")
		&& !gevicht.getText().toString().replace(" ", "").equals("")
		&& !month.getText().toString().replace(" ", "").equals("")
		&& !year.getText().toString().replace(" ", "").equals("") && (male.isChecked() || female.isChecked()) && isValidDate(year.getText().toString() + "-" + month.getText().toString() + "-"
		+ day.getText().toString())) {
	    buttonNext.setAlpha(1.0f);
	    buttonNext.setClickable(true);
	} else {
	    buttonNext.setAlpha(btnOpacityInactive);
	    buttonNext.setClickable(false);
	}

    }

    /**
     * Opens the terms page in WebPageActivity, passing the URL and the title "AGB" as extras.
     */
    public void showAgb(View v) {
	Intent intent = new Intent(this, WebPageActivity.class);
	intent.putExtra("url", UrlBuilder.getAgbUrl());
	intent.putExtra("title", "AGB");
	startActivity(intent);
    }

    /**
     * Handler for the Next button. It validates in order: date, then height and weight, then BMI.
     * Only if all pass does it copy the values into the user and start the next step.
     */
    public void registerPhysicalNext(View v) {
	// Expects the previous step to have put a serialized User under "regUser"; the same key is
	// used when passing it on.
	Bundle loadInfo = getIntent().getExtras();
	final User regUser = (User) loadInfo.getSerializable("regUser");
	final RadioButton male = (RadioButton) findViewById(R.id.maleRadioButton);
	final RadioButton female = (RadioButton) findViewById(R.id.femaleRadioButton);
	final EditText size = (EditText) findViewById(R.id.register_size_field);
	final EditText gevicht = (EditText) findViewById(R.id.register_gevicht_field);
	final EditText day = (EditText) findViewById(R.id.register_birth_day);
	final EditText month = (EditText) findViewById(R.id.register_birth_month);
	final EditText year = (EditText) findViewById(R.id.register_birth_year);
	final Button buttonNext = (Button) findViewById(R.id.register_physical_next);

	// dateValidate runs first so the button's clickable flag reflects the date and age rules
	// before it is tested below.
	dateValidate();

	// Because && short-circuits, an invalid height means gevichtValidate does not run, and the
	// weight box is not marked on this click.
	if (sizeValidate() && gevichtValidate()) {
	    // checkBmi needs both fields to parse; that holds here because both validators have just
	    // confirmed they are non-empty numbers.
	    if (checkBmi()) {
		TextView errorText = (TextView) findViewById(R.id.errorTxt);
		errorText.setVisibility(View.INVISIBLE);

		if (!year.getText().toString().equals("")) {
		    if (male.isChecked()) {
			regUser.setSex("m");
		    } else if (female.isChecked()) {
			regUser.setSex("f");
		    }

		    // A comma is replaced with a dot so "175,5" parses as 175.5.
		    regUser.setHeight(Float.parseFloat(size.getText().toString().replace(',', '.')));

		    // Start and current weight are both set to the single value entered now.
		    Weight weight = new Weight();
		    weight.setStart(Float.parseFloat(gevicht.getText().toString().replace(',', '.')));
		    weight.setCurrent(Float.parseFloat(gevicht.getText().toString().replace(',', '.')));
		    regUser.setWeight(weight);
		    // Month and day are left-padded to two digits, e.g. month "3" and day "7" become "03"
		    // and "07".
		    String mnth = "";
		    if (!month.getText().toString().replace(" ", "").equals("")) {
			if (month.getText().toString().replace(" ", "").length() == 1) {
			    mnth = "0" + month.getText().toString().replace(" ", "");
			} else {
			    mnth = month.getText().toString().replace(" ", "");
			}
		    }
		    String strDate = "";
		    if (!day.getText().toString().replace(" ", "").equals("")) {
			if (day.getText().toString().replace(" ", "").length() == 1) {
			    strDate = "0" + day.getText().toString().replace(" ", "");
			} else {
			    strDate = day.getText().toString().replace(" ", "");
			}
		    }

		    // Final gate: the validators above may have just cleared the clickable flag, so only a
		    // fully valid form passes.
		    if (buttonNext.isClickable()) {

			// With year 1985 this gives "1985-03-07T00:00:00.000Z", a UTC midnight timestamp
			// string.
			String birthdayDate = year.getText().toString() + "-" + mnth + "-" + strDate + "T00:00:00.000Z";

			Log.d("Birth Date: ***", birthdayDate);

			regUser.setBirthdate(birthdayDate);
			Intent intent = new Intent(this, RegisterPersonalPhysicalStatusActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("regUser", regUser);
			intent.putExtras(bundle);
			startActivity(intent);
		    }
		} else {
		    // Reached only when the year text is empty; Next is disabled.
		    buttonNext.setAlpha(btnOpacityInactive);
		    buttonNext.setClickable(false);
		}
	    } else {

		// Shown when the BMI is below 20; both the height and weight boxes are marked wrong.
		// Typing in either field resets them through the watchers.
		TextView errorText = (TextView) findViewById(R.id.errorTxt);
		errorText.setVisibility(View.VISIBLE);
		errorText.setText(getString(R.string.bmi_under_20));
		LinearLayout sizeh = (LinearLayout) findViewById(R.id.size_holder);
		LinearLayout waisth = (LinearLayout) findViewById(R.id.waist_holder);
		sizeh.setBackgroundResource(R.drawable.round_gray_textfield_wrong);
		waisth.setBackgroundResource(R.drawable.round_gray_textfield_wrong);

	    }
	}
    }

    /**
     * Attaches a TextWatcher and a focus listener to each of the five fields. Each watcher resets
     * its own field's error background and recomputes Next from the other fields.
     */
    public void setEnableDisableButton() {
	final RadioButton male = (RadioButton) findViewById(R.id.maleRadioButton);
	final RadioButton female = (RadioButton) findViewById(R.id.femaleRadioButton);
	final EditText size = (EditText) findViewById(R.id.register_size_field);
	final EditText gevicht = (EditText) findViewById(R.id.register_gevicht_field);
	final EditText day = (EditText) findViewById(R.id.register_birth_day);
	final EditText month = (EditText) findViewById(R.id.register_birth_month);
	final EditText year = (EditText) findViewById(R.id.register_birth_year);
	final Button buttonNext = (Button) findViewById(R.id.register_physical_next);

	final TextView tvCm = (TextView) findViewById(R.id.cmSign);
	final TextView tvKg = (TextView) findViewById(R.id.kgSign);

	final LinearLayout sizeHolder = (LinearLayout) findViewById(R.id.size_holder);
	final LinearLayout waisteHolder = (LinearLayout) findViewById(R.id.waist_holder);

	size.addTextChangedListener(new TextWatcher() {

	    public void afterTextChanged(Editable s) {

	    }

	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	    // Any change in height clears the wrong-state background of both boxes, because the BMI
	    // error marks both.
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
		sizeHolder.setBackgroundResource(R.drawable.round_gray_textfield);
		waisteHolder.setBackgroundResource(R.drawable.round_gray_textfield);
		// While the field is empty, the unit label shows the height hint text instead of "cm".
		if (s.toString().replace(" ", "").equals("")) {
		    buttonNext.setAlpha(btnOpacityInactive);
		    buttonNext.setClickable(false);
		    tvCm.setText(R.string.activity_register_phys_data_height);
		} else {
		    tvCm.setText(R.string.cm_sign);
		    // The current field is already known to be non-blank, so only the other four fields,
		    // the sex and the date are checked.
		    if (!gevicht.getText().toString().replace(" ", "").equals("")
			    && !day.getText().toString().replace(" ", "").equals("")
			    && !month.getText().toString().replace(" ", "").equals("")
			    && !year.getText().toString().replace(" ", "").equals("")
			    && (male.isChecked() || female.isChecked()) && isValidDate(year.getText().toString() + "-" + month.getText().toString() + "-" + day.getText().toString())) {
			buttonNext.setAlpha(1.0f);
			buttonNext.setClickable(true);
		    } else {
			buttonNext.setAlpha(btnOpacityInactive);
			buttonNext.setClickable(false);
		    }
		}
	    }
	});
	gevicht.addTextChangedListener(new TextWatcher() {

	    public void afterTextChanged(Editable s) {

	    }

	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	    // Same as the height watcher: it resets both boxes and swaps the unit label between the
	    // weight hint and "kg".
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
		waisteHolder.setBackgroundResource(R.drawable.round_gray_textfield);
		sizeHolder.setBackgroundResource(R.drawable.round_gray_textfield);
		if (s.toString().replace(" ", "").equals("")) {
		    buttonNext.setAlpha(btnOpacityInactive);
		    buttonNext.setClickable(false);
		    tvKg.setText(R.string.activity_register_phys_data_weight);
		} else {
		    tvKg.setText(R.string.kg_sign);
		    if (!size.getText().toString().replace(" ", "").equals("") && !day.getText().toString().replace(" ", "").equals("") && !month.getText().toString().replace(" ", "").equals("")
			    && !year.getText().toString().replace(" ", "").equals("")
			    && (male.isChecked() || female.isChecked()) && isValidDate(year.getText().toString() + "-" + month.getText().toString() + "-" + day.getText().toString())) {
			buttonNext.setAlpha(1.0f);
			buttonNext.setClickable(true);
		    } else {
			buttonNext.setAlpha(btnOpacityInactive);
			buttonNext.setClickable(false);
		    }

		}
	    }
	});

	day.addTextChangedListener(new TextWatcher() {

	    public void afterTextChanged(Editable s) {

	    }

	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	    // Changing any date part resets all three date backgrounds, since dateValidate may have
	    // marked several of them.
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
		day.setBackgroundResource(R.drawable.round_gray_textfield);
		month.setBackgroundResource(R.drawable.round_gray_textfield);
		year.setBackgroundResource(R.drawable.round_gray_textfield);
		if (s.toString().replace(" ", "").equals("")) {
		    buttonNext.setAlpha(btnOpacityInactive);
		    buttonNext.setClickable(false);
		} else if (!size.getText().toString().replace(" ", "").equals("") && !gevicht.getText().toString().replace(" ", "").equals("") && !month.getText().toString().replace(" ", "").equals("")
			&& !year.getText().toString().replace(" ", "").equals("")
			&& (male.isChecked() || female.isChecked()) && isValidDate(year.getText().toString() + "-" + month.getText().toString() + "-" + day.getText().toString())) {
		    buttonNext.setAlpha(1.0f);
		    buttonNext.setClickable(true);
		} else {
		    buttonNext.setAlpha(btnOpacityInactive);
		    buttonNext.setClickable(false);
		}

		// Auto-advance: a second day digit moves focus to the month field, e.g. typing "1" then
		// "2".
		if (day.getText().length() == 2) {
		    month.requestFocus();
		}
	    }
	});

	month.addTextChangedListener(new TextWatcher() {

	    public void afterTextChanged(Editable s) {

	    }

	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	    public void onTextChanged(CharSequence s, int start, int before, int count) {
		day.setBackgroundResource(R.drawable.round_gray_textfield);
		month.setBackgroundResource(R.drawable.round_gray_textfield);
		year.setBackgroundResource(R.drawable.round_gray_textfield);
		if (s.toString().replace(" ", "").equals("")) {
		    buttonNext.setAlpha(btnOpacityInactive);
		    buttonNext.setClickable(false);
		} else if (!size.getText().toString().replace(" ", "").equals("") && !gevicht.getText().toString().replace(" ", "").equals("") && !day.getText().toString().replace(" ", "").equals("")
			&& !year.getText().toString().replace(" ", "").equals("")
			&& (male.isChecked() || female.isChecked()) && isValidDate(year.getText().toString() + "-" + month.getText().toString() + "-" + day.getText().toString())) {
		    buttonNext.setAlpha(1.0f);
		    buttonNext.setClickable(true);
		} else {
		    buttonNext.setAlpha(btnOpacityInactive);
		    buttonNext.setClickable(false);
		}

		// A second month digit moves focus to the year field.
		if (month.getText().length() == 2) {
		    year.requestFocus();
		}

	    }
	});

	year.addTextChangedListener(new TextWatcher() {

	    public void afterTextChanged(Editable s) {

	    }

	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	    public void onTextChanged(CharSequence s, int start, int before, int count) {
		day.setBackgroundResource(R.drawable.round_gray_textfield);
		month.setBackgroundResource(R.drawable.round_gray_textfield);
		year.setBackgroundResource(R.drawable.round_gray_textfield);
		if (s.toString().replace(" ", "").equals("")) {
		    buttonNext.setAlpha(btnOpacityInactive);
		    buttonNext.setClickable(false);
		} else if (!size.getText().toString().replace(" ", "").equals("") && !gevicht.getText().toString().replace(" ", "").equals("") && !day.getText().toString().replace(" ", "").equals("")
			&& !month.getText().toString().replace(" ", "").equals("") && (male.isChecked() || female.isChecked()) && isValidDate(year.getText().toString() + "-" + month.getText().toString()
				+ "-" + day.getText().toString())) {
		    buttonNext.setAlpha(1.0f);
		    buttonNext.setClickable(true);
		} else {
		    buttonNext.setAlpha(btnOpacityInactive);
		    buttonNext.setClickable(false);
		}

		// A four-digit year ends entry. The focus check is needed because hiding the keyboard uses
		// the focused view's window token.
		if (year.getText().length() == 4 && getCurrentFocus() != null) {
		    InputMethodManager inputManager = (InputMethodManager) RegisterPhysicalData.this.getSystemService(INPUT_METHOD_SERVICE);
		    inputManager.hideSoftInputFromWindow(RegisterPhysicalData.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		    RadioButton female = (RadioButton) findViewById(R.id.femaleRadioButton);
		    RadioButton male = (RadioButton) findViewById(R.id.maleRadioButton);
		    // This also runs after dateValidate itself rewrites a two-digit year to four digits
		    // via setText. On that second pass the year is no longer below 100, so no further
		    // rewrite happens.
		    dateValidate();
		    if (!(female.isChecked() || male.isChecked())) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.radio_validation);
			ll.setVisibility(View.VISIBLE);
		    }
		}
	    }
	});

	// Losing focus runs sizeValidate. Gaining focus clears the mark and clicks the holder, which
	// shows the keyboard for the field.
	size.setOnFocusChangeListener(new View.OnFocusChangeListener() {

	    @Override
	    public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
		    sizeValidate();
		} else {
		    LinearLayout sizeHolder = (LinearLayout) findViewById(R.id.size_holder);
		    sizeHolder.setBackgroundResource(R.drawable.round_gray_textfield);
		    sizeHolder.performClick();
		}
	    }
	});

	gevicht.setOnFocusChangeListener(new View.OnFocusChangeListener() {

	    @Override
	    public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
		    gevichtValidate();
		} else {
		    LinearLayout waisteHolder = (LinearLayout) findViewById(R.id.waist_holder);
		    waisteHolder.setBackgroundResource(R.drawable.round_gray_textfield);
		    waisteHolder.performClick();
		}
	    }
	});
	// Runs dateValidate on both gaining and losing focus, but only once day, month and year are
	// all filled, so partial dates are not marked early.
	day.setOnFocusChangeListener(new View.OnFocusChangeListener() {

	    @Override
	    public void onFocusChange(View v, boolean hasFocus) {
		if (!(year.getText().toString().replace(" ", "").equals("")) && !(month.getText().toString().replace(" ",
			"").equals("")) && !(day.getText().toString().replace(" ", "").equals(""))) {
		    dateValidate();
		}
	    }
	});
	month.setOnFocusChangeListener(new View.OnFocusChangeListener() {

	    @Override
	    public void onFocusChange(View v, boolean hasFocus) {
		if (!(year.getText().toString().replace(" ", "").equals("")) && !(day.getText().toString().replace(" ",
			"").equals("")) && !(month.getText().toString().replace(" ", "").equals(""))) {
		    dateValidate();
		}
	    }
	});
	// Losing focus always validates, which marks empty date fields as wrong. Gaining focus
	// validates only if a year is present.
	year.setOnFocusChangeListener(new View.OnFocusChangeListener() {

	    @Override
	    public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
		    dateValidate();
		} else if (!(year.getText().toString().replace(" ", "").equals(""))) {
		    dateValidate();
		}
	    }
	});

    }

    /**
     * Returns true only for a non-blank height above 100. An empty field is marked wrong but
     * leaves the button as it is; a value of 100 or less also disables Next.
     */
    public boolean sizeValidate() {
	boolean valid = false;
	LinearLayout sizeHolder = (LinearLayout) findViewById(R.id.size_holder);
	EditText size = (EditText) findViewById(R.id.register_size_field);
	Button buttonNext = (Button) findViewById(R.id.register_physical_next);

	if (!size.getText().toString().replace(" ", "").equals("")) {
	    // Example: "100" fails because the test is strictly greater; "101" and "180,5" pass.
	    if (!(Float.parseFloat(size.getText().toString().replace(',', '.')) > 100)) {
		buttonNext.setAlpha(btnOpacityInactive);
		buttonNext.setClickable(false);
		sizeHolder.setBackgroundResource(R.drawable.round_gray_textfield_wrong);
	    } else
		valid = true;

	} else {
	    sizeHolder.setBackgroundResource(R.drawable.round_gray_textfield_wrong);
	}
	return valid;
    }

    /**
     * Same scheme as sizeValidate with a threshold of 29: "29" fails and "30" passes.
     */
    public boolean gevichtValidate() {
	boolean valid = false;
	LinearLayout waisteHolder = (LinearLayout) findViewById(R.id.waist_holder);
	EditText gevicht = (EditText) findViewById(R.id.register_gevicht_field);
	Button buttonNext = (Button) findViewById(R.id.register_physical_next);
	if (!gevicht.getText().toString().replace(" ", "").equals("")) {
	    if (!(Float.parseFloat(gevicht.getText().toString().replace(',', '.')) > 29)) {
		buttonNext.setAlpha(btnOpacityInactive);
		buttonNext.setClickable(false);
		waisteHolder.setBackgroundResource(R.drawable.round_gray_textfield_wrong);
	    } else
		valid = true;
	} else {
	    waisteHolder.setBackgroundResource(R.drawable.round_gray_textfield_wrong);
	}

	return valid;

    }

    /**
     * Marks empty date parts and expands two-digit years. It then applies the 1909 floor and the
     * 18-year age rule, and checks that the full date exists. This is the only place that
     * re-enables Next after the date and age checks.
     */
    public void dateValidate() {
	final EditText day = (EditText) findViewById(R.id.register_birth_day);
	final EditText month = (EditText) findViewById(R.id.register_birth_month);
	final EditText year = (EditText) findViewById(R.id.register_birth_year);
	Button buttonNext = (Button) findViewById(R.id.register_physical_next);
	RadioButton male = (RadioButton) findViewById(R.id.maleRadioButton);
	RadioButton female = (RadioButton) findViewById(R.id.femaleRadioButton);
	EditText size = (EditText) findViewById(R.id.register_size_field);
	EditText gevicht = (EditText) findViewById(R.id.register_gevicht_field);

	boolean empty = false;
	boolean validDate = false;

	// Each empty part is marked separately, so several parts can be flagged at once; empty blocks
	// the date check below.
	if (day.getText().toString().replace(" ", "").equals("")) {
	    day.setBackgroundResource(R.drawable.round_gray_textfield_wrong);
	    buttonNext.setAlpha(btnOpacityInactive);
	    buttonNext.setClickable(false);
	    empty = true;
	}

	if (month.getText().toString().replace(" ", "").equals("")) {
	    month.setBackgroundResource(R.drawable.round_gray_textfield_wrong);
	    buttonNext.setAlpha(btnOpacityInactive);
	    buttonNext.setClickable(false);
	    empty = true;
	}

	if (year.getText().toString().replace(" ", "").equals("")) {
	    year.setBackgroundResource(R.drawable.round_gray_textfield_wrong);
	    buttonNext.setAlpha(btnOpacityInactive);
	    buttonNext.setClickable(false);
	    empty = true;
	}

	// Expand two-digit years: 30-99 become 19xx, 0-29 become 20xx
	if (!year.getText().toString().replace(" ", "").equals("")) {
	    if ((Integer.parseInt(year.getText().toString()) < 100) && (Integer.parseInt(year.getText().toString()) > 29)) {
		// Example: "85" becomes "1985". The setText call fires the year watcher, which may call
		// this method again with the four-digit value.
		String newYear = "19" + year.getText().toString();
		year.setText(newYear);
		year.clearFocus();
	    }

	    if ((Integer.parseInt(year.getText().toString()) <= 29) && (Integer.parseInt(year.getText().toString()) >= 0)) {
		String newYear;
		String oldYear;
		// Example: "5" is padded to "05" and becomes "2005"; "15" becomes "2015"; "0" becomes
		// "2000".
		if (Integer.parseInt(year.getText().toString()) <= 9) {
		    oldYear = "0" + Integer.parseInt(year.getText().toString());
		} else {
		    oldYear = year.getText().toString();
		}
		newYear = "20" + oldYear;

		year.setText(newYear);
		year.clearFocus();
	    }
	}

	// Age counts whole calendar years only; day and month do not affect it.
	Calendar calendar = Calendar.getInstance();

	// Example: with the current year Y, a birth year of Y-17 gives 17, which is below 18 and
	// rejected; Y-18 passes. Any year up to 1909 is rejected regardless.
	if (!year.getText().toString().equals(""))
	    if ((Integer.parseInt(year.getText().toString()) <= 1909) || ((calendar.get(Calendar.YEAR)) - (Integer.parseInt(year.getText().toString())) < 18)) {
		TextView errorText = (TextView) findViewById(R.id.errorTxt);

		// The age message takes priority. If only the 1909 floor fails, the error text is hidden
		// and just the year box is marked.
		if ((calendar.get(Calendar.YEAR)) - (Integer.parseInt(year.getText().toString())) < 18) {
		    errorText.setVisibility(View.VISIBLE);
		    errorText.setText(getString(R.string.eighteen_years));
		    day.setBackgroundResource(R.drawable.round_gray_textfield_wrong);
		    month.setBackgroundResource(R.drawable.round_gray_textfield_wrong);
		} else {
		    errorText.setVisibility(View.INVISIBLE);
		}
		buttonNext.setAlpha(btnOpacityInactive);
		buttonNext.setClickable(false);
		year.setBackgroundResource(R.drawable.round_gray_textfield_wrong);
	    }

	if (!empty) {
	    // Values are joined without padding, e.g. "1985-3-7"; isValidDate accepts single-digit
	    // parts.
	    if ((isValidDate(year.getText().toString() + "-" + month.getText().toString() + "-" + day.getText().toString()))) {
		validDate = true;
	    } else {
		// For a complete four-digit year, an impossible date marks the day as wrong.
		if (year.getText().toString().length() == 4) {
		    day.setBackgroundResource(R.drawable.round_gray_textfield_wrong);
		}
		// A February day above 28 that failed validation marks both day and year, because whether
		// the 29th exists depends on the year: "2001-2-29" fails, while "2000-2-29" is valid and
		// never gets here.
		if (Integer.parseInt(month.getText().toString()) == 2 && Integer.parseInt(day.getText().toString()) > 28) {
		    day.setBackgroundResource(R.drawable.round_gray_textfield_wrong);
		    year.setBackgroundResource(R.drawable.round_gray_textfield_wrong);
		}
	    }
	}

	// The button is enabled only when nothing is empty, the date is real, height, weight and sex
	// are present, the year is after 1909 and the year difference is over 17. Otherwise the state
	// set earlier is kept.
	if (!empty && validDate && !size.getText().toString().replace(" ", "").equals("")
		&& !gevicht.getText().toString().replace(" ", "").equals("") && (male.isChecked() || female.isChecked())
		&& (Integer.parseInt(year.getText().toString()) > 1909) && (calendar.get(Calendar.YEAR))
		- (Integer.parseInt(year.getText().toString())) > 17) {
	    buttonNext.setAlpha(1.0f);
	    buttonNext.setClickable(true);
	}

    }

    /**
     * Strict parse with leniency off, so overflow such as "2001-2-30" throws instead of rolling
     * over into March. Returns false on ParseException.
     */
    public static boolean isValidDate(String inDate) {

	boolean valid = false;
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	// With lenient parsing, an overflowing day or month would roll into the next month or year and
	// the method would report a valid date.
	dateFormat.setLenient(false);
	try {
	    dateFormat.parse(inDate.trim());
	    valid = true;
	} catch (ParseException pe) {
	    valid = false;
	}
	return valid;
    }

    /**
     * Computes weight in kg divided by height in metres squared, and passes when the result is at
     * least 20.
     */
    public boolean checkBmi() {

	EditText height = (EditText) findViewById(R.id.register_size_field);
	EditText weight = (EditText) findViewById(R.id.register_gevicht_field);
	// Example: 180 cm and 70 kg gives 70 / 3.24 ≈ 21.6, which passes; 180 cm and 60 kg gives about
	// 18.5, which fails.
	double hh = Double.parseDouble(height.getText().toString().replace(',', '.'));
	double ww = Double.parseDouble(weight.getText().toString().replace(',', '.'));
	// BMI
	return (ww / ((hh / 100.0) * (hh / 100.0))) >= 20.0;

    }

    /**
     * Runs on first show and every time the user returns from the next step, so the event can be
     * tracked more than once per visit.
     */
    @Override
    protected void onResume() {
	super.onResume();
	// Replaces the default transition with the register enter and leave animations.
	overridePendingTransition(R.anim.animation_enter_register, R.anim.animation_leave_register);
	JSONObject props = new JSONObject();

	// Sends the event with an empty property object.
	mixpanel.track("Register Measurements", props);
    }

    /**
     * Listener method handed to ActionBarManager.style in onCreate; routing it through
     * onBackPressed makes the icon and the system back button behave the same.
     */
    @Override
    public void onIconClick() {
	// back was clicked
	onBackPressed();
    }

    @Override
    protected void onDestroy() {
	// Flush the mixpanel queue before the activity is destroyed
	mixpanel.flush();

	super.onDestroy();
    }
}
