/*
 * Shows a dialog with two tabs in a ViewPager: a date page and then a time page. The starting
 * point comes from an optional Date in the arguments. Choosing a date passes the string to
 * OnDateSet and moves to the time tab. Choosing a time passes "HH:mm" to OnTimeSet and closes the
 * dialog. Callbacks are plain fields set through setCallbacks, and a null callback is skipped.
 */
package com.garmeria.datepicker2;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.garmeria.datepicker2.time.RadialPickerLayout;
import com.garmeria.datepicker2.utils.PersianCalendar;

import java.util.Date;

public class DialogFragmentWindow extends DialogFragment {
    /**
     * The value must be a java.util.Date, because onCreate casts it.
     */
    public static final String ARG_INITIAL_DATE_TIME = "arg.initial.date.time";
    /**
     * Stays null when no argument was given, so each page then starts from a default
     * PersianCalendar.
     */
    protected Date datetime;
    private OnTimeSet callbackTime;
    private OnDateSet callbackDate;
    public ViewPager pager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_INITIAL_DATE_TIME)) {
            datetime = (Date) args.getSerializable(ARG_INITIAL_DATE_TIME);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_jdate2, container);


        // The child fragment manager makes the two pages belong to this dialog.
        PagerAdapter adapter = new PagerAdapter(getChildFragmentManager());
        pager = view.findViewById(R.id.pager);
        pager.setAdapter(adapter);

        TabLayout tabLayout = view.findViewById(R.id.tabs);
        // Tab labels come from getPageTitle.
        tabLayout.setupWithViewPager(pager);
        // Removes the title bar and sizes the dialog to its content, but only when a window
        // exists.
        Window window = getDialog().getWindow();

        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        getDialog().show();

        return view;
    }
    public void setCallbacks(OnTimeSet onTime,OnDateSet onDate){
        callbackTime = onTime;
        callbackDate = onDate;
    }
    class PagerAdapter extends FragmentPagerAdapter {
        /**
         * Its length is getCount, so the pager asks only for positions 0 and 1.
         */
        String[] tabs = {"تاریخ", "زمان"};

        PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a fresh calendar, so both pages start from the same instant.
            final PersianCalendar persianCalendar;
            if(datetime!=null)
                persianCalendar=new PersianCalendar(datetime.getTime());
            else
                persianCalendar=new PersianCalendar();
            switch (position) {
                case 0:
                    // The date page leaves the dialog open and switches to the time tab, so the
                    // two choices are made in sequence.
                    return  DateFragment.newInstance(new DateFragment.OnDateSetListener() {
                        @Override
                        public void onDateSet(String date) {

                            if (callbackDate != null)
                                callbackDate.OnDate(date);
                            pager.setCurrentItem(1);


                        }

                        @Override
                        public void close() {
                            if (getDialog() != null)
                                getDialog().dismiss();
                        }
                    }, persianCalendar.getPersianYear(), persianCalendar.getPersianMonth(), persianCalendar.getPersianDay());




                case 1:

                    // Hour and minute are read from fixed character positions 11–12 and 14–15. If
                    // getTime() returns a java.util.Date, a string like "Tue Mar 05 09:07:30 …"
                    // gives 9 and 7.
                    return  TimeFragment.newInstance(new TimeFragment.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {



                            if(callbackTime!=null)
                                callbackTime.OnTime((((hourOfDay<10)?"0":"")+hourOfDay)+":"+(((minute<10)?"0":"")+minute));
                            getDialog().dismiss();
                        }

                        @Override
                        public void close() {
                            if(getDialog()!=null)
                                getDialog().dismiss();
                        }
                    }, Integer.parseInt(persianCalendar.getTime().toString().substring(11,13)), Integer.parseInt(persianCalendar.getTime().toString().substring(14,16)), true);


            }
            // Reached only for a position other than 0 or 1, which getCount rules out.
            return new Fragment();
        }

        @Override
        public int getCount() {
            return tabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs[position];
        }
    }
    /**
     * Receives the time already formatted as "HH:mm".
     */
    public interface OnTimeSet{
        public void OnTime(String time);

    }
    public interface OnDateSet{
        public void OnDate(String date);

    }
}
