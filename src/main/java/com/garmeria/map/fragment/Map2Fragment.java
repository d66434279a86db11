/*
 * Runs a Mapbox map screen with drawers, two toolbars and panels for layers, search, user places,
 * location info and tracking, handing most screen-level work to MapCommon and drawing on the map
 * itself. onCreateView reads cookie, user and permissions from the arguments and moves mapView
 * under a transparent click frame. init wires both toolbars and the layers panel; once layers
 * load, the fill, line, circle and symbol managers are built and onLayersLoaded adds the
 * long-click and camera-idle listeners. Taps and drag ends go through onLocationSelected, which
 * switches on the map mode and drawing mode. Vertices being edited are stored as draggable symbols
 * in layerEditingSymbols, and addEditingGeometry redraws the point, line or polygon from their
 * current positions.
 */
package com.garmeria.map.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.gson.reflect.TypeToken;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.plugins.annotation.CircleManager;
import com.mapbox.mapboxsdk.plugins.annotation.CircleOptions;
import com.mapbox.mapboxsdk.plugins.annotation.FillManager;
import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.mapbox.mapboxsdk.plugins.annotation.LineManager;
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions;
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener;
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolDragListener;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;
import com.mapbox.mapboxsdk.utils.ColorUtils;
import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.common.ToastEx;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.ClsElastic;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.esupcommon.contracts.TrackingPath;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.map.R;
import com.garmeria.map.Utils;
import com.garmeria.map.contract.MapLayerNode;
import com.garmeria.map.contract.MapService_GetLayerListResult;
import com.garmeria.map.contract.UserPlace;
import com.garmeria.map.contract.clsF;
import com.garmeria.map.fragment.tracking.TrackingChartFragment;
import com.garmeria.map.fragment.tracking.TrackingFragment;
import com.garmeria.map.fragment.tracking.TrackingHistoryFragment;
import com.garmeria.map.fragment.tracking.TrackingHistoryPathFragment;
import com.garmeria.map.task.GetLayerExtendFieldHeaderTask;
import com.garmeria.map.task.GetMapProfileTask;
import com.garmeria.map2.contracts.RasterLayer;
import com.garmeria.map2.fragments.BaseMapFragment;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.io.geojson.GeoJsonWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

/**
 * A simple {@link Fragment} subclass.
 */
public class Map2Fragment extends BaseMapFragment implements IMapFragment {

    /**
     * Read from the "arg.cookie" argument and passed to GetMapProfileTask when the profile loads.
     */
    protected Cookie cookie;
    protected User user;
    /**
     * Starts as an empty list and is replaced by whatever is parsed from "arg.permissions"; the
     * main toolbar setup and the profile task receive it.
     */
    protected List<Permission> permissions = new ArrayList<>();
    protected GetLayerExtendFieldHeaderTask layerHeaderTask;
    protected MapLayerNode layerOptionsNode;
    protected MapLayerNode layerEditingNode;
    /**
     * Set by the edit toolbar, setEditingGeometry, buffer and resetMap; it stays null until one of
     * them runs. addEditingGeometry and the Drawing branch of onLocationSelected choose how to
     * draw from it.
     */
    protected MapCommon.GeometryType geometryType;
    /**
     * onLocationSelected handles the Normal, Selection and Drawing values; Selection falls back to
     * Normal after one selection.
     */
    protected MapCommon.MapMode mapMode = MapCommon.MapMode.Normal;
    protected MapCommon.MapDrawingMode mapDrawingMode = MapCommon.MapDrawingMode.Unknown;
    /**
     * Created on the first addCallback; every entry is told the camera position each time the
     * camera goes idle.
     */
    protected List<MapCommon.Callbacks> callbacks;
    /**
     * Holds {latitude, longitude} of the last symbol placed or the last point annotation drawn;
     * the edit toolbar's "last" action selects it again.
     */
    protected double[] lastLatLon;

    /**
     * Receives the transparent click frame and the map view, each inserted at index 0 in
     * onCreateView.
     */
    protected FrameLayout rootView;
    protected DrawerLayout drawerLayout;
    protected BottomSheetBehavior sheetBehavior;
    protected NavigationView drawerLeft;
    protected NavigationView drawerRight;
    protected ImageView buttonBack;
    protected Toolbar toolbarMain;
    protected Toolbar toolbarEdit;

    protected LayersFragment layersFragment;
    protected SearchFragment searchFragment;
    protected TrackingFragment trackingFragment;
    protected UserPlacesFragment userPlacesFragment;
    protected TrackingHistoryFragment trackingHistoryFragment;
    protected TrackingHistoryPathFragment trackingHistoryPathFragment;
    protected TrackingChartFragment trackingChartFragment;
    protected GotoXYFragment gotoXYFragment;
    protected RoutingFragment routingFragment;
    protected MapDialogFragment layerOptionsFragment;

    /**
     * Exposed only through the IMapFragment getter and setter; nothing in this class reads it.
     */
    protected boolean initialized;
    protected boolean permissionsGranted;
    /**
     * Set by select() and cleared by the next selection in Drawing mode, which identifies features
     * inside a buffer around that point instead of adding a vertex.
     */
    protected boolean isIdentifying;
    /**
     * True from drag start to drag finish; while it is set, onLocationSelected ignores every
     * selection.
     */
    protected boolean isSymbolDragging;

    /**
     * Vertices of the geometry being edited, in the order they were added; their live positions
     * are what getLayerEditingPoints returns, so dragging a vertex symbol changes the geometry.
     */
    protected List<Symbol> layerEditingSymbols = new ArrayList<>();
    /**
     * Maps a symbol to the text passed to the location info panel (a tracking location's JSON, for
     * example); created together with the managers once the style exists.
     */
    protected Map<Symbol, String> symbolTags;
    protected SymbolManager symbolManager;
    protected CircleManager circleManager;
    protected LineManager lineManager;
    protected FillManager fillManager;
    /**
     * The symbol being dragged: clearSymbols skips it, and onLocationSelected redraws without
     * adding a new vertex while it is set.
     */
    protected Symbol draggingSymbol;
    /**
     * Lines drawn for the last tracking path item clicked; they are deleted before the next click
     * draws new ones.
     */
    protected List<Line> trackingPolylines;

