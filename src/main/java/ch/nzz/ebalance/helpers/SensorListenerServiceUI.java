/*
 * Refreshes pedometer views in a MyAccountActivity on every step-counter event. It ignores the
 * sensor's own reading and instead shows the count that SensorListenerService stores under
 * "stepcounter" in the default shared preferences, both as a number and as a distance in the
 * activity's third tab. It is built directly with the activity and a context, and the constructor
 * registers it with the sensor manager.
 */
package ch.nzz.ebalance.helpers;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.TextView;

import ch.nzz.ebalance.Application;
import ch.nzz.ebalance.R;
import ch.nzz.ebalance.activities.MyAccountActivity;

import java.text.DecimalFormat;

//helper fuer den Android Sensor TYPE_STEP_COUNTER:
//zeigt bei jedem Sensor-Event den gespeicherten Zaehler (stepcounter) und die daraus berechnete Distanz im MyAccountActivity an

public class SensorListenerServiceUI extends Service implements SensorEventListener {

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    SharedPreferences prefs;
    MyAccountActivity activity;
    Context context;

    /**
     * The fields must be set before onCreate runs, because onCreate reads activity to get the
     * sensor manager.
     */
    public SensorListenerServiceUI(MyAccountActivity act, Context c) {
        activity = act;
        context = c;
        this.onCreate();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // The view is looked up again on every event, so the activity must still hold
        // R.id.pedometervaluetext.
        TextView valueText = (TextView) activity.findViewById(R.id.pedometervaluetext);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Sensor sensor = event.sensor;

        if (sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            int stepCount = prefs.getInt("stepcounter", -1);

            // -1 is the preference default and means no count has been stored yet; both views are
            // then left unchanged.
            if (stepCount != -1) {
                valueText.setText(stepCount + "");

                DecimalFormat form = new DecimalFormat("0.00");
                // Each step counts as 0.0007 km, so 5000 steps give 3.5, formatted as "3.50" with
                // the kilometer sign appended.
                String val = form.format(stepCount * .0007) + " " + Application.getContext().getString(R.string.kilometer_sign);
                // Expects activity.tabHost to have at least three tabs, and the one at index 2
                // must contain R.id.txtValue.
                TextView tabValue = (TextView) activity.tabHost.getTabWidget().getChildAt(2).findViewById(R.id.txtValue);
                tabValue.setText(val);
            }

        } else if (sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {

        }
    }


    public void onAccuracyChanged(Sensor sensor, int accuracy) {


    }

    @Override
    public void onCreate() {
        super.onCreate();
        SensorManager sm = (SensorManager) activity.getSystemService(SENSOR_SERVICE);
        Sensor countSensor = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

        // On a device without a step counter nothing is registered and onSensorChanged is never
        // called.
        if (countSensor != null) {
            sm.registerListener(this, countSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }


    public void onDestroy() {
        super.onDestroy();
        onCreate();

    }

}
