/*
 * Builds request URIs from a path and an optional query format template, and supplies small URL
 * and locale helpers.
 */
package app.util2;

import android.net.Uri;
import android.text.TextUtils;

import app.model.ApiConstants;

import java.util.Locale;
import java.util.regex.Pattern;

public class UrlUtil {
    public static Uri buildUri(String path, String query, Object... args) {
        String url = formatUrl(path, query, args);
        // Returns null when the path is null or empty.
        return url == null ? null : Uri.parse(url);
    }

    public static Uri buildUri(ApiConstants.UrlTemplate t, Object... args) {
        return buildUri(t.getPath(), t.getQuery(), args);
    }

    private static String formatUrl(String path, String query, Object... args) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        if (!TextUtils.isEmpty(query)) {
            // The whole path?query string serves as the format string, so a % in the path is also
            // read as a format specifier. With no query, args are ignored and the path is returned
            // unformatted.
            return String.format(Locale.US, path + "?" + query, args);
        } else {
            return path;
        }
    }

    public static String getLanguageTag() {
        String language = Locale.getDefault().getLanguage();
        // Only zh with a country containing cn or tw gets a region suffix, so zh_TW gives "zh-tw"
        // while other Chinese regions give plain "zh".
        if (language.equals("zh") && (Locale.getDefault().getCountry().toLowerCase().contains("cn") || Locale.getDefault().getCountry().toLowerCase().contains("tw"))) {
            return language + "-" + Locale.getDefault().getCountry().toLowerCase();
        }
        return language;
    }

    public static String forceHttps(String url) {
        return Pattern.compile("http://").matcher(url).replaceFirst("https://");
    }

}
