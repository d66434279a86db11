/*
 * Robolectric tests drive the map activity through tracking and routing against the stub tracking
 * and map services. Each test logs in, opens the map, and then taps through the drawer and the
 * bottom sheet. It then reads the overlays that the map fragments put into named folders
 * ("trackingFolder", "trackingHistoryFolder", "routingFolder") and compares their coordinates with
 * the recorded trips. The static helpers are shared: openTracking brings the drawer up, tapRow
 * presses a row button, and lines and assertPoints pick and print polylines. The @After method
 * resets the app and the stub services, so each test starts from the stub data files alone.
 */
package com.garmeria;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.garmeria.esup.activity.EsupMap2Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import stubs.server.MapService;
import stubs.server.TrackingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J37, J38: tracking and routing on the map opened from the esup cartable. Stub data:
 * stubs/server/data/tracking.json (recorded trips: sara's last point 2 minutes ago, reza's 2 hours
 * ago, the public account's outside ali's domains) and roads.json (the routing graph).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackingTest {

    @After
    public void restart() throws Exception {
        // The stub services keep state between tests, such as the location saved in the first
        // test. Resetting them after each test keeps that data out of the next test's markers and
        // lists.
        AppState.restartProcess();
        MapService.reset();
        TrackingService.reset();
    }

    /** Logs in as ali (who has the tracking permission), opens the map and its tracking drawer. */
    static EsupMap2Activity openTracking() throws Exception {
        EsupMap2Activity map = MapTest.openMap("ali", "ali123", null);
        // The tracking markers load asynchronously after the menu action. The wait below allows up
        // to 10000 ms for at least one overlay to appear in "trackingFolder".
        MapTest.toolbar(map).getMenu().performIdentifierAction(com.garmeria.map.R.id.tracking, 0);
        AppHarness.settle(10000, () -> MapTest.fragmentFolderSize(map, "trackingFolder") > 0);
        return map;
    }

    /** Taps a button (history or history_path) on the tracking list row of this user. */
    static void tapRow(EsupMap2Activity map, String user, int button) {
        // find returns the view showing the user's name. The history buttons sit in a container
        // above that view, so the loop climbs parent by parent until a view holds the requested
        // button.
        View row = MapTest.find(map.findViewById(com.garmeria.map.R.id.drawer_left), user);
        while (row.findViewById(button) == null) row = (View) row.getParent();
        row.findViewById(button).performClick();
        MapTest.frames(map);
    }

    /**
     * Every overlay in the history folder is cast to Polyline. Any other kind of overlay there
     * would throw ClassCastException instead of being skipped.
     */
    static List<Polyline> lines(EsupMap2Activity map, int color) throws Exception {
        List<Polyline> lines = new ArrayList<>();
        for (Overlay o : MapTest.folder(map, "trackingHistoryFolder"))
            if (((Polyline) o).getColor() == color) lines.add((Polyline) o);
        return lines;
    }

    static void assertPoints(String expected, List<GeoPoint> points) {
        StringBuilder actual = new StringBuilder();
        // Locale.US keeps the decimal separator a dot whatever the default locale is. Each point
        // becomes four-decimal "lat,lng " text, so 35.69601,51.40849 prints as "35.6960,51.4085",
        // and the trailing space is trimmed before comparing.
        for (GeoPoint p : points) actual.append(String.format(java.util.Locale.US, "%.4f,%.4f ", p.getLatitude(), p.getLongitude()));
        assertEquals(expected, actual.toString().trim());
    }

    @Test
    public void trackingShowsTheLastLocationsOfUsersInTheSameDomainsAsMarkers() throws Exception {
        // a location ali's phone sent (as SaveLocation stores it)
        TrackingService.save("{\"location\":{\"DeviceId\":\"3a9f0c7e21b45d68\",\"Lat\":35.7012,\"Lng\":51.4101,"
                + "\"UserId\":\"" + LoginTest.ALI + "\",\"Data\":{\"AppName\":\"esup\"}}}");
        // The drawer should list only users who share a domain with ali, so the public account's
        // Persian name must be absent.
        EsupMap2Activity map = openTracking();

        String list = MapTest.leftDrawerText(map);
        assertTrue(list, list.contains("احمدی سارا") && list.contains("کریمی رضا") && list.contains("رضایی علی"));
        assertFalse(list, list.contains("عمومی"));
        StringBuilder markers = new StringBuilder();
        // Coordinates are appended with plain double-to-string and no trim, so the expected text
        // ends with a space. The third marker is the location saved above, at 35.7012,51.4101.
        for (Overlay o : MapTest.folder(map, "trackingFolder"))
            markers.append(((Marker) o).getPosition().getLatitude()).append(',').append(((Marker) o).getPosition().getLongitude()).append(' ');
        assertEquals("35.704,51.414 35.7,51.4085 35.7012,51.4101 ", markers.toString());
    }

    @Test
    public void historyOfAUserDrawsTheDaysPoints() throws Exception {
        EsupMap2Activity map = openTracking();
        tapRow(map, "احمدی سارا", com.garmeria.map.R.id.history);
        AppHarness.settle(10000, () -> MapTest.fragmentFolderSize(map, "trackingHistoryFolder") > 0);

        // The day's points arrive as the first blue polyline. Its title names the user picked in
        // the list.
        assertPoints("35.6960,51.4085 35.6980,51.4085 35.7000,51.4085 35.7000,51.4110 35.7000,51.4140 35.7020,51.4140 35.7040,51.4140",
                lines(map, Color.BLUE).get(0).getPoints());
        assertTrue(AppHarness.screenText(map).contains("سوابق موقعیت - احمدی سارا"));
    }

    @Test
    public void pathHistoryDrawsAllPathsAndTheChosenDaysInRed() throws Exception {
        EsupMap2Activity map = openTracking();
        tapRow(map, "احمدی سارا", com.garmeria.map.R.id.history_path);
        AppHarness.settle(10000, () -> MapTest.fragmentFolderSize(map, "trackingHistoryFolder") > 0);
        // Path history draws three blue polylines, matching the three recorded trips named in the
        // chart test below.
        assertEquals(3, lines(map, Color.BLUE).size());

        // the oldest day: the trip of ten days ago
        android.support.v7.widget.RecyclerView days = map.findViewById(com.garmeria.map.R.id.sheet_container).findViewById(com.garmeria.map.R.id.recycler);
        // The last row of the day list is the oldest day. Clicking it draws that day's trip once
        // more, in red, over the blue paths.
        days.getChildAt(days.getChildCount() - 1).performClick();
        assertEquals(1, lines(map, Color.RED).size());
        assertPoints("35.6960,51.4040 35.6960,51.4085 35.6960,51.4140 35.7000,51.4140", lines(map, Color.RED).get(0).getPoints());
    }

    @Test
    public void distanceChartShowsTheKilometresTravelledPerPeriod() throws Exception {
        EsupMap2Activity map = openTracking();
        map.findViewById(com.garmeria.map.R.id.drawer_left).findViewById(com.garmeria.map.R.id.chart).performClick();
        AppHarness.settle(10000, () -> AppHarness.screenText(map).contains(" km"));
        // this month: today's, yesterday's and the ten-day-old trip; today: only today's
        assertTrue(AppHarness.screenText(map), AppHarness.screenText(map).contains("sara  4.1 km"));

        TabLayout tabs = map.findViewById(com.garmeria.map.R.id.sheet_container).findViewById(com.garmeria.map.R.id.tabs);
        tabs.getTabAt(2).select();
        // The wait needs the second GetDayliMileage request, the one for the newly selected tab,
        // as well as the new total. Otherwise the assertion could run before the tab's own request
        // has been made.
        AppHarness.settle(10000, () -> MapTest.called("GetDayliMileage") == 2 && AppHarness.screenText(map).contains("sara  1.4 km"));
        assertTrue(AppHarness.screenText(map), AppHarness.screenText(map).contains("sara  1.4 km"));

        // a domain checked shows only its users; long-pressed, then unchecked, shows them all again
        String all = AppHarness.screenText(map);
        android.support.v7.widget.RecyclerView domains = map.findViewById(com.garmeria.map.R.id.sheet_container).findViewById(com.garmeria.map.R.id.recycler);
        View box = domains.getChildAt(0).findViewById(com.garmeria.map.R.id.chb_domain);
        box.performClick();
        assertNotEquals(all, AppHarness.screenText(map));
        // The long press sits between the two clicks. The final check shows that the list text
        // returns to what it was before the domain was checked.
        box.performLongClick();
        box.performClick();
        assertEquals(all, AppHarness.screenText(map));
    }

    @Test
    public void routeFromMyLocationOrAPickedPointFollowsTheRoads() throws Exception {
        // sara has no tracking permission: no tracking button, but routing
        EsupMap2Activity map = MapTest.openMap("sara", "sara123", null);
        // The tracking menu item is hidden for a user without the permission, yet the route button
        // still works.
        assertFalse(MapTest.toolbar(map).getMenu().findItem(com.garmeria.map.R.id.tracking).isVisible());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.6962);
        fix.setLongitude(51.4088);
        // A simulated GPS fix stands in for "my location". It becomes the route's first point
        // below.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        MapView view = MapTest.field(map, "mapView");

        // destination: a marker's route button; origin: my location
        MapTest.longPress(view, 35.7008, 51.4104);
        AppHarness.settle(5000, () -> MapTest.fragmentFolderSize(map, "selectionFolder") == 2);
        MapTest.tapMarker(view, 35.7008, 51.4104);
        View drawer = map.findViewById(com.garmeria.map.R.id.drawer_left);
        drawer.findViewById(com.garmeria.map.R.id.route).performClick();
        AppHarness.settle(10000, () -> MapTest.fragmentFolderSize(map, "routingFolder") > 0);
        // The route starts at the fix (35.6962,51.4088) and joins the road graph at
        // 35.6960,51.4085. It then follows the roads and ends at the long-pressed marker point
        // 35.7008,51.4104.
        assertPoints("35.6962,51.4088 35.6960,51.4085 35.6980,51.4085 35.7000,51.4085 35.7000,51.4110 35.7008,51.4104",
                ((Polyline) MapTest.folder(map, "routingFolder").get(0)).getPoints());

        // another origin picked on the map
        drawer.findViewById(com.garmeria.map.R.id.select).performClick();
        MapTest.longPress(view, 35.6990, 51.4120);
        AppHarness.settle(10000, () -> MapTest.fragmentFolderSize(map, "routingFolder") > 0);
        List<GeoPoint> route = ((Polyline) MapTest.folder(map, "routingFolder").get(0)).getPoints();
        assertEquals(3, route.size());
        assertEquals(35.6990, route.get(0).getLatitude(), 1e-4);
        assertEquals(51.4120, route.get(0).getLongitude(), 1e-4);
        assertTrue(MapTest.leftDrawerText(map).contains("طول مسیر 0.25 کیلومتر"));
    }
}
