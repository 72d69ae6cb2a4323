/*
 * A lazily created singleton that holds no data itself. Each call opens the named private
 * preferences file from the given context, so every caller using the same file name and key shares
 * one value.
 */
package cn.norrovia.idcheck.tools;

import android.content.Context;

/**
 * Key-value storage in private SharedPreferences files, one file per name.
 */
public class IdCheckShareInfo
{
    private static IdCheckShareInfo instance;

    public static IdCheckShareInfo getInstance()
    {
        if (instance == null)
        {
            instance = new IdCheckShareInfo();
        }
        return instance;
    }

    public void putString(Context context, String fileName, String key, String value)
    {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getString already sees the value.
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public String getString(Context context, String fileName, String key, String defaultValue)
    {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, defaultValue);
    }
}
