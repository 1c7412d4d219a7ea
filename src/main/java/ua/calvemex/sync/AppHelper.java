/*
 * Holds the static helpers for a sync client, grouped around one serial executor, a general thread
 * pool, an FTP session and the app's internal files folder. Background imports and document
 * exports share the serial executor, and a new one is skipped whenever any task is running or
 * queued there. News and status requests build a JSON body, post it on the general pool, then hand
 * the parsed reply to the main thread, which stores server flags in settings and may open an info
 * screen. FtpHelper parses the configured server address into shared static fields that its
 * transfer methods use when no connection is passed in. File helpers derive the app folders, unzip
 * archives with path and size limits, and load pictures through Picasso, caching downloaded ones
 * as JPEG rows in the pictures table.
 */
package ua.calvemex.sync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import app.base.JsonUtils;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
class AppHelper {

    
    private static void runTask(DataImporter task_importer) {
        task_importer.startExchange();
    }

    /**
     * Does nothing for a demo license or without network. Otherwise it queues a single import on
     * the serial executor, which runs tasks one at a time.
     */
    public static void startBackgroundSync(Context context) {

        if(AppSettings.LicenseManager.isDemo())
            return;

        if(!AppUtils.isNetworkAvailable())
            return;

        // проверим, что задача не выполняется в настоящий момент
        ThreadPoolExecutor threadPool = MyApplication.getSerialExecutor();
        // The serial executor is also used by startExchange, so a running or queued export blocks
        // a background import, and the reverse.
        if(threadPool.getActiveCount() > 0 || !threadPool.getQueue().isEmpty())
            return;

        // The importer is built on the calling thread but started on the executor thread, with
        // DownloadScope.ALL.
        final DataImporter task_importer = new DataImporter(null, context, null, true, DataImporter.DownloadScope.ALL);
        threadPool.submit(() -> {
            runTask(task_importer);
        });
    }


    /**
     * Runs on the main thread, posted by fetchNews. A null result means the request threw, so no
     * settings are parsed, but the next check time below is still pushed forward.
     */
    private static void handleNewsResponse(HttpRequest.HttpResult result, boolean manual) {

        if (result == null)
            return;

        if (result.success) {

            String operation = JsonUtils.getStringByPath(result.json, "operation");
            String text = JsonUtils.getStringByPath(result.json, "message");

            boolean existsUpdate = JsonUtils.getBooleanByPath(result.json, "exists_update");
            boolean updateFromGoogleplay = JsonUtils.getBooleanByPath(result.json, "update_from_googleplay");
            // A demo license never offers an update from the site, whatever the server says.
            boolean updateFromSite = JsonUtils.getBooleanByPath(result.json, "update_from_site") && !AppSettings.LicenseManager.isDemo();
            boolean dm = JsonUtils.getBooleanByPath(result.json, "dm");
            boolean bip = JsonUtils.getBooleanByPath(result.json, "bip");
            boolean only_json_import = JsonUtils.getBooleanByPath(result.json, "only_json_import");
            // Each server flag is either written or removed, so the stored preferences mirror only
            // the latest reply and never keep a value from an earlier one.
            if (only_json_import) {
                AppSettings.putBoolean2("only_json_import", true);
            } else {
                AppSettings.removePref("only_json_import");
            }

            if (result.json.has("minimum_version_code")) {
                AppSettings.putInt2("minimum_version_code", JsonUtils.getIntByPath(result.json, "minimum_version_code"));
            } else {
                AppSettings.removePref("minimum_version_code");
            }

            // Flags stored inside this branch, such as bip and the operation name, are only
            // updated when the reply carries a non-empty operation.
            if (!operation.isEmpty()) {
                if (operation.equals("CHANGE_MK"))
                    AppSettings.putString2("operation", "CHANGE_MK");
                // dm is applied after the CHANGE_MK check, so when both are present the stored
                // operation ends up as "dm".
                if (dm) {
                    AppSettings.LicenseManager.applyProtect(true);
                    AppSettings.putString2("operation", "dm");
                }
                if (bip)
                    AppSettings.putBoolean2("bip", true);
                else
                    AppSettings.removePref("bip");


                boolean show_window = false;
                // UPDATE opens the window only when an update exists or the user asked by hand.
                // INFO always opens it. Any other operation, such as CHANGE_MK, opens nothing.
                if (operation.equals("UPDATE")) {
                    show_window = (existsUpdate || manual);
                } else if (operation.equals("INFO"))
                    show_window = true;

                if (show_window) {
                    Intent intent = new Intent(MyApplication.getInstance(), InfoActivity.class);
                    intent.putExtra("AT.NewsContent", text);
                    intent.putExtra("AT.InfoOperation", operation);
                    intent.putExtra("AT.InfoEnableUpdate", existsUpdate);
                    intent.putExtra("AT.InfoUpdateFromGoogleplay", updateFromGoogleplay);
                    intent.putExtra("AT.InfoUpdateFromSite", updateFromSite);
                    // The activity is started from the application context, not from an activity,
                    // which requires FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    MyApplication.getInstance().startActivity(intent);
                }
            } else {
                // With no operation, the message is shown only for a manual request whose status
                // is false and whose text is not empty.
                if (!JsonUtils.getBooleanByPath(result.json, "status") && manual && !text.isEmpty())
                    AppUtils.showInfoDialog(null, text, null);
            }
        }

        // 3600000 ms is 60 × 60 × 1000, one hour. It is written on success, on failure and on a
        // null result alike, so automatic checks happen at most hourly.
        AppSettings.putLong2("DateNextUpdateStatistic", System.currentTimeMillis() + 3600000); // 1 hour
    }

