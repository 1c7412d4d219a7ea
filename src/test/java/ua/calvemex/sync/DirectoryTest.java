/*
 * Robolectric tests of DirectoryActivity, opened from the main menu and from the document editor's
 * choosers. They cover folder browsing and the path bar, the 20000-row cap with its progress
 * panel, quick search, three scanner modes, long-press menus, and pickers that hand the chosen
 * item back to the editor. Each test starts from startMain, which resets shared static settings
 * and waits for the demo database. A screen's started intent is captured with shadowOf and the
 * next activity is built from it. List loads finish asynchronously: reload() waits until the
 * screen holds a new adapter instance, and rows() lays out the RecyclerView by hand so its rows
 * can be read.
 */
package ua.calvemex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The directory screen as the main menu and the document editor open it: browsing, search, scanning, long press, pickers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class DirectoryTest extends AppTestBase {
    /**
     * Product key that picture-screen and goods-line intents must carry in AT.Item.
     */
    static final String GREEN_TEA = "57b24437-aa49-49a0-97b0-4cccf7174cca";
    /**
     * Reassigned by tests that need a main screen rebuilt after turning usePartners on.
     */
    MainActivity main;

    @Before
    public void startTheApp() throws Exception {
        // Runs before every test, so each one has a fresh main screen and reset settings.
        main = startMain();
    }

    /**
     * Starts the app and waits for the demo database, as a new process would: the scanner settings, the
     * directory's load tracker and the filters in memory start from their defaults. The device plays sounds
     * (the host knows any media).
     */
    static MainActivity startMain() throws Exception {
        // Static settings last between tests in the same JVM, so they are put back to these values
        // here instead of trusting their defaults.
        AppSettings.scannerType = AppSettings.ScannerType.CAMERA;
        AppSettings.hardScannerActive = false;
        AppUtils.ProgressTracker.reset();
        app.base.FilterCache.getInstance().clearFilters();
        ReportFilter.initialized = false;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 20 s for the serial executor to be idle with an empty queue and for the
        // products table to have rows. Checking only database != null could return while the demo
        // data is still loading.
        waitFor(() -> MyApplication.getSerialExecutor().getActiveCount() == 0 && MyApplication.getSerialExecutor().getQueue().isEmpty()
                && Database.database != null && Database.queryLong("COUNT(*)", "products", "") > 0, 20000);
        return main;
    }

    static DirectoryActivity directory(Activity from) throws InterruptedException {
        // The directory is built from the intent the given activity started last.
        return directory(shadowOf(from).getNextStartedActivity());
    }

    static DirectoryActivity directory(Intent intent) throws InterruptedException {
        // Fails at once if the intent targets another screen.
        assertEquals(DirectoryActivity.class.getName(), intent.getComponent().getClassName());
        DirectoryActivity directory = Robolectric.buildActivity(DirectoryActivity.class, intent).setup().get();
        // The first adapter is set only when the first load is done, so the wait is up to 5 s.
        waitFor(() -> directory.adapter != null, 5000);
        return directory;
    }

    /** Runs the action and waits until the list it starts has been shown. */
    static void reload(DirectoryActivity directory, Runnable action) throws InterruptedException {
        // The old adapter is captured first. Each finished load installs a new adapter, so a
        // changed reference means the list started by the action is on screen.
        DirectoryAdapter before = directory.adapter;
        action.run();
        waitFor(() -> directory.adapter != before, 5000);
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Fails when the control is hidden, so a click also checks that the screen offers it.
        assertTrue(view.getVisibility() == View.VISIBLE);
        view.performClick();
    }

    static List<View> rows(DirectoryActivity directory) {
        RecyclerView list = directory.findViewById(R.id.recycler);
        // Robolectric lays nothing out by itself, so the list is measured and laid out at 480 by
        // 8000 px. Only rows that fit in that height become children, which is enough for the demo
        // lists.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    static TextView name(View row) {
        return row.findViewById(R.id.tvName);
    }

    static List<String> names(DirectoryActivity directory) {
        List<String> names = new ArrayList<>();
        // Names in on-screen order, taken from each row's tvName.
        for (View row : rows(directory)) names.add(name(row).getText().toString());
        return names;
    }

    static View row(DirectoryActivity directory, String name) {
        for (View row : rows(directory)) if (name(row).getText().toString().equals(name)) return row;
        // Lists the names that are on screen, to show why the lookup failed.
        throw new AssertionError(name + " not in " + names(directory));
    }

    static String pathBar(DirectoryActivity directory) {
        StringBuilder text = new StringBuilder();
        android.view.ViewGroup path = directory.findViewById(R.id.flPath);
        // The crumbs' texts are joined as they are. The root reads " ... " and a folder adds "  \
        // Name", as the first test checks.
        for (int i = 0; i < path.getChildCount(); i++) text.append(((TextView) path.getChildAt(i)).getText());
        return text.toString();
    }

    @Test
    public void productsOpenFromTheMenuWithFoldersPathBarUpBackAndHierarchy() throws Exception {
        main.btnClick(main.findViewById(R.id.btnProducts));
        DirectoryActivity products = directory(main);
        assertEquals("Products", ((TextView) products.findViewById(R.id.tvTitle)).getText().toString());
        // With the hierarchy on, the root holds only the three top folders, and Back is disabled
        // there.
        assertEquals(List.of("Drinks", "Household", "Snacks"), names(products));
        assertFalse(products.findViewById(R.id.btnBack).isEnabled());

        reload(products, () -> row(products, "Drinks").performClick());
        assertEquals(List.of("Black tea 100 g", "Green tea 100 g", "Ground coffee 250 g", "Mineral water 1.5 l"), names(products));
        // Opening Drinks adds its crumb to the path bar and enables Back.
        assertEquals(" ...  \\ Drinks", pathBar(products));
        assertTrue(products.findViewById(R.id.btnBack).isEnabled());
        reload(products, () -> click(products, R.id.btnBack));
        assertEquals(3, names(products).size());
        assertEquals(" ... ", pathBar(products));

        // hierarchy off: every row, folders among them, by name; the path bar goes
        reload(products, () -> click(products, R.id.btnHierarchy));
        // With the hierarchy off there is one flat list of 13 rows, folders included, sorted by
        // name. The path panel llHierarchy is GONE.
        assertEquals(13, names(products).size());
        assertEquals("Black tea 100 g", names(products).get(0));
        assertEquals(View.GONE, products.findViewById(R.id.llHierarchy).getVisibility());
        reload(products, () -> click(products, R.id.btnHierarchy));
        assertEquals(3, names(products).size());

        // the path bar's root crumb and, with the setting, the back key step up as well
        reload(products, () -> row(products, "Drinks").performClick());
        // Tapping crumb 0, the root, goes back to the top from inside Drinks.
        reload(products, () -> ((TextView) ((android.view.ViewGroup) products.findViewById(R.id.flPath)).getChildAt(0)).performClick());
        assertEquals(3, names(products).size());
        // With pressBackInDirectory, the back key steps up one folder and closes the screen only
        // at the root.
        AppSettings.pressBackInDirectory = true;
        reload(products, () -> row(products, "Snacks").performClick());
        reload(products, () -> products.getOnBackPressedDispatcher().onBackPressed());
        assertEquals(3, names(products).size());
        assertFalse(products.isFinishing());
        products.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(products.isFinishing());
    }

    @Test
    public void theRowCapShowsTheProgressPanelAndStopEndsTheLoad() throws Exception {
        // 20005 products go in one transaction, a little over the 20000-row cap. The flat load is
        // then long enough to be stopped partway.
        Database.database.beginTransaction();
        for (int i = 0; i < 20005; i++)
            Database.database.execSQL("INSERT INTO products (uuid, code, name, name_upper, is_folder, parent) VALUES (?, ?, ?, ?, 0, '')",
                    new Object[]{"u" + i, "c" + i, "Item " + i, "ITEM " + i});
        Database.database.setTransactionSuccessful();
        Database.database.endTransaction();
        main.btnClick(main.findViewById(R.id.btnProducts));
        DirectoryActivity products = directory(main);

        // a long load shows its progress panel in place of the tools; Stop ends it with the rows read so far
        DirectoryAdapter before = products.adapter;
        // Turning the hierarchy off starts a load of the full flat list.
        click(products, R.id.btnHierarchy);
        // Busy-waits up to 5 s until the tracker reports some progress. Then progressUpdater is
        // run directly, as the screen's own scheduled update would run it.
        long end = System.currentTimeMillis() + 5000;
        while (AppUtils.ProgressTracker.percentDone() < 1 && System.currentTimeMillis() < end) Thread.yield();
        products.progressUpdater.run();
        assertEquals(View.VISIBLE, products.findViewById(R.id.llPannelProcess).getVisibility());
        assertEquals(View.GONE, products.findViewById(R.id.llDirectoryTools).getVisibility());
        // Stop ends the load with the rows read so far: more than none and fewer than 20000.
        click(products, R.id.btnStopProcess);
        waitFor(() -> products.adapter != before, 5000);
        int read = products.adapter.getItemCount();
        assertTrue(read + " rows", read > 0 && read < 20000);
        // Once stopped, the progress panel is hidden and the tools come back.
        assertEquals(View.GONE, products.findViewById(R.id.llPannelProcess).getVisibility());
        assertEquals(View.VISIBLE, products.findViewById(R.id.llDirectoryTools).getVisibility());

        // a full load stops at the cap and says so
        reload(products, () -> click(products, R.id.btnHierarchy));
        // Two toggles give one full flat load. It stops at exactly 20000 rows and shows a toast
        // with the limit and the count.
        reload(products, () -> click(products, R.id.btnHierarchy));
        assertEquals(20000, products.adapter.getItemCount());
        assertEquals(products.getString(R.string.LimitSelection) + " 20000 " + products.getString(R.string.Word_items), ShadowToast.getTextOfLatestToast());
    }

    static void search(DirectoryActivity directory, String text) throws InterruptedException {
        // submit = true runs the search at once, and reload waits for the filtered list.
        reload(directory, () -> ((androidx.appcompat.widget.SearchView) directory.findViewById(R.id.quickSearchView)).setQuery(text, true));
    }

    @Test
    public void quickSearchMatchesFromTheStartOfTheNameOrAnywhere() throws Exception {
        main.btnClick(main.findViewById(R.id.btnProducts));
        DirectoryActivity products = directory(main);
        reload(products, () -> row(products, "Drinks").performClick());
        click(products, R.id.btnQuickSearch);
        assertEquals(View.VISIBLE, products.findViewById(R.id.quickSearchView).getVisibility());
        // Matching from the start of the name is in force: no name in Drinks starts with "tea",
        // while "gr" matches two names.
        search(products, "tea");
        assertEquals(List.of(), names(products));
        search(products, "gr");
        assertEquals(List.of("Green tea 100 g", "Ground coffee 250 g"), names(products));
        // With matching anywhere, "tea" finds both teas.
        AppSettings.quickSearchFromBeginning = false;
        search(products, "tea");
        assertEquals(List.of("Black tea 100 g", "Green tea 100 g"), names(products));
        // back first closes the search and shows the folder's rows again
        reload(products, () -> products.getOnBackPressedDispatcher().onBackPressed());
        // Back closes the search first instead of leaving the folder.
        assertEquals(View.GONE, products.findViewById(R.id.quickSearchView).getVisibility());
        assertEquals(4, names(products).size());
        // with the hierarchy off it searches the whole directory
        reload(products, () -> click(products, R.id.btnHierarchy));
        click(products, R.id.btnQuickSearch);
        AppSettings.quickSearchFromBeginning = true;
        search(products, "d");
        // With the hierarchy off the search covers every folder. "d" gives two products and the
        // Drinks folder itself, sorted by name.
        assertEquals(List.of("Dark chocolate 90 g", "Dish soap 500 ml", "Drinks"), names(products));
    }

    @Test
    public void aRowPictureOpensThePictureScreen() throws Exception {
        // showFastImages puts a preview picture in each row. Tapping it opens PictureActivity for
        // that row's product.
        AppSettings.showFastImages = true;
        main.btnClick(main.findViewById(R.id.btnProducts));
        DirectoryActivity products = directory(main);
        reload(products, () -> row(products, "Drinks").performClick());
        View picture = row(products, "Green tea 100 g").findViewById(R.id.ivPreviewPicture);
        assertEquals(View.VISIBLE, picture.getVisibility());
        picture.performClick();
        Intent intent = shadowOf(products).getNextStartedActivity();
        assertEquals(PictureActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(GREEN_TEA, intent.getStringExtra("AT.Item"));
    }

    @Test
    public void clientsAndPartnersOfferNewClientSettingsAndHelp() throws Exception {
        main.btnClick(main.findViewById(R.id.btnClients));
        DirectoryActivity clients = directory(main);
        // The clients root shows just the two folders.
        assertEquals(List.of("Cafes", "Retail shops"), names(clients));
        reload(clients, () -> row(clients, "Cafes").performClick());
        // New client opens the form with the folder being browsed as AT.CurrentParent.
        click(clients, R.id.btnNewClient);
        Intent intent = shadowOf(clients).getNextStartedActivity();
        assertEquals(NewClientActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("b469c037-6d5d-4388-83a5-080fef0d596a", intent.getStringExtra("AT.CurrentParent"));
        click(clients, R.id.btnSettings);
        assertEquals(PrefsActivity.class.getName(), shadowOf(clients).getNextStartedActivity().getComponent().getClassName());
        click(clients, R.id.btnHelp);
        // Help opens the page for the clients directory.
        assertTrue(shadowOf(clients).getNextStartedActivity().getDataString().endsWith("/help/clients.php"));

        AppSettings.usePartners = true;
        // usePartners is turned on first, and then a new MainActivity is built, so the partners
        // button is set up with the new setting.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.btnClick(main.findViewById(R.id.btnPartners));
        DirectoryActivity partners = directory(main);
        assertEquals(List.of("City Retail Group", "Coffee House Network"), names(partners));
        click(partners, R.id.btnNewClient);
        assertEquals(NewClientActivity.class.getName(), shadowOf(partners).getNextStartedActivity().getComponent().getClassName());
        // with partners in use, new clients are made from the partners
        main.btnClick(main.findViewById(R.id.btnClients));
        // The clients list is opened from the new main screen, and its New button is GONE.
        assertEquals(View.GONE, directory(main).findViewById(R.id.btnNewClient).getVisibility());
    }

    @Test
    public void theCameraScannerFindsAProductOrSaysWhyNot() throws Exception {
        // A scancode registered under the 'clients' table: it is found, but refused as not a
        // product.
        Database.executeSql("INSERT INTO scancodes (table_name, scancode, item, unit, description) VALUES ('clients', '4820000000017', '67f5d2f5-0e3a-4198-a809-1182af6c27ae', '', '')");
        main.btnClick(main.findViewById(R.id.btnProducts));
        DirectoryActivity products = directory(main);
        scanWithCamera(products, "2000000009999");
        // An unknown code is quoted in a "not found" toast.
        assertEquals(products.getString(R.string.Scancode) + " '2000000009999' " + products.getString(R.string.Word_NotFound), latestToast());
        scanWithCamera(products, "4820000000017");
        assertEquals(products.getString(R.string.ThisScancodeIsNotProduct), latestToast());
        scanWithCamera(products, null);
        // A cancelled camera starts nothing.
        assertEquals(null, shadowOf(products).getNextStartedActivity());
        // browsing, a product's code opens its card
        scanWithCamera(products, "2000000001012");
        // The code 2000000001012 belongs to GREEN_TEA, whose picture card opens.
        Intent card = shadowOf(products).getNextStartedActivity();
        assertEquals(PictureActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(GREEN_TEA, card.getStringExtra("AT.Item"));
    }

    /** Taps the scanner button; the camera screen answers with the code, or is cancelled for null. */
    static void scanWithCamera(Activity activity, String code) {
        click(activity, R.id.btnScanner);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), camera.getComponent().getClassName());
        // receiveResult delivers the camera's answer to the directory's result handling.
        // SCAN_RESULT carries the code.
        if (code == null) shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        else shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }

    static String latestToast() throws InterruptedException {
        // A condition that never holds makes this a plain 20 ms wait, so the toast from the scan
        // has been shown before it is read.
        waitFor(() -> false, 20);
        return ShadowToast.getTextOfLatestToast();
    }

    static void typeKeys(Activity activity, String digits, long pauseMillis) throws InterruptedException {
        for (char digit : digits.toCharArray()) {
            // Only digits are handled: '0' to '9' map to KEYCODE_0 to KEYCODE_9. Each key is a
            // down event and then an up event.
            int code = android.view.KeyEvent.KEYCODE_0 + digit - '0';
            activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code));
            // A real-time gap between keys. Zero sends the whole code as one burst.
            if (pauseMillis > 0) Thread.sleep(pauseMillis);
        }
    }

    @Test
    public void aUsbHidScannerIsToldFromTypingByTheKeysTiming() throws Exception {
        AppSettings.scannerType = AppSettings.ScannerType.USB_HID;
        main.btnClick(main.findViewById(R.id.btnProducts));
        DirectoryActivity products = directory(main);
        // In USB HID mode the camera button is hidden.
        assertEquals(View.GONE, products.findViewById(R.id.btnScanner).getVisibility());
        // typed by hand (keys 70 ms apart): no code
        typeKeys(products, "20000000", 70);
        // 110 ms of real quiet, then 300 ms of looper time, give the key timing check time to
        // decide. Keys typed 70 ms apart give no code.
        Thread.sleep(110);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(null, shadowOf(products).getNextStartedActivity());
        // a burst of 13 digits, then quiet: the product's card
        typeKeys(products, "2000000001036", 0);
        // The same quiet after a burst of 13 digits takes the keys as a scan and opens the
        // product's card.
        Thread.sleep(110);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        Intent card = shadowOf(products).getNextStartedActivity();
        assertEquals(PictureActivity.class.getName(), card.getComponent().getClassName());
        assertEquals("dab1859a-1120-4b2b-9ab0-1418d18ceaad", card.getStringExtra("AT.Item"));
    }

    @Test
    public void theUniversalScannerFieldIsReadWhenItHoldsACode() throws Exception {
        AppSettings.scannerType = AppSettings.ScannerType.HARD_UNIVERSAL;
        main.btnClick(main.findViewById(R.id.btnProducts));
        DirectoryActivity products = directory(main);
        click(products, R.id.btnScanner);
        // The scanner button shows the field that the hardware scanner types into.
        assertEquals(View.VISIBLE, products.findViewById(R.id.llHardScaner).getVisibility());
        android.widget.EditText field = products.findViewById(R.id.txtHardScaner);
        // an 8-digit code counts once it stays unchanged between two polls
        field.setText("20000000");
        // The screen empties the field once it has taken the code, so an empty field is the sign
        // the poll has run.
        waitFor(() -> field.getText().length() == 0, 2000);
        assertEquals(products.getString(R.string.Scancode) + " '20000000' " + products.getString(R.string.Word_NotFound), latestToast());
        field.setText("2000000002026");
        waitFor(() -> field.getText().length() == 0, 2000);
        Intent card = shadowOf(products).getNextStartedActivity();
        // A 13-digit code opens the matching product's card.
        assertEquals("44474e28-1fb1-4ad4-974b-0cb4018f5110", card.getStringExtra("AT.Item"));
        click(products, R.id.btnScanner);
        // A second tap hides the field again.
        assertEquals(View.GONE, products.findViewById(R.id.llHardScaner).getVisibility());
    }

    /** A new document in the editor, as its list's "new" opens it. */
    static DocumentActivity newDocument(Activity from, Document.DocumentType type) {
        // The three nulls open a new document with nothing filled in. next builds the
        // DocumentActivity from the intent that was started.
        Document.openEditor(from, type, null, null, null);
        return next(from, DocumentActivity.class).get();
    }

    static View withTag(Activity activity, String tag) {
        // The editor's choosers are found by tags such as "choose_client", searched from the decor
        // view.
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    /**
     * Opens the host's picker (a view, e.g. a chooser button), opens the folders on the path, taps the last
     * name and hands the result back to the host. Returns the picker after it has finished.
     */
    static DirectoryActivity pick(Activity host, View opener, String... path) throws InterruptedException {
        // Tapping the opener starts the picker, and the picker is built from that intent.
        opener.performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        DirectoryActivity picker = directory(intent);
        // Every path element but the last is a folder, opened one by one with reload.
        for (int i = 0; i < path.length - 1; i++) {
            String folder = path[i];
            reload(picker, () -> row(picker, folder).performClick());
        }
        // Tapping the last name must finish the picker with RESULT_OK.
        row(picker, path[path.length - 1]).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result intent is handed to the host, as the system would hand it back.
        shadowOf(host).receiveResult(intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        return picker;
    }

    static String picked(DirectoryActivity picker) {
        // The chosen item's uuid is in AT.Item of the picker's result.
        return shadowOf(picker).getResultIntent().getStringExtra("AT.Item");
    }

    @Test
    public void theDocumentEditorsPickersReturnTheChosenItem() throws Exception {
        AppSettings.usePartners = true;
        DocumentActivity order = newDocument(main, Document.DocumentType.ORDER);

        // no folder may be chosen here: a long press on one does nothing, a tap opens it
        withTag(order, "choose_client").performClick();
        // The client chooser starts at the root, with folders only.
        DirectoryActivity clients = directory(order);
        assertEquals(List.of("Cafes", "Retail shops"), names(clients));
        row(clients, "Retail shops").performLongClick();
        assertFalse(clients.isFinishing());
        reload(clients, () -> row(clients, "Retail shops").performClick());
        assertEquals(List.of("Corner Shop Ltd", "Green Market LLC", "Sunrise Grocery"), names(clients));

        // The partner is chosen first, and later choosers are narrowed to it.
        assertEquals("a8d72b7a-31ac-4c2e-8ac9-fd31df2c9573", picked(pick(order, withTag(order, "choose_partner"), "City Retail Group")));
        // agreements and clients are those of the partner
        DirectoryActivity agreements = pick(order, withTag(order, "choose_agreement"), "Standard terms");
        // Only this partner's two agreements are offered, sorted by name.
        assertEquals(List.of("Key account terms", "Standard terms"), names(agreements));
        assertEquals("dc904497-7523-4fd9-aeb4-099fc1063502", picked(agreements));
        DirectoryActivity partnersClients = pick(order, withTag(order, "choose_client"), "Corner Shop Ltd");
        // The client chooser now offers only the partner's clients.
        assertEquals(List.of("Corner Shop Ltd", "Green Market LLC"), names(partnersClients));
        // contracts are the client's, delivery addresses the client's and the partner's
        DirectoryActivity contracts = pick(order, withTag(order, "choose_contract"), "Main contract");
        // The chosen client has exactly one contract.
        assertEquals(1, names(contracts).size());
        assertEquals("026db872-cd31-4429-8cb0-27ec0bd478d0", picked(contracts));
        DirectoryActivity addresses = pick(order, order.findViewById(R.id.btnAddresses), "Back store: 4 Mill Lane, Springfield");
        // Delivery addresses of the client and of the partner are offered together.
        assertEquals(List.of("Back store: 4 Mill Lane, Springfield", "Head office: 1 Market Square, Springfield", "Shop: 12 High Street, Springfield"), names(addresses));
        assertEquals("7fdc7cdf-3a68-4fd7-b104-87d98322a1f9", picked(pick(order, withTag(order, "choose_store"), "Downtown shop")));
    }

    /** Taps the label in the list dialog shown under the tag. */
    static void choose(androidx.fragment.app.FragmentActivity activity, String dialogTag, String label) {
        // Pending fragment transactions are committed first, so the dialog shown just before can
        // be found by its tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(dialogTag);
        android.widget.ListView list = ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getListView();
        // Labels are compared with toString of each adapter item, which must equal the label
        // exactly.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(label)) {
                // With a null view, performItemClick still calls the list's item listener for
                // position i. idle then runs what the choice posts.
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        // The label is not among the dialog's items.
        throw new AssertionError(label + " not offered");
    }

    static Document.DocumentItemRef baseOf(Intent editor) {
        assertEquals(DocumentActivity.class.getName(), editor.getComponent().getClassName());
        // The first item in the editor's document properties is the base the new document was made
        // from.
        return ((Document.DocumentProperties) editor.getSerializableExtra("AT.DocumentProperties")).items.get(0);
    }

    @Test
    public void aClientsLongPressOffersADocumentItsCalculationsAndFixingItsPosition() throws Exception {
        // The rule must be on for the long-press menu to offer fixing the position.
        AppSettings.prefs.edit().putBoolean("RuleAddClientCoordinates", true).commit();
        String corner = "67f5d2f5-0e3a-4198-a809-1182af6c27ae";
        main.btnClick(main.findViewById(R.id.btnClients));
        DirectoryActivity clients = directory(main);
        reload(clients, () -> row(clients, "Retail shops").performClick());

        row(clients, "Corner Shop Ltd").performLongClick();
        assertFalse(ReportsTest.offered(clients, "operation_client_dialog").contains("CHECK")); // receipts stay behind RETAIL
        // Choosing SALE opens the editor with the client as its base, CLIENTS as ref and the uuid
        // as label.
        choose(clients, "operation_client_dialog", Document.DocumentType.SALE.getName(false));
        Document.DocumentItemRef base = baseOf(shadowOf(clients).getNextStartedActivity());
        assertEquals(DirectoryState.DirectoryType.CLIENTS, base.ref);
        assertEquals(corner, base.label);

        row(clients, "Corner Shop Ltd").performLongClick();
        // The calculations report opens for that client, and its type is passed by name in
        // AT.ReportType.
        choose(clients, "operation_client_dialog", Report.ReportType.Calculations.getTitle(0, false));
        Intent report = shadowOf(clients).getNextStartedActivity();
        assertEquals(ReportsActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(corner, report.getStringExtra("AT.Client"));
        assertEquals("Calculations", report.getStringExtra("AT.ReportType"));

        // the position is written only with a provider on and a fix
        String fixing = clients.getString(R.string.FixingClientCoordinates);
        // Both providers are turned off, so the attempt stops with a toast before any position is
        // read.
        org.robolectric.shadows.ShadowLocationManager location = shadowOf((android.location.LocationManager) clients.getSystemService(android.content.Context.LOCATION_SERVICE));
        location.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
        row(clients, "Corner Shop Ltd").performLongClick();
        choose(clients, "operation_client_dialog", fixing);
        assertEquals(clients.getString(R.string.NetworkAndGpsProviderIsOff), latestToast());
        location.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        // With GPS on but no last position, the toast says the coordinates were not received.
        GPSTracker.LocationState.lastLatLng = null;
        row(clients, "Corner Shop Ltd").performLongClick();
        choose(clients, "operation_client_dialog", fixing);
        assertEquals(clients.getString(R.string.CurrentCoordinatesNotReceived), latestToast());
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.4501);
        fix.setLongitude(30.5234);
        // updatePosition sets the fix the menu reads. It is saved as "50.45010, 30.52340" with
        // five decimals, and the client's status is set to 2.
        GPSTracker.LocationState.updatePosition(fix);
        row(clients, "Corner Shop Ltd").performLongClick();
        choose(clients, "operation_client_dialog", fixing);
        assertEquals(clients.getString(R.string.ClientCoordinatesRecorded), latestToast());
        assertEquals("50.45010, 30.52340", Database.queryString("lat_lng", "clients", "uuid='" + corner + "'"));
        assertEquals(2, Database.queryLong("status", "clients", "uuid='" + corner + "'"));
    }

    @Test
    public void aPartnersProductsContractsAndStoresLongPressOpensTheirDocumentCardOrRemains() throws Exception {
        AppSettings.usePartners = true;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.btnClick(main.findViewById(R.id.btnPartners));
        DirectoryActivity partners = directory(main);
        // A partner's long press offers documents as well. The ORDER base has PARTNERS as ref and
        // the partner's uuid as label.
        row(partners, "Coffee House Network").performLongClick();
        choose(partners, "operation_client_dialog", Document.DocumentType.ORDER.getName(false));
        Document.DocumentItemRef base = baseOf(shadowOf(partners).getNextStartedActivity());
        assertEquals(DirectoryState.DirectoryType.PARTNERS, base.ref);
        assertEquals("535a8bb0-160c-48a4-a258-1f441758f7d5", base.label);

        main.btnClick(main.findViewById(R.id.btnProducts));
        DirectoryActivity products = directory(main);
        reload(products, () -> row(products, "Drinks").performClick());
        // In plain browsing, a product's long press opens its picture card.
        row(products, "Green tea 100 g").performLongClick();
        Intent card = shadowOf(products).getNextStartedActivity();
        assertEquals(PictureActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(GREEN_TEA, card.getStringExtra("AT.Item"));

        DocumentActivity order = newDocument(main, Document.DocumentType.ORDER);
        pick(order, withTag(order, "choose_client"), "Retail shops", "Sunrise Grocery");
        withTag(order, "choose_contract").performClick();
        DirectoryActivity contracts = directory(order);
        // A contract's long press opens ContractActivity and leaves the chooser open.
        row(contracts, "Retail contract").performLongClick();
        Intent contract = shadowOf(contracts).getNextStartedActivity();
        assertEquals(ContractActivity.class.getName(), contract.getComponent().getClassName());
        assertFalse(contracts.isFinishing());

        // a store's remains: the products with that store's stock
        withTag(order, "choose_store").performClick();
        DirectoryActivity stores = directory(order);
        // A store's long press opens a second DirectoryActivity with the remains, started from the
        // store chooser.
        row(stores, "Downtown shop").performLongClick();
        DirectoryActivity remains = directory(stores);
        reload(remains, () -> row(remains, "Drinks").performClick());
        // tvAddition3 shows "<count> <unit>", and only the count before the first space is
        // compared.
        assertEquals("18", ((TextView) row(remains, "Green tea 100 g").findViewById(R.id.tvAddition3)).getText().toString().split(" ")[0]);
    }

    @Test
    public void pickingGoodsForADocumentShowsItsLinesTotalsSoldGoodsPricesAndStock() throws Exception {
        AppSettings.highlightSaledProducts = true;
        AppSettings.showDocumentTotalWhenSelectingGoods = true;
        String corner = "67f5d2f5-0e3a-4198-a809-1182af6c27ae", blackTea = "cf7ac893-0c56-4102-83b2-7f33a8fea3f7";
        // A sale dated now, to the client, with a black tea line, so black tea counts as sold
        // lately.
        Database.database.execSQL("INSERT INTO doc_sales (uuid, date, client) VALUES ('sold-today', datetime('now', 'localtime'), ?)", new Object[]{corner});
        Database.database.execSQL("INSERT INTO doc_sales_lines (document, product, price_type) VALUES ('sold-today', ?, '')", new Object[]{blackTea});
        DocumentActivity order = newDocument(main, Document.DocumentType.ORDER);
        pick(order, withTag(order, "choose_client"), "Retail shops", "Corner Shop Ltd");
        pick(order, withTag(order, "choose_store"), "Downtown shop");

        click(order, R.id.btnAddRow);
        // The controller is kept so the goods screen can be stopped while the line screen runs and
        // restarted afterwards, as happens when the user comes back.
        ActivityController<DirectoryActivity> controller = Robolectric.buildActivity(DirectoryActivity.class, shadowOf(order).getNextStartedActivity()).setup();
        DirectoryActivity goods = controller.get();
        waitFor(() -> goods.adapter != null, 5000);
        reload(goods, () -> row(goods, "Drinks").performClick());
        // the client's price type (the contract's: wholesale), the document's store, goods sold to the client lately
        View greenTea = row(goods, "Green tea 100 g");
        // The client's price and the stock in the document's store are both shown on the row.
        assertEquals("42.50 ₴", ((TextView) greenTea.findViewById(R.id.tvAddition4)).getText().toString());
        assertEquals("18 pcs", ((TextView) greenTea.findViewById(R.id.tvAddition3)).getText().toString());
        int soldColor = goods.getColor(R.color.ExistsSales);
        // Only the product sold lately is drawn in the ExistsSales colour.
        assertEquals(soldColor, name(row(goods, "Black tea 100 g")).getCurrentTextColor());
        assertTrue(name(greenTea).getCurrentTextColor() != soldColor);
        android.graphics.Typeface bold = android.graphics.Typeface.defaultFromStyle(android.graphics.Typeface.BOLD);
        // A product not yet in the document is not bold.
        assertTrue(name(greenTea).getTypeface() != bold);

        // a tap opens the goods line; back from it, the line is bold and counted in the totals
        greenTea.performClick();
        Intent line = shadowOf(goods).getNextStartedActivity();
        assertEquals(ChooseProductActivity.class.getName(), line.getComponent().getClassName());
        // The goods line opens for the tapped product.
        assertEquals(GREEN_TEA, line.getStringExtra("AT.Item"));
        controller.pause().stop();
        ChooseProductActivity dialog = Robolectric.buildActivity(ChooseProductActivity.class, line).setup().get();
        ((TextView) dialog.findViewById(R.id.txtChooseProductCount)).setText("3");
        click(dialog, R.id.btnOk);
        assertTrue(dialog.isFinishing());
        // restart, start and resume bring the goods screen back, and it reloads the document's
        // lines.
        controller.restart().start().resume();
        // A condition that never holds makes this a plain 50 ms wait for the reload.
        waitFor(() -> false, 50);
        assertEquals(bold, name(row(goods, "Green tea 100 g")).getTypeface());
        String totals = ((TextView) goods.findViewById(R.id.tvDocumentInfo)).getText().toString();
        // The totals text is "…: 3 …: 127.50", that is 3 × 42.50.
        assertTrue(totals, totals.matches(".*: 3 .*: 127.50"));

        // a scanned product's code opens its line too
        scanWithCamera(goods, "2000000001036");
        Intent scanned = shadowOf(goods).getNextStartedActivity();
        assertEquals(ChooseProductActivity.class.getName(), scanned.getComponent().getClassName());
        // The scanned product arrives as a serialized ScanResult whose item is the product's uuid.
        assertEquals("dab1859a-1120-4b2b-9ab0-1418d18ceaad", ((BarcodeScanDetector.ScanResult) scanned.getSerializableExtra("AT.Scancode")).item);
    }
}
