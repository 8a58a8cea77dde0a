/*
 * Drives a screen that sends an album, or chosen items from it, by mail. The arguments give a
 * group id, optional item ids and a ShareSettings object. onCreate loads the album from DataCache,
 * onCreateView fills in the title, page count and a cached thumbnail, and onResume loads the
 * thumbnail in the background when none was set. Recipients are typed in or picked from the
 * contacts app; the send action then validates the fields, copies them into the ShareSettings and
 * hands it to RequestDispatcher. Its end callbacks dismiss the progress dialog and either finish
 * the activity or show an error dialog chosen from the returned code.
 */
package com.velviro.gadget.mypt.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.ShareActivity;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.NisAPIResponse;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.ListDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.ListDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialog;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.ProgressDialogFragment;

import album.model.AlbumList;
import album.model.PhotoItem;

import api.nis.RequestDispatcher;

import app.model.ApiResult;
import app.model.ShareSettings;
import app.nis.request.ApiTask;
import app.nis.request.ImageLoadTask;
import app.util2.InputMethodUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment also listens for the address-pick list dialog, for message dialogs (used for the
 * re-login prompt) and for both share requests. Each dialog is created with this fragment and a
 * request code, so its result comes back to the methods below.
 */
public class SendShareAlbumFragment extends Fragment
        implements ListDialogFragment.OnItemClickListener, MessageDialogFragment.OnDialogResultListener,
        RequestDispatcher.ShareAlbumListener, RequestDispatcher.ShareItemListener {

    /**
     * Bundle key that carries the candidate addresses with the list dialog, so onItemClick can map
     * the tapped index back to an address.
     */
    private static final String DIALOG_BUNDLE_KEY_MAILADDRESSES = "DIALOG_BUNDLE_KEY_MAILADDRESSES";
    private static final String ARGUMENT_ITEM_GROUP_TYPE = "ARGUMENT_ITEM_GROUP_TYPE";
    private static final String ARGUMENT_ITEM_GROUP_ID = "ARGUMENT_ITEM_GROUP_ID";
    private static final String ARGUMENT_ITEM_IDS = "ARGUMENT_ITEM_ID_LIST";
    private static final String ARGUMENT_SHARE_INFO = "ARGUMENT_SHARE_INFO";
    /**
     * Activity request code for the contacts picker. onActivityResult acts on it only together
     * with RESULT_OK. The dialog codes below go to dialog factories rather than to
     * startActivityForResult.
     */
    private static final int REQUEST_CODE_SHOW_ADDRESS_BOOK = 1;
    private static final int REQUEST_CODE_DIALOG_SENDING = 1;
    private static final int REQUEST_CODE_DIALOG_NO_MAILADDRESS = 2;
    private static final int REQUEST_CODE_DIALOG_SELECT_MAILADDRESS = 3;
    private static final int REQUEST_CODE_DIALOG_TO_LONG_MAILADDRESS = 4;
    private static final int REQUEST_CODE_DIALOG_INVALID_MAILADDRESS = 5;
    private static final int REQUEST_CODE_DIALOG_NO_INPUT_SUBJECT = 6;
    private static final int REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN = 7;

    /**
     * The limit is checked with >=, so an address with its spaces removed may be at most 80
     * characters; an 81-character one is rejected.
     */
    private static final int MAIL_MAXLENGTH = 81;
    /**
     * Highest number of recipients allowed; getAddressCount counts them as commas plus one.
     */
    private static final int MAIL_MAXCOUNT = 100;
    private static final String MAIL_SEPARATOR = "[,]";
    private static final String MAIL_TRIM = " ";
    private static final String MATCH_MAIL = "[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+)*@" + "(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+[a-zA-Z0-9]" + "(?:[a-zA-Z0-9-]*[a-zA-Z0-9])?";

    private AlbumList album;
    private ShareSettings mShareInfo;
    private String[] mItemIds;
    /**
     * True while a thumbnail load is queued, so getImageAsync does not queue a second one; the
     * load callbacks and onPause clear it.
     */
    private boolean mRequestingGetItemGroup;
    private ImageView mImage;
    private EditText mTo;
    private EditText mSubject;
    private EditText mMessage;

    /**
     * Set by checkPermissionReadContacts and onRequestPermissionsResult; the add-address button
     * opens the contacts picker only while it is true.
     */
    private boolean isPermissionReadContactsGranted = false;
    /**
     * Non-null from the moment share() shows the sending dialog until a share end callback
     * dismisses it.
     */
    private ProgressDialogFragment mProgressDialogFragment;

    /**
     * Packs the arguments that onCreate reads back. A null itemIds shares the whole album: the
     * page count then comes from the album and the thumbnail from its first image. Otherwise the
     * first item id supplies the thumbnail and, in page mode, the title.
     */
    public static SendShareAlbumFragment newInstance(int itemGroupType, String itemGroupId, String[] itemIds, ShareSettings info) {
        Bundle args = new Bundle(4);
        args.putInt(ARGUMENT_ITEM_GROUP_TYPE, itemGroupType);
        args.putString(ARGUMENT_ITEM_GROUP_ID, itemGroupId);
        args.putStringArray(ARGUMENT_ITEM_IDS, itemIds);
        args.putSerializable(ARGUMENT_SHARE_INFO, info);

        SendShareAlbumFragment fragment = new SendShareAlbumFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // ------- Override Fragment start ------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The album is looked up in DataCache by the group id, so the cache must already hold it.
        // getArguments() must be non-null, which holds when the fragment is built through
        // newInstance.
        album = new AlbumList(AlbumList.ViewType.Album, DataCache.getCacheStore().getAlbum(getArguments().getString(ARGUMENT_ITEM_GROUP_ID)));
        mItemIds = getArguments().getStringArray(ARGUMENT_ITEM_IDS);
        mShareInfo = (ShareSettings) getArguments().getSerializable(ARGUMENT_SHARE_INFO);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.send_share_album, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Update Window
        ShareActivity activity = (ShareActivity) getActivity();
        // The cast requires ShareActivity as the host; any other activity throws
        // ClassCastException here.
        activity.updateWindowHeight(null);

        // Inflate View
        View view = inflater.inflate(R.layout.fragment_send_share_album, container, false);
        // In page mode the shown title is the first item's display title. That needs mItemIds to
        // be non-null and the item to be cached. Otherwise the message already in the settings is
        // kept.
        String message = mShareInfo.isPageFlag() ?
                DataCache.getCacheStore().getItem(mItemIds[0]).getDisplayTitle() : mShareInfo.getMessage();
        // The page count is the number of item ids, or the album's count when none were given; for
        // example, three ids give 3. Both values are written back into mShareInfo, so the labels
        // below and the later share request use them.
        Integer numberOfPages = mItemIds == null ? album.getCount() : mItemIds.length;
        mShareInfo.setMessage(message);
        mShareInfo.setPageNumber(numberOfPages);

        // Pop up Image
        mImage = view.findViewById(R.id.image);
        // Only a cached bitmap is set here. A null result, such as for an item missing from
        // DataCache, leaves the view empty until onResume loads it.
        mImage.setImageDrawable(getImage());

        // Set Album name & count
        ((TextView) view.findViewById(R.id.album_name)).setText(mShareInfo.getMessage());
        ((TextView) view.findViewById(R.id.items_count)).setText(String.valueOf(mShareInfo.getPageNumberText()));

        // Mail address
        mTo = view.findViewById(R.id.to);
        view.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionReadContacts();
                // checkPermissionReadContacts sets the flag at once only when the permission is
                // already held. When it has to ask, the flag stays false for this tap and the
                // answer arrives later in onRequestPermissionsResult, so the picker opens on a
                // later tap. The isResumed check keeps the picker from starting while the fragment
                // is not in the foreground.
                if (isPermissionReadContactsGranted) {
                    if (SendShareAlbumFragment.this.isResumed()) {
                        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                        startActivityForResult(intent, REQUEST_CODE_SHOW_ADDRESS_BOOK);
                    }
                }
            }
        });

        // Subject, Message
        mSubject = view.findViewById(R.id.subject);
        mMessage = view.findViewById(R.id.message);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setupActionBar(((AppCompatActivity) getActivity()).getSupportActionBar());

        // Image が設定されていない場合
        if (mImage.getDrawable() == null) {
            // A null drawable means the cache had no bitmap in onCreateView or a load never
            // finished. The request flag inside getImageAsync stops repeated resumes from queuing
            // duplicate loads.
            getImageAsync();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering keeps share end callbacks from reaching the fragment while it is paused,
        // and cancelling drops pending thumbnail loads. Clearing the flag then lets the next
        // onResume start a new load.
        RequestDispatcher.getInstance().removeListener(this);
        ImageLoadTask.cancelAll();
        mRequestingGetItemGroup = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only a focused field hides the keyboard, so all three are tried to cover whichever one
        // holds focus when the view goes away.
        hideSoftInput(mTo);
        hideSoftInput(mSubject);
        hideSoftInput(mMessage);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // processMailAddress runs only on RESULT_OK, where the Intent carries the chosen contact's
        // URI; a cancelled pick is ignored.
        if (requestCode == REQUEST_CODE_SHOW_ADDRESS_BOOK && resultCode == Activity.RESULT_OK) {
            // アドレスブックからのデータ取得
            processMailAddress(data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow returns to the previous fragment on the back stack instead of
                // finishing the activity.
                getParentFragmentManager().popBackStack();
                return true;
            case R.id.action_send:
                // On the first broken rule, validate shows its own error dialog and returns false,
                // and nothing is sent. When validation passes, the keyboard is hidden and the
                // three fields are copied into mShareInfo before share(): recipients to the
                // to-address, the subject text into the QR-code URL field and the message text
                // into the search-text field.
                if (isResumed() && validate()) {
                    hideSoftInput(mTo);
                    hideSoftInput(mSubject);
                    hideSoftInput(mMessage);
                    mShareInfo.setToAddress(mTo.getText().toString());
                    mShareInfo.setQrCodeUrl(mSubject.getText().toString());
                    mShareInfo.setSearchText(mMessage.getText().toString());
                    share();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    // ------- Override Fragment end ------------

    // ------- implements function and callback (with auto implements) -------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Only request code 1, the literal that checkPermissionReadContacts passes, is handled.
        // The flag becomes true only for exactly one result that is PERMISSION_GRANTED; an empty
        // result array leaves it false.
        if (1 == requestCode) {
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                isPermissionReadContactsGranted = true;
            } else {
                isPermissionReadContactsGranted = false;
            }
        }
    }

    /**
     * Reports its outcome only through the flag. Only the already-granted branch sets it true
     * right away. When a request is made, the answer comes later through
     * onRequestPermissionsResult with request code 1.
     */
    private void checkPermissionReadContacts() {

        if ((PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED)) {
            // When this returns false the system prompt is requested directly. Otherwise a message
            // dialog is shown first, the flag is cleared, and the prompt follows the dialog.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.READ_CONTACTS)) {
                // Fragment.requestPermissions sends the answer to this fragment's
                // onRequestPermissionsResult rather than only to the activity's.
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
            } else {
                // アラートを表示しリクエストを抑制
                MessageDialog dialog = MessageDialog.newInstance(null,
                        getString(R.string.request_permission_message_contacts),
                        getString(R.string.ok),
                        null, false);
                MessageDialog.DialogListener mListener = new MessageDialog.DialogListener() {
                    @Override
                    public void onResult(int selectedValue) {
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
                    }
                };
                dialog.setListener(mListener);
                // ダイアログフラグメントを表示
                dialog.show(getParentFragmentManager(), null);
                isPermissionReadContactsGranted = false;
            }
        } else {
            isPermissionReadContactsGranted = true;
        }
    }

    @Override
    public void onItemClick(ListDialogFragment fragment, int requestCode, int which, Bundle extras) {
        // which is the index of the tapped row, and the rows were built from the same array stored
        // in extras, so the index picks the matching address. For example, with addresses a and b,
        // a which of 1 appends b.
        String[] mailAddressList = extras.getStringArray(DIALOG_BUNDLE_KEY_MAILADDRESSES);
        appendMailAddress(mailAddressList[which]);
    }

    @Override
    public void onDialogResult(MessageDialogFragment fragment, int requestCode, int which, Bundle extras) {
        // Only the re-login dialog is created with this request code. Choosing its first button
        // (which 0) logs the user out through FragmentUtil; any other dialog result does nothing
        // here.
        if (which == 0 && requestCode == REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN) {
            FragmentUtil.logout(getActivity());
        }
    }

    @Override
    public void onShareAlbumEnd(RequestDispatcher requestDispatcher, ShareSettings info, String errorCode, String errorMessage) {
        // 送信ダイアログ消す
        if (mProgressDialogFragment != null) {
            mProgressDialogFragment.dismiss();
            mProgressDialogFragment = null;
        }

        // Only this exact code counts as success: the activity finishes and a short completion
        // toast is shown with the activity as context. Any other code goes to the string error
        // mapper. errorCode must be non-null, since equals is called on it.
        if (errorCode.equals("NSSCS00001")) {
            Activity activity = getActivity();
            activity.finish();
            Toast.makeText(activity, R.string.completed, Toast.LENGTH_SHORT).show();
        } else {
            showErrorDialog(errorCode);
        }
    }

    @Override
    public void onShareItemEnd(RequestDispatcher requestDispatcher, ShareSettings info, String errorCode, String errorMessage) {
        // 送信ダイアログ消す
        if (mProgressDialogFragment != null) {
            mProgressDialogFragment.dismiss();
            mProgressDialogFragment = null;
        }

        // Same handling as onShareAlbumEnd. share() uses the page flag to choose which request,
        // and so which of the two callbacks, is used.
        if (errorCode.equals("NSSCS00001")) {
            Activity activity = getActivity();
            activity.finish();
            Toast.makeText(activity, R.string.completed, Toast.LENGTH_SHORT).show();
        } else {
            showErrorDialog(errorCode);
        }
    }
    // ------- implements function and callback end -------

    // ------ private method --------
    private BitmapDrawable getImage() {
        // Returns a cached thumbnail without any network work: the album's first image when no
        // item ids were given, otherwise the first item's bitmap. It returns null when that item
        // is not in DataCache.
        if (mItemIds == null) {
            return DataCache.getGroupBitmap(album, 0);
        } else {
            PhotoItem item = DataCache.getCacheStore().getItem(mItemIds[0]);
            return item != null ? DataCache.getNisItemBitmap(item) : null;
        }
    }

    private void getImageAsync() {
        // Request中の場合
        if (mRequestingGetItemGroup) {
            // A load is already queued and its callback will set the image, so a second request is
            // skipped.
            return;
        }

        // Album mode loads the album's first image (index 0) and only sets it on the view, without
        // caching it. Item mode needs the first item in DataCache and delegates to
        // getImageAsync(PhotoItem).
        if (mItemIds == null) {
            ApiTask task = new ImageLoadTask(album, 0);
            task.setCallback(new ImageLoadTask.BitmapListener() {
                @Override
                public void onResult(ApiResult.ResultCode result, Bitmap value) {
                    // The flag clears on any result, on both the album and the item path.
                    mRequestingGetItemGroup = false;
                    switch (result) {
                        case SUCCESS:
                            mImage.setImageDrawable(new BitmapDrawable(getContext().getResources(), value));
                            break;
                        default:
                            // Do Nothing
                            break;
                    }
                }

                @Override
                public void onResult(ApiResult.ResultCode resultCode, String s, NisAPIResponse nisAPIResponse) {

                }
            });
            ApiTask.enqueue(task);
        } else {
            PhotoItem item = DataCache.getCacheStore().getItem(mItemIds[0]);
            if (item != null) {
                getImageAsync(item);
            }
        }
        mRequestingGetItemGroup = true;
    }

    void getImageAsync(PhotoItem item) {
        // Requests the item's thumbnail size. On success the drawable goes through
        // DataCache.cacheNisItemBitmap, the cache that getImage reads with getNisItemBitmap, as
        // well as onto the view.
        ImageLoadTask task = new ImageLoadTask(item, PhotoItem.ImageSize.Thumbnail);
        task.setCallback(new ImageLoadTask.BitmapListener() {
            @Override
            public void onResult(ApiResult.ResultCode result, Bitmap value) {
                mRequestingGetItemGroup = false;
                switch (result) {
                    case SUCCESS:
                        BitmapDrawable image = new BitmapDrawable(getResources(), value);
                        DataCache.cacheNisItemBitmap(item, image);
                        mRequestingGetItemGroup = false;
                        mImage.setImageDrawable(image);
                        break;
                    default:
                        // Do Nothing
                        break;
                }
            }

            @Override
            public void onResult(ApiResult.ResultCode resultCode, String s, NisAPIResponse nisAPIResponse) {

            }
        });
        ImageLoadTask.enqueue(task);
    }

    // アドレスブックからのデータ取得
    private void processMailAddress(Intent data) {
        // コンタクト用キーID取得
        String lookupKey = null;
        // The picked contact URI is queried with all columns; if several rows come back, the last
        // row's _ID is kept. That _ID is then matched against Email.CONTACT_ID, so the value in
        // lookupKey is the contact's _ID.
        Cursor cursor = getActivity().getContentResolver().query(data.getData(), null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // コンタクト用キーID取得
                lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            }
            cursor.close();
        }
        // 選択したユーザーの全メールアドレスを対象とする
        Uri emailContentUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        String emailSortId = ContactsContract.CommonDataKinds.Email.DATA1;
        String emailIdSelection = ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?";
        String[] emailIdSelectionArgs = new String[]{lookupKey};
        // メールアドレスリスト作成
        List<String> mailList = new ArrayList<String>();
        Cursor emailCursor = getActivity().getContentResolver().query(emailContentUri, new String[]{emailSortId}, emailIdSelection, emailIdSelectionArgs, null);
        if (emailCursor != null) {
            // Every email row of the contact is read, trimmed and kept unless empty. A contact
            // with one blank entry and one real address therefore yields a one-item list.
            while (emailCursor.moveToNext()) {
                String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                email = email.trim();
                if (!TextUtils.isEmpty(email)) {
                    mailList.add(email);
                }
            }
            emailCursor.close();
        }

        // ダイアログ作成
        DialogFragment dialog = null;
        // With zero addresses an error dialog is shown. With exactly one, it is appended at once
        // and the method returns before the shared dialog.show call. With two or more, a list
        // dialog opens and onItemClick handles the tap.
        switch (mailList.size()) {
            // 該当0件の場合
            case 0:
                // ダイアログでエラー表示
                MessageDialogFragmentInfo info = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_NO_MAILADDRESS);
                dialog = MessageDialogFragment.newInstance(info, this, REQUEST_CODE_DIALOG_NO_MAILADDRESS);
                break;
            // 該当1件の場合
            case 1:
                // 添付
                appendMailAddress(mailList.get(0));
                return;
            // 該当複数の場合
            default:
                // メールアドレスリスト配列取得
                String[] mailArray = mailList.toArray(new String[mailList.size()]);

                // Arguments
                Bundle argument = new Bundle();
                // The list dialog shows this array, and the same array is stored in its arguments
                // bundle so onItemClick can look up the chosen address by index.
                argument.putStringArray(DIALOG_BUNDLE_KEY_MAILADDRESSES, mailArray);
                // ダイアログ作成
                dialog = ListDialogFragment.newInstance(new ListDialogFragmentInfo(ListDialogFragmentInfo.BaseInfo.MAILADDRESS, mailArray), this, REQUEST_CODE_DIALOG_SELECT_MAILADDRESS, argument);
                break;
        }
        dialog.show(getParentFragmentManager(), null);
    }

    private void appendMailAddress(String address) {
        // メアドを追加
        mTo.requestFocus();
        String ema = mTo.getText().toString();
        if (address.length() > 0) {
            if (ema.length() > 0) {
                ema += ", ";
            }
            ema += address;
        }
        mTo.setText(ema);
        mTo.setSelection(ema.length());
    }

    private long getAddressCount() {
        String mailAll = mTo.getText().toString();
        long mailCount = 0;

        if (mailAll.length() == 0) {
            return mailCount;
        }

        mailCount++;

        for (int index = 0; index < mailAll.length(); index++) {
            if (mailAll.charAt(index) == ',') {
                mailCount++;
            }
        }

        return mailCount;
    }

    /**
     * Checks rules in a fixed order and stops at the first failure, showing one dialog: recipient
     * count, then each address's length and format, then a non-empty subject. The message body is
     * not checked. Returns true only when every rule passes.
     */
    private boolean validate() {
        // 全体チェック
        MessageDialogFragmentInfo info;

        // メールアドレス数
        if (getAddressCount() > MAIL_MAXCOUNT) {
            // エラー
            info = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_TOO_LONG_MAILADDRESS);
            // ダイアログ作成
            MessageDialogFragment.newInstance(info, this, REQUEST_CODE_DIALOG_TO_LONG_MAILADDRESS)
                    .show(getParentFragmentManager(), null);
            // 失敗
            return false;
        }

        // メールアドレスチェック
        String[] mailList = mTo.getText().toString().split(MAIL_SEPARATOR);
        for (String mail : mailList) {
            // スペースを除去
            mail = mail.replace(MAIL_TRIM, "");
            // 長さ
            if (mail.length() >= MAIL_MAXLENGTH) {
                // エラー
                info = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_TOO_LONG_MAILADDRESS);
                // ダイアログ作成
                MessageDialogFragment.newInstance(info, this, REQUEST_CODE_DIALOG_TO_LONG_MAILADDRESS)
                        .show(getParentFragmentManager(), null);
                // 失敗
                return false;
            }
            // 正規表現
            if (!mail.matches(MATCH_MAIL)) {
                // エラー
                info = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_INVALID_MAILADDRESS);
                // ダイアログ作成
                MessageDialogFragment.newInstance(info, this, REQUEST_CODE_DIALOG_INVALID_MAILADDRESS)
                        .show(getParentFragmentManager(), null);
                // 失敗
                return false;
            }
        }

        // 題名チェック
        if (0 == mSubject.length()) {
            // エラー
            info = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_NO_INPUT_SUBJECT);
            // ダイアログ作成
            MessageDialogFragment.newInstance(info, this, REQUEST_CODE_DIALOG_NO_INPUT_SUBJECT)
                    .show(getParentFragmentManager(), null);
            // 失敗
            return false;
        }

        // 成功
        return true;
    }

    /**
     * The sending dialog is shown before the request and kept in mProgressDialogFragment so the
     * end callback can dismiss it. The page flag picks shareItem or shareAlbum. This fragment is
     * the listener for both, and onPause unregisters it.
     */
    private void share() {
        // 送信ダイアログ出す
        mProgressDialogFragment = ProgressDialogFragment.newInstance(this, REQUEST_CODE_DIALOG_SENDING);
        mProgressDialogFragment.show(getParentFragmentManager(), null);

        // シェアリクエスト
        if (mShareInfo.isPageFlag()) {
            RequestDispatcher.getInstance().shareItem(mShareInfo, this);
        } else {
            RequestDispatcher.getInstance().shareAlbum(mShareInfo, this);
        }
    }

    /**
     * Maps numeric codes to dialogs: -2 shows the offline dialog, -9 maintenance, 16 and 108
     * re-login, 314 unsharable items, and any other value a network error. Only the re-login
     * dialog gets a request code that onDialogResult acts on; the others use 0.
     */
    private void showErrorDialog(final int errorCode) {
        DialogFragment dialog = null;

        switch (errorCode) {
            case -2:
                AutoDismissMessageDialogFragmentInfo info1 = new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_OFFLINE);
                dialog = AutoDismissMessageDialogFragment.newInstance(info1, this, 0);
                break;
            case -9:
                MessageDialogFragmentInfo info2 = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_MAINTENANCE_MODE);
                dialog = MessageDialogFragment.newInstance(info2, SendShareAlbumFragment.this, 0);
                break;
            case 16:
            case 108:
                MessageDialogFragmentInfo info3 = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_AUTH_RELOGIN);
                dialog = MessageDialogFragment.newInstance(info3, this, REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN);
                break;
            case 314:
                AutoDismissMessageDialogFragmentInfo info4 = new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_CONTAINS_UNSHARABLE_ITEM);
                dialog = AutoDismissMessageDialogFragment.newInstance(info4, this, 0);
                break;
            default:
                AutoDismissMessageDialogFragmentInfo info5 = new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_NETWORK);
                dialog = AutoDismissMessageDialogFragment.newInstance(info5, this, 0);
                break;
        }

        dialog.show(getParentFragmentManager(), null);
    }

    /**
     * String-code version used by both share end callbacks. Each matched code picks one dialog, in
     * the same way as the numeric version, and any unmatched code falls through to the network
     * error dialog. The maintenance dialog uses request code 0, so closing it triggers nothing
     * further.
     */
    private void showErrorDialog(String errorCode) {
        DialogFragment dialog = null;

        if (errorCode.equals("NSERO90001")) {
            MessageDialogFragmentInfo info1 = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_MAINTENANCE_MODE);
            dialog = MessageDialogFragment.newInstance(info1, SendShareAlbumFragment.this, 0);
        } else if (errorCode.equals("OFFLINE_ERROR")) {
            AutoDismissMessageDialogFragmentInfo info2 = new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_OFFLINE);
            dialog = AutoDismissMessageDialogFragment.newInstance(info2, this, 0);
        } else if (errorCode.equals("NSSYS00701") || errorCode.equals("NSSYS01101")) {
            MessageDialogFragmentInfo info3 = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_AUTH_RELOGIN);
            dialog = MessageDialogFragment.newInstance(info3, this, REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN);
        } else if (errorCode.equals("NSERO01202") || errorCode.equals("NSERO01203")) {
            AutoDismissMessageDialogFragmentInfo info4 = new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_CONTAINS_UNSHARABLE_ITEM);
            dialog = AutoDismissMessageDialogFragment.newInstance(info4, this, 0);
        } else {
            AutoDismissMessageDialogFragmentInfo info5 = new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_NETWORK);
            dialog = AutoDismissMessageDialogFragment.newInstance(info5, this, 0);
        }

        dialog.show(getParentFragmentManager(), null);
    }

    /**
     * InputMethodUtil.hideKeyboard is called only for the focused field, so callers can pass every
     * field without knowing which one has focus.
     */
    private void hideSoftInput(EditText editText) {
        if (editText.isFocused()) {
            InputMethodUtil.hideKeyboard(editText);
        }
    }

    private void setupActionBar(ActionBar ab) {
        ab.show();
        // The second argument is the mask, so only these three flags are switched on and other
        // display options stay unchanged.
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE,
                ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        ab.setTitle(R.string.share_app_mail);
    }
}
