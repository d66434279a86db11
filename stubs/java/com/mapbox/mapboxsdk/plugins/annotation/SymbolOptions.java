// Stand-in for com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions from the Mapbox annotation plugin for Android (support-library era), which
// needs the native Mapbox renderer; nothing is drawn: the stand-in keeps the annotations so the
// code runs and they can be read.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class SymbolOptions extends Options<Point> {
    boolean draggable;

    public SymbolOptions withLatLng(LatLng latLng) {
        geometry = Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude());
        return this;
    }

    public SymbolOptions withIconImage(String iconImage) {
        properties.put("icon-image", iconImage);
        return this;
    }

    public SymbolOptions setDraggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }
}
