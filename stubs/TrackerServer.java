/*
 * Stand-in for the tracker server (setting GPSTracker_HTTP) and the pictures server (setting ServerPictures):
 * one index.php on this machine. Not part of the app.
 * Tracker side (key=<secret_key.txt> when that file is in its folder, else any key):
 *   edit_trackers=add (POST {"device","trackers":[{"id","uuid","date","lat","lng",...}]}) stores the points per device,
 *     one per uuid, and answers {"status":true,"uuids":[...]}, or "ids" (the posted ids) when answerIds is set, as
 *     older servers do;
 *   get_info=devices: the devices of devices.json ([{"name","device","icon"}]) and every device that has sent points;
 *   get_info=coordinates (device, firstdate, lastdate, type, gps_only) and last_coordinates (firstdate, more_info):
 *     the stored points, the latter the newest point of each device;
 *   get_info=google_maps_api_key: the key kept in google_maps_api_key.txt; get_info=version: the server check.
 * Pictures side (KEY=<pictures_key.txt> when that file is there): list, guid=<uuid> (the files whose names start with
 * it), count and view=<name>, from the pictures/ subfolder.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TrackerServer extends StubServer {
    /** Acknowledge an upload by the posted ids instead of the uuids. */
    public volatile boolean answerIds;
    private final Map<String, JSONObject> points = new LinkedHashMap<>(); // device + uuid -> point
    public final File pictures;

    public TrackerServer(File folder) throws IOException {
        super(folder);
        pictures = new File(folder, "pictures");
        pictures.mkdirs();
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                replyJson(ex, 500, "{\"status\":false,\"error\":" + JSONObject.quote(e.toString()) + "}");
            }
        });
    }

    /** The points stored for a device, oldest first. */
    public synchronized List<JSONObject> stored(String device) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject point : points.values())
            if (point.optString("device").equals(device)) list.add(point);
        return list;
    }

    private String setting(String name) throws IOException {
        File file = new File(folder, name);
        return file.exists() ? Files.readString(file.toPath()).trim() : "";
    }

    private void handle(HttpExchange ex) throws Exception {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        if ("HEAD".equals(ex.getRequestMethod()) || q.isEmpty()) {
            replyJson(ex, 200, "{\"status\":true}");
        } else if (q.containsKey("list") || q.containsKey("guid") || q.containsKey("view") || q.containsKey("count")) {
            handlePictures(ex, q);
        } else if (!setting("secret_key.txt").isEmpty() && !setting("secret_key.txt").equals(q.get("key"))) {
            replyJson(ex, 200, "{\"status\":false,\"error\":\"Wrong key\"}");
        } else if ("add".equals(q.get("edit_trackers"))) {
            replyJson(ex, 200, upload(new JSONObject(new String(readBody(ex), StandardCharsets.UTF_8))).toString());
        } else {
            replyJson(ex, 200, info(q).toString());
        }
    }

    private synchronized JSONObject upload(JSONObject request) throws JSONException {
        String device = request.getString("device");
        JSONArray trackers = request.getJSONArray("trackers"), acknowledged = new JSONArray();
        for (int i = 0; i < trackers.length(); i++) {
            JSONObject point = trackers.getJSONObject(i);
            point.put("device", device);
            points.put(device + "/" + point.getString("uuid"), point);
            acknowledged.put(answerIds ? point.get("id") : point.get("uuid"));
        }
        return new JSONObject().put("status", true).put(answerIds ? "ids" : "uuids", acknowledged);
    }

    private synchronized JSONObject info(Map<String, String> q) throws Exception {
        JSONObject answer = new JSONObject().put("status", true);
        switch (q.getOrDefault("get_info", "")) {
            case "version":
                return answer.put("version", "1");
            case "google_maps_api_key":
                String key = setting("google_maps_api_key.txt");
                return key.isEmpty() ? new JSONObject().put("status", false).put("error", "No Google Maps key on the server")
                        : answer.put("key", key);
            case "devices":
                return answer.put("devices", devices());
            case "coordinates":
            case "last_coordinates":
                boolean last = q.get("get_info").startsWith("last");
                Map<String, JSONObject> found = new LinkedHashMap<>();
                for (JSONObject point : points.values()) {
                    String date = point.optString("date");
                    if ((!last && !point.optString("device").equals(q.get("device")))
                            || date.compareTo(q.getOrDefault("firstdate", "")) < 0
                            || (q.containsKey("lastdate") && date.compareTo(q.get("lastdate")) > 0)
                            || (q.containsKey("type") && !point.optString("type").equals(q.get("type")))
                            || ("1".equals(q.get("gps_only")) && !point.optBoolean("is_gps")))
                        continue;
                    String slot = last ? point.optString("device") : point.optString("uuid");
                    if (found.containsKey(slot) && found.get(slot).optString("date").compareTo(date) > 0) continue;
                    JSONObject out = new JSONObject().put("date", date).put("lat", point.getDouble("lat"))
                            .put("lng", point.getDouble("lng")).put("is_gps", point.optBoolean("is_gps"))
                            .put("type", point.optString("type")).put("info", point.optString("info"))
                            .put("device", point.optString("device"));
                    if ("1".equals(q.get("more_info"))) out.put("name", deviceName(point.optString("device")));
                    found.put(slot, out);
                }
                return answer.put("trackers", new JSONArray(found.values()));
            default:
                return new JSONObject().put("status", false).put("error", "Unknown request");
        }
    }

    private JSONArray devices() throws Exception {
        String text = setting("devices.json");
        JSONArray devices = new JSONArray(text.isEmpty() ? "[]" : text);
        List<String> known = new ArrayList<>();
        for (int i = 0; i < devices.length(); i++) known.add(devices.getJSONObject(i).getString("device"));
        for (JSONObject point : points.values()) {
            String device = point.optString("device");
            if (!known.contains(device)) {
                known.add(device);
                devices.put(new JSONObject().put("name", device).put("device", device));
            }
        }
        return devices;
    }

    private String deviceName(String device) throws Exception {
        JSONArray devices = devices();
        for (int i = 0; i < devices.length(); i++)
            if (devices.getJSONObject(i).getString("device").equals(device)) return devices.getJSONObject(i).getString("name");
        return device;
    }

    private void handlePictures(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!setting("pictures_key.txt").isEmpty() && !setting("pictures_key.txt").equals(q.get("KEY"))) {
            replyJson(ex, 200, "{\"result\":false,\"error\":\"Wrong key\"}");
            return;
        }
        if (q.containsKey("view")) {
            File file = new File(pictures, new File(q.get("view")).getName());
            if (!file.isFile()) {
                reply(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            reply(ex, 200, file.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(file.toPath()));
            return;
        }
        String[] names = pictures.list();
        names = names == null ? new String[0] : names;
        Arrays.sort(names);
        String guid = q.getOrDefault("guid", "");
        JSONArray files = new JSONArray();
        for (String name : names)
            if (name.startsWith(guid)) files.put(name);
        replyJson(ex, 200, q.containsKey("count") ? "{\"result\":true,\"count\":" + files.length() + "}"
                : "{\"result\":true,\"files\":" + files + "}");
    }
}
