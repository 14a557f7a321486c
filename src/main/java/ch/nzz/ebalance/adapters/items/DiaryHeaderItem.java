/*
 * Builds the header row at the top of the diary list: a greeting, the diary date, a calorie ring
 * with target, sport, eaten and balance figures, a seven-day bar chart and a blurred backdrop
 * behind the ring. getView inflates the layout once, fills the texts and stores the view and its
 * holder in thisCv and thisVh. On a reused view it calls setupbars, which runs once per item: it
 * either fetches the week's values through LoadBarChart or draws bars from energyVals, then starts
 * the blur task and adds the animated ring. energyVals is shared with DiaryActivity, so a later
 * header can skip the network load. tenDpPixels, one twenty-fourth of the ring's measured width,
 * is the spacing unit for every layout step and is recomputed before each use.
 */
package ch.nzz.ebalance.adapters.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.nzz.ebalance.R;
import ch.nzz.ebalance.activities.DiaryActivity;
import ch.nzz.ebalance.helpers.AnimatedCircleView;
import ch.nzz.ebalance.helpers.BackgroundPicker;
import ch.nzz.ebalance.helpers.DefaultsProvider;
import ch.nzz.ebalance.helpers.ImageEditor;
import ch.nzz.ebalance.helpers.LinearLayoutSwipeListener;
import ch.nzz.ebalance.helpers.UrlBuilder;
import ch.nzz.ebalance.model.response.AuthInfo;
import ch.nzz.ebalance.model.response.Diary;
import ch.nzz.ebalance.model.response.DiaryEntry;
import ch.nzz.ebalance.model.response.User;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List item for the diary header; the adapter tells it apart from entry rows by getViewType.
 */
public class DiaryHeaderItem implements DiaryItem {

    /**
     * Root view from the first inflation; setupbars passes it to the blur and ring code so they
     * can find child views.
     */
    public View thisCv;
    /**
     * Holder from the most recent getView call; setupbars and setValuesToBarChart read their views
     * through it.
     */
    public ViewHolder thisVh;
    /**
     * Set by setupbars after its first run so bars, blur and ring are built only once per item.
     */
    public boolean shown = false;

    /**
     * Created in setEllipse and added as a child of the outer circle layout.
     */
    public AnimatedCircleView animView = null;

    private User user;
    private AuthInfo authInfo;
    private SimpleDateFormat simpleDateFormat;
    private ArrayList<String> dates;
    private Date requestDate;
    private Diary diary;
    /**
     * Net kcal per day for the last seven days, oldest first; an empty array makes setupbars fetch
     * the values over the network.
     */
    private float energyVals[];
    private DiaryActivity diaryActivity;
    /**
     * Spacing unit in pixels. getMeasuredWidth returns an int, so the division by 24 truncates
     * before Math.round: a width of 500 gives 20, not 21.
     */
    private int tenDpPixels;

    /**
     * Takes user, auth info, date format and any cached bar values from the activity, which must
     * already hold them.
     */
    public DiaryHeaderItem(DiaryActivity diaryActivity, Diary diary) {
        this.user = diaryActivity.getUserInfo();
        this.authInfo = diaryActivity.getAuthInfo();
        this.simpleDateFormat = diaryActivity.getSimpleDateFormat();
        dates = new ArrayList<String>();
        // Start of the bar chart's seven-day window: six calendar days back plus today.
        requestDate = DefaultsProvider.addDays(new Date(), -6);
        this.diary = diary;
        this.energyVals = diaryActivity.getEnergyVals();
        this.diaryActivity = diaryActivity;
    }


    @Override
    public String getId() {
        return "";
    }

    @Override
    public DiaryEntry getDiaryEntry() {
        // A fresh empty entry, since the header stands for no diary entry.
        return new DiaryEntry();
    }

    @Override
    public String getCategory() {
        return "";
    }

    @Override
    public int getViewType() {
        // HEADER_VIEW is the fourth constant, so this returns 3; reordering RowType changes the
        // number.
        return RowType.HEADER_VIEW.ordinal();
    }

