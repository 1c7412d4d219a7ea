/*
 * Shows an editable text row for each property defined for a table, pre-filled with the object's
 * stored value, and on OK replaces the object's property values with the non-empty fields.
 * onCreate reads the object reference and read-only flag from the intent, and loadProperties
 * builds the rows and keeps their editors in propertyEdits. btnClick later reads that list to
 * rebuild the property_values rows.
 */
package ua.calvemex.sync;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.base.IntentExtras;

public class ChoosePropertiesActivity extends AppCompatActivity {
    /**
     * getFirst() is the table name that properties are defined for, getSecond() the object whose
     * values are read and written.
     */
    AppUtils.PathPair objectRef;

    /**
     * Holds the editors in query order, each tagged with its property_id.
     */
    ArrayList<EditText> propertyEdits = new ArrayList<>();

    /**
     * Only the OK button follows this flag; the text fields stay editable but cannot be saved.
     */
    private boolean readOnly;

    private void loadProperties() {
        // The list is cleared so saving sees only editors from the latest query.
        propertyEdits.clear();
        // The LEFT JOIN keeps every property of the table and gives a null value where this object
        // has none, which leaves that editor blank.
        String sql = "SELECT properties.property_name,\n" +
                "       properties.property_id,\n" +
                "       property_values.value\n" +
                "FROM properties\n" +
                "LEFT JOIN property_values ON properties.property_id = property_values.property_id\n" +
                "AND property_values.object = " + DatabaseUtils.sqlEscapeString(objectRef.getSecond()) + "\n" +
                "WHERE properties.table_name = " + DatabaseUtils.sqlEscapeString(objectRef.getFirst()) + "\n" +
                "ORDER BY properties.sort_order, properties.property_name";
        Cursor cursor = Database.rawQuery(sql);
        // With no cursor no rows are built, so OK only deletes the object's stored values.
        if (cursor == null) return;

        // Создаем LinearLayout для каждой строки
        try {
            while (cursor.moveToNext()) {
                LinearLayout rowLayout = new LinearLayout(this);
                rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) );
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);

                // Создаем TextView для имени свойства
                TextView propertyNameTextView = new TextView(this);
                // Weights 3 and 2 give the name 60% of the row width and the editor 40%.
                propertyNameTextView.setLayoutParams(new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 3.0f));

                propertyNameTextView.setText(AppUtils.getCursorString(cursor, "property_name") + ": ");
                propertyNameTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                propertyNameTextView.setIncludeFontPadding(true);
                rowLayout.addView(propertyNameTextView);

                // Создаем EditText для редактирования свойства
                EditText editText = new EditText(this);
                editText.setLayoutParams(new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f));

                editText.setText(AppUtils.getCursorString(cursor, "value"));
                // The tag holds property_id, which btnClick writes as the key of the stored value.
                editText.setTag ( AppUtils.getCursorString(cursor, "property_id") );
                rowLayout.addView(editText);
                propertyEdits.add(editText);

                // Добавляем строку в контейнер
                ((LinearLayout) findViewById(R.id.llProperties)).addView(rowLayout);
            }
        } finally {
            // The cursor is closed even if building a row throws.
            cursor.close();
        }
    }

    public void btnClick(View v) {

        switch (v.getId()) {
            case R.id.btnCancel:
                finish();
                break;
            case R.id.btnOk:
                // Delete-then-insert: all stored values of this object are removed first, so a
                // field cleared by the user ends up with no row.
                Database.executeSql ( "DELETE FROM `property_values` WHERE object=" +  DatabaseUtils.sqlEscapeString(objectRef.getSecond()) );
                for ( EditText editText : propertyEdits ) {
                    // Empty fields and editors without a property id are skipped.
                    if ( editText.getText ().toString ().isEmpty () || TextUtils.isEmpty ( editText.getTag ().toString () ) ) continue;
                    AbstractMap<String, Object> values = new LinkedHashMap<> ();
                    values.put("table_name", objectRef.getFirst ());
                    values.put("object", objectRef.getSecond ());
                    values.put("property_id", editText.getTag ().toString ());
                    values.put("value", editText.getText ().toString ());

                    // Each value row carries the table name, object, property id and the text
                    // exactly as typed.
                    String sql = AppUtils.buildInsertSql("property_values", values, false);
                    Database.executeSql ( sql );
                }
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.properties);

        objectRef = new AppUtils.PathPair ( IntentExtras.getStringExtra ( getIntent () , "AT.ExtraUuid" ) );
        // Without an object identifier nothing can be loaded or saved, so the screen warns and
        // closes before any query runs.
        if ( objectRef.getSecond ().isEmpty () ) {
            AppUtils.showWarning ( "Undefined object" , true );
            finish ();
            return;
        }
        this.readOnly = IntentExtras.getBooleanExtra(getIntent (), "AT.ReadOnly");
        findViewById(R.id.btnOk).setEnabled(!readOnly);

        loadProperties();
    }
}
