/*
 * Checks identity number legality, where the check character must fit and the birth date must
 * exist, and the toast checkInputInfo shows for each incomplete input.
 */
package cn.norrovia.idcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ULIdCheckToolTest extends IdCheckTestBase
{
    @Test
    public void legalityNeedsTheChecksumAndARealBirthDate()
    {
        assertTrue(ULIdCheckTool.checkIdentityLegality("11010519491231002X"));
        // Accepted: X as check character and 29 February 2000, a leap year; refused: a wrong check
        // character, 30 February, 29 February 1900, which is no leap year, and 17 characters.
        assertTrue(ULIdCheckTool.checkIdentityLegality("110105200002290013"));
        assertFalse(ULIdCheckTool.checkIdentityLegality("110105194912310021"));
        assertFalse(ULIdCheckTool.checkIdentityLegality("110105194902300020"));
        assertFalse(ULIdCheckTool.checkIdentityLegality("110105190002290017"));
        assertFalse(ULIdCheckTool.checkIdentityLegality("11010519491231002"));
    }

    @Test
    public void inputChecksToastWhatIsMissing()
    {
        String[][] cases = {{"", "", ULIdCheckManager.ID_NUMBER_AND_NAME_CANNOT_BE_EMPTY}, {"", "11010519491231002X", ULIdCheckManager.NAME_CANNOT_BE_EMPTY}, {"张三", "", ULIdCheckManager.ID_NUMBER_CANNOT_EMPTY}, {"张三", "110105491231002", ULIdCheckManager.ID_NUMBER_CANNOT_BE_15_DIGIT}};
        for (String[] c : cases)
        {
            assertFalse(ULIdCheckTool.checkInputInfo(this.activity, c[0], c[1]));
            // Lets the toast posted by checkInputInfo show before it is read.
            idle();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        assertTrue(ULIdCheckTool.checkInputInfo(this.activity, "张三", "11010519491231002X"));
    }
}
