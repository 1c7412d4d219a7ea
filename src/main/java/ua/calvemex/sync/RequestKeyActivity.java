/*
 * Screen for requesting a licence key from the site, either a new key or an exchange from an old
 * device id. On creation, saved form values are restored from preferences. On send they are
 * normalised, saved again and validated, and then a thread-pool task pings the site and posts a
 * JSON request. Network work runs off the main thread, and its results are posted back through a
 * main-looper Handler before views or dialogs are touched. A background check of the site's
 * request mode may change an info label, and messages from the licence manager's live data appear
 * in a popup that closes the screen.
 */
package ua.calvemex.sync;

import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import app.base.BaseEdgeToEdgeActivity;
import app.base.JsonUtils;

import org.json.JSONObject;

public class RequestKeyActivity extends BaseEdgeToEdgeActivity {

	private RadioGroup versionGroup;
	private EditText oldIdInput;
	private EditText emailInput;
	private EditText telephoneInput;
	private EditText companyInput;

	/**
	 * Reads the exchange radio button directly. The old-id row, the help topic, the old_device
	 * field and the validation rules all depend on it.
	 */
	private boolean isExchange() {
		return ((RadioButton) findViewById(R.id.rbExchange)).isChecked();
	}

	private void onVersionChanged(RadioGroup group, int checkedId) {
		updateOldIdVisibility();
	}

	/**
	 * Only a successful reply with autoregistration true changes the info label; any other reply
	 * leaves the label as laid out.
	 */
	private void applyRequestMode(HttpRequest.HttpResult result) {
		if (result.success && JsonUtils.getBooleanByPath(result.json, "autoregistration")) {
			((TextView) (findViewById(R.id.tvRequestInfoMode))).setText(R.string.RequestInfoMode);
			((TextView) (findViewById(R.id.tvRequestInfoMode)))
					.setTextColor(ContextCompat.getColor(this, R.color.NegativeRest));
		}
	}

	/**
	 * Runs on the thread pool. If the ping fails, the method returns without posting anything, so
	 * the label stays unchanged.
	 */
	private void fetchRequestMode() {
		HttpRequest.HttpResult result = new HttpRequest.HttpResult(false);
		if (!HttpRequest.ping(AppUtils.getSiteUrl())) {
			result.error = getString(R.string.NotConnectHttp) + ".\n" + getString(R.string.CheckInternetConnect);
			return;
		}

		HttpRequest.RequestOptions opts = new HttpRequest.RequestOptions(
				AppUtils.getSecureSiteUrl() + "/api/requests.php?get_mode", "GET");
		HttpRequest.HttpResult response = HttpRequest.executeJson(opts);

		new Handler(Looper.getMainLooper()).post(() -> {
			applyRequestMode(response);
		});
	}

	private void closeScreen() {
		finish();
	}

	/**
	 * Empty messages from the live data are ignored. Any other message shows a popup whose
	 * dismissal finishes the activity.
	 */
	private void showMessage(String msg) {
		if (!TextUtils.isEmpty(msg))
			AppUtils.showPopup(this, "", msg, this::closeScreen);
	}

	private void closeScreenAfterSuccess() {
		finish();
	}

	/**
	 * A reply counts as success only when the request succeeded and status is true. With
	 * autoregistration, the licence check runs instead of the success popup. On failure, the
	 * reply's message is shown, or the generic failure text when that message is empty.
	 */
	private void handleKeyResponse(HttpRequest.HttpResult result) {
		if (result.success && JsonUtils.getBooleanByPath(result.json, "status")) {
			if (JsonUtils.getBooleanByPath(result.json, "autoregistration")) {
				AppSettings.LicenseManager.checkLicense(true);
			} else {
				AppUtils.showPopup(this, "", getString(R.string.SuccessRequestKey),
						this::closeScreenAfterSuccess);
			}
		} else {
			AppUtils.showInfoDialog(null, !result.getMessage().isEmpty() ? result.getMessage()
					: getString(R.string.FailRequestKey), null);
		}
	}

