/*
 * Keeps an album's cache on disk as two kinds of files: info records for single items and
 * listings, and index pages of up to 30 int/string entries, in two indexes selected by a boolean.
 * Every stream goes through TaggedStreams with the caller's xorKey. Readers find an entry by page
 * index/30 and skip (index%30)*2 fields within it. Writers fill the file obtained with last
 * argument true, then rename it onto the one obtained with false. Stream failures are logged
 * through DebugLog and not rethrown, so callers see null, false, -1 or partial results instead.
 */
package api.request;

import java.io.File;
import java.io.IOException;

import app.util2.CacheStore;
import app.util2.ChunkBufferInputStream;
import app.util2.ChunkBufferOutputStream;
import app.util2.DebugLog;
import app.util2.TaggedStreams;

/**
 * Reads and writes the cached info records and the paged index files of an album.
 * Each index page holds 30 entries.
 */
public class PageCacheFile {

	/**
	 * Checks whether any entry of the primary index has flag bit 1 set.
	 * A missing index page counts as flagged.
	 */
	public static boolean hasFlagged(BaseListItem albumInfo, byte[] xorKey) {
		// Width is the primary index's entry count. With 61 entries, maxPage is 60/30 = 2, so
		// pages 0 to 2 are read. With 0 entries, (0-1)/30 truncates to 0, so page 0 is still
		// checked.
		int total = albumInfo.getWidthValue();
		int maxPage = (total - 1) / 30;
		boolean found = false;
		for (int page = 0; page <= maxPage && !found; page++) {
			File file = CacheStore.getIndexFile(
				albumInfo.getFlags(), albumInfo.getKey(),
				true, page, false
			);
			// A missing page ends the whole search with true at once, before later pages are
			// opened. findMarkedIndex passes over a missing page instead.
			if (!file.exists()) return true;
			ChunkBufferInputStream in = null;
			try {
				in = TaggedStreams.openInput(file, xorKey);
				for (int i = 0; i < 30; i++) {
					// Each entry is an int followed by a string. A tag or value of -1 ends this
					// page's scan, and the outer loop moves to the next page.
					int tag = TaggedStreams.readTag(in);
					if (tag == -1) break;
					int v = TaggedStreams.readInt(in, tag);
					if (v == -1) break;
					if ((v & 1) != 0) {
						found = true;
						break;
					}
					// Steps over the string of an unflagged entry, so the next readTag lands on
					// the following entry's int.
					TaggedStreams.skip(in, 1);
				}
			} catch (Exception e) {
				// A failure only ends the current page, so a page that cannot be read counts as
				// unflagged and later pages are still scanned.
				DebugLog.logException(PageCacheFile.class, e);
			} finally {
				TaggedStreams.closeQuietly(in);
			}
		}
		return found;
	}

	/**
	 * Joins the string of every entry across all pages of one index. primary selects both the
	 * index and its count: width for true, height for false. No end-of-page check exists, so a
	 * failing read ends that page through the catch and keeps the strings already appended.
	 */
	private static String readStringsJoined(BaseListItem albumInfo, boolean primary, byte[] xorKey) {
		int total = primary ? albumInfo.getWidthValue() : albumInfo.getHeightValue();
		int maxPage = (total - 1) / 30;
		StringBuilder sb = new StringBuilder();
		for (int page = 0; page <= maxPage; page++) {
			File file = CacheStore.getIndexFile(
				albumInfo.getFlags(), albumInfo.getKey(),
				primary, page, false
			);
			ChunkBufferInputStream in = null;
			try {
				in = TaggedStreams.openInput(file, xorKey);
				for (int i = 0; i < 30; i++) {
					// Passes over the entry's int so that readString returns its string.
					TaggedStreams.skip(in, 1);
					String s = TaggedStreams.readString(in);
					// The separator precedes every string but the first, so a, b, c become
					// "a,b,c".
					if (sb.length() > 0) sb.append(',');
					sb.append(s);
				}
			} catch (Exception e) {
				DebugLog.logException(PageCacheFile.class, e);
			} finally {
				TaggedStreams.closeQuietly(in);
			}
		}
		return sb.toString();
	}

	public static String readNames(BaseListItem albumInfo, byte[] xorKey) {
		return readStringsJoined(albumInfo, true, xorKey);
	}

