/*
 * Stub server part: the tracking service (stored locations, history, paths, mileage) and the routing service.
 * Data: data/tracking.json (recorded trips of tracked devices, timed relative to the server's clock) and
 * data/roads.json (the road graph the routing service finds shortest paths on). Locations that
 * SaveLocation stores join the recorded ones; the user data (names, job location, domains) comes
 * from the security service's users.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;

public class TrackingService {

    /** Every location that SaveLocation stored (the TrackingLocation as sent), oldest first. */
    public static final List<JsonObject> locations = Collections.synchronizedList(new ArrayList<>());

    /** Points further apart in time than this belong to different paths. */
    static final long PATH_GAP = 30 * 60 * 1000L;
    static final long DAY = 24 * 60 * 60 * 1000L;
    static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    static JsonObject recorded;
    static JsonObject roads;

    /** Forgets the stored locations (as a restarted server would). */
    public static void reset() {
        locations.clear();
    }

    /** Stores the location of a SaveLocation body {"location": TrackingLocation}, stamped with an id and the time. */
    public static boolean save(String body) {
        JsonElement json = JsonParser.parseString(body);
        JsonObject location = json.isJsonObject() ? json.getAsJsonObject().getAsJsonObject("location") : null;
        if (location == null || !location.has("Lat") || !location.has("Lng")) return false;
        location.addProperty("Id", UUID.randomUUID().toString());
        location.addProperty("CreationDateTime", "/Date(" + System.currentTimeMillis() + ")/");
        locations.add(location);
        return true;
    }

    static void register() {
        try {
            recorded = JsonParser.parseString(StubServer.readData("tracking.json")).getAsJsonObject();
            roads = JsonParser.parseString(StubServer.readData("roads.json")).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        StubServer.route("/TrackingService.svc/json/SaveLocation", request -> {
            if (AuthService.loggedIn(request) == null) return StubServer.Response.status(401);
            return StubServer.Response.json(save(request.body) ? "true" : "false");
        });
        StubServer.route("/TrackingService.svc/json/GetLastLocations", request -> {
            if (AuthService.loggedIn(request) == null) return StubServer.Response.status(401);
            JsonArray last = new JsonArray();
            for (List<JsonObject> points : byDevice(all()).values()) last.add(points.get(points.size() - 1));
            return StubServer.Response.json(last);
        });
        // the device's points of the day up to its last one, oldest first
        StubServer.route("/TrackingService.svc/json/GetLocationHistory", request -> {
            if (AuthService.loggedIn(request) == null) return StubServer.Response.status(401);
            List<JsonObject> points = device(request.json());
            JsonArray history = new JsonArray();
            if (!points.isEmpty()) {
                long end = time(points.get(points.size() - 1));
                for (JsonObject p : points) if (time(p) > end - DAY) history.add(p);
            }
            return StubServer.Response.json(history);
        });
        // the device's paths, newest first: {Date (UTC), Coordinates [[lng, lat], ...]}
        StubServer.route("/TrackingService.svc/json/GetPathHistory", request -> {
            if (AuthService.loggedIn(request) == null) return StubServer.Response.status(401);
            JsonArray paths = new JsonArray();
            List<List<JsonObject>> newestFirst = paths(device(request.json()));
            Collections.reverse(newestFirst);
            for (List<JsonObject> path : newestFirst) {
                JsonObject o = new JsonObject();
                o.addProperty("Date", UTC.format(Instant.ofEpochMilli(time(path.get(0)))));
                JsonArray coordinates = new JsonArray();
                for (JsonObject p : path) {
                    JsonArray c = new JsonArray();
                    c.add(p.get("Lng").getAsDouble());
                    c.add(p.get("Lat").getAsDouble());
                    coordinates.add(c);
                }
                o.add("Coordinates", coordinates);
                paths.add(o);
            }
            return StubServer.Response.json(paths);
        });
        // kilometres each user travelled in the last day, week or month, summed over the paths' legs
        StubServer.route("/TrackingService.svc/json/GetDayliMileage", request -> {
            String type = AuthService.string(request.json(), "type");
            long period = "daily".equals(type) ? DAY : "weekly".equals(type) ? 7 * DAY : "monthly".equals(type) ? 30 * DAY : 0;
            if (period == 0) return StubServer.Response.status(400);
            long from = System.currentTimeMillis() - period;
            Map<String, Double> metres = new LinkedHashMap<>();
            for (List<JsonObject> points : byDevice(all()).values())
                for (List<JsonObject> path : paths(points))
                    for (int i = 1; i < path.size(); i++)
                        if (time(path.get(i - 1)) >= from)
                            metres.merge(AuthService.string(path.get(i), "UserId"), distance(path.get(i - 1), path.get(i)), Double::sum);
            JsonArray results = new JsonArray();
            for (Map.Entry<String, Double> e : metres.entrySet()) {
                JsonObject user = AuthService.userByGuid(e.getKey());
                JsonObject info = new JsonObject();
                info.addProperty("UserName", user == null ? e.getKey() : AuthService.string(user, "UserName"));
                info.addProperty("domain", domains(user));
                JsonObject result = new JsonObject();
                result.addProperty("totalDailyMilage", Math.round(e.getValue() / 10) / 100.0);
                result.add("info", new JsonArray());
                result.getAsJsonArray("info").add(info);
                results.add(result);
            }
            JsonObject reply = new JsonObject();
            reply.add("results", results);
            return StubServer.Response.json(reply);
        });
        // routing.example:8330/?from=lat,lng&to=lat,lng → the shortest path over the road graph as LINESTRING(lng lat, ...)
        StubServer.route("/", request -> {
            String host = request.headers.containsKey("Host") ? request.headers.get("Host").get(0) : "";
            if (!host.endsWith(":8330") || !"/".equals(request.path)) return StubServer.Response.status(404);
            double[] from = point(request.param("from")), to = point(request.param("to"));
            if (from == null || to == null) return StubServer.Response.status(400);
            List<double[]> route = route(from, to);
            if (route == null) return StubServer.Response.status(404);
            StringBuilder line = new StringBuilder("LINESTRING(");
            for (double[] p : route) line.append(line.length() > 11 ? "," : "").append(p[1]).append(' ').append(p[0]);
            return StubServer.Response.bytes(line.append(')').toString().getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
        });
    }

    /** The recorded trips' points (timed from now) and the stored locations, each with the user's data, oldest first. */
    static List<JsonObject> all() {
        List<JsonObject> all = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (JsonElement d : recorded.getAsJsonArray("Devices")) {
            JsonObject device = d.getAsJsonObject();
            JsonObject user = AuthService.user("UserName", AuthService.string(device, "UserName"));
            int n = 0;
            for (JsonElement t : device.getAsJsonArray("Trips")) {
                JsonObject trip = t.getAsJsonObject();
                long start = now - trip.get("MinutesAgo").getAsLong() * 60000;
                JsonArray points = trip.getAsJsonArray("Points");
                for (int i = 0; i < points.size(); i++) {
                    JsonObject p = new JsonObject();
                    p.addProperty("Id", UUID.nameUUIDFromBytes((AuthService.string(device, "DeviceId") + "#" + n++).getBytes(StandardCharsets.UTF_8)).toString());
                    p.addProperty("DeviceId", AuthService.string(device, "DeviceId"));
                    p.addProperty("UserId", AuthService.string(user, "GUID"));
                    p.addProperty("Lat", points.get(i).getAsJsonArray().get(0).getAsDouble());
                    p.addProperty("Lng", points.get(i).getAsJsonArray().get(1).getAsDouble());
                    p.addProperty("CreationDateTime", "/Date(" + (start + i * trip.get("Step").getAsLong() * 60000) + ")/");
                    JsonObject data = new JsonObject();
                    data.addProperty("AppName", AuthService.string(device, "AppName"));
                    data.addProperty("AppVersion", AuthService.string(device, "AppVersion"));
                    p.add("Data", data);
                    all.add(p);
                }
            }
        }
        synchronized (locations) {
            for (JsonObject l : locations) all.add(l.deepCopy());
        }
        for (JsonObject p : all) {
            JsonObject user = AuthService.userByGuid(AuthService.string(p, "UserId"));
            p.addProperty("LocationId", AuthService.string(p, "Id"));
            if (user == null) continue;
            for (String field : new String[]{"UserName", "FirstName", "LastName", "Mobile"}) p.addProperty(field, AuthService.string(user, field));
            p.addProperty("AllowDomains", domains(user));
            p.addProperty("JobLocationName", jobLocation(user));
            p.addProperty("Topic", "tracking/" + AuthService.string(p, "UserId") + "_" + AuthService.string(p, "DeviceId"));
        }
        all.sort(Comparator.comparingLong(TrackingService::time));
        return all;
    }

    /** Points by user and device, each list oldest first. */
    static Map<String, List<JsonObject>> byDevice(List<JsonObject> points) {
        Map<String, List<JsonObject>> devices = new LinkedHashMap<>();
        for (JsonObject p : points)
            devices.computeIfAbsent((AuthService.string(p, "UserId") + "_" + AuthService.string(p, "DeviceId")).toLowerCase(), k -> new ArrayList<>()).add(p);
        return devices;
    }

    /** The points of the device a request names by UserId and DeviceId. */
    static List<JsonObject> device(JsonObject body) {
        List<JsonObject> points = byDevice(all()).get((AuthService.string(body, "UserId") + "_" + AuthService.string(body, "DeviceId")).toLowerCase());
        return points == null ? new ArrayList<>() : points;
    }

    /** A device's points cut into paths where they lie more than PATH_GAP apart in time. */
    static List<List<JsonObject>> paths(List<JsonObject> points) {
        List<List<JsonObject>> paths = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            if (i == 0 || time(points.get(i)) - time(points.get(i - 1)) > PATH_GAP) paths.add(new ArrayList<>());
            paths.get(paths.size() - 1).add(points.get(i));
        }
        return paths;
    }

    static long time(JsonObject point) {
        String date = AuthService.string(point, "CreationDateTime");
        return date == null ? 0 : Long.parseLong(date.replaceAll("[^0-9-]", ""));
    }

    static String domains(JsonObject user) {
        List<String> domains = new ArrayList<>();
        if (user != null && user.has("Users_JobLocations"))
            for (JsonElement j : user.getAsJsonArray("Users_JobLocations"))
                if (j.getAsJsonObject().get("IsActive").getAsBoolean()) domains.add(AuthService.string(j.getAsJsonObject(), "AllowDomains"));
        return String.join(",", domains);
    }

    static String jobLocation(JsonObject user) {
        if (user.has("Users_JobLocations"))
            for (JsonElement j : user.getAsJsonArray("Users_JobLocations"))
                if (j.getAsJsonObject().get("IsActive").getAsBoolean()) return AuthService.string(j.getAsJsonObject(), "JobLocationName");
        return null;
    }

    static double distance(JsonObject a, JsonObject b) {
        return distance(new double[]{a.get("Lat").getAsDouble(), a.get("Lng").getAsDouble()}, new double[]{b.get("Lat").getAsDouble(), b.get("Lng").getAsDouble()});
    }

    /** Great-circle distance in metres between two [lat, lng] points. */
    static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    static double[] point(String latLng) {
        try {
            String[] parts = latLng.split(",");
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The shortest way (Dijkstra, metres) from the road point nearest {@code from} to the one
     * nearest {@code to}, with both ends added; null when the roads do not join them.
     */
    static List<double[]> route(double[] from, double[] to) {
        Map<String, double[]> nodes = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : roads.getAsJsonObject("Nodes").entrySet())
            nodes.put(e.getKey(), new double[]{e.getValue().getAsJsonArray().get(0).getAsDouble(), e.getValue().getAsJsonArray().get(1).getAsDouble()});
        Map<String, List<String>> next = new HashMap<>();
        for (Map.Entry<String, JsonElement> street : roads.getAsJsonObject("Streets").entrySet()) {
            JsonArray run = street.getValue().getAsJsonArray();
            for (int i = 1; i < run.size(); i++) {
                next.computeIfAbsent(run.get(i - 1).getAsString(), k -> new ArrayList<>()).add(run.get(i).getAsString());
                next.computeIfAbsent(run.get(i).getAsString(), k -> new ArrayList<>()).add(run.get(i - 1).getAsString());
            }
        }
        String start = nearest(nodes, from), end = nearest(nodes, to);
        Map<String, Double> dist = new HashMap<>();
        Map<String, String> previous = new HashMap<>();
        PriorityQueue<Object[]> queue = new PriorityQueue<>(Comparator.comparingDouble(o -> (Double) o[1]));
        dist.put(start, 0.0);
        queue.add(new Object[]{start, 0.0});
        while (!queue.isEmpty()) {
            Object[] head = queue.poll();
            String node = (String) head[0];
            if ((Double) head[1] > dist.get(node)) continue;
            if (node.equals(end)) break;
            for (String n : next.getOrDefault(node, Collections.emptyList())) {
                double d = dist.get(node) + distance(nodes.get(node), nodes.get(n));
                if (d < dist.getOrDefault(n, Double.MAX_VALUE)) {
                    dist.put(n, d);
                    previous.put(n, node);
                    queue.add(new Object[]{n, d});
                }
            }
        }
        if (!dist.containsKey(end)) return null;
        List<double[]> route = new ArrayList<>();
        route.add(to);
        for (String n = end; n != null; n = previous.get(n)) route.add(0, nodes.get(n));
        route.add(0, from);
        return route;
    }

    static String nearest(Map<String, double[]> nodes, double[] p) {
        String best = null;
        for (Map.Entry<String, double[]> e : nodes.entrySet())
            if (best == null || distance(e.getValue(), p) < distance(nodes.get(best), p)) best = e.getKey();
        return best;
    }
}
