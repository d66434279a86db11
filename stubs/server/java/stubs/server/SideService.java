/*
 * Stub server part: the panorama service (setting.root.pano: GET ?lat=&lng= answers the image of
 * the panorama taken nearest to the point, within MaxDistanceMeters) and the report viewer
 * (setting.root.report.viewer: GET ?ReportPath=<path>&ReportParameter=NidProc;<id>,District;<d>,
 * TokenKey;,NIdUser;<user> answers the report as an HTML page, built from the task service's
 * process and its steps). Data: data/pano/pano.json and its images, data/reports.json.
 * (The tasks' archive is served by ArchiveService from data/archive.)
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class SideService {

    static void register() {
        StubServer.route("/Pano/", request -> {
            JsonObject data = JsonParser.parseString(StubServer.readData("pano/pano.json")).getAsJsonObject();
            double lat = Double.parseDouble(request.param("lat")), lng = Double.parseDouble(request.param("lng"));
            JsonObject nearest = null;
            double best = data.get("MaxDistanceMeters").getAsDouble();
            for (JsonElement e : data.getAsJsonArray("Panoramas")) {
                JsonObject p = e.getAsJsonObject();
                double d = meters(lat, lng, p.get("Lat").getAsDouble(), p.get("Lng").getAsDouble());
                if (d <= best) {
                    best = d;
                    nearest = p;
                }
            }
            if (nearest == null) return StubServer.Response.status(404);
            File file = new File(StubServer.dataDir(), "pano/" + nearest.get("File").getAsString());
            return StubServer.Response.bytes(Files.readAllBytes(file.toPath()), "image/png");
        });
        StubServer.route("/Report/", request -> {
            JsonObject report = null;
            for (JsonElement e : JsonParser.parseString(StubServer.readData("reports.json")).getAsJsonObject().getAsJsonArray("Reports"))
                if (e.getAsJsonObject().get("Path").getAsString().equals(request.param("ReportPath"))) report = e.getAsJsonObject();
            Map<String, String> params = new HashMap<>();
            String list = request.param("ReportParameter");
            for (String pair : (list == null ? "" : list).split(",")) {
                String[] kv = pair.split(";", 2);
                if (kv.length == 2) params.put(kv[0], kv[1]);
            }
            if (report == null) return page(404, "گزارش یافت نشد", "");
            JsonObject viewer = AuthService.userByGuid(params.get("NIdUser"));
            if (viewer == null) return page(403, "کاربر نامعتبر", "");
            synchronized (TaskService.class) {
                if (TaskService.data == null) TaskService.reset();
                JsonObject proc = TaskService.find(TaskService.data.getAsJsonArray("Processes"), "NidProc", params.get("NidProc"));
                String code = proc == null ? "" : TaskService.str(proc, "BizCode");
                if (proc == null || !code.startsWith(params.get("District") + "-")) return page(404, "پرونده یافت نشد", "");
                JsonObject wf = TaskService.workflow(proc);
                StringBuilder body = new StringBuilder();
                body.append("<p>").append(esc(TaskService.str(wf, "Title"))).append(" - ").append(esc(code)).append("</p>");
                body.append("<p>").append(esc(TaskService.str(proc, "ProcRequester"))).append(" / ").append(esc(TaskService.str(proc, "ProcInitiatorName")))
                        .append(" / ").append(esc(TaskService.str(proc, "TaskArea"))).append("</p><table border=\"1\">");
                for (JsonObject task : TaskService.processTasks(params.get("NidProc"))) {
                    JsonObject state = TaskService.state(wf, TaskService.str(task, "State"), false);
                    body.append("<tr><td>").append(esc(state == null ? TaskService.str(task, "State") : TaskService.str(state, "Title")))
                            .append("</td><td>").append(esc(TaskService.name(TaskService.str(task, "AssingTo"))))
                            .append("</td><td>").append(esc(TaskService.str(task, "StartDate") + " " + TaskService.str(task, "Starttime")))
                            .append("</td><td>").append(task.has("TaskCloseDate") ? esc(TaskService.str(task, "TaskCloseDate") + " " + TaskService.str(task, "TaskCloseTime")) : "")
                            .append("</td></tr>");
                }
                body.append("</table><p>").append(esc(TaskService.str(viewer, "FirstName") + " " + TaskService.str(viewer, "LastName"))).append("</p>");
                return page(200, report.get("Title").getAsString(), body.toString());
            }
        });
    }

    static StubServer.Response page(int status, String title, String body) {
        StubServer.Response r = StubServer.Response.bytes(("<html dir=\"rtl\"><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        r.status = status;
        return r;
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Distance on the ground between two points, in meters. */
    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(a));
    }
}
