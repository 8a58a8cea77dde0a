/*
 * Renames an album on the server and, once the server confirms, updates the cached album title and
 * refreshes the lists that show it. process makes up to three attempts with the same stop and wait
 * rules as the listing task, and also catches Error as -3. sendRequest PUTs an XML body through
 * the shared session, and parseResponse changes local data only when a RenameAlbumRes tag arrives.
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
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.broadcast.ConnectivityReceiver;
import app.model2.MediaObject;
import app.util2.DatastoreHelper;
import app.util2.UrlFactory;
import app.util2.XmlParsers;
import com.velviro.gadget.mypt.datastore.DataCache;

public class RenameAlbumTask<U> extends ProgressTask<U>
{
   private MediaObject album;
   private String albumName;

   public RenameAlbumTask(Handler handler, int what, U prevTask, Context context, MediaObject album, String albumName)
   {
      super(handler, what, prevTask, context);
      this.album = album;
      this.albumName = albumName;
   }

   private String buildRequestBody()
   {
      // The new name is escaped for the XML attribute; the album key is inserted as is.
      return String.format(Locale.US,
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
            "<RenameAlbum albumId=\"%s\" albumName=\"%s\" />",
            album.getKey(),
            XmlParsers.escapeXml(albumName, false));
   }

   /**
    * Album key abc and name Trip give RenameAlbumTask_abc_Trip, so renames of the same album to
    * different names have different keys.
    */
   public static String buildRenameKey(MediaObject album, String albumName)
   {
      return RenameAlbumTask.class.getSimpleName() + "_" + album.getKey() + "_" + albumName;
   }

   private void parseResponse(InputStream in) throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException
   {
      XmlPullParser xml = XmlParsers.newParser(in);
      int eventType = xml.getEventType();

      while (eventType != XmlPullParser.END_DOCUMENT)
      {
         switch (eventType)
         {
         case XmlPullParser.START_TAG:
            String tag = xml.getName();
            if ("RenameAlbumRes".equals(tag))
            {
               // The title changes locally only after the server accepts the rename, then the
               // album, library list and shared album list are saved and refreshed with it.
               album.setTitle(albumName);

               DataCache.saveList(album, outputData);
               DatastoreHelper.replaceAndRefresh(album, outputData);
               DatastoreHelper.replaceAndRefresh(DataCache.getLibraryList(outputData), outputData);
               DatastoreHelper.replaceAndRefresh(DataCache.getSharedAlbumList(outputData), outputData);
               // Returning here ignores the rest of the document.
               return;
            }
            else if ("ErrorRes".equals(tag))
            {
               // The errcode becomes the result code in process, so 16 or 108 stop the retries.
               throw new ErrorResponseException(xml.getAttributeValue(null, "errcode"));
            }
            break;
         default:
            break;
         }

         eventType = xml.next();
      }

      // Reached when the document ends with neither a confirmation nor an error tag.
      throw new NetworkErrorException("Unknown response");
   }

   private void sendRequest() throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException
   {
      try
      {
         // データ通信先URLとBODYの作成
         String body = buildRequestBody();

         HttpURLConnection conn = session.openWithBody("PUT", UrlFactory.getAuthenticatedUrl(body), body);
         int statusCode = conn.getResponseCode();

         // Statuses 200 to 399 are parsed; others become a NetworkErrorException with the code.
         if ((200 <= statusCode) && (statusCode < 400))
         {
            InputStream stream = conn.getInputStream();
            InputStream limitStream = session.createInput(stream, inputData);

            parseResponse(limitStream);
         }
         else
            throw new NetworkErrorException("HTTP Status Code:" + statusCode);
      }
      finally
      {
         // Runs even when parsing throws, so each call needs a session that may be closed
         // afterwards.
         session.close();
      }
   }

   public MediaObject getAlbum()
   {
      return album;
   }

   public String getAlbumName()
   {
      return albumName;
   }

   @Override
   public boolean matches(String key)
   {
      return buildRenameKey(album, albumName).equals(key);
   }

   @Override
   protected void process()
   {
      // The loop makes at most three attempts; maintenance (-9) and no connectivity (-2) break out
      // without handleError or the wait.
      int retryCount;
      for (retryCount = 0; retryCount < 3; retryCount++)
      {
         if (isCancelled())
            break;
         resultCode = 0;

         try
         {
            if (DataCache.getMaintenanceInfo().isUnderMaintenance())
            {
               resultCode = -9;
               break;
            }

            if (!ConnectivityReceiver.isConnected())
            {
               resultCode = -2;
               break;
            }

            // A missing session token becomes code 107, which is not in the stop list and is
            // retried after 2 seconds.
            if (DataCache.getOpenSession().getSessionToken() == null)
               throw new ErrorResponseException(107);
            sendRequest();
            break;
         }
         catch (ErrorResponseException e)
         {
            resultCode = e.getErrorCode();
            onError(e);
         }
         catch (SocketException e)
         {
            resultCode = -2;
            onError(e);
         }
         catch (UnknownHostException e)
         {
            resultCode = -2;
            onError(e);
         }
         catch (Exception e)
         {
            resultCode = -1;
            onError(e);
         }
         catch (Error e)
         {
            // Errors such as OutOfMemoryError are caught here as -3 and, since -3 is not in the
            // stop list, retried like other failures.
            resultCode = -3;
            onError(e);
         }

         // Runs only after a caught exception, because success and the early checks break before
         // reaching it.
         handleError();

         // リトライ
         if (resultCode != 0)
         {
            if ((resultCode == -9) ||
                (resultCode == 16) ||
                (resultCode == 108))
            {
               // これらのエラーではループを抜ける
               break;
            }
            else
            {
               if (!isCancelled())
                  NetworkTask.sleepMillis(2000L);
            }
         }
      }

      postResult();
   }
}
