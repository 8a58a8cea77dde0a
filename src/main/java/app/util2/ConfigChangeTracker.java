/*
 * Keeps the locale, font scale and density of the last accepted configuration. When a new
 * configuration differs in any of them, it finishes every tracked activity except HomeActivity and
 * UploaderActivity and then adopts the new values. saveConfig has to run before
 * onConfigurationChanged, because the comparison reads the stored locale and logging uses the
 * stored context. The state lives in one lazily created shared instance, and getActivityName
 * builds the names written to the log.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import androidx.core.os.ConfigurationCompat;

import com.velviro.gadget.mypt.activity.HomeActivity;
import com.velviro.gadget.mypt.activity.MyPhotoAlbumActivity;
import com.velviro.gadget.mypt.activity.UploaderActivity;

import album.model.AlbumList;

import java.util.Locale;
import java.util.Map;

public class ConfigChangeTracker {
    private static ConfigChangeTracker instance;
    private Context context;
    private float densityDpi;
    private float fontScale;
    private Locale locale;

    public static String getActivityName(Activity activity) {
        String activityName = activity.getClass().getSimpleName();
        if (activity instanceof MyPhotoAlbumActivity) {
            // A missing extra gives 0. The value 65562 selects the SharedAlbum suffix; any other
            // value, including 0, is converted with fromOrdinal.
            int groupType = activity.getIntent().getIntExtra("EXTRA_ITEM_GROUP_TYPE", 0);
            if (groupType == 65562) {
                activityName = activityName + AlbumList.ViewType.SharedAlbum;
            } else {
                activityName = activityName + AlbumList.ViewType.fromOrdinal(groupType);
            }
        }
        return activityName;
    }

    public static ConfigChangeTracker getInstance() {
        if (instance == null) {
            instance = new ConfigChangeTracker();
        }
        return instance;
    }

    private void logConfig(Configuration configuration, String tag) {
        AppLog.logDebug(this.context, tag);
        AppLog.logDebug(this.context, "locale is:" + ConfigurationCompat.getLocales(configuration).get(0));
        AppLog.logDebug(this.context, "fontScale is:" + configuration.fontScale);
        AppLog.logDebug(this.context, "densityDpi is:" + configuration.densityDpi);
    }

    public void saveConfig(Context context) {
        this.context = context;
        Configuration configuration = context.getResources().getConfiguration();
        this.locale = ConfigurationCompat.getLocales(configuration).get(0);
        this.fontScale = configuration.fontScale;
        // densityDpi is stored as a float, so the int value it is compared with in
        // onConfigurationChanged is widened to float before the comparison.
        this.densityDpi = (float) configuration.densityDpi;
        logConfig(configuration, "now config");
    }

    public void onConfigurationChanged(Configuration newConfig, Map<String, Activity> activityMap) {
        AppLog.logDebug(this.context, "onConfigurationChanged");

        boolean configChange = false;
        Locale newLocale = ConfigurationCompat.getLocales(newConfig).get(0);
        // A different locale alone is enough to count as a change. Font scale and density are
        // compared only when the locale is the same.
        if (this.locale.equals(newLocale)) {
            if (this.fontScale != newConfig.fontScale) {
                configChange = true;
            }
            if (this.densityDpi != newConfig.densityDpi) {
                configChange = true;
            }
        } else {
            configChange = true;
        }
        if (configChange) {
            for (String key : activityMap.keySet()) {
                Activity value = activityMap.get(key);
                // HomeActivity and UploaderActivity stay open. Activities that are already
                // finishing are skipped, so finish is not called on them again.
                if ((value instanceof HomeActivity) || (value instanceof UploaderActivity)) {
                    // Do not remove from stack
                } else if (!value.isFinishing()) {
                    AppLog.logDebug(value, "remove from stack:" + getActivityName(value));
                    value.finish();
                }
            }
            // The stored values change only on a detected change, so later calls keep comparing
            // against the last accepted configuration.
            this.locale = newLocale;
            this.fontScale = newConfig.fontScale;
            this.densityDpi = newConfig.densityDpi;
            // Every entry is removed, including the activities that were kept open, so the
            // caller's map is empty afterwards.
            activityMap.clear();
        }

        logConfig(newConfig, "new config");
    }
}
