package se.evleno.pvsimulator.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import se.evleno.pvsimulator.DatabaseOpenHelper;
import se.evleno.pvsimulator.SolarDatabaseHelper;

/**
 * A stored solar panel installation and the model of the power it produces.
 */
public class Panel implements Serializable {
    /** Share of the global irradiance that the ground reflects. */
    private static final double GROUND_REFLECTANCE = 0.2;
    /**
     * Production is summed in 15-minute steps, which is 900000 ms.
     */
    private static final long STEP_MS = 15 * 60 * 1000;

    /**
     * -1 marks a panel not yet stored; saveDb inserts it then.
     */
    private int id = -1;
    private String name = "";
    private double roofAngle = 30;
    private double southAngle = 0;
    private double poslat = 0;
    private double poslon = 0;
    private double sizeKw = 4;
    private double beamIrrRatio = 0;
    private double reflIrrRatio = 0;

    public Panel() {
    }

    /**
     * Reads a row in the order of DatabaseOpenHelper.PANEL_TABLE_COLS.
     */
    public Panel(Cursor cursor) {
        id = cursor.getInt(0);
        name = cursor.getString(1);
        roofAngle = cursor.getDouble(2);
        southAngle = cursor.getDouble(3);
        poslat = cursor.getDouble(4);
        poslon = cursor.getDouble(5);
        sizeKw = cursor.getDouble(6);
    }

    /**
     * The power in kW at the position's time, from the month's mean daily irradiation and
     * clearness index at that place, without the weather.
     */
    public double getCurrentPower(Position position, SolarDatabaseHelper solarDatabaseHelper) {
        // The ratios are reset first, so a zero answer never leaves the ratios of an earlier call.
        beamIrrRatio = 0;
        reflIrrRatio = 0;
        // With the sun at or below the horizon there is no power, and sin(elevation) below is
        // never zero or negative.
        if (position.getElevation() <= 0) {
            return 0;
        }
        double lat = Math.toRadians(position.getLatitude());
        double decl = position.getDeclination();
        double omega = position.getHourAngle();
        double clearness = solarDatabaseHelper.queryClearness(position.getLatitude(), position.getLongitude(), position.getDayOfYear());
        double dailyIrr = solarDatabaseHelper.queryHavg(position.getLatitude(), position.getLongitude(), position.getDayOfYear());

        // Sunset hour angle. The clamp keeps acos defined in polar day and night, where the
        // product passes ±1 and gives π or 0.
        double sunset = Math.acos(Math.max(-1, Math.min(1, -Math.tan(lat) * Math.tan(decl))));
        // Diffuse share of the day's irradiation (Erbs et al., monthly means)
        double diffuseFraction = sunset <= Math.toRadians(81.4)
                ? 1.391 - 3.560 * clearness + 4.189 * Math.pow(clearness, 2) - 2.137 * Math.pow(clearness, 3)
                : 1.311 - 3.022 * clearness + 3.427 * Math.pow(clearness, 2) - 1.821 * Math.pow(clearness, 3);
        // The hour's part of the day's diffuse (Liu and Jordan) and global (Collares-Pereira and
        // Rabl) irradiation, in kWh per square metre, which is the hour's mean kW per square metre.
        double diffuseShare = Math.PI / 24 * (Math.cos(omega) - Math.cos(sunset))
                / (Math.sin(sunset) - sunset * Math.cos(sunset));
        // At solar noon with a sunset angle of π/2, diffuseShare is π/24 ≈ 0.131 and globalShare ≈
        // 0.142, so a day of 6 kWh per square metre gives about 0.85 kW per square metre.
        double globalShare = diffuseShare * (0.409 + 0.5016 * Math.sin(sunset - Math.PI / 3)
                + (0.6609 - 0.4767 * Math.sin(sunset - Math.PI / 3)) * Math.cos(omega));
        double global = globalShare * dailyIrr;
        double diffuse = diffuseShare * diffuseFraction * dailyIrr;
        // Clamped, since the diffuse estimate can exceed the global one.
        double beam = Math.max(0, global - diffuse);

        double tilt = Math.toRadians(roofAngle);
        double gamma = Math.toRadians(southAngle);
        // Cosine of the angle between the sun and the panel's normal. With gamma 0 the panel faces
        // south; as the hour angle is positive after noon, a positive southAngle turns it west.
        double cosIncidence = Math.sin(decl) * Math.sin(lat) * Math.cos(tilt)
                - Math.sin(decl) * Math.cos(lat) * Math.sin(tilt) * Math.cos(gamma)
                + Math.cos(decl) * Math.cos(lat) * Math.cos(tilt) * Math.cos(omega)
                + Math.cos(decl) * Math.sin(lat) * Math.sin(tilt) * Math.cos(gamma) * Math.cos(omega)
                + Math.cos(decl) * Math.sin(tilt) * Math.sin(gamma) * Math.sin(omega);
        // The horizontal beam over sin(elevation) is the beam facing the sun, then projected on
        // the panel. A sun behind the panel gives no beam.
        double beamTilted = beam * Math.max(0, cosIncidence) / Math.sin(position.getElevation());
        // The sky seen by the panel: all of it when flat, half when vertical. The ground gets the
        // other share below.
        double diffuseTilted = diffuse * (1 + Math.cos(tilt)) / 2;
        double reflTilted = global * GROUND_REFLECTANCE * (1 - Math.cos(tilt)) / 2;
        double irradiance = beamTilted + diffuseTilted + reflTilted;
        // Skips 0/0 when nothing reaches the panel, leaving both ratios 0.
        if (irradiance > 0) {
            beamIrrRatio = beamTilted / irradiance;
            reflIrrRatio = reflTilted / irradiance;
        }
        // sizeKw is the power at 1 kW per square metre
        return irradiance * sizeKw;
    }

