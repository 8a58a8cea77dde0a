/*
 * Turns camera metadata strings and byte counts into display text, loading unit and label
 * templates through a static context that setContext must supply before formatGiga,
 * formatExposure, formatFileSize or formatCacheSize runs. Shutter, aperture and focal length go
 * through the private Fraction class, which accepts "n/d" or a plain number. The form shown
 * depends on how the value compares with 0 or 1, and an unparsable input is passed through as is.
 * Byte counts are divided with BigDecimal to two decimal places, then printed with a root-locale
 * NumberFormat so the decimal separator is always a dot.
 */
package app.util2;

import android.content.Context;
import android.text.TextUtils;

import com.velviro.gadget.mypt.R;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

public class ValueFormatter {
    /**
     * Shared by every resource-backed formatter; it stays null until setContext is called.
     */
    private static Context appContext;

    // Represents a fraction with a numerator and a denominator.
    private static class Fraction {
        private double numerator = 0;
        private double denominator = 0;

        // Creates a fraction from a number or a slash-separated string.
        private Fraction(String value) {
            // Splits at the first slash, so "1/250" gives 1 and 250 and "30" gives 30/1. A
            // malformed part throws NumberFormatException, which parse absorbs.
            int slash = value.indexOf("/");
            if (slash == -1) {
                numerator = Double.parseDouble(value);
                denominator = 1;
            } else {
                numerator = Double.parseDouble(value.substring(0, slash));
                denominator = Double.parseDouble(value.substring(slash + 1, value.length()));
            }
        }

        // Parses a numeric value or a slash-separated string into a fraction.
        public static Fraction parse(String value) {
            // Null means the input was null or unparsable, and callers then fall back to the raw
            // string.
            Fraction fraction = null;
            if (value != null) {
                try {
                    fraction = new Fraction(value);
                } catch (Exception e) {
                    // Ignore invalid numbers.
                }
            }
            return fraction;
        }

        // Compares this fraction value with a decimal value.
        public int compareValue(double value) {
            // A zero denominator yields an infinity, or NaN for "0/0". Double.compare ranks NaN
            // above every value, so "0/0" reaches toDecimalString, which returns an empty string.
            return Double.compare(numerator * 1.0 / denominator, value);
        }

        // Formats the fraction as a reciprocal.
        public String toReciprocalString() {
            // Inverts and rounds to one decimal: 1/250 gives 250.0 and is printed "1/250", while
            // 10/25 gives 2.5 and is printed "1/2.5".
            BigDecimal reciprocal = new BigDecimal(denominator * 1.0 / numerator);
            BigDecimal rounded = reciprocal.setScale(1,
                    reciprocal.signum() > 0 ? BigDecimal.ROUND_HALF_UP : BigDecimal.ROUND_HALF_DOWN);
            // The int and float values differ only when the tenths digit is nonzero; otherwise the
            // zero fraction is dropped by rescaling to 0, which needs no rounding.
            if (rounded.intValue() != rounded.floatValue()) return "1/" + rounded.toPlainString();
            return "1/" + rounded.setScale(0).toPlainString();
        }

        // Formats the fraction as a decimal using the decimal part size.
        public String toDecimalString(int decPart) {
            double quotient = numerator * 1.0 / denominator;
            // A BigDecimal cannot hold NaN or infinity, so these cases become an empty result that
            // callers show as nothing.
            if (Double.isNaN(quotient) || Double.isInfinite(quotient)) return "";
            BigDecimal decimal = new BigDecimal(quotient);
            BigDecimal rounded = decimal.setScale(1, decimal.signum() > 0 ?
                    BigDecimal.ROUND_HALF_UP : BigDecimal.ROUND_HALF_DOWN);
            // A nonzero tenths digit is kept whatever decPart says, so "49/2" with decPart 0 still
            // gives "24.5".
            if (rounded.intValue() != rounded.floatValue()) return rounded.toPlainString();
            // Whole values are padded or cut to decPart places: "4" with decPart 1 gives "4.0",
            // and "30/1" with decPart 0 gives "30".
            return rounded.setScale(decPart).toPlainString();
        }
    } // Fraction class

    // Sets the context used to load string resources.
    public static void setContext(Context context) {
        appContext = context;
    }

