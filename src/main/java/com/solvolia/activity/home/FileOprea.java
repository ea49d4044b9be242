/*
 * Lists folders and runs delete, rename, move and copy through JaltaDor, and tells the user the
 * outcome of each as a toast. Each remote method follows the same path. It calls JaltaDor and
 * treats a null or empty reply as a failed connection. Otherwise it parses the JSON reply and
 * turns its code field into a message number, which it posts to the shared handler; the handler's
 * switch then picks the toast text. open also writes each reply into the FileInfo store, and
 * openlocal and openlocalCatege read it back and parse it the same way without using the network.
 * Methods that call JaltaDor or parse JSON catch every Exception, print it and post the
 * network-error message.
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
 * @fileName：FileOprea.java
 * @@Description：文件操作类
 */
public class FileOprea implements FileOpreaInterface {
    /**
     * Used by the handler for every toast. The methods' own Context parameters hide this field but
     * are never used, so toasts always go through the context given to the constructor.
     */
    Context context;// 上下文
    /**
     * Read only by handler case 11, where "directory" selects the folder wording and any other
     * value selects the file wording.
     */
    private String mime;
    /**
     * Local store for listing replies, keyed by folder id and uid; open writes to it, and
     * openlocal, openlocalCatege and queryfid read from it.
     */
    private FileInfo fileInfo;

    public FileOprea(Context context) {
        this.context = context;
        fileInfo = new FileInfo(context);
    }

    /**
     * @return mime
     */
    public String getMime() {
        return mime;
    }

