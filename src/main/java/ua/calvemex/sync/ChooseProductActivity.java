/*
 * Edits one product line of a document (quantity, price, discount, price type, description and
 * unit) and keeps a live sum, then on OK saves the line into its document. onCreate finds the line
 * by id or builds a new one from a scan result or an item uuid, sets which fields are editable,
 * and wires spinners whose listeners recompute the price and call refreshViews. A TextWatcher
 * copies the three edit fields back into the line through readInputs. The updating flag links
 * these paths: it is cleared while refreshViews rewrites the fields from the line, so the watcher
 * does not read half-updated text back. btnClick then merges or appends the line, saves it and
 * recalculates the document total.
 */
package ua.calvemex.sync;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.base.IntentExtras;

public class ChooseProductActivity extends AppCompatActivity {

    // UI
    private EditText countEdit;

    /**
     * Editable only when the price rule allows it.
     */
    private EditText priceEdit;
    /**
     * Editable only for non-box lines of order-like documents, subject to the discount rules in
     * onCreate.
     */
    private EditText discountEdit;

    // Состояние / данные
    private boolean updating = true;

    /**
     * Set once in onCreate and never null after it; a merge on OK may replace it with the existing
     * line.
     */
    private Document.DocumentLine documentLine;
    Document document;

    // ---------- Логика ----------
    private void adjustCount ( int step) {
        // Adds the step to the parsed count and clamps the result to at least 1, so 3 with -1
        // gives 2 and 1 with -1 stays 1.
        String text = countEdit.getText ( ) != null ? countEdit.getText ().toString () : "";
        // Разбираем в double с учётом локали, прибавляем шаг и обратно форматируем с единицами измерения
        countEdit.setText ( AppUtils.formatWithUnit( Math.max ( AppUtils.parseLocalizedDouble ( text ) + step , 1 ) , "" ) );
    }

    private void onMinusClick(View _v) {
        adjustCount ( -1 );
    }

    private void onPlusClick(View _v) {
        adjustCount ( 1 );
    }


    public void readInputs() {
        // Присваиваем значения полям строки документа из полей ввода
        documentLine.count    = AppUtils.parseLocalizedDouble(String.valueOf(countEdit.getText()));
        // Price is taken as typed; discount is capped at 100 but has no lower bound.
        documentLine.price    = AppUtils.parseLocalizedDouble(String.valueOf(priceEdit.getText()));
        documentLine.discount = Math.min(AppUtils.parseLocalizedDouble(String.valueOf(discountEdit.getText())) , 100.0);
    }

    public void refreshViews () {
        // Заполняем поля активности
        ((TextView) findViewById(R.id.tvName)).setText(documentLine.product.name);

        // Code and article share one line, separated by spaces when both are shown; with neither
        // the view is hidden.
        if ( AppSettings.showCode || AppSettings.showArticle ) {
            String codeArticle = "";

            if ( AppSettings.showCode ) {
                codeArticle = getString(R.string.Code_Label) + " " + documentLine.product.code;
            }
            if ( AppSettings.showArticle ) {
                if ( !codeArticle.isEmpty() ) codeArticle += "    ";
                codeArticle += getString(R.string.Article_Label) + " " + documentLine.product.article;
            }

            ((TextView) findViewById(R.id.tvCodeArticle)).setText(codeArticle);
        } else {
            findViewById(R.id.tvCodeArticle).setVisibility(View.GONE);
        }

        double rest = documentLine.product.rest;

        // With the stores feature, the remainder comes from remains_cut for the document's store,
        // or the default store when the document has none; otherwise the product's own rest is
        // shown.
        if (AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.STORES)) {
            String storeUuid = (document != null && !document.store.isEmpty()) ? document.store : AppSettings.defaultStore;
            if (!storeUuid.isEmpty()) {
                // Three decimals are shown below, e.g. 5 as 5.000.
                rest = Database.queryDouble ( "quantity" , "remains_cut" ,
                        "store='" + storeUuid + "' AND product='" + documentLine.product.getUuid ( ) + "'" );
            }
        }

