// Stand-in for com.mapbox.mapboxsdk.plugins.annotation.LineOptions from the Mapbox annotation plugin for Android (support-library era), which
// needs the native Mapbox renderer; nothing is drawn: the stand-in keeps the annotations so the
// code runs and they can be read.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class LineOptions extends Options<LineString> {
    public LineOptions withGeometry(LineString geometry) {
        this.geometry = geometry;
        return this;
    }

    public LineOptions withLatLngs(List<LatLng> latLngs) {
        List<Point> points = new ArrayList<>();
        for (LatLng latLng : latLngs)
            points.add(Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude()));
        return withGeometry(LineString.fromLngLats(points));
    }

    public LineOptions withLineColor(String value) {
        properties.put("line-color", value);
        return this;
    }

    public LineOptions withLineWidth(Float value) {
        properties.put("line-width", value);
        return this;
    }
}
