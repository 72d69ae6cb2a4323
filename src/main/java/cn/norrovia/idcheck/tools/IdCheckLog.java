package cn.norrovia.idcheck.tools;

import android.util.Log;

import cn.norrovia.idcheck.ULIdCheckManager;

/**
 * Info lines are written only in debug mode; errors always.
 */
public class IdCheckLog
{
    public static void i(String tag, String msg)
    {
        // The flag is read on every call, so a change applies to the next line.
        if (ULIdCheckManager.isDebug())
        {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg)
    {
        Log.e(tag, msg);
    }
}
