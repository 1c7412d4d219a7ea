/*
 * Loads, keeps and shows tracker points for a map screen. Points come from the local trackers
 * table, from the tracker server's index.php, or from the client coordinates on a document's
 * lines. Each public loader clears the drawn route, fetches on the application thread pool, then
 * posts a main-looper task that replaces the shared static trackerPoints list and calls the
 * TrackerCallback, so the list is swapped on the main thread. Agent devices fetched from the same
 * server give per-device icons that TrackerPoint picks up when it is built, so they only affect
 * points built after loadAgentDevices finishes. Helpers also save the current position as a visit
 * row, format reverse-geocoded addresses, snap a position onto a segment and decode encoded
 * polylines.
 */
package ua.calvemex.sync;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.squareup.picasso.Picasso;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import app.base.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state here is static, so one set of points, devices and route segments is shared by the
 * whole process.
 */
public class TrackerManager
{
    /**
     * Points now shown on the map. applyPoints and applyLastPoints replace them all at once, and
     * TrackerPoint.delete removes single entries. Local rows arrive ordered by date, so the last
     * visit in this list is the latest one, which checkPositionError compares against.
     */
    static final ArrayList<TrackerPoint> trackerPoints = new ArrayList<>();
    /**
     * Devices from the last successful device request. parseDevices fills it, and TrackerPoint's
     * JSON constructor and findDevice read it.
     */
    static final ArrayList<AgentDevice> agentDevices = new ArrayList<>();
    /**
     * Route polylines drawn on the map. clearSegments removes them from the map and empties the
     * list before every point load.
     */
    static final List<Polyline> routeSegments = new ArrayList<>();

    public interface TrackerCallback
    {
        /**
         * Gets an empty error string when loading succeeded. fitBounds is the flag the caller
         * passed to the loader, handed back unchanged.
         */
        void onResult(String error, boolean fitBounds);
    }

    /**
     * Without a configured server this returns at once: no request is made and agentDevices keeps
     * its previous contents.
     */
    public static void loadAgentDevices()
    {
        if (AppSettings.GpsSettings.trackerHttpServer.isEmpty())
            return;

        HashMap<String, String> params = new HashMap<>();
        params.put("get_info", "devices");
        // The secret key is sent only when one is configured; otherwise the request carries
        // get_info alone.
        if (!AppSettings.GpsSettings.trackerSecretKey.isEmpty())
            params.put("key", AppSettings.GpsSettings.trackerSecretKey);

        String url = AppSettings.GpsSettings.trackerHttpServer + "/index.php";
        HttpRequest.RequestOptions options = new HttpRequest.RequestOptions(url, "GET");
        options.query = params;
        // Runs on the pool because parseDevices blocks on the network request and on every icon
        // download.
        MyApplication.getThreadPool().submit(() -> parseDevices(options));
    }

    private static void parseDevices(HttpRequest.RequestOptions options)
    {
        String error = "";
        try
        {
            HttpRequest.HttpResult result = HttpRequest.executeJson(options);
            if (result.success)
            {
                if (JsonUtils.getBooleanByPath(result.json, "status"))
                {
                    try
                    {
                        // The list is cleared only after the server reports status true, so a
                        // failed request leaves the earlier devices in place.
                        agentDevices.clear();
                        JSONArray items = result.json.getJSONArray("devices");
                        for (int i = 0; i < items.length(); i++)
                        {
                            JSONObject payload = items.getJSONObject(i);
                            // name and device are required: if either is missing, getString throws
                            // and the catch below records the error, leaving only the devices read
                            // before that item. icon is optional.
                            AgentDevice device = new AgentDevice(payload.getString("name"), payload.getString("device"), JsonUtils.getStringByPath(payload, "icon"));
                            if (!device.iconUrl.isEmpty())
                            {
                                Bitmap bmp = null;
                                try
                                {
                                    // Picasso's synchronous get blocks this worker thread until
                                    // the image arrives. Any failure is swallowed and leaves the
                                    // device icon null, so points for it fall back to the built-in
                                    // icons.
                                    bmp = Picasso.get().load(device.iconUrl).get();
                                } catch (Exception ignored)
                                {
                                }
                                if (bmp != null)
                                    device.icon = Bitmap.createScaledBitmap(bmp, 96, 96, false);
                            }
                            agentDevices.add(device);
                        }
                    } catch (Exception e)
                    {
                        error = e.toString();
                    }
                }
                else
                    error = JsonUtils.getStringByPath(result.json, "error");
            }
            else
                error = result.getMessage();
        } catch (Exception e)
        {
            error = "";
        } finally
        {
            // Copied into an effectively final local so the main-thread lambda can capture it.
            String finalError = error;
            // Posted on every outcome, including success, where showError gets an empty string and
            // shows nothing.
            new Handler(Looper.getMainLooper()).post(() -> showError(finalError));
        }
    }

