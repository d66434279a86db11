/*
 * Robolectric tests that drive the approval app from its launcher through Main to the record tabs
 * and the activities behind them, against the stub server's data. The main helper logs in with the
 * public account and builds Main from the intent the launcher started. A lookup by request id,
 * electronic code, QR result or NFC tag then makes Main start main_visit, whose intent record
 * collects. tabs builds main_visit from that intent, and open builds a tab's activity from the
 * intent its TabSpec holds, because the tests must start it themselves. The map, archive, download
 * and recorder tests then inspect these activities through view-tree search and shadow state, and
 * every test ends by clearing the static config through AppState.
 */
package com.garmeria;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.garmeria.approvalcertificate.Main;
import com.garmeria.approvalcertificate.R;
import com.garmeria.approvalcertificate.main_visit;
import com.garmeria.archive.fragment.RecorderAudioDialogFragment;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.map.CustomTilesOverlay;
import com.garmeria.map.MapActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import stubs.server.ArchiveService;
import stubs.server.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J24-J28, J41: the approval app's request lookup (typed request id, electronic code, QR scan, NFC
 * tag), its record tabs (documents, parcel map, commission documents), the archive viewer, the
 * audio recorder and the bare map, after the public login, against the stub server's data
 * (stubs/server/data/approval, stubs/server/data/archive).
 */
@RunWith(RobolectricTestRunner.class)
public class ApprovalTest {
    /** Config positions on the config screen: cfg-esup has no commission, cfg-approval has. */
    private static final int NO_COMMISSION = 0, COMMISSION = 1;

    /**
     * Controller of the Main that main built, kept so the NFC tests can pause and resume it and
     * deliver a new intent to the same activity.
     */
    private ActivityController<Main> mainController;

    @Before
    public void grant() {
        // what the launcher asks for on its first start, allowed by the user
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Runs after every test: waits out background tasks and nulls EsupFactory's static config, so
     * each test logs in again from scratch.
     */
    @After
    public void restart() throws Exception {
        AppState.restartProcess();
    }

    /** Starts the approval app, picks a config, logs in with the public account and opens Main as the app does. */
    private Main main(int config) throws Exception {
        Activity launcher = AppHarness.startToLogin(com.garmeria.approvalapp.approvalcertificate.MainActivity.class, config);
        AppHarness.publicLogin(launcher);
        // setup() takes Main through create, start and resume with the launcher's intent, which
        // carries the session extras from the login.
        mainController = Robolectric.buildActivity(Main.class, started(launcher, Main.class)).setup();
        return mainController.get();
    }

    /**
     * Pops started intents until one targets the given class. The others are discarded, and null
     * means no queued start matched.
     */
    private static Intent started(Activity activity, Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) return intent;
        return null;
    }

