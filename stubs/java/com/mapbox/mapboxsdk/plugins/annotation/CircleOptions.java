// Stand-in for com.mapbox.mapboxsdk.plugins.annotation.CircleOptions from the Mapbox annotation plugin for Android (support-library era), which
// needs the native Mapbox renderer; nothing is drawn: the stand-in keeps the annotations so the
// code runs and they can be read.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class CircleOptions extends Options<Point> {
    public CircleOptions withGeometry(Point geometry) {
        this.geometry = geometry;
        return this;
    }

    public CircleOptions withLatLng(LatLng latLng) {
        return withGeometry(Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude()));
    }

    public CircleOptions withCircleRadius(Float value) {
        properties.put("circle-radius", value);
        return this;
    }

    public CircleOptions withCircleColor(String value) {
        properties.put("circle-color", value);
        return this;
    }

    public CircleOptions withCircleOpacity(Float value) {
        properties.put("circle-opacity", value);
        return this;
    }

    public CircleOptions withCircleStrokeWidth(Float value) {
        properties.put("circle-stroke-width", value);
        return this;
    }

    public CircleOptions withCircleStrokeColor(String value) {
        properties.put("circle-stroke-color", value);
        return this;
    }

    public CircleOptions withCircleStrokeOpacity(Float value) {
        properties.put("circle-stroke-opacity", value);
        return this;
    }
}
