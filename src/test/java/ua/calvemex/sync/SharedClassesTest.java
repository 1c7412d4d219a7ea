/*
 * Checks, with the app running under Robolectric, the rules of the shared helpers. Each defined
 * directory type must map to a database table holding the columns lists read, and back again by
 * table key and by enum name. TextUtils must act on the first marked block only, and ReportFilter
 * date bounds must turn comment blocks in a query into date conditions. TrackingDatabase.findAlias
 * must return or register a database uuid by alias without switching the active database.
 */
package ua.calvemex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

import textutil.TextUtils;

/** The rules of the shared classes that the directory, filter, report and exchange jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class SharedClassesTest extends AppTestBase {
    @Test
    public void directoryTypeKeysAreTheDirectoryTablesDatabaseCreates() {
        for (DirectoryState.DirectoryType type : DirectoryState.DirectoryType.values()) {
            // UNDEFINED is skipped, so its key is not required to name a table.
            if (type == DirectoryState.DirectoryType.UNDEFINED) continue;
            // lists, spinners and folder chains read these columns from the type's table
            for (String column : new String[]{"_id", "uuid", "name", "parent", "is_folder"})
                assertTrue(type.getKey() + "." + column, Database.hasColumn(type.getKey(), column));
            // Both lookups must round-trip, one from the table key and one from the enum name.
            assertEquals(type, AppUtils.findDirectoryTypeByTable(type.getKey()));
            assertEquals(type, AppUtils.parseDirectoryType(type.name()));
        }
    }

    @Test
    public void textUtilsTakeTheFirstBlockLiterally() {
        // The text between the first open marker and the next close marker is returned as it
        // stands, with its spaces.
        assertEquals(" WHERE a.b ", TextUtils.between("x /* WHERE a.b */ y /*z*/", "/*", "*/"));
        // With no closing marker, or with null input, the result is null rather than an empty
        // string.
        assertNull(TextUtils.between("x /* open", "/*", "*/"));
        assertNull(TextUtils.between(null, "/*", "*/"));
        // The marker is matched literally, not as a pattern, and only its first occurrence is
        // replaced.
        assertEquals("x AND a.b > 0 y /*(a*)*/", TextUtils.replaceBetween("x /*(a*)*/ y /*(a*)*/", "/*(a*)*/", "AND a.b > 0"));
        // If the marker is absent, the text comes back unchanged.
        assertEquals("x", TextUtils.replaceBetween("x", "/*", ""));
    }

    @Test
    public void dateBoundsBecomeTheQueryConditions() {
        ReportFilter filter = new ReportFilter(Document.DocumentType.ORDER);
        String query = "SELECT * FROM doc_orders AS docs WHERE 1=1 /*WHERE docs.date AS date*/ ORDER BY docs.date /*JOIN_WHERE docs.code*/";
        assertTrue(filter.dateBegin.isUnset());
        assertEquals("", filter.dateBegin.toDbString(true));
        // no bound set: every block goes and the loop ends
        assertEquals("SELECT * FROM doc_orders AS docs WHERE 1=1  ORDER BY docs.date ", filter.appendConditions(query));

        Calendar picked = Calendar.getInstance();
        picked.set(2026, Calendar.MAY, 20, 14, 35, 10);
        filter.dateBegin.setCalendar(picked);
        // Moving the passed calendar a year after setCalendar must not move the bound.
        picked.add(Calendar.YEAR, 1);
        assertFalse(filter.dateBegin.isUnset());
        // equals compares only the day, in year-month-day form, so the picked time of day is
        // ignored.
        assertTrue(filter.dateBegin.equals("2026-05-20"));
        assertFalse(filter.dateBegin.equals("2026-05-21"));
        assertEquals("20.05.2026", filter.dateBegin.toDbString(true));
        // The WHERE block becomes a start-of-day lower bound, and the JOIN_WHERE block is dropped
        // because no condition fills it.
        assertEquals("SELECT * FROM doc_orders AS docs WHERE 1=1  AND docs.date >= '2026-05-20 00:00:00' ORDER BY docs.date ",
                filter.appendConditions(query));
        // EndOfMonth turns a copy of the begin day into the last second of that month, so the end
        // condition becomes 23:59:59 on the 31st.
        filter.dateEnd = new ReportFilter.DateBound(filter.dateBegin.getCalendarCopy(), MyApplication.DateRange.EndOfMonth);
        assertTrue(filter.appendConditions(query).contains(" AND docs.date >= '2026-05-20 00:00:00' AND docs.date <= '2026-05-31 23:59:59' "));
    }

    @Test
    public void findAliasFindsOrRegistersTheDatabase() {
        // leaving demo mode: the start database was renamed "demo" by the demo import
        String demo = TrackingDatabase.getActiveUuid(false);
        // While the start database still carries the alias, it is the one found.
        assertEquals(demo, TrackingDatabase.findAlias("", "default"));
        TrackingDatabase.saveDatabase(demo, "demo");
        String fresh = TrackingDatabase.findAlias("", "default");
        // Once renamed, no database has the alias, so a new uuid is registered for it.
        assertNotEquals(demo, fresh);
        assertEquals(fresh, TrackingDatabase.findAlias("", "default"));
        assertEquals("default", TrackingDatabase.getDatabaseAlias(fresh));
        assertEquals(demo, TrackingDatabase.findAlias("", "demo"));
        assertEquals("registering switches nothing", demo, TrackingDatabase.getActiveUuid(false));
        // A non-empty uuid is returned as given and registered under the alias, which may contain
        // a quote.
        assertEquals("given-uuid", TrackingDatabase.findAlias("given-uuid", "O'Neil's"));
        assertEquals("given-uuid", TrackingDatabase.findAlias("", "O'Neil's"));
    }
}
