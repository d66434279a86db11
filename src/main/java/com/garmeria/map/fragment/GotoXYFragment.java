/*
 * Keeps a two-way bound panel where latitude/longitude and UTM x/y/zone stay in step, with a zoom
 * bar beside them. Typing a complete pair or triple converts it to the other form and reports the
 * new position to the listener, longitude first. Zoom changes are reported on their own. update()
 * writes positions coming from the map without calling the listener, so map moves are not echoed
 * back. Each setter returns early on unchanged text, which stops two-way binding from looping.
 */
package com.garmeria.map.fragment;

import android.databinding.BaseObservable;
import android.databinding.Bindable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeria.map.Utils;
import com.garmeria.map.databinding.BR;
import com.garmeria.map.databinding.FragmentMapGotoXyBinding;

import java.util.Locale;

/**
 * Go-to-coordinates panel: latitude/longitude or UTM x/y/zone and a zoom bar. Edits move the map
 * through Listener.onChange, and update() shows where the map has moved.
 */
public class GotoXYFragment extends Fragment {
    /**
     * Map state as {latitude, longitude, zoom}
     */
    public static final String ARG_STATE = "arg.state";

    /**
     * onChange takes longitude, latitude and zoom in the same order as IMapFragment.moveTo, with
     * null meaning "unchanged".
     */
    public interface Listener {
        void onClose();

        /**
         * @param x longitude, null = unchanged
         * @param y latitude, null = unchanged
         * @param zoom zoom, null = unchanged
         */
        void onChange(Double x, Double y, Double zoom);
    }

