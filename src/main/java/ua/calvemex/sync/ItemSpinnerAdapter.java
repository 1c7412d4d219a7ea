/*
 * Feeds a spinner from a list of ItemEntry, showing each entry's code in a spinner_items row and
 * reusing rows the spinner hands back.
 */
package ua.calvemex.sync;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class ItemSpinnerAdapter extends BaseAdapter {

    /**
     * Held by reference, so changes to the list appear after notifyDataSetChanged.
     */
    public final ArrayList<ItemEntry> items;
    public final LayoutInflater inflater;

    public ItemSpinnerAdapter(Context context, ArrayList<ItemEntry> items) {
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ItemEntry getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The entry's own id, so the spinner's selected id is that id rather than the position.
        return getItem(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_items, parent, false);
        }

        ItemEntry item = getItem(position);
        ((TextView) convertView.findViewById(R.id.tvSpinnerName)).setText(item.code);

        return convertView;
    }
}
