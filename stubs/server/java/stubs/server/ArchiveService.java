/*
 * Stub server part: the archive services (archive codes, file lists, images, zip requests and downloads, access log).
 * Data: data/archive/archive.json, one record per archived case (archive biz code, renovation code,
 * archive group, domain, the process ids it is filed under, its files) and data/archive/files (the
 * files; a document's grid image is its Preview). Zip sessions and the access log are kept in memory.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ArchiveService {

    /** Entries that ArchiveLog received, oldest first. */
    public static final List<JsonObject> log = Collections.synchronizedList(new ArrayList<>());
    /** Zips asked for by DownloadZip, by session id. */
    static final Map<String, byte[]> zips = Collections.synchronizedMap(new LinkedHashMap<>());

    private static JsonArray records;

    static synchronized List<JsonObject> records() throws Exception {
        if (records == null)
            records = JsonParser.parseString(StubServer.readData("archive/archive.json")).getAsJsonObject().getAsJsonArray("Records");
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : records) list.add(e.getAsJsonObject());
        return list;
    }

    static String text(JsonObject o, String name) {
        return ApprovalService.text(o, name);
    }

    /** The record of a domain filed under the code (one of its process ids, or its archive biz code). */
    static JsonObject record(String code, String domain) throws Exception {
        for (JsonObject r : records()) {
            if (domain != null && !domain.isEmpty() && !domain.equals(text(r, "Domain"))) continue;
            if (code.equalsIgnoreCase(text(r, "ArchiveBizCode"))) return r;
            for (JsonElement id : r.getAsJsonArray("ProcessIds"))
                if (code.equalsIgnoreCase(id.getAsString())) return r;
        }
        return null;
    }

    static JsonObject file(String nidFile) throws Exception {
        for (JsonObject r : records())
            for (JsonElement f : r.getAsJsonArray("Files"))
                if (nidFile.equals(text(f.getAsJsonObject(), "NidFile"))) return f.getAsJsonObject();
        return null;
    }

    static byte[] bytes(String name) throws Exception {
        return Files.readAllBytes(new File(StubServer.dataDir(), "archive/files/" + new File(name).getName()).toPath());
    }

    private static JsonArray files(JsonObject record) {
        JsonArray files = new JsonArray();
        for (JsonElement e : record.getAsJsonArray("Files")) {
            JsonObject f = new JsonObject();
            f.addProperty("NidFile", text(e.getAsJsonObject(), "NidFile"));
            f.addProperty("Title", text(e.getAsJsonObject(), "Title"));
            files.add(f);
        }
        return files;
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) form.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    static void register() {
        // The archive biz code of a renovation code in an archive group (or a domain).
        StubServer.route("/GetArchiveBizCode", request -> {
            JsonObject body = request.json();
            String code = ApprovalService.str(body, "pNosaziCode"), group = ApprovalService.str(body, "pCI_ArchiveGroup"),
                    domain = ApprovalService.str(body, "pDomain");
            JsonObject result = new JsonObject();
            result.addProperty("ArchiveBizCode", "");
            for (JsonObject r : records()) {
                if (code.equals(text(r, "NosaziCode")) && (group.isEmpty() || group.equals(text(r, "ArchiveGroup")))
                        && (domain.isEmpty() || domain.equals(text(r, "Domain")))) {
                    result.addProperty("ArchiveBizCode", text(r, "ArchiveBizCode"));
                    break;
                }
            }
            return StubServer.Response.json(result);
        });
        // getimages/<code>/<domain>/0/0: the files of the record filed under the code; unknown: [].
        StubServer.route("/getimages/", request -> {
            String[] parts = request.path.substring(request.path.toLowerCase().indexOf("/getimages/") + 11).split("/");
            JsonObject record = parts.length < 2 ? null : record(parts[0], parts[1]);
            return StubServer.Response.json(record == null ? "[]" : files(record).toString());
        });
        StubServer.route("/GetDataFileByBizCode", request -> {
            JsonObject search = request.json().getAsJsonObject("pSearchDataFile");
            JsonObject record = record(ApprovalService.str(search, "BizCode"), ApprovalService.str(search, "DomainName"));
            JsonObject result = new JsonObject(), inner = new JsonObject(), files = new JsonObject();
            files.add("GetFile", record == null ? new JsonArray() : files(record));
            inner.add("Result", files);
            result.add("GetDataFileByBizCodeResult", inner);
            return StubServer.Response.json(result);
        });
        StubServer.route("/ArchiveLog", request -> {
            for (JsonElement e : request.json().getAsJsonArray("pArchiveLog"))
                log.add(e.getAsJsonObject());
            return StubServer.Response.json("true");
        });
        // A file's image: a document's preview, else the file itself.
        StubServer.route("/Archive/Image/", request -> {
            JsonObject f = file(request.path.substring(request.path.lastIndexOf('/') + 1));
            if (f == null) return StubServer.Response.status(404);
            return StubServer.Response.bytes(bytes(text(f, f.has("Preview") ? "Preview" : "File")), "image/png");
        });
        // POST (form FNames, BizCode, NIdUser, UserName, DomainName): zips the named files, answers
        // the session id; GET ?SessionID=: that zip.
        StubServer.route("/Archive/Download/", request -> {
            if (request.method.equals("GET")) {
                byte[] zip = zips.get(request.param("SessionID"));
                return zip == null ? StubServer.Response.status(404) : StubServer.Response.bytes(zip, "application/zip");
            }
            Map<String, String> form = form(request.body);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (String name : form.getOrDefault("FNames", "").split(",")) {
                    JsonObject f = file(name.trim());
                    if (f == null) return StubServer.Response.status(404);
                    zip.putNextEntry(new ZipEntry(text(f, "File")));
                    zip.write(bytes(text(f, "File")));
                    zip.closeEntry();
                }
            }
            String sessionId = UUID.randomUUID().toString();
            zips.put(sessionId, out.toByteArray());
            return StubServer.Response.bytes(sessionId.getBytes(StandardCharsets.US_ASCII), "text/plain");
        });
    }
}
