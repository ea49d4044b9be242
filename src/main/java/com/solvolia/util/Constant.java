/*
 * Holds app-wide constants: five server addresses read from ConfigFile when the class is first
 * initialized, many request paths, sort options, a list of email domain suffixes, drawable id
 * arrays and three type codes. The request paths each begin with a slash and contain no host part.
 */
package com.solvolia.util;

import com.solvolia.activity.R;

import jaltaDor.com.nds.ConfigFile;

public class Constant {
    /**
     * Static initializers run once, in source order, so these five values are fixed for the
     * process; if getValue throws, class initialization fails and every later use of Constant
     * fails too.
     */
    public static final String NDS_SRC = ConfigFile.getValue("apkurl");
    public static final String NDS_DAYS = ConfigFile.getValue("pastday");
    /**
     * Folder path with a leading slash and no storage root in front of it.
     */
    public static final String PIC_DIR = "/DCIM/Camera";
    public static final String NDS_URL = ConfigFile.getValue("url");
    public static final String NDS_PICURL = ConfigFile.getValue("picurl");
    public static final String NDS_UPDATE = ConfigFile.getValue("verurl");
    public static final String NDS_REG = "/account/register";
    public static final String NDS_LOGIN = "/usr/login";
    public static final String NDS_LOGOUT = "/usr/logout";
    public static final String NDS_SPACE = "/account/spaceinfo";
    /**
     * NDS_USER_BINDINFO further down holds the same string.
     */
    public static final String NDS_MAILBIND = "/account/bindinfo";
    public static final String NDS_UPLOADSTATE = "/fm/upload/state";
    public static final String NDS_UPLOADCHECK = "/fm/upload/verify";//上传秒传校验
    public static final String NDS_NDSUPLOAD = "/fm/upload";
    public static final String NDS_FINISHLIST = "/fm/recent_upload";
    public static final String NDS_TRASH = "/fm/trash";
    public static final String NDS_DEL = "/fm/trash/del";
    public static final String NDS_DOWNLOAD = "/fm/download";
    public static final String NDS_OPEN = "/fm/open";//打开文件
    public static final String NDS_MODUSERLOGIN = "/usr/pwd/update";
    public static final String NDS_MODUSERINFO = "/usr/profile/update";
    public static final String NDS_LOAD = "/usr/profile";
    public static final String NDS_MKDIR = "/fm/mkdir";//新建文件夹
    public static final String NDS_RENAME = "/fm/rename";
    public static final String NDS_ADVICE = "/advice";
    public static final String NDS_SEARCH = "/fm/search";
    public static final String NDS_FAMILY_PHOTOLIST = "/fm/timeline";
    public static final String NDS_PICDIR = "/fm/category_dir";
    public static final String NDS_PICFILE = "/fm/category_file";
    public static final String NDS_GETSMSGS = "/msgs";
    /**
     * Differs from NDS_FAMILY_PHOTOLIST by one letter in its name and names a different path.
     */
    public static final String NDS_FAMILYS_PHOTOLIST = "/fm/timeImage";
    public static final String NDS_FAMILYS_NOTPHOTOLIST = "/fm/notTimeImage";
    /**
     * Three drawable ids held as ints from the generated R class, in the order guide_bk_1 to
     * guide_bk_3.
     */
    public static final int[] ids = {R.drawable.guide_bk_1, R.drawable.guide_bk_2, R.drawable.guide_bk_3};
    public static final String NDS_GETFILEINFO = "/fm/getFileInfo";
    public static final String NDS_CHECKDIR = "/fm/mkdir/check";
    public static final String NDS_NEWUPLOAD = "/fm/upload/new";
    public static final String NDS_NEW_UPLOADCHECK = "/fm/upload/new/verify";
    public static final String NDS_SHARE_UPLOADCHECK = "/share/upload/new/verify";
    public static final String NDS_UPCOMMIT = "/fm/upload/new/commit";
    /**
     * final fixes only the array reference; any code can still overwrite an element, such as
     * ORDERCOLUMN[0], and every reader then sees the new value. Index 2 here is "f_name".
     */
    public static final String ORDERCOLUMN[] = {"f_modify", "f_size", "f_name", "f_mime"};
    /**
     * Index 0 is "asc" and index 1 is "desc".
     */
    public static final String ORDERTYPE[] = {"asc", "desc"};
    /**
     * Comma-separated suffixes, each starting with @ and with no spaces, so splitting on ","
     * yields nine entries.
     */
    public static final String MAIL = "@qq.com,@163.com,@126.com,@sina.com,@gmail.com,@yahoo.com.cn,@sohu.com,@139.com,@yahoo.cn";
    public static final String NDS_PHONE_VAL = "/account/phone/validator";
    /**
     * Same path as NDS_REG with a trailing slash added, so the two strings are not equal.
     */
    public static final String NDS_PHONE_REG = "/account/register/";
    public static final String NDS_RM = "/fm/rm";//文件夹删除
    public static final String NDS_COPYTASTE = "/fm/copy";
    public static final String NDS_COPYPASTE = "/fm/copypaste";//文件及文件夹复制
    public static final String NDS_SEARCHCUR = "/fm/search/current";
    public static final String NDS_CUTTO = "/fm/cutTo";
    public static final String NDS_CUTPASTE = "/fm/cutpaste";//文件及文件移动
    public static final String NDS_USER_EXIST = "/account/exist";
    public static final String NDS_USER_BINDINFO = "/account/bindinfo";
    /**
     * Ends with a slash, unlike most request paths here.
     */
    public static final String NDS_ACCOUNT_LOGIN = "/account/login/";
    public static final String NDS_DOWNLOADTOIMAGE = "/fm/download/preview";
    public static final String NDS_LINK_PUB = "/link/release_pub";
    public static final String NDS_LINK_EMAIL = "/link/release_email";
    public static final String NDS_LINK_MSG = "/link/template/msg";
    public static final String NDS_SHARERM = "/share/rm";
    public static final String NDS_SHAREMKDIR = "/share/mkdir";
    public static final String NDS_SHARERENAME = "/share/rename";
    public static final String NDS_SHARECUTPASTE = "/share/cutpaste";
    public static final String NDS_SHARECOPYPASTE = "/share/copypaste";
    public static final String NDS_REMOVEMSG = "/msg/del";
    public static final String NDS_SHARESEARCH = "/share/search";
    public static final String NDS_SEARCHFAMILY = "/fm/query";
    public static final String NDS_FAMILY_LIST = "/family/lists";
    public static final String NDS_SETAUTOSHARE = "/share/auto_share";
    /**
     * Starts and ends with a slash, unlike the request paths.
     */
    public static final String CLOUD_DIR = "/手机照片/";
    public static final String NDS_NEWPIC = "/fm/newpic";
    public static final String NDS_INVITATION_ADD = "/share/invitation/add";
    public static final String NDS_OPENSHARE = "/share/open";
    public static final String NDS_INVITATION_REMOVE = "/share/invitation/remove";
    public static final String QUICK_LOAD = "/usr/loginauth";
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String MAIL_INFO = "想和您分享虹盘文件：";
    /**
     * These three codes are distinct compile-time constants, 0, 1 and 2; Java copies such values
     * into the classes that use them, so those classes must be recompiled if a value changes.
     */
    public static final int REGISTER_TYPE = 0;
    public static final int BIND_TYPE = 1;
    public static final int FIND_PASS_TYPE = 2;

    /**
     * 其他媒介图片
     */
    public static final int[] SHARE_PIC_OTHER = {R.drawable.wx, R.drawable.wx_f, R.drawable.list1, R.drawable.list2, R.drawable.list3, R.drawable.list5, R.drawable.list4};
}
