// Stand-in for com.mapbox.mapboxsdk.camera.CameraUpdateFactory from the Mapbox Maps SDK for Android (support-library era), whose renderer is native code for Android
// devices and can't load on the JVM; the SDK is not used, and nothing is drawn.
package com.mapbox.mapboxsdk.camera;

public final class CameraUpdateFactory {
    /**
     * Values the position leaves unset keep the map's current ones.
     */
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return map -> {
            CameraPosition current = map.getCameraPosition();
            return new CameraPosition(position.target != null ? position.target : current.target,
                    position.zoom >= 0 ? position.zoom : current.zoom,
                    position.tilt >= 0 ? position.tilt : current.tilt,
                    position.bearing >= 0 ? position.bearing : current.bearing);
        };
    }
}
