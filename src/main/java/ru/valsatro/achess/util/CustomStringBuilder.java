/*
 * Builds text in a growable char array and exposes it as a CharSequence through GetChars. Appends
 * write at index count and then advance it. The array grows when full, and clear only resets
 * count, so one buffer can be reused with no new allocation. toString, subSequence and getChars
 * copy chars out of the array.
 */
package ru.valsatro.achess.util;

import android.text.GetChars;

public class CustomStringBuilder implements GetChars {
    private static final char[] NUMBERS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
    };

    /**
     * Only the first count chars are live; anything past them is left over from earlier writes.
     */
    private char[] value;

    private int count;

    public CustomStringBuilder(final int capacity) {
        value = new char[capacity];
    }

    public int capacity() {
        return value.length;
    }

    private void enlargeBuffer(int minimumCapacity) {

        // Capacity grows by half plus two, or to the requested minimum if that is larger. For
        // example, 10 becomes max(11, 5+10+2) = 17. Only the live chars are copied across.
        final char[] newData = new char[Math.max(minimumCapacity, (value.length >> 1) + value.length + 2)];
        System.arraycopy(value, 0, newData, 0, count);
        value = newData;
    }

    public void append(final char character) {
        if (count == value.length) {
            enlargeBuffer(count + 1);
        }
        value[count++] = character;
    }

    public void append(final String string) {
        final int length = string.length();
        final int adding = count + length;

        if (adding > value.length) {
            enlargeBuffer(adding);
        }
        string.getChars(0, length, value, count);
        count = adding;
    }

    // writes at most the last three digits of the number
    public void append(int i) {
        // Reserves four slots, one for a sign and up to three digits, so the writes below cannot
        // run past the array.
        int adding = count + 4;

        if (adding > value.length) {
            enlargeBuffer(adding);
        }
        if (i < 0) {
            i = -i;
            value[count++] = '-';
        }
        if (i >= 100) {
            // Taking i % 1000 first drops higher digits. For example, 1234 gives 234, so this
            // writes 2, 3, 4; append(-5) writes "-5".
            final int h = (i % 1000 / 100);
            value[count++] = NUMBERS[h];
            final int d = (i % 100 / 10);
            value[count++] = NUMBERS[d];
            final int u = i % 10;
            value[count++] = NUMBERS[u];
        } else if (i >= 10) {
            final int d = (i / 10);
            value[count++] = NUMBERS[d];
            final int u = i % 10;
            value[count++] = NUMBERS[u];
        } else {
            value[count++] = NUMBERS[i];
        }
    }

    public char charAt(final int offset) {
        if (offset < 0 || offset >= count) {
            indexOutOfBounds(offset);
        }
        return value[offset];
    }

    /**
     * end is clamped to count, equal bounds do nothing, and the tail after end is shifted left.
     * For example, "abcdef" with delete(1,3) becomes "adef" and count goes from 6 to 4.
     */
    public void delete(int start, int end) {
        if (start < 0) {
            indexOutOfBounds(start);
        }
        if (end > count) {
            end = count;
        }
        if (end == start) {
            return;
        }
        if (end < start) {
            indexOutOfBounds(end);
        }
        final int length = count - end;
        if (length > 0) {
            System.arraycopy(value, end, value, start, length);
        }
        count -= end - start;
    }

    public int indexOf(final char c) {
        for (int i = 0; i < count; i++) {
            if (value[i] == c) {
                return i;
            }
        }
        return -1;
    }

    public String toString() {
        return count == 0 ? "" : new String(value, 0, count);
    }

    /**
     * This always throws, so a call to it ends the calling method even though its result is never
     * used.
     */
    private StringIndexOutOfBoundsException indexOutOfBounds(final int offset) {
        throw new StringIndexOutOfBoundsException(offset);
    }

    /**
     * Reads the array with no check against count, so the caller must keep indices within
     * length().
     */
    public CharSequence subSequence(final int start, final int end) {
        return new String(value, start, end - start);
    }

    public void getChars(final int start, final int end, final char[] dst, final int dstStart) {
        System.arraycopy(value, start, dst, dstStart, end - start);
    }

    public void clear() {
        count = 0;
    }

    /**
     * Returns the internal array itself. Its length is the capacity, and only indices below
     * length() are live.
     */
    public char[] getValue(){
    	return value;
    }
    
	@Override
	public int length() {
		return count;
	}
}
