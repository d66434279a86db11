// Stand-in for com.mapbox.mapboxsdk.maps.MapView from the Mapbox Maps SDK for Android (support-library era), whose renderer is native code for Android
// devices and can't load on the JVM; the SDK is not used, and nothing is drawn.
// An empty view that owns its MapboxMap. A tap or a long press on it reports the point under the
// finger (through the map's Projection) to the map's click or long click listeners; one started
// without a touch (performClick) reports the camera target.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MapView extends FrameLayout {
    private final MapboxMap map = new MapboxMap(this);
    private PointF touch;

    public MapView(Context context) {
        super(context);
        setOnClickListener(v -> map.onClick(takeTouch()));
        // A long press is never followed by a click, whether a listener took it or not.
        setOnLongClickListener(v -> {
            map.onLongClick(takeTouch());
            return true;
        });
    }

    /**
     * The map is ready at once, so the callback runs before this returns.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            touch = new PointF(event.getX(), event.getY());
        return super.dispatchTouchEvent(event);
    }

    private LatLng takeTouch() {
        LatLng point = touch != null ? map.getProjection().fromScreenLocation(touch) : map.getCameraPosition().target;
        touch = null;
        return point;
    }
}
