/*
 * Stores media transfer items in SQLite. t6 holds one row per item, t5 holds each item's image
 * rows keyed by (position, item id), t3 holds a list of names, and t2 records local media already
 * seen, keyed by path or URI. The constructor opens the writable database, which runs onCreate or
 * onUpgrade before the db field is set. The upgrade path therefore passes its own handle into
 * loadIds and readItem, while public methods pass null to mean the stored handle and the current
 * schema. saveItem writes an item row and then rewrites its image rows, and readItem reads them
 * back with the same column mapping for each item type.
 */
package com.velviro.gadget.mypt.datastore;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Locale;

import app.model2.TransferRecord;

import app.model3.LocalMediaItem;

/**
 * メディアアイテムの情報を管理するデータベース
 * */
class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * このデータベースのバージョン
	 */
	private static final int VERSION = 6;

	/**
	 * データベース処理用クラス
	 */
	private SQLiteDatabase db;

	/**
	 * カウント列用カラム名
	 */
	private static final String[] COUNT_COLUMNS = new String[] { "COUNT(*)" };

	/**
	 * ID列用カラム名
	 */
	private static final String[] ID_COLUMNS = new String[] { "c1" };

	/**
	 * コンストラクタ<BR>
	 * データベース処理用のライターを生成する
	 * 
	 * @param context アプリケーションのコンテキスト情報
	 */
	public DatabaseHelper(Context context) {

		// The database file is named "d1", and SQLiteOpenHelper compares VERSION with the stored
		// schema version to choose between onCreate and onUpgrade.
		super(context, "d1", null, VERSION);
		// getWritableDatabase runs onCreate or onUpgrade before it returns, so this field is still
		// null during those callbacks.
		db = getWritableDatabase();
	}

	/**
	 * Builds the version 6 schema directly, so a fresh install never goes through the migration
	 * steps.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// データベースの生成
		Locale locale = Locale.US;
		// t2 keys local media by c1, the path or content URI written by saveRecord, with size,
		// creation date and modification time in c2 to c4.
		db.execSQL(String.format(locale, // t2テーブルを生成(ローカルのアイテムを記録)
				"CREATE TABLE %s (", "t2")
				+ String.format(locale, "%s TEXT PRIMARY KEY,", "c1")
				+ String.format(locale, "%s INTEGER,", "c2")
				+ String.format(locale, "%s INTEGER,", "c3")
				+ String.format(locale, "%s INTEGER)", "c4"));
		db.execSQL(String.format(locale, // t3テーブルを生成(名前の一覧を保持)
				"CREATE TABLE %s (", "t3")
				+ String.format(locale, "%s TEXT PRIMARY KEY)", "c1"));
		// t5 rows are keyed by c1, the image's position within its item, together with c5, the id
		// of the owning t6 row.
		db.execSQL(String.format(locale, // t5テーブルを生成(イメージファイル情報を記録)
				"CREATE TABLE %s (", "t5")
				+ String.format(locale, "%s INTEGER,", "c1")
				+ String.format(locale, "%s INTEGER,", "c5")
				+ String.format(locale, "%s TEXT,", "c2")
				+ String.format(locale, "%s TEXT,", "c3")
				+ String.format(locale, "%s INTEGER,", "c4")
				+ String.format(locale, "%s TEXT,", "c6")
				+ String.format(locale, "PRIMARY KEY(%s, %s))", "c1", "c5"));
		// c1 is an INTEGER PRIMARY KEY, so it aliases SQLite's rowid and a row written without c1
		// is given a new id.
		db.execSQL(String.format(locale, // t6テーブルを生成(アイテム情報を記録)
				"CREATE TABLE %s (", "t6")
				+ String.format(locale, "%s INTEGER PRIMARY KEY,", "c1")
				+ String.format(locale, "%s INTEGER,", "c2")
				+ String.format(locale, "%s INTEGER,", "c3")
				+ String.format(locale, "%s TEXT,", "c4")
				+ String.format(locale, "%s INTEGER,", "c5")
				+ String.format(locale, "%s TEXT,", "c6")
				+ String.format(locale, "%s TEXT,", "c7")
				+ String.format(locale, "%s INTEGER,", "c8")
				+ String.format(locale, "%s INTEGER,", "c9")
				+ String.format(locale, "%s INTEGER,", "c10")
				+ String.format(locale, "%s INTEGER,", "c11")
				+ String.format(locale, "%s TEXT)", "c12"));
	}

	/**
	 * Only upgrades to version 6 change anything. From below 3 the t1 and t4 tables are dropped
	 * and t5 and t6 are created empty. From 3 the image table is rebuilt and t6 gains c12. From 4
	 * or 5 only the image table is rebuilt, and any other pair returns without changes.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql;
		// No data is carried over on this path, so the two new tables start empty.
		if (oldVersion < 3 && newVersion == 6) { // バージョン3未満からの移行
			Locale locale = Locale.US;
			db.execSQL(String.format(locale, // t1テーブルの削除
					"DROP TABLE IF EXISTS %s", "t1"));
			db.execSQL(String.format(locale, // t4テーブルの削除
					"DROP TABLE IF EXISTS %s", "t4"));
			db.execSQL(String.format(locale, // t5テーブルを生成(イメージファイル情報を記録)
					"CREATE TABLE %s (", "t5")
					+ String.format(locale, "%s INTEGER,", "c1")
					+ String.format(locale, "%s INTEGER,", "c5")
					+ String.format(locale, "%s TEXT,", "c2")
					+ String.format(locale, "%s TEXT,", "c3")
					+ String.format(locale, "%s INTEGER,", "c4")
					+ String.format(locale, "%s TEXT,", "c6")
					+ String.format(locale, "PRIMARY KEY(%s, %s))", "c1", "c5"));

			// Only built here, and executed together with the version 3 statement at the end of
			// the method.
			sql = String.format(locale, // t6テーブルを生成(アイテム情報を記録)
					"CREATE TABLE %s (", "t6")
					+ String.format(locale, "%s INTEGER PRIMARY KEY,", "c1")
					+ String.format(locale, "%s INTEGER,", "c2")
					+ String.format(locale, "%s INTEGER,", "c3")
					+ String.format(locale, "%s TEXT,", "c4")
					+ String.format(locale, "%s INTEGER,", "c5")
					+ String.format(locale, "%s TEXT,", "c6")
					+ String.format(locale, "%s TEXT,", "c7")
					+ String.format(locale, "%s INTEGER,", "c8")
					+ String.format(locale, "%s INTEGER,", "c9")
					+ String.format(locale, "%s INTEGER,", "c10")
					+ String.format(locale, "%s INTEGER,", "c11")
					+ String.format(locale, "%s TEXT)", "c12");
		} else {
			// Returning here skips the shared execSQL, since sql is set only on the below-3 and
			// version-3 paths.
			if (oldVersion != 3 || newVersion != 6) {
				if ((oldVersion == 4 && newVersion == 6)
						|| (oldVersion == 5 && newVersion == 6)) { // バージョン4,5からの移行
					migrateTable5(db, oldVersion);
				}
				return;
			}
			// バージョン3からの移行
			migrateTable5(db, oldVersion);
			Locale locale = Locale.US;
			// A version 3 t6 lacks c12. The image migration runs first and readItem skips c12 for
			// version 3, so the column is added only after it.
			sql = String.format(locale, "ALTER TABLE %s ", "t6")
					+ String.format(locale, "ADD %s TEXT", "c12");
		}
		db.execSQL(sql);
	}

	/**
	 * DBからアイテムのIDリストを読み出す
	 * 
	 * @return 対象となるIDの一覧
	 */
	private long[] loadIds(SQLiteDatabase db) {

		// A null argument selects the stored handle, while migrateTable5 passes the handle given
		// to onUpgrade instead.
		if (db == null) {
			db = this.db;
		}
		// c11の降順でIDを取得
		Cursor cursor = db.query("t6", ID_COLUMNS, null, null, null, null,
				"c11 DESC");
		// IDリストを構築
		long[] cmid = new long[cursor.getCount()];
		// Ids come out ordered by c11 descending, and the array is sized from the cursor count so
		// each row fills one slot.
		for (int i = 0; cursor.moveToNext(); i++) {
			cmid[i] = cursor.getLong(cursor.getColumnIndex("c1"));
		}
		cursor.close();
		return cmid;
	}

	/**
	 * DBからアイテムの詳細情報を取得する
	 * 
	 * @param version データベースのバージョン
	 * @param id アイテムID
	 * @return アイテム情報の詳細
	 */
	private TransferRecord readItem(SQLiteDatabase db, int version, long id) {

		// When no t6 row has this id, this empty record is returned with none of its fields set.
		TransferRecord item = new TransferRecord();
		// A null db reads through the stored handle with the current schema, and version is then
		// ignored.
		Cursor cursor = (db == null) ? this.db.query("t6", null, "c1=?",
				new String[] { String.valueOf(id) }, null, null, null)
				: db.query("t6", null, "c1=?",
						new String[] { String.valueOf(id) }, null, null, null);
		if (cursor.moveToNext()) {
			// The row id in c1 goes into the timestamp field, and saveItem writes that field back
			// as c1, so the id round-trips.
			item.setTimestamp(cursor.getLong(cursor.getColumnIndex("c1"))); // ファイル情報を取得
			item.setType(cursor.getInt(cursor.getColumnIndex("c2")));
			item.setQuality(cursor.getInt(cursor.getColumnIndex("c3")));
			item.setHash(cursor.getString(cursor.getColumnIndex("c4")));
			item.setStatus(cursor.getInt(cursor.getColumnIndex("c5")));
			item.setPath(cursor.getString(cursor.getColumnIndex("c6")));
			item.setTitle(cursor.getString(cursor.getColumnIndex("c7")));
			// saveItem stores the boolean isEnabled as 1 or 0, which is why the value is compared
			// with 1.
			item.setEnabled(cursor.getInt(cursor.getColumnIndex("c8")) == 1);
			item.setOrder(cursor.getInt(cursor.getColumnIndex("c9")));
			item.setFlag(cursor.getInt(cursor.getColumnIndex("c10")));
			item.setSize(cursor.getLong(cursor.getColumnIndex("c11")));
			// c12 exists only in the current schema or in tables from version 4 on. A version 3
			// table gets it after the image migration.
			if (db == null || version >= 4) {
				item.setDescription(cursor.getString(cursor
						.getColumnIndex("c12")));
			}

			// イメージファイル情報を取得
			Cursor images;
			// The current t5 layout holds the item id in c5.
			if (db == null) {
				images = this.db.query("t5", null, "c5=?",
						new String[] { String.valueOf(id) }, null, null,
						"c2 DESC");
			} else {
				// Tables from before version 5 are matched on c1 instead of c5.
				images = db.query("t5",
						null,
						(version >= 5) ? "c5=?" : "c1=?",
						new String[] { String.valueOf(id) }, null, null,
						"c2 DESC");
			}

			// 配列を構成
			String[] nail = new String[images.getCount()];
			// All four arrays share the image count, so index i lines up across them.
			String[] name = new String[nail.length];
			String[] tagnames = new String[images.getCount()];
			int[] frmi = new int[images.getCount()];

			for (int i = 0; images.moveToNext(); i++) {
				// Type 0 keeps thumbnails in c2 and names in c3, and other types do the reverse,
				// matching how saveItem and migrateTable5 write them.
				if (item.getType() == 0) {
					nail[i] = images.getString(images.getColumnIndex("c2"));
					name[i] = images.getString(images.getColumnIndex("c3"));
				} else {
					name[i] = images.getString(images.getColumnIndex("c2"));
					nail[i] = images.getString(images.getColumnIndex("c3"));
				}
				// c6 is read only for the current schema or versions above 5. The migration passes
				// 3 to 5, so tag names stay null there, and a failed read leaves that entry null
				// after printing the stack trace.
				if (db == null || version > 5) {
					try {
						tagnames[i] = images.getString(images
								.getColumnIndex("c6"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				frmi[i] = images.getInt(images.getColumnIndex("c4"));
			}
			images.close();
			item.setThumbnails(nail);
			item.setNames(name);
			// Visibility becomes the image count when the flag is 2 and 0 otherwise; for example,
			// flag 2 with three image rows gives 3.
			item.setVisibility(item.getFlag() == 2 ? nail.length : 0);
			item.setFrameIndexes(frmi);
			item.setTagNames(tagnames);
		}
		cursor.close();
		return item;
	}

	/**
	 * Rebuilds t5 into the current layout. Each item is read with the old version's rules and its
	 * images are written into a new t7 keyed by (position, item id); then t5 is dropped and t7 is
	 * renamed to take its place.
	 */
	private void migrateTable5(SQLiteDatabase db, int version) {

		Locale locale = Locale.US;
		db.execSQL(String.format(locale, // 移行用t7テーブルを生成
				"CREATE TABLE %s (", "t7")
				+ String.format(locale, "%s INTEGER,", "c1")
				+ String.format(locale, "%s INTEGER,", "c5")
				+ String.format(locale, "%s TEXT,", "c2")
				+ String.format(locale, "%s TEXT,", "c3")
				+ String.format(locale, "%s INTEGER,", "c4")
				+ String.format(locale, "%s TEXT,", "c6")
				+ String.format(locale, "PRIMARY KEY(%s, %s))", "c1", "c5"));
		// Uses the handle passed in, since the stored field is still null while onUpgrade runs.
		long[] cmids = loadIds(db);
		for (int i = 0; i < cmids.length; i++) {
			// One values object serves every image of the item, and each pass sets all six columns
			// again.
			ContentValues values = new ContentValues();
			TransferRecord item = readItem(db, version, cmids[i]);
			// readItem sizes names, thumbnails, frame indexes and tag names to the same image
			// count, so j stays in range for all four.
			for (int j = 0; j < item.getNames().length; j++) {
				values.put("c1", j);
				values.put("c5", cmids[i]);
				if (item.getType() == 0) {
					values.put("c2", item.getThumbnails()[j]);
					values.put("c3", item.getNames()[j]);
				} else {
					// For non-type-0 items with flag 2, the name column is written as null.
					values.put("c2", (item.getFlag() != 2) ? item.getNames()[j]
							: null);
					values.put("c3", item.getThumbnails()[j]);
				}
				values.put("c4", item.getFrameIndexes()[j]);
				// Tag names read during migration are null, so c6 starts out null in migrated
				// rows.
				values.put("c6", item.getTagNames()[j]);
				db.insert("t7", null, values);
			}
		}
		// Dropped only after every item has been copied into t7.
		db.execSQL(String.format(locale, // t5テーブルの削除
				"DROP TABLE %s", "t5"));
		db.execSQL(String.format(locale, "ALTER TABLE %s ", "t7")
				+ String.format(locale, "RENAME TO %s", "t5"));
	}

	/**
	 * Removing the image rows and the item row in one transaction means either both go or neither
	 * does.
	 */
	public void deleteItem(long cmid) {

		db.beginTransaction();
		try {
			db.delete("t5", "c5=?", new String[] { String.valueOf(cmid) });
			db.delete("t6", "c1=?", new String[] { String.valueOf(cmid) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Counts t2 rows that match the item. Videos match on key and size only, and other media also
	 * on creation date and modification time.
	 */
	public boolean exists(LocalMediaItem mi) {

		boolean exists = false;
		// Holds the WHERE clause, with one placeholder for each entry in arg.
		String orderBy = "c1=? AND c2=?";
		String[] arg = null;
		if (mi.isVideo()) {
			if (mi.getPath() != null) {
				arg = new String[] { mi.getPath(), String.valueOf(mi.getSize()), };
			} else {
				// With no path, the key is the video content URI built from the numeric id at the
				// end of the item's URI.
				arg = new String[] {
						ContentUris.withAppendedId(
								MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
								ContentUris.parseId(mi.getUri())).toString(),
						String.valueOf(mi.getSize()), };
			}
		} else {
			arg = new String[] { mi.getPath(), String.valueOf(mi.getSize()),
					String.valueOf(mi.getCreateDate()), String.valueOf(mi.getModifiedTime()) };
			orderBy = "c1=? AND c2=? AND c3=? AND c4=?";
		}
		Cursor record = this.db.query("t2", COUNT_COLUMNS, orderBy, arg, null,
				null, null);
		// COUNT(*) yields one row, so exists becomes true for any count above zero.
		if (record.moveToNext()) {
			exists = record.getInt(0) > 0;
		}
		record.close();
		return exists;
	}

	/**
	 * Returns every c1 value from t3 with no ORDER BY, and an empty list when the table is empty.
	 */
	public ArrayList<String> getNameList() {

		ArrayList<String> list = new ArrayList<String>();
		Cursor cursor = db.query("t3", null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			list.add(cursor.getString(cursor.getColumnIndex("c1")));
		}
		cursor.close();
		return list;
	}

	/**
	 * Goes through the stored handle, with ids sorted by c11 descending.
	 */
	public long[] loadAllIds() {
		return loadIds(null);
	}

	/**
	 * The version argument is ignored when db is null, so 0 has no effect.
	 */
	public TransferRecord loadItem(long cmid) {
		return readItem(null, 0, cmid);
	}

	/**
	 * Replaces the whole name list in one transaction. c1 is the primary key, so a duplicate name
	 * makes insert return -1 and only its first copy is kept.
	 */
	public void saveNames(ArrayList<String> names) {

		db.beginTransaction();
		try {
			db.delete("t3", null, null);
			// One values object is reused, and put overwrites c1 on each pass.
			ContentValues values = new ContentValues(1);
			for (int i = 0; i < names.size(); i++) {
				values.put("c1", names.get(i));
				db.insert("t3", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns the row id from replace, which is -1 on failure. The item row and all its image rows
	 * are written in one transaction.
	 */
	public long saveItem(TransferRecord item) {

		long cmid;
		db.beginTransaction();
		try {
			ContentValues values;
			long timestamp = item.getTimestamp();
			// A timestamp of -1 means a new item: c1 is left out and SQLite assigns the next
			// rowid, while any other value replaces the row with that id.
			if (timestamp != -1) { // IDが指定されている場合
				values = new ContentValues(12);
				values.put("c1", timestamp);
			} else { // IDが未指定の場合
				values = new ContentValues(11);
			}
			values.put("c2", item.getType());
			values.put("c3", item.getQuality());
			values.put("c4", item.getHash());
			values.put("c5", item.getStatus());
			values.put("c6", item.getPath());
			values.put("c7", item.getTitle());
			// Stored as 1 or 0, the value readItem compares with 1.
			values.put("c8", item.isEnabled());
			values.put("c9", item.getOrder());
			values.put("c10", item.getFlag());
			values.put("c11", item.getSize());
			values.put("c12", item.getDescription());
			cmid = this.db.replace("t6", null, values);
			// Image rows from an earlier save are removed first, so a shorter array leaves no
			// stale rows past its end.
			db.delete("t5", "c5=?", new String[] { String.valueOf(cmid) });

			int max;
			// Type 0 writes one row per thumbnail, or per tag name when thumbnails are null. Other
			// types write one row per name, or visibility rows when names are null; for example, a
			// type 1 item with null names and visibility 3 gets three rows with a null name in c2.
			if (item.getType() == 0) {
				max = (item.getThumbnails() != null) ? item.getThumbnails().length
						: item.getTagNames().length;
			} else {
				max = (item.getNames() != null) ? item.getNames().length : item
						.getVisibility();
			}
			for (int i = 0; i < max; i++) { // イメージファイルを順次記録
				values = new ContentValues(5);
				values.put("c1", i);
				values.put("c5", cmid);
				if (item.getType() == 0) {
					// Null arrays or entries become empty strings for type 0. Tag names are
					// indexed directly, so a type 0 item needs a tag name array at least max long.
					values.put("c2", (item.getThumbnails() != null)
							&& (item.getThumbnails()[i] != null) ? item
									.getThumbnails()[i] : "");
					values.put("c3", (item.getNames() != null)
							&& (item.getNames()[i] != null) ? item.getNames()[i]
							: "");
					values.put("c6", (item.getTagNames()[i] != null) ? item
							.getTagNames()[i] : "");
				} else {
					// Other types keep a missing name as null and write no c6, so their tag names
					// are stored as null.
					values.put("c2", (item.getNames() != null)
							&& (item.getNames()[i] != null) ? item.getNames()[i]
							: null);
					values.put("c3",
							((item.getThumbnails() != null) && (item
									.getThumbnails()[i] != null)) ? item
									.getThumbnails()[i] : "");
				}
				// The frame index defaults to 0 when the array is null.
				values.put("c4", (item.getFrameIndexes() != null) ? item
						.getFrameIndexes()[i] : 0);
				// Replace on (index, item id) writes the row at each index. Rows from an earlier
				// save of this item were deleted before the loop.
				db.replace("t5", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return cmid;
	}

	/**
	 * Records a local media item in t2 so exists can find it later, and replace overwrites any
	 * record with the same key.
	 */
	public void saveRecord(LocalMediaItem mi, String itemId) {

		db.beginTransaction();
		try {
			ContentValues values = new ContentValues(4);
			// Videos use the path, or the URI string when there is no path, while other media use
			// the path.
			values.put("c1", (mi.isVideo()) ? ((mi.getPath() != null) ? mi.getPath() : mi.getUri()
					.toString()) : mi.getPath());
			values.put("c2", mi.getSize());
			values.put("c3", mi.getCreateDate());
			values.put("c4", mi.getModifiedTime());
			db.replace("t2", null, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Empties all four tables in one transaction and keeps the schema.
	 */
	public void clearAll() {

		db.beginTransaction();
		try {
			db.delete("t2", null, null);
			db.delete("t3", null, null);
			db.delete("t5", null, null);
			db.delete("t6", null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
