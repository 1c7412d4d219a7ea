/*
 * Robolectric tests that drive the filter editor from each screen that opens it, and then check
 * the SQL and storage behind it. Before each test the main screen is started. A test opens a host
 * screen, taps its filter button and builds the FilterActivity from the intent the host recorded.
 * It edits the views, presses OK or Cancel and hands the result back through answer. It then
 * checks the host's list, its icon or the ReportFilter kept in the FilterCache singleton under the
 * intent's AT.FilterKey extra. The last two tests call ReportFilter directly: they turn a query's
 * comment blocks into WHERE clauses run through count, and they save and load filters through the
 * filters table.
 */
package ua.calvemex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.calvemex.sync.DirectoryTest.click;
import static ua.calvemex.sync.DirectoryTest.directory;
import static ua.calvemex.sync.DirectoryTest.names;
import static ua.calvemex.sync.DirectoryTest.reload;
import static ua.calvemex.sync.DirectoryTest.row;
import static ua.calvemex.sync.DirectoryTest.withTag;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.base.FilterCache;

/** The filter editor as the directory, the reports and the map open it; the SQL from the query's blocks; saved filters. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class FilterTest extends AppTestBase {
    /**
     * Set anew before every test, so no test sees a main screen left over from another.
     */
    MainActivity main;

    @Before
    public void startTheApp() throws Exception {
        // Every test starts from the main screen that DirectoryTest.startMain returns, and reaches
        // the other screens through its buttons.
        main = DirectoryTest.startMain();
    }

    /** Taps the host's filter button and starts the filter screen it asks for. */
    static ActivityController<FilterActivity> openFilter(Activity host) {
        // In Robolectric the click only records the started intent on the host's shadow, and
        // nothing runs yet; next builds the FilterActivity from that intent and returns its
        // controller, and callers take the activity with get().
        click(host, R.id.btnFilter);
        return next(host, FilterActivity.class);
    }

    /** Hands the filter screen's answer back to its host. */
    static void answer(Activity host, FilterActivity filter) {
        // The filter must already have called finish, through OK, Cancel or the save dialog;
        // otherwise there is no result to hand over and the test fails here.
        assertTrue(filter.isFinishing());
        // The filter's own launch intent lets Robolectric find the request the host started it
        // with, so the host's result handler receives the filter's code and data as if the screen
        // had closed.
        shadowOf(host).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
    }

    static int imageOf(Activity activity, int id) {
        // Gives the drawable resource the button's image was made from, so a test can tell the
        // plain filter icon from the filter_set one.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Product directory: a name filter, Cancel, whole-word article matching, and a saved filter
     * that outlives the activity.
     */
    @Test
    public void theDirectoryFilterNarrowsTheListIsCancelledOrSavedForTheNextVisit() throws Exception {
        main.btnClick(main.findViewById(R.id.btnProducts));
        // The controller is kept because the later pause and resume calls are what make the
        // directory pick up each answer.
        ActivityController<DirectoryActivity> controller = Robolectric.buildActivity(DirectoryActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        DirectoryActivity products = controller.get();
        // The adapter is set outside the test's thread, so the test waits for it for up to 5000
        // ms.
        waitFor(() -> products.adapter != null, 5000);
        // Before any filter is set, the button shows the plain filter icon.
        assertEquals(R.drawable.filter, imageOf(products, R.id.btnFilter));

        FilterActivity filter = openFilter(products).get();
        // For products the article row and the existing-products flag are shown, and the telephone
        // row is hidden.
        assertEquals(android.view.View.VISIBLE, filter.findViewById(R.id.trArticle).getVisibility());
        assertEquals(android.view.View.GONE, filter.findViewById(R.id.trTelephone).getVisibility());
        assertEquals(android.view.View.VISIBLE, filter.findViewById(R.id.chkExistingProductsOnly).getVisibility());
        type(filter, R.id.tvName, "tea");
        click(filter, R.id.btnOk);
        answer(products, filter);
        // The pause and resume are handed to reload as the action to run; the list names are only
        // read after it returns.
        reload(products, () -> controller.pause().resume());
        // a name searches the whole directory, outside the open folder
        assertEquals(List.of("Black tea 100 g", "Green tea 100 g"), names(products));
        // Once a condition is set, the button switches to the filter_set icon.
        assertEquals(R.drawable.filter_set, imageOf(products, R.id.btnFilter));

        // cancel keeps the filter as it was
        filter = openFilter(products).get();
        // Reopening shows the last accepted name, so the editor starts from the current filter and
        // not from an empty one.
        assertEquals("tea", ((TextView) filter.findViewById(R.id.tvName)).getText().toString());
        type(filter, R.id.tvName, "coffee");
        click(filter, R.id.btnCancel);
        answer(products, filter);
        // There is no reload here because the list must stay the same after Cancel.
        controller.pause().resume();
        assertEquals(List.of("Black tea 100 g", "Green tea 100 g"), names(products));

        // whole words match the whole article
        filter = openFilter(products).get();
        // The name is emptied so that only the article condition is left.
        type(filter, R.id.tvName, "");
        type(filter, R.id.tvArticle, "T-100");
        ((CheckBox) filter.findViewById(R.id.chkWholeWords)).performClick();
        click(filter, R.id.btnOk);
        answer(products, filter);
        reload(products, () -> controller.pause().resume());
        // With whole words on, this article text matches no product, so the list is empty.
        assertEquals(List.of(), names(products));
        // saved, the filter is there at the next visit
        filter = openFilter(products).get();
        // The checkbox comes back checked, which shows the whole-word flag was kept with the
        // filter.
        assertTrue(((CheckBox) filter.findViewById(R.id.chkWholeWords)).isChecked());
        type(filter, R.id.tvArticle, "GT-100");
        click(filter, R.id.btnSaveFilter);
        // The save button shows a dialog fragment; pending transactions must run before
        // findFragmentByTag can see it.
        filter.getSupportFragmentManager().executePendingTransactions();
        ((androidx.appcompat.app.AlertDialog) ((androidx.fragment.app.DialogFragment) filter.getSupportFragmentManager()
                .findFragmentByTag("save_filter_dialog")).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the dialog's button, so the filter has
        // finished before answer checks isFinishing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        answer(products, filter);
        reload(products, () -> controller.pause().resume());
        assertEquals(List.of("Green tea 100 g"), names(products));
        // Saving writes exactly one row to the filters table, under the DIRECTORY.PRODUCTS key.
        assertEquals(1, Database.queryLong("COUNT(*)", "filters", "filter = 'DIRECTORY.PRODUCTS'"));
        products.getOnBackPressedDispatcher().onBackPressed();
        // The activity is destroyed so that the next visit builds a new directory, which can only
        // get the filter from what was saved.
        controller.pause().stop().destroy();

        main.btnClick(main.findViewById(R.id.btnProducts));
        // The new directory opens already narrowed to the saved article's single product.
        assertEquals(List.of("Green tea 100 g"), names(directory(main)));
    }

    /**
     * When the cache has lost the filter, OK must store the edited one under the key the editor
     * was started with.
     */
    @Test
    public void aFilterMissingFromTheCacheIsPutThereWithItsEdits() throws Exception {
        main.btnClick(main.findViewById(R.id.btnProducts));
        DirectoryActivity products = directory(main);
        // the cache holds ten filters, and none once the process has been restarted
        FilterCache.getInstance().clearFilters();
        FilterActivity filter = openFilter(products).get();
        ((CheckBox) filter.findViewById(R.id.chkWholeWords)).performClick();
        click(filter, R.id.btnOk);
        // The key comes from the AT.FilterKey extra of the editor's intent, and the flag read back
        // shows the edit reached the cache.
        assertTrue(FilterCache.getInstance().getFilter(filter.getIntent().getStringExtra("AT.FilterKey")).wholeWords);
    }

    /**
     * Clients directory: telephone and code searches, first across the whole directory and then
     * inside the open folder.
     */
    @Test
    public void theClientsFilterSearchesTelephoneAndCodeInTheWholeDirectoryOrInTheOpenFolder() throws Exception {
        main.btnClick(main.findViewById(R.id.btnClients));
        ActivityController<DirectoryActivity> controller = Robolectric.buildActivity(DirectoryActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        DirectoryActivity clients = controller.get();
        waitFor(() -> clients.adapter != null, 5000);
        // Opening the folder row changes the list, so reload waits until the folder's contents are
        // shown.
        reload(clients, () -> row(clients, "Cafes").performClick());

        FilterActivity filter = openFilter(clients).get();
        // The article row is hidden for clients.
        assertEquals(android.view.View.GONE, filter.findViewById(R.id.trArticle).getVisibility());
        type(filter, R.id.tvTelephone, "0102");
        click(filter, R.id.btnOk);
        answer(clients, filter);
        reload(clients, () -> controller.pause().resume());
        // Only one client's telephone contains these digits.
        assertEquals(List.of("Green Market LLC"), names(clients));

        filter = openFilter(clients).get();
        type(filter, R.id.tvTelephone, "");
        type(filter, R.id.tvCode, "2");
        click(filter, R.id.btnOk);
        answer(clients, filter);
        reload(clients, () -> controller.pause().resume());
        // Without the hierarchy flag the code search covers the whole directory, so the result
        // includes the folder row itself as well as clients.
        assertEquals(List.of("Blue Cup Cafe", "Cafes", "Green Market LLC", "Morning Bakery"), names(clients));
        // searching in the hierarchy keeps to the open folder
        filter = openFilter(clients).get();
        ((CheckBox) filter.findViewById(R.id.chkOnHierarchy)).performClick();
        // With the hierarchy flag on, the same code keeps to the open folder, so the folder row
        // and any match outside it drop out.
        click(filter, R.id.btnOk);
        answer(clients, filter);
        reload(clients, () -> controller.pause().resume());
        assertEquals(List.of("Blue Cup Cafe", "Morning Bakery"), names(clients));
    }

    /** Picks the day in the date picker the button opens. */
    static void pickDate(FilterActivity filter, int buttonId, int year, int month, int day) {
        click(filter, buttonId);
        // The button shows the picker through a fragment, and it must be attached before
        // ShadowDialog.getLatestDialog can return it.
        filter.getSupportFragmentManager().executePendingTransactions();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from zero as in Calendar, so index 4 is shown as month 05.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's listener posts work, and idling the looper lets it update the
        // button text before the caller reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Sales report: company, client folder, product, store, swapped dates and a flag, then
     * clearing each back to unset.
     */
    @Test
    public void aReportsFilterChoosesCompanyClientFolderProductStoreDatesAndClears() throws Exception {
        main.btnClick(main.findViewById(R.id.btnReports));
        // The sales report is picked by its title in the dialog that the reports button shows.
        DirectoryTest.choose(main, "reports_dialog", Report.ReportType.SALES.getTitle(0, false));
        ReportsActivity reports = next(main, ReportsActivity.class).get();
        FilterActivity filter = openFilter(reports).get();
        // Reports have no text search, but they do show the current-device documents flag.
        assertEquals(android.view.View.GONE, filter.findViewById(R.id.llSearchByText).getVisibility());
        assertEquals(android.view.View.VISIBLE, filter.findViewById(R.id.chkCurrentPdaDocumentsOnly).getVisibility());

        // DirectoryTest.pick goes through the chooser tagged choose_company and selects the named
        // row.
        DirectoryTest.pick(filter, withTag(filter, "choose_company"), "Bright Foods Trading Ltd");
        assertEquals("Bright Foods Trading Ltd", text(filter, R.id.btnChooseCompany));
        // a folder may be chosen here, by a long press
        withTag(filter, "choose_client").performClick();
        // The client chooser starts a directory screen; the test builds it from this intent and
        // later returns its result by hand.
        Intent clientPicker = shadowOf(filter).getNextStartedActivity();
        DirectoryActivity clients = directory(clientPicker);
        // A long press on a folder selects the folder itself and closes the picker, where a short
        // press would open the folder.
        row(clients, "Cafes").performLongClick();
        assertTrue(clients.isFinishing());
        shadowOf(filter).receiveResult(clientPicker, Activity.RESULT_OK, shadowOf(clients).getResultIntent());
        assertEquals("Cafes", text(filter, R.id.btnChooseClient));
        // The product is reached by opening its folder first and then choosing the item.
        DirectoryTest.pick(filter, withTag(filter, "choose_product"), "Drinks", "Green tea 100 g");
        assertEquals("Green tea 100 g", text(filter, R.id.btnChooseProduct));
        DirectoryTest.pick(filter, withTag(filter, "choose_store"), "Main warehouse");

        // dates come from the picker; an end before the begin swaps them
        pickDate(filter, R.id.btnChooseDateBegin, 2026, 4, 20);
        // The end day 10 is earlier than the begin day 20, so the editor swaps them: begin shows
        // day 10 and end shows day 20.
        pickDate(filter, R.id.btnChooseDateEnd, 2026, 4, 10);
        assertEquals("10.05.2026", text(filter, R.id.btnChooseDateBegin));
        assertEquals("20.05.2026", text(filter, R.id.btnChooseDateEnd));
        ((CheckBox) filter.findViewById(R.id.chkCurrentPdaDocumentsOnly)).performClick();

        // the clear buttons empty a chooser and show its hint again
        withTag(filter, "clear_PRODUCT").performClick();
        // A cleared chooser shows empty text, and the button's hint shows the ProductOrGroup
        // string again.
        assertEquals("", text(filter, R.id.btnChooseProduct));
        assertEquals(filter.getString(R.string.ProductOrGroup), ((Button) filter.findViewById(R.id.btnChooseProduct)).getHint().toString());
        click(filter, R.id.btnOk);

        // The accepted filter is read from the cache under the key the editor returned in its
        // result intent.
        ReportFilter state = FilterCache.getInstance().getFilter(shadowOf(filter).getResultIntent().getStringExtra("AT.FilterKey"));
        // The client value holds the id of the chosen folder, the same id SALES_QUERY_CLIENTS
        // names.
        assertEquals("b469c037-6d5d-4388-83a5-080fef0d596a", state.getStringValue(FilterValue.FilterType.CLIENT));
        assertEquals("2ea0778c-d920-4ad6-8a1b-c79052dccece", state.getStringValue(FilterValue.FilterType.STORE));
        // getDbDate includes the time, so only its first ten characters, the day, are compared.
        assertEquals("2026-05-10", state.dateBegin.getDbDate().substring(0, 10));
        assertEquals("2026-05-20", state.dateEnd.getDbDate().substring(0, 10));
        assertTrue(state.currentDeviceDocumentsOnly);
        // Handing the result back lets the reports screen take the filter before the editor is
        // opened again.
        answer(reports, filter);

        // once all is cleared the filter no longer counts as set
        filter = openFilter(reports).get();
        // The product chooser was cleared already, so clearing these five leaves no chooser set.
        for (String chooser : new String[]{"COMPANY", "CLIENT", "STORE", "DATE_BEGIN", "DATE_END"})
            withTag(filter, "clear_" + chooser).performClick();
        ((CheckBox) filter.findViewById(R.id.chkCurrentPdaDocumentsOnly)).performClick();
        click(filter, R.id.btnOk);
        // The old state reference now reports itself unfiltered, which shows the editor changes
        // the cached instance in place rather than replacing it.
        assertFalse(state.isFiltered());
    }

    /**
     * Price list report: the price type spinner and the rest and existing-products flags.
     */
    @Test
    public void thePriceListFilterHasThePriceTypeAndTheRestFlags() throws Exception {
        main.btnClick(main.findViewById(R.id.btnReports));
        DirectoryTest.choose(main, "reports_dialog", Report.ReportType.PRICE_LIST.getTitle(0, false));
        ReportsActivity reports = next(main, ReportsActivity.class).get();
        FilterActivity filter = openFilter(reports).get();
        assertEquals(android.view.View.VISIBLE, filter.findViewById(R.id.chkShowRest).getVisibility());
        assertEquals(android.view.View.VISIBLE, filter.findViewById(R.id.chkExistingProductsOnly).getVisibility());
        Spinner priceTypes = filter.findViewById(R.id.spChoosePriceType);
        // The spinner lists three price types from the database.
        assertEquals(3, priceTypes.getCount());
        priceTypes.setSelection(2);
        // The spinner's selection callback is posted, so the looper is idled before the filter
        // reads the choice.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((CheckBox) filter.findViewById(R.id.chkShowRest)).performClick();
        ((CheckBox) filter.findViewById(R.id.chkExistingProductsOnly)).performClick();
        click(filter, R.id.btnOk);
        ReportFilter state = FilterCache.getInstance().getFilter(shadowOf(filter).getResultIntent().getStringExtra("AT.FilterKey"));
        // Spinner items are cursor rows, and the uuid column of row 2 must become the PRICETYPE
        // value.
        android.database.Cursor row = (android.database.Cursor) priceTypes.getItemAtPosition(2);
        assertEquals(AppUtils.getCursorString(row, "uuid"), state.getStringValue(FilterValue.FilterType.PRICETYPE));
        assertTrue(state.showRest && state.existingProductsOnly);
    }

    /**
     * Map history filter: agent, view mode, GPS-only flag and a single day.
     */
    @Test
    public void theMapFilterHasTheDateViewModeGpsOnlyAndTheAgent() throws Exception {
        // Agents appear on the map only with this rule on; the static agent list is cleared and
        // filled with two devices so the spinner's size is known.
        AppSettings.RuleSettings.ruleShowAgentsOnMap = true;
        TrackerManager.agentDevices.clear();
        for (String[] agent : new String[][]{{"AT-AGENT1", "Anna"}, {"AT-AGENT2", "Bohdan"}}) {
            TrackerManager.AgentDevice device = new TrackerManager.AgentDevice();
            device.device = agent[0];
            device.name = agent[1];
            TrackerManager.agentDevices.add(device);
        }
        main.btnClick(main.findViewById(R.id.btnMap));
        MapActivity map = next(main, MapActivity.class).get();
        // Opening history creates the map filter, which is cached under the map activity's class
        // name joined to the default document type by an underscore.
        click(map, R.id.btnHistoryOnMap);
        ReportFilter state = FilterCache.getInstance().getFilter(MapActivity.class.getName() + "_" + Document.defaultType);
        // today's date alone filters nothing
        assertFalse(state.isFiltered());

        // with no Play services the map is never ready to show its tool buttons, so the filter button is called
        map.btnClick(map.findViewById(R.id.btnFilter));
        // The editor is built directly from the map's next started intent, since openFilter's
        // click helper is not used for the map.
        FilterActivity filter = next(map, FilterActivity.class).get();
        assertEquals(android.view.View.VISIBLE, filter.findViewById(R.id.llGps).getVisibility());
        assertTrue(((android.widget.RadioButton) filter.findViewById(R.id.rbAllMarkers)).isChecked());
        Spinner agents = filter.findViewById(R.id.spChooseAgent);
        // The spinner has one entry more than the two agents added above.
        assertEquals(3, agents.getCount());
        // Position 2 selects the second agent, whose device string becomes the AGENT value.
        agents.setSelection(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The visits radio button sets the map view mode to Visits, and all markers is the default
        // it replaces.
        filter.findViewById(R.id.rbVisits).performClick();
        ((CheckBox) filter.findViewById(R.id.chkGpsCoordinatesOnly)).performClick();
        pickDate(filter, R.id.btnChooseDate, 2026, 4, 19);
        assertEquals("19.05.2026", text(filter, R.id.btnChooseDate));
        click(filter, R.id.btnOk);

        assertEquals("Visits", state.getValue(FilterValue.FilterType.VIEW_MODE_MAP));
        assertEquals("AT-AGENT2", state.getValue(FilterValue.FilterType.AGENT));
        assertTrue(state.onlyGpsCoordinates);
        assertEquals("2026-05-19", state.dateMap.getDbDate().substring(0, 10));
        // Once a day other than today, an agent and a mode are set, the map filter counts as set.
        assertTrue(state.isFiltered());
    }

    /**
     * Calculations report: the document chooser stays empty until a sale is chosen in a docs list
     * opened in selection mode.
     */
    @Test
    public void theDocumentChooserShowsItsHintUntilASaleIsChosen() throws Exception {
        main.btnClick(main.findViewById(R.id.btnReports));
        DirectoryTest.choose(main, "reports_dialog", Report.ReportType.Calculations.getTitle(0, false));
        ReportsActivity reports = next(main, ReportsActivity.class).get();
        FilterActivity filter = openFilter(reports).get();
        assertEquals("", text(filter, R.id.btnChooseDocument));
        withTag(filter, "choose_document").performClick();
        Intent intent = shadowOf(filter).getNextStartedActivity();
        assertEquals(DocsActivity.class.getName(), intent.getComponent().getClassName());
        // The chooser asks for sale documents and for selection mode, so a tap returns the
        // document instead of opening it.
        assertEquals("SALE", intent.getStringExtra("AT.DocumentType"));
        assertTrue(intent.getBooleanExtra("AT.IsSelectionMode", false));
        DocsActivity sales = Robolectric.buildActivity(DocsActivity.class, intent).setup().get();
        androidx.recyclerview.widget.RecyclerView list = sales.findViewById(R.id.recycler);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 5000);
        list.measure(0, 0);
        // Robolectric does not lay views out on its own, so the list is measured and laid out at
        // 480 by 2000 to create the child that gets tapped.
        list.layout(0, 0, 480, 2000);
        list.getChildAt(0).performClick();
        assertTrue(sales.isFinishing());
        shadowOf(filter).receiveResult(intent, Activity.RESULT_OK, shadowOf(sales).getResultIntent());
        // The button text doubles as the failure message, so a failed check shows what was
        // displayed instead of the document number.
        assertTrue(text(filter, R.id.btnChooseDocument), text(filter, R.id.btnChooseDocument).contains("000000101"));
    }

    /**
     * The id of the folder picked in the reports test; as a client condition it excludes the demo
     * sale's lines.
     */
    static final String SALES_QUERY_CLIENTS = "b469c037-6d5d-4388-83a5-080fef0d596a";

    /**
     * The sales query's comment blocks declare which conditions the report offers, and
     * appendConditions turns the ones set into SQL.
     */
    @Test
    public void theQuerysConditionBlocksBecomeItsWhereClause() throws Exception {
        String query = main.getString(R.string.ReportQuery_Sales);
        ReportFilter filter = new ReportFilter(Report.ReportType.SALES, 0);
        // Parsing the query registers each condition type its blocks name; PARTNER is not among
        // them.
        filter.addConditionsFrom(query);
        for (FilterValue.FilterType type : new FilterValue.FilterType[]{FilterValue.FilterType.DATE, FilterValue.FilterType.CLIENT,
                FilterValue.FilterType.COMPANY, FilterValue.FilterType.STORE, FilterValue.FilterType.PRODUCT, FilterValue.FilterType.CURRENT_DEVICE_DOCUMENTS_ONLY})
            assertTrue(type.name(), filter.hasCondition(type));
        assertFalse("partners are off", filter.hasCondition(FilterValue.FilterType.PARTNER));
        // nothing set: the blocks go, the SQL runs and finds the demo sale's lines
        String sql = filter.appendConditions(query);
        assertFalse(sql.contains("/*"));
        assertEquals(3, count(sql));

        // a folder, an item, the dates and a flag (sales made in the center), in both halves of the union
        filter.setCondition(FilterValue.FilterType.CLIENT, "2304e0b1-1537-46e9-9f6f-6d1e08edb776");
        filter.setCondition(FilterValue.FilterType.PRODUCT, DirectoryTest.GREEN_TEA);
        // The period is set to Undefined before the explicit begin and end days are given.
        filter.setDatePeriod(MyApplication.DateRange.Undefined);
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.set(2026, 4, 19);
        filter.dateBegin.setCalendar(day);
        filter.dateEnd.setCalendar(day);
        filter.currentDeviceDocumentsOnly = true;
        // Every sale is marked with status 1, so the current-device flag, which adds status <> 1,
        // must filter all of them out.
        Database.executeSql("UPDATE doc_sales SET status = 1");
        sql = filter.appendConditions(query);
        // A folder condition becomes a parent IN test, an item becomes an equality, and one day
        // spans 00:00:00 to 23:59:59.
        assertTrue(sql, sql.contains("WHERE 1 = 1  AND doc_sales.date >= '2026-05-19 00:00:00' AND doc_sales.date <= '2026-05-19 23:59:59'"
                + " AND clients.parent IN ('2304e0b1-1537-46e9-9f6f-6d1e08edb776') AND doc_sales_lines.product = '" + DirectoryTest.GREEN_TEA + "'"
                + " AND doc_sales.status <> 1"));
        // The returns half of the union gets the same date conditions.
        assertTrue(sql.contains("AND doc_returns.date >= '2026-05-19 00:00:00'"));
        assertEquals(0, count(sql));
        filter.currentDeviceDocumentsOnly = false;
        // Without the flag the folder, product and day still find one row.
        assertEquals(1, count(filter.appendConditions(query)));
        filter.setCondition(FilterValue.FilterType.CLIENT, SALES_QUERY_CLIENTS);
        // Switching the client condition to the other folder leaves no rows.
        assertEquals(0, count(filter.appendConditions(query)));

        // with no WHERE before the block it starts one; a JOIN_WHERE block adds to the join; report data keeps to its report
        ReportFilter other = new ReportFilter(Report.ReportType.UNIVERSAL, 12);
        String plain = "SELECT name FROM products /* WHERE products.uuid AS product */";
        other.addConditionsFrom(plain);
        other.setCondition(FilterValue.FilterType.PRODUCT, DirectoryTest.GREEN_TEA);
        // With no WHERE before the block, the block starts one; AS product ties the column to the
        // PRODUCT condition.
        assertEquals("SELECT name FROM products  WHERE products.uuid = '" + DirectoryTest.GREEN_TEA + "'", other.appendConditions(plain));
        other.setCondition(FilterValue.FilterType.PRICETYPE, "1dc64f19-cf8f-4ab7-8637-151ea690c151");
        // A JOIN_WHERE block appends an AND to the join's ON clause, so the LEFT JOIN keeps rows
        // without a price.
        assertEquals("SELECT price FROM products LEFT JOIN prices_cut ON prices_cut.product = products.uuid"
                        + "  AND prices_cut.price_type = '1dc64f19-cf8f-4ab7-8637-151ea690c151'",
                other.appendConditions("SELECT price FROM products LEFT JOIN prices_cut ON prices_cut.product = products.uuid /* JOIN_WHERE prices_cut.price_type AS pricetype */"));
        // A reports_data block with no date set still keeps rows to report 12, the id given to the
        // constructor.
        assertEquals("SELECT field1 FROM reports_data  WHERE reports_data.report_id=12",
                other.appendConditions("SELECT field1 FROM reports_data /* WHERE reports_data.date */"));
    }

    static int count(String sql) {
        // The cursor is closed by try-with-resources after its rows are counted.
        try (android.database.Cursor cursor = Database.rawQuery(sql)) {
            return cursor.getCount();
        }
    }

    /**
     * Round trips a sales filter and a map filter, deletes a cleared one, and drops an unparsable
     * row after a single warning.
     */
    @Test
    public void aSavedFilterIsReadBackAClearedOneDeletedAndAnUnreadableOneDropped() throws Exception {
        ReportFilter saved = new ReportFilter(Report.ReportType.SALES, 0);
        saved.addConditionsFrom(main.getString(R.string.ReportQuery_Sales));
        saved.setCondition(FilterValue.FilterType.CLIENT, "67f5d2f5-0e3a-4198-a809-1182af6c27ae");
        saved.setCondition(FilterValue.FilterType.STORE, "2ea0778c-d920-4ad6-8a1b-c79052dccece");
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.set(2026, 4, 19);
        saved.dateBegin.setCalendar(day);
        saved.currentDeviceDocumentsOnly = true;
        saved.wholeWords = true;
        // The sales filter is saved under the REPORT.SALES key that later checks count.
        saved.save();

        ReportFilter read = new ReportFilter(Report.ReportType.SALES, 0);
        // A new instance with the same report type and id reads back what was saved.
        read.load();
        assertEquals("67f5d2f5-0e3a-4198-a809-1182af6c27ae", read.getStringValue(FilterValue.FilterType.CLIENT));
        assertEquals("2ea0778c-d920-4ad6-8a1b-c79052dccece", read.getStringValue(FilterValue.FilterType.STORE));
        assertEquals("2026-05-19 00:00:00", read.dateBegin.getDbDate());
        // The end date was never set, and it loads as unset instead of taking a default.
        assertTrue(read.dateEnd.isUnset());
        assertTrue(read.currentDeviceDocumentsOnly && read.wholeWords && !read.documentsWithDebtOnly);

        // The map filter is keyed by its source, not by a report type.
        ReportFilter map = new ReportFilter(ReportFilter.FilterSource.GOOGLEMAP);
        map.dateMap.setCalendar(day);
        map.setCondition(FilterValue.FilterType.VIEW_MODE_MAP, "Documents");
        map.setCondition(FilterValue.FilterType.AGENT, "AT-AGENT1");
        map.onlyGpsCoordinates = true;
        map.save();
        ReportFilter mapRead = new ReportFilter(ReportFilter.FilterSource.GOOGLEMAP);
        mapRead.load();
        assertEquals("2026-05-19", mapRead.dateMap.getDbDate().substring(0, 10));
        assertEquals("Documents", mapRead.getValue(FilterValue.FilterType.VIEW_MODE_MAP));
        assertEquals("AT-AGENT1", mapRead.getValue(FilterValue.FilterType.AGENT));
        assertTrue(mapRead.onlyGpsCoordinates);

        // cleared, the saved filter is deleted
        read.setValue(new DocumentRecord(DirectoryState.DirectoryType.CLIENTS));
        // Setting an empty record of a directory type clears that chooser.
        read.setValue(new DocumentRecord(DirectoryState.DirectoryType.STORES));
        read.dateBegin.reset();
        read.currentDeviceDocumentsOnly = false;
        read.wholeWords = false;
        read.save();
        // Once everything is cleared, saving deletes the row instead of storing an empty filter.
        assertEquals(0, Database.queryLong("COUNT(*)", "filters", "filter = 'REPORT.SALES'"));

        // an unreadable row warns once and is gone
        Database.executeSql("INSERT INTO filters (filter, params) VALUES ('REPORT.SALES', 'not json')");
        MyApplication.getAppState().loadFilters();
        new ReportFilter(Report.ReportType.SALES, 0).load();
        // The first load shows the reading-error toast and deletes the bad row.
        assertEquals("Filter reading error", DirectoryTest.latestToast());
        assertEquals(0, Database.queryLong("COUNT(*)", "filters", "filter = 'REPORT.SALES'"));
        // The toast count is reset so that the next check counts only toasts from the second load.
        org.robolectric.shadows.ShadowToast.reset();
        new ReportFilter(Report.ReportType.SALES, 0).load();
        // With the row gone, a second load finds nothing and shows no warning.
        assertEquals(0, org.robolectric.shadows.ShadowToast.shownToastCount());
    }
}
