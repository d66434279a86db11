/*
 * Stub server part: the authentication service (Login: checks the encrypted user name and password,
 * sets the .ASPXAUTH cookie), the security service (CheckOtherUserLogin with the server's own Shamsi
 * date, resources and permissions, users, change password) and the esup session service (AddSession).
 * Data: data/users.json (users, their passwords, optional device id and their permissions by resource
 * GUID: true = granted and authorised, false = granted and refused) and data/resources.json (the
 * resource tree the server starts with); both are kept in memory and changed there.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AuthService {

    /** The server's clock (a test may move it to see the device-date check refuse a login). */
    public static Clock clock = Clock.systemDefaultZone();

    static final String ZERO_GUID = "00000000-0000-0000-0000-000000000000";

    static JsonArray users;
    static JsonArray resources;
    /** .ASPXAUTH value → the login: user name, key (sequence id), device id. */
    public static final Map<String, JsonObject> logins = new ConcurrentHashMap<>();
    /** Sessions registered by AddSession, by user GUID. */
    public static final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();

    /** Loads the data files again (as a restarted server would): users, passwords and resources as shipped. */
    public static synchronized void load() throws Exception {
        users = JsonParser.parseString(StubServer.readData("users.json")).getAsJsonArray();
        resources = JsonParser.parseString(StubServer.readData("resources.json")).getAsJsonArray();
        logins.clear();
        sessions.clear();
    }

    static void register() {
        try {
            load();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        StubServer.route("/AuthenticationService.svc/json/Login", AuthService::login);
        StubServer.route("/SecurityService.svc/json/CheckOtherUserLogin", request -> {
            JsonObject user = loggedIn(request);
            if (user == null) return StubServer.Response.status(401);
            JsonObject result = new JsonObject();
            result.add("User", user.get("UserName").getAsString().equals(string(request.json(), "pUserName")) ? publicUser(user) : null);
            result.add("DateInfo", dateInfo());
            return StubServer.Response.json(result);
        });
        StubServer.route("/SecurityService.svc/json/GetResourcesInLevel", request -> {
            if (loggedIn(request) == null) return StubServer.Response.status(401);
            int level = request.json().get("nodeLevel").getAsInt();
            String parent = string(request.json(), "parentGuid");
            JsonArray list = new JsonArray();
            for (JsonElement r : resources) {
                JsonObject o = r.getAsJsonObject();
                if (o.get("NodeLevel").getAsInt() == level && (ZERO_GUID.equals(parent) || parent.equalsIgnoreCase(string(o, "ParentGuid"))))
                    list.add(o);
            }
            return StubServer.Response.json(list);
        });
        StubServer.route("/SecurityService.svc/json/GetResources", request -> {
            if (loggedIn(request) == null) return StubServer.Response.status(401);
            String parent = string(request.json(), "parentGuid");
            JsonArray list = new JsonArray();
            for (JsonElement r : resources)
                if (parent.equalsIgnoreCase(string(r.getAsJsonObject(), "ParentGuid")))
                    list.add(r);
            return StubServer.Response.json(list);
        });
        StubServer.route("/SecurityService.svc/json/AddResource", request -> {
            if (loggedIn(request) == null) return StubServer.Response.status(401);
            JsonObject body = request.json();
            String parent = string(body, "pParentGuid");
            JsonObject parentResource = parent == null ? null : resource(parent);
            JsonArray added = new JsonArray();
            synchronized (AuthService.class) {
                for (JsonElement r : body.getAsJsonArray("pNewResourceList")) {
                    JsonObject o = r.getAsJsonObject().deepCopy();
                    if (resource(string(o, "GUID")) != null) continue;
                    o.addProperty("GUID", string(o, "GUID").toLowerCase());
                    if (parentResource != null) {
                        o.addProperty("ParentGuid", string(parentResource, "GUID"));
                        o.addProperty("NodeLevel", parentResource.get("NodeLevel").getAsInt() + 1);
                    }
                    resources.add(o);
                    added.add(o);
                }
            }
            return StubServer.Response.json(added);
        });
        StubServer.route("/SecurityService.svc/json/GetUserResourcePermissionsWithParent", request -> {
            if (loggedIn(request) == null) return StubServer.Response.status(401);
            JsonObject body = request.json();
            JsonObject user = user("GUID", string(body, "userGUID"));
            JsonObject parent = resource(string(body, "parentResource"));
            if (user == null || parent == null) return StubServer.Response.json(new JsonArray());
            boolean defaultAuthorized = body.has("defaultAuthorized") && body.get("defaultAuthorized").getAsBoolean();
            JsonObject granted = user.getAsJsonObject("Permissions");
            JsonArray list = new JsonArray();
            for (JsonObject r : subtree(parent)) {
                String guid = string(r, "GUID").toLowerCase();
                JsonObject resource = new JsonObject();
                resource.addProperty("GUID", guid);
                resource.addProperty("Name", string(r, "Name"));
                resource.addProperty("ResourcePath", string(r, "ResourcePath"));
                JsonObject permission = new JsonObject();
                permission.add("Resource", resource);
                permission.addProperty("Granted", granted.has(guid));
                permission.addProperty("Authorized", granted.has(guid) ? granted.get(guid).getAsBoolean() : defaultAuthorized);
                list.add(permission);
            }
            return StubServer.Response.json(list);
        });
        StubServer.route("/SecurityService.svc/json/SearchUsersPaging", request -> {
            if (loggedIn(request) == null) return StubServer.Response.status(401);
            JsonObject body = request.json();
            JsonObject filter = body.has("pUser") ? body.getAsJsonObject("pUser") : new JsonObject();
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement u : users) {
                JsonObject o = u.getAsJsonObject();
                boolean match = !filter.has("GUID") || string(filter, "GUID").equalsIgnoreCase(string(o, "GUID"));
                boolean anyText = false, textMatch = false;
                for (String field : new String[]{"UserName", "FirstName", "LastName"}) {
                    if (!filter.has(field)) continue;
                    anyText = true;
                    String value = string(o, field);
                    textMatch |= value != null && value.toLowerCase().contains(string(filter, field).toLowerCase());
                }
                if (match && (!anyText || textMatch)) found.add(publicUser(o));
            }
            int size = body.has("PageSize") ? body.get("PageSize").getAsInt() : found.size();
            int from = Math.min(found.size(), (body.has("PageIndex") ? body.get("PageIndex").getAsInt() : 0) * size);
            JsonArray page = new JsonArray();
            for (JsonObject o : found.subList(from, Math.min(found.size(), from + size))) page.add(o);
            JsonObject result = new JsonObject();
            result.add("UserList", page);
            result.addProperty("TotalCount", found.size());
            return StubServer.Response.json(result);
        });
        StubServer.route("/SecurityService.svc/json/GetUser", request -> {
            if (loggedIn(request) == null) return StubServer.Response.status(401);
            JsonObject user = user("GUID", string(request.json(), "pUserGuid"));
            return user == null ? StubServer.Response.json("null") : StubServer.Response.json(publicUser(user));
        });
        StubServer.route("/SecurityService.svc/json/ChangePassword", AuthService::changePassword);
        StubServer.route("/EsupService.svc/json/AddSession", request -> {
            JsonObject user = loggedIn(request);
            JsonObject body = request.json();
            if (user == null || !string(user, "GUID").equalsIgnoreCase(string(body, "PUserId")))
                return StubServer.Response.json("false");
            sessions.put(string(user, "GUID"), body);
            return StubServer.Response.json("true");
        });
    }

    private static StubServer.Response login(StubServer.Request request) {
        JsonObject body = request.json();
        String credential = string(body, "customCredential");
        String key = credential == null ? "" : credential.split("#", 2)[0];
        String deviceId = credential != null && credential.contains("#Mobile") ? credential.substring(credential.indexOf("#Mobile") + 7) : "";
        String userName = decrypt(string(body, "username"), "SfSLbf", key);
        String password = key.length() < 6 ? null : decrypt(string(body, "password"), key.substring(0, 6), key);
        JsonObject user = userName == null ? null : user("UserName", userName);
        JsonObject error = new JsonObject();
        error.addProperty("IsLoginned", false);
        if (user == null || password == null || !password.equals(string(user, "Password"))) {
            error.addProperty("ErrorMessage", "نام کاربری یا رمز عبور اشتباه است");
            return StubServer.Response.json(error);
        }
        if (user.has("DeviceID") && !string(user, "DeviceID").equals(deviceId)) {
            error.addProperty("ErrorMessage", "این حساب روی این دستگاه مجاز نیست");
            return StubServer.Response.json(error);
        }
        String token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        JsonObject entry = new JsonObject();
        entry.addProperty("UserName", userName);
        entry.addProperty("Key", key);
        entry.addProperty("DeviceID", deviceId);
        logins.put(token, entry);
        StubServer.Response response = StubServer.Response.json("true");
        response.headers.put("Set-Cookie", ".ASPXAUTH=" + token + "; path=/; HttpOnly");
        return response;
    }

    private static StubServer.Response changePassword(StubServer.Request request) {
        JsonObject user = loggedIn(request);
        if (user == null) return StubServer.Response.status(401);
        JsonObject body = request.json();
        String sequenceId = body.has("signature") ? string(body.getAsJsonObject("signature"), "sequenceId") : null;
        String oldPassword = decrypt(string(body, "pOldPassword"), "<HASH_KEY>", sequenceId);
        String newPassword = decrypt(string(body, "pNewPassword"), "<HASH_KEY>", sequenceId);
        JsonArray errors = new JsonArray();
        if (!string(user, "GUID").equalsIgnoreCase(string(body, "pUserGuid")))
            errors.add(bizError("کاربر نامعتبر است"));
        else if (oldPassword == null || !oldPassword.equals(string(user, "Password")))
            errors.add(bizError("رمز عبور فعلی اشتباه است"));
        else if (newPassword == null || newPassword.isEmpty())
            errors.add(bizError("رمز عبور جدید نامعتبر است"));
        else
            user.addProperty("Password", newPassword);
        JsonObject result = new JsonObject();
        result.add("BizErrors", errors);
        return StubServer.Response.json(result);
    }

    private static JsonObject bizError(String title) {
        JsonObject error = new JsonObject();
        error.addProperty("ErrorTitel", title);
        return error;
    }

    /** The user whose .ASPXAUTH cookie came with the request, or null. */
    static JsonObject loggedIn(StubServer.Request request) {
        List<String> cookies = request.headers.get("Cookie");
        if (cookies == null) return null;
        for (String header : cookies)
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(".ASPXAUTH") && logins.containsKey(pair[1]))
                    return user("UserName", string(logins.get(pair[1]), "UserName"));
            }
        return null;
    }

    /** A user by GUID, e.g. for other services that get a user id. */
    public static JsonObject userByGuid(String guid) {
        JsonObject user = user("GUID", guid);
        return user == null ? null : publicUser(user);
    }

    static synchronized JsonObject user(String field, String value) {
        if (value == null) return null;
        for (JsonElement u : users)
            if (value.equalsIgnoreCase(string(u.getAsJsonObject(), field))) return u.getAsJsonObject();
        return null;
    }

    /** The user as the security service shows it: without password, device and permissions. */
    static JsonObject publicUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("Password");
        copy.remove("DeviceID");
        copy.remove("Permissions");
        return copy;
    }

    static synchronized JsonObject resource(String guid) {
        if (guid == null) return null;
        for (JsonElement r : resources)
            if (guid.equalsIgnoreCase(string(r.getAsJsonObject(), "GUID"))) return r.getAsJsonObject();
        return null;
    }

    static synchronized List<JsonObject> subtree(JsonObject root) {
        List<JsonObject> list = new ArrayList<>();
        list.add(root);
        for (int i = 0; i < list.size(); i++)
            for (JsonElement r : resources)
                if (string(list.get(i), "GUID").equalsIgnoreCase(string(r.getAsJsonObject(), "ParentGuid")))
                    list.add(r.getAsJsonObject());
        return list;
    }

    static String string(JsonObject o, String name) {
        return o != null && o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    /** The server's date: Gregorian, Shamsi (yyyy/MM/dd) and time. */
    static JsonObject dateInfo() {
        LocalDateTime now = LocalDateTime.now(clock);
        JsonObject info = new JsonObject();
        info.addProperty("CurrentDate", now.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));
        info.addProperty("CurrentShamsiDate", shamsi(now.toLocalDate()));
        info.addProperty("CurrentTime", now.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        return info;
    }

    /** Shamsi date by counting from 1 Farvardin 1403 (2024-03-20) with the 33-year leap rule. */
    static String shamsi(LocalDate date) {
        long days = date.toEpochDay() - LocalDate.of(2024, 3, 20).toEpochDay();
        int year = 1403;
        while (days < 0) days += yearLength(--year);
        while (days >= yearLength(year)) days -= yearLength(year++);
        int month = days < 186 ? (int) (days / 31) + 1 : (int) ((days - 186) / 30) + 7;
        int day = days < 186 ? (int) (days % 31) + 1 : (int) ((days - 186) % 30) + 1;
        return String.format("%d/%02d/%02d", year, month, day);
    }

    private static int yearLength(int year) {
        return Math.floorMod(25 * year + 11, 33) < 8 ? 366 : 365;
    }

    /** Reverses the app's credential encryption: PBKDF2-SHA1 (pass, salt, 1000, 384 bits) → AES-256-CBC key and IV. */
    static String decrypt(String base64, String passPhrase, String salt) {
        if (base64 == null || passPhrase == null || salt == null) return null;
        try {
            byte[] bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(passPhrase.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 1000, 384)).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(bytes, 0, 32, "AES"), new IvParameterSpec(bytes, 32, 16));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
