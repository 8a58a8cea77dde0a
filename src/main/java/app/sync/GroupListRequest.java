/*
 * Fetches a group list from the server and writes it into the cache and paged window caches held
 * in outputData. Each entry is a date or model group with nested sections, or plain sections for
 * other folders. processGroupList maps some folder flag values onto a group-list folder, sends an
 * XML PUT built from that folder's flags, url and owner, and parses groupElem and sectionElem tags
 * into cached groups and sections. For the two date group-list flags it then rebuilds a date and
 * section hierarchy from the cached children. Window progress is reported through notifyMessage
 * only when a task is given. fetchGroupList runs the same path with no task, and process wraps it
 * in a three-attempt retry loop.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;

import com.velviro.gadget.mypt.datastore.DataCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import api.request.BaseListItem;
import api.request.DateGroupItem;
import api.request.DateSectionList;
import api.request.ModelGroupItem;
import app.broadcast.ConnectivityReceiver;
import app.model2.MediaObject;
import app.util2.DatastoreHelper;
import app.util2.HttpSession;
import app.util2.PageWindowCache;
import app.util2.UrlFactory;
import app.util2.XmlParsers;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * グループ・アイテムの子ノードを持つアイテム一覧を取得するための同期処理
 */
public class GroupListRequest<U> extends ProgressTask<U>
{
	private MediaObject folder;
	
	public GroupListRequest(Handler handler, int kind, int what, U object, Context context, 
																				MediaObject folder)
	{
		super(handler, kind, what, object, context);
		this.folder = folder;
	}
	
