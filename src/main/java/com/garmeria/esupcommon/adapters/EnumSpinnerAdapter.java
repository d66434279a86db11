/*
 * Spinner adapter that labels each Enum item with its id, a space, then its title; an item with id
 * 3 and title Open shows "3 Open".
 */
package com.garmeria.esupcommon.adapters;

import android.content.Context;
import android.widget.TextView;

public class EnumSpinnerAdapter extends BaseSpinnerAdapter<com.garmeria.esupcommon.contracts.Enum> {

    public EnumSpinnerAdapter(Context context, com.garmeria.esupcommon.contracts.Enum[] items) {
        super(context, items);
    }

    @Override
    protected void setTextValue(TextView view, com.garmeria.esupcommon.contracts.Enum item) {
        view.setText(item.getId() + " " + item.getTitle());
    }
}
