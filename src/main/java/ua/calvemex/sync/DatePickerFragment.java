package ua.calvemex.sync;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * A date picker that opens at the given date. The picked day goes to the host activity's
 * DatePickedListener with the tag given to newInstance, keeping the time of the given calendar.
 */
public class DatePickerFragment extends DialogFragment {

    public interface DatePickedListener {
        void onDatePicked(Calendar date, String tag);
    }

    public static DatePickerFragment newInstance(Calendar date, String tag) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle args = new Bundle();
        // The calendar goes into the arguments so it survives the fragment being recreated.
        args.putSerializable("date", date);
        args.putString("tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        Calendar initial = (Calendar) args.getSerializable("date");
        // Works on a copy so picking never changes the caller's calendar; without a date it opens
        // at now.
        Calendar date = initial != null ? (Calendar) initial.clone() : Calendar.getInstance();
        String tag = args.getString("tag", "");
        // The host activity must implement DatePickedListener, or the cast fails when a date is
        // set.
        return new DatePickerDialog(requireActivity(), (view, year, month, dayOfMonth) -> {
            // Only the day fields change; hour, minute and second keep the given calendar's
            // values.
            date.set(year, month, dayOfMonth);
            ((DatePickedListener) requireActivity()).onDatePicked(date, tag);
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    }
}
