/*
 * Robolectric tests that log in, open the map from the cartable and check the map screen through
 * the map fragment's private overlay folders, its rendered bitmap and the stub server's record of
 * requests. openMap is the entry point for every test. The other helpers turn latitude and
 * longitude into view pixels for touches and pixel reads, and they advance the main looper so stub
 * replies and sliding drawers finish before the assertions run. StubServer.calls is shared state
 * and is read under its own lock. After each test, restart clears process state and MapService, so
 * saved places and counters do not carry over into the next test.
 */
package com.garmeria;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeria.esup.activity.EsupMap2Activity;
import com.garmeria.esup.fragments.CartableFragment;
import com.garmeria.esup.fragments.EsupMapFragment;
import com.garmeria.map.CustomTilesOverlay;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.MapService;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19, J29, J30, J34-J36: the map opened from the esup cartable (stub data: stubs/server/data/map.json). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {

    @After
    public void restart() throws Exception {
        // Both resets run after every test, so a place saved by one test or requests counted in
        // one test cannot change the results of the next.
        AppState.restartProcess();
        MapService.reset();
    }

    /**
     * Logs in and opens the map from the cartable: the map button of the task row showing
     * bizCode, or the toolbar's map item for null. Waits until the map has loaded its layers.
     */
    static EsupMap2Activity openMap(String user, String password, String bizCode) throws Exception {
        // The permissions are granted before any activity starts, so the app's permission checks
        // pass for both tile storage and location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        Activity main = AppHarness.startToLogin(com.garmeria.esup.activity.MainActivity.class, 0);
        AppHarness.login(main, user, password);
        RecyclerView tasks = main.findViewById(com.garmeria.esup.R.id.tasks_recycler);
        // The toolbar path needs only the cartable fragment on screen. A task path also needs at
        // least one row laid out, or the loop below would find nothing to click.
        AppHarness.settle(10000, () -> AppHarness.shown(main) instanceof CartableFragment && (bizCode == null || tasks.getChildCount() > 0));
        if (bizCode == null) {
            ((Toolbar) main.findViewById(com.garmeria.esup.R.id.toolbar)).getMenu().performIdentifierAction(com.garmeria.esup.R.id.menu_map, 0);
        } else {
            // The loop does not stop at the first match, so every row showing bizCode gets its map
            // button clicked. If no row matches, nothing is clicked.
            for (int i = 0; i < tasks.getChildCount(); i++)
                if (((TextView) tasks.getChildAt(i).findViewById(com.garmeria.esup.R.id.BizCode)).getText().toString().equals(bizCode))
                    tasks.getChildAt(i).findViewById(com.garmeria.esup.R.id.map).performClick();
        }
        // Robolectric does not launch the started intent itself. The intent is taken from the
        // shadow of the main activity and built into a real activity, and setup drives it through
        // create, start and resume.
        EsupMap2Activity map = Robolectric.buildActivity(EsupMap2Activity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Ready means the main toolbar is visible and the stub server has received at least one
        // GetMapProfile request. The extra second that follows lets the profile's layers be added
        // after the reply arrives.
        AppHarness.settle(10000, () -> map.findViewById(com.garmeria.map.R.id.toolbar_main).getVisibility() == View.VISIBLE
                && called("GetMapProfile") > 0);
        AppHarness.settle(1000);
        return map;
    }

    static long called(String path) {
        // The count streams over the list while holding its lock, so a request recorded at the
        // same time cannot change the list during the count.
        synchronized (StubServer.calls) {
            return StubServer.calls.stream().filter(r -> r.path.endsWith(path)).count();
        }
    }

    static EsupMapFragment fragment(Activity map) {
        // The map fragment is the one attached to android.R.id.content. The cast throws if the
        // activity is not an EsupMap2Activity.
        return (EsupMapFragment) ((EsupMap2Activity) map).getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** A field of the map fragment, such as its overlay folders. */
    @SuppressWarnings("unchecked")
    static <T> T field(Activity map, String name) {
        // getDeclaredField finds only the fields declared on one class, so the loop climbs from
        // EsupMapFragment through its superclasses to reach inherited fields. A missing or
        // inaccessible field at one level moves the search to the next level.
        for (Class<?> c = EsupMapFragment.class; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                // The cast to T is unchecked, so a field of the wrong type fails with a
                // ClassCastException in the caller, not here.
                return (T) f.get(fragment(map));
            } catch (ReflectiveOperationException ignored) {
            }
        }
        // This is reached only when no class in the chain declares the name.
        throw new IllegalArgumentException(name);
    }

    static List<Overlay> folder(Activity map, String name) {
        // These are the items of a FolderOverlay field. For example, "selectionFolder" holds a
        // found parcel's shape and its marker, so its size is 2 once a parcel is marked.
        return MapTest.<FolderOverlay>field(map, name).getItems();
    }

    static int fragmentFolderSize(Activity map, String name) {
        return folder(map, name).size();
    }

    /** Draws the map as the screen does, lets the requested tiles arrive and draws it again. */
    static Bitmap draw(MapView view) {
        // The bitmap matches the view's size, so projection pixels index it directly. A view that
        // has not been laid out has zero size, and createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Each pass draws, which requests any tiles that are missing, and then waits 2.5 s for
        // them to arrive. The final draw paints into the same bitmap with the tiles loaded so far.
        for (int i = 0; i < 2; i++) {
            view.draw(new Canvas(bitmap));
            AppHarness.settle(2500);
        }
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static int pixel(Bitmap screen, MapView view, double lat, double lon) {
        // A point outside the visible map projects outside the bitmap, and getPixel then throws.
        Point p = view.getProjection().toPixels(new GeoPoint(lat, lon), null);
        return screen.getPixel(p.x, p.y);
    }

    /** A finger on the map at lat/lon (dy pixels lower), held for holdMillis, then lifted. */
    static void touch(MapView view, double lat, double lon, int dy, long holdMillis) {
        // dy shifts only the screen y. A negative value presses above the point, as tapMarker
        // does.
        Point p = view.getProjection().toPixels(new GeoPoint(lat, lon), null);
        long down = SystemClock.uptimeMillis();
        // The down and up events share the same downTime, so the view reads them as one gesture
        // that lasts holdMillis of looper time.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.x, p.y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y + dy, 0));
        // Idling past the double-tap timeout lets a pending single-tap fire, and it keeps the next
        // touch from pairing with this one into a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    static void longPress(MapView view, double lat, double lon) {
        // Holding 100 ms beyond the long-press timeout makes the long press fire before the finger
        // lifts.
        touch(view, lat, lon, 0, ViewConfiguration.getLongPressTimeout() + 100);
    }

    /** Taps a marker standing on lat/lon (its pin is drawn above the point). */
    static void tapMarker(MapView view, double lat, double lon) {
        draw(view);
        // The press lands 12 px above the point, on the pin, and lasts 50 ms, well under the
        // long-press timeout, so it counts as a tap.
        touch(view, lat, lon, -12, 50);
        AppHarness.settle(500);
    }

    /** Lets half a second of frames pass, so drawers and sheets finish sliding. */
    static void frames(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Ten 50 ms steps add up to half a second. The decor view is drawn at each step, which
        // advances running animations frame by frame.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.draw(new Canvas(bitmap));
        }
    }

    /** What the left drawer shows, or "" when it is closed. */
    static String leftDrawerText(Activity map) {
        // The frames run first, so a drawer that is still opening or closing has settled before
        // isShown is checked. When the drawer is shown, the whole screen's text is returned, not
        // only the drawer's.
        frames(map);
        View drawer = map.findViewById(com.garmeria.map.R.id.drawer_left);
        return drawer.isShown() ? AppHarness.screenText(map) : "";
    }

    static Toolbar toolbar(Activity map) {
        return map.findViewById(com.garmeria.map.R.id.toolbar_main);
    }

    /** Taps an item of the main toolbar (or of the edit toolbar) and lets the screen settle. */
    static void menu(Activity map, int item) {
        toolbar(map).getMenu().performIdentifierAction(item, 0);
        AppHarness.settle(300);
        frames(map);
    }

    static void editMenu(Activity map, int item) {
        ((Toolbar) map.findViewById(com.garmeria.map.R.id.toolbar_edit)).getMenu().performIdentifierAction(item, 0);
        AppHarness.settle(300);
    }

    static void assertCentre(MapView view, double lat, double lon) {
        // The 1e-4 degree tolerance is roughly ten metres of latitude.
        assertEquals(lat, view.getMapCenter().getLatitude(), 1e-4);
        assertEquals(lon, view.getMapCenter().getLongitude(), 1e-4);
    }

    /** The number after the label in the measure dialog. */
    static double measured(String text, String label) {
        // The pattern matches the label, an optional colon, one space and then digits and dots.
        // Only the first match is read. For example, "Zone: 39" gives 39.0 and "X 537127.7" gives
        // 537127.7.
        Matcher m = Pattern.compile(label + ":? ([0-9.]+)").matcher(text);
        // The failure message is the whole dialog text, which shows what the label was missing
        // from.
        assertTrue(text, m.find());
        return Double.parseDouble(m.group(1));
    }

    /** Taps the text under root that reads exactly this (the tap goes to the row that takes it). */
    static void click(View root, String text) {
        // The search takes the first view in depth-first order whose text matches exactly, and
        // fails if there is none.
        View found = find(root, text);
        assertNotNull(text, found);
        while (!found.hasOnClickListeners() && found.getParent() instanceof View) found = (View) found.getParent();
        found.performClick();
        frames((Activity) root.getContext());
    }

    static View find(View view, String text) {
        // The search is depth-first: a view is checked before its children, and children are
        // checked in index order. It returns null only when nothing under the view matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The tile source names of the layers drawn, bottom first. */
    static String tileSources(Activity map) {
        // The folder's order is its drawing order, bottom layer first. Each source name loses its
        // prefix, so "com_garmeria_esup_3" reads "3", and the profile's layers read "1 3 12".
        StringBuilder names = new StringBuilder();
        for (Overlay overlay : folder(map, "tileOverlaysFolder"))
            names.append(((CustomTilesOverlay) overlay).getTileProvider().getTileSource().name().replace("com_garmeria_esup_", "")).append(' ');
        return names.toString().trim();
    }

    static boolean yellow(int color) {
        // Green is ignored. Pure yellow (255, 255, 0) gives 255 - 0 = 255, and any grey gives 0.
        return Color.red(color) - Color.blue(color) > 60;
    }

    @Test
    public void mapOpensOnTheUsersProfileWithItsLayersDrawnAsTiles() throws Exception {
        EsupMap2Activity map = openMap("ali", "ali123", null);
        MapView view = field(map, "mapView");

        // ali's profile: layers 1 (base map), 3 (parcels) and 12 (streets), zoom 17 at 51.4104, 35.70
        assertEquals(17, view.getZoomLevelDouble(), 0.01);
        // The profile's centre lies at latitude 35.70, longitude 51.4104, and each of its three
        // layers becomes one tile overlay.
        assertEquals(35.7000, view.getMapCenter().getLatitude(), 1e-4);
        assertEquals(51.4104, view.getMapCenter().getLongitude(), 1e-4);
        assertEquals(3, folder(map, "tileOverlaysFolder").size());

        // the parcel 12-3-45-6 comes in the parcels layer's tiles, the ground beside it in the base map's
        Bitmap screen = draw(view);
        assertTrue(yellow(pixel(screen, view, 35.7008, 51.4094)));
        // The ground beside the parcel must be fully opaque and not yellow, which shows that the
        // base map tile covered that pixel.
        assertTrue(!yellow(pixel(screen, view, 35.7016, 51.4094)) && Color.alpha(pixel(screen, view, 35.7016, 51.4094)) == 255);

        // the map moves: its next frame places the loaded tiles where the map now shows them
        view.getController().setCenter(new GeoPoint(35.7008, 51.4094));
        // Only one draw follows the move, with no wait, so the tiles already cached must be drawn
        // at their new screen position.
        view.draw(new Canvas(screen));
        assertTrue(yellow(pixel(screen, view, 35.7008, 51.4094)));
    }

    @Test
    public void userWithoutAMapProfileGetsTheConfigsCentreAndZoom() throws Exception {
        EsupMap2Activity map = openMap("sara", "sara123", null);
        // A user without a profile gets this toast, then the configured view and no tile overlays.
        assertEquals(map.getString(com.garmeria.map.R.string.NotFound_UserProfile), ShadowToast.getTextOfLatestToast());
        // cfg-esup: setting.map.init.zoom 14, lat 35.7, lng 51.4, no setting.map.init.key
        MapView view = field(map, "mapView");
        assertEquals(14, view.getZoomLevelDouble(), 0.01);
        assertCentre(view, 35.7, 51.4);
        assertTrue(folder(map, "tileOverlaysFolder").isEmpty());

        // a recreate, as on a rotation, keeps one map
        EsupMap2Activity again = Robolectric.buildActivity(EsupMap2Activity.class, map.getIntent()).setup().recreate().get();
        // Only one EsupMapFragment may be present after the recreate. A second one would mean the
        // fragment was added again on top of the restored one.
        assertEquals(1, again.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof EsupMapFragment).count());
    }

    @Test
    public void taskMapButtonDrawsTheTasksParcelAndItsMarkerShowsTheCode() throws Exception {
        EsupMap2Activity map = openMap("ali", "ali123", "3-2-15-4-0-0-0");
        // The wait lasts until MapFind has been requested and the selection holds both the
        // parcel's shape and its marker.
        AppHarness.settle(5000, () -> called("MapFind") > 0 && folder(map, "selectionFolder").size() == 2);
        MapView view = field(map, "mapView");

        // the parcel's shape and a marker, zoomed to 18 on the parcel's centre
        assertEquals(2, folder(map, "selectionFolder").size());
        assertEquals(18, view.getZoomLevelDouble(), 0.01);
        assertEquals(35.6992, view.getMapCenter().getLatitude(), 1e-4);
        assertEquals(51.4114, view.getMapCenter().getLongitude(), 1e-4);

        tapMarker(view, 35.6992, 51.4114);
        assertTrue(leftDrawerText(map).contains("3-2-15-4-0-0-0"));
    }

    @Test
    public void taskWhoseCodeIsNotOnTheMapShowsTheError() throws Exception {
        EsupMap2Activity map = openMap("ali", "ali123", "7-4-32-5-0-0-0");
        String error = "\u062e\u0637\u0627 \u062f\u0631 \u0634\u0646\u0627\u0633\u0627\u06cc\u06cc \u06a9\u062f";
        // The wait lasts until MapFind has been requested and the error text appears anywhere on
        // screen. Nothing may be added to the selection.
        AppHarness.settle(5000, () -> called("MapFind") > 0 && AppHarness.screenText(map).contains(error));
        assertTrue(AppHarness.screenText(map).contains(error));
        assertTrue(folder(map, "selectionFolder").isEmpty());
    }

    @Test
    public void longPressOnAParcelMarksItAndTheMarkersPanelShowsAndClearsIt() throws Exception {
        EsupMap2Activity map = openMap("ali", "ali123", null);
        MapView view = field(map, "mapView");

        // parcel 12-3-47-2 is found by the point pressed
        longPress(view, 35.7008, 51.4104);
        // A long press asks for the parcel under the point, and the wait lasts until its shape and
        // marker are both in the selection.
        AppHarness.settle(5000, () -> folder(map, "selectionFolder").size() == 2);
        assertEquals(2, folder(map, "selectionFolder").size());

        tapMarker(view, 35.7008, 51.4104);
        String panel = leftDrawerText(map);
        // The panel must show both the parcel code and the pressed latitude, to five decimals.
        assertTrue(panel, panel.contains("12-3-47-2-0-0-0") && panel.contains("35.70080"));

        map.findViewById(com.garmeria.map.R.id.clear).performClick();
        AppHarness.settle(500);
        // Clearing leaves one item in the selection and closes the left drawer.
        assertEquals(1, folder(map, "selectionFolder").size());
        assertEquals("", leftDrawerText(map));
    }

    @Test
    public void layersDrawerTurnsLayersOnAndOffAndClearsALayersTiles() throws Exception {
        EsupMap2Activity map = openMap("ali", "ali123", null);
        MapView view = field(map, "mapView");
        // The map is drawn first so the tiles are loaded. The clear-cache check further down needs
        // tiles already stored for layer 3.
        draw(view);
        assertEquals("1 3 12", tileSources(map));

        toolbar(map).getMenu().performIdentifierAction(com.garmeria.map.R.id.layers, 0);
        View drawer = map.findViewById(com.garmeria.map.R.id.drawer_right);
        frames(map);
        assertTrue(drawer.isShown());

        // on: fire stations (group "city services"); off: streets (group "urban planning")
        click(drawer, "خدمات شهری");
        click(drawer, "ایستگاه های آتش نشانی");
        assertEquals("1 3 12 13", tileSources(map));
        // Back returns from the group's layers to the list of groups, so the next group can be
        // opened.
        drawer.findViewById(com.garmeria.map.R.id.back).performClick();
        frames(map);
        click(drawer, "شهرسازی");
        click(drawer, "معابر");
        assertEquals("1 3 13", tileSources(map));

        // the parcels' clear-cache button empties its stored and in-memory tiles
        MapTileProviderBase parcels = ((CustomTilesOverlay) folder(map, "tileOverlaysFolder").get(1)).getTileProvider();
        SqlTileWriter store = (SqlTileWriter) parcels.getTileWriter();
        assertTrue(store.getRowCount("com_garmeria_esup_3") > 0 && parcels.getTileCache().getSize() > 0);
        // The row is the label's grandparent. Its child 1 holds the clear-cache button at index 0
        // and the slider at index 1, and the lines below rely on this layout.
        View row = (View) find(drawer, "املاک").getParent().getParent();
        ((android.view.ViewGroup) ((android.view.ViewGroup) row).getChildAt(1)).getChildAt(0).performClick();
        assertEquals(0, store.getRowCount("com_garmeria_esup_3"));
        assertEquals(0, parcels.getTileCache().getSize());

        // the parcels' opacity follows a finger dragged along its slider
        android.widget.ListView list = drawer.findViewById(com.garmeria.map.R.id.list);
        android.widget.SeekBar slider = (android.widget.SeekBar) ((android.view.ViewGroup) ((android.view.ViewGroup) row).getChildAt(1)).getChildAt(1);
        View line2 = (View) slider.getParent();
        // The ListView receives the touches in its own coordinates, so the slider's offsets inside
        // the row and the line are added to the row's position.
        int left = row.getLeft() + line2.getLeft() + slider.getLeft(), y = row.getTop() + line2.getTop() + slider.getTop() + slider.getHeight() / 2, progress = 0;
        long down = SystemClock.uptimeMillis();
        for (int i = 1; i <= 4; i++) {
            // The finger moves through 1/5, 2/5, 3/5 and 4/5 of the slider's width. The progress
            // read at 2/5 is the reference for the final check.
            int x = left + slider.getWidth() * i / 5;
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), i == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            frames(map);
            if (i == 2) progress = slider.getProgress();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, left + slider.getWidth() * 4 / 5, y, 0));
        frames(map);
        // The slider is looked up again from the label after the drag, so the value read comes
        // from the row currently in the list.
        slider = (android.widget.SeekBar) ((android.view.ViewGroup) ((android.view.ViewGroup) find(drawer, "املاک").getParent().getParent()).getChildAt(1)).getChildAt(1);
        // The final progress must differ from the 2/5 reading by more than 60, which a slider that
        // ignored the drag would fail.
        assertTrue(progress + " " + slider.getProgress(), Math.abs(slider.getProgress() - progress) > 60);
    }

    @Test
    public void searchShowsHitsATappedHitIsDrawnAndCentredAndClearEmptiesTheMap() throws Exception {
        EsupMap2Activity map = openMap("ali", "ali123", null);
        MapView view = field(map, "mapView");
        menu(map, com.garmeria.map.R.id.search);
        View sheet = map.findViewById(com.garmeria.map.R.id.sheet);
        RecyclerView hits = sheet.findViewById(com.garmeria.map.R.id.recycler);

        // a hit the search service knows no place of
        ((EditText) sheet.findViewById(com.garmeria.map.R.id.name)).setText("پلاک");
        sheet.findViewById(com.garmeria.map.R.id.search).performClick();
        AppHarness.settle(5000, () -> hits.getAdapter().getItemCount() == 1);
        frames(map);
        click(sheet, "پلاک ثبتی 4567 اصلی");
        // A hit without a location gives this toast and draws nothing in the search folder.
        assertEquals("عدم جانمایی", ShadowToast.getTextOfLatestToast());
        assertTrue(folder(map, "searchFolder").isEmpty());

        ((EditText) sheet.findViewById(com.garmeria.map.R.id.name)).setText("ملک");
        sheet.findViewById(com.garmeria.map.R.id.search).performClick();
        AppHarness.settle(5000, () -> hits.getAdapter().getItemCount() > 1);
        // The second query returns seven hits from the stub data.
        assertEquals(7, hits.getAdapter().getItemCount());
        frames(map);
        click(sheet, "ملک نوری");
        AppHarness.settle(1000);
        // A tapped hit with a place adds two overlays to the search folder and centres the map on
        // them.
        assertEquals(2, folder(map, "searchFolder").size());
        assertCentre(view, 35.6992, 51.4104);

        // clear map: drawings go, the layers stay
        menu(map, com.garmeria.map.R.id.clear);
        assertTrue(folder(map, "searchFolder").isEmpty());
        // Clearing empties the search folder but leaves the profile's three tile overlays.
        assertEquals(3, folder(map, "tileOverlaysFolder").size());
    }

    @Test
    public void myPlacesListsTheUsersPlacesDrawsOneAndSavesANewOne() throws Exception {
        EsupMap2Activity map = openMap("ali", "ali123", null);
        MapView view = field(map, "mapView");
        menu(map, com.garmeria.map.R.id.my_places);
        View drawer = map.findViewById(com.garmeria.map.R.id.drawer_left);
        RecyclerView list = drawer.findViewById(com.garmeria.map.R.id.recycler);
        AppHarness.settle(5000, () -> list.getAdapter().getItemCount() > 0);
        frames(map);
        // The stub holds two saved places for this user before anything is added.
        assertEquals(2, list.getAdapter().getItemCount());

        click(drawer, "محدوده بازدید");
        AppHarness.settle(1000);
        // The tapped place adds one overlay and centres the map on it.
        assertEquals(1, folder(map, "userPlacesFolder").size());
        assertCentre(view, 35.6980, 51.40875);

        // add: draw a point, save it under a name; the list comes back with it
        drawer.findViewById(com.garmeria.map.R.id.add).performClick();
        // The point tool is chosen on the edit toolbar first, so the long press that follows
        // places a point.
        editMenu(map, com.garmeria.map.R.id.point);
        longPress(view, 35.7020, 51.4095);
        editMenu(map, com.garmeria.map.R.id.save);
        frames(map);
        View dialog = AppHarness.latestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(com.garmeria.map.R.id.name)).setText("ایستگاه مترو");
        dialog.findViewById(com.garmeria.map.R.id.send).performClick();
        AppHarness.settle(5000, () -> list.getAdapter().getItemCount() == 3);
        assertEquals(3, list.getAdapter().getItemCount());
        // The new place is the first entry in the stub's list. Its WKT starts with the longitude,
        // since WKT writes x before y.
        assertEquals("ایستگاه مترو", MapService.places.get(0).get("PlaceName").getAsString());
        assertTrue(MapService.places.get(0).get("WKT").getAsString().startsWith("POINT (51.409"));
    }

    @Test
    public void myLocationMovesTheMapToTheDevicesFix() throws Exception {
        EsupMap2Activity map = openMap("ali", "ali123", null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.7035);
        fix.setLongitude(51.4075);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // The fix goes through the shadow LocationManager, and the settle lets it be delivered
        // before my-location is tapped.
        shadowOf((LocationManager) map.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        AppHarness.settle(500);

        menu(map, com.garmeria.map.R.id.my_location);
        AppHarness.settle(1000);
        assertCentre(field(map, "mapView"), 35.7035, 51.4075);
    }

    @Test
    public void measureGivesAPointsUtmALinesLengthAndAPolygonsPerimeterAndArea() throws Exception {
        EsupMap2Activity map = openMap("ali", "ali123", null);
        MapView view = field(map, "mapView");
        menu(map, com.garmeria.map.R.id.measure);

        editMenu(map, com.garmeria.map.R.id.point);
        longPress(view, 35.7008, 51.4104);
        editMenu(map, com.garmeria.map.R.id.measure);
        String point = AppHarness.screenText(map);
        assertEquals(51.4104, measured(point, "Longitude"), 1e-5);
        // The UTM zone is floor((51.4104 + 180) / 6) + 1 = floor(38.57) + 1 = 39.
        assertEquals(39, (int) measured(point, "Zone"));
        assertEquals(537127.7, measured(point, "X"), 1.0);
        assertEquals(3950841.2, measured(point, "Y"), 1.0);
        AppHarness.latestDialog().dismiss();

        editMenu(map, com.garmeria.map.R.id.end);
        editMenu(map, com.garmeria.map.R.id.line);
        longPress(view, 35.7000, 51.4090);
        longPress(view, 35.7000, 51.4120);
        editMenu(map, com.garmeria.map.R.id.measure);
        // The two points are 0.003° of longitude apart at latitude 35.7. That is about 334 m × cos
        // 35.7° ≈ 271 m.
        assertEquals(271.4, measured(AppHarness.screenText(map), "طول"), 1.5);
        AppHarness.latestDialog().dismiss();

        editMenu(map, com.garmeria.map.R.id.end);
        editMenu(map, com.garmeria.map.R.id.polygon);
        // The polygon tool opens a dialog, which is answered with this button so that drawing can
        // start.
        find(AppHarness.latestDialog().getWindow().getDecorView(), "خیر").performClick();
        for (double[] corner : new double[][]{{35.6995, 51.4090}, {35.6995, 51.4110}, {35.7005, 51.4110}, {35.7005, 51.4090}})
            longPress(view, corner[0], corner[1]);
        editMenu(map, com.garmeria.map.R.id.measure);
        String polygon = AppHarness.screenText(map);
        // The rectangle is 0.002° of longitude wide (≈ 181 m at this latitude) and 0.001° of
        // latitude high (≈ 111 m). Its perimeter is 2 × (181 + 111) ≈ 584 m, and its area is 181 ×
        // 111 ≈ 20,050 m².
        assertEquals(583.7, measured(polygon, "محیط"), 3);
        assertEquals(20068, measured(polygon, "مساحت"), 200);
    }

    @Test
    public void gotoXYMovesTheMapAndFollowsTheMap() throws Exception {
        EsupMap2Activity map = openMap("ali", "ali123", null);
        MapView view = field(map, "mapView");
        menu(map, com.garmeria.map.R.id.gotoxy);
        View sheet = map.findViewById(com.garmeria.map.R.id.sheet);
        EditText latitude = sheet.findViewById(com.garmeria.map.R.id.latitude);
        assertEquals(35.7, Double.parseDouble(latitude.getText().toString()), 1e-4);
        // The sheet opens filled with the map's current centre and its UTM zone, 39.
        assertEquals("39", ((TextView) sheet.findViewById(com.garmeria.map.R.id.zone)).getText().toString());

        // typed coordinates move the map
        latitude.setText("35.7040");
        ((EditText) sheet.findViewById(com.garmeria.map.R.id.longitude)).setText("51.4080");
        // The short settle gives the typed values time to move the map.
        AppHarness.settle(300);
        assertCentre(view, 35.7040, 51.4080);

        // a moved map shows in the fields, UTM included
        view.getController().setCenter(new GeoPoint(35.7008, 51.4104));
        // 600 ms of looper time lets the sheet's fields catch up with the map's new centre.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(35.7008, Double.parseDouble(latitude.getText().toString()), 1e-5);
        // This is the same point measured in the point test, so its UTM X is the same value,
        // 537127.7.
        assertEquals(537127.7, Double.parseDouble(((TextView) sheet.findViewById(com.garmeria.map.R.id.x)).getText().toString()), 1.0);
    }
}
