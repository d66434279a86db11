/*
 * Tests the Mapbox map fragment under Robolectric. open() logs in, reads the arguments the
 * cartable's map action would pass, hosts the fragment in a bare AppCompatActivity and waits for
 * the map profile to load. The other helpers work the toolbars and drawers, and they turn
 * latitude/longitude into touch events through the live map projection. They also read the
 * fragment's private fields (map, mapView, the annotation managers) by reflection. Each test
 * asserts on the camera, the style layers, the annotation counts, toasts or the stub server's
 * recorded calls. The @After hook resets the process state and the stub services, so each test
 * starts from the same data.
 */
package com.garmeria;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garmeria.esup.fragments.CartableFragment;
import com.garmeria.esupcommon.services.LocationService;
import com.garmeria.map.R;
import com.garmeria.map.fragment.Map2Fragment;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.plugins.annotation.AnnotationManager;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.RasterSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.server.MapEditService;
import stubs.server.MapService;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J42: the Mapbox map fragment. No screen of the apps creates Map2Fragment (EsupMap2Activity hosts
 * the osmdroid EsupMapFragment), so it is hosted as a caller would host it: in a plain activity
 * with the arguments EsupMapFragment gets from the cartable's map action. The Mapbox stand-in
 * draws nothing; the tests read the camera, the style's raster layers and the annotations.
 */
@RunWith(RobolectricTestRunner.class)
public class Map2Test {

    /**
     * Set by open(). It is the activity the fragment lives in, and every view lookup and frame
     * pass goes through it.
     */
    Activity host;
    /**
     * The instance that field() reads by reflection. open() must run before any helper that reads
     * map state.
     */
    Map2Fragment fragment;

    /**
     * Resets the app's process-wide state and the map and map-edit stub services, so stored
     * places, features and changes from one test do not reach the next.
     */
    @After
    public void restart() throws Exception {
        AppState.restartProcess();
        MapService.reset();
        MapEditService.reset();
    }

    /** Logs in as ali, takes the map action's arguments from the cartable and hosts the fragment. */
    void open() throws Exception {
        // Both permissions are granted before login, so the app finds storage and fine location
        // already held once the fragment starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        Activity main = AppHarness.startToLogin(com.garmeria.esup.activity.MainActivity.class, 0);
        AppHarness.login(main, "ali", "ali123");
        // Waits up to 10 s until the screen shown after login is the cartable, because the map
        // menu item lives on its toolbar.
        AppHarness.settle(10000, () -> AppHarness.shown(main) instanceof CartableFragment);
        ((Toolbar) main.findViewById(com.garmeria.esup.R.id.toolbar)).getMenu().performIdentifierAction(com.garmeria.esup.R.id.menu_map, 0);
        // The map action starts another activity. The test only takes that intent and reads its
        // extras instead of letting it run.
        Intent intent = shadowOf(main).getNextStartedActivity();
        Bundle args = new Bundle();
        // Each name becomes an argument key and an extra key. For example, "cookie" is copied from
        // extra "com.garmeria.esup.EXTRA_COOKIE" into argument "arg.cookie".
        for (String name : new String[]{"cookie", "user", "permissions"})
            args.putString("arg." + name, intent.getStringExtra("com.garmeria.esup.EXTRA_" + name.toUpperCase()));
        // setup() takes the activity through create, start and resume, so the fragment added next
        // is attached to a resumed host.
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        fragment = new Map2Fragment();
        fragment.setArguments(args);
        ((AppCompatActivity) host).getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Ready means the main toolbar is visible and the stub server has received at least one
        // GetMapProfile request.
        AppHarness.settle(10000, () -> host.findViewById(R.id.toolbar_main).getVisibility() == View.VISIBLE && called("GetMapProfile") > 0);
        // One more second lets the loaded profile's camera and raster layers be applied before the
        // tests read them.
        AppHarness.settle(1000);
    }

