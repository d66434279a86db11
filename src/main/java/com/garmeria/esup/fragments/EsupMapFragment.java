/*
 * Adds code lookup to the base map. Codes typed into a top bar, codes passed in arguments and
 * points tapped on the map are resolved by a background CodeFindTask. Each result is drawn into
 * its own overlay folder, and tapping it opens a location drawer with an archive action. The
 * argument code is searched only once onProfileLoaded runs. A result marker keeps a JSON string
 * with code and wkt as its related object; getLocationFragmentArgs parses it back to feed
 * EsupLocationFragment.
 */
package com.garmeria.esup.fragments;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garmeria.common.Logger;
import com.garmeria.common.ToastExCallBack;
import com.garmeria.esup.R;
import com.garmeria.esup.tasks.MapFindTask;
import com.garmeria.esupcommon.Utils;
import com.garmeria.map.contract.MapUserProfile;
import com.garmeria.map.fragment.MapCommon;
import com.garmeria.map.fragment.MapFragment;
import com.garmeria.views.NosaziCodeView;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

public class EsupMapFragment extends MapFragment {

    public static final String ARGS_NOSAZI_CODE = "com.garmeria.esup.map.ARGS_NOSAZI_CODE";

    /**
     * Holds outlines and markers from code searches, apart from the base markersFolder, so
     * resetMap can empty it on its own.
     */
    protected FolderOverlay selectionFolder;
    protected NosaziCodeView nosaziCodeView;
    protected String code;

