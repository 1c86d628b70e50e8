/*
 * Defines the schema of the "pvsim" SQLite database with Panel, Production and WeatherObs tables.
 * It creates all three on a first open, adds the missing ones on upgrade, and offers a query for
 * all panel rows. The callers shown construct their own helper, open a database from it and close
 * that database after use.
 */
package se.evleno.pvsimulator;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the old and new versions on
     * the next open, so each schema change needs a matching step there.
     */
    private static final int DATABASE_VERSION = 4;

    public static final String PANEL_TABLE_NAME = "Panel";
    private static final String PANEL_FIELDS = " (id INTEGER PRIMARY KEY, name TEXT, roofAngle DOUBLE, southAngle DOUBLE, poslat DOUBLE, poslon DOUBLE, sizeKw DOUBLE, isDefault INTEGER DEFAULT 0);";
    private static final String PANEL_TABLE_CREATE =
            "CREATE TABLE " + PANEL_TABLE_NAME + PANEL_FIELDS;

    public static final String PRODUCTION_TABLE_NAME = "Production";
    /**
     * Each Production row points to a Panel id. Panel.deleteDb removes a panel's rows with it.
     */
    private static final String PRODUCTION_FIELDS = " (kwh DOUBLE, updated_at TIMEDATE, panel INTEGER, FOREIGN KEY ( panel ) REFERENCES Panel ( id ));";
    private static final String PRODUCTION_TABLE_CREATE =
            "CREATE TABLE " + PRODUCTION_TABLE_NAME + PRODUCTION_FIELDS;

    public static final String WEATHEROBSERVATION_TABLE_NAME = "WeatherObs";
    private static final String WEATHEROBSERVATION_TABLE_CREATE =
            "CREATE TABLE " + WEATHEROBSERVATION_TABLE_NAME +
                    " (clouds INTEGER, poslat DOUBLE, poslon DOUBLE, poslatRequested DOUBLE, poslonRequested DOUBLE, tempC DOUBLE, rain INTEGER DEFAULT 0, snow INTEGER DEFAULT 0, timeRequested TIMEDATE, description TEXT)";

    /**
     * isDefault is not listed, so cursors built from this array carry no isDefault column.
     */
    public static final String[] PANEL_TABLE_COLS = {"id", "name", "roofAngle", "southAngle", "poslat", "poslon", "sizeKw"};
    public static final String[] PRODUCTION_TABLE_COLS = {"panel", "updated_at", "kwh"};

    private static final String DATABASE_NAME = "pvsim";

    public DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet; Panel is created before Production,
     * whose foreign key refers to it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(PANEL_TABLE_CREATE);
        db.execSQL(PRODUCTION_TABLE_CREATE);
        db.execSQL(WEATHEROBSERVATION_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every step from the old version on runs, so an install moving from 1 straight to 4 gets
        // the Panel rebuild and the Production and WeatherObs tables.
        if (oldVersion == 1 && newVersion > 1 ) {
            // Dropping Panel discards any panel rows stored under version 1 before the table is
            // rebuilt with the current columns.
            db.execSQL("DROP TABLE " + PANEL_TABLE_NAME + ";");
            db.execSQL(PANEL_TABLE_CREATE);
        }
        if (oldVersion <= 2 && newVersion > 2) {
            db.execSQL(PRODUCTION_TABLE_CREATE);
        }
        if (oldVersion <= 3 && newVersion > 3) {
            db.execSQL(WEATHEROBSERVATION_TABLE_CREATE);
        }
    }

    /**
     * Returns all Panel rows in no set order, with the PANEL_TABLE_COLS columns. The caller owns
     * the cursor, must close it, and must keep db open while reading it.
     */
    public Cursor queryAllPanels(SQLiteDatabase db) {
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;

        return db.query(PANEL_TABLE_NAME, PANEL_TABLE_COLS, selection,
                selectionArgs, groupBy, having, orderBy);
    }
}
