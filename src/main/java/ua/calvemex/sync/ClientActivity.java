/*
 * Shows the detail screen for one client or partner, chosen by the directory type and uuid in the
 * launching intent, and builds every section from local database queries. onCreate builds the
 * record, starts the picture lookup and reads the print forms once. onResume then rebuilds all
 * sections on each return, and updateButtons runs last because it reads the coordinates that
 * showCoordinates sets. Button clicks either start other activities or open list and confirmation
 * dialogs. Their answers come back through onItemChosen and onYes, keyed by the action id given
 * when each dialog was created. Geocoding and the remote picture lookup run separately and report
 * back through onGeocoded and deliver.
 */
package ua.calvemex.sync;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.base.BaseEdgeToEdgeActivity;
import app.base.IntentExtras;

/**
 * Implements the geocoder, confirmation dialog, list dialog and file list callbacks, so each of
 * those components reports its result to this instance.
 */
public class ClientActivity extends BaseEdgeToEdgeActivity
		implements TrackerSync.GeocodeCallback, OkCancelDialogFragment.OkCancelDialogListener,
		ImportListDialog.ImportListDialogListener, TrackerSync.FileListCallback {
	/**
	 * The record on screen; its type field decides whether each method casts it to Client or
	 * Partner. It is replaced after an edit or a coordinate update.
	 */
	private DocumentRecord item;
	/**
	 * Set only by showCoordinates for clients when the GPS feature is on. An empty value hides the
	 * coordinates row, and it makes the map button geocode the address instead.
	 */
	String coordinates = "";

	/**
	 * Matched in onRequestPermissionsResult to recognise the CALL_PHONE request made by callPhone.
	 */
	private final int PERMISSION_REQUEST_CODE = 1; // phone call
	/**
	 * Set by the edit button so that the next onResume re-reads the record after the editor
	 * closes.
	 */
	private boolean reloadOnResume = false;
	/**
	 * Its keys are passed to PrintActivity as the form id. An empty map hides the print button,
	 * and a map with a single entry skips the chooser.
	 */
	private LinkedHashMap<String, String> printForms = new LinkedHashMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_info);
		AppUtils.hideActionBar(this);
		// Any type other than CLIENTS, including an unparsed one, builds a Partner.
		final DirectoryState.DirectoryType directoryType = AppUtils.parseDirectoryType(IntentExtras.getStringExtra(getIntent(), "AT.DirectoryType"));
		if (directoryType == DirectoryState.DirectoryType.CLIENTS)
			item = new Client(IntentExtras.getStringExtra(getIntent(), "AT.Item"));
		else
			item = new Partner(IntentExtras.getStringExtra(getIntent(), "AT.Item"));

		// The picture is looked up once per creation, not on every resume.
		loadPicture();
		MyApplication.getAppState();
		// Keyed by the directory type's key; updateButtons and the print button read this map.
		printForms = ReferenceDataCache.getPrintForms(directoryType.getKey());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PERMISSION_REQUEST_CODE) {
			// A cancelled request arrives with empty grantResults and is ignored. On a grant,
			// callPhone checks the permission again and this time goes on to the number chooser.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				callPhone();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (reloadOnResume) {
			// Only the btnEdit branch sets the flag. The record is rebuilt as a Client from the
			// same uuid so that changes saved by NewClientActivity appear.
			final String itemUuid = IntentExtras.getStringExtra(getIntent(), "AT.Item");
			item = new Client(itemUuid);
			reloadOnResume = false;
		}
		((TextView) findViewById(R.id.tvTitle)).setText(getString(item.type == DirectoryState.DirectoryType.CLIENTS ?
				R.string.Client : R.string.Partner));

        // Each show method finds and fills its own views. showCoordinates must come before
        // updateButtons, which uses the coordinates to show or hide the coordinates row.
        showHeader();
		AppUtils.fillProperties(this, item.getUuid());
		showClients();
		showContracts(false);
		showContracts(true);
		showCalculations();
		showRecommendedProducts();
		showAddresses();
		showAgreements();
		showCoordinates();
		updateButtons();
		setTitle(getString(R.string._app_name) + " - " +
				(item.type == DirectoryState.DirectoryType.CLIENTS ? getString(R.string.Client) : getString(R.string.Partner)));
	}

	/**
	 * Without the permission, it asks for it and waits for onRequestPermissionsResult. With it, it
	 * offers each number from getTelephones as both key and label, and the chosen number comes
	 * back to onItemChosen as "telephones".
	 */
	private void callPhone() {
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) !=
				PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.CALL_PHONE},
					PERMISSION_REQUEST_CODE);
		} else {
			final LinkedHashMap<String, String> listItems = new LinkedHashMap<>();
			for (String phone : getTelephones())
				listItems.put(phone, phone);
			ImportListDialog.newInstance(listItems, getString(R.string.ChooseTelephoneNumber), "telephones").
					show(getSupportFragmentManager(), "telephones_dialog");
		}
	}

	/**
	 * Returns the address field of the Client or Partner, and "" for any other type.
	 */
	private String getAddress()
	{
		if (item.type == DirectoryState.DirectoryType.CLIENTS) {
			final Client client = (Client) item;
			return client.address;
		}
		if (item.type == DirectoryState.DirectoryType.PARTNERS) {
			final Partner partner = (Partner) item;
			return partner.address;
		}
		return "";
	}

	/**
	 * Turns the raw telephone field into separate numbers. For example, "(050) 123-45-67; 067 111
	 * 22 33;" loses its spaces, dashes and brackets to become "0501234567;0671112233;". Its
	 * trailing ';' is dropped, and the split gives "0501234567" and "0671112233". A null or empty
	 * field gives an empty list.
	 */
	private ArrayList<String> getTelephones()
	{
		ArrayList<String> result = new ArrayList<>();
		String cs = "";
		if (item.type == DirectoryState.DirectoryType.CLIENTS) {
			final Client client = (Client) item;
			cs = client.telephone;
		} else {
			final Partner partner = (Partner) item;
			cs = partner.telephone;
		}
		if (cs == null || cs.isEmpty())
			return result;
		// Strip formatting characters, then split the list on ',' or ';'
		cs = cs.replace(" ", "");
		cs = cs.replace("-", "");
		cs = cs.replace("(", "");
		cs = cs.replace(")", "");
		String delimiter = "";
		// A comma takes priority, so in a value containing both marks the semicolons stay inside
		// the pieces. With neither mark, the whole string is one number.
		if (cs.contains(","))
			delimiter = ",";
		else if (cs.contains(";"))
			delimiter = ";";
		// A value made only of formatting characters is empty by now and yields no numbers.
		if (cs.isEmpty())
			return result;
		// Only one trailing delimiter is removed. Two delimiters in a row still produce an empty
		// entry in the loop below.
		if (cs.substring(cs.length() - 1).equals(delimiter))
			cs = cs.substring(0, cs.length() - 1);
		if (delimiter.isEmpty())
			result.add(cs);
		else
		{
			while (!cs.isEmpty()) {
				final int i = cs.indexOf(delimiter);
				if (i == -1) {
					result.add(cs);
					cs = "";
				} else {
					result.add(cs.substring(0, i));
					cs = cs.substring(i + 1);
				}
			}
		}
		return result;
	}

	/**
	 * Uses the stored total, totalDebt for a client or account for a partner. Only when that is
	 * exactly 0 does a client fall back to the sum of account over its contracts; a partner then
	 * returns 0.
	 */
	private double getTotalDebt()
	{
		double total = 0;
		if (item.type == DirectoryState.DirectoryType.CLIENTS) {
			final Client client = (Client) item;
			total = client.totalDebt;
		} else {
			final Partner partner = (Partner) item;
			total = partner.account;
		}
		if (total != 0)
			return total;

		if (item.type == DirectoryState.DirectoryType.CLIENTS)
			return Database.queryDouble("SUM(account)", "contracts",
					"client=" + DatabaseUtils.sqlEscapeString(item.getUuid()));
		else
			return 0;
	}

	/**
	 * Click handler for the main address label; it geocodes getAddress().
	 */
	private void openAddressMap(View v) {
		showAddressOnMap(getAddress());
	}

	/**
	 * Click handler for an additional address row; it geocodes that address, and an empty one
	 * falls back to the main address.
	 */
	private void openAddress(String address, View v) {
		showAddressOnMap(address);
	}

	/**
	 * Needs the PICTURES feature. A file name already stored in the pictures table for this uuid
	 * is shown at once. Otherwise, if the network is up and the pictures server setting has a
	 * host, a FileListLoader is started and its answer arrives in deliver.
	 */
	private void loadPicture() {
		if (!AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.PICTURES))
			return;

		final String query = "file_name";
		final String imgUrl = Database.queryString(query, "pictures",
				"item=" + DatabaseUtils.sqlEscapeString(item.getUuid()));
		if (!imgUrl.isEmpty())
			AppHelper.showPicture(item.getUuid(), AppHelper.getPictureUrl(imgUrl), (LinearLayout) findViewById(R.id.llPicture),
					(ImageView) findViewById(R.id.ivPicture));
		else {
			if (!AppUtils.isNetworkAvailable())
				return;
			final AppUtils.ParsedUrl parsedUrl = new AppUtils.ParsedUrl(AppSettings.ExchangeSettings.picturesServer, "index.php");
			if (!parsedUrl.hasHost())
				return;
			TrackerSync.FileListCallback callback = this::deliver;
			new TrackerSync.FileListLoader(item.getUuid(), true, callback);
		}
	}

	/**
	 * Shows the first file returned, if there is one. Any result message is shown as a warning
	 * even when a picture was found.
	 */
	@Override
	public void deliver(List<String> fileList, String resultMessage) {
		if (!fileList.isEmpty())
			AppHelper.showPicture(item.getUuid(), fileList.get(0), (LinearLayout) findViewById(R.id.llPicture),
					(ImageView) findViewById(R.id.ivPicture));
		if (!TextUtils.isEmpty(resultMessage))
			AppUtils.showWarning(resultMessage, false);
	}

	private void updateButtons() {
		// Without the GPS feature, the map button is disabled and given the disabled icon.
		if (!AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.GPS)) {
			findViewById(R.id.btnMap).setEnabled(false);
			((ImageButton) findViewById(R.id.btnMap)).setImageResource(R.drawable.map_disabled);
		}
		// Setting coordinates needs both the GPS feature and the RuleAddClientCoordinates
		// preference, which defaults to false.
		AppUtils.setVisibleOrGone(findViewById(R.id.btnSetCoordinates), AppSettings.LicenseManager.
				isFeatureEnabled(AppSettings.Feature.GPS) && AppSettings.getBooleanPref("RuleAddClientCoordinates", false));

		// Edit and delete are only offered for records whose status is CreatedOnPDA.
		if (item.getStatus() != MyApplication.ClientStatus.CreatedOnPDA) {
			findViewById(R.id.btnEdit).setVisibility(View.GONE);
			findViewById(R.id.btnDeleteClient).setVisibility(View.GONE);
		}
		AppUtils.setVisibleOrGone(findViewById(R.id.trCoordinates), !coordinates.isEmpty());
		AppUtils.setVisibleOrGone(findViewById(R.id.btnCategories),
				Database.hasCategoryValue(item.getUuid()));
		// Shows the print button only when at least one print form is known for this directory
		// type.
		AppUtils.setVisibleOrGone(findViewById(R.id.btnPrint), !printForms.isEmpty());
	}

	/**
	 * An empty argument means "use the item's main address"; the geocoder result comes back
	 * through onGeocoded.
	 */
	private void showAddressOnMap(String oaddr) {
		// btnMap passes "" here to mean the main address. If that address is also empty, only a
		// toast is shown and no geocoding starts.
		String address = oaddr;
		if (address.isEmpty())
			address = getAddress();
		if (!address.isEmpty()) {
			TrackerSync.GeocodeCallback callback = this;
			new TrackerSync.AddressGeocoder(this, callback, address);
		} else
			AppUtils.showInfoToast(getString(R.string.NoAddressClient), false);
	}

	/**
	 * Each of these open helpers opens the given uuid in the matching directory screen through
	 * AppUtils.openDirectoryItem.
	 */
	private void openAgreement(String uuid, View v) {
		AppUtils.openDirectoryItem(this, DirectoryState.DirectoryType.AGREEMENTS, uuid);
	}

	private void openClient(String uuid, View v) {
		AppUtils.openDirectoryItem(this, DirectoryState.DirectoryType.CLIENTS, uuid);
	}

	private void openContract(String uuid, View v) {
		AppUtils.openDirectoryItem(this, DirectoryState.DirectoryType.CONTRACTS, uuid);
	}

	private void openProduct(String uuid, View v) {
		AppUtils.openDirectoryItem(this, DirectoryState.DirectoryType.PRODUCTS, uuid);
	}

	/**
	 * Shown only for partners. The agreement uuids from the partner are joined as quoted values
	 * into the IN list, and the names are sorted.
	 */
	private void showAgreements()
	{
		TextView lblAgreements = (TextView) findViewById(R.id.tvAgreements);
		TableLayout tlAgreements = (TableLayout) findViewById(R.id.tlAgreements);
		if (item.type != DirectoryState.DirectoryType.PARTNERS) {
			lblAgreements.setVisibility(View.GONE);
			tlAgreements.setVisibility(View.GONE);
			return;
		}
		boolean hasRows = false;
		int rows = 0;
		final Partner partner = (Partner) item;
		final Cursor cursor = Database.rawQuery("SELECT uuid, name " +
				"FROM `agreements` WHERE uuid IN (" + AppUtils.joinQuoted(partner.getAgreementUuids()) + ") ORDER BY name");
		if (cursor != null) {
			try {
				// Clears rows left by an earlier onResume before adding new ones, so the list is
				// not duplicated on return.
				AppUtils.removeViewsFrom(tlAgreements, 1);
				while (cursor.moveToNext()) {
					final LinearLayout layout = new TableRow(this);
					tlAgreements.addView(layout);
					rows++;
					// Counting starts at 1, so the 2nd, 4th and later even rows get the EvenRow
					// background.
					if (rows % 2 == 0)
						layout.setBackgroundResource(R.color.EvenRow);
					TextView txt = new TextView(this);
					txt.setTextSize(16);
					txt.setText(AppUtils.getCursorString(cursor, "name") + " ");
					txt.getLinksClickable();
					txt.setTextColor(android.graphics.Color.BLUE);
					layout.addView(txt);
					final String uuid = AppUtils.getCursorString(cursor, "uuid");
					// The uuid is captured per row, so each name opens its own agreement.
					txt.setOnClickListener(v -> openAgreement(uuid, v));
					final ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(0, 0, 0, 20);
					layout.setLayoutParams(params);
					hasRows = true;
				}
			} finally {
				cursor.close();
			}
		}
		// Both the label and the table are hidden when the query returns null or no rows.
		if (!hasRows) {
			lblAgreements.setVisibility(View.GONE);
			tlAgreements.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the fixed header rows. An empty code hides its row, the telephone is shown unparsed,
	 * and the debt comes from getTotalDebt.
	 */
	private void showHeader() {
		// Code
		if (!item.code.isEmpty())
			((TextView) findViewById(R.id.tvCode)).setText(item.code);
		else
			findViewById(R.id.trCode).setVisibility(View.GONE);
		// Name
		((TextView) findViewById(R.id.tvName)).setText(item.name);
		// Group
		((TextView) findViewById(R.id.tvGroup)).setText(item.getParent().name);
		// Phone
		if (item.type == DirectoryState.DirectoryType.CLIENTS) {
			((TextView) findViewById(R.id.tvTelephone)).setText(((Client) item).telephone);
		} else if (item.type == DirectoryState.DirectoryType.PARTNERS) {
			((TextView) findViewById(R.id.tvTelephone)).setText(((Partner) item).telephone);
		}
		// Total debt
		((TextView) findViewById(R.id.tvTotalDept)).setText(AppUtils.formatAmount(getTotalDebt()));
	}

	/**
	 * Shown only for partners. It lists the clients whose partner column holds this uuid, and each
	 * name opens that client.
	 */
	private void showClients() {
		TextView lblClients = (TextView) findViewById(R.id.tvClients);
		TableLayout tlClients = (TableLayout) findViewById(R.id.tlClients);
		if (item.type != DirectoryState.DirectoryType.PARTNERS) {
			lblClients.setVisibility(View.GONE);
			tlClients.setVisibility(View.GONE);
			return;
		}
		boolean hasRows = false;
		final Cursor cursor = Database.rawQuery("SELECT uuid, name FROM `clients` WHERE partner=" +
				DatabaseUtils.sqlEscapeString(item.getUuid()) + " ORDER BY name");
		if (cursor != null) {
			try {
				// Starts clearing at child 0, unlike the other tables here, which start at child
				// 1.
				AppUtils.removeViewsFrom(tlClients, 0);
				while (cursor.moveToNext()) {
					final LinearLayout layout = new TableRow(this);
					tlClients.addView(layout);
					TextView txt = new TextView(this);
					txt.setTextSize(16);
					txt.setText(AppUtils.getCursorString(cursor, "name"));
					txt.getLinksClickable();
					txt.setTextColor(ContextCompat.getColor(this, R.color.hyperlink_textcolor));
					layout.addView(txt);
					final String uuid = AppUtils.getCursorString(cursor, "uuid");
					txt.setOnClickListener(v -> openClient(uuid, v));
					hasRows = true;
				}
			} finally {
				cursor.close();
			}
		}
		if (!hasRows) {
			lblClients.setVisibility(View.GONE);
			tlClients.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the buyer table (isSuppliers false) or the supplier table (true), for clients only. A
	 * first pass over the matching contracts decides whether there are any rows at all. It also
	 * decides whether the price type and discount columns have any values. A second query then
	 * fetches the rows to display.
	 */
	private void showContracts(boolean isSuppliers) {
		TextView lblContracts = (TextView) findViewById(isSuppliers ? R.id.tvContractsSupplier :
				R.id.tvContractsBuyer);
		TableLayout tlContracts = (TableLayout) findViewById(isSuppliers ? R.id.tlContractsSupplier :
				R.id.tlContractsBuyer);
		if (item.type != DirectoryState.DirectoryType.CLIENTS) {
			lblContracts.setVisibility(View.GONE);
			tlContracts.setVisibility(View.GONE);
			return;
		}
		boolean hasRows = false;
		boolean hasPriceTypes = false;
		boolean hasDiscounts = false;
		Cursor cursor = Database.rawQuery("SELECT contracts.uuid, price_type, discount " +
				"FROM `contracts` WHERE client=" + DatabaseUtils.sqlEscapeString(item.getUuid()) + " AND is_supplier=" +
				AppUtils.boolToInt(isSuppliers));
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					// A non-empty price type in any contract keeps the price type column. A
					// non-zero discount in any contract keeps the discount column.
					if (!TextUtils.isEmpty(AppUtils.getCursorString(cursor, "price_type")))
						hasPriceTypes = true;
					if (AppUtils.getCursorDouble(cursor, "discount") != 0) {
						hasRows = true;
						hasDiscounts = true;
						continue;
					}
					hasRows = true;
				}
			} finally {
				cursor.close();
			}
		}
		// With no contracts for this side, the label and table are hidden and the second query is
		// skipped.
		if (!hasRows) {
			lblContracts.setVisibility(View.GONE);
			tlContracts.setVisibility(View.GONE);
			return;
		}
		// The company and price type names come from LEFT JOINs, so contracts without matches
		// still appear. Price names are turned into "" by IFNULL. Basic contracts come first, then
		// the rest by name.
		cursor = Database.rawQuery("SELECT contracts.uuid, contracts.name, companies.name AS company, " +
				"IFNULL(pricetypes.name, '') AS price_name, contracts.discount, " +
				"`account` FROM `contracts` LEFT JOIN `companies` ON contracts.company = companies.uuid " +
				"LEFT JOIN `pricetypes` ON contracts.price_type = pricetypes.uuid " +
				"WHERE contracts.client=" + DatabaseUtils.sqlEscapeString(item.getUuid()) + " AND is_supplier=" +
				AppUtils.boolToInt(isSuppliers) + " ORDER BY contracts.is_basic DESC, contracts.name");
		if (cursor != null) {
			try {
				// Collapse columns if necessary (all values are empty)
				if (!hasPriceTypes)
					tlContracts.findViewById(R.id.tvPriceType).setVisibility(View.GONE);
				if (!hasDiscounts)
					tlContracts.findViewById(R.id.tvDiscount).setVisibility(View.GONE);
				// Show data
				AppUtils.removeViewsFrom(tlContracts, 1);
				// Holds the previous row's company. A company heading is added only when the
				// company changes, so the grouping depends on the row order.
				String company = "";
				while (cursor.moveToNext()) {
					String nextCompany = AppUtils.getCursorString(cursor, "company");
					// Company
					LinearLayout layout = new TableRow(this);
					tlContracts.addView(layout);
					if (!nextCompany.equals(company))
					{
						TextView txt = new TextView(this);
						txt.setTextSize(16);
						txt.setText(nextCompany + " ");
						layout.addView(txt);
					}
					// Contract
					layout = new TableRow(this);
					tlContracts.addView(layout);
					TextView txt = new TextView(this);
					txt.setTextSize(16);
					// The three leading spaces indent each contract under its company heading.
					txt.setText("   " + AppUtils.getCursorString(cursor, "name") + " ");
					txt.getLinksClickable();
					txt.setTextColor(ContextCompat.getColor(this, R.color.hyperlink_textcolor));
					layout.addView(txt);
					final String uuid = AppUtils.getCursorString(cursor, "uuid");
					txt.setOnClickListener(v -> openContract(uuid, v));
					if (hasPriceTypes) {
						txt = new TextView(this);
						txt.setTextSize(16);
						txt.setGravity(Gravity.LEFT);
						txt.setText(AppUtils.getCursorString(cursor, "price_name") + " ");
						layout.addView(txt);
					}
					if (hasDiscounts) {
						txt = new TextView(this);
						txt.setTextSize(16);
						txt.setGravity(Gravity.RIGHT);
						txt.setText(AppUtils.formatAmount(AppUtils.getCursorDouble(cursor, "discount")) +
								" % ");
						layout.addView(txt);
					}
					txt = new TextView(this);
					txt.setTextSize(16);
					txt.setGravity(Gravity.RIGHT);
					// The last column is the contract's account balance.
					txt.setText(AppUtils.formatAmount(AppUtils.getCursorDouble(cursor, "account")));
					layout.addView(txt);
					// Next
					company = nextCompany;
				}
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * Only for clients with the GPS feature. It stores the client's coordinates in the field and
	 * shows them underlined. In every other case, coordinates keeps its earlier value, which
	 * starts as "".
	 */
	private void showCoordinates() {
		if (item.type == DirectoryState.DirectoryType.CLIENTS &&
				AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.GPS))
			if (item.type == DirectoryState.DirectoryType.CLIENTS) {
				final Client client = (Client) item;
				coordinates = client.getLatLng();
				((TextView) findViewById(R.id.tvCoordinates)).setText(Html.fromHtml("<u>" + coordinates +
						"</u>", 0));
			}
	}

	private void showAddresses() {
		final TextView lblAddress = (TextView) findViewById(R.id.tvAddress);
		// With GPS, the main address is drawn as an underlined link. It is made clickable only
		// when it is non-empty.
		if (AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.GPS)) {
			lblAddress.setTextColor(ContextCompat.getColor(this, R.color.hyperlink_textcolor));
			lblAddress.setText(Html.fromHtml("<u>" + getAddress() + "</u>", Html.FROM_HTML_MODE_LEGACY));
			if (!getAddress().isEmpty())
				lblAddress.setOnClickListener(v -> openAddressMap(v));
		} else
			lblAddress.setText(getAddress());
		// Additional addresses
		final TableLayout tlAdditional = (TableLayout) findViewById(R.id.tlAddresses);
		// Clears additional address rows left by an earlier onResume.
		AppUtils.removeViewsFrom(tlAdditional, 1);
		boolean hasRows = false;
		int rows = 0;
		// Additional addresses come from the addresses table for this uuid, sorted by name.
		final Cursor cursor = Database.rawQuery("SELECT name FROM `addresses` " +
				"WHERE client=" + DatabaseUtils.sqlEscapeString(item.getUuid()) + " ORDER BY name");
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					final String address = AppUtils.getCursorString(cursor, "name");
					final TextView txt = new TextView(this);
					// Zero width with weight 1 lets the text take the row's width and wrap over
					// several lines instead of scrolling.
					txt.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F));
					txt.setHorizontallyScrolling(false);
					txt.setSingleLine(false);
					txt.setMaxLines(Integer.MAX_VALUE);
					txt.setTextSize(16);
					// Additional addresses open on the map only when the GPS feature is on;
					// otherwise they are plain text.
					if (AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.GPS)) {
						txt.getLinksClickable();
						txt.setTextColor(ContextCompat.getColor(this, R.color.hyperlink_textcolor));
						txt.setText(address);
						txt.setOnClickListener(v -> openAddress(address, v));
					} else
						txt.setText(address);
					tlAdditional.addView(txt);
					rows++;
					if (rows % 2 == 0)
						txt.setBackgroundResource(R.color.EvenRow);
					hasRows = true;
				}
			} finally {
				cursor.close();
			}
		}
		// Only the table is hidden here; the main address label stays visible.
		if (!hasRows)
			tlAdditional.setVisibility(View.GONE);
	}

	/**
	 * Shown only for partners. Each row sums partner_calculations.account for one company and
	 * client pair of this partner, and the rows are sorted by company name, then client name.
	 */
	private void showCalculations()
	{
		TextView lblCalculations = (TextView) findViewById(R.id.tvClientCalculations);
		TableLayout tlCalculations = (TableLayout) findViewById(R.id.tlClientCalculations);
		if (item.type != DirectoryState.DirectoryType.PARTNERS) {
			lblCalculations.setVisibility(View.GONE);
			tlCalculations.setVisibility(View.GONE);
			return;
		}
		boolean hasRows = false;
		int rows = 0;
		final Cursor cursor = Database.rawQuery("SELECT companies.name AS company_name, clients.name AS client_name, " +
				" SUM(partner_calculations.account) AS account " +
				"FROM partner_calculations LEFT JOIN `companies` ON partner_calculations.company = companies.uuid " +
				"LEFT JOIN `clients` ON partner_calculations.client = clients.uuid " +
				"WHERE partner_calculations.partner = " + DatabaseUtils.sqlEscapeString(item.getUuid()) + " " +
				"GROUP BY partner_calculations.company, partner_calculations.client " +
				"ORDER BY company_name, client_name");
		if (cursor != null) {
			try {
				// A non-zero row count both clears the old rows and marks the table as having
				// rows.
				if (cursor.getCount() > 0) {
					AppUtils.removeViewsFrom(tlCalculations, 1);
					while (cursor.moveToNext()) {
						final LinearLayout layout = new TableRow(this);
						tlCalculations.addView(layout);
						rows++;
						if (rows % 2 == 0)
							layout.setBackgroundResource(R.color.EvenRow);
						TextView txt = new TextView(this);
						txt.setTextSize(16);
						txt.setText(AppUtils.getCursorString(cursor, "company_name") + " ");
						layout.addView(txt);
						txt = new TextView(this);
						txt.setTextSize(16);
						txt.setText(AppUtils.getCursorString(cursor, "client_name") + " ");
						layout.addView(txt);
						final ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						// Gives each row a 20 px bottom margin, as in the agreements table.
						params.setMargins(0, 0, 0, 20);
						layout.setLayoutParams(params);
						txt = new TextView(this);
						txt.setTextSize(16);
						txt.setGravity(Gravity.RIGHT);
						txt.setText(AppUtils.formatAmount(AppUtils.getCursorDouble(cursor, "account")));
						layout.addView(txt);
					}
					hasRows = true;
				}
			} finally {
				cursor.close();
			}
		}
		if (!hasRows) {
			lblCalculations.setVisibility(View.GONE);
			tlCalculations.setVisibility(View.GONE);
		}
	}

	/**
	 * Lists the products recommended for this record, with an optional description and the
	 * recommended count.
	 */
	private void showRecommendedProducts() {
		final Cursor cursor = Database.rawQuery("SELECT products.uuid AS uuid, products.code AS code, products.article AS article, products.name AS product_name, " +
				"descriptions.name AS description, recommended_products.count FROM `recommended_products` "
				+ "LEFT JOIN `products` ON recommended_products.product = products.uuid "
				+ "LEFT JOIN `descriptions` ON recommended_products.description = descriptions.uuid "
				+ "WHERE recommended_products.client=" + DatabaseUtils.sqlEscapeString(item.getUuid()) + " "
				+ "ORDER BY products.name, descriptions.name");
		final TextView lblRecommended = (TextView) findViewById(R.id.tvRecommendedProducts);
		final TableLayout tlRecommended = (TableLayout) findViewById(R.id.tlRecommendedProducts);
		AppUtils.removeViewsFrom(tlRecommended, 1);
		boolean hasRows = false;
		int rows = 0;
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					final LinearLayout layout = new TableRow(this);
					tlRecommended.addView(layout);
					rows++;
					if (rows % 2 == 0)
						layout.setBackgroundResource(R.color.EvenRow);
					// For example, with code and article both shown, code "A1", article "X", name
					// "Bolt" and description "M6", the caption is "A1. X. Bolt (M6)".
					String caption = "";
					if (AppSettings.showCode)
						caption += AppUtils.getCursorString(cursor, "code") + ". ";
					if (AppSettings.showArticle)
						caption += AppUtils.getCursorString(cursor, "article") + ". ";
					caption += AppUtils.getCursorString(cursor, "product_name");
					final String description = AppUtils.getCursorString(cursor, "description");
					if (!description.isEmpty())
						caption += " (" + description + ")";
					TextView txt = new TextView(this);
					txt.setTextSize(16);
					txt.setText(caption + " ");
					txt.getLinksClickable();
					txt.setTextColor(ContextCompat.getColor(this, R.color.hyperlink_textcolor));
					// Weights 75 and 25 split the row 3:1 between the product caption and the
					// count.
					txt.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 75f));
					layout.addView(txt);
					final String uuid = AppUtils.getCursorString(cursor, "uuid");
					txt.setOnClickListener(v -> openProduct(uuid, v));
					txt = new TextView(this);
					txt.setTextSize(16);
					txt.setGravity(Gravity.RIGHT);
					txt.setText(AppUtils.formatQuantity(AppUtils.getCursorDouble(cursor, "count")));
					txt.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 25f));
					layout.addView(txt);
					hasRows = true;
				}
			} finally {
				cursor.close();
			}
		}
		if (!hasRows) {
			lblRecommended.setVisibility(View.GONE);
			tlRecommended.setVisibility(View.GONE);
		}
	}

	/**
	 * Dispatches clicks by view id. Dialog-based actions pass an action id that onItemChosen or
	 * onYes later switches on.
	 */
	public void btnClick(View v)
	{
		switch (v.getId()) {
			case R.id.btnHelp:
				AppUtils.openHelp(this, "", "");
				break;
			case R.id.ivPicture: {
				final Intent intent = new Intent(this, PictureActivity.class);
				intent.putExtra("AT.Item", item.getUuid());
				intent.putExtra("ShowError", true);
				startActivity(intent);
				break;
			}
			case R.id.tvCoordinates:
				TrackerManager.openMap(this, coordinates, item.name, "");
				break;
			case R.id.btnMap:
				// Opens known coordinates directly; otherwise it geocodes the main address.
				if (!coordinates.isEmpty())
					TrackerManager.openMap(this, coordinates, item.name, "");
				else
					showAddressOnMap("");
				break;
			case R.id.btnSettings:
				startActivity(new Intent(this, PrefsActivity.class));
				break;
			case R.id.btnCall:
				callPhone();
				break;
			case R.id.btnDocuments: {
				LinkedHashMap<String, String> listItems = new LinkedHashMap<>();
				// Clients are offered visible stock document types and partners visible order or
				// purchase types. The key is the enum name, which onItemChosen parses back.
				for (Document.DocumentType type : Document.DocumentType.values()) {
					if (item.type == DirectoryState.DirectoryType.CLIENTS) {
						if (AppUtils.isStockDocument(type) && AppUtils.isDocumentVisible(type))
							listItems.put(type.name(), type.getName(false));
					} else if (item.type == DirectoryState.DirectoryType.PARTNERS) {
						if (AppUtils.isOrderOrPurchaseDocument(type) && AppUtils.isDocumentVisible(type))
							listItems.put(type.name(), type.getName(false));
					}
				}
				ImportListDialog.newInstance(listItems, getString(R.string.TypeOfDocumentBeingCreated),
						"documents").show(getSupportFragmentManager(), "documents_dialog");
				break;
			}
			case R.id.btnReports: {
				LinkedHashMap<String, String> listItems = new LinkedHashMap<>();
				// Three built-in reports, followed by any reports registered for this directory
				// type's key. onItemChosen reads keys that are not enum names as universal report
				// ids.
				listItems.put(Report.ReportType.ORDERS.name(), Report.ReportType.ORDERS.getTitle(0, true));
				listItems.put(Report.ReportType.SALES.name(), Report.ReportType.SALES.getTitle(0, true));
				listItems.put(Report.ReportType.Calculations.name(),
						Report.ReportType.Calculations.getTitle(0, false));
				listItems.putAll(Report.findReportsByPage(item.type.getKey()));
				ImportListDialog.newInstance(listItems, getString(R.string.Reports),
						"reports").show(getSupportFragmentManager(), "reports_dialog");
				break;
			}
			case R.id.btnPrint:
				// A single print form opens PrintActivity directly; any other count shows the
				// chooser.
				if (printForms.size() == 1) {
					final Intent intent = new Intent(this, PrintActivity.class);
					intent.putExtra("AT.ExtraUuid", item.getPath());
					intent.putExtra("AT.PrintFormId", printForms.keySet().
							iterator().next());
					startActivity(intent);
				}
				else
					ImportListDialog.newInstance(printForms,
							getString(R.string.PrintForms), "print_forms").show(getSupportFragmentManager(), "print_forms_dialog");
				break;
			case R.id.btnEdit:
				if (!AppUtils.checkEditable(item.getStatus()))
					break;
				// Set before starting the editor so that onResume reloads the edited record.
				reloadOnResume = true;
				final Intent intent = new Intent(this, NewClientActivity.class);
				intent.putExtra("AT.Item", item.getUuid());
				startActivity(intent);
				break;
			case R.id.btnCategories: {
				Intent intent1 = new Intent(this, ChooseCategoriesActivity.class);
				intent1.putExtra("AT.ExtraUuid", item.getPath());
				intent1.putExtra("AT.ReadOnly", true);
				startActivity(intent1);
				break;
			}
            case R.id.btnDeleteClient:
                if (!AppUtils.checkEditable(item.getStatus()))
                    break;
                // The deletion itself happens in onYes once the user confirms.
                OkCancelDialogFragment.newInstance("", getString(R.string.
                        Question_DeleteClient), "delete_client").
                        show(getSupportFragmentManager(), "delete_client_dialog");
                break;
            case R.id.btnSetCoordinates:
                OkCancelDialogFragment.newInstance("", getString(R.string.
                        Question_FixCoordinates), "set_coordinates").
                        show(getSupportFragmentManager(), "set_coordinates_dialog");
                break;
        }
    }

    @Override
    public void onNo(String dialogId) {
    }

    @Override
    public void onYes(String dialogId) {
        switch (dialogId) {
            // Deletion is refused while documents refer to the client, and each one is listed in a
            // popup. Editability is checked again, and the screen closes only when delete()
            // returns true.
            case "delete_client": {
            	boolean canDelete = true;
                // Find any dependent documents
                final ArrayList<Document> dependentDocuments = ((Client) item).getDocuments();
                if (!dependentDocuments.isEmpty()) {
					canDelete = false;
                    String message = getString(R.string.RemovalImpossibleDependentDocuments);
                    for (Document document : dependentDocuments)
                        message += "\n" + document.describe(true, true, true);
					AppUtils.showPopup(this, "", message, null);
                }
				if (canDelete && AppUtils.checkEditable(item.getStatus()) && ((Client) item).delete())
					finish();
                break;
            }
            case "set_coordinates": {
                // Needs either the GPS or the network location provider, and a non-empty last
                // known location.
                if (!GPSTracker.LocationState.isGpsEnabled() && !GPSTracker.LocationState.isNetworkEnabled()) {
                    AppUtils.showWarning(getString(R.string.NetworkAndGpsProviderIsOff), true);
                    return;
                }
                if (AppUtils.isEmptyLatLng(GPSTracker.LocationState.lastLatLng)) {
                    AppUtils.showWarning(getString(R.string.CurrentCoordinatesNotReceived), false);
                    return;
                }
                // Writes the location with 5 decimals and sets the status to ExportedToCenter in a
                // single UPDATE on this uuid.
                final LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
                fields.put("lat_lng", AppUtils.formatLatLng(GPSTracker.LocationState.lastLatLng, 5));
                fields.put("status", AppUtils.exportStatusToInt(MyApplication.ClientStatus.ExportedToCenter));
                final String sql = AppUtils.buildUpdateSql("clients", fields,
                        "uuid=" + DatabaseUtils.sqlEscapeString(item.getUuid()));
                Database.database.execSQL(sql);
                AppUtils.showInfoToast(getString(R.string.ClientCoordinatesRecorded), false);
                // Re-reads the client so that showCoordinates sees the new value, then refreshes
                // the buttons that depend on it.
                item = new Client(item.getUuid());
                showCoordinates();
                updateButtons();
                break;
            }
        }
    }

	@Override
	public void onGeocoded(LatLng latLng, String address, ArrayList<String> mapUrls) {
		if (!AppUtils.isEmptyLatLng(latLng)) {
			TrackerManager.LocationState.resolveAddress(latLng);
			TrackerManager.openMap(this, latLng.latitude + "," + latLng.longitude, item.name, address);
		} else if (!mapUrls.isEmpty())
			AppUtils.showPopup(this, "", AppUtils.joinLines(mapUrls), null);
	}

	@Override
	public void onItemChosen(String data, String actionId) {
		switch (actionId) {
			case "telephones":
				final Intent callIntent = new Intent(Intent.ACTION_CALL);
				// ACTION_CALL needs the CALL_PHONE permission that callPhone already obtained. Any
				// failure to start the call is shown as a warning and logged.
				callIntent.setData(Uri.parse("tel:" + data));
				try {
					startActivity(callIntent);
				}
				catch (Exception ex) {
					AppUtils.showWarning(getString(R.string.ErrorCallPhone), true);
					AppUtils.logError(ex.toString(), "9041397c-e968-11e8-9f32-f2801f1b9fd1");
				}
				break;
			case "documents": {
				// The new document is opened with this client or partner passed in as the record
				// in use.
				final ArrayList<Document.DocumentItemRef> beingUsedItems = new ArrayList<>();
				if (item.type == DirectoryState.DirectoryType.CLIENTS)
					beingUsedItems.add(new Document.DocumentItemRef(DirectoryState.DirectoryType.CLIENTS, item.getUuid()));
				else if (item.type == DirectoryState.DirectoryType.PARTNERS)
					beingUsedItems.add(new Document.DocumentItemRef(DirectoryState.DirectoryType.PARTNERS, item.getUuid()));
				Document.openEditor(this, Document.parseType(data), null,
						null, beingUsedItems);
				break;
			}
			case "reports": {
				Report.ReportType reportType = Report.parseType(data);
				int universalReportId = 0;
				// For example, "ORDERS" maps to its own type with id 0, while "17" maps to
				// UNIVERSAL with id 17. A key that parses to 0 is rejected with a warning.
				if (reportType == Report.ReportType.UNDEFINED) {
					universalReportId = AppUtils.parseIntOr(data, 0);
					if (universalReportId != 0)
						reportType = Report.ReportType.UNIVERSAL;
					else {
						AppUtils.showWarning("Error getting report type!", true);
						return;
					}
				}
				final Intent intent = new Intent(this, ReportsActivity.class);
				intent.putExtra("AT.ReportType", reportType.name());
				intent.putExtra("AT.UniversalReportId", universalReportId);
				intent.putExtra("AT.RunReportOnOpen", true);
				// Clients are passed as AT.Client and every other type as AT.Partner.
				if (item.type == DirectoryState.DirectoryType.CLIENTS)
					intent.putExtra("AT.Client", item.getUuid());
				else
					intent.putExtra("AT.Partner", item.getUuid());
				startActivity(intent);
				break;
			}
			case "print_forms": {
				final Intent intent = new Intent(this, PrintActivity.class);
				// The chosen key is the print form id, sent together with the item's path.
				intent.putExtra("AT.ExtraUuid", item.getPath());
				intent.putExtra("AT.PrintFormId", data);
				startActivity(intent);
				break;
			}
		}
	}
}
