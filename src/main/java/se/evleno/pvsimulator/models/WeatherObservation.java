/*
 * Holds an immutable weather observation that moves between the WeatherObs table and memory. One
 * constructor takes parsed values, and the other reads a cursor whose columns follow
 * WEATHEROBSERVATION_TABLE_COLS. save writes the same ten fields back as a new row, with booleans
 * stored as 0 or 1 and the requested time as text in TIME_FORMAT. The Cursor constructor therefore
 * reverses exactly what save wrote.
 */
package se.evleno.pvsimulator.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import se.evleno.pvsimulator.DatabaseOpenHelper;

/**
 * One weather observation for a requested position, as stored in the WeatherObs table.
 */
public class WeatherObservation {
    /**
     * Column order here fixes the cursor layout that the Cursor constructor reads.
     */
    public static final String[] WEATHEROBSERVATION_TABLE_COLS = {"clouds", "poslat", "poslon", "poslatRequested",
            "poslonRequested", "tempC", "rain", "snow", "timeRequested", "description"};
    /** The form and zone that WeatherObservationManager compares timeRequested in. */
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Cloud cover as a percentage from the response's clouds.all, which Panel.weatherFactor
     * divides by 100.
     */
    private final int clouds;
    private final double poslat;
    private final double poslon;
    private final double poslatRequested;
    private final double poslonRequested;
    private final double tempC;
    private final boolean rain;
    private final boolean snow;
    private final Date timeRequested;
    private final String description;

    public WeatherObservation(int clouds, double poslat, double poslon, double poslatRequested, double poslonRequested,
                              double tempC, boolean rain, boolean snow, Date timeRequested, String description) {
        this.clouds = clouds;
        this.poslat = poslat;
        this.poslon = poslon;
        this.poslatRequested = poslatRequested;
        this.poslonRequested = poslonRequested;
        this.tempC = tempC;
        this.rain = rain;
        this.snow = snow;
        this.timeRequested = timeRequested;
        this.description = description;
    }

    /**
     * Indices 0 to 9 assume the query used WEATHEROBSERVATION_TABLE_COLS in that order. Any other
     * projection would silently put values into the wrong fields.
     */
    public WeatherObservation(Cursor cursor) {
        clouds = cursor.getInt(0);
        poslat = cursor.getDouble(1);
        poslon = cursor.getDouble(2);
        poslatRequested = cursor.getDouble(3);
        poslonRequested = cursor.getDouble(4);
        tempC = cursor.getDouble(5);
        // Any nonzero integer reads as true, which matches the 1 that save writes.
        rain = cursor.getInt(6) != 0;
        snow = cursor.getInt(7) != 0;
        Date time;
        try {
            // The format uses the device's default zone and locale, the same ones save formats
            // with, so a round trip on one device gives back the same instant. Text that cannot be
            // parsed leaves timeRequested null.
            time = new SimpleDateFormat(TIME_FORMAT).parse(cursor.getString(8));
        } catch (ParseException e) {
            time = null;
        }
        timeRequested = time;
        description = cursor.getString(9);
    }

    public void save(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("clouds", clouds);
        values.put("poslat", poslat);
        values.put("poslon", poslon);
        values.put("poslatRequested", poslatRequested);
        values.put("poslonRequested", poslonRequested);
        values.put("tempC", tempC);
        values.put("rain", rain ? 1 : 0);
        values.put("snow", snow ? 1 : 0);
        // timeRequested must be non-null here, because formatting a null Date throws.
        values.put("timeRequested", new SimpleDateFormat(TIME_FORMAT).format(timeRequested));
        values.put("description", description);
        db.insert(DatabaseOpenHelper.WEATHEROBSERVATION_TABLE_NAME, null, values);
    }

    public int getClouds() {
        return clouds;
    }

    public Date getTimeRequested() {
        return timeRequested;
    }
}
