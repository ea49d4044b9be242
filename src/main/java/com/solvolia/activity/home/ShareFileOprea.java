/*
 * Carries out delete, rename, move and list operations on shared files through the native JaltaDor
 * client, and reports each outcome as a toast. Each operation sends a request, reads the JSON
 * "code" field, posts a message number to the handler, and returns whether the operation counts as
 * done. The state field chooses created shares ("O") or received shares ("M"). It also picks which
 * FileInfo cache table open writes to and openlocal reads from. The handler is built when the
 * object is constructed, so it is bound to the Looper of the constructing thread, and that thread
 * must have one.
 */
package com.solvolia.activity.home;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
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

/**
 * 共享文件操作的工具类
 */
public class ShareFileOprea implements FileOpreaInterface {
	Context context;
	private int state; // 状态 1 ：以创建 2：收的共享
	private FileInfo fileInfo;
	/**
	 * Read by handler case 11 to word the duplicate-name toast. It must be set before rename can
	 * get code 2, or mime.equals throws.
	 */
	private String mime;

	public String getMime() {
		return mime;
	}

	public void setMime(String mime) {
		this.mime = mime;
	}

	public ShareFileOprea(Context context, int state) {
		this.context = context;
		this.state = state;
		fileInfo = new FileInfo(context);
	}

	@Override
	public boolean rm(String token, String uid, String[] f_ids,
			String f_fids, Context context) {
		try {
			JaltaDor ndkSdk = new JaltaDor();
			// 返回结果
			boolean b = true;
			// 执行删除操作
			String content = ndkSdk.sharerm(token, uid, f_ids);
			// An empty or null reply shows "连接服务器失败" and returns false.
			if (!("".equals(content)) && content != null) {
				Map resMap = new HashMap();
				resMap = JsonUtil.getMap(content);
				if (resMap == null) {
					Message ms = new Message();
					ms.what = 1;
					handler.sendMessage(ms);
					b = false;
				} else {
					// A reply without a "code" key throws here. The catch then shows the network
					// toast and returns false.
					String ecode = resMap.get("code").toString();
					// Server codes are translated into handler messages: 2→18, 3→3, 5→5, 4→4,
					// 8→12, 0→8 and 9→9.
					if (ecode.equals("2")) {
						Message ms = new Message();
						ms.what = 18;
						handler.sendMessage(ms);
						b = false;
					} else if (ecode.equals("3")) {
						Message ms = new Message();
						ms.what = 3;
						handler.sendMessage(ms);
						b = false;
					} else if (ecode.equals("5")) {
						Message ms = new Message();
						ms.what = 5;
						handler.sendMessage(ms);
						b = false;
					} else if (ecode.equals("4")) {
						Message ms = new Message();
						ms.what = 4;
						handler.sendMessage(ms);
						b = false;
					}else if (ecode.equals("8")) {
						Message ms = new Message();
						ms.what = 12;
						handler.sendMessage(ms);
						b = false;
					} else if (ecode.equals("0")) {
						// On success, the locally cached copy is removed from external storage.
						// For example, uid "42" and f_fids "abc" give <ext>/nds/temp/42/abc.
						// File.delete does not remove a directory that still has contents.
						String dirName = Environment
								.getExternalStorageDirectory()
								+ "/nds"
								+ "/temp"
								+ "/"
								+ uid
								+ "/"
								+ f_fids;
						File f = new File(dirName);
						if (f.exists()) {// 如果存在则删除
							f.delete();
						}
						Message ms = new Message();
						ms.what = 8;
						handler.sendMessage(ms);
						b = true;
					} else if (ecode.equals("9")) {
						Message ms = new Message();
						ms.what = 9;
						handler.sendMessage(ms);
						b = true;
					} else {
						// Any code not listed counts as success, with no toast.
						b = true;
					}
				}

			} else {
				Message ms = new Message();
				ms.what = 0;
				handler.sendMessage(ms);
				b = false;
			}
			return b;

		} catch (Exception e) {
			e.printStackTrace();
			Message ms = new Message();
			ms.what = 1;
			handler.sendMessage(ms);
		}
		return false;
	}

