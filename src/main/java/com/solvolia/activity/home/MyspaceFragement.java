/*
 * Shows a remote file tree in one of three modes chosen by the constructor argument: state 0 is
 * the user's own files, 1 the shares they created, 2 the shares they joined. Opening a folder
 * first fills the list from the local cache (loadinint), then runs DownloadStatesTask to fetch the
 * folder with the stored token. The fetched list is applied only if the user is still in that
 * folder. Navigation keeps a stack of folder ids in f_pids and a parallel stack of titles in
 * tile_names, and reback pops both. A broadcast receiver is registered in onCreate and
 * unregistered in onDestroy; it routes upload notices through the updateDate handler to refresh
 * the visible folder.
 */
package com.solvolia.activity.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.solvolia.activity.MyApp;
import com.solvolia.activity.MyBaseFragment;
import com.solvolia.activity.R;
import com.solvolia.activity.SystemInfo;
import com.solvolia.activity.image.ImagePagerActivity;
import com.solvolia.adapter.HomeListAdapter;
import com.solvolia.android.AbstractRestTaskFragment;
import com.solvolia.android.model.State;
import com.solvolia.entity.DonwFile;
import com.solvolia.entity.FileBean;
import com.solvolia.entity.FileListBean;
import com.solvolia.sqliteHelper.FileInfo;
import com.solvolia.util.AllProgressbar;
import com.solvolia.util.EditorMenu;
import com.solvolia.util.HandlerUtil;
import com.solvolia.util.IntentUtil;
import com.solvolia.util.JsonUtil;
import com.solvolia.util.NetConnection;
import com.solvolia.util.OpenFileAsync;
import com.solvolia.util.PullToRefreshView;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jaltaDor.com.nds.JaltaDor;

/**
 * The lint suppression covers the non-default constructor, which is how the mode is passed in. The
 * host activity must be a HomeTopActivity that also implements myspaceButton.
 */
@SuppressLint("ValidFragment")
public class MyspaceFragement extends MyBaseFragment implements View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener {

    PullToRefreshView mPullToRefreshView;
    private ListView listView;
    private ImageView reback;
    private ImageView more_oprate;
    private RelativeLayout relativeLayout;
    private LinearLayout linearLayout;
    private HomeListAdapter homeListAdapter;

    /**
     * Static, so it is shared by every instance of this fragment; onAttach overwrites it, and each
     * adapter built here receives it.
     */
    private static HomeTopActivity homeActivity;
    /**
     * Callback into the host activity; reback calls it when the user backs out of the root folder.
     */
    private myspaceButton myspace;
    SharedPreferences preferences;
    private String uid;
    private String homeSpace;
    private String username;
    private String space;
    private String notifiName;
    private String token;
    /**
     * fpnames/fpids hold the breadcrumb path (names and bracketed ids) handed to EditorMenu.
     * openfpnames/openfpids keep the last path taken from cached rows, so an empty folder's path
     * can be rebuilt from them.
     */
    private String prentfid = "";
    /**
     * Id of the folder currently shown; "1" is the root in every mode, which is why f_pids starts
     * with "1" and reback compares against 1.
     */
    public String current = "1";
    private String fpnames = "/我的文件";
    private String openfpnames = "/我的文件";
    private String fpids = "0";

    private String openfpids = "0";
    private String currentid = "";
    private List<FileBean> listlib = new ArrayList<FileBean>();
    /**
     * Stack of folder ids from the root to current; its top equals current while browsing.
     */
    public List<String> f_pids = new ArrayList<String>();
    public String name;
    private String fileId;
    Context contexts;

    private FileOprea fileoprea;
    private ShareFileOprea shareFileoprea;
    protected long autoId = 0;
    List<FileBean> fileList = new ArrayList<FileBean>();
    private String isCancel;
    /**
     * Message code for an upload refresh in updateDate.
     */
    private static final int UPDATE_REFRESH = 1001;
    /**
     * Broadcast action that mreceiver listens for; the intent carries the target folder id in the
     * "upfid" extra.
     */
    private static final String REFRESH_UP = "com.upfile.refresh";

