/*
 * Shared static helpers drive a map screen through the IMapFragment interface: they build
 * toolbars, fill the side drawers and the bottom sheet with child fragments, open layer, feature
 * and change dialogs, and run the drawing, measuring, buffering and identify workflows. The
 * IMapFragment holds the state the helpers read and write, such as cached child fragments, editing
 * geometry, drawing mode, layer nodes and the pending header task. The host Fragment supplies the
 * FragmentManager, arguments and Context. The host calls onCreateView first, which inflates the
 * drawer layout, requests permissions and ties drawer and sheet visibility to two back-stack tags,
 * and then onResume, which runs init once permissions are granted. Geometry helpers project WGS84
 * vertices into a UTM SRID taken from the first vertex, build a JTS geometry there, and convert
 * the results back to EPSG:4326.
 */
package com.garmeria.map.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.garmeria.common.BaseServiceHelper;
import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.common.ToastEx;
import com.garmeria.esupcommon.Constants;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.ResourceUtils;
import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.contracts.UserGroup;
import com.garmeria.map.MapServiceHelper;
import com.garmeria.map.R;
import com.garmeria.map.contract.ClsFeature;
import com.garmeria.map.contract.KeyStyle;
import com.garmeria.map.contract.LayerExtendFieldHeader;
import com.garmeria.map.contract.MapLayerNode;
import com.garmeria.map.contract.MapService_GetLayerListResult;
import com.garmeria.map.contract.MapService_SessionWorkflowLog;
import com.garmeria.map.contract.MapService_SrvGetSessionResult;
import com.garmeria.map.contract.MapUserProfile;
import com.garmeria.map.contract.UserPlace;
import com.garmeria.map.contract.clsF;
import com.garmeria.map.fragment.mobile_gis.FormConfigFragment;
import com.garmeria.map.fragment.tracking.TrackingChartFragment;
import com.garmeria.map.fragment.tracking.TrackingFragment;
import com.garmeria.map.fragment.tracking.TrackingHistoryFragment;
import com.garmeria.map.fragment.tracking.TrackingHistoryPathFragment;
import com.garmeria.map.task.GetLayerExtendFieldHeaderTask;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Holds no instance state; every member is static, and all per-screen state lives on the
 * IMapFragment passed in.
 */
public class MapCommon {
    /**
     * Request code passed to requestPermissions by setPermissionsGranted;
     * onRequestPermissionsResult does not check it, so the host decides which results to forward
     * there.
     */
    public static final int REQUEST_PERMISSIONS = 0;

    /**
     * Names of the empty back-stack entries pushed when a drawer opens or the sheet expands; the
     * listener from setupFragmentManager compares the top entry against them to decide which panel
     * to close after a pop.
     */
    public static final String BACK_STACK_DRAWER_TAG = "map.back.stack.drawer.item";
    public static final String BACK_STACK_SHEET_TAG = "map.back.stack.sheet.item";

    /**
     * Interaction mode stored on the IMapFragment; within this class only startEditing sets it,
     * and it sets it to Drawing.
     */
    public enum MapMode {
        Normal,
        Selection,
        Drawing
    }

    /**
     * Selects which JTS factory call getGeometry makes; Unknown matches no case, so getGeometry
     * returns null, and buffer and measure show an error toast instead of computing anything.
     */
    public enum GeometryType {
        Unknown,
        Point,
        LineString,
        Polygon
    }

    /**
     * saveDrawing switches on this value: Feature opens the feature dialog, POI opens the
     * add-place dialog, and Measuring and Unknown match no case, so nothing happens.
     */
    public enum MapDrawingMode {
        Unknown,
        Measuring,
        POI,
        Feature
    }

    /**
     * Buffers a WGS84 geometry off the UI thread: the vertices go to UTM, the geometry is rebuilt
     * and buffered there by a distance in UTM units (meters), and the buffered vertices come back
     * in lng/lat order. The callback receives them on the UI thread, or null when nothing could be
     * computed.
     */
    public static class BufferTask extends AsyncTask<Void, Void, List<Coordinate>> {
        /**
         * Set once in the constructor and read only by doInBackground and onPostExecute, so one
         * task instance serves one request.
         */
        GetData<List<Coordinate>> callback;
        Geometry geom;
        GeometryType geomType;
        double distance;

        public BufferTask(Geometry geom, GeometryType geomType, double distance, GetData<List<Coordinate>> callback) {
            this.geom = geom;
            this.geomType = geomType;
            this.distance = distance;
            this.callback = callback;
        }

        @Override
        protected List<Coordinate> doInBackground(Void... voids) {
            // A distance within 0.001 of zero in either sign skips the work and delivers null,
            // which buffer() shows as a calculation error; for example, 0.0005 gives null, while
            // -5 proceeds and asks JTS for an inward buffer.
            if (Math.abs(distance) < 0.001) return null;
            if (geom != null) {
                List<Coordinate> list = new ArrayList<>();
                // Each vertex is passed as {y, x}, so latitude comes first, because the geometry
                // stores longitude in x (measure prints x as Longitude). Vertices whose conversion
                // returns null are dropped, so the UTM list can be shorter than the input.
                for (int i = 0; i < geom.getCoordinates().length; i++) {
                    double[] result = com.garmeria.map.Utils.toUTM(new double[]{geom.getCoordinates()[i].y, geom.getCoordinates()[i].x});
                    if (result != null) {
                        list.add(new Coordinate(result[0], result[1]));
                    }
                }

                // One SRID for the whole geometry is taken from the first vertex, and the buffered
                // result is converted back from that SRID.
                int utmCode = com.garmeria.map.Utils.getUtmSrid(new double[]{geom.getCoordinates()[0].y, geom.getCoordinates()[0].x});

                // getGeometry returns null when the remaining vertex count does not fit the type,
                // for example a Polygon left with two vertices, and the task then falls through to
                // return null.
                Geometry geometry = getGeometry(utmCode, list.toArray(new Coordinate[0]), geomType);
                if (geometry != null) {
                    // JTS buffers in the UTM plane, so the distance is in meters; a negative
                    // distance shrinks a polygon, while on a point or line it yields an empty
                    // geometry, whose coordinate array is empty, so the callback gets an empty
                    // list rather than null.
                    Geometry buffered = geometry.buffer(distance);
                    list.clear();
                    for (int i = 0; i < buffered.getCoordinates().length; i++) {
                        // The source CRS string is built from the SRID, so utmCode 32639 gives
                        // "EPSG:32639". The input is {x, y} and the output is taken as (x, y),
                        // which keeps lng in x for the callback; vertices that fail to convert are
                        // skipped.
                        double[] result = com.garmeria.map.Utils.transform("EPSG:" + utmCode, "EPSG:4326", new double[]{
                                buffered.getCoordinates()[i].x, buffered.getCoordinates()[i].y
                        });
                        if (result != null) {
                            list.add(new Coordinate(result[0], result[1]));
                        }
                    }
                    return list;
                }
            }

            return null;
        }

        /**
         * Runs on the UI thread after doInBackground, so the callback may touch views; a null
         * callback simply discards the result.
         */
        @Override
        protected void onPostExecute(List<Coordinate> coordinates) {
            if (callback != null) {
                callback.onResult(coordinates);
            }
        }
    }

    /**
     * Single-method result callback used for header loading, buffering and other asynchronous
     * results in this class.
     */
    public interface GetData<T> {
        void onResult(T data);
    }

    /**
     * Listeners registered through IMapFragment.addCallback; showGotoXY registers one so the
     * GotoXY panel follows the map's location and scale.
     */
    public interface Callbacks {
        void onLocationChanged(double lng, double lat, double scale);

        void onFeatureSelected(clsF item);
    }

