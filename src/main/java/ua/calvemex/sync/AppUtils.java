package ua.calvemex.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared helpers: SQL text, cursor reading, dates and numbers, document-type sets, files, URLs,
 * messages and small view tasks. Everything is static.
 */
public class AppUtils {

    /**
     * Fixed width with the largest unit first, so these strings sort as text in time order.
     */
    static final String SQL_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    static final String SQL_DATE = "yyyy-MM-dd";
    // Exchange files and servers give dates in one of these forms; the first that parses whole wins.
    private static final String[] EXCHANGE_DATE_FORMATS = {SQL_DATE_TIME, "yyyy-MM-dd'T'HH:mm:ss", "yyyyMMddHHmmss",
            "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy H:mm:ss", "dd.MM.yyyy HH:mm", SQL_DATE, "yyyyMMdd", "dd.MM.yyyy"};
    /**
     * Written into the build column of every crashes row by logError.
     */
    private static final String BUILD_DATE = "2026-05-26 13:33:02";
    // Keeps the page being printed alive until its print job has been handed over.
    private static WebView printView;

    /** Result text with a success flag. */
    public static class FlaggedText {
        public final boolean flag;
        public final String text;

        public FlaggedText(boolean flag, String text) {
            this.flag = flag;
            this.text = text;
        }
    }

    /** "table/uuid" split at the first slash. A value without a slash has no second part. */
    public static class PathPair {
        private final String first;
        private final String second;

        /**
         * Example: "orders/ab/12" gives "orders" and "ab/12"; null or "" gives "" and "".
         */
        public PathPair(String path) {
            String value = nullToEmpty(path);
            int index = value.indexOf('/');
            first = index < 0 ? value : value.substring(0, index);
            second = index < 0 ? "" : value.substring(index + 1);
        }

        public String getFirst() { return first; }

        public String getSecond() { return second; }
    }

    /**
     * A server setting made into a script address: a scheme is added when missing, and the script
     * is appended to the path (before a query) unless the setting already names a .php file. host is scheme and authority, ""
     * when the setting is empty.
     */
    public static class ParsedUrl {
        public final String url;
        public final String host;

        public ParsedUrl(String server, String script) {
            String value = normalizeUrl(server, true);
            String path = value.contains("?") ? value.substring(0, value.indexOf('?')) : value;
            if (value.isEmpty() || TextUtils.isEmpty(script) || path.toLowerCase(Locale.ROOT).endsWith(".php"))
                url = value;
            else
                url = normalizeUrl(path, false) + "/" + script + value.substring(path.length());
            int start = value.indexOf("://");
            // The search starts after "://", so the slashes of the scheme don't end the host.
            int end = start < 0 ? -1 : indexOfAny(value, "/?#", start + 3);
            host = start < 0 ? "" : end < 0 ? value : value.substring(0, end);
        }

        /**
         * False for an empty setting and for a value with nothing between the scheme and the path.
         */
        public boolean hasHost() { return !host.isEmpty() && !host.endsWith("://"); }
    }

    /**
     * Udefined leaves a calendar's time as it is; see applyBoundary.
     */
    enum DayBoundary {Udefined, BeginOfDay, EndOfDay}

    /**
     * Load progress of a directory list, shared by the loader thread and the screen. The panel is
     * shown only for lists long enough to report more than once.
     */
    static class ProgressTracker {
        private static final int STEP = 100;
        private static volatile boolean active;
        private static volatile int total;
        private static volatile int current;

        /**
         * total and current are written before active, so a reader that sees active true also sees
         * the new counts.
         */
        static void start(int count) {
            total = count;
            current = 0;
            active = true;
        }

        static boolean isActive() { return active; }

        /**
         * current++ reads and then writes, so counts should come from the loader thread alone.
         */
        static void increment() { current++; }

        static void reset() {
            // active is cleared first, so isReady turns false before the counts go to zero.
            active = false;
            total = 0;
            current = 0;
        }

        /**
         * True at 0, 100, 200 and so on.
         */
        static boolean shouldReport() { return current % STEP == 0; }

        /**
         * Multiplied as long so large counts don't overflow int. Example: 250 of 1000 gives 25.
         */
        static int percentDone() { return total <= 0 ? 0 : (int) (current * 100L / total); }

        static boolean isReady() { return active && total > STEP; }
    }

    /** A one-pixel line under every row of a RecyclerView. */
    static class DividerDecoration extends RecyclerView.ItemDecoration {
        private final Paint paint = new Paint();

        DividerDecoration(Context context, boolean dark) {
            paint.setColor(dark ? Color.DKGRAY : Color.LTGRAY);
            // One dp wide, and never thinner than one pixel.
            paint.setStrokeWidth(Math.max(1f, context.getResources().getDisplayMetrics().density));
        }

