/*
 * Logging entry points whose bodies are all empty, so every call discards its source, message,
 * throwable and level.
 */
package app.util2;

public class DebugLog {

    public static void logInfo(Object source, String message) {
    }

    public static void logException(Object source, Throwable tr) {
    }

    public static void logExceptionLevel(Object source, Throwable tr, int errorLevel) {
    }

    public static void logDebug(Object source, String message) {
    }

    public static void log(Object source, String message) {
    }

}
