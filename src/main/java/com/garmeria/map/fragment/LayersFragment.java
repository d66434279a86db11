/*
 * Loads the layer list once, turns it into a one-level tree and lets the user browse and select
 * layers. load posts the id list to the map service, and onLayersLoaded builds three views of the
 * same nodes: layerNodes (every layer), rootNodes (top-level rows) and groups (each group's
 * layers). showGroup points the adapter at one of these lists. Any selection change ends in
 * notifySelection, which reports every selected layer through the listener. The fields outlive the
 * view: a re-created view reuses the loaded tree and reopens the group that was shown, and a
 * selection set before loading is applied once the rows arrive.
 */
package com.garmeria.map.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garmeria.common.ToastEx;
import com.garmeria.esupcommon.Constants;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.map.R;
import com.garmeria.map.adapter.LayersAdapter;
import com.garmeria.map.contract.MapLayerNode;
import com.garmeria.map.contract.MapService_GetLayerListResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Layer tree of the map: loads the layers the user and its groups may see, shows them by group and
 * reports the selected layers (with their opacity) through LayersListener.onRefresh.
 * A layer row's "GroupName" puts it in a group, and "BaseMap" marks a base map.
 */
public class LayersFragment extends BaseFragment {
    /**
     * Quoted id list of the user and its groups ('u','g1',...)
     */
    public static final String ARG_ID_LIST = "arg.id.list";

    /**
     * Callbacks to the host; each one is skipped while no listener is set.
     */
    public interface LayersListener {
        void onLoadingCompleted(List<MapService_GetLayerListResult> layers);

        void onClose();

        void onRefresh(List<MapLayerNode> layers);

        void onClearCache(MapLayerNode layerNode);

        void onOptions(MapLayerNode layerNode);

        void onEdit(MapLayerNode layerNode);
    }

    protected LayersListener layersListener;
    /**
     * Top level rows: the groups and the layers of no group; null until loaded
     */
    protected List<MapLayerNode> rootNodes;
    /**
     * Maps each group node to its layers in server order. The same group nodes are also rows of
     * rootNodes, so a group opened from the list is always a key here.
     */
    protected Map<MapLayerNode, List<MapLayerNode>> groups = new HashMap<>();
    /**
     * Every layer node in the order of the server's list
     */
    protected List<MapLayerNode> layerNodes = new ArrayList<>();
    /**
     * Last id list given to setSelection, or null if there was none; it is applied again after
     * every load.
     */
    protected List<Integer> selection;
    /**
     * Group currently shown, null for the top level; used to restore the list when the view is
     * created again.
     */
    protected MapLayerNode currentGroup;
    protected LayersAdapter adapter;
    protected View root;

    public void setLayersListener(LayersListener layersListener) {
        this.layersListener = layersListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // root is replaced on each view creation, and load, onLayersLoaded and showGroup all read
        // it, so they need a created view.
        root = inflater.inflate(R.layout.fragment_map_layers, container, false);
        // Starts empty; showGroup supplies the rows.
        adapter = new LayersAdapter(inflater.getContext(), 0, new ArrayList<>());
        adapter.setMapLayersListener(new LayersAdapter.MapLayersListener() {
            @Override
            public void onNodeLoadChildren(MapLayerNode mapLayerNode) {
                // Only group rows have children, so this opens the tapped group.
                showGroup(mapLayerNode);
            }

            @Override
            public void onNodeLoadOptions(MapLayerNode mapLayerNode) {
                if (layersListener != null) layersListener.onOptions(mapLayerNode);
            }

            @Override
            public void onNodeEdit(MapLayerNode mapLayerNode) {
                if (layersListener != null) layersListener.onEdit(mapLayerNode);
            }

            @Override
            public void onNodeClearCache(MapLayerNode mapLayerNode) {
                if (layersListener != null) layersListener.onClearCache(mapLayerNode);
            }

            @Override
            public void onNodeUpdated(MapLayerNode mapLayerNode) {
                // Any row change, such as a tick or an opacity, reports the whole selection again
                // rather than only the changed node.
                notifySelection();
            }
        });
        ((ListView) root.findViewById(R.id.list)).setAdapter(adapter);
        root.findViewById(R.id.close).setOnClickListener(v -> {
            if (layersListener != null) layersListener.onClose();
        });
        // Groups hold only layers, so back always goes to the top level.
        root.findViewById(R.id.back).setOnClickListener(v -> showGroup(null));

        // rootNodes stays null until a load succeeds, because a failed or detached load returns
        // before setting it. Creating the view again therefore retries the request.
        if (rootNodes == null) {
            load();
        } else {
            showGroup(currentGroup);
        }
        return root;
    }

