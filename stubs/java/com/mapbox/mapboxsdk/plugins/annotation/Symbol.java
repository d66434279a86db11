// Stand-in for com.mapbox.mapboxsdk.plugins.annotation.Symbol from the Mapbox annotation plugin for Android (support-library era), which
// needs the native Mapbox renderer; nothing is drawn: the stand-in keeps the annotations so the
// code runs and they can be read.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.Map;

public class Symbol extends Annotation<Point> {
    private final boolean draggable;

    Symbol(Point geometry, Map<String, Object> properties, boolean draggable) {
        super(geometry, properties);
        this.draggable = draggable;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public LatLng getLatLng() {
        return new LatLng(geometry.latitude(), geometry.longitude());
    }

    public String getIconImage() {
        return (String) properties.get("icon-image");
    }
}
