/*
 * Collects static helpers for an osmdroid map. They convert between JTS coordinates (x is
 * longitude, y is latitude) and GeoPoints, build markers, lines, polygons and tile overlays from
 * WKT or layer nodes, and reproject points between EPSG:4326 and UTM north zones through the
 * shared CTS factory. The distance check chains them: checkDistance gets the last known location,
 * and getMinDistance parses the WKT into [lat, lon] pairs and takes the smallest vertex distance
 * and perpendicular-foot distance. getPoints shows a dialog and hands its point fields to a
 * PointCallback.
 */
package com.garmeria.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garmeria.common.DateUtil;
import com.garmeria.common.Logger;
import com.garmeria.common.OperationCallback;
import com.garmeria.common.ToastEx;
import com.garmeria.esupcommon.contracts.TrackingPath;
import com.garmeria.map.contract.MapLayerNode;
import com.garmeria.map.contract.MapService_GetLayerListResult;
import com.garmeria.map.fragment.MapCommon;
import com.garmeria.map.providers.GenericTileSource;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.io.WKTReader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cts.CRSFactory;
import org.cts.crs.GeodeticCRS;
import org.cts.op.CoordinateOperation;
import org.cts.op.CoordinateOperationFactory;
import org.cts.registry.EPSGRegistry;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.util.SimpleInvalidationHandler;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.TilesOverlay;

public class Utils {
    public static final String EPSG4326 = "EPSG:4326";
    /**
     * Shared by every transform call; it can resolve "EPSG:nnnn" codes only after the static block
     * below has added the EPSG registry.
     */
    public static final CRSFactory factory = new CRSFactory();
    public static final String OFFLINE_DB = "map_db";

    static {
        // Runs once at class load, so the registry is in place before any static method can call
        // transform.
        factory.getRegistryManager().addRegistry(new EPSGRegistry());
    }

    /**
     * Both arrays are in [lat, lon] order. The geodesic distance in metres is truncated toward
     * zero, so 123.9 m becomes 123.
     */
    public static int getDistance(double[] origin, double[] dest){
        final GeoPoint geoPoint1 = new GeoPoint(origin[0], origin[1]);
        final GeoPoint geoPoint2 = new GeoPoint(dest[0], dest[1]);

        return (int)geoPoint1.distanceToAsDouble(geoPoint2);
    }


    /**
     * Swaps axes because GeoPoint takes latitude first, so Coordinate(51.4, 35.7) becomes latitude
     * 35.7 and longitude 51.4.
     */
    public static GeoPoint coordinate2GeoPoint(Coordinate coordinate){
        return new GeoPoint(coordinate.y, coordinate.x);
    }

    /**
     * Keeps input order; an empty array gives an empty list.
     */
    public static List<GeoPoint> coordinates2GeoPoints(Coordinate[] coordinates){
        List<GeoPoint> list = new ArrayList<>();
        for(Coordinate c: coordinates)
            list.add(coordinate2GeoPoint(c));

        return list;
    }

    /**
     * Inverse of coordinate2GeoPoint: longitude goes back to x and latitude to y.
     */
    public static Coordinate geoPoint2Coordinate(GeoPoint geoPoint){
        return new Coordinate(geoPoint.getLongitude(), geoPoint.getLatitude());
    }

    public static Coordinate[] geoPoints2Coordinates(List<GeoPoint> geoPointList){
        List<Coordinate> list = new ArrayList<>();
        for(GeoPoint geoPoint: geoPointList)
            list.add(geoPoint2Coordinate(geoPoint));

        return list.toArray(new Coordinate[0]);
    }

    /**
     * Computes the centroid of the geometry given as WKT.
     *
     * @return a centroid coordinate, or null if the WKT can't be read
     */
    public static Coordinate getCentroidCoordinate(String wkt){
        try {
            WKTReader reader = new WKTReader();
            Geometry geometry = reader.read(wkt);
            return geometry.getCentroid().getCoordinate();
        } catch (Exception ex) {
            Logger.log(ex);
            return null;
        }
    }

