/*
 * Stub server: a small stand-in for every outside service the two apps call (config service,
 * authentication, security, esup, task, archive, map, tracking, routing, tiles, update files).
 * It listens on the ports that the apps' URLs name (the hosts file stubs/hosts points the code's
 * fixed host names at 127.0.0.1), loads its data from stubs/server/data and keeps it in memory.
 * Started in the test JVM (StubServer.start()) and by the README's start commands.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    /** One call as the server saw it. */
    public static class Request {
        public final String method, path, query, body;
        public final Map<String, List<String>> headers;

        Request(HttpExchange exchange, String body) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.query = exchange.getRequestURI().getRawQuery();
            this.headers = exchange.getRequestHeaders();
            this.body = body;
        }

        public JsonObject json() {
            JsonElement e = body == null || body.isEmpty() ? null : JsonParser.parseString(body);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        public String param(String name) {
            if (query == null) return null;
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0 && pair.substring(0, i).equals(name))
                    return java.net.URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            }
            return null;
        }
    }

    /** An answer: status, content type, body and extra headers. */
    public static class Response {
        public int status = 200;
        public String contentType = "application/json; charset=utf-8";
        public byte[] body = new byte[0];
        public final Map<String, String> headers = new LinkedHashMap<>();

        public static Response json(Object value) {
            Response r = new Response();
            r.body = (value instanceof String ? (String) value : new Gson().toJson(value)).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        public static Response bytes(byte[] data, String contentType) {
            Response r = new Response();
            r.body = data;
            r.contentType = contentType;
            return r;
        }

        public static Response status(int status) {
            Response r = new Response();
            r.status = status;
            return r;
        }
    }

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    /** Ports named by the apps' URLs: http (80), archive (7000), routing (8330); https (443) below. */
    public static final int[] PORTS = {80, 7000, 8330};

    /**
     * HTTPS (443) key and certificate, made with the JDK's keytool at the first start (again when
     * stubs/hosts is newer) for every name in stubs/hosts. The JVM trusts it through
     * -Djavax.net.ssl.trustStore=target/stub-tls.p12 -Djavax.net.ssl.trustStorePassword=stubtls.
     */
    public static final int HTTPS_PORT = 443;
    public static final File KEYSTORE = new File("target/stub-tls.p12");
    static final String KEYSTORE_PASSWORD = "stubtls";

    private static final Map<String, Handler> routes = new LinkedHashMap<>();
    private static final List<HttpServer> servers = new ArrayList<>();
    /** Every call received, for tests that check what reached the server. */
    public static final List<Request> calls = new ArrayList<>();

    public static File dataDir() {
        String dir = System.getProperty("stubs.data");
        return new File(dir != null ? dir : "stubs/server/data");
    }

    public static String readData(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Routes are matched by the path's ending, so one service answers on any host or root; a route
     * ending in "/" matches every path below it.
     */
    public static synchronized void route(String pathSuffix, Handler handler) {
        routes.put(pathSuffix, handler);
    }

    public static synchronized void start() throws IOException {
        if (!servers.isEmpty()) return;
        ConfigService.register();
        AuthService.register();
        UpdateService.register();
        TaskService.register();
        ApprovalService.register();
        ArchiveService.register();
        MapService.register();
        MapEditService.register();
        SideService.register();
        TrackingService.register();
        PushBroker.start();
        for (int port : PORTS) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                server.createContext("/", StubServer::serve);
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
                servers.add(server);
            } catch (BindException e) {
                // already served by this JVM through another class loader
            }
        }
        try {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), HTTPS_PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            server.createContext("/", StubServer::serve);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            servers.add(server);
        } catch (BindException e) {
            // already served by this JVM through another class loader
        }
    }

    private static SSLContext sslContext() throws IOException {
        File hosts = new File("stubs/hosts");
        try {
            if (!KEYSTORE.exists() || KEYSTORE.lastModified() < hosts.lastModified()) {
                KEYSTORE.getParentFile().mkdirs();
                KEYSTORE.delete();
                StringBuilder san = new StringBuilder();
                for (String name : new String(Files.readAllBytes(hosts.toPath()), StandardCharsets.UTF_8).trim().split("\\s+"))
                    if (!name.matches("[0-9.:]+")) san.append(san.length() > 0 ? "," : "").append("dns:").append(name);
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-keystore", KEYSTORE.getPath(), "-storetype", "PKCS12", "-storepass", KEYSTORE_PASSWORD,
                        "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=stub server", "-ext", "san=" + san).inheritIO().start();
                if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (java.security.GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    public static synchronized void stop() {
        for (HttpServer server : servers) server.stop(0);
        servers.clear();
        PushBroker.stop();
    }

    private static Handler find(String path) {
        synchronized (StubServer.class) {
            Handler best = null;
            int bestLength = -1;
            for (Map.Entry<String, Handler> e : routes.entrySet()) {
                String key = e.getKey().toLowerCase(), lower = path.toLowerCase();
                boolean match = key.endsWith("/") ? lower.contains(key) : lower.endsWith(key);
                if (match && e.getKey().length() > bestLength) {
                    best = e.getValue();
                    bestLength = e.getKey().length();
                }
            }
            return best;
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request(exchange, new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            synchronized (calls) {
                calls.add(request);
            }
            Handler handler = find(request.path);
            response = handler == null ? Response.status(404) : handler.handle(request);
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.status(500);
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        for (Map.Entry<String, String> h : response.headers.entrySet())
            exchange.getResponseHeaders().add(h.getKey(), h.getValue());
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server listening");
    }
}
