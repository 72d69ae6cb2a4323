/*
 * Tests the minor-play and spending rules against the base class's stub server. startStub is given
 * the stub's current time, a holiday date and the identities it accepts; submit runs init and the
 * identity form; events collects the listener callbacks in order. Time is moved forward with the
 * main looper's idleFor instead of real waiting, so when each notice appears can be checked to the
 * minute.
 */
package cn.norrovia.idcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AntiAddictionTest extends IdCheckTestBase
{
    /**
     * Born 2014-01-01, this person is 12 on the stub dates used here, which is why "success:12" is
     * expected.
     */
    private static final String MINOR_12 = idNumber("20140101");

    @Test
    public void aMinorPlaysUntil21OnAHolidayWithWarnings() throws Exception
    {
        // 20:54 leaves six minutes before 21:00, matching the first notice's text.
        startStub("2026-12-12 20:54", "2026-12-12", MINOR_12 + " 张三");
        submit(config(1), "张三", MINOR_12);
        waitForEvents("success:12");
        Dialog notice = waitForDialogs(3);
        assertTrue(message(notice).startsWith("您今日剩余游戏时间为6分钟"));
        confirm(notice);
        // Seven minutes carries the clock past 21:00, producing notices at 5, 2 and 1 minutes left
        // and then the end of play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(7));
        List<String> messages = new ArrayList<>();
        // The first three dialogs are skipped because they were already checked above.
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(3, ShadowDialog.getShownDialogs().size()))
        {
            messages.add(message(dialog));
        }
        assertEquals(Arrays.asList("您今日剩余游戏时间为5分钟", "您今日剩余游戏时间为2分钟", "您今日剩余游戏时间为1分钟", "今日游戏时间已结束，请注意休息"), messages);
        // The exit callback waits until the final dialog is confirmed.
        assertFalse(this.events.contains("antiExit"));
        confirm(ShadowDialog.getLatestDialog());
        assertEquals("antiExit", this.events.get(this.events.size() - 1));
        assertTrue(this.activity.isFinishing());
    }

    @Test
    public void aMinorLetInWhileStillVerifyingIsStoppedAt21() throws Exception
    {
        // Starting at 20:58, three minutes of idling passes 21:00, so the identity let in while
        // still verifying is stopped as well.
        startStub("2026-12-12 20:58", "2026-12-12", MINOR_12 + " 张三 600");
        ULIdCheckConfig config = config(1);
        config.setPassInAuthOnTemp(true);
        submit(config, "张三", MINOR_12);
        waitForEvents("success:12");
        confirm(waitForDialogs(3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals("今日游戏时间已结束，请注意休息", message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void aMinorIsRefusedAtOnceOnAnOrdinaryDay() throws Exception
    {
        // The stub's date differs from its only holiday, so the player is refused even though
        // 20:10 falls inside the 20 to 21 window.
        startStub("2026-12-14 20:10", "2026-12-12", MINOR_12 + " 张三");
        submit(config(1), "张三", MINOR_12);
        Dialog notice = waitForDialogs(3);
        assertEquals("未成年人仅可在节假日的20时至21时进行游戏，当前不在可游戏时间内", message(notice));
        confirm(notice);
        // The success callback with age 12 still comes before the refusal and the exit.
        assertEquals(Arrays.asList("init", "success:12", "antiExit"), this.events);
    }

    @Test
    public void parseAgeCountsFromTheServerDate() throws Exception
    {
        startStub("2026-12-12 10:00", "");
        init(this.activity, config(1));
        waitForDialogs(1);
        // Ages are counted to the server date 2026-12-12: a birthday that day gives 12, one a day
        // later gives 11, and a future birth date gives 0 rather than a negative number.
        assertEquals(12, ULIdCheckManager.IdentityInfo.parseAge(idNumber("20141212")));
        assertEquals(11, ULIdCheckManager.IdentityInfo.parseAge(idNumber("20141213")));
        assertEquals(0, ULIdCheckManager.IdentityInfo.parseAge(idNumber("20270101")));
    }

    @Test
    public void spendingFollowsTheAgeBandAndTheMonthlyTotal() throws Exception
    {
        // Born 2010-01-01, this person is 16, which falls in the 100-yuan single-payment band.
        String minor16 = idNumber("20100101");
        startStub("2026-12-12 20:10", "2026-12-12", minor16 + " 张三");
        ULIdCheckConfig config = config(1);
        config.setPayEnabled(true);
        submit(config, "张三", minor16);
        waitForEvents("success:16");
        ULIdCheckManager manager = ULIdCheckManager.getInstance();
        assertTrue(manager.checkPayLimit(10000));
        assertFalse(manager.checkPayLimit(10001));
        // Switching directly to a 12-year-old lowers the single-payment limit to 5000 fen.
        ULConsumptionCheck.getInstance().setConsumptionLimit(new ULIdCheckManager.IdentityInfo(idNumber("20140101"), "李四"));
        assertTrue(manager.checkPayLimit(5000));
        assertFalse(manager.checkPayLimit(5001));
        // Born in 2020, this child is under 8, so even a 1-fen payment is refused.
        ULConsumptionCheck.getInstance().setConsumptionLimit(new ULIdCheckManager.IdentityInfo(idNumber("20200101"), "王五"));
        assertFalse(manager.checkPayLimit(1));
        ULConsumptionCheck.getInstance().setConsumptionLimit(ULIdCheckTool.loadIdentityInfo(this.activity));
        // Three payments make 30000; another 10000 reaches exactly the 40000 monthly limit and is
        // allowed, but after a fourth payment even 1 fen exceeds it.
        for (int i = 0; i < 3; i++)
        {
            manager.onPaySuccess(10000);
        }
        assertTrue(manager.checkPayLimit(10000));
        manager.onPaySuccess(10000);
        assertFalse(manager.checkPayLimit(1));
        config.setPayEnabled(false);
        // With payment disabled, the manager allows any amount, even beyond the monthly total.
        assertTrue(manager.checkPayLimit(1000000));
    }
}
