/*
 * Keeps albums, album racks, group albums, items, item details, thumbnail URLs and list sections
 * in an SQLite database, and turns the rows back into model objects for the list and detail
 * screens. The Table enum pairs each table name with a Column enum whose constants, in declared
 * order, become the table's columns. The readers use SELECT * and read each column by its enum
 * ordinal, so that order must never change without raising DB_VERSION. Every public method works
 * on the single writable connection opened by the constructor and wraps its statements in
 * transactions, which nest when one writer calls another, as replaceLibraries does through
 * replaceAlbum and execDelete. Album, rack and group album rows carry a VALID_FLG that the
 * invalidate methods set to 0 and the replace and validate methods set back to 1; isAlbumEmpty and
 * isAllAlbumsEmpty count the rows still at 0.
 */
package com.velviro.gadget.mypt.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.velviro.gadget.mypt.MyptApplication;
import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.dto.nis.Album;
import com.velviro.gadget.mypt.dto.nis.AlbumRack;
import com.velviro.gadget.mypt.dto.nis.GroupAlbum;
import com.velviro.gadget.mypt.dto.nis.Item;
import com.velviro.gadget.mypt.dto.nis.ItemInfo;
import com.velviro.gadget.mypt.dto.nis.Library;
import com.velviro.gadget.mypt.dto.nis.ThumbUrl;

import api.request.BaseListItem;
import album.model.AlbumList;
import album.model.AlbumList.ViewType;
import album.model.AlbumRackList;
import album.model.ListItem;
import album.model.PhotoItem;
import album.model.SectionItem;
import app.model.SortBy;
import app.model.SortOrder;
import app.util2.DateUtil;
import app.util2.HtmlEntities;
import app.util2.LabelFormatter;
import app.util2.SortHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Constructing an instance opens the database and makes sure its tables exist, so any method can
 * be called right afterwards. All state lives in the SQLite file; the only instance field is the
 * connection that every method shares.
 */
public class NisDatabase extends SQLiteOpenHelper {

    /**
     * SQLite type name written into column definitions. A column declared this way gets TEXT
     * affinity, so numbers stored here come back as strings.
     */
    private static final String COLUMN_TYPE_TEXT = "text";
    /**
     * SQLite type name for numeric columns. Because of INTEGER affinity, a numeric string put
     * here, such as an orientation passed as text, is stored as a number, and a quoted literal
     * compared with such a column is converted before the comparison.
     */
    private static final String COLUMN_TYPE_INT = "integer";
    /**
     * File name that SQLiteOpenHelper opens or creates in the app's database directory.
     */
    protected static final String DB_NAME = "nis";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, which drops every table
     * and creates it again, so all cached rows are lost. It has to be raised after any change to a
     * Column enum; otherwise existing files keep the old column layout and the ordinal-based
     * readers would read the wrong columns.
     */
    protected static final int DB_VERSION = 7;
    /**
     * Writable connection taken in the constructor and shared by every method. Transactions begun
     * through it nest: the outermost endTransaction commits only if every inner level was marked
     * successful.
     */
    private SQLiteDatabase database;
    /**
     * Page size for getChildAlbums and getLibraries. An offset of 300 returns the second page,
     * rows 300 to 599 in sort order.
     */
    private static final int LIMIT = 300;

    /**
     * Columns of the SECTION table, which stores the section headers of one screen in order. The
     * primary key is the pair SCREEN_NAME and SECTION_INDEX, so replacing a section at an existing
     * position overwrites it.
     */
    private enum PreferenceColumn implements Column {
        screenName("SCREEN_NAME", COLUMN_TYPE_TEXT, true),
        /**
         * Holds a timestamp, a rating or a name as text, depending on SCREEN_VALUE_STATUS;
         * readSections parses it back according to that status.
         */
        screenValue("SCREEN_VALUE", COLUMN_TYPE_TEXT, false),
        /**
         * Kind of section: 1 for shot date, 2 for upload date, 3 for rating and 0 for any other
         * grouping. insertSections writes these codes, getSections filters on them and
         * readSections decodes them.
         */
        screenValueStatus("SCREEN_VALUE_STATUS", COLUMN_TYPE_INT, false),
        itemCount("ITEM_COUNT",COLUMN_TYPE_INT, false),
        /**
         * Position of the section within its screen. insertSections numbers sections from 1, and
         * getSections sorts by this column in ascending order.
         */
        sectionIndex("SECTION_INDEX",COLUMN_TYPE_INT, true),
        /**
         * Only set for shot date sections. readSections shows the "non shot date" label when it is
         * 0 and a formatted date otherwise.
         */
        shotDateFlg("SHOT_DATE_FLG",COLUMN_TYPE_INT, false);

        private String columnName;
        private String type;
        private boolean isPk;

        PreferenceColumn(String columnName, String type, boolean isPk) {
            this.columnName = columnName;
            this.type = type;
            this.isPk = isPk;
        }

        @Override
        public boolean isPrimaryKey() {
            return isPk;
        }

        @Override
        public String getColumnName() {
            return columnName;
        }

        @Override
        public String getColumnDefinition() {
            // Fragment used inside CREATE TABLE, for example "SCREEN_NAME text".
            return columnName + " " + type;
        }
    }

