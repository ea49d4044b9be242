package com.solvolia.activity.upload;

import java.io.File;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * The phone's media index (authority "media"), which Robolectric lacks: images, video and audio
 * rows of files put on the emulated storage, as the pickers and the backup query them.
 */
public class MediaIndex extends ContentProvider {
	private SQLiteDatabase db;

	/** Installs the index for the running app. */
	public static MediaIndex install() {
		return Robolectric.setupContentProvider(MediaIndex.class, "media");
	}

	/** Adds a file that is on the storage under the kind ("images", "video", "audio"); returns its id. */
	public long add(String kind, File f) {
		ContentValues v = new ContentValues();
		v.put("_data", f.getPath());
		v.put("title", f.getName().replaceAll("\\..*", ""));
		v.put("_display_name", f.getName());
		v.put("_size", f.length());
		v.put("date_modified", f.lastModified() / 1000);
		v.put("bucket_display_name", f.getParentFile().getName());
		return db.insert(kind, null, v);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String t : new String[] { "images", "video", "audio" }) {
			db.execSQL("create table " + t + " (_id integer primary key, _data text, title text,"
					+ " _display_name text, _size integer, date_modified integer, bucket_display_name text)");
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		return db.query(uri.getPathSegments().get(1), projection, selection, args, null, null, sort);
	}

	@Override
	public void shutdown() {
		db.close();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
