// Stand-in for com.mapbox.mapboxsdk.plugins.annotation.SymbolManager from the Mapbox annotation plugin for Android (support-library era), which
// needs the native Mapbox renderer; nothing is drawn: the stand-in keeps the annotations so the
// code runs and they can be read.
// As the plugin does, a tap on a symbol (within ICON_RADIUS px of its point, the newest first)
// goes to the click listeners, and a finger that goes down on a draggable symbol and moves drags
// it, reported to the drag listeners.
package com.mapbox.mapboxsdk.plugins.annotation;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.ArrayList;
import java.util.List;

public class SymbolManager extends AnnotationManager<Symbol> {
    static final float ICON_RADIUS = 16;

    private final MapboxMap map;
    private final List<OnSymbolClickListener> clickListeners = new ArrayList<>();
    private final List<OnSymbolDragListener> dragListeners = new ArrayList<>();
    private boolean iconAllowOverlap;
    private Symbol pressed;
    private PointF down;
    private boolean dragging;

    public SymbolManager(MapView mapView, MapboxMap mapboxMap, Style style) {
        map = mapboxMap;
        map.addOnMapClickListener(point -> {
            Symbol symbol = symbolAt(map.getProjection().toScreenLocation(point));
            if (symbol != null)
                for (OnSymbolClickListener listener : new ArrayList<>(clickListeners))
                    listener.onAnnotationClick(symbol);
            return symbol != null;
        });
        int slop = ViewConfiguration.get(mapView.getContext()).getScaledTouchSlop();
        mapView.setOnTouchListener((view, event) -> {
            PointF at = new PointF(event.getX(), event.getY());
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                Symbol symbol = symbolAt(at);
                pressed = symbol != null && symbol.isDraggable() ? symbol : null;
                down = at;
                dragging = false;
                return false;
            }
            if (pressed == null || (!dragging && Math.hypot(at.x - down.x, at.y - down.y) <= slop))
                return false;
            if (!dragging) {
                dragging = true;
                view.cancelLongPress();
                view.setPressed(false);
                for (OnSymbolDragListener listener : new ArrayList<>(dragListeners))
                    listener.onAnnotationDragStarted(pressed);
            }
            LatLng latLng = map.getProjection().fromScreenLocation(at);
            pressed.geometry = Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude());
            boolean end = event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL;
            for (OnSymbolDragListener listener : new ArrayList<>(dragListeners)) {
                if (end)
                    listener.onAnnotationDragFinished(pressed);
                else
                    listener.onAnnotationDrag(pressed);
            }
            if (end)
                pressed = null;
            return true;
        });
    }

    public Symbol create(SymbolOptions options) {
        return add(new Symbol(options.geometry, options.properties, options.draggable));
    }

    public void setIconAllowOverlap(boolean value) {
        iconAllowOverlap = value;
    }

    public void addClickListener(OnSymbolClickListener listener) {
        clickListeners.add(listener);
    }

    public void addDragListener(OnSymbolDragListener listener) {
        dragListeners.add(listener);
    }

    private Symbol symbolAt(PointF point) {
        for (int i = getAnnotations().size() - 1; i >= 0; i--) {
            Symbol symbol = getAnnotations().valueAt(i);
            PointF at = map.getProjection().toScreenLocation(symbol.getLatLng());
            if (Math.hypot(at.x - point.x, at.y - point.y) <= ICON_RADIUS)
                return symbol;
        }
        return null;
    }
}
