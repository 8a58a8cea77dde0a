/*
 * Runs a chained asynchronous login for subclass fragments: after cached maintenance and
 * connectivity checks it shows a progress dialog, logs in through RequestDispatcher, loads the
 * profile, checks terms agreement, then fetches user info and item group info before marking the
 * cached account as logged in. Most steps start the next from a callback, so fields such as mdata,
 * authToken, userId and the two flags carry state between them. When the profile's address differs
 * from the stored email, cached data is wiped and the saved session and list objects are put back.
 * Failures dismiss the progress dialog and show a dialog picked by autoLoginFlg and reloginFlg;
 * subclasses start with login or loginFromHome and get success through loginSucceeAfter.
 */
package com.velviro.gadget.mypt.fragment;

import android.content.Intent;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.HomeActivity;
import com.velviro.gadget.mypt.activity.UploaderActivity;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.ga.GetMemberInfo;
import com.velviro.gadget.mypt.dto.ga.GetProfile;
import com.velviro.gadget.mypt.fragment.dialog.AutoCloseDialog;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.ProgressDialog;
import com.velviro.gadget.mypt.fragment.dialog.ProgressDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.ReactiveAccountDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.ReactiveAccountErrorDialogFragment;

import api.nis.RequestDispatcher;

import api.task.ProfileTask;
import api.task.ResumeAccountTask;

import app.model.ApiResult;

import app.model2.AccountInfo;
import app.model2.AuthPreferences;
import app.model2.AuthSession;
import app.model2.MaintenanceInfo;
import app.model2.MediaObject;
import app.model2.OpenSessionInfo;
import app.model2.UserInfo;

import app.util2.ErrorDialogs;
import app.util2.UploadServiceHelper;
import app.util2.UrlFactory;

import app.broadcast.ConnectivityReceiver;

/**
 * Dialog answers come back through onDialogResult and onReactiveAccountListener, and the fragment
 * itself is the RequestDispatcher.Listener that onPause unregisters.
 */
