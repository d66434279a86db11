// Stand-in for com.mapbox.mapboxsdk.plugins.annotation.Fill from the Mapbox annotation plugin for Android (support-library era), which
// needs the native Mapbox renderer; nothing is drawn: the stand-in keeps the annotations so the
// code runs and they can be read.
// The app never creates fills; it only clears them.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.geojson.Polygon;

import java.util.Map;

public class Fill extends Annotation<Polygon> {
    Fill(Polygon geometry, Map<String, Object> properties) {
        super(geometry, properties);
    }
}
