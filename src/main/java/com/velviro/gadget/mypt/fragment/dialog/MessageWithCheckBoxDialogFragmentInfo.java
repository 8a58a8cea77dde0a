/*
 * Wraps one of a fixed set of dialog presets, with optional format arguments, and turns their
 * resource ids into the strings MessageWithCheckBoxDialogFragment shows. It is Serializable so it
 * can be carried in that fragment's argument bundle.
 */
package com.velviro.gadget.mypt.fragment.dialog;

import android.content.Context;

import com.velviro.gadget.mypt.R;

import java.io.Serializable;

public class MessageWithCheckBoxDialogFragmentInfo implements Serializable {

    private final BaseInfo mBaseInfo;
    private final Object[] mFormatArgs;

    /*
     * Constructor
     */
    public MessageWithCheckBoxDialogFragmentInfo(BaseInfo baseInfo) {
        // Uses the preset's own format arguments, which are null for both presets, so their
        // messages are loaded without formatting.
        this(baseInfo, baseInfo.mFormatArgs);
    }

    public MessageWithCheckBoxDialogFragmentInfo(BaseInfo baseInfo, Object... formatArgs) {
        mBaseInfo = baseInfo;
        mFormatArgs = formatArgs;
    }

    /*
     * Getters
     */
    public String getMessage(Context context) {
        // Any non-null array takes the formatting overload, including the empty one produced by
        // calling the varargs constructor with no extra arguments.
        return (mFormatArgs != null) ? context.getString(mBaseInfo.mMessageId, mFormatArgs) : context.getString(mBaseInfo.mMessageId);
    }

    public String getNegativeButtonText(Context context) {
        // A resource id of 0 means no button, and the null tells the dialog to leave it out.
        return (mBaseInfo.mNegativeButtonTextId != 0) ? context.getString(mBaseInfo.mNegativeButtonTextId) : null;
    }

    public String getPositiveButtonText(Context context) {
        return (mBaseInfo.mPositiveButtonTextId != 0) ? context.getString(mBaseInfo.mPositiveButtonTextId) : null;
    }

    public boolean isCancelable() {
        return mBaseInfo.mCancelable;
    }

    public boolean isChecked() {
        return mBaseInfo.mChecked;
    }

    /*
     * Base information class
     */
    public enum BaseInfo {
        /**
         * Each preset gives the message id, format arguments, positive and negative button ids,
         * whether it can be cancelled, and the initial checkbox state. Both presets show only an
         * OK button, can be cancelled and start unticked.
         */
        CACHE_UNAVAILABLE(R.string.message_cache_setting_disabled, null, R.string.ok, 0, true, false),
        SD_HAS_NO_SPACE(R.string.error_message_sd_not_has_enough_space, null, R.string.ok, 0, true, false),;

        private final int mMessageId;
        private final Object[] mFormatArgs;
        private final int mPositiveButtonTextId;
        private final int mNegativeButtonTextId;
        private final boolean mCancelable;
        private final boolean mChecked;

        BaseInfo(int messageId, Object[] formatArgs, int positiveButtonResId, int negativeButtonResId, boolean cancelable, boolean checked) {
            mMessageId = messageId;
            mFormatArgs = formatArgs;
            mPositiveButtonTextId = positiveButtonResId;
            mNegativeButtonTextId = negativeButtonResId;
            mCancelable = cancelable;
            mChecked = checked;
        }
    }
}
