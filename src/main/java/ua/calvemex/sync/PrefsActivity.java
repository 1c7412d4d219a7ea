/*
 * Implements the settings screen: six tabs of widgets that show and edit the values held in
 * AppSettings and its nested ExchangeSettings and GpsSettings. onCreate fills the label maps and
 * copies settings into the widgets with loadSettingsToViews, and updateViewStates then enables or
 * hides groups according to licensed features and admin rules. onPause writes every widget back
 * through saveSettings and reloads AppSettings, so edits take effect when the user leaves the
 * screen. Network work (connection checks, picture download, key deletion, update check) runs on
 * MyApplication's thread pool and posts its result back to the main looper. Dialog choices come
 * back through onItemChosen, onYes and onNo, routed by the tag string passed when the dialog was
 * created.
 */
package ua.calvemex.sync;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.base.BaseEdgeToEdgeActivity;
import app.base.JsonUtils;
import app.base.ProgressDialogFragment;

public class PrefsActivity extends BaseEdgeToEdgeActivity implements OkCancelDialogFragment.OkCancelDialogListener, ImportListDialog.ImportListDialogListener
{
	/**
	 * The tab now shown; written to the saved-instance bundle under "openedTab" and used by
	 * getHelpPage to choose the help page.
	 */
	private Tab currentTab;
	/**
	 * Restored from and saved to the instance bundle so a rotation keeps this flag.
	 */
	private boolean showFtpPassword;
	private boolean showFiscalPassword;
	/**
	 * Request code for the fine-location request; onRequestPermissionsResult acts only on results
	 * that carry this value.
	 */
	private final int permissionRequestCode = 100;

	/**
	 * Each constant pairs one tab layout with its header label in selectTab; the constant's name
	 * is what goes into the saved bundle and is read back by Tab.valueOf.
	 */
	private enum Tab
	{
		APPEARANCE,
		DATA_SOURCE,
		GPS,
		EQUIPMENT,
		FR,
		ABOUT
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The layout must be set before any findViewById call that follows.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pref);
		AppUtils.hideActionBar(this);

		// These labels must be filled before loadSettingsToViews, which calls
		// updateDefaultPeriodButton and looks each key up here; an empty map would leave the
		// button text unset.
		periodLabels.put(MyApplication.DateRange.Undefined.name(), getString(R.string.PeriodWhole));
		periodLabels.put(MyApplication.DateRange.CurrentDay.name(), getString(R.string.PeriodCurrentDay));
		periodLabels.put(MyApplication.DateRange.CurrentWeek.name(), getString(R.string.PeriodCurrentWeek));
		periodLabels.put(MyApplication.DateRange.CurrentMonth.name(), getString(R.string.PeriodCurrentMonth));
		periodLabels.put(MyApplication.DateRange.Days7.name(), getString(R.string.PeriodDays7));
		periodLabels.put(MyApplication.DateRange.Days30.name(), getString(R.string.PeriodDays30));

		// Keys are interval minutes as strings, parsed back to int by updateAutoExchangeButton and
		// onItemChosen; "0" means automatic exchange is off.
		autoExchangeLabels.put("0", getString(R.string.AutoExchangeIsOff));
		autoExchangeLabels.put("5", "5 " + getString(R.string.Minutes));
		autoExchangeLabels.put("15", "15 " + getString(R.string.Minutes));
		autoExchangeLabels.put("30", "30 " + getString(R.string.Minutes));
		autoExchangeLabels.put("60", "60 " + getString(R.string.Minutes));

		// Widgets get their values before the tab is chosen and before the data-source listener is
		// attached, so setting the radio buttons here does not run onDataSourceChanged.
		loadSettingsToViews();
		// A fresh start opens the appearance tab and hides the extra main-button block until
		// btnShowMainButtons is tapped.
		if (savedInstanceState == null)
		{
			currentTab = Tab.APPEARANCE;
			findViewById(R.id.llShowMainButtons).setVisibility(View.GONE);
		}
		else
		{
			// valueOf throws on a missing (null) or unknown name; either case falls back to the
			// appearance tab.
			try {currentTab = Tab.valueOf(savedInstanceState.getString("openedTab"));}
			catch (Exception ignored) {currentTab = Tab.APPEARANCE;}
			showFtpPassword = savedInstanceState.getBoolean("ShowFtpPassword");
			showFiscalPassword = savedInstanceState.getBoolean("ShowFiscalPassword");
		}
		selectTab(currentTab);

		PrefsActivity activity = this;
		((RadioGroup) findViewById(R.id.rgDataSource)).setOnCheckedChangeListener((group, checkedId) -> activity.onDataSourceChanged(group, checkedId));
		updateLicenseInfo();
		((TextView) findViewById(R.id.tvHomePage)).setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		((TextView) findViewById(R.id.tvEmailSale)).setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		((TextView) findViewById(R.id.tvEmailSupport)).setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		((TextView) findViewById(R.id.txtServerNameHTTP)).setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		((TextView) findViewById(R.id.txtServerNameFTP)).setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		((TextView) findViewById(R.id.txtUserNameFTP)).setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		((TextView) findViewById(R.id.txtServerPictures)).setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		((TextView) findViewById(R.id.txtGpsTrackerHttp)).setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		((TextView) findViewById(R.id.txtServerPicturesSecretKey)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		((TextView) findViewById(R.id.txtGpsTrackerSecretKey)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// The default-store row is shown only when the STORES feature is licensed;
		// setupStoreSpinner makes the same check before filling its spinner.
		AppUtils.setVisibleOrGone(findViewById(R.id.llDefaultStore), AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.STORES));

		findViewById(R.id.llCheckboxesAppearance).setVisibility(View.VISIBLE);

		// Tied to this activity's lifecycle, so the observer is dropped on destroy; onKeyChanged
		// ignores empty messages.
		AppSettings.LicenseManager.getKeyLiveData().observe(this, s -> activity.onKeyChanged(s));
	}

	@Override
	public void onItemChosen(String itemKey, String tag)
	{
		// The tag is the one given to ImportListDialog.newInstance in btnClick; an unknown tag is
		// ignored.
		switch (tag)
		{
			case "printers":
			{
				// itemKey - это имя выбранного принтера
				AppSettings.putString2("BluetoothPrinter", itemKey);
				updateViewStates();
				break;
			}
			case "codepages":
			{
				// itemKey - это выбранная кодировка
				AppSettings.putString2("BluetoothPrinterCodepage", itemKey);
				updateViewStates();
				break;
			}
			case "fr":
			{
				// itemKey - это выбранный тип ПРРО.
				AppSettings.putString2("fr_type", itemKey);
				updateViewStates();
				break;
			}
			case "download_pictures":
			{
				// itemKey - это key выбранного пункта
				downloadPictures(itemKey.equals("overwrite"));
				break;
			}
			case "autoexchange":
			{
				// A non-numeric key becomes 0, the "off" entry; for example "15" sets a 15-minute
				// interval.
				AppSettings.ExchangeSettings.autoExchangeInterval = AppUtils.parseIntOr(itemKey, 0);
				updateAutoExchangeButton();
				break;
			}
			case "default_period":
			{
				// The key is matched against DateRange names; a key that matches none leaves the
				// default period unchanged. The inner break only leaves the loop.
				for (MyApplication.DateRange s : MyApplication.DateRange.values())
				{
					if (s.name().equals(itemKey))
					{
						AppSettings.defaultPeriod = s;
						updateDefaultPeriodButton();
						break;
					}
				}
				break;
			}
		}
	}

    @Override
    public void onNo(String tag)
    {
        switch (tag)
        {
			// Declining the background-location question reverts the checkbox the user had just
			// ticked, so the saved value matches the missing permission.
			case "allow_backgroud_geolocation":
			{
				CheckBox chk = findViewById(R.id.chkBackgroundGpsTracker);
				chk.setChecked(false);
				break;
			}
        }
    }

