/*
 * Sets up app-wide services when the process starts: crash reporting, the shared image loader with
 * a custom downloader, and the device language saved to preferences. It also keeps a static
 * reference to itself so code without a Context can reach one.
 */
package ch.nzz.ebalance;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import ch.nzz.ebalance.helpers.CustomImageDownloader;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.Locale;

public class Application extends android.app.Application {

    /**
     * Assigned in onCreate, so getContext returns null if it is called before the application
     * object has been created.
     */
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = this;

        // Crashlytics
        Crashlytics.start(this);

        // ImageLoader setup
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .threadPoolSize(8)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .imageDownloader(new CustomImageDownloader(getApplicationContext()))
                .build();
        // Eight worker threads run two steps below normal priority. LIFO loads the most recently
        // queued images first. The disk cache holds 50 × 1024 × 1024 = 52,428,800 bytes under
        // MD5-hashed file names.
        ImageLoader.getInstance().init(config);

        // Store locales
        String locale = Locale.getDefault().getLanguage();
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("ch.nzz.ebalance", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Overwritten on every launch with the ISO language code, such as "de". It goes into the
        // same preferences file that LoginActivity writes the login data to.
        prefsEditor.putString("language", locale);
        prefsEditor.commit();
    }

    public static Context getContext() {
        return mContext;
    }

    // A user agent without "Mobile" is treated as a tablet
    public boolean isTablet() {
        WebView webView = new WebView(this);
        boolean tablet = !webView.getSettings().getUserAgentString().contains("Mobile");

        return tablet;
    }

}
