/*
 * Describes a message dialog as a serializable value. Each enum preset names a message string,
 * optional format arguments, positive and negative button text ids, and whether the dialog can be
 * cancelled. An instance pairs a preset with the format arguments to use, either the preset's own
 * or ones the caller supplies. MessageDialogFragment stores an instance in its arguments and calls
 * getMessage, the button text getters and isCancelable when it builds the dialog.
 */
package com.velviro.gadget.mypt.fragment.dialog;

import android.content.Context;

import androidx.annotation.NonNull;

import com.velviro.gadget.mypt.R;

import java.io.Serializable;

public class MessageDialogFragmentInfo implements Serializable {

    /**
     * A zero button id means there is no such button, so presets such as SELECT_FUTURE_DATE or
     * INTEGRATE_ID show only a positive button. Presets marked false make the dialog
     * non-cancelable.
     */
    public enum BaseInfo {
        /* MessageId, FormatArgs, PositiveButtonTextId, NegativeButtonTextId, Cancelable */
        AGREED_NEW_TERM(R.string.agree_agreement, null, R.string.show_agreement, R.string.close, false),
        AGREED_NEW_TERM_LOGIN_DISAGREE(R.string.agree_disagree_agreement, null, R.string.show_disagree_agreement, R.string.later, false),
        CONFIRM_UPLOAD_DOWNLOAD_CANCEL(R.string.confirm_cancel, null, R.string.confirm_yes, R.string.confirm_no, true),
        UPLOAD_FINISHED_FIRST_TIME(R.string.upload_completion_first_time, null, R.string.close, 0, true),
        CONFIRM_DELETE_ITEM(R.string.confirm_delete_item, null, R.string.ok, R.string.cancel, true),
        CONFIRM_DELETE_ALBUM_ITEM(R.string.confirm_delete_selected_album_item, null, R.string.ok, R.string.cancel, true),
        CONFIRM_UNSHARE(R.string.confirm_unshared, null, R.string.ok, R.string.cancel, true),
        DELETE_FOLDER(R.string.delete_folder, null, R.string.ok, R.string.cancel, true),
        DELETE_EMPTY_ALBUM(R.string.album_delete, null, R.string.ok, R.string.cancel, true),
        SELECT_FUTURE_DATE(R.string.message_select_future_date, null, R.string.ok, 0, false),
        INTEGRATE_ID(R.string.description_id_integrate, null, R.string.next, 0, false),
        ERROR_AUTH_RELOGIN(R.string.error_message_auth_relogin, null, R.string.ok, 0, false),
        ERROR_OVER_ITEM_COUNT_TO_UPLOAD_DOWNLOAD(R.string.error_message_over_item_count_to_upload_download, null, R.string.ok, 0, true),
        ERROR_CANNOT_UPLOAD_NOT_STORED(R.string.error_message_cannot_upload_not_stored, null, R.string.ok, 0, true),
        ERROR_FILE_NOT_FOUND_FOR_UPLOAD(R.string.error_message_file_not_found, null, R.string.ok, 0, true),
        ERROR_OVER_RESERVE_COUNT(R.string.error_message_over_reserve_count, null, R.string.ok, 0, true),
        ERROR_INVALID_MAILADDRESS(R.string.error_message_invalid_mail_address, null, R.string.ok, 0, true),
        ERROR_TOO_LONG_MAILADDRESS(R.string.error_message_mail_address_is_too_long, null, R.string.ok, 0, true),
        ERROR_NO_MAILADDRESS(R.string.error_message_no_mail_addresses, null, R.string.ok, 0, true),
        ERROR_NO_INPUT_SUBJECT(R.string.error_message_subject_is_empty, null, R.string.ok, 0, true),
        ERROR_MAINTENANCE_MODE(R.string.error_message_service_maintenance2, null, R.string.ok, 0, true),
        ERROR_NETWORK(R.string.error_message_service_stop, null, R.string.ok, 0, true),
        ERROR_OFFLINE(R.string.error_message_offline, null, R.string.ok, 0, true),
        ERROR_OVER_ALBUM_COUNT(R.string.error_message_over_album_count, new Object[]{3500}, R.string.ok, 0, true),
        ERROR_OVER_ITEM_COUNT_IN_ALBUM(R.string.error_message_over_item_count_in_album, null, R.string.ok, 0, true),
        ERROR_OVER_ITEM_COUNT_IN_ALBUM_FOR_GOLD(R.string.error_message_over_item_count_in_album_for_gold, new Object[]{10000}, R.string.ok, 0, true),
        ERROR_OVER_FOLDER_COUNT(R.string.error_message_over_folder_count, new Object[]{500}, R.string.ok, 0, true),
        ERROR_INVALID_FOLDER_NAME(R.string.error_message_invalid_folder_name, null, R.string.ok, 0, true),
        ERROR_OVER_ALBUM_COUNT_IN_FOLDER(R.string.error_message_over_album_count_in_folder, null, R.string.ok, 0, true),
        ERROR_CANNNOT_CHANGE_ITEM_ORDER(R.string.error_message_cannot_change_item_order, null, R.string.ok, 0, true),
        ERROR_PLAY_MOVIE_FAILED(R.string.error_message_play_movie_failed, null, R.string.ok, 0, true),
        ERROR_SD_NOT_MOUNTED(R.string.error_message_sd_not_mounted, null, R.string.ok, 0, true),
        ERROR_SET_CACHE_DISABLED(R.string.error_message_sd_not_mounted_and_disable_cache, null, R.string.ok, 0, true),
        ERROR_OVER_ITEM_COUNT_TO_SELECT(R.string.error_message_over_item_count_to_select, new Object[]{1000}, R.string.ok, 0, true),
        ERROR_LOCAL(R.string.error_message_load_image_failed, null, R.string.ok, 0, true),;