	/**
	 * Returns the overall index of the first entry with bit value 2 set, or -1 when none is found.
	 * Whole pages are scanned from slot 0, so the result can fall before startIndex or after
	 * startIndex+count-1 when it lies on the same page.
	 */
	public static int findMarkedIndex(BaseListItem albumInfo, int startIndex, int count, byte[] xorKey) {
		// For startIndex 45 and count 40: startPage is 45/30 = 1 and endPage is 84/30 = 2.
		int startPage = startIndex / 30;
		int endPage = (startIndex + count - 1) / 30;
		int found = -1;
		for (int page = startPage; page <= endPage && found == -1; page++) {
			File file = CacheStore.getIndexFile(
				albumInfo.getFlags(), albumInfo.getKey(),
				true, page, false
			);
			if (!file.exists()) continue;
			ChunkBufferInputStream in = null;
			try {
				in = TaggedStreams.openInput(file, xorKey);
				for (int i = 0; i < 30; i++) {
					int tag = TaggedStreams.readTag(in);
					if (tag == -1) break;
					int v = TaggedStreams.readInt(in, tag);
					if (v == -1) break;
					if ((v & 2) != 0) {
						// Converts page and slot back to an overall index: page 2, slot 5 gives
						// 65.
						found = page * 30 + i;
						break;
					}
					TaggedStreams.skip(in, 1);
				}
			} catch (Exception e) {
				DebugLog.logException(PageCacheFile.class, e);
			} finally {
				TaggedStreams.closeQuietly(in);
			}
		}
		return found;
	}

	/**
	 * Reports only whether the primary-index page holding index exists; nothing is read.
	 */
	public static boolean hasPage(BaseListItem albumInfo, int index, byte[] xorKey) {
		return CacheStore.getIndexFile(
			albumInfo.getFlags(), albumInfo.getKey(),
			true, index / 30, false
		).exists();
	}

	/**
	 * Reads one entry's string from the selected index. Returns null when the page file is missing
	 * or the read fails.
	 */
	private static String readStringIn(BaseListItem albumInfo, boolean primary, int index, byte[] xorKey) {
		File file = CacheStore.getIndexFile(
			albumInfo.getFlags(), albumInfo.getKey(),
			primary, index / 30, false
		);
		String name = null;
		if (file.exists()) {
			ChunkBufferInputStream in = null;
			try {
				in = TaggedStreams.openInput(file, xorKey);
				// Skips the earlier entries (two fields each) plus the target's int. Index 32 is
				// page 1, slot 2, so 5 fields are skipped.
				TaggedStreams.skip(in, (index % 30) * 2 + 1);
				name = TaggedStreams.readString(in);
			} catch (Exception e) {
				DebugLog.logException(PageCacheFile.class, e);
			} finally {
				TaggedStreams.closeQuietly(in);
			}
		}
		return name;
	}

