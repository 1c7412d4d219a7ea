/*
 * Checks what one upload archive holds for a fixed set of records. JSON is the default; the text
 * format is expected when ExchangeVersion is "srv-5.1". It also checks which rows end up marked
 * ExportedToCenter, and that a cancelled or unreachable upload marks nothing. The helpers come
 * from ExchangeTest through static imports. The class's own HTTP exchange server is served once
 * through StartExample. Each upload first deletes the earlier archives, so the archive read back
 * is the only one in the folder.
 */
package ua.calvemex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ua.calvemex.sync.ExchangeTest.count;
import static ua.calvemex.sync.ExchangeTest.makeOnDevice;
import static ua.calvemex.sync.ExchangeTest.popupText;
import static ua.calvemex.sync.ExchangeTest.setLicence;
import static ua.calvemex.sync.ExchangeTest.startApp;
import static ua.calvemex.sync.ExchangeTest.status;
import static ua.calvemex.sync.ExchangeTest.unzip;
import static ua.calvemex.sync.ExchangeTest.uploads;
import static ua.calvemex.sync.ExchangeTest.waitFor;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import app.base.ProgressDialogFragment;
import stubs.ExchangeServer;

/** Which records an upload writes, in the JSON and the text format, and what it leaves when it does not get through. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ExportTest {
    /**
     * Served under the setting key ServerNameHTTP; its folder receives the _out_ archives.
     */
    static ExchangeServer exchange;
    static final MyApplication.ClientStatus CREATED = MyApplication.ClientStatus.CreatedOnPDA;

    // not an AppTestBase, whose startApp and waitFor would hide the ones imported from ExchangeTest
    @BeforeClass
    public static void startStandIns() throws Exception {
        StartExample.startStandIns();
        // StartExample's setup runs before serve; in stopStandIns the server is closed first and
        // the setup is undone after it, in reverse order.
        exchange = StartExample.serve(new ExchangeServer(Files.createTempDirectory("exchange").toFile()), "ServerNameHTTP");
    }

    @AfterClass
    public static void stopStandIns() {
        exchange.close();
        StartExample.stopStandIns();
    }

    @After
    public void backToDemo() {
        setLicence(false);
        // Clears the item being edited, so the next test does not treat an order as open.
        MyApplication.currentItemId = "";
    }

    /** The records of one upload: made on the device, sent before, made in the centre, being edited, a visit plan and a payment. */
    private static void makeRecords() {
        makeOnDevice("c-1", "o-1");
        makeOnDevice("c-2", "o-2");
        makeOnDevice("c-3", "o-3");
        Database.database.execSQL("UPDATE clients SET status = ? WHERE uuid = 'c-2'", new Object[]{status(MyApplication.ClientStatus.ExportedToCenter)});
        Database.database.execSQL("UPDATE clients SET status = ? WHERE uuid = 'c-3'", new Object[]{status(MyApplication.ClientStatus.CreatedInCenter)});
        Database.database.execSQL("UPDATE contracts SET status = ? WHERE client = 'c-3'", new Object[]{status(MyApplication.ClientStatus.CreatedInCenter)});
        Database.database.execSQL("UPDATE doc_orders SET status = ? WHERE uuid = 'o-2'", new Object[]{status(MyApplication.ClientStatus.CreatedInCenter)});
        MyApplication.currentItemId = "o-3";
        Database.database.execSQL("INSERT INTO doc_visitplans (uuid, code, date, status) VALUES ('vp-1', '5', ?, ?)",
                new Object[]{AppUtils.nowSqlFormatted(false), status(CREATED)});
        Database.database.execSQL("INSERT INTO doc_visitplans_lines (document, client, visit_outcome, is_executed, visit_date) VALUES ('vp-1', 'c-1', 'Ordered', 1, ?)",
                new Object[]{AppUtils.nowSqlFormatted(false)});
        Database.database.execSQL("INSERT INTO doc_cash (uuid, code, date, client, base, sum, status) VALUES ('ca-1', '6', ?, 'c-1', 'o-1', 30, ?)",
                new Object[]{AppUtils.nowSqlFormatted(false), status(CREATED)});
        // A line with an empty base and a sum of 0; the JSON check expects it to leave as base o-1
        // with sum 30.
        Database.database.execSQL("INSERT INTO doc_cash_lines (document, base, sum) VALUES ('ca-1', '', 0)");
    }

    private static Map<String, String> upload(MainActivity activity) throws Exception {
        uploads(exchange.folder).forEach(File::delete); // an upload in the same second as the one before takes its name
        activity.btnClick(activity.findViewById(R.id.btnDataUpload));
        // The wait ends once an archive exists and the executor is idle.
        waitFor("the upload", () -> !uploads(exchange.folder).isEmpty());
        // After the delete, index 0 is the archive of this upload.
        return unzip(uploads(exchange.folder).get(0));
    }

    @Test
    public void writesTheRecordsMadeOnTheDeviceAsJsonAndMarksThemExported() throws Exception {
        MainActivity activity = startApp();
        setLicence(true);
        makeRecords();

        Map<String, String> sent = upload(activity);
        String clients = sent.get("clients.json"), orders = sent.get("orders.json");
        // The asserts expect c-2, though already ExportedToCenter, to be sent, and c-3 to be left
        // out.
        assertTrue(clients, clients.contains("\"c-1\"") && clients.contains("\"c-2\"") && !clients.contains("\"c-3\""));
        assertTrue(orders, orders.contains("\"o-1\"") && !orders.contains("\"o-2\"") && !orders.contains("\"o-3\""));
        assertTrue(sent.get("visitplans.json"), sent.get("visitplans.json").contains("\"visit_outcome\": \"Ordered\""));
        // All whitespace is removed, so the match does not depend on how the JSON is indented.
        String cash = sent.get("cash.json").replaceAll("\\s", "");
        assertTrue("a line without base and sum takes the head's", cash.contains("\"documents\":[{\"base\":\"o-1\",\"sum\":30}]"));
        assertFalse("contracts travel inside their clients", sent.containsKey("contracts.txt"));
        assertTrue(sent.get("info.json"), sent.get("info.json").contains("\"count\": 6"));

        int exported = status(MyApplication.ClientStatus.ExportedToCenter);
        assertEquals(1, count("doc_orders", "uuid = 'o-1' AND is_protected = 1 AND status = " + exported));
        assertEquals(1, count("doc_cash", "uuid = 'ca-1' AND status = " + exported));
        assertEquals("the order being edited waits", 1, count("doc_orders", "uuid = 'o-3' AND status = " + status(CREATED)));
        assertEquals("visit plans are never marked", 1, count("doc_visitplans", "uuid = 'vp-1' AND status = " + status(CREATED)));
        assertEquals(1, count("clients", "uuid = 'c-1' AND status = " + exported));
        assertEquals(1, count("contracts", "client = 'c-1' AND status = " + exported));
    }

    @Test
    public void writesTheTextFormatForAnOlderExchange() throws Exception {
        MainActivity activity = startApp();
        setLicence(true);
        // With this ExchangeVersion the test expects .txt entries in place of the JSON ones.
        AppSettings.putString2("ExchangeVersion", "srv-5.1");
        makeRecords();

        Map<String, String> sent = upload(activity);
        // An exact match: two lines joined by \n with no trailing newline, one pipe-separated
        // record per client.
        assertEquals("c-1||Client c-1|Market St 1|\nc-2||Client c-2|Market St 1|", sent.get("clients.txt"));
        assertTrue(sent.get("contracts.txt"), sent.get("contracts.txt").startsWith("k-c-1|co-1|c-1|0|0|Main||0.0"));
        String orders = sent.get("orders.txt");
        // Head and rows sections of o-1; o-3, being edited, must not appear.
        assertTrue(orders, orders.startsWith("[HEAD]\no-1|") && orders.endsWith("[ROWS]\np-1||3.0|u-1|10.0|0.0|0") && !orders.contains("o-3"));
        assertTrue(sent.get("cash.txt"), sent.get("cash.txt").startsWith("ca-1|") && sent.get("cash.txt").contains("|o-1|c-1|"));
        assertTrue(sent.get("info.txt"), sent.get("info.txt").endsWith("count=6"));
        assertFalse("visit plans go only in JSON", sent.containsKey("visitplans.json") || sent.containsKey("visitplans.txt"));
        assertEquals(1, count("doc_orders", "uuid = 'o-1' AND status = " + status(MyApplication.ClientStatus.ExportedToCenter)));
    }

    @Test
    public void aCancelledOrFailedUploadMarksNothing() throws Exception {
        MainActivity activity = startApp();
        setLicence(true);
        makeOnDevice("c-1", "o-1");
        int before = uploads(exchange.folder).size();
        ShadowToast.reset();

        // the upload waits at its first database step while the test holds the database
        Database.database.beginTransaction();
        try {
            activity.btnClick(activity.findViewById(R.id.btnDataUpload));
            waitFor("the progress", () -> activity.getSupportFragmentManager().findFragmentByTag("progress") != null, false);
            ProgressDialogFragment progress = (ProgressDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("progress");
            ((AlertDialog) progress.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        } finally {
            Database.database.endTransaction();
        }
        // An always-true condition waits only for the executor to drain.
        waitFor("the cancelled upload", () -> true);
        assertEquals("a cancelled upload reports nothing", 0, ShadowToast.shownToastCount());
        assertNull(popupText());

        // An address where the connection fails, which the assertion below expects to be reported
        // with NotConnectHttp.
        AppSettings.putString2("ServerNameHTTP", "http://127.0.0.1:9");
        AppSettings.ExchangeSettings.load();
        activity.btnClick(activity.findViewById(R.id.btnDataUpload));
        waitFor("the error", () -> popupText() != null);
        assertTrue(popupText(), popupText().startsWith(activity.getString(R.string.NotConnectHttp)));
        assertEquals(0, ShadowToast.shownToastCount());
        // No archive reaches the folder, and o-1 stays unprotected and CreatedOnPDA.
        assertEquals(before, uploads(exchange.folder).size());
        assertEquals(1, count("doc_orders", "uuid = 'o-1' AND is_protected = 0 AND status = " + status(CREATED)));
        assertEquals(1, count("clients", "uuid = 'c-1' AND status = " + status(CREATED)));
    }
}
