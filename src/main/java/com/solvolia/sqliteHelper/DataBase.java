package com.solvolia.sqliteHelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the app database ahead of a raw statement. It is the same database FinalDb hands out.
 */
public class DataBase {

	private static DataBase instance;

	public static synchronized DataBase getInstance() {
		if (instance == null) {
			instance = new DataBase();
		}
		return instance;
	}

	/**
	 * Makes sure the database is open and returns it. version is the schema version the caller
	 * expects; the app has only DatabaseHelper's, so it does not change what is opened.
	 */
	public SQLiteDatabase openDatabase(Context context, int version) {
		return FinalDb.create(context).db;
	}

}
