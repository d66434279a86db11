/*
 * Extends GregorianCalendar so the Persian date follows whatever instant and time zone the
 * calendar holds. Each getter converts the current Gregorian fields through JDF again, so nothing
 * is cached and changes made with set show at once.
 */
package com.garmeria.datepicker2.utils;

import com.garmeria.common.jdate.JDF;

import java.util.GregorianCalendar;

/**
 * A calendar instant that also gives its Persian (Jalali) date; months are 1-based.
 */
public class PersianCalendar extends GregorianCalendar {

    public PersianCalendar() {
        super();
    }

    public PersianCalendar(long millis) {
        super();
        setTimeInMillis(millis);
    }

    private int[] persianDate() {
        // MONTH is 0-based, so + 1 before JDF.
        return JDF.gregorianToJalali(get(YEAR), get(MONTH) + 1, get(DAY_OF_MONTH));
    }

    public int getPersianYear() {
        return persianDate()[0];
    }

    public int getPersianMonth() {
        return persianDate()[1];
    }

    public int getPersianDay() {
        return persianDate()[2];
    }
}
