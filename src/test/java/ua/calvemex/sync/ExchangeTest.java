/*
 * Runs the app's data exchange jobs end to end under Robolectric. Each test starts MainActivity
 * and points the exchange settings at the HTTP exchange server or the local FtpServer. It then
 * places zip archives in the served folder and presses the menu buttons, or lets the auto-exchange
 * timer fire. The servers are static and started once per class, so archives from earlier tests
 * stay in the folders: published names stay unique through the serial counter, and tests count the
 * uploads already present before acting. Results are read from database counts, the latest toast
 * and the latest dialog, after waitFor has drained the main looper and the serial executor.
 */
package ua.calvemex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import app.base.ProgressDialogFragment;
import stubs.ExchangeServer;

/**
 * The data exchange jobs from the main menu and the background tick, against the exchange server's
 * stand-in (HTTP) and Apache FtpServer (FTP and implicit FTPS, one folder "exchange" in the user's home).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS on both ends of the FTPS connection
public class ExchangeTest extends AppTestBase {
    /**
     * The HTTP exchange server, returned by serve under the setting key ServerNameHTTP; its folder
     * is where publish writes archives and where uploads looks for the sent ones.
     */
    static ExchangeServer exchange;
    /**
     * One FtpServer with two listeners, plain FTP and implicit FTPS, both bound to ports the OS
     * picks.
     */
    static FtpServer ftpServer;
    /**
     * The "exchange" directory in the home shared by both FTP users; the path "/exchange" in the
     * URLs given to useServer reaches it.
     */
    static File ftpFolder;
    /**
     * Read back from the listeners after start, because each listener is created with port 0.
     */
    static int ftpPort, ftpsPort;
    /**
     * Incremented before each use, so the first archive of the run is named with 20250101000001
     * and the next with 20250101000002; being static, it keeps names unique across tests that
     * share the folders.
     */
    private static long serial = 20250101000000L;

    @BeforeClass
    public static void startServers() throws Exception {
        exchange = serve(new ExchangeServer(Files.createTempDirectory("exchange").toFile()), "ServerNameHTTP");
        File home = Files.createTempDirectory("ftp").toFile();
        ftpFolder = new File(home, "exchange");
        ftpFolder.mkdirs();
        // implicit FTPS needs a server key: one is made for this run, and the JVM trusts it
        File keystore = new File(home.getParentFile(), home.getName() + ".p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ftp",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "secret1", "-keypass", "secret1").inheritIO().start();
        // A failed key generation stops the class setup here, before any server starts.
        assertEquals(0, keytool.waitFor());
        // The JVM-wide trust store is the same PKCS12 file, so the client side of FTPS accepts the
        // server's self-signed certificate; JSSE reads these properties when the default SSL
        // context is first built.
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret1");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // The server side of implicit FTPS presents the same key and certificate.
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore);
        ssl.setKeystorePassword("secret1");
        ssl.setKeystoreType("PKCS12");
        FtpServerFactory factory = new FtpServerFactory();
        // The listener names "default" and "ftps" are looked up again when the ports are read.
        factory.addListener("default", listener(null));
        factory.addListener("ftps", listener(ssl));
        // The agent user has WritePermission, so uploads into the folder are accepted.
        BaseUser user = new BaseUser();
        user.setName("agent");
        user.setPassword("secret");
        user.setHomeDirectory(home.getPath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        // The reader user has no authorities and so no WritePermission; FtpServer refuses its file
        // stores, which is the refusal case in the upload test.
        BaseUser reader = new BaseUser();
        reader.setName("reader");
        reader.setPassword("secret");
        reader.setHomeDirectory(home.getPath());
        factory.getUserManager().save(reader);
        ftpServer = factory.createServer();
        ftpServer.start();
        // The cast to DefaultFtpServer gives access to getListener; the real port is only known
        // once start has bound it.
        ftpPort = ((DefaultFtpServer) ftpServer).getListener("default").getPort();
        ftpsPort = ((DefaultFtpServer) ftpServer).getListener("ftps").getPort();
    }

    /**
     * Binds to loopback only; port 0 lets the OS choose a free port. With a non-null implicitSsl
     * the connection is TLS from the first byte; with null the listener is plain FTP.
     */
    private static Listener listener(SslConfigurationFactory implicitSsl) {
        ListenerFactory factory = new ListenerFactory();
        factory.setServerAddress("127.0.0.1");
        factory.setPort(0);
        if (implicitSsl != null) {
            factory.setSslConfiguration(implicitSsl.createSslConfiguration());
            factory.setImplicitSsl(true);
        }
        return factory.createListener();
    }

    @AfterClass
    public static void stopServers() {
        ftpServer.stop();
        exchange.close();
    }

    @After
    public void backToDemo() {
        setLicence(false);
        AppSettings.ExchangeSettings.autoExchangeInterval = 0;
    }

    // ---- helpers shared with ImportRulesTest and ExportTest ----

    /** Starts the app from its main screen and waits for the demo first load. */
    static MainActivity startApp() {
        // setup() takes the activity through create, start and resume; the wait then requires both
        // a row in imports and an idle executor.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the demo load", () -> Database.queryLong("COUNT(*)", "imports", "") > 0);
        return activity;
    }

    /** Puts the licence state where a verified Pro key leaves it (the test's own doing; nothing in the app does). */
    static void setLicence(boolean licensed) {
        // The three values are set together; passing false restores UNDEFINED and leaves pro off.
        AppSettings.setLoaded(!licensed);
        AppSettings.LicenseManager.pro = licensed;
        AppSettings.LicenseManager.licenseType = licensed ? AppSettings.LicenseManager.LicenseType.FOREVER
                : AppSettings.LicenseManager.LicenseType.UNDEFINED;
    }

    /** Runs the main looper until the condition holds and no exchange is running, at most 30 s. */
    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, true);
    }

    /**
     * The condition must hold, together with an idle executor, on three rounds in a row, so a
     * moment of truth between two queued jobs does not end the wait. For example, rounds that read
     * true, true, false give a count of 1, 2, 0, and the wait goes on. The 30000 ms limit is
     * checked at the top of each round. With exchangeDone false, only the condition counts; this
     * serves waits while a job is deliberately blocked.
     */
    static void waitFor(String what, BooleanSupplier condition, boolean exchangeDone) {
        long end = System.currentTimeMillis() + 30000;
        int idleRounds = 0;
        while (idleRounds < 3) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // && binds tighter than ||, so when exchangeDone is false, idle is true whatever the
            // executor's state.
            boolean idle = !exchangeDone || MyApplication.getSerialExecutor().getActiveCount() == 0 && MyApplication.getSerialExecutor().getQueue().isEmpty();
            idleRounds = idle && condition.getAsBoolean() ? idleRounds + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle runs whatever the last round's jobs posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The exchange settings as the settings screen stores them: "http", or "ftp" with the server's address. */
    static void useServer(String source, String ftpAddress) {
        // All four values are written first and then ExchangeSettings.load runs over them;
        // ftpAddress is written even for "http", as an empty string.
        AppSettings.putString2("DataSource", source);
        AppSettings.putString2("ServerNameFTP", ftpAddress);
        AppSettings.putString2("UserNameFTP", "agent");
        AppSettings.putString2("UserPasswordFTP", "secret");
        AppSettings.ExchangeSettings.load();
    }

    /** A zip of the given name/content pairs. */
    static byte[] zip(String... files) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < files.length; i += 2) {
                zip.putNextEntry(new ZipEntry(files[i]));
                zip.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** The entries of a zip file, name to text. */
    static Map<String, String> unzip(File file) throws Exception {
        // LinkedHashMap keeps the entry order of the archive; a repeated entry name keeps the
        // later text.
        Map<String, String> files = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Files.readAllBytes(file.toPath())))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                files.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }
        return files;
    }

    /** A new export of the company's server in its folder: {@code <keyBase>_in_<time>.zip}. */
    static String publish(File folder, String... files) throws Exception {
        // For example, the first call of the run gives <keyBase>_in_20250101000001.zip; tests look
        // for the returned name in the file column of imports to know the import finished.
        String name = AppSettings.LicenseManager.getKeyBase() + "_in_" + (++serial) + ".zip";
        Files.write(new File(folder, name).toPath(), zip(files));
        return name;
    }

    /** The main menu's download button, then the scope chosen in its list. */
    static void download(MainActivity activity, DataImporter.DownloadScope scope) {
        // Pending transactions are executed so the fragment tagged "import_dialog" exists now; the
        // list item is picked by scope.ordinal(), so the enum order must match the order of the
        // dialog's list.
        activity.btnClick(activity.findViewById(R.id.btnDataDownload));
        activity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment list = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("import_dialog");
        ListView items = ((AlertDialog) list.getDialog()).getListView();
        items.performItemClick(items.getChildAt(scope.ordinal()), scope.ordinal(), scope.ordinal());
    }

    /** The text of the message box shown last, or null when none is showing. */
    static String popupText() {
        // getLatestDialog can return a dialog already dismissed, hence the isShowing check; a
        // dialog without an android.R.id.message view also gives null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** A client with its contract and an order for it, as the agent makes them on the device. */
    static void makeOnDevice(String client, String order) {
        // Every row gets status CreatedOnPDA; the contract uuid is "k-" plus the client uuid, and
        // the line's 3 × 10 = 30 matches the order's sum of 30.
        int created = status(MyApplication.ClientStatus.CreatedOnPDA);
        Database.database.execSQL("INSERT INTO clients (uuid, code, name, address, status) VALUES (?, '', ?, 'Market St 1', ?)",
                new Object[]{client, "Client " + client, created});
        Database.database.execSQL("INSERT INTO contracts (uuid, code, name, client, company, status) VALUES (?, '', 'Main', ?, 'co-1', ?)",
                new Object[]{"k-" + client, client, created});
        Database.database.execSQL("INSERT INTO doc_orders (uuid, code, date, client, contract, sum, status) VALUES (?, '1', ?, ?, ?, 30, ?)",
                new Object[]{order, AppUtils.nowSqlFormatted(false), client, "k-" + client, created});
        Database.database.execSQL("INSERT INTO doc_orders_lines (document, product, count, unit, price, price_type, sum) VALUES (?, 'p-1', 3, 'u-1', 10, '', 30)",
                new Object[]{order});
    }

    /** The archives {@code <keyBase>_out_*.zip} in the folder, the newest last. */
    static java.util.List<File> uploads(File folder) {
        // listFiles gives null when the folder cannot be listed, so that case becomes an empty
        // list. Sorting is by File's natural order, the path string, so the order comes from the
        // file names.
        File[] files = folder.listFiles((d, n) -> n.startsWith(AppSettings.LicenseManager.getKeyBase() + "_out_") && n.endsWith(".zip"));
        java.util.List<File> list = new java.util.ArrayList<>(java.util.Arrays.asList(files == null ? new File[0] : files));
        java.util.Collections.sort(list);
        return list;
    }

    static long count(String table, String condition) {
        return Database.queryLong("COUNT(*)", table, condition);
    }

    static int status(MyApplication.ClientStatus status) {
        // Converts the enum to the integer stored in the status columns, for use in SQL
        // conditions.
        return AppUtils.exportStatusToInt(status);
    }

    // ---- the jobs ----

    @Test
    public void downloadsOverHttpFromTheMainMenu() throws Exception {
        MainActivity activity = startApp();
        useServer("http", "");
        // One archive carries products, clients, orders and a report as JSON; the row in imports
        // for its name marks the import as done.
        String file = publish(exchange.folder,
                "products.json", "[{\"uuid\":\"p-1\",\"code\":\"7\",\"name\":\"Oolong tea\",\"unit\":\"u-1\",\"quantity\":5,"
                        + "\"units\":[{\"uuid\":\"u-1\",\"name\":\"pcs\",\"ratio\":1}],\"prices\":[{\"price_type\":\"pt-1\",\"price\":12.5}]}]",
                "clients.json", "[{\"uuid\":\"c-1\",\"code\":\"C7\",\"name\":\"Tea House\",\"contracts\":[{\"uuid\":\"k-1\",\"name\":\"Main\"}]}]",
                "orders.json", "[{\"uuid\":\"o-1\",\"code\":\"101\",\"date\":\"20250110093000\",\"client\":\"c-1\",\"contract\":\"k-1\","
                        + "\"sum\":25,\"products\":[{\"product\":\"p-1\",\"unit\":\"u-1\",\"count\":2,\"price\":12.5,\"sum\":25}]}]",
                "reports.json", "[{\"id\":5,\"name\":\"Tea sales\",\"main_list\":true,\"query\":\"SELECT 1\",\"data\":[]}]");

        download(activity, DataImporter.DownloadScope.ALL);
        waitFor("the import", () -> count("imports", "file = '" + file + "'") == 1);

        assertEquals(activity.getString(R.string.SuccessDownload), ShadowToast.getTextOfLatestToast());
        assertNull(popupText());
        assertTrue("the first real import leaves the demo database", !Database.isDemoMode());
        assertEquals("Oolong tea", Database.queryString("name", "products", "uuid = 'p-1'"));
        assertEquals(1, count("prices", "product = 'p-1' AND price = 12.5"));
        assertEquals(status(MyApplication.ClientStatus.CreatedInCenter), Database.queryLong("status", "clients", "uuid = 'c-1'"));
        assertEquals(1, count("doc_orders_lines", "document = 'o-1' AND count = 2"));
        // The order date arrives as 20250110093000 and is stored as 2025-01-10 09:30:00.
        assertEquals("2025-01-10 09:30:00", Database.queryString("date", "doc_orders", "uuid = 'o-1'"));
        // the report shows in the main menu's reports list
        activity.btnClick(activity.findViewById(R.id.btnReports));
        activity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment reports = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("reports_dialog");
        assertTrue(java.util.Arrays.asList(reports.requireArguments().getStringArray("labels")).contains("Tea sales"));
    }

    @Test
    public void downloadsOverFtpsWithProgressAndCancel() throws Exception {
        MainActivity activity = startApp();
        // The implicit FTPS listener's port, with the path of the exchange folder.
        useServer("ftp", "ftps://127.0.0.1:" + ftpsPort + "/exchange");
        // The text format: one pipe-separated record per line.
        String file = publish(ftpFolder, "clients.txt", "c-2|C8|0||Leaf & Co|2 Hill Rd|555-10",
                "contracts.txt", "k-2|K8|co-1|c-2|0|1|Main contract|pt-1|0|0");

        // the import waits at its first database step while the test holds the database
        Database.database.beginTransaction();
        try {
            download(activity, DataImporter.DownloadScope.CLIENTS);
            // exchangeDone is false because the executor is busy by design while the transaction
            // is held.
            waitFor("the progress", () -> activity.getSupportFragmentManager().findFragmentByTag("progress") != null, false);
            ProgressDialogFragment progress = (ProgressDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("progress");
            ((AlertDialog) progress.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        } finally {
            Database.database.endTransaction();
        }
        // An always-true condition makes this a wait for the executor to drain after the cancel.
        waitFor("the cancelled import", () -> true);
        assertEquals(0, count("clients", "uuid = 'c-2'"));
        // With no row in imports, the same archive is offered again by the next download.
        assertEquals(0, count("imports", "file = '" + file + "'"));
        assertNull(popupText());

        download(activity, DataImporter.DownloadScope.CLIENTS);
        waitFor("the import", () -> count("imports", "file = '" + file + "'") == 1);
        assertEquals(activity.getString(R.string.SuccessDownload), ShadowToast.getTextOfLatestToast());
        assertEquals("Leaf & Co", Database.queryString("name", "clients", "uuid = 'c-2'"));
        assertEquals(1, count("contracts", "uuid = 'k-2' AND client = 'c-2' AND is_basic = 1"));
    }

    @Test
    public void uploadsOverHttpAndFtpAndMarksTheRecordsExported() throws Exception {
        MainActivity activity = startApp();
        // Without the licence the upload takes the demo path, as the demo test below shows.
        setLicence(true);
        useServer("http", "");
        makeOnDevice("c-9", "o-9");
        // The folder is shared across tests, so only archives added after this count belong to
        // this test.
        int before = uploads(exchange.folder).size();

        activity.btnClick(activity.findViewById(R.id.btnDataUpload));
        waitFor("the upload", () -> uploads(exchange.folder).size() > before);
        assertEquals(activity.getString(R.string.SuccessUpload), ShadowToast.getTextOfLatestToast());
        Map<String, String> sent = unzip(uploads(exchange.folder).get(before));
        // The uploaded JSON puts a space after each colon, and the contract k-c-9 travels inside
        // clients.json.
        assertTrue(sent.get("clients.json").contains("\"uuid\": \"c-9\"") && sent.get("clients.json").contains("\"uuid\": \"k-c-9\""));
        assertTrue(sent.get("orders.json").contains("\"uuid\": \"o-9\"") && sent.get("orders.json").contains("\"product\": \"p-1\""));
        int exported = status(MyApplication.ClientStatus.ExportedToCenter);
        assertEquals(1, count("doc_orders", "uuid = 'o-9' AND is_protected = 1 AND status = " + exported));
        assertEquals(1, count("clients", "uuid = 'c-9' AND status = " + exported));
        assertEquals(1, count("contracts", "uuid = 'k-c-9' AND status = " + exported));

        // Only this test uploads over FTP, so the folder holds exactly one _out_ archive after it.
        useServer("ftp", "ftp://127.0.0.1:" + ftpPort + "/exchange");
        makeOnDevice("c-10", "o-10");
        activity.btnClick(activity.findViewById(R.id.btnDataUpload));
        waitFor("the FTP upload", () -> uploads(ftpFolder).size() == 1);
        assertTrue(unzip(uploads(ftpFolder).get(0)).get("orders.json").contains("\"uuid\": \"o-10\""));
        assertEquals(1, count("doc_orders", "uuid = 'o-10' AND is_protected = 1 AND status = " + exported));

        // a server that refuses the file: the upload fails and the order stays to be sent
        AppSettings.putString2("UserNameFTP", "reader");
        AppSettings.ExchangeSettings.load();
        makeOnDevice("c-11", "o-11");
        activity.btnClick(activity.findViewById(R.id.btnDataUpload));
        waitFor("the refusal", () -> popupText() != null);
        assertEquals(activity.getString(R.string.FailUploadToFTP), popupText());
        // After the refusal, o-11 keeps its earlier status.
        assertEquals(0, count("doc_orders", "uuid = 'o-11' AND status = " + exported));
    }

    @Test
    public void uploadInDemoModeSendsTheTestingRequest() throws Exception {
        // No setLicence call, so the app is in demo state as left by backToDemo.
        MainActivity activity = startApp();
        makeOnDevice("c-3", "o-3");
        int before = uploads(exchange.folder).size();
        activity.btnClick(activity.findViewById(R.id.btnDataUpload));
        // exchangeDone is false, so the wait ends as soon as the request is seen.
        waitFor("the testing request", () -> {
            try {
                return vendorSite.received("news").stream().anyMatch(r -> r.contains("\"action\":\"testing\""));
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }, false);
        // No archive reaches the exchange folder, and the order keeps CreatedOnPDA.
        assertEquals(before, uploads(exchange.folder).size());
        assertEquals(1, count("doc_orders", "uuid = 'o-3' AND status = " + status(MyApplication.ClientStatus.CreatedOnPDA)));
    }

    @Test
    public void backgroundExchangeImportsThenUploads() throws Exception {
        MainActivity activity = startApp();
        useServer("http", "");
        String first = publish(exchange.folder, "companies.json", "[{\"uuid\":\"co-1\",\"name\":\"Tea Trade\"}]");
        download(activity, DataImporter.DownloadScope.ALL); // leaves the demo database first
        waitFor("the first import", () -> count("imports", "file = '" + first + "'") == 1);
        // The licence is granted only after the first import, which leaves the demo database.
        setLicence(true);
        makeOnDevice("c-11", "o-11");
        String file = publish(exchange.folder, "products.json", "[{\"uuid\":\"p-11\",\"name\":\"Black tea\"}]");
        int before = uploads(exchange.folder).size();
        // The counter is cleared so the later count covers only the background run.
        ShadowToast.reset();

        // a Cancel the user gave an earlier run does not stop the background one
        ProgressDialogFragment.showProgress(activity, "");
        waitFor("the progress", () -> activity.getSupportFragmentManager().findFragmentByTag("progress") != null, false);
        ProgressDialogFragment progress = (ProgressDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("progress");
        ((AlertDialog) progress.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ProgressDialogFragment.isCancelled());

        AppSettings.ExchangeSettings.autoExchangeInterval = 5; // the next tick of MyApplication's timer starts it
        waitFor("the background exchange", () -> uploads(exchange.folder).size() > before);
        assertEquals(1, count("imports", "file = '" + file + "'"));
        assertEquals("Black tea", Database.queryString("name", "products", "uuid = 'p-11'"));
        assertTrue(unzip(uploads(exchange.folder).get(before)).get("orders.json").contains("\"uuid\": \"o-11\""));
        assertEquals(1, count("doc_orders", "uuid = 'o-11' AND status = " + status(MyApplication.ClientStatus.ExportedToCenter)));
        // The background run stores a LastAutoExchange value above 0.
        assertTrue(AppSettings.getLongPref("LastAutoExchange", 0) > 0);
        assertEquals("no toast and no popup", 0, ShadowToast.shownToastCount());
        assertNull(popupText());
    }
}
