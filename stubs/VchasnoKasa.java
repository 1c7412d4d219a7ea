/*
 * Stand-in for the Vchasno.Kasa fiscal cloud (setting VchasnoUrl, by default https://kasa.vchasno.ua): one cash
 * register reached with its token (header Authorization). POST /api/v3/fiscal/execute runs the task in "fiscal":
 * 0 open shift, 18 shift state, 10 X report, 11 Z report (closes the shift), 3 cash in, 4 cash out, 1 sale, 2 return;
 * the reply is {"res":0 or an error code,"errortxt":…,"info":{…}}. Cash receipts are rounded to 10 kopecks by their
 * "round"; the cash in the register is "safe". GET / answers the connection check, GET /check/<doccode> shows a
 * receipt (the "qr" link of a fiscalised receipt). Not part of the app.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds one register's shifts, receipts and safe in memory only, so a restart starts again with no
 * open shift, an empty safe and shift number zero, unlike the real cloud service.
 */
public class VchasnoKasa extends StubServer {
    private final String token;
    private final Map<String, JSONObject> checks = new HashMap<>();
    private boolean open;
    private int shiftLink;
    private int docNo;
    private String shiftDt = "";
    /** Kopecks: cash in the register, and the shift's totals (p = sales / in, m = returns / out). */
    private long safe, cashP, cashM, cardP, cardM, moneyP, moneyM, baseP, baseM;
    private int countP, countM;

    public VchasnoKasa(File folder, String token) throws IOException {
        super(folder);
        this.token = token;
        server.createContext("/", ex -> replyJson(ex, 200, "{\"status\":\"ok\"}"));
        server.createContext("/check/", ex -> {
            JSONObject check;
            synchronized (this) {
                check = checks.get(ex.getRequestURI().getPath().substring("/check/".length()));
            }
            if (check == null) reply(ex, 404, "text/plain", new byte[0]);
            else reply(ex, 200, "text/html; charset=utf-8", ("<html><body><pre>" + check + "</pre></body></html>").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/api/v3/fiscal/execute", ex -> {
            try {
                if (!token.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    replyJson(ex, 401, "{\"message\":\"Невірний токен\"}");
                    return;
                }
                JSONObject fiscal = new JSONObject(new String(readBody(ex), StandardCharsets.UTF_8)).getJSONObject("fiscal");
                JSONObject info = new JSONObject();
                String error;
                synchronized (this) {
                    error = execute(fiscal, info);
                }
                replyJson(ex, 200, new JSONObject().put("res", error.isEmpty() ? 0 : 1).put("errortxt", error).put("info", info).toString());
            } catch (Exception e) {
                replyJson(ex, 500, "{\"message\":" + JSONObject.quote(e.toString()) + "}");
            }
        });
    }

    /** Runs the task, filling the reply's info; returns the error text, empty on success. */
    private String execute(JSONObject fiscal, JSONObject info) throws JSONException {
        int task = fiscal.getInt("task");
        if (task == 18) {
            info.put("shift_status", open ? 1 : 0).put("shift_link", shiftLink).put("shift_dt", shiftDt).put("safe", safe / 100.0);
            return "";
        }
        if (task == 0) {
            if (open) return "Зміна вже відкрита";
            open = true;
            shiftLink++;
            shiftDt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            cashP = cashM = cardP = cardM = moneyP = moneyM = baseP = baseM = 0;
            countP = countM = 0;
            info.put("shift_link", shiftLink).put("shift_dt", shiftDt);
            return "";
        }
        if (!open) return "Зміна не відкрита";
        if (task == 10 || task == 11) {
            report(info);
            if (task == 11) open = false;
            return "";
        }
        if (task == 3 || task == 4) {
            long sum = kop(fiscal.getJSONObject("cash").getDouble("sum"));
            if (task == 4 && sum > safe) return "Недостатньо готівки в сейфі";
            if (task == 3) moneyP += sum; else moneyM += sum;
            safe += task == 3 ? sum : -sum;
            info.put("safe", safe / 100.0);
            return "";
        }
        if (task == 1 || task == 2) return receipt(task == 2, fiscal.getJSONObject("receipt"), info);
        return "Невідома задача " + task;
    }

    private String receipt(boolean isReturn, JSONObject receipt, JSONObject info) throws JSONException {
        long sum = kop(receipt.getDouble("sum")), rows = 0;
        JSONArray lines = receipt.getJSONArray("rows");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject row = lines.getJSONObject(i);
            rows += kop(row.getDouble("cnt") * row.getDouble("price")) - kop(row.optDouble("disc", 0));
        }
        if (rows != sum) return "Сума рядків " + rows / 100.0 + " не дорівнює сумі чека " + sum / 100.0;
        long round = kop(receipt.optDouble("round", 0)), paid = 0, cash = 0;
        JSONArray pays = receipt.getJSONArray("pays");
        for (int i = 0; i < pays.length(); i++) {
            JSONObject pay = pays.getJSONObject(i);
            paid += kop(pay.getDouble("sum"));
            if (pay.getInt("type") == 0) cash += kop(pay.getDouble("sum"));
        }
        if (paid != sum + round) return "Сума оплат " + paid / 100.0 + " не дорівнює сумі до сплати " + (sum + round) / 100.0;
        if (cash > 0 && (Math.abs(round) >= 10 || cash % 10 != 0)) return "Готівка округлюється до 10 копійок";
        if (isReturn && cash > safe) return "Недостатньо готівки в сейфі";
        if (isReturn) { cashM += cash; cardM += paid - cash; baseM += sum; countM++; safe -= cash; }
        else { cashP += cash; cardP += paid - cash; baseP += sum; countP++; safe += cash; }
        String doccode = String.format("%d%05d", shiftLink, ++docNo);
        checks.put(doccode, receipt);
        info.put("doccode", doccode).put("qr", url() + "/check/" + doccode).put("shift_link", shiftLink).put("docno", docNo);
        return "";
    }

    private void report(JSONObject info) throws JSONException {
        info.put("shift_link", shiftLink).put("safe", safe / 100.0)
                .put("pays", new JSONArray().put(pay(0, cashP, cashM)).put(pay(2, cardP, cardM)))
                .put("money", new JSONArray().put(pay(0, moneyP, moneyM)))
                .put("receipt", new JSONObject().put("count_p", countP).put("count_m", countM))
                .put("summary", new JSONObject().put("base_p", baseP / 100.0).put("base_m", baseM / 100.0));
    }

    private static JSONObject pay(int type, long plus, long minus) throws JSONException {
        return new JSONObject().put("type", type).put("sum_p", plus / 100.0).put("sum_m", minus / 100.0);
    }

    private static long kop(double value) {
        return Math.round(value * 100);
    }
}
