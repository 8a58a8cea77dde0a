/*
 * Fetches one page of a grouped media listing and stores the parsed items in DataCache and in
 * PageWindowCache destinations for the parent list and the group lists around it. process retries
 * sendListRequest up to three times. sendListRequest builds a PUT XML body from the parent's
 * flags, URL and owner, sends it through the shared HttpSession and streams the reply into
 * parseResponse. parseResponse walks the pull-parser events, building one PhotoItem per itemInfo
 * and picking or replacing destinations through handleGroupElem or handleModelGroupElem on each
 * groupElem and sectionElem. The session is closed after every request, whether it succeeds or
 * throws.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import api.request.DateGroupItem;
import api.request.DateSectionList;
import api.request.ModelGroupItem;
import api.request.PhotoItem;
import app.model2.MediaObject;
import app.util2.DatastoreHelper;
import app.util2.HttpSession;
import app.util2.PageWindowCache;
import app.util2.UrlFactory;
import app.util2.XmlParsers;
import app.broadcast.ConnectivityReceiver;
import com.velviro.gadget.mypt.datastore.DataCache;

public class GroupListItemsTask<U> extends ProgressTask<U>
{
   /**
    * List whose contents are requested; its flags choose nearly every request parameter and the
    * response handling path.
    */
   private MediaObject parentItem;
   /**
    * Zero-based position of the first requested item; the request body sends it as from = offset +
    * 1.
    */
   private int offset;
   private int pageSize;
   private MediaObject rootItem;
   /**
    * Set only by the second constructor; when true, parseResponse resets the parent's count on the
    * first page and writes items through a dedicated section window instead of the flag-keyed
    * destinations.
    */
   private boolean sectioned;

   /**
    * Paged constructor: sectioned stays false and rootItem stays null, so items go to every
    * flag-keyed destination.
    */
   public GroupListItemsTask(Handler handler, int what, U prevTask, Context context, MediaObject parent, int offset, int pageSize)
   {
      super(handler, what, prevTask, context);
      parentItem = parent;
      this.offset = offset;
      this.pageSize = pageSize;
   }

   /**
    * Sectioned constructor: always requests positions 0 to 1199, refreshes the parent and saves it
    * to DataCache before the task runs, so parent must be non-null.
    */
   public GroupListItemsTask(Handler handler, int what, U prevTask, Context context, MediaObject root, MediaObject parent)
   {
      super(handler, what, prevTask, context);
      rootItem = root;
      parentItem = parent;
      offset = 0;
      // Same 0 and 1200 as getDefaultCacheKey, so matches accepts the default key for tasks built
      // here.
      pageSize = 1200;
      sectioned = true;
      parentItem.refresh();
      DataCache.saveList(parentItem);
   }

   private static String buildRequestBody(MediaObject parentItem, int offset, int pageSize)
   {
      // Locale.US keeps %d and %b in ASCII digits and lowercase true/false; offset 0 becomes
      // from="1", and sortBy and sortOrder carry the parent's URL and owner fields.
      return String.format(Locale.US,
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
            "<GetGroupListItems albumIdList=\"%s\" groupName=\"%s\" groupValueList=\"%s\" sectionName=\"%s\" sectionReverseFlg=\"%b\" sortBy=\"%s\" sortOrder=\"%s\" needDate=\"createDate,shotDate\" needUrl=\"thumbUrl,smallUrl,mediumUrl,largeUrl,printUrl\" needProp=\"fileFormat,fileName,fileSize,motionSnapShot,resolution,rotate,type\" needExt=\"caption,rating,tag\" needGps=\"gps\" needExif=\"all\" from=\"%d\" perPage=\"%d\" rootItemsFlg=\"%b\" lsaFlg=\"%b\" timezone=\"%s\" needSphere=\"true\" />",
            getAlbumIdParam(parentItem),
            XmlParsers.escapeXml(getSortKey(parentItem), false),
            XmlParsers.escapeXml(getGroupValue(parentItem), false),
            XmlParsers.escapeXml(encodeSectionName(parentItem), false),
            isSortDescending(parentItem),
            parentItem.getUrl(),
            parentItem.getOwner(),
            offset + 1,
            pageSize,
            isFlatList(parentItem),
            isLsaRequest(parentItem),
            getTimeZoneId(parentItem));
   }

   private static String getAlbumIdParam(MediaObject parentItem)
   {
      // An album id is sent only for two flag values; every other parent sends an empty
      // albumIdList.
      return ((parentItem.getFlags() == 65548) || (parentItem.getFlags() == 65562)) ? parentItem.getKey() : "";
   }

   /**
    * Static so the request can run outside a task instance; the caller supplies the session and
    * buffers, and outputData is passed on to every cache write made while parsing.
    */
   public static void sendListRequest(MediaObject parentItem, int offset, int pageSize, boolean isSectioned, HttpSession session, byte[] inputData, byte[] outputData) throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException
   {
      try
      {
         String body = buildRequestBody(parentItem, offset, pageSize);
         HttpURLConnection conn = session.openWithBody("PUT", UrlFactory.getAuthenticatedUrl(body), body);
         int statusCode = conn.getResponseCode();

         // Statuses 200 to 399 are parsed; anything else, for example 404, becomes a
         // NetworkErrorException carrying the code.
         if ((200 <= statusCode) && (statusCode < 400))
         {
            InputStream stream = conn.getInputStream();
            // The body is read through the session's wrapper with inputData, not directly from the
            // connection.
            InputStream limitStream = session.createInput(stream, inputData);

            parseResponse(limitStream, parentItem, offset, pageSize, isSectioned, outputData);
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

   /**
    * Flags sorting by shot date, by upload date or by model use the same three groups of values
    * that parseResponse tests on groupElem; any other flag sends an empty groupName.
    */
   private static String getSortKey(MediaObject parentItem)
   {
      switch (parentItem.getFlags())
      {
      case 65549:
      case 65550:
      case 65551:
      case 65558:
         return "shotdate";
      case 65552:
      case 65553:
      case 65554:
      case 65559:
         return "uploaddate";
      case 65555:
      case 65560:
         return "model";
      default:
         return "";
      }
   }

   /**
    * The first flag of each group sends the parent's own mime type; the others join values from
    * cached descendants one, two or three levels down, with commas inside a value escaped as
    * backslash-comma so they are not read as separators.
    */
   private static String getGroupValue(MediaObject parentItem)
   {
      switch (parentItem.getFlags())
      {
      case 65549:
      case 65552:
      case 65555:
         return parentItem.getMimeType().replace(",", "\\,");
      case 65550:
      case 65553:
      case 65560:
         return joinGroupValues(parentItem, 1);
      case 65551:
      case 65554:
         return joinGroupValues(parentItem, 2);
      case 65558:
      case 65559:
         return joinGroupValues(parentItem, 3);
      default:
         return "";
      }
   }

   private static boolean isLsaRequest(MediaObject parentItem)
   {
      return parentItem.getFlags() == 65564;
   }

   private static boolean isFlatList(MediaObject parentItem)
   {
      return parentItem.getFlags() == 65557;
   }

   /**
    * Derived from the same URL that is sent as sortBy.
    */
   private static String encodeSectionName(MediaObject parentItem)
   {
      return DateSectionList.toSortParam(parentItem.getUrl());
   }

   /**
    * Calling equals on the literal means a null owner gives false rather than an exception; only
    * the exact string desc gives true.
    */
   private static boolean isSortDescending(MediaObject parentItem)
   {
      return "desc".equals(parentItem.getOwner());
   }

   public static String getDefaultCacheKey(MediaObject item)
   {
      return buildCacheKey(item, 0, 1200);
   }

   /**
    * The class literal is unaffected by U; item key abc, offset 0 and limit 1200 give
    * GroupListItemsTask_abc_0_1200.
    */
   public static String buildCacheKey(MediaObject item, int offset, int limit)
   {
      return GroupListItemsTask.class.getSimpleName() + "_" + item.getKey() + "_" + offset + "_" + limit;
   }

   /**
    * The device time zone ID is sent only for the four upload-date flag values or when the URL is
    * exactly UploadDate; otherwise the attribute is empty.
    */
   private static String getTimeZoneId(MediaObject parentItem)
   {
      if ((parentItem.getFlags() == 65552) ||
          (parentItem.getFlags() == 65553) ||
          (parentItem.getFlags() == 65554) ||
          (parentItem.getFlags() == 65559) ||
          ("UploadDate".equals(parentItem.getUrl())))
         return TimeZone.getDefault().getID();
      else
         return "";
   }

   /**
    * appendGroupValues leaves a comma after every value, so the last one is removed: values a and
    * b give a,b, then a,b; with no loaded children the result is empty.
    */
   private static String joinGroupValues(MediaObject parentItem, int depth)
   {
      StringBuilder sb = new StringBuilder();
      appendGroupValues(parentItem, depth, sb);
      if (sb.length() > 0)
         sb.deleteCharAt(sb.length() - 1);
      return sb.toString();
   }

   /**
    * depth is decremented before the loop, so depth 1 appends the group's direct children and
    * depth 2 recurses once and appends grandchildren; getHeightValue is used as the child count
    * and children missing from DataCache are skipped.
    */
   private static void appendGroupValues(MediaObject group, int depth, StringBuilder sb)
   {
      --depth;
      for (int i = 0; i < group.getHeightValue(); ++i)
      {
         MediaObject item = DataCache.loadChildList(group, i);
         if (item == null)
            continue;
         if (depth == 0)
         {
            sb.append(item.getMimeType().replace(",", "\\,"));
            sb.append(',');
         }
         else
            appendGroupValues(item, depth, sb);
      }
   }

   /**
    * Returns normally only on the closing GetGroupListItemsRes tag; an ErrorRes tag throws
    * ErrorResponseException with its errcode, and a document ending without that closing tag
    * throws NetworkErrorException.
    */
   private static void parseResponse(InputStream in, MediaObject parentItem, int offset, int pageSize, boolean isSectioned, byte[] outputData) throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException
   {
      XmlPullParser xml = XmlParsers.newParser(in);

      // 格納先の PageWindowCache を重複なく作成する
      SparseArray<PageWindowCache> destinationCacheMap = new SparseArray<PageWindowCache>(4);
      // Keyed by flags, so a later put for the same flag replaces the old destination and each
      // flag has at most one window; the parent's window starts at the requested offset.
      destinationCacheMap.put(parentItem.getFlags(),
            new PageWindowCache(parentItem, 0, offset, outputData));
      // In sectioned mode items go to this separate parent window from the start; otherwise it
      // stays null until a sectionElem creates one.
      PageWindowCache sectionWindowCache = (isSectioned) ? new PageWindowCache(parentItem, 0, offset, outputData) : null;
      // Only the first sectionElem of a non-sectioned reply computes a nonzero base position.
      boolean needsMakeBaseMedia = !isSectioned;

      // XML 解析と DataCache への格納
      int eventType = xml.getEventType();
      PhotoItem currentItem = null;
      boolean isFirstGroupElem = true;

      while (eventType != XmlPullParser.END_DOCUMENT)
      {
         switch (eventType)
         {
         case XmlPullParser.START_TAG:
            String tag = xml.getName();
            if ("GetGroupListItemsRes".equals(tag))
            {
               // Sectioned tasks always use offset 0, so their count is first reset to 0 and then
               // set to the server's itemCount; a missing attribute makes parseInt throw
               // NumberFormatException.
               if ((offset == 0) && (isSectioned))
               {
                  DatastoreHelper.updateFromPosition(parentItem, 0, outputData);
                  int itemCount = Integer.parseInt(xml.getAttributeValue(null, "itemCount"));
                  DatastoreHelper.updateFromPosition(parentItem, itemCount, outputData);
               }
            }
            else if ("itemInfo".equals(tag))
               currentItem = PhotoItem.fromXml(xml);
            else if ((currentItem != null) && "itemProp".equals(tag))
               currentItem.readFileInfo(xml);
            else if ((currentItem != null) && "itemDate".equals(tag))
               currentItem.readDates(xml);
            else if ((currentItem != null) && "itemUrl".equals(tag))
               currentItem.readThumbUrls(xml);
            else if ((currentItem != null) && "itemExif".equals(tag))
               currentItem.readCameraInfo(xml);
            else if ((currentItem != null) && "itemExtInfo".equals(tag))
               currentItem.readCaptionAndRating(xml);
            else if ((currentItem != null) && "itemGps".equals(tag))
               currentItem.readLocationAndHidden(xml);
            else if ("groupElem".equals(tag))
            {
               // Shot-date flags pass isShot true and upload-date flags pass false; any other flag
               // takes no branch but still clears isFirstGroupElem.
               if ((parentItem.getFlags() == 65549) ||
                  (parentItem.getFlags() == 65550) ||
                  (parentItem.getFlags() == 65551) ||
                  (parentItem.getFlags() == 65558))
                  handleGroupElem(xml, destinationCacheMap, isFirstGroupElem, true, parentItem, offset, outputData);
               else if ((parentItem.getFlags() == 65552) ||
                  (parentItem.getFlags() == 65553) ||
                  (parentItem.getFlags() == 65554) ||
                  (parentItem.getFlags() == 65559))
                  handleGroupElem(xml, destinationCacheMap, isFirstGroupElem, false, parentItem, offset, outputData);
               else if ((parentItem.getFlags() == 65555) ||
                  (parentItem.getFlags() == 65560))
                  handleModelGroupElem(xml, destinationCacheMap, isFirstGroupElem, parentItem, offset, outputData);
               // Later groupElem tags take the flush-and-replace path in the handlers instead of
               // computing start positions.
               isFirstGroupElem = false;
            }
            else if ("sectionElem".equals(tag))
            {
               // Each flag group uses the window stored under its first flag value; other parents
               // use their own flag's window.
               PageWindowCache pageWindowCache = null;
               if ((parentItem.getFlags() == 65549) ||
                  (parentItem.getFlags() == 65550) ||
                  (parentItem.getFlags() == 65551) ||
                  (parentItem.getFlags() == 65558))
                  pageWindowCache = destinationCacheMap.get(65549);
               else if ((parentItem.getFlags() == 65552) ||
                  (parentItem.getFlags() == 65553) ||
                  (parentItem.getFlags() == 65554) ||
                  (parentItem.getFlags() == 65559))
                  pageWindowCache = destinationCacheMap.get(65552);
               else if ((parentItem.getFlags() == 65555) ||
                  (parentItem.getFlags() == 65560))
                  pageWindowCache = destinationCacheMap.get(65555);
               else
                  pageWindowCache = destinationCacheMap.get(parentItem.getFlags());

               // getSource gives the list the chosen window writes into, used as the container
               // when looking up the section.
               MediaObject parent = pageWindowCache.getSource();
               if (!isSectioned)
               {
                  // The section is built from the tag's attributes and then looked up by flags and
                  // key, so the instance held in DataCache is used.
                  MediaObject sectionList = DateSectionList.createSection(parent, xml);
                  MediaObject section = DataCache.loadList(sectionList.getFlags(), sectionList.getKey());
                  int baseMedia = 0;
                  // The window's base index minus the widths of the children before this section
                  // gives the start inside the section: base 100 with earlier widths 30 and 20
                  // gives 50; later sections start at 0.
                  if (needsMakeBaseMedia)
                  {
                     baseMedia = pageWindowCache.getBaseIndex();
                     for (int j = 0; j < parent.getHeightValue(); ++j)
                     {
                        MediaObject mediaObject = DataCache.loadChildList(parent, j);
                        if (section.equals(mediaObject))
                           break;
                        baseMedia -= mediaObject.getWidthValue();
                     }
                     needsMakeBaseMedia = false;
                  }

                  // Replaces the current section window; the previous one is flushed when its
                  // closing sectionElem tag arrives.
                  sectionWindowCache = new PageWindowCache(section, 0, baseMedia, outputData);
               }
            }
            else if ("ErrorRes".equals(tag))
            {
               throw new ErrorResponseException(xml.getAttributeValue(null, "errcode"));
            }
            break;
         case XmlPullParser.END_TAG:
            tag = xml.getName();
            if ((currentItem != null) && "itemInfo".equals(tag))
            {
               // Each completed item is saved to DataCache before being added to any window.
               DataCache.saveItem(currentItem, outputData);
               if (!isSectioned)
               {
                  for (int i = 0; i < destinationCacheMap.size(); ++i)
                     destinationCacheMap.valueAt(i).addFolder(currentItem, outputData);
               }
               if (sectionWindowCache != null)
                  sectionWindowCache.addFolder(currentItem, outputData);
               // Clearing the item makes nested item tags ignored until the next itemInfo starts.
               currentItem = null;
            }
            else if ((sectionWindowCache != null) && "sectionElem".equals(tag))
            {
               // Writes the finished section's buffered items and clears the window, so items
               // after the section's end are not added to it.
               sectionWindowCache.flushAll(outputData);
               sectionWindowCache = null;
            }
            else if ("GetGroupListItemsRes".equals(tag))
            {
               // Flag-keyed windows are flushed only in non-sectioned mode, the only mode that
               // adds items to them.
               if (!isSectioned)
               {
                  for (int i = 0; i < destinationCacheMap.size(); ++i)
                     destinationCacheMap.valueAt(i).flushAll(outputData);
               }
               return; // 終了タグに達したら他のタグは無視する
            }
            break;
         default:
            break;
         }

         eventType = xml.next();
      }

      // Reached only when the stream ends without the closing response tag.
      throw new NetworkErrorException("Unknown response");
   }

   /**
    * Picks the year, month, day and upload flag values for the shot or upload family, resolves the
    * three date lists, then on the first groupElem turns the page offset into start positions in
    * each surrounding list; later calls flush and replace the windows whose group has changed.
    */
   private static void handleGroupElem(XmlPullParser xml, SparseArray<PageWindowCache> destinationCacheMap, boolean isFirstGroupElem, boolean isShot, MediaObject parentItem, int offset, byte[] outputData)
   {
      int yearGroupIndex;
      if (isShot)
         yearGroupIndex = 65549;
      else
         yearGroupIndex = 65552;
      int monthGroupIndex;
      if (isShot)
         monthGroupIndex = 65550;
      else
         monthGroupIndex = 65553;
      int dayGroupIndex;
      if (isShot)
         dayGroupIndex = 65551;
      else
         dayGroupIndex = 65554;
      int uploadGroupIndex;
      if (isShot)
         uploadGroupIndex = 65558;
      else
         uploadGroupIndex = 65559;

      MediaObject yearItem, monthItem, dayItem;
      // A level that is the parent itself is used as is; otherwise the list is parsed from the tag
      // and the cached instance loaded.
      if (parentItem.getFlags() == yearGroupIndex)
         yearItem = parentItem;
      else
      {
         MediaObject yearList = DateGroupItem.parseDateGroup(yearGroupIndex, xml);
         yearItem = DataCache.loadList(yearList.getFlags(), yearList.getKey());
      }
      if (parentItem.getFlags() == monthGroupIndex)
         monthItem = parentItem;
      else
      {
         // Both the month and the day lists are derived from yearItem, which must be a
         // DateGroupItem at runtime or the cast throws ClassCastException.
         MediaObject monthList = DateGroupItem.createDateGroup(monthGroupIndex, (DateGroupItem)yearItem);
         monthItem = DataCache.loadList(monthList.getFlags(), monthList.getKey());
      }
      if (parentItem.getFlags() == dayGroupIndex)
         dayItem = parentItem;
      else
      {
         MediaObject dayList = DateGroupItem.createDateGroup(dayGroupIndex, (DateGroupItem)yearItem);
         dayItem = DataCache.loadList(dayList.getFlags(), dayList.getKey());
      }
      if (isFirstGroupElem)
      {
         // 最初の groupElem では各階層のリスト内位置から格納先を作る
         MediaObject uploadGroup;
         if (parentItem.getFlags() == uploadGroupIndex)
            uploadGroup = parentItem;
         else
            uploadGroup = DataCache.loadList(uploadGroupIndex, (isShot) ? "ShotDateGroupList" : "UploadDateGroupList");

         // The page offset is relative to the parent; adding the widths of preceding siblings at
         // each level converts it into a position in uploadGroup.
         int sectionOffset = offset;
         // When the parent is uploadGroup, its window already exists under its flags, so no sum or
         // new window is needed.
         if (parentItem.getFlags() != uploadGroupIndex)
         {
            // Example: parent is the day list, offset 10, dayItem preceded by widths 40 and 25, so
            // the uploadGroup window starts at 75.
            for (int j = 0; j < uploadGroup.getHeightValue(); ++j)
            {
               MediaObject mediaObject = DataCache.loadChildList(uploadGroup, j);
               if (mediaObject.equals(dayItem))
                  break;
               sectionOffset += mediaObject.getWidthValue();
            }
            if (parentItem.getFlags() != dayGroupIndex)
            {
               for (int j = 0; j < dayItem.getHeightValue(); ++j)
               {
                  MediaObject mediaObject = DataCache.loadChildList(dayItem, j);
                  if (mediaObject.equals(monthItem))
                     break;
                  sectionOffset += mediaObject.getWidthValue();
               }
               if (parentItem.getFlags() != monthGroupIndex)
               {
                  for (int j = 0; j < monthItem.getHeightValue(); ++j)
                  {
                     MediaObject mediaObject = DataCache.loadChildList(monthItem, j);
                     if (mediaObject.equals(yearItem))
                        break;
                     sectionOffset += mediaObject.getWidthValue();
                  }
               }
            }
            destinationCacheMap.put(uploadGroup.getFlags(), new PageWindowCache(uploadGroup, 0, sectionOffset, outputData));
         }

         // 下位階層へ降りながら位置を戻して格納先を作る
         for (int j = 0; j < uploadGroup.getHeightValue(); ++j)
         {
            MediaObject mediaObject = DataCache.loadChildList(uploadGroup, j);
            if (mediaObject.equals(dayItem))
            {
               // The parent's own window is already in the map and is not replaced.
               if (parentItem.getFlags() != dayGroupIndex)
                  destinationCacheMap.put(dayItem.getFlags(), new PageWindowCache(dayItem, 0, sectionOffset, outputData));
               for (int k = 0; k < dayItem.getHeightValue(); ++k)
               {
                  MediaObject dayChild = DataCache.loadChildList(dayItem, k);
                  if (dayChild.equals(monthItem))
                  {
                     if (parentItem.getFlags() != monthGroupIndex)
                        destinationCacheMap.put(monthItem.getFlags(), new PageWindowCache(monthItem, 0, sectionOffset, outputData));
                     if (parentItem.getFlags() != yearGroupIndex)
                     {
                        for (int m = 0; m < monthItem.getHeightValue(); ++m)
                        {
                           MediaObject monthChild = DataCache.loadChildList(monthItem, m);
                           if (monthChild.equals(yearItem))
                           {
                              destinationCacheMap.put(yearItem.getFlags(), new PageWindowCache(yearItem, 0, sectionOffset, outputData));
                              // The year window is the deepest level, so placing it ends the
                              // setup.
                              return;
                           }
                           sectionOffset -= monthChild.getWidthValue();
                        }
                     }
                     return;
                  }
                  sectionOffset -= dayChild.getWidthValue();
               }
               // Returns once dayItem is found, even if monthItem was not among its children.
               return;
            }
            sectionOffset -= mediaObject.getWidthValue();
         }
      }
      else
      {
         // 変わったグループの格納先を flush して作り直す
         if (parentItem.getFlags() != yearGroupIndex)
         {
            // Looked up by yearGroupIndex, so yearItem's flags must equal that value for this
            // entry to be present.
            destinationCacheMap.get(yearGroupIndex).flushAll(outputData);
            destinationCacheMap.put(yearItem.getFlags(), new PageWindowCache(yearItem, 0, 0, outputData));
         }
         if (parentItem.getFlags() != monthGroupIndex)
         {
            if (!monthItem.equals(destinationCacheMap.get(monthGroupIndex).getSource()))
            {
               destinationCacheMap.get(monthGroupIndex).flushAll(outputData);
               destinationCacheMap.put(monthItem.getFlags(), new PageWindowCache(monthItem, 0, 0, outputData));
            }
         }
         if (parentItem.getFlags() != dayGroupIndex)
         {
            if (!dayItem.equals(destinationCacheMap.get(dayGroupIndex).getSource()))
            {
               destinationCacheMap.get(dayGroupIndex).flushAll(outputData);
               destinationCacheMap.put(dayItem.getFlags(), new PageWindowCache(dayItem, 0, 0, outputData));
            }
         }
      }
   }

   /**
    * Two-level form of handleGroupElem: a model list loaded by fixed flag and key holds the model
    * items, and the same add-then-subtract offset conversion places both windows.
    */
   private static void handleModelGroupElem(XmlPullParser xml, SparseArray<PageWindowCache> destinationCacheMap, boolean isFirstGroupElem, MediaObject parentItem, int offset, byte[] outputData)
   {
      MediaObject model;
      if (parentItem.getFlags() == 65555)
         model = parentItem;
      else
      {
         MediaObject group = ModelGroupItem.parseModelGroup(xml);
         model = DataCache.loadList(group.getFlags(), group.getKey());
      }

      if (isFirstGroupElem)
      {
         MediaObject modelList;
         if (parentItem.getFlags() == 65560)
            modelList = parentItem;
         else
            modelList = DataCache.loadList(65560, "ModelGroupList");

         // Example: offset 5 with widths totalling 12 before the model gives a model-list window
         // at 17; subtracting again returns 5 for the model window.
         int sectionOffset = offset;
         if (parentItem.getFlags() != 65560)
         {
            for (int j = 0; j < modelList.getHeightValue(); ++j)
            {
               MediaObject item = DataCache.loadChildList(modelList, j);
               if (item.equals(model))
                  break;
               sectionOffset += item.getWidthValue();
            }
            destinationCacheMap.put(modelList.getFlags(), new PageWindowCache(modelList, 0, sectionOffset, outputData));
         }
         if (parentItem.getFlags() != 65555)
         {
            for (int j = 0; j < modelList.getHeightValue(); ++j)
            {
               MediaObject item = DataCache.loadChildList(modelList, j);
               if (item.equals(model))
               {
                  destinationCacheMap.put(model.getFlags(), new PageWindowCache(model, 0, sectionOffset, outputData));
                  return;
               }
               sectionOffset -= item.getWidthValue();
            }
         }
      }
      else
      {
         // Every later groupElem flushes the model window and starts a new one at 0 for the next
         // model.
         if (parentItem.getFlags() != 65555)
         {
            destinationCacheMap.get(65555).flushAll(outputData);
            destinationCacheMap.put(model.getFlags(), new PageWindowCache(model, 0, 0, outputData));
         }
      }
   }

   public int getOffset()
   {
      return offset;
   }

   public MediaObject getParentItem()
   {
      return parentItem;
   }

   public MediaObject getRootItem()
   {
      return rootItem;
   }

   public int getPageSize()
   {
      return pageSize;
   }

   /**
    * Compares the same three values that buildCacheKey combines, so a task from the sectioned
    * constructor matches getDefaultCacheKey of its parent.
    */
   @Override
   public boolean matches(String key)
   {
      return buildCacheKey(parentItem, offset, pageSize).equals(key);
   }

   /**
    * Makes up to three attempts. An active transfer (-9) or no connectivity (-2) stops at once
    * without calling handleError. Other failures call handleError and wait 2 seconds, even after
    * the last attempt. Codes -9, 16 and 108 stop retrying. postResult runs exactly once.
    */
   @Override
   protected void process()
   {
      int retryCount;
      for (retryCount = 0; retryCount < 3; retryCount++)
      {
         // A cancelled task skips the rest and goes straight to postResult with the previous
         // attempt's resultCode.
         if (isCancelled())
            break;
         // Reset so a successful attempt leaves 0.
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

            // A missing session token is raised as code 107, which goes through the catch,
            // handleError and the 2-second wait and is retried.
            if (DataCache.getOpenSession().getSessionToken() == null)
               throw new ErrorResponseException(107);
            // The break here skips handleError and the wait, which run only after a caught
            // exception.
            sendListRequest(parentItem, offset, pageSize, sectioned, session, inputData, outputData);
            break;
         }
         catch (ErrorResponseException e)
         {
            // The server's errcode becomes the result, so 16 and 108 from an ErrorRes stop the
            // retries.
            resultCode = e.getErrorCode();
            onError(e);
         }
         catch (SocketException e)
         {
            // Socket and host lookup failures share the offline code -2, but unlike the
            // connectivity check they are retried.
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
            // HTTP status failures, XML errors, IOException and other exceptions all end up as -1
            // and are retried.
            resultCode = -1;
            onError(e);
         }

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
               // A cancel during the attempt skips the wait, and the check at the top of the loop
               // then stops it.
               if (!isCancelled())
                  NetworkTask.sleepMillis(2000L);
            }
         }
      }

      postResult();
   }
}
