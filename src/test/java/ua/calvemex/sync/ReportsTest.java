/*
 * Tests the reports screen end to end. Reports are reached through a list dialog shown by the main
 * menu, a client or partner card, or a document editor, and are run with the refresh button. Each
 * report's rows are flattened by rows() into "level title values" lines and compared with fixed
 * text. insertKnownData adds documents and balances on top of the data startApp loads, keyed by
 * the UUID constants, so that every built-in report has rows. The FilterCache singleton and the
 * static AppSettings.usePartners are shared across tests and are reset or set by each test.
 * Universal reports defined in the reports table, sharing, printing, taps, long presses, full
 * screen and restoring after a rotation are covered too.
 */
package ua.calvemex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import app.base.FilterCache;

/** Reports: the main menu's report list, each built-in query on known data, the universal reports and the screen's jobs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ReportsTest extends AppTestBase {
    /**
     * The titles in the expected rows are looked up through these keys, so each key must exist in
     * the data the tests work on.
     */
    static final String CORNER_SHOP = "67f5d2f5-0e3a-4198-a809-1182af6c27ae", BLUE_CUP = "7077aa70-0631-464f-bb0e-793fb8ad14c9",
            CITY_RETAIL = "a8d72b7a-31ac-4c2e-8ac9-fd31df2c9573", GREEN_TEA = "57b24437-aa49-49a0-97b0-4cccf7174cca",
            SALE = "192753e0-6084-431b-96d8-f6aabf27f5db", CASH = "7b0c337f-006b-44e7-b105-5a84cd2b286c",
            CONTRACT = "026db872-cd31-4429-8cb0-27ec0bd478d0", STORE = "2ea0778c-d920-4ad6-8a1b-c79052dccece",
            COMPANY = "707911bb-5dcb-4a79-a28a-ea49ad07a3b0";
    /** The sale's lines of the calculations that insertKnownData writes. */
    static final String CALCULATION_LINES = "2 Sale 101 [0.0, 2872.0, 1000.0, 1872.0]\n3 Sale 101 [0.0, 2872.0, 0.0, 2872.0]\n3 Cash 101 [2872.0, 0.0, 1000.0, 1872.0]\n";

    /**
     * Every test here starts through this overload, which passes 6000 to the base class's
     * startApp.
     */
    static MainActivity startApp() throws InterruptedException {
        MainActivity main = startApp(6000);
        FilterCache.getInstance().clearFilters(); // the cache outlives the app between tests of this class
        return main;
    }

    /**
     * Arguments bind in order to the statement's ? placeholders.
     */
    static void sql(String sql, Object... args) {
        Database.database.execSQL(sql, args);
    }

    /** Chooses the item with that key in the ImportListDialog the host shows under the tag; gives the screen it starts. */
    static Intent choose(FragmentActivity host, String tag, String key) {
        // The order of the dialog's "keys" argument is taken to be the order of its list rows.
        int position = offered(host, tag).indexOf(key);
        assertTrue(key + " is listed", position >= 0);
        DialogFragment dialog = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag);
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        // The click uses a real row view built by the adapter, so listeners that read the view get
        // one. The screen it starts is returned, or null if none.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(host).getNextStartedActivity();
    }

    /** The keys the ImportListDialog the host shows under the tag offers. */
    static List<String> offered(FragmentActivity host, String tag) {
        // Runs a dialog transaction the button just queued, so the fragment can be found by its
        // tag.
        host.getSupportFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag);
        return Arrays.asList(dialog.requireArguments().getStringArray("keys"));
    }

    static ReportsActivity open(Intent intent) {
        return Robolectric.buildActivity(ReportsActivity.class, intent).setup().get();
    }

    /** The report from the main menu's report list, run with the refresh button. */
    static ReportsActivity fromMainMenu(MainActivity main, String key) {
        main.btnClick(main.findViewById(R.id.btnReports));
        ReportsActivity reports = open(choose(main, "reports_dialog", key));
        reports.btnClick(reports.findViewById(R.id.btnRefreshReport));
        return reports;
    }

    /** One line a row: level, title and values. */
    static String rows(Report report) {
        StringBuilder text = new StringBuilder();
        for (Report.ReportRow row : report.rows)
            text.append(row.level).append(' ').append(row.title).append(' ').append(Arrays.toString(row.values)).append('\n');
        return text.toString();
    }

    /** Documents and balances the demo database lacks: a return, purchases, an inventory, debts and calculations. */
    static void insertKnownData() {
        sql("INSERT INTO doc_returns (uuid, code, date, client, posting) VALUES ('r1', '1', '2026-05-21 10:00:00', ?, 1)", CORNER_SHOP);
        sql("INSERT INTO doc_returns_lines (document, product, description, count, sum, price_type) VALUES ('r1', ?, '', 1, 850, '')", GREEN_TEA);
        sql("INSERT INTO doc_purchase_order (uuid, code, date, client, posting) VALUES ('po1', '1', '2026-05-21 10:00:00', ?, 1)", BLUE_CUP);
        sql("INSERT INTO doc_purchase_order_lines (document, product, description, count, sum, price_type) VALUES ('po1', ?, '', 3, 90, '')", GREEN_TEA);
        sql("INSERT INTO doc_purchase (uuid, code, date, client, posting) VALUES ('p1', '1', '2026-05-21 10:00:00', ?, 1)", BLUE_CUP);
        sql("INSERT INTO doc_purchase_lines (document, product, description, count, sum, price_type) VALUES ('p1', ?, '', 2, 60, '')", GREEN_TEA);
        sql("INSERT INTO doc_inventory (uuid, code, date, store, posting) VALUES ('i1', '7', '2026-05-21 10:00:00', ?, 1)", STORE);
        sql("INSERT INTO doc_inventory_lines (document, product, description, count, price_type) VALUES ('i1', ?, '', 5, '')", GREEN_TEA);
        sql("UPDATE contracts SET account = 500 WHERE uuid = ?", CONTRACT);
        sql("INSERT INTO partner_calculations (company, partner, client, account) VALUES (?, ?, ?, 300), (?, ?, ?, 200)",
                COMPANY, CITY_RETAIL, CORNER_SHOP, COMPANY, CITY_RETAIL, CORNER_SHOP);
        sql("INSERT INTO calculations (level, client, company, document_calc, document, document_date, image, sum_initial, sum_income, sum_expense, sum_final)"
                + " VALUES (2, ?, ?, ?, '', '', 'Sale 101', 0, 2872, 1000, 1872), (3, ?, ?, ?, ?, '2026-05-19', 'Sale 101', 0, 2872, 0, 2872),"
                + " (3, ?, ?, ?, ?, '2026-05-19', 'Cash 101', 2872, 0, 1000, 1872)",
                CORNER_SHOP, COMPANY, SALE, CORNER_SHOP, COMPANY, SALE, SALE, CORNER_SHOP, COMPANY, SALE, CASH);
    }

    @Test
    public void eachBuiltInReportFromTheMainMenuGivesItsRowsGroupsAndTotals() throws Exception {
        MainActivity main = startApp();
        insertKnownData();
        // With partners on, PartnerDebts and the Calculations group are titled by the partner, not
        // by the client.
        AppSettings.usePartners = true;
        String[][] expected = {
                {"PRICE_LIST", "1 Drinks [39.9]\n2 Black tea 100 g [39.9]\n2 Green tea 100 g [42.5]\n2 Ground coffee 250 g [145.0]\n2 Mineral water 1.5 l [18.2]\n"
                        + "1 Household [54.0]\n2 Dish soap 500 ml [54.0]\n2 Laundry powder 3 kg [289.0]\n2 Paper towels 2 rolls [47.5]\n"
                        + "1 Snacks [48.0]\n2 Dark chocolate 90 g [48.0]\n2 Oat cookies 200 g [36.7]\n2 Salted peanuts 150 g [29.9]\n"},
                {"ORDERS", "1 Blue Cup Cafe [22.0, 720.1]\n2 Mineral water 1.5 l [12.0, 273.6]\n2 Oat cookies 200 g [10.0, 446.5]\n"
                        + "1 Corner Shop Ltd [31.0, 2872.0]\n2 Dark chocolate 90 g [24.0, 1152.0]\n2 Green tea 100 g [1.0, 850.0]\n2 Ground coffee 250 g [6.0, 870.0]\n"},
                {"SALES", "1 Corner Shop Ltd [30.0, 2022.0]\n2 Dark chocolate 90 g [24.0, 1152.0]\n2 Green tea 100 g [0.0, 0.0]\n2 Ground coffee 250 g [6.0, 870.0]\n"},
                {"SALE_RETURNS", "1 Corner Shop Ltd [1.0, 850.0]\n2 Green tea 100 g [1.0, 850.0]\n"},
                {"PAYMENT", "1 Corner Shop Ltd [1000.0]\n2 Cash in 000000101 from 19.05.2026 16:30 [1000.0]\n"},
                {"PURCHASE_ORDERS", "1 Blue Cup Cafe [3.0, 90.0]\n2 Green tea 100 g [3.0, 90.0]\n"},
                {"PURCHASES", "1 Blue Cup Cafe [2.0, 60.0]\n2 Green tea 100 g [2.0, 60.0]\n"},
                {"DEBTS", "1 Corner Shop Ltd [500.0]\n2 Main contract (Bright Foods Trading Ltd) [500.0]\n"},
                {"PartnerDebts", "1 City Retail Group [500.0]\n"},
                {"Calculations", "1 City Retail Group [0.0, 2872.0, 1000.0, 1872.0]\n" + CALCULATION_LINES},
                {"Inventory", "1 Stocktaking 7 from 21.05.2026 10:00 (Main warehouse) [5.0, 120.0, -115.0]\n2 Green tea 100 g [5.0, 120.0, -115.0]\n"},
        };
        // The report key is also the assertion message, so a failure names the report that
        // differs.
        for (String[] report : expected) {
            ReportsActivity reports = fromMainMenu(main, report[0]);
            assertEquals(report[0], report[1], rows(reports.report));
        }
        // the totals row sums the groups of the accumulative columns; a price is not summed
        ReportsActivity orders = fromMainMenu(main, "ORDERS");
        // The ORDERS groups add up to 720.1 + 2872.0 = 3592.10.
        assertEquals("3592.10", text(orders, R.id.tvTotal2));
        // PRICE_LIST's only column is a price, so its total cell stays empty.
        assertEquals("", text(fromMainMenu(main, "PRICE_LIST"), R.id.tvTotal1));
    }

    @Test
    public void theFilterScreenAndItsConditionsNarrowTheReport() throws Exception {
        MainActivity main = startApp();
        // A controller is kept so the screen can be paused and resumed after the filter result
        // arrives.
        ActivityController<ReportsActivity> controller = Robolectric.buildActivity(ReportsActivity.class,
                new Intent(main, ReportsActivity.class).putExtra("AT.ReportType", "ORDERS")).setup();
        ReportsActivity reports = controller.get();
        reports.btnClick(reports.findViewById(R.id.btnFilter));
        // The filter key extra names the FilterCache entry the filter screen would edit; the test
        // edits that entry directly instead of running the screen.
        Intent filterScreen = shadowOf(reports).getNextStartedActivityForResult().intent;
        assertEquals(FilterActivity.class.getName(), filterScreen.getComponent().getClassName());
        // what the filter screen leaves in the shared filter: the day of the second order
        ReportFilter filter = FilterCache.getInstance().getFilter(filterScreen.getStringExtra("AT.FilterKey"));
        // GregorianCalendar months are zero-based, so 4 is the fifth month. Setting the same day
        // as both begin and end narrows the report to one day.
        java.util.Calendar day = new java.util.GregorianCalendar(2026, 4, 20);
        filter.dateBegin.setCalendar(day);
        filter.dateEnd.setCalendar(day);
        shadowOf(reports).receiveResult(filterScreen, Activity.RESULT_OK, null);
        // The narrowed rows are checked after this pause and resume, which follow the OK result.
        controller.pause().resume();
        assertEquals("1 Blue Cup Cafe [22.0, 720.1]\n2 Mineral water 1.5 l [12.0, 273.6]\n2 Oat cookies 200 g [10.0, 446.5]\n", rows(reports.report));
        // a client condition, and the documents made on this device only
        filter.dateBegin.reset();
        filter.dateEnd.reset();
        filter.setCondition(FilterValue.FilterType.CLIENT, CORNER_SHOP);
        reports.btnClick(reports.findViewById(R.id.btnRefreshReport));
        // One client group plus its three product lines make 4 rows.
        assertTrue(rows(reports.report).startsWith("1 Corner Shop Ltd [31.0, 2872.0]\n") && reports.report.rows.size() == 4);
        sql("UPDATE doc_orders SET status = 1 WHERE client = ?", CORNER_SHOP);
        filter.currentDeviceDocumentsOnly = true;
        reports.btnClick(reports.findViewById(R.id.btnRefreshReport));
        // With both the status change and the device-only flag in effect, the selection is empty:
        // there are no rows and an empty-selection toast is shown.
        assertEquals(0, reports.report.rows.size());
        assertEquals(reports.getString(R.string.EmptySelectionToReport), ShadowToast.getTextOfLatestToast());
        // a folder as the product condition takes the products inside it
        ReportsActivity prices = open(new Intent(main, ReportsActivity.class).putExtra("AT.ReportType", "PRICE_LIST"));
        // The key is the screen class name plus "_PRICE_LIST_0"; it must match the key the opened
        // screen uses, or the condition would land in a filter the screen never reads.
        FilterCache.getInstance().getFilter(ReportsActivity.class.getName() + "_PRICE_LIST_0").setCondition(FilterValue.FilterType.PRODUCT, "7cbc4f7c-4cdb-48a0-8c93-88aaf24086d3");
        prices.btnClick(prices.findViewById(R.id.btnRefreshReport));
        assertEquals("1 Snacks [48.0]\n2 Dark chocolate 90 g [48.0]\n2 Oat cookies 200 g [36.7]\n2 Salted peanuts 150 g [29.9]\n", rows(prices.report));
    }

    @Test
    public void universalReportsFromTheReportsTableWithTheirColumnsAndRowLimit() throws Exception {
        MainActivity main = startApp();
        // Two fields, the second starting a new column, and two resources, only the first of them
        // accumulative. The page entry lets the client card list this report. The comment after
        // WHERE 1 = 1 pairs field1 with client, and the card run below is narrowed to one client.
        sql("INSERT INTO reports (_id, name, main_list, fields, resources, pages, query) VALUES (7, 'Visits', 1, ?, ?, ?, ?)",
                "[{\"name\":\"Client\",\"weight\":60},{\"name\":\"Agent\",\"new_column\":true,\"weight\":40}]",
                "[{\"name\":\"Visits\",\"digits\":0,\"is_accum\":true},{\"name\":\"Share\",\"digits\":2}]",
                "[{\"name\":\"clients\",\"params\":\"client\"}]",
                "SELECT field1 AS group_uuid, field1_name AS group_name, field2 AS detail_uuid, field2_name AS detail_name, field2_name AS detail2_name,"
                        + " resource1, resource2 FROM reports_data WHERE 1 = 1 /* WHERE reports_data.date, reports_data.field1 AS client */ ORDER BY field1_name, field2_name");
        // The row belonging to report 8 is absent from the expected rows, so only report 7's data
        // rows are read.
        sql("INSERT INTO reports_data (report_id, field1, field1_name, field2, field2_name, resource1, resource2) VALUES"
                + " (7, ?, 'Corner Shop Ltd', 'a', 'Anna', 3, 0.5), (7, ?, 'Corner Shop Ltd', 'b', 'Bohdan', 2, 0.25),"
                + " (7, ?, 'Blue Cup Cafe', 'a', 'Anna', 4, 1), (8, ?, 'Corner Shop Ltd', 'c', 'Other report', 9, 9)", CORNER_SHOP, CORNER_SHOP, BLUE_CUP, CORNER_SHOP);
        ReportsActivity visits = fromMainMenu(main, "7");
        assertEquals("Visits", text(visits, R.id.tvReportName));
        // Visits is accumulative, so the second group shows 3 + 2 = 5. Share is not, so that group
        // shows 0.5 rather than the sum 0.75.
        assertEquals("1 Blue Cup Cafe [4.0, 1.0]\n2 Anna [4.0, 1.0]\n1 Corner Shop Ltd [5.0, 0.5]\n2 Anna [3.0, 0.5]\n2 Bohdan [2.0, 0.25]\n", rows(visits.report));
        // The total of the accumulative column is 4 + 5 = 9; the Share total is empty.
        assertEquals("Client|Agent|Visits|Share|9|", text(visits, R.id.tvHeadDetail) + "|" + text(visits, R.id.tvHeadDetail2) + "|"
                + text(visits, R.id.tvHeadSource1) + "|" + text(visits, R.id.tvHeadSource2) + "|" + text(visits, R.id.tvTotal1) + "|" + text(visits, R.id.tvTotal2));
        // the client card lists the reports of its page and opens them for that client
        ClientActivity card = Robolectric.buildActivity(ClientActivity.class, new Intent(main, ClientActivity.class)
                .putExtra("AT.DirectoryType", "CLIENTS").putExtra("AT.Item", CORNER_SHOP)).setup().get();
        card.btnClick(card.findViewById(R.id.btnReports));
        assertEquals("1 Corner Shop Ltd [5.0, 0.5]\n2 Anna [3.0, 0.5]\n2 Bohdan [2.0, 0.25]\n", rows(open(choose(card, "reports_dialog", "7")).report));
        // a query without its own LIMIT gives at most the row limit
        sql("INSERT INTO reports (_id, name, main_list, fields, resources, pages, query) VALUES (9, 'Long', 1, '[]', '[]', '[]',"
                + " 'SELECT field2_name AS detail_name, resource1 FROM reports_data WHERE 1 = 1 /* WHERE reports_data.date */')");
        // The recursive query counts i from 1 to 10001, one row more than the limit the report is
        // expected to keep.
        sql("INSERT INTO reports_data (report_id, field2_name, resource1) WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 10001)"
                + " SELECT 9, 'row ' || i, i FROM n");
        ReportsActivity longReport = fromMainMenu(main, "9");
        // 10001 rows shrink to 10000, and a toast starting with the limit message is shown.
        assertEquals(10000, longReport.report.rows.size());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(longReport.getString(R.string.LimitSelection)));
    }

    @Test
    public void shareAsHtmlAndPrint() throws Exception {
        ReportsActivity orders = fromMainMenu(startApp(), "ORDERS");
        orders.btnClick(orders.findViewById(R.id.btnEmail));
        Intent chooser = shadowOf(orders).getNextStartedActivity();
        // The email button starts a chooser, which wraps the actual send intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The HTML file is named after the send intent's subject and lies in the app directory.
        String html = new String(java.nio.file.Files.readAllBytes(new java.io.File(AppHelper.getAppDir(),
                send.getStringExtra(Intent.EXTRA_SUBJECT) + ".html").toPath()), java.nio.charset.StandardCharsets.UTF_8);
        // Four non-breaking spaces indent a product line under its client; the ORDERS total of
        // 3592.1 is expected in the app's decimal format.
        assertTrue(html.contains("<TD>Corner Shop Ltd</TD>") && html.contains("<TD>&nbsp;&nbsp;&nbsp;&nbsp;Dark chocolate 90 g</TD>")
                && html.contains(AppUtils.formatDecimal(3592.1, 2)));
        orders.btnClick(orders.findViewById(R.id.btnPrint));
        // The print path loads its HTML into a static WebView field, read here by reflection.
        android.webkit.WebView printView = org.robolectric.util.ReflectionHelpers.getStaticField(AppUtils.class, "printView");
        assertTrue(shadowOf(printView).getLastLoadDataWithBaseURL().data.contains("<TD>Blue Cup Cafe</TD>"));
        // Simulates the page finishing loading, so the code waiting on that callback runs.
        shadowOf(printView).performSuccessfulPageLoadClientCallbacks();
    }

    @Test
    public void tapOpensTheCardOrTheDocumentOfTheLine() throws Exception {
        MainActivity main = startApp();
        ReportsActivity orders = fromMainMenu(main, "ORDERS");
        ListView list = orders.findViewById(R.id.lvItems);
        // Row 0 is a client group row and opens that client's card; row 1 is a product line and
        // opens the picture screen.
        list.performItemClick(null, 0, 0);
        Intent card = shadowOf(orders).getNextStartedActivity();
        assertEquals(ClientActivity.class.getName() + " " + BLUE_CUP, card.getComponent().getClassName() + " " + card.getStringExtra("AT.Item"));
        list.performItemClick(null, 1, 1);
        assertEquals(PictureActivity.class.getName(), shadowOf(orders).getNextStartedActivity().getComponent().getClassName());
        ReportsActivity payments = fromMainMenu(main, "PAYMENT");
        ((ListView) payments.findViewById(R.id.lvItems)).performItemClick(null, 1, 1);
        Document.DocumentProperties document = (Document.DocumentProperties) shadowOf(payments).getNextStartedActivity()
                .getSerializableExtra("AT.DocumentProperties");
        assertEquals(Document.DocumentType.CASH + " " + CASH, document.type + " " + document.uuid);
    }

    @Test
    public void longPressOnACalculationsLineMakesACashDocument() throws Exception {
        MainActivity main = startApp();
        insertKnownData();
        ReportsActivity calculations = fromMainMenu(main, "Calculations");
        ListView list = calculations.findViewById(R.id.lvItems);
        // Without a measure and layout pass the list creates no child views, and getChildAt would
        // return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        list.showContextMenuForChild(list.getChildAt(0));
        // A group row offers no cash document; a toast asks the user to choose another row
        // instead.
        assertEquals(calculations.getString(R.string.ChooseGroupOfReport), ShadowToast.getTextOfLatestToast());
        list.showContextMenuForChild(list.getChildAt(1));
        answerYes(calculations, "create_sum_document_dialog");
        Document.DocumentProperties cash = (Document.DocumentProperties) shadowOf(calculations).getNextStartedActivity()
                .getSerializableExtra("AT.DocumentProperties");
        // The new cash document is based on the sale whose calculation line was pressed.
        assertEquals("CASH SALE " + SALE, cash.type + " " + cash.baseType + " " + cash.baseUuid);
    }

    @Test
    public void fullScreenScrollButtonsAndRotation() throws Exception {
        MainActivity main = startApp();
        Intent intent = new Intent(main, ReportsActivity.class).putExtra("AT.ReportType", "PRICE_LIST");
        ActivityController<ReportsActivity> controller = Robolectric.buildActivity(ReportsActivity.class, intent).setup();
        ReportsActivity prices = controller.get();
        prices.btnClick(prices.findViewById(R.id.btnRefreshReport));
        prices.btnClick(prices.findViewById(R.id.btnScrollDown));
        // The price list has 13 rows, and the scroll button moves to the last one, at position 12.
        assertEquals(12, ((ListView) prices.findViewById(R.id.lvItems)).getSelectedItemPosition());
        prices.btnClick(prices.findViewById(R.id.btnExpand));
        assertEquals(View.GONE, prices.findViewById(R.id.llReportTools).getVisibility());
        // While full screen, the first back press only brings the tools back; the second back
        // press below finishes the screen.
        prices.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.VISIBLE, prices.findViewById(R.id.llReportTools).getVisibility());
        // after a rotation that went through a parcel, the report keeps its type, columns and rows
        String before = rows(prices.report);
        // The new screen is set up from state that went through a real Parcel, so everything it
        // saves must survive being written and read back.
        ReportsActivity rotated = Robolectric.buildActivity(ReportsActivity.class, intent).setup(parcelled(controller)).get();
        assertEquals(Report.ReportType.PRICE_LIST, rotated.report.type);
        assertEquals(before, rows(rotated.report));
        assertEquals(rotated.getString(R.string.Price), text(rotated, R.id.tvHeadSource1));
        prices.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(prices.isFinishing());
    }

    @Test
    public void reportsFromThePartnerCardAndTheDocumentEditor() throws Exception {
        MainActivity main = startApp();
        insertKnownData();
        // This extra row belongs to another client and document. The expectations below stay the
        // same as without it, so neither the partner's report nor the sale's report takes it in.
        sql("INSERT INTO calculations (level, client, company, document_calc, document, image, sum_final) VALUES (2, ?, ?, 'other', '', 'Other', 5)", BLUE_CUP, COMPANY);
        AppSettings.usePartners = true;
        ClientActivity partner = Robolectric.buildActivity(ClientActivity.class, new Intent(main, ClientActivity.class)
                .putExtra("AT.DirectoryType", "PARTNERS").putExtra("AT.Item", CITY_RETAIL)).setup().get();
        partner.btnClick(partner.findViewById(R.id.btnReports));
        assertEquals("1 Corner Shop Ltd [31.0, 2872.0]", rows(open(choose(partner, "reports_dialog", "ORDERS")).report).split("\n")[0]);
        partner.btnClick(partner.findViewById(R.id.btnReports));
        assertEquals("1 City Retail Group [0.0, 2872.0, 1000.0, 1872.0]\n" + CALCULATION_LINES, rows(open(choose(partner, "reports_dialog", "Calculations")).report));
        AppSettings.usePartners = false;
        // the sale's editor: the calculations of that document, and the chain of documents it belongs to
        Document.openByUuid(main, null, SALE);
        // openByUuid only starts the editor; the test builds the editor from that started intent.
        DocumentActivity editor = Robolectric.buildActivity(DocumentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        editor.btnClick(editor.findViewById(R.id.btnReports));
        assertEquals("1 Corner Shop Ltd [0.0, 2872.0, 1000.0, 1872.0]\n" + CALCULATION_LINES, rows(open(choose(editor, "reports_dialog", "Calculations")).report));
        editor.btnClick(editor.findViewById(R.id.btnDependence));
        Report chain = open(shadowOf(editor).getNextStartedActivity()).report;
        // The dependence chain has three rows, with the sale as the group row at index 1.
        assertEquals(3, chain.rows.size());
        assertEquals(SALE + " " + Report.RowKind.Group, chain.rows.get(1).key + " " + chain.rows.get(1).kind);
    }

    static Bundle parcelled(ActivityController<?> controller) {
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Reading back with the app's class loader lets the values the screen saved be recreated
        // from the parcel.
        Bundle restored = parcel.readBundle(ReportsActivity.class.getClassLoader());
        parcel.recycle();
        return restored;
    }
}