	/**
	 * Walks the folder's cached children in order and groups consecutive children into date
	 * groups. Each date group is put into a section group, and the folder ends up listing only the
	 * sections. A new date group starts whenever the date built from a child differs from the
	 * previous one. A new section is only checked for when the date changes. Counts and summed
	 * widths are written when a group closes and again for the last open groups after the loop.
	 */
	private static void writeGroupCache(GroupListRequest<?> task, MediaObject folder, 
			MediaObject orgFolder, byte[] storage) 
	{
		// Window cache for the folder itself. It receives only the section groups, added after the
		// loop.
		PageWindowCache caches = new PageWindowCache(folder, 0, 0, storage);
		List<MediaObject> groups = new ArrayList<MediaObject>();
		MediaObject prevDate = null;
		MediaObject prevSection = null;
		PageWindowCache prevDateCache = null;
		PageWindowCache prevSectionCache = null;
		int dateCount = 0;
		int dateSize = 0;
		int sectionCount = 0;
		int sectionSize = 0;
		for (int i = 0; i < folder.getHeightValue(); ++i) {
			MediaObject image = DataCache.loadChildList(folder, i);
			// 65558 folders build their date groups with 65550, other folders with 65553. Sections
			// use a second pair of values further down.
			int sectionFlag = (folder.getFlags() == 65558 ? 65550 : 65553);
			MediaObject date = DateGroupItem.createDateGroup(sectionFlag, (DateGroupItem)image);
			if (!date.equals(prevDate)) {
				if (prevDateCache != null) {
					// Closes the previous date group: its item count and summed child width are
					// stored before its window cache is flushed.
					DatastoreHelper.updateFromIndex(prevDate, dateCount, storage);
					DatastoreHelper.updateFromPosition(prevDate, dateSize, storage);
					// Notifications go out only for a cache whose source equals orgFolder. On
					// flush they pass the start index rounded down to the window size and the
					// remainder, e.g. start 45 with window 20 gives (40, 5).
					if (prevDateCache.flushAll(storage) && task != null &&	
																prevDateCache.getSource().equals(orgFolder)) {
						task.notifyMessage(
									prevDateCache.getStartIndex() / prevDateCache.getWindowSize() * 
																						prevDateCache.getWindowSize(),
									prevDateCache.getStartIndex() % prevDateCache.getWindowSize()
									);
					}
					dateCount = 0;
					dateSize = 0;
				}
				
				// Copies the folder's url and owner onto the group, the same as parseGroupList
				// does for server groups.
				date.setDescriptionValue(folder.getUrl());
				date.setUrlValue(folder.getOwner());
				DatastoreHelper.updateFromIndex(date, 0, storage);
				DatastoreHelper.updateFromPosition(date, 0, storage);
				prevDateCache = new PageWindowCache(date, 0, 0, storage);
				sectionFlag = (folder.getFlags() == 65558 ? 65551 : 65554);
				MediaObject section = DateGroupItem.createDateGroup(sectionFlag, (DateGroupItem)image);
				// Sections change less often than dates, so several date groups usually share one
				// section and the date is added to the current section's cache.
				if (!section.equals(prevSection)) {
					if (prevSectionCache != null) {
						DatastoreHelper.updateFromIndex(prevSection, sectionCount, storage);
						DatastoreHelper.updateFromPosition(prevSection, sectionSize, storage);
						if (prevSectionCache.flushAll(storage) && task != null &&	
																		prevSectionCache.getSource().equals(orgFolder)) {
							task.notifyMessage(
										prevSectionCache.getStartIndex() / prevSectionCache.getWindowSize() * 
																										prevSectionCache.getWindowSize(),
										prevSectionCache.getStartIndex() % prevSectionCache.getWindowSize()
										);
						}
						// These counters restart only when a previous section exists. The first
						// section starts from their initial zero.
						sectionCount = 0;
						sectionSize = 0;
					}
					
					section.setDescriptionValue(folder.getUrl());
					section.setUrlValue(folder.getOwner());
					DatastoreHelper.updateFromIndex(section, 0, storage);
					DatastoreHelper.updateFromPosition(section, 0, storage);
					prevSectionCache = new PageWindowCache(section, 0, 0, storage);
					groups.add(section);
					prevSection = section;
				}
				
				sectionCount++;
				// When addItem reports a filled window, the section count is stored first and then
				// the just-completed window is announced, e.g. start 40 with window 20 gives (20,
				// 20).
				if (prevSectionCache.addItem(date, storage) && task != null &&
																					prevSectionCache.getSource().equals(orgFolder)) {
					DatastoreHelper.updateFromIndex(prevSection, sectionCount, storage);
					task.notifyMessage(prevSectionCache.getStartIndex() - prevSectionCache.getWindowSize(),
							prevSectionCache.getWindowSize());
				}
				
				prevDate = date;
			}
			
			// Every child counts toward its date group, and its width adds to both the date and
			// the section totals.
			dateCount++;
			if (prevDateCache.addItem(image, storage) && task != null &&
																			prevDateCache.getSource().equals(orgFolder)) {
				DatastoreHelper.updateFromIndex(prevDate, dateCount, storage);
				task.notifyMessage(prevDateCache.getStartIndex() - prevDateCache.getWindowSize(),
						prevDateCache.getWindowSize());
			}
			
			dateSize += image.getWidthValue();
			sectionSize += image.getWidthValue();
		}
		
		// The loop leaves the last date and section open, so they are finalised here. Both are
		// null when the folder has no children.
		if (prevDateCache != null) {
			DatastoreHelper.updateFromIndex(prevDate, dateCount, storage);
			DatastoreHelper.updateFromPosition(prevDate, dateSize, storage);
			if (prevDateCache.flushAll(storage) && task != null &&
																			prevDateCache.getSource().equals(orgFolder)) {
				task.notifyMessage(
							prevDateCache.getStartIndex() / prevDateCache.getWindowSize() * 
																								prevDateCache.getWindowSize(),
							prevDateCache.getStartIndex() % prevDateCache.getWindowSize()
							);
			}
		}
		if (prevSectionCache != null) {
			DatastoreHelper.updateFromIndex(prevSection, sectionCount, storage);
			DatastoreHelper.updateFromPosition(prevSection, sectionSize, storage);
			if (prevSectionCache.flushAll(storage) && task != null &&	
																			prevSectionCache.getSource().equals(orgFolder)) {
				task.notifyMessage(
							prevSectionCache.getStartIndex() / prevSectionCache.getWindowSize() * 
																										prevSectionCache.getWindowSize(),
							prevSectionCache.getStartIndex() % prevSectionCache.getWindowSize()
							);
			}
		}
		
		// The folder's count becomes the number of sections, not children, e.g. 30 children over 4
		// sections gives 4.
		DatastoreHelper.updateFromIndex(folder, groups.size(), storage);
		
		for (int i = 0; i < groups.size(); ++i) {
			if (caches.addItem(groups.get(i), storage) && task != null &&	
																			caches.getSource().equals(orgFolder)) {
				task.notifyMessage(caches.getStartIndex() - caches.getWindowSize(), caches.getWindowSize());
			}
		}
		
		if (caches.flushAll(storage) && task != null && caches.getSource().equals(orgFolder)) {
			task.notifyMessage(
						caches.getStartIndex() / caches.getWindowSize() * caches.getWindowSize(),
						caches.getStartIndex() % caches.getWindowSize()
						);
		}
	}
	
