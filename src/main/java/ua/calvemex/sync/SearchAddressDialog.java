/*
 * Dialog-styled activity for entering an address as city, street and house. The fields start from
 * the shared TrackerManager.LocationState, which is first resolved from coordinates when it holds
 * no address. OK writes the entered values back into that state. When they produce a display text,
 * it saves a history entry and returns that text as the search_address extra with RESULT_OK. A
 * history screen can also be opened to copy a stored address into the fields.
 */
package ua.calvemex.sync;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;

import app.base.IntentExtras;

public class SearchAddressDialog extends AppCompatActivity {

	private ActivityResultLauncher<Intent> historyLauncher;

	private void onHistoryClick(View v) {

		Intent intent = new Intent(this, HistoryAddressesActivity.class);
		historyLauncher.launch(intent);
	}

	/**
	 * When the display text is empty, the dialog stays open with no result set, even though the
	 * entered values have already been written into the shared state.
	 */
	private void onOkClick(TextView cityCountryText, TextView streetText, TextView houseText,
						   CheckBox checkMakeRouteAfterFindByAddress, View v) {

		TrackerManager.LocationState.setLocation(
				cityCountryText.getText().toString(),
				streetText.getText().toString(),
				houseText.getText().toString(),
				checkMakeRouteAfterFindByAddress.isChecked());

		String formattedLocation = TrackerManager.LocationState.getDisplayText();
		if (!formattedLocation.isEmpty()) {

			TrackingDatabase.saveHistoryAddress();

			Intent intent = new Intent();
			intent.putExtra("search_address", formattedLocation);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	private void onCancelClick(View v) {
		finish();
	}

	/**
	 * Static, so it works only on the views passed in. A cancelled history pick, or an id with no
	 * matching row, leaves the fields unchanged.
	 */
	private static void onHistoryResult(TextView cityCountryText, TextView streetText, TextView houseText, ActivityResult data) {
		if (data.getResultCode() == RESULT_OK) {
			// The id is a long, so it is concatenated into the SQL as a plain number.
			long historyId = IntentExtras.getLongExtra(data.getData(), "AT.HistoryAddressId");
			Cursor c = TrackingDatabase.query("SELECT city, street, house FROM `history_addresses`"
					+ " WHERE _id=" + historyId);
			if (c != null) {
				try {
					if (c.moveToNext()) {
						cityCountryText.setText(AppUtils.getCursorString(c, "city"));
						streetText.setText(AppUtils.getCursorString(c, "street"));
						houseText.setText(AppUtils.getCursorString(c, "house"));
					}
				} finally {
					c.close();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to run before setContentView, which the platform requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.search_address);

		TextView cityCountryText = findViewById(R.id.txtCountryCity);
		TextView streetText = findViewById(R.id.txtStreet);
		TextView houseText = findViewById(R.id.txtHouse);
		CheckBox checkMakeRouteAfterFindByAddress = findViewById(R.id.chkMakeRouteAfterFindByAddress);

		double latitude = IntentExtras.getDoubleExtra(getIntent(), "latitude");
		double longitude = IntentExtras.getDoubleExtra(getIntent(), "longitude");
		LatLng targetLatLng = new LatLng(latitude, longitude);

		// Address lookup starts only when no address is stored, before the fields are filled. The
		// coordinates from the intent take priority over the last GPS fix.
		if (TrackerManager.LocationState.isBlank()) {
			if (!AppUtils.isEmptyLatLng(targetLatLng)) {
				TrackerManager.LocationState.resolveAddress(targetLatLng);
			} else if (!AppUtils.isEmptyLatLng(GPSTracker.LocationState.lastLatLng)) {
				TrackerManager.LocationState.resolveAddress(GPSTracker.LocationState.lastLatLng);
			}
		}

		cityCountryText.setText(TrackerManager.LocationState.primary);
		streetText.setText(TrackerManager.LocationState.street);
		houseText.setText(TrackerManager.LocationState.place);
		checkMakeRouteAfterFindByAddress.setChecked(TrackerManager.LocationState.gpsFixed);

		findViewById(R.id.btnHistoryAddress).setOnClickListener(this::onHistoryClick);

		findViewById(R.id.btnOk).setOnClickListener(v -> onOkClick(cityCountryText, streetText, houseText, checkMakeRouteAfterFindByAddress, v));

		findViewById(R.id.btnCancel).setOnClickListener(this::onCancelClick);

		// Result launchers must be registered before the activity reaches STARTED, which is why
		// this happens in onCreate. The callback captures the field views found above.
		historyLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				(ActivityResult data) -> onHistoryResult(cityCountryText, streetText, houseText, data));
	}

	@Override
	public void onStart() {
		super.onStart();

		// Sizes the dialog to 95% of the screen width on each start, so 1080 pixels give 1026; the
		// height follows the content.
		int newWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.95);
		getWindow().setLayout(newWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
