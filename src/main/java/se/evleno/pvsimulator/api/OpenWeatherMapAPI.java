/*
 * Builds Volley GET requests for the current weather at a latitude and longitude, and turns their
 * JSON answer into a WeatherObservation. The address and key are read once in the constructor, so
 * a changed setting applies only to instances made afterwards. requestByPos only builds the
 * request. The caller must add it to a request queue, and its listeners pass the JSON or an error
 * text to the given JsonResponseInterface.
 */
package se.evleno.pvsimulator.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

import se.evleno.pvsimulator.models.WeatherObservation;

/**
 * The weather service's current weather by position. Its address and key are settings in the
 * app's default SharedPreferences.
 */
public class OpenWeatherMapAPI {
    public static final String PREF_ADDRESS = "weather_address";
    public static final String PREF_KEY = "weather_key";
    private static final String DEFAULT_ADDRESS = "https://api.openweathermap.org/data/2.5/weather";
    /**
     * The response temperature is treated as kelvin, so 293.15 becomes 20.0 °C.
     */
    private static final double KELVIN_AT_0C = 273.15;

    private final String address;
    private final String key;

    public OpenWeatherMapAPI(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        address = prefs.getString(PREF_ADDRESS, DEFAULT_ADDRESS);
        key = prefs.getString(PREF_KEY, "");
    }

    public JsonObjectRequest requestByPos(double latitude, double longitude, final JsonResponseInterface jri) {
        // The coordinates are joined with Double.toString, so 59.33 is sent as "59.33".
        String url = address + "?lat=" + latitude + "&lon=" + longitude + "&appid=" + key;
        // The cast picks the constructor that takes a request body, and null means the GET sends
        // none.
        return new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                jri.done(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Callers get only this text, with the VolleyError's toString appended, and no
                // separate status code.
                jri.error("Weather request failed: " + error);
            }
        });
    }

    /**
     * Gives null for a response it can't read.
     */
    public WeatherObservation weatherObservationFromResponse(JSONObject response, double latitudeRequested,
                                                             double longitudeRequested, Date timeRequested) {
        // Any missing key throws JSONException, which turns into null, so callers must check the
        // result. Examples are a response with no "clouds" object or an empty "weather" array.
        try {
            JSONObject coord = response.getJSONObject("coord");
            // The station's reported coordinates and the requested ones are kept side by side.
            // Rain and snow only test whether the key is present, so any "rain" object counts as
            // rain.
            return new WeatherObservation(response.getJSONObject("clouds").getInt("all"),
                    coord.getDouble("lat"), coord.getDouble("lon"), latitudeRequested, longitudeRequested,
                    response.getJSONObject("main").getDouble("temp") - KELVIN_AT_0C,
                    response.has("rain"), response.has("snow"), timeRequested,
                    response.getJSONArray("weather").getJSONObject(0).getString("description"));
        } catch (JSONException e) {
            return null;
        }
    }
}