	private static String buildRequestXml(MediaObject folder)
	{
		// Locale.US keeps formatting stable, and %b writes "true" or "false". groupValueList is
		// always sent empty.
		return String.format(Locale.US,
										"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
										"<GetGroupList " + 
											"albumIdList=\"%s\" " +
											"groupName=\"%s\" " +
											"groupValueList=\"\" " +
											"sectionName=\"%s\" " +
											"groupReverseFlg=\"%b\" " +
											"sectionReverseFlg=\"%b\" " +
											"rootItemsFlg=\"%b\" " +
											"timezone=\"%s\" " +
											"lsaFlg=\"%b\" " +
										"/>", 
										getAlbumIdList(folder), 
										XmlParsers.escapeXml(getGroupName(folder), false), 
										XmlParsers.escapeXml(getSectionName(folder), false),
										isDateGroup(folder),
										isSectionReverse(folder),
										isRootItems(folder),
										getTimezone(folder),
										isLsaFlag(folder)
										);
	}
	
	/**
	 * The folder key is sent as the album id list only for flags 65548 and 65562. Other flags send
	 * an empty string.
	 */
	private static String getAlbumIdList(MediaObject folder)
	{
		String list = "";
		if (folder.getFlags() == 65548 || folder.getFlags() == 65562) {
			list = folder.getKey();
		}
		return list;
	}

	/**
	 * renamed is the group-list folder for date or model views and the folder itself otherwise.
	 * The hierarchy rebuild runs only when renamed has a date group-list flag, and it reads the
	 * children that the request just stored.
	 */
	private static void processGroupList(GroupListRequest<?> task, MediaObject folder, 
																				HttpSession session, byte[] inputData, byte[] outputData)
			throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException
	{
		MediaObject renamed = toGroupListFolder(folder);
		// When the caller's folder already has one of the two date group-list flags, no origin is
		// passed for the parse step. Otherwise the caller's folder is passed, so parse-time
		// notifications are compared against it.
		if (folder.getFlags() == 65558 || folder.getFlags() == 65559) {
			sendGroupListRequest(task, renamed, null, session, inputData, outputData);
		} else {
			sendGroupListRequest(task, renamed, folder, session, inputData, outputData);
		}
	
		if (renamed.getFlags() == 65558 || renamed.getFlags() == 65559) {
			writeGroupCache(task, renamed, folder, outputData);
		} 
	}

	/**
	 * Status codes from 200 to 399 are accepted, and the session is closed in the finally whether
	 * parsing succeeds or throws.
	 */
	private static void sendGroupListRequest(GroupListRequest<?> task, MediaObject folder, 
																								MediaObject origin,
																								HttpSession session, byte[] inputData, byte[] outputData)
			throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException
	{
		try {
			String content = buildRequestXml(folder);
			HttpURLConnection conn = session.openWithBody("PUT", UrlFactory.getAuthenticatedUrl(content), content);
			int status = conn.getResponseCode();
			if ( !(200 <= status && status < 400) )
				throw new NetworkErrorException("HTTP Status Code:" + status);
			
			InputStream body = session.createInput(conn.getInputStream(), inputData);
			parseGroupList(task, folder, origin, body, outputData);
		} finally {
			session.close();
		}
	}

	/**
	 * Passes no task, so every notifyMessage call is skipped while the cache is still written.
	 */
	public static void fetchGroupList(MediaObject folder, HttpSession session, byte[] inputData, byte[] outputData) 
			throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException
	{
		processGroupList(null, folder, session, inputData, outputData);
	}
	
	private static String getGroupName(MediaObject folder)
	{
		String groupName = "";
		// Flags other than these three send an empty group name.
		switch (folder.getFlags()) {
		case 65558:
			groupName = "shotdate";
			break;
		case 65559:
			groupName = "uploaddate";
			break;
		case 65560:
			groupName = "model";
			break;
		}
		return groupName;
	}
	
	private static boolean isDateGroup(MediaObject folder)
	{
		boolean dateFlag = false;
		switch (folder.getFlags()) {
		case 65558:
		case 65559:
			dateFlag = true;
			break;
		}
		return dateFlag;
	}
	
	private static boolean isLsaFlag(MediaObject folder)
	{
		return folder.getFlags() == 65564;
	}
	
	// 撮影日・アップロード日・機種の各表示をグループ一覧のフォルダに置き換える
	private static MediaObject toGroupListFolder(MediaObject folder)
	{
		MediaObject renamed;
		int newOrder;
		String newTitle;
		switch (folder.getFlags()) {
		case 65549:
		case 65550:
		case 65551:
			newOrder = 65558;
			newTitle = "ShotDateGroupList";
			break;
		case 65552:
		case 65553:
		case 65554:
			newOrder = 65559;
			newTitle = "UploadDateGroupList";
			break;
		case 65555:
			newOrder = 65560;
			newTitle = "ModelGroupList";
			break;
		default:
			return folder;
		}
		
		renamed = DataCache.loadList(newOrder, newTitle);
		return renamed;
	}
	
