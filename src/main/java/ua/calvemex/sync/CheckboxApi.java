/*
 * Talks to a fiscal cloud service over HTTP to open and close shifts, read shift totals, record
 * cash service entries and fiscalize sale or return receipts. Every service call goes through
 * request, which sends JSON headers with a license key and a bearer token kept in app settings,
 * and signs in with the cashier PIN when no token is stored. Money goes out as whole hundredths
 * and quantities as thousandths, and shift amounts coming back are divided by 100. After a sale is
 * accepted, sendReceipt looks the receipt up again and copies its fiscal numbers and link into the
 * check.
 */
package ua.calvemex.sync;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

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

import ua.calvemex.sync.Document.DocumentLine;
import ua.calvemex.sync.FiscalRegistrar.CurlLoggingInterceptor;
import ua.calvemex.sync.FiscalRegistrar.FrResult;
import ua.calvemex.sync.FiscalRegistrar.HttpMethod;
import ua.calvemex.sync.FiscalRegistrar.LogEntry;
import ua.calvemex.sync.FiscalRegistrar.ShiftInfo;
import ua.calvemex.sync.HttpRequest.HttpResult;

import static ua.calvemex.sync.AppUtils.formatAmount;
import static ua.calvemex.sync.Document.PaymentType.CASH;
import static ua.calvemex.sync.FiscalRegistrar.HttpMethod.GET;
import static ua.calvemex.sync.FiscalRegistrar.HttpMethod.POST;
import static ua.calvemex.sync.FiscalRegistrar.ShiftInfo.ShiftState.CLOSE;
import static ua.calvemex.sync.FiscalRegistrar.ShiftInfo.ShiftState.OPEN;
import static ua.calvemex.sync.FiscalRegistrar.logRequest;
import static app.base.JsonUtils.getIntByPath;
import static app.base.JsonUtils.getStringByPath;

public class CheckboxApi {
    /**
     * Any HTTP response, whatever its status, counts as reachable; only an exception such as a
     * network failure gives the error result, which names the configured address.
     */
    public static FrResult checkConnection() {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(getUrl())
                .build();
        try {
            client.newCall(request).execute();
            return new FrResult("");
        } catch (Exception e) {
            return new FrResult(MyApplication.getInstance().getString(R.string.NotConnectHttp) + "\n" + getUrl());
        }
    }

    public static ShiftInfo closeShift() {
        // Posts an empty body, so request sends a zero-byte payload, and the service's reply is
        // parsed as the shift state without a second fetch.
        return parseShift(request(POST, "/shifts/close", "", true));
    }

    /**
     * Read only by signInWithPin; an unset PIN gives an empty string.
     */
    private static String getCashierPin() {
        return AppSettings.getStringPref("fr_checkbox_cashier_pincode", "");
    }

    public static LogEntry getReceiptLink(CheckDocument check) {

        // Send the request and retrieve fiscal information for the receipt from the service.
        HttpResult res = request(GET, "/receipts/" + check.getUuid(), "", true);
        // Reads shift.serial, transaction.response_id and transaction.serial; a missing key throws
        // JSONException and falls through to the empty LogEntry, which sendReceipt treats as a
        // failed lookup.
        try {
            if (res.success) {
                int numDoc = res.json.getJSONObject("shift").getInt("serial");
                JSONObject transaction = res.json.getJSONObject("transaction");

                String reportNum = transaction.getString("response_id");
                int cashCode = transaction.getInt("serial");

                // The link is built from the configured base address and the receipt id, not taken
                // from the reply.
                String linkReceipt = getUrl() + "/receipts/" + check.getUuid() + "/html";

                return new LogEntry(reportNum, cashCode, numDoc, linkReceipt);
            }
        } catch (JSONException ignored) {
        }
        return new LogEntry();
    }

    // The cloud's address is a setting, by default the service's own.
    static String getUrl() {
        return AppSettings.getStringPref("CheckboxUrl", "https://api.checkbox.ua/api/v1");
    }

