/*
 * Exercises the per-line dialogs of documents in the demo database: the goods line of an order,
 * the base-document line of a cash document, one visit of a visit plan, and the categories and
 * properties screens. Each screen is reached by clicking through the document editor, the
 * directory or the main screen, starting from DirectoryTest.startMain. The tests then check both
 * what the screen shows and the rows written to the database, read back with SQL. Several tests
 * turn on AppSettings rules or change demo rows before they act. The static helpers select,
 * lineRow, goodsLine, chooseSale, firstVisit and fixAt carry the repeated steps.
 */
package ua.calvemex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.calvemex.sync.DirectoryTest.click;
import static ua.calvemex.sync.DirectoryTest.latestToast;
import static ua.calvemex.sync.DirectoryTest.newDocument;
import static ua.calvemex.sync.DirectoryTest.pick;
import static ua.calvemex.sync.DirectoryTest.reload;
import static ua.calvemex.sync.DirectoryTest.row;
import static ua.calvemex.sync.DirectoryTest.withTag;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The line dialogs as the document editor and the goods picker open them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class LineDialogsTest extends AppTestBase {
    /**
     * The main screen started before each test, from which documents and directory items are
     * opened.
     */
    MainActivity main;

    @Before
    public void startTheApp() throws Exception {
        main = DirectoryTest.startMain();
    }

    /** Selects the spinner row showing the text, as a user's choice. */
    static void select(Spinner spinner, String text) {
        // Each spinner item is a Cursor row, and the match is on its "name" column.
        for (int i = 0; i < spinner.getCount(); i++) {
            android.database.Cursor row = (android.database.Cursor) spinner.getItemAtPosition(i);
            if (AppUtils.getCursorString(row, "name").equals(text)) {
                spinner.setSelection(i);
                // Idling the main looper lets any selection callbacks that were posted run, so the
                // screen's reaction, such as a new price, is in place before the caller reads
                // fields.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing text fails the test instead of silently keeping the old selection.
        throw new AssertionError(text + " not in the spinner");
    }

    static String[] lineRow(String where) {
        // Each row becomes "count price discount unit price_type description", with doubles
        // printed by Java's string conversion, so a count of 2 reads "2.0"; the where text is
        // spliced into the SQL as given.
        try (android.database.Cursor c = Database.rawQuery("SELECT count, price, discount, unit, price_type, description FROM doc_orders_lines WHERE " + where)) {
            String[] rows = new String[c.getCount()];
            // The index advances with moveToNext, so rows fill the array, which is sized from
            // getCount, in query order.
            for (int i = 0; c.moveToNext(); i++)
                rows[i] = c.getDouble(0) + " " + c.getDouble(1) + " " + c.getDouble(2) + " " + c.getString(3) + " " + c.getString(4) + " " + c.getString(5);
            return rows;
        }
    }

    /** The goods line for the product, opened from the document's goods picker. */
    static ChooseProductActivity goodsLine(DocumentActivity order, String folder, String product) throws InterruptedException {
        // Adding a row opens the goods directory; the folder click runs through reload before the
        // product row is looked up, and the product click opens the line dialog.
        click(order, R.id.btnAddRow);
        DirectoryActivity goods = DirectoryTest.directory(order);
        reload(goods, () -> row(goods, folder).performClick());
        row(goods, product).performClick();
        return next(goods, ChooseProductActivity.class).get();
    }

    @Test
    public void theGoodsLineSetsQuantityPricesDiscountDescriptionAndUnitAndMergesEqualLines() throws Exception {
        String greenTea = DirectoryTest.GREEN_TEA;
        // Gives green tea a "Gift box" description and prices it at 47.5 under the price type that
        // the Wholesale selection below stores.
        Database.executeSql("INSERT INTO descriptions (uuid, code, name, product, is_folder, parent) VALUES ('gift', '', 'Gift box', '" + greenTea + "', 0, '')");
        Database.executeSql("INSERT INTO prices (price_type, product, description, price) VALUES ('dbd4ac4e-44a5-11e3-b0b6-00e052c53041', '" + greenTea + "', 'gift', 47.5)");
        DocumentActivity order = newDocument(main, Document.DocumentType.ORDER);
        pick(order, withTag(order, "choose_client"), "Retail shops", "Corner Shop Ltd");
        pick(order, withTag(order, "choose_store"), "Downtown shop");

        ChooseProductActivity line = goodsLine(order, "Drinks", "Green tea 100 g");
        assertEquals("Green tea 100 g", text(line, R.id.tvName));
        // The stock is shown with three decimals and the price with two.
        assertEquals("18.000", text(line, R.id.Rest));
        assertEquals("42.50", text(line, R.id.txtChooseProductPrice));
        assertEquals("1", text(line, R.id.txtChooseProductCount));
        line.findViewById(R.id.btn_plus).performClick();
        line.findViewById(R.id.btn_plus).performClick();
        line.findViewById(R.id.btn_minus).performClick();
        // Starting from 1, two plus clicks and one minus click leave 2.
        assertEquals("2", text(line, R.id.txtChooseProductCount));
        type(line, R.id.txtChooseProductDiscount, "10");
        // 2 × 42.50 = 85.00, and a 10 discount gives 85.00 × 0.9 = 76.50, so the discount is a
        // percentage of the line total.
        assertEquals(line.getString(R.string.Sum) + ": 76.50", text(line, R.id.tvChooseProductSum));

        // the price follows the price type, the description and the unit's ratio
        select(line.findViewById(R.id.spPriceTypes), "Retail");
        assertEquals("55.00", text(line, R.id.txtChooseProductPrice));
        select(line.findViewById(R.id.spPriceTypes), "Wholesale");
        // The description spinner's row is shown for this goods, which now has a description.
        assertEquals(View.VISIBLE, line.findViewById(R.id.rlDescription).getVisibility());
        select(line.findViewById(R.id.spDescriptions), "Gift box");
        assertEquals("47.50", text(line, R.id.txtChooseProductPrice));
        select(line.findViewById(R.id.spUnits), "box");
        // The box unit shows 950.00 = 47.50 × 20, so the price scales with the unit's ratio, and
        // going back to pcs restores 47.50.
        assertEquals("950.00", text(line, R.id.txtChooseProductPrice));
        select(line.findViewById(R.id.spUnits), "pcs");
        assertEquals("47.50", text(line, R.id.txtChooseProductPrice));
        click(line, R.id.btnOk);
        assertTrue(line.isFinishing());
        // The document's uuid travels in the line intent's "AT.Document" extra.
        String document = "document = '" + line.getIntent().getStringExtra("AT.Document") + "'";
        assertEquals(1, lineRow(document).length);
        // The one saved row holds count 2, the description's price 47.5, discount 10, the unit
        // chosen last, the Wholesale price type and the gift description.
        assertEquals("2.0 47.5 10.0 1e51007f-318b-47f9-b4f6-ea970fa3f598 dbd4ac4e-44a5-11e3-b0b6-00e052c53041 gift", lineRow(document)[0]);

        // the saved line reopens with its price type and price; OK without changes keeps them and the document's sum
        String uuid = line.getIntent().getStringExtra("AT.Document");
        // The sum is read before reopening to show that OK without changes leaves it as it was.
        double sum = Document.create(uuid, Document.DocumentType.ORDER, true).sum;
        Document.openByUuid(main, Document.DocumentType.ORDER, uuid);
        DocumentActivity editor = next(main, DocumentActivity.class).get();
        ListView lines = editor.findViewById(R.id.lvItems);
        // populateItems creates the ListView's rows so the first one can be clicked.
        shadowOf(lines).populateItems();
        shadowOf(lines).performItemClick(0);
        line = next(editor, ChooseProductActivity.class).get();
        // The selected spinner item is a Cursor row, read by its "name" column.
        assertEquals("Wholesale", AppUtils.getCursorString((Cursor) ((Spinner) line.findViewById(R.id.spPriceTypes)).getSelectedItem(), "name"));
        assertEquals("47.50", text(line, R.id.txtChooseProductPrice));
        for (int id : new int[] {R.id.btn_minus, R.id.btn_plus}) { // each image stays inside its button, off the quantity's digits
            ImageView button = line.findViewById(id);
            RectF image = new RectF(button.getDrawable().getBounds());
            // mapRect moves the drawable's bounds through the image matrix into the button's own
            // coordinates, so left and right are where the image is actually drawn.
            button.getImageMatrix().mapRect(image);
            assertTrue(button.getWidth() > 0 && image.left >= 0 && image.right <= button.getWidth());
        }
        click(line, R.id.btnOk);
        assertEquals("2.0 47.5 10.0 1e51007f-318b-47f9-b4f6-ea970fa3f598 dbd4ac4e-44a5-11e3-b0b6-00e052c53041 gift", lineRow(document)[0]);
        // The document sum is compared with a tolerance of 0.001.
        assertEquals(sum, Document.create(uuid, Document.DocumentType.ORDER, true).sum, 0.001);

        // the same goods, description, unit, price and discount add to that line
        line = goodsLine(order, "Drinks", "Green tea 100 g");
        select(line.findViewById(R.id.spDescriptions), "Gift box");
        type(line, R.id.txtChooseProductDiscount, "10");
        click(line, R.id.btnOk);
        assertEquals(1, lineRow(document).length);
        // The merged row's count is 2 + 1 = 3, while price and discount stay 47.5 and 10.
        assertTrue(lineRow(document)[0].startsWith("3.0 47.5 10.0"));
        line = goodsLine(order, "Drinks", "Green tea 100 g");
        // A line left at its defaults, without the gift description and the 10 discount, differs
        // from the saved one, so it becomes a second row.
        click(line, R.id.btnOk);
        assertEquals(2, lineRow(document).length);
    }

    /** Chooses the sale in the sales list the host opened for a result, and hands it back. */
    static void chooseSale(Activity host) throws InterruptedException {
        // The host must already have started the sales list; its intent is taken from the host's
        // queue so the result can be delivered against that same intent.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(DocsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("SALE", intent.getStringExtra("AT.DocumentType"));
        DocsActivity sales = Robolectric.buildActivity(DocsActivity.class, intent).setup().get();
        androidx.recyclerview.widget.RecyclerView list = sales.findViewById(R.id.recycler);
        // The list fills after the screen is set up, so this waits up to 5000 for the adapter to
        // report items.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 5000);
        // A RecyclerView creates its row views only during layout, so it is measured and laid out
        // at 480 by 2000 to make the first row exist before it is clicked.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.getChildAt(0).performClick();
        // The result the sales screen set is handed to the host as the result for the intent it
        // started.
        shadowOf(host).receiveResult(intent, Activity.RESULT_OK, shadowOf(sales).getResultIntent());
    }

    @Test
    public void theCashLineTakesABaseDocumentOfAChosenTypeAndItsSumAndNeedsADocument() throws Exception {
        // With multiline cash documents on, adding a row opens the base-document line screen.
        AppSettings.prefs.edit().putBoolean("UseMultilineCashDocument", true).commit();
        DocumentActivity cash = newDocument(main, Document.DocumentType.CASH);
        pick(cash, withTag(cash, "choose_client"), "Retail shops", "Corner Shop Ltd");

        // closing the type list without a choice closes the empty line
        click(cash, R.id.btnAddRow);
        ChooseDocumentCashBaseActivity line = next(cash, ChooseDocumentCashBaseActivity.class).get();
        // Running the pending fragment transactions makes the type dialog findable by its tag.
        line.getSupportFragmentManager().executePendingTransactions();
        ((androidx.fragment.app.DialogFragment) line.getSupportFragmentManager().findFragmentByTag("type_document_base_dialog")).getDialog().cancel();
        // Idling lets the cancel handling run before the finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(line.isFinishing());

        click(cash, R.id.btnAddRow);
        ChooseDocumentCashBaseActivity base = next(cash, ChooseDocumentCashBaseActivity.class).get();
        // The SALE type is picked by the display name the type dialog shows.
        DirectoryTest.choose(base, "type_document_base_dialog", Document.DocumentType.SALE.getName(false));
        chooseSale(base);
        // Choosing the sale fills the line with that sale's sum, 2872.00, shows the document-sum
        // label and puts the sale's number 000000101 on the choose button.
        assertEquals("2872.00", text(base, R.id.txtSum));
        assertEquals(View.VISIBLE, base.findViewById(R.id.txtDocumentSum).getVisibility());
        assertTrue(text(base, R.id.btnChooseDocument).contains("000000101"));

        // no money without a document
        AppSettings.RuleSettings.ruleNoMoneyWithoutDocument = true;
        // Clearing the base document hides its sum label.
        withTag(base, "clear_DOCUMENT").performClick();
        assertEquals(View.GONE, base.findViewById(R.id.txtDocumentSum).getVisibility());
        click(base, R.id.btnOk);
        // With the rule on and no base document, OK shows the warning and keeps the line open.
        assertEquals(base.getString(R.string.NoMoneyWithoutDocument), latestToast());
        assertFalse(base.isFinishing());

        withTag(base, "choose_document").performClick();
        DirectoryTest.choose(base, "type_document_base_dialog", Document.DocumentType.SALE.getName(false));
        chooseSale(base);
        // The typed 500 replaces the sale's 2872.00 as the line sum.
        type(base, R.id.txtSum, "500");
        click(base, R.id.btnOk);
        assertTrue(base.isFinishing());
        String document = base.getIntent().getStringExtra("AT.Document");
        try (android.database.Cursor c = Database.rawQuery("SELECT table_name, base, sum FROM doc_cash_lines WHERE document = '" + document + "'")) {
            assertTrue(c.moveToNext());
            // The line stores the base document's table, its uuid and the typed sum.
            assertEquals("doc_sales 192753e0-6084-431b-96d8-f6aabf27f5db 500.0", c.getString(0) + " " + c.getString(1) + " " + c.getDouble(2));
            assertFalse(c.moveToNext());
        }
        // The cash document's own sum equals that of its only line, 500.
        assertEquals(500.0, Database.queryDouble("sum", "doc_cash", "uuid = '" + document + "'"), 0.001);
    }

    /**
     * The uuid of the demo visit plan the visit tests open.
     */
    static final String VISIT_PLAN = "97a4ae67-7813-43da-9324-b638a4ecbec4";

    /** The first visit of the demo visit plan, tapped in its document. */
    static ChooseVisitPlanActivity firstVisit(Activity from) {
        Document.openByUuid(from, Document.DocumentType.VISIT_PLAN, VISIT_PLAN);
        DocumentActivity plan = next(from, DocumentActivity.class).get();
        android.widget.ListView visits = plan.findViewById(R.id.lvItems);
        // The item click passes the adapter's id for the first position, as a real tap would.
        visits.performItemClick(null, 0, visits.getAdapter().getItemId(0));
        return next(plan, ChooseVisitPlanActivity.class).get();
    }

    static void fixAt(double latitude, double longitude) {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix goes to GPSTracker.LocationState, and the distance checks below use that
        // position.
        GPSTracker.LocationState.updatePosition(fix);
    }

    @Test
    public void theVisitIsMarkedExecutedWithItsOutcomeDateAndPositionNearTheClient() throws Exception {
        // on this device only a plan for today may be marked
        assertFalse(firstVisit(main).findViewById(R.id.btnOk).isEnabled());
        // Dating the plan today is what enables OK, which the first assertion showed disabled for
        // the plan's stored date.
        Database.executeSql("UPDATE doc_visitplans SET date = datetime('now', 'localtime') WHERE uuid = '" + VISIT_PLAN + "'");
        // The client gets coordinates so the distance to the device's fix can be measured.
        Database.executeSql("UPDATE clients SET lat_lng = '50.45010, 30.52340' WHERE uuid = '67f5d2f5-0e3a-4198-a809-1182af6c27ae'");
        ChooseVisitPlanActivity visit = firstVisit(main);
        assertTrue(visit.findViewById(R.id.btnOk).isEnabled());
        assertEquals("Corner Shop Ltd", text(visit, R.id.tvName));
        assertEquals("Take the weekly order", text(visit, R.id.tvVisitPurpose));
        // Tapping the client's name opens the client card and tapping the coordinates opens the
        // map.
        click(visit, R.id.tvName);
        assertEquals(ClientActivity.class.getName(), shadowOf(visit).getNextStartedActivity().getComponent().getClassName());
        click(visit, R.id.tvCoordinates);
        assertEquals(MapActivity.class.getName(), shadowOf(visit).getNextStartedActivity().getComponent().getClassName());

        // with the GPS rule: no permission, then too far from the client, then near enough
        AppSettings.RuleSettings.ruleNoCreateDocumentWithoutGps = true;
        // The maximum distance for fixing a document is set to 500.
        AppSettings.prefs.edit().putInt("RuleMaximumDistanceFixingDocument", 500).commit();
        visit.findViewById(R.id.chkExecuted).performClick();
        type(visit, R.id.txtVisitOutcome, "Order taken");
        click(visit, R.id.btnOk);
        // Without the location permission, OK shows the no-GPS warning.
        assertEquals(visit.getString(R.string.NoCreateDocumentWithoutGps), latestToast());
        shadowOf(visit.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // 50.5 is 0.0499 degrees of latitude north of the client's 50.4501, about 5.5 km, which is
        // over the limit, so OK is refused with that distance.
        fixAt(50.5, 30.5234);
        click(visit, R.id.btnOk);
        assertEquals(visit.getString(R.string.DistanceToPointTooGreat) + ": 5.5 км.", latestToast());
        assertFalse(visit.isFinishing());
        // This fix is about 0.0001 degrees from the client on each axis, roughly 13 m, so OK
        // passes and the screen closes.
        fixAt(50.4502, 30.5235);
        click(visit, R.id.btnOk);
        assertTrue(visit.isFinishing());
        try (android.database.Cursor c = Database.rawQuery("SELECT is_executed, visit_outcome, visit_date, lat_lng FROM doc_visitplans_lines"
                + " WHERE document = '" + VISIT_PLAN + "' AND client = '67f5d2f5-0e3a-4198-a809-1182af6c27ae'")) {
            assertTrue(c.moveToNext());
            // The visit is saved as executed, with the outcome and the fix written as "lat, lng".
            assertEquals("1 Order taken 50.4502, 30.5235", c.getInt(0) + " " + c.getString(1) + " " + c.getString(3));
            // The visit date starts with the current time as nowSqlFormatted(true) gives it.
            assertTrue(c.getString(2).startsWith(AppUtils.nowSqlFormatted(true)));
        }
    }

    static android.view.ViewGroup rowsOf(Activity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void categoriesAndPropertiesAreSavedForTheDocumentAndShownReadOnlyForAClient() throws Exception {
        // Two of these categories belong to doc_orders and one to clients.
        for (String[] category : new String[][]{{"cat-urgent", "doc_orders", "Urgent"}, {"cat-big", "doc_orders", "Big order"}, {"cat-vip", "clients", "VIP"}})
            Database.database.execSQL("INSERT INTO categories (uuid, table_name, name) VALUES (?, ?, ?)", category);
        // The demo client is put in the VIP category.
        Database.database.execSQL("INSERT INTO category_values (table_name, category, object) VALUES ('clients', 'cat-vip', '67f5d2f5-0e3a-4198-a809-1182af6c27ae')");
        for (String[] property : new String[][]{{"p-note", "Delivery note", "1"}, {"p-gate", "Gate code", "2"}})
            Database.database.execSQL("INSERT INTO properties (table_name, property_id, property_name, sort_order) VALUES ('doc_orders', ?, ?, ?)", property);
        // loadAll runs after the inserts so the screens opened below see the new categories and
        // properties.
        MyApplication.getAppState().loadAll();
        DocumentActivity order = newDocument(main, Document.DocumentType.ORDER);
        pick(order, withTag(order, "choose_client"), "Retail shops", "Corner Shop Ltd");

        click(order, R.id.btnCategories);
        ChooseCategoriesActivity categories = next(order, ChooseCategoriesActivity.class).get();
        String path = categories.getIntent().getStringExtra("AT.ExtraUuid");
        android.view.ViewGroup boxes = rowsOf(categories, R.id.llCategories);
        // Only the two doc_orders categories are listed; index 0 is "Big order", so the click on
        // index 1 selects "Urgent".
        assertEquals(2, boxes.getChildCount());
        assertEquals("Big order", ((android.widget.CheckBox) boxes.getChildAt(0)).getText().toString());
        boxes.getChildAt(1).performClick();
        click(categories, R.id.btnOk);
        // The second "/"-separated part of the extra is the object id; exactly one value row links
        // "Urgent" to it.
        assertEquals(1, Database.queryLong("COUNT(*)", "category_values", "category = 'cat-urgent' AND object = '" + path.split("/")[1] + "' AND table_name = 'doc_orders'"));
        click(order, R.id.btnCategories);
        boxes = rowsOf(next(order, ChooseCategoriesActivity.class).get(), R.id.llCategories);
        // Reopening shows the saved choice: "Urgent" checked, "Big order" not.
        assertTrue(((android.widget.CheckBox) boxes.getChildAt(1)).isChecked());
        assertFalse(((android.widget.CheckBox) boxes.getChildAt(0)).isChecked());

        click(order, R.id.btnProperties);
        ChoosePropertiesActivity properties = next(order, ChoosePropertiesActivity.class).get();
        android.view.ViewGroup rows = rowsOf(properties, R.id.llProperties);
        // Each property row holds its label at child 0 and its value field at child 1; index 1 is
        // "Gate code", which has sort_order 2.
        assertEquals(2, rows.getChildCount());
        ((android.widget.TextView) ((android.view.ViewGroup) rows.getChildAt(1)).getChildAt(1)).setText("4711");
        click(properties, R.id.btnOk);
        assertEquals("4711", Database.queryString("value", "property_values", "property_id = 'p-gate' AND object = '" + path.split("/")[1] + "'"));
        click(order, R.id.btnProperties);
        rows = rowsOf(next(order, ChoosePropertiesActivity.class).get(), R.id.llProperties);
        // The label is the property name followed by ": ", and the saved value comes back in the
        // field.
        assertEquals("Gate code: ", ((android.widget.TextView) ((android.view.ViewGroup) rows.getChildAt(1)).getChildAt(0)).getText().toString());
        assertEquals("4711", ((android.widget.TextView) ((android.view.ViewGroup) rows.getChildAt(1)).getChildAt(1)).getText().toString());

        // the client card shows its categories only to read
        AppUtils.openDirectoryItem(main, DirectoryState.DirectoryType.CLIENTS, "67f5d2f5-0e3a-4198-a809-1182af6c27ae");
        ClientActivity card = next(main, ClientActivity.class).get();
        card.btnClick(card.findViewById(R.id.btnCategories));
        ChooseCategoriesActivity clientCategories = next(card, ChooseCategoriesActivity.class).get();
        // Opened from a client card, the categories screen has OK disabled, and its VIP box is
        // checked but cannot be clicked.
        assertFalse(clientCategories.findViewById(R.id.btnOk).isEnabled());
        android.widget.CheckBox vip = (android.widget.CheckBox) rowsOf(clientCategories, R.id.llCategories).getChildAt(0);
        assertTrue(vip.isChecked() && !vip.isClickable());
    }
}
