/*
 * Opens one SQLite database through SQLiteOpenHelper and forwards raw queries, inserts, updates
 * and deletes to it. The helper runs onCreate, which executes each SCHEMA statement, the first
 * time the file is opened for writing. Callers must call openDataBase before the record methods,
 * because those use the database field, which close() sets back to null.
 */
package org.renralor.android.flottainfo.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * Az SQLite adatbázis elérése. A séma itt van: a Vehicle tábla oszlopai a Vehicle osztály publikus
 * mezői, a Settings_key_value kulcs-érték párokat tárol.
 */
public class DBAdapter extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;

	/**
	 * Column names match the public fields of Vehicle and its bases, so each field maps to a
	 * column of the same name; the boolean riasztas is kept as INTEGER.
	 */
	private static final String[] SCHEMA = {
		"CREATE TABLE Vehicle (id INTEGER PRIMARY KEY, imei TEXT, telszam TEXT, terulet TEXT, "
			+ "lastAlertId INTEGER, lastAlertDate TEXT, rsz TEXT, nev TEXT, megnevezes TEXT, riasztas INTEGER)",
		"CREATE TABLE Settings_key_value (key TEXT PRIMARY KEY, value TEXT)"
	};

	private SQLiteDatabase database = null;

	private DBAdapter(Context context, String dbName) {
		super(context, dbName, null, DATABASE_VERSION);
	}

	/**
	 * Each call builds a new helper with its own connection; there is no shared instance.
	 */
	public static DBAdapter getDBAdapterInstance(Context context, String dbName) {
		return new DBAdapter(context, dbName);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : SCHEMA) {
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Létrehozza az adatbázist a sémával, ha még nem létezik
	 */
	public void createDataBase() throws IOException {
		// getWritableDatabase creates the file and schema if they are absent; the SQLException is
		// rethrown as IOException.
		try {
			getWritableDatabase();
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	public void openDataBase() throws SQLException {
		database = getWritableDatabase();
	}

	@Override
	public synchronized void close() {
		database = null;
		super.close();
	}

	public boolean isOpened() {
		return database != null && database.isOpen();
	}

	public SQLiteDatabase getOpenedDatabase() {
		return database;
	}

	public Cursor selectRecordsFromDB(String query, String[] selectionArgs) {
		return database.rawQuery(query, selectionArgs);
	}

	/**
	 * SQLiteDatabase.insert returns -1 instead of throwing on failure, for example for a second
	 * row with an existing Settings_key_value key.
	 */
	public long insertRecordsInDB(String tableName, String nullColumnHack, ContentValues initialValues) {
		return database.insert(tableName, nullColumnHack, initialValues);
	}

	public int updateRecordInDB(String tableName, ContentValues initialValues, String whereClause, String[] whereArgs) {
		return database.update(tableName, initialValues, whereClause, whereArgs);
	}

	public int deleteRecordInDB(String tableName, String whereClause, String[] whereArgs) {
		return database.delete(tableName, whereClause, whereArgs);
	}
}
