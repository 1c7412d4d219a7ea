/*
 * Asks a yes/no question whose title, message and tag travel in the fragment's argument Bundle, so
 * a recreated fragment shows the same question again. onCreateDialog looks up the host listener
 * and binds each button to it.
 */
package ua.calvemex.sync;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A Yes/No question. The answer goes to the host activity's OkCancelDialogListener with the tag
 * given to newInstance. The dialog cannot be cancelled, so every host gets onYes or onNo.
 */
public class OkCancelDialogFragment extends DialogFragment {

    public interface OkCancelDialogListener {
        void onYes(String tag);

        void onNo(String tag);
    }

    public static OkCancelDialogFragment newInstance(String title, String message, String tag) {
        OkCancelDialogFragment fragment = new OkCancelDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        String title = args.getString("title", "");
        String tag = args.getString("tag", "");
        // The cast runs when the dialog is built, so a host that does not implement
        // OkCancelDialogListener fails with a ClassCastException on creation, not on the click.
        OkCancelDialogListener listener = (OkCancelDialogListener) requireActivity();
        // Set on the fragment here, it also blocks the back key and touches outside the dialog.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setMessage(args.getString("message", ""))
                .setPositiveButton(R.string.Yes, (dialog, which) -> listener.onYes(tag))
                .setNegativeButton(R.string.No, (dialog, which) -> listener.onNo(tag));
        // An empty or null title (null reads as "") leaves the dialog without a title area.
        if (!title.isEmpty()) builder.setTitle(title);
        return builder.create();
    }
}
