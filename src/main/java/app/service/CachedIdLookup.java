/*
 * Maps a client config's minimum version to an id, asking an AvailabilityChecker only on a cache
 * miss and storing every answer, so repeated lookups for one version cost one check. clearCache
 * empties the map so later lookups ask the checker again.
 */
package app.service;

import android.content.Context;
import android.util.SparseIntArray;

import app.apis.ApiSpec;
import app.common.AvailabilityChecker;

public final class CachedIdLookup
{


    /**
     * -1 marks a missing entry; keys stay sorted in ascending order.
     */
    private final SparseIntArray cache = new SparseIntArray();
    private AvailabilityChecker resolver;

    public CachedIdLookup(AvailabilityChecker resolver)
    {
        Checks.notNull(resolver);
        this.resolver = resolver;
    }

    public final int getCachedId(Context context, int resId)
    {
        // Ignores the context; -1 means the version was never cached.
        return cache.get(resId, -1);
    }

    public final int resolveId(Context context, ApiSpec.Client config)
        {
            Checks.notNull(context);
            Checks.notNull(config);
            int id2 = 0;
            if (!config.requiresService())
            {
                // Configs that need no service always get 0, and that result is not cached.
                return 0;
            }
            int resId = config.getMinVersion();
            int id = getCachedId(context, resId);
            if (id != -1)
            {
                return id;
            }
            int i = 0;
            while (true)
            {
                // Reaching the end means no larger key held 0, so id2 takes the -1 miss value and
                // the checker is consulted.
                if (i >= cache.size())
                {
                    id2 = id;
                    break;
                }
                int key = cache.keyAt(i);
                // a larger key already cached as 0 means 0 here as well
                if (key > resId && cache.get(key) == 0)
                {
                    // Breaking leaves id2 at its initial 0. With {12: 0} cached and resId 10, key
                    // 12 is larger and holds 0, so 0 is cached for 10 and returned; with {8: 0}
                    // the loop runs out and the checker is asked.
                    break;
                }
                i++;
            }
            if (id2 == -1)
            {
                id2 = resolver.checkAvailability(context, resId);
            }
            cache.put(resId, id2);
            return id2;
        }

    public final void clearCache()
    {
        cache.clear();
    }
}
