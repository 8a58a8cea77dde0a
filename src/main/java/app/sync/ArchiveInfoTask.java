/*
 * Fetches the user's archive totals and stores the item, album and folder counts in DataCache
 * lists. requestArchiveInfo sends a fixed GetUserArchiveInfo body, and parseArchiveInfo reads the
 * optional totalCount, albumCount and folderCount attributes. process runs the maintenance,
 * connectivity and login checks, then the archive request, then applyAlbumNames, which loads the
 * task's list and stores the label of at most one entry as its tags. Failures are retried up to
 * three times with a two-second pause. syncArchiveInfo runs a single request and returns a code
 * instead of throwing.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.broadcast.ConnectivityReceiver;
import app.model2.MediaItem;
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
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * get album count information from API
 *
 */
public class ArchiveInfoTask<U> extends ProgressTask<U> {
	private MediaObject parent;
	/**
	 * Receives totalCount when process runs, and gives both the matching tag and the list whose
	 * labels are stored.
	 */
	private MediaObject album;

	public ArchiveInfoTask(Handler next, int nextWhat, U vat, Context C, MediaObject p, MediaObject a) {
		super(next, nextWhat, vat, C);
		parent = p;
		album = a;
		// clear sync mark
		album.refresh();
		DataCache.saveList(album);
	}

	/**
	 * make tag for judgment.
	 *
	 * @return this tag
	 */
	public static String tagFor(MediaObject a) {
		// The tag uses only the album key; the parent is not part of it.
		return ArchiveInfoTask.class.getSimpleName() + "_" + a.getKey();
	}

	/**
	 * Synchronous Archive Information of object
	 *
	 */
	public static int syncArchiveInfo(HttpSession session, byte[] parseBuffer, byte[] tempBuffer) {
		// Starts at -2 so that socket and unknown-host failures report -2. Otherwise the result is
		// 0 on success, the server code on ErrorRes, -1 for other exceptions and -3 for an Error.
		// Passing null makes totalCount go to the all-item list.
		int code = -2;
		try {
			requestArchiveInfo(null, session, parseBuffer, tempBuffer);
			code = 0;
		} catch (ErrorResponseException e) {
			code = e.getErrorCode();
		} catch (SocketException | UnknownHostException e) {
			// network errors keep the initial code
		} catch (Exception e) {
			code = -1;
		} catch (Error e) {
			code = -3;
		}
		return code;
	}