    private static void showError(String error)
    {
        // Only a non-empty error produces a warning, so successful loads stay silent.
        if (!error.isEmpty())
            AppUtils.showWarning("Error getting data about agents:\n" + error, true);
    }

    /**
     * Clears the route on the calling thread before the work is queued, then the worker result
     * reaches the callback through applyPoints on the main thread.
     */
    public static void loadPoints(ReportFilter reportFilter, TrackerCallback callback, boolean fitBounds)
    {
        // A one-element array so the worker lambda can write an error that the later main-thread
        // task reads.
        final String[] error = {""};
        clearSegments();
        MyApplication.getThreadPool().submit(() -> loadTrackerPoints(reportFilter, error, callback, fitBounds));
    }

    private static void loadTrackerPoints(ReportFilter reportFilter, String[] error, TrackerCallback callback, boolean fitBounds)
    {
        List<TrackerPoint> points = new ArrayList<>();

        try
        {
            // An empty agent filter means this device, identified by the license key base.
            String agent = reportFilter.getValue(FilterValue.FilterType.AGENT).toString();
            if (agent.isEmpty())
                agent = AppSettings.LicenseManager.getKeyBase();

            // The local trackers table is read only for this device's own points. Any other agent
            // goes straight to the server below.
            if (agent.isEmpty() || agent.equals(AppSettings.LicenseManager.getKeyBase()))
            {
                String query = "date >='" + reportFilter.dateMap.formatDateTime(MyApplication.DateRange.BeginOfDay) + "' AND date <='" + reportFilter.dateMap.formatDateTime(MyApplication.DateRange.EndOfDay) + "'";
                // For example, view mode "Visits" with onlyGpsCoordinates set adds " AND
                // type='visit' AND is_gps=1" after the begin-of-day and end-of-day date bounds.
                if (reportFilter.getValue(FilterValue.FilterType.VIEW_MODE_MAP).toString().equals("Visits"))
                    query += " AND type='visit'";
                else if (reportFilter.getValue(FilterValue.FilterType.VIEW_MODE_MAP).toString().equals("Documents"))
                    query += " AND type='document'";

                if (reportFilter.onlyGpsCoordinates)
                    query += " AND is_gps=1";

                String sql = "SELECT * " + " FROM trackers WHERE " + query + " ORDER BY date";
                // A null cursor is treated as no local rows, which sends the code to the server
                // fallback.
                Cursor cursor = TrackingDatabase.query(sql);
                if (cursor != null)
                {
                    try
                    {
                        while (cursor.moveToNext())
                        {
                            TrackerPoint point = new TrackerPoint(cursor);
                            points.add(point);
                        }
                    } finally
                    {
                        // Closed in finally so the cursor is released even if building a
                        // TrackerPoint from a row throws.
                        cursor.close();
                    }
                }
            }

            // The server is asked whenever no local rows were found, including for this device's
            // own key base.
            if (points.isEmpty())
            {
                // An unset date range defaults to today, so firstdate and lastdate cover the
                // current day.
                if (reportFilter.dateMap.isUnset())
                    reportFilter.dateMap.setCalendar(Calendar.getInstance());

                if (!AppSettings.GpsSettings.trackerHttpServer.isEmpty())
                {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("get_info", "coordinates");
                    params.put("device", agent);
                    params.put("firstdate", reportFilter.dateMap.formatDateTime(MyApplication.DateRange.BeginOfDay));
                    params.put("lastdate", reportFilter.dateMap.formatDateTime(MyApplication.DateRange.EndOfDay));
                    if (reportFilter.getValue(FilterValue.FilterType.VIEW_MODE_MAP).toString().equals("Visits"))
                        params.put("type", "visit");
                    else if (reportFilter.getValue(FilterValue.FilterType.VIEW_MODE_MAP).toString().equals("Documents"))
                        params.put("type", "document");

                    if (reportFilter.onlyGpsCoordinates)
                        params.put("gps_only", "1");

                    if (!AppSettings.GpsSettings.trackerSecretKey.isEmpty())
                        params.put("key", AppSettings.GpsSettings.trackerSecretKey);

                    String url = AppSettings.GpsSettings.trackerHttpServer + "/index.php";
                    HttpRequest.RequestOptions options = new HttpRequest.RequestOptions(url, "GET");
                    options.query = params;
                    HttpRequest.HttpResult result = HttpRequest.executeJson(options);
                    if (result.success)
                    {
                        if (JsonUtils.getBooleanByPath(result.json, "status"))
                        {
                            try
                            {
                                JSONArray items = result.json.getJSONArray("trackers");
                                for (int i = 0; i < items.length(); i++)
                                {
                                    JSONObject payload = items.getJSONObject(i);
                                    // Passing the agent makes every point carry that device id,
                                    // which the constructor uses to look up the device icon.
                                    TrackerPoint point = new TrackerPoint(payload, agent);
                                    points.add(point);
                                }
                            } catch (JSONException e)
                            {
                                error[0] = e.toString();
                            } catch (Exception e)
                            {
                                error[0] = e.toString();
                            }
                        }
                        else
                            error[0] = JsonUtils.getStringByPath(result.json, "error");
                    }
                    else
                        error[0] = result.error;
                }
            }

        } catch (Exception e)
        {
        } finally
        {
            // Posted from finally, so the callback always runs, with whatever points were gathered
            // before any exception.
            new Handler(Looper.getMainLooper()).post(() -> applyPoints(points, callback, error, fitBounds));
        }
    }

