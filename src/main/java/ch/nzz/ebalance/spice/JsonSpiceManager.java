package ch.nzz.ebalance.spice;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.concurrent.Future;

/**
 * The app's SpiceManager. RoboSpice removes cached data on another thread than the one that hands
 * requests to the service, so a request made right after removeAllDataFromCache (the diary's
 * reload) could still read what is being removed: while a removal is under way, requests skip the
 * cache.
 */
public class JsonSpiceManager extends SpiceManager {

    private Future<?> removal;

    public JsonSpiceManager() {
        super(JsonSpiceService.class);
    }

    @Override
    public Future<?> removeAllDataFromCache() {
        removal = super.removeAllDataFromCache();
        return removal;
    }

    @Override
    public <T> void execute(SpiceRequest<T> request, Object requestCacheKey, long cacheExpiryDuration, RequestListener<T> requestListener) {
        boolean removing = removal != null && !removal.isDone();
        super.execute(request, requestCacheKey, removing ? DurationInMillis.ALWAYS_EXPIRED : cacheExpiryDuration, requestListener);
    }
}
