/*
 * Lays out seven numeric EditText fields and a search button in one horizontal row. The fields
 * array is sized from the HINTS array, so there is one field per hint. The button's click handler
 * reads all fields through getNosaziCode and passes the joined text to the listener, if one is
 * set.
 */
package com.garmeria.views;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Input bar for the 7-part renovation (nosazi) code, district first:
 * district-region-block-house-building-apartment-shop. The search button reports the code.
 */
public class NosaziCodeView extends LinearLayout {
    private static final String[] HINTS = {"منطقه", "ناحیه", "بلوک", "ملک", "ساختمان", "آپارتمان", "صنف"};
    private final EditText[] fields = new EditText[HINTS.length];
    private NosaziListener nosaziListener;

    public NosaziCodeView(Context context) {
        super(context);
        createChildControls(context);
    }

    public NosaziCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createChildControls(context);
    }

    private void createChildControls(Context context) {
        setOrientation(HORIZONTAL);
        // Forcing left-to-right keeps the first field (district) on the left even under a
        // right-to-left locale, matching its first place in the joined code.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new EditText(context);
            fields[i].setHint(HINTS[i]);
            fields[i].setGravity(Gravity.CENTER);
            fields[i].setInputType(InputType.TYPE_CLASS_NUMBER);
            fields[i].setSingleLine();
            // A zero width with weight 1 splits the row's free space equally among the seven
            // fields; the button keeps its own size.
            addView(fields[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        ImageButton search = new ImageButton(context);
        search.setImageResource(android.R.drawable.ic_menu_search);
        search.setOnClickListener(v -> {
            if (nosaziListener != null)
                nosaziListener.OnSearch(getNosaziCode());
        });
        addView(search, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTextBackgrounds(int drawableRes) {
        // Only the text fields get this background; the search button keeps its own.
        for (EditText field : fields)
            field.setBackgroundResource(drawableRes);
    }

    public void setNosaziListener(NosaziListener nosaziListener) {
        this.nosaziListener = nosaziListener;
    }

    /**
     * The seven parts joined by "-", e.g. "3-12-5-8-1-0-0".
     */
    public String getNosaziCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0)
                code.append("-");
            // Empty fields still get their separator, so a bar with nothing entered yields six
            // dashes, "------".
            code.append(fields[i].getText().toString().trim());
        }
        return code.toString();
    }

    public interface NosaziListener {
        void OnSearch(String searchTxt);
    }
}
