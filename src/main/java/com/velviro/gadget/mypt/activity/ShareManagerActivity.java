/*
 * Runs a multi-step sharing flow with no screen of its own: each step is another activity, started
 * for a result, and onActivityResult picks the next step from the request code and the result
 * code. The usual order is confirm upload, then upload, then choose a share service, then one of
 * three share screens (mail, contents check, or a direct share app). onCreate chooses the first
 * step from the launch extras. The chosen group, item ids, upload flags and target app are kept in
 * fields that carry across steps and are saved in onSaveInstanceState. Every path ends with
 * setResult followed by finish, either at once or after a delay.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.velviro.gadget.mypt.R;
import app.model.ShareSettings;
import com.velviro.gadget.mypt.analytics.Analytics;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.model.ShareOptions;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import app.util2.DateUtil;

import java.util.Date;

/**
 * Each step's result arrives through onActivityResult, so the fields below are the only state that
 * links one step to the next.
 */
public class ShareManagerActivity extends Activity {
    private static final String STATE_KEY_SHARE_TYPE = "STATE_KEY_SHARE_TYPE";
    private static final String STATE_KEY_TYPE = "STATE_KEY_TYPE";
    private static final String STATE_KEY_ID = "STATE_KEY_ID";
    private static final String STATE_KEY_LOCAL_ITEM_ID = "STATE_KEY_LOCAL_ITEM_ID";
    private static final String STATE_KEY_ALLOW_DUPLICATE_UPLOAD = "STATE_KEY_ALLOW_DUPLICATE_UPLOAD";
    private static final String STATE_KEY_ITEM_ID = "STATE_KEY_ITEM_ID";
    private static final String STATE_KEY_SHARE_PACKAGE_NAME = "STATE_KEY_SHARE_PACKAGE_NAME";
    private static final String STATE_KEY_SHARE_ACTIVITY_NAME = "STATE_KEY_SHARE_ACTIVITY_NAME";
    private static final String STATE_KEY_SHARE_APP_NAME = "STATE_KEY_SHARE_APP_NAME";

    // Request codes
    private static final int CONFIRM_UPLOAD_FOR_SHARE = 1;
    /**
     * Request codes are matched in onActivityResult, so each must differ from the others.
     */
    private static final int UPLOAD = 2;
    private static final int SELECT_SHARE_SERVICE = 3;
    private static final int MAIL_MESSAGE = 4;
    private static final int SHARE_CONTENTS_CHECK_FOR_SHARE = 5;
    private static final int START_SHARE_APP = 6;

    // Share service types
    private static final int ID_NONE = -1;
    /**
     * The ID_NONE value of -1 is also the default used for EXTRA_SHARE_SERVICE_TYPE throughout, so
     * a launch without that extra means no service has been chosen yet.
     */
    private static final int ID_ONLY_UPLOAD = 0;

    /**
     * Result code returned to the caller when the upload step does not end with RESULT_OK.
     */
    private static final int BACK_TO_DIRECTORY = 3;
    /**
     * Delay in milliseconds before finishRunnable runs on the ends that skip sharing, meaning
     * upload-only or a failed upload.
     */
    private static final long FINISH_WITHOUT_SHARE_DELAY_TIME = 1000L;

    // Field //---------------------------------------------------------------------------------------------------------------------//

    private int shareServiceType;

    /**
     * Filled in onCreate and replaced by the confirm-upload result; the upload, mail and
     * contents-check steps read its type and id.
     */
    private ItemGroup itemGroup;

    /**
     * Ids of the items to upload; these are separate from itemIds, which holds the ids the upload
     * step returns.
     */
    private String[] localItemIds;

    private boolean allowDuplicateUpload;

    /**
     * Set from the launch intent and replaced by the upload result, so after an upload it holds
     * the ids that step returned.
     */
    private String[] itemIds;

    /**
     * An empty or null value sends the flow to the mail step in startShareFlow.
     */
    private String sharePackageName;

    private String shareActivityName;

    private String shareAppName;

    /**
     * Created while the activity is being built, so it posts to the looper of that thread.
     */
    private final Handler handler = new Handler();

    private final Runnable finishRunnable = new DelayedFinishTask(this);

    // Start Activity //---------------------------------------------------------------------------------------------------------------------//

    private void startConfirmUpload() {
        // The selected items and album index are passed through unchanged; the album index
        // defaults to 0 when the launch intent has no value for it.
        Intent intent = new Intent(this, ConfirmUploadActivity.class);
        intent.putExtra("EXTRA_SELECTED_ITEMS", getIntent().getIntegerArrayListExtra("EXTRA_SELECTED_ITEMS"));
        intent.putExtra("EXTRA_LOCAL_ALBUM_INDEX", getIntent().getIntExtra("EXTRA_LOCAL_ALBUM_INDEX", 0));
        startActivityForResult(intent, CONFIRM_UPLOAD_FOR_SHARE);
    }

