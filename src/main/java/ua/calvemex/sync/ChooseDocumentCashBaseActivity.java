/*
 * Edits one base-document link line of a parent document: the user picks a base document and a
 * sum, and OK writes that sum into the line. onCreate loads the parent document and the line from
 * intent extras and, for a new line, starts the choice at once. chooseDocumentType either opens
 * the document list directly or asks for a type through ImportListDialog, whose answer reaches
 * onItemChosen. The list is launched through documentLauncher, and onDocumentResult stores the
 * chosen document and its sum in the line. The shared fields document and documentLine are set in
 * onCreate and used by every later callback.
 */
package ua.calvemex.sync;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.util.LinkedHashMap;

import app.base.IntentExtras;

public class ChooseDocumentCashBaseActivity extends AppCompatActivity implements ImportListDialog.ImportListDialogListener {

    private android.widget.EditText sumEdit;

    /**
     * Registered in onCreate; openDocumentEditor launches through it and the result comes back to
     * onDocumentResult.
     */
    private ActivityResultLauncher<Intent> documentLauncher;

    private Document document;
    private Document.DocumentLine documentLine;

    private void chooseDocumentType() {
        Document.DocumentType documentType = null;
        // The type is taken from the last existing line's linked document, so a further base line
        // goes straight to the same kind of document without asking.
        if ( !document.lines.isEmpty () ) {
            Document.DocumentLine documentLineLast = document.lines.get(document.lines.size() - 1);
            documentType = documentLineLast.link.document.type;
        }
        // With no lines, or an UNDEFINED type on the last one, the user must pick the type.
        if ( documentType != null && documentType != Document.DocumentType.UNDEFINED )
            openDocumentEditor ( documentType );
        else {
            LinkedHashMap<String, String> items = new LinkedHashMap<> ();
            // Keys are enum names so onItemChosen can turn the choice back into a type with
            // parseType; values are display names.
            for ( Document.DocumentType type : MyApplication.getAppState ().getDependents(document.type) ) {
               items.put ( type.name () , type.getName(false) );
            }

            // The tag "type_document_base" is what onItemChosen switches on.
            ImportListDialog dialog = ImportListDialog.newInstance(
                    items , getString ( R.string.TypeOfDocumentBase ) , "type_document_base", true );
            dialog.show(getSupportFragmentManager(), "type_document_base_dialog");
        }
    }

    private void openDocumentEditor(Document.DocumentType documentType) {
        // The list is opened with the parent document's client uuid.
        Document.openList ( this,  documentType, documentLauncher , document.client.getUuid() );
    }
    private void onDocumentResult( ActivityResult result) {
        String documentUuid = IntentExtras.getStringExtra(result.getData(), "AT.Document");

        // An empty uuid is treated as no document chosen.
        if ( !documentUuid.isEmpty() ) {
            // The chosen document's own sum becomes the default link sum; selecting the text lets
            // the user overwrite it by typing.
            documentLine.link.document = Document.create(documentUuid, null, false);
            documentLine.link.sum = documentLine.link.document.sum;

            sumEdit.setText(AppUtils.formatAmount(documentLine.link.sum));
            sumEdit.selectAll();

            refreshSum ();
        }
        else {
            // With no selection, the screen stays open while the line is not ready and closes
            // otherwise.
            if ( documentLine != null && !documentLine.isReady() ) return;

            finish();
        }
    }

    private void showKeyboard () {
        AppUtils.toggleKeyboard(this, sumEdit, true);
    }

