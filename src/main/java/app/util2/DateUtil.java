/*
 * Formats and parses timestamps for display, each call building its own formatter in the device
 * time zone or, when utc is true, in UTC. init must run before the context-based methods, because
 * it stores the context and creates the shared regex and the two static lists that
 * formatDateOrdered fills and empties on every call. Localized output uses the English "MMM. dd,
 * yyyy" form when the default language is en and the system date format otherwise.
 * formatDateOrdered and toLocalizedYearMonth build on that localized form to drop the day.
 */
package app.util2;

import android.content.Context;
import android.widget.TextView;

import album.model.AlbumList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtil {

    /**
     * Group 1 takes a run of letters and digits; otherwise group 2 takes a run that starts with
     * any other character and continues up to the next digit.
     */
    private static Pattern tokenPattern;
    /**
     * Scratch lists filled and emptied within each formatDateOrdered call; being static, they are
     * shared by every caller.
     */
    private static ArrayList<String> separators;
    private static Context appContext;
    private static ArrayList<String> tokens;

    private static String formatDate(Date date, boolean utc) {
        // Follows the user's system short-date setting, so appContext must already be set by init.
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(appContext);
        if (utc) {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return dateFormat.format(date);
    }

    private static String formatDateEnglish(Date date, boolean utc) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM. dd, yyyy", Locale.ENGLISH);
        if (utc) {
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return simpleDateFormat.format(date);
    }

    private static String formatTimeOfDay(Date date, boolean utc) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        if (utc) {
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return simpleDateFormat.format(date);
    }

    public static long toDateKey(long timeMillis, boolean utc) {
        // Formatting to yyyyMMdd and parsing back drops the time of day, giving 00:00 of that day
        // in the chosen zone; 10:30 UTC with utc true becomes 00:00 UTC of the same day. A parse
        // failure yields 0.
        String keyString = formatWithPattern(new Date(timeMillis), "yyyyMMdd", utc);
        return parseDate(keyString, "yyyyMMdd", utc);
    }

    public static GregorianCalendar newUtcCalendar() {
        return new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    }

    private static String formatYear(Date date, boolean utc) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
        if (utc) {
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return simpleDateFormat.format(date);
    }

    public static void init(Context context) {
        appContext = context;
        tokens = new ArrayList<>(3);
        separators = new ArrayList<>(3);
        tokenPattern = Pattern.compile("([\\da-zA-Z]+)|([\\Da-zA-Z]+)");
    }

    private static boolean isEnglishLocale() {
        // Only the language code is compared, so en-US and en-GB both count as English.
        return Locale.getDefault().getLanguage().equals("en");
    }

    public static boolean isShotDateType(AlbumList.ViewType viewType) {
        return AlbumList.ViewType.ShotDate.equals(viewType)
                || AlbumList.ViewType.ShotDateList.equals(viewType)
                || AlbumList.ViewType.ShotYearDateList.equals(viewType)
                || AlbumList.ViewType.ShotYearMonthDateList.equals(viewType);
    }

    public static void setDateViews(long timeMillis, TextView monthDayTextView, TextView yearTextView) {
        // Always uses the device zone and the English form whatever the locale, so the split at ",
        // " finds the year.
        String date = DateUtil.formatDateEnglish(new Date(timeMillis), false);
        String year = date.split(", ")[1]; // Sep. 04, 2018 => 2018
        String monthDay = date.split(", ")[0]; // Sep. 04, 2018 => Sep. 04
        yearTextView.setText(year);
        monthDayTextView.setText(monthDay + ",");
    }

    public static String formatDateLocalized(long timeMillis, boolean utc) {
        return isEnglishLocale() ? formatDateEnglish(new Date(timeMillis), utc) : formatDate(new Date(timeMillis), utc);
    }

    public static String formatDateOrdered(long timeMillis, boolean utc) {
        String formattedDate = formatDateLocalized(timeMillis, utc);
        Matcher matcher = tokenPattern.matcher(formattedDate);
        // For "Sep. 04, 2018" this gives the tokens Sep, 04 and 2018 and the separators ". " and
        // ", ".
        while (matcher.find()) {
            if (matcher.group(1) != null) {
                tokens.add(matcher.group(1));
            } else {
                separators.add(matcher.group(2));
            }
        }

        // Rebuilds the date in the system's field order, leaving out the day.
        char[] dateOrder = android.text.format.DateFormat.getDateFormatOrder(appContext);
        String ordered = "";
        // Tokens are taken by position i, so the formatted string must list its fields in the same
        // order as dateOrder. With order M, d, y and "Sep. 04, 2018": i=0 adds "Sep", i=1 is
        // skipped, and i=2 adds separators.get(0) ". " and then "2018", giving "Sep. 2018".
        for (int i = 0; i < dateOrder.length; ++i) {
            if (dateOrder[i] != 'd') {
                if (ordered.length() > 0) {
                    ordered += isEnglishLocale() ? separators.get(i - 2) : separators.get(i - 1);
                }
                ordered += tokens.get(i);
            }
        }
        // When three separators were found, the third is appended after the last kept token.
        if (separators.size() == 3) {
            ordered += separators.get(2);
        }

        // The lists are static, so leaving them filled would corrupt the next call's indexes.
        tokens.clear();
        separators.clear();

        return ordered;
    }

    public static String formatYearMonth(long timeMillis, boolean utc) {
        Date date = new Date(timeMillis);
        // A fixed locale and numeric pattern give output such as "2018/09" on every device.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM", Locale.JAPAN);
        if (utc) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return format.format(date);
    }

    public static String formatDateTime(long timeMillis, boolean utc) {
        Date date = new Date(timeMillis);
        // Same locale choice as formatDateLocalized, followed by a space and a 24-hour HH:mm:ss
        // time.
        String formattedDate = isEnglishLocale() ? formatDateEnglish(date, utc) : formatDate(date, utc);
        String formattedTime = formatTimeOfDay(date, utc);
        return formattedDate + " " + formattedTime;
    }

    public static String toLocalizedYearMonth(String dateStr) {
        // Other locales, and strings that do not parse as yyyy/MM, come back unchanged. "2018/09"
        // parses to the first of September in the device zone, which formatDateOrdered renders as
        // "Sep. 2018" when the system order is M, d, y.
        if (isEnglishLocale()) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM", Locale.JAPAN);
            try {
                Date date = dateFormat.parse(dateStr);
                return formatDateOrdered(date.getTime(), false);
            } catch (ParseException ignored) {
            }
        }
        return dateStr;
    }

    public static String formatWithPattern(Date date, String pattern, boolean utc) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        if (utc) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return format.format(date);
    }

    public static long parseDate(String date, String pattern, boolean utc) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        if (utc) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        try {
            return format.parse(date).getTime();
        } catch (ParseException e) {
            // A non-matching string yields 0, which callers cannot tell apart from the epoch
            // itself.
            return 0;
        }
    }

    public static String formatTime(long timeMillis, boolean utc) {
        return formatTimeOfDay(new Date(timeMillis), utc);
    }

    public static String formatYear(long timeMillis, boolean utc) {
        return formatYear(new Date(timeMillis), utc);
    }

}
