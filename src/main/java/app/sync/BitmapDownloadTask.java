/*
 * Gets the image at one position of an item, decoding the cache file when one exists and otherwise
 * downloading it. process tries up to three times; downloadBitmap opens a GET and, when a cache
 * file is given, passes it to downloadAndDecode, else it decodes the stream directly. The result
 * waits in bitmap until takeBitmap hands it over once.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import api.nis.ProgressTask;
import api.nis.NetworkTask;

import com.velviro.gadget.mypt.datastore.DataCache;

import app.broadcast.ConnectivityReceiver;
import app.model2.MediaObject;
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

public class BitmapDownloadTask<U> extends ProgressTask<U> {
	
	private MediaObject item;
	private int position;
	
	/**
	 * Holds the decoded image from process until takeBitmap clears it, so a second call returns
	 * null.
	 */
	private Bitmap bitmap;
	
	private Bitmap downloadBitmap(File saveFile) throws NetworkErrorException, IOException {
		InputStream in = null;
		try {
			HttpURLConnection http = session.open("GET", UrlFactory.getUrlAt(item, position));
			int code = http.getResponseCode();
			if (200 <= code && code < 400) {
				if (null != saveFile) {
					in = session.createInput(http.getInputStream(), inputData);
					return ImageFiles.downloadAndDecode(in, outputData,
							CacheStore.getAlbumFile(item, position, true),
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
	
	public static String buildKey(MediaObject item, int position) {
		return BitmapDownloadTask.class.getSimpleName() + "_" + item.getKey() + "_" + position;
	}
	
	public Bitmap takeBitmap() {
		Bitmap result = bitmap;
		bitmap = null;
		return result;
	}
	
	public int getPosition() {
		return position;
	}
	
	public MediaObject getItem() {
		return item;
	}

	@Override
	public boolean matches(String key) {
		return buildKey(item, position).equals(key);
	}

	@Override
	protected void process() {
		int errorCount = 0;
		boolean uncachedFlag = false;
		while (!isCancelled() && errorCount < 3) {
			File csaveFile = null;
			resultCode = 0;
			try {
				// With the cache off, or after an I/O failure, csaveFile stays null, so
				// downloadBitmap decodes without writing a file.
				if (DataCache.getAppSettings().isCacheEnabled() && !uncachedFlag) {
					csaveFile = CacheStore.getAlbumFile(item, position, false);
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
				// When tryReserve refuses the downloaded file's length, the file is deleted; the
				// decoded bitmap is still kept.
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
			} catch (Exception t) {
				resultCode = -1;
				onError(t);
			} catch (Error t) {
				resultCode = -3;
				onError(t);
			}
			
			// After any failure other than a network one, a service status check returning -9 ends
			// the loop with -9 instead of retrying.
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
			// For example an IOException on try one sets -4, so try two skips the cache file; an
			// EOFException is caught earlier as -1 and does not.
			++errorCount;
			
			if (!isCancelled()) {
				NetworkTask.sleepMillis(2000L);
			}
		}
		postResult();
	}
	
	public BitmapDownloadTask(Handler handler, int messageId, U owner, Context context, MediaObject item, int position) {
		super(handler, messageId, owner, context);
		
		this.item = item;
		this.position = position;
	}

}
