/*
 * Runs the SolarStatus activity under Robolectric. With a stored default panel where it is about
 * solar noon, and a local WeatherService reporting 40 % cloud, it waits for the weather and power
 * texts. It then checks the name, elevation, power, the three shares summing to 100 and the cloud
 * text. Without a panel, and from the menu, it expects InstallationsActivity to start.
 */
package se.evleno.pvsimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Locale;

import se.evleno.pvsimulator.models.Panel;
import weatherservice.WeatherService;

@RunWith(RobolectricTestRunner.class)
public class SolarStatusTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static double number(TextView view) {
        // Keeps only digits, dots, commas and minus signs and reads a comma as the decimal point,
        // so "12,5 %" gives 12.5; the text must hold a single number.
        return Double.parseDouble(view.getText().toString().replaceAll("[^0-9.,-]", "").replace(',', '.'));
    }

    @Test
    public void showsTheDefaultPanelInTheSunWithItsWeather() throws Exception {
        // Fixes the locale so that formatted texts, such as the cloud text checked below, don't
        // change with the machine's locale.
        Locale.setDefault(Locale.US);
        // The panel sits at latitude 10, where it is now about solar noon, so the sun is high
        // whenever the test runs and elevation and power are above zero.
        double longitude = TestSupport.noonLongitude();
        WeatherService weather = TestSupport.startWeather(app, 10, longitude, 40);
        try {
            Panel panel = TestSupport.storePanel(app, "Roof", 10, longitude);
            SQLiteDatabase db = new DatabaseOpenHelper(app).getWritableDatabase();
            panel.setDefault(db);
            db.close();

            final SolarStatus activity = Robolectric.buildActivity(SolarStatus.class).setup().get();
            // The weather answer and the power arrive later through the main looper, so the checks
            // wait until both texts are filled.
            TestSupport.waitFor(() -> ((TextView) activity.findViewById(R.id.cloudPercent)).length() > 0
                    && ((TextView) activity.findViewById(R.id.currentPowerText)).length() > 0);

            assertEquals("Roof", ((TextView) activity.findViewById(R.id.panelNameText)).getText().toString());
            assertTrue(number(activity.findViewById(R.id.elevationText)) > 0);
            assertTrue(number(activity.findViewById(R.id.currentPowerText)) > 0);
            double shares = number(activity.findViewById(R.id.currentPowerBeam))
                    + number(activity.findViewById(R.id.currentPowerDiffuse))
                    + number(activity.findViewById(R.id.currentPowerReflected));
            assertEquals(100, shares, 0);
            assertEquals("\u2601 40 %", ((TextView) activity.findViewById(R.id.cloudPercent)).getText().toString());
        } finally {
            weather.stop();
        }
    }

    @Test
    public void withoutAPanelOpensInstallations() {
        SolarStatus activity = Robolectric.buildActivity(SolarStatus.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InstallationsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void menuItemOpensInstallations() {
        ActivityController<SolarStatus> controller = Robolectric.buildActivity(SolarStatus.class).setup();
        // Takes any start of InstallationsActivity that setup made because there was no panel, so
        // the next call sees only the one the menu item starts.
        shadowOf(controller.get()).getNextStartedActivity();
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_installations));
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(InstallationsActivity.class.getName(), next.getComponent().getClassName());
    }
}
