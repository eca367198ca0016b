/*
 * A stand-in for the department's web service, which can't be had here: the calls the app makes
 * under doa_webservices, the photo upload at doa_uploadfile, and the photos whose URLs it hands
 * out. News, plants, plant warnings, tambons and any reports that the officers have answered come
 * from a data file; members, confirmation codes, new reports and uploaded photos are kept in
 * memory while it runs. Start: see the README.
 */
package doastub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoaWebService {
    static final String BASE = "http://127.0.0.1:8082";

    public final JSONObject data;
    private final File dataDir;
    private final HttpServer server;
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, JSONObject> members = new HashMap<>();
    public final Map<String, TreeMap<Integer, byte[]>> uploads = new HashMap<>();
    private final Random random = new Random();

    public DoaWebService(File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        dataDir = dataFile.getAbsoluteFile().getParentFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8082), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new DoaWebService(new File(args.length > 0 ? args[0] : "stubs/data.json"));
        System.out.println("DOA web service stand-in on " + BASE + "/webservices/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        try {
            if (path[0].equals("photos") || path[0].equals("uploads")) {
                byte[] photo = path[0].equals("photos")
                        ? Files.readAllBytes(new File(dataDir, "photos/" + path[1]).toPath())
                        : uploads.get(path[1]).get(Integer.parseInt(path[2]));
                // not image/*: on the JVM, URLConnection.getContent() of an image answer is an
                // image producer, where the app, as on a device, reads an InputStream
                send(exchange, 200, "application/octet-stream", photo);
            } else if (path[0].equals("public")) {
                answer(exchange, upload(exchange));
            } else {
                String query = exchange.getRequestURI().getRawQuery();
                JSONObject json = query == null || !query.startsWith("json=") ? null
                        : new JSONObject(URLDecoder.decode(query.substring(5), "UTF-8"));
                answer(exchange, call(path[1], path, json));
            }
        } catch (Exception e) {
            send(exchange, 404, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject call(String name, String[] path, JSONObject json) throws JSONException {
        switch (name) {
            case "doa_news":
                return list(withPhotoUrls(data.getJSONArray("news")));
            case "doa_news_detail":
                return list(withPhotoUrls(where("news", "wn_id", path[2])));
            case "get_token_confirm":
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(path[2], code);
                System.out.println("confirmation code for " + path[2] + ": " + code);
                return status(1);
            case "register_mobile":
                if (!json.optString("mr_confirm_id").equals(codes.get(json.optString("mr_token")))) {
                    return status(0);
                }
                members.put(json.getString("mr_token"), json);
                return status(1);
            case "check_mobile_register":
                JSONObject member = members.get(path[2]);
                return member == null ? status(0) : status(1).put("data", new JSONArray().put(member));
            case "get_plant":
                return list(data.getJSONArray("plants"));
            case "get_tambon_latlng":
                double lng = Double.parseDouble(path[2]), lat = Double.parseDouble(path[3]);
                for (JSONObject tambon : rows("tambons")) {
                    JSONArray area = tambon.getJSONArray("area"); // min long, min lat, max long, max lat
                    if (lng >= area.getDouble(0) && lat >= area.getDouble(1) && lng <= area.getDouble(2) && lat <= area.getDouble(3)) {
                        return status(1).put("data", new JSONArray().put(tambon));
                    }
                }
                return status(0);
            case "set_notify_data":
                return status(1).put("data", new JSONObject().put("gid", addReport(json)));
            case "get_notify_unread":
                return list(where("reports", "mr_token", path[2]));
            case "get_notify_detail":
                return list(where("reports", "gid", path[2]));
            case "get_notify_detail_photo":
                JSONArray photos = new JSONArray();
                for (Integer imgNo : uploads.getOrDefault(path[2], new TreeMap<>()).keySet()) {
                    photos.put(new JSONObject().put("photo_url", BASE + "/uploads/" + path[2] + "/" + imgNo));
                }
                return list(photos);
            case "set_notify_read":
                JSONObject report = find("reports", "gid", path[2]);
                if (report == null || !report.getString("mr_token").equals(path[3])) {
                    return status(0);
                }
                report.put("pi_read", "Y");
                return status(1);
            case "get_plant_data_warning":
                return list(data.getJSONArray("warnings"));
            case "get_plant_data_warning_detail":
                return list(where("warnings", "pda_id", path[2]));
            default:
                throw new JSONException("no call " + name);
        }
    }

    private String addReport(JSONObject report) throws JSONException {
        int gid = 0;
        for (JSONObject row : rows("reports")) {
            gid = Math.max(gid, row.getInt("gid"));
        }
        String pId = report.getString("p_id");
        report.put("gid", String.valueOf(gid + 1))
                .put("pi_date", LocalDate.now().toString())
                .put("p_name", pId.equals("0") ? "อื่นๆ" : find("plants", "p_id", pId).getString("p_name"))
                .put("district", name("dist_id", report.getString("dist_id"), "name_t"))
                .put("amphoe", name("amp_id", report.getString("amp_id"), "amp_name"))
                .put("province", name("prov_id", report.getString("prov_id"), "prov_name"))
                .put("pi_checker_result", JSONObject.NULL)
                .put("pi_read", "N");
        data.getJSONArray("reports").put(report);
        return report.getString("gid");
    }

    /** The multipart upload: parts gid, img_no and filUpload. */
    private JSONObject upload(HttpExchange exchange) throws IOException, JSONException {
        Matcher boundary = Pattern.compile("boundary=(.+)").matcher(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> parts = new HashMap<>();
        if (boundary.find()) {
            // ISO-8859-1 keeps every byte as one char, so the file part comes back unchanged
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (split >= 0 && name.find() && name.start() < split) {
                    parts.put(name.group(1), part.substring(split + 4, part.lastIndexOf("\r\n")));
                }
            }
        }
        for (String need : new String[]{"gid", "img_no", "filUpload"}) {
            if (!parts.containsKey(need)) {
                return new JSONObject().put("StatusID", "0").put("Error", "No " + need + ".");
            }
        }
        uploads.computeIfAbsent(parts.get("gid"), k -> new TreeMap<>())
                .put(Integer.parseInt(parts.get("img_no").trim()), parts.get("filUpload").getBytes(StandardCharsets.ISO_8859_1));
        return new JSONObject().put("StatusID", "1").put("Error", "Completed.");
    }

    private static JSONArray withPhotoUrls(JSONArray news) throws JSONException {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < news.length(); i++) {
            JSONObject row = news.getJSONObject(i);
            rows.put(new JSONObject(row.toString()).put("wn_photo", BASE + "/photos/" + row.getString("wn_photo")));
        }
        return rows;
    }

    private String name(String idKey, String id, String nameKey) throws JSONException {
        JSONObject tambon = find("tambons", idKey, id);
        return tambon == null ? "null" : tambon.getString(nameKey);
    }

    private JSONObject find(String table, String key, String value) throws JSONException {
        JSONArray rows = where(table, key, value);
        return rows.length() == 0 ? null : rows.getJSONObject(0);
    }

    private JSONArray where(String table, String key, String value) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject row : rows(table)) {
            if (row.getString(key).equals(value)) {
                rows.put(row);
            }
        }
        return rows;
    }

    private JSONObject[] rows(String table) throws JSONException {
        JSONArray array = data.getJSONArray(table);
        JSONObject[] rows = new JSONObject[array.length()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = array.getJSONObject(i);
        }
        return rows;
    }

    private static JSONObject list(JSONArray rows) throws JSONException {
        return new JSONObject().put("arrayJSON", rows);
    }

    private static JSONObject status(int status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    private static void answer(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
