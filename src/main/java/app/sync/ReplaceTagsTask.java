/*
 * Replaces the tags of a single item on the server with a PUT request and reports the outcome
 * through resultCode. process makes up to three attempts. Each attempt calls sendRequest, which
 * builds the XML, checks the HTTP status and passes the body to parseResponse. A success response
 * changes no local data, and folder is used only by buildKey, matches and getFolder. postResult
 * ends process on every path.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;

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

public class ReplaceTagsTask<U> extends ProgressTask<U> {
	private MediaObject folder;
	private MediaItem item;
	private String tags;

	public ReplaceTagsTask(Handler handler, int what, U uiParam, Context context, MediaObject folder, MediaItem item,
			String tags) {
		super(handler, what, uiParam, context);
		this.folder = folder;
		this.item = item;
		this.tags = tags;
	}

	/**
	 * The tags go through XmlParsers.escapeXml before they are placed in the tagList attribute.
	 */
	private String buildRequestXml() {
		// The itemIdList attribute carries only this one item's key.
		return String.format(
				Locale.US,
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<ReplaceTags itemIdList=\"%s\" tagList=\"%s\" />",
				item.getKey(), XmlParsers.escapeXml(tags, false));
	}

	/**
	 * Example: folder F1, item I9 and tags a,b give ReplaceTagsTask_F1_I9_a,b; a change in any of
	 * the three gives a different key.
	 */
	public static String buildKey(MediaObject folder, MediaItem item, String tags) {
		return ReplaceTagsTask.class.getSimpleName() + "_" + folder.getKey() + "_" + item.getKey() + "_"
				+ tags;
	}

	/**
	 * Returns at the first ReplaceTagsRes without reading further, and throws with the errcode on
	 * ErrorRes. A document with neither ends in NetworkErrorException.
	 */
	private void parseResponse(InputStream inStream) throws NetworkErrorException, IOException, ErrorResponseException,
			XmlPullParserException {
		XmlPullParser xmlParser = XmlParsers.newParser(inStream);
		for (int event = xmlParser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xmlParser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String name = xmlParser.getName();
				if ("ReplaceTagsRes".equals(name)) {
					return;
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
				parseResponse(session.createInput(conn.getInputStream(), inputData));
			} else {
				throw new NetworkErrorException("HTTP Status Code:" + status);
			}
		} finally {
			// Closes the session on every path, including an exception from openWithBody or
			// parseResponse.
			session.close();
		}
	}

	public MediaItem getItem() {
		return item;
	}

	public MediaObject getFolder() {
		return folder;
	}

	public String getTags() {
		return tags;
	}

	@Override
	public boolean matches(String key) {
		return (buildKey(folder, item, tags).equals(key));
	}

	@Override
	protected void process() {
		// A busy transfer (-9) or no connection (-2) ends the loop before handleError. A missing
		// token raises 107 and goes through the normal error path.
		retry:
		for (int i = 0; i < 3; i++) {
			if (isCancelled()) {
				break;
			}
			// Each attempt starts from 0 so that an earlier failure code does not outlive a later
			// success.
			resultCode = 0;
			// SocketException and UnknownHostException are caught before Exception, so they count
			// as -2. NetworkErrorException, XmlPullParserException and other IOExceptions give -1,
			// and an Error gives -3.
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
			// Runs after each caught failure, before the switch decides whether to stop or wait.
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

		postResult();
	}
}
