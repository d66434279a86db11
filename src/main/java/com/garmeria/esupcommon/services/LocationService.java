/*
 * Tracks the device location while started with the command start, sending each fix from the GPS
 * and network providers as a local broadcast on ACTION_LOCATION. The location manager is set up
 * once per service instance, so later start commands only rebroadcast the newest last known fix.
 * The command stop ends the service, and onDestroy then removes the updates.
 */
package com.garmeria.esupcommon.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.garmeria.common.Logger;
import com.garmeria.esupcommon.Utils;

/**
 * Location updates from the GPS and network providers, broadcast inside the app (LocalBroadcastManager)
 * as action "com.garmeria.location"
 * with the Location in extra "location". Intent extra command "start" starts the updates (and
 * broadcasts the last known fix at once, if any); "stop" ends them and the service.
 */
public class LocationService extends Service implements LocationListener {

    public static final String ACTION_LOCATION = "com.garmeria.location";
    private static final long MIN_TIME_MS = 10000;
    private static final float MIN_DISTANCE_M = 10;

    private LocationManager locationManager;

    public interface LocationCallback {
        void onLocationReceived(Location location);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown command does nothing. START_NOT_STICKY keeps the system from
        // recreating the service after it is killed.
        String command = intent != null ? intent.getStringExtra("command") : null;
        if ("start".equals(command)) {
            start();
        } else if ("stop".equals(command)) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @SuppressLint("MissingPermission")
    private void start() {
        // Without location permission the service stays idle and sends nothing.
        if (!Utils.hasPermissionLocation(this)) return;

        try {
            // Updates are requested only on the first start, and only from providers the device
            // has, with hints of 10 s and 10 m between updates.
            if (locationManager == null) {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    if (locationManager.getAllProviders().contains(provider))
                        locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
                }
            }

            Location last = null;
            // Picks the newest fix across the enabled providers by time. For example, a GPS fix at
            // time 1000 and a network fix at 5000 give the network fix.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime()))
                    last = location;
            }
            if (last != null)
                onLocationChanged(last);
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Intent intent = new Intent(ACTION_LOCATION);
        // Restricts the intent to this package; delivery still happens in-process through
        // LocalBroadcastManager.
        intent.setPackage(getPackageName());
        intent.putExtra("location", location);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the update requests made in start. A service that never got permission has no
        // manager and nothing to remove.
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
