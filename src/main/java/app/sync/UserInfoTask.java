/*
 * Fetches the current user's profile from the server and stores it with DataCache.setUserInfo.
 * sendUserInfoRequest PUTs a fixed GetUserInfo body, and parseUserInfo either builds a UserInfo
 * from the GetUserInfoRes element or raises the ErrorRes code. process wraps this in the
 * maintenance, connectivity and login checks with up to three attempts, while requestUserInfo
 * makes a single attempt and returns a code. The tag is the class name alone, so every instance
 * matches the same tag.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.broadcast.ConnectivityReceiver;
import app.model2.UserInfo;
import app.util2.HttpSession;
import app.util2.UrlFactory;
import app.util2.XmlParsers;

import com.velviro.gadget.mypt.datastore.DataCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * get user informations from the server via API
 *
 */
public class UserInfoTask<U> extends ProgressTask<U> {

	public UserInfoTask(Handler next, int nextWhat, U vat, Context C) {
		super(next, nextWhat, vat, C);
	}

	/**
	 * The session is closed in the finally on every path. Statuses 200 through 399 are parsed, and
	 * any other status throws with the code in the message.
	 */
	private static void sendUserInfoRequest(HttpSession session, byte[] parseBuffer)
	throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
		try {
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<GetUserInfo termsAgreeFlg=\"true\" />";
			HttpURLConnection con = session.openWithBody("PUT", UrlFactory.getAuthenticatedUrl(xml), xml);
			int resp = con.getResponseCode();
			if (200 <= resp && resp < 400) {
				parseUserInfo(session.createInput(con.getInputStream(), parseBuffer));
			} else {
				throw new NetworkErrorException("HTTP Status Code:" + resp);
			}
		} finally {
			session.close();
		}
	}

	/**
	 * Synchronous get the user information
	 *
	 */
	public static int requestUserInfo(HttpSession session,
			byte[] parseBuffer) {
		// Starts at -2 so that socket and unknown-host failures report -2. Otherwise the result is
		// 0 on success, the server code on ErrorRes, -1 for other exceptions and -3 for an Error.
		int ret = -2;
		try {
			sendUserInfoRequest(session, parseBuffer);
			ret = 0;
		} catch (ErrorResponseException e) {
			ret = e.getErrorCode();
		} catch (SocketException | UnknownHostException e) {
			// network errors keep the initial code
		} catch (Exception e) {
			ret = -1;
		} catch (Error e) {
			ret = -3;
		}
		return ret;
	}

	/** Parse user information */
	private static void parseUserInfo(InputStream in) throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
		XmlPullParser parser = XmlParsers.newParser(in);
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			if (type == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				// The UserInfo is built while the parser sits on this start tag, and the rest of
				// the document is never read.
				if ("GetUserInfoRes".equals(tag)) {
					// parse user information.
					DataCache.setUserInfo(new UserInfo(parser));
					// finish parsing.
					return;
				} else if ("ErrorRes".equals(tag)) {
					// The error is raised before anything is stored, so the previously cached user
					// info stays in place.
					throw new ErrorResponseException(parser.getAttributeValue(null, "errcode"));
				}
			}
			type = parser.next();
		}

		// Reached only when the document holds neither GetUserInfoRes nor ErrorRes.
		throw new NetworkErrorException("Unknown response");
	}

	/**
	 * tag name
	 *
	 */
	public static String getTagName() {
		return UserInfoTask.class.getSimpleName();
	}

	@Override
	public boolean matches(String tag) {
		// Matches only the bare class name, with no key appended.
		return getTagName().equals(tag);
	}

	@Override
	protected void process() {
		int retryCount = 0;
		// Success and the maintenance and connectivity checks break straight out. Exceptions go to
		// handleError, then either stop at once for -9, 16 or 108, or sleep 2 s before the next of
		// at most three attempts.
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
				// get user information from the server
				sendUserInfoRequest(session, inputData);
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
            } catch (Error e) {
				// An Error is reported as -3 and retried like any other failure.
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
