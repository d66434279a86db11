package com.garmeria.datepicker2.time;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

/**
 * Clock-face time picker: the platform TimePicker, shown in its clock mode by its layout.
 */
public class RadialPickerLayout extends TimePicker {
    public RadialPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
