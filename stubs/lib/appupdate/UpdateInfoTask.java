package appupdate;

import android.os.Handler;
import android.os.Looper;

/**
 * Result of UpdateManager.getAppUpdateInfo. Listeners are called on the main thread.
 */
public final class UpdateInfoTask {

    public interface OnSuccessListener {
        void onSuccess(UpdateInfo info);
    }

    private final UpdateInfo result;
    private final Handler handler = new Handler(Looper.getMainLooper());

    UpdateInfoTask(UpdateInfo result) {
        this.result = result;
    }

    public UpdateInfoTask addOnSuccessListener(final OnSuccessListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(result);
            }
        });
        return this;
    }
}
