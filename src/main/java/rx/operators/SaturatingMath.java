/*
 * Both methods clamp sums at Long.MAX_VALUE. getAndAddSaturated applies the clamp to an AtomicLong
 * that several threads may update.
 */
package rx.operators;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Addition that yields Long.MAX_VALUE instead of overflowing into negative values.
 */
public final class SaturatingMath {

    public static long saturatedAdd(long a, long b) {
        long result = a + b;
        // Any negative sum returns Long.MAX_VALUE; for example, Long.MAX_VALUE + 1 wraps to
        // Long.MIN_VALUE and is clamped.
        if (result < 0) {
            return Long.MAX_VALUE;
        }
        return result;
    }

    public static long getAndAddSaturated(AtomicLong requested, long n) {
        long current;
        long update;
        do {
            current = requested.get();
            update = saturatedAdd(current, n);
        } while (!requested.compareAndSet(current, update));
        return current;
    }
}
