/*
 * Builds and posts one transfer notification whose tap opens the upload and download list screen.
 * initBuilder(true) must run first; while the builder is null, update and showProgress do nothing.
 * Each update counts finished and failed entries in the results array to form the text and the
 * progress bar, then posts under fixed id 1, so every call replaces the previous notification
 * instead of adding one. cancel clears every notification this manager posted.
 */
package app.transfer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.UploadDownloadListActivity;

public class TransferNotifier {
    private Context context;
    private NotificationManager manager;
    /**
     * Null until initBuilder(true) and again after initBuilder(false); a null builder turns every
     * update into a no-op.
     */
    private NotificationCompat.Builder builder;

    public TransferNotifier(Context context) {
        this.context = context;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void cancel() {
        this.manager.cancelAll();
    }

    public void initBuilder(boolean initialize) {
        builder = (initialize) ? new NotificationCompat.Builder(context) : null;
    }

    public void update(boolean transferType, String text, boolean needTitle, int[] results) {
        updateNotification(transferType, text, needTitle, results);
    }

    public void showProgress(boolean transferType, String text, int[] results) {
        // Same as update with needTitle forced to true, so a non-null results array always yields
        // the count text.
        updateNotification(transferType, text, true, results);
    }

    private void updateNotification(boolean transferType, String text, boolean needTitle, int[] results) {
        if (builder != null) {
            builder.setTicker(text);
            // Without a title or results, the content falls back to the cancel string; the
            // caller's text still becomes the ticker.
            if (needTitle && results != null) {
                int ngCount = 0;
                int okCount = 0;
                int total = results.length;
                // A negative result marks a failed item, 100 a finished one.
                for (int result : results) {
                    if (result < 0) {
                        ngCount++;
                    } else if (result == 100) {
                        okCount++;
                    }
                }

                // Example: results {100, -1, 40} give okCount 1, ngCount 1 and total 3, so the
                // text is formatted with 1 and 3 and the bar sits at 2 of 3, because failed
                // entries count as progressed.
                text = context.getString((transferType) ? R.string.upload_to : R.string.download_from, okCount, total);
                builder.setContentText(text);
                builder.setProgress(total, okCount + ngCount, false);
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), (transferType) ? R.drawable.ic_upload : R.drawable.ic_download));
            } else {
                text = context.getString(R.string.canceled);
                builder.setContentText(text);
            }

            builder.setSmallIcon(R.drawable.ic_stat_notify);
            Intent upDownIntent = new Intent(context, UploadDownloadListActivity.class);
            upDownIntent.putExtra("EXTRA_DISPLAY_HOME_AS_UP_ENABLED", false);
            upDownIntent.putExtra("EXTRA_NEED_CHECK_LOGIN", true);
            upDownIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            upDownIntent.setPackage("com.velviro.gadget.mypt");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, upDownIntent, PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
            // Only Android O and later need a channel id; older versions ignore channels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId("NIS_Notify_Ch01");
            }
            // Fixed id 1 keeps a single notification for all transfers.
            this.manager.notify(1, builder.build());
        }
    }
}
