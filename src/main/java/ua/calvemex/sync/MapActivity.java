/*
 * Shows a Google map around the device's tracked position and switches among four modes: current
 * position with an optional destination, a filtered history of tracker points, the last points of
 * other agents, and a visit plan. reloadMode hands each mode to a TrackerManager loader with this
 * activity as the TrackerCallback, and onResult turns the loaded points into markers before
 * refreshView fits the camera. Routes are fetched on a pool thread from the Directions web service
 * in fetchRoute and posted back to onRouteReady, which draws them into the shared
 * TrackerManager.routeSegments list. LOCATION_CHANGED broadcasts then move the position marker and
 * trim the route as the device travels, while the rotation sensor turns the camera. The map, the
 * position marker and the animation index are static and are reset in onDestroy.
 */
package ua.calvemex.sync;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CustomCap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.base.BaseEdgeToEdgeActivity;
import app.base.FilterCache;
import app.base.IntentExtras;
import app.base.JsonUtils;
import app.base.ProgressDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

import ua.calvemex.sync.TrackerSync.AddressGeocoder;
import ua.calvemex.sync.TrackerSync.GeocodeCallback;
import ua.calvemex.sync.AppSettings.GpsSettings;
import ua.calvemex.sync.AppSettings.RuleSettings;
import ua.calvemex.sync.FilterValue.FilterType;
import ua.calvemex.sync.GPSTracker.LocationState;
import ua.calvemex.sync.TrackerManager.AgentDevice;
import ua.calvemex.sync.TrackerManager.PointType;
import ua.calvemex.sync.TrackerManager.TrackerCallback;
import ua.calvemex.sync.TrackerManager.TrackerPoint;

/**
 * Acts as its own listener for map clicks, marker drags, info-window closes and long clicks (wired
 * in onMapReady), for dialog answers through onYes and onNo, for geocoding results, for tracker
 * loads, and for rotation-sensor events (registered from onRouteReady once a route is drawn).
 */
