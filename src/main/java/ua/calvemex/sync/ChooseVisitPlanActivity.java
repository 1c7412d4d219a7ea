/*
 * Edits one visit-plan line of a document, loaded in onCreate from the "AT.DocumentType",
 * "AT.Document" and "AT.DocumentLineId" extras. The screen shows the client's name, address,
 * coordinates and visit purpose, along with an editable outcome and an executed checkbox. On OK it
 * writes the outcome, executed flag, visit date and last device position into the line's link and
 * saves the line. When the line is marked executed and the no-GPS rule is on, OK is refused
 * without location permission. It is also refused when the last device position is farther from
 * the client than the configured maximum distance. The click handlers rely on the fields set in
 * onCreate, which finishes the screen early if the line cannot be found.
 */
package ua.calvemex.sync;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import app.base.IntentExtras;

public class ChooseVisitPlanActivity extends AppCompatActivity implements TrackerSync.GeocodeCallback {

    EditText outcomeText;
    CheckBox executedCheckBox;

    /**
     * Client coordinates as text, filled in onCreate. An empty value hides the coordinates row.
     * Otherwise the value is handed to the map when the coordinates are tapped.
     */
    String coordinates = "";
    Client visitItem;

    private Document.DocumentLine documentLine;
    Document document;

    /**
     * Starts an address lookup for the client. The result arrives later through onGeocoded,
     * because this activity is passed in as the callback. This handler is only attached when the
     * address is non-empty.
     */
    private void openAddressMap(View v) {
        new TrackerSync.AddressGeocoder(this, this, visitItem.address);
    }

    public void btnClick(View view) {

        int id = view.getId();

        switch (id) {

            case R.id.btnOk:

                // The default of 0 turns the distance limit off. The limit is only checked for
                // executed visits while the no-GPS rule is on.
                int MaximumDistance = AppSettings.getIntPref("RuleMaximumDistanceFixingDocument", 0);

                if (executedCheckBox.isChecked() && AppSettings.RuleSettings.ruleNoCreateDocumentWithoutGps) {
                    if(!AppUtils.hasLocationPermission()) {
                        AppUtils.showInfoToast(getString(R.string.NoCreateDocumentWithoutGps), false);
                        return;
                    } else {
                        if (MaximumDistance > 0) {
                            LatLng clientCoordinates = AppUtils.parseLatLng(visitItem.getLatLng());
                            // Clients with no stored coordinates skip the distance limit. Example:
                            // with a limit of 500, a distance of 1234 m becomes 1.234 km, is shown
                            // rounded to 1.2, and the save is refused.
                            if (!AppUtils.isEmptyLatLng(clientCoordinates)) {
                                LatLng deviceCoordinates = GPSTracker.LocationState.lastLatLng;
                                int distance = GPSTracker.distanceMeters(deviceCoordinates, clientCoordinates);
                                if (distance > MaximumDistance) {
                                    double distanceKm = (double) distance / 1000d;
                                    String msg = getString(R.string.DistanceToPointTooGreat) + ": " + AppUtils.roundHalfUp(distanceKm, 1) + " км.";
                                    AppUtils.showInfoToast(msg, true);
                                    return;
                                }
                            }
                        }
                    }
                }

                documentLine.link.outcome = outcomeText.getText().toString();
                documentLine.link.executed = executedCheckBox.isChecked();
                // Unchecking executed clears the visit date, so only executed visits carry a date.
                documentLine.link.visitDate = (documentLine.link.executed) ? AppUtils.nowSqlFormatted(false):"";

                // Without a device fix, the coordinates already stored on the line are left
                // unchanged.
                if(!AppUtils.isEmptyLatLng(GPSTracker.LocationState.lastLatLng)){
                    documentLine.link.latLng = GPSTracker.LocationState.lastLatLng.latitude + ", " + GPSTracker.LocationState.lastLatLng.longitude;
                }

                // запись в БД
                documentLine.save();

                finish();
                break;

            case R.id.btnCancel:
                finish();
                break;

            case R.id.tvCoordinates:
                TrackerManager.openMap(this, coordinates, visitItem.name, "");
                break;

            case R.id.tvName:
                AppUtils.openDirectoryItem(this, DirectoryState.DirectoryType.CLIENTS, visitItem.getUuid());
                break;

        }
    }

    @Override
    public void onGeocoded(LatLng result, String addressTitle, ArrayList<String> messages) {
        // A found point is opened on the map as "lat,lng" together with the resolved address
        // title. On failure the collected messages are shown, and nothing happens if there are
        // none.
        if(!AppUtils.isEmptyLatLng(result)) {
            TrackerManager.LocationState.resolveAddress(result);
            TrackerManager.openMap(this, result.latitude + "," + result.longitude, visitItem.name, addressTitle);
        } else {
            if(!messages.isEmpty()){
                AppUtils.showPopup(this, "", AppUtils.joinLines(messages), null);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_visitplan);


        String docType = IntentExtras.getStringExtra(getIntent(), "AT.DocumentType");
        Document.DocumentType documentType = Document.parseType(docType);
        String docUuid = IntentExtras.getStringExtra(getIntent(), "AT.Document");

        document = Document.create(docUuid, documentType, true);
        documentLine = document.lineById(IntentExtras.getLongExtra(getIntent(), "AT.DocumentLineId"));
    
        // A missing line ends the screen here, before any view setup reads documentLine or
        // visitItem.
        if(documentLine == null){
            AppUtils.showWarning("Row is empty!", false);
            finish();
            return;
        }

        outcomeText = findViewById(R.id.txtVisitOutcome);
        executedCheckBox = findViewById(R.id.chkExecuted);

        executedCheckBox.setChecked(documentLine.link.executed);

        visitItem = documentLine.link.client;

        coordinates = visitItem.getLatLng();
        TextView tvName = findViewById(R.id.tvName);
        tvName.setText(visitItem.name);


        TextView tvAddress = findViewById(R.id.tvAddress);
        tvAddress.setTextColor(ContextCompat.getColor(this, R.color.hyperlink_textcolor));
        tvAddress.setText(Html.fromHtml("<u>" + visitItem.address + "</u>"));
        // The underlined address is always shown, but it only becomes clickable when there is text
        // to geocode.
        if(!visitItem.address.isEmpty()){
            tvAddress.setOnClickListener(this::openAddressMap);
        }

        if(!coordinates.isEmpty()) {
            TextView tvCoordinates = findViewById(R.id.tvCoordinates);
            tvCoordinates.setText(coordinates);
        }else{
            findViewById(R.id.llCoordinates).setVisibility(View.GONE);
        }

        TextView tvPurpose = findViewById(R.id.tvVisitPurpose);
        tvPurpose.setText(documentLine.link.visitPurpose);

        outcomeText.setText(documentLine.link.outcome);

        // Если не свое устройство и не на тек. распределение задач, то запрет
        if(!(AppUtils.isOwnDevice())){
            // The first ten characters of the document date must equal today's value from
            // nowSqlFormatted(true). Otherwise OK is disabled, while Cancel stays usable.
            if(!document.date.substring(0, 10).equals(AppUtils.nowSqlFormatted(true))){
                findViewById(R.id.btnOk).setEnabled(false);
            }
        }
    }
}
