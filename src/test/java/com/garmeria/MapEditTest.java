/*
 * Robolectric tests for editing on the osmdroid map opened from the esup cartable, covering layer
 * options, feature forms, drawing, change sessions and the send history. Each test opens the map
 * through MapTest.openMap and drives it with static helpers that perform toolbar items, find shown
 * views by type and text, and answer the topmost dialog. A save triggers a distance check that
 * needs a device fix. So deviceAt must set the fix before a save or send, and runLocationService
 * must run after it to deliver that fix. The assertions read what the stub services stored, the
 * recorded server calls, toasts and on-screen text. The @After hook resets process state and the
 * stub data between tests.
 */
package com.garmeria;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmeria.esup.activity.EsupMap2Activity;
import com.garmeria.esup.fragments.EsupMapFragment;
import com.garmeria.esupcommon.services.LocationService;
import com.garmeria.map.R;
import com.garmeria.map.contract.FieldDomain_Values;
import com.garmeria.map.contract.MapLayerNode;
import com.garmeria.map.fragment.MapCommon;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.server.AuthService;
import stubs.server.MapEditService;
import stubs.server.MapService;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J31-J33, J39, J40 and the mobile GIS forms: editing on the map opened from the esup cartable as
 * ali (stub data: map.json's parcels layer "املاک" (3, polygons), stubs/server/data/mapedit.json;
 * the configs turn the geofence on at 200 m).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapEditTest {

    /**
     * The id of the parcel that editParcel opens. The tests read its stored record from layer 3
     * after each save.
     */
    static final String PARCEL_301 = "0c9b6a10-0000-4000-8000-000000000301";

    /**
     * Restores the process state and both map stub services, because several tests change stored
     * features, forms, templates and changes.
     */
    @After
    public void restart() throws Exception {
        AppState.restartProcess();
        MapService.reset();
        MapEditService.reset();
    }

    // ---- helpers

    static EsupMap2Activity openMap() throws Exception {
        // Every test logs in as the same stub user. The null third argument is passed on to
        // MapTest.openMap unchanged.
        return MapTest.openMap("ali", "ali123", null);
    }

    /**
     * Settles for only 300 ms after the item, enough for the toolbar and dialog changes these
     * tests wait on.
     */
    static void menu(EsupMap2Activity map, int toolbar, int item) {
        ((Toolbar) map.findViewById(toolbar)).getMenu().performIdentifierAction(item, 0);
        AppHarness.settle(300);
    }

    /** The parcels layer's row in the layers drawer: line 1 ends with "options", line 2 (selected layers) with "edit". */
    static ViewGroup parcelsRow(EsupMap2Activity map) {
        // Opens the layers drawer, taps the group's title to list its layers, and returns the
        // grandparent of the layer's title, which holds the row's two lines.
        menu(map, R.id.toolbar_main, R.id.layers);
        ListView list = map.findViewById(R.id.list);
        find(list, TextView.class, "شهرسازی").performClick();
        AppHarness.settle(300);
        return (ViewGroup) find(list, TextView.class, "املاک").getParent().getParent();
    }

    /**
     * Returns the group's last child, which here is the trailing button of a row line.
     */
    static View lastChild(View group) {
        return ((ViewGroup) group).getChildAt(((ViewGroup) group).getChildCount() - 1);
    }

    /** Opens the parcels layer's options dialog and waits for its feature list. */
    static View layerOptions(EsupMap2Activity map) {
        // Clicks the trailing button of the row's first line. It then waits up to 10 s for the
        // options dialog to list a known parcel, which shows the feature list has loaded.
        lastChild(parcelsRow(map).getChildAt(0)).performClick();
        AppHarness.settle(10000, () -> dialog() != null && find(view(dialog()), TextView.class, "ملک احمدی") != null);
        return view(dialog());
    }

    /** Starts editing the parcels layer from its row in the layers drawer. */
    static void startEditing(EsupMap2Activity map) {
        // The trailing button of the row's second line starts editing. Editing is ready once the
        // edit toolbar is visible.
        lastChild(parcelsRow(map).getChildAt(1)).performClick();
        AppHarness.settle(10000, () -> map.findViewById(R.id.toolbar_edit).getVisibility() == View.VISIBLE);
    }

    /** The dialog on top, skipping dismissed progress dialogs. */
    static Dialog dialog() {
        // Searches from the newest shown dialog back to the oldest and returns the first one still
        // showing. It returns null when none is showing, which tests use to assert that no dialog
        // is left open.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    static View view(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /**
     * Handles both the platform and the support AlertDialog, since the app shows both kinds. The
     * button is one of the DialogInterface.BUTTON_* constants.
     */
    static void answer(int button) {
        Dialog dialog = dialog();
        if (dialog instanceof android.app.AlertDialog) ((android.app.AlertDialog) dialog).getButton(button).performClick();
        else ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        AppHarness.settle(300);
    }

    /** The first shown view of the type whose text contains the given text (null = any). */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type, String text) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree. When text
        // is given, the match casts to TextView, so the type must be a TextView kind.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().contains(text))) return (T) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }

    static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, null);
    }

    /** The list row (a RecyclerView child) showing the text. */
    static View row(View root, String text) {
        // Climbs from the matched text to the view whose parent is a RecyclerView. It returns null
        // when no shown TextView holds the text, so tests can wait for a row to appear or
        // disappear.
        View view = find(root, TextView.class, text);
        while (view != null && !(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    static String text(View root) {
        // Collects the text of every shown TextView in depth-first order, each followed by a
        // newline. Assertions can then look for runs such as a field name followed by its two
        // values.
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
    }

    /** The device's GPS fix. */
    static void deviceAt(double lat, double lon) {
        // The fix is stamped with the current time and pushed through the shadow LocationManager
        // as a GPS fix. Listeners registered later may still receive it as the last known
        // location.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Runs the LocationService the app started (as Android would), so it broadcasts the fix. */
    static void runLocationService() {
        // Drains every intent started as a service. It creates and starts only those for
        // LocationService, with flags 0 and start id 1, and drops the others.
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (intent.getComponent().getClassName().equals(LocationService.class.getName()))
                Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
        AppHarness.settle(300);
    }

    static boolean toast(String text) {
        // Compares by prefix, because some toasts append a value after the fixed message. It
        // returns false when no toast has been shown.
        return ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(text);
    }

    /** Edits feature "ملک احمدی" from the parcels layer's options and returns its form. */
    static View editParcel(EsupMap2Activity map) {
        // Clicks the parcel row's edit button in the options dialog. The form is ready once its
        // send button exists and is enabled.
        View options = layerOptions(map);
        row(options, "ملک احمدی").findViewById(R.id.edit).performClick();
        AppHarness.settle(10000, () -> find(view(dialog()), Button.class, "ارسال") != null && find(view(dialog()), Button.class, "ارسال").isEnabled());
        return view(dialog());
    }

    /**
     * Each point is {latitude, longitude}. The points are pressed in order on the osmdroid view,
     * so they become vertices in that order.
     */
    static void longPresses(EsupMap2Activity map, double[]... points) throws Exception {
        MapView view = MapTest.field(map, "mapView");
        for (double[] p : points) MapTest.longPress(view, p[0], p[1]);
    }

    // ---- J31 layer options

    @Test
    public void layerOptionsListFilterShowAndEditTheLayersFeatures() throws Exception {
        EsupMap2Activity map = openMap();
        View options = layerOptions(map);
        // The filter tab is shown. The form settings tab is not, because it appears in the later
        // test only when showLayerOptions is called with true.
        assertNotNull(find(options, TextView.class, "فیلتر"));
        assertNull(find(options, TextView.class, "تنظیمات فرم"));

        // the filter's name box narrows the list
        ((EditText) ((ViewGroup) options.findViewById(R.id.root)).getChildAt(1)).setText("کریمی");
        options.findViewById(R.id.accept).performClick();
        AppHarness.settle(5000, () -> row(options, "ملک احمدی") == null && row(options, "ملک کریمی") != null);
        RecyclerView list = find(options, RecyclerView.class);
        assertEquals(1, list.getChildCount());

        // show: the dialog steps aside for the drawn feature, the back button brings it back
        row(options, "ملک کریمی").performClick();
        AppHarness.settle(500);
        assertFalse(options.isShown());
        assertEquals(1, MapTest.folder(map, "featuresFolder").size());
        // The map's back button brings the same options dialog view back on screen.
        map.findViewById(R.id.back).performClick();
        AppHarness.settle(500);
        assertTrue(options.isShown());

        row(options, "ملک کریمی").findViewById(R.id.edit).performClick();
        AppHarness.settle(5000, () -> find(view(dialog()), EditText.class, "ملک کریمی") != null);
        assertNotNull(find(view(dialog()), TextView.class, "عارضه"));
    }

    // ---- J32 feature form

    @Test
    public void directSaveStoresTheFeatureWithItsDomainValue() throws Exception {
        EsupMap2Activity map = openMap();
        View form = editParcel(map);
        Spinner landuse = find(form, Spinner.class);
        // The land-use spinner holds four domain entries and starts with nothing selected, because
        // the parcel has no stored land use that matches.
        assertEquals(4, landuse.getCount());
        assertNull(landuse.getSelectedItem());
        find(form, EditText.class, "ملک احمدی").setText("ملک احمدی پور");
        // Entry 2 is the domain value that the stored record and the reopened form must both show.
        landuse.setSelection(2);

        // The fix is at the parcel, inside the 200 m geofence, so the save is not refused.
        deviceAt(35.7008, 51.4094);
        form.findViewById(R.id.send).performClick();
        runLocationService();
        AppHarness.settle(10000, () -> toast("ارسال موفق"));

        JsonObject stored = MapEditService.feature(3, PARCEL_301);
        assertEquals("ملک احمدی پور", stored.get("FF1").getAsString());
        assertEquals("تجاری", stored.get("FF3").getAsString());

        // the list shows the stored text and the form picks the stored value again
        View options = view(dialog());
        // Refreshing the options list reloads the features, so the row shows the stored land-use
        // text.
        options.findViewById(R.id.refresh).performClick();
        AppHarness.settle(5000, () -> row(options, "کاربری: تجاری") != null);
        row(options, "ملک احمدی پور").findViewById(R.id.edit).performClick();
        // Waits until the reopened form's spinner has a selection, meaning the stored value was
        // matched back to a domain entry.
        AppHarness.settle(5000, () -> find(view(dialog()), Spinner.class) != null && find(view(dialog()), Spinner.class).getSelectedItem() != null);
        assertEquals("تجاری", ((FieldDomain_Values) find(view(dialog()), Spinner.class).getSelectedItem()).getDomainValue());
    }

    @Test
    public void distanceCheckRefusesASaveFromTooFarAway() throws Exception {
        EsupMap2Activity map = openMap();
        View form = editParcel(map);
        // Counts the SaveFeature calls before the send, so the check at the end proves that the
        // refused save sent nothing.
        long saves = MapTest.called("SaveFeature");
        // This fix is about 0.019 degrees north and 0.021 east of the parcel, over 2 km away, so
        // the check reports the allowed 200 m and the current distance.
        deviceAt(35.7200, 51.4300);
        form.findViewById(R.id.send).performClick();
        runLocationService();
        AppHarness.settle(5000, () -> toast("عدم رعایت فاصله"));

        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("عدم رعایت فاصله\nفاصله مجاز 200 فاصله کنونی "));
        assertEquals(saves, MapTest.called("SaveFeature"));
    }

    @Test
    public void aFeatureWithWholeDegreeCornersAndNoCodeIsSavedFromBesideIt() throws Exception {
        // The stored parcel is changed before the map opens. Its corners become whole degrees and
        // its code field is removed.
        JsonObject parcel = MapEditService.feature(3, PARCEL_301);
        parcel.addProperty("Wkt", "POLYGON ((51 35, 52 35, 52 36, 51 36, 51 35))");
        parcel.remove("FF2");
        EsupMap2Activity map = openMap();
        View form = editParcel(map);
        // The fix sits 0.0001 degrees, about 11 m, inside the corner at 51, 35, so it is within
        // the geofence.
        deviceAt(35.0001, 51.0001);
        form.findViewById(R.id.send).performClick();
        runLocationService();
        AppHarness.settle(10000, () -> toast("ارسال موفق"));

        // the code box showed nothing and saved nothing
        assertEquals("", MapEditService.feature(3, PARCEL_301).get("FF2").getAsString());
    }

    @Test
    public void indirectSaveSendsTheFormsFieldsAsAChangeRequestForAChosenRegion() throws Exception {
        EsupMap2Activity map = openMap();
        EsupMapFragment fragment = MapTest.fragment(map);
        startEditing(map);
        menu(map, R.id.toolbar_edit, R.id.polygon);
        // The negative answer skips typing points by hand, which the positive answer opens, so the
        // polygon is drawn by long presses.
        answer(DialogInterface.BUTTON_NEGATIVE);
        longPresses(map, new double[]{35.6998, 51.4088}, new double[]{35.6998, 51.4096}, new double[]{35.7003, 51.4096});
        deviceAt(35.7000, 51.4090);

        // the save that MapCommon offers with the indirect flag
        MapCommon.saveDrawing(fragment, fragment, true);
        runLocationService();
        AppHarness.settle(10000, () -> dialog() != null && find(view(dialog()), Button.class, "ارسال") != null && find(view(dialog()), Button.class, "ارسال").isEnabled());
        View form = view(dialog());
        assertNotNull(find(form, TextView.class, "کاربری"));
        // The indirect form shows the land-use field but not the code field, which is why FF2 is
        // missing from the sent values below.
        assertNull(find(form, TextView.class, "کد"));
        find(form, EditText.class).setText("ملک تازه");

        // with no region open to ali nothing is sent, and send can be pressed again
        JsonElement templates = MapEditService.data().remove("Templates");
        MapEditService.data().add("Templates", new JsonArray());
        form.findViewById(R.id.send).performClick();
        runLocationService();
        AppHarness.settle(10000, () -> toast("خطای دسترسی به منطقه"));
        assertTrue(form.findViewById(R.id.send).isEnabled());
        // The original templates are put back, so the second send offers the regions.
        MapEditService.data().add("Templates", templates);

        form.findViewById(R.id.send).performClick();
        runLocationService();

        // ali's group may file under two of the layer's regions
        AppHarness.settle(10000, () -> dialog() != null && find(view(dialog()), Button.class, "تایید") != null);
        Spinner regions = find(view(dialog()), Spinner.class);
        // Two regions are offered. The spinner's first shown entry is the region the confirm
        // button files under.
        assertEquals(2, regions.getCount());
        assertEquals("منطقه ۶ - ناحیه ۳", find(regions, TextView.class).getText().toString());
        find(view(dialog()), Button.class, "تایید").performClick();
        AppHarness.settle(10000, () -> toast("ارسال موفق"));

        assertEquals(1, MapEditService.changes.size());
        JsonObject change = MapEditService.changes.get(0);
        assertEquals("Create", change.get("Action").getAsString());
        // SourceData and ChangeData are JSON encoded as strings, so each is parsed again before
        // its members are read.
        JsonObject source = JsonParser.parseString(change.get("SourceData").getAsString()).getAsJsonObject();
        assertEquals("7e3b1a00-0000-4000-8000-000000000001", source.getAsJsonObject("code").get("Guid").getAsString());
        JsonObject values = JsonParser.parseString(change.get("ChangeData").getAsString()).getAsJsonObject().getAsJsonObject("values");
        assertEquals("ملک تازه", values.get("FF1").getAsString());
        // The change carries the land-use domain code, not the text that a direct save stores.
        assertEquals("1", values.get("FF3").getAsString());
        assertFalse(values.has("FF2"));
    }

    // ---- mobile GIS form settings

    @Test
    public void formSettingsTabSavesTheLayersMobileGisForm() throws Exception {
        EsupMap2Activity map = openMap();
        EsupMapFragment fragment = MapTest.fragment(map);
        // Opening the options dialog only sets the layer options node. That dialog is then
        // dismissed so that dialog() finds the next one.
        layerOptions(map);
        MapLayerNode node = fragment.getLayerOptionsNode();
        dialog().dismiss();
        AppHarness.settle(300);

        // the layer options as MapCommon shows them with the form details
        MapCommon.showLayerOptions(fragment, fragment, node, true);
        AppHarness.settle(5000, () -> dialog() != null && find(view(dialog()), TextView.class, "تنظیمات فرم") != null);
        View options = view(dialog());
        ((ViewPager) find(options, ViewPager.class)).setCurrentItem(2);
        AppHarness.settle(5000, () -> find(options, CheckBox.class, "نام") != null && find(options, CheckBox.class, "نام").isChecked());
        assertFalse(find(options, CheckBox.class, "کد").isChecked());
        assertTrue(find(options, CheckBox.class, "کاربری").isChecked());

        find(options, CheckBox.class, "کد").setChecked(true);
        find(options, Button.class, "ذخیره").performClick();
        AppHarness.settle(5000, () -> toast("ذخیره شد"));
        // After checking the code field and saving, the layer's form has three fields, and FF2
        // maps to its label.
        assertEquals(3, MapEditService.form(3).size());
        assertEquals("کد", MapEditService.form(3).get("FF2").getAsString());
    }

    // ---- J33 drawing

    @Test
    public void drawnPolygonIsSavedAsANewFeature() throws Exception {
        EsupMap2Activity map = openMap();
        EsupMapFragment fragment = MapTest.fragment(map);
        startEditing(map);
        menu(map, R.id.toolbar_edit, R.id.polygon);
        answer(DialogInterface.BUTTON_NEGATIVE);

        // two vertices, then "end" clears them; three long presses and the GPS fix make the shape
        longPresses(map, new double[]{35.7010, 51.4100}, new double[]{35.7010, 51.4106});
        menu(map, R.id.toolbar_edit, R.id.end);
        assertTrue(MapTest.folder(map, "drawingFolder").isEmpty());
        longPresses(map, new double[]{35.6998, 51.4088}, new double[]{35.6998, 51.4096}, new double[]{35.7003, 51.4096});
        deviceAt(35.7003, 51.4088);
        AppHarness.settle(1500);
        // The GPS item appends the device fix as a vertex. The fix is set 1.5 s ahead so the map
        // has received it.
        menu(map, R.id.toolbar_edit, R.id.gps);
        // Three pressed vertices plus the GPS vertex make four. The polygon ring repeats its first
        // point to close, which gives five coordinates.
        assertEquals(5, fragment.getEditingGeometry().getCoordinates().length);

        // Counted before saving, because other stored features of layer 3 are already in the list.
        int before = MapEditService.features(3).size();
        menu(map, R.id.toolbar_edit, R.id.save);
        runLocationService();
        AppHarness.settle(10000, () -> dialog() != null && find(view(dialog()), Button.class, "ارسال") != null && find(view(dialog()), Button.class, "ارسال").isEnabled());
        View form = view(dialog());
        find(form, EditText.class).setText("ملک تازه");
        form.findViewById(R.id.send).performClick();
        runLocationService();
        AppHarness.settle(10000, () -> toast("ارسال موفق"));

        List<JsonObject> features = MapEditService.features(3);
        assertEquals(before + 1, features.size());
        JsonObject added = features.get(features.size() - 1);
        assertEquals("ملک تازه", added.get("FF1").getAsString());
        // Land use is never set in the form, so the stored value is the one the form fills in when
        // no choice is made.
        assertEquals("مسکونی", added.get("FF3").getAsString());
        assertTrue(added.get("Wkt").getAsString().startsWith("POLYGON"));
    }

    @Test
    public void aPointOnThePolygonLayerIsRefused() throws Exception {
        EsupMap2Activity map = openMap();
        startEditing(map);
        menu(map, R.id.toolbar_edit, R.id.point);
        longPresses(map, new double[]{35.7000, 51.4090});
        menu(map, R.id.toolbar_edit, R.id.save);
        // A point on the polygon layer is refused with a toast before any form dialog opens.
        assertEquals("نوع عارضه با لایه سازگار نیست", ShadowToast.getTextOfLatestToast());
        assertNull(dialog());
    }

    @Test
    public void handEnteredPolygonIsBufferedThenIdentifiesAndSelectsFeatures() throws Exception {
        EsupMap2Activity map = openMap();
        EsupMapFragment fragment = MapTest.fragment(map);
        startEditing(map);
        // a point typed without its comma draws nothing
        menu(map, R.id.toolbar_edit, R.id.polygon);
        // The positive answer opens the dialog for typing points by hand.
        answer(DialogInterface.BUTTON_POSITIVE);
        ((EditText) view(dialog()).findViewById(R.id.pointNumber)).setText("1");
        ((EditText) ((ViewGroup) view(dialog()).findViewById(R.id.getPoint)).getChildAt(0)).setText("35.6990");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("عارضه معتبر نیست", ShadowToast.getTextOfLatestToast());

        menu(map, R.id.toolbar_edit, R.id.polygon);
        answer(DialogInterface.BUTTON_POSITIVE);
        View points = view(dialog());
        ((EditText) points.findViewById(R.id.pointNumber)).setText("3");
        ViewGroup boxes = points.findViewById(R.id.getPoint);
        ((EditText) boxes.getChildAt(0)).setText("35.6990,51.4112");
        ((EditText) boxes.getChildAt(1)).setText("35.6990,51.4116");
        ((EditText) boxes.getChildAt(2)).setText("35.6994,51.4116");
        answer(DialogInterface.BUTTON_POSITIVE);
        double area = fragment.getEditingGeometry().getArea();
        assertEquals(51.4112, fragment.getEditingGeometry().getCoordinates()[0].x, 1e-9);

        // no distance: nothing is computed and nothing stays waiting on the screen
        menu(map, R.id.toolbar_edit, R.id.buffer);
        // Accepting the buffer dialog with an empty distance closes it and leaves no dialog
        // showing.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(dialog());

        // a 20 m buffer replaces the drawing
        menu(map, R.id.toolbar_edit, R.id.buffer);
        find(view(dialog()), EditText.class).setText("20");
        // The triangle's legs are 0.0004 degrees, about 36 m east–west and 44 m north–south here,
        // so its area is about 800 m². A 20 m band along its roughly 138 m outline adds well over
        // three times that.
        answer(DialogInterface.BUTTON_POSITIVE);
        AppHarness.settle(10000, () -> fragment.getEditingGeometry().getArea() > area);
        assertTrue(fragment.getEditingGeometry().getArea() > 3 * area);

        // identify lists the parcels the drawing meets
        menu(map, R.id.toolbar_edit, R.id.identify);
        // Identify uses the buffered drawing, and exactly one parcel meets it.
        AppHarness.settle(10000, () -> dialog() != null && row(view(dialog()), "ملک") != null);
        assertEquals(1, find(view(dialog()), RecyclerView.class).getChildCount());
        assertNotNull(row(view(dialog()), "ملک صادقی"));
        dialog().dismiss();

        // select: the next long press identifies around the point
        menu(map, R.id.toolbar_edit, R.id.select);
        longPresses(map, new double[]{35.7008, 51.4104});
        AppHarness.settle(10000, () -> dialog() != null && row(view(dialog()), "ملک") != null);
        assertEquals(1, find(view(dialog()), RecyclerView.class).getChildCount());
        assertNotNull(row(view(dialog()), "ملک رضایی"));
    }

    // ---- J39 change sessions

    static View openSession(EsupMap2Activity map, String layer) {
        View sessions = view(dialog());
        // Tapping a session row opens that session's dialog. It is ready once the dialog has the
        // confirm button.
        row(sessions, layer).performClick();
        AppHarness.settle(10000, () -> dialog() != null && find(view(dialog()), Button.class, "تایید") != null);
        return view(dialog());
    }

    static View sessions(EsupMap2Activity map) {
        // the main toolbar's "changes" item (kept hidden by isVersioningEnabled()) runs showChanges
        menu(map, R.id.toolbar_main, R.id.changes);
        // The wait targets the row labelled with layer id 3, because other layers' sessions load
        // into the same list.
        AppHarness.settle(10000, () -> dialog() != null && row(view(dialog()), "املاک (3)") != null);
        return view(dialog());
    }

    @Test
    public void changeSessionShowsItsWorkflowItsChangedRowsAndTheirDiff() throws Exception {
        EsupMap2Activity map = openMap();
        View sessions = sessions(map);
        assertNotNull(row(sessions, "پارک ها (14)"));
        View session = openSession(map, "املاک (3)");
        String header = text(session);
        // The header shows the session's creator, its current workflow stage with its number, and
        // its description.
        assertTrue(header, header.contains("سارا احمدی") && header.contains("تاییدیه مرحله اول (1)") && header.contains("اصلاح مرز و نام ملک"));

        // The radio button filters the session's rows to edits. The row is then clicked to draw
        // its feature as a single marker.
        find(session, RadioButton.class, "ویرایش").performClick();
        AppHarness.settle(10000, () -> row(session, "ملک احمدی نیا") != null);
        row(session, "ملک احمدی نیا").performClick();
        AppHarness.settle(10000, () -> MapTest.fragmentFolderSize(map, "markersFolder") == 1);
        assertEquals(1, MapTest.folder(map, "markersFolder").size());

        // A long click on the row opens the attribute diff, which lists each field name followed
        // by its two values.
        row(session, "ملک احمدی نیا").performLongClick();
        AppHarness.settle(10000, () -> dialog() != null && find(view(dialog()), TextView.class, "FF2") != null);
        String diff = text(view(dialog()));
        assertTrue(diff, diff.contains("FF1\nملک احمدی نیا\nملک احمدی\n"));
    }

    @Test
    public void acceptSavesALastStageSessionAndDeclineSendsOneBack() throws Exception {
        EsupMap2Activity map = openMap();
        View sessions = sessions(map);

        // the parks layer has one stage: accepting writes the session's rows into the layer
        openSession(map, "پارک ها (14)").findViewById(R.id.accept).performClick();
        AppHarness.settle(10000, () -> row(sessions, "ثبت نهایی") != null);
        assertEquals("بوستان لاله", MapEditService.feature(14, "0c9b6a10-0000-4000-8000-000000001401").get("FF1").getAsString());

        View session = openSession(map, "املاک (3)");
        ((EditText) session.findViewById(R.id.description)).setText("مرز ملک اصلاح شود");
        session.findViewById(R.id.decline).performClick();
        AppHarness.settle(10000, () -> row(sessions, "برگشت به مرحله ترسیم") != null);
        openSession(map, "املاک (3)");
        assertTrue(text(view(dialog())).contains("مرز ملک اصلاح شود"));
    }

    // ---- J40 offline change log

    @Test
    public void offlineLogListsEachSendAttemptAndDeletesOne() throws Exception {
        EsupMap2Activity map = openMap();
        View form = editParcel(map);
        deviceAt(35.7008, 51.4094);
        form.findViewById(R.id.send).performClick();
        runLocationService();
        AppHarness.settle(10000, () -> toast("ارسال موفق"));
        // The form dialog is dismissed so that dialog() finds the send history dialog and not the
        // form.
        dialog().dismiss();

        View log = offlineLog(map);
        assertTrue(text(row(log, "املاک (3)")).contains("ارسال موفق"));

        // Deleting the only entry leaves the history list empty.
        row(log, "املاک (3)").findViewById(R.id.delete).performClick();
        AppHarness.settle(5000, () -> row(log, "املاک (3)") == null);
        assertEquals(0, find(log, RecyclerView.class).getChildCount());
    }

    @Test
    public void aFailedSaveIsSentAgainFromTheOfflineLog() throws Exception {
        EsupMap2Activity map = openMap();
        View form = editParcel(map);
        find(form, EditText.class, "ملک احمدی").setText("ملک احمدی نو");
        deviceAt(35.7008, 51.4094);
        // the server is out of reach for a while; its logins stay
        Map<String, JsonObject> logins = new HashMap<>(AuthService.logins);
        StubServer.stop();
        form.findViewById(R.id.send).performClick();
        runLocationService();
        AppHarness.settle(10000, () -> toast("خطا در ارسال یا ذخیره سازی عارضه"));
        StubServer.start();
        AuthService.logins.putAll(logins);
        dialog().dismiss();

        View log = offlineLog(map);
        assertTrue(text(row(log, "املاک (3)")).contains("ارسال ناموفق"));
        // Sending from the history retries the failed save. The stored parcel then holds the name
        // typed before the outage.
        row(log, "املاک (3)").findViewById(R.id.send).performClick();
        AppHarness.settle(10000, () -> row(log, "املاک (3)") != null && text(row(log, "املاک (3)")).contains("ارسال موفق"));
        assertTrue(text(row(log, "املاک (3)")).contains("ارسال موفق"));
        assertEquals("ملک احمدی نو", MapEditService.feature(3, PARCEL_301).get("FF1").getAsString());
    }

    /** Opens the send history: the main toolbar's item added in code with the changes_offline title. */
    static View offlineLog(EsupMap2Activity map) {
        Toolbar toolbar = map.findViewById(R.id.toolbar_main);
        // Finds each main toolbar item whose title equals the changes_offline string and performs
        // it through MenuBuilder.performItemAction.
        for (int i = 0; i < toolbar.getMenu().size(); i++)
            if (toolbar.getMenu().getItem(i).getTitle().toString().equals(map.getString(R.string.changes_offline)))
                ((android.support.v7.view.menu.MenuBuilder) toolbar.getMenu()).performItemAction(toolbar.getMenu().getItem(i), 0);
        // Waits for the history dialog to list the layer 3 entry written by the test's earlier
        // send.
        AppHarness.settle(5000, () -> dialog() != null && row(view(dialog()), "املاک (3)") != null);
        return view(dialog());
    }
}