	private static boolean isRootItems(MediaObject folder)
	{
		return folder.getFlags() == 65557;
	}
	
	private static String getSectionName(MediaObject folder)
	{
		return DateSectionList.toSortParam(folder.getUrl());
	}
	
	private static boolean isSectionReverse(MediaObject folder)
	{
		// The check is made on the literal, so a null owner gives false instead of throwing.
		return "desc".equals(folder.getOwner());
	}
	
	public static String buildGroupListKey(MediaObject folder)
	{
		// For folder key "F9" the key is "GroupListRequest_F9".
		return GroupListRequest.class.getSimpleName() + "_" + folder.getKey();
	}
	
	private static String getTimezone(MediaObject folder)
	{
		String timezone = "";
		// The device's default time zone ID is sent only for the upload-date group list or a
		// folder whose url is "UploadDate"; otherwise it is empty.
		if (folder.getFlags() == 65559 || "UploadDate".equals(folder.getUrl())) {
			timezone = TimeZone.getDefault().getID();
		}
		return timezone;
	}
	
	/**
	 * Rebuilds the folder from the reply. The opening GetGroupListRes clears the folder's cached
	 * item and zeroes its count and size. In group mode each groupElem's sections go into that
	 * group's window cache, and the closed group goes into the folder's cache. For other flags,
	 * sections go straight into the folder. Ending without a closing GetGroupListRes throws
	 * "Unknown response".
	 */
	private static void parseGroupList(GroupListRequest<?> task, MediaObject folder, 
																			MediaObject origin, InputStream body, byte[] storage) 
			throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException 
	{
		XmlPullParser parser = XmlParsers.newParser(body);
		PageWindowCache caches = new PageWindowCache(folder, 0, 0, storage);
		MediaObject group = null;
		PageWindowCache groupCaches = null;
		int eventType = parser.getEventType();
		int count = 0;
		int size = 0;
		int groupCount = 0;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
			{
				String tagname = parser.getName();
				if ("GetGroupListRes".equals(tagname)) {
					DataCache.deleteItem(folder);
					DatastoreHelper.updateFromIndex(folder, 0, storage);
					DatastoreHelper.updateFromPosition(folder, 0, storage);
				} else if ("groupElem".equals(tagname)) {
					int groupKind;
					// Flags other than the three group-list flags leave group as it is, so
					// groupElem tags are then ignored.
					if (folder.getFlags() == 65558) {
						groupKind = 65549;
						group = DateGroupItem.parseDateGroup(groupKind, parser);
					} else if (folder.getFlags() == 65559) {
						groupKind = 65552;
						group = DateGroupItem.parseDateGroup(groupKind, parser);
					} else if (folder.getFlags() == 65560) {
						group = ModelGroupItem.parseModelGroup(parser);
					}
					
					if (group != null) {
						DatastoreHelper.updateFromIndex(group, 0, storage);
						group.setDescriptionValue(folder.getUrl());
						group.setUrlValue(folder.getOwner());
						// count was reset to zero when the previous group closed, so it now counts
						// only this group's sections.
						groupCaches = new PageWindowCache(group, 0, 0, storage);
					}
				} else if ("sectionElem".equals(tagname)) {
					// In group mode a section belongs to the current group and is skipped when it
					// appears outside a groupElem. Otherwise it belongs to the folder.
					MediaObject dbFolder = (folder.getFlags() == 65558 || 
																			folder.getFlags() == 65559 || 
																			folder.getFlags() == 65560) ? 
																					group : folder;
					if (dbFolder != null) {
						BaseListItem section = DateSectionList.createSection(dbFolder, parser);
						section.setDescriptionValue(dbFolder.getUrl());
						section.setUrlValue(dbFolder.getOwner());
						DataCache.saveList(section, storage);
						count++;
						// The section is saved to storage and then removed from DataCache. Its
						// values are read afterwards only from the local object.
						DataCache.removeItem(section);
						
						if (group != null) {
							if (groupCaches.addItem(section, storage) && task != null &&	
																												groupCaches.getSource().equals(origin)) {
								DatastoreHelper.updateFromIndex(group, count, storage);
								task.notifyMessage(
										groupCaches.getStartIndex() - groupCaches.getWindowSize(), 
										groupCaches.getWindowSize()
										);
							}
						} else {
							// Section widths add to the folder size only outside group mode. In
							// group mode the folder size sums the group widths instead.
							size += section.getWidthValue();
							if (caches.addItem(section, storage) && task != null && 
																									caches.getSource().equals(origin)) {
								DatastoreHelper.updateFromIndex(folder, count, storage);
								task.notifyMessage(
										caches.getStartIndex() - caches.getWindowSize(), 
										caches.getWindowSize()
										);
							}
						}
					}
				} else if ("ErrorRes".equals(tagname)) {
					throw new ErrorResponseException(parser.getAttributeValue(null, "errcode"));
				}
				break;
			}
				
			case XmlPullParser.END_TAG:
			{
				String tagname = parser.getName();
				if ("groupElem".equals(tagname)) {
					if (group != null) {
						// Stores this group's final section count before its window is flushed and
						// it is added to the folder.
						DatastoreHelper.updateFromIndex(group, count, storage);
						if (groupCaches.flushAll(storage) && task != null &&
																												groupCaches.getSource().equals(origin)) {
							task.notifyMessage(
									groupCaches.getStartIndex() / groupCaches.getWindowSize() * groupCaches.getWindowSize(), 
									groupCaches.getStartIndex() % groupCaches.getWindowSize()
									);
						}
						groupCount++;
						size += group.getWidthValue();
						if (caches.addItem(group, storage) && task != null &&	
																								caches.getSource().equals(origin)) {
							// Folder count progress and the matching notification are sent here
							// only for the model group list (65560).
							if (folder.getFlags() == 65560) {
								DatastoreHelper.updateFromIndex(folder, groupCount, storage);
								task.notifyMessage(
										caches.getStartIndex() - caches.getWindowSize(),
										caches.getWindowSize()
										);
							}
						}
						group = null;
						count = 0;
						groupCaches = null;
					}
				} else if ("GetGroupListRes".equals(tagname)) {
					// For a reply with groups of 3 and 2 sections, the three group-list flags
					// store count 2, and the size is the sum of the two group widths. Other flags
					// store the total section count.
					if(folder.getFlags() == 65558 ||
							folder.getFlags() == 65559 ||
							folder.getFlags() == 65560) {
						// The tags are read before the size and count updates and set back
						// afterwards, so the folder keeps the tags it had before those calls.
						String[] oldTags = folder.getTags();
						DatastoreHelper.updateFromPosition(folder, size, storage);
						DatastoreHelper.updateFromIndex(folder, groupCount, storage);
						folder.setTags(oldTags);
					} else {
						String[] oldTags = folder.getTags();
						DatastoreHelper.updateFromPosition(folder, size, storage);
						DatastoreHelper.updateFromIndex(folder, count, storage);
						folder.setTags(oldTags);
					}
					// Saved without a storage argument, unlike the sections, and before the
					// folder's window cache is flushed.
					DataCache.saveList(folder);
					
					if (caches.flushAll(storage) && task != null && caches.getSource().equals(origin)) {
						task.notifyMessage(
								caches.getStartIndex() / caches.getWindowSize() * caches.getWindowSize(), 
								caches.getStartIndex() % caches.getWindowSize()
							);
					}
					return;
				}
				break;
			}
			}
			
