/*
 * Builds a horizontal compound view from a weighted text field, a "..." button and a clear button.
 * The selection lives in _SelectPersianDate. The button opens JDatePicker seeded with
 * GetSelectPersianDate(), and its Done or Today result is stored and shown. Clearing empties the
 * text and drops the selection, so the next read rebuilds a default from JDF.
 */
package com.garmeria.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.garmeria.common.jdate.JDF;
import com.garmeria.common.jdate.JPersianDate;

public class JDate extends LinearLayout {
    public JTextView _text;
    private Button _button;
    private ImageButton _btnclear;
    private JPersianDate _SelectPersianDate;
    /**
     * Reads the visible text, not _SelectPersianDate, so after clearing it returns "" even once
     * the picker has refilled the stored date.
     */
    public String getdate(){
        return _text.getText().toString().trim();
    }
    public JDate(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createChildControls(context);
    }

    public JDate(Context context, AttributeSet attrs) {
        super(context, attrs);
        createChildControls(context);
    }

    public JDate(Context context) {
        super(context);
        createChildControls(context);
    }

    /**
     * Shared by all three constructors. The addView calls place the text, then the button, then
     * the clear icon.
     */
    private void createChildControls(Context context) {
        setOrientation(HORIZONTAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        _text = new JTextView(context);
        // Weight 1 lets the text take whatever width the two buttons leave.
        addView(_text,new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1));
        _button = new Button(context);
        _button.setText("...");

        _button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If nothing is selected, this call stores a JDF-based default but does not update
                // the text until Done or Today is pressed.
                new JDatePicker(getContext(),GetSelectPersianDate(),new JDatePicker.DatePickerListner() {
                    @Override
                    public void OnDoneButton(Dialog datePickerDialog, JPersianDate persianDate) {
                        datePickerDialog.dismiss();

                                // SetSelectPersianDate already writes the text, so the next line
                                // sets the same value again.
                                JDate.this.SetSelectPersianDate(persianDate);
                        _text.setText(persianDate.toString());

                    }

                    @Override
                    public void OnCancelButton(Dialog datePickerDialog) {
                        datePickerDialog.dismiss();
                    }

                    @Override
                    public void OnTodayButton(Dialog datePickerDialog, JPersianDate persianDate) {
                        datePickerDialog.dismiss();

                                // Today is handled the same way as Done.
                                JDate.this.SetSelectPersianDate(persianDate);
                        _text.setText(persianDate.toString());

                    }
                }).show();
            }
        });
        _btnclear = new ImageButton(context);
        _btnclear.setImageResource(android.R.drawable.ic_delete);
        _btnclear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _text.setText("");
                _SelectPersianDate = null;
            }
        });
        addView(_button,new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(_btnclear,new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
    public JPersianDate GetSelectPersianDate() {
        // Lazily fills the selection from JDF's getIranianYear, getIranianMonth and getIranianDay
        // on the first read after construction or clearing.
        if (_SelectPersianDate==null) {
            JDF jDF=new JDF();
            _SelectPersianDate=new JPersianDate(jDF.getIranianYear(), jDF.getIranianMonth(), jDF.getIranianDay());
        }
        return _SelectPersianDate;
    }
    /**
     * persianDate must not be null, because its toString is called at once.
     */
    public void SetSelectPersianDate(JPersianDate persianDate) {
        _SelectPersianDate=persianDate;
        _text.setText(_SelectPersianDate.toString());
    }
}
