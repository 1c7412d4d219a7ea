/*
 * Stand-in for the Google hosts the app calls by URL (settings GoogleUrl and GoogleMapsApiUrl): a plain stand-in that
 * lets the code run, not a map service. Not part of the app.
 *   HEAD / : the internet check (the ping of http://google.com);
 *   /maps/api/directions/json?origin=lat,lng&destination=lat,lng&key= : one route along the two legs of a grid,
 *     origin -> (origin lat, destination lng) -> destination, as an encoded overview polyline;
 *   /maps/api/geocode/json?address=&key= : the place of places.txt in its folder (lines "lat;lng;location_type;text")
 *     whose words all occur in the address, the one with most words first.
 * With api_key.txt in its folder, another key is denied as Google does (REQUEST_DENIED with an error_message).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class GoogleApis extends StubServer {
    /** The routes asked for, as "origin>destination", in the order asked. */
    public final List<String> routes = new java.util.concurrent.CopyOnWriteArrayList<>();

    public GoogleApis(File folder) throws IOException {
        super(folder);
        server.createContext("/", ex -> replyJson(ex, 200, "{}"));
        server.createContext("/maps/api/directions/json", ex -> answer(ex, true));
        server.createContext("/maps/api/geocode/json", ex -> answer(ex, false));
    }

    /** The value for the GoogleMapsApiUrl setting. */
    public String mapsApiUrl() {
        return url() + "/maps/api";
    }

    private void answer(HttpExchange ex, boolean directions) throws IOException {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        File keyFile = new File(folder, "api_key.txt");
        String key = keyFile.exists() ? Files.readString(keyFile.toPath()).trim() : "";
        try {
            JSONObject reply;
            if (q.getOrDefault("key", "").isEmpty() || (!key.isEmpty() && !key.equals(q.get("key"))))
                reply = new JSONObject().put("status", "REQUEST_DENIED").put("error_message", "The provided API key is invalid.")
                        .put(directions ? "routes" : "results", new JSONArray());
            else if (directions) {
                routes.add(q.get("origin") + ">" + q.get("destination"));
                reply = route(q.get("origin"), q.get("destination"));
            } else
                reply = geocode(q.getOrDefault("address", ""));
            replyJson(ex, 200, reply.toString());
        } catch (Exception e) {
            replyJson(ex, 400, new JSONObject().toString());
        }
    }

    private static JSONObject route(String origin, String destination) throws Exception {
        String[] a = origin.split(","), b = destination.split(",");
        double[][] points = {{Double.parseDouble(a[0]), Double.parseDouble(a[1])},
                {Double.parseDouble(a[0]), Double.parseDouble(b[1])}, {Double.parseDouble(b[0]), Double.parseDouble(b[1])}};
        StringBuilder encoded = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encode(lat - lastLat, encoded);
            encode(lng - lastLng, encoded);
            lastLat = lat;
            lastLng = lng;
        }
        // Only overview_polyline is filled in, while Google's own routes also carry legs, bounds
        // and a summary.
        JSONObject route = new JSONObject().put("overview_polyline", new JSONObject().put("points", encoded.toString()));
        return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route));
    }

    /** Google's encoded polyline: the zigzag delta in 5-bit chunks, each plus 63, 0x20 marking a following chunk. */
    private static void encode(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    private JSONObject geocode(String address) throws Exception {
        File places = new File(folder, "places.txt");
        List<String> query = words(address);
        String[] best = null;
        if (places.exists())
            for (String line : Files.readAllLines(places.toPath())) {
                String[] place = line.split(";", 4);
                if (place.length == 4 && query.containsAll(words(place[3]))
                        && (best == null || words(place[3]).size() > words(best[3]).size()))
                    best = place;
            }
        JSONArray results = new JSONArray();
        // This gives at most one result, the best match, where Google's geocoder can return
        // several.
        if (best != null)
            results.put(new JSONObject().put("formatted_address", best[3]).put("geometry", new JSONObject()
                    .put("location", new JSONObject().put("lat", Double.parseDouble(best[0])).put("lng", Double.parseDouble(best[1])))
                    .put("location_type", best[2])));
        return new JSONObject().put("status", best == null ? "ZERO_RESULTS" : "OK").put("results", results);
    }

    private static List<String> words(String text) {
        return Arrays.stream(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")).filter(w -> !w.isEmpty()).collect(Collectors.toList());
    }
}
