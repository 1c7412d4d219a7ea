/*
 * Tests what a download from the exchange server writes to the database, for JSON files, for
 * pipe-separated text files and for failed downloads. The helpers come from ExchangeTest: publish
 * puts a set of files on the server and returns the name of the publication, and download starts
 * an import of one scope. Each finished import adds a row to the imports table for its file and
 * scope, and importFile waits for that row. One exchange server serves the files to every test in
 * the class, and the checks are row counts under SQL conditions.
 */
package ua.calvemex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ua.calvemex.sync.ExchangeTest.count;
import static ua.calvemex.sync.ExchangeTest.download;
import static ua.calvemex.sync.ExchangeTest.popupText;
import static ua.calvemex.sync.ExchangeTest.publish;
import static ua.calvemex.sync.ExchangeTest.startApp;
import static ua.calvemex.sync.ExchangeTest.waitFor;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.ExchangeServer;

/** What a download loads from each file kind, in the JSON and the text format, and when it loads nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ImportRulesTest {
    /**
     * Shared by all tests in the class; started once before them and closed after them.
     */
    static ExchangeServer exchange;

    // not an AppTestBase, whose startApp and waitFor would hide the ones imported from ExchangeTest
    @BeforeClass
    public static void startStandIns() throws Exception {
        // StartExample starts its servers first; serve then starts the exchange server under the
        // setting ServerNameHTTP.
        StartExample.startStandIns();
        exchange = StartExample.serve(new ExchangeServer(Files.createTempDirectory("exchange").toFile()), "ServerNameHTTP");
    }

    @AfterClass
    public static void stopStandIns() {
        exchange.close();
        StartExample.stopStandIns();
    }

    /** JSON written with ` for its quotes. */
    private static String json(String text) {
        // Lets the JSON be written without escaped quotes, so a backquote can't appear in the data
        // itself.
        return text.replace('`', '"');
    }

    private static void assertRows(String[][] rows) {
        // Each condition must match exactly one row, and the failure message names the table and
        // the condition.
        for (String[] row : rows)
            assertEquals(row[0] + " WHERE " + row[1], 1, count(row[0], row[1]));
    }

    private static void importFile(MainActivity activity, DataImporter.DownloadScope scope, String file) {
        // After the download, waits for the imports row of this file and scope, then checks that
        // no popup reported an error.
        download(activity, scope);
        waitFor(file, () -> count("imports", "file = '" + file + "' AND type = '" + scope.name() + "'") == 1);
        assertNull(popupText());
    }

    @Test
    public void loadsEachJsonFileKindForEachScopeAndRefusesAFileLoadedBefore() throws Exception {
        MainActivity activity = startApp();
        String file = publish(exchange.folder,
                "rules.json", json("{`RuleEditPrice`:true,`UseClients`:true}"),
                "settings.json", json("{`DeviceName`:`Van 7`,`BaseCurrency`:`cur-1`,`view_order`:[{`page`:`main`,`view`:`btnOrders`,`visible`:true}],"
                        + "`document_dependencies`:[{`document`:`doc_orders`,`childs`:[`doc_sales`]}]}"),
                "companies.json", json("[{`uuid`:`co-1`,`name`:`O'Brien Trade`}]"),
                "stores.json", json("[{`uuid`:`s-1`,`name`:`Main`}]"),
                "pricegroups.json", json("[{`uuid`:`pg-1`,`name`:`Tea`}]"),
                "pricetypes.json", json("[{`uuid`:`pt-1`,`name`:`Wholesale`}]"),
                "currencies.json", json("[{`uuid`:`cur-1`,`name`:`Hryvnia`,`short_name`:`UAH`,`rate`:1}]"),
                "categories.json", json("[{`uuid`:`cat-1`,`table`:`products`,`name`:`Hot`}]"),
                "print_forms.json", json("[{`id`:3,`name`:`Invoice`,`query`:`SELECT 1`,`html`:`<p>x</p>`,`pages`:``}]"),
                "prohibitions.json", json("[{`doc_type`:`doc_orders`,`object_type`:`clients`,`object_uuid`:`c-1`,`description`:`Debt`}]"),
                "agreements.json", json("[{`uuid`:`ag-1`,`company`:`co-1`,`name`:`Terms`,`price_type`:`pt-1`}]"),
                "agreement_pricegroups.json", json("[{`agreement`:`ag-1`,`price_group`:`pg-1`,`price_type`:`pt-1`}]"),
                "properties.json", json("[{`table`:`products`,`id`:`pr-1`,`name`:`Colour`}]"),
                "products.json", json("[{`uuid`:`p-1`,`name`:`Green tea`,`unit`:`u-1`,`vendor_code`:`GT`,`units`:[{`uuid`:`u-1`,`name`:`pcs`,`ratio`:1}],"
                        + "`descriptions`:[{`uuid`:`d-1`,`name`:`Tin`}],`scancodes`:[{`scancode`:`482001`}],`prices`:[{`price_type`:`pt-1`,`price`:10}],"
                        + "`stock`:[{`store`:`s-1`,`quantity`:5}],`properties`:[{`property`:`pr-1`,`value`:`green`}],`categories`:[`cat-1`]}]"),
                "clients.json", json("[{`uuid`:`c-1`,`name`:`Tea House`,`partner`:`pa-1`,`contracts`:[{`uuid`:`k-1`,`name`:`Main`,`is_calculation`:true}],"
                        + "`addresses`:[{`uuid`:`a-1`,`name`:`Back door`}],`recommended_products`:[{`product`:`p-1`,`quantity`:2}],`discounts`:[{`product`:`p-1`,`discount`:5}]}]"),
                "partner_segments.json", json("[{`segment`:`seg-1`,`partner`:`pa-1`,`discount`:3}]"),
                "partners.json", json("[{`uuid`:`pa-1`,`name`:`Tea Group`,`telephone`:`555 ext'2`,`agreements`:[{`uuid`:`ag-2`,`company`:`co-1`,`name`:`Key terms`}],"
                        + "`discounts`:[{`product`:`p-1`,`discount`:1}],`calculations`:[{`company`:`co-1`,`client`:`c-1`,`contract`:`k-1`,`account`:7}]}]"),
                "prices.json", json("[{`price_type`:`pt-1`,`product`:`p-1`,`price`:11}]"),
                "contract_prices.json", json("[{`contract`:`k-1`,`product`:`p-1`,`price`:9}]"),
                "remains.json", json("[{`store`:`s-1`,`product`:`p-1`,`quantity`:4}]"),
                "orders.json", json("[{`uuid`:`o-1`,`code`:`101`,`date`:`20250110093000`,`client`:`c-1`,`products`:[{`product`:`p-1`,`count`:2}]}]"),
                "cash.json", json("[{`uuid`:`ca-1`,`code`:`102`,`date`:`20250110100000`,`client`:`c-1`,`sum`:30,`documents`:[{`table_name`:`doc_orders`,`base`:`o-1`,`sum`:30}]}]"),
                "visitplans.json", json("[{`uuid`:`vp-1`,`code`:`103`,`date`:`20250111080000`,`visits`:[{`client`:`c-1`,`visit_purpose`:`Check`}]}]"),
                "reports.json", json("[{`id`:7,`name`:`Stock`,`query`:`SELECT 1`,`data`:[{`field1`:`p-1`,`field1_name`:`Green tea`,`resource1`:5}]}]"),
                "commit.json", json("[{`document`:`o-1`,`posting`:1}]"),
                "calculations.json", json("[{`document`:``,`company`:`co-1`,`client`:`c-1`,`document_calc`:``,`document_date`:``,`image`:``,"
                        + "`begin_account`:1,`incoming`:2,`expense`:1,`end_account`:2}]"));

        // The PRODUCTS scope loads products only.
        importFile(activity, DataImporter.DownloadScope.PRODUCTS, file);
        assertEquals(1, count("products", "uuid = 'p-1'"));
        assertEquals("clients and documents are not in this scope", 0, count("clients", "") + count("doc_orders", ""));
        // The DOCUMENTS scope adds the order but still no clients.
        importFile(activity, DataImporter.DownloadScope.DOCUMENTS, file);
        assertEquals(1, count("doc_orders", "uuid = 'o-1'"));
        assertEquals("clients are not in this scope", 0, count("clients", ""));

        // coordinates the agent set on the device and sent stay when the centre sends none
        Database.database.execSQL("INSERT INTO clients (uuid, code, name, lat_lng, status) VALUES ('c-1', '', 'Tea House', '50.45,30.52', ?)",
                new Object[]{AppUtils.exportStatusToInt(MyApplication.ClientStatus.ExportedToCenter)});
        // ALL loads every file kind. Names with apostrophes are matched with doubled quotes, which
        // shows they were stored with the apostrophe intact.
        importFile(activity, DataImporter.DownloadScope.ALL, file);
        assertRows(new String[][]{
                {"clients", "uuid = 'c-1' AND lat_lng = '50.45,30.52'"},
                {"companies", "name = 'O''Brien Trade'"}, {"stores", "uuid = 's-1'"}, {"pricegroups", "uuid = 'pg-1'"},
                {"pricetypes", "uuid = 'pt-1'"}, {"currencies", "short_name = 'UAH'"}, {"categories", "uuid = 'cat-1'"},
                {"print_forms", "_id = 3"}, {"prohibitions", "object_uuid = 'c-1'"}, {"agreements", "uuid = 'ag-1' AND partner = ''"},
                {"agreement_pricegroups", "agreement = 'ag-1'"}, {"properties", "property_id = 'pr-1'"},
                {"products", "uuid = 'p-1' AND article = 'GT'"}, {"units", "uuid = 'u-1'"}, {"descriptions", "uuid = 'd-1'"},
                {"scancodes", "scancode = '482001' AND item = 'p-1'"}, {"prices", "product = 'p-1' AND price = 11"},
                {"prices_cut", "product = 'p-1' AND price = 11"}, {"remains", "product = 'p-1' AND quantity = 4"},
                {"property_values", "object = 'p-1' AND value = 'green'"}, {"category_values", "object = 'p-1'"},
                {"clients", "uuid = 'c-1'"}, {"contracts", "uuid = 'k-1' AND is_calculation = 1"}, {"addresses", "uuid = 'a-1'"},
                {"recommended_products", "client = 'c-1'"}, {"client_discounts", "client = 'c-1'"},
                {"partner_segments", "segment = 'seg-1'"}, {"partners", "telephone = '555 ext''2'"}, {"agreements", "uuid = 'ag-2' AND partner = 'pa-1'"},
                {"partner_discounts", "partner = 'pa-1'"}, {"partner_calculations", "partner = 'pa-1'"}, {"contract_prices", "contract = 'k-1'"},
                {"doc_orders", "uuid = 'o-1' AND posting = 1"}, {"doc_orders_lines", "document = 'o-1'"}, {"doc_cash_lines", "document = 'ca-1' AND base = 'o-1'"},
                {"doc_visitplans_lines", "document = 'vp-1'"}, {"reports", "_id = 7"}, {"reports_data", "report_id = 7"},
                {"commited", "uuid = 'o-1'"}, {"calculations", "client = 'c-1'"}, {"view_order", "view = 'btnOrders'"},
                {"document_dependencies", "child_document = 'doc_sales'"},
        });
        // rules.json goes both to preferences and to database settings (UseClients true is stored
        // as "1"); settings.json goes to preferences.
        assertTrue(AppSettings.getBooleanPref("RuleEditPrice", false));
        assertEquals("1", AppSettings.getDbSetting("UseClients", ""));
        assertEquals("Van 7", AppSettings.getStringPref("DeviceName", ""));
        // The BaseCurrency from settings.json survives the reload of the settings.
        assertEquals("the base currency is kept after the settings reload", "cur-1", AppSettings.baseCurrency);

        // The same publication was already loaded under three scopes. The CLIENTS download is
        // refused with NoRecentDataForImport, and the count staying at 3 shows it added no row.
        download(activity, DataImporter.DownloadScope.CLIENTS);
        waitFor("the refusal", () -> popupText() != null);
        assertEquals(activity.getString(R.string.NoRecentDataForImport), popupText());
        assertEquals(3, count("imports", "file = '" + file + "'"));
    }

    @Test
    public void loadsEachTextFileKind() throws Exception {
        MainActivity activity = startApp();
        // Text files hold one record per line with pipe-separated fields; adjacent pipes keep an
        // empty field in its place.
        String file = publish(exchange.folder,
                "rules.txt", "RuleEditPrice=1\nUseClients=1",
                "settings.txt", "OfferStartingGPS=1",
                "companies.txt", "co-2|O'Neil Foods",
                "stores.txt", "s-2|0||Bob's shop",
                "pricetypes.txt", "pt-2|Bob's prices",
                "goods.txt", "p-2|8|0||Earl's tea|ET|u-2|7|pg-1",
                "units.txt", "u-2|p-2|Bob's box|12",
                "descriptions.txt", "d-2|p-2|Earl's tin|3",
                "scancodes.txt", "482002|p-2|u-2|",
                "clients.txt", "c-2|C2|0||Bob's Shop|Bob's Street 1|555-2|pa-2|100",
                "contracts.txt", "k-2|K2|co-2|c-2|0|1|Main|pt-2|0|0|cur-2|1\nk-3|K3|co-2|c-2|0|0|Spare|pt-2|0|0",
                "addresses.txt", "c-2|a-2|Bob's back door",
                "property_names.txt", "clients|pr-2|Bob's size",
                "properties.txt", "pr-2|c-2|Bob's value",
                "prices.txt", "pt-2|p-2||15",
                "remains.txt", "s-2|p-2||6",
                "recommended_products.txt", "c-2|p-2||1",
                "orders.txt", "[HEAD]\no-2|201|20250110093000||co-2|c-2|k-2|30|Bob's order|a-2|20250111000000|s-2\n[ROWS]\np-2||2|u-2|15|0|30|0",
                "cash.txt", "ca-2|202|20250110100000|o-2|co-2|c-2|k-2|30|Paid|||",
                "commit.txt", "o-2|1");

        // One ALL import loads every text file kind.
        importFile(activity, DataImporter.DownloadScope.ALL, file);
        // The k-3 line has two fields fewer than k-2, and its currency ends up empty. The order's
        // 20250110093000 is stored as 2025-01-10 09:30:00, taken from the [HEAD] section, with its
        // lines from [ROWS].
        assertRows(new String[][]{
                {"companies", "name = 'O''Neil Foods'"}, {"stores", "name = 'Bob''s shop'"}, {"pricetypes", "name = 'Bob''s prices'"},
                {"products", "name = 'Earl''s tea' AND article = 'ET' AND price_group = 'pg-1'"}, {"units", "name = 'Bob''s box'"},
                {"descriptions", "name = 'Earl''s tin'"}, {"scancodes", "scancode = '482002' AND table_name = 'products'"},
                {"clients", "name = 'Bob''s Shop' AND address = 'Bob''s Street 1'"}, {"contracts", "uuid = 'k-2' AND is_calculation = 1"},
                {"contracts", "uuid = 'k-3' AND currency = ''"},
                {"addresses", "name = 'Bob''s back door'"}, {"properties", "property_name = 'Bob''s size'"},
                {"property_values", "value = 'Bob''s value'"}, {"prices", "product = 'p-2' AND price = 15"},
                {"remains", "product = 'p-2' AND quantity = 6"}, {"recommended_products", "client = 'c-2'"},
                {"doc_orders", "uuid = 'o-2' AND comment = 'Bob''s order' AND date = '2025-01-10 09:30:00'"},
                {"doc_orders_lines", "document = 'o-2' AND count = 2"}, {"doc_cash_lines", "document = 'ca-2' AND base = 'o-2'"},
                {"commited", "uuid = 'o-2'"},
        });
        assertTrue(AppSettings.getBooleanPref("RuleEditPrice", false));
        assertTrue(AppSettings.getBooleanPref("OfferStartingGPS", false));
        // After a text import, JsonMode is off.
        assertFalse(AppSettings.getBooleanPref("JsonMode", true));
    }

    @Test
    public void aFailedDownloadRollsBackAndSaysWhy() throws Exception {
        MainActivity activity = startApp();
        // a short line in a reference file
        String file = publish(exchange.folder, "companies.txt", "co-3|Tea Trade", "stores.txt", "s-3|0");
        download(activity, DataImporter.DownloadScope.ALL);
        waitFor("the error", () -> popupText() != null);
        assertTrue(popupText(), popupText().startsWith(activity.getString(R.string.ErrorTextParsing)));
        // Nothing of the publication is kept: companies.txt was valid, yet co-3 is rolled back
        // with the rest, and no imports row is written.
        assertEquals(0, count("companies", "uuid = 'co-3'") + count("imports", "file = '" + file + "'"));

        // JSON that cannot be read
        ShadowDialog.getLatestDialog().dismiss();
        // clients.json breaks off inside an object, and the parser's "End of input" message
        // reaches the popup.
        file = publish(exchange.folder, "companies.json", "[{\"uuid\":\"co-4\",\"name\":\"Leaf\"}]", "clients.json", "[{\"uuid\": \"c-4\",");
        download(activity, DataImporter.DownloadScope.ALL);
        // The lambda below needs an effectively final copy of file.
        String failed = file;
        waitFor("the error", () -> popupText() != null);
        assertTrue(popupText(), popupText().contains("End of input"));
        assertEquals(0, count("companies", "uuid = 'co-4'") + count("imports", "file = '" + failed + "'"));
        ShadowDialog.getLatestDialog().dismiss();

        // a server that answers with an error
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers HEAD with 200 and no body, since a length of -1 means no body, and any other
        // request with 503 and a text body.
        broken.createContext("/", ex -> {
            byte[] body = "Service unavailable".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders("HEAD".equals(ex.getRequestMethod()) ? 200 : 503, "HEAD".equals(ex.getRequestMethod()) ? -1 : body.length);
            if (!"HEAD".equals(ex.getRequestMethod())) ex.getResponseBody().write(body);
            ex.close();
        });
        broken.start();
        try {
            // Points the exchange setting to this server on its freely chosen port; load rereads
            // the setting.
            AppSettings.putString2("ServerNameHTTP", "http://127.0.0.1:" + broken.getAddress().getPort());
            AppSettings.ExchangeSettings.load();
            download(activity, DataImporter.DownloadScope.ALL);
            waitFor("the error", () -> popupText() != null);
            // The popup shows both the status code and the body text.
            assertTrue(popupText(), popupText().contains("503") && popupText().contains("Service unavailable"));
        } finally {
            // Stops the server even when an assertion above fails.
            broken.stop(0);
        }
    }
}