	@Override
	public void onYes(String tag)
	{
        switch (tag)
        {
            // Removes the whole images directory tree, then reloads the picture list so the
            // database view matches the now-empty folder.
            case "delete_picture":
                AppHelper.deleteRecursively(new File(AppHelper.getImagesDir()));
                Database.reloadPictures();
                break;
			case "delete_licence_key":
			{
				PrefsActivity activity = this;
				// The ping in checkOnlineForKeyDelete blocks, so it runs off the main thread;
				// checkDemo is posted back to the main looper.
				MyApplication.getThreadPool().submit(() -> {
					activity.checkOnlineForKeyDelete();
				});
				break;
			}
			case "allow_backgroud_geolocation":
			{
				PrefsActivity activity = this;
				// The popup explains the need first; its callback then opens the system page for
				// this app, where background location can be granted.
				AppUtils.showPopup(this, "", getString(R.string.AllowBackgroundGeolocation), () -> {
					activity.openAppSettings();
				});
				break;
			}
			case "open_application_details_settings":
			{
				Intent myIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				myIntent.setData(Uri.fromParts("package", getPackageName(), null));
				this.startActivity(myIntent);
				break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The Bluetooth request in btnClick uses code 0, so its result does not reach this branch.
		if (requestCode == permissionRequestCode)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// The tracker is stopped first so that startForegroundTracking starts it again
				// with the newly granted permission.
				stopService(new Intent(this, GPSTracker.class));
				if (AppSettings.canUseGpsMap() && GPSTracker.hasLocationPermission())
				{
					// An empty string means tracking started; any other text is shown to the user
					// as the reason.
					String errorMessage = MyApplication.startForegroundTracking();
					if (!errorMessage.isEmpty())
						AppUtils.showWarning(getString(R.string.ErrorStartingGpstrackerService) + ":\n" + errorMessage, false);
				}
				updateViewStates();
			}
			else
			{
				AppUtils.showInfoDialog(null, getString(R.string.PermissionWasNotObtained), null);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on each return to the screen, including back from the system settings pages opened
		// here, so permission-dependent views are refreshed.
		updateViewStates();
	}

	private void openAppSettings()
	{
		// Opens the system details page for this package, where the user can change its
		// permissions.
		Intent myIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		myIntent.setData(Uri.fromParts("package", getPackageName(), null));
		this.startActivity(myIntent);
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) 
	{
	    super.onSaveInstanceState(bundle);
	    // Only the tab and the two visibility flags are saved; field contents are not written
	    // here.
	    bundle.putString("openedTab", currentTab.name());
	    bundle.putBoolean("ShowFtpPassword", showFtpPassword);
	    bundle.putBoolean("ShowFiscalPassword", showFiscalPassword);
	}
	
	/**
	 * Copies in-memory AppSettings values into the widgets and does not write anything back;
	 * saveSettings is its reverse. Called again after the exchange scope changes and after a key
	 * change.
	 */
	private void loadSettingsToViews()
	{
        CheckBox chk = findViewById(R.id.chkShowCodeDirectory);
		chk.setChecked(AppSettings.showCode);
		chk = findViewById(R.id.chkShowDocumentNumber);
		chk.setChecked(AppSettings.showDocumentNumber);
		chk = findViewById(R.id.chkShowArticle);
		chk.setChecked(AppSettings.showArticle);
		chk = findViewById(R.id.chkShowPrice);
		chk.setChecked(AppSettings.showPrice);
		chk = findViewById(R.id.chkShowPriceGroup);
		chk.setChecked(AppSettings.showPriceGroup);
		chk = findViewById(R.id.chkShowDept);
		chk.setChecked(AppSettings.showDept);
		chk = findViewById(R.id.chkShowCompany);
		chk.setChecked(AppSettings.showCompany);
		chk = findViewById(R.id.chkShowDeliveryAddress);
		chk.setChecked(AppSettings.showDeliveryAddress);
		chk = findViewById(R.id.chkShowShippingDate);
		chk.setChecked(AppSettings.showShippingDate);
		chk = findViewById(R.id.chkShowDocumentTotalWhenSelectingGoods);
		chk.setChecked(AppSettings.showDocumentTotalWhenSelectingGoods);
		chk = findViewById(R.id.chkUseTableBoxes);
		chk.setChecked(AppSettings.useDocumentTotal);
		chk = findViewById(R.id.chkUseShippingDate);
		chk.setChecked(AppSettings.useShippingDate);
		chk = findViewById(R.id.chkButtonBack);
		chk.setChecked(AppSettings.pressBackInDirectory);
		chk = findViewById(R.id.chkScrollDownInListDocs);
		chk.setChecked(AppSettings.scrollDownInListDocs);
		chk = findViewById(R.id.chkShowHints);
		chk.setChecked(AppSettings.showHints);
		chk = findViewById(R.id.chkWrapDirectoryNames);
		chk.setChecked(AppSettings.wrapDirectoryNames);
		chk = findViewById(R.id.chkQuickSearchFromBeginningOfName);
		chk.setChecked(AppSettings.quickSearchFromBeginning);
		chk = findViewById(R.id.chkQuickSearchFromBeginningOfName);
		chk.setChecked(AppSettings.quickSearchFromBeginning);
		chk = findViewById(R.id.chkPriceWithoutFactor);
		chk.setChecked(AppSettings.priceWithoutFactor);
		chk = findViewById(R.id.chkShowSelectDocumentBase);
		chk.setChecked(AppSettings.showSelectDocumentBase);
		chk = findViewById(R.id.chkMergeDocumentLines);
		chk.setChecked(AppSettings.mergeDocumentLines);

		// The spinners and the period button are set up here so each reload also refreshes them.
		setupPriceTypeSpinner();
		setupStoreSpinner();
		updateDefaultPeriodButton();

		chk = findViewById(R.id.chkHighlightSaledProducts);
		chk.setChecked(AppSettings.highlightSaledProducts);
		chk = findViewById(R.id.chkShowFastImages);
		chk.setChecked(AppSettings.showFastImages);

		chk = findViewById(R.id.chkShowDirProducts);
		chk.setChecked(AppSettings.showDirProducts);
		chk = findViewById(R.id.chkShowDirPartners);
		chk.setChecked(AppSettings.showDirPartners);
		chk = findViewById(R.id.chkShowDirClients);
		chk.setChecked(AppSettings.showDirClients);
		chk = findViewById(R.id.chkShowDocOrders);
		chk.setChecked(AppUtils.isDocumentVisible(Document.DocumentType.ORDER));
		chk = findViewById(R.id.chkShowDocSales);
		chk.setChecked(AppUtils.isDocumentVisible(Document.DocumentType.SALE));
		chk = findViewById(R.id.chkShowDocSaleReturns);
		chk.setChecked(AppUtils.isDocumentVisible(Document.DocumentType.SALE_RETURN));
		chk = findViewById(R.id.chkShowDocPayments);
		chk.setChecked(AppUtils.isDocumentVisible(Document.DocumentType.CASH));
		chk = findViewById(R.id.chkShowDocPaymentReturns);
		chk.setChecked(AppUtils.isDocumentVisible(Document.DocumentType.CASH_MINUS));
		chk = findViewById(R.id.chkShowDocPurchaseOrder);
		chk.setChecked(AppUtils.isDocumentVisible(Document.DocumentType.PURCHASE_ORDER));
		chk = findViewById(R.id.chkShowDocPurchase);
		chk.setChecked(AppUtils.isDocumentVisible(Document.DocumentType.PURCHASE));
		chk = findViewById(R.id.chkShowDocPurchaseReturn);
		chk.setChecked(AppUtils.isDocumentVisible(Document.DocumentType.PURCHASE_RETURN));
		chk = findViewById(R.id.chkShowDocPosting);
		chk.setChecked(AppUtils.isDocumentVisible(Document.DocumentType.POSTING));
		chk = findViewById(R.id.chkShowDocTransfer);
		chk.setChecked(AppUtils.isDocumentVisible(Document.DocumentType.TRANSFER));
		chk = findViewById(R.id.chkShowDocInventory);
		chk.setChecked(AppUtils.isDocumentVisible(Document.DocumentType.REVISION));
		chk = findViewById(R.id.chkShowDocChecks);
		chk.setChecked(AppUtils.isDocumentVisible(Document.DocumentType.CHECK));
		chk = findViewById(R.id.chkShowDocVisitPlans);
		chk.setChecked(AppUtils.isDocumentVisible(Document.DocumentType.VISIT_PLAN));

		chk = findViewById(R.id.chkShowReports);
		chk.setChecked(AppSettings.showReports);
		chk = findViewById(R.id.chkShowMap);
		chk.setChecked(AppSettings.showMap);
		chk = findViewById(R.id.chkShowDatabases);
		chk.setChecked(AppSettings.showDatabases);
		chk = findViewById(R.id.chkShowHelp);
		chk.setChecked(AppSettings.showHelp);
		chk = findViewById(R.id.chkShowFr);
		chk.setChecked(AppSettings.showFiscal);

		EditText edit = findViewById(R.id.edCountDaysHighlightSaledProducts);
		edit.setText(AppSettings.countDaysHighlightSaled + "");
		// Keeps the stored preview size in the range 100 to 900 before showing it; for example a
		// stored 50 becomes 100 and 1200 becomes 900.
		AppSettings.previewImageSize = AppUtils.clampValue(AppSettings.previewImageSize, 100, 900);
		edit = findViewById(R.id.edPreviewImageSize);
		edit.setText(AppSettings.previewImageSize + "");

		// Partner and client checkboxes are hidden when those directories are turned off in
		// settings.
		AppUtils.setVisibleOrGone(findViewById(R.id.chkShowDirPartners), AppSettings.usePartners);
		AppUtils.setVisibleOrGone(findViewById(R.id.chkShowDirClients), AppSettings.useClients);

		chk = findViewById(R.id.chkIndividualSettingsExchange);
		chk.setChecked(AppSettings.ExchangeSettings.useIndividualSettings);

		// Источник данных
		if (AppSettings.ExchangeSettings.dataSource == AppSettings.DataSourceType.HTTP)
		{
			RadioButton rb = findViewById(R.id.rbHTTP);
			rb.setChecked(true);
		}
		else if (AppSettings.ExchangeSettings.dataSource == AppSettings.DataSourceType.FTP)
		{
			RadioButton rb = findViewById(R.id.rbFTP);
			rb.setChecked(true);
		}

		// Сервер HTTP
		TextView txt = findViewById(R.id.txtServerNameHTTP);
		txt.setText(AppSettings.ExchangeSettings.serverHttp);

		// Параметры FTP
		txt = findViewById(R.id.txtServerNameFTP);
		txt.setText(AppSettings.ExchangeSettings.ftpServer);

		txt = findViewById(R.id.txtUserNameFTP);
		txt.setText(AppSettings.ExchangeSettings.ftpUser);

		txt = findViewById(R.id.UserPasswordFTP);
		txt.setText(AppSettings.ExchangeSettings.ftpPassword);

		updateAutoExchangeButton();

		txt = findViewById(R.id.txtServerPictures);
		txt.setText(AppSettings.ExchangeSettings.picturesServer);

		txt = findViewById(R.id.txtServerPicturesSecretKey);
		txt.setText(AppSettings.ExchangeSettings.picturesSecretKey);

		chk = findViewById(R.id.chkGetPicturesFromHttp);
		chk.setChecked(AppSettings.ExchangeSettings.getPicturesFromHttp);

		// GPS
		chk = findViewById(R.id.chkOfferStartingGps);
		chk.setChecked(AppSettings.GpsSettings.offerStartingGps);

		chk = findViewById(R.id.chkGpsTrackerOn);
		chk.setChecked(AppSettings.GpsSettings.gpsTrackerOn);

		chk = findViewById(R.id.chkBackgroundGpsTracker);
		chk.setChecked(AppSettings.GpsSettings.backgroundGpsTracker);

		txt = findViewById(R.id.txtGpsTrackerHttp);
		txt.setText(AppSettings.GpsSettings.trackerHttpServer);

		txt = findViewById(R.id.txtGpsTrackerSecretKey);
		txt.setText(AppSettings.GpsSettings.trackerSecretKey);

		// The warning is shown when the fine-location permission is missing; updateViewStates
		// shows the matching request button.
		AppUtils.setVisibleOrGone(findViewById(R.id.tvNoPermissionAccessFineLocation), !GPSTracker.hasLocationPermission());

		chk = findViewById(R.id.chkNotBlockMap);
		chk.setChecked(AppSettings.GpsSettings.notBlockMap);

		chk = findViewById(R.id.chkUseAlternativeNavProgramFindClient);
		chk.setChecked(AppSettings.GpsSettings.useAlternativeNavProgram);

		chk = findViewById(R.id.chkRefreshRoute);
		chk.setChecked(AppSettings.GpsSettings.refreshRoute);

		chk = findViewById(R.id.chkConfirmClosingMap);
		chk.setChecked(AppSettings.GpsSettings.confirmClosingMap);

		// Печать
		AppUtils.checkRadioByTag(findViewById(R.id.rgPrintCodeArticle), AppSettings.printCodeArticle);
		AppUtils.checkRadioByTag(findViewById(R.id.rgEmailFileFormat), AppSettings.emailFileFormat);

		// Сканер ШК
		if (AppSettings.scannerType == AppSettings.ScannerType.CAMERA)
			AppUtils.checkRadioByTag(findViewById(R.id.rgTypeScaner), getString(R.string.tag_scanner_camera));
		else if (AppSettings.scannerType == AppSettings.ScannerType.USB_HID)
			AppUtils.checkRadioByTag(findViewById(R.id.rgTypeScaner), getString(R.string.tag_scanner_usb_hid));
		else if (AppSettings.scannerType == AppSettings.ScannerType.HARD_UNIVERSAL)
			AppUtils.checkRadioByTag(findViewById(R.id.rgTypeScaner), getString(R.string.tag_scanner_hard_universal));

		chk = findViewById(R.id.chkDisplayDialogWhenScanningProductInDocument);
		chk.setChecked(AppSettings.displayDialogWhenScanning);

		// Настройки фискального принтера
		txt = findViewById(R.id.txtFrCheckboxLicenseKey);
		// Fiscal printer values are read straight from preferences by key, with empty-string or 0
		// defaults when absent.
		txt.setText(AppSettings.getStringPref("fr_checkbox_license_key", ""));
		txt = findViewById(R.id.txtFrCheckboxCashierPincode);
		txt.setText(AppSettings.getStringPref("fr_checkbox_cashier_pincode", ""));
		txt = findViewById(R.id.txtFrVchasnoToken);
		txt.setText(AppSettings.getStringPref("fr_vchasno_token", ""));
		txt = findViewById(R.id.txtFrCheckboxTax);
		txt.setText(AppSettings.getIntPref("fr_checkbox_tax", 0) + "");
		txt = findViewById(R.id.txtFrVchasnoTax);
		txt.setText(AppSettings.getIntPref("fr_vchasno_tax", 0) + "");

		chk = findViewById(R.id.chkShowFr);
		chk.setChecked(AppSettings.showFiscal);
	}

	/**
	 * Recomputes enabled and visible states from licensed features, admin rules and current
	 * checkbox states; it changes appearance only and saves nothing. Later steps can override
	 * earlier ones, so the order of steps matters.
	 */
	private void updateViewStates()
	{
		CheckBox chk = findViewById(R.id.chkShowFastImages);
		// The days field is shown only while highlighting of sold products is checked.
		AppUtils.setVisibleOrGone(findViewById(R.id.til_CountDaysHighlightSaledProducts), ((CheckBox)findViewById(R.id.chkHighlightSaledProducts)).isChecked());
		chk.setEnabled(AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.PICTURES));
		// The preview-size field needs both the PICTURES feature and the quick-images checkbox.
		AppUtils.setVisibleOrGone(findViewById(R.id.til_PreviewImageSize), AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.PICTURES) && chk.isChecked());
		// The whole highlighting block depends on the "RuleHighlightSaledProducts" preference,
		// default false.
		AppUtils.setVisibleOrGone(findViewById(R.id.llHighlightSaledProducts), AppSettings.getBooleanPref("RuleHighlightSaledProducts", false));

		AppUtils.setVisibleOrGone(findViewById(R.id.chkIndividualSettingsExchange), AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.MULTI_SETTINGS_DB));
		RadioButton rb = findViewById(R.id.rbHTTP);
		// Only the block for the checked data source is visible.
		AppUtils.setVisibleOrGone(findViewById(R.id.llHTTP), rb.isChecked());
		rb = findViewById(R.id.rbFTP);
		AppUtils.setVisibleOrGone(findViewById(R.id.llFTP), rb.isChecked());

