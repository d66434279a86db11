package com.garmeria.common;

import com.garmeria.common.jdate.JDF;
import com.garmeria.common.jdate.JPersianDate;

import java.util.Date;

/**
 * Jalali calendar helpers for java.util.Date values.
 */
public class JalaliCalendar {

    /**
     * The date's day in the device's time zone as a Jalali date; toString gives "yyyy/MM/dd".
     */
    public static JPersianDate gregorianToJalali(Date date) {
        JDF jdf = new JDF(date);
        return new JPersianDate(jdf.getIranianYear(), jdf.getIranianMonth(), jdf.getIranianDay());
    }
}
