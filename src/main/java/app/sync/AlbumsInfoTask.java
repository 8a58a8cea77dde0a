/*
 * Fetches one album's details and thumbnails from the server and stores them in DataCache. The
 * constructor clears the album's sync mark and saves it. process then checks maintenance,
 * connectivity and login, and calls requestAlbumsInfo. It makes up to three attempts with a
 * two-second pause between them, and stops at once on codes -9, 16 and 108. requestAlbumsInfo
 * sends an XML body by PUT and passes the response stream to parseAlbumsInfo, which chooses
 * AlbumItem or AlbumInfoList parsing from the album's flags. onPost refreshes the datastore views
 * only after result code 0, and only when no stored value exists for the album.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import api.request.AlbumInfoList;
import api.request.AlbumItem;
import app.broadcast.ConnectivityReceiver;
import app.model2.MediaObject;
import app.util2.DatastoreHelper;
import app.util2.HttpSession;
import app.util2.UrlFactory;
import app.util2.XmlParsers;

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

/**
 * get album infomations from API
 * 
 */
public class AlbumsInfoTask<U> extends ProgressTask<U> {
	/**
	 * Only read by getParent and onPost; tagFor receives it but does not use it, so it plays no
	 * part in matching.
	 */
	private MediaObject parent;
	private MediaObject album;

	public AlbumsInfoTask(Handler next, int nextWhat, U vat, Context C, MediaObject p, MediaObject a) {
		super(next, nextWhat, vat, C);
		parent = p;
		album = a;
		// clear sync mark
		album.refresh();
		// Persists the cleared mark before any request runs.
		DataCache.saveList(album);
	}

	private static int getThumbnailMaxCount(Context context) {
		return context.getResources().getInteger(R.integer.album_thumbnail_max_count);
	}

	/**
	 * The album key becomes albumIdList and the resource value becomes thumbnailCount; for
	 * example, key "A1" and a maximum of 12 give albumIdList="A1" thumbnailCount="12". Locale.US
	 * keeps the number in ASCII digits.
	 */
	private static String buildAlbumsInfoXml(MediaObject album, Context context) {
		int maxCount = getThumbnailMaxCount(context);
		return String.format(Locale.US, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<GetAlbumsInfo albumIdList=\"%s\" needThumb=\"normalMiddle1\" thumbnailCount=\"%d\" />", album.getKey(), maxCount);
	}

	/**
	 * make tag for judgment.
	 *
	 * @return this tag
	 */
	public static String tagFor(MediaObject p, MediaObject a) {
		// The tag depends on the album key alone, so tasks for the same album under different
		// parents share one tag; key "k9" gives "AlbumsInfoTask_k9".
		return AlbumsInfoTask.class.getSimpleName() + "_" + a.getKey();
	}

