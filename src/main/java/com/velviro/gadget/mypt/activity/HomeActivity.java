/*
 * Entry screen that checks the terms version, hosts HomeFragment and runs startup work. A fresh
 * start (no saved state) registers a device UUID when none is cached, resets the last browse state
 * and clears the logged-in flag when auto-login is off. Permissions are requested by SDK level.
 * Each resume runs a remote update-status check through an Rx subscription, which may lead to a
 * Play Core update query and a dialog, and then handles VIEW deep links that start auto-login on
 * the fragment. onNewIntent stores the new Intent so the next resume sees it.
 */
package com.velviro.gadget.mypt.activity;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.AppLaunchChecker;

import net.ellazo.DeviceUuidCallback;
import net.ellazo.UpdateStatusChecker;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.ga.GetDeciceUuid;
import com.velviro.gadget.mypt.fragment.FragmentUtil;
import com.velviro.gadget.mypt.fragment.HomeFragment;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialog;

import app.model2.AuthPreferences;
import app.model2.BrowseState;

import rx.Subscriber;

import app.model.ApiResult;

import rx.schedulers.Schedulers;

import rx.subscriptions.CompositeSubscription;

import androidx.core.content.ContextCompat;

import api.task.DeviceUuidTask;

public class HomeActivity extends AppCompatActivity {
	/**
	 * Shared by the permission request in onCreate and the case 1000 branch of
	 * onRequestPermissionsResult; changing one without the other stops the result toasts.
	 */
	private final int requestCode = 1000;

	private HomeFragment homeFragment;
	/**
	 * Holds whichever of the offline or update dialogs was shown last; showOfflineDialog dismisses
	 * it before replacing it so two offline dialogs do not stack.
	 */
	private MessageDialog dialog;
	/**
	 * Non-null while the relogin dialog is up; it keeps showReloginDialog from opening a second
	 * copy and is reset when button 0 is pressed.
	 */
	private MessageDialog reloginDialog;

	/**
	 * Holds the last value emitted by the status stream. It starts empty, so a stream that
	 * completes without emitting falls into the offline branch of onCompleted.
	 */
	private String versionCheckResult = "";
	/**
	 * Collects the status-check subscriptions so onDestroy can cancel any that are still pending.
	 */
	private CompositeSubscription subscriptions = new CompositeSubscription();

	/**
	 * Only the exact terms version "1.0.0" counts as accepted. Otherwise the agreed flag is
	 * cleared and the terms screen is started in a new task that clears the current one. The false
	 * return keeps onCreate from attaching HomeFragment.
	 */
	private Boolean checkTermsAccepted() {
		if (DataCache.getTermsVersion().equals("1.0.0")) {
			return true;
		}
		DataCache.setTermsAgreed(false);
		Intent termsIntent = new Intent(this, TermsOfServiceActivity.class);
		termsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		termsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		termsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(termsIntent);
        return false;
	}

	/**
	 * Runs only when the terms version is "1.0.0". The fetch runs on the IO scheduler and results
	 * come back on the main-thread executor, so dialogs and the update check run on the UI thread.
	 * onCompleted branches on the stored value: "1" starts the Play update check, "0" does
	 * nothing, and anything else, including no emission, shows the offline dialog, as does an
	 * error.
	 */
	private void checkAppVersion() {
		if (DataCache.getTermsVersion().equals("1.0.0")) {
			subscriptions.add(
				UpdateStatusChecker.fetchUpdateStatus().subscribeOn(Schedulers.io()).observeOn(Schedulers.from(ContextCompat.getMainExecutor(this))).subscribe(
					new Subscriber<String>() {
						@Override
						public void onNext(String updateStatus) {
							versionCheckResult = updateStatus;
						}

						@Override
						public void onError(Throwable e) {
							showOfflineDialog();
						}

						@Override
						public void onCompleted() {
							if (versionCheckResult.equals("1")) {
								checkForUpdate();
							} else if (versionCheckResult.equals("0")) {
								// Do nothing
							} else {
								showOfflineDialog();
							}
						}
					}
				)
			);
		}
	}

