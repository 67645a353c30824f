// Stand-in for the app's backends (subscriber API, app settings, billing quota, call rating, the
// group-call room service and the image server), which can't be had here. An HTTP server on a
// loopback port with in-memory data seeded from subscribers.json; it routes by path alone, since
// AppController.rewriteUrl sends every host's requests to it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {

    private final HttpServer http;
    private final List<JSONObject> subscribers = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, List<String>> rooms = new LinkedHashMap<>();
    private final AtomicInteger nextRoom = new AtomicInteger(1);
    /** What the app sent that only the server keeps: ratings and device records. */
    public final List<JSONObject> ratings = new ArrayList<>();
    public final Map<String, JSONObject> devices = new HashMap<>();
    public final List<String> requests = new ArrayList<>();

    public StandInServer(String dataFile) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        JSONArray list = data.getJSONArray("subscribers");
        for (int i = 0; i < list.length(); i++) {
            JSONObject s = list.getJSONObject(i);
            s.put("last_access", "0");
            subscribers.add(s);
        }
        images.put("splash.png", solidPng(0x00838F));
        images.put("keypad.png", solidPng(0x1E88E5));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        requests.add(ex.getRequestMethod() + " " + path);
        try {
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.startsWith("/img_fcall/") || path.startsWith("/avatars/") || path.startsWith("/images/")) {
                byte[] image = images.get(URLDecoder.decode(name, "UTF-8"));
                send(ex, image == null ? 404 : 200, "image/png", image == null ? new byte[0] : image);
            } else if (name.equals("upload-avatar")) {
                Matcher m = Pattern.compile("filename=\"([^\"]+)\"").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Disposition")));
                if (!m.find() || body.length == 0) {
                    json(ex, error(400, "no file"));
                } else {
                    images.put(m.group(1), body);
                    json(ex, new JSONObject().put("code", 200).put("result", m.group(1)));
                }
            } else if (name.equals("mk_r")) {
                String room = "room" + nextRoom.getAndIncrement();
                rooms.put(room, new ArrayList<String>());
                send(ex, 200, "text/plain", room.getBytes(StandardCharsets.UTF_8));
            } else if (name.equals("call_to")) {
                send(ex, 200, "text/plain", callTo(query.get("room"), query.get("call_to")).getBytes(StandardCharsets.UTF_8));
            } else {
                JSONObject in = body.length > 0 ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
                json(ex, api(name, query, in, ex.getRequestHeaders().getFirst("User-Login")));
            }
        } catch (JSONException e) {
            json(ex, error(400, "bad request: " + e.getMessage()));
        }
    }

    private JSONObject api(String name, Map<String, String> q, JSONObject in, String userLogin) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        switch (name) {
            case "get-setting":
                return new JSONObject().put("code", 200).put("bg_url", baseUrl() + "/images/keypad.png")
                        .put("laucher_url", baseUrl() + "/images/splash.png").put("h_android", baseUrl() + "/images/header.png")
                        .put("last_updated", "1");
            case "get-contact": {
                JSONObject s = find(q.get("username"));
                if (s == null) return error(404, "Subscriber not found");
                return new JSONObject().put("code", 200).put("result", new JSONObject()
                        .put("company", s.getString("company")).put("department", s.getString("department"))
                        .put("full_name", s.getString("full_name")).put("email", s.getString("email"))
                        .put("number_registered", s.getString("number")).put("ip_phone", s.getString("ip_phone"))
                        .put("mobile", s.getString("mobile")).put("icon_avatar", s.getString("email") + ".png.png")
                        .put("MANV", s.getString("MANV")).put("last_access", s.getString("last_access"))
                        .put("time_now", now).put("birthday", s.getString("birthday")));
            }
            case "search":
            case "search-by-name": {
                String key = q.containsKey("key") ? q.get("key") : q.get("name");
                JSONArray result = new JSONArray();
                for (JSONObject s : subscribers) {
                    if (matches(s, key)) result.put(listEntry(s));
                }
                if (name.equals("search-by-name")) {
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject e = result.getJSONObject(i);
                        e.put("email_address", e.remove("email"));
                    }
                }
                return new JSONObject().put("code", 200).put("time_now", now).put("result", result);
            }
            case "get-list": {
                String dept = q.get("dept");
                JSONArray result = new JSONArray();
                for (JSONObject s : subscribers) {
                    if (dept == null || dept.isEmpty() || s.getString("department").equalsIgnoreCase(dept)) result.put(listEntry(s));
                }
                return new JSONObject().put("code", 200).put("time_now", now).put("result", result);
            }
            case "get-favorists": {
                JSONObject s = find(q.get("username"));
                if (s == null) return error(404, "Subscriber not found");
                JSONArray result = new JSONArray();
                JSONArray favourites = s.getJSONArray("favourites");
                for (int i = 0; i < favourites.length(); i++) {
                    JSONObject f = find(favourites.getString(i));
                    if (f != null) result.put(new JSONObject().put("email_address", f.getString("email"))
                            .put("username", f.getString("number")).put("ip_phone", f.getString("ip_phone")));
                }
                return new JSONObject().put("code", 200).put("result", result);
            }
            case "update-mobile": {
                JSONObject s = find(in.optString("username"));
                if (s == null) return error(404, "Subscriber not found");
                String mobile = in.optString("mobile");
                if (!mobile.matches("0[0-9]{9,10}")) return error(400, "Invalid mobile number");
                for (JSONObject other : subscribers) {
                    if (other != s && other.getString("mobile").equals(mobile)) return error(409, "Mobile number in use");
                }
                s.put("mobile", mobile);
                // A field sent empty keeps what is stored.
                if (!in.optString("birthday").isEmpty()) s.put("birthday", in.getString("birthday"));
                return new JSONObject().put("code", 200);
            }
            case "update-userprofile": {
                JSONObject s = find(userLogin);
                if (s == null) return error(404, "Subscriber not found");
                if (!images.containsKey(in.optString("avatar"))) return error(400, "Avatar not uploaded");
                s.put("avatar", in.getString("avatar"));
                return new JSONObject().put("code", 200);
            }
            case "change-password": {
                JSONObject s = find(in.optString("username"));
                if (s == null) return error(404, "Subscriber not found");
                if (!s.getString("password").equals(in.optString("old_passwd"))) return error(401, "Old password is wrong");
                s.put("password", in.getString("new_passwd"));
                return new JSONObject().put("code", 200);
            }
            case "reset-passwd-new": {
                JSONObject s = find(in.optString("user_email"));
                if (s == null) return error(404, "Account not found");
                return new JSONObject().put("code", 200).put("result",
                        new JSONObject().put("mesg", "A new password was sent to " + s.getString("email")));
            }
            case "get-miss-call": {
                JSONObject s = find(q.get("username"));
                if (s == null) return error(404, "Subscriber not found");
                JSONArray result = new JSONArray();
                JSONArray missed = s.getJSONArray("missed_calls");
                // Newest first.
                for (int i = missed.length() - 1; i >= 0; i--) {
                    JSONObject from = find(missed.getJSONObject(i).getString("from"));
                    result.put(new JSONObject().put("time", missed.getJSONObject(i).getString("time"))
                            .put("username", from.getString("number")).put("email", from.getString("email")));
                }
                // Each missed call is reported once.
                s.put("missed_calls", new JSONArray());
                return new JSONObject().put("code", 200).put("result", result);
            }
            case "update-device-info": {
                JSONObject s = find(userLogin);
                if (s == null) return error(404, "Subscriber not found");
                s.put("last_access", String.valueOf(now));
                devices.put(s.getString("number"), in);
                return new JSONObject().put("code", 200).put("msg", "ok");
            }
            case "get-quota": {
                JSONObject s = find(q.get("username"));
                if (s == null) return error(404, "Subscriber not found");
                return new JSONObject().put("code", 200).put("result",
                        new JSONObject().put("Quota", s.getString("quota")).put("QuotaNow", s.getString("quota_now")));
            }
            case "new": {
                if (find(in.optString("username")) == null) return error(404, "Subscriber not found");
                ratings.add(in);
                return new JSONObject().put("code", 200);
            }
            default:
                return error(404, "Unknown request " + name);
        }
    }

    /** A subscriber by number, email, the email's name part or IP phone. */
    public synchronized JSONObject find(String id) throws JSONException {
        if (id == null || id.isEmpty()) return null;
        for (JSONObject s : subscribers) {
            String email = s.getString("email");
            if (id.equals(s.getString("number")) || id.equalsIgnoreCase(email) || id.equals(s.getString("ip_phone"))
                    || id.equalsIgnoreCase(email.substring(0, email.indexOf('@')))) return s;
        }
        return null;
    }

    private static boolean matches(JSONObject s, String key) throws JSONException {
        if (key == null || key.trim().isEmpty()) return false;
        for (String word : key.toLowerCase().trim().split("\\s+")) {
            String email = s.getString("email");
            String all = (s.getString("full_name") + " " + email.substring(0, email.indexOf('@')) + " " + s.getString("number")).toLowerCase();
            if (!all.contains(word)) return false;
        }
        return true;
    }

    private static JSONObject listEntry(JSONObject s) throws JSONException {
        return new JSONObject().put("email", s.getString("email")).put("number_registered", s.getString("number"))
                .put("ip_phone", s.getString("ip_phone")).put("last_access", s.getString("last_access"));
    }

    private String callTo(String room, String numbers) throws JSONException {
        List<String> members = rooms.get(room);
        if (members == null || numbers == null || numbers.isEmpty()) return "0";
        for (String number : numbers.split("_")) {
            if (find(number) == null) return "0";
            members.add(number);
        }
        return "1";
    }

    private static JSONObject error(int code, String msg) {
        try {
            return new JSONObject().put("code", code).put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, JSONObject reply) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** An 8x8 PNG of one colour. */
    private static byte[] solidPng(int rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 8; y++) {
            raw.write(0);
            for (int x = 0; x < 8; x++) {
                raw.write(rgb >> 16 & 0xff);
                raw.write(rgb >> 8 & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(0x89);
        png.write("PNG\r\n\u001a\n".getBytes(StandardCharsets.ISO_8859_1), 0, 7);
        chunk(png, "IHDR", new byte[]{0, 0, 0, 8, 0, 0, 0, 8, 8, 2, 0, 0, 0});
        java.util.zip.Deflater deflater = new java.util.zip.Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buf = new byte[1024];
        int len = deflater.deflate(buf);
        chunk(png, "IDAT", java.util.Arrays.copyOf(buf, len));
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        crc.update(t);
        crc.update(data);
        writeInt(out, data.length);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16 & 0xff);
        out.write(v >>> 8 & 0xff);
        out.write(v & 0xff);
    }
}
