/*
 * Wraps family-space file operations against the server through a JaltaDor client and reports each
 * outcome to the user as a toast. Every remote method reads the reply JSON's code field, maps it
 * to a message number posted to the shared handler, and returns a list or a success flag; the
 * handler turns each number into fixed text. open also stores each non-empty listing in the local
 * FileInfo database, so openFamliylocal can rebuild the same listing offline later. The mime field
 * must be set before a rename whose server code is 2, because the handler reads it to choose
 * between the folder and the file wording.
 */
package com.solvolia.activity.familyspace;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.solvolia.activity.home.FileOpreaInterface;
import com.solvolia.entity.FileBean;
import com.solvolia.entity.FileListBean;
import com.solvolia.sqliteHelper.FileInfo;
import com.solvolia.util.DataUtil;
import com.solvolia.util.JsonUtil;
import com.solvolia.util.ShowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jaltaDor.com.nds.JaltaDor;

public class FamilyFileOprea implements FileOpreaInterface {
	
	/**
	 * Kind of item being acted on; only compared against "directory" when a duplicate-name message
	 * arrives.
	 */
	private String mime;
	/**
	 * Single sink for the outcome numbers posted by this class. The numbers are local to this
	 * class, so server codes are translated before posting: server code 11 becomes 13 in rm and 14
	 * in rename. 0 means an empty reply, 1 an exception or an unparsable reply, and 8, 9 and 10
	 * all show the same success text.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				ShowDialog.showMessageInToast(context, "连接服务器失败", true);
				break;
			case 1:
				ShowDialog.showMessageInToast(context, "网络异常", true);
				break;
			case 2:
				ShowDialog.showMessageInToast(context, "失败-所选文件id不存在", true);
				break;
			case 3:
				ShowDialog.showMessageInToast(context, "系统错误：错误码3", true);
				break;
			case 4:
				ShowDialog.showMessageInToast(context, "失败-成员不能删除共享根目录", true);
				break;
			case 5:
				ShowDialog.showMessageInToast(context, "失败-空间根目录不能删除", true);
				break;
			case 6:
				ShowDialog.showMessageInToast(context, "系统错误：错误码6", true);
				break;
			case 7:
				ShowDialog.showMessageInToast(context, "系统错误：错误码7", true);
				break;
			case 8:
				ShowDialog.showMessageInToast(context, "操作成功", true);
				break;
			case 9:
				ShowDialog.showMessageInToast(context, "操作成功", true);
				break;
			case 10:
				ShowDialog.showMessageInToast(context, "操作成功", true);
				break;
			case 11:
				// Reads mime here, so setMime must already have run when a rename reply with
				// server code 2 is handled.
				if (mime.equals("directory")) {
					ShowDialog.showMessageInToast(context, "当前文件夹名已经存在", true);
				} else {
					ShowDialog.showMessageInToast(context, "当前文件名已经存在", true);
				}
				break;
			case 12:
                ShowDialog.showMessageInToast(context, "失败-目标文件夹不能是共享文件夹", true);
                break;
			case 13:
				ShowDialog.showMessageInToast(context, "您无权删除他人文件", true);
				break;
			case 14:
				ShowDialog.showMessageInToast(context, "您无权重命名他人文件", true);
				break;
			// Numbers without a case show no toast.
			default:
				break;
			}
		}
	};
	Context context;
	private FileInfo fileInfo;
	
	
	public FamilyFileOprea(Context context){
		this.context = context;
		// One FileInfo per instance backs both the cache written by open and the reads in queryfid
		// and the two offline methods.
		fileInfo = new FileInfo(context);
	}
	
	public String getMime() {
		return mime;
	}

	public void setMime(String mime) {
		this.mime = mime;
	}
	
	/**
	 * Fetches one page of folder f_id, passing cursor and offset through, and parses it into
	 * FileBean items. The context parameter is not read; toasts use the constructor's context. The
	 * last client argument is fixed at "0", and f_fid is only stored with the cache row. An empty
	 * reply posts 0 and a thrown exception posts 1; in both cases the list returned is empty.
	 */
	@Override
    public List<FileBean> open(String f_id,String cursor,String offset,String uid,String token,Context context, String space, String iszong, String f_fid) {
	    
		List<FileBean> fileList = new ArrayList<FileBean>();
		// Starts as "" so that if the client call throws, the cache block below sees empty content
		// and skips.
		String content = "";
	    JaltaDor jaltaDor = new JaltaDor();
	    try {
	        content = jaltaDor.open(f_id,cursor,offset,uid,token, space, iszong, "0");
	        if (!"".equals(content)&& content != null) {
	            Gson gson = new Gson();
	            FileListBean filebean;
	            try {
	                // A malformed reply falls back to a fresh FileListBean, so fileList becomes
	                // whatever getFiles gives for an unfilled bean.
	                filebean = gson.fromJson(content, FileListBean.class);
	            } catch (Exception e) {
	                filebean = new FileListBean();
	                e.printStackTrace();
	            }
	            if (filebean != null) {
	                fileList = filebean.getFiles();
	            } else {
	                fileList = new ArrayList<FileBean>();
	            }
	        } else {
	            Message ms = new Message();
	            ms.what = 0;
	            handler.sendMessage(ms);
	        }
	        System.gc();
	    } catch (Exception e) {
	        e.printStackTrace();
	        Message ms = new Message();
	        ms.what = 1;
	        handler.sendMessage(ms);
	    }
	    
	    // cache the listing for offline viewing
	    if (content != null && !"".equals(content)) {
	    // The cache check tests the raw content, not the parse result, so a reply that failed to
	    // parse above is still cached.
	    fileInfo.deleteFamilyFileInfo(f_id, uid, space);
	    // The delete-then-insert keeps one cache row per f_id, uid and space. The pair runs only
	    // when the server returned content, so an earlier cached listing is kept otherwise.
	    fileInfo.insertFamliyFileInfo(f_id, DataUtil.getFileName(), content, f_fid, uid, space);
	    }
	    return fileList;
    }

