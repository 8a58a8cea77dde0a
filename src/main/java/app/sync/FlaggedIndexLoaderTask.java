/*
 * Chooses a folder to use and collects the positions of the non-empty child lists in the
 * all-albums object. resolvedFolder becomes folderName when the cache holds that folder with
 * items, and falls back to AllItemList otherwise. indices holds each child index whose list has a
 * positive width value. A thrown exception or Error counts as a failed attempt, waits 2000 ms and
 * tries again, up to three times, and postResult runs at the end.
 */
package app.sync;

import android.content.Context;
import android.os.Handler;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.model2.MediaObject;
import com.velviro.gadget.mypt.datastore.DataCache;

import java.util.ArrayList;

/**
 * Works from the local cache only. It has no connectivity or token check and never calls
 * handleError.
 */
public class FlaggedIndexLoaderTask<U> extends ProgressTask<U> {
	private String folderName;
	private String resolvedFolder;
	private int[] indices;

	public FlaggedIndexLoaderTask(Handler handler, int what, U uiParam, Context context, String folderName) {
		super(handler, what, uiParam, context);
		this.folderName = folderName;
	}

	public static String buildKey(String folderName){
        return (FlaggedIndexLoaderTask.class.getSimpleName() + '_' + folderName);
    }

	/**
	 * A positive getWidthValue is taken to mean the list has items.
	 */
	private static boolean hasItems(MediaObject mediaObj) {
		return (mediaObj.getWidthValue() > 0);
	}

	public String getFolderName() {
		return folderName;
	}

	public int[] getIndices() {
		return indices;
	}
	
	public String getResolvedFolder() {
		return resolvedFolder;
	}

	@Override
	public boolean matches(String key){
		return (buildKey(folderName).equals(key));
	}

	@Override
	protected void process() {
		for (int i = 0; i < 3; i++) {
			if (isCancelled()) {
				break;
			}
			resultCode = 0;
			try {
				MediaObject allAlbums = DataCache.getAllAlbums();
				if (DataCache.containsItem(allAlbums, folderName) && hasItems(DataCache.getNamedList(folderName))) {
					resolvedFolder = folderName;
				} else {
					resolvedFolder = "AllItemList";
				}
				ArrayList<Integer> indexList = new ArrayList<Integer>();
				// Example: four children with width values 0, 3, 0 and 1 give indices {1, 3}. A
				// cancel stops the scan early.
				for (int j = 0; (j < allAlbums.getHeightValue()) && (isCancelled() == false); j++) {
					if (hasItems(DataCache.loadChildList(allAlbums, j))) {
						indexList.add(j);
					}
				}
				// Only a scan that ran to the end uncancelled is copied into indices; after a
				// cancel it keeps its earlier value.
				if (isCancelled() == false) {
					indices = new int[indexList.size()];
					for (int j = 0; j < indices.length; j++) {
						indices[j] = indexList.get(j);
					}
				}
				break;
			} catch (Exception ex) {
				resultCode = -1;
				onError(ex);
			} catch (Error er) {
				resultCode = -3;
				onError(er);
			}
			if (isCancelled() == false) {
				// Each failure waits 2000 ms unless the task was cancelled, and this includes the
				// third failure.
				NetworkTask.sleepMillis(2000L);
			}
		}

		postResult();
	}

}
