/*
 * Robolectric tests of the databases screen, opened from the main screen, and of the registry of
 * databases in TrackingDatabase behind it. The screen's table has a header at index 0 and one row
 * per database. Cell 0 of a row is a radio button that carries the alias as its text and the uuid
 * as its tag, and the views with ids 1, 2 and 3 inside a row rename, show statistics and delete.
 * Tests check the screen, the registry and each database's own <uuid>.db file, which inside()
 * opens with its own SQLiteDatabase connection, apart from the app's.
 */
package ua.calvemex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The databases screen, opened from the main menu, and the registry of databases it rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class DatabasesTest extends AppTestBase {
    private static DatabasesActivity openDatabases() throws Exception {
        // Opened through the main screen's databases button, so the screen gets the same intent
        // the app gives it.
        return SettingsTest.open(startApp(), R.id.btnDatabases, DatabasesActivity.class).get();
    }

    /** The row of the database with that alias. */
    private static TableRow row(DatabasesActivity screen, String alias) {
        TableLayout table = screen.findViewById(R.id.tlDatabase);
        // Index 0 is the header, so the search starts at 1. The alias is compared after trimming.
        for (int i = 1; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            if (((TextView) row.getChildAt(0)).getText().toString().trim().equals(alias)) return row;
        }
        // An AssertionError instead of a null return, so a missing row fails right here.
        throw new AssertionError("no row " + alias);
    }

    /** Types the name into the add/rename dialog and presses OK. */
    private static void enterName(String name) {
        // Takes the latest alert dialog, so call this right after the tap that opened the add or
        // rename dialog.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txtDatabaseName)).setText(name);
        // The name goes into txtDatabaseName before OK is pressed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper, so the toast or table rebuild that OK posts has happened before
        // the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the statement in that database's own file and gives the first column of its first row. */
    private static String inside(String uuid, String sql) {
        // Flags 0 opens the file read-write. The path is <uuid>.db under the databases folder, and
        // each call opens and closes its own connection.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(AppHelper.getDatabasesPath(), uuid + ".db").getPath(), null, 0);
        try (android.database.Cursor c = db.rawQuery(sql, null)) {
            // Gives "" when there is no row. For an INSERT, moveToNext is what runs the statement,
            // and since it gives no row the result is "".
            return c.moveToNext() ? c.getString(0) : "";
        } finally {
            db.close();
        }
    }

    private static String aliasInside(String uuid) {
        // The alias is stored in the file's own info table, under property 'alias'.
        return inside(uuid, "SELECT value FROM info WHERE property = 'alias'");
    }

    @Test
    public void listShowsEachDatabaseWithItsSizeInfoAndHelp() throws Exception {
        DatabasesActivity screen = openDatabases();
        TableLayout table = screen.findViewById(R.id.tlDatabase);
        // Only the demo database exists at first.
        assertEquals("a header and the one database", 2, table.getChildCount());
        TableRow row = (TableRow) table.getChildAt(1);
        // The one database is the active one, so its radio button is checked.
        assertTrue(((RadioButton) row.getChildAt(0)).isChecked());
        // The size cell shows the formatted size of the file named by Database.databaseName.
        assertEquals(AppUtils.formatFileSize(new File(AppHelper.getDatabasesPath(), Database.databaseName)),
                ((TextView) row.getChildAt(1)).getText().toString().trim());

        // The view with id 2 in a row opens the statistics dialog.
        row.findViewById(2).performClick();
        String stats = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The dialog lists each directory with its count, formatted as the screen formats it. Here
        // the products count must equal the table's own COUNT(*).
        assertTrue(stats, stats.contains("- " + DirectoryState.DirectoryType.PRODUCTS.getTitle() + ": "
                + AppUtils.formatLong(Database.queryLong("COUNT(*)", "products", ""))));
        // Document types are counted too: the demo database has 2 orders.
        assertTrue(stats.contains("- " + Document.DocumentType.ORDER.getName(false) + ": 2"));

        screen.findViewById(R.id.btnHelp).performClick();
        Intent help = shadowOf(screen).getNextStartedActivity();
        // Help opens the site's help page with ACTION_VIEW. The URL starts with the secure site
        // URL followed by /help/.
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertTrue(help.getDataString().startsWith(AppUtils.getSecureSiteUrl() + "/help/"));
    }

    @Test
    public void addedDatabaseIsCreatedAndRenamedWithItsAlias() throws Exception {
        DatabasesActivity screen = openDatabases();
        screen.findViewById(R.id.btnAddDatabase).performClick();
        // A blank name is refused with a toast and no database is made. The dialog has to be
        // opened again for the next try.
        enterName("");
        assertEquals(screen.getString(R.string.DBNameCannotBeBlank), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.btnAddDatabase).performClick();
        enterName("Branch");
        // The new row's radio button carries the new database's uuid as its tag.
        String uuid = (String) row(screen, "Branch").getChildAt(0).getTag();
        // The alias is written into the new file itself, not only into the registry.
        assertEquals("Branch", aliasInside(uuid));
        assertFalse("a new database is not switched to", ((RadioButton) row(screen, "Branch").getChildAt(0)).isChecked());

        // Id 1 opens the rename dialog with the current alias already typed in.
        row(screen, "Branch").findViewById(1).performClick();
        assertEquals("Branch", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtDatabaseName)).getText().toString());
        enterName("Branch 2");
        // A rename updates the registry and the info table in the file alike.
        assertEquals("Branch 2", TrackingDatabase.getDatabaseAlias(uuid));
        assertEquals("Branch 2", aliasInside(uuid));
        // Renaming another database leaves the demo connection usable: its 10 non-folder products
        // can still be read.
        assertEquals("the active connection stays open", 10, Database.queryLong("COUNT(*)", "products", "is_folder = 0"));
    }

    @Test
    public void switchingTheActiveDatabaseReloadsSettingsAndPictures() throws Exception {
        DatabasesActivity screen = openDatabases();
        String demo = TrackingDatabase.getActiveUuid(false);
        screen.findViewById(R.id.btnAddDatabase).performClick();
        enterName("Branch");
        String branch = (String) row(screen, "Branch").getChildAt(0).getTag();
        // Written straight into the branch file, so AppSettings can only pick it up by reloading
        // when the switch happens.
        inside(branch, "INSERT INTO settings (key, value) VALUES ('UsePartners', '1')");
        assertFalse(AppSettings.usePartners);

        // Tapping a row's radio button switches databases. The active uuid and
        // Database.databaseName change, and the toast quotes the alias.
        row(screen, "Branch").getChildAt(0).performClick();
        assertEquals(branch, TrackingDatabase.getActiveUuid(false));
        assertEquals(branch + ".db", Database.databaseName);
        assertEquals(screen.getString(R.string.EnabledDB) + " 'Branch'", ShadowToast.getTextOfLatestToast());
        assertEquals("the new database has no products", 0, Database.queryLong("COUNT(*)", "products", ""));
        // The branch has no products, yet its pictures table is filled again from the pictures
        // folder when it becomes active.
        assertTrue("its pictures table is filled from the pictures folder", Database.queryLong("COUNT(*)", "pictures", "") > 0);
        assertTrue("settings are those of the new database", AppSettings.usePartners);

        // Switching back reloads the demo database's settings, where UsePartners is off.
        row(screen, TrackingDatabase.getDatabaseAlias(demo)).getChildAt(0).performClick();
        assertEquals(demo, TrackingDatabase.getActiveUuid(false));
        assertFalse(AppSettings.usePartners);
    }

    @Test
    public void deleteIsRefusedForTheLastDatabaseAndMovesToAnotherWhenActive() throws Exception {
        DatabasesActivity screen = openDatabases();
        String demo = TrackingDatabase.getActiveUuid(false);
        TableLayout table = screen.findViewById(R.id.tlDatabase);
        // Id 3 is delete. With one database it only shows a toast, so the table still has the
        // header and one row.
        table.getChildAt(1).findViewById(3).performClick();
        assertEquals(screen.getString(R.string.CanNotDeleteTheLastDatabase), ShadowToast.getTextOfLatestToast());
        assertEquals(2, table.getChildCount());

        screen.findViewById(R.id.btnAddDatabase).performClick();
        enterName("Branch");
        String branch = (String) row(screen, "Branch").getChildAt(0).getTag();
        // Deleting the active demo database after confirming removes its file and its row.
        row(screen, TrackingDatabase.getDatabaseAlias(demo)).findViewById(3).performClick();
        answerYes(screen, "delete_database_dialog");
        assertFalse(new File(AppHelper.getDatabasesPath(), demo + ".db").exists());
        assertEquals(2, table.getChildCount());
        // The only database left becomes active, and Database.databaseName follows it.
        assertEquals("the remaining database becomes the active one", branch, TrackingDatabase.getActiveUuid(false));
        assertEquals(branch + ".db", Database.databaseName);
    }
}
