// Stand-in for com.mapbox.mapboxsdk.plugins.annotation.Options from the Mapbox annotation plugin for Android (support-library era), which
// needs the native Mapbox renderer; nothing is drawn: the stand-in keeps the annotations so the
// code runs and they can be read.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.geojson.Geometry;

import java.util.HashMap;
import java.util.Map;

public abstract class Options<G extends Geometry> {
    G geometry;
    final Map<String, Object> properties = new HashMap<>();
}
