/*
 * Turns server and local error codes into cache invalidation and user-facing dialogs.
 * applyErrorCode clears DataCache entries tied to string codes. The show methods map an enum, an
 * int or a string code to a message string or to one of the dialog info presets. They then show an
 * auto-closing or message dialog, but only when the fragment or manager can still take UI changes.
 * In the FragmentManager variants, session codes go to a private relogin dialog whose OK button
 * logs the user out.
 */
package app.util2;

import android.app.Fragment;
import android.content.Context;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velviro.gadget.mypt.MyptApplication;
import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.fragment.FragmentUtil;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialog;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.AutoCloseDialog;

import app.model.ApiResult;

public class ErrorDialogs {
    /**
     * Invalidates cache entries for a server error code, and relatedData narrows this to one rack
     * or album when present. errorCode must be non-null, since the first call on it is equals.
     * Codes that match no case change nothing.
     */
    public static void applyErrorCode(String errorCode, String relatedData) {
        // This code returns before the switch, so it never touches the cache.
        if (errorCode.equals("NSSCS00001")) return;

        switch (errorCode) {
            case "NSERO00706":
                {
                    // With relatedData the invalidation is limited to that rack; with null, every
                    // album is invalidated.
                    if (relatedData != null)
                    {
                        DataCache.getCacheStore().invalidateAlbumRack(relatedData);
                    }
                    else
                    {
                        DataCache.getCacheStore().invalidateAllAlbums();
                    }
                }
                break;
            case "NSERO01302":
            case "NSERO01307":
                // For example, NSERO01307 with relatedData "a1" invalidates only album a1 and
                // leaves records alone, because the break sits inside the if.
                if (relatedData != null) {
                    DataCache.getCacheStore().invalidateAlbum(relatedData);
                    break;
                }
                // without related data, fall through and invalidate all records
            case "NSERO01202":
            case "NSERO01203":
                {
                    DataCache.getCacheStore().invalidateAllRecords();
                }
                break;
        }
    }

    /**
     * True only for the thirteen listed values, so 2, 4 or any negative code gives false.
     */
    public static boolean isRecoverableCode(int errorCode) {
        return errorCode == 1
                || errorCode == 3
                || errorCode == 6
                || errorCode == 11
                || errorCode == 12
                || errorCode == 13
                || errorCode == 14
                || errorCode == 15
                || errorCode == 16
                || errorCode == 17
                || errorCode == 20
                || errorCode == 21
                || errorCode == 90;
    }

    /**
     * Picks a message by result code and shows it in an AutoCloseDialog on the hosting activity's
     * support FragmentManager. Unlike showErrorDialogForType, the session-token case only shows
     * the relogin text here and offers no logout.
     */
    public static void showErrorMessage(Context context, Fragment fragment, ApiResult.ResultCode resultCode) {
        // Every result code not named in the switch keeps this default message.
        int messageResId = R.string.error_message_service_stop;

        switch (resultCode)
        {
            case ERROR_NETWORK:
            case ERROR_OFFLINE:
                messageResId = R.string.error_message_offline;
                break;
            case ERROR_MAINTENANCE:
                messageResId = R.string.error_message_service_maintenance2;
                break;
            case ERROR_NIS_API_INV_SESSION_TOKEN:
                messageResId = R.string.error_message_auth_relogin;
                break;
        }

        // Shows nothing unless the fragment can take UI changes and is resumed; the message is
        // then dropped, not queued.
        if (FragmentUtil.canManipulateUI(fragment) && fragment.isResumed()) {
            AutoCloseDialog.newInstance(context.getString(messageResId)).show(((androidx.fragment.app.FragmentActivity) fragment.getActivity()).getSupportFragmentManager(), null);
        }
    }

