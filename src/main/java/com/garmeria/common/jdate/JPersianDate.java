/*
 * Holds a year, month and day and formats them as "yyyy/MM/dd". Setters carry overflow forward:
 * days past 31 in months 1–6, or past 30 in months 7–12, roll into the next month, and months past
 * 12 roll into the next year.
 */
package com.garmeria.common.jdate;

import com.garmeria.common.Logger;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class JPersianDate {
    private int _Year;
    private int _Month;
    private int _Day;

    public JPersianDate() { }
    /**
     * The order matters: SetDay checks _Month, and SetMonth can raise _Year.
     */
    public JPersianDate(int Year, int Month, int Day) {
        SetYear(Year);
        SetMonth(Month);
        SetDay(Day);
    }
    public JPersianDate(String Date) {
        // A parse error or fewer than three parts is logged and leaves the remaining fields at 0.
        try {
            String[] parts = Date.split("/");
            SetYear(Integer.parseInt(parts[0]));
            SetMonth(Integer.parseInt(parts[1]));
            SetDay(Integer.parseInt(parts[2]));
        } catch (Exception ex) { Logger.log(ex); }
    }
    public void SetYear(int Year) {
        _Year = Year;
    }
    public int GetYear() {
        return _Year;
    }
    /**
     * Recursion handles large values: 25 becomes 13, then 1, adding two years. Zero or negative
     * months are kept as given.
     */
    public void SetMonth(int Month) {
        _Month = Month;
        if(_Month>12) {
            SetMonth(_Month-12);
            SetYear(_Year+1);
        }
    }
    public int GetMonth() {
        return _Month;
    }
    /**
     * Example: day 35 in month 3 gives month 4, day 4. Day 31 in month 12 calls SetMonth(13),
     * giving month 1 of the next year, day 1.
     */
    public void SetDay(int Day) {
        _Day = Day;
        if(_Day>31)
            if((_Month==1)||(_Month==2)||(_Month==3)||(_Month==4)||(_Month==5)||(_Month==6)) {
                SetMonth(_Month+1);
                SetDay(_Day-31);
            }
        if(_Day>30)
            if((_Month==7)||(_Month==8)||(_Month==9)||(_Month==10)||(_Month==11)||(_Month==12)) {
                SetMonth(_Month+1);
                SetDay(_Day-30);
            }
    }
    public int GetDay() {
        return _Day;
    }

    @Override
    public String toString() {
        // Locale.US with pattern "00" zero-pads, so month 3 prints "03". The year is not padded.
        DecimalFormat lformat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        lformat.applyPattern("00");
        // A year of 1000 or less, such as the 0 from the empty constructor, prints as "".
        if (_Year>1000)
            return String.format("%s/%s/%s",_Year,lformat.format(_Month),lformat.format(_Day));
        return "";
    }
}
