/*
 * Runs the screen shown once a share URL exists for the selected items: it displays the URL
 * through data binding to a CompleteShareUrlViewModel held by the activity, lets the user switch
 * the URL type, pick a target app, or unshare. Picking an app either replaces this fragment with
 * SendShareAlbumFragment, or, for a posted photo, tags the items through RequestDispatcher, reads
 * the photo's comment and shows an auto-dismiss dialog whose dismissal launches an ACTION_SEND
 * intent. Unsharing goes from a confirm dialog to a progress dialog tagged "TAG_PROGRESS", which
 * the later result callbacks dismiss. packageName, activityName and appName are written by
 * onItemClick and read later by startShareApp.
 */
package com.velviro.gadget.mypt.fragment;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.ShareActivity;
import com.velviro.gadget.mypt.databinding.FragmentCompleteShareUrlBinding;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.ItemInfo;
import com.velviro.gadget.mypt.dto.nis.NisAPIResponse;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.ProgressDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.SelectShareAppDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.SelectShareUrlTypeDialogFragment;
import com.velviro.gadget.mypt.viewmodel.ViewModelFactory;
import com.velviro.gadget.mypt.viewmodel.nis.CompleteShareUrlViewModel;

import api.nis.RequestDispatcher;


import app.model.ApiResult;
import app.model.ShareSettings;
import app.model2.MediaObject;
import app.nis.request.ApiTask;
import app.nis.request.ItemInfoTask;
import app.util2.ActionModeStyler;
import app.util2.ErrorDialogs;
import app.util2.ScreenUtil;
import app.util2.ShareTargets;

import album.model.PhotoItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the dialog and RequestDispatcher callbacks so that each step of the share or unshare
 * flow returns here, keyed by the request code given when the dialog or request was started.
 */
