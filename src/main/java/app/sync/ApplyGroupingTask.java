/*
 * Stores new sort settings on a list locally, with no network request, and also on its whole group
 * tree when the item's flags belong to a group. process picks a cache type and key name from the
 * flags, loads that root list and walks it depth-first through applyGroupingRecursive; each node,
 * then the item itself, goes through applyResult, which writes the values, saves the list and
 * refreshes the datastore.
 */
package app.sync;

import android.content.Context;
import android.os.Handler;

import api.nis.ProgressTask;
import api.nis.NetworkTask;

import app.model2.MediaObject;
import app.util2.DatastoreHelper;

import com.velviro.gadget.mypt.datastore.DataCache;

public class ApplyGroupingTask<U> extends ProgressTask<U> {
	
	private MediaObject item;
	private String sortBy;
	private String sortOrder;
	
	public static String buildKey(MediaObject item, String sortBy, String sortOrder) {
		return ApplyGroupingTask.class.getSimpleName() + "_"
				+ item.getKey() + "_" + sortBy + "_" + sortOrder;
	}

	private void applyGroupingRecursive(MediaObject item, String sortBy, String sortOrder, byte[] outputData) {
		applyResult(item, sortBy, sortOrder, outputData);
		// getHeightValue gives the number of child slots; a slot whose loadChildList returns null
		// is skipped, and each loaded child is handled before its own children.
		for (int i = 0; i < item.getHeightValue(); i++) {
			MediaObject child = DataCache.loadChildList(item, i);
			if (null != child) {
				applyGroupingRecursive(child, sortBy, sortOrder, outputData);
			}
		}
	}
	
	private void applyResult(MediaObject item, String sortBy, String sortOrder, byte[] outputData) {
		// The sort field goes into the description value and the order into the url value, the
		// same fields UpdateDefaultSortTask fills.
		item.setDescriptionValue(sortBy);
		item.setUrlValue(sortOrder);
		DataCache.saveList(item, outputData);
		DatastoreHelper.replaceAndRefresh(item, outputData);
	}
	
	public MediaObject getItem() {
		return item;
	}
	
	public String getSortBy() {
		return sortBy;
	}
	
	public String getSortOrder() {
		return sortOrder;
	}
	
	@Override
	public boolean matches(String key) {
		return buildKey(item, sortBy, sortOrder).equals(key);
	}

	@Override
	protected void process() {
		int errorCount = 0;
		String keyName;
		int cacheType;
		while (!isCancelled() && errorCount < 3) {
			resultCode = 0;
			try {
				// grouped lists share the sort settings of their group root
				switch (item.getFlags()) {
				// For example flags 65550 load the list for cache type 65558 named
				// ShotDateGroupList; flags outside all three groups give -1, and only the item is
				// updated.
				case 65549:
				case 65550:
				case 65551:
				case 65558:
					cacheType = 65558;
					keyName = "ShotDateGroupList";
					break;
				case 65552:
				case 65553:
				case 65554:
				case 65559:
					cacheType = 65559;
					keyName = "UploadDateGroupList";
					break;
				case 65555:
				case 65560:
					cacheType = 65560;
					keyName = "ModelGroupList";
					break;
				default:
					cacheType = -1;
					keyName = null;
					break;
				}
				if (cacheType != -1) {
					MediaObject root = DataCache.loadList(cacheType, keyName);
					applyGroupingRecursive(root, sortBy, sortOrder, outputData);
				}
				applyResult(item, sortBy, sortOrder, outputData);
				break;
				
			} catch (Exception t) {
				resultCode = -1;
				onError(t);
			} catch (Error t) {
				resultCode = -3;
				onError(t);
			}
			
			// Only failures reach this line, since success breaks out; after three failures the
			// loop ends.
			++errorCount;
			if (!isCancelled()) {
				NetworkTask.sleepMillis(2000L);
			}
		}
		
		postResult();
	}
	
	public ApplyGroupingTask(Handler handler, int messageId, U owner, Context context, MediaObject item, String sortBy, String sortOrder) {
		super(handler, messageId, owner, context);
		
		this.item = item;
		this.sortBy = sortBy;
		this.sortOrder = sortOrder;
	}
	
}