    /**
     * Picks the share screen. No target package sends it to the mail step. A package with exactly
     * one item id goes straight to the share app. Any other count, including null itemIds, goes to
     * the contents check. For example, a package with three ids opens the contents check.
     */
    private void startShareFlow(boolean uploaded) {
        if (TextUtils.isEmpty(sharePackageName)) {
            startMailMessage(uploaded);
        } else {
            if (itemIds != null && itemIds.length == 1) {
                startShareApp();
            } else {
                startShareContentsCheck(uploaded);
            }
        }
    }

    private void startUpload() {
        Intent intent = new Intent(this, UploadActivity.class);
        intent.putExtra("EXTRA_SHARE_SERVICE_TYPE", shareServiceType);
        intent.putExtra("EXTRA_ITEM_GROUP_TYPE", itemGroup.getType());
        intent.putExtra("EXTRA_ITEM_GROUP_ID", itemGroup.getId());
        intent.putExtra("EXTRA_LOCAL_ITEM_ID_LIST", localItemIds);
        intent.putExtra("EXTRA_ALLOW_DUPLICATE_UPLOAD", allowDuplicateUpload);
        // The result comes back under UPLOAD, where shareServiceType decides what happens next.
        startActivityForResult(intent, UPLOAD);
    }

    private void startMailMessage(boolean uploaded) {
        Intent intent = new Intent(this, MailMessageActivity.class);
        // Set to true only when the activity was launched without a service type, which is the
        // same case in which a cancel from this step reopens service selection.
        intent.putExtra("EXTRA_FINISH_WHEN_CANCELED", getIntent().getIntExtra("EXTRA_SHARE_SERVICE_TYPE", -1) == -1);
        intent.putExtra("EXTRA_ITEM_GROUP_TYPE", itemGroup.getType());
        intent.putExtra("EXTRA_ITEM_GROUP_ID", itemGroup.getId());
        intent.putExtra("EXTRA_ITEM_ID_LIST", itemIds);
        intent.putExtra("EXTRA_HAS_UPLOADED", uploaded);
        startActivityForResult(intent, MAIL_MESSAGE);
    }

    private void startSelectShareService() {
        Intent intent = new Intent(this, SelectShareServiceActivity.class);
        // Requires itemIds to be non-null; every caller in this class reaches this line after an
        // upload has set itemIds, or after a share step that was started with them.
        intent.putExtra("EXTRA_IMAGE_NUM", itemIds.length);
        startActivityForResult(intent, SELECT_SHARE_SERVICE);
    }

    private void startShareContentsCheck(boolean uploaded) {
        Intent intent = new Intent(this, ShareContentsCheckActivity.class);
        intent.putExtra("EXTRA_FINISH_WHEN_CANCELED", getIntent().getIntExtra("EXTRA_SHARE_SERVICE_TYPE", -1) == -1);
        intent.putExtra("EXTRA_ITEM_GROUP_TYPE", itemGroup.getType());
        intent.putExtra("EXTRA_ITEM_GROUP_ID", itemGroup.getId());
        intent.putExtra("EXTRA_ITEM_ID_LIST", itemIds);
        intent.putExtra("EXTRA_INPUTED_COMMENT", getIntent().getStringExtra("EXTRA_INPUTED_COMMENT"));
        intent.putExtra("EXTRA_HAS_UPLOADED", uploaded);
        // The address, subject and body keys are passed as empty strings.
        intent.putExtra("EXTRA_ADDRESS_KEY", "");
        intent.putExtra("EXTRA_SUBJECT_KEY", "");
        intent.putExtra("EXTRA_BODY_KEY", "");
        intent.putExtra("EXTRA_SHARE_PACKAGE_NAME", sharePackageName);
        intent.putExtra("EXTRA_SHARE_ACTIVITY_NAME", shareActivityName);
        intent.putExtra("EXTRA_SHARE_APP_NAME", shareAppName);
        startActivityForResult(intent, SHARE_CONTENTS_CHECK_FOR_SHARE);
        // Replaces the default transition with the vertical scroll animations for this step only.
        overridePendingTransition(R.anim.scroll_vertically_open_enter, R.anim.scroll_vertically_open_exit);
    }

