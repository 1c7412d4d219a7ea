/*
 * Shows one modal progress dialog per activity under the fragment tag "progress", and lets
 * background work learn whether the user pressed Cancel. The static show, update and hide calls
 * may come from any thread; each posts its work to the UI thread and is skipped when the activity
 * is null or finishing. Callers poll isCancelled, which showProgress clears and the Cancel button
 * sets.
 */
package app.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import ua.calvemex.sync.R;

public class ProgressDialogFragment extends DialogFragment {
    
    /**
     * Shared by every instance; volatile so a background thread polling isCancelled sees a flag
     * written on the UI thread.
     */
    private static volatile boolean cancelled;
    
    private TextView messageView;
    
    public static void hideProgress(
        final FragmentActivity activity
    ) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> hideProgressNow(activity));
        }
    }
    
    /**
     * Returns null when no fragment carries the tag or another fragment type holds it, so an
     * update then does nothing.
     */
    private static ProgressDialogFragment findProgress(
        final FragmentActivity activity
    ) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("progress");
        if (fragment instanceof ProgressDialogFragment) {
            return (ProgressDialogFragment) fragment;
        }
        return null;
    }
    
    public static boolean isCancelled() {
        return cancelled;
    }
    
    private static void hideProgressNow(
        final FragmentActivity activity
    ) {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment existing = fm.findFragmentByTag("progress");
        // Only dismisses when something is found under the "progress" tag; pending transactions run
        // after each dismissal.
        if (existing instanceof DialogFragment) {
            ((DialogFragment) existing).dismissAllowingStateLoss();
            // Applies the dismissal at once, so a following lookup under the tag no longer finds
            // this dialog.
            fm.executePendingTransactions();
        }
    }
    
    private void onCancelClicked(
        final DialogInterface dialog,
        final int which
    ) {
        // Stays true until the next showProgress call resets it, even after the dialog is gone.
        cancelled = true;
        dismiss();
    }
    
    private static void showProgressNow(
        final FragmentActivity activity,
        final String message
    ) {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment existing = fm.findFragmentByTag("progress");
        // Replaces rather than stacks: an earlier dialog is dismissed and its removal executed
        // before the new one is added under the same tag.
        if (existing != null) {
            ((DialogFragment) existing).dismissAllowingStateLoss();
            fm.executePendingTransactions();
        }
        fm.beginTransaction().add(newInstance(message), "progress").commitAllowingStateLoss();
        // Executes the add at once, so an updateProgress posted right after this finds the
        // fragment by its tag.
        fm.executePendingTransactions();
    }
    
    private static void updateProgressMessage(
        final FragmentActivity activity,
        final String message
    ) {
        ProgressDialogFragment fragment = findProgress(activity);
        if (fragment != null) {
            fragment.setMessageText(message);
        }
    }
    
    public static ProgressDialogFragment newInstance(
        final String message
    ) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }
    
    public static void showProgress(
        final FragmentActivity activity,
        final String message
    ) {
        // Reset before posting, so it happens before the dialog is shown on the UI thread, and also
        // for a run without a dialog (the background exchange), which must not see an earlier Cancel.
        cancelled = false;
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> showProgressNow(activity, message));
        }
    }
    
    public static void updateProgress(
        final FragmentActivity activity,
        final String message
    ) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> updateProgressMessage(activity, message));
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_progress, null);
        messageView = view.findViewById(R.id.progressMessage);
        // Missing arguments or a missing key give an empty message.
        String message = getArguments() != null ? getArguments().getString("message", "") : "";
        messageView.setText(message);
        ProgressDialogFragment fragment = this;
        builder
            .setView(view)
            .setNegativeButton(getString(R.string.Cancel), (dialog, which) -> fragment.onCancelClicked(dialog, which));
        return builder.create();
    }
    
    /**
     * Does nothing until onCreateDialog has created the message view.
     */
    public void setMessageText(final String message) {
        if (messageView != null) {
            messageView.setText(message);
        }
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and taps outside don't close the dialog, so it closes through the Cancel
        // button or the static calls.
        setCancelable(false);
    }
}
