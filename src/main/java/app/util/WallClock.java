package app.util;

/**
 * Instances of this class provide current time in UTC in milliseconds.
 */
public class WallClock implements Clock {

    private static final WallClock instance = new WallClock();

    /**
     * Not instantiable; the one shared instance comes from getInstance().
     */
    private WallClock() {
    }

    /**
     * Returns current instance.
     *
     * @return current instance
     */
    public static Clock getInstance() {
        return instance;
    }

    /**
     * Returns current time in UTC in milliseconds.
     *
     * @return current time in UTC
     */
    @Override
    public final long now() {
        // Follows the device clock, so it can jump when the system time is changed.
        return System.currentTimeMillis();
    }
}
