package ua.calvemex.sync;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.location.Priority;

import java.util.LinkedHashMap;
import java.util.Map;

import app.base.BaseEdgeToEdgeActivity;

/**
 * Edits the location request of each tracking mode: priority, minimum time (shown in seconds,
 * stored in ms), minimum distance and maximum accuracy (metres). The values are saved in onPause,
 * as in PrefsActivity; GPSTracker reads them when it next requests updates.
 */
public class LocationAccuracyPowerActivity extends BaseEdgeToEdgeActivity {

    // Spinner positions in the order of the priority names below.
    private static final int[] PRIORITIES = {Priority.PRIORITY_HIGH_ACCURACY, Priority.PRIORITY_BALANCED_POWER_ACCURACY,
            Priority.PRIORITY_LOW_POWER, Priority.PRIORITY_PASSIVE};

    // Each mode has its own copy of the included block, found by the include's id.
    private final Map<GPSTracker.TrackingMode, View> blocks = new LinkedHashMap<>();

    /**
     * A stored priority that is not in PRIORITIES shows as position 0. The next save then writes
     * high accuracy over it.
     */
    private static int priorityPosition(int priority) {
        for (int i = 0; i < PRIORITIES.length; i++) {
            if (PRIORITIES[i] == priority)
                return i;
        }
        return 0;
    }

    /**
     * Minimum time is shown as the stored ms divided by 1000. Distance and accuracy are cut to
     * whole metres, so 12.7 shows as 12 and is saved as 12.
     */
    private void loadSettings() {
        for (Map.Entry<GPSTracker.TrackingMode, View> entry : blocks.entrySet()) {
            GPSTracker.TrackingMode mode = entry.getKey();
            View block = entry.getValue();
            ((Spinner) block.findViewById(R.id.spPriority)).setSelection(priorityPosition(AppSettings.GpsSettings.getPriority(mode)));
            ((EditText) block.findViewById(R.id.txtMinTime)).setText(String.valueOf(AppSettings.GpsSettings.getMinTime(mode) / 1000));
            ((EditText) block.findViewById(R.id.txtMinDistance)).setText(String.valueOf((int) AppSettings.GpsSettings.getMinDistance(mode)));
            ((EditText) block.findViewById(R.id.txtMaxAccuracy)).setText(String.valueOf((int) AppSettings.GpsSettings.getMaxAccuracy(mode)));
        }
        ((CheckBox) findViewById(R.id.chkAlwaysAccurateLocation)).setChecked(AppSettings.GpsSettings.isAlwaysAccurate());
    }

    /**
     * A field that is empty or not a number keeps the stored value. The getters raise values
     * below their floors (5 s, 5 m, 10 m) when they are read.
     */
    private void saveSettings() {
        for (Map.Entry<GPSTracker.TrackingMode, View> entry : blocks.entrySet()) {
            GPSTracker.TrackingMode mode = entry.getKey();
            View block = entry.getValue();
            // The spinner position indexes PRIORITIES directly, so the adapter's names must stay
            // in the same order as that array.
            AppSettings.GpsSettings.setPriority(mode, PRIORITIES[((Spinner) block.findViewById(R.id.spPriority)).getSelectedItemPosition()]);
            int seconds = AppUtils.parseIntOr(((EditText) block.findViewById(R.id.txtMinTime)).getText().toString().trim(),
                    (int) (AppSettings.GpsSettings.getMinTime(mode) / 1000));
            // Seconds go back to ms; for example, 30 is stored as 30000.
            AppSettings.GpsSettings.setMinTime(mode, seconds * 1000);
            AppSettings.GpsSettings.setMinDistance(mode, AppUtils.parseIntOr(((EditText) block.findViewById(R.id.txtMinDistance)).getText().toString().trim(),
                    (int) AppSettings.GpsSettings.getMinDistance(mode)));
            AppSettings.GpsSettings.setMaxAccuracy(mode, AppUtils.parseIntOr(((EditText) block.findViewById(R.id.txtMaxAccuracy)).getText().toString().trim(),
                    (int) AppSettings.GpsSettings.getMaxAccuracy(mode)));
        }
        // The always-accurate switch applies to all modes, not to one block.
        AppSettings.putBoolean2("AlwaysAccurateLocation", ((CheckBox) findViewById(R.id.chkAlwaysAccurateLocation)).isChecked());
    }

    public void btnClick(View v) {
        switch (v.getId()) {
            case R.id.btnReset:
                // The stored per-mode values are removed, and the screen shows the defaults again.
                AppSettings.GpsSettings.resetGpsSettings();
                // The reset defaults are written back as stored values on the next onPause,
                // because saving reads the fields.
                loadSettings();
                break;
            case R.id.btnOk:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_accuracy_power);
        setTitle(getString(R.string._app_name) + " - " + getString(R.string.LocationAccuracyPower));

        // The LinkedHashMap keeps this insertion order, which the titles array below follows index
        // by index.
        blocks.put(GPSTracker.TrackingMode.NAVIGATION, findViewById(R.id.llNavigation));
        blocks.put(GPSTracker.TrackingMode.FOREGROUND, findViewById(R.id.llForeground));
        blocks.put(GPSTracker.TrackingMode.BACKGROUND, findViewById(R.id.llBackground));
        int[] titles = {R.string.TrackingModeNavigation, R.string.TrackingModeForeground, R.string.TrackingModeBackground};
        String[] priorityNames = {getString(R.string.PriorityHighAccuracy), getString(R.string.PriorityBalancedPowerAccuracy),
                getString(R.string.PriorityLowPower), getString(R.string.PriorityPassive)};

        int i = 0;
        for (View block : blocks.values()) {
            ((TextView) block.findViewById(R.id.tvTitle)).setText(titles[i++]);
            // Each spinner gets its own adapter instance.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, priorityNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ((Spinner) block.findViewById(R.id.spPriority)).setAdapter(adapter);
        }
        loadSettings();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving in onPause covers leaving by OK, by back or by any other route, so there is no
        // separate save button.
        saveSettings();
    }
}
