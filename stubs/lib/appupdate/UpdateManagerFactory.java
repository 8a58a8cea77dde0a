package appupdate;

import android.content.Context;

/**
 * Stand-in for the store's in-app update library, which this build cannot have: see UpdateManager.
 */
public final class UpdateManagerFactory {

    private UpdateManagerFactory() {
    }

    public static UpdateManager create(Context context) {
        return new UpdateManager(context.getApplicationContext());
    }
}
