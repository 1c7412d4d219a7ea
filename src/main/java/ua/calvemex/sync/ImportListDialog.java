package ua.calvemex.sync;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.LinkedHashMap;

/**
 * A list to choose one item from. The labels are shown in the order of the map, and the chosen
 * key goes to the host activity's ImportListDialogListener with the tag given to newInstance.
 */
public class ImportListDialog extends DialogFragment {

    public interface ImportListDialogListener {
        void onItemChosen(String key, String tag);
    }

    public static ImportListDialog newInstance(LinkedHashMap<String, String> items, String title, String tag) {
        return newInstance(items, title, tag, false);
    }

    /** With answerCancel, closing the list without a choice gives the host an empty key. */
    public static ImportListDialog newInstance(LinkedHashMap<String, String> items, String title, String tag, boolean answerCancel) {
        ImportListDialog fragment = new ImportListDialog();
        Bundle args = new Bundle();
        // Keys and labels go in as parallel arrays taken from the same map, so index "which" in
        // the list maps back to the key with the same index.
        args.putStringArray("keys", items.keySet().toArray(new String[0]));
        args.putStringArray("labels", items.values().toArray(new String[0]));
        args.putString("title", title);
        args.putString("tag", tag);
        args.putBoolean("answer_cancel", answerCancel);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        String[] keys = args.getStringArray("keys");
        String tag = args.getString("tag", "");
        // The host activity must implement ImportListDialogListener; otherwise the cast fails with
        // a ClassCastException when an item is tapped.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString("title", ""))
                .setItems(args.getStringArray("labels"),
                        (dialog, which) -> ((ImportListDialogListener) requireActivity()).onItemChosen(keys[which], tag))
                .create();
    }

    /**
     * A host that asked for it (the cash-base chooser, which then closes itself) gets an empty key
     * when the list is closed without a choice; the other hosts get no call.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Without answer_cancel, a cancelled list makes no call at all, so a host that waits for
        // an answer would never get one.
        if (requireArguments().getBoolean("answer_cancel"))
            ((ImportListDialogListener) requireActivity()).onItemChosen("", requireArguments().getString("tag", ""));
    }
}
