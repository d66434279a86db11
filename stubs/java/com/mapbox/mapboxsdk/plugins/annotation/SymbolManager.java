// Stand-in for com.mapbox.mapboxsdk.plugins.annotation.SymbolManager from the Mapbox annotation plugin for Android (support-library era), which
// needs the native Mapbox renderer; nothing is drawn: the stand-in keeps the annotations so the
// code runs and they can be read.
// The stand-in has no touch handling, so its click and drag listeners are only kept.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.ArrayList;
import java.util.List;

public class SymbolManager extends AnnotationManager<Symbol> {
    private final List<OnSymbolClickListener> clickListeners = new ArrayList<>();
    private final List<OnSymbolDragListener> dragListeners = new ArrayList<>();
    private boolean iconAllowOverlap;

    public SymbolManager(MapView mapView, MapboxMap mapboxMap, Style style) {
    }

    public Symbol create(SymbolOptions options) {
        return add(new Symbol(options.geometry, options.properties));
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
}
