package se.evleno.pvsimulator;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import se.evleno.pvsimulator.api.OpenWeatherMapAPI;
import se.evleno.pvsimulator.models.Panel;
import weatherservice.WeatherService;

/**
 * What the tests share: the weather stand-in, stored panels and waiting for Volley's answers.
 */
final class TestSupport {
    private TestSupport() {
    }

    /** Starts the weather stand-in with one station and points the app's setting at it. */
    static WeatherService startWeather(Context context, double latitude, double longitude, int clouds) throws Exception {
        WeatherService service = new WeatherService(Collections.singletonList(
                new WeatherService.Station(latitude, longitude, clouds, 293.15, "scattered clouds", false)));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(OpenWeatherMapAPI.PREF_ADDRESS, service.start()).commit();
        return service;
    }

    /** The longitude where it is about solar noon now. */
    static double noonLongitude() {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        double hours = utc.get(Calendar.HOUR_OF_DAY) + utc.get(Calendar.MINUTE) / 60.0;
        // The sun moves 15 degrees an hour, so at 15:00 UTC solar noon falls at 15 × (12 − 15) =
        // −45.
        double longitude = 15 * (12 - hours);
        return longitude < -180 ? longitude + 360 : longitude;
    }

    static Panel storePanel(Context context, String name, double latitude, double longitude) {
        Panel panel = new Panel();
        panel.setName(name);
        panel.setPoslat(latitude);
        panel.setPoslon(longitude);
        SQLiteDatabase db = new DatabaseOpenHelper(context).getWritableDatabase();
        panel.saveDb(db);
        db.close();
        return panel;
    }

    /** Runs the main looper, where Volley hands its answers, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after ten seconds rather than hanging the test run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The sleep gives the network thread time; idling then runs the answers it has posted
            // to the main looper.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}
