/*
 * Builds a SQLite database holding one table of varieties and fills it row by row from a
 * comma-separated asset whose header line gives the column names. A version bump drops the table
 * and rebuilds it the same way. goingToCreate and goingToUpdate look at the database file
 * directly, so a caller can learn beforehand whether the next open through the helper will run the
 * load.
 */
package com.selvilia.selvilia;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Makes the varieties table and fills it from the catalogue, assets/varieties.csv, whose first
 * line names the columns.
 */
public class DAOHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "varieties.db";

	/**
	 * Raising this makes the next open call onUpgrade, which reloads the whole catalogue.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String CATALOGUE = "varieties.csv";

	private final Context context;

	public DAOHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * The database is not yet on the device.
	 */
	public boolean goingToCreate() {
		return !context.getDatabasePath(DATABASE_NAME).exists();
	}

	/**
	 * The database is on the device at an older version.
	 */
	public boolean goingToUpdate() {
		if (goingToCreate()) {
			return false;
		}
		// Opened directly and read-only, not through the helper, so the check runs neither
		// onCreate nor onUpgrade; with a stored version of 1 and DATABASE_VERSION of 2 it returns
		// true.
		SQLiteDatabase database = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
		int version = database.getVersion();
		database.close();
		return version < DATABASE_VERSION;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("create table varieties (country integer, category integer, issue integer, year integer, stamp integer, variety text, top real, right real, bottom real, left real, detail integer)");
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(CATALOGUE), "UTF-8"));
			String[] columns = reader.readLine().split(",");
			String line;
			while ((line = reader.readLine()) != null) {
				// The -1 limit keeps trailing empty fields, so a line ending in a comma still has
				// a value for its last column; a line with fewer fields than the header throws.
				String[] values = line.split(",", -1);
				ContentValues row = new ContentValues();
				for (int i = 0; i < columns.length; i++) {
					row.put(columns[i], values[i]);
				}
				database.insertOrThrow("varieties", null, row);
			}
			reader.close();
		} catch (IOException e) {
			// onCreate cannot throw a checked exception, so the failure leaves as a
			// RuntimeException and the helper's open fails with it.
			throw new RuntimeException("The catalogue " + CATALOGUE + " cannot be read.", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		database.execSQL("drop table if exists varieties");
		onCreate(database);
	}
}
