/*
 * Runs a location-tracking Android service that takes fixes from either Google Play services'
 * fused provider or the platform LocationManager, records them, and keeps an ongoing notification
 * whose text and icon colour follow fix accuracy. onStartCommand promotes the service to the
 * foreground, then startTracking runs on a single-thread executor: it chooses the provider, feeds
 * one quick initial fix, and posts finishStart to the main looper, which applies the requested
 * TrackingMode and registers for updates. Each fix goes through processLocation, which updates the
 * shared static LocationState and then calls saveTrackPoint, which inserts a trackers row unless
 * the fix is stale or close to recent rows. Static helpers compute distances and centroids,
 * request permissions, reverse-geocode, fetch the Maps API key and upsert a row tied to a
 * document.
 */
package ua.calvemex.sync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;

import app.base.JsonUtils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;

import org.json.JSONObject;

/**
 * Implements LocationListener only for the platform provider path, which delivers fixes to
 * onLocationChanged; the fused path delivers them through fusedCallback and handleLocation
 * instead.
 */
public class GPSTracker extends Service implements LocationListener {
    private static final String CHANNEL_ID = "AT notification channel";
    /**
     * When true, saveTrackPoint drops a fix that lies within 50 m (GPS class) or 100 m (network
     * class) of the centroid of recent rows of the same class.
     */
    public static boolean SKIP_NEARBY_POINTS = true;
    /**
     * Set true in onCreate and cleared in onDestroy and stopTracking, so other code can see
     * whether the service instance exists.
     */
    public static boolean running;
    /**
     * Filled by fetchGoogleMapsKey after a successful server reply, and read only when a tracker
     * server is configured.
     */
    public static String cachedApiKey = "";
    /**
     * One-shot guard: once set, requestPermissions returns false for the rest of the process
     * lifetime.
     */
    public static boolean permissionRequested;
    /**
     * Last fix actually written as a track row by saveTrackPoint. This differs from
     * LocationState.lastLocation, which receives every processed fix.
     */
    static Location lastLocation;
    private static NotificationManager notificationManager;
    final String channelId = "AT notification channel";
    private LocationManager locationManager;
    /**
     * Decided in startTracking. It selects which API requestUpdates, removeUpdates and onDestroy
     * use, and it holds its default false until startTracking has run.
     */
    private boolean useFused;
    private FusedLocationProviderClient fusedClient;
    private LocationCallback fusedCallback;
    private LocationRequest locationRequest;
    /**
     * Target mode written by onStartCommand before or after startup; finishStart copies it into
     * mode once registration begins.
     */
    private volatile TrackingMode requestedMode = TrackingMode.BACKGROUND;
    /**
     * True from the moment startup is scheduled until finishStart completes, so a second start
     * command in that window does not launch another executor.
     */
    private volatile boolean startRequested = false;
    /**
     * Set once ensureForegroundFast has called startForeground, so later commands skip the stub
     * notification.
     */
    private volatile boolean foregroundStarted = false;

    /**
     * Active mode, read by requestUpdates, buildLocationRequest, shouldAccept and minAccuracy, and
     * stored as a label on every row.
     */
    private volatile TrackingMode mode = TrackingMode.BACKGROUND;
    /**
     * Limits notification refreshes in handleLocation to one per 60 s outside NAVIGATION.
     */
    private long lastNotifyTime = 0L;

    // Защита: если уже стартовали — повторные нажатия не создают новый процесс
    private boolean started = false;

