/*
 * Registration summary screen that shows the user's BMI and a daily kcal target. It receives the
 * User collected by earlier steps as the "regUser" extra, computes the BMI locally at once, and
 * posts the weight, height, birthdate, sex, activity level and target data as JSON; the
 * "targetDailyKcal" answer replaces the progress spinner when it arrives. Responses pass through
 * checkResult, which handles error answers and a 401 redirect to login. registerBmiNext hands the
 * same User on to RegisterPersonalDataActivity, and Mixpanel tracks each resume and is flushed on
 * destroy.
 */
package ch.nzz.ebalance.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.nzz.ebalance.R;
import ch.nzz.ebalance.helpers.ActionBarManager;
import ch.nzz.ebalance.helpers.BackgroundPicker;
import ch.nzz.ebalance.helpers.NetworkHelper;
import ch.nzz.ebalance.helpers.OnIconClickListener;
import ch.nzz.ebalance.helpers.UrlBuilder;
import ch.nzz.ebalance.model.request.DailyCalData;
import ch.nzz.ebalance.model.response.User;
import ch.nzz.ebalance.spice.BaseSpiceActivity;
import ch.nzz.ebalance.spice.JsonPostSpiceRequest;
import ch.nzz.ebalance.spice.RawJson;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.IOException;
import java.text.DecimalFormat;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class RegisterInfoOverviewActivity extends BaseSpiceActivity implements OnIconClickListener {
    /**
     * The user built up by earlier registration steps, read from the "regUser" extra and forwarded
     * unchanged by registerBmiNext.
     */
    private User regUser;
    private MixpanelAPI mixpanel;
    /**
     * Preferences file used by checkResult to clear "userInfo" after a 401.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_info_overview);

        String abTitle = getString(R.string.title_activity_register_info_overview);
        String abBackText = getString(R.string.ab_txt_back);
        LinearLayout abHolder = (LinearLayout) findViewById(R.id.ab_register_info_overview);
        ActionBarManager abManager = new ActionBarManager(getLayoutInflater(), abHolder);
        abManager.style(R.drawable.ic_action_previous_item, this, abBackText, abTitle);

        mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");

        prefs = getApplicationContext().getSharedPreferences("ch.nzz.ebalance", MODE_PRIVATE);
        Bundle loadInfo = getIntent().getExtras();
        // The extras must hold a User whose weight object is non-null, as getWeight() is
        // dereferenced several times below.
        regUser = (User) loadInfo.getSerializable("regUser");

        DecimalFormat form = new DecimalFormat("0.0");
        TextView tvBmi = (TextView) findViewById(R.id.bmi_value);
        // The BMI appears at once from local data; the "0.0" pattern keeps one decimal, so 24.69
        // is shown as "24.7".
        tvBmi.setText(form.format(calculateBmi(regUser.getHeight(), regUser.getWeight().getStart())));
        tvBmi.setVisibility(View.VISIBLE);

        float currWeight = regUser.getWeight().getStart();
        float height = regUser.getHeight();
        String birthdate = regUser.getBirthdate();
        String sex = regUser.getSex();
        int level = regUser.getActivityLevel();
        float tarWeight = regUser.getWeight().getTarget();
        String tarDate = regUser.getWeight().getTargetDate();
        // Request body for the server-side calorie calculation, copied field by field from the
        // registered user.
        DailyCalData dailyCalData = new DailyCalData();

        dailyCalData.setCurrWeight(currWeight);
        dailyCalData.setBirthday(birthdate);
        dailyCalData.setHeight(height);
        dailyCalData.setSex(sex);
        dailyCalData.setLevel(level);
        dailyCalData.setTarWeight(tarWeight);
        dailyCalData.setTarDate(tarDate);

        ObjectMapper mapper = new ObjectMapper();
        String body = "";
        try {
            // If serialising fails, the exception is only printed: no request is sent and the
            // spinner stays up.
            body = mapper.writeValueAsString(dailyCalData);

            JsonPostSpiceRequest dailyKcalRequest = new JsonPostSpiceRequest(
                    UrlBuilder.getRegOverviewUrl(), body);

            // One fixed key for every request from this screen; with the -1L duration the cached
            // value counts as expired.
            String cacheKey = "daily_kcal";
            // Offline, only a toast is shown; the listener never runs, so the spinner stays
            // visible and the kcal value stays hidden.
            if (!NetworkHelper.isNetworkAvailable(this)) {
                Toast.makeText(this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();
            } else {
                getSpiceManager().execute(dailyKcalRequest, cacheKey, -1L, new GetDailyKcalRequestListener());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        ImageView img = (ImageView) findViewById(R.id.welcome_img_bg_reg5);
        img.setImageResource(BackgroundPicker.chooseBlurredBackground());

        Typeface font = Typeface.createFromAsset(getAssets(),
                "helveticaneue.ttf");
        Typeface fontLight = Typeface.createFromAsset(getAssets(),
                "helveticaneueultralight.ttf");
        TextView tv1 = (TextView) findViewById(R.id.overviewtv1);
        TextView tv2 = (TextView) findViewById(R.id.overviewtv2);
        TextView tv3 = (TextView) findViewById(R.id.overviewtv3);
        TextView tvKcal = (TextView) findViewById(R.id.kcal_value);
        Button btn = (Button) findViewById(R.id.register_bmi_start);

        tv1.setTypeface(font);
        tv2.setTypeface(font);
        tv3.setTypeface(font);
        tvKcal.setTypeface(fontLight);
        tvBmi.setTypeface(fontLight);
        btn.setTypeface(font);

    }

    /**
     * Height in centimetres and weight in kilograms give kg/m²: 180 cm and 81 kg give 81 / (1.8 ×
     * 1.8) = 25.0. Because the arithmetic is in double, a height of 0 yields Infinity rather than
     * throwing.
     */
    public double calculateBmi(double height, double weight) {
        return weight / ((height / 100) * (height / 100));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied on every resume, including a return from the next step.
        overridePendingTransition(R.anim.animation_enter_register,
                R.anim.animation_leave_register);

        JSONObject props = new JSONObject();
        // Tracked with empty properties on every resume, so each return to this screen counts
        // again.
        mixpanel.track("Register Overview", props);

    }

    /**
     * Passes the same User on unchanged; nothing from the kcal response is stored in it.
     */
    public void registerBmiNext(View v) {
        Intent intent = new Intent(this, RegisterPersonalDataActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("regUser", regUser);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onIconClick() {
        onBackPressed();

    }

    @Override
    protected void onDestroy() {
        // Flushed before super so events queued by this screen are sent before teardown.
        mixpanel.flush();
        super.onDestroy();
    }

    /**
     * As in RecipeActivity: true for an empty body or no "error". A 401 clears "userInfo" and
     * opens LoginActivity. Other errors toast the server message or a generic one; here a body
     * that is not JSON toasts the generic one too.
     */
    public boolean checkResult(String resultJson) {

        boolean continueAllowed = false;

        ObjectMapper mapper = new ObjectMapper();
        try {
            if (!"".equals(resultJson)) {
                JsonNode root = mapper.readTree(resultJson);

                if (root.has("error")) {
                    // getIntValue gives 0 for a non-numeric "error", so such errors take the toast
                    // branch.
                    if (root.path("error").getIntValue() == 401) {
                        // clear old userInfo from pref
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("userInfo", "");
                        edit.commit();

                        // redirect to login
                        Intent login = new Intent(RegisterInfoOverviewActivity.this, LoginActivity.class);
                        startActivity(login);

                    } else {
                        String message = getString(R.string.request_status_general_server_error);
                        if (root.has("message")) {
                            message = root.path("message").getTextValue();
                        }
                        Toast.makeText(RegisterInfoOverviewActivity.this, message,
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    continueAllowed = true;
                }
            } else {
                // empty response
                continueAllowed = true;
            }
        } catch (IOException e) {
            // invalid json string
            e.printStackTrace();
            Toast.makeText(RegisterInfoOverviewActivity.this,
                    getString(R.string.request_status_general_server_error), Toast.LENGTH_SHORT).show();
        }
        return continueAllowed;
    }

    /**
     * Runs on the UI thread and ends the loading state on the failure, error and success paths.
     */
    public final class GetDailyKcalRequestListener implements RequestListener<RawJson> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Hides the spinner so the screen stops showing progress; the kcal text stays hidden.
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar_overview);
            progressBar.setVisibility(View.GONE);
            Toast.makeText(RegisterInfoOverviewActivity.this,
                    getString(R.string.cannot_load_data), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onRequestSuccess(RawJson result) {

            final String resultJson = result.toString();

            // An error answer hides the spinner. Any exception below is only printed, leaving
            // the spinner visible and the kcal hidden.
            if (checkResult(resultJson)) {

                ObjectMapper mapper = new ObjectMapper();
                try {
                    JsonNode root = mapper.readTree(resultJson);
                    // response values
                    double targetDailyKcal = root.path("targetDailyKcal")
                            .getDoubleValue();

                    TextView tvKcal = (TextView) findViewById(R.id.kcal_value);
                    // Pattern "0" rounds to a whole number with DecimalFormat's half-even
                    // rounding: 1849.6 becomes "1850" and 2100.5 becomes "2100", followed by a
                    // space and the short kcal unit.
                    DecimalFormat form = new DecimalFormat("0");

                    tvKcal.setText(form.format(targetDailyKcal) + " " + getString(R.string.kcallories_string_short));

                    ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar_overview);
                    progressBar.setVisibility(View.GONE);
                    // The value is made visible only after its text is set and the spinner is
                    // gone, so the two never show together.
                    tvKcal.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // checkResult has already shown a toast or opened login; here only the spinner is
                // removed.
                ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar_overview);
                progressBar.setVisibility(View.GONE);
            }

        }
    }
}
