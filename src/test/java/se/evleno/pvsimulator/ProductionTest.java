/*
 * Robolectric tests of production recording, alarm scheduling, statistics and the database
 * upgrade. The alarm test seeds a Production row one hour old, starts a local weather service,
 * fires AlarmReceiver and polls until a second row appears. The stats test inserts rows at chosen
 * UTC times and checks the hour, day and month sums in the StatsActivity chart. The upgrade test
 * builds a version 1 database by hand and opens it through DatabaseOpenHelper.
 */
package se.evleno.pvsimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import se.evleno.pvsimulator.models.Panel;
import weatherservice.WeatherService;

@RunWith(RobolectricTestRunner.class)
public class ProductionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes rows directly with SQL so each test chooses its own updated_at text. That text must
     * match the yyyy-MM-dd HH:mm:ss UTC form that Panel writes.
     */
    private void insertProduction(Panel panel, String updatedAt, double kwh) {
        SQLiteDatabase db = new DatabaseOpenHelper(app).getWritableDatabase();
        db.execSQL("INSERT INTO Production (kwh, updated_at, panel) VALUES (?, ?, ?)",
                new Object[]{kwh, updatedAt, panel.getDbId()});
        db.close();
    }

    /**
     * Formats in UTC with the US locale, the same as Panel, so prefixes built here such as
     * yyyy-MM- line up with stored rows.
     */
    private static String utc(String pattern, Date time) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(time);
    }

    @Test
    public void theAlarmRecordsTheHoursProduction() throws Exception {
        // SolarStatus, the launcher, copies the irradiation asset before any alarm is set.
        new SolarDatabaseHelper(app).initializeDataBase();
        double longitude = TestSupport.noonLongitude();
        WeatherService weather = TestSupport.startWeather(app, 10, longitude, 20);
        final Panel panel = TestSupport.storePanel(app, "Roof", 10, longitude);
        // Because the start row is one hour old, updateProductionData adds up four 15-minute steps
        // (3600000 / 900000). Each step is evaluated at its midpoint time.
        insertProduction(panel, utc("yyyy-MM-dd HH:mm:ss", new Date(System.currentTimeMillis() - 3600000)), 0);
        try {
            new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
            // The second row only appears after the weather lookup calls back and that callback
            // opens its own database. The test therefore polls instead of checking at once.
            TestSupport.waitFor(() -> {
                SQLiteDatabase db = new DatabaseOpenHelper(app).getReadableDatabase();
                long rows = DatabaseUtils.queryNumEntries(db, "Production");
                db.close();
                return rows == 2;
            });
        } finally {
            // Stopping the service in finally frees it even when the wait fails.
            weather.stop();
        }
        SQLiteDatabase db = new DatabaseOpenHelper(app).getReadableDatabase();
        // The newest row by updated_at is the one just added, because the seeded row is an hour
        // older.
        Cursor last = db.rawQuery("SELECT kwh FROM Production ORDER BY updated_at DESC LIMIT 1", null);
        last.moveToNext();
        double kwh = last.getDouble(0);
        last.close();
        db.close();
        // The result must be positive, so the sun must be up at that place during the hour. The
        // upper bound of sizeKw kWh is one hour at rated power, and the weather factor can only
        // lower the result.
        assertTrue(kwh > 0 && kwh <= panel.getSizeKw());
    }

    @Test
    public void bootSchedulesTheAlarmForAlarmReceiver() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Follows the next alarm's PendingIntent back to the intent it was made from, whose
        // component must be AlarmReceiver.
        Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
    }

    /**
     * Opens StatsActivity for one panel and period name and returns the chart's data, which is
     * null when the chart has none.
     */
    private BarData chart(String what, Panel panel) {
        Intent intent = new Intent(app, StatsActivity.class).putExtra("what", what).putExtra("panel", panel.getDbId());
        StatsActivity activity = Robolectric.buildActivity(StatsActivity.class, intent).setup().get();
        return ((BarChart) activity.findViewById(R.id.statsChart)).getData();
    }

    /**
     * Finds a bar by its x value rather than its index, so the order of entries does not matter.
     */
    private static float bar(BarData data, int x) {
        IBarDataSet set = data.getDataSets().get(0);
        for (int i = 0; i < set.getEntryCount(); i++) {
            if (set.getEntryForIndex(i).getX() == x) {
                return set.getEntryForIndex(i).getY();
            }
        }
        throw new AssertionError("no bar at " + x);
    }

    @Test
    public void statsSumTheHoursDaysAndMonths() {
        Panel panel = TestSupport.storePanel(app, "Roof", 10, 0);
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Picks a day other than today in UTC: day 1, or day 2 when today is the 1st.
        int otherDay = now.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;
        // Picks a 1-based month other than the current one. In March MONTH is 2, so otherMonth is
        // 1 and is written as "-01-15".
        int otherMonth = now.get(Calendar.MONTH) == 0 ? 2 : 1;
        String today = utc("yyyy-MM-dd", now.getTime());
        // The 03:00 and 03:30 rows fall in hour 3 and add up to 1.5. The 23:10 row stands alone in
        // hour 23.
        insertProduction(panel, today + " 03:00:00", 1.0);
        insertProduction(panel, today + " 03:30:00", 0.5);
        insertProduction(panel, today + " 23:10:00", 2.0);
        insertProduction(panel, utc("yyyy-MM-", now.getTime()) + String.format(Locale.US, "%02d 12:00:00", otherDay), 4.0);
        insertProduction(panel, utc("yyyy-", now.getTime()) + String.format(Locale.US, "%02d-15 12:00:00", otherMonth), 8.0);

        BarData hours = chart("today", panel);
        // The hours chart has all 24 entries even though only hours 3 and 23 have rows.
        assertEquals(24, hours.getDataSets().get(0).getEntryCount());
        assertEquals(1.5, bar(hours, 3), 1e-6);
        assertEquals(2.0, bar(hours, 23), 1e-6);
        BarData days = chart("month", panel);
        // Today's total is 1.0 + 0.5 + 2.0 = 3.5.
        assertEquals(3.5, bar(days, now.get(Calendar.DAY_OF_MONTH)), 1e-6);
        assertEquals(4.0, bar(days, otherDay), 1e-6);
        BarData months = chart("year", panel);
        // The current month holds today's 3.5 plus 4.0 on otherDay, which makes 7.5.
        assertEquals(7.5, bar(months, now.get(Calendar.MONTH) + 1), 1e-6);
        assertEquals(8.0, bar(months, otherMonth), 1e-6);

        // A panel with no rows gives no chart data at all, rather than 24 zero bars.
        assertNull(chart("today", TestSupport.storePanel(app, "New", 10, 0)));
    }

    @Test
    public void aVersionOneDatabaseGetsAllTables() {
        // Creates the "pvsim" file by hand with a two-column Panel table, before any helper
        // touches it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("pvsim"), null);
        old.execSQL("CREATE TABLE Panel (id INTEGER PRIMARY KEY, name TEXT)");
        old.setVersion(1);
        old.close();
        SQLiteDatabase db = new DatabaseOpenHelper(app).getReadableDatabase();
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name IN (?, ?, ?)",
                new String[]{"Panel", "Production", "WeatherObs"});
        // Opening through the helper must upgrade from version 1, so Panel, Production and
        // WeatherObs all exist.
        assertEquals(3, tables.getCount());
        tables.close();
        db.close();
    }
}