    /**
     * Reuses getCentroidCoordinate and swaps y/x into latitude/longitude; returns null when the
     * WKT cannot be read.
     */
    public static GeoPoint getCentroid(String wkt){
        try {
            Coordinate coordinate = getCentroidCoordinate(wkt);
            if (coordinate != null)
                return new GeoPoint(coordinate.y, coordinate.x);
        } catch (Exception ex) {
            Logger.log(ex);
        }
        return null;
    }

    public static String getTileSourceName(Context context, MapLayerNode node){
        // Dots in the package name become underscores, so a package a.b and a layer ID of 7 give
        // "a_b_7".
        return context.getPackageName().replace('.', '_') + "_" + node.getLayer().getID();
    }

    public static MapTileProviderBasic createMapTileProvider(MapView mapView, MapLayerNode node){
        MapService_GetLayerListResult layer = node.getLayer();

        // Base-map nodes get the fixed zoom range 4 to 22, while other nodes take their range from
        // the layer record.
        byte minZoomLevel = node.isBaseMap() ? 4 : layer.getMinTileZoom();
        byte maxZoomLevel = node.isBaseMap() ? 22 : layer.getMaxTileZoom();

        MapTileProviderBasic mapTileProviderBasic = new MapTileProviderBasic(mapView.getContext(), new GenericTileSource(getTileSourceName(mapView.getContext(), node), minZoomLevel, maxZoomLevel, layer.getServerUrl(), layer.getID()));
        // The handler invalidates the map view when a tile request completes, so newly loaded
        // tiles get drawn.
        mapTileProviderBasic.setTileRequestCompleteHandler(new SimpleInvalidationHandler(mapView));
        return mapTileProviderBasic;
    }

    public static TilesOverlay createMapTileOverlay(MapView mapView, MapLayerNode node){
        // The int is copied once here, so a later change to the node's alpha does not reach this
        // overlay.
        final int alpha = node.getAlpha();

        // Tile rects arrive in Mercator pixels and are moved to screen pixels with the projection
        // of the frame being drawn.
        CustomTilesOverlay customTilesOverlay = new CustomTilesOverlay(createMapTileProvider(mapView, node), mapView.getContext()) {
            // Set in drawTiles before the superclass draws and read in onTileReadyToDraw, so it is
            // null until the first drawTiles call.
            Projection mProjection;

            @Override
            public void drawTiles(Canvas canvas, Projection projection, int zoomLevel, int tileSizePx, Rect screenRect) {
                this.mProjection = projection;
                super.drawTiles(canvas, projection, zoomLevel, tileSizePx, screenRect);
            }

            @Override
            protected void onTileReadyToDraw(Canvas c, Drawable currentMapTile, Rect tileRect) {
                Point point = new Point();
                this.mProjection.toPixelsFromMercator(tileRect.left, tileRect.top, point);
                // offsetTo keeps the rect's width and height and only moves its top-left corner to
                // the screen point.
                tileRect.offsetTo(point.x, point.y);
                currentMapTile.setAlpha(alpha);
                currentMapTile.setBounds(tileRect);
                currentMapTile.draw(c);
            }
        };
        // Transparent loading colours let the layers underneath show where tiles have not loaded
        // yet.
        customTilesOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
        customTilesOverlay.setLoadingLineColor(Color.TRANSPARENT);
        return customTilesOverlay;
    }

