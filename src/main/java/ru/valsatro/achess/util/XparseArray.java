package ru.valsatro.achess.util;

/**
 * XparseArray maps integers to Objects. Unlike a normal array of Objects, there
 * can be gaps in the indices. It avoids auto-boxing keys and keeps its mappings
 * in an array data structure, using a binary search to find keys.
 * <p> It is possible to iterate over the items in
 * this container using {@link #keyAt(int)} and {@link #valueAt(int)}. Iterating
 * over the keys using <code>keyAt(int)</code> with ascending values of the
 * index will return the keys in ascending order, or the values corresponding to
 * the keys in ascending order in the case of <code>valueAt(int)</code>.
 * </p>
 */
public class XparseArray<E> {

    /**
     * True if there might be elements with value of null.
     */
    private boolean mGarbage = false;

    /**
     * mKeys[0..mSize) is strictly ascending. Removed entries keep their key but hold a null value
     * until gc() compacts the arrays. A null stored by put is therefore dropped at the next
     * compaction.
     */
    private int[] mKeys;
    private Object[] mValues;
    private int mSize;

    /**
     * Creates a new XparseArray containing no mappings.
     */
    public XparseArray() {
        this(10);
    }

    /**
     * Creates a new XparseArray containing no mappings that will not require any
     * additional memory allocation to store the specified
     * number of mappings.
     */
    public XparseArray(int initialCapacity) {
        // A negative capacity throws NegativeArraySizeException.
        mKeys = new int[initialCapacity];
        mValues = new Object[initialCapacity];
        mSize = 0;
    }

    /**
     * Gets the Object mapped from the specified key, or <code>null</code>
     * if no such mapping has been made.
     */
    public E get(int key) {
        int i = binarySearch(key);

        if (i < 0) {
            return null;
        } else {
            return (E) mValues[i];
        }
    }

    /**
     * Removes the mapping from the specified key, if there was any.
     */
    public E remove(int key) {
        // The key is left in place so the sorted order stays intact, and compaction is deferred.
        // Removing an absent key, or one already removed, returns null.
        int i = binarySearch(key);

        if (i >= 0) {
            if (mValues[i] != null) {
                final Object old = mValues[i];
                mValues[i] = null;
                mGarbage = true;
                return (E) old;
            }
        }
        return null;
    }

    /**
     * Removes the mapping at the given index.
     */
    public E removeAt(int index) {
        // Does not compact, so later raw indices are unchanged. The next size, keyAt or valueAt
        // call compacts and may shift them.
        if (mValues[index] != null) {
            final Object old = mValues[index];
            mValues[index] = null;
            mGarbage = true;
            return (E) old;
        }
        return null;
    }

    /**
     * Garbage collects the data structure.
     */
    private void gc() {
        // Stable compaction that keeps the key order. Vacated slots are nulled so their objects
        // can be collected.
        int n = mSize;
        int j = 0;

        int[] keys = mKeys;
        Object[] values = mValues;

        for (int i = 0; i < n; i++) {
            Object val = values[i];

            if (val != null) {
                if (i != j) {
                    keys[j] = keys[i];
                    values[j] = val;
                    values[i] = null;
                }

                j++;
            }
        }

        mGarbage = false;
        mSize = j;
    }

    /**
     * Adds a mapping from the specified key to the specified value,
     * replacing the previous mapping from the specified key if there
     * was one.
     */
    public E put(int key, E value) {
        int i = binarySearch(key);

        if (i >= 0) {
            // Overwrites an existing key. This also revives a removed slot that still holds this
            // key.
            final Object last = mValues[i];
            mValues[i] = value;
            return (E) last;
        } else {
            i = ~i;

            // The removed slot at the insertion point holds a key greater than this one, and the
            // previous key is smaller. Reusing the slot therefore keeps the order without
            // shifting.
            if (i < mSize && mValues[i] == null) {
                mKeys[i] = key;
                mValues[i] = value;
                return null;
            }

            // Compacts only when the arrays are full, to avoid growing them.
            if (mGarbage && mSize >= mKeys.length) {
                gc();

                // Search again because indices may have changed.
                i = ~binarySearch(key);
            }

            if (mSize >= mKeys.length) {
                // The new capacity comes from ArrayUtils.idealIntArraySize for mSize + 1 entries.
                int n = ArrayUtils.idealIntArraySize(mSize + 1);

                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(mKeys, 0, nkeys, 0, mKeys.length);
                System.arraycopy(mValues, 0, nvalues, 0, mValues.length);

                mKeys = nkeys;
                mValues = nvalues;
            }

            // Shifts the tail right by one to open slot i.
            if (mSize - i != 0) {
                System.arraycopy(mKeys, i, mKeys, i + 1, mSize - i);
                System.arraycopy(mValues, i, mValues, i + 1, mSize - i);
            }

            mKeys[i] = key;
            mValues[i] = value;
            mSize++;
            return null;
        }
    }