        ((TextView) findViewById(R.id.Rest)).setText( String.format( "%.3f", rest ));

        // Writing the fields triggers the TextWatcher once it is attached, which is why the
        // listeners clear updating before calling this method.
        countEdit.setText("" + AppUtils.formatWithUnit(documentLine.count, ""));
        // Заполняем цены
        priceEdit.setText(AppUtils.formatAmount(documentLine.price));
        discountEdit.setText(AppUtils.formatAmount(documentLine.discount));

        ((TextView) findViewById(R.id.tvChooseProductSum)).setText ( getString ( R.string.Sum ) +
                ": " + AppUtils.formatAmount(documentLine.getAmount ()) );
    }

    public void btnClick(View _v) {
        switch (_v.getId()) {
            case R.id.btnCancel:
                AppUtils.toggleKeyboard(this, countEdit, false);
                finish();
                break;
            case R.id.btnOk:
                // Считываем данные и пишем в поля документа
                readInputs();

                // Merging is tried only for new lines and only when the setting is on.
                if ( documentLine.isNew() && AppSettings.mergeDocumentLines) {

                    int index = documentLine.getDocument ().findLineIndex(documentLine, true, true, true);

                    // On a match only the count is added to the existing line, and that line
                    // becomes the one saved; price and discount typed here are not carried over.
                    if ( index != -1) {
                        // Строка с таким товаром уже существует (новый или существующий документ)
                        // Увеличиваем количество в уже существующей строке
                        Document.DocumentLine foundLine = documentLine.getDocument ().lines.get(index);
                        foundLine.count += documentLine.count;
                        documentLine = foundLine;
                    }
                }
                // A line still new after the merge check is appended to its document before
                // saving.
                if ( documentLine.isNew() ) {
                    documentLine.getDocument ().lines.add ( documentLine );
                }
                documentLine.save();
                // The document total is recalculated after the save.
                documentLine.getDocument().updateSum();

                AppUtils.toggleKeyboard(this, countEdit, false);

                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_good);

        countEdit = findViewById(R.id.txtChooseProductCount);
        priceEdit = findViewById(R.id.txtChooseProductPrice);
        discountEdit = findViewById(R.id.txtChooseProductDiscount);

        Document.DocumentType documentType = Document.parseType(IntentExtras.getStringExtra ( getIntent() , "AT.DocumentType" ));
        document = Document.create ( IntentExtras.getStringExtra ( getIntent() , "AT.Document" ) , documentType , true);

        // Строка из предыдущего диалога если она передана
        long documentLineId = IntentExtras.getLongExtra ( getIntent() , "AT.DocumentLineId" );
        // An id of 0 means no existing line, so one is built from the intent extras.
        if ( documentLineId == 0 ) {
            // строка документа не существует

            boolean isBox = IntentExtras.getBooleanExtra ( getIntent() , "AT.IsBox" );
            String item = IntentExtras.getStringExtra ( getIntent() , "AT.Item" );
            BarcodeScanDetector.ScanResult scancode = null;
            // A scan result supplies the item, description and unit, and quantity may come from
            // the unit ratio per setting; a plain item uses empty description and unit. An empty
            // item in either case leaves the line null.
            if ( IntentExtras.hasExtra ( getIntent() , "AT.Scancode" ) ) {
                scancode = (BarcodeScanDetector.ScanResult) getIntent ().getSerializableExtra("AT.Scancode");
                if ( !scancode.item.isEmpty() ) {
                    Product product = new Product ( scancode.item );
                    documentLine = document.newLine(product, scancode.description, scancode.unit, isBox, AppSettings.scanQuantityFromRatio);
                }
            } else {
                if ( !item.isEmpty() ) {
                    Product product = new Product ( item );
                    documentLine = document.newLine(product, "", "", isBox, false);
                }
            }
        } else {
            // строка документа существует
            documentLine = document.lineById ( documentLineId );
        }

        // Строка документа не определена
        if (documentLine == null) {
            AppUtils.showWarning ( "Row is't selected!" , true );
            finish();
            return;
        }

        /*
        Установим возможность редактирования (запрет) или доступности полей ввода
        в зависимости от настроек прав для текущего пользователя
         */
        // Описания доступны если параметры настройки включены и это не тара
        boolean showDescriptions = AppSettings.LicenseManager.isFeatureEnabled(AppSettings.Feature.DESCRIPTIONS) && !documentLine.isBox;

        // Discount editing needs the rule, a non-box line and an order-like document.
        boolean enableDiscount = AppSettings.RuleSettings.ruleEditDiscount
                && !documentLine.isBox && document.isOrderLike();

        // Если вместе с доступностью редактирования дисконтной карты из настроек вычисляется признак запрета редактирования
        if (enableDiscount && AppSettings.RuleSettings.ruleNoEditDiscountWithClientDiscount) {
            // When the rule applies, a discount already set for the product for this client or
            // partner blocks manual editing.
            enableDiscount = documentLine.product.getDiscount(document.client, document.partner) == 0;
        }

        priceEdit.setEnabled(AppSettings.RuleSettings.ruleEditPrice);
        discountEdit.setEnabled(enableDiscount);

        // Documents without sums hide the price type, price, discount and sum rows.
        if ( !document.hasSum() ) {
            findViewById(R.id.rlPriceType).setVisibility(View.GONE);
            findViewById(R.id.trPriceDiscount).setVisibility(View.GONE);
            findViewById(R.id.trSum).setVisibility(View.GONE);
        }

        // Предыдущий коэффициент единицы для пересчёта цены
        final double[] prevRatioArr = {Database.getUnitRatio ( documentLine.unit )};

        // Типы цен
        final Spinner priceTypesSpinner = findViewById(R.id.spPriceTypes);
        // The listener skips its first callback, so selecting the line's stored price type below
        // does not replace the stored price.
        AppUtils.fillDirectorySpinner(priceTypesSpinner, DirectoryState.DirectoryType.PRICE_TYPES, "", true, "name");
        priceTypesSpinner.setEnabled(AppSettings.RuleSettings.ruleEditPrice);
        priceTypesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            final boolean[] firstSelect = {true};
            public void onItemSelected(AdapterView<?> _p, View _v, int _i, long _id) {
                //the first call to onItemSelected() is due to the initial set up of the spinner.
                AppUtils.setSpinnerHint(priceTypesSpinner, getString(R.string.PriceType));
                if (firstSelect[0]) {
                    firstSelect[0] = false;
                    return;
                }
                // Picking a price type reprices the line from the document for the product,
                // description, price type and ratio.
                documentLine.priceType = Database.getUuidById(_id, DirectoryState.DirectoryType.PRICE_TYPES);
                documentLine.price = document.priceFor( documentLine.product , documentLine.description , documentLine.priceType , documentLine.ratio );
                // updating is cleared so that refreshViews setting the count field does not make
                // the watcher read the old price text back over the new price.
                updating = false;
                refreshViews();
                updating = true;
            }

            public void onNothingSelected(AdapterView<?> _p) {
            }
        });

        AppUtils.selectSpinnerItem(priceTypesSpinner, documentLine.priceType );

        // Описания
        // Если опция выключена или это тара, то не отображаем Описание
        if (showDescriptions) {
            final Spinner descriptionsSpinner = findViewById(R.id.spDescriptions);
            AppUtils.fillDirectorySpinner ( descriptionsSpinner, DirectoryState.DirectoryType.DESCRIPTIONS,
                    "product='" + documentLine.product.getUuid () + "'", true, "name");
            // A spinner with fewer than two entries offers no real choice, so its row is hidden.
            if (descriptionsSpinner.getCount() < 2)
                findViewById(R.id.rlDescription).setVisibility(View.GONE);
            descriptionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // The flag tachka plays the same part as firstSelect in the other spinners.
                final boolean[] tachka = {true};

                public void onItemSelected(AdapterView<?> _p, View _v, int _i, long _id) {
                    //the first call to onItemSelected() is due to the initial set up of the spinner.
                    AppUtils.setSpinnerHint(descriptionsSpinner, getString(R.string.Description));

                    if (tachka[0]) {
                        tachka[0]=false;
                        return;
                    }

                    // A new description can change the price, so the line is repriced the same way
                    // as for a price type change.
                    documentLine.description = Database.getUuidById(_id, DirectoryState.DirectoryType.DESCRIPTIONS);
                    documentLine.price = document.priceFor( documentLine.product , documentLine.description , documentLine.priceType , documentLine.ratio );
                    updating = false;
                    refreshViews();
                    updating = true;
                }

                public void onNothingSelected(AdapterView<?> _p) {
                }
            });

            AppUtils.selectSpinnerItem(descriptionsSpinner, documentLine.description );
        } else {
            findViewById(R.id.rlDescription).setVisibility(View.GONE);
        }

        // Единицы измерения
        final Spinner unitsSpinner = findViewById(R.id.spUnits);
        // Only units of this product are listed.
        String sql = "product='" + documentLine.product.getUuid () + "'";
        AppUtils.fillDirectorySpinner ( unitsSpinner, DirectoryState.DirectoryType.UNITS, sql, false, "ratio");
        unitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            final boolean[] firstSelect = {true};

            public void onItemSelected(AdapterView<?> _p, View _v, int _i, long _id) {
                //the first call to onItemSelected() is due to the initial set up of the spinner.
                AppUtils.setSpinnerHint(unitsSpinner, getString(R.string.Unit));
                if (firstSelect[0]) {
                    firstSelect[0] = false;
                    return;
                }

                // устанавливаем единицу измерений в документе
                documentLine.unit = Database.getUuidById(_id, DirectoryState.DirectoryType.UNITS);
                // записываем наименование единицы
                documentLine.unitName = Database.lookupValue(DirectoryState.DirectoryType.UNITS, documentLine.unit);
                // The unit name is stored along with its uuid before the price is recalculated.
                documentLine.refreshPrice ();

                // prevRatioArr is a one-element array so the listener can update it. The price
                // left by refreshPrice is scaled by the ratio change: a price of 10 with previous
                // ratio 1 and line ratio 12 becomes 120, and 12 is stored as the new previous
                // ratio.
                double newRatio = documentLine.ratio / prevRatioArr[0];
                documentLine.price = documentLine.price * newRatio;

                prevRatioArr[0] = documentLine.ratio;

                updating = false;
                refreshViews();
                updating = true;
            }

            public void onNothingSelected(AdapterView<?> _p) {
            }
        });
        AppUtils.selectSpinnerItem(unitsSpinner, documentLine.unit );

        // Box lines keep their unit.
        if (documentLine. isBox) {
            unitsSpinner.setEnabled ( false );
        }

        // Runs before the watchers are attached, so filling the fields here does not call
        // readInputs.
        refreshViews();

        ((TextView) findViewById(R.id.tvRatio)).setText(getString(R.string.Ratio)+": "+AppUtils.formatWithUnit(documentLine.ratio, ""));

        // Обработчик
        TextWatcher textListener = new TextWatcher() {
            public void beforeTextChanged(CharSequence _s, int _start, int _before, int _count) {
            }

            public void onTextChanged(CharSequence _s, int _start, int _before, int _count) {
            }

            // The sum label is refreshed on every edit, while the line is updated from the fields
            // only when updating is set.
            public void afterTextChanged(Editable _s) {
                if (updating) readInputs();
                ((TextView) findViewById(R.id.tvChooseProductSum)).setText ( getString ( R.string.Sum ) + ": " + AppUtils.formatAmount(documentLine.getAmount ()) );
            }
        };
        countEdit.addTextChangedListener(textListener);
        priceEdit.addTextChangedListener(textListener);
        discountEdit.addTextChangedListener(textListener);


        // The minus and plus buttons change the count only through the edit field, so the watcher
        // updates the line.
        findViewById(R.id.btn_minus).setOnClickListener(this::onMinusClick);

        findViewById(R.id.btn_plus).setOnClickListener(this::onPlusClick);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The count field gets focus with adjust-pan so it stays visible above the keyboard.
        AppUtils.focusWithAdjustPan(getWindow(), countEdit);

    }
}
