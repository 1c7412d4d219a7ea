/*
 * Sends one check to the fiscal register. isCash and tendered read the payment radio group and the
 * amount field on demand, refreshChange keeps the change line in step with them, and punch stores
 * the payment and hands the check to FiscalRegistrar. Its Callback answers arrive on a worker
 * thread and are moved to the UI thread with runOnUiThread. The busy flag blocks a second request
 * while one is running; an error clears it, while success finishes the activity.
 */
package ua.calvemex.sync;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.base.BaseEdgeToEdgeActivity;
import app.base.IntentExtras;

/**
 * Punches a check (extra AT.Document) on the fiscal register: the user picks the payment type and,
 * for cash, the amount tendered, which gives the change. On success the check is saved as punched
 * with the fiscal fields that the register filled in, and the result carries AT.ResultPunchCheck
 * and AT.PrintCheck.
 */
public class PunchCheckActivity extends BaseEdgeToEdgeActivity {

    /**
     * Called by FiscalRegistrar on its worker thread.
     */
    public interface Callback {
        void onSuccess();
        void onError(String error);
    }

    private CheckDocument check;
    private EditText tenderedEdit;
    private boolean busy;

    private boolean isCash() {
        // Any state other than the card button, including no selection, counts as cash.
        return ((RadioGroup) findViewById(R.id.rgPaymentType)).getCheckedRadioButtonId() != R.id.rbPaymentCard;
    }

    /**
     * An empty amount tendered means the exact sum.
     */
    private double tendered() {
        String text = String.valueOf(tenderedEdit.getText()).trim();
        return text.isEmpty() ? check.sum : AppUtils.parseLocalizedDouble(text);
    }

    private void refreshChange() {
        boolean cash = isCash();
        AppUtils.setVisibleOrGone(tenderedEdit, cash);
        AppUtils.setVisibleOrGone(findViewById(R.id.txtChange), cash);
        // Example: sum 95 and tendered 100 show change 5; tendered 90 shows 0, and punch then
        // refuses with a warning.
        double change = tendered() - check.sum;
        ((TextView) findViewById(R.id.txtChange)).setText(getString(R.string.Change) + ": " + AppUtils.formatAmount(Math.max(change, 0)));
    }

    private void setBusy(boolean value, String text) {
        busy = value;
        ((TextView) findViewById(R.id.txtPunchResult)).setText(text);
        findViewById(R.id.pbPunchCheck).setVisibility(value ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnOk).setEnabled(!value);
    }

    private void punch() {
        // Ignores taps while a register request is running, so the check is not sent twice.
        if (busy) return;
        check.paymentType = isCash() ? Document.PaymentType.CASH : Document.PaymentType.CARD;
        // Example: a card payment of 95 stores total 95; cash with 100 tendered stores total 100.
        check.total = isCash() ? tendered() : check.sum;
        if (check.total < check.sum) {
            AppUtils.showWarning(getString(R.string.AmountTenderedIsLessThanSum), false);
            return;
        }
        AppUtils.toggleKeyboard(this, tenderedEdit, false);
        // The payment type and total are stored before the register is asked.
        check.save();
        setBusy(true, getString(R.string.FrRequestInProgress));
        new FiscalRegistrar(check, new Callback() {
            @Override
            public void onSuccess() {
                // onPunched itself decides whether the screen is still there.
                runOnUiThread(() -> onPunched());
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    // If the screen is closing, the error is not shown.
                    if (!isFinishing()) setBusy(false, getString(R.string.Error) + ":\n" + error);
                });
            }
        });
    }

    /**
     * The register has filled in the fiscal fields of the check; they are saved with the paid
     * flag even when the screen has been left meanwhile.
     */
    private void onPunched() {
        check.paid = true;
        Document.Result saved = check.save();
        // A warning appears only for a failed save that carries a message; the success result is
        // still returned below.
        if (!saved.ok && !saved.message.isEmpty()) AppUtils.showWarning(saved.message, true);
        if (isFinishing()) return;
        Intent intent = new Intent();
        intent.putExtra("AT.ResultPunchCheck", true);
        intent.putExtra("AT.PrintCheck", ((CheckBox) findViewById(R.id.cbPrintCheck)).isChecked());
        setResult(RESULT_OK, intent);
        AppUtils.showInfoToast(getString(R.string.Punched), false);
        finish();
    }

    public void btnClick(View v) {
        switch (v.getId()) {
            case R.id.btnOk:
                punch();
                break;
            case R.id.btnCancel:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.punch_check);

        check = new CheckDocument(IntentExtras.getStringExtra(getIntent(), "AT.Document"), true);
        tenderedEdit = findViewById(R.id.txtAmountTendered);

        ((TextView) findViewById(R.id.txtCheckSum)).setText(check.describe(false, true, true) + "\n"
                + getString(R.string.Sum) + ": " + AppUtils.formatAmount(check.sum));
        ((RadioGroup) findViewById(R.id.rgPaymentType)).check(check.paymentType == Document.PaymentType.CARD ? R.id.rbPaymentCard : R.id.rbPaymentCash);
        // A tendered amount above the sum from an earlier attempt is shown again; otherwise the
        // field stays empty with the sum as hint, which tendered() reads as the exact sum.
        if (check.total > check.sum) tenderedEdit.setText(AppUtils.formatAmount(check.total));
        tenderedEdit.setHint(AppUtils.formatAmount(check.sum));

        ((RadioGroup) findViewById(R.id.rgPaymentType)).setOnCheckedChangeListener((group, checkedId) -> refreshChange());
        tenderedEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                refreshChange();
            }
        });
        // The radio group was checked before its listener was set, so the field visibility and
        // change line are set up once here.
        refreshChange();
    }
}
