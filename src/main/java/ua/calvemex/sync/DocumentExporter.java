/*
 * Collects records created or changed on the device from the local database: clients, contracts,
 * many document kinds, a device info record and, optionally, all settings. It writes each kind to
 * its own file in the app's "out" folder, zips those files into one timestamped archive, uploads
 * the archive over HTTP or FTP, and then updates the exported rows' status in the database.
 * startExport queues runExport on a background executor. runExport calls each writer in a fixed
 * order and checks the progress dialog's cancel flag between stages. It posts finishExportCallback
 * to the main thread exactly once with the outcome. The writers share instance state: jsonMode
 * picks JSON or pipe-delimited text, count totals the records written, createdUuids and
 * clientUuids collect ids for the marking steps, and errors gathers the messages shown at the end.
 */
package ua.calvemex.sync;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.base.JsonUtils;
import app.base.ProgressDialogFragment;

import org.apache.commons.net.ftp.FTPClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.calvemex.sync.AppUtils.ParsedUrl;
import ua.calvemex.sync.TrackerSync.FileType;
import ua.calvemex.sync.HttpRequest.HttpResult;
import ua.calvemex.sync.HttpRequest.RequestOptions;
import ua.calvemex.sync.MyApplication.ClientStatus;

/**
 * Meant for one export run per instance: runExport clears only errors, so reusing an instance
 * keeps the earlier run's createdUuids, clientUuids and count and adds to them.
 */
class DocumentExporter {

    /**
     * Activity that hosts the progress dialog and whose orientation is locked during the run; it
     * may be null, and the UI steps check for that before touching it.
     */
    private final FragmentActivity fragment;
    /**
     * Application context taken from the given context, used for string resources on the worker
     * thread and after the activity may have finished.
     */
    private final Context appContext;
    /**
     * View whose keep-screen-on flag is set while the run works and cleared when it ends; null is
     * allowed and is skipped.
     */
    final View view;
    /**
     * Uuids of documents written with status DemoData or CreatedOnPDA; markProtectedDocuments
     * later sets each of them to ExportedToCenter and protects it.
     */
    final ArrayList<String> createdUuids = new ArrayList<>();
    /**
     * Uuid of every client written in either format; markClientsExported uses this list to set
     * those clients and their contracts to ExportedToCenter.
     */
    final ArrayList<String> clientUuids = new ArrayList<>();
    /**
     * User-facing failure messages from the run; onExportFinished joins them into one dialog when
     * the run is not in auto mode.
     */
    final ArrayList<String> errors = new ArrayList<>();
    /**
     * When true, progress text, dialogs and toasts are suppressed and the finish time is stored as
     * LastAutoExchange.
     */
    boolean autoMode;
    /**
     * Running total of the clients, contracts and documents written by every writer; exportInfo
     * records it, so exportInfo must run after all of them.
     */
    int count = 0;
    /**
     * Chosen once per run in runExport; each writer passes it to getFileName and uses it to choose
     * JSON output or pipe-separated text.
     */
    boolean jsonMode;

    /**
     * One category_values row, grouped by the uuid of the record it belongs to.
     */
    class CategoryValue {
        String object;
        String category;
    }

    /**
     * One property_values row, a property id and value pair, grouped by the uuid of the record it
     * belongs to.
     */
    class PropertyValue {
        String object;
        String propertyId;
        String value;
    }

    /**
     * Stores the collaborators and the mode; nothing is read from the database until startExport.
     */
    public DocumentExporter(FragmentActivity _fragment, Context context, View _view, boolean _autoMode) {
        fragment = _fragment;
        appContext = context.getApplicationContext();
        view = _view;
        autoMode = _autoMode;
    }

