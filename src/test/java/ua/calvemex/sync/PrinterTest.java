/*
 * Tests receipt and label printing over Robolectric's Bluetooth shadows. Settings set once for the
 * class name which bonded device is the printer and give the receipt header and footer. Before
 * each test, two bonded devices are registered and the connect permission is granted. capture()
 * runs a print job while a reader thread waits for the static BluetoothPrinter.socket to appear
 * and copies everything written to it; that socket and BluetoothPrinter.outputStream are the state
 * the printer code and the test share. Receipt tests compare the stream with sequences built by
 * bytes(), and the label test parses the label's text commands and checks its raster.
 */
package ua.calvemex.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The Bluetooth printer over Robolectric's Bluetooth shadows: the printer is the bonded device named in the settings,
 * and the bytes written to its socket are read back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class PrinterTest extends AppTestBase {
    /**
     * Expected receipt text is encoded in this charset, and printed bytes are decoded with it for
     * readable failure messages.
     */
    static final Charset CP866 = Charset.forName("CP866");
    /**
     * 32 dashes: the separator expected between receipt sections.
     */
    static final String RULE = "--------------------------------";

    /**
     * Runs once for the class, before any app start. The printer name matches only the second
     * device pairPrinter registers.
     */
    @BeforeClass
    public static void printerSettings() {
        HostApplication.servers.put("BluetoothPrinter", "PT-210");
        HostApplication.servers.put("CheckHeader", "Магазин");
        HostApplication.servers.put("CheckBottom", "Дякуємо! Візьміть чек");
    }

    /**
     * Only the second of the two bonded devices carries the printer's name, so finding the printer
     * by name has to skip the first.
     */
    @Before
    public void pairPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        for (String name : new String[]{"Headset", "PT-210"}) {
            // The last address part is 50 for the first device and 51 for the second, so the set
            // holds two distinct devices.
            BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:" + (50 + bonded.size()));
            shadowOf(device).setName(name);
            bonded.add(device);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** Runs the print job and returns the bytes the printer's socket received. */
    private static byte[] capture(Runnable job) throws Exception {
        // a new connection: the shadow keeps one socket for every device until it is reset
        ShadowBluetoothDevice.reset();
        // Clearing the static socket lets the reader thread tell when this job has connected;
        // otherwise it could read a socket left from an earlier capture.
        BluetoothPrinter.socket = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try {
                // The reader polls every 5 ms for at most 10 s. If no socket appears, any
                // exception that follows is swallowed and the captured bytes stay empty.
                long end = System.currentTimeMillis() + 10000;
                while (BluetoothPrinter.socket == null && System.currentTimeMillis() < end) Thread.sleep(5);
                ShadowBluetoothSocket socket = Shadow.extract(BluetoothPrinter.socket);
                InputStream in = socket.getOutputStreamSink();
                // Copies byte by byte until end of stream, which comes only when the output stream
                // is closed after the job.
                for (int b; (b = in.read()) != -1; ) bytes.write(b);
            } catch (Exception ignored) {
            }
        });
        reader.start();
        // The job runs on the test thread, so it has finished writing before the stream is closed.
        job.run();
        // a label leaves the socket open: closing the stream ends what the printer gets
        BluetoothPrinter.outputStream.close();
        // The bounded join keeps a stuck reader from hanging the test; the bytes collected up to
        // then are returned.
        reader.join(10000);
        return bytes.toByteArray();
    }

    /** Printer commands and CP866 text, in order. */
    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Strings are encoded in CP866 and any other part must be a byte[]; for example bytes(LF,
        // "a") gives 0x0a followed by the CP866 byte for 'a'.
        for (Object part : parts) out.writeBytes(part instanceof String ? ((String) part).getBytes(CP866) : (byte[]) part);
        return out.toByteArray();
    }

    /**
     * Each receipt section starts with an alignment sequence followed by a size sequence, in the
     * order the expected receipts list them.
     */
    static final byte[] LEFT = {0x1b, 'a', 0}, CENTER = {0x1b, 'a', 1}, NORMAL = {0x1b, '!', 0}, LARGE = {0x1b, '!', 0x10}, LF = {0x0a};

    private MainActivity main;

    /**
     * The check comes from FiscalTest and carries the two item lines the receipt tests expect.
     */
    private CheckDocument startAppWithCheck() throws Exception {
        main = startApp(8000);
        return FiscalTest.newCheck();
    }

    @Test
    public void printsTheReceiptWithLinesTotalPaymentAndChangeOnTheChosenPrinter() throws Exception {
        CheckDocument check = startAppWithCheck();
        check.paymentType = Document.PaymentType.CASH;
        check.total = 300;
        // Worked numbers: 3 × 39.90 = 119.70, less 7% = 111.32; adding 145.00 gives 256.32, and a
        // cash total of 300 leaves 43.68 change.
        byte[] printed = capture(() -> BluetoothPrinter.printReceipt(main, check));
        // The failure message is the printed stream decoded as text. The expected footer has a
        // different letter form from the setting written in printerSettings, so the printer code
        // must replace that letter before printing.
        assertArrayEquals(new String(printed, CP866), bytes(
                CENTER, NORMAL, "Магазин\n" + RULE, LF,
                LEFT, NORMAL, "1. Black tea 100 g 3 pcs x 39.90 -7.0% = 111.32\n2. Ground coffee 250 g 1 pcs x 145.00 = 145.00", LF,
                CENTER, NORMAL, RULE, LF,
                LEFT, LARGE, "СУМА:       256.32", LF,
                CENTER, NORMAL, RULE, LF,
                LEFT, NORMAL, "Оплата готiвкою: 300.00\nРешта: 43.68", LF,
                CENTER, NORMAL, RULE + "\nДякуємо! Вiзьмiть чек", LF,
                NORMAL, "\n", LF), printed);
    }

    @Test
    public void paymentLineFollowsThePaymentType() throws Exception {
        CheckDocument check = startAppWithCheck();
        // UNDEFINED expects an empty payment text, but it still sits inside the same alignment,
        // size and line-feed bytes.
        String[][] cases = {{"CARD", "Оплата карткою"}, {"UNDEFINED", ""}};
        for (String[] c : cases) {
            check.paymentType = Document.PaymentType.valueOf(c[0]);
            // Each capture resets the socket, so each payment type is a separate receipt on a
            // fresh connection.
            String text = new String(capture(() -> BluetoothPrinter.printReceipt(main, check)), CP866);
            // the item lines are printed once, and the payment line says how it was paid
            assertEquals(text, text.indexOf("1. Black tea"), text.lastIndexOf("1. Black tea"));
            // The slice starts just after the separator that follows the sum line and ends at the
            // last separator before the footer. It therefore also holds the alignment and size
            // prefix of that closing separator, which is why the expected value ends with CENTER
            // and NORMAL.
            String payment = text.substring(text.indexOf(RULE + "\n", text.indexOf("СУМА:")) + RULE.length() + 1, text.lastIndexOf(RULE + "\nДякуємо"));
            assertEquals(new String(bytes(LEFT, NORMAL, c[1], LF, CENTER, NORMAL), CP866), payment);
        }
    }

    /**
     * Native graphics mode makes the text actually render to pixels, so the raster can contain
     * black dots.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void testLabelFromTheSettingsIsTsplWithTheRasterOfItsText() throws Exception {
        startApp(8000);
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        byte[] printed = capture(() -> prefs.btnClick(prefs.findViewById(R.id.btnTestPrint)));
        // ISO-8859-1 maps each byte to one char, so the string offsets below are also byte offsets
        // into printed.
        String text = new String(printed, StandardCharsets.ISO_8859_1);
        String head = "SIZE 25 mm,37 mm\r\nGAP 2 mm,0\r\nDENSITY 8\r\nCLS\r\nTEXT 16, 16,\"3\",0,1,1,\"testing\"\r\nBITMAP 40,40,";
        assertTrue(text, text.startsWith(head));
        // The limit of 4 keeps the raster, whose bytes may include commas, in the last part.
        String[] size = text.substring(head.length()).split(",", 4);
        int widthBytes = Integer.parseInt(size[0]), height = Integer.parseInt(size[1]);
        assertEquals("0", size[2]);
        // The offset skips the digits of width and height, two commas, the "0" and the comma after
        // it: 4 extra chars. A width of "6" and a height of "56" give head length + 1 + 2 + 4.
        int start = head.length() + size[0].length() + size[1].length() + 4;
        // After exactly widthBytes × height raster bytes, only the print trailer may follow.
        assertEquals("\r\nPRINT 1\r\n", text.substring(start + widthBytes * height));
        // 1 = white: the raster of "Товар" has black dots, and the padding round it is white
        byte[] raster = Arrays.copyOfRange(printed, start, start + widthBytes * height);
        // -1 is 0xFF, every bit set, so the first eight dots at the top-left are white.
        assertEquals(-1, raster[0]);
        // At least 6 bytes, which is 48 dots across, and 56 rows.
        assertTrue(widthBytes >= 6 && height >= 56);
        int black = 0;
        // Inverting each byte and masking it to 8 bits turns the zero bits, which are the black
        // dots, into ones that bitCount can count.
        for (byte b : raster) black += Integer.bitCount(~b & 0xff);
        assertTrue("black dots: " + black, black > 100);
    }
}
