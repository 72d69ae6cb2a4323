/*
 * Helpers for the identity check. They store the entered identity in the "identityInfo"
 * preferences file, validate the form input and the number's format and check character, read the
 * form fields, end the game, and match a time against holiday lists. Storage goes through
 * IdCheckShareInfo, so loadIdentityInfo sees whatever saveIdentityInfo or cleanIdentityInfo last
 * wrote. Clearing writes empty strings rather than removing keys, and loadIdentityInfo treats an
 * empty number as no identity.
 */
package cn.norrovia.idcheck;

import android.app.Activity;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.norrovia.idcheck.tools.IdCheckResourceTool;
import cn.norrovia.idcheck.tools.IdCheckShareInfo;
import cn.norrovia.idcheck.widget.ULToast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class ULIdCheckTool
{
    private static final String IDENTITY_INFO_FILE = "identityInfo";
    /**
     * Weights for positions 0 to 16; position 17 holds the check character and is not weighted.
     */
    private static final int[] CHECK_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    /**
     * Indexed by the weighted sum mod 11: remainder 0 gives '1', 2 gives 'X' and 10 gives '2'.
     */
    private static final String CHECK_CODES = "10X98765432";

    /**
     * Null when no identity is saved. The age is worked out anew from the server time.
     */
    public static ULIdCheckManager.IdentityInfo loadIdentityInfo(Context context)
    {
        String identityNumber = IdCheckShareInfo.getInstance().getString(context, IDENTITY_INFO_FILE, "identityNumber", "");
        // Only the number decides whether an identity is saved; an empty name still loads.
        if (TextUtils.isEmpty(identityNumber))
        {
            return null;
        }
        return new ULIdCheckManager.IdentityInfo(identityNumber, IdCheckShareInfo.getInstance().getString(context, IDENTITY_INFO_FILE, "name", ""));
    }

    public static void saveIdentityInfo(Context context, ULIdCheckManager.IdentityInfo identityInfo)
    {
        IdCheckShareInfo.getInstance().putString(context, IDENTITY_INFO_FILE, "identityNumber", identityInfo.getIdentityNumber());
        IdCheckShareInfo.getInstance().putString(context, IDENTITY_INFO_FILE, "name", identityInfo.getName());
    }

    public static void cleanIdentityInfo(Context context)
    {
        // Empty strings, which loadIdentityInfo reads as no saved identity.
        IdCheckShareInfo.getInstance().putString(context, IDENTITY_INFO_FILE, "identityNumber", "");
        IdCheckShareInfo.getInstance().putString(context, IDENTITY_INFO_FILE, "name", "");
    }

    /**
     * Toasts what is missing, or that a 15-digit number is not supported, and returns false then.
     */
    public static boolean checkInputInfo(Activity activity, String name, String identityNumber)
    {
        String message = null;
        // Checked in this order, so only one message is shown; when both fields are empty, a
        // single combined message replaces the two separate ones.
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(identityNumber))
        {
            message = ULIdCheckManager.ID_NUMBER_AND_NAME_CANNOT_BE_EMPTY;
        }
        else if (TextUtils.isEmpty(name))
        {
            message = ULIdCheckManager.NAME_CANNOT_BE_EMPTY;
        }
        else if (TextUtils.isEmpty(identityNumber))
        {
            message = ULIdCheckManager.ID_NUMBER_CANNOT_EMPTY;
        }
        else if (identityNumber.length() == 15)
        {
            message = ULIdCheckManager.ID_NUMBER_CANNOT_BE_15_DIGIT;
        }
        if (message != null)
        {
            ULToast.showTop(activity, message, Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    /**
     * An 18-character number: 17 digits holding a real yyyyMMdd birth date from index 6, then the
     * GB 11643 check character, 0 to 9 or X.
     */
    public static boolean checkIdentityLegality(String identityNumber)
    {
        // matches() covers the whole string, so exactly 18 characters are required; only an
        // uppercase X is accepted as the last character.
        if (identityNumber == null || !identityNumber.matches("\\d{17}[\\dX]"))
        {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // Non-lenient parsing rejects impossible dates such as 20140230 instead of rolling them
        // into March.
        format.setLenient(false);
        try
        {
            // Characters 6 to 13 are the eight birth-date digits yyyyMMdd.
            format.parse(identityNumber.substring(6, 14));
        }
        catch (ParseException e)
        {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++)
        {
            // Every character here is a digit because of the regex above, so subtracting '0' gives
            // its value.
            sum += (identityNumber.charAt(i) - '0') * CHECK_WEIGHTS[i];
        }
        return CHECK_CODES.charAt(sum % 11) == identityNumber.charAt(17);
    }

    public static String getEditName(Activity activity, View view)
    {
        return getEditText(activity, view, "ul_et_identity_name");
    }

    public static String getEditIdentityNumber(Activity activity, View view)
    {
        return getEditText(activity, view, "ul_et_identity_number");
    }

    private static String getEditText(Activity activity, View view, String name)
    {
        // Surrounding spaces are trimmed, so input of only spaces counts as empty in
        // checkInputInfo.
        return ((EditText) view.findViewById(IdCheckResourceTool.getId(activity, name))).getText().toString().trim();
    }

    /**
     * Finishes the manager's activity and ends the process.
     */
    public static void exitGame()
    {
        // If the manager holds no activity, only the process is ended.
        Activity activity = ULIdCheckManager.getInstance().getActivity();
        if (activity != null)
        {
            activity.finish();
        }
        Process.killProcess(Process.myPid());
    }

    /**
     * True when the date of timeMillis, written yyyy-MM-dd, is in the list.
     */
    public static boolean isHoliday(List<String> holidays, long timeMillis)
    {
        // Uses the default time zone, so a time of 20:54 local on 2026-12-12 matches the entry
        // "2026-12-12".
        return holidays != null && holidays.contains(new SimpleDateFormat("yyyy-MM-dd").format(timeMillis));
    }

    /**
     * True when the Calendar day of week of timeMillis is in the list.
     */
    public static boolean isWeekHoliday(List<Integer> weekHolidays, long timeMillis)
    {
        // Calendar.getInstance uses the default time zone and locale, so the weekday is the local
        // one.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        return weekHolidays != null && weekHolidays.contains(calendar.get(Calendar.DAY_OF_WEEK));
    }
}
