/*
 * Stub server part: the tracking service (stored locations, history, paths, mileage) and the routing service.
 */
package stubs.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrackingService {

    /** Every location that SaveLocation stored (the TrackingLocation as sent), oldest first. */
    public static final List<JsonObject> locations = Collections.synchronizedList(new ArrayList<>());

    static void register() {
        StubServer.route("/TrackingService.svc/json/SaveLocation", request -> {
            if (AuthService.loggedIn(request) == null) return StubServer.Response.status(401);
            JsonObject location = request.json().getAsJsonObject("location");
            if (location == null || !location.has("Lat") || !location.has("Lng")) return StubServer.Response.json("false");
            locations.add(location);
            return StubServer.Response.json("true");
        });
    }
}
