// Stand-in for com.mapbox.mapboxsdk.plugins.annotation.CircleManager from the Mapbox annotation plugin for Android (support-library era), which
// needs the native Mapbox renderer; nothing is drawn: the stand-in keeps the annotations so the
// code runs and they can be read.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

public class CircleManager extends AnnotationManager<Circle> {
    public CircleManager(MapView mapView, MapboxMap mapboxMap, Style style) {
    }

    public Circle create(CircleOptions options) {
        return add(new Circle(options.geometry, options.properties));
    }
}
