/*
 * Robolectric tests drive the document editor the way a user reaches it: each test starts the app
 * with startApp, opens a document list or a stored document, and follows each started intent to
 * the next activity. The helpers cover the recurring steps. newDocument reaches a fresh editor,
 * choose presses a header chooser and returns a result to it, documentOf reads the editor's
 * private document, and stored reloads that document so assertions see what was written rather
 * than what is only held in memory. Static settings on AppSettings and GPSTracker outlive each
 * activity, so they are set again before every test, and the assertions compare screen text with
 * rows read back through Database and TrackingDatabase.
 */
package ua.calvemex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.calvemex.sync.DocumentsTest.dialogShown;
import static ua.calvemex.sync.DocumentsTest.follow;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** The document editor (DocumentActivity over Document), reached from the lists as the app reaches it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class DocumentEditorTest extends AppTestBase {
    /**
     * Record UUIDs and barcodes that the tests choose, open or scan; ORDER2 is taken from
     * DocumentsTest so both suites address the same order, and each expected name or sum below
     * must match the record behind its constant.
     */
    static final String CORNER_SHOP = "67f5d2f5-0e3a-4198-a809-1182af6c27ae", GREEN_MARKET = "510598b0-8d8e-4416-909d-d8614adeb36c",
            SUNRISE = "bfe80daf-eb6a-491d-8f5d-7ec600e9ffef", RETAIL_CONTRACT = "07408aaa-3af4-42cd-8fac-a326b28ee093",
            COFFEE_HOUSE = "535a8bb0-160c-48a4-a258-1f441758f7d5", COFFEE_HOUSE_TERMS = "1fe09fa8-8fae-49a4-a9b1-1531889ec510",
            GREEN_TEA = "57b24437-aa49-49a0-97b0-4cccf7174cca", COFFEE = "dab1859a-1120-4b2b-9ab0-1418d18ceaad",
            SALE1 = "192753e0-6084-431b-96d8-f6aabf27f5db", ORDER2 = DocumentsTest.ORDER2, VISIT_PLAN = "97a4ae67-7813-43da-9324-b638a4ecbec4",
            GREEN_TEA_CODE = "2000000001012", GREEN_TEA_BOX_CODE = "2000000011011", COFFEE_CODE = "2000000001036", COOKIES_CODE = "2000000002026";

    /** Static settings that a test may change and a new start does not reset. */
    @Before
    public void resetStatics() {
        // The scanner test switches to HARD_UNIVERSAL and then USB_HID, so without this a later
        // test would have its scanned codes routed through those paths instead of the camera.
        AppSettings.scannerType = AppSettings.ScannerType.CAMERA;
        AppSettings.hardScannerActive = false;
        // The first test plants a GPS fix for its tracking points; clearing the LatLng keeps that
        // fix from reaching documents written by later tests.
        GPSTracker.LocationState.lastLatLng = null;
    }

    /** A new document of the type, from its list (for the client when one is given) and the list's new-document button. */
    static ActivityController<DocumentActivity> newDocument(Activity main, Document.DocumentType type, String client) {
        // Going through the list, with the client as its filter, means the new document starts
        // with that client just as when a user opens it from a client; the addresses test later
        // relies on this.
        Document.openList(main, type, null, client);
        DocsActivity docs = follow(main, DocsActivity.class).get();
        docs.btnClick(docs.findViewById(R.id.btnNewDocument));
        // follow returns the controller of the activity the list just started, so callers can
        // drive its lifecycle through pause, stop and destroy.
        return follow(docs, DocumentActivity.class);
    }

    /**
     * The editor keeps its Document in a private field named document, read here by reflection;
     * renaming that field makes every test fail with NoSuchFieldException.
     */
    static Document documentOf(DocumentActivity editor) throws Exception {
        Field field = DocumentActivity.class.getDeclaredField("document");
        field.setAccessible(true);
        // This is the editor's live object rather than a fresh load, so it shows unsaved state;
        // use stored for what reached the database.
        return (Document) field.get(editor);
    }

    /** Presses the header button with the tag and answers its chooser with the item. */
    static Intent choose(DocumentActivity editor, String tag, String item) {
        // Header buttons are found by tag on the whole window, since the chooser row is built per
        // type and has no fixed ids for every button.
        editor.getWindow().getDecorView().findViewWithTag(tag).performClick();
        // Fails with a NullPointerException if the click started no activity for result, for
        // example when the tag is not in this type's header.
        Intent chooser = shadowOf(editor).getNextStartedActivityForResult().intent;
        // Clearing the queue keeps this chooser from being picked up by a later
        // getNextStartedActivity call in the same test.
        shadowOf(editor).clearNextStartedActivities();
        // The chosen record comes back under AT.Item, just as the directory screen would return
        // it.
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("AT.Item", item));
        return chooser;
    }

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both give false.
     */
    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * A fresh Document built from the same uuid and type; a change held only in the editor's
     * object does not appear in it, which the failed-write check in headerEditsAreWrittenAndShown
     * depends on.
     */
    static Document stored(Document document) {
        return Document.create(document.getUuid(), document.type, true);
    }

    @Test
    public void eachTypeOpensFromItsListWithItsHeaderAndIsWrittenWithItsCodeAndGpsPoint() throws Exception {
        MainActivity main = startApp();
        // A GPS fix is needed for a written document to leave a tracking point, which is checked
        // for each type below.
        GPSTracker.LocationState.lastLocation = new Location(LocationManager.GPS_PROVIDER);
        GPSTracker.LocationState.lastLatLng = new LatLng(50.45, 30.52);
        // Each pair holds a type name and its header chooser tags with the choose_ prefix removed,
        // in the order of ReportFilter.ChooserType; an empty string means no choosers, as for
        // VISIT_PLAN.
        String[][] headers = {{"ORDER", "store client contract"}, {"SALE", "store client contract"}, {"SALE_RETURN", "store client contract"},
                {"CASH", "client"}, {"CASH_MINUS", "client"}, {"PURCHASE_ORDER", "store client contract"},
                {"PURCHASE", "store client contract"}, {"PURCHASE_RETURN", "store client contract"}, {"POSTING", "store"},
                {"TRANSFER", "store store_receiving"}, {"REVISION", "store"}, {"CHECK", "store client contract"}, {"VISIT_PLAN", ""}};
        // Ties the table to the list of types, so adding a type without a row here fails the test.
        assertEquals(Document.allTypes().size(), headers.length);
        for (String[] header : headers) {
            Document.DocumentType type = Document.DocumentType.valueOf(header[0]);
            ActivityController<DocumentActivity> controller = newDocument(main, type, null);
            DocumentActivity editor = controller.get();
            assertTrue(text(editor, R.id.tvTitle), text(editor, R.id.tvTitle).startsWith(type.getName(false))
                    && text(editor, R.id.tvTitle).endsWith(" (" + editor.getString(R.string.word_new) + ")"));
            StringBuilder choosers = new StringBuilder();
            // Collects the tags that are present in enum order; for TRANSFER the result is the
            // string store store_receiving.
            for (ReportFilter.ChooserType chooser : ReportFilter.ChooserType.values())
                if (editor.getWindow().getDecorView().findViewWithTag(chooser.tag) != null)
                    choosers.append(choosers.length() == 0 ? "" : " ").append(chooser.tag.substring("choose_".length()));
            assertEquals(type.name(), header[1], choosers.toString());
            assertEquals(type.name(), type == Document.DocumentType.CHECK, shown(editor, R.id.llCheck));
            assertEquals(type.name(), type != Document.DocumentType.VISIT_PLAN, shown(editor, R.id.btnAddRow));

            // Confirming a comment is what makes the document get written here, which gives it a
            // row id and a tracking point.
            editor.onInputConfirmed("Written on the road", "comment");
            Document document = documentOf(editor);
            long id = Database.queryLong("_id", type.getTableName(), "uuid = '" + document.getUuid() + "'");
            // The code is the table row id padded to five digits, so id 3 gives 00003.
            assertEquals(type.name(), String.format("%05d", id), stored(document).code);
            // The tracking point is matched by its info text containing the document uuid, and
            // exactly one point must exist per written document.
            try (android.database.Cursor point = TrackingDatabase.query("SELECT _id FROM trackers WHERE type = 'document' AND info LIKE '%" + document.getUuid() + "%'")) {
                assertEquals(type.name(), 1, point.getCount());
            }
            // Each editor is torn down before the next type is opened, so only one editor at a
            // time is left running.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void headerChoosersSetClearAndShowTheirItems() throws Exception {
        MainActivity main = startApp();
        DocumentActivity editor = newDocument(main, Document.DocumentType.ORDER, null).get();
        // The client is chosen from an editor with no client yet, so the contract shown next can
        // only have come with the client.
        Intent chooser = choose(editor, "choose_client", SUNRISE);
        assertEquals("CLIENTS", chooser.getStringExtra("AT.DirectoryType"));
        assertTrue(chooser.getBooleanExtra("AT.IsSelectionMode", false));
        // the client comes with its basic contract and company, and the document is written at once
        assertEquals("Sunrise Grocery", text(editor, R.id.btnChooseClient));
        assertEquals("Main contract", text(editor, R.id.btnChooseContract));
        Document document = stored(documentOf(editor));
        assertEquals(SUNRISE, document.client.getUuid());
        // The stored contract is the basic contract's uuid, which proves the contract was written
        // along with the client and not only shown.
        assertEquals("8866220a-4ce4-478b-8065-0c9895dcbf28", document.contract);

        choose(editor, "choose_contract", RETAIL_CONTRACT);
        assertEquals("Retail contract", text(editor, R.id.btnChooseContract));
        choose(editor, "choose_store", "7fdc7cdf-3a68-4fd7-b104-87d98322a1f9");
        assertEquals("Downtown shop", text(editor, R.id.btnChooseStore));
        assertEquals("7fdc7cdf-3a68-4fd7-b104-87d98322a1f9", stored(document).store);

        // The info buttons carry tags built from info_ and the header kind; the store one passes
        // the store uuid under AT.DocumentStore.
        editor.getWindow().getDecorView().findViewWithTag("info_STORE").performClick();
        assertEquals("7fdc7cdf-3a68-4fd7-b104-87d98322a1f9", shadowOf(editor).getNextStartedActivity().getStringExtra("AT.DocumentStore"));
        editor.getWindow().getDecorView().findViewWithTag("info_CLIENT").performClick();
        Intent card = shadowOf(editor).getNextStartedActivity();
        assertEquals(ClientActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(SUNRISE, card.getStringExtra("AT.Item"));
        // Clearing the client empties the contract too, because the contract belongs to the
        // client.
        editor.getWindow().getDecorView().findViewWithTag("clear_CLIENT").performClick();
        assertEquals("", text(editor, R.id.btnChooseClient));
        assertEquals("", text(editor, R.id.btnChooseContract));

        // with partners and no clients, the contract asks for the partner first and takes it
        AppSettings.usePartners = true;
        AppSettings.useClients = false;
        editor = newDocument(main, Document.DocumentType.ORDER, null).get();
        // The contract tag is pressed, yet the chooser that opens is the PARTNERS directory,
        // because the partner has to be chosen before its agreements.
        chooser = choose(editor, "choose_contract", COFFEE_HOUSE);
        assertEquals("PARTNERS", chooser.getStringExtra("AT.DirectoryType"));
        assertEquals("Coffee House Network", text(editor, R.id.btnChoosePartner));
        choose(editor, "choose_agreement", COFFEE_HOUSE_TERMS);
        assertEquals("Standard terms", text(editor, R.id.btnChooseAgreement));
    }

    @Test
    public void headerEditsAreWrittenAndShown() throws Exception {
        MainActivity main = startApp();
        AppSettings.useShippingDate = true;
        AppSettings.RuleSettings.ruleChangeDocumentDate = true;
        // A property and a category for doc_orders; loadAll makes the app state see them, so the
        // properties and categories buttons have something to open.
        Database.executeSql("INSERT INTO properties (table_name, property_id, property_name) VALUES ('doc_orders', '1', 'Priority')");
        Database.executeSql("INSERT INTO categories (uuid, table_name, name) VALUES ('c1', 'doc_orders', 'Urgent')");
        MyApplication.getAppState().loadAll();
        DocumentActivity editor = newDocument(main, Document.DocumentType.ORDER, CORNER_SHOP).get();

        // The comment button opens an input dialog whose tag is empty.
        editor.btnClick(editor.findViewById(R.id.btnComment));
        assertTrue(dialogShown(editor, ""));
        editor.onInputConfirmed("Ring twice", "comment");
        assertEquals("Ring twice", text(editor, R.id.txtComment));
        // a header that could not be written is written by the next save
        Database.executeSql("CREATE TRIGGER refuse BEFORE UPDATE ON doc_orders BEGIN SELECT RAISE(ABORT, 'refused'); END");
        editor.onInputConfirmed("Ring once", "comment");
        assertEquals("Ring twice", stored(documentOf(editor)).comment);
        Database.executeSql("DROP TRIGGER refuse");
        // The same text is confirmed again, so this write succeeds only if the editor does not
        // treat a value equal to its in-memory one as having nothing to write.
        editor.onInputConfirmed("Ring once", "comment");
        assertEquals("Ring once", stored(documentOf(editor)).comment);

        // the client's delivery addresses, or a typed one when the client has none
        editor.btnClick(editor.findViewById(R.id.btnAddresses));
        // The addresses directory is filtered by the document's client, passed under AT.Client.
        Intent addresses = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals("ADDRESSES", addresses.getStringExtra("AT.DirectoryType"));
        assertEquals(CORNER_SHOP, addresses.getStringExtra("AT.Client"));
        shadowOf(editor).receiveResult(addresses, Activity.RESULT_OK, new Intent().putExtra("AT.Item", "2f9889be-8253-4b37-9429-b346860b6841"));
        // The stored address is the chosen record's text, with the name and the address joined as
        // shown.
        assertEquals("Back store: 4 Mill Lane, Springfield", stored(documentOf(editor)).address);
        editor.getWindow().getDecorView().findViewWithTag("clear_CLIENT").performClick();
        // Stale intents are cleared first, so the null check below proves that this press started
        // nothing.
        shadowOf(editor).clearNextStartedActivities();
        editor.btnClick(editor.findViewById(R.id.btnAddresses));
        assertNull(shadowOf(editor).peekNextStartedActivity());
        // With no client there is no directory to choose from, so the address is typed instead and
        // confirmed under the delivery_address tag.
        editor.onInputConfirmed("5 Elm Street", "delivery_address");
        assertEquals("5 Elm Street", text(editor, R.id.txtDeliveryAddress));

        editor.btnClick(editor.findViewById(R.id.btnShippingDate));
        assertTrue(dialogShown(editor, "date_picker"));
        // The dialog tag decides which date is set, here the shipping date, which is shown as
        // day.month.year.
        editor.onDatePicked(new GregorianCalendar(2026, Calendar.JUNE, 2), "document_shipping_date");
        assertEquals("02.06.2026", text(editor, R.id.txtShippingDate));
        // Changing the document date itself is allowed only because ruleChangeDocumentDate was
        // switched on above.
        editor.onDatePicked(new GregorianCalendar(2026, Calendar.JUNE, 1, 9, 30), "document_date");
        Document document = stored(documentOf(editor));
        assertTrue(document.shippingDate, document.shippingDate.startsWith("2026-06-02"));
        assertTrue(document.date, document.date.startsWith("2026-06-01"));
        assertEquals("5 Elm Street", document.address);

        editor.btnClick(editor.findViewById(R.id.btnProperties));
        // The properties screen gets the table name and the document uuid joined by a slash.
        assertEquals("doc_orders/" + document.getUuid(), shadowOf(editor).getNextStartedActivity().getStringExtra("AT.ExtraUuid"));
        editor.btnClick(editor.findViewById(R.id.btnCategories));
        Intent categories = shadowOf(editor).getNextStartedActivity();
        assertEquals(ChooseCategoriesActivity.class.getName(), categories.getComponent().getClassName());
        // The default passed to getBooleanExtra is true, so false here proves the editor sends
        // AT.ReadOnly as false explicitly.
        assertFalse(categories.getBooleanExtra("AT.ReadOnly", true));
    }

    @Test
    public void linesFromThePickerAreEditedAndDeletedAfterConfirmation() throws Exception {
        MainActivity main = startApp();
        AppSettings.useDocumentTotal = true;
        ActivityController<DocumentActivity> controller = newDocument(main, Document.DocumentType.ORDER, GREEN_MARKET);
        DocumentActivity editor = controller.get();
        // Box mode is switched on first, so the picker opens with AT.IsBox set.
        editor.btnClick(editor.findViewById(R.id.btnBoxes));
        editor.btnClick(editor.findViewById(R.id.btnAddRow));
        Intent picker = shadowOf(editor).getNextStartedActivity();
        assertEquals("PRODUCTS", picker.getStringExtra("AT.DirectoryType"));
        assertTrue(picker.getBooleanExtra("AT.IsAddToDocument", false));
        assertTrue(picker.getBooleanExtra("AT.IsBox", false));
        // the picker writes its lines into the stored document; the editor shows them when it is back
        Document document = stored(documentOf(editor));
        assertEquals(picker.getStringExtra("AT.Document"), document.getUuid());
        document.addProduct(new Product(GREEN_TEA), "", "", false);
        document.addProduct(new Product(COFFEE), "", "", false);
        // Pausing and resuming makes the editor reload its lines from the database.
        controller.pause().resume();
        ListView lines = editor.findViewById(R.id.lvItems);
        // Robolectric lays out no list rows until populateItems is called, and getChildAt depends
        // on those rows.
        shadowOf(lines).populateItems();
        assertEquals(2, lines.getCount());
        assertEquals("2. Ground coffee 250 g", ((TextView) lines.getChildAt(1).findViewById(R.id.tvName)).getText().toString());
        // The green tea line is 42.5 less 3% of the contract discount, 41.23, and the coffee line
        // is 145 less 3%, 140.65; together they make 181.88.
        assertEquals("∑: 181.88", text(editor, R.id.tvDocumentSum));

        shadowOf(lines).performItemClick(1);
        Intent line = shadowOf(editor).getNextStartedActivity();
        assertEquals(ChooseProductActivity.class.getName(), line.getComponent().getClassName());
        // The product screen opens on the clicked line, identified by its rowId.
        assertEquals(documentOf(editor).lines.get(1).rowId, line.getLongExtra("AT.DocumentLineId", 0));

        lines.getChildAt(0).findViewById(R.id.btnDeleteLineDocument).performClick();
        assertTrue(dialogShown(editor, "delete_row_dialog"));
        // Answering No leaves both lines in place, which the stored count confirms.
        editor.onNo("delete_row");
        assertEquals(2, stored(document).lines.size());
        editor.onYes("delete_row");
        assertEquals(1, lines.getCount());
        // Only the coffee line is left, so the sum drops to its 140.65.
        assertEquals(140.65, stored(document).sum, 0.001);
    }

    @Test
    public void scannedCodesAddProductsOrSetTheClient() throws Exception {
        MainActivity main = startApp();
        // Document scanning is turned on, and with no scan dialog each code is added directly.
        AppSettings.prefs.edit().putBoolean("UseDocumentScan", true).commit();
        AppSettings.displayDialogWhenScanning = false;
        // A scancode row for the clients table, so scanning this code sets the client instead of
        // adding a product.
        Database.executeSql("INSERT INTO scancodes (table_name, scancode, item, unit, description) VALUES ('clients', '2000000099999', '" + SUNRISE + "', '', '')");
        // a new order starts the camera at once
        ActivityController<DocumentActivity> controller = newDocument(main, Document.DocumentType.ORDER, null);
        DocumentActivity editor = controller.get();
        // The first camera comes from opening the new order and each later one from the scanner
        // button; the two green tea scans merge into one line, the box code adds a second line and
        // the last code sets the client.
        for (String code : new String[]{GREEN_TEA_CODE, GREEN_TEA_CODE, GREEN_TEA_BOX_CODE, "2000000099999"}) {
            Intent camera = shadowOf(editor).getNextStartedActivityForResult().intent;
            assertEquals(ScannerActivity.class.getName(), camera.getComponent().getClassName());
            shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
            editor.btnClick(editor.findViewById(R.id.btnScanner));
        }
        Document document = stored(documentOf(editor));
        assertEquals(2, document.lines.size());
        // Both scans of the same code raised one line's count to 2 rather than adding a line.
        assertEquals(2, document.lines.get(0).count, 0);
        assertEquals("box", document.lines.get(1).unitName);
        assertEquals(SUNRISE, document.client.getUuid());
        assertEquals("Sunrise Grocery", text(editor, R.id.btnChooseClient));

        // the universal scanner types into a hidden field, read every 100 ms
        AppSettings.scannerType = AppSettings.ScannerType.HARD_UNIVERSAL;
        AppSettings.displayDialogWhenScanning = true;
        shadowOf(editor).clearNextStartedActivities();
        editor.btnClick(editor.findViewById(R.id.btnScanner));
        // In universal mode the scanner button shows the hidden input row instead of starting the
        // camera.
        assertTrue(shown(editor, R.id.llHardScaner));
        ((EditText) editor.findViewById(R.id.txtHardScaner)).setText(COFFEE_CODE);
        // The field is polled every 100 ms, so the loop lets at most 20 ticks, about two seconds,
        // pass before giving up on a started activity.
        for (int i = 0; i < 20 && shadowOf(editor).peekNextStartedActivity() == null; i++) settle(100);
        Intent dialog = shadowOf(editor).getNextStartedActivity();
        assertEquals(ChooseProductActivity.class.getName(), dialog.getComponent().getClassName());
        // With the scan dialog on, the code is not added directly; the product screen opens with
        // the code wrapped in a ScanResult.
        assertEquals(COFFEE_CODE, ((BarcodeScanDetector.ScanResult) dialog.getSerializableExtra("AT.Scancode")).scancode);

        // a USB scanner types its digits as keys, quicker than a hand
        AppSettings.scannerType = AppSettings.ScannerType.USB_HID;
        AppSettings.displayDialogWhenScanning = false;
        // Key codes for the digits follow each other, so the digit 7 gives KEYCODE_0 plus 7, which
        // is KEYCODE_7.
        for (char digit : COOKIES_CODE.toCharArray())
            editor.onKeyDown(KeyEvent.KEYCODE_0 + digit - '0', new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + digit - '0'));
        // The sleep lets real time pass and idleFor runs main-looper tasks due within 200 ms; the
        // line is checked only after both have elapsed.
        Thread.sleep(150);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The cookies code added a third line.
        assertEquals(3, stored(document).lines.size());
        controller.pause().stop().destroy();
        // a code typed as the editor is destroyed, on rotation say, reaches no screen
        double sum = stored(document).sum;
        // Digits are fed straight to the editor's USB handler after destroy, as keys that arrive
        // while the screen goes away.
        for (char digit : COOKIES_CODE.toCharArray()) editor.usbScanHandler.addDigit(digit);
        Thread.sleep(150);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // An exact match with zero tolerance, so even a partly added line would fail the check.
        assertEquals(sum, stored(document).sum, 0);
    }

    @Test
    public void cashDocumentTakesItsBaseFromTheClientsSalesAndItsSum() throws Exception {
        MainActivity main = startApp();
        // With single-line cash documents the sum is typed into one payment field, which is
        // checked as shown.
        AppSettings.prefs.edit().putBoolean("UseMultilineCashDocument", false).commit();
        // The dependency makes sales available as bases for cash documents.
        Database.executeSql("INSERT INTO document_dependencies (document, child_document) VALUES ('doc_sales', 'doc_cash')");
        // A sale for another client, so the base list must filter by the document's client; only
        // one row is expected.
        Database.executeSql("INSERT INTO doc_sales (uuid, code, date, client, sum) VALUES ('another-sale', '00007', '2026-05-21', '" + GREEN_MARKET + "', 90)");
        MyApplication.getAppState().loadAll();
        ActivityController<DocumentActivity> controller = newDocument(main, Document.DocumentType.CASH, CORNER_SHOP);
        DocumentActivity editor = controller.get();
        assertTrue(shown(editor, R.id.llPayment));
        editor.getWindow().getDecorView().findViewWithTag("choose_document").performClick();
        // Choosing a base first asks which document type to take it from.
        assertTrue(dialogShown(editor, "type_document_base_dialog"));
        editor.onItemChosen("SALE", "type_document_base");

        // the client's sales, to choose one
        Intent listIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).clearNextStartedActivities();
        assertTrue(listIntent.getBooleanExtra("AT.IsSelectionMode", false));
        // Robolectric does not start activities launched for result, so the list is built here
        // from the intent the editor sent.
        DocsActivity sales = org.robolectric.Robolectric.buildActivity(DocsActivity.class, listIntent).setup().get();
        assertEquals(1, ((androidx.recyclerview.widget.RecyclerView) sales.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // The new-document button is hidden while the list is in selection mode.
        assertFalse(shown(sales, R.id.btnNewDocument));
        DocumentsTest.row(sales, 0).performClick();
        assertTrue(sales.isFinishing());
        Intent chosen = shadowOf(sales).getResultIntent();
        assertEquals(SALE1, chosen.getStringExtra("AT.Document"));
        // The list's result is handed back to the editor as if the list had returned it.
        shadowOf(editor).receiveResult(listIntent, Activity.RESULT_OK, chosen);

        Document document = stored(documentOf(editor));
        assertEquals(SALE1, document.baseUuid);
        // The cash document takes the chosen sale's sum, 2872, and links its line to that sale.
        assertEquals(2872, document.sum, 0.001);
        assertEquals(SALE1, document.lines.get(0).link.document.getUuid());
        // The payment field shows the sum with two decimals.
        assertEquals("2872.00", text(editor, R.id.txtPayment));
        ((EditText) editor.findViewById(R.id.txtPayment)).setText("500");
        // The typed payment is written on pause, to both the document sum and its single line's
        // amount.
        controller.pause();
        assertEquals(500, stored(document).sum, 0.001);
        assertEquals(500, stored(document).lines.get(0).getAmount(), 0.001);
    }

    @Test
    public void visitPlanLinesShowTheirVisitsAndOpenADocumentForTheClient() throws Exception {
        MainActivity main = startApp();
        // The visit plan list opens from the main screen's own button rather than through
        // Document.openList.
        main.btnClick(main.findViewById(R.id.btnVisitPlan));
        DocsActivity plans = follow(main, DocsActivity.class).get();
        DocumentsTest.row(plans, 0).performClick();
        ActivityController<DocumentActivity> controller = follow(plans, DocumentActivity.class);
        DocumentActivity editor = controller.get();
        ListView lines = editor.findViewById(R.id.lvItems);
        shadowOf(lines).populateItems();
        assertEquals(3, lines.getCount());
        TextView first = lines.getChildAt(0).findViewById(R.id.tvName);
        assertEquals("1. Corner Shop Ltd", first.getText().toString());
        // A visit not yet carried out is shown in red.
        assertEquals(ContextCompat.getColor(editor, R.color.Red), first.getCurrentTextColor());
        // The line is marked carried out in the database, so after the reload it turns green and
        // shows its outcome.
        Database.executeSql("UPDATE doc_visitplans_lines SET is_executed = 1, visit_outcome = 'Order taken' WHERE client = '" + CORNER_SHOP + "'");
        controller.pause().resume();
        shadowOf(lines).populateItems();
        first = lines.getChildAt(0).findViewById(R.id.tvName);
        assertEquals(ContextCompat.getColor(editor, R.color.Green), first.getCurrentTextColor());
        assertEquals("Order taken", ((TextView) lines.getChildAt(0).findViewById(R.id.tvAddition)).getText().toString());

        // A tap on a plan line opens the visit screen for that line's rowId.
        shadowOf(lines).performItemClick(1);
        Intent visit = shadowOf(editor).getNextStartedActivity();
        assertEquals(ChooseVisitPlanActivity.class.getName(), visit.getComponent().getClassName());
        assertEquals(documentOf(editor).lines.get(1).rowId, visit.getLongExtra("AT.DocumentLineId", 0));

        // a long press offers a document for the line's client
        editor.onCreateContextMenu(null, lines, new AdapterView.AdapterContextMenuInfo(lines.getChildAt(1), 1, lines.getItemIdAtPosition(1)));
        assertTrue(dialogShown(editor, "operation_client_dialog"));
        assertFalse(ReportsTest.offered(editor, "operation_client_dialog").contains("CHECK")); // receipts stay behind RETAIL
        assertTrue(ReportsTest.offered(editor, "operation_client_dialog").contains("ORDER"));
        // Choosing ORDER opens a new order editor for that line's client.
        editor.onItemChosen("ORDER", "operation_client");
        Document order = documentOf(follow(editor, DocumentActivity.class).get());
        assertEquals(Document.DocumentType.ORDER, order.type);
        assertEquals(GREEN_MARKET, order.client.getUuid());

        editor.btnClick(editor.findViewById(R.id.btnMap));
        // The map gets the plan's table and uuid joined by a slash.
        assertEquals("doc_visitplans/" + VISIT_PLAN, shadowOf(editor).getNextStartedActivity().getStringExtra("AT.ExtraUuid"));
    }

    @Test
    public void pricesAndDiscountsFollowTheContractTheAgreementOrTheClient() throws Exception {
        MainActivity main = startApp();
        AppSettings.displayDialogWhenScanning = false;
        // A contract price of 50 for green tea under the retail contract, which replaces the 42.5
        // from the basic contract's price type once prices are reset.
        Database.executeSql("INSERT INTO contract_prices (contract, product, description, price_type, price) VALUES ('" + RETAIL_CONTRACT + "', '" + GREEN_TEA + "', '', '', 50)");
        // the basic contract's price type; another contract asks, then its own price replaces it
        DocumentActivity editor = newDocument(main, Document.DocumentType.ORDER, SUNRISE).get();
        editor.onScanCode(GREEN_TEA_CODE);
        assertEquals(42.5, documentOf(editor).lines.get(0).price, 0);
        choose(editor, "choose_contract", RETAIL_CONTRACT);
        // Changing the contract of a document that already has lines asks whether to reset their
        // prices.
        assertTrue(dialogShown(editor, "reset_prices_by_contract_dialog"));
        editor.onYes("reset_prices_by_contract");
        assertEquals(50, stored(documentOf(editor)).lines.get(0).price, 0);
        // one discount for all lines, up to 99.99
        editor.btnClick(editor.findViewById(R.id.btnDiscount));
        assertTrue(dialogShown(editor, ""));
        // 10 is taken; 100 is over the 99.99 limit and is refused, so the line keeps its 10.
        editor.onInputConfirmed("10", "discount");
        editor.onInputConfirmed("100", "discount");
        assertEquals(10, stored(documentOf(editor)).lines.get(0).discount, 0);
        // 50 less 10% gives 45.00.
        assertEquals("∑: 45.00", text(editor, R.id.tvDocumentSum));

        // the contract's discount, unless the client has its own for the product
        Database.executeSql("INSERT INTO client_discounts (client, product, discount) VALUES ('" + GREEN_MARKET + "', '" + COFFEE + "', 7)");
        editor = newDocument(main, Document.DocumentType.ORDER, GREEN_MARKET).get();
        editor.onScanCode(GREEN_TEA_CODE);
        editor.onScanCode(COFFEE_CODE);
        Document document = stored(documentOf(editor));
        assertEquals(3, document.lines.get(0).discount, 0);
        assertEquals(7, document.lines.get(1).discount, 0);
        // Green tea is 42.5 times 0.97, which is 41.225 and rounds to 41.23; coffee is 145 times
        // 0.93, which is 134.85.
        assertEquals(41.23 + 134.85, document.sum, 0.001);

        // with partners: the agreement's price type and discount
        AppSettings.usePartners = true;
        editor = newDocument(main, Document.DocumentType.ORDER, null).get();
        choose(editor, "choose_partner", COFFEE_HOUSE);
        choose(editor, "choose_agreement", COFFEE_HOUSE_TERMS);
        editor.onScanCode(GREEN_TEA_CODE);
        document = stored(documentOf(editor));
        // Under the agreement green tea costs 55, with the agreement's 5% discount.
        assertEquals(55, document.lines.get(0).price, 0);
        assertEquals(5, document.lines.get(0).discount, 0);
    }

    @Test
    public void recommendedProductsFillANewOrder() throws Exception {
        MainActivity main = startApp();
        // Recommended counts of 3 green tea and 2 coffee for CORNER_SHOP; loadAll makes the app
        // see them so the button is shown.
        Database.executeSql("INSERT INTO recommended_products (client, product, description, count) VALUES ('" + CORNER_SHOP + "', '" + GREEN_TEA + "', '', 3), ('" + CORNER_SHOP + "', '" + COFFEE + "', '', 2)");
        MyApplication.getAppState().loadAll();
        DocumentActivity editor = newDocument(main, Document.DocumentType.ORDER, CORNER_SHOP).get();
        assertTrue(shown(editor, R.id.btnRecommendedProducts));
        editor.btnClick(editor.findViewById(R.id.btnRecommendedProducts));
        Document document = stored(documentOf(editor));
        assertEquals(2, document.lines.size());
        // No discount applies to this client, so the sum is 3 times 42.5 plus 2 times 145, which
        // is 417.5.
        assertEquals(3 * 42.5 + 2 * 145, document.sum, 0.001);
        assertEquals(2, ((ListView) editor.findViewById(R.id.lvItems)).getCount());
        // products already in the order are left as they are
        editor.btnClick(editor.findViewById(R.id.btnRecommendedProducts));
        // A second press adds no lines for products already in the order.
        assertEquals(2, stored(document).lines.size());

        // with partners they are the partner's, at the prices agreed for its agreement
        AppSettings.usePartners = true;
        Database.executeSql("INSERT INTO recommended_products (client, product, description, count) VALUES ('" + COFFEE_HOUSE + "', '" + GREEN_TEA + "', '', 1)");
        // The agreement's own price of 48 replaces the price type's price for the partner's
        // recommended product.
        Database.executeSql("INSERT INTO contract_prices (contract, product, description, price_type, price) VALUES ('" + COFFEE_HOUSE_TERMS + "', '" + GREEN_TEA + "', '', '', 48)");
        MyApplication.getAppState().loadAll();
        editor = newDocument(main, Document.DocumentType.ORDER, null).get();
        choose(editor, "choose_partner", COFFEE_HOUSE);
        choose(editor, "choose_agreement", COFFEE_HOUSE_TERMS);
        editor.btnClick(editor.findViewById(R.id.btnRecommendedProducts));
        assertEquals(48, stored(documentOf(editor)).lines.get(0).price, 0);
    }

    @Test
    public void documentsAreCreatedOnABaseCopiedAndDeletedUnlessOthersRestOnThem() throws Exception {
        MainActivity main = startApp();
        // Orders can be the base of sales and sales the base of cash documents; loadAll makes
        // these dependencies visible.
        Database.executeSql("INSERT INTO document_dependencies (document, child_document) VALUES ('doc_orders', 'doc_sales'), ('doc_sales', 'doc_cash')");
        MyApplication.getAppState().loadAll();
        Document.openByUuid(main, Document.DocumentType.ORDER, ORDER2);
        DocumentActivity order = follow(main, DocumentActivity.class).get();
        order.btnClick(order.findViewById(R.id.btnCreateDocumentOnBase));
        assertTrue(dialogShown(order, "type_new_document_dialog"));
        order.onItemChosen("SALE", "type_new_document");
        // Creating on a base closes the base editor and opens the new document.
        assertTrue(order.isFinishing());
        ActivityController<DocumentActivity> controller = follow(order, DocumentActivity.class);
        Document sale = documentOf(controller.get());
        assertEquals(ORDER2, sale.baseUuid);
        assertEquals("7077aa70-0631-464f-bb0e-793fb8ad14c9", sale.client.getUuid());
        assertEquals(2, sale.lines.size());
        // The sale copies the order's client and its two lines, which total 720.10.
        assertEquals(720.10, sale.sum, 0.001);
        // The new sale's lines reach the database only when its editor pauses.
        controller.pause();
        assertEquals(2, stored(sale).lines.size());

        // a cash document on the sale takes the sum of the sale's calculation
        Database.executeSql("INSERT INTO calculations (level, document_calc, sum_final) VALUES (1, '" + sale.getUuid() + "', 700)");
        // The sale editor is asked for a cash document straight away, without pressing its create
        // button.
        controller.get().onItemChosen("CASH", "type_new_document");
        Document cash = documentOf(follow(controller.get(), DocumentActivity.class).get());
        assertEquals(700, cash.sum, 0.001);
        assertEquals(sale.getUuid(), cash.lines.get(0).link.document.getUuid());

        // the order now has a sale on it, so it stays
        Document.openByUuid(main, Document.DocumentType.ORDER, ORDER2);
        order = follow(main, DocumentActivity.class).get();
        order.btnClick(order.findViewById(R.id.btnDeleteDocument));
        assertTrue(dialogShown(order, "delete_document_dialog"));
        // Deletion is refused because the sale now rests on the order, and the dialog text begins
        // with the dependent-documents message.
        order.onYes("delete_document");
        assertTrue(latestDialogText().startsWith(order.getString(R.string.RemovalImpossibleDependentDocuments)));
        assertEquals(1, Database.queryLong("COUNT(*)", "doc_orders", "uuid = '" + ORDER2 + "'"));

        // a copy of the sale, then the copy deleted
        Document.openByUuid(main, Document.DocumentType.SALE, sale.getUuid());
        DocumentActivity original = follow(main, DocumentActivity.class).get();
        original.btnClick(original.findViewById(R.id.btnCopyDocument));
        assertTrue(dialogShown(original, "copy_document_dialog"));
        // The copy gets a new uuid and its own written lines, which adds one row to doc_sales.
        original.onYes("copy_document");
        ActivityController<DocumentActivity> copyController = follow(original, DocumentActivity.class);
        Document copy = documentOf(copyController.get());
        assertNotEquals(sale.getUuid(), copy.getUuid());
        assertEquals(2, stored(copy).lines.size());
        assertEquals(3, Database.queryLong("COUNT(*)", "doc_sales", ""));
        copyController.get().btnClick(copyController.get().findViewById(R.id.btnDeleteDocument));
        copyController.get().onYes("delete_document");
        assertTrue(copyController.get().isFinishing());
        // Deleting the copy removes only its own rows; the sale it was copied from keeps its two
        // lines.
        assertEquals(2, Database.queryLong("COUNT(*)", "doc_sales", ""));
        assertEquals(2, Database.queryLong("COUNT(*)", "doc_sales_lines", "document = '" + sale.getUuid() + "'"));
    }

    @Test
    public void savingIsRefusedForBlankExportedProhibitedAndUnbasedMoneyDocuments() throws Exception {
        MainActivity main = startApp();
        // a blank new document is not written when the editor is left
        newDocument(main, Document.DocumentType.ORDER, null).pause().stop().destroy();
        assertEquals(2, Database.queryLong("COUNT(*)", "doc_orders", ""));

        // an exported document is read-only, and says why
        Database.executeSql("UPDATE doc_orders SET status = 2, is_protected = 1 WHERE uuid = '" + ORDER2 + "'");
        Document.openByUuid(main, Document.DocumentType.ORDER, ORDER2);
        DocumentActivity exported = follow(main, DocumentActivity.class).get();
        exported.btnClick(exported.findViewById(R.id.btnComment));
        // No input dialog opens; a toast is shown instead.
        assertFalse(dialogShown(exported, ""));
        assertEquals(exported.getString(R.string.ExportedDocumentCanNotBeSaved), ShadowToast.getTextOfLatestToast());

        // a client under a prohibition for this type
        Database.executeSql("INSERT INTO prohibitions (doc_type, object_type, object_uuid, description) VALUES ('doc_orders', 'clients', '" + SUNRISE + "', 'Payment overdue')");
        MyApplication.getAppState().loadAll();
        DocumentActivity editor = newDocument(main, Document.DocumentType.ORDER, null).get();
        choose(editor, "choose_client", SUNRISE);
        // The prohibition's description is shown, and the document is not written.
        assertEquals("Payment overdue", latestDialogText());
        assertEquals(2, Database.queryLong("COUNT(*)", "doc_orders", ""));

        // money without a base document, where the rule asks for one
        AppSettings.prefs.edit().putBoolean("UseMultilineCashDocument", false).commit();
        AppSettings.RuleSettings.ruleNoMoneyWithoutDocument = true;
        // A cash document typed without a base, while the rule requires one, is refused on pause,
        // and the cash table keeps its single row.
        ActivityController<DocumentActivity> cash = newDocument(main, Document.DocumentType.CASH, CORNER_SHOP);
        ((EditText) cash.get().findViewById(R.id.txtPayment)).setText("100");
        cash.pause();
        assertEquals(cash.get().getString(R.string.NoMoneyWithoutDocument), ShadowToast.getTextOfLatestToast());
        assertEquals(1, Database.queryLong("COUNT(*)", "doc_cash", ""));

        // new documents need today's full import, where the rule asks for it
        AppSettings.RuleSettings.ruleNoCreateDocumentWithoutImportData = true;
        // The last full import is far in the past, so new documents are refused while this rule is
        // on.
        AppSettings.prefs.edit().putString("LastestFullImportData", "2020-01-01 10:00:00").commit();
        Document.openList(main, Document.DocumentType.ORDER, null, null);
        DocsActivity orders = follow(main, DocsActivity.class).get();
        orders.btnClick(orders.findViewById(R.id.btnNewDocument));
        // The list starts no editor and shows a dialog instead.
        assertNull(shadowOf(orders).peekNextStartedActivity());
        assertEquals(orders.getString(R.string.NoCreateDocumentWithoutImportData), latestDialogText());
    }

    @Test
    public void aPunchedCheckIsFollowedByANewCheck() throws Exception {
        MainActivity main = startApp();
        AppSettings.displayDialogWhenScanning = false;
        DocumentActivity editor = newDocument(main, Document.DocumentType.CHECK, null).get();
        editor.onScanCode(GREEN_TEA_CODE);
        Document check = documentOf(editor);
        editor.btnClick(editor.findViewById(R.id.btnPunchCheck));
        Intent punch = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(PunchCheckActivity.class.getName(), punch.getComponent().getClassName());
        assertEquals(check.getUuid(), punch.getStringExtra("AT.Document"));
        // A positive punch result makes the editor replace the punched check with a new, empty
        // check.
        shadowOf(editor).receiveResult(punch, Activity.RESULT_OK, new Intent().putExtra("AT.ResultPunchCheck", true));
        Document next = documentOf(editor);
        assertNotEquals(check.getUuid(), next.getUuid());
        assertTrue(next.lines.isEmpty());
        assertEquals(Document.DocumentType.CHECK, next.type);
        // The new check has the three header choosers store, client and contract.
        assertEquals(3, ((android.view.ViewGroup) editor.findViewById(R.id.llChooseButtons)).getChildCount());
        // The punched check keeps the line it had when it was punched.
        assertEquals(1, stored(check).lines.size());
    }
}
