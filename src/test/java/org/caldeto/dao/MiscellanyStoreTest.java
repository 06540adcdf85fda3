/*
 * Checks MiscellanyStore's cache. writeRow changes the Miscellany table directly, bypassing the
 * store, so each read shows whether the value came from the table or from the cache.
 */
package org.caldeto.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.caldeto.testing.FeedStandIn;
import org.caldeto.util.DatabaseHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MiscellanyStoreTest {

    private static void writeRow(Context context, int id, String value) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
        db.execSQL("INSERT OR REPLACE INTO Miscellany (_id, value) VALUES (?, ?)", new Object[] {id, value});
        DatabaseHelper.getInstance(context).closeDatabase(db);
    }

    @Test
    public void foundValuesAreCachedAndMissingOnesAskedAgain() {
        FeedStandIn.unreachable();
        Context context = RuntimeEnvironment.getApplication();
        MiscellanyStore store = MiscellanyStore.getInstance(context);

        // A miss returns null and is not cached, so the row written next is found.
        assertNull(store.getValue(30));
        writeRow(context, 30, "stored elsewhere");
        assertEquals("stored elsewhere", store.getValue(30));
        writeRow(context, 30, "changed elsewhere");
        // A found value is cached, so the later direct change is not seen.
        assertEquals("stored elsewhere", store.getValue(30));

        store.putValue(20, "first");
        store.putValue(20, "second");
        assertEquals("second", store.getValue(20));
        // After this call a new getInstance reads 30 from the table again, so the cached value is
        // gone. Value 20 survives because putValue wrote it to the table.
        FeedStandIn.unreachable();
        assertEquals("second", MiscellanyStore.getInstance(context).getValue(20));
        assertEquals("changed elsewhere", MiscellanyStore.getInstance(context).getValue(30));
    }
}