    /**
     * Selects exactly the layers with these ids and reports them.
     */
    public void setSelection(List<Integer> layerIds) {
        selection = layerIds;
        for (MapLayerNode node : layerNodes) {
            // Nodes whose id is not in the list are cleared, so the list replaces the selection
            // rather than adding to it. layerIds must not be null because contains is called on
            // it.
            node.setSelected(layerIds.contains(node.getId()));
        }
        // The adapter is null until the first view is created; the node flags are still set and
        // the adapter shows them later.
        if (adapter != null) adapter.notifyDataSetChanged();
        // Before the list loads, layerNodes is empty, so this reports an empty list; the real
        // report follows in onLayersLoaded.
        notifySelection();
    }

    protected void load() {
        root.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        JsonObject body = new JsonObject();
        // Without arguments the property is sent as JSON null.
        body.addProperty("PNidUserOrNidGroup", getArguments() != null ? getArguments().getString(ARG_ID_LIST) : null);
        // The URL is the configured map root plus the method name. The error value is ignored, so
        // a null array is the only sign of failure.
        new JsonPostTask<JsonArray>(cookie, EsupFactory.getConfigString(Constants.SETTING_ROOT_MAP) + "GetLayerList",
                body, JsonArray.class, (rows, error) -> onLayersLoaded(rows)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void onLayersLoaded(JsonArray rows) {
        // A reply that arrives after the fragment is detached is dropped and leaves the tree as it
        // was.
        if (getContext() == null) return;
        root.findViewById(R.id.progress).setVisibility(View.GONE);
        if (rows == null) {
            // On failure the earlier tree, or null on the first load, is kept.
            ToastEx.show(getContext(), R.string.error_load);
            return;
        }

        Gson gson = GsonUtil.createGson();
        List<MapService_GetLayerListResult> layers = new ArrayList<>();
        // Local to one load, so rows with the same GroupName share one group node. A group takes
        // the place of its first row in rootNodes. Example: rows A (no group), B ("X"), C (no
        // group), D ("X") give rootNodes [A, X, C], X→[B, D] and layerNodes [A, B, C, D].
        Map<String, MapLayerNode> groupsByName = new HashMap<>();
        rootNodes = new ArrayList<>();
        layerNodes.clear();
        groups.clear();
        for (JsonElement row : rows) {
            MapService_GetLayerListResult layer = gson.fromJson(row, MapService_GetLayerListResult.class);
            layers.add(layer);

            // Each row must be a JSON object; the extra keys are read from the raw row because
            // they are kept apart from the parsed result.
            JsonObject rowJson = row.getAsJsonObject();
            MapLayerNode node = new MapLayerNode();
            node.setId(layer.getID());
            node.setTitle(layer.getFarsiName());
            node.setType(MapLayerNode.Type.Layer);
            node.setLayer(layer);
            node.setBaseMap(rowJson.has("BaseMap") && rowJson.get("BaseMap").getAsBoolean());
            layerNodes.add(node);

            // A missing, JSON-null or empty GroupName puts the layer at the top level.
            String groupName = rowJson.has("GroupName") && !rowJson.get("GroupName").isJsonNull() ? rowJson.get("GroupName").getAsString() : null;
            if (TextUtils.isEmpty(groupName)) {
                rootNodes.add(node);
            } else {
                MapLayerNode group = groupsByName.get(groupName);
                if (group == null) {
                    // A group node has only a title and a type: no id and no layer.
                    group = new MapLayerNode();
                    group.setTitle(groupName);
                    group.setType(MapLayerNode.Type.Group);
                    groupsByName.put(groupName, group);
                    groups.put(group, new ArrayList<>());
                    rootNodes.add(group);
                }
                groups.get(group).add(node);
            }
        }
        // Every load returns to the top level, because the old group nodes are no longer keys of
        // groups.
        showGroup(null);

        // The host receives the parsed rows, not the nodes.
        if (layersListener != null) layersListener.onLoadingCompleted(layers);
        // A selection asked for before the list arrived
        if (selection != null) setSelection(selection);
    }

    /**
     * Shows the rows of a group, or the top level for null.
     */
    protected void showGroup(MapLayerNode group) {
        currentGroup = group;
        // group must be a node from the current load, or get returns null.
        adapter.setItems(group == null ? rootNodes : groups.get(group));
        root.findViewById(R.id.back).setVisibility(group == null ? View.GONE : View.VISIBLE);
        ((TextView) root.findViewById(R.id.name)).setText(group == null ? getString(R.string.map_layers) : group.getTitle());
    }

    protected void notifySelection() {
        // Walks layerNodes, so the report follows the server order whatever the grouping, and
        // group nodes never appear in it.
        List<MapLayerNode> selected = new ArrayList<>();
        for (MapLayerNode node : layerNodes) {
            if (node.getSelected()) selected.add(node);
        }
        // Without a listener the report is lost, not queued.
        if (layersListener != null) layersListener.onRefresh(selected);
    }
}
