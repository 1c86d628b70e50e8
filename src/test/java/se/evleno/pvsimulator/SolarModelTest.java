/*
 * Checks the sun position, panel power by facing, which month of irradiation data a day reads, and
 * the cloud factor, against hand-worked values for Stockholm at the summer solstice. copyAsset
 * gives each test a new, initialized SolarDatabaseHelper, which queryHavg and getCurrentPower read
 * from.
 */
package se.evleno.pvsimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import se.evleno.pvsimulator.models.Panel;
import se.evleno.pvsimulator.models.Position;
import se.evleno.pvsimulator.models.WeatherObservation;

@RunWith(RobolectricTestRunner.class)
public class SolarModelTest {
    /** 2024-06-21, the summer solstice, at 00:00 UTC */
    private static final long SOLSTICE = 1718928000000L;
    private static final long HOUR = 3600000L;
    private SolarDatabaseHelper solarData;

    @Before
    public void copyAsset() {
        solarData = new SolarDatabaseHelper(RuntimeEnvironment.getApplication());
        solarData.initializeDataBase();
    }

    private static Date utc(double hours) {
        // Fractions of an hour become milliseconds and are truncated: 10 + 50/60 hours gives
        // 39,000,000 ms, which is 10:50 UTC.
        return new Date(SOLSTICE + (long) (hours * HOUR));
    }

    private double power(double southAngle, Position position) {
        Panel panel = new Panel();
        panel.setSouthAngle(southAngle);
        // Only the south angle is set on a default panel, so between calls the power changes only
        // with direction and sun position.
        return panel.getCurrentPower(position, solarData);
    }

    @Test
    public void sunAnglesInStockholmAtTheSolstice() {
        // Solar noon at 18.07 E comes at about 10:50 UTC.
        Position noon = new Position(59.33, 18.07, utc(10 + 50 / 60.0));
        // Noon elevation is 90 minus latitude plus the solstice declination: 90 - 59.33 + 23.44 =
        // 54.11 degrees.
        assertEquals(90 - 59.33 + 23.44, Math.toDegrees(noon.getElevation()), 0.3);
        assertEquals(0, Math.toDegrees(noon.getAzimuth()), 2);
        Position morning = new Position(59.33, 18.07, utc(6));
        assertEquals(29.0, Math.toDegrees(morning.getElevation()), 0.5);
        // Azimuth is expected in degrees from south: 0 at noon, negative towards the east in the
        // morning and positive in the evening.
        assertEquals(-87.6, Math.toDegrees(morning.getAzimuth()), 1);
        Position evening = new Position(59.33, 18.07, utc(15.6));
        assertTrue(evening.getAzimuth() > 0);
    }

    @Test
    public void powerIsZeroAtNightAndLargestFacingTheSun() {
        // At 22 UTC the sun is below Stockholm's horizon, so the power must be exactly zero.
        assertEquals(0, power(0, new Position(59.33, 18.07, utc(22))), 0);
        Position morning = new Position(59.33, 18.07, utc(6));
        // A south angle of -90 faces east, towards the morning sun at about -87.6 degrees, so it
        // must beat the west-facing panel.
        assertTrue(power(-90, morning) > power(90, morning));
        Position noon = new Position(59.33, 18.07, utc(10 + 50 / 60.0));
        double south = power(0, noon);
        assertTrue(south > power(180, noon));
        assertTrue(south > 0 && south < 4);
    }

    @Test
    public void earlyDaysOfAMonthReadThatMonthsColumn() {
        // 1 May and 1 December in a leap year, against the middle of each month
        assertEquals(solarData.queryHavg(59.33, 18.07, 135), solarData.queryHavg(59.33, 18.07, 122), 0);
        // Day 336 is 1 December in a leap year, after 335 days, and 350 is in mid-December, so
        // both must read December's column.
        assertEquals(solarData.queryHavg(59.33, 18.07, 350), solarData.queryHavg(59.33, 18.07, 336), 0);
    }

    @Test
    public void weatherFactorFallsWithTheCloudCover() {
        Panel panel = new Panel();
        double previous = panel.weatherFactor(null);
        assertEquals(1, previous, 0);
        for (int clouds : new int[]{0, 50, 100}) {
            double factor = panel.weatherFactor(new WeatherObservation(clouds, 0, 0, 0, 0, 20, false, false, new Date(), ""));
            assertTrue(factor <= previous);
            previous = factor;
        }
        // Full cloud cover gives a factor of a quarter, against 1 when there is no observation.
        assertEquals(0.25, previous, 1e-9);
    }
}
