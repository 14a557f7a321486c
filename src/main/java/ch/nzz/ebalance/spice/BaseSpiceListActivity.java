package ch.nzz.ebalance.spice;

import android.app.ListActivity;

import com.octo.android.robospice.SpiceManager;

/**
 * A ListActivity whose SpiceManager runs while the screen is started (from onStart to onStop).
 */
public class BaseSpiceListActivity extends ListActivity {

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
