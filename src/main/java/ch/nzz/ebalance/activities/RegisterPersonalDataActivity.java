/*
 * Final registration step. It gathers the credentials, creates the account, signs in and loads the
 * user before opening the membership choice. Each field edit and each AGB toggle re-runs one
 * validation that enables the start button. registerUser merges the passed "regUser" with the form
 * values into one JSON body and posts it. Each later request is started from the success callback
 * of the one before: create user, then loginUser, then get user, then MembershipActivity. The
 * spinner overlay is shown when registerUser sends the request and hidden on each failure path, at
 * the end and in onPause. loginData is set in registerUser and read again in loginUser, and prefs
 * is shared by checkResult and the listeners.
 */
package ch.nzz.ebalance.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import ch.nzz.ebalance.R;
import ch.nzz.ebalance.helpers.ActionBarManager;
import ch.nzz.ebalance.helpers.BackgroundPicker;
import ch.nzz.ebalance.helpers.DefaultsProvider;
import ch.nzz.ebalance.helpers.NetworkHelper;
import ch.nzz.ebalance.helpers.OnIconClickListener;
import ch.nzz.ebalance.helpers.UrlBuilder;
import ch.nzz.ebalance.model.request.LoginData;
import ch.nzz.ebalance.model.response.AuthInfo;
import ch.nzz.ebalance.model.response.User;
import ch.nzz.ebalance.spice.AuthJsonGetSpiceRequest;
import ch.nzz.ebalance.spice.BaseSpiceActivity;
import ch.nzz.ebalance.spice.JsonPostSpiceRequest;
import ch.nzz.ebalance.spice.RawJson;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.json.JSONObject;

/**
 * Last registration step: user name, e-mail, password and the AGB. It creates the user from the
 * "regUser" passed along, signs in as LoginActivity does and opens MembershipActivity.
 */
public class RegisterPersonalDataActivity extends BaseSpiceActivity implements OnIconClickListener {

