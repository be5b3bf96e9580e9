/*
 * Wraps the dialog's argument Bundle so callers can store and read typed values by key without
 * checking for a missing Bundle. Every write goes through getBundle, which creates and attaches an
 * empty Bundle on first use. Reads never create one. When no arguments were ever set, a read
 * returns the default: false, 0, null or the given defaultValue.
 */
package ru.valsatro.achess.util;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Parcelable;

public class BundledDialogFragment extends DialogFragment {

    public BundledDialogFragment() {
    }

    /**
     * Creating and attaching the Bundle here means later writes land in the same object that
     * getArguments returns.
     */
    public Bundle getBundle() {
        Bundle data = getArguments();
        if (data == null) {
            data = new Bundle();
            setArguments(data);
        }
        return data;
    }

    public void putBoolean(String key, boolean value) {
        getBundle().putBoolean(key, value);
    }

    public void putInt(String key, int value) {
        getBundle().putInt(key, value);
    }

    public void putString(String key, String value) {
        getBundle().putString(key, value);
    }

    /**
     * A null value is not stored, so any earlier value under the same key stays in place.
     */
    public void putParcelable(String key, Parcelable value) {
        if (value != null) {
            getBundle().putParcelable(key, value);
        }
    }

    public boolean getBoolean(String key) {
        Bundle data = getArguments();
        return data == null ? false : data.getBoolean(key);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        Bundle data = getArguments();
        return data == null ? defaultValue : data.getInt(key, defaultValue);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Bundle data = getArguments();
        return data == null ? defaultValue : data.getString(key, defaultValue);
    }

    public Parcelable getParcelable(String key) {
        Bundle data = getArguments();
        return data == null ? null : (Parcelable) data.getParcelable(key);
    }
}
