/*
 * Fetches every folder as XML, newest-created first, and caches each one under the given folder.
 * Unlike the album task, its request and parse helpers are instance methods that use the session,
 * inputData, outputData and context inherited from ProgressTask. process checks maintenance,
 * connectivity and the session token, then calls requestFolders. requestFolders PUTs the XML and
 * hands the stream to parseFolders, which saves each folder as its end tag arrives. The count is
 * stored only when GetAllFoldersRes closes.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import api.request.FolderItem;
import app.broadcast.ConnectivityReceiver;
import app.model2.MediaObject;
import app.util2.DatastoreHelper;
import app.util2.PageWindowCache;
import app.util2.UrlFactory;
import app.util2.XmlParsers;

public class GetAllFoldersTask<U> extends ProgressTask<U> {
	private MediaObject folder;
	
	public GetAllFoldersTask(Handler target, int code, U cookie, Context context, MediaObject folder) {
		super(target, code, cookie, context);
		this.folder = folder;
	}

	public static String getTagName() {
		return GetAllFoldersTask.class.getSimpleName();
	}

	public MediaObject getFolder() {
		return this.folder;
	}

	@Override
	public boolean matches(String tag) {
		return getTagName().equals(tag);
	}

	// サムネイルの最大取得枚数
	private int getThumbnailMaxCount() {
		// Maximum thumbnails per folder, from a resource separate from the album limit.
		return context.getResources().getInteger(R.integer.box_thumbnail_max_count);
	}

	private String buildRequestXml() {

		// Locale.US keeps the formatted count in ASCII digits.
		return String.format(Locale.US,
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
						"<GetAllFolders needThumb=\"normalMiddle1\" thumbnailCount=\"%d\" sortBy=\"CreateDate\" sortOrder=\"desc\" />",
				getThumbnailMaxCount());
	}

	private void requestFolders() throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
		try {
			// XML形式でリクエストする
			String xml = buildRequestXml();
			// The XML is sent as the PUT body and also passed to the URL factory to build the
			// authenticated URL.
			HttpURLConnection httpConn = session.openWithBody("PUT", UrlFactory.getAuthenticatedUrl(xml), xml);

			// レスポンス解析処理
			int statusCode = httpConn.getResponseCode();
			if (200 <= statusCode && statusCode < 400) {
				InputStream inStream = session.createInput(httpConn.getInputStream(), inputData);
				parseFolders(inStream);
			} else {
				throw new NetworkErrorException("HTTP Status Code:" + statusCode);
			}
		} finally {
			// Runs on every exit, so the session is closed before process decides whether to
			// retry.
			session.close();
		}
	}

	private void parseFolders(InputStream stream)
			throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
		int position = 0;
		// The stored index is set to 0 first and raised to the folder count only after a complete
		// response.
		DatastoreHelper.updateFromIndex(folder, position, outputData);
		XmlPullParser parser = XmlParsers.newParser(stream);
		// Items gathered here reach storage only through flushAll at the closing response tag.
		PageWindowCache pageCache = new PageWindowCache(folder, position, 0, outputData);

		int event = parser.getEventType();
		FolderItem newItem = null;
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					if ("folderInfo".equals(tag)) {
						// A null result skips this folder: position stays the same, and the
						// folder's thumbs and end tag are ignored.
						newItem = FolderItem.parseFolder(tag, parser);
						if (newItem != null) {
							// マークした現在位置を進める
							position++;
						}
					} else if ("folderThumbs".equals(tag)) {
						if (newItem != null) {
							// 解析
							newItem.readFolderThumbs(parser);
						}
					} else if ("ErrorRes".equals(tag)) {
						// The errcode attribute of ErrorRes becomes the exception's error code,
						// which process copies into resultCode.
						throw new ErrorResponseException(parser.getAttributeValue(null, "errcode"));
					}
					break;
				case XmlPullParser.END_TAG:
					String tagEnd = parser.getName();
					if ("folderInfo".equals(tagEnd)) {
						// Unlike the album parser, there is no visibility check or cached-height
						// carry-over; each folder is saved as parsed.
						if (newItem != null) {
							// 子要素を格納
							DataCache.saveList(newItem, outputData);
							pageCache.addItem(newItem, outputData);
							newItem = null;
						}
					} else if ("GetAllFoldersRes".equals(tagEnd)) {
						// 最終アイテム処理番号を更新
						DatastoreHelper.updateFromIndex(folder, position, outputData);
						// 書き込み
						pageCache.flushAll(outputData);
						// フォルダ構成解析完了
						return;
					}
					break;
			}
			event = parser.next();
		}
		// A response that ends without GetAllFoldersRes throws and leaves the page cache
		// unflushed.
		throw new NetworkErrorException("Unknown response");
	}

	@Override
	protected void process() {
		// Up to three attempts, 2 s apart. Codes -9, 16 and 108 stop retrying, and a normal return
		// from requestFolders breaks with 0.
		for (int tryCount = 0; tryCount < 3; tryCount++) {
			if (this.isCancelled()) {
				break;
			}
			this.resultCode = 0;
			try {
				// 転送状態の確認
				if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
					// These early breaks skip handleError and go straight to postResult.
					this.resultCode = -9;
					break;
				}
				// 通信環境の確認
				if (false == ConnectivityReceiver.isConnected()) {
					this.resultCode = -2;
					break;
				}
				if (DataCache.getOpenSession().getSessionToken() == null) {
					// Error 107 is not among the stopping codes, so a missing token is retried
					// after the pause.
					throw new ErrorResponseException(107);
				}
				// リスト構成取得処理
				requestFolders();
				break;
			} catch (ErrorResponseException ex) {
				this.resultCode = ex.getErrorCode();
				this.onError(ex);
			} catch (SocketException | UnknownHostException ex) {
				this.resultCode = -2;
				this.onError(ex);
			} catch (Exception ex) {
				this.resultCode = -1;
				this.onError(ex);
			} catch (Error ex) {
				this.resultCode = -3;
				this.onError(ex);
			}
			// エラーハンドリング
			this.handleError();
			if (this.resultCode != 0) {
				if (this.resultCode == -9 ||
						this.resultCode == 16 ||
						this.resultCode == 108 ) {
					break;
				}
				if (!this.isCancelled()) {
					// 2秒スリープ
					NetworkTask.sleepMillis(2000);
				}
			}
		}
		// ホストアクティビティにメッセージを送信
		this.postResult();
	}
}
