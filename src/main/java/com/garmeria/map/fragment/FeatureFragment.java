/*
 * Builds an editable form for one map feature's extended fields and sends the edited values to the
 * server. In indirect mode the values go instead as a change request tied to a template region the
 * user picks. onCreateView decodes the layer node, feature and optional stored data from the
 * arguments and calls createRow for each header. Each row stores its input view in extendedFields,
 * and rows backed by a domain add their domain id to domains until their values arrive; the send
 * button waits for that list to empty. On send, save collects values through getFields, posts them
 * with a task, records the attempt locally with saveOffline and reports success to the
 * FeatureListener.
 */
package com.garmeria.map.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseConfiguration;
import com.couchbase.lite.MutableDocument;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garmeria.common.Logger;
import com.garmeria.common.ToastEx;
import com.garmeria.esupcommon.Constants;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.map.R;
import com.garmeria.map.contract.ClsFeature;
import com.garmeria.map.contract.FieldDomain_Values;
import com.garmeria.map.contract.LayerExtendFieldHeader;
import com.garmeria.map.contract.MapLayerNode;
import com.garmeria.map.contract.clsF;
import com.garmeria.map.contract.mobile_gis.ExTemplateWKT;
import com.garmeria.map.contract.mobile_gis.FeatureChange;
import com.garmeria.map.task.GetDomainInfoTask;
import com.garmeria.map.task.SaveFeatureTask;
import com.garmeria.map.task.mobile_gis.CreateChangeTask;
import com.garmeria.map.task.mobile_gis.GetFormByIdTask;
import com.garmeria.map.task.mobile_gis.GetTemplateWKTsTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class FeatureFragment extends BaseFragment {
    /**
     * Argument keys. Node and feature are Gson JSON strings and are both read, the data key is
     * optional, and the boolean selects indirect saving, false when absent.
     */
    public static final String ARG_NODE = "arg.node";
    public static final String ARG_FEATURE = "arg.feature";
    public static final String ARG_FEATURE_DATA = "arg.feature.data";
    public static final String ARG_SAVE_INDIRECT = "arg.save.indirect";
    /**
     * Layer description whose headers decide which rows are built, which fields are collected and
     * which layer is named in change requests and local records.
     */
    protected MapLayerNode node;
    /**
     * Input view for each shown header, an EditText for free text or a Spinner for domain fields;
     * getFields reads values back through it, and a header without a row has no entry here.
     */
    protected HashMap<LayerExtendFieldHeader, View> extendedFields;
    protected ClsFeature feature;
    /**
     * Stored values of the feature being edited, or null for a new one; when null, boxes start
     * empty and every field counts as changed.
     */
    protected clsF featureData;
    protected FeatureListener featureListener;
    /**
     * Pixel size of one dp, used to scale every margin and size set in code.
     */
    protected int dp1;
    protected boolean saveIndirect;
    /**
     * Domain ids whose values are still loading; each domain row adds one entry, so two headers
     * sharing a domain add it twice and both loads must finish before send is enabled.
     */
    protected List<UUID> domains;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle args = getArguments();
        // Without a context or arguments no view is built and the fragment shows nothing.
        if (getContext() == null || args == null) return null;

        dp1 = Utils.dip2pix(getContext(), 1);
        node = new Gson().fromJson(args.getString(ARG_NODE), MapLayerNode.class);
        feature = new Gson().fromJson(args.getString(ARG_FEATURE), ClsFeature.class);
        // Absent data means the form starts empty, as for a new feature.
        featureData = args.containsKey(ARG_FEATURE_DATA) ? new Gson().fromJson(args.getString(ARG_FEATURE_DATA), clsF.class) : null;
        extendedFields = new HashMap<>();
        saveIndirect = args.getBoolean(ARG_SAVE_INDIRECT, false);
        domains = new ArrayList<>();

        // Rows are appended to the root LinearLayout inside the scroll view, in header order.
        ScrollView fragmentView = (ScrollView) inflater.inflate(R.layout.fragment_map_feature, container, false);
        LinearLayout layout = fragmentView.findViewById(R.id.root);

        Button btnSend = fragmentView.findViewById(R.id.send);
        // Kept disabled until every domain row has loaded, since a spinner without values has no
        // selection to send.
        btnSend.setEnabled(false);
        if (saveIndirect) {
            // Only the fields present in the layer's form are shown
            ProgressDialog dialog = ProgressDialog.show(getContext(), "", "دریافت اطلاعات فرم", true, false);
            // The form's fields JSON is used only for its keys: a header gets a row when its field
            // name is one of them, so fields {"Name": ...} shows only the Name header.
            new GetFormByIdTask(getCookie(), getUser(), getPermissions(), node.getLayer().getID(),
                    (result, error) -> {
                        // If the fragment is no longer attached when the form arrives, nothing is
                        // built.
                        if (getContext() == null) {
                            return;
                        }
                        dialog.dismiss();
                        if (result != null) {
                            try {
                                JSONObject fields = new JSONObject(result.getFields());
                                for (LayerExtendFieldHeader header : node.getLayerHeaders()) {
                                    if (fields.has(header.getFeildName())) {
                                        createRow(layout, header);
                                    }
                                }
                                // Rows created above may have queued domain loads; if any did,
                                // enabling is left to the last domain callback.
                                btnSend.setEnabled(domains.size() == 0);
                            } catch (Exception err) {
                                Logger.log(err);
                            }
                        } else {
                            ToastEx.show(getContext(), "خطا در دریافت اطلاعات فرم");
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            for (LayerExtendFieldHeader header : node.getLayerHeaders()) {
                createRow(layout, header);
            }
            btnSend.setEnabled(domains.size() == 0);
        }
        // Sending first checks the feature's geographic WKT against a geofence distance from
        // configuration, "-1" when unset. Only a positive result disables the button and saves, so
        // a second tap cannot start another save while one runs.
        btnSend.setOnClickListener(v -> com.garmeria.map.Utils.checkDistance(getContext(), feature.getGeogWKT(),
                Integer.parseInt(EsupFactory.getConfigString("setting.map.geo_fence.distance", "-1")),
                result -> {
                    if (result) {
                        btnSend.setEnabled(false);
                        save();
                    }
                }));
        return fragmentView;
    }

    public void setFeatureListener(FeatureListener featureListener) {
        this.featureListener = featureListener;
    }

    protected void createRow(ViewGroup layout, LayerExtendFieldHeader header) {
        // Calculated fields are never shown; getFields skips them too, so they are never sent.
        if (getContext() == null || header.getStatus().equals("BuiltIn-Calc")) return;

        // Each row is a horizontal pair: a 200dp field box followed by a 100dp single-line label.
        LinearLayout rowLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(dp1 * 5, dp1 * 10, dp1 * 5, 0);
        layoutParams.gravity = Gravity.CENTER;
        rowLayout.setLayoutParams(layoutParams);
        layout.addView(rowLayout);

        LinearLayout linearLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(dp1 * 200, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setLayoutParams(fieldParams);
        rowLayout.addView(linearLayout);

        ViewCompat.setBackground(linearLayout, ContextCompat.getDrawable(getContext(), R.drawable.bg_round));
        // Tints the round background with the same indigo shade DomainAdapter gives its items.
        linearLayout.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.md_indigo_100), PorterDuff.Mode.SRC_ATOP);

        View control;
        // Fields with no domain id take free text; fields with one get a spinner filled from that
        // domain's values.
        if (header.getNidDomain() == null) {
            EditText editText = new EditText(getContext());
            editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            editText.setPadding(0, 0, 0, 0);
            editText.setBackgroundColor(Color.TRANSPARENT);
            linearLayout.addView(editText);
            control = editText;

            if (featureData != null) {
                try {
                    // Stored values are read through a getter named "get" plus the field name; if
                    // no such getter exists the error is logged and the box stays empty, as it
                    // does for a null value.
                    Method method = featureData.getClass().getMethod("get" + header.getFeildName());
                    Object result = method.invoke(featureData);
                    editText.setText(boxText(result));
                } catch (Exception e) {
                    Logger.log(e);
                }
            }
        } else {
            // Small progress indicator shown while the domain values load and hidden when the load
            // ends, whether or not it succeeded.
            ProgressBar progressBar = new ProgressBar(getContext());
            LinearLayout.LayoutParams progressBarLayout = new LinearLayout.LayoutParams(dp1 * 16, dp1 * 16);
            progressBarLayout.setMargins(dp1 * 2, dp1 * 2, dp1 * 2, dp1 * 2);
            progressBar.setLayoutParams(progressBarLayout);
            linearLayout.addView(progressBar);

            Spinner spinner = new Spinner(getContext());
            LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(0, dp1 * 30);
            spinnerParams.weight = 1;
            spinner.setLayoutParams(spinnerParams);
            spinner.setGravity(Gravity.CENTER);
            // The pending entry is removed on every outcome, but the send button is only enabled
            // from the success branch.
            new GetDomainInfoTask(cookie, user, getPermissions(), header.getNidDomain(), (result, error) -> {
                domains.remove(header.getNidDomain());
                progressBar.setVisibility(View.GONE);
                if (getContext() == null) {
                    return;
                }
                if (result != null) {
                    List<FieldDomain_Values> values = result.getDomain_Values();
                    DomainAdapter adapter = new DomainAdapter(getContext(), 0, values);
                    spinner.setAdapter(adapter);

                    // The stored value is matched against each item's display value, not its key;
                    // for example, stored "A" matching the item at index 2 selects that item.
                    if (featureData != null) {
                        Object value = featureData.getValue(header.getFeildName());
                        int index = -1;
                        if (value != null) {
                            FieldDomain_Values current = null;
                            for (FieldDomain_Values val : values) {
                                if (Utils.arePersianEqual(val.getDomainValue(), String.valueOf(value))) {
                                    current = val;
                                    break;
                                }
                            }
                            if (current != null) {
                                index = values.indexOf(current);
                                if (index > -1) {
                                    spinner.setSelection(index);
                                }
                            }
                        }
                        // When nothing matched, a null item is put first so the spinner can show
                        // no choice; getFields then sends a null status for this field.
                        if (value == null || index == -1) {
                            adapter.insert(null, 0);
                        }
                        spinner.setSelection(index, true);
                    }

                    // The send button is enabled once every domain has been loaded
                    if (domains.size() == 0 && getView() != null) {
                        Button btn = getView().findViewById(R.id.send);
                        btn.setEnabled(true);
                    }
                } else {
                    ToastEx.show(getContext(), "خطا در دریافت اطلاعات دامنه");
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // The entry is added right after the task is started; its callback removes it when the
            // values arrive.
            domains.add(header.getNidDomain());
            linearLayout.addView(spinner);
            control = spinner;
        }
        extendedFields.put(header, control);

        TextView textView = new TextView(getContext());
        textView.setText(header.getFeildHeader());
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(dp1 * 100, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(dp1 * 4, 0, dp1 * 4, 0);
        labelParams.gravity = Gravity.CENTER;
        textView.setLayoutParams(labelParams);
        textView.setGravity(Gravity.CENTER);
        textView.setMaxLines(1);
        rowLayout.addView(textView);
    }

    /**
     * Works on a copy, so the loaded feature is left unchanged if sending fails; in indirect mode
     * only changed fields go into the copy.
     */
    protected void save() {
        ClsFeature newFeature = ClsFeature.copy(feature);
        newFeature.setLayerExtendFields(getFields(saveIndirect));
        // getFeatureChange runs before a GUID is assigned below, so a new feature gets the Create
        // action and a null feature id; the change id is then taken from the fresh GUID.
        FeatureChange change = saveIndirect ? getFeatureChange(newFeature) : null;
        // A null change means building it threw; send is enabled again so the user can retry.
        if (saveIndirect && change == null) {
            ToastEx.show(getContext(), "خطا در اطلاعات عارضه");
            if (getView() != null) getView().findViewById(R.id.send).setEnabled(true);
            return;
        }
        if (newFeature.getGUID() == null) {
            newFeature.setGUID(UUID.randomUUID());
        }
        if (change != null && change.getId() == null) {
            change.setId(newFeature.getGUID());
        }
        // Shared completion handler that re-enables send and shows an error for a null result. It
        // calls onSuccess for a FeatureChange or for a ClsFeature without business errors. A
        // ClsFeature carrying business errors returns without notifying the listener.
        MapCommon.GetData getData = result -> {
            if (getContext() == null || getView() == null) {
                return;
            }
            Button btn = getView().findViewById(R.id.send);
            btn.setEnabled(true);
            if (result == null) {
                ToastEx.show(getContext(), "خطا در ارسال یا ذخیره سازی عارضه");
            } else if (result instanceof FeatureChange) {
                if (featureListener != null) {
                    featureListener.onSuccess();
                }
            } else if (result instanceof ClsFeature) {
                ClsFeature feature = (ClsFeature) result;
                if (feature.getErrorResult() != null && feature.getErrorResult().getBizErrors() != null && feature.getErrorResult().getBizErrors().length > 0) {
                    return;
                }
                if (featureListener != null) {
                    featureListener.onSuccess();
                }
            }
        };
        // Indirect mode asks which template region the change belongs to; with no regions returned
        // nothing is sent and send is enabled again.
        if (saveIndirect) {
            ProgressDialog dialog = ProgressDialog.show(getContext(), "", "دریافت اطلاعات مناطق", true, false);
            // Regions are requested by the layer GUID together with the ids MapCommon derives from
            // the user.
            new GetTemplateWKTsTask(getCookie(), getUser(), getPermissions(), node.getLayer().getLayerGuid(), MapCommon.getIds(getUser()),
                    (result, error) -> {
                        dialog.dismiss();
                        if (result != null && result.size() > 0) {
                            Context context = getContext();
                            if (context != null) {
                                // A plain dialog lets the user pick one region; confirming
                                // dismisses it and sends the change with the selected template.
                                Dialog regionDialog = new Dialog(context);
                                LinearLayout linearLayout = new LinearLayout(context);
                                linearLayout.setOrientation(LinearLayout.VERTICAL);
                                WktSpinnerAdapter adapter = new WktSpinnerAdapter(getContext(), result.toArray(new ExTemplateWKT[0]));
                                Spinner spinner = new Spinner(context);
                                spinner.setAdapter(adapter);
                                linearLayout.addView(spinner);
                                Button button = new Button(context);
                                button.setText("تایید");
                                button.setOnClickListener(v -> {
                                    regionDialog.dismiss();
                                    ProgressDialog sendProgress = ProgressDialog.show(getContext(), "", "ارسال اطلاعات", true, false);
                                    new CreateChangeTask(getCookie(), getUser(), getPermissions(), change, (ExTemplateWKT) spinner.getSelectedItem(),
                                            (changeResult, changeError) -> {
                                                // Every attempt is stored locally with its outcome,
                                                // success meaning a non-null result.
                                                saveOffline(change, changeResult != null);
                                                sendProgress.dismiss();
                                                getData.onResult(changeResult);
                                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                });
                                linearLayout.addView(button);
                                regionDialog.setContentView(linearLayout);
                                regionDialog.show();
                            }
                        } else {
                            ToastEx.show(getContext(), "خطای دسترسی به منطقه");
                            if (getView() != null) getView().findViewById(R.id.send).setEnabled(true);
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            ProgressDialog dialog = ProgressDialog.show(getContext(), "", "ارسال اطلاعات", true, false);
            new SaveFeatureTask(getCookie(), getUser(), getPermissions(), newFeature,
                    (result, error) -> {
                        saveOffline(newFeature, result != null);
                        dialog.dismiss();
                        getData.onResult(result);
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Writes one record per call to the local Couchbase Lite database "map_db" under a random id.
     * The record holds the sent object as a map, a timestamp, a "name (id)" description of the
     * layer and the success flag. Any failure is only logged.
     */
    protected void saveOffline(Object data, Boolean success) {
        try {
            if (getContext() == null) {
                return;
            }
            Gson gson = new Gson();
            Map<String, Object> map = new HashMap<>();
            // Serialising to JSON and back turns the app's own types into a plain map the document
            // can hold.
            Map<String, Object> dataMap = gson.fromJson(gson.toJson(data), new TypeToken<Map<String, Object>>() {
            }.getType());
            map.put("data", dataMap);

            Map<String, Object> offlineData = new HashMap<>();
            offlineData.put("timestamp", new Date());
            offlineData.put("description", String.format(Locale.US, "%s (%d)", node.getLayer().getFarsiName(), node.getLayer().getID()));
            offlineData.put("success", success);
            map.put("offline_data", offlineData);

            Database database = new Database("map_db", new DatabaseConfiguration(getContext()));
            // The database is opened and closed on each call, so each record is written
            // independently.
            database.save(new MutableDocument(UUID.randomUUID().toString(), map));
            database.close();
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    /**
     * Values are compared as text, so a stored null is compared as "", as its box shows it.
     */
    protected boolean isChanged(String fieldName, String newValue) {
        Object value = featureData == null ? null : featureData.getValue(fieldName);
        // Both sides are compared as text, so a stored 5 and a typed "5" count as unchanged.
        return featureData == null || !Utils.arePersianEqual(newValue, boxText(value));
    }

    /** The text a stored value shows in its box; a null value shows as an empty box. */
    private static String boxText(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Returns copies of the shown headers with the entered value placed in status; with
     * onlyChanged, only values that differ from featureData are kept.
     */
    protected List<LayerExtendFieldHeader> getFields(boolean onlyChanged) {
        List<LayerExtendFieldHeader> result = new ArrayList<>();
        for (LayerExtendFieldHeader header : node.getLayerHeaders()) {
            if (header.getStatus().equals("BuiltIn-Calc")) continue;

            String status = null;
            View control = extendedFields.get(header);
            if (control instanceof EditText) {
                // Text boxes give their text and spinners the selected domain key; a null
                // selection, or a header with no row, gives null.
                status = ((EditText) control).getText().toString();
            } else if (control instanceof Spinner) {
                Object val = ((Spinner) control).getSelectedItem();
                if (val != null) {
                    status = ((FieldDomain_Values) val).getDomainKey();
                }
            }
            // For spinners the change check uses the domain value, the text the stored data holds,
            // while the key is what gets sent.
            if (!onlyChanged || isChanged(header.getFeildName(), control instanceof Spinner && status != null ? ((FieldDomain_Values) ((Spinner) control).getSelectedItem()).getDomainValue() : status)) {
                LayerExtendFieldHeader field = LayerExtendFieldHeader.copy(header);
                field.setStatus(status);
                result.add(field);

                // Fields prefixed with "FF" are also sent under their name without the prefix
                if (header.getFeildName().startsWith("FF")) {
                    // For example, "FFColor" with value "red" yields two entries, "FFColor" and
                    // "Color", both set to "red".
                    field = LayerExtendFieldHeader.copy(field);
                    field.setFeildName(header.getFeildName().substring(2));
                    result.add(field);
                }
            }
        }
        return result;
    }

    /**
     * Builds the change request from the edited copy; any exception, such as a user id that is not
     * a UUID, is logged and gives null.
     */
    protected FeatureChange getFeatureChange(ClsFeature feature) {
        try {
            FeatureChange featureChange = new FeatureChange();
            featureChange.setUserId(UUID.fromString(feature.getNidUser()));
            featureChange.setFeatureId(feature.getGUID());
            // A null or empty-UUID feature id marks a new feature.
            featureChange.setAction(feature.getGUID() == null || feature.getGUID().equals(Constants.EMPTY_UUID) ? FeatureChange.Action.Create : FeatureChange.Action.Update);
            // Projected geometry is preferred and sent without an EPSG code; otherwise the
            // geographic WKT is sent as EPSG 4326 (WGS 84). Source and change shapes are equal
            // because the form does not edit geometry.
            if (!TextUtils.isEmpty(feature.getGeomWKT())) {
                featureChange.setSourceShape(feature.getGeomWKT());
                featureChange.setChangeShape(feature.getGeomWKT());
            } else if (!TextUtils.isEmpty(feature.getGeogWKT())) {
                featureChange.setSourceEPSG(4326);
                featureChange.setSourceShape(feature.getGeogWKT());
                featureChange.setChangeEPSG(4326);
                featureChange.setChangeShape(feature.getGeogWKT());
            }

            // sourceData names the layer and the user's full name and, when stored data exists,
            // carries its Code_R and Code_RD values.
            JSONObject sourceData = new JSONObject();
            JSONObject layer = new JSONObject();
            layer.put("Id", node.getLayer().getID());
            layer.put("farsiName", node.getLayer().getFarsiName());
            sourceData.put("layer", layer);
            JSONObject user = new JSONObject();
            user.put("fullName", getUser().getFullName());
            sourceData.put("user", user);
            JSONObject data = new JSONObject();
            if (featureData != null) {
                for (LayerExtendFieldHeader header : node.getLayerHeaders()) {
                    String name = header.getOrginalFeildName();
                    // Matched by original field name but read through the getter of the current
                    // field name; a missing getter throws, and the whole change becomes null.
                    if ("Code_R".equals(name)) {
                        Method method = featureData.getClass().getMethod("get" + header.getFeildName());
                        Object result = method.invoke(featureData);
                        data.put("Code_R", String.valueOf(result));
                    }
                    if ("Code_RD".equals(name)) {
                        Method method = featureData.getClass().getMethod("get" + header.getFeildName());
                        Object result = method.invoke(featureData);
                        data.put("Code_RD", String.valueOf(result));
                    }
                }
            }
            sourceData.put("data", data);
            featureChange.setSourceData(sourceData.toString(0));

            // changeData lists each collected field name with its entered value under "values".
            JSONObject changeData = new JSONObject();
            JSONObject fields = new JSONObject();
            for (LayerExtendFieldHeader header : feature.getLayerExtendFields()) {
                fields.put(header.getFeildName(), header.getStatus());
            }
            changeData.put("values", fields);
            featureChange.setChangeData(changeData.toString(0));
            return featureChange;
        } catch (Exception e) {
            Logger.log(e);
            return null;
        }
    }

    /**
     * Called once the server result counts as a success.
     */
    public interface FeatureListener {
        void onSuccess();
    }

    /**
     * Shows domain items as plain TextViews in both the closed spinner and its drop-down list;
     * layoutRes is passed on, but these overrides inflate no layout.
     */
    public class DomainAdapter extends ArrayAdapter<FieldDomain_Values> {

        public DomainAdapter(Context context, int layoutRes, List<FieldDomain_Values> data) {
            super(context, layoutRes, data);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            return getView(position, convertView);
        }

        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            return getView(position, convertView);
        }

        private View getView(int position, View convertView) {
            if (convertView == null) {
                convertView = new TextView(getContext());
            }
            convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.md_indigo_100));
            convertView.setPadding(dp1 * 5, dp1 * 2, dp1 * 5, dp1 * 2);
            FieldDomain_Values item = getItem(position);
            // The tag keeps each item with its view; the null placeholder item sets no text.
            convertView.setTag(item);
            if (item != null) {
                ((TextView) convertView).setText(item.getDomainValue());
            }
            return convertView;
        }
    }
}
