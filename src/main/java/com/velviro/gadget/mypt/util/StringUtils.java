package com.velviro.gadget.mypt.util;

import android.text.TextUtils;

import app.util2.ShareTargets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Tests on the package name of the app a share goes to. No package (empty or null) means the
 * service's own mail, sent from inside the app.
 */
public final class StringUtils {

    private static final Set<String> MAIL_PACKAGES = new HashSet<String>(Arrays.asList(
            "com.google.android.gm", "com.android.email", "com.google.android.email",
            "com.samsung.android.email.provider", "com.microsoft.office.outlook"));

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
}
