/*
 * Shows one checkbox for each category defined for a table, ticked when the object already has a
 * value in that category, and on OK replaces the object's category values with the ticked set.
 * onCreate reads the object reference and the read-only flag from the intent, then loadCategories
 * builds the boxes and stores them in categoryBoxes. btnClick later reads that same list to write
 * category_values rows.
 */
package ua.calvemex.sync;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.base.IntentExtras;

public class ChooseCategoriesActivity extends AppCompatActivity {
    /**
     * getFirst() is used as the table name that categories belong to, getSecond() as the object
     * identifier whose values are read and written.
     */
    AppUtils.PathPair objectRef;
    ArrayList<CheckBox> categoryBoxes = new ArrayList<>();

    private boolean readOnly;

    private void loadCategories() {
        // The list is cleared so the save loop sees only boxes from the latest query.
        categoryBoxes.clear();
        // The LEFT JOIN keeps every category of the table and yields is_value 1 only where this
        // object has a matching row. Example: categories A and B with a stored value for B give A
        // unticked and B ticked.
        String sql = "SELECT categories.uuid AS category,\n" +
                "       categories.name,\n" +
                "       CASE\n" +
                "           WHEN category_values.category IS NULL THEN 0\n" +
                "           ELSE 1\n" +
                "       END AS is_value\n" +
                "FROM categories\n" +
                "LEFT JOIN category_values ON categories.uuid = category_values.category\n" +
                "AND category_values.object = " + DatabaseUtils.sqlEscapeString(objectRef.getSecond()) +
                "WHERE categories.table_name = " + DatabaseUtils.sqlEscapeString(objectRef.getFirst()) + "\n" +
                "ORDER BY categories.sort_order, categories.name";
        Cursor cursor = Database.rawQuery(sql);
        // With no cursor no boxes are built, so OK then only deletes the object's existing values.
        if (cursor == null) return;

        try {
            while (cursor.moveToNext()) {
                CheckBox checkBox = new CheckBox(this);
                checkBox.setText(AppUtils.getCursorString(cursor, "name"));
                // The category uuid is kept in the tag, and btnClick reads it back as the category
                // column.
                checkBox.setTag ( AppUtils.getCursorString ( cursor, "category" ) );
                checkBox.setChecked(AppUtils.getCursorBoolean(cursor, "is_value"));
                // In read-only mode the boxes cannot be toggled, and onCreate also disables OK.
                checkBox.setClickable ( !readOnly );
                ( (LinearLayout) findViewById ( R.id.llCategories ) ).addView ( checkBox );
                categoryBoxes.add ( checkBox );
            }
        } finally {
            // The cursor is closed even if building a view throws.
            cursor.close();
        }
    }

    public void btnClick(View v) {

        switch (v.getId()) {
            case R.id.btnCancel:
                finish();
                break;
            case R.id.btnOk:
                // Delete-then-insert: every stored value for this object is removed first, so
                // unticked categories disappear and ticked ones are written again.
                Database.executeSql ( "DELETE FROM `category_values` WHERE object=" +  DatabaseUtils.sqlEscapeString(objectRef.getSecond()) );
                for ( CheckBox checkBox : categoryBoxes ) {
                    // Unticked boxes and boxes without a category uuid produce no row.
                    if ( ! checkBox.isChecked () || TextUtils.isEmpty ( checkBox.getTag ().toString () ) ) continue;
                    AbstractMap<String, Object> values = new LinkedHashMap<> ();
                    values.put("table_name", objectRef.getFirst ());
                    values.put("category", checkBox.getTag ().toString ());
                    values.put("object", objectRef.getSecond ());
                    String sql = AppUtils.buildInsertSql("category_values", values, false);
                    Database.executeSql ( sql );
                }
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.categories);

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

        loadCategories();
    }
}
