package com.velviro.gadget.mypt.util;

import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.util2.ShareTargets;

import com.velviro.gadget.mypt.MyptApplication;
import com.velviro.gadget.mypt.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tests on the package name of the app a share goes to. No package (empty or null) means the
 * service's own mail, sent from inside the app.
 */
public final class StringUtils {

    private static final Set<String> MAIL_PACKAGES = new HashSet<String>(Arrays.asList(
            "com.google.android.gm", "com.android.email", "com.google.android.email",
            "com.samsung.android.email.provider", "com.microsoft.office.outlook"));

    private static final Set<String> MESSAGING_PACKAGES = new HashSet<String>(Arrays.asList(
            "com.android.mms", "com.google.android.apps.messaging", "com.samsung.android.messaging"));

    private StringUtils() {
    }

    /**
     * The share is sent by the service's own mail.
     */
    public static boolean isInAppShare(String packageName) {
        return TextUtils.isEmpty(packageName);
    }

    /**
     * The share is handed to another app.
     */
    public static boolean isExternalAppShare(String packageName) {
        return !TextUtils.isEmpty(packageName);
    }

    /**
     * The app is a mail app.
     */
    public static boolean isMailPackage(String packageName) {
        return packageName != null && MAIL_PACKAGES.contains(packageName);
    }

    /**
     * The tag that marks items shared to a social network app, or null for any other app.
     */
    public static String convertPackageName(String packageName) {
        if (ShareTargets.isTwitter(packageName)) {
            return "Twitter";
        }
        if (ShareTargets.isFacebook(packageName)) {
            return "Facebook";
        }
        if (ShareTargets.isGooglePlus(packageName)) {
            return "Google+";
        }
        return null;
    }

    public static boolean isGmail(String packageName) {
        return "com.google.android.gm".equals(packageName);
    }

    /**
     * The maker's companion app for sharing with friends.
     */
    public static boolean isMyptTomo(String packageName) {
        return "com.velviro.gadget.mypttomo".equals(packageName);
    }

    /**
     * An app without an event of its own in the share app setting.
     */
    public static boolean isOtherShareApp(String packageName) {
        return isExternalAppShare(packageName) && !ShareTargets.isFacebook(packageName)
                && !ShareTargets.isTwitter(packageName) && !isGmail(packageName) && !isMyptTomo(packageName);
    }

    /**
     * An SMS / messaging app.
     */
    public static boolean isMessagingPackage(String packageName) {
        return packageName != null && MESSAGING_PACKAGES.contains(packageName);
    }

    public static boolean isMixiPackage(String packageName) {
        return "jp.mixi".equals(packageName);
    }

    /**
     * Every app that takes a shared URL, hidden or not, in the package manager's order.
     */
    public static List<ResolveInfo> getShareApps() {
        return ShareTargets.getShareApps();
    }

    /**
     * Positions in shareApps of the apps the user hid (kept by package and activity name in the
     * app's preferences, so they survive apps being installed or removed).
     */
    public static ArrayList<Integer> getHiddenShareAppIndexes(List<ResolveInfo> shareApps) {
        Set<String> hidden = preferences().getStringSet(hiddenShareAppsKey(), new HashSet<String>());
        ArrayList<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < shareApps.size(); i++) {
            if (hidden.contains(shareAppName(shareApps.get(i)))) {
                indexes.add(i);
            }
        }
        return indexes;
    }

    public static void saveHiddenShareAppIndexes(List<ResolveInfo> shareApps, ArrayList<Integer> hiddenIndexes) {
        Set<String> hidden = new HashSet<String>();
        for (Integer index : hiddenIndexes) {
            hidden.add(shareAppName(shareApps.get(index)));
        }
        preferences().edit().putStringSet(hiddenShareAppsKey(), hidden).apply();
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(MyptApplication.getContext());
    }

    private static String hiddenShareAppsKey() {
        return MyptApplication.getContext().getString(R.string.preference_key_share_app_list);
    }

    private static String shareAppName(ResolveInfo app) {
        return app.activityInfo.packageName + "/" + app.activityInfo.name;
    }
}
