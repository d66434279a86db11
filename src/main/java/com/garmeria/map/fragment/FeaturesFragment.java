/*
 * Lists a layer's features a page at a time. It posts the layer id, optional WKT shapes and the
 * current filter to the map service's GetLayerFeatures. The layer node comes from the arguments
 * and is read by both the request and the row binding. Each row summarises the first header
 * fields, or shows the GUID when there are no headers. Taps, the edit button and the context menu
 * are passed to listeners set from outside.
 */
package com.garmeria.map.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garmeria.esupcommon.Constants;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.adapters.BaseRecyclerAdapter;
import com.garmeria.esupcommon.fragments.BaseRecyclerFragment;
import com.garmeria.map.R;
import com.garmeria.map.contract.LayerExtendFieldHeader;
import com.garmeria.map.contract.MapLayerNode;
import com.garmeria.map.contract.clsF;

import java.util.Map;

/**
 * Features of a layer, optionally only those that meet the given WKT shapes or match a filter of
 * field values. A tap shows a feature on the map; the edit button opens its form.
 */
public class FeaturesFragment extends BaseRecyclerFragment<clsF, FeaturesFragment.FeaturesAdapter.FeatureViewHolder> {
    /**
     * Holds a MapLayerNode serialised as JSON. It must be present, because loadNextPage and the
     * adapter use the node without a null check.
     */
    public static final String ARG_NODE = "arg.node";
    /**
     * An optional string array of WKT shapes, sent as the PWKt list; when it is absent the list is
     * sent empty.
     */
    public static final String ARG_WKT_ARRAY = "arg.wkt.array";
    /**
     * Number of fields summarised in a row
     */
    protected static final int ROW_FIELDS = 3;

    public interface FeaturesListener {
        void onFeatureShow(clsF item);

        void onFeatureEdit(clsF item);
    }

    protected FeaturesListener featuresListener;
    protected View.OnCreateContextMenuListener contextMenuListener;
    protected MapLayerNode node;
    /**
     * Field name to text the field must contain; null = no filter
     */
    protected Map<String, String> filter;

    public void setFeaturesListener(FeaturesListener featuresListener) {
        this.featuresListener = featuresListener;
    }

    public void setContextMenuListener(View.OnCreateContextMenuListener contextMenuListener) {
        this.contextMenuListener = contextMenuListener;
    }

    /**
     * When the adapter already exists, a new filter reloads the list at once. Before that, it is
     * only stored, and the first load in onViewCreated sends it.
     */
    public void setFilter(Map<String, String> filter) {
        this.filter = filter;
        if (adapter != null) load();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            node = new Gson().fromJson(getArguments().getString(ARG_NODE), MapLayerNode.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // root is the view the base class's onCreateView builds, so the super call must come
        // first.
        root.findViewById(R.id.refresh).setOnClickListener(v -> load());
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts once the view exists; the refresh button repeats it.
        load();
    }

    @Override
    protected BaseRecyclerAdapter<clsF, FeaturesAdapter.FeatureViewHolder> getAdapter() {
        return new FeaturesAdapter();
    }

    @Override
    protected void loadNextPage() {
        super.loadNextPage();

        // The request is rebuilt for every page, so argument shapes and the current filter are
        // sent again each time.
        JsonArray wkts = new JsonArray();
        String[] wktArray = getArguments() != null ? getArguments().getStringArray(ARG_WKT_ARRAY) : null;
        if (wktArray != null) {
            for (String wkt : wktArray) wkts.add(wkt);
        }
        JsonObject filterJson = new JsonObject();
        if (filter != null) {
            for (Map.Entry<String, String> entry : filter.entrySet()) filterJson.addProperty(entry.getKey(), entry.getValue());
        }
        JsonObject body = new JsonObject();
        body.addProperty("PNidLayer", node.getLayer().getID());
        body.add("PWKt", wkts);
        body.add("PFilter", filterJson);
        // PFrom and PTo give a half-open row range. For example, with a page size of 20, page 2
        // asks for rows 40 to 60.
        body.addProperty("PFrom", page * BaseRecyclerAdapter.pageSize);
        body.addProperty("PTo", (page + 1) * BaseRecyclerAdapter.pageSize);
        new JsonPostTask<clsF[]>(cookie, EsupFactory.getConfigString(Constants.SETTING_ROOT_MAP) + "GetLayerFeatures",
                body, clsF[].class, (items, error) -> {
            if (items == null) {
                // A null result, from a failed request, is passed on as null items with -1.
                onPageLoaded(null, -1);
            } else {
                // A full page means there may be more
                int loaded = page * BaseRecyclerAdapter.pageSize + items.length;
                onPageLoaded(items, items.length < BaseRecyclerAdapter.pageSize ? loaded : loaded + 1);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onItemClick(clsF item) {
        super.onItemClick(item);
        // The base class handles the click first; then the listener, if any, shows the feature on
        // the map.
        if (featuresListener != null) featuresListener.onFeatureShow(item);
    }

    public class FeaturesAdapter extends BaseRecyclerAdapter<clsF, FeaturesAdapter.FeatureViewHolder> {
        @Override
        public FeatureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FeatureViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_map_feature, parent, false));
        }

        @Override
        public void onBindViewHolder(FeatureViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            clsF item = items.get(position);
            // The row number shown is 1-based.
            holder.index.setText(String.valueOf(position + 1));

            StringBuilder sb = new StringBuilder();
            if (node.getLayerHeaders() != null) {
                // Unlike the filter form, this does not skip "BuiltIn-Calc" headers; it summarises
                // the first ROW_FIELDS headers in their list order.
                for (int i = 0; i < node.getLayerHeaders().size() && i < ROW_FIELDS; i++) {
                    LayerExtendFieldHeader header = node.getLayerHeaders().get(i);
                    if (i > 0) sb.append("\n");
                    // The column is read by reflection. A field name with no matching getter gives
                    // null, which shows as an empty value.
                    Object value = item.getValue(header.getFeildName());
                    sb.append(header.getFeildHeader()).append(": ").append(value == null ? "" : value);
                }
            }
            // A layer with no headers has an empty summary, so the row falls back to the feature's
            // GUID.
            holder.name.setText(TextUtils.isEmpty(sb) ? item.getGUID() : sb.toString());

            // The edit button appears only when the layer allows editing; its click goes to
            // onFeatureEdit.
            holder.edit.setVisibility(node.getLayer().isAllowEdit() ? View.VISIBLE : View.GONE);
            holder.edit.setOnClickListener(v -> {
                if (featuresListener != null) featuresListener.onFeatureEdit(item);
            });
            // Every row shares the one context menu listener set on the fragment, and that
            // listener may be null.
            holder.itemView.setOnCreateContextMenuListener(contextMenuListener);
        }

        public class FeatureViewHolder extends BaseRecyclerAdapter.BaseRecyclerViewHolder {
            TextView index;
            TextView name;
            ImageView edit;

            FeatureViewHolder(View view) {
                super(view);
                index = view.findViewById(R.id.index);
                name = view.findViewById(R.id.name);
                edit = view.findViewById(R.id.edit);
            }
        }
    }
}
