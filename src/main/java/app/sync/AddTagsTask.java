/*
 * Adds tags to a set of items on the server and copies the tag list the server returns for each
 * item into the local cache. process runs up to three attempts, each calling send, which builds
 * the XML body, issues a PUT and passes the reply stream to parseResponse to update matching
 * cached items. buildKey makes the identity string that matches compares against.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;

import api.nis.ProgressTask;
import api.nis.NetworkTask;

import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.ItemInfo;

import app.broadcast.ConnectivityReceiver;
import app.util2.UrlFactory;
import app.util2.XmlParsers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AddTagsTask<U> extends ProgressTask<U> {
	
	/**
	 * Set by the constructor; buildKey reads element 0, so the array needs at least one entry.
	 */
	private String[] itemIds;
	private String tags;
	
	private void send() throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
		String xml;
		InputStream in = null;
		try {
			xml = buildRequestXml();
			HttpURLConnection http = session.openWithBody("PUT", UrlFactory.getAuthenticatedUrl(xml), xml);
			int code = http.getResponseCode();
			// Any status from 200 through 399 counts as success; for example 304 is parsed, while
			// 404 throws.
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
		sb.append("<AddTags itemIdList=\"").append(XmlParsers.joinIds(itemIds)).append("\" tagList=\"").append(XmlParsers.escapeXml(tags, false)).append("\" needResponse=\"true\" />");
		return sb.toString();
	}
	
	/**
	 * Only the first id and the tags form the key: ids {"a1","b2"} with tags "x" give
	 * "AddTagsTask_a1_x", the same key as ids {"a1"} with "x".
	 */
	public static String buildKey(String[] itemIds, String tags) {
		return AddTagsTask.class.getSimpleName() + "_"
				+ itemIds[0] + "_" + tags;
	}
	
	private void parseResponse(InputStream in) throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
		XmlPullParser parser = XmlParsers.newParser(in);
		// Events are walked until the closing AddTagsRes tag returns; reaching the document end
		// first falls through to the Unknown response error.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("item".equals(name)) {
					String itemId = parser.getAttributeValue(null, "itemId");
					ItemInfo item = DataCache.getCacheStore().getItemInfo(itemId);
					if (null != item) {
						String newTags = parser.getAttributeValue(null, "tagList");
						ArrayList<ItemInfo> list = new ArrayList<ItemInfo>();
						item.setTag(newTags);
						list.add(item);
						DataCache.getCacheStore().replaceItemInfos(list);
						continue;
					}
					// An item id not found in the cache is skipped without an error, and parsing
					// goes on with the later items.
					continue;
				} else if ("ErrorRes".equals(name)) {
					throw new ErrorResponseException(
							parser.getAttributeValue(null, "errcode"));
				}
			} else if (event == XmlPullParser.END_TAG) {
				if ("AddTagsRes".equals(parser.getName())) {
					return;
				}
			}
		}
		throw new NetworkErrorException("Unknown response");
	}
	
	public String[] getItemIds() {
		return itemIds;
	}
	
	public String getTags() {
		return tags;
	}
	
	@Override
	public boolean matches(String key) {
		return buildKey(itemIds, tags).equals(key);
	}

	@Override
	protected void process() {
		int errorCount = 0;
		// At most three attempts: each failure adds one to errorCount, so the loop stops once it
		// reaches 3, or sooner on cancellation.
		while (!isCancelled() && errorCount < 3) {
			resultCode = 0;
			try {
				// A break inside the try leaves the whole loop at once, skipping handleError and
				// the retry switch; resultCode then holds -9 or -2 for postResult.
				if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
					resultCode = -9;
					break;
				}
				
				if (!ConnectivityReceiver.isConnected()) {
					resultCode = -2;
					break;
				}
				
				if (null == DataCache.getOpenSession().getSessionToken()) {
					// A missing session token becomes error 107, so it takes the same catch path
					// as a server error.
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
			// Codes -9, 16 and 108 set errorCount to 999 to end the loop with no further attempt;
			// other failures wait 2 seconds unless cancelled, then retry.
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
	
	public AddTagsTask(Handler handler, int messageId, U owner, Context context, String[] itemIds, String tags) {
		super(handler, messageId, owner, context);
		
		this.itemIds = itemIds;
		this.tags = tags;
	}
	
}
