// Stand-in for com.mapbox.mapboxsdk.maps.MapView from the Mapbox Maps SDK for Android (support-library era), whose renderer is native code for Android
// devices and can't load on the JVM; the SDK is not used, and nothing is drawn.
// An empty view that owns its MapboxMap. A long click on it reports the camera target to the
// map's long click listeners (the stand-in has no projection from screen points).
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final MapboxMap map = new MapboxMap();

    public MapView(Context context) {
        super(context);
        setOnLongClickListener(v -> map.onLongClick(map.getCameraPosition().target));
    }

    /**
     * The map is ready at once, so the callback runs before this returns.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }
}
