/*
 * Sets up each Robolectric test against the SDK. setUp clears both singletons and builds an
 * activity, startStub starts an IdCheckStubServer on a free port and points the idcheck.server
 * property at it, and tearDown undoes both. Tests then call init or submit, whose listeners record
 * every callback as a short string in events. They wait on shown dialogs, events or the stub's
 * request log through waitFor, which keeps running the main looper until the condition holds.
 */
package cn.norrovia.idcheck;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import cn.norrovia.idcheck.tools.IdCheckResourceTool;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.IdCheckStubServer;

/**
 * Each test gets a fresh manager, fresh storage and its own stand-in server, and records what the
 * SDK tells the game in events.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class IdCheckTestBase
{
    protected Activity activity;
    protected IdCheckStubServer stub;
    /**
     * Filled in call order by the listeners from init, e.g. [init, success:36]; tests compare it
     * whole or search its toString.
     */
    protected final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        // Without nulling these static instance fields the manager from an earlier test would
        // survive, and init would answer "init:already init".
        for (Class<?> c : new Class<?>[] {ULIdCheckManager.class, ULConsumptionCheck.class})
        {
            Field field = c.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        this.activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown()
    {
        if (this.stub != null)
        {
            this.stub.stop();
        }
        System.clearProperty("idcheck.server");
    }

    /**
     * The stand-in's clock starts at start, yyyy-MM-dd HH:mm, in this JVM's time zone.
     */
    protected void startStub(String start, String holiday, String... registry) throws Exception
    {
        long clock = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(start).getTime();
        // Port 0 lets the system pick a free port, read back by getPort; the one holiday date
        // becomes the stub's whole holiday list, and each registry entry is a number, a name and
        // optionally the seconds its check stays pending.
        this.stub = new IdCheckStubServer(0, "game", "secret", Arrays.asList(registry), clock, Arrays.asList(holiday));
        System.setProperty("idcheck.server", "http://127.0.0.1:" + this.stub.getPort());
    }

    protected ULIdCheckConfig config(int level)
    {
        ULIdCheckConfig config = new ULIdCheckConfig();
        config.setIdentityCheckLevel(level);
        // "game" and "secret" must equal what startStub gives the stub, which otherwise answers
        // 403 to each authentication request because gameCode or the HMAC sign header would not
        // match.
        config.setOfficialAuthenticationConfig(new ULIdCheckConfig.OfficialAuthenticationConfig("game", "secret", "extra"));
        return config;
    }

    protected void init(Activity activity, ULIdCheckConfig config)
    {
        // Registered before init so that callbacks fired during init are already recorded.
        ULIdCheckManager.getInstance().registerIdentityCheckListener(new ULIdCheckManager.ULIdCheckListener()
        {
            public void onAntiExit()
            {
                IdCheckTestBase.this.events.add("antiExit");
            }

            public void onCancel(boolean hasToExit)
            {
                IdCheckTestBase.this.events.add("cancel:" + hasToExit);
            }

            public void onFailed(String errorMsg)
            {
                IdCheckTestBase.this.events.add("failed:" + errorMsg);
            }

            public void onSuccess(int age)
            {
                IdCheckTestBase.this.events.add("success:" + age);
            }
        });
        ULIdCheckManager.getInstance().init(activity, config, new ULIdCheckInitListener()
        {
            public void onSuccess()
            {
                IdCheckTestBase.this.events.add("init");
            }

            public void onFail(String msg)
            {
                IdCheckTestBase.this.events.add("initFail:" + msg);
            }
        });
    }

    /**
     * Inits, confirms the rules and submits the identity form; returns the form.
     */
    protected Dialog submit(ULIdCheckConfig config, String name, String number)
    {
        init(this.activity, config);
        // Dialogs count in the order shown: the first is the rules dialog, whose confirm opens the
        // identity form as the second.
        click(waitForDialogs(1), "ul_identity_check_anti_addiction_rules_dialog_confirm");
        Dialog form = waitForDialogs(2);
        ((EditText) form.findViewById(id("ul_et_identity_name"))).setText(name);
        ((EditText) form.findViewById(id("ul_et_identity_number"))).setText(number);
        // Only one idle follows the click, so server answers arrive later and need waitForEvents
        // or waitForRequest.
        click(form, "ul_btn_identity_check_submit");
        return form;
    }

    protected int id(String name)
    {
        return IdCheckResourceTool.getId(this.activity, name);
    }

    protected void click(Dialog dialog, String idName)
    {
        dialog.findViewById(id(idName)).performClick();
        // Click handlers may post work to the main looper, which Robolectric holds until it is
        // idled; without this, toasts and dialogs would not appear before the next assertion.
        idle();
    }

    protected void confirm(Dialog dialog)
    {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected static String message(Dialog dialog)
    {
        return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
    }

    protected static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Dialog waitForDialogs(final int count)
    {
        waitFor(new Condition()
        {
            public boolean met()
            {
                return ShadowDialog.getShownDialogs().size() >= count;
            }
        });
        // getShownDialogs keeps every dialog shown in the test, closed ones too, so count - 1
        // indexes the count-th dialog shown.
        return ShadowDialog.getShownDialogs().get(count - 1);
    }

    protected void waitForEvents(final String part)
    {
        waitFor(new Condition()
        {
            public boolean met()
            {
                // Matches the list's toString, so "success:36, success:36" waits for two successes
                // in a row.
                return IdCheckTestBase.this.events.toString().contains(part);
            }
        });
    }

    protected void waitForRequest(final String part)
    {
        waitFor(new Condition()
        {
            public boolean met()
            {
                return IdCheckTestBase.this.stub.requests.toString().contains(part);
            }
        });
    }

    private static void waitFor(Condition condition)
    {
        // At most 400 rounds of idling and sleeping 20 ms, about 8 seconds, giving the stub's
        // handler thread time to answer; the final assert fails the test if the condition never
        // held.
        for (int i = 0; i < 400 && !condition.met(); i++)
        {
            idle();
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.met());
    }

    /**
     * A legal number for a person born on birth, yyyyMMdd.
     */
    protected static String idNumber(String birth)
    {
        // Area digits, the eight-digit birth date and three more make the 17 characters before the
        // check character; the first of the 11 candidates that checkIdentityLegality accepts is
        // returned, else the test fails naming the birth date.
        String body = "110101" + birth + "001";
        for (char c : "0123456789X".toCharArray())
        {
            if (ULIdCheckTool.checkIdentityLegality(body + c))
            {
                return body + c;
            }
        }
        throw new AssertionError(birth);
    }

    private interface Condition
    {
        boolean met();
    }
}
