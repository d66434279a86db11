package com.garmeria.datepicker2;

import android.content.Context;
import android.widget.TextView;

/**
 * Time and date texts of JDate2.
 */
public class JTextView2 extends TextView {
    public JTextView2(Context context) {
        super(context);
    }
}
