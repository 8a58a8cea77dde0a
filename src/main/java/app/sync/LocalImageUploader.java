/*
 * Takes UploadRequests from a shared TwoLockQueue and posts each local image or video to the
 * server as a multipart/form-data request, telling an UploadListener when each one starts and
 * finishes. process() loops over the queue until a request with a null path arrives. For each
 * request, prepareItem resolves a LocalMediaItem and its formatted dates. uploadWithRetry then
 * either reuses an existing server item or calls performUpload, which streams header, file bytes
 * and footer through UploadBodyStream and parses the returned item id. The per-request state lives
 * in fields, so prepareItem must run before uploadWithRetry for each request.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Video.VideoColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.broadcast.ConnectivityReceiver;
import app.model3.LocalMediaItem;
import app.model2.MediaObject;
import api.nis.NetworkTask;
import app.util2.CacheStore;
import app.util2.ChunkBufferInputStream;
import app.util2.DateUtil;
import app.util2.DebugLog;
import app.util2.TwoLockQueue;
import app.util2.UrlFactory;
import app.util2.XmlParsers;
import com.velviro.gadget.mypt.datastore.DataCache;

public class LocalImageUploader extends NetworkTask {

  private static final Uri IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
  private static final Uri VIDEO_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

  /**
   * The same value is written into the request Content-Type header and into every part delimiter,
   * so both uses must stay identical.
   */
  private static final String MULTIPART_BOUNDARY = "--------- d81e22674cc2c1c62b84500e436e6ad8";

  /**
   * Arguments in order: boundary, boundary, upload XML, boundary, file name. It produces a text
   * part holding the XML, then opens a binary part named after the file, so the file bytes follow
   * directly after the header.
   */
  private static final String MULTIPART_HEADER_FORMAT =
      "Content-Type: multipart/form-data; boundary=%s\r\n\r\n--%s\r\nContent-Disposition: form-data; name=\"XML\"\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\n%s\r\n--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n\r\n";

  /**
   * Closes the binary part with the final delimiter, i.e. "--" + boundary + "--".
   */
  private static final String MULTIPART_FOOTER_FORMAT = "\r\n--%s--\r\n";

  /**
   * Chosen when the settings' sort order selects an album; albumId is filled from
   * settings.getKey(). Both templates are formatted with Locale.US, so size is always written
   * with ASCII digits.
   */
  private static final String UPLOAD_XML_ALBUM_FORMAT =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<UploadItems><items><item idx=\"1\" fileName=\"%s\" size=\"%d\" fileCreateDate=\"%s\" fileModifyDate=\"%s\" albumId=\"%s\" tagList=\"\" /></items></UploadItems>";

  /**
   * Used for every flags value other than the album one; it carries the same attributes without
   * albumId.
   */
  private static final String UPLOAD_XML_FORMAT =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<UploadItems><items><item idx=\"1\" fileName=\"%s\" size=\"%d\" fileCreateDate=\"%s\" fileModifyDate=\"%s\" tagList=\"\" /></items></UploadItems>";

  /**
   * The DATA column is included because queryMediaItemByFile selects rows by it.
   */
  private static final String[] IMAGE_PROJECTION = new String[]{
      ImageColumns._ID,
      ImageColumns.DATA,
      ImageColumns.DISPLAY_NAME,
      ImageColumns.SIZE,
      ImageColumns.ORIENTATION,
      ImageColumns.DATE_TAKEN,
      ImageColumns.DATE_ADDED,
      ImageColumns.DATE_MODIFIED
  };

  /**
   * It has no DATA column, since videos are only looked up by _ID.
   */
  private static final String[] VIDEO_PROJECTION = new String[]{
      VideoColumns._ID,
      VideoColumns.DISPLAY_NAME,
      VideoColumns.SIZE,
      VideoColumns.ORIENTATION,
      VideoColumns.DATE_TAKEN,
      VideoColumns.DATE_ADDED,
      VideoColumns.DATE_MODIFIED
  };

  /**
   * Presents the multipart body as one InputStream: header bytes, then the media content, then
   * trailer bytes. The total length is computed up front so it can be sent as the content length.
   */
  private class UploadBodyStream extends InputStream {

    private byte[] headerBytes;
    private byte[] trailerBytes;
    private InputStream contentStream;
    private int totalLength;
    private int headerOffset;
    private int trailerOffset;

    public UploadBodyStream(String header, LocalMediaItem item, String trailer, byte[] inputBuffer)
        throws FileNotFoundException, UnsupportedEncodingException {

      final File localFile = item.getPath() != null ? new File(item.getPath()) : null;

      headerBytes = header.getBytes("UTF-8");
      // Before Q the file path is read through ChunkBufferInputStream using the caller's buffer;
      // from Q on, the item's Uri is opened through the ContentResolver.
      contentStream = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
          ? new ChunkBufferInputStream(new FileInputStream(localFile), inputBuffer)
          : context.getContentResolver().openInputStream(item.getUri());
      trailerBytes = trailer.getBytes("UTF-8");
      // The length uses the file's size when a path exists, otherwise the MediaStore size.
      // Example: a 300-byte header, a 1,000,000-byte file and a 50-byte trailer give 1,000,350.
      if (localFile != null) {
        totalLength = (int) (headerBytes.length + localFile.length() + trailerBytes.length);
      } else {
        totalLength =
            headerBytes.length + queryFileSize(context, item.getUri()) + trailerBytes.length;
      }
    }

    /**
     * ContentResolverからファイルサイズ(_size)を取得する。取得できない場合は0。
     */
    private int queryFileSize(Context context, Uri uri) {
      int fileSize = 0;
      ContentResolver cr = context.getContentResolver();
      Cursor cursor = cr.query(uri, null, null, null, null, null);
      try {
        // Only the first row is read, and the cursor is closed in finally even if reading throws.
        if (cursor != null && cursor.moveToFirst()) {
          int sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);

          if (!cursor.isNull(sizeIndex)) {
            fileSize = cursor.getInt(sizeIndex);
          }
        }

      } finally {

        if (cursor != null) {
          cursor.close();
        }
      }
      return fileSize;
    }

    public int getContentLength() {
      return totalLength;
    }

    @Override
    public int read() throws IOException {
      // Each stage is drained in turn. When the content stream reaches -1 it is closed and set to
      // null, so later reads skip straight to the trailer.
      if (headerOffset < headerBytes.length) {
        return headerBytes[headerOffset++];
      }
      if (contentStream != null) {
        int r = contentStream.read();
        if (r != -1) {
          return r;
        }
        contentStream.close();
        contentStream = null;
      }
      if (trailerOffset < trailerBytes.length) {
        return trailerBytes[trailerOffset++];
      }
      return -1;
    }
  }

  /**
   * onUploadStart fires before the item is resolved. onUploadFinished fires for each taken request
   * unless the task is cancelled, also after failures, with whatever uploadedItemId and
   * alreadyExists hold at that point.
   */
  public interface UploadListener {

    void onUploadStart(LocalImageUploader sender, UploadRequest request);

    void onUploadFinished(LocalImageUploader sender, UploadRequest request,
        String newItemId, boolean duplicated);
  }

  /**
   * A queue entry whose null path acts as the stop signal for process(). overwrite = true skips
   * the server-side existence check and always uploads.
   */
  public static class UploadRequest extends TwoLockQueue.QueueItem {

    private String path;
    private boolean overwrite;

    public UploadRequest(String path, boolean overwrite) {
      this.path = path;
      this.overwrite = overwrite;
    }

    public String getPath() {
      return path;
    }

    public boolean isOverwrite() {
      return overwrite;
    }
  }

  private TwoLockQueue<UploadRequest> queue;
  private UploadListener listener;
  private MediaObject settings;
  /**
   * Per-request state: prepareItem sets mediaItem and the dates and clears the result fields.
   * uploadWithRetry fills uploadedItemId and alreadyExists, which the finish callback then
   * reports.
   */
  private LocalMediaItem mediaItem;
  private boolean alreadyExists;
  private String uploadedItemId;
  private String fileCreateDate;
  private String fileModifyDate;

  public LocalImageUploader(Context context, TwoLockQueue<UploadRequest> queue, MediaObject settings,
      UploadListener listener) {
    super(context);
    this.queue = queue;
    this.settings = settings;
    this.listener = listener;
  }

  /**
   * Per request, the steps are: announce the start, resolve the media item, upload with retries,
   * then report the result. resultCode is reset each pass so a failure does not carry into the next
   * request. Status codes: -7 for a missing file, -1 for other exceptions, -3 for errors.
   */
  @Override
  protected void process() {
    UploadRequest request;
    while (!isCancelled()) {
      request = null;
      this.resultCode = 0;
      try {
        // keeps the FileNotFoundException handler below legal
        if (false) {
          throw (FileNotFoundException) null;
        }
        request = this.queue.take();
        DebugLog.logDebug(this, "queue.take():"
            + ((request.getPath() != null) ? request.getPath() : "null"));
        // A null path ends the loop without calling either listener method.
        if (request.getPath() == null) {
          break;
        }
        this.listener.onUploadStart(this, request);
        prepareItem(request);
        uploadWithRetry(request);
      } catch (FileNotFoundException e) {
        resultCode = -7;
        onError(e);
        e.printStackTrace();
      } catch (Exception e) {
        resultCode = -1;
        onError(e);
        e.printStackTrace();
      } catch (Error e) {
        resultCode = -3;
        onError(e);
      }
      if (!isCancelled()) {
        // request is null here if queue.take() threw, and resultCode holds the status of this
        // pass.
        this.listener.onUploadFinished(this, request, uploadedItemId, alreadyExists);
      }
    }
  }

  /**
   * Up to three attempts. A success breaks out at once; failures go through the re-login and retry
   * rules after the catch blocks.
   */
  private void uploadWithRetry(UploadRequest request) {
    for (int i = 0; i < 3 && !isCancelled(); ++i) {
      this.resultCode = 0;
      try {
        if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
          this.resultCode = -9;
          break;
        }
        if (!ConnectivityReceiver.isConnected()) {
          this.resultCode = -2;
          break;
        }
        if (DataCache.getOpenSession().getSessionToken() == null) {
          throw new ErrorResponseException(107);
        }
        // Without overwrite, checkUpload's result is stored in uploadedItemId. A null result means
        // no server copy exists, so performUpload runs; a non-null id marks alreadyExists and that
        // id is reused.
        if (request.isOverwrite()
            || (this.uploadedItemId
            = UploadItemCheckTask.checkUpload(this.mediaItem, this.session, this.inputData,
            this.outputData)) == null) {
          this.uploadedItemId = performUpload();
        } else {
          this.alreadyExists = true;
        }
        // Item info is fetched after a fresh upload, and for an existing copy only when
        // DataCache.loadItem(65536, ...) returns null.
        if (!alreadyExists || DataCache.loadItem(65536, uploadedItemId, this.inputData) == null) {
          ItemInfoFetchTask.fetchInfo(this.uploadedItemId, this.session, this.inputData, this.outputData);
        }
        // Records which server id the local item maps to before leaving the loop.
        DataCache.recordLocalItem(mediaItem, uploadedItemId);
        break;
      } catch (ErrorResponseException e) {
        this.resultCode = e.getErrorCode();
        onError(e);
      } catch (SocketException | UnknownHostException e) {
        this.resultCode = -2;
        onError(e);
      } catch (IOException e) {
        resultCode = -4;
        onError(e);
        e.printStackTrace();
      } catch (Exception e) {
        resultCode = -1;
        onError(e);
        e.printStackTrace();
      } catch (Error e) {
        this.resultCode = -3;
        onError(e);
      }
      // After a 107, log in again. If that succeeds and the full item list was never loaded,
      // archive info is synced too. The resulting resultCode then decides how the loop continues.
      if ((resultCode == 107)
          && ((resultCode = LoginTask.openSession(this.session, this.inputData, this.outputData)) == 0)
          && !DataCache.getAllItems().isDeleted()) {
        this.resultCode = ArchiveInfoTask.syncArchiveInfo(this.session, this.inputData, this.outputData);
      }
      // A 0 at this point can come from a successful re-login. Example: attempt 1 throws 107,
      // openSession returns 0 and getAllItems().isDeleted() is true, so the next attempt starts
      // immediately without the 2000 ms wait.
      if (resultCode == 0) {
        continue;
      }
      // These codes stop retrying; any other failure waits 2000 ms unless cancelled.
      if ((resultCode == -9) || (resultCode == 16) || (resultCode == 108) || (resultCode == 366)) {
        break;
      }
      if (!isCancelled()) {
        NetworkTask.sleepMillis(2000L);
      }
    }
  }

  /**
   * Posts the multipart body to getAlternateApiUrl(xml), declaring body.getContentLength() as the
   * length. A 2xx or 3xx response is parsed for the new item id, and anything else throws
   * NetworkErrorException. The finally block closes the body, deletes the cached upload for the
   * item name and closes the session, whatever the outcome.
   */
  private String performUpload() throws NetworkErrorException, IOException, ErrorResponseException,
      XmlPullParserException {
    UploadBodyStream body = null;
    String xml, header, footer, uploadedItemId;
    try {
      xml = buildUploadXml();
      header = buildMultipartHeader(xml);
      footer = buildMultipartFooter();
      body = new UploadBodyStream(header, this.mediaItem, footer, this.outputData);
      HttpURLConnection con = this.session.openStreaming(
          "POST", UrlFactory.getAlternateApiUrl(xml),
          "Content-Type", "multipart/form-data; boundary=" + MULTIPART_BOUNDARY,
          body.getContentLength(), body);
      int code = con.getResponseCode();
      if ((200 <= code) && (code < 400)) {
        InputStream input = this.session.createInput(con.getInputStream(), this.inputData);
        uploadedItemId = parseUploadResponse(input);
      } else {
        throw new NetworkErrorException("HTTP Status Code:" + code);
      }
    } finally {
      if (body != null) {
        body.close();
      }
      CacheStore.deleteUpload(mediaItem.getName());
      this.session.close();
    }
    return uploadedItemId;
  }

  /**
   * Returns the itemId attribute of the first itemInfo element. An ErrorRes element becomes a
   * ErrorResponseException carrying its errcode. A document with neither element throws "Unknown
   * response".
   */
  private String parseUploadResponse(InputStream input)
      throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
    XmlPullParser xml = XmlParsers.newParser(input);
    for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT;
        event = xml.next()) {
      if (event == XmlPullParser.START_TAG) {
        String tag = xml.getName();
        if ("itemInfo".equals(tag)) {
          // Returns null if the itemInfo element has no itemId attribute.
          return xml.getAttributeValue(null, "itemId");
        } else if ("ErrorRes".equals(tag)) {
          throw new ErrorResponseException(xml.getAttributeValue(null, "errcode"));
        }
      }
    }
    throw new NetworkErrorException("Unknown response");
  }

  /**
   * The name is XML-escaped for the attribute, and size comes from the item. The dates come from
   * prepareItem, which therefore must have run first.
   */
  private String buildUploadXml() {
    if (this.settings.getFlags() == 65548) {
      return String.format(Locale.US, UPLOAD_XML_ALBUM_FORMAT,
          XmlParsers.escapeXml(this.mediaItem.getName(), false), this.mediaItem.getSize(),
          this.fileCreateDate, this.fileModifyDate, settings.getKey());
    } else {
      return String.format(Locale.US, UPLOAD_XML_FORMAT,
          XmlParsers.escapeXml(this.mediaItem.getName(), false), this.mediaItem.getSize(),
          this.fileCreateDate, this.fileModifyDate);
    }
  }

  private String buildMultipartHeader(String xml) {
    // The part name uses the raw item name, not the escaped one used inside the XML.
    return String.format(Locale.US, MULTIPART_HEADER_FORMAT,
        MULTIPART_BOUNDARY, MULTIPART_BOUNDARY,
        xml, MULTIPART_BOUNDARY, this.mediaItem.getName());
  }

  private String buildMultipartFooter() {
    return String.format(Locale.US, MULTIPART_FOOTER_FORMAT, MULTIPART_BOUNDARY);
  }

  /**
   * Resolves the request path to a LocalMediaItem and formats its dates for the upload XML. From Q on,
   * a path starting with "file" is treated as a file URI and anything else as a MediaStore content
   * URI, with a fallback to the path query if that lookup throws. If nothing is found, the file
   * itself is used. It also clears the previous upload result.
   */
  private void prepareItem(UploadRequest request) {
    File file = new File(request.getPath());
    file.exists();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      if (request.getPath() != null && "file".equals(request.getPath().substring(0, 4))) {
        try {
          this.mediaItem = fileItemFromPath(request.getPath());
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        try {
          this.mediaItem = queryMediaItemByUri(request.getPath());
        } catch (Exception e) {
          e.printStackTrace();
          this.mediaItem = queryMediaItemByFile(file);
        }
      }
    } else {
      this.mediaItem = queryMediaItemByFile(file);
    }

    if (this.mediaItem == null) {
      // If every lookup fails and the file does not exist, mediaItem stays null. The date
      // formatting below then throws, and process() reports the request with -1.
      this.mediaItem = findFileItem(file);
    }
    this.fileCreateDate = DateUtil.formatWithPattern(
        new Date(this.mediaItem.getCreateDate()), "yyyy-MM-dd kk:mm:ss.SSS", true);
    this.fileModifyDate = DateUtil.formatWithPattern(
        new Date(this.mediaItem.getModifiedTime()), "yyyy-MM-dd kk:mm:ss.SSS", true);
    this.uploadedItemId = null;
    this.alreadyExists = false;
  }

  /**
   * Matches image rows whose DATA equals the absolute path. If several rows match, the last one
   * wins; with no match or a null cursor it returns null. Videos are not searched here.
   */
  private LocalMediaItem queryMediaItemByFile(File file) {
    ContentResolver cr = context.getContentResolver();
    Cursor c = cr.query(IMAGE_URI, IMAGE_PROJECTION,
        ImageColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null);
    LocalMediaItem item = null;
    if (c != null) {
      while (c.moveToNext()) {
        int idIndex = c.getColumnIndex(ImageColumns._ID);
        long id = (idIndex != -1 && !c.isNull(idIndex)) ? c.getLong(idIndex) : -1;
        item = LocalMediaItem.fromUri(ContentUris.withAppendedId(IMAGE_URI, id));
        item.readName(c);
        item.readSize(c);
        item.readDimensions(c);
      }
      c.close();
    }
    return item;
  }

  private LocalMediaItem queryMediaItemByUri(String uri) {

    System.out.println("こっちのパターン");

    ContentResolver cr = context.getContentResolver();
    Cursor c = cr.query(IMAGE_URI, IMAGE_PROJECTION,
            ImageColumns._ID + "=?", new String[] { String.valueOf(ContentUris.parseId(Uri.parse(uri))) }, null);
    LocalMediaItem item = null;
    if (c == null || c.getCount() == 0) {
      if (c != null) {
        c.close();
      }
      c = context.getContentResolver().query(
              VIDEO_URI, VIDEO_PROJECTION,
              VideoColumns._ID + "=?", new String[] { String.valueOf(ContentUris.parseId(Uri.parse(uri))) }, null);

      if (c != null && c.getCount() != 0) {
        while (c.moveToNext()) {
          int idIndex = c.getColumnIndex(VideoColumns._ID);
          long id = (idIndex != -1 && !c.isNull(idIndex)) ? c.getLong(idIndex) : -1;
          item = LocalMediaItem.fromUri(ContentUris.withAppendedId(VIDEO_URI, id));
          item.readName(c);
          item.readSize(c);
          item.readDimensions(c);
        }
        c.close();
      }
    } else {
      while (c.moveToNext()) {
        int idIndex = c.getColumnIndex(ImageColumns._ID);
        long id = (idIndex != -1 && !c.isNull(idIndex)) ? c.getLong(idIndex) : -1;
        item = LocalMediaItem.fromUri(ContentUris.withAppendedId(IMAGE_URI, id));
        item.readName(c);
        item.readSize(c);
        item.readDimensions(c);
      }
      c.close();
    }
    return item;
  }

  private LocalMediaItem findFileItem(File file) {
    LocalMediaItem item;
    // Returns null for a missing file so prepareItem's last fallback yields no item.
    if (file.exists()) {
      item = LocalMediaItem.fromFile(file);
    } else {
      item = null;
    }
    return item;
  }

  private LocalMediaItem fileItemFromPath(String path) {
    final String localPath = path.replace("file:///", "");
    LocalMediaItem item = LocalMediaItem.fromFile(new File(localPath));
    return item;
  }
}