    /**
     * Runs on a worker thread. Any exception is swallowed and leaves result null. The finally
     * block then always posts handleNewsResponse to the main looper, so the handler runs even when
     * the request failed.
     */
    private static void fetchNews(HttpRequest.RequestOptions requestOptions, boolean manual) {
        HttpRequest.HttpResult result = null;
        try {
            result = HttpRequest.executeJson(requestOptions);
        } catch (Exception error) {
        } finally {
            final HttpRequest.HttpResult finalResult = result;
            new Handler(Looper.getMainLooper()).post(() -> handleNewsResponse(finalResult, manual));
        }
    }

    public static void requestNews(@SuppressWarnings("SameParameterValue") boolean manual, MyApplication.MessageKind kind) {

        // Automatic checks for a demo license stop here when the IsEnLocale preference is true.
        // Manual checks are never stopped by this test.
        if (!manual && AppSettings.LicenseManager.isDemo()) {
            // для демо-версии в английской локали не проверяем новости
            boolean is_en_locale = AppSettings.getBooleanPref("IsEnLocale", false);
            if (is_en_locale)
                return;
        }

        Date date_next_update_statistic = new Date(AppSettings.getLongPref("DateNextUpdateStatistic", 0));
        // Automatic checks wait until the stored time has passed. For example, a stored time
        // thirty minutes ahead makes compareTo return a positive value, so the method returns. The
        // default of 0 lets the very first check go ahead.
        if (!manual && date_next_update_statistic.compareTo(new Date(System.currentTimeMillis())) > 0) {
            // время еще не пришло
            return;
        }

        if (!AppUtils.isNetworkAvailable())
            return;

        // The body starts from the statistics JSON of the license manager. Version and action
        // fields are then added to it.
        JSONObject jsonToSend = AppSettings.LicenseManager.buildStatJson(manual);

        try {
            // The version code is a fixed number sent with every request. Kinds other than News
            // and Testing add no action field.
            jsonToSend.put("version_code", 534);
            if (kind == MyApplication.MessageKind.News)
                jsonToSend.put("action", "news");
            else if (kind == MyApplication.MessageKind.Testing)
                jsonToSend.put("action", "testing");
        } catch (JSONException e) {
            // Putting an int or a string into a JSONObject is not expected to fail, so the checked
            // exception is turned into an unchecked one.
            throw new RuntimeException(e);
        }

        String url = AppUtils.getSecureSiteUrl() + "/api/get_news.php";

        final HttpRequest.RequestOptions requestOptions = new HttpRequest.RequestOptions(url, "POST");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        requestOptions.headers = headers;
        requestOptions.bodyBytes = jsonToSend.toString().getBytes(StandardCharsets.UTF_8);

        // The general thread pool is used rather than the serial executor, so a pending news
        // request never makes a sync or export look busy.
        MyApplication.getThreadPool().submit(() -> fetchNews(requestOptions, manual));
    }

