/*
 * Measures the cache size in the background through CacheStore.calculateCacheSize and keeps the
 * value for getCacheSize. It makes up to three attempts with two-second pauses between them.
 */
package app.task;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateUtils;

import api.nis.NetworkTask;
import api.nis.ProgressTask;

import app.util2.CacheStore;

@SuppressWarnings("UnusedDeclaration")
public class CacheSizeTask<U> extends ProgressTask<U> {

    private long cacheSize;

    public CacheSizeTask(final Handler handler, final int what, final U param, final Context context) {
        super(handler, what, param, context);
    }

    /**
     * All instances share one tag, so matches treats any two size tasks as the same.
     */
    public static String tagName() {
        return CacheSizeTask.class.getSimpleName();
    }

    public long getCacheSize() {
        return cacheSize;
    }

    @Override
    public boolean matches(final String tagName) {
        return tagName().equals(tagName);
    }

    @Override
    protected void process() {
        // On failure cacheSize keeps its previous value, initially 0, while resultCode records -1
        // or -3.
        for (int i = 0; i < 3; i++) {
            if (isCancelled()) break;

            resultCode = 0;
            try {
                cacheSize = CacheStore.calculateCacheSize();
                break;
            } catch (final Exception e) {
                resultCode = -1;
                onError(e);
            } catch (final java.lang.Error e) {
                resultCode = -3;
                onError(e);
            }

            if (!isCancelled()) NetworkTask.sleepMillis(2 * DateUtils.SECOND_IN_MILLIS);
        }

        postResult();
    }
}
