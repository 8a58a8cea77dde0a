/*
 * Shows the media handed to the upload screen in a grid, gets the user logged in, and passes the
 * chosen files to the upload service. setGridData reads one or many URIs from the fragment
 * arguments. It copies content-scheme sources into cache files and builds LocalMediaItem entries
 * in mItems, which GridAdapter then displays. An upload goes through these steps in order: the
 * storage permission check, login if needed, the capacity check in startUpload, the album
 * selection (or rename) dialog, checkUploadInfo, and finally onCheckUploadInfoEnd. That last step
 * fills mUploadInfo, starts the upload and finishes the activity. The flags isReloginProcessing
 * and uploadable decide whether a successful login or account resume goes straight on to
 * startUpload.
 */
package com.velviro.gadget.mypt.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.UploaderActivity;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialog;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.ProgressDialog;
import com.velviro.gadget.mypt.fragment.dialog.ProgressDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.ReactiveAccountDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.ReactiveAccountErrorDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.RenameAlbumDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.SelectAlbumDialogFragment;

import api.task.DeviceUuidTask;
import api.task.ResumeAccountTask;

import api.nis.RequestDispatcher;

import app.model.ApiResult;

import app.model2.MediaObject;

import app.util2.CacheStore;
import app.util2.InputMethodUtil;
import app.util2.ScreenUtil;
import app.util2.UploadServiceHelper;
import app.util2.UrlFactory;

import app.model2.MediaItem;
import app.model3.LocalMediaItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The type Uploader fragment.
 */