    /**
     * Background shown on an empty list; it is static and loaded once in onCreate, then shared
     * across instances.
     */
    private static Drawable drawable = null;
    private List<String> shareId = new ArrayList<String>();
    MyApp myApp;
    /**
     * Index of the tapped image within the image-only list built by Picview; it is passed to the
     * viewer through HandlerUtil.
     */
    private int position = 0;
    private int state = 0;
    /**
     * 0 when the cache had no rows for the folder, so a fetch shows the loading panel instead of
     * the list. 1 when cached rows are already on screen.
     */
    private int localstate = 1;
    private String f_fid = "1";

    /**
     * Title stack that parallels f_pids; its top is the text in top_tile.
     */
    private ArrayList<String> tile_names = new ArrayList<String>();
    private TextView top_tile;
    private ImageView fileType;

    public MyspaceFragement(int states) {
        state = states;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // These casts throw ClassCastException if the host does not extend HomeTopActivity and
        // implement myspaceButton.
        homeActivity = (HomeTopActivity) activity;
        contexts = activity;
        myspace = (myspaceButton) activity;

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Session data saved at login; an empty string stands for any missing key.
        preferences = getActivity().getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE);
        uid = preferences.getString("userId", "");
        homeSpace = preferences.getString("homeSpace", "");
        space = preferences.getString("space", "");
        token = preferences.getString("usr_token", "");
        username = preferences.getString("name", "");
        isCancel = preferences.getString("isCancel", "0");
        preferences.getString("shareupload", "0");
        myApp = (MyApp) getActivity().getApplicationContext();
        fileoprea = new FileOprea(contexts);
        fileInfo = new FileInfo(contexts);
        shareFileoprea = new ShareFileOprea(contexts, state);
        // Seeds the id stack with the root so that reback always has a parent to return to.
        f_pids.add("1");
        // Registers the upload receiver; this relies on contexts, which onAttach has already set,
        // since onAttach runs before onCreate.
        init();
        if (drawable == null) {
            drawable = this.getResources().getDrawable(R.drawable.k_kj);
        }

