/*
 * Hosts an osmdroid map inside a drawer layout and turns actions from two toolbars, the layer list
 * and the search, user-place, tracking and routing panels into overlays on that map. Everything
 * drawn lives in folder overlays that initMap creates once and stacks so tiles sit lowest and
 * markers highest; resetMap empties all of them except the tile folder. Long presses go to
 * onLocationSelected, which uses mapMode and mapDrawingMode to decide whether to drop a marker,
 * feed routing, identify, or extend the geometry being edited in layerEditingPoints. Much of the
 * shared UI work is handed to static MapCommon helpers that receive this fragment as an argument.
 * Location fixes come from an inner provider that onResume starts and onPause stops.
 */
package com.garmeria.map.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.garmeria.common.AppUtil;
import com.garmeria.common.Logger;
import com.garmeria.common.ToastEx;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.ClsElastic;
import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.esupcommon.contracts.TrackingPath;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.map.CustomTilesOverlay;
import com.garmeria.map.R;
import com.garmeria.map.Utils;
import com.garmeria.map.contract.MapLayerNode;
import com.garmeria.map.contract.MapService_GetLayerListResult;
import com.garmeria.map.contract.MapUserProfile;
import com.garmeria.map.contract.UserPlace;
import com.garmeria.map.contract.clsF;
import com.garmeria.map.fragment.tracking.TrackingChartFragment;
import com.garmeria.map.fragment.tracking.TrackingFragment;
import com.garmeria.map.fragment.tracking.TrackingHistoryFragment;
import com.garmeria.map.fragment.tracking.TrackingHistoryPathFragment;
import com.garmeria.map.task.GetLayerExtendFieldHeaderTask;
import com.garmeria.map.task.GetMapProfileTask;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Map screen that implements IMapFragment, so each piece of its UI state has a getter and setter
 * alongside the map actions.
 */
public class MapFragment extends BaseFragment implements IMapFragment {

    /**
     * osm map view
     */
    protected MapView mapView;

    /**
     * my location overlay
     */
    protected MyLocationNewOverlay locationNewOverlay;

    /**
     * map events overlay
     */
    protected MapEventsOverlay eventsOverlay;

    /**
     * scale bar overlay
     */
    protected ScaleBarOverlay scaleBarOverlay;

    /**
     * folder of layer's tile overlays
     */
    protected FolderOverlay tileOverlaysFolder;

    /**
     * folder of features
     */
    protected FolderOverlay featuresFolder;

    /**
     * folder of routing
     */
    protected FolderOverlay routingFolder;

    /**
     * folder of drawings(point,polyline,polygon)
     */
    protected FolderOverlay drawingFolder;

    /**
     * folder of search's results
     */
    protected FolderOverlay searchFolder;

    /**
     * folder of user's places
     */
    protected FolderOverlay userPlacesFolder;

    /**
     * folder of tracked locations
     */
    protected FolderOverlay trackingFolder;

    /**
     * folder of tracking history
     */
    protected FolderOverlay trackingHistoryFolder;

    /**
     * folder of markers
     */
    protected FolderOverlay markersFolder;

    /**
     * main and edit toolbars
     */
    protected Toolbar toolbarMain, toolbarEdit;

    /**
     * button back
     */
    protected ImageView buttonBack;

    /**
     * left drawer
     */
    protected NavigationView drawerLeft;

    /**
     * right drawer
     * in this right drawer layers fragment is placed
     */
    protected NavigationView drawerRight;

    /**
     * drawerLayout
     * it's main host of children view
     */
    protected DrawerLayout drawerLayout;

    /**
     * bottom sheet behavior
     */
    protected BottomSheetBehavior sheetBehavior;

    /**
     * fragment for layers
     */
    protected LayersFragment layersFragment;

    /**
     * fragment for search
     */
    protected SearchFragment searchFragment;

    /**
     * fragment for tracking
     */
    protected TrackingFragment trackingFragment;

    /**
     * fragment for tracking history
     */
    protected TrackingHistoryFragment trackingHistoryFragment;

    /**
     * fragment for user places
     */
    protected UserPlacesFragment userPlacesFragment;

    /**
     * fragment for routing
     */
    protected RoutingFragment routingFragment;

    /**
     * fragment for goto XY
     */
    protected GotoXYFragment gotoXYFragment;

    /**
     * last marked position
     */
    protected double[] lastLatLon;

    /**
     * mode of usage of map
     */
    protected MapCommon.MapMode mapMode = MapCommon.MapMode.Normal;
    /**
     * Sub-mode used only while mapMode is Drawing; in onLocationSelected, Measuring, Feature and
     * POI add tapped points to the edited geometry, and any other value ignores the tap.
     */
    protected MapCommon.MapDrawingMode mapDrawingMode = MapCommon.MapDrawingMode.Unknown;

    /**
     * layer requested for showing info underneath layer options
     */
    protected MapLayerNode layerOptionsNode;

    /**
     * fragment that shows layer options
     */
    protected MapDialogFragment layerOptionsFragment;

    /**
     * layer that user select it for editing
     */
    protected MapLayerNode layerEditingNode;

    /**
     * task for retrieving layer header
     */
    protected GetLayerExtendFieldHeaderTask layerHeaderTask;

    /**
     * Kind of geometry being edited; it decides how addEditingGeometry draws layerEditingPoints
     * and which type getEditingGeometry builds, and Unknown makes taps in Drawing mode add
     * nothing.
     */
    protected MapCommon.GeometryType geometryType;
    /**
     * Vertices of the geometry being edited, stored as lat/lon GeoPoints. The field starts null
     * and is assigned only in resetMap, setEditingGeometry and buffer, so one of these must run
     * before any path calls clear or add on it.
     */
    protected List<GeoPoint> layerEditingPoints;

    /**
     * marker clicked listener
     */
    protected Marker.OnMarkerClickListener markerClickListener = (marker, mapView) -> {
        // Opens the location panel for the tapped marker; returning false means the click is not
        // reported as consumed.
        showLocationInfo(marker);
        return false;
    };

    /**
     * tracking polylines
     */
    protected List<Polyline> trackingPolylines;

    /**
     * fragment for tracking chart
     */
    protected TrackingChartFragment trackingChartFragment;

    /**
     * root view of fragment
     */
    protected FrameLayout rootView;

    /**
     * callbacks of this fragment
     */
    protected List<MapCommon.Callbacks> callbacks;

    /**
     * if map is initialized or not
     */
    protected boolean initialized;

    /**
     * if permissions granted or not
     */
    protected boolean permissionsGranted;

