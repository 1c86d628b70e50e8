/*
 * Supplies a weather observation for a position, reusing a stored one from the last hour near that
 * position or else fetching a fresh one from OpenWeatherMap through the app's Volley queue. find
 * first queries the database through loadWeatherObservation and, on a hit, calls the callback
 * immediately. On a miss, the Volley response callback converts the reply, saves it through the
 * same helper, and reports it. The caller receives null when the request errors or the response
 * yields no observation.
 */
package se.evleno.pvsimulator.models;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;
import android.util.Log;

import com.android.volley.toolbox.JsonObjectRequest;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import se.evleno.pvsimulator.DatabaseOpenHelper;
import se.evleno.pvsimulator.MyApp;
import se.evleno.pvsimulator.api.JsonResponseInterface;
import se.evleno.pvsimulator.api.OpenWeatherMapAPI;

public class WeatherObservationManager {

    public static void find(final Context context, Position position, final WeatherObservationInterface woi) {

        // Captured once, so the one-hour lookup window and the request time stored with a fetched
        // observation agree.
        final Date timeRequested = new Date();
        final double poslat = position.getLatitude();
        final double poslon = position.getLongitude();

        final DatabaseOpenHelper dboh = new DatabaseOpenHelper(context);
        SQLiteDatabase db = dboh.getReadableDatabase();

        final WeatherObservation woFromDb = loadWeatherObservation(db, poslat, poslon, timeRequested);
        // The read connection is closed before any network call; the callback opens its own
        // writable connection from the shared helper.
        db.close();
        if (woFromDb != null) {
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
            Log.i("WeatherObsMgr", "Reusing an observation from " + df.format(woFromDb.getTimeRequested()));
            woi.found(woFromDb);
        } else {
            final OpenWeatherMapAPI weatherAPI = new OpenWeatherMapAPI(context);
            JsonObjectRequest req = weatherAPI.requestByPos(poslat, poslon, new JsonResponseInterface() {
                @Override
                public void done(JSONObject response) {
                    // A null result skips the save, but found is still called so the caller always
                    // hears back.
                    WeatherObservation weatherObservation = weatherAPI.weatherObservationFromResponse(response, poslat, poslon, timeRequested);
                    if (weatherObservation != null) {
                        Log.i("WeatherObsMgr", "Saving an observation for " + poslat + "," + poslon);
                        SQLiteDatabase db = dboh.getWritableDatabase();
                        weatherObservation.save(db);
                        db.close();
                    }
                    woi.found(weatherObservation);
                }

                @Override
                public void error(String message) {
                    Log.i("WeatherObservationMgr", message);
                    woi.found(null);
                }
            });
            // The cast assumes the application context is a MyApp, which owns the shared request
            // queue.
            MyApp singleton = (MyApp)context.getApplicationContext();
            Log.i("WeatherObsMgr", "Requesting a new observation for " + position.getLatitude() + "," + position.getLongitude());
            singleton.getVolleyRequestQueue().add(req);
        }
    }

    // Looks for a stored observation from the last hour within 0.3 degrees of the given position.
    private static WeatherObservation loadWeatherObservation(SQLiteDatabase db, double poslat, double poslon, Date now) {
        final WeatherObservation weatherObservation;
        final Cursor cursor;
        // The time bound is passed as formatted text, and this field order makes text order match
        // time order: at 14:20:00, only rows after 13:20:00 that day match.
        Date lastHour = new Date(now.getTime() - DateUtils.HOUR_IN_MILLIS);
        // The box spans 0.3 degrees each way, so latitude 59.3 accepts rows from 59.0 to 59.6.
        double poslatMin = poslat - 0.3;
        double poslatMax = poslat + 0.3;
        double poslonMax = poslon + 0.3;
        double poslonMin = poslon - 0.3;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        cursor = db.query(DatabaseOpenHelper.WEATHEROBSERVATION_TABLE_NAME, WeatherObservation.WEATHEROBSERVATION_TABLE_COLS,
                "timeRequested > ? and poslatRequested <= ? and poslatRequested >= ? and poslonRequested <= ? and poslonRequested >= ?",
                new String[]{dateFormat.format(lastHour), String.valueOf(poslatMax), String.valueOf(poslatMin), String.valueOf(poslonMax), String.valueOf(poslonMin)},
                null, null, null);
        if (cursor.getCount() < 1) {
            weatherObservation = null;
            cursor.close();
        } else {
            // With no ordering in the query, the first row the cursor yields is used when several
            // match.
            cursor.moveToNext();
            weatherObservation = new WeatherObservation(cursor);
            cursor.close();
        }
        return weatherObservation;
    }

}
