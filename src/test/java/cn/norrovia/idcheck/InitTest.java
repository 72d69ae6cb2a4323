/*
 * Checks that init reports each refusal through onFail rather than throwing, that it shows the
 * rules and then the form, that a second init is refused, and that a saved identity skips all
 * dialogs while the stub logs reports after init and after onGameOffline.
 */
package cn.norrovia.idcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class InitTest extends IdCheckTestBase
{
    @Test
    public void refusesBadInitThroughTheListener()
    {
        // Level 0 is refused as closed even with a null activity, so the level is checked before
        // the activity.
        init(null, config(0));
        init(null, config(1));
        init(this.activity, null);
        ULIdCheckConfig noOfficial = config(1);
        noOfficial.setOfficialAuthenticationConfig(null);
        init(this.activity, noOfficial);
        ULIdCheckConfig noGameCode = config(1);
        noGameCode.setOfficialAuthenticationConfig(new ULIdCheckConfig.OfficialAuthenticationConfig("", "secret", null));
        init(this.activity, noGameCode);
        assertEquals(Arrays.asList("initFail:id check is closed", "initFail:init:Activity cannot be null", "initFail:init:ULIdCheckConfig cannot be null", "initFail:init:OfficialAuthenticationConfig cannot be null", "initFail:init:gameCode and secret cannot be empty"), this.events);
        assertFalse(ULIdCheckManager.getInstance().checkPayLimit(1));
    }

    @Test
    public void showsTheRulesThenTheFormAndRefusesASecondInit() throws Exception
    {
        startStub("2026-12-12 10:00", "");
        init(this.activity, config(1));
        click(waitForDialogs(1), "ul_identity_check_anti_addiction_rules_dialog_confirm");
        Dialog form = waitForDialogs(2);
        assertTrue(form.isShowing());
        assertTrue(form.findViewById(id("ul_et_identity_name")) != null);
        init(this.activity, config(1));
        assertEquals(Arrays.asList("init", "initFail:init:already init"), this.events);
    }

    @Test
    public void aSavedIdentitySkipsTheFormAndReportsOnlineThenOffline() throws Exception
    {
        startStub("2026-12-12 10:00", "");
        // With this identity saved, init succeeds with age 36 and shows no dialog; the stub logs a
        // report with status=1 after init and status=0 after onGameOffline.
        ULIdCheckTool.saveIdentityInfo(this.activity, new ULIdCheckManager.IdentityInfo(idNumber("19900101"), "张三"));
        init(this.activity, config(1));
        waitForEvents("success:36");
        waitForRequest("/authentication/report idNum=" + idNumber("19900101") + " name=null status=1");
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        ULIdCheckManager.getInstance().onGameOffline();
        waitForRequest("status=0");
    }
}
