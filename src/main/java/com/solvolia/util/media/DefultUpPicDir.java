/*
 * Finds or creates the cloud folder used for phone uploads and returns its id. getDefultUpPicDir
 * uses checkPhoneDir to look for a folder named "手机照片" in the listing of id "1", and creates it
 * with mkdir when it is absent. checkUpDir then looks inside that folder for a child named from
 * the phone_dir string plus Build.MODEL, and creates one through creatPhoneDir when none matches.
 * open is the shared listing call: it returns the "files" list only when "code" is "0", and an
 * empty list otherwise. checkDir validates a stored folder id and saves a rebuilt default folder
 * through CheckUpdateTable.updatePicDir.
 */
package com.solvolia.util.media;

import android.content.Context;
import android.os.Build;

import com.solvolia.activity.R;
import com.solvolia.sqliteHelper.CheckUpdateTable;
import com.solvolia.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jaltaDor.com.nds.JaltaDor;

/**
 * 获取默认上传目录
 *
 */
public class DefultUpPicDir {
	
	public static String getDefultUpPicDir(Context content,String uid,String token,String space){
		JaltaDor sdk=new JaltaDor();
			
			// checkPhoneDir returns "" when no folder matches, so the empty check is what triggers
			// creation.
			String photoId=DefultUpPicDir.checkPhoneDir(content,uid,token,space);
			if(photoId==null||"".equals(photoId)){
			 String mkjson=sdk.mkdir(token,String.valueOf(uid), "手机照片", String.valueOf(1),space);
			 String mkcode="";
			 if(!"".equals(mkjson)&&mkjson!=null){
				 Map resMap=JsonUtil.getMap(mkjson);
					if(resMap!=null){
						 mkcode=resMap.get("code").toString();
					}
				 // Only a reply code of "0" yields a new folder id; any other reply leaves photoId
				 // empty.
				 if("0".equals(mkcode)){
					 photoId=resMap.get("f_id").toString();
				 }
			 }
			}
			// Runs whether or not the root folder was found or created, so photoId may still be
			// empty here.
			String uploadid=DefultUpPicDir.checkUpDir(photoId,content ,uid,token,space);
		return uploadid;
	}
	
	public static String checkPhoneDir(Context content,String uid,String token,String space){
		JaltaDor jaltaDor=new JaltaDor();
		String fid="";
		// Lists id "1", passing "-1" for both cursor and offset.
		List<Map<String, Object>> list=open("1", "-1", "-1", uid,token, content,space);
		for(int i=0;i<list.size();i++){
			Map<String, Object> map= list.get(i);
			String dirid=String.valueOf(map.get("f_pid"));
			String dname=String.valueOf(map.get("f_name"));
			// The first entry with an exactly matching name wins.
			if("手机照片".equals(dname)){
				     fid=String.valueOf(map.get("f_id"));
					break;
			}
		}
		
		return fid;
	}
	
