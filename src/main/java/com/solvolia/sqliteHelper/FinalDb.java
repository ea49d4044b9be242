package com.solvolia.sqliteHelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Hands out the app's one database, with the schema of DatabaseHelper. It is opened once for the
 * whole process and kept open, since callers on several threads fetch it per operation and never
 * close it.
 */
public class FinalDb {

	private static final String DB_NAME = "nds.db";

	private static FinalDb instance;

	public SQLiteDatabase db;

	private final Context app;

	private FinalDb(Context context) {
		app = context.getApplicationContext();
		DatabaseHelper helper = new DatabaseHelper(app, DB_NAME);
		db = helper.getWritableDatabase();
	}

	/**
	 * Returns the shared instance; it opens the database again only if it was closed or belongs to
	 * an earlier run of the app (a host that starts the app again in the same VM).
	 */
	public static synchronized FinalDb create(Context context) {
		if (instance == null || !instance.db.isOpen()
				|| instance.app != context.getApplicationContext()) {
			instance = new FinalDb(context);
		}
		return instance;
	}

}
