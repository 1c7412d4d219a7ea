/*
 * Prints to a paired Bluetooth printer over one static socket and output stream. connectPrinter
 * opens or reuses the connection. printReceipt then streams a receipt as encoded text blocks with
 * alignment and font commands, while printTestLabel renders text to a bitmap, packs it into a
 * 1-bit raster and sends it inside a label command script. printText and sendTsplBitmap write
 * straight to the shared stream, so they need connectPrinter to have succeeded first. A receipt
 * closes the socket when done, but a test label leaves it open for the next call to reuse.
 */
package ua.calvemex.sync;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import androidx.core.content.ContextCompat;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

public class BluetoothPrinter {
    /**
     * Dots per inch used by every millimetre-to-dot conversion; shared by all callers and changed
     * only through setDpi.
     */
    private static int dpi = 203;
    /**
     * Stream and socket are shared by every print method: connectPrinter sets both, printReceipt
     * closes them, and printText writes to the stream directly.
     */
    static OutputStream outputStream = null;
    static BluetoothSocket socket = null;

    /**
     * Returns true when a socket is ready. An already connected socket is reused; otherwise the
     * bonded device whose name equals the BluetoothPrinter setting is looked up and an RFCOMM
     * socket is opened. Most failure paths show a warning and return false, so callers simply
     * stop.
     */
    private static boolean connectPrinter(Context ctx) {
        if (socket != null && socket.isConnected()) {
            return true;
        }
        String printerDeviceName = AppSettings.getStringPref("BluetoothPrinter", "");
        if (printerDeviceName.isEmpty()) {
            AppUtils.showWarning(ctx.getString(R.string.BluetoothPrinterIsNotSelected), true);
            return false;
        }
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // When the adapter is off, a system request to enable it is started from ctx, which is
        // cast to Activity; without BLUETOOTH_CONNECT permission the method returns false with no
        // warning.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            ((Activity) ctx).startActivityForResult(enableBluetooth, 0);
        }
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        BluetoothDevice device = null;
        // The first bonded device whose name matches exactly is taken; a name that differs only in
        // letter case does not match.
        for (BluetoothDevice iterator : pairedDevices) {
            if (iterator.getName().equals(printerDeviceName)) {
                device = iterator;
                break;
            }
        }
        if (device == null) {
            AppUtils.showWarning("Printer '" + printerDeviceName + "' not found", false);
            return false;
        }
        try {
            // Discovery is cancelled before connecting, since an ongoing discovery slows down
            // RFCOMM connections.
            mBluetoothAdapter.cancelDiscovery();
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                AppUtils.showWarning("No BLUETOOTH_CONNECT permission", true);
                return false;
            }
            // connect blocks until the link is up or throws; the stream is stored only after a
            // successful connect.
            socket = device.createRfcommSocketToServiceRecord(uuid);
            socket.connect();
            outputStream = socket.getOutputStream();
        } catch (Exception e) {
            AppUtils.showWarning(ctx.getString(R.string.ErrorSendingDataBluetoothPrinter) + ":\n" + e, true);
            return false;
        }
        return true;
    }

    /**
     * Sends a whole receipt: an optional header, the numbered item lines in one block, the total
     * in large font, a payment line and an optional footer, then closes the connection. Nothing is
     * printed when connectPrinter fails.
     */
    static void printReceipt(Context ctx, Document doc) {
        if (!connectPrinter(ctx)) {
            return;
        }
        String s = AppSettings.getStringPref("CheckHeader", "").trim();
        if (!s.isEmpty()) {
            printText(s + "\n--------------------------------", PrinterCommands.Alignment.Center, null);
        }
        sleep(100);

        String allLines = "";
        int lineno = 0;
        for (Document.DocumentLine line : doc.lines) {
            ++lineno;
            String d = "";
            // A non-empty description code is resolved through the DESCRIPTIONS directory and
            // passed to getDisplayName; an empty code passes an empty string.
            if (!line.description.isEmpty()) {
                d = Database.lookupValue(DirectoryState.DirectoryType.DESCRIPTIONS, line.description);
            }
            String amount = AppUtils.formatAmount(AppUtils.roundHalfUp(line.price, 2));
            // A positive discount prints as a minus percentage and a negative one as a plus
            // markup, e.g. -7 gives " +7%"; zero adds nothing.
            if (line.discount > 0) {
                amount += " -" + line.discount + "%";
            } else if (line.discount < 0) {
                amount += " +" + Math.abs(line.discount) + "%";
            }
            // Lines are joined with newline separators, so the block has no trailing newline;
            // printText adds one line feed after it.
            if (lineno > 1) {
                allLines += "\n";
            }
            allLines += lineno + ". " + line.product.getDisplayName(d)
                    + " " + AppUtils.formatWithUnit(line.count, line.unitName)
                    + " x " + amount + " = " + AppUtils.formatAmount(line.getAmount());
            if (lineno % 4 == 0) {
                sleep(100);
            }
        }
        printText(allLines, PrinterCommands.Alignment.Left, PrinterCommands.FontSize.Medium);
        printText("--------------------------------", PrinterCommands.Alignment.Center, null);
        printText("СУМА:       " + AppUtils.formatAmount(doc.sum), PrinterCommands.Alignment.Left, PrinterCommands.FontSize.Large);
        printText("--------------------------------", PrinterCommands.Alignment.Center, null);
        // The cast requires doc to be a CheckDocument; any other document type throws here.
        CheckDocument sale = (CheckDocument) doc;
        // For a payment type other than card or cash, no payment line is printed.
        String totalText = "";
        PrinterCommands.Alignment align = PrinterCommands.Alignment.Left;
        if (sale.paymentType == Document.PaymentType.CARD) {
            totalText = "Оплата карткою";
        } else if (sale.paymentType == Document.PaymentType.CASH) {
            totalText = "Оплата готівкою: " + AppUtils.formatAmount(sale.total);
            // Change is printed only when the cash given exceeds the document sum, e.g. total 200
            // and sum 153.40 give change 46.6 formatted by formatAmount. Exact or short payment
            // prints no change line.
            if (sale.total > doc.sum) {
                totalText += "\nРешта: " + AppUtils.formatAmount(sale.total - doc.sum);
            }
        }
        sleep(100);
        // With any other payment type totalText is empty, so only the alignment and font commands
        // and a line feed go out, leaving a blank line.
        printText(totalText, align, null);
        s = AppSettings.getStringPref("CheckBottom", "").trim();
        if (!s.isEmpty()) {
            printText("--------------------------------\n"+ s, PrinterCommands.Alignment.Center, null);
        }
        // A null alignment sends no alignment command, so this extra feed keeps whatever alignment
        // was set last.
        printText("\n", null, null);
        // Waits one second, then flushes and closes both stream and socket. The closed socket
        // reports not connected, so the next print opens a new connection.
        sleep(1000);
        try {
            outputStream.flush();
            outputStream.close();
            socket.close();
        } catch (Exception excep) {
            AppUtils.showWarning(excep + "\nExcep IntentPrint", true);
        }
    }

    /**
     * Packs a bitmap into a 1-bit raster, row after row, with the leftmost pixel of each group of
     * eight in the high bit. A pixel counts as dark when its weighted luminance (30% red, 59%
     * green, 11% blue) is under 160; alpha is ignored. Each byte is then inverted, so dark dots
     * end up as 0 bits, and light dots and padding end up as 1 bits.
     */
    public static RasterImage convertToRaster(Bitmap bitmap) {
        final int bitmapWidth = bitmap.getWidth();
        final int bitmapHeight = bitmap.getHeight();
        // Rows are padded to whole bytes; e.g. a 13 px wide bitmap needs 2 bytes per row, and the
        // last 3 bits of each row are padding.
        final int widthBytes = (bitmapWidth + 7) / 8;
        final int bitmapSizeInDots = bitmapWidth * bitmapHeight;
        final int[] pixels = new int[bitmapSizeInDots];

        bitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
        final byte[] bits = new byte[widthBytes * bitmapHeight];

        int p = 0;
        for (int y = 0; y < bitmapHeight; y++) {
            for (int xb = 0; xb < widthBytes; xb++) {
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = xb * 8 + bit;
                    boolean isBlack = false;
                    if (x < bitmapWidth) {
                        int argb = pixels[y * bitmapWidth + x];
                        // E.g. pure red (255,0,0) gives 255*30/100 = 76 and is dark, mid grey
                        // (128,128,128) gives 128 and is dark, and (200,200,200) gives 200 and is
                        // light.
                        int luminance = (((argb >> 16) & 0xFF) * 30
                                + ((argb >> 8) & 0xFF) * 59
                                + (argb & 0xFF) * 11) / 100;
                        isBlack = luminance < 160;
                    }
                    if (isBlack) {
                        value |= (0x80 >> bit);
                    }
                }
                // Eight dark pixels give value 0xFF, which is stored as 0x00; eight light pixels
                // are stored as 0xFF.
                bits[p++] = (byte) (value ^ 0xFF);
            }
        }
        RasterImage raster = new RasterImage();
        raster.widthBytes = widthBytes;
        raster.height = bitmapHeight;
        raster.bits = bits;
        return raster;
    }


    /**
     * An interruption ends the pause early and is swallowed, which leaves the thread's interrupt
     * flag cleared.
     */
    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {}
    }

    /**
     * Rounds mm * dpi / 25.4; e.g. 5 mm at 203 dpi gives 39.96, so 40 dots, and 2 mm gives 16.
     */
    public static int mmToDots(float mm) {
        return Math.round(mm * dpi / 25.4f);
    }

    /**
     * Writes one text block in this order: the alignment command when one is given, the font
     * command (Medium when null), the encoded text and a line feed. The code page comes from the
     * BluetoothPrinterCodepage setting, CP866 by default. An unknown code page name throws a
     * RuntimeException, while write errors only show a warning.
     */
    private static void printText(String msg, PrinterCommands.Alignment align, PrinterCommands.FontSize fontSize) {
        msg = msg.replace('і', 'i').replace('І', 'I');
        byte[] msgBytes;
        try {
            msgBytes = msg.getBytes(AppSettings.getStringPref("BluetoothPrinterCodepage", "CP866"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        try {
            if (align != null) {
                outputStream.write(PrinterCommands.Alignment.getCommand(align));
            }
            if (fontSize != null) {
                outputStream.write(PrinterCommands.FontSize.getCommand(fontSize));
            } else {
                outputStream.write(PrinterCommands.FontSize.getCommand(PrinterCommands.FontSize.Medium));
            }
            outputStream.write(msgBytes);
            outputStream.write(PrinterCommands.LINE_FEED);
        } catch (Exception excep) {
            AppUtils.showWarning(excep + "\nprintText", true);
        }
    }

    /**
     * Connects, renders a fixed word at 7 mm text height into a bitmap and sends it as a label
     * placed 5 mm from the left and top edges; the connection is left open afterwards.
     */
    public static void printTestLabel(Context ctx) {
        if(!connectPrinter(ctx)) return;

        float posXMm = 5.0f;
        float posYMm = 5.0f;
        int textSizeMm = 7;

        Bitmap bmp = BluetoothPrinter.renderTextMm("Товар", textSizeMm);
        sendTsplBitmap(posXMm, posYMm, BluetoothPrinter.convertToRaster(bmp));
    }

    /**
     * Sends one label script: label size and gap, density, a clear, a fixed text at 2 mm, then a
     * BITMAP command. That command's header ends at its mode parameter and is followed directly by
     * the raw raster bytes, then PRINT 1. The header gives the width in bytes and the height in
     * rows, both taken from the raster.
     */
    private static void sendTsplBitmap(float posXMm, float posYMm, RasterImage raster) {
        int posX = mmToDots(posXMm);
        int posY = mmToDots(posYMm);

        try {
            String header = "SIZE 25 mm," + 37 + " mm\r\n"
                    + "GAP 2 mm,0\r\n"
                    + "DENSITY 8\r\n"
                    + "CLS\r\n"
                    + "TEXT " + mmToDots(2) + ", " + mmToDots(2) + ",\"3\",0,1,1,\"testing\"\r\n"
                    + "BITMAP "
                    + posX + ","
                    + posY + ","
                    + raster.widthBytes + ","
                    + raster.height + ","
                    + "0,";
            outputStream.write(header.getBytes(StandardCharsets.US_ASCII));

            // The raster goes out unencoded between the ASCII header and the ASCII footer; its
            // length is widthBytes * height as built by convertToRaster.
            outputStream.write(raster.bits);

            outputStream.write("\r\nPRINT 1\r\n".getBytes(StandardCharsets.US_ASCII));
            outputStream.flush();
        } catch (Exception excep) {
            AppUtils.showWarning(excep + "\nsendTsplBitmap", true);
        }
    }

    /**
     * Changes the dpi for every later mmToDots call in the process, including label positions and
     * text sizes.
     */
    public static void setDpi(int dpi) {
        BluetoothPrinter.dpi = dpi;
    }

    /**
     * Draws the text in bold sans-serif black on a white bitmap whose pixels map one-to-one to
     * printer dots, so textSizeDots is also the text size in pixels.
     */
    public static Bitmap renderText(final String text, float textSizeDots) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(textSizeDots);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.LEFT);

        Paint.FontMetrics fm = paint.getFontMetrics();
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int textWidth = bounds.width();
        int pad = 8;
        // E.g. text 100 px wide becomes 116 px with padding and is rounded up to 120 below; the
        // height is the font's ascent-to-descent span plus 16.
        int width = textWidth + pad * 2;
        int height = (int) Math.ceil(fm.descent - fm.ascent) + pad * 2;
        // Ширина кратна 8 точкам для растровой печати
        width = (width + 7) / 8 * 8;

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);

        float x = pad;
        // Ascent is negative, so the baseline sits at pad plus the ascent height and the tallest
        // glyph top lands on the top padding.
        float y = pad - fm.ascent;
        canvas.drawText(text, x, y, paint);

        return bmp;
    }

    /**
     * The size goes through mmToDots first, e.g. 7 mm gives 56 dots at 203 dpi.
     */
    public static Bitmap renderTextMm(final String text, int textSizeMm) {
        return renderText(text, BluetoothPrinter.mmToDots(textSizeMm));
    }

    /**
     * Output of convertToRaster: bits holds height rows of widthBytes bytes each, stored in row
     * order.
     */
    static class RasterImage {
        int widthBytes;
        int height;
        byte[] bits;
    }

    /**
     * Raw printer command byte arrays; the Alignment and FontSize enums wrap the alignment and
     * font arrays that printText sends.
     */
    public static class PrinterCommands {
        public static final byte[] INIT = {27, 64};
        public static byte[] LINE_FEED = new byte[] {0x0A};
        public static byte[] CODE_PAGE_CFG = { 0x14, 33, 0 };
        public static byte[] BARCODE_HEIGHT = { 29, 104, 100 };
        public static byte[] BARCODE_TYPE = { 0x1D, 0x6B, 2 };
        public static byte[] NULL_BYTE = { 00 };
        public static byte[] CODE_PAGE = { 0x1b, 0x63, 0x30, 0x02 };
        public static byte[] CUT_PAPER = { 0x1D, 'V', 0x42, 0x00 };
        public static byte[] CODE_TABLE = { 0x1b, 't', 17 };
        public static byte[] BITMAP_MODE = { 0x1B, 0x2A, 33, -128, 0 };
        public static byte[] LINE_SPACING_24 = { 0x1B, 0x33, 24 };
        public static byte[] LINE_SPACING_30 = { 0x1B, 0x33, 30 };
        public static byte[] PRINTER_STATUS_1 = { 0x10, 0x04, 0x01 };
        public static byte[] PRINTER_STATUS_2 = { 0x10, 0x04, 0x02 };
        public static byte[] PRINTER_STATUS_3 = { 0x10, 0x04, 0x03 };
        public static byte[] PRINTER_STATUS_4 = { 0x10, 0x04, 0x04 };

        public static final byte[] CHARSET = {0x1b, 'r', 0};
        public static final byte[] FONT_DOUBLE_SIZE = {28, 33, 1, 27, 33, 1};
        public static final byte[] ALIGN_LEFT = {0x1b, 'a', 0}; // Left
        public static final byte[] ALIGN_RIGHT = {0x1b, 'a', 2}; // Right
        public static final byte[] ALIGN_CENTER = {0x1b, 'a', 1}; // Center
        public static final byte[] BOLD_OFF = {27, 69, 0};
        public static final byte[] TAB_POSITIONS = new byte[]{27, 68, 20, 28, 0};
        public static final byte[] TAB_CLEAR = new byte[]{27, 68, 0 };
        public static final byte[] FEED_DOTS = new byte[]{27, 74, 64};
        public static final byte[] QUERY_STATUS = new byte[]{29, 40, 65};
        public static final byte[] FONT_NORMAL = { 27, 33, 0b00000000 };
        public static final byte[] FONT_SMALL_CFG = { 27, 33, 0b00000011 };
        public static final byte[] FONT_LARGE_CFG = { 27, 33, 0b00010000 };

        enum Alignment {
            Left (ALIGN_LEFT),
            Right (ALIGN_RIGHT),
            Center (ALIGN_CENTER),
            ;
            private byte[] command;

            Alignment(byte[] pc) {
                this.command = pc;
            }

            /**
             * Returns the enum's own array rather than a copy, so changing its contents changes
             * every later command.
             */
            static byte[] getCommand(Alignment a) {
                return a.command;
            }
        }

        /**
         * Medium maps to FONT_NORMAL; printText also falls back to it when no size is given.
         */
        enum FontSize {
            Medium (FONT_NORMAL),
            Small (FONT_SMALL_CFG),
            Large (FONT_LARGE_CFG),
            ;
            private byte[] command;

            FontSize(byte[] pc) {
                this.command = pc;
            }

            static byte[] getCommand(FontSize sz) {
                return sz.command;
            }
        }
    }
}
