/*
 * Stub server part: map editing. On the map service (Map/MapService.svc/json/): the field headers
 * of a layer (GetLayerExtendFieldHeader, per layer from data/mapedit.json, else map.json's),
 * domain values (GetDomainInfo), saving a feature (SaveFeature, into map.json's features held by
 * MapService) and the versioning calls of MapServiceHelper (access session, change sessions,
 * key style, workflow log, change state, final save, changed rows as XML, their shapes). On the
 * mobile GIS service (MobileGis/MobileGisService.svc/json/): forms (GetFormById, CreateForm),
 * template regions (GetTemplateWKTs) and change requests (CreateChange). Data: data/mapedit.json;
 * what is saved is kept in memory.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vividsolutions.jts.geom.Geometry;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class MapEditService {

    static final String GIS = "/MobileGis/MobileGisService.svc/json/";
    static final String FORM_CONFIG = "c9fd748e-e42c-47db-84bd-f2ce9269dbfe";
    static final String[] GEOM_TYPES = {null, "LineString", "Polygon", "Point"};

    static JsonObject data;
    /** Change requests received (CreateChange), in order. */
    public static final List<JsonObject> changes = new ArrayList<>();
    /** Access sessions: id -> the quoted id list ('user','group',...) they were made for. */
    static final Map<String, String> access = new HashMap<>();

    public static synchronized JsonObject data() throws Exception {
        if (data == null) {
            data = JsonParser.parseString(StubServer.readData("mapedit.json")).getAsJsonObject();
            changes.clear();
            access.clear();
        }
        return data;
    }

    /** Forgets what was saved, so the next call loads the data file again. */
    public static synchronized void reset() {
        data = null;
    }

    static String text(JsonObject o, String name) {
        return MapService.text(o, name);
    }

    static JsonObject bizError(JsonObject reply, String title) {
        JsonObject error = new JsonObject(), errors = new JsonObject();
        error.addProperty("ErrorTitel", title);
        JsonArray list = new JsonArray();
        list.add(error);
        errors.add("BizErrors", list);
        reply.add("ErrorResult", errors);
        return reply;
    }

    static JsonArray headers(int layerId) throws Exception {
        JsonObject own = data().getAsJsonObject("Headers");
        return own.has(String.valueOf(layerId)) ? own.getAsJsonArray(String.valueOf(layerId)) : MapService.data().getAsJsonArray("Headers");
    }

    /** The layer is open to anyone, or to one of the ids of the quoted list or array. */
    static boolean open(JsonObject layer, String ids) {
        JsonArray allowed = layer.getAsJsonArray("Access");
        boolean open = allowed.size() == 0;
        for (JsonElement id : allowed) open |= ids.toLowerCase(Locale.US).contains(id.getAsString().toLowerCase(Locale.US));
        return open;
    }

    static String ids(JsonObject user) {
        StringBuilder ids = new StringBuilder("'" + text(user, "GUID") + "'");
        for (JsonElement group : user.getAsJsonArray("Groups")) ids.append(",'").append(text(group.getAsJsonObject(), "GUID")).append("'");
        return ids.toString();
    }

    static JsonObject session(String id) throws Exception {
        for (JsonElement s : data().getAsJsonArray("Sessions"))
            if (text(s.getAsJsonObject(), "NidSession").equalsIgnoreCase(String.valueOf(id))) return s.getAsJsonObject();
        return null;
    }

    static JsonObject lastLog(JsonObject session) {
        JsonArray logs = session.getAsJsonArray("Logs");
        return logs.get(logs.size() - 1).getAsJsonObject();
    }

    static List<JsonObject> rows(JsonObject session, String action) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement row : session.getAsJsonArray("Rows"))
            if (action.equals(text(row.getAsJsonObject(), "Action"))) rows.add(row.getAsJsonObject());
        return rows;
    }

    /** A feature of the layer as the map service holds it now, or null. */
    public static JsonObject feature(int layerId, String guid) throws Exception {
        for (JsonObject feature : MapService.features(layerId))
            if (text(feature, "GUID").equalsIgnoreCase(String.valueOf(guid))) return feature;
        return null;
    }

    /** The layer's features as the map service holds them now. */
    public static List<JsonObject> features(int layerId) throws Exception {
        return MapService.features(layerId);
    }

    /** The fields of the layer's mobile GIS form (name -> header), or null. */
    public static JsonObject form(int layerId) throws Exception {
        return data().getAsJsonObject("Forms").getAsJsonObject(String.valueOf(layerId));
    }

    /** Rows as the versioning service gives them: <R><Action><GlobalID>..</GlobalID><FF1>..</FF1>..</Action>..</R> */
    static String xml(List<JsonObject> rows) {
        StringBuilder xml = new StringBuilder("<R>");
        for (JsonObject row : rows) {
            xml.append("<Action>");
            for (String key : row.keySet()) {
                if (key.equals("Action") || key.equals("Wkt") || key.equals("Layer") || row.get(key).isJsonNull()) continue;
                String value = row.get(key).getAsString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                xml.append('<').append(key).append('>').append(value).append("</").append(key).append('>');
            }
            xml.append("</Action>");
        }
        return xml.append("</R>").toString();
    }

    static StubServer.Response bare(Object value) {
        return StubServer.Response.json(value);
    }

    static JsonObject gisResult(String method, JsonElement value) {
        JsonObject result = new JsonObject(), reply = new JsonObject();
        result.add("Result", value);
        reply.add(method + "Result", result);
        return reply;
    }

    static void register() {
        String root = MapService.ROOT;

        StubServer.route(root + "GetLayerExtendFieldHeader", request -> {
            int layerId = request.json().get("PLayerId").getAsInt();
            return MapService.result("GetLayerExtendFieldHeader", MapService.layer(layerId) == null ? new JsonArray() : headers(layerId));
        });

        StubServer.route(root + "GetDomainInfo", request -> {
            JsonObject domains = data().getAsJsonObject("Domains");
            String id = String.valueOf(text(request.json(), "PNidDomain")).toLowerCase(Locale.US);
            if (!domains.has(id)) return MapService.result("GetDomainInfo", JsonNull.INSTANCE);
            JsonObject domain = new JsonObject();
            domain.add("Domain_Values", domains.get(id));
            return MapService.result("GetDomainInfo", domain);
        });

        // Saves the feature's shape and fields (coded fields as their domain text, as the lists
        // show them) into the layer, a new one when its GUID is unknown
        StubServer.route(root + "SaveFeature", request -> {
            JsonObject user = AuthService.loggedIn(request);
            if (user == null) return StubServer.Response.status(401);
            JsonObject feature = request.json().getAsJsonObject("PFeature");
            JsonObject layer = MapService.layer(feature.get("LayerID").getAsInt());
            Geometry shape = MapService.geometry(text(feature, "GeogWKT"));
            if (layer == null || !layer.get("AllowEdit").getAsBoolean() || !open(layer, ids(user)))
                return MapService.result("SaveFeature", bizError(feature, "دسترسی ویرایش این لایه را ندارید"));
            int type = layer.get("GeomType").getAsInt();
            if (shape == null || shape.isEmpty() || (type > 0 && !GEOM_TYPES[type].equals(shape.getGeometryType())))
                return MapService.result("SaveFeature", bizError(feature, "نوع عارضه با لایه همخوانی ندارد"));
            synchronized (MapService.class) {
                JsonObject stored = feature(layer.get("ID").getAsInt(), text(feature, "GUID"));
                if (stored == null) {
                    stored = new JsonObject();
                    stored.add("Layer", layer.get("ID"));
                    stored.addProperty("GUID", text(feature, "GUID"));
                    MapService.data().getAsJsonArray("Features").add(stored);
                }
                stored.addProperty("Wkt", text(feature, "GeogWKT"));
                for (JsonElement header : headers(layer.get("ID").getAsInt())) {
                    String name = text(header.getAsJsonObject(), "FeildName"), domain = text(header.getAsJsonObject(), "NidDomain");
                    for (JsonElement field : feature.getAsJsonArray("LayerExtendFields")) {
                        if (!name.equals(text(field.getAsJsonObject(), "FeildName"))) continue;
                        String value = text(field.getAsJsonObject(), "Status");
                        if (domain != null && value != null)
                            for (JsonElement v : data().getAsJsonObject("Domains").getAsJsonArray(domain))
                                if (value.equals(text(v.getAsJsonObject(), "DomainKey"))) value = text(v.getAsJsonObject(), "DomainValue");
                        stored.addProperty(name, value);
                    }
                }
            }
            return MapService.result("SaveFeature", feature);
        });

        // ---- mobile GIS: forms, template regions and change requests

        StubServer.route(GIS + "GetFormById", request -> {
            String layerId = request.json().get("layerId").getAsString();
            JsonObject forms = data().getAsJsonObject("Forms");
            if (!forms.has(layerId)) return StubServer.Response.json(gisResult("GetFormById", JsonNull.INSTANCE));
            JsonObject form = new JsonObject();
            form.addProperty("LayerId", Integer.parseInt(layerId));
            form.addProperty("Fields", forms.get(layerId).toString());
            return StubServer.Response.json(gisResult("GetFormById", form));
        });

        StubServer.route(GIS + "CreateForm", request -> {
            JsonObject user = AuthService.loggedIn(request);
            if (user == null || !TaskService.permitted(user, FORM_CONFIG)) return StubServer.Response.status(403);
            JsonObject form = request.json().getAsJsonObject("form");
            JsonObject fields = JsonParser.parseString(text(form, "Fields")).getAsJsonObject();
            data().getAsJsonObject("Forms").add(form.get("LayerId").getAsString(), fields);
            return StubServer.Response.json(gisResult("CreateForm", form));
        });

        StubServer.route(GIS + "GetTemplateWKTs", request -> {
            JsonObject body = request.json();
            String ids = String.valueOf(body.get("idList"));
            JsonArray list = new JsonArray();
            for (JsonElement t : data().getAsJsonArray("Templates")) {
                JsonObject template = t.getAsJsonObject();
                if (text(template, "Layer").equalsIgnoreCase(String.valueOf(text(body, "layerId"))) && open(template, ids))
                    list.add(template);
            }
            return StubServer.Response.json(gisResult("GetTemplateWKTs", list));
        });

        // A change request is taken when its region (SourceData.code.Guid) is one the user may
        // use for that layer and the changed shape meets it
        StubServer.route(GIS + "CreateChange", request -> {
            JsonObject user = AuthService.loggedIn(request);
            if (user == null) return StubServer.Response.status(401);
            JsonObject change = request.json().getAsJsonObject("change");
            JsonObject source = JsonParser.parseString(text(change, "SourceData")).getAsJsonObject();
            JsonObject layer = MapService.layer(source.getAsJsonObject("layer").get("Id").getAsInt());
            String region = text(source.getAsJsonObject("code"), "Guid");
            for (JsonElement t : data().getAsJsonArray("Templates")) {
                JsonObject template = t.getAsJsonObject();
                Geometry shape = MapService.geometry(text(change, "ChangeShape"));
                if (layer != null && text(template, "Guid").equalsIgnoreCase(String.valueOf(region))
                        && text(template, "Layer").equalsIgnoreCase(text(layer, "LayerGuid")) && open(template, ids(user))
                        && shape != null && shape.intersects(MapService.geometry(text(template, "WKT")))) {
                    synchronized (changes) {
                        changes.add(change);
                    }
                    return StubServer.Response.json(gisResult("CreateChange", change));
                }
            }
            return StubServer.Response.json(gisResult("CreateChange", JsonNull.INSTANCE));
        });

        // ---- versioning (MapServiceHelper, bare JSON)

        StubServer.route(root + "CreateAccessWktLayerSession", request -> {
            data();
            String id = UUID.randomUUID().toString();
            synchronized (access) {
                access.put(id, String.valueOf(text(request.json(), "PNidUserOrNidGroup")));
            }
            return bare(new com.google.gson.JsonPrimitive(id));
        });

        // The sessions of the layers open to the access session's ids, rows PFrom to Pto
        StubServer.route(root + "GetSessions", request -> {
            JsonObject body = request.json();
            String ids;
            synchronized (access) {
                ids = access.get(text(body, "PNidAccessSession"));
            }
            if (ids == null) return StubServer.Response.status(404);
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement s : data().getAsJsonArray("Sessions")) {
                JsonObject session = s.getAsJsonObject();
                JsonObject layer = MapService.layer(session.get("NidLayer").getAsInt());
                if (layer == null || !open(layer, ids)) continue;
                JsonObject row = new JsonObject();
                for (String key : new String[]{"NidSession", "NidLayer", "ActionUserName", "ActionDate", "ActionTime"})
                    row.add(key, session.get(key));
                row.add("LayerCaption", layer.get("FarsiName"));
                boolean saved = session.has("Saved");
                String next = String.valueOf(text(lastLog(session), "NextAction"));
                row.addProperty("Status", saved ? 100 : next.startsWith("Confirm") ? Integer.parseInt(next.substring(7)) : 0);
                row.addProperty("StatusCaption", saved ? "ثبت نهایی" : text(lastLog(session), "NextActionCaption"));
                found.add(row);
            }
            JsonArray list = new JsonArray();
            for (JsonObject row : MapService.page(found, body.get("PFrom").getAsInt(), body.get("Pto").getAsInt())) {
                row.addProperty("TotalRow", found.size());
                list.add(row);
            }
            return bare(list);
        });

        StubServer.route(root + "GetKeyStyle", request -> {
            JsonObject styles = data().getAsJsonObject("KeyStyles");
            String key = String.valueOf(text(request.json(), "PNidKey"));
            return bare(styles.has(key) ? styles.get(key) : new JsonObject());
        });

        StubServer.route(root + "GetMapService_SessionWorkflowLog", request -> {
            JsonObject session = session(text(request.json(), "PNidSession"));
            return session == null ? StubServer.Response.status(404) : bare(session.getAsJsonArray("Logs"));
        });

        // A new step of the workflow: the log gets the next id, the date and the row counts
        StubServer.route(root + "MapService_SessionChangeState", request -> {
            JsonObject body = request.json();
            JsonObject session = session(text(body, "PnidSession"));
            if (session == null || session.has("Saved")) return StubServer.Response.status(409);
            JsonObject log = body.getAsJsonObject("PLog");
            synchronized (MapEditService.class) {
                log.addProperty("Id", lastLog(session).get("Id").getAsInt() + 1);
                log.addProperty("StrDate", AuthService.shamsi(LocalDate.now()));
                log.addProperty("StrTime", LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")));
                log.addProperty("AddCount", rows(session, "Add").size());
                log.addProperty("UpdateCount", rows(session, "Update").size());
                log.addProperty("DeleteCount", rows(session, "Delete").size());
                session.getAsJsonArray("Logs").add(log);
            }
            return bare(log);
        });

        // The last confirmation: the session's rows are written into the layer
        StubServer.route(root + "GetMapService_SaveVersiningChange", request -> {
            JsonObject session = session(text(request.json(), "PNidSession"));
            if (session == null || session.has("Saved")) return StubServer.Response.status(409);
            int layerId = session.get("NidLayer").getAsInt();
            synchronized (MapService.class) {
                for (JsonElement r : session.getAsJsonArray("Rows")) {
                    JsonObject row = r.getAsJsonObject(), stored = feature(layerId, text(row, "GlobalID"));
                    if (text(row, "Action").equals("Delete")) {
                        MapService.data().getAsJsonArray("Features").remove(stored);
                        continue;
                    }
                    if (stored == null) {
                        stored = new JsonObject();
                        stored.addProperty("Layer", layerId);
                        stored.add("GUID", row.get("GlobalID"));
                        MapService.data().getAsJsonArray("Features").add(stored);
                    }
                    for (String key : row.keySet())
                        if (key.startsWith("FF") || key.equals("Wkt")) stored.add(key, row.get(key));
                }
                session.addProperty("Saved", true);
            }
            return bare(new JsonObject());
        });

        // Changed rows of one kind (Add, Update, Delete), or RowInfo: the row as the layer holds it now
        StubServer.route(root + "GetMapService_AddAction", request -> {
            JsonObject body = request.json();
            JsonObject session = session(text(body, "PNidSession"));
            if (session == null) return StubServer.Response.status(404);
            List<JsonObject> rows = new ArrayList<>();
            if ("RowInfo".equals(text(body, "PAction"))) {
                JsonObject stored = feature(session.get("NidLayer").getAsInt(), text(body, "PGloballId"));
                if (stored != null) {
                    JsonObject row = stored.deepCopy();
                    row.add("GlobalID", row.remove("GUID"));
                    rows.add(row);
                }
            } else {
                rows = MapService.page(rows(session, String.valueOf(text(body, "PAction"))), body.get("PFrom").getAsInt(), body.get("PTo").getAsInt());
            }
            JsonObject action = new JsonObject(), reply = new JsonObject();
            action.addProperty("Action", xml(rows));
            reply.add("AddAction", action);
            return bare(reply);
        });

        // Shapes of the rows given as 'id','id' (a deleted row's shape is the layer's)
        StubServer.route(root + "GetMapService_WktFromGloballIdSession", request -> {
            JsonObject body = request.json();
            JsonObject session = session(text(body, "PNidSession"));
            if (session == null) return StubServer.Response.status(404);
            JsonArray list = new JsonArray();
            for (JsonObject row : rows(session, String.valueOf(text(body, "PAction")))) {
                if (!String.valueOf(text(body, "PGloballIds")).toLowerCase(Locale.US).contains("'" + text(row, "GlobalID").toLowerCase(Locale.US) + "'"))
                    continue;
                JsonObject stored = feature(session.get("NidLayer").getAsInt(), text(row, "GlobalID"));
                String wkt = row.has("Wkt") ? text(row, "Wkt") : stored != null ? text(stored, "Wkt") : null;
                if (wkt == null) continue;
                JsonObject item = new JsonObject();
                item.addProperty("WKT", wkt);
                list.add(item);
            }
            JsonObject reply = new JsonObject();
            if (list.size() > 0) reply.add("WktList", list);
            else bizError(reply, "شکل این ردیف یافت نشد");
            return bare(reply);
        });
    }
}