			eventType = parser.next();
		}
		
		throw new NetworkErrorException("Unknown response");
	}
	
	public MediaObject getFolder()
	{
		return folder;
	}
	
	@Override
	public boolean matches(String uniqueKey)
	{
		return buildGroupListKey(folder).equals(uniqueKey);
	}

	@Override
	protected void process()
	{
		// Same retry rules as the other requests here: up to three attempts, no retry for -9, 16
		// or 108, and a 2000 ms wait after any other failure.
		for (int tryCount = 0; tryCount < 3 && !isCancelled(); tryCount++) {
			resultCode = 0;
			try {
				if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
					resultCode = -9;
					break;
				}
				
				if (!ConnectivityReceiver.isConnected()) {
					resultCode = -2;
					break;
				}
				
				// Thrown rather than set, so a missing token is retried through handleError like a
				// server error.
				if (DataCache.getOpenSession().getSessionToken() == null) {
					throw new ErrorResponseException(107);
				}
				
				processGroupList(this, folder, session, inputData, outputData);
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
				resultCode = -3;
				onError(e);
			}
			handleError();

			if (resultCode != 0) {
				if (resultCode == -9 || 
															resultCode == 16 ||
															resultCode == 108) {
					break;
				}
				if (!isCancelled()) {
					NetworkTask.sleepMillis(2000L);
				}
			}
		}
		
		postResult();
	}
}