    private void startShareApp() {
        // The shared options decide both the location flag and the download flag for the share
        // request.
        ShareOptions options = ItemRepository.getShareOptions();

        ShareSettings shareInfo = new ShareSettings();
        shareInfo.setItemIds(itemIds);
        // Today's date is formatted as, for example, 2024/05/01; the comment, address, subject and
        // body all start empty.
        shareInfo.setDate(DateUtil.formatWithPattern(new Date(), "yyyy/MM/dd", false));
        shareInfo.setComment("");
        shareInfo.setAddress("");
        shareInfo.setSubject("");
        // Inverted on purpose, so that when location is disabled in the options, removeLocation is
        // set to true.
        shareInfo.setRemoveLocation(!options.isLocationEnabled());
        shareInfo.setAllowDownload(options.isAllowDownload());
        shareInfo.setBody("");
        shareInfo.setShareAppPackageName(sharePackageName);

        Intent intent = new Intent(this, StartShareAppActivity.class);
        // The same ids and options are sent twice: inside shareInfo and as separate extras.
        intent.putExtra("EXTRA_SHARE_DATA", 1);
        intent.putExtra("EXTRA_SHARE_INFO", shareInfo);
        intent.putExtra("EXTRA_ITEM_ID_LIST", itemIds);
        intent.putExtra("EXTRA_INPUTED_COMMENT", getIntent().getStringExtra("EXTRA_INPUTED_COMMENT"));
        intent.putExtra("EXTRA_LOCATION", options.isLocationEnabled());
        intent.putExtra("EXTRA_ALLOW_DOWNLOAD", options.isAllowDownload());
        intent.putExtra("EXTRA_SHARE_PACKAGE_NAME", sharePackageName);
        intent.putExtra("EXTRA_SHARE_ACTIVITY_NAME", shareActivityName);
        intent.putExtra("EXTRA_SHARE_APP_NAME", shareAppName);

        startActivityForResult(intent, START_SHARE_APP);
    }

