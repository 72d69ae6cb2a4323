/*
 * Each public getter passes a resource type ("string", "style", "layout", "id" or "drawable") to
 * one shared lookup in the context's own package. Callers therefore get plain int ids and must
 * handle a result of 0, which Resources.getIdentifier returns when the name does not exist.
 */
package cn.norrovia.idcheck.tools;

import android.content.Context;

/**
 * Looks resources up by name in the host's package, so the SDK needs no generated R class.
 */
public class IdCheckResourceTool
{
    public static int getStringId(Context context, String name)
    {
        return getIdentifier(context, name, "string");
    }

    public static int getStyleId(Context context, String name)
    {
        return getIdentifier(context, name, "style");
    }

    public static int getLayoutId(Context context, String name)
    {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name)
    {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawableId(Context context, String name)
    {
        return getIdentifier(context, name, "drawable");
    }

    private static int getIdentifier(Context context, String name, String type)
    {
        // Uses the context's package name, so the resources must be merged into the host app's
        // package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
