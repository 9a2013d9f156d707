package com.alvilin.stubserver;

import com.alvilin.stubserver.StubServer.Request;
import com.alvilin.stubserver.StubServer.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in server part for the services: devices and account binding with PIN pairing (the phone
 * enters the PIN at /my/pair?code=&user=) and the bound account's custom channels (/my), the
 * WeChat API (/wx/api_cli) with the phone's side (/wx/phone), the cloud store (/cloud), log upload
 * (/logcat/log/upload), upgrade query and APK (/up), plugin configs and files (/plugin), online parameters
 * (/config/api/parameters/custom), server time (/timeserver/time), region lookup (/ip/iplookup),
 * and the small documents under /api (config, ads, actions, parameters/constants,
 * parameters/configurations, source_list). What devices send is kept in memory for the life of
 * the server; tests read it at /stub/logs and /stub/cloud and set parameters at /stub/parameter
 * and plugin configs at /stub/plugin.
 */
final class ServiceRoutes {

    private final StubServer server;
    private final JsonObject settings;
    private final JsonObject weixin;
    private final JsonObject live;
    private final byte[] apk;
    private final String apkMd5;

    /** device id -> account user name; PIN -> device id. */
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, String> pins = new HashMap<>();
    private final Map<String, List<String>> weixinUsers = new HashMap<>();
    private final Map<String, JsonArray> weixinMedia = new HashMap<>();
    private final Map<String, JsonArray> weixinChats = new HashMap<>();
    private final Map<String, JsonArray> weixinActs = new HashMap<>();
    private final Map<String, Map<String, Map<String, JsonObject>>> cloud = new HashMap<>();
    private final Map<String, JsonObject> cloudDevices = new HashMap<>();
    private final Map<String, JsonObject> deviceInfos = new HashMap<>();
    private final List<Map<String, String>> logs = new ArrayList<>();
    private final Random random = new Random();
    /** The parameters' ETag: a sequence the app compares as a number, so it only grows. */
    private long paramsSequence;

    ServiceRoutes(StubServer server) throws IOException {
        this.server = server;
        this.settings = server.dataJson("settings.json");
        this.weixin = server.dataJson("weixin.json");
        this.live = server.dataJson("livetv.json");
        this.apk = buildApk(settings.getAsJsonObject("upgrade"));
        this.apkMd5 = md5(apk);
        this.paramsSequence = server.dataTime("settings.json") / 1000;
    }

    synchronized Response route(Request req) throws IOException {
        String p = req.path;
        if (p.equals("/my/pair")) {
            return Response.json(single("data", pairAccount(req.param("code"), req.param("user"))));
        }
        if (p.startsWith("/my/api/")) {
            return account(p.substring("/my/api/".length()), req);
        }
        if (p.startsWith("/wx/")) {
            return weixin(p.substring("/wx/".length()), req);
        }
        if (p.startsWith("/cloud/")) {
            return cloud(p.substring("/cloud/".length()), req);
        }
        switch (p) {
            case "/logcat/log/upload": return uploadLog(req);
            case "/up/upgrade/query": return upgrade(req);
            case "/config/api/parameters/custom": {
                Response r = Response.text(parameters(), "application/json; charset=utf-8");
                r.etag = String.valueOf(paramsSequence);
                return r;
            }
            case "/stub/parameter":
                setParameter(req.param("name"), req.param("value"));
                return Response.json(single("data", true));
            case "/stub/plugin": {
                JsonObject plugins = settings.getAsJsonObject("plugins");
                JsonElement previous = plugins.get(req.param("name"));
                plugins.add(req.param("name"), JsonParser.parseString(req.param("value")));
                return Response.text(String.valueOf(previous), "application/json; charset=utf-8");
            }
            case "/stub/logs": return Response.json(logs);
            case "/stub/cloud": return Response.text(cloudItems(req.param("id"), req.param("item")), "application/json; charset=utf-8");
            case "/timeserver/time": return Response.json(single("time", System.currentTimeMillis()));
            case "/ip/iplookup": return region(req);
            case "/api/config": return Response.json(settings.get("config"));
            case "/api/ads": return Response.json(settings.get("ads"));
            case "/api/actions": return Response.json(settings.get("actions"));
            case "/api/parameters/constants": return Response.json(settings.get("constants"));
            case "/api/parameters/configurations": return Response.json(settings.get("configurations"));
            case "/api/source_list": return Response.json(settings.get("source_list"));
            default: break;
        }
        if (p.equals("/up/files/" + upgradeRecord().get("apk_name").getAsString())) {
            return Response.bytes(apk, "application/vnd.android.package-archive");
        }
        if (p.startsWith("/plugin/files/")) {
            File file = new File(server.dataDir, "plugins/" + new File(p).getName());
            return file.isFile() ? Response.bytes(Files.readAllBytes(file.toPath()), "application/java-archive")
                    : Response.status(404);
        }
        if (p.startsWith("/plugin/")) {
            JsonElement config = settings.getAsJsonObject("plugins").get(p.substring("/plugin/".length()));
            if (config == null) {
                return Response.status(404);
            }
            Response r = Response.json(config);
            r.lastModified = server.dataTime("settings.json");
            return r;
        }
        return null;
    }

