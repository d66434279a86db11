/*
 * Builds a dialog of three NumberPicker wheels from a starting Persian date and reports the user's
 * choice through DatePickerListner. Year runs from 1300 to 1500, and month shows the
 * persian_months names while keeping the values 1 to 12. limitDays, which DateFragment also uses,
 * keeps the day wheel's maximum in step with the chosen year and month.
 */
package com.garmeria.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.NumberPicker;

import com.garmeria.common.jdate.JDF;
import com.garmeria.common.jdate.JPersianDate;

/**
 * Persian date dialog: year, month and day wheels with done, today and cancel buttons. The day
 * wheel ends at the chosen month's last day.
 */
public class JDatePicker extends Dialog {

    public JDatePicker(Context context, JPersianDate date, DatePickerListner listener) {
        super(context);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_persian_date_picker);
        NumberPicker year = findViewById(R.id.picker_year);
        NumberPicker month = findViewById(R.id.picker_month);
        NumberPicker day = findViewById(R.id.picker_day);
        year.setMinValue(1300);
        year.setMaxValue(1500);
        year.setValue(date.GetYear());
        month.setMinValue(1);
        month.setMaxValue(12);
        month.setDisplayedValues(context.getResources().getStringArray(R.array.persian_months));
        month.setValue(date.GetMonth());
        day.setMinValue(1);
        // The day wheel starts at 31 so any starting day can be set before limitDays lowers the
        // maximum; NumberPicker then pulls the value down to the new maximum.
        day.setMaxValue(31);
        day.setValue(date.GetDay());
        limitDays(year, month, day);

        findViewById(R.id.btn_done).setOnClickListener(v ->
                listener.OnDoneButton(this, new JPersianDate(year.getValue(), month.getValue(), day.getValue())));
        findViewById(R.id.btn_cancel).setOnClickListener(v -> listener.OnCancelButton(this));
        findViewById(R.id.btn_today).setOnClickListener(v -> {
            // Today is taken at the tap, not when the dialog opens, and is only reported; the
            // wheels are not moved.
            JDF today = new JDF();
            listener.OnTodayButton(this, new JPersianDate(today.getIranianYear(), today.getIranianMonth(), today.getIranianDay()));
        });
    }

    /**
     * Keeps the day wheel within the month the year and month wheels show.
     */
    public static void limitDays(NumberPicker year, NumberPicker month, NumberPicker day) {
        // The listener ignores its arguments and reads both wheels, so one instance serves the
        // year and month wheels alike.
        NumberPicker.OnValueChangeListener limit = (picker, oldVal, newVal) ->
                day.setMaxValue(JDF.monthLength(year.getValue(), month.getValue()));
        year.setOnValueChangedListener(limit);
        month.setOnValueChangedListener(limit);
        // Called once by hand so the limit holds for the starting date before any wheel moves; the
        // picker and value arguments are unused.
        limit.onValueChange(month, month.getValue(), month.getValue());
    }

    public interface DatePickerListner {
        void OnDoneButton(Dialog datePickerDialog, JPersianDate persianDate);

        void OnCancelButton(Dialog datePickerDialog);

        void OnTodayButton(Dialog datePickerDialog, JPersianDate persianDate);
    }
}