    /**
     * connect() writes host, remoteDir, port and lastError. These fields are static and shared by
     * every caller in the process. Each method that receives a null connection opens its own
     * through connect().
     */
    public static class FtpHelper {
        static String host;
        static String remoteDir;
        static int port = 21;
        /**
         * Empty after a successful connect, otherwise a localized error message. downloadFromFtp
         * and uploadFile return it when they cannot connect.
         */
        static String lastError;

        /**
         * Deletes names in the working directory that start with prefix, keeping only an exact
         * match of currentDirPrefix. It always logs out and disconnects at the end, including a
         * connection passed in by the caller, which is therefore unusable afterwards.
         */
        public static void deleteOldFiles(FTPClient ftpConnection, String prefix, String currentDirPrefix) {
            FTPClient connection = ftpConnection;

            if (connection == null) {
                connection = connect();
                if (connection == null)
                    return;
            }

            // The empty array covers the IOException path. listNames can also return null, which
            // the check below handles.
            String[] files = {};
            try {
                files = connection.listNames();
            } catch (IOException e) {
                AppUtils.logError(e.toString(), "ecd66bc6-e8a0-11e8-9f32-f2801f1b9fd1");
            }

            if (files == null)
                return;
            for (String file : files) {
                // Example with prefix "exp_" and currentDirPrefix "exp_5": "exp_4" and "exp_50"
                // are deleted, because both start with the prefix and neither equals it, while
                // "exp_5" is kept. A failed delete is ignored and the loop goes on.
                if (file.startsWith(prefix) && !file.equals(currentDirPrefix)) {
                    try {
                        connection.deleteFile(file);
                    } catch (IOException ignored) {
                    }
                }
            }
            try {
                connection.logout();
                connection.disconnect();
            } catch (IOException ignored) {
            }
        }

        /**
         * Returns "" on success, otherwise a message. A FileNotFoundException, when the local
         * destination cannot be created, is caught by the outer catch.
         */
        public static String downloadFromFtp(FTPClient ftpConnection, String srcPath, String dstPath) {

            boolean success;
            FTPClient connection = ftpConnection;

            if (connection == null) {
                connection = connect();
                if (connection == null) {
                    return lastError;
                }
            }

            try {
                OutputStream output = new BufferedOutputStream(new FileOutputStream(dstPath), 512);
                try {
                    // false means the server did not confirm the transfer, which gives the plain
                    // message without detail. The stream is closed before success is checked so
                    // the local file is flushed in both cases.
                    success = connection.retrieveFile(srcPath, output);
                    output.close();
                } catch (IOException e) {
                    return MyApplication.getInstance().getString(R.string.ErrorDownloadFromFTP) + "\n" + e.getMessage();
                }
                if (!success) {
                    return MyApplication.getInstance().getString(R.string.ErrorDownloadFromFTP);
                }
            } catch (FileNotFoundException e) {
                return MyApplication.getInstance().getString(R.string.ErrorDownloadFromFTP) + "\n" + e.getMessage();
            }
            return "";
        }

