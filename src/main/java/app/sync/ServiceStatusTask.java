/*
 * Fetches service status XML from the maintenance URL and stores it in the cached MaintenanceInfo.
 * checkServiceStatus serves callers that bring their own session: it fetches only when maintenance
 * is not already active and reduces the stored status to 0 or -9. process() runs the same fetch as
 * a ProgressTask with retries, then posts the result. parseServiceStatus rebuilds the status bits
 * and expiry and saves MaintenanceInfo only when the closing results tag is reached.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.broadcast.ConnectivityReceiver;
import app.model2.MaintenanceInfo;
import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.util2.HttpSession;
import app.util2.UrlFactory;
import app.util2.XmlParsers;
import com.velviro.gadget.mypt.datastore.DataCache;

public class ServiceStatusTask<U> extends ProgressTask<U> {

  public static String getTaskName() {
    return ServiceStatusTask.class.getSimpleName();
  }

  /**
   * サーバーから状態を取得し、メンテナンス中か判定する。
   *
   * @param s   HTTPセッション
   * @param buf XML解析時に一時バッファとして使うByteArray
   * @return アプリ通信状態
   */
  public static int checkServiceStatus(HttpSession s, byte[] buf) {
    int status = 0;
    try {
      // keeps the ErrorResponseException handler below legal
      if (false) {
        throw (ErrorResponseException) null;
      }
      MaintenanceInfo tran = DataCache.getMaintenanceInfo();
      // The fetch is skipped while maintenance is active. Afterwards the info is read again from
      // DataCache, because parsing stores it there.
      if (!tran.isMaintenanceActive()) {
        fetchServiceStatus(s, buf);
        tran = DataCache.getMaintenanceInfo();
      }
      // Any nonzero status bit maps to -9. Example: status 1 gives -9.
      status = (tran.getMaintenanceStatus() == 0) ? 0 : -9;
    } catch (ErrorResponseException e) {
      NetworkTask.logError(ServiceStatusTask.class, e, s);
      status = e.getErrorCode();
    } catch (Exception e) {
      NetworkTask.logError(ServiceStatusTask.class, e, s);
      status = -1;
    } catch (Error e) {
      NetworkTask.logError(ServiceStatusTask.class, e, s);
      status = -3;
    }
    return status;
  }

  private static void fetchServiceStatus(HttpSession s, byte[] buf)
      throws NetworkErrorException, IOException, ParseException, XmlPullParserException {
    try {
      HttpURLConnection con = s.open("GET", UrlFactory.getMaintenanceUrl());
      int code = con.getResponseCode();
      // Only 2xx and 3xx responses are parsed, and the session is closed in finally either way.
      if ((200 <= code) && (code < 400)) {
        InputStream input = s.createInput(con.getInputStream(), buf);
        parseServiceStatus(input);
      } else {
        throw new NetworkErrorException("HTTP Status Code:" + code);
      }
    } finally {
      s.close();
    }
  }

  private static void parseServiceStatus(InputStream input)
      throws NetworkErrorException, IOException, ParseException, XmlPullParserException {
    XmlPullParser xml = XmlParsers.newParser(input);

    final MaintenanceInfo mi = DataCache.getMaintenanceInfo();
    // The status starts at 0 for each response, so it is nonzero only if this document lists a
    // service with ctl_id TOP0001, which sets bit 1.
    mi.setMaintenanceStatus(0);
    for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT;
        event = xml.next()) {
      String tag;
      switch (event) {
        case XmlPullParser.START_TAG:
          tag = xml.getName();
          if ("results".equals(tag)) {
            // The expire attribute is read as a 14-digit UTC timestamp and stored in epoch
            // milliseconds.
            DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            mi.setExpiresAt(df.parse(xml.getAttributeValue(null, "expire")).getTime());
          }
          if ("service".equals(tag)) {
            final String name = xml.getAttributeValue(null, "ctl_id");
            if ("TOP0001".equals(name)) {
              mi.setMaintenanceStatus(mi.getMaintenanceStatus() | 1);
            }
          }
          break;

        case XmlPullParser.END_TAG:
          tag = xml.getName();
          // DataCache.setMaintenanceInfo runs only here. A document that ends without a closing
          // results tag throws "Unknown response" instead.
          if ("results".equals(tag)) {
            DataCache.setMaintenanceInfo(mi);
            return;
          }
          break;
      }
    }
    throw new NetworkErrorException("Unknown response");
  }

  public ServiceStatusTask(Handler handler, int requestId, U context, Context appContext) {
    super(handler, requestId, context, appContext);
  }

  @Override
  public boolean matches(String name) {
    // The key is just the class name, so every instance matches the same name regardless of its
    // parameters.
    return getTaskName().equals(name);
  }

  /**
   * Makes up to three attempts, 2 seconds apart, and stops at once without connectivity. postResult()
   * always runs afterwards, even when cancelled.
   */
  @Override
  protected void process() {
    for (int i = 0; i < 3 && !isCancelled(); ++i) {
      this.resultCode = 0;
      try {
        if (!ConnectivityReceiver.isConnected()) {
          this.resultCode = -2;
          break;
        }
        // A successful fetch breaks out before the sleep, so the 2000 ms wait follows only caught
        // failures.
        fetchServiceStatus(this.session, this.inputData);
        break;
      } catch (SocketException | UnknownHostException e) {
        this.resultCode = -2;
        onError(e);
      } catch (Exception e) {
        resultCode = -1;
        onError(e);
      } catch (Error e) {
        this.resultCode = -3;
        onError(e);
      }
      if (!isCancelled()) {
        NetworkTask.sleepMillis(2000L);
      }
    }
    postResult();
  }
}
