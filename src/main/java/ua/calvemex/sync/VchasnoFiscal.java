/*
 * Drives a cash register hosted in a cloud service: every operation builds a JSON body with a
 * numeric task code under "fiscal" and POSTs it to one execute endpoint. sendRequest does the HTTP
 * work and marks a reply successful only when its "res" field is 0. sendCommand turns that into an
 * FrResult, and the shift, report, cash and open-shift methods wrap it. sendReceipt builds its own
 * request and writes reply fields back into the document. getShiftInfo queries the shift state
 * and, for an open shift, also requests an X report whose totals fillReport copies into a
 * ShiftInfo.
 */
package ua.calvemex.sync;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.base.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.calvemex.sync.FiscalRegistrar.CurlLoggingInterceptor;
import ua.calvemex.sync.FiscalRegistrar.FrResult;
import ua.calvemex.sync.FiscalRegistrar.HttpMethod;
import ua.calvemex.sync.FiscalRegistrar.ShiftInfo;
import ua.calvemex.sync.HttpRequest.HttpResult;

public class VchasnoFiscal {

    /**
     * Each constant carries the task number sent as "task". The declaration order differs from the
     * code order, so only code, never ordinal(), may go on the wire.
     */
    enum TaskType {
        OPEN(0),
        SHIFT_INFO(18),
        MONEY_IN(3),
        MONEY_OUT(4),
        SALE(1),
        RETURN(2),
        REPORT_X(10),
        REPORT_Z(11);

        int code;

        TaskType(int value) {
            code = value;
        }
    }

    /**
     * Reachability probe: it sends a plain GET to the base URL. Any completed call counts as
     * connected, whatever its HTTP status; only an exception such as a failed DNS lookup or a
     * refused connection gives an error.
     */
    public static FrResult checkConnection() {

        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(getUrl())
                .build();

        try {
            client.newCall(request).execute();
        } catch (Exception e) {
            return new FrResult(MyApplication.getInstance().getString(R.string.NotConnectHttp) + "\n" + getUrl());
        }

        return new FrResult("");
    }

