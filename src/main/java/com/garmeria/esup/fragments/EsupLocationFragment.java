/*
 * Extends the base location panel with a block showing a code taken from the fragment arguments,
 * plus a clickable archive field that passes that code to the listener. onCreate reads the code,
 * and onCreateView first lets the base build its views. It then appends the extra layout to
 * content only when the code is non-empty, and returns the base root. isShowArchive has effect
 * only if set before the view is created.
 */
package com.garmeria.esup.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeria.esup.R;
import com.garmeria.map.fragment.LocationFragment;

public class EsupLocationFragment extends LocationFragment {
    public interface EsupLocationListener extends LocationListener {
        void onArchive(String code);
    }

    public static final String ARG_NOSAZI_CODE = "arg.nosazi.code";

    protected EsupLocationListener esupLocationListener;
    protected String nosaziCode;
    TextView txtArchiveElec;

    public boolean isShowArchive = true;

    /**
     * Stores the same object in the base field and the typed field, so base callbacks and
     * onArchive both reach it.
     */
    public void setEsupLocationListener(EsupLocationListener locationListener) {
        this.locationListener = locationListener;
        this.esupLocationListener = locationListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            nosaziCode = getArguments().getString(ARG_NOSAZI_CODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // With no code, the panel is exactly the base one and txtArchiveElec stays null.
        if (!TextUtils.isEmpty(nosaziCode)) {
            LinearLayout llContent = (LinearLayout) inflater.inflate(R.layout.fragment_location_esup, container, false);
            content.addView(llContent);

            TextView txtCode = llContent.findViewById(R.id.code);
            txtCode.setText(nosaziCode);

            txtArchiveElec = llContent.findViewById(R.id.archive);
            // INVISIBLE rather than GONE keeps the archive row's space in the layout.
            if (!isShowArchive) {
                txtArchiveElec.setVisibility(View.INVISIBLE);
                llContent.findViewById(R.id.txt_title_archive).setVisibility(View.INVISIBLE);
            }
            // The listener is read at click time, so it may be set after the view exists.
            txtArchiveElec.setOnClickListener(v -> {
                if (esupLocationListener != null)
                    esupLocationListener.onArchive(nosaziCode);
            });
        }

        return root;
    }
}