    /**
     * Shared by loadTrackerPoints and loadRoutePoints. The list is replaced here rather than on
     * the worker so map code reading trackerPoints on the main thread never sees it half filled.
     */
    private static void applyPoints(List<TrackerPoint> points, TrackerCallback callback, String[] error, boolean fitBounds)
    {
        trackerPoints.clear();
        trackerPoints.addAll(points);
        callback.onResult(error[0], fitBounds);
    }

    /**
     * Without a configured server this returns at once, with no callback and without clearing the
     * route.
     */
    public static void loadLastPoints(TrackerCallback callback, boolean fitBounds)
    {
        if (AppSettings.GpsSettings.trackerHttpServer.isEmpty())
            return;

        final String[] error = {""};
        // Clears the route before the request, so a stale route is not shown over the new
        // points; map objects are changed on the main thread only.
        clearSegments();
        MyApplication.getThreadPool().submit(() -> loadLastCoordinates(error, callback, fitBounds));
    }

    private static void loadLastCoordinates(String[] error, TrackerCallback callback, boolean fitBounds)
    {
        List<TrackerPoint> points = new ArrayList<>();
        try
        {
            Date period = new Date();
            period = new Date(period.getTime() - 43200000);
            // за последние 12 часов
            HashMap<String, String> params = new HashMap<>();
            params.put("get_info", "last_coordinates");
            params.put("firstdate", AppUtils.formatTimestamp(period.getTime(), false));
            if (!AppSettings.GpsSettings.trackerSecretKey.isEmpty())
                params.put("key", AppSettings.GpsSettings.trackerSecretKey);
            params.put("more_info", "1");

            String url = AppSettings.GpsSettings.trackerHttpServer + "/index.php";
            HttpRequest.RequestOptions options = new HttpRequest.RequestOptions(url, "GET");
            options.query = params;
            HttpRequest.HttpResult result = HttpRequest.executeJson(options);
            if (result.success)
            {
                if (JsonUtils.getBooleanByPath(result.json, "status"))
                {
                    try
                    {
                        JSONArray items = result.json.getJSONArray("trackers");
                        for (int i = 0; i < items.length(); i++)
                        {
                            JSONObject payload = items.getJSONObject(i);
                            // The empty device tells the constructor to read each item's own
                            // "device" field, because last coordinates span several agents.
                            TrackerPoint point = new TrackerPoint(payload, "");
                            points.add(point);
                        }
                    } catch (JSONException e)
                    {
                        error[0] = e.toString();
                    } catch (Exception e)
                    {
                        error[0] = e.toString();
                    }
                }
                else
                    error[0] = JsonUtils.getStringByPath(result.json, "error");
            }
            else
                error[0] = result.error;
        } catch (Exception e)
        {
        } finally
        {
            new Handler(Looper.getMainLooper()).post(() -> applyLastPoints(points, callback, error, fitBounds));
        }
    }

    /**
     * Same steps as applyPoints: replace trackerPoints, then report the error and fitBounds.
     */
    private static void applyLastPoints(List<TrackerPoint> points, TrackerCallback callback, String[] error, boolean fitBounds)
    {
        trackerPoints.clear();
        trackerPoints.addAll(points);
        callback.onResult(error[0], fitBounds);
    }

    /**
     * A null document returns at once, before the route is cleared and with no callback.
     */
    public static void loadRoute(Document document, TrackerCallback callback, boolean fitBounds)
    {
        if (document == null)
            return;
        final String[] error = {""};
        clearSegments();
        MyApplication.getThreadPool().submit(() -> loadRoutePoints(document, callback, error, fitBounds));
    }

