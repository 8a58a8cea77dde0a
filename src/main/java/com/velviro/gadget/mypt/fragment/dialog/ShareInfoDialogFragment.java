/*
 * Shows the share details of one cached media item in an alert dialog and, when the item has a
 * location, first fetches a short URL for it. onCreate loads the item from DataCache, and
 * onCreateDialog inflates one layout that holds three views: a share-info block, a progress bar
 * and an error view. Each onResume either asks RequestDispatcher for the short URL or fills the
 * block at once, and onPause removes this fragment as a listener. The short-URL callback fills the
 * block, shows a re-login message in place, or cancels the dialog and opens a separate error
 * dialog. The Close button reads the error type stored on the message view to choose between a
 * forced logout and telling the listener the dialog was dismissed.
 */
package com.velviro.gadget.mypt.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.fragment.FragmentUtil;

import api.nis.RequestDispatcher;

import app.util2.DateUtil;

import app.model.ShareSettings;

import app.model2.MediaObject;

public class ShareInfoDialogFragment extends BaseDialogFragment implements RequestDispatcher.ShortUrlListener ,
        SelectSharedUrlActionFragment.OnSelectSharedUrlActionListener {

    private static final String ARGUMENT_ITEM_GROUP_TYPE = "ARGUMENT_ITEM_GROUP_TYPE";

    private static final String ARGUMENT_ITEM_GROUP_ID = "ARGUMENT_ITEM_GROUP_ID";

    private static final String ARGUMENT_USER_ARGS = "ARGUMENT_USER_ARGS";

    private static final int REQUEST_CODE_DIALOG_SHARED_URL_ACTION = 1;

    /**
     * The item being described. It is set once in onCreate and read by every display helper below.
     */
    private MediaObject mGroup;

    /**
     * Stays null until a successful short-URL callback sets it. The URL row and both URL actions
     * (copy and open) read it.
     */
    private String mShortUrl;

    private ScrollView mDialogShareInfoView;

    private ProgressBar mDialogProgressBar;

    private View mDialogErrorView;

    private TextView mDialogErrorTextView;

    /**
     * The target fragment and request code come back to the caller through
     * OnShareInfoDialogListener.onDismiss, and userArgs is handed back unchanged in that call.
     */
    public static ShareInfoDialogFragment newInstance(Fragment targetFragment, int requestCode, int itemsType, String itemId, Bundle userArgs) {

        Bundle arguments = new Bundle(3);
        arguments.putInt(ARGUMENT_ITEM_GROUP_TYPE, itemsType);
        arguments.putString(ARGUMENT_ITEM_GROUP_ID, itemId);
        arguments.putBundle(ARGUMENT_USER_ARGS, userArgs);

        ShareInfoDialogFragment fragment = new ShareInfoDialogFragment();
        fragment.setTargetFragment(targetFragment, requestCode);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Every later step dereferences mGroup, so the cache must hold an entry for this type and
        // id when the fragment is created.
        mGroup = DataCache.loadList(
                getArguments().getInt(ARGUMENT_ITEM_GROUP_TYPE),
                getArguments().getString(ARGUMENT_ITEM_GROUP_ID));
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The view is inflated without a parent because AlertDialog supplies the container. The
        // child views are kept in fields so the short-URL callback, which arrives after the dialog
        // is built, can switch between them.
        View shareInfoView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_share_info, null);

        mDialogShareInfoView = shareInfoView.findViewById(R.id.share_info_block);
        mDialogProgressBar = shareInfoView.findViewById(R.id.progress);
        mDialogErrorView = (ScrollView) shareInfoView.findViewById(R.id.layout);
        mDialogErrorTextView = shareInfoView.findViewById(R.id.message);

        return new AlertDialog.Builder(getActivity(), getTheme())
                .setView(shareInfoView)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Only showErrorMessage sets this tag. It is therefore null unless the
                        // re-login branch ran, and in that case the press goes to the listener
                        // path.
                        Integer firstErrorType = (Integer)mDialogErrorTextView.getTag();
                        if (firstErrorType != null &&
                                (firstErrorType == 16 ||
                                 firstErrorType == 108)) {

                            // logout force.
                            FragmentUtil.logout(getActivity());

                        } else {

                            OnShareInfoDialogListener listener = getListener(OnShareInfoDialogListener.class);
                            if (listener != null) {

                                listener.onDismiss(
                                        ShareInfoDialogFragment.this,
                                        getTargetRequestCode(),
                                        getArguments().getBundle(ARGUMENT_USER_ARGS)
                                );
                            }
                        }
                    }

                })
                .create();
    }

    @Override
    public void onResume() {

        super.onResume();

        // With a location, the block is filled only after the short URL arrives in
        // onGetShortUrlEnd. Without one, it is filled now and the URL row is left as inflated. The
        // request is repeated on every resume.
        if (!TextUtils.isEmpty(mGroup.getLocation())) {
            getShortUrl(mGroup.getLocation());
        } else {
            setShareGroup();
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        // Removing the listener stops a late short-URL result from updating views while the
        // fragment is paused. The next onResume sends the request again.
        RequestDispatcher.getInstance().removeListener(this);
    }

    private void getShortUrl(String url) {

        RequestDispatcher.getInstance().getShortUrlData(url, true, this);
    }

    @Override
    public void onGetShortUrlEnd(
            RequestDispatcher requestDispatcher, String url, boolean result,
            int errorType, String shortUrl) {

        // An error type of 0 is the success case. Only in that case is the returned short URL kept
        // and shown.
        switch (errorType) {

            case 0:

                // mShortUrl has to be assigned before setShareGroup runs, because that method
                // writes it into the URL row.
                mShortUrl = shortUrl;

                setShareGroup();

                break;

            case 16:
            case 108:

                // The error replaces the details inside this same dialog. The type is stored so
                // the Close button can recognise it and log out.
                showErrorMessage(R.string.error_message_auth_relogin, errorType);

                // The dialog is made non-cancelable so that back or an outside touch cannot skip
                // the button. The button is the step that triggers the logout.
                setCancelable(false);

                ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true); // button for ok
                ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.ok);
                ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE); // button for cancel

                break;

            default:

                ((AlertDialog)getDialog()).cancel();

                // showErrorDialog picks the follow-up dialog by error type: -2 shows the offline
                // message, -9 the maintenance message, and every other value the network error.
                showErrorDialog(errorType);

                break;
        }
    }

    private void setShareGroup() {

        ScrollView view = mDialogShareInfoView;

        // The details are shown and both the spinner and the error view are hidden, so this call
        // also clears an earlier error state.
        mDialogShareInfoView.setVisibility(View.VISIBLE);
        mDialogProgressBar.setVisibility(View.GONE);
        mDialogErrorView.setVisibility(View.GONE);

        // With no name, all eight message-related rows are hidden. With a name, they are filled,
        // and the last two are hidden only when there is no description.
        if (mGroup.getName() == null) {
            view.findViewById(R.id.date_title).setVisibility(View.GONE);
            view.findViewById(R.id.date).setVisibility(View.GONE);
            view.findViewById(R.id.to_title).setVisibility(View.GONE);
            view.findViewById(R.id.to).setVisibility(View.GONE);
            view.findViewById(R.id.subject_title).setVisibility(View.GONE);
            view.findViewById(R.id.subject).setVisibility(View.GONE);
            view.findViewById(R.id.mail_message_title).setVisibility(View.GONE);
            view.findViewById(R.id.mail_message).setVisibility(View.GONE);
        }
        else {
            ((TextView)view.findViewById(R.id.date)).setText(DateUtil.formatDateTime(mGroup.getSize(), false));
            ((TextView)view.findViewById(R.id.to)).setText(conmmaToNewLine(mGroup.getCaption()));
            ((TextView)view.findViewById(R.id.subject)).setText(mGroup.getName());
            if (mGroup.getDescription() != null)
                ((TextView)view.findViewById(R.id.mail_message)).setText(mGroup.getDescription());
            else {
                view.findViewById(R.id.mail_message_title).setVisibility(View.GONE);
                view.findViewById(R.id.mail_message).setVisibility(View.GONE);
            }
        }

        ((TextView)view.findViewById(R.id.album_name)).setText(mGroup.getMimeTypeValue());

        // This is the same test onResume uses to decide whether to fetch. When the branch runs,
        // setShareGroup was reached from the success callback, so mShortUrl is already set.
        if (!TextUtils.isEmpty(mGroup.getLocation())) {

            ((TextView)view.findViewById(R.id.url)).setText(mShortUrl);
            ((TextView)view.findViewById(R.id.url)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // This fragment is passed as the target with
                    // REQUEST_CODE_DIALOG_SHARED_URL_ACTION, so the chosen action comes back to
                    // onSelectSharedUrlAction.
                    SelectSharedUrlActionFragment.newInstance(
                            ShareInfoDialogFragment.this,
                            REQUEST_CODE_DIALOG_SHARED_URL_ACTION,
                            getResources().getStringArray(R.array.shared_url_action)
                    ).show(getParentFragmentManager(), null);
                }
            });
        }

        ((TextView)view.findViewById(R.id.share_layout)).setText(getLayoutString(mGroup.getRotation()));
        // The colour swatch and the design label both take getDuration and use the same
        // mode-to-colour mapping. A new mode needs adding to both methods.
        setDesignColor(view, mGroup.getDuration());
        ((TextView)view.findViewById(R.id.share_design)).setText(getDesignString(mGroup.getDuration()));
        ((TextView)view.findViewById(R.id.has_password)).setText(getPasswordString(mGroup.getThumbnail()));
        ((TextView)view.findViewById(R.id.size)).setText(getSizeString(mGroup.getThumbnailUrlValue()));
        ((TextView)view.findViewById(R.id.has_location)).setText(mGroup.isPlayableValue() ? R.string.Retain : R.string.Not_retain);
        ((TextView)view.findViewById(R.id.exif_info)).setText(mGroup.isDownloaded() ? R.string.show : R.string.hide);
        ((TextView)view.findViewById(R.id.share_expire)).setText(getShareExpire());
        ((TextView)view.findViewById(R.id.credit)).setText(getShareCredit(mGroup.getSourceId()));

        mDialogShareInfoView.invalidate();
    }

    private String conmmaToNewLine(String targetString) {

        // A comma-separated string has each comma replaced by a newline, e.g. "a,b,c" becomes
        // three lines. A null input is returned as null.
        return targetString != null ? targetString.replaceAll(",", "\n") : null;
    }

    private String getLayoutString(int layout) {

        int textId;
        // Only ZERO_MODE maps to square. Every other value, including unknown ones, shows
        // rectangle.
        if(layout == ShareSettings.ZERO_MODE)
            textId = R.string.share_layout_square;
        else
            textId = R.string.share_layout_rectangle;

        return getString(textId);
    }

    private String getPasswordString(String password) {

        return TextUtils.isEmpty(password) ? getString(R.string.no) : password;
    }

    private String getSizeString(String size) {

        int textId;

        // An item that is not uploaded shows no_download whatever size token it carries.
        if (!mGroup.isUploaded())
            textId = R.string.no_download;
        else {
            // Exact string matches map known tokens to labels, e.g. "1024_768" gives large_size.
            // Any token not listed, such as "320_240", falls through to small_size.
            if(size.equals("original"))
                textId = R.string.share_setting_image_size_original_data;
            else if (size.equals("originaljpeg"))
                textId = R.string.jpeg_original_data;
            else if (size.equals("1600_1200"))
                textId = R.string.extra_large_size;
            else if (size.equals("1024_768"))
                textId = R.string.large_size;
            else if (size.equals("640_480"))
                textId = R.string.normal_size;
            else
                textId = R.string.small_size;
        }

        return getString(textId);
    }

    private String getShareCredit(String credit) {

        return TextUtils.isEmpty(credit) ? getString(R.string.no) : credit;
    }

    private boolean hasShareCredit() {

        return mGroup.getSourceId() != null;
    }

    private String getShareExpire() {

        int textId;

        // The expiry mode is read from getAlbumId. Values other than the two named modes are shown
        // as unlimited.
        if (ShareSettings.DEFAULT_MODE == mGroup.getAlbumId())
            textId = R.string.share_period_7_days;
        else if (ShareSettings.DEFAULT_ALT_MODE == mGroup.getAlbumId())
            textId = R.string.share_period_30_days;
        else
            textId = R.string.share_period_unlimted;

        return getString(textId);
    }

    private String getDesignString(int design) {

        int textId;

        // MODE_300, MODE_301 and MODE_302 map to black, dark grey and grey. Any other value is
        // shown as white.
        if (ShareSettings.MODE_300 == design)
            textId = R.string.share_design_black;
        else if (ShareSettings.MODE_301 == design)
            textId = R.string.share_design_dark_grey;
        else if (ShareSettings.MODE_302 == design)
            textId = R.string.share_design_grey;
        else
            textId = R.string.share_design_white;

        return getString(textId);
    }

    private void setDesignColor(View view, int design) {

        ImageView imageView = view.findViewById(R.id.share_design_color);
        // The swatch's background must be a GradientDrawable for this cast to work. Its fill and
        // its 2-pixel frame are both set here.
        GradientDrawable drawable = (GradientDrawable)imageView.getBackground();

        int color;
        if (ShareSettings.MODE_300 == design)
            color = R.color.share_item_design_black;
        else if (ShareSettings.MODE_301 == design)
            color = R.color.share_item_design_dark_grey;
        else if (ShareSettings.MODE_302 == design)
            color = R.color.share_item_design_grey;
        else
            color = R.color.share_item_design_white;

        drawable.setColor(ContextCompat.getColor(getContext(), color));
        drawable.setStroke(2, ContextCompat.getColor(getContext(), R.color.share_item_design_frame_color));
    }

    private void showErrorDialog(int errorType) {

        DialogFragment dialog = null;

        switch (errorType) {

            case -2:

                dialog = AutoDismissMessageDialogFragment.newInstance(
                        new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_OFFLINE),
                        null,
                        0
                );

                break;

            // Only this dialog gets this fragment as its target. The two auto-dismiss dialogs get
            // no target and request code 0.
            case -9: // maintenance mode.

                dialog = MessageDialogFragment.newInstance(
                        new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_MAINTENANCE_MODE),
                        this,
                        0
                );

                break;

            default: // error or failed

                dialog = AutoDismissMessageDialogFragment.newInstance(
                        new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_NETWORK),
                        null,
                        0
                );

                break;
        }

        // Every case assigns a dialog, so dialog is never null by this point.
        dialog.show(getParentFragmentManager(), null);
    }

    private void showErrorMessage(int messageResId, int errorType) {

        // The details and the spinner are hidden and the error view is shown.
        mDialogShareInfoView.setVisibility(View.GONE);
        mDialogProgressBar.setVisibility(View.GONE);
        mDialogErrorView.setVisibility(View.VISIBLE);
        mDialogErrorTextView.setText(messageResId);
        // The error type stays on the view as its tag. The Close button's click handler reads it
        // back to decide whether to log out.
        mDialogErrorTextView.setTag(errorType);
    }

    @Override
    public void onSelectSharedUrlAction(SelectSharedUrlActionFragment fragment, int requestCode, String dialogTag, int actionItem) {

        // Action 1 copies the short URL to the clipboard, labelled with the copy_url string. Any
        // other value opens it with ACTION_VIEW.
        switch (actionItem) {

            case 1:

                ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(ClipData.newPlainText(getString(R.string.copy_url), mShortUrl));

                break;

            default:

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mShortUrl));
                startActivity(intent);

                break;
        }
    }

    /**
     * Called from the Close button when no re-login error is stored, with the request code and
     * user arguments given to newInstance.
     */
    public interface OnShareInfoDialogListener {

        void onDismiss(ShareInfoDialogFragment dialog, int requestCode, Bundle userArgs);
    }
}
