package app.util;

import java.util.Objects;

public final class ArrayUtils {

    /**
     * A null array contains nothing.
     */
    public static boolean contains(final int[] array, final int value) {
        if (array == null) return false;
        for (final int item : array) {
            if (item == value) return true;
        }
        return false;
    }

    /**
     * A null array is treated as empty; elements are compared with Objects.equals rather than
     * by reference.
     */
    public static <T> boolean containsItem(final T[] array, final T value) {
        final int len = array != null ? array.length : 0;
        for (int i=0; i < len; i++) {
            if (Objects.equals(array[i], value)) {
                if (i >= 0) return true;
            }
        }
        return false;
    }
}
