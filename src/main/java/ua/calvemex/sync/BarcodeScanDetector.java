/*
 * Recognises barcode-scanner input among keystrokes by timing, since a scanner types digits much
 * faster than a person. addDigit buffers digits and drops the buffer whenever the rhythm looks
 * human. A repeating 100 ms timer calls flushScan, which hands a finished code of 8 digits, or of
 * 13 to 18 digits, to the owning activity and empties the buffer. ScanResult looks a code up in
 * the local scancodes table and turns it into a directory record. The timer ticks on the looper of
 * the thread that built the detector and the list has no locking, so addDigit belongs on that
 * thread too.
 */
package ua.calvemex.sync;

import android.app.Activity;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.CountDownTimer;

import java.io.Serializable;
import java.util.ArrayList;

public class BarcodeScanDetector {

    /**
     * Digits of the scan in progress, oldest first; cleared after each delivered code or when the
     * timing rules reject the sequence.
     */
    private ArrayList<Keystroke> keystrokes;
    private Activity activity;
    private CountDownTimer tickInterval;

    public BarcodeScanDetector(Activity activity) {
        keystrokes = new ArrayList<>();
        this.activity = activity;

        // The huge total duration keeps the ticks running until the activity is destroyed and
        // cancels the timer.
        tickInterval = new CountDownTimer(1000000000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Polling is what notices the end of a scan, because no key event arrives after
                // the last digit.
                flushScan();
            }
            @Override
            public void onFinish() {
            }
        };

        tickInterval.start();
    }

    /**
     * Stops the ticks; without this the timer keeps firing and keeps its reference to the
     * activity.
     */
    public void cancel() {
        tickInterval.cancel();
    }

    class Keystroke {
        String digit;
        long timestamp;

        Keystroke(String digit) {
            this.digit = digit;
            this.timestamp = System.currentTimeMillis();
        }
    }

    private long timeSinceLastKey() {
        // Returns 0 when nothing is buffered, so an empty buffer looks like a key pressed just
        // now.
        return keystrokes.isEmpty() ? 0 : System.currentTimeMillis() - keystrokes.get(keystrokes.size() - 1).timestamp;
    }

    private long scanDuration() {
        // Span from first to last key in ms; with fewer than two keys there is no span, so 0.
        return (keystrokes.size() < 2) ? 0 : keystrokes.get(keystrokes.size() - 1).timestamp - keystrokes.get(0).timestamp;
    }

    private String joinedDigits() {
        String result = "";
        for (Keystroke keystroke : keystrokes)
            result += keystroke.digit;
        return result;
    }

    private void flushScan() {
        // Only 8 keys, or at least 13, count as a finished code; addDigit caps the buffer at 18,
        // so the second case covers 13 to 18. Other lengths stay buffered until addDigit discards
        // them after a pause.
        boolean likely_EAN8 = keystrokes.size() == 8;
        boolean likely_EAN13 = keystrokes.size() >= 13;

        if (!likely_EAN8 && !likely_EAN13) return;

        // Waits 100 ms after the last key, so a 13-digit prefix of a longer code is not delivered
        // while keys are still arriving.
        if (timeSinceLastKey() < 100) return;

        if (activity instanceof DocumentActivity)
            ((DocumentActivity) activity).onScanCode(joinedDigits());
        else if (activity instanceof DirectoryActivity)
            ((DirectoryActivity) activity).onScancode(joinedDigits());


        // Cleared even when the activity is of neither type, so the code is dropped rather than
        // offered again on the next tick.
        keystrokes.clear();
    }

    public void addDigit(char digit) {
        String digitString = String.valueOf(digit);
        // Non-digit characters are ignored without touching the buffer or its timing.
        if (!"0123456789".contains(digitString)) return;

        if (!keystrokes.isEmpty()) {
            // A pause over 100 ms ends the previous sequence, so the new key starts a fresh one.
            if (timeSinceLastKey() > 100)
                keystrokes.clear();
        }

        keystrokes.add(new Keystroke(digitString));

        if (keystrokes.size() > 18) {
            keystrokes.clear();
        } else if (keystrokes.size() > 2) {
            // Integer average over all keys: 13 keys spanning 480 ms give 480 / 13 = 36 and are
            // kept; spanning 780 ms they give 60 and are cleared as human typing. The check starts
            // from the third key.
            if (scanDuration() / keystrokes.size() > 50)  // average interval > 50ms
                keystrokes.clear();
        }
    }

    public static class ScanResult implements Serializable {
        public String scancode = "";
        public String item = "";
        public String unit = "";
        public double ratio = 0;
        public String description = "";
        public DirectoryState.DirectoryType type = DirectoryState.DirectoryType.UNDEFINED;
        public boolean found = false;

        public ScanResult(String scancode) {
            // Codes of 7 or fewer characters skip the lookup and leave found false and scancode
            // empty.
            if (scancode.length() > 7) {
                this.scancode = scancode;

                // sqlEscapeString quotes the code as an SQL literal. The LEFT JOIN keeps a
                // scancode whose unit has no units row; its ratio column is then null.
                String query = "SELECT scancodes.item, scancodes.unit, scancodes.description, scancodes.table_name, units.ratio FROM `scancodes` " +
                        "LEFT JOIN `units` ON scancodes.unit = units.uuid WHERE scancode = " + DatabaseUtils.sqlEscapeString(this.scancode);

                try (Cursor cursor = Database.rawQuery(query)) {
                    // Only the first matching row is used.
                    if (cursor != null && cursor.moveToNext()) {
                        found = true;
                        item = AppUtils.getCursorString(cursor, "item");
                        unit = AppUtils.getCursorString(cursor, "unit");
                        ratio = AppUtils.getCursorDouble(cursor, "ratio");
                        description = AppUtils.getCursorString(cursor, "description");
                        String directoryTable = AppUtils.getCursorString(cursor, "table_name");
                        // An empty table name counts as products; any name other than products or
                        // clients leaves type UNDEFINED.
                        if (directoryTable.isEmpty() || directoryTable.equals("products"))
                            type = DirectoryState.DirectoryType.PRODUCTS;
                        else if (directoryTable.equals("clients"))
                            type = DirectoryState.DirectoryType.CLIENTS;
                    }
                }
            }
        }

        public DocumentRecord toRecord() {
            // Returns null for UNDEFINED, which is the type left on a code that was not found.
            if (type == DirectoryState.DirectoryType.PRODUCTS)
                return new Product(item);
            else if (type == DirectoryState.DirectoryType.CLIENTS)
                return new Client(item);
            else if (type == DirectoryState.DirectoryType.PARTNERS)
                return new Partner(item);
            else return null;
        }
    }

}