    protected Listener listener;
    /**
     * The view model exists from construction, so update() may be called before the view is
     * created.
     */
    protected ViewModel viewModel = new ViewModel();

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        double[] state = getArguments() != null ? getArguments().getDoubleArray(ARG_STATE) : null;
        if (state != null) {
            // The state array is {lat, lon, zoom}, while update takes longitude first. For
            // example, {35.7, 51.4, 12.0} becomes update(51.4, 35.7, 12.0).
            update(state[1], state[0], state[2]);
        }
        // The view model is filled before it is bound, so the first layout already shows the
        // starting position.
        FragmentMapGotoXyBinding binding = FragmentMapGotoXyBinding.inflate(inflater, container, false);
        binding.setViewModel(viewModel);
        return binding.getRoot();
    }

    /**
     * Shows a map position; longitude comes first.
     */
    public void update(double lng, double lat, double scale) {
        // The scale is rounded to the nearest whole zoom, for example 11.6 becomes 12 and 11.4
        // becomes 11.
        viewModel.setLocation(lng, lat, (int) Math.round(scale));
    }

    public class ViewModel extends BaseObservable {
        /**
         * Values are kept as the typed text. They are parsed only when needed, so half-typed input
         * stays visible.
         */
        private String latitude, longitude, x, y, zone;
        private int zoom2;

        @Bindable
        public String getLatitude() {
            return latitude;
        }

        public void setLatitude(String value) {
            // Each setter returns early on equal text. When a notify makes the binding write back
            // the same text, that write neither converts again nor calls the listener.
            if (TextUtils.equals(value, latitude)) return;
            latitude = value;
            onLatLonEdited();
        }

        @Bindable
        public String getLongitude() {
            return longitude;
        }

        public void setLongitude(String value) {
            if (TextUtils.equals(value, longitude)) return;
            longitude = value;
            onLatLonEdited();
        }

        @Bindable
        public String getX() {
            return x;
        }

        public void setX(String value) {
            if (TextUtils.equals(value, x)) return;
            x = value;
            onUtmEdited();
        }

        @Bindable
        public String getY() {
            return y;
        }

        public void setY(String value) {
            if (TextUtils.equals(value, y)) return;
            y = value;
            onUtmEdited();
        }

        @Bindable
        public String getZone() {
            return zone;
        }

        public void setZone(String value) {
            if (TextUtils.equals(value, zone)) return;
            zone = value;
            onUtmEdited();
        }

        /**
         * The text form of zoom2; setZoom2 notifies BR.zoom, so this label follows the bar.
         */
        @Bindable
        public String getZoom() {
            return String.valueOf(zoom2);
        }

        @Bindable
        public int getZoom2() {
            return zoom2;
        }

        public void setZoom2(int value) {
            if (value == zoom2) return;
            zoom2 = value;
            notifyPropertyChanged(BR.zoom);
            // Bar movements report only the zoom; the position arguments stay null.
            if (listener != null) listener.onChange(null, null, (double) value);
        }

        public void onClose(View view) {
            if (listener != null) listener.onClose();
        }

        /**
         * This writes fields directly rather than through the setters, so no conversion callback
         * or listener call happens here.
         */
        void setLocation(double lng, double lat, int zoom) {
            // Text that already reads as this position is kept, so typing is not overwritten
            Double curLat = parse(latitude), curLng = parse(longitude);
            // The 1e-6 tolerance matches the six decimals used in formatting. For example, typed
            // "35.700000" against a map latitude of 35.7000004 is kept, while 35.7001 rewrites
            // both texts and the UTM values.
            if (curLat == null || curLng == null || Math.abs(curLat - lat) > 1e-6 || Math.abs(curLng - lng) > 1e-6) {
                latitude = String.format(Locale.US, "%.6f", lat);
                longitude = String.format(Locale.US, "%.6f", lng);
                setUtm(lat, lng);
            }
            // Zoom is always taken from the map, and notifyChange refreshes every bound property
            // at once.
            zoom2 = zoom;
            notifyChange();
        }

        private void onLatLonEdited() {
            Double lat = parse(latitude), lng = parse(longitude);
            // An incomplete or unparseable pair does nothing; the UTM fields and the map stay as
            // they were.
            if (lat == null || lng == null) return;
            // The UTM fields are set directly, so onUtmEdited does not run again. The notifies
            // only refresh the shown text.
            setUtm(lat, lng);
            notifyPropertyChanged(BR.x);
            notifyPropertyChanged(BR.y);
            notifyPropertyChanged(BR.zone);
            if (listener != null) listener.onChange(lng, lat, null);
        }

        private void onUtmEdited() {
            Double utmX = parse(x), utmY = parse(y), utmZone = parse(zone);
            // All three UTM parts must parse before anything is converted. The zone text is parsed
            // as a double like x and y.
            if (utmX == null || utmY == null || utmZone == null) return;
            // The array passed is {x, y, zone}; the result is read as {lat, lon}, and null means
            // no conversion.
            double[] latLon = Utils.toLatLon(new double[]{utmX, utmY, utmZone});
            if (latLon == null) return;
            latitude = String.format(Locale.US, "%.6f", latLon[0]);
            longitude = String.format(Locale.US, "%.6f", latLon[1]);
            notifyPropertyChanged(BR.latitude);
            notifyPropertyChanged(BR.longitude);
            if (listener != null) listener.onChange(latLon[1], latLon[0], null);
        }

        private void setUtm(double lat, double lng) {
            // The input is {lat, lng}, and the result is read as {x, y, zone}. A null result
            // leaves the previous UTM texts in place.
            double[] utm = Utils.toUTM(new double[]{lat, lng});
            if (utm != null) {
                // Formatting uses Locale.US so the decimal separator is always a dot, which
                // Double.parseDouble in parse can read back.
                x = String.format(Locale.US, "%.2f", utm[0]);
                y = String.format(Locale.US, "%.2f", utm[1]);
                zone = String.valueOf((int) utm[2]);
            }
        }

        /**
         * Empty or unparseable text gives null. Surrounding spaces are trimmed before parsing.
         */
        private Double parse(String text) {
            try {
                return TextUtils.isEmpty(text) ? null : Double.parseDouble(text.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
