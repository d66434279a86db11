/*
 * Parses the origin and destination from GeoPoint JSON in onCreate. route then asks
 * GetDirectionsTask for a path between them. It runs when the view is created, on the route
 * button, and when onLocationSelected sets a new origin. Each reply updates the status line with
 * the route length and is passed to RoutingListener.onRouteResult, null on failure. The listener's
 * onSelectLocation starts picking a point on the map, and the host is expected to hand the pick
 * back through onLocationSelected.
 */
package com.garmeria.map.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garmeria.map.R;
import com.garmeria.map.contract.routing.GLatLng;
import com.garmeria.map.task.routing.GetDirectionsTask;

import java.util.List;
import java.util.Locale;

import org.osmdroid.util.GeoPoint;

/**
 * Route between an origin and a destination (both GeoPoint JSON in the arguments). The route is
 * asked for when the panel opens and again when another origin is picked on the map.
 */
public class RoutingFragment extends Fragment {
    public static final String ARG_ORIGIN = "arg.route.origin";
    public static final String ARG_DESTINATION = "arg.route.destination";

    public interface RoutingListener {
        void onClose();

        /**
         * @param points route points, null when routing failed
         */
        void onRouteResult(List<GeoPoint> points);

        void onSelectLocation();
    }

    protected RoutingListener routingListener;
    /**
     * Null when the argument is missing, and then route does nothing until onLocationSelected
     * supplies an origin.
     */
    protected GeoPoint origin, destination;
    protected View root;

    public void setRoutingListener(RoutingListener routingListener) {
        this.routingListener = routingListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The JSON must match GeoPoint's fields for Gson to fill latitude and longitude.
            origin = new Gson().fromJson(getArguments().getString(ARG_ORIGIN), GeoPoint.class);
            destination = new Gson().fromJson(getArguments().getString(ARG_DESTINATION), GeoPoint.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_map_routing, container, false);
        root.findViewById(R.id.close).setOnClickListener(v -> {
            if (routingListener != null) routingListener.onClose();
        });
        root.findViewById(R.id.select).setOnClickListener(v -> {
            if (routingListener != null) routingListener.onSelectLocation();
        });
        // Repeats the request with the current points, for example after a failure.
        root.findViewById(R.id.route).setOnClickListener(v -> route());
        // The first request starts as soon as the views exist, because route reads them.
        route();
        return root;
    }

    /**
     * A location picked on the map becomes the new origin.
     */
    public void onLocationSelected(GeoPoint location) {
        origin = location;
        // Before the view exists only the origin is stored, and the route call in onCreateView
        // uses it.
        if (root != null) route();
    }

    protected void route() {
        // With a missing point nothing is shown or requested, and the listener is not called.
        if (origin == null || destination == null) return;
        ((TextView) root.findViewById(R.id.origin)).setText(String.format(Locale.US, "%s: %.6f, %.6f", getString(R.string.map_origin), origin.getLatitude(), origin.getLongitude()));
        ((TextView) root.findViewById(R.id.destination)).setText(String.format(Locale.US, "%s: %.6f, %.6f", getString(R.string.map_destination), destination.getLatitude(), destination.getLongitude()));
        ((TextView) root.findViewById(R.id.status)).setText("");
        root.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        // Each call starts its own task.
        new GetDirectionsTask(new GLatLng(origin.getLatitude(), origin.getLongitude()),
                new GLatLng(destination.getLatitude(), destination.getLongitude()), points -> {
            // A reply after detaching is dropped, and the listener is not called either.
            if (getContext() == null) return;
            root.findViewById(R.id.progress).setVisibility(View.GONE);
            if (points != null) {
                // Sums the straight distances between consecutive points, in metres from osmdroid,
                // then divides by 1000 for kilometres. Example: legs of 1200 m and 1500 m give
                // 2700 m, shown as 2.70. With one or zero points the loop does not run and the
                // length is 0.
                double length = 0;
                for (int i = 1; i < points.size(); i++) {
                    length += points.get(i - 1).distanceToAsDouble(points.get(i));
                }
                ((TextView) root.findViewById(R.id.status)).setText(String.format(Locale.US, "طول مسیر %.2f کیلومتر", length / 1000));
            }
            // Also called with null, so the listener learns of failures as well.
            if (routingListener != null) routingListener.onRouteResult(points);
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
