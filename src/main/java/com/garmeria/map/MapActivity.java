/*
 * Hosts a full-screen osmdroid map whose base tiles come from GoogleTileProvider, and gives
 * subclasses helpers for markers, extra tile overlays and long-press selection. onCreate builds
 * the map only once storage and fine location permissions are granted; otherwise it asks for them
 * and, on a grant, restarts itself through reload. The map's first global layout sets the zoom and
 * center from intent extras or from the overridable defaults. getGoogleLatLon is a standalone
 * blocking helper that fetches a URL and extracts a latitude and longitude from the response.
 */
package com.garmeria.map;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garmeria.common.Logger;
import com.garmeria.map.providers.GoogleTileProvider;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Simple base map activity with helper methods for adding markers and tile overlays.
 * Override {@link #onSelection(double, double)} to handle map selection.
 */
public class MapActivity extends Activity {
    /**
     * Optional intent extras, read once on the map's first layout; when one is absent,
     * getInitialLatLon or getInitialZoom supplies the value.
     */
    public static final String EXTRA_LAT = "com.garmeria.map.EXTRA_LAT";
    public static final String EXTRA_LNG = "com.garmeria.map.EXTRA_LNG";
    public static final String EXTRA_ZOOM = "com.garmeria.map.EXTRA_ZOOM";

    public static final int Tile_Size = 256;

    protected FrameLayout rootView;
    protected MapView mapView;
    protected MapController mapController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Request code 1 is the one matched in onRequestPermissionsResult.
        if (hasPermissions())
            initMap();
        else
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Restarting instead of calling initMap directly reruns onCreate, which now finds the
        // permissions and builds the map; a denial closes the screen.
        if (requestCode == 1)
            if (hasPermissions()) reload();
            else finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mapView stays null when the activity is destroyed before permissions were granted.
        if (mapView != null) {
            // Overlays added by addSqlOverlay each own a tile provider, so each is detached here
            // along with the map's own provider.
            for (Overlay o : mapView.getOverlays())
                if (o instanceof CustomTilesOverlay) ((CustomTilesOverlay) o).onDetach(mapView);
            mapView.getTileProvider().detach();
            mapView.getTileProvider().clearTileCache();
        }
        System.gc();
    }
    /**
     * The order is {latitude, longitude}: index 0 is the default for EXTRA_LAT and index 1 for
     * EXTRA_LNG.
     */
    protected double[] getInitialLatLon() {
        return new double[] {0.0, 0.0};
    }
    protected int getInitialZoom() { return 4; }
    protected void initMap() {
        mapView = new MapView(this);
        mapView.setTileSource(new GoogleTileProvider(GoogleTileProvider.Type.GoogleMap));
        mapView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mapView.setBuiltInZoomControls(true);
        mapView.setMultiTouchControls(true);
        mapView.setTilesScaledToDpi(true);
        // Zoom is limited to levels 11 through 22.
        mapView.setMaxZoomLevel(22.0);
        mapView.setMinZoomLevel(11.0);
        mapController = (MapController) mapView.getController();

        MapEventsReceiver receiver = new MapEventsReceiver() {
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                return false;
            }
            // Only a long press selects, and onSelection receives longitude first. Returning false
            // leaves the event unconsumed.
            public boolean longPressHelper(GeoPoint p) {
                onSelection(p.getLongitude(), p.getLatitude());
                return false;
            }
        };
        MapEventsOverlay eventsOverlay = new MapEventsOverlay(receiver);
        mapView.getOverlays().add(eventsOverlay);

        // Zoom and center are set after the first layout, once the map has a size. The listener
        // removes itself so this runs only once, using the older method name before Jelly Bean.
        mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                double[] loc = getInitialLatLon();
                Intent intent = getIntent();
                // For example, an intent with EXTRA_ZOOM 15 and no coordinates gives zoom 15
                // centred on the point from getInitialLatLon.
                mapController.setZoom(intent.getIntExtra(EXTRA_ZOOM, getInitialZoom()));
                mapController.setCenter(new GeoPoint(
                        intent.getDoubleExtra(EXTRA_LAT, loc[0]),
                        intent.getDoubleExtra(EXTRA_LNG, loc[1])));

                mapView.postInvalidate();
            }
        });
        rootView = new FrameLayout(this);
        rootView.addView(mapView);
        setContentView(rootView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mapView.postInvalidate();
    }

    /**
     * Takes longitude first, but GeoPoint takes latitude first, hence the swapped order below. The
     * anchor puts the marker's bottom centre on the point.
     */
    public Marker addMarker(double longitude, double latitude) {
        Marker startMarker = new Marker(mapView);
        startMarker.showInfoWindow();
        startMarker.setAnchor(0.5f, 1.0f);
        startMarker.setPosition(new GeoPoint(latitude, longitude));
        mapView.getOverlays().add(startMarker);
        mapView.isAnimating();
        mapView.startLayoutAnimation();
        mapView.postInvalidate();
        return startMarker;
    }

    public void removeMarker(Marker marker) {
        mapView.getOverlays().remove(marker);
        mapView.postInvalidate();
    }

    /**
     * Each call creates its own tile provider for the given source. The transparent loading
     * background keeps the base map visible until these tiles arrive. onDestroy detaches these
     * overlays.
     */
    public TilesOverlay addSqlOverlay(OnlineTileSourceBase source) {
        MapTileProviderBasic provider=new MapTileProviderBasic(this);
        provider.setTileSource(source);
        CustomTilesOverlay ov=new CustomTilesOverlay(provider, this);
        ov.setLoadingBackgroundColor(Color.TRANSPARENT);
        mapView.getOverlays().add(ov);
        mapView.postInvalidate();
        return ov;
    }

    public void removeOverlay(TilesOverlay overlay) {
        mapView.getOverlays().remove(overlay);
        mapView.postInvalidate();
    }

    /**
     * Called with the point of each long press; it is empty here so subclasses can override it.
     */
    protected void onSelection(double longitude, double latitude) {

    }

    /**
     * Expects {latitude, longitude}, the same order getGoogleLatLon returns, and animates the map
     * to that point.
     */
    public void setCenter(double[] latLon) {
        mapController.animateTo(new GeoPoint(latLon[0], latLon[1]));
    }

    /**
     * Performs blocking network I/O on the calling thread, so it must run off the main thread.
     * Returns {latitude, longitude}, or null when the body lacks the expected wrapper or rows or
     * when any step throws; the exception is logged.
     */
    public static double[] getGoogleLatLon(String address) {
        try {
            URL url = new URL(address);
            HttpURLConnection conn = null;
            // follow redirects manually, including those across protocols
            while (true) {
                conn = (HttpURLConnection) url.openConnection();
                conn.setInstanceFollowRedirects(true);
                conn.connect();
                int status = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                // A 3xx status with a Location header loops to that URL; any other status, or a
                // missing Location, ends the loop and reads this response. For example, 302 with a
                // Location header leads to a new request, while 200 stops the loop.
                if (status >= 300 && status < 400 && location != null)
                    url = new URL(location);
                else break;
            }
            InputStream is = conn.getInputStream();
            if (is == null) return null;

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
                out.append(line);
            is.close();

            String tmp = out.toString();
            // Greedily captures everything between cacheResponse([ and the last ]); and wraps it
            // back in brackets so it parses as a JSON array.
            Pattern p = Pattern.compile("cacheResponse\\(\\[(.+)]\\);");
            Matcher m = p.matcher(tmp);
            if (!m.find() || m.groupCount() != 1) return null;
            tmp = "[" + m.group(1) + "]";
            JSONArray arr = new JSONArray(tmp);
            if (arr.length() == 0) return null;
            JSONArray items = arr.getJSONArray(0);
            if (items == null || items.length() == 0) return null;

            // The first row's first item holds longitude at index 1 and latitude at index 2; the
            // result swaps them into latitude-first order.
            JSONArray item = items.getJSONArray(0);
            double lng = item.getDouble(1);
            double lat = item.getDouble(2);
            return new double[] {lat, lng};
        } catch (Exception e) {
            Logger.log(e);
        }
        return null;
    }

    private boolean hasPermissions() {
        // Both permissions are required, and if either is missing onCreate takes the request path.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Relaunches the same intent with transitions suppressed on both finish and start, so the
     * restart shows no animation.
     */
    protected void reload() {
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }
}