    /**
     * getWritableDatabase runs onCreate for a new file, or onUpgrade for a file with an older
     * version, before it returns. The explicit onCreate call after it does nothing when tables
     * already exist, because createTables first checks isDatabaseEmpty. It only creates them when
     * the file holds no tables besides android_metadata, for example after an earlier create
     * failed.
     */
    public NisDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.database = getWritableDatabase();
        onCreate(this.database);
    }

    /**
     * Schema of the whole cache. The order of the constants is the order in which createTables
     * creates the tables and upgradeTables drops them, and each constant's column array keeps the
     * declared order of its enum.
     */
    private enum Table {

        Item("ITEM", ItemColumn.values()),
        ItemInfo("ITEM_INFO", ItemInfoColumn.values()),
        ThumbUrl("THUMB_URL", ThumbUrlColumn.values()),
        GroupAlbumItemMapping("GROUP_ALBUM_ITEM_MAPPING", GroupAlbumItemMappingColumn.values()),
        GroupAlbum("GROUP_ALBUM", GroupAlbumColumn.values()),
        RootLibrary("ROOT_LIBRARY", RootLibraryColumn.values()),
        AlbumRack("ALBUM_RACK", AlbumRackColumn.values()),
        AlbumRackThumbUrl("ALBUM_RACK_THUMB_URL", AlbumRackThumbUrlColumn.values()),
        AlbumItemMapping("ALBUM_ITEM_MAPPING", AlbumItemMappingColumn.values()),
        Album("ALBUM", AlbumColumn.values()),
        AlbumThumbUrl("ALBUM_THUMB_URL", AlbumThumbUrlColumn.values()),
        /**
         * The SECTION table takes its columns from PreferenceColumn rather than from an enum named
         * after the table.
         */
        Section("SECTION", PreferenceColumn.values());

        private Column[] columns;
        private String tableName;

        Table(String tableName, Column[] col) {
            this.tableName = tableName;
            this.columns = col;
        }

        /**
         * Builds the statement from the columns in order and then appends the key columns. For
         * GroupAlbumItemMapping this gives "create table GROUP_ALBUM_ITEM_MAPPING(GROUP_NAME
         * text,GROUP_VALUE text,ITEM_ID text,SORT_INDEX integer,primary
         * key(GROUP_NAME,GROUP_VALUE,ITEM_ID))".
         */
        public String createTableSql() {
            boolean hasPrimaryKey = false;
            List keyColumns = new ArrayList();
            StringBuilder sql = new StringBuilder("create table ");
            int i;
            sql.append(this.tableName).append("(");
            for (i = 0; i < this.columns.length; i++) {
                sql.append(this.columns[i].getColumnDefinition());
                // A comma goes only between definitions. The primary key clause brings its own
                // leading comma, so no trailing comma is left before it.
                if (this.columns.length - 1 > i) {
                    sql.append(",");
                }
                if (this.columns[i].isPrimaryKey()) {
                    keyColumns.add(this.columns[i].getColumnName());
                    hasPrimaryKey = true;
                }
            }
            // Tables with no key column, here ALBUM_RACK_THUMB_URL and ALBUM_THUMB_URL, get no
            // primary key clause. A replace into them can never overwrite a row and only inserts
            // one, which is why their writers delete the old rows first.
            if (hasPrimaryKey) {
                sql.append(",primary key(");
                for (i = 0; i < keyColumns.size(); i++) {
                    sql.append((String) keyColumns.get(i));
                    if (keyColumns.size() - 1 > i) {
                        sql.append(",");
                    }
                }
                sql.append(")");
            }
            sql.append(")");
            return sql.toString();
        }

        /**
         * IF EXISTS lets upgradeTables drop every table in the enum even if a file never had one
         * of them.
         */
        public String dropTableSql() {
            StringBuilder sql = new StringBuilder("DROP TABLE IF EXISTS ");
            sql.append(this.tableName);
            return sql.toString();
        }

        public String getTableName() {
            return this.tableName;
        }
    }

    /**
     * Contract shared by the column enums. It gives Table.createTableSql the definition of each
     * column and tells it which columns form the key; the writers also use getColumnName as the
     * ContentValues key.
     */
    public interface Column {
        boolean isPrimaryKey();
        String getColumnName();
        String getColumnDefinition();
    }

    /**
     * Columns of ITEM_INFO, the detail record of one item, keyed by ITEM_ID so there is at most
     * one row per item. readItemInfo reads them by ordinal, and getItemInfosWithThumbs depends on
     * ITEM_INFO.* coming first in its select list so that these ordinals still hold.
     */
    private enum ItemInfoColumn implements Column {
        itemId("ITEM_ID", COLUMN_TYPE_TEXT, true),
        itemType("ITEM_TYPE", COLUMN_TYPE_TEXT, false),
        nmsPara("NMS_PARA", COLUMN_TYPE_TEXT, false),
        voiceMemo("VOICE_MEMO", COLUMN_TYPE_TEXT, false),
        fileName("FILE_NAME", COLUMN_TYPE_TEXT, false),
        caption("CAPTION", COLUMN_TYPE_TEXT, false),
        captionFlg("CAPTION_FLG", COLUMN_TYPE_INT, false),
        duration("DURATION", COLUMN_TYPE_TEXT, false),
        shotDate("SHOT_DATE", COLUMN_TYPE_INT, false),
        shotDateFlg("SHOT_DATE_FLG", COLUMN_TYPE_INT, false),
        shotDateChangeFlg("SHOT_DATE_CHANGE_FLG", COLUMN_TYPE_INT, false),
        uploadDate("UPLOAD_DATE", COLUMN_TYPE_INT, false),
        fileSize("FILE_SIZE", COLUMN_TYPE_INT, false),
        nmsMovFileSize("NMS_MOV_FILE_SIZE", COLUMN_TYPE_INT, false),
        nmsMovHeight("NMS_MOV_HEIGTH", COLUMN_TYPE_INT, false),
        nmsMovWidth("NMS_MOV_WIDTH", COLUMN_TYPE_INT, false),
        resH("RES_H", COLUMN_TYPE_INT, false),
        resW("RES_W", COLUMN_TYPE_INT, false),
        orient("ORIENT", COLUMN_TYPE_INT, false),
        tag("TAG", COLUMN_TYPE_TEXT, false),
        comment("COMMENT", COLUMN_TYPE_TEXT, false),
        rating("RATING", COLUMN_TYPE_INT, false),
        view("VIEW", COLUMN_TYPE_TEXT, false),
        like("LIKE", COLUMN_TYPE_TEXT, false),
        address("ADDRESS", COLUMN_TYPE_TEXT, false),
        latitude("LATITUDE", COLUMN_TYPE_TEXT, false),
        dispLatitude("DISP_LATITUDE", COLUMN_TYPE_TEXT, false),
        longitude("LONGITUDE", COLUMN_TYPE_TEXT, false),
        dispLongitude("DISP_LONGITUDE", COLUMN_TYPE_TEXT, false),
        altitude("ALTITUDE", COLUMN_TYPE_TEXT, false),
        direction("DIRECTION", COLUMN_TYPE_TEXT, false),
        placeName("PLACE_NAME", COLUMN_TYPE_TEXT, false),
        make("MAKE", COLUMN_TYPE_TEXT, false),
        model("MODEL", COLUMN_TYPE_TEXT, false),
        modelUrl("MODEL_URL", COLUMN_TYPE_TEXT, false),
        lensName("LENS_NAME", COLUMN_TYPE_TEXT, false),
        dispLensName("DISP_LENS_NAME", COLUMN_TYPE_TEXT, false),
        lensUrl("LENS_URL", COLUMN_TYPE_TEXT, false),
        focalLength("FOCAL_LENGTH", COLUMN_TYPE_TEXT, false),
        orgFocalLength("ORG_FOCAL_LENGTH", COLUMN_TYPE_TEXT, false),
        fNumber("F_NUMBER", COLUMN_TYPE_TEXT, false),
        orgFNumber("ORG_F_NUMBER", COLUMN_TYPE_TEXT, false),
        exposureTime("EXPOSURE_TIME", COLUMN_TYPE_TEXT, false),
        orgExposureTime("ORG_EXPOSURE_TIME", COLUMN_TYPE_TEXT, false),
        exposureBiasValue("EXPOSURE_BIAS_VALUE", COLUMN_TYPE_TEXT, false),
        meteringMode("METERING_MODE", COLUMN_TYPE_TEXT, false),
        iso("ISO", COLUMN_TYPE_TEXT, false),
        flash("FLASH", COLUMN_TYPE_TEXT, false),
        whiteBalance("WHITE_BALANCE", COLUMN_TYPE_TEXT, false),
        activeDLighting("ACTIVE_D_LIGHTING", COLUMN_TYPE_TEXT, false),
        pcFullName("PC_FULL_NAME", COLUMN_TYPE_TEXT, false),
        pcBaseName("PC_BASE_NAME", COLUMN_TYPE_TEXT, false),
        pcQuickSetting("PC_QUICK_SETTING", COLUMN_TYPE_TEXT, false),
        digitalImageProgramMode("DIGITAL_IMAGE_PROGRAM_MODE", COLUMN_TYPE_TEXT, false),
        afAreaMode("AF_AREA_MODE", COLUMN_TYPE_TEXT, false),
        /**
         * Last column of the table. replaceItemInfos does not put it, so replacing a detail record
         * leaves it NULL until updateItemVideoUrl writes it again.
         */
        videoUrl("VIDEO_URL", COLUMN_TYPE_TEXT, false);

        private String columnName;
        private String type;
        private boolean isPk;

        ItemInfoColumn(String columnName, String type, boolean isPk) {
            this.columnName = columnName;
            this.type = type;
            this.isPk = isPk;
        }

        @Override
        public boolean isPrimaryKey() {
            return isPk;
        }

        @Override
        public String getColumnName() {
            return columnName;
        }

        @Override
        public String getColumnDefinition() {
            return columnName + " " + type;
        }
    }

    /**
     * Columns of ITEM, the short record of one item used for list cells, keyed by ITEM_ID.
     * replaceItem writes all sixteen columns; getItemInGroup joins this table first, so its
     * columns lead the joined row.
     */
    public enum ItemColumn implements Column {
        itemId("ITEM_ID", COLUMN_TYPE_TEXT, true),
        itemType("ITEM_TYPE", COLUMN_TYPE_TEXT, false),
        title("TITLE", COLUMN_TYPE_TEXT, false),
        captionFlg("CAPTION_FLG", COLUMN_TYPE_INT, false),
        nmsPara("NMS_PARA", COLUMN_TYPE_TEXT, false),
        latitude("LATITUDE", COLUMN_TYPE_TEXT, false),
        longitude("LONGITUDE", COLUMN_TYPE_TEXT, false),
        direction("DIRECTION", COLUMN_TYPE_TEXT, false),
        resH("RES_H", COLUMN_TYPE_INT, false),
        resW("RES_W", COLUMN_TYPE_INT, false),
        orient("ORIENT", COLUMN_TYPE_INT, false),
        shotDate("SHOT_DATE", COLUMN_TYPE_INT, false),
        uploadDate("UPLOAD_DATE", COLUMN_TYPE_INT, false),
        rating("RATING", COLUMN_TYPE_INT, false),
        fileExt("FILE_EXT", COLUMN_TYPE_TEXT, false),
        shotDateFlg("SHOT_DATE_FLG",COLUMN_TYPE_INT, false);

        private String columnName;
        private String type;
        private boolean isPk;

        ItemColumn(String columnName, String type, boolean isPk) {
            this.columnName = columnName;
            this.type = type;
            this.isPk = isPk;
        }

        @Override
        public boolean isPrimaryKey() {
            return isPk;
        }

        @Override
        public String getColumnName() {
            return columnName;
        }

        @Override
        public String getColumnDefinition() {
            return columnName + " " + type;
        }
    }

    /**
     * Columns of THUMB_URL, keyed by ITEM_ID, so replaceThumbUrl overwrites an item's one row.
     * Besides the ten URL columns the row holds resolution and orientation, which readThumbUrl
     * does not read back.
     */
    private enum ThumbUrlColumn implements Column {
        itemId("ITEM_ID", COLUMN_TYPE_TEXT, true),
        resH("RES_H", COLUMN_TYPE_INT, false),
        resW("RES_W", COLUMN_TYPE_INT, false),
        orient("ORIENT", COLUMN_TYPE_INT, false),
        url100100("URL_100_100", COLUMN_TYPE_TEXT, false),
        url160120("URL_160_120", COLUMN_TYPE_TEXT, false),
        url200200("URL_200_200", COLUMN_TYPE_TEXT, false),
        url300300("URL_300_300", COLUMN_TYPE_TEXT, false),
        url320240("URL_320_240", COLUMN_TYPE_TEXT, false),
        url640480("URL_640_480", COLUMN_TYPE_TEXT, false),
        url1024768("URL_1024_768", COLUMN_TYPE_TEXT, false),
        url16001200("URL_1600_1200", COLUMN_TYPE_TEXT, false),
        url19201080("URL_1920_1080", COLUMN_TYPE_TEXT, false),
        urlOriginalJpeg("URL_ORIGINAL_JPEG", COLUMN_TYPE_TEXT, false);

        private String columnName;
        private String type;
        private boolean isPk;

        ThumbUrlColumn(String columnName, String type, boolean isPk) {
            this.columnName = columnName;
            this.type = type;
            this.isPk = isPk;
        }

        @Override
        public boolean isPrimaryKey() {
            return isPk;
        }

        @Override
        public String getColumnName() {
            return columnName;
        }

        @Override
        public String getColumnDefinition() {
            return columnName + " " + type;
        }
    }

    /**
     * Columns of GROUP_ALBUM_ITEM_MAPPING, which links items to a group album. The key is group
     * name, group value and item id, so the same item may appear once per group, and writing it
     * again only moves its SORT_INDEX.
     */
    private enum GroupAlbumItemMappingColumn implements Column {
        groupName("GROUP_NAME", COLUMN_TYPE_TEXT, true),
        groupValue("GROUP_VALUE", COLUMN_TYPE_TEXT, true),
        itemId("ITEM_ID", COLUMN_TYPE_TEXT, true),
        /**
         * Position of the item within its group. It is not part of the key, and getItemInGroup
         * looks an item up by it.
         */
        sortIndex("SORT_INDEX", COLUMN_TYPE_INT, false);

        private String columnName;
        private String type;
        private boolean isPk;

        GroupAlbumItemMappingColumn(String columnName, String type, boolean isPk) {
            this.columnName = columnName;
            this.type = type;
            this.isPk = isPk;
        }

        @Override
        public boolean isPrimaryKey() {
            return isPk;
        }

        @Override
        public String getColumnName() {
            return columnName;
        }

        @Override
        public String getColumnDefinition() {
            return columnName + " " + type;
        }
    }

    /**
     * Columns of GROUP_ALBUM. The key also includes GROUP_MODE, so one group name and value can
     * have one row per mode; callers that do not give a mode use mode 0.
     */
    private enum GroupAlbumColumn implements Column {
        groupName("GROUP_NAME", COLUMN_TYPE_TEXT, true),
        groupValue("GROUP_VALUE", COLUMN_TYPE_TEXT, true),
        groupMode("GROUP_MODE", COLUMN_TYPE_INT, true),
        itemCount("ITEM_COUNT", COLUMN_TYPE_INT, false),
        sortBy("SORT_BY", COLUMN_TYPE_TEXT, false),
        sortOrder("SORT_ORDER", COLUMN_TYPE_TEXT, false),
        /**
         * 1 after replaceGroupAlbumsByMode or validateGroupAlbumByMode, 0 after the invalidate
         * methods; rows are flagged and never deleted by those calls.
         */
        validFlg("VALID_FLG", COLUMN_TYPE_INT, false);

        private String columnName;
        private String type;
        private boolean isPk;

        GroupAlbumColumn(String columnName, String type, boolean isPk) {
            this.columnName = columnName;
            this.type = type;
            this.isPk = isPk;
        }

        @Override
        public boolean isPrimaryKey() {
            return isPk;
        }

        @Override
        public String getColumnName() {
            return columnName;
        }

        @Override
        public String getColumnDefinition() {
            return columnName + " " + type;
        }
    }

    /**
     * Columns of ROOT_LIBRARY, the ordered top-level list. SORT_INDEX alone is the key, so each
     * position holds one entry. LIBRARY_TYPE 0 means the entry points to an album through
     * ALBUM_ID; any other value means it points to a rack through ALBUM_RACK_ID.
     */
    public enum RootLibraryColumn implements Column {
        libraryType("LIBRARY_TYPE", COLUMN_TYPE_INT, false),
        albumId("ALBUM_ID", COLUMN_TYPE_TEXT, false),
        albumRackId("ALBUM_RACK_ID", COLUMN_TYPE_TEXT, false),
        sortIndex("SORT_INDEX", COLUMN_TYPE_INT, true);

        private String columnName;
        private String type;
        private boolean isPk;

        RootLibraryColumn(String columnName, String type, boolean isPk) {
            this.columnName = columnName;
            this.type = type;
            this.isPk = isPk;
        }

        @Override
        public boolean isPrimaryKey() {
            return isPk;
        }

        @Override
        public String getColumnName() {
            return columnName;
        }

        @Override
        public String getColumnDefinition() {
            return columnName + " " + type;
        }
    }

    /**
     * Columns of ALBUM_RACK, keyed by rack id. readAlbumRack loads the rack's thumbnails only when
     * ALBUM_COUNT is above 0.
     */
    public enum AlbumRackColumn implements Column {
        albumRackId("ALBUM_RACK_ID", COLUMN_TYPE_TEXT, true),
        albumRackName("ALBUM_RACK_NAME", COLUMN_TYPE_TEXT, false),
        albumCount("ALBUM_COUNT", COLUMN_TYPE_INT, false),
        itemCount("ITEM_COUNT", COLUMN_TYPE_INT, false),
        validFlg("VALID_FLG", COLUMN_TYPE_INT, false);

        private String columnName;
        private String type;
        private boolean isPk;

        AlbumRackColumn(String columnName, String type, boolean isPk) {
            this.columnName = columnName;
            this.type = type;
            this.isPk = isPk;
        }

        @Override
        public boolean isPrimaryKey() {
            return isPk;
        }

        @Override
        public String getColumnName() {
            return columnName;
        }

        @Override
        public String getColumnDefinition() {
            return columnName + " " + type;
        }
    }

    /**
     * Columns of ALBUM_RACK_THUMB_URL. No column is a key, so a rack can hold several thumbnail
     * rows, kept in the order of SORT_INDEX, which insertAlbumRackThumbUrls numbers from 0.
     */
    public enum AlbumRackThumbUrlColumn implements Column {
        albumRackId("ALBUM_RACK_ID", COLUMN_TYPE_TEXT, false),
        resH("RES_H", COLUMN_TYPE_INT, false),
        resW("RES_W", COLUMN_TYPE_INT, false),
        orient("ORIENT", COLUMN_TYPE_INT, false),
        url100100("URL_100_100", COLUMN_TYPE_TEXT, false),
        url160120("URL_160_120", COLUMN_TYPE_TEXT, false),
        url200200("URL_200_200", COLUMN_TYPE_TEXT, false),
        url300300("URL_300_300", COLUMN_TYPE_TEXT, false),
        url320240("URL_320_240", COLUMN_TYPE_TEXT, false),
        url640480("URL_640_480", COLUMN_TYPE_TEXT, false),
        url1024768("URL_1024_768", COLUMN_TYPE_TEXT, false),
        url16001200("URL_1600_1200", COLUMN_TYPE_TEXT, false),
        url19201080("URL_1920_1080", COLUMN_TYPE_TEXT, false),
        urlOriginalJpeg("URL_ORIGINAL_JPEG", COLUMN_TYPE_TEXT, false),
        sortIndex("SORT_INDEX", COLUMN_TYPE_INT, false);

        private String columnName;
        private String type;
        private boolean isPk;

        AlbumRackThumbUrlColumn(String columnName, String type, boolean isPk) {
            this.columnName = columnName;
            this.type = type;
            this.isPk = isPk;
        }

        @Override
        public boolean isPrimaryKey() {
            return isPk;
        }

        @Override
        public String getColumnName() {
            return columnName;
        }

        @Override
        public String getColumnDefinition() {
            return columnName + " " + type;
        }
    }

    /**
     * Columns of ALBUM_ITEM_MAPPING, keyed by album id and item id. Re-adding an item to the same
     * album replaces its row and so its SORT_INDEX.
     */
    private enum AlbumItemMappingColumn implements Column {
        albumId("ALBUM_ID", COLUMN_TYPE_TEXT, true),
        itemId("ITEM_ID", COLUMN_TYPE_TEXT, true),
        sortIndex("SORT_INDEX", COLUMN_TYPE_INT, false);

        private String columnName;
        private String type;
        private boolean isPk;

        AlbumItemMappingColumn(String columnName, String type, boolean isPk) {
            this.columnName = columnName;
            this.type = type;
            this.isPk = isPk;
        }

        @Override
        public boolean isPrimaryKey() {
            return isPk;
        }

        @Override
        public String getColumnName() {
            return columnName;
        }

        @Override
        public String getColumnDefinition() {
            return columnName + " " + type;
        }
    }

    /**
     * Columns of ALBUM, keyed by album id. PARENT_ID links a child album to its parent; top-level
     * albums are those with a NULL or empty parent, as isAllAlbumsEmpty assumes.
     */
    public enum AlbumColumn implements Column {
        albumId("ALBUM_ID", COLUMN_TYPE_TEXT, true),
        albumName("ALBUM_NAME", COLUMN_TYPE_TEXT, false),
        parentId("PARENT_ID", COLUMN_TYPE_TEXT, false),
        albumType("ALBUM_TYPE", COLUMN_TYPE_INT, false),
        itemCount("ITEM_COUNT", COLUMN_TYPE_INT, false),
        sortBy("SORT_BY", COLUMN_TYPE_TEXT, false),
        sortOrder("SORT_ORDER", COLUMN_TYPE_TEXT, false),
        trackFlg("TRACK_FLG", COLUMN_TYPE_TEXT, false),
        thumbItemId("THUMB_ITEM_ID", COLUMN_TYPE_TEXT, false),
        validFlg("VALID_FLG", COLUMN_TYPE_INT, false),
        /**
         * Position among the albums of one parent, used for paging and lookups. It is only written
         * when replaceAlbum gets a non-null index, and a replace without it leaves the column
         * NULL.
         */
        sortIndex("SORT_INDEX", COLUMN_TYPE_INT, false);

        private String columnName;
        private String type;
        private boolean isPk;

        AlbumColumn(String columnName, String type, boolean isPk) {
            this.columnName = columnName;
            this.type = type;
            this.isPk = isPk;
        }

        @Override
        public boolean isPrimaryKey() {
            return isPk;
        }

        @Override
        public String getColumnName() {
            return columnName;
        }

        @Override
        public String getColumnDefinition() {
            return columnName + " " + type;
        }
    }

    /**
     * Columns of ALBUM_THUMB_URL, with no key, so an album can hold several ordered thumbnail
     * rows. replaceAlbum deletes them before inserting new ones to avoid duplicates.
     */
    public enum AlbumThumbUrlColumn implements Column {
        albumId("ALBUM_ID", COLUMN_TYPE_TEXT, false),
        resH("RES_H", COLUMN_TYPE_INT, false),
        resW("RES_W", COLUMN_TYPE_INT, false),
        orient("ORIENT", COLUMN_TYPE_INT, false),
        url100100("URL_100_100", COLUMN_TYPE_TEXT, false),
        url160120("URL_160_120", COLUMN_TYPE_TEXT, false),
        url200200("URL_200_200", COLUMN_TYPE_TEXT, false),
        url300300("URL_300_300", COLUMN_TYPE_TEXT, false),
        url320240("URL_320_240", COLUMN_TYPE_TEXT, false),
        url640480("URL_640_480", COLUMN_TYPE_TEXT, false),
        url1024768("URL_1024_768", COLUMN_TYPE_TEXT, false),
        url16001200("URL_1600_1200", COLUMN_TYPE_TEXT, false),
        url19201080("URL_1920_1080", COLUMN_TYPE_TEXT, false),
        urlOriginalJpeg("URL_ORIGINAL_JPEG", COLUMN_TYPE_TEXT, false),
        sortIndex("SORT_INDEX", COLUMN_TYPE_INT, false);

        private String columnName;
        private String type;
        private boolean isPk;

        AlbumThumbUrlColumn(String columnName, String type, boolean isPk) {
            this.columnName = columnName;
            this.type = type;
            this.isPk = isPk;
        }

        @Override
        public boolean isPrimaryKey() {
            return isPk;
        }

        @Override
        public String getColumnName() {
            return columnName;
        }

        @Override
        public String getColumnDefinition() {
            return columnName + " " + type;
        }
    }

    /**
     * Creates every table, but only when the file holds no tables of its own, so calling it on a
     * populated database does nothing. If one CREATE fails, that table is skipped and the rest are
     * still created, each in its own transaction.
     */
    public void createTables(SQLiteDatabase database) {
        if (isDatabaseEmpty(database)) {
            Table[] tables = Table.values();
            for (Table table : tables) {
                // Each table gets its own transaction, so one failed CREATE does not roll back the
                // tables created before it.
                database.beginTransaction();
                try {
                    database.execSQL(table.createTableSql());
                    database.setTransactionSuccessful();
                } catch (SQLiteException exception) {
                    // a table that cannot be created is skipped
                } finally {
                    database.endTransaction();
                }
            }
        }
    }

    /**
     * Removes the album row and then its thumbnail rows, which also notifies DataCache. Its item
     * mappings, child albums and root library entry stay.
     */
    public void deleteAlbum(String albumId) {
        String sql = String.format(Locale.US, "DELETE FROM %s WHERE %s = ?",
                Table.Album.getTableName(),
                NisDatabase.AlbumThumbUrlColumn.albumId.getColumnName());
        execDelete(sql, String.valueOf(albumId));
        deleteAlbumThumbUrls(albumId);
    }

    /**
     * Deletes only the direct children matched by PARENT_ID; grandchildren and the children's
     * thumbnail rows stay. String.valueOf turns a null id into the text "null", so nothing throws
     * and only rows holding that text match.
     */
    public void deleteChildAlbums(String parentId) {
        String sql = String.format(Locale.US, "DELETE FROM %s WHERE %s = ?",
                Table.Album.getTableName(),
                NisDatabase.AlbumColumn.parentId.getColumnName());
        execDelete(sql, String.valueOf(parentId));
    }

    /**
     * Removes only the links between the album and its items; the ITEM rows, which other albums or
     * groups may still reference, stay.
     */
    public void deleteAlbumItemMappings(String albumId) {
        String sql = String.format(Locale.US, "DELETE FROM %s WHERE %s = ?",
                Table.AlbumItemMapping.getTableName(),
                NisDatabase.AlbumItemMappingColumn.albumId.getColumnName());
        execDelete(sql, String.valueOf(albumId));
    }

    /**
     * Deletes the rack row only. Its rows in ALBUM_RACK_THUMB_URL and any root library entry
     * pointing to it stay.
     */
    public void deleteAlbumRack(String albumRackId) {
        String sql = String.format(Locale.US, "DELETE FROM %s WHERE %s = ?",
                Table.AlbumRack.getTableName(),
                NisDatabase.AlbumRackColumn.albumRackId.getColumnName());
        execDelete(sql, String.valueOf(albumRackId));
    }

    /**
     * Clears ALBUM and then ALBUM_THUMB_URL; mappings and root library entries stay.
     */
    public void deleteAllAlbums() {
        String sql = String.format(Locale.US, "DELETE FROM %s", Table.Album.getTableName());
        execDelete(sql);
        deleteAllAlbumThumbUrls();
    }

    public void deleteAllAlbumItemMappings() {
        String sql = String.format(Locale.US, "DELETE FROM %s", Table.AlbumItemMapping.getTableName());
        execDelete(sql);
    }

    /**
     * Clears ALBUM_RACK together with all rack thumbnails.
     */
    public void deleteAllAlbumRacks() {
        String sql = String.format(Locale.US, "DELETE FROM %s", Table.AlbumRack.getTableName());
        execDelete(sql);
        deleteAllAlbumRackThumbUrls();
    }

    /**
     * Swaps a screen's sections in one outer transaction. deleteSections and insertSections each
     * run nested inside it, so if the insert fails the delete is rolled back too and the old
     * sections remain.
     */
    public void replaceSections (String screenName, List<SectionItem> sections) {
        try {
            this.database.beginTransaction();

            deleteSections(screenName);
            insertSections(screenName, sections);

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * Only GROUP_ALBUM is cleared; the item mappings of the groups are removed separately by
     * deleteAllGroupAlbumItemMappings.
     */
    public void deleteAllGroupAlbums() {
        String sql = String.format(Locale.US, "DELETE FROM %s", Table.GroupAlbum.getTableName());
        execDelete(sql);
    }

    /**
     * Sorts in place by the numeric value of each group value and returns the same list; a null or
     * empty list is returned untouched. For values "3", "10" and "2" an ascending order gives 2,
     * 3, 10, whereas text order would give "10", "2", "3".
     */
    protected List<GroupAlbum> sortGroupAlbums(List<GroupAlbum> albums, final ViewType type) {
        if (albums != null) {
            if (albums.size() > 0) {
                Collections.sort(albums, new Comparator<GroupAlbum>() {
                    @Override
                    public int compare(GroupAlbum first,
                                       GroupAlbum second) {
                        // Long.valueOf throws NumberFormatException for a group value that is not
                        // an integer, so only lists of numeric values can be passed here.
                        Long key1 = Long.valueOf(first.getGroupValue());
                        Long key2 = Long.valueOf(second.getGroupValue());
                        // The direction comes from the view type's default order: Asc sorts
                        // ascending, any other order descending. It is looked up again on every
                        // comparison.
                        if (SortHelper.getDefaultSortOrder(type).equals(SortOrder.Asc)) {
                            return key1.compareTo(key2);
                        }

                        return key2.compareTo(key1);
                    }
                });
            }
        }

        return albums;
    }

    /**
     * Clears every group item link; the ITEM rows themselves stay.
     */
    public void deleteAllGroupAlbumItemMappings() {
        String sql = String.format(Locale.US, "DELETE FROM %s",
                Table.GroupAlbumItemMapping.getTableName());
        execDelete(sql);
    }

    /**
     * Renames one album in place. When no row has that id the update changes nothing and no error
     * is raised.
     */
    public void updateAlbumName(String albumId, String albumName) {
        try {
            this.database.beginTransaction();

            String whereClause =
                    NisDatabase.AlbumColumn.albumId.getColumnName() + " = ?";
            String[] whereArgs = new String[] { albumId };

            ContentValues values = new ContentValues();
            values.put(NisDatabase.AlbumColumn.albumName.getColumnName(),
                    albumName);

            this.database.update(Table.Album.getTableName(),
                    values, whereClause, whereArgs);

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * Only ITEM is cleared. THUMB_URL, ITEM_INFO and the mapping tables keep their rows, so
     * mappings may point to missing items until they are rewritten.
     */
    public void deleteAllItems() {
        String sql = String.format(Locale.US, "DELETE FROM %s", Table.Item.getTableName());
        execDelete(sql);
    }

    /**
     * Moves an album under another parent by rewriting PARENT_ID only; SORT_INDEX keeps the
     * position it had under the old parent.
     */
    public void updateAlbumParentId(String albumId, String parentId) {
        try {
            this.database.beginTransaction();

            String whereClause =
                    NisDatabase.AlbumColumn.albumId.getColumnName() + " = ?";
            String[] whereArgs = new String[] { albumId };
            ContentValues values = new ContentValues();
            values.put(NisDatabase.AlbumColumn.parentId.getColumnName(),
                    parentId);
            this.database.update(Table.Album.getTableName(),
                    values, whereClause, whereArgs);

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * Writes one album row and, when the album carries thumbnails, rewrites its thumbnail rows,
     * all in one transaction. The nested execDelete and insert transactions commit only if this
     * outer one succeeds.
     */
    public void replaceAlbum(Album album, Integer sortIndex) {
        try {
            ContentValues values;
            this.database.beginTransaction();

            values = new ContentValues();
            values.put(NisDatabase.AlbumColumn.albumId.getColumnName(), album.getAlbumId());
            values.put(NisDatabase.AlbumColumn.albumName.getColumnName(), album.getAlbumName());
            values.put(NisDatabase.AlbumColumn.parentId.getColumnName(), album.getParentId());
            values.put(NisDatabase.AlbumColumn.albumType.getColumnName(), album.getAlbumType());
            values.put(NisDatabase.AlbumColumn.itemCount.getColumnName(), album.getItemCount());
            values.put(NisDatabase.AlbumColumn.sortBy.getColumnName(), album.getSortBy());
            values.put(NisDatabase.AlbumColumn.sortOrder.getColumnName(), album.getSortOrder());
            values.put(NisDatabase.AlbumColumn.trackFlg.getColumnName(), album.getTrackFlg());
            values.put(NisDatabase.AlbumColumn.thumbItemId.getColumnName(), album.getThumbItemId());
            // Any album written here counts as valid again, which undoes an earlier
            // invalidateAlbum or invalidateAllRecords.
            values.put(NisDatabase.AlbumColumn.validFlg.getColumnName(), 1);
            // replace deletes the old row and inserts a new one, so a null index leaves SORT_INDEX
            // NULL rather than keeping the old position. replaceLibraries passes null.
            if (sortIndex != null) {
                values.put(NisDatabase.AlbumColumn.sortIndex.getColumnName(), sortIndex);
            }

            // Inserts the row, or replaces the one with the same ALBUM_ID.
            this.database.replace(Table.Album.getTableName(), null, values);

            // The thumbnail list must not be null. Thumbnails are only rewritten when it is
            // non-empty, so an empty list keeps the rows already stored; the delete comes first
            // because ALBUM_THUMB_URL has no key to replace on.
            if (!album.getThumbUrlList().isEmpty()) {
                deleteAlbumThumbUrls(album.getAlbumId());
                insertAlbumThumbUrls(album.getAlbumId(), album.getThumbUrlList());
            }

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * Writes one rack row, marked valid, and rewrites the rack's thumbnails, in one transaction.
     */
    public void replaceAlbumRack(AlbumRack rack) {
        try {
            this.database.beginTransaction();

            ContentValues values = new ContentValues();
            values.put(NisDatabase.AlbumRackColumn.albumRackId.getColumnName(), rack.getAlbumRackId());
            values.put(NisDatabase.AlbumRackColumn.albumRackName.getColumnName(), rack.getAlbumRackName());
            values.put(NisDatabase.AlbumRackColumn.albumCount.getColumnName(), rack.getAlbumCount());
            values.put(NisDatabase.AlbumRackColumn.itemCount.getColumnName(), rack.getItemCount());
            values.put(NisDatabase.AlbumRackColumn.validFlg.getColumnName(), 1);

            this.database.replace(Table.AlbumRack.getTableName(), null, values);

            // Unlike replaceAlbum, this tests only for null: an empty list deletes the rack's
            // stored thumbnails and inserts none.
            if (rack.getThumbUrlList() != null) {
                deleteAlbumRackThumbUrls(rack.getAlbumRackId());
                insertAlbumRackThumbUrls(rack.getAlbumRackId(), rack.getThumbUrlList());
            }

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * Clears all ITEM_INFO rows; ITEM and THUMB_URL stay.
     */
    public void deleteAllItemInfos() {
        String sql = String.format(Locale.US, "DELETE FROM %s", Table.ItemInfo.getTableName());
        execDelete(sql);
    }

    /**
     * Stored in an integer column, while readAlbum reads it back with getString, so callers get
     * the number as text.
     */
    public void updateAlbumType(String albumId, int albumType) {
        try {
            this.database.beginTransaction();

            String whereClause =
                    NisDatabase.AlbumColumn.albumId.getColumnName() + " = ?";
            String[] whereArgs = new String[] { albumId };

            ContentValues values = new ContentValues();
            values.put(NisDatabase.AlbumColumn.albumType.getColumnName(),
                    albumType);

            this.database.update(Table.Album.getTableName(),
                    values, whereClause, whereArgs);

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * Clears the top-level list only; the albums and racks it pointed to stay.
     */
    public void deleteAllRootLibraries() {
        String sql = String.format(Locale.US, "DELETE FROM %s", Table.RootLibrary.getTableName());
        execDelete(sql);

    }

    /**
     * The album is found by the list's key. The list's grouping goes into SORT_BY, its order into
     * SORT_ORDER, and its count replaces ITEM_COUNT.
     */
    public void updateAlbumSort(AlbumList albumList) {
        try {
            this.database.beginTransaction();

            String whereClause =
                    NisDatabase.AlbumColumn.albumId.getColumnName() + " = ?";
            String[] whereArgs = new String[] { albumList.getKey() };

            ContentValues values = new ContentValues();
            values.put(NisDatabase.AlbumColumn.sortBy.getColumnName(),
                    albumList.getGrouping().getValue());
            values.put(NisDatabase.AlbumColumn.sortOrder.getColumnName(),
                    albumList.getSortOrder().getValue());
            values.put(NisDatabase.AlbumColumn.itemCount.getColumnName(),
                    albumList.getCount());

            this.database.update(Table.Album.getTableName(),
                    values, whereClause, whereArgs);

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    public void deleteAllSections() {
        String sql = String.format(Locale.US, "DELETE FROM %s", Table.Section.getTableName());
        execDelete(sql);
    }

    /**
     * Writes the comment as given into ITEM_INFO only, without the HTML unescaping that
     * replaceItemInfos applies.
     */
    public void updateItemComment(String itemId, String comment) {
        try {
            this.database.beginTransaction();

            String whereClause =
                    NisDatabase.ItemInfoColumn.itemId.getColumnName() + " = ?";
            String[] whereArgs = new String[] { itemId };

            ContentValues values = new ContentValues();
            values.put(NisDatabase.ItemInfoColumn.comment.getColumnName(),
                    comment);

            this.database.update(Table.ItemInfo.getTableName(),
                    values, whereClause, whereArgs);

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * Clears every item thumbnail row, so queryThumbUrl returns null until replaceItem writes them
     * again.
     */
    public void deleteAllThumbUrls() {
        String sql = String.format(Locale.US, "DELETE FROM %s", Table.ThumbUrl.getTableName());
        execDelete(sql);
    }

    /**
     * Finds the group album by its value and by the mode ViewType.depthOf gives for the list's
     * type, then rewrites its name, sort settings and count.
     */
    public void updateGroupAlbum(AlbumList albumList) {
        try {
            this.database.beginTransaction();

            String whereClause =
                    NisDatabase.GroupAlbumColumn.groupValue.getColumnName() + " = ? AND " +
                            NisDatabase.GroupAlbumColumn.groupMode.getColumnName() + " = ?";
            int groupMode = ViewType.depthOf(albumList.getType());
            String[] whereArgs = new String[] {
                    albumList.getKey(), String.valueOf(groupMode)
            };

            ContentValues values = new ContentValues();
            values.put(NisDatabase.GroupAlbumColumn.groupName.getColumnName(),
                    albumList.getName());
            values.put(NisDatabase.GroupAlbumColumn.sortBy.getColumnName(),
                    albumList.getGrouping().getValue());
            values.put(NisDatabase.GroupAlbumColumn.sortOrder.getColumnName(),
                    albumList.getSortOrder().getValue());
            values.put(NisDatabase.GroupAlbumColumn.itemCount.getColumnName(),
                    albumList.getCount());

            this.database.update(Table.GroupAlbum.getTableName(),
                    values, whereClause, whereArgs);

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * Marks every rack, album and group album as invalid in one transaction, keeping all the rows.
     * Rows become valid again when replaced or validated, and the isAlbumEmpty checks count those
     * still at 0.
     */
    public void invalidateAllRecords() {
        try {
            this.database.beginTransaction();

            ContentValues albumRackValues = new ContentValues();
            albumRackValues.put(NisDatabase.AlbumRackColumn.validFlg.getColumnName(), 0);
            this.database.update(Table.AlbumRack.getTableName(), albumRackValues, null, null);

            ContentValues albumValues = new ContentValues();
            albumValues.put(NisDatabase.AlbumColumn.validFlg.getColumnName(), 0);
            this.database.update(Table.Album.getTableName(), albumValues, null, null);

            ContentValues groupAlbumValues = new ContentValues();
            groupAlbumValues.put(NisDatabase.GroupAlbumColumn.validFlg.getColumnName(), 0);
            this.database.update(Table.GroupAlbum.getTableName(), groupAlbumValues, null, null);

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * Links each item to the album at consecutive positions starting from the given index and also
     * stores the item and its thumbnail, all in one transaction.
     */
    public void replaceAlbumItems(String albumId, List<Item> items, int index) {
        try {
            this.database.beginTransaction();

            for (Item item : items) {
                ContentValues AlbumItemMappingvalues = new ContentValues();
                AlbumItemMappingvalues.put(NisDatabase.AlbumItemMappingColumn.albumId.getColumnName(), albumId);
                AlbumItemMappingvalues.put(NisDatabase.AlbumItemMappingColumn.itemId.getColumnName(), item.getItemId());
                // A page starting at index 300 with three items stores positions 300, 301 and 302;
                // the local copy is incremented, so the caller's index does not change.
                AlbumItemMappingvalues.put(NisDatabase.AlbumItemMappingColumn.sortIndex.getColumnName(), index);
                this.database.replace(Table.AlbumItemMapping.getTableName(), null, AlbumItemMappingvalues);

                // replaceItem opens no transaction of its own, so the item and thumbnail writes
                // commit or roll back with the mapping rows.
                replaceItem(item);

                index++;
            }

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * The group name is bound as an argument and the mode is formatted into the statement with %d.
     * Only GROUP_ALBUM rows go; the matching item mappings stay.
     */
    public void deleteGroupAlbums(String groupName, int groupMode) {
        String sql = String.format(Locale.US, "DELETE FROM %s WHERE %s = ? AND %s = %d",
                Table.GroupAlbum.getTableName(),
                NisDatabase.GroupAlbumColumn.groupName.getColumnName(),
                NisDatabase.GroupAlbumColumn.groupMode.getColumnName(), groupMode);
        execDelete(sql, String.valueOf(groupName));
    }

    /**
     * Flags one album as invalid without deleting it; validateAlbum or replaceAlbum sets the flag
     * back.
     */
    public void invalidateAlbum(String albumId) {
        try {
            this.database.beginTransaction();

            String whereClause =
                    NisDatabase.AlbumColumn.albumId.getColumnName() + " = ?";
            String[] whereArgs = new String[] { albumId };
            ContentValues values = new ContentValues();
            values.put(NisDatabase.AlbumColumn.validFlg.getColumnName(), 0);
            this.database.update(Table.Album.getTableName(), values, whereClause, whereArgs);

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * Deletes the ITEM rows of every item mapped to the album, even if other albums or groups also
     * map them. The mapping rows and the items' thumbnail and detail rows stay.
     */
    public void deleteItemsInAlbum(String albumId) {
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM ");
        sql.append(Table.Item.getTableName());
        sql.append(" WHERE ");
        sql.append(NisDatabase.ItemColumn.itemId.getColumnName());
        sql.append(" IN (SELECT ");
        sql.append(NisDatabase.AlbumItemMappingColumn.itemId.getColumnName());
        sql.append(" FROM ");
        sql.append(Table.AlbumItemMapping.getTableName());
        sql.append(" WHERE ");
        sql.append(NisDatabase.AlbumItemMappingColumn.albumId.getColumnName());
        sql.append(" = ?)");
        execDelete(sql.toString(), String.valueOf(albumId));
    }

    /**
     * Flags one rack as invalid without deleting it; replaceAlbumRack sets the flag back to 1.
     */
    public void invalidateAlbumRack(String albumRackId) {
        try {
            this.database.beginTransaction();

            String whereClause =
                    NisDatabase.AlbumRackColumn.albumRackId.getColumnName() + " = ?";
            String[] whereArgs = new String[] { albumRackId };
            ContentValues values = new ContentValues();
            values.put(NisDatabase.AlbumRackColumn.validFlg.getColumnName(), 0);
            this.database.update(Table.AlbumRack.getTableName(),
                    values, whereClause, whereArgs);

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * Removes all sections of one screen, whatever their kind.
     */
    public void deleteSections(String screenName) {
        String sql = String.format(Locale.US, "DELETE FROM %s" +
                        " WHERE %s = ?",
                Table.Section.getTableName(),
                NisDatabase.PreferenceColumn.screenName.getColumnName());
        execDelete(sql, String.valueOf(screenName));
    }

    /**
     * Flags every group album with this name as invalid, across all values and modes.
     */
    public void invalidateGroupAlbum(String groupName) {
        try {
            this.database.beginTransaction();

            String whereClause =
                    NisDatabase.GroupAlbumColumn.groupName.getColumnName() + " = ?";
            String[] whereArgs = new String[] { groupName };
            ContentValues values = new ContentValues();
            values.put(NisDatabase.GroupAlbumColumn.validFlg.getColumnName(), 0);
            this.database.update(Table.GroupAlbum.getTableName(), values, whereClause, whereArgs);

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * Drops every table in the enum, but only when the database holds tables. A failed DROP is
     * skipped, and the loop ends by returning once the index reaches the table count.
     */
    public void upgradeTables(SQLiteDatabase db) {
        if (!isDatabaseEmpty(db)) {
            Table[] tables = Table.values();
            int tableCount = tables.length;
            // The loop has no condition of its own; the return inside it is its only exit.
            for (int i = 0; ; i++) {
                if (i >= tableCount) {
                    return;
                }
                Table table = tables[i];

                db.beginTransaction();
                try {
                    db.execSQL(table.dropTableSql());
                    db.setTransactionSuccessful();
                } catch (SQLiteException exception) {
                    // a table that cannot be dropped is skipped
                }
                finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Matches one group value in one mode; rows with the same value in other modes keep their
     * flag.
     */
    public void invalidateGroupAlbumByMode(String groupValue, int groupMode) {
        try {
            this.database.beginTransaction();

            String whereClause =
                    NisDatabase.GroupAlbumColumn.groupValue.getColumnName() + " = ? AND " +
                            NisDatabase.GroupAlbumColumn.groupMode.getColumnName() + " = ?";
            String[] whereArgs = new String[] { groupValue, String.valueOf(groupMode) };

            ContentValues values = new ContentValues();
            values.put(NisDatabase.GroupAlbumColumn.validFlg.getColumnName(), 0);
            this.database.update(Table.GroupAlbum.getTableName(),
                    values, whereClause, whereArgs);

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * Returns null when no album has the id. The thumbnails are loaded inside readAlbum through a
     * nested read transaction.
     */
    public Album getAlbum(String albumId) {
        String sql = String.format(Locale.US,"SELECT * FROM %s WHERE %s = ?",
                Table.Album.getTableName(),
                NisDatabase.AlbumColumn.albumId.getColumnName());
        Cursor cursor = null;
        Album album = null;
        try {
            this.database.beginTransaction();
            cursor = this.database.rawQuery(sql, new String[] { String.valueOf(albumId) });

            // ALBUM_ID is the key, so at most one row comes back; the loop keeps the last row it
            // reads.
            while (cursor.moveToNext()) {
                album = readAlbum(cursor);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }

        return album;
    }

    /**
     * Like invalidateAllRecords but leaves group albums untouched.
     */
    public void invalidateAllAlbums() {
        try {
            this.database.beginTransaction();

            ContentValues albumRackValues = new ContentValues();
            albumRackValues.put(NisDatabase.AlbumRackColumn.validFlg.getColumnName(), 0);
            this.database.update(Table.AlbumRack.getTableName(), albumRackValues, null, null);

            ContentValues albumValues = new ContentValues();
            albumValues.put(NisDatabase.AlbumColumn.validFlg.getColumnName(), 0);
            this.database.update(Table.Album.getTableName(), albumValues, null, null);

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * One page of the direct children of a parent, ordered by SORT_INDEX. In SQLite's ascending
     * order, rows with a NULL SORT_INDEX come first.
     */
    public List<AlbumList> getChildAlbums(String parentId, int offset) {
        String sql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = ? ORDER BY %s ASC LIMIT %s OFFSET %s",
                Table.Album.getTableName(),
                NisDatabase.AlbumColumn.parentId.getColumnName(),
                NisDatabase.AlbumColumn.sortIndex.getColumnName(), String.valueOf(NisDatabase.LIMIT),
                String.valueOf(offset));
        Cursor cursor = null;
        List<AlbumList> childAlbums = null;
        try {
            this.database.beginTransaction();
            cursor = this.database.rawQuery(sql, new String[] { String.valueOf(parentId) });
            childAlbums = readAlbums(cursor);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }

        return childAlbums;
    }

    /**
     * Writes the same orientation to ITEM and ITEM_INFO in one transaction, reusing the id
     * argument for both updates. A numeric string turns into a number in these integer columns.
     */
    public void updateItemOrient(String itemId, String orient) {
        try {
            this.database.beginTransaction();

            String whereClause =
                    NisDatabase.ItemColumn.itemId.getColumnName() + " = ?";
            String[] whereArgs = new String[] { itemId };
            ContentValues ItemValues = new ContentValues();
            ItemValues.put(NisDatabase.ItemColumn.orient.getColumnName(), orient);
            this.database.update(Table.Item.getTableName(), ItemValues, whereClause, whereArgs);

            String ItemInfoClause =
                    NisDatabase.ItemInfoColumn.itemId.getColumnName() + " = ?";
            ContentValues ItemInfoValues = new ContentValues();
            ItemInfoValues.put(NisDatabase.ItemInfoColumn.orient.getColumnName(), orient);
            this.database.update(Table.ItemInfo.getTableName(), ItemInfoValues, ItemInfoClause, whereArgs);

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * SORT_INDEX is compared with a quoted literal, which SQLite converts through the column's
     * integer affinity, so '5' matches 5. If several children share the index, the last row read
     * wins; null is returned when none match.
     */
    public AlbumList getAlbumBySortIndex(String parentId, int sortIndex) {
        String sql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = ? AND %s = '%s'",
                Table.Album.getTableName(),
                NisDatabase.AlbumColumn.parentId.getColumnName(),
                NisDatabase.AlbumColumn.sortIndex.getColumnName(), String.valueOf(sortIndex));

        Cursor cursor = null;
        AlbumList childAlbument = null;
        try {
            this.database.beginTransaction();
            cursor = this.database.rawQuery(sql, new String[] { String.valueOf(parentId) });

            while (cursor.moveToNext()) {
                childAlbument = new AlbumList(ViewType.Album, readAlbum(cursor));
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }

        return childAlbument;
    }

    /**
     * Sets the shot date and raises SHOT_DATE_FLG to 1 in ITEM_INFO only; the ITEM row keeps its
     * old date. "IN (?)" with one argument matches the same rows as "= ?".
     */
    public void updateItemShotDate(String itemId, long shotDate) {
        try {
            this.database.beginTransaction();

            String whereClause =
                    NisDatabase.ItemInfoColumn.itemId.getColumnName() + " IN (?)";
            String[] whereArgs = new String[] {itemId};
            ContentValues values = new ContentValues();
            values.put(NisDatabase.ItemInfoColumn.shotDate.getColumnName(), shotDate);
            values.put(NisDatabase.ItemInfoColumn.shotDateFlg.getColumnName(), 1);
            this.database.update(Table.ItemInfo.getTableName(), values, whereClause, whereArgs);

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * Returns null when the rack id is unknown. Thumbnails are loaded by readAlbumRack when the
     * rack holds albums.
     */
    public AlbumRack getAlbumRack(String albumRackId) {
        String sql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = ?",
                Table.AlbumRack.getTableName(),
                NisDatabase.AlbumRackColumn.albumRackId.getColumnName());
        Cursor cursor = null;
        AlbumRack albumRack = null;
        try {
            this.database.beginTransaction();
            cursor = this.database.rawQuery(sql, new String[] { String.valueOf(albumRackId) });

            while (cursor.moveToNext()) {
                albumRack = readAlbumRack(cursor);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }

        return albumRack;
    }

    /**
     * Sets one album's flag back to 1 without touching its other columns.
     */
    public void validateAlbum(String albumId) {
        try {
            this.database.beginTransaction();

            String whereClause =
                    NisDatabase.AlbumColumn.albumId.getColumnName() + " = ?";
            String[] whereArgs = new String[] { albumId };
            ContentValues values = new ContentValues();
            values.put(NisDatabase.AlbumColumn.validFlg.getColumnName(), 1);
            this.database.update(Table.Album.getTableName(), values, whereClause, whereArgs);

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * Called by SQLiteOpenHelper for a new file and by the constructor; createTables makes repeat
     * calls harmless.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Returning here keeps the tables when the stored version is not older.
        if (newVersion <= oldVersion){
            return;
        }
        // The drops must come first: createTables only runs when the file is empty, so it would do
        // nothing on the old tables. If any drop fails, the file is not empty and no table is
        // created again.
        upgradeTables(db);
        createTables(db);
    }

    /**
     * Every per-rack thumbnail delete drops the cached info of that folder list in DataCache
     * (album thumbnails use the album list type). deleteAllAlbumRackThumbUrls drops none.
     */
    private void deleteAlbumRackThumbUrls(String albumRackId) {
        String sql = String.format(Locale.US, "DELETE FROM %s WHERE %s = ?",
                Table.AlbumRackThumbUrl.getTableName(),
                NisDatabase.AlbumRackThumbUrlColumn.albumRackId.getColumnName());
        execDelete(sql, String.valueOf(albumRackId));

        BaseListItem noticeData = BaseListItem.createForType(65547, albumRackId);
        DataCache.updateItem(noticeData);
    }

    /**
     * Every per-album thumbnail delete drops the cached info of that album list in DataCache once
     * the rows are gone. That includes the delete replaceAlbum runs before rewriting thumbnails.
     * deleteAllAlbumThumbUrls drops none.
     */
    public void deleteAlbumThumbUrls(String albumId) {
        String sql = String.format(Locale.US, "DELETE FROM %s WHERE %s = ?",
                Table.AlbumThumbUrl.getTableName(),
                NisDatabase.AlbumThumbUrlColumn.albumId.getColumnName());
        execDelete(sql, String.valueOf(albumId));

        BaseListItem noticeData = BaseListItem.createForType(65548, albumId);
        DataCache.updateItem(noticeData);
    }

    private void deleteAllAlbumRackThumbUrls() {
        String sql = String.format(Locale.US, "DELETE FROM %s",
                Table.AlbumRackThumbUrl.getTableName());
        execDelete(sql);
    }

    private void deleteAllAlbumThumbUrls() {
        String sql = String.format(Locale.US, "DELETE FROM %s",
                Table.AlbumThumbUrl.getTableName());
        execDelete(sql);
    }

    /**
     * Runs one DELETE with string arguments in its own transaction, which nests inside any
     * transaction the caller holds. The statement is closed even when it fails.
     */
    private void execDelete(String sql, String... bindArgs) {
        try {
            this.database.beginTransaction();

            SQLiteStatement statment = this.database.compileStatement(sql);
            try {
                // Called without arguments, the array is empty and nothing is bound. Every
                // argument is bound as text, so a null element cannot be bound; callers pass
                // String.valueOf of their ids, which yields "null" instead.
                statment.bindAllArgsAsStrings(bindArgs);
                statment.executeUpdateDelete();
            } finally {
                statment.close();
            }

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * Counts the tables in sqlite_master and reports empty when there are none. COUNT() always
     * returns exactly one row.
     */
    private boolean isDatabaseEmpty(SQLiteDatabase db) {
        boolean empty = false;
        // android_metadata is created by the Android framework in every database, so it is
        // excluded.
        String sql = "SELECT COUNT() AS count FROM sqlite_master WHERE TYPE = 'table' AND NAME <> 'android_metadata'";
        Cursor cursor = db.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                int tableCount = cursor.getInt(cursor.getColumnIndex("count"));
                if (tableCount == 0) {
                    empty = true;
                }
            }

            return empty;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads the type from the root library row by ordinal; 0 marks an album entry and any other
     * value a rack entry.
     */
    private boolean isRootLibraryAlbum(Cursor cursor) {
        int libraryType = cursor.getInt(NisDatabase.RootLibraryColumn.libraryType.ordinal());
        if (libraryType == 0) {
            return true;
        }

        return false;
    }

    /**
     * Gives the start of the period named by the notation when isLatest is true, and the start of
     * the following period when it is false; getGroupAlbumsInRange uses the two as inclusive lower
     * and exclusive upper bounds. Year lists expect "Y", month lists "Y/M"; other view types, or a
     * month notation without "/", give null. Integer.parseInt throws for non-numeric parts.
     */
    private Calendar buildDateRangeBound(ViewType viewType,
                                         String notation,
                                         boolean isLatest) {
        GregorianCalendar cal = DateUtil.newUtcCalendar();
        switch (viewType) {
            case ShotYearDateList:
            case NonshotYearDateList:
                // January 1 of the year; the false case then adds a year, giving January 1 of the
                // next year.
                cal.set(Calendar.YEAR, Integer.parseInt(notation));
                cal.set(Calendar.MONTH, Calendar.JANUARY);
                cal.set(Calendar.DATE, 1);
                if (!isLatest) {
                    cal.add(Calendar.YEAR, 1);
                }
                break;
            case ShotYearMonthDateList:
            case NonshotYearMonthDateList:
                // Without the separator a month cannot be read, so null tells
                // getGroupAlbumsInRange to return null.
                if (!notation.contains("/")) {
                    return null;
                }

                String[] ymSplitted = notation.split("/");
                int year = Integer.parseInt(ymSplitted[0]);
                int month = Integer.parseInt(ymSplitted[1]);
                cal.set(Calendar.YEAR, year);
                // Calendar months count from 0, so month 1 in the notation becomes JANUARY.
                cal.set(Calendar.MONTH, month - 1);
                cal.set(Calendar.DATE, 1);
                if (!isLatest) {
                    // Calendar.add carries over the year, so "Y/12" gives January 1 of Y+1 as the
                    // upper bound.
                    cal.add(Calendar.MONTH, 1);
                }
                break;
            default:
                return null;
        }

        // Clears the time of day the calendar may carry, so each bound falls exactly at midnight.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal;
    }

    /**
     * Maps the current cursor row to an Album, reading columns by AlbumColumn ordinal, so the
     * cursor must come from SELECT * on ALBUM. SORT_INDEX is not read.
     */
    private Album readAlbum(Cursor cursor){
        Album album = null;
        album = new Album();
        album.setAlbumId(cursor.getString(NisDatabase.AlbumColumn.albumId.ordinal()));
        album.setAlbumName(cursor.getString(NisDatabase.AlbumColumn.albumName.ordinal()));
        album.setParentId(cursor.getString(NisDatabase.AlbumColumn.parentId.ordinal()));
        album.setAlbumType(cursor.getString(NisDatabase.AlbumColumn.albumType.ordinal()));
        album.setItemCount(cursor.getInt(NisDatabase.AlbumColumn.itemCount.ordinal()));
        album.setSortBy(cursor.getString(NisDatabase.AlbumColumn.sortBy.ordinal()));
        album.setSortOrder(cursor.getString(NisDatabase.AlbumColumn.sortOrder.ordinal()));
        album.setTrackFlg(cursor.getString(NisDatabase.AlbumColumn.trackFlg.ordinal()));
        album.setItemCount(cursor.getInt(NisDatabase.AlbumColumn.itemCount.ordinal()));
        album.setThumbItemId(cursor.getString(NisDatabase.AlbumColumn.thumbItemId.ordinal()));
        album.setValidFlg(cursor.getInt(NisDatabase.AlbumColumn.validFlg.ordinal()));

        // Thumbnails are queried only for albums with items. A null result, meaning no rows,
        // leaves the Album's own default list in place.
        if (album.getItemCount() > 0) {
            List<ThumbUrl> thumbUrls = queryAlbumThumbUrls(album.getAlbumId());
            if (thumbUrls != null) {
                album.setThumbUrlList(thumbUrls);
            }
        }

        return album;
    }

    /**
     * Reads every remaining row of the cursor, wrapping each album as an Album view-type list; an
     * empty cursor yields an empty list, never null.
     */
    private List<AlbumList> readAlbums(Cursor cursor){
        List<AlbumList> albums = new ArrayList<AlbumList>();
        while (cursor.moveToNext()) {
            AlbumList listItem = new AlbumList(ViewType.Album, readAlbum(cursor));
            albums.add(listItem);
        }

        return albums;
    }

    /**
     * Maps a SELECT * row of ALBUM_RACK by ordinal. Unlike albums, a rack's thumbnails are loaded
     * when it holds albums, not items.
     */
    private AlbumRack readAlbumRack(Cursor cursor) {
        AlbumRack rack = new AlbumRack();
        rack.setAlbumRackId(cursor.getString(NisDatabase.AlbumRackColumn.albumRackId.ordinal()));
        rack.setAlbumRackName(cursor.getString(NisDatabase.AlbumRackColumn.albumRackName.ordinal()));
        rack.setAlbumCount(cursor.getInt(NisDatabase.AlbumRackColumn.albumCount.ordinal()));
        rack.setItemCount(cursor.getInt(NisDatabase.AlbumRackColumn.itemCount.ordinal()));
        rack.setValidFlg(cursor.getInt(NisDatabase.AlbumRackColumn.validFlg.ordinal()));

        if (rack.getAlbumCount() > 0) {
            List<ThumbUrl> thumbUrl = getAlbumRackThumbUrls(rack.getAlbumRackId());
            if (thumbUrl != null) {
                rack.setThumbUrlList(thumbUrl);
            }
        }

        return rack;
    }

    /**
     * Collects every row of a rack thumbnail query in cursor order, and returns null instead of an
     * empty list when there are none. SORT_INDEX only orders the query and is not copied.
     */
    private List<ThumbUrl> readAlbumRackThumbUrls(Cursor cursor) {
        List<ThumbUrl> thumbUrls = new ArrayList<ThumbUrl>();
        while (cursor.moveToNext()) {
            ThumbUrl thumbUrl = new ThumbUrl();
            thumbUrl.setResH(cursor.getInt(NisDatabase.AlbumRackThumbUrlColumn.resH.ordinal()));
            thumbUrl.setResW(cursor.getInt(NisDatabase.AlbumRackThumbUrlColumn.resW.ordinal()));
            thumbUrl.setOrient(cursor.getInt(NisDatabase.AlbumRackThumbUrlColumn.orient.ordinal()));
            thumbUrl.setUrl100100(cursor.getString(NisDatabase.AlbumRackThumbUrlColumn.url100100.ordinal()));
            thumbUrl.setUrl160120(cursor.getString(NisDatabase.AlbumRackThumbUrlColumn.url160120.ordinal()));
            thumbUrl.setUrl200200(cursor.getString(NisDatabase.AlbumRackThumbUrlColumn.url200200.ordinal()));
            thumbUrl.setUrl300300(cursor.getString(NisDatabase.AlbumRackThumbUrlColumn.url300300.ordinal()));
            thumbUrl.setUrl320240(cursor.getString(NisDatabase.AlbumRackThumbUrlColumn.url320240.ordinal()));
            thumbUrl.setUrl640480(cursor.getString(NisDatabase.AlbumRackThumbUrlColumn.url640480.ordinal()));
            thumbUrl.setUrl1024768(cursor.getString(NisDatabase.AlbumRackThumbUrlColumn.url1024768.ordinal()));
            thumbUrl.setUrl16001200(cursor.getString(NisDatabase.AlbumRackThumbUrlColumn.url16001200.ordinal()));
            thumbUrl.setUrl19201080(cursor.getString(NisDatabase.AlbumRackThumbUrlColumn.url19201080.ordinal()));
            thumbUrl.setUrlOriginalJpeg(cursor.getString(NisDatabase.AlbumRackThumbUrlColumn.urlOriginalJpeg.ordinal()));

            thumbUrls.add(thumbUrl);
        }
        if (thumbUrls.size() > 0) {
            return thumbUrls;
        }
        return null;
    }

    /**
     * Same mapping as the rack version but for ALBUM_THUMB_URL ordinals; returns null when the
     * album has no thumbnail rows.
     */
    private List<ThumbUrl> readAlbumThumbUrls(Cursor cursor) {
        List<ThumbUrl> thumbUrls = new ArrayList<ThumbUrl>();
        while (cursor.moveToNext()) {
            ThumbUrl thumbUrl = new ThumbUrl();
            thumbUrl.setResH(cursor.getInt(NisDatabase.AlbumThumbUrlColumn.resH.ordinal()));
            thumbUrl.setResW(cursor.getInt(NisDatabase.AlbumThumbUrlColumn.resW.ordinal()));
            thumbUrl.setOrient(cursor.getInt(NisDatabase.AlbumThumbUrlColumn.orient.ordinal()));
            thumbUrl.setUrl100100(cursor.getString(NisDatabase.AlbumThumbUrlColumn.url100100.ordinal()));
            thumbUrl.setUrl160120(cursor.getString(NisDatabase.AlbumThumbUrlColumn.url160120.ordinal()));
            thumbUrl.setUrl200200(cursor.getString(NisDatabase.AlbumThumbUrlColumn.url200200.ordinal()));
            thumbUrl.setUrl300300(cursor.getString(NisDatabase.AlbumThumbUrlColumn.url300300.ordinal()));
            thumbUrl.setUrl320240(cursor.getString(NisDatabase.AlbumThumbUrlColumn.url320240.ordinal()));
            thumbUrl.setUrl640480(cursor.getString(NisDatabase.AlbumThumbUrlColumn.url640480.ordinal()));
            thumbUrl.setUrl1024768(cursor.getString(NisDatabase.AlbumThumbUrlColumn.url1024768.ordinal()));
            thumbUrl.setUrl16001200(cursor.getString(NisDatabase.AlbumThumbUrlColumn.url16001200.ordinal()));
            thumbUrl.setUrl19201080(cursor.getString(NisDatabase.AlbumThumbUrlColumn.url19201080.ordinal()));
            thumbUrl.setUrlOriginalJpeg(cursor.getString(NisDatabase.AlbumThumbUrlColumn.urlOriginalJpeg.ordinal()));
            thumbUrls.add(thumbUrl);
        }
        if (thumbUrls.size() > 0) {
            return thumbUrls;
        }
        return null;
    }

    /**
     * Reads every ITEM_INFO column by ordinal. It works for a plain SELECT * and for the join in
     * getItemInfosWithThumbs, because ITEM_INFO's columns come first in both.
     */
    private ItemInfo readItemInfo(Cursor cursor) {
        ItemInfo itemInfo = new ItemInfo();
        itemInfo.setItemId(cursor.getString(ItemInfoColumn.itemId.ordinal()));
        itemInfo.setItemType(cursor.getString(ItemInfoColumn.itemType.ordinal()));
        itemInfo.setNmsPara(cursor.getString(ItemInfoColumn.nmsPara.ordinal()));
        itemInfo.setVoiceMemo(cursor.getString(ItemInfoColumn.voiceMemo.ordinal()));
        itemInfo.setFileName(cursor.getString(ItemInfoColumn.fileName.ordinal()));
        itemInfo.setCaption(cursor.getString(ItemInfoColumn.caption.ordinal()));
        itemInfo.setCaptionFlg(cursor.getInt(ItemInfoColumn.captionFlg.ordinal()));
        itemInfo.setDuration(cursor.getString(ItemInfoColumn.duration.ordinal()));
        // Dates are read as long, since int could not hold a millisecond timestamp.
        itemInfo.setShotDate(cursor.getLong(ItemInfoColumn.shotDate.ordinal()));
        itemInfo.setShotDateFlg(cursor.getInt(ItemInfoColumn.shotDateFlg.ordinal()));
        itemInfo.setShotDateChangeFlg(cursor.getInt(ItemInfoColumn.shotDateChangeFlg.ordinal()));
        itemInfo.setUploadDate(cursor.getLong(ItemInfoColumn.uploadDate.ordinal()));
        itemInfo.setFileSize(cursor.getInt(ItemInfoColumn.fileSize.ordinal()));
        itemInfo.setNmsMovFileSize(cursor.getInt(ItemInfoColumn.nmsMovFileSize.ordinal()));
        itemInfo.setNmsMovHeight(cursor.getInt(ItemInfoColumn.nmsMovHeight.ordinal()));
        itemInfo.setNmsMovWidth(cursor.getInt(ItemInfoColumn.nmsMovWidth.ordinal()));
        itemInfo.setResH(cursor.getInt(ItemInfoColumn.resH.ordinal()));
        itemInfo.setResW(cursor.getInt(ItemInfoColumn.resW.ordinal()));
        itemInfo.setOrient(cursor.getInt(ItemInfoColumn.orient.ordinal()));
        itemInfo.setTag(cursor.getString(ItemInfoColumn.tag.ordinal()));
        itemInfo.setComment(cursor.getString(ItemInfoColumn.comment.ordinal()));
        itemInfo.setRating(cursor.getInt(ItemInfoColumn.rating.ordinal()));
        itemInfo.setView(cursor.getString(ItemInfoColumn.view.ordinal()));
        itemInfo.setLike(cursor.getString(ItemInfoColumn.like.ordinal()));
        itemInfo.setAddress(cursor.getString(ItemInfoColumn.address.ordinal()));
        itemInfo.setLatitude(cursor.getString(ItemInfoColumn.latitude.ordinal()));
        itemInfo.setDispLatitude(cursor.getString(ItemInfoColumn.dispLatitude.ordinal()));
        itemInfo.setLongitude(cursor.getString(ItemInfoColumn.longitude.ordinal()));
        itemInfo.setDispLongitude(cursor.getString(ItemInfoColumn.dispLongitude.ordinal()));
        itemInfo.setAltitude(cursor.getString(ItemInfoColumn.altitude.ordinal()));
        itemInfo.setDirection(cursor.getString(ItemInfoColumn.direction.ordinal()));
        itemInfo.setPlaceName(cursor.getString(ItemInfoColumn.placeName.ordinal()));
        itemInfo.setMake(cursor.getString(ItemInfoColumn.make.ordinal()));
        itemInfo.setModel(cursor.getString(ItemInfoColumn.model.ordinal()));
        itemInfo.setModelUrl(cursor.getString(ItemInfoColumn.modelUrl.ordinal()));
        itemInfo.setLensName(cursor.getString(ItemInfoColumn.lensName.ordinal()));
        itemInfo.setDispLensName(cursor.getString(ItemInfoColumn.dispLensName.ordinal()));
        itemInfo.setLensUrl(cursor.getString(ItemInfoColumn.lensUrl.ordinal()));
        itemInfo.setFocalLength(cursor.getString(ItemInfoColumn.focalLength.ordinal()));
        itemInfo.setOrgFocalLength(cursor.getString(ItemInfoColumn.orgFocalLength.ordinal()));
        itemInfo.setfNumber(cursor.getString(ItemInfoColumn.fNumber.ordinal()));
        itemInfo.setOrgfNumber(cursor.getString(ItemInfoColumn.orgFNumber.ordinal()));
        itemInfo.setExposureTime(cursor.getString(ItemInfoColumn.exposureTime.ordinal()));
        itemInfo.setOrgExposureTime(cursor.getString(ItemInfoColumn.orgExposureTime.ordinal()));
        itemInfo.setExposureBiasValue(cursor.getString(ItemInfoColumn.exposureBiasValue.ordinal()));
        itemInfo.setMeteringMode(cursor.getString(ItemInfoColumn.meteringMode.ordinal()));
        itemInfo.setIso(cursor.getString(ItemInfoColumn.iso.ordinal()));
        itemInfo.setFlash(cursor.getString(ItemInfoColumn.flash.ordinal()));
        itemInfo.setWhiteBalance(cursor.getString(ItemInfoColumn.whiteBalance.ordinal()));
        itemInfo.setActiveDLighting(cursor.getString(ItemInfoColumn.activeDLighting.ordinal()));
        itemInfo.setPcFullName(cursor.getString(ItemInfoColumn.pcFullName.ordinal()));
        itemInfo.setPcBaseName(cursor.getString(ItemInfoColumn.pcBaseName.ordinal()));
        itemInfo.setPcQuickSetting(cursor.getString(ItemInfoColumn.pcQuickSetting.ordinal()));
        itemInfo.setDigitalImageProgramMode(cursor.getString(ItemInfoColumn.digitalImageProgramMode.ordinal()));
        itemInfo.setAfAreaMode(cursor.getString(ItemInfoColumn.afAreaMode.ordinal()));
        itemInfo.setVideoUrl(cursor.getString(ItemInfoColumn.videoUrl.ordinal()));
        return itemInfo;
    }

    /**
     * Rebuilds SectionItems from SECTION rows, choosing how to parse SCREEN_VALUE by
     * SCREEN_VALUE_STATUS. A timestamp or rating that is not numeric makes the parse throw
     * NumberFormatException.
     */
    private List<SectionItem> readSections(Cursor cursor) {
        List<SectionItem> sections = new ArrayList<SectionItem>();
        while (cursor.moveToNext()) {
            String screenValue = cursor.getString(PreferenceColumn.screenValue.ordinal());
            int status = cursor.getInt(PreferenceColumn.screenValueStatus.ordinal());
            SectionItem section;
            // Status 1 gets a name: the "non shot date" label when SHOT_DATE_FLG is 0, otherwise
            // the timestamp formatted as a localized date.
            if (status == 1) {
                // shot date section
                long timestamp = Long.parseLong(screenValue);
                String name = cursor.getInt(PreferenceColumn.shotDateFlg.ordinal()) == 0
                        ? MyptApplication.getAppString(R.string.non_shot_date)
                        : DateUtil.formatDateLocalized(Long.parseLong(screenValue), true);
                section = new SectionItem(HtmlEntities.unescapeNamedEntities(name),
                        cursor.getInt(PreferenceColumn.itemCount.ordinal()), timestamp, true);
            } else if (status == 2) {
                // upload date section
                long timestamp = Long.parseLong(screenValue);
                // Upload date sections get their label from LabelFormatter.formatSize applied to
                // the timestamp, and are built with false where shot date sections pass true.
                section = new SectionItem(LabelFormatter.formatSize(timestamp, false),
                        cursor.getInt(PreferenceColumn.itemCount.ordinal()), timestamp, false);
            } else if (status == 3) {
                // rating section
                int rating = Integer.parseInt(screenValue);
                // Rating sections carry only a label built from the rating number and the count.
                section = new SectionItem(LabelFormatter.ratingLabel(rating),
                        cursor.getInt(PreferenceColumn.itemCount.ordinal()));
            } else {
                // Names of other groupings are stored as given and unescaped here before display.
                section = new SectionItem(HtmlEntities.unescapeNamedEntities(screenValue),
                        cursor.getInt(PreferenceColumn.itemCount.ordinal()));
            }
            sections.add(section);
        }

        return sections;
    }

    /**
     * Maps the THUMB_URL row of one item to a ThumbUrl holding only the URL columns; resolution
     * and orientation are not copied. Returns null when the item has no row, and the cursor is
     * always closed on return.
     */
    private ThumbUrl readThumbUrl(Cursor cursor) {
        ThumbUrl thumbUrl = null;
        try {
            // ITEM_ID is the primary key, so at most one row is read
            while (cursor.moveToNext()) {
                thumbUrl = new ThumbUrl();
                thumbUrl.setUrl100100(cursor.getString(ThumbUrlColumn.url100100.ordinal()));
                thumbUrl.setUrl160120(cursor.getString(ThumbUrlColumn.url160120.ordinal()));
                thumbUrl.setUrl200200(cursor.getString(ThumbUrlColumn.url200200.ordinal()));
                thumbUrl.setUrl300300(cursor.getString(ThumbUrlColumn.url300300.ordinal()));
                thumbUrl.setUrl320240(cursor.getString(ThumbUrlColumn.url320240.ordinal()));
                thumbUrl.setUrl640480(cursor.getString(ThumbUrlColumn.url640480.ordinal()));
                thumbUrl.setUrl1024768(cursor.getString(ThumbUrlColumn.url1024768.ordinal()));
                thumbUrl.setUrl16001200(cursor.getString(ThumbUrlColumn.url16001200.ordinal()));
                thumbUrl.setUrl19201080(cursor.getString(ThumbUrlColumn.url19201080.ordinal()));
                thumbUrl.setUrlOriginalJpeg(cursor.getString(ThumbUrlColumn.urlOriginalJpeg.ordinal()));
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return thumbUrl;
    }

    /**
     * Reads one item's thumbnail inside its own read transaction; null when the item has no
     * THUMB_URL row.
     */
    private ThumbUrl queryThumbUrl(String itemId) {
        String sql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = ?",
                Table.ThumbUrl.getTableName(),
                NisDatabase.ThumbUrlColumn.itemId.getColumnName());

        Cursor cursor = null;
        ThumbUrl thumbUrl = null;
        try {
            this.database.beginTransaction();

            cursor = this.database.rawQuery(sql, new String[] { String.valueOf(itemId) });
            thumbUrl = readThumbUrl(cursor);

            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }

        return thumbUrl;
    }

    /**
     * Thumbnails of one album in SORT_INDEX order, or null when it has none.
     */
    private List<ThumbUrl> queryAlbumThumbUrls(String albumId) {
        String sql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = ? ORDER BY %s ASC",
                Table.AlbumThumbUrl.getTableName(),
                NisDatabase.AlbumThumbUrlColumn.albumId.getColumnName(),
                NisDatabase.AlbumThumbUrlColumn.sortIndex.getColumnName());

        Cursor cursor = null;
        List<ThumbUrl> thumbUrls = null;
        try {
            this.database.beginTransaction();

            cursor = this.database.rawQuery(sql, new String[] { String.valueOf(albumId) });
            thumbUrls = readAlbumThumbUrls(cursor);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }

        return thumbUrls;
    }

    /**
     * Builds a list entry from one ROOT_LIBRARY row, loading the referenced album or rack through
     * its own getter. It must be given a SELECT * row of ROOT_LIBRARY, since the type and ids are
     * read by ordinal.
     */
    private ListItem readLibrary(Cursor cursor) {
        ListItem listItem = null;
        List<ThumbUrl> thumbUrls = null;
        // Type 0 builds an album list from getAlbum; any other type builds a rack list from
        // getAlbumRack.
        if (isRootLibraryAlbum(cursor) == true) {
            listItem = new AlbumList(ViewType.Album,
                    getAlbum(cursor.getString(NisDatabase.RootLibraryColumn.albumId.ordinal())));
            thumbUrls = queryAlbumThumbUrls(listItem.getKey());
        } else {
            listItem = new AlbumRackList(
                    getAlbumRack(cursor.getString(NisDatabase.RootLibraryColumn.albumRackId.ordinal())));
            thumbUrls = getAlbumRackThumbUrls(listItem.getKey());
        }

        // The thumbnails are queried again by the entry's key and set on the list item; a null
        // result, meaning none stored, is set as well.
        listItem.setThumbUrls(thumbUrls);

        return listItem;
    }

    /**
     * One list entry per remaining root library row, in cursor order.
     */
    private List<ListItem> readLibraries(Cursor cursor) {
        List<ListItem> listItems = new ArrayList<ListItem>();
        while (cursor.moveToNext()) {
            listItems.add(readLibrary(cursor));
        }

        return listItems;
    }

    /**
     * Maps every row to a GroupAlbum; GROUP_MODE is not read, so results from several modes cannot
     * be told apart.
     */
    private List<GroupAlbum> readGroupAlbums(Cursor cursor) {
        List<GroupAlbum> groupAlbums = new ArrayList<GroupAlbum>();

        while (cursor.moveToNext()) {
            GroupAlbum groupAlbum = new GroupAlbum();
            groupAlbum.setGroupName(cursor.getString(NisDatabase.GroupAlbumColumn.groupName.ordinal()));
            groupAlbum.setGroupValue(cursor.getString(NisDatabase.GroupAlbumColumn.groupValue.ordinal()));
            groupAlbum.setItemCount(cursor.getInt(NisDatabase.GroupAlbumColumn.itemCount.ordinal()));
            groupAlbum.setSortBy(cursor.getString(NisDatabase.GroupAlbumColumn.sortBy.ordinal()));
            groupAlbum.setSortOrder(cursor.getString(NisDatabase.GroupAlbumColumn.sortOrder.ordinal()));
            groupAlbum.setValidFlg(cursor.getInt(NisDatabase.GroupAlbumColumn.validFlg.ordinal()));
            groupAlbums.add(groupAlbum);
        }

        return groupAlbums;
    }

    /**
     * Inserts the thumbnails of one rack in list order within a transaction nested in the
     * caller's. The caller deletes the old rows first, because the table has no key to replace on.
     */
    private void insertAlbumRackThumbUrls(String albumRackId, List<ThumbUrl> thumbUrls) {
        ContentValues values;
        try {
            this.database.beginTransaction();

            int index = 0;
            for (ThumbUrl thunbUrl : thumbUrls) {
                values = new ContentValues();
                values.put(NisDatabase.AlbumRackThumbUrlColumn.albumRackId.getColumnName(),
                        albumRackId);
                values.put(NisDatabase.AlbumRackThumbUrlColumn.resH.getColumnName(),
                        thunbUrl.getResH());
                values.put(NisDatabase.AlbumRackThumbUrlColumn.resW.getColumnName(),
                        thunbUrl.getResW());
                values.put(NisDatabase.AlbumRackThumbUrlColumn.orient.getColumnName(),
                        thunbUrl.getOrient());
                values.put(NisDatabase.AlbumRackThumbUrlColumn.url100100.getColumnName(),
                        thunbUrl.getUrl100100());
                values.put(NisDatabase.AlbumRackThumbUrlColumn.url160120.getColumnName(),
                        thunbUrl.getUrl160120());
                values.put(NisDatabase.AlbumRackThumbUrlColumn.url200200.getColumnName(),
                        thunbUrl.getUrl200200());
                values.put(NisDatabase.AlbumRackThumbUrlColumn.url300300.getColumnName(),
                        thunbUrl.getUrl300300());
                values.put(NisDatabase.AlbumRackThumbUrlColumn.url320240.getColumnName(),
                        thunbUrl.getUrl320240());
                values.put(NisDatabase.AlbumRackThumbUrlColumn.url640480.getColumnName(),
                        thunbUrl.getUrl640480());
                values.put(NisDatabase.AlbumRackThumbUrlColumn.url1024768.getColumnName(),
                        thunbUrl.getUrl1024768());
                values.put(NisDatabase.AlbumRackThumbUrlColumn.url16001200.getColumnName(),
                        thunbUrl.getUrl16001200());
                values.put(NisDatabase.AlbumRackThumbUrlColumn.url19201080.getColumnName(),
                        thunbUrl.getUrl19201080());
                values.put(NisDatabase.AlbumRackThumbUrlColumn.urlOriginalJpeg.getColumnName(),
                        thunbUrl.getUrlOriginalJpeg());
                // Positions start at 0 and follow list order; getAlbumRackThumbUrls sorts by them.
                values.put(NisDatabase.AlbumRackThumbUrlColumn.sortIndex.getColumnName(), index);

                this.database.replace(Table.AlbumRackThumbUrl.getTableName(), null, values);
                index++;
            }

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * Album counterpart of insertAlbumRackThumbUrls; replaceAlbum calls it after
     * deleteAlbumThumbUrls.
     */
    private void insertAlbumThumbUrls(String albumId, List<ThumbUrl> thumbUrls) {
        try {
            this.database.beginTransaction();

            int index = 0;
            for (ThumbUrl thumbUrl : thumbUrls) {
                ContentValues values = new ContentValues();
                values.put(NisDatabase.AlbumThumbUrlColumn.albumId.getColumnName(), albumId);
                values.put(NisDatabase.AlbumThumbUrlColumn.resH.getColumnName(),
                        thumbUrl.getResH());
                values.put(NisDatabase.AlbumThumbUrlColumn.resW.getColumnName(),
                        thumbUrl.getResW());
                values.put(NisDatabase.AlbumThumbUrlColumn.orient.getColumnName(),
                        thumbUrl.getOrient());
                values.put(NisDatabase.AlbumThumbUrlColumn.url100100.getColumnName(),
                        thumbUrl.getUrl100100());
                values.put(NisDatabase.AlbumThumbUrlColumn.url160120.getColumnName(),
                        thumbUrl.getUrl160120());
                values.put(NisDatabase.AlbumThumbUrlColumn.url200200.getColumnName(),
                        thumbUrl.getUrl200200());
                values.put(NisDatabase.AlbumThumbUrlColumn.url300300.getColumnName(),
                        thumbUrl.getUrl300300());
                values.put(NisDatabase.AlbumThumbUrlColumn.url320240.getColumnName(),
                        thumbUrl.getUrl320240());
                values.put(NisDatabase.AlbumThumbUrlColumn.url640480.getColumnName(),
                        thumbUrl.getUrl640480());
                values.put(NisDatabase.AlbumThumbUrlColumn.url1024768.getColumnName(),
                        thumbUrl.getUrl1024768());
                values.put(NisDatabase.AlbumThumbUrlColumn.url16001200.getColumnName(),
                        thumbUrl.getUrl16001200());
                values.put(NisDatabase.AlbumThumbUrlColumn.url19201080.getColumnName(),
                        thumbUrl.getUrl19201080());
                values.put(NisDatabase.AlbumThumbUrlColumn.urlOriginalJpeg.getColumnName(),
                        thumbUrl.getUrlOriginalJpeg());
                values.put(NisDatabase.AlbumThumbUrlColumn.sortIndex.getColumnName(), index);

                this.database.replace(Table.AlbumThumbUrl.getTableName(), null, values);
                index++;
            }

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * Stores the sections of one screen at positions 1, 2, 3 and so on, in list order. Because the
     * key is screen name and position, a section at an existing position replaces that row.
     */
    private void insertSections(String screenName, List<SectionItem> sections) {
        ContentValues values;
        try {
            this.database.beginTransaction();

            int index = 1;
            for (SectionItem section : sections) {
                values = new ContentValues();
                values.put(PreferenceColumn.screenName.getColumnName(), screenName);
                // The grouping decides what is stored: timestamp with status 1 for shot date,
                // timestamp with 2 for upload date, rating with 3, name with 0 otherwise.
                // getSections derives the same codes from the grouping.
                if (section.getGrouping().equals(SortBy.ShotDate)) {
                    values.put(PreferenceColumn.screenValue.getColumnName(), section.getTimestamp());
                    values.put(PreferenceColumn.screenValueStatus.getColumnName(), 1);
                    // Only shot date sections record this flag, which readSections uses to pick
                    // the "non shot date" label.
                    values.put(PreferenceColumn.shotDateFlg.getColumnName(), section.getEnabledFlag());
                } else if (section.getGrouping().equals(SortBy.UploadDate)) {
                    values.put(PreferenceColumn.screenValue.getColumnName(), section.getTimestamp());
                    values.put(PreferenceColumn.screenValueStatus.getColumnName(), 2);
                } else if (section.getGrouping().equals(SortBy.Rating)) {
                    values.put(PreferenceColumn.screenValue.getColumnName(), section.getRating());
                    values.put(PreferenceColumn.screenValueStatus.getColumnName(), 3);
                } else {
                    values.put(PreferenceColumn.screenValue.getColumnName(), section.getName());
                    values.put(PreferenceColumn.screenValueStatus.getColumnName(), 0);
                }
                values.put(PreferenceColumn.itemCount.getColumnName(), section.getCount());
                values.put(PreferenceColumn.sectionIndex.getColumnName(), index);

                this.database.replace(Table.Section.getTableName(), null, values);
                index++;
            }

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * Overwrites the item's THUMB_URL row; a null thumbnail writes nothing, so any row already
     * stored is kept.
     */
    private void replaceThumbUrl(String itemId, ThumbUrl thumbUrl) {
        if (thumbUrl != null) {
            ContentValues values = new ContentValues();
            values.put(ThumbUrlColumn.itemId.getColumnName(), itemId);
            values.put(ThumbUrlColumn.resH.getColumnName(), thumbUrl.getResH());
            values.put(ThumbUrlColumn.resW.getColumnName(), thumbUrl.getResW());
            values.put(ThumbUrlColumn.orient.getColumnName(), thumbUrl.getOrient());
            values.put(ThumbUrlColumn.url100100.getColumnName(), thumbUrl.getUrl100100());
            values.put(ThumbUrlColumn.url160120.getColumnName(), thumbUrl.getUrl160120());
            values.put(ThumbUrlColumn.url200200.getColumnName(), thumbUrl.getUrl200200());
            values.put(ThumbUrlColumn.url300300.getColumnName(), thumbUrl.getUrl300300());
            values.put(ThumbUrlColumn.url320240.getColumnName(), thumbUrl.getUrl320240());
            values.put(ThumbUrlColumn.url640480.getColumnName(), thumbUrl.getUrl640480());
            values.put(ThumbUrlColumn.url1024768.getColumnName(), thumbUrl.getUrl1024768());
            values.put(ThumbUrlColumn.url16001200.getColumnName(), thumbUrl.getUrl16001200());
            values.put(ThumbUrlColumn.url19201080.getColumnName(), thumbUrl.getUrl19201080());
            values.put(ThumbUrlColumn.urlOriginalJpeg.getColumnName(), thumbUrl.getUrlOriginalJpeg());
            this.database.replace(Table.ThumbUrl.getTableName(), null, values);
        }
    }

    /**
     * Writes the ITEM row and then the thumbnail row, both through replace. It opens no
     * transaction, so callers that need both to commit together must wrap it, as replaceItems and
     * the mapping writers do.
     */
    public void replaceItem(Item item) {
        ContentValues values = new ContentValues();
        values.put(ItemColumn.itemId.getColumnName(), item.getItemId());
        values.put(ItemColumn.itemType.getColumnName(), item.getItemType());
        values.put(ItemColumn.title.getColumnName(), item.getTitle());
        values.put(ItemColumn.captionFlg.getColumnName(), item.getCaptionFlg());
        values.put(ItemColumn.nmsPara.getColumnName(), item.getNmsPara());
        values.put(ItemColumn.latitude.getColumnName(), item.getLatitude());
        values.put(ItemColumn.longitude.getColumnName(), item.getLongitude());
        values.put(ItemColumn.direction.getColumnName(), item.getDirection());
        values.put(ItemColumn.resH.getColumnName(), item.getResH());
        values.put(ItemColumn.resW.getColumnName(), item.getResW());
        values.put(ItemColumn.orient.getColumnName(), item.getOrient());
        values.put(ItemColumn.shotDate.getColumnName(), item.getShotDate());
        values.put(ItemColumn.uploadDate.getColumnName(), item.getUploadDate());
        values.put(ItemColumn.rating.getColumnName(), item.getRating());
        values.put(ItemColumn.fileExt.getColumnName(), item.getFileExt());
        values.put(ItemColumn.shotDateFlg.getColumnName(), item.getShotDateFlg());
        this.database.replace(Table.Item.getTableName(), null, values);

        replaceThumbUrl(item.getItemId(), item.getThumbUrl());
    }

    /**
     * Replaces the detail record of each item in one transaction. Replace removes the old row
     * first, so any column not put, such as VIDEO_URL, ends up NULL.
     */
    public void replaceItemInfos(List<ItemInfo> itemInfos) {
        try {
            this.database.beginTransaction();

            for (ItemInfo info : itemInfos) {
                ContentValues values = new ContentValues();
                values.put(ItemInfoColumn.itemId.getColumnName(), info.getItemId());
                values.put(ItemInfoColumn.itemType.getColumnName(), info.getItemType());
                values.put(ItemInfoColumn.nmsPara.getColumnName(), info.getNmsPara());
                values.put(ItemInfoColumn.voiceMemo.getColumnName(), info.getVoiceMemo());
                // File name, caption, tag and comment are stored with HTML named entities
                // unescaped, so readers get plain text.
                values.put(ItemInfoColumn.fileName.getColumnName(), HtmlEntities.unescapeNamedEntities(info.getFileName()));
                values.put(ItemInfoColumn.caption.getColumnName(), HtmlEntities.unescapeNamedEntities(info.getCaption()));
                values.put(ItemInfoColumn.captionFlg.getColumnName(), info.getCaptionFlg());
                values.put(ItemInfoColumn.duration.getColumnName(), info.getDuration());
                values.put(ItemInfoColumn.shotDate.getColumnName(), info.getShotDate());
                values.put(ItemInfoColumn.shotDateFlg.getColumnName(), info.getShotDateFlg());
                values.put(ItemInfoColumn.shotDateChangeFlg.getColumnName(), info.getShotDateChangeFlg());
                values.put(ItemInfoColumn.uploadDate.getColumnName(), info.getUploadDate());
                values.put(ItemInfoColumn.fileSize.getColumnName(), info.getFileSize());
                values.put(ItemInfoColumn.nmsMovFileSize.getColumnName(), info.getNmsMovFileSize());
                values.put(ItemInfoColumn.nmsMovHeight.getColumnName(), info.getNmsMovHeight());
                values.put(ItemInfoColumn.nmsMovWidth.getColumnName(), info.getNmsMovWidth());
                values.put(ItemInfoColumn.resH.getColumnName(), info.getResH());
                values.put(ItemInfoColumn.resW.getColumnName(), info.getResW());
                values.put(ItemInfoColumn.orient.getColumnName(), info.getOrient());
                values.put(ItemInfoColumn.tag.getColumnName(), HtmlEntities.unescapeNamedEntities(info.getTag()));
                values.put(ItemInfoColumn.comment.getColumnName(), HtmlEntities.unescapeNamedEntities(info.getComment()));
                values.put(ItemInfoColumn.rating.getColumnName(), info.getRating());
                // View and like are put only when present; an absent value still leaves the
                // replaced row's column NULL.
                if (info.getView() != null) {
                    values.put(ItemInfoColumn.view.getColumnName(), info.getView());
                }
                if (info.getLike() != null) {
                    values.put(ItemInfoColumn.like.getColumnName(), info.getLike());
                }
                values.put(ItemInfoColumn.address.getColumnName(), info.getAddress());
                values.put(ItemInfoColumn.latitude.getColumnName(), info.getLatitude());
                values.put(ItemInfoColumn.dispLatitude.getColumnName(), info.getDispLatitude());
                values.put(ItemInfoColumn.longitude.getColumnName(), info.getLongitude());
                values.put(ItemInfoColumn.dispLongitude.getColumnName(), info.getDispLongitude());
                values.put(ItemInfoColumn.altitude.getColumnName(), info.getAltitude());
                values.put(ItemInfoColumn.direction.getColumnName(), info.getDirection());
                values.put(ItemInfoColumn.placeName.getColumnName(), info.getPlaceName());
                values.put(ItemInfoColumn.make.getColumnName(), info.getMake());
                values.put(ItemInfoColumn.model.getColumnName(), info.getModel());
                values.put(ItemInfoColumn.modelUrl.getColumnName(), info.getModelUrl());
                values.put(ItemInfoColumn.lensName.getColumnName(), info.getLensName());
                values.put(ItemInfoColumn.dispLensName.getColumnName(), info.getDispLensName());
                values.put(ItemInfoColumn.lensUrl.getColumnName(), info.getLensUrl());
                values.put(ItemInfoColumn.focalLength.getColumnName(), info.getFocalLength());
                values.put(ItemInfoColumn.orgFocalLength.getColumnName(), info.getOrgFocalLength());
                values.put(ItemInfoColumn.fNumber.getColumnName(), info.getfNumber());
                values.put(ItemInfoColumn.orgFNumber.getColumnName(), info.getOrgfNumber());
                values.put(ItemInfoColumn.exposureTime.getColumnName(), info.getExposureTime());
                values.put(ItemInfoColumn.orgExposureTime.getColumnName(), info.getOrgExposureTime());
                values.put(ItemInfoColumn.exposureBiasValue.getColumnName(), info.getExposureBiasValue());
                values.put(ItemInfoColumn.meteringMode.getColumnName(), info.getMeteringMode());
                values.put(ItemInfoColumn.iso.getColumnName(), info.getIso());
                values.put(ItemInfoColumn.flash.getColumnName(), info.getFlash());
                values.put(ItemInfoColumn.whiteBalance.getColumnName(), info.getWhiteBalance());
                values.put(ItemInfoColumn.activeDLighting.getColumnName(), info.getActiveDLighting());
                values.put(ItemInfoColumn.pcFullName.getColumnName(), info.getPcFullName());
                values.put(ItemInfoColumn.pcBaseName.getColumnName(), info.getPcBaseName());
                values.put(ItemInfoColumn.pcQuickSetting.getColumnName(), info.getPcQuickSetting());
                values.put(ItemInfoColumn.digitalImageProgramMode.getColumnName(), info.getDigitalImageProgramMode());
                values.put(ItemInfoColumn.afAreaMode.getColumnName(), info.getAfAreaMode());
                this.database.replace(Table.ItemInfo.getTableName(), null, values);
            }

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * Rewrites root library positions from startIndex onward and stores each referenced album or
     * rack in the same outer transaction. For startIndex 300 and two libraries, positions 300 and
     * 301 are written, overwriting whatever held them.
     */
    public void replaceLibraries(List<Library> libraries, int startIndex) {
        try {
            this.database.beginTransaction();

            int index = 0;
            for (Library library : libraries) {
                ContentValues values = new ContentValues();
                int libraryType = library.getLibraryType();
                values.put(RootLibraryColumn.libraryType.getColumnName(), libraryType);
                // Type 0 stores the album id and the album, with a null index so that album's
                // SORT_INDEX becomes NULL; any other type stores the rack id and the rack.
                if (libraryType == 0) {
                    values.put(RootLibraryColumn.albumId.getColumnName(), library.getAlbum().getAlbumId());
                    replaceAlbum(library.getAlbum(), null);
                } else {
                    values.put(RootLibraryColumn.albumRackId.getColumnName(), library.getAlbumRack().getAlbumRackId());
                    replaceAlbumRack(library.getAlbumRack());
                }
                values.put(RootLibraryColumn.sortIndex.getColumnName(), startIndex + index);
                this.database.replace(Table.RootLibrary.getTableName(), null, values);
                index++;
            }

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * Returns a screen's sections of one kind, ordered by position; an unknown screen gives an
     * empty list. The status filter is formatted in as a quoted number, which the integer affinity
     * of the column turns back into that number.
     */
    public List<SectionItem> getSections(String screenName, SortBy grouping) {
        // Same grouping codes as insertSections: ShotDate 1, UploadDate 2, Rating 3, everything
        // else 0.
        int status = grouping.equals(SortBy.ShotDate) ? 1
                : grouping.equals(SortBy.UploadDate) ? 2
                : grouping.equals(SortBy.Rating) ? 3 : 0;
        String sql = String.format(Locale.US, "SELECT * FROM %s WHERE %s == ? AND %s == '%d' ORDER BY %s ASC",
                Table.Section.getTableName(),
                PreferenceColumn.screenName.getColumnName(),
                PreferenceColumn.screenValueStatus.getColumnName(), status,
                PreferenceColumn.sectionIndex.getColumnName());
        Cursor cursor = null;
        try {
            this.database.beginTransaction();
            cursor = this.database.rawQuery(sql, new String[] { String.valueOf(screenName) });
            // The list is built completely before the finally block closes the cursor, so
            // returning from inside the try is fine.
            return readSections(cursor);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * One page of up to 300 root library entries in position order, each resolved to its album or
     * rack with thumbnails.
     */
    public List<ListItem> getLibraries(int offset) {
        String sql = String.format(Locale.US, "SELECT * FROM %s ORDER BY %s ASC LIMIT %s OFFSET %s",
                Table.RootLibrary.getTableName(),
                RootLibraryColumn.sortIndex.getColumnName(), String.valueOf(NisDatabase.LIMIT),
                String.valueOf(offset));
        Cursor cursor = null;
        List<ListItem> libraries = null;
        try {
            this.database.beginTransaction();
            cursor = this.database.rawQuery(sql, null);
            libraries = readLibraries(cursor);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }

        return libraries;
    }

    /**
     * Mode 0 is the default mode used by every call that gives none.
     */
    public GroupAlbum getGroupAlbum(String groupValue) {
        return getGroupAlbumByMode(groupValue, 0);
    }

    public void validateGroupAlbum(String groupValue) {
        validateGroupAlbumByMode(groupValue, 0);
    }

    /**
     * Marks one group value in one mode as valid again.
     */
    public void validateGroupAlbumByMode(String groupValue, int groupMode) {
        try {
            this.database.beginTransaction();

            String whereClause =
                    NisDatabase.GroupAlbumColumn.groupValue.getColumnName() + " = ? AND " +
                            NisDatabase.GroupAlbumColumn.groupMode.getColumnName() + " = ?";
            String[] whereArgs = new String[] { groupValue, String.valueOf(groupMode) };

            ContentValues values = new ContentValues();
            values.put(NisDatabase.GroupAlbumColumn.validFlg.getColumnName(), 1);
            this.database.update(Table.GroupAlbum.getTableName(),
                    values, whereClause, whereArgs);

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * The only writer of VIDEO_URL; replaceItemInfos leaves it NULL.
     */
    public void updateItemVideoUrl(String itemId, String videoUrl) {
        try {
            this.database.beginTransaction();

            String whereClause =
                    NisDatabase.ItemInfoColumn.itemId.getColumnName() + " = ?";
            String[] whereArgs = new String[] { itemId };
            ContentValues values = new ContentValues();
            values.put(NisDatabase.ItemInfoColumn.videoUrl.getColumnName(), videoUrl);

            this.database.update(Table.ItemInfo.getTableName(), values, whereClause, whereArgs);

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * Rack thumbnails in stored order, or null when the rack has none.
     */
    public List<ThumbUrl> getAlbumRackThumbUrls(String albumRackId) {
        String sql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = ? ORDER BY %s ASC",
                Table.AlbumRackThumbUrl.getTableName(),
                NisDatabase.AlbumRackThumbUrlColumn.albumRackId.getColumnName(),
                NisDatabase.AlbumRackThumbUrlColumn.sortIndex.getColumnName());

        Cursor cursor = null;
        List<ThumbUrl> thumbUrls = null;
        try {
            this.database.beginTransaction();

            cursor = this.database.rawQuery(sql, new String[] { String.valueOf(albumRackId) });
            thumbUrls = readAlbumRackThumbUrls(cursor);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }

        return thumbUrls;
    }

    /**
     * Group counterpart of replaceAlbumItems: each item is linked under the group name and value
     * at consecutive positions from index, and stored with its thumbnail, in one transaction.
     */
    public void replaceGroupAlbumItems(String groupName,
                                       String groupValue,
                                       List<Item> items,
                                       int index) {
        try {
            this.database.beginTransaction();

            for (Item item : items) {
                ContentValues values = new ContentValues();
                values.put(NisDatabase.GroupAlbumItemMappingColumn.groupName.getColumnName(), groupName);
                values.put(NisDatabase.GroupAlbumItemMappingColumn.groupValue.getColumnName(), groupValue);
                values.put(NisDatabase.GroupAlbumItemMappingColumn.itemId.getColumnName(), item.getItemId());
                values.put(NisDatabase.GroupAlbumItemMappingColumn.sortIndex.getColumnName(), index);
                this.database.replace(Table.GroupAlbumItemMapping.getTableName(), null, values);

                replaceItem(item);

                index++;
            }

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * Drops the item mappings of one group value, whatever its group name and mode. The items
     * themselves stay.
     */
    public void removeGroupItems(String groupValue) {
        String sql = String.format(Locale.US, "DELETE FROM %s WHERE %s = ?",
                Table.GroupAlbumItemMapping.getTableName(),
                NisDatabase.GroupAlbumItemMappingColumn.groupValue.getColumnName());
        execDelete(sql, groupValue);
    }

    /**
     * Stores the items gathered page by page for a group, each at its position, the way
     * replaceGroupAlbumItems stores one page. The group value is also the group name, as for the
     * kind lists.
     */
    public void saveAlbumItems(String groupValue, Map<Integer, PhotoItem> items) {
        try {
            this.database.beginTransaction();

            for (Map.Entry<Integer, PhotoItem> entry : items.entrySet()) {
                // Each PhotoItem is turned into an Item so it can be written by the same
                // replaceItem as other pages.
                Item item = entry.getValue().toItem();
                ContentValues values = new ContentValues();
                values.put(NisDatabase.GroupAlbumItemMappingColumn.groupName.getColumnName(), groupValue);
                values.put(NisDatabase.GroupAlbumItemMappingColumn.groupValue.getColumnName(), groupValue);
                values.put(NisDatabase.GroupAlbumItemMappingColumn.itemId.getColumnName(), item.getItemId());
                // The map key is the item's absolute position, so entries may arrive in any order
                // and need not be contiguous.
                values.put(NisDatabase.GroupAlbumItemMappingColumn.sortIndex.getColumnName(), entry.getKey());
                this.database.replace(Table.GroupAlbumItemMapping.getTableName(), null, values);

                replaceItem(item);
            }

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * Returns null when no row has this value and mode. The value is bound and the mode formatted
     * in with %d.
     */
    public GroupAlbum getGroupAlbumByMode(String groupValue, int groupMode) {
        String sql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = ? AND %s = %d",
                Table.GroupAlbum.getTableName(),
                NisDatabase.GroupAlbumColumn.groupValue.getColumnName(),
                NisDatabase.GroupAlbumColumn.groupMode.getColumnName(), groupMode);
        Cursor cursor = null;
        GroupAlbum groupAlbum = null;
        try {
            this.database.beginTransaction();
            cursor = this.database.rawQuery(sql, new String[] { String.valueOf(groupValue) });
            // Rows with different group names may share a value and mode, so several rows can
            // match; the last one read is returned.
            while (cursor.moveToNext()) {
                groupAlbum = new GroupAlbum();
                groupAlbum.setGroupName(cursor
                        .getString(NisDatabase.GroupAlbumColumn.groupName
                                .ordinal()));
                groupAlbum.setGroupValue(cursor
                        .getString(NisDatabase.GroupAlbumColumn.groupValue
                                .ordinal()));
                groupAlbum.setItemCount(cursor
                        .getInt(NisDatabase.GroupAlbumColumn.itemCount
                                .ordinal()));
                groupAlbum.setSortBy(cursor
                        .getString(NisDatabase.GroupAlbumColumn.sortBy
                                .ordinal()));
                groupAlbum.setSortOrder(cursor
                        .getString(NisDatabase.GroupAlbumColumn.sortOrder
                                .ordinal()));
                groupAlbum
                        .setValidFlg(cursor
                                .getInt(NisDatabase.GroupAlbumColumn.validFlg
                                        .ordinal()));
            }
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }

        return groupAlbum;
    }

    /**
     * Group albums of the type's group name in one mode. The query orders them by the SORT_BY
     * column in the type's default direction; rating lists are then re-sorted by rating.
     */
    public List<GroupAlbum> getSortedGroupAlbums(final ViewType type, int groupMode) {
        String groupName = ViewType.groupNameOf(type);
        String sortOrder = SortHelper.getDefaultSortOrder(type).getValue();
        // The group name is formatted in quotes and the order word comes from SortOrder.getValue,
        // so both are placed into the statement as text.
        String sql = String.format(Locale.US, "SELECT * FROM %s" +
                        " WHERE %s = '%s'" +
                        " AND %s = %d" +
                        " ORDER BY %s %s",
                Table.GroupAlbum.getTableName(),
                NisDatabase.GroupAlbumColumn.groupName.getColumnName(), groupName,
                NisDatabase.GroupAlbumColumn.groupMode.getColumnName(), groupMode,
                NisDatabase.GroupAlbumColumn.sortBy.getColumnName(), sortOrder);
        Cursor cursor = null;
        List<GroupAlbum> albumsList = null;
        try {
            this.database.beginTransaction();
            cursor = this.database.rawQuery(sql, null);
            albumsList = readGroupAlbums(cursor);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }

        // Rating groups are re-sorted numerically from highest to lowest, for example "5", "3",
        // "1"; Integer.parseInt throws for a non-numeric value.
        if (type == ViewType.RatingList || type == ViewType.Rating) {
            if (albumsList != null && albumsList.size() > 0) {
                Collections.sort(albumsList, new Comparator<GroupAlbum>() {
                    @Override
                    public int compare(GroupAlbum first,
                                       GroupAlbum second) {
                        Integer num1 = Integer.valueOf(Integer.parseInt(first.getGroupValue()));
                        Integer num2 = Integer.valueOf(Integer.parseInt(second.getGroupValue()));
                        return num2.compareTo(num1);
                    }
                });
            }
        }

        return albumsList;
    }

    /**
     * Returns the PhotoItem built from the ITEM query, then fills in its thumbnail from a separate
     * query.
     */
    public PhotoItem getItem(String itemId) {
        String sql = String.format(Locale.US, "SELECT * FROM %s" +
                        " WHERE %s = ?",
                Table.Item.getTableName(),
                NisDatabase.ItemColumn.itemId.getColumnName());

        Cursor cursor = null;
        PhotoItem photoItem = null;
        try {
            this.database.beginTransaction();

            cursor = this.database.rawQuery(sql, new String[] { String.valueOf(itemId) });
            photoItem = new PhotoItem(cursor);

            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            // The cursor is closed and this read transaction ended before queryThumbUrl runs, so
            // the thumbnail lookup uses a transaction of its own. The finally block repeats the
            // same guarded cleanup for the case where the PhotoItem constructor throws.
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }

            photoItem.setThumbUrl(queryThumbUrl(photoItem.getItemId()));
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }

        return photoItem;
    }

    /**
     * Number of rows in ITEM, counted inside a read transaction.
     */
    public long countItems() {
        try {
            this.database.beginTransaction();
            return DatabaseUtils.queryNumEntries(this.database, Table.Item.getTableName());
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

    /**
     * Detail record of one item with its thumbnail attached, or null when the item has no
     * ITEM_INFO row.
     */
    public ItemInfo getItemInfo(String itemId) {
        String sql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = ?",
                Table.ItemInfo.getTableName(),
                NisDatabase.ItemInfoColumn.itemId.getColumnName());
        Cursor cursor = null;
        ItemInfo itemInfo = null;
        try {
            this.database.beginTransaction();
            cursor = this.database.rawQuery(sql, new String[] { String.valueOf(itemId) });

            while (cursor.moveToNext()) {
                itemInfo = readItemInfo(cursor);
                itemInfo.setThumbUrl(queryThumbUrl(itemInfo.getItemId()));
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }

        return itemInfo;
    }

    /**
     * Finds the item at one position of a group value, joining ITEM with the mapping table. The
     * group name and mode are not part of the filter, so any group with this value matches.
     */
    public PhotoItem getItemInGroup(String groupValue, int sortIndex) {
        String sql = String.format(Locale.US,
                "SELECT * FROM %s AS a" +
                        " INNER JOIN %s AS b" +
                        " ON a.%s = b.%s" +
                        " WHERE b.%s = ?" +
                        " AND b.%s = '%s'",
                Table.Item.getTableName(),
                Table.GroupAlbumItemMapping.getTableName(),
                NisDatabase.ItemColumn.itemId.getColumnName(),
                NisDatabase.GroupAlbumItemMappingColumn.itemId.getColumnName(),
                NisDatabase.GroupAlbumItemMappingColumn.groupValue.getColumnName(),
                NisDatabase.GroupAlbumItemMappingColumn.sortIndex.getColumnName(),
                String.valueOf(sortIndex));

        Cursor cursor = null;
        PhotoItem photoItem = null;
        try {
            this.database.beginTransaction();

            cursor = this.database.rawQuery(sql, new String[] { String.valueOf(groupValue) });
            // SELECT * over the join returns ITEM's columns before the mapping columns, so the row
            // starts with the ITEM layout.
            photoItem = new PhotoItem(cursor);

            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }

            photoItem.setThumbUrl(queryThumbUrl(photoItem.getItemId()));
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }

        return photoItem;
    }

    /**
     * With a rack list it looks for the rack's child album at sortIndex; with anything else,
     * including null, it looks at that root library position. When no row matches, the given
     * listItem is returned unchanged.
     */
    public ListItem getAdjacentLibrary(ListItem listItem,
                                       int sortIndex) {
        String sql = "";
        String[] selectionArgs = null;
        // A rack's key is used as PARENT_ID, because the albums inside a rack point to the rack
        // through that column.
        if (listItem != null && listItem instanceof AlbumRackList) {
            sql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = ? AND %s = '%s'",
                    Table.Album.getTableName(),
                    NisDatabase.AlbumColumn.parentId.getColumnName(),
                    NisDatabase.AlbumColumn.sortIndex.getColumnName(), String.valueOf(sortIndex));
            selectionArgs = new String[] { String.valueOf(listItem.getKey()) };
        } else {
            sql = String.format(Locale.US,"SELECT * FROM %s WHERE %s = '%s'",
                    Table.RootLibrary.getTableName(),
                    NisDatabase.RootLibraryColumn.sortIndex.getColumnName(), String.valueOf(sortIndex));
        }

        Cursor cursor = null;
        try {
            this.database.beginTransaction();
            cursor = this.database.rawQuery(sql, selectionArgs);

            // Rack queries return ALBUM rows, which are read as albums; root queries return
            // ROOT_LIBRARY rows, which go through readLibrary.
            while (cursor.moveToNext()) {
                if (listItem != null && listItem instanceof AlbumRackList) {
                    listItem = new AlbumList(ViewType.Album, readAlbum(cursor));
                } else {
                    listItem = readLibrary(cursor);
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }

        return listItem;
    }

    /**
     * The root entry at one position, resolved to its album or rack, or null when that position is
     * empty.
     */
    public ListItem getLibraryBySortIndex(int sortIndex) {
        String sql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = '%s'",
                Table.RootLibrary.getTableName(),
                NisDatabase.RootLibraryColumn.sortIndex.getColumnName(), String.valueOf(sortIndex));

        Cursor cursor = null;
        ListItem listItem = null;
        try {
            this.database.beginTransaction();
            cursor = this.database.rawQuery(sql, null);

            while (cursor.moveToNext()) {
                listItem = readLibrary(cursor);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }

        return listItem;
    }

    /**
     * Counts the direct children of the album still flagged invalid, and returns true when there
     * are none. A failing query is ignored and leaves the count at 0, which also returns true.
     */
    public boolean isAlbumEmpty(String albumId) {
        long count = 0L;
        try {
            count += DatabaseUtils.queryNumEntries(this.database, Table.Album.tableName,
                    AlbumColumn.parentId.getColumnName() + " = ? AND "
                            + AlbumColumn.validFlg.getColumnName() + " = '0'",
                    new String[] { String.valueOf(albumId) });
        } catch (Throwable throwable) {
            // query errors are ignored
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }

        if (count != 0) {
            return false;
        }
        return true;
    }

    /**
     * True when no top-level album (parent NULL or empty) and no rack is flagged invalid. Errors
     * are ignored, so a failure in the second count keeps the first count's result, and a failure
     * in the first skips both.
     */
    public boolean isAllAlbumsEmpty() {
        // Top-level albums have no parent, so both NULL and the empty string count as top level.
        String sql = String.format("SELECT COUNT(*) FROM %s WHERE (%s is null or %s = '') AND %s = '0'",
                Table.Album.tableName,
                AlbumColumn.parentId.getColumnName(),
                AlbumColumn.parentId.getColumnName(),
                AlbumColumn.validFlg.getColumnName());
        long count = 0L;
        try {
            count += DatabaseUtils.longForQuery(this.database, sql, null);
            count += DatabaseUtils.queryNumEntries(this.database, Table.AlbumRack.tableName,
                    AlbumRackColumn.validFlg.getColumnName() + " = '0'");
        } catch (Throwable throwable) {
            // query errors are ignored
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }

        if (count != 0) {
            return false;
        }
        return true;
    }

    /**
     * Number of root library entries, or 0 when the query fails.
     */
    public int countRootLibrary() {
        long count = 0L;
        try {
            count = DatabaseUtils.queryNumEntries(this.database, Table.RootLibrary.tableName);
        } catch (Throwable throwable) {
            // query errors are ignored
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
        // Converts through text to int, so a count above Integer.MAX_VALUE throws
        // NumberFormatException.
        return Integer.parseInt(String.valueOf(count));
    }

    public List<GroupAlbum> getGroupAlbums(ViewType viewType) {
        return getGroupAlbumsByMode(viewType, 0);
    }

    /**
     * Group albums of the view type's group name in one mode, read without ordering and then
     * sorted numerically by sortGroupAlbums.
     */
    public List<GroupAlbum> getGroupAlbumsByMode(ViewType viewType, int groupMode) {
        String groupName = ViewType.groupNameOf(viewType);
        String sql = String.format(Locale.US,"SELECT * FROM %s WHERE %s = '%s' AND %s = %d",
                Table.GroupAlbum.getTableName(), GroupAlbumColumn.groupName.columnName, groupName,
                GroupAlbumColumn.groupMode.columnName, groupMode);
        Cursor cursor = null;
        List<GroupAlbum> albums = null;
        try {
            this.database.beginTransaction();
            cursor = this.database.rawQuery(sql, null);
            albums = readGroupAlbums(cursor);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }

        return sortGroupAlbums(albums, viewType);
    }

    /**
     * Writes each group album in the given mode, with shared sort settings and marked valid,
     * replacing any row with the same name, value and mode.
     */
    public void replaceGroupAlbumsByMode(String sortBy, String sortOrder,
            List<GroupAlbum> groupAlbums, int groupMode) {
        try {
            this.database.beginTransaction();

            for (GroupAlbum groupAlbum : groupAlbums) {
                ContentValues values = new ContentValues();
                values.put(GroupAlbumColumn.groupName.getColumnName(),
                        groupAlbum.getGroupName());
                values.put(GroupAlbumColumn.groupValue.getColumnName(),
                        groupAlbum.getGroupValue());
                values.put(GroupAlbumColumn.groupMode.getColumnName(),
                        groupMode);
                values.put(GroupAlbumColumn.itemCount.getColumnName(),
                        groupAlbum.getItemCount());
                values.put(GroupAlbumColumn.sortBy.getColumnName(),
                        sortBy);
                values.put(GroupAlbumColumn.sortOrder.getColumnName(),
                        sortOrder);
                values.put(GroupAlbumColumn.validFlg.getColumnName(), 1);
                this.database.replace(Table.GroupAlbum.getTableName(),
                        null, values);
            }

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }

    }

    /**
     * Returns the group albums of a view type whose value lies in the range the notation names,
     * sorted numerically. A null or empty notation, or one buildDateRangeBound cannot read, gives
     * null.
     */
    public List<GroupAlbum> getGroupAlbumsInRange(ViewType viewType,
                                                  String notation,
                                                  int groupMode) {
        String groupName = ViewType.groupNameOf(viewType);
        if (notation == null || (notation != null && notation.isEmpty())) {
            return null;
        }

        String sql = "";
        String[] selectionArgs = null;
        switch (viewType) {
            case ShotYearDateList:
            case ShotYearMonthDateList:
            case NonshotYearDateList:
            case NonshotYearMonthDateList:
                // latest holds the start of the named year or month and oldest the start of the
                // next one; the query keeps values from the first, inclusive, up to the second,
                // exclusive.
                Calendar latest = buildDateRangeBound(viewType, notation, true);
                Calendar oldest = buildDateRangeBound(viewType, notation, false);
                if (latest == null || oldest == null) {
                    return null;
                }

                // Group values are stored as text, so they are cast to INTEGER to compare as
                // numbers; the cast carries integer affinity, which turns the quoted bounds into
                // numbers as well.
                sql = String.format(Locale.US,
                        "SELECT * FROM %s" +
                                " WHERE %s = '%s'" +
                                " AND CAST(%s as INTEGER) >= '%s'" +
                                " AND CAST(%s as INTEGER) < '%s'" +
                                " AND %s = %d",
                        Table.GroupAlbum.getTableName(),
                        GroupAlbumColumn.groupName.columnName, groupName,
                        GroupAlbumColumn.groupValue.columnName, latest.getTimeInMillis(),
                        GroupAlbumColumn.groupValue.columnName, oldest.getTimeInMillis(),
                        GroupAlbumColumn.groupMode.columnName, groupMode);
                break;
            default:
                // Types other than date lists match the notation exactly as a group value.
                sql = String.format(Locale.US,
                        "SELECT * FROM %s" +
                                " WHERE %s = '%s'" +
                                " AND %s = ?" +
                                " AND %s = %d",
                        Table.GroupAlbum.getTableName(),
                        GroupAlbumColumn.groupName.columnName, groupName,
                        GroupAlbumColumn.groupValue.columnName,
                        GroupAlbumColumn.groupMode.columnName, groupMode);
                selectionArgs = new String[] { notation };
                break;
        }

        Cursor cursor = null;
        List<GroupAlbum> albums = null;
        try {
            this.database.beginTransaction();
            cursor = this.database.rawQuery(sql, selectionArgs);
            albums = readGroupAlbums(cursor);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }

        return sortGroupAlbums(albums, viewType);
    }

    /**
     * Mode 0 version of replaceGroupAlbumsByMode.
     */
    public void replaceGroupAlbums(String sortBy,
                                   String sortOrder,
                                   List<GroupAlbum> groupAlbums) {
        replaceGroupAlbumsByMode(sortBy, sortOrder, groupAlbums, 0);
    }

    /**
     * Loads the detail records of the given items together with their thumbnail URLs in one query,
     * with no transaction. Items with no ITEM_INFO row are left out, and the set does not keep the
     * list's order.
     */
    public Set<ItemInfo> getItemInfosWithThumbs(List<Item> items) {
        Set<ItemInfo> itemInfos = new HashSet<>(items.size());

        StringBuilder sql = new StringBuilder();
        // ITEM_INFO.* goes first so that readItemInfo's ordinals still match; the THUMB_URL
        // columns follow it.
        sql.append("SELECT ITEM_INFO.*, ");
        sql.append(" THUMB_URL.RES_H, ");
        sql.append(" THUMB_URL.RES_W, ");
        sql.append(" THUMB_URL.ORIENT, ");
        sql.append(" THUMB_URL.URL_100_100, ");
        sql.append(" THUMB_URL.URL_160_120, ");
        sql.append(" THUMB_URL.URL_200_200, ");
        sql.append(" THUMB_URL.URL_300_300, ");
        sql.append(" THUMB_URL.URL_320_240, ");
        sql.append(" THUMB_URL.URL_640_480, ");
        sql.append(" THUMB_URL.URL_1024_768, ");
        sql.append(" THUMB_URL.URL_1600_1200, ");
        sql.append(" THUMB_URL.URL_1920_1080, ");
        sql.append(" THUMB_URL.URL_ORIGINAL_JPEG ");
        sql.append(" FROM ITEM_INFO ");
        sql.append(" LEFT JOIN THUMB_URL ");
        sql.append(" ON ITEM_INFO.ITEM_ID = THUMB_URL.ITEM_ID ");
        sql.append(" WHERE ITEM_INFO.ITEM_ID IN (");
        // One placeholder per item, separated by commas; three items give "IN (?,?,?)". Each id is
        // bound as text through String.valueOf.
        String[] selectionArgs = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            sql.append("?");
            selectionArgs[i] = String.valueOf(items.get(i).getItemId());

            if (i < (items.size() - 1)) {
                sql.append(",");
            }
        }
        sql.append(");");

        // try-with-resources closes the cursor however the loop ends.
        try (Cursor cursor = this.database.rawQuery(sql.toString(), selectionArgs)) {
            while (cursor.moveToNext()) {
                ItemInfo itemInfo = readItemInfo(cursor);
                ThumbUrl thumbUrl = new ThumbUrl();
                // THUMB_URL columns are found by name: the URL columns exist only in THUMB_URL, so
                // their names are unambiguous, while RES_H, RES_W and ORIENT, which ITEM_INFO also
                // has, are selected but not read here.
                thumbUrl.setUrl100100(cursor.getString(cursor.getColumnIndex(ThumbUrlColumn.url100100.getColumnName())));
                thumbUrl.setUrl160120(cursor.getString(cursor.getColumnIndex(ThumbUrlColumn.url160120.getColumnName())));
                thumbUrl.setUrl200200(cursor.getString(cursor.getColumnIndex(ThumbUrlColumn.url200200.getColumnName())));
                thumbUrl.setUrl300300(cursor.getString(cursor.getColumnIndex(ThumbUrlColumn.url300300.getColumnName())));
                thumbUrl.setUrl320240(cursor.getString(cursor.getColumnIndex(ThumbUrlColumn.url320240.getColumnName())));
                thumbUrl.setUrl640480(cursor.getString(cursor.getColumnIndex(ThumbUrlColumn.url640480.getColumnName())));
                thumbUrl.setUrl1024768(cursor.getString(cursor.getColumnIndex(ThumbUrlColumn.url1024768.getColumnName())));
                thumbUrl.setUrl16001200(cursor.getString(cursor.getColumnIndex(ThumbUrlColumn.url16001200.getColumnName())));
                thumbUrl.setUrl19201080(cursor.getString(cursor.getColumnIndex(ThumbUrlColumn.url19201080.getColumnName())));
                thumbUrl.setUrlOriginalJpeg(cursor.getString(cursor.getColumnIndex(ThumbUrlColumn.urlOriginalJpeg.getColumnName())));
                // The LEFT JOIN keeps items without a thumbnail row; they still get a ThumbUrl,
                // with every URL null.
                itemInfo.setThumbUrl(thumbUrl);
                itemInfos.add(itemInfo);
            }
        }

        return itemInfos;
    }

    /**
     * Writes all items and their thumbnails in one transaction, so a failure partway through keeps
     * none of them.
     */
    public void replaceItems(List<Item> items) {
        try {
            this.database.beginTransaction();

            for (Item item : items) {
                replaceItem(item);
            }

            this.database.setTransactionSuccessful();
        } finally {
            if (this.database.inTransaction()) {
                this.database.endTransaction();
            }
        }
    }

}