        /**
         * Parses AppSettings.ExchangeSettings.ftpServer, opens and logs in a connection, and
         * returns it, or returns null with lastError set.
         */
        static FTPClient connect() {
            FTPClient ftpConnection;
            boolean ftpsUsed;
            lastError = "";
            port = 21; // an address without a port uses the standard one, not the one of an earlier address

            String ftpPath = AppSettings.ExchangeSettings.ftpServer;
            if (ftpPath.toLowerCase().startsWith("ftps://"))
                ftpsUsed = true;
            else
                ftpsUsed = false;
            int startHostPos = ftpPath.indexOf("//");
            if (startHostPos != -1)
                ftpPath = ftpPath.substring(startHostPos + 2);

            int slashPos = ftpPath.indexOf("/");
            if (slashPos == -1) {
                host = ftpPath;
                remoteDir = "";
            } else {
                host = ftpPath.substring(0, slashPos);
                remoteDir = ftpPath.substring(slashPos + 1);
            }

            int portPos = host.indexOf(":");
            if (portPos != -1) {
                // A non-numeric port keeps 21.
                port = AppUtils.parseIntOr(host.substring(portPos + 1), port);
                host = host.substring(0, portPos);
            }

            if (ftpsUsed) {
                // In Apache Commons Net, the true argument selects implicit TLS, where the session
                // is encrypted from the first byte. Only TLSv1.2 is enabled.
                FTPSClient ftpsConnection = new FTPSClient(true);
                ftpConnection = ftpsConnection;
                ftpsConnection.setTrustManager(TrustManagerUtils.getValidateServerCertificateTrustManager());
                ftpsConnection.setEnabledProtocols(new String[]{"TLSv1.2"});
            } else
                ftpConnection = new FTPClient();

            try {
                // Connecting and each later socket read time out after 10 seconds. setSoTimeout is
                // called after connect because it acts on the open socket.
                ftpConnection.setConnectTimeout(10000);
                ftpConnection.connect(host, port);
                ftpConnection.setSoTimeout(10000);

                String login = AppSettings.ExchangeSettings.ftpUser;
                // An empty user name logs in as "anonymous" with the configured password.
                if (login.isEmpty())
                    login = "anonymous";

                if (!ftpConnection.login(login, AppSettings.ExchangeSettings.ftpPassword)) {
                    lastError = MyApplication.getInstance().getString(R.string.IncorrectLoginPasswordFtp);
                    return null;
                } else {
                    // Passive mode makes the client open the data connections itself. File type 2
                    // is FTP.BINARY_FILE_TYPE in Commons Net, so bytes are transferred unchanged.
                    ftpConnection.enterLocalPassiveMode();
                    ftpConnection.setFileType(2);

                    // PBSZ 0 followed by PROT P asks the server to protect the data channel as
                    // well as the control channel.
                    if (ftpsUsed && ftpConnection instanceof FTPSClient) {
                        ((FTPSClient) ftpConnection).execPBSZ(0L);
                        ((FTPSClient) ftpConnection).execPROT("P");
                    }

                    if (!remoteDir.isEmpty()) {
                        // remoteDir has its leading slash removed, so it is resolved relative to
                        // the login directory.
                        if (!ftpConnection.changeWorkingDirectory(remoteDir)) {
                            lastError = MyApplication.getInstance().getString(R.string.ErrorChangeWorkingDirectory);
                            return null;
                        }
                    }
                }
            } catch (SocketException e) {
                // A socket error and any other I/O error give the same message, followed by the
                // exception text.
                lastError = MyApplication.getInstance().getString(R.string.ErrorFTPConnect) + "\n" + e.getMessage();
                return null;
            } catch (IOException e) {
                lastError = MyApplication.getInstance().getString(R.string.ErrorFTPConnect) + "\n" + e.getMessage();
                return null;
            }
            return ftpConnection;
        }

        /**
         * Keeps regular files whose names start with filenamePrefix and end with extension, both
         * compared with case. The list is empty when connecting fails or the listing throws.
         */
        public static ArrayList<String> listFiles(FTPClient ftpConnection, String filenamePrefix, String extension) {

            FTPClient connection = ftpConnection;
            ArrayList<String> files = new ArrayList<>();

            if (connection == null) {
                connection = connect();
                if (connection == null) {
                    return files;
                }
            }

            FTPFile[] ftpFiles = new FTPFile[0];
            try {
                ftpFiles = connection.listFiles();
            } catch (IOException e) {
                AppUtils.logError(e.toString(), "ecd67012-e8a0-11e8-9f32-f2801f1b9fd1");
            }
            for (FTPFile file : ftpFiles) {
                String filename = file.getName();
                if (file.isFile() && filename.startsWith(filenamePrefix) && filename.endsWith(extension)) {
                    files.add(filename);
                }
            }
            return files;
        }

        /**
         * Returns 0 unless the path lists as exactly one regular file. An I/O error is passed on
         * to the caller.
         */
        public static long getFileSize(FTPClient ftpConnection, String filePath) throws IOException {
            long fileSize = 0;
            FTPFile[] remoteFiles = ftpConnection.listFiles(filePath);
            if (remoteFiles.length == 1 && remoteFiles[0].isFile()) {
                fileSize = remoteFiles[0].getSize();
            }
            return fileSize;
        }

