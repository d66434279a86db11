/*
 * Turns a JSONObject of settings into list rows. Row i shows the key at position i of names() in
 * bold italic, with its string value below. The value under "setting.public.password" is replaced
 * by asterisks. Every getView call builds a new row and ignores the view passed in for reuse.
 */
package com.garmeria.esup.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeria.common.Logger;
import com.garmeria.esupcommon.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsAdapter extends ArrayAdapter {

    private JSONObject settings;
    private Context context;
    public SettingsAdapter(Context context,JSONObject settings) {
        // Resource 0 and no backing items, because getCount and getView are overridden and take
        // their data from the JSON object.
        super(context,0);
        this.context = context;
        this.settings = settings;
    }

    @Override
    public int getCount() {
        // One row per key in the settings object.
        return settings.length();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // dip1 is the pixel size of one dip, so the margin below the key is 5 dp, the side and top
        // padding is 5 dp and the bottom padding is 10 dp.
        final int dip1 = Utils.dip2pix(context, 1);
        TextView keyText = new TextView(context);
        LinearLayout.LayoutParams keyTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        keyTextParams.setMargins(0,0, 0, dip1 *5);
        keyText.setLayoutParams(keyTextParams);
        keyText.setTypeface(null, Typeface.BOLD_ITALIC);
        try {
            // The order of names() sets the row order. On a JSON error the key stays blank and the
            // error is only logged.
            keyText.setText((String)settings.names().get(position));
        } catch (JSONException e) {
            Logger.log(e);
        }

        TextView valueText = new TextView(context);
        try {
            // Masks only this key; every other value is shown as getString returns it.
            if (settings.names().get(position).equals("setting.public.password")) {
                valueText.setText("**********");
            } else
                valueText.setText(settings.getString((String)settings.names().get(position)));
        } catch (JSONException e) {
            Logger.log(e);
        }

        LinearLayoutCompat row = new LinearLayoutCompat(context);
        row.setPadding(dip1 *5, dip1 *5, dip1 *5, dip1 *10);
        row.setOrientation(LinearLayoutCompat.VERTICAL);

        row.addView(keyText);
        row.addView(valueText);

        return row;
    }
}