    /**
     * Shows the document sum row only when a document is linked, and puts the document's
     * description, or a not-found text for a new document, into the chooser button hint.
     */
    void refreshSum () {
        String documentSum = "";
        if ( documentLine != null && !documentLine.link.document.isBlank() ) {
            documentSum = documentLine.link.document.isNew() ?
                    getString ( R.string.ObjectNotFound ) :
                    documentLine.link.document.describe(true, true, false);

            ((TextView) findViewById(R.id.txtDocumentSum)).setText(getString(R.string.SumOfDocument)
                    + ": " + AppUtils.formatAmount(documentLine.link.document.sum));
            findViewById(R.id.txtDocumentSum).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.txtDocumentSum).setVisibility(View.GONE);
        }
        AppUtils.setHintText((TextView) findViewById(R.id.btnChooseDocument), documentSum, getString(R.string.DocumentBase));
    }

    public void btnClick(View v) {
        // Tags come from the chooser buttons added in onCreate; after the tag branches the switch
        // on the view id still runs, except for the info action, which returns.
        String action = v.getTag() != null ? v.getTag().toString() : "";

        if (action.equals ("clear_" + ReportFilter.ChooserType.DOCUMENT.name())) {
            // Clearing replaces the link with a blank Document.
            documentLine.link.document = new Document();
            refreshSum ();
        }
        else if (action.equals ("info_" + ReportFilter.ChooserType.DOCUMENT.name())) {
            if ( !documentLine.link.document.isBlank() )
                Document.openByUuid(this, null, documentLine.link.document.getUuid());
            return;
        }
        else if (action.equals(ReportFilter.ChooserType.DOCUMENT.tag)) {
            chooseDocumentType();
        }

        switch (v.getId()) {
            case R.id.btnOk:
                // When the rule forbids money without a document, break leaves the screen open so
                // the user can still choose one.
                if ( AppSettings.RuleSettings.ruleNoMoneyWithoutDocument && documentLine.link.document.isBlank() ) {
                    AppUtils.showWarning(MyApplication.getInstance().getString(R.string.NoMoneyWithoutDocument), false);
                    break;
                }
                // A sum of zero or less closes the screen without adding or saving the line.
                documentLine.link.sum = AppUtils.parseLocalizedDouble(String.valueOf(sumEdit.getText()));
                if (documentLine.link.sum > 0) {
                    // A new line is appended to the parent's lines before saving; an existing one
                    // is already there.
                    if (documentLine.isNew()) document.lines.add(documentLine);
                    documentLine.save();
                    // The parent total is recalculated after the line is saved.
                    documentLine.getDocument().updateSum();
                }
                finish();
                break;
            case R.id.btnCancel:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_document_cash_base);

        sumEdit = findViewById(R.id.txtSum);

        Document.DocumentType documentType = Document.parseType(IntentExtras.getStringExtra(getIntent(), "AT.DocumentType"));
        // Родительский документ
        document = Document.create(IntentExtras.getStringExtra(getIntent(), "AT.Document"), documentType, true);
        // документ строка
        documentLine = document.lineById(IntentExtras.getLongExtra(getIntent(), "AT.DocumentLineId"));

        // Создание лаунчера для извлечения основания документа
        documentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onDocumentResult);

        // Adds the clear, info and choose buttons whose tags btnClick matches.
        AppUtils.addChooserButtons(this, ReportFilter.ChooserType.DOCUMENT, true, true);
        refreshSum ();

        if (documentLine == null) {
            // строка документа не существует, создаем новую на основе переданного документа
            // и вызываем диалог выбора документа основания
            documentLine = document.newLineFrom ( null , 0 );

            chooseDocumentType();
        } else {
            sumEdit.setText(AppUtils.formatAmount(documentLine.link.sum));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus and keyboard are posted with a 200 ms delay on the sum field instead of being run
        // directly in onResume.
        sumEdit.postDelayed(this::showKeyboard, 200);
    }

    @Override
    public void onItemChosen(String value, String tag) {
        switch (tag) {
            case "type_document_base":
                // An empty value means the type dialog produced no choice; the screen closes
                // unless the line is not ready yet.
                if ( !value.isEmpty () ) {
                    openDocumentEditor ( Document.parseType ( value ) );
                } else {
                    if ( documentLine == null || documentLine.isReady() ) finish();
                }
                break;
        }
    }
}