    /**
     * Maps a numeric return code to a message: -2 and -9 have their own text, 16 and 108 open the
     * relogin dialog instead, and every other value gets the default text.
     */
    public static void showErrorDialogForCode(Context context, FragmentManager manager, int returnCode) {
        int messageResId;

        switch (returnCode) {
            case -2:
                messageResId = R.string.error_message_offline;
                break;
            case -9:
                messageResId = R.string.error_message_service_maintenance2;
                break;
            case 16:
            case 108:
                // Returns at once, so the context null check below does not apply on this path;
                // the relogin dialog checks context itself before logging out.
                showReloginDialog(context, manager);
                return;
            default:
                messageResId = R.string.error_message_service_stop;
                break;
        }
        // A null context, or a manager that cannot show dialogs, leaves the error unshown.
        if (context != null && FragmentUtil.canShowDialogFragment(manager)) {
            com.velviro.gadget.mypt.fragment.dialog.AutoCloseDialog.newInstance(context.getString(messageResId)).show(manager, null);
        }
    }

    /**
     * Works like showErrorDialogForCode but is keyed on the ApiResult enum; codes outside the
     * switch keep the default message.
     */
    public static void showErrorDialogForType(Context context, FragmentManager manager, ApiResult.ResultCode resultCode) {
        int messageResId = R.string.error_message_service_stop;

        switch (resultCode) {
            case ERROR_NETWORK:
            case ERROR_OFFLINE:
                messageResId = R.string.error_message_offline;
                break;
            case ERROR_MAINTENANCE:
                messageResId = R.string.error_message_service_maintenance2;
                break;
            case ERROR_NIS_API_INV_SESSION_TOKEN:
                showReloginDialog(context,  manager);
                return;
        }
        if (context != null && FragmentUtil.canShowDialogFragment(manager)) {
            com.velviro.gadget.mypt.fragment.dialog.AutoCloseDialog.newInstance(context.getString(messageResId)).show(manager, null);
        }
    }

