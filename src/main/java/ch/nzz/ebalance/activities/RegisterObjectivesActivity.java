/*
 * Registration step that asks for a target weight and a number of weeks, then passes the "regUser"
 * on to the overview screen. One text watcher shared by both fields keeps the Next button inactive
 * until both hold a value. registerObjectivesNext checks the target against the user's current
 * weight and height, writes the target weight and target date into the user, and forwards it.
 * onResume replays the register animations and tracks a view event every time the screen returns,
 * and the back icon in the action bar acts like the back key.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.nzz.ebalance.R;
import ch.nzz.ebalance.helpers.ActionBarManager;
import ch.nzz.ebalance.helpers.BackgroundPicker;
import ch.nzz.ebalance.helpers.InputFilterMinMax;
import ch.nzz.ebalance.helpers.OnIconClickListener;
import ch.nzz.ebalance.model.response.User;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Registration step for the objective: a target weight and the number of weeks to reach it. They
 * are stored as weight.target and weight.targetDate on the "regUser" passed along.
 */
public class RegisterObjectivesActivity extends Activity implements OnIconClickListener {

    /**
     * Alpha of the Next button while it is not clickable.
     */
    final float btnOpacityInactive = 0.2f;
    private MixpanelAPI mixpanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_objectives);

        String abTitle = getString(R.string.title_activity_register_objectives);
        String abBackText = getString(R.string.ab_txt_back);
        LinearLayout abHolder = (LinearLayout) findViewById(R.id.ab_register_objectives);
        ActionBarManager abManager = new ActionBarManager(getLayoutInflater(), abHolder);
        // Passing this as the listener routes taps on the back icon to onIconClick.
        abManager.style(R.drawable.ic_action_previous_item, this, abBackText, abTitle);

        mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");

        ImageView img = (ImageView) findViewById(R.id.welcome_img_bg_reg4);
        img.setImageResource(BackgroundPicker.chooseBlurredBackground());

        final EditText kilograms = (EditText) findViewById(R.id.register_objectives_kilograms_field);
        // The filter is given the bounds 0 and 299 for kilograms; the weeks field below gets 1 and
        // 99.
        kilograms.setFilters(new InputFilter[]{new InputFilterMinMax("0", "299")});
        kilograms.setRawInputType(Configuration.KEYBOARD_12KEY);
        final EditText weeks = (EditText) findViewById(R.id.register_objectives_weeks_field);
        weeks.setFilters(new InputFilter[]{new InputFilterMinMax("1", "99")});
        weeks.setRawInputType(Configuration.KEYBOARD_12KEY);

        final Button buttonNext = (Button) findViewById(R.id.register_physical_obj_next);
        // Both fields start empty, so Next starts dimmed and not clickable until the watcher finds
        // both filled.
        buttonNext.setAlpha(btnOpacityInactive);
        buttonNext.setClickable(false);
        final TextView errorText = (TextView) findViewById(R.id.errorText);
        final LinearLayout weightHolder = (LinearLayout) findViewById(R.id.target_weight_holder);

        // Next is enabled only while both fields hold a value; any edit clears the error.
        TextWatcher watcher = new TextWatcher() {
            // Any edit hides the error and restores the gray field background, undoing what
            // registerObjectivesNext sets on a failed check.
            public void afterTextChanged(Editable s) {
                errorText.setVisibility(View.INVISIBLE);
                weightHolder.setBackgroundResource(R.drawable.round_gray_textfield);
                // Spaces are removed before the empty check, so a field holding only " " counts as
                // empty and keeps Next disabled.
                boolean filled = !kilograms.getText().toString().replace(" ", "").equals("") && !weeks.getText().toString().replace(" ", "").equals("");
                buttonNext.setAlpha(filled ? 1.0f : btnOpacityInactive);
                buttonNext.setClickable(filled);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        // Both fields share one watcher, so an edit in either one rechecks both.
        kilograms.addTextChangedListener(watcher);
        weeks.addTextChangedListener(watcher);

        Typeface font = Typeface.createFromAsset(getAssets(), "helveticaneue.ttf");
        Typeface fontBold = Typeface.createFromAsset(getAssets(), "helveticaneuebold.ttf");
        ((TextView) findViewById(R.id.text_view_obj1)).setTypeface(font);
        ((TextView) findViewById(R.id.text_view_obj2)).setTypeface(font);
        ((TextView) findViewById(R.id.kgSignObj)).setTypeface(fontBold);
        ((TextView) findViewById(R.id.WochenSignObj)).setTypeface(fontBold);
        kilograms.setTypeface(fontBold);
        weeks.setTypeface(fontBold);
        errorText.setTypeface(font);
        buttonNext.setTypeface(font);
    }

    /**
     * The target weight must lie below the current weight and keep the BMI at 20 or above, the
     * limit RegisterPhysicalData sets. The target date is today plus the weeks, written like the
     * birth date, e.g. "2015-06-01T00:00:00.000Z".
     */
    public void registerObjectivesNext(View v) {
        // The user is taken from the extras on each tap, and the target values written below
        // travel only in the new intent.
        User regUser = (User) getIntent().getExtras().getSerializable("regUser");
        EditText kilograms = (EditText) findViewById(R.id.register_objectives_kilograms_field);
        EditText weeks = (EditText) findViewById(R.id.register_objectives_weeks_field);
        TextView errorText = (TextView) findViewById(R.id.errorText);

        // The comma is replaced so that a decimal comma such as "72,5" parses as 72.5.
        float target = Float.parseFloat(kilograms.getText().toString().replace(',', '.'));
        // The height is divided by 100, so for example 180 becomes 1.8 before it is squared for
        // the BMI.
        double heightInMetres = regUser.getHeight() / 100.0;
        String error = null;
        // The checks run in order, so a target that is not below the current weight reports that
        // error even when its BMI would also be too low.
        if (target >= regUser.getWeight().getCurrent()) {
            error = getString(R.string.register_weight_restr_txt);
        } else if (target / (heightInMetres * heightInMetres) < 20.0) {
            error = getString(R.string.bmi_restriction_too_low_after);
        }

        if (error != null) {
            errorText.setText(error);
            errorText.setVisibility(View.VISIBLE);
            // The field stays red until the next edit, when the watcher resets it.
            findViewById(R.id.target_weight_holder).setBackgroundResource(R.drawable.round_gray_textfield_wrong);
        } else {
            Calendar calendar = Calendar.getInstance();
            // The weeks are parsed as a float and truncated, so "3,5" becomes 3.5 and then adds 3
            // weeks to today.
            calendar.add(Calendar.WEEK_OF_YEAR, (int) Float.parseFloat(weeks.getText().toString().replace(',', '.')));
            regUser.getWeight().setTarget(target);
            // The target date uses the same midnight literal as the other date strings, with the
            // day taken from the local calendar.
            regUser.getWeight().setTargetDate(new SimpleDateFormat("yyyy-MM-dd'T00:00:00.000Z'").format(calendar.getTime()));

            Intent intent = new Intent(this, RegisterInfoOverviewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("regUser", regUser);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the register animations also apply when the user comes back to
        // this step.
        overridePendingTransition(R.anim.animation_enter_register, R.anim.animation_leave_register);

        JSONObject props = new JSONObject();
        // An empty property object is sent, so the event carries only its name.
        mixpanel.track("Register Objectives", props);
    }

    @Override
    public void onIconClick() {
        onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Sends the queued events before the activity goes away.
        mixpanel.flush();
        super.onDestroy();
    }
}
