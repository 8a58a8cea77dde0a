package app.model;

import android.text.TextUtils;

/**
 * Thumbnail sizes the JSON requests ask for in "thumbSizeList"; each value is the key of that
 * URL in a ThumbUrl answer.
 */
public enum ImageSize {
    URL_100X100("url100_100"),
    URL_160X120("url160_120"),
    URL_200X200("url200_200"),
    URL_300X300("url300_300"),
    URL_320X240("url320_240"),
    URL_640X480("url640_480"),
    URL_1024X768("url1024_768"),
    URL_1600X1200("url1600_1200"),
    URL_1920X1080("url1920_1080"),
    URL_ORIGINAL_JPEG("urloriginaljpeg");

    private final String value;

    ImageSize(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * All sizes, comma separated, as the item lists and the item info request ask for them.
     */
    public static String getDefault() {
        String[] all = new String[values().length];
        for (ImageSize size : values()) {
            all[size.ordinal()] = size.value;
        }
        return TextUtils.join(",", all);
    }
}
