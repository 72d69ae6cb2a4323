/*
 * Submits the identity form at check levels 1, 2 and 3 and checks what follows in events, the
 * saved identity, toasts and the stub's request log. The stub's registry decides its answer: a
 * matching number and name gives code 1, a different name code 0, and a third field keeps the
 * answer at 2 for that many seconds after the first check. At level 2 a well-formed number passes
 * with no authentication request at all.
 */
package cn.norrovia.idcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

public class IdentityFormTest extends IdCheckTestBase
{
    /**
     * Born 1990-01-01, so 36 on 2026-12-12, the clock every test here starts the stub at and the
     * age each success expects.
     */
    private static final String ADULT = idNumber("19900101");

    @Test
    public void aRegisteredIdentityIsVerifiedAndSaved() throws Exception
    {
        startStub("2026-12-12 10:00", "", ADULT + " 张三");
        Dialog form = submit(config(3), "张三", ADULT);
        waitForEvents("success:36");
        assertFalse(form.isShowing());
        assertEquals("张三", ULIdCheckTool.loadIdentityInfo(this.activity).getName());
        assertTrue(ShadowToast.showedToast(ULIdCheckManager.ID_CHECK_SUCCESS));
    }

    @Test
    public void aWrongNameFails() throws Exception
    {
        startStub("2026-12-12 10:00", "", ADULT + " 张三");
        submit(config(1), "李四", ADULT);
        waitForEvents("failed:code=0;msg=" + ULIdCheckManager.NAME_DO_NOT_MATCH_ID_NUMBER);
        assertNull(ULIdCheckTool.loadIdentityInfo(this.activity));
    }

    @Test
    public void badInputIsToastedAndReachesNoServer() throws Exception
    {
        startStub("2026-12-12 10:00", "", ADULT + " 张三");
        Dialog form = submit(config(1), "", ADULT);
        assertEquals(ULIdCheckManager.NAME_CANNOT_BE_EMPTY, ShadowToast.getTextOfLatestToast());
        // Flips only the check character, '0' to '1' and anything else to '0', so the number
        // always differs from ADULT's last place; it goes straight to checkIdentity without the
        // form.
        ULIdCheckManager.getInstance().checkIdentity(this.activity, "张三", ADULT.substring(0, 17) + (ADULT.charAt(17) == '0' ? '1' : '0'));
        idle();
        assertEquals(ULIdCheckManager.ID_NUMBER_FORMAT_ERROR, ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());
        assertTrue(this.stub.requests.isEmpty());
    }

    @Test
    public void closeAtLevel3ExitsAndCancelOnlyCancels() throws Exception
    {
        startStub("2026-12-12 10:00", "");
        // Empty fields only open the form; cancel then gives cancel:false, close at level 3 gives
        // cancel:true and finishes the activity, and the empty submit adds no event.
        Dialog form = submit(config(3), "", "");
        click(form, "ul_btn_identity_check_cancel");
        ULIdCheckManager.getInstance().showIdentityDialog(this.activity);
        click(form, "ul_btn_identity_check_close");
        assertEquals(Arrays.asList("init", "cancel:false", "cancel:true"), this.events);
        assertTrue(this.activity.isFinishing());
    }

    @Test
    public void level2AcceptsAWellFormedNumberWithoutTheServer() throws Exception
    {
        startStub("2026-12-12 10:00", "");
        submit(config(2), "王五", ADULT);
        waitForEvents("success:36");
        assertEquals(ADULT, ULIdCheckTool.loadIdentityInfo(this.activity).getIdentityNumber());
        assertTrue(this.stub.requests.isEmpty());
    }

    @Test
    public void anIdentityStillVerifyingPassesForNowAndIsSavedAfterTheQuery() throws Exception
    {
        // The trailing 2 makes the stub answer 2 for the first two real seconds after the check.
        startStub("2026-12-12 10:00", "", ADULT + " 张三 2");
        ULIdCheckConfig config = config(1);
        config.setPassInAuthOnTemp(true);
        config.setQueryTimerLoopTime(1000);
        submit(config, "张三", ADULT);
        waitForEvents("success:36");
        assertTrue(ShadowToast.showedToast(ULIdCheckManager.IDENTITY_IN_AUTH_BUT_PASS_BY_LOCAL));
        assertNull(ULIdCheckTool.loadIdentityInfo(this.activity));
        assertTrue(ULOfficialAuthentication.isInAuth(ADULT));
        // the first query still answers 2 and only schedules the next one
        for (String answer : new String[] {"/query idNum=" + ADULT + " name=null status=null time=null -> 2", "-> 1"})
        {
            // The stub measures real elapsed time, so each round sleeps a real second, then moves
            // the paused main looper ahead a second so the 1000 ms query loop set above can fire.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            waitForRequest(answer);
        }
        waitForEvents("success:36, success:36");
        assertEquals("张三", ULIdCheckTool.loadIdentityInfo(this.activity).getName());
        assertFalse(ULOfficialAuthentication.isInAuth(ADULT));
        assertEquals(Arrays.asList("init", "success:36", "success:36"), this.events);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void aGameAgeLevelTurnsAwayYoungerPlayers() throws Exception
    {
        startStub("2026-12-12 10:00", "");
        ULIdCheckConfig config = config(1);
        config.setGameAgeLevel(16);
        // Born 2014-01-01, so 12 on the stub's 2026 date and below the 16 set here; a third dialog
        // opens instead of a success and nothing reaches the stub.
        submit(config, "张三", idNumber("20140101"));
        assertTrue(message(waitForDialogs(3)).contains("16"));
        assertEquals(Arrays.asList("init"), this.events);
        assertTrue(this.stub.requests.isEmpty());
    }
}
