/*
 * Downloads the list of all albums, newest first by creation date, and writes each album to
 * DataCache as it is parsed. process runs the maintenance, connectivity and login checks and calls
 * requestAllAlbums, with up to three attempts and a two-second pause. parseAllAlbums resets the
 * target list's count and builds an AlbumInfoList for each albumInfo element. When the target's
 * flags equal 65561, it also pages the saved albums through a PageWindowCache and announces each
 * filled window with notifyMessage. At the end of the response it stores the final count, then
 * fetches type information for the first album through AlbumTypeTask, reusing the task's session
 * and buffers.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import api.request.AlbumInfoList;
import app.broadcast.ConnectivityReceiver;
import app.model2.MediaObject;
import app.util2.DatastoreHelper;
import app.util2.HttpSession;
import app.util2.PageWindowCache;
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

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * get all albums information from API
 *
 */
public class AllAlbumsTask<U> extends ProgressTask<U> {
	/**
	 * Target list whose key forms the matching tag and whose count is written during parsing.
	 */
	private MediaObject album;

	public AllAlbumsTask(Handler next, int nextWhat, int tag, U vat, Context C, MediaObject a) {
		super(next, nextWhat, tag, vat, C);
		album = a;
		// clear sync mark
		album.refresh();
		DataCache.saveList(album);
	}

	private static int getThumbnailMaxCount(Context context) {
		return context.getResources().getInteger(R.integer.album_thumbnail_max_count);
	}

	private String buildAllAlbumsXml(Context context) {
		int maxCount = getThumbnailMaxCount(context);
		// The body carries no album id, so the server returns every album; only the thumbnail
		// count comes from resources.
		return String.format(Locale.US, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<GetAllAlbums needThumb=\"normalMiddle1\" thumbnailCount=\"%d\" sortBy=\"createDate\" sortOrder=\"desc\" shareFlg=\"true\" />", maxCount);
	}

	/**
	 * make tag for judgment.
	 *
	 * @return this tag
	 */
	public static String tagFor(MediaObject a) {
		// For example, key "all" gives "AllAlbumsTask_all".
		return AllAlbumsTask.class.getSimpleName() + "_" + a.getKey();
	}

	/**
	 * request all albums information from server
	 *
	 */
	public void requestAllAlbums(MediaObject a, HttpSession session,
			byte[] parseBuffer, byte[] tempBuffer, Context context)
	throws NetworkErrorException, IOException, ErrorResponseException, ServerStatusException, JSONException, XmlPullParserException {
		try {
			String apiXml = buildAllAlbumsXml(context);
			// send request
			HttpURLConnection con = session.openWithBody("PUT", UrlFactory.getAuthenticatedUrl(apiXml), apiXml);
			int resp = con.getResponseCode();
			// Statuses 200 through 399 are parsed; any other status throws with the code in the
			// message.
			if (200 <= resp && resp < 400) {
				parseAllAlbums(session.createInput(con.getInputStream(), parseBuffer), a, tempBuffer);
			} else {
				throw new NetworkErrorException("HTTP Status Code:" + resp);
			}
		} finally {
			// Closing happens only after parsing, so when called from process the AlbumTypeTask
			// request made inside parseAllAlbums uses the same still-open session.
			session.close();
		}
	}

