/*
 * Checks three things about WeatherObservationManager: it asks the weather service for a position
 * only when no stored observation serves it, it keeps the answer in the WeatherObs table, and it
 * gives that answer at once to a later request close by. It also checks that OpenWeatherMapAPI
 * turns an error answer into null.
 */
package se.evleno.pvsimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import se.evleno.pvsimulator.api.OpenWeatherMapAPI;
import se.evleno.pvsimulator.models.Position;
import se.evleno.pvsimulator.models.WeatherObservation;
import se.evleno.pvsimulator.models.WeatherObservationManager;
import weatherservice.WeatherService;

@RunWith(RobolectricTestRunner.class)
public class WeatherObservationManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void asksTheServiceOnceThenReusesTheStoredObservation() throws Exception {
        // The first station is nearest the asked position, so its 75 % cloud must come back rather
        // than the other station's 20.
        WeatherService service = new WeatherService(Arrays.asList(
                new WeatherService.Station(59.33, 18.07, 75, 280.15, "broken clouds", true),
                new WeatherService.Station(57.70, 11.97, 20, 285.15, "few clouds", false)));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(OpenWeatherMapAPI.PREF_ADDRESS, service.start()).commit();
        final List<WeatherObservation> found = new ArrayList<>();
        try {
            WeatherObservationManager.find(app, new Position(59.35, 18.05, null), found::add);
            TestSupport.waitFor(() -> found.size() == 1);
        } finally {
            // Once the service is stopped, the second find below can only be answered from the
            // database.
            service.stop();
        }
        assertEquals(75, found.get(0).getClouds());
        SQLiteDatabase db = new DatabaseOpenHelper(app).getReadableDatabase();
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "WeatherObs"));
        db.close();

        WeatherObservationManager.find(app, new Position(59.6, 18.3, null), found::add);
        // There is no waiting here: the stored observation is handed over within the find call
        // itself, for a point about a quarter degree off in both latitude and longitude.
        assertEquals(2, found.size());
        assertEquals(75, found.get(1).getClouds());
    }

    @Test
    public void anUnreadableAnswerGivesNoObservation() throws Exception {
        OpenWeatherMapAPI api = new OpenWeatherMapAPI(app);
        // An answer that holds only an error code gives null instead of an observation or an
        // exception.
        assertNull(api.weatherObservationFromResponse(new JSONObject("{\"cod\":401}"), 0, 0, new Date()));
    }
}