	/**
	 * Runs on the thread pool. The finally block posts the result to the main thread in every
	 * case, including the early return after a failed ping, so the no-connection text reaches
	 * handleKeyResponse as the error. An exception while filling the JSON is logged, and the
	 * request still goes out with the fields added so far.
	 */
	private void sendRequest(String version, String email, String telephone, String company, String oldId) {
		HttpRequest.HttpResult result = new HttpRequest.HttpResult(false);
		try {
			if (!HttpRequest.ping(AppUtils.getSiteUrl())) {
				result.error = getString(R.string.NotConnectHttp) + ".\n" + getString(R.string.CheckInternetConnect);
				return;
			}

			JSONObject json = new JSONObject();
			try {
				json.put(MyApplication.getInstance().getString(R.string.device), AppSettings.LicenseManager.getDeviceId());
				json.put("brand", android.os.Build.BRAND);
				json.put("model", android.os.Build.MODEL);
				json.put("version", version);
				json.put("os", android.os.Build.VERSION.RELEASE);
				json.put("email", email);
				json.put("telephone", telephone);
				json.put("company", company);
				json.put("aid", AppSettings.LicenseManager.getDeviceAndroidId());
				json.put("version_code", 534);
				// old_device is sent only in exchange mode.
				if (isExchange())
					json.put("old_device", oldId);
			} catch (Exception e) {
				AppUtils.logError(e.toString(), "ea0be700-9d76-473d-9ccb-22d5e6e78c4e");
			}

			HttpRequest.RequestOptions opts = new HttpRequest.RequestOptions(
					AppUtils.getSecureSiteUrl() + "/api/requests.php", "POST");
			HashMap<String, String> headers = new HashMap<>();
			headers.put("Content-Type", "application/json");
			opts.headers = headers;
			opts.bodyBytes = json.toString().getBytes(StandardCharsets.UTF_8);

			result = HttpRequest.executeJson(opts);

		} catch (Exception e) {
			result.error = "Error: " + e.getMessage();
		} finally {
			HttpRequest.HttpResult response = result;
			new Handler(Looper.getMainLooper()).post(() -> {
				handleKeyResponse(response);
			});
		}
	}

	/**
	 * The normalised text is written back into the field, so the user sees what will be sent; for
	 * example, "AT 1O5" becomes "AT105".
	 */
	private void normalizeOldId() {

		String oldId = oldIdInput.getText().toString();

		if (!oldId.isEmpty()) {
			// Cyrillic look-alike letters and the letter O are replaced with Latin letters and digits
			oldId = oldId.replace(" ", "");
			oldId = oldId.replace("\u0410", "A");
			oldId = oldId.replace("\u0422", "T");
			oldId = oldId.replace("\u0412", "B");
			oldId = oldId.replace("\u0421", "C");
			oldId = oldId.replace("\u0415", "E");
			oldId = oldId.replace("\u0417", "3");
			oldId = oldId.replace("O", "0");
			oldId = oldId.replace("\u041e", "0");
			oldIdInput.setText(oldId);
		}
	}

