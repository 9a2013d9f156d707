package com.alvilin.stubserver;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

/**
 * Stand-in for the app's servers (content API, search, home layout and splash, live TV channels
 * and EPG, music, WeChat API, cloud store, log upload, upgrade, plugin configs, online parameters,
 * server time, region lookup): one HTTP server on loopback, answering from the data files in
 * stubs/server/data. The app finds it through its own settings: the online parameters
 * (ParamsStore's paramters.xml: the asset, or the copy in the cache directory that pointApp
 * writes) and the server list (res/raw/connect), both naming 127.0.0.1:{@link #DEFAULT_PORT};
 * one test run at a time holds that port, the others wait for it.
 * Use from a test: {@code StubServer.start(); StubServer.pointApp(context);} then
 * {@code ParamsStore.loadParams(context)} (the app itself does that when it starts).
 * -Dstub.log=true prints each request and its status.
 */
public final class StubServer {

    /** The port that src/main/assets/paramters.xml and res/raw/connect name. */
    public static final int DEFAULT_PORT = 18770;

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static StubServer running;

    final String base;
    final int port;
    final File dataDir;
    private final HttpServer http;
    private final ContentRoutes content;
    private final ServiceRoutes services;

    private StubServer(HttpServer http, File dataDir) throws IOException {
        this.http = http;
        this.dataDir = dataDir;
        this.port = http.getAddress().getPort();
        this.base = "http://127.0.0.1:" + port;
        this.content = new ContentRoutes(this);
        this.services = new ServiceRoutes(this);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /**
     * Starts the server once per JVM, on DEFAULT_PORT; later calls, from any Robolectric sandbox,
     * return the same address (kept in the system property stub.base). While another test run
     * holds the port, it waits for it (up to -Dstub.wait seconds, 300 unless set), since the app's
     * own files name that port; after that it takes a free port, and only pointApp points the app
     * at it. Returns the base URL, "http://127.0.0.1:PORT".
     */
    public static String start() {
        synchronized (System.getProperties()) {
            String base = System.getProperty("stub.base");
            if (base != null) {
                return base;
            }
            try {
                File dir = findDataDir();
                InetAddress loopback = InetAddress.getLoopbackAddress();
                long deadline = System.currentTimeMillis() + Long.getLong("stub.wait", 300) * 1000;
                HttpServer server = null;
                boolean waiting = false;
                while (server == null) {
                    try {
                        server = HttpServer.create(new InetSocketAddress(loopback, DEFAULT_PORT), 0);
                    } catch (BindException e) {
                        if (System.currentTimeMillis() > deadline) {
                            System.out.println("[stub] port " + DEFAULT_PORT + " still taken; using a free port");
                            server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
                        } else {
                            if (!waiting) {
                                System.out.println("[stub] port " + DEFAULT_PORT + " is taken (another test run?); waiting");
                                waiting = true;
                            }
                            sleep(500);
                        }
                    }
                }
                running = new StubServer(server, dir);
                System.setProperty("stub.base", running.base);
                return running.base;
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Stops the server, when this sandbox started it. */
    public static void stop() {
        synchronized (System.getProperties()) {
            if (running != null) {
                running.http.stop(0);
                running = null;
                System.clearProperty("stub.base");
            }
        }
    }

    public static String baseUrl() {
        return System.getProperty("stub.base");
    }

    /**
     * Writes the online parameters naming this server into the app's cache directory
     * (context.getCacheDir()/paramters.xml), where ParamsStore reads them before its asset.
     */
    public static void pointApp(Context context) throws IOException {
        String params = parameters();
        File file = new File(context.getCacheDir(), "paramters.xml");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(params.getBytes(StandardCharsets.UTF_8));
        }
    }

    // The calls below go to the server over HTTP, so that they reach the one server of the JVM
    // from every sandbox (each has its own copy of this class).

    /** The online parameters (a JSON array of {name, value}) with this server's address. */
    public static String parameters() {
        return call("/config/api/parameters/custom");
    }

    /** Sets one online parameter (for example weixin_config with another push port) before pointApp. */
    public static void setParameter(String name, String value) {
        call("/stub/parameter?name=" + enc(name) + "&value=" + enc(value));
    }

    /** Sets one plugin config (clean_config.json, update_config.json); returns the one it replaces. */
    public static String setPluginConfig(String name, String json) {
        return call("/stub/plugin?name=" + enc(name) + "&value=" + enc(json));
    }

    // ---- the phone's side, for tests and the start command -------------------------------

    /** A phone enters the PIN that /my/api/getCode gave: the device is then bound to userName. */
    public static boolean pairAccount(String pin, String userName) {
        return data(call("/my/pair?code=" + enc(pin) + "&user=" + enc(userName)));
    }

    /** A WeChat user scans the device's QR code and binds with it. */
    public static boolean weixinBind(String deviceId, String openId) {
        return data(call("/wx/phone/bind?id=" + enc(deviceId) + "&openid=" + enc(openId)));
    }

    /** A bound WeChat user sends one of the photos of weixin.json to the device. */
    public static boolean weixinPhoto(String deviceId, String openId, String mediaId) {
        return data(call("/wx/phone/photo?id=" + enc(deviceId) + "&openid=" + enc(openId) + "&mediaid=" + enc(mediaId)));
    }

    /** The log files uploaded so far: one map per upload with its form fields and "file_size". */
    public static List<Map<String, String>> uploadedLogs() {
        return GSON.fromJson(call("/stub/logs"), new TypeToken<List<Map<String, String>>>() { }.getType());
    }

    /** The elements the cloud store keeps for one device and item (a JSON array). */
    public static String cloudItems(String deviceId, String item) {
        return call("/stub/cloud?id=" + enc(deviceId) + "&item=" + enc(item));
    }

    private static String call(String path) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(start() + path).openConnection();
            try (InputStream in = conn.getInputStream()) {
                return new String(readAll(in), StandardCharsets.UTF_8);
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server did not answer " + path, e);
        }
    }

    private static boolean data(String json) {
        return JsonParser.parseString(json).getAsJsonObject().get("data").getAsBoolean();
    }

    private static String enc(String value) {
        return java.net.URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    // ---- HTTP ------------------------------------------------------------------------------

    static final class Request {
        String method;
        String path;
        final Map<String, List<String>> query = new LinkedHashMap<>();
        Map<String, List<String>> headers;
        byte[] body;
        String remote;

        String param(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        int intParam(String name, int def) {
            try {
                return Integer.parseInt(param(name).trim());
            } catch (Exception e) {
                return def;
            }
        }

        String header(String name) {
            for (Map.Entry<String, List<String>> h : headers.entrySet()) {
                if (h.getKey() != null && h.getKey().equalsIgnoreCase(name) && !h.getValue().isEmpty()) {
                    return h.getValue().get(0);
                }
            }
            return null;
        }

        String bodyText() {
            return body == null ? "" : new String(body, StandardCharsets.UTF_8);
        }
    }

    static final class Response {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        long lastModified;
        String etag;
        boolean ranged;

        static Response json(Object value) {
            Response r = new Response();
            r.body = GSON.toJson(value).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Response text(String text, String type) {
            Response r = new Response();
            r.type = type;
            r.body = text.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Response bytes(byte[] data, String type) {
            Response r = new Response();
            r.type = type;
            r.body = data;
            r.ranged = true;
            return r;
        }

        static Response status(int code) {
            Response r = new Response();
            r.status = code;
            return r;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Request req = new Request();
            req.method = exchange.getRequestMethod();
            req.path = exchange.getRequestURI().getRawPath();
            req.path = URLDecoder.decode(req.path, "UTF-8");
            parseQuery(exchange.getRequestURI().getRawQuery(), req.query);
            req.headers = exchange.getRequestHeaders();
            req.body = readAll(exchange.getRequestBody());
            req.remote = exchange.getRemoteAddress().getAddress().getHostAddress();
            String type = req.header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(req.bodyText(), req.query);
            }
            Response res = services.route(req);
            if (res == null) {
                res = content.route(req);
            }
            if (res == null) {
                res = Response.status(404);
            }
            send(exchange, req, res);
            if (Boolean.getBoolean("stub.log")) {
                System.out.println("[stub] " + req.method + " " + exchange.getRequestURI() + " -> " + exchange.getResponseCode());
            }
        } catch (Throwable t) {
            t.printStackTrace();
            byte[] msg = String.valueOf(t).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, msg.length);
            exchange.getResponseBody().write(msg);
        } finally {
            exchange.close();
        }
    }

    /** ETag (sent back as "ETag" or "If-None-Match") and If-Modified-Since give 304; Range gives 206. */
    private void send(HttpExchange exchange, Request req, Response res) throws IOException {
        if (res.status == 200 && "GET".equals(req.method)) {
            String etag = res.etag != null ? res.etag : crc(res.body);
            exchange.getResponseHeaders().set("ETag", etag);
            if (res.lastModified > 0) {
                exchange.getResponseHeaders().set("Last-Modified", httpDate(res.lastModified));
            }
            if (etag.equals(unquote(req.header("If-None-Match"))) || etag.equals(unquote(req.header("ETag")))
                    || notModifiedSince(req.header("If-Modified-Since"), res.lastModified)) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", res.type);
        byte[] body = res.body;
        int status = res.status;
        String range = req.header("Range");
        if (res.ranged) {
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (range != null && range.startsWith("bytes=")) {
                String[] parts = range.substring(6).split("-", 2);
                int from = parts[0].isEmpty() ? 0 : Integer.parseInt(parts[0].trim());
                int to = parts.length > 1 && !parts[1].trim().isEmpty()
                        ? Math.min(Integer.parseInt(parts[1].trim()), body.length - 1) : body.length - 1;
                if (from >= body.length) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                byte[] part = new byte[to - from + 1];
                System.arraycopy(body, from, part, 0, part.length);
                body = part;
                status = 206;
            }
        }
        if ("HEAD".equals(req.method)) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** Reads a data file; JSON files may open with // comment lines. "{base}" and "{port}" are filled in. */
    String dataText(String name) {
        try {
            String text = new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
            return text.replace("{base}", base).replace("{port}", String.valueOf(port));
        } catch (IOException e) {
            throw new IllegalStateException("missing stand-in data file " + name, e);
        }
    }

    JsonObject dataJson(String name) {
        return JsonParser.parseString(dataText(name)).getAsJsonObject();
    }

    JsonArray dataArray(String name) {
        return JsonParser.parseString(dataText(name)).getAsJsonArray();
    }

    long dataTime(String name) {
        return new File(dataDir, name).lastModified() / 1000 * 1000;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static int num(JsonObject o, String key, int def) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsInt();
    }

    static List<String> strings(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        JsonElement e = o.get(key);
        if (e != null && e.isJsonArray()) {
            for (JsonElement v : e.getAsJsonArray()) {
                list.add(v.getAsString());
            }
        } else if (e != null && !e.isJsonNull()) {
            list.add(e.getAsString());
        }
        return list;
    }

    static String crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return String.valueOf(crc.getValue());
    }

    static String httpDate(long time) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(time));
    }

    private static boolean notModifiedSince(String since, long lastModified) {
        if (since == null || lastModified <= 0) {
            return false;
        }
        try {
            SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            return f.parse(since.trim()).getTime() >= lastModified;
        } catch (Exception e) {
            return false;
        }
    }

    private static String unquote(String value) {
        return value == null ? null : value.trim().replace("\"", "");
    }

    static void parseQuery(String raw, Map<String, List<String>> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                into.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            } catch (Exception e) {
                // a malformed pair is skipped, as a lenient server would
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static File findDataDir() {
        String configured = System.getProperty("stub.data");
        if (configured != null) {
            return new File(configured);
        }
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (dir != null) {
            File data = new File(dir, "stubs/server/data");
            if (data.isDirectory()) {
                return data;
            }
            dir = dir.getParentFile();
        }
        throw new IllegalStateException("stubs/server/data not found from " + System.getProperty("user.dir"));
    }
}
