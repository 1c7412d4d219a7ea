package ua.calvemex.sync;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import app.base.BaseEdgeToEdgeActivity;

/**
 * Lists the addresses saved by the address search, newest first. A tap returns the row's _id as
 * the long extra "AT.HistoryAddressId"; SearchAddressDialog then reads the row itself.
 */
public class HistoryAddressesActivity extends BaseEdgeToEdgeActivity {

    /** One `history_addresses` row: title is the city, address the street, details the house. */
    static class HistoryAddress {
        long id;
        String title, address, details;

        HistoryAddress(long id, String title, String address, String details) {
            this.id = id;
            this.title = title;
            this.address = address;
            this.details = details;
        }
    }

    private final ArrayList<HistoryAddress> addresses = new ArrayList<>();
    private HistoryAddressesAdapter adapter;

    private void loadAddresses() {
        addresses.clear();
        // saveHistoryAddress re-inserts a repeated address, so the highest _id is the latest use.
        Cursor cursor = TrackingDatabase.query("SELECT _id, city, street, house FROM `history_addresses` ORDER BY _id DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // The city, street and house columns become title, address and details.
                    addresses.add(new HistoryAddress(AppUtils.getCursorLong(cursor, "_id"),
                            AppUtils.getCursorString(cursor, "city"),
                            AppUtils.getCursorString(cursor, "street"),
                            AppUtils.getCursorString(cursor, "house")));
                }
            } finally {
                cursor.close();
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // The row's _id is returned, not the list position, so the caller can read the row again.
        intent.putExtra("AT.HistoryAddressId", adapter.getItem(position).id);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_addresses);
        setTitle(getString(R.string._app_name) + " - " + getString(R.string.HistoryAddresses));

        ListView itemsList = findViewById(R.id.lvItems);
        adapter = new HistoryAddressesAdapter(this, addresses);
        itemsList.setAdapter(adapter);
        // The empty view is shown while no address is saved.
        itemsList.setEmptyView(findViewById(R.id.tvEmpty));
        itemsList.setOnItemClickListener(this::onItemClick);

        // The list is read only once, here; it is not read again on resume.
        loadAddresses();
    }
}
