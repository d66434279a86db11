// Stand-in for com.mapbox.mapboxsdk.plugins.annotation.Annotation from the Mapbox annotation plugin for Android (support-library era), which
// needs the native Mapbox renderer; nothing is drawn: the stand-in keeps the annotations so the
// code runs and they can be read.
// Properties use the style property names, such as "line-color".
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.geojson.Geometry;

import java.util.HashMap;
import java.util.Map;

public abstract class Annotation<T extends Geometry> {
    long id;
    T geometry;
    final Map<String, Object> properties;

    Annotation(T geometry, Map<String, Object> properties) {
        this.geometry = geometry;
        this.properties = new HashMap<>(properties);
    }

    public long getId() {
        return id;
    }

    public T getGeometry() {
        return geometry;
    }
}