	/**
	 * Chooses the cache table from state: 0 gives f_filelist, 1 gives creatshare_info, 2 gives
	 * reciveshare_info. Any other state passes an empty table name to FileInfo.queryfid.
	 */
	public String queryfid(String fid,int state,String uid){
		 String table_Name = "";
	        if(state == 0){
	         	   table_Name = "f_filelist";
	        }else if(state == 1){
	         	   table_Name = "creatshare_info";
	        }else if(state == 2){
	         	   table_Name = "reciveshare_info";
	        }
		 return fileInfo.queryfid(fid,table_Name,uid);
	 }
	
	/**
	 * 离线查看
	 */
	
	public List<FileBean> openFamliylocal(String f_id,String uid,String spaceId){
		List<FileBean> fileList;
		
		try {
			String json = fileInfo.queryFamily(f_id,uid,spaceId);
			Gson gson = new Gson();
			FileListBean filebean;
			try {
			    // If the cache lookup yields null, Gson returns a null bean and the else branch
			    // below gives an empty list.
			    filebean = gson.fromJson(json, FileListBean.class);
			} catch (Exception e) {
			    filebean = new FileListBean();
			    e.printStackTrace();
			}
			if (filebean != null) {
			    fileList = filebean.getFiles();
			} else {
			    fileList =  new ArrayList<FileBean>();
			}
		}catch (Exception e) {
	        e.printStackTrace();
	        Message ms = new Message();
	        ms.what = 1;
	        handler.sendMessage(ms);
	        fileList =  new ArrayList<FileBean>();
	    }
		return fileList;
	}
	
	
	/**
	 * Reads cached photo JSON shaped as an envelope with code and data. Only code "0" yields the
	 * data list; another code, an empty or null cache entry, or an unparsable map each give an
	 * empty list. A missing code or data key throws inside the try, which posts 1 and returns the
	 * list built so far.
	 */
	public List<Map<String, Object>> openFamliyPhotolocal(String f_id,String uid,String spaceId){
		List<Map<String, Object>> fileList = new ArrayList<Map<String,Object>>();
		try {
			JaltaDor jaltaDor = new JaltaDor();
			String content = fileInfo.queryFamilyPhoto(f_id,uid,spaceId);
	        // The equals test is first and is false for null, so a null content then fails the
	        // second test and returns an empty list without throwing.
	        if (!"".equals(content)&& content != null) {
	            Map<String, Object> resMap = JsonUtil.getMap(content);
	            if(resMap != null){
	                String ecode = resMap.get("code").toString();
	                if(ecode.toString().equals("0")){
	                	fileList = JsonUtil.getList(resMap.get("data").toString());
	            } else {
	                fileList = new ArrayList<Map<String, Object>>();
	            }
	            } else {
	                return new ArrayList<Map<String, Object>>();
	            }
	        }else {
	            return new ArrayList<Map<String, Object>>();
	        }
		}catch (Exception e) {
	        e.printStackTrace();
	        Message ms = new Message();
	        ms.what = 1;
	        handler.sendMessage(ms);
	    }
		return fileList;
	}

