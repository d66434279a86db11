/*
 * Stub server part: the config service (ConfigServer/ConfigService.svc/JSON/) that the apps ask for
 * the list of configs, each config's settings and images (GetImage?name=), and the usage log. Data: data/configs.json
 * and data/images.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConfigService {

    /** Events that EsupLogTask sent, newest last. */
    public static final List<JsonObject> log = Collections.synchronizedList(new ArrayList<>());

    static JsonArray configs() throws Exception {
        return JsonParser.parseString(StubServer.readData("configs.json")).getAsJsonArray();
    }

    static void register() {
        StubServer.route("/ConfigService.svc/JSON/GetConfigs", request -> {
            JsonObject list = new JsonObject();
            for (JsonElement config : configs())
                list.addProperty(config.getAsJsonObject().get("Label").getAsString(), config.getAsJsonObject().get("Id").getAsString());
            JsonObject result = new JsonObject();
            result.addProperty("GetConfigsResult", list.toString());
            return StubServer.Response.json(result);
        });
        StubServer.route("/ConfigService.svc/JSON/GetConfig", request -> {
            String id = request.json().has("configId") ? request.json().get("configId").getAsString() : request.param("configId");
            for (JsonElement config : configs()) {
                if (config.getAsJsonObject().get("Id").getAsString().equals(id)) {
                    JsonObject result = new JsonObject();
                    result.addProperty("GetConfigResult", config.getAsJsonObject().get("Settings").toString());
                    return StubServer.Response.json(result);
                }
            }
            return StubServer.Response.status(404);
        });
        StubServer.route("/ConfigService.svc/JSON/Log", request -> {
            log.add(request.json());
            return StubServer.Response.json("true");
        });
        StubServer.route("/ConfigService.svc/JSON/GetImage", request -> {
            File file = new File(StubServer.dataDir(), "images/" + new File(request.param("name")).getName());
            return file.exists() ? StubServer.Response.bytes(Files.readAllBytes(file.toPath()), "image/png") : StubServer.Response.status(404);
        });
    }
}
