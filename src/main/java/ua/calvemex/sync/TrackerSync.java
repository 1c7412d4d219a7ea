/*
 * Uploads locally stored GPS tracker points, crash records and debug logs from the tracking
 * database to HTTP servers, and runs two background lookups whose results come back on the main
 * thread: a picture file listing and a forward geocode of a typed address. Each start method
 * checks its preconditions, then hands a private send method to the application's single executor.
 * The send methods batch rows into JSON, POST them, and delete or mark rows as sent according to
 * the ids the server returns. The static sending flag spans startTrackersUpload and sendTrackers,
 * so only one tracker upload runs at a time.
 */
package ua.calvemex.sync;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import app.base.JsonUtils;
import app.base.ProgressDialogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackerSync {

    /**
     * Fetches the picture file list on the application thread pool and delivers it to the callback
     * on the main looper, so the callback may touch UI; the work begins as soon as the object is
     * constructed.
     */
    public static class FileListLoader {
        private final Handler handler = new Handler(Looper.getMainLooper());
        final String guid;
        final boolean withLinks;
        private final FileListCallback listener;

        /**
         * Fields are assigned before start() so the background load sees guid and withLinks
         * already set.
         */
        public FileListLoader(String guid, boolean withLinks, FileListCallback callback) {
            this.guid = guid;
            this.withLinks = withLinks;
            listener = callback;
            start();
        }

        private void deliver(List<String> links, String message) {
            listener.deliver(links, message);
        }

        /**
         * Pings the pictures server's index.php first, so an unreachable server gives an empty
         * list plus the connection message instead of a failed request.
         */
        private void load() {
            String url = new AppUtils.ParsedUrl(AppSettings.ExchangeSettings.picturesServer, "index.php").url;
            if (!HttpRequest.ping(url)) {
                postResult(new ArrayList<>(), MyApplication.getInstance().getString(R.string.NotConnectHttp));
                return;
            }
            // getFileList does the blocking HTTP call on this pool thread; its links and message
            // go to the main thread unchanged.
            Pair<List<String>, String> result = TrackerSync.getFileList(guid, withLinks);
            postResult(result.first, result.second);
        }

        /**
         * Posting to the main-looper handler moves delivery off the pool thread that load runs on.
         */
        private void postResult(List<String> links, String message) {
            handler.post(() -> deliver(links, message));
        }

        private void start() {
            MyApplication.getThreadPool().submit(this::load);
        }

    }

    // Guards against concurrent tracker uploads
    private static final AtomicBoolean sending = new AtomicBoolean(false);

    /**
     * Resolves a typed address to coordinates through the Google geocode JSON endpoint, showing a
     * progress dialog while it runs; latLng, resultAddress and errors are filled on a pool thread
     * and read only by the callback after the main-thread post.
     */
    public static class AddressGeocoder {
        /**
         * Stays at 0,0 whenever geocoding fails, so callers must check errors rather than the
         * coordinates.
         */
        LatLng latLng = new LatLng(0, 0);
        String resultAddress = "";
        ArrayList<String> errors = new ArrayList<>();
        private final FragmentActivity activity;
        private final Context context;
        private final GeocodeCallback callback;
        String address;

        /**
         * The application context is taken here so resources can be read without holding the
         * activity; the progress dialog appears during construction.
         */
        public AddressGeocoder(FragmentActivity activity, GeocodeCallback callback, String address) {
            this.activity = activity;
            this.context = activity.getApplicationContext();
            this.callback = callback;
            this.address = address;
            start();
        }

        /**
         * The dialog is hidden only while the activity is not finishing, but the callback is
         * invoked in every case.
         */
        private void notifyCallback() {
            if (!activity.isFinishing()) {
                ProgressDialogFragment.hideProgress(activity);
            }
            callback.onGeocoded(latLng, resultAddress, errors);
        }

        /**
         * Every return inside the try still reaches the finally block, so the callback fires
         * exactly once per geocode, whether it succeeded or stopped early on a failed ping, a
         * missing key or a bad reply.
         */
        private void geocode(Resources res) {
            try {

                String url = AppSettings.getStringPref("GoogleUrl", "http://google.com");
                if (!HttpRequest.ping(url)) {
                    errors.add(res.getString(R.string.CheckInternetConnect));
                    return;
                }

                // An empty key means the fetch failed, and the pair's second element then carries
                // the message that is reported.
                Pair keyResult = GPSTracker.fetchGoogleMapsKey();
                String key = keyResult.first.toString();
                if (key.isEmpty()) {
                    errors.add(keyResult.second.toString());
                    return;
                }

                String addressToGeocode = address;

                // MyApplication.lastMessage and lastError are filled from a reverse lookup of the
                // current position, country name into lastMessage and locality into lastError, and
                // are reused across later geocodes. The lookup runs when either one is empty and a
                // current position is known.
                if (MyApplication.lastMessage.isEmpty() || MyApplication.lastError.isEmpty()) {
                    if (!AppUtils.isEmptyLatLng(AppUtils.currentLatLng())) {
                        Address addr = findAddress(AppUtils.currentLatLng());
                        if (addr != null) {
                            if (!TextUtils.isEmpty(addr.getCountryName())) {
                                MyApplication.lastMessage = addr.getCountryName();
                            }
                            if (!TextUtils.isEmpty(addr.getLocality())) {
                                MyApplication.lastError = addr.getLocality();
                            }
                        }
                    }
                }

                // Without an early comma the address is assumed to lack a locality
                int commaPosition = addressToGeocode.indexOf(",");
                // Example: "Main St 10, 5" has length 13 and a comma at index 10, which is at
                // least 13 - 5 = 8, so it is also treated as lacking a locality and gets lastError
                // prefixed.
                if (commaPosition == -1) {
                    addressToGeocode = MyApplication.lastError + ", " + addressToGeocode;
                } else if (commaPosition >= addressToGeocode.length() - 5) {
                    addressToGeocode = MyApplication.lastError + ", " + addressToGeocode;
                }
                // The country is always prepended last, giving "country, locality, street" when
                // both prefixes apply.
                addressToGeocode = MyApplication.lastMessage + ", " + addressToGeocode;

                HashMap<String, String> params = new HashMap<>();
                params.put("sensor", "false");
                params.put("address", addressToGeocode);
                params.put("key", key);

                HttpRequest.RequestOptions options = new HttpRequest.RequestOptions(AppSettings.getStringPref("GoogleMapsApiUrl", "https://maps.googleapis.com/maps/api") + "/geocode/json", "GET");
                options.query = params;
                HttpRequest.HttpResult result = HttpRequest.executeJson(options);

                // A failed request or an empty JSON body both end here with the generic failure
                // message.
                if (!result.success || result.json.length() == 0) {
                    errors.add(res.getString(R.string.FailedToGetCoordinatesByTheAddress));
                    return;
                }

                try {
                    JSONArray resultsArray = result.json.getJSONArray("results");
                    if (resultsArray.length() == 0) {
                        String errorText = res.getString(R.string.FailedToGetCoordinatesByTheAddress);
                        if (result.json.has("error_message")) {
                            errorText += "\n" + result.json.get("error_message");
                        }
                        errors.add(errorText);
                        return;
                    }
                    // Only the first result is used; the coordinates are read from its
                    // geometry.location.
                    JSONObject location = resultsArray.getJSONObject(0).getJSONObject("geometry").getJSONObject("location");
                    String locationType = resultsArray.getJSONObject(0).getJSONObject("geometry").getString("location_type");
                    latLng = new LatLng(location.getDouble("lat"), location.getDouble("lng"));

                    // Any precision below ROOFTOP means the point is approximate, so the
                    // reverse-geocoded nearest address is returned for the user to confirm.
                    if (!locationType.equals("ROOFTOP")) {
                        Address addr = AppUtils.reverseGeocode(latLng);
                        resultAddress = res.getString(R.string.NearestAddress) + ":\n" + TrackerManager.formatAddress(addr);
                    }
                } catch (JSONException ex) {
                    errors.add(res.getString(R.string.FailedToGetCoordinatesByTheAddress));
                    AppUtils.logError(ex.toString(), "d4185c5c-e8a0-11e8-9f32-f2801f1b9fd1");
                }
            } catch (Exception ex) {
                // Any other failure, such as a missing key or a null result JSON, becomes the same
                // generic message instead of propagating.
                errors.add(res.getString(R.string.FailedToGetCoordinatesByTheAddress));
            } finally {
                // Posting to the main looper makes the callback and dialog hiding run on the UI
                // thread.
                new Handler(Looper.getMainLooper()).post(() -> notifyCallback());
            }
        }

        /**
         * Resources are read here and passed in, so the pool thread does not fetch them itself.
         */
        private void start() {
            Resources res = context.getResources();
            ProgressDialogFragment.showProgress(activity, res.getString(R.string.GettingCoordinatesFromAddress));
            MyApplication.getThreadPool().submit(() -> geocode(res));
        }

        /**
         * Returns the first Geocoder match for the point, or null when latLng is null, the lookup
         * throws IOException or nothing matches. A "Service not Available" IOException also adds a
         * user-facing error; other IOExceptions are only logged.
         */
        public Address findAddress(LatLng latLng) {
            Address address = null;
            List<Address> result = null;
            Geocoder geocoder = new Geocoder(MyApplication.getInstance(), Locale.getDefault());
            try {
                if (latLng != null) {
                    result = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                }
            } catch (IOException e) {
                String message = e.toString();
                AppUtils.logError(message, "d4185db0-e8a0-11e8-9f32-f2801f1b9fd1");
                if (message.contains("Service not Available")) {
                    errors.add(MyApplication.getInstance().getString(R.string.ServiceNotAvailable));
                }
            }

            if (result != null && !result.isEmpty()) {
                address = result.get(0);
            }
            return address;
        }
    }

    /**
     * Names the exchange data kinds and their file names; FTPDOWNLOAD and DECOMPRESS have an empty
     * name.
     */
    enum FileType {
        FTPDOWNLOAD(""),
        DECOMPRESS(""),
        COMPANIES("companies.txt"),
        PRODUCTS("goods.txt"),
        UNITS("units.txt"),
        SCANCODES("scancodes.txt"),
        DESCRIPTIONS("descriptions.txt"),
        CLIENTS("clients.txt"),
        CONTRACTS("contracts.txt"),
        ADDRESSES("addresses.txt"),
        PARTNER_SEGMENTS("partner_segments.txt"),
        PARTNERS("partners.txt"),
        AGREEMENTS("agreements.txt"),
        AGREEMENT_PRICEGROUPS("agreement_pricegroups.txt"),
        STORES("stores.txt"),
        CURRENCIES("currencies.json"),
        CATEGORIES("categories.json"),
        PRICE_TYPES("pricetypes.txt"),
        PRICE_GROUPS("pricegroups.txt"),
        PRICES("prices.txt"),
        CONTRACT_PRICES("contract_prices.txt"),
        REMAINS("remains.txt"),
        RECOMMENDED_PRODUCTS("recommended_products.txt"),
        ORDERS("orders.txt"),
        SALES("sales.txt"),
        SALE_RETURNS("returns.txt"),
        PURCHASE_ORDERS("purchase_orders.txt"),
        PURCHASES("purchases.txt"),
        PURCHASE_RETURNS("purchase_returns.txt"),
        CASH("cash.txt"),
        CASH_MINUS("cash_minus.txt"),
        POSTING("posting.txt"),
        TRANSFER("transfer.txt"),
        INVENTORY("inventory.txt"),
        VISIT_PLANS("visitplans.json"),
        CHECKS("checks.json"),
        CALCULATIONS("calculations.txt"),
        RULES("rules.txt"),
        SETTINGS("settings.txt"),
        DOCUMENT_DEPENDENCIES("document_dependencies.json"),
        PROPERTIES("property_names.txt"),
        PROPERTY_VALUES("properties.txt"),
        COMMIT_DOCS("commit.txt"),
        INFO("info.txt"),
        PREFERENCES("preferences.json"),
        REPORTS("reports.json"),
        PRINT_FORMS("print_forms.json"),
        PROHIBITIONS("prohibitions.json");

        private final String fileName;

        FileType(String _fileName){
            fileName = _fileName;
        }

        /**
         * With JSON enabled, most names just swap .txt for .json, for example CLIENTS gives
         * "clients.json". PRODUCTS and PROPERTIES get their own names ("products.json" and
         * "properties.json" instead of "goods.json" and "property_names.json"), and names already
         * ending in .json pass through unchanged.
         */
        public String getFileName(boolean jsonEnabled) {
            if (!jsonEnabled) return fileName;

            if (this == PRODUCTS) return "products.json";
            if (this == PROPERTIES) return "properties.json";

            return fileName.replace(".txt", ".json");
        }

    }

    /**
     * Builds the body of an SQL IN list: each value is wrapped in single quotes with embedded
     * quotes doubled, and commas separate the values. Example: a and b'c become 'a','b''c'. An
     * empty list gives an empty string.
     */
    private static String joinSqlStrings(List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            DatabaseUtils.appendEscapedSQLString(sb, value);
        }
        return sb.toString();
    }

    /**
     * Sends the 30 oldest crash rows to the secure site's crash endpoint in one POST and deletes
     * the rows the server acknowledges. Any exception is swallowed, and the rows stay for the next
     * run.
     */
    private static void sendCrashes() {

        if (!HttpRequest.ping(AppUtils.getSecureSiteUrl())) {
            return;
        }

        try {
            // A null cursor returns at once; an empty one is closed before returning.
            Cursor cursor = TrackingDatabase.query("SELECT * FROM `crashes` ORDER BY date LIMIT 30");

            if (cursor == null) { return; }

            if (cursor.getCount() == 0) {
                cursor.close();
                return;
            }

            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put(MyApplication.getInstance().getString(R.string.device), AppSettings.LicenseManager.getDeviceId());
            jsonRequest.put("version_code", 534);

            JSONArray arr = new JSONArray();
            try {
                while (cursor.moveToNext()) {
                    JSONObject obj = new JSONObject();
                    obj.put("uuid", AppUtils.getCursorString(cursor,"uuid"));
                    obj.put("date", AppUtils.getCursorString(cursor,"date"));
                    obj.put("version", AppUtils.getCursorString(cursor, "version"));
                    obj.put("type", AppUtils.getLicenseCode(true));
                    obj.put("os", android.os.Build.VERSION.RELEASE);
                    obj.put("model", android.os.Build.MODEL);
                    obj.put("build", "2026-05-26 13:33:02");
                    obj.put("log", AppUtils.getCursorString(cursor, "log"));
                    obj.put("catch", AppUtils.getCursorBoolean(cursor, "catch"));
                    obj.put("point", AppUtils.getCursorString(cursor, "point"));
                    arr.put(obj);
                }
            } finally {
                cursor.close();
            }

            jsonRequest.put("logs", arr);

            String sendUrl = AppUtils.getSecureSiteUrl() + "/api/crash.php";

            HttpRequest.RequestOptions options = new HttpRequest.RequestOptions(sendUrl, "POST");
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            options.headers = headers;
            options.bodyBytes = jsonRequest.toString().getBytes(StandardCharsets.UTF_8);

            HttpRequest.HttpResult result = HttpRequest.executeJson(options);

            // Deletion happens only after a successful reply with a true status. "clear" removes
            // every crash row, including rows not sent in this batch; otherwise only the listed
            // uuids are removed.
            if (result.success && JsonUtils.getBooleanByPath(result.json, "status")) {
                if (result.json.has("clear")) {
                    String sql = "DELETE FROM `crashes`";
                    TrackingDatabase.executeSql(sql);
                } else if (result.json.has("uuids")) {
                    ArrayList<String> uuids = new ArrayList<>();
                    JSONArray jsons = result.json.getJSONArray("uuids");
                    for (int i = 0; i < jsons.length(); i++) {
                        String uuid = jsons.getString(i);
                        uuids.add(uuid);
                    }

                    String sql = "DELETE FROM `crashes` WHERE uuid IN ("
                            + joinSqlStrings(uuids) + ")";
                    TrackingDatabase.executeSql(sql);
                }

            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same flow as sendCrashes, but for up to 100 debug rows sent to the debug endpoint, with the
     * build field read from each row's compilation_date.
     */
    private static void sendDebugLogs() {

        if (!HttpRequest.ping(AppUtils.getSecureSiteUrl())) {
            return;
        }

        try {
            // Rows whose uuid equals MyApplication.logText are excluded; that value is inserted
            // into the SQL text as-is, inside quotes.
            Cursor cursor = TrackingDatabase.query("SELECT * FROM `debug` WHERE uuid <> '"
                    + MyApplication.logText + "' ORDER BY date LIMIT 100");
            if (cursor == null) return;
            if (cursor.getCount() == 0) {
                cursor.close();
                return;
            }

            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put(MyApplication.getInstance().getString(R.string.device), AppSettings.LicenseManager.getDeviceId());
            jsonRequest.put("version_code", 534);

            JSONArray arr = new JSONArray();
            try {
                while (cursor.moveToNext()) {
                    JSONObject obj = new JSONObject();
                    obj.put("uuid", AppUtils.getCursorString(cursor,"uuid"));
                    obj.put("date", AppUtils.getCursorString(cursor,"date"));
                    obj.put("type", AppUtils.getLicenseCode(true));
                    obj.put("os", android.os.Build.VERSION.RELEASE);
                    obj.put("version", AppUtils.getCursorString(cursor, "version"));
                    obj.put("build", AppUtils.getCursorString(cursor, "compilation_date"));
                    obj.put("model", android.os.Build.MODEL);
                    obj.put("category", AppUtils.getCursorString(cursor, "category"));
                    obj.put("log", AppUtils.getCursorString(cursor, "log"));
                    arr.put(obj);
                }
            } finally {
                cursor.close();
            }

            jsonRequest.put("logs", arr);

            String sendUrl = AppUtils.getSecureSiteUrl() + "/api/debug.php";

            HttpRequest.RequestOptions options = new HttpRequest.RequestOptions(sendUrl, "POST");
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            options.headers = headers;
            options.bodyBytes = jsonRequest.toString().getBytes(StandardCharsets.UTF_8);

            HttpRequest.HttpResult result = HttpRequest.executeJson(options);

            if (result.success && JsonUtils.getBooleanByPath(result.json, "status")) {
                if (result.json.has("clear")) {
                    String sql = "DELETE FROM `debug`";
                    TrackingDatabase.executeSql(sql);
                } else if (result.json.has("uuids")) {
                    ArrayList<String> uuids = new ArrayList<>();
                    JSONArray jsons = result.json.getJSONArray("uuids");
                    for (int i = 0; i < jsons.length(); i++) {
                        String uuid = jsons.getString(i);
                        uuids.add(uuid);
                    }

                    String sql = "DELETE FROM `debug` WHERE uuid IN ("
                            + joinSqlStrings(uuids) + ")";
                    TrackingDatabase.executeSql(sql);
                }
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Uploads unsent tracker rows in passes and marks the rows the server confirms as sent. The
     * finally block clears the sending flag on every exit path, which lets the next
     * startTrackersUpload proceed.
     */
    private static void sendTrackers(String sendUrl) {

        try {
            if (!HttpRequest.ping(sendUrl)) {
                return;
            }

            // Up to 10 passes of 100 rows each, so at most 1000 rows per run. Each pass re-queries
            // is_sent=0, so it picks up where the previous marks left off. If a reply lists
            // neither ids nor uuids, nothing is marked and the next pass reads the same rows
            // again.
            for (int step = 0; step < 10; step++) {
                Cursor cursor = TrackingDatabase.query("SELECT * FROM `trackers` WHERE is_sent=0 ORDER BY date, _id LIMIT 100");
                if (cursor == null) {
                    return;
                }
                try {
                    JSONObject jsonRequest = new JSONObject();
                    // An empty batch ends the run; the inner finally still closes the cursor, and
                    // the outer one resets the flag.
                    if (cursor.getCount() == 0) {
                        return;
                    }
                    jsonRequest.put(MyApplication.getInstance().getString(R.string.device), AppSettings.LicenseManager.getKeyBase());
                    JSONArray arr = new JSONArray();
                    while (cursor.moveToNext()) {
                        JSONObject obj = new JSONObject();
                        obj.put("id", AppUtils.getCursorLong(cursor,"_id"));
                        obj.put("uuid", AppUtils.getCursorString(cursor,"uuid"));
                        obj.put("date", AppUtils.getCursorString(cursor,"date"));
                        obj.put("lat", AppUtils.getCursorDouble(cursor,"lat"));
                        obj.put("lng", AppUtils.getCursorDouble(cursor,"lng"));
                        // mode, accuracy and speed are sent only when SendTrackersExtendedInfo is
                        // on. is_gps, type and info are added only when set or non-empty, which
                        // keeps each point small.
                        if (AppSettings.getBooleanPref("SendTrackersExtendedInfo", false)) {
                            obj.put("mode", AppUtils.getCursorString(cursor,"mode"));
                            obj.put("accuracy", AppUtils.getCursorInt(cursor,"accuracy"));
                            obj.put("speed", AppUtils.getCursorInt(cursor,"speed"));
                        }
                        if (AppUtils.getCursorBoolean(cursor,"is_gps")) {
                            obj.put("is_gps", true);
                        }
                        String type = AppUtils.getCursorString(cursor,"type");
                        String info = AppUtils.getCursorString(cursor,"info");

                        if (!type.isEmpty()) {
                            obj.put("type", type);
                        }

                        if (!info.isEmpty()) {
                            obj.put("info", info);
                        }

                        arr.put(obj);
                    }
                    jsonRequest.put("trackers", arr);
                    String privateKey = AppSettings.GpsSettings.trackerSecretKey;
                    // The key parameter is appended only when a tracker secret key is configured,
                    // for example "?edit_trackers=add&key=K".
                    String parameters = "?edit_trackers=add" + (!privateKey.isEmpty() ? ("&key=" + privateKey) : "");
                    HttpRequest.RequestOptions options = new HttpRequest.RequestOptions(sendUrl + parameters, "POST");
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    options.headers = headers;
                    options.bodyBytes = jsonRequest.toString().getBytes(StandardCharsets.UTF_8);
                    HttpRequest.HttpResult result = HttpRequest.executeJson(options);
                    // A failed request, a missing body or a false status stops the whole run and
                    // leaves the batch unsent for a later attempt.
                    if (!result.success || result.json == null || !JsonUtils.getBooleanByPath(result.json, "status")) {
                        return;
                    }
                    // The server may confirm rows by local _id or by uuid; ids take precedence
                    // when both lists are present.
                    if (result.json.has("ids")) {
                        ArrayList<String> ids = new ArrayList<>();
                        JSONArray jsons = result.json.getJSONArray("ids");
                        for (int i = 0; i < jsons.length(); i++) {
                            ids.add(jsons.getString(i));
                        }
                        if (!ids.isEmpty()) {
                            String sql = "UPDATE `trackers` SET is_sent=1 WHERE _id IN ("
                                    + joinSqlStrings(ids) + ")";
                            TrackingDatabase.executeSql(sql);
                        }
                    } else if (result.json.has("uuids")) {
                        ArrayList<String> uuids = new ArrayList<>();
                        JSONArray jsons = result.json.getJSONArray("uuids");
                        for (int i = 0; i < jsons.length(); i++) {
                            uuids.add(jsons.getString(i));
                        }
                        if (!uuids.isEmpty()) {
                            String sql = "UPDATE `trackers` SET is_sent=1 WHERE uuid IN ("
                                    + joinSqlStrings(uuids) + ")";
                            TrackingDatabase.executeSql(sql);
                        }
                    }
                    // The time of the last successful batch is recorded only when the Logging pref
                    // is on.
                    if (AppSettings.getBooleanPref("Logging", false)) {
                        AppSettings.putString2("Log_LastestSuccessfulSendingTrackers", AppUtils.nowSqlFormatted(false));
                    }
                } catch (Exception ignored) {
                    // Any error in a pass, including a JSON parse failure, ends the run after the
                    // cursor is closed.
                    return;
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception ignored) {
        } finally {
            sending.set(false);
        }
    }

    /**
     * Crash upload is skipped for a demo license with the IsEnLocale pref set, and when there are
     * no crash rows.
     */
    public static void startCrashUpload() {
        if (AppSettings.LicenseManager.isDemo() && AppSettings.getBooleanPref("IsEnLocale", false)) {
            return;
        }

        if (!TrackingDatabase.hasCrashes()) {
            return;
        }

        // Queued on the same executor that runs the debug and tracker uploads.
        MyApplication.getSingleExecutor().submit(TrackerSync::sendCrashes);
    }

    /**
     * Checks for debug rows on the calling thread, so no task is queued when there is nothing to
     * send.
     */
    public static void startDebugUpload() {
        if (!TrackingDatabase.hasDebugLogs()) {
            return;
        }
        MyApplication.getSingleExecutor().submit(TrackerSync::sendDebugLogs);
    }

    /**
     * Does nothing when no tracker server is configured or no unsent rows exist; both checks come
     * before taking the flag, so a skipped call never leaves it set.
     */
    public static void startTrackersUpload() {
        if (AppSettings.GpsSettings.trackerHttpServer.isEmpty()) {
            return;
        }
        if (!TrackingDatabase.hasUnsentTrackers()) {
            return;
        }
        // compareAndSet lets only one caller take the flag; any other call returns while an upload
        // is in progress or queued.
        if (!sending.compareAndSet(false, true)) {
            return;
        }
        String sendUrl = AppSettings.GpsSettings.trackerHttpServer;
        if (!sendUrl.contains("/index.php")) {
            sendUrl += "/index.php";
        }
        if (AppSettings.getBooleanPref("Logging", false)) {
            AppSettings.putString2("Log_LastestAttemptSendingTrackers", AppUtils.nowSqlFormatted(false));
        }

        try {
            // The copy is needed because a lambda may capture only effectively final locals, and
            // sendUrl may have been reassigned.
            String finalUrl = sendUrl;
            MyApplication.getSingleExecutor().submit(() -> sendTrackers(finalUrl));
        } catch (Exception ignored) {
            // If submission throws, sendTrackers never runs, so the flag is released here;
            // otherwise every later upload would be refused.
            sending.set(false);
        }
    }

    /**
     * Receives latLng, which stays at 0,0 when geocoding failed, the nearest-address text, which
     * is empty unless the match was approximate, and the collected error messages.
     */
    public interface GeocodeCallback {
        void onGeocoded(LatLng latLng, String address, ArrayList<String> errors);
    }

    /**
     * Called on the main thread with the filtered picture links and the server or error message.
     */
    public interface FileListCallback {
        void deliver(List<String> links, String message);
    }

    /**
     * Queries the pictures server and returns the image names it lists, together with a message.
     * The request blocks, so it is called from FileListLoader's pool thread.
     */
    public static Pair<List<String>, String> getFileList(String guid, boolean fullPath) {
        List<String> links = new ArrayList<>();

        HashMap<String, String> params = new HashMap<>();
        // An empty or null guid sends a "list" parameter instead of a guid.
        if (TextUtils.isEmpty(guid)) {
            params.put("list", "");
        } else {
            params.put("guid", guid);
        }
        params.put("KEY", AppSettings.ExchangeSettings.picturesSecretKey);

        AppUtils.ParsedUrl parsed = new AppUtils.ParsedUrl(AppSettings.ExchangeSettings.picturesServer, "index.php");
        // With fullPath, each name is prefixed with a view URL carrying the key, for example
        // "<url>?KEY=K&view=a.jpg"; otherwise the bare name is returned.
        String base = fullPath ? parsed.url + "?KEY=" + AppSettings.ExchangeSettings.picturesSecretKey + "&view=" : "";

        HttpRequest.RequestOptions options = new HttpRequest.RequestOptions(parsed.url, "GET");
        options.tag = "index.php";
        options.query = params;
        HttpRequest.HttpResult result = HttpRequest.executeJson(options);

        if (!result.success) {
            return new Pair<>(links, result.getMessage());
        }
        // Files are read only when the reply's "result" is true; otherwise the list comes back
        // empty with the server's message.
        if (JsonUtils.getBooleanByPath(result.json, "result")) {
            try {
                if (result.json.has("files")) {
                    JSONArray arr = result.json.getJSONArray("files");
                    for (int i = 0; i < arr.length(); i++) {
                        String file = arr.getString(i);
                        // Only .jpg and .png names are kept, compared case-insensitively, so
                        // "A.JPG" passes and "doc.pdf" is dropped.
                        if (file.toLowerCase(Locale.ROOT).endsWith(".jpg") || file.toLowerCase(Locale.ROOT).endsWith(".png")) {
                            links.add(base + file);
                        }
                    }
                }
            } catch (JSONException ex) {
                return new Pair<>(links, ex.toString());
            }
        }

        // Partial links gathered before a JSON error are returned with that error text instead of
        // this message.
        return new Pair<>(links, result.getMessage());
    }

}