        @Override
        public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                // Adding the translation keeps the line under a row while it animates.
                float y = child.getBottom() + child.getTranslationY();
                canvas.drawLine(parent.getPaddingLeft(), y, parent.getWidth() - parent.getPaddingRight(), y, paint);
            }
        }
    }

    // ---- SQL text ----

    static String escapeSql(String value) {
        // Doubling the quote is SQL's escape inside a quoted literal; null becomes "", which the
        // caller's quotes turn into ''.
        return value == null ? "" : value.replace("'", "''");
    }

    static int boolToInt(boolean value) {
        return value ? 1 : 0;
    }

    // Strings are quoted as they come (callers escape them), numbers stay bare and a value that
    // starts with '#' is an SQL expression.
    private static String sqlLiteral(Object value) {
        // null is written as an empty string, not as SQL NULL. Example: "#datetime('now')" is
        // written bare as datetime('now').
        if (value == null) return "''";
        if (value instanceof Boolean) return (Boolean) value ? "1" : "0";
        if (value instanceof Number) return value.toString();
        String text = value.toString();
        return text.startsWith("#") ? text.substring(1) : "'" + text + "'";
    }

    /**
     * Columns follow the map's iteration order. Keys and the table go inside backticks as given.
     * Example: {name="x", qty=2} gives INSERT INTO `t` (`name`, `qty`) VALUES ('x', 2).
     */
    static String buildInsertSql(String table, Map<String, ?> values, boolean replace) {
        StringBuilder columns = new StringBuilder();
        StringBuilder literals = new StringBuilder();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            if (columns.length() > 0) {
                columns.append(", ");
                literals.append(", ");
            }
            columns.append('`').append(entry.getKey()).append('`');
            literals.append(sqlLiteral(entry.getValue()));
        }
        return (replace ? "REPLACE" : "INSERT") + " INTO `" + table + "` (" + columns + ") VALUES (" + literals + ")";
    }

    static String buildUpdateSql(String table, Map<String, ?> values, String where) {
        StringBuilder sets = new StringBuilder();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            if (sets.length() > 0) sets.append(", ");
            sets.append('`').append(entry.getKey()).append("` = ").append(sqlLiteral(entry.getValue()));
        }
        // An empty where updates every row of the table.
        return "UPDATE `" + table + "` SET " + sets + (TextUtils.isEmpty(where) ? "" : " WHERE " + where);
    }

    /**
     * For IN lists. Example: ["a", "b'c"] gives 'a','b''c'; an empty collection gives "".
     */
    static String joinQuoted(Collection<String> values) {
        StringBuilder result = new StringBuilder();
        for (String value : values) {
            if (result.length() > 0) result.append(',');
            result.append('\'').append(escapeSql(value)).append('\'');
        }
        return result.toString();
    }

    static String joinLines(Collection<String> lines) {
        return TextUtils.join("\n", lines);
    }

    static String[] splitPipe(String line) {
        // The limit -1 keeps trailing empty fields: "a||" gives ["a", "", ""], and "" gives one
        // empty field.
        return nullToEmpty(line).split("\\|", -1);
    }

    /** Index of the last whole-word occurrence, case ignored, or -1. */
    static int findLastWordIndex(String text, String word) {
        // Each find resumes after the previous match, so the last start found is the last
        // occurrence.
        Matcher matcher = wordPattern(word, false).matcher(nullToEmpty(text));
        int result = -1;
        while (matcher.find()) result = matcher.start();
        return result;
    }

    static boolean containsWord(String text, String word, boolean caseSensitive) {
        return wordPattern(word, caseSensitive).matcher(nullToEmpty(text)).find();
    }

    private static Pattern wordPattern(String word, boolean caseSensitive) {
        // Lookarounds rather than \b, so a word that starts or ends with a non-word character such
        // as "#1" is still bounded. With UNICODE_CHARACTER_CLASS, \w takes in letters of any
        // script and '_', so "cat" is not found in "cat_1". The pattern is compiled on every call.
        return Pattern.compile("(?<![\\w])" + Pattern.quote(word) + "(?![\\w])",
                caseSensitive ? Pattern.UNICODE_CHARACTER_CLASS : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.UNICODE_CHARACTER_CLASS);
    }

    // ---- Cursor reading by column name: "" / 0 / false for a missing column or a NULL ----

    private static int column(Cursor cursor, String name) {
        int index = cursor.getColumnIndex(name);
        // A missing column and a NULL value both give -1, so each getter returns its default
        // instead of reading.
        return index != -1 && !cursor.isNull(index) ? index : -1;
    }

    static String getCursorString(Cursor cursor, String name) {
        int index = column(cursor, name);
        return index == -1 ? "" : nullToEmpty(cursor.getString(index));
    }

    static long getCursorLong(Cursor cursor, String name) {
        int index = column(cursor, name);
        return index == -1 ? 0 : cursor.getLong(index);
    }

    static int getCursorInt(Cursor cursor, String name) {
        int index = column(cursor, name);
        return index == -1 ? 0 : cursor.getInt(index);
    }

    static double getCursorDouble(Cursor cursor, String name) {
        int index = column(cursor, name);
        return index == -1 ? 0 : cursor.getDouble(index);
    }

    static boolean getCursorBoolean(Cursor cursor, String name) {
        return getCursorInt(cursor, name) != 0;
    }

    // ---- Export status: CreatedOnPDA is 0, the column default that insert() leaves ----

    static int exportStatusToInt(MyApplication.ClientStatus status) {
        // These numbers are stored in the tables, so changing one changes the meaning of rows
        // already saved. null and Undefined give -1.
        if (status == null) return -1;
        switch (status) {
            case CreatedOnPDA: return 0;
            case CreatedInCenter: return 1;
            case ExportedToCenter: return 2;
            case ExportedAndExistingInCenter: return 3;
            case DemoData: return 4;
            default: return -1;
        }
    }

    static MyApplication.ClientStatus intToExportStatus(int value) {
        for (MyApplication.ClientStatus status : MyApplication.ClientStatus.values())
            if (status != MyApplication.ClientStatus.Undefined && exportStatusToInt(status) == value) return status;
        return MyApplication.ClientStatus.Undefined;
    }

    /** Only records made on this device may be edited; for others the reason is shown. */
    static boolean checkEditable(MyApplication.ClientStatus status) {
        if (status == MyApplication.ClientStatus.CreatedOnPDA) return true;
        Context context = MyApplication.getInstance();
        // Every other status, including null, Undefined and DemoData, shows the exported message.
        if (status == MyApplication.ClientStatus.CreatedInCenter)
            showInfoToast(context.getString(R.string.CreatedInCenterDocumentCanNotBeSaved), false);
        else
            showInfoToast(context.getString(R.string.ExportedDocumentCanNotBeSaved), false);
        return false;
    }

    // ---- Document types. Database.getDocumentColumns gives each table its columns from these ----

    private static boolean isOneOf(Document.DocumentType type, Document.DocumentType... types) {
        // A null type is never one of them.
        return type != null && Arrays.asList(types).contains(type);
    }

    /** Cash receipts and payments: lines refer to base documents with a sum. */
    static boolean isCashOperation(Document.DocumentType type) {
        return isOneOf(type, Document.DocumentType.CASH, Document.DocumentType.CASH_MINUS);
    }

    static boolean isFinancialDocument(Document.DocumentType type) {
        return isCashOperation(type);
    }

    /** Stock movements inside the company: no counterparty and no money. */
    static boolean isInventoryOperation(Document.DocumentType type) {
        return isOneOf(type, Document.DocumentType.POSTING, Document.DocumentType.TRANSFER, Document.DocumentType.REVISION);
    }

    static boolean isPurchaseDocument(Document.DocumentType type) {
        return isOneOf(type, Document.DocumentType.PURCHASE_ORDER, Document.DocumentType.PURCHASE, Document.DocumentType.PURCHASE_RETURN);
    }

    /** Types with a counterparty: the client, contract, partner and agreement columns. */
    static boolean isStockDocument(Document.DocumentType type) {
        // Defined by exclusion, so a new DocumentType falls in here unless it is excluded. Cash
        // types and CHECK are included.
        return type != null && type != Document.DocumentType.UNDEFINED && type != Document.DocumentType.VISIT_PLAN
                && !isInventoryOperation(type);
    }

    /** Types written for a partner and its agreement; a retail check has none. */
    static boolean isOrderOrPurchaseDocument(Document.DocumentType type) {
        return isStockDocument(type) && type != Document.DocumentType.CHECK;
    }

    /** Types with product lines: the store column and chooser, scanning. */
    static boolean isTradeDocument(Document.DocumentType type) {
        // VISIT_PLAN and cash types are left out whatever hasLines() reports.
        return type != null && type.hasLines() && type != Document.DocumentType.VISIT_PLAN && !isCashOperation(type);
    }

    static boolean canUseStores(Document.DocumentType type) {
        return isTradeDocument(type);
    }

    static boolean canScanCodes(Document.DocumentType type) {
        return isTradeDocument(type);
    }

    /** Types that carry money: the sum and currency columns, prices and discounts in lines. */
    static boolean isTradeDocumentWithCash(Document.DocumentType type) {
        return isStockDocument(type);
    }

    /** The company column: every type with a contract, since the company is the contract's. */
    static boolean isSaleOrPurchase(Document.DocumentType type) {
        return isStockDocument(type);
    }

    static boolean isOrderOrSale(Document.DocumentType type) {
        return isOneOf(type, Document.DocumentType.ORDER, Document.DocumentType.SALE);
    }

    /** The delivery address column. */
    static boolean isOrderOrSaleOnly(Document.DocumentType type) {
        return isOrderOrSale(type);
    }

    /** The shipping date column. */
    static boolean isSaleOrOrder(Document.DocumentType type) {
        return isOrderOrSale(type);
    }

    /** A receipt is shown only while the RETAIL feature is enabled. */
    static boolean isDocumentVisible(Document.DocumentType type) {
        // The preference key holds the constant's name, so renaming a DocumentType constant drops
        // the user's saved choice back to the default.
        return type != null && type != Document.DocumentType.UNDEFINED && AppSettings.getBooleanPref("ShowDoc" + type.name(), true)
                && (type != Document.DocumentType.CHECK || AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.RETAIL));
    }

    static DirectoryState.DirectoryType parseDirectoryType(String name) {
        // An exact, case-sensitive match; null or an unknown name gives UNDEFINED.
        for (DirectoryState.DirectoryType type : DirectoryState.DirectoryType.values())
            if (type.name().equals(name)) return type;
        return DirectoryState.DirectoryType.UNDEFINED;
    }

    static DirectoryState.DirectoryType findDirectoryTypeByTable(String table) {
        for (DirectoryState.DirectoryType type : DirectoryState.DirectoryType.values())
            if (type != DirectoryState.DirectoryType.UNDEFINED && type.getKey().equals(table)) return type;
        return DirectoryState.DirectoryType.UNDEFINED;
    }

    // ---- Dates ----

    private static String format(String pattern, Date date) {
        // A new formatter on each call because SimpleDateFormat keeps state between calls and
        // can't be shared across threads. Locale.ROOT keeps ASCII digits. The default time zone
        // applies.
        return new SimpleDateFormat(pattern, Locale.ROOT).format(date);
    }

    static String formatTimestamp(long millis, boolean dateOnly) {
        return format(dateOnly ? SQL_DATE : SQL_DATE_TIME, new Date(millis));
    }

    static String nowSqlFormatted(boolean dateOnly) {
        return formatTimestamp(System.currentTimeMillis(), dateOnly);
    }

    static String currentDateTime(boolean dateOnly) {
        return nowSqlFormatted(dateOnly);
    }

    static String formatCalendar(Calendar calendar) {
        return formatTimestamp(calendar.getTimeInMillis(), false);
    }

    /** Date as shown to the user. */
    static String formatDateMillis(long millis, boolean dateOnly) {
        return format(dateOnly ? "dd.MM.yyyy" : "dd.MM.yyyy HH:mm", new Date(millis));
    }

    private static Date parseDate(String value) {
        String text = nullToEmpty(value).trim();
        // ISO text with fractions or a zone is read up to the seconds.
        if (text.length() > 19 && (text.charAt(10) == 'T' || text.charAt(10) == ' ')) text = text.substring(0, 19);
        for (String pattern : EXCHANGE_DATE_FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.ROOT);
            // Strict, so a month of 13 or a day of 32 fails instead of rolling over.
            parser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(text, position);
            // The whole text must be read, so a date-only text can't match a longer pattern in
            // part. Empty text matches nothing and gives null.
            if (date != null && position.getIndex() == text.length()) return date;
        }
        return null;
    }

    /** An exchange date as SQL text, or "" when it cannot be read. */
    static String normalizeDate(String value) {
        Date date = parseDate(value);
        // A date without a time gets 00:00:00.
        return date == null ? "" : format(SQL_DATE_TIME, date);
    }

    /** SQL date as shown to the user; text that is no date is returned as it is. */
    static String convertDateFormat(String sqlDate, boolean dateOnly) {
        Date date = parseDate(sqlDate);
        return date == null ? nullToEmpty(sqlDate) : formatDateMillis(date.getTime(), dateOnly);
    }

    /** SQL date as the exchange writes it: yyyyMMddHHmmss. */
    static String removeSeparators(String sqlDate) {
        // Only '-', ':' and ' ' are removed, so "yyyy-MM-dd HH:mm:ss" becomes "yyyyMMddHHmmss". A
        // 'T' separator stays.
        return nullToEmpty(sqlDate).replace("-", "").replace(":", "").replace(" ", "");
    }

    private static Calendar applyBoundary(Calendar calendar, DayBoundary boundary) {
        if (boundary == DayBoundary.BeginOfDay) return calculatePeriodBoundary(calendar, MyApplication.DateRange.BeginOfDay);
        if (boundary == DayBoundary.EndOfDay) return calculatePeriodBoundary(calendar, MyApplication.DateRange.EndOfDay);
        return calendar;
    }

    static Calendar calendarFor(long millis, DayBoundary boundary) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return applyBoundary(calendar, boundary);
    }

    /** Calendar of an SQL date; now when the text is no date. */
    static Calendar parseDateToCalendar(String sqlDate, DayBoundary boundary) {
        Date date = parseDate(sqlDate);
        return calendarFor(date == null ? System.currentTimeMillis() : date.getTime(), boundary);
    }

    /**
     * A copy of the calendar moved to the boundary: begin or end of its day, week (Monday to
     * Sunday) or month; Days7 and Days30 give the begin of the day 7 or 30 days back, and the
     * current day, week and month their begin. Undefined leaves the time as it is.
     */
    static Calendar calculatePeriodBoundary(Calendar value, MyApplication.DateRange range) {
        // Worked on a clone, so the caller's calendar is left unchanged.
        Calendar calendar = (Calendar) value.clone();
        if (range == null || range == MyApplication.DateRange.Undefined) return calendar;
        switch (range) {
            // Example: from a Wednesday, Days7 gives the Wednesday before at 00:00:00.000.
            case Days7: calendar.add(Calendar.DAY_OF_MONTH, -7); break;
            case Days30: calendar.add(Calendar.DAY_OF_MONTH, -30); break;
            case CurrentWeek: case BeginOfWeek: case EndOfWeek:
                // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so (d + 5) % 7 is the number
                // of days since Monday: Monday (2) gives 0, Saturday (7) gives 5, Sunday (1) gives
                // 6.
                calendar.add(Calendar.DAY_OF_MONTH, -((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7));
                if (range == MyApplication.DateRange.EndOfWeek) calendar.add(Calendar.DAY_OF_MONTH, 6);
                break;
            case CurrentMonth: case BeginOfMonth: calendar.set(Calendar.DAY_OF_MONTH, 1); break;
            // getActualMaximum gives 28 to 31 depending on the month and year.
            case EndOfMonth: calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)); break;
            default: break;
        }
        // Every range that is not an end, including BeginOfDay and the current-period ranges,
        // moves to 00:00:00.000.
        boolean end = range == MyApplication.DateRange.EndOfDay || range == MyApplication.DateRange.EndOfWeek
                || range == MyApplication.DateRange.EndOfMonth;
        calendar.set(Calendar.HOUR_OF_DAY, end ? 23 : 0);
        calendar.set(Calendar.MINUTE, end ? 59 : 0);
        calendar.set(Calendar.SECOND, end ? 59 : 0);
        calendar.set(Calendar.MILLISECOND, end ? 999 : 0);
        return calendar;
    }

    static MyApplication.DateRange parsePeriod(String name) {
        for (MyApplication.DateRange range : MyApplication.DateRange.values())
            if (range.name().equals(name)) return range;
        return MyApplication.DateRange.Undefined;
    }

    // ---- Numbers and text ----

    static double roundHalfUp(double value, int digits) {
        // BigDecimal.valueOf throws on NaN and infinity, so these are returned unchanged.
        if (Double.isNaN(value) || Double.isInfinite(value)) return value;
        // valueOf goes through Double.toString, so 1.005 rounds to 1.01, not to the 1.00 that its
        // binary value would give.
        return BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).doubleValue();
    }

    static double round(double value, int digits) {
        return roundHalfUp(value, digits);
    }

    static double ceilDecimals(double value, int digits) {
        // CEILING rounds toward positive infinity: 1.231 gives 1.24 and -1.231 gives -1.23.
        return BigDecimal.valueOf(value).setScale(digits, RoundingMode.CEILING).doubleValue();
    }

    static String formatAmount(double value) {
        // Locale.ROOT keeps '.' as the decimal separator whatever the device language.
        return String.format(Locale.ROOT, "%.2f", roundHalfUp(value, 2));
    }

    static String formatDecimal(double value, int digits) {
        // A negative digit count is treated as 0.
        return String.format(Locale.ROOT, "%." + Math.max(0, digits) + "f", roundHalfUp(value, Math.max(0, digits)));
    }

    /** A quantity with up to three decimals and no trailing zeros. */
    static String formatQuantity(double value) {
        // toPlainString keeps whole numbers out of exponent form: 1000.0 gives "1000" rather than
        // "1E+3", and 2.500 gives "2.5".
        return BigDecimal.valueOf(roundHalfUp(value, 3)).stripTrailingZeros().toPlainString();
    }

    static String formatWithUnit(double value, String unit) {
        return formatQuantity(value) + (TextUtils.isEmpty(unit) ? "" : " " + unit);
    }

    static String formatLong(long value) {
        // Grouping follows the device locale, so the separator changes with the language.
        return String.format(Locale.getDefault(), "%,d", value);
    }

    static String formatFileSize(File file) {
        return android.text.format.Formatter.formatFileSize(MyApplication.getInstance(), file == null ? 0 : file.length());
    }

    static int percent(long current, long total) {
        // Multiplied as long and truncated: 3 of 8 gives 37.
        return total <= 0 ? 0 : (int) (current * 100 / total);
    }

    /** Reads "1 234,5" as well as "1234.5"; 0 when the text is no number. */
    static double parseLocalizedDouble(String text) {
        try {
            // The comma becomes a point before the spaces go, so "1 234,5" reads 1234.5. "1,234.5"
            // becomes "1.234.5" and gives 0.
            return Double.parseDouble(nullToEmpty(text).replace(',', '.').replaceAll("[\\s\\u00A0]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static int parseIntOr(String text, int defaultValue) {
        try {
            return Integer.parseInt(nullToEmpty(text).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    static long parseLongOr(String text, long defaultValue) {
        try {
            return Long.parseLong(nullToEmpty(text).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    static int clampValue(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    static String truncate(String value, int length) {
        String text = nullToEmpty(value);
        return text.length() <= length ? text : text.substring(0, length);
    }

    static String stripColon(String text) {
        String result = nullToEmpty(text).trim();
        // Only one trailing colon is removed: "Name :" gives "Name".
        return result.endsWith(":") ? result.substring(0, result.length() - 1).trim() : result;
    }

    static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /** The highest name in sort order, or "". */
    static String maxSorted(Collection<String> names) {
        String result = "";
        // compareTo orders by UTF-16 code units with case counting. Starting from "", any
        // non-empty name wins, and an empty collection or one holding only nulls gives "".
        for (String name : names) if (name != null && name.compareTo(result) > 0) result = name;
        return result;
    }

    /** A delivery address stored as an address uuid shows its name; typed text shows itself. */
    static String resolveName(String address) {
        String name = TextUtils.isEmpty(address) ? "" : Database.lookupValue(DirectoryState.DirectoryType.ADDRESSES, address);
        // When the lookup gives "", the stored text is shown as it is.
        return name.isEmpty() ? nullToEmpty(address) : name;
    }

    private static int indexOfAny(String text, String chars, int from) {
        for (int i = from; i < text.length(); i++) if (chars.indexOf(text.charAt(i)) != -1) return i;
        return -1;
    }

    // ---- Files and URLs ----

    /** Names of the files in dir with the prefix and suffix whose size is within the limits (0: no limit). */
    static ArrayList<String> listFiles(String dir, String prefix, String suffix, long minSize, long maxSize) {
        ArrayList<String> result = new ArrayList<>();
        File[] files = new File(dir).listFiles();
        // listFiles gives null when dir is not a readable directory; an empty list is returned
        // then.
        if (files == null) return result;
        for (File file : files) {
            String name = file.getName();
            if (!file.isFile() || !name.startsWith(prefix) || !name.endsWith(suffix)) continue;
            if ((minSize > 0 && file.length() < minSize) || (maxSize > 0 && file.length() > maxSize)) continue;
            result.add(name);
        }
        return result;
    }

    static String fileNameFromPath(String path) {
        String value = nullToEmpty(path);
        // With no slash the whole value is returned, and a trailing slash gives "". Only '/'
        // separates.
        return value.substring(value.lastIndexOf('/') + 1);
    }

    /**
     * The archive entry as a relative path under base: "." parts and leading slashes are dropped
     * and ".." takes back one part. A ".." that would climb above base stays, so the caller's
     * canonical check refuses the entry.
     */
    static String getSafeCanonicalPath(String entry, String base) {
        Deque<String> parts = new ArrayDeque<>();
        int floor = 0;
        // Base parts are folded first with floor 0, then floor is raised to the base depth, so a
        // ".." in the entry can take back only its own parts. Backslashes are turned into slashes
        // first.
        for (String source : new String[]{base, entry}) {
            for (String part : nullToEmpty(source).replace('\\', '/').split("/")) {
                if (part.isEmpty() || part.equals(".")) continue;
                // A kept ".." is never taken back by a later one. Without that check, a second
                // ".." would remove the first one and hide the climb. Example: base "/data/app"
                // and entry "a/../../x" give "data/app/../x".
                if (part.equals("..") && parts.size() > floor && !parts.peekLast().equals("..")) parts.removeLast();
                else parts.addLast(part);
            }
            floor = parts.size();
        }
        return TextUtils.join("/", parts);
    }

    /** Trimmed, without a trailing "/", and with http:// added when the value has no scheme and http is set. */
    static String normalizeUrl(String value, boolean http) {
        String result = nullToEmpty(value).trim();
        while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
        if (http && !result.isEmpty() && !result.contains("://")) result = "http://" + result;
        return result;
    }

    // ---- Licence and vendor site ----

    /** The 32-hex-digit MD5 digest of the UTF-8 text. */
    static String toHexDigest(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(nullToEmpty(text).getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            // & 0xff keeps negative bytes to two digits, and %02x keeps the leading zero.
            for (byte b : digest) result.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return result.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The licence kind sent to the vendor site as "type": 0 demo, 1 standard, 2 pro; with the
     * term, a trial adds 10 and a subscription 20.
     */
    static String getLicenseCode(boolean withTerm) {
        if (AppSettings.LicenseManager.isDemo()) return "0";
        // Example: pro with a subscription and the term gives "22"; a demo gives "0" whether or
        // not the term is asked for.
        int code = AppSettings.LicenseManager.pro ? 2 : 1;
        if (withTerm && AppSettings.LicenseManager.licenseType == AppSettings.LicenseManager.LicenseType.TRIAL) code += 10;
        if (withTerm && AppSettings.LicenseManager.licenseType == AppSettings.LicenseManager.LicenseType.SUBSCRIPTION) code += 20;
        return String.valueOf(code);
    }

    /** The vendor's own devices: the code holds no list of them, so no device is one. */
    static boolean isOwnDevice() {
        return false;
    }

    // The vendor site has no host in the code: a setting names it, by default the placeholder host.
    static String getSiteUrl() {
        return AppSettings.getStringPref("SiteUrl", "http://vendor.example");
    }

    static String getSecureSiteUrl() {
        return AppSettings.getStringPref("SecureSiteUrl", "https://vendor.example");
    }

    static String getServiceServerUrl() {
        return getSiteUrl();
    }

    static String getAppVersion() {
        try {
            Context context = MyApplication.getInstance();
            return nullToEmpty(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            return "";
        }
    }

    /** Writes a row into at.db's crashes table for TrackerSync to upload; never throws. */
    public static void logError(String message, String point) {
        try {
            // Sent to the log first, so the message is seen even while at.db is not open.
            Log.e("AT", point + ": " + message);
            if (TrackingDatabase.database == null) return;
            // The values are bound as parameters, so the message needs no escaping. The date comes
            // from SQLite in local time, and `catch` is always 1.
            TrackingDatabase.database.execSQL("INSERT INTO `crashes` (uuid, date, version, build, log, `catch`, point)"
                            + " VALUES (?, datetime('now', 'localtime'), ?, ?, ?, 1, ?)",
                    new Object[]{UUID.randomUUID().toString(), getAppVersion(), BUILD_DATE, truncate(message, 5000), nullToEmpty(point)});
        } catch (Throwable ignored) {
        }
    }

    // ---- Device, network and places ----

    static boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(MyApplication.getInstance(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean hasLocationPermission() {
        return GPSTracker.hasLocationPermission();
    }

    @SuppressWarnings("deprecation")
    static boolean isNetworkAvailable() {
        try {
            ConnectivityManager manager = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            // Any failure reads as no network.
            return false;
        }
    }

    static boolean isLandscape() {
        return MyApplication.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    static boolean isDarkTheme() {
        return (MyApplication.getInstance().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    static boolean isEmptyLatLng(LatLng latLng) {
        // 0,0 stands for no position, so a real fix at exactly that point also reads as none.
        return latLng == null || (latLng.latitude == 0 && latLng.longitude == 0);
    }

    static boolean isNullLocation(Location location) {
        return location == null || (location.getLatitude() == 0 && location.getLongitude() == 0);
    }

    static LatLng toLatLng(Location location) {
        return location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());
    }

    static Location toLocation(LatLng latLng) {
        // A null latLng gives a location at 0,0, which isNullLocation treats as none.
        Location location = new Location("");
        if (latLng != null) {
            location.setLatitude(latLng.latitude);
            location.setLongitude(latLng.longitude);
        }
        return location;
    }

    /** "lat, lng" with the given decimals; "" for no position. */
    static String formatLatLng(LatLng latLng, int digits) {
        if (isEmptyLatLng(latLng)) return "";
        // ROOT decimals use '.', so the only comma is the separator that parseLatLng splits on.
        return formatDecimal(latLng.latitude, digits) + ", " + formatDecimal(latLng.longitude, digits);
    }

    /** Reads "lat, lng"; null when the text holds no position. */
    static LatLng parseLatLng(String text) {
        String[] parts = nullToEmpty(text).split(",");
        // Decimal commas give more than two parts: "50,4, 30,5" gives null.
        if (parts.length != 2) return null;
        try {
            return new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static LatLng currentLatLng() {
        return GPSTracker.LocationState.lastLatLng;
    }

    /** The last position GPSTracker kept, or the centre of Kyiv before any fix. */
    static LatLng defaultLatLng() {
        return new LatLng(AppSettings.getFloatPref("LastPositionLat", 50.4501f), AppSettings.getFloatPref("LastPositionLng", 30.5234f));
    }

    static Address reverseGeocode(LatLng latLng) {
        if (isEmptyLatLng(latLng) || !Geocoder.isPresent()) return null;
        try {
            // getFromLocation waits for the lookup, so this should run off the UI thread.
            List<Address> list = new Geocoder(MyApplication.getInstance(), Locale.getDefault()).getFromLocation(latLng.latitude, latLng.longitude, 1);
            return list == null || list.isEmpty() ? null : list.get(0);
        } catch (Exception e) {
            logError(e.toString(), "1a1c0a4e-2c58-4f5e-9d0b-6f1f7f1e3c21");
            return null;
        }
    }

    // ---- Messages, on the UI thread of the current activity ----

    private static void runOnUi(Runnable action) {
        // On the main thread the action runs before this returns; from any other thread it runs
        // later.
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else new Handler(Looper.getMainLooper()).post(action);
    }

    private static Context toastContext() {
        Activity activity = MyApplication.getCurrentActivity();
        return activity != null ? activity : MyApplication.getInstance();
    }

    private static void toast(String text, int duration, int times) {
        if (TextUtils.isEmpty(text)) return;
        runOnUi(() -> {
            // The context is found when the toast shows, not when it is asked for. Repeated toasts
            // wait in line one after another.
            for (int i = 0; i < times; i++) Toast.makeText(toastContext(), text, duration).show();
        });
    }

    /** The flag shows the message long. */
    static void showWarning(String text, boolean longDuration) {
        toast(text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT, 1);
    }

    /** The flag shows the message long. */
    static void showInfoToast(String text, boolean longDuration) {
        toast(text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT, 1);
    }

    /** Always long; the flag shows it twice as long. An empty text shows nothing. */
    static void showLongInfoToast(String text, boolean longer) {
        toast(text, Toast.LENGTH_LONG, longer ? 2 : 1);
    }

    /** A message box; onClose runs when it closes. A null activity means the current one. */
    static void showPopup(Activity activity, String title, String message, Runnable onClose) {
        showDialog(activity, title, message, 0, onClose);
    }

    static void showInfoDialog(Activity activity, String message, Runnable onClose) {
        showDialog(activity, "", message, android.R.drawable.ic_dialog_info, onClose);
    }

    static void showErrorDialog(Activity activity, String message, Runnable onClose) {
        showDialog(activity, "", message, android.R.drawable.ic_dialog_alert, onClose);
    }

    private static void showDialog(Activity activity, String title, String message, int icon, Runnable onClose) {
        Activity target = activity != null ? activity : MyApplication.getCurrentActivity();
        // A missing or finishing activity can't show a dialog. A long toast is shown instead, and
        // onClose still runs so the caller's next step isn't lost.
        if (target == null || target.isFinishing()) {
            showWarning(message, true);
            if (onClose != null) runOnUi(onClose);
            return;
        }
        target.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(target).setMessage(message)
                    .setPositiveButton(android.R.string.ok, null);
            if (!TextUtils.isEmpty(title)) builder.setTitle(title);
            if (icon != 0) builder.setIcon(icon);
            AlertDialog dialog = builder.create();
            // The dismiss listener also runs on back and on a touch outside, not only on OK.
            if (onClose != null) dialog.setOnDismissListener(d -> onClose.run());
            dialog.show();
        });
    }

    /** The error of a failed request in a popup over the anchor. */
    static void showErrorPopup(HttpRequest.HttpResult result, View anchor) {
        String message = result == null ? "" : result.getMessage();
        // When the result has no message, the status code and the first 1000 characters of the
        // body are shown. A null result gives an empty panel.
        if (message.isEmpty() && result != null) message = "HTTP " + result.statusCode + (result.body.isEmpty() ? "" : "\n" + truncate(result.body, 1000));
        showResultPanel("", message, anchor);
    }

    /** A popup with the text in the middle of the anchor's window; it closes on a touch outside. */
    static void showResultPanel(String title, String text, View anchor) {
        String message = TextUtils.isEmpty(title) ? nullToEmpty(text) : title + "\n" + nullToEmpty(text);
        // Without a window token the anchor is not attached and a PopupWindow can't be shown, so a
        // dialog is used instead.
        if (anchor == null || anchor.getWindowToken() == null) {
            showPopup(null, title, text, null);
            return;
        }
        runOnUi(() -> {
            TextView view = new TextView(anchor.getContext());
            int padding = (int) (16 * anchor.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            view.setText(message);
            view.setTextColor(Color.BLACK);
            view.setBackgroundColor(Color.WHITE);
            // Focusable, so back closes it as well.
            PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popup.setOutsideTouchable(true);
            // The background is set along with outside-touchable so a tap outside closes the
            // popup.
            popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            view.setOnClickListener(v -> popup.dismiss());
            popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        });
    }

    // ---- Views ----

    static void setVisibleOrGone(View view, boolean visible) {
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The value as text with the hint behind it; a null view is skipped. */
    static void setHintText(TextView view, String value, String hint) {
        if (view == null) return;
        view.setHint(hint);
        view.setText(value);
    }

    static void setImageButtonState(ImageButton button, boolean state, int onImage, int offImage) {
        if (button != null) button.setImageResource(state ? onImage : offImage);
    }

    static void setHighlighted(View view, boolean highlighted) {
        if (view != null) view.setAlpha(highlighted ? 1f : 0.5f);
    }

    static void setChildrenEnabled(View view, boolean enabled) {
        if (view == null) return;
        view.setEnabled(enabled);
        // The whole subtree takes the same state, so children enabled one by one before this are
        // overridden.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) setChildrenEnabled(((ViewGroup) view).getChildAt(i), enabled);
    }

    static void removeViewsFrom(ViewGroup group, int start) {
        // A start at or past the child count does nothing; 0 removes every child.
        if (group != null && group.getChildCount() > start) group.removeViews(start, group.getChildCount() - start);
    }

    static void hideActionBar(Activity activity) {
        // The AppCompat bar is tried first; the platform bar is used only when there is none.
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null)
            ((AppCompatActivity) activity).getSupportActionBar().hide();
        else if (activity.getActionBar() != null)
            activity.getActionBar().hide();
    }

    static void toggleKeyboard(Activity activity, View view, boolean show) {
        if (view == null) return;
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager == null) return;
        if (show) {
            // Focus comes first because showSoftInput acts only on the focused view.
            view.requestFocus();
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    static void focusWithAdjustPan(Window window, View view) {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        if (view != null) view.requestFocus();
    }

    static String getCheckedTag(RadioGroup group) {
        // With nothing checked the id is -1, no view is found, and "" is returned.
        View checked = group == null ? null : group.findViewById(group.getCheckedRadioButtonId());
        return checked == null || checked.getTag() == null ? "" : checked.getTag().toString();
    }

    static void checkRadioByTag(RadioGroup group, String tag) {
        if (group == null) return;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Only direct children are searched. With no match the previous check stays.
            if (child instanceof RadioButton && child.getTag() != null && child.getTag().toString().equals(tag))
                ((RadioButton) child).setChecked(true);
        }
    }

    static void setListDivider(ListView list) {
        list.setDivider(new ColorDrawable(isDarkTheme() ? Color.DKGRAY : Color.LTGRAY));
        // setDivider takes its height from the drawable, and a ColorDrawable has none, so the
        // height is set afterwards.
        list.setDividerHeight(1);
    }

    static void setupListView(ListView list) {
        setListDivider(list);
    }

    static void scrollListToEdge(ListView list, boolean top) {
        if (list.getCount() > 0) list.setSelection(top ? 0 : list.getCount() - 1);
    }

    static void scrollRecycler(RecyclerView recycler, int position) {
        if (position >= 0) recycler.scrollToPosition(position);
    }

    /** The up and down buttons show while the list can scroll that way. */
    static void updateScrollButtons(ListView list, View up, View down) {
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Counted in items, so a last row shown only in part keeps the down button hidden.
                setVisibleOrGone(up, first > 0);
                setVisibleOrGone(down, first + visible < total);
            }
        });
        // Posted so it runs after layout, when the filled list can tell whether it scrolls, before
        // any scroll happens.
        list.post(() -> {
            setVisibleOrGone(up, list.canScrollVertically(-1));
            setVisibleOrGone(down, list.canScrollVertically(1));
        });
    }

    static void updateScrollButtons(RecyclerView recycler, View up, View down) {
        // Every scroll listener on the recycler is removed, not only one added here, so repeated
        // calls don't stack.
        recycler.clearOnScrollListeners();
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                setVisibleOrGone(up, view.canScrollVertically(-1));
                setVisibleOrGone(down, view.canScrollVertically(1));
            }
        });
        recycler.post(() -> {
            setVisibleOrGone(up, recycler.canScrollVertically(-1));
            setVisibleOrGone(down, recycler.canScrollVertically(1));
        });
    }

    /**
     * Orders the group's children as the page's view_order rows list them (by view id name) and
     * hides the rows marked invisible. Children that are not listed keep their place after them.
     */
    static void arrangeFieldViews(String page, ViewGroup group) {
        if (group == null) return;
        int position = 0;
        for (ReferenceDataCache.ViewOrderItem item : ReferenceDataCache.viewOrders) {
            if (!item.page.equals(page)) continue;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // View id names are compared with case ignored; only the first matching child
                // moves.
                if (!item.view.equalsIgnoreCase(idName(child))) continue;
                group.removeViewAt(i);
                // position advances only on a match, so listed children take places 0, 1, 2 in
                // viewOrders order. The min keeps the index within the group after the removal.
                group.addView(child, Math.min(position++, group.getChildCount()));
                // A visible item does not show again a child hidden before.
                if (!item.visible) child.setVisibility(View.GONE);
                break;
            }
        }
    }

    private static String idName(View view) {
        try {
            // Ids that are not resources, such as generated ones, make getResourceEntryName throw,
            // and read as "".
            return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Adds a chooser row to the activity's llChooseButtons: the choose button (id, tag and hint of
     * the type), then its clear ("clear_" + name) and info ("info_" + name) buttons. Clicks go to
     * the activity's btnClick. ChooserType.findViewByTag looks for the info button three levels
     * above the choose button, so the button sits in a frame inside the field inside the row.
     */
    static void addChooserButtons(Activity activity, ReportFilter.ChooserType type, boolean clear, boolean info) {
        ViewGroup container = activity.findViewById(R.id.llChooseButtons);
        if (container == null) return;
        // Found by name at click time, so any activity with a public btnClick(View) can take the
        // clicks.
        View.OnClickListener click = view -> callBtnClick(activity, view);
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout field = new LinearLayout(activity);
        field.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout frame = new FrameLayout(activity);
        Button button = new Button(activity);
        button.setId(type.buttonId);
        button.setTag(type.tag);
        button.setHint(type.titleId);
        button.setAllCaps(false);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setOnClickListener(click);
        frame.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Width 0 with weight 1 lets the chooser take the space its clear button leaves.
        field.addView(frame, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // The clear button sits inside the field and the info button beside it in the row, which
        // matches the three-level lookup.
        if (clear) field.addView(smallButton(activity, R.style.ButtonClear, "clear_" + type.name(), click));
        row.addView(field, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (info) row.addView(smallButton(activity, R.style.ButtonInfo, "info_" + type.name(), click));
        container.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static ImageButton smallButton(Activity activity, int style, String tag, View.OnClickListener click) {
        // The four-argument constructor applies the style resource as the default style.
        ImageButton button = new ImageButton(activity, null, 0, style);
        button.setTag(tag);
        button.setOnClickListener(click);
        return button;
    }

    private static void callBtnClick(Activity activity, View view) {
        try {
            // getMethod finds public methods only. A missing btnClick, or an exception thrown
            // inside it, is logged and the click does nothing.
            activity.getClass().getMethod("btnClick", View.class).invoke(activity, view);
        } catch (Exception e) {
            logError(e.toString(), "5e0b7f52-7d63-4b8e-a4c1-2f8d2c1b9e40");
        }
    }

    /**
     * Fills the spinner with the directory's rows (id = _id, text = name), ordered by the column;
     * with addEmpty a first empty row (id 0, uuid "") shows the spinner's prompt as its hint.
     */
    static void fillDirectorySpinner(Spinner spinner, DirectoryState.DirectoryType type, String where, boolean addEmpty, String orderBy) {
        // CursorAdapter needs the _id column. where and orderBy are inserted as they are.
        Cursor cursor = Database.rawQuery("SELECT _id, uuid, name FROM `" + type.getKey() + "`"
                + (TextUtils.isEmpty(where) ? "" : " WHERE " + where) + (TextUtils.isEmpty(orderBy) ? "" : " ORDER BY " + orderBy));
        // An empty cursor with the same columns keeps the adapter working when the query fails.
        if (cursor == null) cursor = new MatrixCursor(new String[]{"_id", "uuid", "name"});
        if (addEmpty) {
            MatrixCursor empty = new MatrixCursor(new String[]{"_id", "uuid", "name"});
            // Placed first, so position 0 is the empty choice and selectSpinnerItem(spinner, "")
            // selects it.
            empty.addRow(new Object[]{0, "", ""});
            cursor = new MergeCursor(new Cursor[]{empty, cursor});
        }
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(spinner.getContext(), android.R.layout.simple_spinner_item, cursor,
                new String[]{"name"}, new int[]{android.R.id.text1}, 0);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.setViewBinder((view, c, index) -> {
            ((TextView) view).setText(c.getString(index));
            ((TextView) view).setHint(spinner.getPrompt());
            return true;
        });
        spinner.setAdapter(adapter);
    }

    /** Selects the row whose uuid (directory spinners) or name (ItemSpinnerAdapter) is the value. */
    static void selectSpinnerItem(Spinner spinner, String value) {
        if (spinner == null) return;
        SpinnerAdapter adapter = spinner.getAdapter();
        if (adapter instanceof CursorAdapter) {
            Cursor cursor = ((CursorAdapter) adapter).getCursor();
            if (cursor == null) return;
            // moveToPosition is false past the end, which ends the loop. With no match the
            // selection is left as it is.
            for (int i = 0; cursor.moveToPosition(i); i++)
                if (getCursorString(cursor, "uuid").equals(value)) {
                    spinner.setSelection(i);
                    return;
                }
        } else if (adapter instanceof ItemSpinnerAdapter) {
            ArrayList<ItemEntry> items = ((ItemSpinnerAdapter) adapter).items;
            for (int i = 0; i < items.size(); i++)
                if (items.get(i).name.equals(value)) {
                    spinner.setSelection(i);
                    return;
                }
        }
    }

    /** The prompt becomes the hint of the shown item, so an empty choice shows what to choose. */
    static void setSpinnerHint(Spinner spinner, String hint) {
        if (spinner == null) return;
        spinner.setPrompt(hint);
        // Before layout there is no selected view; the prompt set here is then picked up by the
        // ViewBinder when the row is drawn.
        if (spinner.getSelectedView() instanceof TextView) ((TextView) spinner.getSelectedView()).setHint(hint);
    }

    static void setSpinnerHint(Spinner spinner, String value, String hint) {
        setSpinnerText(spinner, value, hint);
    }

    static void setSpinnerText(Spinner spinner, String value, String hint) {
        if (spinner == null) return;
        // The prompt is set before the selection changes, so the row drawn for the new selection
        // shows the new hint.
        spinner.setPrompt(hint);
        selectSpinnerItem(spinner, value);
        setSpinnerHint(spinner, hint);
    }

    /** The properties block of a card: one row per property value of the object. */
    static void fillProperties(Activity activity, String objectUuid) {
        TableLayout table = activity.findViewById(R.id.tlProperties);
        if (table == null) return;
        // Old rows are removed first, so repeated calls don't add rows twice.
        removeViewsFrom(table, 0);
        try (Cursor cursor = Database.database.rawQuery("SELECT properties.property_name AS name, property_values.value AS value"
                + " FROM `property_values` JOIN `properties` ON properties.property_id = property_values.property_id"
                + " WHERE property_values.object = ? ORDER BY properties.sort_order, properties.property_name", new String[]{nullToEmpty(objectUuid)})) {
            while (cursor.moveToNext()) {
                TableRow row = new TableRow(activity);
                TextView name = new TextView(activity);
                name.setText(getCursorString(cursor, "name") + ": ");
                TextView value = new TextView(activity);
                value.setText(getCursorString(cursor, "value"));
                value.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                row.addView(name);
                row.addView(value);
                table.addView(row);
            }
        } catch (Exception e) {
            logError(e.toString(), "0f4b7a63-6a0e-4c6b-8f43-3d1f1a0c7b52");
        }
        // Hidden when no row was added, including after a query error.
        setVisibleOrGone(table, table.getChildCount() > 0);
    }

    // ---- Screens ----

    /** Clients and partners open their card, contracts and agreements theirs, products their pictures. */
    static void openDirectoryItem(Activity activity, DirectoryState.DirectoryType type, String uuid) {
        if (TextUtils.isEmpty(uuid)) return;
        Class<?> screen;
        if (type == DirectoryState.DirectoryType.CLIENTS || type == DirectoryState.DirectoryType.PARTNERS) screen = ClientActivity.class;
        else if (type == DirectoryState.DirectoryType.CONTRACTS || type == DirectoryState.DirectoryType.AGREEMENTS) screen = ContractActivity.class;
        else if (type == DirectoryState.DirectoryType.PRODUCTS) screen = PictureActivity.class;
        else return;
        Intent intent = new Intent(activity, screen);
        intent.putExtra("AT.DirectoryType", type.name());
        intent.putExtra("AT.Item", uuid);
        activity.startActivity(intent);
    }

    /** The products list with the stock of this store. */
    static void showStoreRemains(Activity activity, String storeUuid) {
        if (TextUtils.isEmpty(storeUuid)) return;
        ArrayList<DirectoryState.DirectoryExtra> extras = new ArrayList<>();
        extras.add(new DirectoryState.DirectoryExtra("AT.DocumentStore", storeUuid));
        DirectoryState.start(activity, DirectoryState.DirectoryType.PRODUCTS, extras, null, null);
    }

    static void openUri(Activity activity, Uri uri, int flags) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(flags));
        } catch (ActivityNotFoundException e) {
            showWarning(e.toString(), true);
        }
    }

    static void openMarketPage(Activity activity) {
        try {
            // market: needs a store app; without one the store's web page opens.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            openUri(activity, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()), 0);
        }
    }

    /** The vendor site's help: the page, at the anchor when one is given. */
    static void openHelp(Activity activity, String page, String anchor) {
        openUri(activity, Uri.parse(getSecureSiteUrl() + "/help/" + nullToEmpty(page) + (TextUtils.isEmpty(anchor) ? "" : "#" + anchor)), 0);
    }

    /** Builds the activity again, so it starts over from its own onCreate. */
    static void reopenActivity(Activity activity) {
        activity.recreate();
    }

    static ScanOptions createBarcodeScanner() {
        return new ScanOptions().setCaptureActivity(ScannerActivity.class).setOrientationLocked(false).setBeepEnabled(true);
    }

    /** Turns the hardware scanner's input field on or off and focuses it when on. */
    static void toggleHardScanner(Activity activity) {
        // A global flag, so every screen shares the scanner's on or off state.
        AppSettings.hardScannerActive = !AppSettings.hardScannerActive;
        setVisibleOrGone(activity.findViewById(R.id.llHardScaner), AppSettings.hardScannerActive);
        View input = activity.findViewById(R.id.txtHardScaner);
        if (AppSettings.hardScannerActive && input != null) input.requestFocus();
    }

    /** Developer aid: feeds a scancode from the database as the chosen scanner would. */
    static void simulateScanner(Activity activity, AppSettings.ScannerType type) {
        String code = "";
        // The cursor is closed in finally, whatever the read does.
        Cursor cursor = Database.rawQuery("SELECT scancode FROM `scancodes` ORDER BY RANDOM() LIMIT 1");
        if (cursor != null) try {
            if (cursor.moveToNext()) code = getCursorString(cursor, "scancode");
        } finally {
            cursor.close();
        }
        if (type == AppSettings.ScannerType.HARD_UNIVERSAL) {
            View input = activity.findViewById(R.id.txtHardScaner);
            if (input instanceof EditText) ((EditText) input).setText(code);
        } else {
            for (char c : code.toCharArray())
                if (c >= '0' && c <= '9') activity.onKeyDown(KeyEvent.KEYCODE_0 + c - '0', new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + c - '0'));
        }
    }

    /** Prints the page at the url through the system print service. */
    static void printWebPage(String url, Activity activity, String jobName) {
        // A second call before the first page finishes replaces the kept view.
        printView = new WebView(activity);
        printView.setWebViewClient(printClient(activity, jobName));
        printView.loadUrl(url);
    }

    static void printHtml(Activity activity, String html, String title) {
        printView = new WebView(activity);
        printView.setWebViewClient(printClient(activity, title));
        printView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    private static WebViewClient printClient(Activity activity, String jobName) {
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                if (manager != null) manager.print(jobName, view.createPrintDocumentAdapter(jobName), null);
                // Released only after the print adapter is handed over, so the page is not lost
                // while it loads.
                printView = null;
            }
        };
    }

    /** Saves the html as a file in the app folder and offers it to other apps. */
    static void exportAndShare(Activity activity, String html, String title) {
        // Characters not allowed in file names become '_'. An empty title gives ".html". An
        // existing file of that name is overwritten.
        File file = new File(AppHelper.getAppDir(), nullToEmpty(title).replaceAll("[\\\\/:*?\"<>|]", "_") + ".html");
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(html);
        } catch (Exception e) {
            logError(e.toString(), "7c2d3e41-0b6a-4e89-9a5f-2e4c8b1d6f07");
            showWarning(e.toString(), true);
            return;
        }
        Uri uri = AppHelper.getFileUri(file);
        // When no uri can be made, nothing is shared and the file stays in the folder.
        if (uri == null) return;
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/html")
                .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, title));
    }
}
