/*
 * First registration screen, collecting a first and last name. The Next button starts dimmed and
 * unclickable; text watchers on both fields enable it only while both hold something other than
 * spaces, and focus and Done-key listeners mark an empty field with an error background. nextStep
 * packs the names into a new User and starts RegisterPhysicalData with it. Each resume plays the
 * registration animation and tracks a Mixpanel event, and the client is flushed on destroy.
 */
package ch.nzz.ebalance.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.nzz.ebalance.R;
import ch.nzz.ebalance.helpers.ActionBarManager;
import ch.nzz.ebalance.helpers.BackgroundPicker;
import ch.nzz.ebalance.helpers.OnIconClickListener;
import ch.nzz.ebalance.model.response.User;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

public class RegisterActivity extends Activity implements OnIconClickListener {

    /**
     * Alpha of the Next button while it is disabled; 1 is used once it is enabled.
     */
    final float btnOpacityInactive = 0.2f;
    /**
     * Client used to send the screen event in onResume; flushed in onDestroy so queued events go
     * out.
     */
    private MixpanelAPI mixpanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        String abTitle = getString(R.string.title_activity_register);
        String abBackText = getString(R.string.ab_txt_back);
        LinearLayout abHolder = (LinearLayout) findViewById(R.id.ab_register);
        ActionBarManager abManager = new ActionBarManager(getLayoutInflater(), abHolder);
        abManager.style(R.drawable.ic_action_previous_item, this, abBackText, abTitle);

        mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");

        final EditText fnameEt = (EditText) findViewById(R.id.fname_register_field);
        final EditText lnameEt = (EditText) findViewById(R.id.lname_register_field);
        final Button btn = (Button) findViewById(R.id.next_register_button);
        // The button starts inactive; the text watchers make it active once both names are typed.
        btn.setAlpha(btnOpacityInactive);
        btn.setClickable(false);
        // Watchers are attached after the disabled state is set, so the button only changes once
        // the user types.
        setEnableDisableButton(fnameEt, lnameEt, btn);

        ImageView img = (ImageView) findViewById(R.id.welcome_img_bg_reg);
        img.setImageResource(BackgroundPicker.chooseBlurredBackground());

        lnameEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the Done key is handled: an empty last name is marked with the error
                // background, and the button is clicked only when it is enabled, so Done cannot
                // skip past a disabled button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    if (lnameEt.getText().toString()
                            .length() == 0) {
                        lnameEt
                                .setBackgroundResource(R.drawable.round_gray_textfield_wrong);
                    }

                    if (btn.isClickable()) {
                        btn.performClick();
                    }
                }
                // Returning false leaves the action unconsumed, so the keyboard's default Done
                // handling still runs.
                return false;
            }
        });

        // Gaining focus restores the normal background; losing it with no text sets the error
        // background. A field of only spaces is not marked here, although the button treats it as
        // empty.
        fnameEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    fnameEt.setBackgroundResource(R.drawable.round_gray_textfield);
                } else {
                    if (fnameEt.getText().toString()
                            .length() == 0) {
                        fnameEt
                                .setBackgroundResource(R.drawable.round_gray_textfield_wrong);
                    }
                }
            }
        });

        // Same focus rule as the first-name field.
        lnameEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    lnameEt.setBackgroundResource(R.drawable.round_gray_textfield);
                } else {
                    if (lnameEt.getText().toString()
                            .length() == 0) {
                        lnameEt
                                .setBackgroundResource(R.drawable.round_gray_textfield_wrong);
                    }
                }
            }
        });
        TextView tv = (TextView) findViewById(R.id.register_title_info_text);
        // Both fonts are loaded from the app assets on each create: regular for the title and
        // button, bold for the two inputs.
        Typeface font = Typeface.createFromAsset(getAssets(),
                "helveticaneue.ttf");
        Typeface fontBold = Typeface.createFromAsset(getAssets(),
                "helveticaneuebold.ttf");

        tv.setTypeface(font);
        fnameEt.setTypeface(fontBold);
        lnameEt.setTypeface(fontBold);
        btn.setTypeface(font);

    }

    /**
     * Both watchers apply one rule from either side: the button is enabled only when neither field
     * is empty after removing spaces. Example: first "Ann" and last "  " gives "" after replace,
     * so the button stays at 0.2 alpha and unclickable; typing "Lee" enables it. Only the space
     * character is removed, so a tab counts as content.
     */
    public void setEnableDisableButton(final EditText firstName, final EditText lastName, final Button buttonNext) {

        firstName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The edited text comes from s, while the other field is read directly, since each
            // watcher sees only its own field.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().replace(" ", "").equals("")) {
                    buttonNext.setAlpha(btnOpacityInactive);
                    buttonNext.setClickable(false);
                } else {
                    if (lastName.getText().toString().replace(" ", "").equals("")) {
                        buttonNext.setAlpha(btnOpacityInactive);
                        buttonNext.setClickable(false);
                    } else {
                        buttonNext.setAlpha(1F);
                        buttonNext.setClickable(true);
                    }
                }
            }
        });

        lastName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().replace(" ", "").equals("")) {
                    buttonNext.setAlpha(btnOpacityInactive);
                    buttonNext.setClickable(false);
                } else {
                    if (firstName.getText().toString().replace(" ", "").equals("")) {
                        buttonNext.setAlpha(btnOpacityInactive);
                        buttonNext.setClickable(false);
                    } else {
                        buttonNext.setAlpha(1F);
                        buttonNext.setClickable(true);
                    }
                }
            }
        });
    }

    /**
     * Reads both fields again and copies their text unchanged, outer spaces included, into a new
     * User, which RegisterPhysicalData receives as the serializable "regUser" extra.
     */
    public void nextStep(View v) {

        User regUser = new User();
        final EditText fnameEt = (EditText) findViewById(R.id.fname_register_field);
        final EditText lnameEt = (EditText) findViewById(R.id.lname_register_field);
        regUser.setFirstName(fnameEt.getText().toString());
        regUser.setLastName(lnameEt.getText().toString());

        Intent intent = new Intent(this, RegisterPhysicalData.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("regUser", regUser);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the registration animation is applied whenever this screen
        // comes to the front.
        overridePendingTransition(R.anim.animation_enter_register,
                R.anim.animation_leave_register);

        JSONObject props = new JSONObject();
        // An event with empty properties is tracked on every resume, so returning to this screen
        // counts again.
        mixpanel.track("Register Name", props);
    }

    @Override
    public void onIconClick() {
        onBackPressed();

    }

    @Override
    protected void onDestroy() {
        // Flushed before super so events queued by this screen are sent before it is torn down.
        mixpanel.flush();
        super.onDestroy();
    }

}
