/*
 * Runs the app's home screen: it builds a grid of menu buttons from settings and license flags,
 * and sends each tap to a directory, a document list, a report picker or a data exchange. onCreate
 * creates the working folders, asks for runtime permissions, hooks back-press handling and
 * observes license key messages. onResume rechecks the license and rebuilds the grid each time the
 * screen comes back. Downloads and the demo first-run import run DataImporter on the application's
 * serial executor, and picks from the list dialogs come back through onItemChosen. Shared static
 * flags in MyApplication, AppSettings and GPSTracker are cleared by resetGlobals on back-exit and
 * on destroy.
 */
package ua.calvemex.sync;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import app.base.BaseEdgeToEdgeActivity;
import app.base.FilterCache;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MainActivity extends BaseEdgeToEdgeActivity implements OkCancelDialogFragment.OkCancelDialogListener, ImportListDialog.ImportListDialogListener {
	
	/**
	 * Same view as R.id.tableMain; it is set in onCreate before initMainScreen and any menu build,
	 * and handed to every DataImporter this screen creates.
	 */
	GridLayout menuGrid;
	private final int permissionRequestCode = 100;
	
	/**
	 * One grid entry: buttonId becomes the id of the inflated ImageButton, and btnClick later
	 * dispatches on that id.
	 */
	class MenuButton {
		int buttonId;
		int iconRes;
		int labelRes;

		MenuButton(int buttonId, int iconRes, int labelRes) {
			this.buttonId = buttonId;
			this.iconRes = iconRes;
			this.labelRes = labelRes;
		}
	}
	
	/**
	 * Only clears the globals; the back handler calls finish() itself straight after this.
	 */
	static void resetAndFinish(MainActivity activity) {
		activity.resetGlobals();
	}
	
	/**
	 * Builds a list only when GPS is licensed and the tracker is on, so with GPS off the list is
	 * empty and no system dialog appears.
	 */
	private void requestRequiredPermissions() {
		java.util.List<String> needed = new java.util.ArrayList<>();
		
		// Location (only when the GPS feature and the tracker are enabled)
		if (AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.GPS)
				&& AppSettings.GpsSettings.gpsTrackerOn) {
			needed.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
			// Notifications (API 33+)
			if (android.os.Build.VERSION.SDK_INT >= 33)
				needed.add(android.Manifest.permission.POST_NOTIFICATIONS);
		}
		
		// Filter out already granted permissions
		String[] toRequest = needed.toArray(new String[0]);
		// Keeps only the permissions not yet granted, so the system prompt covers just what is
		// missing; if all are granted, nothing is requested.
		java.util.List<String> denied = new java.util.ArrayList<>();
		for (String perm : toRequest) {
			if (androidx.core.content.ContextCompat.checkSelfPermission(this, perm)
					!= PackageManager.PERMISSION_GRANTED)
				denied.add(perm);
		}
		
		// Request code 100 must match the check in onRequestPermissionsResult, or the result would
		// be ignored there.
		if (!denied.isEmpty())
			androidx.core.app.ActivityCompat.requestPermissions(this,
					denied.toArray(new String[0]), 100);
	}
	
	/**
	 * Runs on back-exit and again in onDestroy; it only assigns constants, so the repeat does no
	 * harm.
	 */
	private void resetGlobals() {
		// Resets global application state
		MyApplication.isRunning = false;
		MyApplication.isFirstLaunch = true;
		MyApplication.exchangeDone = false;
		MyApplication.statusText = "";
		MyApplication.lastError = "";
		AppSettings.workMode = false;
		AppSettings.LicenseManager.checked = false;
		AppSettings.LicenseManager.licenseType = AppSettings.LicenseManager.LicenseType.UNDEFINED;
		GPSTracker.permissionRequested = false;
		GPSTracker.SKIP_NEARBY_POINTS = true;
	}
	
	private void startImport(DataImporter.DownloadScope scope) {
		java.util.concurrent.ThreadPoolExecutor executor = MyApplication.getSerialExecutor();
		// If the serial executor is running or has queued work, the download is refused with a
		// toast rather than queued behind it.
		if (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) {
			AppUtils.showInfoToast(getString(R.string.DoingAutoExchange), false);
			return;
		}
		
		// The last argument chooses what to download; it comes from the enum key picked in the
		// import dialog.
		final DataImporter importer = new DataImporter(
				MainActivity.this, MainActivity.this, menuGrid, false, scope);
		
		executor.submit(() -> runExchange(importer));
	}
	
	// ---- Demo auto-download when the database is empty ----
	private void autoImportIfEmpty() {
		// Only the demo license gets an automatic first download.
		if (!AppSettings.LicenseManager.isDemo()) return;
		
		// Skip if DB already has data
		int countDatabases = 0;
		// If the query returns null, countDatabases stays 0 and the checks below still decide.
		Cursor cDatabases = TrackingDatabase.query("SELECT COUNT(*) AS count FROM `databases`");
		if (cDatabases != null) {
			try {
				if (cDatabases.moveToNext())
					countDatabases = AppUtils.getCursorInt(cDatabases, "count");
			} finally {
				cDatabases.close();
			}
		}
		
		// Continues only with at most one registered database whose data is empty: a count of 1
		// with an empty database goes on, a count of 2 stops here.
		if (countDatabases > 1 || !Database.isDatabaseEmpty()) return;
		
		// Skip if imports table has records
		long cntImports = Database.queryLong("COUNT(*)", "imports", "");
		// Any earlier import record means data was loaded before, so nothing is fetched again.
		if (cntImports > 0) return;
		
		java.util.concurrent.ThreadPoolExecutor executor = MyApplication.getSerialExecutor();
		final DataImporter importer = new DataImporter(
				MainActivity.this, MainActivity.this, menuGrid, false,
				DataImporter.DownloadScope.ALL);
		// Marked as demo before submitting, so the flag is already set when startExchange runs on
		// the executor.
		importer.demo = true;
		executor.submit(() -> runInitialImport(importer));
	}
	
	/**
	 * This and runInitialImport both just call startExchange on the worker thread.
	 */
	private static void runExchange(DataImporter importer) {
		importer.startExchange();
	}
	
	private static void runInitialImport(DataImporter importer) {
		importer.startExchange();
	}
	
	/**
	 * Called by the license key LiveData observer; an empty or null message skips the popup and
	 * goes straight to the trial and demo checks.
	 */
	private void applyStartupResult(String msg) {
		if (!TextUtils.isEmpty(msg)) {
			AppUtils.showPopup(MainActivity.this, "", msg, null);
			// The key message is cleared after showing it, and the menu is rebuilt because the
			// license change may show or hide buttons.
			AppSettings.LicenseManager.clearKeyMessage();
			buildMenuButtons();
		}
		AppSettings.LicenseManager.recheckTrialExpiry(MainActivity.this);
		// autoImportIfEmpty checks isDemo again itself, so this guard only saves the call.
		if (AppSettings.LicenseManager.isDemo()) autoImportIfEmpty();
	}
	
	private void refreshAppState() {
		MyApplication.flushLogMessages(this, true);
	}
	
	/**
	 * mkdirs creates any missing parents, and its result is not checked; the in, out and images
	 * folders sit under the app directory.
	 */
	private void createDataDirectories() {
		String appDir = AppHelper.getAppDir();
		File dir = new File(appDir);
		if (!dir.exists()) dir.mkdirs();
		dir = new File(appDir + "/in");
		if (!dir.exists()) dir.mkdirs();
		dir = new File(appDir + "/out");
		if (!dir.exists()) dir.mkdirs();
		dir = new File(appDir + "/images");
		if (!dir.exists()) dir.mkdirs();
	}
	
	/**
	 * Works only when the map button exists in the current grid; if btnMap was not added,
	 * findViewById returns null and nothing changes.
	 */
	private void updateMapButtonState() {
		// Disable the map button when the GPS feature is off
		if (!AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.GPS)) {
			ImageButton btn = findViewById(R.id.btnMap);
			if (btn != null) {
				btn.setEnabled(false);
				btn.setImageResource(R.drawable.map_disabled);
				if (findViewById(R.id.tvMap) != null)
					findViewById(R.id.tvMap).setEnabled(false);
			}
		}
	}
	
	// ---- Dialog callbacks ----
	@Override
	public void onYes(String tag) {
		// Only the Play Market dialog tag is handled; any other tag falls through the switch with
		// no effect.
		switch (tag) {
			case "comment_playmarket":
				AppUtils.openMarketPage(this);
				finish();
				break;
		}
	}
	
	@Override
	public void onNo(String tag) {
		// Declining the review offer still closes the screen, just as accepting does after opening
		// the store page.
		switch (tag) {
			case "comment_playmarket":
				finish();
				break;
		}
	}
	
	public void initMainScreen() {
		createDataDirectories();

		AppSettings.LicenseManager.recheckTrialExpiry(this);
		updateMapButtonState();
		
		// Reset the statistics update date when the version changes
		if (534 != AppSettings.getIntPref("VersionCode", 0)) {
			AppSettings.putInt2("VersionCode", 534);
			AppSettings.removePref("DateNextUpdateStatistic");
		}
	}
	
	public void buildMenuButtons() {
		// Buttons show in the order they are added: directories, sales documents, purchase
		// documents, stock documents, then tools.
		ArrayList<MenuButton> buttons = new ArrayList<>();
		if (AppSettings.showDirProducts)
			buttons.add(new MenuButton(R.id.btnProducts, R.drawable.products, R.string.Products));
		if (AppSettings.useClients && AppSettings.showDirClients)
			buttons.add(new MenuButton(R.id.btnClients, R.drawable.clients, R.string.Clients));
		if (AppSettings.usePartners && AppSettings.showDirPartners)
			buttons.add(new MenuButton(R.id.btnPartners, R.drawable.partners, R.string.Partners));

		if (AppUtils.isDocumentVisible(Document.DocumentType.ORDER))
			buttons.add(new MenuButton(R.id.btnOrders, R.drawable.orders, R.string.DocOrders));
		if (AppUtils.isDocumentVisible(Document.DocumentType.SALE))
			buttons.add(new MenuButton(R.id.btnSales, R.drawable.sales, R.string.DocSales));
		if (AppUtils.isDocumentVisible(Document.DocumentType.SALE_RETURN))
			buttons.add(new MenuButton(R.id.btnSaleReturns, R.drawable.sales_return, R.string.DocSaleReturns));
		if (AppUtils.isDocumentVisible(Document.DocumentType.CASH))
			buttons.add(new MenuButton(R.id.btnPayments, R.drawable.payments, R.string.DocCash));
		if (AppUtils.isDocumentVisible(Document.DocumentType.CASH_MINUS))
			buttons.add(new MenuButton(R.id.btnPaymentReturns, R.drawable.refunds, R.string.DocCashMinus));

		if (AppUtils.isDocumentVisible(Document.DocumentType.PURCHASE_ORDER))
			buttons.add(new MenuButton(R.id.btnPurchaseOrder, R.drawable.purchase_orders, R.string.DocPurchaseOrders));
		if (AppUtils.isDocumentVisible(Document.DocumentType.PURCHASE))
			buttons.add(new MenuButton(R.id.btnPurchase, R.drawable.purchase, R.string.DocPurchases));
		if (AppUtils.isDocumentVisible(Document.DocumentType.PURCHASE_RETURN))
			buttons.add(new MenuButton(R.id.btnPurchaseReturn, R.drawable.purchase_return, R.string.DocPurchaseReturns));

		if (AppUtils.isDocumentVisible(Document.DocumentType.POSTING))
			buttons.add(new MenuButton(R.id.btnPosting, R.drawable.posting, R.string.Doc_Postings));
		if (AppUtils.isDocumentVisible(Document.DocumentType.TRANSFER))
			buttons.add(new MenuButton(R.id.btnTransfer, R.drawable.transfer, R.string.Doc_Transfers));
		if (AppUtils.isDocumentVisible(Document.DocumentType.REVISION))
			buttons.add(new MenuButton(R.id.btnInventory, R.drawable.inventory, R.string.Doc_Inventories));
		if (AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.RETAIL) && AppUtils.isDocumentVisible(Document.DocumentType.CHECK))
			buttons.add(new MenuButton(R.id.btnChecks, R.drawable.kassa, R.string.Checks));
		if (AppUtils.isDocumentVisible(Document.DocumentType.VISIT_PLAN))
			buttons.add(new MenuButton(R.id.btnVisitPlan, R.drawable.visit_plan, R.string.DocVisitPlan));

		if (AppSettings.showFiscal)
			buttons.add(new MenuButton(R.id.btnFr, R.drawable.fr, R.string.Prro));
		if (AppSettings.showDatabases)
			buttons.add(new MenuButton(R.id.btnDatabases, R.drawable.databases, R.string.Databases));
		if (AppSettings.showMap)
			buttons.add(new MenuButton(R.id.btnMap, R.drawable.map, R.string.Map));
		if (AppSettings.showReports)
			buttons.add(new MenuButton(R.id.btnReports, R.drawable.reports, R.string.Reports));

		// Settings and the download and upload buttons are always added, unless the blocked-demo
		// rule below clears the list.
		buttons.add(new MenuButton(R.id.btnSettings, R.drawable.settings, R.string.Settings));
		buttons.add(new MenuButton(R.id.btnDataDownload, R.drawable.download, R.string.DataDownloadToDevice));
		buttons.add(new MenuButton(R.id.btnDataUpload, R.drawable.upload, R.string.DataUploadFromDevice));

		if (AppSettings.LicenseManager.isDemo()) {
			buttons.add(new MenuButton(R.id.btnHelp, R.drawable.help, R.string.HelpProgram));
			buttons.add(new MenuButton(R.id.btnRequestKey, R.drawable.request_key, R.string.RequestKey_short));
		}

		// Blocked demo: only Help remains (everything else hidden, including Settings).
		if (AppSettings.LicenseManager.isDemo() && AppSettings.getBooleanPref("RuleBlockDisabledLicense", false)) {
			buttons.clear();
			buttons.add(new MenuButton(R.id.btnHelp, R.drawable.help, R.string.HelpProgram));
		}

		// Clears the old buttons so repeated calls from onResume do not stack duplicates.
		menuGrid.removeAllViews();
		GridLayout grid = findViewById(R.id.tableMain);
		// Five columns in landscape and two in portrait.
		grid.setColumnCount(AppUtils.isLandscape() ? 5 : 2);
		LayoutInflater inflater = getLayoutInflater();
		for (MenuButton btn : buttons) {
			// With attachToRoot true the call returns the grid, not the new view, so the button
			// and label are then looked up by their template ids.
			inflater.inflate(R.layout.main_button, grid, true);
			ImageButton imgButton = findViewById(R.id.btn);
			TextView textView = findViewById(R.id.tv);
			// Renaming the fresh button away from R.id.btn lets the next loop's findViewById reach
			// the newly inflated copy; without it, every pass would rewrite the first button.
			imgButton.setId(btn.buttonId);
			imgButton.setImageResource(btn.iconRes);
			textView.setText(getString(btn.labelRes));
			// The map label keeps its own id so updateMapButtonState can disable it; every other
			// label goes to id 0 so R.id.tv stays unique for the next lookup.
			if (btn.buttonId == R.id.btnMap)
				textView.setId(R.id.tvMap);
			else
				textView.setId(0);
		}
		// Must run after the buttons are inflated, because the map button it greys out exists only
		// now.
		updateMapButtonState();
	}
	
	/**
	 * Starts foreground GPS tracking when the map can be used and location is granted; a non-empty
	 * returned message is shown as a warning.
	 */
	public void showGpsServiceError() {
		if (AppSettings.canUseGpsMap() && GPSTracker.hasLocationPermission()) {
			String msg = MyApplication.startForegroundTracking();
			if (!msg.isEmpty())
				AppUtils.showWarning(getString(R.string.ErrorStartingGpstrackerService) + ":\n" + msg, false);
		}
	}
	
	public void btnClick(View v) {
		// Dispatches on the ids assigned in buildMenuButtons.
		int id = v.getId();
		if (id == R.id.btnHelp) {
			AppUtils.openHelp(this, "", "");
		} else if (id == R.id.btnRequestKey) {
			startActivity(new Intent(this, RequestKeyActivity.class));
		} else if (id == R.id.btnSettings) {
			startActivity(new Intent(this, PrefsActivity.class));
		} else if (id == R.id.btnDatabases) {
			startActivity(new Intent(this, DatabasesActivity.class));
		} else if (id == R.id.btnClients) {
			DirectoryState.start(this, DirectoryState.DirectoryType.CLIENTS, null, null, null);
		} else if (id == R.id.btnPartners) {
			DirectoryState.start(this, DirectoryState.DirectoryType.PARTNERS, null, null, null);
		} else if (id == R.id.btnProducts) {
			DirectoryState.start(this, DirectoryState.DirectoryType.PRODUCTS, null, null, null);
		} else if (id == R.id.btnOrders) {
			Document.openList(this, Document.DocumentType.ORDER, null, null);
		} else if (id == R.id.btnSales) {
			Document.openList(this, Document.DocumentType.SALE, null, null);
		} else if (id == R.id.btnSaleReturns) {
			Document.openList(this, Document.DocumentType.SALE_RETURN, null, null);
		} else if (id == R.id.btnPurchaseOrder) {
			Document.openList(this, Document.DocumentType.PURCHASE_ORDER, null, null);
		} else if (id == R.id.btnPurchase) {
			Document.openList(this, Document.DocumentType.PURCHASE, null, null);
		} else if (id == R.id.btnPurchaseReturn) {
			Document.openList(this, Document.DocumentType.PURCHASE_RETURN, null, null);
		} else if (id == R.id.btnPosting) {
			Document.openList(this, Document.DocumentType.POSTING, null, null);
		} else if (id == R.id.btnTransfer) {
			Document.openList(this, Document.DocumentType.TRANSFER, null, null);
		} else if (id == R.id.btnInventory) {
			Document.openList(this, Document.DocumentType.REVISION, null, null);
		} else if (id == R.id.btnReports) {
			// Built-in report types come first: only grouped types are used, and purchase and
			// inventory reports follow the visibility of their documents.
			LinkedHashMap<String, String> reportItems = new LinkedHashMap<>();
			for (Report.ReportType rt : Report.ReportType.values()) {
				if (!rt.grouped) continue;
				boolean visible;
				if (rt == Report.ReportType.PURCHASE_ORDERS)
					visible = AppUtils.isDocumentVisible(Document.DocumentType.PURCHASE_ORDER);
				else if (rt == Report.ReportType.PURCHASES)
					visible = AppUtils.isDocumentVisible(Document.DocumentType.PURCHASE);
				else if (rt == Report.ReportType.Inventory)
					visible = AppUtils.isDocumentVisible(Document.DocumentType.REVISION);
				else
					visible = true;
				// The partner debts report is listed only when partners are in use.
				if (visible && (rt != Report.ReportType.PartnerDebts || AppSettings.usePartners))
					reportItems.put(rt.name(), rt.getTitle(0, false));
			}
			// Custom reports are keyed by their numeric _id as a string and, since LinkedHashMap
			// keeps insertion order, appear after the built-ins sorted by name.
			Cursor cursor = Database.rawQuery("SELECT _id, name FROM reports WHERE main_list=1 ORDER BY name");
			if (cursor != null) {
				try {
					while (cursor.moveToNext())
						reportItems.put(AppUtils.getCursorInt(cursor, "_id") + "", AppUtils.getCursorString(cursor, "name"));
				} finally {
					cursor.close();
				}
			}
			ImportListDialog.newInstance(reportItems, getString(R.string.Reports), "reports")
					.show(getSupportFragmentManager(), "reports_dialog");
		} else if (id == R.id.btnPayments) {
			Document.openList(this, Document.DocumentType.CASH, null, null);
		} else if (id == R.id.btnPaymentReturns) {
			Document.openList(this, Document.DocumentType.CASH_MINUS, null, null);
		} else if (id == R.id.btnChecks) {
			Document.openList(this, Document.DocumentType.CHECK, null, null);
		} else if (id == R.id.btnVisitPlan) {
			Document.openList(this, Document.DocumentType.VISIT_PLAN, null, null);
		} else if (id == R.id.btnFr) {
			startActivity(new Intent(this, FrServiceActivity.class));
		} else if (id == R.id.btnMap) {
			startActivity(new Intent(this, MapActivity.class));
		} else if (id == R.id.btnDataDownload) {
			// Both exchange buttons stop with a warning when there is no network, before any
			// dialog or exchange starts.
			if (!AppUtils.isNetworkAvailable()) {
				AppUtils.showWarning(getString(R.string.CheckInternetConnect), true);
				return;
			}
			// Keys are enum names, so onItemChosen can turn the picked key back into a scope with
			// valueOf.
			LinkedHashMap<String, String> items = new LinkedHashMap<>();
			for (DataImporter.DownloadScope scope : DataImporter.DownloadScope.values())
				items.put(scope.name(), scope.label);
			ImportListDialog.newInstance(items, getString(R.string.DataDownload), "import")
					.show(getSupportFragmentManager(), "import_dialog");
		} else if (id == R.id.btnDataUpload) {
			if (!AppUtils.isNetworkAvailable()) {
				AppUtils.showWarning(getString(R.string.CheckInternetConnect), true);
				return;
			}
			AppHelper.startExchange(this, MainActivity.this, menuGrid, false, 1);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		AppUtils.hideActionBar(this);
		
		// Screen width in pixels, stored globally in MyApplication.imageWidth.
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		MyApplication.imageWidth = size.x;

		menuGrid = findViewById(R.id.tableMain);
		
		// Request all runtime permissions upfront before they are needed
		requestRequiredPermissions();
		
		initMainScreen();
		
		// Record install date on first launch
		if (AppSettings.getLongPref("DateInstalled", 0L) == 0L)
			AppSettings.putLong2("DateInstalled", System.currentTimeMillis());
		
		if (AppSettings.LicenseManager.isDemo()) {
			// In demo mode, a system locale of "en", "en_…" or "zh_…" (for example en_US or zh_CN)
			// sets IsEnLocale; the flag is never set false here.
			java.util.Locale mainLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
			if (mainLocale.toString().equals("en") || mainLocale.toString().startsWith("en_") || mainLocale.toString().startsWith("zh_"))
				AppSettings.putBoolean2("IsEnLocale", true);
		}
		
		// Back button → show "Comment on Google Play" dialog once in demo, more than 24h after install
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				// Example: installed 30 hours ago gives about 108,000,000 ms, more than
				// 86,400,000, so the offer appears; if DateInstalled is missing, the default is
				// now and the gap is about 0.
				if (AppSettings.LicenseManager.isDemo()
						&& !AppSettings.getBooleanPref("OfferedComment", false)
						&& System.currentTimeMillis() - AppSettings.getLongPref("DateInstalled", System.currentTimeMillis()) > 24 * 60 * 60 * 1000L) {
					OkCancelDialogFragment.newInstance("",
									getString(R.string.Question_CommentOnPlayMarket), "comment_playmarket")
							.show(getSupportFragmentManager(), "comment_playmarket_dialog");
					// Saved right away so the review offer is shown at most once, whatever the
					// user answers.
					AppSettings.putBoolean2("OfferedComment", true);
				} else {
					// Keep-alive is set on the application before the GPS service is stopped and
					// state is reset.
					MyApplication myApplication = (MyApplication) getApplication();
					myApplication.setKeepAlive(true);
					// Stop the GPS tracker foreground service on exit
					MainActivity.this.stopService(new Intent(MainActivity.this, GPSTracker.class));
					FilterCache.getInstance().clearFilters();
					// Reset all application state so next launch starts cleanly
					resetAndFinish(MainActivity.this);
					finish();
				}
			}
		});

		// The observer is tied to this activity's lifecycle, so key messages are delivered only
		// while the screen is active.
		AppSettings.LicenseManager.getKeyLiveData().observe(this, msg -> applyStartupResult(msg));
	}
	
	@Override
	public void onDestroy() {
		// Clears globals even when the activity is destroyed without the back handler.
		resetGlobals();
		super.onDestroy();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// permissions and grantResults are parallel arrays, so index i pairs each name with its
		// result.
		if (requestCode == 100) {
			for (int i = 0; i < permissions.length; i++) {
				if (permissions[i].equals(android.Manifest.permission.ACCESS_FINE_LOCATION)
						&& grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					// Tracking starts only when fine location comes back granted; a denial leaves
					// the tracker off.
					showGpsServiceError();
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// While MyApplication.isRunning is set, the screen is reopened and the license check and
		// menu rebuild are skipped.
		if (MyApplication.isRunning) {
			AppUtils.reopenActivity(this);
			return;
		}
		// Re-validate the license
		AppSettings.LicenseManager.checkLicense(false);
		buildMenuButtons();
		// Request GPS permissions when the GPS map can be used
		if (AppSettings.canUseGpsMap())
			GPSTracker.requestPermissions(this);
		// Posting onto the grid defers the log flush until after the current UI work, once the
		// rebuilt menu is queued.
		menuGrid.post(() -> refreshAppState());
		// Flush pending log messages
		MyApplication.flushPendingLog();
	}

	// ---- ImportListDialogListener ----
	@Override
	public void onItemChosen(String key, String tag) {
		switch (tag) {
			case "import":
				// valueOf would throw for an unknown name, but the keys come from
				// DownloadScope.values(), so they match.
				startImport(DataImporter.DownloadScope.valueOf(key));
				break;
			case "reports":
				Report.ReportType reportType = Report.parseType(key);
				int universalReportId = 0;
				// A key that is not a built-in type is read as a custom report id: "17" gives
				// UNIVERSAL with id 17, while "0" or non-numeric text shows a warning and opens
				// nothing.
				if (reportType == Report.ReportType.UNDEFINED) {
					universalReportId = AppUtils.parseIntOr(key, 0);
					if (universalReportId != 0)
						reportType = Report.ReportType.UNIVERSAL;
					else {
						AppUtils.showWarning("Error getting report type!", true);
						break;
					}
				}
				Intent intent = new Intent(this, ReportsActivity.class);
				intent.putExtra("AT.ReportType", reportType.name());
				// Built-in reports pass id 0; only UNIVERSAL reports carry a real id.
				intent.putExtra("AT.UniversalReportId", universalReportId);
				startActivity(intent);
				break;
		}
	}
}
