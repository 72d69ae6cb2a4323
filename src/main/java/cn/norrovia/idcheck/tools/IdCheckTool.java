/*
 * Two helpers: one reports whether a network connection is active, the other reads numeric fields
 * from a minimal-json object with a fallback value.
 */
package cn.norrovia.idcheck.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class IdCheckTool
{
    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager, or no active network, counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The default is returned when the name is missing or its value is not a number.
     */
    public static long GetJsonValLong(JsonObject jo, String name, long defaultValue)
    {
        JsonValue value = jo.get(name);
        return value != null && value.isNumber() ? value.asLong() : defaultValue;
    }

    public static int GetJsonValInt(JsonObject jo, String name, int defaultValue)
    {
        JsonValue value = jo.get(name);
        // isNumber keeps strings, booleans and JSON null from reaching asInt; those give the
        // default, as post relies on when it reads "code" with -1.
        return value != null && value.isNumber() ? value.asInt() : defaultValue;
    }
}
