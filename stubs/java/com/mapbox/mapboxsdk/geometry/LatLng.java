// Stand-in for com.mapbox.mapboxsdk.geometry.LatLng from the Mapbox Maps SDK for Android (support-library era), whose renderer is native code for Android
// devices and can't load on the JVM; the SDK is not used, and nothing is drawn.
package com.mapbox.mapboxsdk.geometry;

public class LatLng {
    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LatLng(LatLng latLng) {
        this(latLng.latitude, latLng.longitude);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
