package ua.calvemex.sync;

import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Today's visits for VisitsActivity: the `trackers` rows of type "visit" (saved from the map),
 * in time order. The route of visit i runs from visit i-1 to it; fetched routes are kept in
 * memory with the visit they started from, so a reload keeps them while that visit is still the
 * one before, and the screen fetches only the legs that changed.
 */
class VisitStore {

    /**
     * One shared list: load refills it in place, so adapters and the screen that already hold it
     * see the new rows without taking a new reference.
     */
    static final List<Visit> visits = new ArrayList<>();

    static {
        // The first use of the class reads the rows, so TrackingDatabase.database must be open
        // before anything touches VisitStore.
        load();
    }

    static class Visit {
        long id;
        LatLng location;
        String date, address;
        List<LatLng> routePoints = new ArrayList<>();
        /**
         * Id of the visit this route started from; 0 while the visit has no route. load keeps the
         * route only while this is still the visit before it.
         */
        long routeFrom;
        private int distance;

        Visit(long id, LatLng location, String date, String address) {
            this.id = id;
            this.location = location;
            this.date = date;
            this.address = address;
        }

        /** Deletes the visit row; the next visit's route started here, so load drops it. */
        boolean delete() {
            // On a failed delete the visit stays in the list, so the list and the table still
            // agree.
            if (!execute("DELETE FROM `trackers` WHERE _id=?", id))
                return false;
            visits.remove(this);
            return true;
        }

        void setRoute(int distance) {
            this.distance = distance;
        }

        /** Metres along the route from the previous visit; 0 while there is none. */
        int getDistance() {
            return distance;
        }

        /** Recomputes the distance from the route points. */
        void updateDerived() {
            // An empty route gives 0, which the adapter shows as an empty distance.
            distance = routePoints.isEmpty() ? 0 : computeDistance(routePoints);
        }
    }

    private static boolean execute(String sql, Object... args) {
        try {
            TrackingDatabase.database.execSQL(sql, args);
            return true;
        } catch (Exception e) {
            AppUtils.logError(e.toString(), "d528ed3b-0749-4394-9485-49f454ed5a99");
        }
        return false;
    }

    /** Reads today's visits with the routes that still start from the visit before them. */
    static void load() {
        // The old entries are copied before the clear so their fetched routes can be matched to
        // the new rows.
        List<Visit> known = new ArrayList<>(visits);
        visits.clear();
        try {
            // date('now', 'localtime') is today's date at local midnight, so the text comparison
            // keeps today's rows and later ones; _id orders visits saved at the same time.
            Cursor c = TrackingDatabase.database.rawQuery("SELECT _id, `date`, lat, lng, address FROM `trackers`"
                    + " WHERE `type`=? AND `date` >= date('now', 'localtime') ORDER BY `date`, _id", new String[]{"visit"});
            try {
                long previous = 0;
                while (c.moveToNext()) {
                    Visit visit = new Visit(AppUtils.getCursorLong(c, "_id"),
                            new LatLng(AppUtils.getCursorDouble(c, "lat"), AppUtils.getCursorDouble(c, "lng")),
                            AppUtils.getCursorString(c, "date"), AppUtils.getCursorString(c, "address"));
                    for (Visit old : known) {
                        // Visits A, B, C with routes A→B and B→C: when B is deleted, C's route
                        // started at B but A now comes before it, so C is read without a route and
                        // that leg is fetched again. The first visit (previous 0) never keeps a
                        // route.
                        if (old.id == visit.id && previous != 0 && old.routeFrom == previous) {
                            // The old list object is shared, not copied.
                            visit.routePoints = old.routePoints;
                            visit.routeFrom = previous;
                            visit.updateDerived();
                        }
                    }
                    previous = visit.id;
                    visits.add(visit);
                }
            } finally {
                c.close();
            }
        } catch (Exception e) {
            AppUtils.logError(e.toString(), "145e3f46-e6c1-46a2-86b3-74b8dd6a40c3");
        }
    }

    /** Removes every listed visit with its route. */
    static boolean deleteAll() {
        if (visits.isEmpty())
            return true;
        Object[] ids = new Object[visits.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = visits.get(i).id;
        // Three ids give " IN (?,?,?)", so all rows go in one statement and either all are deleted
        // or none.
        String in = " IN (" + String.join(",", Collections.nCopies(ids.length, "?")) + ")";
        if (!execute("DELETE FROM `trackers` WHERE _id" + in, ids))
            return false;
        visits.clear();
        return true;
    }

    /** A Directions request in the route mode and with the key that the map uses. */
    static String buildDirectionsUrl(double lat1, double lng1, double lat2, double lng2) {
        return AppSettings.getStringPref("GoogleMapsApiUrl", "https://maps.googleapis.com/maps/api") + "/directions/json?origin=" + lat1 + "," + lng1
                + "&destination=" + lat2 + "," + lng2
                + "&sensor=false&mode=" + AppSettings.getStringPref("route_type", "driving") + "&alternatives=false"
                + "&overview=full&steps=true&key=" + GPSTracker.fetchGoogleMapsKey().first;
    }

    /** The route's points, or null when the reply holds no route. */
    static List<LatLng> parseRoute(String json) {
        List<LatLng> points = TrackerManager.parseRoute(json);
        // null rather than an empty list tells the caller the reply held no route.
        return points.isEmpty() ? null : points;
    }

    /** Stores the route that leads to this visit from the visit before it in the list. */
    static void saveRoute(long visitId, List<LatLng> points) {
        // Starts at 1 because the first visit has no leg before it; an id that is not listed, or
        // is the first, stores nothing.
        for (int i = 1; i < visits.size(); i++) {
            Visit visit = visits.get(i);
            if (visit.id != visitId)
                continue;
            visit.routePoints = points;
            // Records the starting visit so that load can tell when the leg has changed.
            visit.routeFrom = visits.get(i - 1).id;
            return;
        }
    }

    /** Length of the polyline in metres. */
    static int computeDistance(List<LatLng> points) {
        int result = 0;
        // Sums the segment lengths; fewer than two points give 0.
        for (int i = 1; i < points.size(); i++)
            result += GPSTracker.distanceMeters(points.get(i - 1), points.get(i));
        return result;
    }

    /** The number of legs that already have a route; fewer than visits - 1 leaves some to fetch. */
    static int getMaxVisits() {
        int result = 0;
        // Index 0 is skipped, so a full set of routes for n visits counts n - 1.
        for (int i = 1; i < visits.size(); i++) {
            if (!visits.get(i).routePoints.isEmpty())
                result++;
        }
        return result;
    }
}
