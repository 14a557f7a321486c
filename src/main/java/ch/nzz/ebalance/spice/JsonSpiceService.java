package ch.nzz.ebalance.spice;

import android.app.Application;

import com.octo.android.robospice.GoogleHttpClientSpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.memory.CacheItem;
import com.octo.android.robospice.persistence.memory.LruCache;
import com.octo.android.robospice.persistence.memory.LruCacheObjectPersister;

/**
 * The app's SpiceService. The requests make their own HTTP calls; their RawJson results are kept
 * in memory as they are, so a cached read (e.g. the diary's with duration 0) gets the JSON string
 * back. The cache lives as long as the service.
 */
public class JsonSpiceService extends GoogleHttpClientSpiceService {

    /** Results kept at most; the least recently used goes first. */
    private static final int CACHE_ENTRIES = 50;

    @Override
    public CacheManager createCacheManager(Application application) {
        CacheManager cacheManager = new CacheManager();
        cacheManager.addPersister(new LruCacheObjectPersister<RawJson>(RawJson.class,
                new LruCache<Object, CacheItem<RawJson>>(CACHE_ENTRIES)));
        return cacheManager;
    }
}