    private static void loadRoutePoints(Document document, TrackerCallback callback, String[] error, boolean fitBounds)
    {
        List<TrackerPoint> points = new ArrayList<>();
        try
        {
            // Like the other loaders, this fills a local list on the worker thread and swaps it
            // into trackerPoints on the main thread.

            for (Document.DocumentLine line : document.lines)
            {
                String coordinates = line.link.client.getLatLng();
                // Clients with no coordinates are skipped, so the route holds only lines whose
                // client can be placed.
                if (!coordinates.isEmpty())
                {
                    // Builds a CLIENT point with no date or device, so it gets no icon until
                    // getIcon is called.
                    TrackerPoint point = new TrackerPoint(line.link.client, AppUtils.parseLatLng(coordinates), line.link.client.address);
                    points.add(point);
                }
            }
        } catch (Exception e)
        {
        } finally
        {
            new Handler(Looper.getMainLooper()).post(() -> applyPoints(points, callback, error, fitBounds));
        }
    }


    /**
     * Returns the point on segment AB nearest to P. It measures the three side lengths with
     * GPSTracker.distanceMeters and finds angles by the law of cosines. If the foot of the
     * perpendicular from P falls outside AB, the nearer endpoint is returned. The result is
     * interpolated linearly in degrees between A and B.
     */
    public static LatLng closestPoint(LatLng pointA, LatLng pointB, LatLng pointP)
    {
        if (pointA == pointB)
            return pointA;

        double distanceAB = GPSTracker.distanceMeters(pointA, pointB);
        double distanceAP = GPSTracker.distanceMeters(pointP, pointA);
        double distanceBP = GPSTracker.distanceMeters(pointP, pointB);
        // Despite its name, this is the angle at P, between PA and PB.
        double angA = Math.acos((distanceAP * distanceAP + distanceBP * distanceBP - distanceAB * distanceAB) / ((double) 2 * distanceAP * distanceBP));
        // Angle at B, between BA and BP. It alone decides where the perpendicular from P lands.
        double angB = Math.acos((distanceAB * distanceAB + distanceBP * distanceBP - distanceAP * distanceAP) / ((double) 2 * distanceAB * distanceBP));
        double angC = Math.PI - angA - angB;
        // A zero-length side gives 0/0, and rounding can push the acos argument outside [-1, 1];
        // both give NaN, and A is returned.
        if (Double.isNaN(angA) || Double.isNaN(angB) || Double.isNaN(angC))
            return pointA;

        // Distance from B, measured toward A, to the foot of the perpendicular from P. Negative
        // means past B; larger than AB means past A.
        double o = distanceBP * StrictMath.cos(angB);
        if (o < 0)
            return pointB;
        else if (o > distanceAB)
            return pointA;
        // Fraction of the way from A toward B. For AB = 100 m and o = 25 m, factor = 0.75, so the
        // result lies 75 m from A and 25 m from B.
        double factor = 1 - o / distanceAB;

        return new LatLng(pointA.latitude - (pointA.latitude - pointB.latitude) * factor,
                          pointA.longitude - (pointA.longitude - pointB.longitude) * factor);
    }

    /**
     * point is a "lat,lng" text used as given. text labels only the external geo link, and
     * location is shown only in the in-app branch.
     */
    public static void openMap(Context context, String point, String text, String location)
    {
        if (AppSettings.GpsSettings.useAlternativeNavProgram)
        {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // For example, point "50.45,30.52" with text "Shop" gives
            // "geo:50.45,30.52?q=50.45,30.52 (Shop)", which any map app registered for geo links
            // can open.
            Uri uri = Uri.parse("geo:" + point + "?q=" + point + " (" + text + ")");
            intent.setData(uri);
            context.startActivity(intent);
        }
        else
        {
            Intent intent = new Intent(context, MapActivity.class);
            // MapActivity receives the point text under the "AT.PointOnMap" extra key.
            intent.putExtra("AT.PointOnMap", point);
            if (!TextUtils.isEmpty(location))
                AppUtils.showLongInfoToast(location, true);
            context.startActivity(intent);
        }
    }

