/*
 * Reads a marker's coordinates and optional tracking JSON from the arguments in onCreate, then
 * builds the panel from them in onCreateView. It always shows the latitude and longitude to six
 * decimals, and adds the user and time line only when the JSON parses to a location that has a
 * user name. Each of the four buttons only forwards to LocationListener. Pano and route pass the
 * stored coordinates; close and clear pass nothing.
 */
package com.garmeria.map.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeria.common.Logger;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.map.R;

import java.util.Locale;

/**
 * Panel for a tapped marker: its position (and the tracked user when the marker carries a tracking
 * location) with remove, panorama and routing actions.
 */
public class LocationFragment extends Fragment {
    public static final String ARG_LAT = "arg.lat";
    public static final String ARG_LNG = "arg.lng";
    public static final String ARG_DATA = "arg.data";

    public interface LocationListener {
        void onClose();

        void onClear();

        void onPano(double lat, double lng);

        void onRoute(double lat, double lng);
    }

    /**
     * The panel works without a listener; button taps are then ignored.
     */
    protected LocationListener locationListener;
    /**
     * Rows of the panel; subclasses add their own rows here
     */
    protected ViewGroup content;
    protected View root;
    /**
     * Both stay 0 when the fragment has no arguments.
     */
    protected double lat, lng;
    /**
     * Optional JSON of a TrackingLocation; null or empty means a plain marker.
     */
    protected String data;

    public void setLocationListener(LocationListener locationListener) {
        this.locationListener = locationListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once in onCreate, so a re-created view shows the same marker.
        if (getArguments() != null) {
            lat = getArguments().getDouble(ARG_LAT);
            lng = getArguments().getDouble(ARG_LNG);
            data = getArguments().getString(ARG_DATA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_map_location, container, false);
        // Kept so subclasses can add rows after onCreateView has run.
        content = root.findViewById(R.id.content);
        ((TextView) root.findViewById(R.id.latitude)).setText(String.format(Locale.US, "%s: %.6f", getString(R.string.map_latitude), lat));
        ((TextView) root.findViewById(R.id.longitude)).setText(String.format(Locale.US, "%s: %.6f", getString(R.string.map_longitude), lng));

        // Empty or null data skips the tracking line and shows only the coordinates.
        if (!TextUtils.isEmpty(data)) {
            try {
                TrackingLocation location = GsonUtil.createGson().fromJson(data, TrackingLocation.class);
                // A non-null user name is the test that the JSON really describes a tracked user;
                // otherwise the description view keeps its layout state.
                if (location != null && location.getUserName() != null) {
                    TextView description = root.findViewById(R.id.description);
                    description.setText(location.getUserFullName() + "\n" + location.getPersianDateTime());
                    description.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                // Bad JSON is only logged; the coordinates and buttons still work.
                Logger.log(e);
            }
        }

        root.findViewById(R.id.close).setOnClickListener(v -> {
            if (locationListener != null) locationListener.onClose();
        });
        root.findViewById(R.id.clear).setOnClickListener(v -> {
            // Clear carries no position; the listener decides what to remove.
            if (locationListener != null) locationListener.onClear();
        });
        root.findViewById(R.id.pano).setOnClickListener(v -> {
            // Both pano and route use the coordinates read from the arguments, not any later
            // position.
            if (locationListener != null) locationListener.onPano(lat, lng);
        });
        root.findViewById(R.id.route).setOnClickListener(v -> {
            if (locationListener != null) locationListener.onRoute(lat, lng);
        });
        return root;
    }
}
