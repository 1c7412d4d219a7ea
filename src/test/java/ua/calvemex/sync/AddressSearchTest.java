/*
 * Drives the map's address search from end to end. The map's search button opens the dialog, which
 * fills its fields from a reverse lookup of the current position and saves its answer to
 * history_addresses. The returned text then goes to forward geocoding, which either shows the
 * jump-to-end button or shows a not-found message. Robolectric routes Geocoder calls to the nested
 * class, and the places file written before the class gives forward geocoding its one known line.
 * The other two tests leave the map in the middle of a lookup, and fill the dialog from the
 * history list.
 */
package ua.calvemex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

/** Address search from the map: the dialog, its history, and the geocoding of the address. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, shadows = AddressSearchTest.KyivGeocoder.class)
public class AddressSearchTest extends AppTestBase {
    /** The device's geocoder, which places every point in one street of Kyiv. */
    @Implements(Geocoder.class)
    public static class KyivGeocoder {
        /**
         * Reports a geocoder as available, so code that checks Geocoder.isPresent goes on to call
         * getFromLocation.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores the coordinates and maxResults and returns a single address, whose four parts
         * are what the first test reads back from the dialog's three fields.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ROOT);
            address.setCountryName("Ukraine");
            address.setLocality("Kyiv");
            address.setThoroughfare("Khreshchatyk");
            address.setFeatureName("22");
            return List.of(address);
        }
    }

    @BeforeClass
    public static void startMapStandIns() throws Exception {
        MapTest.startMapStandIns();
        Files.writeString(new File(MapTest.google.folder, "places.txt").toPath(), "50.4474;30.5216;ROOFTOP;Khreshchatyk 22 Kyiv\n");
    }

    @AfterClass
    public static void stopMapStandIns() {
        MapTest.stopMapStandIns();
    }

    @Test
    public void searchIsPrefilledSavedToHistoryAndGeocoded() throws Exception {
        MapActivity map = MapTest.openMap(startApp()).get();
        // A known GPS fix is set and the tracker's location state is reset before the search
        // opens, so the three fields the dialog shows are expected to come from the geocoder's
        // answer for this point.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.4501);
        fix.setLongitude(30.5234);
        GPSTracker.LocationState.updatePosition(fix);
        TrackerManager.LocationState.reset();

        map.btnClick(map.findViewById(R.id.btnSearchAddress));
        // The search is started for a result, and the captured intent is used twice: to build the
        // dialog, and later to match the result handed back with receiveResult.
        Intent search = shadowOf(map).getNextStartedActivityForResult().intent;
        SearchAddressDialog dialog = Robolectric.buildActivity(SearchAddressDialog.class, search).setup().get();
        assertEquals("Ukraine, Kyiv", text(dialog, R.id.txtCountryCity));
        assertEquals("Khreshchatyk", text(dialog, R.id.txtStreet));
        assertEquals("22", text(dialog, R.id.txtHouse));
        // OK joins the three fields with comma and space into search_address and adds exactly one
        // history row.
        dialog.findViewById(R.id.btnOk).performClick();
        Intent result = shadowOf(dialog).getResultIntent();
        assertEquals("Ukraine, Kyiv, Khreshchatyk, 22", result.getStringExtra("search_address"));
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(TrackingDatabase.database, "history_addresses"));

        // back on the map the address goes to Google's geocoding, which sets the destination
        assertEquals(View.GONE, map.findViewById(R.id.btnJampEnd).getVisibility());
        // The map starts the lookup off the main thread. waitFor runs the main looper until the
        // button appears or 5 s pass, and the assertion after it fails if time ran out.
        shadowOf(map).receiveResult(search, Activity.RESULT_OK, result);
        waitFor(() -> map.findViewById(R.id.btnJampEnd).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, map.findViewById(R.id.btnJampEnd).getVisibility());

        map.btnClick(map.findViewById(R.id.btnSearchAddress));
        Intent unknown = shadowOf(map).getNextStartedActivityForResult().intent;
        // Text with no matching line in places.txt ends in an alert whose message begins with
        // FailedToGetCoordinatesByTheAddress.
        shadowOf(map).receiveResult(unknown, Activity.RESULT_OK, new Intent().putExtra("search_address", "Nowhere Lane 7"));
        String notFound = map.getString(R.string.FailedToGetCoordinatesByTheAddress);
        waitFor(() -> latestDialogText().startsWith(notFound));
        assertTrue(latestDialogText().startsWith(notFound));
    }

    @Test
    public void geocodingThatEndsAfterTheMapWasLeftClosesItsProgress() throws Exception {
        ActivityController<MapActivity> controller = MapTest.openMap(startApp());
        MapActivity map = controller.get();
        map.btnClick(map.findViewById(R.id.btnSearchAddress));
        Intent search = shadowOf(map).getNextStartedActivityForResult().intent;
        shadowOf(map).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("search_address", "Ukraine, Kyiv, Khreshchatyk, 22"));
        // The progress fragment is added as soon as the result arrives, before the lookup has
        // finished.
        assertNotNull(map.getSupportFragmentManager().findFragmentByTag("progress"));

        // the agent leaves the app while the address is looked up
        controller.pause().saveInstanceState(new Bundle()).stop();
        // The controller pauses, saves state and stops before the lookup ends, so the map must
        // remove the progress fragment while it is stopped.
        waitFor(() -> map.getSupportFragmentManager().findFragmentByTag("progress") == null);
        assertNull(map.getSupportFragmentManager().findFragmentByTag("progress"));
    }

    @Test
    public void aChoiceFromTheHistoryFillsTheDialog() throws Exception {
        MapActivity map = MapTest.openMap(startApp()).get();
        // Lviv is saved first and Kyiv second; the list puts the newest first, so position 0 is
        // Kyiv and position 1 is Lviv.
        TrackerManager.LocationState.setLocation("Ukraine, Lviv", "Rynok", "1", false);
        TrackingDatabase.saveHistoryAddress();
        TrackerManager.LocationState.setLocation("Ukraine, Kyiv", "Khreshchatyk", "22", false);
        TrackingDatabase.saveHistoryAddress();

        map.btnClick(map.findViewById(R.id.btnSearchAddress));
        SearchAddressDialog dialog = Robolectric.buildActivity(SearchAddressDialog.class,
                shadowOf(map).getNextStartedActivityForResult().intent).setup().get();
        dialog.findViewById(R.id.btnHistoryAddress).performClick();
        Intent open = shadowOf(dialog).getNextStartedActivityForResult().intent;
        HistoryAddressesActivity history = Robolectric.buildActivity(HistoryAddressesActivity.class, open).setup().get();
        ListView list = history.findViewById(R.id.lvItems);
        assertEquals(2, list.getAdapter().getCount());
        TextView newest = list.getAdapter().getView(0, null, list).findViewById(R.id.tvName);
        // A row shows country and city on one line, and street and house on the next.
        assertEquals("Ukraine, Kyiv\nKhreshchatyk, 22", newest.getText().toString());

        // Clicking position 1 picks the older entry. The history screen's result intent is then
        // passed to the dialog by hand, because the two activities were built separately and
        // Robolectric does not route results between them.
        shadowOf(list).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
        shadowOf(dialog).receiveResult(open, Activity.RESULT_OK, shadowOf(history).getResultIntent());
        assertEquals("Ukraine, Lviv", text(dialog, R.id.txtCountryCity));
        assertEquals("Rynok", text(dialog, R.id.txtStreet));
        assertEquals("1", text(dialog, R.id.txtHouse));
    }
}