    public static Drawable getDefaultMarkerIcon(Context context){
        // Below Android P the map_marker bitmap is scaled to a 32 dp square; the cast requires
        // that resource to be a BitmapDrawable. From P on, map_marker2 is returned unscaled.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            BitmapDrawable bitmapDrawable = ((BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.map_marker));
            if(bitmapDrawable == null) return null;
            return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmapDrawable.getBitmap(), com.garmeria.esupcommon.Utils.dip2pix(context, 32), com.garmeria.esupcommon.Utils.dip2pix(context, 32), true));
        }
        else
            return ContextCompat.getDrawable(context, R.drawable.map_marker2);
    }

    public static Marker createPoint(MapView mapView, GeoPoint geoPoint, Marker.OnMarkerClickListener onMarkerClickListener, Drawable icon){
        Marker marker = new Marker(mapView);
        marker.setPosition(geoPoint);
        // Anchor (0.5, 1) places the bottom centre of the icon on the position, so the pin tip
        // marks the point.
        marker.setAnchor(0.5F, 1F);
        marker.setIcon(icon == null ? Utils.getDefaultMarkerIcon(mapView.getContext()) : icon);
        // A null listener is replaced by one that returns false, which reports the click as not
        // handled.
        marker.setOnMarkerClickListener(onMarkerClickListener == null ? (marker1, mapView1) -> false : onMarkerClickListener);
        return marker;
    }

    /**
     * Passes a null icon, so the default marker icon is used.
     */
    public static Marker createPoint(MapView mapView, GeoPoint geoPoint, Marker.OnMarkerClickListener onMarkerClickListener){
        return createPoint(mapView, geoPoint, onMarkerClickListener, null);
    }

    /**
     * Always blue; the caller gives the width in pixels.
     */
    public static Polyline createLineString(List<GeoPoint> geoPoints, int lineWidth){
        Polyline polyline = new Polyline();
        polyline.setPoints(geoPoints);
        polyline.setWidth(lineWidth);
        polyline.setColor(Color.BLUE);
        return polyline;
    }

    /**
     * Each TrackingPath coordinate is a [lng, lat] list, so index 1 becomes latitude. Focused
     * paths are drawn red at width 4, others blue at width 2.
     */
    public static List<Polyline> createTrackingPathPolyLines(MapView mapView, List<TrackingPath> trackingPathList, boolean focused) {
        List<Polyline> list = new ArrayList<>();

        for (TrackingPath trackingPath : trackingPathList) {
            List<GeoPoint> geoPoints = new ArrayList<>();
            for (List<Double> lnglat : trackingPath.getCoordinates())
                geoPoints.add(new GeoPoint(lnglat.get(1), lnglat.get(0)));

            Polyline polyline = new Polyline();
            polyline.setPoints(geoPoints);
            polyline.setWidth(focused ? 4 : 2);
            polyline.setColor(focused ? Color.RED : Color.BLUE);
            list.add(polyline);
        }

        return list;
    }

    public static Polygon createPolygon(List<GeoPoint> geoPoints, int lineWidth){
        Polygon polygon = new Polygon();
        polygon.setPoints(geoPoints);
        polygon.setStrokeWidth(lineWidth);
        polygon.setStrokeColor(Color.BLUE);
        return polygon;
    }

    /**
     * Compares case-sensitively against JTS geometry type names, so multi-geometries and
     * collections map to Unknown.
     */
    public static MapCommon.GeometryType getGeometryType(String type){
        switch (type){
            case "Point": return MapCommon.GeometryType.Point;
            case "LineString": return MapCommon.GeometryType.LineString;
            case "Polygon": return MapCommon.GeometryType.Polygon;
            default: return MapCommon.GeometryType.Unknown;
        }
    }

    /**
     * Returns a Marker, Polyline or Polygon, with line widths derived from 2 through dip2pix. An
     * unsupported type or a parse failure shows a toast and returns null.
     */
    public static Overlay createOverlayFromWKT(MapView mapView, String wkt, Marker.OnMarkerClickListener onMarkerClickListener){
        try {
            WKTReader reader = new WKTReader();
            Geometry geometry = reader.read(wkt);
            switch (getGeometryType(geometry.getGeometryType())) {
                case Point:
                    return createPoint(mapView, coordinate2GeoPoint(geometry.getCoordinate()), onMarkerClickListener);

                case LineString:
                    return createLineString(coordinates2GeoPoints(geometry.getCoordinates()), com.garmeria.esupcommon.Utils.dip2pix(mapView.getContext(), 2));

                case Polygon:
                    return createPolygon(coordinates2GeoPoints(geometry.getCoordinates()), com.garmeria.esupcommon.Utils.dip2pix(mapView.getContext(), 2));

                default:
                    ToastEx.show(mapView.getContext(), "عدم پشتیبانی");
                    break;
            }

        } catch (Exception ex) {
            Logger.log(ex);
            ToastEx.show(mapView.getContext(), "عارضه نا معتبر");
        }

        return null;
    }

    /**
     * Applies each operation in the returned set, in iteration order, to the running result. Only
     * the first two elements of coordinate are used, and toUTM passes them as [lon, lat]. Any
     * exception, such as an unresolved code or a CRS that fails the GeodeticCRS cast, is logged
     * and gives null.
     */
    public static double[] transform(String sourceCRS, String targetCRS, double[] coordinate) {
        try {

            Set<CoordinateOperation> cops = CoordinateOperationFactory.createCoordinateOperations((GeodeticCRS) factory.getCRS(sourceCRS), (GeodeticCRS) factory.getCRS(targetCRS));

            double[] result = new double[]{coordinate[0], coordinate[1]};

            for (CoordinateOperation cop : cops) {
                result = cop.transform(result);
            }

            return result;
        } catch (Exception ex) {
            Logger.log(ex);
            return null;
        }
    }

    /**
     * UTM Zone is determined by longitude (E).
     * @param lon longitude in degrees
     * @return UTM zone number
     */
    public static int getZone(double lon) {
        // Six-degree zones counted from 180°W: for 51.4, 51.4 / 6 + 31 = 39.57, which floors to
        // 39, and -180 gives 1.
        return (int) Math.floor(lon / 6.0 + 31.0);
    }

    /**
     * get SRID of coordinate
     * @param latlon latitude and longitude
     * @return UTM north SRID of the coordinate's zone
     */
    public static int getUtmSrid(double[] latlon) {
        // latlon[1] is the longitude. Adding 32600 gives the northern UTM EPSG code, so zone 39
        // gives 32639.
        int zone = getZone(latlon[1]);
        return 32600 + zone;
    }

    public static double[] toUTM(double[] latlng){
        int srid = getUtmSrid(latlng);
        // Reorders the input to [lon, lat] for transform. The result is [easting, northing, zone],
        // which is the shape toLatLon expects.
        double[] result = transform("EPSG:4326", "EPSG:" + srid, new double[]{latlng[1], latlng[0]});
        if(result == null)
            return null;
        else
            return new double[]{result[0], result[1], getZone(latlng[1])};
    }

    public static double[] toLatLon(double[] utm) {
        // utm[2] carries the zone written by toUTM; the transformed [lon, lat] is swapped back to
        // [lat, lon].
        int srid = 32600 + (int)utm[2];
        double[] result = transform("EPSG:" + srid, "EPSG:4326", new double[]{utm[0], utm[1]});
        if(result == null)
            return null;
        else
            return new double[]{result[1], result[0]};
    }

    /**
     * The point is projected to UTM in its own zone. The polygon is cut into six-degree zone
     * strips over its envelope's x range, each piece is projected into its strip's zone and
     * buffered by acceptedDistance metres, and the point is tested against it. Returns true on the
     * first hit, and false when no piece matches, a transform fails or an exception is logged.
     */
    public static boolean isPointInsidePolygon(String wkt, double acceptedDistance, double[] latlng){
        try {
            double[] utmLatlng = toUTM(latlng);
            if( utmLatlng == null) return false;

            com.vividsolutions.jts.geom.Point point = new GeometryFactory().createPoint(new Coordinate(utmLatlng[0], utmLatlng[1]));

            Geometry geometry = new WKTReader(new GeometryFactory()).read(wkt);
            Geometry env = geometry.getEnvelope();

            // A JTS envelope polygon starts at (minx, miny), and its third vertex is (maxx, maxy).
            double minx = env.getCoordinates()[0].x;
            double maxx = env.getCoordinates()[2].x;

            int minZone = getZone(minx);
            int maxZone = getZone(maxx);

            List<Integer> zones = new ArrayList<>();

            for (int i = minZone; i <= maxZone; i++)
                if (!zones.contains(i))
                    zones.add(i);

            for (int zone : zones) {
                // Turns the zone back into its western edge: zone 39 gives index 8, so the strip
                // runs from 48° to 54° east.
                int zoneIndex = zone - 31;
                double rminx = zoneIndex * 6;
                double rmaxx = (zoneIndex + 1) * 6;
                // The strip spans latitudes 0 to 89, and its ring repeats the first coordinate
                // because JTS requires closed rings.
                Geometry rect = new GeometryFactory().createPolygon(new Coordinate[]{
                        new Coordinate(rminx, 0),
                        new Coordinate(rmaxx, 0),
                        new Coordinate(rmaxx, 89),
                        new Coordinate(rminx, 89),
                        new Coordinate(rminx, 0)
                });

                Geometry intersection = rect.intersection(geometry);
                if (intersection != null) {
                    int srid = 32600 + zone;
                    String sourceCRS = "EPSG:4326";
                    String targetCRS = "EPSG:" + srid;
                    List<Coordinate> list = new ArrayList<>();
                    for (Coordinate c : intersection.getCoordinates()) {
                        double[] d = transform(sourceCRS, targetCRS, new double[]{c.x, c.y});
                        if(d == null) return false; //transform error

                        list.add(new Coordinate(d[0], d[1]));
                    }

                    GeometryFactory geometryFactory = new GeometryFactory();
                    // createPolygon needs the projected coordinates to form a closed ring.
                    // Buffering in UTM metres widens the shape by the accepted tolerance before
                    // the intersects test.
                    Geometry utm = geometryFactory.createPolygon(list.toArray(new Coordinate[0])).buffer(acceptedDistance);
                    if (utm.intersects(point))
                        return true;
                }
            }
        }
        catch (Exception ex){
            Logger.log(ex);
        }
        return false;
    }

    /**
     * Collects every number pair in the text, in order, without checking WKT structure; for a
     * closed ring the first pair appears again at the end.
     */
    public static List<double[]> GetPolygonPoints(String polygonWKT){
        List<double[]> points = new ArrayList<>();
        // Matches unsigned numbers, whole or decimal; a leading minus sign is dropped. For
        // "51.40 35.70" the result is [35.70, 51.40], that is [lat, lon].
        String regex= "(\\d*\\.?\\d+)\\s(\\d*\\.?\\d+)";
        Pattern pattern=Pattern.compile(regex);
        Matcher matcher=pattern.matcher(polygonWKT);
        while(matcher.find()) {
            points.add(new double[] { Double.parseDouble(matcher.group(2)),  Double.parseDouble(matcher.group(1))});
        }
        return points;
    }

    /**
     * Finds the foot of the perpendicular from p to the line through point1 and point2. m1 is the
     * segment slope dy/dx, and m2 is the perpendicular slope -dx/dy. For segment (0,0)-(4,0) and p
     * = (2,3), m1 is 0 and m2 is huge, so x is about (3 - 2·m2) / -m2 ≈ 2 and the foot is (2, 0).
     */
    public static double[] GetPerpendicularIntersection(double[] p, double[] point1, double[] point2) {
        double m1, m2, c1, c2;

        m1 = Math.tan(Math.atan2(point2[1] - point1[1], point2[0] - point1[0]));
        c1 = point1[1] - m1 * point1[0];
        m2 = Math.tan(Math.atan2(point2[0] - point1[0], point1[1] - point2[1]));
        c2 = p[1] - m2 * p[0];

        double[] res = GetLinesIntersection(m1, c1, m2, c2);

        if(res != null) {
            // Returns null when the foot falls outside the segment's bounding box, so only feet on
            // the segment itself count.
            if (!(res[0] >= Math.min(point1[0], point2[0]) && res[0] <= Math.max(point1[0], point2[0]))) return null;
            if (!(res[1] >= Math.min(point1[1], point2[1]) && res[1] <= Math.max(point1[1], point2[1]))) return null;
        }

        return res;
    }

    private static double[] GetLinesIntersection(double m1, double c1, double m2, double c2) {
        // The spacing of doubles near 1e-5 is far smaller than 1e-5, so only nearly identical
        // slopes are treated as parallel and return null.
        double epsilon = Math.ulp(1e-5);
        double m = m1-m2;
        if(Math.abs(m) < epsilon)
            return null;
        // Setting m1·x + c1 equal to m2·x + c2 gives x = (c2 - c1) / (m1 - m2).
        double x = (c2-c1) / m;
        return new double[] {x, m1*x+c1};
    }

    /**
     * Formats each path's date as yyyy-MM-dd with US-locale digits and keeps the paths whose text
     * contains search. A year-month fragment selects that whole month, and an empty search keeps
     * every path.
     */
    public static List<TrackingPath> findTrackingPathIterator(String search, List<TrackingPath> trackingPathList){
        List<TrackingPath> list = new ArrayList<>();
        for (TrackingPath trackingPath : trackingPathList) {
            java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String dateTime = dateFormat.format(DateUtil.fromUtc(trackingPath.getDate()));
            if (dateTime.contains(search))
                list.add(trackingPath);
        }
        return list;
    }

    /**
     * Returns the smallest of the vertex distances and the perpendicular-foot distances, in
     * metres. Returns null for an empty string or when no coordinate pairs are found.
     */
    public static Integer getMinDistance(String polygon, double[] latlng){
        if(polygon == null || TextUtils.isEmpty(polygon)) return null;
        List<double[]> polygonLatLngs = Utils.GetPolygonPoints(polygon);

        if(polygonLatLngs == null || polygonLatLngs.size() <= 0) return null;
        // Starts at Integer.MAX_VALUE. nearestPerpendicularDistance also returns that value when
        // it finds no foot, so the vertex minimum then stands.
        int minDistance = Integer.MAX_VALUE;

        for (double[] polygonLatLng: polygonLatLngs) {
            int d = Utils.getDistance(latlng, polygonLatLng);
            minDistance = Math.min(minDistance, d);
        }

        minDistance = Math.min(minDistance, Utils.nearestPerpendicularDistance(latlng, polygonLatLngs));
        return minDistance;
    }

    /**
     * A negative acceptableDistance turns the check off and reports true without reading the
     * location. A blank polygon shows a toast and reports false at once. Otherwise the result is
     * reported from inside the location callback.
     */
    public static void checkDistance(Context context, String polygon, int acceptableDistance, final OperationCallback<Boolean> callback){
        if (acceptableDistance < 0) {
            callback.onResult(true);
        }
        else if(polygon != null && !TextUtils.isEmpty(polygon)) {
            com.garmeria.esupcommon.Utils.receiveLastKnownLocation(context, (location) -> {
                if (location != null) {
                    // Builds [lat, lon], the order getMinDistance and getDistance expect.
                    int minDistance = getMinDistance(polygon, new double[]{location.getLatitude(), location.getLongitude()});
                    if (minDistance <= acceptableDistance) {
                        callback.onResult(true);
                        // Returning here skips the onResult(false) below, so the callback fires
                        // once per call.
                        return;
                    }
                    else{
                        ToastEx.show(context, "عدم رعایت فاصله" +
                                "\nفاصله مجاز " + acceptableDistance + " فاصله کنونی " + minDistance);
                    }
                }
                else{
                    ToastEx.show(context, "خطا در تشخیص موقعیت");
                }
                callback.onResult(false);
            });
        } else {
            ToastEx.show(context, "خطای عارضه");
            callback.onResult(false);
        }
    }

    /**
     * Projects the user's point and every polygon vertex into the UTM zone of the user's point, so
     * edge geometry is done in metres. Each perpendicular foot is projected back to EPSG:4326 and
     * measured with getDistance. Edges whose transforms fail are skipped, and fewer than two pairs
     * leave Integer.MAX_VALUE.
     */
    private static int nearestPerpendicularDistance(double[] latlng, List<double[]> polygonLatLngs) {
        int minDistance = Integer.MAX_VALUE;
        String sourceCRS = "EPSG:4326";
        String targetCRS = "EPSG:" + getUtmSrid(latlng);
        double[] lngLat = new double[]{latlng[1], latlng[0]};
        double[] utmPoint = transform(sourceCRS, targetCRS, lngLat);
        if(utmPoint != null) {
            // Walks consecutive pairs. Because a closed WKT ring repeats its first pair at the
            // end, the closing edge is included.
            for (int i = 0; i < polygonLatLngs.size() - 1; i++) {
                double[] p1 = transform(sourceCRS, targetCRS, new double[]{polygonLatLngs.get(i)[1], polygonLatLngs.get(i)[0]});
                double[] p2 = transform(sourceCRS, targetCRS, new double[]{polygonLatLngs.get(i + 1)[1], polygonLatLngs.get(i + 1)[0]});
                if (p1 != null && p2 != null) {
                    double[] d = GetPerpendicularIntersection(utmPoint, p1, p2);
                    if (d != null) {
                        // transform returns [lon, lat], so q is swapped into [lat, lon] before
                        // getDistance.
                        double[] q = transform(targetCRS, sourceCRS, d);
                        if (q != null)
                            minDistance = Math.min(minDistance, getDistance(new double[]{q[1], q[0]}, latlng));
                    }
                }
            }
        }
        return minDistance;
    }

    /**
     * The draw_wkt dialog holds a count field. Every edit to it rebuilds the list of point fields,
     * and the send button passes that same list to pointCallback, if one is given, without parsing
     * it.
     */
    public static void getPoints(Activity activity, PointCallback pointCallback){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        View alertView = activity.getLayoutInflater().inflate(R.layout.draw_wkt,null);
        alertDialog.setView(alertView);
        List<EditText> editTexts = new ArrayList<>();
        LinearLayout pointsLayout = alertView.findViewById(R.id.getPoint);
        final EditText pointCountText = alertView.findViewById(R.id.pointNumber);
        // Uses a one-element array because the anonymous watcher can only capture effectively
        // final locals.
        final EditText[] editText = new EditText[1];
        pointCountText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int pointNumber;
                try {
                    pointNumber = Integer.parseInt(pointCountText.getText().toString());
                } catch (NumberFormatException ex) {
                    // empty or invalid count shows no point fields
                    pointNumber = 0;
                }
                // Rebuilds from scratch on each edit, so the field count matches the number typed,
                // and text already entered in earlier fields is discarded.
                pointsLayout.removeAllViews();
                // Cleared in place rather than replaced, because the positive-button listener
                // holds this same list.
                editTexts.clear();
                for (int i = 0; i < pointNumber; i++){
                    editText[0] = new EditText(activity);
                    editText[0].setHint("Lat,Lng");
                    editText[0].setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1.0f));
                    pointsLayout.addView(editText[0]);
                    editTexts.add(editText[0]);
                }
            }
        });
        alertDialog.setPositiveButton("ارسال", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(pointCallback != null)
                    pointCallback.callbackAlertPoint(editTexts);
                dialog.dismiss();
            }
        });

        alertDialog.setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Receives the dialog's point fields, each hinted "Lat,Lng"; the receiver reads and validates
     * their text.
     */
    public interface PointCallback {
        void callbackAlertPoint(List<EditText> pointEditText);
    }
}
