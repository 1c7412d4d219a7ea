/*
 * Runs FiscalClient commands (status, money in, money out, X and Z reports) from button clicks and
 * reports each outcome. btnClick passes the clicked view's id to a new thread, where runCommand
 * calls the matching command method. Each command first pings FiscalClient.address and, if that
 * fails, warns with the address and stops. Otherwise it reads the returned FiscalResult: on
 * success the JSON reply becomes a result panel or toast, and on failure a warning.
 */
package ua.calvemex.sync;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public class VchasnoKasaActivity extends Activity {

    /**
     * Builds four lines from the reply's info.receipt counts (count_p, count_m) and info.summary
     * amounts (base_p, base_m), labelled as sales and returns; for example, count_p 3 yields a
     * first line ending in 3, and the amounts go through AppUtils.formatAmount. A missing key or
     * wrong type throws JSONException, which is rethrown unchecked on the calling worker thread.
     */
    private String buildReceiptSummary(FiscalClient.FiscalResult result) {
        try {
            JSONObject info = result.json.getJSONObject("info");
            JSONObject receipt = info.getJSONObject("receipt");
            JSONObject summary = info.getJSONObject("summary");

            return "Кол-во чеков продаж: " + receipt.getInt("count_p") + "\n" +
                    "Кол-во чеков возвратов: " + receipt.getInt("count_m") + "\n" +
                    "Сумма продаж: " + AppUtils.formatAmount(summary.getDouble("base_p")) + "\n" +
                    "Сумма возвратов: " + AppUtils.formatAmount(summary.getDouble("base_m"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private void printReportX() {
        // The ping comes before the request, so an unreachable address gets the connection warning
        // naming FiscalClient.address rather than a fiscal error.
        if (!HttpRequest.ping(FiscalClient.address)) {
            AppUtils.showWarning(getString(R.string.NotConnectHttp) + "\n" + FiscalClient.address, true);
            return;
        }

        FiscalClient.FiscalResult result = FiscalClient.reportX();
        // The X and Z report methods both pass their reply to buildReceiptSummary, so both replies
        // must have the same info.receipt and info.summary layout.
        if (result.success) {
            AppUtils.showResultPanel("", buildReceiptSummary(result), findViewById(R.id.MainPrefsLayot));
        } else {
            // A failed result that still carries JSON shows result.error; one with null JSON gets
            // the fixed "Unknown error" text instead.
            if (result.json != null) {
                AppUtils.showWarning(MyApplication.getInstance().getString(R.string.VchasnoKasa_Error) + ":\n" + result.error, true);
            } else {
                AppUtils.showWarning(MyApplication.getInstance().getString(R.string.VchasnoKasa_Error) + ":\n" + "Unknown error", true);
            }
        }
    }


    /**
     * Same flow as printReportX, differing only in calling FiscalClient.reportZ.
     */
    private void printReportZ() {
        if (!HttpRequest.ping(FiscalClient.address)) {
            AppUtils.showWarning(getString(R.string.NotConnectHttp) + "\n" + FiscalClient.address, true);
            return;
        }

        FiscalClient.FiscalResult result = FiscalClient.reportZ();
        if (result.success) {
            AppUtils.showResultPanel("", buildReceiptSummary(result), findViewById(R.id.MainPrefsLayot));
        } else {
            if (result.json != null) {
                AppUtils.showWarning(MyApplication.getInstance().getString(R.string.VchasnoKasa_Error) + ":\n" + result.error, true);
            } else {
                AppUtils.showWarning(MyApplication.getInstance().getString(R.string.VchasnoKasa_Error) + ":\n" + "Unknown error", true);
            }
        }
    }

    private void showStatus() {
        if (!HttpRequest.ping(FiscalClient.address)) {
            AppUtils.showWarning(getString(R.string.NotConnectHttp) + "\n" + FiscalClient.address, true);
            return;
        }

        FiscalClient.FiscalResult result = FiscalClient.getStatus();
        try {
            // On success only info.safe is read and shown in a toast after AppUtils.formatAmount;
            // the try also spans the failure branch, though only the success branch parses JSON.
            if (result.success) {
                JSONObject info = result.json.getJSONObject("info");
                AppUtils.showInfoToast("Остаток: " + AppUtils.formatAmount(info.getDouble("safe")), true);
            } else {
                if (result.json != null) {
                    AppUtils.showWarning(MyApplication.getInstance().getString(R.string.VchasnoKasa_Error) + ":\n" + result.error, true);
                } else {
                    AppUtils.showWarning(MyApplication.getInstance().getString(R.string.VchasnoKasa_Error) + ":\n" + "Unknown error", true);
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

    }

    private void moneyIn() {
        if (!HttpRequest.ping(FiscalClient.address)) {
            AppUtils.showWarning(getString(R.string.NotConnectHttp) + "\n" + FiscalClient.address, true);
            return;
        }

        // The amount sent is fixed at 1.0; the reply's info.safe is shown the same way as in
        // showStatus.
        FiscalClient.FiscalResult result = FiscalClient.moneyIn(1.0);
        try {
            if (result.success) {
                JSONObject info = result.json.getJSONObject("info");
                AppUtils.showInfoToast("Остаток: " + AppUtils.formatAmount(info.getDouble("safe")), true);
            } else {
                if (result.json != null) {
                    AppUtils.showWarning(MyApplication.getInstance().getString(R.string.VchasnoKasa_Error) + ":\n" + result.error, true);
                } else {
                    AppUtils.showWarning(MyApplication.getInstance().getString(R.string.VchasnoKasa_Error) + ":\n" + "Unknown error", true);
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

    }

    private void moneyOut() {
        if (!HttpRequest.ping(FiscalClient.address)) {
            AppUtils.showWarning(getString(R.string.NotConnectHttp) + "\n" + FiscalClient.address, true);
            return;
        }

        // Mirrors moneyIn, calling FiscalClient.moneyOut with the same fixed 1.0 amount.
        FiscalClient.FiscalResult result = FiscalClient.moneyOut(1.0);
        try {
            if (result.success) {
                JSONObject info = result.json.getJSONObject("info");
                AppUtils.showInfoToast("Остаток: " + AppUtils.formatAmount(info.getDouble("safe")), true);
            } else {
                if (result.json != null) {
                    AppUtils.showWarning(MyApplication.getInstance().getString(R.string.VchasnoKasa_Error) + ":\n" + result.error, true);
                } else {
                    AppUtils.showWarning(MyApplication.getInstance().getString(R.string.VchasnoKasa_Error) + ":\n" + "Unknown error", true);
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

    }


    /**
     * Click handler bound to the fiscal buttons; ids not listed here are ignored. The calls go to
     * the network, so they run on a worker thread (the messages post themselves to the UI).
     */
    public void btnClick(View v) {
        // Only the id is captured. Each click starts its own thread, so two quick clicks run two
        // commands at the same time.
        new Thread(() -> runCommand(v.getId())).start();
    }

    /**
     * Runs on the thread started by btnClick, so the pings and FiscalClient calls in the command
     * methods stay off the UI thread.
     */
    private void runCommand(int id) {
        switch (id) {
            case R.id.btnFiscalGetStatus:
                showStatus();
                break;
            case R.id.btnFiscalMoneyIn:
                moneyIn();
                break;
            case R.id.btnFiscalMoneyOut:
                moneyOut();
                break;
            case R.id.btnFiscalReportX:
                printReportX();
                break;
            case R.id.btnFiscalReportZ:
                printReportZ();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vchasno_kasa);

    }

}
