package com.garmeria.map2.fragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garmeria.common.Logger;
import com.garmeria.map2.Utils;
import com.garmeria.map2.contracts.RasterLayer;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.TileSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Hosts a Mapbox map: mapView fills this fragment's view, and map is set once the map is ready,
 * with the default marker image in its style. Raster layers are the map service's tile layers,
 * drawn from the layer list (layer ID to layer JSON). The list is loaded here from apiRoot for
 * the id list unless a subclass turns autoLoadLayers off and calls setLayers itself.
 */
public class BaseMapFragment extends Fragment {
    protected static final String RASTER_PREFIX = "raster.";

    protected MapView mapView;
    protected MapboxMap map;
    protected String apiRoot;
    protected List<UUID> idList;
    protected HashMap<Integer, JSONObject> layers = new HashMap<>();
    protected List<RasterLayer> rasterLayers = new ArrayList<>();

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        mapView = new MapView(inflater.getContext());
        root.addView(mapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mapView.getMapAsync(mapboxMap -> {
            map = mapboxMap;
            map.setStyle(new Style.Builder(), style -> {
                Drawable marker = com.garmeria.map.Utils.getDefaultMarkerIcon(inflater.getContext());
                if (marker != null)
                    style.addImage("image.marker.default", toBitmap(marker));
                syncRasterLayers();
            });
        });

        if (autoLoadLayers())
            loadLayers();

        return root;
    }

    /**
     * The callback runs once the map is ready; map is set by then.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        mapView.getMapAsync(callback);
    }

    /**
     * True: the layer list is loaded here when the view is created.
     */
    protected boolean autoLoadLayers() {
        return true;
    }

    public void setApiRoot(String apiRoot) {
        this.apiRoot = apiRoot;
    }

    public void setIdList(List<UUID> idList) {
        this.idList = idList;
    }

    /**
     * Layer ID to the JSON of its layer list row (ServerUrl, MinTileZoom, MaxTileZoom...). The
     * raster layers shown are drawn again from it.
     */
    public void setLayers(HashMap<Integer, JSONObject> layers) {
        this.layers = layers;
        syncRasterLayers();
    }

    public void addRasterLayer(RasterLayer rasterLayer) {
        rasterLayers.add(rasterLayer);
        syncRasterLayers();
    }

    public void clearRasterLayers() {
        rasterLayers.clear();
        syncRasterLayers();
    }

    public void animateTo(LatLng latLng) {
        moveCamera(new CameraPosition.Builder().target(latLng).build());
    }

    public void animateTo(double lng, double lat) {
        animateTo(new LatLng(lat, lng));
    }

    public void animateTo(double lng, double lat, int zoom) {
        moveCamera(new CameraPosition.Builder().target(new LatLng(lat, lng)).zoom(zoom).build());
    }

    /**
     * The zoom applies at once; the pan runs after delay milliseconds.
     */
    public void animateTo(double lng, double lat, int zoom, int delay) {
        moveCamera(new CameraPosition.Builder().zoom(zoom).build());
        new Handler().postDelayed(() -> animateTo(lng, lat), delay);
    }

    protected void moveCamera(CameraPosition position) {
        if (map != null)
            map.animateCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    /**
     * Replaces the raster sources and layers of the style with one per raster layer, in order, so
     * the first added is drawn at the bottom. A layer missing from the layer list is skipped.
     */
    protected void syncRasterLayers() {
        Style style = map != null ? map.getStyle() : null;
        if (style == null)
            return;

        for (com.mapbox.mapboxsdk.style.layers.Layer layer : style.getLayers())
            if (layer.getId().startsWith(RASTER_PREFIX))
                style.removeLayer(layer.getId());
        for (com.mapbox.mapboxsdk.style.sources.Source source : style.getSources())
            if (source.getId().startsWith(RASTER_PREFIX))
                style.removeSource(source.getId());

        for (RasterLayer rasterLayer : rasterLayers) {
            JSONObject layer = layers != null ? layers.get(rasterLayer.getId()) : null;
            if (layer == null)
                continue;
            String id = RASTER_PREFIX + rasterLayer.getId();
            TileSet tileSet = new TileSet("2.1.0", getTileUrl(layer, rasterLayer.getId()));
            tileSet.setMinZoom(layer.optInt("MinTileZoom", 0));
            int maxZoom = layer.optInt("MaxTileZoom");
            tileSet.setMaxZoom(maxZoom > 0 ? maxZoom : 22);
            style.addSource(new RasterSource(id, tileSet, 256));
            style.addLayer(new com.mapbox.mapboxsdk.style.layers.RasterLayer(id, id));
        }
    }

    /**
     * The tile URL template of a layer: its own server with the tile coordinates and the layer ID
     * as Key, the URL the osmdroid map asks (GenericTileSource).
     */
    protected String getTileUrl(JSONObject layer, int layerId) {
        return layer.optString("ServerUrl") + "?x={x}&y={y}&z={z}&Key=" + layerId;
    }

    /**
     * Loads the layer list for the id list in the background, then calls setLayers.
     */
    protected void loadLayers() {
        new LoadLayersTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static Bitmap toBitmap(Drawable drawable) {
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    private static class LoadLayersTask extends AsyncTask<Void, Void, HashMap<Integer, JSONObject>> {
        private final BaseMapFragment fragment;
        private final String apiRoot;
        private final List<UUID> idList;

        LoadLayersTask(BaseMapFragment fragment) {
            this.fragment = fragment;
            this.apiRoot = fragment.apiRoot;
            this.idList = fragment.idList;
        }

        /**
         * Asks the map service for the layers of the ids, as the layers drawer does: the ids go
         * quoted and comma-separated, and the rows may come bare or as GetLayerListResult.
         */
        @Override
        protected HashMap<Integer, JSONObject> doInBackground(Void... voids) {
            try {
                StringBuilder ids = new StringBuilder();
                if (idList != null)
                    for (UUID id : idList)
                        ids.append(ids.length() > 0 ? "," : "").append("'").append(id).append("'");
                JSONObject body = new JSONObject();
                body.put("PNidUserOrNidGroup", ids.toString());
                Object reply = new JSONTokener(Utils.post(apiRoot + "GetLayerList", body.toString())).nextValue();
                JSONArray rows = reply instanceof JSONObject ? ((JSONObject) reply).getJSONArray("GetLayerListResult") : (JSONArray) reply;
                HashMap<Integer, JSONObject> result = new HashMap<>();
                for (int i = 0; i < rows.length(); i++)
                    result.put(rows.getJSONObject(i).getInt("ID"), rows.getJSONObject(i));
                return result;
            } catch (Exception e) {
                Logger.log(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(HashMap<Integer, JSONObject> result) {
            if (result != null)
                fragment.setLayers(result);
        }
    }
}
