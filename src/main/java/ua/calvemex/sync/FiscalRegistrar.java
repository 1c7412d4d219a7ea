/*
 * Front end for a fiscal register. Each static operation reads AppSettings.fiscalType and forwards
 * to CheckboxApi or VchasnoFiscal, and most of them first call ensureDriver and return its failure
 * unchanged. Results come back as FrResult, or as ShiftInfo for shift reports, which toText
 * renders as display text. Constructing a FiscalRegistrar runs one command or prints one check on
 * a new thread that prepares a Looper, calls the callback, then loops until idle. logRequest
 * writes exchanges to the fr_log table, and CurlLoggingInterceptor renders OkHttp requests as curl
 * commands for a listener.
 */
package ua.calvemex.sync;

import android.os.Looper;
import android.os.MessageQueue;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import okio.Buffer;

public class FiscalRegistrar {

    /**
     * Shift report returned by getShiftInfo and getCloseShiftInfo; error is "" on success, and the
     * other fields hold the figures toText prints.
     */
    static class ShiftInfo {
        enum ShiftState {
            UNDEFINED("невідомо"), CLOSE("закрита"), OPEN("відкрита"), BLOCKED("заблокована");
            /**
             * Display text that toText prints after the status caption.
             */
            String label;
            ShiftState(String label) {this.label = label;}
        }

        String error;
        /**
         * When false, toText prints only the status line.
         */
        boolean detailed = true;
        ShiftState state = ShiftState.UNDEFINED;
        int shiftNumber;
        String openedAt = "";
        double balance;
        double cashTotal, cardTotal;
        double returnCash, returnCard;
        double serviceDeposit, serviceWithdrawal;

        ShiftInfo(String error) {
            this.error = error;
        }

        /**
         * The status line is skipped while the state is UNDEFINED, and with detailed off nothing
         * else is added, so an UNDEFINED, non-detailed report gives "". A zero shift number and an
         * empty openedAt also drop their lines, while balance and the totals are always printed,
         * even when zero.
         */
        String toText() {
            String result = "";

            if(state != ShiftState.UNDEFINED) result += "Статус зміни: " + state.label;
            if(detailed) {
                if(shiftNumber != 0) result += "\nНомер зміни: " + shiftNumber;
                if(!openedAt.isEmpty()) result += "\nДата відкриття зміни: " + openedAt;
                result += "\nБаланс: " + AppUtils.formatAmount(balance);
                result += "\n";
                result += "\nПродажі";
                result += "\nГотівка : " + AppUtils.formatAmount(cashTotal);
                result += "\nБанківські картки: " + AppUtils.formatAmount(cardTotal);
                result += "\n";
                result += "\nПовернення";
                result += "\nГотівка: " + AppUtils.formatAmount(returnCash);
                result += "\nБанківські картки: " + AppUtils.formatAmount(returnCard);
                result += "\n";
                result += "\nСлужбові внесення: " + AppUtils.formatAmount(serviceDeposit);
                result += "\nСлужбові видачі: " + AppUtils.formatAmount(serviceWithdrawal);
            }
            return result;
        }

        /**
         * A non-empty error means failure; for example, ShiftInfo("Error") is a failure.
         */
        boolean isSuccess() {return error.isEmpty();}

    }

    /* ---- Api methods ---- */

    public static String formatFiscalDate(String date) {
        // An empty input gives "" without parsing.
        if(date.isEmpty()) return "";

        // Drops the colon from a trailing timezone offset so the Z pattern can parse it (a "Z" for
        // UTC becomes +0000), and the fraction of a second, which comes with any number of digits
        // or none. For example, "...:09.123456+03:00" becomes "...:09+0300".
        String datew = date.replaceAll(":(?=[0-9]{2}$)","").replaceFirst("Z$", "+0000").replaceFirst("\\.[0-9]+", "");

        // The Z pattern requires an offset, so an input with neither an offset nor a trailing Z
        // fails to parse.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date dt;
        try {
            dt = dateFormat.parse(datew);
        } catch (ParseException e) {
            // A string that still fails to parse after the rewrite surfaces as an unchecked
            // RuntimeException wrapping the ParseException.
            throw new RuntimeException(e);
        }

        // Re-renders the same instant in the device's default zone, with that zone's offset in
        // +hhmm form at the end.
        DateFormat desiredFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        desiredFormat.setTimeZone(TimeZone.getDefault());
        return desiredFormat.format(dt);
    }