	/**
	 * Synchronous get the album information
	 *
	 */
	public static void requestAlbumsInfo(MediaObject p, MediaObject a, boolean video, HttpSession session,
			byte[] parseBuffer, byte[] tempBuffer, Context context)
	throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
		// The finally closes the session on every path, including a bad HTTP status and a parse
		// exception.
		try {
			String apiXml = buildAlbumsInfoXml(a, context);
			HttpURLConnection con = session.openWithBody("PUT", UrlFactory.getAuthenticatedUrl(apiXml), apiXml);
			int resp = con.getResponseCode();
			// Statuses 200 through 399 are parsed; for example, 304 is parsed while 404 throws
			// with the status in the message.
			if (200 <= resp && resp < 400) {
				parseAlbumsInfo(p, a, video, session.createInput(con.getInputStream(), parseBuffer), tempBuffer);
			} else {
				throw new NetworkErrorException("HTTP Status Code:" + resp);
			}
		} finally {
			session.close();
		}
	}

	/**
	 * Exact equality, so a flags value with any extra bit set counts as not shared.
	 */
	private static boolean isSharedType(MediaObject a) {
		return a.getFlags() == 65562;
	}

    /** Parse album information */
	private static void parseAlbumsInfo(MediaObject p, MediaObject a, boolean video, InputStream in, byte[] tempBuffer) throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
		// An albumInfo element builds either item or album, never both, and later albumThumb
		// elements attach to whichever was built. Results are written only at the closing
		// GetAlbumsInfoRes tag.
		XmlPullParser parser = XmlParsers.newParser(in);
		AlbumItem item = null;
		AlbumInfoList album = null;
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			if (type == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				if ("albumInfo".equals(tag)) {
					if (!isSharedType(a)) {
						item = AlbumItem.parseAlbum(tag, parser);
					} else {
						album = AlbumInfoList.fromAlbumInfo(tag, parser);
					}
				} else if ("albumThumb".equals(tag) && item != null) {
					item.readThumbs(parser);
				} else if ("albumThumb".equals(tag) && album != null) {
					album.readAlbumThumbs(parser);
				} else if ("ErrorRes".equals(tag)) {
					// Aborts parsing with the server's errcode, and nothing is saved.
					throw new ErrorResponseException(parser.getAttributeValue(null, "errcode"));
				}
			} else if (type == XmlPullParser.END_TAG) {
				if ("GetAlbumsInfoRes".equals(parser.getName())) {
					if (item != null) {
						// save results
						DataCache.saveList(item, tempBuffer);
						// process always passes false, so its runs refresh the datastore.
						if (!video) {
							DatastoreHelper.refreshDatastore(item);
						}
					} else if (album != null) {
						// save results
						DataCache.saveList(album, tempBuffer);
						if (!video) {
							DatastoreHelper.refreshDatastore(album);
						}
					} else {
						// With no albumInfo in the response, the album is updated and then its
						// album record and thumbnail URLs are deleted from the cache store.
						DataCache.updateItem(a);
						DataCache.getCacheStore().deleteAlbum(a.getKey());
						DataCache.getCacheStore().deleteAlbumThumbUrls(a.getKey());
					}
					return;
				}
			}
			type = parser.next();
		}

		// Reached only when the document ends without a closing GetAlbumsInfoRes tag.
		throw new NetworkErrorException("Unknown response");
	}

	public MediaObject getAlbum() {
		return album;
	}

	public MediaObject getParent() {
		return parent;
	}

	@Override
	public boolean matches(String tag) {
		return tagFor(parent, album).equals(tag);
	}

	@Override
	protected void process(){
		// Success and the maintenance and connectivity checks break out of the loop directly, so
		// they skip handleError and the switch. Only exceptions reach the retry logic. For
		// example, code 108 sets retryCount to 3 and exits. Any other code sleeps 2 s and counts
		// one attempt, so a third failure ends the loop with its code.
		int retryCount = 0;
		while (retryCount < 3 && !isCancelled()) {
			// Reset on each attempt so that an earlier failure's code does not survive a later
			// success.
			resultCode = 0;
			try {
				// check maintenance state
				if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
					resultCode = -9;
					break;
				}
                // check network connectivity
                if (!ConnectivityReceiver.isConnected()) {
                	resultCode = -2;
                    break;
                }
                // check login state
                if (DataCache.getOpenSession().getSessionToken() == null) {
                    // Goes through the ErrorResponseException catch like a server error, so a
                    // missing token is retried under the default case.
                    throw new ErrorResponseException(107);
                }
				// get album information from the server
				requestAlbumsInfo(parent, album, false, session, inputData, outputData, context);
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
                resultCode = -1;
                onError(e);
			}

			handleError();
			switch (resultCode) {
			case 0:
				break;
			case -9:
			case 16:
			case 108:
				retryCount = 3;
				continue;
			default:
				if (!isCancelled()) NetworkTask.sleepMillis(2000);
				break;
			}
			retryCount++;
		}

		// Runs even after cancellation and reports whatever resultCode the last attempt left.
		postResult();
	}

	@Override
	protected void onPost() {
		if (resultCode == 0) {
			// The datastore refresh is skipped when a value is already stored for the album's
			// flags and key.
			if (!DataCache.hasStoredValue(album.getFlags(), album.getKey())) {
				DatastoreHelper.updateFromPosition(album, 0, outputData);
				DatastoreHelper.replaceAndRefresh(DataCache.getLibraryList(outputData), outputData);
				// The parent is refreshed as well, but only when it is present and its flags equal
				// 65547.
				if (parent != null && parent.getFlags() == 65547) {
					DatastoreHelper.replaceAndRefresh(parent, outputData);
				}
			}
		}
	}
}