        private final int mMessageId;
        /**
         * Null for presets whose message has no placeholders; getMessage then reads the string
         * without formatting.
         */
        private final Object[] mFormatArgs;
        private final int mPositiveButtonTextId;
        private final int mNegativeButtonTextId;
        private final boolean mCancelable;

        BaseInfo(int messageId, Object[] formatArgs, int positiveButtonTextId, int negativeButtonTextId, boolean cancelable) {
            mMessageId = messageId;
            mFormatArgs = formatArgs;
            mPositiveButtonTextId = positiveButtonTextId;
            mNegativeButtonTextId = negativeButtonTextId;
            mCancelable = cancelable;
        }
    }

    private final BaseInfo mBaseInfo;

    /**
     * Serialized with the instance when it is stored in a Bundle, so caller-supplied arguments
     * need to be serializable values.
     */
    private final Object[] mFormatArgs;

    public MessageDialogFragmentInfo(@NonNull BaseInfo baseInfo) {
        // Reuses the preset's argument array, such as the single value that
        // ERROR_OVER_FOLDER_COUNT carries.
        this(baseInfo, baseInfo.mFormatArgs);
    }

    /**
     * Caller-supplied arguments replace the preset's; passing a null array makes getMessage read
     * the string without formatting.
     */
    public MessageDialogFragmentInfo(@NonNull BaseInfo baseInfo, Object... formatArgs) {
        mBaseInfo = baseInfo;
        mFormatArgs = formatArgs;
    }

    public String getMessage(@NonNull Context context) {
        // With arguments, the values are filled into the string's placeholders through the
        // formatting form of Context.getString.
        String message = (mFormatArgs != null) ? context.getString(mBaseInfo.mMessageId, mFormatArgs) : context.getString(mBaseInfo.mMessageId);
        
        // The match is on text rather than on the preset, so any message equal to the
        // delete_folder string, as DELETE_FOLDER produces, gets the album_image_not_deleted string
        // appended on a new line.
        if (message.equals(context.getString(R.string.delete_folder))){
        	message = message + "\n" + context.getString(R.string.album_image_not_deleted);
        }
        
        return message;
    }

    public String getNegativeButtonText(@NonNull Context context) {
        // Zero gives null, and MessageDialogFragment then adds no negative button.
        return (mBaseInfo.mNegativeButtonTextId != 0) ? context.getString(mBaseInfo.mNegativeButtonTextId) : null;
    }

    public String getPositiveButtonText(@NonNull Context context) {
        return (mBaseInfo.mPositiveButtonTextId != 0) ? context.getString(mBaseInfo.mPositiveButtonTextId) : null;
    }

    public boolean isCancelable() {
        // Comes from the preset alone; an instance has no way to override it.
        return mBaseInfo.mCancelable;
    }
}