    @Override
    public View getView(final int position, LayoutInflater inflater, View convertView) {

        ViewHolder viewHolder = new ViewHolder();

        // The typeface is loaded from assets again on every call and applied at the end to both
        // the new and the reused view.
        Typeface font = Typeface.createFromAsset(diaryActivity.getAssets(), "helveticaneue.ttf");
        //Here use view holder pattern to set text view and image.

        int dckal = 0;
        // Motion and total energy stay 0 when there is no diary, so the ring texts show zeros
        // instead of failing.
        int mener = 0;
        int totalen = 0;

        // Daily target stays 0 when the user or their calorie settings are missing.
        if (this.user != null && this.user.getCalories() != null) {
            dckal = this.user.getCalories().getDaily();
        }

        if (diary != null) {
            mener = diary.getTotalMotionEnergy();
            totalen = diary.getTotalEnergy();
        }

        // Only the first inflation looks up views and sets texts; a recycled view keeps the texts
        // it got then.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.diary_header, null);
            // Saved so setupbars can later pass the root view to the blur code.
            thisCv = convertView;

            ImageView imageMax = (ImageView) convertView.findViewById(R.id.full_height);
            ImageView image0 = (ImageView) convertView.findViewById(R.id.bar0);
            ImageView image1 = (ImageView) convertView.findViewById(R.id.bar1);
            ImageView image2 = (ImageView) convertView.findViewById(R.id.bar2);
            ImageView image3 = (ImageView) convertView.findViewById(R.id.bar3);
            ImageView image4 = (ImageView) convertView.findViewById(R.id.bar4);
            ImageView image5 = (ImageView) convertView.findViewById(R.id.bar5);
            ImageView image6 = (ImageView) convertView.findViewById(R.id.bar6);

            viewHolder.imageViews = new ArrayList<ImageView>();
            // Index 0 is the full-height reference image used for scaling; indexes 1 to 7 are the
            // day bars, so energyVals[i] drives imageViews.get(i + 1).
            viewHolder.imageViews.add(imageMax);
            viewHolder.imageViews.add(image0);
            viewHolder.imageViews.add(image1);
            viewHolder.imageViews.add(image2);
            viewHolder.imageViews.add(image3);
            viewHolder.imageViews.add(image4);
            viewHolder.imageViews.add(image5);
            viewHolder.imageViews.add(image6);

            // Only blurCircleLayout and barchartLinearLayout are read later; container and
            // margintop are stored on the holder.
            viewHolder.barchartLinearLayout = (LinearLayout) convertView.findViewById(R.id.barchartLayout);
            viewHolder.blurCircleLayout = (LinearLayout) convertView.findViewById(R.id.the_circle_blur_layout);
            viewHolder.container = (LinearLayout) convertView.findViewById(R.id.container_layout);
            viewHolder.margintop = (LinearLayout) convertView.findViewById(R.id.margin_top_layout);

            viewHolder.barchartKcalText = (TextView) convertView.findViewById(R.id.barchart_kcal_text);
            viewHolder.barchartKcalLine = (ImageView) convertView.findViewById(R.id.barchart_kcal_line);
            // Shows the daily target next to the target line of the bar chart.
            viewHolder.barchartKcalText.setText("" + dckal + diaryActivity.getString(R.string.kcallories_string_short));


            // Needs a non-null diary whose date has the year in characters 0–3, the month in 5–6
            // and the day in 8–9; it is reordered to day.month.year.
            String dateString = diary.getDate();
            String year = dateString.substring(0, 4);
            String month = dateString.substring(5, 7);
            String day = dateString.substring(8, 10);

            viewHolder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
            viewHolder.dateTextView.setText(day + "." + month + "." + year);

            // The holder is tagged here so the reuse path below can read it back.
            convertView.setTag(viewHolder);


            viewHolder.greetingText = (TextView) convertView.findViewById(R.id.greetingText);

            String sGreetingText = "";
            // chooseGreeting is called again for the second test; 0 picks the morning text, 1 the
            // daytime text and any other value the evening text.
            if (BackgroundPicker.chooseGreeting() == 0) {
                sGreetingText += diaryActivity.getString(R.string.greeting_text_morning);
            } else if (BackgroundPicker.chooseGreeting() == 1) {
                sGreetingText += diaryActivity.getString(R.string.greeting_text_day);
            } else {
                sGreetingText += diaryActivity.getString(R.string.greeting_text_evening);
            }


            viewHolder.outercircle = (LinearLayout) convertView.findViewById(R.id.outer_circle_layout);

            // The first name is added after a space only when a user is present.
            if (user != null) {
                sGreetingText += " " + this.user.getFirstName();
            }

            viewHolder.greetingText.setText(sGreetingText);

            viewHolder.staticText = (TextView) convertView.findViewById(R.id.text_diary_circle_static);
            viewHolder.zielTv = (TextView) convertView.findViewById(R.id.ziel_text_view);
            viewHolder.kcalTv = (TextView) convertView.findViewById(R.id.kcal_text_circle);
            viewHolder.kcalTv2 = (TextView) convertView.findViewById(R.id.kcal_text_2_circle);
            viewHolder.kcalTv3 = (TextView) convertView.findViewById(R.id.kcal_text_3_circle);
            viewHolder.essenTv = (TextView) convertView.findViewById(R.id.essen_tv_circle);
            viewHolder.sportTv = (TextView) convertView.findViewById(R.id.sport_tv_circle);
            viewHolder.barchartHint = (TextView) convertView.findViewById(R.id.tv_barchart_hint);

            viewHolder.eatenCal = (TextView) convertView.findViewById(R.id.circle_eaten_callories);
            viewHolder.overalCal = (TextView) convertView.findViewById(R.id.circle_ballance_callories);
            viewHolder.sportCal = (TextView) convertView.findViewById(R.id.circle_sport_callories);
            viewHolder.targetCal = (TextView) convertView.findViewById(R.id.circle_target_callories);

            viewHolder.targetCal.setText("" + dckal + "");
            viewHolder.sportCal.setText("" + mener + "");
            viewHolder.eatenCal.setText("" + totalen + "");
            // Balance is target plus sport minus eaten: 2000 + 300 − 1800 shows 500, and eating
            // more than the target plus sport gives a negative number.
            viewHolder.overalCal.setText("" + (dckal + mener - totalen) + "");


        } else {

            // On reuse, setupbars runs before thisVh is updated below, so it works on the holder
            // and view from the earlier call.
            viewHolder = (ViewHolder) convertView.getTag();
            setupbars();

        }

