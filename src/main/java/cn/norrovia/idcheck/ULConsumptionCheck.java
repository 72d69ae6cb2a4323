package cn.norrovia.idcheck;

import cn.norrovia.idcheck.tools.IdCheckShareInfo;

import java.text.SimpleDateFormat;

/**
 * Minors' spending limits, prices in fen: under 8 no payment; 8 to 15 at most 50 yuan a payment
 * and 200 a month; 16 and 17 at most 100 and 400. Adults and an unknown age have no limit. The
 * month's total is stored under the month of the server clock.
 */
public class ULConsumptionCheck
{
    private static final String CONSUMPTION_FILE = "consumption";
    private static ULConsumptionCheck instance;

    /**
     * -1 until setConsumptionLimit. A negative age counts as unknown and has no limit.
     */
    private int age = -1;

    public static ULConsumptionCheck getInstance()
    {
        if (instance == null)
        {
            instance = new ULConsumptionCheck();
        }
        return instance;
    }

    public void setConsumptionLimit(ULIdCheckManager.IdentityInfo identityInfo)
    {
        this.age = identityInfo.getAge();
    }

    public boolean checkPayLimit(int price)
    {
        if (this.age < 0 || this.age >= 18)
        {
            return true;
        }
        if (this.age < 8)
        {
            return false;
        }
        // Example: age 12 with 18000 stored this month. A price of 3000 is within 5000, but 18000
        // + 3000 = 21000 is over 20000, so it is refused.
        int singleLimit = this.age < 16 ? 5000 : 10000;
        int monthLimit = this.age < 16 ? 20000 : 40000;
        return price <= singleLimit && getMonthTotal() + price <= monthLimit;
    }

    public void onPaySuccess(int price)
    {
        // The new total is the stored total plus the price, so every successful payment must pass
        // through here once.
        IdCheckShareInfo.getInstance().putString(ULIdCheckManager.getInstance().getActivity(), CONSUMPTION_FILE, getMonthKey(), String.valueOf(getMonthTotal() + price));
    }

    private long getMonthTotal()
    {
        return Long.parseLong(IdCheckShareInfo.getInstance().getString(ULIdCheckManager.getInstance().getActivity(), CONSUMPTION_FILE, getMonthKey(), "0"));
    }

    private String getMonthKey()
    {
        // The key is the server time's month in the device time zone, e.g. "202612". A new month
        // starts again from 0.
        return new SimpleDateFormat("yyyyMM").format(ULIdCheckManager.getInstance().getCurrentServerTimeMillis());
    }
}