	public static List<Map<String, Object>> open(String f_id,String cursor,String offset,String uid,String token,Context context,String space){
		List<Map<String, Object>> fileList =new ArrayList<Map<String,Object>>();
		try {
		JaltaDor jaltaDor1 = new JaltaDor();
		String content = jaltaDor1.open(f_id, cursor, offset, uid, token,space, "1","0");
		// An empty or null reply gives an empty list, so callers can loop over the result without
		// a null check.
		if("".equals(content)||content==null){
			return new ArrayList<Map<String,Object>>();
		}
		Map<String, Object> resMap=JsonUtil.getMap(content);
		if(resMap==null){
			return new ArrayList<Map<String, Object>>();
		}
	    if(resMap.get("code").toString().equals("0")){
	    	fileList=JsonUtil.getList(resMap.get("files").toString());
	    }else{
	    	
	    	fileList=new ArrayList<Map<String,Object>>();
	    }
	    System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return  fileList;
		
	}
	
	public static String checkUpDir(String pid,Context  content,String uid,String token,String space){
		String uploadid="";
		List<Map<String, Object>> list=DefultUpPicDir.open(pid, "-1", "-1",uid,token ,content,space);
		// A child whose name differs in any character from the phone_dir string plus device model
		// counts as absent.
		String name=content.getResources().getString(R.string.phone_dir)+Build.MODEL;
		String uid1="";
		//存在
		if(list.size()!=0){
				for(int i=0;i<list.size();i++){
					Map<String, Object> map= list.get(i);
					String dirid=String.valueOf(map.get("f_pid"));
					String dname=String.valueOf(map.get("f_name"));
					if(name.equals(dname)){
						uid1=String.valueOf(map.get("f_id"));
						break;
					}
				}
				// An empty uid1 means no child had the name, so a new folder is created under pid.
				if("".equals(uid1)){
					uploadid=creatPhoneDir(pid,content,uid,token,space);
				}else{	
					uploadid=uid1;
				
			}
		}else {
			//不存在
			uploadid=creatPhoneDir(pid,content,uid,token,space);
			
		}
		
		return uploadid;
	}
	
	/**
	 * 创建默认保存目录
	 */
	public static String creatPhoneDir(String fpid,Context content,String uid,String token,String space){
		JaltaDor sdk=new JaltaDor(); 
		String uploadid="";
		String dirjson=sdk.mkdir(token, String.valueOf(uid), content.getResources().getString(R.string.phone_dir)+Build.MODEL, fpid,space);
		if(!"".equals(dirjson)&&dirjson!=null){
			Map dirMap=JsonUtil.getMap(dirjson);
			if(dirMap!=null){
				String jcode=dirMap.get("code").toString();
				if("0".equals(jcode)){
					uploadid=dirMap.get("f_id").toString();
				}
			}
		}
			// Returns "" when the reply is empty, cannot be parsed, or has a code other than "0".
			return uploadid;
	}
	
	
	/**
	 * 验证目录目录id是否有效
	 */
	public static String checkDir(String token,String autoid,Context content,String uid,String space,String pnames,String fname,String isshare){
		String dirId="";
		JaltaDor sdk=new JaltaDor();
		// The reply code decides the outcome: "0" inspects the folder, "2" rebuilds the default
		// folder, and any other code or an empty reply returns "".
		String fileres=sdk.getFileInfo(token,String.valueOf(autoid));
		if(fileres!=null&&!"".equals(fileres)){
			Map fileMap=JsonUtil.getMap(fileres);
			String fcode=fileMap.get("code").toString();
			if("0".equals(fcode)){
				List<Map<String, Object>> fileList=JsonUtil.getList(fileMap.get("files").toString());
				// Only the first entry of files is examined.
				Map map=fileList.get(0);
				String trash=map.get("iszone").toString();
				//删除
				if("0".equals(trash)){
					dirId=getDefultUpPicDir(content,uid,token,space);
					CheckUpdateTable.updatePicDir(content, uid, "/手机照片/"+content.getResources().getString(R.string.phone_dir)+Build.MODEL, dirId, "0",space);
					autoid=dirId;
				//存在
				}else{
					// For isshare "1", only a folder with iszone "2" is kept. If its name differs
					// from fname, the saved path becomes f_pnames with brackets stripped and
					// commas turned into slashes, for example "[a,b]" becomes "a/b". Any other
					// iszone falls back to the default folder.
					if(isshare.equals("1")){
						String istype=map.get("iszone").toString();
						if(istype.equals("2")){
							String f_name=map.get("f_name").toString();
							if(!f_name.equals(fname)){
								//目录名称不同更改目录名称
								String fpnames=map.get("f_pnames").toString().replace("[","").replace("]","").replace(",", "/");
								CheckUpdateTable.updatePicDir(content, uid, fpnames, autoid, "1" ,space);
							}
						}else{
							//重新获取目录
							dirId=getDefultUpPicDir(content,uid,token,space);
							CheckUpdateTable.updatePicDir(content, uid, "/手机照片/"+content.getResources().getString(R.string.phone_dir)+Build.MODEL, dirId, "0",space);
							autoid=dirId;
						}
					}else{
						String f_name=map.get("f_name").toString();
						if(!f_name.equals(fname)){
						    //目录名称不同更改目录名称
							if(map.containsKey("f_pnames")){
							// Unlike the shared branch, this appends the folder's own name:
							// f_pnames "[a,b]" with f_name "c" gives "a/b/c". Without an f_pnames
							// key, nothing is saved.
							String fpnames=map.get("f_pnames").toString().replace("[","").replace("]","").replace(",", "/");
							fpnames=fpnames+"/"+f_name;
							CheckUpdateTable.updatePicDir(content, uid, fpnames, autoid, "0" ,space);
							}
						}
					}
				}		
			}else if("2".equals(fcode)){
				dirId=getDefultUpPicDir(content,uid,token,space);
				CheckUpdateTable.updatePicDir(content, uid, "/手机照片/"+content.getResources().getString(R.string.phone_dir)+Build.MODEL, dirId, "0",space);
				autoid=dirId;
			}else{
				autoid=dirId;
			}
		}else{
			autoid=dirId;
		}
		// Returns the original id if it is still valid, the new default id if the folder was
		// rebuilt, or "" on failure.
		return autoid;
	}
	

}
