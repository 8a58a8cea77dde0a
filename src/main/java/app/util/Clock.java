/*
 * Single-method source of the current time, returned as a long value.
 */
package app.util;

public interface Clock {
    long now();
}