		// Картинки
		boolean enabled = AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.PICTURES);
		AppUtils.setChildrenEnabled(findViewById(R.id.llPictures), enabled);
		if (enabled)
			((TextView) findViewById(R.id.tvPictures)).setText(getString(R.string.ImageSource));
		else
			((TextView) findViewById(R.id.tvPictures)).setText(getString(R.string.ImageSource) + " " + getString(R.string.NotAvailableForCurrentVersion));

		// Автоматический обмен
        if (AppSettings.RuleSettings.ruleAutoExchangeInterval > 0)
		    findViewById(R.id.btnAutoExchange).setEnabled(false);

		// GPS
		enabled = AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.GPS);
		// This disables every child of the GPS tab, including the "not available" label, which is
		// why that label is enabled again below.
		AppUtils.setChildrenEnabled(findViewById(R.id.tabGPS), enabled);
		AppUtils.setVisibleOrGone(findViewById(R.id.tvGPSNotAvailableForCurrentVersion), !enabled);
		if (enabled)
		{
			// Background tracking and the server fields are usable only while the main tracker
			// checkbox is ticked.
			findViewById(R.id.chkBackgroundGpsTracker).setEnabled(((CheckBox) findViewById(R.id.chkGpsTrackerOn)).isChecked());
			AppUtils.setChildrenEnabled(findViewById(R.id.llTrackingServer), ((CheckBox) findViewById(R.id.chkGpsTrackerOn)).isChecked());
		}
		// The permission button appears only when GPS is licensed and fine location is not yet
		// granted.
		AppUtils.setVisibleOrGone(findViewById(R.id.btnOpenPermissionFineLocation), enabled && !AppUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
		findViewById(R.id.tvGPSNotAvailableForCurrentVersion).setEnabled(true);

		// Правило запрещает менять настройки трекинга
        if (AppSettings.getBooleanPref("RuleGPSTrackerOn", false))
        {
            findViewById(R.id.chkGpsTrackerOn).setEnabled(false);
            findViewById(R.id.txtGpsTrackerHttp).setEnabled(false);
            findViewById(R.id.txtGpsTrackerSecretKey).setEnabled(false);
        }

		// Принтер
		findViewById(R.id.llPrinter).setVisibility(View.VISIBLE);
		enabled = AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.PRINTER);
		AppUtils.setChildrenEnabled(findViewById(R.id.llPrinter), enabled);
		if (enabled)
			((TextView) findViewById(R.id.tvPrinter)).setText(getString(R.string.Printing));
		else
			((TextView) findViewById(R.id.tvPrinter)).setText(getString(R.string.Printing) + " " + getString(R.string.NotAvailableForCurrentVersion));
		findViewById(R.id.btnInstallProgramForPrinting).setEnabled(enabled);
		// PDF format choice is offered when printing is licensed and either the
		// "RuleEnableFormatPdf" rule is set or AppUtils.isOwnDevice returns true.
		AppUtils.setVisibleOrGone(findViewById(R.id.llEmailFileFormat), enabled && (AppSettings.getBooleanPref("RuleEnableFormatPdf", false) || AppUtils.isOwnDevice()));

		// Сканер ШК
		enabled = AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.SCANCODES);
		AppUtils.setChildrenEnabled(findViewById(R.id.llScanner), enabled);
		if (enabled)
			((TextView) findViewById(R.id.tvScanner)).setText(getString(R.string.ScancodeScanning));
		else
			((TextView) findViewById(R.id.tvScanner)).setText(getString(R.string.ScancodeScanning) + " " + getString(R.string.NotAvailableForCurrentVersion));

		// Bluetooth Принтер
		String printer = AppSettings.getStringPref("BluetoothPrinter", "");
		((Button) findViewById(R.id.btnChooseBluetoothPrinter)).setText(printer.isEmpty() ? getString(R.string.ChooseBluetoothPrinter) : printer);
		String codepage = AppSettings.getStringPref("BluetoothPrinterCodepage", "CP866");
		((Button) findViewById(R.id.btnChooseBluetoothPrinterCodepage)).setText(getString(R.string.ChooseBluetoothPrinterCodepage) + ": " + codepage);
		AppUtils.setChildrenEnabled(findViewById(R.id.llBluetoothPrinter), AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.RETAIL));
		EditText et = findViewById(R.id.txtCheckHeader);
		// Header and footer texts are reloaded from preferences on every call, with built-in
		// default text when the keys are absent; onPause saves the fields before the next onResume
		// reloads them.
		et.setText(AppSettings.getStringPref("CheckHeader", "Тов \"Побутова техніка\"\nм.Київ, Крещатик, 44"));
		et = findViewById(R.id.txtCheckBottom);
		et.setText(AppSettings.getStringPref("CheckBottom", "ДЯКУЄМО ЗА ПОКУПКУ!\nЗАВЖДИ ВАМ РАДІ!"));

		// ПРРО
		enabled = AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.FISCAL);
		// As with GPS, the "not available" label is disabled by setChildrenEnabled and then
		// enabled again.
		AppUtils.setChildrenEnabled(findViewById(R.id.tabFr), enabled);
		AppUtils.setVisibleOrGone(findViewById(R.id.tvFrNotAvailableForCurrentVersion), !enabled);
		findViewById(R.id.tvFrNotAvailableForCurrentVersion).setEnabled(true);

		String fiscalType = AppSettings.getStringPref("fr_type", "");
		// "checkbox" and "vchasno" get their own labels; any other value, including empty, shows
		// the "not used" text.
		String fiscalTypeAlias = fiscalType.equals("checkbox") ? "Checkbox" : fiscalType.equals("vchasno") ? getString(R.string.fr_vchasno) : getString(R.string.Fr_Not_Used);
		((Button) findViewById(R.id.btnChooseFR)).setText(getString(R.string.Prro) + ": " + fiscalTypeAlias);
		AppUtils.setVisibleOrGone(findViewById(R.id.tvFr), AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.FISCAL));
		// Only the settings block of the chosen fiscal provider is visible.
		AppUtils.setVisibleOrGone(findViewById(R.id.llFrCheckbox), fiscalType.equals("checkbox"));
		AppUtils.setVisibleOrGone(findViewById(R.id.llFrVchasno), fiscalType.equals("vchasno"));

		AppUtils.setVisibleOrGone(findViewById(R.id.chkShowDocChecks), AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.RETAIL));
		// Visit plans are shown only for a pro licence, not through a feature flag.
		AppUtils.setVisibleOrGone(findViewById(R.id.chkShowDocVisitPlans), AppSettings.LicenseManager.pro);
		findViewById(R.id.btnChooseFR).setEnabled(AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.FISCAL));
		AppUtils.setVisibleOrGone(findViewById(R.id.chkShowFr), AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.FISCAL));
		AppUtils.setVisibleOrGone(findViewById(R.id.til_FrVchasnoToken), AppSettings.getStringPref("fr_type", "").equals("vchasno"));
		// The delete-key button is hidden for the demo licence.
		AppUtils.setVisibleOrGone(findViewById(R.id.btnDeleteKey), !AppSettings.LicenseManager.isDemo());
	}
	
	/**
	 * Hides all six tabs and sets every header to normal weight, then shows the chosen tab with a
	 * bold header; resetting all first means the previous tab never needs to be known.
	 */
	private void selectTab(Tab tab)
	{
		currentTab = tab;
		
		findViewById(R.id.tabAppearance).setVisibility(View.GONE);
		findViewById(R.id.tabDataSource).setVisibility(View.GONE);
		findViewById(R.id.tabGPS).setVisibility(View.GONE);
		findViewById(R.id.tabEquipment).setVisibility(View.GONE);
		findViewById(R.id.tabFr).setVisibility(View.GONE);
		findViewById(R.id.tabAbout).setVisibility(View.GONE);
		
		((TextView)findViewById(R.id.tvAppearance)).setTypeface(null, Typeface.NORMAL);
		((TextView)findViewById(R.id.tvDataSource)).setTypeface(null, Typeface.NORMAL);
		((TextView)findViewById(R.id.tvGps)).setTypeface(null, Typeface.NORMAL);
		((TextView)findViewById(R.id.tvEquipment)).setTypeface(null, Typeface.NORMAL);
		((TextView)findViewById(R.id.tvFr)).setTypeface(null, Typeface.NORMAL);
		((TextView)findViewById(R.id.tvAbout)).setTypeface(null, Typeface.NORMAL);
		
		// Any tab not handled here would leave every tab hidden.
		switch (tab)
		{
			case APPEARANCE:
			{
				findViewById(R.id.tabAppearance).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.tvAppearance)).setTypeface(null, Typeface.BOLD);
				break;
			}
			case DATA_SOURCE:
			{
				findViewById(R.id.tabDataSource).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.tvDataSource)).setTypeface(null, Typeface.BOLD);
				break;
			}
			case GPS:
			{
				findViewById(R.id.tabGPS).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.tvGps)).setTypeface(null, Typeface.BOLD);
				break;
			}
			case EQUIPMENT:
			{
				findViewById(R.id.tabEquipment).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.tvEquipment)).setTypeface(null, Typeface.BOLD);
				break;
			}
            case FR:
            {
                findViewById(R.id.tabFr).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.tvFr)).setTypeface(null, Typeface.BOLD);
                break;
            }
			case ABOUT:
			{
				findViewById(R.id.tabAbout).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.tvAbout)).setTypeface(null, Typeface.BOLD);
				break;
			}
		}
	}

	/**
	 * One click handler for tab headers, buttons and checkboxes, dispatched on the view id; ids
	 * not listed are ignored.
	 */
	public void btnClick(View view)
	{
		switch (view.getId())
		{
			case R.id.tvAppearance:
			{
				selectTab(Tab.APPEARANCE);
				break;
			}
			case R.id.tvDataSource:
			{
				selectTab(Tab.DATA_SOURCE);
				break;
			}
			case R.id.tvGps:
			{
				selectTab(Tab.GPS);
				break;
			}
			case R.id.tvEquipment:
			{
				selectTab(Tab.EQUIPMENT);
				break;
			}
            case R.id.tvFr:
			{
                selectTab(Tab.FR);
                break;
            }
			case R.id.tvAbout:
			{
				selectTab(Tab.ABOUT);
				break;
			}
			
			
			case R.id.btnDeletePictures:
			{
			    // The dialog tag "delete_picture" brings the answer back to onYes.
			    OkCancelDialogFragment.newInstance("", getString(R.string.Question_DeletePictures), "delete_picture").show(getSupportFragmentManager(), "delete_picture_dialog");
				break;
			}
			case R.id.btnDeleteKey:
			{
				OkCancelDialogFragment.newInstance("", getString(R.string.Question_DeleteKey), "delete_licence_key").show(getSupportFragmentManager(), "delete_licence_key_dialog");
				break;
			}

			case R.id.btnDownloadPictures:
			{
				// Insertion order sets the order the choices are listed; the keys come back to
				// onItemChosen under the "download_pictures" tag.
				LinkedHashMap<String, String> items = new LinkedHashMap<>();
				items.put("skip", getString(R.string.SkipExistingImages));
				items.put("overwrite", getString(R.string.OverwriteExistingImages));
				ImportListDialog.newInstance(items, getString(R.string.DataDownload), "download_pictures").show(getSupportFragmentManager(), "download_pictures_dialog");
				break;
			}
			case R.id.tvHomePage:
			{
				AppUtils.openUri(this, Uri.parse(AppUtils.getSecureSiteUrl()), 0);
				break;
			}
			case R.id.btnCommentPlayMarket:
			{
				AppUtils.openMarketPage(this);
				break;
			}
			case R.id.btnCheckUpdates:
			{
				PrefsActivity activity = this;
				MyApplication.getThreadPool().submit(() -> { activity.checkUpdateServer(); });
				break;
			}
			case R.id.tvKeyName:
			{
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				// Copies the key base shown in tvKeyName without its "Device ID: " prefix.
				clipboard.setPrimaryClip(ClipData.newPlainText(null, AppSettings.LicenseManager.getKeyBase()));
				Toast.makeText(this, getString(R.string.Copied), Toast.LENGTH_SHORT).show();
				break;
			}
			case R.id.imageView:
			{
				// Hidden service mode: five taps on the image, each within 1000 ms of the one
				// before, reveal the service panel. Taps at 0, 400, 800, 1200 and 1600 ms count 1
				// to 5 and open it; a gap over 1000 ms starts the count again at 1.
				long now = System.currentTimeMillis();
				if (lastImageTapTime == 0 || (now - lastImageTapTime > 1000))
					imageTapCount = 1;
				else
					imageTapCount++;

				if (imageTapCount == 5)
				{
					findViewById(R.id.llServiceFunctions).setVisibility(View.VISIBLE);
					// The count goes back to 0, so the next tap starts a fresh series at 1.
					imageTapCount = 0;
					AppUtils.toggleKeyboard(this, findViewById(R.id.txtServiceCode), true);
					AppUtils.showLongInfoToast(getString(R.string.ServiceMode), false);
				}

				// The time is read again rather than reusing now, so it is taken after the panel
				// work for the fifth tap.
				lastImageTapTime = System.currentTimeMillis();
				break;
			}
			case R.id.btnServiceFunctions:
			{
				// Hides the keyboard first; a code that does not parse becomes 0, which matches no
				// branch and shows the incorrect-code warning.
				AppUtils.toggleKeyboard(this, findViewById(R.id.txtServerNameHTTP), false);
				EditText edit = findViewById(R.id.txtServiceCode);
				int code = AppUtils.parseIntOr(edit.getText().toString(), 0);
				if (code == 1)
				{
					// Code 1: calls LicenseManager.checkStatistics with true.
					AppSettings.LicenseManager.checkStatistics(true);
				}
				// отметить все накладные как выгруженные в центр (за 30 дней)
				else if (code == 101)
				{
					markDocumentsStatus(30, MyApplication.ClientStatus.ExportedToCenter);
				}
				// отметить все накладные как выгруженные в центр (за 1000 дней)
				else if (code == 102)
				{
					markDocumentsStatus(1000, MyApplication.ClientStatus.ExportedToCenter);
				}
				// отметить все накладные как созданные на КПК (за 1000 дней)
				else if (code == 103)
				{
					markDocumentsStatus(1000, MyApplication.ClientStatus.CreatedOnPDA);
				}
				else if (code == 201)
				{
					// Code 201: runs updateIdentities for every document type.
					for (Document.DocumentType docType : Document.allTypes())
					{
						Document.updateIdentities(docType);
					}
				}
				else if (code == 202)
				{
					// Code 202: removes tracker rows dated from the current moment onward, as
					// formatted by nowSqlFormatted(true).
					TrackingDatabase.executeSql("DELETE FROM trackers WHERE date >= '" + AppUtils.nowSqlFormatted(true) + "'");
				}
				else if (code == 901)
				{
					// Code 901 calls a method whose body is empty, so it does nothing.
					onServiceCode901();
				}
				else if (code == 902)
				{
					// Code 902 starts TrackerSync's crash upload.
					TrackerSync.startCrashUpload();
				}
				else if (code == 999)
				{
					// Code 999 sets the exchange and picture servers in memory and in the fields;
					// they are persisted by the next saveSettings, for example in onPause.
					AppSettings.ExchangeSettings.serverHttp = "https://server.example/at";
					AppSettings.ExchangeSettings.picturesServer = "https://server.example/at/pictures";
					((TextView) findViewById(R.id.txtServerNameHTTP)).setText(AppSettings.ExchangeSettings.serverHttp);
					((TextView) findViewById(R.id.txtServerPictures)).setText(AppSettings.ExchangeSettings.picturesServer);
				}
				else if (code == 1001)
				{
					// Code 1001 throws a division by zero and catches it, then logs it and shows
					// the exception text, without ending the app.
					try
					{
						int code1 = 1 / 0;
					}
					catch (Exception e)
					{
						AppUtils.logError(e.toString(), "44c4c3e4-c762-11eb-b8bc-0242ac130003");
						AppUtils.showLongInfoToast(e.toString(), true);
					}
				}
				else if (code == 1002)
				{
					// намеренный сбой приложения
					int code2 = 1 / 0;
				}
				else if (code == 1010)
				{
					// Code 1010 clears the whole default preferences file for this package; the
					// in-memory AppSettings values stay as they are until they are reloaded.
					SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
					SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
					sharedPreferencesEditor.clear();
					sharedPreferencesEditor.apply();
					AppUtils.showLongInfoToast("Done!", false);
				}
                else if (code == 1020)
                {
                    PrefsActivity activity = this;
                    // Code 1020 looks up the external IP on the thread pool, since the request
                    // blocks.
                    MyApplication.getThreadPool().submit(() -> { activity.requestExternalIp(); });
                }
				else if (code == 1030)
				{
					// Codes 1030 and 1031 upload a database file from the app's database
					// directory: the current database, or the one named "at.db".
					uploadFile(getDatabasePath(Database.databaseName).toString());
				}
				else if (code == 1031)
				{
					uploadFile(getDatabasePath("at.db").toString());
				}
				else if (code == 1040)
				{
					// Code 1040 takes the parent of the files directory and builds the path of the
					// shared_prefs XML file under it.
					String appDir = MyApplication.getInstance().getFilesDir().toString();
					String prefsDir = appDir.substring(0, appDir.lastIndexOf("/"));
					String prefsFile = prefsDir + "/shared_prefs/ua.calvemex.at_preferences.xml";
					uploadFile(prefsFile);
				}
				else if (code == 2001)
				{
					// Code 2001 opens the system list of battery-optimisation exemptions.
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
					this.startActivity(intent);
				}
				else if (code == 2002)
				{
					// Code 2002 only sets the "ExportPreferences" flag; nothing in this class
					// reads it.
					AppSettings.putBoolean2("ExportPreferences", true);
				}
				else
				{
					AppUtils.showWarning(getString(R.string.IncorrectServiceCode), true);
				}
				break;
			}
			case R.id.btnTestPrint:
			{
				printTestLabel();
				break;
			}
			case R.id.btnShowMainButtons:
			{
				findViewById(R.id.btnShowMainButtons).setVisibility(View.GONE);
				findViewById(R.id.llShowMainButtons).setVisibility(View.VISIBLE);
				break;
			}
			case R.id.tvEmailSale:
			{
			    AppUtils.openUri(this, Uri.parse("mailto:" + getString(R.string._email_sale)), 0);
			    break;
            }
			case R.id.tvEmailSupport:
			{
			    AppUtils.openUri(this, Uri.parse("mailto:" + getString(R.string._email_support)), 0);
			    break;
            }
			case R.id.btnHelp:
			{
				AppUtils.openHelp(this, "", getHelpPage());
				break;
			}
			case R.id.btnInstallProgramForPrinting:
			{
				AppUtils.openUri(this, Uri.parse("https://play.google.com/store/search?q=printing&c=apps"), 0);
				break;
			}
			case R.id.btnPicturesInfo:
			{
				refreshPicturesInfo();
				break;
			}
			case R.id.btnLocationAccuracyPower:
			{
				Intent intent = new Intent(this, LocationAccuracyPowerActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.chkHighlightSaledProducts:
			case R.id.chkShowFastImages:
			case R.id.chkGpsTrackerOn:
			{
				updateViewStates();
				break;
			}
            case R.id.chkBackgroundGpsTracker:
            {
                // The question is asked only when the box is being ticked and background location
                // is not yet granted; onYes and onNo receive the answer under the same tag.
                if (((CheckBox) findViewById(R.id.chkBackgroundGpsTracker)).isChecked() && !GPSTracker.hasBackgroundLocation())
                    OkCancelDialogFragment.newInstance("", getString(R.string.Question_EnableBackgroundGeolocation), "allow_backgroud_geolocation").show(getSupportFragmentManager(), "allow_backgroud_geolocation_dialog");
                break;
            }
			case R.id.chkIndividualSettingsExchange:
			{
				// The checkbox already shows its new state here. Saving with the opposite value
				// stores the fields under the scope that was active before the click; the new
				// scope is then stored, its settings loaded and the widgets refilled. For example,
				// ticking it saves the current values as shared ones and then loads this
				// database's own values.
				boolean flag = ((CheckBox) findViewById(R.id.chkIndividualSettingsExchange)).isChecked();
				saveExchangeSettings(!flag);
				AppSettings.ExchangeSettings.useIndividualSettings = flag;
				AppSettings.putBoolean2("IndividualSettingsExchange", flag);
				AppSettings.ExchangeSettings.load();
				loadSettingsToViews();
				break;
			}
			case R.id.btnDefaultPeriod:
			{
				ImportListDialog.newInstance(periodLabels, getString(R.string.DefaultPeriod), "default_period").show(getSupportFragmentManager(), "default_period_dialog");
				break;
			}
			case R.id.btnCheckHttpConnect:
			{
				// Hides the keyboard so the result toast or popup is not covered.
				AppUtils.toggleKeyboard(this, findViewById(R.id.txtServerNameHTTP), false);
				checkHttpConnection();
				break;
			}
			case R.id.btnCheckTrackerServer:
			{
				checkTrackerServer();
				break;
			}
			case R.id.btnAutoExchange:
			{
				ImportListDialog.newInstance(autoExchangeLabels, getString(R.string.AutoExchange), "autoexchange").show(getSupportFragmentManager(), "autoexchange_dialog");
				break;
			}
			case R.id.btnChooseBluetoothPrinterCodepage:
			{
				LinkedHashMap<String, String> items = new LinkedHashMap<>();
				items.put("CP866", "CP866");
				items.put("UTF-8", "UTF-8");
				items.put("windows-1251", "windows-1251");
				items.put("windows-1252", "windows-1252");
				ImportListDialog.newInstance(items, getString(R.string.ChooseBluetoothPrinterCodepage), "codepages").show(getSupportFragmentManager(), "codepages_dialog");
				break;
			}
			case R.id.btnChooseBluetoothPrinter:
			{
                // Both Bluetooth permissions must be granted before the paired-device list is
                // read; if either is missing, they are requested and the handler returns without
                // showing the list.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(this, new String[]{
                                    Manifest.permission.BLUETOOTH_SCAN,
                                    Manifest.permission.BLUETOOTH_CONNECT},
                            0);
                    return;
                }

                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // A device without Bluetooth gets no reaction; a disabled adapter prompts the user
                // to turn it on instead of listing devices.
                if (bluetoothAdapter == null)
                    break;
                if (!bluetoothAdapter.isEnabled())
                {
                    startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                    break;
                }
                Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
                LinkedHashMap<String, String> items = new LinkedHashMap<>();
                // Keyed by device name, so two paired devices with the same name appear once, and
                // the name is what is stored as the chosen printer.
                for (BluetoothDevice device : devices)
                    items.put(device.getName(), device.getName());
                ImportListDialog.newInstance(items, getString(R.string.ChooseBluetoothPrinter), "printers").show(getSupportFragmentManager(), "printers_dialog");
                break;
			}
			case R.id.btnOpenPermissionFineLocation:
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permissionRequestCode);
				break;
			}
			case R.id.btnChooseFR:
			{
                LinkedHashMap<String, String> items = new LinkedHashMap<>();
                // The empty key stands for "not used", which updateViewStates shows as the
                // not-used label.
                items.put("", getString(R.string.Fr_Not_Used));
				items.put("checkbox", "Checkbox");
				items.put("vchasno", getString(R.string.fr_vchasno));
                ImportListDialog.newInstance(items, getString(R.string.Prro), "fr").show(getSupportFragmentManager(), "fr_dialog");
				break;
			}
			case R.id.btnNavigationInfo:
			{
				// Without location permission the user is first offered the app's system settings
				// page; otherwise the diagnostic screen opens.
				if (!GPSTracker.hasLocationPermission())
					OkCancelDialogFragment.newInstance("", getString(R.string.Question_OpenApplicationDetailsSettings), "open_application_details_settings").show(getSupportFragmentManager(), "open_application_details_settings_dialog");
				else
					startActivity(new Intent(this, GpsDiagnosticActivity.class));
				break;
			}
            case R.id.btnFrShiftInfo:
            {
                startActivity(new Intent(this, FrServiceActivity.class));
                break;
            }
		}
	}

	/**
	 * Sets the resolution to 203 dpi before sending the test label.
	 */
	void printTestLabel()
	{
		BluetoothPrinter.setDpi(203);
		BluetoothPrinter.printTestLabel(this);
	}

	public void onServiceCode901()
	{

	}

	// Выгружает файл на сервер
	private void uploadFile(String fullFileName)
	{
		// Shows progress, locks the orientation and runs PictureDownloadTask on a new thread. The
		// one-element array lets the task write a result back, and the no-argument Handler is
		// bound to this (main) thread's looper, so posts from the task run on the UI thread.
		ProgressDialogFragment.showProgress(this, "Upload file");
		String [] Result = {""};
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED); // Блокируем ориентацию экрана
		Handler handler = new Handler();
		Runnable runnable = new PictureDownloadTask(this, fullFileName, Result, handler);
		Thread thread = new Thread(runnable);
		thread.start();

	}

    public void markDocumentsStatus(int period, MyApplication.ClientStatus status)
    {
        // period * 86400 is computed in int before the multiply by 1000L, so it stays exact up to
        // about 24,855 days; 30 days gives 2,592,000,000 ms before now.
        String sqlTime  = AppUtils.formatTimestamp(System.currentTimeMillis() - period * 86400 * 1000L, true);
        for (Document.DocumentType docType : Document.allTypes())
        {
            // Every document type's table gets the status and loses protection for rows on or
            // after the cutoff date.
            String sql = "UPDATE `" + docType.getTableName() + "` SET status = " + AppUtils.exportStatusToInt(status) + ", is_protected=0 WHERE date >= '" + sqlTime + "'";
            Database.executeSql(sql);
        }
        AppUtils.showLongInfoToast("Done!", false);
    }

	/**
	 * Starts the picture download. The exchange fields are saved first so that the typed server
	 * and key are used, and both checks run before the orientation is locked so their early
	 * returns leave nothing locked.
	 */
	public void downloadPictures(boolean overwrite)
	{
		saveExchangeSettings(((CheckBox) findViewById(R.id.chkIndividualSettingsExchange)).isChecked());
		if (AppSettings.ExchangeSettings.picturesServer.isEmpty())
		{
			AppUtils.showWarning(getString(R.string.NoImageServerSpecified), true);
			return;
		}
		if (!AppUtils.isNetworkAvailable())
		{
			AppUtils.showWarning(getString(R.string.CheckInternetConnect), false);
			return;
		}
        View view = findViewById(R.id.MainPrefsLayot);
        // The orientation is locked here and restored in onDownloadFinished. Every path that locks
        // it must reach that call, or the screen stays locked.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED); // Блокируем ориентацию экрана
        if (view != null)
            view.setKeepScreenOn(true);
        // The progress dialog is also the cancel signal that downloadMissingPictures checks before
        // each file.
        ProgressDialogFragment.showProgress(this, getString(R.string.SearchMissingImages));

		PrefsActivity activity = this;
		MyApplication.getThreadPool().submit(() ->
		{
			activity.downloadMissingPictures(overwrite, view);
		});
	}

	/**
	 * Runs on the thread pool. It decides which remote pictures to fetch, downloads them one at a
	 * time and then reports back on the main looper. Every way out of the try block, including the
	 * early return and any exception, passes through finally, so onDownloadFinished always runs
	 * and unlocks the orientation.
	 */
	private void downloadMissingPictures(boolean overwrite, View view)
	{
		String errorMessage = "";

		try
		{
			// Сначала проверим, доступен ли веб-сервер вообще
			if (!HttpRequest.ping(AppSettings.ExchangeSettings.picturesServer))
			{
				errorMessage = getString(R.string.NotConnectHttp) + " " + AppSettings.ExchangeSettings.picturesServer + ".\n" + getString(R.string.CheckInternetConnect);
				return;
			}

			// Local names come from the images directory and are compared as strings with the
			// server's names.
			ArrayList<String> picturesOnSD = AppHelper.collectPictureFiles(AppHelper.getImagesDir(), new ArrayList<>());

			List<String> picturesOnHttpServer = (List<String>) TrackerSync.getFileList("", false).first;

			List<String> files = new ArrayList<>();
			// Overwrite takes every name the server lists; otherwise only names absent locally are
			// kept, for example server {a, b, c} and local {b} give {a, c}.
			if (overwrite)
				files = new ArrayList<>(picturesOnHttpServer);
			else
			{
				Set<String> picturesOnSDSet = new HashSet<>(picturesOnSD);
				for (String s : picturesOnHttpServer)
				{
					if (!picturesOnSDSet.contains(s))
						files.add(s);
				}
			}

			AppUtils.ParsedUrl parsed = new AppUtils.ParsedUrl(AppSettings.ExchangeSettings.picturesServer, "index.php");
			// A one-element array because the counter is changed inside the loop; each step builds
			// the final message value the lambda captures.
			final int[] downloaded = {0};
			int total = files.size();
			String picturesDirectory = AppHelper.getImagesDir();

			for (String name : files)
			{
				// Cancelling the dialog stops before the next file; the file in progress is not
				// interrupted.
				if (ProgressDialogFragment.isCancelled())
					break;

				// The counter is raised before the file is fetched, so with three files the first
				// message reads "1 / 3".
				String finalMsg = getString(R.string.Progress_DownloadPictures) + "\n" + (++downloaded[0]) + " / " + total;
				PrefsActivity activity = this;
				runOnUiThread(() -> {
					activity.showPictureProgress(finalMsg);
				});

				// слишком длинная ссылка - загрузка прекращается
				if (((parsed.url + "?view=" + name + "&KEY=" + AppSettings.ExchangeSettings.picturesSecretKey).length()) > 300)
					break;

				HashMap<String, String> query = new HashMap<>();
				query.put("view", name);
				query.put("KEY", AppSettings.ExchangeSettings.picturesSecretKey);

				HttpRequest.RequestOptions options = new HttpRequest.RequestOptions(parsed.url, "GET");
				options.query = query;

				// Names that would resolve outside the images directory are skipped. If
				// isInsideDirectory throws, the outer catch ends the whole download.
				File target = new File(picturesDirectory, name);
				if (!isInsideDirectory(new File(picturesDirectory), target))
					continue;
				// The first failed download ends the loop; files already fetched are kept.
				HttpRequest.HttpResult requestResult = HttpRequest.downloadTo(options, target);
				if (!requestResult.success)
					break;

				int contentLength = 0;
				// The body is expected to hold the content length; if it does not parse, the
				// length stays 0 and passes the size check.
				try {contentLength = Integer.parseInt(requestResult.body);} catch (Exception ignored) {}

				// Удаляем ошибочно загруженный файл, если он был слишком большим или недоступным
				if (!(contentLength <= 2*1024*1024 && AppHelper.isSmallImage(target.getAbsolutePath())))
					target.delete();
			}
		}
		catch (Exception ignored) {}
		finally
		{
			// The picture list is reloaded even after an error, so files already downloaded
			// appear.
			Database.reloadPictures();
			PrefsActivity activity = this;
			String finalError = errorMessage;
			new Handler(Looper.getMainLooper()).post(() -> {
				activity.onDownloadFinished(view, finalError);
			});
		}
	}

	/**
	 * Compares canonical paths, so ".." parts and symbolic links are resolved before the check.
	 * The separator is added to the base so that a sibling such as "images2/x" does not count as
	 * inside "images".
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException
	{
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	private void showPictureProgress(String message)
	{
		// Called on the UI thread through runOnUiThread from the download loop.
		ProgressDialogFragment.updateProgress(this, message);
	}

	/**
	 * Always reached from the download's finally block. It undoes what downloadPictures set: the
	 * progress dialog, the locked orientation and keep-screen-on. Hiding is skipped while the
	 * activity is finishing.
	 */
	private void onDownloadFinished(View view, String errorMessage)
	{
		if (!isFinishing ())
			ProgressDialogFragment.hideProgress(this);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER); // Разблокируем ориентацию экрана
		if (view != null)
			view.setKeepScreenOn(false);
		if (!errorMessage.isEmpty())
			AppUtils.showPopup(this, "", errorMessage, null);
	}
	
	/**
	 * Any tab not listed, FR included, gives an empty page name.
	 */
	private String getHelpPage()
	{
		switch (currentTab)
		{
			case APPEARANCE: return "appearance";
			case DATA_SOURCE: return "source";
			case GPS: return "gps";
			case EQUIPMENT: return "scanner";
			case ABOUT: return "about";
		}
		return "";
	}
	
	/**
	 * Writes every widget to the default preferences file and saves the default price type and
	 * store to the database. Most in-memory AppSettings fields are not changed, which is why
	 * callers follow it with AppSettings.loadAllSettings.
	 */
	private void saveSettings()
	{
		// A stored price type that no longer exists in the directory is replaced by the database's
		// default one before it is saved.
		if (!AppSettings.defaultPriceType.isEmpty() && Database.lookupValue(DirectoryState.DirectoryType.PRICE_TYPES, AppSettings.defaultPriceType).isEmpty()) {
			AppSettings.defaultPriceType = Database.getDefaultPriceTypeUuid();
		}
		
		SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
		SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();

        CheckBox chk = findViewById(R.id.chkShowCodeDirectory);
		sharedPreferencesEditor.putBoolean("ShowCode", chk.isChecked());
		chk = findViewById(R.id.chkShowDocumentNumber);
		sharedPreferencesEditor.putBoolean("ShowDocumentNumber", chk.isChecked());
		chk = findViewById(R.id.chkShowArticle);
		sharedPreferencesEditor.putBoolean("ShowArticle", chk.isChecked());
		chk = findViewById(R.id.chkShowPrice);
		sharedPreferencesEditor.putBoolean("ShowPrice", chk.isChecked());
		chk = findViewById(R.id.chkShowPriceGroup);
		sharedPreferencesEditor.putBoolean("ShowPriceGroup", chk.isChecked());
		chk = findViewById(R.id.chkShowDept);
		sharedPreferencesEditor.putBoolean("ShowDept", chk.isChecked());
		chk = findViewById(R.id.chkShowCompany);
		sharedPreferencesEditor.putBoolean("ShowCompany", chk.isChecked());
		chk = findViewById(R.id.chkShowDeliveryAddress);
		sharedPreferencesEditor.putBoolean("ShowDeliveryAddress", chk.isChecked());
		chk = findViewById(R.id.chkShowShippingDate);
		sharedPreferencesEditor.putBoolean("ShowShippingDate", chk.isChecked());
		chk = findViewById(R.id.chkShowDocumentTotalWhenSelectingGoods);
		sharedPreferencesEditor.putBoolean("ShowDocumentTotalWhenSelectingGoods", chk.isChecked());
		chk = findViewById(R.id.chkUseTableBoxes);
		sharedPreferencesEditor.putBoolean("UseTableBoxes", chk.isChecked());
		chk = findViewById(R.id.chkUseShippingDate);
		sharedPreferencesEditor.putBoolean("UseShippingDate", chk.isChecked());
		chk = findViewById(R.id.chkButtonBack);
		sharedPreferencesEditor.putBoolean("PressBackInDirectory", chk.isChecked());
		chk = findViewById(R.id.chkScrollDownInListDocs);
		sharedPreferencesEditor.putBoolean("ScrollDownInListDocs", chk.isChecked());
		chk = findViewById(R.id.chkShowHints);
		sharedPreferencesEditor.putBoolean("ShowHints", chk.isChecked());
		chk = findViewById(R.id.chkWrapDirectoryNames);
		sharedPreferencesEditor.putBoolean("WrapDirectoryNames", chk.isChecked());
		chk = findViewById(R.id.chkQuickSearchFromBeginningOfName);
		sharedPreferencesEditor.putBoolean("QuickSearchFromBeginningOfName", chk.isChecked());
		chk = findViewById(R.id.chkPriceWithoutFactor);
		sharedPreferencesEditor.putBoolean("PriceWithoutFactor", chk.isChecked());
		chk = findViewById(R.id.chkShowSelectDocumentBase);
		sharedPreferencesEditor.putBoolean("ShowSelectDocumentBase", chk.isChecked());
		chk = findViewById(R.id.chkMergeDocumentLines);
		sharedPreferencesEditor.putBoolean("MergeDocumentLines", chk.isChecked());
		// A null default period is stored as an empty string.
		sharedPreferencesEditor.putString("DefaultPeriod", AppSettings.defaultPeriod == null ? "" : AppSettings.defaultPeriod.name());
		chk = findViewById(R.id.chkHighlightSaledProducts);
		sharedPreferencesEditor.putBoolean("HighlightSaledProducts", chk.isChecked());
		chk = findViewById(R.id.chkShowFastImages);
		sharedPreferencesEditor.putBoolean("ShowFastImages", chk.isChecked());
		AppSettings.saveSettingToDb("DefaultPriceType", AppSettings.defaultPriceType);
		AppSettings.saveSettingToDb("DefaultStore", AppSettings.defaultStore);

		EditText edit = findViewById(R.id.edCountDaysHighlightSaledProducts);
		// Text that does not parse is stored as 7 days.
		sharedPreferencesEditor.putInt("CountDaysHighlightSaledProducts", AppUtils.parseIntOr(edit.getText().toString(), 7));

		edit = findViewById(R.id.edPreviewImageSize);
		// Unparsable text becomes 100 and is then clamped to 100–900; "50" is saved as 100 and
		// "1200" as 900.
		AppSettings.previewImageSize = AppUtils.parseIntOr(edit.getText().toString(), 100);
		AppSettings.previewImageSize = AppUtils.clampValue(AppSettings.previewImageSize, 100, 900);
		sharedPreferencesEditor.putInt("PreviewImageSize", AppSettings.previewImageSize);

		// Exchange settings go through their own save, in the scope chosen by the checkbox.
		saveExchangeSettings(((CheckBox) findViewById(R.id.chkIndividualSettingsExchange)).isChecked());
		// Without the GPS feature these keys are not written, so the stored values stay as they
		// were.
		if (AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.GPS))
		{
			sharedPreferencesEditor.putBoolean("OfferStartingGPS", ((CheckBox) findViewById(R.id.chkOfferStartingGps)).isChecked());
			sharedPreferencesEditor.putBoolean("GPSTrackerOn", ((CheckBox) findViewById(R.id.chkGpsTrackerOn)).isChecked());
			// The tracker URL is normalised before storing.
			sharedPreferencesEditor.putString("GPSTracker_HTTP", AppUtils.normalizeUrl(((TextView) findViewById(R.id.txtGpsTrackerHttp)).getText().toString(), true));
			sharedPreferencesEditor.putString("GpsTrackerSecretKey", ((TextView) findViewById(R.id.txtGpsTrackerSecretKey)).getText().toString());
			sharedPreferencesEditor.putBoolean("NotBlockMap", ((CheckBox) findViewById(R.id.chkNotBlockMap)).isChecked());
			sharedPreferencesEditor.putBoolean("UseAlternativeNavProgramFindClient", ((CheckBox) findViewById(R.id.chkUseAlternativeNavProgramFindClient)).isChecked());
			sharedPreferencesEditor.putBoolean("RefreshRoute", ((CheckBox) findViewById(R.id.chkRefreshRoute)).isChecked());
			sharedPreferencesEditor.putBoolean("ConfirmClosingMap", ((CheckBox) findViewById(R.id.chkConfirmClosingMap)).isChecked());
			sharedPreferencesEditor.putBoolean("BackgroundGpsTracker", ((CheckBox) findViewById(R.id.chkBackgroundGpsTracker)).isChecked());
		}

		// Radio groups are saved by the tag of the checked button, the same tags
		// loadSettingsToViews checks by.
		sharedPreferencesEditor.putString("ScannerType", AppUtils.getCheckedTag(findViewById(R.id.rgTypeScaner)));
		sharedPreferencesEditor.putString("PrintCodeArticle", AppUtils.getCheckedTag(findViewById(R.id.rgPrintCodeArticle)));
		sharedPreferencesEditor.putString("EmailFileFormat", AppUtils.getCheckedTag(findViewById(R.id.rgEmailFileFormat)));
		sharedPreferencesEditor.putBoolean("DisplayDialogWhenScanningProductInDocument", ((CheckBox) findViewById(R.id.chkDisplayDialogWhenScanningProductInDocument)).isChecked());

		EditText et = findViewById(R.id.txtCheckHeader);
		sharedPreferencesEditor.putString("CheckHeader", et.getText().toString());
		et = findViewById(R.id.txtCheckBottom);
		sharedPreferencesEditor.putString("CheckBottom", et.getText().toString());
		sharedPreferencesEditor.putString("fr_checkbox_license_key", ((TextView) findViewById(R.id.txtFrCheckboxLicenseKey)).getText().toString());
		sharedPreferencesEditor.putString("fr_checkbox_cashier_pincode", ((TextView) findViewById(R.id.txtFrCheckboxCashierPincode)).getText().toString());
		// Tax fields that do not parse are stored as 0.
		sharedPreferencesEditor.putInt("fr_checkbox_tax", AppUtils.parseIntOr(((TextView) findViewById(R.id.txtFrCheckboxTax)).getText().toString(), 0));
		sharedPreferencesEditor.putString("fr_vchasno_token", ((TextView) findViewById(R.id.txtFrVchasnoToken)).getText().toString());
		sharedPreferencesEditor.putInt("fr_vchasno_tax", AppUtils.parseIntOr(((TextView) findViewById(R.id.txtFrVchasnoTax)).getText().toString(), 0));

		// Справочники и документы
		chk = findViewById(R.id.chkShowDirProducts);
		sharedPreferencesEditor.putBoolean("ShowDirProducts", chk.isChecked());
		chk = findViewById(R.id.chkShowDirPartners);
		sharedPreferencesEditor.putBoolean("ShowDirPartners", chk.isChecked());
		chk = findViewById(R.id.chkShowDirClients);
		sharedPreferencesEditor.putBoolean("ShowDirClients", chk.isChecked());
		chk = findViewById(R.id.chkShowDocOrders);
		// Visibility keys are "ShowDoc" plus the document type's enum name.
		sharedPreferencesEditor.putBoolean("ShowDoc" + Document.DocumentType.ORDER.name(), chk.isChecked());
		chk = findViewById(R.id.chkShowDocSales);
		sharedPreferencesEditor.putBoolean("ShowDoc" + Document.DocumentType.SALE.name(), chk.isChecked());
		chk = findViewById(R.id.chkShowDocSaleReturns);
		sharedPreferencesEditor.putBoolean("ShowDoc" + Document.DocumentType.SALE_RETURN.name(), chk.isChecked());
		chk = findViewById(R.id.chkShowDocPayments);
		sharedPreferencesEditor.putBoolean("ShowDoc" + Document.DocumentType.CASH.name(), chk.isChecked());
		chk = findViewById(R.id.chkShowDocPaymentReturns);
		sharedPreferencesEditor.putBoolean("ShowDoc" + Document.DocumentType.CASH_MINUS.name(), chk.isChecked());
		chk = findViewById(R.id.chkShowDocPurchaseOrder);
		sharedPreferencesEditor.putBoolean("ShowDoc" + Document.DocumentType.PURCHASE_ORDER.name(), chk.isChecked());
		chk = findViewById(R.id.chkShowDocPurchase);
		sharedPreferencesEditor.putBoolean("ShowDoc" + Document.DocumentType.PURCHASE.name(), chk.isChecked());
		chk = findViewById(R.id.chkShowDocPurchaseReturn);
		sharedPreferencesEditor.putBoolean("ShowDoc" + Document.DocumentType.PURCHASE_RETURN.name(), chk.isChecked());
		chk = findViewById(R.id.chkShowDocPosting);
		sharedPreferencesEditor.putBoolean("ShowDoc" + Document.DocumentType.POSTING.name(), chk.isChecked());
		chk = findViewById(R.id.chkShowDocTransfer);
		sharedPreferencesEditor.putBoolean("ShowDoc" + Document.DocumentType.TRANSFER.name(), chk.isChecked());
		chk = findViewById(R.id.chkShowDocInventory);
		sharedPreferencesEditor.putBoolean("ShowDoc" + Document.DocumentType.REVISION.name(), chk.isChecked());
		chk = findViewById(R.id.chkShowDocChecks);
		sharedPreferencesEditor.putBoolean("ShowDoc" + Document.DocumentType.CHECK.name(), chk.isChecked());
		chk = findViewById(R.id.chkShowDocVisitPlans);
		sharedPreferencesEditor.putBoolean("ShowDoc" + Document.DocumentType.VISIT_PLAN.name(), chk.isChecked());

		chk = findViewById(R.id.chkShowReports);
		sharedPreferencesEditor.putBoolean("ShowReports", chk.isChecked());
		chk = findViewById(R.id.chkShowMap);
		sharedPreferencesEditor.putBoolean("ShowMap", chk.isChecked());
		chk = findViewById(R.id.chkShowDatabases);
		sharedPreferencesEditor.putBoolean("ShowDatabases", chk.isChecked());
		chk = findViewById(R.id.chkShowHelp);
		sharedPreferencesEditor.putBoolean("ShowHelp", chk.isChecked());
		chk = findViewById(R.id.chkShowFr);
		sharedPreferencesEditor.putBoolean("ShowFr", chk.isChecked());

		// apply writes to disk asynchronously but updates the in-memory preferences at once, so an
		// immediate loadAllSettings sees the new values.
		sharedPreferencesEditor.apply();
	}

	// Если useIndividual == true, значит что эти настройки будут для текущей базы только.
	private void saveExchangeSettings(boolean useIndividual)
	{
		// Sets the scope before calling save, so the values are stored for the current database
		// only or as shared values.
		AppSettings.ExchangeSettings.useIndividualSettings = useIndividual;
		// The data source is parsed from the tag of the checked radio button.
		AppSettings.ExchangeSettings.dataSource = AppSettings.parseDataSource(AppUtils.getCheckedTag(findViewById(R.id.rgDataSource)));
		AppSettings.ExchangeSettings.setHttpServer(((TextView) findViewById(R.id.txtServerNameHTTP)).getText().toString());
		AppSettings.ExchangeSettings.setFtpServer(((TextView) findViewById(R.id.txtServerNameFTP)).getText().toString());
		// User name and picture key are trimmed; the FTP password is stored exactly as typed.
		AppSettings.ExchangeSettings.ftpUser = ((TextView) findViewById(R.id.txtUserNameFTP)).getText().toString().trim();
		AppSettings.ExchangeSettings.ftpPassword = ((TextView) findViewById(R.id.UserPasswordFTP)).getText().toString();
		AppSettings.ExchangeSettings.setPicturesServer(((TextView) findViewById(R.id.txtServerPictures)).getText().toString());
		AppSettings.ExchangeSettings.picturesSecretKey = ((TextView) findViewById(R.id.txtServerPicturesSecretKey)).getText().toString().trim();
		AppSettings.ExchangeSettings.getPicturesFromHttp = ((CheckBox) findViewById(R.id.chkGetPicturesFromHttp)).isChecked();
		AppSettings.ExchangeSettings.save();
	}

	// Проверка соединения c http-сервером
	private void checkHttpConnection()
	{
		// Settings are saved and reloaded before the URL is built, so the check uses what is now
		// typed in the fields.
		if (!AppUtils.isNetworkAvailable())
		{
			AppUtils.showWarning(getString(R.string.CheckInternetConnect), false);
			return;
		}
		saveSettings();
		AppSettings.loadAllSettings();

		// The URL comes from the saved HTTP server together with "exchange.php"; the request
		// itself runs on the thread pool.
		AppUtils.ParsedUrl url = new AppUtils.ParsedUrl(AppSettings.ExchangeSettings.serverHttp, "exchange.php");
		PrefsActivity activity = this;
		MyApplication.getThreadPool().submit(() -> { activity.runHttpCheck(url); });
	}

	/**
	 * Same order as the HTTP check: network test, save, reload, then the request off the main
	 * thread.
	 */
	private void checkTrackerServer()
	{
		if (!AppUtils.isNetworkAvailable())
		{
			AppUtils.showWarning(getString(R.string.CheckInternetConnect), false);
			return;
		}
		saveSettings();
		AppSettings.loadAllSettings();
		PrefsActivity activity = this;
		MyApplication.getThreadPool().submit(() -> { activity.runTrackerCheck(); });
	}

	private void runTrackerCheck()
	{
		String trackerHttpServer = AppSettings.GpsSettings.trackerHttpServer;
		// A server string without ".php" gets "/index.php" added before the query string is
		// appended.
		if (trackerHttpServer.indexOf(".php") == -1)
			trackerHttpServer += "/index.php";
		String url = trackerHttpServer + "?get_info=version&key=" + AppSettings.GpsSettings.trackerSecretKey;

		HttpRequest.RequestOptions options = new HttpRequest.RequestOptions(url, "GET");
		HashMap<String,String> query = new HashMap<>();
		query.put("operation", "checkconnect");
		options.query = query;

		// Blocks on the network, so it runs on the pool; the result is handled on the main looper.
		HttpRequest.HttpResult result = HttpRequest.executeJson(options);
		PrefsActivity activity = this;
		new Handler(Looper.getMainLooper()).post(() -> {
			activity.onTrackerCheckResult(result);
		});
	}

	private void runHttpCheck(AppUtils.ParsedUrl url)
	{
		HttpRequest.RequestOptions options = new HttpRequest.RequestOptions(url.url, "GET");
		HashMap<String,String> query = new HashMap<>();
		query.put("operation", "checkconnect");
		options.query = query;

		HttpRequest.HttpResult result = HttpRequest.executeJson(options);
		PrefsActivity activity = this;
		new Handler(Looper.getMainLooper()).post(() -> {
			activity.onHttpCheckResult(result);
		});
	}

	private void onTrackerCheckResult(HttpRequest.HttpResult result)
	{
		// Success needs both a completed request and a true "status" field in the JSON reply.
		if (result.success && JsonUtils.getBooleanByPath(result.json, "status"))
			AppUtils.showInfoToast(getString(R.string.SuccessfullyCheckHttpConnect), false);
		else // anchored on the tracker check's own button, on the GPS tab (was btnCheckHttpConnect, on another tab)
			AppUtils.showErrorPopup(result, findViewById(R.id.btnCheckTrackerServer));
	}

	private void onHttpCheckResult(HttpRequest.HttpResult result)
	{
		// Same rule as the tracker check: the request must succeed and "status" must be true;
		// otherwise the error popup is anchored on the HTTP check button.
		if (result.success && JsonUtils.getBooleanByPath(result.json, "status"))
            AppUtils.showInfoToast(getString(R.string.SuccessfullyCheckHttpConnect), false);
		else
			AppUtils.showErrorPopup(result, findViewById(R.id.btnCheckHttpConnect));
	}

	// Проверяет доступность сервера обновлений
	private void checkUpdateServer()
	{
		// Blocking ping run on the pool; the answer is posted to the main looper.
		boolean isOnline = HttpRequest.ping(AppUtils.getServiceServerUrl());
		PrefsActivity activity = this;
		new Handler(Looper.getMainLooper()).post(() -> activity.onUpdateServerChecked(isOnline));
	}

	private void onUpdateServerChecked(boolean isOnline)
	{
		// If the server answers, news is requested; otherwise a connection warning is shown.
		if (isOnline)
			AppHelper.requestNews(true, MyApplication.MessageKind.News);
		else
			AppUtils.showWarning(getString(R.string.CheckInternetConnect), false);
	}

	// Запрашивает внешний IP-адрес устройства
	private void requestExternalIp()
	{
		AppUtils.ParsedUrl url = new AppUtils.ParsedUrl("http://api.ipify.org/?format=json", "");
		// Reads the "ip" field from the JSON reply; the popup shows whatever getStringByPath
		// returns.
		String ip = JsonUtils.getStringByPath(HttpRequest.executeJson(new HttpRequest.RequestOptions(url.url, "GET")).json, "ip");
		PrefsActivity activity = this;
		new Handler(Looper.getMainLooper()).post(() -> activity.showExternalIp(ip));
	}

	private void showExternalIp(String ip)
	{
		AppUtils.showPopup(this, "", "IP: " + ip, null);
	}

	@Override
	public void onPause()
	{
		// Every pause saves all widgets and reloads settings, so any screen or system page opened
		// from here sees the current values.
		super.onPause();
        saveSettings();
        AppSettings.loadAllSettings();

        // Трекинг во время работы приложения
        if (AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.GPS))
        {
            if (AppSettings.canUseGpsMap())
                MyApplication.startForegroundTracking();
            else
                stopService(new Intent(getApplicationContext(), GPSTracker.class));
        }
	}

	/**
	 * Saves the exchange fields first so the info request uses the typed server and key, then
	 * queries off the main thread.
	 */
	public void refreshPicturesInfo()
	{
		saveExchangeSettings(((CheckBox) findViewById(R.id.chkIndividualSettingsExchange)).isChecked());
		PrefsActivity activity = this;
		MyApplication.getThreadPool().submit(() -> { activity.loadImageServerInfo(); });
	}

	/**
	 * Runs on the pool. It checks the URL and server, asks for the remote picture count and always
	 * posts showPictureStats from finally, even after an early return or an exception. An
	 * exception leaves the message empty and the count 0.
	 */
	private void loadImageServerInfo()
	{
		String errorMessage = "";
		int pictureCount = 0;
		Database.reloadPictures();

		try
		{
			AppUtils.ParsedUrl uu = new AppUtils.ParsedUrl(AppSettings.ExchangeSettings.picturesServer, "index.php");
			// A server string without a host gives an error message, and no request is sent.
			if (!uu.hasHost())
			{
				errorMessage = uu.url + " is not valid";
				return;
			}

			if (!HttpRequest.ping(AppSettings.ExchangeSettings.picturesServer))
			{
				errorMessage = getString(R.string.NotConnectHttp) + "\n" + AppSettings.ExchangeSettings.picturesServer;
				return;
			}

			HashMap<String, String> form = new HashMap<>();
			form.put("count", "");
			form.put("KEY", AppSettings.ExchangeSettings.picturesSecretKey);

			HttpRequest.RequestOptions options = new HttpRequest.RequestOptions(uu.url, "GET");
			options.tag = "index.php";
			options.query = form;

			HttpRequest.HttpResult result = HttpRequest.executeJson(options);
			if (!result.success)
			{
				errorMessage = result.getMessage();
				return;
			}

			// A reply with "result" true gives the count; false with an "error" field gives the
			// server's text; a reply with no "result" field counts as unreadable JSON.
			if (result.json.has("result"))
			{
				if (JsonUtils.getBooleanByPath(result.json, "result"))
					pictureCount = JsonUtils.getIntByPath(result.json, "count");
				else if (result.json.has("error"))
					errorMessage = MyApplication.getInstance().getString(R.string.AnswerHttpServer) + ":\n" + JsonUtils.getStringByPath(result.json, "error");
			}
			else
				errorMessage = "Error while read JSON";
		}
		catch (Exception ignored) {}
		finally
		{
			PrefsActivity activity = this;
			String finalError = errorMessage;
			int finalPictureCount = pictureCount;
			new Handler(Looper.getMainLooper()).post(() -> { activity.showPictureStats(finalError, finalPictureCount); });
		}
	}

	/**
	 * Counts local files on the UI thread and shows both counts; on any error the remote count is
	 * shown as unknown after a warning.
	 */
	private void showPictureStats(String errorMessage, int pictureCount)
	{
		ArrayList<String> picturesOnSD = AppHelper.collectPictureFiles(AppHelper.getImagesDir(), new ArrayList<>());

		String result = getString(R.string.Label_PicturesOnSd) + " " + picturesOnSD.size() + "\n" + getString(R.string.Label_PicturesOnHttp);
		if (!errorMessage.isEmpty())
		{
			AppUtils.showWarning(errorMessage, false);
			result += " " + getString(R.string.NotKnown);
		}
		else
			result += " " + pictureCount;
		AppUtils.showPopup(this, "", result, null);
	}

	// Перед удалением ключа проверяет доступность сервера
	private void checkOnlineForKeyDelete()
	{
		boolean isOnline = HttpRequest.ping(AppUtils.getServiceServerUrl());
		PrefsActivity activity = this;
		new Handler(Looper.getMainLooper()).post(() -> activity.checkDemo(isOnline));
	}

	/**
	 * Runs on the main looper after the ping; the key is deleted and the licence rechecked only
	 * when the server is reachable.
	 */
	private void checkDemo(boolean isOnline)
	{
		if (isOnline)
		{
			AppSettings.LicenseManager.deleteKey(true);
			AppSettings.LicenseManager.checkLicense(true);
		}
		else AppUtils.showWarning(getString(R.string.CheckInternetConnect), false);
	}

	/**
	 * Filled in onCreate from DateRange names to display labels; the insertion order is the order
	 * in the period dialog.
	 */
	private LinkedHashMap<String, String> periodLabels = new LinkedHashMap<>();
	/**
	 * Finds the label whose key equals the current period's name; if none matches, the button text
	 * stays unchanged.
	 */
	private void updateDefaultPeriodButton()
	{
		for (Map.Entry<String, String> period : periodLabels.entrySet())
		{
			if (period.getKey().toString().equals(AppSettings.defaultPeriod.name()))
			{
				((Button) findViewById(R.id.btnDefaultPeriod)).setText(getString(R.string.DefaultPeriod) + ":\n" + period.getValue());
				break;
			}
		}
	}

	public void updateLicenseInfo()
	{
		((TextView) findViewById(R.id.tvKeyName)).setText("Device ID: " + AppSettings.LicenseManager.getKeyBase());
		// The key text turns red when isNewLicensing returns false; it is never set back to
		// another colour here.
		if (!AppSettings.LicenseManager.isNewLicensing())
			((TextView) findViewById(R.id.tvKeyName)).setTextColor(Color.RED);
		((TextView) findViewById(R.id.tvVersion)).setText(MyApplication.getInstance().getString(R.string.Version_Label) + " " + AppSettings.LicenseManager.getAppTitle());

		addAddonViews();

		// For a trial or subscription the expiry date is shown with its matching label; any other
		// licence type inside this branch gets an empty label before the date.
		if (AppSettings.LicenseManager.isTrialOrSubscription())
		{
			long expiry = AppSettings.LicenseManager.getKeyExpiryMillis();
			String name0 = AppUtils.formatDateMillis(expiry, true);
			String name1 = AppSettings.LicenseManager.licenseType == AppSettings.LicenseManager.LicenseType.TRIAL
                    ? getString(R.string.DateTrialExpires)
                    : AppSettings.LicenseManager.licenseType == AppSettings.LicenseManager.LicenseType.SUBSCRIPTION
                    ? getString(R.string.DateSubscriptionExpires)
                    : "";
			findViewById(R.id.tvTrialVersion).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.tvTrialVersion)).setText(name1 + " " + name0);
		}
		else
			findViewById(R.id.tvTrialVersion).setVisibility(View.GONE);
	}

	/**
	 * Fills the price-type spinner and selects the stored default. The stored value changes only
	 * through a user choice, which is then saved by saveSettings.
	 */
	private void setupPriceTypeSpinner()
	{
		Spinner spinnerPriceTypes = findViewById(R.id.spDefaultPriceTypes);

		AppUtils.fillDirectorySpinner(spinnerPriceTypes, DirectoryState.DirectoryType.PRICE_TYPES, "", true, "name");
		spinnerPriceTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			// Android reports an onItemSelected for the initial selection; the flag skips that
			// first call so setting up does not overwrite the stored default.
			final boolean[] firstSelection = {true};

			@Override
			public void onItemSelected(AdapterView<?> p, View v, int pos, long id)
			{
				// The hint is set again on every callback, the first one included.
				AppUtils.setSpinnerHint(spinnerPriceTypes, getString(R.string.DefaultPriceType));

				if (firstSelection[0])
				{
					firstSelection[0] = false;
					return;
				}

				AppSettings.defaultPriceType = Database.getUuidById(id, DirectoryState.DirectoryType.PRICE_TYPES);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) { }
		});
		// Selects the stored default after the listener is attached.
		AppUtils.selectSpinnerItem(spinnerPriceTypes, AppSettings.defaultPriceType);
	}

	/**
	 * Same pattern as the price-type spinner; without the STORES feature the spinner is left empty
	 * and its row hidden by onCreate.
	 */
	private void setupStoreSpinner()
	{
		if (!AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.STORES))
			return;

		Spinner spinnerStores = findViewById(R.id.spDefaultStore);

		AppUtils.fillDirectorySpinner(spinnerStores, DirectoryState.DirectoryType.STORES, "", true, "name");
		spinnerStores.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			final boolean[] firstSelection = {true};

			@Override
			public void onItemSelected(AdapterView<?> p, View v, int pos, long id)
			{
				AppUtils.setSpinnerHint(spinnerStores, getString(R.string.DefaultStore));

				if (firstSelection[0])
				{
					firstSelection[0] = false;
					return;
				}

				AppSettings.defaultStore = Database.getUuidById(id, DirectoryState.DirectoryType.STORES);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) { }
		});
		AppUtils.selectSpinnerItem(spinnerStores, AppSettings.defaultStore);
	}

	/**
	 * Rebuilds the list of licensed add-ons: existing rows are removed first, so repeated calls do
	 * not duplicate them, and nothing is listed for demo or pro licences.
	 */
	private void addAddonViews()
	{
		LinearLayout llAddons = findViewById(R.id.llAddons);
		AppUtils.removeViewsFrom(llAddons, 0);

		if (AppSettings.LicenseManager.isDemo() || AppSettings.LicenseManager.pro)
			return;

		int count = 0;
		for (AppSettings.Feature feature : AppSettings.Feature.values())
		{
			if (!AppSettings.LicenseManager.isFeatureEnabled(feature))
				continue;
			count++;

			// The bold header is added once, just before the first enabled feature.
			if (count == 1)
			{
                TextView label = new TextView(this);
                label.setText(getString(R.string.Addons) + ":");
                label.setTypeface(null, Typeface.BOLD);
				llAddons.addView(label);
			}

            // Features without a matching branch keep an empty name and appear as a bare "- ".
            String name = "";
            if (feature == AppSettings.Feature.PICTURES)
                name = getString(R.string.AddonPictures);
            else if (feature == AppSettings.Feature.DESCRIPTIONS)
                name = getString(R.string.AddonDescriptions);
            else if (feature == AppSettings.Feature.SCANCODES)
                name = getString(R.string.AddonScancodes);
            else if (feature == AppSettings.Feature.GPS)
                name = getString(R.string.AddonGPS);
            else if (feature == AppSettings.Feature.MULTI_SETTINGS_DB)
                name = getString(R.string.AddonMultiSettingsDb);
            else if (feature == AppSettings.Feature.STORES)
                name = getString(R.string.AddonStores);
            else if (feature == AppSettings.Feature.PRINTER)
                name = getString(R.string.AddonPrinter);

			TextView field = new TextView(this);
			field.setText("- " + name);
			llAddons.addView(field);
		}
	}

    /**
     * Tap counter and time of the last tap for the five-tap service mode in btnClick.
     */
    private int imageTapCount = 0;
    private long lastImageTapTime = 0;

    private void onDataSourceChanged(RadioGroup group, int checkedId)
    {
        // Only the view states are redrawn; the new source is saved with the other exchange
        // settings.
        updateViewStates();
    }

    /**
     * Runs when the licence key LiveData changes. A non-empty message is shown and cleared, trial
     * expiry and features are rechecked, and the screen is refilled, since the licensed features
     * decide which widgets are usable.
     */
    private void onKeyChanged(String keyMessage)
    {
        if (!TextUtils.isEmpty(keyMessage))
        {
            AppUtils.showPopup(this, "", keyMessage, null);
            AppSettings.LicenseManager.clearKeyMessage();
            AppSettings.LicenseManager.recheckTrialExpiry(this);
            AppSettings.LicenseManager.loadFeatures();
            loadSettingsToViews();
            updateLicenseInfo();
            updateViewStates();
        }
    }

	/**
	 * Filled in onCreate; keys are minute counts as strings, and "0" is the off entry.
	 */
	private LinkedHashMap<String, String> autoExchangeLabels = new LinkedHashMap<>();
	/**
	 * Finds the entry whose numeric key equals the current interval; an interval that matches no
	 * key, such as 10, leaves the button text unchanged.
	 */
	private void updateAutoExchangeButton()
	{
		for (Map.Entry<String, String> entry : autoExchangeLabels.entrySet())
		{
			if (AppUtils.parseIntOr(entry.getKey().toString(), 0) == AppSettings.ExchangeSettings.autoExchangeInterval)
			{
				((Button) findViewById(R.id.btnAutoExchange)).setText(getString(R.string.AutoExchange) + ": " + entry.getValue());
				break;
			}
		}
	}
}