	/**
	 * Loads an item's info record into the passed object. The fields must be read in exactly the
	 * order saveItem writes them, since nothing marks where one field ends and the next begins.
	 */
	public static PhotoItem readItem(PhotoItem albumInfo, byte[] xorKey) {
		File file = CacheStore.getItemInfoFile(
			albumInfo.getFlags(), albumInfo.getKey(), false
		);
		// info aliases the argument, so the reads below change the caller's object, and a missing
		// file returns that object unchanged.
		PhotoItem info = albumInfo;
		if (file.exists()) {
			ChunkBufferInputStream in = null;
			try {
				in = TaggedStreams.openInput(file, xorKey);
				// Only records that start with the value 4, which saveItem writes first, are read.
				boolean ok = TaggedStreams.readInt(in) == 4;
				if (ok) {
					info.fileName = TaggedStreams.readString(in);
					info.shotDate = TaggedStreams.readLong(in);
					info.rotate = TaggedStreams.readInt(in);
					info.resolutionW = TaggedStreams.readInt(in);
					info.resolutionH = TaggedStreams.readInt(in);
					info.fileFormat = TaggedStreams.readString(in);
					info.fileType = TaggedStreams.readString(in);
					info.thumbUrl = TaggedStreams.readString(in);
					info.motionSnapShot = TaggedStreams.readString(in);
					info.motionSnapShotVer = TaggedStreams.readString(in);
					info.fileSize = TaggedStreams.readLong(in);
					info.createDate = TaggedStreams.readLong(in);
					info.motionSnapShotTheme = TaggedStreams.readString(in);
					info.smallUrl = TaggedStreams.readString(in);
					info.mediumUrl = TaggedStreams.readString(in);
					info.largeUrl = TaggedStreams.readString(in);
					info.printUrl = TaggedStreams.readString(in);
					info.make = TaggedStreams.readString(in);
					info.model = TaggedStreams.readString(in);
					info.exposureTime = TaggedStreams.readString(in);
					info.fNumber = TaggedStreams.readString(in);
					info.exposureBiasValue = TaggedStreams.readString(in);
					info.focalLength = TaggedStreams.readString(in);
					info.rating = TaggedStreams.readInt(in);
					info.whiteBalanceMode = TaggedStreams.readString(in);
					info.flashValue = TaggedStreams.readInt(in);
					info.lensName = TaggedStreams.readString(in);
					info.whiteBalance = TaggedStreams.readInt(in);
					info.lightSource = TaggedStreams.readInt(in);
					info.pcFullName = TaggedStreams.readString(in);
					info.pcBaseName = TaggedStreams.readString(in);
					info.pcIsCustom = TaggedStreams.readString(in);
					info.pcIsMonochrome = TaggedStreams.readString(in);
					info.pcAdjustedType = TaggedStreams.readString(in);
					info.pcQuickSetting = TaggedStreams.readString(in);
					info.placeName = TaggedStreams.readString(in);
					info.latitude = TaggedStreams.readFloat(in);
					info.longitude = TaggedStreams.readFloat(in);
					info.direction = TaggedStreams.readFloat(in);
					info.caption = TaggedStreams.readString(in);
					info.tag = TaggedStreams.readString(in);
					info.iso = TaggedStreams.readInt(in);
					info.captionFlag = TaggedStreams.readInt(in);
					info.key = TaggedStreams.readString(in);
					info.hasOverride = TaggedStreams.readBoolean(in);
					info.override = TaggedStreams.readString(in);
					info.latitudeAlt = TaggedStreams.readFloat(in);
					info.longitudeAlt = TaggedStreams.readFloat(in);
					info.hidden = TaggedStreams.readInt(in);
				} else {
					// Any other version gives null rather than the passed object.
					info = null;
				}
			} catch (Exception e) {
				DebugLog.logException(PageCacheFile.class, e);
				// Fields read before the failure stay on the caller's object even though null is
				// returned.
				info = null;
			} finally {
				TaggedStreams.closeQuietly(in);
			}
		}
		return info;
	}

	/**
	 * Resolves a primary-index entry to an item. The entry's string becomes the PhotoItem
	 * constructor argument, and that item's info record fills in the rest.
	 */
	public static PhotoItem readItemAt(BaseListItem albumInfo, int index, byte[] xorKey) {
		File file = CacheStore.getIndexFile(
			albumInfo.getFlags(), albumInfo.getKey(),
			true, index / 30, false
		);
		PhotoItem info = null;
		if (file.exists()) {
			ChunkBufferInputStream in = null;
			try {
				in = TaggedStreams.openInput(file, xorKey);
				// Same positioning as readStringIn: the target entry's int is skipped and its
				// string is read.
				TaggedStreams.skip(in, (index % 30) * 2 + 1);
				String s = TaggedStreams.readString(in);
				if (s != null) {
					// readItem may still return null, for a wrong version or a failed read. If the
					// item has no info record, the new item comes back as constructed.
					info = readItem(new PhotoItem(s), xorKey);
				}
			} catch (Exception e) {
				DebugLog.logException(PageCacheFile.class, e);
			} finally {
				TaggedStreams.closeQuietly(in);
			}
		}
		return info;
	}

