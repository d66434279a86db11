// Stand-in for com.mapbox.mapboxsdk.plugins.annotation.Line from the Mapbox annotation plugin for Android (support-library era), which
// needs the native Mapbox renderer; nothing is drawn: the stand-in keeps the annotations so the
// code runs and they can be read.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Line extends Annotation<LineString> {
    Line(LineString geometry, Map<String, Object> properties) {
        super(geometry, properties);
    }

    public List<LatLng> getLatLngs() {
        List<LatLng> latLngs = new ArrayList<>();
        for (Point point : geometry.coordinates())
            latLngs.add(new LatLng(point.latitude(), point.longitude()));
        return latLngs;
    }

    public String getLineColor() {
        return (String) properties.get("line-color");
    }
}
