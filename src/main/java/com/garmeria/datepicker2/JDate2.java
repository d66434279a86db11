/*
 * Builds a horizontal compound view: a time text, a spacer, a date text, a calendar icon and a
 * clear icon. The texts themselves are the only state. The dialog writes into them through
 * callbacks, the clear icon empties them, and the getters read them back trimmed.
 */
package com.garmeria.datepicker2;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class JDate2 extends LinearLayout {
    public JTextView2 _textTime;
    public JTextView2 _textDate;
    public ImageView _button;
    public ImageView _btnclear;

    public JDate2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createChildControls(context);
    }

    public JDate2(Context context, AttributeSet attrs) {
        super(context, attrs);
        createChildControls(context);
    }

    public JDate2(Context context) {
        super(context);
        createChildControls(context);
    }

    private void createChildControls(Context context) {
        setOrientation(HORIZONTAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        _textTime = new JTextView2(context);
        _textDate = new JTextView2(context);
        // The spacer holds two spaces and gets the same weight as the texts, so the three share
        // the leftover width equally.
        TextView gap = new JTextView2(context);
        _textTime.setHint("زمان");
        _textTime.setGravity(Gravity.CENTER);
        addView(_textTime,new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,1));
        gap.setText("  ");
        gap.setGravity(Gravity.CENTER);
        addView(gap,new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,1));
        _textDate.setHint("تاریخ");
        _textDate.setGravity(Gravity.CENTER);
        addView(_textDate,new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,1));
        // The calendar icon opens the date and time dialog; its results fill the two texts.
        _button = new ImageView(context);
        // No arguments are given to the dialog, so it starts from PersianCalendar's default rather
        // than from the texts' current values.
        _button.setImageResource(R.drawable.ic_calendar);
        _button.setOnClickListener(v -> {
            DialogFragmentWindow window = new DialogFragmentWindow();
            window.setCallbacks(time -> _textTime.setText(time), date -> _textDate.setText(date));
            // The context must be a FragmentActivity, or the cast throws. "jdate2" is the fragment
            // tag.
            window.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "jdate2");
        });


        _btnclear = new ImageView(context);
        _btnclear.setImageResource(R.drawable.ic_clear);
        // Adds 10 px on the left and right to separate the clear icon from the calendar icon.
        _btnclear.setPadding(10,0,10,0);
        _btnclear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing both texts is enough, because no other selection is stored.
                _textTime.setText("");
                _textDate.setText("");
            }
        });
        addView(_button,new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(_btnclear,new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
    /**
     * Returns "HH:mm" from the dialog, or "" when nothing has been picked or after clearing.
     */
    public String getTime(){
        return _textTime.getText().toString().trim();
    }
    public String getDate(){
        return _textDate.getText().toString().trim();
    }
}
