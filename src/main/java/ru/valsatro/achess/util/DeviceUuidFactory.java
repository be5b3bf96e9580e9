package ru.valsatro.achess.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.UUID;

/**
 * Random UUID made on the first call and kept in the default shared preferences, so every later
 * call and start gives the same one.
 */
public class DeviceUuidFactory {
    private static final String PREFS_DEVICE_ID = "device_id";

    public static synchronized UUID getDeviceUuid(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String id = sp.getString(PREFS_DEVICE_ID, null);
        if (id != null) {
            try {
                return UUID.fromString(id);
            } catch (IllegalArgumentException e) {
                // not a UUID: replaced by a new one below
            }
        }
        UUID uuid = UUID.randomUUID();
        sp.edit().putString(PREFS_DEVICE_ID, uuid.toString()).apply();
        return uuid;
    }
}