    /**
     * Alpha of the finish button while it is not clickable.
     */
    final float btnOpacityInactive = 0.2f;
    private MixpanelAPI mixpanel;
    /**
     * This is the same preferences file that MenuActivity's logout clears, so the values written
     * here are the ones it removes.
     */
    private SharedPreferences prefs;
    /**
     * Overlay shown while the create, login and get-user requests run.
     */
    private LinearLayout spinner;
    private EditText usernameField, passwordField, password2Field, emailField;
    private Switch newsletterSwitch, agbSwitch;
    private Button buttonStart;
    /**
     * Filled in registerUser and serialized again by loginUser, so loginUser relies on a prior
     * registerUser call.
     */
    private LoginData loginData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_personal_data);

        String abTitle = getString(R.string.title_activity_register_personal_data);
        String abBackText = getString(R.string.ab_txt_back);
        LinearLayout abHolder = (LinearLayout) findViewById(R.id.ab_register_personal_data);
        ActionBarManager abManager = new ActionBarManager(getLayoutInflater(), abHolder);
        abManager.style(R.drawable.ic_action_previous_item, this, abBackText, abTitle);

        mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        prefs = getApplicationContext().getSharedPreferences("ch.nzz.ebalance", MODE_PRIVATE);

        ImageView img = (ImageView) findViewById(R.id.welcome_img_bg_reg6);
        img.setImageResource(BackgroundPicker.chooseBlurredBackground());

        spinner = (LinearLayout) findViewById(R.id.reg_personal_data_spinner);
        // The null listener makes the overlay swallow taps while the account is created.
        spinner.setOnClickListener(null);

        usernameField = (EditText) findViewById(R.id.username_register_field);
        passwordField = (EditText) findViewById(R.id.password_register_field);
        password2Field = (EditText) findViewById(R.id.password2_register_field);
        emailField = (EditText) findViewById(R.id.email_register_field);
        newsletterSwitch = (Switch) findViewById(R.id.newsletter_register_switch);
        agbSwitch = (Switch) findViewById(R.id.agb_register_switch);
        buttonStart = (Button) findViewById(R.id.register_user_data_start);

        // Every text change re-runs the full check, so the button and the red field markers always
        // reflect all the fields at once.
        TextWatcher watcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                setEnableDisableButton();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        usernameField.addTextChangedListener(watcher);
        passwordField.addTextChangedListener(watcher);
        password2Field.addTextChangedListener(watcher);
        emailField.addTextChangedListener(watcher);
        // Only the AGB switch is watched, because the newsletter switch does not affect whether
        // the form is valid.
        agbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setEnableDisableButton();
            }
        });
        // This first call sets the button and the field backgrounds before any input arrives.
        setEnableDisableButton();

        Typeface font = Typeface.createFromAsset(getAssets(), "helveticaneue.ttf");
        Typeface fontBold = Typeface.createFromAsset(getAssets(), "helveticaneuebold.ttf");
        usernameField.setTypeface(fontBold);
        passwordField.setTypeface(fontBold);
        password2Field.setTypeface(fontBold);
        emailField.setTypeface(fontBold);
        ((TextView) findViewById(R.id.newsletter_register_text)).setTypeface(font);
        ((TextView) findViewById(R.id.agb_register_text)).setTypeface(font);
        buttonStart.setTypeface(font);
    }

    /**
     * The finish button is enabled only with a user name, a valid e-mail, two equal passwords and
     * the AGB accepted. A wrong e-mail or a differing repeated password is marked red.
     */
    private void setEnableDisableButton() {
        String password = passwordField.getText().toString();
        String password2 = password2Field.getText().toString();
        String email = emailField.getText().toString();
        // An empty string does not match the e-mail pattern, so an empty field counts as invalid.
        boolean emailValid = Patterns.EMAIL_ADDRESS.matcher(email).matches();
        // The field is marked red only when something has been typed, so an empty field stays gray
        // even though it is invalid.
        emailField.setBackgroundResource(email.length() > 0 && !emailValid ? R.drawable.round_gray_textfield_wrong : R.drawable.round_gray_textfield);
        // The repeat field turns red only once it holds text that differs from the first password.
        password2Field.setBackgroundResource(password2.length() > 0 && !password2.equals(password) ? R.drawable.round_gray_textfield_wrong : R.drawable.round_gray_textfield);

        // Spaces are stripped only for the user name check; the password needs just one character,
        // which may be a space, as long as both entries are equal.
        boolean valid = !usernameField.getText().toString().replace(" ", "").equals("") && emailValid && password.length() > 0 && password.equals(password2) && agbSwitch.isChecked();
        buttonStart.setAlpha(valid ? 1.0f : btnOpacityInactive);
        // An unclickable button ignores taps, so registerUser runs only when the form is valid.
        buttonStart.setClickable(valid);
    }

    public void showAgb(View v) {
        Intent intent = new Intent(this, WebPageActivity.class);
        intent.putExtra("url", UrlBuilder.getAgbUrl());
        intent.putExtra("title", "AGB");
        startActivity(intent);
    }

    /**
     * Posts the regUser's fields together with username, email, password and newsletter to
     * create the user.
     */
    public void registerUser(View v) {
        // The user built by the earlier steps supplies every field except the four added below.
        User regUser = (User) getIntent().getExtras().getSerializable("regUser");
        loginData = new LoginData();
        loginData.setUsername(usernameField.getText().toString());
        loginData.setPassword(passwordField.getText().toString());

        ObjectMapper mapper = new ObjectMapper();
        try {
            // valueToTree turns the user's bean properties into a tree, and each put below
            // replaces any field of the same name.
            ObjectNode userNode = mapper.valueToTree(regUser);
            userNode.put("username", loginData.getUsername());
            userNode.put("email", emailField.getText().toString());
            userNode.put("password", loginData.getPassword());
            userNode.put("newsletter", newsletterSwitch.isChecked());
            // The body is written here, so a serialization failure jumps to the catch before the
            // spinner is ever shown.
            JsonPostSpiceRequest request = new JsonPostSpiceRequest(UrlBuilder.getCreateUserUrl(), mapper.writeValueAsString(userNode));

            // The spinner is shown before the connection check and hidden right away when the
            // device is offline.
            spinner.setVisibility(View.VISIBLE);
            if (!NetworkHelper.isNetworkAvailable(this)) {
                spinner.setVisibility(View.GONE);
                Toast.makeText(this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();
            } else {
                // The request runs under the cache key "create_user" with the duration -1L, and
                // its answer arrives in CreateUserRequestListener.
                getSpiceManager().execute(request, "create_user", -1L, new CreateUserRequestListener());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Signs the new user in with the entered name and password, as LoginActivity does.
     */
    private void loginUser() {
        try {
            // Serializes the name and password that registerUser stored, the same pair that was
            // sent to create the user.
            String jsonString = new ObjectMapper().writeValueAsString(loginData);
            JsonPostSpiceRequest request = new JsonPostSpiceRequest(UrlBuilder.getLoginUrl(), jsonString);
            if (!NetworkHelper.isNetworkAvailable(this)) {
                // The spinner is still visible from registerUser here, so the offline path must
                // hide it.
                spinner.setVisibility(View.GONE);
                Toast.makeText(this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();
            } else {
                getSpiceManager().execute(request, "login", -1L, new LoginRequestListener());
            }
        } catch (IOException e) {
            // A serialization failure is logged, and the overlay is removed so the form is usable
            // again.
            spinner.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the register animations also apply when the user comes back.
        overridePendingTransition(R.anim.animation_enter_register, R.anim.animation_leave_register);

        JSONObject props = new JSONObject();
        mixpanel.track("Register Personal Data", props);
    }

    @Override
    protected void onPause() {
        // Leaving the screen, for example when MembershipActivity starts, always removes the
        // overlay.
        spinner.setVisibility(View.GONE);
        super.onPause();
    }

    @Override
    public void onIconClick() {
        onBackPressed();
    }

    @Override
    protected void onDestroy() {
        mixpanel.flush();
        super.onDestroy();
    }

    /**
     * Same rules as in RegisterInfoOverviewActivity: true for an empty body or no "error". A 401
     * clears "userInfo" and opens LoginActivity. Other errors toast the server message or a
     * generic one.
     */
    public boolean checkResult(String resultJson) {
        boolean continueAllowed = false;
        ObjectMapper mapper = new ObjectMapper();
        try {
            // An empty body counts as success, so a request that returns nothing lets the flow go
            // on.
            if (!"".equals(resultJson)) {
                JsonNode root = mapper.readTree(resultJson);
                if (root.has("error")) {
                    // A non-numeric "error" value does not equal 401, so it falls through to the
                    // toast branch.
                    if (root.path("error").getIntValue() == 401) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("userInfo", "");
                        edit.commit();
                        Intent login = new Intent(RegisterPersonalDataActivity.this, LoginActivity.class);
                        startActivity(login);
                    } else {
                        String message = getString(R.string.request_status_general_server_error);
                        // The server's "message" replaces the generic text only when the field is
                        // present.
                        if (root.has("message")) {
                            message = root.path("message").getTextValue();
                        }
                        Toast.makeText(RegisterPersonalDataActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Any parsed body without an "error" field passes.
                    continueAllowed = true;
                }
            } else {
                continueAllowed = true;
            }
        } catch (IOException e) {
            // Unreadable JSON is only logged, so the method returns false without showing any
            // message.
            e.printStackTrace();
        }
        return continueAllowed;
    }

    // ====================================================
    // Create user
    // ====================================================
    public final class CreateUserRequestListener implements RequestListener<RawJson> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Transport failures end the flow here, so the overlay is removed before the alert.
            spinner.setVisibility(View.GONE);
            DefaultsProvider.alert(RegisterPersonalDataActivity.this, getString(R.string.cannot_create_user));
        }

        /**
         * Error 409 (the request turns a 409 answer into {"error":409,...}) means the user name is
         * taken; any other error or an unreadable answer means the user was not created.
         */
        @Override
        public void onRequestSuccess(RawJson raw) {
            String result = raw.toString();
            String errorMessage = null;
            try {
                // An empty answer leaves errorMessage null and counts as a created user.
                if (!"".equals(result)) {
                    JsonNode response = new ObjectMapper().readTree(result);
                    if (response.has("error")) {
                        // Only the code 409 gets its own message, and every other code shares the
                        // generic one.
                        errorMessage = getString(response.path("error").getIntValue() == 409 ? R.string.username_exists : R.string.cannot_create_user);
                    }
                }
            } catch (IOException e) {
                // A body that cannot be parsed is treated as a failed creation.
                errorMessage = getString(R.string.cannot_create_user);
            }

            if (errorMessage != null) {
                spinner.setVisibility(View.GONE);
                DefaultsProvider.alert(RegisterPersonalDataActivity.this, errorMessage);
            } else {
                JSONObject props = new JSONObject();
                mixpanel.track("User registered", props);
                // The spinner stays visible while the sign-in reuses the name and password from
                // registerUser.
                loginUser();
            }
        }
    }

    // ====================================================
    // Login
    // ====================================================
    public final class LoginRequestListener implements RequestListener<RawJson> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            spinner.setVisibility(View.GONE);
            // Any transport failure during sign-in is reported as a wrong user name or password.
            Toast.makeText(RegisterPersonalDataActivity.this, getString(R.string.false_user_pass), Toast.LENGTH_SHORT).show();
        }

        /**
         * Stores the auth info as LoginActivity does (authInfo, userId, accessToken) and fetches
         * the user.
         */
        @Override
        public void onRequestSuccess(RawJson raw) {
            String result = raw.toString();
            if (checkResult(result)) {
                try {
                    // The same answer that checkResult accepted is read again into AuthInfo.
                    AuthInfo authInfo = new ObjectMapper().readValue(result, AuthInfo.class);

                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    // The raw answer is stored alongside its user id and access token, so later
                    // screens can read whichever they need.
                    prefsEditor.putString("authInfo", result);
                    prefsEditor.putString("userId", authInfo.getUserId());
                    prefsEditor.putString("accessToken", authInfo.getAccessToken());
                    prefsEditor.commit();

                    JSONObject props = new JSONObject();
                    mixpanel.track("User Authenticated", props);

                    // The user URL is built from the auth info, and the request also carries it.
                    AuthJsonGetSpiceRequest getUserRequest = new AuthJsonGetSpiceRequest(UrlBuilder.getUserUrl(authInfo), authInfo);
                    if (!NetworkHelper.isNetworkAvailable(RegisterPersonalDataActivity.this)) {
                        spinner.setVisibility(View.GONE);
                        Toast.makeText(RegisterPersonalDataActivity.this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();
                    } else {
                        getSpiceManager().execute(getUserRequest, "getUser", -1L, new GetUserRequestListener());
                    }
                } catch (IOException e) {
                    // An empty or unreadable answer is a failed sign-in, as in LoginActivity.
                    spinner.setVisibility(View.GONE);
                    Toast.makeText(RegisterPersonalDataActivity.this, getString(R.string.false_user_pass), Toast.LENGTH_SHORT).show();
                }
            } else {
                // checkResult has already shown its toast or opened the login screen, so only the
                // overlay is left to remove.
                spinner.setVisibility(View.GONE);
            }
        }
    }

    // ====================================================
    // Get user
    // ====================================================
    public final class GetUserRequestListener implements RequestListener<RawJson> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            spinner.setVisibility(View.GONE);
            Toast.makeText(RegisterPersonalDataActivity.this, getString(R.string.cannot_retrieve_user), Toast.LENGTH_SHORT).show();
        }

        /**
         * Stores the user as LoginActivity does (userInfo) and opens the membership
         * choice with the trial offered.
         */
        @Override
        public void onRequestSuccess(RawJson raw) {
            String result = raw.toString();
            // The spinner is hidden before the check, so every outcome of this last request ends
            // with it gone.
            spinner.setVisibility(View.GONE);
            if (checkResult(result)) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                // The raw user JSON is stored under "userInfo", the key that the logout in
                // MenuActivity overwrites.
                prefsEditor.putString("userInfo", result);
                prefsEditor.commit();

                try {
                    // A parse failure here is only logged, so the Mixpanel identify is skipped but
                    // navigation still goes ahead.
                    User user = new ObjectMapper().readValue(result, User.class);
                    mixpanel.identify(user.getId());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Intent membership = new Intent(RegisterPersonalDataActivity.this, MembershipActivity.class);
                // This flag tells the membership screen to offer the trial option.
                membership.putExtra("has_trial_option", true);
                // CLEAR_TOP removes any activities above an existing MembershipActivity in its
                // task, and NEW_TASK starts it as a new-task launch.
                membership.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                membership.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(membership);
            }
        }
    }

}