    @SuppressWarnings("unchecked")
    <T> T field(String name) throws Exception {
        for (Class<?> c = Map2Fragment.class; ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(fragment);
            } catch (NoSuchFieldException ignored) {
            }
        }
    }

    int count(String manager) throws Exception {
        // Returns how many annotations the named manager field (for example "lineManager" or
        // "symbolManager") currently holds.
        return this.<AnnotationManager<?>>field(manager).getAnnotations().size();
    }

    MapboxMap map() throws Exception {
        return field("map");
    }

    /**
     * Performs the item on the given toolbar, then waits 1.5 s and runs half a second of frames so
     * drawers and sheets opened by the item finish sliding.
     */
    void menu(int toolbar, int item) {
        ((Toolbar) host.findViewById(toolbar)).getMenu().performIdentifierAction(item, 0);
        AppHarness.settle(1500);
        frames(host);
    }

    /** A finger on the map at lat/lng, moved to toLat/toLng (same point: no move), held for holdMillis. */
    void touch(double lat, double lng, double toLat, double toLng, long holdMillis) throws Exception {
        // Points are projected with the camera as it is now, so callers move the camera with
        // look() first to keep both points on screen.
        MapView view = field("mapView");
        PointF from = map().getProjection().toScreenLocation(new LatLng(lat, lng));
        PointF to = map().getProjection().toScreenLocation(new LatLng(toLat, toLng));
        // All three events share one down time. The up event takes the clock after the hold, so
        // the gesture lasts holdMillis.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from.x, from.y, 0));
        // A move is sent even when both points are equal, so a tap and a drag go through the same
        // event sequence.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, to.x, to.y, 0));
        // Idling the main looper for the hold lets the view's posted long-press check fire when
        // the hold is long enough.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to.x, to.y, 0));
        AppHarness.settle(300);
    }

    /** The map panned to lat/lng at zoom 16 (the screen spans about 0.003 degrees). */
    void look(double lat, double lng) throws Exception {
        // moveCamera jumps without animation, so the projection used by the next touch is already
        // final after the short settle.
        map().moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(lat, lng)).zoom(16).build()));
        AppHarness.settle(100);
    }

    void longPress(double lat, double lng) throws Exception {
        // The hold is 100 ms past the platform long-press timeout. With a 500 ms timeout, for
        // example, the finger stays down for 600 ms.
        touch(lat, lng, lat, lng, ViewConfiguration.getLongPressTimeout() + 100);
    }

    /**
     * Latitude and longitude are compared to within 1e-4 degrees. A zoom of 0 or less skips the
     * zoom check, which the tests use when the zoom comes from fitting a shape.
     */
    void assertCamera(double lat, double lng, double zoom) throws Exception {
        CameraPosition camera = map().getCameraPosition();
        assertEquals(lat, camera.target.getLatitude(), 1e-4);
        assertEquals(lng, camera.target.getLongitude(), 1e-4);
        if (zoom > 0) assertEquals(zoom, camera.zoom, 1e-6);
    }

    /**
     * Joins the ids of every layer in the style, in style order, separated by single spaces and
     * trimmed. An example result is "raster.1 raster.3 raster.12".
     */
    String rasterLayers() throws Exception {
        StringBuilder ids = new StringBuilder();
        for (Layer layer : map().getStyle().getLayers()) ids.append(layer.getId()).append(' ');
        return ids.toString().trim();
    }

    /** The layers drawer, opened on the group with this title. */
    View layersGroup(String group) {
        // Opens the layers drawer from the main toolbar and then taps the group's title inside it.
        menu(R.id.toolbar_main, R.id.layers);
        View drawer = host.findViewById(R.id.drawer_right);
        tap(drawer, group);
        return drawer;
    }

    /** The edit button of a layer's row in the layers drawer, which starts drawing for it. */
    void startDrawing(String group, String layer, int geometry) {
        // Climbs from the layer's title to its row in the ListView, then clicks each image in the
        // row whose drawable came from the platform edit icon.
        View row = find(layersGroup(group), layer);
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        List<View> views = new ArrayList<>();
        collect(row, views);
        for (View v : views)
            if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
                    && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == android.R.drawable.ic_menu_edit)
                v.performClick();
        // Waits until the fragment reports an editing node titled with this layer, and only then
        // picks the geometry item on the edit toolbar.
        AppHarness.settle(5000, () -> fragment.getLayerEditingNode() != null && fragment.getLayerEditingNode().getTitle().equals(layer));
        menu(R.id.toolbar_edit, geometry);
    }

    static void collect(View view, List<View> out) {
        // Pre-order, depth-first: a parent is added before its children, in child index order.
        out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Saves the drawing; the distance check asks the location service for the device's fix. */
    void save() {
        // Callers set the device fix with MapEditTest.deviceAt before calling this. The location
        // service run after the save item delivers that fix to the distance check.
        menu(R.id.toolbar_edit, R.id.save);
        MapEditTest.runLocationService();
        AppHarness.settle(1000);
    }

    static View find(View view, String text) {
        // Matches the first TextView, in depth-first order, whose text contains the given text.
        // Unlike MapEditTest.find, it also looks inside hidden views, and it returns null when
        // nothing matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static long called(String path) {
        // The lock on the recorded-calls list itself is held while it is streamed. The count
        // covers every recorded request whose path ends with the given suffix.
        synchronized (StubServer.calls) {
            return StubServer.calls.stream().filter(r -> r.path.endsWith(path)).count();
        }
    }

    /** Lets half a second of frames pass, so drawers and sheets finish sliding. */
    static void frames(Activity activity) {
        // Ten steps of 50 ms make 500 ms. Each step draws the whole window into a 1×1 bitmap, so
        // layout and draw passes, and the animations driven by them, advance.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
    }

    void tap(View root, String text) {
        View view = find(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        AppHarness.settle(500);
        frames(host);
    }

    @Test
    public void opensOnTheProfileWithItsRasterLayersAndTheLayersDrawerTurnsLayersOn() throws Exception {
        open();
        // ali's profile: layers 1 (base map), 3 and 12 at zoom 17 on 35.70, 51.4104
        assertCamera(35.70, 51.4104, 17);
        // These are the profile's layers in the profile's order, one style layer for each raster.
        assertEquals("raster.1 raster.3 raster.12", rasterLayers());
        // The second style source's first tile URL is a template. Filling x, y and z and opening
        // it checks that the stub server answers with a PNG.
        String tiles = ((RasterSource) map().getStyle().getSources().get(1)).getTileSet().getTiles()[0];
        HttpURLConnection tile = (HttpURLConnection) new URL(tiles.replace("{x}", "84253").replace("{y}", "51597").replace("{z}", "17")).openConnection();
        assertEquals("image/png", tile.getContentType());

        // Turning a layer on from its group appends its raster layer after the profile's three.
        tap(layersGroup("خدمات شهری"), "ایستگاه های آتش نشانی");
        assertEquals("raster.1 raster.3 raster.12 raster.13", rasterLayers());
    }

    @Test
    public void searchDrawsTheChosenResultAndMovesToIt() throws Exception {
        open();
        // The search item opens a bottom sheet. The name box and search button below live in it.
        menu(R.id.toolbar_main, R.id.search);
        View sheet = host.findViewById(R.id.sheet_container);
        ((EditText) sheet.findViewById(R.id.name)).setText("ملک رضایی");
        sheet.findViewById(R.id.search).performClick();
        // Waits until the results list has at least one row, then clicks the first row.
        AppHarness.settle(5000, () -> ((RecyclerView) sheet.findViewById(R.id.recycler)).getChildCount() > 0);
        ((RecyclerView) sheet.findViewById(R.id.recycler)).getChildAt(0).performClick();
        AppHarness.settle(500);

        // the parcel's outline and a marker on its centre
        assertEquals(1, count("lineManager"));
        assertEquals(1, count("symbolManager"));
        assertCamera(35.7008, 51.4104, 17);
    }

    @Test
    public void myPlacesDrawsAPlaceAddsOneAndClearEmptiesTheMap() throws Exception {
        open();
        menu(R.id.toolbar_main, R.id.my_places);
        View drawer = host.findViewById(R.id.drawer_left);
        // The drawer fills from the server, so the test waits until the saved place's title
        // appears before tapping it.
        AppHarness.settle(5000, () -> find(drawer, "محدوده بازدید") != null);
        tap(drawer, "محدوده بازدید");
        assertEquals(1, count("lineManager"));
        // Zoom 0 skips the zoom check, because showing a place fits the camera to the shape.
        assertCamera(35.6980, 51.40875, 0);

        menu(R.id.toolbar_main, R.id.my_places);
        drawer.findViewById(R.id.add).performClick();
        menu(R.id.toolbar_edit, R.id.point);
        look(35.6990, 51.4070);
        // The long press lands 0.001 degrees west of the camera centre, well inside the roughly
        // 0.003 degree wide screen at zoom 16.
        longPress(35.6990, 51.4060);
        menu(R.id.toolbar_edit, R.id.save);
        View dialog = AppHarness.latestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.name)).setText("پارکینگ");
        dialog.findViewById(R.id.send).performClick();
        AppHarness.settle(5000, () -> find(drawer, "پارکینگ") != null);
        // The stored place's WKT is parsed with JTS. The point's X is the longitude and Y the
        // latitude, so the pressed spot must come back as 51.4060, 35.6990.
        com.vividsolutions.jts.geom.Point saved = (com.vividsolutions.jts.geom.Point) new com.vividsolutions.jts.io.WKTReader().read(MapService.places.get(0).get("WKT").getAsString());
        assertEquals(51.4060, saved.getX(), 1e-5);
        assertEquals(35.6990, saved.getY(), 1e-5);

        menu(R.id.toolbar_main, R.id.clear);
        // Clear removes every symbol, circle and line annotation, and it also hides the edit
        // toolbar.
        assertEquals(0, count("symbolManager") + count("circleManager") + count("lineManager"));
        assertEquals(View.GONE, host.findViewById(R.id.toolbar_edit).getVisibility());
    }

    @Test
    public void myLocationFollowsTheDevicesFixUntilPressedAgain() throws Exception {
        open();
        // The fix is set before the menu item, so the first location the component gets is this
        // one.
        MapEditTest.deviceAt(35.7100, 51.4200);
        menu(R.id.toolbar_main, R.id.my_location);
        assertTrue(map().getLocationComponent().isLocationComponentEnabled());
        assertCamera(35.7100, 51.4200, 17);
        // A second press of the same item turns the location component off again.
        menu(R.id.toolbar_main, R.id.my_location);
        assertFalse(map().getLocationComponent().isLocationComponentEnabled());
    }

    @Test
    public void measureShowsTheLengthOfTheDrawnLine() throws Exception {
        open();
        menu(R.id.toolbar_main, R.id.measure);
        menu(R.id.toolbar_edit, R.id.line);
        look(35.7000, 51.4100);
        // Two vertices share one latitude and lie 0.002 degrees of longitude apart.
        longPress(35.7000, 51.4090);
        longPress(35.7000, 51.4110);
        menu(R.id.toolbar_edit, R.id.measure);
        // 0.002 degrees of longitude at 35.7 degrees north: about 181 m
        String text = AppHarness.screenText(host);
        // Keeps only the number between the two words of the length line and drops all other
        // screen text.
        double metres = Double.parseDouble(text.replaceAll("(?s).*طول ([0-9.]+) متر.*", "$1"));
        // 0.002 × 111,320 m × cos 35.7° ≈ 0.002 × 111,320 × 0.812 ≈ 181 m. That gives 181 with a 2
        // m tolerance.
        assertEquals(181, metres, 2);
    }

    @Test
    public void goToXYMovesTheMapAndFollowsTheMap() throws Exception {
        open();
        menu(R.id.toolbar_main, R.id.gotoxy);
        View sheet = host.findViewById(R.id.sheet_container);
        // The sheet starts with the camera's latitude written with six decimals.
        assertEquals("35.700000", ((EditText) sheet.findViewById(R.id.latitude)).getText().toString());
        ((EditText) sheet.findViewById(R.id.latitude)).setText("35.705");
        // Typing a latitude alone moves the camera there within 300 ms. The longitude and zoom
        // stay at the profile's values.
        AppHarness.settle(300);
        assertCamera(35.705, 51.4104, 17);

        // the map moved by hand: the fields follow
        map().moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(35.69, 51.43)).zoom(15).build()));
        AppHarness.settle(300);
        assertEquals("51.430000", ((EditText) sheet.findViewById(R.id.longitude)).getText().toString());
        // Moving the map the other way updates the sheet: the longitude box and the zoom seek bar
        // take the camera's 51.43 and 15.
        assertEquals(15, ((android.widget.SeekBar) sheet.findViewById(R.id.zoom)).getProgress());
    }

    @Test
    public void drawingAFeatureChecksTheDistanceThenOpensItsForm() throws Exception {
        open();
        startDrawing("شهرسازی", "املاک", R.id.polygon);
        look(35.7008, 51.4094);
        // Three vertices of a small polygon, each placed by a long press, make three symbols.
        longPress(35.7006, 51.4091);
        longPress(35.7006, 51.4097);
        longPress(35.7012, 51.4097);
        // the last vertex dragged into place redraws the outline
        touch(35.7012, 51.4097, 35.7010, 51.4094, 100);
        // valueAt(2) is the third symbol, the vertex just dragged, which must now sit at the drop
        // point's latitude.
        Symbol moved = this.<AnnotationManager<Symbol>>field("symbolManager").getAnnotations().valueAt(2);
        assertEquals(35.7010, moved.getLatLng().getLatitude(), 1e-5);
        assertEquals(3, count("symbolManager"));
        assertEquals(1, count("lineManager"));

        // This fix is about 0.019 degrees of latitude, roughly 2 km, from the drawing, which is
        // far beyond the 200 m limit quoted in the toast.
        MapEditTest.deviceAt(35.7200, 51.4300);
        save();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("فاصله مجاز 200"));

        // From a fix at the drawing's centre the save passes the check, and the feature form opens
        // with its field labels.
        MapEditTest.deviceAt(35.7008, 51.4094);
        save();
        assertTrue(AppHarness.screenText(host).contains("عارضه\nنام\nکد"));
    }

    @Test
    public void drawingRefusesAWrongGeometryTypeAndALayerNotOpenToEditing() throws Exception {
        open();
        // A line drawn for the parcels layer, whose features are polygons, must be refused with
        // the wrong-geometry message.
        startDrawing("شهرسازی", "املاک", R.id.line);
        look(35.7008, 51.4094);
        longPress(35.7006, 51.4091);
        longPress(35.7010, 51.4097);
        save();
        assertEquals(host.getString(R.string.error_feature_type), ShadowToast.getTextOfLatestToast());

        // The drawer's back button leaves the group's layer list, so startDrawing can open the
        // group again.
        host.findViewById(R.id.drawer_right).findViewById(R.id.back).performClick();
        frames(host);
        // The second layer takes lines, so the geometry matches. Its refusal must therefore come
        // from editing permission.
        startDrawing("شهرسازی", "معابر", R.id.line);
        look(35.7008, 51.4094);
        longPress(35.7006, 51.4091);
        longPress(35.7010, 51.4097);
        save();
        assertEquals(host.getString(R.string.error_permission_edit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void identifyListsTheFeaturesUnderTheDrawingAndShowsOne() throws Exception {
        open();
        startDrawing("شهرسازی", "املاک", R.id.point);
        look(35.7008, 51.4104);
        longPress(35.7008, 51.4104);
        menu(R.id.toolbar_edit, R.id.identify);
        // Waits for the identify dialog to list the parcel with the first code. The parcel with
        // the second code must not be listed, because the point does not fall on it.
        AppHarness.settle(5000, () -> AppHarness.latestDialog() != null && AppHarness.screenText(host).contains("12-3-47-2"));
        assertFalse(AppHarness.screenText(host).contains("12-3-45-6"));

        // Choosing a result shows that feature: its outline is drawn, and the back button appears
        // to return to the list.
        tap(AppHarness.latestDialog().getWindow().getDecorView(), "ملک رضایی");
        assertEquals(View.VISIBLE, host.findViewById(R.id.back).getVisibility());
        assertEquals(1, count("lineManager"));
    }

    @Test
    public void trackingShowsTheUsersAsMarkersAndAUsersHistory() throws Exception {
        open();
        menu(R.id.toolbar_main, R.id.tracking);
        View drawer = host.findViewById(R.id.drawer_left);
        AppHarness.settle(5000, () -> find(drawer, "احمدی سارا") != null);
        // A lower bound only, because live locations stored by other tests stay on the server.
        assertTrue(count("symbolManager") >= 2); // other tests may have stored more live locations

        // sara's marker on her last point tells who it is
        look(35.704, 51.414);
        // A 50 ms touch on the user's marker acts as a tap and opens the drawer with that user's
        // details.
        touch(35.704, 51.414, 35.704, 51.414, 50);
        frames(host);
        assertTrue(host.findViewById(R.id.drawer_left).isShown() && AppHarness.screenText(host).contains("سارا احمدی (sara)"));

        menu(R.id.toolbar_main, R.id.tracking);
        AppHarness.settle(5000, () -> find(drawer, "احمدی سارا") != null);
        View row = find(drawer, "احمدی سارا");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.findViewById(R.id.history).performClick();
        // count2 is used because the wait's condition lambda cannot throw the checked exception
        // that count declares.
        AppHarness.settle(5000, () -> count2("lineManager") == 1);
        // The history is drawn as one line whose geometry has seven coordinates, one for each
        // recorded position.
        assertEquals(7, this.<AnnotationManager<com.mapbox.mapboxsdk.plugins.annotation.Line>>field("lineManager").getAnnotations().valueAt(0).getGeometry().coordinates().size());
        assertCamera(35.696, 51.4085, 0);
    }

    /**
     * Wraps the checked exception from reflection into an IllegalStateException, so the count can
     * be used inside wait conditions.
     */
    int count2(String manager) {
        try {
            return count(manager);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