	/**
	 * Pressing the button reported as 0 reruns checkAppVersion, which can show this dialog again
	 * if the check fails again.
	 */
	private void showOfflineDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = MessageDialog.newInstance(null, getString(R.string.error_message_offline), getString(R.string.close), null, false);
		dialog.setListener(
			new MessageDialog.DialogListener() {
				@Override
				public void onResult(int button) {
					switch (button) {
						case 0:
							checkAppVersion();
							break;
					}
				}
			}
		);
		dialog.show(getSupportFragmentManager(), null);
	}

	/**
	 * Fetches a device UUID asynchronously. On any result code other than SUCCESS an empty string
	 * is saved, so the cache stays empty and the next fresh start tries again.
	 */
	private void registerDeviceUuid() {
		DeviceUuidTask task = new DeviceUuidTask();
		task.setListener(
			new DeviceUuidCallback() {
				@Override
				public void onResult(final ApiResult.ResultCode code, GetDeciceUuid result) {
					String deviceUuId = "";
					switch (code) {
						case SUCCESS:
							deviceUuId = result.getDeviceUuid();
							break;
						default:
							break;
					}
					DataCache.saveDeviceUuid(deviceUuId);
				}
			}
		);
		task.execute();
	}

	/**
	 * Compares the raw availability codes directly: 3, or 2 when update type 1 is allowed, shows
	 * the store dialog; 1 with an active or connecting network does nothing; every other case,
	 * including 1 with no network, shows the offline dialog. This path overwrites the dialog field
	 * without dismissing the earlier dialog.
	 */
	private void handleUpdateCheck(final AppUpdateManager manager, NetworkInfo activeNetwork, final AppUpdateInfo updateInfo) {
		if (updateInfo.updateAvailability() == 3 || (updateInfo.updateAvailability() == 2 && updateInfo.isUpdateTypeAllowed(1))) {
			dialog = MessageDialog.newInstance(null, getString(R.string.APP_UPDATE_MESSAGE), getString(R.string.STORE_BUTTON), null, false);
			dialog.setListener(
				new MessageDialog.DialogListener() {
					@Override
					public void onResult(int button) {
						switch (button) {
							case 0:
								try {
									// Starts the Play update flow with update type 1 and request
									// code 0, then runs the status check again. If sending the
									// intent fails, the exception is only printed and no dialog
									// follows.
									manager.startUpdateFlowForResult(updateInfo, 1, HomeActivity.this, 0);
									checkAppVersion();
								} catch (IntentSender.SendIntentException e) {
									e.printStackTrace();
								}
								break;
						}
					}
				}
			);
			dialog.show(getSupportFragmentManager(), null);
		} else if (updateInfo.updateAvailability() == 1 && activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
			// Do nothing
		} else {
			showOfflineDialog();
		}
	}

	/**
	 * Handles deep links only for ACTION_VIEW intents that carry data. A URI containing the
	 * auto-login scheme string either logs out an account that is already signed in or passes
	 * mdata and authToken to startAutoLogin. A URI containing the webview-login scheme passes
	 * mdata and neosAuthToken to startNcasAutoLogin. Absent query parameters arrive as null.
	 */
	private void handleIntentUri() {
		Intent intent = getIntent();
		if (intent == null) {
			return;
		}
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri intentData = intent.getData();
			if (intentData == null) {
				return;
			}
			if (intentData.toString().contains(getString(R.string.scheme_auto_login))) {
				if (homeFragment.isAlreadyLoginIn()) {
					homeFragment.logoutForAlreadyLoginAccount();
				} else {
					String mData = intentData.getQueryParameter("mdata");
					String authToken = intentData.getQueryParameter("authToken");
					homeFragment.startAutoLogin(mData, authToken);
				}
			} else if (intentData.toString().contains(getString(R.string.scheme_webview_login))) {
				String mData = intentData.getQueryParameter("mdata");
				String jwt = intentData.getQueryParameter("neosAuthToken");
				homeFragment.startNcasAutoLogin(mData, jwt);
			} else {
				return;
			}
			// Clearing the data marks the link as consumed, so the next onResume does not start
			// the login again; URIs that match neither scheme return early and keep their data.
			intent.setData(null);
		}
	}

	public void requestAppPermissions(String[] requestedPermissions, int requestCode) {
		ActivityCompat.requestPermissions(this, requestedPermissions, requestCode);
	}

	/**
	 * Does nothing below API 26. The group is created before the channel is assigned to it, so the
	 * channel's group id names a group that exists.
	 */
	public void createNotificationChannels() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the NotificationChannel
			String name = getString(R.string.notification_channel_name);
			String channelGroupName = getString(R.string.notification_channel_group_name);
			String channelId = "NIS_Notify_Ch01";
			String groupId = "group_id_01";
			int importance = NotificationManager.IMPORTANCE_LOW;

			NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel(channelId, name, importance);
			NotificationChannelGroup channelGroup = new NotificationChannelGroup(groupId, channelGroupName);
			if (notificationManager != null) {
				notificationManager.createNotificationChannelGroup(channelGroup);
			}
			channel.setGroup(groupId);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);
			}
		}
	}

	/**
	 * Network state is read before the asynchronous query, so handleUpdateCheck sees the
	 * connection as it was when the check began. Only a success listener is attached, so a failed
	 * query shows no dialog.
	 */
	public void checkForUpdate() {
		NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
		appUpdateManager.getAppUpdateInfo().addOnSuccessListener((appUpdateInfo) -> HomeActivity.this.handleUpdateCheck(appUpdateManager, activeNetwork, appUpdateInfo));
    }

	@Override
	public void onBackPressed() {
		if (!homeFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		boolean isAppFirstLaunch = false;
		// Requested before super.onCreate sets up the window, so the home content can draw under
		// the action bar.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		super.onCreate(savedInstanceState);

		// A null bundle means a fresh start rather than a recreation, so these resets and the
		// later relogin do not repeat on rotation.
		if (savedInstanceState == null) {
			isAppFirstLaunch = true;
			if (DataCache.getDeviceUuid().isEmpty()) {
				registerDeviceUuid();
			}
			DataCache.setLastViewInfo(new BrowseState());
			if (!DataCache.getAppSettings().isAutoLoginEnabled()) {
				AuthPreferences prefs = DataCache.getAccount();
				prefs.setAlreadyLoggedIn(false);
				DataCache.setAccount(prefs);
			}
		}

		// API 33 and above also request media read and notification permissions. API 29 to 32
		// request only storage write and media location, and nothing is requested below 29.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			requestAppPermissions(new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.ACCESS_MEDIA_LOCATION,
					Manifest.permission.READ_MEDIA_VIDEO,
					Manifest.permission.READ_MEDIA_IMAGES,
					Manifest.permission.POST_NOTIFICATIONS}, requestCode);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			requestAppPermissions(new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.ACCESS_MEDIA_LOCATION}, requestCode);
		}

		// When the terms check fails, the terms screen has already been started and no fragment or
		// notification channels are set up here.
		if (checkTermsAccepted()) {
			homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);

			if (homeFragment == null) {
				boolean displayMenu = getIntent().getBooleanExtra("EXTRA_DISPLAY_MENU", false);
				boolean deleteData = getIntent().getBooleanExtra("EXTRA_DELETE_DATA", false);
				// Only the exact string "NEW_ACCOUNT" sets the new-launch flag; a missing extra
				// gives false.
				boolean newLaunch = "NEW_ACCOUNT".equals(getIntent().getStringExtra("EXTRA_LAUNCH_TYPE"));
				homeFragment = HomeFragment.newInstance(displayMenu, deleteData, newLaunch);
				getSupportFragmentManager().beginTransaction()
						.add(android.R.id.content, homeFragment)
						.commit();
			}

			// Relogin runs only on a fresh start and only when FragmentUtil.shouldLogin() returns
			// false.
			if (isAppFirstLaunch && !FragmentUtil.shouldLogin()) {
				homeFragment.relogin();
			}

			createNotificationChannels();
		}
		// Until the app is recorded as opened from the launcher, every creation clears the terms
		// flag and passes this launch to AppLaunchChecker to record.
		if (!AppLaunchChecker.hasStartedFromLauncher(this)) {
			DataCache.setTermsAgreed(false);
			AppLaunchChecker.onActivityCreate(this);
		}
	}

	@Override
	public void onDestroy() {
		// Unsubscribing before super.onDestroy stops pending status callbacks from opening dialogs
		// on a destroyed activity.
		subscriptions.unsubscribe();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored Intent lets handleIntentUri in the next onResume read the new deep
		// link rather than the one that first started the activity.
		setIntent(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1000: {
				// Shows one toast per requested permission, pairing each entry in permissions with
				// the grant result at the same index.
				for (int i = 0; i < permissions.length; i++) {
					Toast.makeText(this, grantResults[i] == PackageManager.PERMISSION_GRANTED ? "Added Permission: " + permissions[i] : "Rejected Permission: " + permissions[i], Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both steps run on every resume, so the status check and deep-link handling repeat each
		// time the screen comes back to the foreground.
		checkAppVersion();
		handleIntentUri();
	}

	/**
	 * Logout starts as soon as the dialog is shown, not after the user responds; while
	 * reloginDialog is non-null, later calls do nothing.
	 */
	public void showReloginDialog() {
		if(reloginDialog == null) {
			reloginDialog = MessageDialog.newInstance(null, getString(R.string.error_message_auth_relogin), getString(R.string.ok), null, false);
			reloginDialog.setListener(
					new MessageDialog.DialogListener() {
						@Override
						public void onResult(int button) {
							switch (button) {
								case 0:
									reloginDialog = null;
									break;
								default:
									break;
							}
						}
					}
			);
			reloginDialog.show(getSupportFragmentManager(), null);
			FragmentUtil.logout(this);
		}
	}
}