    /**
     * Closes the shift with task 11. On res 0 it fills totals from the reply's info object;
     * otherwise the error text goes into the returned ShiftInfo.
     */
    public static ShiftInfo reportZ() {

        JSONObject json = new JSONObject();
        JSONObject data = new JSONObject();

        try {

            json.put("task", TaskType.REPORT_Z.code);
            json.put("cashier", "AT");
            data.put("fiscal", json);

            FrResult result = sendCommand(data);
            if (result.success) {
                return fillReport(new ShiftInfo(""), result.json.getJSONObject("info"));
            }

            return new ShiftInfo(result.error);

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies report totals from an info object into info and returns it. A missing "pays" or
     * "money" array throws, surfacing as a RuntimeException.
     */
    private static ShiftInfo fillReport(ShiftInfo info, JSONObject json) {

        try {
            info.shiftNumber = JsonUtils.getIntByPath(json, "shift_link");
            info.balance = JsonUtils.getDoubleByPath(json, "safe");

            JSONArray pays = json.getJSONArray("pays");
            for (int i=0; i< pays.length(); i++) {
                JSONObject pay = pays.getJSONObject(i);
                // Type 0 is cash and type 2 is card, the same codes sendReceipt uses for payments.
                // sum_p holds the incoming amount and sum_m the returned one; a later entry of the
                // same type overwrites an earlier one.
                if (pay.getInt("type") == 0) {
                    info.cashTotal = pay.getDouble("sum_p");
                    info.returnCash = pay.getDouble("sum_m");
                } else if (pay.getInt("type") == 2) {
                    info.cardTotal = pay.getDouble("sum_p");
                    info.returnCard = pay.getDouble("sum_m");
                }
            }

            JSONArray money = json.getJSONArray("money");
            for (int i = 0; i< money.length(); i++) {
                JSONObject deposit = money.getJSONObject(i);
                // Only type 0 entries of "money" are read, as service deposits and withdrawals.
                if (deposit.getInt("type") == 0) {
                    info.serviceDeposit = deposit.getDouble("sum_p");
                    info.serviceWithdrawal = deposit.getDouble("sum_m");
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return info;
    }

    /**
     * Requests an X report with task 10. Its info object has the same layout that fillReport reads
     * for the Z report.
     */
    private static FrResult requestReportX() {

        JSONObject json = new JSONObject();
        JSONObject data = new JSONObject();

        try {
            json.put("task", TaskType.REPORT_X.code);
            json.put("cashier", "AT");
            data.put("fiscal", json);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return sendCommand(data);
    }

    /**
     * Wraps sendRequest for the POST tasks. sendRequest already sets success only for res 0, so
     * this branch always yields resultCode 0.
     */
    public static FrResult sendCommand(JSONObject data) {

        HttpResult result = sendRequest(data.toString(), HttpMethod.POST);
        FrResult frResult = new FrResult(result.json);

        if (result.success) {

            if (frResult.json.has("info")) {
                try {
                    JSONObject info = frResult.json.getJSONObject("info");
                } catch (JSONException e) {

                }
            }

            frResult.resultCode = JsonUtils.getIntByPath(result.json, "res");
            frResult.success = frResult.resultCode ==  0;
            frResult.error = JsonUtils.getStringByPath(result.json, "errortxt");

        } else {

            // Covers transport failures and non-zero res alike. result.body then holds either
            // errortxt or the explanatory text built in sendRequest.
            frResult.error = result.body;
            AppUtils.showWarning(result.errorDetail, true);
        }

        return frResult;
    }

    /**
     * Two round trips: task 18 for the shift state, then an X report for totals, but only if the
     * shift is open.
     */
    public static ShiftInfo getShiftInfo() {

        JSONObject json = new JSONObject();
        JSONObject data = new JSONObject();

        try {
            json.put("task", TaskType.SHIFT_INFO.code);
            data.put("fiscal", json);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        FrResult result = sendCommand(data);

        if (!result.success) {
            return new ShiftInfo(result.error);
        }

        try {
            ShiftInfo shiftInfo = new ShiftInfo("");
            JSONObject json1 = result.json.getJSONObject("info");

            shiftInfo.state = parseShiftStatus(JsonUtils.getIntByPath(json1, "shift_status"));

            // A closed, blocked or unknown shift returns early with detailed set to false and no
            // totals.
            if (shiftInfo.state != ShiftInfo.ShiftState.OPEN) {
                shiftInfo.detailed = false;
                return shiftInfo;
            }

            shiftInfo.shiftNumber = JsonUtils.getIntByPath(json1, "shift_link");
            shiftInfo.openedAt = AppUtils.convertDateFormat(JsonUtils.getStringByPath(json1, "shift_dt"), false);

            FrResult reportResult = requestReportX();
            if (reportResult.success) {
                return fillReport(shiftInfo, reportResult.json.getJSONObject("info"));
            }

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // Reached only when the X report fails, so its own error text is replaced by this generic
        // one.
        return new ShiftInfo("Error");
    }

    /**
     * Maps shift_status as 0 to CLOSE, 1 to OPEN and 2 to BLOCKED; any other value, including one
     * a later API adds, becomes UNDEFINED.
     */
    static ShiftInfo.ShiftState parseShiftStatus(int code) {
        if (code == 0) {
            return ShiftInfo.ShiftState.CLOSE;
        } else if (code == 1) {
            return ShiftInfo.ShiftState.OPEN;
        } else if (code == 2) {
            return ShiftInfo.ShiftState.BLOCKED;
        }
        return ShiftInfo.ShiftState.UNDEFINED;
    }

    /**
     * Tax group stamped on every receipt row; the default is 0 when the setting is absent.
     */
    private static int getTaxGroup() {
        return AppSettings.getIntPref("fr_vchasno_tax", 0);
    }

    // The cloud's address is a setting, by default the service's own.
    static String getUrl() {
        return AppSettings.getStringPref("VchasnoUrl", "https://kasa.vchasno.ua");
    }

    /**
     * Sent unchanged as the Authorization header, with no scheme prefix. With the empty default
     * the request still goes out.
     */
    private static String getToken() {
        return AppSettings.getStringPref("fr_vchasno_token", "");
    }

    /**
     * Service cash deposit (task 3). On success data carries a balance line formatted from
     * info.safe.
     */
    public static FrResult moneyIn(double sum) {

        JSONObject cash = new JSONObject();
        JSONObject fiscal = new JSONObject();
        JSONObject data = new JSONObject();

        try {

            cash.put("type", 0);
            // cash type 0 matches the cash code in fillReport; round 0.01 gives the rounding step
            // for the sum.
            cash.put("round", 0.01);
            cash.put("sum", sum);

            fiscal.put("task", TaskType.MONEY_IN.code);
            fiscal.put("cashier", "AT");
            fiscal.put("cash", cash);

            data.put("source", "AT");
            data.put("fiscal", fiscal);

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        FrResult result = sendCommand(data);
        if (result.success) {
            result.data = "Залишок: " + AppUtils.formatAmount(JsonUtils.getDoubleByPath(result.json, "info.safe"));
        }
        return result;
    }

    /**
     * Same body as moneyIn except for task 4, service withdrawal.
     */
    public static FrResult moneyOut(double sum) {

        JSONObject cash = new JSONObject();
        JSONObject fiscal = new JSONObject();
        JSONObject data = new JSONObject();

        try {

            cash.put("type", 0);
            cash.put("round", 0.01);
            cash.put("sum", sum);

            fiscal.put("task", TaskType.MONEY_OUT.code);
            fiscal.put("cashier", "AT");
            fiscal.put("cash", cash);

            data.put("source", "AT");
            data.put("fiscal", fiscal);

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        FrResult result = sendCommand(data);
        if (result.success) {
            result.data = "Залишок: " + AppUtils.formatAmount(JsonUtils.getDoubleByPath(result.json, "info.safe"));
        }
        return result;
    }

    /**
     * Opens a shift with task 0. Unlike the cash operations it sends no "source" field.
     */
    public static FrResult openShift() {

        JSONObject json = new JSONObject();
        JSONObject fiscal = new JSONObject();

        try {
            fiscal.put("task", TaskType.OPEN.code);
            fiscal.put("cashier", "AT");
            json.put("fiscal", fiscal);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return sendCommand(json);
    }

    /**
     * Fiscalises a sale (task 1) or a return (task 2) with a single payment entry covering the
     * whole document sum.
     */
    public static FrResult sendReceipt(CheckDocument document) {

        int taxGroup = getTaxGroup();
        double sumWithdrawn = 0.0;
        double sumChange = 0.0;
        // For cash payments the rounding difference is sent as the receipt's "round" value
        if (document.paymentType == Document.PaymentType.CASH) {
            // Trace: if ceilDecimals gives 123.5 for a sum of 123.44, sumWithdrawn is 0.06. With
            // total 200 the change is 76.5, and the pay line below carries 123.50. For card
            // payments both values stay 0.
            double roundedTo1 = AppUtils.ceilDecimals(document.sum, 1);
            sumWithdrawn = AppUtils.roundHalfUp(roundedTo1 - document.sum, 2);
            sumChange = AppUtils.roundHalfUp(document.total - roundedTo1, 2);
        }

        JSONObject request = new JSONObject();

        try {

            JSONArray rows = new JSONArray();
            for (Document.DocumentLine dl : document.lines) {
                JSONObject row = new JSONObject();
                // The article is preferred as the row code; the product code is used only when the
                // article is empty.
                row.put("code", !dl.product.article.isEmpty() ? dl.product.article : dl.product.code);
                row.put("name", dl.product.name);
                row.put("cnt", dl.count);
                row.put("price", dl.price);
                // Discount is the list value minus the line amount. For example, count 2 at price
                // 50 with amount 90 gives disc 10.
                row.put("disc", AppUtils.roundHalfUp(-(dl.getAmount() - dl.count * dl.price), 2));
                row.put("taxgrp", taxGroup);
                rows.put(row);
            }

            JSONArray pays = new JSONArray();
            JSONObject pay = new JSONObject();
            pay.put("type", document.paymentType == Document.PaymentType.CASH ? 0 : 2);
            // Adding sumWithdrawn makes the paid amount cover the rounded-up sum, while the
            // receipt's own "sum" keeps the exact value.
            pay.put("sum", AppUtils.roundHalfUp(document.sum + sumWithdrawn, 2));
            pay.put("change", sumChange);
            pay.put("currency", "ГРН");
            pays.put(pay);

            JSONObject receipt = new JSONObject();
            receipt.put("sum", document.sum);
            receipt.put("round", sumWithdrawn);
            receipt.put("comment_up", AppSettings.getStringPref("CheckHeader", ""));
            receipt.put("comment_down", AppSettings.getStringPref("CheckBottom", ""));
            receipt.put("rows", rows);
            receipt.put("pays", pays);

            JSONObject json = new JSONObject();
            json.put("task", (document.isReturn ? TaskType.RETURN : TaskType.SALE).code);
            json.put("cashier", "AT");
            json.put("receipt", receipt);

            request.put("source", "AT");
            request.put("fiscal", json);

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        HttpResult result = sendRequest(request.toString(), HttpMethod.POST);
        // Unlike sendCommand, this result is built from the body, which holds the error unless res
        // is 0 (a reply without res carries its own text as the error). Document fields are filled
        // in only when res is 0; a malformed info object leaves them partly set.
        FrResult frResult = new FrResult(result.body);

        if (result.success) {
            // An HTTP-level success with res other than 0 replaces the body text with errortxt.
            if (result.json.has("res") && JsonUtils.getIntByPath(result.json, "res") == 0) {
                if (result.json.has("info")) {
                    try {
                        JSONObject info = result.json.getJSONObject("info");
                        // Reply fields are stored as they map here: doccode into cashier, qr into
                        // customerName, shift_link into copies and docno into lineCount.
                        document.cashier = JsonUtils.getStringByPath(info, "doccode");
                        document.customerName = JsonUtils.getStringByPath(info, "qr");
                        document.copies = JsonUtils.getIntByPath(info, "shift_link");
                        document.lineCount = JsonUtils.getIntByPath(info, "docno");
                    } catch (JSONException e) {

                    }
                }
            } else {
                frResult.error = JsonUtils.getStringByPath(result.json, "errortxt");
            }
        }

        return frResult;
    }

    /**
     * Every call goes to the same /api/v3/fiscal/execute path; only the JSON body selects the
     * task. A new client is built on each call so its interceptor can capture this request's curl
     * line.
     */
    public static HttpResult sendRequest(String json, HttpMethod method) {

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", getToken());

        String error = "";

        // A one-element array lets the anonymous listener store the curl text in a local that is
        // effectively final.
        final String[] curlLog = {""};

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new CurlLoggingInterceptor(new CurlLoggingInterceptor.CurlLogListener() {
                    @Override
                    public void onCurlCommand(String curlCommand) {
                        curlLog[0] = curlCommand;
                    }
                }))
                .build();

        Request request;
        String body = "";
        try {

            if (method == HttpMethod.POST) {
                // An empty or null payload is sent as a zero-length body with no media type,
                // because OkHttp requires a body on POST.
                RequestBody requestBody = !TextUtils.isEmpty(json) ?
                        RequestBody.create(json, MediaType.parse("application/json; charset=utf-8")) :
                            RequestBody.create(new byte[0], null);

                request = new Request.Builder()
                        .url(getUrl() + "/api/v3/fiscal/execute")
                        .headers(Headers.of(headers))
                        .post(requestBody)
                        .build();
            } else {
                // The non-POST branch sends a GET with the same headers and no body.
                request = new Request.Builder()
                        .url(getUrl() + "/api/v3/fiscal/execute")
                        .headers(Headers.of(headers))
                        .build();
            }

            try (Response response = client.newCall(request).execute()) {

                try {
                    // The body is read inside try-with-resources because the response is closed
                    // afterwards. A read failure leaves body empty.
                    body = response.body().string();
                } catch (Exception e) {

                }

                // For a non-2xx status a JSON "message" becomes the error, prefixed with the path.
                // Otherwise the status code and reason phrase are used, for example "Response
                // code: 401. Unauthorized".
                if (!response.isSuccessful()) {

                    try {
                        JSONObject error2 = new JSONObject(body);
                        if (error2.has("message")) {
                            error = error2.getString("message");
                        }
                    } catch (JSONException e) {

                    }

                    if (!error.isEmpty()) {
                        return new HttpResult("/api/v3/fiscal/execute\n" + error);
                    }
                    return new HttpResult("Response code: " + response.code() + ". " + response.message());
                }
            }

        } catch (Exception e) {
            // Network, URL and builder failures end here, so they are neither logged nor parsed.
            return new HttpResult(e.toString());
        }

        // Only replies with a 2xx status reach logging, along with the captured curl line.
        FiscalRegistrar.logRequest("vchasno", method, "/api/v3/fiscal/execute", curlLog[0], body);

        // success stays false unless the body is JSON containing "res" equal to 0. When "res" is
        // present, errortxt is required; a body without it throws, and the catch leaves success as
        // already set but body unset. A reply without "res", or not JSON, is no answer from the
        // register: its text becomes the error, so it never counts as done.
        HttpResult result = new HttpResult(false);
        try {
            result.json = new JSONObject(body);
            if (result.json.has("res")) {
                result.success = result.json.getInt("res") == 0;
                result.body = result.json.getString("errortxt");
            }
        } catch (JSONException e) {

        }
        if (!result.json.has("res")) result.body = "No \"res\" in the reply: " + body;

        return result;
    }
}