	/**
	 * id is used where saveListing passes getFlags() to getInfoFile, so the same value must be
	 * given for the saved file to be found. A missing file returns the freshly created listing.
	 */
	public static BaseListItem readListing(int id, String key, byte[] xorKey) {
		BaseListItem info = BaseListItem.createForType(id, key);
		File file = CacheStore.getInfoFile(id, key, false);
		if (file.exists()) {
			ChunkBufferInputStream in = null;
			try {
				in = TaggedStreams.openInput(file, xorKey);
				boolean ok = TaggedStreams.readInt(in) == 4;
				// An unknown record version keeps the freshly created listing
				if (ok) {
					info.title = TaggedStreams.readString(in);
					info.itemCount = TaggedStreams.readInt(in);
					info.pageSize = TaggedStreams.readInt(in);
					info.description = TaggedStreams.readString(in);
					info.encodedValue = TaggedStreams.readString(in);
					info.timestamp = TaggedStreams.readLong(in);
					// The count saveListing wrote decides how many thumbnail strings follow; a
					// negative count throws and ends in the catch with null.
					int thumbCount = TaggedStreams.readInt(in);
					info.thumbUrls = new String[thumbCount];
					for (int i = 0; i < thumbCount; i++) {
						info.thumbUrls[i] = TaggedStreams.readString(in);
					}
					info.loaded = TaggedStreams.readBoolean(in);
					info.sortBy = TaggedStreams.readInt(in);
					info.filterMode = TaggedStreams.readInt(in);
					info.expiry = TaggedStreams.readLong(in);
					info.lastPosition = TaggedStreams.readLong(in);
					info.encodedKey = TaggedStreams.readString(in);
					info.encodedFilter = TaggedStreams.readString(in);
					info.visible = TaggedStreams.readBoolean(in);
					info.enabled = TaggedStreams.readBoolean(in);
					info.encodedName = TaggedStreams.readString(in);
					info.sortField = TaggedStreams.readString(in);
					info.sortOrder = TaggedStreams.readString(in);
					info.subtitle = TaggedStreams.readString(in);
					info.secondarySort = TaggedStreams.readInt(in);
					info.viewMode = TaggedStreams.readInt(in);
					info.sortOption = TaggedStreams.readInt(in);
					info.loadable = TaggedStreams.readBoolean(in);
					info.refreshing = TaggedStreams.readBoolean(in);
					info.exclusive = TaggedStreams.readBoolean(in);
					info.pageIndex = TaggedStreams.readInt(in);
					info.placeholder = TaggedStreams.readString(in);
				}
			} catch (Exception e) {
				DebugLog.logException(PageCacheFile.class, e);
				// Unlike an unknown version, a failed read discards the partly filled listing.
				info = null;
			} finally {
				TaggedStreams.closeQuietly(in);
			}
		}
		return info;
	}

	/**
	 * Reads the entry at index from the index selected by false and loads the listing its int and
	 * string name, by type id and key.
	 */
	public static BaseListItem readListingAt(BaseListItem albumInfo, int index, byte[] xorKey) {
		File file = CacheStore.getIndexFile(
			albumInfo.getFlags(), albumInfo.getKey(),
			false, index / 30, false
		);
		BaseListItem info = null;
		if (file.exists()) {
			ChunkBufferInputStream in = null;
			try {
				in = TaggedStreams.openInput(file, xorKey);
				// Skips whole entries only, landing on the target's int. Index 31 is page 1, slot
				// 1, so 2 fields are skipped.
				TaggedStreams.skip(in, (index % 30) * 2);
				int id = TaggedStreams.readInt(in);
				String key = TaggedStreams.readString(in);
				info = readListing(id, key, xorKey);
			} catch (Exception e) {
				DebugLog.logException(PageCacheFile.class, e);
			} finally {
				TaggedStreams.closeQuietly(in);
			}
		}
		return info;
	}

	/**
	 * Reads the string at index from the index selected by false, the one readListingAt and
	 * writeEntries use.
	 */
	public static String readOffsetStringAt(BaseListItem albumInfo, int index, byte[] xorKey) {
		return readStringIn(albumInfo, false, index, xorKey);
	}

	/**
	 * Reads the string at index from the index selected by true, the one readNames and readItemAt
	 * use.
	 */
	public static String readStringAt(BaseListItem albumInfo, int index, byte[] xorKey) {
		return readStringIn(albumInfo, true, index, xorKey);
	}

	/**
	 * Replaces a whole page with int/string pairs. The arrays fill the page from slot 0, so index
	 * only chooses the page: index 45 writes strings[0] as overall entry 30.
	 */
	private static void writeIntStringPairs(BaseListItem albumInfo, boolean primary, int index, int[] ints, String[] strings, byte[] xorKey) {
		File file = CacheStore.getIndexFile(
			albumInfo.getFlags(), albumInfo.getKey(),
			primary, index / 30, true
		);
		ChunkBufferOutputStream out = null;
		try {
			out = TaggedStreams.openOutput(file, xorKey);
			// Stops at the end of strings or at the first null, whichever comes first. If ints is
			// shorter than the strings written, the index error is caught and the staging file
			// deleted.
			for (int i = 0; i < strings.length && strings[i] != null; i++) {
				TaggedStreams.writeInt(out, ints[i]);
				TaggedStreams.writeString(out, strings[i]);
			}
			// Closes before the rename so that all data is written out before the file takes the
			// readable name.
			out.close();
			// Clearing out keeps the finally block from closing the stream a second time.
			out = null;
			// Readers only ever open the name obtained with false, so they see either the old page
			// or the complete new one.
			if (!file.renameTo(CacheStore.getIndexFile(
				albumInfo.getFlags(), albumInfo.getKey(),
				primary, index / 30, false
			))) {
				throw new IOException("rename failed: " + file);
			}
		} catch (Exception e) {
			DebugLog.logException(PageCacheFile.class, e);
			// Removes the staging file on any failure, including a failed rename.
			file.delete();
		} finally {
			TaggedStreams.closeQuietly(out);
		}
	}

