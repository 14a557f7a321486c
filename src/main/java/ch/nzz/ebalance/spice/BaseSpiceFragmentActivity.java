package ch.nzz.ebalance.spice;

import android.support.v4.app.FragmentActivity;

import com.octo.android.robospice.SpiceManager;

/**
 * A support FragmentActivity whose SpiceManager runs while the screen is started (from onStart to onStop).
 */
public class BaseSpiceFragmentActivity extends FragmentActivity {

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
