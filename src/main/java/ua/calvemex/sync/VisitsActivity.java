/*
 * Lists the visits held in VisitStore.visits, deletes one or all of them after a confirmation, and
 * fetches routes between consecutive visits to show a total distance. A delete press stores the
 * chosen visit in selectedVisit and then opens a managed dialog, whose Yes handler deletes and
 * refreshes. RouteFetchTask requests routes in the background behind a progress dialog with a
 * Cancel button. After deletions, route fetching and each onResume, refreshList and updateButtons
 * rebuild the list, total distance and button states from the store.
 */
package ua.calvemex.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class VisitsActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

	//---------------------------------------------------------------------------
	// Variables
	//---------------------------------------------------------------------------

	private ListView listView;
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog. As final fields with constant
	 * initializers they can serve as case labels, and they must stay distinct.
	 */
	private final int deleteVisitDialogId = 0;
	private final int deleteAllDialogId = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set layout from XML
		setContentView(R.layout.visits);

        // Configure list view
        listView = (ListView)findViewById(R.id.lvItems);
        AppUtils.setupListView(listView);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Update UI
		updateButtons();
		// Rebuilding here means each return to the screen shows the visits, distance and buttons
		// as VisitStore holds them now.
		refreshList();
	}
	
	public void btnClick(View v) {
		switch (v.getId()) {
		case R.id.btnHelp:
			// Show a help dialog
			AppUtils.openHelp(this, "", "");
			break;
		case R.id.btnMakeVisitRoute:
			// Build a visits route
			startRouteFetch();
			break;
		case R.id.btnDeleteAllVisits:
			// Confirm deletion
			showDialog(deleteAllDialogId);
			break;
		case R.id.btnDeleteVisit:
			// Get visit and confirm deletion
			selectedVisit = ((VisitStore.Visit)v.getTag());
			showDialog(deleteVisitDialogId);
			break;
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}
	
	// Scroll position to restore after the list is refreshed
	private int scrollPosition;
	
	/**
	 * A new VisitsAdapter is set on every refresh. A saved position is applied once and reset to
	 * 0, so later refreshes from onResume or the route task start at the top.
	 */
	private void refreshList() {
		// Update a list
		listView.setAdapter(new VisitsAdapter(this));
		if (scrollPosition != 0) {
			// Restore scrolling position
			listView.setSelectionFromTop(scrollPosition, 0);
			scrollPosition = 0;
		}
		
		// Update total travel distance
		updateTotalDistance();
	}
	
	// Visit to delete
	private VisitStore.Visit selectedVisit;

	/**
	 * The Activity builds each managed dialog once per id and reuses it. setCancelable(false)
	 * leaves only Yes or No to close it, and an unknown id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		AlertDialog alert;
		
		switch (id) {
		case deleteVisitDialogId:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.Question_DeleteVisit))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.Yes), (dialog, id1) -> onDeleteVisitConfirmed(dialog, id1))
				.setNeutralButton(getString(R.string.No), (dialog, id1) -> onDeleteVisitCancelled(dialog, id1));
			alert = builder.create();
			return alert;
		case deleteAllDialogId:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.Question_DeleteAllVisits))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.Yes), (dialog, id1) -> onDeleteAllConfirmed(dialog, id1))
				.setNeutralButton(getString(R.string.No), (dialog, id1) -> onDeleteAllCancelled(dialog, id1));
			alert = builder.create();
			return alert;
		}
		
		return null;
	}
	
	/**
	 * The first visible row is captured before refreshList so the list reopens near the deleted
	 * row. The dialog is dismissed only when a visit was selected and delete() returned true;
	 * otherwise it stays open.
	 */
	private void onDeleteVisitConfirmed(DialogInterface dialog, int id) {
		// Delete a selected visit
		if (selectedVisit != null && selectedVisit.delete()) {
			// Update UI
			scrollPosition = listView.getFirstVisiblePosition();
			refreshList();
			updateButtons();
	
			dialog.dismiss();
		}
	}
	
	private static void onDeleteVisitCancelled(DialogInterface dialog, int id) {
		// Close dialog box
		dialog.dismiss();
	}
	
	/**
	 * As with a single delete, the dialog closes only when VisitStore.deleteAll() returns true.
	 */
	private void onDeleteAllConfirmed(DialogInterface dialog, int id) {
		// Delete all visits
		if (VisitStore.deleteAll()) {
			// Update UI
			refreshList();
			updateButtons();
	
			dialog.dismiss();
		}
	}
	
	private static void onDeleteAllCancelled(DialogInterface dialog, int id) {
		// Close dialog box
		dialog.dismiss();
	}
	
	/**
	 * The cancelled flag, set by the dialog's Cancel button, is checked before each progress
	 * message, after the HTTP call and after parsing, so a cancel stops the loop at the next of
	 * these points.
	 */
	public class RouteFetchTask extends AsyncTask<Void, String, Boolean> {
		
		/**
		 * A visit's route runs from the visit before it, so index 0 never gets one and each loop
		 * starts at 1. If visits 1 and 3 of four have empty routePoints, the total is 2 and
		 * progress reads "(1/2)" then "(2/2)".
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			// Count how many visits must be fetched (for UI)
			int requestsTotal = 0;
			for (int i = 1; i < VisitStore.visits.size(); i++) {
				if (VisitStore.visits.get(i).routePoints.size() == 0) {
					requestsTotal++;
				}
			}
	
			// Fetch visits routes
			int requestsCompleted = 0;
			for (int i = 1; i < VisitStore.visits.size(); i++) {
				if (VisitStore.visits.get(i).routePoints.size() == 0) {
					// Fetch a visit route
					VisitStore.Visit prevVisit = VisitStore.visits.get(i - 1);
					VisitStore.Visit currentVisit = VisitStore.visits.get(i);
					
					// Show progress message
					if (cancelled) {
						break;
					}
					// Pre-increment makes the count name the request about to run rather than
					// those already finished.
					publishProgress(getString(R.string.Process_FetchingRoute) + " (" + (++requestsCompleted) + "/" + requestsTotal + ")");
					
					String url = VisitStore.buildDirectionsUrl(prevVisit.location.latitude, prevVisit.location.longitude, currentVisit.location.latitude, currentVisit.location.longitude);
					String result = HttpRequest.executeJson(new HttpRequest.RequestOptions(url, "GET")).body;
					
					// Make sure, that the request is not cancelled
					if (cancelled) {
						break;
					}
					
					// Parse a server respond
					List<LatLng> points = VisitStore.parseRoute(result);
					
					// Make sure, that the request was processed successfully
					if (cancelled) {
						break;
					}
					// A reply that cannot be parsed ends the task with false, leaving later visits
					// unfetched; onPostExecute rebuilds the UI without reading this value.
					if (points == null) {
						return false;
					}
					
					// Save route points and distance
					VisitStore.saveRoute(currentVisit.id, points);
					currentVisit.setRoute(VisitStore.computeDistance(points));
				}
			}
	
			return true;
		}
		
		@Override
		protected void onProgressUpdate(String... message) {
			super.onProgressUpdate();
			progressDialog.setMessage(message[0]);
		}
	
		boolean cancelled;
		private ProgressDialog progressDialog;
	
		/**
		 * Runs on the UI thread: it cancels the outer routeTask with interruption and raises the
		 * flag the background loop checks. A failure to dismiss is only printed.
		 */
		private void onCancelButton(DialogInterface currentDialog, int which) {
			// Notify handler to cancel a download process
			if (routeTask != null) {
				routeTask.cancel(true);
				cancelled = true;
			}
	
			try {
				progressDialog.dismiss();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	
		/**
		 * AsyncTask calls this only for a task that was not cancelled; derived data is refreshed
		 * for each visit from index 1 before the list is rebuilt.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.hide();
	
			// Update parsed visits
			for (int i = 1; i < VisitStore.visits.size(); i++) {
				VisitStore.visits.get(i).updateDerived();
			}
			
			// Update UI
			refreshList();
			updateButtons();
		}
		
		/**
		 * Runs instead of onPostExecute after a cancel; derived data is not refreshed here, but
		 * the list and buttons are still rebuilt.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
	
			refreshList();
			updateButtons();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
	
			// Show progress dialog (for first message we use an indeterminate progress dialog)
			progressDialog = new ProgressDialog(VisitsActivity.this);
			progressDialog.setMessage(getString(R.string.Process_FetchingRoute));
			// Indeterminate and not cancelable, so the dialog closes only through Cancel or the
			// task's end; show() is guarded so a failure to show does not stop the task.
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.Cancel),
					(dialog, which) -> onCancelButton(dialog, which));
			try {
				progressDialog.show();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
	}
	
	// Current task for downloading routes
	private RouteFetchTask routeTask;
	
	/**
	 * Without a network connection nothing is started. Otherwise a fresh task is made on each
	 * start because an AsyncTask instance can execute only once.
	 */
	private void startRouteFetch() {
		if (!AppUtils.isNetworkAvailable()) {
			AppUtils.showWarning(getString(R.string.CheckInternetConnect), false);
			return;
		}
		
		// Recreate task
		routeTask = new RouteFetchTask();
		
		// Start a task
		routeTask.execute();
	}
	
	/**
	 * Sums getDistance for the visits from index 1; the first zero replaces the total with the
	 * failure text. Distances 1200 and 2350 give 3550 m, and 3550 / 1000d = 3.55 goes to
	 * AppUtils.roundHalfUp with 1. With one visit or none, the loop is skipped and the total shows
	 * 0.
	 */
	private void updateTotalDistance() {
		// Compute common travel distance
		int distanceInMeters = 0;
		String distanceText = null;
		for (int i = 1; i < VisitStore.visits.size(); i++) {
			if (VisitStore.visits.get(i).getDistance() == 0) {
				// There is no route between two visits
				distanceText = getString(R.string.FailedTotalDistance);
				break;
			}
			distanceInMeters += VisitStore.visits.get(i).getDistance();
		}
		if (distanceText == null) {
			// Visit route exists
			distanceText = getString(R.string.TotalDistance) + ": " + AppUtils.roundHalfUp(distanceInMeters / 1000d, 1) + " " + getString(R.string.Kilometer_short);
		}
		
		// Show common travel distance
		TextView EditTotalDistance = (TextView)findViewById(R.id.tvTotalDistance);
		EditTotalDistance.setText(distanceText);
	}
	
	private void updateButtons() {
		// Enable/disable visit menu buttons
		findViewById(R.id.btnDeleteAllVisits).setEnabled(VisitStore.visits.size() > 0);
		AppUtils.setImageButtonState((ImageButton)findViewById(R.id.btnDeleteAllVisits), (boolean)(VisitStore.visits.size() > 0), R.drawable.delete_all_visits, R.drawable.delete_all_visits_disabled);
		// The route button is enabled and highlighted when the visit count minus one exceeds
		// VisitStore.getMaxVisits(); 5 visits against 3 gives 4 > 3 and enables it.
		boolean hasVisitsWithoutRoute = VisitStore.visits.size() - 1 > VisitStore.getMaxVisits();
		findViewById(R.id.btnMakeVisitRoute).setEnabled(hasVisitsWithoutRoute);
		AppUtils.setHighlighted(findViewById(R.id.btnMakeVisitRoute), hasVisitsWithoutRoute);
	}

}
