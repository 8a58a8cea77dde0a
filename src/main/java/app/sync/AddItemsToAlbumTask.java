/*
 * Adds a set of items to an album through a PUT request and then refreshes cached lists. The album
 * is named either by an existing album object or by an album name. sendAddItems is static and
 * takes the session and both buffers as parameters, so other tasks such as
 * AddItemsToAlbumRetryTask can send the same request. It builds the XML, checks the HTTP status
 * and passes the body to parseResponse. process wraps it in up to three attempts behind
 * maintenance, connectivity and token checks, and always ends with postResult.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.broadcast.ConnectivityReceiver;
import app.model2.MediaObject;
import app.util2.DatastoreHelper;
import app.util2.HttpSession;
import app.util2.UrlFactory;
import app.util2.XmlParsers;
import com.velviro.gadget.mypt.datastore.DataCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AddItemsToAlbumTask<U> extends ProgressTask<U> {
	private String albumName;
	/**
	 * When non-null, the request names the album by this object's key and albumName is not sent.
	 */
	private MediaObject folder;
	private String[] itemIds;

	public AddItemsToAlbumTask(Handler handler, int what, U uiParam, Context context, MediaObject folder,
			String albumName, String[] itemIds) {
		super(handler, what, uiParam, context);
		this.folder = folder;
		this.albumName = albumName;
		this.itemIds = itemIds;
	}

	/**
	 * readBuffer backs the response stream from session.createInput, and workBuffer goes to
	 * parseResponse for the cache refreshes. session.close runs in finally whether the request
	 * succeeds or throws.
	 */
	public static void sendAddItems(MediaObject folder, String albumName, String[] itemIds, HttpSession session,
			byte[] readBuffer, byte[] workBuffer) throws NetworkErrorException, IOException, ErrorResponseException,
			XmlPullParserException {
		HttpURLConnection conn;
		try {
			String requestXml = buildRequestXml(folder, albumName, itemIds);
			conn = session.openWithBody("PUT", UrlFactory.getAuthenticatedUrl(requestXml), requestXml);
			int status = conn.getResponseCode();
			// Statuses 200 through 399 are parsed; any other status raises NetworkErrorException,
			// which process records as -1.
			if ((HttpURLConnection.HTTP_OK <= status) && (status < HttpURLConnection.HTTP_BAD_REQUEST)) {
				parseResponse(folder, session.createInput(conn.getInputStream(), readBuffer), workBuffer);
			} else {
				throw new NetworkErrorException("HTTP Status Code:" + status);
			}
		} finally {
			session.close();
		}
	}

	/**
	 * folder takes precedence: a folder with key A2 gives albumId="A2", and otherwise albumName
	 * holds the name after TextUtils.htmlEncode. XmlParsers.joinIds puts all item ids into one
	 * attribute.
	 */
	private static String buildRequestXml(MediaObject folder, String albumName, String[] itemIds) {
		return String.format(Locale.US, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
				+ "<AddItemsToAlbum %s itemIdList=\"%s\" />",
				(folder != null) ? String.format(Locale.US, "albumId=\"%s\"", folder.getKey())
						: String.format(Locale.US, "albumName=\"%s\"",
								(albumName == null) ? null : TextUtils.htmlEncode(albumName)), XmlParsers.joinIds(itemIds));
	}

	/**
	 * Needs a non-empty itemIds, since itemIds[0] is read, and an empty array throws
	 * ArrayIndexOutOfBoundsException. A null folder or albumName becomes an empty part, so folder
	 * null, name Trip and ids {a, b} give AddItemsToAlbumTask__Trip_a. Only the first id is part
	 * of the key.
	 */
	public static String buildKey(MediaObject folder, String albumName, String[] itemIds) {
		return new StringBuilder().append(AddItemsToAlbumTask.class.getSimpleName()).append('_')
				.append((folder != null) ? folder.getKey() : "").append('_')
				.append((albumName == null) ? "" : albumName).append('_').append(itemIds[0]).toString();
	}

	/**
	 * On AddItemsToAlbumRes, refreshes the given album and invalidates its entry in the cache
	 * store, then refreshes the unalbumed-item, library and shared-album lists. With no folder,
	 * only those three lists are refreshed. ErrorRes throws with its errcode, and a document with
	 * neither element ends in NetworkErrorException.
	 */
	private static void parseResponse(MediaObject folder, InputStream inStream, byte[] buf)
			throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
		XmlPullParser xmlParser = XmlParsers.newParser(inStream);
		for (int event = xmlParser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xmlParser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String name = xmlParser.getName();
				if ("AddItemsToAlbumRes".equals(name)) {
					if (folder != null) {
						DatastoreHelper.replaceAndRefresh(folder, buf);
						DataCache.getCacheStore().invalidateAlbum(folder.getKey());
					}
					DatastoreHelper.replaceAndRefresh(DataCache.getUnalbumedItemList(buf), buf);
					DatastoreHelper.replaceAndRefresh(DataCache.getLibraryList(buf), buf);
					DatastoreHelper.replaceAndRefresh(DataCache.getSharedAlbumList(buf), buf);
					return;
				} else if ("ErrorRes".equals(name)) {
					throw new ErrorResponseException(xmlParser.getAttributeValue(null, "errcode"));
				}
			}
		}
		throw new NetworkErrorException("Unknown response");
	}

	public String getAlbumName() {
		return albumName;
	}

	public MediaObject getFolder() {
		return folder;
	}

	public String[] getItemIds() {
		return itemIds;
	}

	@Override
	public boolean matches(String key) {
		return (buildKey(folder, albumName, itemIds).equals(key));
	}

	@Override
	protected void process() {
		retry:
		for (int i = 0; i < 3; i++) {
			if (isCancelled()) {
				break;
			}
			// Reset so that a code from an earlier failed attempt is not reported after a later
			// success.
			resultCode = 0;
			try {
				// Busy (-9) or offline (-2) ends the loop at once, with no handleError and no
				// wait.
				if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
					resultCode = -9;
					break;
				}
				if (ConnectivityReceiver.isConnected() == false) {
					resultCode = -2;
					break;
				}
				if (DataCache.getOpenSession().getSessionToken() == null) {
					// Error 107 takes the normal catch, handleError and retry path.
					throw new ErrorResponseException(107);
				}
				sendAddItems(folder, albumName, itemIds, session, inputData, outputData);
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

			// エラーコード 366, 216 の場合はリトライを行わない
			if ((resultCode == 366) || (resultCode == 216)) {
				break;
			}

			// Reached after each caught failure other than 366 and 216.
			handleError();
			switch (resultCode) {
			case 0:
				break;
			case -9:
			case 16:
			case 108:
				// -9, 16 and 108 end all retries; 0 only leaves the switch.
				break retry;
			default:
				if (isCancelled() == false) {
					// Any other code waits 2000 ms, and this includes the wait after the third
					// failure.
					NetworkTask.sleepMillis(2000L);
				}
			}
		}

		// Runs on every exit from the loop, so the caller always gets a result.
		postResult();
	}
}
