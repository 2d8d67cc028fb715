/*
 * Thin wrapper over the default SharedPreferences, with typed reads and a single put that picks
 * the setter from the value's runtime type.
 */
package ru.brarevel.library.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceStore {
    private SharedPreferences prefs;

    public PreferenceStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public Boolean getBoolean(String key, Boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    /**
     * defValue is unboxed, so passing null throws a NullPointerException; getBoolean behaves the
     * same way.
     */
    public Integer getInt(String key, Integer defValue) {
        return prefs.getInt(key, defValue);
    }

    public Integer getDownloadMode() {
        // Falls back to mode 0 when no mode is stored.
        return getInt("downloadMode", 0);
    }

    /**
     * A null value, or any type other than Boolean, Long, Integer, String or Float, writes
     * nothing, but commit still runs. commit writes synchronously and blocks the calling thread.
     */
    public void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);

        if (value instanceof Long)
            editor.putLong(key, (Long) value);

        if (value instanceof Integer)
            editor.putInt(key, (Integer) value);

        if (value instanceof String)
            editor.putString(key, (String) value);

        if (value instanceof Float)
            editor.putFloat(key, (Float) value);

        editor.commit();
    }

}
