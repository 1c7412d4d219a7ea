/*
 * Builds a text report every second from static state in GPSTracker and AppSettings and from a
 * count query on the tracking database, then posts itself again on a main-thread handler. onResume
 * registers a GNSS status callback on API 24 and above when location permission is held; the
 * callback writes satellite counts into fields that the next refresh reads. onResume then starts
 * the refresh loop. onPause removes the pending refresh and the callback, so neither runs while
 * the screen is hidden. Both run on the main looper, so the shared fields need no locking.
 */
package ua.calvemex.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.TextView;

import app.base.BaseEdgeToEdgeActivity;

/**
 * Read-only view of the location state: providers, permissions, satellites, the last fix kept by
 * GPSTracker.LocationState, the tracker service and the tracker uploads. It is refreshed every
 * second while shown.
 */
public class GpsDiagnosticActivity extends BaseEdgeToEdgeActivity {

    /**
     * The refresh loop and the GNSS callback are both delivered on this main-looper handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks in onPause matches the one that was posted.
     */
    private final Runnable refreshTask = this::refresh;
    /**
     * Typed as Object so the field does not name GnssStatus.Callback, which exists only from API
     * 24; null while no callback is registered.
     */
    private Object gnssCallback;
    // Satellites seen and used in the fix by the last GNSS status; -1 until one arrives.
    private int satellitesVisible = -1, satellitesUsed;

    private String yesNo(boolean value) {
        return getString(value ? R.string.Yes : R.string.No);
    }

    private String prefOrUnknown(String name) {
        String value = AppSettings.getStringPref(name, "");
        // An empty preference is shown as "not known" instead of a blank value.
        return value.isEmpty() ? getString(R.string.NotKnown) : value;
    }

    private void addLine(StringBuilder text, int label, String value) {
        // Each line reads "label: value".
        text.append(getString(label)).append(": ").append(value).append('\n');
    }

    private static int countUnsentTrackers() {
        // A null cursor, or one with no row, gives a count of 0.
        Cursor c = TrackingDatabase.query("SELECT COUNT(*) AS count FROM `trackers` WHERE is_sent=0");
        if (c != null)
            try {
                if (c.moveToNext())
                    return (int) AppUtils.getCursorLong(c, "count");
            } finally {
                c.close();
            }
        return 0;
    }

    private void refresh() {
        StringBuilder text = new StringBuilder();
        addLine(text, R.string.GpsProvider, yesNo(GPSTracker.LocationState.isGpsEnabled()));
        addLine(text, R.string.NetworkProvider, yesNo(GPSTracker.LocationState.isNetworkEnabled()));
        addLine(text, R.string.LocationPermission, yesNo(GPSTracker.hasLocationPermission()));
        addLine(text, R.string.BackgroundLocationPermission, yesNo(GPSTracker.hasBackgroundLocation()));
        // Shown as used over visible, so 7 satellites used out of 12 seen reads "7 / 12".
        addLine(text, R.string.Satellites, satellitesVisible < 0 ? getString(R.string.NotKnown) : satellitesUsed + " / " + satellitesVisible);
        text.append('\n');

        Location location = GPSTracker.LocationState.lastLocation;
        // qualityText reads only the given fix and the app's strings, so a bare instance serves.
        addLine(text, R.string.GeolocationQuality, new GPSTracker().qualityText(location));
        if (location != null) {
            addLine(text, R.string.YourCurrentPositionIs, location.getLatitude() + ", " + location.getLongitude());
            // Accuracy is cut to whole metres by the int cast.
            addLine(text, R.string.Accuracy, (int) location.getAccuracy() + " " + getString(R.string.Meter_short));
            // Formatted in the device's local time.
            addLine(text, R.string.LocationTime, DateFormat.format("yyyy-MM-dd HH:mm:ss", location.getTime()).toString());
            addLine(text, R.string.LocationProvider, location.getProvider() + " (" + GPSTracker.LocationState.sourceOf(location) + ")");
        }
        text.append('\n');

        addLine(text, R.string.GpsTrackerOn, yesNo(AppSettings.GpsSettings.gpsTrackerOn));
        addLine(text, R.string.BackgroundGpsTracker, yesNo(AppSettings.GpsSettings.backgroundGpsTracker));
        addLine(text, R.string.GpsTrackerRunning, yesNo(GPSTracker.running));
        addLine(text, R.string.TrackingServer, AppSettings.GpsSettings.trackerHttpServer.isEmpty()
                ? getString(R.string.TrackingServerNotSpecified) : AppSettings.GpsSettings.trackerHttpServer);
        addLine(text, R.string.UnsentTrackers, String.valueOf(countUnsentTrackers()));
        // TrackerSync writes these two only while the "Logging" setting is on.
        addLine(text, R.string.LastAttemptSendingTrackers, prefOrUnknown("Log_LastestAttemptSendingTrackers"));
        addLine(text, R.string.LastSuccessfulSendingTrackers, prefOrUnknown("Log_LastestSuccessfulSendingTrackers"));

        ((TextView) findViewById(R.id.tvDiagnostic)).setText(text.toString().trim());
        // Schedules the next run; onPause removes it.
        handler.postDelayed(refreshTask, 1000);
    }

    @SuppressLint("MissingPermission")
    private void registerGnss() {
        // Below API 24 or without location permission, satellites stay "not known".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !GPSTracker.hasLocationPermission())
            return;
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        GnssStatus.Callback callback = new GnssStatus.Callback() {
            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                int used = 0;
                for (int i = 0; i < status.getSatelliteCount(); i++) {
                    if (status.usedInFix(i))
                        used++;
                }
                // Used counts the satellites whose usedInFix is true; visible counts all
                // satellites in the status.
                satellitesUsed = used;
                satellitesVisible = status.getSatelliteCount();
            }
        };
        try {
            // A callback is kept only when registration returns true, so unregisterGnss skips the
            // case where registration failed.
            if (locationManager != null && locationManager.registerGnssStatusCallback(callback, handler))
                gnssCallback = callback;
        } catch (Exception e) {
            // A failure is only logged; the rest of the report still works.
            AppUtils.logError(e.toString(), "b6026582-dc58-4192-a1a2-94f9d6959741");
        }
    }

    private void unregisterGnss() {
        if (gnssCallback == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return;
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null)
            locationManager.unregisterGnssStatusCallback((GnssStatus.Callback) gnssCallback);
        // Cleared so a second pause does not unregister again.
        gnssCallback = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_diagnostic);
        setTitle(getString(R.string._app_name) + " - " + getString(R.string.NavigationInfo));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callback is registered before the first refresh, which starts the one-second loop.
        registerGnss();
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the loop before the callback is removed, so nothing refreshes while the screen is
        // hidden.
        handler.removeCallbacks(refreshTask);
        unregisterGnss();
    }
}
