package api.request;

import java.io.File;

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
	public static boolean hasFlagged(AlbumUpdateTask albumInfo, byte[] xorKey) {
		int total = albumInfo.getWidthValue();
		// Integer division truncates toward zero, so a total of 0 still checks page 0. A total of
		// 61 gives pages 0 to 2.
		int maxPage = (total - 1) / 30;
		boolean found = false;
		for (int page = 0; page <= maxPage && !found; page++) {
			File file = CacheStore.getIndexFile(
				albumInfo.getAlbumIdValue(), albumInfo.getAlbumKey(),
				true, page, false
			);
			if (!file.exists()) return true;
			ChunkBufferInputStream in = null;
			try {
				in = TaggedStreams.openInput(file, xorKey);
				for (int i = 0; i < 30; i++) {
					int tag = TaggedStreams.readTag(in);
					if (tag == -1) break;
					int v = TaggedStreams.readInt(in, tag);
					// A value of -1 ends the page just like a missing tag, so it is never tested
					// for the flag.
					if (v == -1) break;
					if ((v & 1) != 0) {
						found = true;
						break;
					}
					// Skips the entry's string to reach the next entry's tag.
					TaggedStreams.skip(in, 1);
				}
			} catch (Exception e) {
				// A page that fails to read is logged, and the scan goes on with the next page.
				DebugLog.logException(PageCacheFile.class, e);
			} finally {
				TaggedStreams.closeQuietly(in);
			}
		}
		return found;
	}

	/**
	 * Joins one string per slot, 30 slots per page, with commas, skipping each slot's int first. A
	 * comma is added only once the builder holds text, so leading empty strings leave no
	 * separator.
	 */
	private static String readStringsJoined(AlbumUpdateTask albumInfo, boolean primary, byte[] xorKey) {
		int total = primary ? albumInfo.getWidthValue() : albumInfo.getHeightValue();
		int maxPage = (total - 1) / 30;
		StringBuilder sb = new StringBuilder();
		for (int page = 0; page <= maxPage; page++) {
			File file = CacheStore.getIndexFile(
				albumInfo.getAlbumIdValue(), albumInfo.getAlbumKey(),
				primary, page, false
			);
			ChunkBufferInputStream in = null;
			try {
				in = TaggedStreams.openInput(file, xorKey);
				for (int i = 0; i < 30; i++) {
					TaggedStreams.skip(in, 1);
					String s = TaggedStreams.readString(in);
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

	public static String readNames(AlbumUpdateTask albumInfo, byte[] xorKey) {
		return readStringsJoined(albumInfo, true, xorKey);
	}

	/**
	 * Whole pages are scanned, so the result may lie outside startIndex..startIndex+count-1 when
	 * the range starts or ends mid-page. Missing pages are skipped rather than counted as hits.
	 * The result is -1 when no entry has bit 2 set.
	 */
	public static int findMarkedIndex(AlbumUpdateTask albumInfo, int startIndex, int count, byte[] xorKey) {
		int startPage = startIndex / 30;
		// For example, startIndex 45 with count 20 covers indexes 45..64, which are pages 1 and 2.
		int endPage = (startIndex + count - 1) / 30;
		int found = -1;
		for (int page = startPage; page <= endPage && found == -1; page++) {
			File file = CacheStore.getIndexFile(
				albumInfo.getAlbumIdValue(), albumInfo.getAlbumKey(),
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
						// Converts the slot on this page to an index across all pages; page 2,
						// slot 4 gives 64.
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
	 * Checks only whether the primary page holding index exists. Indexes 0..29 all map to page 0.
	 */
	public static boolean hasPage(AlbumUpdateTask albumInfo, int index, byte[] xorKey) {
		return CacheStore.getIndexFile(
			albumInfo.getAlbumIdValue(), albumInfo.getAlbumKey(),
			true, index / 30, false
		).exists();
	}

	/**
	 * Returns null when the page file is missing or reading fails.
	 */
	private static String readStringIn(AlbumUpdateTask albumInfo, boolean primary, int index, byte[] xorKey) {
		File file = CacheStore.getIndexFile(
			albumInfo.getAlbumIdValue(), albumInfo.getAlbumKey(),
			primary, index / 30, false
		);
		String name = null;
		if (file.exists()) {
			ChunkBufferInputStream in = null;
			try {
				in = TaggedStreams.openInput(file, xorKey);
				// Each entry is an int followed by a string, so slot n starts 2n fields into the
				// page, and one more field skips that entry's int. For index 65 this is page 2,
				// slot 5, skipping 11 fields.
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
	 * Fills and returns the object passed in. If there is no file, that object comes back
	 * unchanged. A version other than 4 or a read failure gives null, though fields read before a
	 * failure stay set on the passed object.
	 */
	public static ItemInfo2 readItem(ItemInfo2 albumInfo, byte[] xorKey) {
		File file = CacheStore.getItemInfoFile(
			albumInfo.getCategory(), albumInfo.getKey(), false
		);
		ItemInfo2 info = albumInfo;
		if (file.exists()) {
			ChunkBufferInputStream in = null;
			try {
				in = TaggedStreams.openInput(file, xorKey);
				// This is the version saveItem writes first. Every field below must be read in the
				// same order and with the same type as saveItem writes it.
				boolean ok = TaggedStreams.readInt(in) == 4;
				if (ok) {
					info.title = TaggedStreams.readString(in);
					info.createdTime = TaggedStreams.readLong(in);
					info.pageCount = TaggedStreams.readInt(in);
					info.width = TaggedStreams.readInt(in);
					info.height = TaggedStreams.readInt(in);
					info.author = TaggedStreams.readString(in);
					info.subtitle = TaggedStreams.readString(in);
					info.thumbUrl = TaggedStreams.readString(in);
					info.pageUrl = TaggedStreams.readString(in);
					info.description = TaggedStreams.readString(in);
					info.fileSize = TaggedStreams.readLong(in);
					info.modifiedTime = TaggedStreams.readLong(in);
					info.language = TaggedStreams.readString(in);
					info.series = TaggedStreams.readString(in);
					info.characters = TaggedStreams.readString(in);
					info.group = TaggedStreams.readString(in);
					info.artist = TaggedStreams.readString(in);
					info.tags = TaggedStreams.readString(in);
					info.source = TaggedStreams.readString(in);
					info.uploader = TaggedStreams.readString(in);
					info.translator = TaggedStreams.readString(in);
					info.publisher = TaggedStreams.readString(in);
					info.genre = TaggedStreams.readString(in);
					info.rating = TaggedStreams.readInt(in);
					info.categoryName = TaggedStreams.readString(in);
					info.category = TaggedStreams.readInt(in);
					info.coverUrl = TaggedStreams.readString(in);
					info.imageCount = TaggedStreams.readInt(in);
					info.favoriteIndex = TaggedStreams.readInt(in);
					info.favoriteNote = TaggedStreams.readString(in);
					info.comment = TaggedStreams.readString(in);
					info.parentKey = TaggedStreams.readString(in);
					info.childKey = TaggedStreams.readString(in);
					info.archiveUrl = TaggedStreams.readString(in);
					info.torrentUrl = TaggedStreams.readString(in);
					info.localPath = TaggedStreams.readString(in);
					info.ratingValue = TaggedStreams.readFloat(in);
					info.ratingAverage = TaggedStreams.readFloat(in);
					info.progress = TaggedStreams.readFloat(in);
					info.rawTitle = TaggedStreams.readString(in);
					info.rawSubtitle = TaggedStreams.readString(in);
					info.readPage = TaggedStreams.readInt(in);
					info.readCount = TaggedStreams.readInt(in);
					info.lastReadKey = TaggedStreams.readString(in);
					info.favorite = TaggedStreams.readBoolean(in);
					info.hash = TaggedStreams.readString(in);
					info.scrollX = TaggedStreams.readFloat(in);
					info.scrollY = TaggedStreams.readFloat(in);
					info.status = TaggedStreams.readInt(in);
				} else {
					info = null;
				}
			} catch (Exception e) {
				DebugLog.logException(PageCacheFile.class, e);
				info = null;
			} finally {
				TaggedStreams.closeQuietly(in);
			}
		}
		return info;
	}

	public static ItemInfo2 readItemAt(AlbumUpdateTask albumInfo, int index, byte[] xorKey) {
		File file = CacheStore.getIndexFile(
			albumInfo.getAlbumIdValue(), albumInfo.getAlbumKey(),
			true, index / 30, false
		);
		ItemInfo2 info = null;
		if (file.exists()) {
			ChunkBufferInputStream in = null;
			try {
				in = TaggedStreams.openInput(file, xorKey);
				// This uses the same layout as readStringIn: skip the earlier pairs and this
				// entry's int to reach its key.
				TaggedStreams.skip(in, (index % 30) * 2 + 1);
				String s = TaggedStreams.readString(in);
				if (s != null) {
					// The key found in the index names the item info file. If that file is
					// missing, the bare item built from the key is returned.
					info = readItem(new ItemInfo2(s), xorKey);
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
	 * If there is no file, this returns a fresh listing from createForType; a read failure returns
	 * null.
	 */
	public static AlbumUpdateTask readListing(int id, String key, byte[] xorKey) {
		AlbumUpdateTask info = AlbumUpdateTask.createForType(id, key);
		File file = CacheStore.getInfoFile(id, key, false);
		if (file.exists()) {
			ChunkBufferInputStream in = null;
			try {
				in = TaggedStreams.openInput(file, xorKey);
				boolean ok = TaggedStreams.readInt(in) == 4;
				// An unknown record version keeps the freshly created listing
				if (ok) {
					// Fields follow saveListing one for one. Changing one side alone shifts every
					// later read.
					info.title = TaggedStreams.readString(in);
					info.itemCount = TaggedStreams.readInt(in);
					info.pageCount = TaggedStreams.readInt(in);
					info.description = TaggedStreams.readString(in);
					info.coverUrl = TaggedStreams.readString(in);
					info.updatedTime = TaggedStreams.readLong(in);
					int thumbCount = TaggedStreams.readInt(in);
					// A negative stored count throws here, and the listing is returned as null.
					info.thumbs = new String[thumbCount];
					for (int i = 0; i < thumbCount; i++) {
						info.thumbs[i] = TaggedStreams.readString(in);
					}
					info.completed = TaggedStreams.readBoolean(in);
					info.sortOrder = TaggedStreams.readInt(in);
					info.filterMode = TaggedStreams.readInt(in);
					info.createdTime = TaggedStreams.readLong(in);
					info.lastViewedTime = TaggedStreams.readLong(in);
					info.query = TaggedStreams.readString(in);
					info.url = TaggedStreams.readString(in);
					info.favorite = TaggedStreams.readBoolean(in);
					info.hidden = TaggedStreams.readBoolean(in);
					info.author = TaggedStreams.readString(in);
					info.language = TaggedStreams.readString(in);
					info.tags = TaggedStreams.readString(in);
					info.category = TaggedStreams.readString(in);
					info.rating = TaggedStreams.readInt(in);
					info.lastReadIndex = TaggedStreams.readInt(in);
					info.scrollOffset = TaggedStreams.readInt(in);
					info.notified = TaggedStreams.readBoolean(in);
					info.downloaded = TaggedStreams.readBoolean(in);
					info.pinned = TaggedStreams.readBoolean(in);
					info.downloadState = TaggedStreams.readInt(in);
					info.downloadPath = TaggedStreams.readString(in);
				}
			} catch (Exception e) {
				DebugLog.logException(PageCacheFile.class, e);
				info = null;
			} finally {
				TaggedStreams.closeQuietly(in);
			}
		}
		return info;
	}

	/**
	 * Reads from the secondary index; returns null when that page is missing or reading fails.
	 */
	public static AlbumUpdateTask readListingAt(AlbumUpdateTask albumInfo, int index, byte[] xorKey) {
		File file = CacheStore.getIndexFile(
			albumInfo.getAlbumIdValue(), albumInfo.getAlbumKey(),
			false, index / 30, false
		);
		AlbumUpdateTask info = null;
		if (file.exists()) {
			ChunkBufferInputStream in = null;
			try {
				in = TaggedStreams.openInput(file, xorKey);
				// Reading starts at the entry's int, which is the listing id, followed by its key.
				// For index 31 this is page 1, skipping 2 fields.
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

	public static String readOffsetStringAt(AlbumUpdateTask albumInfo, int index, byte[] xorKey) {
		return readStringIn(albumInfo, false, index, xorKey);
	}

	public static String readStringAt(AlbumUpdateTask albumInfo, int index, byte[] xorKey) {
		return readStringIn(albumInfo, true, index, xorKey);
	}

	/**
	 * Replaces the whole page holding index with pairs taken from slot 0 of the arrays. It stops
	 * at the first null string or at the end of strings, so ints needs at least that many
	 * elements. The page is written to the temporary index file, then renamed onto the final one.
	 * On failure the temporary file is deleted.
	 */
	private static void writeIntStringPairs(AlbumUpdateTask albumInfo, boolean primary, int index, int[] ints, String[] strings, byte[] xorKey) {
		File file = CacheStore.getIndexFile(
			albumInfo.getAlbumIdValue(), albumInfo.getAlbumKey(),
			primary, index / 30, true
		);
		ChunkBufferOutputStream out = null;
		try {
			out = TaggedStreams.openOutput(file, xorKey);
			for (int i = 0; i < strings.length && strings[i] != null; i++) {
				TaggedStreams.writeInt(out, ints[i]);
				TaggedStreams.writeString(out, strings[i]);
			}
			file.renameTo(CacheStore.getIndexFile(
				albumInfo.getAlbumIdValue(), albumInfo.getAlbumKey(),
				primary, index / 30, false
			));
		} catch (Exception e) {
			DebugLog.logException(PageCacheFile.class, e);
			file.delete();
		} finally {
			TaggedStreams.closeQuietly(out);
		}
	}

	public static void saveItem(ItemInfo2 albumInfo, byte[] xorKey) {
		File file = CacheStore.getItemInfoFile(
			albumInfo.getCategory(), albumInfo.getKey(), true
		);
		ChunkBufferOutputStream out = null;
		try {
			out = TaggedStreams.openOutput(file, xorKey);
			// readItem rejects a record with any other value here.
			TaggedStreams.writeInt(out, 4);
			TaggedStreams.writeString(out, albumInfo.title);
			TaggedStreams.writeLong(out, albumInfo.createdTime);
			TaggedStreams.writeInt(out, albumInfo.pageCount);
			TaggedStreams.writeInt(out, albumInfo.width);
			TaggedStreams.writeInt(out, albumInfo.height);
			TaggedStreams.writeString(out, albumInfo.author);
			TaggedStreams.writeString(out, albumInfo.subtitle);
			TaggedStreams.writeString(out, albumInfo.thumbUrl);
			TaggedStreams.writeString(out, albumInfo.pageUrl);
			TaggedStreams.writeString(out, albumInfo.description);
			TaggedStreams.writeLong(out, albumInfo.fileSize);
			TaggedStreams.writeLong(out, albumInfo.modifiedTime);
			TaggedStreams.writeString(out, albumInfo.language);
			TaggedStreams.writeString(out, albumInfo.series);
			TaggedStreams.writeString(out, albumInfo.characters);
			TaggedStreams.writeString(out, albumInfo.group);
			TaggedStreams.writeString(out, albumInfo.artist);
			TaggedStreams.writeString(out, albumInfo.tags);
			TaggedStreams.writeString(out, albumInfo.source);
			TaggedStreams.writeString(out, albumInfo.uploader);
			TaggedStreams.writeString(out, albumInfo.translator);
			TaggedStreams.writeString(out, albumInfo.publisher);
			TaggedStreams.writeString(out, albumInfo.genre);
			TaggedStreams.writeInt(out, albumInfo.rating);
			TaggedStreams.writeString(out, albumInfo.categoryName);
			TaggedStreams.writeInt(out, albumInfo.category);
			TaggedStreams.writeString(out, albumInfo.coverUrl);
			TaggedStreams.writeInt(out, albumInfo.imageCount);
			TaggedStreams.writeInt(out, albumInfo.favoriteIndex);
			TaggedStreams.writeString(out, albumInfo.favoriteNote);
			TaggedStreams.writeString(out, albumInfo.comment);
			TaggedStreams.writeString(out, albumInfo.parentKey);
			TaggedStreams.writeString(out, albumInfo.childKey);
			TaggedStreams.writeString(out, albumInfo.archiveUrl);
			TaggedStreams.writeString(out, albumInfo.torrentUrl);
			TaggedStreams.writeString(out, albumInfo.localPath);
			TaggedStreams.writeFloat(out, albumInfo.ratingValue);
			TaggedStreams.writeFloat(out, albumInfo.ratingAverage);
			TaggedStreams.writeFloat(out, albumInfo.progress);
			TaggedStreams.writeString(out, albumInfo.rawTitle);
			TaggedStreams.writeString(out, albumInfo.rawSubtitle);
			TaggedStreams.writeInt(out, albumInfo.readPage);
			TaggedStreams.writeInt(out, albumInfo.readCount);
			TaggedStreams.writeString(out, albumInfo.lastReadKey);
			TaggedStreams.writeBoolean(out, albumInfo.favorite);
			TaggedStreams.writeString(out, albumInfo.hash);
			TaggedStreams.writeFloat(out, albumInfo.scrollX);
			TaggedStreams.writeFloat(out, albumInfo.scrollY);
			TaggedStreams.writeInt(out, albumInfo.status);
			file.renameTo(CacheStore.getItemInfoFile(
				albumInfo.getCategory(), albumInfo.getKey(), false
			));
		} catch (Exception e) {
			DebugLog.logException(PageCacheFile.class, e);
			file.delete();
		} finally {
			TaggedStreams.closeQuietly(out);
		}
	}

	public static void saveListing(AlbumUpdateTask albumInfo, byte[] xorKey) {
		File file = CacheStore.getInfoFile(
			albumInfo.getAlbumIdValue(), albumInfo.getAlbumKey(), true
		);
		ChunkBufferOutputStream out = null;
		try {
			out = TaggedStreams.openOutput(file, xorKey);
			// readListing skips the body of a record with any other value here.
			TaggedStreams.writeInt(out, 4);
			TaggedStreams.writeString(out, albumInfo.title);
			TaggedStreams.writeInt(out, albumInfo.itemCount);
			TaggedStreams.writeInt(out, albumInfo.pageCount);
			TaggedStreams.writeString(out, albumInfo.description);
			TaggedStreams.writeString(out, albumInfo.coverUrl);
			TaggedStreams.writeLong(out, albumInfo.updatedTime);
			// Null thumbs are saved as a count of 0, so they read back as an empty array, not
			// null.
			int thumbCount = albumInfo.thumbs != null ? albumInfo.thumbs.length : 0;
			TaggedStreams.writeInt(out, thumbCount);
			for (int i = 0; i < thumbCount; i++) {
				TaggedStreams.writeString(out, albumInfo.thumbs[i]);
			}
			TaggedStreams.writeBoolean(out, albumInfo.completed);
			TaggedStreams.writeInt(out, albumInfo.sortOrder);
			TaggedStreams.writeInt(out, albumInfo.filterMode);
			TaggedStreams.writeLong(out, albumInfo.createdTime);
			TaggedStreams.writeLong(out, albumInfo.lastViewedTime);
			TaggedStreams.writeString(out, albumInfo.query);
			TaggedStreams.writeString(out, albumInfo.url);
			TaggedStreams.writeBoolean(out, albumInfo.favorite);
			TaggedStreams.writeBoolean(out, albumInfo.hidden);
			TaggedStreams.writeString(out, albumInfo.author);
			TaggedStreams.writeString(out, albumInfo.language);
			TaggedStreams.writeString(out, albumInfo.tags);
			TaggedStreams.writeString(out, albumInfo.category);
			TaggedStreams.writeInt(out, albumInfo.rating);
			TaggedStreams.writeInt(out, albumInfo.lastReadIndex);
			TaggedStreams.writeInt(out, albumInfo.scrollOffset);
			TaggedStreams.writeBoolean(out, albumInfo.notified);
			TaggedStreams.writeBoolean(out, albumInfo.downloaded);
			TaggedStreams.writeBoolean(out, albumInfo.pinned);
			TaggedStreams.writeInt(out, albumInfo.downloadState);
			TaggedStreams.writeString(out, albumInfo.downloadPath);
			file.renameTo(CacheStore.getInfoFile(
				albumInfo.getAlbumIdValue(), albumInfo.getAlbumKey(), false
			));
		} catch (Exception e) {
			DebugLog.logException(PageCacheFile.class, e);
			file.delete();
		} finally {
			TaggedStreams.closeQuietly(out);
		}
	}

	/**
	 * This writes the secondary index (primary flag false), the pages read by readListingAt and
	 * readOffsetStringAt.
	 */
	public static void writeEntries(AlbumUpdateTask albumInfo, int index, int[] ints, String[] strings, byte[] xorKey) {
		writeIntStringPairs(albumInfo, false, index, ints, strings, xorKey);
	}

	/**
	 * This writes the primary index, the pages read by readStringAt, readItemAt, readNames,
	 * hasFlagged and findMarkedIndex.
	 */
	public static void writeEntriesSecondary(AlbumUpdateTask albumInfo, int index, int[] ints, String[] strings, byte[] xorKey) {
		writeIntStringPairs(albumInfo, true, index, ints, strings, xorKey);
	}

}