    /**
     * Haversine great-circle distance on a 6371 km sphere, rounded to whole metres. It returns 0
     * when either point is empty, so an unset point reads as no movement. Example: two points
     * 0.001° of latitude apart give dLat ≈ 1.745e-5 rad, h ≈ 7.6e-11 and c ≈ 1.745e-5, so 1000 ×
     * 6371 × c ≈ 111 m.
     */
    public static int distanceMeters(LatLng a, LatLng b) {
        if (AppUtils.isEmptyLatLng(a) || AppUtils.isEmptyLatLng(b)) return 0;
        final double R = 6371.0; // km
        double dLat = Math.toRadians(a.latitude - b.latitude);
        double dLon = Math.toRadians(a.longitude - b.longitude);

        double latRad1 = Math.toRadians(a.latitude);
        double latRad2 = Math.toRadians(b.latitude);

        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(latRad1) * Math.cos(latRad2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * StrictMath.atan2(StrictMath.sqrt(h), StrictMath.sqrt(1 - h));

        // R is in kilometres, so the factor 1000 converts the arc length to metres before rounding
        // to an int.
        return (int) Math.round(1000 * R * c);
    }

    /**
     * Returns a (key, error) pair, where an empty key means failure and the second element carries
     * a localized message. With no tracker server configured, the app resource key is used. With a
     * server configured, the cached key is returned if present; otherwise the server is queried.
     */
    public static Pair<String, String> fetchGoogleMapsKey() {
        // 1) если сервера нет в настройках — используется ключ из ресурсов приложения
        String server = AppSettings.GpsSettings.trackerHttpServer;
        // An empty server setting selects the built-in resource key, and a configured server
        // selects the cache.
        String apiKey = server.isEmpty()
                ? MyApplication.getInstance().getString(R.string.GoogleMapsApiKey)
                : cachedApiKey;
        if (!TextUtils.isEmpty(apiKey)) {
            return new Pair<>(apiKey, "");

        }

        // 2) если кэша нет то попробовать получить ключ с сервака
        String url = server + "/index.php?get_info=google_maps_api_key" + "&device=" + AppSettings.LicenseManager.getKeyBase() + "&key=" + AppSettings.GpsSettings.trackerSecretKey;
        HttpRequest.RequestOptions opts = new HttpRequest.RequestOptions(url, "GET");
        HttpRequest.HttpResult res = HttpRequest.executeJson(opts);
        // A failed request yields only the generic message. A parsed reply with status false also
        // gets the server's "error" text appended after a newline.
        if (res.success) {
            boolean statusOk = JsonUtils.getBooleanByPath(res.json, "status");
            if (statusOk) {
                apiKey = JsonUtils.getStringByPath(res.json, "key");
                // Only a successful status updates the cache, so later calls with a server
                // configured skip the network.
                cachedApiKey = apiKey;
                return new Pair<>(apiKey, "");
            }
            String err = JsonUtils.getStringByPath(res.json,
                    "error");
            return new Pair<>("", MyApplication.getInstance().getString(R.string.ErrorGettingGoogleMapsApiKey) + ":\n" + err);
        } else
            return new Pair<>("", MyApplication.getInstance().getString(R.string.ErrorGettingGoogleMapsApiKey));

    }

    /**
     * Compares current only with the centroid of recent, not with each point. Example: recent
     * (50.0, 30.0) and (50.0, 30.002) have centroid (50.0, 30.001), so a fix at that centroid is 0
     * m away and counts as near. An empty or null list returns false, so the first fix is never
     * treated as near.
     */
    public static boolean isNearAny(LatLng current, List<LatLng> recent, double radius) {
        if (recent == null || recent.isEmpty()) return false;
        LatLng centroid = GPSTracker.centroid(recent);
        return distanceMeters(current, centroid) <= radius;

    }

    /**
     * Returns true only when nothing needs asking. When a request is launched it returns false,
     * because the result arrives later in the activity's callback under request code 10000.
     */
    public static boolean requestPermissions(Activity activity) {
        if (permissionRequested) return false;
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return false;
        // The flag is set only after the activity checks, so a finishing or destroyed activity
        // does not use up the single attempt.
        permissionRequested = true;

        boolean hasFine = androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarse = androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        List<String> missing = new ArrayList<>();
        if (!hasFine && !hasCoarse) {
            // Fine location is asked only when neither fine nor coarse is held; coarse alone
            // already satisfies hasLocationPermission.
            missing.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // POST_NOTIFICATIONS exists from API 33 and is asked only while it is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !AppUtils.hasPermission(android.Manifest.permission.POST_NOTIFICATIONS)) {
            missing.add(android.Manifest.permission.POST_NOTIFICATIONS);
        }

        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 10000);
            return false;
        }
        return true;
    }

    public static boolean hasBackgroundLocation() {
        // Before Android 10 background location is not a separate permission, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
        return AppUtils.hasPermission(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    public static boolean hasLocationPermission() {
        return AppUtils.hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                || AppUtils.hasPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Reverse-geocodes one result and joins its address lines with ", ". It returns an empty
     * string for a null point, no network, no Geocoder backend or no results. The Geocoder call is
     * synchronous, so callers should stay off the main thread.
     */
    public static String getAddress(LatLng p) {
        if (p == null) return "";
        if (!AppUtils.isNetworkAvailable()) return "";

        if (!Geocoder.isPresent()) return "";
        StringBuilder result = new StringBuilder();
        Geocoder geoCoder = new Geocoder(MyApplication.getInstance().getBaseContext(), Locale.getDefault());
        try {
            List<android.location.Address> list = geoCoder.getFromLocation(p.latitude, p.longitude, 1);
            if (list != null && !list.isEmpty()) {
                // The upper bound is inclusive, and the separator goes only between lines. A max
                // index of -1 skips the loop and leaves the result empty.
                for (int i = 0; i <= list.get(0).getMaxAddressLineIndex(); i++) {
                    result.append(list.get(0).getAddressLine(i));
                    if (i != list.get(0).getMaxAddressLineIndex()) result.append(", ");
                }
            }
        } catch (IOException e) {
            String error = e.toString();
            AppUtils.logError(error, "dcdba3bc-e968-11e8-9f32-f2801f1b9fd1");
            // Only an IOException whose text contains that phrase maps to the localized message;
            // any other IOException returns the empty builder.
            if (error.contains("Service not Available"))
                return MyApplication.getInstance().getString(R.string.ServiceNotAvailable);
        }

        return result.toString();
    }

    /**
     * Plain arithmetic mean of latitudes and of longitudes, with null for a null or empty list.
     * Example: (50, 30), (50, 30.002) and (50.003, 30.001) average to (50.001, 30.001).
     */
    public static LatLng centroid(List<LatLng> points) {
        if (points == null || points.isEmpty()) return null;
        double lat = 0, lng = 0;
        for (LatLng p : points) {
            lat += p.latitude;
            lng += p.longitude;
        }
        return new LatLng(lat / points.size(), lng / points.size());
    }

    /**
     * Сохраняет текущую позицию как точку документа; если точка для документа уже есть — обновляет её
     */
    public static void saveDocumentPoint(Document document, TrackingMode mode) {
        // Nothing is stored until a first fix has been processed. LocationState.lastLocation is
        // set together with lastLatLng, so its speed and accuracy below match the stored
        // coordinates.
        if (AppUtils.isEmptyLatLng(LocationState.lastLatLng)) return;

        JSONObject info = new JSONObject();
        // JSON errors are swallowed, so a failure leaves info with whichever keys were added
        // before it.
        try {
            info.put("uuid", document.getUuid());
            info.put("name", document.type.getName(false));
            if (document.isSale() || document.isReturn()) {
                // The partner is preferred when it has a uuid; otherwise the client's uuid is
                // stored.
                info.put("client", (!document.partner.hasNoUuid() ? document.partner : document.client).getUuid());
            }
            if (document.hasSum()) {
                info.put("sum", document.sum);
            }
            if (!document.comment.isEmpty()) {
                info.put("comment", document.comment);
            }
        } catch (Exception ignored) {
        }

        long existingId = 0L;
        // Finds an existing document row by a substring match of the document uuid inside the info
        // text. The first match wins, and existingId stays 0 when none is found.
        Cursor c = TrackingDatabase.query("SELECT _id FROM trackers WHERE `type`='document' AND `info` LIKE '%" + document.getUuid() + "%'");
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    existingId = AppUtils.getCursorLong(c, "_id");
                }
            } finally {
                c.close();
            }
        }

        // Insertion order fixes the column order of the generated SQL.
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("date", AppUtils.currentDateTime(false));
        map.put("lat", LocationState.lastLatLng.latitude);
        map.put("lng", LocationState.lastLatLng.longitude);
        // The point counts as GPS when the always-accurate setting is on or the fix accuracy is 30
        // m or better.
        map.put("is_gps", AppUtils.boolToInt(AppSettings.GpsSettings.isAlwaysAccurate()
                || LocationState.sourceOf(LocationState.lastLocation) == LocationState.LocationSource.GPS));
        map.put("type", "document");
        map.put("info", AppUtils.escapeSql(info.toString()));
        map.put("speed", Math.round(LocationState.lastLocation.getSpeed()));
        map.put("accuracy", LocationState.lastLocation.getAccuracy());
        map.put("mode", mode.getLabel());
        // Both insert and update write is_sent as 0, so an updated document point is marked unsent
        // again.
        map.put("is_sent", 0);

        // A new uuid is generated only on insert, so updates keep the row's original uuid.
        if (existingId == 0L) {
            map.put("uuid", UUID.randomUUID().toString());
            TrackingDatabase.executeSql(AppUtils.buildInsertSql("trackers", map, false));
        } else {
            TrackingDatabase.executeSql(AppUtils.buildUpdateSql("trackers", map, "_id=" + existingId));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service, so binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        if (AppSettings.getBooleanPref("Logging", false))
            AppSettings.putBoolean2("Log_FusedLocation", useFused);
    }

    @Override
    public void onDestroy() {
        // Unregisters from whichever provider was in use; stopAll then removes platform updates
        // again, cancels the notification and calls stopSelf.
        running = false;
        started = false;
        if (useFused) {
            if (fusedClient != null && fusedCallback != null) fusedClient.removeLocationUpdates(fusedCallback);
        } else {
            if (locationManager != null) locationManager.removeUpdates(this);
        }
        stopAll();
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Platform-provider entry point. Unlike the fused path, it applies no shouldAccept filter
        // or notification throttle, and it refreshes the notification before processing.
        showNotification(location);
        processLocation(location);

    }

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (!GPSTracker.hasLocationPermission() || !AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.GPS)) {
            // Without a location permission or the licensed GPS feature, the service stops before
            // any foreground or tracking work.
            stopSelf();
            return START_NOT_STICKY;

        }

        //Команда STOP, если служба уже запущена просто выключается
        if (ACTION_STOP.equals(intent.getAction())) {
            // STOP unregisters updates, removes the foreground notification and ends the service,
            // whether or not tracking had finished starting.
            stopTracking();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // --- MODE SWITCH ---
        if ("ua.calvemex.at.gps.SET_MODE".equals(intent.getAction())) {
            // The serializable "tracking_mode" extra takes precedence. If it is absent or is not a
            // TrackingMode, the boolean "foreground" extra maps true to FOREGROUND and false or
            // missing to BACKGROUND, so NAVIGATION can only be requested through tracking_mode.
            TrackingMode newMode = null;

            // поддержка и нового ключа, и старого FOREGROUND boolean
            try {
                Object o = intent.getSerializableExtra("tracking_mode");
                if (o instanceof TrackingMode) newMode = (TrackingMode) o;
            } catch (Exception ignored) {
            }

            if (newMode == null) {
                boolean fg = intent.getBooleanExtra("foreground", false);
                newMode = fg ? TrackingMode.FOREGROUND : TrackingMode.BACKGROUND;
            }

            requestedMode = newMode; // цель на будущее

            // если уже запущены — немедленно переключаем updates
            if (started) {
                // Once started, the switch re-registers updates through setMode and returns
                // without touching the notification. Before startup, execution falls through, so
                // SET_MODE can also start the service.
                setMode(newMode);
                return START_NOT_STICKY;
            }
            // иначе просто сохранили цель и продолжаем поднимать сервис
        }

        // Promotes the service to the foreground with a stub notification first;
        // startForegroundNow below repeats the call with the location service type.
        ensureForegroundFast();

// 2) если трекинг уже запущен/стартует — просто выходим (чтобы не запускать повторно)
        if (!started && !startRequested) {
            // Set before the executor is created, so a command arriving before finishStart sees it
            // and skips startup.
            startRequested = true;

            // The manager is static and is reassigned on each startup.
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            startForegroundNow();


            // 3) тяжёлое — ТОЛЬКО в бакграунд
            Executors.newSingleThreadExecutor().execute(() -> startTracking());
        }

        return START_NOT_STICKY;

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Runs on the executor thread. Fused mode is chosen when Play services reports SUCCESS and its
     * APK version is at least 18000000. A seed fix is handled before updates begin, and the rest
     * of startup is posted to the main looper.
     */
    private void startTracking() {
        int playAvailability = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        int apkVersion = com.google.android.gms.common.GoogleApiAvailability.getInstance().getApkVersion(this);
        useFused = (playAvailability == ConnectionResult.SUCCESS) && (apkVersion >= 18000000);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        if (useFused) {
            initFusedClient();
            // The success listener runs on the main thread; handleAccurateLocation ignores a null
            // or 100 m-or-worse cached fix.
            fusedClient.getLastLocation().addOnSuccessListener(this::handleAccurateLocation);
        } else {
            Location quick = lastKnownLocation();
            // The platform seed is the most accurate enabled-provider fix no older than 10
            // minutes, used only when it is better than 100 m.
            if (quick != null && quick.getAccuracy() < 100f) {
                new Handler(Looper.getMainLooper()).post(() -> applyLocation(quick));
            }
        }
        // On the platform path, both posts go to the same main looper in order, so the seed is
        // processed before updates are registered.
        new Handler(Looper.getMainLooper()).post(this::finishStart);
    }

    private void handleAccurateLocation(Location location) {
        // getLastLocation yields null when no cached fix exists.
        if (location == null) return;
        if (location.getAccuracy() < 100) {
            processLocation(location);
            showNotification(location);
        }
    }

    private void applyLocation(Location loc) {
        processLocation(loc);
        showNotification(loc);
    }

    private void finishStart() {
        // Copies requestedMode because a SET_MODE command received before startup finished only
        // updated the target.
        this.mode = requestedMode; // цель уже могла измениться в onStartCommand(SET_MODE)
        requestUpdates();
        // started becomes true only after registration, and startRequested is cleared afterwards,
        // so a new start command is refused throughout startup.
        started = true;
        startRequested = false;
    }

    private void restartUpdates() {
        // Drops the current registration and then registers again with the parameters of the
        // current mode.
        removeUpdates();
        requestUpdates();
    }

    private void setMode(TrackingMode newMode) {
        // The target is updated even when it equals the active mode; updates restart only on an
        // actual change.
        requestedMode = newMode;
        if (mode == newMode) return;
        mode = newMode;
        restartUpdates();
    }

    @SuppressLint("MissingPermission")
    private void requestUpdates() {

        if (useFused) {
            if (fusedClient != null && fusedCallback != null) {

                // Rebuilt on every call, so a mode change takes effect on the next registration.
                locationRequest = buildLocationRequest();


                fusedClient.requestLocationUpdates(locationRequest, fusedCallback, Looper.getMainLooper());
            }
        } else {
            if (locationManager == null) return;
            try {
                long timeMs = AppSettings.GpsSettings.getMinTime(mode);
                float dist = AppSettings.GpsSettings.getMinDistance(mode);

                if (mode == TrackingMode.NAVIGATION) {
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, timeMs, dist, this);
                    }
                } else if (mode == TrackingMode.FOREGROUND) {
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, timeMs, dist, this);
                    } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, timeMs, dist, this);
                    }
                } else {
                    // BACKGROUND
                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, timeMs, dist, this);
                    }
                }
            } catch (SecurityException e) {
                // A revoked permission at registration time ends the service.
                stopSelf();
            }
        }

    }

    /**
     * Unregisters from the API selected by useFused and ignores any exception it throws.
     */
    private void removeUpdates() {
        if (useFused) {
            if (fusedClient != null && fusedCallback != null) {
                try {
                    fusedClient.removeLocationUpdates(fusedCallback);
                } catch (Exception ignored) {
                }

            }
        } else {
            if (locationManager != null) {
                try {
                    locationManager.removeUpdates(this);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Used by the STOP command; onStartCommand calls stopForeground and stopSelf again after it.
     */
    private void stopTracking() {
        removeUpdates();
        try {
            stopForeground(true);
        } catch (Exception ignored) {
        }
        running = false;
    }

    /**
     * Reposts under NOTIF_ID, replacing the foreground notification. A null fix shows a grey
     * circle and the inactive text. Otherwise the text gives quality and whole-metre accuracy,
     * with a green icon at 25 m or better, yellow-green at 50 m or better, and yellow beyond.
     * Example: 30 m accuracy gives the Average quality text and a yellow-green icon.
     */
    private void showNotification(Location location) {
        String message;
        Bitmap icon;
        if (location == null) {
            message = getString(R.string.NavigationIsNotActive);

            // можно даже серую — чтобы в шторке было видно, что не позиционируемся
            icon = createCircleBitmap(Color.GRAY);
        } else {
            message = getString(R.string.GeolocationQuality)
                    + ": " + qualityText(location) + "\n"
                    + getString(R.string.Accuracy) + ": " + (int) location.getAccuracy() + " \u043c.";

            // цвет по точности
            if (location.getAccuracy() <= 25) {
                icon = createCircleBitmap(Color.GREEN);
            } else if (location.getAccuracy() <= 50) {
                icon = createCircleBitmap(Color.parseColor("#BCF00F")); // зелёно-жёлтый
            } else {
                icon = createCircleBitmap(Color.YELLOW);
            }
        }

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setLargeIcon(icon)
                .setContentTitle("AT")
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setOngoing(true)
                .setContentIntent(buildContentIntent())
                .build();

        // Relies on the static manager assigned during startup in onStartCommand.
        notificationManager.notify(NOTIF_ID, notification);

    }

    /**
     * Rounds the passed Location in place to 5 decimals (about 1.1 m of latitude), so callers see
     * the rounded values afterwards.
     */
    private void processLocation(Location location) {
        location.setLatitude(AppUtils.round(location.getLatitude(), 5));
        location.setLongitude(AppUtils.round(location.getLongitude(), 5));
        if (mode == TrackingMode.NAVIGATION) {
            // In NAVIGATION every fix triggers this broadcast before the state update, limited by
            // setPackage to this app's receivers.
            Intent lc = new Intent("LOCATION_CHANGED");
            lc.putExtra("status_location", 100);
            lc.setPackage(MyApplication.getInstance().getPackageName());
            sendBroadcast(lc);

        }

        // updatePosition returns false only for null, so every non-null fix goes on to
        // saveTrackPoint.
        if (!LocationState.updatePosition(location)) return;

        saveTrackPoint(location);
        // Null-looking locations still go to saveTrackPoint but are not saved as the last known
        // position in preferences.
        if (!AppUtils.isNullLocation(location)) {
            AppSettings.putFloat2("LastPositionLat", (float) location.getLatitude());
            AppSettings.putFloat2("LastPositionLng", (float) location.getLongitude());
        }

    }

    /**
     * Thresholds are 10 m for excellent, 25 m for normal and 50 m for average; anything worse is
     * low, and null means not working.
     */
    String qualityText(Location location) {
        if (location == null) return MyApplication.getInstance().getString(R.string.GeololocationQualityNotWork);
        if (location.getAccuracy() <= 10)
            return MyApplication.getInstance().getString(R.string.GeololocationQualityExcellent);
        if (location.getAccuracy() <= 25)
            return MyApplication.getInstance().getString(R.string.GeololocationQualityNormal);
        if (location.getAccuracy() <= 50)
            return MyApplication.getInstance().getString(R.string.GeololocationQualityAverage);
        return MyApplication.getInstance().getString(R.string.GeololocationQualityLow);
    }

    /**
     * A 64×64 anti-aliased filled circle with radius 32, leaving the corners transparent.
     */
    private Bitmap createCircleBitmap(int color) {
        int size = 64; // размер иконки
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(color);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);

        return bitmap;
    }

    /**
     * Shared by the stub, foreground and update notifications, so each one replaces the last;
     * stopAll cancels it.
     */
    private static final int NOTIF_ID = 1;
    private static final String ACTION_STOP = "GPSTracker.ACTION_STOP";

    /**
     * Opens MainActivity with the NOTIF_OPEN_MAIN action, reusing an existing instance through
     * CLEAR_TOP and SINGLE_TOP. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent under the
     * same request code, and FLAG_IMMUTABLE is required from Android 12.
     */
    private PendingIntent buildContentIntent() {
        Intent i = new Intent(this, MainActivity.class);
        i.setAction(NOTIF_OPEN_MAIN);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        return PendingIntent.getActivity(this, NOTIF_REQUEST_MAIN, i, flags);
    }

    @SuppressLint("ForegroundServiceType")
    private void ensureForegroundFast() {
        if (foregroundStarted) return;

        try {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_ID,
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("GPS tracking");
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null, null);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }

            String text = getString(R.string.NavigationIsNotActive);

            Notification stub = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification_small)
                    .setContentTitle("AT")
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setOngoing(true)
                    .setContentIntent(buildContentIntent())
                    .build();

            startForeground(NOTIF_ID, stub);

            // Set only after startForeground succeeds, so a failure lets the next command try
            // again.
            foregroundStarted = true;

        } catch (Throwable t) {
            AppUtils.logError("ensureForegroundStartedFast:\n" + t.getMessage(),
                    "f4f7c7f1-cf8d-46b4-8b7f-88f7c2c8f5f1");
            stopSelf();
        }
    }

    /**
     * Запускает службу фонового отслеживания позиции
     */
    @SuppressLint("ForegroundServiceType")
    public void startForegroundNow() {
        if (Build.VERSION.SDK_INT >= 34 &&
                !AppUtils.hasPermission(android.Manifest.permission.FOREGROUND_SERVICE_LOCATION)) {
            TrackingDatabase.writeDebugLog("createNotification", "\u041d\u0435\u0442 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f FOREGROUND_SERVICE_LOCATION", true);
            stopSelf();
            return;
        }


        if (!AppUtils.hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) && !AppUtils.hasPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            TrackingDatabase.writeDebugLog("createNotification", "\u041d\u0435\u0442 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0439 \u043d\u0430 \u0433\u0435\u043e\u043b\u043e\u043a\u0430\u0446\u0438\u044e (ACCESS_FINE/COARSE_LOCATION)", true);
            stopSelf();
            return;
        }


        {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_ID,
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("GPS tracking");
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(false);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);

            String text = getString(R.string.NavigationIsNotActive);

            // строим нотификацию один раз
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification_small)
                    .setContentTitle("AT")
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setOngoing(true)
                    .setContentIntent(buildContentIntent())
                    .build();
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    boolean hasLocationPerm =
                            AppUtils.hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                                    || AppUtils.hasPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (hasLocationPerm) {
                        // From Android 10 the location type is passed, and from API 34 a location
                        // foreground service must declare it to access location.
                        startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                    } else {

                        stopSelf();
                    }
                } else {
                    startForeground(NOTIF_ID, notification);


                }
            } catch (SecurityException e) {
                // A SecurityException from startForeground is logged and ends the service.
                AppUtils.logError("createNotification:\n" + e.getMessage(), "364adfa3-954d-494a-849e-6ba108671970");
                stopSelf();
            }
        }
    }

    /**
     * Сохраняет точку маршрута в базу, пропуская устаревшие точки и точки рядом с недавними
     */
    public void saveTrackPoint(Location location) {
        // Drops fixes whose own timestamp is more than 5 minutes behind the wall clock. Only fixes
        // of the same GPS or network class from the last 60 minutes are compared for nearness.
        // Example: a GPS fix 40 m from the centroid of the last 5 GPS rows is skipped, while one
        // 60 m away is stored with its own timestamp.
        if (location == null) return;

        // Пропускаем слишком старые точки (старше 5 минут)
        if (System.currentTimeMillis() - location.getTime() > 300_000) return;

        boolean isGps = AppSettings.GpsSettings.isAlwaysAccurate() ||
                LocationState.sourceOf(location) == LocationState.LocationSource.GPS;

        List<LatLng> recent = loadRecentPoints(isGps, 5, 60);
        if (SKIP_NEARBY_POINTS && isNearAny(new LatLng(location.getLatitude(), location.getLongitude()), recent, isGps ? 50 : 100)) {
            return;
        }

        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("uuid", UUID.randomUUID().toString());
        // The row date comes from the fix time, not from the moment of saving.
        map.put("date", AppUtils.formatTimestamp(location.getTime(), false));
        map.put("lat", location.getLatitude());
        map.put("lng", location.getLongitude());
        map.put("is_gps", AppUtils.boolToInt(isGps));
        map.put("speed", Math.round(location.getSpeed()));
        map.put("accuracy", location.getAccuracy());
        map.put("mode", mode.getLabel());

        String sql = AppUtils.buildInsertSql("trackers", map, false);
        TrackingDatabase.executeSql(sql);

        // Updated only when a row is actually inserted.
        lastLocation = location;
    }

    /**
     * Removes platform updates, cancels the notification and stops the service; fused updates are
     * removed separately in onDestroy.
     */
    public void stopAll() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        if (notificationManager != null) {
            notificationManager.cancel(NOTIF_ID);
        }
        stopSelf();
    }

    /**
     * Each mode selects its own settings for interval, distance, priority and accuracy, and its
     * label is stored in the mode column.
     */
    public enum TrackingMode {
        BACKGROUND("BG"),       // непрерывный трекинг по сети/глобально
        FOREGROUND("FG"),       // показ текущего положения на карте
        NAVIGATION("NAV");      // точность по GPS

        private final String label;

        TrackingMode(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Process-wide state for the latest processed fix, read by other code through static members
     * and written here from processLocation.
     */
    public static class LocationState {


        /**
         * previousLatLng holds the lastLatLng that was current before the most recent update.
         */
        static LatLng lastLatLng, previousLatLng;
        /**
         * lastDistance reports 0 while this flag is set; updatePosition clears it on each
         * rollover.
         */
        static boolean positionChanged;
        static Location lastLocation;
        /**
         * Wall-clock time at which a non-empty previous position was rolled over.
         */
        static long positionTime;

        /**
         * Расстояние (м) между предыдущей и последней позицией
         */
        public static int lastDistance() {
            // Example: a previous fix at (50.0, 30.0) and a latest fix at (50.001, 30.0) give 111
            // m; with no previous position the result is 0.
            return AppUtils.isEmptyLatLng(previousLatLng) || positionChanged ? 0 : distanceMeters(previousLatLng, lastLatLng);
        }


        public static LocationSource sourceOf(Location location) {
            // Classifies by accuracy alone: 30 m or better counts as GPS whatever the provider,
            // and null counts as NETWORK.
            return location != null && location.getAccuracy() <= 30 ? LocationSource.GPS : LocationSource.NETWORK;
        }

        enum LocationSource {
            NETWORK, GPS

        }

        /**
         * Пустая позиция – если еще не была получена
         *
         * @return boolean
         */
        public static boolean isPositionEmpty() {
            return AppUtils.isEmptyLatLng(lastLatLng);
        }

        public static boolean isGpsEnabled() {
            LocationManager getLm = (LocationManager) MyApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
            return getLm != null && getLm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        public static boolean isNetworkEnabled() {
            LocationManager getLm = (LocationManager) MyApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
            return getLm != null && getLm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }

        public static boolean updatePosition(Location location) {
            // Rolls lastLatLng into previousLatLng using a reference comparison. The first call
            // finds both null and skips the rollover, and later calls always roll over because
            // toLatLng supplies a new object. It returns true for any non-null fix.
            if (location == null) return false;
            String oldProvider = location.getProvider();
            lastLocation = location;

            if (previousLatLng != lastLatLng) {
                previousLatLng = lastLatLng;
                positionChanged = false;
                if (!AppUtils.isEmptyLatLng(lastLatLng))
                    positionTime = System.currentTimeMillis();
            }

            lastLatLng = AppUtils.toLatLng(location);
            // In demo mode without the "ds" preference, and only while currentFilter is empty,
            // both coordinates are tripled, joined with "A", and have '-' replaced by B, '.' and
            // ',' by C, and '0' by D. Example: (1.5, -2.0) gives "4.5A-6.0", which becomes
            // "4C5AB6CD".
            if (AppSettings.LicenseManager.isDemo() && !AppSettings.getBooleanPref("ds", false) && TextUtils.isEmpty(MyApplication.currentFilter))
                MyApplication.currentFilter = (lastLatLng.latitude * 3 + "A" + lastLatLng.longitude * 3).replace("-", "B").replace(".", "C").replace(",", "C").replace("0", "D");

            return true;
        }
    }

    /**
     * Fused path only. A fix is accepted when its accuracy is within minAccuracy, with missing
     * accuracy treated as 999 m. Otherwise it is accepted once 5 minutes (BACKGROUND) or 1 minute
     * (other modes) have passed since the last acceptance. Example: in FOREGROUND with a 30 m
     * limit, 80 m fixes every 10 s are rejected until 60 s after the clock started.
     */
    private boolean shouldAccept(Location loc) {
        float maxAcc = minAccuracy();
        float acc = loc.hasAccuracy() ? loc.getAccuracy() : 999f;
        long now = System.currentTimeMillis();
        long interval = mode == TrackingMode.BACKGROUND ? 300000L : 60000L; // 5 мин / 1 мин
        if (acc <= maxAcc) {
            lastAcceptTime = now;
            return true;
        }

        // With nothing accepted yet, the first inaccurate fix starts the timer instead of being
        // accepted.
        if (lastAcceptTime == 0) lastAcceptTime = now;

        // если давно не было точной точки, принимаем любую
        if (now - lastAcceptTime >= interval) {
            lastAcceptTime = now;
            return true;
        }
        return false;
    }

    private float minAccuracy() {
        // The per-mode setting is the threshold. In BACKGROUND it is raised to at least 500 m when
        // no fix has been handled yet or the last one was handled 10 or more minutes ago.
        float acc = AppSettings.GpsSettings.getMaxAccuracy(mode);

        // в фоне мягче к точности
        if (mode == TrackingMode.BACKGROUND) {
            long now = System.currentTimeMillis();
            if (lastHandledTime <= 0 || now - lastHandledTime >= 10 * 60_000L) {
                // 10 минут — принимаем даже 500 м (хоть примерное, лишь бы не пропала)
                acc = Math.max(acc, 500f);
            }
        }
        return acc;
    }

    /**
     * Set only when handleLocation accepts a fix.
     */
    private long lastHandledTime = 0L;

    /**
     * Handles each fused fix. Rejections are written to the debug log. In NAVIGATION the
     * notification refreshes on every accepted fix; otherwise it refreshes at most once per 60 s.
     */
    private void handleLocation(Location loc) {
        if (loc == null) return;

        if (!shouldAccept(loc)) {
            TrackingDatabase.writeDebugLog("handleLocation",
                    "Skip by accuracy. mode=" + mode + " acc=" + loc.getAccuracy(), true);
            return;
        }

        long now = System.currentTimeMillis();
        lastHandledTime = now;

        processLocation(loc);

        if (mode == TrackingMode.NAVIGATION) {
            showNotification(loc);
        } else if (now - lastNotifyTime >= 60_000L) {
            showNotification(loc);
            lastNotifyTime = now;
        }
    }

    @SuppressLint("MissingPermission")
    private Location lastKnownLocation() {
        Location bestResult = null;
        float bestAccuracy = Float.MAX_VALUE;

        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> matchingProviders = locationManager.getProviders(true);

        for (String provider : matchingProviders) {
            Location location = locationManager.getLastKnownLocation(provider);

            if (location == null) continue;
            if (System.currentTimeMillis() - location.getTime() > 600000) continue;
            // Keeps the fix with the smallest accuracy value; on a tie, the earlier provider is
            // kept.
            if (bestResult == null || location.getAccuracy() < bestAccuracy) {
                bestResult = location;
                bestAccuracy = location.getAccuracy();
            }
        }
        return bestResult;
    }

    /**
     * Returns up to limit newest rows by _id whose is_gps matches and whose date lies within
     * minutesAgo of local now. Document rows are included because the query does not filter on
     * type.
     */
    private List<LatLng> loadRecentPoints(boolean isGps, int limit, int minutesAgo) {
        List<LatLng> points = new ArrayList<>();
        String sql = "SELECT lat, lng FROM trackers WHERE is_gps=" + AppUtils.boolToInt(isGps) + " AND datetime(date) >= datetime('now', 'localtime', '-" + minutesAgo + " minutes')" + " ORDER BY _id DESC LIMIT " + limit;
        Cursor c = TrackingDatabase.query(sql);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    points.add(new LatLng(AppUtils.getCursorDouble(c, "lat"), AppUtils.getCursorDouble(c, "lng")));
                }
            } finally {
                c.close();
            }
        }
        return points;
    }

    /**
     * The client is fetched on each call, but the callback is created once and reused, so
     * removeLocationUpdates with the same object unregisters it.
     */
    private void initFusedClient() {
        fusedClient = LocationServices.getFusedLocationProviderClient(this);
        if (fusedCallback == null) {
            fusedCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult result) {
                    if (result == null) return;
                    // Batched results are split up, and each location goes through handleLocation
                    // in the order delivered.
                    for (Location location : result.getLocations()) {
                        handleLocation(location);
                    }
                }
            };
        }
    }

    /**
     * Priority, interval and minimum distance come from the per-mode settings. The minimum update
     * interval equals the interval, so fixes arrive no faster than requested. BACKGROUND allows
     * batching of up to 2 minutes; for example, with a 60 s interval, two fixes can arrive in one
     * callback.
     */
    private LocationRequest buildLocationRequest() {
        int priority = AppSettings.GpsSettings.getPriority(mode);

        long intervalMs = AppSettings.GpsSettings.getMinTime(mode);

        float minDist = AppSettings.GpsSettings.getMinDistance(mode);

        LocationRequest.Builder b = new LocationRequest.Builder(priority, intervalMs)
                .setMinUpdateIntervalMillis(intervalMs)
                .setMinUpdateDistanceMeters(minDist)          // meters
                .setWaitForAccurateLocation(false);

        if (mode == TrackingMode.BACKGROUND) {
            b.setMaxUpdateDelayMillis(120_000L); // 2 мин
        }

        return b.build();
    }    static final String NOTIF_OPEN_MAIN = "OPEN_MAIN_FROM_GPS_NOTIFICATION";
    /**
     * Time of the last fix accepted by shouldAccept; 0 until the first accepted or rejected fix
     * starts the clock.
     */
    private long lastAcceptTime = 0L;
    /**
     * Request code shared by every content PendingIntent, so FLAG_CANCEL_CURRENT replaces the
     * previous one.
     */
    private static final int NOTIF_REQUEST_MAIN = 1001;

}
