/*
 * Spinner adapter that labels each CI item with its id, a space, then its title.
 */
package com.garmeria.esupcommon.adapters;

import android.content.Context;
import android.widget.TextView;

import com.garmeria.esupcommon.contracts.CI;

public class CISpinnerAdapter extends BaseSpinnerAdapter<CI> {
    public CISpinnerAdapter(Context context, CI[] items) {
        super(context, items);
    }

    @Override
    protected void setTextValue(TextView view, CI item) {
        view.setText(item.getId() + " " + item.getTitle());
    }
}
