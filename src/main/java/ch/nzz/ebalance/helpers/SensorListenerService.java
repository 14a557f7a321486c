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
import android.util.Log;

import java.util.Calendar;

//helper fuer den automatischen Zugriff auf den Android Sensor TYPE_STEP_COUNTER. 
//dieser nimmt immer nur die Anzahl der Schritte seit dem letzten Neustart des Geraetes auf
//daher wird ein selbst definierter Aufnahme-Zaehler gefuehrt (stepcounter)

//ausserdem wird darauf geachtet, dass dieser Zaehler zurueckgesetzt wird, sobald ein neuer Tag erreicht wird

public class SensorListenerService extends Service implements SensorEventListener {

    /**
     * Runs only as a started service, because binding returns null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Context mContext = this;
    int stepCount;
    int dayofMonth;
    int sensordate;

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Preferences are reread on every sensor event.
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        editor = prefs.edit();

        Sensor sensor = event.sensor;
        float[] values = event.values;

        int readvalue = 0;
        if (values.length > 0) {
            readvalue = (int) values[0];
        }

        if (sensor.getType() == Sensor.TYPE_STEP_COUNTER) {

            Log.d("***", "Service event caught");

            // A stored -1 or -5 means no value has been stored yet. This service never creates
            // either key, so the counter stays untouched until both "stepcounter" and "dayofmonth"
            // have been stored.
            stepCount = prefs.getInt("stepcounter", -1);

            Calendar cal = Calendar.getInstance();
            // Only the day of month is compared. The 5th of one month and the 5th of the next
            // therefore count as the same day if no event arrives in between.
            dayofMonth = cal.get(Calendar.DAY_OF_MONTH);
            sensordate = prefs.getInt("dayofmonth", -5);

            if (sensordate != -5) {

                //an einem neuen Tag wird der Zaehler zurueckgesetzt (stepcounter = 0),
                //sonst wird der bisherige Zaehler um 1 erhoeht

                if (event.timestamp > 0 && dayofMonth != sensordate) {

                    // On a new day the counter is set to 0 and the new day is stored. The event
                    // that triggers the reset is not counted.
                    if (stepCount > -1) {
                        editor.putInt("stepcounter", 0);
                        editor.putInt("dayofmonth", cal.get(Calendar.DAY_OF_MONTH));
                        editor.commit();
                    }
                } else {
                    if (stepCount > -1) {
                        editor.putInt("stepcounter", stepCount + 1);
                        editor.commit();
                    }
                }
            }

        } else if (sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {

        }
    }


    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        SensorManager sm = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        Sensor countSensor = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (countSensor != null) {
            sm.registerListener(this, countSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }


    public void onDestroy() {
        super.onDestroy();
        ((SensorManager) this.getSystemService(SENSOR_SERVICE)).unregisterListener(this);

    }

}