public class CompleteShareUrlFragment extends Fragment implements
    SelectShareUrlTypeDialogFragment.OnSelectShareUrlDialogListener,
    SelectShareAppDialogFragment.OnItemClickListener,
    SelectShareAppDialogFragment.OnDismissListener,
    MessageDialogFragment.OnDialogResultListener,
    AutoDismissMessageDialogFragment.OnDialogDimissListener,
    RequestDispatcher.TagsListener,
    RequestDispatcher.DeleteItemsListener,
    RequestDispatcher.UnShareAlbumListener {

    public static final String ARGUMENT_IS_POSTED_PHOTO_FLG = "ARGUMENT_IS_POSTED_PHOTO_FLG";
    public static final String ARGUMENT_IS_POSTED_PHOTOS_ALBUM_FLG = "ARGUMENT_IS_POSTED_PHOTOS_ALBUM_FLG";
    public static final String ARGUMENT_SHARE_INFO = "ARGUMENT_SHARE_INFO";
    public static final String ARGUMENT_SHARE_URL_ORIGINAL = "ARGUMENT_SHARE_URL_ORIGINAL";
    public static final String ARGUMENT_SHARE_URL_SHORT = "ARGUMENT_SHARE_URL_SHORT";
    public static final String TAG_COMPLETE_SHARE_URL = "TAG_COMPLETE_SHARE_URL";

    /**
     * Dialog request codes are matched in onDialogResult and onDialogDismiss.
     * REQUEST_CODE_START_SHARE_APP is an activity request code handled in onActivityResult, so
     * sharing the value 1 with the progress dialog code does not collide.
     */
    private static final int REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN = 2;
    private static final int REQUEST_CODE_DIALOG_START_SHARE_APP = 3;
    private static final int REQUEST_CODE_DIALOG_SHARE_APP = 4;
    private static final int REQUEST_CODE_DIALOG_PROGRESS = 1;
    private static final int REQUEST_CODE_START_SHARE_APP = 1;

    private FragmentCompleteShareUrlBinding binding;
    private CompleteShareUrlViewModel viewModel;

    private boolean isClickedShareAppBtnFlg;
    /**
     * Passed to every by-name API error dialog this class shows.
     */
    private boolean isNetWork = true;
    /**
     * Set from the photo item after tagging succeeds and handed to startShareApp when the
     * start-share dialog is dismissed.
     */
    private String postedPhotoItemComment;
    /**
     * packageName and activityName come from the chosen ResolveInfo in onItemClick and form the
     * explicit component of the share intent.
     */
    private String packageName;
    private String activityName;
    private String appName;

    /**
     * Handles the ShareUrlResult produced by viewModel.createShare, which onDialogResult starts
     * when a posted photo is unshared. A failed result code ends the flow with a typed error
     * dialog. Otherwise, the error code selects the next step.
     */
    private void completeGetRootLibrary(CompleteShareUrlViewModel.ShareUrlResult result) {
        if (result.getResultCode() != ApiResult.ResultCode.SUCCESS) {
            FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
            ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), result.getResultCode());
            viewModel.clearResult();
            return;
        }
        // A posted album is not finished here: the original URL is removed from the album first,
        // and the progress dialog stays open until onDeleteItemsEnd dismisses it.
        if ("NSSCS00001".equals(result.getErrorCode())) {
            if (result.isPostedAlbum()) {
                MediaObject media = MediaObject.create(65546, "NewAlbum");
                media.setKey(result.getAlbumId());
                // The album key comes from the result, and the single item ID removed is the
                // share's original URL.
                removeItemFromAlbum(media, new String[]{viewModel.getShareInfo().getOriginalUrl()});
            } else {
                FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
                Toast.makeText(getActivity(), getString(R.string.unshared), Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        } else {
            FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
            ErrorDialogs.showApiErrorDialogByName(this, result.getErrorCode(), 0, isNetWork);
        }
        // Clearing the result stops LiveData from delivering the same event again to the observer
        // after recreation. The failure branch clears it before returning.
        viewModel.clearResult();
    }

    /**
     * The arguments are not read by this fragment directly; onCreate hands the whole Bundle to
     * ViewModelFactory, which builds the view model from it.
     */
    public static CompleteShareUrlFragment newInstance(final String originalUrl, final String shortUrl, final boolean isPublishedPhoto, final boolean isPublishedAlbum, final ShareSettings shareInfo) {
        Bundle args = new Bundle(6);
        args.putString(ARGUMENT_SHARE_URL_ORIGINAL, originalUrl);
        args.putString(ARGUMENT_SHARE_URL_SHORT, shortUrl);
        args.putBoolean(ARGUMENT_IS_POSTED_PHOTO_FLG, isPublishedPhoto);
        args.putBoolean(ARGUMENT_IS_POSTED_PHOTOS_ALBUM_FLG, isPublishedAlbum);
        args.putSerializable(ARGUMENT_SHARE_INFO, shareInfo);
        args.putSerializable(ARGUMENT_SHARE_INFO, shareInfo);
        CompleteShareUrlFragment fragment = new CompleteShareUrlFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void removeItemFromAlbum(MediaObject media, String[] itemIds) {
        // The outcome arrives in onDeleteItemsEnd because this fragment is passed as the listener.
        RequestDispatcher.getInstance().deleteItems(media, itemIds, false, this);
    }

    private void setupActionBar(ActionBar bar) {
        bar.show();
        // The mask equals the options, so title, home and home-as-up are switched on while any
        // display bits outside the mask are left as they were.
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
        bar.setTitle(getResources().getString(R.string.do_share));
        // Looks up the toolbar from the window's root view, because the support action bar does
        // not expose it.
        Toolbar toolbar = (Toolbar) ActionModeStyler.findToolbar((ViewGroup) getActivity().findViewById(android.R.id.content).getRootView());
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setTitleTextAppearance(getActivity(), R.style.ActionbarTitleTextSize);
        // On tablets the toolbar title text is blanked after the action bar title is set.
        if (ScreenUtil.isTablet()) {
            toolbar.setTitle("");
        }
    }

    /**
     * Maps the numeric error codes from the dispatcher callbacks to a dialog. Only 16 and 108 use
     * a nonzero request code, so only the relogin dialog leads to an action in onDialogResult
     * (logout); every other dialog uses code 0 and is ignored there. Any code not listed falls to
     * the network error dialog, for example 500.
     */
    private void showErrorDialog(int errcode) {
        DialogFragment dialog;
        switch (errcode) {
        case -9:
            dialog = MessageDialogFragment.newInstance(
                new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_MAINTENANCE_MODE),
                this, 0);
            break;
        case -2:
            dialog = AutoDismissMessageDialogFragment.newInstance(
                new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_OFFLINE),
                this, 0);
            break;
        case 16:
        case 108:
            dialog = MessageDialogFragment.newInstance(
                new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_AUTH_RELOGIN),
                this, REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN);
            break;
        case 314:
            dialog = AutoDismissMessageDialogFragment.newInstance(
                new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_CONTAINS_UNSHARABLE_ITEM),
                this, 0);
            break;
        default:
            dialog = AutoDismissMessageDialogFragment.newInstance(
                new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_NETWORK),
                this, 0);
            break;
        }
        dialog.show(getParentFragmentManager(), null);
    }

    private void showStartShareAppDialog() {
        // The dialog carries appName for its text. When it auto-dismisses, onDialogDismiss
        // receives REQUEST_CODE_DIALOG_START_SHARE_APP and only then launches the app.
        AutoDismissMessageDialogFragment.newInstance(
            new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.START_SHARE_APP, appName),
            this, REQUEST_CODE_DIALOG_START_SHARE_APP).show(getParentFragmentManager(), null);
    }

    /**
     * Builds the shared text from the short URL, or from the original URL for Twitter, Facebook
     * and Google Plus. For example, Twitter with comment "Hi" sends "Hi\n" + original URL + " " +
     * hashtag. Without a comment, Twitter and Google Plus get a nickname message line instead.
     * Other apps get "comment\nURL" when a comment exists, or the URL alone, and Google Docs never
     * gets the comment.
     */
    private void startShareApp(String comment) {
        String url = this.viewModel.shortUrl.getValue();
        if (ShareTargets.isTwitter(packageName) || ShareTargets.isFacebook(packageName) || ShareTargets.isGooglePlus(packageName)) {
            url = viewModel.getOriginalUrl();
        }
        if (ShareTargets.isTwitter(packageName) || ShareTargets.isGooglePlus(packageName)) {
            if (!TextUtils.isEmpty(comment)) {
                url = comment + "\n" + url + " " + getString(R.string.hashtag);
            } else {
                // The nickname is read from the cached member info and formatted into the
                // message_photo_on string.
                url = getString(R.string.message_photo_on, DataCache.getUaMemberInfo().getNickname()) + "\n" + url + " " + getString(R.string.hashtag);
            }
        } else {
            if (!ShareTargets.isGoogleDocs(packageName) && !TextUtils.isEmpty(comment)) {
                url = comment + "\n" + url;
            }
        }
        Intent shareAppsIntent = new Intent(Intent.ACTION_SEND);
        // An explicit component is set, so the chosen app opens directly without a chooser.
        shareAppsIntent.setClassName(packageName, activityName);
        shareAppsIntent.setType("text/plain");
        shareAppsIntent.putExtra(Intent.EXTRA_TEXT, url);
        // Whatever the shared app returns, onActivityResult finishes the activity for this request
        // code.
        startActivityForResult(shareAppsIntent, REQUEST_CODE_START_SHARE_APP);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the share-app launch is handled, and its result code and data are ignored.
        switch (requestCode) {
        case REQUEST_CODE_START_SHARE_APP:
            getActivity().finish();
            break;
        default:
            break;
        }
    }

    @Override
    public void onAddTagsEnd(RequestDispatcher writer, String[] itemIds, String tag, int errcode) {
        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
        if (errcode == 0) {
            if (viewModel.getCreatedAlbumNames().length == 1) {
                // The photo is taken from the cache store; applyInfo fills in its comment from the
                // ItemInfo.
                final PhotoItem photo = DataCache.getCacheStore().getItem(viewModel.getCreatedAlbumNames()[0]);
                ItemInfo item = DataCache.getCacheStore().getItemInfo(viewModel.getCreatedAlbumNames()[0]);
                if (item != null) {
                    //すでに情報が取得されている場合
                    photo.applyInfo(item);
                    postedPhotoItemComment = photo.getComment();
                    showStartShareAppDialog();
                } else {
                    //まだ情報が取得されていない場合
                    List<String> ids = new ArrayList<String>();
                    ids.add(photo.getItemId());
                    // Fetches the item info for the one ID; the callback arrives through one of
                    // the two onResult overloads below.
                    ApiTask task = new ItemInfoTask(ids);
                    task.setCallback(new ItemInfoTask.ItemsListener() {

                        @Override
                        public void onResult(ApiResult.ResultCode result, List<ItemInfo> items) {
                            if (ApiResult.ResultCode.SUCCESS != result) {
                                ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), result);
                                return;
                            }

                            // A successful call with no items is reported as the fixed error name
                            // "NSERO01203".
                            if (items.isEmpty()) {
                                ErrorDialogs.showApiErrorDialogByName(
                                    CompleteShareUrlFragment.this,
                                    "NSERO01203",
                                    0,
                                    isNetWork
                                );
                            } else {
                                photo.applyInfo(items.get(0));
                                postedPhotoItemComment = photo.getComment();
                                showStartShareAppDialog();
                            }
                        }

                        @Override
                        public void onResult(ApiResult.ResultCode result, String errcode, NisAPIResponse response) {
                            // 画像情報が取れないときなど、やっぱりダイアログ表示したい
                            if (!errcode.equals("NSSCS00001")) {
                                ErrorDialogs.showApiErrorDialogByName(
                                    CompleteShareUrlFragment.this,
                                    errcode,
                                    0,
                                    isNetWork
                                );
                            }
                        }
                    });
                    task.execute();
                }
            }
        } else {
            FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
            // Uses the numeric mapping in showErrorDialog, which differs from the by-name dialogs
            // used for string codes.
            showErrorDialog(errcode);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The window height is resized only in the posted-photo case; the detach/attach below runs
        // in every case.
        if (viewModel.isPostedPhoto()) {
            ((ShareActivity) getActivity()).updateWindowHeight(TAG_COMPLETE_SHARE_URL);
        }

        // 回転時activityが継承される場合、フレームレイアウトサイズが変更されるので
        // フラグメントをデタッチ アタッチして自身のレイアウトを更新する
        getParentFragmentManager().beginTransaction()
            .detach(this)
            .attach(this)
            .commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view model is scoped to the activity, so it survives the detach/attach in
        // onConfigurationChanged and a return from SendShareAlbumFragment. The factory receives
        // this fragment's arguments.
        viewModel = ViewModelProviders.of(getActivity(), new ViewModelFactory(getArguments())).get(CompleteShareUrlViewModel.class);
        setHasOptionsMenu(true);
        // The selection and created item IDs come from the activity's intent extras, with 65548 as
        // the default group type.
        viewModel.setSelection(DataCache.loadList(
            getActivity().getIntent().getIntExtra("EXTRA_ITEM_GROUP_TYPE", 65548),
            getActivity().getIntent().getStringExtra("EXTRA_ITEM_GROUP_ID")
        ));
        viewModel.setCreatedAlbumNames(getActivity().getIntent().getStringArrayExtra("EXTRA_ITEM_ID_LIST"));
        // The observer follows this fragment's lifecycle; only ShareUrlResult values are passed
        // on, and null values are ignored.
        viewModel.getResult().observe(this, new Observer<ApiResult>() {@Override public void onChanged(ApiResult result) {
            if (result == null) {} else if (result instanceof CompleteShareUrlViewModel.ShareUrlResult) {
                completeGetRootLibrary((CompleteShareUrlViewModel.ShareUrlResult) result);
            }
        }});
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.confirm_select_share_url, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((ShareActivity) getActivity()).updateWindowHeight(TAG_COMPLETE_SHARE_URL);

        // Setting the lifecycle owner lets bound LiveData such as shortUrl update the layout.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_complete_share_url, container, false);
        binding.setViewModel(viewModel);
        binding.setLifecycleOwner(this);

        // Registers the URL field for the activity's context menu.
        getActivity().registerForContextMenu(binding.urlField);

        binding.switchUrlBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preselects the current URL type by its ordinal; the choice comes back in
                // onSelectShareUrlType.
                SelectShareUrlTypeDialogFragment.newInstance(
                    CompleteShareUrlFragment.this, 0, getResources().getStringArray(R.array.share_url), viewModel.getUrlType().ordinal()
                ).show(getParentFragmentManager(), null);
            }
        });

        binding.shareUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen app comes back in onItemClick. The dialog tag is "PostedPhotos" only
                // for posted photos.
                SelectShareAppDialogFragment dlg = SelectShareAppDialogFragment.newInstance(false, CompleteShareUrlFragment.this, REQUEST_CODE_DIALOG_SHARE_APP);
                dlg.show(getParentFragmentManager(), viewModel.isPostedPhoto() ? "PostedPhotos" : null);
            }
        });

        // 公開解除の確認ダイアログを表示する
        binding.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A posted-photos album gets no unshare confirmation. Request code 26 is handled
                // in onDialogResult.
                if (!viewModel.isPostedPhotosAlbum()) {
                    MessageDialogFragment dlg = MessageDialogFragment.newInstance(
                        new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.CONFIRM_UNSHARE),
                        CompleteShareUrlFragment.this, 26);
                    dlg.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                }
            }
        });

        return binding.getRoot();
    }

    @Override
    public void onDeleteItemsEnd(RequestDispatcher writer, MediaObject media, String[] itemIds, boolean all, int errcode) {
        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
        if (errcode == 0) {
            Toast.makeText(getActivity(), getString(R.string.unshared), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            showErrorDialog(errcode);
        }
    }

    @Override
    public void onDialogDismiss(AutoDismissMessageDialogFragment fragment, int requestCode, Bundle result) {
        // Only the start-share dialog triggers an action. Error dialogs use code 0 and fall
        // through.
        switch (requestCode) {
        case REQUEST_CODE_DIALOG_START_SHARE_APP:
            startShareApp(postedPhotoItemComment);
            break;
        default:
            break;
        }
    }

    @Override
    public void onDialogResult(MessageDialogFragment fragment, int requestCode, int which, Bundle extras) {
        // Only which == 0 acts.
        if (which == 0) {
            switch (requestCode) {
            case REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN:
                FragmentUtil.logout(getActivity());
                break;
            case 26:
                // The progress dialog is shown under "TAG_PROGRESS" so that
                // completeGetRootLibrary, onDeleteItemsEnd or onUnShareAlbumEnd can dismiss it by
                // that tag.
                ProgressDialogFragment.newInstance(this, REQUEST_CODE_DIALOG_PROGRESS).show(getParentFragmentManager(), "TAG_PROGRESS");
                if (viewModel.isPostedPhoto()) {
                    // The result comes back through the LiveData observer into
                    // completeGetRootLibrary.
                    viewModel.createShare();
                } else {
                    // The album is identified by the share title; the outcome arrives in
                    // onUnShareAlbumEnd.
                    MediaObject media = MediaObject.create(65548, viewModel.getShareInfo().getTitle());
                    RequestDispatcher.getInstance().unShareAlbum(media, this);
                }
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onDismiss(SelectShareAppDialogFragment fragment) {
        isClickedShareAppBtnFlg = false;
    }

    @Override
    public void onItemClick(SelectShareAppDialogFragment fragment, int requestCode, ResolveInfo info) {
        isClickedShareAppBtnFlg = false;
        String label = "";
        packageName = (info != null) ? info.activityInfo.packageName : "";
        activityName = (info != null) ? info.activityInfo.name : "";
        if (info != null) {
            CharSequence loadedLabel = info.loadLabel(getActivity().getPackageManager());
            if (loadedLabel != null) {
                label = loadedLabel.toString();
                appName = label;
            }
        } else {
            appName = label;
        }

        if (viewModel.isPostedPhoto()) {
            viewModel.getShareInfo().setPageFlag(true);
        }
        // With no target package, the short URL and the empty format go into the share settings
        // and SendShareAlbumFragment takes over this container.
        if (ShareTargets.isEmptyString(packageName)) {
            viewModel.getShareInfo().setImageUrl(viewModel.shortUrl.getValue());
            viewModel.getShareInfo().setFormatFromString(packageName);
            getParentFragmentManager()
                .beginTransaction()
                .replace(getId(),
                    SendShareAlbumFragment.newInstance(
                        viewModel.getSelection().getFlags(), viewModel.getSelection().getKey(),
                        viewModel.getCreatedAlbumNames(), viewModel.getShareInfo()))
                .addToBackStack(null)
                .commit();
            getActivity().setVisible(true);
        } else {
            if (viewModel.isPostedPhoto()) {
                // A posted photo with a known label for this app is tagged with it, and the flow
                // continues in onAddTagsEnd. Without a label, onAddTagsEnd is called directly with
                // errcode 0 so the same steps run without a request.
                String name = ShareTargets.getShareLabel(packageName);
                if (name != null) {
                    RequestDispatcher.getInstance().addTags(viewModel.getCreatedAlbumNames(), name, this);
                } else {
                    onAddTagsEnd(null, null, null, 0);
                }
            } else {
                // Outside the posted-photo case, startShareApp later receives
                // postedPhotoItemComment, which only the posted-photo path sets.
                showStartShareAppDialog();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result=false;

        switch (item.getItemId()) {
        case android.R.id.home:
            // A posted photo leaves the activity; otherwise Up returns to the previous fragment on
            // the back stack.
            if (viewModel.isPostedPhoto()) {
                getActivity().finish();
            } else {
                getParentFragmentManager().popBackStack();
            }
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters this fragment from the dispatcher and cancels the view model's request, so
        // their callbacks do not reach this fragment while it is paused.
        RequestDispatcher.getInstance().removeListener(this);
        if (viewModel.request != null) {
            viewModel.request.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ShareActivity) getActivity()).updateWindowHeight(TAG_COMPLETE_SHARE_URL);
        // The action bar is configured only when the activity provides one.
        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (bar != null) setupActionBar(bar);
    }

    @Override
    public void onSelectShareUrlType(SelectShareUrlTypeDialogFragment dialog, int requestCode, String item, int which) {
        // which is the position chosen in the share_url array; it is mapped to a ShareMode by
        // ordinal, so the array order must match the enum order.
        viewModel.setUrlType(ShareSettings.ShareMode.fromOrdinal(which));
    }

    @Override
    public void onUnShareAlbumEnd(RequestDispatcher writer, MediaObject media, String errcode) {
        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
        // Here the error code is a string: "NSSCS00001" ends with the unshared toast and finishes
        // the activity, and any other code shows a by-name error dialog.
        if (errcode.equals("NSSCS00001")) {
            Toast.makeText(getActivity(), getString(R.string.unshared), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            ErrorDialogs.showApiErrorDialogByName(this, errcode, 0, isNetWork);
        }
    }
}