	/**
	 * request archive information for the specified album
	 *
	 */
	private static void requestArchiveInfo(MediaObject a, HttpSession session,
                                           byte[] parseBuffer, byte[] tempBuffer) throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
		// A fixed body with no parameters; the server answers for the authenticated user.
		String apiXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<GetUserArchiveInfo />";
		try {
			HttpURLConnection con = session.openWithBody(
                    "PUT", UrlFactory.getAuthenticatedUrl(apiXml), apiXml);
			int resp = con.getResponseCode();
			// Statuses 200 through 399 are parsed; any other status throws with the code in the
			// message.
			if (200 <= resp && resp < 400) {
				parseArchiveInfo(a, session.createInput(con.getInputStream(),
                        parseBuffer), tempBuffer);
			} else {
				throw new NetworkErrorException("HTTP Status Code:" + resp);
			}
		} finally {
			session.close();
		}
	}

	/**
	 * Returns -1 when the attribute is absent. A non-numeric value throws NumberFormatException,
	 * which both process and syncArchiveInfo turn into -1.
	 */
	private static int getIntAttribute(XmlPullParser parser, String name) {
		int ret = -1;
		String s = parser.getAttributeValue(null, name);
		if (s != null) {
			ret = Integer.parseInt(s);
		}
		return ret;
	}

	/**
	 * parse results of archive information
	 *
	 */
	private static void parseArchiveInfo(MediaObject a, InputStream in, byte[] tempBuffer) throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
		XmlPullParser parser = XmlParsers.newParser(in);
		int type;
		// The event type is read again on each pass because the return value of next() is not
		// kept.
		while ((type = parser.getEventType()) != XmlPullParser.END_DOCUMENT) {
			if (type == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				if ("GetUserArchiveInfoRes".equals(tag)) { // parse archive information.
					int count = getIntAttribute(parser, "totalCount");
					if (count != -1) {
						if (a == null) a = DataCache.getAllItemList(tempBuffer);
						// The position is written as 0 and then as the count, in that order; for
						// example, totalCount="37" writes 0 and then 37.
						DatastoreHelper.updateFromPosition(a, 0, tempBuffer);
						DatastoreHelper.updateFromPosition(a, count, tempBuffer);
					}
					count = getIntAttribute(parser, "albumCount");
					if (count != -1) {
						// a is reassigned here, so albumCount and folderCount always go to the
						// shared lists, whatever album was passed in.
						a = DataCache.getAllAlbumList(tempBuffer);
						DatastoreHelper.updateFromIndex(a, 0, tempBuffer);
						DatastoreHelper.updateFromIndex(a, count, tempBuffer);
					}
					count = getIntAttribute(parser, "folderCount");
					if (count != -1) {
						a = DataCache.getAllFolderList(tempBuffer);
						DatastoreHelper.updateFromIndex(a, 0, tempBuffer);
						DatastoreHelper.updateFromIndex(a, count, tempBuffer);
					}
					// Parsing stops at the first GetUserArchiveInfoRes start tag; an absent
					// attribute just leaves that count untouched.
					return;
				} else if ("ErrorRes".equals(tag)) {
					throw new ErrorResponseException(parser.getAttributeValue(null, "errcode"));
				}
			}
			parser.next();
		}

		throw new NetworkErrorException("Unknown response");
	}

	/**
	 * n is the list width capped at max; for example, width 5 with max 1 gives 1, and width 0
	 * skips both the fetch and the save. Visible lists load through GroupListItemsTask and others
	 * through GetAllItemsTask, each fetching the first 1200 entries. The first n labels are then
	 * saved as tags.
	 */
	private static void applyAlbumNames(MediaObject list, int max, HttpSession session, byte[] parseBuffer, byte[] tempBuffer) throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
		if (list == null) list = DataCache.getAllItemList(tempBuffer);

		int n = list.getWidthValue();
		if (n > max) n = max;
		if (n > 0) {
			if (list.isVisible()) {
				GroupListItemsTask.sendListRequest(list, 0, 1200, false, session, parseBuffer, tempBuffer); // loading list
			} else {
				GetAllItemsTask.fetchItems(list, 0, 1200, session, parseBuffer, tempBuffer); // loading list
			}

			ArrayList<String> tags = new ArrayList<String>(n);
			for (int i = 0; i < n; i++) {
				MediaItem item = DataCache.loadItemAt(list, i, tempBuffer);
				// Each label comes from formatLabel with 1 and the item's rotation.
				tags.add(item.formatLabel(1, Integer.valueOf(item.getRotation())));
			}
			list.setTags(tags.toArray(new String[tags.size()]));
			DataCache.saveList(list, tempBuffer);
		}
	}

	public MediaObject getAlbum() {
		return album;
	}

	public MediaObject getParent() {
		return parent;
	}

	@Override
	public boolean matches(String tag) {
		return tagFor(album).equals(tag);
	}

	@Override
	protected void process() {
		int retryCount = 0;
		while (retryCount < 3 && !isCancelled()) {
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
					throw new ErrorResponseException(107);
				}
				// get archive information and album names from the server
				requestArchiveInfo(album, session, inputData, outputData);
				// Runs within the same attempt as the archive request, so a failure in either one
				// repeats both on the next attempt.
				applyAlbumNames(album, 1, session, inputData, outputData);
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
			// Only exceptions reach this point; -9, 16 and 108 end the loop at once, and every
			// other code waits 2 s before the next of at most three attempts.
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

		// Reports the last attempt's resultCode, even after cancellation.
		postResult();
	}
}
