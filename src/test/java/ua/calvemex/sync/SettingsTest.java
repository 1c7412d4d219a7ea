/*
 * Tests the settings screen: each test opens PrefsActivity from the main menu through open(),
 * edits its widgets, and leaves it by pausing, stopping and destroying the controller. The test
 * then checks the values in AppSettings and reopens the screen to see them read back. The licence
 * state is static: standardLicence() takes away the add-ons within a test, and the @After method
 * restores demo mode so the next test starts the same way. Checks that need the network use local
 * servers from the stubs package, and waitUntil keeps the main looper running while their worker
 * threads finish. Results are read from toasts, from the newest message box through lastMessage,
 * or from the newest popup through lastPanel.
 */
package ua.calvemex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import stubs.ExchangeServer;
import stubs.TrackerServer;

/** The settings screen, opened from the main menu: each tab's settings saved on leaving and read back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class SettingsTest extends AppTestBase {
    /** Presses a main-menu button and starts the screen it asks for, as the system would. */
    static <T extends Activity> ActivityController<T> open(MainActivity main, int button, Class<T> screen) {
        main.btnClick(main.findViewById(button));
        return next(main, screen);
    }

    /** Picks the item with that key in the list dialog shown under the fragment tag. */
    static void choose(FragmentActivity activity, String fragmentTag, String key) {
        activity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(fragmentTag);
        // Unlike the reports helper, no row view is built; the click goes by position alone.
        int which = Arrays.asList(dialog.requireArguments().getStringArray("keys")).indexOf(key);
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        list.performItemClick(null, which, which);
    }

    /** Runs the main looper until the condition holds (at most 10 s), while worker threads finish. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Each round checks the condition first, then fails with "timed out" once 10 s have
        // passed. It runs the callbacks the worker threads posted to the main looper and sleeps 20
        // ms.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The text of the newest message box still shown. */
    static String lastMessage() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string when no box exists or the newest box was dismissed, so callers
        // can test the text without a null check.
        return dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The text of the newest popup panel (AppUtils.showResultPanel). */
    static String lastPanel() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's content view is taken to be a TextView.
        return popup == null ? "" : ((TextView) popup.getContentView()).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static boolean checked(Activity activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    /**
     * Restores demo mode after every test, so a test that switched to standardLicence does not
     * change what the next test sees.
     */
    @After
    public void demoAgain() {
        demoLicence();
    }

    static void demoLicence() {
        // The demo and standard helpers differ only in the flag passed to setLoaded before the
        // features are reloaded.
        AppSettings.setLoaded(true);
        AppSettings.LicenseManager.pro = false;
        AppSettings.LicenseManager.loadFeatures();
    }

    /** Where a verified Standard key without add-ons would leave the licence (set by the test alone). */
    static void standardLicence() {
        AppSettings.setLoaded(false);
        AppSettings.LicenseManager.pro = false;
        AppSettings.LicenseManager.loadFeatures();
    }

    @Test
    public void appearanceIsSavedOnLeavingAndReadBackOnReturn() throws Exception {
        MainActivity main = startApp();
        ActivityController<PrefsActivity> controller = open(main, R.id.btnSettings, PrefsActivity.class);
        PrefsActivity prefs = controller.get();
        assertFalse(checked(prefs, R.id.chkShowCodeDirectory));
        click(prefs, R.id.chkShowCodeDirectory);
        click(prefs, R.id.chkShowArticle);
        type(prefs, R.id.edCountDaysHighlightSaledProducts, "12");
        // 2000 is above the allowed range and is saved as 900.
        type(prefs, R.id.edPreviewImageSize, "2000");
        click(prefs, R.id.btnDefaultPeriod);
        choose(prefs, "default_period_dialog", "CurrentWeek");
        Spinner priceTypes = prefs.findViewById(R.id.spDefaultPriceTypes), stores = prefs.findViewById(R.id.spDefaultStore);
        priceTypes.setSelection(1);
        stores.setSelection(1);
        // Running the looper lets the spinners' selection listeners run before the selected ids
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        String priceType = Database.getUuidById(priceTypes.getSelectedItemId(), DirectoryState.DirectoryType.PRICE_TYPES);
        String store = Database.getUuidById(stores.getSelectedItemId(), DirectoryState.DirectoryType.STORES);
        click(prefs, R.id.btnShowMainButtons);
        click(prefs, R.id.chkShowDocSales);
        // Leaving the screen through pause, stop and destroy is what saves the settings.
        controller.pause().stop().destroy();

        assertTrue(AppSettings.showCode && AppSettings.showArticle);
        assertEquals(12, AppSettings.countDaysHighlightSaled);
        assertEquals("the preview size is kept within 100..900", 900, AppSettings.previewImageSize);
        assertEquals(MyApplication.DateRange.CurrentWeek, AppSettings.defaultPeriod);
        // The default price type is checked with getDbSetting, not with a shared preference.
        assertEquals("the default price type is kept in the database", priceType, AppSettings.getDbSetting("DefaultPriceType", ""));
        assertEquals(store, AppSettings.defaultStore);
        assertFalse(store.isEmpty());

        prefs = open(main, R.id.btnSettings, PrefsActivity.class).get();
        assertTrue(checked(prefs, R.id.chkShowCodeDirectory));
        assertEquals("12", text(prefs, R.id.edCountDaysHighlightSaledProducts));
        assertEquals("900", text(prefs, R.id.edPreviewImageSize));
        assertTrue(text(prefs, R.id.btnDefaultPeriod).endsWith(prefs.getString(R.string.PeriodCurrentWeek)));
        assertEquals(1, ((Spinner) prefs.findViewById(R.id.spDefaultPriceTypes)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) prefs.findViewById(R.id.spDefaultStore)).getSelectedItemPosition());
        assertFalse(checked(prefs, R.id.chkShowDocSales));
        // A fresh main menu is built, because the hidden document list only affects menus created
        // after saving.
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull("the main menu drops the hidden document list", menu.findViewById(R.id.btnSales));
        assertNotNull(menu.findViewById(R.id.btnOrders));
    }

    @Test
    public void dataSourceIsSavedOnLeavingAndReadBackOnReturn() throws Exception {
        MainActivity main = startApp();
        ActivityController<PrefsActivity> controller = open(main, R.id.btnSettings, PrefsActivity.class);
        PrefsActivity prefs = controller.get();
        click(prefs, R.id.tvDataSource);
        click(prefs, R.id.rbFTP);
        assertEquals(View.VISIBLE, prefs.findViewById(R.id.llFTP).getVisibility());
        assertEquals(View.GONE, prefs.findViewById(R.id.llHTTP).getVisibility());
        // The spaces around the address and its trailing slash are removed on save: "
        // ftp.example.test/in/ " is stored as "ftp.example.test/in".
        type(prefs, R.id.txtServerNameFTP, " ftp.example.test/in/ ");
        type(prefs, R.id.txtUserNameFTP, " agent ");
        type(prefs, R.id.UserPasswordFTP, "secret");
        type(prefs, R.id.txtServerPictures, "pictures.example.test/");
        click(prefs, R.id.btnAutoExchange);
        choose(prefs, "autoexchange_dialog", "15");
        controller.pause().stop().destroy();

        assertEquals("ftp", AppSettings.getStringPref("DataSource", ""));
        assertEquals("ftp.example.test/in", AppSettings.getStringPref("ServerNameFTP", ""));
        assertEquals("agent", AppSettings.getStringPref("UserNameFTP", ""));
        assertEquals("secret", AppSettings.getStringPref("UserPasswordFTP", ""));
        assertEquals("http://pictures.example.test", AppSettings.getStringPref("ServerPictures", ""));
        assertEquals(15, AppSettings.getIntPref("AutoExchangeInterval", 0));

        prefs = open(main, R.id.btnSettings, PrefsActivity.class).get();
        assertTrue(((RadioButton) prefs.findViewById(R.id.rbFTP)).isChecked());
        assertEquals("ftp.example.test/in", text(prefs, R.id.txtServerNameFTP));
        assertEquals("agent", text(prefs, R.id.txtUserNameFTP));
        assertTrue(text(prefs, R.id.btnAutoExchange).endsWith("15 " + prefs.getString(R.string.Minutes)));
    }

    @Test
    public void perDatabaseExchangeSettingsStayWithTheirDatabase() throws Exception {
        MainActivity main = startApp();
        String first = TrackingDatabase.getActiveUuid(false);
        ActivityController<PrefsActivity> controller = open(main, R.id.btnSettings, PrefsActivity.class);
        PrefsActivity prefs = controller.get();
        click(prefs, R.id.tvDataSource);
        type(prefs, R.id.txtServerNameHTTP, "shared.example.test");
        click(prefs, R.id.chkIndividualSettingsExchange);
        // Text typed before the checkbox went to the shared preference; once the checkbox is
        // ticked, the field edits this database's own setting.
        type(prefs, R.id.txtServerNameHTTP, "first.example.test");
        controller.pause().stop().destroy();
        assertEquals("http://shared.example.test", AppSettings.getStringPref("ServerNameHTTP", ""));
        assertEquals("http://first.example.test", AppSettings.getDbSetting("ServerNameHTTP", ""));

        String second = TrackingDatabase.saveDatabase("", "second");
        // The second database is created through the helper, whose static handle is then closed
        // and cleared. Only after that is it made active and switched to, and the settings are
        // reloaded so the screen reads that database's values.
        new DatabaseHelper(main, second, "second");
        DatabaseHelper.database.close();
        DatabaseHelper.database = null;
        TrackingDatabase.setActive(second);
        TrackingDatabase.switchDatabase(second);
        AppSettings.loadAllSettings();
        controller = open(main, R.id.btnSettings, PrefsActivity.class);
        prefs = controller.get();
        type(prefs, R.id.txtServerNameHTTP, "second.example.test");
        controller.pause().stop().destroy();

        TrackingDatabase.setActive(first);
        TrackingDatabase.switchDatabase(first);
        AppSettings.loadAllSettings();
        prefs = open(main, R.id.btnSettings, PrefsActivity.class).get();
        // Back on the first database, its own checkbox and address come back, and the second
        // database's edit has not replaced them.
        assertTrue(checked(prefs, R.id.chkIndividualSettingsExchange));
        assertEquals("http://first.example.test", text(prefs, R.id.txtServerNameHTTP));
        assertEquals("http://first.example.test", AppSettings.ExchangeSettings.serverHttp);
    }

    @Test
    public void gpsAndAddOnSettingsFollowTheLicence() throws Exception {
        MainActivity main = startApp();
        ActivityController<PrefsActivity> controller = open(main, R.id.btnSettings, PrefsActivity.class);
        PrefsActivity prefs = controller.get();
        click(prefs, R.id.tvGps);
        assertEquals(View.VISIBLE, prefs.findViewById(R.id.btnOpenPermissionFineLocation).getVisibility());
        click(prefs, R.id.btnOpenPermissionFineLocation);
        ShadowActivity.PermissionsRequest request = shadowOf(prefs).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The grant is made on the application before the result is delivered, so the screen sees
        // the permission when it handles the result and hides the button.
        shadowOf(prefs.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, prefs.findViewById(R.id.btnOpenPermissionFineLocation).getVisibility());

        click(prefs, R.id.chkGpsTrackerOn);
        type(prefs, R.id.txtGpsTrackerHttp, "tracker.example.test/gps/");
        type(prefs, R.id.txtGpsTrackerSecretKey, "k1");
        // refreshRoute reads false after this click, so the box started out ticked.
        click(prefs, R.id.chkRefreshRoute);
        click(prefs, R.id.chkShowFastImages);
        controller.pause().stop().destroy();
        assertEquals("http://tracker.example.test/gps", AppSettings.getStringPref("GPSTracker_HTTP", ""));
        assertTrue(AppSettings.GpsSettings.gpsTrackerOn);
        assertFalse(AppSettings.GpsSettings.refreshRoute);
        assertTrue(AppSettings.showFastImages);

        standardLicence();
        controller = open(main, R.id.btnSettings, PrefsActivity.class);
        prefs = controller.get();
        assertEquals("http://tracker.example.test/gps", text(prefs, R.id.txtGpsTrackerHttp));
        assertFalse("without the GPS add-on the tab is read-only", prefs.findViewById(R.id.txtGpsTrackerHttp).isEnabled());
        assertEquals(View.VISIBLE, prefs.findViewById(R.id.tvGPSNotAvailableForCurrentVersion).getVisibility());
        assertFalse(prefs.findViewById(R.id.chkShowFastImages).isEnabled());
        assertEquals(View.GONE, prefs.findViewById(R.id.llDefaultStore).getVisibility());
        assertEquals(View.GONE, prefs.findViewById(R.id.chkIndividualSettingsExchange).getVisibility());
        type(prefs, R.id.txtGpsTrackerHttp, "other.example.test");
        // The edit made while the tab is read-only is not saved, and the pictures option comes out
        // off on save.
        controller.pause().stop().destroy();
        assertEquals("http://tracker.example.test/gps", AppSettings.getStringPref("GPSTracker_HTTP", ""));
        assertFalse("fast pictures need the PICTURES add-on", AppSettings.showFastImages);
    }

    @Test
    public void equipmentIsSavedAndTheTestLabelGoesToTheChosenPrinter() throws Exception {
        MainActivity main = startApp();
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("XP-365B");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // One bonded device on an enabled adapter; its name is the key picked in the printers
        // dialog below.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(printer)));
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);

        ActivityController<PrefsActivity> controller = open(main, R.id.btnSettings, PrefsActivity.class);
        PrefsActivity prefs = controller.get();
        click(prefs, R.id.tvEquipment);
        prefs.findViewById(R.id.rgTypeScaner).findViewWithTag("usb_hid").performClick();
        prefs.findViewById(R.id.rgPrintCodeArticle).findViewWithTag("article").performClick();
        // btnClick is called on the activity directly, not through the view, so it runs even
        // though the button may be disabled.
        prefs.btnClick(prefs.findViewById(R.id.btnChooseBluetoothPrinter)); // a RETAIL job: pressed from behind the gate
        choose(prefs, "printers_dialog", "XP-365B");
        prefs.btnClick(prefs.findViewById(R.id.btnChooseBluetoothPrinterCodepage));
        choose(prefs, "codepages_dialog", "windows-1251");
        assertEquals("XP-365B", text(prefs, R.id.btnChooseBluetoothPrinter));

        ByteArrayOutputStream label = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try {
                while (BluetoothPrinter.socket == null) Thread.sleep(10);
                InputStream in = shadowOf(BluetoothPrinter.socket).getOutputStreamSink();
                // Stops once "PRINT 1" has arrived or the stream ends, because nothing in this
                // test closes the socket's output stream.
                for (int b; !label.toString("US-ASCII").contains("PRINT 1") && (b = in.read()) >= 0; ) label.write(b);
            } catch (Exception ignored) {
            }
        });
        reader.start();
        prefs.btnClick(prefs.findViewById(R.id.btnTestPrint));
        // The 5 s join bounds the wait; the label's start is checked on whatever was read by then.
        reader.join(5000);
        assertTrue(label.toString("US-ASCII").startsWith("SIZE 25 mm,37 mm"));
        controller.pause().stop().destroy();

        assertEquals(AppSettings.ScannerType.USB_HID, AppSettings.scannerType);
        assertEquals("article", AppSettings.printCodeArticle);
        assertEquals("windows-1251", AppSettings.getStringPref("BluetoothPrinterCodepage", ""));
        prefs = open(main, R.id.btnSettings, PrefsActivity.class).get();
        assertTrue(((RadioButton) prefs.findViewById(R.id.rgTypeScaner).findViewWithTag("usb_hid")).isChecked());
        assertTrue(((RadioButton) prefs.findViewById(R.id.rgPrintCodeArticle).findViewWithTag("article")).isChecked());
    }

    @Test
    public void fiscalTypeAndCredentialsAreSavedBehindTheFiscalGate() throws Exception {
        MainActivity main = startApp();
        ActivityController<PrefsActivity> controller = open(main, R.id.btnSettings, PrefsActivity.class);
        PrefsActivity prefs = controller.get();
        assertEquals("no device here is the vendor's own, so the fiscal tab stays hidden", View.GONE, prefs.findViewById(R.id.tvFr).getVisibility());
        // Called on the activity, so the hidden tab still opens, showing the not-available note
        // with the chooser disabled.
        prefs.btnClick(prefs.findViewById(R.id.tvFr));
        assertEquals(View.VISIBLE, prefs.findViewById(R.id.tvFrNotAvailableForCurrentVersion).getVisibility());
        assertFalse(prefs.findViewById(R.id.btnChooseFR).isEnabled());
        prefs.btnClick(prefs.findViewById(R.id.btnChooseFR));
        choose(prefs, "fr_dialog", "checkbox");
        assertEquals(View.VISIBLE, prefs.findViewById(R.id.llFrCheckbox).getVisibility());
        type(prefs, R.id.txtFrCheckboxLicenseKey, "licence-1");
        type(prefs, R.id.txtFrCheckboxCashierPincode, "1234");
        // A tax value that is not a number is saved as 0. The -1 default below proves that 0 was
        // stored rather than missing.
        type(prefs, R.id.txtFrCheckboxTax, "x");
        controller.pause().stop().destroy();
        assertEquals(AppSettings.FiscalType.CHECKBOX, AppSettings.fiscalType);
        assertEquals(0, AppSettings.getIntPref("fr_checkbox_tax", -1));

        prefs = open(main, R.id.btnSettings, PrefsActivity.class).get();
        assertEquals("licence-1", text(prefs, R.id.txtFrCheckboxLicenseKey));
        assertEquals("1234", text(prefs, R.id.txtFrCheckboxCashierPincode));
        prefs.btnClick(prefs.findViewById(R.id.btnFrShiftInfo));
        assertEquals(FrServiceActivity.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectionCheckAsksTheExchangeServer() throws Exception {
        try (ExchangeServer exchange = new ExchangeServer(Files.createTempDirectory("exchange").toFile())) {
            exchange.start();
            MainActivity main = startApp();
            PrefsActivity prefs = open(main, R.id.btnSettings, PrefsActivity.class).get();
            click(prefs, R.id.tvDataSource);
            // The check result arrives from a worker thread as a success toast, which waitUntil
            // watches for.
            type(prefs, R.id.txtServerNameHTTP, exchange.url());
            click(prefs, R.id.btnCheckHttpConnect);
            waitUntil(() -> ShadowToast.showedToast(prefs.getString(R.string.SuccessfullyCheckHttpConnect)));

            // Port 1 on localhost is meant to refuse the connection; the failure shows in a popup
            // panel that names the address.
            type(prefs, R.id.txtServerNameHTTP, "127.0.0.1:1"); // nothing answers there
            click(prefs, R.id.btnCheckHttpConnect);
            waitUntil(() -> lastPanel().contains("127.0.0.1"));
        }
    }

    @Test
    public void trackerCheckAsksTheTrackerServerWithTheKey() throws Exception {
        try (TrackerServer tracker = new TrackerServer(Files.createTempDirectory("tracker").toFile())) {
            // The server checks the key against this file, so "k1" passes and "wrong" gets the
            // panel text "Wrong key".
            Files.writeString(new File(tracker.folder, "secret_key.txt").toPath(), "k1");
            tracker.start();
            MainActivity main = startApp();
            PrefsActivity prefs = open(main, R.id.btnSettings, PrefsActivity.class).get();
            click(prefs, R.id.tvGps);
            click(prefs, R.id.chkGpsTrackerOn);
            type(prefs, R.id.txtGpsTrackerHttp, tracker.url());
            type(prefs, R.id.txtGpsTrackerSecretKey, "k1");
            click(prefs, R.id.btnCheckTrackerServer);
            waitUntil(() -> ShadowToast.showedToast(prefs.getString(R.string.SuccessfullyCheckHttpConnect)));

            type(prefs, R.id.txtGpsTrackerSecretKey, "wrong");
            click(prefs, R.id.btnCheckTrackerServer);
            waitUntil(() -> lastPanel().contains("Wrong key"));
        }
    }

    @Test
    public void picturesAreCountedDownloadedAndDeleted() throws Exception {
        try (TrackerServer server = new TrackerServer(Files.createTempDirectory("pictures").toFile())) {
            Files.writeString(new File(server.folder, "pictures_key.txt").toPath(), "pk");
            server.start();
            MainActivity main = startApp();
            File images = new File(AppHelper.getImagesDir());
            int local = AppHelper.collectPictureFiles(images.getPath(), new java.util.ArrayList<>()).size();
            assertTrue("the demo load brings its pictures", local > 0);
            File existing = Files.walk(images.toPath()).filter(Files::isRegularFile).findFirst().get().toFile();
            byte[] localBytes = Files.readAllBytes(existing.toPath());
            Files.write(new File(server.pictures, existing.getName()).toPath(), new byte[]{1, 2, 3});
            Files.write(new File(server.pictures, "new.jpg").toPath(), new byte[]{4, 5, 6});
            // 2 × 1024 × 1024 + 1 = 2097153 bytes, one byte over 2 MB, so this file is expected to
            // be dropped.
            Files.write(new File(server.pictures, "big.jpg").toPath(), new byte[2 * 1024 * 1024 + 1]);

            PrefsActivity prefs = open(main, R.id.btnSettings, PrefsActivity.class).get();
            click(prefs, R.id.tvDataSource);
            type(prefs, R.id.txtServerPictures, server.url());
            type(prefs, R.id.txtServerPicturesSecretKey, "pk");
            click(prefs, R.id.btnPicturesInfo);
            // The server holds 3 files; the message lists the local count first and the server
            // count last.
            waitUntil(() -> lastMessage().endsWith(prefs.getString(R.string.Label_PicturesOnHttp) + " 3"));
            assertTrue(lastMessage().startsWith(prefs.getString(R.string.Label_PicturesOnSd) + " " + local));

            click(prefs, R.id.btnDownloadPictures);
            choose(prefs, "download_pictures_dialog", "skip");
            // The test waits for orientation 13, which marks the end of the download job in these
            // tests.
            waitUntil(() -> prefs.getRequestedOrientation() == 13);
            assertTrue(new File(images, "new.jpg").exists());
            assertFalse("a file over 2 MB is dropped", new File(images, "big.jpg").exists());
            // With "skip", a picture already on the device keeps its bytes; with "overwrite" it
            // takes the server's 3 bytes.
            assertTrue("an existing picture is kept", Arrays.equals(localBytes, Files.readAllBytes(existing.toPath())));

            click(prefs, R.id.btnDownloadPictures);
            choose(prefs, "download_pictures_dialog", "overwrite");
            waitUntil(() -> existing.length() == 3);

            click(prefs, R.id.btnDeletePictures);
            answerYes(prefs, "delete_picture_dialog");
            assertEquals(0, AppHelper.collectPictureFiles(images.getPath(), new java.util.ArrayList<>()).size());
            // Deleting removes both the files and every row of the pictures table.
            assertEquals(0, Database.queryLong("COUNT(*)", "pictures", ""));
        }
    }

    @Test
    public void aboutShowsTheLicenceCopiesTheDeviceIdAndDeletesTheKey() throws Exception {
        MainActivity main = startApp();
        PrefsActivity prefs = open(main, R.id.btnSettings, PrefsActivity.class).get();
        click(prefs, R.id.tvAbout);
        assertTrue(text(prefs, R.id.tvVersion).endsWith(" demo"));
        assertEquals("Device ID: " + AppSettings.LicenseManager.getKeyBase(), text(prefs, R.id.tvKeyName));
        assertEquals(View.GONE, prefs.findViewById(R.id.btnDeleteKey).getVisibility());
        click(prefs, R.id.tvKeyName);
        ClipboardManager clipboard = (ClipboardManager) prefs.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(AppSettings.LicenseManager.getKeyBase(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        standardLicence();
        // The stored key only lets the delete button and the Standard label appear; the licence
        // state itself comes from standardLicence.
        AppSettings.putString2("Key", "a key the test pretends was verified");
        prefs = open(main, R.id.btnSettings, PrefsActivity.class).get();
        click(prefs, R.id.tvAbout);
        assertTrue(text(prefs, R.id.tvVersion).endsWith(" Standard"));
        click(prefs, R.id.btnDeleteKey);
        answerYes(prefs, "delete_licence_key_dialog");
        // Deleting the key returns to demo mode asynchronously, so the test waits for isDemo
        // before checking that the stored key is empty.
        waitUntil(AppSettings.LicenseManager::isDemo);
        assertEquals("", AppSettings.getStringPref("Key", ""));
    }

    @Test
    public void serviceCodesRunTheirJobs() throws Exception {
        MainActivity main = startApp();
        PrefsActivity prefs = open(main, R.id.btnSettings, PrefsActivity.class).get();
        click(prefs, R.id.tvAbout);
        // Five taps on the image reveal the service functions panel.
        for (int i = 0; i < 5; i++) click(prefs, R.id.imageView);
        assertEquals(View.VISIBLE, prefs.findViewById(R.id.llServiceFunctions).getVisibility());

        // Every order is dated one day back, so code 102 covers all of them. Afterwards the total
        // count must equal the count of orders with the exported status.
        Database.executeSql("UPDATE doc_orders SET date = '" + AppUtils.formatTimestamp(System.currentTimeMillis() - 86400000L, true) + "'");
        type(prefs, R.id.txtServiceCode, "102"); // orders of the last 1000 days marked as uploaded
        click(prefs, R.id.btnServiceFunctions);
        String exported = String.valueOf(AppUtils.exportStatusToInt(MyApplication.ClientStatus.ExportedToCenter));
        assertEquals(Database.queryLong("COUNT(*)", "doc_orders", ""), Database.queryLong("COUNT(*)", "doc_orders", "status = " + exported));
        type(prefs, R.id.txtServiceCode, "999");
        click(prefs, R.id.btnServiceFunctions);
        assertEquals("https://server.example/at", text(prefs, R.id.txtServerNameHTTP));
        type(prefs, R.id.txtServiceCode, "2002");
        click(prefs, R.id.btnServiceFunctions);
        assertTrue(AppSettings.getBooleanPref("ExportPreferences", false));
        type(prefs, R.id.txtServiceCode, "1010");
        click(prefs, R.id.btnServiceFunctions);
        // Code 1010 removes the key itself, not just its value, so contains is false.
        assertFalse(AppSettings.prefs.contains("ExportPreferences"));
        type(prefs, R.id.txtServiceCode, "7");
        click(prefs, R.id.btnServiceFunctions);
        assertEquals(prefs.getString(R.string.IncorrectServiceCode), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceCodesUploadAFileToTheVendorSite() throws Exception {
        MainActivity main = startApp();
        PrefsActivity prefs = open(main, R.id.btnSettings, PrefsActivity.class).get();
        click(prefs, R.id.tvAbout);
        type(prefs, R.id.txtServiceCode, "1040");
        click(prefs, R.id.btnServiceFunctions);
        // 14 holds the screen while the upload runs, and the wait for 13 marks its end.
        assertEquals("the screen is held while the file goes", 14, prefs.getRequestedOrientation());
        waitUntil(() -> prefs.getRequestedOrientation() == 13);
        assertEquals(prefs.getString(R.string.SuccessUpload), lastMessage());
        java.util.List<String> uploads = vendorSite.received("debug");
        // The newest body the vendor site received on "debug" is JSON with the file name, the
        // device id, and the file's content in Base64.
        JSONObject upload = new JSONObject(uploads.get(uploads.size() - 1));
        assertEquals("ua.calvemex.at_preferences.xml", upload.getString("file"));
        assertEquals(AppSettings.LicenseManager.getDeviceId(), upload.getString("device"));
        assertTrue(new String(android.util.Base64.decode(upload.getString("data"), 0)).contains("<map>"));

        // With the site address pointing at a port that does not answer, code 1030 fails and the
        // message names the address.
        AppSettings.putString2("SecureSiteUrl", "http://127.0.0.1:1"); // the vendor site does not answer
        type(prefs, R.id.txtServiceCode, "1030");
        click(prefs, R.id.btnServiceFunctions);
        waitUntil(() -> prefs.getRequestedOrientation() == 13);
        assertTrue(lastMessage().contains("127.0.0.1"));
    }
}
