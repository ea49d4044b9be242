/*
 * Reads and writes the app's SQLite tables through the handle from FinalDb.create(context).db: a
 * file transfer list, per-user settings, a list of uploaded picture paths, backup directories, and
 * a per-user list of file paths kept by the auto-sync methods. Each method fetches the handle,
 * runs one query or statement, and catches every exception, so failures show up only as null, an
 * empty or partial list, 0, or an empty string. Read methods turn rows into maps with renamed keys
 * such as "sel_size", "path" and "uploadId", and insertUpFile reads those same keys back. That
 * lets a list from getAllTableAndVersion be written again with insertUpFile. The only shared state
 * is the table-name constants and whatever database FinalDb returns.
 */
package com.solvolia.sqliteHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solvolia.util.DataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckUpdateTable {
	
	/**
	 * Table names are concatenated straight into SQL strings; the static methods use these five,
	 * while the instance methods at the end take the table name as an argument.
	 */
	private static String FileTableName = "t_fm_upfileinfo";
	private static String UserTableName = "t_pm_userlogin";
	private static String UpPicTableName = "t_fm_autopic";
	private static String DirTableName = "f_auto_picdir"; //自动备份目录
	private static String AutoFileTableName = "f_auto_file"; //自动文件防重
	/**
	 * Returns every file-table row for one user and type as a map, or null if anything throws; no
	 * matching rows gives an empty list, not null.
	 */
	public static List<Map<String, Object>>  getAllTableAndVersion(Context mContext,String f_uid,String type){
		SQLiteDatabase  db=null; 
		Cursor cursor = null;
		List<Map<String, Object>> setList = null;
		try {
			db = FinalDb.create(mContext).db;
			setList =new ArrayList<Map<String, Object>>();
			String[]  FilArg=new String[]{f_uid,type};
			String sortStr="";
			// Only type "1" gets a descending order; a null type throws here and the method
			// returns null.
			if(type.equals("1")){
				sortStr="desc";
			}
			// The order string becomes "file_modify desc" for type "1" and "file_modify "
			// otherwise, which SQLite sorts ascending.
			cursor = db.query(FileTableName, new String[] { "file_id", "user_id","file_name","file_modify","file_mime","mediaid","id","upload_id","file_size","file_path","up_size","progress","up_state","ispic","isshare","space_id" },
					"user_id=? and type=?", FilArg, null, null, "file_modify"+" "+sortStr);
			while (cursor.moveToNext()) {
				String file_id=cursor.getString(cursor.getColumnIndex("file_id"));
				String user_id=cursor.getString(cursor.getColumnIndex("user_id"));
				String file_name=cursor.getString(cursor.getColumnIndex("file_name"));
				String file_modify=cursor.getString(cursor.getColumnIndex("file_modify"));
				String file_mime=cursor.getString(cursor.getColumnIndex("file_mime"));
				String file_path=cursor.getString(cursor.getColumnIndex("file_path"));
				int id=cursor.getInt(cursor.getColumnIndex("id"));
				int upload_id=cursor.getInt(cursor.getColumnIndex("upload_id"));
				int mediaid=cursor.getInt(cursor.getColumnIndex("mediaid"));
				int file_size=cursor.getInt(cursor.getColumnIndex("file_size"));
				int up_size=cursor.getInt(cursor.getColumnIndex("up_size"));
				int progress=cursor.getInt(cursor.getColumnIndex("progress"));
				String up_state=cursor.getString(cursor.getColumnIndex("up_state"));
				String ispic=cursor.getString(cursor.getColumnIndex("ispic"));
				int isshare=cursor.getInt(cursor.getColumnIndex("isshare"));
				int space_id=cursor.getInt(cursor.getColumnIndex("space_id"));
				// Map keys differ from column names: file_size becomes "sel_size", mediaid becomes
				// "bitmap", upload_id becomes "uploadId", file_path becomes "path" and space_id
				// becomes "spaceid", matching the keys insertUpFile reads.
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("f_id", file_id);
				map.put("f_mime", file_mime);
				map.put("f_name", file_name);
				map.put("f_modify", file_modify);
				// mediaid is stored as its decimal string, e.g. 42 becomes "42", which
				// insertUpFile and insertUpData parse back with Integer.parseInt.
				map.put("bitmap", String.valueOf(mediaid));
				map.put("id", id);
				map.put("uploadId", upload_id);
				map.put("sel_size", file_size);
				map.put("path", file_path);
				map.put("up_size", up_size);
				map.put("progress", progress);
				map.put("up_state", up_state);
				map.put("ispic", ispic);
				map.put("isshare", isshare);
				map.put("spaceid", space_id);
				setList.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Failure returns null rather than the partly filled list, so callers cannot mistake
			// an error for a short result.
			return null;
		}finally{
			// Runs on the normal path and on the early return, so the cursor is closed either way.
			if(cursor!=null){
				cursor.close();
			}
		}
		return setList;
	}
	
	
	/**
	 * Same query and map layout as getAllTableAndVersion, with an extra filter on the ispic column
	 * bound as a string argument.
	 */
	public static List<Map<String, Object>>  getAllPicList(Context mContext,String f_uid,String type,String ispic){
		SQLiteDatabase  db=null; 
		Cursor cursor = null;
		List<Map<String, Object>> setList = null;
		try {
			db = FinalDb.create(mContext).db;
			setList =new ArrayList<Map<String, Object>>();
			String[]  FilArg=new String[]{f_uid,type,ispic};
			String sortStr="";
			if(type.equals("1")){
				sortStr="desc";
			}
			cursor = db.query(FileTableName, new String[] { "file_id", "user_id","file_name","file_modify","file_mime","mediaid","id","upload_id","file_size","file_path","up_size","progress","up_state","ispic","isshare","space_id" },
					"user_id=? and type=? and ispic =?", FilArg, null, null, "file_modify"+" "+sortStr);
			while (cursor.moveToNext()) {
				String file_id=cursor.getString(cursor.getColumnIndex("file_id"));
				String user_id=cursor.getString(cursor.getColumnIndex("user_id"));
				String file_name=cursor.getString(cursor.getColumnIndex("file_name"));
				String file_modify=cursor.getString(cursor.getColumnIndex("file_modify"));
				String file_mime=cursor.getString(cursor.getColumnIndex("file_mime"));
				String file_path=cursor.getString(cursor.getColumnIndex("file_path"));
				int id=cursor.getInt(cursor.getColumnIndex("id"));
				int upload_id=cursor.getInt(cursor.getColumnIndex("upload_id"));
				int mediaid=cursor.getInt(cursor.getColumnIndex("mediaid"));
				int file_size=cursor.getInt(cursor.getColumnIndex("file_size"));
				int up_size=cursor.getInt(cursor.getColumnIndex("up_size"));
				int progress=cursor.getInt(cursor.getColumnIndex("progress"));
				String up_state=cursor.getString(cursor.getColumnIndex("up_state"));
				// The local is called ispics because a local named ispic would clash with the
				// parameter, which Java does not allow.
				String ispics=cursor.getString(cursor.getColumnIndex("ispic"));
				int isshare=cursor.getInt(cursor.getColumnIndex("isshare"));
				int space_id=cursor.getInt(cursor.getColumnIndex("space_id"));
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("f_id", file_id);
				map.put("f_mime", file_mime);
				map.put("f_name", file_name);
				map.put("f_modify", file_modify);
				map.put("bitmap", String.valueOf(mediaid));
				map.put("id", id);
				map.put("uploadId", upload_id);
				map.put("sel_size", file_size);
				map.put("path", file_path);
				map.put("up_size", up_size);
				map.put("progress", progress);
				map.put("up_state", up_state);
				map.put("ispic", ispics);
				map.put("isshare", isshare);
				map.put("spaceid", space_id);
				setList.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		return setList;
	}
	
	
	
	/**
	 * Counts file-table rows for a user and type; returns 0 when none match or when the query
	 * throws.
	 */
	public static int getCount(Context  mContext,String f_uid,String type){
		Cursor cursor = null;
		SQLiteDatabase  db=null; 
		int count=0;
		try {
			db = FinalDb.create(mContext).db;
			String[]  FilArg=new String[]{f_uid,type};
			String sortStr="";
			String str="";
			if(type.equals("1")){
				sortStr="desc";
			}
			cursor = db.query(FileTableName, new String[] { "file_id", "user_id","file_name","file_modify","file_mime","mediaid","id","upload_id","file_size","file_path","up_size","progress","up_state" },
					"user_id=? and type=?", FilArg, null, null, "file_modify"+" "+sortStr+str);
			// getCount() is the full result size, so each pass assigns the same number; with no
			// rows the body never runs and count stays 0.
			while (cursor.moveToNext()) {
				count=cursor.getCount();
			}
		} catch (Exception e) {
			// Exceptions are swallowed and the count reached so far is returned, which is 0 unless
			// the loop already ran.
			return count;
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		return count;
	}
	
	
	/**
	 * Inserts one file-table row stamped with DataUtil.getDate(); ids must hold "f_name" and
	 * "f_mime", otherwise toString throws and nothing is inserted.
	 */
	public static void insertUpData(Context mContext,Map<String, Object> ids,String f_fid,String f_uid,String type){
		SQLiteDatabase  db=null; 
		try {
			db = FinalDb.create(mContext).db;
				ContentValues values = new ContentValues();
				String  datatime=DataUtil.getDate();
					 // f_fid must be numeric, e.g. "12" stores 12; a non-numeric value throws
					 // NumberFormatException, which is caught, and no row is written.
					 values.put("file_id", Integer.valueOf(f_fid.toString())); 
					 values.put("file_modify", datatime);
					 values.put("file_name", ids.get("f_name").toString()); 
					 values.put("user_id", f_uid);
					 values.put("file_mime", ids.get("f_mime").toString()); 
					 values.put("type", type); 
					 // mediaid is set only when "bitmap" is present, so without it the column
					 // keeps its table default.
					 if(ids.get("bitmap")!=null){
						 values.put("mediaid", Integer.parseInt(String.valueOf(ids.get("bitmap")))); 
					 }
					 db.insert(FileTableName, null, values);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Inserts a batch of file rows in one transaction, all stamped with the same date taken before
	 * the loop; ifs true sets every row's up_state to "暂停", otherwise each map's own "up_state" is
	 * copied, and ispics is written to every row.
	 */
	public static void insertUpFile(Context mContext,List<Map<String,Object>> ids,String f_uid,String type,boolean ifs,String ispics){
		String  datatime=DataUtil.getDate();
		SQLiteDatabase  db=null; 
		try {
			db = FinalDb.create(mContext).db;
			// Any failing row jumps to the catch before setTransactionSuccessful, so
			// endTransaction in finally rolls back the rows already inserted and the batch is all
			// or nothing.
			db.beginTransaction();
			// One array is refilled for each row; each execSQL call runs before the next refill.
			Object[] objs = new Object[15];
			for (int i = 0; i < ids.size(); i++) {
				  String upstate="暂停";
				if(!ifs){
					upstate=ids.get(i).get("up_state").toString();
				}
				int bitStr=0;
				// Missing or empty "bitmap" stores 0; "57" stores 57.
				if(ids.get(i).get("bitmap")!=null&&!"".equals(String.valueOf(ids.get(i).get("bitmap")))){
					bitStr=Integer.parseInt(String.valueOf(ids.get(i).get("bitmap")));
				}
				String str="insert into "+FileTableName+"(file_modify,file_name,user_id,file_mime,upload_id,file_size,file_path,progress,up_size,up_state,type,mediaid,ispic,isshare,space_id) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				objs[0]=datatime;
				objs[1]=String.valueOf(ids.get(i).get("f_name"));
				objs[2]=f_uid;
				objs[3]=String.valueOf(ids.get(i).get("f_mime"));
				// These numeric keys go through String.valueOf, so a missing key becomes the text
				// "null", parseInt rejects it, and the whole batch is rolled back.
				objs[4]=Integer.parseInt(String.valueOf(ids.get(i).get("uploadId")));
				objs[5]=Integer.parseInt(String.valueOf(ids.get(i).get("sel_size")));
				// A missing "path" throws a NullPointerException here, with the same rollback.
				objs[6]=String.valueOf(ids.get(i).get("path").toString());
				objs[7]=Integer.parseInt(String.valueOf(ids.get(i).get("progress")));
				objs[8]=Integer.parseInt(String.valueOf(ids.get(i).get("up_size")));
				objs[9]=upstate;
				objs[10]=type;
				objs[11]=bitStr;
				objs[12]=ispics;
				objs[13]=Integer.parseInt(String.valueOf(ids.get(i).get("isshare")));
				objs[14]=Integer.parseInt(String.valueOf(ids.get(i).get("spaceid")));
				db.execSQL(str,objs);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			// db stays null if FinalDb fails, and inTransaction is false if beginTransaction never
			// ran; both cases skip endTransaction.
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}
	}
	/**
	 * Sets progress and up_state on the single row whose id matches, e.g. pos 50 and stop "暂停".
	 */
	public static void updateFile(Context context,String id,int pos,String stop){
		SQLiteDatabase  db=null; 
		try {
			db = FinalDb.create(context).db;
			String dataStr=" progress=?,up_state=?";
			String sql = "update "+FileTableName+" set "+dataStr+" where id=?";
			db.execSQL(sql, new Object[]{pos, stop, id});
		} catch (Exception e) {
		}
	
	}
	
	/**
	 * 更新上传状态
	 * @param mContext
	 * @param upstate
	 */
	public static void updateState(Context mContext,String upstate){
		// Overwrites up_state on every type=0 row for all users at once.
		SQLiteDatabase  db=null; 
		try {
			db = FinalDb.create(mContext).db;
			String dataStr=" up_state=?";
			String sql = "update "+FileTableName+" set "+dataStr+" where type=0";
			db.execSQL(sql, new Object[]{upstate});
		} catch (Exception e) {
		}
	}
	
	/**
	 * Inserts a settings row without checking for an existing one for the same user; upPicup later
	 * changes it by user_id.
	 */
	public static void insertUserData(Context mContext,String f_uid,String wifi,String picup){
		SQLiteDatabase  db=null; 
		try {
			db = FinalDb.create(mContext).db;
			ContentValues values = new ContentValues();
					 values.put("user_id", f_uid); 
					 values.put("wifi", wifi); 
					 values.put("picup", picup); 
					 db.insert(UserTableName, null, values);
		} catch (Exception e) {
		}
	}
	/**
	 * Records one path in the upload-picture table; getUpPic looks it up and deletePic clears the
	 * whole table.
	 */
	public static void insertUpPic(Context mContext,String path){
		SQLiteDatabase  db=null; 
		try {
			db = FinalDb.create(mContext).db;
			ContentValues values = new ContentValues();
					 values.put("path", path); 
					 db.insert(UpPicTableName, null, values);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Deletes every row of the upload-picture table, for all paths.
	 */
	public static void deletePic(Context mContext){
		SQLiteDatabase  db=null; 
		try {
			db = FinalDb.create(mContext).db;
			String delete = "delete from "+UpPicTableName;
			db.execSQL(delete);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns each stored row equal to path, so an empty list means the path was never recorded or
	 * the query failed.
	 */
	public static List<String>  getUpPic(Context mContext,String path){
		List<String>  list=new ArrayList<String>();
		SQLiteDatabase  db=null; 
		Cursor cursor = null;
		try {
			db = FinalDb.create(mContext).db;
			String[] str=new String[]{path};
			cursor = db.query(UpPicTableName, new String[] { "path" }, "path=?",str, null, null, null);
			while (cursor.moveToNext()) {
				String upPath=cursor.getString(cursor.getColumnIndex("path"));
				list.add(upPath);
			}
		} catch (Exception e) {
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		return list;
	}
	
	
	//根据上传id获取图片的集合地址
	public static List<Map<String,Object>>  getUplist(Context mContext,String userid,String uploadid){
		// Returns the file paths of one user's type 0 rows that share an upload id, each wrapped
		// in a map under "file_path".
		Cursor cursor = null;
		SQLiteDatabase  db=null;
		List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
		try {
			db = FinalDb.create(mContext).db;
			// The type is fixed to "0", so rows of other types are never returned.
			String[] str=new String[]{userid,uploadid,"0"};
			cursor = db.query(FileTableName, new String[] { "file_path" }, "user_id=? and upload_id=? and type=?",str, null, null, null);
			
			while (cursor.moveToNext()) {
				String file_path = cursor.getString(cursor.getColumnIndex("file_path"));
				Map<String, Object> map=new HashMap<String, Object>();
				map.put("file_path", file_path);
				list.add(map);
			}
		} catch (Exception e) {
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		return list;
	}
	
	/**
	 * Updates the settings row matched by user_id; picup is always overwritten, while wifi is
	 * written only when not null.
	 */
	public static void upPicup(Context mContext,String f_userid,String wifi,String picup){
		SQLiteDatabase  db=null;
		try {
			db = FinalDb.create(mContext).db;
			String[]  str=new String[]{f_userid};
				ContentValues values = new ContentValues();
						values.put("user_id", f_userid);
						// Passing null for wifi leaves the stored value as it was.
						if(wifi!=null) values.put("wifi", wifi);
						values.put("picup", picup);
						db.update(UserTableName, values, "user_id=?", str);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns the settings rows for a user with keys "picup", "wifi" and "f_uid"; the list is
	 * empty when none exist or the query fails.
	 */
	public static List<Map<String,Object>> getLogUser(Context mContext,String uid){
		SQLiteDatabase  db=null;
		List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
		Cursor cursor = null;
		try {
			String[]  str=new String[]{uid};
			db = FinalDb.create(mContext).db;
			cursor = db.query(UserTableName, new String[] { "user_id","picup","wifi"}, "user_id=?",str, null, null, null);
			while (cursor.moveToNext()) {
				String picup=cursor.getString(cursor.getColumnIndex("picup"));
				String userid=cursor.getString(cursor.getColumnIndex("user_id"));
				String wifi=cursor.getString(cursor.getColumnIndex("wifi"));
				Map<String, Object> map =new HashMap<String, Object>();
				map.put("picup", picup);
				map.put("wifi", wifi);
				map.put("f_uid", userid);
				list.add(map);
			}
		} catch (Exception e) {
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		return list;
	}
	
	
	
	
	/*
	 * 删除
	 */
	public static String deleteData(Context mContext,String f_id){
		// Deletes the file row with the given id; the return value is always "0", whether or not a
		// row matched or an error occurred.
		SQLiteDatabase  db=null; 
		String str="0";
		try {
			db = FinalDb.create(mContext).db;
			String sql = "delete from "+FileTableName+" where id=?";
			db.execSQL(sql, new Object[]{f_id});
		} catch (Exception e) {
		}
		return str;
	}
	/**
	 * 根据用户ID删除图片数据
	 * @param mContext
	 * @param uid
	 * @return
	 */
	public static String deletePicData(Context mContext,String uid){
		SQLiteDatabase  db=null; 
		String str="0";
		try {
			db = FinalDb.create(mContext).db;
			// Removes only the user's rows with ispic 1 and type 0; other types and non-picture
			// rows stay.
			String sql = "delete from "+FileTableName+" where user_id=? and ispic =1"+" and type=0";
			db.execSQL(sql, new Object[]{uid});
		} catch (Exception e) {
		}
		return str;
	}
	
	/**
	 * Deletes every file-table row of the given type, across all users.
	 */
	public static void deleteAllData (Context mContext,String type){
		SQLiteDatabase  db=null; 
		try {
			db = FinalDb.create(mContext).db;
			String[] str=new String[]{type};
			db.delete(FileTableName, "type=?", str);
		} catch (Exception e) {
		}
	}
	
	/**
	 * 添加目录信息
	 */
	public static void insertPhotoPath(Context mContext,String uid,String fid,String fpnames,List<String> photoPath,String state,String space_id){
		// Replaces the user's backup directories: deletes all of that user's rows, then inserts
		// one row per entry in photoPath, all inside one transaction.
		SQLiteDatabase  db=null; 
		try {
			db = FinalDb.create(mContext).db;
			Object[] objs = new Object[7];
			db.beginTransaction();
			// Deleting first means directories missing from photoPath are dropped; an empty
			// photoPath leaves the user with no directory rows.
			String  delete = "delete from "+ DirTableName +" where "+"userid" +"=?";
			db.execSQL(delete, new Object[]{uid});
			for (int i = 0; i < photoPath.size(); i++) {
				String sql = "insert into "+ DirTableName +"(userid,picdir,pnames,upload_id,state,isshare,space_id) values (?,?,?,?,?,?,?)";
					objs[0]=uid;
					objs[1]=photoPath.get(i);
					objs[2]=fpnames;
					objs[3]=fid;
					// Each new row is written with state "1" whatever the caller passes.
					objs[4]="1";
					objs[5]=state;
					objs[6]=space_id;
					db.execSQL(sql, objs);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 更新目录信息
	 */
	public static void updatePicDir(Context mContext,String uid, String pnames,String file_id,String isshare,String spaceid){
		// Updates every directory row of the user, since the match is on userid alone.
		SQLiteDatabase  db=null; 
		try {
			db = FinalDb.create(mContext).db;
			String sql = "update "+ DirTableName +" set "+"pnames"+"=?, "+"upload_id"+"=?"+",isshare =?"+",space_id=?"+" where "+"userid" +"=?";
			db.execSQL(sql, new Object[]{pnames, file_id, isshare, spaceid, uid});
		} catch (Exception e) {
		}
	}
	
	/**
	 * 根据上传id更新目录信息
	 */
	public static void updatePicDirById(Context mContext,String uid,String uploadId, String path,String file_id,String photoPath,String spaceid){
		// Matches rows by user and the current upload id; file_id becomes the new upload_id, path
		// goes to pnames and photoPath to picdir.
		SQLiteDatabase  db=null; 
		try {
			db = FinalDb.create(mContext).db;
			// upload_id appears in both SET and WHERE; SQLite evaluates WHERE against the old
			// value, so uploadId must be the id before the change.
			String sql = "update "+ DirTableName +" set "+"pnames"+"=?,"+"upload_id"+"=?"+",picdir=?"+",space_id=?"+" where "+"userid" +"=?"+" and upload_id=?";
			db.execSQL(sql, new Object[]{path, file_id, photoPath, spaceid, uid, uploadId});
		} catch (Exception e) {
		}
	}
	/**
	 * 取消备份取消该目录
	 */
	public static void delPicDir(Context mContext,String uid, String uploadid){
		// Removes only the directory row with both this user and this upload id.
		SQLiteDatabase  db=null; 
		try {
			
			db = FinalDb.create(mContext).db;
			String  delete = "delete from "+ DirTableName +" where "+"userid" +"=?"+" and upload_id=?";
			db.execSQL(delete, new Object[]{uid, uploadid});
		} catch (Exception e) {
		}
	}
	/**
	 * 得到目录信息
	 */
	public static List<Map<String,Object>> getPicDir(Context mContext,String uid){
		// Returns all directory rows of a user; upload_id and isshare are read as strings, id and
		// space_id as ints.
		SQLiteDatabase  db=null; 
		List<Map<String,Object>> setList=new ArrayList<Map<String,Object>>();
		String[] str=new String[]{uid};
		Cursor cursor = null;
		try {
			db = FinalDb.create(mContext).db;
			// A null projection selects every column, which the getColumnIndex calls below rely
			// on.
			cursor =db.query(DirTableName, null, "userid=? ", str, null, null, null);
			while (cursor.moveToNext()) {
				Map<String,Object> map=new HashMap<String, Object>();
				String pnames=cursor.getString(cursor.getColumnIndex("pnames"));
				String picdir=cursor.getString(cursor.getColumnIndex("picdir"));
				String uploadid=cursor.getString(cursor.getColumnIndex("upload_id"));
				String state=cursor.getString(cursor.getColumnIndex("state"));
				String isshare=cursor.getString(cursor.getColumnIndex("isshare"));
				int id=cursor.getInt(cursor.getColumnIndex("id"));
				int spaceId=cursor.getInt(cursor.getColumnIndex("space_id"));
				map.put("pnames", pnames);
				map.put("picdir", picdir);
				map.put("uploadid", uploadid);
				map.put("state", state);
				map.put("id", id);
				map.put("isshare", isshare);
				map.put("spaceid", spaceId);
				setList.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		return setList;
	}
	
	/**
	 * 添加取自动同步标记过的图片地址信息
	 * @param mContext
	 * @param ids
	 * @param f_uid
	 */
	public static void insertAutoFile(Context mContext,List<Map<String,Object>> ids,String f_uid){
		// Records each map's "path" for the user in the auto-file table inside one transaction; a
		// missing "path" throws, and the finally block rolls back every row inserted so far.
		SQLiteDatabase  db=null; 
		try {
			db = FinalDb.create(mContext).db;
			db.beginTransaction();
			// The two-slot array is reused; the user id is the same for each row and only the path
			// changes.
			Object[] objs = new Object[2];
			for (int i = 0; i < ids.size(); i++) {
				String sql = "insert into "+ AutoFileTableName +"(userid,file_path) values (?,?)";
				objs[0]=f_uid;
				// Here toString throws on a missing key, unlike delAutoFiles, which uses
				// String.valueOf.
				objs[1]=ids.get(i).get("path").toString();
				db.execSQL(sql, objs);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}
	}
	
	/**
	 * 删除一条自动同步更新过的图片记录
	 * @param mContext
	 * @param f_uid
	 * @param filePath
	 */
	public static void delAutoFile(Context mContext,String f_uid,String filePath){
		SQLiteDatabase  db=null; 
		try {
			db = FinalDb.create(mContext).db;
			String str="delete from "+ AutoFileTableName +" where userid=? and file_path =?";
			Object[]  objs=new Object[]{f_uid,filePath};
			db.execSQL(str, objs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 删除自动同步更新过的图片记录
	 * @param mContext
	 * @param f_uid
	 * @param delList
	 */
	public static void delAutoFiles(Context mContext,String f_uid,List<Map<String,Object>> delList){
		// Deletes each listed path for the user inside one transaction.
		SQLiteDatabase  db=null; 
		try {
			db = FinalDb.create(mContext).db;
			db.beginTransaction();
			Object[] objs = new Object[2];
			for (int i = 0; i < delList.size(); i++) {
				objs[0]=f_uid;
				// A missing "path" becomes the text "null", which matches no row, so that entry is
				// skipped instead of aborting the batch.
				objs[1]=String.valueOf(delList.get(i).get("path"));
				String str="delete from "+ AutoFileTableName +" where userid=? and file_path =?";
				db.execSQL(str, objs);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取所有的取自动同步标记过的文件list
	 * @param mContext
	 * @param f_uid
	 * @return
	 */
	public static List<String> getAutoFile(Context mContext,String f_uid){
		// Returns every path recorded for the user in the auto-file table; empty when none exist
		// or the query fails.
		SQLiteDatabase  db=null; 
		List<String> setList=new ArrayList<String>();
		String[] str=new String[]{f_uid};
		Cursor cursor = null;
		try {
			db = FinalDb.create(mContext).db;
			cursor =db.query(AutoFileTableName, new String[]{"file_path"}, "userid=?", str, null, null, null);
			while (cursor.moveToNext()) {
				String dir=cursor.getString(cursor.getColumnIndex("file_path"));
				setList.add(dir);
			}
		} catch (Exception e) {
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		return setList;
	}
	
	/**
	 * 向指定的table中插数据
	 * @param mContext
	 * @param Table_Name
	 * @param values
	 * @return
	 */
	public long insert(Context mContext,String Table_Name,ContentValues values){
		// Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails; 0
		// means an exception was caught.
		SQLiteDatabase  db=null; 
		long id=0;
		try {
			db = FinalDb.create(mContext).db;
			id=db.insert(Table_Name, null, values);
		} catch (Exception e) {
		}
		return id;
	}
	/**
	 * Returns the number of rows deleted, or 0 when nothing matched or an exception was caught.
	 */
	public int delete(Context mContext,String Table_Name,String where,String[] type){
		SQLiteDatabase  db=null;
		int index=0;
		try {
			db = FinalDb.create(mContext).db;
			index=db.delete(Table_Name, where, type);
		} catch (Exception e) {
		}
		return index;
	}
	
	/**
	 * Runs any SQL text as given, with no arguments bound, and ignores errors.
	 */
	public void delete(Context mContext,String sql){
		SQLiteDatabase  db=null;
		try {
			db = FinalDb.create(mContext).db;
			db.execSQL(sql);
		} catch (Exception e) {
		}
	}
	/**
	 * Returns the number of rows changed, or 0 on no match or error.
	 */
	public int update(Context mContext,String Table_Name,ContentValues values,String WhereClause, String[] whereArgs){
		SQLiteDatabase  db=null; 
		int id=0;
		try {
			db = FinalDb.create(mContext).db;
			id=db.update(Table_Name, values, WhereClause, whereArgs);
		} catch (Exception e) {
		}
		return id;
	}
	
	/**
	 * Returns the "filejson" text of the first row matching fileid and userid in the named table,
	 * or "" when none matches or the query fails.
	 */
	public String query(String fid,String f_uid,String Table_Name,Context mContext){
		SQLiteDatabase  db=null; 
		Cursor cursor = null;
		String str="";
		try {
			db = FinalDb.create(mContext).db;
			String where="fileid=? and userid=?";
			// The named table must have fileid, userid and filejson columns; the file table above
			// uses other names and would fail.
			String[] type=new String[]{"filejson"};
			String[] UidArg=new String[]{fid,f_uid};
			cursor = db.query(Table_Name, type, where, UidArg,
					null, null, null);
			// Only the first match is read; further rows with the same fileid and userid are
			// ignored.
			if (cursor.moveToNext()) {
				str = cursor.getString(cursor.getColumnIndex("filejson"));
			}
		} catch (Exception e) {
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		return str;
	}
	/**
	 * Same lookup as query with one more filter on the c_gate column.
	 */
	public String querycatege(String fid,String f_uid,String Table_Name,Context mContext,String catege){
		SQLiteDatabase  db=null; 
		Cursor cursor = null;
		String str="";
		try {
			db = FinalDb.create(mContext).db;
			String where="fileid=? and userid=? and c_gate=?";
			String[] type=new String[]{"filejson"};
			String[] UidArg=new String[]{fid,f_uid,catege};
			cursor = db.query(Table_Name, type, where, UidArg,
					null, null, null);
			if (cursor.moveToNext()) {
				str = cursor.getString(cursor.getColumnIndex("filejson"));
			}
		} catch (Exception e) {
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		return str;
	}
	
	
	/**
	 * Same lookup as query, narrowed by space_id; errors print a stack trace and still return "".
	 */
	public String queryFamily(String fid,String f_uid,String Table_Name,Context mContext,String f_spaceid){
		SQLiteDatabase  db=null; 
		Cursor cursor = null;
		String str="";
		try {
			db = FinalDb.create(mContext).db;
			String where="fileid=? and userid=? and space_id=?";
			String[] type=new String[]{"filejson"};
			String[] UidArg=new String[]{fid,f_uid,f_spaceid};
			cursor = db.query(Table_Name, type, where, UidArg,
					null, null, null);
			if (cursor.moveToNext()) {
				str = cursor.getString(cursor.getColumnIndex("filejson"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		return str;
	}
	
	/**
	 * Returns the first matching row's "f_fid" value instead of "filejson", or "" when there is no
	 * match.
	 */
	public String queryfid(String fid,String f_uid,String Table_Name,Context mContext){
		SQLiteDatabase  db=null; 
		Cursor cursor = null;
		String str="";
		try {
			db = FinalDb.create(mContext).db;
			String where="fileid=? and userid=?";
			String[] type=new String[]{"f_fid"};
			String[] UidArg=new String[]{fid,f_uid};
			cursor = db.query(Table_Name, type, where, UidArg,
					null, null, null);
			if (cursor.moveToNext()) {
				str = cursor.getString(cursor.getColumnIndex("f_fid"));
			}
		} catch (Exception e) {
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		return str;
	}
}