    /**
     * Maps a numeric API error code to a dialog preset and shows it on the fragment's parent
     * FragmentManager. Every case that does not return sets exactly one of the two info variables,
     * auto-dismiss or message, and the default always sets the auto-dismiss one. When params is
     * non-empty it is handed to the info constructor; requestCode and the fragment go to the
     * dialog's newInstance.
     */
    public static void showApiErrorDialog(androidx.fragment.app.Fragment fragment, int errorCode, int requestCode, boolean isRequestError, Object... params) {
        AutoDismissMessageDialogFragmentInfo.BaseInfo autoDismissMessageDialogInfo = null;
        MessageDialogFragmentInfo.BaseInfo messageDialogInfo = null;
        // Only the -11 and -2 cases set a tag; other dialogs are shown untagged and are not
        // checked for duplicates.
        String tag = null;

        switch (errorCode) {
            case -100:
                autoDismissMessageDialogInfo = AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_LOCKED_ACCOUNT;
                break;

            case -11:
                // If a dialog with this tag is already attached, the call returns, so a second
                // video error dialog never stacks on the first.
                if (FragmentUtil.isExistsFragmentByTag(fragment, "TAG_VIDEO_URL_ERROR_DIALOG")) return;
                tag = "TAG_VIDEO_URL_ERROR_DIALOG";
                messageDialogInfo = MessageDialogFragmentInfo.BaseInfo.ERROR_PLAY_MOVIE_FAILED;
                break;

            case -12:
                autoDismissMessageDialogInfo = AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_OVER_SPACE;
                break;

            case -9:
                messageDialogInfo = MessageDialogFragmentInfo.BaseInfo.ERROR_MAINTENANCE_MODE;
                break;

            case -8:
                messageDialogInfo = MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ALBUM_COUNT;
                break;

            case -2:
                // Same duplicate guard as in the -11 case, here for the offline dialog.
                if (FragmentUtil.isExistsFragmentByTag(fragment, "TAG_OFFLINE_ERROR_DIALOG")) return;
                tag = "TAG_OFFLINE_ERROR_DIALOG";
                autoDismissMessageDialogInfo = AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_OFFLINE;
                break;

            case 16:
            case 108:
                // isRequestError picks a blocking relogin message for request errors and an
                // auto-dismissing auth message otherwise.
                if (isRequestError) {
                    messageDialogInfo = MessageDialogFragmentInfo.BaseInfo.ERROR_AUTH_RELOGIN;
                } else {
                    autoDismissMessageDialogInfo = AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_AUTH;
                }
                break;

            case 215:
                messageDialogInfo = MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_FOLDER_COUNT;
                break;

            case 216:
                messageDialogInfo = MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ALBUM_COUNT;
                break;

            case 301:
                messageDialogInfo = MessageDialogFragmentInfo.BaseInfo.ERROR_INVALID_FOLDER_NAME;
                break;

            case 302:
                autoDismissMessageDialogInfo = AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_FOLDER_NOT_FOUND;
                break;

            case 312:
                autoDismissMessageDialogInfo = AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_ALBUM_NOT_FOUND;
                break;

            case 314:
                autoDismissMessageDialogInfo = AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_FILE_NOT_FOUND;
                break;

            case -10:
            case 366:
                // The preset depends on the cached user's isGold flag, so DataCache.getUserInfo()
                // must return a user here.
                messageDialogInfo =
                        DataCache.getUserInfo().isGold() ?
                                MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ITEM_COUNT_IN_ALBUM_FOR_GOLD :
                                MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ITEM_COUNT_IN_ALBUM;
                break;

            default:
                // Unknown codes still produce a dialog: ERROR_NETWORK when isRequestError is true
                // and ERROR_LOCAL when it is false.
                if (isRequestError)
                {
                    autoDismissMessageDialogInfo = AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_NETWORK;
                } else
                {
                    autoDismissMessageDialogInfo = AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_LOCAL;
                }
                break;
        }

        DialogFragment dialog = null;

        // The auto-dismiss preset wins if it is set; since the switch sets at most one, the else
        // branch covers the message preset.
        if (autoDismissMessageDialogInfo != null) {
            // A null or empty params array uses the constructor without arguments.
            AutoDismissMessageDialogFragmentInfo info =
                    (params!=null && params.length > 0) ?
                    new AutoDismissMessageDialogFragmentInfo(autoDismissMessageDialogInfo, params) :
                    new AutoDismissMessageDialogFragmentInfo(autoDismissMessageDialogInfo);
            dialog = AutoDismissMessageDialogFragment.newInstance(info,fragment, requestCode);

        } else if (messageDialogInfo != null) {
            MessageDialogFragmentInfo info =
                    (params!=null && params.length > 0) ?
                    new MessageDialogFragmentInfo(messageDialogInfo, params) :
                    new MessageDialogFragmentInfo(messageDialogInfo);
            dialog = MessageDialogFragment.newInstance(info, fragment, requestCode);
        }

        // The dialog is built before this check, so when the fragment cannot take UI changes it is
        // simply discarded.
        if (dialog != null && FragmentUtil.canManipulateUI(fragment)) {
            dialog.show(fragment.getParentFragmentManager(), tag);
        }
    }

