package cn.norrovia.idcheck;

import java.util.List;

/**
 * What the game sets before init. Level 0 turns checking off, 1 verifies with the official
 * server, 2 checks the number's format only, 3 verifies like 1; at 2 and 3 closing the identity
 * form exits the game.
 */
public class ULIdCheckConfig
{
    private int identityCheckLevel;
    private boolean payEnabled;
    private int gameAgeLevel;
    /**
     * The tests set this to true for a player whose number the server still answers with 2.
     */
    private boolean passInAuthOnTemp;
    private int queryTimerLoopTime;
    // dates written yyyy-MM-dd
    private List<String> holidays;
    // Calendar day-of-week numbers, Calendar.SUNDAY (1) to Calendar.SATURDAY (7)
    private List<Integer> weekHolidays;
    private boolean showIdentityDialogAlways;
    private OfficialAuthenticationConfig officialAuthenticationConfig;

    public int getIdentityCheckLevel()
    {
        return this.identityCheckLevel;
    }

    public void setIdentityCheckLevel(int identityCheckLevel)
    {
        this.identityCheckLevel = identityCheckLevel;
    }

    public boolean isPayEnabled()
    {
        return this.payEnabled;
    }

    public void setPayEnabled(boolean payEnabled)
    {
        this.payEnabled = payEnabled;
    }

    public int getGameAgeLevel()
    {
        return this.gameAgeLevel;
    }

    /**
     * 8, 12 or 16 turns away younger players and shows the age badge; any other value, neither.
     */
    public void setGameAgeLevel(int gameAgeLevel)
    {
        this.gameAgeLevel = gameAgeLevel;
    }

    public boolean isPassInAuthOnTemp()
    {
        return this.passInAuthOnTemp;
    }

    public void setPassInAuthOnTemp(boolean passInAuthOnTemp)
    {
        this.passInAuthOnTemp = passInAuthOnTemp;
    }

    public int getQueryTimerLoopTime()
    {
        return this.queryTimerLoopTime;
    }

    /**
     * Milliseconds between queries about an identity still being verified; 0 or less means ten
     * minutes.
     */
    public void setQueryTimerLoopTime(int queryTimerLoopTime)
    {
        this.queryTimerLoopTime = queryTimerLoopTime;
    }

    public List<String> getHolidays()
    {
        return this.holidays;
    }

    public void setHolidays(List<String> holidays)
    {
        this.holidays = holidays;
    }

    public List<Integer> getWeekHolidays()
    {
        return this.weekHolidays;
    }

    public void setWeekHolidays(List<Integer> weekHolidays)
    {
        this.weekHolidays = weekHolidays;
    }

    public boolean isShowIdentityDialogAlways()
    {
        return this.showIdentityDialogAlways;
    }

    public void setShowIdentityDialogAlways(boolean showIdentityDialogAlways)
    {
        this.showIdentityDialogAlways = showIdentityDialogAlways;
    }

    public OfficialAuthenticationConfig getOfficialAuthenticationConfig()
    {
        return this.officialAuthenticationConfig;
    }

    public void setOfficialAuthenticationConfig(OfficialAuthenticationConfig officialAuthenticationConfig)
    {
        this.officialAuthenticationConfig = officialAuthenticationConfig;
    }

    /**
     * The game's credentials with the official authentication server; extra travels with every
     * request.
     */
    public static class OfficialAuthenticationConfig
    {
        /**
         * gameCode and secret must be non-empty, or ULOfficialAuthentication.init fails. The
         * secret is the HMAC key and is never sent.
         */
        private String gameCode;
        private String secret;
        private String extra;

        /**
         * Nothing is checked here; empty values are caught by ULOfficialAuthentication.init.
         */
        public OfficialAuthenticationConfig(String gameCode, String secret, String extra)
        {
            this.gameCode = gameCode;
            this.secret = secret;
            this.extra = extra;
        }

        public String getGameCode()
        {
            return this.gameCode;
        }

        public String getSecret()
        {
            return this.secret;
        }

        public String getExtra()
        {
            return this.extra;
        }
    }
}
