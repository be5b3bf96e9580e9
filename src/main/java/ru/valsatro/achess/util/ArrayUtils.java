package ru.valsatro.achess.util;

public class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * Capacity for an int array that must hold need elements: the next power of two, at least 8,
     * so a growing array is reallocated only now and then.
     */
    public static int idealIntArraySize(int need) {
        int size = 8;
        while (size < need) {
            if (size >= (1 << 30)) {
                return need;
            }
            size <<= 1;
        }
        return size;
    }
}
