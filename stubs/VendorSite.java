/*
 * Stand-in for the vendor's site (AppUtils.getSiteUrl / getSecureSiteUrl). The licence server is not rebuilt:
 * api/get_key.php and api/requests.php always refuse (requests.php keeps what it was sent). api/get_news.php answers
 * the news kept in news.json in its folder (nothing to tell when there is none); api/stat.php, api/crash.php and
 * api/debug.php store what they get, one file per request, and confirm the logs a post carries by their uuids.
 * Not part of the app.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class VendorSite extends StubServer {
    public VendorSite(File folder) throws IOException {
        super(folder);
        server.createContext("/", ex -> replyJson(ex, 200, "{\"status\":true}"));
        server.createContext("/api/get_key.php", ex -> replyJson(ex, 200, "{\"status\":false,\"key\":\"\",\"message\":\"No key for this device\"}"));
        server.createContext("/api/requests.php", ex -> {
            store("requests", readBody(ex));
            replyJson(ex, 200, "{\"status\":false,\"message\":\"Key requests are not accepted\"}");
        });
        server.createContext("/api/get_news.php", ex -> {
            store("news", readBody(ex));
            File news = new File(folder, "news.json");
            replyJson(ex, 200, news.exists() ? Files.readString(news.toPath()) : "{\"status\":true,\"operation\":\"\",\"message\":\"\"}");
        });
        for (String name : new String[]{"stat", "crash", "debug"}) {
            server.createContext("/api/" + name + ".php", ex -> {
                byte[] body = readBody(ex);
                store(name, body);
                replyJson(ex, 200, confirm(body));
            });
        }
    }

    /** status true, with the uuids of the stored logs when the post carries logs (a file sent to debug.php has none). */
    private static String confirm(byte[] body) {
        JSONArray uuids = new JSONArray();
        try {
            JSONArray logs = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("logs");
            for (int i = 0; i < logs.length(); i++) uuids.put(logs.getJSONObject(i).getString("uuid"));
        } catch (JSONException noLogs) {
            return "{\"status\":true}";
        }
        return "{\"status\":true,\"uuids\":" + uuids + "}";
    }

    /** The requests stored under that name (stat, crash, debug, news, requests), oldest first. */
    public synchronized java.util.List<String> received(String name) throws IOException {
        java.util.List<String> list = new java.util.ArrayList<>();
        File[] files = folder.listFiles((d, n) -> n.startsWith(name + "_"));
        if (files != null) {
            java.util.Arrays.sort(files);
            for (File f : files) list.add(Files.readString(f.toPath()));
        }
        return list;
    }

    private synchronized void store(String name, byte[] body) throws IOException {
        Files.write(new File(folder, String.format("%s_%019d", name, System.nanoTime())).toPath(), body);
    }
}
