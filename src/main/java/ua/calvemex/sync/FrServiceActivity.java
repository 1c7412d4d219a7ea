package ua.calvemex.sync;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.base.BaseEdgeToEdgeActivity;
import ua.calvemex.sync.FiscalRegistrar.FrCommand;

/**
 * Fiscal register service: shift info, open shift, close shift (Z report) and cash in/out. Each
 * command runs through FiscalRegistrar on its own worker thread; the answer is shown below the
 * buttons.
 */
public class FrServiceActivity extends BaseEdgeToEdgeActivity {

    /**
     * Called by FiscalRegistrar on its worker thread, with the text to show or the error.
     */
    public interface Callback {
        void onSuccess(String text);
        void onError(String error);
    }

    private EditText sumEdit;
    private TextView resultText;
    private boolean busy;

    private void runCommand(FrCommand command, double amount) {
        // A second command is ignored while one runs; the buttons are disabled as well.
        if (busy) return;
        setBusy(true, getString(R.string.FrRequestInProgress));
        new FiscalRegistrar(command, new Callback() {
            @Override
            public void onSuccess(String text) {
                // The callback arrives on a worker thread, so the views are touched only through
                // runOnUiThread. An empty answer shows a generic "done" text.
                runOnUiThread(() -> showResult(text.isEmpty() ? getString(R.string.FrOperationDone) : text));
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> showResult(getString(R.string.Error) + ":\n" + error));
            }
        }, amount);
    }

    private void showResult(String text) {
        // A closing screen is not updated; busy stays set, since the screen is going away.
        if (isFinishing()) return;
        setBusy(false, text);
    }

    private void setBusy(boolean value, String text) {
        busy = value;
        resultText.setText(text);
        findViewById(R.id.pbFrService).setVisibility(value ? View.VISIBLE : View.GONE);
        for (int id : new int[] {R.id.btnShiftInfo, R.id.btnOpenShift, R.id.btnCloseShift, R.id.btnMoneyIn, R.id.btnMoneyOut})
            findViewById(id).setEnabled(!value);
    }

    private void runCashCommand(FrCommand command) {
        double amount = AppUtils.parseLocalizedDouble(String.valueOf(sumEdit.getText()));
        // Zero and negative amounts are refused before anything is sent to the register.
        if (amount <= 0) {
            AppUtils.showWarning(getString(R.string.EnterAmount), false);
            return;
        }
        // The keyboard is hidden so it does not cover the answer.
        AppUtils.toggleKeyboard(this, sumEdit, false);
        runCommand(command, amount);
    }

    public void btnClick(View v) {
        switch (v.getId()) {
            case R.id.btnShiftInfo:
                // Non-cash commands pass an amount of 0.
                runCommand(FrCommand.GET_SHIFT_INFO, 0);
                break;
            case R.id.btnOpenShift:
                runCommand(FrCommand.OPEN_SHIFT, 0);
                break;
            case R.id.btnCloseShift:
                // The Z report closes the shift for good, so it is asked first.
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.Question_CloseShift))
                        .setPositiveButton("OK", (dialog, which) -> runCommand(FrCommand.CLOSE_SHIFT, 0))
                        .setNegativeButton(getString(R.string.Cancel), null)
                        .show();
                break;
            case R.id.btnMoneyIn:
                runCashCommand(FrCommand.MONEY_IN);
                break;
            case R.id.btnMoneyOut:
                runCashCommand(FrCommand.MONEY_OUT);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fr_service);

        sumEdit = findViewById(R.id.txtSum);
        resultText = findViewById(R.id.txtFrResult);

        // The screen opens with the current shift state.
        runCommand(FrCommand.GET_SHIFT_INFO, 0);
    }
}
