/*
 * Hosts TermsOfServiceFragment and, on every resume, fetches a status string from
 * UpdateStatusChecker, then runs a Play Core update check or shows an offline dialog depending on
 * that string. checkTermsStatus fetches on the IO scheduler and delivers results on the main
 * executor. onCompleted branches on the last value received, and "1" leads to checkVersion, which
 * asks AppUpdateManager for update info before handleVersionStatus picks a dialog. Both dialogs
 * share the messageDialog field, and their button re-runs the status check, so the cycle repeats
 * until the state changes. The fragment's button callback moves on to HomeActivity.
 */
package com.velviro.gadget.mypt.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import net.ellazo.UpdateStatusChecker;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.fragment.TermsOfServiceFragment;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialog;

import rx.schedulers.Schedulers;

import androidx.core.content.ContextCompat;

import rx.Subscriber;

import rx.subscriptions.CompositeSubscription;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

public class TermsOfServiceActivity extends AppCompatActivity
    implements TermsOfServiceFragment.OnButtonClickListener {

    /**
     * Holds whichever dialog was created last, offline or update; showOfflineDialog dismisses it
     * before replacing it.
     */
    private MessageDialog messageDialog;
    /**
     * Reset to empty at the start of each check, so a stream that completes without emitting ends
     * in the offline dialog.
     */
    private String termsStatus = "";
    /**
     * Collects the status subscriptions so onDestroy can cancel every pending callback at once.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    private void checkTermsStatus() {
        termsStatus = "";
        // Results are delivered on the main executor because the callbacks show dialogs through
        // the fragment manager.
        subscriptions.add(UpdateStatusChecker.fetchUpdateStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.from(ContextCompat.getMainExecutor(this)))
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onNext(String status) {
                        termsStatus = status;
                    }
                    @Override
                    public void onCompleted() {
                        // Example: an emitted "0" followed by completion leaves termsStatus at "0"
                        // and nothing happens, while no emission leaves "" and opens the offline
                        // dialog.
                        if (termsStatus.equals("1")) {
                            // 通信成功時 -> APPアップデートのバージョンチェック
                            checkVersion();
                        } else if (termsStatus.equals("0")) {
                            // "0" の場合は何もしない
                        } else {
                            // オフライン時ダイアログを表示
                            showOfflineDialog();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // オフライン時ダイアログを表示
                        showOfflineDialog();
                    }
                })
        );
    }

    private void showOfflineDialog() {
        // Once state is saved no dialog can be shown; onResume runs the status check again.
        if (getSupportFragmentManager().isStateSaved()) return;
        if (messageDialog != null) messageDialog.dismiss();
        messageDialog = MessageDialog.newInstance(
                null, //
                getString(R.string.error_message_offline), //
                getString(R.string.close), //
                null, //
                false);
        messageDialog.setListener(new MessageDialog.DialogListener(){
            @Override
            public void onResult(int which_button) {
                // Result 0 starts a fresh status check, so closing this dialog loops back to the
                // fetch.
                if (which_button == 0) {
                    // 利用規約の状況を再確認
                    checkTermsStatus();
                }
            }
        });
        messageDialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Chooses the store dialog, the offline dialog or nothing. Example: availability 2 with type 1
     * not allowed fails the first test, then availability != 1 shows the offline dialog.
     * Availability 1 with a connected or connecting network shows nothing.
     */
    private void handleVersionStatus(AppUpdateManager appUpdateManager, NetworkInfo networkInfo,
                                     AppUpdateInfo appUpdateInfo) {
        // These are Play Core constants: 3 is a developer-triggered update in progress, 2 an
        // available update, and type 1 the immediate flow, which must be allowed in case 2.
        if ((appUpdateInfo.updateAvailability() == 3) || //
                (appUpdateInfo.updateAvailability() == 2) && //
                        appUpdateInfo.isUpdateTypeAllowed(1)) {
            // アップデートが必要な場合はストアへ誘導するダイアログを表示
            messageDialog = MessageDialog.newInstance(
                    null, //
                    getString(R.string.APP_UPDATE_MESSAGE), //
                    getString(R.string.STORE_BUTTON), //
                    null, //
                    false);
            messageDialog.setListener(new MessageDialog.DialogListener(){
                @Override
                public void onResult(int which_button) {
                    if (which_button == 0) {
                        try {
                            // The status check runs again after the update flow starts, or
                            // after startUpdateFlow throws.
                            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, 1, TermsOfServiceActivity.this, 0);
                            checkTermsStatus();
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                            checkTermsStatus();
                        }
                    }
                }
            });
            messageDialog.show(getSupportFragmentManager(), null);
        } else if ((appUpdateInfo.updateAvailability() != 1) || (networkInfo == null)
                || (!networkInfo.isConnectedOrConnecting())) {
            // オフライン時ダイアログを表示
            showOfflineDialog();
        }
    }

    public void checkVersion() {
        final ConnectivityManager cm
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network state is read once, before the asynchronous query, and handleVersionStatus
        // judges that snapshot.
        final NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
        // Only a success listener is attached, so a failed update-info request ends the flow
        // without a dialog.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> handleVersionStatus(appUpdateManager,
                networkInfo, appUpdateInfo));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClickButton() {
        // ホーム画面に遷移する
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        // Finishing keeps Back on the home screen from returning here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is added, so this precedes the fragment
        // transaction.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        // After recreation the fragment manager restores the existing fragment, and adding again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, TermsOfServiceFragment.newInstance(), null)
                    .commit();
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling stops a late status result from opening a dialog on a destroyed activity.
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // The status check therefore repeats each time the screen returns to the foreground,
        // including after the update flow.
        super.onResume();

        // 利用規約の状況を確認
        checkTermsStatus();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }
}