    // Lifecycle Handling //-----------------------------------------------------------------------------------------------------//

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SELECT_SHARE_SERVICE:
                if (resultCode == RESULT_OK) {
                    // Defaults to 1 when the result has no mode. That value is neither ID_NONE nor
                    // ID_ONLY_UPLOAD, so later code treats it as a real service.
                    shareServiceType = data.getIntExtra("EXTRA_SHARE_MODE", 1);
                    sharePackageName = data.getStringExtra("EXTRA_SHARE_PACKAGE_NAME");
                    shareActivityName = data.getStringExtra("EXTRA_SHARE_ACTIVITY_NAME");
                    shareAppName = data.getStringExtra("EXTRA_SHARE_APP_NAME");
                    startShareFlow(true);
                } else {
                    // Leaving service selection without choosing still reports RESULT_OK, because
                    // the upload has already finished by this point.
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            case CONFIRM_UPLOAD_FOR_SHARE:
                if (resultCode == RESULT_OK) {
                    // The group and upload list from the confirm step replace the ones read from
                    // the launch intent.
                    itemGroup = ItemRepository.getItemGroup(data.getIntExtra("EXTRA_ITEM_GROUP_TYPE", -1), data.getStringExtra("EXTRA_ITEM_GROUP_ID"));
                    localItemIds = data.getStringArrayExtra("EXTRA_LOCAL_ITEM_ID_LIST");
                    allowDuplicateUpload = data.getBooleanExtra("EXTRA_ALLOW_DUPLICATE_UPLOAD", false);
                    startUpload();
                } else {
                    // A cancel or failure here is passed on unchanged to the caller.
                    setResult(resultCode);
                    finish();
                }
                break;
            case UPLOAD:
                if (resultCode == RESULT_OK) {
                    // From here on, itemIds holds the ids returned by the upload step, and every
                    // share step reads them.
                    itemIds = data.getStringArrayExtra("EXTRA_ITEM_ID_LIST");
                    switch (shareServiceType) {
                        case ID_NONE:
                            startSelectShareService();
                            break;
                        case ID_ONLY_UPLOAD:
                            setResult(RESULT_OK);
                            // The result is set at once, but the finish happens through
                            // finishRunnable after FINISH_WITHOUT_SHARE_DELAY_TIME.
                            handler.postDelayed(finishRunnable, FINISH_WITHOUT_SHARE_DELAY_TIME);
                            break;
                        default:
                            startShareFlow(true);
                            break;
                    }
                    // Sends event 1 only when no service was chosen and the launch carried no
                    // comment extra; every other successful upload sends event 0.
                    if (shareServiceType == ID_NONE && getIntent().getStringExtra("EXTRA_INPUTED_COMMENT") == null) {
                        Analytics.trackEvent(1);
                    } else {
                        Analytics.trackEvent(0);
                    }
                } else {
                    setResult(BACK_TO_DIRECTORY);
                    handler.postDelayed(finishRunnable, FINISH_WITHOUT_SHARE_DELAY_TIME);
                }
                break;
            case MAIL_MESSAGE:
                // This rule is shared by all three share steps. Success, or a launch with a preset
                // service type, ends the flow with the step's result code. A cancel without a
                // preset type goes back to service selection.
                if (resultCode == RESULT_OK || getIntent().getIntExtra("EXTRA_SHARE_SERVICE_TYPE", -1) != -1) {
                    setResult(resultCode);
                    finish();
                } else {
                    startSelectShareService();
                }
                break;
            case SHARE_CONTENTS_CHECK_FOR_SHARE:
                if (resultCode == RESULT_OK || getIntent().getIntExtra("EXTRA_SHARE_SERVICE_TYPE", -1) != -1) {
                    setResult(resultCode);
                    finish();
                } else {
                    startSelectShareService();
                }
                break;
            case START_SHARE_APP:
                if (resultCode == RESULT_OK || getIntent().getIntExtra("EXTRA_SHARE_SERVICE_TYPE", -1) != -1) {
                    setResult(resultCode);
                    finish();
                } else {
                    startSelectShareService();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Launch extras are read on every creation; after a recreation, the saved bundle
        // overwrites them below.
        shareServiceType = getIntent().getIntExtra("EXTRA_SHARE_SERVICE_TYPE", -1);
        itemGroup = ItemRepository.getItemGroup(getIntent().getIntExtra("EXTRA_ITEM_GROUP_TYPE", -1), getIntent().getStringExtra("EXTRA_ITEM_GROUP_ID"));
        localItemIds = getIntent().getStringArrayExtra("EXTRA_LOCAL_ITEM_ID_LIST");
        allowDuplicateUpload = getIntent().getBooleanExtra("EXTRA_ALLOW_DUPLICATE_UPLOAD", false);
        itemIds = getIntent().getStringArrayExtra("EXTRA_ITEM_ID_LIST");
        sharePackageName = getIntent().getStringExtra("EXTRA_SHARE_PACKAGE_NAME");
        shareActivityName = getIntent().getStringExtra("EXTRA_SHARE_ACTIVITY_NAME");
        shareAppName = getIntent().getStringExtra("EXTRA_SHARE_APP_NAME");
        // Only a fresh start launches a step. With an EXTRA_SELECTED_ITEMS extra it confirms the
        // upload first. With no local ids it shares right away with uploaded set to false.
        // Otherwise it uploads at once.
        if (bundle == null) {
            if (getIntent().hasExtra("EXTRA_SELECTED_ITEMS")) {
                startConfirmUpload();
            } else if (localItemIds == null){
                startShareFlow(false);
            } else {
                startUpload();
            }
        } else {
            // On recreation, no step is started again; the step already open still delivers its
            // result to onActivityResult, using the fields restored here.
            shareServiceType = bundle.getInt(STATE_KEY_SHARE_TYPE);
            itemGroup = ItemRepository.getItemGroup(bundle.getInt(STATE_KEY_TYPE), bundle.getString(STATE_KEY_ID));
            localItemIds = bundle.getStringArray(STATE_KEY_LOCAL_ITEM_ID);
            allowDuplicateUpload = bundle.getBoolean(STATE_KEY_ALLOW_DUPLICATE_UPLOAD);
            itemIds = bundle.getStringArray(STATE_KEY_ITEM_ID);
            sharePackageName = bundle.getString(STATE_KEY_SHARE_PACKAGE_NAME);
            shareActivityName = bundle.getString(STATE_KEY_SHARE_ACTIVITY_NAME);
            shareAppName = bundle.getString(STATE_KEY_SHARE_APP_NAME);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt(STATE_KEY_SHARE_TYPE, shareServiceType);
        // A null group is saved as type -1 and id "", and that pair is passed to
        // ItemRepository.getItemGroup on restore.
        bundle.putInt(STATE_KEY_TYPE, itemGroup != null ? itemGroup.getType() : -1);
        bundle.putString(STATE_KEY_ID, itemGroup != null ? itemGroup.getId() : "");
        bundle.putStringArray(STATE_KEY_LOCAL_ITEM_ID, localItemIds);
        bundle.putBoolean(STATE_KEY_ALLOW_DUPLICATE_UPLOAD, allowDuplicateUpload);
        bundle.putStringArray(STATE_KEY_ITEM_ID, itemIds);
        bundle.putString(STATE_KEY_SHARE_PACKAGE_NAME, sharePackageName);
        bundle.putString(STATE_KEY_SHARE_ACTIVITY_NAME, shareActivityName);
        bundle.putString(STATE_KEY_SHARE_APP_NAME, shareAppName);
    }

}