	/**
	 * Preferences are saved before validation, so the form is restored next time even when it was
	 * rejected.
	 */
	private void submitRequest() {
		normalizeOldId();

		String version = AppUtils.getCheckedTag(versionGroup);
		String oldId = oldIdInput.getText().toString();
		String email = emailInput.getText().toString().replace(" ", "");
		String telephone = telephoneInput.getText().toString().trim();
		String company = companyInput.getText().toString().trim();

		SharedPreferences.Editor ed = AppSettings.prefs.edit();
		ed.putString("RequestKey_Version", version);
		ed.putString("RequestKey_Old_Id", oldId);
		ed.putString("RequestKey_Email", email);
		ed.putString("RequestKey_Telephone", telephone);
		ed.putString("RequestKey_Company", company);
		ed.apply();
		String errMsg = "";

		// Checks run in order, and only the first failing one is reported. Exchange mode needs an
		// old id of at least 8 characters but no email, while a new key needs a present and valid
		// email. The telephone must be nonempty and at least 10 characters after trimming, so
		// "123456789" fails.
		if (isExchange() && oldId.length() < 8) {
			errMsg = getString(R.string.ValueMustBeFilled) + ": '" + AppUtils.stripColon(getString(R.string.Old_DeviceId_Label)) + "'";
		} else if (company.isEmpty()) {
			errMsg = getString(R.string.ValueMustBeFilled) + ": '" + AppUtils.stripColon(getString(R.string.CompanyAndNameOwner)) + "'";
		} else if (!isExchange() && email.isEmpty()) {
			errMsg = getString(R.string.ValueMustBeFilled) + ": '" + AppUtils.stripColon(getString(R.string.Email_Label)) + "'";
		} else if (!isExchange() && !AppUtils.isValidEmail(email)) {
			errMsg = getString(R.string.IncorrectEmail);
		} else if (telephone.isEmpty()) {
			errMsg = getString(R.string.ValueMustBeFilled) + ": '" + getString(R.string.Telephone) + "'";
		} else if (telephone.length() < 10) {
			errMsg = getString(R.string.IncorrectTelephone);
		}

		if (!errMsg.isEmpty()) {
			AppUtils.toggleKeyboard(this, emailInput, false);
			AppUtils.showPopup(this, "", errMsg, null);
		} else {
			AppUtils.toggleKeyboard(this, emailInput, false);
			// The background task receives the local values, so it sends exactly what was
			// validated.
			MyApplication.getThreadPool()
					.submit(() -> sendRequest(version, email, telephone, company, oldId));
		}
	}

	/**
	 * The old-id row is shown only in exchange mode. An empty field is prefilled with "AT" each
	 * time this runs, whichever mode is selected.
	 */
	private void updateOldIdVisibility() {

		AppUtils.setVisibleOrGone(findViewById(R.id.llOldId), ((RadioButton) findViewById(R.id.rbExchange)).isChecked());
		if (oldIdInput.getText().toString().isEmpty()) {
			oldIdInput.setText("AT");
		}
	}

	public void btnClick(View v) {
		int viewId = v.getId();

		if (viewId == R.id.btnHelp) {
			AppUtils.openHelp(this, "", isExchange() ? "replace_key" : "");
		} else if (viewId == R.id.btnSendRequestKey) {
			submitRequest();
		} else if (viewId == R.id.tvHomePage) {
			AppUtils.openUri(this, Uri.parse(AppUtils.getSecureSiteUrl()), 0);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.request_key);
		AppUtils.hideActionBar(this);

		versionGroup = findViewById(R.id.rgVersion);
		oldIdInput = findViewById(R.id.txtOldId);
		emailInput = findViewById(R.id.txtEmail);
		telephoneInput = findViewById(R.id.txtTelephone);
		companyInput = findViewById(R.id.txtCompany);

		EditText deviceKeyName = findViewById(R.id.txtDeviceKeyName);
		deviceKeyName.setText(AppSettings.LicenseManager.getKeyBase());

		oldIdInput.setText(AppSettings.getStringPref("RequestKey_Old_Id", ""));
		emailInput.setText(AppSettings.getStringPref("RequestKey_Email", ""));
		telephoneInput.setText(AppSettings.getStringPref("RequestKey_Telephone", ""));
		companyInput.setText(AppSettings.getStringPref("RequestKey_Company", ""));

		TextView tvHomePage = findViewById(R.id.tvHomePage);
		tvHomePage.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

		// The listener is attached before the saved version is checked, so restoring that version
		// updates the old-id row. The explicit call below covers the case where no change event
		// fires.
		versionGroup.setOnCheckedChangeListener(this::onVersionChanged);
		AppUtils.checkRadioByTag(versionGroup, AppSettings.getStringPref("RequestKey_Version", ""));

		// AllCaps upper-cases typed letters, so normalisation only has to map upper-case
		// look-alikes.
		oldIdInput.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
		updateOldIdVisibility();

		// Started after the views exist, because its result is applied to the info label.
		MyApplication.getThreadPool().submit(this::fetchRequestMode);

		AppSettings.LicenseManager.getKeyLiveData().observe(this, this::showMessage);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Keeps the soft keyboard hidden each time the screen returns to the foreground.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
}
