/*
 * Stand-in for the Checkbox fiscal cloud (setting CheckboxUrl, by default https://api.checkbox.ua/api/v1): the cash
 * register with its licence key (header X-License-Key) and one cashier, who signs in by PIN and gets a bearer token;
 * the shift (open, current state, close with the Z totals), service cash in and out, the balance, and sales and
 * returns with their receipts (JSON and HTML). Amounts are in kopecks, quantities in thousandths, as the API has
 * them. Errors are non-2xx replies with a "message". Not part of the app.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Checkbox extends StubServer {
    private final String licenseKey;
    private final String pin;
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, JSONObject> receipts = new LinkedHashMap<>();
    /** The current shift, or null when none is open. */
    private JSONObject shift;
    private int shiftSerial;
    private int transactionSerial;
    private long cash;

    public Checkbox(File folder, String licenseKey, String pin) throws IOException {
        super(folder);
        this.licenseKey = licenseKey;
        this.pin = pin;
        server.createContext("/api/v1", ex -> {
            try {
                String path = ex.getRequestURI().getPath().substring("/api/v1".length());
                String body = new String(readBody(ex), StandardCharsets.UTF_8);
                synchronized (this) {
                    handle(ex, ex.getRequestMethod() + " " + path, body.isEmpty() ? new JSONObject() : new JSONObject(body));
                }
            } catch (Exception e) {
                replyJson(ex, 500, "{\"message\":" + JSONObject.quote(e.toString()) + "}");
            }
        });
    }

    private void handle(HttpExchange ex, String call, JSONObject body) throws IOException, JSONException {
        if (call.equals("GET ") || call.equals("GET /")) {
            replyJson(ex, 200, "{\"status\":\"ok\"}");
            return;
        }
        if (!licenseKey.equals(ex.getRequestHeaders().getFirst("X-License-Key"))) {
            error(ex, 403, "Невірний ключ ліцензії каси");
            return;
        }
        if (call.equals("POST /cashier/signinPinCode")) {
            if (!pin.equals(body.optString("pin_code"))) {
                error(ex, 401, "Невірний пін-код касира");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            replyJson(ex, 200, new JSONObject().put("type", "bearer").put("access_token", token).toString());
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            error(ex, 401, "Неприпустимий токен JWT");
            return;
        }
        if (call.equals("GET /cashier/shift")) {
            replyJson(ex, 200, shift == null ? "null" : shift.toString());
        } else if (call.equals("POST /shifts")) {
            if (shift != null) {
                error(ex, 400, "Касир вже працює з відкритою зміною");
                return;
            }
            JSONObject balance = new JSONObject().put("initial", cash).put("balance", cash);
            for (String name : new String[]{"cash_sales", "card_sales", "cash_returns", "card_returns", "service_in", "service_out"})
                balance.put(name, 0);
            shift = new JSONObject().put("id", body.optString("id", UUID.randomUUID().toString())).put("serial", ++shiftSerial)
                    .put("status", "OPENED").put("opened_at", OffsetDateTime.now().truncatedTo(ChronoUnit.MICROS).toString())
                    .put("balance", balance);
            replyJson(ex, 202, shift.toString());
        } else if (call.equals("POST /shifts/close")) {
            if (!shiftOpen(ex)) return;
            // the Z report: the shift closes with its totals
            JSONObject closed = shift.put("status", "CLOSED").put("closed_at", OffsetDateTime.now().toString());
            shift = null;
            replyJson(ex, 202, closed.toString());
        } else if (call.equals("POST /receipts/service")) {
            if (!shiftOpen(ex)) return;
            long value = Math.round(body.getJSONObject("payment").getDouble("value"));
            if (cash + value < 0) {
                error(ex, 400, "Недостатньо готівки в касі");
                return;
            }
            add(value > 0 ? "service_in" : "service_out", Math.abs(value));
            cash += value;
            shift.getJSONObject("balance").put("balance", cash);
            JSONObject receipt = new JSONObject().put("id", body.optString("id")).put("type", value > 0 ? "SERVICE_IN" : "SERVICE_OUT")
                    .put("total_sum", Math.abs(value)).put("shift", new JSONObject(shift.toString()));
            receipts.put(receipt.getString("id"), receipt);
            replyJson(ex, 201, receipt.toString());
        } else if (call.equals("POST /receipts/sell")) {
            sell(ex, body);
        } else if (call.startsWith("GET /receipts/") && call.endsWith("/html")) {
            JSONObject receipt = receipts.get(call.substring("GET /receipts/".length(), call.length() - 5));
            if (receipt == null) error(ex, 404, "Чек не знайдено");
            else reply(ex, 200, "text/html; charset=utf-8", html(receipt).getBytes(StandardCharsets.UTF_8));
        } else if (call.startsWith("GET /receipts/")) {
            JSONObject receipt = receipts.get(call.substring("GET /receipts/".length()));
            if (receipt == null) error(ex, 404, "Чек не знайдено");
            else replyJson(ex, 200, receipt.toString());
        } else {
            error(ex, 404, "Not found");
        }
    }

    /** A sale or, when its goods are returns, a return: the sum of the goods must be what is paid. */
    private void sell(HttpExchange ex, JSONObject body) throws IOException, JSONException {
        if (!shiftOpen(ex)) return;
        String id = body.getString("id");
        if (receipts.containsKey(id)) {
            error(ex, 400, "Чек з таким ідентифікатором вже існує");
            return;
        }
        JSONArray goods = body.getJSONArray("goods");
        long total = 0;
        boolean isReturn = false;
        for (int i = 0; i < goods.length(); i++) {
            JSONObject item = goods.getJSONObject(i);
            isReturn = item.optBoolean("is_return");
            long sum = Math.round(item.getJSONObject("good").getLong("price") * item.getLong("quantity") / 1000.0);
            JSONArray discounts = item.optJSONArray("discounts");
            for (int d = 0; discounts != null && d < discounts.length(); d++) {
                JSONObject discount = discounts.getJSONObject(d);
                sum += ("DISCOUNT".equals(discount.getString("type")) ? -1 : 1) * discount.getLong("value");
            }
            item.put("sum", sum);
            total += sum;
        }
        long paid = 0, cashPaid = 0;
        JSONArray payments = body.getJSONArray("payments");
        for (int i = 0; i < payments.length(); i++) {
            JSONObject payment = payments.getJSONObject(i);
            paid += payment.getLong("value");
            if ("CASH".equals(payment.getString("type"))) cashPaid += payment.getLong("value");
        }
        if (paid != total) {
            error(ex, 422, "Сума оплат (" + paid + ") не дорівнює сумі чека (" + total + ")");
            return;
        }
        if (isReturn && cash < cashPaid) {
            error(ex, 400, "Недостатньо готівки в касі");
            return;
        }
        add(isReturn ? "cash_returns" : "cash_sales", cashPaid);
        add(isReturn ? "card_returns" : "card_sales", paid - cashPaid);
        cash += isReturn ? -cashPaid : cashPaid;
        shift.getJSONObject("balance").put("balance", cash);
        JSONObject receipt = new JSONObject().put("id", id).put("type", isReturn ? "RETURN" : "SELL").put("goods", goods)
                .put("payments", payments).put("total_sum", total)
                .put("shift", new JSONObject().put("id", shift.getString("id")).put("serial", shift.getInt("serial")))
                .put("transaction", new JSONObject().put("serial", ++transactionSerial)
                        .put("response_id", UUID.randomUUID().toString()).put("status", "DONE"));
        receipts.put(id, receipt);
        replyJson(ex, 201, receipt.toString());
    }

    private boolean shiftOpen(HttpExchange ex) throws IOException {
        if (shift == null) error(ex, 400, "Зміну не відкрито");
        return shift != null;
    }

    private void add(String name, long value) throws JSONException {
        JSONObject balance = shift.getJSONObject("balance");
        balance.put(name, balance.getLong(name) + value);
    }

    private static String html(JSONObject receipt) throws JSONException {
        StringBuilder html = new StringBuilder("<html><body><pre>");
        JSONArray goods = receipt.getJSONArray("goods");
        for (int i = 0; i < goods.length(); i++) {
            JSONObject item = goods.getJSONObject(i);
            html.append(item.getJSONObject("good").getString("name")).append(' ')
                    .append(item.getLong("quantity") / 1000.0).append(" = ").append(item.getLong("sum") / 100.0).append('\n');
        }
        html.append("СУМА ").append(receipt.getLong("total_sum") / 100.0).append("\nФН ")
                .append(receipt.getJSONObject("transaction").getString("response_id"));
        return html.append("</pre></body></html>").toString();
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        replyJson(ex, code, "{\"message\":" + JSONObject.quote(message) + "}");
    }
}
