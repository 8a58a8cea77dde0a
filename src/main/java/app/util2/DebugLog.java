package app.util2;

/**
 * Every method has an empty body, so logging calls have no effect.
 */
public class DebugLog {

    public static void logInfo(Object t, String message) {
    }

    public static void logException(Object t, Throwable tr) {
    }

    public static void logExceptionLevel(Object t, Throwable tr, int errorLevel) {
    }

    public static void logDebug(Object t, String message) {
    }

    public static void log(Object t, String message) {
    }

}
