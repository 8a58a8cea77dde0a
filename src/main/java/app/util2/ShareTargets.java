package app.util2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.velviro.gadget.mypt.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps a share URL can be sent to, and tests for the apps that get special text.
 */
public class ShareTargets {

    private static Context context;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    /**
     * The share list: first null, the service's own mail, then the apps that take plain text
     * through ACTION_SEND less those hidden in the share app setting.
     */
    public static ArrayList<ResolveInfo> getShareTargets() {
        List<ResolveInfo> apps = getShareApps();
        List<Integer> hidden = StringUtils.getHiddenShareAppIndexes(apps);
        ArrayList<ResolveInfo> targets = new ArrayList<>();
        targets.add(null);
        for (int i = 0; i < apps.size(); i++) {
            if (!hidden.contains(i)) {
                targets.add(apps.get(i));
            }
        }
        return targets;
    }

    /** Apps that take plain text through ACTION_SEND, hidden or not. */
    public static List<ResolveInfo> getShareApps() {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }

    /** Label of the installed app, or the package name when it is not found. */
    public static String getShareLabel(String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    public static boolean isEmptyString(String packageName) {
        return TextUtils.isEmpty(packageName);
    }

    public static boolean isTwitter(String packageName) {
        return "com.twitter.android".equals(packageName);
    }

    public static boolean isFacebook(String packageName) {
        return "com.facebook.katana".equals(packageName);
    }

    public static boolean isGooglePlus(String packageName) {
        return "com.google.android.apps.plus".equals(packageName);
    }

    public static boolean isGoogleDocs(String packageName) {
        return "com.google.android.apps.docs".equals(packageName);
    }
}
