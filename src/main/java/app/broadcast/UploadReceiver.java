/*
 * Receives the app's internal upload/download broadcasts, turns each integer action into calls on
 * a TransferNotifier and passes the action on to registered listeners. start creates the shared
 * instance and registers it; initController and releaseController create and cancel the notifier
 * separately, so actions can reach listeners while no notifier exists. On an upload-completion
 * action, and only when the app's own task is on top, it shows either a one-time dialog activity
 * or a toast.
 */
package app.broadcast;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.Toast;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.UploadFinishedFirstTimeActivity;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.fragment.FragmentUtil;
import app.model2.DialogPreferences;
import app.transfer.TransferNotifier;

import java.util.ArrayList;
import java.util.List;

public class UploadReceiver
        extends BroadcastReceiver
{

    private static UploadReceiver instance;

    /**
     * Null until initController and after releaseController; while null, onReceive skips every
     * notifier step.
     */
    private TransferNotifier transferController;

    private Context context;

    private ArrayList<UploadListener> listeners;

    private UploadReceiver(Context context)
    {
        this.context = context;
        listeners = new ArrayList<UploadListener>();
        IntentFilter filter = new IntentFilter("com.velviro.gadget.mypt.ACTION_UPLOAD_DOWNLOAD");
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            context.registerReceiver(this, filter);
        }
    }

    public static void addListener(UploadListener listener)
    {
        instance.listeners.add(listener);
    }

    private void unregister()
    {
        context.unregisterReceiver(this);
    }

    public static void start(Context context)
    {
        instance = new UploadReceiver(context);
    }

    public static void stop()
    {
        instance.unregister();
        instance = null;
    }

    public static void removeListener(UploadListener listener)
    {
        instance.listeners.remove(listener);
    }

    private void showUploadCompleted(Context context)
    {
		/* アップロード完了ダイアログを出すための準備 */
        List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager)(context.getSystemService(Context.ACTIVITY_SERVICE))).
                getRunningTasks(1);
        // Takes the package of the top activity in the most recent task, or null when no task is
        // returned, which then matches neither package check below.
        String mPackageName = tasks.isEmpty() ? null : tasks.get(0).topActivity.getPackageName();

        // Nothing is shown while FragmentUtil.shouldLogin is true, and the first-time flag stays
        // set for a later completion.
        if (!FragmentUtil.shouldLogin())
        {
            DialogPreferences prefs;
            if (DataCache.getDialogInfo().getShouldShowUploadFinishedFirstTimeDialog())
            {
                if ("com.velviro.gadget.mypt".equals(mPackageName))
                {
                    prefs = DataCache.getDialogInfo();
                    // The flag is cleared and saved before send, so a CanceledException from send
                    // still means the dialog is never offered again.
                    prefs.setShouldShowUploadFinishedFirstTimeDialog(false);
                    DataCache.setDialogInfo(prefs);
                    /* アップロード成功の初回ダイアログを出す */
                    Intent intent = new Intent("UPLOAD_FINISHED_FIRST_TIME", null, context, UploadFinishedFirstTimeActivity.class);
                    PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                    try
                    {
                        mPendingIntent.send();
                    }
                    catch (PendingIntent.CanceledException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                // Once the first-time dialog has been used, later completions show only a toast,
                // and only while the app's package is on top.
                if ("com.velviro.gadget.mypt".equals(mPackageName))
                {
                    Toast.makeText(context, R.string.upload_completion, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public static void initController()
    {
        // Creating it only when absent lets repeated calls keep one notifier.
        if (instance.transferController == null)
        {
            instance.transferController = new TransferNotifier(instance.context);
        }
    }

    public static void releaseController()
    {
        if (instance.transferController != null)
        {
            // Cancels the notifier before dropping it, so release also ends its current output.
            instance.transferController.cancel();
            instance.transferController = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Broadcasts without extras are ignored completely, listeners included.
        if (intent == null || intent.getExtras() == null)
            return;
        // Missing extras fall back to -1 for action and id, false for updateMessage and null for
        // progresses.
        int action = intent.getIntExtra("EXTRA_ACTION", -1);
        long id = intent.getLongExtra("EXTRA_ID", -1L);
        boolean updateMessage = intent.getBooleanExtra("EXTRA_UPDATE_MESSAGE", false);
        int[] progresses = intent.getIntArrayExtra("EXTRA_PROGRESSES");
        if (this.transferController != null)
        {
            String string;
            switch (action)
            {
                // Actions 0 and 1 only set up the notifier's builder, with true and false
                // respectively.
                case 0:
                    this.transferController.initBuilder(true);
                    break;
                case 1:
                    this.transferController.initBuilder(false);
                    break;
                case 2:
                    // Actions 2 and 3 update with the current-status text, and 4, 8 and 5 update
                    // with no text; the even or odd action picks true or false, except that 8
                    // passes true.
                    string = context.getString(R.string.current_status);
                    this.transferController.update(true, string, updateMessage, progresses);
                    break;
                case 3:
                    string = context.getString(R.string.current_status);
                    this.transferController.update(false, string, updateMessage, progresses);
                    break;
                case 4:
                case 8:
                    this.transferController.update(true, null, updateMessage, progresses);
                    break;
                case 5:
                    this.transferController.update(false, null, updateMessage, progresses);
                    break;
                case 6:
                    // Actions 6 and 7 show progress without text instead of calling update.
                    this.transferController.showProgress(true, null, progresses);
                    break;
                case 7:
                    this.transferController.showProgress(false, null, progresses);
                    break;
                case 9:
                    string = context.getString(R.string.upload_completion);
                    this.transferController.update(true, string, updateMessage, progresses);
                    // Only action 9 goes on to the foreground dialog or toast check after updating
                    // with the completion text.
                    showUploadCompleted(context);
                    break;
                case 10:
                    string = context.getString(R.string.download_completion);
                    this.transferController.update(false, string, updateMessage, progresses);
                    break;
                case 11:
                    // Action 11 cancels the notifier only when DataCache holds no record ids; with
                    // any ids left it does nothing.
                    if (DataCache.getRecordIds().length == 0)
                    {
                        this.transferController.cancel();
                    }
                    break;
            }
        }
        // Every action except 0 and 1 reaches listeners, including unknown values and -1, and does
        // so even when there is no notifier.
        if (action != 0 &&
                action != 1)
            for (UploadListener listener : this.listeners)
            {
                listener.onUploadDownload(action, id, progresses);
            }
    }

    public interface UploadListener
    {

        void onUploadDownload(int action, long id, int[] progresses);
    }
}
