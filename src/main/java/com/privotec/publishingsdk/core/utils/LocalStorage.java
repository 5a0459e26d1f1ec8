/*
 * Persists longs such as the session number in the app-private SharedPreferences file
 * psdkLocalStorage; every instance opens the same file.
 */
package com.privotec.publishingsdk.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's small values that outlive the process, in one SharedPreferences file.
 */
public class LocalStorage {
    public static final String PREFERENCES_NAME = "psdkLocalStorage";
    protected SharedPreferences mPreferences;

    public LocalStorage(final Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public long getLong(final String key, final long defaultValue) {
        return mPreferences.getLong(key, defaultValue);
    }

    public void setLong(final String key, final long value) {
        // apply makes the value readable at once in this process and writes it to disk in the
        // background.
        mPreferences.edit().putLong(key, value).apply();
    }
}