public class MapActivity extends BaseEdgeToEdgeActivity implements
        GoogleMap.OnMapClickListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnInfoWindowCloseListener,
        OnMapReadyCallback, OkCancelDialogFragment.OkCancelDialogListener, GeocodeCallback, TrackerCallback, GoogleMap.OnMapLongClickListener, SensorEventListener {

    /**
     * Текущий режим карты
     */
    MapMode mode = MapMode.CURRENT_POSITION;

    /**
     * When set, onResume reloads the current mode once and clears the flag again.
     */
    boolean refreshOnResume = false;
    /**
     * Set when the settings screen is opened while agents may be shown; onResume then reloads the
     * agent device list once and clears it.
     */
    boolean reloadSettingsOnResume = false;
    /**
     * Set in onMapReady and cleared in onDestroy; it stays null until the fragment delivers the
     * map, and for good when Play services are unavailable.
     */
    static GoogleMap googleMap = null;
    /**
     * Created lazily by updateCurrentPositionMarker and then moved rather than re-added; cleared
     * in onDestroy together with the map it belongs to.
     */
    static Marker currentPositionMarker = null;

    /**
     * Drives the route animation one step at a time. onFinish moves the marker to
     * routePoints[routeIndex], starts the next 250 ms camera step with this same callback, and
     * advances the index. onCancel, or running out of points, removes the marker and ends the run.
     */
    private final GoogleMap.CancelableCallback animationCallback = new GoogleMap.CancelableCallback() {
        // Google Maps calls onCancel when another camera move interrupts the running animation,
        // such as a user gesture or the compass rotation in onSensorChanged, so the run stops and
        // its marker is removed.
        @Override
        public void onCancel() {
            // A null marker means the run has already stopped, so a late callback does nothing.
            if (null == animationMarker) {
                return;
            }
            animationMarker.remove();
            animationMarker = null;
        }

        @Override
        public void onFinish() {
            // Same guard as onCancel: a null marker is how a stopped run is recognised.
            if (null == animationMarker) {
                return;
            }
            if (routeIndex < routePoints.size()) {
                animationMarker.setPosition(new LatLng(routePoints.get(routeIndex).latitude,
                        routePoints.get(routeIndex).longitude));
                // The bearing is measured from the current camera centre to the next point, so
                // each step turns the camera to face the direction of travel.
                Location startP = new Location("starting point");
                startP.setLatitude(googleMap.getCameraPosition().target.latitude);
                startP.setLongitude(googleMap.getCameraPosition().target.longitude);
                Location endP = new Location("ending point");
                endP.setLatitude(routePoints.get(routeIndex).latitude);
                endP.setLongitude(routePoints.get(routeIndex).longitude);
                float bearing = startP.bearingTo(endP);
                LatLng coord = routePoints.get(routeIndex);
                CameraPosition newCameraPosition = new CameraPosition.Builder()
                        .target(coord)
                        .bearing(bearing)
                        .zoom(16f)
                        .build();
                // Each step lasts 250 ms and passes this same callback, so steps chain until the
                // points run out; the index advances after the call, so the next onFinish reads
                // the following point.
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(newCameraPosition), 250, animationCallback);
                routeIndex++;
            } else {
                // Last point reached: the marker is removed and set to null, which also turns any
                // further callback into a no-op.
                animationMarker.remove();
                animationMarker = null;
            }
        }
    };

    /**
     * Draggable marker at endPoint; each new destination removes the old marker before a new one
     * is added.
     */
    private Marker destinationMarker;
    /**
     * Non-null only while a route animation runs; animationCallback treats null as the signal to
     * stop.
     */
    private Marker animationMarker;
    /**
     * Hidden in full-screen mode; while it is GONE, map taps are ignored, and the back button
     * shows it again before it can close the map.
     */
    private LinearLayout toolsPanel;
    /**
     * Shared through FilterCache under filterKey, so the filter screen edits the same object that
     * onFilterResult reads back.
     */
    private ReportFilter filterSettings;
    private String filterKey;
    /**
     * Lets the first location broadcast centre the camera once; later fixes move it only through
     * updateCurrentPositionMarker.
     */
    private boolean locationInitialized = false;
    /**
     * Warnings gathered in onCreate and shown by showMessages after the first layout pass.
     */
    private ArrayList<String> messages;

    /**
     * Index of the next point in routePoints that animationCallback moves to; it is static, so
     * onDestroy resets it.
     */
    private static int routeIndex = 0;
    /**
     * Marks that onSaveInstanceState ran since the last onResume; onDestroy then leaves the GPS
     * service running.
     */
    private boolean stateSaved = false;
    /**
     * Route corners plus interpolated points for the animation, rebuilt on each
     * playRouteAnimation.
     */
    private List<LatLng> routePoints;
    /**
     * When the current route was drawn; checkRouteProgress waits 20 s from this before asking for
     * a new route.
     */
    private Date routeStartTime;
    /**
     * Reference point for route deviation, set in onRouteReady.
     */
    private LatLng routeStartPoint;

    /**
     * Single thread that calls scheduledRefresh every 60 s; shut down in onDestroy.
     */
    private ScheduledExecutorService refreshExecutor;

    /**
     * Visit picked by a map tap in history mode; it is deleted only if the user confirms
     * "delete_visit".
     */
    private TrackerPoint pendingVisit;

    /**
     * Destination chosen by tap, drag, search, intent or restored state; when it is empty,
     * requestRoute routes through the loaded tracker points instead.
     */
    private LatLng endPoint = null;
    /**
     * Receives LOCATION_CHANGED broadcasts; registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver locationReceiver;
    /**
     * Makes registerSensor and unregisterSensor idempotent across repeated calls from
     * onRouteReady, onPause and onStop.
     */
    private boolean sensorRegistered = false;
    /**
     * Last compass azimuth applied to the camera, in degrees from 0 up to but not including 360.
     */
    private float bearing = 0;
    private SensorManager sensorManager;
    private Sensor rotationSensor;
    /**
     * Selects a 45 degree camera tilt when true and a flat 0 degree view when false; loaded in
     * onMapReady and saved from the settings dialog.
     */
    private boolean view3D = true;
    private ActivityResultLauncher<Intent> filterLauncher;

    /**
     * Visit plan document opened from an intent extra; used only in VISITPLAN_ON_MAP mode.
     */
    private Document visitPlan;
    private ActivityResultLauncher<Intent> searchLauncher;

    /**
     * Finishes a reload. Outside current-position mode the destination marker is dropped. On
     * success the camera fits all markers, or, with no points, a warning or the given error popup
     * is shown; on failure only the buttons and marker visibility are updated. errorMessage is
     * dereferenced when success is true and no points were loaded, so it must not be null then.
     */
    private void refreshView(boolean success, String errorMessage) {
        if (mode != MapMode.CURRENT_POSITION && destinationMarker != null)
            destinationMarker.remove();
        if (success) {
            if (!TrackerManager.trackerPoints.isEmpty())
                zoomToVisits();
            else {
                if (errorMessage.isEmpty())
                    AppUtils.showWarning(getString(R.string.NoDataToDisplay), false);
                else
                    AppUtils.showPopup(this, "",  errorMessage, null);
            }
        }
        updateButtons();
        updateMarkerVisibility();
    }

    /**
     * Creates or moves the static position marker to LocationState.lastLatLng. It does nothing
     * without a position or a map, in agents mode, or in history mode with an active filter, since
     * those views show other data.
     */
    private void updateCurrentPositionMarker() {
        if (LocationState.isPositionEmpty())
            return;
        if (mode == MapMode.AGENTS_ON_MAP || (mode == MapMode.HISTORY_ON_MAP && filterSettings.isFiltered()))
            return;
        if (googleMap == null)
            return;
        BitmapDescriptor marker = BitmapDescriptorFactory.fromResource(R.drawable.route_marker);
        if (currentPositionMarker == null) {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(LocationState.lastLatLng).icon(marker).draggable(false).anchor(0.5f, 0.5f);
            currentPositionMarker = googleMap.addMarker(markerOptions);
        } else {
            currentPositionMarker.setPosition(LocationState.lastLatLng);
            currentPositionMarker.setIcon(marker);
        }
        updateMarkerVisibility();
        // A move of more than 20, as LocationState.lastDistance reports it, also recentres the
        // camera in current-position mode and raises LocationState.positionChanged.
        if (LocationState.lastDistance() > 20) {
            if (mode == MapMode.CURRENT_POSITION) {
                moveCameraTo(LocationState.lastLatLng);
                // moveCameraTo first sets zoom 15 and the tilt; moveCameraAlong then keeps that
                // zoom and tilt but targets the previous position and turns the bearing toward the
                // latest one.
                moveCameraAlong(LocationState.previousLatLng, LocationState.lastLatLng);
            }
            LocationState.positionChanged = true;
        }
    }

    /**
     * Dispatches to the loader of the current mode, and each loader is given this activity as its
     * callback. Current-position mode has nothing to load, so it clears visit markers and the
     * route and calls refreshView directly. The visit plan is loaded with returnToDefaultMap true
     * whatever isInitial is.
     */
    private void reloadMode(boolean isInitial) {
        if (mode == MapMode.HISTORY_ON_MAP)
            reloadHistory(isInitial);
        else if (mode == MapMode.AGENTS_ON_MAP)
            reloadAgents(isInitial);
        else if (mode == MapMode.VISITPLAN_ON_MAP)
            reloadVisitPlan(true);
        else {
            hideVisitMarkers();
            TrackerManager.clearSegments();
            refreshView(isInitial, "");
        }
    }

    /**
     * Called on each location broadcast to trim the part of the route already travelled. It finds
     * the segment nearest the device, drops that segment and all earlier ones, and puts one
     * segment in their place from the nearest point to that segment's end. Nothing happens without
     * segments or when GpsSettings.refreshRoute is off.
     */
    private void checkRouteProgress() {
        List<Polyline> segments = TrackerManager.routeSegments;
        if (null == segments
                || segments.isEmpty()
                || !GpsSettings.refreshRoute)
            return;

        LatLng endPoint = new LatLng(0, 0);
        int endPointDistance = -1;
        int endPointIndex = -1;

        // At most the first 15 segments are searched, so a match can only be found near the start
        // of the route and the work stays bounded on long routes.
        int traverseCount = Math.min(segments.size(), 15);
        for (int i = 0; i < traverseCount; i++) {
            LatLng startPoint = TrackerManager.getSegmentPoint(i, false);
            LatLng secondPoint = TrackerManager.getSegmentPoint(i, true);
            // Projection of the current position onto segment i; empty results are skipped.
            LatLng minPoint = TrackerManager.closestPoint(startPoint, secondPoint, LocationState.lastLatLng);
            if (AppUtils.isEmptyLatLng(minPoint))
                continue;
            int minDistance = GPSTracker.distanceMeters(LocationState.lastLatLng, minPoint);
            // The first segment seeds the best match; later ones replace it only when strictly
            // closer.
            if (i == 0 || minDistance < endPointDistance) {
                endPoint = minPoint;
                endPointDistance = minDistance;
                endPointIndex = i;

            }
        }

        // Worked example: if segment 3 is nearest, segments 0 to 3 (four of them) are removed from
        // both the map and the list, then one segment from the projected point to the end of
        // segment 3 is put in front.
        if (!(AppUtils.isEmptyLatLng(endPoint) || TrackerManager.routeSegments.isEmpty())) {
            LatLng startPoint = TrackerManager.getSegmentPoint(endPointIndex, true);
            for (int i = 0; i <= endPointIndex; i++) {
                segments.get(0).remove();
                segments.remove(0);
            }

            if (!AppUtils.isEmptyLatLng(startPoint) && (endPoint != startPoint)) {
                Polyline newSegment = googleMap.addPolyline(new PolylineOptions()
                        .add(endPoint, startPoint)
                        .width(10)
                        .color(ContextCompat.getColor(this, R.color.Route))
                        .geodesic(true));
                segments.add(0, newSegment);
            }
        }

        // With seven segments or fewer left, the route counts as finished when every segment end
        // lies within 70 m of the device, and all segments are then cleared.
        if (segments.size() <= 7) {
            // The route is cleared only when every remaining segment point is close by
            boolean allPointsNear = true;
            for (int i = 0; i < segments.size(); i++) {
                LatLng segmentPoint = TrackerManager.getSegmentPoint(i, true);
                if (GPSTracker.distanceMeters(LocationState.lastLatLng, segmentPoint) >= 70) {
                    allPointsNear = false;
                    break;
                }
            }
            if (allPointsNear)
                TrackerManager.clearSegments();
        }

        // routeStartPoint is the route start stored by onRouteReady. A new route is requested in
        // the background when the device is 100 m or more from it, or when the first segment
        // starts 50 m or more from it. At least 20 s must have passed since the last route, and a
        // network must be available.
        if (!AppUtils.isEmptyLatLng(routeStartPoint) && null != routeStartTime) {
            int distanceFromStartPoint = GPSTracker.distanceMeters(routeStartPoint, LocationState.lastLatLng);
            int deviationMeters = GPSTracker.distanceMeters(routeStartPoint, TrackerManager.getSegmentPoint(0, false));
            // Elapsed time in whole seconds, truncated: 19 999 ms counts as 19, so no new route is
            // requested yet.
            long severalSeconds = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - routeStartTime.getTime());
            if ((distanceFromStartPoint >= 100 || deviationMeters >= 50)
                    && severalSeconds >= 20
                    && AppUtils.isNetworkAvailable()) {
                // Background request: no warnings and no progress dialog, and onRouteReady
                // replaces the old route and resets routeStartPoint and routeStartTime.
                requestRoute(true);
            }
        }

    }

    /**
     * Points the camera from startP toward endP and keeps the current zoom and tilt; either point
     * being null leaves the camera unchanged.
     */
    private void moveCameraAlong(LatLng startP, LatLng endP) {
        if (null == startP || null == endP)
            return;

        Location startPoint = AppUtils.toLocation(startP);
        Location endPoint = AppUtils.toLocation(endP);
        // Location.bearingTo returns degrees east of true north in the range -180 to 180, which
        // the camera accepts as its bearing.
        float bearing = startPoint.bearingTo(endPoint);

        CameraPosition newCameraPosition = new CameraPosition.Builder()
                .target(startP)
                .bearing(bearing)
                .zoom(googleMap.getCameraPosition().zoom)
                .tilt(googleMap.getCameraPosition().tilt)
                .build();

        // moveCamera throws if the maps factory is not initialised yet; the error is logged and
        // shown instead of ending the activity.
        try {
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(newCameraPosition));
        } catch (Exception e) {
            AppUtils.logError(e.toString(),"CameraUpdateFactory is not initialized");
            AppUtils.showWarning("Camera position error!",true);
        }
    }

    /**
     * Jumps to location at zoom 15 with the tilt from view3D; the builder's bearing stays at its
     * default of 0, so the map faces north again.
     */
    private void moveCameraTo(LatLng location) {
        if (AppUtils.isEmptyLatLng(location) || googleMap == null) {
            return;
        }
        CameraPosition newCameraPosition = new CameraPosition.Builder()
                .target(location)
                .zoom(15)
                .tilt(view3D ? 45 : 0)
                .build();
        try {
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(newCameraPosition));
        }
        catch (Exception e){
            AppUtils.logError(e.toString(),"CameraUpdateFactory is not initialized");
            AppUtils.showWarning("Camera position error!",true);
        }
    }

    /**
     * Adds the conditions the map filter offers: map view mode, GPS-only coordinates, date, and
     * the agent choice only when agents may be shown. The map date starts as today.
     */
    private void initFilter() {
        filterSettings.addCondition(FilterValue.FilterType.VIEW_MODE_MAP);
        filterSettings.addCondition(FilterValue.FilterType.ONLY_GPS_COORDINATES);
        filterSettings.addCondition(FilterType.DATE);
        if (RuleSettings.ruleShowAgentsOnMap)
            filterSettings.addCondition(FilterType.AGENT);
        filterSettings.dateMap.setCalendar(Calendar.getInstance());
    }

    /**
     * Syncs the toolbar with the current state. Create-route needs a destination or at least two
     * tracker points, matching what requestRoute can route; animate needs drawn segments;
     * jump-to-end needs a destination; the filter button appears only in history mode.
     */
    private void updateButtons() {
        AppUtils.setVisibleOrGone(findViewById(R.id.btnCreateRoute), !AppUtils.isEmptyLatLng(endPoint) || TrackerManager.trackerPoints.size() > 1);
        boolean isRouteBuilt = !TrackerManager.routeSegments.isEmpty()
                || TrackerManager.countSegments() > 0;
        findViewById(R.id.btnRouteAnimate).setEnabled(isRouteBuilt);
        AppUtils.setVisibleOrGone(findViewById(R.id.btnRouteAnimate), isRouteBuilt);
        findViewById(R.id.btnJampEnd).setEnabled(!AppUtils.isEmptyLatLng(endPoint));
        AppUtils.setVisibleOrGone(findViewById(R.id.btnJampEnd), !AppUtils.isEmptyLatLng(endPoint));
        AppUtils.setImageButtonState((ImageButton) findViewById(R.id.btnHistoryOnMap), (mode == MapMode.HISTORY_ON_MAP), R.drawable.history_on_map_set, R.drawable.history_on_map);

        if (RuleSettings.ruleShowAgentsOnMap) {
            AppUtils.setVisibleOrGone(findViewById(R.id.btnAgetsOnMap), true);
            AppUtils.setImageButtonState((ImageButton) findViewById(R.id.btnAgetsOnMap), (mode == MapMode.AGENTS_ON_MAP), R.drawable.agets_on_map_set, R.drawable.agets_on_map);
        } else {
            AppUtils.setVisibleOrGone(findViewById(R.id.btnAgetsOnMap), false);
        }

        AppUtils.setVisibleOrGone(findViewById(R.id.btnFilter), (mode == MapMode.HISTORY_ON_MAP));
    }

    /**
     * In history mode the position marker shows only when the filter date equals today's date as
     * AppUtils.nowSqlFormatted(true) formats it; visit-plan mode leaves the visibility as it was.
     */
    private void updateMarkerVisibility() {
        if (null == currentPositionMarker)
            return;
        if (mode == MapMode.CURRENT_POSITION)
            currentPositionMarker.setVisible(true);
        else if (mode == MapMode.HISTORY_ON_MAP)
            currentPositionMarker.setVisible(filterSettings.dateMap.equals(AppUtils.nowSqlFormatted(true)));
        else if (mode == MapMode.AGENTS_ON_MAP) {
            currentPositionMarker.setVisible(false);
        }
    }

    /**
     * Removes visit markers first, even when the mode is no longer agents, then loads the last
     * agent points with this activity as callback.
     */
    private void reloadAgents(boolean returnToDefaultMap) {
        if (googleMap == null)
            return;
        hideVisitMarkers();
        if (mode != MapMode.AGENTS_ON_MAP)
            return;

        TrackerManager.loadLastPoints(this, returnToDefaultMap);
    }

    /**
     * Opens the map settings dialog, preset from the live map and the saved route type. The dialog
     * object is built before the null check, but it is shown only when the map exists.
     */
    private void showMapSettings() {
        final Dialog mapSettingsDialog = new Dialog(this);

        if (googleMap == null)
            return;
        mapSettingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mapSettingsDialog.setContentView(R.layout.map_settings);
        mapSettingsDialog.setTitle(R.string.MapType);

        RadioGroup rgMapType = mapSettingsDialog.findViewById(R.id.rgMapType);
        CheckBox chkTraffic = mapSettingsDialog.findViewById(R.id.chkTraffic);
        CheckBox chkView3D = mapSettingsDialog.findViewById(R.id.chkView3D);
        // Radio buttons are matched by tag against the map type number as a string, so each
        // button's tag must hold a GoogleMap type constant.
        AppUtils.checkRadioByTag(rgMapType, googleMap.getMapType() + "");
        chkTraffic.setChecked(googleMap.isTrafficEnabled());
        chkView3D.setChecked(view3D);

        String route_type = AppSettings.getStringPref("route_type", "driving");
        final ImageButton btnRouteCar, btnRouteWalk, btnRouteBike, btnRouteBus;
        btnRouteCar = mapSettingsDialog.findViewById(R.id.btnRouteCar);
        btnRouteWalk = mapSettingsDialog.findViewById(R.id.btnRouteWalk);
        btnRouteBike = mapSettingsDialog.findViewById(R.id.btnRouteBike);
        btnRouteBus = mapSettingsDialog.findViewById(R.id.btnRouteBus);
        AppUtils.setImageButtonState(btnRouteCar, route_type.equals(btnRouteCar.getTag()), R.drawable.route_car_selected, R.drawable.route_car);
        AppUtils.setImageButtonState(btnRouteWalk, route_type.equals(btnRouteWalk.getTag()), R.drawable.route_walk_selected, R.drawable.route_walk);
        AppUtils.setImageButtonState(btnRouteBike, route_type.equals(btnRouteBike.getTag()), R.drawable.route_bike_selected, R.drawable.route_bike);
        AppUtils.setImageButtonState(btnRouteBus, route_type.equals(btnRouteBus.getTag()), R.drawable.route_bus_selected, R.drawable.route_bus);

        mapSettingsDialog.show();
        // Snapshot of view3D before editing, so saveMapSettings can tell whether the tilt must
        // change.
        boolean changed3D = view3D;
        mapSettingsDialog.findViewById(R.id.btnOk).setOnClickListener(v -> saveMapSettings(mapSettingsDialog, changed3D, route_type, v));
        mapSettingsDialog.findViewById(R.id.btnCancel).setOnClickListener(v -> cancelDialog(mapSettingsDialog, v));

        // Route-type buttons save their choice to preferences on click, before OK is pressed;
        // saveMapSettings compares the saved value with route_type read here to decide on a new
        // route.
        View.OnClickListener listener = v -> updateRouteButtons(btnRouteCar, btnRouteWalk, btnRouteBike, btnRouteBus, v);
        btnRouteCar.setOnClickListener(listener);
        btnRouteWalk.setOnClickListener(listener);
        btnRouteBike.setOnClickListener(listener);
        btnRouteBus.setOnClickListener(listener);
    }

    /**
     * Same pattern as reloadAgents, loading the history points that match filterSettings.
     */
    private void reloadHistory(boolean returnToDefaultMap) {
        if (googleMap == null)
            return;
        hideVisitMarkers();
        if (mode != MapMode.HISTORY_ON_MAP)
            return;

        TrackerManager.loadPoints(filterSettings, this, returnToDefaultMap);
    }

    /**
     * Loads the route of the visit plan document; onMapReady sets visitPlan before it switches to
     * this mode.
     */
    private void reloadVisitPlan(boolean returnToDefaultMap) {
        if (googleMap == null)
            return;
        hideVisitMarkers();
        if (mode != MapMode.VISITPLAN_ON_MAP)
            return;

        TrackerManager.loadRoute(visitPlan, this, returnToDefaultMap);
    }

    /**
     * Saves the current position as a point, loads points with the current filter, then reloads
     * the active mode to redraw markers.
     */
    private void addVisitMarker() {
        TrackerManager.saveCurrentPosition();
        TrackerManager.loadPoints(filterSettings, this, false);
        reloadMode(false);
    }

    /**
     * Builds the animation path from the first point of each route segment and starts the chained
     * camera animation through animationCallback. Fewer than two points means no animation.
     */
    private void playRouteAnimation() {
        routePoints = new ArrayList<>();
        for (Polyline segment : TrackerManager.routeSegments) {
            routePoints.add(new LatLng(segment.getPoints().get(0).latitude, segment.getPoints().get(0).longitude));
        }

        if (routePoints.size() < 2)
            return;

        // Insert intermediate points every 150 meters between the route points
        for (int i = 0; i < routePoints.size() - 1; i++) {
            LatLng p1 = routePoints.get(i);
            LatLng p2 = routePoints.get(i + 1);
            int distanceMeters = GPSTracker.distanceMeters(p1, p2);
            // partsCount splits the leg into equal parts of at least 150 m: a 700 m leg gives 4
            // parts and 3 inserted points at 1/4, 2/4 and 3/4 of the way; legs under 300 m give 0
            // or 1 part and get none.
            int partsCount = distanceMeters / 150;
            for (int j = 1; j < partsCount; j++) {
                // Plain linear interpolation of latitude and longitude in degrees between p1 and
                // p2.
                double latInt = p1.latitude + (p2.latitude - p1.latitude) * j / partsCount;
                double lonInt = p1.longitude + (p2.longitude - p1.longitude) * j / partsCount;
                routePoints.add(i + 1, new LatLng(latInt, lonInt));
                // Moving i past each inserted point keeps the outer loop from splitting the new
                // short legs; after the inner loop i sits on the last inserted point, so the next
                // pass starts at p2.
                i++;
            }
        }

        // Always starts from the first point. The index is advanced after the first camera step,
        // which points onFinish at the next point.
        routeIndex = 0;
        // A running animation keeps its marker, which is moved back to the start; otherwise a new
        // marker is added.
        if (animationMarker == null) {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(routePoints.get(routeIndex))
                    .draggable(false);
            animationMarker = googleMap.addMarker(markerOptions);
        }
        animationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.route_marker));
        LatLng startPoint = routePoints.get(routeIndex);
        LatLng endPoint = routePoints.get(routeIndex + 1);
        Location startP = AppUtils.toLocation(startPoint);
        Location endP = AppUtils.toLocation(endPoint);
        float bearing = startP.bearingTo(endP);
        CameraPosition newCameraPosition = new CameraPosition.Builder()
                .target(startPoint)
                .bearing(bearing)
                .zoom(16f)
                .build();
        try {
            // The first step takes 500 ms, twice the 250 ms of the steps chained after it.
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(newCameraPosition), 500, animationCallback);
        }catch (Exception e){
            AppUtils.logError(e.toString(),"CameraUpdateFactory is not initialized");
            AppUtils.showWarning("Camera position error!",true);
        }
        routeIndex++;
    }

    /**
     * Returns true only when Play services report SUCCESS. A user-resolvable problem shows the
     * platform's error dialog; any other one warns and finishes the activity. In both failure
     * cases no map is requested.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        2404).show();
            } else {
                AppUtils.showWarning("This device is not supported", true);
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Collects waypoints and runs fetchRoute on the shared thread pool. With a destination the
     * route runs from the current position to it; without one it threads the loaded GPS points and
     * visits in list order. isBackground suppresses warnings and the progress dialog.
     */
    private void requestRoute(boolean isBackground) {
        if (!AppUtils.isNetworkAvailable()) {
            if (!isBackground)
                AppUtils.showWarning(getString(R.string.CheckInternetConnect), true);
            return;
        }

        // A destination without a current position cannot be routed.
        if (!AppUtils.isEmptyLatLng(endPoint) && AppUtils.isEmptyLatLng(LocationState.lastLatLng)) {
            if (!isBackground)
                AppUtils.showWarning(getString(R.string.CurrentCoordinatesNotReceived), false);
            return;
        }

        final ArrayList<LatLng> points = new ArrayList<>();
        final List<LatLng> routeSegments = new ArrayList<>();
        if (!AppUtils.isEmptyLatLng(endPoint)) {
            points.add(LocationState.lastLatLng);
            points.add(endPoint);
        } else {
            for (TrackerPoint point : TrackerManager.trackerPoints) {
                if (point.gpsFlag || point.type == PointType.VISIT)
                    points.add(point.position);
            }
        }
        // Resets the position marker icon before routing.
        if (null != currentPositionMarker)
            currentPositionMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.route_marker));

        // Fewer than two waypoints return silently, even for a foreground request.
        if (points.size() < 2)
            return;
        if (!isBackground)
            ProgressDialogFragment.showProgress(this, getString(R.string.Process_FetchingRoute));

        MyApplication.getThreadPool().submit(() -> fetchRoute(points, isBackground, routeSegments));
    }

    /**
     * Removes visit markers from the map; the points stay in TrackerManager.trackerPoints and
     * their marker fields keep the removed markers.
     */
    private void hideVisitMarkers() {
        for (TrackerPoint point : TrackerManager.trackerPoints) {
            if (null != point.marker)
                point.marker.remove();
        }
    }

    /**
     * Joins consecutive points into separate two-point polylines added to
     * TrackerManager.routeSegments. In history mode every fifth segment ends in a tinted arrow: 12
     * points give 11 segments, with arrows on segments 5 and 10. An exception stops drawing but
     * keeps the segments already added.
     */
    private void drawRoute(List<LatLng> points, int color) {
        if (googleMap == null)
            return;
        BitmapDescriptor bmd = createArrowIcon(ContextCompat.getColor(this, R.color.ArrowRoute));
        try {
            for (int i = 1; i < points.size(); i++) {
                LatLng p1 = points.get(i - 1);
                LatLng p2 = points.get(i);
                Polyline segment;
                if (mode == MapMode.HISTORY_ON_MAP && ((i % 5) == 0))
                    segment = googleMap.addPolyline(new PolylineOptions()
                            .add(new LatLng(p1.latitude, p1.longitude), new LatLng(p2.latitude, p2.longitude))
                            .width(10)
                            .color(ContextCompat.getColor(this, color))
                            .startCap(new RoundCap())
                            .endCap(new CustomCap(bmd, 10)));
                else
                    segment = googleMap.addPolyline(new PolylineOptions()
                            .add(new LatLng(p1.latitude, p1.longitude), new LatLng(p2.latitude, p2.longitude))
                            .width(10)
                            .color(ContextCompat.getColor(this, color)));
                TrackerManager.routeSegments.add(segment);
            }
        } catch (Exception e) {
            AppUtils.logError(e.toString(), "dcdba9de-e968-11e8-9f32-f2801f1b9fd1");
        }

    }

    /**
     * Runs on the main thread when fetchRoute ends, including after a failure. It resets the
     * deviation reference, replaces the drawn route, and for foreground requests shows the
     * messages or the total distance and closes the progress dialog.
     */
    private void onRouteReady(List points, boolean isBackground, ArrayList messages) {

        /* Для последующего определения отклонения от маршрута */
        routeStartPoint = AppUtils.isEmptyLatLng(endPoint) ? endPoint : LocationState.lastLatLng;
        // With no destination, routeStartPoint takes the empty endPoint, so checkRouteProgress
        // skips its re-route check; with one, it is the current position. This timestamp starts
        // the 20 s wait.
        routeStartTime = new Date();

        TrackerManager.clearSegments();
        drawRoute(points, R.color.Route);

        if (!isBackground) {
            if (!messages.isEmpty())
                AppUtils.showPopup(this, "", AppUtils.joinLines(messages), null);
            else {
                // Distance in kilometres to one decimal: a total of 12 345 gives 12.3.
                String result = getString(R.string.Distance) + ": " + AppUtils.roundHalfUp((double) TrackerManager.totalDistance(TrackerManager.routeSegments) / 1000, 1) + " " + getString(R.string.Kilometer_short);
                AppUtils.showInfoToast(result, true);
            }

            // The progress dialog is not touched once the activity is finishing.
            if (!isFinishing())
                ProgressDialogFragment.hideProgress(this);
        }

        updateButtons();
        // Compass camera rotation starts once a route is on the map.
        if (!TrackerManager.routeSegments.isEmpty())
            registerSensor();
    }

    /**
     * Fetches the route on a worker thread. Each waypoint pair adds a run of points to
     * routeSegments: pairs under 200 m are joined directly, pairs over 500 km are skipped with a
     * message, and the rest are fetched from the Directions web service. The finally block posts
     * onRouteReady to the main thread on every exit, including early returns and exceptions, so
     * the progress dialog is closed and any partial route is drawn.
     */
    private void fetchRoute(ArrayList<LatLng> points, boolean isBackground, List routeSegments) {
        ArrayList messages = new ArrayList();
        Handler handler;
        try {
            Pair pair = GPSTracker.fetchGoogleMapsKey();
            String key = pair.first.toString();
            // Without an API key, the second element of the pair becomes the message shown to the
            // user, and nothing is fetched.
            if (key.isEmpty()) {
                messages.add(pair.second.toString());
                return;
            }

            for (int i = 1; i < points.size(); i++) {
                // The user can cancel a foreground fetch from the progress dialog between legs.
                if (!isBackground && ProgressDialogFragment.isCancelled()) {
                    return;
                }
                LatLng p1 = points.get(i - 1);
                LatLng p2 = points.get(i);
                int distanceMeters = GPSTracker.distanceMeters(p1, p2);
                // Example: waypoints 150 m apart add just the two points, which drawRoute joins
                // with a straight line.
                if (distanceMeters < 200) {
                    routeSegments.add(p1);
                    routeSegments.add(p2);
                    continue;
                }
                if (distanceMeters > 500000) {
                    messages.add(getString(R.string.TooGreatDistanceForRouting));
                    continue;
                }

                String route_type = AppSettings.getStringPref("route_type", "driving");
                // The base URL comes from preferences, and the travel mode is the route type
                // chosen in the settings dialog; overview=full with steps asks for a detailed
                // path.
                String requestUrl = AppSettings.getStringPref("GoogleMapsApiUrl", "https://maps.googleapis.com/maps/api") + "/directions/json?origin="
                        + p1.latitude + "," + p1.longitude
                        + "&destination=" + p2.latitude + "," + p2.longitude
                        + "&sensor=false&mode=" + route_type + "&alternatives=false"
                        + "&overview=full&steps=true&key=" + key;
                HttpRequest.HttpResult result = HttpRequest.executeJson(new HttpRequest.RequestOptions(requestUrl, "GET"));
                // A failed request adds nothing, so drawRoute links the last point of the previous
                // leg straight to the first point of the next.
                if (result.success) {
                    String responseText = result.json.toString();
                    List<LatLng> segmentPoints = TrackerManager.parseRoute(responseText);
                    for (LatLng point : segmentPoints) {
                        routeSegments.add(point);
                    }
                }
            }
        } catch (Exception ex) {
            return;
        } finally {
            handler = new Handler(Looper.getMainLooper());
            handler.post(() -> onRouteReady(routeSegments, isBackground, messages));
        }
    }

    /**
     * On OK, re-reads the filter from FilterCache by key, recreating it if the cache lost it,
     * drops the destination marker and reloads the mode as an initial load.
     */
    private void onFilterResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            filterSettings = FilterCache.getInstance().getFilter(filterKey);
            if (filterSettings == null) {
                filterSettings = new ReportFilter(ReportFilter.FilterSource.GOOGLEMAP);
                FilterCache.getInstance().putFilter(filterKey, filterSettings);
            }
            if (null != destinationMarker)
                destinationMarker.remove();
            reloadMode(true);
        }
    }

    /**
     * A non-empty address is geocoded; this activity is the GeocodeCallback, so the outcome
     * arrives in onGeocoded.
     */
    private void onSearchResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            String address = IntentExtras.getStringExtra(result.getData(), "search_address");
            if (!address.isEmpty()) {
                new AddressGeocoder(this, this, address);
            }
        }
    }

    /**
     * Only agents mode is refreshed periodically.
     */
    private void refreshAgents() {
        if (mode == MapMode.AGENTS_ON_MAP) {
            reloadAgents(false);
        }
    }

    /**
     * Runs on refreshExecutor's thread. It skips work while the app is in the background and moves
     * to the UI thread, because map objects must be used there.
     */
    private void scheduledRefresh() {
        if (!MyApplication.getInstance().isInForeground())
            return;
        runOnUiThread(this::refreshAgents);
    }

    /**
     * Shows every queued message as a warning.
     */
    private void showMessages() {
        for (String message : messages) {
            AppUtils.showWarning(message, true);
        }
    }

    private void showNetworkError(boolean hasInternet) {
        if (!hasInternet)
            AppUtils.showWarning(getString(R.string.CheckInternetConnect), false);
    }

    /**
     * Runs on the pool, so the ping stays off the main thread; the result is posted back to warn
     * when offline.
     */
    private void checkInternet() {
        boolean hasInternet = HttpRequest.ping(AppSettings.getStringPref("GoogleUrl", "http://google.com"));
        Handler handler;
        handler = new Handler(Looper.getMainLooper());
        handler.post(() -> showNetworkError(hasInternet));
    }

    /**
     * Asks for location permissions, then starts foreground tracking; a non-empty error string is
     * reported to the user.
     */
    private void startGpsService() {
        GPSTracker.requestPermissions(this);
        String error = MyApplication.startForegroundTracking();
        if (!error.isEmpty())
            AppUtils.showWarning(getString(R.string.ErrorStartingGpstrackerService) + ":\n" + error, true);
    }

    /**
     * Marks the clicked button as selected and the other three as not, and stores the clicked
     * button's tag as the route type at once.
     */
    private static void updateRouteButtons(ImageButton btnRouteCar, ImageButton btnRouteWalk, ImageButton btnRouteBike, ImageButton btnRouteBus, View v) {
        AppUtils.setImageButtonState(btnRouteCar, (v == btnRouteCar), R.drawable.route_car_selected, R.drawable.route_car);
        AppUtils.setImageButtonState(btnRouteWalk, (v == btnRouteWalk), R.drawable.route_walk_selected, R.drawable.route_walk);
        AppUtils.setImageButtonState(btnRouteBike, (v == btnRouteBike), R.drawable.route_bike_selected, R.drawable.route_bike);
        AppUtils.setImageButtonState(btnRouteBus, (v == btnRouteBus), R.drawable.route_bus_selected, R.drawable.route_bus);
        AppSettings.putString2("route_type", v.getTag().toString());
    }

    /**
     * Applies the dialog: map type from the checked radio tag (0 if it is not a number), traffic
     * and tilt, then saves all three. A changed route type with a route on screen triggers a new
     * foreground route.
     */
    private void saveMapSettings(Dialog mapSettingsDialog, boolean changed3D, String route_type, View v) {
        RadioGroup rgMapType = mapSettingsDialog.findViewById(R.id.rgMapType);
        CheckBox chkTraffic = mapSettingsDialog.findViewById(R.id.chkTraffic);
        CheckBox chkView3D = mapSettingsDialog.findViewById(R.id.chkView3D);

        googleMap.setMapType(AppUtils.parseIntOr(AppUtils.getCheckedTag(rgMapType), 0));
        googleMap.setTrafficEnabled(chkTraffic.isChecked());

        // The assignment inside the comparison stores the new view3D; only a change moves the
        // camera, keeping its target, zoom and bearing.
        if (changed3D != (view3D = chkView3D.isChecked())) {
            CameraPosition cameraPosition = googleMap.getCameraPosition();
            CameraPosition newCameraPosition = new CameraPosition.Builder(cameraPosition)
                    .tilt(view3D ? 45 : 0).build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(newCameraPosition));
        }

        AppSettings.putInt2("MapType", googleMap.getMapType());
        AppSettings.putBoolean2("MapTraffic", googleMap.isTrafficEnabled());
        AppSettings.putBoolean2("MapView3D", view3D);
        if (!AppSettings.getStringPref("route_type", "driving").equals(route_type)
                && !TrackerManager.routeSegments.isEmpty()) {
            requestRoute(false);
        }
        mapSettingsDialog.cancel();
    }

    private static void cancelDialog(Dialog mapSettingsDialog, View v) {
        mapSettingsDialog.cancel();
    }

    /**
     * Uses SENSOR_DELAY_UI; the flag keeps the listener from being registered twice.
     */
    public void registerSensor() {
        if (!sensorRegistered) {
            sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI);
            sensorRegistered = true;
        }
    }

    /**
     * Handles only the destination marker: its new position becomes endPoint with a fresh address
     * snippet, and an existing route is recomputed.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        if (!marker.equals(destinationMarker))
            return;
        endPoint = marker.getPosition();
        marker.setSnippet(GPSTracker.getAddress(endPoint));
        if (!TrackerManager.routeSegments.isEmpty())
            requestRoute(false);
    }

    /**
     * Caller codes match the tags passed to OkCancelDialogFragment.newInstance; unknown codes are
     * ignored.
     */
    @Override
    public void onYes(String callerCode) {
        switch (callerCode) {
            case "create_route":
                requestRoute(false);
                break;
            case "switch_on_gps":
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                break;
            case "delete_visit":
                if (pendingVisit != null)
                    pendingVisit.delete();
                break;
            case "close_map":
                finish();
                break;
        }
    }

    /**
     * In history mode, a tap within 20 m of a visit asks whether to delete it, and the click ends
     * there. Otherwise, with the tool panel visible and in current-position mode, the tap sets a
     * new destination marker.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        if (mode == MapMode.HISTORY_ON_MAP) {
            List<TrackerPoint> visits = TrackerManager.getVisits();

            for (TrackerPoint visit : visits) {
                int distance = GPSTracker.distanceMeters(visit.position, latLng);

                if (distance < 20) {
                    pendingVisit = visit;
                    OkCancelDialogFragment.newInstance("", getString(R.string.Question_DeleteVisit), "delete_visit")
                            .show(getSupportFragmentManager(), "delete_visit_dialog");
                    return;
                }
            }
        }

        if (toolsPanel.getVisibility() == View.GONE) {
            return;
        }

        if (mode != MapMode.CURRENT_POSITION) {
            AppUtils.showWarning(getString(R.string.YouNeedToReturnToTheMapViewMode), false);
            return;
        }
        endPoint = latLng;
        if (destinationMarker != null)
            destinationMarker.remove();
        MarkerOptions markerOptions = new MarkerOptions()
                .position(endPoint)
                .draggable(true)
                .title(GPSTracker.getAddress(endPoint));
        destinationMarker = googleMap.addMarker(markerOptions);
        destinationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.point_destionation));

        // An existing route is recomputed at once; otherwise the user is asked whether to build
        // one.
        if (!TrackerManager.routeSegments.isEmpty()) {
            requestRoute(false);
        } else
            OkCancelDialogFragment.newInstance("", getString(R.string.Question_CreateRoute), "create_route")
                    .show(getSupportFragmentManager(), "create_route_dialog");
        updateButtons();
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
    }

    /**
     * Counterpart of registerSensor, called from onPause and onStop.
     */
    public void unregisterSensor() {
        if (sensorRegistered) {
            sensorManager.unregisterListener(this, rotationSensor);
            sensorRegistered = false;
        }
    }

    /**
     * Fits the camera around every marker TrackerManager reports, with 60 px padding; with no
     * markers the camera stays as it is. newLatLngBounds throws if the map has no size yet, and
     * the catch reports that.
     */
    public void zoomToVisits() {

        List<Marker> markers = TrackerManager.getMarkers();

        if (markers.isEmpty())
            return;

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (Marker marker : markers)
            builder.include(marker.getPosition());

        LatLngBounds latlngBounds = builder.build();
        try {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latlngBounds, 60));
        }catch (Exception e){
            AppUtils.logError(e.toString(),"CameraUpdateFactory is not initialized");
            AppUtils.showWarning("Camera position error!",true);
        }
    }

    /**
     * Toolbar click handler, with one action per view id. The two mode buttons toggle between
     * their mode and current position and reload with isInitial true.
     */
    public void btnClick(View v) {
        switch (v.getId()) {
            case R.id.btnHistoryOnMap:
                mode = (mode == MapMode.HISTORY_ON_MAP) ? MapMode.CURRENT_POSITION : MapMode.HISTORY_ON_MAP;
                reloadMode(true);
                break;
            case R.id.btnAgetsOnMap:
                // Agents mode needs a tracker server; without one the mode stays as it is.
                if (GpsSettings.trackerHttpServer.isEmpty()) {
                    AppUtils.showWarning(getString(R.string.TrackingServerNotSpecified), true);
                    break;
                }
                mode = (mode == MapMode.AGENTS_ON_MAP) ? MapMode.CURRENT_POSITION : MapMode.AGENTS_ON_MAP;
                reloadMode(true);
                break;
            case R.id.btnMapType:
                showMapSettings();
                break;
            case R.id.btnCreateRoute:
                requestRoute(false);
                break;
            case R.id.btnSearchAddress:
                if (!AppUtils.isNetworkAvailable()) {
                    AppUtils.showWarning(getString(R.string.CheckInternetConnect), true);
                    return;
                }
                Intent searchIntent = new Intent(this, SearchAddressDialog.class);
                if (!AppUtils.isEmptyLatLng(endPoint)) {
                    searchIntent.putExtra("latitude", endPoint.latitude);
                    searchIntent.putExtra("longitude", endPoint.longitude);
                }
                searchLauncher.launch(searchIntent);
                // The map also switches back to current-position mode while the search screen is
                // open.
                if (mode != MapMode.CURRENT_POSITION) {
                    mode = MapMode.CURRENT_POSITION;
                    reloadMode(false);
                }
                break;
            case R.id.btnJampStart:
                if (AppUtils.isEmptyLatLng(LocationState.lastLatLng))
                    AppUtils.showWarning(getString(R.string.CurrentCoordinatesNotReceived), false);
                else {
                    moveCameraTo(LocationState.lastLatLng);
                    if (AppSettings.showHints)
                        Toast.makeText(MapActivity.this, getString(R.string.JumpToStartPosition), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btnJampEnd:
                if (!AppUtils.isEmptyLatLng(endPoint)) {
                    moveCameraTo(endPoint);
                    if (AppSettings.showHints)
                        Toast.makeText(MapActivity.this, getString(R.string.JumpToEndPosition), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btnAddVisitMarker:
                String errorMessage = TrackerManager.checkPositionError();
                if (!errorMessage.isEmpty()) {
                    AppUtils.showWarning(errorMessage, true);
                    break;
                }
                addVisitMarker();
                break;
            case R.id.btnRouteAnimate:
                playRouteAnimation();
                break;
            case R.id.btnSatellites:
                startActivity(new Intent(this, GpsDiagnosticActivity.class));
                break;
            case R.id.btnMaximizeWindow:
                // Full-screen hides the tool panel. The exit hint shows while
                // MyApplication.isAppReady is false, and the flag is then set, so the hint does
                // not show again while it stays set.
                toolsPanel.setVisibility(View.GONE);
                if (!MyApplication.isAppReady && AppSettings.showHints) {
                    AppUtils.showLongInfoToast(getString(R.string.ToExitFullScreenMode), false);
                    MyApplication.isAppReady = true;
                }
                break;
            case R.id.btnFilter:
                Intent intent = new Intent(this, FilterActivity.class);
                intent.putExtra("AT.FilterKey", filterKey);
                filterLauncher.launch(intent);
                break;
            case R.id.btnSettings:
                startActivity(new Intent(this, PrefsActivity.class));
                // The settings may change the agent list, so onResume reloads the agent devices.
                if (RuleSettings.ruleShowAgentsOnMap) {
                    reloadSettingsOnResume = true;
                }
                break;
            case R.id.btnHelp:
                AppUtils.openHelp(this, "", "");
                break;
        }
    }

    /**
     * Receives loaded points from TrackerManager. A non-empty result together with success is
     * shown as an error, and nothing is drawn. Otherwise each point gets a marker whose title
     * starts with its date, and refreshView finishes the reload.
     */
    @Override
    public void onResult(String result, boolean success) {
        if (!result.isEmpty() && success) {
            AppUtils.showErrorDialog(null, "Error getting data about points:\n" + result, null);
            return;
        }

        // Without a map (no Play services) the points stay loaded but get no markers.
        if (googleMap != null)
        for (TrackerPoint point : TrackerManager.trackerPoints) {

            String title = AppUtils.convertDateFormat(point.date, false);

            // Document points add the name, client, sum and comment from the JSON in info; client
            // points use info as the whole title.
            if (point.type == PointType.DOCUMENT) {
                try {
                    JSONObject infoObj = new JSONObject(point.info);
                    title += "\n" + "\n" + JsonUtils.getStringByPath(infoObj, "name");
                    if (infoObj.has("client")) {
                        title += "\n" + getString(R.string.Client) + ": " + infoObj.getString("client");
                    }
                    if (infoObj.has("sum")) {
                        title += "\n" + getString(R.string.Sum) + ": " + AppUtils.formatAmount(infoObj.getDouble("sum"));
                    }
                    if (infoObj.has("comment")) {
                        title += "\n" + infoObj.getString("comment");
                    }
                } catch (JSONException ignored) {
                }
            } else if (point.type == PointType.CLIENT){
                title = point.info;
            }

            Bitmap icon = point.getIcon();

            // In agents mode, a point whose device matches an agent with an icon shows that icon
            // and the agent's name; the first matching agent ends the search.
            if (mode == MapMode.AGENTS_ON_MAP) {
                for (AgentDevice agent : TrackerManager.agentDevices) {
                    if (agent.device.equals(point.device)) {
                        if (agent.icon != null) {
                            title = agent.name + "\n" + title;
                            icon = agent.icon;
                        }
                        break;
                    }
                }
            }

            MarkerOptions markerOptions = new MarkerOptions()
                    .position(point.position).draggable(false)
                    .icon(BitmapDescriptorFactory.fromBitmap(icon))
                    .title(title);
            point.marker = googleMap.addMarker(markerOptions);
        }
        refreshView(success, result);
    }

    /**
     * Handles a geocoding result. A found location becomes the destination, replacing the marker
     * and the route and centring the camera, and a background route is requested when GPS has a
     * fix and the position is known. With no location, any messages are shown.
     */
    @Override
    public void onGeocoded(LatLng location, String result, ArrayList<String> messages) {
        if (!AppUtils.isEmptyLatLng(location)) {
            endPoint = location;
            if (destinationMarker != null)
                destinationMarker.remove();
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(endPoint)
                    .draggable(true)
                    .title(GPSTracker.getAddress(endPoint));
            destinationMarker = googleMap == null ? null : googleMap.addMarker(markerOptions);
            TrackerManager.clearSegments();
            moveCameraTo(endPoint);
            if (destinationMarker != null)
                destinationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.point_destionation));
            if (!result.isEmpty())
                AppUtils.showLongInfoToast(result, true);

            if (TrackerManager.LocationState.gpsFixed && !AppUtils.isEmptyLatLng(LocationState.lastLatLng)) {
                if (!AppUtils.isEmptyLatLng(endPoint)) {
                    ArrayList<LatLng> points = new ArrayList<>();
                    points.add(LocationState.lastLatLng);
                    points.add(endPoint);
                    requestRoute(true);
                }
            }
        } else if (!messages.isEmpty())
            AppUtils.showPopup(this, "", AppUtils.joinLines(messages), null);
        updateButtons();
    }

    /**
     * Tints the arrow drawable by multiplying it with color and renders it into an ARGB bitmap at
     * its intrinsic size, for use as the polyline end cap.
     */
    public BitmapDescriptor createArrowIcon(int color) {

        Drawable drawable = ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.route_arrow);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onNo(String callerCode) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Refreshes button visibility after a configuration change reaches the activity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateButtons();
    }

    /**
     * Sets up the sensor, filter, result launchers, map, periodic refresh, location receiver and
     * back handling. The filter key comes from saved state, or defaults to the class name plus the
     * document type, so a recreated activity finds the same cached filter.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        String mapFilterDefaultKey = getClass().getName() + "_" + Document.defaultType;
        filterKey = FilterCache.getFilterKey(savedInstanceState, mapFilterDefaultKey);
        filterSettings = FilterCache.getInstance().getFilter(filterKey);
        if (filterSettings == null) {
            filterSettings = new ReportFilter(ReportFilter.FilterSource.GOOGLEMAP);
            FilterCache.getInstance().putFilter(filterKey, filterSettings);
        }
        filterSettings.load();

        // registerForActivityResult must run before the activity is started, which is why both
        // launchers are created here.
        filterLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onFilterResult
        );

        searchLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onSearchResult
        );

        if (RuleSettings.ruleShowAgentsOnMap) {
            TrackerManager.loadAgentDevices();
        }
        initFilter();
        messages = new ArrayList<>();
        String intentMessage = IntentExtras.getStringExtra(getIntent(),"AT.Message");
        if (!intentMessage.isEmpty()) {
            messages.add(intentMessage);
        }
        toolsPanel = findViewById(R.id.panelTools);
        SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().
                findFragmentById(R.id.map);
        // Without Play services no map is requested, and googleMap stays null.
        if (checkPlayServices()) {
            if (fm != null)
                fm.getMapAsync(this);
        }
        refreshExecutor = Executors.newSingleThreadScheduledExecutor();
        // The first refresh comes 60 s after start, and each later one 60 s after the previous run
        // ends.
        refreshExecutor.scheduleWithFixedDelay(this::scheduledRefresh, 60, 60, TimeUnit.SECONDS);

        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                UserManager userManager = (UserManager) c.getSystemService(Context.USER_SERVICE);
                // Broadcasts are ignored while the user is locked.
                if (userManager != null && !userManager.isUserUnlocked()) {
                    return;
                }
                // Only status 100 triggers updates; the first such broadcast also centres the
                // camera once.
                if (intent.getIntExtra("status_location", 0) == 100) {
                    if (!locationInitialized) {
                        moveCameraTo(LocationState.lastLatLng);
                        locationInitialized = true;
                    }
                    updateCurrentPositionMarker();
                    // The marker moves first, then the route is trimmed against the same
                    // lastLatLng.
                    checkRouteProgress();
                }
            }
        };

        IntentFilter filter = new IntentFilter("LOCATION_CHANGED");
        // From Android 13 the receiver is registered as not exported, so only broadcasts from this
        // app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(locationReceiver, filter, RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(locationReceiver, filter);

        // Posted so the warnings appear after the first layout.
        findViewById(R.id.map).post(this::showMessages);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back first leaves full-screen by showing the tool panel; a second back closes
                // the map, with a confirmation when GpsSettings.confirmClosingMap is set.
                if (toolsPanel.getVisibility() != View.VISIBLE) {
                    toolsPanel.setVisibility(View.VISIBLE);
                } else {
                    if (AppSettings.GpsSettings.confirmClosingMap) {
                        OkCancelDialogFragment.newInstance("", getString(R.string.Question_Close_Map), "close_map")
                                .show(getSupportFragmentManager(), "close_map_dialog");
                    } else
                        finish();
                }
            }
        });
    }

    /**
     * Stops the GPS service unless the state was saved, since the activity may return, or
     * background tracking is on. It clears the static map, marker, route and animation index,
     * stops the receiver and executor, and drops the cached filter only when the activity is
     * finishing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!stateSaved  && !GpsSettings.backgroundGpsTracker){
            stopService(new Intent(getApplicationContext(), GPSTracker.class));
        }
        googleMap = null;
        currentPositionMarker = null;
        TrackerManager.routeSegments.clear();
        routeIndex = 0;
        unregisterReceiver(locationReceiver);
        if (null != refreshExecutor && !refreshExecutor.isShutdown())
            refreshExecutor.shutdownNow();

        if (isFinishing()) {
            FilterCache.getInstance().removeFilter(filterKey);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Compass updates stop while the activity is paused.
        unregisterSensor();
    }

    /**
     * Restores the destination saved by onSaveInstanceState. getDouble yields 0 for missing keys,
     * so a destination with either coordinate exactly 0 is not restored.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        double endLat, endLng;
        endLat = savedInstanceState.getDouble("restoreEndLatitude");
        endLng = savedInstanceState.getDouble("restoreEndlongitude");
        if (endLat != 0 && endLng != 0)
            endPoint = new LatLng(endLat, endLng);
        updateCurrentPositionMarker();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back in front, so a later destroy is a real exit unless the state is saved again.
        stateSaved = false;
        findViewById(R.id.map).post(this::startGpsService);

        if (AppSettings.GpsSettings.notBlockMap) {
            toolsPanel.setKeepScreenOn(true);
        }

        String questionText = "";
        // On first launch with the GPS offer enabled, a disabled provider prompts the user to open
        // location settings, and the offer is not repeated. After the first launch, having both
        // providers off only queues a message.
        if (AppSettings.GpsSettings.offerStartingGps && MyApplication.isFirstLaunch) {
            if (!LocationState.isNetworkEnabled() || !LocationState.isGpsEnabled()) {
                if (!LocationState.isGpsEnabled() && !LocationState.isNetworkEnabled())
                    questionText = getString(R.string.NetworkAndGpsProviderIsOff)
                            + ".\n"
                            + getString(R.string.Question_OpenSettingsNetworkGPG);
                else if (!LocationState.isGpsEnabled())
                    questionText = getString(R.string.Question_SwitchOnGPS)
                            + "\n"
                            + getString(R.string.Question_OpenSettingsNetworkGPG);
                MyApplication.isFirstLaunch = false;
                OkCancelDialogFragment.newInstance("", questionText, "switch_on_gps")
                        .show(getSupportFragmentManager(), "switch_on_gps_dialog");
            }
        } else if (!MyApplication.isFirstLaunch && !LocationState.isNetworkEnabled() && !LocationState.isGpsEnabled()) {
            messages.add(getString(R.string.NetworkAndGpsProviderIsOff));
        }

        // The filter icon shows whether a filter is active.
        AppUtils.setImageButtonState((ImageButton) findViewById(R.id.btnFilter), filterSettings.isFiltered(), R.drawable.filter_set, R.drawable.filter);

        if (refreshOnResume) {
            reloadMode(false);
            refreshOnResume = false;
        }

        if (RuleSettings.ruleShowAgentsOnMap && reloadSettingsOnResume) {
            TrackerManager.loadAgentDevices();
            reloadSettingsOnResume = false;
        }
    }

    /**
     * Saves the destination and the filter key; stateSaved tells onDestroy that the activity may
     * be recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!AppUtils.isEmptyLatLng(endPoint)) {
            outState.putDouble("restoreEndLatitude", endPoint.latitude);
            outState.putDouble("restoreEndlongitude", endPoint.longitude);
        }
        outState.putString("AT.FilterKey", filterKey);
        stateSaved = true;
    }

    /**
     * Turns the camera with the device heading while a route is shown. orientation[0] is the
     * azimuth in radians from -π to π; after conversion, -90 degrees becomes (-90 + 360) % 360 =
     * 270. Changes of 2 degrees or less are ignored, so small jitter does not re-animate the
     * camera.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (null == googleMap || TrackerManager.routeSegments.isEmpty())
            return;
        float[] rotationMatrix = new float[9];
        float[] orientation = new float[3];
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        SensorManager.getOrientation(rotationMatrix, orientation);
        float azimuth = (float) Math.toDegrees(orientation[0]);
        azimuth = (azimuth + 360) % 360;
        if (Math.abs(bearing - azimuth) > 2) {
            bearing = azimuth;
            CameraPosition cameraPosition = googleMap.getCameraPosition();
            CameraPosition newCameraPosition = new CameraPosition.Builder(cameraPosition)
                    .bearing(bearing).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(newCameraPosition));
        }
    }

    /**
     * Stops the compass and releases keep-screen-on once the activity is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        unregisterSensor();
        toolsPanel.setKeepScreenOn(false);
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    /**
     * Stores the map in the static field, restores the saved type (default 1), traffic and 3D
     * setting, and wires the listeners. It then takes the destination from AT.PointOnMap, or opens
     * a visit plan from AT.ExtraUuid. The camera goes to the destination, else the last position,
     * else AppUtils.defaultLatLng(), and reloadMode(false) loads the mode's data.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        MapActivity.googleMap = googleMap;
        if (null == googleMap)
            return;
        // The connectivity check runs off the main thread.
        MyApplication.getThreadPool().submit(this::checkInternet);
        MapActivity.googleMap.setMapType(AppSettings.getIntPref("MapType", 1));
        MapActivity.googleMap.setTrafficEnabled(AppSettings.getBooleanPref("MapTraffic", false));
        view3D = AppSettings.getBooleanPref("MapView3D", true);
        MapActivity.googleMap.setOnMapClickListener(this);

        MapActivity.googleMap.setOnMarkerDragListener(this);
        MapActivity.googleMap.setOnInfoWindowCloseListener(this);
        MapActivity.googleMap.setInfoWindowAdapter(new MarkerInfoAdapter());
        MapActivity.googleMap.setOnMapLongClickListener(this);
        updateCurrentPositionMarker();
        MarkerOptions markerOptions;
        if (IntentExtras.hasExtra(getIntent(),"AT.PointOnMap")) {
            String point = IntentExtras.getStringExtra(getIntent(),"AT.PointOnMap");
            // The extra holds "latitude,longitude", and each part goes through
            // parseLocalizedDouble.
            String[] coordinates = point.split(",");
            endPoint = new LatLng(AppUtils.parseLocalizedDouble(coordinates[0]), AppUtils.parseLocalizedDouble(coordinates[1]));
        } else if (IntentExtras.hasExtra(getIntent(),"AT.ExtraUuid")) {
            AppUtils.PathPair pair = new AppUtils.PathPair(IntentExtras.getStringExtra(getIntent(), "AT.ExtraUuid"));
            // Only a UUID that points to the visit-plan table switches the mode; other tables are
            // ignored.
            if (pair.getFirst().equals(Document.DocumentType.VISIT_PLAN.getTableName())) {
                visitPlan = new Document(pair.getSecond(), Document.DocumentType.VISIT_PLAN, true);
                mode = MapMode.VISITPLAN_ON_MAP;
            }
        }
        if (!AppUtils.isEmptyLatLng(endPoint)) {
            markerOptions = new MarkerOptions()
                    .position(endPoint)
                    .draggable(true)
                    .title(GPSTracker.getAddress(endPoint));
            destinationMarker = googleMap.addMarker(markerOptions);
            moveCameraTo(endPoint);
        } else {
            TrackerManager.LocationState.resolveAddress(LocationState.lastLatLng);
            if (!AppUtils.isEmptyLatLng(LocationState.lastLatLng))
                moveCameraTo(LocationState.lastLatLng);
            else
                moveCameraTo(AppUtils.defaultLatLng());
        }
        if (destinationMarker != null)
            destinationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.point_destionation));
        reloadMode(false);
        updateButtons();
    }

    @Override
    public void onInfoWindowClose(Marker marker) {
        marker.hideInfoWindow();
    }

    /**
     * CURRENT_POSITION is the starting mode and the only one in which a map tap sets a
     * destination.
     */
    enum MapMode {
        CURRENT_POSITION, HISTORY_ON_MAP, AGENTS_ON_MAP, VISITPLAN_ON_MAP
    }

    /**
     * One inflated view is reused for every marker; getInfoWindow returns null, so Maps draws its
     * default frame around getInfoContents.
     */
    class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {
        private final View infoView;

        MarkerInfoAdapter() {
            infoView = getLayoutInflater().inflate(R.layout.marker_infowindow, null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Placeholder, so the hint check below has a point to read for the position marker.
            TrackerPoint point = new TrackerPoint();
            if (marker.equals(currentPositionMarker)) {
                ((TextView) infoView.findViewById(R.id.tvTitle))
                        .setText(getString(R.string.YourCurrentPositionIs));
                String infoText = GPSTracker.getAddress(marker.getPosition());

                List<Polyline> routeSegments = TrackerManager.routeSegments;
                if (!routeSegments.isEmpty()) {
                    // Route length in kilometres, summed over the remaining segments, so it
                    // shrinks as checkRouteProgress trims them.
                    double distance = (double) TrackerManager.totalDistance(routeSegments) / 1000;
                    infoText = infoText + "\n"
                            + getString(R.string.DistanceRoute) + ": " + AppUtils.roundHalfUp(distance, 1) + " " + getString(R.string.Kilometer_short);
                }
                ((TextView) infoView.findViewById(R.id.tvSnippet)).setText(infoText);
            } else {
                point = TrackerManager.findPoint(marker);
                String text = TextUtils.isEmpty(point.address) ? GPSTracker.getAddress(point.position) : point.address;
                if (point.type == PointType.VISIT)
                    ((TextView) infoView.findViewById(R.id.tvTitle)).setText(point.getLabel());
                else
                    ((TextView) infoView.findViewById(R.id.tvTitle)).setText(marker.getTitle());
                ((TextView) infoView.findViewById(R.id.tvSnippet)).setText(text);
                ((ImageView) infoView.findViewById(R.id.image)).setImageBitmap(point.getIcon());
            }
            // The hint shows only for visit points with no device, and only when hints are on.
            boolean hasOfflineGpsMessage = (point.type == PointType.VISIT && point.device.isEmpty() && AppSettings.showHints);
            AppUtils.setVisibleOrGone(infoView.findViewById(R.id.tvMarkerVisitHint), hasOfflineGpsMessage);
            return infoView;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }
}
