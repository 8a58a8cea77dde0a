/*
 * Adds the items of a source folder to an existing target album, retrying the request up to three
 * times. process first fills itemIds through fetchNames. executeWithRetry reuses
 * AddItemsToAlbumTask.sendAddItems, passing the target album as its folder argument and no album
 * name. The request therefore names the album by key, and the target's cache entries are refreshed
 * on success.
 */
package app.sync;

import android.content.Context;
import android.os.Handler;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.broadcast.ConnectivityReceiver;
import app.model2.MediaObject;
import com.velviro.gadget.mypt.datastore.DataCache;

import java.net.SocketException;
import java.net.UnknownHostException;

public class AddItemsToAlbumRetryTask<U> extends ProgressTask<U> {
	private MediaObject targetAlbum;
	private MediaObject sourceFolder;
	/**
	 * Filled by fetchNames when process runs; null before that.
	 */
	private String[] itemIds;

	/**
	 * Example: a source key of F1 and a target key of A2 give AddItemsToAlbumRetryTask_F1_A2.
	 */
	public static String buildKey(MediaObject sourceFolder, MediaObject targetAlbum) {
		return AddItemsToAlbumRetryTask.class.getSimpleName() + "_" + sourceFolder.getKey() + "_"
				+ targetAlbum.getKey();
	}

	public MediaObject getAlbum() {
		return targetAlbum;
	}

	public MediaObject getFolder() {
		return sourceFolder;
	}

	@Override
	public boolean matches(String key) {
		return (buildKey(sourceFolder, targetAlbum).equals(key));
	}

	@Override
	protected void process() {
		itemIds = fetchNames(sourceFolder);
		// A non-zero resultCode left by fetchNames, or a cancel, skips the network step.
		// postResult still runs either way.
		if ((resultCode == 0) && (isCancelled() == false)) {
			executeWithRetry();
		}
		postResult();
	}
	
	/**
	 * Makes at most three attempts. A busy transfer (-9) or no connection (-2) ends the loop at
	 * once, with no handleError and no sleep.
	 */
	private void executeWithRetry() {
		for (int i = 0; i < 3; i++) {
			if (isCancelled()) {
				break;
			}
			// Reset so that an earlier attempt's code does not remain after a later success.
			resultCode = 0;
			try {
				if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
					resultCode = -9;
					break;
				}
				if (ConnectivityReceiver.isConnected() == false) {
					resultCode = -2;
					break;
				}
				if (DataCache.getOpenSession().getSessionToken() == null) {
					// Error 107 goes through the catch, handleError and the retry wait like a
					// server error.
					throw new ErrorResponseException(107);
				}
				// A non-null target with a null albumName makes sendAddItems send albumId with the
				// target's key. inputData backs the response stream and outputData is the work
				// buffer for the cache refresh.
				AddItemsToAlbumTask.sendAddItems(targetAlbum, null, itemIds, session, inputData, outputData);
				break;
			} catch (ErrorResponseException ex) {
				resultCode = ex.getErrorCode();
				onError(ex);
			} catch (SocketException ignored) {
				resultCode = -2;
				onError(ignored);
			} catch (UnknownHostException ignored) {
				resultCode = -2;
				onError(ignored);
			} catch (Exception ex) {
				resultCode = -1;
				onError(ex);
			} catch (Error er) {
				resultCode = -3;
				onError(er);
			}
			// error code 366 is not retried
			if (resultCode == 366) {
				break;
			}
			handleError();
			switch (resultCode) {
			case 0:
				break;
			case -9:
			case 16:
			case 108:
				// Returning here has the same effect as leaving the loop, because nothing follows
				// it; process then calls postResult.
				return;
			default:
				if (isCancelled() == false) {
					// Any other code waits 2000 ms, and the third failure is followed by a wait as
					// well.
					NetworkTask.sleepMillis(2000L);
				}
			}
		}
	}

	/**
	 * itemIds is not set here; fetchNames supplies it later in process.
	 */
	protected AddItemsToAlbumRetryTask(Handler handler, int what, U uiParam, Context context, MediaObject sourceFolder,
			MediaObject targetAlbum) {
		super(handler, what, uiParam, context);
		this.sourceFolder = sourceFolder;
		this.targetAlbum = targetAlbum;
	}
}