	@Override
	public boolean rename(String token, String uid, String f_name, String f_id,
			Context context) {
		try {
			JaltaDor ndkSdk = new JaltaDor();
			// 执行重命名操作
			boolean b = false;
			// b starts false, so only code 0 or a code not listed returns true.
			String content = ndkSdk.sharerename(token, uid, f_name, f_id);
			if (!("".equals(content)) && content != null) {
				Map resMap = new HashMap();
				resMap = JsonUtil.getMap(content);
				if (resMap == null) {
					Message ms = new Message();
					ms.what = 1;
					handler.sendMessage(ms);
				} else {
					String ecode = resMap.get("code").toString();
					// Code 2 means the name already exists. Handler case 11 uses mime to choose
					// between the folder and file wording.
					if (ecode.equals("2")) {
						Message ms = new Message();
						ms.what = 11;
						handler.sendMessage(ms);
					} else if (ecode.equals("3")) {
						Message ms = new Message();
						ms.what = 3;
						handler.sendMessage(ms);
					} else if (ecode.equals("5")) {
						Message ms = new Message();
						ms.what = 5;
						handler.sendMessage(ms);
					} else if (ecode.equals("6")) {
						Message ms = new Message();
						ms.what = 15;
						handler.sendMessage(ms);
					} else if (ecode.equals("7")) {
						Message ms = new Message();
						ms.what = 7;
						handler.sendMessage(ms);
					} else if (ecode.equals("0")) {
						Message ms = new Message();
						ms.what = 10;
						handler.sendMessage(ms);
						b = true;
					} else {
						b = true;
					}
				}

			} else {
				Message ms = new Message();
				ms.what = 0;
				handler.sendMessage(ms);
			}
			return b;

		} catch (Exception e) {
			e.printStackTrace();
			Message ms = new Message();
			ms.what = 1;
			handler.sendMessage(ms);
		}
		return false;
	}

	/**
	 * Moves shared files into f_pid. Code 1 shows the move-failed toast and returns false.
	 */
	@Override
	/**
	 * 剪切
	 */
	public boolean cutpase(String token, String uid, String f_pid,
			String[] f_ids, Context context, String spaceid) {
		try {
			JaltaDor ndkSdk = new JaltaDor();
			// 返回字符串，剪切操作
			String content = ndkSdk.sharecutpaste(token, uid, f_pid, f_ids,
					spaceid);
			boolean succeeded = true;
			if (!("".equals(content)) && content != null) {
				Map resMap = new HashMap();
				resMap = JsonUtil.getMap(content);
				if (resMap == null) {
					Message ms = new Message();
					ms.what = 1;
					handler.sendMessage(ms);
					succeeded = false;
				} else {
					Object o = resMap.get("code");
					// A reply without a "code" key throws here. The catch shows the network toast
					// and returns false.
					String ecode = o.toString();
					// Server codes map to handler messages as 5→5, 2→2, 3→3, 7→7, 8→12, 9→13,
					// 10→14 and 0→8. Any code not listed returns true silently.
					if (ecode.equals("5")) {
						Message ms = new Message();
						ms.what = 5;
						handler.sendMessage(ms);
						succeeded = false;
					} else if (ecode.equals("2")) {
						Message ms = new Message();
						ms.what = 2;
						handler.sendMessage(ms);
						succeeded = false;

					} else if (ecode.equals("3")) {
						Message ms = new Message();
						ms.what = 3;
						handler.sendMessage(ms);
						succeeded = false;
					} else if (ecode.equals("7")) {
						Message ms = new Message();
						ms.what = 7;
						handler.sendMessage(ms);
						succeeded = false;
					} else if (ecode.equals("8")) {
						Message ms = new Message();
						ms.what = 12;
						handler.sendMessage(ms);
						succeeded = false;
					} else if (ecode.equals("9")) {
						Message ms = new Message();
						ms.what = 13;
						handler.sendMessage(ms);
						succeeded = false;
					} else if (ecode.equals("10")) {
						Message ms = new Message();
						ms.what = 14;
						handler.sendMessage(ms);
						succeeded = false;
					} else if (ecode.equals("0")) {
						Message ms = new Message();
						ms.what = 8;
						handler.sendMessage(ms);
						succeeded = true;
					} else if (ecode.equals("1")) {
						Message ms = new Message();
						ms.what = 17;
						handler.sendMessage(ms);
						succeeded = false;
					} else {
						succeeded = true;
					}
				}

			} else {
				Message ms = new Message();
				ms.what = 0;
				handler.sendMessage(ms);
				succeeded = false;
			}

			return succeeded;

		} catch (Exception e) {
			e.printStackTrace();
			Message ms = new Message();
			ms.what = 1;
			handler.sendMessage(ms);
		}
		return false;
	}

	@Override
	/**
	 * 复制
	 */
	public boolean copypase(String token, String uid, String f_pid,
			String[] f_ids, Context context, String spaceid, String tospaceid) {

		return false;
	}

