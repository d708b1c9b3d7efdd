/*
 * Wraps the private norravia_sp preferences file: a read picks its typed getter from the runtime
 * type of the default value, while writes store strings only.
 */
package com.norravia.sdkcall.tools.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's shared preferences: values are read back as the type of the default. */
public class SpUtils {
    private final SharedPreferences sp;

    public SpUtils(Context context) {
        sp = context.getSharedPreferences("norravia_sp", Context.MODE_PRIVATE);
    }

    /**
     * A Boolean, Integer, Long or Float default selects its getter; any other default, including
     * null, goes to getString, so getSharedPreference("k", null) returns null for an absent key.
     */
    public Object getSharedPreference(String key, Object defaultObject) {
        if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        }
        return sp.getString(key, (String) defaultObject);
    }

    public void put(String key, String value) {
        sp.edit().putString(key, value).commit();
    }
}