    /**
     * Copied into every EsupLocationFragment opened by showLocationInfo; false hides the archive
     * row.
     */
    public boolean isShowArchiveLocation = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            code = args.getString(ARGS_NOSAZI_CODE);
        }
    }

    @Override
    public void init() {
        super.init();

        initNosaziCodeView();
    }

    @Override
    protected void initMap() {
        super.initMap();

        // osmdroid draws overlays in list order, so this folder sits above those added by the base
        // initMap.
        selectionFolder = new FolderOverlay();
        mapView.getOverlays().add(selectionFolder);
    }

    @Override
    public void resetMap() {
        super.resetMap();
        selectionFolder.getItems().clear();
    }

    @Override
    protected void onLocationSelected(final GeoPoint locationPoint) {
        super.onLocationSelected(locationPoint);

        // Only in Normal mode does a tap also start a reverse lookup, sending the point as [lat,
        // lon].
        if (mapMode == MapCommon.MapMode.Normal) {
            // Relies on the base call having added the tap marker as the last item in
            // markersFolder. It is taken now, so a later tap or a reset does not change it.
            final Overlay tapMarker = markersFolder.getItems().isEmpty() ? null : markersFolder.getItems().get(markersFolder.getItems().size() - 1);
            CodeFindTask task = new CodeFindTask(getContext(), cookie, new double[]{locationPoint.getLatitude(), locationPoint.getLongitude()}, (code, coordinate, wkt) -> {
                // a code was found: drop the last tap marker, the result adds its own
                if (!TextUtils.isEmpty(code)) {
                    markersFolder.remove(tapMarker);
                    mapView.postInvalidate();
                }
                // Called even when the code is empty, so that case shows the error toast.
                onCodeFindTaskResult(code, coordinate, wkt);
            });
            // The thread pool lets lookups run side by side instead of queuing on AsyncTask's
            // default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onProfileLoaded(MapUserProfile profile) {
        super.onProfileLoaded(profile);

        if (!TextUtils.isEmpty(code))
            findCode(code);
    }

    @Override
    protected void showLocationInfo(Marker marker) {
        // Every callback except onRoute closes the left drawer first.
        EsupLocationFragment.EsupLocationListener listener = new EsupLocationFragment.EsupLocationListener() {
            @Override
            public void onClose() {
                MapCommon.drawerSwitch(EsupMapFragment.this, Gravity.START, false);
            }

            @Override
            public void onClear() {
                MapCommon.drawerSwitch(EsupMapFragment.this, Gravity.START, false);
                clearMarker(marker);
            }

            @Override
            public void onPano(double lat, double lon) {
                MapCommon.drawerSwitch(EsupMapFragment.this, Gravity.START, false);
                MapCommon.showPano(EsupMapFragment.this, lon, lat, null);
            }

            @Override
            public void onRoute(double lat, double lon) {
                showRouting(new GeoPoint(lat, lon));
            }

            @Override
            public void onArchive(String code) {
                showArchive(code);
            }
        };

        EsupLocationFragment fragment = new EsupLocationFragment();
        fragment.setArguments(getLocationFragmentArgs(marker));
        fragment.setEsupLocationListener(listener);
        // Must be set before commit, since the fragment reads it in onCreateView.
        fragment.isShowArchive = isShowArchiveLocation;
        // replace swaps out any panel already shown in the drawer container.
        getChildFragmentManager().beginTransaction().replace(R.id.drawer_left_container, fragment).commit();

        MapCommon.drawerSwitch(this, Gravity.START, true);
    }

    @Override
    protected Bundle getLocationFragmentArgs(Marker marker) {
        Bundle args = super.getLocationFragmentArgs(marker);
        Object relatedObject = marker.getRelatedObject();
        // Markers from onCodeFindTaskResult carry a JSON string. optString gives an empty string
        // when "code" is missing, which the panel treats as having no code.
        if (relatedObject instanceof String) {
            try {
                JSONObject jsonObject = new JSONObject(relatedObject.toString());
                String code = jsonObject.optString("code");
                args.putString(EsupLocationFragment.ARG_NOSAZI_CODE, code);
            } catch (Exception e) {
                Logger.log(e);
            }
        }
        return args;
    }

    protected void initNosaziCodeView() {
        // Skipped when detached, leaving nosaziCodeView null.
        if (getContext() == null) return;

        int dip1 = Utils.dip2pix(getContext(), 1);
        FrameLayout.LayoutParams layoutParams;
        // top margin: action bar height, or 65dp when the theme does not give one
        TypedArray styledAttributes = getContext().obtainStyledAttributes(new TypedValue().data, new int[]{android.R.attr.actionBarSize});
        int margin = styledAttributes.getDimensionPixelSize(0, 65 * dip1);
        styledAttributes.recycle();
        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP;
        layoutParams.setMargins(0, margin, 0, 0);
        nosaziCodeView = new NosaziCodeView(getContext());

        nosaziCodeView.setLayoutParams(layoutParams);
        nosaziCodeView.setTextBackgrounds(R.drawable.nosazi_code_item_bg);
        // Each code entered in the bar runs a new findCode lookup.
        nosaziCodeView.setNosaziListener(this::findCode);

        rootView.addView(nosaziCodeView);
    }

    protected void findCode(String code) {
        CodeFindTask task = new CodeFindTask(getContext(), cookie, code, this::onCodeFindTaskResult);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void showArchive(String code) {
        // Needs a '-' after at least one character: "12-3" goes on, while "-12" and "123" return
        // without doing anything.
        if (TextUtils.isEmpty(code) || code.indexOf("-") <= 0) return;
        MapCommon.drawerSwitch(this, Gravity.START, false);
        com.garmeria.esup.Utils.showArchive(getContext(), cookie, user, code, "", permissions);
    }

    protected void onCodeFindTaskResult(String code, double[] coordinate, String wkt) {
        // If either value is missing, an error toast is shown and nothing is drawn.
        if (coordinate == null || TextUtils.isEmpty(code)) {
            ToastExCallBack.show(getContext(), "\u062e\u0637\u0627 \u062f\u0631 \u0634\u0646\u0627\u0633\u0627\u06cc\u06cc \u06a9\u062f", null);
            return;
        }

        // coordinate is ordered [lat, lon], matching the array sent for tap lookups.
        GeoPoint point = new GeoPoint(coordinate[0], coordinate[1]);

        // Outline and marker both go into selectionFolder, so earlier results stay on the map
        // until resetMap.
        selectionFolder.add(com.garmeria.map.Utils.createOverlayFromWKT(mapView, wkt, null));
        Marker marker = com.garmeria.map.Utils.createPoint(mapView, point, markerClickListener);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", code);
            jsonObject.put("wkt", wkt);
            // getLocationFragmentArgs reads this JSON back when the marker is opened.
            marker.setRelatedObject(jsonObject.toString());
        } catch (Exception e) {
            Logger.log(e);
        }

        selectionFolder.add(marker);
        // Zooms in to level 18, then animates the map to centre on the found point.
        mapView.getController().setZoom(18);
        mapView.getController().animateTo(point);
    }

    /**
     * Adapts MapFindTask's OnResult hook to a listener. The two constructors search either by code
     * or by a [lat, lon] point.
     */
    protected static class CodeFindTask extends MapFindTask {

        interface Listener {
            void onResult(String code, double[] coordinate, String wkt);
        }

        Listener listener;

        CodeFindTask(Context context, Cookie cookie, String code, Listener listener) {
            super(context, cookie, code);
            this.listener = listener;
        }

        CodeFindTask(Context context, Cookie cookie, double[] point, Listener listener) {
            super(context, cookie, point);
            this.listener = listener;
        }

        @Override
        protected void OnResult(String code, double[] coordinate, String wkt) {
            // The base handling runs first, then the listener if one was given.
            super.OnResult(code, coordinate, wkt);
            if (listener != null) {
                listener.onResult(code, coordinate, wkt);
            }
        }
    }
}