        /**
         * Returns "" on success. After storing, the size on the server is compared with the local
         * size, and a mismatching copy is deleted.
         */
        public static String uploadFile(FTPClient ftpConnection, String srcPath, String dstPath) {

            FTPClient connection = ftpConnection;

            if (connection == null) {
                connection = connect();
                if (connection == null)
                    return lastError;
            }

            try {
                File srcFile = new File(srcPath);
                FileInputStream inputStream = new FileInputStream(srcFile);
                InputStream input = new BufferedInputStream(inputStream, 512);

                boolean stored = connection.storeFile(dstPath, input);
                input.close();
                if (!stored)
                    return MyApplication.getInstance().getString(R.string.FailUploadToFTP);

                long fileSizeOnFtp = getFileSize(connection, dstPath);
                // Example: a local file of 1000 bytes reported as 998 on the server is deleted and
                // the size error is returned. A reported size of 0 means the size is unknown, and
                // the upload is accepted.
                if (fileSizeOnFtp > 0 && fileSizeOnFtp != srcFile.length()) {
                    connection.deleteFile(dstPath);
                    return MyApplication.getInstance().getString(R.string.FailUploadToFTP_IncorrectFileSize);
                }
            } catch (Exception e) {
                return MyApplication.getInstance().getString(R.string.FailUploadToFTP) + "\n" + e.getMessage();
            }
            return "";
        }
    }

    /**
     * The app folder is "AT" inside internal storage. If the files folder cannot be read, "" is
     * returned and paths built from it lose their prefix.
     */
    public static String getAppDir() {
        String appDir = "";
        try {
            appDir = MyApplication.getInstance().getFilesDir().toString() + "/AT";
        } catch (Exception e) {
            AppUtils.logError(e.toString(), "8194bdc0-380b-4182-8c60-09e2997e9587");
        }
        return appDir;
    }

    public static String getImagesDir() {
        return getAppDir() + "/images/";
    }

    /**
     * The databases folder sits next to files. For example, ".../pkg/files" becomes
     * ".../pkg/databases".
     */
    public static String getDatabasesPath() {
        String dir = MyApplication.getInstance().getFilesDir().toString();
        int slashPos = dir.lastIndexOf("/");
        dir = dir.substring(0, slashPos); // /databases находится на одном уровне с files
        dir = dir + "/databases";
        return dir;
    }

    public static String getPictureUrl(String filenameFromDb) {
        String url;
        if(!filenameFromDb.isEmpty())
            url = "file://" + getImagesDir() + filenameFromDb;
        else {
            if(Database.isDemoMode())
                url = "file://" + getImagesDir() + "demo_picture1.jpg"; // для демо-версии показываем одно фото для всех
            else
                url = "";
        }
        return url;
    }

    /**
     * Returns null rather than a File object when nothing exists at that path.
     */
    public static File getExistingFile(String directory, String filename) {
        File file = new File(directory, filename);
        return file.exists() ? file : null;
    }

    /**
     * Walks s recursively and appends bare file names, without their folders, to folderContent,
     * then returns the same list. The name test ignores case and uses contains, so "a.jpg.bak"
     * also matches, and one name found in two folders is added twice.
     */
    static ArrayList<String> collectPictureFiles(String s, ArrayList<String> folderContent) {

        File f = new File(s);
        String[] files = f.list();
        if(files == null)
            return folderContent;

        for (String inFile : files) {
            File tmpF = new File(s + "/" + inFile);
            if (!tmpF.isFile())
                collectPictureFiles(s + "/" + inFile, folderContent);
            else {
                if (tmpF.getName().toUpperCase().contains(".JPG") || tmpF.getName().toUpperCase().contains(".PNG"))
                    folderContent.add(tmpF.getName());
            }
        }
        return folderContent;
    }

    /**
     * Returns "" for a null, missing or unreadable file. Every line gets '\n', so CRLF endings
     * become LF and the last line always ends with a newline.
     */
    public static String readFileText(File file) {
        if (file == null || !file.exists() || !file.canRead())
            return "";
        StringBuilder text = new StringBuilder();
        StringBuilder content = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            int count = 0;
            while ((line = br.readLine()) != null) {
                text.append(line).append('\n');
                count++;
                // Lines move from text into content every 10000 lines. An IOException skips the
                // final append, which drops the lines read since the last move.
                if(count >= 10000) {
                    content.append(text);
                    text.setLength(0);
                    count = 0;
                }
            }
            content.append(text);
        } catch (IOException ignored) { }