    /**
     * Android recreates fragments through a public no-argument constructor, so all input comes
     * from the arguments Bundle read in onCreateView.
     */
    public Map2Fragment() {
        // Required empty public constructor
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base call's returned view is not used; this method returns drawerLayout as the
        // fragment's root.
        super.onCreateView(inflater, container, savedInstanceState);

        //Setting Arguments
        Bundle arguments = getArguments();
        // Without an arguments Bundle, cookie and user stay null and permissions stays the empty
        // list.
        if (arguments != null) {
            setCookie(HttpUtil.deserializeCookie(arguments.getString("arg.cookie")));
            setUser(GsonUtil.createGson().fromJson(arguments.getString("arg.user"), User.class));
            setPermissions(GsonUtil.createGson().fromJson(arguments.getString("arg.permissions"), new TypeToken<List<Permission>>() {
            }.getType()));
        }

        // The id list is derived from the user, so it must be set after the "arg.user" argument
        // has been read.
        setApiRoot(EsupFactory.getConfigString("setting.root.map"));
        setIdList(MapCommon.getIds(getUser()));

        // The lines below use rootView and drawerLayout, which this method does not assign before
        // this call.
        MapCommon.onCreateView(this, this, inflater, container);

        //Click Layer (put transparent frame)
        FrameLayout mapClick = new FrameLayout(inflater.getContext());
        mapClick.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mapClick.setBackgroundColor(Color.TRANSPARENT);

        // Index 0 places the frame at the back of rootView for now; the map view inserted next
        // goes behind it.
        rootView.addView(mapClick, 0);

        //Change mapView Parent
        ViewGroup mapParent = (ViewGroup) mapView.getParent();
        mapParent.removeView(mapView);
        // Added at index 0, mapView becomes rootView's bottom child, with the transparent frame
        // (now index 1) drawn over it.
        rootView.addView(mapView, 0);

        return drawerLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The base class handles the result first; MapCommon then reacts to the outcome.
        MapCommon.onRequestPermissionsResult(this, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MapCommon.onResume(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MapCommon.onDetach(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Each manager exists only if the style was loaded when layers finished loading, so each
        // one is checked for null before it is destroyed.
        if (symbolManager != null)
            symbolManager.onDestroy();

        if (circleManager != null)
            circleManager.onDestroy();

        if (lineManager != null)
            lineManager.onDestroy();

        if (fillManager != null)
            fillManager.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // MapCommon handles the result after the base fragment has seen it.
        MapCommon.onActivityResult(this, requestCode, resultCode, data);
    }

    // IMapFragment Implementation
    @Override
    public void init() {
        // Sets up both toolbars, the back button and the layers panel. In each toolbar handler,
        // true marks the item as handled and unknown ids return false.
        MapCommon.initToolbarMain(this, this, getPermissions(), item -> {
            int id = item.getItemId();
            if (id == R.id.search) {
                showSearch();
                return true;
            } else if (id == R.id.my_places) {
                showUserPlaces();
                return true;
            } else if (id == R.id.clear) {
                resetMap();
                return true;
            } else if (id == R.id.my_location) {
                showMyLocation();
                return true;
            } else if (id == R.id.layers) {
                showLayers();
                return true;
            } else if (id == R.id.measure) {
                showMeasure();
                return true;
            } else if (id == R.id.gotoxy) {
                showGotoXY();
                return true;
            } else if (id == R.id.tracking) {
                showTracking();
                return true;
            } else if (id == R.id.changes) {
                showChanges();
                return true;
            }
            return false;
        });

        // Choosing point, line or polygon only changes geometryType; vertices already placed are
        // redrawn with the new type at the next selection.
        MapCommon.initToolbarEdit(this, item -> {
            int id = item.getItemId();
            if (id == R.id.end) { //Clear drawing
                clearDrawing();
                return true;
            } else if (id == R.id.point) { //Switch to Point mode
                geometryType = MapCommon.GeometryType.Point;
                return true;
            } else if (id == R.id.line) { //Switch to Line mode
                geometryType = MapCommon.GeometryType.LineString;
                return true;
            } else if (id == R.id.polygon) { //Switch to Polygon mode
                geometryType = MapCommon.GeometryType.Polygon;
                return true;
            } else if (id == R.id.save) { //Save edited or new geometry
                saveDrawing();
                return true;
            } else if (id == R.id.gps) {
                addCurrentLocation();
                return true;
            } else if (id == R.id.last) {
                addLastLocation();
                return true;
            } else if (id == R.id.identify) {
                // Passing null tells MapCommon there is no buffer geometry; the buffered call
                // comes from onLocationSelected after select().
                identify(null); //Bcz it's not from buffer!
                return true;
            } else if (id == R.id.buffer) {
                buffer();
                return true;
            } else if (id == R.id.select) {
                select();
                return true;
            } else if (id == R.id.measure) {
                measure();
                return true;
            }
            return false;
        });

        MapCommon.initButtonBack(this);

        // When loading completes, the layers are stored as JSON, the annotation managers are
        // built, and onLayersLoaded runs.
        MapCommon.initLayersFragment(this, this, new LayersFragment.LayersListener() {
            @Override
            public void onLoadingCompleted(List<MapService_GetLayerListResult> layers) {
                //Set Layers
                HashMap<Integer, JSONObject> jsonList = new HashMap<>();
                for (MapService_GetLayerListResult layer : layers) {
                    try {
                        JSONObject layerJson = new JSONObject(GsonUtil.createGson().toJson(layer));
                        jsonList.put(layer.getID(), layerJson);
                    } catch (Exception ex) {
                        Logger.log(ex);
                    }
                }
                setLayers(jsonList);

                // The managers need a loaded style, so none are created if the style is null;
                // onLayersLoaded still runs in that case.
                getMapAsync(mapboxMap -> {
                    Style style = map.getStyle();
                    if (style != null) {
                        //Init Managers
                        fillManager = new FillManager(mapView, map, style);
                        lineManager = new LineManager(mapView, map, style);
                        circleManager = new CircleManager(mapView, map, style);
                        symbolManager = new SymbolManager(mapView, map, style);
                        // Markers stay visible even where their icons overlap.
                        symbolManager.setIconAllowOverlap(true);

                        //Set Click and Drag Listeners
                        symbolManager.addClickListener((OnSymbolClickListener) clickedSymbol -> Map2Fragment.this.onSymbolClick(clickedSymbol));

                        symbolManager.addDragListener(new OnSymbolDragListener() {
                            @Override
                            public void onAnnotationDragStarted(Symbol draggedSymbol) {
                                // Recording the dragged symbol here lets clearSymbols keep it
                                // while redraws happen during the drag.
                                Map2Fragment.this.isSymbolDragging = true;
                                Map2Fragment.this.draggingSymbol = draggedSymbol;
                            }

                            @Override
                            public void onAnnotationDrag(Symbol draggedSymbol) {
                            }

                            @Override
                            public void onAnnotationDragFinished(Symbol draggedSymbol) {
                                // The flag is cleared before onLocationSelected so the drop is not
                                // ignored. draggingSymbol is reset only afterwards, so during that
                                // call the dragged symbol survives clearing and no extra vertex is
                                // added in drawing modes.
                                Map2Fragment.this.isSymbolDragging = false;
                                Map2Fragment.this.onLocationSelected(new LatLng(draggedSymbol.getLatLng()));
                                Map2Fragment.this.draggingSymbol = null;
                            }
                        });

                        // addSymbol, removeSymbol and showLocationInfo use this map, so they
                        // depend on this block having run.
                        symbolTags = new HashMap<>();
                    }
                    Map2Fragment.this.onLayersLoaded();
                });
            }

            @Override
            public void onRefresh(List<MapLayerNode> layerNodes) {
                // Raster layers are rebuilt from the full node list on every refresh.
                Map2Fragment.this.syncTileOverlays(layerNodes);
            }

            @Override
            public void onEdit(MapLayerNode layerNode) {
                // MapCommon starts editing this layer through this fragment.
                MapCommon.startEditing(Map2Fragment.this, Map2Fragment.this, layerNode);
            }

            @Override
            public void onOptions(MapLayerNode layerNode) {
                Map2Fragment.this.showLayerOptions(layerNode);
            }

            // Clearing the cache does nothing in this class.
            @Override
            public void onClearCache(MapLayerNode layerNode) {
            }

            @Override
            public void onClose() {
                // The layers panel lives in the end drawer, which is closed here.
                MapCommon.drawerSwitch(Map2Fragment.this, GravityCompat.END, false);
            }
        });
    }

    /**
     * Resets bearing and tilt, clears all annotations and editing state, and returns to Normal
     * mode. The camera update sets only bearing and tilt.
     */
    @Override
    public void resetMap() {
        //Reset Map Camera
        if (map != null)
            map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().bearing(0).tilt(0).build()));

        //Clear All Layers and Initialize
        clearAll();

        // Hides the edit toolbar and resets the geometry type, editing layer, vertices and both
        // modes to their starting values.
        getToolbarEdit().setVisibility(View.GONE);
        geometryType = MapCommon.GeometryType.Unknown;
        setLayerEditingNode(null);
        clearLayerEditingPoints();
        setMapMode(MapCommon.MapMode.Normal);
        setMapDrawingMode(MapCommon.MapDrawingMode.Unknown);

        refreshMap();
    }

    @Override
    public void refreshMap() {
        // Only posts a redraw of mapView; annotations are not rebuilt.
        mapView.postInvalidate();
    }

    @Override
    public void showFeature(clsF feature) {
        // A feature needs non-empty WKT to be drawn and centred; otherwise a fixed message is
        // shown.
        if (feature != null && !TextUtils.isEmpty(feature.getWkt())) {
            addAnnotation(feature.getWkt());
            animateTo(feature.getWkt());
        } else
            ToastEx.show(getContext(), "\u0639\u0627\u0631\u0636\u0647 \u0646\u0627\u0645\u0648\u062c\u0648\u062f");
    }

    @Override
    public double[] getCurrentLatLonZoom() {
        // Returns {latitude, longitude, zoom} of the camera target; map must be non-null.
        return new double[]{map.getCameraPosition().target.getLatitude(), map.getCameraPosition().target.getLongitude(), map.getCameraPosition().zoom};
    }

    @Override
    public void addAnnotation(String wkt) {
        // Null or empty WKT is ignored. WKT that cannot be parsed is logged and reported as an
        // invalid geometry.
        if (!TextUtils.isEmpty(wkt)) {
            try {
                addAnnotation(new WKTReader().read(wkt));
            } catch (Exception ex) {
                Logger.log(ex);
                ToastEx.show(getContext(), R.string.invalid_geometry);
            }
        }
    }

    @Override
    public void animateTo(String wkt) {
        // JTS coordinates hold longitude in x and latitude in y, so the centroid is passed as (x,
        // y). Nothing happens when no centroid is found.
        Coordinate coordinate = Utils.getCentroidCoordinate(wkt);
        if (coordinate != null)
            animateTo(coordinate.x, coordinate.y);
    }

    @Override
    public void moveTo(Double lon, Double lat, Double zoom) {
        // Each argument may be null: zoom is set only when given, and the target only when both
        // lon and lat are given. The camera jumps without animation.
        if (map != null) {
            CameraPosition.Builder camera = new CameraPosition.Builder();
            if (zoom != null)
                camera.zoom(zoom);
            if (lon != null && lat != null)
                camera.target(new LatLng(lat, lon));
            map.moveCamera(CameraUpdateFactory.newCameraPosition(camera.build()));
        }
    }

    @Override
    public Geometry getEditingGeometry() {
        // Builds an SRID 4326 geometry of the current type from the vertices' current positions,
        // converted to (longitude, latitude) coordinates.
        return MapCommon.getGeometry(4326, toCoordinates(getLayerEditingPoints()), getGeometryType());
    }

    @Override
    public void setEditingGeometry(Geometry geometry) {
        // The type comes from the geometry's type name. The old vertex symbols are removed, one
        // symbol is placed per coordinate, and the shape is redrawn.
        setGeometryType(Utils.getGeometryType(geometry.getGeometryType()));
        setLayerEditingPoints(toLatLngs(geometry.getCoordinates()));
        addEditingGeometry();
    }

    @Override
    public double[] getLastLatLon() {
        // May be null until a symbol or point annotation has been placed.
        return lastLatLon;
    }

    @Override
    public double[] getUserLatLon() {
        // Requires fine or coarse location permission. If the location component is off,
        // showMyLocation switches it on, because it toggles and is called only while off. Returns
        // {latitude, longitude} of the last known fix, or null.
        if (map != null && getContext() != null &&
                (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

            if (!map.getLocationComponent().isLocationComponentEnabled())
                showMyLocation();

            Location location = map.getLocationComponent().getLastKnownLocation();
            if (location != null)
                return new double[]{location.getLatitude(), location.getLongitude()};
        }

        return null;
    }

    @Override
    public boolean getPermissionsGranted() {
        return permissionsGranted;
    }

    @Override
    public void setPermissionsGranted(boolean permissionsGranted) {
        this.permissionsGranted = permissionsGranted;
    }

    @Override
    public boolean getInitialized() {
        return initialized;
    }

    @Override
    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public FrameLayout getRootView() {
        return rootView;
    }

    public void setRootView(FrameLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    @Override
    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    @Override
    public BottomSheetBehavior getSheetBehavior() {
        return sheetBehavior;
    }

    @Override
    public void setSheetBehavior(BottomSheetBehavior sheetBehavior) {
        this.sheetBehavior = sheetBehavior;
    }

    @Override
    public NavigationView getDrawerRight() {
        return drawerRight;
    }

    @Override
    public void setDrawerRight(NavigationView drawerRight) {
        this.drawerRight = drawerRight;
    }

    @Override
    public NavigationView getDrawerLeft() {
        return drawerLeft;
    }

    @Override
    public void setDrawerLeft(NavigationView drawerLeft) {
        this.drawerLeft = drawerLeft;
    }

    @Override
    public ImageView getButtonBack() {
        return buttonBack;
    }

    @Override
    public void setButtonBack(ImageView buttonBack) {
        this.buttonBack = buttonBack;
    }

    public Toolbar getToolbarMain() {
        return toolbarMain;
    }

    public void setToolbarMain(Toolbar toolbarMain) {
        this.toolbarMain = toolbarMain;
    }

    public Toolbar getToolbarEdit() {
        return toolbarEdit;
    }

    public void setToolbarEdit(Toolbar toolbarEdit) {
        this.toolbarEdit = toolbarEdit;
    }

    @Override
    public MapDialogFragment getLayerOptionsFragment() {
        return layerOptionsFragment;
    }

    @Override
    public void setLayerOptionsFragment(MapDialogFragment layerOptionsFragment) {
        this.layerOptionsFragment = layerOptionsFragment;
    }

    public LayersFragment getLayersFragment() {
        return layersFragment;
    }

    public void setLayersFragment(LayersFragment layersFragment) {
        this.layersFragment = layersFragment;
    }

    public SearchFragment getSearchFragment() {
        return searchFragment;
    }

    public void setSearchFragment(SearchFragment searchFragment) {
        this.searchFragment = searchFragment;
    }

    public TrackingFragment getTrackingFragment() {
        return trackingFragment;
    }

    public void setTrackingFragment(TrackingFragment trackingFragment) {
        this.trackingFragment = trackingFragment;
    }

    public UserPlacesFragment getUserPlacesFragment() {
        return userPlacesFragment;
    }

    public void setUserPlacesFragment(UserPlacesFragment userPlacesFragment) {
        this.userPlacesFragment = userPlacesFragment;
    }

    public MapCommon.GeometryType getGeometryType() {
        return geometryType;
    }

    public void setGeometryType(MapCommon.GeometryType geometryType) {
        this.geometryType = geometryType;
    }

    public Cookie getCookie() {
        return cookie;
    }

    public void setCookie(Cookie cookie) {
        this.cookie = cookie;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<Permission> permissions) {
        this.permissions = permissions;
    }

    @Override
    public GetLayerExtendFieldHeaderTask getLayerHeaderTask() {
        return layerHeaderTask;
    }

    @Override
    public void setLayerHeaderTask(GetLayerExtendFieldHeaderTask layerHeaderTask) {
        this.layerHeaderTask = layerHeaderTask;
    }

    @Override
    public MapLayerNode getLayerOptionsNode() {
        return layerOptionsNode;
    }

    @Override
    public void setLayerOptionsNode(MapLayerNode layerOptionsNode) {
        this.layerOptionsNode = layerOptionsNode;
    }

    @Override
    public MapCommon.MapMode getMapMode() {
        return mapMode;
    }

    @Override
    public void setMapMode(MapCommon.MapMode mapMode) {
        this.mapMode = mapMode;
    }

    @Override
    public MapCommon.MapDrawingMode getMapDrawingMode() {
        return mapDrawingMode;
    }

    @Override
    public void setMapDrawingMode(MapCommon.MapDrawingMode mapDrawingMode) {
        this.mapDrawingMode = mapDrawingMode;
    }

    @Override
    public MapLayerNode getLayerEditingNode() {
        return layerEditingNode;
    }

    @Override
    public void setLayerEditingNode(MapLayerNode layerEditingNode) {
        this.layerEditingNode = layerEditingNode;
    }

    @Override
    public void addCallback(MapCommon.Callbacks callback) {
        // Callbacks are never removed, and adding the same one twice makes it run twice.
        if (callbacks == null)
            callbacks = new ArrayList<>();
        callbacks.add(callback);
    }

    @Override
    public TrackingHistoryFragment getTrackingHistoryFragment() {
        return trackingHistoryFragment;
    }

    @Override
    public void setTrackingHistoryFragment(TrackingHistoryFragment trackingHistoryFragment) {
        this.trackingHistoryFragment = trackingHistoryFragment;
    }

    @Override
    public TrackingHistoryPathFragment getTrackingHistoryPathFragment() {
        return trackingHistoryPathFragment;
    }

    @Override
    public void setTrackingHistoryPathFragment(TrackingHistoryPathFragment trackingHistoryPathFragment) {
        this.trackingHistoryPathFragment = trackingHistoryPathFragment;
    }

    @Override
    public TrackingChartFragment getTrackingChartFragment() {
        return trackingChartFragment;
    }

    @Override
    public void setTrackingChartFragment(TrackingChartFragment trackingChartFragment) {
        this.trackingChartFragment = trackingChartFragment;
    }

    @Override
    public GotoXYFragment getGotoXYFragment() {
        return gotoXYFragment;
    }

    @Override
    public void setGotoXYFragment(GotoXYFragment gotoXYFragment) {
        this.gotoXYFragment = gotoXYFragment;
    }

    /**
     * Does nothing in this class; the location panel's route action ends here.
     */
    protected void showRouting(LatLng latLng) {
    }

    protected void onSymbolClick(Symbol symbol) {
        // A tapped symbol opens the location info panel with its tag.
        showLocationInfo(symbol);
    }

    // Listener Methods
    protected void onLayersLoaded() {
        // Runs from the map-ready callback once layers have loaded: it shows the main toolbar,
        // starts the profile load and registers map listeners. It uses map directly.
        getToolbarMain().setVisibility(View.VISIBLE);
        getToolbarMain().postInvalidate();

        loadProfile();

        //Add Listener
        map.addOnMapLongClickListener(this::onLocationSelected);
        // Callbacks receive longitude first. For example, latLonZoom {35.7, 51.4, 12} becomes
        // onLocationChanged(51.4, 35.7, 12).
        map.addOnCameraIdleListener(() -> {
            if (callbacks != null) {
                double[] latLonZoom = getCurrentLatLonZoom();
                for (MapCommon.Callbacks cb : callbacks)
                    cb.onLocationChanged(latLonZoom[1], latLonZoom[0], latLonZoom[2]);
            }
        });
    }

    // true -> event consumed
    protected boolean onLocationSelected(LatLng latLng) {
        // Handles a chosen map point according to the current map mode and drawing mode, and
        // always returns false. Nothing happens without a context or during a drag.
        if (getContext() != null && !isSymbolDragging) {
            switch (getMapMode()) {
                // Normal mode keeps a single marker: everything is cleared and a marker is placed
                // at the point.
                case Normal: {
                    clearAll();
                    addSymbol(latLng); //Show Symbol at [point]
                    break;
                }
                case Selection: {
                    clearAll();
                    addSymbol(latLng); //Show Symbol at [point]
                    // Selection is one-shot: the mode returns to Normal, and the routing panel, if
                    // present, receives the point as a GeoPoint(lat, lon) and its start drawer
                    // opens.
                    setMapMode(MapCommon.MapMode.Normal);
                    if (routingFragment != null) {
                        routingFragment.onLocationSelected(new GeoPoint(latLng.getLatitude(), latLng.getLongitude()));
                        MapCommon.drawerSwitch(this, GravityCompat.START, true);
                    }
                    break;
                }
                case Drawing: {
                    if (isIdentifying) {
                        // The armed identify is used once: the flag is reset, a marker is placed
                        // and features are identified inside a buffer around the point.
                        isIdentifying = false;
                        clearAll();
                        addSymbol(latLng); //Show Symbol at [point]

                        // The buffer distance is 2^(20 - zoom), so it doubles for each zoom level
                        // out. Zoom 15 gives 32, zoom 20 gives 1 and zoom 10 gives 1024, in
                        // whatever units MapCommon.getBuffer uses.
                        identify(getBufferedGeometry(latLng, Math.pow(2, 20 - map.getCameraPosition().zoom)));
                    } else {
                        // Measuring, POI and Feature share vertex handling; other drawing modes
                        // ignore the point.
                        switch (getMapDrawingMode()) {
                            case Measuring:
                            case POI:
                            case Feature:
                                if (geometryType != MapCommon.GeometryType.Unknown) {
                                    // Keeping the symbols keeps the vertex markers; only the drawn
                                    // circles, lines and fills are removed before the shape is
                                    // redrawn.
                                    clearAll(true);
                                    // During a drag the vertices already follow the symbol, so no
                                    // vertex is added and only the redraw happens.
                                    if (draggingSymbol == null) {
                                        // Point geometry keeps a single vertex, so the previous
                                        // one is removed before the new one is added.
                                        if (geometryType == MapCommon.GeometryType.Point)
                                            clearLayerEditingPoints();

                                        extendLayerEditingPoints(latLng);
                                    }
                                    addEditingGeometry();
                                } else
                                    ToastEx.show(getContext(), "\u0639\u062f\u0645 \u062a\u0634\u062e\u06cc\u0635 \u0646\u0648\u0639 \u0639\u0627\u0631\u0636\u0647");
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
            }
        }

        return false;
    }

    // Load Methods
    protected void loadProfile() {
        // Jumps to the defaults with no profile right away, then again when the async profile
        // arrives. The profile's layer selection is applied only if the layers panel exists.
        animateTo(MapCommon.getDefaultX(null), MapCommon.getDefaultY(null), MapCommon.getDefaultZoom(null));

        if (layersFragment != null)
            layersFragment.setSelection(MapCommon.getDefaultLayers(null));

        // Runs on the thread-pool executor so it does not wait behind other AsyncTasks on the
        // default serial executor.
        new GetMapProfileTask(getCookie(), getUser(), getPermissions(), (mapProfile, error) -> {
            if (mapProfile == null) {
                // With no profile, the defaults applied above stay and a not-found message is
                // shown if the fragment still has a context.
                if (getContext() != null)
                    ToastEx.show(getContext(), R.string.NotFound_UserProfile);
            } else {
                //Zoom to (X, Y, Zoom)
                animateTo(MapCommon.getDefaultX(mapProfile), MapCommon.getDefaultY(mapProfile), MapCommon.getDefaultZoom(mapProfile));

                // Set Visible Layers
                if (layersFragment != null)
                    layersFragment.setSelection(MapCommon.getDefaultLayers(mapProfile));
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Raster layers are rebuilt with all base maps first and then the other layers, each group in
     * list order. For example, [A overlay, B base, C overlay] is added as B, A, C.
     */
    protected void syncTileOverlays(List<MapLayerNode> layers) {
        clearRasterLayers();

        for (MapLayerNode layerNode : layers) {
            if (layerNode.isBaseMap())
                addRasterLayer(new RasterLayer(layerNode.getId()));
        }

        for (MapLayerNode layerNode : layers) {
            if (!layerNode.isBaseMap())
                addRasterLayer(new RasterLayer(layerNode.getId()));
        }
    }

    // Layer Methods
    protected void addAnnotation(Geometry geometry) {
        // The JTS geometry is written as GeoJSON and read back as a Mapbox geometry. A point
        // becomes a circle and records lastLatLon; a LineString becomes a line; a polygon is drawn
        // as a line along its outer ring only, with no fill. Other types show a fixed message.
        switch (Utils.getGeometryType(geometry.getGeometryType())) {
            case Point: {
                Point point = Point.fromJson(new GeoJsonWriter().write(geometry));

                lastLatLon = new double[]{point.latitude(), point.longitude()};

                circleManager.create(createPoint().withGeometry(point));
                break;
            }
            case LineString: {
                lineManager.create(createLine().withGeometry(LineString.fromJson(new GeoJsonWriter().write(geometry))));
                break;
            }
            case Polygon: {
                lineManager.create(createLine().withGeometry(Polygon.fromJson(new GeoJsonWriter().write(geometry)).outer()));
                break;
            }
            default: {
                ToastEx.show(getContext(), "\u0639\u062f\u0645 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc");
                break;
            }
        }
    }

    protected Symbol addSymbol(LatLng latLng) {
        // Places the default marker with no tag.
        return addSymbol(latLng, null, null);
    }

    protected Symbol addSymbol(LatLng latLng, String tag, String icon) {
        // Every symbol is draggable; a null icon falls back to "image.marker.default".
        Symbol symbol = symbolManager.create(new SymbolOptions()
                .withLatLng(latLng)
                .withIconImage(icon == null ? "image.marker.default" : icon)
                .setDraggable(true));

        // Only non-null tags are stored, so untagged symbols give null to the location info panel.
        if (tag != null)
            symbolTags.put(symbol, tag);

        // Every placed symbol becomes the new last location, including each vertex added while
        // editing.
        lastLatLon = new double[]{latLng.getLatitude(), latLng.getLongitude()};

        return symbol;
    }

    protected void removeSymbol(Symbol symbol) {
        // Removes the symbol from the vertex list, the tag map and the map, so a deleted vertex no
        // longer counts toward the editing geometry.
        layerEditingSymbols.remove(symbol);
        symbolTags.remove(symbol);
        symbolManager.delete(symbol);
    }

    // Drawing
    protected void addEditingGeometry() {
        // Draws the current vertices as the selected geometry type; Unknown draws nothing.
        switch (geometryType) {
            case Point:
                addPoint();
                break;
            case LineString:
                addLine();
                break;
            case Polygon:
                addPolygon();
                break;
            default:
                break;
        }
    }

    protected void addPoint() {
        // Uses only the first vertex and needs at least one; an empty list makes get(0) throw.
        circleManager.create(createPoint().withLatLng(getLayerEditingPoints().get(0)));
    }

    protected void addLine() {
        lineManager.create(createLine().withLatLngs(getLayerEditingPoints()));
    }

    protected void addPolygon() {
        // The copy is needed because the closing point is appended below.
        List<LatLng> latLngs = new ArrayList<>(getLayerEditingPoints()); //Avoid Modify getLayerEditingPoints()
        // Closes the ring by repeating the first vertex. For example, vertices A, B, C are drawn
        // as the line A, B, C, A.
        latLngs.add(latLngs.get(0));
        lineManager.create(createLine().withLatLngs(latLngs));
    }

    protected void clearSymbols() {
        // Goes backwards by index because removeSymbol deletes from the same annotation collection
        // being walked, which would make a forward loop skip entries.
        for (int i = symbolManager.getAnnotations().size() - 1; i >= 0; i--) {
            Symbol symbol = symbolManager.getAnnotations().valueAt(i);
            if (symbol != draggingSymbol)
                removeSymbol(symbol);
        }
    }

    protected void clearCircles() {
        // Deletes from the end for the same reason as clearSymbols.
        for (int i = circleManager.getAnnotations().size() - 1; i >= 0; i--)
            circleManager.delete(circleManager.getAnnotations().valueAt(i));
    }

    protected void clearLines() {
        for (int i = lineManager.getAnnotations().size() - 1; i >= 0; i--)
            lineManager.delete(lineManager.getAnnotations().valueAt(i));
    }

    protected void clearFills() {
        for (int i = fillManager.getAnnotations().size() - 1; i >= 0; i--)
            fillManager.delete(fillManager.getAnnotations().valueAt(i));
    }

    protected void clearAll() {
        clearAll(false);
    }

    protected void clearAll(boolean keepSymbols) {
        // Passing true keeps the vertex and marker symbols while clearing the drawn shapes.
        if (!keepSymbols)
            clearSymbols();

        clearCircles();
        clearLines();
        clearFills();
    }

    // Menu Commands
    protected void showChanges() {
        // MapCommon shows the changes panel for this fragment.
        MapCommon.showChanges(this, this);
    }

    protected void showGotoXY() {
        MapCommon.showGotoXY(this, this);
    }

    protected void showSearch() {
        // Opens search and shows the chosen result. It resets the map first, then uses the WKT
        // centroid, or the result's point as (lon, lat) when there is no centroid.
        MapCommon.showSearch(this, this, new SearchFragment.SearchListener() {
            @Override
            public void onClose() {
                Map2Fragment.this.getSheetBehavior().setState(BottomSheetBehavior.STATE_HIDDEN);
            }

            @Override
            public void onItemClick(ClsElastic.ClsA result) {
                resetMap();

                if (result != null) {
                    String wkt = result.getWKT();
                    Coordinate coordinate = Utils.getCentroidCoordinate(wkt);

                    if (coordinate == null) {
                        ClsElastic.Coordinates coordinates = result.getP();
                        if (coordinates != null)
                            coordinate = new Coordinate(coordinates.getLon(), coordinates.getLat());
                    }

                    if (coordinate != null) {
                        // With only the point fallback, the WKT may be empty, and addAnnotation
                        // then draws nothing; the marker and camera move still happen.
                        addAnnotation(wkt);
                        addSymbol(new LatLng(coordinate.y, coordinate.x));
                        animateTo(coordinate.x, coordinate.y);
                    } else
                        ToastEx.show(getContext(), "\u0639\u062f\u0645 \u062c\u0627\u0646\u0645\u0627\u06cc\u06cc");
                }
            }
        });
    }

    protected void showUserPlaces() {
        // A chosen place resets the map, closes the start drawer, and draws and centres on its
        // WKT. A null place only resets the map.
        MapCommon.showUserPlaces(this, this, getUser(), new UserPlacesFragment.UserPlacesListener() {
            @Override
            public void onItemClick(UserPlace userPlace) {
                Map2Fragment.this.resetMap();
                if (userPlace != null) {
                    MapCommon.drawerSwitch(Map2Fragment.this, GravityCompat.START, false);
                    Map2Fragment.this.addAnnotation(userPlace.getWKT());
                    Map2Fragment.this.animateTo(userPlace.getWKT());
                }
            }

            @Override
            public void onAddNewPlace() {
                MapCommon.startAddingUserPlace(Map2Fragment.this);
            }

            @Override
            public void onRefresh() {
                resetMap();
            }

            @Override
            public void onClose() {
                MapCommon.drawerSwitch(Map2Fragment.this, GravityCompat.START, false);
            }
        });
    }

    protected void showMyLocation() {
        // Needs a context, a map and a loaded style, plus fine or coarse permission; otherwise
        // nothing happens.
        if (getContext() != null && map != null && map.getStyle() != null) {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                // Activate the LocationComponent
                map.getLocationComponent().activateLocationComponent(
                        getContext(),
                        map.getStyle(),
                        LocationComponentOptions.builder(getContext()).build()
                );

                // Change the LocationComponent render mode
                map.getLocationComponent().setRenderMode(RenderMode.NORMAL);

                // Toggle the LocationComponent
                map.getLocationComponent().setLocationComponentEnabled(!map.getLocationComponent().isLocationComponentEnabled());

                // Change the LocationComponent camera mode based on LocationComponent availability
                map.getLocationComponent().setCameraMode(map.getLocationComponent().isLocationComponentEnabled() ? CameraMode.TRACKING : CameraMode.NONE);
            }
        }
    }

    protected void showLayers() {
        MapCommon.drawerSwitch(this, GravityCompat.END, true);
    }

    protected void showLayerOptions(MapLayerNode layerNode) {
        // Whether saving is indirect comes from isSavingIndirect, which is false in this class.
        MapCommon.showLayerOptions(this, this, layerNode, isSavingIndirect());
    }

    protected void clearDrawing() {
        // Drawn shapes and all vertex symbols are removed; the geometry type stays as chosen.
        clearAll();
        clearLayerEditingPoints();
    }

    protected void saveDrawing() {
        MapCommon.saveDrawing(this, this, isSavingIndirect());
    }

    protected boolean isSavingIndirect() {
        // Returns false in this class; saveDrawing, identify and showLayerOptions pass this value
        // to MapCommon.
        return false;
    }

    protected void identify(Geometry geometry) {
        MapCommon.identify(this, this, geometry, isSavingIndirect());
    }

    protected void buffer() {
        // The buffer outline returned by MapCommon replaces the current vertices and is drawn as a
        // polygon.
        MapCommon.buffer(this, this, coordinates -> {
            setLayerEditingPoints(Arrays.asList(toLatLngs(coordinates)));
            setGeometryType(MapCommon.GeometryType.Polygon);
            addEditingGeometry();
        });
    }

    protected Geometry getBufferedGeometry(LatLng latLng, double distance) {
        // Buffers the point, given as (longitude, latitude), by the distance. The result is drawn
        // as an annotation and returned as an SRID 4326 polygon, or null when MapCommon returns no
        // coordinates or no geometry.
        List<Coordinate> coordinates = MapCommon.getBuffer(toCoordinate(latLng), distance);
        if (coordinates != null) {
            Geometry geom = MapCommon.getGeometry(4326, coordinates.toArray(new Coordinate[0]), MapCommon.GeometryType.Polygon);
            if (geom != null)
                addAnnotation(geom);
            return geom;
        }

        return null;
    }

    protected void select() {
        // Arms identify for the next selection in Drawing mode.
        isIdentifying = true;
    }

    @Override
    public boolean isVersioningEnabled() {
        // Versioning is off in this class.
        return false;
    }

    protected void measure() {
        MapCommon.measure(this, this);
    }

    protected void showMeasure() {
        // MapCommon starts measuring through this fragment.
        MapCommon.startMeasuring(this);
    }

    protected void addCurrentLocation() {
        // Treats the last known device location as if the user had selected it, with the same
        // permission check and location-component switch-on as getUserLatLon. Nothing happens
        // without a fix.
        if (map != null && getContext() != null && (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

            if (!map.getLocationComponent().isLocationComponentEnabled())
                showMyLocation();

            Location location = map.getLocationComponent().getLastKnownLocation();
            if (location != null)
                onLocationSelected(new LatLng(location.getLatitude(), location.getLongitude()));
        }
    }

    protected void addLastLocation() {
        // Selects the stored last location again; nothing happens before any symbol or point has
        // been placed.
        double[] latLon = getLastLatLon();
        if (latLon != null)
            onLocationSelected(new LatLng(latLon[0], latLon[1]));
    }

    protected void showLocationInfo(Symbol symbol) {
        // Passes the symbol's position and tag to the panel. Clearing removes only this symbol,
        // and pano receives longitude before latitude.
        MapCommon.showLocationInfo(this, this, symbol.getLatLng().getLatitude(), symbol.getLatLng().getLongitude(), symbolTags.get(symbol), new LocationFragment.LocationListener() {
            @Override
            public void onRoute(double latitude, double longitude) {
                Map2Fragment.this.showRouting(new LatLng(latitude, longitude));
            }

            @Override
            public void onPano(double latitude, double longitude) {
                MapCommon.drawerSwitch(Map2Fragment.this, GravityCompat.START, false);
                MapCommon.showPano(Map2Fragment.this, longitude, latitude, null);
            }

            @Override
            public void onClear() {
                MapCommon.drawerSwitch(Map2Fragment.this, GravityCompat.START, false);
                removeSymbol(symbol);
            }

            @Override
            public void onClose() {
                MapCommon.drawerSwitch(Map2Fragment.this, GravityCompat.START, false);
            }
        });
    }

    protected void showTracking() {
        // Connects the tracking panel: items centre the map, history and path requests open their
        // panels, and location lists become markers.
        MapCommon.showTracking(this, this, new TrackingFragment.TrackingListener() {
            @Override
            public void onItemClick(TrackingLocation location) {
                Map2Fragment.this.animateTo(location.getLng(), location.getLat());
                MapCommon.drawerSwitch(Map2Fragment.this, GravityCompat.START, false);
            }

            @Override
            public void onHistoryRequested(TrackingLocation location) {
                Map2Fragment.this.showTrackingHistory(location);
            }

            @Override
            public void onHistoryPathRequested(TrackingLocation location) {
                Map2Fragment.this.showTrackingPathHistory(location);
            }

            // The Drawable overload does nothing here; markers come from the icon-resource
            // overload below.
            @Override
            public void onShowLocations(List<TrackingLocation> locations, List<Drawable> icons) {
            }

            @Override
            public void onShowLocations(List<TrackingLocation> locations, String[] iconResources) {
                // Clears every annotation first. Locations with NaN coordinates are skipped, and a
                // location that throws is logged while the rest are still drawn.
                Map2Fragment.this.clearAll();

                if (locations != null) {
                    for (TrackingLocation location : locations) {
                        try {
                            double lat = location.getLat();
                            double lng = location.getLng();

                            if (Double.isNaN(lat) || Double.isNaN(lng)) continue;

                            String iconId = null;
                            if (iconResources != null) {
                                // When the counts match, each location takes the icon at its own
                                // index; otherwise all take the first icon, and an empty array
                                // leaves the default marker. indexOf returns the first equal
                                // element, so equal locations share one icon.
                                if (locations.size() == iconResources.length)
                                    iconId = iconResources[locations.indexOf(location)];
                                else if (iconResources.length > 0)
                                    iconId = iconResources[0];
                            }

                            if (iconId != null) {
                                Style style = map.getStyle();
                                // Each icon is added to the style only once, when the style has no
                                // image under that id yet.
                                if (style != null && style.getImage(iconId) == null) //Add once
                                    style.addImage(iconId, ((BitmapDrawable) TrackingFragment.getIcon(getContext(), iconId)).getBitmap());
                            }

                            // The tag is the location's JSON, which the info panel receives when
                            // the marker is tapped.
                            Map2Fragment.this.addSymbol(new LatLng(lat, lng), GsonUtil.createGson().toJson(location), iconId);
                        } catch (Exception ex) {
                            Logger.log(ex);
                        }
                    }
                }
            }

            @Override
            public void onClose() {
                MapCommon.drawerSwitch(Map2Fragment.this, GravityCompat.START, false);
            }

            @Override
            public void onDistanceChart() {
                Map2Fragment.this.showTrackingChart();
            }
        });
    }

    protected void showTrackingHistory(TrackingLocation location) {
        // Loaded history points become one blue line, and the camera moves to the first point.
        // History lines are not tracked, so only the clear methods remove them.
        MapCommon.showTrackingHistory(this, this, location, new TrackingHistoryFragment.Listener() {
            @Override
            public void onHistoryLoaded(List<TrackingLocation> locations) {
                if (locations != null) {
                    List<LatLng> points = new ArrayList<>();

                    for (TrackingLocation tl : locations)
                        points.add(new LatLng(tl.getLat(), tl.getLng()));

                    if (points.size() > 0)
                        Map2Fragment.this.animateTo(points.get(0));

                    // A line needs at least two points; a single point only moves the camera.
                    if (points.size() > 1) {
                        lineManager.create(Map2Fragment.this.createLine().withLatLngs(points));

                    }
                }
            }

            @Override
            public void onItemClick(TrackingLocation location) {
                if (location != null) {
                    // A history item gets a marker and centres the map on it.
                    addSymbol(new LatLng(location.getLat(), location.getLng()));
                    animateTo(location.getLng(), location.getLat());
                }
            }

            @Override
            public void onClose() {
                Map2Fragment.this.getSheetBehavior().setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });
    }

    protected void showTrackingPathHistory(TrackingLocation location) {
        // Path coordinates arrive as [longitude, latitude] lists. Loaded paths are drawn blue and
        // 3 wide and are not tracked; a clicked item's paths are drawn red and 5 wide and replace
        // the previous red ones.
        MapCommon.showTrackingPathHistory(this, this, location, new TrackingHistoryPathFragment.Listener() {
            @Override
            public void onHistoryPathLoaded(List<TrackingPath> trackingPaths) {
                zoomToPath(trackingPaths);

                for (TrackingPath tp : trackingPaths) {
                    List<LatLng> latLngs = new ArrayList<>();
                    for (List<Double> coordinate : tp.getCoordinates())
                        latLngs.add(new LatLng(coordinate.get(1), coordinate.get(0)));

                    // Each path becomes its own line.
                    lineManager.create(new LineOptions()
                            .withLatLngs(latLngs)
                            .withLineColor(ColorUtils.colorToRgbaString(Color.BLUE))
                            .withLineWidth(3f));
                }
            }

            @Override
            public void onItemClick(List<TrackingPath> trackingPaths) {
                zoomToPath(trackingPaths);

                //Clear Old Path(s)
                if (trackingPolylines != null)
                    for (Line line : trackingPolylines)
                        lineManager.delete(line);

                // Holding these lines is what lets the next click delete them.
                trackingPolylines = new ArrayList<>();

                for (TrackingPath tp : trackingPaths) {
                    List<LatLng> latLngs = new ArrayList<>();
                    for (List<Double> coordinate : tp.getCoordinates())
                        latLngs.add(new LatLng(coordinate.get(1), coordinate.get(0)));

                    trackingPolylines.add(lineManager.create(new LineOptions()
                            .withLatLngs(latLngs)
                            .withLineColor(ColorUtils.colorToRgbaString(Color.RED))
                            .withLineWidth(5f)));
                }
            }

            @Override
            public void onClose() {
                Map2Fragment.this.getSheetBehavior().setState(BottomSheetBehavior.STATE_HIDDEN);
            }

            // Centres on the first coordinate of the first path, passed as (longitude, latitude);
            // empty input leaves the camera alone.
            void zoomToPath(List<TrackingPath> trackingPaths) {
                if (trackingPaths.size() > 0 && trackingPaths.get(0).getCoordinates().size() > 0) {
                    List<Double> coordinates = trackingPaths.get(0).getCoordinates().get(0);
                    Map2Fragment.this.animateTo(coordinates.get(0), coordinates.get(1));
                }
            }
        });
    }


    protected void showTrackingChart() {
        // MapCommon shows the tracking chart for this fragment.
        MapCommon.showTrackingChart(this, this);
    }

    /**
     * A fresh list is built from the current symbol positions, so dragged vertices are reflected.
     */
    protected List<LatLng> getLayerEditingPoints() {
        List<LatLng> list = new ArrayList<>();
        for (Symbol symbol : layerEditingSymbols)
            list.add(symbol.getLatLng());
        return list;
    }

    protected void setLayerEditingPoints(List<LatLng> latLngs) {
        // Replaces the old vertices: each point becomes a new draggable symbol, and lastLatLon
        // ends at the last point.
        clearLayerEditingPoints();
        for (LatLng latLng : latLngs)
            extendLayerEditingPoints(latLng);
    }

    protected void clearLayerEditingPoints() {
        // Recreates the list if it is null, so later additions have somewhere to go.
        if (layerEditingSymbols == null)
            layerEditingSymbols = new ArrayList<>();

        // Backwards because removeSymbol removes from this same list.
        for (int i = layerEditingSymbols.size() - 1; i >= 0; i--)
            removeSymbol(layerEditingSymbols.get(i));
    }

    protected void extendLayerEditingPoints(LatLng latLng) {
        // The vertex is a new draggable symbol, so it can later be moved by dragging.
        layerEditingSymbols.add(addSymbol(latLng));
    }

    // Drawing Objects
    protected LineOptions createLine() {
        // Style shared by drawn lines, polygon outlines and history lines: blue, width 3.
        return new LineOptions()
                .withLineColor(ColorUtils.colorToRgbaString(Color.BLUE))
                .withLineWidth(3f);
    }

    protected CircleOptions createPoint() {
        // Style for point annotations: a blue circle of radius 8 with a white outline, both at 0.7
        // opacity.
        return new CircleOptions()
                .withCircleRadius(8f)
                .withCircleColor(ColorUtils.colorToRgbaString(Color.BLUE))
                .withCircleOpacity(0.7f)
                .withCircleStrokeWidth(2f)
                .withCircleStrokeColor(ColorUtils.colorToRgbaString(Color.WHITE))
                .withCircleStrokeOpacity(0.7f);
    }

    // Helpers
    public static Coordinate[] toCoordinates(List<LatLng> latLngs) {
        // JTS coordinates are (x = longitude, y = latitude); for example LatLng(35.7, 51.4)
        // becomes Coordinate(51.4, 35.7).
        List<Coordinate> list = new ArrayList<>();
        for (LatLng latLng : latLngs)
            list.add(toCoordinate(latLng));
        return list.toArray(new Coordinate[0]);
    }

    public static Coordinate toCoordinate(LatLng latLng) {
        return new Coordinate(latLng.getLongitude(), latLng.getLatitude());
    }


    public static List<LatLng> toLatLngs(Coordinate[] coordinates) {
        List<LatLng> list = new ArrayList<>();
        for (Coordinate coordinate : coordinates)
            list.add(toLatLng(coordinate));
        return list;
    }

    public static LatLng[] toLatLngs(List<Coordinate> coordinates) {
        // Array form of the conversion, used by buffer for the coordinates MapCommon returns.
        return toLatLngs(coordinates.toArray(new Coordinate[0])).toArray(new LatLng[0]);
    }

    public static LatLng toLatLng(Coordinate coordinate) {
        // The reverse of toCoordinate: y becomes latitude and x becomes longitude.
        return new LatLng(coordinate.y, coordinate.x);
    }

    @Override
    protected boolean autoLoadLayers() {
        // Returns false; in this class raster layers are added by syncTileOverlays when the layers
        // panel refreshes.
        return false;
    }

    //No context menu for features
    @Override
    public View.OnCreateContextMenuListener getFeaturesContextMenu() {
        return null;
    }
}
