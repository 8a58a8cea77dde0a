/*
 * Renames one folder through an XML PUT carrying the folder key and the escaped new name. A
 * RenameFolderRes reply sets the folder's title to the new name, saves it into the cache in
 * outputData and refreshes the library list read from the same storage. process runs the request
 * in up to three attempts, ends early on maintenance, lost connectivity or success, stops retrying
 * on codes -9, 16 and 108, and waits two seconds after other failures. matches compares a key
 * built from the class name, folder key and new name.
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
import app.broadcast.ConnectivityReceiver;
import app.model2.MediaObject;
import app.util2.DatastoreHelper;
import app.util2.UrlFactory;
import app.util2.XmlParsers;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * フォルダの名称を変更するリクエストの同期処理
 */
public class RenameFolderRequest<U> extends ProgressTask<U>
{
	private MediaObject folder;		// 変更するフォルダの元の情報
	private String folderName;		// 新しいフォルダ名
	
	public RenameFolderRequest(Handler handler, int kind, U object, Context context, 
																	MediaObject folder, String folderName)
	{
		super(handler, kind, object, context);
		this.folder = folder;
		this.folderName = folderName;
	}
	
	/**
	 * RenameFolder用のXMLリクエストデータを生成します。
	 * 
	 * @return String 生成したXMLリクエストデータ
	 */
	private String buildRequestXml()
	{
		// Only the name is escaped. Locale.US keeps the formatting independent of the device
		// locale.
		return String.format(Locale.US,
										"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
										"<RenameFolder " +
											"folderId=\"%s\" " +
											"folderName=\"%s\" " +
										"/>", 
										folder.getKey(), 
										XmlParsers.escapeXml(folderName, false)
										);
	}
	
	/**
	 * For folder key "F7" and name "Holiday" the key is "RenameFolderRequest_F7_Holiday".
	 */
	public static String buildRenameFolderKey(MediaObject folder, String folderName)
	{
		StringBuilder builder = new StringBuilder()
														.append(RenameFolderRequest.class.getSimpleName())
														.append('_').append(folder.getKey())
														.append('_').append(folderName);
		return builder.toString();
	}

	/**
	 * processのサブ処理で取得したレスポンスを解析する処理です。
	 * 
	 * Postconditions: 受信したXMLレスポンスの解析が完了します。
	 * 
	 * @param body 入力するレスポンスデータ
	 */
	private void parseResponse(InputStream body) 
			throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException
	{
		XmlPullParser parser = XmlParsers.newParser(body);
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
			{
				String tagname = parser.getName();
				if ("RenameFolderRes".equals(tagname)) {
					// The title is set on the same object the task holds, so getFolder returns the
					// renamed folder afterwards.
					folder.setTitle(folderName);
					DataCache.saveList(folder, outputData);		// データキャッシュを更新
					MediaObject libraryList = DataCache.getLibraryList(outputData);
					// Runs after the save, so the library list is processed with the renamed
					// folder already in storage.
					DatastoreHelper.replaceAndRefresh(libraryList, outputData);
					return;
				} else if ("ErrorRes".equals(tagname)) {
					throw new ErrorResponseException(parser.getAttributeValue(null, "errcode"));
				}
				break;
			}
			}
			
			eventType = parser.next();
		}
		
		// Reached when the reply has neither RenameFolderRes nor ErrorRes.
		throw new NetworkErrorException("Unknown response");
	}

	/**
	 * フォルダの名称変更を要求し、レスポンスを解析します。
	 */
	private void sendRenameFolder() 
			throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException 
	{
		try {
			String content = buildRequestXml();
			HttpURLConnection conn = session.openWithBody("PUT", UrlFactory.getAuthenticatedUrl(content), content);
			int status = conn.getResponseCode();
			// Any status outside 200 to 399 throws before the body is read. The finally still
			// closes the session.
			if ( !(200 <= status && status < 400) )
				throw new NetworkErrorException("HTTP Status Code:" + status);
			
			InputStream body = session.createInput(conn.getInputStream(), inputData);
			parseResponse(body);
		} finally {
			session.close();
		}
	}
	
	/**
	 * 名称を変更するフォルダの情報を返します。
	 * 
	 * @return MediaObject 名称を変更する対象のフォルダ情報
	 */
	public MediaObject getFolder()
	{
		return folder;
	}
	
	/**
	 * 新しいフォルダ名を返します。
	 * 
	 * @return String 新しいフォルダ名
	 */
	public String getFolderName()
	{
		return folderName;
	}
	
	@Override
	public boolean matches(String uniqueKey)
	{
		return buildRenameFolderKey(folder, folderName).equals(uniqueKey);
	}

	@Override
	protected void process()
	{
		for (int tryCount = 0; tryCount < 3 && !isCancelled(); tryCount++) {
			// Reset on each attempt so an earlier failure's code is not reported after a later
			// success.
			resultCode = 0;
			try {
				if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
					resultCode = -9;
					// Breaking from the try skips handleError and the wait. The loop ends straight
					// at postResult.
					break;
				}
				
				if (!ConnectivityReceiver.isConnected()) {
					resultCode = -2;
					break;
				}
				
				if (DataCache.getOpenSession().getSessionToken() == null) {
					// A missing token is thrown so it passes through onError, handleError and the
					// retry wait like a server error.
					throw new ErrorResponseException(107);
				}
				
				sendRenameFolder();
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
				// Reached for anything other than the two network exceptions, which give -2.
				// Errors are caught below and give -3.
				resultCode = -1;
				onError(e);
			} catch (Error e) {
				resultCode = -3;
				onError(e);
			}
			handleError();

			if (resultCode != 0) {
				// These codes stop retrying. Other failures wait 2000 ms unless cancelled,
				// including after the third attempt.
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
		
		// Always called once after the loop with the last resultCode.
		postResult();
	}
}
