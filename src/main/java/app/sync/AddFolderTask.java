/*
 * Creates a folder on the server with a PUT request and, on success, records the new folder in the
 * local cache with zero albums and items. process makes up to three attempts. Each attempt first
 * checks cancellation, maintenance, connectivity and the session token, then calls sendRequest,
 * which builds the XML, checks the HTTP status and hands the body to parseResponse. parseResponse
 * sets folderId, the only result field, so getFolderId returns null until a success response has
 * been read. Every outcome ends up in resultCode, and postResult is the last step of process.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.broadcast.ConnectivityReceiver;
import app.model2.MediaObject;
import app.util2.UrlFactory;
import app.util2.XmlParsers;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.AlbumRack;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AddFolderTask<U> extends ProgressTask<U> {
	/**
	 * Not part of the request body; it only feeds buildKey, matches and getParentRack.
	 */
	private MediaObject parentRack;
	private String folderName;
	private String folderId;

	public AddFolderTask(Handler handler, int what, U uiParam, Context context, MediaObject parentRack,
			String folderName) {
		super(handler, what, uiParam, context);
		this.parentRack = parentRack;
		this.folderName = folderName;
	}

	private void sendRequest() throws NetworkErrorException, IOException, ErrorResponseException,
			XmlPullParserException {
		HttpURLConnection conn;
		try {
			String requestXml = buildRequestXml();
			// UrlFactory.getAuthenticatedUrl receives the same XML string that becomes the request
			// body.
			conn = session.openWithBody("PUT", UrlFactory.getAuthenticatedUrl(requestXml), requestXml);
			int status = conn.getResponseCode();
			// Statuses 200 through 399 are read as a response. Any other status, for example 500,
			// raises NetworkErrorException, which process records as -1.
			if ((HttpURLConnection.HTTP_OK <= status) && (status < HttpURLConnection.HTTP_BAD_REQUEST)) {
				parseResponse(session.createInput(conn.getInputStream(), inputData));
			} else {
				throw new NetworkErrorException("HTTP Status Code:" + status);
			}
		} finally {
			// Runs on every path, so the session is closed after a success, after an error
			// response and after an exception from openWithBody.
			session.close();
		}
	}

	/**
	 * Builds a single self-closing AddFolder element; Locale.US keeps the formatting independent
	 * of the device locale.
	 */
	private String buildRequestXml() {
		return String.format(
				Locale.US,
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<AddFolder folderName=\"%s\" />",
				XmlParsers.escapeXml(folderName, false));
	}

	/**
	 * Example: a parent key of R1 and a folder name of Trip give AddFolderTask_R1_Trip; matches
	 * compares a key against this same string.
	 */
	public static String buildKey(MediaObject parentRack, String folderName) {
		return AddFolderTask.class.getSimpleName() + "_" + parentRack.getKey() + "_" + folderName;
	}

	/**
	 * Only AddFolderRes and ErrorRes start tags are acted on and other elements are passed over. A
	 * document that has neither ends in NetworkErrorException.
	 */
	private void parseResponse(InputStream inStream) throws NetworkErrorException, IOException, ErrorResponseException,
			XmlPullParserException {
		XmlPullParser xmlParser = XmlParsers.newParser(inStream);
		for (int event = xmlParser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xmlParser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String name = xmlParser.getName();
				if ("AddFolderRes".equals(name)) {
					// getAttributeValue returns null when the attribute is absent, so folderId and
					// the cached AlbumRack id can both be null.
					folderId = xmlParser.getAttributeValue(null, "folderId");

					// ローカルでフォルダ情報を作成
					AlbumRack folder = new AlbumRack();
					folder.setAlbumRackId(folderId);
					folder.setAlbumRackName(folderName);
					folder.setAlbumCount(0);
					folder.setItemCount(0);
					DataCache.getCacheStore().replaceAlbumRack(folder);

					return;
				}
				if ("ErrorRes".equals(name)) {
					// The errcode text becomes the ErrorResponseException code that process stores
					// in resultCode.
					throw new ErrorResponseException(xmlParser.getAttributeValue(null, "errcode"));
				}
			}
		}
		throw new NetworkErrorException("Unknown response");
	}

	public String getFolderId() {
		return folderId;
	}

	public MediaObject getParentRack() {
		return parentRack;
	}

	public String getFolderName() {
		return folderName;
	}

	@Override
	public boolean matches(String key) {
		return (buildKey(parentRack, folderName).equals(key));
	}

	@Override
	protected void process() {
		retry:
		for (int i = 0; i < 3; i++) {
			if (isCancelled()) {
				break;
			}
			// Each attempt starts from 0, so a code from a failed attempt does not survive a later
			// success.
			resultCode = 0;
			// SocketException and UnknownHostException are caught before the general Exception, so
			// they count as offline (-2). NetworkErrorException and XmlPullParserException fall
			// through to -1, and any Error gives -3.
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
					// A missing token is thrown as error 107 so that it takes the same catch,
					// handleError and retry path as a server error.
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

			// エラーコード 215 の場合はリトライを行わない
			if (resultCode == 215) {
				break;
			}

			// Reached after each caught failure except 215; a success or a -9/-2 check has already
			// left the loop.
			handleError();

			switch (resultCode) {
			case 0:
				break;
			case -9:
			case 16:
			case 108:
				// -9, 16 and 108 leave the loop at once; 0 only leaves the switch.
				break retry;
			default:
				if (isCancelled() == false) {
					// Example: three -1 failures run attempt, wait, attempt, wait, attempt, wait,
					// and then postResult.
					NetworkTask.sleepMillis(2000L);
				}
			}
		}

		// Runs on every exit from the loop: success, cancellation, a stop code or exhausted
		// attempts.
		postResult();
	}

}