    /**
     * if the next selected location is used for identifying
     */
    protected boolean isIdentifying;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // MapCommon.onCreateView runs before the map is added because rootView and drawerLayout
        // are filled only through their setters, and both are dereferenced below.
        super.onCreateView(inflater, container, savedInstanceState);
        MapCommon.onCreateView(this, this, inflater, container);
        // The map is inserted at index 0 so it is the bottom child of the FrameLayout, and the
        // toolbars and other views added to the root are drawn over it.
        mapView = new MapView(inflater.getContext());
        mapView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        getRootView().addView(mapView, 0);
        // The drawer layout, not the root frame, is returned as the fragment's view, so the root
        // frame must already sit inside it.
        return getDrawerLayout();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request result is signalled to MapCommon; the request code and grant arrays are
        // not passed on.
        MapCommon.onRequestPermissionsResult(this, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MapCommon.onResume(this);
        // Until createMyLocationOverlay has run the overlay is null, so a resume before init does
        // nothing here; the cast holds because that method always builds the overlay with a
        // CustomLocationProvider.
        if (locationNewOverlay != null && locationNewOverlay.getMyLocationProvider() != null) {
            ((CustomLocationProvider) locationNewOverlay.getMyLocationProvider()).startUpdates();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Location listening stops while the fragment is paused and starts again in onResume.
        if (locationNewOverlay != null && locationNewOverlay.getMyLocationProvider() != null) {
            ((CustomLocationProvider) locationNewOverlay.getMyLocationProvider()).stopUpdates();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MapCommon.onDetach(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MapCommon.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void init() {
        // initMap must come first: it creates the folder overlays and the location overlay that
        // the toolbar and layer callbacks registered below all touch.
        initMap();
        // Main toolbar actions; each recognised item returns true as handled, and any other item
        // returns false so other menu handlers may process it.
        MapCommon.initToolbarMain(this, this, getPermissions(), menuItem -> {
            if (menuItem.getItemId() == R.id.search) {
                showSearch();
                return true;
            }
            if (menuItem.getItemId() == R.id.my_places) {
                showUserPlaces();
                return true;
            }
            if (menuItem.getItemId() == R.id.clear) {
                resetMap();
                return true;
            }
            if (menuItem.getItemId() == R.id.my_location) {
                showMyLocation();
                return true;
            }
            if (menuItem.getItemId() == R.id.layers) {
                showLayers();
                return true;
            }
            if (menuItem.getItemId() == R.id.measure) {
                showMeasure();
                return true;
            }
            if (menuItem.getItemId() == R.id.gotoxy) {
                showGotoXY();
                return true;
            }
            if (menuItem.getItemId() == R.id.tracking) {
                showTracking();
                return true;
            }
            if (menuItem.getItemId() == R.id.changes) {
                showChanges();
                return true;
            }
            return false;
        });

        // Edit toolbar actions used while a drawing or editing session is active.
        MapCommon.initToolbarEdit(this, menuItem -> {
            if (menuItem.getItemId() == R.id.end) {
                // The end item clears the drawn shapes and points but keeps the geometry type and
                // both map modes.
                clearDrawing();
                return true;
            }
            if (menuItem.getItemId() == R.id.point) {
                setGeometryType(MapCommon.GeometryType.Point);
                return true;
            }
            if (menuItem.getItemId() == R.id.line) {
                setGeometryType(MapCommon.GeometryType.LineString);
                return true;
            }
            if (menuItem.getItemId() == R.id.polygon) {
                setGeometryType(MapCommon.GeometryType.Polygon);
                // After the geometry type is set to Polygon, the user is asked how to add points.
                // When points are not entered by hand, nothing more happens here and points can
                // still come from long presses through onLocationSelected.
                AppUtil.addPoint(getContext(), new AppUtil.AlertCallback() {
                    @Override
                    public void callbackAlertPoint(Boolean byHand) {
                        if (byHand) {
                            Utils.getPoints(getActivity(), new Utils.PointCallback() {
                                @Override
                                public void callbackAlertPoint(List<EditText> editTexts) {
                                    // The entered points replace any existing ones. Empty fields
                                    // are skipped. Each field is read as "a,b", where the first
                                    // value becomes the latitude and the second the longitude; a
                                    // field in any other form draws nothing and shows an error.
                                    layerEditingPoints.clear();
                                    try {
                                        for (int i = 0; i < editTexts.size(); i++) {
                                            if (!TextUtils.isEmpty(editTexts.get(i).getText().toString())) {
                                                // Example: the text "35.7,51.4" gives x = "35.7" and
                                                // y = "51.4", which becomes GeoPoint(35.7, 51.4);
                                                // text with no comma has no element 1, so the index
                                                // throws and the catch below handles it.
                                                String x = editTexts.get(i).getText().toString().split(",")[0];
                                                String y = editTexts.get(i).getText().toString().split(",")[1];
                                                layerEditingPoints.add(new GeoPoint(Double.parseDouble(x), Double.parseDouble(y)));
                                            }
                                        }
                                    } catch (Exception e) {
                                        Logger.log(e);
                                        layerEditingPoints.clear();
                                        ToastEx.show(getContext(), R.string.error_feature);
                                    }
                                    // The polygon is added to drawingFolder next to anything
                                    // already drawn there, and the map centres on the first
                                    // entered vertex at zoom 18.
                                    if (layerEditingPoints.size() > 0) {
                                        drawingFolder.add(Utils.createPolygon(layerEditingPoints, com.garmeria.esupcommon.Utils.dip2pix(getContext(), 2)));
                                        mapView.getController().setCenter(layerEditingPoints.get(0));
                                        mapView.getController().setZoom(18);
                                    }
                                }
                            });
                        }
                    }
                });
                return true;
            }
            if (menuItem.getItemId() == R.id.save) {
                saveDrawing();
                return true;
            }
            if (menuItem.getItemId() == R.id.gps) {
                addCurrentLocation();
                return true;
            }
            if (menuItem.getItemId() == R.id.last) {
                addLastLocation();
                return true;
            }
            if (menuItem.getItemId() == R.id.identify) {
                // A null geometry is passed, so MapCommon.identify receives no area from this
                // path; identifying by a tapped area goes through select and onLocationSelected.
                identify(null);
                return true;
            }
            if (menuItem.getItemId() == R.id.buffer) {
                buffer();
                return true;
            }
            if (menuItem.getItemId() == R.id.select) {
                select();
                return true;
            }
            if (menuItem.getItemId() == R.id.measure) {
                measure();
                return true;
            }
            return false;
        });

        MapCommon.initButtonBack(this);
        // Layer panel events: the list finishing its load reveals the main toolbar and then loads
        // the user's profile, so the layer selection from the profile is applied to a list that
        // already exists.
        MapCommon.initLayersFragment(this, this, new LayersFragment.LayersListener() {
            @Override
            public void onLoadingCompleted(List<MapService_GetLayerListResult> layers) {
                getToolbarMain().setVisibility(View.VISIBLE);
                getToolbarMain().postInvalidate();
                loadProfile();
            }

            @Override
            public void onClose() {
                MapCommon.drawerSwitch(MapFragment.this, Gravity.END, false);
            }

            @Override
            public void onRefresh(List<MapLayerNode> layers) {
                // A refresh rebuilds every tile overlay from the given list rather than adding or
                // removing single layers.
                syncTileOverlays(layers);
            }

            @Override
            public void onClearCache(MapLayerNode layerNode) {
                clearLayerCache(layerNode);
            }

            @Override
            public void onOptions(MapLayerNode layerNode) {
                showLayerOptions(layerNode);
            }

            @Override
            public void onEdit(MapLayerNode layerNode) {
                MapCommon.startEditing(MapFragment.this, MapFragment.this, layerNode);
            }
        });
    }

    @Override
    public void resetMap() {
        // tileOverlaysFolder is left untouched, as are the scale bar, the location overlay and the
        // event overlay, so layers and map controls survive a reset.
        markersFolder.getItems().clear();
        featuresFolder.getItems().clear();
        routingFolder.getItems().clear();
        drawingFolder.getItems().clear();
        searchFolder.getItems().clear();
        userPlacesFolder.getItems().clear();
        trackingFolder.getItems().clear();
        trackingHistoryFolder.getItems().clear();
        getToolbarEdit().setVisibility(View.GONE);
        setGeometryType(MapCommon.GeometryType.Unknown);
        setLayerEditingNode(null);
        // A fresh list is used instead of clearing, so any list previously handed out is no longer
        // the one being edited.
        layerEditingPoints = new ArrayList<>();
        setMapMode(MapCommon.MapMode.Normal);
        setMapDrawingMode(MapCommon.MapDrawingMode.Unknown);
        mapView.postInvalidate();
    }

    @Override
    public void refreshMap() {
        mapView.postInvalidate();
    }

    @Override
    public void showFeature(clsF feature) {
        // Both a null feature and one with empty WKT end in the missing-feature toast.
        if (feature != null && !TextUtils.isEmpty(feature.getWkt())) {
            // createShape also records lastLatLon when the WKT is a point.
            Overlay overlay = createShape(feature.getWkt());
            // If no overlay can be built from the WKT, nothing is drawn and no toast is shown.
            if (overlay != null) {
                featuresFolder.add(overlay);
                mapView.postInvalidate();
                GeoPoint center = Utils.getCentroid(feature.getWkt());
                if (center != null) {
                    mapView.getController().animateTo(center);
                } else {
                    ToastEx.show(getContext(), "عارضه نا معتبر");
                }
            }
        } else {
            ToastEx.show(getContext(), "عارضه ناموجود");
        }
    }

    @Override
    public double[] getCurrentLatLonZoom() {
        // Order is latitude, longitude, zoom; the map listener in initMap swaps the first two when
        // publishing to callbacks.
        return new double[]{mapView.getMapCenter().getLatitude(), mapView.getMapCenter().getLongitude(), mapView.getZoomLevel()};
    }

    @Override
    public void addAnnotation(String wkt) {
        Overlay overlay = createShape(wkt);
        if (overlay != null) {
            // Annotations go into markersFolder, so Normal-mode long presses, which empty that
            // folder, remove them too.
            markersFolder.add(overlay);
            mapView.postInvalidate();
        } else {
            ToastEx.show(getContext(), "عارضه نا معتبر");
        }
    }

    @Override
    public void animateTo(String wkt) {
        GeoPoint center = Utils.getCentroid(wkt);
        if (center != null) {
            mapView.getController().animateTo(center);
        } else {
            ToastEx.show(getContext(), "عارضه نا معتبر");
        }
    }

    @Override
    public void animateTo(double lng, double lat, int zoom, int delay) {
        mapView.getController().setZoom(zoom);
        // The Handler is bound to the calling thread's looper, so this must be called from a
        // thread that has one, such as the UI thread.
        new Handler().postDelayed(() -> mapView.getController().animateTo(new GeoPoint(lat, lng)), delay);
    }

    @Override
    public void moveTo(Double lng, Double lat, Double zoom) {
        // Each argument is optional: a null zoom keeps the zoom, and a null lng or lat keeps the
        // centre. Zoom is rounded, so 12.5 becomes 13 and 12.4 becomes 12.
        if (mapView != null) {
            if (zoom != null) {
                mapView.getController().setZoom((int) Math.round(zoom));
            }
            if (lng != null && lat != null) {
                mapView.getController().setCenter(new GeoPoint(lat, lng));
            }
        }
    }

    @Override
    public Geometry getEditingGeometry() {
        // 4326 is the EPSG code for WGS 84 longitude/latitude, the system of the GeoPoints held in
        // layerEditingPoints.
        return MapCommon.getGeometry(4326, Utils.geoPoints2Coordinates(layerEditingPoints), getGeometryType());
    }

    @Override
    public void setEditingGeometry(Geometry geometry) {
        // The type name reported by JTS, such as "Polygon", is mapped to a GeometryType before the
        // points are drawn, because addEditingGeometry uses that type to pick a shape.
        setGeometryType(Utils.getGeometryType(geometry.getGeometryType()));
        // This replaces the edited points without clearing drawingFolder, so earlier shapes stay
        // drawn under the new one.
        layerEditingPoints = Utils.coordinates2GeoPoints(geometry.getCoordinates());
        addEditingGeometry();
    }

    @Override
    public double[] getLastLatLon() {
        return lastLatLon;
    }

    @Override
    public double[] getUserLatLon() {
        // Either fine or coarse permission is enough here; null comes back when the overlay is
        // missing, the fragment is detached, no permission is granted, or there is no fix yet.
        if (locationNewOverlay != null && getContext() != null &&
                (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            GeoPoint geoPoint = locationNewOverlay.getMyLocation();
            if (geoPoint != null) {
                return new double[]{geoPoint.getLatitude(), geoPoint.getLongitude()};
            }
        }
        return null;
    }

    @Override
    public boolean getInitialized() {
        return initialized;
    }

    @Override
    public void setInitialized(boolean value) {
        initialized = value;
    }

    @Override
    public boolean getPermissionsGranted() {
        return permissionsGranted;
    }

    @Override
    public void setPermissionsGranted(boolean value) {
        permissionsGranted = value;
    }

    @Override
    public FrameLayout getRootView() {
        return rootView;
    }

    @Override
    public void setRootView(FrameLayout value) {
        rootView = value;
    }

    @Override
    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    @Override
    public void setDrawerLayout(DrawerLayout value) {
        drawerLayout = value;
    }

    @Override
    public BottomSheetBehavior getSheetBehavior() {
        return sheetBehavior;
    }

    @Override
    public void setSheetBehavior(BottomSheetBehavior value) {
        sheetBehavior = value;
    }

    @Override
    public NavigationView getDrawerRight() {
        return drawerRight;
    }

    @Override
    public void setDrawerRight(NavigationView value) {
        drawerRight = value;
    }

    @Override
    public NavigationView getDrawerLeft() {
        return drawerLeft;
    }

    @Override
    public void setDrawerLeft(NavigationView value) {
        drawerLeft = value;
    }

    @Override
    public ImageView getButtonBack() {
        return buttonBack;
    }

    @Override
    public void setButtonBack(ImageView value) {
        buttonBack = value;
    }

    @Override
    public Toolbar getToolbarMain() {
        return toolbarMain;
    }

    @Override
    public void setToolbarMain(Toolbar value) {
        toolbarMain = value;
    }

    @Override
    public Toolbar getToolbarEdit() {
        return toolbarEdit;
    }

    @Override
    public void setToolbarEdit(Toolbar value) {
        toolbarEdit = value;
    }

    @Override
    public MapDialogFragment getLayerOptionsFragment() {
        return layerOptionsFragment;
    }

    @Override
    public void setLayerOptionsFragment(MapDialogFragment value) {
        layerOptionsFragment = value;
    }

    @Override
    public LayersFragment getLayersFragment() {
        return layersFragment;
    }

    @Override
    public void setLayersFragment(LayersFragment value) {
        layersFragment = value;
    }

    @Override
    public SearchFragment getSearchFragment() {
        return searchFragment;
    }

    @Override
    public void setSearchFragment(SearchFragment value) {
        searchFragment = value;
    }

    @Override
    public TrackingFragment getTrackingFragment() {
        return trackingFragment;
    }

    @Override
    public void setTrackingFragment(TrackingFragment value) {
        trackingFragment = value;
    }

    @Override
    public UserPlacesFragment getUserPlacesFragment() {
        return userPlacesFragment;
    }

    @Override
    public void setUserPlacesFragment(UserPlacesFragment value) {
        userPlacesFragment = value;
    }

    @Override
    public GetLayerExtendFieldHeaderTask getLayerHeaderTask() {
        return layerHeaderTask;
    }

    @Override
    public void setLayerHeaderTask(GetLayerExtendFieldHeaderTask value) {
        layerHeaderTask = value;
    }

    @Override
    public MapLayerNode getLayerOptionsNode() {
        return layerOptionsNode;
    }

    @Override
    public void setLayerOptionsNode(MapLayerNode value) {
        layerOptionsNode = value;
    }

    @Override
    public MapCommon.MapMode getMapMode() {
        return mapMode;
    }

    @Override
    public void setMapMode(MapCommon.MapMode value) {
        mapMode = value;
    }

    @Override
    public MapCommon.MapDrawingMode getMapDrawingMode() {
        return mapDrawingMode;
    }

    @Override
    public void setMapDrawingMode(MapCommon.MapDrawingMode value) {
        mapDrawingMode = value;
    }

    @Override
    public MapLayerNode getLayerEditingNode() {
        return layerEditingNode;
    }

    @Override
    public void setLayerEditingNode(MapLayerNode value) {
        layerEditingNode = value;
    }

    @Override
    public MapCommon.GeometryType getGeometryType() {
        return geometryType;
    }

    @Override
    public void setGeometryType(MapCommon.GeometryType value) {
        geometryType = value;
    }

    @Override
    public void addCallback(MapCommon.Callbacks callback) {
        // The list is created on first use, and the same callback added twice is notified twice.
        if (callbacks == null) {
            callbacks = new ArrayList<>();
        }
        callbacks.add(callback);
    }

    @Override
    public TrackingHistoryFragment getTrackingHistoryFragment() {
        return trackingHistoryFragment;
    }

    @Override
    public void setTrackingHistoryFragment(TrackingHistoryFragment fragment) {
        trackingHistoryFragment = fragment;
    }

    protected TrackingHistoryPathFragment trackingHistoryPathFragment;

    @Override
    public TrackingHistoryPathFragment getTrackingHistoryPathFragment() {
        return trackingHistoryPathFragment;
    }

    @Override
    public void setTrackingHistoryPathFragment(TrackingHistoryPathFragment fragment) {
        trackingHistoryPathFragment = fragment;
    }

    @Override
    public TrackingChartFragment getTrackingChartFragment() {
        return trackingChartFragment;
    }

    @Override
    public void setTrackingChartFragment(TrackingChartFragment fragment) {
        trackingChartFragment = fragment;
    }

    @Override
    public GotoXYFragment getGotoXYFragment() {
        return gotoXYFragment;
    }

    @Override
    public void setGotoXYFragment(GotoXYFragment fragment) {
        gotoXYFragment = fragment;
    }

    protected void onLocationSelected(GeoPoint location) {
        // A detached fragment ignores selections, because the branches below create overlays that
        // need a context.
        if (getContext() == null) {
            return;
        }
        // Any drawn route is cleared on every accepted selection, whatever the mode.
        routingFolder.getItems().clear();
        switch (getMapMode()) {
            case Normal:
                // Normal mode keeps a single marker: the previous one is removed before the new
                // one is added.
                markersFolder.getItems().clear();
                markersFolder.add(createMarker(location));
                break;
            case Selection:
                // Selection mode handles one tap and then falls back to Normal. The point goes to
                // the routing panel, which asked for it through onSelectLocation, and the left
                // drawer reopens to show that panel.
                markersFolder.add(createMarker(location));
                setMapMode(MapCommon.MapMode.Normal);
                if (routingFragment != null) {
                    routingFragment.onLocationSelected(location);
                    MapCommon.drawerSwitch(MapFragment.this, Gravity.START, true);
                }
                break;
            case Drawing:
                // select() arms isIdentifying, and the next long press in Drawing mode uses it up.
                // The identify area is a buffer of 2^(20 - zoom): zoom 20 gives 1, zoom 15 gives
                // 32 and zoom 10 gives 1024, so the area grows as the view zooms out.
                if (isIdentifying) {
                    isIdentifying = false;
                    markersFolder.add(createMarker(location));
                    identify(getBufferedGeometry(location, Math.pow(2, 20 - mapView.getZoomLevel())));
                } else {
                    switch (getMapDrawingMode()) {
                        case Measuring:
                        case Feature:
                        case POI:
                            // For Point geometries the list is emptied first, so only the latest
                            // tap is kept; for lines and polygons each tap appends a vertex. The
                            // drawing folder is then rebuilt from the tapped marker plus the whole
                            // geometry.
                            if (getGeometryType() != MapCommon.GeometryType.Unknown) {
                                if (getGeometryType() == MapCommon.GeometryType.Point) {
                                    layerEditingPoints.clear();
                                }
                                layerEditingPoints.add(location);
                                drawingFolder.getItems().clear();
                                drawingFolder.add(createMarker(location));
                                addEditingGeometry();
                            }
                            mapView.postInvalidate();
                            return;
                        default:
                            break;
                    }
                    // Drawing sub-modes other than the three above accept the tap but change
                    // nothing.
                    mapView.postInvalidate();
                    return;
                }
                break;
            default:
                break;
        }
        mapView.postInvalidate();
    }

    /**
     * get new geometry by applying buffer on a point with a distance
     *
     * @param center center of geometry
     * @param size   buffer distance
     * @return buffered geometry, or null if the buffer could not be created
     */
    protected Geometry getBufferedGeometry(GeoPoint center, double size) {
        // A null from MapCommon.getBuffer yields null here, and then nothing is drawn.
        List<Coordinate> points = MapCommon.getBuffer(Utils.geoPoint2Coordinate(center), size);
        if (points != null) {
            Geometry geometry = MapCommon.getGeometry(4326, points.toArray(new Coordinate[0]), MapCommon.GeometryType.Polygon);
            // As a side effect the buffer outline is drawn into drawingFolder, so the area being
            // identified is visible; without a context the geometry is still returned but not
            // drawn.
            if (geometry != null && getContext() != null) {
                drawingFolder.add(Utils.createPolygon(Utils.coordinates2GeoPoints(points.toArray(new Coordinate[0])), com.garmeria.esupcommon.Utils.dip2pix(getContext(), 2)));
            }
            return geometry;
        } else {
            return null;
        }
    }

    protected void onProfileLoaded(MapUserProfile userProfile) {
        List<Integer> layerIds = new ArrayList<>();

        // Configuration gives the starting values, and a loaded profile then overrides them. Layer
        // ids may be separated by commas, '#' or '-', so "3,7#12-5" gives 3, 7, 12 and 5. An empty
        // or non-numeric token, as in "3,,7", makes parseInt throw out of this method.
        String defaultLayerIds = EsupFactory.getConfigString("setting.map.init.key", "");
        if (!TextUtils.isEmpty(defaultLayerIds)) {
            String[] strIds = defaultLayerIds.split("[,#-]");
            for (String strId : strIds) {
                layerIds.add(Integer.parseInt(strId));
            }
        }
        // Built-in fallbacks, used when the configuration has no value: zoom 6, longitude 53.0,
        // latitude 32.0.
        int defaultScale = Integer.parseInt(EsupFactory.getConfigString("setting.map.init.zoom", "6"));
        double initialX = Double.parseDouble(EsupFactory.getConfigString("setting.map.init.lng", "53.0"));
        double initialY = Double.parseDouble(EsupFactory.getConfigString("setting.map.init.lat", "32.0"));

        if (userProfile == null) {
            if (getContext() != null) {
                ToastEx.show(getContext(), R.string.NotFound_UserProfile);
            }
        } else {
            // A profile replaces the configured layer list completely, even when its own list is
            // empty, which leaves no layer selected.
            layerIds.clear();
            defaultLayerIds = userProfile.getSetLayerOn();
            if (!TextUtils.isEmpty(defaultLayerIds)) {
                String[] strIds = userProfile.getSetLayerOn().split("[,#-]");
                for (String strId : strIds) {
                    layerIds.add(Integer.parseInt(strId));
                }
            }
            if (userProfile.getMapScale() > 0) {
                defaultScale = userProfile.getMapScale();
            }
            // Centre values count only if they are numbers above 0.000001, so a zero, negative or
            // NaN centre in the profile keeps the configured one. X is longitude and Y is
            // latitude.
            if (!Double.isNaN(userProfile.getCenterX()) && userProfile.getCenterX() > 0.000001) {
                initialX = userProfile.getCenterX();
            }
            if (!Double.isNaN(userProfile.getCenterY()) && userProfile.getCenterY() > 0.000001) {
                initialY = userProfile.getCenterY();
            }
        }
        Logger.log(String.format(Locale.US, "layers:%s zoom:%s x:%.2f y:%.2f", defaultLayerIds, defaultScale, initialX, initialY));
        if (layersFragment != null) {
            layersFragment.setSelection(layerIds);
        }
        if (mapView != null) {
            mapView.getController().setZoom(defaultScale);
            // GeoPoint takes latitude first, hence Y before X.
            mapView.getController().setCenter(new GeoPoint(initialY, initialX));
            mapView.postInvalidate();
        }
    }

    protected void showLocationInfo(Marker marker) {
        // The marker's related object is passed as extra data only when it is a String, such as
        // the JSON the tracking markers carry; any other object is dropped.
        MapCommon.showLocationInfo(MapFragment.this, this, marker.getPosition().getLatitude(), marker.getPosition().getLongitude(),
                marker.getRelatedObject() instanceof String ? (String) marker.getRelatedObject() : null, new LocationFragment.LocationListener() {
                    @Override
                    public void onClose() {
                        MapCommon.drawerSwitch(MapFragment.this, Gravity.START, false);
                    }

                    @Override
                    public void onClear() {
                        MapCommon.drawerSwitch(MapFragment.this, Gravity.START, false);
                        clearMarker(marker);
                    }

                    @Override
                    public void onPano(double lat, double lng) {
                        MapCommon.drawerSwitch(MapFragment.this, Gravity.START, false);
                        // showPano takes longitude before latitude, the reverse of the listener's
                        // arguments.
                        MapCommon.showPano(MapFragment.this, lng, lat, null);
                    }

                    @Override
                    public void onRoute(double lat, double lng) {
                        // Routing starts from the device's current fix, with the marker's position
                        // as the destination.
                        showRouting(new GeoPoint(lat, lng));
                    }
                });
    }

    protected Bundle getLocationFragmentArgs(Marker marker) {
        Object markerData = marker.getRelatedObject();
        Bundle bundle = new Bundle();
        bundle.putDouble("arg.lat", marker.getPosition().getLatitude());
        bundle.putDouble("arg.lng", marker.getPosition().getLongitude());
        bundle.putString("arg.data", markerData instanceof String ? (String) markerData : null);
        return bundle;
    }

    protected void initMap() {
        // Removing the built-in tiles overlay leaves the map with tiles only from
        // tileOverlaysFolder, which syncTileOverlays fills from the selected layers.
        mapView.getOverlayManager().setTilesOverlay(null);
        mapView.setTilesScaledToDpi(true);
        mapView.setMultiTouchControls(true);

        // Overlays are drawn in list order, so the order of adds sets the stacking: layer tiles
        // lowest, then features, routes, drawings, search results, user places, tracking, tracking
        // history, markers, the scale bar, the location icon and finally the event overlay.
        tileOverlaysFolder = new FolderOverlay();
        mapView.getOverlays().add(tileOverlaysFolder);

        featuresFolder = new FolderOverlay();
        mapView.getOverlays().add(featuresFolder);

        routingFolder = new FolderOverlay();
        mapView.getOverlays().add(routingFolder);

        drawingFolder = new FolderOverlay();
        mapView.getOverlays().add(drawingFolder);

        searchFolder = new FolderOverlay();
        mapView.getOverlays().add(searchFolder);

        userPlacesFolder = new FolderOverlay();
        mapView.getOverlays().add(userPlacesFolder);

        trackingFolder = new FolderOverlay();
        mapView.getOverlays().add(trackingFolder);

        trackingHistoryFolder = new FolderOverlay();
        mapView.getOverlays().add(trackingHistoryFolder);

        markersFolder = new FolderOverlay();
        mapView.getOverlays().add(markersFolder);

        scaleBarOverlay = new ScaleBarOverlay(mapView);
        scaleBarOverlay.setAlignBottom(true);
        scaleBarOverlay.setEnableAdjustLength(true);
        if (getContext() != null) {
            // Line width is set only with a context; without one the scale bar keeps its default
            // width.
            scaleBarOverlay.setLineWidth(com.garmeria.esupcommon.Utils.dip2pix(getContext(), 1));
        }
        mapView.getOverlays().add(scaleBarOverlay);

        locationNewOverlay = createMyLocationOverlay();

        mapView.getOverlays().add(locationNewOverlay);

        eventsOverlay = new MapEventsOverlay(new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                // Single taps fall through unhandled, so only a long press selects a location.
                return false;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                onLocationSelected(p);
                // Returning false leaves the long press unconsumed, so other overlays can still
                // see it.
                return false;
            }
        });
        mapView.getOverlays().add(eventsOverlay);
        mapView.setMapListener(new DelayedMapListener(new MapListener() {
            // Reports the centre to every registered callback in (longitude, latitude, zoom)
            // order, with zoom cast to int.
            void publish() {
                if (callbacks != null) {
                    double[] latLonZoom = getCurrentLatLonZoom();
                    for (MapCommon.Callbacks callback : callbacks) {
                        callback.onLocationChanged(latLonZoom[1], latLonZoom[0], (int) latLonZoom[2]);
                    }
                }
            }

            @Override
            public boolean onScroll(ScrollEvent event) {
                publish();
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                publish();
                return false;
            }
        }, 500L));
    }

    protected MyLocationNewOverlay createMyLocationOverlay() {
        // The provider must stay a CustomLocationProvider, because onResume, onPause and
        // getCurrentLocation cast back to that type.
        MyLocationNewOverlay locationNewOverlay = new MyLocationNewOverlay(new CustomLocationProvider(), mapView);
        locationNewOverlay.setDrawAccuracyEnabled(false);
        //noinspection deprecation
        locationNewOverlay.setDirectionArrow(((BitmapDrawable) mapView.getContext().getResources().getDrawable(org.osmdroid.library.R.drawable.person)).getBitmap(), ((BitmapDrawable) mapView.getContext().getResources().getDrawable(org.osmdroid.library.R.drawable.person)).getBitmap());
        // Enabling the overlay starts the provider through startLocationProvider, which gets the
        // LocationManager that startUpdates needs.
        locationNewOverlay.enableMyLocation();
        return locationNewOverlay;
    }

    protected void loadProfile() {
        // The task runs on the shared thread pool and its error is ignored; a failed load reaches
        // onProfileLoaded as a null profile, which keeps the configured defaults.
        new GetMapProfileTask(cookie, user, getPermissions(), (profile, error) -> onProfileLoaded(profile)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void syncTileOverlays(List<MapLayerNode> layers) {
        // Rebuilt in two passes so every base map sits below every other layer, with list order
        // kept inside each group. Example: [roads, satellite(base), parcels] ends up as satellite,
        // roads, parcels.
        if (tileOverlaysFolder.getItems() != null) {
            tileOverlaysFolder.getItems().clear();
        }
        for (MapLayerNode layerNode : layers) {
            if (layerNode.isBaseMap()) {
                tileOverlaysFolder.add(Utils.createMapTileOverlay(mapView, layerNode));
            }
        }
        for (MapLayerNode layerNode : layers) {
            if (!layerNode.isBaseMap()) {
                tileOverlaysFolder.add(Utils.createMapTileOverlay(mapView, layerNode));
            }
        }
        mapView.postInvalidate();
    }

    protected Marker createMarker(GeoPoint position, Drawable icon) {
        // Every marker made here also becomes the last marked position, which addLastLocation and
        // getLastLatLon read back.
        lastLatLon = new double[]{position.getLatitude(), position.getLongitude()};
        return Utils.createPoint(mapView, position, markerClickListener, icon);
    }

    protected Marker createMarker(GeoPoint position) {
        return createMarker(position, null);
    }

    protected Overlay createShape(String wkt) {
        // The WKT is parsed here only to record a point's position as [lat, lon] (JTS y then x); a
        // parse failure is ignored, and the overlay is still built by Utils, which may return
        // null.
        try {
            Geometry geometry = new WKTReader().read(wkt);
            if (geometry.getGeometryType().equals("Point")) {
                lastLatLon = new double[]{geometry.getCoordinate().y, geometry.getCoordinate().x};
            }
        } catch (Exception ignored) {

        }
        return Utils.createOverlayFromWKT(mapView, wkt, markerClickListener);
    }

    protected void clearMarker(Marker marker) {
        // A marker added straight to the map is removed directly. Otherwise the top-level folders
        // are searched and the marker is removed from the first one that holds it; nested folders
        // are not searched.
        if (!mapView.getOverlays().contains(marker)) {
            for (Overlay overlay : mapView.getOverlays()) {
                if (overlay instanceof FolderOverlay) {
                    if (((FolderOverlay) overlay).getItems().contains(marker)) {
                        ((FolderOverlay) overlay).remove(marker);
                        mapView.postInvalidate();
                        break;
                    }
                }
            }
        } else {
            mapView.getOverlays().remove(marker);
            mapView.postInvalidate();
        }
    }

    protected void showSearch() {
        MapCommon.showSearch(this, this, new SearchFragment.SearchListener() {
            @Override
            public void onClose() {
                getSheetBehavior().setState(BottomSheetBehavior.STATE_HIDDEN);
            }

            @Override
            public void onItemClick(ClsElastic.ClsA result) {
                // Picking a result first resets the map, so only the chosen result is shown.
                resetMap();
                if (result != null) {
                    String wkt = result.getWKT();
                    ClsElastic.Coordinates p = result.getP();
                    // The centroid of the WKT is preferred, and the result's own coordinates are
                    // the fallback; the shape is drawn only when the WKT yields an overlay, while
                    // the marker is always placed when a point is known.
                    GeoPoint point = Utils.getCentroid(wkt);
                    if (point == null && p != null) {
                        point = new GeoPoint(p.getLat(), p.getLon());
                    }
                    if (point != null) {
                        Overlay shape = Utils.createOverlayFromWKT(mapView, wkt, null);
                        if (shape != null) {
                            searchFolder.add(shape);
                        }
                        searchFolder.add(createMarker(point));
                        mapView.postInvalidate();
                        mapView.getController().animateTo(point);
                    } else {
                        // Shown when neither the WKT nor the coordinates give a position.
                        ToastEx.show(getContext(), "عدم جانمایی");
                    }
                }
            }
        });
    }

    protected void showUserPlaces() {
        MapCommon.showUserPlaces(this, this, user, new UserPlacesFragment.UserPlacesListener() {
            @Override
            public void onClose() {
                MapCommon.drawerSwitch(MapFragment.this, Gravity.START, false);
            }

            @Override
            public void onItemClick(UserPlace place) {
                resetMap();
                if (place != null) {
                    // As with search, the map is reset first so only the chosen place is shown; a
                    // place whose WKT yields no overlay leaves the map empty without a message.
                    Overlay shape = createShape(place.getWKT());
                    if (shape != null) {
                        MapCommon.drawerSwitch(MapFragment.this, Gravity.START, false);
                        userPlacesFolder.add(shape);
                        MapCommon.drawerSwitch(MapFragment.this, Gravity.START, false);
                        mapView.postInvalidate();
                        mapView.getController().animateTo(Utils.getCentroid(place.getWKT()));
                    }
                }
            }

            @Override
            public void onAddNewPlace() {
                MapCommon.startAddingUserPlace(MapFragment.this);
            }

            @Override
            public void onRefresh() {
                resetMap();
            }
        });
    }

    protected void showMyLocation() {
        // With no fix yet the button does nothing.
        if (locationNewOverlay.getMyLocation() != null) {
            mapView.getController().animateTo(locationNewOverlay.getMyLocation());
        }
    }

    protected void showLayers() {
        MapCommon.drawerSwitch(this, Gravity.END, true);
    }

    protected void showMeasure() {
        MapCommon.startMeasuring(this);
    }

    protected void showGotoXY() {
        MapCommon.showGotoXY(this, this);
    }

    protected void showLayerOptions(MapLayerNode layerNode) {
        MapCommon.showLayerOptions(MapFragment.this, this, layerNode);
    }

    protected void showChanges() {
        MapCommon.showChanges(this, this);
    }

    protected void showTracking() {
        MapCommon.showTracking(this, this, new TrackingFragment.TrackingListener() {
            @Override
            public void onClose() {
                MapCommon.drawerSwitch(MapFragment.this, Gravity.START, false);
            }

            @Override
            public void onItemClick(TrackingLocation trackingLocation) {
                // Every item in trackingFolder is added by onShowLocations as a Marker whose
                // related object is the JSON of its TrackingLocation; the casts here depend on
                // that. Matching is by locationId, and a null id never matches.
                Gson gson = GsonUtil.createGson();
                boolean found = false;
                for (Overlay overlay : trackingFolder.getItems()) {
                    Marker marker = (Marker) overlay;
                    TrackingLocation location = gson.fromJson((String) marker.getRelatedObject(), TrackingLocation.class);
                    if (location.getLocationId() != null && location.getLocationId().equals(trackingLocation.getLocationId())) {
                        mapView.getController().animateTo(marker.getPosition());
                        MapCommon.drawerSwitch(MapFragment.this, Gravity.START, false);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    ToastEx.show(getContext(), "اطلاعات موقعیت مکانی وجود ندارد");
                }
            }

            @Override
            public void onShowLocations(List<TrackingLocation> trackingLocations, List<Drawable> markers) {
                // Replaces all tracking markers. When there are as many icons as locations, each
                // location takes the icon at its own index; otherwise every marker uses the first
                // icon, and with no icons the default marker is used. Example: 3 locations with 1
                // icon all share that icon.
                if (trackingFolder != null && trackingFolder.getItems() != null) {
                    trackingFolder.getItems().clear();
                    if (trackingLocations != null) {
                        for (TrackingLocation trackingLocation : trackingLocations) {
                            try {
                                double lat = trackingLocation.getLat();
                                double lng = trackingLocation.getLng();
                                // Locations with NaN coordinates are skipped, and a failure on one
                                // location is logged without stopping the others.
                                if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
                                    Drawable drawable = null;
                                    if (markers != null) {
                                        if (trackingLocations.size() == markers.size()) {
                                            // indexOf compares with equals, so a location equal to
                                            // an earlier one takes that earlier entry's icon.
                                            drawable = markers.get(trackingLocations.indexOf(trackingLocation));
                                        } else if (markers.size() > 0) {
                                            drawable = markers.get(0);
                                        }
                                    }
                                    Marker marker = createMarker(new GeoPoint(lat, lng), drawable);
                                    // The location's JSON travels with the marker, for onItemClick
                                    // above and for the location panel opened by a marker tap.
                                    marker.setRelatedObject(GsonUtil.createGson().toJson(trackingLocation));
                                    trackingFolder.add(marker);
                                }
                            } catch (Exception e) {
                                Logger.log(e);
                            }
                        }
                    }
                }
                // invalidate, unlike postInvalidate, must run on the UI thread.
                mapView.invalidate();
            }

            @Override
            public void onShowLocations(List<TrackingLocation> trackingLocations, String[] iconIds) {

            }

            @Override
            public void onHistoryRequested(TrackingLocation trackingLocation) {
                showTrackingHistory(trackingLocation);
            }

            @Override
            public void onHistoryPathRequested(TrackingLocation trackingLocation) {
                showTrackingPathHistory(trackingLocation);
            }

            @Override
            public void onDistanceChart() {
                showTrackingChart();
            }
        });
    }

    protected void showTrackingHistory(TrackingLocation trackingLocation) {
        MapCommon.showTrackingHistory(this, this, trackingLocation, new TrackingHistoryFragment.Listener() {
            @Override
            public void onClose() {
                getSheetBehavior().setState(BottomSheetBehavior.STATE_HIDDEN);
            }

            @Override
            public void onHistoryLoaded(List<TrackingLocation> trackingLocations) {
                // The map centres on the first point, but a line is drawn only with at least two
                // points, because one point makes no segment; the line is added beside any history
                // already shown.
                if (getContext() != null && trackingLocations != null) {
                    List<GeoPoint> points = new ArrayList<>();
                    for (TrackingLocation trackingLocation : trackingLocations) {
                        points.add(new GeoPoint(trackingLocation.getLat(), trackingLocation.getLng()));
                    }
                    if (points.size() > 0) {
                        mapView.getController().setCenter(points.get(0));
                    }
                    if (points.size() > 1) {
                        trackingHistoryFolder.add(Utils.createLineString(points, com.garmeria.esupcommon.Utils.dip2pix(getContext(), 2)));
                    }
                    mapView.postInvalidate();
                }
            }

            @Override
            public void onItemClick(TrackingLocation trackingLocation) {
                if (trackingLocation != null) {
                    GeoPoint geoPoint = new GeoPoint(trackingLocation.getLat(), trackingLocation.getLng());
                    markersFolder.add(createMarker(geoPoint));
                    mapView.getController().setCenter(geoPoint);
                    mapView.postInvalidate();
                }
            }
        });
    }

    protected void showTrackingPathHistory(TrackingLocation trackingLocation) {
        MapCommon.showTrackingPathHistory(this, this, trackingLocation, new TrackingHistoryPathFragment.Listener() {
            @Override
            public void onClose() {
                getSheetBehavior().setState(BottomSheetBehavior.STATE_HIDDEN);
            }

            @Override
            public void onHistoryPathLoaded(List<TrackingPath> trackingPaths) {
                // The map centres on the first vertex of the first polyline; an empty polyline
                // makes get(0) throw, which is logged, and the other polylines are then not added.
                if (trackingPaths != null && trackingPaths.size() != 0) {
                    try {
                        List<Polyline> polylines = Utils.createTrackingPathPolyLines(mapView, trackingPaths, false);
                        if (polylines.size() > 0) {
                            mapView.getController().setCenter(polylines.get(0).getPoints().get(0));
                        }
                        for (Polyline polyline : polylines) {
                            trackingHistoryFolder.add(polyline);
                        }
                        mapView.postInvalidate();
                    } catch (Exception e) {
                        Logger.log(e);
                    }
                }
            }

            @Override
            public void onItemClick(List<TrackingPath> trackingPaths) {
                // The previously selected path, kept in trackingPolylines, is removed before the
                // new selection is drawn, so only one selection is shown at a time while the
                // loaded history stays.
                if (trackingPolylines != null) {
                    for (Polyline polyline : trackingPolylines) {
                        trackingHistoryFolder.remove(polyline);
                    }
                }
                try {
                    trackingPolylines = Utils.createTrackingPathPolyLines(mapView, trackingPaths, true);
                    if (trackingPolylines.size() > 0) {
                        mapView.getController().setCenter(trackingPolylines.get(0).getPoints().get(0));
                    }
                    for (Polyline polyline : trackingPolylines) {
                        trackingHistoryFolder.add(polyline);
                    }
                    mapView.postInvalidate();
                } catch (Exception e) {
                    Logger.log(e);
                }
            }
        });
    }

    protected void showTrackingChart() {
        MapCommon.showTrackingChart(this, this);
    }

    protected GeoPoint getCurrentLocation() {
        // Reads the provider's last recorded fix, which startUpdates may have seeded from a cached
        // location, instead of the position the overlay shows.
        Location location = ((CustomLocationProvider) locationNewOverlay.getMyLocationProvider()).getCurrentLocation();
        if (location != null) {
            return new GeoPoint(location.getLatitude(), location.getLongitude());
        }
        return null;
    }

    protected void showRouting(GeoPoint point) {
        GeoPoint origin = getCurrentLocation();
        // Without a fix an error toast is shown and no routing panel opens.
        if (origin == null) {
            ToastEx.show(getContext(), "خطا در تشخیص موقعیت کنونی");
        } else {
            Bundle bundle = new Bundle();
            // Both end points are passed to the panel as Gson JSON of GeoPoint.
            bundle.putString("arg.route.origin", new Gson().toJson(origin));
            bundle.putString("arg.route.destination", new Gson().toJson(point));
            // A new panel is created for each request and replaces whatever the left drawer holds.
            routingFragment = new RoutingFragment();
            routingFragment.setArguments(bundle);
            routingFragment.setRoutingListener(new RoutingFragment.RoutingListener() {
                @Override
                public void onClose() {
                    MapCommon.drawerSwitch(MapFragment.this, Gravity.START, false);
                }

                @Override
                public void onRouteResult(List<GeoPoint> points) {
                    if (getContext() != null) {
                        if (points != null) {
                            Polyline polyline = Utils.createLineString(points, com.garmeria.esupcommon.Utils.dip2pix(getContext(), 2));
                            // Tapping the route reopens the left drawer, which holds the routing
                            // panel; returning false leaves the tap unconsumed.
                            polyline.setOnClickListener((line, mapView, eventPos) -> {
                                MapCommon.drawerSwitch(MapFragment.this, Gravity.START, true);
                                return false;
                            });
                            routingFolder.add(polyline);
                            mapView.postInvalidate();
                        } else {
                            ToastEx.show(getContext(), "خطا در مسیریابی");
                        }
                    }
                }

                @Override
                public void onSelectLocation() {
                    MapCommon.drawerSwitch(MapFragment.this, Gravity.START, false);
                    // Selection mode makes the next long press go to
                    // routingFragment.onLocationSelected, after which onLocationSelected switches
                    // back to Normal.
                    setMapMode(MapCommon.MapMode.Selection);
                    ToastEx.show(getContext(), "لطفا نقطه شروع را انتخاب کنید");
                }
            });

            getChildFragmentManager().beginTransaction().replace(R.id.drawer_left_container, routingFragment).commit();
        }
    }

    protected void addCurrentLocation() {
        if (locationNewOverlay != null) {
            GeoPoint location = locationNewOverlay.getMyLocation();
            if (location != null) {
                // The current fix is treated exactly like a long press at that spot, so its effect
                // depends on the current map mode.
                onLocationSelected(location);
            }
        }
    }

    protected void addLastLocation() {
        double[] latLon = getLastLatLon();
        if (latLon != null) {
            // Replays the last marked position, [lat, lon], through onLocationSelected; since
            // createMarker updates that position, repeated use keeps the same point.
            onLocationSelected(new GeoPoint(latLon[0], latLon[1]));
        }
    }

    protected void saveDrawing() {
        MapCommon.saveDrawing(this, this);
    }

    protected void clearDrawing() {
        drawingFolder.getItems().clear();
        layerEditingPoints.clear();
        mapView.postInvalidate();
    }

    protected void addEditingGeometry() {
        if (getContext() != null) {
            switch (getGeometryType()) {
                case Point:
                    // Point draws only the first vertex and throws on an empty list; callers add a
                    // point before calling. Lines and polygons are drawn from the whole list, and
                    // Unknown draws nothing.
                    drawingFolder.add(createMarker(layerEditingPoints.get(0)));
                    break;
                case LineString:
                    drawingFolder.add(Utils.createLineString(layerEditingPoints, com.garmeria.esupcommon.Utils.dip2pix(getContext(), 2)));
                    break;
                case Polygon:
                    drawingFolder.add(Utils.createPolygon(layerEditingPoints, com.garmeria.esupcommon.Utils.dip2pix(getContext(), 2)));
                    break;
                default:
                    break;
            }
        }
    }

    protected void identify(Geometry geometry) {
        MapCommon.identify(this, this, geometry);
    }

    protected void buffer() {
        // The buffer's outline becomes the new edited geometry: earlier drawings are cleared, the
        // type is set to Polygon and the vertices are replaced, so saving afterwards stores the
        // buffer.
        MapCommon.buffer(this, this, coordinates -> {
            drawingFolder.getItems().clear();
            setGeometryType(MapCommon.GeometryType.Polygon);
            layerEditingPoints = Utils.coordinates2GeoPoints(coordinates.toArray(new Coordinate[0]));
            if (getContext() != null) {
                drawingFolder.add(Utils.createPolygon(layerEditingPoints, com.garmeria.esupcommon.Utils.dip2pix(getContext(), 2)));
            }
            mapView.postInvalidate();
        });
    }

    protected void select() {
        // Only onLocationSelected in Drawing mode uses up this flag; in other modes it stays set
        // until then.
        isIdentifying = true;
    }

    protected void measure() {
        MapCommon.measure(this, this);
    }

    protected void clearLayerCache(MapLayerNode layerNode) {
        if (getContext() != null) {
            // Each tile overlay is checked against the layer's tile source name. On a match, the
            // stored tiles for that source are purged from the SQLite cache and the in-memory
            // tiles are cleared, so the layer is fetched again on the next draw.
            for (Overlay overlay : tileOverlaysFolder.getItems()) {
                MapTileProviderBase tileProvider = ((CustomTilesOverlay) overlay).getTileProvider();
                String tileSource = Utils.getTileSourceName(getContext(), layerNode);
                if (tileProvider.getTileSource().name().equals(tileSource)) {
                    ((SqlTileWriter) tileProvider.getTileWriter()).purgeCache(tileSource);
                    tileProvider.clearTileCache();
                }
            }
            mapView.postInvalidate();
        }
    }

    @Override
    public View.OnCreateContextMenuListener getFeaturesContextMenu() {
        return null;
    }

    @Override
    public boolean isVersioningEnabled() {
        return false;
    }

    /**
     * Feeds the location overlay from Android's LocationManager and keeps its own latest fix for
     * routing. startLocationProvider must run before startUpdates can register, and the owning
     * fragment's onResume and onPause start and stop updates.
     */
    protected class CustomLocationProvider implements IMyLocationProvider, LocationListener {
        LocationManager locationManager;
        Location locationCurrent;
        IMyLocationConsumer myLocationConsumer;

        @Override
        public boolean startLocationProvider(IMyLocationConsumer myLocationConsumer) {
            // The consumer is stored even when there is no activity yet; in that case false is
            // returned and no manager is obtained.
            this.myLocationConsumer = myLocationConsumer;
            if (getActivity() == null) {
                return false;
            }
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            return true;
        }

        @Override
        public void stopLocationProvider() {
            // Updates are removed before the references are dropped, so the manager stops calling
            // this listener.
            stopUpdates();
            locationManager = null;
            myLocationConsumer = null;
        }

        @SuppressLint("MissingPermission")
        @Override
        public Location getLastKnownLocation() {
            // Only fine permission is checked here. The best enabled provider is chosen with a
            // default Criteria, and null is returned otherwise.
            if (getContext() != null && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                return locationManager.getLastKnownLocation(locationManager.getBestProvider(new Criteria(), true));
            } else {
                return null;
            }
        }

        @Override
        public void destroy() {

        }

        @Override
        public void onLocationChanged(Location location) {
            // Each fix is stored before it is forwarded, so getCurrentLocation reflects the newest
            // update even when no consumer is attached.
            this.locationCurrent = location;
            if (myLocationConsumer != null && this.locationCurrent != null) {
                Logger.log(this.locationCurrent.getProvider() + " " + this.locationCurrent.getAccuracy() + " " + this.locationCurrent.getLongitude() + " " + this.locationCurrent.getLatitude());
                myLocationConsumer.onLocationChanged(this.locationCurrent, this);
            }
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

        @SuppressLint("MissingPermission")
        void startUpdates() {
            // Registers with every enabled provider at a 1000 ms minimum interval and a 0.5 m
            // minimum distance, and seeds locationCurrent from each provider's cached fix; the
            // last provider in the list with a cached fix wins.
            if (getContext() == null) {
                return;
            }
            if (locationManager != null) {
                List<String> matchingProviders = locationManager.getProviders(true);
                for (String provider : matchingProviders) {
                    // Providers are skipped without fine permission, so coarse permission alone
                    // gives no updates here.
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        try {
                            locationManager.requestLocationUpdates(provider, 1000, 0.5f, this);
                            Location location = locationManager.getLastKnownLocation(provider);
                            if (location != null) {
                                locationCurrent = location;
                            }
                        } catch (Exception e) {
                            Logger.log(e);
                        }
                    }
                }
            }
        }

        void stopUpdates() {
            try {
                if (locationManager != null) {
                    // Removes this listener from every provider it was registered with; before
                    // startLocationProvider or after stopLocationProvider the manager is null and
                    // nothing happens.
                    locationManager.removeUpdates(this);
                }
            } catch (Exception e) {
                Logger.log(e);
            }
        }

        Location getCurrentLocation() {
            // May be null until a fix arrives or a cached one is found in startUpdates.
            return this.locationCurrent;
        }
    }
}
