/*
 * Refreshes production data for the stored panels: the repeating alarm set by BootReceiver lands
 * in onReceive, which calls the static updatePanelsProductionData, and PanelActivity calls that
 * method directly after a save.
 */
package se.evleno.pvsimulator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import se.evleno.pvsimulator.models.Panel;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("AlarmReceiver", "Alarm received");
        updatePanelsProductionData(context);
    }

    /**
     * Opens one readable database and one SolarDatabaseHelper and hands both to each Panel built
     * from a cursor row. The cursor and database are closed only after the loop, because the loop
     * still reads the cursor and the panels still use the database.
     */
    public static void updatePanelsProductionData(Context context) {
        DatabaseOpenHelper dboh = new DatabaseOpenHelper(context);
        SQLiteDatabase db = dboh.getReadableDatabase();
        SolarDatabaseHelper sdbh = new SolarDatabaseHelper(context);
        Cursor cursor = dboh.queryAllPanels(db);

        // With no rows the loop is skipped, leaving only the two close calls.
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                Panel panel = new Panel(cursor);
                panel.updateProductionData(context, db, sdbh);
            }
        }
        cursor.close();
        db.close();
    }
}
