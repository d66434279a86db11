/*
 * Shows the shared Persian date wheels as a fragment page and reports the chosen date as text
 * through OnDateSetListener. newInstance keeps the listener in a field and the starting date in
 * the arguments; onCreateView then sets up the wheels and applies JDatePicker.limitDays. The
 * shared layout's today button is hidden here.
 */
package com.garmeria.datepicker2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.garmeria.common.jdate.JPersianDate;
import com.garmeria.datepicker.JDatePicker;

/**
 * Date page of DialogFragmentWindow: Persian year, month and day wheels. Done reports the date
 * as "yyyy/MM/dd"; cancel closes.
 */
public class DateFragment extends Fragment {
    private static final String ARG_YEAR = "arg.year", ARG_MONTH = "arg.month", ARG_DAY = "arg.day";
    /**
     * Set only by newInstance; a DateFragment built any other way has no listener for its buttons.
     */
    private OnDateSetListener listener;

    public static Fragment newInstance(OnDateSetListener listener, int persianYear, int persianMonth, int persianDay) {
        DateFragment fragment = new DateFragment();
        fragment.listener = listener;
        Bundle args = new Bundle();
        args.putInt(ARG_YEAR, persianYear);
        args.putInt(ARG_MONTH, persianMonth);
        args.putInt(ARG_DAY, persianDay);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_persian_date_picker, container, false);
        NumberPicker year = view.findViewById(R.id.picker_year);
        NumberPicker month = view.findViewById(R.id.picker_month);
        NumberPicker day = view.findViewById(R.id.picker_day);
        year.setMinValue(1300);
        year.setMaxValue(1500);
        year.setValue(getArguments().getInt(ARG_YEAR));
        month.setMinValue(1);
        month.setMaxValue(12);
        month.setDisplayedValues(getResources().getStringArray(R.array.persian_months));
        month.setValue(getArguments().getInt(ARG_MONTH));
        day.setMinValue(1);
        day.setMaxValue(31);
        // Set while the maximum is still 31, so the day from the arguments is in place before
        // limitDays lowers the maximum.
        day.setValue(getArguments().getInt(ARG_DAY));
        JDatePicker.limitDays(year, month, day);

        // This page wires no handler to the shared layout's today button, so the button is hidden.
        view.findViewById(R.id.btn_today).setVisibility(View.GONE);
        view.findViewById(R.id.btn_done).setOnClickListener(v ->
                listener.onDateSet(new JPersianDate(year.getValue(), month.getValue(), day.getValue()).toString()));
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> listener.close());
        return view;
    }

    public interface OnDateSetListener {
        void onDateSet(String date);

        void close();
    }
}