    // Formats a byte count as a value in gigabytes.
    public static String formatGiga(long value) {
        // A value of -1 means the size is not known yet, so only the unit template is filled, with
        // an empty number.
        if (value == -1) return appContext.getString(R.string.format_cache_size_giga_unit, "");

        NumberFormat numberFormat = NumberFormat.getInstance(Locale.ROOT);
        numberFormat.setMinimumFractionDigits(0);

        BigDecimal bigValue = new BigDecimal(value);
        // Binary gigabytes rounded half-up to two places: 1610612736 bytes gives 1.50, which
        // prints as "1.5" because the minimum fraction digit count is zero.
        bigValue = bigValue.divide(new BigDecimal(1024 * 1024 * 1024), 2, BigDecimal.ROUND_HALF_UP);
        double formattedValue = bigValue.doubleValue();
        return appContext.getString(R.string.format_cache_size_giga_unit,
                numberFormat.format(formattedValue));
    }

    // Formats an exposure value with a leading plus sign when needed.
    public static String formatExposure(String value) {
        if (value != null && !value.isEmpty()) {
            try {
                double exp = Double.parseDouble(value);
                // Only positive readings gain a sign: "0.7" becomes "+0.7", while "0" and "-1"
                // stay as they are. Input that cannot be parsed returns "".
                if (exp > 0 && !value.startsWith("+")) {
                    value = "+" + value;
                }
                return appContext.getString(R.string.exposure_value, value);
            } catch (NumberFormatException e) {
                // Ignore invalid numbers.
            }
        }
        return "";
    }

    // Formats a shutter speed value with an optional second suffix.
    public static String formatShutter(String value, boolean second) {
        String valueStr = "";
        Fraction fraction = Fraction.parse(value);
        if (fraction != null) {
            // "0/1" shows nothing; one second or more prints as a whole number, e.g. "2/1" gives
            // "2"; shorter exposures print as a reciprocal, e.g. "1/125".
            if (fraction.compareValue(0) == 0) {
                valueStr = "";    // sec = 0
            } else if (fraction.compareValue(1) >= 0) {     // sec >= 1
                valueStr = fraction.toDecimalString(0);     // X
            } else {                                        // sec < 1
                valueStr = fraction.toReciprocalString();   // 1/X
            }
        } else {
            // A null input stays null here, and the TextUtils.isEmpty check below then turns it
            // into "".
            valueStr = value;
        }

        if (!TextUtils.isEmpty(valueStr)) {
            if (second) {
                return valueStr + " sec";
            } else {
                return valueStr;
            }
        } else {
            return "";
        }
    }

    // Formats an aperture value with an optional f-stop prefix.
    public static String formatAperture(String value, boolean fNumber) {
        String valueStr = "";
        Fraction fraction = Fraction.parse(value);
        if (fraction != null) {
            if (fraction.compareValue(0) == 0) {
                valueStr = "";      // F = 0
            } else {                // F > 0
                // Always one decimal for whole values, so "56/10" gives "5.6" and "8" gives "8.0".
                valueStr = fraction.toDecimalString(1);     // X.X
            }
        } else {
            valueStr = value;
        }

        if (!TextUtils.isEmpty(valueStr)) {
            if (fNumber) {
                return "f/" + valueStr;
            } else {
                return valueStr;
            }
        } else {
            return "";
        }
    }

