package cn.norrovia.idcheck.widget;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Toast;

public class ULToast
{
    /**
     * Shows the message at the top of the screen, on the UI thread. Duration is Toast.LENGTH_SHORT
     * (0) or Toast.LENGTH_LONG (1).
     */
    public static void showTop(final Activity activity, final String message, final int duration)
    {
        // Runs at once on the UI thread, otherwise it is posted there.
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Toast toast = Toast.makeText(activity, message, duration);
                // Centered horizontally, 100 pixels below the top edge.
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                toast.show();
            }
        });
    }
}