    /**
     * Reads fiscalType at call time. When neither CHECKBOX nor VCHASNO is selected, it returns a
     * failed result whose error is "FR is not defined".
     */
    public static FrResult ensureDriver() {
        if(AppSettings.fiscalType == AppSettings.FiscalType.CHECKBOX) {
            return CheckboxApi.checkConnection();
        } else if(AppSettings.fiscalType == AppSettings.FiscalType.VCHASNO) {
            return VchasnoFiscal.checkConnection();
        }
        return new FrResult("FR is not defined");
    }

    public static FrResult openShift() {
        // On failure the ensureDriver result is returned as is, so its error reaches the caller
        // unchanged; moneyIn, moneyOut and getCloseShiftInfo run the same check first.
        FrResult result = ensureDriver();
        if(!result.success) return result;

        if(AppSettings.fiscalType == AppSettings.FiscalType.CHECKBOX) {
            return CheckboxApi.openShift();
        } else if(AppSettings.fiscalType == AppSettings.FiscalType.VCHASNO) {
            return VchasnoFiscal.openShift();
        }
        return new FrResult("FR is not defined");
    }

    /**
     * Unlike the other operations, this does not call ensureDriver; runCommand checks the driver
     * before calling it.
     */
    public static ShiftInfo getShiftInfo() {
        if(AppSettings.fiscalType == AppSettings.FiscalType.CHECKBOX) {
            return CheckboxApi.parseShift(null);
        } else if(AppSettings.fiscalType == AppSettings.FiscalType.VCHASNO) {
            return VchasnoFiscal.getShiftInfo();
        }
        return new ShiftInfo("Error");
    }

    public static FrResult moneyIn(double sum) {
        FrResult result = ensureDriver();
        if(!result.success) return result;

        if(AppSettings.fiscalType == AppSettings.FiscalType.CHECKBOX) {
            return CheckboxApi.createCashService(sum);
        } else if(AppSettings.fiscalType == AppSettings.FiscalType.VCHASNO) {
            return VchasnoFiscal.moneyIn(sum);
        }
        return new FrResult("FR is not defined");
    }

    public static FrResult moneyOut(double sum) {
        FrResult result = ensureDriver();
        if(!result.success) return result;

        if(AppSettings.fiscalType == AppSettings.FiscalType.CHECKBOX) {
            // Checkbox takes a single cash-service call in which the sign gives the direction, so
            // moneyOut(100) sends -100. Vchasno takes the positive amount through its own
            // moneyOut.
            return CheckboxApi.createCashService(-sum);
        } else if(AppSettings.fiscalType == AppSettings.FiscalType.VCHASNO) {
            return VchasnoFiscal.moneyOut(sum);
        }
        return new FrResult("FR is not defined");
    }

    /**
     * Returns a ShiftInfo, whose toText runCommand shows on success. A driver failure becomes the
     * ShiftInfo error.
     */
    public static ShiftInfo getCloseShiftInfo() {
        FrResult result = ensureDriver();
        if(!result.success) return new ShiftInfo(result.error);

        if(AppSettings.fiscalType == AppSettings.FiscalType.CHECKBOX) {
            return CheckboxApi.closeShift();
        } else if(AppSettings.fiscalType == AppSettings.FiscalType.VCHASNO) {
            return VchasnoFiscal.reportZ();
        }
        return new ShiftInfo("Error");
    }

    public static void logRequest(String frName, HttpMethod method, String requestUrl, String request, String response) {
        AbstractMap<String, Object> values = new LinkedHashMap<>();
        // The date entry is passed as the text shown; how it reaches the SQL is decided by
        // buildInsertSql.
        values.put("date", "#datetime('now', 'localtime')");
        values.put("fr", frName);
        values.put("method", method.name());
        // Text values go through escapeSql because the insert is built as one SQL string and run
        // with executeSql.
        values.put("command", AppUtils.escapeSql(requestUrl));
        values.put("request", AppUtils.escapeSql(request));
        values.put("response", AppUtils.escapeSql(response));
        Database.executeSql(AppUtils.buildInsertSql("fr_log", values, false));
    }

