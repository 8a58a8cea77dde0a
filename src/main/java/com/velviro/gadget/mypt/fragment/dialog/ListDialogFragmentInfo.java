/*
 * Describes a list dialog as a serializable value. Each enum preset gives a string-array id,
 * button text ids and a default checked row. An instance may override the rows with literal
 * strings or another array id, and may override the default row. ListDialogFragment stores an
 * instance in its arguments and calls the getters when it builds the dialog.
 */
package com.velviro.gadget.mypt.fragment.dialog;

import android.content.Context;

import androidx.annotation.NonNull;

import com.velviro.gadget.mypt.R;

import java.io.Serializable;

public class ListDialogFragmentInfo implements Serializable {

    /**
     * A zero string-array id, as in SORT and MAILADDRESS, means the preset has no rows of its own,
     * so it must be paired with a constructor that supplies literal strings or an array id.
     */
    @SuppressWarnings("UnusedDeclaration")
    public enum BaseInfo {
        /* StringArrayId, PositiveButtonTextId, NegativeButtonTextId, DefaultIndex */
        SORT(0, R.string.ok, R.string.cancel, 0),
        DOWNLOAD_SIZE1(R.array.download_size1, R.string.ok, R.string.cancel, 0),
        DOWNLOAD_SIZE2(R.array.download_size2, R.string.ok, R.string.cancel, 0),
        DOWNLOAD_SIZE3(R.array.download_size3, R.string.ok, R.string.cancel, 0),
        DOWNLOAD_SIZE4(R.array.download_size4, R.string.ok, R.string.cancel, 0),
        MAILADDRESS(0, R.string.ok, R.string.cancel, 0),
        ADD(R.array.add_types, R.string.ok, R.string.cancel, 0),
        DELETE_ALBUM(R.array.album_delete_types, R.string.ok, R.string.cancel, 0),
        DELETE_ITEMS_IN_ALBUM(R.array.item_in_album_delete_types, R.string.ok, R.string.cancel, 0),
        SLIDESHOW(R.array.slideshow, R.string.ok, R.string.cancel, 0)
        ;

        private final int mStringArrayId;

        private final int mPositiveButtonTextId;

        private final int mNegativeButtonTextId;

        private final int mDefaultIndex;

        BaseInfo(int sId, int pId, int nId, int dIndex) {
            mStringArrayId = sId;
            mPositiveButtonTextId = pId;
            mNegativeButtonTextId = nId;
            mDefaultIndex = dIndex;
        }
    }

    private final BaseInfo mBaseInfo;

    /**
     * Literal rows; when non-null they take precedence over both array ids.
     */
    private final String[] mStringArray;

    /**
     * Array id that overrides the preset's; zero means the preset's id is used.
     */
    private final int mStringArrayId;

    private final int mDefaultIndex;

    public ListDialogFragmentInfo(@NonNull BaseInfo baseInfo) {
        // Uses the preset's rows and its default row.
        this(baseInfo, null, 0, baseInfo.mDefaultIndex);
    }

    public ListDialogFragmentInfo(@NonNull BaseInfo baseInfo, int stringArrayId, int defaultIndex) {
        this(baseInfo, null, stringArrayId, defaultIndex);
    }

    public ListDialogFragmentInfo(@NonNull BaseInfo baseInfo, String[] stringArray) {
        this(baseInfo, stringArray, 0, baseInfo.mDefaultIndex);
    }

    /**
     * Literal strings with the row checked at first.
     */
    public ListDialogFragmentInfo(@NonNull BaseInfo baseInfo, String[] stringArray, int defaultIndex) {
        this(baseInfo, stringArray, 0, defaultIndex);
    }

    /**
     * Every public constructor funnels here; a null stringArray together with a zero stringArrayId
     * means the rows come from the preset.
     */
    private ListDialogFragmentInfo(@NonNull BaseInfo baseInfo, String[] stringArray, int stringArrayId, int defaultIndex) {
        mBaseInfo = baseInfo;
        mStringArray = stringArray;
        mStringArrayId = stringArrayId;
        mDefaultIndex = defaultIndex;
    }

    public int getDefaultIndex() {
        return mDefaultIndex;
    }

    public String getNegativeButtonText(@NonNull Context context) {
        // A zero id yields null, and ListDialogFragment then leaves that button out.
        return (mBaseInfo.mNegativeButtonTextId != 0) ? context.getString(mBaseInfo.mNegativeButtonTextId) : null;
    }

    public String getPositiveButtonText(@NonNull Context context) {
        return (mBaseInfo.mPositiveButtonTextId != 0) ? context.getString(mBaseInfo.mPositiveButtonTextId) : null;
    }

    /**
     * Rows are resolved in the order literal array, override id, preset id. For example,
     * DOWNLOAD_SIZE1 built with a nonzero override id loads that array, not
     * R.array.download_size1.
     */
    public String[] getStringArray(@NonNull Context context) {
        if (mStringArray != null) {
            return mStringArray;
        }
        final int id = (mStringArrayId != 0) ? mStringArrayId : mBaseInfo.mStringArrayId;
        return context.getResources().getStringArray(id);
    }
}