        // Root title that matches the mode; reback restores it when it pops back to the first
        // entry.
        if (state == 0) {
            tile_names.add("我的文件");
        } else if (state == 1) {
            tile_names.add("我创建的共享");
        } else {
            tile_names.add("我参与的共享");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = null;
        try {
            view = inflater.inflate(R.layout.activity_home, container, false);
            listView = (ListView) view.findViewById(R.id.lv_apps);
            listView.setOnItemClickListener(new OnItemClick());
            listView.setOnItemLongClickListener(new OnItemLongClick());
            // Initial adapter over whatever listlib holds now; loadinint and listviewload replace
            // it with a new adapter each time the data changes.
            homeListAdapter = new HomeListAdapter(getActivity(), listlib, listView, myApp, username, uid, shareId, homeActivity, state,myApp.getImageLoader());
            top_tile = (TextView) view.findViewById(R.id.top_title);
            fileType = (ImageView) view.findViewById(R.id.file_type);
            // Only the personal-files mode makes the title bar clickable for sorting; the share
            // modes fix the title and hide the file-type icon.
            if (state == 0) {
                linearLayout = (LinearLayout) view.findViewById(R.id.top_botton);
                linearLayout.setOnClickListener(this);
            } else if (state == 1) {
                top_tile.setText("我创建的共享");
                fileType.setVisibility(View.GONE);
            } else if (state == 2) {
                top_tile.setText("我参与的共享");
                fileType.setVisibility(View.GONE);
            }
            reback = (ImageView) view.findViewById(R.id.reback);
            reback.setOnClickListener(this);

            more_oprate = (ImageView) view.findViewById(R.id.select_more);
            more_oprate.setOnClickListener(this);

            relativeLayout = (RelativeLayout) view.findViewById(R.id.loading);
            relativeLayout.setVisibility(View.INVISIBLE);

            mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.main_pull_refresh_view);
            mPullToRefreshView.setVisibility(View.VISIBLE);
            mPullToRefreshView.setOnHeaderRefreshListener(this);
            // Shows cached rows at once, then starts the network fetch.
            loadHome();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Message msg = new Message();
            msg.what = 4;
        }
        return view;
    }

    /**
     * The cache is read even when offline, so the last known listing stays visible along with the
     * error toast.
     */
    public void loadHome() {
        try {
            loadinint();
            boolean netflagt = NetConnection.isNetworkAvailable(getActivity()); // 判断手机是否连接上网络
            if (netflagt) {
                new DownloadStatesTask(this).execute();
            } else {
                ShowDialog.showMessageInToast(contexts, "网络异常", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forcing localstate to 1 stops onPreExecute from swapping the list for the loading panel
     * during a background refresh.
     */
    public void refresh() {
        localstate = 1;
        new DownloadStatesTask(this).execute();
    }

    /**
     * Only refetches when the upload went into the folder on screen; uploads elsewhere are
     * ignored.
     */
    public void refreshUp() {
        if (upfid.equals(current)) {
            new DownloadStatesTaskUp(this).execute();
        }
    }

    /**
     * Fills the list from the local cache for current and derives the breadcrumb from the first
     * row's F_pnames. For example, "[我的空间,a,b]" becomes "我的空间/a/b" and then "我的文件/a/b" in state 0.
     */
    private void loadinint() {

        if (state == 0) {
            listlib = fileoprea.openlocal(current, uid);
        } else if (state == 1) {
            // The same shareFileoprea serves both share modes, so its state is set before each
            // read.
            shareFileoprea.setState(1);
            listlib = shareFileoprea.openlocal(current, uid);
        } else if (state == 2) {
            shareFileoprea.setState(2);
            listlib = shareFileoprea.openlocal(current, uid);
        }

         listView.setBackgroundDrawable(null);

        // Records whether the cache was empty so DownloadStatesTask knows to show the loading
        // panel.
        if (listlib.size() < 1) {
            localstate = 0;
        } else {
            localstate = 1;
        }

        if (listlib.size() > 0) {
            listView.setSelection(0);
            homeListAdapter = new HomeListAdapter(getActivity(), listlib, listView, myApp, username, uid, shareId, homeActivity, state,myApp.getImageLoader());
            listView.setAdapter(homeListAdapter);
            homeListAdapter.notifyDataSetChanged();
            String f_pnames = listlib.get(0).getF_pnames().replace("[", "").replace("]", "").replace(",", "/");
            if (state == 0) {
                f_pnames = f_pnames.replace("我的空间", "我的文件");
            } else if (state == 1) {
                f_pnames = f_pnames.replace("我的空间", "我创建的共享");
            } else if (state == 2) {
                f_pnames = f_pnames.replace("我的空间", "我参与的共享");
            }
            String f_pids = listlib.get(0).getF_pids();

            fpids = f_pids;
            fpnames = f_pnames;
            openfpnames = f_pnames;
            openfpids = f_pids;

        } else {
            // With no cached rows there is no F_pnames to read, so the tapped folder is appended
            // to the previous path. For instance, "/我的文件" with name "docs" and fileId "12" gives
            // "/我的文件/docs" and fpids "0,[12]".
            if (name != null) {
                fpnames = fpnames + "/" + name;
                fpids = fpids + ",[" + fileId + "]";
            }

        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in init; without it the receiver would outlive the fragment.
        contexts.unregisterReceiver(mreceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Waits 500 ms so the pull animation can finish, then closes the header and fetches the
     * current folder if a network is available.
     */
    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        try {
            mPullToRefreshView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPullToRefreshView.onHeaderRefreshComplete(new Date().toLocaleString());
                    mPullToRefreshView.onHeaderRefreshComplete();
                    boolean flag = NetConnection.isNetworkAvailable(getActivity());
                    if (!flag) {
                        ShowDialog.showMessageInToast(contexts, "网络异常", true);
                    } else {
                        new DownloadStatesTask(MyspaceFragement.this).execute();
                    }
                }
            }, 500);
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            msg.what = 4;
            updateDate.sendMessage(msg);
        }
    }

    private void refreshStates(List states) {
        listviewload(states);
    }

    /**
     * Replaces the list with fetched rows. A non-empty result whose first row has a parent id
     * other than current is dropped, because it belongs to a folder the user has already left. An
     * empty result is always applied and shows the empty background.
     */
    public void listviewload(List<FileBean> open) {
        try {
            int filesize = open.size();
            if (filesize < 1) {
                listView.setBackgroundDrawable(drawable);
            } else {
                listView.setBackgroundDrawable(null);
            }
            if (open.size() >= 1) {
                String cont = open.get(0).getF_pid();
                if (!cont.equals(current))
                    return;
            }
            listlib = open;

            if (listView != null) {
                homeListAdapter = new HomeListAdapter(getActivity(), listlib, listView, myApp, username, uid, shareId, homeActivity, state,myApp.getImageLoader());
                listView.setAdapter(homeListAdapter);
                homeListAdapter.notifyDataSetChanged();
            }

            // Undoes the swap made in DownloadStatesTask.onPreExecute when the cache was empty.
            if (localstate == 0) {
                relativeLayout.setVisibility(View.INVISIBLE);
                mPullToRefreshView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the thread that created the fragment. Codes: 1001 upload refresh, 2 dismisses the
     * progress dialog, 3 redraws listlib, 4 server error toast, 6 no SD card, 7 not enough SD
     * space.
     */
    Handler updateDate = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_REFRESH:
                    // current may have changed between the broadcast and this message, so the
                    // folder is checked again here.
                    if (upfid.equals(current)) {
                        refreshUp();
                    }
                    break;
                case 2:
                    AllProgressbar.cutRoundProcessDialog();
                    break;
                case 3:
                    listviewload(listlib);
                    break;
                case 4:
                    ShowDialog.showMessageInToast(contexts, "服务器连接异常", true);
                    break;
                case 6:
                    ShowDialog.showMessageInToast(contexts, "请插入SD卡", true);
                    break;
                case 7:
                    ShowDialog.showMessageInToast(contexts, "SD卡空间不足", true);
                    break;

            }
        }
    };

    /**
     * Implemented by the host activity to handle leaving the root folder.
     */
    public interface myspaceButton {
        public void onMyspace();
    }

    /**
     * Folders push onto the navigation stacks and load. Level-2 files open the image viewer. Other
     * files open from a local copy on external storage, or are downloaded first if no copy exists.
     */
    class OnItemClick implements AdapterView.OnItemClickListener {
        private int index;
        private int FileLength;
        boolean flag = false;

        @SuppressWarnings("deprecation")
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
            try {
                boolean netflagt = NetConnection.isNetworkAvailable(getActivity());
                // The tapped entry is also published in DonwFile's static fields for use by other
                // screens.
                DonwFile.mimes = listlib.get(position).getF_mime();
                DonwFile.fileId = listlib.get(position).getF_id();
                DonwFile.name = listlib.get(position).getF_name();
                // A size that is not numeric throws here; the outer catch then dismisses the
                // progress dialog and shows the server error toast.
                DonwFile.size = Integer.valueOf(listlib.get(position).getF_size());
                DonwFile.ownerName = listlib.get(position).getF_owner_name();
                DonwFile.fpid = listlib.get(position).getF_pid();
                String mime = listlib.get(position).getF_mime();
                fileId = listlib.get(position).getF_id();
                name = listlib.get(position).getF_name();
                size = Integer.valueOf(listlib.get(position).getF_size());
                String name = listlib.get(position).getF_name();
                long filesize = Long.valueOf(listlib.get(position).getF_size());
                index = position;
                // Entering a folder: current, the title and both stacks change together, so reback
                // can undo the step exactly.
                if (mime.equalsIgnoreCase("directory")) {
                    f_fid = String.valueOf(listlib.get(position).getF_id());
                    setPid(fileId);
                    current = fileId;
                    top_tile.setText(name);
                    tile_names.add(name);
                    f_pids.add(fileId);
                    // Shows cached rows for the new folder before the network fetch replaces them.
                    loadinint();
                    if (netflagt) {
                        new DownloadStatesTask(MyspaceFragement.this).execute();
                    } else {
                        ShowDialog.showMessageInToast(contexts, "网络异常", true);
                    }

                } else {
                    // Picview treats the same level 2 as a picture, so the viewer's list and this
                    // check agree.
                    int level = SystemInfo.getLevel(mime);

                    if (level == 2) {
                        fname = name;
                        String picname;
                        // Prefers the thumbnail name and falls back to the compressed address when
                        // it is null or empty.
                        if (listlib.get(position).getThumbnailM_name() != null && !"".equals(listlib.get(position).getThumbnailM_name())) {
                            picname = listlib.get(position).getThumbnailM_name();
                        } else {
                            picname = listlib.get(position).getCompressaddr();
                        }
                        DonwFile.fthumb = picname;

                        new Picview(MyspaceFragement.this).execute();
                    } else {

                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            // Downloads are cached per user under nds/temp/<uid>/ on external
                            // storage. The file name is the id's hash followed by the base name,
                            // e.g. id "12" (hash 1569) and "a.pdf" give "1569a.pdf".
                            String dirName = Environment.getExternalStorageDirectory() + "/nds/temp/" + uid + "/";
                            String dir = dirName;
                            File dirFile = new File(dir);
                            if (!dirFile.exists()) {
                                dirFile.mkdirs();
                            }
                            String savePathString = dir + fileId.hashCode() + new File(name).getName();
                            File file = new File(savePathString);
                            if (file.exists()) {
                                // The MIME type comes from the extension via Tools.MIME_MapTable;
                                // if the extension is not in the table, type stays "".
                                int dotIndex = name.lastIndexOf(".");
                                if (dotIndex < 0) {
                                    ShowDialog.showMessageInToast(contexts, "无法判断文件类型", true);
                                } else {
                                    String end = (name.substring(dotIndex, name.length())).toLowerCase();
                                    String type = "";

                                    String[][] MIME_MapTable = Tools.MIME_MapTable;
                                    for (int i = 0; i < MIME_MapTable.length; i++) {
                                        if (end.equals(MIME_MapTable[i][0]))
                                        {
                                            type = MIME_MapTable[i][1];
                                        }
                                    }
                                    // If no app handles the type, startActivity throws, and the
                                    // catch shows a toast instead.
                                    try {
                                        // 建立android.content.Intent对象
                                        Intent intent = new Intent();
                                        // 设定intent的action属性为Intent.ACTION_VIEW
                                        intent.setAction(android.content.Intent.ACTION_VIEW);
                                        // 取得要打开的文件的Uri
                                        Uri uri = Uri.fromFile(file);
                                        // 设定intent的data和Type属性
                                        intent.setDataAndType(uri, type);
                                        // 跳转
                                        MyspaceFragement.this.startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ShowDialog.showMessageInToast(contexts, "系统没有可以运行该文件的程序", true);
                                    }
                                }
                            } else {

                                // Free space is available blocks times block size; the download
                                // starts only if the file is smaller than that.
                                File path = Environment.getExternalStorageDirectory();
                                StatFs sf = new StatFs(path.getPath());
                                long blockSize = sf.getBlockSize();
                                long sdsize = sf.getAvailableBlocks() * blockSize;
                                if (filesize >= sdsize) {
                                    Message msg = new Message();
                                    msg.what = 7;
                                    updateDate.sendMessage(msg);
                                } else {
                                    boolean netflag = NetConnection.isNetworkAvailable(contexts);

                                    if (netflag) {
                                        String fid = String.valueOf(listlib.get(index).getF_id());
                                        String fname = new File(listlib.get(index).getF_name()).getName();
                                        FileLength = Integer.valueOf(listlib.get(index).getF_size());
                                        // OpenFileAsync receives the token and size it needs to
                                        // fetch the file and then open it by its MIME type.
                                        new OpenFileAsync(fname, uid, token, fid, FileLength, contexts, getActivity(), mime).execute();
                                    } else {
                                        ShowDialog.showMessageInToast(contexts, "网络异常", true);
                                    }
                                }
                            }
                        } else {
                            Message msg = new Message();
                            msg.what = 6;
                            updateDate.sendMessage(msg);
                        }
                    }

                }
            } catch (Exception e) {
                // Dismisses any progress dialog before the error toast, so a failure does not
                // leave the dialog on screen.
                e.printStackTrace();
                Message msgs = new Message();
                msgs.what = 2;
                updateDate.sendMessage(msgs);
                Message msg = new Message();
                msg.what = 4;
                updateDate.sendMessage(msg);
            }
        }
    }

    /**
     * Opens the editor at any level except the root of the two share modes; the tapped position is
     * not used.
     */
    class OnItemLongClick implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id) {
            try {

                boolean netflag = NetConnection.isNetworkAvailable(getActivity());
                if (netflag) {
                    if (!(current.equals("1") && (state == 1 || state == 2))) {
                        toEitorActivity();
                    }
                } else {
                    ShowDialog.showMessageInToast(contexts, "网络异常", true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = new Message();
                msg.what = 4;
                updateDate.sendMessage(msg);
            }
            return true;
        }
    }

    static Button sureButton;
    static Button cancelButton;
    Dialog moredlg;
    /**
     * size and fname are set during an item click and read by startActivity when the image viewer
     * opens.
     */
    int size;
    String fname;

    /**
     * Launches ImagePagerActivity with request code 0x1E. The file is passed both as extras and
     * through HandlerUtil's static fields, together with the index that Picview found.
     */
    @SuppressWarnings("deprecation")
    private void startActivity() {
        Intent intent = new Intent(contexts, ImagePagerActivity.class);

        Bundle date = new Bundle();
        date.putString("fid", fileId);
        date.putString("fname", name);
        date.putString("pname", name);
        date.putInt("state", state);
        HandlerUtil.fid = String.valueOf(fileId);
        HandlerUtil.position = position;
        HandlerUtil.filename = String.valueOf(fname);
        HandlerUtil.size = String.valueOf(size);
        intent.putExtras(date);
        startActivityForResult(intent, 0x1E);

    }

    private FileInfo fileInfo;

    /**
     * At the root of a share mode, the more button shows the root menu; elsewhere it shows the
     * normal menu with the current path. The title bar opens the sort menu.
     */
    @Override
    public void onClick(View v) {
        if (v == more_oprate) {
            boolean netflagt = NetConnection.isNetworkAvailable(getActivity());
            if (netflagt) {
                if (current.equals("1") && (state == 1 || state == 2)) {
                    EditorMenu moreview = new EditorMenu(getActivity(), getActivity(), state);
                    moreview.setListlib(listlib);
                    View view = moreview.getOtherRootMenu();

                    PopupWindow popupWindow = moreview.getmyspaceRootWindows(view, 1, current, fpids, fpnames);
                    popupWindow.showAsDropDown(more_oprate, 0, 0);
                } else {
                    EditorMenu moreview = new EditorMenu(getActivity(), getActivity(), state);
                    moreview.setListlib(listlib);
                    View view = moreview.getmyspacemoreOprate();

                    PopupWindow popupWindow = moreview.getmyspaceWindows(view, 1, current, fpids, fpnames);
                    popupWindow.showAsDropDown(more_oprate, 0, 0);
                }

            } else {
                ShowDialog.showMessageInToast(contexts, "网络异常", true);
            }
        } else if (v == linearLayout) {
            EditorMenu moreview = new EditorMenu(getActivity(), getActivity(), state);
            View view = moreview.getsort();

            PopupWindow popupWindow = moreview.getsortWindows(view);
            popupWindow.showAsDropDown(top_tile, 0, 0);
        } else if (v == reback) {
            reback();
        }
    }

    /**
     * The list goes to the editor through a static field, not through the intent.
     */
    public void toEitorActivity() {
        HomeEditerActivity.listlib = listlib;
        IntentUtil.start_activityto(getActivity(), HomeEditerActivity.class, state);
    }

    /**
     * Below the root, pops one level: with f_pids ["1","12","30"] and current "30", current
     * becomes "12" and the stack becomes ["1","12"]. At the root, it clears both stacks and hands
     * control to the host. A non-numeric current throws and shows the server error toast.
     */
    public void reback() {
        try {
            if (Integer.parseInt(current) > 1) {
                if (f_pids.size() >= 2) {
                    current = f_pids.get(f_pids.size() - 2);
                    f_pids.remove(f_pids.size() - 1);
                }

                if (tile_names.size() >= 2) {
                    top_tile.setText(tile_names.get(tile_names.size() - 2));
                    tile_names.remove(tile_names.size() - 1);
                }

                loadinint();
                boolean netflagt = NetConnection.isNetworkAvailable(getActivity());
                if (netflagt) {
                    new DownloadStatesTask(MyspaceFragement.this).execute();
                }
            } else {
                tile_names.clear();
                f_pids.clear();
                myspace.onMyspace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Message msgs = new Message();
            msgs.what = 4;
            updateDate.sendMessage(msgs);
        }
    }

    /**
     * Creates a folder named name under current through JaltaDor on the calling thread. Server
     * code 0 refreshes the listing; 2, 3, 4 and 5 show the matching message and return false.
     * Share roots are rejected before any request is made.
     */
    public boolean newFord(String name, int state) {
        JaltaDor jaltaDor1 = new JaltaDor();
        String content = null;
        if (state == 0) {
            content = jaltaDor1.mkdir(token, uid, name, current, space);
        } else {
            if ("1".equals(current)) {// 共享模块根目录下不能新建
                ShowDialog.showMessageInToast(contexts, "不能在共享根目录下新建文件夹", true);
                return false;
            }
            content = jaltaDor1.sharemkdir(token, uid, name, current, space);
        }
        // Only a toast; execution goes on, and JsonUtil.getMap decides the result.
        if ("".equals(content) || content == null) {
            ShowDialog.showMessageInToast(contexts, "连接服务器失败", true);
        }
        boolean flag = true;
        Map resmap = new HashMap();
        resmap = JsonUtil.getMap(content);
        if (resmap == null) {
            ShowDialog.showMessageInToast(contexts, "系统错误", true);
            flag = false;
        } else {

            String ecode = resmap.get("code").toString();
            if (ecode.equals("0")) {
                new DownloadStatesTask(MyspaceFragement.this).execute();
                ShowDialog.showMessageInToast(contexts, "操作成功", true);
                flag = true;
            } else if (ecode.equals("3")) {
                ShowDialog.showMessageInToast(contexts, "文件名不能包含殊字符", true);
                flag = false;
            } else if (ecode.equals("4")) {
                ShowDialog.showMessageInToast(contexts, "文件名过长", true);
                flag = false;
            } else if (ecode.equals("2")) {
                ShowDialog.showMessageInToast(contexts, "当前文件夹名已经存在", true);
                flag = false;
            } else if (ecode.equals("5")) {
                ShowDialog.showMessageInToast(contexts, "不能在别人创建的文件夹下创建文件夹", true);
                flag = false;
            }

        }
        return flag;
    }

    /**
     * Reads the cached JSON listing for f_id from FileInfo and parses it with Gson into
     * FileListBean's files. Null or empty content returns an empty list.
     */
    public List<FileBean> openlocal(String f_id) {
        List<FileBean> fileList = new ArrayList<FileBean>();
        try {
            new JaltaDor();
            String content = fileInfo.queryImageInfo(f_id, uid);
            if ("".equals(content) || content == null) {
                return new ArrayList<FileBean>();
            }
            Gson gson = new Gson();
            FileListBean filebean = null;
            try {
                // If parsing fails, an empty FileListBean is used in place of the parsed result.
                filebean = gson.fromJson(content, FileListBean.class);
            } catch (Exception _e) {
                filebean = new FileListBean();
                _e.printStackTrace();
            }
            if (filebean != null) {
                fileList = filebean.getFiles();
            } else {
                fileList = new ArrayList<FileBean>();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileList;
    }

    /**
     * Collects the level-2 (picture) entries of listlib in the background, stores them in MyApp
     * for the viewer, and records the tapped file's index in position. It then opens the viewer on
     * completion.
     */
    private class Picview extends AbstractRestTaskFragment<String, Void, List<FileBean>> {
        public Picview(Fragment fragment) {
            super(fragment);
        }

        @Override
        protected List<FileBean> doInBackground(String... params) {
            List<FileBean> result = new ArrayList<FileBean>();
            try {
                for (int i = 0; i < listlib.size(); i++) {
                    String mime = String.valueOf(listlib.get(i).getF_mime());
                    int level = SystemInfo.getLevel(mime);
                    if (level == 2) {
                        result.add(listlib.get(i));
                    }

                }
            } catch (Exception _e) {
            }

            try {
                myApp.setPicList(result);
                for (int i = 0; i < result.size(); i++) {
                    if (String.valueOf(result.get(i).getF_id()).equals(fileId)) {
                        position = i;
                        return result;
                    }

                }
            } catch (Exception _e) {
            }

            return result;
        }

        @Override
        protected void refresh(List<FileBean> result) {
            MyspaceFragement.this.startActivity();
        }
    }

    /**
     * reqFid is captured when the task is created, so a result that arrives after the user has
     * moved to another folder is discarded in refresh.
     */
    public class DownloadStatesTask extends AbstractRestTaskFragment<String, Void, List<State>> {
        private Map<String, String> message;

        private final String reqFid = current;

        public DownloadStatesTask(Fragment fragment) {
            super(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Swaps the list for the loading panel only when there were no cached rows to show
            // meanwhile.
            if (localstate == 0) {
                relativeLayout.setVisibility(View.VISIBLE);
                mPullToRefreshView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected List doInBackground(String... params) {
            List<FileBean> open = new ArrayList<FileBean>();

            try {
                if (state == 0) {
                    open = fileoprea.open(current, "-1", "-1", uid, token, contexts, space, "1", f_fid);
                } else if (state == 1) {
                    open = shareFileoprea.open(current, "-1", "-1", uid, token, contexts, space, "", f_fid);
                } else if (state == 2) {
                    open = shareFileoprea.open(current, "-1", "-1", uid, token, contexts, space, "", f_fid);
                }

                // Rebuilds the breadcrumb from fresh data in the same way loadinint does from the
                // cache.
                if (open.size() > 0) {
                    String f_pnames = open.get(0).getF_pnames().replace("[", "").replace("]", "").replace(",", "/");
                    if (state == 0) {
                        f_pnames = f_pnames.replace("我的空间", "我的文件");
                    } else if (state == 1) {
                        f_pnames = f_pnames.replace("我的空间", "我创建的共享");
                    } else if (state == 2) {
                        f_pnames = f_pnames.replace("我的空间", "我参与的共享");
                    }
                    String f_pids = open.get(0).getF_pids();

                    fpids = f_pids;
                    fpnames = f_pnames;

                } else {
                    // Builds from openfpnames, not fpnames, because loadinint may already have
                    // appended this name to fpnames; appending again would repeat it.
                    if (name != null) {
                        fpnames = openfpnames + "/" + name;
                        fpids = openfpids + ",[" + fileId + "]";
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return open;
        }

        /**
         * The raw list passed here holds FileBean rows from doInBackground.
         */
        @Override
        protected void refresh(List<State> result) {
            if (reqFid.equals(current)) {
                refreshStates(result);
            }
        }
    }

    /**
     * Same fetch as DownloadStatesTask, but it never shows the loading panel; it is used for
     * refreshes after uploads, while the list stays visible.
     */
    public class DownloadStatesTaskUp extends AbstractRestTaskFragment<String, Void, List<State>> {
        private Map<String, String> message;

        private final String reqFid = current;

        public DownloadStatesTaskUp(Fragment fragment) {
            super(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List doInBackground(String... params) {
            List<FileBean> open = new ArrayList<FileBean>();

            try {
                if (state == 0) {
                    open = fileoprea.open(current, "-1", "-1", uid, token, contexts, space, "1", f_fid);
                } else if (state == 1) {
                    open = shareFileoprea.open(current, "-1", "-1", uid, token, contexts, space, "", f_fid);
                } else if (state == 2) {
                    open = shareFileoprea.open(current, "-1", "-1", uid, token, contexts, space, "", f_fid);
                }

                if (open.size() > 0) {
                    String f_pnames = open.get(0).getF_pnames().replace("[", "").replace("]", "").replace(",", "/");
                    if (state == 0) {
                        f_pnames = f_pnames.replace("我的空间", "我的文件");
                    } else if (state == 1) {
                        f_pnames = f_pnames.replace("我的空间", "我创建的共享");
                    } else if (state == 2) {
                        f_pnames = f_pnames.replace("我的空间", "我参与的共享");
                    }
                    String f_pids = open.get(0).getF_pids();

                    fpids = f_pids;
                    fpnames = f_pnames;

                } else {
                    if (name != null) {
                        fpnames = openfpnames + "/" + name;
                        fpids = openfpids + ",[" + fileId + "]";
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return open;
        }

        @Override
        protected void refresh(List<State> result) {
            if (reqFid.equals(current)) {
                refreshStates(result);
            }
        }
    }

    /**
     * Folder id from the latest upload broadcast; refreshUp compares it with current.
     */
    public String upfid;

    private void init() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(REFRESH_UP);
        contexts.registerReceiver(mreceiver, filter);
    }

    /**
     * Passes the upload notice to the updateDate handler instead of refreshing directly from
     * onReceive.
     */
    public BroadcastReceiver mreceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Message msg = new Message();

            if (action.equals(REFRESH_UP)) {
                upfid = intent.getExtras().getString("upfid");
                msg.what = UPDATE_REFRESH;
                updateDate.sendMessage(msg);
            }
        }
    };
}