    private static String getLicenseKey() {
        return AppSettings.getStringPref("fr_checkbox_license_key", "");
    }

    public static ShiftInfo parseShift(HttpResult res) {

        // A null result means the caller has no reply to parse, so the current cashier shift is
        // fetched here.
        if (res == null)
            res = request(GET, "/cashier/shift", "", true);

        if (res.success) {
            try {

                ShiftInfo si = new FiscalRegistrar.ShiftInfo("");
                JSONObject json = res.json;
                // An empty reply object means there is no shift, reported as closed and not
                // detailed.
                if (json.length() > 0) {
                    String status = getStringByPath(json, "status");
                    // Only the exact status OPENED counts as open; any other status is treated as
                    // closed.
                    if (status.equals("OPENED"))
                        si.state = OPEN;
                    else
                        si.state = CLOSE;

                    si.shiftNumber = getIntByPath(json, "serial");
                    String sd = FiscalRegistrar.formatFiscalDate(getStringByPath(json, "opened_at"));
                    si.openedAt = AppUtils.convertDateFormat(sd, false);

                    JSONObject jsonb = json.getJSONObject("balance");
                    // Amounts arrive as integer hundredths, so 12345 becomes 123.45.
                    si.balance = (double) getIntByPath(jsonb, "balance") / 100.;
                    si.cashTotal = (double) getIntByPath(jsonb, "cash_sales") / 100.;
                    si.cardTotal = (double) getIntByPath(jsonb, "card_sales") / 100.;
                    si.returnCash = (double) getIntByPath(jsonb, "cash_returns") / 100.;
                    si.returnCard = (double) getIntByPath(jsonb, "card_returns") / 100.;
                    si.serviceDeposit = (double) getIntByPath(jsonb, "service_in") / 100.;
                    si.serviceWithdrawal = (double) getIntByPath(jsonb, "service_out") / 100.;

                } else {
                    si.state = FiscalRegistrar.ShiftInfo.ShiftState.CLOSE;
                    si.detailed = false;
                }
                return si;

            } catch (JSONException ignored) {
            }
            // Reached only when a field is missing or malformed.
            return new ShiftInfo("Error");

        }
        // A failed request carries its error text in body, which becomes the ShiftInfo message.
        return new ShiftInfo(res.body);
    }

    private static int getTaxCode() {
        return AppSettings.getIntPref("fr_checkbox_tax", 0);
    }

