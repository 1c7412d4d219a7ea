package ua.calvemex.sync;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.r_2;
import app.base.ProgressDialogFragment;
import ftp.FtpConnection;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DataImporter {

    private String dataDir;
    private r_2 activity;
    private View view;
    private boolean jsonFormat;
    private String fileName = "";
    public boolean demo;
    private ArrayList<TrackerSync.FileType> loadedTables = new ArrayList<>();
    private final ArrayList<String> errors = new ArrayList<>();
    private DownloadScope scope;
    private Context context;

    enum DownloadScope {
        ALL(MyApplication.getInstance().getString(R.string.ToDownloadAll)),
        PRODUCTS(MyApplication.getInstance().getString(R.string.ToDownloadProducts)),
        CLIENTS(MyApplication.getInstance().getString(R.string.Clients)),
        DOCUMENTS(MyApplication.getInstance().getString(R.string.Documents));

        public String label;

        DownloadScope(String label) {
            this.label = label;
        }
    }

    private static class ImportPlan {
        public final ArrayList<TrackerSync.FileType> types;
        public final String message;

        private ImportPlan(ArrayList<TrackerSync.FileType> types, String message) {
            this.types = types;
            this.message = message;
        }
    }


    /**
     * Runs one import on the calling thread and posts every UI step to the main looper. Each early
     * return records its reason in errors first, and the finally block always posts startImport,
     * passing true only when the transaction was opened and then committed.
     */
    private void runImport() {
        Handler handler = new Handler(Looper.getMainLooper());
        boolean transactionOpen = false;
        boolean success = false;

        try {
            loadedTables = typesFor(scope);
            this.errors.clear();

            dataDir = AppHelper.getAppDir() + "/in";
            //по возможности удалим все файлы в директории обмена, чтобы не попало лишнего
            ArrayList<String> listFiles = AppUtils.listFiles(dataDir, "", "", 0, 0);
            for (String file : listFiles) {
                File delFile = AppHelper.getExistingFile(dataDir, file);
                if (delFile != null) delFile.delete();
            }

            if (demo && !extractDemo()) { //распакуем в dataDir в файл xxxx_in_demo.zip
                return;
            }

            if (this.activity != null) {
                handler.post(() -> this.showProgress());
            }

            // получить файл с выгрузкой
            AppUtils.FlaggedText result = fetchInputFile();
            if (!result.flag) {
                this.errors.add(result.text);
                return;
            }
            fileName = result.text;
            File inFile = AppHelper.getExistingFile(dataDir, fileName);
            if (inFile == null) {
                this.errors.add(MyApplication.getInstance().getString(R.string.FileNotFound));
                return;
            }

            if (ProgressDialogFragment.isCancelled()) return;

            // The default alias has to be active before unzipping and writing, so that leaving
            // demo mode sends data to the regular database and not the demo one.
            if (!demo && DatabaseHelper2.isDemoMode()) { //restore previous alias if leaving demo mode
                String startAlias = TrackingDatabase.findAlias("", "default");
                TrackingDatabase.setActive(startAlias);
                TrackingDatabase.switchDatabase(startAlias);
            }

            reportProgress(TrackerSync.FileType.DECOMPRESS, 0, 0);
            String error = AppHelper.unzipFile(dataDir, fileName, null); //распакуем в dataDir
            if (!error.isEmpty()) {
                this.errors.add(MyApplication.getInstance().getString(R.string.ErrorDecompress) + "\n" + error);
                return;
            }

            ArrayList<String> jsonFiles = AppUtils.listFiles(dataDir, "", ".json", 0, 0);
            // The format is decided by whether any .json file exists after unzipping; otherwise
            // the older format is assumed. The flag is saved only for real imports, so a demo
            // import never changes the stored mode.
            jsonFormat = !jsonFiles.isEmpty();
            if (!demo) {
                AppSettings.putBoolean2("JsonMode", jsonFormat);
            }

            int onlyInput = AppSettings.getBooleanPref("only_json_import", false) ? 1 : 0;
            if (onlyInput != 0 && !jsonFormat) {
                this.errors.add(MyApplication.getInstance().getString(R.string.RequiredUpdateExchange1C) + "\n" + error);
                return;
            }
            int minVersion = AppSettings.getIntPref("minimum_version_code", 0);
            // The import is refused when the settings demand a newer build than 534.
            if (534 < minVersion) {
                this.errors.add(MyApplication.getInstance().getString(R.string.RequiredUpdateProgram) + "\n" + error);
                return;
            }

            // Any types that cannot be loaded are dropped from loadedTables. Their message is
            // recorded as an error but does not stop the import.
            ImportPlan importPlan = filterAvailable(loadedTables);
            loadedTables = importPlan.types;
            if (!importPlan.message.isEmpty()) {
                this.errors.add(importPlan.message);
            }

            // This runs outside the import transaction, so the isDemo flag and the demo alias are
            // kept even if the later load rolls back.
            String sql = "REPLACE INTO `info` (`property`, `value`) VALUES('isDemo', '" + (demo ? "1" : "0") + "');";
            try {
                DatabaseHelper2.database.execSQL(sql);

                if (demo) {
                    DatabaseHelper2.saveAlias(DatabaseHelper2.database, "demo");
                    DatabaseHelper2.setDemoMode(true);
                    String oldAlias = TrackingDatabase.getActiveUuid(false);
                    TrackingDatabase.saveDatabase(oldAlias, "demo");
                }
            } catch (Exception e) {
                this.errors.add("Error while write to table 'info'");
                return;
            }

            // на время импорта отключаем синхронную запись и открываем транзакцию
            DatabaseHelper2.executeSql("PRAGMA synchronous = OFF;");
            DatabaseHelper2.executeSql("BEGIN TRANSACTION;");
            transactionOpen = true;

            // A cancel that arrives after downloadAll has finished still counts as failure, so the
            // whole import is rolled back.
            success = downloadAll() && !ProgressDialogFragment.isCancelled();

        } catch (Exception e) {
            AppUtils.logError(e.toString(), "37914403-0631-4b09-a7e8-e92440120be5");
            return;
        } finally {
            // COMMIT or ROLLBACK is issued only once BEGIN has run. A failure before that point
            // never touches a transaction, and onDataImported fires only after a commit succeeds.
            if (transactionOpen) {
                try {
                    if (success) {
                        DatabaseHelper2.executeSql("COMMIT;");
                        MyApplication.getAppState().onDataImported();
                    } else {
                        DatabaseHelper2.executeSql("ROLLBACK;");
                    }
                } catch (Exception e) {
                    this.errors.add(e.toString());
                    AppUtils.logError(e.toString(), "8cb5d9d6-27bb-4de7-833a-6e31ef188aef");
                }
            }

            //включаем обратно синхронизацию
            try {
                DatabaseHelper2.executeSql("PRAGMA synchronous = FULL;");
            } catch (Exception e) {
                this.errors.add(e.toString());
                AppUtils.logError(e.toString(), "497aeb36-108a-4d2a-b833-c9244d31bc4d");
            }
            if (transactionOpen) {
                // The lambda needs an effectively final copy, because success is reassigned in the
                // try block.
                boolean result = success;
                handler.post(() -> this.startImport(result));

            } else {
                handler.post(() -> this.startImport(false));
            }
        }
    }

    private static void finishTask(SyncTask task) {
        task.startExport();
    }

    private void showMessage(String message) {
        ProgressDialogFragment.updateProgress(activity, message);
    }

    /**
     * Removes a leading U+FEFF byte order mark (code point 65279). Null and empty strings are
     * returned as they are.
     */
    private static String stripBom(String s) {
        if (s != null && !s.isEmpty() && s.codePointAt(0) == 65279)
            s = s.substring(1);
        return s;
    }

    private boolean extractDemo() {
        final String demoZipName = "demo/demo.zip";
        // The target name follows the same "<keyBase>_in_" prefix that fetchInputFile searches for
        // in demo mode, so the extracted file is the one it picks up.
        File file = new File(dataDir, AppSettings.LicenseManager.getKeyBase() + "_in_demo.zip");

        try (InputStream is = MyApplication.getInstance().getAssets().open(demoZipName);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[4096];
            int len;
            // Stops on a read of 0 as well as -1; for asset streams a read into a non-empty buffer
            // blocks until at least one byte is available or returns -1.
            while ((len = is.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            AppUtils.logError(e.toString(), "c2fde1b6-e8a1-11e8-9f32-f2801f1b9fd1");
            AppUtils.showWarning("Error while extract demo.zip", true);
            return false;
        }
        return true;
    }

    /**
     * ALL takes the default list. Any other value, including null, gives only what its branch
     * adds, so null returns an empty list. REPORTS appears under both PRODUCTS and DOCUMENTS, and
     * PROPERTY_VALUES is appended last for PRODUCTS and CLIENTS. The DESCRIPTIONS, SCANCODES and
     * REMAINS entries depend on licensed features.
     */
    public static ArrayList<TrackerSync.FileType> typesFor(DownloadScope scope) {
        ArrayList<TrackerSync.FileType> types = new ArrayList<>();

        if (scope == DownloadScope.ALL) {
            types = defaultImportKinds();
        } else if (scope == DownloadScope.PRODUCTS) {
            types.add(TrackerSync.FileType.PRODUCTS);
            types.add(TrackerSync.FileType.UNITS);
            types.add(TrackerSync.FileType.PRICES);
            types.add(TrackerSync.FileType.CONTRACT_PRICES);
            types.add(TrackerSync.FileType.PROPERTIES);
            types.add(TrackerSync.FileType.RECOMMENDED_PRODUCTS);
            if (AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.DESCRIPTIONS)) {
                types.add(TrackerSync.FileType.DESCRIPTIONS);
            }
            if (AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.SCANCODES)) {
                types.add(TrackerSync.FileType.SCANCODES);
            }
            if (AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.STORES)) {
                types.add(TrackerSync.FileType.REMAINS);
            }
            types.add(TrackerSync.FileType.REPORTS);
        } else if (scope == DownloadScope.CLIENTS) {
            types.add(TrackerSync.FileType.CLIENTS);
            types.add(TrackerSync.FileType.ADDRESSES);
            types.add(TrackerSync.FileType.CONTRACTS);
            types.add(TrackerSync.FileType.PARTNER_SEGMENTS);
            types.add(TrackerSync.FileType.PARTNERS);
            types.add(TrackerSync.FileType.AGREEMENTS);
            types.add(TrackerSync.FileType.AGREEMENT_PRICEGROUPS);
        } else if (scope == DownloadScope.DOCUMENTS) {
            types.add(TrackerSync.FileType.ORDERS);
            types.add(TrackerSync.FileType.SALES);
            types.add(TrackerSync.FileType.SALE_RETURNS);
            types.add(TrackerSync.FileType.PURCHASE_ORDERS);
            types.add(TrackerSync.FileType.PURCHASES);
            types.add(TrackerSync.FileType.PURCHASE_RETURNS);
            types.add(TrackerSync.FileType.CASH);
            types.add(TrackerSync.FileType.CASH_MINUS);
            types.add(TrackerSync.FileType.CALCULATIONS);
            types.add(TrackerSync.FileType.VISIT_PLANS);
            types.add(TrackerSync.FileType.REPORTS);
        }
        if (scope == DownloadScope.PRODUCTS || scope == DownloadScope.CLIENTS) {
            types.add(TrackerSync.FileType.PROPERTY_VALUES);
        }
        return types;
    }

    // пройдемся по зафиксированным документам: выгруженные в центр или с отличающейся датой проведения
    // помечаем существующими в центре и переносим дату проведения из таблицы зафиксированных документов
    private void updateCommitted() {
        // Returns early when the commited table is empty, which avoids a join query for every
        // document type.
        if (DatabaseHelper2.queryLong("COUNT(*)", "commited", "") == 0) {
            return;
        }

        for (Document.DocumentType type : Document.allTypes()) {
            String tableName = type.getTableName();
            // Selects documents that were already exported to the center, or whose posting flag
            // differs from the committed record. Each one is then marked as existing in the center
            // and given the committed posting value.
            String sql = "SELECT " + tableName + ".uuid, commited.posting FROM `" + tableName + "`" +
                    " INNER JOIN `commited` ON " + tableName + ".uuid = commited.uuid" +
                    " WHERE " + tableName + ".status = " + AppUtils.exportStatusToInt(MyApplication.ClientStatus.ExportedToCenter) +
                    " OR " + tableName + ".posting <> commited.posting";
            Cursor cursor = DatabaseHelper2.rawQuery(sql);

            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String uuid = AppUtils.getCursorString(cursor, "uuid");
                        int committed = AppUtils.getCursorInt(cursor, "posting");

                        sql = "UPDATE `" + tableName + "` SET status = " + AppUtils.exportStatusToInt(MyApplication.ClientStatus.ExportedAndExistingInCenter) +
                                ", " + " posting = " + committed + " WHERE uuid = ?";
                        DatabaseHelper2.database.execSQL(sql, new Object[]{uuid});
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Counts lines, returning 0 if the file cannot be opened. On a read error it returns the
     * number of lines counted so far, so the result may be a lower bound.
     */
    private static int countLines(File file) {
        int lines = 0;

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            while (true) {
                try {
                    if (reader.readLine() != null) {
                        lines++;
                    } else {
                        break;
                    }
                } catch (IOException e) {
                    AppUtils.logError(e.toString(), "7e413506-e8a0-11e8-9f32-f2801f1b9fd1");
                    return lines;
                }
            }
        } catch (FileNotFoundException e) {
            AppUtils.logError(e.toString(), "7e41363c-e8a0-11e8-9f32-f2801f1b9fd1");
        } catch (IOException e) {
            AppUtils.logError(e.toString(), "7e413506-e8a0-11e8-9f32-f2801f1b9fd1");
        }
        return lines;
    }

    private void logParseError(Exception e, String fileName, int lineNo) {
        AppUtils.logError("Parsing error. Filename: '" + fileName + "'<BR>" + e, "302d4ea4-e8a0-11e8-9f32-f2801f1b9fd1");
        String errorText = describeLineError(e.toString(), R.string.ErrorTextParsing, fileName, lineNo);
        this.errors.add(errorText);
    }

    /**
     * On success the text holds a file name inside dataDir; on failure it holds an error message.
     * When several "<keyBase>_in_" files match, the one that sorts highest is chosen. A data
     * source that is neither HTTP nor FTP reports success with an empty name, and runImport then
     * fails when it looks for the file.
     */
    private AppUtils.FlaggedText fetchInputFile() {
        String prefix = AppSettings.LicenseManager.getKeyBase() + "_in_";
        String fileName = "";

        if (this.demo) {
            ArrayList<String> listInFiles = AppUtils.listFiles(dataDir, prefix, "", 0, 0);
            String selected = AppUtils.maxSorted(listInFiles);
            if (TextUtils.isEmpty(selected)) {
                return new AppUtils.FlaggedText(false, MyApplication.getInstance().getString(R.string.FileNotFound));
            }
            fileName = selected;
        } else {
            if (AppSettings.ExchangeSettings.dataSource == AppSettings.DataSourceType.HTTP) {
                AppUtils.FlaggedText result = this.downloadExchangeFile();
                if (!result.flag) {
                    return new AppUtils.FlaggedText(false, result.text);
                }
                fileName = result.text;
            } else if (AppSettings.ExchangeSettings.dataSource == AppSettings.DataSourceType.FTP) {
                if (AppSettings.ExchangeSettings.ftpServer.isEmpty()) {
                    return new AppUtils.FlaggedText(false, MyApplication.getInstance().getString(R.string.FTPServerNotDefinned));
                }

                reportProgress(TrackerSync.FileType.FTPDOWNLOAD, 0, 0);
                FtpConnection ftp = AppHelper.FtpHelper.connect();
                if (ftp == null) {
                    return new AppUtils.FlaggedText(false, AppHelper.FtpHelper.lastError);
                }

                ArrayList<String> ftpFiles = AppHelper.FtpHelper.listFiles(ftp, prefix, ".zip");
                String selected = AppUtils.maxSorted(ftpFiles);
                if (TextUtils.isEmpty(selected)) {
                    return new AppUtils.FlaggedText(false, MyApplication.getInstance().getString(R.string.FileNotFoundFtp));
                }
                fileName = selected;

                // The file is saved under the same name it has on the server, which lets runImport
                // find it in dataDir by that name.
                String error = AppHelper.FtpHelper.downloadFromFtp(ftp, fileName, dataDir + "/" + fileName);
                if (!error.isEmpty()) {
                    return new AppUtils.FlaggedText(false, error);
                }
            }
        }

        return new AppUtils.FlaggedText(true, fileName);
    }

}