    /**
     * One map point. Which fields are filled depends on the constructor: the server builds date,
     * device, name, gpsFlag, info, type and icon; local rows build id, date, address and type;
     * clients build position, info and address.
     */
    public static class TrackerPoint
    {
        String date = "";
        String device = "";
        LatLng position;
        String address = "";
        PointType type = PointType.POINT;
        Bitmap icon;
        String info = "";
        String name = "";
        boolean gpsFlag;
        /**
         * Route polylines attached to this point; countSegments counts points whose list is not
         * empty.
         */
        final List<Polyline> segments = new ArrayList<>();
        /**
         * Row key in the trackers table. It is set only by the cursor constructor and is used by
         * delete.
         */
        long id;
        /**
         * Null until map code assigns a marker; getMarkers skips nulls and delete checks for them.
         */
        Marker marker;
        TrackerPoint()
        {
        }
        TrackerPoint(JSONObject jsonObject, String device)
        {
            try
            {
                date = AppUtils.normalizeDate(jsonObject.getString("date"));
                // An empty device argument means the item names its own device, as in
                // last-coordinates responses.
                this.device = device.isEmpty() ? JsonUtils.getStringByPath(jsonObject, "device") : device;
                name = JsonUtils.getStringByPath(jsonObject, "name");
                position = new LatLng(jsonObject.getDouble("lat"), jsonObject.getDouble("lng"));
                gpsFlag = JsonUtils.getBooleanByPath(jsonObject, "is_gps");
                info = JsonUtils.getStringByPath(jsonObject, "info");
                type = TrackerManager.parseType(JsonUtils.getStringByPath(jsonObject, "type"));
                // The first known device with a downloaded icon wins. Devices whose icon failed to
                // load are passed over.
                for (AgentDevice el : agentDevices)
                {
                    if (el.device.equals(this.device) && el.icon != null)
                    {
                        icon = Bitmap.createScaledBitmap(el.icon, 96, 96, false);
                        break;
                    }
                }
                // Without a device icon, the icon comes from getIcon by type and GPS flag.
                if (icon == null)
                    icon = Bitmap.createScaledBitmap(getIcon(), 96, 96, false);
            } catch (Exception ignored)
            {
            }
        }
        /**
         * Reads the row the caller's cursor is on. device and icon stay unset for local rows.
         */
        TrackerPoint(Cursor cursor)
        {
            this.id = AppUtils.getCursorLong(cursor, "_id");
            this.date = AppUtils.getCursorString(cursor, "date");
            this.gpsFlag = AppUtils.getCursorBoolean(cursor, "is_gps");
            this.position = new LatLng(AppUtils.getCursorDouble(cursor, "lat"), AppUtils.getCursorDouble(cursor, "lng"));
            this.info = AppUtils.getCursorString(cursor, "info");
            this.address = AppUtils.getCursorString(cursor, "address");
            this.type = TrackerManager.parseType(AppUtils.getCursorString(cursor, "type"));
        }
        TrackerPoint(Client client, LatLng position, String address)
        {
            this.position = position;
            this.info = client.info;
            this.address = address;
            this.type = PointType.CLIENT;
        }
        /**
         * Removes the row by id, the marker from the map and the point from trackerPoints, in that
         * order. Points not built from a cursor have id 0.
         */
        public void delete()
        {
            TrackingDatabase.executeSql("DELETE FROM `trackers` WHERE _id=" + this.id);
            if (this.marker != null)
                this.marker.remove();
            else
                AppUtils.showWarning("Marker is null", false);
            trackerPoints.remove(this);
        }
        public Bitmap getIcon()
        {
            // Green means the GPS flag is set, yellow means it is not. VISIT and DOCUMENT pick
            // their own green or yellow images, while CLIENT always uses the office image.
            int resource = this.gpsFlag ? R.drawable.green_circle : R.drawable.yellow_circle;
            if (this.type == PointType.VISIT)
                resource = this.gpsFlag ? R.drawable.visit_green : R.drawable.visit_yellow;
            else if (this.type == PointType.DOCUMENT)
                resource = this.gpsFlag ? R.drawable.green_document : R.drawable.yellow_document;
            else if (this.type == PointType.CLIENT)
                resource = R.drawable.map_visitplan_office;
            return BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), resource);
        }
        public String getLabel()
        {
            // Numbers the point by its place among visits, starting at 1. A point that is not a
            // visit gets index -1, so its label starts with "(0)".
            int index = getVisits().indexOf(this);
            return "(" + (index + 1) + ")  " + AppUtils.convertDateFormat(this.date, false);
        }
    }
    /**
     * parseType only ever returns POINT, VISIT or DOCUMENT; CLIENT comes only from the client
     * constructor.
     */
    enum PointType
    {
        POINT,
        VISIT,
        DOCUMENT,
        CLIENT
    }
    /**
     * A tracked agent from the server: display name, device id matched against point devices, icon
     * URL and the downloaded icon, if any.
     */
    public static class AgentDevice
    {
        String name = "";
        String device = "";
        String iconUrl = "";
        Bitmap icon;
        /**
         * Empty device returned by findDevice when no id matches, with all strings "" and no icon.
         */
        AgentDevice()
        {
        }
        AgentDevice(String name, String device, String iconUrl)
        {
            this.name = name;
            this.device = device;
            this.iconUrl = iconUrl;
        }
    }

    /**
     * Returns "" when a visit may be saved, otherwise the message to show. It checks for a missing
     * current position, then a position within 10 m of the last loaded visit.
     */
    public static String checkPositionError()
    {
        if (GPSTracker.LocationState.isPositionEmpty())
            return MyApplication.getInstance().getString(R.string.CurrentCoordinatesNotReceived);

        List<TrackerPoint> registrationsList = getVisits();
        if (!registrationsList.isEmpty())
        {
            TrackerPoint registration = registrationsList.get(registrationsList.size() - 1);
            if (!AppUtils.isEmptyLatLng(registration.position))
            {
                int distance = GPSTracker.distanceMeters(registration.position, GPSTracker.LocationState.lastLatLng);
                // For example, a position 7 m from the last visit is rejected, while one 10 m away
                // passes.
                if (distance < 10)
                    return MyApplication.getInstance().getString(R.string.TooClosePreviousVisitPoint);
            }
        }

        return "";
    }

    /**
     * Saves the position only after checkPositionError passes. Upload starts only when the row was
     * written and the GPS tracker is on.
     */
    public static void saveCurrentPosition()
    {
        String error = checkPositionError();
        if (error.isEmpty())
        {
            boolean saved = TrackerManager.saveVisit(GPSTracker.TrackingMode.NAVIGATION);
            if (saved)
            {
                AppUtils.showInfoToast(MyApplication.getInstance().getString(R.string.CurrentPositionSavedSuccessfully), false);
                if (AppSettings.GpsSettings.gpsTrackerOn)
                    TrackerSync.startTrackersUpload();
            }
        }
        else
            AppUtils.showWarning(error, true);
    }

    /**
     * Inserts a visit row for the last known location. The result is whether executeSql reported
     * success.
     */
    public static boolean saveVisit(GPSTracker.TrackingMode mode)
    {
        String date = AppUtils.nowSqlFormatted(false);
        String address = GPSTracker.getAddress(GPSTracker.LocationState.lastLatLng);
        // A LinkedHashMap keeps the column order of the insert the same as the order of the puts.
        AbstractMap<String, Object> values = new LinkedHashMap<>();
        values.put("uuid", UUID.randomUUID().toString());
        values.put("date", date);
        values.put("lat", GPSTracker.LocationState.lastLatLng.latitude);
        values.put("lng", GPSTracker.LocationState.lastLatLng.longitude);
        // Marked as GPS when the settings treat every fix as accurate, or when the last location
        // came from the GPS source.
        boolean isGpsAvailable = AppSettings.GpsSettings.isAlwaysAccurate()
                                 || GPSTracker.LocationState.sourceOf(GPSTracker.LocationState.lastLocation) == GPSTracker.LocationState.LocationSource.GPS;
        values.put("is_gps", AppUtils.boolToInt(isGpsAvailable));
        values.put("type", "visit");
        // Text values are escaped before buildInsertSql joins them into the statement.
        values.put("address", AppUtils.escapeSql(address));
        values.put("info", AppUtils.escapeSql(""));
        values.put("mode", mode.getLabel());

        String sql = AppUtils.buildInsertSql("trackers", values, false);
        return TrackingDatabase.executeSql(sql);
    }

    /**
     * Collects markers of the loaded points, skipping points that have no marker yet.
     */
    public static ArrayList<Marker> getMarkers()
    {
        ArrayList<Marker> result = new ArrayList<>();
        for (TrackerPoint el : trackerPoints)
        {
            if (el.marker != null)
                result.add(el.marker);
        }

        return result;
    }

    /**
     * Address pieces filled by toAddressParts, where each one is "" rather than null.
     */
    public static class AddressParts
    {
        public String country;
        public String city;
        public String street;
        public String featureName;
    }
    /**
     * Current address text split into a primary part, street and place, plus whether the GPS fix
     * is held.
     */
    public static class LocationState
    {
        public static boolean gpsFixed;
        public static String street = "";
        public static String place = "";
        public static String primary = "";

        public static void reset()
        {
            primary = "";
            street = "";
            place = "";
            gpsFixed = false;
        }

        /**
         * Joins the non-empty parts with ", ". For example, primary "", street "Main St" and place
         * "12" give "Main St, 12".
         */
        public static String getDisplayText()
        {
            String result = primary;
            if (!street.isEmpty())
            {
                if (!result.isEmpty())
                    result += ", ";
                result += street;
            }
            if (!place.isEmpty())
            {
                if (!result.isEmpty())
                    result += ", ";
                result += place;
            }
            return result;
        }

        public static boolean isBlank()
        {
            return primary.isEmpty() && street.isEmpty() && place.isEmpty();
        }

        /**
         * Resets all parts first, so a failed reverse geocode leaves every part empty and gpsFixed
         * false.
         */
        public static void resolveAddress(LatLng coordinates)
        {
            reset();
            Address address = AppUtils.reverseGeocode(coordinates);
            if (address != null)
            {
                String country = address.getCountryName();
                String city = address.getLocality();
                String region = address.getSubAdminArea();
                String placeName = address.getFeatureName();
                String streetName = address.getThoroughfare();
                String label = address.getFeatureName();

                // When there is no locality, the sub-admin area and feature name stand in. For
                // example, region "North" and feature "Hill" give the city "North, Hill".
                if (city == null || city.isEmpty())
                {
                    if (region != null && placeName != null)
                        city = region + ", " + placeName;
                    else if (region != null)
                        city = region;
                    else if (placeName != null)
                        city = placeName;
                    else
                        city = "";
                }

                primary = city;
                // Prefixed with the country only when the country is non-empty.
                if (!TextUtils.isEmpty(country))
                    primary = country + ", " + city;

                if (streetName != null && !streetName.isEmpty())
                    street = streetName;
                // The feature name becomes the place only when it differs from the street, so an
                // address whose feature is the street name does not show it twice.
                if (label != null && !label.isEmpty() && !label.equals(streetName))
                    place = label;
            }
        }

        /**
         * Stores the given parts as they are. Only when addressText is empty and a position is
         * known is the primary part rebuilt from the country plus locality, or sublocality if
         * there is no locality.
         */
        public static void setLocation(String addressText, String streetText, String placeText, boolean fixed)
        {
            primary = addressText;
            street = streetText;
            place = placeText;
            gpsFixed = fixed;
            if (addressText.isEmpty() && !GPSTracker.LocationState.isPositionEmpty())
            {
                Address address = AppUtils.reverseGeocode(GPSTracker.LocationState.lastLatLng);
                if (address != null)
                {
                    primary = address.getCountryName();
                    if (address.getLocality() != null)
                        primary += ", " + address.getLocality();
                    else if (address.getSubLocality() != null)
                        primary += ", " + address.getSubLocality();
                }
            }
        }
    }

    /**
     * Returns the start point when end is false and the second point otherwise. An index past the
     * list gives (0, 0) instead of throwing.
     */
    public static LatLng getSegmentPoint(int index, boolean end)
    {
        if (index >= routeSegments.size())
            return new LatLng(0, 0);
        else if (!end)
            return routeSegments.get(index).getPoints().get(0);
        else
            return routeSegments.get(index).getPoints().get(1);
    }

    /**
     * Starts at index 1, so the first point's segments are never counted.
     */
    public static int countSegments()
    {
        int count = 0;
        for (int i = 1; i < trackerPoints.size(); i++)
        {
            if (!trackerPoints.get(i).segments.isEmpty())
                count++;
        }
        return count;
    }
    /**
     * Joins country, city, street and feature name with ", ", skipping empty parts. For example,
     * country "Ukraine", city "Kyiv" and an empty street with feature "5" give "Ukraine, Kyiv, 5".
     */
    public static String formatAddress(Address address)
    {
        String result = "";
        AddressParts parts = toAddressParts(address);

        String country = parts.country;
        String city = parts.city;
        String street = parts.street;
        String place= parts.featureName;

        if (!country.isEmpty())
            result += country;
        if (!city.isEmpty())
        {
            if (!result.isEmpty())
                result += ", ";
            result += city;
        }
        if (!street.isEmpty())
        {
            if (!result.isEmpty())
                result += ", ";
            result += street;
        }
        if (!place.isEmpty())
        {
            if (!result.isEmpty())
                result += ", ";
            result += place;
        }

        return result;
    }
    /**
     * Replaces every null field with "" so formatAddress can test isEmpty without null checks.
     */
    private static AddressParts toAddressParts(Address address)
    {
        AddressParts result = new AddressParts();
        result.country = "";
        result.city = "";
        result.street = "";
        result.featureName = "";
        if (address.getCountryName() != null)
            result.country = address.getCountryName();
        if (address.getLocality() != null)
            result.city = address.getLocality();
        if (address.getThoroughfare() != null)
            result.street = address.getThoroughfare();
        if (address.getFeatureName() != null)
            result.featureName = address.getFeatureName();
        // The sublocality is appended unless the city already contains it, ignoring case. For
        // example, "Kyiv" plus "Podil" gives "Kyiv, Podil", while a sublocality of "kyiv" is
        // dropped.
        if (address.getSubLocality() != null)
        {
            String locality = address.getSubLocality();
            if (!result.city.toUpperCase().contains(locality.toUpperCase()))
            {
                if (!result.city.isEmpty())
                    result.city += ", ";
                result.city += address.getSubLocality();
            }
        }

        return result;
    }

    /**
     * Removes each polyline from the map, then empties the list so getSegmentPoint and
     * totalDistance no longer see them.
     */
    public static void clearSegments()
    {
        for (Polyline el : routeSegments)
            el.remove();
        routeSegments.clear();
    }

    // Returns the known agent device with the given id, or an empty one
    public static AgentDevice findDevice(String device)
    {
        for (AgentDevice el : agentDevices)
        {
            if (el.device.equals(device))
                return el;
        }
        return new AgentDevice();
    }

    /**
     * Returns the loaded point whose marker equals the given one. If none matches, it returns a
     * new empty point, never null.
     */
    public static TrackerPoint findPoint(Marker marker)
    {
        for (TrackerPoint el : trackerPoints)
        {
            if (el.marker.equals(marker))
                return el;
        }
        return new TrackerPoint();
    }

    /**
     * Reads the encoded line at routes[0].overview_polyline.points and decodes it. Empty input, or
     * any parse failure (which is logged), gives an empty list.
     */
    public static List<LatLng> parseRoute(String json)
    {
        List<LatLng> latLngList = new ArrayList<>();

        if (TextUtils.isEmpty(json))
            return latLngList;

        try
        {
            JSONObject jRoot = new JSONObject(json);
            JSONArray jRoutes = jRoot.getJSONArray("routes");
            JSONObject jRoute = jRoutes.getJSONObject(0);
            JSONObject jOverviewPolyline = jRoute.getJSONObject("overview_polyline");
            String encodedString = jOverviewPolyline.getString("points");
            latLngList = decodePolyline(encodedString);
        }
        catch (Exception e)
        {
            AppUtils.logError(e.toString(), "5f8a2d4c-e969-11e8-9f32-f2801f1b9fd1");
        }
        return latLngList;
    }
    /**
     * Decodes the encoded polyline format. Each value is read as 5-bit groups from characters
     * offset by 63, where a group of 32 or more means more follow. The lowest bit holds the sign,
     * and each value is a delta added to the running latitude or longitude in units of 1e-5
     * degrees.
     */
    private static List<LatLng> decodePolyline(String encoded)
    {
        List<LatLng> poly = new ArrayList<>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len)
        {
            int b, shift = 0, result = 0;
            do
            {
                // For example, 'A' is 65, so b = 2: the group value is 2 and the value ends here,
                // since 2 < 32.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 32);
            // Undoes the sign folding: an even result such as 2 gives +1, and an odd result such
            // as 1 gives ~0 = -1. So "AA" decodes to (0.00001, 0.00001) and "@@" to (-0.00001,
            // -0.00001).
            int dLat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dLat;

            shift = 0;
            result = 0;
            do
            {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 32);
            int dLng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dLng;

            // The running sums are divided by 1e5 to turn the integer units back into degrees.
            LatLng p = new LatLng((((double) lat / 1E5)), (((double) lng / 1E5)));
            poly.add(p);
        }

        return poly;
    }
    /**
     * Sums the meter lengths of the segments. Only polylines with exactly two points count; any
     * others add nothing.
     */
    public static int totalDistance(List<Polyline> segments)
    {
        int result = 0;
        for (Polyline el : segments)
        {
            List<LatLng> points = el.getPoints();
            if (points.size() == 2)
                result += GPSTracker.distanceMeters(points.get(0), points.get(1));
        }
        return result;
    }
    public static PointType parseType(String value)
    {
        // Only "visit" and "document" map to their own types; every other value, including "",
        // becomes POINT.
        if (value.equals("visit"))
            return PointType.VISIT;
        else if (value.equals("document"))
            return PointType.DOCUMENT;
        else
            return PointType.POINT;
    }
    /**
     * Visits in trackerPoints order. getLabel numbers points by their place in this list, and
     * checkPositionError takes its last entry.
     */
    public static ArrayList<TrackerPoint> getVisits()
    {
        ArrayList<TrackerPoint> result = new ArrayList<>();
        for (TrackerPoint el : trackerPoints)
        {
            if (el.type == PointType.VISIT)
                result.add(el);
        }
        return result;
    }
}
