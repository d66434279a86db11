// Stand-in for com.mapbox.mapboxsdk.location.LocationComponent from the Mapbox Maps SDK for Android (support-library era), whose renderer is native code for Android
// devices and can't load on the JVM; the SDK is not used, and nothing is drawn.
// The location comes from the platform LocationManager (the newest last known fix of the enabled
// providers); in tracking mode the camera moves to it.
package com.mapbox.mapboxsdk.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

public class LocationComponent {
    private final MapboxMap map;
    private LocationManager locationManager;
    private boolean enabled;
    private int renderMode = RenderMode.NORMAL;
    private int cameraMode = CameraMode.NONE;

    public LocationComponent(MapboxMap map) {
        this.map = map;
    }

    public void activateLocationComponent(Context context, Style style, LocationComponentOptions options) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isLocationComponentEnabled() {
        return enabled;
    }

    public void setLocationComponentEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getRenderMode() {
        return renderMode;
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    public int getCameraMode() {
        return cameraMode;
    }

    public void setCameraMode(int cameraMode) {
        this.cameraMode = cameraMode;
        Location location = getLastKnownLocation();
        if (cameraMode == CameraMode.TRACKING && location != null)
            map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(new LatLng(location.getLatitude(), location.getLongitude())).build()));
    }

    /**
     * Null before activation or when no provider has a fix.
     */
    @SuppressLint("MissingPermission")
    public Location getLastKnownLocation() {
        Location best = null;
        if (locationManager != null) {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            }
        }
        return best;
    }
}