    /**
     * Binds toolbar_main from the root view and keeps it hidden until the host shows it. The
     * tracking item is hidden without the tracking resource permission, and the changes item shows
     * only when versioning is enabled.
     */
    public static void initToolbarMain(Fragment context, IMapFragment fragment, List<Permission> permissions, Toolbar.OnMenuItemClickListener listener) {
        fragment.setToolbarMain(fragment.getRootView().findViewById(R.id.toolbar_main));
        fragment.getToolbarMain().setVisibility(View.GONE);
        fragment.getToolbarMain().inflateMenu(R.menu.menu_main);
        fragment.getToolbarMain().setOnMenuItemClickListener(listener);

        if (!ResourceUtils.hasPermission(permissions, Constants.RESOURCE_ID_TRACKING)) {
            fragment.getToolbarMain().getMenu().findItem(R.id.tracking).setVisible(false);
        }

        fragment.getToolbarMain().getMenu().findItem(R.id.changes).setVisible(fragment.isVersioningEnabled());

        // An extra item added in code opens the offline changes dialog; returning false leaves the
        // click unconsumed, so the menu may still pass it on to the listener set above.
        fragment.getToolbarMain().getMenu().add(R.string.changes_offline).setOnMenuItemClickListener(item -> {
            changeOffline(context);
            return false;
        });
    }

    /**
     * The dialog is shown before the tab is added, and the offline-changes fragment receives the
     * host fragment's own arguments unchanged.
     */
    public static void changeOffline(Fragment context) {
        MapDialogFragment dialogFragment = new MapDialogFragment();
        dialogFragment.show(context.getChildFragmentManager(), "Offline");
        dialogFragment.showDialog();
        ChangesOfflineFragment fragment = new ChangesOfflineFragment();
        fragment.setArguments(context.getArguments());
        dialogFragment.addFragment(context.getString(R.string.changes_offline), fragment);
    }

    /**
     * The edit toolbar keeps its layout visibility here; startEditing is what makes it visible
     * when a drawing session begins.
     */
    public static void initToolbarEdit(IMapFragment fragment, Toolbar.OnMenuItemClickListener listener) {
        fragment.setToolbarEdit(fragment.getRootView().findViewById(R.id.toolbar_edit));
        fragment.getToolbarEdit().inflateMenu(R.menu.menu_edit);
        fragment.getToolbarEdit().setOnMenuItemClickListener(listener);
    }

    /**
     * The back button returns from a feature shown on the map to the hidden layer-options dialog;
     * showFeature is the counterpart that shows it and hides the dialog.
     */
    public static void initButtonBack(IMapFragment fragment) {
        fragment.setButtonBack(fragment.getRootView().findViewById(R.id.back));
        fragment.getButtonBack().setOnClickListener(v -> showLayerOptions(fragment));
    }

    /**
     * The layers panel receives the serialized session cookie and the quoted user/group id string
     * from getIdList, and it replaces whatever is in the right drawer container.
     */
    public static void initLayersFragment(Fragment context, IMapFragment fragment, LayersFragment.LayersListener listener) {
        Bundle args = new Bundle();
        args.putString("arg.cookie", HttpUtil.serializeCookie(fragment.getCookie()));
        args.putString("arg.id.list", getIdList(fragment.getUser()));
        fragment.setLayersFragment(new LayersFragment());
        fragment.getLayersFragment().setArguments(args);
        fragment.getLayersFragment().setLayersListener(listener);
        context.getChildFragmentManager().beginTransaction().replace(R.id.drawer_right_container, fragment.getLayersFragment()).commit();
    }

    /**
     * Clearing the flag makes the next onResume run init again, provided permissions are granted
     * by then.
     */
    public static void onDetach(IMapFragment fragment) {
        fragment.setInitialized(false);
    }

    /**
     * init runs once per attach and only after both permissions are granted; if they are not, the
     * flag stays false and a later onResume, after onRequestPermissionsResult has updated the
     * flag, runs it.
     */
    public static void onResume(IMapFragment fragment) {
        if (!fragment.getInitialized() && fragment.getPermissionsGranted()) {
            fragment.init();
            fragment.setInitialized(true);
        }

        // When the back button is showing, a feature is being viewed outside the layer-options
        // dialog, so that dialog is hidden again after the fragment resumes.
        if (fragment.getButtonBack() != null && fragment.getButtonBack().getVisibility() == View.VISIBLE) {
            fragment.getButtonBack().setVisibility(View.VISIBLE);
            fragment.getLayerOptionsFragment().hideDialog();
        }
    }

    /**
     * Each branch checks the current state first, so opening an open drawer or closing a closed
     * one does nothing; opening a drawer fires the drawer listener, which pushes the drawer
     * back-stack entry.
     */
    public static void drawerSwitch(IMapFragment fragment, int drawer, boolean open) {
        if (open && !fragment.getDrawerLayout().isDrawerOpen(drawer)) {
            fragment.getDrawerLayout().openDrawer(drawer);
        }

        if (!open && fragment.getDrawerLayout().isDrawerOpen(drawer)) {
            fragment.getDrawerLayout().closeDrawer(drawer);
        }
    }

