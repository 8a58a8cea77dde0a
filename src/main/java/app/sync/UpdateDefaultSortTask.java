/*
 * Changes the sort field and order of a list; for three item flag values the change is sent to the
 * server first, for all others it is only stored locally. process checks maintenance, connection
 * and session, then calls send or applyResult. send builds the XML body, issues a PUT and passes
 * the stream to parseResponse, which applies the values through applyResult only after the
 * UpdateDefaultItemSortRes element is seen. send and its helpers are static and take the session
 * and buffers as parameters.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;

import api.nis.ProgressTask;
import api.nis.NetworkTask;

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

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateDefaultSortTask<U> extends ProgressTask<U> {
	
	private MediaObject item;
	private String sortBy;
	private String sortOrder;
	
	private static String buildRequestXml(MediaObject item, String sortBy, String sortOrder) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		sb.append("<UpdateDefaultItemSort ");
		// Flags 65539 send allItemFlg="true" in place of an albumId attribute; any other value
		// sends the item key, so key "A7" gives albumId="A7".
		sb.append(
				item.getFlags() == 65539 ?
				"allItemFlg=\"true\"" :
				String.format("albumId=\"%s\"", item.getKey()));
		sb.append(" sortBy=\"").append(sortBy).append("\" sortOrder=\"").append(sortOrder).append("\" />");
		return sb.toString();
	}
	
	public static String buildKey(MediaObject item, String sortBy, String sortOrder) {
		return UpdateDefaultSortTask.class.getSimpleName() + "_"
				+ item.getKey() + "_" + sortBy + "_" + sortOrder;
	}
	
	private static void parseResponse(InputStream in, MediaObject item, String sortBy, String sortOrder, byte[] outputData) throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
		XmlPullParser parser = XmlParsers.newParser(in);
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				// Local values change only once the server confirms with this element; an ErrorRes
				// or a missing element leaves the item as it was.
				if ("UpdateDefaultItemSortRes".equals(name)) {
					applyResult(item, sortBy, sortOrder, outputData);
					return;
				} else if ("ErrorRes".equals(name)) {
					throw new ErrorResponseException(
							parser.getAttributeValue(null, "errcode"));
				}
			}
		}
		throw new NetworkErrorException("Unknown response");
	}
	
	/**
	 * Public and static, so a caller with its own session and buffers can send without a task; the
	 * session is closed in finally whatever the outcome.
	 */
	public static void send(MediaObject item, String sortBy, String sortOrder, HttpSession session, byte[] inputData, byte[] outputData) throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
		String xml;
		InputStream in = null;
		try {
			xml = buildRequestXml(item, sortBy, sortOrder);
			HttpURLConnection http = session.openWithBody("PUT", UrlFactory.getAuthenticatedUrl(xml), xml);
			int code = http.getResponseCode();
			if (200 <= code && code < 400) {
				parseResponse((in = session.createInput(http.getInputStream(), inputData)), item, sortBy, sortOrder, outputData);
			} else {
				throw new NetworkErrorException("HTTP Status Code:" + code);
			}
		} finally {
			session.close();
		}
	}
	
	private static void applyResult(MediaObject item, String sortBy, String sortOrder, byte[] outputData) {
		// sortBy is stored in the description value and sortOrder in the url value, then saveList
		// and replaceAndRefresh store and refresh the item with outputData.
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
		while (!isCancelled() && errorCount < 3) {
			resultCode = 0;
			try {
				if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
					resultCode = -9;
					break;
				}
				
				if (!ConnectivityReceiver.isConnected()) {
					resultCode = -2;
					break;
				}
				
				if (null == DataCache.getOpenSession().getSessionToken()) {
					throw new ErrorResponseException(107);
				}
				
				// only these lists keep their sort order on the server
				if (item.getFlags() == 65539
						|| item.getFlags() == 65548
						|| item.getFlags() == 65562) {
					// The break after send or applyResult ends the loop on success; a thrown
					// exception skips it and falls to the catches.
					send(item, sortBy, sortOrder, session, inputData, outputData);
					break;
				} else {
					applyResult(item, sortBy, sortOrder, outputData);
					break;
				}
				
			} catch (ErrorResponseException t) {
				resultCode = t.getErrorCode();
				onError(t);
			} catch (UnknownHostException t) {
				resultCode = -2;
				onError(t);
			} catch (SocketException t) {
				resultCode = -2;
				onError(t);
			} catch (Exception t) {
				resultCode = -1;
				onError(t);
			} catch (Error t) {
				resultCode = -3;
				onError(t);
			}
			
			// Error 312 leaves the loop at once, before handleError, so it gets no retry and no
			// handleError call.
			if (resultCode == 312) {
				break;
			}
			handleError();
			// Codes -9, 16 and 108 set errorCount to 999 to stop at once; other codes use up one
			// of three attempts and wait 2 seconds unless cancelled.
			switch (resultCode) {
			case 0:
				++errorCount;
				break;
			case -9:
			case 16:
			case 108:
				errorCount = 999;
				break;
			default:
				++errorCount;
				if (!isCancelled()) {
					NetworkTask.sleepMillis(2000L);
				}
				break;
			}
		}
		
		postResult();
	}
	
	public UpdateDefaultSortTask(Handler handler, int messageId, U owner, Context context, MediaObject item, String sortBy, String sortOrder) {
		super(handler, messageId, owner, context);
		
		this.item = item;
		this.sortBy = sortBy;
		this.sortOrder = sortOrder;
	}

}
