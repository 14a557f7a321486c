package ch.nzz.ebalance.spice;

import android.app.Activity;

import com.octo.android.robospice.SpiceManager;

/**
 * An Activity whose SpiceManager runs while the screen is started (from onStart to onStop).
 */
public class BaseSpiceActivity extends Activity {

    private SpiceManager spiceManager = new JsonSpiceManager();

    @Override
    protected void onStart() {
        spiceManager.start(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        spiceManager.shouldStop();
        super.onStop();
    }

    public SpiceManager getSpiceManager() {
        return spiceManager;
    }
}
