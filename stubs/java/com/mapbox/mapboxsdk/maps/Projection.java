// Stand-in for com.mapbox.mapboxsdk.maps.Projection from the Mapbox Maps SDK for Android (support-library era), whose renderer is native code for Android
// devices and can't load on the JVM; the SDK is not used, and nothing is drawn.
// Web Mercator with 512 px tiles, as the Mapbox renderer lays them out, with the camera target at
// the centre of the map view; bearing and tilt are not applied.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Projection {
    private final MapView view;
    private final MapboxMap map;

    Projection(MapView view, MapboxMap map) {
        this.view = view;
        this.map = map;
    }

    public PointF toScreenLocation(LatLng latLng) {
        double scale = scale();
        double[] point = world(latLng, scale), centre = world(map.getCameraPosition().target, scale);
        return new PointF((float) (point[0] - centre[0] + view.getWidth() / 2.0), (float) (point[1] - centre[1] + view.getHeight() / 2.0));
    }

    public LatLng fromScreenLocation(PointF point) {
        double scale = scale();
        double[] centre = world(map.getCameraPosition().target, scale);
        double x = centre[0] + point.x - view.getWidth() / 2.0, y = centre[1] + point.y - view.getHeight() / 2.0;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / scale)))), x / scale * 360 - 180);
    }

    private double scale() {
        return 512 * Math.pow(2, map.getCameraPosition().zoom);
    }

    private static double[] world(LatLng latLng, double scale) {
        double lat = Math.toRadians(latLng.getLatitude());
        return new double[]{(latLng.getLongitude() + 180) / 360 * scale, (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * scale};
    }
}
