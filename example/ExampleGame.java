/*
 * Drives the SDK end to end in one Robolectric test: it builds a resumed Activity, fills a config
 * from system properties, registers both listeners, then runs the main looper with show() after
 * each step. Each step takes the newest dialog from ShadowDialog and clicks or fills views found
 * by resource name through id(), so those names must match the SDK's layouts. dialogsShown and
 * toastsShown persist across show() calls, so each dialog and toast is printed only once. If no
 * rules dialog with a confirm button is showing after init, the run ends there.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.norrovia.idcheck.ULIdCheckConfig;
import cn.norrovia.idcheck.ULIdCheckInitListener;
import cn.norrovia.idcheck.ULIdCheckManager;
import cn.norrovia.idcheck.tools.IdCheckResourceTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * A game's part, under Robolectric: init with a config from -D options, confirm the rules, submit
 * -Dname and -Dnumber, check and pay -Dprice, go offline. Prints each callback, dialog and toast.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame
{
    /**
     * Host for every SDK call and for resource lookups; set at the start of play().
     */
    private Activity activity;
    /**
     * How many entries of ShadowDialog.getShownDialogs() have already been printed.
     */
    private int dialogsShown;
    private int toastsShown;

    @Test
    public void play()
    {
        // setup() takes the activity through create, start and resume, so dialogs can be attached
        // to it.
        this.activity = Robolectric.buildActivity(Activity.class).setup().get();
        ULIdCheckConfig config = new ULIdCheckConfig();
        // Integer.getInteger falls back to 1 when -Dlevel is unset or is not a number.
        config.setIdentityCheckLevel(Integer.getInteger("level", 1));
        // Only the text "true", in any letter case, enables payment; it defaults to true when
        // unset.
        config.setPayEnabled(Boolean.parseBoolean(System.getProperty("pay", "true")));
        config.setGameAgeLevel(Integer.getInteger("ageLevel", 0));
        config.setOfficialAuthenticationConfig(new ULIdCheckConfig.OfficialAuthenticationConfig(System.getProperty("gameCode", "demo"), System.getProperty("secret", "demo-secret"), "example"));
        ULIdCheckManager manager = ULIdCheckManager.getInstance();
        manager.registerIdentityCheckListener(new ULIdCheckManager.ULIdCheckListener()
        {
            public void onAntiExit()
            {
                System.out.println("listener: onAntiExit");
            }

            public void onCancel(boolean hasToExit)
            {
                System.out.println("listener: onCancel " + hasToExit);
            }

            public void onFailed(String errorMsg)
            {
                System.out.println("listener: onFailed " + errorMsg);
            }

            public void onSuccess(int age)
            {
                System.out.println("listener: onSuccess age " + age);
            }
        });
        manager.init(this.activity, config, new ULIdCheckInitListener()
        {
            public void onSuccess()
            {
                System.out.println("init: onSuccess");
            }

            public void onFail(String msg)
            {
                System.out.println("init: onFail " + msg);
            }
        });
        // Lets the main looper run whatever init posted, so its first dialog becomes visible.
        show();
        Dialog rules = ShadowDialog.getLatestDialog();
        // Stops quietly when init showed no dialog, or when the latest dialog lacks the rules
        // confirm button, because the form steps below need those views.
        if (rules == null || rules.findViewById(id("ul_identity_check_anti_addiction_rules_dialog_confirm")) == null)
        {
            return;
        }
        System.out.println("game: confirms the rules");
        rules.findViewById(id("ul_identity_check_anti_addiction_rules_dialog_confirm")).performClick();
        show();
        // Assumes the identity form is now the latest dialog; the name, number and submit lookups
        // all depend on that.
        Dialog form = ShadowDialog.getLatestDialog();
        System.out.println("game: types " + System.getProperty("name", "") + " / " + System.getProperty("number", "") + " and submits");
        ((EditText) form.findViewById(id("ul_et_identity_name"))).setText(System.getProperty("name", ""));
        ((EditText) form.findViewById(id("ul_et_identity_number"))).setText(System.getProperty("number", ""));
        form.findViewById(id("ul_btn_identity_check_submit")).performClick();
        show();
        // A price in fen, as ULConsumptionCheck counts it; 5000 is 50 yuan.
        int price = Integer.getInteger("price", 5000);
        System.out.println("game: checkPayLimit(" + price + ") = " + manager.checkPayLimit(price));
        manager.onPaySuccess(price);
        // The second check includes the payment just recorded; under ULConsumptionCheck, a
        // 12-year-old paying 5000 passes both times, since 0+5000 and then 5000+5000 both stay
        // within 20000.
        System.out.println("game: onPaySuccess(" + price + "), then checkPayLimit(" + price + ") = " + manager.checkPayLimit(price));
        // A show() follows so that any dialog or toast caused by going offline is printed.
        manager.onGameOffline();
        show();
    }

    /**
     * Resolved by name in the activity's package; Resources.getIdentifier gives 0 when no id has
     * that name.
     */
    private int id(String name)
    {
        return IdCheckResourceTool.getId(this.activity, name);
    }

    /**
     * Lets the SDK work for two seconds, printing each new dialog and toast.
     */
    private void show()
    {
        // 40 rounds of 50 ms is about two seconds; the sleep gives network callbacks time to
        // arrive, and the next idle() runs whatever they posted to the main looper.
        for (int i = 0; i < 40; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            // The shown list grows in display order, so the counter picks up only the dialogs
            // added since the last round.
            for (; this.dialogsShown < dialogs.size(); this.dialogsShown++)
            {
                StringBuilder text = new StringBuilder();
                collectText(dialogs.get(this.dialogsShown).getWindow().getDecorView(), text);
                System.out.println("dialog:" + text);
            }
            // When several toasts appear in one round, only the latest one's text is printed,
            // although the count covers all of them.
            if (this.toastsShown < ShadowToast.shownToastCount())
            {
                this.toastsShown = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the wait early, leaving later dialogs unprinted.
                return;
            }
        }
    }

    /**
     * Depth-first walk that appends each non-empty TextView text in brackets; buttons and edit
     * fields are TextViews, so their labels and contents are included.
     */
    private static void collectText(View view, StringBuilder text)
    {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            text.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
