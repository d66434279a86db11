/*
 * Stub server part: the approval certificate services (request lookup, process info, images, biz codes, parcel map info).
 * Data: data/approval/approval.json (requests with their work item, process id, renovation code and
 * commission process; parcels, buildings, streets and districts of the map). The map tiles that the
 * approval map asks for (setting.root.map.tile: base map and SqlLayer layers; setting.root.map.tile2:
 * layers by Key with the r check value) are drawn from the same data by TileDrawer.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApprovalService {

    /** Layer ids of the map data: parcels and buildings. */
    static final int LAYER_PARCELS = 3, LAYER_BUILDINGS = 7;

    private static JsonObject data;

    static synchronized JsonObject data() throws Exception {
        if (data == null)
            data = JsonParser.parseString(StubServer.readData("approval/approval.json")).getAsJsonObject();
        return data;
    }

    static List<JsonObject> list(String name) throws Exception {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : data().getAsJsonArray(name)) items.add(e.getAsJsonObject());
        return items;
    }

    static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String str(JsonObject body, String name) {
        String value = text(body, name);
        return value == null ? "" : value.trim();
    }

    static int district(String bizCode) {
        return Integer.parseInt(bizCode.split("-")[0]);
    }

    /** The first four parts of a renovation code: the parcel's code. */
    static String parcelCode(String code) {
        String[] parts = code.split("-");
        return parts.length < 4 ? "" : String.join("-", Arrays.copyOf(parts, 4));
    }

    private static JsonObject workItem(JsonObject request) {
        JsonObject item = new JsonObject();
        item.addProperty("NidWorkItem", text(request, "NidWorkItem"));
        item.addProperty("NidProc", text(request, "NidProc"));
        item.addProperty("BizCode", text(request, "BizCode"));
        item.addProperty("Requester", text(request, "Requester"));
        return item;
    }

    static void register() {
        // Work items that match every given field (work item id, renovation code, requester name).
        StubServer.route("/Responder", request -> {
            JsonObject body = request.json();
            String workItem = str(body, "PnidWorkItem"), bizCode = str(body, "PBizcode"), requester = str(body, "PRequester");
            JsonArray found = new JsonArray();
            if (workItem.isEmpty() && bizCode.isEmpty() && requester.isEmpty())
                return StubServer.Response.json(found.toString());
            for (JsonObject r : list("Requests")) {
                if ((workItem.isEmpty() || workItem.equals(text(r, "NidWorkItem")))
                        && (bizCode.isEmpty() || bizCode.equals(text(r, "BizCode")))
                        && (requester.isEmpty() || text(r, "Requester").contains(requester)))
                    found.add(workItem(r));
            }
            // toString keeps null members (a request whose process has not started has NidProc null)
            return StubServer.Response.json(found.toString());
        });
        // The process of an approval certificate, by its id (the electronic code); ids are GUIDs, so
        // case does not matter.
        StubServer.route("/GetProcessInfo", request -> {
            String nidProc = str(request.json(), "PNidProc");
            JsonObject result = new JsonObject();
            result.add("WorkflowInstance", JsonNull.INSTANCE);
            for (JsonObject r : list("Requests")) {
                if (nidProc.equalsIgnoreCase(text(r, "NidProc")))
                    result.add("WorkflowInstance", workItem(r));
            }
            return StubServer.Response.json(result.toString());
        });
        // The commission process of a work item in its district; none: 404.
        StubServer.route("/GetBizCode", request -> {
            String workItem = request.param("UrbanNidKartabl"), district = request.param("District");
            for (JsonObject r : list("Requests")) {
                if (text(r, "NidWorkItem").equals(workItem) && String.valueOf(district(text(r, "BizCode"))).equals(district)
                        && text(r, "CommissionNidProc") != null) {
                    JsonObject result = new JsonObject();
                    result.addProperty("GetBizCodeByNidWorkItemResult", text(r, "CommissionNidProc"));
                    return StubServer.Response.json(result);
                }
            }
            return StubServer.Response.status(404);
        });
        // The parcel polygon of a code (its first four parts) when the parcel layer is asked for.
        StubServer.route("/GetCodeMapInfo", request -> {
            JsonObject body = request.json();
            String code = parcelCode(str(body, "pCode"));
            JsonArray found = new JsonArray();
            if (layers(str(body, "pLayerIDs")).contains(LAYER_PARCELS)) {
                for (JsonObject p : list("Parcels")) {
                    if (text(p, "Code").equals(code)) {
                        JsonObject item = new JsonObject();
                        item.addProperty("Code", code);
                        item.addProperty("LayerID", LAYER_PARCELS);
                        item.addProperty("WKT", text(p, "WKT"));
                        found.add(item);
                    }
                }
            }
            return StubServer.Response.json(found.toString());
        });
        // setting.root.map.tile: mapType=GoogleMap (the base map) or SqlLayer with LayerIds.
        StubServer.route("/Tiles/", request -> {
            String mapType = request.param("mapType");
            List<Integer> layers = "SqlLayer".equals(mapType) ? layers(request.param("LayerIds")) : null;
            if (!"GoogleMap".equals(mapType) && layers == null)
                return StubServer.Response.status(404);
            return tile(request, layers);
        });
        // setting.root.map.tile2: layers in Key, r = md5 of (z + x + y) followed by the fixed suffix.
        StubServer.route("/Tiles2/", request -> {
            int sum = Integer.parseInt(request.param("z")) + Integer.parseInt(request.param("x")) + Integer.parseInt(request.param("y"));
            if (!md5(sum + "0123456789abcdef").equals(request.param("r")))
                return StubServer.Response.status(403);
            return tile(request, layers(request.param("Key")));
        });
    }

    static List<Integer> layers(String ids) {
        List<Integer> layers = new ArrayList<>();
        if (ids != null)
            for (String id : ids.split(","))
                if (!id.trim().isEmpty()) layers.add(Integer.parseInt(id.trim()));
        return layers;
    }

    /** A 256 px PNG of tile x/y/z: the base map when layers is null, else those layers on a transparent tile. */
    private static StubServer.Response tile(StubServer.Request request, List<Integer> layers) throws Exception {
        int x = Integer.parseInt(request.param("x")), y = Integer.parseInt(request.param("y")), z = Integer.parseInt(request.param("z"));
        TileDrawer drawer = new TileDrawer(x, y, z);
        if (layers == null) {
            drawer.base(list("Districts"), list("Streets"));
        } else {
            if (layers.contains(LAYER_PARCELS)) drawer.parcels(list("Parcels"));
            if (layers.contains(LAYER_BUILDINGS)) drawer.buildings(list("Buildings"));
        }
        return StubServer.Response.bytes(drawer.png(), "image/png");
    }

    static String md5(String s) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