    /** The online parameters as ParamsStore reads them: [{"name":..,"value":..}]. */
    synchronized String parameters() {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonElement> e : settings.getAsJsonObject("parameters").entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("name", e.getKey());
            item.addProperty("value", e.getValue().getAsString());
            list.add(item);
        }
        return StubServer.GSON.toJson(list);
    }

    synchronized void setParameter(String name, String value) {
        settings.getAsJsonObject("parameters").addProperty(name, value);
        paramsSequence++;
    }

    // ---- devices and accounts ------------------------------------------------------------------

    private Response account(String call, Request req) {
        String device = req.param("deviceId");
        switch (call) {
            case "register": {
                String id = "dev-" + Long.toHexString(random.nextLong() & 0xffffffffffL);
                accounts.put(id, null);
                return Response.json(single("deviceId", id));
            }
            case "checkDeviceId": {
                boolean known = accounts.containsKey(device);
                JsonObject o = single("code", known ? 0 : -1);
                o.addProperty("description", known ? "ok" : "unknown device");
                return Response.json(o);
            }
            case "getCode": {
                pins.values().remove(device);
                String pin = String.format("%06d", random.nextInt(1000000));
                pins.put(pin, device);
                JsonObject o = single("code", pin);
                o.addProperty("time", 300);
                return Response.json(o);
            }
            case "prebind":
            case "checkBind": {
                if ("prebind".equals(call) && device != null && req.param("usrID") != null) {
                    accounts.put(device, req.param("usrID"));
                }
                String user = accounts.get(device);
                if (user == null) {
                    return Response.text("false", "text/plain");
                }
                JsonObject o = single("doule_usrName", user);
                o.addProperty("doule_usrID", "u-" + Math.abs(user.hashCode()));
                return Response.json(o);
            }
            case "unbind":
                return Response.text(accounts.get(device) != null && accounts.put(device, null) != null ? "true" : "false", "text/plain");
            case "report":
                return Response.json(single("code", 0));
            case "category":
                return Response.json(accounts.get(device) == null ? new JsonArray() : live.get("custom_categories"));
            case "channels":
                return Response.json(accounts.get(device) == null ? new JsonArray() : live.get("custom_channels"));
            default:
                return Response.status(404);
        }
    }

    boolean pairAccount(String pin, String userName) {
        synchronized (this) {
            String device = pins.remove(pin);
            if (device == null) {
                return false;
            }
            accounts.put(device, userName);
            return true;
        }
    }

    // ---- WeChat --------------------------------------------------------------------------------

    private Response weixin(String call, Request req) {
        String device = req.param("id");
        String openId = req.param("openid");
        switch (call) {
            case "api_cli/get_qr":
                return Response.json(ok(server.base + "/wx/phone/bind?id=" + device));
            case "api_cli/get_users": {
                JsonArray users = new JsonArray();
                for (String id : weixinUsers.getOrDefault(device, new ArrayList<>())) {
                    users.add(user(id));
                }
                return Response.json(ok(users));
            }
            case "api_cli/get_stat": {
                JsonObject o = new JsonObject();
                o.addProperty("msg", "no-error");
                o.addProperty("data", !weixinUsers.getOrDefault(device, new ArrayList<>()).isEmpty());
                return Response.json(o);
            }
            case "api_cli/compel_unbind":
                return Response.json(single("data", weixinUsers.getOrDefault(device, new ArrayList<>()).remove(openId)));
            case "api_cli/set_act": {
                JsonObject act = new JsonObject();
                for (Map.Entry<String, List<String>> e : req.query.entrySet()) {
                    act.addProperty(e.getKey(), e.getValue().get(0));
                }
                weixinActs.computeIfAbsent(device, k -> new JsonArray()).add(act);
                return Response.json(ok(true));
            }
            case "api_cli/media": {
                if ("del".equals(req.param("mod"))) {
                    weixinMedia.remove(device);
                    return Response.json(ok(true));
                }
                return Response.json(ok(weixinMedia.getOrDefault(device, new JsonArray())));
            }
            case "api_cli/chat": {
                JsonArray chats = new JsonArray();
                long from = req.intParam("index", 0);
                for (JsonElement e : weixinChats.getOrDefault(device, new JsonArray())) {
                    JsonObject chat = e.getAsJsonObject();
                    if (StubServer.str(chat, "pid").equals(req.param("pid")) && chat.get("offset").getAsLong() >= from) {
                        chats.add(chat);
                    }
                }
                JsonObject o = ok(chats);
                o.addProperty("msg", "no-error");
                return Response.json(o);
            }
            case "api_cli/report_log":
                return Response.json(ok(true));
            case "phone/bind":
                return Response.json(single("data", weixinBind(device, openId)));
            case "phone/photo":
                return Response.json(single("data", weixinPhoto(device, openId, req.param("mediaid"))));
            case "phone/chat": {
                JsonObject chat = new JsonObject();
                chat.addProperty("pid", req.param("pid"));
                chat.addProperty("category", req.param("category") == null ? "" : req.param("category"));
                chat.addProperty("content", req.param("content"));
                chat.addProperty("openid", openId);
                chat.addProperty("offset", req.intParam("offset", 0));
                weixinChats.computeIfAbsent(device, k -> new JsonArray()).add(chat);
                return Response.json(single("data", true));
            }
            default:
                return Response.status(404);
        }
    }

    boolean weixinBind(String device, String openId) {
        synchronized (this) {
            if (device == null || user(openId) == null) {
                return false;
            }
            List<String> users = weixinUsers.computeIfAbsent(device, k -> new ArrayList<>());
            if (!users.contains(openId)) {
                users.add(openId);
            }
            return true;
        }
    }

    boolean weixinPhoto(String device, String openId, String mediaId) {
        synchronized (this) {
            if (!weixinUsers.getOrDefault(device, new ArrayList<>()).contains(openId)) {
                return false;
            }
            for (JsonElement e : weixin.getAsJsonArray("photos")) {
                JsonObject photo = e.getAsJsonObject();
                if (StubServer.str(photo, "mediaid").equals(mediaId)) {
                    JsonObject m = photo.deepCopy();
                    long now = System.currentTimeMillis();
                    m.addProperty("id", mediaId + "-" + now);
                    m.addProperty("openid", openId);
                    m.addProperty("CreateTime", now / 1000);
                    m.addProperty("MsgId", String.valueOf(now));
                    m.addProperty("expire", now / 1000 + 3 * 24 * 3600);
                    weixinMedia.computeIfAbsent(device, k -> new JsonArray()).add(m);
                    return true;
                }
            }
            return false;
        }
    }

    private JsonObject user(String openId) {
        for (JsonElement e : weixin.getAsJsonArray("users")) {
            if (StubServer.str(e.getAsJsonObject(), "openid").equals(openId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // ---- cloud store ---------------------------------------------------------------------------

    /** Items are kept per device; an element is known by its "id", else "url", else its whole text. */
    private Response cloud(String call, Request req) {
        if (call.startsWith("isInit/")) {
            JsonObject o = single("status", 0);
            o.addProperty("isInit", cloudDevices.containsKey(call.substring("isInit/".length())) ? 1 : 0);
            return Response.json(o);
        }
        switch (call) {
            case "init": {
                JsonObject device = JsonParser.parseString(req.bodyText()).getAsJsonObject();
                cloudDevices.put(StubServer.str(device, "_id"), device);
                return Response.json(single("status", 0));
            }
            case "saveDeviceInfo": {
                JsonObject info = new JsonObject();
                for (Map.Entry<String, List<String>> e : req.query.entrySet()) {
                    info.addProperty(e.getKey(), e.getValue().get(0));
                }
                deviceInfos.put(StubServer.str(info, "deviceId"), info);
                return Response.json(single("status", 0));
            }
            case "operateItems":
                return Response.json(operate(JsonParser.parseString(req.bodyText()).getAsJsonObject()));
            default:
                return Response.status(404);
        }
    }

    private JsonObject operate(JsonObject op) {
        Map<String, JsonObject> items = cloud.computeIfAbsent(StubServer.str(op, "_id"), k -> new HashMap<>())
                .computeIfAbsent(StubServer.str(op, "Item"), k -> new LinkedHashMap<>());
        String operate = StubServer.str(op, "Operate");
        JsonArray elems = op.has("Elems") && op.get("Elems").isJsonArray() ? op.getAsJsonArray("Elems") : new JsonArray();
        JsonObject result = single("status", 0);
        switch (operate) {
            case "add":
                for (JsonElement e : elems) {
                    items.put(key(e.getAsJsonObject()), e.getAsJsonObject());
                }
                break;
            case "discard":
                for (JsonElement e : elems) {
                    items.remove(key(e.getAsJsonObject()));
                }
                break;
            case "clear":
                items.clear();
                break;
            case "query":
                break;
            default:
                result = single("status", 1);
                result.addProperty("msg", "unknown operation " + operate);
                return result;
        }
        JsonArray data = new JsonArray();
        for (JsonObject e : items.values()) {
            data.add(e);
        }
        result.add("data", data);
        result.addProperty("msg", "ok");
        return result;
    }

    private static String key(JsonObject elem) {
        if (elem.has("id")) {
            return "id:" + StubServer.str(elem, "id");
        }
        if (elem.has("url")) {
            return "url:" + StubServer.str(elem, "url");
        }
        return elem.toString();
    }

    String cloudItems(String device, String item) {
        synchronized (this) {
            JsonArray data = new JsonArray();
            Map<String, JsonObject> items = cloud.getOrDefault(device, new HashMap<>()).get(item);
            if (items != null) {
                for (JsonObject e : items.values()) {
                    data.add(e);
                }
            }
            return data.toString();
        }
    }

    // ---- logs, upgrade, region -----------------------------------------------------------------

    /** A multipart/form-data upload: its text fields and the file's name and size are kept. */
    private Response uploadLog(Request req) {
        String type = req.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return Response.json(single("code", -1));
        }
        String boundary = "--" + type.substring(at + "boundary=".length()).split(";")[0].replace("\"", "");
        String body = new String(req.body, StandardCharsets.ISO_8859_1);
        Map<String, String> upload = new LinkedHashMap<>();
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            String head = part.substring(0, headEnd);
            String value = part.substring(headEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) {
                continue;
            }
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (file.find()) {
                upload.put("file_name", file.group(1));
                upload.put("file_size", String.valueOf(value.getBytes(StandardCharsets.ISO_8859_1).length));
            } else {
                upload.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (!upload.containsKey("file_name")) {
            return Response.json(single("code", -1));
        }
        logs.add(upload);
        return Response.json(single("code", 0));
    }

    private JsonObject upgradeRecord() {
        return settings.getAsJsonObject("upgrade");
    }

    /** Offers the release when the asking client's versioncode is older. */
    private Response upgrade(Request req) {
        JsonObject record = upgradeRecord();
        JsonObject o = new JsonObject();
        boolean newer = req.intParam("versioncode", 0) < StubServer.num(record, "versionCode", 0);
        o.addProperty("upgrade", newer);
        if (newer) {
            o.addProperty("version", StubServer.str(record, "version"));
            o.addProperty("readme", StubServer.str(record, "readme"));
            o.addProperty("md5", apkMd5);
            o.addProperty("url", server.base + "/up/files/" + StubServer.str(record, "apk_name"));
            o.addProperty("size", apk.length);
        }
        return Response.json(o);
    }

    private Response region(Request req) {
        JsonObject regions = settings.getAsJsonObject("region");
        JsonElement r = regions.get(req.remote);
        return Response.json(r != null ? r : regions.get("default"));
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static byte[] buildApk(JsonObject upgrade) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, JsonElement> e : upgrade.getAsJsonObject("apk_files").entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(e.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject ok(Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("err", 0);
        if (data instanceof JsonElement) {
            o.add("data", (JsonElement) data);
        } else if (data instanceof Boolean) {
            o.addProperty("data", (Boolean) data);
        } else {
            o.addProperty("data", String.valueOf(data));
        }
        return o;
    }

    private static JsonObject single(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof Number) {
            o.addProperty(key, (Number) value);
        } else if (value instanceof Boolean) {
            o.addProperty(key, (Boolean) value);
        } else {
            o.addProperty(key, String.valueOf(value));
        }
        return o;
    }
}
