/*
 * Maps null values to a private marker object and back, so values can pass through containers that
 * use null to mean empty. One shared instance serves every type parameter.
 */
package rx.operators;

import java.io.Serializable;

public final class NotificationLite<T> {
    private static final NotificationLite instance = new NotificationLite();
    private static final Object completedMarker = new Serializable() {
        @Override
        public String toString() {
            return "Notification=>Completed";
        }
    };
    private static final Object nullMarker = new Serializable() {
        @Override
        public String toString() {
            return "Notification=>NULL";
        }
    };

    private NotificationLite() {
    }

    public static <T> NotificationLite<T> getInstance() {
        return instance;
    }

    public Object toNotification(T value) {
        return value == null ? nullMarker : value;
    }

    public T getValue(Object notification) {
        // The comparison is by identity, so only the exact marker maps back to null; any other
        // object is cast and returned.
        if (notification == nullMarker) {
            return null;
        }
        return (T) notification;
    }
}
