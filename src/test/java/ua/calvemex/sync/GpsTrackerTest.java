/*
 * Tests GPSTracker through the framework LocationManager, feeding it fixes through Robolectric's
 * shadow. The service is started from the intents the app itself sends. Fixes are filtered by age,
 * distance and accuracy before being stored in the trackers table. The map screen switches the
 * tracking mode, and the service stops when the app leaves the foreground. Other tests cover the
 * permission request, the distance helpers and the accuracy and power settings screen. fix builds
 * fixes with rising elapsed times, trackers counts the stored rows, and startedService finds the
 * service intents the app issued.
 */
package ua.calvemex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.List;

/** GPSTracker on its LocationManager path (no Play services), its rules, and the tracking settings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class GpsTrackerTest extends AppTestBase {
    /**
     * Counts the fixes made across all tests and is never reset, so each new fix gets a later
     * elapsed time than every fix before it.
     */
    private static long fixes;

    /** A fix a minute after the last one (the location manager holds back fixes closer in time). */
    static Location fix(double lat, double lng, float accuracy, long ageMillis) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() - ageMillis);
        // Example: the third fix gets 3 × 60 s of elapsed time, one minute after the second. Only
        // the wall-clock time sets its age.
        location.setElapsedRealtimeNanos(++fixes * 60_000_000_000L);
        return location;
    }

    static long trackers() {
        // COUNT(*) always returns one row; -1 would appear only if it returned none.
        try (android.database.Cursor c = TrackingDatabase.database.rawQuery("SELECT COUNT(*) FROM trackers", null)) {
            return c.moveToNext() ? c.getLong(0) : -1;
        }
    }

    /** The next service intent the app started with that action. */
    static Intent startedService(Application app, String action, Object mode) {
        // Takes intents off Robolectric's queue of started services. Non-matching intents ahead of
        // the match are consumed and can't be found by a later call; a null mode matches any mode.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (action.equals(intent.getAction()) && (mode == null || mode.equals(intent.getSerializableExtra("tracking_mode"))))
                return intent;
        return null;
    }

    @Test
    public void tracksFromTheAppsStartUntilItGoesToTheBackground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the app starts, so the tracker can run in the foreground and post its
        // notification.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.FOREGROUND_SERVICE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppSettings.putBoolean2("GPSTrackerOn", true);
        AppSettings.loadAllSettings();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the app's start finish its queued work before the service intent is looked for.
        settle(20000);

        // MyApplication starts the service in the foreground mode
        Intent start = startedService(app, "ua.calvemex.at.gps.SET_MODE", GPSTracker.TrackingMode.FOREGROUND);
        assertNotNull(start);
        // The service is built by hand from the app's intent, because Robolectric doesn't run
        // started services; this command has startId 1.
        ServiceController<GPSTracker> service = Robolectric.buildService(GPSTracker.class, start).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // Location updates are requested after the start. A GPS listener being present shows the
        // service is listening before any fix is sent.
        waitFor(() -> !shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(GPSTracker.running);

        shadowOf(lm).simulateLocation(fix(50.45, 30.52, 8, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The first fix is stored as one row, marked as GPS, foreground mode and not yet sent.
        assertEquals(1, trackers());
        assertEquals(1, MapTest.count("lat=50.45 AND lng=30.52 AND is_gps=1 AND mode='FG' AND is_sent=0"));
        // Notification id 1 is the tracker's notification, and its text is updated with the
        // accuracy of the latest fix.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(app.getString(R.string.Accuracy) + ": 8"));

        shadowOf(lm).simulateLocation(fix(50.60, 30.60, 8, 6 * 60_000));  // older than 5 minutes
        shadowOf(lm).simulateLocation(fix(50.4503, 30.52, 8, 0));         // 33 m from the recent points
        shadowOf(Looper.getMainLooper()).idle();
        // Both of the last two fixes are rejected, so the count stays at 1.
        assertEquals(1, trackers());
        shadowOf(lm).simulateLocation(fix(50.4506, 30.52, 80, 0));        // network fixes are compared with their own
        shadowOf(lm).simulateLocation(fix(50.46, 30.52, 8, 0));           // 1.1 km on
        shadowOf(Looper.getMainLooper()).idle();
        // Both of the last two are stored, three rows in all. Example: 0.01° of latitude is about
        // 1.1 km, far beyond the radius.
        assertEquals(3, trackers());

        // the map screen switches it to navigation, which broadcasts each fix
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
        // MapActivity sends SET_MODE with the navigation mode, and the same service receives it as
        // startId 2.
        Intent navigation = startedService(app, "ua.calvemex.at.gps.SET_MODE", GPSTracker.TrackingMode.NAVIGATION);
        assertNotNull(navigation);
        service.withIntent(navigation).startCommand(0, 2);
        shadowOf(lm).simulateLocation(fix(50.47, 30.52, 8, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Keeps the last LOCATION_CHANGED broadcast, which is the one for the fix just sent.
        Intent broadcast = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ("LOCATION_CHANGED".equals(intent.getAction())) broadcast = intent;
        assertEquals(100, broadcast.getIntExtra("status_location", 0));
        // Fixes stored in this mode are marked NAV.
        assertEquals(1, MapTest.count("lat=50.47 AND mode='NAV'"));

        // with background tracking off, leaving the app stops the service
        map.pause().stop();
        main.pause().stop();
        // Pausing and stopping both activities makes the app send the stop intent.
        Intent stop = startedService(app, "GPSTracker.ACTION_STOP", null);
        assertNotNull(stop);
        service.withIntent(stop).startCommand(0, 3);
        // The stop command clears running, stops the service itself and removes every location
        // listener.
        assertFalse(GPSTracker.running);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void asksOnlyForPermissionsNotYetGranted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // The flag is reset before each call, so each call starts as if no request had been made
        // yet.
        GPSTracker.permissionRequested = false;
        // Returns true because every permission it needs is already granted.
        assertTrue(GPSTracker.requestPermissions(main));
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        GPSTracker.permissionRequested = false;
        // With notifications denied, the call returns false and requests only that one permission.
        assertFalse(GPSTracker.requestPermissions(main));
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS),
                List.of(shadowOf(main).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void distancesAndNearbyPoints() {
        // 0.001° of latitude is about 111 m.
        assertEquals(111, GPSTracker.distanceMeters(new LatLng(50.0, 30.0), new LatLng(50.001, 30.0)));
        // A point at 0,0 gives a distance of 0, whatever the other point.
        assertEquals(0, GPSTracker.distanceMeters(new LatLng(0, 0), new LatLng(50.001, 30.0)));
        // nearby means within the radius of the recent points' centroid
        List<LatLng> recent = List.of(new LatLng(50.0, 30.0), new LatLng(50.001, 30.0));
        // The centroid is the mean of the coordinates: (50.0 + 50.001) / 2 = 50.0005.
        assertEquals(new LatLng(50.0005, 30.0), GPSTracker.centroid(recent));
        // 50.0009 is 0.0004° (about 44 m) from the centroid, within 50 m; 50.0011 is about 67 m
        // away; an empty list has no point to be near.
        assertTrue(GPSTracker.isNearAny(new LatLng(50.0009, 30.0), recent, 50));
        assertFalse(GPSTracker.isNearAny(new LatLng(50.0011, 30.0), recent, 50));
        assertFalse(GPSTracker.isNearAny(new LatLng(50.0, 30.0), List.of(), 50));
    }

    @Test
    public void accuracyAndPowerSettingsPerModeAndReset() throws Exception {
        ActivityController<PrefsActivity> prefs = Robolectric.buildActivity(PrefsActivity.class).setup();
        // Calls the activity's click handler directly with the button view.
        prefs.get().btnClick(prefs.get().findViewById(R.id.btnLocationAccuracyPower));
        ActivityController<LocationAccuracyPowerActivity> controller =
                Robolectric.buildActivity(LocationAccuracyPowerActivity.class, shadowOf(prefs.get()).getNextStartedActivity()).setup();
        LocationAccuracyPowerActivity screen = controller.get();
        android.view.View navigation = screen.findViewById(R.id.llNavigation);
        // Navigation's default minimum time, shown in seconds.
        assertEquals("5", ((EditText) navigation.findViewById(R.id.txtMinTime)).getText().toString());
        ((Spinner) navigation.findViewById(R.id.spPriority)).setSelection(2);
        ((EditText) navigation.findViewById(R.id.txtMinTime)).setText("7");
        ((EditText) navigation.findViewById(R.id.txtMinDistance)).setText("12");
        ((EditText) navigation.findViewById(R.id.txtMaxAccuracy)).setText("20");
        ((EditText) screen.findViewById(R.id.llBackground).findViewById(R.id.txtMinTime)).setText("abc");
        // Pausing saves the fields. The minimum time is stored in milliseconds (7 → 7000), spinner
        // position 2 means low power, and "abc" leaves the background mode at 60000.
        controller.pause();
        GPSTracker.TrackingMode nav = GPSTracker.TrackingMode.NAVIGATION;
        assertEquals(Priority.PRIORITY_LOW_POWER, AppSettings.GpsSettings.getPriority(nav));
        assertEquals(7000, AppSettings.GpsSettings.getMinTime(nav));
        assertEquals(12f, AppSettings.GpsSettings.getMinDistance(nav), 0);
        assertEquals(20f, AppSettings.GpsSettings.getMaxAccuracy(nav), 0);
        assertEquals("text that is no number keeps the value", 60000, AppSettings.GpsSettings.getMinTime(GPSTracker.TrackingMode.BACKGROUND));

        controller.resume();
        // Reset puts the defaults back on the screen, and the next pause saves them: high accuracy
        // and a maximum accuracy of 30.
        screen.btnClick(screen.findViewById(R.id.btnReset));
        assertEquals("5", ((EditText) navigation.findViewById(R.id.txtMinTime)).getText().toString());
        controller.pause();
        assertEquals(Priority.PRIORITY_HIGH_ACCURACY, AppSettings.GpsSettings.getPriority(nav));
        assertEquals(30f, AppSettings.GpsSettings.getMaxAccuracy(nav), 0);
    }
}
