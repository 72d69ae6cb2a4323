package cn.norrovia.idcheck.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.norrovia.idcheck.tools.IdCheckResourceTool;

/**
 * A modal message with one confirm button. Callers may be on any thread, so it is built and shown
 * on the UI thread.
 */
public class ULDialog
{
    public static void showMessage(Activity activity, String title, String message)
    {
        showMessage(activity, title, message, null);
    }

    /**
     * The listener, if any, runs when the confirm button dismisses the dialog.
     */
    public static void showMessage(final Activity activity, final String title, final String message, final DialogInterface.OnDismissListener listener)
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Not cancelable, so back and outside touches do nothing. A positive button with a
                // null listener still dismisses the dialog.
                AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(activity.getString(IdCheckResourceTool.getStringId(activity, "ul_btn_confirm")), null).create();
                // A null listener is allowed; the dialog then just closes.
                dialog.setOnDismissListener(listener);
                dialog.show();
            }
        });
    }
}
