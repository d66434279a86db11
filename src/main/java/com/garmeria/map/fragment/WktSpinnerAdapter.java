/*
 * Shows template regions in a spinner for the region-choice dialog, labelling each region with its
 * two group values.
 */
package com.garmeria.map.fragment;

import android.content.Context;
import android.widget.TextView;

import com.garmeria.esupcommon.adapters.BaseSpinnerAdapter;
import com.garmeria.map.contract.mobile_gis.ExTemplateWKT;

class WktSpinnerAdapter extends BaseSpinnerAdapter<ExTemplateWKT> {
    WktSpinnerAdapter(Context context, ExTemplateWKT[] data) {
        super(context, data);
    }

    @Override
    protected void setTextValue(TextView view, ExTemplateWKT data) {
        // For example, groups "North" and "Zone 3" show as "North - Zone 3".
        view.setText(data.getGroup1() + " - " + data.getGroup2());
    }
}
