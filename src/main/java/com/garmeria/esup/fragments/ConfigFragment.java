/*
 * Fragment that lets the user pick a configuration and loads it through EsupFactory. load either
 * reuses a stored config id, or fetches a list of ids and values once with GetConfigsTask and
 * caches it in idArray and valueArray. The dialog shows the ids in a spinner; picking one stores
 * the matching value as the config id and calls getConfig. A loaded config is reported to
 * ConfigListener, while a failed list fetch or config load ends by finishing the host activity.
 */
package com.garmeria.esup.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garmeria.common.Logger;
import com.garmeria.common.ToastExCallBack;
import com.garmeria.esup.R;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.esupcommon.tasks.GetConfigsTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ConfigFragment extends BaseFragment {

    /**
     * When true in the arguments, loading starts as soon as the view is created and skips the
     * dialog if a config id is already stored.
     */
    public static final String ARG_AUTO_LOAD = "arg.auto.load";

    /**
     * Parallel arrays from the server JSON. idArray[i] is shown in the spinner and valueArray[i]
     * is the value stored when it is picked. Both are null until the first successful fetch.
     */
    protected String[] idArray, valueArray;

    protected ConfigListener configListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_config, container, false);
        // Ignores any stored config id and goes to the dialog.
        rootView.findViewById(R.id.download).setOnClickListener(view -> load(true));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null && getArguments().getBoolean(ARG_AUTO_LOAD)) {
            load(false);
        }
    }

    public void setConfigListener(ConfigListener listener) {
        this.configListener = listener;
    }

    /**
     * With showDialog false, a stored id is loaded straight away. Otherwise, or when no id is
     * stored, the list is fetched only if it isn't cached yet.
     */
    private void load(boolean showDialog) {
        if (!showDialog) {
            String configId = EsupFactory.getConfigId(getContext());
            if (!TextUtils.isEmpty(configId)) {
                getConfig(configId, false);
                return;
            }
        }

        if (null == idArray) {
            new GetConfigsTask(getContext(), false) {
                @Override
                protected void onResult(String response) {
                    super.onResult(response);
                    // These locals shadow the fields and are copied into them only when parsing
                    // fully succeeds.
                    String[] idArray = null, valueArray = null;
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The response holds a second JSON string under GetConfigsResult,
                            // which is parsed again. Each key becomes an id and its string value
                            // becomes the paired value, so {"A":"1"} gives ids [A] and values [1].
                            String configJson = jsonObject.getString("GetConfigsResult");
                            if (!TextUtils.isEmpty(configJson)) {
                                JSONObject object = new JSONObject(configJson);
                                Iterator<String> iterator = object.keys();
                                List<String> ids = new ArrayList<>();
                                List<String> values = new ArrayList<>();
                                // Each id and its value are added in the same pass, so the two
                                // lists stay aligned even though JSONObject key order is not
                                // fixed.
                                while (iterator.hasNext()) {
                                    String id = iterator.next();
                                    ids.add(id);
                                    values.add(object.getString(id));
                                }
                                idArray = ids.toArray(new String[0]);
                                valueArray = values.toArray(new String[0]);
                            }
                        } catch (Exception e) {
                            Logger.log(e);
                        }
                    }
                    // An empty response or an empty config string also ends here. Once the toast
                    // is done, its callback finishes the activity.
                    if (null == idArray || null == valueArray) {
                        if (ConfigFragment.this.getContext() != null)
                            ToastExCallBack.show(ConfigFragment.this.getContext(), "\u062e\u0637\u0627 \u062f\u0631 \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0633\u062e\u0647 \u0647\u0627", new ToastExCallBack.ToastExCallback() {
                                @Override
                                public void callbackToast() {
                                    if (ConfigFragment.this.getActivity() != null) ConfigFragment.this.getActivity().finish();
                                }
                            });
                    } else {
                        ConfigFragment.this.idArray = idArray;
                        ConfigFragment.this.valueArray = valueArray;
                        showDialog(showDialog);
                    }
                }
            }.execute();
        } else {
            showDialog(showDialog);
        }
    }

    /**
     * Builds and shows the dialog whenever a context exists; the flag is only passed on to
     * getConfig.
     */
    private void showDialog(boolean showDialog) {
        if (getContext() == null) return;

        final int marginScale, extraMarginScale;
        // 1 dp in pixels, so the layout padding is 10 dp and the spinner margins are 5 dp.
        marginScale = Utils.dip2pix(getContext(), 1);
        extraMarginScale = marginScale * 2;

        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
                Utils.dip2pix(getContext(), 300), Utils.dip2pix(getContext(), 200)));
        linearLayout.setPadding(
                extraMarginScale * 5, extraMarginScale * 5, extraMarginScale * 5, extraMarginScale * 5);
        linearLayout.setGravity(Gravity.CENTER);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, idArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner combobox = new Spinner(getContext());
        LinearLayout.LayoutParams spinnerLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        spinnerLayoutParams.setMargins(marginScale * 5, marginScale * 5, marginScale * 5, marginScale * 5);
        combobox.setLayoutParams(spinnerLayoutParams);
        combobox.setAdapter(spinnerArrayAdapter);
        linearLayout.addView(combobox);

        Button ok = new Button(getContext());
        ok.setText("\u0627\u0646\u062a\u062e\u0627\u0628");
        ok.setOnClickListener(view -> {
            // An empty list leaves the spinner with no selection and nothing to choose.
            if (combobox.getSelectedItemPosition() < 0) return;
            dialog.dismiss();
            // The selected position indexes valueArray, which lines up with idArray in the
            // spinner.
            String selectedValue = valueArray[combobox.getSelectedItemPosition()];
            // The chosen value is saved first. getConfig runs only if saving succeeded; otherwise
            // a toast is shown after the dialog has already closed.
            boolean success = EsupFactory.setConfigId(getContext(), selectedValue);
            if (!success)
                ToastExCallBack.show(getContext(), "\u062e\u0637\u0627 \u062f\u0631 \u0630\u062e\u06cc\u0631\u0647 \u0633\u0627\u0632\u06cc \u0648\u0636\u0639\u06cc\u062a", null);
            else
                getConfig(selectedValue, showDialog);
        });

        linearLayout.addView(ok);

        dialog.setContentView(linearLayout);
        dialog.show();
    }

    /**
     * showDialog is passed to EsupFactory.getConfig unchanged. onError finishes the host activity,
     * and onComplete tells the listener if one is set.
     */
    private void getConfig(String selectedValue, boolean showDialog) {
        EsupFactory.getConfig(getContext(), selectedValue, new EsupFactory.GetConfigCallback() {
            @Override
            public void onComplete() {

                if (configListener != null) {
                    configListener.onConfigLoaded();
                }

            }

            @Override
            public void onError() {

                if (getActivity() != null)
                    getActivity().finish();

            }
        }, showDialog);
    }

    /**
     * Implemented by the host to carry on once a configuration has loaded.
     */
    public interface ConfigListener {
        void onConfigLoaded();
    }
}