	/**
	 * Writes an item's info record in the field order readItem expects. Changing a field means
	 * changing both methods at the same position, since readItem reads any record that starts with
	 * 4 in this order.
	 */
	public static void saveItem(PhotoItem albumInfo, byte[] xorKey) {
		File file = CacheStore.getItemInfoFile(
			albumInfo.getFlags(), albumInfo.getKey(), true
		);
		ChunkBufferOutputStream out = null;
		try {
			out = TaggedStreams.openOutput(file, xorKey);
			// Version marker that readItem checks before reading any field.
			TaggedStreams.writeInt(out, 4);
			TaggedStreams.writeString(out, albumInfo.fileName);
			TaggedStreams.writeLong(out, albumInfo.shotDate);
			TaggedStreams.writeInt(out, albumInfo.rotate);
			TaggedStreams.writeInt(out, albumInfo.resolutionW);
			TaggedStreams.writeInt(out, albumInfo.resolutionH);
			TaggedStreams.writeString(out, albumInfo.fileFormat);
			TaggedStreams.writeString(out, albumInfo.fileType);
			TaggedStreams.writeString(out, albumInfo.thumbUrl);
			TaggedStreams.writeString(out, albumInfo.motionSnapShot);
			TaggedStreams.writeString(out, albumInfo.motionSnapShotVer);
			TaggedStreams.writeLong(out, albumInfo.fileSize);
			TaggedStreams.writeLong(out, albumInfo.createDate);
			TaggedStreams.writeString(out, albumInfo.motionSnapShotTheme);
			TaggedStreams.writeString(out, albumInfo.smallUrl);
			TaggedStreams.writeString(out, albumInfo.mediumUrl);
			TaggedStreams.writeString(out, albumInfo.largeUrl);
			TaggedStreams.writeString(out, albumInfo.printUrl);
			TaggedStreams.writeString(out, albumInfo.make);
			TaggedStreams.writeString(out, albumInfo.model);
			TaggedStreams.writeString(out, albumInfo.exposureTime);
			TaggedStreams.writeString(out, albumInfo.fNumber);
			TaggedStreams.writeString(out, albumInfo.exposureBiasValue);
			TaggedStreams.writeString(out, albumInfo.focalLength);
			TaggedStreams.writeInt(out, albumInfo.rating);
			TaggedStreams.writeString(out, albumInfo.whiteBalanceMode);
			TaggedStreams.writeInt(out, albumInfo.flashValue);
			TaggedStreams.writeString(out, albumInfo.lensName);
			TaggedStreams.writeInt(out, albumInfo.whiteBalance);
			TaggedStreams.writeInt(out, albumInfo.lightSource);
			TaggedStreams.writeString(out, albumInfo.pcFullName);
			TaggedStreams.writeString(out, albumInfo.pcBaseName);
			TaggedStreams.writeString(out, albumInfo.pcIsCustom);
			TaggedStreams.writeString(out, albumInfo.pcIsMonochrome);
			TaggedStreams.writeString(out, albumInfo.pcAdjustedType);
			TaggedStreams.writeString(out, albumInfo.pcQuickSetting);
			TaggedStreams.writeString(out, albumInfo.placeName);
			TaggedStreams.writeFloat(out, albumInfo.latitude);
			TaggedStreams.writeFloat(out, albumInfo.longitude);
			TaggedStreams.writeFloat(out, albumInfo.direction);
			TaggedStreams.writeString(out, albumInfo.caption);
			TaggedStreams.writeString(out, albumInfo.tag);
			TaggedStreams.writeInt(out, albumInfo.iso);
			TaggedStreams.writeInt(out, albumInfo.captionFlag);
			TaggedStreams.writeString(out, albumInfo.key);
			TaggedStreams.writeBoolean(out, albumInfo.hasOverride);
			TaggedStreams.writeString(out, albumInfo.override);
			TaggedStreams.writeFloat(out, albumInfo.latitudeAlt);
			TaggedStreams.writeFloat(out, albumInfo.longitudeAlt);
			TaggedStreams.writeInt(out, albumInfo.hidden);
			out.close();
			out = null;
			if (!file.renameTo(CacheStore.getItemInfoFile(
				albumInfo.getFlags(), albumInfo.getKey(), false
			))) {
				throw new IOException("rename failed: " + file);
			}
		} catch (Exception e) {
			DebugLog.logException(PageCacheFile.class, e);
			file.delete();
		} finally {
			TaggedStreams.closeQuietly(out);
		}
	}

