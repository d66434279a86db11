/*
 * Stub server part: the release lists and APK files of both apps' self-update (ApplicationUpdateTask),
 * <host>/android/<app>/release/<app>.txt and <versionName>.apk, over HTTP and HTTPS.
 * Data: data/update/<app>/<app>.txt, one release a line, newest first:
 * "<versionCode> <versionName> <expired 0|1>", and data/update/<app>/<versionName>.apk. A line whose
 * APK is in the data gets that file's MD5 as its 4th field; a line that has a 4th field keeps it.
 */
package stubs.server;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class UpdateService {

    static void register() {
        for (String app : new String[]{"esup", "approval"})
            StubServer.route("/android/" + app + "/release/", request -> serve(new File(StubServer.dataDir(), "update/" + app), request));
    }

    static StubServer.Response serve(File dir, StubServer.Request request) throws Exception {
        File file = new File(dir, new File(request.path).getName());
        if (!file.isFile())
            return StubServer.Response.status(404);
        if (file.getName().endsWith(".apk"))
            return StubServer.Response.bytes(Files.readAllBytes(file.toPath()), "application/vnd.android.package-archive");
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) continue;
            String[] fields = line.trim().split(" +");
            File apk = new File(dir, fields.length > 1 ? fields[1] + ".apk" : "");
            lines.add(String.join(" ", fields) + (fields.length == 3 && apk.isFile() ? " " + md5(apk) : ""));
        }
        return StubServer.Response.bytes(String.join("\r\n", lines).getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
    }

    static String md5(File file) throws Exception {
        byte[] hash = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        return String.format("%032x", new BigInteger(1, hash));
    }
}
