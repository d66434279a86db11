// Stand-in for com.mapbox.mapboxsdk.camera.CameraUpdate from the Mapbox Maps SDK for Android (support-library era), whose renderer is native code for Android
// devices and can't load on the JVM; the SDK is not used, and nothing is drawn.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {
    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
