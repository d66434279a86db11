/*
 * Hosts a time picker as a fragment page and returns the chosen hour and minute through
 * OnTimeSetListener. newInstance stores the listener in a field and the start time and 12/24-hour
 * mode in the arguments, which onCreateView applies to the picker.
 */
package com.garmeria.datepicker2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeria.datepicker2.time.RadialPickerLayout;

/**
 * Time page of DialogFragmentWindow: a clock face; done reports hour and minute, cancel closes.
 */
public class TimeFragment extends Fragment {
    private static final String ARG_HOUR = "arg.hour", ARG_MINUTE = "arg.minute", ARG_IS_24H = "arg.is24h";
    private OnTimeSetListener listener;

    public static Fragment newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24h) {
        TimeFragment fragment = new TimeFragment();
        // Only newInstance sets the listener; it is not kept in the arguments.
        fragment.listener = listener;
        Bundle args = new Bundle();
        args.putInt(ARG_HOUR, hourOfDay);
        args.putInt(ARG_MINUTE, minute);
        args.putBoolean(ARG_IS_24H, is24h);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_time_picker, container, false);
        RadialPickerLayout picker = view.findViewById(R.id.time_picker);
        picker.setIs24HourView(getArguments().getBoolean(ARG_IS_24H));
        // setCurrentHour takes the hour of day, 0 to 23, in both display modes.
        picker.setCurrentHour(getArguments().getInt(ARG_HOUR));
        picker.setCurrentMinute(getArguments().getInt(ARG_MINUTE));

        view.findViewById(R.id.btn_done).setOnClickListener(v ->
                listener.onTimeSet(picker, picker.getCurrentHour(), picker.getCurrentMinute()));
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> listener.close());
        return view;
    }

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);

        void close();
    }
}
