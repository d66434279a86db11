/*
 * Shows a parcel's location on an osmdroid map. onCreate reads the nosazicode and DISTRICT1 extras
 * and starts a GetCodeMapInfo lookup. When that lookup returns a point, the map centers on it at
 * zoom 18 and shows a single marker titled with the code. On each resume, the map's root view is
 * attached once, and after the next layout pass setConfig installs a tile overlay chosen from
 * config settings. The tilesOverlay and tmpMarker fields hold the current overlay and marker so
 * that each is replaced rather than stacked.
 */
package com.garmeria.approvalcertificate;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.garmeria.approvalcertificate.tasks.GetCodeMapInfo;
import com.garmeria.approvalcertificate.tasks.GetNosaziCodeByArchiveBizCode;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.map.CustomTilesOverlay;
import com.garmeria.map.MapActivity;
import com.garmeria.map.MapConfig;
import com.garmeria.map.providers.SafaTileProvider;
import com.garmeria.map.providers.SafaTileProvider2;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.TilesOverlay;

public class Map extends MapActivity {

    private MapConfig mMapConfig = null;
    /**
     * The overlay setConfig added last, kept so the next call can remove it before adding a new
     * one.
     */
    private TilesOverlay tilesOverlay = null;
    /**
     * Ensures rootView is added to the container only on the first resume, since a view that
     * already has a parent cannot be added again.
     */
    private boolean isFirstInit = true;
    /**
     * Comma-separated layer id list from setting.layers.mojood, used for tile layers and passed to
     * GetCodeMapInfo.
     */
    String mojodm;
    String nosazicode;
    /**
     * The single marker currently shown, replaced on each successful lookup.
     */
    Marker tmpMarker;
    private int district;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        mojodm = EsupFactory.getConfigString("setting.layers.mojood");

