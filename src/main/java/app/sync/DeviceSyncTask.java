package app.sync;

import java.net.SocketException;
import java.net.UnknownHostException;

import app.broadcast.ConnectivityReceiver;
import app.model2.MediaObject;
import api.nis.NetworkTask;
import api.nis.ProgressTask;
import com.velviro.gadget.mypt.datastore.DataCache;

/**
 * One task per settings object: the task key appends settings.getKeyValue(), so matches() tells
 * apart syncs for different settings.
 */
public class DeviceSyncTask<U> extends ProgressTask<U> {

  private MediaObject settings;
  private String[] albumNames;

  public static String buildTaskKey(MediaObject settings) {
    return DeviceSyncTask.class.getSimpleName() + "_" + settings.getKeyValue();
  }

  /**
   * Sends the delete request for the fetched album names, with up to three attempts 2 seconds
   * apart. Progress is reported after each failed attempt. Maintenance and lost connectivity stop
   * at once. A 107 here is only retried; the session is not re-opened.
   */
  private void retryUpload() {
    for (int i = 0; i < 3 && !isCancelled(); ++i) {
      this.status = 0;
      try {
        if (DataCache.getTransferState().isUnderMaintenance()) {
          this.status = -9;
          break;
        }
        if (!ConnectivityReceiver.isConnected()) {
          this.status = -2;
          break;
        }
        if (DataCache.getPreference().getSessionToken() == null) {
          throw new ServerException(107);
        }

        DeleteItemsTask.sendRequest(this.settings, this.albumNames, this.session, this.readBuffer,
            this.streamBuffer);
        break;

      } catch (ServerException e) {
        this.status = e.getErrorCode();
        reportError(e);
      } catch (SocketException | UnknownHostException e) {
        this.status = -2;
        reportError(e);
      } catch (Exception e) {
        status = -1;
        reportError(e);
      } catch (Error e) {
        this.status = -3;
        reportError(e);
      }
      notifyProgress();
      if (status == 0) {
        continue;
      }
      if ((status == -9) || (status == 16) || (status == 108)) {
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
    return buildTaskKey(settings).equals(name);
  }

  @Override
  protected void process() {

    this.albumNames = fetchAlbumNames(settings);
    // Retries start only if fetching album names left status at 0.
    if (this.status == 0 && !isCancelled()) {
      retryUpload();
    }
    finish();
  }

  protected DeviceSyncTask() {
    super(null, 0, null, null);
  }
}
