/*
 * Signs a user in through two chained network calls and then opens the diary screen. loginUser
 * turns the typed username and password into JSON and posts it. LoginRequestListener parses the
 * reply into AuthInfo, saves it to preferences and starts the authenticated user request.
 * GetUserRequestListener then saves the user JSON and starts DiaryActivity. Both listeners first
 * pass the body through checkResult, which shows server errors itself and returns whether to go
 * on. The loading overlay is shown before the first call and hidden on the failure paths and in
 * onPause and onStop.
 */
package ch.nzz.ebalance.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.nzz.ebalance.R;
import ch.nzz.ebalance.helpers.ActionBarManager;
import ch.nzz.ebalance.helpers.BackgroundPicker;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnIconClickListener so the action bar can report taps on its icon back to this
 * activity.
 */
public class LoginActivity extends BaseSpiceActivity implements OnIconClickListener {

    private MixpanelAPI mixpanel;
    private ProgressDialog dialog;

    private EditText usernameField, passwordField;

    private AuthInfo authInfo;

    private LoginData loginData;

    private SharedPreferences prefs;

    private LinearLayout spinner;

    /**
     * Read from the "back_enabled" intent extra. When it is false, the bar shows no back icon and
     * onBackPressed swallows the back key, so the login screen cannot be left by going back.
     */
    private boolean flagBackEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        System.gc();

        setContentView(R.layout.activity_login);

        // This is the same preferences file the Application writes the language to. The listeners
        // store the auth and user JSON here for later screens.
        prefs = this.getApplicationContext().getSharedPreferences("ch.nzz.ebalance", Context.MODE_PRIVATE);

        // Check if back navigation is needed
        flagBackEnabled = getIntent().getBooleanExtra("back_enabled", false);

        // Custom ActionBar
        String abTitle = getString(R.string.title_activity_login);
        String abBackText = getString(R.string.ab_txt_back);
        LinearLayout abLayout = (LinearLayout)findViewById(R.id.ab_login);
        ActionBarManager actionBarManager = new ActionBarManager(getLayoutInflater(), abLayout);
        // With back enabled, the bar gets the previous-item icon and the back text, and this
        // activity is its icon click listener. Otherwise only the title is shown.
        if (flagBackEnabled) actionBarManager.style(R.drawable.ic_action_previous_item, this, abBackText, abTitle);
        else actionBarManager.style(abTitle);

        spinner = (LinearLayout)findViewById(R.id.login_spinner);
        // Setting even a null click listener marks the overlay clickable. While it is visible it
        // consumes taps, so they do not reach the form beneath it.
        spinner.setOnClickListener(null);

        mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");

        // Background image
        ImageView background = (ImageView)findViewById(R.id.welcome_img_bg);
        background.setImageResource(BackgroundPicker.chooseBlurredBackground());

        // UI-elements
        usernameField = (EditText)findViewById(R.id.username_field);
        passwordField = (EditText)findViewById(R.id.password_field);
        Button loginButton = (Button)findViewById(R.id.login_button);
        TextView registerTextView = (TextView)findViewById(R.id.login_text_view);

