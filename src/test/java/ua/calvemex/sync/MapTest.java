/*
 * Robolectric tests that drive the map screen and TrackerManager against local HTTP servers for
 * the tracker and for Google's APIs, started once for the whole class. Each test starts the app,
 * opens MapActivity through the main menu's map button, seeds the trackers table or posts points
 * to the tracker server, and then checks TrackerManager.trackerPoints, the database, or the
 * intents, toasts and dialogs the screen produces. Loads run through TrackerManager's callback,
 * and the load helper blocks until that callback fires. The servers and whatever they hold persist
 * across tests, while trackerPoints and the location providers are reset before each test.
 */
package ua.calvemex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.base.FilterCache;
import stubs.GoogleApis;
import stubs.TrackerServer;

/** The map screen without Google Play services: its data, visits, routes, buttons and lifecycle. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class MapTest extends AppTestBase {
    /**
     * Shared by every test; tests change what the server answers by writing or deleting files in
     * its folder, as the refusal case does with secret_key.txt.
     */
    static TrackerServer tracker;
    /**
     * Records each route it is asked for in routes, which the routing test clears and then
     * inspects.
     */
    static GoogleApis google;

    /** The tracker and Google's stand-ins (AppTestBase starts the vendor site's before). */
    @BeforeClass
    public static void startMapStandIns() throws Exception {
        // Each server gets its own fresh temporary folder, so files written into one never affect
        // the other.
        tracker = serve(new TrackerServer(Files.createTempDirectory("tracker").toFile()), "GPSTracker_HTTP");
        google = serve(new GoogleApis(Files.createTempDirectory("google").toFile()), "GoogleUrl");
        Files.writeString(new File(tracker.folder, "google_maps_api_key.txt").toPath(), "maps-key");
        Files.writeString(new File(google.folder, "api_key.txt").toPath(), "maps-key");
        // The Maps API base is registered on its own key, separate from GoogleUrl, but it points
        // at the same server.
        HostApplication.servers.put("GoogleMapsApiUrl", google.mapsApiUrl());
    }

    /**
     * Closes both servers once, after every test in the class has run.
     */
    @AfterClass
    public static void stopMapStandIns() {
        tracker.close();
        google.close();
    }

    /**
     * The diagnostics test disables the network provider, so both providers are switched back on
     * before each test; trackerPoints is static and would otherwise carry points over from the
     * previous load.
     */
    @Before
    public void providersOn() {
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        TrackerManager.trackerPoints.clear();
    }

    /**
     * In Robolectric the click only records the start intent; the helper builds MapActivity from
     * that intent and runs setup, taking it through create, start and resume.
     */
    static ActivityController<MapActivity> openMap(MainActivity main) {
        main.btnClick(main.findViewById(R.id.btnMap));
        return Robolectric.buildActivity(MapActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /**
     * Writes straight into the trackers table with a random uuid; gps is stored as 1 or 0, and
     * type is "" for a plain fix or "visit" for a visit.
     */
    static void addTracker(String date, double lat, double lng, boolean gps, String type) {
        TrackingDatabase.database.execSQL("INSERT INTO trackers (uuid, date, lat, lng, is_gps, type) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{java.util.UUID.randomUUID().toString(), date, lat, lng, gps ? 1 : 0, type});
    }

    /**
     * Asserting 200 here makes a rejected fixture fail at the post itself, rather than later as
     * missing points.
     */
    static void post(String url, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }

    /**
     * Uses the same key the filter button passes to FilterActivity, the map class name plus "_"
     * plus Document.defaultType; tests change conditions on the returned filter and pass it to
     * loadPoints.
     */
    static ReportFilter mapFilter() {
        return FilterCache.getInstance().getFilter(MapActivity.class.getName() + "_" + Document.defaultType);
    }

    /** Loads through TrackerManager as the map's modes do; returns the error the callback got. */
    static String load(java.util.function.Consumer<TrackerManager.TrackerCallback> loader) throws InterruptedException {
        // A one-element array lets the lambda write the result; null means the callback has not
        // fired yet, and success arrives as "", so waitFor stops on either outcome. The fitBounds
        // argument is ignored.
        String[] error = {null};
        loader.accept((e, fitBounds) -> error[0] = e);
        waitFor(() -> error[0] != null);
        return error[0];
    }

    /**
     * The where text is appended as given; COUNT(*) yields one row, so the -1 branch only covers
     * an empty cursor.
     */
    static long count(String where) {
        try (android.database.Cursor c = TrackingDatabase.database.rawQuery("SELECT COUNT(*) FROM trackers WHERE " + where, null)) {
            return c.moveToNext() ? c.getLong(0) : -1;
        }
    }

    /**
     * Appends a time to today's date part, the same part the diagnostics test matches, giving the
     * date column format used in the fixtures.
     */
    static String today(String time) {
        return AppUtils.nowSqlFormatted(true) + " " + time;
    }

    /**
     * Without a map the screen must still open, and its buttons must start the filter, satellites,
     * settings and address-search screens.
     */
    @Test
    public void opensFromTheMenuAndOtherScreensWithoutAMap() throws Exception {
        MainActivity main = startApp();
        MapActivity map = openMap(main).get();
        assertFalse("no Play services: the screen stays, without a map", map.isFinishing());

        map.btnClick(map.findViewById(R.id.btnFilter));
        Intent filter = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(FilterActivity.class.getName(), filter.getComponent().getClassName());
        // The filter screen receives the key under which the map's filter is cached.
        assertEquals(MapActivity.class.getName() + "_" + Document.defaultType, filter.getStringExtra("AT.FilterKey"));
        map.btnClick(map.findViewById(R.id.btnSatellites));
        assertEquals(GpsDiagnosticActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        map.btnClick(map.findViewById(R.id.btnSettings));
        assertEquals(PrefsActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        map.btnClick(map.findViewById(R.id.btnSearchAddress));
        assertEquals(SearchAddressDialog.class.getName(), shadowOf(map).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // the navigation broadcast reaches the screen; with no map nothing is drawn
        Intent fix = new Intent("LOCATION_CHANGED").putExtra("status_location", 100).setPackage(map.getPackageName());
        // A location broadcast addressed to the app's package with status 100; the test only
        // requires that handling it does not throw.
        map.sendBroadcast(fix);
        // Runs the main looper so the screen's receiver actually handles the broadcast.
        shadowOf(Looper.getMainLooper()).idle();

        // the client card and the visit plan open the map on a point through TrackerManager.openMap
        TrackerManager.openMap(main, "50.45,30.52", "Corner Shop Ltd", "");
        // The point to show travels as the AT.PointOnMap extra in "lat,lng" form.
        Intent point = shadowOf(main).getNextStartedActivity();
        assertEquals("50.45,30.52", point.getStringExtra("AT.PointOnMap"));
        assertFalse(Robolectric.buildActivity(MapActivity.class, point).setup().get().isFinishing());
        // A static setting; it is reset at the end of the test so later tests get MapActivity
        // intents again.
        AppSettings.GpsSettings.useAlternativeNavProgram = true;
        TrackerManager.openMap(main, "50.45,30.52", "Corner Shop Ltd", "");
        // With the alternative program, "50.45,30.52" appears both as the geo path and in q,
        // followed by the label in parentheses.
        assertEquals("geo:50.45,30.52?q=50.45,30.52 (Corner Shop Ltd)", shadowOf(main).getNextStartedActivity().getDataString());
        AppSettings.GpsSettings.useAlternativeNavProgram = false;
    }

    /**
     * Local rows load in time order; a row typed "visit" becomes PointType.VISIT and receives a
     * positive id.
     */
    @Test
    public void loadsHistoryFromTheDatabaseAndTheTrackerServer() throws Exception {
        MainActivity main = startApp();
        openMap(main);
        addTracker(today("08:00:00"), 50.1, 30.1, true, "");
        addTracker(today("09:00:00"), 50.2, 30.2, false, "visit");
        ReportFilter filter = mapFilter();

        assertEquals("", load(cb -> TrackerManager.loadPoints(filter, cb, true)));
        assertEquals(2, TrackerManager.trackerPoints.size());
        assertEquals(TrackerManager.PointType.VISIT, TrackerManager.trackerPoints.get(1).type);
        assertTrue(TrackerManager.trackerPoints.get(1).id > 0);
        // The "Visits" view mode keeps only visit rows, so the two loaded points drop to one.
        filter.setCondition(FilterValue.FilterType.VIEW_MODE_MAP, "Visits");
        load(cb -> TrackerManager.loadPoints(filter, cb, true));
        assertEquals(1, TrackerManager.trackerPoints.size());

        // another agent's day comes from the tracker server
        post(tracker.url() + "/index.php?edit_trackers=add", "{\"device\":\"AT-OTHER\",\"trackers\":["
                + "{\"id\":1,\"uuid\":\"o1\",\"date\":\"" + today("10:00:00") + "\",\"lat\":49.8,\"lng\":24.0,\"is_gps\":true,\"type\":\"visit\"},"
                + "{\"id\":2,\"uuid\":\"o2\",\"date\":\"" + today("11:00:00") + "\",\"lat\":49.9,\"lng\":24.1}]}");
        // The view mode is cleared so both server points count; setting the agent to another
        // device makes the load ask the tracker server.
        filter.setCondition(FilterValue.FilterType.VIEW_MODE_MAP, "");
        filter.setCondition(FilterValue.FilterType.AGENT, "AT-OTHER");
        assertEquals("", load(cb -> TrackerManager.loadPoints(filter, cb, true)));
        assertEquals(2, TrackerManager.trackerPoints.size());
        assertEquals("AT-OTHER", TrackerManager.trackerPoints.get(0).device);
        // is_gps true becomes gpsFlag; the second posted point has neither is_gps nor type, and
        // only its position is checked.
        assertTrue(TrackerManager.trackerPoints.get(0).gpsFlag);
        assertEquals(new LatLng(49.9, 24.1), TrackerManager.trackerPoints.get(1).position);

        // a refusal's text reaches the screen instead of "no data"
        File secret = new File(tracker.folder, "secret_key.txt");
        // A key that differs from the app's makes the server refuse, and the refusal text comes
        // back through the callback as the error.
        Files.writeString(secret.toPath(), "other-key");
        assertEquals("Wrong key", load(cb -> TrackerManager.loadPoints(filter, cb, true)));
        assertTrue(secret.delete());
        // The file and the agent condition are restored because the servers and the filter cache
        // outlive this test.
        filter.setCondition(FilterValue.FilterType.AGENT, "");
    }

    /**
     * The agent has two points, one hour old and current; loadLastPoints keeps only the latest,
     * 48.2,25.2, labelled with the name from devices.json.
     */
    @Test
    public void loadsAgentsAndVisitPlanPoints() throws Exception {
        MainActivity main = startApp();
        post(tracker.url() + "/index.php?edit_trackers=add", "{\"device\":\"AT-AGENT\",\"trackers\":["
                + "{\"id\":1,\"uuid\":\"a1\",\"date\":\"" + AppUtils.formatTimestamp(System.currentTimeMillis() - 3_600_000, false) + "\",\"lat\":48.1,\"lng\":25.1},"
                + "{\"id\":2,\"uuid\":\"a2\",\"date\":\"" + AppUtils.nowSqlFormatted(false) + "\",\"lat\":48.2,\"lng\":25.2}]}");
        Files.writeString(new File(tracker.folder, "devices.json").toPath(), "[{\"name\":\"Anna\",\"device\":\"AT-AGENT\"}]");
        // Loading agent devices is asynchronous, so the test waits until the list fills.
        TrackerManager.loadAgentDevices();
        waitFor(() -> !TrackerManager.agentDevices.isEmpty());
        assertEquals("Anna", TrackerManager.findDevice("AT-AGENT").name);
        assertEquals("", load(cb -> TrackerManager.loadLastPoints(cb, true)));
        List<TrackerManager.TrackerPoint> agent = new ArrayList<>();
        // trackerPoints can also hold other devices' last points, since the tracker server keeps
        // earlier tests' posts, so only this agent's points are kept.
        for (TrackerManager.TrackerPoint point : TrackerManager.trackerPoints)
            if (point.device.equals("AT-AGENT")) agent.add(point);
        assertEquals(1, agent.size());
        assertEquals(new LatLng(48.2, 25.2), agent.get(0).position);
        assertEquals("Anna", agent.get(0).name);

        // the visit plan's clients that have coordinates
        String plan = Database.queryString("uuid", "doc_visitplans", "");
        Document document = new Document(plan, Document.DocumentType.VISIT_PLAN, true);
        Client first = document.lines.get(0).link.client;
        // Stored coordinates may contain a space after the comma; "50.40, 30.60" must parse to
        // 50.40,30.60.
        Database.database.execSQL("UPDATE clients SET lat_lng = ? WHERE uuid = ?", new Object[]{"50.40, 30.60", first.getUuid()});
        // The document is reopened so its lines pick up the client's new coordinates.
        document = new Document(plan, Document.DocumentType.VISIT_PLAN, true);
        // An effectively final copy so the lambda can capture it.
        Document loaded = document;
        assertEquals("", load(cb -> TrackerManager.loadRoute(loaded, cb, true)));
        // Only clients with coordinates become points, and here that is just the first line's
        // client, shown with the client's name as info.
        assertEquals(1, TrackerManager.trackerPoints.size());
        assertEquals(TrackerManager.PointType.CLIENT, TrackerManager.trackerPoints.get(0).type);
        assertEquals(first.name, TrackerManager.trackerPoints.get(0).info);
        assertEquals(new LatLng(50.40, 30.60), TrackerManager.trackerPoints.get(0).position);
    }

    /**
     * A fresh GPS fix at 50.3,30.3 with 8 m accuracy makes the visit button store an is_gps=1
     * visit at that spot.
     */
    @Test
    public void addsAVisitAndDeletesItByATapInHistory() throws Exception {
        MapActivity map = openMap(startApp()).get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.3);
        fix.setLongitude(30.3);
        fix.setAccuracy(8);
        GPSTracker.LocationState.updatePosition(fix);

        map.btnClick(map.findViewById(R.id.btnAddVisitMarker));
        waitFor(() -> TrackerManager.getVisits().size() == 1);
        assertEquals(1, count("type='visit' AND is_gps=1 AND lat=50.3"));
        map.btnClick(map.findViewById(R.id.btnAddVisitMarker));
        // A second visit at the same spot is refused with a toast, and the row count stays at 1.
        assertEquals(map.getString(R.string.TooClosePreviousVisitPoint), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("type='visit'"));

        map.btnClick(map.findViewById(R.id.btnHistoryOnMap));
        // In history mode a tap 0.0001 degrees north of the visit, about 11 m away, selects that
        // visit and asks whether to delete it.
        map.onMapClick(new LatLng(50.3001, 30.3));
        // Attaches the dialog fragment before it is looked up by tag.
        map.getSupportFragmentManager().executePendingTransactions();
        DialogFragment question = (DialogFragment) map.getSupportFragmentManager().findFragmentByTag("delete_visit_dialog");
        ((AlertDialog) question.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets work queued on the main looper by the confirmation finish before the row and the
        // visit list are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count("type='visit'"));
        assertTrue(TrackerManager.getVisits().isEmpty());
    }

    /**
     * Each fixture line notes its distance from the previous GPS point: 0.0009 degrees of latitude
     * is about 100 m, and 50.4509 to 50.5 is 0.0491 degrees, about 5.5 km. The network fix is
     * skipped, so the origin of the one Directions request is the last GPS point before it.
     */
    @Test
    public void routeJoinsNearPairsRoutesTheOthersAndSkipsFarOnes() throws Exception {
        MapActivity map = openMap(startApp()).get();
        addTracker(today("08:00:00"), 50.45, 30.52, true, "");
        addTracker(today("08:10:00"), 50.4509, 30.52, true, "");   // 100 m on: joined straight
        addTracker(today("08:20:00"), 50.495, 30.52, false, "");   // a network fix: not routed
        addTracker(today("08:30:00"), 50.5, 30.52, true, "visit"); // 5.5 km on: asked of Directions
        addTracker(today("09:00:00"), 55.75, 37.62, true, "");     // 750 km on: too far to route
        load(cb -> TrackerManager.loadPoints(mapFilter(), cb, true));
        assertEquals(5, TrackerManager.trackerPoints.size());

        // Clearing first means only the requests made by this button are counted.
        google.routes.clear();
        map.btnClick(map.findViewById(R.id.btnCreateRoute));
        String tooFar = map.getString(R.string.TooGreatDistanceForRouting);
        // Routing runs asynchronously; the test waits for the too-far message caused by the 750 km
        // pair.
        waitFor(() -> latestDialogText().equals(tooFar));
        assertEquals(tooFar, latestDialogText());
        // Each request is recorded as "origin>destination"; the 100 m pair is joined without a
        // request and the far pair gets none.
        assertEquals(List.of("50.4509,30.52>50.5,30.52"), new ArrayList<>(google.routes));
    }

    @Test
    public void decodesGooglePolylines() {
        // Google's documented example; a denied request decodes to nothing
        String json = "{\"routes\":[{\"overview_polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}}]}";
        assertEquals(List.of(new LatLng(38.5, -120.2), new LatLng(40.7, -120.95), new LatLng(43.252, -126.453)),
                TrackerManager.parseRoute(json));
        assertTrue(TrackerManager.parseRoute("{\"status\":\"REQUEST_DENIED\",\"routes\":[]}").isEmpty());
        // closestPoint projects the third point onto the segment from the first to the second:
        // 50.001,30.5 onto the 50.0 parallel between 30.0 and 31.0 lands at 50.0,30.5.
        assertEquals(new LatLng(50.0, 30.5), TrackerManager.closestPoint(new LatLng(50.0, 30.0), new LatLng(50.0, 31.0), new LatLng(50.001, 30.5)));
    }

    /**
     * A rotation-vector sensor is added so registerSensor has a sensor to listen to.
     */
    @Test
    public void afterAPauseTheCompassComesBackAndAnExitStopsTheTracker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        ActivityController<MapActivity> controller = openMap(startApp());
        MapActivity map = controller.get();
        map.registerSensor();
        // After a pause and resume, registering again must leave the activity listening.
        controller.pause().resume();
        map.registerSensor();
        assertTrue("the compass listens again after a pause", shadowOf(sensors).hasListener(map));

        // opening another screen saves the state; coming back makes the next destroy a real exit
        controller.pause().stop().saveInstanceState(new Bundle()).restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStoppedService() != null) ;
        // finish makes the following destroy count as a real exit, which stops the GPSTracker
        // service.
        map.finish();
        controller.pause().stop().destroy();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(GPSTracker.class.getName(), stopped.getComponent().getClassName());
    }

    /**
     * With the network provider off, a GPS fix at 8 m and one uploaded tracker row, the
     * diagnostics text must report each of these as label: value.
     */
    @Test
    public void diagnosticsShowProvidersFixTrackerAndUploads() throws Exception {
        MapActivity map = openMap(startApp()).get();
        LocationManager lm = map.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.3);
        fix.setLongitude(30.3);
        fix.setAccuracy(8);
        GPSTracker.LocationState.updatePosition(fix);
        // Logging is enabled so a successful upload records its time under the preference the test
        // waits on.
        AppSettings.putBoolean2("Logging", true);
        addTracker(today("08:00:00"), 50.3, 30.3, true, "");
        TrackerSync.startTrackersUpload();
        waitFor(() -> !AppSettings.getStringPref("Log_LastestSuccessfulSendingTrackers", "").isEmpty());

        map.btnClick(map.findViewById(R.id.btnSatellites));
        GpsDiagnosticActivity diagnostic = Robolectric.buildActivity(GpsDiagnosticActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
        String text = ((TextView) diagnostic.findViewById(R.id.tvDiagnostic)).getText().toString();
        String yes = map.getString(R.string.Yes), no = map.getString(R.string.No);
        assertTrue(text, text.contains(map.getString(R.string.GpsProvider) + ": " + yes));
        assertTrue(text, text.contains(map.getString(R.string.NetworkProvider) + ": " + no));
        assertTrue(text, text.contains(map.getString(R.string.GeolocationQuality) + ": " + map.getString(R.string.GeololocationQualityExcellent)));
        // The space after 8 fixes where the number ends; the unit follows it.
        assertTrue(text, text.contains(map.getString(R.string.Accuracy) + ": 8 "));
        // The expected value is read from GPSTracker.running at assert time because the service
        // state is not set by this test.
        assertTrue(text, text.contains(map.getString(R.string.GpsTrackerRunning) + ": " + (GPSTracker.running ? yes : no)));
        // Only the date part of the last upload time is compared.
        assertTrue(text, text.contains(map.getString(R.string.LastSuccessfulSendingTrackers) + ": " + AppUtils.nowSqlFormatted(true)));
    }
}