    /**
     * Returns the number of key-value mappings that this XparseArray
     * currently stores.
     */
    public int size() {
        if (mGarbage) {
            gc();
        }

        return mSize;
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the key from the <code>index</code>th key-value mapping that this
     * XparseArray stores.
     *
     * <p>The keys corresponding to indices in ascending order are guaranteed to
     * be in ascending order, e.g., <code>keyAt(0)</code> will return the
     * smallest key and <code>keyAt(size()-1)</code> will return the largest
     * key.</p>
     */
    public int keyAt(int index) {
        if (mGarbage) {
            gc();
        }

        return mKeys[index];
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the value from the <code>index</code>th key-value mapping that this
     * XparseArray stores.
     *
     * <p>The values corresponding to indices in ascending order are guaranteed
     * to be associated with keys in ascending order, e.g.,
     * <code>valueAt(0)</code> will return the value associated with the
     * smallest key and <code>valueAt(size()-1)</code> will return the value
     * associated with the largest key.</p>
     */
    public E valueAt(int index) {
        if (mGarbage) {
            gc();
        }

        return (E) mValues[index];
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, sets a new
     * value for the <code>index</code>th key-value mapping that this
     * XparseArray stores.
     */
    public void setValueAt(int index, E value) {
        if (mGarbage) {
            gc();
        }

        mValues[index] = value;
    }

    /**
     * Returns the index for which {@link #keyAt} would return the
     * specified key, or a negative number if the specified
     * key is not mapped.
     */
    public int indexOfKey(int key) {
        // Compacts first so the index matches what keyAt and valueAt see.
        if (mGarbage) {
            gc();
        }

        return binarySearch(key);
    }

    /**
     * Returns an index for which {@link #valueAt} would return the
     * specified value, or a negative number if no keys map to the
     * specified value.
     * Beware that this is a linear search, unlike lookups by key,
     * and that multiple keys can map to the same value and this will
     * find only one of them.
     */
    public int indexOfValue(E value) {
        if (mGarbage) {
            gc();
        }

        for (int i = 0; i < mSize; i++) {
            // Compares by identity, not equals().
            if (mValues[i] == value) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Removes all key-value mappings from this XparseArray.
     */
    public void clear() {
        // Values are nulled so they can be collected. Stale keys past mSize are never read.
        int n = mSize;
        Object[] values = mValues;

        for (int i = 0; i < n; i++) {
            values[i] = null;
        }

        mSize = 0;
        mGarbage = false;
    }

    /**
     * Puts a key/value pair into the array, optimizing for the case where
     * the key is greater than all existing keys in the array.
     */
    public E append(int key, E value) {
        // A key that is not larger than the current last key goes through put. This keeps the
        // order and replaces an equal key.
        if (mSize != 0 && key <= mKeys[mSize - 1]) {
            return put(key, value);
        }

        if (mGarbage && mSize >= mKeys.length) {
            gc();
        }

        int pos = mSize;
        if (pos >= mKeys.length) {
            int n = ArrayUtils.idealIntArraySize(pos + 1);

            int[] nkeys = new int[n];
            Object[] nvalues = new Object[n];

            System.arraycopy(mKeys, 0, nkeys, 0, mKeys.length);
            System.arraycopy(mValues, 0, nvalues, 0, mValues.length);

            mKeys = nkeys;
            mValues = nvalues;
        }

        mKeys[pos] = key;
        mValues[pos] = value;
        mSize = pos + 1;
        return null;
    }

    /**
     * Binary search over the keys; returns the index of the key, or the
     * bitwise complement of the insertion point if it is not present.
     */
    private int binarySearch(int value) {
        // -1 is ~0, meaning insert at index 0.
        if (mSize <= 0) {
            return -1;
        }

        // avoid searching if the value is sure to be outside the bounds
        if (value < mKeys[0]) {
            return -1;
        } else if (value > mKeys[mSize - 1]) {
            // ~mSize means insert at the end.
            return ~mSize;
        }

        int lo = 0;
        int hi = mSize - 1;

        while (lo <= hi) {
            final int mid = (lo + hi) / 2;
            final int midVal = mKeys[mid];

            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                return mid; // value found
            }
        }

        // lo is the insertion point, so the caller recovers it with ~.
        return ~lo; // value not present
    }

    /**
     * see if the array is empty
     * @return true is the array is empty
     */
    public boolean isEmpty() {
        if (mGarbage) {
            gc();
        }

        return mSize == 0;
    }

    /**
     * Compresses internal arrays to the current number of mappings.
     */
    public void shrink() {
        if (mGarbage) {
            gc();
        }

        int n = mSize;

        // The arrays are already exactly as large as the contents.
        if (n == mKeys.length) {
            return;
        }

        int[] nkeys = new int[n];
        Object[] nvalues = new Object[n];
        System.arraycopy(mKeys, 0, nkeys, 0, n);
        System.arraycopy(mValues, 0, nvalues, 0, mSize);

        mKeys = nkeys;
        mValues = nvalues;
    }

    /**
     * Clears the values whose keys are less than or equal to the given key.
     */
    public void clearBelow(int below) {
        // Inclusive of below. Only values are cleared here; the next compaction drops their keys.
        int n = mSize;
        int[] keys = mKeys;
        Object[] values = mValues;

        for (int i = 0; i < n; i++) {
            int key = keys[i];
            if (key <= below) {
                values[i] = null;
                mGarbage = true;
            }
        }
    }
}