        nosazicode = getIntent().getStringExtra("nosazicode");
        // DISTRICT1 must be an integer string; parseInt throws on null or non-numeric text, and
        // onCreate fails.
        district = Integer.parseInt(getIntent().getStringExtra("DISTRICT1"));
        // The lookup's OnResult callback runs later, so the marker appears after the map is shown.
        getCodeMapInfo(nosazicode);
        mapView.invalidate();
    }
    @Override
    protected void onResume() {
        super.onResume();
        init();
    }
    public void init() {
        if(isFirstInit){
            FrameLayout container_content = findViewById(R.id.container_content);
            container_content.addView(rootView);
        }
        isFirstInit = false;
        // setConfig waits until the map view has been laid out. The listener removes itself on its
        // first call, so setConfig runs once per resume and not on every layout pass.
        mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                setConfig();
            }
        });
    }
    protected void setConfig() {
        // remove current tile overlay if existed
        if (mMapConfig != null && mMapConfig.tileOverlay != null
                && mapView.getOverlays().contains(
                mMapConfig.tileOverlay)) {
            mapView.getOverlays().remove(
                    mMapConfig.tileOverlay);
            mMapConfig.tileOverlay = null;
        }

        // A non-empty key selects the single-key provider and must parse as an integer.
        String tileEngineKey = EsupFactory.getConfigString("setting.map.init.key");

        if (!TextUtils.isEmpty(tileEngineKey)) {
            SafaTileProvider2 swmsTileProvider2 = new SafaTileProvider2(this, Integer.parseInt(tileEngineKey)) {
                @Override
                public String getBaseUrl() {
                    // The base URL is read from config on every call rather than captured once.
                    return EsupFactory.getConfigString("setting.root.map.tile2");
                }
            };
            MapTileProviderBasic mTileProvider = new MapTileProviderBasic(this);
            mTileProvider.setTileSource(swmsTileProvider2);

            CustomTilesOverlay swmsTileOverlay = new CustomTilesOverlay(mTileProvider, this);

            swmsTileOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
            // The previous overlay is removed first, so each resume keeps a single layer.
            if (tilesOverlay != null) {
                removeOverlay(tilesOverlay);
            }
            tilesOverlay = swmsTileOverlay;
            mapView.getOverlays().add(swmsTileOverlay);
            mapView.invalidate();
            // A maximum zoom of 22 is set only in this keyed branch.
            mapView.setMaxZoomLevel(22.0);
        } else {
            // set new tile overlay based on settings
            int[] mojodmi;
            // Layer ids are parsed from the config text. For example, "3,7,12" gives [3,7,12] and
            // "5" gives [5]. A null value leaves [0], and an empty or spaced value makes parseInt
            // throw.
            if (mojodm != null && mojodm.contains(",")) {
                String[] mojodmiStrings = mojodm.split(",");

                mojodmi = new int[mojodmiStrings.length];
                for (int i = 0; i < mojodmi.length; i++) {
                    mojodmi[i] = Integer.parseInt(mojodmiStrings[i]);
                }
            } else {
                mojodmi = new int[1];
                if (mojodm != null) {
                    mojodmi[0] = Integer.parseInt(mojodm);
                }
            }

            if (tilesOverlay != null) {
                removeOverlay(tilesOverlay);
            }

            // In this branch, the tile2 URL is read once into a local that the provider returns on
            // each call.
            String tileEngineURL = EsupFactory.getConfigString("setting.root.map.tile2");
            if (!TextUtils.isEmpty(tileEngineURL)) {
                tilesOverlay = addSqlOverlay(new SafaTileProvider2(this, mojodmi) {
                    @Override
                    public String getBaseUrl() {
                        return tileEngineURL;
                    }
                });
            } else {
                // Without a tile2 root, the older provider is used and reads setting.root.map.tile
                // on each call.
                tilesOverlay = addSqlOverlay(new SafaTileProvider(mojodmi) {
                    @Override
                    public String getBaseUrl() {
                        return EsupFactory.getConfigString("setting.root.map.tile");
                    }
                });
            }
        }
    }

    /**
     * Wraps the provider in a MapTileProviderBasic and a CustomTilesOverlay with a transparent
     * loading background, and adds that overlay on top of the others. postInvalidate schedules a
     * redraw and may be called off the UI thread. The overlay is returned so the caller can remove
     * it later.
     */
    public TilesOverlay addSqlOverlay(SafaTileProvider2 provider) {
        MapTileProviderBasic mTileProvider = new MapTileProviderBasic(this);
        mTileProvider.setTileSource(provider);

        TilesOverlay tilesOverlay = new CustomTilesOverlay(mTileProvider, this);
        tilesOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
        mapView.getOverlays().add(tilesOverlay);
        mapView.postInvalidate();

        return tilesOverlay;
    }

    /**
     * x is the longitude and y the latitude; GeoPoint takes latitude first, which is why the order
     * is swapped.
     */
    protected void replaceMarker(double x, double y) {
        mapController.setCenter(new GeoPoint(y, x));
        mapController.setZoom(18);
        mapController.animateTo(new GeoPoint(y, x));
        // Only one marker is kept, so the earlier one is removed before a new one is added.
        if (tmpMarker != null) {
            removeMarker(tmpMarker);
        }
        tmpMarker = addMarker(x, y);
        tmpMarker.setTitle(nosazicode);
    }

    private void getNosaziCodeByArchiveBizCode(final String archiveBizCode) {
        GetNosaziCodeByArchiveBizCode task = new GetNosaziCodeByArchiveBizCode(this, null, archiveBizCode, district) {
            @Override
            protected void OnResult(String result) {
                try {
                    String[] parts = result.split("\"");
                    String code = parts[1];
                    if (code != null) {
                        getCodeMapInfo(code);
                    } else {
                        Toast.makeText(Map.this, "سرویس با خطا مواجه شده است", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Logger.log(e);
                    Toast.makeText(Map.this, "سرویس با خطا مواجه شده است", Toast.LENGTH_LONG).show();
                }
            }
        };
        task.execute();
    }

    /**
     * Looks up the coordinates for the code. A null result shows a short toast and leaves any
     * existing marker as it is.
     */
    private void getCodeMapInfo(final String code) {
        GetCodeMapInfo task = new GetCodeMapInfo(this, null, code, mojodm, district) {
            @Override
            protected void OnResult(GeoPoint mapInfo) {
                if (mapInfo != null) {
                    replaceMarker(mapInfo.getLongitude(), mapInfo.getLatitude());
                } else {
                    Toast.makeText(getApplicationContext(), "مختصات ملک یافت نشد", Toast.LENGTH_SHORT).show();
                }
            }
        };
        task.execute();
    }


}