	/**
	 * Deletes f_ids on the server. Every recognised error code posts its message and returns
	 * false. Code 0 also deletes the local temp copy and posts 9. A code outside the listed ones
	 * posts nothing and returns the initial true.
	 */
	@Override
	public boolean rm(String token, String uid, String[] f_ids,String name,Context context) {
        boolean exist = true;
        try {
            JaltaDor jaltaDor = new JaltaDor();
            String content = jaltaDor.rm(token, uid, f_ids);
            if (!"".equals(content) && content != null) {
                Map<String, Object> resMap = new HashMap<String, Object>();
                resMap = JsonUtil.getMap(content);
                if (resMap == null) {
                    Message ms = new Message();
                    ms.what = 1;
                    handler.sendMessage(ms);
                    exist = false;
                } else {
                    Object o = resMap.get("code");
                    // A reply without a code key makes o null, so this line throws and the catch
                    // posts 1 and returns false.
                    String ecode = o.toString();
                    
                    if(ecode.equals("2")){
                    	Message ms = new Message();
                    	ms.what = 2;
                    	handler.sendMessage(ms);
                    	exist = false;
                    }else if(ecode.equals("5")){
                    	Message ms = new Message();
                    	ms.what = 5;
                    	handler.sendMessage(ms);
                    	exist = false;
                    }else if(ecode.equals("4")){
                    	Message ms = new Message();
                    	ms.what = 4;
                    	handler.sendMessage(ms);
                    	exist = false;
                    }else if(ecode.equals("6")){
            			Message ms = new Message();
            			ms.what = 6;
            			handler.sendMessage(ms);
            			exist = false;
            		}else if(ecode.equals("11")){
                    	Message ms = new Message();
                    	// Server code 11 maps to handler number 13, the
                    	// no-right-to-delete-others'-files text.
                    	ms.what = 13;
                    	handler.sendMessage(ms);
                    	exist = false;
                    }else if(ecode.equals("0")){
                    	// For example, uid "u1" and name "a.jpg" give <external
                    	// storage>/nds/temp/u1/a.jpg; when no such file exists the delete is
                    	// skipped.
                    	String dirName = Environment.getExternalStorageDirectory() + "/nds/temp/" + uid + "/" + name;
						File f = new File(dirName);
						if (f.exists())
							f.delete();
                    	Message ms = new Message();
                    	ms.what = 9;
                    	handler.sendMessage(ms);
                    	exist = true;
                    }
                }
            } else {
                Message ms = new Message();
                ms.what = 0;
                handler.sendMessage(ms);
                exist = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Message ms = new Message();
            ms.what = 1;
            handler.sendMessage(ms);
            exist = false;
        }
        return exist;
    }

	/**
	 * Renames f_id to f_name. Server code 2 means the name is taken and becomes message 11, whose
	 * wording depends on mime; code 11 becomes 14. Unlike rm, any unlisted code sets true without
	 * a toast.
	 */
	@Override
	public boolean rename(String token,String uid, String f_name,String f_id,Context context) {
		boolean flag = false;
		try {
            JaltaDor jaltaDor = new JaltaDor();
            String content = jaltaDor.rename(token,uid,f_name,f_id);
            if (!"".equals(content) && content != null) {
                Map<String, Object> resMap = new HashMap<String, Object>();
                resMap = JsonUtil.getMap(content);
                if (resMap == null) {
                    Message ms = new Message();
                    ms.what = 1;
                    handler.sendMessage(ms);
                    flag = false;
                } else {
                    Object o = resMap.get("code");
                    // A reply without a code key throws here and ends in the catch with message 1
                    // and false.
                    String ecode = o.toString();
                    
                    if(ecode.equals("2")){
                    	Message ms = new Message();
                    	ms.what = 11;
                    	handler.sendMessage(ms);
                    	flag = false;
                    }else if(ecode.equals("3")){
                    	Message ms = new Message();
                    	ms.what = 3;
                    	handler.sendMessage(ms);
                    	flag = false;
                    }else if(ecode.equals("5")){
                    	Message ms = new Message();
                    	ms.what = 5;
                    	handler.sendMessage(ms);
                    	flag = false;
                    }else if(ecode.equals("6")){
            			Message ms = new Message();
            			ms.what = 6;
            			handler.sendMessage(ms);
            			flag = false;
            		} else if(ecode.equals("7")){
                    	Message ms = new Message();
                    	ms.what = 7;
                    	handler.sendMessage(ms);
                    	flag = false;
                    }else if(ecode.equals("11")){
                    	Message ms = new Message();
                    	ms.what = 14;
                    	handler.sendMessage(ms);
                    	flag = false;
                    }else if(ecode.equals("0")){
                    	Message ms = new Message();
                    	ms.what = 10;
                    	handler.sendMessage(ms);
                    	flag = true;
                    }else{
                    	flag = true;
                    }
                }
            } else {
                Message ms = new Message();
                ms.what = 0;
                handler.sendMessage(ms);
                flag = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Message ms = new Message();
            ms.what = 1;
            handler.sendMessage(ms);
            flag =  false;
        }
		return flag;
	}

	/**
	 * Moves f_ids into folder f_pid inside one space; space is passed as both source and target to
	 * the client. Code 0 posts 8 and returns true. Codes 2, 3, 5 and 12 post their own numbers and
	 * return false. Any other code posts nothing and keeps the initial true.
	 */
	@Override
	public boolean cutpase(String token, String uid, String f_pid,
			String[] f_ids,Context context, String space) {
		boolean flag = true;
		 try {
	            JaltaDor jaltaDor = new JaltaDor();
	            String content = jaltaDor.cutpaste(token, uid, f_pid, f_ids, space, space);
	            if (!"".equals(content) && content != null) {
	                Map<String, Object> resMap = new HashMap<String, Object>();
	                resMap = JsonUtil.getMap(content);
	                if (resMap == null) {
	                    Message ms = new Message();
	                    ms.what = 1;
	                    handler.sendMessage(ms);
	                    flag =  false;
	                } else {
	                    Object o = resMap.get("code");
	                    String ecode = o.toString();
	                    if(ecode.equals("5")){
                        	Message ms = new Message();
                        	ms.what = 5;
                        	handler.sendMessage(ms);
                        	flag = false;
	                    }else if(ecode.equals("2")){
	                    	Message ms = new Message();
	                    	ms.what = 2;
	                    	handler.sendMessage(ms);
	                    	flag = false;
	                	}else if(ecode.equals("3")){
                        	Message ms = new Message();
                        	ms.what = 3;
                        	handler.sendMessage(ms);
                        	flag = false;
	                	}else if(ecode.equals("0")){
	                		Message ms = new Message();
	                		ms.what = 8;
	                		handler.sendMessage(ms);
	                		flag = true;
	                	}else if(ecode.equals("12")){
	                		Message ms = new Message();
	                		ms.what = 12;
	                		handler.sendMessage(ms);
	                		flag = false;
	                	}
	                }
	            } else {
	                Message ms = new Message();
	                ms.what = 0;
	                handler.sendMessage(ms);
	                flag =  false;
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	            Message ms = new Message();
	            ms.what = 1;
	            handler.sendMessage(ms);
	            flag =  false;
	        }
		return flag;
	}

	/**
	 * Returns false without any request and posts no toast.
	 */
	@Override
	public boolean copypase(String token, String uid, String f_pid,
			String[] f_ids,Context context, String spaceid, String tospaceid) {
		return false;
	}

	
}
