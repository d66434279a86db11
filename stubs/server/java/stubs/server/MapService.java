/*
 * Stub server part: the map service (Map/MapService.svc/json/: GetMapProfile, GetLayerList,
 * GetLayerFeatures (identify), MapFind, GetUserPlaces, AddUserPlace, DeleteUserPlace), the search
 * service (Search/SearchService.svc/json/Search), the layer tiles (Map/LayerTile.ashx?x=&y=&z=
 * &Key=<layer id>, PNGs drawn from the layer's features) and the layer legends (Legend/<image url>,
 * a swatch of the layer's colours). Data: data/map.json (layers, features, search index, profiles,
 * places; the field headers are served by MapEditService); places added or deleted are kept in
 * memory.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.WKTReader;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class MapService {

    static final String ROOT = "/Map/MapService.svc/json/";

    static JsonObject data;
    /** The users' places as the service holds them now (added and deleted ones included). */
    public static final List<JsonObject> places = new ArrayList<>();

    static synchronized JsonObject data() throws Exception {
        if (data == null) {
            data = JsonParser.parseString(StubServer.readData("map.json")).getAsJsonObject();
            synchronized (places) {
                places.clear();
                for (JsonElement place : data.getAsJsonArray("Places")) places.add(place.getAsJsonObject());
            }
        }
        return data;
    }

    /** Forgets what was saved, so the next call loads the data file again. */
    public static synchronized void reset() {
        data = null;
    }

    static StubServer.Response result(String method, JsonElement value) {
        JsonObject reply = new JsonObject();
        reply.add(method + "Result", value);
        return StubServer.Response.json(reply);
    }

    static String text(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    static Geometry geometry(String wkt) {
        try {
            return wkt == null ? null : new WKTReader().read(wkt);
        } catch (Exception e) {
            return null;
        }
    }

    static JsonObject layer(int id) throws Exception {
        for (JsonElement layer : data().getAsJsonArray("Layers"))
            if (layer.getAsJsonObject().get("ID").getAsInt() == id) return layer.getAsJsonObject();
        return null;
    }

    static List<JsonObject> features(int layerId) throws Exception {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement feature : data().getAsJsonArray("Features"))
            if (feature.getAsJsonObject().get("Layer").getAsInt() == layerId) list.add(feature.getAsJsonObject());
        return list;
    }

    static <T> List<T> page(List<T> list, int from, int to) {
        from = Math.max(0, Math.min(from, list.size()));
        return list.subList(from, Math.max(from, Math.min(to, list.size())));
    }

    static JsonArray placesOf(String account) {
        JsonArray list = new JsonArray();
        synchronized (places) {
            for (JsonObject place : places)
                if (place.get("NidAccount").getAsString().equalsIgnoreCase(String.valueOf(account))) list.add(place);
        }
        return list;
    }

    static void register() {
        StubServer.route(ROOT + "GetMapProfile", request -> {
            String user = text(request.json(), "PNidUser");
            for (JsonElement profile : data().getAsJsonArray("Profiles"))
                if (profile.getAsJsonObject().get("NidUser").getAsString().equalsIgnoreCase(String.valueOf(user)))
                    return result("GetMapProfile", profile);
            return result("GetMapProfile", JsonNull.INSTANCE);
        });

        // The layers open to anyone, or to the user or one of its groups ('user','group',...)
        StubServer.route(ROOT + "GetLayerList", request -> {
            String ids = String.valueOf(text(request.json(), "PNidUserOrNidGroup")).toLowerCase(Locale.US);
            JsonArray list = new JsonArray();
            for (JsonElement e : data().getAsJsonArray("Layers")) {
                JsonArray access = e.getAsJsonObject().getAsJsonArray("Access");
                boolean open = access.size() == 0;
                for (JsonElement id : access)
                    open |= ids.contains("'" + id.getAsString().toLowerCase(Locale.US) + "'");
                if (open) list.add(e);
            }
            return result("GetLayerList", list);
        });

        // Identify and feature list: the layer's features that meet any of the given shapes and
        // match the filter (field -> part of its text)
        StubServer.route(ROOT + "GetLayerFeatures", request -> {
            JsonObject body = request.json();
            List<Geometry> shapes = new ArrayList<>();
            if (body.has("PWKt"))
                for (JsonElement wkt : body.getAsJsonArray("PWKt")) shapes.add(geometry(wkt.getAsString()));
            JsonObject filter = body.has("PFilter") ? body.getAsJsonObject("PFilter") : new JsonObject();
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject feature : features(body.get("PNidLayer").getAsInt())) {
                boolean match = shapes.isEmpty();
                for (Geometry shape : shapes)
                    match |= shape != null && shape.intersects(geometry(text(feature, "Wkt")));
                for (String field : filter.keySet()) {
                    String value = text(feature, field);
                    match &= value != null && value.contains(filter.get(field).getAsString());
                }
                if (match) found.add(feature);
            }
            JsonArray list = new JsonArray();
            for (JsonObject feature : page(found, body.get("PFrom").getAsInt(), body.get("PTo").getAsInt())) list.add(feature);
            return result("GetLayerFeatures", list);
        });

        // Parcel lookup by code (PWhere "Code ='..'") or by point (PWKt), among the layers of
        // "LayerId in(..)"; items Pfrom to Pto (from 1)
        StubServer.route(ROOT + "MapFind", request -> {
            JsonObject body = request.json();
            String where = String.valueOf(text(body, "PWhere"));
            Matcher code = Pattern.compile("Code\\s*=\\s*'((?:[^']|'')*)'").matcher(where);
            Matcher layers = Pattern.compile("LayerId\\s+in\\s*\\(([^)]*)\\)", Pattern.CASE_INSENSITIVE).matcher(where);
            List<String> layerIds = layers.find() ? Arrays.asList(layers.group(1).replace(" ", "").split(",")) : new ArrayList<>();
            List<Geometry> points = new ArrayList<>();
            for (JsonElement wkt : body.getAsJsonArray("PWKt")) points.add(geometry(wkt.getAsString()));
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : data().getAsJsonArray("Features")) {
                JsonObject feature = e.getAsJsonObject();
                if (!layerIds.contains(feature.get("Layer").getAsString())) continue;
                Geometry shape = geometry(text(feature, "Wkt"));
                boolean match = true;
                if (code.find(0)) match = code.group(1).replace("''", "'").equals(text(feature, "Code"));
                for (Geometry point : points) match &= point != null && shape.buffer(body.get("PBuffer").getAsDouble()).intersects(point);
                if (match) {
                    JsonObject item = new JsonObject();
                    item.addProperty("Code", text(feature, "Code"));
                    item.addProperty("LayerId", feature.get("Layer").getAsInt());
                    item.addProperty("CenterX", shape.getCentroid().getX());
                    item.addProperty("CenterY", shape.getCentroid().getY());
                    item.addProperty("WKT", text(feature, "Wkt"));
                    found.add(item);
                }
            }
            JsonArray list = new JsonArray();
            for (JsonObject item : page(found, body.get("Pfrom").getAsInt() - 1, body.get("Pto").getAsInt())) list.add(item);
            return result("MapFind", list);
        });

        StubServer.route(ROOT + "GetUserPlaces", request -> {
            data();
            return result("GetUserPlaces", placesOf(text(request.json(), "PNidAccount")));
        });

        // Saves the place and answers with the account's places, the new one first
        StubServer.route(ROOT + "AddUserPlace", request -> {
            data();
            JsonObject place = request.json().getAsJsonObject("PUserPlace");
            if (place == null || text(place, "NidAccount") == null || geometry(text(place, "WKT")) == null)
                return result("AddUserPlace", new JsonArray());
            place.addProperty("GUID", UUID.randomUUID().toString());
            synchronized (places) {
                places.add(0, place);
            }
            return result("AddUserPlace", placesOf(text(place, "NidAccount")));
        });

        StubServer.route(ROOT + "DeleteUserPlace", request -> {
            data();
            String guid = text(request.json(), "PGUID");
            String account = null;
            synchronized (places) {
                for (JsonObject place : new ArrayList<>(places))
                    if (place.get("GUID").getAsString().equalsIgnoreCase(String.valueOf(guid))) {
                        account = text(place, "NidAccount");
                        places.remove(place);
                    }
            }
            return account == null ? StubServer.Response.status(404) : result("DeleteUserPlace", placesOf(account));
        });

        // Free text search over the searchable layers' features and the search index
        StubServer.route("/Search/SearchService.svc/json/Search", request -> {
            JsonObject body = request.json();
            String text = String.valueOf(text(body, "Text")).trim();
            List<JsonObject> hits = new ArrayList<>();
            for (JsonElement e : data().getAsJsonArray("Features")) {
                JsonObject feature = e.getAsJsonObject();
                JsonObject layer = layer(feature.get("Layer").getAsInt());
                if (!layer.get("AllowSearch").getAsBoolean() || layer.getAsJsonArray("Access").size() > 0) continue;
                if (!String.valueOf(text(feature, "FF1")).contains(text) && !String.valueOf(text(feature, "Code")).contains(text)) continue;
                Point centre = geometry(text(feature, "Wkt")).getCentroid();
                JsonObject hit = new JsonObject();
                hit.addProperty("MainKeyword", text(feature, "FF1"));
                hit.addProperty("ApplicationTitle", text(layer, "FarsiName"));
                hit.addProperty("WKT", text(feature, "Wkt"));
                JsonObject p = new JsonObject();
                p.addProperty("Lat", centre.getY());
                p.addProperty("Lon", centre.getX());
                hit.add("P", p);
                hits.add(hit);
            }
            for (JsonElement e : data().getAsJsonArray("SearchIndex"))
                if (text(e.getAsJsonObject(), "MainKeyword").contains(text)) hits.add(e.getAsJsonObject());
            JsonArray list = new JsonArray();
            for (JsonObject hit : page(hits, body.get("From").getAsInt(), body.get("From").getAsInt() + body.get("Size").getAsInt()))
                list.add(hit);
            JsonObject reply = new JsonObject();
            reply.add("Result", list);
            return StubServer.Response.json(reply);
        });

        StubServer.route("/Map/LayerTile.ashx", request -> {
            JsonObject layer = layer(Integer.parseInt(request.param("Key")));
            if (layer == null) return StubServer.Response.status(404);
            return StubServer.Response.bytes(tile(layer, Integer.parseInt(request.param("x")),
                    Integer.parseInt(request.param("y")), Integer.parseInt(request.param("z"))), "image/png");
        });

        // Legend: a swatch of the layer whose ImageUrl names the path (the app lower-cases it)
        StubServer.route("/Legend/", request -> {
            String path = request.path.substring(request.path.toLowerCase(Locale.US).indexOf("/legend/") + "/legend/".length());
            for (JsonElement e : data().getAsJsonArray("Layers")) {
                String url = text(e.getAsJsonObject(), "ImageUrl");
                if (url != null && url.replaceFirst("^/+", "").equalsIgnoreCase(path))
                    return StubServer.Response.bytes(legend(e.getAsJsonObject()), "image/png");
            }
            return StubServer.Response.status(404);
        });
    }

    /** Pixel position of a WGS84 coordinate inside tile x/y at zoom z (Web Mercator, 256 px). */
    static double[] pixel(Coordinate c, int x, int y, int z) {
        double world = 256 * Math.pow(2, z);
        double lat = Math.toRadians(c.y);
        double px = (c.x + 180) / 360 * world;
        double py = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * world;
        return new double[]{px - x * 256, py - y * 256};
    }

    static Path2D path(Coordinate[] coordinates, int x, int y, int z, boolean close) {
        Path2D path = new Path2D.Double();
        for (int i = 0; i < coordinates.length; i++) {
            double[] p = pixel(coordinates[i], x, y, z);
            if (i == 0) path.moveTo(p[0], p[1]);
            else path.lineTo(p[0], p[1]);
        }
        if (close) path.closePath();
        return path;
    }

    static Color color(JsonObject layer, String name, int alpha) {
        Color c = Color.decode(text(layer, name));
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
    }

    /** Draws the layer's features that fall in the tile; a base map also fills the background. */
    static byte[] tile(JsonObject layer, int x, int y, int z) throws Exception {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        boolean baseMap = layer.get("BaseMap").getAsBoolean();
        if (baseMap) {
            g.setColor(new Color(0xf4f1ea));
            g.fillRect(0, 0, 256, 256);
        }
        float scale = (float) Math.max(1, Math.pow(2, z - 16));
        for (JsonObject feature : features(layer.get("ID").getAsInt())) {
            Geometry shape = geometry(text(feature, "Wkt"));
            for (int i = 0; i < shape.getNumGeometries(); i++) {
                Geometry part = shape.getGeometryN(i);
                if (part instanceof Polygon) {
                    Path2D outline = path(((Polygon) part).getExteriorRing().getCoordinates(), x, y, z, true);
                    g.setColor(color(layer, "Color", baseMap ? 255 : 160));
                    g.fill(outline);
                    g.setColor(color(layer, "LineColor", 255));
                    g.setStroke(new BasicStroke(1.5f));
                    g.draw(outline);
                } else if (part instanceof LineString) {
                    Path2D line = path(part.getCoordinates(), x, y, z, false);
                    g.setColor(color(layer, "LineColor", 255));
                    g.setStroke(new BasicStroke(6 * scale, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g.draw(line);
                    g.setColor(color(layer, "Color", 255));
                    g.setStroke(new BasicStroke(4 * scale, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g.draw(line);
                } else if (part instanceof Point) {
                    double[] p = pixel(part.getCoordinate(), x, y, z);
                    g.setColor(color(layer, "Color", 255));
                    g.fillOval((int) p[0] - 6, (int) p[1] - 6, 12, 12);
                    g.setColor(color(layer, "LineColor", 255));
                    g.drawOval((int) p[0] - 6, (int) p[1] - 6, 12, 12);
                }
            }
        }
        g.dispose();
        return png(image);
    }

    static byte[] legend(JsonObject layer) throws Exception {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color(layer, "Color", 255));
        g.fillRect(4, 4, 24, 24);
        g.setColor(color(layer, "LineColor", 255));
        g.setStroke(new BasicStroke(3));
        g.drawRect(4, 4, 24, 24);
        g.dispose();
        return png(image);
    }

    static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