    /**
     * @param mime 要设置的 mime
     */
    public void setMime(String mime) {
        this.mime = mime;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds FileOprea. Remote
     * calls made from a worker thread therefore still show their toasts on that thread. The
     * message numbers belong to this class: 0 is an empty reply, 1 is an exception or unparsable
     * reply, 8 and 10 are success, and the rest are mapped from server codes by each method.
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
                    ShowDialog.showMessageInToast(context, "您所选的文件中含有他人文件，他人文件不可删除，请重新选择", true);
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
                    ShowDialog.showMessageInToast(context, "失败-不能删除其他人的目录", true);
                    break;
                case 10:
                    ShowDialog.showMessageInToast(context, "操作成功", true);
                    break;
                case 11:
                    // Call setMime before rename, because server code "2" from rename arrives here
                    // and its wording depends on mime.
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
                    ShowDialog.showMessageInToast(context, "失败-目标文件夹为原文件夹", true);
                    break;
                case 14:
                    ShowDialog.showMessageInToast(context, "您无权删除他人文件", true);
                    break;
                case 15:
                    ShowDialog.showMessageInToast(context, "空间不足，操作失败！", true);
                    break;

                default:
                    ShowDialog.showMessageInToast(context, "操作失败", true);
                    break;
            }
        }
    };

    /**
     * 打开文件夹
     *
     * @param f_id 文件夹ID
     */
    @Override
    public List<FileBean> open(String f_id, String cursor, String offset, String uid, String token,
                               Context context, String space, String iszong, String f_fid) {
        // Starts as an empty list, so a failed call returns an empty list rather than null. f_fid
        // only goes into the cache row; the last argument passed to jaltaDor.open is always the
        // literal "0".
        List<FileBean> fileList = new ArrayList<FileBean>();
        JaltaDor jaltaDor = new JaltaDor();
        try {
            String content = jaltaDor.open(f_id, cursor, offset, uid, token, space, iszong, "0");
            // A null or empty reply posts 0 ("连接服务器失败"), returns the empty list and leaves the
            // cache as it was.
            if ("".equals(content) || content == null) {
                Message ms = new Message();
                ms.what = 0;
                handler.sendMessage(ms);

            } else {
                Gson gson = new Gson();
                FileListBean filebean;
                try {
                    // A reply that Gson cannot parse is replaced by a new FileListBean, so the
                    // list comes from that bean instead of falling through to the outer catch and
                    // message 1.
                    filebean = gson.fromJson(content, FileListBean.class);
                } catch (Exception e) {
                    filebean = new FileListBean();
                    e.printStackTrace();
                }
                // Gson returns null for input such as the text "null", which gives an empty list
                // here.
                if (filebean != null) {
                    fileList = filebean.getFiles();
                } else {
                    fileList = new ArrayList<FileBean>();
                }

            }
            // Delete comes before insert so the cached listing for f_id and uid is replaced, not
            // added to. An empty reply leaves the cached listing as it was.
            if (content != null && !"".equals(content)) {
                fileInfo.deleteFileInfo(f_id, uid);
                // The raw reply text is cached even when parsing failed, so openlocal will later
                // meet the same text.
                fileInfo.insertFileInfo(f_id, DataUtil.getFileName(), content, f_fid, uid);
            }
            System.gc();
        } catch (Exception e) {
            // Any exception from JaltaDor or the cache posts 1 ("网络异常"). fileList keeps whatever
            // it held at that point; for example, if only the cache write fails, the parsed list
            // is still returned.
            e.printStackTrace();
            Message ms = new Message();
            ms.what = 1;
            handler.sendMessage(ms);

        }
        return fileList;

    }

    public String queryfid(String fid, int state, String uid) {
        // State 0, 1 or 2 selects one of three cache tables. Any other state passes an empty table
        // name to fileInfo.queryfid. There is no try/catch here, so store exceptions reach the
        // caller.
        String table_Name = "";
        if (state == 0) {
            table_Name = "f_filelist";
        } else if (state == 1) {
            table_Name = "creatshare_info";
        } else if (state == 2) {
            table_Name = "reciveshare_info";
        }
        return fileInfo.queryfid(fid, table_Name, uid);
    }

    public List<FileBean> openlocal(String f_id, String uid) {
        List<FileBean> fileList = new ArrayList<FileBean>();
        try {
            // Reads the reply text that open cached for this folder id and uid, so it needs an
            // earlier successful open to find anything.
            String content = fileInfo.query(f_id, uid);
            if ("".equals(content) || content == null) {
                // An empty cache returns an empty list quietly, whereas open posts message 0 for
                // an empty reply.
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
            // Store or parsing errors post message 1 ("网络异常") here, even though no network call
            // was made.
            e.printStackTrace();
            Message ms = new Message();
            ms.what = 1;
            handler.sendMessage(ms);
        }
        return fileList;
    }

    public List<FileBean> openlocalCatege(String f_id, String uid, String catege) {
        List<FileBean> fileList = new ArrayList<FileBean>();
        try {
            // Same as openlocal, except that fileInfo.queryCatege also filters by catege; an empty
            // result again gives an empty list without a toast.
            String content = fileInfo.queryCatege(f_id, uid, catege);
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

    /**
     * 删除文件夹接口
     *
     * @param token  登录凭证
     * @param uid    用户uid
     * @param f_ids  删除 的文件ID编号组
     * @param name   缓存文件名
     */
    @Override
    public boolean rm(String token, String uid, String[] f_ids, String name, Context context) {
        // Stays false unless the server returns "0" or a code not listed below; every failure path
        // posts a message and returns false.
        boolean result = false;
        try {
            JaltaDor jaltaDor = new JaltaDor();
            String content = jaltaDor.rm(token, uid, f_ids);
            if ("".equals(content) || content == null) {
                Message ms = new Message();
                ms.what = 0;
                handler.sendMessage(ms);
            } else {
                Map resMap = new HashMap();
                resMap = JsonUtil.getMap(content);//将JSON字符串转为MAP
                // A null map means JsonUtil could not turn the reply into a map, and this is
                // reported as message 1.
                if (resMap == null) {
                    Message ms = new Message();
                    ms.what = 1;
                    handler.sendMessage(ms);
                } else {
                    String ecode = "";
                    Object code = resMap.get("code");
                    // The code is compared as text after toString. For example, a reply with code
                    // "11" posts message 14 ("您无权删除他人文件") and returns false.
                    ecode = code.toString();
                    if (ecode.equals("2")) {
                        Message ms = new Message();
                        ms.what = 2;
                        handler.sendMessage(ms);
                    } else if (ecode.equals("5")) {
                        Message ms = new Message();
                        ms.what = 5;
                        handler.sendMessage(ms);
                    } else if (ecode.equals("4")) {
                        Message ms = new Message();
                        ms.what = 4;
                        handler.sendMessage(ms);
                    } else if (ecode.equals("6")) {
                        Message ms = new Message();
                        ms.what = 6;
                        handler.sendMessage(ms);
                    } else if (ecode.equals("11")) {
                        Message ms = new Message();
                        ms.what = 14;
                        handler.sendMessage(ms);
                    } else if (ecode.equals("0")) {
                        // 删除缓存的文件(如果存在的话)
                        String dirName = Environment.getExternalStorageDirectory() + "/nds/temp/" + uid + "/" + name;
                        // The local copy lives at external storage /nds/temp/<uid>/<name>. A
                        // missing file is skipped, and the result of delete is ignored, so success
                        // is still reported if the local delete fails.
                        File f = new File(dirName);
                        if (f.exists()) {
                            f.delete();
                        }
                        result = true;
                        Message ms = new Message();
                        ms.what = 8;
                        handler.sendMessage(ms);
                    } else {
                        // Any unlisted code, for example "3", returns true without a toast.
                        result = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Message ms = new Message();
            ms.what = 1;
            handler.sendMessage(ms);
        }
        return result;
    }

    @Override
    public boolean rename(String token, String uid, String f_name, String f_id, Context context) {
        // Same reply handling as rm, but with rename's own code table.
        boolean result = false;
        try {
            JaltaDor jaltaDor = new JaltaDor();
            String content = jaltaDor.rename(token, uid, f_name, f_id);

            if ("".equals(content) || content == null) {
                Message ms = new Message();
                ms.what = 0;
                handler.sendMessage(ms);

            } else {
                Map resMap = new HashMap();
                resMap = JsonUtil.getMap(content);//将JSON字符串转为MAP
                if (resMap == null) {
                    Message ms = new Message();
                    ms.what = 1;
                    handler.sendMessage(ms);
                } else {
                    String ecode = "";
                    Object code = resMap.get("code");
                    ecode = code.toString();
                    // Server "2" maps to message 11, whose text depends on mime; "3", "5", "6" and
                    // "7" keep their numbers, and "0" maps to 10, which shows the same text as 8.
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
                        ms.what = 6;
                        handler.sendMessage(ms);
                    } else if (ecode.equals("7")) {
                        Message ms = new Message();
                        ms.what = 7;
                        handler.sendMessage(ms);
                    } else if (ecode.equals("0")) {
                        result = true;
                        Message ms = new Message();
                        ms.what = 10;
                        handler.sendMessage(ms);
                    } else {
                        // Any unlisted code returns true without a toast.
                        result = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Message ms = new Message();
            ms.what = 1;
            handler.sendMessage(ms);
        }
        return result;
    }

    /**
     * 粘贴
     *
     * @param token     登录凭证
     * @param uid       用户
     * @param f_pid     父id
     * @param f_ids     要粘贴的id组
     * @param space     空间id
     */
    @Override
    public boolean cutpase(String token, String uid, String f_pid, String[] f_ids,
                           Context context, String space) {
        boolean result = false;
        try {
            JaltaDor jaltaDor = new JaltaDor();
            // The single space argument is sent as both the source and the target space, so a move
            // stays inside one space; copypase takes the two separately.
            String content = jaltaDor.cutpaste(token, uid, f_pid, f_ids, space, space);
            if ("".equals(content) || content == null) {
                Message ms = new Message();
                ms.what = 0;
                handler.sendMessage(ms);

            } else {
                Map<String, Object> resMap = new HashMap<String, Object>();
                resMap = JsonUtil.getMap(content);//将JSON字符串转为MAP
                if (resMap == null) {
                    Message ms = new Message();
                    ms.what = 1;
                    handler.sendMessage(ms);
                } else {
                    Object code = resMap.get("code");
                    String ecode = code.toString();
                    // "5", "2" and "3" keep their numbers, "12" stays 12, and "9" maps to 13
                    // ("目标文件夹为原文件夹"). "0" posts 8 and returns true.
                    if (ecode.equals("5")) {
                        Message ms = new Message();
                        ms.what = 5;
                        handler.sendMessage(ms);
                    } else if (ecode.equals("2")) {
                        Message ms = new Message();
                        ms.what = 2;
                        handler.sendMessage(ms);
                    } else if (ecode.equals("3")) {
                        Message ms = new Message();
                        ms.what = 3;
                        handler.sendMessage(ms);
                    } else if (ecode.equals("0")) {
                        result = true;
                        Message ms = new Message();
                        ms.what = 8;
                        handler.sendMessage(ms);
                    } else if (ecode.equals("12")) {
                        Message ms = new Message();
                        ms.what = 12;
                        handler.sendMessage(ms);
                    } else if (ecode.equals("9")) {
                        Message ms = new Message();
                        ms.what = 13;
                        handler.sendMessage(ms);
                    } else {
                        // Any unlisted code returns true without a toast.
                        result = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Message ms = new Message();
            ms.what = 1;
            handler.sendMessage(ms);
        }
        return result;
    }

    /**
     * 复制
     *
     * @param token     登录凭证
     * @param uid       用户
     * @param f_pid     父id
     * @param f_ids     要复制的id组
     * @param spaceid   源空间id
     * @param tospaceid 目标空间id
     */
    @Override
    public boolean copypase(String token, String uid, String f_pid, String[] f_ids,
                            Context context, String spaceid, String tospaceid) {
        boolean result = false;
        try {
            JaltaDor jaltaDor = new JaltaDor();
            // spaceid and tospaceid are passed separately, so a copy can cross spaces, unlike
            // cutpase.
            String content = jaltaDor.copypaste(token, uid, f_pid, f_ids, spaceid, tospaceid);

            if ("".equals(content) || content == null) {
                Message ms = new Message();
                ms.what = 0;
                handler.sendMessage(ms);

            } else {
                Map<String, Object> resMap = new HashMap<String, Object>();
                resMap = JsonUtil.getMap(content);//将JSON字符串转为MAP
                if (resMap == null) {
                    Message ms = new Message();
                    ms.what = 1;
                    handler.sendMessage(ms);
                } else {
                    Object code = resMap.get("code");
                    String ecode = code.toString();
                    if (ecode.equals("5")) {
                        Message ms = new Message();
                        ms.what = 5;
                        handler.sendMessage(ms);
                    } else if (ecode.equals("2")) {
                        Message ms = new Message();
                        ms.what = 2;
                        handler.sendMessage(ms);
                    } else if (ecode.equals("3")) {
                        Message ms = new Message();
                        ms.what = 3;
                        handler.sendMessage(ms);
                    } else if (ecode.equals("0")) {
                        result = true;
                        Message ms = new Message();
                        ms.what = 8;
                        handler.sendMessage(ms);
                    } else if (ecode.equals("12")) {
                        Message ms = new Message();
                        ms.what = 12;
                        handler.sendMessage(ms);
                    } else if (ecode.equals("9")) {
                        Message ms = new Message();
                        ms.what = 13;
                        handler.sendMessage(ms);
                    } else if (ecode.equals("602")) {
                        Message ms = new Message();
                        ms.what = 15;
                        handler.sendMessage(ms);
                    } else {
                        result = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Message ms = new Message();
            ms.what = 1;
            handler.sendMessage(ms);
        }
        return result;
    }
}
