/*
 * Builds a one-field text prompt whose title, message, input type, starting text and tag all
 * travel in the fragment's argument Bundle, so a fragment the framework recreates rebuilds the
 * same dialog in onCreateDialog. The OK handler casts requireActivity() to InputDialogListener, so
 * the host activity must implement it.
 */
package ua.calvemex.sync;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A text field with OK and Cancel. OK passes the text to the host activity's InputDialogListener
 * with the tag given to newInstance; Cancel passes nothing.
 */
public class InputDialogFragment extends DialogFragment {

    public interface InputDialogListener {
        void onInputConfirmed(String result, String tag);
    }

    /**
     * Values go into the arguments rather than fields because a recreated fragment is built
     * through the no-argument constructor and gets only its arguments back.
     */
    public static InputDialogFragment newInstance(String title, String message, int inputType, String text, String tag) {
        InputDialogFragment fragment = new InputDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("input_type", inputType);
        args.putString("text", text);
        args.putString("tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getString with a default also returns the default when null was stored, so a null title,
        // message, text or tag comes back as "".
        Bundle args = requireArguments();
        String message = args.getString("message", "");
        String tag = args.getString("tag", "");
        EditText input = new EditText(requireActivity());
        input.setInputType(args.getInt("input_type"));
        // A recreated dialog keeps the text typed so far; the field restores it itself.
        if (savedInstanceState == null) {
            input.setText(args.getString("text", ""));
            input.selectAll();
        }
        // The id lets the EditText save and restore its own text across recreation; the skipped
        // setText above relies on it.
        input.setId(android.R.id.edit);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString("title", ""))
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        ((InputDialogListener) requireActivity()).onInputConfirmed(input.getText().toString(), tag))
                .setNegativeButton(android.R.string.cancel, null);
        // With an empty message setMessage is not called, so the dialog shows no message area at
        // all.
        if (!message.isEmpty()) builder.setMessage(message);
        return builder.create();
    }
}
