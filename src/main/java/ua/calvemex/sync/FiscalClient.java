package ua.calvemex.sync;

import org.json.JSONException;
import org.json.JSONObject;

import ua.calvemex.sync.FiscalRegistrar.FrResult;

/**
 * The Vchasno.Kasa calls of the older VchasnoKasaActivity. The requests go through VchasnoFiscal;
 * the result keeps the whole reply, so the caller reads "info" itself. Calls are synchronous.
 */
public class FiscalClient {

    /** The cloud's address: the setting VchasnoFiscal reads. */
    static String address = VchasnoFiscal.getUrl();

    static class FiscalResult {
        boolean success;
        /** The reply, or null when no JSON reply came back. */
        JSONObject json;
        String error;

        FiscalResult(FrResult result) {
            success = result.success;
            // An empty JSON object counts as no reply, so callers test only for null.
            json = result.json != null && result.json.length() > 0 ? result.json : null;
            error = result.error;
        }
    }

    private static FiscalResult execute(VchasnoFiscal.TaskType task, boolean withCashier) {
        JSONObject fiscal = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            fiscal.put("task", task.code);
            // Only the X and Z reports name a cashier; the shift info request sends none.
            if (withCashier) fiscal.put("cashier", "AT");
            data.put("fiscal", fiscal);
        } catch (JSONException e) {
            // A JSONException is rethrown as unchecked, so the call sites need no try.
            throw new RuntimeException(e);
        }
        return new FiscalResult(VchasnoFiscal.sendCommand(data));
    }

    static FiscalResult reportX() {
        return execute(VchasnoFiscal.TaskType.REPORT_X, true);
    }

    static FiscalResult reportZ() {
        return execute(VchasnoFiscal.TaskType.REPORT_Z, true);
    }

    static FiscalResult getStatus() {
        return execute(VchasnoFiscal.TaskType.SHIFT_INFO, false);
    }

    static FiscalResult moneyIn(double sum) {
        // Cash in and out use VchasnoFiscal's own requests rather than execute.
        return new FiscalResult(VchasnoFiscal.moneyIn(sum));
    }

    static FiscalResult moneyOut(double sum) {
        return new FiscalResult(VchasnoFiscal.moneyOut(sum));
    }
}
