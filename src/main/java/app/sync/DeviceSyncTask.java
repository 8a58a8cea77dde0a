/*
 * Runs a background ProgressTask for one settings object. process() gets album names through
 * fetchNames(settings). Only when that leaves resultCode at 0 and the task is not cancelled does
 * retryUpload pass the settings and names to DeleteItemsTask.sendRequest, with up to three
 * attempts sharing the inherited session and buffers. postResult() runs in every case, so the
 * caller receives the final resultCode.
 */
package app.sync;

import android.content.Context;
import android.os.Handler;

import java.net.SocketException;
import java.net.UnknownHostException;

import app.broadcast.ConnectivityReceiver;
import app.model2.MediaObject;
import api.nis.NetworkTask;
import api.nis.ProgressTask;
import com.velviro.gadget.mypt.datastore.DataCache;

/**
 * One task per settings object: the task key appends settings.getKey(), so matches() tells
 * apart syncs for different settings.
 */
public class DeviceSyncTask<U> extends ProgressTask<U> {

  private MediaObject settings;
  private String[] albumNames;

  public static String buildTaskKey(MediaObject settings) {
    return DeviceSyncTask.class.getSimpleName() + "_" + settings.getKey();
  }

  private void retryUpload() {
    for (int i = 0; i < 3 && !isCancelled(); ++i) {
      this.resultCode = 0;
      try {
        if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
          this.resultCode = -9;
          break;
        }
        if (!ConnectivityReceiver.isConnected()) {
          this.resultCode = -2;
          break;
        }
        // A missing session token is turned into an ErrorResponseException with code 107, so it is
        // retried like any server error.
        if (DataCache.getOpenSession().getSessionToken() == null) {
          throw new ErrorResponseException(107);
        }

        DeleteItemsTask.sendRequest(this.settings, this.albumNames, this.session, this.inputData,
            this.outputData);
        break;

      } catch (ErrorResponseException e) {
        this.resultCode = e.getErrorCode();
        onError(e);
      } catch (SocketException | UnknownHostException e) {
        this.resultCode = -2;
        onError(e);
      } catch (Exception e) {
        resultCode = -1;
        onError(e);
      } catch (Error e) {
        this.resultCode = -3;
        onError(e);
      }
      // A successful send, maintenance (-9) or no connectivity (-2) leaves the loop by break
      // before this line, so notifyMessage runs only after a caught failure.
      notifyMessage();
      if (resultCode == 0) {
        continue;
      }
      // These codes end the retries at once; any other failure waits 2000 ms unless cancelled.
      // Example: two SocketExceptions then a success give -2, -2, then 0.
      if ((resultCode == -9) || (resultCode == 16) || (resultCode == 108)) {
        break;
      }
      if (!isCancelled()) {
        NetworkTask.sleepMillis(2000L);
      }
    }
  }

  public MediaObject getSettings() {
    return this.settings;
  }

  @Override
  public boolean matches(String name) {
    // The name is rebuilt from the current settings key on every call.
    return buildTaskKey(settings).equals(name);
  }

  @Override
  protected void process() {

    this.albumNames = fetchNames(settings);
    // Retries start only if fetching album names left resultCode at 0.
    if (this.resultCode == 0 && !isCancelled()) {
      retryUpload();
    }
    postResult();
  }

  protected DeviceSyncTask(Handler handler, int what, U uiParam, Context context, MediaObject settings) {
    super(handler, what, uiParam, context);
    this.settings = settings;
  }
}