    /**
     * The search fragment is created once and cached on the IMapFragment; its arguments and
     * listener are set only on that first creation. Expanding the sheet leads
     * handleSheetStateChanged to push the sheet back-stack entry.
     */
    public static void showSearch(Fragment context, IMapFragment fragment, SearchFragment.SearchListener listener) {
        if (fragment.getSearchFragment() == null) {
            SearchFragment searchFragment = new SearchFragment();
            searchFragment.setArguments(context.getArguments());
            searchFragment.setListener(listener);
            fragment.setSearchFragment(searchFragment);
        }
        context.getChildFragmentManager().beginTransaction().replace(R.id.sheet_container, fragment.getSearchFragment()).commit();
        fragment.getSheetBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * On first use the GotoXY fragment is created with a listener that hides the sheet on close
     * and moves the map on input. Its arguments are replaced on every call with the current
     * lat/lon/zoom, so it opens at the present view.
     */
    public static void showGotoXY(Fragment context, IMapFragment fragment) {
        if (fragment.getGotoXYFragment() == null) {
            fragment.setGotoXYFragment(new GotoXYFragment());
            fragment.getGotoXYFragment().setListener(new GotoXYFragment.Listener() {
                @Override
                public void onClose() {
                    fragment.getSheetBehavior().setState(BottomSheetBehavior.STATE_HIDDEN);
                }

                @Override
                public void onChange(Double x, Double y, Double zoom) {
                    fragment.moveTo(x, y, zoom);
                }
            });
            // Registered only inside the null check, so repeated calls do not add duplicate
            // location listeners; each map move updates the panel's fields.
            fragment.addCallback(new Callbacks() {
                @Override
                public void onLocationChanged(double lng, double lat, double scale) {
                    fragment.getGotoXYFragment().update(lng, lat, scale);
                }

                @Override
                public void onFeatureSelected(clsF item) {

                }
            });
        }
        Bundle args = new Bundle(context.getArguments());
        args.putDoubleArray("arg.state", fragment.getCurrentLatLonZoom());
        fragment.getGotoXYFragment().setArguments(args);
        context.getChildFragmentManager().beginTransaction().replace(R.id.sheet_container, fragment.getGotoXYFragment()).commit();
        fragment.getSheetBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * The tracking fragment is cached after the first call; later calls only put it back in the
     * left drawer and open that drawer.
     */
    public static void showTracking(Fragment context, IMapFragment fragment, TrackingFragment.TrackingListener listener) {
        if (fragment.getTrackingFragment() == null) {
            TrackingFragment trackingFragment = new TrackingFragment();
            trackingFragment.setArguments(context.getArguments());
            trackingFragment.setTrackingListener(listener);
            fragment.setTrackingFragment(trackingFragment);
        }
        context.getChildFragmentManager().beginTransaction().replace(R.id.drawer_left_container, fragment.getTrackingFragment()).commit();
        drawerSwitch(fragment, Gravity.START, true);
    }

    /**
     * The change, its workflow logs and the layer key style travel to ChangeFragment as JSON
     * strings layered over the changes list's arguments. onRefresh closes this dialog and reloads
     * the list behind it.
     */
    public static void showChange(IMapFragment fragment, ChangesFragment changesFragment, MapService_SrvGetSessionResult change, List<MapService_SessionWorkflowLog> logs, KeyStyle keyStyle) {
        MapDialogFragment dlgChange = new MapDialogFragment();
        ChangeFragment changeFragment = new ChangeFragment();
        Gson gson = new Gson();
        Bundle args = new Bundle(changesFragment.getArguments());
        args.putString("arg.change", gson.toJson(change));
        args.putString("arg.logs", gson.toJson(logs));
        args.putString("arg.key.style", gson.toJson(keyStyle));
        changeFragment.setArguments(args);
        changeFragment.setCallbacks(new ChangeFragment.Callbacks() {
            @Override
            public void onRefresh() {
                dlgChange.dismiss();
                changesFragment.load();
            }

            @Override
            public void onWktListClick(List<String> tags) {
                // Every WKT tag becomes a map annotation and the map animates to the first one; an
                // empty list adds nothing and leaves the view where it is.
                for (String wkt : tags) {
                    fragment.addAnnotation(wkt);
                }

                if (tags.size() > 0) {
                    fragment.animateTo(tags.get(0));
                }
            }
        });
        dlgChange.show(changesFragment.getChildFragmentManager(), "LayerChange");
        dlgChange.addFragment("تغییرات لایه", changeFragment);
    }

    /**
     * Clicking a change runs a two-request chain: workflow logs for the session, then the key
     * style for the change's layer, and only then showChange. Either failure dismisses the
     * progress dialog, logs the error and shows a toast.
     */
    public static void showChanges(Fragment context, IMapFragment fragment) {
        MapDialogFragment dlgChanges = new MapDialogFragment();
        ChangesFragment changesFragment = new ChangesFragment();
        changesFragment.setArguments(new Bundle(context.getArguments()));
        changesFragment.setListener(new ChangesFragment.ChangesListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onItemClick(MapService_SrvGetSessionResult change) {
                // Created with an empty message and as non-cancelable (last argument false), so
                // the user cannot dismiss it while the requests run; each step sets its own
                // message.
                ProgressDialog progress = ProgressDialog.show(context.getContext(), "", "", true, false);
                BaseServiceHelper.Callback<List<MapService_SessionWorkflowLog>> callbackLogs = new BaseServiceHelper.Callback<List<MapService_SessionWorkflowLog>>() {
                    @Override
                    public void onResponse(List<MapService_SessionWorkflowLog> data) {
                        // The message switches to the header prompt between the first and the
                        // second request.
                        progress.setMessage(context.getString(R.string.prompt_get_layer_header));
                        MapServiceHelper.GetKeyStyleAsync(change.getNidLayer().toString(), new BaseServiceHelper.Callback<KeyStyle>() {
                            @Override
                            public void onResponse(KeyStyle keyStyle) {
                                progress.dismiss();
                                MapCommon.showChange(fragment, changesFragment, change, data, keyStyle);
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                progress.dismiss();
                                Logger.log(t);
                                ToastEx.show(context.getContext(), R.string.error_get_layer_header);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        progress.dismiss();
                        Logger.log(t);
                        ToastEx.show(context.getContext(), R.string.error_get_change);
                    }
                };
                // The first step's message is set just before the request starts.
                progress.setMessage(context.getString(R.string.prompt_get_change));
                MapServiceHelper.GetMapService_SessionWorkflowLogAsync(change.getNidSession(), callbackLogs);
            }
        });
        dlgChanges.show(context.getChildFragmentManager(), "LayerChanges");
        dlgChanges.addFragment(context.getString(R.string.menu_main_changes), changesFragment);
    }

    /**
     * The account id comes from the user's GUID; like the other arguments and the listener, it is
     * set only when the fragment is first created, and later calls reuse that instance.
     */
    public static void showUserPlaces(Fragment context, IMapFragment fragment, User user, UserPlacesFragment.UserPlacesListener listener) {
        if (fragment.getUserPlacesFragment() == null) {
            Bundle args = new Bundle(context.getArguments());
            args.putString("arg.account.id", user.getGUID().toString());
            UserPlacesFragment userPlacesFragment = new UserPlacesFragment();
            userPlacesFragment.setArguments(args);
            userPlacesFragment.setListener(listener);
            fragment.setUserPlacesFragment(userPlacesFragment);
        }
        context.getChildFragmentManager().beginTransaction().replace(R.id.drawer_left_container, fragment.getUserPlacesFragment()).commit();
        drawerSwitch(fragment, Gravity.START, true);
    }

    /**
     * The add-place fragment gets the serialized cookie and the place as JSON. On success the
     * dialog closes and the places list reloads if it has been created; unlike most dialogs here,
     * the tab is added before show.
     */
    public static void showAddUserPlaceDialog(Fragment context, IMapFragment fragment, UserPlace userPlace) {
        MapDialogFragment dialog = new MapDialogFragment();
        AddUserPlaceFragment addPlaceFragment = new AddUserPlaceFragment();
        addPlaceFragment.setAddUserPlaceListener(() -> {
            dialog.dismiss();
            if (fragment.getUserPlacesFragment() != null) {
                fragment.getUserPlacesFragment().load();
            }
        });
        Bundle args = new Bundle();
        args.putString("arg.cookie", HttpUtil.serializeCookie(fragment.getCookie()));
        args.putString("arg.user.place", new Gson().toJson(userPlace));
        addPlaceFragment.setArguments(args);
        dialog.addFragment("افزودن موقعیت", addPlaceFragment);
        dialog.show(context.getChildFragmentManager(), "AddUserPlace");
    }

    /**
     * A new location fragment is built on each call, not cached, carrying the coordinates and the
     * raw data string as arguments.
     */
    public static void showLocationInfo(Fragment context, IMapFragment fragment, double lat, double lng, String data, LocationFragment.LocationListener listener) {
        Bundle args = new Bundle();
        args.putDouble("arg.lat", lat);
        args.putDouble("arg.lng", lng);
        args.putString("arg.data", data);
        LocationFragment locationFragment = new LocationFragment();
        locationFragment.setArguments(args);
        locationFragment.setLocationListener(listener);
        context.getChildFragmentManager().beginTransaction().replace(R.id.drawer_left_container, locationFragment).commit();
        drawerSwitch(fragment, Gravity.START, true);
    }

    /**
     * Re-shows the existing, hidden layer-options dialog and hides the back button; it expects
     * getLayerOptionsFragment to be non-null.
     */
    public static void showLayerOptions(IMapFragment fragment) {
        fragment.getButtonBack().setVisibility(View.GONE);
        fragment.getLayerOptionsFragment().showDialog();
    }

    /**
     * Headers are loaded at most once per node and cached on it; the dialog opens with an empty
     * WKT array, so no geometry query is passed to the features list.
     */
    public static void showLayerOptions(Fragment context, IMapFragment fragment, MapLayerNode node, boolean appendDetail) {
        if (node.getLayerHeaders() != null) {
            openLayerOptions(context, fragment, node, new String[0], appendDetail);
        } else {
            // If loading fails the listener is not called, so the dialog does not open;
            // loadHeaders shows the error toast itself.
            loadHeaders(context, fragment, node, header -> {
                node.setLayerHeaders(Arrays.asList(header));
                openLayerOptions(context, fragment, node, new String[0], appendDetail);
            });
        }
    }

    public static void showLayerOptions(Fragment context, IMapFragment fragment, MapLayerNode node) {
        showLayerOptions(context, fragment, node, false);
    }

    /**
     * The history fragment is created once, but its location is replaced on every call, so the
     * same panel shows whichever target was chosen last.
     */
    public static void showTrackingHistory(Fragment context, IMapFragment fragment, TrackingLocation location, TrackingHistoryFragment.Listener listener) {
        if (fragment.getTrackingHistoryFragment() == null) {
            fragment.setTrackingHistoryFragment(new TrackingHistoryFragment());
            fragment.getTrackingHistoryFragment().setArguments(context.getArguments());
            fragment.getTrackingHistoryFragment().setListener(listener);
        }
        fragment.getTrackingHistoryFragment().setLocation(location);
        context.getChildFragmentManager().beginTransaction().replace(R.id.sheet_container, fragment.getTrackingHistoryFragment()).commit();
        fragment.getSheetBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Same caching rule as showTrackingHistory: one path-history fragment, with its location
     * refreshed on each call.
     */
    public static void showTrackingPathHistory(Fragment context, IMapFragment fragment, TrackingLocation location, TrackingHistoryPathFragment.Listener listener) {
        if (fragment.getTrackingHistoryPathFragment() == null) {
            fragment.setTrackingHistoryPathFragment(new TrackingHistoryPathFragment());
            fragment.getTrackingHistoryPathFragment().setArguments(context.getArguments());
            fragment.getTrackingHistoryPathFragment().setListener(listener);
        }
        fragment.getTrackingHistoryPathFragment().setLocation(location);
        context.getChildFragmentManager().beginTransaction().replace(R.id.sheet_container, fragment.getTrackingHistoryPathFragment()).commit();
        fragment.getSheetBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Before the chart is shown, the sheet and its container are stretched to the full parent
     * height and a new layout pass is requested, so the chart fills the screen rather than the
     * sheet's previous height.
     */
    public static void showTrackingChart(Fragment context, IMapFragment fragment) {
        LinearLayout sheet = fragment.getDrawerLayout().findViewById(R.id.sheet);
        ViewGroup.LayoutParams params = sheet.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        sheet.setLayoutParams(params);

        FrameLayout sheetContainer = fragment.getDrawerLayout().findViewById(R.id.sheet_container);
        ViewGroup.LayoutParams containerParams = sheetContainer.getLayoutParams();
        containerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        sheetContainer.setLayoutParams(containerParams);
        sheetContainer.invalidate();
        fragment.getDrawerLayout().invalidate();
        fragment.getDrawerLayout().requestLayout();

        if (fragment.getTrackingChartFragment() == null) {
            fragment.setTrackingChartFragment(new TrackingChartFragment());
            // The chart's listener hides the sheet, which in turn pops the sheet back-stack entry
            // through handleSheetStateChanged.
            fragment.getTrackingChartFragment().setListener(() -> fragment.getSheetBehavior().setState(BottomSheetBehavior.STATE_HIDDEN));
        }
        fragment.getTrackingChartFragment().getView();
        context.getChildFragmentManager().beginTransaction().replace(R.id.sheet_container, fragment.getTrackingChartFragment()).commit();
        fragment.getSheetBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Only one header request runs at a time: while a task is stored on the IMapFragment, further
     * calls return at once and their listener is never called. The progress dialog appears only
     * while attached to a Context.
     */
    public static void loadHeaders(Fragment context, IMapFragment fragment, MapLayerNode node, GetData<LayerExtendFieldHeader[]> listener) {
        if (fragment.getLayerHeaderTask() == null) {
            ProgressDialog dialog = context.getContext() != null ? ProgressDialog.show(context.getContext(), "", context.getContext().getString(R.string.prompt_get_layer_header), true, false) : null;
            fragment.setLayerHeaderTask(new GetLayerExtendFieldHeaderTask(fragment.getCookie(), fragment.getUser(), fragment.getPermissions(), node, (headers, code) -> {
                // On completion the progress closes; non-null headers go to the listener, while
                // null shows an error toast instead, and the stored task is cleared so a later
                // call can start a new request.
                if (dialog != null) dialog.dismiss();
                if (headers != null) {
                    if (listener != null) {
                        listener.onResult(headers);
                    }
                } else if (context.getContext() != null) {
                    ToastEx.show(context.getContext(), R.string.error_get_layer_header);
                }
                fragment.setLayerHeaderTask(null);
            }));
            fragment.getLayerHeaderTask().execute();
        }
    }

    /**
     * Any exception from dismiss is logged, and the reference is cleared either way, so the next
     * openLayerOptions builds a fresh dialog.
     */
    public static void closeLayerOptions(IMapFragment fragment) {
        if (fragment.getLayerOptionsFragment() != null) {
            try {
                fragment.getLayerOptionsFragment().dismiss();
            } catch (Exception e) {
                Logger.log(e);
            }
        }
        fragment.setLayerOptionsFragment(null);
    }

    /**
     * Rebuilds the layer-options dialog only when reload is set or the node differs by reference
     * from the current one; otherwise the hidden dialog is just shown again. The rebuilt dialog
     * has tabs for the feature list, its filter and, optionally, the form settings.
     */
    public static void openLayerOptions(Fragment context, IMapFragment fragment, MapLayerNode node, String[] wktData, boolean appendDetail, boolean reload) {
        // Nodes are compared with != on references, so a different object for the same layer still
        // causes a rebuild.
        if (reload || fragment.getLayerOptionsNode() != node) {
            closeLayerOptions(fragment);
            fragment.setLayerOptionsNode(node);

            // Load features
            Bundle args = new Bundle(context.getArguments());
            args.putString("arg.node", new Gson().toJson(node));
            args.putStringArray("arg.wkt.array", wktData);
            FeaturesFragment featuresFragment = new FeaturesFragment();
            featuresFragment.setArguments(args);
            featuresFragment.setFeaturesListener(new FeaturesFragment.FeaturesListener() {
                @Override
                public void onFeatureShow(clsF item) {
                    MapCommon.showFeature(fragment, item);
                }

                @Override
                public void onFeatureEdit(clsF item) {
                    // The node is read from the IMapFragment at click time, not captured here; the
                    // dialog's close listener sets it back to null.
                    MapCommon.editFeature(context, fragment, item, fragment.getLayerOptionsNode(), appendDetail);
                }
            });
            // The features list uses the map fragment's context-menu listener, so long-press
            // actions are handled by the host.
            featuresFragment.setContextMenuListener(fragment.getFeaturesContextMenu());

            // Show dialog
            fragment.setLayerOptionsFragment(new MapDialogFragment());
            // Resetting the node when the dialog closes makes the next open for the same node
            // rebuild rather than re-show a dismissed dialog.
            fragment.getLayerOptionsFragment().setMapDialogListener(() -> {
                fragment.setLayerOptionsNode(null); // Reset node after close dialog
                if (fragment.getButtonBack() != null) {
                    fragment.getButtonBack().setVisibility(View.GONE);
                }
            });
            // The dialog is shown before its tabs are added; each addFragment below appends one
            // tab.
            fragment.getLayerOptionsFragment().show(context.getChildFragmentManager(), "LayerOptions");

            // Add tabs
            fragment.getLayerOptionsFragment().addFragment("لیست عارضه", featuresFragment);

            Bundle argsFilter = new Bundle(context.getArguments());
            argsFilter.putString("arg.node", new Gson().toJson(node));
            FeaturesFilterFragment filterFragment = new FeaturesFilterFragment();
            filterFragment.setArguments(argsFilter);
            // The filter tab pushes its filter straight into the features tab through this method
            // reference.
            filterFragment.setCallbacks(featuresFragment::setFilter);
            fragment.getLayerOptionsFragment().addFragment("فیلتر", filterFragment);

            // The form-settings tab appears only when appendDetail is requested and the user has
            // the form-config resource permission.
            if (appendDetail && ResourceUtils.hasPermission(fragment.getPermissions(), Constants.RESOURCE_ID_MOBILE_GIS_FORM_CONFIG)) {
                Bundle argsForm = new Bundle(context.getArguments());
                argsForm.putString("arg.node", new Gson().toJson(node));
                FormConfigFragment formConfigFragment = new FormConfigFragment();
                formConfigFragment.setArguments(argsForm);
                fragment.getLayerOptionsFragment().addFragment("تنظیمات فرم", formConfigFragment);
            }
        } else {
            // Same node and no reload: the existing dialog is re-shown and the back button hidden.
            showLayerOptions(fragment);
        }
    }

    /**
     * Convenience overload that never forces a rebuild.
     */
    public static void openLayerOptions(Fragment context, IMapFragment fragment, MapLayerNode node, String[] wktData, boolean appendFeature) {
        openLayerOptions(context, fragment, node, wktData, appendFeature, false);
    }

    /**
     * The feature, its layer node and the cookie go in as JSON and serialized arguments;
     * featureData is left out when null, as for a newly drawn feature. appendFeature becomes the
     * save-indirect flag, and on success the dialog closes with a toast if still attached.
     */
    public static void showFeatureDialog(Fragment context, IMapFragment fragment, MapLayerNode layerNode, ClsFeature feature, clsF featureData, boolean appendFeature) {
        Bundle args = new Bundle(context.getArguments());
        args.putString("arg.cookie", HttpUtil.serializeCookie(fragment.getCookie()));
        args.putString("arg.node", new Gson().toJson(layerNode));
        args.putString("arg.feature", new Gson().toJson(feature));
        if (featureData != null)
            args.putString("arg.feature.data", new Gson().toJson(featureData));
        args.putBoolean("arg.save.indirect", appendFeature);
        MapDialogFragment dialog = new MapDialogFragment();
        FeatureFragment featureFragment = new FeatureFragment();
        featureFragment.setArguments(args);
        featureFragment.setFeatureListener(() -> {
            dialog.dismiss();
            if (context.getContext() != null)
                ToastEx.show(context.getContext(), "ارسال موفق");
        });
        dialog.addFragment("عارضه", featureFragment);
        dialog.show(context.getChildFragmentManager(), "Feature");
    }

    /**
     * Needs an editing geometry. In Feature mode the layer node must exist, the layer must allow
     * edits and its type must match, then a geofence distance check runs before the dialog opens.
     * POI mode opens the add-place dialog; other modes do nothing.
     */
    public static void saveDrawing(Fragment context, IMapFragment fragment, boolean appendFeature) {
        Geometry geometry = fragment.getEditingGeometry();
        if (geometry != null) {
            switch (fragment.getMapDrawingMode()) {
                case Feature:
                    MapLayerNode layerNode = fragment.getLayerEditingNode();
                    if (layerNode != null) {
                        MapService_GetLayerListResult layer = layerNode.getLayer();
                        if (layer.isAllowEdit()) {
                            // Check geometry type
                            int layerType = layer.getGeomType();
                            GeometryType geomType = fragment.getGeometryType();
                            // Layer type codes map as follows: 0 accepts any geometry, 1 only
                            // LineString, 2 only Polygon and 3 only Point; for example, a drawn
                            // polygon on a type-1 layer shows the feature-type error, and any
                            // other code is rejected.
                            if (layerType == 0 || (layerType == 1 && geomType == GeometryType.LineString) || (layerType == 2 && geomType == GeometryType.Polygon) || (layerType == 3 && geomType == GeometryType.Point)) {
                                // Check feature geofence
                                int geoFenceDistance = Integer.parseInt(EsupFactory.getConfigString("setting.map.geo_fence.distance", "-1"));
                                com.garmeria.map.Utils.checkDistance(context.getContext(), geometry.toText(), geoFenceDistance, result -> {
                                    if (result) {
                                        showFeatureDialog(context, fragment, layerNode, MapCommon.getFeature(geometry.toText(), layer, fragment.getUser()), null, appendFeature);
                                    }
                                });
                            } else {
                                ToastEx.show(context.getContext(), R.string.error_feature_type);
                            }
                        } else ToastEx.show(context.getContext(), R.string.error_permission_edit);
                    } else ToastEx.show(context.getContext(), R.string.error_layer_node);
                    break;
                // The place gets the current user's account GUID and the drawn geometry as WKT;
                // this branch needs a non-null user.
                case POI:
                    UserPlace userPlace = new UserPlace();
                    userPlace.setNidAccount(fragment.getUser().getGUID().toString());
                    userPlace.setWKT(geometry.toText());
                    showAddUserPlaceDialog(context, fragment, userPlace);
                    break;
            }
        } else ToastEx.show(context.getContext(), R.string.error_drawing);
    }

    public static void saveDrawing(Fragment context, IMapFragment fragment) {
        saveDrawing(context, fragment, false);
    }

    /**
     * The layer-options dialog is hidden, not dismissed, and the back button is shown, so
     * showLayerOptions(fragment) can return to the same dialog with its list and filter intact.
     */
    public static void showFeature(IMapFragment fragment, clsF item) {
        fragment.getButtonBack().setVisibility(View.VISIBLE);
        fragment.getLayerOptionsFragment().hideDialog();
        fragment.showFeature(item);
    }

    /**
     * With appendFeature, the feature's WKT is parsed and loaded as the editing geometry in
     * Feature drawing mode, so the user can redraw it; a parse failure shows a toast and returns
     * before anything changes. Otherwise a ClsFeature keyed by the existing GUID opens the
     * attribute dialog directly.
     */
    public static void editFeature(Fragment context, IMapFragment fragment, clsF featureData, MapLayerNode layerNode, boolean appendFeature) {
        if (appendFeature) {
            Geometry geometry;
            try {
                geometry = new WKTReader().read(featureData.getWkt());
            } catch (Exception e) {
                Logger.log(e);
                ToastEx.show(context.getContext(), R.string.invalid_geometry);
                return;
            }
            // Show toolbar and set mode
            closeLayerOptions(fragment);
            startEditing(fragment);
            fragment.setMapDrawingMode(MapDrawingMode.Feature);
            fragment.setLayerEditingNode(layerNode);
            fragment.setEditingGeometry(geometry);
            fragment.animateTo(featureData.getWkt());
        } else {
            ClsFeature feature = new ClsFeature();
            // UUID.fromString throws IllegalArgumentException if the feature's GUID string is not
            // a valid UUID.
            feature.setGUID(UUID.fromString(featureData.getGUID()));
            feature.setLayerName(layerNode.getLayer().getFarsiName());
            feature.setLayerID(layerNode.getLayer().getID());
            feature.setSubLayerID(layerNode.getLayer().getMainLayerId());
            feature.setNidUser(fragment.getUser().getGUID().toString());
            feature.setUserName(fragment.getUser().getFullName());
            feature.setNidUserGroupPerimeision(getIdList(fragment.getUser()));
            feature.setGeogWKT(featureData.getWkt());
            showFeatureDialog(context, fragment, layerNode, feature, featureData, appendFeature);
        }
    }

    /**
     * Resets the map before entering Drawing mode and showing the edit toolbar; callers set the
     * specific drawing mode after this returns.
     */
    public static void startEditing(IMapFragment fragment) {
        fragment.resetMap();
        fragment.setMapMode(MapMode.Drawing);
        fragment.getToolbarEdit().setVisibility(View.VISIBLE);
    }

    /**
     * Editing starts only after the layer's headers arrive, and they are stored on the node so the
     * feature dialog can use them; if a header request is already pending, this call does nothing.
     */
    public static void startEditing(Fragment context, IMapFragment fragment, MapLayerNode node) {
        loadHeaders(context, fragment, node, headers -> {
            if (headers != null) {
                MapCommon.startEditing(fragment);
                fragment.setLayerEditingNode(node);
                fragment.getLayerEditingNode().setLayerHeaders(Arrays.asList(headers));
                fragment.setMapDrawingMode(MapDrawingMode.Feature);
            }
        });
    }

    /**
     * The left drawer is closed so the map is free for drawing the new place.
     */
    public static void startAddingUserPlace(IMapFragment fragment) {
        startEditing(fragment);
        drawerSwitch(fragment, Gravity.START, false);
        fragment.setMapDrawingMode(MapDrawingMode.POI);
    }

    public static void startMeasuring(IMapFragment fragment) {
        startEditing(fragment);
        fragment.setMapDrawingMode(MapDrawingMode.Measuring);
    }

    /**
     * Builds a new feature with no GUID, unlike editFeature's non-append branch, which copies the
     * existing one; the permission field gets the quoted id string from getIdList.
     */
    public static ClsFeature getFeature(String wkt, MapService_GetLayerListResult layer, User user) {
        ClsFeature feature = new ClsFeature();
        feature.setLayerName(layer.getFarsiName());
        feature.setLayerID(layer.getID());
        feature.setSubLayerID(layer.getMainLayerId());
        feature.setNidUser(user.getGUID().toString());
        feature.setUserName(user.getFullName());
        feature.setNidUserGroupPerimeision(getIdList(user));
        feature.setGeogWKT(wkt);
        return feature;
    }

    /**
     * Buffers a single point synchronously on the caller's thread, projecting through UTM as
     * BufferTask does but without its small-distance check. It returns null when the point cannot
     * be projected, and a zero distance gives an empty polygon and thus an empty list.
     */
    public static List<Coordinate> getBuffer(Coordinate coordinate, double distance) {
        List<Coordinate> result;
        double[] coordinateUTM = com.garmeria.map.Utils.toUTM(new double[]{coordinate.y, coordinate.x});
        if (coordinateUTM != null) {
            int utmSrid = com.garmeria.map.Utils.getUtmSrid(new double[]{coordinate.y, coordinate.x});
            Geometry geometry = getGeometry(utmSrid, new Coordinate[]{new Coordinate(coordinateUTM[0], coordinateUTM[1])}, GeometryType.Point);
            if (geometry != null) {
                Geometry buffered = geometry.buffer(distance);
                Coordinate[] coordinates = buffered.getCoordinates();
                result = new ArrayList<>();
                for (Coordinate item : coordinates) {
                    double[] coordinateWGS84 = com.garmeria.map.Utils.transform("EPSG:" + utmSrid, "EPSG:4326", new double[]{item.x, item.y});
                    if (coordinateWGS84 != null) {
                        result.add(new Coordinate(coordinateWGS84[0], coordinateWGS84[1]));
                    }
                }
                return result;
            }
        }

        return null;
    }

    /**
     * Builds a JTS geometry in the given SRID, or returns null when the coordinate count does not
     * fit: a Point needs exactly one, a LineString at least two and a Polygon at least three
     * before closing. Factory exceptions are logged and also give null.
     */
    public static Geometry getGeometry(int srid, Coordinate[] coordinates, GeometryType type) {
        PrecisionModel precisionModel;
        // SRID 4326 uses a fixed-scale precision model; every other SRID, including the UTM codes
        // passed in by this class, uses single floating precision, which rounds coordinates to
        // float.
        if (srid == 4326) {
            precisionModel = new PrecisionModel(9.007199254740992E15);
        } else {
            precisionModel = new PrecisionModel(PrecisionModel.FLOATING_SINGLE);
        }
        GeometryFactory factory = new GeometryFactory(precisionModel, srid);
        switch (type) {
            case Point:
                if (coordinates.length == 1) {
                    return factory.createPoint(coordinates[0]);
                }
                break;
            case LineString:
                if( coordinates.length > 1 ) {
                    try {
                        return factory.createLineString(coordinates);
                    } catch (Exception e) {
                        Logger.log(e);
                    }
                }
                break;
            case Polygon:
                if( coordinates.length > 2 ) {
                    try {
                        // Close the ring when the last point differs from the first
                        if (!coordinates[0].equals2D(coordinates[coordinates.length - 1])) {
                            // For example, open input A,B,C becomes A,B,C,A, the four-point closed
                            // ring JTS requires. Input A,B,A is already closed but has only three
                            // points, so createPolygon throws and null is returned.
                            coordinates = ArrayUtils.addAll(coordinates, coordinates[0]);
                        }
                        return factory.createPolygon(coordinates);
                    } catch (Exception e) {
                        Logger.log(e);
                    }
                }
                break;
        }

        return null;
    }

    /**
     * Asks for a buffer distance in a non-cancelable dialog and runs BufferTask on the current
     * editing geometry; without a geometry or with an Unknown type, it shows an error toast
     * instead. Nothing happens when detached from a Context.
     */
    public static void buffer(Fragment context, IMapFragment map, GetData<List<Coordinate>> buffer) {
        if (context.getContext() == null) return;
        if (map.getEditingGeometry() != null && map.getGeometryType() != GeometryType.Unknown) {
            // Create edit text
            int dip1 = Utils.dip2pix(context.getContext(), 1);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(dip1 * 10, 0, 10 * dip1, 0);
            EditText editText = new EditText(context.getContext());
            // Signed decimal input allows negative distances, which BufferTask passes on to JTS as
            // an inward buffer.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            editText.setLayoutParams(params);

            // Show dialog
            new AlertDialog.Builder(context.getContext())
                    .setCancelable(false)
                    .setTitle("")
                    .setMessage("فاصله بافر (متر)")
                    .setView(editText)
                    .setPositiveButton("محاسبه", (dlg, which) -> {
                        try {
                            // Input errors such as empty or non-numeric text are caught and
                            // logged before the progress shows, and no buffer is computed. The
                            // task runs on the thread pool so it does not queue behind other
                            // AsyncTasks on the serial executor.
                            double distance = Double.parseDouble(editText.getText().toString());
                            ProgressDialog progress = ProgressDialog.show(context.getContext(), "", context.getContext().getString(R.string.prompt_calculating), true, false);
                            // The geometry and its type are read when the button is pressed, not
                            // when the dialog opened; a null result shows the calculation-error
                            // toast, otherwise the coordinates go to the caller's callback.
                            new BufferTask(map.getEditingGeometry(), map.getGeometryType(), distance, coordinates -> {
                                progress.dismiss();
                                if (coordinates == null) {
                                    ToastEx.show(context.getContext(), R.string.error_calculation);
                                } else {
                                    if (buffer != null) {
                                        buffer.onResult(coordinates);
                                    }
                                }
                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (Exception e) {
                            Logger.log(e);
                        }
                    })
                    .setNegativeButton("انصراف", (dlg, which) -> {
                    })
                    .create().show();
        } else {
            ToastEx.show(context.getContext(), R.string.error_feature);
        }
    }

    /**
     * Shows measurements of the editing geometry in a dialog: a Point shows WGS84 lng/lat, its
     * zone and UTM X/Y; a LineString shows its length; a Polygon shows perimeter and area, all in
     * UTM meters. Every path that does not reach the dialog ends in the error toast below.
     */
    public static void measure(Fragment context, IMapFragment fragment) {
        Geometry geometry = fragment.getEditingGeometry();
        if (context.getContext() != null && geometry != null) {
            // The type comes from the geometry's own JTS type name, not from the IMapFragment's
            // stored geometry type.
            GeometryType geometryType = com.garmeria.map.Utils.getGeometryType(geometry.getGeometryType());
            if (geometryType != GeometryType.Unknown) {
                // Lengths and areas are computed after projection, because planar math on degrees
                // would not give meters; a null projection falls through to the error toast.
                geometry = MapCommon.convert2UTM(geometry);
                if (geometry != null) {
                    StringBuilder sb = new StringBuilder();
                    if (geometryType == GeometryType.Point) {
                        // Locale.US fixes the decimal point and digits whatever the device locale,
                        // so the values read the same on every device.
                        sb.append(String.format(Locale.US, "Longitude: %.8f\r\n", fragment.getEditingGeometry().getCoordinate().x));
                        sb.append(String.format(Locale.US, "Latitude: %.8f\r\n", fragment.getEditingGeometry().getCoordinate().y));
                        // The zone is derived from the longitude (x) of the original WGS84 point.
                        sb.append(String.format(Locale.US, "Zone: %d\r\n", com.garmeria.map.Utils.getZone(fragment.getEditingGeometry().getCoordinate().x)));
                        sb.append(String.format(Locale.US, "X: %.2f\r\n", geometry.getCoordinate().x));
                        sb.append(String.format(Locale.US, "Y: %.2f\r\n", geometry.getCoordinate().y));
                    } else if (geometryType == GeometryType.LineString) {
                        sb.append(String.format(Locale.US, "طول %.2f متر", geometry.getLength()));
                    } else if (geometryType == GeometryType.Polygon) {
                        sb.append(String.format(Locale.US, "محیط %.2f متر\r\n", geometry.getLength()));
                        sb.append(String.format(Locale.US, "مساحت %.2f متر مربع", geometry.getArea()));
                    }
                    new AlertDialog.Builder(context.getContext())
                            .setMessage(sb.toString())
                            .show();
                    // Returning here skips the error toast that every failed check falls through
                    // to.
                    return;
                }
            }
        }

        ToastEx.show(context.getContext(), R.string.error_feature);
    }

    /**
     * Runs an identify query on the layer being edited by reopening its layer-options dialog with
     * the geometry's WKT. reload is forced, so a new query replaces the list even for the same
     * node; if no geometry is given or stored, an empty array is passed.
     */
    public static void identify(Fragment context, IMapFragment fragment, Geometry geom, boolean appendFeature) {
        if (fragment.getLayerEditingNode() != null) {
            List<String> coords = new ArrayList<>();
            // Add geometry as identify query
            if (geom == null) geom = fragment.getEditingGeometry();
            if (geom != null) {
                coords.add(geom.toText());
            }

            openLayerOptions(context, fragment, fragment.getLayerEditingNode(), coords.toArray(new String[0]), appendFeature, true);
        } else {
            ToastEx.show(context.getContext(), R.string.error_layer_node);
        }
    }

    /**
     * Convenience overload that leaves appendFeature false.
     */
    public static void identify(Fragment context, IMapFragment fragment, Geometry geom) {
        identify(context, fragment, geom, false);
    }

    /**
     * Projects each vertex with toUTM ({lat, lng} order), drops vertices that fail, and rebuilds
     * the geometry in the SRID of the first vertex using the input's own type. It returns null for
     * an empty input or when getGeometry rejects the remaining vertex count.
     */
    public static Geometry convert2UTM(Geometry wgs84) {
        List<Coordinate> coordinates = new ArrayList<>();
        Coordinate[] coords = wgs84.getCoordinates();
        for (Coordinate coord : coords) {
            double[] coordinateUTM = com.garmeria.map.Utils.toUTM(new double[]{coord.y, coord.x});
            if (coordinateUTM != null) {
                coordinates.add(new Coordinate(coordinateUTM[0], coordinateUTM[1]));
            }
        }

        if (coords.length > 0) {
            int utmSrid = com.garmeria.map.Utils.getUtmSrid(new double[]{coords[0].y, coords[0].x});
            return getGeometry(utmSrid, coordinates.toArray(new Coordinate[0]),
                    com.garmeria.map.Utils.getGeometryType(wgs84.getGeometryType()));
        }

        return null;
    }

    /***********************************************************************************************
     * Apply XML Layout
     **********************************************************************************************/
    public static void onCreateView(Fragment fragment, IMapFragment baseFragment, LayoutInflater inflater, ViewGroup container) {
        // Manage back stack
        setupFragmentManager(fragment, baseFragment);

        // Set permissions flag
        setPermissionsGranted(fragment, baseFragment);

        // Create view
        baseFragment.setDrawerLayout((DrawerLayout) inflater.inflate(R.layout.fragment_map_base, container, false));

        // Setup base view
        baseFragment.getDrawerLayout().addDrawerListener(getDrawerListener(fragment));
        // Locking the drawers closed stops users from swiping them open; drawerSwitch still opens
        // and closes them in code.
        baseFragment.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        baseFragment.setDrawerRight(baseFragment.getDrawerLayout().findViewById(R.id.drawer_right));
        baseFragment.setDrawerLeft(baseFragment.getDrawerLayout().findViewById(R.id.drawer_left));
        // The root view holds the map content; the bottom-sheet callback pads its bottom edge as
        // the sheet slides.
        baseFragment.setRootView(baseFragment.getDrawerLayout().findViewById(R.id.rootView));

        // Setup bottom sheet
        baseFragment.setSheetBehavior(BottomSheetBehavior.from(baseFragment.getDrawerLayout().findViewById(R.id.sheet)));
        // The state is set to hidden before the callback is attached, so this initial hide does
        // not reach handleSheetStateChanged.
        baseFragment.getSheetBehavior().setState(BottomSheetBehavior.STATE_HIDDEN);
        baseFragment.getSheetBehavior().setBottomSheetCallback(getBottomSheetCallback(fragment, baseFragment));
    }

    /**
     * Re-checks both permissions directly instead of reading the grant results, so the flag is
     * true only when storage and fine location are both held. It does not call init; the next
     * onResume does.
     */
    public static void onRequestPermissionsResult(Fragment fragment, IMapFragment baseFragment) {
        Context context = fragment.getContext();
        if (context != null) {
            baseFragment.setPermissionsGranted(Utils.hasPermissionExternalStorage(context) && Utils.hasPermissionLocation(context));
            if (!baseFragment.getPermissionsGranted()) {
                new AlertDialog.Builder(context).setMessage("Permission Error").show();
            }
        }
    }

    /***********************************************************************************************
     * Back stack
     **********************************************************************************************/
    public static void setupFragmentManager(Fragment fragment, IMapFragment baseFragment) {
        // Uses the host's own FragmentManager, the same one on which the drawer and sheet
        // listeners push their entries. After any change, drawers close unless the top entry is
        // the drawer tag, and the sheet hides unless it is the sheet tag. For example, expanding
        // the sheet while a drawer is open pushes the sheet tag, so the drawers close.
        FragmentManager manager = fragment.getFragmentManager();
        if (manager != null) {
            manager.addOnBackStackChangedListener(() -> {
                if (!BACK_STACK_DRAWER_TAG.equals(getLastBackStackEntry(fragment)) && baseFragment.getDrawerLayout() != null) {
                    baseFragment.getDrawerLayout().closeDrawers();
                }
                if (!BACK_STACK_SHEET_TAG.equals(getLastBackStackEntry(fragment)) && baseFragment.getSheetBehavior() != null) {
                    baseFragment.getSheetBehavior().setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            });
        }
    }

    /**
     * Returns the name of the top back-stack entry, or null when there is no FragmentManager or
     * the stack is empty.
     */
    public static String getLastBackStackEntry(Fragment fragment) {
        FragmentManager manager = fragment.getFragmentManager();
        int max = manager != null ? manager.getBackStackEntryCount() : 0;
        FragmentManager.BackStackEntry entry = max > 0 ? manager.getBackStackEntryAt(max - 1) : null;
        return entry != null ? entry.getName() : null;
    }

    /***********************************************************************************************
     * Permissions
     **********************************************************************************************/
    public static void setPermissionsGranted(Fragment fragment, IMapFragment baseFragment) {
        // Both external-storage write and fine location are required; if either is missing, both
        // are requested together and the result arrives in the host's permission callback.
        baseFragment.setPermissionsGranted(Utils.hasPermissionExternalStorage(fragment.getContext()) && Utils.hasPermissionLocation(fragment.getContext()));
        if (!baseFragment.getPermissionsGranted()) {
            fragment.requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, REQUEST_PERMISSIONS);
        }
    }

    /***********************************************************************************************
     * Left & Right drawer
     **********************************************************************************************/
    public static DrawerLayout.DrawerListener getDrawerListener(Fragment fragment) {
        // Opening a drawer pushes an empty transaction under the drawer tag unless that tag is
        // already on top, so opening the second drawer does not push twice. Closing pops it only
        // while it is on top; the pop then reaches the setupFragmentManager listener, which closes
        // both drawers.
        return new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (!BACK_STACK_DRAWER_TAG.equals(getLastBackStackEntry(fragment)) && fragment.getFragmentManager() != null) {
                    fragment.getFragmentManager().beginTransaction().addToBackStack(BACK_STACK_DRAWER_TAG).commit();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (BACK_STACK_DRAWER_TAG.equals(getLastBackStackEntry(fragment)) && fragment.getFragmentManager() != null) {
                    fragment.getFragmentManager().popBackStack();
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        };
    }

    /***********************************************************************************************
     * Bottom sheet behavior
     **********************************************************************************************/
    public static BottomSheetBehavior.BottomSheetCallback getBottomSheetCallback(Fragment fragment, IMapFragment baseFragment) {
        // Sheet state changes go to handleSheetStateChanged for back-stack handling, and sliding
        // pads the map so it stays above the sheet.
        return new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                handleSheetStateChanged(fragment, newState);
            }

            // Example: with a 1600 px drawer layout and the sheet's top at 1000 px, the map gets
            // 600 px of bottom padding; once the sheet slides fully down to top 1600, the padding
            // returns to 0.
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // Pad the map content so it stays above the visible part of the bottom sheet
                baseFragment.getRootView().setPadding(0, 0, 0, baseFragment.getDrawerLayout().getHeight() - bottomSheet.getTop());
                baseFragment.refreshMap();
            }
        };
    }

    /**
     * Hidden pops the sheet entry only when it is on top, and expanded pushes one only when it is
     * not, so repeated expansions add a single entry; other states such as collapsed or dragging
     * are ignored.
     */
    public static void handleSheetStateChanged(Fragment fragment, int newState) {
        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
            if (BACK_STACK_SHEET_TAG.equals(getLastBackStackEntry(fragment)) && fragment.getFragmentManager() != null) {
                fragment.getFragmentManager().popBackStack();
            }
        } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
            if (!BACK_STACK_SHEET_TAG.equals(getLastBackStackEntry(fragment)) && fragment.getFragmentManager() != null) {
                fragment.getFragmentManager().beginTransaction().addToBackStack(BACK_STACK_SHEET_TAG).commit();
            }
        }
    }

    /**
     * Builds a comma-separated list of single-quoted ids, the user first and then each group in
     * order, without removing duplicates. For example, user U with groups G1 and G2 gives
     * 'U','G1','G2', no groups gives 'U', and a null user gives null.
     */
    public static String getIdList(User user) {
        if (user != null) {
            StringBuilder sb = new StringBuilder("'" + user.getGUID().toString() + "'");
            if (user.getGroups() != null) {
                for (UserGroup g : user.getGroups()) {
                    sb.append(",'");
                    sb.append(g.getGUID());
                    sb.append("'");
                }
            }
            return sb.toString();
        }

        return null;
    }

    /**
     * Unlike getIdList, duplicates are dropped by a linear contains check, including a group whose
     * GUID equals the user's; a null user gives null.
     */
    public static List<UUID> getIds(User user) {
        if (user != null) {
            List<UUID> list = new ArrayList<>();
            list.add(user.getGUID());
            if (user.getGroups() != null) {
                for (UserGroup g : user.getGroups()) {
                    if (!list.contains(g.getGUID())) {
                        list.add(g.getGUID());
                    }
                }
            }

            return list;
        }

        return null;
    }

    /**
     * Uses the profile's layer list when a profile exists, even if that list is empty, and the
     * config key only when the profile is null. Splitting on comma, hash or hyphen turns
     * "3,7#12-5" into [3, 7, 12, 5]; trailing separators are ignored, but an empty or non-numeric
     * middle part throws NumberFormatException.
     */
    public static List<Integer> getDefaultLayers(MapUserProfile profile) {
        List<Integer> layers = new ArrayList<>();
        String list = profile != null ? profile.getSetLayerOn() : EsupFactory.getConfigString("setting.map.init.key", "");
        if (!TextUtils.isEmpty(list)) {
            String[] parts = list.split("[,#-]");
            for (String id : parts) {
                layers.add(Integer.parseInt(id));
            }
        }

        return layers;
    }

    /**
     * A profile scale must be positive to be used; zero, a negative value or a null profile falls
     * back to the config zoom, which defaults to "6".
     */
    public static int getDefaultZoom(MapUserProfile profile) {
        return profile != null && profile.getMapScale() > 0 ?
                profile.getMapScale() :
                Integer.parseInt(EsupFactory.getConfigString("setting.map.init.zoom", "6"));
    }

    /**
     * The profile's center longitude is used only when it is a number above 1E-6, so 0, negative
     * or NaN values fall back to the configured longitude (default "53.0").
     */
    public static double getDefaultX(MapUserProfile profile) {
        return profile != null && !Double.isNaN(profile.getCenterX()) && profile.getCenterX() > 1E-6 ?
                profile.getCenterX() :
                Double.parseDouble(EsupFactory.getConfigString("setting.map.init.lng", "53.0"));
    }

    /**
     * Same rule for latitude: NaN, 0 or negative falls back to the configured latitude (default
     * "32.0").
     */
    public static double getDefaultY(MapUserProfile profile) {
        return profile != null && !Double.isNaN(profile.getCenterY()) && profile.getCenterY() > 1E-6 ?
                profile.getCenterY() :
                Double.parseDouble(EsupFactory.getConfigString("setting.map.init.lat", "32.0"));
    }

    /***********************************************************************************************
     * Pano activity
     **********************************************************************************************/
    public static final int REQUEST_PANO = 101;
    /**
     * Extra keys used both when launching the panorama activity and when reading its result.
     */
    public static final String PANO_EXTRA_LAT = "com.garmeria.panorama.EXTRA_LAT";
    public static final String PANO_EXTRA_LNG = "com.garmeria.panorama.EXTRA_LNG";
    public static final String PANO_EXTRA_LAYER_SET = "com.garmeria.panorama.EXTRA_LAYER_SET";

    /**
     * Only an OK result for REQUEST_PANO is handled; other request codes and cancelled results are
     * ignored here.
     */
    public static void onActivityResult(Fragment context, int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PANO && resultCode == Activity.RESULT_OK) {
            handlePano(context, data);
        }
    }

    /**
     * The activity is targeted by class name in the package of the given Context; the longitude
     * and latitude are always sent, the layer set only when non-empty, and nothing happens while
     * detached.
     */
    public static void showPano(Fragment context, double lng, double lat, String layerSet) {
        if (context.getContext() != null) {
            Intent intent = new Intent();
            intent.setClassName(context.getContext(), "com.garmeria.panorama.PanoActivity");

            // Put map location
            intent.putExtra(PANO_EXTRA_LNG, lng);
            intent.putExtra(PANO_EXTRA_LAT, lat);

            // Put layerset
            if (!TextUtils.isEmpty(layerSet)) {
                intent.putExtra(PANO_EXTRA_LAYER_SET, layerSet);
            }

            // Start activity
            context.startActivityForResult(intent, REQUEST_PANO);
        }
    }

    /**
     * When the result carries a non-empty layer set, the panorama is opened again with the
     * returned location (0 for a missing coordinate) and that layer set; an empty layer set ends
     * the flow.
     */
    public static void handlePano(Fragment context, Intent data) {
        String layers = data.getStringExtra(PANO_EXTRA_LAYER_SET);
        if (!TextUtils.isEmpty(layers)) {
            showPano(context,
                    data.getDoubleExtra(PANO_EXTRA_LNG, 0),
                    data.getDoubleExtra(PANO_EXTRA_LAT, 0),
                    data.getStringExtra(PANO_EXTRA_LAYER_SET));
        }
    }
}