    /**
     * Writes every listed file that exists and has at least 3 bytes as a flat entry of a new
     * archive at zipPath. Returns an empty string on success, or a message that runExport adds to
     * errors. Example: for files ["a.json", "b.json"] where b.json is missing, the archive holds
     * only a.json and the result is "".
     */
    public static String zipFiles(String path, ArrayList<String> files, String zipPath) {
        // Demo mode returns the same empty string that callers read as success, but no archive is
        // written.
        if (AppSettings.LicenseManager.isDemo()) return "";

        final int BUFFER_SIZE = 8192;

        // Null or empty lists are reported as a message rather than producing an archive.
        if (files == null || files.isEmpty()) return "No files to compress";

        // The zip stream wraps and closes before the file stream, and closing it writes the
        // archive's central directory.
        try (FileOutputStream fos = new FileOutputStream(zipPath)) {
            try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos))) {
                byte[] buffer = new byte[BUFFER_SIZE];
                for (String filename : files) {
                    File file = new File(path, filename);
                    if (file.exists()) {
                        // A writer that had nothing to export can leave an empty or near-empty
                        // file; files under 3 bytes get no entry.
                        if (file.length() < 3) {
                            continue;
                        }
                        try (FileInputStream fis = new FileInputStream(file)) {
                            try (BufferedInputStream bis = new BufferedInputStream(fis, BUFFER_SIZE)) {
                                // Only the file's own name is used for the entry, so the archive
                                // has no folders, and two inputs with the same name would clash.
                                zos.putNextEntry(new ZipEntry(file.getName()));

                                int len;
                                // Copies in chunks of up to 8192 bytes; read returns -1 at end of
                                // file, which ends the loop.
                                while ((len = bis.read(buffer)) != -1) {
                                    zos.write(buffer, 0, len);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception err) {
            // Any failure during compression is logged and returned as text, and runExport treats
            // this as a failed run.
            AppUtils.logError("ZIP error: " + err, "b96f6e36-e8a0-11e8-9f32-f2801f1b9fd1");
            return err.toString();
        }

        return "";
    }

    /**
     * Loads every category row for one table in a single query and groups the rows by the owning
     * record's uuid. Rows keep the cursor's order within each group. Example: rows (d1,A), (d1,B),
     * (d2,C) give {d1:[A,B], d2:[C]}. A null cursor gives an empty map.
     */
    private Map<String, List<CategoryValue>> loadCategories(String tableName) {
        String query = "SELECT object, category FROM `category_values` WHERE table_name = '" + tableName + "'";
        Cursor cursor = Database.rawQuery(query);
        Map<String, List<CategoryValue>> result = new HashMap<>();

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    CategoryValue value = new CategoryValue();
                    value.object = AppUtils.getCursorString(cursor, "object");
                    value.category = AppUtils.getCursorString(cursor, "category");

                    // Creates the list the first time a uuid is seen, so each uuid maps to one
                    // list holding all its rows.
                    List<CategoryValue> list = result.get(value.object);
                    if (list == null) {
                        list = new ArrayList<>();
                        result.put(value.object, list);
                    }
                    list.add(value);
                }
            } finally {
                // Closed in finally so the cursor is released even if reading a column throws.
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Same single-query grouping as loadCategories, for property rows; exportDocuments looks up
     * each document's properties by uuid in the result instead of querying once per document.
     */
    private Map<String, List<PropertyValue>> loadProperties(String tableName) {
        String query = "SELECT property_values.object,\n" +
                "       property_values.property_id,\n" +
                "       property_values.value\n" +
                "FROM property_values\n" +
                "WHERE property_values.table_name = '" + tableName + "'";
        Cursor cursor = Database.rawQuery(query);
        Map<String, List<PropertyValue>> result = new HashMap<>();

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    PropertyValue value = new PropertyValue();
                    value.object = AppUtils.getCursorString(cursor, "object");
                    value.propertyId = AppUtils.getCursorString(cursor, "property_id");
                    value.value = AppUtils.getCursorString(cursor, "value");

                    List<PropertyValue> list = result.get(value.object);
                    if (list == null) {
                        list = new ArrayList<>();
                        result.put(value.object, list);
                    }
                    list.add(value);
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Runs the export off the calling thread on the executor from MyApplication.getSerialExecutor;
     * the outcome comes back through onExportFinished on the main thread.
     */
    public void startExport() {
        MyApplication.getSerialExecutor().submit(this::runExport);
    }

    /**
     * Runs on the main thread through a posted handler. It locks the current orientation so a
     * rotation does not recreate the activity during the run, and keeps the screen on.
     * onExportFinished undoes both when not in auto mode.
     */
    private void lockForExport() {
        fragment.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        if (view != null) {
            view.setKeepScreenOn(true);
        }
    }

    /**
     * Runs the whole export on the worker thread. It writes the files, checks for cancel between
     * stages, zips and uploads, cleans up local files, and marks database rows. Every exit after
     * the demo check posts exactly one finishExportCallback, with true only on the final line.
     */
    private void runExport() {
        // In demo mode the run ends here without showing progress or calling onExportFinished.
        if (AppSettings.LicenseManager.isDemo()) return;

        // Written before any other step, so it is stored even when the run later fails or is
        // cancelled.
        AppSettings.putInt2("EM", 1);

        // All finish callbacks go through this main-looper handler so onExportFinished touches the
        // UI on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        try {
            // Posted rather than called, because orientation and view flags may only be changed on
            // the main thread.
            if (fragment != null) handler.post(this::lockForExport);
            // called from this thread, so that an earlier run's cancel is cleared before this run checks it
            ProgressDialogFragment.showProgress(fragment, appContext.getString(R.string.Process_ExportDocuments));

            String fExportFilename;

            // Clears only the messages from a previous run; the id lists and count are not reset
            // here.
            errors.clear();

            // A positive exchange version decides the format: 5.2 or higher gives JSON, so 5.1
            // gives text and 5.2 gives JSON. Zero or below falls back to the JsonMode preference,
            // which defaults to true.
            double v = AppSettings.ExchangeSettings.getExchangeVersion();

            if (v > 0) {
                jsonMode = v >= 5.2;
            } else {
                jsonMode = AppSettings.getBooleanPref("JsonMode", true);
            }

            // A trial or subscription key that expired more than one day ago (86400000 ms) stops
            // the run before any file is written.
            if (AppSettings.LicenseManager.isTrialOrSubscription() && (System.currentTimeMillis() > AppSettings.LicenseManager.getKeyExpiryMillis() + 86400000)) {
                errors.add("Transaction error");
                handler.post(() -> finishExportCallback(false));
                return;
            }

            // Clients come first. exportContracts writes a file only in text mode, because in JSON
            // mode contracts are nested inside each client.
            exportClients();
            exportContracts();

            // Cancel is only checked between stages, so a writer that has started always finishes
            // its file.
            if (ProgressDialogFragment.isCancelled()) {
                handler.post(() -> finishExportCallback(false));
                return;
            }

            // These FileType locals are used again below to name the files that go into the
            // archive.
            FileType orders = FileType.ORDERS;
            exportDocuments(orders, Document.DocumentType.ORDER);
            FileType sales = FileType.SALES;
            exportDocuments(sales, Document.DocumentType.SALE);
            if (ProgressDialogFragment.isCancelled()) {
                handler.post(() -> finishExportCallback(false));
                return;
            }
            FileType saleReturns = FileType.SALE_RETURNS;
            exportDocuments(saleReturns, Document.DocumentType.SALE_RETURN);
            FileType purchaseOrders = FileType.PURCHASE_ORDERS;
            exportDocuments(purchaseOrders, Document.DocumentType.PURCHASE_ORDER);
            FileType purchases = FileType.PURCHASES;
            exportDocuments(purchases, Document.DocumentType.PURCHASE);
            FileType purchaseReturns = FileType.PURCHASE_RETURNS;
            exportDocuments(purchaseReturns, Document.DocumentType.PURCHASE_RETURN);
            FileType posting = FileType.POSTING;
            exportDocuments(posting, Document.DocumentType.POSTING);
            FileType transfer = FileType.TRANSFER;
            exportDocuments(transfer, Document.DocumentType.TRANSFER);
            FileType inventory = FileType.INVENTORY;
            exportDocuments(inventory, Document.DocumentType.REVISION);

            // JSON mode exports visit plans and checks as well, and writes cash documents with
            // exportDocuments. Text mode writes cash documents in a flat one-line-per-document
            // layout and has no visit plans or checks.
            if (jsonMode) {
                exportDocuments(FileType.VISIT_PLANS, Document.DocumentType.VISIT_PLAN);
                exportDocuments(FileType.CASH, Document.DocumentType.CASH);
                exportDocuments(FileType.CASH_MINUS, Document.DocumentType.CASH_MINUS);
                exportDocuments(FileType.CHECKS, Document.DocumentType.CHECK);
            } else {
                writeDocumentsText(FileType.CASH, Document.DocumentType.CASH);
                writeDocumentsText(FileType.CASH_MINUS, Document.DocumentType.CASH_MINUS);
            }

            if (ProgressDialogFragment.isCancelled()) {
                handler.post(() -> finishExportCallback(false));
                return;
            }

            // Must follow every writer above, because the info file records the final count.
            exportInfo();

            // Settings are exported only when the ExportPreferences option is on. Their file name
            // is always the JSON one.
            if (AppSettings.getBooleanPref("ExportPreferences", false)) {
                exportPreferences();
            }

            postProgress(appContext.getString(R.string.Process_Compressing));
            // Names of every file a writer might have produced; zipFiles skips any that do not
            // exist or are nearly empty, so listing extra names is harmless. The contracts file is
            // listed only in text mode, matching exportContracts.
            ArrayList<String> filesToZip = new ArrayList<>();
            filesToZip.add(FileType.CLIENTS.getFileName(jsonMode));

            if (!jsonMode) {
                filesToZip.add(FileType.CONTRACTS.getFileName(false));
            }
            filesToZip.add(orders.getFileName(jsonMode));
            filesToZip.add(sales.getFileName(jsonMode));
            filesToZip.add(saleReturns.getFileName(jsonMode));
            filesToZip.add(purchaseOrders.getFileName(jsonMode));
            filesToZip.add(purchases.getFileName(jsonMode));
            filesToZip.add(purchaseReturns.getFileName(jsonMode));
            filesToZip.add(FileType.CASH.getFileName(jsonMode));
            filesToZip.add(FileType.CASH_MINUS.getFileName(jsonMode));
            filesToZip.add(posting.getFileName(jsonMode));
            filesToZip.add(transfer.getFileName(jsonMode));
            filesToZip.add(inventory.getFileName(jsonMode));

            filesToZip.add(FileType.INFO.getFileName(jsonMode));
            filesToZip.add(FileType.PREFERENCES.getFileName(jsonMode));

            filesToZip.add(FileType.CHECKS.getFileName(jsonMode));
            filesToZip.add(FileType.VISIT_PLANS.getFileName(jsonMode));

            String dataKey;
            // Archive name is the key base, "_out_", and the local time in yyyyMMddHHmmss, so
            // names from the same key sort by time.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            String outDir = AppHelper.getAppDir() + "/out";

            dataKey = AppSettings.LicenseManager.getKeyBase();
            // This prefix also picks out older archives to delete, both locally below and on the
            // FTP server.
            String filename = dataKey + "_out_";

            fExportFilename = filename + df.format(Calendar.getInstance().getTime()) + ".zip";
            String zipPath = outDir + "/" + fExportFilename;
            // An empty result means the archive was written.
            String errZip = zipFiles(outDir, filesToZip, zipPath);

            if (!errZip.isEmpty()) {
                errors.add(MyApplication.getInstance().getString(R.string.ErrorCompress) + ":\n" + errZip);
                handler.post(() -> finishExportCallback(false));
                return;
            }

            // The loose files are deleted only after a successful zip; on a zip failure they stay
            // in place and are overwritten by the next run's writers.
            for (String filenameToZip : filesToZip) {
                File toDelete = AppHelper.getExistingFile(outDir, filenameToZip);
                if (toDelete != null) {
                    //noinspection ResultOfMethodCallIgnored
                    toDelete.delete();
                }
            }

            // Last cancel check; once the upload starts, the run goes on to marking rows.
            if (ProgressDialogFragment.isCancelled()) {
                handler.post(() -> finishExportCallback(false));
                return;
            }

            // HTTP upload; a non-empty result is an error message and ends the run as failed.
            if (AppSettings.ExchangeSettings.dataSource == AppSettings.DataSourceType.HTTP) {
                postProgress(appContext.getString(R.string.Process_UploadToHTTP));
                String err = uploadFileHttp(zipPath);
                if (!err.isEmpty()) {
                    errors.add(err);
                    handler.post(() -> finishExportCallback(false));
                    return;
                }
            } else if (AppSettings.ExchangeSettings.dataSource == AppSettings.DataSourceType.FTP) {
                // FTP upload: connect returns null on failure and leaves the reason in
                // FtpHelper.lastError.
                postProgress(appContext.getString(R.string.Process_UploadToFTP));
                FTPClient ftpConnection = AppHelper.FtpHelper.connect();
                if (ftpConnection == null) {
                    errors.add(AppHelper.FtpHelper.lastError);
                    handler.post(() -> finishExportCallback(false));
                    return;
                }
                String err = AppHelper.FtpHelper.uploadFile(ftpConnection, zipPath, fExportFilename);
                if (!err.isEmpty()) {
                    errors.add(err);
                    handler.post(() -> finishExportCallback(false));
                    return;
                }

                postProgress(appContext.getString(R.string.Process_DeleteOldFilesFTP));
                // Runs only after a successful FTP upload, with the name prefix and the current
                // archive name.
                AppHelper.FtpHelper.deleteOldFiles(ftpConnection, filename, fExportFilename);
            }

            // Removes older local archives with the same prefix and keeps the one just built. This
            // runs for every data source, including one that is neither HTTP nor FTP and so
            // uploads nothing.
            ArrayList<String> existFiles = AppUtils.listFiles(outDir, filename, "", 0, 0);
            for (String existFile : existFiles) {
                File toDelete = AppHelper.getExistingFile(outDir, existFile);
                if (toDelete == null) continue;
                if (!toDelete.getName().equals(fExportFilename)) {
                    //noinspection ResultOfMethodCallIgnored
                    toDelete.delete();
                }
            }

            // Status updates run only after the archive was built and any upload reported success.
            // markOldDocumentsExported reads the LastExport setting, which onExportFinished writes
            // only after this run ends, so it sees the previous run's time.
            markProtectedDocuments();
            markClientsExported();
            markOldDocumentsExported();

        } catch (Exception ex) {
            // Any exception in the steps above becomes a message in errors and a failed result.
            errors.add(ex.toString());
            handler.post(() -> finishExportCallback(false));
            return;
        } catch (Throwable ex) {
            // Errors that are not exceptions still post a failed finish, so the UI lock and
            // progress dialog are released, then go on to the executor.
            handler.post(() -> finishExportCallback(false));
            throw ex;
        }
        handler.post(() -> finishExportCallback(true));
    }

    /**
     * Single entry point posted to the main looper; onExportFinished is protected and can be
     * overridden in a subclass.
     */
    private void finishExportCallback(boolean resultOk) {
        onExportFinished(resultOk);
    }

    /**
     * Always reached through postProgress, which switches to the UI thread first.
     */
    private void updateProgress(String progressText) {
        ProgressDialogFragment.updateProgress(fragment, progressText);
    }

    /**
     * Reads the whole file into memory. The buffer holds 4096 bytes and the loop ends when read
     * returns -1.
     */
    public static byte[] readFileBytes(File file) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = input.read(buffer)) != -1) {
                stream.write(buffer, 0, len);
            }
        }
        return stream.toByteArray();
    }

    /**
     * Serialises a request body into a byte array. The flush is required because the Okio sink
     * buffers, and without it the last bytes would be missing from the result.
     */
    private static byte[] writeRequestBody(RequestBody requestBody) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        BufferedSink sink = Okio.buffer(Okio.sink(stream));
        requestBody.writeTo(sink);
        sink.flush();
        return stream.toByteArray();
    }

    /**
     * Does nothing in auto mode or without an activity, so unattended runs show no progress.
     */
    private void postProgress(String text) {
        if (!autoMode && fragment != null) {
            fragment.runOnUiThread(() -> updateProgress(text));
        }
    }

    /**
     * Runs on the main thread once per run, after the worker has finished all its steps.
     */
    protected void onExportFinished(boolean resultOk) {
        if (autoMode) {
            // Auto runs record when they finished and show nothing, even on failure.
            AppSettings.putLong2("LastAutoExchange", System.currentTimeMillis());
        } else {
            // Skips UI restoration when the activity is gone or finishing, so a closed screen is
            // not touched.
            if (fragment != null && !fragment.isFinishing()) {
                fragment.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
                if (view != null) {
                    view.setKeepScreenOn(false);
                }
                ProgressDialogFragment.hideProgress(fragment);
            }

            // the result decides the message: a cancelled upload shows none
            if (!errors.isEmpty()) {
                AppUtils.showInfoDialog(null, AppUtils.joinLines(errors), null);
            } else if (resultOk) {
                AppUtils.showLongInfoToast(appContext.getString(R.string.SuccessUpload), false);
            }
        }

        if (resultOk) {
            // LastExport is stored only for a successful run, in milliseconds as text; the next
            // run's markOldDocumentsExported reads it.
            AppSettings.saveSettingToDb("LastExport", "" + System.currentTimeMillis());
        }

        // Set after every run, whether it succeeded, failed or was cancelled.
        MyApplication.pendingRefresh = true;
    }

    /**
     * Uploads the archive to the HTTP exchange endpoint and returns an empty string on success or
     * a message for errors. It first probes the server, then picks the body format from the API
     * version the server reports.
     */
    private String uploadFileHttp(String filename) {
        String err = "";

        ParsedUrl parsedUrl = new ParsedUrl(AppSettings.ExchangeSettings.serverHttp, "exchange.php");
        // A server setting with no host is rejected before any request is made.
        if (parsedUrl.host.isEmpty()) {
            return MyApplication.getInstance().getString(R.string.ServerNameHttpIsEmpty);
        }

        // The probe sends the checkconnect operation both as a query parameter and as a header.
        RequestOptions parsedOptions = new RequestOptions(parsedUrl.url + "?operation=checkconnect", "GET");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("operation", "checkconnect");
        parsedOptions.headers = headers;

        HttpResult result = HttpRequest.executeJson(parsedOptions);
        // The upload goes ahead if the probe replies with status true, or if the host answers a
        // ping even though the probe failed.
        if ((result.success && JsonUtils.getBooleanByPath(result.json, "status"))
                || HttpRequest.ping(parsedUrl.host)) {
            // The API version from the probe reply picks the body format; 0 selects the Base64
            // text upload.
            int apiVersion = JsonUtils.getIntByPath(result.json, "api_version");

            File f = new File(filename);

            if (!f.exists()) return "File not found: " + filename;

            try {
                byte[] data = readFileBytes(f);
                RequestBody requestBody;
                // Version 0 sends the archive as Base64 text with no line breaks, but filesize
                // still reports the raw byte count. Example: a 3000-byte archive is sent as 4000
                // characters with filesize "3000". Other versions stream the file itself as
                // application/zip.
                if (apiVersion == 0) {
                    String sData = Base64.encodeToString(data, Base64.NO_WRAP);
                    requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("operation", "upload")
                            .addFormDataPart("id", AppSettings.LicenseManager.getKeyBase())
                            .addFormDataPart("version", "534")
                            .addFormDataPart("direction", "out")
                            .addFormDataPart("filesize", String.valueOf(data.length))
                            .addFormDataPart("datafile", f.getName(),
                                    RequestBody.create(sData.getBytes(StandardCharsets.UTF_8), MediaType.get("text/plain")))
                            .build();
                } else {

                    requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("operation", "upload")
                            .addFormDataPart("id", AppSettings.LicenseManager.getKeyBase())
                            .addFormDataPart("version", "534")
                            .addFormDataPart("direction", "out")
                            .addFormDataPart("filesize", String.valueOf(f.length()))
                            .addFormDataPart("datafile", f.getName(), RequestBody.create(f, MediaType.get("application/zip")))
                            .build();
                }

                // The upload posts to the endpoint URL without the checkconnect query.
                RequestOptions options = new RequestOptions(
                        parsedUrl.url
                        , "POST"
                );

                try {
                    // The multipart body is serialised into memory so HttpRequest can send it as
                    // plain bytes together with its boundary content type.
                    options.bodyBytes = writeRequestBody(requestBody);
                } catch (IOException e) {
                    return "Error: " + e;
                }

                // The content type carries the multipart boundary; without it the server could not
                // split the serialised body into parts.
                options.mediaType = requestBody.contentType();

                HttpResult uploadResult = HttpRequest.executeJson(options);
                // A transport success counts only if the body, trimmed, is exactly "success". An
                // empty body and any other text become different messages.
                if (uploadResult.success) {
                    String strResult = uploadResult.body;
                    if (!"success".equals(strResult.trim())) {
                        if (strResult.isEmpty()) {
                            err = MyApplication.getInstance().getString(R.string.NotReceivingResponseHTTP);
                        } else {
                            err = MyApplication.getInstance().getString(R.string.ReceivingResponseHTTP) + ":\n" + strResult;
                        }
                    }
                } else {
                    // Transport failures report the request's own message when it has one, and a
                    // generic one otherwise.
                    if (!uploadResult.getMessage().isEmpty()) {
                        err = uploadResult.getMessage();
                    } else {
                        err = MyApplication.getInstance().getString(R.string.ErrorReceivingResponseHTTP);
                    }
                }
            } catch (IOException e) {
                return "Error: " + e;
            }

        } else {
            // Neither the probe nor the ping reached the host, so the message names the host and
            // asks the user to check the connection.
            err = MyApplication.getInstance().getString(R.string.NotConnectHttp) + " " + parsedUrl.host + ".\n" +

                    MyApplication.getInstance().getString(R.string.CheckInternetConnect);
        }

        return err;
    }

    /**
     * Text-format writer, used for cash documents when jsonMode is off. Each document in the two
     * exportable statuses becomes one line of nine pipe-separated fields, ordered by date. The
     * eighth field is always empty, and every line ends with a newline.
     */
    public void writeDocumentsText(FileType fileType, Document.DocumentType docType) {

        if (AppSettings.LicenseManager.isDemo()) return;

        // Status values are turned into their stored integers and spliced into the query.
        String createdOnPDASt = "" + AppUtils.exportStatusToInt(ClientStatus.CreatedOnPDA);
        String exportedStr = "" + AppUtils.exportStatusToInt(ClientStatus.ExportedToCenter);

        Cursor cursor = Database.rawQuery("SELECT * FROM `" + docType.getTableName() + "` WHERE status = " + createdOnPDASt + " OR status = " + exportedStr + " ORDER BY date");

        StringBuilder sb = new StringBuilder();

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String uuid = AppUtils.getCursorString(cursor, "uuid");
                    // The record whose uuid equals MyApplication.currentItemId is left out; it is
                    // not counted and not marked.
                    if (uuid.equals(MyApplication.currentItemId))
                        continue;

                    // Documents first exported in this run are remembered so they can be marked
                    // exported and protected afterwards.
                    ClientStatus status = AppUtils.intToExportStatus(AppUtils.getCursorInt(cursor, "status"));
                    if (status == ClientStatus.DemoData || status == ClientStatus.CreatedOnPDA) {
                        createdUuids.add(uuid);
                    }

                    // The date goes out without separators, in the same form as in the JSON
                    // writer.
                    String date = AppUtils.removeSeparators(AppUtils.getCursorString(cursor, "date"));

                    sb.append(uuid);
                    sb.append("|");
                    sb.append(date);
                    sb.append("|");
                    sb.append(AppUtils.getCursorString(cursor, "base"));
                    sb.append("|");
                    sb.append(AppUtils.getCursorString(cursor, "client"));
                    sb.append("|");
                    sb.append(AppUtils.getCursorString(cursor, "contract"));
                    sb.append("|");
                    // The sum goes out as Java prints a double, so 150 becomes "150.0".
                    sb.append(AppUtils.getCursorDouble(cursor, "sum"));
                    sb.append("|");
                    // The comment passes through sanitize so pipes or line breaks typed by the
                    // user cannot split a field or a record.
                    sb.append(sanitize(AppUtils.getCursorString(cursor, "comment")));
                    sb.append("|");
                    sb.append("");
                    sb.append("|");
                    sb.append(AppUtils.getCursorString(cursor, "currency"));

                    // Always true here, because fields were just appended, so every record,
                    // including the last, ends with a newline.
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    count++;
                }
            } finally {
                cursor.close();
            }
        }

        String text = sb.toString();

        // The file is written even when no documents matched. An empty file is then left out of
        // the archive by zipFiles.
        BufferedWriter writer;
        try {
            // FileWriter without append replaces any earlier file of the same name.
            writer = new BufferedWriter(new FileWriter(AppHelper.getAppDir() + "/out/" + fileType.getFileName(jsonMode)));
        } catch (IOException e) {
            AppUtils.logError(e.toString(), "a389f226-e8a0-11e8-9f32-f2801f1b9fd1");
            return;
        }

        try {
            writer.write(text);
            writer.close();
        } catch (IOException e) {
            AppUtils.logError(e.toString(), "b96f6698-e8a0-11e8-9f32-f2801f1b9fd1");
        }
    }

    /**
     * Writes clients in the two exportable statuses. In JSON mode each client is an object that
     * carries its contracts. In text mode each client is one line of five pipe-separated fields,
     * and contracts go to their own file. Each written client's uuid is saved for
     * markClientsExported.
     */
    public void exportClients() {
        if (AppSettings.LicenseManager.isDemo()) return;

        String filename = FileType.CLIENTS.getFileName(jsonMode);

        StringBuilder sb = new StringBuilder();

        Cursor cursor = Database.rawQuery("SELECT * FROM `clients` WHERE status = " + AppUtils.exportStatusToInt(ClientStatus.CreatedOnPDA)
                + " OR status = " + AppUtils.exportStatusToInt(ClientStatus.ExportedToCenter));

        JSONArray jsonDocs = new JSONArray();

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String uuid = AppUtils.getCursorString(cursor, "uuid");
                    String parent = AppUtils.getCursorString(cursor, "parent");
                    String name = AppUtils.getCursorString(cursor, "name");
                    String address = AppUtils.getCursorString(cursor, "address");
                    String telephone = AppUtils.getCursorString(cursor, "telephone");
                    String LatLng = AppUtils.getCursorString(cursor, "lat_lng");

                    // The client whose uuid equals MyApplication.currentItemId is not written and
                    // not added to clientUuids, so its status stays unchanged.
                    if (uuid.equals(MyApplication.currentItemId))
                        continue;

                    // Empty address, telephone and coordinates are left out of the JSON object
                    // instead of being written as blank strings.
                    if (jsonMode) {
                        try {
                            JSONObject jsonDoc = new JSONObject();
                            jsonDoc.put("uuid", uuid);
                            jsonDoc.put("parent", parent);
                            jsonDoc.put("name", name);
                            if (!address.isEmpty()) {
                                jsonDoc.put("address", address);
                            }
                            if (!telephone.isEmpty()) {
                                jsonDoc.put("telephone", telephone);
                            }
                            if (!LatLng.isEmpty()) {
                                jsonDoc.put("lat_lng", LatLng);
                            }

                            // All contracts of the client are nested here, whatever their status.
                            Cursor cursorClientsContracts = Database.rawQuery("SELECT * FROM `contracts` WHERE client='" + uuid + "'");

                            JSONArray jsonClientsContracts = new JSONArray();
                            if (cursorClientsContracts != null) {
                                try {
                                    while (cursorClientsContracts.moveToNext()) {
                                        String contractUuid = AppUtils.getCursorString(cursorClientsContracts, "uuid");
                                        String company = AppUtils.getCursorString(cursorClientsContracts, "company");
                                        boolean isSupplier = AppUtils.getCursorBoolean(cursorClientsContracts, "is_supplier");
                                        boolean isBasic = AppUtils.getCursorBoolean(cursorClientsContracts, "is_basic");
                                        String contractName = AppUtils.getCursorString(cursorClientsContracts, "name");
                                        String priceType = AppUtils.getCursorString(cursorClientsContracts, "price_type");
                                        double discount = AppUtils.getCursorDouble(cursorClientsContracts, "discount");
                                        JSONObject jsonClientsContract = new JSONObject();
                                        jsonClientsContract.put("uuid", contractUuid);
                                        jsonClientsContract.put("company", company);
                                        jsonClientsContract.put("name", contractName);
                                        // Flags appear only when true, and price type and discount
                                        // only when set, so a missing key means false, empty or
                                        // zero.
                                        if(isSupplier)
                                            jsonClientsContract.put("is_supplier", true);
                                        if(isBasic)
                                            jsonClientsContract.put("is_basic", true);
                                        if(!priceType.isEmpty())
                                            jsonClientsContract.put("price_type", priceType);
                                        if(discount != 0)
                                            jsonClientsContract.put("discount", discount);
                                        jsonClientsContracts.put(jsonClientsContract);
                                    }
                                } finally {
                                    cursorClientsContracts.close();
                                }
                            }
                            // The contracts key is always present, as an empty array when the
                            // client has none.
                            jsonDoc.put("contracts", jsonClientsContracts);
                            jsonDocs.put(jsonDoc);

                        } catch (JSONException e) {
                            // A JSON error ends the method before the file is written.
                            AppUtils.logError(e.toString(), "dd056cf4-eff1-11ec-8ea0-0242ac120002");
                            return;
                        }

                    } else {
                        // Text records are separated by a newline before every record except the
                        // first, so there is no trailing newline.
                        if (sb.length() > 0) {
                            sb.append("\n");
                        }
                        sb.append(uuid);
                        sb.append("|");
                        sb.append(parent);
                        sb.append("|");
                        // Name, address and telephone are sanitized; uuid and parent are written
                        // as stored.
                        sb.append(sanitize(name));
                        sb.append("|");
                        sb.append(sanitize(address));
                        sb.append("|");
                        sb.append(sanitize(telephone));
                    }

                    // Recorded in both formats, so every client written is later marked exported
                    // along with all its contracts.
                    clientUuids.add(uuid);
                    count++;
                }
            } finally {
                cursor.close();
            }
        }

        String text = "";
        if (jsonMode) {
            try {
                // Indented by two spaces per level.
                text = jsonDocs.toString(2);
            } catch (JSONException e) {
                AppUtils.logError(e.toString(), "059c2110-f080-11ec-8ea0-0242ac120002");
                return;
            }
        }

        BufferedWriter writer;
        try {
            writer = new BufferedWriter(new FileWriter(AppHelper.getAppDir() + "/out/" + filename));
        } catch (IOException e) {
            AppUtils.logError(e.toString(), "059c23cc-f080-11ec-8ea0-0242ac120002");
            return;
        }

        try {
            if (jsonMode) {
                writer.write(text);
            } else {
                writer.write(sb.toString());
            }
            writer.close();
        } catch (IOException e) {
            AppUtils.logError(e.toString(), "059c23cc-f080-11ec-8ea0-0242ac120002");
        }
    }

    /**
     * Text-format contracts file: each contract in the two exportable statuses becomes one line of
     * eight pipe-separated fields. The flags are written as the stored integers.
     */
    public void exportContracts() {
        if (AppSettings.LicenseManager.isDemo()) return;

        // contracts get their own file only in the text format
        if (jsonMode) return;

        String filename = FileType.CONTRACTS.getFileName(false);

        StringBuilder sb = new StringBuilder();

        Cursor cursor = Database.rawQuery("SELECT * FROM `contracts` WHERE status = " + AppUtils.exportStatusToInt(ClientStatus.CreatedOnPDA)
                + " OR status = " + AppUtils.exportStatusToInt(ClientStatus.ExportedToCenter));

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {

                    // Newline before every record but the first, the same layout as the text
                    // clients file.
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(AppUtils.getCursorString(cursor, "uuid"));
                    sb.append("|");
                    sb.append(AppUtils.getCursorString(cursor, "company"));
                    sb.append("|");
                    sb.append(AppUtils.getCursorString(cursor, "client"));
                    sb.append("|");
                    sb.append(AppUtils.getCursorInt(cursor, "is_supplier"));
                    sb.append("|");
                    sb.append(AppUtils.getCursorInt(cursor, "is_basic"));
                    sb.append("|");
                    sb.append(AppUtils.getCursorString(cursor, "name"));
                    sb.append("|");
                    sb.append(AppUtils.getCursorString(cursor, "price_type"));
                    sb.append("|");
                    sb.append(AppUtils.getCursorDouble(cursor, "discount"));
                    // Contracts add to the same count that exportInfo reports.
                    count++;
                }
            } finally {
                cursor.close();
            }
        }

        BufferedWriter writer;
        try {
            writer = new BufferedWriter(new FileWriter(AppHelper.getAppDir() + "/out/" + filename));
        } catch (IOException e) {
            AppUtils.logError(e.toString(), "e2f04222-f07f-11ec-8ea0-0242ac120002");
            return;
        }

        try {
            writer.write(sb.toString());
            writer.close();
        } catch (IOException e) {
            AppUtils.logError(e.toString(), "e2f04222-f07f-11ec-8ea0-0242ac120002");
        }
    }

    /**
     * Writes every document of one type in the two exportable statuses, ordered by date.
     * Properties and categories for the whole table are loaded first and joined by uuid. Columns
     * that only some document tables have are read only if present. Documents whose type has lines
     * also get their lines, from the table named with a "_lines" suffix.
     */
    public void exportDocuments(FileType fileType, Document.DocumentType docType) {
        if (AppSettings.LicenseManager.isDemo()) return;

        String tableName = docType.getTableName();

        String filename = fileType.getFileName(jsonMode);

        // One query per table for properties and one for categories, instead of one per document.
        Map<String, List<PropertyValue>> mapProperties = loadProperties(docType.getTableName());
        Map<String, List<CategoryValue>> mapCategories = loadCategories(docType.getTableName());

        StringBuilder sb = new StringBuilder();

        String createdOnPDASt = "" + AppUtils.exportStatusToInt(ClientStatus.CreatedOnPDA);
        String exportedStr = "" + AppUtils.exportStatusToInt(ClientStatus.ExportedToCenter);

        Cursor cursor = Database.rawQuery("SELECT * FROM `"
                        + tableName
                        + "` AS document WHERE status = "
                        + createdOnPDASt  +
                        " OR status = " + exportedStr + " ORDER BY date"
        );

        JSONArray jsonDocs = new JSONArray();

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String uuid = AppUtils.getCursorString(cursor, "uuid");
                    if (uuid.equals(MyApplication.currentItemId))
                        continue;

                    String code = AppUtils.getCursorString(cursor, "code");
                    String date = AppUtils.getCursorString(cursor, "date");
                    String base = AppUtils.getCursorString(cursor, "base");
                    String comment = AppUtils.getCursorString(cursor, "comment");
                    String extraData = AppUtils.getCursorString(cursor, "extra_data");

                    String company;
                    // getColumnIndex returns -1 when this table has no such column; the value then
                    // falls back to an empty string, or 0 for sum, and is left out of the JSON.
                    if (cursor.getColumnIndex("company") != -1) {
                        company = AppUtils.getCursorString(cursor, "company");
                    } else {
                        company = "";
                    }

                    String client;
                    if (cursor.getColumnIndex("client") != -1) {
                        client = AppUtils.getCursorString(cursor, "client");
                    } else {
                        client = "";
                    }

                    String contract;
                    if (cursor.getColumnIndex("contract") != -1) {
                        contract = AppUtils.getCursorString(cursor, "contract");
                    } else {
                        contract = "";
                    }

                    String shippingDate;
                    if (cursor.getColumnIndex("shipping_date") != -1) {
                        shippingDate = AppUtils.getCursorString(cursor, "shipping_date");
                    } else {
                        shippingDate = "";
                    }

                    String partner;
                    if (cursor.getColumnIndex("partner") != -1) {
                        partner = AppUtils.getCursorString(cursor, "partner");
                    } else {
                        partner = "";
                    }

                    String agreement;
                    if (cursor.getColumnIndex("agreement") != -1) {
                        agreement = AppUtils.getCursorString(cursor, "agreement");
                    } else {
                        agreement = "";
                    }

                    double sum;
                    if (cursor.getColumnIndex("sum") != -1) {
                        sum = AppUtils.getCursorDouble(cursor, "sum");
                    } else {
                        sum = 0;
                    }

                    String currency;
                    if (cursor.getColumnIndex("currency") != -1) {
                        currency = AppUtils.getCursorString(cursor, "currency");
                    } else {
                        currency = "";
                    }

                    String store;
                    if (cursor.getColumnIndex("store") != -1) {
                        store = AppUtils.getCursorString(cursor, "store");
                    } else {
                        store = "";
                    }

                    String store2;
                    if (cursor.getColumnIndex("store2") != -1) {
                        store2 = AppUtils.getCursorString(cursor, "store2");
                    } else {
                        store2 = "";
                    }

                    String address;
                    if (cursor.getColumnIndex("address") != -1) {
                        address = AppUtils.getCursorString(cursor, "address");
                    } else {
                        address = "";
                    }

                    // Visit plans are never added, so exporting them never changes their status or
                    // protection.
                    ClientStatus status = AppUtils.intToExportStatus(AppUtils.getCursorInt(cursor, "status"));
                    if (docType != Document.DocumentType.VISIT_PLAN
                            && (status == ClientStatus.DemoData || status == ClientStatus.CreatedOnPDA)) {
                        createdUuids.add(uuid);
                    }

                    String heads = "";
                    JSONObject jsonDoc = new JSONObject();

                    // In JSON mode uuid, code and date are always written; the other header fields
                    // appear only when non-empty or, for sum, non-zero.
                    if (jsonMode) {
                        try {
                            jsonDoc.put("uuid", uuid);
                            jsonDoc.put("code", code);
                            jsonDoc.put("date", AppUtils.removeSeparators(date));
                            if (!company.isEmpty())
                                jsonDoc.put("company", company);
                            if (!base.isEmpty())
                                jsonDoc.put("base", base);
                            if (!client.isEmpty())
                                jsonDoc.put("client", client);
                            if (!contract.isEmpty())
                                jsonDoc.put("contract", contract);
                            if (!comment.isEmpty())
                                jsonDoc.put("comment", comment);
                            if (!address.isEmpty())
                                jsonDoc.put("delivery_address", address);
                            if (!shippingDate.isEmpty())
                                jsonDoc.put("shipping_date", AppUtils.removeSeparators(shippingDate));
                            if (!partner.isEmpty())
                                jsonDoc.put("partner", partner);
                            if (!agreement.isEmpty())
                                jsonDoc.put("agreement", agreement);
                            if (!currency.isEmpty())
                                jsonDoc.put("currency", currency);
                            if (!store.isEmpty())
                                jsonDoc.put("store", store);
                            if (!store2.isEmpty())
                                jsonDoc.put("store2", store2);
                            if (sum != 0)
                                jsonDoc.put("sum", sum);
                            if (!extraData.isEmpty())
                                jsonDoc.put("extra_data", extraData);

                            // Checks also carry payment type and amount, which are always written.
                            // The fiscal fields are written only when set, and the two flags only
                            // when true.
                            if (docType == Document.DocumentType.CHECK) {
                                jsonDoc.put("payment_type", AppUtils.getCursorString(cursor, "payment_type"));
                                jsonDoc.put("payment_amount", AppUtils.getCursorDouble(cursor, "payment_amount"));
                                boolean is_return = AppUtils.getCursorBoolean(cursor, "is_return");
                                if (is_return)
                                    jsonDoc.put("is_return", true);

                                boolean is_punched = AppUtils.getCursorBoolean(cursor, "is_punched");
                                if (is_punched)
                                    jsonDoc.put("is_punched", true);

                                String frShift = AppUtils.getCursorString(cursor, "fr_shift");
                                if (!frShift.isEmpty())
                                    jsonDoc.put("fr_shift", AppUtils.getCursorString(cursor, "fr_shift"));

                                String frDocumentCharNumber = AppUtils.getCursorString(cursor, "fr_document_char_number");
                                if (!frDocumentCharNumber.isEmpty())
                                    jsonDoc.put("fr_document_char_number", AppUtils.getCursorString(cursor, "fr_document_char_number"));

                                String frDocumentNumber = AppUtils.getCursorString(cursor, "fr_document_number");
                                if (!frDocumentNumber.isEmpty())
                                    jsonDoc.put("fr_document_number", AppUtils.getCursorString(cursor, "fr_document_number"));

                                String frUrl = AppUtils.getCursorString(cursor, "fr_url");
                                if (!frUrl.isEmpty())
                                    jsonDoc.put("fr_url", AppUtils.getCursorString(cursor, "fr_url"));
                            }

                            // A document with no property rows gets no properties key at all.
                            List<PropertyValue> listProperties = mapProperties.get(uuid);
                            if (listProperties != null) {
                                JSONArray jsonProperties = new JSONArray();
                                for (PropertyValue propertyValue : listProperties) {
                                    JSONObject jsonProp = new JSONObject();
                                    jsonProp.put("property_id", propertyValue.propertyId);
                                    jsonProp.put("value", propertyValue.value);
                                    jsonProperties.put(jsonProp);
                                }
                                jsonDoc.put("properties", jsonProperties);
                            }

                            // Categories go out as a plain array of category values.
                            List<CategoryValue> listCategory = mapCategories.get(uuid);
                            if (listCategory != null) {
                                JSONArray jsonCategory = new JSONArray();
                                for (CategoryValue categoryValue : listCategory) {
                                    jsonCategory.put(categoryValue.category);
                                }
                                jsonDoc.put("categories", jsonCategory);
                            }

                        } catch (JSONException e) {
                            AppUtils.logError(e.toString(), "43ce1092-f067-11ec-8ea0-0242ac120002");
                            return;
                        }

                    } else {
                        // Text header: fourteen pipe-separated fields after a [HEAD] line, with an
                        // empty ninth field. Code, company, sum and extra data are not part of the
                        // text layout.
                        heads = "[HEAD]\n"
                                + uuid
                                + "|" + AppUtils.removeSeparators(date)
                                + "|" + base
                                + "|" + client
                                + "|" + contract
                                + "|" + sanitize(comment)
                                + "|" + sanitize(address)
                                + "|" + AppUtils.removeSeparators(shippingDate)
                                + "|"
                                + "|" + partner
                                + "|" + agreement
                                + "|" + currency
                                + "|" + store
                                + "|" + store2;
                    }

                    // Only types with lines produce text output. In text mode a document of a type
                    // without lines adds nothing to the file, yet it is still counted.
                    if (docType.hasLines()) {
                        // Lines are read in _id order, so they come out in the order they were
                        // stored.
                        Cursor cursorProducts = Database.rawQuery("SELECT * FROM `"
                                + tableName
                                + "_lines` WHERE document='" + uuid
                                + "' ORDER BY _id");

                        StringBuilder products = new StringBuilder("[ROWS]");
                        JSONArray jsonProducts = new JSONArray();

                        if (cursorProducts != null) {
                            try {
                                while (cursorProducts.moveToNext()) {
                                    if (jsonMode) {
                                        JSONObject jsonProduct = new JSONObject();
                                        try {
                                            if (docType == Document.DocumentType.VISIT_PLAN) {
                                                String visitPurpose = AppUtils.getCursorString(cursorProducts, "visit_purpose");
                                                String visitOutcome = AppUtils.getCursorString(cursorProducts, "visit_outcome");
                                                boolean isExecuted = AppUtils.getCursorBoolean(cursorProducts, "is_executed");
                                                String latLng = AppUtils.getCursorString(cursorProducts, "lat_lng");
                                                // A visit row with no outcome that was not executed
                                                // is skipped.
                                                if (visitOutcome.isEmpty() && !isExecuted) continue;
                                                jsonProduct.put("client", AppUtils.getCursorString(cursorProducts, "client"));

                                                if (!visitPurpose.isEmpty()) {
                                                    jsonProduct.put("visit_purpose", visitPurpose);
                                                }
                                                if (!visitOutcome.isEmpty()) {
                                                    jsonProduct.put("visit_outcome", visitOutcome);
                                                }
                                                // The visit date is written only for executed
                                                // visits.
                                                if (AppUtils.getCursorBoolean(cursorProducts, "is_executed")) {
                                                    jsonProduct.put("is_executed", true);
                                                    jsonProduct.put("visit_date", AppUtils.removeSeparators(AppUtils.getCursorString(cursorProducts, "visit_date")));
                                                }
                                                if (!latLng.isEmpty()) {
                                                    jsonProduct.put("lat_lng", latLng);
                                                }
                                            } else {
                                                // Cash lines fall back to the document's base and
                                                // sum when their own are empty or zero. Example: a
                                                // line with sum 0 under a document with sum 500 is
                                                // written with sum 500.
                                                if (AppUtils.isCashOperation(docType)) {
                                                    String baseNull = AppUtils.getCursorString(cursorProducts, "base");
                                                    if (baseNull.isEmpty()) baseNull = base;
                                                    double sumNull = AppUtils.getCursorDouble(cursorProducts, "sum");
                                                    if (sumNull == 0) sumNull = sum;
                                                    jsonProduct.put("base", baseNull);
                                                    jsonProduct.put("sum", sumNull);

                                                } else {
                                                    String product = AppUtils.getCursorString(cursorProducts, "product");
                                                    String description = AppUtils.getCursorString(cursorProducts, "description");
                                                    double productCount = AppUtils.getCursorDouble(cursorProducts, "count");
                                                    String unit = AppUtils.getCursorString(cursorProducts, "unit");
                                                    double price = AppUtils.getCursorDouble(cursorProducts, "price");
                                                    double discount = AppUtils.getCursorDouble(cursorProducts, "discount");
                                                    boolean isBox = AppUtils.getCursorBoolean(cursorProducts, "is_box");
                                                    jsonProduct.put("product", product);
                                                    if (!description.isEmpty()) {
                                                        jsonProduct.put("description", description);
                                                    }
                                                    // Zero counts, prices and discounts and empty texts
                                                    // are left out, as in the header.
                                                    if (productCount != 0) {
                                                        jsonProduct.put("count", productCount);
                                                    }
                                                    if (!unit.isEmpty()) {
                                                        jsonProduct.put("unit", unit);
                                                    }
                                                    if (price != 0) {
                                                        jsonProduct.put("price", price);
                                                    }
                                                    if (discount != 0) {
                                                        jsonProduct.put("discount", discount);
                                                    }
                                                    if (isBox) {
                                                        jsonProduct.put("is_box", true);
                                                    }
                                                }
                                            }
                                        } catch (JSONException e) {
                                            AppUtils.logError(e.toString(), "536d53bc-f07d-11ec-8ea0-0242ac120002");
                                            // A JSON error on any line ends the whole method
                                            // before the file is written.
                                            return;
                                        }
                                        jsonProducts.put(jsonProduct);
                                    } else {
                                        // Each text line row has seven pipe-separated fields and
                                        // follows a newline, so the rows sit under the [ROWS]
                                        // marker.
                                        products.append("\n").append(AppUtils.getCursorString(cursorProducts, "product")).append("|").append(AppUtils.getCursorString(cursorProducts, "description")).append("|").append(AppUtils.getCursorDouble(cursorProducts, "count")).append("|").append(AppUtils.getCursorString(cursorProducts, "unit")).append("|").append(AppUtils.getCursorDouble(cursorProducts, "price")).append("|").append(AppUtils.getCursorDouble(cursorProducts, "discount")).append("|").append(AppUtils.getCursorInt(cursorProducts, "is_box"));
                                    }
                                }
                            } finally {
                                cursorProducts.close();
                            }
                        }

                        if (jsonMode) {
                            // the lines array is only attached when at least one line was exported
                            if (jsonProducts.length() > 0) {
                                try {
                                    // Visit plans put their lines under "visits", cash types under
                                    // "documents", and all other types under "products".
                                    if (docType == Document.DocumentType.VISIT_PLAN) {
                                        jsonDoc.put("visits", jsonProducts);
                                    } else {
                                        jsonDoc.put(AppUtils.isCashOperation(docType) ? "documents" : "products", jsonProducts);
                                    }
                                } catch (JSONException e) {
                                    AppUtils.logError(e.toString(), "3fa08880-f07e-11ec-8ea0-0242ac120002");
                                    return;
                                }
                            }
                        } else {
                            // Text documents are separated by a newline. Example: two documents
                            // give "[HEAD]", header, "[ROWS]", rows, then the same block for the
                            // second document.
                            if (sb.length() > 0) {
                                sb.append("\n");
                            }
                            sb.append(heads).append("\n").append(products);
                        }
                    }

                    // In JSON mode every document is added, with or without lines.
                    if (jsonMode) {
                        jsonDocs.put(jsonDoc);
                    }
                    count++;
                }
            } finally {
                cursor.close();
            }
        }

        // The text stays empty unless JSON mode serialises the array; text mode writes the builder
        // instead.
        String text = "";
        if (jsonMode) {
            try {
                text = jsonDocs.toString(2);
            } catch (JSONException e) {
                AppUtils.logError(e.toString(), "61b1fcb4-f07f-11ec-8ea0-0242ac120002");
                return;
            } catch (Exception e) {
                AppUtils.logError(e.toString(), "8ea476ec-f080-11ec-8ea0-0242ac120002");
                return;
            }
        }

        BufferedWriter writer;
        try {
            writer = new BufferedWriter(new FileWriter(AppHelper.getAppDir() + "/out/" + filename));
        } catch (IOException e) {
            AppUtils.logError(e.toString(), "61b1ff8e-f07f-11ec-8ea0-0242ac120002");
            return;
        }

        try {
            if (jsonMode) {
                writer.write(text);
            } else {
                writer.write(sb.toString());
            }
            writer.close();
        } catch (IOException e) {
            AppUtils.logError(e.toString(), "61b1ff8e-f07f-11ec-8ea0-0242ac120002");
        }
    }

    /**
     * Removes pipes and turns each "\n" or "\r\n" into one space. At a "\r" the first alternative
     * fails and "\r\n" matches, so "A|B\r\nC" becomes "AB C". A lone "\r" is kept.
     */
    public String sanitize(String s) {
        return s.replace("|", "").replaceAll("\n|\r\n", " ");
    }

    /**
     * Writes the app version and the total count. In JSON mode it also writes the device name when
     * one is set; in text mode it writes two key=value lines. Any failure is only logged, so the
     * run goes on without this file.
     */
    public void exportInfo() {
        String filename = FileType.INFO.getFileName(jsonMode);

        try {
            String text;

            if (jsonMode) {
                JSONObject jsonData = new JSONObject();

                String deviceName = AppSettings.getStringPref("DeviceName", "");
                if(!deviceName.isEmpty()){
                    jsonData.put("device_name", deviceName);
                }
                jsonData.put("version", AppUtils.getAppVersion());
                jsonData.put("count", count);

                text = jsonData.toString(2);
            } else {
                text = "version=" + AppUtils.getAppVersion() + "\ncount=" + count;
            }

            BufferedWriter writer = new BufferedWriter(new FileWriter(AppHelper.getAppDir() + "/out/" + filename));
            writer.write(text);
            writer.close();
        } catch (Exception ioe) {
            AppUtils.logError(ioe.toString(), "7e413c18-e8a0-11e8-9f32-f2801f1b9fd1");
        }
    }

    /**
     * Dumps every preference as a JSON array of single-key objects, in key order. Example: prefs
     * {B:"x", A:1} give [{"A":1},{"B":"x"}].
     */
    public void exportPreferences() {
        // Stored first so that the active database id is part of the dump below.
        AppSettings.putString2("CurrentDatabase", TrackingDatabase.getActiveUuid(false));

        String filename = FileType.PREFERENCES.getFileName(true);

        Map<String, ?> allPrefs = AppSettings.prefs.getAll();
        // The TreeSet sorts the keys, so the output order is stable between runs.
        TreeSet<String> keys = new TreeSet<>(allPrefs.keySet());

        try {
            JSONArray jsonData = new JSONArray();

            for (String key : keys) {
                JSONObject jsonPref = new JSONObject();
                jsonPref.put(key, allPrefs.get(key));

                jsonData.put(jsonPref);
            }

            String text = jsonData.toString(2);

            BufferedWriter writer = new BufferedWriter(new FileWriter(AppHelper.getAppDir() + "/out/" + filename));
            writer.write(text);
            writer.close();
        } catch (Exception ioe) {
            AppUtils.logError(ioe.toString(), "36dd982e-529d-11ed-bdc3-0242ac120002");
        }
    }

    /**
     * Sets each exported client, and every contract belonging to it, to ExportedToCenter. It reads
     * clientUuids, so it must run after exportClients.
     */
    public void markClientsExported() {
        if (AppSettings.LicenseManager.isDemo()) return;

        String exportedStr = "" + AppUtils.exportStatusToInt(ClientStatus.ExportedToCenter);

        for (String uuid : clientUuids) {
            Database.executeSql("UPDATE `clients` SET status=" + exportedStr + " WHERE uuid='" + uuid + "'");
            Database.executeSql("UPDATE `contracts` SET status=" + exportedStr + " WHERE client='" + uuid + "'");
        }
    }

    /**
     * Finds each collected document's table from its uuid and sets the row to ExportedToCenter
     * with is_protected=1. Uuids whose type is UNDEFINED are skipped.
     */
    public void markProtectedDocuments() {

        for (String uuid : createdUuids) {

            Document.DocumentType docType = Document.typeByUuid(uuid);
            if (docType != Document.DocumentType.UNDEFINED) {
                String exportedONPDASt = "" + AppUtils.exportStatusToInt(ClientStatus.ExportedToCenter);
                Database.executeSql("UPDATE `" + docType.getTableName() + "` SET status=" + exportedONPDASt + ", is_protected=1 WHERE uuid='" + uuid + "'");
            }
        }
    }

    /**
     * At most once every seven days per active database, this moves documents still marked
     * ExportedToCenter to ExportedAndExistingInCenter if they are dated more than 30 days before
     * the previous successful export.
     */
    public void markOldDocumentsExported() {
        String tableId = TrackingDatabase.getActiveUuid(false);
        String lastServiceAfterExportKey = "LastServiceAfterExport_" + tableId;
        long lastExport = AppSettings.getLongPref(lastServiceAfterExportKey, 0);
        // The week fits in an int (604800000), but 30 days is 2592000000, larger than the int
        // maximum, so month needs the long literal 30L.
        long week = 7 * 24 * 60 * 60 * 1000;
        long month = 30L * 24 * 60 * 60 * 1000;

        // Throttle: if the last run of this step for this database was less than seven days ago,
        // nothing changes.
        if ((lastExport + week) > System.currentTimeMillis()) return;

        long lastExportTime = AppUtils.parseLongOr(AppSettings.getDbSetting("LastExport", "0"), 0);
        // Without any earlier successful export there is no reference date, and the throttle time
        // is not updated, so the step is tried again next run.
        if (lastExportTime == 0) return;

        // The cutoff is compared with the date column as text in SQL, so it must use the same
        // sortable format as the stored dates.
        String appliedDate = AppUtils.formatTimestamp(lastExportTime - month, true);

        for (Document.DocumentType documentType : Document.allTypes()) {
            String update = "UPDATE `"
                    + documentType.getTableName()
                    + "` SET status = " + AppUtils.exportStatusToInt(ClientStatus.ExportedAndExistingInCenter)
                    + " WHERE date < '" + appliedDate + "'"
                    + " AND status = " + AppUtils.exportStatusToInt(ClientStatus.ExportedToCenter);
            Database.executeSql(update);
        }
        // The throttle time is stored only after every document table has been updated.
        AppSettings.putLong2(lastServiceAfterExportKey, System.currentTimeMillis());
    }
}
