// Stand-in for com.mapbox.mapboxsdk.plugins.annotation.FillManager from the Mapbox annotation plugin for Android (support-library era), which
// needs the native Mapbox renderer; nothing is drawn: the stand-in keeps the annotations so the
// code runs and they can be read.
// The app never creates fills; it only clears them.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

public class FillManager extends AnnotationManager<Fill> {
    public FillManager(MapView mapView, MapboxMap mapboxMap, Style style) {
    }
}
