package com.velviro.gadget.mypt.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.velviro.gadget.mypt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities' managed dialogs, known by number. Numbers 1 to 24 are progress dialogs, 101 to
 * 150 choices, 2xx questions and notes, 3xx errors. showDialog and dismissDialog go through the
 * activity's managed dialogs; the activity's onCreateDialog builds them with createDialog.
 */
public final class DialogHelper {

    private DialogHelper() {
    }

    public static void showDialog(int id, Activity activity) {
        if (!activity.isFinishing()) {
            activity.showDialog(id);
        }
    }

    public static void showDialog(int id, Bundle args, Activity activity) {
        if (!activity.isFinishing()) {
            activity.showDialog(id, args);
        }
    }

    /**
     * Hides the dialog if it was ever shown; a dialog never shown is left alone.
     */
    public static void dismissDialog(int id, Activity activity) {
        try {
            activity.dismissDialog(id);
        } catch (IllegalArgumentException e) {
            // no dialog with this id was shown yet
        }
    }

    /**
     * A progress dialog, or the dialog's message with an OK button.
     */
    public static Dialog createDialog(int id, Context context) {
        if (isProgress(id)) {
            ProgressDialog dialog = new ProgressDialog(context);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            return dialog;
        }
        Integer message = messageOf(id);
        if (message == null) {
            return null;
        }
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    /**
     * The dialog's message with an OK button that calls listener.
     */
    public static Dialog createDialog(int id, Context context, DialogInterface.OnClickListener listener) {
        if (isProgress(id)) {
            // A progress dialog whose cancel button calls listener.
            ProgressDialog dialog = (ProgressDialog) createDialog(id, context);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), listener);
            return dialog;
        }
        if (choicesOf(id) != 0) {
            return createDialog(id, context, listener, null);
        }
        // A question can be declined: OK and cancel, as the two-listener form builds them.
        if (id == 108 || id == 210 || id == 211 || id == 212 || id == 213 || id == 243) {
            return createDialog(id, context, listener, null);
        }
        Integer message = messageOf(id);
        if (message == null) {
            return null;
        }
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .create();
    }

    /**
     * The dialog's question with two buttons (yes/no for the relogin question, else OK/cancel).
     * A negative listener that also listens for cancel gets the back key too.
     */
    public static Dialog createDialog(int id, Context context, DialogInterface.OnClickListener positive,
            DialogInterface.OnClickListener negative) {
        int sizes = choicesOf(id);
        if (sizes != 0) {
            // The choices: a tap on a row calls positive with the row.
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setItems(sizes, positive);
            if (negative != null) {
                builder.setNegativeButton(R.string.cancel, negative);
            }
            return builder.create();
        }
        Integer message = messageOf(id);
        if (message == null) {
            return null;
        }
        boolean yesNo = id == 323;
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(yesNo ? R.string.confirm_yes : R.string.ok, positive)
                .setNegativeButton(yesNo ? R.string.confirm_no : R.string.cancel, negative);
        if (negative instanceof DialogInterface.OnCancelListener) {
            builder.setOnCancelListener((DialogInterface.OnCancelListener) negative);
        }
        return builder.create();
    }

    /**
     * The dialog's message filled with formatArg (a name the message shows).
     */
    public static Dialog createDialog(int id, Context context, String formatArg) {
        Integer message = messageOf(id);
        if (message == null) {
            return null;
        }
        return new AlertDialog.Builder(context)
                .setMessage(context.getString(message, formatArg))
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    /**
     * A note with the given title and message and an OK button.
     */
    public static Dialog createDialog(int id, Context context, String title, String message) {
        return createDialog(id, context, title, message, null);
    }

    public static Dialog createDialog(int id, Context context, String title, String message,
            DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .create();
    }

    /**
     * A list of share services: apps (ResolveInfo) by their label, other entries by their text.
     * A null entry is the service's mail. For a movie only entries other than apps (the mail
     * service) can be chosen.
     */
    public static Dialog createDialog(int id, final Context context, List<?> services, final boolean isMovie,
            DialogInterface.OnClickListener listener) {
        return createDialog(id, context, services, isMovie, listener, null);
    }

    public static Dialog createDialog(int id, final Context context, final List<?> services, final boolean isMovie,
            DialogInterface.OnClickListener listener, DialogInterface.OnClickListener cancelListener) {
        List<CharSequence> labels = new ArrayList<CharSequence>(services.size());
        for (Object service : services) {
            labels.add(service instanceof ResolveInfo
                    ? ((ResolveInfo) service).loadLabel(context.getPackageManager())
                    : service == null ? context.getString(R.string.share_app_mail) : String.valueOf(service));
        }
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context,
                android.R.layout.simple_list_item_1, labels) {
            @Override
            public boolean areAllItemsEnabled() {
                return !isMovie;
            }

            @Override
            public boolean isEnabled(int position) {
                return !isMovie || !(services.get(position) instanceof ResolveInfo);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                view.setEnabled(isEnabled(position));
                return view;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.share_app_title)
                .setAdapter(adapter, listener);
        if (cancelListener != null) {
            builder.setNegativeButton(R.string.cancel, cancelListener);
        }
        return builder.create();
    }

    /**
     * The rows of the choice dialogs, else 0: the size list of download dialogs 102 to 105 (for
     * images up to any size, 1024, 640 and 320 pixels); the old browse screens' choices: download
     * (101), delete a folder (106), an album (107), items in an album (109), the book's actions (110).
     */
    private static int choicesOf(int id) {
        switch (id) {
            case 101:
                return R.array.download_types;
            case 106:
                return R.array.folder_delete_types;
            case 107:
                return R.array.album_delete_types;
            case 109:
                return R.array.item_in_album_delete_types;
            case 110:
                return R.array.album_book_actions;
            case 102:
                return R.array.download_size1;
            case 103:
                return R.array.download_size2;
            case 104:
                return R.array.download_size3;
            case 105:
                return R.array.download_size4;
            default:
                return 0;
        }
    }

    private static boolean isProgress(int id) {
        return 1 <= id && id <= 24;
    }

    /**
     * The message of each question, note and error; null for a number no screen uses.
     */
    private static Integer messageOf(int id) {
        switch (id) {
            case 108:
                return R.string.confirm_delete_selected_items;
            case 111:
                return R.string.show_hidden_album;
            case 112:
                return R.string.message_only_hidden_albums_shown_again;
            case 212:
                return R.string.confirm_delete_selected_albums;
            case 213:
            case 243:
                return R.string.confirm_reload_list;
            case 223:
                return R.string.error_message_cannot_change_item_order;
            case 242:
                return R.string.error_message_album_id_not_found;
            case 246:
                return R.string.error_message_over_item_count_to_download;
            case 306:
                return R.string.error_message_offline;
            case 318:
                return R.string.error_message_no_enough_space_on_cache_and_increase_or_reset_cache;
            case 203:
                return R.string.error_message_sd_not_mounted;
            case 204:
                return R.string.error_message_sd_not_has_enough_space;
            case 210:
                return R.string.confirm_delete_account;
            case 211:
                return R.string.confirm_delete_album_cache;
            case 218:
                return R.string.error_message_over_album_count;
            case 219:
                return R.string.error_message_over_item_count_to_upload_download;
            case 221:
                return R.string.error_message_over_item_count_in_album;
            case 222:
                return R.string.error_message_over_item_count_in_album_for_gold;
            case 225:
                return R.string.error_message_over_item_count_to_select;
            case 226:
            case 313:
            case 317:
                return R.string.error_message_contains_unsharable_item;
            case 227:
                return R.string.error_message_load_image_failed;
            case 228:
            case 312:
                return R.string.error_message_file_not_found;
            case 230:
                return R.string.error_message_no_mail_addresses;
            case 231:
                return R.string.error_message_mail_address_is_too_long;
            case 232:
                return R.string.error_message_invalid_mail_address;
            case 233:
                return R.string.error_message_subject_is_empty;
            case 234:
                return R.string.dialog_message_gold_member_only;
            case 235:
                return R.string.dialog_message_image_size_help;
            case 236:
                return R.string.dialog_message_original_image_help;
            case 237:
            case 238:
            case 239:
                return R.string.dialog_message_password_help;
            case 240:
                return R.string.dialog_message_location_help;
            case 244:
                return R.string.dialog_message_upload_restricted_album;
            case 245:
                return R.string.confirm_share_item;
            case 301:
                return R.string.completed;
            case 302:
                return R.string.error_message_canceled;
            case 303:
            case 319:
                return R.string.error_message_failed;
            case 304:
                return R.string.error_message_offline;
            case 305:
            case 310:
                return R.string.error_message_play_movie_failed;
            case 307:
                return R.string.error_message_failed;
            case 308:
                return R.string.error_message_unexpected_response;
            case 311:
                return R.string.error_message_album_id_not_found;
            case 316:
                return R.string.error_message_invalid_folder_name;
            case 320:
                return R.string.no_albums_here;
            case 321:
                return R.string.error_message_service_maintenance2;
            case 323:
                return R.string.error_message_auth_relogin;
            default:
                return null;
        }
    }
}
