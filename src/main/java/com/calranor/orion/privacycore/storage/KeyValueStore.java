package com.calranor.orion.privacycore.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value store backed by the SharedPreferences file of the given name. Every instance on the
 * same name shares the same preferences, so what one writes the others read at once.
 */
public class KeyValueStore
{
    private final Context context;
    private final String name;
    private SharedPreferences preferences;

    public KeyValueStore(Context context, String name)
    {
        this.context = context;
        this.name = name;
    }

    public void Load()
    {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Setters apply at once; Save waits until everything written so far is on disk.
     */
    public void Save()
    {
        preferences.edit().commit();
    }

    public void Reset()
    {
        preferences.edit().clear().apply();
    }

    public int GetInt(String key, int defaultValue)
    {
        return preferences.getInt(key, defaultValue);
    }

    public void SetInt(String key, int value)
    {
        preferences.edit().putInt(key, value).apply();
    }

    public void SetLong(String key, long value)
    {
        preferences.edit().putLong(key, value).apply();
    }

    public boolean GetBoolean(String key, boolean defaultValue)
    {
        return preferences.getBoolean(key, defaultValue);
    }

    public void SetBoolean(String key, boolean value)
    {
        preferences.edit().putBoolean(key, value).apply();
    }

    public String GetString(String key, String defaultValue)
    {
        return preferences.getString(key, defaultValue);
    }

    public void SetString(String key, String value)
    {
        preferences.edit().putString(key, value).apply();
    }
}
