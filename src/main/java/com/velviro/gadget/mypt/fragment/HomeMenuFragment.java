/*
 * Builds the home screen: two tappable blocks (my photos and gallery) with item counts, an options
 * menu holding either a notice badge or a login entry, and a settings title in the action bar.
 * Each resume runs reload(), which shows the fragment, rebuilds the action bar and invalidates the
 * menu; that makes onPrepareOptionsMenu fetch the notice list and set the badge. setItemCount
 * fills the counts from DataCache, from an AllItemsTask, or later from RequestDispatcher through
 * onGetItemGroupInfoEnd. A Handler posts mFinisher to pop the back stack after 30 seconds, unless
 * the member's delete flag routes to the reactivate-account dialog. onPause hides the fragment,
 * cancels the finisher and cancels queued tasks.
 */
package com.velviro.gadget.mypt.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.LocalTopActivity;
import com.velviro.gadget.mypt.activity.LoginActivity;
import com.velviro.gadget.mypt.activity.MyPhotoTopActivity;
import com.velviro.gadget.mypt.activity.NewAccountPlanActivity;
import com.velviro.gadget.mypt.activity.NoticeListActivity;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.ga.GetNoticeList;
import com.velviro.gadget.mypt.dto.nis.GroupAlbum;
import com.velviro.gadget.mypt.dto.nis.NisAPIResponse;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialog;
import com.velviro.gadget.mypt.fragment.dialog.ProgressDialog;
import com.velviro.gadget.mypt.fragment.dialog.ReactiveAccountDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.ReactiveAccountErrorDialogFragment;
import com.velviro.gadget.mypt.preference.NotLoginSettingsActivity;
import com.velviro.gadget.mypt.preference.SettingsActivity;

import api.nis.RequestDispatcher;

import api.task.ResumeAccountTask;
import api.task.NoticeListTask;

import app.nis.request.AllItemsTask;
import app.nis.request.ApiTask;

import app.util2.ErrorDialogs;
import app.util2.UrlFactory;

import app.model.ApiResult;

import app.model2.MediaObject;

import remote.AlbumItemGroup;

import album.model.AlbumList;

/**
 * Listens for item group info from RequestDispatcher, for confirmation from the reactivate-account
 * dialog, and for the retry request from its error dialog.
 */
public class HomeMenuFragment extends Fragment implements RequestDispatcher.ItemGroupInfoListener, ReactiveAccountDialogFragment.OnReactiveAccountListener, ReactiveAccountErrorDialogFragment.OnReactiveAccountErrorListener {

    private static final long SEC = 1000L;
    /**
     * 30 * 1000 = 30000 ms, the delay before mFinisher runs after reload().
     */
    private static final long TIMEOUT = 30 * SEC;

    /**
     * Created in onCreate with the no-argument constructor, so it posts to the looper of the
     * thread that ran onCreate; it runs mFinisher and mDismissDialog.
     */
    private Handler mHandler;
    /**
     * Last orientation seen, compared in onConfigurationChanged so the view is rebuilt only on a
     * real rotation.
     */
    private int mOrientation;
    /**
     * Unread notice count from the last successful notice fetch, kept only when it is between 1
     * and 99, otherwise 0; passed to MyPhotoTopActivity as the "newCount" extra.
     */
    private int newCount;
    /**
     * Created once in reload() and reused by onReactiveAccountError to show the same dialog again.
     */
    private ReactiveAccountDialogFragment reactiveAccountDialogFragment;

