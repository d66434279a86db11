/*
 * Spinner base on ArrayAdapter's simple_spinner_item row. The closed view and each dropdown row
 * both come from renderView, which takes the TextView ArrayAdapter builds. It lets the subclass
 * set the text, then applies one fixed text colour.
 */
package com.garmeria.esupcommon.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public abstract class BaseSpinnerAdapter<ItemType> extends ArrayAdapter<ItemType> {
    public BaseSpinnerAdapter(Context context, ItemType[] items) {
        super(context, android.R.layout.simple_spinner_item, items);
    }

    protected View renderView(int position, View convertView, ViewGroup parent) {
        // The cast holds because simple_spinner_item is a single TextView.
        TextView textView = (TextView) super.getView(position, convertView, parent);
        ItemType item = getItem(position);

        if (item != null) {
            setTextValue(textView, item);
        }

        // Set on every call because recycled views come back with whatever colour they last had.
        textView.setTextColor(Color.parseColor("#8a000000"));

        return textView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        return renderView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return renderView(position, convertView, parent);
    }

    protected abstract void setTextValue(TextView view, ItemType item);
}
