/*
 * Feeds a list of history addresses into rows of the shared directory item layout, one row per
 * address, using each address's id as the row id.
 */
package ua.calvemex.sync;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class HistoryAddressesAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final ArrayList<HistoryAddressesActivity.HistoryAddress> addresses;

	public HistoryAddressesAdapter(HistoryAddressesActivity activity, ArrayList<HistoryAddressesActivity.HistoryAddress> historyAddresses) {
		addresses = historyAddresses;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
	}
	
	@Override
	public HistoryAddressesActivity.HistoryAddress getItem(int position) {
		return addresses.get(position);
	}

	@Override
	public int getCount() {
		return addresses.size();
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.directory_items, parent, false);
		}
		HistoryAddressesActivity.HistoryAddress item = getItem(position);
		// The picture and the second extra line of the reused layout are hidden, and only the name
		// view is filled.
		view.findViewById(R.id.ivPreviewPicture).setVisibility(View.GONE);
		view.findViewById(R.id.tvAddition2).setVisibility(View.GONE);
		TextView textView = (TextView) view.findViewById(R.id.tvName);
		String stringItem = item.address;
		if (!item.details.isEmpty()) {
			stringItem += ", " + item.details;
		}
		// Example: title Home, address Main St 1 and details flat 2 show Home on the first line
		// and Main St 1, flat 2 on the second; empty details drop the comma part.
		stringItem = item.title + "\n" + stringItem;
		textView.setText(stringItem);

		return view;
	}
}
