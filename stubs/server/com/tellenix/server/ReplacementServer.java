/*
 * A small working replacement of the app's own server, which can't be had here. It answers the
 * calls that the app makes (URL list, version check, domain list, calendar act, image download)
 * from the data in stubs/server/data.json, on 127.0.0.1 only. Tests and the start run it.
 */
package com.tellenix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public class ReplacementServer {
    public static final int PORT = 18080;
    public static final String BASE = "http://127.0.0.1:" + PORT;

    private static final Path DIR = Paths.get("stubs", "server");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    private final JSONObject data;
    private HttpServer server;

    public ReplacementServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(DIR.resolve("data.json")), StandardCharsets.UTF_8));
    }

    public ReplacementServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The latest published version code that the version check reports. */
    public void setVersion(int version) throws Exception {
        data.put("version", version);
    }

    /** Adds or replaces a user's entry for one day (yyyyMMdd) in the data. */
    public void putDay(String userHash, String date, JSONObject day) throws Exception {
        JSONObject users = data.getJSONObject("users");
        if (!users.has(userHash)) users.put(userHash, new JSONObject());
        users.getJSONObject(userHash).put(date, day);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            switch (path) {
                case "/act/url_list.php":
                    JSONObject urls = withAddresses(new JSONObject(), data.getJSONObject("url_list"));
                    send(ex, 200, "application/json", urls.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                case "/act/android_version.php":
                    JSONObject version = new JSONObject().put("version", data.getInt("version")).put("url", data.getString("store_url"));
                    send(ex, 200, "application/json", version.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                case "/act/domain_list.php":
                    JSONArray list = new JSONArray().put(new JSONObject().put("domain", "127.0.0.1"));
                    JSONArray domains = data.getJSONArray("domains");
                    for (int i = 0; i < domains.length(); i++) list.put(new JSONObject().put("domain", domains.getString(i)));
                    send(ex, 200, "application/json", new JSONObject().put("domain_list", list).toString().getBytes(StandardCharsets.UTF_8));
                    return;
                case "/act/calendar.php":
                    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    send(ex, 200, "application/json", calendar(body).toString().getBytes(StandardCharsets.UTF_8));
                    return;
                case "/sp/unimemo/image.php":
                    String query = ex.getRequestURI().getQuery();
                    JSONObject images = data.getJSONObject("images");
                    for (String pair : query == null ? new String[0] : query.split("&")) {
                        String[] kv = pair.split("=", 2);
                        if (kv[0].equals("fn") && kv.length == 2 && images.has(kv[1])) {
                            send(ex, 200, images.getString(kv[1]), Files.readAllBytes(DIR.resolve(kv[1])));
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Puts each of the data's paths into the reply as an address on this server. */
    private static JSONObject withAddresses(JSONObject reply, JSONObject paths) throws Exception {
        for (Iterator<String> keys = paths.keys(); keys.hasNext(); ) {
            String key = keys.next();
            reply.put(key, BASE + paths.getString(key));
        }
        return reply;
    }

    private static JSONObject error(int status, String message) throws Exception {
        return new JSONObject().put("return_code", 2).put("message", message).put("system_status_code", status);
    }

    /** The calendar act: body data=<json>&hash=<md5 of the json and the epoch ms of its time>. */
    JSONObject calendar(String body) throws Exception {
        int split = body.lastIndexOf("&hash=");
        if (!body.startsWith("data=") || split < 0) return error(400, "bad request");
        String json = body.substring(5, split);
        JSONObject request = new JSONObject(json);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.JAPAN);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        long millis = format.parse(request.getString("time")).getTime();
        byte[] digest = MessageDigest.getInstance("MD5").digest((json + millis).getBytes(StandardCharsets.UTF_8));
        if (!String.format("%032x", new BigInteger(1, digest)).equals(body.substring(split + 6))) {
            return error(401, "hash mismatch");
        }
        String act = request.optString("act");
        if (act.equals("init")) {
            JSONObject reply = new JSONObject().put("return_code", 1).put("machine", data.getJSONArray("machines"));
            return withAddresses(reply, data.getJSONObject("calendar_pages"));
        }
        if (act.equals("get_data")) {
            LocalDate day = LocalDate.parse(request.getString("target_from") + "01", DAY);
            LocalDate end = LocalDate.parse(request.getString("target_to") + "01", DAY).plusMonths(1);
            JSONObject user = data.getJSONObject("users").optJSONObject(request.getString("user_hash"));
            JSONArray days = new JSONArray();
            for (; day.isBefore(end); day = day.plusDays(1)) {
                days.put(day(day, user == null ? null : user.optJSONObject(day.format(DAY))));
            }
            return new JSONObject().put("return_code", 1).put("data", days);
        }
        return error(404, "unknown act");
    }

    private JSONObject day(LocalDate date, JSONObject entry) throws Exception {
        String key = date.format(DAY);
        JSONObject e = entry == null ? new JSONObject() : entry;
        JSONArray machines = e.optJSONArray("qr_machine");
        JSONArray balances = e.optJSONArray("balance");
        JSONObject balance = new JSONObject();
        for (int i = 0; balances != null && i < balances.length(); i++) balance.put("" + (i + 1), balances.get(i));
        return new JSONObject()
                .put("balance_date", key)
                .put("daynumber", date.getDayOfWeek().getValue() % 7)
                .put("holiday_name", data.getJSONObject("holidays").optString(key.substring(4), ""))
                .put("access_flag", e.optInt("access_flag", 0))
                .put("qr_flag", machines != null && machines.length() > 0 ? 1 : 0)
                .put("qr_machine", machines == null ? new JSONArray() : machines)
                .put("login_continue", e.optInt("login_continue", 0))
                .put("news_title", e.optString("news_title", data.getJSONObject("news").optString(key, "")))
                .put("balance_flag", balance.length() > 0 ? 1 : 0)
                .put("balance", balance);
    }
}
