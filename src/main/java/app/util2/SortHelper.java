package app.util2;

import android.content.Context;
import android.provider.MediaStore;

import com.velviro.gadget.mypt.R;

import album.model.AlbumList;
import app.model.SortBy;
import app.model.SortOrder;
import app.model2.MediaObject;

/**
 * The sort choices of the item lists (key and direction per row of the sort dialog) and the
 * default sort of each kind of list.
 */
public class SortHelper {

    private static final SortBy[] SORT_KEYS = {
            SortBy.UploadDate, SortBy.UploadDate, SortBy.ShotDate, SortBy.ShotDate,
            SortBy.FileName, SortBy.FileName, SortBy.FileSize, SortBy.FileSize,
            SortBy.Rating, SortBy.Rating, SortBy.UserOrder};
    private static final SortOrder[] SORT_ORDERS = {
            SortOrder.Desc, SortOrder.Asc, SortOrder.Desc, SortOrder.Asc,
            SortOrder.Asc, SortOrder.Desc, SortOrder.Desc, SortOrder.Asc,
            SortOrder.Desc, SortOrder.Asc, SortOrder.Asc};
    private static final int[] SORT_LABELS = {
            R.string.sort_by_uploaded_date, R.string.sort_by_uploaded_date, R.string.shooting_date, R.string.shooting_date,
            R.string.sort_by_file_name, R.string.sort_by_file_name, R.string.sort_by_file_size, R.string.sort_by_file_size,
            R.string.rating, R.string.rating, R.string.sort};
    /** Rows of the local (file) sort: upload date stands for the file date there. */
    private static final int FILE_SORT_COUNT = 8;
    /** Media store columns of the local sort rows: the local loaders sort by the group's column. */
    private static final String[] FILE_SORT_COLUMNS = {
            MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.SIZE};

    private static Context context;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    /** Default sort key of a kind of list: shot date for the shot-date lists, else upload date. */
    public static SortBy getDefaultSortKey(AlbumList.ViewType type) {
        if (type == null) {
            return SortBy.UploadDate;
        }
        switch (type) {
            case ShotDateList:
            case ShotYearDateList:
            case ShotYearMonthDateList:
            case ShotDate:
                return SortBy.ShotDate;
            case LibraryList:
            case Folder:
                return SortBy.CreateDate;
            default:
                return SortBy.UploadDate;
        }
    }

    /** Default direction: the library list ascending, the item lists newest first. */
    public static SortOrder getDefaultSortOrder(AlbumList.ViewType type) {
        return type == AlbumList.ViewType.LibraryList || type == AlbumList.ViewType.Root
                ? SortOrder.Asc : SortOrder.Desc;
    }

    private static int rowCount(AlbumList album) {
        // the user order row is offered only for albums
        return album != null && album.getType() == AlbumList.ViewType.Album ? SORT_KEYS.length : SORT_KEYS.length - 1;
    }

    private static String[] labels(int count) {
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            String name = context.getString(SORT_LABELS[i]);
            labels[i] = SORT_KEYS[i] == SortBy.UserOrder ? name : name + (SORT_ORDERS[i] == SortOrder.Asc ? " \u2191" : " \u2193");
        }
        return labels;
    }

    private static int indexOf(SortBy key, SortOrder order, int count) {
        for (int i = 0; i < count; i++) {
            if (SORT_KEYS[i] == key && (key == SortBy.UserOrder || SORT_ORDERS[i] == order)) {
                return i;
            }
        }
        return 0;
    }

    private static int clamp(int position, int count) {
        return position < 0 || position >= count ? 0 : position;
    }

    public static String[] getSortLabels(AlbumList album) {
        return labels(rowCount(album));
    }

    public static int getCheckedPosition(AlbumList album) {
        return indexOf(album.getGrouping(), album.getSortOrder(), rowCount(album));
    }

    public static SortBy getSortBy(AlbumList album, int position) {
        return SORT_KEYS[clamp(position, rowCount(album))];
    }

    public static SortOrder getSortOrder(AlbumList album, int position) {
        return SORT_ORDERS[clamp(position, rowCount(album))];
    }

    public static String[] getItemSortArray(AlbumList album) {
        return getSortLabels(album);
    }

    public static int getItemSortCheckedPosition(AlbumList album) {
        return getCheckedPosition(album);
    }

    public static SortBy getItemSortKey(AlbumList album, int position) {
        return getSortBy(album, position);
    }

    public static SortOrder getItemSortOrder(AlbumList album, int position) {
        return getSortOrder(album, position);
    }

    public static String[] getFileSortArray(MediaObject group) {
        return labels(FILE_SORT_COUNT);
    }

    /** Checked row of the local sort (the group keeps its sort column and order). */
    public static int getFileSortCheckedPosition(MediaObject group) {
        for (int i = 0; group != null && i < FILE_SORT_COUNT; i++) {
            if (FILE_SORT_COLUMNS[i].equals(group.getDescriptionValue())
                    && SORT_ORDERS[i].getValue().equalsIgnoreCase(group.getUrlValue())) {
                return i;
            }
        }
        return 0;
    }

    /** Sort key of a local group's column: a date, the file name or the file size. */
    public static SortBy getFileSortKey(MediaObject group) {
        String column = group.getDescriptionValue();
        return MediaStore.MediaColumns.SIZE.equals(column) ? SortBy.FileSize
                : MediaStore.MediaColumns.DISPLAY_NAME.equals(column) ? SortBy.FileName : SortBy.CreateDate;
    }

    public static String getFileSortKeyName(MediaObject group, int position) {
        return FILE_SORT_COLUMNS[clamp(position, FILE_SORT_COUNT)];
    }

    public static String getFileSortOrderName(MediaObject group, int position) {
        return SORT_ORDERS[clamp(position, FILE_SORT_COUNT)].getValue();
    }
}
