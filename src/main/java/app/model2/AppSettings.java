/*
 * Holds settings for cache size, image sizes, auto login, private mode and the home slide show,
 * read from and saved to one SharedPreferences. Numeric settings are stored as strings. The
 * constructor parses each one and substitutes a default when the key is missing or not a number,
 * and save writes them back with Integer.toString. The cache setting is an index into a fixed
 * table of byte limits, which getMaxCacheSizeBytes resolves.
 */
package app.model2;

import android.content.SharedPreferences;

public class AppSettings {

    /**
     * Indexed by maxCacheSize. Index 0 gives 0 bytes, the case isCacheEnabled reports as off, and
     * the last entry equals Long.MAX_VALUE.
     */
    private static final long[] cacheSizeLimits = {
            0L, 500000000L, 1000000000L, 2000000000L, 4000000000L, 9223372036854775807L
    };

    private int maxCacheSize;
    private int imageSizeForMobile;
    private int imageSizeForWiFi;
    private boolean autoLoginEnabled;
    /** Hidden albums are not shown (PrivateModeSettingActivity). */
    private boolean privateModeEnabled;
    private String homeSlideShowAlbumId;
    /** The slide show's transition, an index of slide_show_type_names. */
    private int slideShowType;

    public static long getCacheLimitBytes(int position) {
        // Position must be 0 to 5; any other value throws ArrayIndexOutOfBoundsException. For
        // example, position 2 returns 1000000000.
        return cacheSizeLimits[(int) position];
    }

    public AppSettings(SharedPreferences preferences) {
        // Auto login defaults to true when the key is absent, unlike private mode.
        this.autoLoginEnabled = preferences.getBoolean("autoLoginEnabled", true);
        this.privateModeEnabled = preferences.getBoolean("privateModeEnabled", false);
        try {
            // Integer.parseInt(null) also throws NumberFormatException, so a missing key lands in
            // the catch. The default index 1 then maps to 500000000 bytes.
            this.maxCacheSize = Integer.parseInt(preferences.getString("maxCacheSize", null));
        } catch (NumberFormatException e) {
            this.maxCacheSize = 1;
        }
        try {
            this.imageSizeForMobile = Integer.parseInt(preferences.getString("imageSizeForMobile", null));
        } catch (NumberFormatException e2) {
            this.imageSizeForMobile = 0;
        }
        try {
            this.imageSizeForWiFi = Integer.parseInt(preferences.getString("imageSizeForWiFi", null));
        } catch (NumberFormatException e3) {
            this.imageSizeForWiFi = 0;
        }
        // Falls back to the AllItemList ID when no album has been stored.
        this.homeSlideShowAlbumId = preferences.getString("homeSlideShowAlbumId", "AllItemList");
        try {
            this.slideShowType = Integer.parseInt(preferences.getString("slideShowType", null));
        } catch (NumberFormatException e4) {
            this.slideShowType = 0;
        }
    }

    public int getSlideShowType() {
        return this.slideShowType;
    }

    public void setSlideShowType(int slideShowType) {
        this.slideShowType = slideShowType;
    }

    public String getHomeSlideShowAlbumId() {
        return this.homeSlideShowAlbumId;
    }

    public int getImageSizeForMobile() {
        return this.imageSizeForMobile;
    }

    public int getImageSizeForWiFi() {
        return this.imageSizeForWiFi;
    }

    public long getMaxCacheSizeBytes() {
        return getCacheLimitBytes(this.maxCacheSize);
    }

    public int getMaxCacheSize() {
        return this.maxCacheSize;
    }

    public boolean isCacheEnabled() {
        return this.maxCacheSize != 0;
    }

    public boolean isAutoLoginEnabled() {
        return this.autoLoginEnabled;
    }

    public void setAutoLoginEnabled(boolean autoLoginEnabled) {
        this.autoLoginEnabled = autoLoginEnabled;
    }

    public void setImageSizeForMobile(int imageSizeForMobile) {
        this.imageSizeForMobile = imageSizeForMobile;
    }

    public void setImageSizeForWiFi(int imageSizeForWiFi) {
        this.imageSizeForWiFi = imageSizeForWiFi;
    }

    public boolean isPrivateModeEnabled() {
        return this.privateModeEnabled;
    }

    public void setPrivateModeEnabled(boolean privateModeEnabled) {
        this.privateModeEnabled = privateModeEnabled;
    }

    public void setHomeSlideShowAlbumId(String homeSlideShowAlbumId) {
        this.homeSlideShowAlbumId = homeSlideShowAlbumId;
    }

    public void setMaxCacheSize(int maxCacheSize) {
        this.maxCacheSize = maxCacheSize;
    }

    public void save(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("autoLoginEnabled", this.autoLoginEnabled);
        editor.putBoolean("privateModeEnabled", this.privateModeEnabled);
        editor.putString("maxCacheSize", Integer.toString(this.maxCacheSize));
        editor.putString("imageSizeForMobile", Integer.toString(this.imageSizeForMobile));
        editor.putString("imageSizeForWiFi", Integer.toString(this.imageSizeForWiFi));
        editor.putString("homeSlideShowAlbumId", this.homeSlideShowAlbumId);
        editor.putString("slideShowType", Integer.toString(this.slideShowType));
        // commit writes synchronously, unlike the apply used by the other model classes, so the
        // settings are stored by the time save returns.
        editor.commit();
    }
}
