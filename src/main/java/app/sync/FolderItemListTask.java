/*
 * Resolves a requested folder name to one that has items, going to the server only when the cache
 * cannot confirm the request. AllItemList is accepted as is. Another name is accepted when the
 * cached all-albums object contains it with items. Otherwise the album list is requested through
 * GetAllAlbumsTask.requestAlbums and scanned again, with AllItemList as the fallback. onPost
 * writes a fallback choice as the home slideshow album id.
 */
package app.sync;

import android.content.Context;
import android.os.Handler;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.broadcast.ConnectivityReceiver;
import app.model2.AppSettings;
import app.model2.MediaObject;
import com.velviro.gadget.mypt.datastore.DataCache;

import java.net.SocketException;
import java.net.UnknownHostException;

public class FolderItemListTask<U> extends ProgressTask<U> {
	private String folderName;
	private String resolvedFolder;

	public FolderItemListTask(Handler handler, int what, U uiParam, Context context, String folderName) {
		super(handler, what, uiParam, context);
		this.folderName = folderName;
	}

	/**
	 * Looks for a child whose key equals folderName and that has items. A match without items
	 * keeps the scan going, and a cancel ends it with false.
	 */
	private boolean containsNamedFolder(MediaObject albums) {
		boolean found = false;
		for (int j = 0; (j < albums.getHeightValue()) && (isCancelled() == false); j++) {
			MediaObject list = DataCache.loadChildList(albums, j);
			if (list.getKey().equals(folderName)) {
				if (hasItems(list)) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	public static String buildKey(String folderName) {
		return (FolderItemListTask.class.getSimpleName() + '_' + folderName);
	}

	private static boolean hasItems(MediaObject mediaObj) {
		return (mediaObj.getWidthValue() > 0);
	}

	public String getFolderName() {
		return folderName;
	}

	public String getResolvedFolder() {
		return resolvedFolder;
	}

	@Override
	public boolean matches(String key) {
		return (buildKey(folderName).equals(key));
	}

	@Override
	protected void process() {
		retry:
		for (int i = 0; i < 3; i++) {
			if (isCancelled()) {
				break;
			}
			resultCode = 0;
			try {
				// Cleared on each attempt, so a failed last attempt leaves it null and onPost
				// changes nothing.
				resolvedFolder = null;
				MediaObject allAlbums = null;
				if ("AllItemList".equals(folderName)) {
					resolvedFolder = folderName;
				} else {
					allAlbums = DataCache.getAllAlbums();
					if (DataCache.containsItem(allAlbums, folderName) && hasItems(DataCache.getNamedList(folderName))) {
						resolvedFolder = folderName;
					} else {
						// These checks guard only the server path, so a cache hit succeeds even
						// while offline or under maintenance.
						if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
							resultCode = -9;
							break;
						}
						if (ConnectivityReceiver.isConnected() == false) {
							resultCode = -2;
							break;
						}
						if (DataCache.getOpenSession().getSessionToken() == null) {
							throw new ErrorResponseException(107);
						}
						if (allAlbums == null) {
							allAlbums = DataCache.getAllAlbums();
						}
						// allAlbums is passed to requestAlbums and then scanned by
						// containsNamedFolder.
						GetAllAlbumsTask.requestAlbums(allAlbums, session, inputData, outputData, context);
						if (containsNamedFolder(allAlbums)) {
							resolvedFolder = folderName;
						} else {
							// Example: if Trip is absent from the refreshed list, the result is
							// AllItemList and onPost saves it.
							resolvedFolder = "AllItemList";
						}
					}
				}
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
			// Runs after each caught failure; no error code skips it in this task.
			handleError();
			switch (resultCode) {
			case 0:
				break;
			case -9:
			case 16:
			case 108:
				break retry;
			default:
				if (isCancelled() == false) {
					NetworkTask.sleepMillis(2000L);
				}
			}
		}

		postResult();
	}

	@Override
	protected void onPost() {
		// Only a success with a changed name is saved. A resolved name equal to folderName, or
		// null, leaves the settings untouched.
		if (resultCode == 0) {
			if ((resolvedFolder != null) && (resolvedFolder.equals(folderName) == false)) {
				AppSettings setting = DataCache.getAppSettings();
				setting.setHomeSlideShowAlbumId(resolvedFolder);
				DataCache.setAppSettings(setting);
			}
		}
	}
}
