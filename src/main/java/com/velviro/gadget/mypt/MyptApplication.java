/*
 * Sets up process-wide state when the application starts and keeps a registry of live activities.
 * onCreate stores the application context and opens encrypted shared preferences. It then
 * initializes helpers and receivers with this context, has ConfigChangeTracker save the
 * configuration, registers for activity lifecycle callbacks, and stores a device UUID if none
 * exists. The static getters read fields that onCreate sets. Each configuration change passes the
 * activity map to the tracker, and onTerminate stops or unregisters the receivers started in
 * onCreate.
 */
package com.velviro.gadget.mypt;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.text.TextUtils;

import androidx.multidex.MultiDexApplication;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.velviro.gadget.mypt.datastore.DataCache;

import app.broadcast.ConnectivityReceiver;
import app.broadcast.MediaMountReceiver;
import app.broadcast.ScreenUnlockReceiver;
import app.broadcast.UploadReceiver;

import api.nis.RequestDispatcher;

import app.util2.AppLog;
import app.util2.CacheStore;
import app.util2.ConfigChangeTracker;
import app.util2.DateUtil;
import app.util2.HttpClientHolder;
import app.util2.ImageFiles;
import app.util2.InputMethodUtil;
import app.util2.LayoutUtil;
import app.util2.ScreenUtil;
import app.util2.ShareTargets;
import app.util2.SortHelper;
import app.util2.UploadServiceHelper;
import app.util2.UrlFactory;
import app.util2.ValueFormatter;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.UUID;

/**
 * アプリケーションのコンテキストを保持するクラス。
 */
public class MyptApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    /**
     * Null until onCreate runs. getAppResources and getAppString throw NullPointerException if they
     * are called before that.
     */
    private static Context appContext;

    /**
     * 生成された Activity を保持する。
     * キーは ConfigChangeTracker.getActivityName() の戻り値。
     */
    private static HashMap<String, Activity> activities = new HashMap<>();

    /**
     * Assigned in onCreate; onConfigurationChanged dereferences it.
     */
    private ConfigChangeTracker initializer;

    /**
     * Stays null if creating the encrypted preferences throws, because both catch blocks only
     * print the stack trace; getPreferences then returns null.
     */
    private static SharedPreferences preferences;

    public static Resources getAppResources() {

        return appContext.getResources();
    }

    public static Context getContext() {

        return appContext;
    }

    public static int getActivityCount() {

        return activities.size();
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static String getAppString(int id) {

        return appContext.getApplicationContext().getString(id);
    }

    private static boolean flag;

    public static boolean isFlag() {
        return flag;
    }

    public static void setFlag(boolean flag) {
        MyptApplication.flag = flag;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

        AppLog.logDebug(activity, "onActivityCreated");

        String key = ConfigChangeTracker.getActivityName(activity);
        // A second activity with the same key replaces the earlier entry.
        activities.put(key, activity);

        AppLog.logDebug(activity, "put to activities key is:" + key);
        AppLog.logDebug(appContext, "now activities size is:" + activities.size());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

        AppLog.logDebug(activity, "onActivityDestroyed");

        String key = ConfigChangeTracker.getActivityName(activity);
        // Removes only if the stored entry is this same instance, so destroying an older activity
        // whose key a newer one already took leaves the newer entry in place.
        if (activities.get(key) == activity) {
            activities.remove(key);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

        AppLog.logDebug(activity, "onActivityPaused");
    }

    @Override
    public void onActivityResumed(Activity activity) {

        AppLog.logDebug(activity, "onActivityResumed");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        AppLog.logDebug(activity, "onActivitySaveInstanceState");
    }

    @Override
    public void onActivityStarted(Activity activity) {

        AppLog.logDebug(activity, "onActivityStarted");
    }

    @Override
    public void onActivityStopped(Activity activity) {

        AppLog.logDebug(activity, "onActivityStopped");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Passes the live static map itself.
        initializer.onConfigurationChanged(newConfig, activities);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so the static getters work for everything that follows.
        appContext = getApplicationContext();
        try {
            // MasterKeys.getOrCreate creates or reuses an AES-256-GCM key in the Android Keystore
            // and returns its alias. The "encryptPreference" file encrypts keys with AES256-SIV
            // and values with AES256-GCM.
            KeyGenParameterSpec spec = MasterKeys.AES256_GCM_SPEC;
            String masterKeyAlias = MasterKeys.getOrCreate(spec);
            preferences = EncryptedSharedPreferences.create("encryptPreference", masterKeyAlias, getApplicationContext(), EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        RequestDispatcher.init(this);
        ConnectivityReceiver.start(this);
        ScreenUnlockReceiver.register(this);
        DataCache.initStores(this);
        DateUtil.init(this);
        ValueFormatter.setContext(this);
        CacheStore.init(this);
        UrlFactory.setContext(this);
        ShareTargets.init(this);
        ImageFiles.setContext(this);
        MediaMountReceiver.register(this);
        InputMethodUtil.init(this);
        LayoutUtil.setContext(this);
        UploadReceiver.start(this);
        ScreenUtil.init(this);
        SortHelper.init(this);
        UploadServiceHelper.init(this);
        HttpClientHolder.init();
        initializer = ConfigChangeTracker.getInstance();
        initializer.saveConfig(this);
        // From here on, each activity's creation and destruction updates the activities map.
        registerActivityLifecycleCallbacks(this);
        // When no device UUID is stored, a random UUID is saved as the device UUID in uppercase, as
        // a 36-character string with hyphens.
        if (TextUtils.isEmpty(DataCache.readDeviceUuid())) {
            UUID uuid = UUID.randomUUID();
            DataCache.setDeviceUuid(uuid.toString().toUpperCase());
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Android does not call onTerminate on production devices, so these calls run only where
        // the platform invokes it.
        RequestDispatcher.release();
        ConnectivityReceiver.stop();
        ScreenUnlockReceiver.unregister();
        MediaMountReceiver.unregister(this);
        UploadReceiver.stop();
    }
}