	@Override
	/**
	 * 打开文件夹  文件区分（访问的共享，创建的共享）
	 * @param f_fid 当前目录
	 */
	public List<FileBean> open(String f_id, String cursor, String offset,
			String uid, String token, Context context, String space,
			String iszone, String f_fid) {
		List<FileBean> fileList = new ArrayList<FileBean>();
		try {
			JaltaDor ndkSdk = new JaltaDor();
			// 返回结果
			String type = "";
			// State 1 lists the user's own shares with type "O". Any other value lists received
			// shares with type "M".
			if (1 == state) {
				type = "O"; // 创建的共享
			} else {
				type = "M"; // 收取的共享
			}
			String content = ndkSdk.openShare(token, uid, f_id, cursor,
					offset, type);
			if ("".equals(content) || content == null) {
				Message ms = new Message();
				ms.what = 0;
				handler.sendMessage(ms);
				return new ArrayList<FileBean>();
			} else {
				Gson gson = new Gson();
				FileListBean filebean;
				// If parsing fails, an empty FileListBean is used instead, so a bad reply gives an
				// empty listing rather than an error.
				try {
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
				//执行文件的存储 
				if(1 == state){
				    fileInfo.deleteCreatShare(f_id, uid);
				    fileInfo.insertCreateShare(f_id,DataUtil.getFileName(), content, f_fid, uid);
				}else{
					fileInfo.deleteReciveShare(f_id, uid);
					fileInfo.insertResiveShare(f_id,DataUtil.getFileName(), content, f_fid, uid);
				}
				
			}

		} catch (Exception e) {
			// fileList is assigned before the cache write, so if the write fails, the parsed list
			// is still returned along with a network toast.
			e.printStackTrace();
			Message ms = new Message();
			ms.what = 1;
			handler.sendMessage(ms);
		}
		return fileList;
	}

	/**
	 * 打开文件夹, as rows of the server's own fields (isAutoShare included), for the screens
	 * written against map rows. Null when the server gives nothing.
	 */
	public List<Map<String, Object>> open(String f_id, String cursor,
			String offset, String uid, String token, Context context) {
		// Nothing here is caught. A reply that is not valid JSON, or that has no "files" key,
		// throws to the caller instead of showing a toast.
		String content = new JaltaDor().openShare(token, uid, f_id, cursor,
				offset, 1 == state ? "O" : "M");
		if ("".equals(content) || content == null) {
			return null;
		}
		Map resMap = JsonUtil.getMap(content);
		return JsonUtil.getList(resMap.get("files").toString());
	}

	/**
	 * Builds the listing only from the reply that open cached for this f_id and uid, with no
	 * network request. An empty cache gives an empty list and no toast.
	 */
	public List<FileBean> openlocal(String f_id, String uid) {
		List<FileBean> fileList = new ArrayList<FileBean>();
		try {
			JaltaDor ndkSdk = new JaltaDor();
			// 返回结果
			String content = "";
		     //查询本地缓存文件数据执行展示
				if(state==1){
					content=fileInfo.queryCreatshare(f_id, uid);
				}else{
					content=fileInfo.queryResiveshare(f_id, uid);
				}
			
			if ("".equals(content) || content == null) {
				return new ArrayList<FileBean>();
			} else {
				Gson gson = new Gson();
				FileListBean filebean;
				try {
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
			}

		} catch (Exception e) {
			e.printStackTrace();
			Message ms = new Message();
			ms.what = 1;
			handler.sendMessage(ms);
		}
		return fileList;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Runs on the Looper of the thread that constructed this object. Message numbers 1 and 7 show
	 * the same network toast, and 8 and 10 both show success.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				ShowDialog.showMessageInToast(
						context,"连接服务器失败", true);
				break;
			case 1:
				ShowDialog.showMessageInToast(
						context, "网络异常", true);
				break;
			case 2:
				ShowDialog.showMessageInToast(
						context, "失败-所选文件id不存在", true);
				break;
			case 3:
				ShowDialog.showMessageInToast(
						context, "失败-没有操作权限", true);
				break;
			case 4:
				ShowDialog.showMessageInToast(
						context, "失败-目标不是文件夹", true);
				break;
			case 5:
				ShowDialog.showMessageInToast(
						context, "失败-根目录不能操作", true);
				break;
			case 6:
				ShowDialog.showMessageInToast(
						context, "失败-不能剪切到当前目录", true);
				break;
			case 7:
				ShowDialog.showMessageInToast(
						context, "网络异常", true);
				break;
			case 8:
				ShowDialog.showMessageInToast(
						context, "操作成功", true);
				break;
			case 9:
				ShowDialog.showMessageInToast(
						context, "失败-不能删除其他人的目录", true);
				break;
			case 10:
				ShowDialog.showMessageInToast(
						context, "操作成功", true);
				break;
			case 11:
				// Assumes setMime was called. "directory" selects the folder wording; any other
				// mime selects the file wording.
				if (mime.equals("directory")) {
					ShowDialog.showMessageInToast(
							context, "当前文件夹名已经存在", true);
				} else {
					ShowDialog.showMessageInToast(
							context, "当前文件名已经存在", true);
				}
				break;
			case 12:
				ShowDialog.showMessageInToast(
						context, "失败-所选文件不是自己的或没有共享关系", true);
				break;
			case 13:
				ShowDialog.showMessageInToast(
						context, "失败-所选文件夹或子文件夹不能包含目标文件夹", true);
				break;
			case 14:
				ShowDialog.showMessageInToast(
						context, "失败-目标文件夹超出共享范围", true);
				break;
			case 15:
				ShowDialog.showMessageInToast(
						context, "您无权重命名他人文件", true);
				break;
			case 16:
				ShowDialog.showMessageInToast(
						context, "失败-目标文件夹为原文件夹", true);
				break;
			case 17:
				ShowDialog.showMessageInToast(
						context, "失败-移动失败", true);
				break;
			case 18:
				ShowDialog.showMessageInToast(
						context, "您无权删除他人文件", true);
				break;
			}
		}
	};

}
