/*
 * Gives the rest of the app one method per operation on the list tables defined in DatabaseHelper:
 * image_info, catege_filelist, f_filelist, the two family tables and the two share tables. Each
 * method fixes a table name, then packs column values into ContentValues or builds a where clause
 * with ? placeholders. The work goes to a single CheckUpdateTable, created on first use and reused
 * afterwards. Results are returned as that helper produces them. The stored context is passed
 * along, except in delete, which takes its own.
 */
package com.solvolia.sqliteHelper;

import android.content.ContentValues;
import android.content.Context;

public class FileInfo {
	Context context;

	public FileInfo(Context context) {
		this.context = context;
	}

	private CheckUpdateTable checkUpdateTable;

	/**
	 * Creates the helper on the first call and returns that same instance on every later call.
	 */
	private CheckUpdateTable getCheckUpdateTable() {
		if (checkUpdateTable == null) {
			checkUpdateTable = new CheckUpdateTable();
		}
		return checkUpdateTable;
	}

	/**
	 * Writes fileid, f_time, filejson and userid. f_fid, which image_info also has, is left unset.
	 */
	public long insertImageInfo(String fileid, String f_time, String file_josn, String uid) {
		ContentValues values = new ContentValues();
		values.put("fileid", fileid);
		values.put("f_time", f_time);
		values.put("filejson", file_josn);
		values.put("userid", uid);
		String table_Name = "image_info";
		long count = getCheckUpdateTable().insert(context, table_Name, values);
		return count;
	}

	/**
	 * The category goes into c_gate, which catege_filelist uses in place of f_fid. space_id is not
	 * set here.
	 */
	public long insertcategeInfo(String fileid, String catege, String f_time, String file_josn, String uid) {
		ContentValues values = new ContentValues();
		values.put("fileid", fileid);
		values.put("c_gate", catege);
		values.put("f_time", f_time);
		values.put("filejson", file_josn);
		values.put("userid", uid);
		String table_Name = "catege_filelist";
		long count = getCheckUpdateTable().insert(context, table_Name, values);
		return count;
	}

	/**
	 * A row must match both the file id and the user id, so the same fileid stored for another
	 * user is kept.
	 */
	public int deleteImageInfo(String fid, String uid) {
		String where = "fileid=? and userid=?";
		String table_Name = "image_info";
		String[] args = { fid, uid };
		int count = getCheckUpdateTable().delete(context, table_Name, where, args);
		return count;
	}

	/**
	 * c_gate is added to the match, so only the entry under that one category is removed.
	 */
	public int deletecategeInfo(String fid, String uid, String catege) {
		String where = "fileid=? and userid=? and c_gate=?";
		String table_Name = "catege_filelist";
		String[] args = { fid, uid, catege };
		int count = getCheckUpdateTable().delete(context, table_Name, where, args);
		return count;
	}

	public String queryImageInfo(String f_fid, String uid) {
		String table_Name = "image_info";
		String content = getCheckUpdateTable().query(f_fid, uid, table_Name, context);
		return content;
	}

	/**
	 * Lets the caller name the table. queryImageInfo, query, queryCreatshare and queryResiveshare
	 * are this same call with a fixed table name.
	 */
	public String queryfid(String fid, String table_Name, String uid) {
		String content = getCheckUpdateTable().query(fid, uid, table_Name, context);

		return content;

	}

	// f_filelist
	public long insertFileInfo(String fileid, String f_time, String file_josn, String f_fid, String uid) {
		// Unlike insertImageInfo, this also stores f_fid.
		ContentValues values = new ContentValues();
		values.put("fileid", fileid);
		values.put("f_fid", f_fid);
		values.put("f_time", f_time);
		values.put("filejson", file_josn);
		values.put("userid", uid);
		String table_Name = "f_filelist";
		long count = getCheckUpdateTable().insert(context, table_Name, values);
		return count;
	}

	// 家庭云的文件

	public long insertFamliyFileInfo(String fileid, String f_time, String file_josn, String f_fid, String uid,
			String spcaceId) {
		// space_id ties the row to one family space. deleteFamilyFileInfo includes it in its match
		// along with the file and user ids.
		ContentValues values = new ContentValues();
		values.put("fileid", fileid);
		values.put("f_fid", f_fid);
		values.put("f_time", f_time);
		values.put("filejson", file_josn);
		values.put("userid", uid);
		values.put("space_id", spcaceId);
		String table_Name = "family_filelist";
		long count = getCheckUpdateTable().insert(context, table_Name, values);
		return count;
	}

	public long insertFamliyPhotoInfo(String fileid, String f_time, String file_josn, String f_fid, String uid,
			String spcaceId) {
		// Same columns as insertFamliyFileInfo, stored in family_Photolist instead.
		ContentValues values = new ContentValues();
		values.put("fileid", fileid);
		values.put("f_fid", f_fid);
		values.put("f_time", f_time);
		values.put("filejson", file_josn);
		values.put("userid", uid);
		values.put("space_id", spcaceId);
		String table_Name = "family_Photolist";
		long count = getCheckUpdateTable().insert(context, table_Name, values);
		return count;
	}

