/*
 * Fetches the full album list from the server as XML and writes each album into the cache under
 * the given folder. process runs the same precondition checks and three-attempt retry loop as the
 * folder and status tasks, then calls requestAlbums. requestAlbums sends the XML built by
 * buildRequestXml and passes the response to parseAlbums. parseAlbums resets the folder's index to
 * 0, streams the response and saves every album through DataCache and a PageWindowCache. It
 * records the final count only when the closing GetAllAlbumsRes tag arrives.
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
import api.request.AlbumItem;
import app.broadcast.ConnectivityReceiver;
import app.model2.MediaObject;
import app.util2.HttpSession;
import app.util2.DatastoreHelper;
import app.util2.PageWindowCache;
import app.util2.UrlFactory;
import app.util2.XmlParsers;

public class GetAllAlbumsTask<U> extends ProgressTask<U> {
	private MediaObject folder;

	public GetAllAlbumsTask(Handler target, int code, U cookie, Context context, MediaObject folder) {
		super(target, code, cookie, context);
		this.folder = folder;
	}

	public static String getTagName() {
		return GetAllAlbumsTask.class.getSimpleName();
	}

	public MediaObject getFolder() {
		return this.folder;
	}

	@Override
	public boolean matches(String tag) {
		return getTagName().equals(tag);
	}

	// サムネイルの最大取得枚数
	private static int getThumbnailMaxCount(Context context) {
		// Upper bound on thumbnails per album, read from resources and inserted as the request's
		// thumbnailCount.
		return context.getResources().getInteger(R.integer.album_thumbnail_max_count);
	}

	private static String buildRequestXml(Context context) {
		// Locale.US keeps the %d digits ASCII whatever the device locale. Albums are requested
		// newest-modified first.
		return String.format(Locale.US,
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
						"<GetAllAlbums needThumb=\"normalMiddle1\" thumbnailCount=\"%d\" sortBy=\"modifyDate\" sortOrder=\"desc\" />",
				getThumbnailMaxCount(context));
	}

	/**
	 * Static, so a caller can reuse it with its own session and buffers. The request XML is both
	 * the PUT body and the input to the authenticated URL.
	 */
	public static void requestAlbums(MediaObject folder, HttpSession session,
									 byte[] inputData, byte[] outputData, Context context)
			throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
		try {
			// XML形式でリクエストする
			String xml = buildRequestXml(context);
			HttpURLConnection httpConn = session.openWithBody("PUT", UrlFactory.getAuthenticatedUrl(xml), xml);

			// レスポンス解析処理
			int statusCode = httpConn.getResponseCode();
			if (200 <= statusCode && statusCode < 400) {
				InputStream inStream = session.createInput(httpConn.getInputStream(), inputData);
				parseAlbums(inStream, folder, outputData);
			} else {
				throw new NetworkErrorException("HTTP Status Code:" + statusCode);
			}
		} finally {
			// Closes the session whether the request succeeded, parsing threw, or the status was
			// rejected.
			session.close();
		}
	}

	private static void parseAlbums(InputStream stream, MediaObject folder, byte[] outputData)
			throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
		// Counts albums that parsed successfully. For example, three albumInfo elements where one
		// parses to null leave position at 2, which is the value stored at the end.
		int position = 0;
		// Resets the folder's stored index to 0 before any album arrives. If parsing fails midway,
		// this 0 stays rather than the partial count.
		DatastoreHelper.updateFromIndex(folder, position, outputData);
		XmlPullParser parser = XmlParsers.newParser(stream);
		// Collects items from position 0 onward; flushAll writes them only at the end of a
		// well-formed response.
		PageWindowCache pageCache = new PageWindowCache(folder, position, 0, outputData);

		int event = parser.getEventType();
		AlbumItem newItem = null;
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					if ("albumInfo".equals(tag)) {
						// parseAlbum may return null. Then position does not advance, and the
						// albumThumbs and end tag that follow are ignored for that album.
						newItem = AlbumItem.parseAlbum(tag, parser);
						if (newItem != null) {
							// マークした現在位置を進める
							position++;
						}
					} else if ("albumThumbs".equals(tag)) {
						if (newItem != null) {
							// 解析
							newItem.readThumbs(parser);
						}
					} else if ("ErrorRes".equals(tag)) {
						// An ErrorRes element aborts parsing with the server's errcode attribute,
						// which process copies into resultCode.
						throw new ErrorResponseException(parser.getAttributeValue(null, "errcode"));
					}
					break;
				case XmlPullParser.END_TAG:
					String tagEnd = parser.getName();
					if ("albumInfo".equals(tagEnd) && newItem != null) {
						// For a visible album already cached as private, the cached height is
						// copied into the new item so it survives the overwrite below.
						if (newItem.isVisible()) {
							MediaObject item = DataCache.getNamedList(newItem.getKey(), outputData);
							if (item != null && item.isPrivate()) {
								// キャッシュ側の高さを引き継ぐ
								newItem.setHeight(item.getHeightValue());
							}
						}
						// 子要素を格納
						DataCache.saveList(newItem, outputData);
						pageCache.addItem(newItem, outputData);
						// Clearing newItem keeps thumbnails of a later element from being attached
						// to this album.
						newItem = null;
					} else if ("GetAllAlbumsRes".equals(tagEnd)) {
						// 最終アイテム処理番号を更新
						DatastoreHelper.updateFromIndex(folder, position, outputData);
						// 書き込み
						pageCache.flushAll(outputData);
						// アルバム構成解析完了
						return;
					}
					break;
			}
			event = parser.next();
		}
		// A document that ends without GetAllAlbumsRes is treated as malformed, and nothing is
		// flushed.
		throw new NetworkErrorException("Unknown response");
	}

	@Override
	protected void process() {
		// Three attempts with a 2 s pause after each failure, except codes -9, 16 and 108, which
		// stop at once. A successful requestAlbums breaks out with resultCode 0.
		for (int tryCount = 0; tryCount < 3; tryCount++) {
			if (this.isCancelled()) {
				break;
			}
			this.resultCode = 0;
			try {
				// 転送状態の確認
				if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
					// Maintenance and lost connectivity break out directly, so handleError is not
					// called for them.
					this.resultCode = -9;
					break;
				}
				// 通信環境の確認
				if (false == ConnectivityReceiver.isConnected()) {
					this.resultCode = -2;
					break;
				}
				if (DataCache.getOpenSession().getSessionToken() == null) {
					// A missing session token becomes error 107 and is handled and retried like a
					// server error.
					throw new ErrorResponseException(107);
				}
				// リスト構成取得処理
				requestAlbums(folder, session, this.inputData, this.outputData, this.context);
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