    // == Enum ========================================================================

    enum HttpMethod {GET, POST}

    enum FrCommand {
        GET_SHIFT_INFO, OPEN_SHIFT, MONEY_IN, MONEY_OUT, SALE, CLOSE_SHIFT
    }

    // == Result classes ========================================================================

    public static class FrResult {
        public int resultCode = -1;
        public boolean success = false;
        public JSONObject json = new JSONObject();
        public String data = "";
        public String error = "";
        public String message = "";
        public String details = "";

        /**
         * Only json is set, so the result starts with success false and resultCode -1.
         */
        public FrResult(JSONObject jsonObject) {
            json = jsonObject;
        }

        public FrResult(String error) {
            // An empty error string makes a successful result, so FrResult("") is the success case
            // and any other text is a failure with that message.
            success = error.isEmpty();
            this.error = error;
        }
    }

    // == Interface classes ========================================================================

    public static class CurlLoggingInterceptor implements Interceptor {
        private static final Charset UTF8 = Charset.forName("UTF-8");
        private final CurlLogListener listener;
        private String prefix;

        public interface CurlLogListener {void onCurlCommand(String curlCommand);}

        public CurlLoggingInterceptor(CurlLogListener listener) {this.listener = listener;}

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            // With prefix null, the command starts with plain "curl".
            String requestCommand = prefix != null? "curl "+prefix: "curl";
            requestCommand += " -X " + request.method();
            Headers headers = request.headers();
            boolean isCompressed = false;
            // Each header becomes a -H option in request order. A gzip Accept-Encoding header also
            // adds --compressed before the URL.
            for (int i = 0, count = headers.size(); i < count; i++) {
                String name = headers.name(i);
                String value = headers.value(i);
                if ("Accept-Encoding".equalsIgnoreCase(name) && "gzip".equalsIgnoreCase(value)) {
                    isCompressed = true;
                }
                requestCommand +=  " -H \"" + name + ": " + value + "\"";
            }
            RequestBody requestBody = request.body();
            if (requestBody != null) {
                Buffer requestBuffer = new Buffer();
                // The body is serialised into a local Buffer so it can be read back as text.
                requestBody.writeTo(requestBuffer);
                Charset charset = UTF8;
                MediaType contentType = requestBody.contentType();
                if (contentType != null) {
                    // The charset comes from the Content-Type when that names one, else UTF-8; for
                    // example, application/json with no charset parameter is read as UTF-8.
                    charset = contentType.charset(UTF8);
                }
                // Newlines are written as the two characters \n inside the $'...' argument, so the
                // whole command stays on one line.
                requestCommand += " --data $'" + requestBuffer.readString(charset).replace("\n", "\\n") + "'";
            }
            requestCommand += isCompressed ? " --compressed " : " ";
            requestCommand += request.url();

            // The listener gets the command before the request is sent, so it is reported even if
            // the call then fails.
            listener.onCurlCommand(requestCommand);

