/*
 * Declares the contract a map screen offers to MapCommon, independent of the map engine. It
 * exposes map operations such as moving, animating, annotating and the geometry being edited.
 * Get/set pairs let the shared code store and read the screen's views, child fragments, modes and
 * flags on the implementing class. Coordinates are {lat, lon} arrays, except in the methods whose
 * parameters take longitude first.
 */
package com.garmeria.map.fragment;

import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.map.contract.MapLayerNode;
import com.garmeria.map.contract.clsF;
import com.garmeria.map.fragment.tracking.TrackingChartFragment;
import com.garmeria.map.fragment.tracking.TrackingFragment;
import com.garmeria.map.fragment.tracking.TrackingHistoryFragment;
import com.garmeria.map.fragment.tracking.TrackingHistoryPathFragment;
import com.garmeria.map.task.GetLayerExtendFieldHeaderTask;
import com.vividsolutions.jts.geom.Geometry;

import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * What MapCommon needs from a map screen, whatever its map engine: its views and child
 * fragments, its modes, and the map operations. Coordinates are {lat, lon} arrays unless a
 * method takes lng first.
 */
public interface IMapFragment {
    void init();

    void resetMap();

    void refreshMap();

    /**
     * Receives a feature row such as FeaturesFragment hands to its listener when a row is tapped.
     */
    void showFeature(clsF feature);

    /**
     * @return {lat, lon, zoom}
     */
    double[] getCurrentLatLonZoom();

    /**
     * Shapes are given as WKT text, like the feature and place shapes in the contract classes.
     */
    void addAnnotation(String wkt);

    void animateTo(String wkt);

    /**
     * Takes longitude before latitude, with an integer zoom and a delay.
     */
    void animateTo(double lng, double lat, int zoom, int delay);

    /**
     * A null argument leaves that part unchanged.
     */
    void moveTo(Double lng, Double lat, Double zoom);

    /**
     * The shape being drawn or edited is a JTS Geometry rather than WKT text.
     */
    Geometry getEditingGeometry();

    void setEditingGeometry(Geometry geometry);

    /**
     * Both return {lat, lon} arrays, per the interface's coordinate order.
     */
    double[] getLastLatLon();

    double[] getUserLatLon();

    /**
     * The initialized and permissions flags are plain state held by the implementation and read or
     * written through these pairs.
     */
    boolean getInitialized();

    void setInitialized(boolean value);

    boolean getPermissionsGranted();

    void setPermissionsGranted(boolean value);

    /**
     * The views are stored through setters, so they are available through the getters only after
     * something has set them.
     */
    FrameLayout getRootView();

    void setRootView(FrameLayout value);

    DrawerLayout getDrawerLayout();

    void setDrawerLayout(DrawerLayout value);

    BottomSheetBehavior getSheetBehavior();

    void setSheetBehavior(BottomSheetBehavior value);

    NavigationView getDrawerRight();

    void setDrawerRight(NavigationView value);

    NavigationView getDrawerLeft();

    void setDrawerLeft(NavigationView value);

    ImageView getButtonBack();

    void setButtonBack(ImageView value);

    Toolbar getToolbarMain();

    void setToolbarMain(Toolbar value);

    Toolbar getToolbarEdit();

    void setToolbarEdit(Toolbar value);

    /**
     * Each child panel has a get/set pair, so the shared code can keep a single instance per panel
     * on the screen.
     */
    MapDialogFragment getLayerOptionsFragment();

    void setLayerOptionsFragment(MapDialogFragment value);

    LayersFragment getLayersFragment();

    void setLayersFragment(LayersFragment value);

    SearchFragment getSearchFragment();

    void setSearchFragment(SearchFragment value);

    TrackingFragment getTrackingFragment();

    void setTrackingFragment(TrackingFragment value);

    UserPlacesFragment getUserPlacesFragment();

    void setUserPlacesFragment(UserPlacesFragment value);

    TrackingHistoryFragment getTrackingHistoryFragment();

    void setTrackingHistoryFragment(TrackingHistoryFragment fragment);

    TrackingHistoryPathFragment getTrackingHistoryPathFragment();

    void setTrackingHistoryPathFragment(TrackingHistoryPathFragment fragment);

    TrackingChartFragment getTrackingChartFragment();

    void setTrackingChartFragment(TrackingChartFragment fragment);

    GotoXYFragment getGotoXYFragment();

    void setGotoXYFragment(GotoXYFragment fragment);

    /**
     * The running layer-header request is stored here, which lets it be found again through the
     * getter.
     */
    GetLayerExtendFieldHeaderTask getLayerHeaderTask();

    void setLayerHeaderTask(GetLayerExtendFieldHeaderTask value);

    MapLayerNode getLayerOptionsNode();

    void setLayerOptionsNode(MapLayerNode value);

    MapLayerNode getLayerEditingNode();

    void setLayerEditingNode(MapLayerNode value);

    /**
     * The map mode, drawing mode and geometry type are enums defined in MapCommon and stored on
     * the screen.
     */
    MapCommon.MapMode getMapMode();

    void setMapMode(MapCommon.MapMode value);

    MapCommon.MapDrawingMode getMapDrawingMode();

    void setMapDrawingMode(MapCommon.MapDrawingMode value);

    MapCommon.GeometryType getGeometryType();

    void setGeometryType(MapCommon.GeometryType value);

    /**
     * Registers a MapCommon.Callbacks; the method name suggests that more than one may be added.
     */
    void addCallback(MapCommon.Callbacks callback);

    /**
     * Has the same type that FeaturesFragment.setContextMenuListener accepts for its rows.
     */
    View.OnCreateContextMenuListener getFeaturesContextMenu();

    boolean isVersioningEnabled();

    /**
     * The session cookie uses the Apache HTTP Cookie type.
     */
    Cookie getCookie();

    User getUser();

    List<Permission> getPermissions();
}
