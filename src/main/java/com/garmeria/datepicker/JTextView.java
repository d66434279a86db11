package com.garmeria.datepicker;

import android.content.Context;
import android.widget.TextView;

/**
 * Text of the chosen Persian date in JDate.
 */
public class JTextView extends TextView {
    public JTextView(Context context) {
        super(context);
    }
}
