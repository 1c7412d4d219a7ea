package ua.calvemex.sync;

import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import app.base.JsonUtils;
import app.base.ProgressDialogFragment;

/**
 * Sends one file of the app (a database or the settings file, from the service codes of the
 * settings screen) to the vendor's debug endpoint for support. It runs on its own thread; the
 * outcome text goes into result[0], and the handler, made on the UI thread, hides the progress
 * dialog, unlocks the screen orientation and shows that text.
 */
public class PictureDownloadTask implements Runnable {
    private final PrefsActivity activity;
    private final String fileName;
    private final String[] result;
    private final Handler handler;

    public PictureDownloadTask(PrefsActivity activity, String fileName, String[] result, Handler handler) {
        this.activity = activity;
        this.fileName = fileName;
        this.result = result;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            result[0] = upload();
        } catch (Exception e) {
            AppUtils.logError(e.toString(), "22db0872-1454-485e-b30a-d020f917fc23");
            // The exception text becomes the popup text, so the user always gets an outcome.
            result[0] = "Error: " + e;
        } finally {
            // The handler is posted in finally, so the progress dialog is hidden and the
            // orientation is unlocked even after a failure.
            handler.post(this::onFinished);
        }
    }

    /**
     * The file goes Base64 encoded in a JSON body, with the device id as the other debug uploads
     * send it. The server confirms with "status": true.
     */
    private String upload() throws Exception {
        File file = new File(fileName);
        // A missing file reports its path and sends no request.
        if (!file.exists()) return "File not found: " + fileName;

        JSONObject json = new JSONObject();
        json.put(activity.getString(R.string.device), AppSettings.LicenseManager.getDeviceId());
        json.put("version_code", 534);
        json.put("file", file.getName());
        // The whole file is read into memory. Base64 makes it about a third larger, so 3 MB
        // becomes about 4 MB of text. NO_WRAP keeps line breaks out of the JSON string.
        json.put("data", Base64.encodeToString(DocumentExporter.readFileBytes(file), Base64.NO_WRAP));

        HttpRequest.RequestOptions options = new HttpRequest.RequestOptions(AppUtils.getSecureSiteUrl() + "/api/debug.php", "POST");
        options.bodyBytes = json.toString().getBytes(StandardCharsets.UTF_8);
        HttpRequest.HttpResult response = HttpRequest.executeJson(options);
        if (!response.success) {
            // A transport failure without a message falls back to the generic HTTP error text.
            return response.getMessage().isEmpty() ? activity.getString(R.string.ErrorReceivingResponseHTTP) : response.getMessage();
        }
        // A missing or false status counts as a failure, and the raw body is shown so the reply
        // can be read.
        if (!JsonUtils.getBooleanByPath(response.json, "status")) {
            return response.body.isEmpty() ? activity.getString(R.string.NotReceivingResponseHTTP)
                    : activity.getString(R.string.ReceivingResponseHTTP) + ":\n" + response.body;
        }
        return activity.getString(R.string.SuccessUpload);
    }

    private void onFinished() {
        if (!activity.isFinishing()) ProgressDialogFragment.hideProgress(activity);
        // The orientation is reset even when the activity is finishing; only the UI calls are
        // skipped then.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER); // undoes the caller's lock
        if (!activity.isFinishing()) AppUtils.showPopup(activity, "", result[0], null);
    }
}
