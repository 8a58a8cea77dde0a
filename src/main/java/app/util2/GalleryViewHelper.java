package app.util2;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;

import album.model.AlbumList;

/**
 * Tests on the kinds of item lists and steps the category screens share.
 */
public class GalleryViewHelper {

    /** True for the kinds that list groups (dates, cameras, tags, ratings) rather than items. */
    public static boolean isListType(AlbumList.ViewType type) {
        if (type == null) {
            return false;
        }
        switch (type) {
            case CategoryList:
            case ShotDateList:
            case ShotYearDateList:
            case ShotYearMonthDateList:
            case NonshotDateList:
            case NonshotYearDateList:
            case NonshotYearMonthDateList:
            case CameraList:
            case TagList:
            case RatingList:
                return true;
            default:
                return false;
        }
    }

    /** True for the category kinds: the group lists and the groups in them. */
    public static boolean isCategoryType(AlbumList.ViewType type) {
        if (isListType(type)) {
            return true;
        }
        return type == AlbumList.ViewType.ShotDate || type == AlbumList.ViewType.NonshotDate
                || type == AlbumList.ViewType.Camera || type == AlbumList.ViewType.Tag
                || type == AlbumList.ViewType.Rating;
    }

    public static boolean isListView(AlbumList list) {
        return list != null && isListType(list.getType());
    }

    /** The list whose title and subtitle a category screen shows: the list itself. */
    public static AlbumList resolveGroupedView(AlbumList list) {
        return list;
    }

    /** Drops the date groups of a list, so they are read again. */
    public static void clearGroupedView(AlbumList list) {
        if (list != null) {
            list.clearGroups();
        }
    }

    /** Shows the empty-state block of a category screen. */
    public static void showCategoryNotFound(Fragment fragment, AlbumList.ViewType type) {
        View root = fragment.getView();
        if (root != null) {
            View empty = root.findViewById(R.id.no_image_layout);
            if (empty != null) {
                empty.setVisibility(View.VISIBLE);
            }
        }
    }
}