public class UploaderFragment extends AbstractLoginFragment implements
        RenameAlbumDialogFragment.OnRenameAlbumListener, ReactiveAccountErrorDialogFragment.OnReactiveAccountErrorListener,
        RequestDispatcher.CheckUploadInfoListener, RequestDispatcher.ItemImageListener, SelectAlbumDialogFragment.OnItemClickListener {

    /**
     * Action
     */
    public static final String ARGUMENT_ACTION = "ARGUMENT_ACTION";

    /**
     * Text
     */
    public static final String ARGUMENT_TEXT = "ARGUMENT_TEXT";

    /**
     * Argument key for the shared content: a single Uri when the action is ACTION_SEND, and an
     * ArrayList of Uri when it is ACTION_SEND_MULTIPLE.
     */
    public static final String ARGUMENT_URI = "ARGUMENT_URI";

    /**
     * The Permissions.
     */
    private boolean isPermissionStorageGranted = false;

    /**
     * REQUEST_CANNOT_UPLOAD_NOT_STORED : アップロード対象のファイルを保存できずアップロードが行えない状態
     */
    private static final int REQUEST_CANNOT_UPLOAD_NOT_STORED = 1;

    /**
     * REQUEST_CONTAINS_UNUPLOADABLE_FILE_TYPE : ファイルタイプが未対応で処理できない状態
     */
    private static final int REQUEST_CONTAINS_UNUPLOADABLE_FILE_TYPE = 2;

    /**
     * REQUEST_FILE_NOT_FOUND_FOR_UPLOAD : ファイル取得失敗
     */
    private static final int REQUEST_FILE_NOT_FOUND_FOR_UPLOAD = 3;

    /**
     * REQUEST_OVER_ITEM_COUNT_TO_UPLOOAD : アップロード対象ファイルが多すぎるエラー
     */
    private static final int REQUEST_OVER_ITEM_COUNT_TO_UPLOOAD = 4;

    /**
     * REQUEST_SELECT_ALBUM : アルバム選択ダイアログでのリクエストコード
     */
    private static final int REQUEST_SELECT_ALBUM = 5;

    /**
     * REQUEST_RENAME_ALBUM : タイトル名変更ダイアログデータでのリクエストコード
     */
    private static final int REQUEST_RENAME_ALBUM = 6;

    /**
     * REQUEST_OVER_RESERVE_COUNT : アップロードキュー溢れ想定
     */
    private static final int REQUEST_OVER_RESERVE_COUNT = 7;

    /**
     * REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN : セッション切れエラー
     */
    private static final int REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN = 8;

    /**
     * Bundle key for mCurrentUserId, so updateUser can still detect an account change after the
     * fragment is recreated.
     */
    private static final String STATE_KEY_CURRENT_USER_ID = "STATE_KEY_CURRENT_USER_ID";
    /**
     * Key inside mSavedInstanceState for the id of the focused view; onConfigurationChanged writes
     * it and onStart reads it.
     */
    private static final String STATE_KEY_FOCUSED_ID = "STATE_KEY_FOCUSED_ID";
    /**
     * Bundle key for mUploadInfo, written only when a request is in progress.
     */
    private static final String STATE_KEY_UPLOAD_INFO = "STATE_KEY_UPLOAD_INFO";

    /**
     * The constant TAG_PROGRESS : ProgressDialog に付与するTag
     */
    private static final String TAG_PROGRESS = "TAG_PROGRESS";

    /**
     * The constant TAG_SAME_USER : アルバム選択・名前変更ダイアログに付与するTag
     */
    private static final String TAG_SAME_USER = "TAG_SAME_USER";

    /**
     * The constant TAG_ERROR_MESSAGE : エラーメッセージに使用するTag
     */
    private static final String TAG_ERROR_MESSAGE = "TAG_ERROR_MESSAGE";

    /**
     * Tag that setupUploadButton(boolean) puts on mUploadLayout on tablets; the global layout
     * listener places the upload button only while this tag is present, and onPause clears it.
     */
    private static final String TAG_READY = "TAG_READY";

    private static final String[] COLUMNS = { MediaStore.MediaColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION };

    /**
     * Focus state captured by onConfigurationChanged before the view is rebuilt; onStart consumes
     * it once and then clears it.
     */
    private Bundle mSavedInstanceState;
    /**
     * Email of the account last shown on screen; updateUser compares it with the current account
     * to decide whether to clear the inputs.
     */
    private String mCurrentUserId;
    /**
     * Read once in onCreate; on tablets the upload button is placed by the layout listener,
     * otherwise it is bound directly.
     */
    private boolean mIsTablet;

    private LinearLayout mAutoLoginBlock;
    private LinearLayout mManualLoginBlock;
    private EditText mUploadUserId;
    private EditText mUserId;
    private EditText mPassword;
    /**
     * The button currently acting as upload button; null on tablets until the layout listener
     * picks the over-grid or below-grid button.
     */
    private TextView mUpload;

    private FrameLayout mUploadLayout;
    private FrameLayout mOverUploadButton;
    private FrameLayout mBelowUploadButton;

    /**
     * The Grid view.
     */
    private GridView mGridView;

    /**
     * Items
     */
    private ArrayList<LocalMediaItem> mItems;

    /**
     * アップロードリクエスト
     */
    private UploadServiceHelper.FileUploadRequest mUploadInfo;

    /**
     * The Adapter
     */
    private GridAdapter mAdapter;

    /**
     * The reactive account dialog fragment
     */
    private ReactiveAccountDialogFragment reactiveAccountDialogFragment;

    /**
     * The Uploadable
     */
    private boolean uploadable = false;

    /**
     * The is reloginProcessing
     */
    private boolean isReloginProcessing;

    /**
     * Re-evaluates canLogin after every edit of the id or password field, so the login-and-upload
     * button is enabled only while both are non-empty; attached only in manual-login mode.
     */
    private final TextWatcher mEditTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mUpload != null) {
                mUpload.setEnabled(canLogin());
            }
        }

    };

    /**
     * Handles the keyboard Done action on the password field: hides the keyboard and, if the
     * upload button is enabled, clicks it. Only Done is consumed; every other action returns false
     * so default handling continues.
     */
    private final TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE:
                    hideSoftInput(v);
                    if (mUpload != null && mUpload.isEnabled()) {
                        mUpload.performClick();
                    }
                    return true;
            }

            return false;
        }

    };

    /**
     * Login-mode click: checks the storage permission first and stops if it is not granted yet, so
     * login only starts once files can be read. startUpload follows later from onLoginSucceeded.
     */
    private final View.OnClickListener mOnLoginUploadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            checkPermissionWriteExternalStorage();
            if (!isPermissionStorageGranted) {
                return;
            }
            if (canLogin()) {
                login();
            }
        }

    };

    /**
     * Click used when already logged in: starts the upload directly once the storage permission is
     * held.
     */
    private final View.OnClickListener mOnUploadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            checkPermissionWriteExternalStorage();
            if (isPermissionStorageGranted) {
                startUpload();
            }
        }

    };

    /**
     * Created only on tablets in onCreateView and removed in onDestroyView.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;

    /**
     * Both user id and password must be non-empty; whitespace-only input still counts as
     * non-empty.
     */
    private boolean canLogin() {
        return !TextUtils.isEmpty(mUserId.getText())
                && !TextUtils.isEmpty(mPassword.getText());
    }

    /* (非 Javadoc)
     * 権限の付与確認を行う
     */
    @SuppressLint("InlinedApi")
    private void checkPermissionWriteExternalStorage() {
        // checkFlag first means "some permission missing". On Android 13 and later it is true when
        // either READ_MEDIA_VIDEO or READ_MEDIA_IMAGES is missing; on older versions it checks
        // WRITE_EXTERNAL_STORAGE.
        boolean checkFlag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            checkFlag = false;
            String[] permissionsCheck = {Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES};
            for (String item : permissionsCheck) {
                checkFlag |= PermissionChecker.checkSelfPermission(getActivity(), item) != PermissionChecker.PERMISSION_GRANTED;
            }
        } else {
            checkFlag = PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PermissionChecker.PERMISSION_GRANTED;
        }
        // checkFlag is then reused to mean "the system would show a rationale" for any of the same
        // permissions.
        if (checkFlag) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                String[] permissionsCheck = {Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES};
                checkFlag = false;
                for (String item : permissionsCheck) {
                    checkFlag |= ActivityCompat.shouldShowRequestPermissionRationale(
                            getActivity(), item);
                }
            } else {
                checkFlag = ActivityCompat.shouldShowRequestPermissionRationale(
                        getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            // With a rationale, the request is made directly. Without one, an explanation dialog
            // is shown first and its OK button triggers the request. In both cases the final grant
            // state arrives in onRequestPermissionsResult.
            if (checkFlag) {
                requestStoragePermissions();
            } else {
                MessageDialog dialog = MessageDialog.newInstance(null,
                        getString(R.string.request_permission_message_storage),
                        getString(R.string.ok), null, false);
                dialog.setListener(resultCode -> {
                    requestStoragePermissions();
                });
                dialog.show(getParentFragmentManager(), null);
                isPermissionStorageGranted = false;
            }

        } else {
            // Every checked permission is already granted, so no request is made.
            isPermissionStorageGranted = true;
        }
    }

    @SuppressLint("InlinedApi")
    private void requestStoragePermissions() {
        // All three branches use request code 1, which onRequestPermissionsResult matches.
        // ACCESS_MEDIA_LOCATION is added from Android 10 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.requestPermissions(new String[]{
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.ACCESS_MEDIA_LOCATION}, 1);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_MEDIA_LOCATION}, 1);
        } else {
            this.requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    /**
     * Starts the server-side check for the pending upload. The file sizes are sent along, and a
     * progress dialog tagged TAG_PROGRESS is shown; onCheckUploadInfoEnd later looks it up and
     * dismisses it. containerMediaObject is null when the album was renamed.
     */
    private void checkUploadInfo(MediaObject containerMediaObject,
                                 boolean renaming) {
        Long[] fileSizes = getSelectedFileSizeList();
        if (fileSizes != null) {
            ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(
                    this, 0);
            dialog.show(getParentFragmentManager(), TAG_PROGRESS);
            RequestDispatcher.getInstance().checkUploadInfo(
                    containerMediaObject, renaming, fileSizes, this);

        } else {
            // A null size list means at least one file exceeds the 2,000,000,000-byte limit, so
            // the check is never sent.
            AutoDismissMessageDialogFragment dialog = AutoDismissMessageDialogFragment
                    .newInstance(
                            new AutoDismissMessageDialogFragmentInfo(
                                    AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_FILE_SIZE_OVER_2GB), this, 0);
            dialog.show(getParentFragmentManager(), null);
        }
    }

    /**
     * Fetches the device UUID asynchronously and stores it in DataCache. On any non-success result
     * an empty string is stored, so the login-field click handlers will try again on the next tap.
     */
    private void getDeviceUuid() {
        DeviceUuidTask deviceUuidTask = new DeviceUuidTask();
        deviceUuidTask.setListener((resultCode, getDeciceUuid) -> {
            final String response;
            switch (resultCode) {
                case SUCCESS:
                    response = getDeciceUuid.getDeviceUuid();
                    break;
                default:
                    response = "";
                    break;
            }
            DataCache.saveDeviceUuid(response);
        });
        deviceUuidTask.execute();
    }

    /**
     * Returns the cached bitmap for the item, or null when none is cached; GridAdapter then falls
     * back to getImageAsync.
     */
    private BitmapDrawable getImage(MediaItem item) {
        return DataCache.getItemBitmap(item);
    }

    /**
     * Requests the item image with priority 1; the result arrives through onGetItemImageEnd.
     */
    private void getImageAsync(MediaItem item) {
        RequestDispatcher.getInstance().getItemImage(item, 1, this);
    }

    /**
     * Returns the file length in bytes when it is at most 2,000,000,000, otherwise null. For
     * example, 1,500,000,000 is returned unchanged while 2,100,000,000 gives null. A file that
     * does not exist has length 0 and passes.
     */
    private Long getLocalItemFileSize(File file) {
        if (file.length() <= 2000000000L) {
            return file.length();
        } else {
            return null;
        }
    }

    /**
     * Builds one size per item in mItems, in the same order. It returns null as soon as any file
     * is over the limit. On OutOfMemoryError it shows a toast and returns fileSizes as it stands
     * at that point.
     */
    private Long[] getSelectedFileSizeList() {
        Long[] fileSizes = null;
        try {
            int arraySize = mItems.size();
            fileSizes = new Long[arraySize];
            for (int i = 0; i < arraySize; i++) {
                fileSizes[i] = getLocalItemFileSize(new File(mItems.get(i).getPath()));
                if (fileSizes[i] == null) {
                    return null;
                }
            }
        } catch (OutOfMemoryError e) {
            Toast.makeText(getActivity(), R.string.out_of_memory_upload_stop, Toast.LENGTH_SHORT).show();
        }
        return fileSizes;
    }

    private void hideSoftInput(View v) {
        if (v.isFocused()) {
            InputMethodUtil.hideKeyboard(v);
        }
    }

    /**
     * Reads the typed credentials and passes them to the inherited login(String, String); the
     * result comes back through onLoginSucceeded.
     */
    private void login() {
        String userId = mUserId.getText().toString();
        String password = mPassword.getText().toString();

        login(userId, password);
    }

    @Override
    protected void logout() {
        super.logout();
        // The view is refreshed only while the fragment manager has not saved state, because
        // updateUser may dismiss dialogs.
        if (getParentFragmentManager() != null && !getParentFragmentManager().isStateSaved()) {
            updateUser();
            updateView();
        }
        // Cleared after logout so that a following login can start the upload again.
        isReloginProcessing = false;
    }

    /**
     * Sets grid data.
     */
    private void setGridData() {
        // Only ACTION_SEND and ACTION_SEND_MULTIPLE provide URIs. For any other action uris stays
        // null, mItems keeps its previous value, and the "file not found" check below applies if
        // that value is null or empty.
        ArrayList<Uri> uris = null;
        if (Intent.ACTION_SEND.equals(getArguments().getString(ARGUMENT_ACTION))) {
            uris = new ArrayList<>(1);
            uris.add((Uri) getArguments().getParcelable(ARGUMENT_URI));
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(getArguments().getString(ARGUMENT_ACTION))) {
            uris = getArguments().getParcelableArrayList(ARGUMENT_URI);
        }
        // Local flag, separate from the field of the same name; it turns false at the first URI
        // that cannot be turned into an existing file.
        boolean uploadable = true;

        if (uris != null) {
            // mItems is replaced on every call, so repeated calls from onResume or the permission
            // result rebuild the list rather than append to it.
            mItems = new ArrayList<>(uris.size());
            for (Uri uri : uris) {
                // 写真
                if (uri == null) {
                    continue;
                }
                LocalMediaItem item = null;
                // Content URIs have no usable path, so the stream is copied in 1024-byte chunks
                // into a cache file named after the provider's display name. Any exception here,
                // including the IllegalArgumentException from toFileName, is swallowed and leaves
                // item null.
                if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                    try (Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            File file = CacheStore.getUploadFile(toFileName(cursor.getString(index)));
                            byte[] buf = new byte[1024];
                            try (InputStream in = getActivity().getContentResolver().openInputStream(uri);
                                 OutputStream out = new FileOutputStream(file)) {
                                while (true) {
                                    int len = in.read(buf);
                                    if (len == -1) {
                                        break;
                                    }
                                    out.write(buf, 0, len);
                                }
                            }
                            if (file.exists()) {
                                item = LocalMediaItem.fromFile(file);
                                item.setUri(uri);
                            }
                        }
                    } catch (Exception e) {
                    }
                } else {
                    // Non-content URIs are read as file paths. The EXIF orientation maps
                    // ROTATE_90, ROTATE_180 and ROTATE_270 to 90, 180 and 270 degrees; any other
                    // value, or a read failure, leaves the item's orientation unchanged.
                    item = LocalMediaItem.fromFile(new File(uri.getPath()));
                    try {
                        ExifInterface exifInterface = new ExifInterface(uri.getPath());
                        //  ファイルを読み込む
                        int orientationId = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        switch (orientationId) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                item.setOrientation(90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                item.setOrientation(180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                item.setOrientation(270);
                                break;
                        }
                    } catch (IOException ignored) {
                    }
                }
                // Both branches must end with an existing file on disk; otherwise the item is
                // discarded.
                if (item != null && (item.getPath() == null || !new File(item.getPath()).exists())) {
                    item = null;
                }
                // The first failing URI stops the loop and marks the whole share as not
                // uploadable, so a partial list is never shown. Null URIs are skipped earlier and
                // do not count as failures.
                if (item != null) {
                    mItems.add(item);
                } else {
                    uploadable = false;
                    break;
                }
            }
        }

        // Bundle で受け取ったデータの中に保存できなかったファイルが含まれていないかのチェック
        if (!uploadable) {
            MessageDialogFragmentInfo info = new MessageDialogFragmentInfo(
                    MessageDialogFragmentInfo.BaseInfo.ERROR_CANNOT_UPLOAD_NOT_STORED);
            showErrorMessageDialog(info, REQUEST_CANNOT_UPLOAD_NOT_STORED);
        } else {
            // アップロード対象があるかどうかチェック
            if (mItems == null || mItems.isEmpty()) {
                MessageDialogFragmentInfo info = new MessageDialogFragmentInfo(
                        MessageDialogFragmentInfo.BaseInfo.ERROR_FILE_NOT_FOUND_FOR_UPLOAD);
                showErrorMessageDialog(info,
                        REQUEST_FILE_NOT_FOUND_FOR_UPLOAD);

            } else if (mItems.size() > 1000) {
                MessageDialogFragmentInfo info = new MessageDialogFragmentInfo(
                        MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ITEM_COUNT_TO_UPLOAD_DOWNLOAD);
                showErrorMessageDialog(info, REQUEST_OVER_ITEM_COUNT_TO_UPLOOAD);
            } else {
                // Each square cell is the screen width divided by the column count; for example,
                // 1080 px over 4 columns gives 270 px cells.
                mAdapter = new GridAdapter(getActivity(), R.layout.image_grid_cell,
                        mItems, ScreenUtil.getScreenWidth()
                        / getResources().getInteger(R.integer.grid_num_columns));
                mGridView.setAdapter(mAdapter);
            }
        }
    }

    /**
     * Keeps only the last path segment of the provider's display name, so "a/b/photo.jpg" becomes
     * "photo.jpg". It rejects an empty result, "." and ".." with IllegalArgumentException, and
     * returns null for a null name.
     */
    private static String toFileName(String displayName) {
        if (displayName == null) {
            return null;
        }
        String name = new File(displayName).getName();
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            throw new IllegalArgumentException("Invalid file name");
        }
        return name;
    }

    private void setupActionBar(ActionBar actionBar) {
        actionBar.setTitle(getString(R.string.upload));
    }

    /**
     * In login mode the manual block is shown and the text watcher and Done handler are attached;
     * the user id is prefilled from the stored email with the cursor at its end. Otherwise the
     * auto-login block shows the email and those listeners are removed.
     */
    private void setupLoginLayout(boolean shouldLogin) {
        if (shouldLogin) {
            mAutoLoginBlock.setVisibility(View.GONE);
            mManualLoginBlock.setVisibility(View.VISIBLE);
            mUploadUserId.setText(null);
            mUserId.addTextChangedListener(mEditTextWatcher);
            mPassword.addTextChangedListener(mEditTextWatcher);
            mPassword.setOnEditorActionListener(mOnEditorActionListener);
            final String accountName = accountInfo.getEmail();
            if (!TextUtils.isEmpty(accountName)) {
                mUserId.setText(accountName);
                mUserId.setSelection(accountName.length());
            }
        } else {
            mAutoLoginBlock.setVisibility(View.VISIBLE);
            mManualLoginBlock.setVisibility(View.GONE);
            mUploadUserId.setText(accountInfo.getEmail());
            mUserId.removeTextChangedListener(mEditTextWatcher);
            mPassword.removeTextChangedListener(mEditTextWatcher);
            mPassword.setOnEditorActionListener(null);
        }

        // 入力欄を直接編集させず、タップでログインページを開く
        mUserId.setFocusable(false);
        mPassword.setFocusable(false);
        mUserId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DataCache.getDeviceUuid().isEmpty()){
                    getDeviceUuid();
                }
                new CustomTabsIntent.Builder().build().launchUrl(getActivity(), UrlFactory.getLoginUri());
            }
        });
        mPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DataCache.getDeviceUuid().isEmpty()){
                    getDeviceUuid();
                }
                new CustomTabsIntent.Builder().build().launchUrl(getActivity(), UrlFactory.getLoginUri());
            }
        });
    }

    /**
     * Binds the given view as the upload button. In login mode it gets the login label, is enabled
     * only when canLogin holds, and uses the login listener; otherwise it is always enabled and
     * uploads directly.
     */
    private void setupUploadButton(TextView button, boolean shouldLogin) {
        mUpload = button;
        mUpload.setText(shouldLogin ? R.string.upload_with_login : R.string.upload);
        mUpload.setEnabled(shouldLogin ? canLogin() : true);
        mUpload.setOnClickListener(shouldLogin ? mOnLoginUploadClickListener : mOnUploadClickListener);
    }

    /**
     * On tablets both candidate buttons are hidden and TAG_READY is set, then a layout pass is
     * requested. The global layout listener then picks the visible button once the real heights
     * are known.
     */
    private void setupUploadButton(boolean shouldLogin) {
        if (mIsTablet) {
            mUpload = null;
            mOverUploadButton.setVisibility(View.INVISIBLE);
            mBelowUploadButton.setVisibility(View.INVISIBLE);
            mUploadLayout.setTag(TAG_READY);
            mUploadLayout.requestLayout();
        } else {
            setupUploadButton((TextView) mUploadLayout.findViewById(R.id.upload), shouldLogin);
        }
    }

    /**
     * Auto-login runs when the setting is on and stored credentials exist; onCreate uses this to
     * start loginFromHome.
     */
    private boolean shouldAutoLogin() {
        return DataCache.getAppSettings().isAutoLoginEnabled() && accountInfo.hasCredentials();
    }

    /**
     * Manual login is needed when auto-login is off or the account is not already logged in.
     */
    private boolean shouldLogin() {
        return !DataCache.getAppSettings().isAutoLoginEnabled() || !accountInfo.isAlreadyLoggedIn();
    }

    /**
     * True when the member info's item deletion flag is exactly "1"; the reactivate-account dialog
     * is shown in that case.
     */
    private boolean shouldShowReactiveAccountDialog() {
        return DataCache.getMemberInfo().getItemDelFlg().equals("1");
    }

    private void showErrorMessageDialog(MessageDialogFragmentInfo info,
                                        int requestCode) {

        // At most one error dialog with TAG_ERROR_MESSAGE is shown at a time; a second error is
        // dropped while one is open.
        if (getParentFragmentManager().findFragmentByTag(TAG_ERROR_MESSAGE) != null) {
            return;
        }
        MessageDialogFragment dialog = MessageDialogFragment.newInstance(info, this, requestCode);
        dialog.show(getParentFragmentManager(), TAG_ERROR_MESSAGE);
    }

    /**
     * Uses TAG_SAME_USER, like the select dialog, so updateUser can dismiss it if the account
     * changes.
     */
    private void showRenameAlbumDialog() {
        RenameAlbumDialogFragment dialog = RenameAlbumDialogFragment.newInstance(this, REQUEST_RENAME_ALBUM);
        dialog.show(getParentFragmentManager(), TAG_SAME_USER);
    }

    private void showSelectAlbumDialog() {
        SelectAlbumDialogFragment dialog = SelectAlbumDialogFragment.newInstance(
                this, REQUEST_SELECT_ALBUM,
                "uploaded_local_photos_mode", null);
        dialog.show(getParentFragmentManager(), TAG_SAME_USER);
    }

    /**
     * When the upload service has no free capacity, an error is shown that finishes the activity.
     * Otherwise a fresh request is created and, if no items are loaded yet, the grid is built
     * before the album dialog opens. The album choice comes back through onItemClick.
     */
    private void startUpload() {

        if (!UploadServiceHelper.hasCapacity()) {
            MessageDialogFragmentInfo info = new MessageDialogFragmentInfo(
                    MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_RESERVE_COUNT);
            showErrorMessageDialog(info, REQUEST_OVER_RESERVE_COUNT);
        } else {
            // アップロード情報を保持し、アルバム選択ダイアログを表示
            mUploadInfo = new UploadServiceHelper.FileUploadRequest();
            if (mItems == null || mItems.isEmpty()) {
                setGridData();
            }
            showSelectAlbumDialog();
        }
    }

    /**
     * A change is detected when the email differs by value: null to null counts as unchanged, null
     * to "a" as changed. On a change the fields are cleared and any album dialog is dismissed so
     * it cannot act for the previous account.
     */
    private void updateUser() {
        String userId = accountInfo.getEmail();
        boolean changed = mCurrentUserId != userId && (mCurrentUserId == null || !mCurrentUserId.equals(userId));
        if (changed) {
            mUploadUserId.setText(null);
            mUserId.setText(null);
            mPassword.setText(null);
            Fragment dialog = getParentFragmentManager().findFragmentByTag(TAG_SAME_USER);
            if (dialog instanceof DialogFragment) {
                ((DialogFragment) dialog).dismissAllowingStateLoss();
            }
        }
        mCurrentUserId = userId;
    }

    /**
     * Both the login layout and the upload button are rebuilt from the same shouldLogin value so
     * they stay consistent.
     */
    private void updateView() {
        boolean shouldLogin = shouldLogin();
        setupLoginLayout(shouldLogin);
        setupUploadButton(shouldLogin);
    }

    @Override
    public void onCheckUploadInfoEnd(
            RequestDispatcher requestDispatcher,
            MediaObject containerMediaObject, boolean renaming, Long[] fileSizes,
            int statusCode) {
        // Assumes the progress dialog shown by checkUploadInfo is still attached; onPause
        // dismisses it and also unregisters this listener.
        ProgressDialogFragment dialog = (ProgressDialogFragment) getParentFragmentManager()
                .findFragmentByTag(TAG_PROGRESS);
        dialog.dismissAllowingStateLoss();

        switch (statusCode) {
            // Status 0 means the check passed. The items' paths and names are collected in grid
            // order into the request, and the activity finishes once the upload service has it.
            case 0:
                // アップロード対象のファイル一覧を作成する
                String[] filePathList = new String[mItems.size()];
                String[] fileNameList = new String[mItems.size()];

                for (int cnt = 0; cnt < filePathList.length; cnt++) {
                    filePathList[cnt] = mItems.get(cnt).getPath();
                    fileNameList[cnt] = mItems.get(cnt).getName().toString();
                }

                // アップロード情報をアップロードサービスに渡す
                mUploadInfo.setFilePaths(filePathList);
                mUploadInfo.setFileUris(filePathList);
                // The shared text becomes the upload comment only when exactly one item is
                // uploaded.
                if (mItems.size() == 1 && !TextUtils.isEmpty(getArguments().getCharSequence(ARGUMENT_TEXT))) {
                    mUploadInfo.setComment(getArguments().getCharSequence(ARGUMENT_TEXT).toString());
                }
                UploadServiceHelper.startFileUpload(mUploadInfo);

                // アップロード開始したら終了する
                getActivity().finish();
                break;

            case -12:
                // 容量オーバー
                AutoDismissMessageDialogFragment dialog1 = AutoDismissMessageDialogFragment
                        .newInstance(
                                new AutoDismissMessageDialogFragmentInfo(
                                        AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_OVER_SPACE), this, 0);
                dialog1.show(getParentFragmentManager(), null);
                break;

            case -2:
                // オフラインエラー
                AutoDismissMessageDialogFragment dialog2 = AutoDismissMessageDialogFragment
                        .newInstance(
                                new AutoDismissMessageDialogFragmentInfo(
                                        AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_OFFLINE), this, 0);
                dialog2.show(getParentFragmentManager(), null);

                break;

            case 312:
                // アルバムが見つからない
                AutoDismissMessageDialogFragment dialog4 = AutoDismissMessageDialogFragment
                        .newInstance(
                                new AutoDismissMessageDialogFragmentInfo(
                                        AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_ALBUM_NOT_FOUND), this, 0);
                dialog4.show(getParentFragmentManager(), null);
                break;

            case -10:
                // アルバムアイテム数オーバー
                MessageDialogFragmentInfo info5 = new MessageDialogFragmentInfo(
                        MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ITEM_COUNT_IN_ALBUM);
                MessageDialogFragment dialog5 = MessageDialogFragment.newInstance(
                        info5, this, 0);
                dialog5.show(getParentFragmentManager(), null);
                break;

            case -8:
                // アルバム数の制限オーバー
                MessageDialogFragmentInfo info6 = new MessageDialogFragmentInfo(
                        MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ALBUM_COUNT);
                MessageDialogFragment dialog6 = MessageDialogFragment.newInstance(
                        info6, this, 0);
                dialog6.show(getParentFragmentManager(), null);
                break;

            // Both status codes show the relogin dialog; its request code leads to logout in
            // onDialogResult.
            case 16:
            case 108:
                MessageDialogFragmentInfo info7 = new MessageDialogFragmentInfo(
                        MessageDialogFragmentInfo.BaseInfo.ERROR_AUTH_RELOGIN);
                MessageDialogFragment dialog7 = MessageDialogFragment.newInstance(
                        info7, this, REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN);
                dialog7.show(getParentFragmentManager(), null);
                break;

            // Shows the maintenance-mode message.
            case -9:
                MessageDialogFragmentInfo info8 = new MessageDialogFragmentInfo(
                        MessageDialogFragmentInfo.BaseInfo.ERROR_MAINTENANCE_MODE);
                MessageDialogFragment dialog8 = MessageDialogFragment.newInstance(
                        info8, this, 0);
                dialog8.show(getParentFragmentManager(), null);
                break;

            // -1 and every status not listed above are reported as a network error.
            case -1:
            default:
                AutoDismissMessageDialogFragment dialog3 = AutoDismissMessageDialogFragment
                        .newInstance(
                                new AutoDismissMessageDialogFragmentInfo(
                                        AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_NETWORK), this, 0);
                dialog3.show(getParentFragmentManager(), null);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The focused view's id is saved so onStart can restore focus after the detach and attach
        // below recreate the view hierarchy.
        mSavedInstanceState = new Bundle();
        View v = getView().findFocus();
        if (v != null && v.getId() != View.NO_ID) {
            mSavedInstanceState.putInt(STATE_KEY_FOCUSED_ID, v.getId());
        }
        getParentFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // Checking in onCreate may set isPermissionStorageGranted early, so the first onResume can
        // build the grid right away.
        checkPermissionWriteExternalStorage();
        mIsTablet = getResources().getBoolean(R.bool.is_tablet);
        mCurrentUserId = savedInstanceState != null ? savedInstanceState.getString(STATE_KEY_CURRENT_USER_ID) : null;
        // A request that was in progress is restored so that album dialogs returning after
        // recreation still have mUploadInfo to fill.
        mUploadInfo = savedInstanceState != null && savedInstanceState.getParcelable(STATE_KEY_UPLOAD_INFO) != null ? (UploadServiceHelper.FileUploadRequest) savedInstanceState.getParcelable(STATE_KEY_UPLOAD_INFO) : null;

        this.isReloginProcessing = false;

        // Auto-login marks isReloginProcessing, so onResume skips its own view refresh and
        // onLoginSucceeded does not start an upload on its own.
        if (shouldAutoLogin()) {
            this.isReloginProcessing = true;
            setReloginFlg();
            loginFromHome(DataCache.getNisSession().getData(), DataCache.getAccount().getAuthToken());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_uploader, container, false);
        mAutoLoginBlock = (LinearLayout) v.findViewById(R.id.auto_login_block);
        mManualLoginBlock = (LinearLayout) v.findViewById(R.id.manual_login_block);
        mUploadUserId = (EditText) v.findViewById(R.id.upload_user_id);
        mUserId = (EditText) v.findViewById(R.id.user_id);
        mPassword = (EditText) v.findViewById(R.id.password);
        mUploadLayout = (FrameLayout) v.findViewById(R.id.upload_layout);
        mGridView = (GridView) v.findViewById(R.id.grid);
        mUpload = null;
        if (mIsTablet) {
            mOverUploadButton = (FrameLayout) mUploadLayout.findViewById(R.id.upload_button_over_grid);
            mBelowUploadButton = (FrameLayout) mUploadLayout.findViewById(R.id.upload_button_below_grid);
            // Tablet only: on each layout pass while TAG_READY is set, the upload button goes
            // below the grid when the grid block is shorter than the upload area, and over the
            // grid otherwise. The chosen button is then rebound.
            mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                private final View mGridBlock = mUploadLayout.findViewById(R.id.grid_block);

                @Override
                public void onGlobalLayout() {
                    if (TAG_READY.equals(mUploadLayout.getTag())) {
                        TextView button;
                        if (mGridBlock.getHeight() < mUploadLayout.getHeight()) {
                            mOverUploadButton.setVisibility(View.INVISIBLE);
                            mBelowUploadButton.setVisibility(View.VISIBLE);
                            button = (TextView) mBelowUploadButton.findViewById(R.id.upload_grid);
                        } else {
                            mOverUploadButton.setVisibility(View.VISIBLE);
                            mBelowUploadButton.setVisibility(View.INVISIBLE);
                            button = (TextView) mOverUploadButton.findViewById(R.id.upload);
                        }
                        setupUploadButton(button, shouldLogin());
                    }
                }

            };
            mUploadLayout.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
        }
        // When the framework supplies saved state, any focus bundle left over from
        // onConfigurationChanged is dropped.
        if (savedInstanceState != null) {
            mSavedInstanceState = null;
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener captures the old views, so it is removed together with them.
        if (mIsTablet) {
            mUploadLayout.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
            mOnGlobalLayoutListener = null;
        }
    }

    @Override
    public void onDialogResult(MessageDialogFragment dialog, int requestCode,
                               int resultCode, Bundle data) {

        // Codes 1 to 4 and 7 are fatal for this screen and finish the activity. Code 8 logs out
        // through the activity. Every other code goes to the superclass.
        switch (requestCode) {
            case REQUEST_CANNOT_UPLOAD_NOT_STORED:
            case REQUEST_CONTAINS_UNUPLOADABLE_FILE_TYPE:
            case REQUEST_FILE_NOT_FOUND_FOR_UPLOAD:
            case REQUEST_OVER_ITEM_COUNT_TO_UPLOOAD:
            case REQUEST_OVER_RESERVE_COUNT:
                getActivity().finish();
                break;

            case REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN:
                FragmentUtil.logout((UploaderActivity) getActivity());
                break;

            default:
                super.onDialogResult(dialog, requestCode, resultCode, data);
                break;
        }
    }

    /**
     * 画像の読み込みが完了したときのリスナ
     */
    @Override
    public void onGetItemImageEnd(RequestDispatcher requestDispatcher,
                                  MediaItem item, int type, int priority,
                                  BitmapDrawable bitmapDrawable) {

        // 一度に画像を表示させる箇所の最初の要素位置
        int start = mGridView.getFirstVisiblePosition();
        // 一度に画像を表示させる箇所の最後の要素位置
        int end = mGridView.getLastVisiblePosition();
        // Only the visible range is scanned. Grid children are indexed from the first visible
        // position, so position cnt maps to child cnt - start; for example, with start 12 and end
        // 20, position 15 is child 3.
        int cnt = start;

        // 最初の要素から最後の要素までの範囲で実行
        while (cnt <= end) {
            int current = cnt - start;
            View gridCell = mGridView.getChildAt(current);
            ViewHolder holder = (ViewHolder) gridCell.getTag();
            MediaItem local = mItems.get(cnt);
            // 同一の要素の時、セルの画像を設定し、タブレットでは背景をOFFにする
            if (item.equals(local)) {
                holder.mImage.setImageDrawable(bitmapDrawable);
                if (mIsTablet) {
                    holder.mImage.setBackgroundDrawable(bitmapDrawable != null ? null : holder.mImageBackground);
                }
            }
            cnt++;
        }
    }

    @Override
    public void onItemClick(int requestCode, boolean needRename, int albumType, String albumId, String albumName, boolean duplicate) {
        switch (requestCode) {
            case REQUEST_SELECT_ALBUM:
                // The request's duplicate flag is set to the opposite of the value reported by the
                // dialog.
                mUploadInfo.setDuplicate(!duplicate);
                // If the album needs renaming, the rename dialog takes over and onRenameAlbum
                // continues the flow; otherwise the cached album is loaded and checked directly.
                if (needRename) {
                    showRenameAlbumDialog();
                } else {
                    mUploadInfo.setGroupAndAlbum(albumType, albumId, albumName);
                    MediaObject album = DataCache.loadList(albumType, albumId);
                    checkUploadInfo(album, false);
                }
                break;
        }
    }

    /**
     * After the superclass has handled the login, the user and view are refreshed first so the
     * layout matches the new account.
     */
    @Override
    protected void onLoginSucceeded() {
        super.onLoginSucceeded();
        updateUser();
        updateView();

        // For an account flagged for reactivation the dialog is shown and uploadable is set, so a
        // successful resume starts the upload. Otherwise the upload starts right away, except when
        // this login is the auto-login started in onCreate.
        if (shouldShowReactiveAccountDialog()) {
            this.uploadable = true;
            reactiveAccountDialogFragment = ReactiveAccountDialogFragment.newInstance(this, 32);
            reactiveAccountDialogFragment.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
        } else if (!this.isReloginProcessing) {
            startUpload();
        }
        this.isReloginProcessing = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops image and check callbacks while paused and dismisses any progress dialog so it
        // does not outlive the request.
        if (!isDetached()) {
            RequestDispatcher.getInstance().removeListener(this);
            Fragment progressFragment = getParentFragmentManager().findFragmentByTag("TAG_PROGRESS");
            if (progressFragment != null) {
                ((ProgressDialogFragment) progressFragment).dismissAllowingStateLoss();
            }
        }
        // Clearing the tag stops the tablet layout listener from rebinding the button until
        // setupUploadButton sets it again.
        mUploadLayout.setTag(null);
    }

    @Override
    public void onReactiveAccountError(ReactiveAccountErrorDialogFragment dialogFragment, int requestCode) {
        // After a resume error, the same reactivate dialog instance is shown again so the user can
        // retry.
        reactiveAccountDialogFragment.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
    }

    @Override
    public void onReactiveAccountListener(ReactiveAccountDialogFragment dialogFragment, int requestCode) {
        // プログレスダイアログの表示
        ProgressDialog.newInstance().show(getParentFragmentManager(), "TAG_PROGRESS");

        // Runs the account resume task. The progress dialog is closed on every result; success
        // continues to startUpload only when onLoginSucceeded set uploadable, and any failure
        // opens the error dialog whose callback re-shows the reactivate dialog.
        ResumeAccountTask resumeAccountTask = new ResumeAccountTask();
        resumeAccountTask.setListener(new ResumeAccountTask.ResumeAccountListener() {
            @Override
            public void onResult(ApiResult.ResultCode resultCode) {
                switch (resultCode) {
                    case SUCCESS:
                        ProgressDialog.dismissDialog(getParentFragmentManager());
                        if (uploadable) {
                            startUpload();
                        }
                        break;
                    default:
                        ProgressDialog.dismissDialog(getParentFragmentManager());
                        ReactiveAccountErrorDialogFragment.newInstance(UploaderFragment.this, 33)
                                .show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                        break;
                }
            }
        });
        resumeAccountTask.execute();
    }

    @Override
    public void onRenameAlbum(RenameAlbumDialogFragment dialog, int requestCode, int albumType, String albumId, String albumName, Bundle data) {
        switch (requestCode) {
            case REQUEST_RENAME_ALBUM:
                // A renamed album has no cached container, so the check is sent with a null
                // container and the renaming flag set.
                mUploadInfo.setGroupAndAlbum(albumType, albumId, albumName);
                checkUploadInfo(null, true);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (1 == requestCode) {
            // Only the first result is examined: READ_MEDIA_VIDEO on Android 13 and later,
            // WRITE_EXTERNAL_STORAGE before that. On grant the grid is built at once.
            if (grantResults.length > 0 && grantResults[0] == PermissionChecker.PERMISSION_GRANTED) {
                isPermissionStorageGranted = true;
                setGridData();
            } else {
                isPermissionStorageGranted = false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The grid is rebuilt on every resume once permission is held, which refreshes mItems from
        // the arguments.
        if (isPermissionStorageGranted) {
            setGridData();
        }
        updateAccountInfo();

        setupActionBar(((AppCompatActivity) getActivity()).getSupportActionBar());

        // Skipped while the auto-login from onCreate is running; onLoginSucceeded or logout
        // refreshes the view when it ends.
        if (!this.isReloginProcessing) {
            updateUser();
            updateView();

            if (!shouldLogin()) {
                // The reactivate dialog is created at most once per fragment instance here, and
                // only for an already logged-in account.
                if (shouldShowReactiveAccountDialog() && reactiveAccountDialogFragment == null) {
                    reactiveAccountDialogFragment = ReactiveAccountDialogFragment.newInstance(this, 32);
                    reactiveAccountDialogFragment.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_KEY_CURRENT_USER_ID, mCurrentUserId);
        if (mUploadInfo != null) {
            outState.putParcelable(STATE_KEY_UPLOAD_INFO, mUploadInfo);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Present only after onConfigurationChanged; focus goes back to the saved view id if that
        // view exists in the new hierarchy.
        if (mSavedInstanceState != null) {
            View v = getView();
            int focusedId = mSavedInstanceState.getInt(STATE_KEY_FOCUSED_ID, View.NO_ID);
            if (focusedId != View.NO_ID) {
                View focused = v.findViewById(focusedId);
                if (focused != null) {
                    focused.requestFocus();
                }
            }
            mSavedInstanceState = null;
        }
    }

    /**
     * Per-cell references kept in the view tag. mImageBackground keeps the placeholder background
     * so it can be put back while no bitmap is loaded.
     */
    private static class ViewHolder {
        ImageView mImage;
        Drawable mImageBackground;
    }

    /**
     * Fills the grid from mItems with square cells of mCellSize pixels; images come from the
     * bitmap cache or are loaded asynchronously.
     */
    private class GridAdapter extends ArrayAdapter<LocalMediaItem> {

        private int mResourceId;
        private int mCellSize;
        private LayoutInflater mInflater;

        public GridAdapter(Context context, int resource,
                           List<LocalMediaItem> objects, int cellSize) {
            super(context, resource, objects);
            mResourceId = resource;
            mCellSize = cellSize;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New cells are inflated and sized once; recycled cells reuse the holder stored in
            // their tag.
            if (convertView == null) {
                convertView = mInflater.inflate(mResourceId, parent, false);
                FrameLayout imgBlock = (FrameLayout) convertView.findViewById(R.id.image_block);
                imgBlock.setLayoutParams(new AbsListView.LayoutParams(mCellSize, mCellSize));
                holder = new ViewHolder();
                holder.mImage = (ImageView) convertView.findViewById(R.id.image);
                holder.mImageBackground = holder.mImage.getBackground();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            BitmapDrawable bitmapDrawable;
            MediaItem item = getItem(position);
            bitmapDrawable = getImage(item);
            // On a cache miss the cell is cleared now and an async load is requested;
            // onGetItemImageEnd fills the cell if it is still visible.
            if (bitmapDrawable == null) {
                getImageAsync(getItem(position));
            }
            holder.mImage.setImageDrawable(bitmapDrawable);
            // On tablets the placeholder background shows only while there is no bitmap, the same
            // rule onGetItemImageEnd applies.
            if (mIsTablet) {
                holder.mImage.setBackgroundDrawable(bitmapDrawable == null ? holder.mImageBackground : null);
            }
            return convertView;
        }

    }

}
