package ua.calvemex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.TrackerServer;

/** The tracker upload, the crash and debug log upload, and the pictures list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class TrackerSyncTest extends AppTestBase {
    /**
     * Static so that the class-level setup and teardown can reach it; any key file a test writes
     * into its folder stays there for later tests in the run.
     */
    static TrackerServer tracker;

    @BeforeClass
    public static void startTracker() throws Exception {
        // A fresh temporary directory means the server starts each run with no key files and no
        // pictures.
        tracker = serve(new TrackerServer(Files.createTempDirectory("tracker").toFile()), "GPSTracker_HTTP", "ServerPictures");
    }

    @AfterClass
    public static void stopTracker() {
        tracker.close();
    }

    /** Waits for what the app's single executor (the uploads) holds now. */
    static void uploadsDone() throws Exception {
        // Waiting on an empty task's Future returns only after every task queued before it has
        // run, provided the executor runs tasks one at a time in submission order.
        MyApplication.getSingleExecutor().submit(() -> { }).get();
    }

    static void addTracker(String uuid, double lat, boolean gps) {
        TrackingDatabase.database.execSQL("INSERT INTO trackers (uuid, date, lat, lng, is_gps, type) VALUES (?, ?, ?, 30.5, ?, '')",
                new Object[]{uuid, AppUtils.nowSqlFormatted(false), lat, gps ? 1 : 0});
    }

    @Test
    public void uploadsTrackersAndMarksThemSentByTheAcknowledgedUuidsOrIds() throws Exception {
        String device = AppSettings.LicenseManager.getKeyBase();
        addTracker("u-1", 50.1, true);
        addTracker("u-2", 50.2, false);
        TrackerSync.startTrackersUpload();
        uploadsDone();
        // No row is left with is_sent=0, so both rows were marked sent from the uuids the server
        // acknowledged.
        assertEquals(0, MapTest.count("is_sent=0"));
        List<JSONObject> stored = tracker.stored(device);
        assertEquals(2, stored.size());
        assertEquals("u-1", stored.get(0).getString("uuid"));
        assertEquals(50.2, stored.get(1).getDouble("lat"), 0);
        assertTrue(stored.get(0).getBoolean("is_gps"));
        // The non-GPS row has no is_gps key at all, so the test expects the field to be left out
        // rather than sent as false.
        assertFalse(stored.get(1).has("is_gps"));

        tracker.answerIds = true; // a server that acknowledges by id
        addTracker("u-3", 50.3, true);
        TrackerSync.startTrackersUpload();
        uploadsDone();
        assertEquals(0, MapTest.count("is_sent=0"));
        // The count is 3, not 5: u-1 and u-2 were already marked sent and were not uploaded again.
        assertEquals(3, tracker.stored(device).size());

        // a refused upload leaves the rows unsent; with the key set they go
        Files.writeString(new File(tracker.folder, "secret_key.txt").toPath(), "s3cret");
        addTracker("u-4", 50.4, true);
        TrackerSync.startTrackersUpload();
        uploadsDone();
        // While the server holds a key and the app holds none, the upload is refused and u-4 stays
        // unsent.
        assertEquals(1, MapTest.count("is_sent=0 AND uuid='u-4'"));
        AppSettings.putString2("GpsTrackerSecretKey", "s3cret");
        AppSettings.loadAllSettings();
        TrackerSync.startTrackersUpload();
        uploadsDone();
        assertEquals(0, MapTest.count("is_sent=0"));
        // Four stored rows means the retry sent u-4 alone.
        assertEquals(4, tracker.stored(device).size());
    }

    @Test
    public void crashAndDebugLogsGoToTheVendorSite() throws Exception {
        AppUtils.logError("java.lang.IllegalStateException: test", "point-1");
        TrackerSync.startCrashUpload();
        uploadsDone();
        List<String> crashes = vendorSite.received("crash");
        assertEquals(1, crashes.size());
        // The crash body is JSON with a "logs" array, and each entry carries the text as "log" and
        // its place as "point".
        JSONObject log = new JSONObject(crashes.get(0)).getJSONArray("logs").getJSONObject(0);
        assertEquals("java.lang.IllegalStateException: test", log.getString("log"));
        assertEquals("point-1", log.getString("point"));
        assertEquals("the rows the site confirmed are gone", 0, DatabaseUtils.queryNumEntries(TrackingDatabase.database, "crashes"));

        // the record still being written is left for a later upload
        AppSettings.putBoolean2("DebugMode", true);
        // Two records are written, but only the first is expected to go up; the last one counts as
        // still open and is kept in the debug table.
        TrackingDatabase.writeDebugLog("exchange", "first record", true);
        TrackingDatabase.writeDebugLog("exchange", "second record", true);
        TrackerSync.startDebugUpload();
        uploadsDone();
        List<String> debug = vendorSite.received("debug");
        assertEquals(1, debug.size());
        assertTrue(debug.get(0).contains("first record"));
        assertFalse(debug.get(0).contains("second record"));
        assertEquals(1, DatabaseUtils.queryNumEntries(TrackingDatabase.database, "debug"));
    }

    @Test
    public void listsAProductsPicturesFromThePicturesServer() throws Exception {
        String product = "0b7bba39-6e8c-4f5b-8d7e-3a9b1f2c4d5e";
        for (String name : new String[]{product + "_1.jpg", product + "_2.PNG", product + "_3.txt", "other_1.jpg"})
            Files.write(new File(tracker.pictures, name).toPath(), new byte[]{1});
        List<String> links = new ArrayList<>();
        // The loader answers through its callback and not through a return value, so waitFor polls
        // until the callback has filled links.
        new TrackerSync.FileListLoader(product, true, (list, message) -> links.addAll(list));
        waitFor(() -> !links.isEmpty());
        // Links are built from the server URL; KEY is empty here because no pictures key has been
        // set.
        String viewer = tracker.url() + "/index.php?KEY=&view=";
        // The .txt file and the other product's file are left out, while the upper-case .PNG is
        // kept.
        assertEquals(List.of(viewer + product + "_1.jpg", viewer + product + "_2.PNG"), links);
        // An empty product id matches every image, and passing false returns bare file names
        // instead of viewer links.
        assertEquals(List.of(product + "_1.jpg", product + "_2.PNG", "other_1.jpg"), TrackerSync.getFileList("", false).first);

        Files.writeString(new File(tracker.folder, "pictures_key.txt").toPath(), "pk");
        // After pictures_key.txt is written, the empty key the app sends is refused, and the
        // refusal gives an empty list rather than an error.
        assertTrue("a refused key gives no pictures", TrackerSync.getFileList(product, false).first.isEmpty());
    }
}
