/*
 * Checks AppUtils helpers by running them against real SQLite, cursors, files and calendars. SQL
 * text is built and executed, and cursor getters are read on nulls and on missing columns. Export
 * status codes are round-tripped, and each document type's column set is compared with a fixed
 * table. Date-range boundaries are taken from one Wednesday, server settings become URLs, and
 * files are filtered by name and size. Crash rows are logged and read back, and the licence
 * helpers' results are pinned. Several tests use the app's Database and TrackingDatabase
 * connections, so they depend on the application named in @Config.
 */
package ua.calvemex.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TreeSet;

/** The AppUtils rules that the exchange, the document screens and the reports rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class AppUtilsTest extends AppTestBase {
    /**
     * Gives each test a fresh folder that is removed afterwards, so listFiles sees only the files
     * that test wrote.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sqlTextIsBuiltAsTheImporterAndEditorWriteIt() {
        // LinkedHashMap keeps insertion order, which is the column and value order the expected
        // INSERT text uses.
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        // escapeSql doubles the quote. A value starting with # is written unquoted, as an SQL
        // expression, and true is written as 1.
        values.put("uuid", AppUtils.escapeSql("O'Neil"));
        values.put("count", 3);
        values.put("sum", 2.5);
        values.put("flag", true);
        values.put("date", "#datetime('2026-05-20')");
        assertEquals("INSERT INTO `t` (`uuid`, `count`, `sum`, `flag`, `date`) VALUES ('O''Neil', 3, 2.5, 1, datetime('2026-05-20'))",
                AppUtils.buildInsertSql("t", values, false));
        // Passing true only swaps the INSERT keyword for REPLACE; the rest of the statement is the
        // same.
        assertTrue(AppUtils.buildInsertSql("t", values, true).startsWith("REPLACE INTO `t` "));
        assertEquals("", AppUtils.escapeSql(null));

        // the text runs in SQLite: REPLACE keeps one row per uuid, UPDATE with and without a condition
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // uuid is UNIQUE, so the REPLACE with count 4 overwrites the first row instead of adding a
        // second. The single row the cursor finds, with count 4, proves it.
        db.execSQL("CREATE TABLE t (uuid TEXT UNIQUE, count INTEGER, sum DOUBLE, flag INTEGER, date TEXT)");
        db.execSQL(AppUtils.buildInsertSql("t", values, false));
        values.put("count", 4);
        db.execSQL(AppUtils.buildInsertSql("t", values, true));
        LinkedHashMap<String, Object> update = new LinkedHashMap<>();
        update.put("sum", 7);
        // joinQuoted escapes each item as well, so the condition matches the O'Neil row and sum
        // becomes 7. The second UPDATE has an empty condition and still runs, setting flag to 0.
        db.execSQL(AppUtils.buildUpdateSql("t", update, "uuid IN (" + AppUtils.joinQuoted(Arrays.asList("O'Neil", "x")) + ")"));
        update.put("flag", false);
        db.execSQL(AppUtils.buildUpdateSql("t", update, ""));
        try (Cursor cursor = db.rawQuery("SELECT * FROM t", null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("O'Neil", AppUtils.getCursorString(cursor, "uuid"));
            assertEquals(4, AppUtils.getCursorInt(cursor, "count"));
            assertEquals(7, AppUtils.getCursorDouble(cursor, "sum"), 0);
            assertFalse(AppUtils.getCursorBoolean(cursor, "flag"));
            // SQLite evaluated datetime() when the row was written, so the column holds the
            // expanded text with a zero time.
            assertEquals("2026-05-20 00:00:00", AppUtils.getCursorString(cursor, "date"));
        }
        db.close();
        assertEquals("'a','b''c'", AppUtils.joinQuoted(Arrays.asList("a", "b'c")));
        // exchange lines keep their trailing empty fields
        assertArrayEquals(new String[]{"a", "", "b", ""}, AppUtils.splitPipe("a||b|"));
        // null gives one empty field, not an empty array.
        assertArrayEquals(new String[]{""}, AppUtils.splitPipe(null));
    }

    @Test
    public void cursorGettersGiveDefaultsForAMissingColumnOrANull() {
        // A row of nulls: the getters give "" for text and 0 or false for numbers and booleans,
        // both for a null value and for an absent column.
        MatrixCursor cursor = new MatrixCursor(new String[]{"name", "sum"});
        cursor.addRow(new Object[]{null, null});
        cursor.moveToFirst();
        assertEquals("", AppUtils.getCursorString(cursor, "name"));
        assertEquals("", AppUtils.getCursorString(cursor, "missing"));
        assertEquals(0, AppUtils.getCursorDouble(cursor, "sum"), 0);
        assertEquals(0, AppUtils.getCursorLong(cursor, "missing"));
        assertFalse(AppUtils.getCursorBoolean(cursor, "missing"));
    }

    @Test
    public void exportStatusCodesRoundTripAndTheColumnDefaultIsCreatedOnPda() {
        // Undefined is skipped because unknown codes decode to it, as 99 shows. Every other status
        // needs a code no other status has, and must decode back to itself.
        HashSet<Integer> codes = new HashSet<>();
        for (MyApplication.ClientStatus status : MyApplication.ClientStatus.values()) {
            if (status == MyApplication.ClientStatus.Undefined) continue;
            assertTrue(status.name(), codes.add(AppUtils.exportStatusToInt(status)));
            assertEquals(status, AppUtils.intToExportStatus(AppUtils.exportStatusToInt(status)));
        }
        assertEquals(MyApplication.ClientStatus.Undefined, AppUtils.intToExportStatus(99));
        // Document.insert() writes no status: the exporter must find such a row as made on this device
        Database.database.execSQL("INSERT INTO `doc_orders` (uuid, code) VALUES ('u1', '1')");
        // No status was written, so the column's default is read back, and that default must
        // decode to CreatedOnPDA.
        long status = Database.queryLong("status", "doc_orders", "uuid = 'u1'");
        assertEquals(MyApplication.ClientStatus.CreatedOnPDA, AppUtils.intToExportStatus((int) status));
    }

    /**
     * Each document table has the columns its import, export and editor read and write:
     * DataImporter writes client/contract/partner/agreement for every imported type, sum/currency/
     * currency_rate, company and (except cash) store, debt, address and shipping_date for orders and
     * sales; the reports read doc_cash.client/partner/sum and doc_inventory.store; the cash text export
     * reads client, contract, sum and currency; the editor writes store for stock moves, store2 for
     * transfers and the check's own columns; a visit plan keeps its clients in its lines.
     */
    @Test
    public void documentTypePredicatesGiveEachTableTheColumnsItsJobsUse() {
        // Column sets are built from shared pieces: eight columns for any type with a client, plus
        // store for trade types, plus three for orders and sales, plus eight fiscal columns for a
        // check.
        String withClient = "company client contract partner agreement sum currency currency_rate";
        String trade = withClient + " store";
        String check = " is_return is_punched payment_type payment_amount fr_document_char_number fr_document_number fr_shift fr_url";
        LinkedHashMap<Document.DocumentType, String> expected = new LinkedHashMap<>();
        expected.put(Document.DocumentType.ORDER, trade + " address shipping_date debt");
        expected.put(Document.DocumentType.SALE, trade + " address shipping_date debt");
        expected.put(Document.DocumentType.SALE_RETURN, trade);
        expected.put(Document.DocumentType.PURCHASE_ORDER, trade);
        expected.put(Document.DocumentType.PURCHASE, trade);
        expected.put(Document.DocumentType.PURCHASE_RETURN, trade);
        expected.put(Document.DocumentType.CASH, withClient);
        expected.put(Document.DocumentType.CASH_MINUS, withClient);
        expected.put(Document.DocumentType.POSTING, "store");
        expected.put(Document.DocumentType.REVISION, "store");
        expected.put(Document.DocumentType.TRANSFER, "store store2");
        expected.put(Document.DocumentType.CHECK, trade + check);
        expected.put(Document.DocumentType.VISIT_PLAN, "");
        expected.put(Document.DocumentType.UNDEFINED, "");
        // Fails if a DocumentType has no row in the table, so every type is checked.
        assertEquals(Document.DocumentType.values().length, expected.size());
        for (Document.DocumentType type : expected.keySet()) {
            // Splitting "" gives one empty string; removing it makes VISIT_PLAN and UNDEFINED
            // expect an empty set. TreeSet makes the comparison ignore order.
            TreeSet<String> columns = new TreeSet<>(Arrays.asList(expected.get(type).split(" ")));
            columns.remove("");
            assertEquals(type.name(), columns, new TreeSet<>(Database.getDocumentColumns(type).keySet()));
        }
    }

    @Test
    public void periodBoundariesForEveryDateRange() {
        // The pattern includes milliseconds, so the .999 of each end boundary is checked.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT);
        Calendar wednesday = Calendar.getInstance();
        wednesday.set(2026, Calendar.MAY, 20, 14, 35, 10);
        wednesday.set(Calendar.MILLISECOND, 123);
        // Every range is applied to the same Wednesday afternoon. Week starts go back two days to
        // Monday midnight, Days7 and Days30 go back that many days to midnight, ends land on the
        // last day at 23:59:59.999, and Undefined returns the time unchanged.
        String[][] expected = {
                {"Undefined", "2026-05-20 14:35:10.123"}, {"CurrentDay", "2026-05-20 00:00:00.000"},
                {"CurrentWeek", "2026-05-18 00:00:00.000"}, {"CurrentMonth", "2026-05-01 00:00:00.000"},
                {"Days7", "2026-05-13 00:00:00.000"}, {"Days30", "2026-04-20 00:00:00.000"},
                {"BeginOfDay", "2026-05-20 00:00:00.000"}, {"EndOfDay", "2026-05-20 23:59:59.999"},
                {"BeginOfWeek", "2026-05-18 00:00:00.000"}, {"EndOfWeek", "2026-05-24 23:59:59.999"},
                {"BeginOfMonth", "2026-05-01 00:00:00.000"}, {"EndOfMonth", "2026-05-31 23:59:59.999"},
        };
        // The table must cover every DateRange, and parsePeriod must turn each name back into its
        // constant.
        assertEquals(MyApplication.DateRange.values().length, expected.length);
        for (String[] row : expected) {
            MyApplication.DateRange range = AppUtils.parsePeriod(row[0]);
            assertEquals(row[0], range.name());
            assertEquals(row[0], row[1], format.format(AppUtils.calculatePeriodBoundary(wednesday, range).getTime()));
        }
        // calculatePeriodBoundary must leave the calendar passed in unchanged.
        assertEquals("the given calendar stays", "2026-05-20 14:35:10.123", format.format(wednesday.getTime()));
        assertEquals(MyApplication.DateRange.Undefined, AppUtils.parsePeriod(""));
        // a Sunday belongs to the week that began on the Monday before, across the month's start
        Calendar sunday = Calendar.getInstance();
        // The millisecond field is not cleared here, so the .000 and .999 below also show that
        // both boundaries set it themselves.
        sunday.set(2026, Calendar.MARCH, 1, 9, 0, 0);
        // The week start goes back six days, into the previous month, and the week end stays on
        // the Sunday itself.
        assertEquals("2026-02-23 00:00:00.000", format.format(AppUtils.calculatePeriodBoundary(sunday, MyApplication.DateRange.BeginOfWeek).getTime()));
        assertEquals("2026-03-01 23:59:59.999", format.format(AppUtils.calculatePeriodBoundary(sunday, MyApplication.DateRange.EndOfWeek).getTime()));
    }

    @Test
    public void serverSettingsBecomeScriptAddresses() {
        // normalizeUrl trims the setting and, given true, adds http; the last assertion shows that
        // with false it adds no scheme and drops the trailing slash. The script name then follows
        // the path, and host keeps the scheme and port.
        AppUtils.ParsedUrl plain = new AppUtils.ParsedUrl(AppUtils.normalizeUrl(" host.example:8080/exchange/ ", true), "exchange.php");
        assertEquals("http://host.example:8080/exchange/exchange.php", plain.url);
        assertEquals("http://host.example:8080", plain.host);
        // A setting that already names a .php script is kept whole, query included, and the script
        // argument is not added.
        AppUtils.ParsedUrl script = new AppUtils.ParsedUrl("https://host.example/get.php?key=1", "exchange.php");
        assertEquals("https://host.example/get.php?key=1", script.url);
        assertEquals("https://host.example", script.host);
        // the script goes into the path, before the setting's query
        assertEquals("http://host.example/exchange.php?key=1", new AppUtils.ParsedUrl("http://host.example/?key=1", "exchange.php").url);
        // An empty script name leaves the URL as it was given.
        assertEquals("http://api.ipify.org/?format=json", new AppUtils.ParsedUrl("http://api.ipify.org/?format=json", "").url);
        // An empty setting gives an empty URL, and hasHost is false.
        AppUtils.ParsedUrl empty = new AppUtils.ParsedUrl("", "index.php");
        assertEquals("", empty.url);
        assertFalse(empty.hasHost());
        assertEquals("ftp.example/in", AppUtils.normalizeUrl("ftp.example/in/", false));
    }

    @Test
    public void listFilesByPrefixSuffixAndSize() throws Exception {
        // Four entries: files of 10, 100 and 1000 bytes, and a directory whose name matches both
        // the prefix and the suffix.
        File dir = folder.getRoot();
        Files.write(new File(dir, "in_a.json").toPath(), new byte[10]);
        Files.write(new File(dir, "in_b.txt").toPath(), new byte[100]);
        Files.write(new File(dir, "out_c.json").toPath(), new byte[1000]);
        new File(dir, "in_dir.json").mkdir();
        // The directory is never listed. Empty prefix or suffix means any name, and zero bounds
        // mean no size limit.
        assertEquals(new TreeSet<>(Arrays.asList("in_a.json", "in_b.txt")), new TreeSet<>(AppUtils.listFiles(dir.getPath(), "in_", "", 0, 0)));
        assertEquals(new TreeSet<>(Arrays.asList("in_a.json", "out_c.json")), new TreeSet<>(AppUtils.listFiles(dir.getPath(), "", ".json", 0, 0)));
        // With bounds of 50 and 500 bytes, only the 100-byte file is inside them.
        assertEquals(Arrays.asList("in_b.txt"), AppUtils.listFiles(dir.getPath(), "", "", 50, 500));
        // A folder that does not exist gives an empty list rather than an exception.
        assertTrue(AppUtils.listFiles(new File(dir, "none").getPath(), "", "", 0, 0).isEmpty());
    }

    @Test
    public void logErrorWritesACrashRowAndNeverThrows() {
        // The row stores the message as log and the point as point, sets catch, and fills uuid,
        // date, version and build.
        AppUtils.logError("it's broken", "test-point");
        try (Cursor cursor = TrackingDatabase.database.rawQuery("SELECT * FROM `crashes` WHERE point = 'test-point'", null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("it's broken", AppUtils.getCursorString(cursor, "log"));
            assertTrue(AppUtils.getCursorBoolean(cursor, "catch"));
            for (String column : new String[]{"uuid", "date", "version", "build"})
                assertFalse(column, AppUtils.getCursorString(cursor, column).isEmpty());
        }
        // a database without the table, or none at all, only loses the row
        SQLiteDatabase tracking = TrackingDatabase.database;
        // The real connection is saved first and put back in finally, so later tests still log to
        // the real table even if logError throws here.
        try {
            TrackingDatabase.database = SQLiteDatabase.create(null);
            // A new in-memory database has no crashes table, and a null message and point are
            // passed too; the test only requires that nothing escapes.
            AppUtils.logError(null, null);
            TrackingDatabase.database = null;
            AppUtils.logError("no database", "test-point");
        } finally {
            TrackingDatabase.database = tracking;
        }
    }

    @Test
    public void licenceMembersKeepTheLicenceInForce() {
        // the key check compares against the lower-case, zero-padded MD5 digest
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", AppUtils.toHexDigest(""));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", AppUtils.toHexDigest("a"));
        assertFalse(AppUtils.isOwnDevice());
        assertEquals("0", AppUtils.getLicenseCode(true));
    }
}