        // Clears any click handler on the row; taps are handled by the ring and chart listeners
        // set below.
        convertView.setOnClickListener(null);

        LinearLayout llswipe = (LinearLayout) convertView.findViewById(R.id.swipe_activity);
        // Swipes on this area are passed to the activity through the swipe listener.
        llswipe.setOnTouchListener(new LinearLayoutSwipeListener(diaryActivity));

        // A tap on the ring logs an analytics event with source "circle" and then opens the filter
        // screen.
        viewHolder.outercircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject props = new JSONObject();
                try {
                    props.put("source", "circle");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(diaryActivity, "YOUR_MIXPANEL_TOKEN");
                mixpanel.track("Add Diary entry tapped", props);
                diaryActivity.startFilterActivity();
            }

        });
        // A tap on the chart logs an event with source "barchart" and opens the nutrition screen.
        viewHolder.barchartLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject props = new JSONObject();
                try {
                    props.put("source", "barchart");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(diaryActivity, "YOUR_MIXPANEL_TOKEN");
                mixpanel.track("nutrition chart clicked", props);
                diaryActivity.startNutritionsActivity();
            }
        });


        viewHolder.dateTextView.setTypeface(font);
        viewHolder.greetingText.setTypeface(font);
        viewHolder.overalCal.setTypeface(font);

        viewHolder.staticText.setTypeface(font);
        viewHolder.zielTv.setTypeface(font);

        viewHolder.targetCal.setTypeface(font);
        viewHolder.kcalTv.setTypeface(font);
        viewHolder.essenTv.setTypeface(font);
        viewHolder.eatenCal.setTypeface(font);
        viewHolder.kcalTv2.setTypeface(font);
        viewHolder.sportTv.setTypeface(font);
        viewHolder.sportCal.setTypeface(font);
        viewHolder.kcalTv3.setTypeface(font);
        viewHolder.barchartKcalText.setTypeface(font);
        viewHolder.barchartHint.setTypeface(font);

        // Stored for setupbars, which reads thisVh rather than taking a holder argument.
        thisVh = viewHolder;

        return convertView;
    }


    /**
     * Fetches the diaries of the last seven days in the background, fills energyVals and then
     * sizes the bars on the UI thread.
     */
    private class LoadBarChart extends AsyncTask {
        private ViewHolder viewHolder;

        public LoadBarChart(ViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            String result = null;
            // The start of the range is requestDate, six days before the item was built.
            String url = UrlBuilder.getDiaryUrl(authInfo, simpleDateFormat.format(requestDate));
            HttpGet httpGet = new HttpGet(url);
            // The session token header is set from the current auth info; the language header
            // requests Swiss German.
            httpGet.setHeader("X-eb-session-token", authInfo.getAccessToken());
            httpGet.setHeader("Accept-Language", "de-CH");

            HttpResponse response;
            DefaultHttpClient client = new DefaultHttpClient();
            try {
                response = client.execute(httpGet);

                int code = response.getStatusLine().getStatusCode();
                // Only a 200 response is parsed; any other status leaves result null.
                if (code == 200) {
                    InputStream content = response.getEntity().getContent();
                    String diaryListJson = inputStreamToString(content);

                    ObjectMapper mapper = new ObjectMapper();
                    ArrayList<Diary> responseDiaries = null;
                    try {

                        // Reads the body as a JSON array of Diary objects.
                        responseDiaries = mapper.readValue(diaryListJson,
                            mapper.getTypeFactory().constructCollectionType(
                                List.class, Diary.class));

                        // An empty string marks success; onPostExecute treats null as failure.
                        result = "";

                        // Seven day keys ending today, formatted with the same pattern the server
                        // dates are compared against.
                        String dates[] = getDateStringsArray(new Date());

                        // A new array replaces the field, so a failure before this point keeps the
                        // old values, possibly an empty array.
                        energyVals = new float[7];

                        // Each day gets eaten minus burned energy from the diary with the same
                        // date: total 2100 and motion 400 give 1700. If several diaries share a
                        // date the last one wins; days with none get 0.
                        for (int i = 0; i < dates.length; i++) {
                            boolean noVal = true;
                            for (Diary d : responseDiaries) {
                                if (d.getDate().equals(dates[i])) {

                                    energyVals[i] = d.getTotalEnergy() - d.getTotalMotionEnergy();
                                    noVal = false;
                                }
                            }

                            if (noVal) {
                                energyVals[i] = 0f;
                            }
                        }

                        // The activity keeps the array, so a later header built from it has seven
                        // values and draws bars without a request.
                        diaryActivity.setEnergyVals(energyVals);

                    } catch (Exception e) {
                        result = null;
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                result = null;
                e.printStackTrace();
            } finally {
                // Closes the response stream and the connection, whatever the outcome.
                client.getConnectionManager().shutdown();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object o) {
            // On failure the spinner is hidden here; on success the blur task hides it later. The
            // bars are sized in both cases.
            if (o == null) {
                diaryActivity.spinner.setVisibility(View.GONE);
            }
            setValuesToBarChart(viewHolder);
        }
    }

    /**
     * Joins the lines without their line breaks, which is harmless for JSON. The reader uses the
     * platform default charset.
     */
    private String inputStreamToString(InputStream is) throws IOException {
        String line = "";
        StringBuilder total = new StringBuilder();

        // Wrap a BufferedReader around the InputStream
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        // Read response until the end
        while ((line = rd.readLine()) != null) {
            total.append(line);
        }

        // Return full string
        return total.toString();
    }

    /**
     * Index 0 is six days before from and index 6 is from itself: i = 0 subtracts 6 days, i = 6
     * subtracts none.
     */
    private String[] getDateStringsArray(Date from) {
        String dates[] = new String[7];
        for (int i = 0; i <= 6; i++) {
            Date backNDays = DefaultsProvider.addDays(from, -(6 - i));
            dates[i] = simpleDateFormat.format(backNDays);
        }

        return dates;
    }

    /**
     * Views looked up once at inflation and reused through the convertView tag.
     */
    static class ViewHolder {

        public LinearLayout outercircle;
        public LinearLayout margintop;

        public TextView text;
        public TextView heading;
        public TextView staticText; // .text_diary_circle_static
        public TextView zielTv;
        public TextView kcalTv; //kcal_text_circle
        public TextView kcalTv2; //kcal_text_2_circle
        public TextView kcalTv3; //kcal_text_3_circle
        public TextView essenTv; //essen_tv_circle
        public TextView sportTv; //sport_tv_circle
        public TextView sportCal;
        public TextView eatenCal;
        public TextView overalCal;
        public TextView dateTextView;
        public TextView barchartKcalText;
        public ImageView barchartKcalLine;
        public TextView barchartHint;
        public TextView targetCal;
        public TextView greetingText;
        public ArrayList<ImageView> imageViews;
        public LinearLayout barchartLinearLayout;
        public LinearLayout blurCircleLayout;
        public LinearLayout container;
        public Bitmap blurredImageResized;

    }

    /**
     * Sizes the seven bars, the target line and its label from energyVals. It needs a user with
     * calorie settings and views that are already measured.
     */
    public void setValuesToBarChart(ViewHolder vh) {

        ArrayList<ImageView> imageViews = vh.imageViews;
        float max;
        // The scale starts at the daily target, so the target line always fits, and grows to the
        // largest day value.
        float dailyCal = user.getCalories().getDaily();
        max = dailyCal;

        tenDpPixels = Math.round(vh.outercircle.getMeasuredWidth() / 24);

        for (int i = 0; i < energyVals.length; i++) {

            // A negative day gets side margins, no bottom margin and a tenth of the reference
            // height; the height loop below leaves it at that.
            if (energyVals[i] < 0) {
                LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(imageViews.get(i + 1).getLayoutParams());
                margins.bottomMargin = 0;
                margins.leftMargin = Math.round(tenDpPixels / 1.7f);
                margins.rightMargin = Math.round(tenDpPixels / 1.7f);
                imageViews.get(i + 1).setLayoutParams(margins);

                imageViews.get(i + 1).getLayoutParams().height = imageViews.get(0).getMeasuredHeight() / 10;
            }

            if (energyVals[i] > max) {
                max = energyVals[i];
            }
        }

        int max_bar_height = 0;
        int max_bar_height_for_line = 0;

        // Three scales, with a 200 px reference, a 20 px unit and a 2000 target. If max is above
        // 2200 (say 2500), bars use the full 200 px. If max is between 2000 and 2200 (say 2100),
        // the area shrinks by 20 × (1 − 2000/2100), about 1 px, to 199. Otherwise bars get 180 px
        // while the line still uses 200.
        if (max > dailyCal * 1.1) {
            max_bar_height = imageViews.get(0).getMeasuredHeight();
            max_bar_height_for_line = max_bar_height;
        } else if (max > dailyCal) {
            max_bar_height = Math.round(imageViews.get(0).getMeasuredHeight() - (tenDpPixels * (1f - dailyCal / max)));
            max_bar_height_for_line = max_bar_height;
        } else {
            max_bar_height = imageViews.get(0).getMeasuredHeight() - tenDpPixels;
            max_bar_height_for_line = imageViews.get(0).getMeasuredHeight();
        }

        // Pixels per kcal; the 180 px case gives 180 / 2000 = 0.09.
        float pixelsperkcal = max_bar_height / max;

        int barWidth = vh.barchartKcalLine.getMeasuredWidth();

        LinearLayout.LayoutParams lineMargins = new LinearLayout.LayoutParams(vh.barchartKcalLine.getLayoutParams());
        // The top margin puts the target line at its kcal height: 200 − round(2000 × 0.09) = 20 px
        // from the top.
        lineMargins.topMargin = max_bar_height_for_line - Math.round(dailyCal * pixelsperkcal);
        vh.barchartKcalLine.setLayoutParams(lineMargins);

        LinearLayout.LayoutParams textMargins = new LinearLayout.LayoutParams(vh.barchartKcalText.getLayoutParams());

        // The label sits half a unit above the line and one unit in from the right.
        textMargins.topMargin = max_bar_height_for_line - Math.round(dailyCal * pixelsperkcal) - Math.round(tenDpPixels / 2F);
        textMargins.rightMargin = tenDpPixels;
        vh.barchartKcalText.setLayoutParams(textMargins);

        // The line's width less eight and a half units of spacing is split over seven bars: 700 −
        // (160 + 10) = 530, divided by 7 gives 76.
        barWidth = Math.round((barWidth - (8 * tenDpPixels + tenDpPixels / 2)) / 7F);

        for (int i = 0; i < energyVals.length; i++) {
            LinearLayout.LayoutParams height = new LinearLayout.LayoutParams(imageViews.get(i + 1).getLayoutParams());
            height.width = barWidth;
            imageViews.get(i + 1).setLayoutParams(height);
        }

        // Only positive days get a height; zero days keep their layout height and negative ones
        // the tenth set above.
        for (int i = 0; i < energyVals.length; i++) {
            if (energyVals[i] > 0) {
                LinearLayout.LayoutParams height = new LinearLayout.LayoutParams(imageViews.get(i + 1).getLayoutParams());
                height.height = Math.round(energyVals[i] * pixelsperkcal);
                height.rightMargin = Math.round(tenDpPixels / 1.7f);
                height.leftMargin = Math.round(tenDpPixels / 1.7f);
                height.bottomMargin = Math.round(tenDpPixels);

                // A small positive value that rounds to 0 px is drawn 1 px high: 5 kcal × 0.09 =
                // 0.45 rounds to 0 and becomes 1.
                if (Math.round(energyVals[i] * pixelsperkcal) < 1 && energyVals[i] != 0) {
                    height.height = 1;
                }

                imageViews.get(i + 1).setLayoutParams(height);
            }
        }

        // The line and its label are shown only once they are positioned.
        vh.barchartKcalLine.setVisibility(View.VISIBLE);
        vh.barchartKcalText.setVisibility(View.VISIBLE);

    }


    /**
     * Works out the ring's arcs from today's diary and the user's target, then adds an
     * AnimatedCircleView built from them to the outer circle layout.
     */
    public void setEllipse(View convertView, ViewHolder vh) {

        Bitmap bitmap = Bitmap.createBitmap(vh.outercircle.getMeasuredWidth(), vh.outercircle.getMeasuredWidth(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();

        RectF rect = new RectF();

        int dckal = 0;
        int mener = 0;
        int totalen = 0;

        if (this.user != null && this.user.getCalories() != null) {
            dckal = this.user.getCalories().getDaily();
        }

        if (diary != null) {
            mener = diary.getTotalMotionEnergy();
            totalen = diary.getTotalEnergy();
        }

        // Sizes scale with the ring: a 480 px width gives a 20 px stroke, a 10 px margin and a
        // correction of round(5.33) = 5.
        tenDpPixels = Math.round(vh.outercircle.getMeasuredWidth() / 24);
        int whiteWidth = tenDpPixels;
        int marg = whiteWidth / 2;
        int correction = Math.round(whiteWidth / 3.75f);

        int eaten_white_cal = totalen;
        int sport_green_cal = mener;
        int daily_cal = dckal;
        final int full_circle_degrees = 360;
        int over_red_cal = 0;

        // The full ring equals the target plus sport energy. With target 2000 and sport 500,
        // eating 3000 gives 500 over, so green and red each get 0.2 × 360 = 72° and white is
        // capped at 360°.
        int full_circle_cal_from_data = sport_green_cal + daily_cal;

        if (eaten_white_cal > full_circle_cal_from_data) {
            over_red_cal = eaten_white_cal - full_circle_cal_from_data;
        }

        // When target and sport are both 0, these divisions give NaN or infinity; Math.round turns
        // NaN into 0, and infinity is capped by the checks below.
        float greenRatio = (float) sport_green_cal / full_circle_cal_from_data;
        float redRatio = (float) over_red_cal / full_circle_cal_from_data;
        float whiteRatio = (float) eaten_white_cal / full_circle_cal_from_data;

        if (whiteRatio > 1) {
            whiteRatio = 1;
        }

        int red_circle = Math.round(full_circle_degrees * redRatio);
        int green_circle = Math.round(full_circle_degrees * greenRatio);
        int white_circle = Math.round(full_circle_degrees * whiteRatio);


        if (red_circle > full_circle_degrees) {
            red_circle = full_circle_degrees;
        }

        if (green_circle > full_circle_degrees) {
            green_circle = full_circle_degrees;
        }

        if (white_circle > full_circle_degrees) {
            white_circle = full_circle_degrees;
        }

        // Any food eaten shows at least one degree: 1 kcal of 2500 gives 0.144°, which rounds to 0
        // and becomes 1.
        if (white_circle < 1 && eaten_white_cal > 0) {
            white_circle = 1;
        }

        Paint redpaint = new Paint();
        Paint greenpaint = new Paint();
        Paint whitepaint = new Paint();


        RectF rect2 = new RectF();

        greenpaint.setColor(Color.parseColor("#BF24C505"));
        // Integer math gives a thin green stroke: 20 × 2 / 7 is 5.
        greenpaint.setStrokeWidth(whiteWidth * 2 / 7);
        greenpaint.setAntiAlias(true);
        greenpaint.setStrokeCap(Paint.Cap.BUTT);
        greenpaint.setStyle(Paint.Style.STROKE);

        whitepaint.setColor(Color.WHITE);
        whitepaint.setStrokeWidth(whiteWidth);
        whitepaint.setAntiAlias(true);
        whitepaint.setStrokeCap(Paint.Cap.BUTT);
        whitepaint.setStyle(Paint.Style.STROKE);

        redpaint.setColor(Color.parseColor("#BFD00000"));
        // The red stroke is one pixel wider than the white and is drawn after it on the same rect,
        // so it covers the white arc's edges.
        redpaint.setStrokeWidth(whiteWidth + 1);
        redpaint.setAntiAlias(true);
        redpaint.setStrokeCap(Paint.Cap.BUTT);
        redpaint.setStyle(Paint.Style.STROKE);

        // rect and rect2 are passed to the view here and only given their bounds below.
        animView = new AnimatedCircleView(convertView.getContext(), redpaint, greenpaint, whitepaint, rect, rect2, red_circle, green_circle, white_circle);

        vh.outercircle.addView(animView);

        // The green ring sits about 4.67 corrections inside the margin: with a margin of 10 and a
        // correction of 5, the inset is 33.3 px.
        rect2.set(marg + 0 + correction * (7 / 1.5f), marg + 0 + correction * (7 / 1.5f), vh.outercircle.getMeasuredWidth() - marg - correction * (7 / 1.5f), vh.outercircle.getMeasuredHeight() - marg - correction * (7 / 1.5f));
        paint.setColor(Color.parseColor("#BF24C505")); // Green Background
        paint.setStrokeWidth(whiteWidth * 2 / 7);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.STROKE);

        // Arcs start at -90°, the top of the circle, and sweep clockwise; white and red begin
        // where the green arc ends.
        canvas.drawArc(rect2, -90, green_circle, false, paint);


        rect.set(marg + 0 + correction, marg + 0 + correction, vh.outercircle.getMeasuredWidth() - marg - correction, vh.outercircle.getMeasuredHeight() - marg - correction);

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(whiteWidth);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawArc(rect, green_circle - 90, white_circle, false, paint);

        paint.setColor(Color.parseColor("#BFD00000"));
        paint.setStrokeWidth(whiteWidth + 1);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawArc(rect, green_circle - 90, red_circle, false, paint);
    }

    /**
     * Crops the part of the activity's blurred header bitmap that lies behind the ring, on a
     * background thread, then shows it in a rounded shape and hides the spinner later.
     */
    public void blurTheCircle(ViewHolder vh, final View v, int offsetTop) {

        WindowManager wm = (WindowManager) v.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();


        Point size = new Point();
        display.getSize(size);

        int width = size.x;

        // The vertical crop origin is fourteen units plus offsetTop, clamped to between 0 and
        // fourteen units.
        tenDpPixels = Math.round(vh.outercircle.getMeasuredWidth() / 24);

        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vh.blurCircleLayout.getLayoutParams();
        final ImageView blurImage = (ImageView) v.findViewById(R.id.the_circle_blur);

         // A local class, so it can read width, offsetTop, lp and blurImage from the enclosing
         // call.
         class BlurTheCircleTask extends AsyncTask<Void, Void, Bitmap> {

             @Override
             protected Bitmap doInBackground(Void... vals) {
                // With a 20 px unit the base is 280: offsetTop −100 gives 180, +50 is clamped to
                // 280, and −300 gives −20, which is clamped to 0.
                int difference = tenDpPixels * 14 + offsetTop;
                if (difference < 0) {
                    difference = 0;
                }
                if (difference > tenDpPixels * 14) {
                    difference = tenDpPixels * 14;
                }
                // Centered horizontally on the screen width. The source bitmap must cover the
                // whole rectangle, or createBitmap throws.
                Bitmap bmp = Bitmap.createBitmap(diaryActivity.headerBlurredBitmap, (width - lp.width) / 2, difference, lp.width, lp.height);

                // When the origin would fall above the bitmap, the crop is taken from the top and
                // drawn lower by the excess on a transparent bitmap of the same height: −20 shifts
                // it down 20 px.
                if (tenDpPixels * 14 + offsetTop < 0) {
                    Bitmap bmpp = Bitmap.createBitmap(bmp.getWidth(), lp.height, Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(bmpp);
                    c.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(0, Math.abs(tenDpPixels * 14 + offsetTop), bmp.getWidth(), bmp.getHeight() + Math.abs(tenDpPixels * 14 + offsetTop)), null);
                    bmp = bmpp;
                }

                 return bmp;
             }

             @Override
            protected void onPostExecute(Bitmap result) {
                 // onPostExecute runs on the UI thread, so the image can be set and the Handler
                 // uses the main looper.
                 blurImage.setImageBitmap(ImageEditor.getRoundedShape(result, lp.width, lp.height));
                 blurImage.invalidate();

                 Handler handler = new Handler();
                 // The spinner is hidden 2.2 seconds after the image appears.
                 handler.postDelayed(new Runnable() {
                     public void run() {
                         diaryActivity.spinner.setVisibility(View.GONE);
                     }
                 }, 2200);
            }
        }

        BlurTheCircleTask task = new BlurTheCircleTask();
        task.execute();

    }

    /**
     * Same crop, shift and rounding as blurTheCircle, done on the calling thread. That thread must
     * have a looper for the Handler, and the spinner hides after 2.5 seconds.
     */
    public void blurTheCircleNoAssync(ViewHolder vh, final View v, int offsetTop) {

        WindowManager wm = (WindowManager) v.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();


        Point size = new Point();
        display.getSize(size);

        int width = size.x;

        tenDpPixels = Math.round(vh.outercircle.getMeasuredWidth() / 24);

        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vh.blurCircleLayout.getLayoutParams();
        final ImageView blurImage = (ImageView) v.findViewById(R.id.the_circle_blur);

        Bitmap bmp = null;

        int difference = tenDpPixels * 14 + offsetTop;
        if (difference < 0) {
            difference = 0;
        }
        if (difference > tenDpPixels * 14) {
            difference = tenDpPixels * 14;
        }

        bmp = Bitmap.createBitmap(diaryActivity.headerBlurredBitmap, (width - lp.width) / 2, difference, lp.width, lp.height);

        if (tenDpPixels * 14 + offsetTop < 0) {
            Bitmap bmpp = Bitmap.createBitmap(bmp.getWidth(), lp.height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmpp);
            c.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(0, Math.abs(tenDpPixels * 14 + offsetTop), bmp.getWidth(), bmp.getHeight() + Math.abs(tenDpPixels * 14 + offsetTop)), null);
            bmp = bmpp;
        }

        blurImage.setImageBitmap(ImageEditor.getRoundedShape(bmp, lp.width, lp.height));

        blurImage.invalidate();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                diaryActivity.spinner.setVisibility(View.GONE);
            }
        }, 2500);

    }



    /**
     * Needs getView to have run first so thisVh and thisCv are set, and their views must be
     * measured for the sizes to make sense.
     */
    public void setupbars() {
        if (!shown) {
            // An empty cache means the week is fetched first and drawn when the task finishes;
            // otherwise the cached values are drawn at once.
            if (energyVals.length == 0) {
                LoadBarChart loadBarChartTask = new LoadBarChart(thisVh);
                loadBarChartTask.execute("");
            } else {
                setValuesToBarChart(thisVh);
            }

            // The blur starts with no scroll offset, and the ring is built right after, without
            // waiting for the blur task.
            blurTheCircle(thisVh, thisCv, 0);
            setEllipse(thisCv, thisVh);


            shown = true;
        }
    }

    /**
     * getViewType returns ordinals of these constants, so their order decides the view type
     * numbers.
     */
    public enum RowType {
        LIST_ITEM,
        HEADER_ITEM,
        PLACEHOLDER_ITEM,
        HEADER_VIEW
    }
}