        return content.toString();
    }

    static void cachePicture(String id, Bitmap bmp, String url) {
        savePictureFile(id, bmp, url);
    }

    /**
     * Writes bmp as a JPEG in the images folder and records it in the pictures table. A null
     * bitmap does nothing.
     */
    private static void savePictureFile(String id, Bitmap bmp, String url) {
        if(bmp == null)
            return;
        try {
            File file;

            String fileName = AppUtils.fileNameFromPath(url);

            // The name is cut after the last '=' and its extension replaced with ".jpg". For
            // example, "get?id=abc.png" becomes "abc.jpg", and "photo" becomes "photo.jpg".
            int pos = fileName.lastIndexOf('=');
            if(pos != -1)
                fileName = fileName.substring(pos + 1);
            
            pos = fileName.lastIndexOf('.');
            if(pos != -1)
                fileName = fileName.substring(0, pos) + ".jpg";
            else
                fileName = fileName + ".jpg";

            file = new File(getImagesDir(), fileName);
            FileOutputStream fOut = null;
            try {
                fOut = new FileOutputStream(file);
                // Every picture is re-encoded as JPEG at quality 70, whatever its source format.
                bmp.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
            } finally {
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException ignored) { }
                }
            }

            // 2*1024*1024 is 2097152 bytes. A larger file is deleted and gets no table row.
            if(file.length() > 2*1024*1024) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                return;
            }
            String sql;

            // экранируем кавычки в значениях, подставляемых в SQL
            String safeId = id.replace("'", "''");
            String safeFileName = fileName.replace("'", "''");
            long pictures_count = Database.queryLong("COUNT(*)", "pictures", "item='" + safeId + "' AND file_name='" + safeFileName + "'");
            // A row is added only when no row has the same item and file name yet. An existing row
            // returns early, and the file just written replaces the old one on disk.
            if(pictures_count == 0)
                sql = "INSERT INTO `pictures` (item, file_name) VALUES('" + safeId + "', '" + safeFileName + "')";
            else
                return;
            try {
                Database.database.execSQL(sql);
            } catch (Exception e) {
                AppUtils.logError(e.toString(), "d6014a64-df15-11ec-9d64-0242ac120002");
            }

        } catch (FileNotFoundException e) {
            AppUtils.logError(e.toString(), "d601505e-df15-11ec-9d64-0242ac120002");
        } catch (Exception e) {
            AppUtils.logError(e.toString(), "8953a254-708f-489b-b55e-d42a2ce32d98");
        }
    }

    /**
     * Deletes every file below root. Folders, including root and each subfolder, are emptied but
     * remain in place.
     */
    public static void deleteRecursively(File root) {
        File[] entries = root.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (entry.isDirectory()) deleteRecursively(entry);
                else //noinspection ResultOfMethodCallIgnored
                    entry.delete();
            }
        }
    }

    /**
     * Failure is logged, shown as a warning and returned as null, so callers must check the
     * result.
     */
    public static Uri getFileUri(File file) {
        Uri contentUri = null;
        try {
            contentUri = FileProvider.getUriForFile(MyApplication.getInstance(), "ua.calvemex.at.fileprovider", file);
        } catch (Exception e) {
            AppUtils.logError(e.toString(), "095a5994-81d5-11ec-a8a3-0242ac120002");
            AppUtils.showWarning(MyApplication.getInstance().getString(R.string.ErrorGetUriForFile), true);
        }
        return contentUri;
    }

    /**
     * Extracts destinationFolder/zipFileName into destinationFolder. It returns "" on success,
     * otherwise an error text, and files extracted before an error remain on disk.
     */
    public static String unzipFile(String destinationFolder, String zipFileName, ArrayList<String> allowedFilesList) {
        String error = "";
        InputStream inputStream;
        File zipFile = new File(destinationFolder, zipFileName);
        if(!zipFile.exists()) {
            error =  "File not found";
        } else {
            try {
                inputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
                try {
                    ZipEntry zipEntry;
                    int count;
                    while ((zipEntry = ((ZipInputStream) inputStream).getNextEntry()) != null) {
                        String pathInsideZip = zipEntry.getName();

                        // В архиве могут находиться другие файлы, которые не надо разворачивать в эту папку
                        if(allowedFilesList != null && !allowedFilesList.contains(pathInsideZip)) {
                            ((ZipInputStream) inputStream).closeEntry();
                            continue;
                        }

                        String safePath = AppUtils.getSafeCanonicalPath(pathInsideZip, ".");
                        final File arch_file = new File(destinationFolder, safePath);
                        // Folder entries are skipped. Folders needed by files are created on
                        // demand below, and an existing folder at the target is not overwritten.
                        if (zipEntry.isDirectory() || arch_file.exists() && arch_file.isDirectory()) {
                            ((ZipInputStream) inputStream).closeEntry();
                            continue;
                        }

                        String destinationCanonicalPath = new File(destinationFolder).getCanonicalPath();
                        String zipEntryCanonicalPath = arch_file.getCanonicalPath();
                        // An entry whose canonical path leaves the destination folder stops the
                        // whole extraction with SecurityException. The generic catch logs it and
                        // returns it as the error.
                        if (!zipEntryCanonicalPath.startsWith(destinationCanonicalPath + File.separator))
                            throw new SecurityException("Entry is outside the target dir: " + safePath);

                        File parent = arch_file.getParentFile();
                        if (parent != null && !parent.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            if (!parent.mkdirs())
                                throw new IOException("Failed to create directory: " + parent.getAbsolutePath());
                        }

                        final byte[] buffer = new byte[8192];
                        // 500 MiB is 524288000 bytes per entry, under the int limit of 2147483647.
                        // Since each read adds at most 8192, readSum cannot overflow before the
                        // check fires.
                        final long maxDestinationSize = 500L * 1024 * 1024;
                        try (FileOutputStream fileOutputStream = new FileOutputStream(arch_file)) {
                            final BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, buffer.length);
                            int readSum = 0;
                            while ((count = ((ZipInputStream) inputStream).read(buffer, 0, buffer.length)) != -1) {
                                readSum += count;
                                if(readSum > maxDestinationSize)
                                    throw new IllegalStateException("File too big: " + safePath);
                                bufferedOutputStream.write(buffer, 0, count);
                            }
                            bufferedOutputStream.close();
                        } catch (Exception e) {
                            //noinspection ResultOfMethodCallIgnored
                            arch_file.delete();
                            throw e;
                        }
                        ((ZipInputStream) inputStream).closeEntry();
                    }
                } finally {
                    ((ZipInputStream) inputStream).close();
                }
            } catch (ZipException localZipException) {
                // A corrupt archive returns its message without logging. Every other error is both
                // logged and returned.
                error = localZipException.toString();
            } catch (Exception e) {
                AppUtils.logError("Error unzipping: " + e.toString(), "77ef944e-e8a1-11e8-9f32-f2801f1b9fd1");
                error = e.toString();
            }
        }
        return error;
    }

    /**
     * Does nothing when the pictures feature is off or the URL is empty. Otherwise the view
     * becomes visible at once, and the row becomes visible only when a bitmap arrives.
     */
    public static void showPicture(String id, String url, LinearLayout rowPictureLayout, ImageView imageView) {
        if(!AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.PICTURES))
            return;

        if(url.isEmpty())
            return;

        int w = MyApplication.imageWidth;
        // centerInside scales the picture down to fit imageWidth × 1200 and keeps its aspect. For
        // example, 2400×1600 with an image width of 800 becomes 800×533, limited by the width.
        int h = 1200;

        imageView.setVisibility(View.VISIBLE);

        // Cancelling the earlier request stops a reused view from later receiving the picture
        // meant for its previous row.
        Picasso.get().cancelRequest(imageView);
        Target target;
        Picasso.get().load(url)
                .resize(w, h)
                .centerInside()
                .into(target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bmp, Picasso.LoadedFrom from) {
                        imageView.setImageBitmap(bmp);
                        rowPictureLayout.setVisibility(View.VISIBLE);

                        // Only http or https URLs, compared without case, are cached, and only
                        // when the getPicturesFromHttp setting is on. Local file URLs are never
                        // copied again.
                        if(url.toUpperCase(Locale.ROOT).startsWith("HTTP") && AppSettings.ExchangeSettings.getPicturesFromHttp)
                            cachePicture(id, bmp, url);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }

                    // A failed load shows nothing, leaving the view visible but empty and the row
                    // in its earlier state.
                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    }
                });
        // Picasso keeps only a weak reference to a Target: the view holds it, or the picture may never come
        imageView.setTag(target);

        // Тут можно программно задавать размеры imageView в пикселях
        ViewGroup.LayoutParams currentParams = imageView.getLayoutParams();
        // The view gets the same fixed box that the image was resized to.
        currentParams.width = w;
        currentParams.height = h;
        imageView.setLayoutParams(currentParams);
    }

    /**
     * Decodes the whole file to count pixels. Over 10000000 counts as large, so 4000×3000, which
     * is 12000000, is not small. An undecodable file counts as small, and the long cast keeps
     * large products from overflowing.
     */
    public static boolean isSmallImage(String filePath) {
        // Вычисляем произведение сторон
        boolean smallImage = true;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if(bitmap != null) {
            long p = (long) bitmap.getWidth() * bitmap.getHeight();
            smallImage = p <= 10000000;
        }
        return smallImage;
    }

    /**
     * Copies the bundled demo archive into the images folder, extracts every entry, removes the
     * archive and reloads the pictures. The unzip error text is not checked.
     */
    public static void importDemoPictures () {

        String demo_images_dir = getAppDir() + "/images";
        String zip_filepath = demo_images_dir + "/images.zip";
        try {
            File file = new File(demo_images_dir);
            if (!file.exists() )
                file.mkdirs();

            file = new File(zip_filepath);

            try (final InputStream inputStream = MyApplication.getInstance().getAssets().open("demo/images.zip");
                 OutputStream myOutput = new FileOutputStream(file)) {

                // transfer bytes from the inputStream to the outputStream
                byte[] buffer = new byte[8192];
                int length;
                // The loop stops at a read of 0 or -1 and copies in chunks of 8 KiB.
                while ((length = inputStream.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }
            }

            unzipFile(demo_images_dir, "images.zip", null);

            file = new File(zip_filepath);
            if(file.exists())
                //noinspection ResultOfMethodCallIgnored
                file.delete();

            Database.reloadPictures();

        }  catch (FileNotFoundException e) {
            AppUtils.logError("FileNotFoundException in importDemoPictures: " + e, "77ef957a-e8a1-11e8-9f32-f2801f1b9fd1");
        } catch (IOException e) {
            AppUtils.logError("IOException in importDemoPictures: " + e, "77ef96a6-e8a1-11e8-9f32-f2801f1b9fd1");
        }
    }

    /**
     * Does nothing below Android 10 (API 29). Otherwise the system DownloadManager saves the file
     * under the public Downloads folder over mobile or Wi-Fi, and shows a notification when done.
     */
    public static void downloadFileToDownloads(Context context, String url, String fileName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return;

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle(fileName);
        request.setDescription(context.getString(R.string.DownloadFileInDownloadFolder) + "...");
        request.allowScanningByMediaScanner();
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager != null) {
            downloadManager.enqueue(request);
            Toast.makeText(context, context.getString(R.string.DownloadFileInDownloadFolder), Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(context, "DownloadManager is unavailable", Toast.LENGTH_SHORT).show();
    }

    private static void runExchange(DocumentExporter task_exporter) {
        task_exporter.startExport();
    }

    /**
     * A demo license sends a manual Testing request instead of exporting. Otherwise the export is
     * queued on the serial executor unless it is busy.
     */
    public static void startExchange(Activity activity, Context context, View progressBar, boolean notifyIfTaskRunning, int document_id) {

        if(AppSettings.LicenseManager.isDemo()) {
            requestNews(true, MyApplication.MessageKind.Testing);
            return;
        }

        // проверим, что задача не выполняется в настоящий момент
        ThreadPoolExecutor threadPool = MyApplication.getSerialExecutor();
        // Uses the same busy check as startBackgroundSync. The toast is shown only when an
        // activity is given, and notifyIfTaskRunning is not consulted here.
        if(threadPool.getActiveCount() > 0 || !threadPool.getQueue().isEmpty()) {
            if(activity != null)
                AppUtils.showInfoToast(activity.getString(R.string.DoingAutoExchange), false);
            return;
        }

        // A null activity passes the cast. A non-null one must be a FragmentActivity, or the cast
        // throws ClassCastException.
        final DocumentExporter task_exporter = new DocumentExporter((FragmentActivity)activity, context, progressBar, notifyIfTaskRunning);
        MyApplication.getSerialExecutor().submit(() -> runExchange(task_exporter));
    }
}
