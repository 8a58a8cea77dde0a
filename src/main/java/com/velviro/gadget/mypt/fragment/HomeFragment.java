/*
 * Runs the home screen: it hosts a slide-show child and a touch-button child, and swaps a menu
 * child over the touch button on the child back stack. onCreate restores saved flags and may start
 * the upload/download service for pending records. onResume checks media or storage permissions,
 * then either requests them, shows an explanation dialog, or goes on to showReminderToLogin and
 * startHomeScreen. Those two can force a logout, delete data once, and open login once for a new
 * account. The children call back through the listener methods to keep their start, stop and pause
 * states in step, and a non-null mMenuFragment means the menu is showing.
 */
package com.velviro.gadget.mypt.fragment;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.HomeActivity;
import com.velviro.gadget.mypt.activity.LoginActivity;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialog;
import com.velviro.gadget.mypt.fragment.dialog.ReminderToLoginDialogFragment;
import com.velviro.gadget.mypt.service.UploadDownloadService;

import java.util.List;

import app.broadcast.UploadReceiver;

import api.nis.RequestDispatcher;

import app.util2.UploadServiceHelper;

import app.model2.TransferRecord;
import app.model2.UserInfo;

public class HomeFragment
		extends
		AbstractLoginFragment
		implements
		RequestDispatcher.DeleteDataListener, HomeSlideShowFragment.Listener, HomeTouchButtonFragment.Listener, OnBackPressedListener {

	/**
	 * Passed with the Android 10 to 12 request through checkPermission; the pre-Android-10 request
	 * uses code 1, which is the only code onRequestPermissionsResult handles.
	 */
	private final int REQUEST_CODE = 1000;

	/* ---- */
	// Arguments

	private static final String ARGUMENT_DISPLAY_MENU = "ARGUMENT_DISPLAY_MENU";
	/**
	 * When true, startHomeScreen stops the upload service and deletes data, but only once per
	 * saved state because of mDataDeleted.
	 */
	private static final String ARGUMENT_DELETE_DATA = "ARGUMENT_DELETE_DATA";
	/**
	 * When true, startHomeScreen opens LoginActivity in mode 1, once, guarded by
	 * mNewAccountLoginStarted.
	 */
	private static final String ARGUMENT_NEW_ACCOUNT = "ARGUMENT_NEW_ACCOUNT";

	/* ---- */
	// Saved instance state keys

	private static final String KEY_DATA_DELETED = "KEY_DATA_DELETED";
	private static final String KEY_NEW_ACCOUNT_LOGIN_STARTED = "KEY_NEW_ACCOUNT_LOGIN_STARTED";

	/**
	 * Bundle keys under which onSaveInstanceState stores the child fragments so onCreateView can
	 * look them up again after recreation.
	 */
	private static final String FRAGMENT_SLIDE_SHOW = "FRAGMENT_SLIDE_SHOW";
	private static final String FRAGMENT_TOUCH_BUTTON = "FRAGMENT_TOUCH_BUTTON";
	private static final String FRAGMENT_MENU = "FRAGMENT_MENU";

	/* ---- */
	// Variables

	private boolean mDataDeleted;
	/**
	 * Saved with the instance state so a recreated fragment does not launch the new-account login
	 * a second time.
	 */
	private boolean mNewAccountLoginStarted;
	/** パーミッション確認 */
	private boolean permissionFlg;
	/** ダイアログ表示チェック */
	private boolean permissionDialogFlg;
	/**
	 * Created at most once per instance, so repeated onResume calls while permission is missing do
	 * not stack dialogs.
	 */
	private MessageDialog messageDialog;

	/* ---- */
	// Child fragments

	private HomeSlideShowFragment mSlideShowFragment;
	private HomeTouchButtonFragment mTouchButtonFragment;
	/**
	 * Non-null only while the menu replaces the touch button; onPause, startHomeScreen and the
	 * slide-show callbacks branch on this.
	 */
	private HomeMenuFragment mMenuFragment;

	/* ---- */
	// Back stack change listener

	private final FragmentManager.OnBackStackChangedListener onBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
		@Override
		public void onBackStackChanged() {
			// An empty back stack means the menu was popped, so the touch button and slide show
			// resume and the menu reference is cleared.
			if (getChildFragmentManager().getBackStackEntryCount() == 0) {
				mTouchButtonFragment.prepare();
				mSlideShowFragment.start();
				mMenuFragment = null;
			}
		}
	};

	/* ---- */
	// Delete data

	private void deleteData() {
		RequestDispatcher.getInstance().deleteData(true, true, null, this);
	}

	@Override
	public void onDeleteDataEnd(RequestDispatcher requestDispatcher, boolean deleteCache, boolean state, UserInfo userInfo, int errorCode) {
		// Set whatever state or errorCode reports, so a failed delete is not retried for this
		// saved state.
		mDataDeleted = true;
	}

	/**
	 * Matches by fully qualified class name suffix; the leading dot means
	 * "com.a.XUploadDownloadService" does not match "UploadDownloadService".
	 */
	private boolean isServiceRunning(String shortClassName) {
		ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningServiceInfos = activityManager.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServiceInfos) {
			ComponentName componentName = runningServiceInfo.service;
			String className = componentName.getClassName();
			if (className.endsWith("." + shortClassName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A fresh creation starts with both one-time actions not yet done.
		mDataDeleted = savedInstanceState != null ? savedInstanceState
				.getBoolean(KEY_DATA_DELETED) : false;

		mNewAccountLoginStarted = savedInstanceState != null ? savedInstanceState
				.getBoolean(KEY_NEW_ACCOUNT_LOGIN_STARTED) : false;

		getChildFragmentManager().addOnBackStackChangedListener(
				onBackStackChangedListener);


		// Runs on every onCreate, including recreation after rotation.
		uploadDownloadIfNeeded();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container,
				false);

		// On recreation the child manager has already restored the children, so only their
		// references are fetched back.
		if (savedInstanceState == null) {
			mSlideShowFragment = HomeSlideShowFragment.newInstance();
			mTouchButtonFragment = HomeTouchButtonFragment.newInstance();
			FragmentTransaction fragmentTransaction = getChildFragmentManager()
					.beginTransaction();
			fragmentTransaction.add(R.id.slide_show, mSlideShowFragment);
			fragmentTransaction.add(R.id.menu, mTouchButtonFragment);
			fragmentTransaction.commit();

			// The menu goes on the back stack so Back pops it and the back-stack listener restores
			// the touch button.
			if (getArguments().getBoolean(ARGUMENT_DISPLAY_MENU, false)) {
				mMenuFragment = HomeMenuFragment.newInstance();
				getChildFragmentManager().beginTransaction()
						.replace(R.id.menu, mMenuFragment)
						.addToBackStack(null).commit();
			}
		} else {
			mSlideShowFragment = (HomeSlideShowFragment) getChildFragmentManager()
					.getFragment(savedInstanceState, FRAGMENT_SLIDE_SHOW);
			mTouchButtonFragment = (HomeTouchButtonFragment) getChildFragmentManager()
					.getFragment(savedInstanceState, FRAGMENT_TOUCH_BUTTON);
			mMenuFragment = (HomeMenuFragment) getChildFragmentManager()
					.getFragment(savedInstanceState, FRAGMENT_MENU);
		}

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		getChildFragmentManager().removeOnBackStackChangedListener(
				onBackStackChangedListener);

	}

	@Override
	public void onPause() {
		super.onPause();

		// While the menu shows, onTouchButtonClick has already stopped and paused these children.
		if (mMenuFragment == null) {
			mTouchButtonFragment.stop();
			mSlideShowFragment.pause();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		boolean permissionCheck;


		// Android 13 and later needs both media permissions; permissionCheck becomes true as soon
		// as either is missing.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			String[] permissions = new String[]{"android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_IMAGES"};

			permissionCheck = false;


			for(int i = 0; i < permissions.length; i ++){
				String permission = permissions[i];

				if (PermissionChecker.checkSelfPermission(getActivity(), permission)
						!= PackageManager.PERMISSION_GRANTED) {
					permissionCheck = true;
					break;
				}else{
					permissionCheck = false;
				}

			}

		}else{

			permissionCheck = PermissionChecker.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")
					!= PackageManager.PERMISSION_GRANTED;

		}

		if (permissionCheck && !permissionFlg) {


				boolean tmp = false;

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
				String[] permissions = new String[]{"android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_IMAGES"};

				for(int i = 0; i < permissions.length; i ++){
					String permission = permissions[i];
					// Each pass overwrites tmp, so only the rationale answer for the last
					// permission in the array counts.
					tmp = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission);

				}

			}else{
				tmp = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE");

			}

			// Requests permission only once per instance; on Android 13 and later this branch only
			// sets permissionDialogFlg.
			if (tmp && !permissionDialogFlg) {

				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
						// Requested through the activity, so the result reaches the activity with
						// REQUEST_CODE rather than this fragment's handler.
						checkPermission(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_MEDIA_LOCATION"}, REQUEST_CODE);
					}else{
						requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
					}
				}

				// Held only in the field and not saved, so a recreated fragment may ask again.
				permissionDialogFlg = true;
			} else {
				// Only the OK button, position 0, sets permissionFlg and continues to the home
				// screen; later resumes then skip the permission path.
				if (messageDialog == null) {
					messageDialog = MessageDialog.newInstance(null,
							getString(R.string.request_permission_message_storage), getString(R.string.ok), null, false);
					messageDialog.setListener(new MessageDialog.DialogListener() {

						@Override
						public void onResult(int pos) {
							switch (pos) {
								case 0:
									permissionFlg = true;
									showReminderToLogin();
									startHomeScreen();
									break;
							}
						}
					});
					messageDialog.show(getParentFragmentManager(), null);
				}
			}
		} else {
			// Reached when permission is granted or the user has already gone past the dialog or a
			// denial.
			showReminderToLogin();
			startHomeScreen();

		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case 1:
				// Any denial, or an unexpected result length, sets permissionFlg so the next
				// onResume proceeds without asking.
				if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					permissionFlg = true;
				}

				break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putBoolean(KEY_DATA_DELETED, mDataDeleted);
		savedInstanceState.putBoolean(KEY_NEW_ACCOUNT_LOGIN_STARTED,
				mNewAccountLoginStarted);

		// putFragment skips null children, so with no menu the FRAGMENT_MENU key is absent and
		// getFragment later yields null.
		putFragment(mSlideShowFragment, savedInstanceState, FRAGMENT_SLIDE_SHOW);
		putFragment(mTouchButtonFragment, savedInstanceState,
				FRAGMENT_TOUCH_BUTTON);
		putFragment(mMenuFragment, savedInstanceState, FRAGMENT_MENU);
	}

	/* ---- */

	public static HomeFragment newInstance(boolean displayMenu,
										   boolean deleteData,
										   boolean isNewAccount) {

		Bundle args = new Bundle(3);
		// A new account forces the other two flags on; newInstance(false, false, true) stores true
		// for all three arguments.
		args.putBoolean(ARGUMENT_DISPLAY_MENU, displayMenu || isNewAccount);
		args.putBoolean(ARGUMENT_DELETE_DATA, deleteData || isNewAccount);
		args.putBoolean(ARGUMENT_NEW_ACCOUNT, isNewAccount);

		HomeFragment fragment = new HomeFragment();
		fragment.setArguments(args);

		return fragment;
	}

	private void putFragment(Fragment fragment, Bundle bundle, String key) {
		if (fragment == null) {
			return;
		}

		getChildFragmentManager().putFragment(bundle, key, fragment);
	}

	private boolean shouldLogout() {
		int dataVersion = DataCache.getVersionCode();
		// Runs its check only while the stored version is below 50001 and then stores 50001, so
		// later calls return false. For example, 300 gives true; 430 gives true only with
		// auto-login enabled and already logged in; 460 gives false.
		if (dataVersion < 50001) {
			boolean needLogout;
			if (dataVersion > 0 && dataVersion < 420) {
				needLogout = true;
			} else if (dataVersion < 450
					&& DataCache.getAppSettings().isAutoLoginEnabled()
					&& DataCache.getAccount().isAlreadyLoggedIn()) {
				needLogout = true;
			} else {
				needLogout = false;
			}
			DataCache.setVersionCode(50001);
			return needLogout;
		}
		return false;
	}

	private void showReminderToLogin() {
		// Logs out first, then shows the reminder dialog.
		if (shouldLogout()) {
			FragmentUtil.logout((HomeActivity) getActivity());
			ReminderToLoginDialogFragment.newInstance(this,
					34).show(getParentFragmentManager(),
					"TAG_KEEP_ACTION_MODE");
		}
	}

	private void startHomeScreen() {
		// With the menu showing, the slide show is started and paused at once so it waits behind
		// the menu.
		if (mMenuFragment == null) {
			mTouchButtonFragment.prepare();
			mSlideShowFragment.start();
		} else {
			mSlideShowFragment.start();
			mSlideShowFragment.pause();
		}

		// The upload service is stopped before deleting so it is not running during the delete.
		if (getArguments().getBoolean(ARGUMENT_DELETE_DATA, false)
				&& !mDataDeleted) {
			UploadServiceHelper.stopUploadService();
			deleteData();
		}

		if (getArguments().getBoolean(ARGUMENT_NEW_ACCOUNT, false)
				&& !mNewAccountLoginStarted) {
			startActivity(new Intent(getActivity(), LoginActivity.class)
					.putExtra("EXTRA_MODE", 1));
			mNewAccountLoginStarted = true;
		}
	}

	private void uploadDownloadIfNeeded(){

		// Only when the service is not already running and no login is needed; one start is issued
		// per record whose flag is in the listed set, each carrying that record's id.
		if(isServiceRunning(UploadDownloadService.class.getSimpleName()) == false && !FragmentUtil.shouldLogin()){

			long[] ids = DataCache.getRecordIds();
			for(int i=0; i < ids.length; i++){
				TransferRecord item = DataCache.getRecord(ids[i]);
				if( item.getFlag() == 0 ||
						item.getFlag() == 3 ||
						item.getFlag() == 9 ||
						item.getFlag() == 1 ||
						item.getFlag() == 2 ||
						item.getFlag() == 4

				){

					// Called before each service start, once per matching record.
					UploadReceiver.initController();

					Intent intent = new Intent(getActivity(), UploadDownloadService.class);
					intent.putExtra("EXTRA_ID", ids[i]);
					getActivity().startService(intent);

				}
			}

		}

	}

	@Override
	public void onStart(HomeSlideShowFragment fragment) {
		mTouchButtonFragment.start();

		if (mMenuFragment != null) {
			mMenuFragment.updateItemCountIfNeeded();
		}
	}

	@Override
	public void onStop(HomeSlideShowFragment fragment) {
		mTouchButtonFragment.stop();
	}

	@Override
	public void onTouchButtonClick(HomeTouchButtonFragment fragment) {
		mTouchButtonFragment.stop();
		mSlideShowFragment.pause();
		mMenuFragment = HomeMenuFragment.newInstance();
		getChildFragmentManager().beginTransaction()
				.replace(R.id.menu, mMenuFragment).addToBackStack(null)
				.commit();
	}

	@Override
	public boolean onBackPressed() {
		if (getChildFragmentManager().getBackStackEntryCount() == 0) {
			return false;
		}
		getChildFragmentManager().popBackStack();
		return true;
	}

	/**
	 * 再ログイン
	 */
	public void relogin() {
		// Only for a logged-in user; it reuses the stored session data and auth token as the login
		// pair.
		if (FragmentUtil.shouldLogin() == false){
			setReloginFlg();
			super.loginFromHome(DataCache.getNisSession().getData(), DataCache.getAccount().getAuthToken());
		}
	}

	public void startAutoLogin(String id, String password){
		super.loginFromHome(id, password);
	}

	public void startNcasAutoLogin(String id, String password){
		super.login(id, password);
	}

	@Override
	protected void loginSucceeAfter() {
		if (mMenuFragment != null) {
			mMenuFragment.reload();
		}
	}

	public void logoutForAlreadyLoginAccount() {
		FragmentUtil.logout(getActivity());
	}

	/**
	 * True when FragmentUtil reports that no login is needed.
	 */
	public boolean isAlreadyLoginIn() {
		return FragmentUtil.shouldLogin() == false;
	}

	public void checkPermission(String[] permissions, int requestCode) {
		ActivityCompat.requestPermissions(getActivity(), permissions, requestCode);
	}

}
