/*
 * Sends a new item order for an album to the server with a PUT and treats a ChangeItemOrderRes
 * element as success. process loops up to three times, calling send, which builds the XML body,
 * issues the request and reads the reply with parseResponse.
 */
package app.sync;

import android.content.Context;
import android.os.Handler;
import android.accounts.NetworkErrorException;

import api.nis.ProgressTask;
import api.nis.NetworkTask;

import com.velviro.gadget.mypt.datastore.DataCache;

import app.broadcast.ConnectivityReceiver;
import app.model2.MediaObject;
import app.util2.UrlFactory;
import app.util2.XmlParsers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChangeItemOrderTask<U> extends ProgressTask<U> {
	
	private MediaObject item;
	private int index;
	private int order;
	
	private void send() throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
		String xml;
		InputStream in = null;
		try {
			xml = buildRequestXml();
			HttpURLConnection http = session.openWithBody("PUT", UrlFactory.getAuthenticatedUrl(xml), xml);
			int code = http.getResponseCode();
			if (200 <= code && code < 400) {
				parseResponse((in = session.createInput(http.getInputStream(), inputData)));
			} else {
				throw new NetworkErrorException("HTTP Status Code:" + code);
			}
		} finally {
			session.close();
		}
	}
	
	private String buildRequestXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		// The itemOrder attribute is filled from DataCache.getListLabel, not from index or order;
		// those only feed buildKey, matches and the getters.
		sb.append("<ChangeItemOrder albumId=\"").append(item.getKey()).append("\" itemOrder=\"").append(DataCache.getListLabel(item, inputData)).append("\" />");
		return sb.toString();
	}
	
	/**
	 * For example an item with key "A7", index 2 and order 1 gives "ChangeItemOrderTask_A7_2_1".
	 */
	public static String buildKey(MediaObject item, int index, int order) {
		return ChangeItemOrderTask.class.getSimpleName() + "_"
				+ item.getKey() + "_" + index + "_" + order;
	}
	
	private void parseResponse(InputStream in) throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
		XmlPullParser parser = XmlParsers.newParser(in);
		// Only start tags are checked: the first ChangeItemOrderRes returns at once, the first
		// ErrorRes throws, and a document with neither ends in Unknown response.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("ChangeItemOrderRes".equals(name)) {
					return;
				} else if ("ErrorRes".equals(name)) {
					throw new ErrorResponseException(
							parser.getAttributeValue(null, "errcode"));
				}
			}
		}
		throw new NetworkErrorException("Unknown response");
	}
	
	public int getOrder() {
		return order;
	}
	public MediaObject getItem() {
		return item;
	}
	public int getIndex() {
		return index;
	}

	@Override
	public boolean matches(String key) {
		return buildKey(item, index, order).equals(key);
	}

	@Override
	protected void process() {
		int errorCount = 0;
		// Up to three attempts; maintenance or no connection breaks out of the loop inside the
		// try, so handleError and the switch run only after a caught exception.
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
					// No session token is reported as error 107 and retried like a server error.
					throw new ErrorResponseException(107);
				}
				
				send();
				break;
				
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
			
			handleError();
			switch (resultCode) {
			case 0:
				++errorCount;
				break;
			case -9:
			case 16:
			// Codes 16, 108 and -9 end the loop without a pause; any other code counts one failure
			// and waits 2 seconds unless cancelled.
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
	
	/**
	 * Leaves item null and passes nulls and 0 to the superclass; buildKey and matches dereference
	 * item, so they need it set first.
	 */
	protected ChangeItemOrderTask() {
		super(null, 0, null, null);
	}

	public ChangeItemOrderTask(Handler handler, int what, U object, Context context, MediaObject item, int index, int order) {
		super(handler, what, object, context);
		this.item = item;
		this.index = index;
		this.order = order;
	}

}
