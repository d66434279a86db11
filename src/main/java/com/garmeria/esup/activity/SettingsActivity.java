/*
 * Shows every config entry in a ListView built in code, with no layout file. Tapping the first row
 * ten times, with each tap within two seconds of the one before, throws on purpose to exercise
 * crash reporting. Each tap shows a toast with the taps left.
 */
package com.garmeria.esup.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.garmeria.common.ToastExCallBack;
import com.garmeria.esup.adapters.SettingsAdapter;
import com.garmeria.esupcommon.EsupFactory;

import java.util.Date;

public class SettingsActivity extends AppCompatActivity {

    /**
     * clicks counts consecutive quick taps on row 0, and lastClick holds the time of the previous
     * tap.
     */
    int clicks;
    Date lastClick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ListView listView = new ListView(this);

        SettingsAdapter settingsAdapter = new SettingsAdapter(
                SettingsActivity.this
                ,EsupFactory.getConfigJson());

        listView.setAdapter(settingsAdapter);

        listView.setOnItemClickListener((a, v, position, id) -> {
            if (position == 0) {
                Date now = new Date();
                // The first tap, or a gap over 2000 ms, restarts the count at 1.
                if (lastClick == null || now.getTime() - lastClick.getTime() > 2000) {
                    clicks = 1;
                } else {
                    // Trace: the first tap sets clicks to 1 and the toast shows 9. The ninth quick
                    // tap reaches 9, and the tenth goes to the else branch and throws before the
                    // toast below.
                    if (clicks < 9)
                        clicks++;
                    else {
                        ToastExCallBack
                                .show(SettingsActivity.this
                                        , "Testing ACRA"
                                , null);
                        // deliberate crash to test crash reporting
                        ((String) null).trim();
                    }
                }
                // Recorded on every counted tap, so the two-second window is measured from the
                // previous tap, not from the first.
                lastClick = now;
                ToastExCallBack
                        .show(SettingsActivity.this
                        , "Clicks To Test ACRA: " + (10 - clicks)
                        , null);
            }
        });

        setContentView(listView);

    }
}