	/** parse all albums response */
	private void parseAllAlbums(InputStream in, MediaObject a, byte[] tempBuffer) throws NetworkErrorException, IOException, ErrorResponseException, ServerStatusException, JSONException, XmlPullParserException {
		// The target's count is set to 0 before parsing and rewritten with albumCount at the end
		// when a window is used.
		DatastoreHelper.updateFromIndex(a, 0, tempBuffer);

		XmlPullParser parser = XmlParsers.newParser(in);
		// Without the window, albums are still saved, but no window notifications are sent and the
		// final count is not written.
		PageWindowCache pwin = (a.getFlags() == 65561)
				? new PageWindowCache(a, 0, 0, tempBuffer)
				: null;
		int albumCount = 0;
		AlbumInfoList item = null;
		AlbumInfoList firstItem = null;
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			if (type == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				if ("albumInfo".equals(tag)) {
					// Parsing as a variable item album information.
					item = AlbumInfoList.fromAlbumInfo(tag, parser);
					DatastoreHelper.refreshDatastore(item);
					// albumCount counts only non-null albums; the first one is kept for the type
					// fetch at the end.
					if (item != null && ++albumCount == 1) {
						firstItem = item;
					}
				} else if ("albumThumbs".equals(tag)) {
					// Thumbnails attach to the most recently parsed album; any that arrive before
					// the first album are skipped.
					if (item != null) {
						item.readAlbumThumbs(parser);
					}
				} else if ("ErrorRes".equals(tag)) {
					throw new ErrorResponseException(parser.getAttributeValue(null, "errcode"));
				}
			} else if (type == XmlPullParser.END_TAG) {
				String tag = parser.getName();
				if ("albumInfo".equals(tag)) {
					// Each album is saved at its closing tag. When addItem returns true, the
					// running count is stored and the completed window is announced.
					if (item != null) {
						// save album infomation
						DataCache.saveList(item, tempBuffer);
						if (pwin != null && pwin.addItem(item, tempBuffer)) {
							DatastoreHelper.updateFromIndex(a, albumCount, tempBuffer);
							// For example, with start index 40 and window size 20, this calls
							// notifyMessage(20, 20).
							notifyMessage(pwin.getStartIndex() - pwin.getWindowSize(), pwin.getWindowSize());
						}
					}
				} else if ("GetAllAlbumsRes".equals(tag)) {
					// At the end of the response the target is marked loadable, and the count goes
					// both to the target and to the shared all-album list. flushAll then announces
					// any partial window left over.
					if (pwin != null) {
						a.markLoadable();
						DatastoreHelper.updateFromIndex(a, albumCount, tempBuffer);
						DatastoreHelper.updateFromIndex(DataCache.getAllAlbumList(tempBuffer), albumCount, tempBuffer);
						// flush all items
						if (pwin.flushAll(tempBuffer)) {
							// Integer division rounds down to the window boundary. For example,
							// start index 45 and window size 20 give notifyMessage(40, 5).
							notifyMessage(pwin.getStartIndex() / pwin.getWindowSize() * pwin.getWindowSize(), pwin.getStartIndex() % pwin.getWindowSize());
						}
					} else if (albumCount == 0) {
						DataCache.updateItem(a);
					}
					// An exception from this fetch propagates out of parseAllAlbums and fails the
					// whole attempt, even though every album has already been saved.
					if (firstItem != null) {
						// fetch shared infos of the first album
						AlbumTypeTask fetcher = new AlbumTypeTask(context, album);
						fetcher.requestAlbumType(DataCache.getNamedList(firstItem.getKey(), outputData), session, inputData, outputData);
						// The mode is copied from the named list after the fetch, then the
						// first album is saved again.
						firstItem.setDuration(DataCache.getNamedList(firstItem.getKey(), outputData).getAlbumId());
						DataCache.saveList(firstItem, outputData);
					}

					return;
				}
			}
			type = parser.next();
		}

		// Reached only when the document ends without a closing GetAllAlbumsRes tag.
		throw new NetworkErrorException("Unknown response");
	}

	public MediaObject getAlbum() {
		return album;
	}

	@Override
	public boolean matches(String tag) {
		return tagFor(album).equals(tag);
	}

	@Override
	protected void process() {
		int retryCount = 0;
		// Success and the maintenance and connectivity checks break straight out. Exceptions fall
		// through to handleError, then either stop at once for -9, 16 or 108, or sleep 2 s before
		// the next of at most three attempts.
		while (retryCount < 3 && !isCancelled()) {
			resultCode = 0;
			// Reset on each attempt; only a ServerStatusException replaces it, with the server's
			// reason.
			errorCode = "NSSCS00001";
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
                    throw new ErrorResponseException(107);
                }
				// get albums information from the server
				requestAllAlbums(album, session, inputData, outputData, context);
				break;
			} catch (ErrorResponseException e) {
                resultCode = e.getErrorCode();
                onError(e);
            } catch (ServerStatusException e) {
            	// the result code stays unchanged, only the server reason is kept
            	errorCode = e.getReason();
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
			} catch (Error e) {
				// An Error such as running out of memory is reported as -3 and retried like any
				// other failure.
				resultCode = -3;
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

		// Always reached after the loop, including after cancellation.
		postResult();
	}
}