	public int deleteFileInfo(String fid, String uid) {
		String where = "fileid=? and userid=?";
		String table_Name = "f_filelist";
		String[] args = { fid, uid };
		int count = getCheckUpdateTable().delete(context, table_Name, where, args);
		return count;
	}

	// 删除家庭云
	public int deleteFamilyFileInfo(String fid, String uid, String spaceId) {
		// Matching on space_id as well means a file listed in several spaces is removed from this
		// one only.
		String where = "fileid=? and userid=? and space_id=?";
		String table_Name = "family_filelist";
		String[] args = { fid, uid, spaceId };
		int count = getCheckUpdateTable().delete(context, table_Name, where, args);
		return count;
	}

	// 删除家相册
	public int deleteFamilyPhtotInfo(String fid, String uid, String spaceId) {
		String where = "fileid=? and userid=? and space_id=?";
		String table_Name = "family_Photolist";
		String[] args = { fid, uid, spaceId };
		int count = getCheckUpdateTable().delete(context, table_Name, where, args);
		return count;
	}

	public String query(String f_fid, String uid) {
		String table_Name = "f_filelist";
		String content = getCheckUpdateTable().query(f_fid, uid, table_Name, context);
		return content;
	}

	public String queryCatege(String f_fid, String uid, String catege) {
		String table_Name = "catege_filelist";
		String content = getCheckUpdateTable().querycatege(f_fid, uid, table_Name, context, catege);
		return content;
	}

	public String queryFamily(String f_fid, String uid, String spaceId) {
		// Starts as an empty string, which is what callers get if the lookup throws, since the
		// exception is swallowed. queryFamilyPhoto runs the same lookup on family_Photolist
		// without this guard and lets exceptions through.
		String content = "";
		String table_Name = "family_filelist";
		try {

			content = getCheckUpdateTable().queryFamily(f_fid, uid, table_Name, context, spaceId);
		} catch (Exception e) {
		}
		return content;
	}
	
	public String queryFamilyPhoto(String f_fid,String uid,String spaceId){
		String table_Name="family_Photolist";
		String content=getCheckUpdateTable().queryFamily(f_fid, uid, table_Name, context, spaceId);
		return content;
		
	}

	public void delete(Context context, String Table_Name, String f_time) {
		// The database is opened through DataBase before the raw statement runs, using the context
		// argument rather than the stored one.
		DataBase.getInstance().openDatabase(context, 1);
		// Table_Name and f_time are spliced into the SQL text unquoted. With table f_filelist and
		// f_time 1500 the statement is "delete from f_filelist where fileid != 1 and f_time
		// <=1500". A row whose fileid is 1 is never removed by this call.
		String sql = "delete from " + Table_Name + " where fileid != 1 and f_time <=" + f_time;
		getCheckUpdateTable().delete(context, sql);
	}
	
	public int deleteCreatShare(String fid,String uid){
		// Share rows are deleted by file id and user id only. The created and received tables are
		// handled by twin methods that differ just in table name.
		String where = "fileid=? and userid=?";
		String table_Name = "creatshare_info";
		String[] args = { fid, uid };
		int count = getCheckUpdateTable().delete(context, table_Name, where, args);
		return count;
	}
	
	public int deleteReciveShare(String fid,String uid){
		String where = "fileid=? and userid=?";
		String table_Name = "reciveshare_info";
		String[] args = { fid, uid };
		int count = getCheckUpdateTable().delete(context, table_Name, where, args);
		
		return count;
	}
	
	public String queryCreatshare(String f_fid,String uid){
		String table_Name="creatshare_info";
		String content=getCheckUpdateTable().query(f_fid, uid, table_Name, context);
		return content;
	}
	
	public String queryResiveshare(String f_fid,String uid){
		String table_Name="reciveshare_info";
		String content=getCheckUpdateTable().query(f_fid, uid, table_Name, context);
		return content;
	}
	
	public long insertCreateShare(String fileid, String f_time, String file_josn, String f_fid, String uid){
		// The two share tables have identical columns and both carry f_fid, as f_filelist does, so
		// only the table name tells created shares from received ones.
		ContentValues values = new ContentValues();
		values.put("fileid", fileid);
		values.put("f_fid", f_fid);
		values.put("f_time", f_time);
		values.put("filejson", file_josn);
		values.put("userid", uid);
		String table_Name = "creatshare_info";
		long count = getCheckUpdateTable().insert(context, table_Name, values);
		return count;
	}
	
	public long insertResiveShare(String fileid, String f_time, String file_josn, String f_fid, String uid){
		// Writes the same five columns as insertCreateShare, into reciveshare_info.
		ContentValues values = new ContentValues();
		values.put("fileid", fileid);
		values.put("f_fid", f_fid);
		values.put("f_time", f_time);
		values.put("filejson", file_josn);
		values.put("userid", uid);
		String table_Name = "reciveshare_info";
		long count = getCheckUpdateTable().insert(context, table_Name, values);
		return count;
	}

}