        // Custom font
        Typeface helvetica = Typeface.createFromAsset(getAssets(), "helveticaneue.ttf");
        usernameField.setTypeface(helvetica);
        passwordField.setTypeface(helvetica);
        loginButton.setTypeface(helvetica);
        registerTextView.setTypeface(helvetica);

    }

    /**
     * Both fields are checked only for length, so a single space counts as a value. If either
     * field is empty, an alert is shown and no request is made.
     */
    public void loginUser(View view) {

        // Create login JSON
        loginData = new LoginData();
        loginData.setUsername(usernameField.getText().toString());
        loginData.setPassword(passwordField.getText().toString());

        if (loginData.getUsername() != null && loginData.getUsername().length() > 0 && loginData.getPassword() != null && loginData.getPassword().length() > 0) {

            // Mapping object to JSON
            ObjectMapper objectMapper = new ObjectMapper();
            try {

                // make a string representation of object
                String jsonString = objectMapper.writeValueAsString(loginData);
                // now, we can pass it to the constructor
                final JsonPostSpiceRequest request = new JsonPostSpiceRequest(UrlBuilder.getLoginUrl(), jsonString);

                // Request
                String cacheKey = "login";
                // The overlay is shown before the connection check and hidden again at once when
                // offline, so it stays up only while a request is in flight. Online, the request
                // runs under cache key "login" and its reply goes to LoginRequestListener.
                spinner.setVisibility(View.VISIBLE);
                if (!NetworkHelper.isNetworkAvailable(this)) {

                    spinner.setVisibility(View.GONE);
                    Toast.makeText(this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();

                } else getSpiceManager().execute(request, cacheKey, -1L, new LoginRequestListener());

            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            new AlertDialog.Builder(this).setTitle("Error").setMessage(getString(R.string.enter_username_and_pass)).setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }

    }

    @Override
    public void onIconClick() {
        // Routes the icon through onBackPressed, so the icon follows the same back_enabled rule as
        // the back key.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (flagBackEnabled) super.onBackPressed();
    }

    public void forgottenPassword(View v) {
        Intent intent = new Intent(this, WebPageActivity.class);
        intent.putExtra("url", UrlBuilder.getForgottenPasswordUrl());
        intent.putExtra("title", getString(R.string.forgotten_pass));
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        if (dialog != null)
            dialog.dismiss();
        // Hides the overlay whenever another activity covers this one. This is how it disappears
        // after the success path starts DiaryActivity, since that path does not hide it itself.
        spinner.setVisibility(View.GONE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (dialog != null)
            dialog.dismiss();
        spinner.setVisibility(View.GONE);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Sends any queued analytics events before the activity is torn down.
        mixpanel.flush();
        super.onDestroy();
    }

    // ====================================================
    // Common request callback methods
    // ====================================================
    public boolean checkResult(String result) {
        // Returns true for an empty string or for JSON without "error". It returns false for an
        // error object or unparseable text. getIntValue gives 0 for a non-numeric node, so only a
        // numeric 401 shows the wrong-credentials alert. Any other error hides the spinner and
        // shows the server "message" or a generic text, as unparseable text does.
        boolean continueProcessing = false;
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            if (!"".equals(result)) {
                JsonNode response = objectMapper.readTree(result);
                if (response.has("error")) {
                    if (response.path("error").getIntValue() == 401) {
                        if (dialog != null)
                            dialog.dismiss();
                        spinner.setVisibility(View.GONE);
                        new AlertDialog.Builder(this).setTitle("Error").setMessage(getString(R.string.false_user_pass)).setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                    } else {
                        if (dialog != null)
                            dialog.dismiss();
                        spinner.setVisibility(View.GONE);
                        String errorMsg = getString(R.string.request_status_general_server_error);
                        // When the error object carries a "message" field, its text replaces the
                        // generic server-error text in the toast.
                        if (response.has("message")) errorMsg = response.path("message").getTextValue();
                        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } else continueProcessing = true;
            } else continueProcessing = true;

        } catch (IOException e) {
            e.printStackTrace();
            if (dialog != null)
                dialog.dismiss();
            spinner.setVisibility(View.GONE);
            Toast.makeText(this, getString(R.string.request_status_general_server_error), Toast.LENGTH_SHORT).show();
        }
        return continueProcessing;
    }

    // ============================================================================================
    // JSON REQUEST MANAGEMENT
    // ============================================================================================

    // ====================================================
    // Login
    // ====================================================
    public final class LoginRequestListener implements RequestListener<RawJson> {

        /**
         * Every transport or HTTP failure of the login call is reported with the wrong-credentials
         * text, not as a connection error.
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (dialog != null)
                dialog.dismiss();
            spinner.setVisibility(View.GONE);
            Toast.makeText(LoginActivity.this, getString(R.string.false_user_pass), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onRequestSuccess(RawJson raw) {

            // The string form of RawJson is taken as the response body and handed to checkResult
            // and the JSON mapper.
            String result = raw.toString();

            // checkResult returns true for an empty body, so that case is caught here. For
            // example, "" passes checkResult, sets processData to false and shows the
            // wrong-credentials alert instead of being parsed. A body of {"error":401} never
            // reaches this point, because checkResult shows the alert itself.
            if (checkResult(result)) {

                boolean processData = true;

                if (result.isEmpty()) {
                    processData = false;
                    if (dialog != null)
                        dialog.dismiss();
                    spinner.setVisibility(View.GONE);
                    new AlertDialog.Builder(LoginActivity.this).setTitle("Error").setMessage(getString(R.string.false_user_pass)).setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }

                // Mapping JSON to object
                ObjectMapper objectMapper = new ObjectMapper();
                if (processData) {
                    try {
                        // Authentication object
                        authInfo = objectMapper.readValue(result, AuthInfo.class);

                        // commit writes synchronously, so the raw auth JSON, user id and access
                        // token are all stored before the user request starts.
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putString("authInfo", result);
                        prefsEditor.putString("userId", authInfo.getUserId());
                        prefsEditor.putString("accessToken", authInfo.getAccessToken());
                        prefsEditor.commit();

                        JSONObject props1 = new JSONObject();
                        // The event is sent with an empty property object.
                        mixpanel.track("User Authenticated", props1);

                        // Launch getUser request
                        AuthJsonGetSpiceRequest getUserRequest = new AuthJsonGetSpiceRequest(UrlBuilder.getUserUrl(authInfo), authInfo);
                        String cacheKey = "getUser";
                        // If the connection is lost at this point, the auth data is already stored
                        // but no user data is, and the user stays on the login screen.
                        if (!NetworkHelper.isNetworkAvailable(LoginActivity.this)) {

                            spinner.setVisibility(View.GONE);
                            Toast.makeText(LoginActivity.this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();

                        } else getSpiceManager().execute(getUserRequest, cacheKey, -1L, new GetUserRequestListener());

                    } catch (Exception e) {
                        // Any failure while parsing, storing or starting the user request ends
                        // here: the spinner goes and the general error is shown.
                        e.printStackTrace();
                        if (dialog != null)
                            dialog.dismiss();
                        spinner.setVisibility(View.GONE);
                        Toast.makeText(LoginActivity.this, getString(R.string.request_status_general_server_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    // ====================================================
    // Get user
    // ====================================================
    public final class GetUserRequestListener implements RequestListener<RawJson> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Failure to fetch the user hides the overlay, tells the user, and records a "Login
            // failed" analytics event.
            if (dialog != null)
                dialog.dismiss();
            spinner.setVisibility(View.GONE);

            Toast.makeText(LoginActivity.this, getString(R.string.cannot_retrieve_user), Toast.LENGTH_SHORT).show();

            JSONObject props1 = new JSONObject();
            try {
                // loginData still holds the values from the last loginUser call, so the event
                // carries the username that was typed.
                props1.put("Username", loginData.getUsername());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            mixpanel.track("Login failed", props1);
        }

        @Override
        public void onRequestSuccess(RawJson raw) {

            String result = raw.toString();

            if (checkResult(result)) {

                // The user JSON and the fresh_reload flag are committed before parsing. A parse
                // failure below is only logged, so the data stays stored and navigation still goes
                // ahead.
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString("userInfo", result);
                prefsEditor.putBoolean("fresh_reload", true);
                prefsEditor.commit();

                // JSON > Object mapping
                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    // User object
                    User user = objectMapper.readValue(result, User.class);
                    // Mixpanel
                    JSONObject props1 = new JSONObject();
                    props1.put("User id", user.getId());
                    mixpanel.track("User login", props1);
                    // identify ties later analytics events to this user id.
                    mixpanel.identify(user.getId());
                    // App launch event
                    JSONObject props2 = new JSONObject();
                    mixpanel.track("App Opens", props2);

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Toggle soft keyboard
                InputMethodManager imm = (InputMethodManager)LoginActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                // toggleSoftInput switches the keyboard's current state rather than always hiding
                // it.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                // Launch app
                Intent intentDiary = new Intent(LoginActivity.this, DiaryActivity.class);
                // CLEAR_TOP brings an existing DiaryActivity forward and closes the activities
                // above it in the task. NEW_TASK places it in a task matching its affinity.
                intentDiary.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentDiary.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentDiary);
            }

        }
    }

}