    /**
     * String-keyed counterpart of showApiErrorDialog that covers server codes and local names such
     * as OFFLINE_ERROR. It sets no tag, so it has no duplicate guard, and it shows the dialog on
     * getFragmentManager rather than getParentFragmentManager. A null errorName fails at the
     * string switch.
     */
    public static void showApiErrorDialogByName(androidx.fragment.app.Fragment fragment, String errorName, int requestCode, boolean isRequestError, Object... params) {
        AutoDismissMessageDialogFragmentInfo.BaseInfo autoDismissMessageDialogInfo = null;
        MessageDialogFragmentInfo.BaseInfo messageDialogInfo = null;

        switch (errorName) {
            case "OFFLINE_ERROR":
                autoDismissMessageDialogInfo = AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_OFFLINE;
                break;

            case "HAS_NO_SPACE_ERROR":
                autoDismissMessageDialogInfo = AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_OVER_SPACE;
                break;

            case "NSSYS00701":
            case "NSSYS01101":
                messageDialogInfo = MessageDialogFragmentInfo.BaseInfo.ERROR_AUTH_RELOGIN;
                break;

            case "NSERO90001":
                messageDialogInfo = MessageDialogFragmentInfo.BaseInfo.ERROR_MAINTENANCE_MODE;
                break;

            case "NSERO01001":
                messageDialogInfo = MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_FOLDER_COUNT;
                break;

            case "NSERO00802":
                messageDialogInfo = MessageDialogFragmentInfo.BaseInfo.ERROR_INVALID_FOLDER_NAME;
                break;

            // A server code and a local name share one preset here, as NSERO01306 and
            // ITEM_COUNT_ERROR do below.
            case "NSERO01101":
            case "ALBUM_COUNT_ERROR":
                messageDialogInfo = MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ALBUM_COUNT;
                break;

            case "NSERO00706":
                autoDismissMessageDialogInfo = AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_FOLDER_NOT_FOUND;
                break;

            case "NSERO01302":
            case "NSERO01307":
                autoDismissMessageDialogInfo = AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_ALBUM_NOT_FOUND;
                break;

            case "NSERO01202":
            case "NSERO01203":
                autoDismissMessageDialogInfo = AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_CONTAINS_UNSHARABLE_ITEM;
                break;

            case "NSERO01306":
            case "ITEM_COUNT_ERROR":
                messageDialogInfo =
                        DataCache.getUserInfo().isGold() ?
                                MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ITEM_COUNT_IN_ALBUM_FOR_GOLD :
                                MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ITEM_COUNT_IN_ALBUM;
                break;

            default:
                // As in the numeric variant, unknown names fall back on isRequestError to choose
                // between the network and local presets.
                if (isRequestError)
                {
                    autoDismissMessageDialogInfo = AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_NETWORK;
                } else
                {
                    autoDismissMessageDialogInfo = AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_LOCAL;
                }
                break;
        }

        DialogFragment dialog = null;

        if (autoDismissMessageDialogInfo != null) {
            AutoDismissMessageDialogFragmentInfo info =
                    (params!=null && params.length > 0) ?
                            new AutoDismissMessageDialogFragmentInfo(autoDismissMessageDialogInfo, params) :
                            new AutoDismissMessageDialogFragmentInfo(autoDismissMessageDialogInfo);
            dialog = AutoDismissMessageDialogFragment.newInstance(info,fragment, requestCode);

        } else if (messageDialogInfo != null) {
            MessageDialogFragmentInfo info =
                    (params!=null && params.length > 0) ?
                            new MessageDialogFragmentInfo(messageDialogInfo, params) :
                            new MessageDialogFragmentInfo(messageDialogInfo);
            dialog = MessageDialogFragment.newInstance(info, fragment, requestCode);
        }

        if (dialog != null && FragmentUtil.canManipulateUI(fragment)) {
            dialog.show(fragment.getFragmentManager(), null);
        }
    }

    /**
     * Builds a one-button MessageDialog with the relogin text and OK label, both read through
     * MyptApplication.getAppString, so the passed context is needed only for the logout.
     */
    private static void showReloginDialog(Context context, FragmentManager manager) {
        MessageDialog dialog = MessageDialog.newInstance(null, MyptApplication.getAppString(R.string.error_message_auth_relogin),
                MyptApplication.getAppString(R.string.ok), null, false);
        dialog.setListener(new MessageDialog.DialogListener() {
            @Override
            public void onResult(int which) {
                // Result 0 triggers the logout, and any other result does nothing. The captured
                // context is checked for null because showErrorDialogForCode reaches this method
                // before its own context check.
                if (which == 0) {
                    if (context != null) {
                        FragmentUtil.logout(context);
                    }
                }
            }
        });

        // If the manager cannot show dialogs, nothing is shown and no logout can follow.
        if (FragmentUtil.canShowDialogFragment(manager)) {
            dialog.show(manager, null);
        }
    }
}