    /** Waits until Main starts the record tabs (main_visit) and returns that intent, or null. */
    private static Intent record(Main main) {
        // A list lets the lambda hand out the intent it found. Each poll pops started intents, so
        // the matching one has to be kept the moment it appears.
        List<Intent> found = new ArrayList<>();
        AppHarness.settle(10000, () -> {
            Intent intent = started(main, main_visit.class);
            if (intent != null) found.add(intent);
            return !found.isEmpty();
        });
        // Null when ten seconds pass without a main_visit start, which
        // requestWithoutProcessIsAWrongCode expects.
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Types the request id, presses send and waits for the record intent; the result is null when
     * Main starts no record.
     */
    private static Intent lookUp(Main main, String requestId) {
        ((EditText) main.findViewById(R.id.edit_text_request_id)).setText(requestId);
        main.findViewById(R.id.button_send).performClick();
        return record(main);
    }

    /**
     * Builds and resumes main_visit from the record intent, so it adds its tabs from the intent's
     * extras the way the app would.
     */
    private static main_visit tabs(Intent record) {
        return Robolectric.buildActivity(main_visit.class, record).setup().get();
    }

    /** The activity a tab shows, started from the tab's intent (TabHost starts it in the app). */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(main_visit visit, String tag, Class<T> type) {
        // Looks the tab up by tag in the TabHost shadow and checks that its content intent targets
        // the expected class before building that activity.
        TabHost.TabSpec spec = shadowOf(visit.getTabHost()).getSpecByTag(tag);
        Intent intent = shadowOf(spec).getContentAsIntent();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // The short settle lets work posted during start-up run before the caller inspects the
        // activity.
        AppHarness.settle(300);
        return activity;
    }

    /** The tabs added so far (Robolectric's TabHost keeps them in its shadow). */
    private static int tabCount(main_visit visit) throws Exception {
        // The shadow keeps its specs in a private tabSpecs list, read here by reflection to count
        // the tabs added so far.
        java.lang.reflect.Field specs = org.robolectric.shadows.ShadowTabHost.class.getDeclaredField("tabSpecs");
        specs.setAccessible(true);
        return ((List<?>) specs.get(shadowOf(visit.getTabHost()))).size();
    }

    /**
     * Depth-first, pre-order search: the root is tested before its children, and the first match
     * in child order wins. Returns null when nothing in the tree matches.
     */
    private static <V extends View> V find(View root, Class<V> type, Predicate<V> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type, test);
                if (found != null) return found;
            }
        return null;
    }

    private static void clickText(Activity activity, String text) {
        // contentEquals compares the characters of each TextView's text. If no view has the text,
        // find returns null and the click throws, failing the test.
        find(activity.getWindow().getDecorView(), TextView.class, v -> text.contentEquals(v.getText())).performClick();
        AppHarness.settle(300);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // J24

    @Test
    public void requestIdOpensTheRecordWithDocumentsAndMapTabs() throws Exception {
        // In the stub data, request 140305 resolves to this parcel. The record intent names the
        // parcel code, its archive business code and the district.
        Intent record = lookUp(main(NO_COMMISSION), "140305");
        assertEquals("2-7-55-6-1-0-0", record.getStringExtra("nosazicode"));
        assertEquals("AC-2-7-55-6", record.getStringExtra("archiveBizCode"));
        assertEquals("2", record.getStringExtra("district"));

        main_visit visit = tabs(record);
        // The documents tab is tagged with a process GUID and lists its image names. The map tab,
        // tagged "2", gets the parcel code and district under its own extra names.
        TabHost.TabSpec documents = shadowOf(visit.getTabHost()).getSpecByTag("2b8e4f61-7c3a-4d9e-b5f2-8a1c0d3e6f22");
        assertEquals("اسناد", shadowOf(documents).getIndicatorLabel());
        assertEquals(List.of("50201", "50202", "50203"), shadowOf(documents).getContentAsIntent().getStringArrayListExtra("arg_image_names"));
        Intent map = shadowOf(shadowOf(visit.getTabHost()).getSpecByTag("2")).getContentAsIntent();
        assertEquals("2-7-55-6-1-0-0", map.getStringExtra("nosazicode"));
        assertEquals("2", map.getStringExtra("DISTRICT1"));
    }

    @Test
    public void electronicCodeFindsTheRecord() throws Exception {
        Main main = main(NO_COMMISSION);
        // Splitting the electronic code on dashes gives five parts, one for each input field in
        // order.
        String[] parts = "9f1c2b7e-4a5d-4e2b-8c1a-3b6d2f0e7a11".split("-");
        int[] fields = {R.id.edit_elec_mumber1, R.id.edit_elec_mumber2, R.id.edit_elec_mumber3, R.id.edit_elec_mumber4, R.id.edit_elec_mumber5};
        for (int i = 0; i < 5; i++)
            ((EditText) main.findViewById(fields[i])).setText(parts[i]);
        main.findViewById(R.id.button_send_elec_code).performClick();
        assertEquals("1-12-104-3-1-0-0", record(main).getStringExtra("nosazicode"));
    }

    @Test
    public void qrScanFindsTheRecord() throws Exception {
        Main main = main(NO_COMMISSION);
        main.findViewById(R.id.image_button_qr).performClick();
        // The QR button starts the barcode scanner for a result. receiveResult hands the scan back
        // to Main as the scanner's reply.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        // the scanner's answer: the certificate's link, whose parameter is the process id
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://approval.example/certificate?id=2b8e4f61-7c3a-4d9e-b5f2-8a1c0d3e6f22"));
        // Main takes the link's id parameter and spreads it over the electronic-code fields; the
        // first field gets the first dash-separated part.
        assertEquals("2b8e4f61", ((EditText) main.findViewById(R.id.edit_elec_mumber1)).getText().toString());
        assertEquals("2-7-55-6-1-0-0", record(main).getStringExtra("nosazicode"));
    }

    @Test
    public void nfcTagFindsTheRecord() throws Exception {
        // Hardware, system feature and an enabled adapter are all set up before Main is built, so
        // NFC is already available when Main starts.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        Main main = main(NO_COMMISSION);
        // the certificate's tag holds the process id in the first 16 bytes of page 4 on
        Tag tag = ultralightC(guidBytes("2b8e4f61-7c3a-4d9e-b5f2-8a1c0d3e6f22"));
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(main);
        // Fires the pending intent held by the adapter's shadow with a discovered tag. The
        // activity start it causes is then passed to Main as a new intent, the way the system
        // would deliver it.
        shadowOf(adapter).getIntent().send(main, 0, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        mainController.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("2-7-55-6-1-0-0", record(main).getStringExtra("nosazicode"));
    }

    @Test
    public void nfcTurnedOnAfterTheStartFindsTheRecord() throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Main main = main(NO_COMMISSION);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(main);
        // Here NFC is enabled only after Main has started. The pause and resume cycle runs Main's
        // resume path again with the adapter on, and only after that is the tag delivered.
        shadowOf(adapter).setEnabled(true);
        mainController.pause().resume();
        shadowOf(adapter).getIntent().send(main, 0, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, ultralightC(guidBytes("2b8e4f61-7c3a-4d9e-b5f2-8a1c0d3e6f22"))));
        mainController.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("2-7-55-6-1-0-0", record(main).getStringExtra("nosazicode"));
    }

    /** A GUID's bytes as a .NET Guid stores them (first three fields little-endian). */
    private static byte[] guidBytes(String guid) {
        // Example: the bytes 2b 8e 4f 61 become 61 4f 8e 2b, 7c 3a becomes 3a 7c, 4d 9e becomes 9e
        // 4d, and the last eight bytes keep their order.
        String hex = guid.replace("-", "");
        byte[] b = new byte[16];
        // Each pair of hex digits parses to one byte. Values above 0x7f wrap to negative Java
        // bytes, which keeps the same bit pattern.
        for (int i = 0; i < 16; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return new byte[]{b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]};
    }

    /** A MIFARE Ultralight C tag whose pages 4..7 hold the data (what the reader's tag service answers). */
    private static Tag ultralightC(byte[] data) {
        // The dynamic proxy implements INfcTag: connect succeeds, the tag reads as present, and
        // every other method returns 0, false or null by its return type. For transceive, args[1]
        // is the command, whose second byte in an Ultralight READ is the page number. Only a read
        // starting at page 4 gets the data; any other read gets null.
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class[]{INfcTag.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "connect": return 0;
                case "isPresent": case "isTagUpToDate": return true;
                case "transceive": return ((byte[]) args[1])[1] == 4 ? new TransceiveResult(TransceiveResult.RESULT_SUCCESS, data) : null;
                default: return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
            }
        });
        Bundle nfcA = new Bundle();
        // SAK 0 and ATQA 0x44 0x00 are the NfcA values an Ultralight-family tag reports.
        nfcA.putShort("sak", (short) 0);
        nfcA.putByteArray("atqa", new byte[]{0x44, 0});
        Bundle ultralight = new Bundle();
        // isulc marks the Ultralight extras as the C variant.
        ultralight.putBoolean("isulc", true);
        // Technologies 1 and 9 are NfcA and MifareUltralight in the platform's TagTechnology
        // numbering, each paired by position with its extras bundle; the service handle is 1.
        Tag tag = new Tag(new byte[]{0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66}, new int[]{1, 9}, new Bundle[]{nfcA, ultralight}, 1, 0L, service);
        // Robolectric's connect() only flags the technology object; the platform's also marks the tag
        tag.setConnectedTechnology(9);
        return tag;
    }

    @Test
    public void requestWithoutProcessIsAWrongCode() throws Exception {
        Main main = main(NO_COMMISSION);
        // Request 140399 has no process in the stub data, so no record opens and Main shows the
        // wrong-code message instead.
        assertNull(lookUp(main, "140399"));
        assertEquals(main.getString(R.string.message_error_code), toast());
    }

    @Test
    public void backAsksToSignOut() throws Exception {
        Main main = main(NO_COMMISSION);
        // The first back press opens the sign-out dialog, and cancelling closes it with Main still
        // running. The second press followed by sign out finishes Main.
        main.onBackPressed();
        AppHarness.latestDialog().findViewById(R.id.dlg_cancel).performClick();
        assertNull(AppHarness.latestDialog());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        AppHarness.latestDialog().findViewById(R.id.dlg_sign_out).performClick();
        assertTrue(main.isFinishing());
    }

    // J25

    @Test
    public void commissionMenuAddsTheCommissionDocumentsOnce() throws Exception {
        // With the commission config the record starts with two tabs. The first menu click adds
        // the commission documents tab; the second must add nothing, so the count stays at three.
        main_visit visit = tabs(lookUp(main(COMMISSION), "140201"));
        assertEquals(2, tabCount(visit));
        clickText(visit, "اسناد کمیسیون");
        TabHost.TabSpec commission = shadowOf(visit.getTabHost()).getSpecByTag("c4e7a0d2-6b1f-4f3a-9d5e-2a8b7c6d5e01");
        assertEquals(List.of("60101"), shadowOf(commission).getContentAsIntent().getStringArrayListExtra("arg_image_names"));
        clickText(visit, "اسناد کمیسیون");
        assertEquals(3, tabCount(visit));
    }

    @Test
    public void withoutResultExtrasTheCommissionMenuAddsNoTab() throws Exception {
        // what Main hands over when the archive service gave no answer for either list
        Intent record = lookUp(main(COMMISSION), "140201");
        // Removing both result extras leaves main_visit without either list, so it builds a single
        // tab and the menu adds none.
        record.removeExtra("result");
        record.removeExtra("resultCom");
        main_visit visit = tabs(record);
        clickText(visit, "اسناد کمیسیون");
        assertEquals(1, tabCount(visit));
    }

    @Test
    public void withoutACommissionTheMenuAddsNoTab() throws Exception {
        Intent record = lookUp(main(COMMISSION), "140305");
        // For a request without a commission the extra is the text "null" rather than missing, and
        // the menu must still add no tab.
        assertEquals("null", record.getStringExtra("resultCom"));
        main_visit visit = tabs(record);
        clickText(visit, "اسناد کمیسیون");
        assertEquals(2, tabCount(visit));
    }

    @Test
    public void requestWithoutFilesOrParcelSaysSo() throws Exception {
        main_visit visit = tabs(lookUp(main(NO_COMMISSION), "140377"));
        // The no-files toast shows while main_visit builds its tabs. The map tab is then opened
        // and polled for up to five seconds until it reports that no parcel coordinates were
        // found.
        assertEquals(visit.getString(R.string.message_error_no_files), toast());
        open(visit, "2", com.garmeria.approvalcertificate.Map.class);
        AppHarness.settle(5000, () -> "مختصات ملک یافت نشد".equals(toast()));
        assertEquals("مختصات ملک یافت نشد", toast());
    }

    // J26, J41

    private static MapView mapView(Activity activity) {
        // The first MapView in the activity's view tree, in depth-first order.
        return find(activity.getWindow().getDecorView(), MapView.class, v -> true);
    }

    /** Draws the screen until the tile at the point and zoom is in the provider's cache. */
    private static boolean tileShown(Activity activity, MapTileProviderBase provider, double lat, double lng, int zoom) {
        MapView map = mapView(activity);
        // Converts the point into a tile column and row at the zoom through the map's tile system,
        // then packs them with the zoom into osmdroid's tile index, the cache key.
        long index = MapTileIndex.getTileIndex(zoom, MapView.getTileSystem().getTileXFromLongitude(lng, zoom), MapView.getTileSystem().getTileYFromLatitude(lat, zoom));
        View root = activity.getWindow().getDecorView();
        // Each poll draws the whole window into an offscreen bitmap so the map requests its
        // visible tiles. The check passes once the zoom matches and the tile is in the cache,
        // within fifteen seconds.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        return AppHarness.settle(15000, () -> {
            root.draw(new Canvas(bitmap));
            return map.getZoomLevelDouble() == zoom && provider.getTileCache().getMapTile(index) != null;
        });
    }

    @Test
    public void mapTabShowsTheTilesAndAMarkerOnTheParcel() throws Exception {
        main_visit visit = tabs(lookUp(main(NO_COMMISSION), "140201"));
        Activity map = open(visit, "2", com.garmeria.approvalcertificate.Map.class);
        // Polls for up to five seconds until the map holds at least one marker.
        AppHarness.settle(5000, () -> find(map.getWindow().getDecorView(), MapView.class, v -> markers(v).size() > 0) != null);
        Marker marker = markers(mapView(map)).get(0);
        // the centre of parcel 1-12-104-3's bounding box
        assertEquals(35.70213, marker.getPosition().getLatitude(), 1e-6);
        assertEquals(51.40179, marker.getPosition().getLongitude(), 1e-6);
        assertEquals("1-12-104-3-1-0-0", marker.getTitle());

        // The last CustomTilesOverlay in the list is the parcel layer. The base map provider and
        // this overlay's provider must both cache the tile under the marker.
        CustomTilesOverlay parcels = null;
        for (Overlay overlay : mapView(map).getOverlays())
            if (overlay instanceof CustomTilesOverlay) parcels = (CustomTilesOverlay) overlay;
        assertTrue(tileShown(map, mapView(map).getTileProvider(), 35.70213, 51.40179, 18));
        assertTrue(tileShown(map, parcels.getTileProvider(), 35.70213, 51.40179, 18));
    }

    @Test
    public void mapTabWithATileKeyKeepsOneLayerOverResumes() throws Exception {
        main_visit visit = tabs(lookUp(main(NO_COMMISSION), "140201"));
        // a config that names the tile engine's key
        JSONObject stored = new JSONObject(EsupFactory.getConfigString());
        stored.put("GetConfigResult", EsupFactory.getConfigJson().put("setting.map.init.key", "3").toString());
        java.lang.reflect.Field config = EsupFactory.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(null, stored.toString());
        Intent intent = shadowOf(shadowOf(visit.getTabHost()).getSpecByTag("2")).getContentAsIntent();
        ActivityController<com.garmeria.approvalcertificate.Map> map = Robolectric.buildActivity(com.garmeria.approvalcertificate.Map.class, intent).setup();
        // Two pause-and-resume cycles, each with a relayout. Exactly one CustomTilesOverlay must
        // remain afterwards, so a resume that adds another layer would fail the assertion.
        for (int i = 0; i < 2; i++) {
            AppHarness.settle(300);
            map.pause().resume();
            mapView(map.get()).requestLayout();
        }
        AppHarness.settle(300);
        assertEquals(1, mapView(map.get()).getOverlays().stream().filter(o -> o instanceof CustomTilesOverlay).count());
    }

    private static List<Marker> markers(MapView map) {
        List<Marker> markers = new ArrayList<>();
        for (Overlay overlay : map.getOverlays())
            if (overlay instanceof Marker) markers.add((Marker) overlay);
        return markers;
    }

    @Test
    public void bareMapShowsItsTiles() throws Exception {
        AppHarness.startToLogin(com.garmeria.approvalapp.approvalcertificate.MainActivity.class, NO_COMMISSION);
        // The launcher is only taken to the login screen, which loads the config. The bare map
        // then gets its centre and zoom as extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .putExtra(MapActivity.EXTRA_LAT, 35.7425).putExtra(MapActivity.EXTRA_LNG, 51.4315).putExtra(MapActivity.EXTRA_ZOOM, 16);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        assertTrue(tileShown(map, mapView(map).getTileProvider(), 35.7425, 51.4315, 16));
    }

    // J27

    @Test
    public void documentsTabShowsTheImagesAndTheirGroups() throws Exception {
        main_visit visit = tabs(lookUp(main(NO_COMMISSION), "140201"));
        Activity archive = open(visit, "9f1c2b7e-4a5d-4e2b-8c1a-3b6d2f0e7a11", com.garmeria.archive.ArchiveActivity.class);
        GridView grid = find(archive.getWindow().getDecorView(), GridView.class, v -> true);
        // Record 140201 has three documents. The grid counts as loaded once all three cells exist
        // and the first has a drawable.
        assertEquals(3, grid.getAdapter().getCount());
        assertTrue(AppHarness.settle(10000, () -> grid.getChildCount() == 3 && ((ImageView) grid.getChildAt(0)).getDrawable() != null));

        clickText(archive, "گروه اسناد");
        // The groups dialog shows up asynchronously. Each row's label holds a group name with its
        // count, and the all-documents row with three comes last.
        AppHarness.settle(10000, () -> AppHarness.latestDialog() instanceof android.support.v7.app.AlertDialog);
        ListView groups = ((android.support.v7.app.AlertDialog) AppHarness.latestDialog()).getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < groups.getAdapter().getCount(); i++)
            labels.add(((TextView) groups.getAdapter().getView(i, null, groups).findViewById(com.garmeria.archive.R.id.label)).getText().toString());
        assertEquals(List.of("نقشه (1)", "سند مالکیت (1)", "پروانه ساختمان (1)", "همه اسناد (3)"), labels);
        // Clicking the second row filters the grid down to that group's single file.
        groups.performItemClick(groups.getAdapter().getView(1, null, groups), 1, 1);
        AppHarness.settle(300);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("50102", grid.getAdapter().getItem(0));
    }

    @Test
    public void pagerLogsTheViewAndDownloadsTheFileAsZip() throws Exception {
        main_visit visit = tabs(lookUp(main(NO_COMMISSION), "140201"));
        Activity archive = open(visit, "9f1c2b7e-4a5d-4e2b-8c1a-3b6d2f0e7a11", com.garmeria.archive.ArchiveActivity.class);
        GridView grid = find(archive.getWindow().getDecorView(), GridView.class, v -> true);
        // The service log is cleared first, so its first entry is the one this click causes.
        ArchiveService.log.clear();
        // Clicking the third cell opens file 50103. The service must log a view for the record's
        // archive code with action type 1.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        AppHarness.settle(3000, () -> !ArchiveService.log.isEmpty());
        JsonObject view = ArchiveService.log.get(0);
        assertEquals("AC-1-12-104-3", view.get("BizCode").getAsString());
        assertEquals(50103, view.get("NidFile").getAsInt());
        assertEquals(1, view.get("Eum_LogActionType").getAsInt());

        // The download click enqueues a request, and download then plays the system's part. The
        // archive activity must then open the extracted PDF through the app's file provider.
        clickText(archive, "دانلود");
        DownloadManager downloads = (DownloadManager) archive.getSystemService(Context.DOWNLOAD_SERVICE);
        AppHarness.settle(10000, () -> shadowOf(downloads).getRequestCount() > 0);
        download(archive, downloads);
        AppHarness.settle(10000, () -> shadowOf(archive).peekNextStartedActivity() != null);
        Intent opened = shadowOf(archive).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getData().toString().startsWith("content://com.garmeria.esup.fileProvider/"));
        assertTrue(opened.getData().toString().endsWith("/50103.pdf"));
        File extracted = new File(com.garmeria.archive.CameraHelper.getOutputArchiveDownloadFile(), "50103.pdf");
        // The extracted file must match the stub data byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(StubServer.dataDir(), "archive/files/50103.pdf").toPath()), Files.readAllBytes(extracted.toPath()));
    }

    @Test
    public void aSecondDownloadKeepsOneReceiver() throws Exception {
        main_visit visit = tabs(lookUp(main(NO_COMMISSION), "140201"));
        Activity archive = open(visit, "9f1c2b7e-4a5d-4e2b-8c1a-3b6d2f0e7a11", com.garmeria.archive.ArchiveActivity.class);
        GridView grid = find(archive.getWindow().getDecorView(), GridView.class, v -> true);
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        AppHarness.settle(300);
        DownloadManager downloads = (DownloadManager) archive.getSystemService(Context.DOWNLOAD_SERVICE);
        // Two clicks, each waited on until the request count reaches its own number. The count is
        // copied into requests because the lambda needs an effectively final value.
        for (int i = 1; i <= 2; i++) {
            clickText(archive, "دانلود");
            int requests = i;
            AppHarness.settle(10000, () -> shadowOf(downloads).getRequestCount() >= requests);
        }
        assertEquals(2, shadowOf(downloads).getRequestCount());
        // After both downloads, exactly one ACTION_DOWNLOAD_COMPLETE receiver may be registered on
        // the application.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).size());
    }

    /** What the system's download service does with an enqueued request: fetch, store, report completion. */
    private static void download(Activity activity, DownloadManager downloads) throws Exception {
        // Finds the lowest id holding a request, starting from 0. The scan stops only when a
        // request exists, so callers wait for one before calling.
        long id = 0;
        while (shadowOf(downloads).getRequest(id) == null) id++;
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        // Fetches the requested URI directly and writes its bytes to the request's destination
        // path.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.write(new File(shadowOf(request).getDestination().getPath()).toPath(), in.readAllBytes());
        }
        // The status is set before the broadcast, so a receiver that queries the id from the extra
        // sees a successful download.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    // J28

    @Test
    public void recorderRecordsPlaysBackAndHandsOverThePath() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every data source the player opens reports a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<String> sent = new ArrayList<>();
        View dialog = recorder(Robolectric.buildActivity(AppCompatActivity.class).setup().get(), sent);

        press(dialog, com.garmeria.archive.R.id.btn_start_rec, "در حال ضبط صدا...");
        press(dialog, com.garmeria.archive.R.id.btn_stop_rec, "توقف ضبط صدا...");
        press(dialog, com.garmeria.archive.R.id.btn_play_rec, "در حال پخش صدا...");
        press(dialog, com.garmeria.archive.R.id.btn_stop_play, "توقف پخش صدا...");
        // a second recording can be stopped too, and send waits for it
        press(dialog, com.garmeria.archive.R.id.btn_start_rec, "در حال ضبط صدا...");
        // While the second recording runs, send stays disabled. It is pressed only after the stop,
        // and the callback must receive exactly one path.
        assertFalse(dialog.findViewById(com.garmeria.archive.R.id.btn_send).isEnabled());
        press(dialog, com.garmeria.archive.R.id.btn_stop_rec, "توقف ضبط صدا...");
        press(dialog, com.garmeria.archive.R.id.btn_send, null);
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).endsWith("_audio_record.3gp"));
    }

    @Test
    public void playBeforeAnyRecordingGivesTheButtonsBack() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // no recording yet: its path is empty and the player can't open it
        ShadowMediaPlayer.addException(DataSource.toDataSource(""), new IOException("no such file"));
        View dialog = recorder(Robolectric.buildActivity(AppCompatActivity.class).setup().get(), new ArrayList<>());
        press(dialog, com.garmeria.archive.R.id.btn_play_rec, null);
        assertNull(toast());
        press(dialog, com.garmeria.archive.R.id.btn_start_rec, "در حال ضبط صدا...");
    }

    @Test
    public void withoutTheMicrophoneTheRecorderDoesNotStart() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View dialog = recorder(host, new ArrayList<>());
        // the user allows storage and denies the microphone
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        dialog.findViewById(com.garmeria.archive.R.id.btn_start_rec).performClick();
        assertEquals("لطفا دسترسی های لازم را مجوز دهید", toast());
    }

    /** Shows the recorder dialog on the host and returns its view. */
    private static View recorder(AppCompatActivity host, List<String> sent) {
        // Every path the recorder hands over is added to the list. The decor view is returned
        // after a short settle, once the dialog's buttons exist.
        RecorderAudioDialogFragment recorder = RecorderAudioDialogFragment.newInstance();
        recorder.setCallback(sent::add);
        recorder.show(host.getSupportFragmentManager(), "recorder");
        AppHarness.settle(300);
        return recorder.getDialog().getWindow().getDecorView();
    }

    /** Clicks an enabled button and checks the toast it shows. */
    private static void press(View dialog, int id, String toast) {
        // Fails when the button is disabled; a null toast argument skips the toast check.
        assertTrue(dialog.findViewById(id).isEnabled());
        dialog.findViewById(id).performClick();
        if (toast != null) assertEquals(toast, toast());
    }
}
