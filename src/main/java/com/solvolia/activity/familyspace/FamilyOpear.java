/*
 * Fetches family-space data through a JaltaDor client: the list of spaces, the photo timeline, the
 * photos under one timeline entry, and whether a mailbox is bound. The three list methods share
 * one pattern: non-empty JSON is parsed with Gson, a parse failure posts -1 and returns early, an
 * empty reply posts 0, and a thrown exception posts 1. The handler shows each number as a toast,
 * and numbers it does not list, such as -1, get a generic failure text. fileInfo is created but
 * nothing here reads or writes it.
 */
package com.solvolia.activity.familyspace;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.solvolia.entity.FamilyFileBean;
import com.solvolia.entity.FamilyFileListBean;
import com.solvolia.entity.FileBean;
import com.solvolia.entity.PhotoListBean;
import com.solvolia.entity.TimeLineBean;
import com.solvolia.entity.TimeLineListBean;
import com.solvolia.sqliteHelper.FileInfo;
import com.solvolia.util.JsonUtil;
import com.solvolia.util.ShowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jaltaDor.com.nds.JaltaDor;

public class FamilyOpear {

	private Context context;
	private FileInfo fileInfo;

	/**
	 * Same table as the file-operation handler, except that 11 always uses the file wording, 13
	 * means the target equals the source folder, and default shows a failure toast instead of
	 * nothing.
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
				ShowDialog.showMessageInToast(context, "当前文件名已经存在", true);
				break;
			case 12:
                ShowDialog.showMessageInToast(context, "失败-目标文件夹不能是共享文件夹", true);
                break;
			case 13:
				ShowDialog.showMessageInToast(context, "失败-目标文件夹为原文件夹", true);
				break;
			default:
				ShowDialog.showMessageInToast(context, "操作失败", true);
				break;
			}
		}
	};

	public FamilyOpear(Context context) {
		this.context = context;
		fileInfo = new FileInfo(context);
	}

	/**
	 * 获取空间列表
	 */
	public List<FamilyFileBean> getFamilyInfo(String uid, String token, String space) {
		// Starts as null, not empty, so callers get null on an empty reply, a parse failure or a
		// thrown exception; only a parsed reply gives a list.
		List<FamilyFileBean> fmfileList = null;
		JaltaDor jaltaDor = new JaltaDor();
		try {
			String content = jaltaDor.getFamliyList(uid, token, space);
			if (!"".equals(content) && content != null) {
				Gson gson = new Gson();
				FamilyFileListBean filebean;
				try {
					filebean = gson.fromJson(content, FamilyFileListBean.class);
				} catch (Exception e) {
					filebean = new FamilyFileListBean();
					e.printStackTrace();
					// -1 has no case of its own, so the handler's default failure toast shows.
					handler.sendEmptyMessage(-1);
					return fmfileList;
				}
				if (filebean != null) {
					fmfileList = filebean.getSpaces();
				} else {
					fmfileList = new ArrayList<FamilyFileBean>();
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
		return fmfileList;
	}

	/**
	 * 获取时间轴
	 */
	public List<TimeLineBean> getFamilyPhoto(String uid, String token, String space) {
		// Unlike getFamilyInfo this starts empty, so every failure path returns an empty list
		// rather than null.
		List<TimeLineBean> fileList = new ArrayList<TimeLineBean>();
		JaltaDor jaltaDor = new JaltaDor();
		try {
			String content = jaltaDor.getFamliyPhotoList(uid, token, space);
			if (!"".equals(content) && content != null) {
				Gson gson = new Gson();
				TimeLineListBean filebean;
				try {
					filebean = gson.fromJson(content, TimeLineListBean.class);
				} catch (Exception e) {
					filebean = new TimeLineListBean();
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
					return fileList;
				}
				if (filebean != null) {
					fileList = filebean.getData();
				} else {
					fileList = new ArrayList<TimeLineBean>();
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
		return fileList;
	}

	/**
	 * 获取时间轴下照片
	 */
	public List<FileBean> getFamilyPhotos(String uid, String token, String space, String express) {
		List<FileBean> fileList = new ArrayList<FileBean>();
		JaltaDor jaltaDor = new JaltaDor();
		try {
			// express is passed to the client unchanged; the failure paths match getFamilyPhoto.
			String content = jaltaDor.getFamliyPhotosList(uid, token, space, express);
			if (!"".equals(content) && content != null) {
				Gson gson = new Gson();
				PhotoListBean filebean;
				try {
					filebean = gson.fromJson(content, PhotoListBean.class);
				} catch (Exception e) {
					filebean = new PhotoListBean();
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
					return fileList;
				}
				if (filebean != null) {
					fileList = filebean.getData();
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
		return fileList;
	}

	/**
	 * 判断邮箱是否已经绑定
	 */
	public boolean isMailbind(String uid, String token) {
		// There is no try here: an exception from the client or JsonUtil reaches the caller, and
		// no path posts a toast. Returns true only when code is "0" and username is present and
		// not an empty string.
		boolean bound = false;
		JaltaDor jaltaDor = new JaltaDor();
		String content = jaltaDor.getMailbind(uid, token);
		if (content != null && !"".equals(content)) {
			Map<String, Object> resMap = JsonUtil.getMap(content);
			if (resMap != null) {
				// String.valueOf turns a missing code into "null", which fails the "0" test
				// instead of throwing.
				String ecode = String.valueOf(resMap.get("code"));
				if ("0".equals(ecode)) {
					if (resMap.get("username") != null && !"".equals(resMap.get("username")))
						bound = true;
				}
			}
			System.gc();
		}
		return bound;
	}

}
