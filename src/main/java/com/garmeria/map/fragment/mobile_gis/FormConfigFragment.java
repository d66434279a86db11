/*
 * Shows a checkbox for each field header of the layer passed in ARG_NODE. It then loads the
 * layer's current form through GetFormByIdTask and ticks every field named in that form's JSON.
 * Save stays disabled until that reply arrives. Save then builds a JSON object from the ticked
 * fields in header order and sends it as a new form through CreateFormTask. The boxes map, keyed
 * by field name, is what the load step and save share.
 */
package com.garmeria.map.fragment.mobile_gis;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.garmeria.common.Logger;
import com.garmeria.common.ToastEx;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.map.R;
import com.garmeria.map.contract.LayerExtendFieldHeader;
import com.garmeria.map.contract.MapLayerNode;
import com.garmeria.map.contract.mobile_gis.Form;
import com.garmeria.map.task.mobile_gis.CreateFormTask;
import com.garmeria.map.task.mobile_gis.GetFormByIdTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Chooses which fields of a layer its mobile-GIS form shows: the layer's current form ticks its
 * fields, and save writes the ticked fields as the form.
 */
public class FormConfigFragment extends BaseFragment {
    /**
     * Gson JSON of a MapLayerNode; it needs its layer, for the id, and its field headers.
     */
    public static final String ARG_NODE = "arg.node";

    protected MapLayerNode node;
    /**
     * One box per field name; if two headers share a name, only the later box is kept here and
     * read on save.
     */
    protected Map<String, CheckBox> boxes = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_map_form_config, container, false);
        // Without arguments only the empty layout is shown and save has no handler.
        if (getArguments() == null) return root;
        node = new Gson().fromJson(getArguments().getString(ARG_NODE), MapLayerNode.class);

        LinearLayout fields = root.findViewById(R.id.root);
        // Boxes from an earlier view are dropped, so the map holds only the boxes of this view.
        boxes.clear();
        if (node.getLayerHeaders() != null) {
            for (LayerExtendFieldHeader header : node.getLayerHeaders()) {
                CheckBox box = new CheckBox(inflater.getContext());
                box.setText(header.getFeildHeader());
                fields.addView(box);
                boxes.put(header.getFeildName(), box);
            }
        }

        View send = root.findViewById(R.id.send);
        // Disabled until the current form arrives, so a save cannot be sent before the existing
        // choices are shown.
        send.setEnabled(false);
        new GetFormByIdTask(getCookie(), getUser(), getPermissions(), node.getLayer().getID(), (form, error) -> {
            if (getContext() == null) return;
            send.setEnabled(true);
            // When no form comes back the boxes stay unticked and save is enabled, so a form can
            // be made from scratch.
            if (form == null) return;
            try {
                // The form's fields text must be a JSON object keyed by field name; only the keys
                // are read.
                JSONObject formFields = new JSONObject(form.getFields());
                for (Map.Entry<String, CheckBox> entry : boxes.entrySet()) {
                    entry.getValue().setChecked(formFields.has(entry.getKey()));
                }
            } catch (Exception e) {
                // An unreadable fields string leaves all boxes unticked.
                Logger.log(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        send.setOnClickListener(v -> save(send));
        return root;
    }

    protected void save(View send) {
        try {
            JSONObject formFields = new JSONObject();
            // Walks the headers rather than the map, so the output follows the header order and
            // uses the header text as each value. Example: headers name/"Name" and area/"Area"
            // with only area ticked give {"area":"Area"}.
            for (LayerExtendFieldHeader header : node.getLayerHeaders()) {
                CheckBox box = boxes.get(header.getFeildName());
                if (box != null && box.isChecked()) {
                    formFields.put(header.getFeildName(), header.getFeildHeader());
                }
            }
            Form form = new Form();
            form.setLayerId(node.getLayer().getID());
            form.setFields(formFields.toString());
            // Disabled while the request runs, so repeated taps send nothing more.
            send.setEnabled(false);
            new CreateFormTask(getCookie(), getUser(), getPermissions(), form, (result, error) -> {
                if (getContext() == null) return;
                send.setEnabled(true);
                // A non-null result shows the saved message; anything else shows the save error.
                ToastEx.show(getContext(), result != null ? "ذخیره شد" : "خطا در ذخیره سازی");
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            // A JSON error here happens before the task starts, so send stays enabled.
            Logger.log(e);
        }
    }
}
