/*
 * Tests the app's fiscal register code against local Checkbox and Vchasno.Kasa servers from the
 * stubs package. Each test calls startApp, which starts the app and both servers and writes the
 * register type and credentials into the settings; stopRegisters closes the servers afterwards.
 * Screens are built with Robolectric and clicked, and waitUntil then waits for their progress bar
 * to hide. Results are checked on the screen, in doc_check columns and in the fr_log rows, whose
 * order follows the order of calls to the register. newCheck gives every sale test the same check
 * of 256.32.
 */
package ua.calvemex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.Checkbox;
import stubs.VchasnoKasa;

/**
 * The fiscal registers (Checkbox, Vchasno.Kasa) against their stand-ins: the shift service screen, punching checks
 * from the document, the fr_log rows, the legacy Vchasno screen. The RETAIL/FISCAL gate (AppUtils.isOwnDevice) admits
 * no device, so the screens are started directly, with the extras their callers give.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class FiscalTest extends AppTestBase {
    /**
     * Product uuids that newCheck adds by reference. No price is set here, so the 39.90 per tea
     * asserted later comes from the app's product data.
     */
    static final String BLACK_TEA = "cf7ac893-0c56-4102-83b2-7f33a8fea3f7", COFFEE = "dab1859a-1120-4b2b-9ab0-1418d18ceaad";
    static Checkbox checkbox;
    static VchasnoKasa vchasno;

    /**
     * Runs after every test, including a failed one. The null checks cover tests that never call
     * startApp, such as the date-format test.
     */
    @After
    public void stopRegisters() {
        if (checkbox != null) checkbox.close();
        if (vchasno != null) vchasno.close();
    }

    /** Starts the app and fresh registers, and chooses one of them in the settings. */
    private MainActivity startApp(String frType) throws Exception {
        // AppTestBase's start of the app. The servers are started after it, and their URLs are
        // written into the settings below.
        MainActivity main = startApp(8000);
        // Each server keeps its files in a new temporary folder, so no shift or receipt carries
        // over between tests. The licence key and PIN given here must match the settings written
        // below, or signing in fails.
        checkbox = (Checkbox) new Checkbox(Files.createTempDirectory("checkbox").toFile(), "cb-licence", "4321").start();
        vchasno = (VchasnoKasa) new VchasnoKasa(Files.createTempDirectory("vchasno").toFile(), "vk-token").start();
        // The Checkbox URL takes the /api/v1 prefix and the Vchasno URL does not. fr_type chooses
        // which register the screens talk to.
        String[][] settings = {{"CheckboxUrl", checkbox.url() + "/api/v1"}, {"VchasnoUrl", vchasno.url()}, {"fr_type", frType},
                {"fr_checkbox_license_key", "cb-licence"}, {"fr_checkbox_cashier_pincode", "4321"}, {"fr_vchasno_token", "vk-token"}};
        for (String[] setting : settings) AppSettings.putString2(setting[0], setting[1]);
        // Reloads the settings so the values written just above take effect before any screen
        // reads them.
        AppSettings.loadAllSettings();
        return main;
    }

    /**
     * Waits for the condition and then asserts it. A condition that is still false after the wait
     * fails the test here, not in some later check.
     */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        waitFor(done, 10000);
        assertTrue(done.getAsBoolean());
    }

    /** Clicks a button of the shift service screen (with the amount, if any) and returns what the screen shows. */
    private static String run(FrServiceActivity screen, int button, String sum) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.txtSum)).setText(sum);
        // The amount is typed first, and left empty for buttons that take none, so the click
        // handler reads the current value.
        screen.findViewById(button).performClick();
        // Closing a shift first asks for confirmation in a dialog; only its positive button sends
        // the request.
        if (button == R.id.btnCloseShift) ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the tasks posted to the main thread, so the work the click started is under way
        // before the wait begins.
        shadowOf(Looper.getMainLooper()).idle();
        // The progress bar hiding marks the end of the request; only then does txtFrResult hold
        // the answer.
        waitUntil(() -> screen.findViewById(R.id.pbFrService).getVisibility() == View.GONE);
        return ((TextView) screen.findViewById(R.id.txtFrResult)).getText().toString();
    }

    private static FrServiceActivity openShiftService() throws InterruptedException {
        // Building the screen starts a status query at once. Waiting for its progress bar lets the
        // caller's first assertion read the initial shift status.
        FrServiceActivity screen = Robolectric.buildActivity(FrServiceActivity.class).setup().get();
        waitUntil(() -> screen.findViewById(R.id.pbFrService).getVisibility() == View.GONE);
        return screen;
    }

    /**
     * Returns one column of one register's fr_log rows, ordered by _id, so list indexes follow the
     * order in which the test made its requests.
     */
    private static List<String> log(String fr, String column) {
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the cursor even when reading a row fails.
        try (android.database.Cursor cursor = Database.rawQuery("SELECT " + column + " FROM fr_log WHERE fr = '" + fr + "' ORDER BY _id")) {
            while (cursor.moveToNext()) rows.add(cursor.getString(0));
        }
        return rows;
    }

    /** A check in the database: 3 × black tea at 7 % discount and 1 × coffee. */
    static CheckDocument newCheck() {
        // The document is saved before lines are added to it. The tea line is saved again after
        // its count and discount change, and updateSum then recomputes check.sum from the lines.
        CheckDocument check = (CheckDocument) Document.createOfType(Document.DocumentType.CHECK);
        check.save();
        check.addProduct(new Product(BLACK_TEA), "", null, false);
        check.addProduct(new Product(COFFEE), "", null, false);
        Document.DocumentLine tea = check.lines.get(0);
        tea.count = 3;
        // Example: 3 × 39.90 = 119.70, and 7 % of that is 8.379, sent as 8.38, which leaves
        // 111.32; with the coffee at 145.00 the check sums to 256.32.
        tea.discount = 7;
        tea.save();
        check.updateSum();
        return check;
    }

    /** Punches the check on PunchCheckActivity, started with the intent its caller gives; returns the screen. */
    private static PunchCheckActivity punch(Intent intent, boolean card, String tendered) throws InterruptedException {
        // The intent carries the document uuid under AT.Document, as built by punchIntent or by
        // the document screen.
        PunchCheckActivity screen = Robolectric.buildActivity(PunchCheckActivity.class, intent).setup().get();
        // Card or cash is chosen by radio button. The tendered amount is empty for card payments
        // and for checks the test expects to be refused.
        screen.findViewById(card ? R.id.rbPaymentCard : R.id.rbPaymentCash).performClick();
        ((EditText) screen.findViewById(R.id.txtAmountTendered)).setText(tendered);
        screen.findViewById(R.id.btnOk).performClick();
        // After a punched check the screen finishes; otherwise it stays open with the progress bar
        // hidden and an error shown. Either outcome ends the wait.
        waitUntil(() -> screen.isFinishing() || screen.findViewById(R.id.pbPunchCheck).getVisibility() == View.GONE);
        return screen;
    }

    private static Intent punchIntent(String uuid) {
        // PunchCheckActivity looks up the document by the AT.Document extra; the MyApplication
        // instance serves as the context.
        return new Intent(MyApplication.getInstance(), PunchCheckActivity.class).putExtra("AT.Document", uuid);
    }

    private static String column(String uuid, String name) {
        // Reads one doc_check column as text, so numbers are compared as strings such as "1" and
        // "300".
        return Database.queryString(name, "doc_check", "uuid = '" + uuid + "'");
    }

    @Test
    public void checkboxShiftServiceSignsInByPinOpensTakesCashAndCloses() throws Exception {
        startApp("checkbox");
        FrServiceActivity screen = openShiftService();
        // the first call signs the cashier in by PIN and goes through with the new token
        assertEquals("Статус зміни: закрита", ((TextView) screen.findViewById(R.id.txtFrResult)).getText().toString());
        assertEquals("Done.", run(screen, R.id.btnOpenShift, ""));
        // Money in and money out both show the cash left: 0 + 500 = 500.00, then 500 − 200 =
        // 300.00.
        assertEquals("Залишок: 500.00", run(screen, R.id.btnMoneyIn, "500"));
        assertEquals("Залишок: 300.00", run(screen, R.id.btnMoneyOut, "200"));
        // The shift info begins with today's date in dd.MM.yyyy, so the expected opening date is
        // formatted from the current date.
        String info = run(screen, R.id.btnShiftInfo, "");
        assertTrue(info, info.startsWith("Статус зміни: відкрита\nНомер зміни: 1\nДата відкриття зміни: "
                + new SimpleDateFormat("dd.MM.yyyy").format(new Date())));
        assertTrue(info, info.contains("Баланс: 300.00") && info.contains("Службові внесення: 500.00") && info.contains("Службові видачі: 200.00"));
        // Goes through the confirmation dialog inside run and returns the Z report, which still
        // names shift 1 and the balance of 300.00.
        String z = run(screen, R.id.btnCloseShift, "");
        assertTrue(z, z.startsWith("Статус зміни: закрита\nНомер зміни: 1") && z.contains("Баланс: 300.00"));
        // Seven commands, one for each request in order: the two service receipts are the money in
        // and the money out, and the shift is queried once more before it is closed.
        assertEquals(Arrays.asList("/cashier/signinPinCode", "/cashier/shift", "/shifts", "/receipts/service", "/receipts/service",
                "/cashier/shift", "/shifts/close"), log("checkbox", "command"));
        // Index 3 is the first service receipt, the money in. The 500.00 is sent in kopecks as
        // 50000.
        assertTrue(log("checkbox", "request").get(3).contains("\"value\":50000"));
    }

    @Test
    public void vchasnoShiftServiceOpensTakesCashReportsAndCloses() throws Exception {
        startApp("vchasno");
        FrServiceActivity screen = openShiftService();
        assertEquals("Статус зміни: закрита", ((TextView) screen.findViewById(R.id.txtFrResult)).getText().toString());
        assertEquals("Done.", run(screen, R.id.btnOpenShift, ""));
        assertEquals("Залишок: 500.00", run(screen, R.id.btnMoneyIn, "500"));
        // With 500 in the safe, taking out 800 is refused by the register and shown as an error.
        // The balance is unchanged, so the next 200 still leaves 300.00.
        assertEquals("Error:\nНедостатньо готівки в сейфі", run(screen, R.id.btnMoneyOut, "800"));
        assertEquals("Залишок: 300.00", run(screen, R.id.btnMoneyOut, "200"));
        String info = run(screen, R.id.btnShiftInfo, "");
        assertTrue(info, info.startsWith("Статус зміни: відкрита\nНомер зміни: 1\nДата відкриття зміни: "
                + new SimpleDateFormat("dd.MM.yyyy").format(new Date())));
        assertTrue(info, info.contains("Баланс: 300.00") && info.contains("Службові внесення: 500.00") && info.contains("Службові видачі: 200.00"));
        String z = run(screen, R.id.btnCloseShift, "");
        assertTrue(z, z.contains("Номер зміни: 1\nБаланс: 300.00"));
        // After the Z report, the shift info shows only the closed status.
        assertEquals("Статус зміни: закрита", run(screen, R.id.btnShiftInfo, ""));
        List<String> requests = log("vchasno", "request");
        // The log keeps every request this test made, including the refused money out; the eighth
        // request must carry "task":11.
        assertEquals(9, requests.size());
        assertTrue(requests.get(7).contains("\"task\":11"));
    }

    @Test
    public void checkboxPunchesASaleFromTheDocumentAndItsReturn() throws Exception {
        MainActivity main = startApp("checkbox");
        // The Checkbox tax group for the goods, which appears as "tax":[8] in the sale request.
        AppSettings.putInt2("fr_checkbox_tax", 8);
        // The shift is opened through the API directly, so the sale is not the first request in
        // the log.
        assertTrue(CheckboxApi.openShift().success);
        CheckDocument check = newCheck();
        // 3 × 39.90 − 7 % = 111.32 (the discount sent is 8.38), coffee 145.00: the register takes the payment only
        // when it is the sum of the goods
        assertEquals(256.32, check.sum, 0.001);

        // the document screen, opened as the check list opens it; its punch button starts PunchCheckActivity
        Document.openByUuid(main, Document.DocumentType.CHECK, check.getUuid());
        // getNextStartedActivity returns the intent that openByUuid started; building
        // DocumentActivity from it gives the screen the same extras.
        DocumentActivity editor = Robolectric.buildActivity(DocumentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        editor.findViewById(R.id.btnPunchCheck).performClick();
        // The punch button starts PunchCheckActivity for a result. Its intent is kept so it can be
        // passed back with receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        PunchCheckActivity screen = punch(started.intent, false, "300");
        // The change is 300.00 − 256.32 = 43.68; with Checkbox the exact sum is paid, with no
        // rounding.
        assertEquals("Change: 43.68", ((TextView) screen.findViewById(R.id.txtChange)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // Both flags are set on a punched check, and the document screen acts on them when the
        // result arrives.
        assertTrue(result.getBooleanExtra("AT.ResultPunchCheck", false) && result.getBooleanExtra("AT.PrintCheck", false));

        // the fiscal fields by column: shift serial, the register's id of the receipt, its serial, the receipt link
        String uuid = check.getUuid();
        assertEquals("1", column(uuid, "is_punched"));
        // payment_amount keeps the amount tendered, 300, not the check sum.
        assertEquals("300", column(uuid, "payment_amount"));
        assertEquals("1", column(uuid, "fr_shift"));
        assertEquals("1", column(uuid, "fr_document_number"));
        // For Checkbox this column holds the register's receipt id, which is checked only by its
        // length of 36 characters.
        assertEquals(36, column(uuid, "fr_document_char_number").length());
        // The link is built from the server URL and the check's own uuid.
        assertEquals(checkbox.url() + "/api/v1/receipts/" + uuid + "/html", column(uuid, "fr_url"));
        // Index 2 is the sale request. Prices go in kopecks (3990), the quantity in thousandths (3
        // → 3000) and the line discount as a value in kopecks (8.38 → 838).
        String sell = log("checkbox", "request").get(2);
        assertTrue(sell, sell.contains("\"price\":3990,\"tax\":[8]},\"quantity\":3000,\"is_return\":false,\"discounts\":[{\"type\":\"DISCOUNT\",\"mode\":\"VALUE\",\"value\":838}]"));

        // back on the document: the receipt is printed from its link and a new check is opened
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, result);
        // A title ending in "(new)" shows that the screen replaced the punched check with a new
        // one.
        assertTrue(editor.getTitle().toString(), editor.getTitle().toString().endsWith("(new)"));

        // its return, created on the base of the check, paid back by card
        Document ret = Document.create(uuid, Document.DocumentType.CHECK, true).copyAs(Document.DocumentType.CHECK);
        ret.save();
        assertTrue(((CheckDocument) ret).isReturn);
        punch(punchIntent(ret.getUuid()), true, "");
        // The return is the shift's second receipt.
        assertEquals("2", column(ret.getUuid(), "fr_document_number"));
        // The sale was paid in cash and the return by card, so the cash balance stays at the
        // sale's 256.32.
        FiscalRegistrar.ShiftInfo shift = CheckboxApi.parseShift(null);
        assertEquals(256.32, shift.cashTotal, 0.001);
        assertEquals(256.32, shift.returnCard, 0.001);
        assertEquals(256.32, shift.balance, 0.001);
    }

    @Test
    public void vchasnoPunchesACashSaleRoundedToTenKopecksAndACardReturn() throws Exception {
        startApp("vchasno");
        // The Vchasno tax group, sent as taxgrp 2 on each line.
        AppSettings.putInt2("fr_vchasno_tax", 2);
        assertTrue(VchasnoFiscal.openShift().success);
        CheckDocument check = newCheck();
        PunchCheckActivity screen = punch(punchIntent(check.getUuid()), false, "300");
        // A punched check closes the screen at once.
        assertTrue(screen.isFinishing());
        String uuid = check.getUuid();
        assertEquals("1", column(uuid, "is_punched"));
        assertEquals("1", column(uuid, "fr_shift"));
        assertEquals("1", column(uuid, "fr_document_number"));
        // Vchasno gives a numeric receipt number, which is also the last part of fr_url.
        assertEquals("100001", column(uuid, "fr_document_char_number"));
        assertEquals(vchasno.url() + "/check/100001", column(uuid, "fr_url"));
        // 256.32 is paid as 256.40 (round 0.08), the change from 300.00 is 43.60
        String request = log("vchasno", "request").get(1);
        // The check keeps the sum 256.32 with the rounding 0.08 beside it, and the payment carries
        // the rounded 256.4. Vchasno amounts are decimals, not kopecks.
        assertTrue(request, request.contains("\"sum\":256.32,\"round\":0.08") && request.contains("\"sum\":256.4,\"change\":43.6")
                && request.contains("\"cnt\":3,\"price\":39.9,\"disc\":8.38,\"taxgrp\":2"));

        Document ret = Document.create(uuid, Document.DocumentType.CHECK, true).copyAs(Document.DocumentType.CHECK);
        ret.save();
        punch(punchIntent(ret.getUuid()), true, "");
        assertEquals("2", column(ret.getUuid(), "fr_document_number"));
        FiscalRegistrar.ShiftInfo shift = VchasnoFiscal.getShiftInfo();
        // The cash total is the rounded 256.40 and the card return the exact 256.32; the balance
        // counts cash only.
        assertEquals(256.40, shift.cashTotal, 0.001);
        assertEquals(256.32, shift.returnCard, 0.001);
        assertEquals(256.40, shift.balance, 0.001);
    }

    @Test
    public void aReplyWithoutResOrARefusalLeavesTheCheckUnpunched() throws Exception {
        startApp("vchasno");
        CheckDocument check = newCheck();
        // no shift open: the register refuses
        PunchCheckActivity screen = punch(punchIntent(check.getUuid()), false, "");
        // A refused check keeps the screen open and shows the register's message.
        assertFalse(screen.isFinishing());
        assertEquals("Error:\nЗміна не відкрита", ((TextView) screen.findViewById(R.id.txtPunchResult)).getText().toString());
        // a server that answers without "res" (here the vendor site) has fiscalised nothing
        AppSettings.putString2("VchasnoUrl", vendorSite.url());
        // Punches the same check again, this time against a server whose reply has no res field.
        screen = punch(punchIntent(check.getUuid()), false, "");
        assertFalse(screen.isFinishing());
        assertTrue(((TextView) screen.findViewById(R.id.txtPunchResult)).getText().toString().contains("No \"res\" in the reply"));
        // Neither failure writes anything to the check: is_punched stays 0 and fr_url stays empty.
        assertEquals("0", column(check.getUuid(), "is_punched"));
        assertEquals("", column(check.getUuid(), "fr_url"));
        // less tendered than the sum is refused before any request
        screen.findViewById(R.id.rbPaymentCash).performClick();
        ((EditText) screen.findViewById(R.id.txtAmountTendered)).setText("100");
        // 100 is below the 256.32 sum, so a toast refuses the payment and no request is sent.
        screen.findViewById(R.id.btnOk).performClick();
        assertEquals("The amount tendered is less than the receipt amount.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkboxOpeningTimeIsReadWithAnyFractionOfASecond() throws Exception {
        // The expected text is formatted in the local time zone, so the test passes in any zone.
        // Each input names the same instant with a different offset (+00:00, +03:00 or Z) and with
        // 0, 3, 6 or 1 fraction digits.
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        String expected = local.format(new Date(1658865249000L)); // 2022-07-26 19:54:09 UTC
        assertEquals(expected, FiscalRegistrar.formatFiscalDate("2022-07-26T19:54:09+00:00"));
        assertEquals(expected, FiscalRegistrar.formatFiscalDate("2022-07-26T22:54:09.602+03:00"));
        assertEquals(expected, FiscalRegistrar.formatFiscalDate("2022-07-26T19:54:09.602424+00:00"));
        assertEquals(expected, FiscalRegistrar.formatFiscalDate("2022-07-26T19:54:09.6Z"));
    }

    @Test
    public void legacyVchasnoScreenShowsTheSafeAndTheReports() throws Exception {
        startApp("vchasno");
        assertTrue(VchasnoFiscal.openShift().success);
        VchasnoKasaActivity screen = Robolectric.buildActivity(VchasnoKasaActivity.class).setup().get();
        // Clears earlier toasts so the wait below counts only the toast this button shows.
        ShadowToast.reset();
        screen.findViewById(R.id.btnFiscalMoneyIn).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() > 0);
        // No amount is typed on this screen; the toast must show 1.00 left in the safe.
        assertEquals("Остаток: 1.00", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.btnFiscalReportZ).performClick();
        // The Z report is shown in a popup window, so the wait is for that window.
        waitUntil(() -> shadowOf(screen.getApplication()).getLatestPopupWindow() != null);
        // the report is shown over the screen; after the Z report the shift is closed
        String report = ((TextView) shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView()).getText().toString();
        // The shift has no checks, so the report shows zero sales and zero returns.
        assertTrue(report, report.startsWith("Кол-во чеков продаж: 0\nКол-во чеков возвратов: 0"));
        // After the Z report, the register reports the shift as closed.
        assertEquals(FiscalRegistrar.ShiftInfo.ShiftState.CLOSE, VchasnoFiscal.getShiftInfo().state);
    }
}