	/**
	 * Writes a listing's info record for readListing, in the same field order and with the same
	 * version marker.
	 */
	public static void saveListing(BaseListItem albumInfo, byte[] xorKey) {
		File file = CacheStore.getInfoFile(
			albumInfo.getFlags(), albumInfo.getKey(), true
		);
		ChunkBufferOutputStream out = null;
		try {
			out = TaggedStreams.openOutput(file, xorKey);
			TaggedStreams.writeInt(out, 4);
			TaggedStreams.writeString(out, albumInfo.title);
			TaggedStreams.writeInt(out, albumInfo.itemCount);
			TaggedStreams.writeInt(out, albumInfo.pageSize);
			TaggedStreams.writeString(out, albumInfo.description);
			TaggedStreams.writeString(out, albumInfo.encodedValue);
			TaggedStreams.writeLong(out, albumInfo.timestamp);
			// A null thumbnail array is stored as count 0, so readListing returns an empty array
			// rather than null.
			int thumbCount = albumInfo.thumbUrls != null ? albumInfo.thumbUrls.length : 0;
			TaggedStreams.writeInt(out, thumbCount);
			for (int i = 0; i < thumbCount; i++) {
				TaggedStreams.writeString(out, albumInfo.thumbUrls[i]);
			}
			TaggedStreams.writeBoolean(out, albumInfo.loaded);
			TaggedStreams.writeInt(out, albumInfo.sortBy);
			TaggedStreams.writeInt(out, albumInfo.filterMode);
			TaggedStreams.writeLong(out, albumInfo.expiry);
			TaggedStreams.writeLong(out, albumInfo.lastPosition);
			TaggedStreams.writeString(out, albumInfo.encodedKey);
			TaggedStreams.writeString(out, albumInfo.encodedFilter);
			TaggedStreams.writeBoolean(out, albumInfo.visible);
			TaggedStreams.writeBoolean(out, albumInfo.enabled);
			TaggedStreams.writeString(out, albumInfo.encodedName);
			TaggedStreams.writeString(out, albumInfo.sortField);
			TaggedStreams.writeString(out, albumInfo.sortOrder);
			TaggedStreams.writeString(out, albumInfo.subtitle);
			TaggedStreams.writeInt(out, albumInfo.secondarySort);
			TaggedStreams.writeInt(out, albumInfo.viewMode);
			TaggedStreams.writeInt(out, albumInfo.sortOption);
			TaggedStreams.writeBoolean(out, albumInfo.loadable);
			TaggedStreams.writeBoolean(out, albumInfo.refreshing);
			TaggedStreams.writeBoolean(out, albumInfo.exclusive);
			TaggedStreams.writeInt(out, albumInfo.pageIndex);
			TaggedStreams.writeString(out, albumInfo.placeholder);
			out.close();
			out = null;
			if (!file.renameTo(CacheStore.getInfoFile(
				albumInfo.getFlags(), albumInfo.getKey(), false
			))) {
				throw new IOException("rename failed: " + file);
			}
		} catch (Exception e) {
			DebugLog.logException(PageCacheFile.class, e);
			file.delete();
		} finally {
			TaggedStreams.closeQuietly(out);
		}
	}

	/**
	 * Writes a page of the index selected by false, the one readListingAt and readOffsetStringAt
	 * read.
	 */
	public static void writeEntries(BaseListItem albumInfo, int index, int[] ints, String[] strings, byte[] xorKey) {
		writeIntStringPairs(albumInfo, false, index, ints, strings, xorKey);
	}

	/**
	 * Writes a page of the index selected by true, the one readItemAt, readStringAt and the flag
	 * scans read.
	 */
	public static void writeEntriesSecondary(BaseListItem albumInfo, int index, int[] ints, String[] strings, byte[] xorKey) {
		writeIntStringPairs(albumInfo, true, index, ints, strings, xorKey);
	}

}
