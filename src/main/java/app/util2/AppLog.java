package app.util2;

import android.util.Log;

/**
 * Log output tagged with the simple class name of the object that logs (or the class itself).
 */
public class AppLog {

    private static String tag(Object source) {
        if (source == null) {
            return "MyPT";
        }
        Class<?> type = source instanceof Class ? (Class<?>) source : source.getClass();
        String name = type.getSimpleName();
        return name.isEmpty() ? type.getName() : name;
    }

    public static void logVerbose(Object source, String message) {
        Log.v(tag(source), message);
    }

    public static void logDebug(Object source, String message) {
        Log.d(tag(source), message);
    }

    /**
     * Logs a response body on one line, with its line breaks and indentation removed.
     */
    public static void logDebugCompact(Object source, String message) {
        Log.d(tag(source), message == null ? "null" : message.replaceAll("\\s*[\\r\\n]+\\s*", ""));
    }

    public static void logError(Object source, String message) {
        Log.e(tag(source), message);
    }
}
