/*
 * Carries the current date, a Shamsi date and the current time as three separate strings; nothing
 * here parses or cross-checks them, so their format is whatever the caller stores.
 */
package com.garmeria.esupcommon.contracts;

public class DateInfo
{
    private String CurrentDate;
    private String CurrentShamsiDate;
    private String CurrentTime;

    public String getCurrentDate()
    {
        return CurrentDate;
    }

    public void setCurrentDate(String currentDate)
    {
        CurrentDate = currentDate;
    }

    public String getCurrentShamsiDate()
    {
        return CurrentShamsiDate;
    }

    public void setCurrentShamsiDate(String currentShamsiDate)
    {
        CurrentShamsiDate = currentShamsiDate;
    }

    public String getCurrentTime()
    {
        return CurrentTime;
    }

    public void setCurrentTime(String currentTime)
    {
        CurrentTime = currentTime;
    }
}
