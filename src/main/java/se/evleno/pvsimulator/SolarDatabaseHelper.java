package se.evleno.pvsimulator;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * Keeps a prebuilt SQLite file from assets as the app database. The open-helper callbacks only set
 * flags, and initializeDataBase() does the copying afterwards.
 */
public class SolarDatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "SolarData.sqlite";
	private static final String DATABASE_DIR = "/data/data/se.evleno.pvsimulator/databases/";
	private static final int DATABASE_VERSION = 3;
	private static final String HAVG_TABLE_NAME = "mad_total_irradiation";
	private static final String CLEARNESS_TABLE_NAME = "clearness_index";
	private static String DATABASE_PATH = DATABASE_DIR + DATABASE_NAME;
	private final Context myContext;	// Activity context for getting assets
	private boolean createDatabase = false;
	private boolean upgradeDatabase = false;

	public SolarDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		myContext = context;
		// Replaces the fixed path above with the one the platform reports for this context, so
		// copies go where SQLiteOpenHelper opens the file.
		DATABASE_PATH = myContext.getDatabasePath(DATABASE_NAME).getAbsolutePath();
	}

	/**
	 * Creates an empty database on the system and rewrites it with the one in
	 * the assets/ folder.
	 * **/
	public void initializeDataBase() {
		// Opening the database is what fires onCreate or onUpgrade, which set the flags read
		// below. It must come before the checks.
		getWritableDatabase();

		if (createDatabase) {
			try {
				copyDataBase();
			} catch (IOException e) {
				throw new Error("Error copying database");
			}
		} else if (upgradeDatabase) {
			try {
				// backup old database
				copyFile(DATABASE_PATH, DATABASE_PATH + ".old");

				// copy new (updated) database from assets
				copyDataBase();

				// delete backup
				deleteFile(DATABASE_PATH + ".old");

			} catch (IOException e) {
				throw new Error("Error copying database");
			}

		}
	}

	/**
	 * Copies the database from local assets/ folder to Android's system folder.
	 * */
	private void copyDataBase() throws IOException {
		// The helper's connection must be closed before the file under it is overwritten.
		this.close(); // close open database
		InputStream myInput = myContext.getAssets().open(DATABASE_NAME);
		OutputStream myOutput = new FileOutputStream(DATABASE_PATH);
		copyFile(myInput, myOutput);
		// Reopening stamps the copied file with DATABASE_VERSION, so the next open does not report
		// create or upgrade again.
		SQLiteDatabase db = getWritableDatabase(); // open/create database so it is updated
		db.close(); // update to database version "new"
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Nothing is built here. The schema and data come from the copied asset.
		this.createDatabase = true; // flag for initializeDatabase()
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		this.upgradeDatabase = true; // flag for initializeDatabase()
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	private static void copyFile(InputStream fromFile, OutputStream toFile) throws IOException {
		try {
			byte[] buffer = new byte[1024];
			int length;
			// A read of -1 at end of stream stops the loop, and so does a read of 0.
			while ((length = fromFile.read(buffer)) > 0) {
				toFile.write(buffer, 0, length);
			}
		} finally {
			// The nested finally blocks close the output even if flush fails, and close the input
			// even if closing the output fails.
			try {
				if (toFile != null) {
					try {
						toFile.flush();
					} finally {
						toFile.close();
					}
				}
			} finally {
				if (fromFile != null) {
					fromFile.close();
				}
			}
		}
	}

	private static void copyFile(String fromFile, String toFile) throws IOException {
		copyFile(new FileInputStream(fromFile), new FileOutputStream(toFile));
	}

	private static void copyFile(FileInputStream fromFile, FileOutputStream toFile) throws IOException {
		FileChannel fromChannel = fromFile.getChannel(); // source file
		FileChannel toChannel = toFile.getChannel(); // destination file
		try {
			// Copies the whole source in one call, from offset 0 to its current size.
			fromChannel.transferTo(0, fromChannel.size(), toChannel); // Copy
																		// file
		} finally {
			try {
				if (fromChannel != null) {
					fromChannel.close();
				}
			} finally {
				if (toChannel != null) {
					toChannel.close();
				}
			}
		}
	}

	private static boolean deleteFile(String fileName) throws IOException {
		File file = new File(fileName);
		return file.delete();
	}

	/*
	 * Maps a day of year to the month column name used in the tables.
	 */
	private String monFromDayOfYear(int dayOfYear) {
		// The ranges follow the months of a 366-day year, with day 0 also mapped to "jan".
		// Out-of-range input gives "n/a", which is then used as a column name.
		return (0 <= dayOfYear && dayOfYear <= 31) ? "jan" 
				: (32 <= dayOfYear && dayOfYear <= 60) ? "feb" 
				: (61 <= dayOfYear && dayOfYear <= 91) ? "mar"
				: (92 <= dayOfYear && dayOfYear <= 121) ? "apr" 
				: (122 <= dayOfYear && dayOfYear <= 152) ? "may" 
				: (153 <= dayOfYear && dayOfYear <= 182) ? "jun"
				: (183 <= dayOfYear && dayOfYear <= 213) ? "jul"
				: (214 <= dayOfYear && dayOfYear <= 244) ? "aug" 
				: (245 <= dayOfYear && dayOfYear <= 274) ? "sep"
				: (275 <= dayOfYear && dayOfYear <= 305) ? "oct"
				: (306 <= dayOfYear && dayOfYear <= 335) ? "nov" 
				: (336 <= dayOfYear && dayOfYear <= 366) ? "dec" : "n/a";
	}

	/*
	 * Query clearness index for the panel specified, based on latitude and
	 * longitude.
	 */
	public double queryClearness(double latitude, double longitude, int dayOfYear) {
		// Closing db below also closes the helper's shared connection, so each query reopens it.
		SQLiteDatabase db = getReadableDatabase();
		double Kt = 0.0;
		String col = monFromDayOfYear(dayOfYear);
		Cursor cursor;

		// null = groupBy, having, orderBy
		cursor = db.query(CLEARNESS_TABLE_NAME, new String[] { col },
		// where
				"latitude=? and longitude=?",
				// arguments (latitude, longitude)
				new String[] { String.valueOf(5.0 * Math.round(latitude / 5.0)), String.valueOf(5.0 * Math.round(longitude / 5.0)) }, null, null, null);

		// If no row or column matches, the result stays 0.0 rather than signalling an error.
		if (cursor.getCount() > 0) {
			cursor.moveToNext();
			if (cursor.getColumnIndex(col) > -1)
				Kt = cursor.getDouble(cursor.getColumnIndex(col));
		}
		cursor.close();
		db.close();
		return Kt;
	}

	/**
	 * Same grid lookup as queryClearness, but on the irradiation table. It returns 0.0 when no row
	 * or column matches.
	 */
	public double queryHavg(double latitude, double longitude, int dayOfYear) {
		SQLiteDatabase db = getReadableDatabase();
		double Havg = 0.0;
		String col = monFromDayOfYear(dayOfYear);
		Cursor cursor;

		// null = groupBy, having, orderBy
		cursor = db.query(HAVG_TABLE_NAME, new String[] { col },
		// where
				"latitude=? and longitude=?",
				// arguments (latitude, longitude)
				new String[] { String.valueOf(5.0 * Math.round(latitude / 5.0)), String.valueOf(5.0 * Math.round(longitude / 5.0)) }, null, null, null);

		if (cursor.getCount() > 0) {
			cursor.moveToNext();
			if (cursor.getColumnIndex(col) > -1)
				Havg = cursor.getDouble(cursor.getColumnIndex(col));
		}
		cursor.close();
		db.close();
		return Havg;
	}

}
