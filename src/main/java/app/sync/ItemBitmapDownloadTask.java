package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import api.nis.ProgressTask;
import api.nis.NetworkTask;

import com.velviro.gadget.mypt.datastore.DataCache;

import app.broadcast.ConnectivityReceiver;
import app.model2.MediaItem;
import app.util2.CacheStore;
import app.util2.ImageFiles;
import app.util2.UrlFactory;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Loads one photo of an item, from the cache file when it exists, otherwise over the network. At
 * most three attempts are made, with a 2 second pause after failures.
 */
public class ItemBitmapDownloadTask<U> extends ProgressTask<U> {
	
	private MediaItem item;
	private int type;
	private int size;
	
	private Bitmap bitmap;
	
	/**
	 * Any status outside 200 to 399 throws. The session is closed on every path, including decode
	 * failures.
	 */
	private Bitmap downloadBitmap(File saveFile) throws NetworkErrorException, IOException {
		InputStream in = null;
		try {
			HttpURLConnection http = session.open("GET", UrlFactory.getPhotoUrl(item, type, size));
			int code = http.getResponseCode();
			if (200 <= code && code < 400) {
				if (null != saveFile) {
					in = session.createInput(http.getInputStream(), inputData);
					return ImageFiles.downloadAndDecode(in, outputData,
							CacheStore.getItemFile(item, type, size, true),
							saveFile, http.getContentLength());
				} else {
					in = session.createInput(http.getInputStream(), inputData);
					return ImageFiles.decodeStream(in);
				}
			} else {
				throw new NetworkErrorException("HTTP Status Code:" + code);
			}
		} finally {
			session.close();
		}
	}

	/**
	 * The size is not part of the key, so the item key and type alone identify the task.
	 */
	public static String buildKey(MediaItem item, int type) {
		return ItemBitmapDownloadTask.class.getSimpleName() + "_" + item.getKey() + "_" + type;
	}

	/**
	 * Hands the bitmap over once: a second call returns null.
	 */
	public Bitmap takeBitmap() {
		Bitmap result = bitmap;
		bitmap = null;
		return result;
	}
	
	public int getType() {
		return type;
	}
	
	public MediaItem getItem() {
		return item;
	}

	@Override
	public boolean matches(String key) {
		return buildKey(item, type).equals(key);
	}

	@Override
	protected void process() {
		int errorCount = 0;
		boolean uncachedFlag = false;
		while (!isCancelled() && errorCount < 3) {
			File csaveFile = null;
			resultCode = 0;
			try {
				if (DataCache.getAppSettings().isCacheEnabled() && !uncachedFlag) {
					csaveFile = CacheStore.getItemFile(item, type, size, false);
				}
				if (null != csaveFile && csaveFile.exists()) {
					bitmap = ImageFiles.decodeSampled(csaveFile);
					break;
				}
				
				if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
					resultCode = -9;
					break;
				}
				
				if (!ConnectivityReceiver.isConnected()) {
					resultCode = -2;
					break;
				}
				
				bitmap = downloadBitmap(csaveFile);
				// If the cache cannot reserve the file's length, only the file is deleted and the
				// bitmap is still returned.
				if (null != csaveFile && !CacheStore.tryReserve(csaveFile.length())) {
					csaveFile.delete();
				}
				break;
				
			} catch (SocketException t) {
				resultCode = -2;
				onError(t);
			} catch (UnknownHostException t) {
				resultCode = -2;
				onError(t);
			} catch (EOFException t) {
				resultCode = -1;
				onError(t);
			} catch (IOException t) {
				resultCode = -4;
				onError(t);
				t.printStackTrace();
			} catch (Exception t) {
				resultCode = -1;
				onError(t);
			}
			
			// This runs only after an exception, because every success breaks out above.
			// Connectivity errors skip the service check.
			if (resultCode != -2 && -9 == ServiceStatusTask.checkServiceStatus(session, inputData)) {
				resultCode = -9;
				break;
			}
			// after an I/O error the next attempt skips the cache file
			if (resultCode == -4) {
				uncachedFlag = true;
			} else {
				uncachedFlag = false;
			}
			++errorCount;
			if (!isCancelled()) {
				NetworkTask.sleepMillis(2000L);
			}
		}
		postResult();
	}
	
	public ItemBitmapDownloadTask(Handler handler, int messageId, U owner,
			Context context, MediaItem item, int type) {
		super(handler, messageId, owner, context);
		this.item = item;
		this.type = type;
		
		// The size is fixed here, so later changes to the item count do not change the URL or the
		// cache file used.
		this.size = item.getCount();
	}

}
