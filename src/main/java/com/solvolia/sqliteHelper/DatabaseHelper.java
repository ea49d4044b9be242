/*
 * Creates and migrates the local SQLite schema: a table of upload records, a per-user settings
 * table, two f_auto tables and seven list tables that each hold a file id, a user id, a time and
 * JSON text. SQLiteOpenHelper calls onCreate when the database is new, and onUpgrade when the
 * version given to a constructor is higher than the stored one. onCreate builds the whole current
 * schema in one transaction. onUpgrade applies only the steps for the exact target version.
 */
package com.solvolia.sqliteHelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Version used by the two-argument constructor. To trigger onUpgrade, callers must pass a
	 * higher version through one of the other constructors.
	 */
	private static final int VERSION = 1;

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * Opens the named database at VERSION with a null cursor factory, which means the default one.
	 */
	public DatabaseHelper(Context context, String name) {
		this(context, name, VERSION);
	}

	public DatabaseHelper(Context context, String name, int version) {
		this(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.beginTransaction();
			// Dropping t_fm_upfileinfo first lets its create statement succeed even if a table of
			// that name is already in the file.
			String sqld = "drop table  IF EXISTS t_fm_upfileinfo";
			db.execSQL(sqld);
			// Only this table declares its key as integer PRIMARY KEY, which SQLite makes an alias
			// of the rowid, so id is filled in when an insert omits it. The "interger" keys below
			// are ordinary primary key columns.
			String t_fm_upfileinfo = "create table t_fm_upfileinfo("
					+ "[id] integer PRIMARY KEY,[file_mime] varchar(10),[file_modify] datetime,[file_name] varchar(256),[user_id] varchar(50),"
					+ "[file_id] bigint(30),[upload_id] bigint(30),[mediaid] int,[type] varchar(1),[file_path] varchar,"
					+ "[file_size] bigint,[up_state] varchar(10),[up_size] bigint,[progress] int,[ispic] varchar(1),[isshare] int(1),[space_id] bigint(30))";
			db.execSQL(t_fm_upfileinfo);

			String t_pm_userlogin = "create  table t_pm_userlogin([picup] varchar(1),[wifi] varchar(1),[user_id] varchar(50))";
			db.execSQL(t_pm_userlogin);

			String f_auto_picdir = "create table f_auto_picdir([id] interger  PRIMARY KEY ,[userid] varchar(50),[picdir] varchar(500),upload_id interger(20),pnames varchar(200),state integer(1),isshare integer(1),[space_id] bigint(30))";
			db.execSQL(f_auto_picdir);

			String f_auto_file = "create table f_auto_file([id] interger  PRIMARY KEY ,[userid] varchar(50),[file_path] varchar(500))";
			db.execSQL(f_auto_file);

			// The seven list tables share fileid, userid, f_time and filejson. f_filelist,
			// image_info and the two share tables add f_fid, and the two family tables add f_fid
			// and space_id. catege_filelist has c_gate and space_id in place of f_fid.
			String f_filelist = "create table f_filelist([id] interger  PRIMARY KEY ,[fileid] varchar(50),[userid] varchar(50),[f_fid] varchar(50),[f_time] varchar(500),[filejson] varchar(500))";
			db.execSQL(f_filelist);
			String image_info = "create table image_info([id] interger  PRIMARY KEY ,[fileid] varchar(50),[userid] varchar(50),[f_fid] varchar(50),[f_time] varchar(500),[filejson] varchar(500))";
			db.execSQL(image_info);
			String creatshare_info = "create table creatshare_info([id] interger  PRIMARY KEY ,[fileid] varchar(50),[userid] varchar(50),[f_fid] varchar(50),[f_time] varchar(500),[filejson] varchar(500))";
			db.execSQL(creatshare_info);
			String reciveshare_info = "create table reciveshare_info([id] interger  PRIMARY KEY ,[fileid] varchar(50),[userid] varchar(50),[f_fid] varchar(50),[f_time] varchar(500),[filejson] varchar(500))";
			db.execSQL(reciveshare_info);
			String family_filelist = "create table family_filelist([id] interger  PRIMARY KEY ,[fileid] varchar(50),[userid] varchar(50),[f_fid] varchar(50),"
					+ "[space_id] varchar(50),[f_time] varchar(500),[filejson] varchar(500))";
			db.execSQL(family_filelist);
			String family_Photolist = "create table family_Photolist([id] interger  PRIMARY KEY ,[fileid] varchar(50),[userid] varchar(50),[f_fid] varchar(50),"
					+ "[space_id] varchar(50),[f_time] varchar(500),[filejson] varchar(500))";
			db.execSQL(family_Photolist);

			String catege_filelist = "create table catege_filelist([id] interger  PRIMARY KEY ,[fileid] varchar(50),[userid] varchar(50),[c_gate] varchar(50),[space_id] varchar(50),[f_time] varchar(500),[filejson] varchar(500))";
			db.execSQL(catege_filelist);
			// Because setTransactionSuccessful comes before endTransaction, every table above is
			// committed together.
			db.setTransactionSuccessful();
			db.endTransaction();

			Log.e("create table f_auto_picdir", "create table f_auto_picdir");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.e("create table f_auto_picdir", "" + newVersion);
		// The branch is chosen from newVersion alone; oldVersion is not read. A move from 1
		// straight to 3 runs only the version 3 block, and any other target version only logs.
		if (newVersion == 2) {
			db.beginTransaction();
			try {
			// Version 2 drops and recreates both f_auto tables, discarding their rows. The new
			// f_auto_picdir has only id, userid and picdir, without the five extra columns that
			// onCreate gives it.
			String sql = "drop table  IF EXISTS f_auto_picdir";
			db.execSQL(sql);
			String sql1 = "drop table  IF EXISTS f_auto_file";
			db.execSQL(sql1);
			String f_auto_picdir = "create table f_auto_picdir([id] interger  PRIMARY KEY ,[userid] varchar(50),[picdir] varchar(500))";
			db.execSQL(f_auto_picdir);
			String f_auto_file = "create table f_auto_file([id] interger  PRIMARY KEY ,[userid] varchar(50),[file_path] varchar(500))";
			db.execSQL(f_auto_file);
			db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} else if (newVersion == 3) {
			db.beginTransaction();
			try {
				// t_fm_upfileinfo and t_pm_userlogin are dropped and recreated, so their rows are
				// lost. The recreated upload table has the same columns as onCreate's in a
				// different order, with isshare declared bigint(30), so code must address its
				// columns by name.
				String sqld = "drop table  IF EXISTS t_fm_upfileinfo";
				db.execSQL(sqld);
				String t_fm_upfileinfo = "Create  TABLE t_fm_upfileinfo("
						+ "[file_mime] varchar(10),[file_modify] datetime,[file_name] varchar(256),[user_id] varchar(50),[file_id] bigint(30),[upload_id] bigint(30),[mediaid] int,[type] varchar(1),[id] integer PRIMARY KEY,[file_path] varchar,"
						+ "[file_size] bigint,[up_state] varchar(10),[up_size] bigint,[progress] int,[ispic] varchar(1),[isshare] bigint(30),[space_id] bigint(30))";
				db.execSQL(t_fm_upfileinfo);
				String sqld1 = "drop table  IF EXISTS t_pm_userlogin";
				db.execSQL(sqld1);
				String t_pm_userlogin = "Create  TABLE t_pm_userlogin([picup] varchar(1),[wifi] varchar(1),[user_id] varchar(50))";
				db.execSQL(t_pm_userlogin);
				// f_auto_picdir keeps its rows and gains the five columns that onCreate defines.
				// ALTER TABLE ADD throws if a column of that name already exists.
				String f_auto_picdir = "alter table f_auto_picdir add upload_id interger(20)";
				db.execSQL(f_auto_picdir);
				db.execSQL("alter table f_auto_picdir add pnames varchar(200)");
				db.execSQL("alter table f_auto_picdir add state integer(1)");
				db.execSQL("alter table f_auto_picdir add isshare integer(1)");
				db.execSQL("alter table f_auto_picdir add [space_id] bigint(30)");
				// These creates have no IF NOT EXISTS, so this block expects none of the seven
				// list tables to exist. If one does, execSQL throws.
				String f_filelist = "create table f_filelist([id] interger  PRIMARY KEY ,[fileid] varchar(50),[userid] varchar(50),[f_fid] varchar(50),[f_time] varchar(500),[filejson] varchar(500))";
				db.execSQL(f_filelist);
				String image_info = "create table image_info([id] interger  PRIMARY KEY ,[fileid] varchar(50),[userid] varchar(50),[f_fid] varchar(50),[f_time] varchar(500),[filejson] varchar(500))";
				db.execSQL(image_info);
				String creatshare_info = "create table creatshare_info([id] interger  PRIMARY KEY ,[fileid] varchar(50),"
						+ "[userid] varchar(50),[f_fid] varchar(50),[f_time] varchar(500),[filejson] varchar(500))";
				db.execSQL(creatshare_info);
				String reciveshare_info = "create table reciveshare_info([id] interger  PRIMARY KEY ,[fileid] varchar(50),[userid] varchar(50),"
						+ "[f_fid] varchar(50),[f_time] varchar(500),[filejson] varchar(500))";
				db.execSQL(reciveshare_info);
				String family_filelist = "create table family_filelist([id] interger  PRIMARY KEY ,[fileid] varchar(50),[space_id] varchar(50),"
						+ "[userid] varchar(50),[f_fid] varchar(50),[f_time] varchar(500),[filejson] varchar(500))";
				db.execSQL(family_filelist);
				String family_Photolist = "create table family_Photolist([id] interger  PRIMARY KEY ,[fileid] varchar(50),[userid] varchar(50),[f_fid] varchar(50),"
						+ "[space_id] varchar(50),[f_time] varchar(500),[filejson] varchar(500))";
				db.execSQL(family_Photolist);

				String catege_filelist = "create table catege_filelist([id] interger  PRIMARY KEY ,[fileid] varchar(50),"
						+ "[userid] varchar(50),[c_gate] varchar(50),[space_id] varchar(50),[f_time] varchar(500),[filejson] varchar(500))";
				db.execSQL(catege_filelist);
				db.setTransactionSuccessful();
			} catch (Exception e1) {
				e1.printStackTrace();
				throw new RuntimeException(e1);
			} finally {
				db.endTransaction();
			}
		}
		Log.e("create table f_auto_picdir", "" + newVersion);
	}

}