    /**
     * Multiplier for the cloud cover (Kasten and Czeplak). No observation leaves the power as it
     * is.
     */
    public double weatherFactor(WeatherObservation weatherObservation) {
        if (weatherObservation == null) {
            return 1;
        }
        // 0 % cloud gives 1, 50 % about 0.93 and 100 % gives 0.25.
        return 1 - 0.75 * Math.pow(weatherObservation.getClouds() / 100.0, 3.4);
    }

    /**
     * Adds a Production row with the kWh produced since the panel's last row, or a 0 kWh row that
     * starts the record.
     */
    public void updateProductionData(final Context context, SQLiteDatabase db, SolarDatabaseHelper solarDatabaseHelper) {
        final Date now = new Date();
        Date last = null;
        // Only the newest row counts. Its UTC text sorts in time order, so DESC puts it first.
        Cursor cursor = db.query(DatabaseOpenHelper.PRODUCTION_TABLE_NAME, new String[]{"updated_at"},
                "panel=?", new String[]{String.valueOf(id)}, null, null, "updated_at DESC", "1");
        if (cursor.moveToNext()) {
            try {
                // An unreadable time counts as no row, so a new 0 kWh row starts the record again.
                last = utcFormat().parse(cursor.getString(0));
            } catch (ParseException e) {
                Log.i("Panel", "Unreadable production time " + cursor.getString(0));
            }
        }
        cursor.close();
        // A first call only marks the start; production counts from then.
        if (last == null) {
            insertProduction(db, 0, now);
            return;
        }
        double kwh = 0;
        // From 10:00 to 10:40 the steps are 10:00–10:15, 10:15–10:30 and 10:30–10:40, each sampled
        // at its middle. kW times ms over 3600000 gives kWh.
        for (long from = last.getTime(); from < now.getTime(); from += STEP_MS) {
            long to = Math.min(from + STEP_MS, now.getTime());
            Position middle = new Position(poslat, poslon, new Date((from + to) / 2));
            kwh += getCurrentPower(middle, solarDatabaseHelper) * (to - from) / 3600000.0;
        }
        final double produced = kwh;
        // now and the sum are fixed before the callback, so the row ends at the time counted to.
        // Until found runs no new row exists, and a call made meanwhile counts from the same last
        // row.
        WeatherObservationManager.find(context, new Position(poslat, poslon, now), new WeatherObservationInterface() {
            @Override
            public void found(WeatherObservation w) {
                // The caller's database is closed by now.
                SQLiteDatabase ownDb = new DatabaseOpenHelper(context).getWritableDatabase();
                // The cloud cover at now scales the whole span; a null observation gives factor 1.
                insertProduction(ownDb, produced * weatherFactor(w), now);
                ownDb.close();
            }
        });
    }

    private void insertProduction(SQLiteDatabase db, double kwh, Date time) {
        ContentValues values = new ContentValues();
        values.put("panel", id);
        values.put("updated_at", utcFormat().format(time));
        values.put("kwh", kwh);
        db.insert(DatabaseOpenHelper.PRODUCTION_TABLE_NAME, null, values);
    }

    /**
     * A new format on every call, as a SimpleDateFormat keeps state while it works. UTC keeps
     * stored times free of the device's zone and daylight saving.
     */
    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Inserts a new panel and keeps its id, or updates the stored one.
     */
    public void saveDb(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("roofAngle", roofAngle);
        values.put("southAngle", southAngle);
        values.put("poslat", poslat);
        values.put("poslon", poslon);
        values.put("sizeKw", sizeKw);
        if (id < 0) {
            // If the insert fails, id becomes -1, so the next save inserts again.
            id = (int) db.insert(DatabaseOpenHelper.PANEL_TABLE_NAME, null, values);
        } else {
            db.update(DatabaseOpenHelper.PANEL_TABLE_NAME, values, "id=?", new String[]{String.valueOf(id)});
        }
    }

    /**
     * Makes this panel the only default one.
     */
    public void setDefault(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("isDefault", 0);
        // Clearing every row first leaves exactly one default, or none when the id is not stored.
        db.update(DatabaseOpenHelper.PANEL_TABLE_NAME, values, null, null);
        values.put("isDefault", 1);
        db.update(DatabaseOpenHelper.PANEL_TABLE_NAME, values, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Removes the panel with its Production rows, since SQLite may hand its id to a new panel.
     */
    public void deleteDb(SQLiteDatabase db) {
        String[] args = {String.valueOf(id)};
        db.delete(DatabaseOpenHelper.PRODUCTION_TABLE_NAME, "panel=?", args);
        db.delete(DatabaseOpenHelper.PANEL_TABLE_NAME, "id=?", args);
    }

    public int getDbId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getRoofAngle() {
        return roofAngle;
    }

    public void setRoofAngle(double roofAngle) {
        this.roofAngle = roofAngle;
    }

    public double getSouthAngle() {
        return southAngle;
    }

    public void setSouthAngle(double southAngle) {
        this.southAngle = southAngle;
    }

    public double getPoslat() {
        return poslat;
    }

    public void setPoslat(double poslat) {
        this.poslat = poslat;
    }

    public double getPoslon() {
        return poslon;
    }

    public void setPoslon(double poslon) {
        this.poslon = poslon;
    }

    public double getSizeKw() {
        return sizeKw;
    }

    public void setSizeKw(double sizeKw) {
        this.sizeKw = sizeKw;
    }

    public double getBeamIrrRatio() {
        return beamIrrRatio;
    }

    public double getReflIrrRatio() {
        return reflIrrRatio;
    }
}