public abstract class AbstractLoginFragment extends Fragment
        implements RequestDispatcher.Listener,
        MessageDialogFragment.OnDialogResultListener,
        ReactiveAccountDialogFragment.OnReactiveAccountListener {

    /**
     * Request codes handed to MessageDialogFragment and matched again in onDialogResult, so the
     * three values must stay distinct.
     */
    private static final int REQUEST_AGREED_NEW_TERM = 100;
    private static final int REQUEST_AGREED_NEW_TERM_LOGIN_DISAGREE = 101;
    private static final int REQUEST_PROCEDURE_ID_INTEGRATE = 102;

    /**
     * Assigned from the profile's mail address when the profile loads; isSameAccount compares it
     * and onLoginSucceeded writes it into the cached account.
     */
    private String userId;
    private String password;
    /**
     * Loaded in onCreate and replaced by logout, updateAccountInfo, deleteData and
     * onLoginSucceeded; it is protected so subclasses can read the current account.
     */
    protected AuthPreferences accountInfo;
    /**
     * These snapshot fields are filled just before the wipe in deleteData and written back to
     * DataCache in its callback.
     */
    private MaintenanceInfo maintenanceInfo;
    private OpenSessionInfo openSessionInfo;
    private AuthSession nisSessionInfo;
    private AccountInfo uaMemberInfo;
    private UserInfo userInfo;
    private MediaObject allFolders;
    private MediaObject allAlbums;
    private MediaObject allItems;
    private GetMemberInfo getMemberInfo;
    private GetProfile getProfile;

    /**
     * Set only through setReloginFlg; while true, failures show a relogin dialog or a coded error
     * dialog instead of the short auto-closing auth message, and it is reset in onLoginSucceeded
     * and in several failure branches.
     */
    private boolean reloginFlg;
    /**
     * True after loginFromHome, which sends taskManagerLogin to RequestDispatcher.login; false
     * after login, which sends it to reLogin. It also decides the error style in later steps and
     * whether the ID-integration dialog resumes the chain.
     */
    private boolean autoLoginFlg;
    private String mdata;
    private String authToken;
    /**
     * Null whenever no login progress dialog is showing; dismissProgressDialog relies on this.
     */
    private ProgressDialogFragment progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loading the account here gives isSameAccount a stored email to compare against even
        // before any later refresh.
        accountInfo = DataCache.getAccount();
    }

    protected void loginSucceeAfter() {
    }

    /**
     * Starts the chain without changing reloginFlg, so a subclass that wants relogin handling must
     * call setReloginFlg first.
     */
    protected void login(String mdata, String token) {

        MaintenanceInfo maintenance = DataCache.getMaintenanceInfo();
        // Both early exits happen before the progress dialog is shown or mdata and the token are
        // stored, so nothing needs undoing; code -9 covers the cached maintenance case and -2 the
        // missing network.
        if (maintenance.isUnderMaintenance()) {
            // メンテ中の場合、エラー表示
            ErrorDialogs.showApiErrorDialog(this, -9, 0, true); // TODO 負の数大丈夫？

        } else if (!ConnectivityReceiver.isConnected()) {
            // ネットワークにつながってない場合、エラー表示
            ErrorDialogs.showApiErrorDialog(this, -2, 0, true); // TODO 負の数大丈夫？

        } else {
            // Shown before any request so that every later failure branch has a dialog to dismiss.
            progressDialog = ProgressDialogFragment.newInstance(this, 0);
            progressDialog.show(getParentFragmentManager(), null);

            this.mdata = mdata;
            this.authToken = token;
            // False routes taskManagerLogin to reLogin and to the reLogin failure handling.
            autoLoginFlg = false;

            // When the cached info reports isMaintenanceActive as false, fresh info is fetched
            // first and its callback checks maintenance again before logging in.
            if(!maintenance.isMaintenanceActive()) {
                // メンテ情報取得後
                // CP・NISログイン
                getMaintenanceInfo();
            } else {
                // CP・NISログイン
                taskManagerLogin();
            }
        }
    }

    /**
     * Same sequence as login except autoLoginFlg is true, which selects RequestDispatcher.login
     * and, while reloginFlg is false, the auto-closing auth message on failure.
     */
    protected void loginFromHome(String mdata, String token) {
        MaintenanceInfo maintenance = DataCache.getMaintenanceInfo();
        if (maintenance.isUnderMaintenance()) {
            ErrorDialogs.showApiErrorDialog(this, -9, 0, true);
        } else if (!ConnectivityReceiver.isConnected()) {
            ErrorDialogs.showApiErrorDialog(this, -2, 0, true);
        } else {
            progressDialog = ProgressDialogFragment.newInstance(this, 0);
            progressDialog.show(getParentFragmentManager(), null);

            this.mdata = mdata;
            this.authToken = token;
            autoLoginFlg = true;

            if(!maintenance.isMaintenanceActive()) {
                getMaintenanceInfo();
            } else {
                taskManagerLogin();
            }
        }
    }

    private void getMaintenanceInfo() {
        // The callback ignores its code argument; the decision rests only on the maintenance info
        // re-read from DataCache.
        RequestDispatcher.getInstance().getMaintenanceInfo(new RequestDispatcher.MaintenanceInfoListener() {
            @Override
            public void onGetMaintenanceInfoEnd(RequestDispatcher requestDispatcher, int code) {
                // Read again because the fetch above updates the cached maintenance info.
                if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                    // The progress dialog opened by login or loginFromHome is still showing here,
                    // so it is closed before the error dialog.
                    dismissProgressDialog();
                    ErrorDialogs.showApiErrorDialog(AbstractLoginFragment.this, -9, 0, false); // TODO 負の数大丈夫？
                } else {
                    taskManagerLogin();
                }
            }
        });
    }

    /**
     * CP、NISにログイン
     */
    private void taskManagerLogin() {
        // Both branches handle a loaded profile with identical code and differ only in the login
        // call and in how a failed login is reported, so a change to profile handling must be made
        // in both.
        if(autoLoginFlg) {
            RequestDispatcher.getInstance().login(mdata, authToken, new RequestDispatcher.LoginListener() {
                @Override
                public void onLoginEnd(RequestDispatcher requestDispatcher, int resultCode) {
                    // A result code of 0 means the login call succeeded and the profile is loaded
                    // next.
                    if (resultCode == 0) {
                        System.out.println("GetProfile");
                        ProfileTask profileTask = new ProfileTask();
                        profileTask.setListener(new ProfileTask.ProfileListener() {
                            @Override
                            public void onResult(ApiResult.ResultCode resultCode, GetProfile nisProfile) {
                                switch (resultCode) {
                                    case SUCCESS:
                                        // userId must be set before accountInfoCheck, because the
                                        // later isSameAccount and onLoginSucceeded both read it.
                                        userId = nisProfile.getMailAddress();
                                        // The cached member objects are read, updated from the
                                        // profile and written back together with the profile
                                        // before the terms check.
                                        getMemberInfo = DataCache.getMemberInfo();
                                        uaMemberInfo = DataCache.getUaMemberInfo();

                                        getMemberInfo.setItemDelFlg(nisProfile.getItemDelFlg());
                                        uaMemberInfo.setUserId(nisProfile.getFnUserId());
                                        uaMemberInfo.setNickname(nisProfile.getNickname());
                                        uaMemberInfo.setCountry(nisProfile.getCountry());
                                        uaMemberInfo.setLanguage(nisProfile.getLanguage());
                                        uaMemberInfo.setAccountType(nisProfile.getAccountType());
                                        // "1".equals is null-safe: a flag of "1" gives true, while
                                        // "0", any other value or null gives false and makes
                                        // accountInfoCheck log out.
                                        uaMemberInfo.setTermsAgreed("1".equals(nisProfile.getTermsAgreeFlg()));

                                        DataCache.setMemberInfo(getMemberInfo);
                                        DataCache.setUaMemberInfo(uaMemberInfo);
                                        DataCache.setProfile(nisProfile);
                                        // Must run after setTermsAgreed above, because
                                        // accountInfoCheck reads the uaMemberInfo field set in
                                        // this branch.
                                        accountInfoCheck(nisProfile);
                                        break;

                                    default:
                                        dismissProgressDialog();
                                        // The flag is cleared before any dialog opens, so the next
                                        // attempt starts without relogin handling; an invalid
                                        // session token on HomeActivity opens its relogin dialog,
                                        // and any other code gets a dialog matched to the result
                                        // type.
                                        if (reloginFlg) {
                                            reloginFlg = false;
                                            if (resultCode == ApiResult.ResultCode.ERROR_NIS_API_INV_SESSION_TOKEN && getActivity() instanceof HomeActivity) {
                                                ((HomeActivity) getActivity()).showReloginDialog();
                                            } else {
                                                ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), resultCode);
                                            }

                                        } else {
                                            // Without relogin handling every profile failure gets
                                            // the same auto-closing auth message, whatever the
                                            // code.
                                            AutoCloseDialog.newInstance(getString(R.string.error_message_auth)).show(getParentFragmentManager(), null);
                                        }
                                        break;
                                }
                            }
                        });
                        // The chain continues only from onResult above; nothing after execute
                        // depends on the profile.
                        profileTask.execute();

                    } else {
                        dismissProgressDialog();
                        if (reloginFlg) {
                            reloginFlg = false;
                            // Code 108 and any code ErrorDialogs.isRecoverableCode accepts are
                            // handled alike: HomeActivity shows its relogin dialog, and otherwise
                            // the stores are cleared by logout. Recoverable codes get this only on
                            // HomeActivity or UploaderActivity; every other code gets the generic
                            // API error dialog.
                            if(resultCode==108) {
                                if(getActivity() instanceof HomeActivity){
                                    ((HomeActivity) getActivity()).showReloginDialog();
                                } else {
                                    logout();
                                }
                            } else if(ErrorDialogs.isRecoverableCode(resultCode) && (getActivity() instanceof HomeActivity || getActivity() instanceof UploaderActivity)) {
                                if(getActivity() instanceof HomeActivity) {
                                    ((HomeActivity)getActivity()).showReloginDialog();
                                } else {
                                    logout();
                                }
                            } else {
                                ErrorDialogs.showApiErrorDialog(AbstractLoginFragment.this, resultCode, 0, true);
                            }

                        } else {
                            AutoCloseDialog.newInstance(getString(R.string.error_message_auth)).show(getParentFragmentManager(), null);
                        }
                    }
                }
            });

        } else {
            // The reLogin path used by login shares the profile handling above, but its failure
            // branch ignores reloginFlg.
            RequestDispatcher.getInstance().reLogin(mdata, authToken, new RequestDispatcher.LoginListener() {
                @Override
                public void onLoginEnd(RequestDispatcher requestDispatcher, int resultCode) {
                    if (resultCode == 0) {
                        ProfileTask profileTask = new ProfileTask();
                        profileTask.setListener(new ProfileTask.ProfileListener() {
                            @Override
                            public void onResult(ApiResult.ResultCode resultCode, GetProfile nisProfile) {
                                switch (resultCode) {
                                    case SUCCESS:
                                        userId = nisProfile.getMailAddress();
                                        getMemberInfo = DataCache.getMemberInfo();
                                        uaMemberInfo = DataCache.getUaMemberInfo();

                                        getMemberInfo.setItemDelFlg(nisProfile.getItemDelFlg());
                                        uaMemberInfo.setUserId(nisProfile.getFnUserId());
                                        uaMemberInfo.setNickname(nisProfile.getNickname());
                                        uaMemberInfo.setCountry(nisProfile.getCountry());
                                        uaMemberInfo.setLanguage(nisProfile.getLanguage());
                                        uaMemberInfo.setAccountType(nisProfile.getAccountType());
                                        uaMemberInfo.setTermsAgreed("1".equals(nisProfile.getTermsAgreeFlg()));

                                        DataCache.setMemberInfo(getMemberInfo);
                                        DataCache.setUaMemberInfo(uaMemberInfo);
                                        DataCache.setProfile(nisProfile);
                                        accountInfoCheck(nisProfile);
                                        break;

                                    default:
                                        dismissProgressDialog();
                                        if (reloginFlg) {
                                            reloginFlg = false;
                                            if (resultCode == ApiResult.ResultCode.ERROR_NIS_API_INV_SESSION_TOKEN && getActivity() instanceof HomeActivity) {
                                                ((HomeActivity) getActivity()).showReloginDialog();
                                            } else {
                                                ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), resultCode);
                                            }

                                        } else {
                                            AutoCloseDialog.newInstance(getString(R.string.error_message_auth)).show(getParentFragmentManager(), null);
                                        }
                                        break;
                                }
                            }
                        });
                        profileTask.execute();

                    } else {
                        dismissProgressDialog();
                        // Codes 16 and 108 pass false as the last argument and all other codes
                        // pass true; reloginFlg is neither read nor cleared here.
                        if(resultCode == 16 || resultCode==108) {
                            ErrorDialogs.showApiErrorDialog(AbstractLoginFragment.this, resultCode, 0, false);
                        } else {
                            ErrorDialogs.showApiErrorDialog(AbstractLoginFragment.this, resultCode, 0, true);
                        }
                    }
                }
            });
        }
    }

    /**
     * 規約同意状態を確認
     */
    private void accountInfoCheck(GetProfile nisProfile) {
        System.out.println("規約同意フラグ　"+nisProfile.getTermsAgreeFlg());

        // Reads the uaMemberInfo field that the profile success branch has just filled.
        if (uaMemberInfo.isTermsAgreed()) {
            getUserInfo();

        } else {
            // The stores are cleared before the dialog appears, so the session is already gone
            // whatever the user answers; the answer arrives in onDialogResult under
            // REQUEST_AGREED_NEW_TERM.
            logout();
            dismissProgressDialog();

            MessageDialogFragment.newInstance(new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.AGREED_NEW_TERM), AbstractLoginFragment.this, REQUEST_AGREED_NEW_TERM, true)
                    .show(getParentFragmentManager(), null);
        }
    }

    /**
     * UA会員情報を取得
     */
    private void getUaMemberInfo() {
        // The auth token is read from DataCache at call time rather than from the authToken field.
        RequestDispatcher.getInstance().getUaMemberInfo(DataCache.getAccount().getAuthToken(), new RequestDispatcher.UaMemberInfoListener() {
            @Override
            public void onGetUaMemberInfoEnd(RequestDispatcher requestDispatcher, String logType, int resultCode) {
                if (resultCode == 0) {
                    // An account that is not activated skips the integration and terms checks and
                    // goes straight to user info.
                    if(!DataCache.getUaMemberInfo().isActivated()) {
                        getUserInfo();

                    } else {
                        // For a JP account without an integrated ID the chain pauses on a dialog,
                        // and onDialogResult resumes it only for result 0 while autoLoginFlg is
                        // true.
                        if("JP".equals(DataCache.getUaMemberInfo().getCountry()) && !DataCache.getUaMemberInfo().isIntegratedId()) {
                            dismissProgressDialog();
                            MessageDialogFragment.newInstance(new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.INTEGRATE_ID), AbstractLoginFragment.this, getString(R.string.title_id_integrate), REQUEST_PROCEDURE_ID_INTEGRATE, true)
                                    .show(getFragmentManager(), null);
                        } else {
                            if(DataCache.getUaMemberInfo().isTermsAgreed()) {
                                getUserInfo();

                            } else {
                                DialogFragment dialog;
                                // An account that has refused the terms gets a different dialog
                                // from one that has not yet agreed; result 1 on the refusal dialog
                                // resumes at getUserInfo, and result 0 on either opens the login
                                // page and logs out.
                                if(DataCache.getUaMemberInfo().isTermsDisagreed()) {
                                    dismissProgressDialog();
                                    dialog = MessageDialogFragment.newInstance(new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.AGREED_NEW_TERM_LOGIN_DISAGREE), AbstractLoginFragment.this, getString(R.string.you_disagree_agreement), REQUEST_AGREED_NEW_TERM_LOGIN_DISAGREE, true);
                                } else {
                                    dismissProgressDialog();
                                    dialog = MessageDialogFragment.newInstance(new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.AGREED_NEW_TERM), AbstractLoginFragment.this, REQUEST_AGREED_NEW_TERM, true);
                                }
                                dialog.show(getParentFragmentManager(), null);
                            }
                        }
                    }
                } else {
                    dismissProgressDialog();

                    // An auto login without relogin handling shows the short auth message and
                    // keeps reloginFlg; every other case clears the flag and shows the coded API
                    // error.
                    if(autoLoginFlg && !reloginFlg) {
                        AutoCloseDialog.newInstance(getString(R.string.error_message_auth)).show(getParentFragmentManager(), null);
                    } else {
                        reloginFlg = false;
                        ErrorDialogs.showApiErrorDialog(AbstractLoginFragment.this, resultCode, 0, true);
                    }
                }
            }
        });
    }

    private void getUserInfo() {
        // The chain re-enters here from the terms and integration dialogs and from account
        // resumption, not only from accountInfoCheck.
        RequestDispatcher.getInstance().getUserInfo(new RequestDispatcher.UserInfoListener() {
            @Override
            public void onGetUserInfoEnd(RequestDispatcher requestDispatcher, int resultCode) {
                if(resultCode==0) {
                    existItemInfo();

                } else {
                    dismissProgressDialog();
                    ErrorDialogs.showApiErrorDialog(AbstractLoginFragment.this, resultCode, 0, true);
                }
            }
        });
    }

    private void existItemInfo() {
        // Both conditions are needed to skip the item group request: the cached all-items list
        // must report isDeleted and the profile must match the stored email; otherwise the groups
        // are fetched.
        if(DataCache.getAllItems().isDeleted() && isSameAccount()) {
            onLoginSucceeded();
        } else {
            getItemGroupInfo();
        }
    }

    private void getItemGroupInfo() {
        // The listener's MediaObject arguments are not read; only resultCode decides the next
        // step.
        RequestDispatcher.getInstance().getItemGroupInfo(null, DataCache.getAllItems(), new RequestDispatcher.ItemGroupInfoListener() {
            @Override
            public void onGetItemGroupInfoEnd(RequestDispatcher requestDispatcher, MediaObject itemGroupInfo, MediaObject listItem, int resultCode) {
                if (resultCode == 0) {
                    // For a different account the upload service is stopped before deleteData,
                    // which ends in onLoginSucceeded; the same account finishes at once.
                    if(!isSameAccount()) {
                        UploadServiceHelper.stopUploadService();
                        deleteData();
                    } else {
                        onLoginSucceeded();
                    }

                } else {
                    dismissProgressDialog();
                    if(autoLoginFlg && !reloginFlg) {
                        AutoCloseDialog.newInstance(getString(R.string.error_message_auth)).show(getParentFragmentManager(), null);
                    } else {
                        reloginFlg = false;
                        // With relogin handling, code 108 on HomeActivity opens its relogin
                        // dialog, and any other code or activity gets the API error dialog.
                        if(resultCode==108 && getActivity() instanceof HomeActivity) {
                            ((HomeActivity)getActivity()).showReloginDialog();
                        } else {
                            ErrorDialogs.showApiErrorDialog(AbstractLoginFragment.this, resultCode, 0, true);
                        }
                    }
                }
            }
        });
    }

    private boolean isSameAccount() {
        // Compares the profile's mail address with the stored email ignoring case, so two values
        // that differ only in letter case count as the same account.
        return userId.equalsIgnoreCase(accountInfo.getEmail());
    }

    private void deleteData() {
        // 認証情報を取得
        accountInfo = DataCache.getAccount();
        maintenanceInfo = DataCache.getMaintenanceInfo();
        openSessionInfo = DataCache.getOpenSession();
        uaMemberInfo = DataCache.getUaMemberInfo();
        nisSessionInfo = DataCache.getNisSession();
        userInfo = DataCache.getUserInfo();
        allFolders = DataCache.getAllFolders();
        allAlbums = DataCache.getAllAlbums();
        allItems = DataCache.getAllItems();
        getMemberInfo = DataCache.getMemberInfo();
        getProfile = DataCache.getProfile();

        // The callback ignores resultCode: the snapshot is restored and login completes whether or
        // not the delete reports success.
        RequestDispatcher.getInstance().deleteData(true, true, null, new RequestDispatcher.DeleteDataListener() {
            @Override
            public void onDeleteDataEnd(RequestDispatcher requestDispatcher, boolean saveSesion, boolean saveUploadStatus, UserInfo userInfo, int resultCode) {
                // 認証情報を保存
                DataCache.setAccount(accountInfo);
                DataCache.setMaintenanceInfo(maintenanceInfo);
                DataCache.setOpenSession(openSessionInfo);
                DataCache.setNisSession(nisSessionInfo);
                DataCache.setUaMemberInfo(uaMemberInfo);
                // The callback's userInfo parameter shadows the field, so the qualified reference
                // is needed to restore the snapshot rather than the callback's value.
                DataCache.setUserInfo(AbstractLoginFragment.this.userInfo);
                DataCache.saveList(allFolders);
                DataCache.saveList(allAlbums);
                DataCache.saveList(allItems);
                DataCache.setMemberInfo(getMemberInfo);
                DataCache.setProfile(getProfile);

                onLoginSucceeded();
            }
        });
    }

    protected void onLoginSucceeded() {
        // Re-reads the account after any deleteData restore, stores userId as its email so the
        // next isSameAccount matches this user, marks it logged in and saves it.
        accountInfo = DataCache.getAccount();
        accountInfo.setEmail(userId);
        accountInfo.setAlreadyLoggedIn(true);
        DataCache.setAccount(accountInfo);
        dismissProgressDialog();
        // Resetting here means the next login starts without relogin handling unless setReloginFlg
        // is called again.
        if (reloginFlg) {
            reloginFlg = false;
        }
        // Called last, so the subclass hook sees the updated cached account and no progress
        // dialog.
        loginSucceeAfter();
    }

    protected void logout() {
        // The stores are cleared first, and then accountInfo is reloaded so the field no longer
        // holds the account object read before the clear.
        DataCache.clearStores();
        updateAccountInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A non-null progressDialog means a login chain is running, so the fragment stops
        // listening to RequestDispatcher and closes the dialog when it is paused mid-login.
        if (!isDetached() && progressDialog != null) {
            RequestDispatcher.getInstance().removeListener(this);
            dismissProgressDialog();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            // dismissAllowingStateLoss does not throw if a callback arrives after the state has
            // been saved, and setting the field to null makes repeat calls do nothing, which the
            // several failure paths rely on.
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }

    protected void updateAccountInfo() {
        // Reloads the account from DataCache so the field matches the cache after other code has
        // changed it.
        accountInfo = DataCache.getAccount();
    }

    @Override
    public void onDialogResult(MessageDialogFragment dialog, int requestCode, int resultCode, Bundle args) {
        // Result 0 on either terms dialog opens the login page in a Custom Tab and then clears the
        // stores.
        if ((requestCode == REQUEST_AGREED_NEW_TERM && resultCode == 0)
                || (requestCode == REQUEST_AGREED_NEW_TERM_LOGIN_DISAGREE && resultCode == 0)) {
            CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
            intentBuilder.build().launchUrl(getActivity(), UrlFactory.getLoginUri());
            logout();

        } else if(requestCode == REQUEST_PROCEDURE_ID_INTEGRATE && resultCode == 0) {
            // After the landing page opens, the chain resumes at getUserInfo only for an auto
            // login; no new progress dialog is shown on this path.
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, UrlFactory.getIntegratedLandingUri()));
            if(autoLoginFlg) getUserInfo();

        } else if(requestCode == REQUEST_AGREED_NEW_TERM_LOGIN_DISAGREE && resultCode == 1){
            // The earlier progress dialog was dismissed before the refusal dialog opened, so a new
            // one is shown before the chain resumes; any request and result pair not matched above
            // leaves the chain stopped.
            progressDialog = ProgressDialogFragment.newInstance(this, 0);
            progressDialog.show(getParentFragmentManager(), null);
            getUserInfo();
        }
    }

    @Override
    public void onReactiveAccountListener(ReactiveAccountDialogFragment dialog, int requestCode) {
        // This progress dialog is found by its tag and is separate from the progressDialog field;
        // both outcomes below dismiss it through ProgressDialog.dismissDialog.
        ProgressDialog.newInstance().show(getFragmentManager(), "TAG_PROGRESS");
        ResumeAccountTask resumeTask = new ResumeAccountTask();
        resumeTask.setListener(new ResumeAccountTask.ResumeAccountListener() {
            @Override
            public void onResult(ApiResult.ResultCode resultCode) {
                switch (resultCode) {
                    case SUCCESS:
                        ProgressDialog.dismissDialog(getFragmentManager());
                        // Resuming at getUserInfo with the field possibly null is harmless,
                        // because dismissProgressDialog returns early when no dialog is stored.
                        getUserInfo();
                        break;
                    default:
                        ProgressDialog.dismissDialog(getFragmentManager());
                        // A failed resumption shows the error dialog with request code 33 and does
                        // not continue the login chain.
                        ReactiveAccountErrorDialogFragment.newInstance(AbstractLoginFragment.this, 33).show(getFragmentManager(), "TAG_KEEP_ACTION_MODE");
                        break;

                }
            }
        });
        resumeTask.execute();
    }

    protected void setReloginFlg() {
        // Call this before login or loginFromHome; neither method resets it, and it stays set
        // until onLoginSucceeded or a failure branch clears it.
        reloginFlg = true;
    }
}
