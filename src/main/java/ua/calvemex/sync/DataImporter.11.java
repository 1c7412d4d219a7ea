package ua.calvemex.sync;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import base.JsonUtils;
import app.base.ProgressDialogFragment;

import json.JsonStreamReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataImporter {
	private Context context;
	private FragmentActivity activity;
	private View view;
	private String dataDir;

	public boolean demo;
	private String fileName = "";
	private boolean jsonFormat;
	private boolean cancelled;
	final int mode;
	private static final int ROWS_PAGE = 50;
	private final ArrayList<String> errors = new ArrayList<>();

	private DownloadScope scope;

	private static class ImportPlan {
		public final ArrayList<TrackerSync.FileType> types;
		public final String message;

		private ImportPlan(ArrayList<TrackerSync.FileType> types, String message) {
			this.types = types;
			this.message = message;
		}

	}

	String loadAgreementPricegroups(String internalDirectory) {
		TrackerSync.FileType fileType = TrackerSync.FileType.AGREEMENT_PRICEGROUPS;
		String fileName = fileType.getFileName(jsonFormat);
		File file = AppHelper.getExistingFile(internalDirectory, fileName);
		if (file == null)
			return "";
		DatabaseHelper2.executeSql("DELETE FROM `agreement_pricegroups`");
		try {
			reportProgress(fileType, 0, 0);
			String text = AppHelper.readFileText(file);
			JSONArray array = new JSONArray(text);
			for (int i = 0; i < array.length(); ++i) {
				if (i % ROWS_PAGE == 0) {
					if (ProgressDialogFragment.isCancelled())
						return "";
					reportProgress(TrackerSync.FileType.AGREEMENT_PRICEGROUPS, i, array.length());
				}
				JSONObject object = array.getJSONObject(i);
				AbstractMap<String, Object> values = new LinkedHashMap<>();
				values.put("agreement", object.getString("agreement"));
				values.put("price_group", JsonUtils.getStringByPath(object, "price_group"));
				values.put("price_type", object.getString("price_type"));
				String sql = AppUtils.buildInsertSql("agreement_pricegroups", values, false);
				DatabaseHelper2.database.execSQL(sql);
			}
		} catch (JSONException ex) {
			String error = describeError(ex.toString(), R.string.ErrorJsonParsing, fileName, 0);
			AppUtils.logError(error + "\n" + ex, "03f78ad4-3644-11ed-a261-0242ac120002");
			return error;
		} catch (Exception ex) {
			String error = describeLineError(ex.toString(), R.string.ErrorLoadingData, fileName, 0);
			logError(ex, fileName, 0, "11988324-dedb-11ed-b5ea-0242ac120002");
			return error;
		}
		return "";
	}

	String loadAgreements() {
		TrackerSync.FileType fileType = TrackerSync.FileType.AGREEMENTS;
		String fileName = fileType.getFileName(jsonFormat);
		File file = AppHelper.getExistingFile(dataDir, fileName);
		if (file == null)
			return "";
		DatabaseHelper2.executeSql("DELETE FROM `agreements` WHERE partner=''");
		try {
			reportProgress(fileType, 0, 0);
			String text = AppHelper.readFileText(file);
			JSONArray array = new JSONArray(text);
			for (int i = 0; i < array.length(); ++i) {
				if (i % ROWS_PAGE == 0) {
					if (ProgressDialogFragment.isCancelled())
						return "";
					reportProgress(TrackerSync.FileType.AGREEMENTS, i, array.length());
				}
				JSONObject object = array.getJSONObject(i);
				AbstractMap<String, Object> values = new LinkedHashMap<>();
				values.put("uuid", object.getString("uuid"));
				values.put("segment", JsonUtils.getStringByPath(object, "segment"));
				values.put("partner", "");
				values.put("company", JsonUtils.getStringByPath(object, "company"));
				values.put("name", AppUtils.escapeSql(object.getString("name")));
				values.put("price_type", JsonUtils.getStringByPath(object, "price_type"));
				values.put("discount", JsonUtils.getDoubleByPath(object, "discount"));
				values.put("currency", JsonUtils.getStringByPath(object, "currency"));
				String sql = AppUtils.buildInsertSql("agreements", values, false);
				DatabaseHelper2.database.execSQL(sql);
			}
		} catch (JSONException ex) {
			String error = describeError(ex.toString(), R.string.ErrorJsonParsing, fileName, 0);
			AppUtils.logError(error + "\n" + ex, "02f91204-3646-11ed-a261-0242ac120002");
			return error;
		} catch (Exception ex) {
			String error = describeLineError(ex.toString(), R.string.ErrorLoadingData, fileName, 0);
			logError(ex, fileName, 0, "11988e00-dedb-11ed-b5ea-0242ac120002");
			return error;
		}
		return "";
	}

	String loadCategories() {
		if (!jsonFormat)
			return "";
		TrackerSync.FileType fileType = TrackerSync.FileType.CATEGORIES;
		String name = fileType.getFileName(true);
		File file = AppHelper.getExistingFile(dataDir, name);
		if (file == null)
			return "";
		DatabaseHelper2.executeSql("DELETE FROM `categories`");
		try {
			reportProgress(fileType, 0, 0);
			String text = AppHelper.readFileText(file);
			JSONArray array = new JSONArray(text);
			for (JSONObject object : JsonUtils.iterateObjects(array)) {
				AbstractMap<String, Object> values = new LinkedHashMap<>();
				values.put("uuid", object.getString("uuid"));
				values.put("table_name", object.getString("table"));
				values.put("name", AppUtils.escapeSql(object.getString("name")));
				values.put("sort_order", JsonUtils.getIntByPath(object, "sort_order"));
				String sql = AppUtils.buildInsertSql("categories", values, false);
				DatabaseHelper2.database.execSQL(sql);
			}
		} catch (JSONException ex) {
			String error = describeError(ex.toString(), R.string.ErrorJsonParsing, name, 0);
			AppUtils.logError(error + "\n" + ex, "51cbe20c-e872-479d-86e3-7c7a38f16c89");
			return error;
		} catch (Exception ex) {
			String error = describeLineError(ex.toString(), R.string.ErrorLoadingData, name, 0);
			logError(ex, name, 0, "1ee30297-28fc-4c72-b77a-f15bd410a2cf");
			return error;
		}
		return "";
	}

	protected void finish(boolean success) {
		Activity act = activity;
		if (act != null && !act.isFinishing()) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
			if (view != null)
				view.setKeepScreenOn(false);
			ProgressDialogFragment.hideProgress(activity);
		}
		if (success) {
			AbstractMap<String, Object> values = new LinkedHashMap<>();
			values.put("date", "#datetime('now', 'localtime')");
			values.put("file", fileName);
			values.put("type", scope.name());
			values.put("duration", 0);
			DatabaseHelper2.executeSql(AppUtils.buildInsertSql("imports", values, false));
			if (demo) {
				DatabaseHelper2.reloadPictures();
				AppHelper.importDemoPictures();
				AppSettings.defaultPriceType = "dbd4ac4e-44a5-11e3-b0b6-00e052c53041";
				AppSettings.saveSettingToDb("DefaultPriceType", "dbd4ac4e-44a5-11e3-b0b6-00e052c53041");
			} else if (scope == DownloadScope.ALL)
				AppSettings.putString2("LastestFullImportData", AppUtils.nowSqlFormatted(false));
		}
		for (String fname : AppUtils.listFiles(dataDir, "", ".txt", 0, 0)) {
			File file = AppHelper.getExistingFile(dataDir, fname);
			if (file != null)
				file.delete();
		}
		for (String fname : AppUtils.listFiles(dataDir, "", ".json", 0, 0)) {
			File file = AppHelper.getExistingFile(dataDir, fname);
			if (file != null)
				file.delete();
		}
		if (cancelled) { // Upload after download
			AppSettings.putLong2("LastAutoExchange", System.currentTimeMillis());
			DocumentExporter task = new DocumentExporter(activity, context, view, true);
			MyApplication.getSerialExecutor().submit(() -> {
				finishTask(task);
			});
		} else if (activity != null) {
			if (!errors.isEmpty()) {
				AppUtils.showPopup(activity, "", AppUtils.joinLines(errors), null);
			} else if (success) {
				AppUtils.showLongInfoToast(activity.getString(R.string.SuccessDownload), false);
			}
		}
	}

	/**
	 * Скачать файл обмена
	 */
	public AppUtils.FlaggedText downloadExchangeFile() {
		AppUtils.ParsedUrl httpRes = new AppUtils.ParsedUrl(AppSettings.Connection.ServerHttp, "exchange.php");
		if (httpRes.host.isEmpty())
			return new AppUtils.FlaggedText(false, MyApplication.getInstance()
					.getString(R.string.ServerNameHttpIsEmpty));
		if (!HttpRequest.ping(httpRes.url))
			return new AppUtils.FlaggedText(false,
				MyApplication.getInstance().getString(R.string.NotConnectHttpResource) + " " +
					httpRes.url + ".\n" +
					MyApplication.getInstance().getString(R.string.CheckInternetConnect));

		HashMap<String, String> params = new HashMap<>();
		params.put("version", "534");
		params.put("id", AppSettings.LicenseManager.getKeyBase());
		params.put("operation", "getfilename");
		params.put("direction", "in");
		params.put("sdk", Build.VERSION.SDK_INT + "");
		HttpRequest.RequestOptions requestOptions = new HttpRequest.RequestOptions(httpRes.url, "GET");
		requestOptions.query = params;
		HttpRequest.HttpResult res1 = HttpRequest.executeJson(requestOptions);
		if (!res1.success)
			return new AppUtils.FlaggedText(false, res1.errorDetail);
		String fname;
		int fileSize;
		try {
			JSONObject result = res1.json;
			if (!result.has("result")) {
				return new AppUtils.FlaggedText(false, MyApplication.getInstance().getString(R.string.NotCorrectAnswerHttpServer));
			}
			if (result.getBoolean("result")) {
				fname = result.getString("filename");
				fileSize = result.getInt("size");
			} else {
				if (result.has("message"))
					return new AppUtils.FlaggedText(false, result.getString("message"));
				return new AppUtils.FlaggedText(false, MyApplication.getInstance().getString(R.string.FileNotFoundHttp));
			}
		} catch (JSONException ex) {
			return new AppUtils.FlaggedText(false, "Download file from HTTP '" + httpRes.url + "'. Error parsing JSON:\n" + AppUtils.truncate(res1.body, 1000));
		}
		if (TextUtils.isEmpty(fname))
			return new AppUtils.FlaggedText(false, "Empty file name received from server");
		String warning = getRecentDataWarning(fname);
		if (!warning.isEmpty())
			return new AppUtils.FlaggedText(false, warning);
		HashMap<String, String> params2 = new HashMap<>();
		params2.put("id", AppSettings.LicenseManager.getKeyBase());
		params2.put("operation", "download");
		params2.put("file", fname);
		requestOptions = new HttpRequest.RequestOptions(httpRes.url, "GET");
		requestOptions.query = params2;
		HttpRequest.HttpResult res2 = HttpRequest.executeBytes(requestOptions);
		if (!res2.error.isEmpty())
			return new AppUtils.FlaggedText(false, res2.error);
		if (res2.bytes.length != fileSize)
			return new AppUtils.FlaggedText(false, MyApplication.getInstance().getString(R.string.FileReceivedNotCompletely));
		try {
			File inDir = new File(AppHelper.getAppDir() + "/in");
			File target = new File(inDir, fname);
			if (!target.getCanonicalPath().startsWith(inDir.getCanonicalPath() + File.separator))
				return new AppUtils.FlaggedText(false, "Invalid file name received from server");
			FileOutputStream stream = new FileOutputStream(target);
			stream.write(res2.bytes, 0, res2.bytes.length);
			stream.close();
		} catch (IOException ex) {
			AppUtils.logError(ex.toString(), "69361c00-b29c-11e9-a2a3-2a2ae2dbcce4");
			return new AppUtils.FlaggedText(false, "Error while writing file from HTTP on SD");
		}
		return new AppUtils.FlaggedText(true, fname);
	}

	public String findImport(String fname) {
		return DatabaseHelper2.queryString("date", "imports", "file='" + fname + "' AND (type='" + scope.name() + "' OR type='" + DownloadScope.ALL.name() + "')");
	}

	public static class ExchangeRecord {
		static String code = "";
		static String description = "";
		static String partnerName = "";
		static String segment = "";
		static String category = "";
		static String currency = "";
		static String unit = "";
		static String barcodeExtra = "";
		static String stock = "";
		static String quantity = "";
		static String weight = "";
		static String volume = "";
		static String priceText = "";
		static String taxRate = "";
		static String discountRate = "";
		static String comment = "";
		static String image = "";
		static String note = "";

		public static void reset() {
			code = "";
			description = "";
			partnerName = "";
			segment = "";
			category = "";
			currency = "";
			unit = "";
			barcodeExtra = "";
			stock = "";
			quantity = "";
			weight = "";
			volume = "";
			priceText = "";
			taxRate = "";
			discountRate = "";
			comment = "";
			image = "";
			note = "";
			errorText = "";
		}

		static String errorText = "";

		public static void parse(String record, String fname) {
			reset();
			String[] columns = AppUtils.splitPipe(record);
			try {
				code = columns[0];
				description = columns[1];
				partnerName = columns[2];
				segment = columns[3];
				category = columns[4];
				currency = columns[5];
				unit = columns[6];
				quantity = columns[7];
				weight = columns[8];
				volume = columns[9];
				priceText = columns[10];
				image = columns[11];
				// The remaining columns are optional
				int i = 12;
				if (columns.length > i) barcodeExtra = columns[i++];
				if (columns.length > i) stock = columns[i++];
				if (columns.length > i) taxRate = columns[i++];
				if (columns.length > i) discountRate = columns[i++];
				if (columns.length > i) comment = columns[i++];
				if (columns.length > i) note = columns[i++];

				partnerName = AppUtils.normalizeDate(partnerName);
				priceText = AppUtils.normalizeDate(priceText);
			} catch (Exception ex) {
				AppUtils.logError(ex.toString(), "7e4139c0-e8a0-11e8-9f32-f2801f1b9fd1");
				errorText = MyApplication.getInstance().getString(R.string.ErrorTextParsing) + " " + fname + "\n" + ex;
			}
		}
	}

	public int countRecords(File file) {
		try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
			 JsonStreamReader reader = new JsonStreamReader(new InputStreamReader(bis, StandardCharsets.UTF_8))) {
			reader.beginArray();
			int i = 0;
			while (reader.hasNext()) {
				reader.skipValue();
				++i;
			}
			reader.endArray();
			return i;
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}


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

}