    // Formats a byte count as kilobytes, megabytes, or gigabytes.
    public static String formatFileSize(long value, boolean forCacheSize) {
        int resId = R.string.format_file_size_kilo_unit;
        double formattedValue = 0;

        NumberFormat numberFormat = NumberFormat.getInstance(Locale.ROOT);
        numberFormat.setMaximumFractionDigits(2);
        // Nonzero file sizes always show exactly two decimals; zero, and every cache-size result,
        // shows at least one.
        if (value != 0 && !forCacheSize) {
            numberFormat.setMinimumFractionDigits(2);
        } else {
            numberFormat.setMinimumFractionDigits(1);
        }
        int decPart = 2;

        // Decimal (1000-based) thresholds: 1536000 bytes falls in the megabyte branch and becomes
        // 1.54. Each product fits in an int, since 10^9 is below 2^31.
        if (value == 0) {
            formattedValue = value;
            // The forCacheSize flag only picks the cache-size template; the number itself is
            // computed the same way.
            if (forCacheSize) resId = R.string.format_cache_size_kilo_unit;
        } else if (value < 1000 * 1000) {
            BigDecimal bigValue = new BigDecimal(value);
            bigValue = bigValue.divide(new BigDecimal(1000), decPart, BigDecimal.ROUND_HALF_UP);
            formattedValue = bigValue.doubleValue();
            if (forCacheSize) resId = R.string.format_cache_size_kilo_unit;
        } else if (value < 1000 * 1000 * 1000) {
            BigDecimal bigValue = new BigDecimal(value);
            bigValue = bigValue.divide(new BigDecimal(1000 * 1000), decPart, BigDecimal.ROUND_HALF_UP);
            formattedValue = bigValue.doubleValue();
            resId = forCacheSize ? R.string.format_cache_size_mega_unit : R.string.format_file_size_mega_unit;
        } else {
            BigDecimal bigValue = new BigDecimal(value);
            bigValue = bigValue.divide(new BigDecimal(1000 * 1000 * 1000), decPart, BigDecimal.ROUND_HALF_UP);
            formattedValue = bigValue.doubleValue();
            resId = forCacheSize ? R.string.format_cache_size_giga_unit : R.string.format_file_size_giga_unit;
        }
        return appContext.getString(resId, numberFormat.format(formattedValue));
    }

    // Formats a focal length value in millimeters.
    public static String formatFocalLength(String value) {
        String valueStr = "";
        Fraction fraction = Fraction.parse(value);
        if (fraction != null) {
            if (fraction.compareValue(0) == 0) {
                valueStr = "";    // FL = 0
            } else {              // FL > 0
                valueStr = fraction.toDecimalString(0);     // X
            }
        } else {
            valueStr = value;
        }

        if (!TextUtils.isEmpty(valueStr)) {
            return valueStr + " mm";
        }
        return "";
    }

    // Calculates the percentage of a value within a total, both rounded up to gigabytes.
    public static int percentOf(double value, double total) {
        // A zero value returns early. Both operands are rounded up to hundredths of a gigabyte
        // before the ratio is truncated, so 0.5 GB of 2 GB gives 0.50/2.00 and 25.
        if (value == 0) return 0;
        BigDecimal bigValue = new BigDecimal(value);
        BigDecimal bigTotal = new BigDecimal(total);
        value = bigValue.divide(new BigDecimal(1024 * 1024 * 1024),
                2, BigDecimal.ROUND_CEILING).doubleValue();
        total = bigTotal.divide(new BigDecimal(1024 * 1024 * 1024),
                2, BigDecimal.ROUND_CEILING).doubleValue();
        return (int) (value / total * 100.0);
    }

    // Formats a byte count as a cache size value in kilobytes, megabytes, or gigabytes.
    public static String formatCacheSize(long value) {
        int resId = R.string.format_cache_size_kilo_unit;
        // A value of -1 is treated as unknown and gets an empty number in the kilobyte template.
        if (value == -1) return appContext.getString(resId, "");

        NumberFormat numberFormat = NumberFormat.getInstance(Locale.ROOT);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        int decPart = 2;

        double formattedValue = 0;
        if (value == 0) {
            formattedValue = value;
        } else if (value < 1024 * 1024) {
            BigDecimal bigValue = new BigDecimal(value);
            bigValue = bigValue.divide(new BigDecimal(1024), decPart, BigDecimal.ROUND_CEILING);
            formattedValue = bigValue.doubleValue();
        } else if (value < 1024 * 1024 * 1024) {
            BigDecimal bigValue = new BigDecimal(value);
            bigValue = bigValue.divide(new BigDecimal(1024 * 1024), decPart, BigDecimal.ROUND_CEILING);
            formattedValue = bigValue.doubleValue();
            resId = R.string.format_cache_size_mega_unit;
        } else {
            BigDecimal bigValue = new BigDecimal(value);
            bigValue = bigValue.divide(new BigDecimal(1024 * 1024 * 1024), decPart, BigDecimal.ROUND_CEILING);
            formattedValue = bigValue.doubleValue();
            resId = R.string.format_cache_size_giga_unit;
        }
        return appContext.getString(resId, numberFormat.format(formattedValue));
    }
}
