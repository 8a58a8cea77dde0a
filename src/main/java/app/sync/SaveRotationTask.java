/*
 * Saves a rotation for a single item on the server and applies the value the server returns to the
 * item through setType. process makes up to three attempts. Each attempt calls sendRequest, which
 * builds the XML, checks the HTTP status and hands the body to parseResponse. parseResponse stores
 * the parsed value in rotateResult and on the item, while folder appears only in buildKey, matches
 * and getFolder. postResult ends process on every path.
 */
package app.sync;

import android.content.Context;
import android.os.Handler;
import android.accounts.NetworkErrorException;
import android.text.TextUtils;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.broadcast.ConnectivityReceiver;
import app.model2.MediaItem;
import app.model2.MediaObject;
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

public class SaveRotationTask<U> extends ProgressTask<U> {
	private MediaObject folder;
	private MediaItem item;
	private int rotation;
	/**
	 * Set only from a digits-only returnValue; otherwise it stays 0.
	 */
	private int rotateResult;

	/**
	 * rotation is written into rotateFlg in decimal by %d, and Locale.US keeps the formatting
	 * independent of the device locale.
	 */
	private String buildRequestXml() {
		return String.format(Locale.US, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<SaveRotation "
				+ "itemIdList=\"%s\" rotateFlg=\"%d\" />", item.getKey(), rotation);
	}

	/**
	 * Example: folder F1, item I9 and rotation 90 give SaveRotationTask_F1_I9_90.
	 */
	public static String buildKey(MediaObject folder, MediaItem item, int rotation) {
		return SaveRotationTask.class.getSimpleName() + "_" + folder.getKey() + "_" + item.getKey() + "_"
				+ rotation;
	}

	private void parseResponse(InputStream inStream, byte[] buf) throws NetworkErrorException, IOException,
			ErrorResponseException, XmlPullParserException {
		XmlPullParser xmlParser = XmlParsers.newParser(inStream);
		for (int event = xmlParser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xmlParser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String name = xmlParser.getName();
				// An itemStatus without a returnValue, or with a value that is not digits only
				// such as -1, is passed over and scanning goes on. A digit string too large for
				// int makes parseInt throw NumberFormatException, which process records as -1.
				if ("itemStatus".equals(name)) {
					String value = xmlParser.getAttributeValue(null, "returnValue");
					if ((value != null) && TextUtils.isDigitsOnly(value)) {
						rotateResult = Integer.parseInt(value);
						// The item is changed in place, so any holder of the same MediaItem sees
						// the new value.
						item.setType(rotateResult);
						return;
					}
				}
				if ("ErrorRes".equals(name)) {
					throw new ErrorResponseException(xmlParser.getAttributeValue(null, "errcode"));
				}
			}
		}
		throw new NetworkErrorException("Unknown response");
	}

	private void sendRequest() throws NetworkErrorException, IOException, ErrorResponseException,
			XmlPullParserException {
		HttpURLConnection conn;
		try {
			String requestXml = buildRequestXml();
			// UrlFactory.getAuthenticatedUrl receives the same XML string that is sent as the
			// body.
			conn = session.openWithBody("PUT", UrlFactory.getAuthenticatedUrl(requestXml), requestXml);
			int status = conn.getResponseCode();
			// Statuses 200 through 399 are parsed; any other status raises NetworkErrorException,
			// which process records as -1.
			if ((HttpURLConnection.HTTP_OK <= status) && (status < HttpURLConnection.HTTP_BAD_REQUEST)) {
				parseResponse(session.createInput(conn.getInputStream(), inputData), outputData);
			} else {
				throw new NetworkErrorException("HTTP Status Code:" + status);
			}
		} finally {
			// Closes the session on every path, whether the request succeeds or throws.
			session.close();
		}
	}

	public MediaItem getItem() {
		return item;
	}

	public MediaObject getFolder() {
		return folder;
	}

	public int getRotation() {
		return rotation;
	}

	@Override
	public boolean matches(String key){
        return (buildKey(folder, item, rotation).equals(key));
	}

	@Override
	protected void process() {
		// Busy (-9) or offline (-2) ends the loop before handleError. -9, 16 and 108 stop
		// retrying, and other codes wait 2000 ms.
		retry:
		for (int i = 0; i < 3; i++) {
			if (isCancelled()) {
				break;
			}
			// Each attempt starts from 0 so that an earlier failure code does not outlive a later
			// success.
			resultCode = 0;
			// Socket and unknown-host failures are caught before the general Exception and count
			// as -2. Parser, status and other failures give -1, and an Error gives -3.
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
					// Error 107 takes the normal catch, handleError and retry path.
					throw new ErrorResponseException(107);
				}
				sendRequest();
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

		// Runs on every exit from the loop, so the caller always receives a result.
		postResult();
	}

	/**
	 * Leaves every field at its default: folder and item are null and rotation is 0.
	 */
	protected SaveRotationTask() {
		super(null, 0, null, null);
	}

	public SaveRotationTask(Handler handler, int what, U object, Context context, MediaObject folder, MediaItem item, int rotation) {
		super(handler, what, object, context);
		this.folder = folder;
		this.item = item;
		this.rotation = rotation;
	}
}
