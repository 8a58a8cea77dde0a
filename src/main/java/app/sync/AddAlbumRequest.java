/*
 * Adds an album as a retrying progress task. process checks maintenance, connectivity and the
 * session token, and can first sync archive info and confirm the album list takes one more album.
 * It then sends an XML PUT with the escaped name and parses the reply. A successful reply saves
 * the new album item into the cache in outputData, bumps the all-album list count and records the
 * returned album id, and the task then sends a default-sort update using the existing album's url
 * and owner. The session is closed after the request whether it succeeds or throws.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;

import com.velviro.gadget.mypt.datastore.DataCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Locale;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import api.request.AlbumItem;
import app.broadcast.ConnectivityReceiver;
import app.model2.MediaObject;
import app.util2.DatastoreHelper;
import app.util2.UrlFactory;
import app.util2.XmlParsers;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AddAlbumRequest<U> extends ProgressTask<U>
{
	private MediaObject album;		// 既存のアルバム
	private String albumName;		// 追加するアルバムの名称
	private boolean checkFirst;		// 実行する前にライブラリを同期するか？
	/**
	 * Stays null until a reply with AddAlbumRes is parsed, and stays null if that tag lacks the
	 * albumId attribute.
	 */
	private String albumId;			// 追加されたアルバムのID
	
	public AddAlbumRequest(Handler handler, int what, U object, Context context, 
			MediaObject album, String albumName, boolean checkFirst)
	{
		super(handler, what, object, context);
		this.album = album;
		this.albumName = albumName;
		this.checkFirst = checkFirst;
	}
	
	/**
	 * Returns the new AlbumItem. A status outside 200 to 399 throws before the body is read, so
	 * 3xx counts as success, and the finally closes the session on every path.
	 */
	private MediaObject executeAddAlbum() 
			throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException 
	{
		try {
			String content = buildRequestXml();
			HttpURLConnection conn = session.openWithBody("PUT", UrlFactory.getAuthenticatedUrl(content), content);
			int status = conn.getResponseCode();
			if ( !(200 <= status && status < 400) )
				throw new NetworkErrorException("HTTP Status Code:" + status);
			
			InputStream body = session.createInput(conn.getInputStream(), inputData);
			return parseResponse(body);
		} finally {
			session.close();
		}
	}
	
	private String buildRequestXml()
	{
		// Locale.US keeps formatting independent of the device locale, and escaping stops quotes
		// or ampersands in the name from breaking the attribute.
		return String.format(Locale.US,
										"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
										"<AddAlbum " + 
											"albumName=\"%s\" " +
										"/>", 
										XmlParsers.escapeXml(albumName, false));
	}
	
	/**
	 * For album key "A1", name "Trip" and checkFirst true the key is "AddAlbumRequest_A1_Trip_1".
	 * matches rebuilds the key from the fields, so tasks with the same three values match the same
	 * key.
	 */
	public static String buildAddAlbumKey(MediaObject album, String albumName, boolean checkFirst)
	{
		return new StringBuilder().append(AddAlbumRequest.class.getSimpleName())
																.append('_').append(album.getKey())
																.append('_').append(albumName)
																.append('_').append(checkFirst ? '1' : '0')
																.toString();
	}

	private MediaObject parseResponse(InputStream body)
			throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException 
	{
		XmlPullParser parser = XmlParsers.newParser(body);
		int eventType = parser.getEventType();
		// Only the first AddAlbumRes or ErrorRes start tag is acted on and other tags are skipped.
		// Reaching the end without either throws "Unknown response".
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
			{
				String tagname = parser.getName();
				if ("AddAlbumRes".equals(tagname)) {
					albumId = parser.getAttributeValue(null, "albumId");
					AlbumItem item = new AlbumItem(albumId, albumName);
					DataCache.saveList(item, outputData);	// データキャッシュを更新
					MediaObject list = DataCache.getAllAlbumList(outputData);
					// A successful add grows the all-album list count by one, e.g. 12 to 13.
					DatastoreHelper.updateFromIndex(list, list.getHeightValue()+1, outputData);
					return item;
				} else if ("ErrorRes".equals(tagname)) {
					// The errcode text becomes the exception's code, which process copies into
					// resultCode.
					throw new ErrorResponseException(parser.getAttributeValue(null, "errcode"));
				}
				break;
			}
			}
			
			eventType = parser.next();
		}
		
		throw new NetworkErrorException("Unknown response");
	}
	
	public String getAlbumId()
	{
		return albumId;
	}
	
	public MediaObject getAlbum()
	{
		return album;
	}
	
	public String getAlbumName()
	{
		return albumName;
	}
	
	public boolean isCheckFirst()
	{
		return checkFirst;
	}
	
	@Override
	public boolean matches(String uniqueKey)
	{
		return buildAddAlbumKey(album, albumName, checkFirst).equals(uniqueKey);
	}

	@Override
	protected void process()
	{
		// At most three attempts, and a cancel is checked before each one.
		for (int tryCount = 0; tryCount < 3 && !isCancelled(); tryCount++) {
			// Reset on each attempt so an earlier failure's code is not reported after a later
			// success.
			resultCode = 0;
			try {
				if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
					// Breaking inside try skips handleError and the wait and goes straight to
					// postResult. The connectivity check below does the same with -2.
					resultCode = -9;
					break;
				}
				
				if (!ConnectivityReceiver.isConnected()) {
					resultCode = -2;
					break;
				}
				
				if (DataCache.getOpenSession().getSessionToken() == null) {
					// A missing token is thrown, not just set, so it goes through onError,
					// handleError and the retry wait like a server error.
					throw new ErrorResponseException(107);
				}
				
				if (checkFirst) {
					ArchiveInfoTask.syncArchiveInfo(session, inputData, outputData);
					// The add is attempted only when the synced album list takes one more album.
					// Otherwise -8 ends the task without retrying.
					if (!DataCache.getAllAlbumList(inputData).canSelect(1)) {
						resultCode = -8;
						break;
					}
				}
				
				MediaObject item = executeAddAlbum();
				// Runs only after the add succeeded.
				UpdateDefaultSortTask.send(item, album.getUrl(), album.getOwner(), 
																	session, inputData, outputData);
				break;
			} catch (ErrorResponseException e) {
				resultCode = e.getErrorCode();
				onError(e);
			} catch (SocketException e) {
				resultCode = -2;
				onError(e);
			} catch (UnknownHostException e) {
				resultCode = -2;
				onError(e);
			} catch (Exception e) {
				// Placed after the two network exceptions, which map to -2 instead of -1. Errors
				// are caught too and give -3.
				resultCode = -1;
				onError(e);
			} catch (Error e) {
				resultCode = -3;
				onError(e);
			}
			// Code 216 ends the loop before handleError runs.
			if (resultCode == 216) {
				break;
			}
			handleError();

			if (resultCode != 0) {
				// These codes stop retrying. Any other failure waits 2000 ms, even after the third
				// attempt just before the loop ends.
				if (resultCode == -9 ||
						resultCode == 16 ||
						resultCode == 108) {
					break;
				}
				if (!isCancelled()) {
					NetworkTask.sleepMillis(2000L);
				}
			}
		}
		
		// Called once whatever the outcome, carrying the last resultCode.
		postResult();
	}
}
