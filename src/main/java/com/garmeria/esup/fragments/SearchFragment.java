/*
 * Builds a SQL WHERE-clause fragment from three search fields when the search button is pressed,
 * and passes it to the listener set with setSearchListener. Each non-empty field adds one
 * condition that starts with " and ".
 */
package com.garmeria.esup.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garmeria.esup.R;
import com.garmeria.esupcommon.fragments.BaseFragment;

public class SearchFragment extends BaseFragment {


    /**
     * With no listener set, pressing search does nothing.
     */
    private Callbacks searchListener;
    private View rootView;

    public void setSearchListener(Callbacks searchListener) {
        this.searchListener = searchListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        if (container == null)
            return null;
        else if (rootView != null)
            return rootView;

        rootView = inflater.inflate(R.layout.fragment_search, container, false);

        rootView.findViewById(R.id.search).setOnClickListener(view -> {
            if (searchListener != null) {
                // The clause stays empty when every field is blank.
                String where = "";

                String bizCode = ((EditText) rootView.findViewById(R.id.BizCode)).getText().toString();
                // Single quotes are doubled so that the typed text stays inside the quoted LIKE
                // literal; for example, O'Neil becomes O''Neil.
                if (!TextUtils.isEmpty(bizCode))
                    where += " and BizCode LIKE '%" + bizCode.replace("'", "''") + "%'";

                // the value is inserted unquoted, so only digits are accepted
                String nidWorkItem = ((EditText) rootView.findViewById(R.id.NidWorkItem)).getText().toString();
                if (!TextUtils.isEmpty(nidWorkItem) && TextUtils.isDigitsOnly(nidWorkItem))
                    where += " and NidWorkItem=" + nidWorkItem + " ";

                String procInitiatorName = ((EditText) rootView.findViewById(R.id.edt_proc_initiator_name))
                        .getText().toString();
                if (!TextUtils.isEmpty(procInitiatorName))
                    where += " and ProcInitiatorName LIKE '%" + procInitiatorName.replace("'", "''") + "%'";

                // The listener receives the clause even when it is empty.
                searchListener.OnWhereClauseChanged(where);
            }
        });

        return rootView;
    }

    public interface Callbacks {
        void OnWhereClauseChanged(String clause);
    }

}
