/*
 * Robolectric tests of the installation list. Each test starts with two stored panels, House at
 * position 0 and Garage at position 1, shown by InstallationsActivity. The tests check three
 * things. A tap makes that panel the only default and closes the screen. The swipe menu's delete
 * removes the panel and its Production rows while the screen stays open. Its modify item and the
 * add button start PanelActivity, with the chosen panel or with none.
 */
package se.evleno.pvsimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.evleno.pvsimulator.models.Panel;

@RunWith(RobolectricTestRunner.class)
public class InstallationsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Panel house;
    private Panel garage;
    private InstallationsActivity activity;
    private ListView list;

    @Before
    public void listTwoPanels() {
        // Both panels have the same position, so only their names and ids tell them apart. They
        // are stored before the activity is built, so its first load shows both.
        house = TestSupport.storePanel(app, "House", 59.33, 18.07);
        garage = TestSupport.storePanel(app, "Garage", 59.33, 18.07);
        activity = Robolectric.buildActivity(InstallationsActivity.class).setup().get();
        list = activity.findViewById(R.id.installationListView);
    }

    /** A click on item index of the swipe menu that the row at position shows. */
    private void clickMenuItem(int position, int index) {
        // The row is built fresh from the adapter rather than taken from the list.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(position, null, list);
        // Child 0 is the row content, so menu items start at child 1. The tests use index 0 as
        // modify and 1 as delete.
        row.getChildAt(1 + index).performClick();
    }

    private long count(String table, String where, long id) {
        // A fresh connection is used, so rows the activity wrote through its own helper are
        // counted.
        SQLiteDatabase db = new DatabaseOpenHelper(app).getReadableDatabase();
        long n = DatabaseUtils.queryNumEntries(db, table, where, new String[]{String.valueOf(id)});
        db.close();
        return n;
    }

    @Test
    public void aTapMakesThePanelTheDefault() {
        assertEquals(2, list.getAdapter().getCount());
        // The view may be null because the click is handled by position and id. The id passed is
        // the adapter's item id, which is the garage's database id.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        assertEquals(1, count("Panel", "isDefault=1 and id=?", garage.getDbId()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteRemovesThePanelAndItsProduction() {
        SQLiteDatabase db = new DatabaseOpenHelper(app).getWritableDatabase();
        // This Production row exists only so the test can see that the delete removes it too.
        db.execSQL("INSERT INTO Production (kwh, updated_at, panel) VALUES (1, '2026-01-01 10:00:00', ?)",
                new Object[]{house.getDbId()});
        db.close();
        clickMenuItem(0, 1);
        assertEquals(0, count("Panel", "id=?", house.getDbId()));
        assertEquals(0, count("Production", "panel=?", house.getDbId()));
        // The adapter's count dropping to one shows the list was reloaded after the delete.
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void modifyAndAddOpenTheEditor() {
        clickMenuItem(1, 0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(PanelActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Garage", ((Panel) edit.getSerializableExtra("panel")).getName());
        activity.findViewById(R.id.addNewButton).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(PanelActivity.class.getName(), add.getComponent().getClassName());
        // The absence of a "panel" extra is what tells the editor it is adding rather than
        // modifying.
        assertNull(add.getSerializableExtra("panel"));
    }
}