            // The request is sent as it came in, and its response is returned unchanged.
            return chain.proceed(request);
        }
    }

    // == Local classes ========================================================================

     static class LogEntry {
        int id;
        int level;
        String message = "";
        String tag = "";

        LogEntry() {}

        LogEntry(String message, int level, int id, String tag) {
            this.message = message;
            this.level = level;
            this.id = id;
            this.tag = tag;
        }
    }

    // == Constructors ========================================================================

    public FiscalRegistrar(FrCommand command, FrServiceActivity.Callback completion) {
        // Constructing the object starts the command at once on a new thread, so the constructor
        // returns before completion is called. The amount is 0 here because only MONEY_IN and
        // MONEY_OUT read it.
        runCommand(command, completion, 0);
    }
    public FiscalRegistrar(FrCommand command, FrServiceActivity.Callback completion, double amount) {
        runCommand(command, completion, amount);
    }
    /**
     * Returns at once; the outcome arrives later through completion on the worker thread.
     */
    public FiscalRegistrar(CheckDocument check, PunchCheckActivity.Callback completion) {
        printCheck(check, completion);
    }

    /**
     * Runs the current thread's Looper until its queue first goes idle, then quits it, so messages
     * posted by the callbacks are handled before the thread ends. It needs Looper.prepare on this
     * thread beforehand, as both worker bodies do.
     */
    private static void loopUntilIdle() {
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            public boolean queueIdle() {
                // quitSafely still handles messages that are already due before the loop stops.
                Looper.myLooper().quitSafely();
                // Returning false removes the handler after this single run.
                return false;
            }
        });
        // Blocks here until the idle handler quits the loop.
        Looper.loop();
    }

    /**
     * Runs on a worker thread that prepares a Looper, so callbacks can use Looper-bound APIs.
     * The loop quits once its queue is idle, so the thread then ends.
     */
    public void runCommand(FrCommand command, FrServiceActivity.Callback completion, double amount) {

        // Each call starts its own thread, and ensureDriver runs on it before any command.
        Thread th = new Thread(new Runnable() {public void run() {
            FrResult result = ensureDriver();
            if(!result.success) {
                // A thread may call Looper.prepare only once, and each path here calls it exactly
                // once before its first callback.
                Looper.prepare();
                completion.onError(result.error);
                loopUntilIdle();
                return;
            }
            Looper.prepare();
            // GET_SHIFT_INFO and CLOSE_SHIFT report ShiftInfo text and finish in their own
            // branches; the other commands fall through to the shared FrResult handling below.
            if(command == FrCommand.GET_SHIFT_INFO) {
                ShiftInfo shiftInfo = getShiftInfo();
                if(shiftInfo.isSuccess()) {
                    completion.onSuccess(shiftInfo.toText());
                } else {
                    completion.onError(shiftInfo.error);
                }
                loopUntilIdle();
                return;
            } else if(command == FrCommand.OPEN_SHIFT) {
                // openShift, moneyIn and moneyOut run ensureDriver again themselves.
                result = openShift();
            } else if(command == FrCommand.CLOSE_SHIFT) {
                ShiftInfo shiftInfo = getCloseShiftInfo();
                if(shiftInfo.isSuccess()) {
                    completion.onSuccess(shiftInfo.toText());
                } else {
                    completion.onError(shiftInfo.error);
                }
                loopUntilIdle();
                return;
            } else if(command == FrCommand.MONEY_IN) {
                result = moneyIn(amount);
            } else if(command == FrCommand.MONEY_OUT) {
                result = moneyOut(amount);
            } else {
                // SALE reaches this branch, so the thread ends without a callback and without
                // running the loop.
                return;
            }
            if(result.success) {
                // The caller receives result.data, which stays "" unless the driver filled it.
                completion.onSuccess(result.data);
            } else {
                completion.onError(result.error);
            }
            loopUntilIdle();
        }});
        th.start();
    }

    public void printCheck(CheckDocument check, PunchCheckActivity.Callback completion) {
        // Uses the same thread and Looper pattern as runCommand, but sends the check to the
        // selected driver and reports success through the no-argument onSuccess.
        Thread th = new Thread(new Runnable() {public void run() {
            FrResult result = ensureDriver();
            if(!result.success) {
                Looper.prepare();
                completion.onError(result.error);
                loopUntilIdle();
                return;
            }
            Looper.prepare();

            if(AppSettings.fiscalType == AppSettings.FiscalType.CHECKBOX) {
                result = CheckboxApi.sendReceipt(check);
            } else if(AppSettings.fiscalType == AppSettings.FiscalType.VCHASNO) {
                result = VchasnoFiscal.sendReceipt(check);
            } else {
                completion.onError("FR is not defined");
            }
            if(result.success) {
                completion.onSuccess();
            } else {
                completion.onError(result.error);
            }
            loopUntilIdle();
        }});
        th.start();
    }
}