    private static HttpResult signInWithPin(String msg) {
        HttpResult res = new HttpResult("");
        // Only this exact message triggers a sign-in; any other text returns the empty result
        // untouched, so the call after a failed request does nothing for other errors.
        if (msg.equals("Неприпустимий токен JWT")) {
            JSONObject json = new JSONObject();
            try {
                json.put("pin_code", getCashierPin());

                // Passes auth as false so the sign-in call never tries to sign in again; the token
                // is saved only when the reply includes access_token.
                res = request(POST, "/cashier/signinPinCode", json.toString(), false);
                if (res.success && res.json.has("access_token"))
                    AppSettings.putString2("checkbox_token", res.json.getString("access_token"));

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return res;
    }

    public static FrResult createCashService(double conversion) {

        HttpResult res;
        JSONObject json = new JSONObject();
        try {
            JSONObject jsonw = new JSONObject();
            jsonw.put("type", "CASH");
            // The amount is converted to hundredths and rounded to a whole number, like the
            // receipt prices.
            jsonw.put("value", Math.round(conversion * 100.));

            // A new random id is sent on every call, so a repeated call is not sent as the same
            // entry.
            json.put("id", UUID.randomUUID().toString());
            json.put("payment", jsonw);

            res = request(POST, "/receipts/service", json.toString(), true);

            if (res.success) {
                if (res.error.isEmpty()) {

                }
            }

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        FrResult result = new FrResult(res.body);
        result.json = res.json;
        if (result.success) {
            // The balance is read as hundredths, so 250075 is shown as 2500.75.
            result.data = "Залишок: " + formatAmount((double) JsonUtils.getDoubleByPath(res.json, "shift.balance.balance") / 100.);
        }
        return result;
    }

    public static FrResult openShift() {

        HttpResult res = new HttpResult("");
        JSONObject json = new JSONObject();

        // The shift id is made locally and saved as the current shift only when the call succeeds
        // with no error text.
        String uid = UUID.randomUUID().toString();
        try {
            json.put("id", uid);

            res = request(POST, "/shifts", json.toString(), true);
            if (res.success)
                if (res.error.isEmpty()) {
                    AppSettings.putString2("checkbox_current_shift", uid);
                }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return new FrResult(res.body);
    }

    public static FrResult sendReceipt(CheckDocument check) {

        HttpResult res;
        JSONObject json = new JSONObject();

        // One tax code from settings, 0 when unset, is applied to every line as a one-element
        // array.
        int tax = CheckboxApi.getTaxCode();
        int totalPayment = 0;
        int discount;
        try {
            JSONArray lineItems = new JSONArray();
            for (DocumentLine line : check.lines) {
                JSONObject item = new JSONObject();
                // Price is sent in hundredths and quantity in thousandths, both rounded, so 33.33
                // becomes 3333 (not the 3332 that truncating 3332.9999… gives) and 1.5 becomes 1500.
                int price = (int) Math.round(line.price * 100.);
                int quantity = (int) Math.round(line.count * 1000.);

                JSONObject good = new JSONObject();
                // An empty product code falls back to the barcode.
                good.put("code", (!line.product.code.isEmpty() ? line.product.code : line.product.barcode));
                good.put("name", line.product.name);
                good.put("price", price);
                JSONArray taxItems = new JSONArray();
                taxItems.put(tax);
                good.put("tax", taxItems);
                item.put("good", good);
                item.put("quantity", quantity);
                item.put("is_return", check.isReturn);


                // The gap between the undiscounted value and the line amount, in hundredths; 1 ×
                // 5.00 with an amount of 5.25 gives -25, sent as an EXTRA_CHARGE of 25.
                discount = (int) Math.round(((line.count * line.price) - line.getAmount()) * 100.);
                if (discount != 0) {
                    JSONArray jsonDiscountsArray = new JSONArray();
                    JSONObject jsonDiscount = new JSONObject();
                    jsonDiscount.put("type", discount > 0 ? "DISCOUNT" : "EXTRA_CHARGE");
                    jsonDiscount.put("mode", "VALUE");
                    jsonDiscount.put("value", Math.abs(discount));
                    jsonDiscountsArray.put(jsonDiscount);
                    item.put("discounts", jsonDiscountsArray);
                }
                // The payment total uses the same rounded hundredths as the discounts, so it
                // matches the sum of the lines sent. The 2 x 10.00 line with a 150 discount adds
                // 1850.
                totalPayment += (int) Math.round(line.count * line.price * 100.) - discount;
                lineItems.put(item);
            }

            JSONArray paymentItems = new JSONArray();
            JSONObject payment = new JSONObject();
            // Any payment type other than cash is sent as CASHLESS, and one payment covers the
            // whole total.
            payment.put("type", check.paymentType == CASH ? "CASH" : "CASHLESS");
            payment.put("value", totalPayment);
            paymentItems.put(payment);

            // The check's own uuid is the receipt id, which getReceiptLink later uses to fetch the
            // fiscal data.
            json.put("id", check.getUuid());
            json.put("goods", lineItems);
            json.put("payments", paymentItems);

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // Sending request to fiscalize
        res = request(POST, "/receipts/sell", json.toString(), true);

        FrResult result = new FrResult(res.body);
        if (result.success) {
            try {
                // The receipt lookup runs only after this 100 ms pause; an interrupt during it is
                // rethrown unchecked.
                Thread.sleep(100); // 100 milliseconds
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            LogEntry cc = getReceiptLink(check);
            // A zero shift serial means the lookup failed or returned nothing. The check keeps
            // its old fields, but the sale result is still returned as successful.
            if (cc.id == 0)
                return result;

            // The fiscal data is stored in existing CheckDocument fields by column: copies holds the
            // shift serial, cashier the response id, lineCount the transaction serial and
            // customerName the receipt link.
            check.copies = cc.id;
            check.cashier = cc.message;
            check.lineCount = cc.level;
            check.customerName = cc.tag;
        }

        return result;
    }

    /**
     * Returns a successful result with the parsed JSON, or a failed one whose text is the service
     * message, the status code or the exception.
     */
    public static HttpResult request(HttpMethod method, String url, String body, boolean auth) {

        String err = "";
        // The Authorization header is always added, even when auth is false and the token is
        // empty.
        String token = AppSettings.getStringPref("checkbox_token", "");
        // With no stored token, an authenticated call signs in with the PIN first and sends the
        // token that the sign-in stored.
        if (token.isEmpty() && auth) {
            HttpResult res = signInWithPin("Неприпустимий токен JWT");
            if (!res.success)
                return res;
            token = AppSettings.getStringPref("checkbox_token", "");
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-Client-Name", "at.org.ua");
        headers.put("X-Client-Version", AppUtils.getAppVersion());
        headers.put("X-License-Key", getLicenseKey());
        headers.put("Authorization", "Bearer " + token);

        // A one-element array because the anonymous listener can only capture effectively final
        // locals; it holds the curl text for the log.
        final String[] curlCommand = {""}; // To capture the curl command during the request
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new CurlLoggingInterceptor(new CurlLoggingInterceptor.CurlLogListener() {
                    @Override
                    public void onCurlCommand(String curl) {
                        curlCommand[0] = curl; // Store the generated curl command
                    }
                }))
                .build();

        Request request;
        if (method == POST) {
            RequestBody requestBody;
            // OkHttp needs a body for POST, so an empty body string becomes a zero-byte body with
            // no media type.
            if (!TextUtils.isEmpty(body))
                requestBody = RequestBody.create(body, MediaType.parse("application/json; charset=utf-8"));
            else
                requestBody = RequestBody.create(new byte[0], null);

            request = new Request.Builder()
                    .url(getUrl() + url)
                    .headers(Headers.of(headers))
                    .post(requestBody)
                    .build();
        } else {
            request = new Request.Builder()
                    .url(getUrl() + url)
                    .headers(Headers.of(headers))
                    .build();
        }

        String responseText = "";
        try (Response response = client.newCall(request).execute()) {
            try {
                // A failure reading the body leaves the text empty and the status check still
                // runs.
                responseText = response.body().string();
            } catch (Exception ignore) {
            }

            // Any status outside the 2xx range is a failure.
            if (!response.isSuccessful()) {

                try {
                    JSONObject json = new JSONObject(responseText);
                    if (json.has("message")) err = json.getString("message");
                } catch (JSONException ignore) {
                }
                if (!err.isEmpty()) {
                    // The sign-in only refreshes the stored token; this request is not retried, so
                    // the caller gets the error and the next call uses the new token.
                    if (auth) signInWithPin(err);
                    return new HttpResult(url + "\n" + err);
                }

                // Used when the error body has no message or is not JSON.
                return new HttpResult("Response code: " + response.code() + ". " + response.message());
            }

        } catch (Exception e) {
            // Any exception, including a connection failure, becomes a failed result holding its
            // text.
            return new HttpResult(e.toString());
        }

        // Only successful exchanges are logged.
        logRequest("checkbox", method, url, curlCommand[0], responseText);

        HttpResult res = new HttpResult(true);
        try {
            // A body that is not JSON still gives a successful result, with json left as
            // HttpResult sets it.
            res.json = new JSONObject(responseText);
        } catch (JSONException ignore) {
        }
        return res;

    }

}
