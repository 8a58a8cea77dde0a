/*
 * Describes one auto-dismiss message: which string resource to show, optional format arguments and
 * how long to show it. BaseInfo fixes the resource and delay for each case. The outer class copies
 * the delay and keeps the chosen format arguments. It is Serializable so
 * AutoDismissMessageDialogFragment can carry it in its argument Bundle and turn it into text with
 * getMessage.
 */
package com.velviro.gadget.mypt.fragment.dialog;

import android.content.Context;

import com.velviro.gadget.mypt.R;

import java.io.Serializable;

public class AutoDismissMessageDialogFragmentInfo implements Serializable {
    private static final long DISMISS_TIME_MS_ON_ERROR = 2_000L;

    private final BaseInfo mBaseInfo;
    private final long mDelayMillis;
    private final Object[] mFormatArgs;

    public enum BaseInfo {
        /**
         * Every entry has null format arguments and the 2000 ms delay.
         */
        START_SHARE_APP(R.string.start_share_app, null, DISMISS_TIME_MS_ON_ERROR),
        ERROR_ALBUM_NOT_FOUND(R.string.error_message_album_id_not_found, null, DISMISS_TIME_MS_ON_ERROR),
        ERROR_FOLDER_NOT_FOUND(R.string.error_message_folder_id_not_found, null, DISMISS_TIME_MS_ON_ERROR),

        ERROR_CONTAINS_UNSHARABLE_ITEM(R.string.error_message_contains_unsharable_item, null, DISMISS_TIME_MS_ON_ERROR),
        ERROR_OVER_SPACE(R.string.error_message_over_space, null, DISMISS_TIME_MS_ON_ERROR),
        ERROR_MAINTENANCE_MODE(R.string.error_message_service_maintenance2, null, DISMISS_TIME_MS_ON_ERROR),
        ERROR_OFFLINE(R.string.error_message_offline, null, DISMISS_TIME_MS_ON_ERROR),
        ERROR_AUTH(R.string.error_message_auth, null, DISMISS_TIME_MS_ON_ERROR),
        ERROR_NETWORK(R.string.error_message_service_stop, null, DISMISS_TIME_MS_ON_ERROR),
        ERROR_LOCAL(R.string.error_message_load_image_failed, null, DISMISS_TIME_MS_ON_ERROR),
        ERROR_LOCKED_ACCOUNT(R.string.error_message_locked_account, null, DISMISS_TIME_MS_ON_ERROR),
        ERROR_FILE_SIZE_OVER_2GB(R.string.error_message_file_size_over_2gb, null, DISMISS_TIME_MS_ON_ERROR),
        ERROR_FILE_NOT_FOUND(R.string.error_message_file_not_found, null, DISMISS_TIME_MS_ON_ERROR),
        ERROR_SELECTED_CATEGORY_NOT_FOUND(R.string.selected_category_not_found, null, DISMISS_TIME_MS_ON_ERROR),
        ERROR_OVER_ALBUM_COUNT(R.string.error_message_over_album_count, null, DISMISS_TIME_MS_ON_ERROR);

        private final int mMessageId;
        private final Object[] mFormatArgs;
        private final long mDelayMillis;

        BaseInfo(int messageId, Object[] formatArgs, long delayMillis) {
            mMessageId = messageId;
            mFormatArgs = formatArgs;
            mDelayMillis = delayMillis;
        }
    }

    public AutoDismissMessageDialogFragmentInfo(BaseInfo baseInfo) {
        // Forwards the entry's own format arguments, null for every entry. A null Object[] passed
        // to the varargs constructor stays null rather than being wrapped, so getMessage uses the
        // unformatted string.
        this(baseInfo, baseInfo.mFormatArgs);
    }

    /**
     * With explicit arguments, e.g. (entry, 3), the array holds {3} and is passed to getString as
     * format arguments; the delay always comes from the entry.
     */
    public AutoDismissMessageDialogFragmentInfo(BaseInfo baseInfo, Object... formatArgs) {
        mBaseInfo = baseInfo;
        mFormatArgs = formatArgs;
        mDelayMillis = baseInfo.mDelayMillis;
    }

    public long getDelayMillis() {
        return mDelayMillis;
    }

    public String getMessage(Context context) {
        // Any non-null array, even an empty one, goes through the formatting overload.
        if (mFormatArgs != null) {
            return context.getString(mBaseInfo.mMessageId, mFormatArgs);
        } else {
            return context.getString(mBaseInfo.mMessageId);
        }
    }
}
