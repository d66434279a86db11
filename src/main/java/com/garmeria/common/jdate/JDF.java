/*
 * Converts between Gregorian and Jalali dates with integer day-count arithmetic. An instance
 * converts one Date in its constructor and keeps the three Jalali fields. The static converters
 * turn a date into a day number and peel it back into year, month and day in whole-cycle blocks.
 * monthLength tells Jalali leap years by a round trip through both converters.
 */
package com.garmeria.common.jdate;

import java.util.Calendar;
import java.util.Date;

/**
 * Jalali (Iranian) date of a Gregorian day. The no-argument form takes today in the device's
 * time zone. Months are 1-based, so 1 is Farvardin.
 */
public class JDF {

    /**
     * Days in a common year before each month, indexed by month - 1; the current year's February
     * 29 is counted through gy2 instead.
     */
    private static final int[] GREGORIAN_DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    private int iranianYear;
    private int iranianMonth;
    private int iranianDay;

    public JDF() {
        this(new Date());
    }

    public JDF(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar months are 0-based, hence the + 1.
        int[] jalali = gregorianToJalali(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        iranianYear = jalali[0];
        iranianMonth = jalali[1];
        iranianDay = jalali[2];
    }

    public int getIranianYear() {
        return iranianYear;
    }

    public int getIranianMonth() {
        return iranianMonth;
    }

    public int getIranianDay() {
        return iranianDay;
    }

    /**
     * For example 2024-03-20 gives 1403/1/1.
     */
    public static int[] gregorianToJalali(int gy, int gm, int gd) {
        // For months after February, gy2 moves to the next year so the leap terms include this
        // year's leap day. Trace for 2024-03-20: gy2 = 2025 and days = 1094997; 90 blocks of 12053
        // give jy = 1375 with 10227 left; 6 blocks of 1461 give 1399 with 1461 left; then (1461 -
        // 1) / 365 adds 4, giving 1403 with days 0, which is month 1, day 1.
        int gy2 = gm > 2 ? gy + 1 : gy;
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + GREGORIAN_DAYS_BEFORE_MONTH[gm - 1];
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        // A remainder above 365 means the block's first year, 366 days long here, is passed;
        // subtracting one lets each further 365 days add one year.
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        int jm, jd;
        // The first 186 days are six 31-day months, and the rest are 30-day months from month 7,
        // e.g. days = 186 gives 7/1.
        if (days < 186) {
            jm = 1 + (int) (days / 31);
            jd = 1 + (int) (days % 31);
        } else {
            jm = 7 + (int) ((days - 186) / 30);
            jd = 1 + (int) ((days - 186) % 30);
        }
        return new int[]{(int) jy, jm, jd};
    }

    /**
     * Days in a Jalali month: 31 in months 1-6, 30 in 7-11, and 30 in month 12 of a leap year, else 29.
     */
    public static int monthLength(int jy, int jm) {
        if (jm <= 6) return 31;
        if (jm <= 11) return 30;
        // Converting Jalali 12/30 to Gregorian and back stays in year jy only when that day
        // exists; otherwise it rolls into jy + 1 and the month has 29 days.
        int[] g = jalaliToGregorian(jy, 12, 30);
        return gregorianToJalali(g[0], g[1], g[2])[0] == jy ? 30 : 29;
    }

    /**
     * The inverse of gregorianToJalali: 1403/1/1 gives 2024-03-20 (month 1-based).
     */
    public static int[] jalaliToGregorian(int jy, int jm, int jd) {
        jy += 1595;
        // Trace for 1403/1/1: jy = 2998 and days = 739330; five 146097-day blocks give 2000 with
        // 8845 left; six 1461-day blocks give 2024 with 79 left; so gd = 80, and walking 31 and 29
        // days leaves March 20.
        long days = -355668 + 365L * jy + (jy / 33) * 8 + ((jy % 33) + 3) / 4 + jd + (jm < 7 ? (jm - 1) * 31 : (jm - 7) * 30 + 186);
        long gy = 400 * (days / 146097);
        days %= 146097;
        // Counts whole centuries past the first in the 400-year block; each 36524-day century is
        // one day shorter than twenty-five 1461-day blocks.
        if (days > 36524) {
            gy += 100 * (--days / 36524);
            days %= 36524;
            if (days >= 365) days++;
        }
        gy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            gy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        long gd = days + 1;
        boolean leap = (gy % 4 == 0 && gy % 100 != 0) || gy % 400 == 0;
        int[] monthDays = {31, leap ? 29 : 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int gm = 0;
        // Subtracts month lengths until gd fits; gm ends 0-based, hence the + 1 in the result.
        while (gm < 12 && gd > monthDays[gm]) {
            gd -= monthDays[gm];
            gm++;
        }
        return new int[]{(int) gy, gm + 1, (int) gd};
    }
}