    public static HomeMenuFragment newInstance() {
        return new HomeMenuFragment();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // On a rotation, for example portrait to landscape, detach then attach destroys and
        // recreates this fragment's view so the layout is inflated for the new orientation.
        // commitAllowingStateLoss lets the commit go through even after the state is saved.
        if (mOrientation != configuration.orientation) {
            mOrientation = configuration.orientation;
            FragmentManager fm = getParentFragmentManager();
            fm.beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu would not be called for
        // this fragment.
        setHasOptionsMenu(true);
        // Baseline for the orientation check in onConfigurationChanged; reload() refreshes it on
        // each resume.
        mOrientation = getResources().getConfiguration().orientation;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_home_menu, container, false);

        v.findViewById(R.id.myphoto_block).setOnClickListener(mOnMyPhotoBlockClickListener);
        v.findViewById(R.id.gallery_block).setOnClickListener(mOnGalleryBlockClickListener);

        DataCache.setTermsAgreed(false);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, @NonNull MenuInflater inflater) {
        // The menu is built only while this fragment is user-visible, and it is cleared first so
        // inflating again does not stack duplicate items.
        if (getUserVisibleHint()) {
            menu.clear();

            if (!FragmentUtil.shouldLogin()) {
                inflater.inflate(R.menu.home_notice, menu);

                final MenuItem item = menu.findItem(R.id.action_notice);
                item.setActionView(R.layout.home_badge);
                // A custom action view does not trigger onOptionsItemSelected by itself, so its
                // click is forwarded through performIdentifierAction, which reaches the
                // action_notice branch below.
                item.getActionView().setOnClickListener(v -> menu.performIdentifierAction(item.getItemId(), 0));
            } else {
                inflater.inflate(R.menu.home_login, menu);
                final MenuItem item = menu.findItem(R.id.login);
                final View customView = item.setActionView(R.layout.home_login).getActionView();
                final TextView menuTextView = customView.findViewById(R.id.home_login);
                menuTextView.setText(getString(R.string.login));

                // Hidden while login is required
                menuTextView.setVisibility(FragmentUtil.shouldLogin() ? View.INVISIBLE : View.VISIBLE);
                menuTextView.setOnClickListener(v -> {
                    // The action bar is hidden before LoginActivity opens; setupActionBar shows it
                    // again when reload() runs on the next resume.
                    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                    actionBar.hide();
                    startActivity(new Intent(getActivity(), LoginActivity.class).putExtra("EXTRA_MODE", 0));
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        // Reached both from a normal menu tap and from the badge view forwarded in
        // onCreateOptionsMenu.
        if (id == R.id.action_notice) {
            startActivity(new Intent(getActivity(), NoticeListActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The notice fetch runs only when login is not needed. A progress dialog covers it unless
        // the member's delete flag selects the reactivate-account path, because that dialog is
        // shown instead.
        if (!FragmentUtil.shouldLogin()) {
            if (!shouldShowReactiveAccountDialog()) {
                ProgressDialog.newInstance().show(getParentFragmentManager(), "TAG_PROGRESS");
            }

            final NoticeListTask tsk = new NoticeListTask(getString(R.string.lang));
            tsk.setListener(new NoticeListTask.NoticeListener() {
                @Override
                public void onResult(ApiResult.ResultCode res, GetNoticeList data) {
                    switch (res) {
                        case SUCCESS:
                            final MenuItem item = menu.findItem(R.id.action_notice);
                            // The item is absent when the login menu was inflated or when
                            // onCreateOptionsMenu skipped inflation because the fragment was not
                            // user-visible.
                            if (item != null) {
                                final View badge = item.getActionView();

                                // Only counts from 1 to 99 show the badge; 7 gets the round
                                // background and the text "7", 42 gets the oval background and
                                // "42", while 0 or 150 leave the badge unchanged and set newCount
                                // to 0.
                                if (data.getNewCount() > 0 && data.getNewCount() < 100) {
                                    newCount = data.getNewCount(); // for MyPhotoTopActivity
                                    final TextView tv = badge.findViewById(R.id.badge);
                                    tv.setBackgroundResource((data.getNewCount() < 10) ? R.drawable.badge_circle : R.drawable.badge_circle_oval);
                                    tv.setText(String.valueOf(data.getNewCount()));
                                    tv.setVisibility(View.VISIBLE);
                                } else {
                                    newCount = 0;
                                }
                            }
                            break;

                        // Any non-success result clears the stored count, and an error dialog for
                        // that result type appears unless the reactivate-account path is active.
                        default:
                            newCount = 0;
                            if (!shouldShowReactiveAccountDialog()) {
                                ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), res);
                            }
                            break;
                    }

                    // Dismiss the progress dialog once the notice list request has finished
                    if (!shouldShowReactiveAccountDialog()) {
                        ProgressDialog.dismissDialog(getParentFragmentManager());
                    }
                }
            });
            // The request is queued and its callback runs later, so the badge and newCount update
            // after this method has returned.
            NoticeListTask.enqueue(tsk);

            if (!shouldShowReactiveAccountDialog()) {
                // A second dismissal is posted one second later, so the progress dialog closes
                // even if the notice request has not answered by then.
                mHandler.postDelayed(mDismissDialog, 1 * SEC);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters this fragment from the dispatcher, so onGetItemGroupInfoEnd is no longer
        // delivered to it while it is paused.
        RequestDispatcher.getInstance().removeListener(this);

        FragmentManager fm = getParentFragmentManager();
        // Hidden here and shown again in reload(), so the fragment is visible only while resumed.
        fm.beginTransaction().hide(this).commit();

        // Stops a pending 30-second finisher, so the back stack is not popped while the fragment
        // is paused.
        mHandler.removeCallbacks(mFinisher);

        // Cancels queued notice and API tasks, so their callbacks do not update views or show
        // dialogs while the fragment is paused.
        NoticeListTask.cancelAll();
        ApiTask.cancelAll();
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the launching intent asks for destination type 131073, the same value is forwarded
        // to LocalTopActivity before the home screen is refreshed.
        if (getActivity().getIntent().getIntExtra("ARGUMENT_DESTINATION_ITEM_GROUP_TYPE", 0) == 131073) {
            Intent intent = new Intent(getActivity(), LocalTopActivity.class);
            intent.putExtra("ARGUMENT_DESTINATION_ITEM_GROUP_TYPE", getActivity().getIntent().getIntExtra("ARGUMENT_DESTINATION_ITEM_GROUP_TYPE", 0));
            startActivity(intent);
            // Clear the destination so it is not handled again
            getActivity().getIntent().putExtra("ARGUMENT_DESTINATION_ITEM_GROUP_TYPE", 0);
        }
        // Runs on every resume, including the one that follows a redirect above.
        reload();
    }

    public void reload() {
        // When the fragment is not resumed, every pending handler callback (finisher and delayed
        // dismissal) is dropped and nothing is refreshed.
        if (!isResumed()) {
            mHandler.removeCallbacksAndMessages(null);
            return;
        }

        mOrientation = getResources().getConfiguration().orientation;

        FragmentManager fm = getParentFragmentManager();
        fm.beginTransaction().show(this).commit();

        // Holds FragmentUtil.shouldLogin(); when true, no cached groups are read, so setItemCount
        // gets null for the my-photo block and the gallery count is skipped.
        boolean isLoggedIn = FragmentUtil.shouldLogin();

        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        setupActionBar(actionBar);

        // Invalidating the menu leads to onCreateOptionsMenu and onPrepareOptionsMenu, which start
        // a new notice fetch on each reload.
        getActivity().supportInvalidateOptionsMenu();

        MediaObject allItems = null;
        if (!isLoggedIn) {
            allItems = DataCache.getAllItems();
        }

        setItemCount(R.id.myphoto_count, allItems);
        if (!isLoggedIn) {
            setItemCount(R.id.gallery_count, DataCache.getLocalAllItems());
        }

        // The old finisher is removed before a new one is posted, so at most one is pending. The
        // finisher is posted when login is needed or the delete flag is not "1"; otherwise the
        // reactivate dialog is created and shown once, and later reloads leave the existing one
        // alone.
        mHandler.removeCallbacks(mFinisher);
        if (isLoggedIn || !shouldShowReactiveAccountDialog()) {
            mHandler.postDelayed(mFinisher, TIMEOUT);
        } else if (reactiveAccountDialogFragment == null) {
            reactiveAccountDialogFragment = ReactiveAccountDialogFragment.newInstance(this, 32);
            reactiveAccountDialogFragment.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
        }
    }

    private void setupActionBar(final ActionBar actionBar) {
        // Shows the bar again, because the login, title and other handlers hide it before starting
        // another activity.
        actionBar.show();
        setActionbarTitle(actionBar);

        actionBar.setDisplayHomeAsUpEnabled(false);
        // Runs after setActionbarTitle, so home and up, which that call enabled, end up off and
        // only the custom title view remains.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setBackgroundDrawable(null);
    }

    /**
     * When login is needed, the login page opens in a Custom Tab; otherwise MyPhotoTopActivity
     * starts with the current unread notice count.
     */
    private final View.OnClickListener mOnMyPhotoBlockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (FragmentUtil.shouldLogin()) {
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                customTabsIntent.launchUrl(getActivity(), UrlFactory.getLoginUri());
            } else {
                final Intent myPhotoTopActivityIntent = new Intent(getActivity(), MyPhotoTopActivity.class);
                myPhotoTopActivityIntent.putExtra("newCount", newCount);
                startActivity(myPhotoTopActivityIntent);
            }
        }
    };

    private final View.OnClickListener mOnGalleryBlockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (FragmentUtil.shouldLogin()) {
                Intent intent = new Intent(getActivity(), NewAccountPlanActivity.class);
                startActivity(intent);
            } else {
                // Ends up true when at least one needed permission is not granted, because each
                // check is OR-ed in. On API 33 and above the two media read permissions are
                // checked, and below that write storage. For example, images granted but video
                // denied gives true.
                boolean hasPermission;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    String[] permissionNames = {Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES};
                    hasPermission = false;
                    for (String s : permissionNames) {
                        hasPermission |= PermissionChecker.checkSelfPermission(getActivity(), s) != PermissionChecker.PERMISSION_GRANTED;
                    }
                } else {
                    hasPermission = PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED;
                }
                // If permission is not granted
                if (hasPermission) {
                    // True if the system says a rationale is due for any one of the permissions
                    // checked above.
                    boolean shouldShowRequestPermissionRationale;
                    // Check if any rationale should be shown
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        String[] permissionNames = {Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES};
                        shouldShowRequestPermissionRationale = false;
                        for (String s : permissionNames) {
                            shouldShowRequestPermissionRationale |= ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), s);
                        }
                    } else {
                        shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    // Both branches request the same sets, all with request code 1. API 33 and
                    // above adds media location to the two media permissions, API 29 to 32
                    // requests write storage plus media location, and older versions request write
                    // storage only.
                    if (shouldShowRequestPermissionRationale) {
                        // If a rationale is to be displayed
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            String[] permissionNames = {Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_MEDIA_LOCATION};
                            requestPermissions(permissionNames, 1);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            String[] permissionNames = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION};
                            requestPermissions(permissionNames, 1);
                        } else {
                            String[] permissionNames = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            requestPermissions(permissionNames, 1);
                        }
                    } else {
                        // When no rationale is due, an OK message is shown and the permission
                        // request is made after it is dismissed.
                        MessageDialog dialog = MessageDialog.newInstance(null, getString(R.string.request_permission_message_storage), getString(R.string.ok), null, false);
                        // The request runs whatever result value the dialog reports, so any way of
                        // closing it through the listener leads to the system prompt.
                        dialog.setListener(new MessageDialog.DialogListener() {
                            @Override
                            public void onResult(int result) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    requestPermissions(new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_MEDIA_LOCATION}, 1);
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION}, 1);
                                } else {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                }
                            }
                        });
                        dialog.show(getParentFragmentManager(), null);
                    }
                } else {
                    // Every permission is already granted; any exception from starting the
                    // activity is printed and swallowed so the click does not crash the app.
                    try {
                        final Intent localTopActivityIntent = new Intent(getActivity(), LocalTopActivity.class);
                        startActivity(localTopActivityIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Closes the options menu and pops the parent back stack. reload() posts it with TIMEOUT, and
     * a successful account resume posts it too; onPause and reload() remove it.
     */
    private final Runnable mFinisher = new Runnable() {
        @Override
        public void run() {
            getActivity().closeOptionsMenu();

            FragmentManager fm = getParentFragmentManager();
            fm.popBackStack();
        }
    };

    private void setActionbarTitle(ActionBar actionBar) {
        // Within the mask (custom, title, up, home) this turns on custom, up and home and turns
        // off the standard title, so the custom title layout replaces it.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setCustomView(R.layout.home_title_menu);
        final Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        // Clears the toolbar's content insets so the custom title view starts at the toolbar's
        // left edge.
        parent.setContentInsetsAbsolute(0, 0);

        // The title reads the settings label, and tapping it opens SettingsActivity or
        // NotLoginSettingsActivity depending on whether login is needed.
        setTitleEvent(actionBar, R.string.settings, !FragmentUtil.shouldLogin() ? SettingsActivity.class : NotLoginSettingsActivity.class);
    }

    /**
     * Puts the string resource into the custom title view and, on tap, hides the host's action bar
     * before starting the sending activity.
     */
    private void setTitleEvent(final ActionBar actionBar, final int index, final Class sending) {
        final TextView title = actionBar.getCustomView().findViewById(R.id.home_title_menu);
        title.setText(index);

        actionBar.getCustomView().findViewById(R.id.home_title_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sending == SettingsActivity.class || sending != NewAccountPlanActivity.class) {
                }
                // Hide the action bar of the host activity
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                startActivity(new Intent(getActivity(), sending));
            }
        });
    }

    /**
     * Without an AlbumItemGroup, labels and counts are switched between the login-needed and
     * logged-in layouts. In the logged-in case the my-photo count comes from a valid cached
     * all-items album, or else from an AllItemsTask. With an AlbumItemGroup, the count is shown at
     * once and refreshed through RequestDispatcher.
     */
    private void setItemCount(final int id, final MediaObject group) {
        final boolean isLoggedIn = FragmentUtil.shouldLogin();

        if (group == null || !(group instanceof AlbumItemGroup)) {
            if (isLoggedIn) {
                final TextView myPhotoLabel = getView().findViewById(R.id.myphoto_label);
                myPhotoLabel.setVisibility(View.GONE);
                final TextView newAccountLabel = getView().findViewById(R.id.gallery_label);
                newAccountLabel.setVisibility(View.GONE);
                final TextView myPhotoCount = getView().findViewById(R.id.myphoto_count);
                myPhotoCount.setVisibility(View.GONE);
                final TextView galleryCount = getView().findViewById(R.id.gallery_count);
                galleryCount.setVisibility(View.GONE);

                // Display label when not logged in
                // for My Photos
                final TextView myPhotoLogin = getView().findViewById(R.id.myphoto_login);
                myPhotoLogin.setVisibility(View.VISIBLE);
                // For Gallery
                final TextView galleryNewAccount = getView().findViewById(R.id.gallery_new_account);
                galleryNewAccount.setVisibility(View.VISIBLE);
            } else {
                // For My Photos
                final TextView myPhotoLabel = getView().findViewById(R.id.myphoto_label);
                myPhotoLabel.setVisibility(View.VISIBLE);
                // Gallery
                final TextView newAccountLabel = getView().findViewById(R.id.gallery_label);
                newAccountLabel.setVisibility(View.VISIBLE);
                // For My Photos
                final TextView myPhotoCount = getView().findViewById(R.id.myphoto_count);
                myPhotoCount.setVisibility(View.VISIBLE);
                // Gallery
                final TextView galleryCount = getView().findViewById(R.id.gallery_count);
                galleryCount.setVisibility(View.VISIBLE);

                // Hide the description when logged in
                // My Photos
                final TextView myPhotoLogin = getView().findViewById(R.id.myphoto_login);
                myPhotoLogin.setVisibility(View.GONE);
                // Gallery
                final TextView galleryNewAccount = getView().findViewById(R.id.gallery_new_account);
                galleryNewAccount.setVisibility(View.GONE);

                GroupAlbum groupAlbum = DataCache.getCacheStore().getGroupAlbum(AlbumList.ItemKind.AllItemList.getValue());
                // A cached album is used only when its valid flag is 1; otherwise the count is
                // fetched again.
                if (groupAlbum != null && groupAlbum.getValidFlg() == 1) {
                    final TextView myphotoCount = getView().findViewById(R.id.myphoto_count);
                    myphotoCount.setText(String.valueOf(groupAlbum.getItemCount()));
                } else {
                    final ApiTask task = new AllItemsTask();
                    task.setCallback(new ApiTask.Callback() {
                        @Override
                        public void onResult(final ApiResult.ResultCode result, final String resultCode, final NisAPIResponse data) {
                            if (result.equals(ApiResult.ResultCode.SUCCESS)) {
                                // On success with this result code the album is read from the
                                // cache store again and its count shown, or 0 if it is absent. Any
                                // other result code shows 0, and a non-success result shows the
                                // error dialog instead.
                                if (resultCode.equals("NSSCS00001")) {
                                    final GroupAlbum groupAlbum = DataCache.getCacheStore().getGroupAlbum(AlbumList.ItemKind.AllItemList.getValue());
                                    if (groupAlbum != null) {
                                        final TextView myphotoCount = getView().findViewById(R.id.myphoto_count);
                                        myphotoCount.setText(String.valueOf(groupAlbum.getItemCount()));
                                    } else {
                                        final TextView myphotoCount = getView().findViewById(R.id.myphoto_count);
                                        myphotoCount.setText(String.valueOf(0));
                                    }
                                } else {
                                    final TextView myphotoCount = getView().findViewById(R.id.myphoto_count);
                                    myphotoCount.setText(String.valueOf(0));
                                }
                            } else {
                                ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), result);
                            }
                        }
                    });
                    ApiTask.enqueue(task);
                }
            }

            return;
        }

        // The count is shown at once from the group passed in; for a group that is not deleted,
        // fresh info is then requested and arrives in onGetItemGroupInfoEnd.
        showItemCount((TextView) getView().findViewById(id), group);

        if (!group.isDeleted()) {
            RequestDispatcher.getInstance().getItemGroupInfo(null, group, this);
        }
    }

    private void setUploadedPhotosNumber() {
        final TextView myphotoCount = getView().findViewById(R.id.myphoto_count);
        // The long count from the cache store is narrowed to int for display.
        final int uploadedCount = (int) DataCache.getCacheStore().countItems();
        myphotoCount.setText(String.valueOf(uploadedCount));
    }

    @Override
    public void onGetItemGroupInfoEnd(RequestDispatcher sender, MediaObject parent, MediaObject self, int tag) {
        // Only a group whose flags equal 131073 updates a count, and only the gallery count, and
        // only when login is not needed.
        if (self.getFlags() == 131073) {
            boolean isLoggedIn = FragmentUtil.shouldLogin();

            if (!isLoggedIn) {
                showItemCount((TextView) getView().findViewById(R.id.gallery_count), self);
            }
        }
    }

    /**
     * The number shown is the group's getWidthValue().
     */
    private void showItemCount(final TextView itemCountView, final MediaObject group) {
        // When there are no items on the album list data
        itemCountView.setText(String.valueOf((group != null) ? group.getWidthValue() : 0));
    }

    public void updateItemCountIfNeeded() {
        // Returns early when the view is not yet created or already destroyed, since setItemCount
        // reads views through getView().
        if (getView() == null) {
            return;
        }

        // Same count refresh as in reload(), without touching the action bar, the menu or the
        // finisher.
        final boolean isLoggedIn = FragmentUtil.shouldLogin();
        MediaObject imeMg = null;
        if (!isLoggedIn) {
            imeMg = DataCache.getAllItems();
        }
        setItemCount(R.id.myphoto_count, imeMg);
        if (!isLoggedIn) {
            setItemCount(R.id.gallery_count, DataCache.getLocalAllItems());
        }
    }

    private final Runnable mDismissDialog = new Runnable() {
        @Override
        public void run() {
            // Posted one second after the notice fetch starts, as a fallback dismissal of the
            // progress dialog.
            ProgressDialog.dismissDialog(getParentFragmentManager());
        }
    };

    private boolean shouldShowReactiveAccountDialog() {
        // The member info's item delete flag equal to "1" selects the reactivate-account path in
        // reload(), onPrepareOptionsMenu and the notice callback.
        return DataCache.getMemberInfo().getItemDelFlg().equals("1");
    }

    @Override
    public void onReactiveAccountListener(ReactiveAccountDialogFragment reactiveAccountDialogFragment, int handlerCode) {
        // Runs when the user confirms reactivation: a progress dialog covers ResumeAccountTask. On
        // success the 30-second finisher is posted, the same delay as TIMEOUT. On failure an error
        // dialog opens whose retry comes back through onReactiveAccountError.
        ProgressDialog.newInstance().show(getParentFragmentManager(), "TAG_PROGRESS");

        ResumeAccountTask task = new ResumeAccountTask();
        task.setListener(new ResumeAccountTask.ResumeAccountListener() {
            @Override
            public void onResult(ApiResult.ResultCode resultCode) {
                switch (resultCode) {
                    case SUCCESS:
                        ProgressDialog.dismissDialog(getParentFragmentManager());
                        mHandler.postDelayed(mFinisher, 30 * SEC);
                        break;

                    default:
                        ProgressDialog.dismissDialog(getParentFragmentManager());
                        ReactiveAccountErrorDialogFragment.newInstance(HomeMenuFragment.this, 0x21).show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
                        break;
                }
            }
        });
        task.execute();
    }

    @Override
    public void onReactiveAccountError(ReactiveAccountErrorDialogFragment reactiveAccountErrorDialogFragment, int handlerCode) {
        // Shows again the instance that reload() created, so the user can retry the reactivation.
        reactiveAccountDialogFragment.show(getParentFragmentManager(), "TAG_KEEP_ACTION_MODE");
    }
}
