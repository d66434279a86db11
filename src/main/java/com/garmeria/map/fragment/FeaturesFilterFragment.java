/*
 * Builds a filter form from a layer node passed as JSON in the arguments. It adds one label and
 * one text box per field header, skipping calculated fields. The two buttons report to the
 * callback. Accept sends a map of field name to trimmed text, or null when nothing is filled.
 * Clear empties every box and sends null.
 */
package com.garmeria.map.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garmeria.map.R;
import com.garmeria.map.contract.LayerExtendFieldHeader;
import com.garmeria.map.contract.MapLayerNode;

import java.util.HashMap;
import java.util.Map;

/**
 * One box per field of the layer; "apply" hands the filled boxes (field name to text) to the
 * callback, "clear" removes the filter.
 */
public class FeaturesFilterFragment extends Fragment {
    /**
     * The argument value must be a MapLayerNode serialised as JSON text; it is parsed with Gson in
     * onCreateView.
     */
    public static final String ARG_NODE = "arg.node";

    public interface Callbacks {
        /**
         * @param filter field name to text, null = no filter
         */
        void onFilter(Map<String, String> filter);
    }

    protected Callbacks callbacks;
    /**
     * Maps each field name to its box. If two headers share a field name, the later box replaces
     * the earlier one in this map, though both stay on screen.
     */
    protected Map<String, EditText> boxes = new HashMap<>();

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_map_features_filter, container, false);
        LinearLayout fields = root.findViewById(R.id.root);
        // Without arguments the node is null, and the form shows no fields.
        MapLayerNode node = getArguments() != null ? new Gson().fromJson(getArguments().getString(ARG_NODE), MapLayerNode.class) : null;
        // onCreateView can run again when the view is recreated; clearing here drops boxes that
        // belong to the old view.
        boxes.clear();
        if (node != null && node.getLayerHeaders() != null) {
            for (LayerExtendFieldHeader header : node.getLayerHeaders()) {
                // Fields with status "BuiltIn-Calc" get no box, so they can never be part of a
                // filter.
                if ("BuiltIn-Calc".equals(header.getStatus())) continue;
                TextView label = new TextView(inflater.getContext());
                label.setText(header.getFeildHeader());
                fields.addView(label);
                EditText box = new EditText(inflater.getContext());
                fields.addView(box);
                boxes.put(header.getFeildName(), box);
            }
        }

        root.findViewById(R.id.accept).setOnClickListener(v -> {
            Map<String, String> filter = new HashMap<>();
            for (Map.Entry<String, EditText> entry : boxes.entrySet()) {
                String text = entry.getValue().getText().toString().trim();
                // Whitespace-only entries trim to empty and are left out, so a box containing only
                // spaces does not filter.
                if (!TextUtils.isEmpty(text)) filter.put(entry.getKey(), text);
            }
            // An apply with no filled box reports null, the same result as clear, so the receiver
            // sees "no filter" rather than an empty map.
            if (callbacks != null) callbacks.onFilter(filter.isEmpty() ? null : filter);
        });
        root.findViewById(R.id.clear).setOnClickListener(v -> {
            // Clear empties every box first, so that a later apply starts from blank boxes.
            for (EditText box : boxes.values()) box.setText("");
            if (callbacks != null) callbacks.onFilter(null);
        });
        return root;
    }
}
