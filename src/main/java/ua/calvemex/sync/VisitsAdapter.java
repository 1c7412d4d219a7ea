package ua.calvemex.sync;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of VisitStore.visits: number, time and address of each visit, the route distance from the
 * visit before it, and a delete button that carries the visit as its tag. The button calls the
 * host activity's btnClick, so the context must be that activity.
 */
class VisitsAdapter extends BaseAdapter {
	private final Context context;
	private final LayoutInflater inflater;

	/** Reads the visits again, so each new adapter shows the current rows. */
	public VisitsAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		// The rows are read again here, so building a new adapter is how the screen refreshes the
		// list.
		VisitStore.load();
	}

	@Override
	public int getCount() {
		return VisitStore.visits.size();
	}

	@Override
	public VisitStore.Visit getItem(int position) {
		return VisitStore.visits.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the row's _id, which stays stable across reloads.
		return getItem(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// attachToRoot is false because the ListView attaches the row itself.
			view = inflater.inflate(R.layout.visits_items, parent, false);
		}
		VisitStore.Visit visit = getItem(position);
		((TextView) view.findViewById(R.id.tvName)).setText((position + 1) + ". " + visit.date);
		((TextView) view.findViewById(R.id.tvAddress)).setText(visit.address);
		// The first visit has no leg before it; a leg without a route shows nothing.
		String distance = visit.getDistance() == 0 ? ""
				: AppUtils.roundHalfUp(visit.getDistance() / 1000d, 1) + " " + context.getString(R.string.Kilometer_short);
		((TextView) view.findViewById(R.id.tvDistance)).setText(distance);
		// The tag is set on every bind, so a recycled row's button always carries the visit it now
		// shows.
		view.findViewById(R.id.btnDeleteVisit).setTag(visit);
		return view;
	}
}
