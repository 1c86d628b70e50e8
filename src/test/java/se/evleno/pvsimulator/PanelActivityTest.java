/*
 * Robolectric tests of the panel editor. One test fills in a new panel through its name field and
 * seek bars, saves it, and reads back the stored row, its first Production row and the scheduled
 * alarm. The other two give the shadow location manager a GPS fix, one before the activity starts
 * and one after. Both then check that the position button writes that fix into the position text.
 */
package se.evleno.pvsimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

import se.evleno.pvsimulator.models.Panel;

@RunWith(RobolectricTestRunner.class)
public class PanelActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void savesANewPanelWithTheBarsValues() {
        PanelActivity activity = Robolectric.buildActivity(PanelActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editPanelNameText)).setText("Garage");
        ((SeekBar) activity.findViewById(R.id.southAngleSeekBar)).setProgress(75);
        ((SeekBar) activity.findViewById(R.id.roofAngleSeekBar)).setProgress(50);
        ((SeekBar) activity.findViewById(R.id.sizeKwSeekBar)).setProgress(30);
        activity.findViewById(R.id.savePanelButton).performClick();

        SQLiteDatabase db = new DatabaseOpenHelper(app).getReadableDatabase();
        // A fresh test database holds only this panel, so the first row is the one just saved.
        // Panel(Cursor) needs queryAllPanels to return the columns in the order it reads them.
        Cursor cursor = new DatabaseOpenHelper(app).queryAllPanels(db);
        assertTrue(cursor.moveToNext());
        Panel saved = new Panel(cursor);
        cursor.close();
        assertEquals("Garage", saved.getName());
        // The bars' progress is not stored as it stands: 75 on the south bar must give 90 degrees,
        // 50 on the roof bar 45 degrees, and 30 on the size bar 9 kW.
        assertEquals(90, saved.getSouthAngle(), 0);
        assertEquals(45, saved.getRoofAngle(), 0);
        assertEquals(9, saved.getSizeKw(), 1e-9);
        // One Production row is expected straight after saving, matching the 0 kWh starting row
        // that Panel.updateProductionData writes for a panel with no earlier row.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "Production", "panel=?",
                new String[]{String.valueOf(saved.getDbId())}));
        db.close();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Saving must also leave at least one alarm scheduled.
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void positionHereShowsTheDevicesLocation() {
        // This fixes the decimal separator to a dot, so the expected text holds under any default
        // locale.
        Locale.setDefault(Locale.US);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(59.33);
        location.setLongitude(18.07);
        location.setTime(System.currentTimeMillis());
        // The fix is given before the activity is built, so the location manager already holds it
        // when the activity is created.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);

        PanelActivity activity = Robolectric.buildActivity(PanelActivity.class).setup().get();
        // Runs pending main-thread work so location callbacks are delivered before the click.
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.positionHereButton).performClick();
        // The expected text has both coordinates with six decimals, separated by a comma and a
        // space.
        assertEquals("59.330000, 18.070000", ((TextView) activity.findViewById(R.id.positionText)).getText().toString());
    }

    @Test
    public void positionHereTakesALocationThatArrivesLater() {
        Locale.setDefault(Locale.US);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PanelActivity activity = Robolectric.buildActivity(PanelActivity.class).setup().get();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(57.7);
        location.setLongitude(11.97);
        location.setTime(System.currentTimeMillis());
        // Here the fix arrives only after setup, so the activity has to pick up an update that
        // comes later, not just one known at start.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.positionHereButton).performClick();
        assertEquals("57.700000, 11.970000", ((TextView) activity.findViewById(R.id.positionText)).getText().toString());
    }
}
