/*
 * Lets the user browse a remote folder tree and pick the folder that automatic photo upload should
 * write into, then stores that choice. onCreate reads the login values from preferences and the
 * mode from the "states" extra, then starts DownloadStatesTask. The two tasks fetch folder lists
 * in the background through getDa (own files, shares, or the list of spaces) or getFmDa (folders
 * inside a chosen space), and refreshStates binds the result to the ListView through
 * ListViewAdapter. Tapping a row descends into it, the row's radio button records file_id, fpnames
 * and owner data, and the confirm button checks these before saving them and restarting the upload
 * service. The fields current, currentid, back and listlib carry navigation state between clicks,
 * tasks, onBackPressed and the adapter, while toasts go through the updateDate handler by message
 * code.
 */
package com.solvolia.activity.setting;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.SystemInfo;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.android.AbstractRestTask;
import com.solvolia.android.ActivityAsync;
import com.solvolia.sqliteHelper.CheckUpdateTable;
import com.solvolia.util.IntentUtil;
import com.solvolia.util.JsonUtil;
import com.solvolia.util.NetConnection;
import com.solvolia.util.ShowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jaltaDor.com.nds.JaltaDor;

public class SeldetailDirActivity extends AbstractAsyncActivity {

    /**
     * Rows now on screen. refreshStates replaces the list after every load, and DirOnclick
     * replaces it when a new folder is put in front. The adapter reads f_mime from it by position,
     * so it must stay aligned with the adapter's own list.
     */
    private List<Map<String, Object>> listlib = new ArrayList<Map<String, Object>>();
    private String file_id;
    private String file_name;
    private ListView lv;
    /**
     * Id of the folder being viewed, starting at "-1". onBackPressed parses it as an int and
     * climbs to the parent only when it is above 1. In mode "3", "-1" marks the list of spaces,
     * where getView hides the radio buttons.
     */
    private String current = "-1";
    private String dst = "1";
    private TextView seldir;
    private String uid;
    /**
     * Raised on each downward load and lowered on each step up in onBackPressed.
     */
    private int count = -1;
    private ListViewAdapter va;
    private Button selsur , mkdir;
    private Button selcanl;
    private String space;
    private Context context;
    private SharedPreferences preferences;
    private String state;
    private String token;
    private String fpnames;
    private ImageView backButton;
    /**
     * Holds at most one entry, position to 100, because the radio click clears the map before it
     * puts the new position.
     */
    private HashMap<Integer, Integer> ramap = new HashMap<Integer, Integer>(); //记住点了的标志
    /**
     * f_type of the row picked by radio. On confirm, isshare becomes "1" only when the mode is "2"
     * and this value is "2".
     */
    private String iszone = "0";
    private MyApp myApp;
    /**
     * f_id of the picked folder. getView checks a row's radio only when that row's f_id equals
     * this value, so the mark follows the folder id across reloads rather than a list position.
     */
    private String selFid;
    /**
     * Scratch list that DirOnclick fills with the new folder's info and then extends with the old
     * rows, so the new folder appears first.
     */
    private List<Map<String, Object>> fileInfo = new ArrayList<Map<String, Object>>();
    private String username;
    private String ownername;
    private String ftype;
    /**
     * Id of the folder whose children load next. Both tasks read it when their background step
     * runs, not when they are created.
     */
    private String currentid;
    /**
     * space_id of the space chosen in mode "3". getFmDa, mkdir and the confirm button use it in
     * place of the user's own space.
     */
    private String homeSpace;
    /**
     * space_comment of a space tapped at the top level of mode "3". It becomes the first path
     * segment of fpnames, for example "/" plus that comment.
     */
    private String f_pname;
    private String uploadid;
    private View mkView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        MyApp.getInstance().addActivity(this);
        setContentView(R.layout.activity_sel_cdir);
        myApp = (MyApp) getApplicationContext();
        // Login values come from the "ndsuserInfo" preferences, and each one falls back to an
        // empty string when it was never stored.
        preferences = getSharedPreferences("ndsuserInfo", 0);
        uid = preferences.getString("userId", "");
        username = preferences.getString("name", "");
        space = preferences.getString("space", "");
        token = preferences.getString("usr_token", "");

        Intent intent = getIntent();
        // The int extra "state" sets the starting folder id. A missing extra gives 0, which
        // becomes "0". The mode itself comes from the separate string extra "states".
        currentid = String.valueOf(intent.getIntExtra("state",0));

        state = intent.getStringExtra("states");
        uploadid =  intent.getStringExtra("uploadid");

        seldir = (TextView) findViewById(R.id.sel_path);
        selsur = (Button) findViewById(R.id.sel_up);
        selcanl = (Button) findViewById(R.id.sel_canl);
        mkdir  = (Button) findViewById(R.id.mk_dir);
        mkView = (View) findViewById(R.id.mk_view);
        // Outside mode "0", the create-folder button and its divider are hidden while the root id
        // "1" is shown. OnItemClick and onBackPressed repeat this check after each move.
        if(!"0".equals(state)){
            if("1".equals(currentid))
            {
                mkdir.setVisibility(View.INVISIBLE);
                mkView.setVisibility(View.INVISIBLE);
            }
        }

        mkdir.setOnClickListener(new DirOnclick());
        seldir.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens SelImageDirActivity with request code 16. onActivityResult here only
                // defers to super.
                IntentUtil.startActivityForResult(SeldetailDirActivity.this, SelImageDirActivity.class, 16, 16);
            }
        });

        selsur.setOnClickListener(new OnClickListener() {

            @SuppressWarnings("unchecked")
            @Override
            public void onClick(View v){
                // When no folder was picked by radio, the root "1" counts as the choice only in
                // modes "0" and "3". Its label is "/我的文件" in mode "0" and "/" plus the space
                // comment in mode "3". Any other case raises message 11 and stops.
                if (file_id == null || "".equals(file_id)) {
                    if ((state.equals("0") || state.equals("3")) && currentid.equals("1")){
                        file_id = currentid;
                        if (state.equals("0")){
                            fpnames = "/我的文件";
                        }else{
                            fpnames = "/"+ f_pname;
                        }
                    }else {
                        Message msg = new Message();
                        msg.what = 11;
                        updateDate.sendMessage(msg);
                        return;
                    }
                }
                // Ownership gate. In modes "1" and "2", a folder owned by another user is refused
                // unless its f_type is "2". In mode "3", any other owner is refused. When
                // ownername is still null, because no row was tapped or picked, both tests are
                // skipped.
                if (ownername !=null && (state.equals("1") || state.equals("2")) && !username.equals(ownername) && !ftype.equals("2")) {
                    Message msg = new Message();
                    msg.what = 12;
                    updateDate.sendMessage(msg);
                }else if (ownername != null && state.equals("3") && !username.equals(ownername)) {
                    Message msg = new Message();
                    msg.what = 12;
                    updateDate.sendMessage(msg);
                }else {

                    // The album list held by MyApp must hold at least one entry. With none,
                    // message 15 asks the user to pick an album and nothing is saved.
                    int dirlen = myApp.getPhotoDirList().size();
                    if(dirlen < 1) {
                        Message msg = new Message();
                        msg.what = 15;
                        updateDate.sendMessage(msg);
                    }else {
                        String isshare = "0" ;
                        //此时是定时上传共享非区域共享 isshare为1
                        if("2".equals(state) && iszone.equals("2"))
                            isshare = "1";
                        // Mode "3" saves against the chosen space (homeSpace). Every other mode
                        // saves against the user's own space from preferences.
                        String spaceid = "";
                        if(!state.equals("3")) 	spaceid =  space;
                        else 	spaceid =  homeSpace ;

                        // The upload service is stopped before the new path rows and preferences
                        // are written, and it is started again with the same intent at the end of
                        // this branch.
                        Intent stopintent = new Intent ("action.UpPicService");
                        stopService(stopintent);

                        CheckUpdateTable.insertPhotoPath(context , uid, file_id, fpnames, myApp.getPhotoDirList(), isshare,spaceid);

                        // The chosen folder id goes under the user id plus "autoId", and "0" under
                        // the user id plus "defultPic". Keying by uid keeps separate settings for
                        // each account on the device.
                        Editor editor   =   preferences.edit();
                        editor.putString(uid+"autoId" ,file_id);
                        editor.putString(uid+"defultPic","0");
                        editor.commit();
                        List<String> strs = myApp.getPhotoDirList();
                        Log.e("xc",""+strs);
                        Map<String, FileObserver> fileSerMap =  myApp.getFileSerMap();
                        // Every FileObserver in the app-wide map stops watching before the service
                        // restarts. Null entries are skipped.
                        for(Entry<String, FileObserver> entry: fileSerMap.entrySet()){
                            FileObserver fileSer = entry.getValue();
                            if(fileSer !=null){
                                fileSer.stopWatching();
                            }
                        }
                        startService(stopintent);

                        // This screen closes, SetAutoPicActivity opens, and the earlier picker
                        // held in SelDirActivity.selDir is closed too, so both pickers leave the
                        // back stack.
                        finish();
                        IntentUtil.start_activity(SeldetailDirActivity.this, SetAutoPicActivity.class);
                        SelDirActivity.selDir.finish();
                    }
                }
            }
        });

        selcanl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                IntentUtil.start_activity(SeldetailDirActivity.this, SetAutoPicActivity.class);
                // Cancel follows the same exit path as confirm but writes nothing.
                SeldetailDirActivity.super.finish();
                SelDirActivity.selDir.finish();
            }
        });

        backButton = (ImageView) findViewById(R.id.reback);
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Without a network only a toast is shown. The first load still starts, and getDa then
        // returns an empty list.
        boolean flag = NetConnection.isNetworkAvailable(context);
        if (!flag)
            ShowDialog.showMessageInToast(context, "网络异常", true);
        count++;
        new DownloadStatesTask(this).execute();
    }

    /**
     * Called from each task's refresh with the fetched rows. It swaps in the new list, shows the
     * k_end background when the list is empty, resets the scroll to the top and builds a fresh
     * adapter, so va always points at the adapter for the latest load. Any exception is reported
     * as message 4.
     */
    private void refreshStates(List<Map<String, Object>> states) {
        try {
            listlib = states;
            int filesize = listlib.size();
            lv = (ListView) findViewById(R.id.sel_dir);
            if (filesize < 1) {
                lv.setBackgroundResource(R.drawable.k_end);
            } else {
                lv.setBackgroundDrawable(null);
            }
            lv.setOnItemClickListener(new OnItemClick());
            lv.setSelection(0);

            va = new ListViewAdapter(this, states);
            lv.setAdapter(va);
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            msg.what = 4;
            updateDate.sendMessage(msg);
        }
    }


    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> getDa(String fid) {
        Map<String, Object> resMap = new HashMap<String, Object>();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> dirList = new ArrayList<Map<String, Object>>();
        try {
            boolean flag = NetConnection.isNetworkAvailable(this);
            if (!flag) {
                ShowDialog.showMessageInToast(context, "网络异常！", true);
            } else {
                JaltaDor jaltaDor = new JaltaDor();
                String open = "";
                if (state.equals("0")) {
                    open = jaltaDor.open(fid, "-1", "-1", uid, token, space, "1","0");
                } else if (state.equals("1")) {
                    String type = "O";
                    open = jaltaDor.openShare(token, uid, fid, "-1", "-1", type);
                } else if (state.equals("2")) {
                    String type = "M";
                    open = jaltaDor.openShare(token, uid, fid, "-1", "-1", type);
                } else  {
                    open = jaltaDor.getFamliyList(uid, token, null);
                    // Marks that the space list is loaded, so the next back press in mode "3"
                    // returns the result instead of reloading the same list.
                    back = true;
                }
                list = new ArrayList<Map<String, Object>>();
                String code = "";
                if ("".equals(open) || open == null) {
                    ShowDialog.showMessageInToast(context, "连接服务器失败！", true);
                    return list;
                }
                resMap = JsonUtil.getMap(open);
                if (resMap == null) {
                    ShowDialog.showMessageInToast(context, "网络异常，请重新登录", true);
                    return list;
                }
                code = resMap.get("code").toString();

                if(code.equals("2")){
                    dirList  = new ArrayList<Map<String, Object>>();
                }
                List<Map<String, Object>> fileList = null;
                if(!state.equals("3")){
                    // The "files" value is parsed again as a list. Only folders are copied into
                    // dirList, because only a folder can be an upload target.
                    fileList = JsonUtil.getList(resMap.get("files").toString());
                    for(int i=0; i<fileList.size(); i++){
                        if(String.valueOf(fileList.get(i).get("f_mime")).equals("directory")){
                            dirList.add(fileList.get(i));
                        }
                    }
                }else{
                    fileList = JsonUtil.getList(resMap.get("spaces").toString());
                    dirList = fileList;
                }

                // listlib is set only by refreshStates, on the UI thread.
                System.gc();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            msg.what = 4;
            updateDate.sendMessage(msg);
            super.finish();

        }
        return dirList;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> getFmDa(String fid) {
        if("0".equals(currentid)){
            currentid = "1";
        }
        Map<String, Object> resMap = new HashMap<String, Object>();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> dirList = new ArrayList<Map<String, Object>>();
        try {
            boolean flag = NetConnection.isNetworkAvailable(this);
            if (!flag) {
                ShowDialog.showMessageInToast(context, "网络异常！", true);
            } else {

                JaltaDor jaltaDor = new JaltaDor();
                String open = "";
                List<Map<String, Object>> fileList = null;
                // Unlike getDa's mode "0" call, this passes homeSpace as the space and "1" as the
                // last argument.
                open = jaltaDor.open(fid, "-1", "-1", uid, token, homeSpace, "1","1");
                list = new ArrayList<Map<String, Object>>();
                String code = "";
                if ("".equals(open) || open == null) {
                    ShowDialog.showMessageInToast(context, "连接服务器失败！", true);
                    return list;
                }
                resMap = JsonUtil.getMap(open);
                if (resMap == null) {
                    ShowDialog.showMessageInToast(context, "网络异常，请重新登录", true);
                    return list;
                }
                code = resMap.get("code").toString();
                if(code.equals("2")){
                    dirList  = new ArrayList<Map<String, Object>>();
                }
                fileList = JsonUtil.getList(resMap.get("files").toString());
                for(int i=0; i<fileList.size(); i++){
                    if(String.valueOf(fileList.get(i).get("f_mime")).equals("directory")){
                        dirList.add(fileList.get(i));
                    }
                }
                System.gc();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            msg.what = 4;
            updateDate.sendMessage(msg);
            super.finish();

        }
        return dirList;
    }

    /**
     * Rebinds the list after a radio click. The first call creates the adapter over listlib, and
     * later calls only notify it, so getView re-evaluates every row against the new selFid.
     */
    public void initAdapter() {
        if (va == null) {
            va = new ListViewAdapter(context, listlib);
            lv.setAdapter(va);
        } else {
            va.notifyDataSetChanged();
        }
    }

    /**
     * Handles a tap on a row, which descends into the tapped folder or space rather than selecting
     * it. Each branch repeats the ownership rules of the confirm button before it starts a load,
     * so the user cannot browse into another user's folder.
     */
    class OnItemClick implements OnItemClickListener {
        public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                long id) {
            try {
                // The create-folder button is shown first and hidden again below if the tap ends
                // at the root of a non-own mode.
                mkdir.setVisibility(View.VISIBLE);
                mkView.setVisibility(View.VISIBLE);
                if(!state.equals("3")){

                    ownername = String.valueOf(listlib.get(position).get("f_owner_name"));
                    ftype = String.valueOf(listlib.get(position).get("f_type"));
                    // A folder owned by someone else is refused unless its f_type is "2". Only the
                    // toast appears, and no navigation happens.
                    if (!username.equals(ownername) && !ftype.equals("2")){
                        Message msg = new Message();
                        msg.what = 12;
                        updateDate.sendMessage(msg);
                        if(!"0".equals(state) && "1".equals(currentid)){
                            mkdir.setVisibility(View.INVISIBLE);
                            mkView.setVisibility(View.INVISIBLE);
                        }
                    }else {
                        boolean flag = NetConnection.isNetworkAvailable(context);
                        if (!flag) {
                            Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Map<String, Object> map = listlib.get(position);
                            current = String.valueOf(map.get("f_id"));
                            String mime = String.valueOf(map.get("f_mime"));
                            String fid = String.valueOf(map.get("f_id"));
                            String fpid = String.valueOf(map.get("f_pid"));
                            String fpname = String.valueOf(map.get("f_pnames"));
                            String fname = String.valueOf(map.get("f_name"));
                            // Turns a list-like value such as "[a,b]" into "a/b" by dropping the
                            // brackets and turning commas into slashes.
                            fpname = fpname.replace("[", "").replace("]", "").replace(",", "/");

                            // The tapped id becomes both the viewed folder and the folder to load
                            // next, before any task starts, because the task reads currentid when
                            // it runs.
                            dst = fid;
                            currentid = fid;
                            setPid(fid);
                            if (mime.equalsIgnoreCase("directory")) {
                                try {
                                    count++;

                                    new DownloadStatesTask(SeldetailDirActivity.this).execute();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Message msg = new Message();
                                    msg.what = 4;
                                    updateDate.sendMessage(msg);
                                    SeldetailDirActivity.super.finish();
                                }
                            }
                        }
                    }
                }else{
                    // In mode "3", rows carrying space_id are spaces, so the tapped space becomes
                    // the space for later loads and for mkdir.
                    if(listlib.get(position).get("space_id") !=null) 	homeSpace = String.valueOf(listlib.get(position).get("space_id"));
                    // At the top level (currentid "0"), the space's comment is kept as the first
                    // path segment for fpnames.
                    if("0".equals(currentid)){
                        f_pname = String.valueOf(listlib.get(position).get("space_comment"));
                    }
                    // Rows with f_owner_name are folders inside a space. Here any other owner is
                    // refused, with no exception for f_type.
                    if(listlib.get(position).get("f_owner_name") != null ){
                        ownername = String.valueOf(listlib.get(position).get("f_owner_name"));
                        ftype = String.valueOf(listlib.get(position).get("f_type"));
                        if (!username.equals(ownername)){
                            Message msg = new Message();
                            msg.what = 12;
                            updateDate.sendMessage(msg);
                        }else {
                            boolean flag = NetConnection.isNetworkAvailable(context);
                            if (!flag) {
                                Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                Map<String, Object> map = listlib.get(position);
                                current = String.valueOf(map.get("f_id"));
                                String mime = String.valueOf(map.get("f_mime"));
                                String fid = String.valueOf(map.get("f_id"));
                                String fpid = String.valueOf(map.get("f_pid"));
                                String fpname = String.valueOf(map.get("f_pnames"));
                                String fname = String.valueOf(map.get("f_name"));
                                fpname = fpname.replace("[", "").replace("]", "").replace(",", "/");

                                dst = fid;
                                currentid = fid;
                                setPid(fid);
                                if (mime.equalsIgnoreCase("directory")) {
                                    try {
                                        count++;

                                        new fmStatesTask(SeldetailDirActivity.this).execute();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Message msg = new Message();
                                        msg.what = 4;
                                        updateDate.sendMessage(msg);
                                        SeldetailDirActivity.super.finish();
                                    }
                                }
                            }
                        }
                    }else{
                        // A row without an owner is a space itself, so the root "1" of that space
                        // is opened through fmStatesTask.
                        current = "1";
                        dst = "1";
                        currentid = "1";
                        setPid("1");
                        count++;
                        new fmStatesTask(SeldetailDirActivity.this).execute();
                    }

                }
            } catch (Exception e) {
                // Message 2 has no case in updateDate, so only message 4's toast shows before the
                // screen closes.
                e.printStackTrace();
                Message msgs = new Message();
                msgs.what = 2;
                updateDate.sendMessage(msgs);

                Message msg = new Message();
                msg.what = 4;
                updateDate.sendMessage(msg);
                SeldetailDirActivity.super.finish();
            }

        }
    }

    /**
     * True while the space list of mode "3" is loaded. getDa and onBackPressed set it, and
     * fmStatesTask clears it once it loads a folder inside a space.
     */
    private boolean back = false;

    @Override
    public void onBackPressed() {
        try {
            boolean flag = NetConnection.isNetworkAvailable(context);
            if (!flag) {
                ShowDialog.showMessageInToast(context, "网络异常！", true);
            } else {
                // Ids of 1 or below, including the starting "-1", are treated as top level. A
                // non-numeric id throws and ends in message 4.
                if (Integer.parseInt(current) > 1) { // 点向上键返回上一级父文件时
                    count--;
                    JaltaDor jaltaDor = new JaltaDor();
                    Map<String, Object> map = null;
                    List<Map<String, Object>> fileInfo = null;
                    String fileInfoStr = jaltaDor.getFileInfo(token, current);
                    map = JsonUtil.getMap(fileInfoStr);
                    fileInfo = JsonUtil.getList(map.get("files").toString());
                    map = fileInfo.get(0);
                    current = String.valueOf(map.get("f_pid"));

                    currentid = current;
                    if(!"0".equals(state)){
                        if("1".equals(currentid))
                        {
                            mkdir.setVisibility(View.INVISIBLE);
                            mkView.setVisibility(View.INVISIBLE);
                        }
                    }
                    // The reload uses the task that matches the mode. Mode "3" stays inside the
                    // chosen space through getFmDa.
                    if (!state.equals("3")){
                        new DownloadStatesTask(this).execute();
                    } else {
                        new fmStatesTask(this).execute();
                    }
                } else if (state.equals("3")){ //当返回的时候 点击的是家庭空间时
                    if (back){
                        Intent intent = new Intent();
                        intent.putExtra("file_id", file_id);
                        intent.putExtra("fpnames", fpnames);
                        intent.putExtra("states", state);
                        intent.putExtra("homeSpace", homeSpace);
                        // Result code 11 carries the picked folder id, its path label, the mode
                        // and the space to the caller, even if nothing was picked.
                        setResult(11, intent);
                        super.finish();
                        return;
                    }
                    // getDa ignores the folder id in mode "3", so resetting current and currentid
                    // after the task starts does not change which list loads. current "-1" then
                    // makes getView hide the radio buttons for the spaces.
                    new DownloadStatesTask(this).execute();
                    current = "-1";
                    currentid = "0";
                    back = true;
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("file_id", file_id);
                    intent.putExtra("fpnames", fpnames);
                    intent.putExtra("states", state);
                    intent.putExtra("homeSpace", homeSpace);
                    setResult(11, intent);
                    super.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Message msgs = new Message();
            msgs.what = 2;
            updateDate.sendMessage(msgs);

            Message msg = new Message();
            msg.what = 4;
            updateDate.sendMessage(msg);
            super.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Created with no Looper argument while the activity is built, so it is bound to the main
     * thread. Background steps and click handlers post codes here to show toasts. Codes with no
     * case, such as 2, are ignored.
     */
    Handler updateDate = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 3:

                    Toast toast = Toast.makeText(
                            getApplicationContext(),
                            "操作成功",
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    break;
                case 11:
                    ShowDialog.showMessageInToast(context, "请选择云端目录", true);
                    break;
                case 12:
                    ShowDialog.showMessageInToast(context, "不能备份照片到别人创建的文件夹", true);
                    break;
                case 15:
                    ShowDialog.showMessageInToast(context, "请选择相册", true);
                    break;
                case 4:
                    Toast.makeText(
                            context.getApplicationContext(),
                            "连接服务器失败", Toast.LENGTH_LONG)
                            .show();
                    break;
            }
        }
    };

    /**
     * Loads the folder list for modes "0", "1" and "2", and the space list for mode "3". It passes
     * currentid as read when the background step runs, and its refresh hands the result to
     * refreshStates.
     */
    public class DownloadStatesTask extends
            AbstractRestTask<String, Void, List<Map<String, Object>>> {
        private String mfid = "1";
        private Map<String, String> message;

        public DownloadStatesTask(ActivityAsync activity) {
            super(activity);
        }


        @Override
        protected List<Map<String, Object>> doInBackground(
                String... params) {
            List<Map<String,Object>> open = getDa(currentid);
            return open;
        }


        @Override
        protected CharSequence getMessage() {
            return context.getResources().getString(
                    R.string.text_loading);
        }

        @Override
        protected void refresh(List<Map<String, Object>> result) {
            refreshStates(result);
        }

    }

    /**
     * Loads folders inside the chosen space for mode "3" through getFmDa, then hands them to
     * refreshStates like DownloadStatesTask.
     */
    public class fmStatesTask extends
            AbstractRestTask<String, Void, List<Map<String, Object>>> {
        private String mfid = "1";
        private Map<String, String> message;

        public fmStatesTask(ActivityAsync activity) {
            super(activity);
        }


        @Override
        protected List<Map<String, Object>> doInBackground(
                String... params) {
            List<Map<String,Object>> open = getFmDa(currentid);
            // Clearing back here means the next back press at the root of a space reloads the
            // space list instead of returning the result.
            back = false;
            return open;
        }

        @Override
        protected CharSequence getMessage() {
            return context.getResources().getString(
                    R.string.text_loading);
        }

        @Override
        protected void refresh(List<Map<String, Object>> result) {
            refreshStates(result);
        }

    }

    /**
     * Row views. getView also stores each one as a keyed tag on the row, so they can be recovered
     * after the plain tag is overwritten.
     */
    static class ViewHolder {
        ImageView iv;
        TextView tv_appname;
        TextView tv_packagename;
        RadioButton ra;
    }

    /**
     * Binds folder or space rows, chosen by the mode, with a radio button for picking the upload
     * target. Its list is set in the constructor and replaced through setPkInfos when DirOnclick
     * puts a new folder in front.
     */
    class ListViewAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<Map<String, Object>> pkInfos;

        public List<Map<String, Object>> getPkInfos() {
            return pkInfos;
        }

        public void setPkInfos(List<Map<String, Object>> pkInfos) {
            this.pkInfos = pkInfos;
        }

        public ListViewAdapter(Context context, List<Map<String, Object>> packageInfos) {
            inflater = LayoutInflater.from(context);
            pkInfos = packageInfos;
        }

        public int getCount() {
            return pkInfos.size();
        }

        public Object getItem(int arg0) {
            return pkInfos.get(arg0);
        }

        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder = null;
                int level;
                // A new row stores its child views under their own view ids as keys and the holder
                // as its plain tag. On reuse the plain tag is replaced by the position, so the
                // holder is rebuilt from the keyed tags, which setTag(Object) does not touch.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.cdir_items, null);
                    holder = new ViewHolder();
                    holder.tv_appname = (TextView) convertView.findViewById(R.id.lv_file_name);
                    holder.tv_packagename = (TextView) convertView.findViewById(R.id.lv_file_modify);
                    holder.iv = (ImageView) convertView.findViewById(R.id.lv_icon);
                    holder.ra = (RadioButton) convertView.findViewById(R.id.sel_up_cb);
                    convertView.setTag(R.id.sel_up_cb, holder.ra);
                    convertView.setTag(R.id.lv_file_name, holder.tv_appname);
                    convertView.setTag(R.id.lv_file_modify, holder.tv_packagename);
                    convertView.setTag(R.id.lv_icon, holder.iv);
                    convertView.setTag(holder);
                } else {
                    convertView.setTag(position);
                    holder = new ViewHolder();
                    holder.ra = (RadioButton) convertView.getTag(R.id.sel_up_cb);
                    holder.tv_appname = (TextView) convertView.getTag(R.id.lv_file_name);
                    holder.tv_packagename = (TextView) convertView.getTag(R.id.lv_file_modify);
                    holder.iv = (ImageView) convertView.getTag(R.id.lv_icon);
                }
                if(!state.equals("3")){
                    holder.tv_appname.setText(pkInfos.get(position).get("f_name").toString());
                    holder.tv_packagename.setText(pkInfos.get(position).get("f_modify").toString());
                    String mime = String.valueOf(listlib.get(position).get("f_mime"));
                    level = SystemInfo.getLevel(mime);

                    // The ramap result is always overridden by the selFid test just below, so the
                    // final check state depends only on whether this row's f_id matches the picked
                    // folder.
                    holder.ra.setChecked(ramap.get(position)!=null);
                    holder.ra.setTag(position);
                    if(selFid != null && selFid.equals(String.valueOf(pkInfos.get(position).get("f_id")))){
                        holder.ra.setChecked(true);
                    }else{
                        holder.ra.setChecked(false);
                    }

                }else{
                    // In mode "3", current "-1" means the spaces are listed. There the radio and
                    // the create-folder button are hidden, and a space is chosen by tapping its
                    // row.
                    if(current.equals("-1")){
                        holder.ra.setVisibility(View.INVISIBLE);
                        mkdir.setVisibility(View.INVISIBLE);
                        mkView.setVisibility(View.INVISIBLE);
                    }else{
                        holder.ra.setVisibility(View.VISIBLE);
                    }
                    // Space rows carry space_comment and get the fixed personspace icon. Folder
                    // rows show name and modified time, and their icon level comes from
                    // SystemInfo.getLevel for the f_mime.
                    if(pkInfos.get(position).get("space_comment") != null ){
                        holder.tv_appname.setText(pkInfos.get(position).get("space_comment").toString());
                        holder.iv.setImageDrawable(context.getResources().getDrawable(R.drawable.personspace));

                        holder.ra.setChecked(ramap.get(position)!=null);
                        holder.ra.setTag(position);
                        if(selFid != null && selFid.equals(String.valueOf(pkInfos.get(position).get("f_id"))))	holder.ra.setChecked(true);
                        else 	holder.ra.setChecked(false);
                    }else{
                        holder.tv_appname.setText(pkInfos.get(position).get("f_name").toString());
                        holder.tv_packagename.setText(pkInfos.get(position).get("f_modify").toString());
                        String mime = String.valueOf(listlib.get(position).get("f_mime"));
                        level = SystemInfo.getLevel(mime);
                        holder.iv.getDrawable().setLevel(level);
                        holder.ra.setChecked(ramap.get(position)!=null);
                        holder.ra.setTag(position);
                        if(selFid != null && selFid.equals(String.valueOf(pkInfos.get(position).get("f_id")))){
                            holder.ra.setChecked(true);
                        }else{
                            holder.ra.setChecked(false);
                        }
                    }
                }


                holder.ra.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The radio's tag is its row position. Subtracting the first visible
                        // position gives the child index, for example row 12 with row 10 first on
                        // screen gives child 2, whose radio is read back from its keyed tag.
                        int index = Integer.parseInt(v.getTag().toString());
                        int i = lv.getFirstVisiblePosition();
                        View view = lv.getChildAt(index -i);
                        RadioButton ra = (RadioButton) view.getTag(R.id.sel_up_cb);
                        ramap.clear();
                        ramap.put(index, 100);

                        // In modes "3" and "0", rows with f_id are folders and can be picked.
                        // Their path label replaces "我的空间" with the mode's root label, turns the
                        // list form into slashes and appends the folder name. For example,
                        // "[我的空间,a]" with name "b" gives "/我的文件/a/b" in mode "0".
                        if (state.equals("3") || state.equals("0")){
                            if(pkInfos.get(index).get("f_id") != null ){	//判断是否基础节点
                                file_id = String.valueOf(pkInfos.get(index).get("f_id"));
                                selFid = file_id;
                                fpnames = String.valueOf(pkInfos.get(index).get("f_pnames"));
                                iszone =  String.valueOf(pkInfos.get(index).get("f_type"));
                                if(state.equals("0")){	fpnames = fpnames.replace("我的空间", "/我的文件");}
                                else {		fpnames = fpnames.replace("我的空间", "/"+f_pname);	}
                                fpnames = fpnames.replace("[", "").replace("]", "").replace(",", "/")+"/"+pkInfos.get(index).get("f_name");
                                ownername = String.valueOf(pkInfos.get(index).get("f_owner_name"));
                                ftype = String.valueOf(pkInfos.get(index).get("f_type"));
                                // Mode "0" skips the ownership test. In mode "3" a folder owned by
                                // someone else is refused, its mark is cleared and the list is
                                // redrawn.
                                if (!username.equals(ownername) && !state.equals("0")){
                                    Message msg = new Message();
                                    msg.what = 12;
                                    updateDate.sendMessage(msg);
                                    ramap.clear();
                                    ra.setChecked(false);
                                    initAdapter();
                                }else {
                                    ra.setChecked(true);
                                    initAdapter();
                                }
                            }else { //基础空间
                                // A space row without f_id picks that space's root "1" and records
                                // its space_id.
                                file_id = "1";
                                selFid = file_id;
                                fpnames =  "我的文件";
                                homeSpace = String.valueOf(pkInfos.get(index).get("space_id"));
                            }

                        }else {
                            // Modes "1" and "2" label the path with their own root text. They
                            // refuse folders owned by someone else unless f_type is "2", matching
                            // the confirm button's test.
                            file_id = String.valueOf(pkInfos.get(index).get("f_id"));
                            selFid = file_id;
                            fpnames = String.valueOf(pkInfos.get(index).get("f_pnames"));
                            if(state.equals("1")){	fpnames = fpnames.replace("我的空间", "/我创建的共享");}
                            else {		fpnames = fpnames.replace("我的空间", "/我参与的共享");	}

                            iszone =  String.valueOf(pkInfos.get(index).get("f_type"));
                            fpnames = fpnames.replace("[", "").replace("]", "").replace(",", "/")+"/"+pkInfos.get(index).get("f_name");

                            ownername = String.valueOf(pkInfos.get(index).get("f_owner_name"));
                            ftype = String.valueOf(pkInfos.get(index).get("f_type"));

                            if (!username.equals(ownername) && !ftype.equals("2")){
                                Message msg = new Message();
                                msg.what = 12;
                                updateDate.sendMessage(msg);
                                ramap.clear();
                                ra.setChecked(false);
                                initAdapter();
                            }else{
                                ra.setChecked(true);
                                initAdapter();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // A binding failure sends message 4 and closes the whole screen.
                e.printStackTrace();
                Message msg = new Message();
                msg.what = 4;
                updateDate.sendMessage(msg);
                SeldetailDirActivity.super.finish();

            }
            return convertView;
        }

    }
    /**
     * Reassigned every time the create-folder dialog opens.
     */
    Button sureButton, cancelButton;
    EditText filename;
    /**
     * Opens a dialog that creates a folder under currentid, in the user's space or in homeSpace
     * for mode "3". The new folder is fetched and shown first in the list.
     */
    class DirOnclick implements OnClickListener {

        @SuppressWarnings("unchecked")
        public void onClick(View v){

            final List<Map<String, Object>> dirList = listlib;
            final Dialog dlg = new Dialog(context,R.style.edit_AlertDialog_style);

            dlg.setContentView(R.layout.makedir);
            TextView title = (TextView) dlg.findViewById(R.id.dialog_title);
            title.setText("新建文件夹");
            dlg.show();

            filename = (EditText) dlg.findViewById(R.id.edit_dialog_input);
            filename.setHint("请输入名称");
            sureButton = (Button) dlg.findViewById(R.id.edit_dialog_username_ok);
            cancelButton = (Button) dlg.findViewById(R.id.edit_dialog_username_cancel);

            sureButton.setOnClickListener(new OnClickListener() {


                public void onClick(View v) {
                    boolean flag = NetConnection.isNetworkAvailable(context);
                    if (flag) {
                        String name = filename.getText().toString().trim();
                        // The trimmed name must not be empty and must contain none of / ? * , : \
                        // " < > |. Each rejection shows a toast and leaves the dialog open.
                        if (!name.equals("") && name != null) {
                            if(name.indexOf("/") != -1 || name.indexOf("?") != -1 || name.indexOf("*") != -1 ||
                                    name.indexOf(",") != -1 || name.indexOf(":") != -1 || name.indexOf("\\") != -1 ||
                                    name.indexOf("\"") != -1 || name.indexOf("<") != -1 ||  name.indexOf(">") != -1 || name.indexOf("|") != -1){
                                ShowDialog.showMessageInToast(context, "文件名不能为特殊字符", true);
                                return;
                            }

                        }else{
                            ShowDialog.showMessageInToast(context, "文件名不能为空", true);
                            return;
                        }

                        String content = "" , code = "";
                        JaltaDor jaltaDor = new JaltaDor();
                        if(!state.equals("3"))	content = jaltaDor.mkdir(token, uid, name, currentid, space);
                        else content = jaltaDor.mkdir(token, uid, name, currentid, homeSpace);

                        if ("".equals(content) || content == null) {
                            ShowDialog.showMessageInToast(context, "连接服务器失败", true);
                        }
                        Map<String ,Object> map = new HashMap<String ,Object>();
                        map = JsonUtil.getMap(content);
                        if(map == null)
                            ShowDialog.showMessageInToast(context, "系统错误", true);
                        else {
                            code = map.get("code").toString();
                            // Code "0" means the folder was made. Its info is fetched,
                            // f_owner_name is set to the current user so the ownership checks
                            // accept it, and it is put before the old rows.
                            if (code.equals("0")) {
                                dlg.cancel();
                                String fid = String.valueOf(map.get("f_id"));
                                String fileRes = jaltaDor.getFileInfo(token, fid);
                                Map<String, Object> fielMap = new HashMap<String, Object>();
                                try {
                                    fielMap = JsonUtil.getMap(fileRes);
                                    String filecode = fielMap.get("code").toString();
                                    // If the info reply's code is not "0", fileInfo stays empty,
                                    // and the rows below simply rebuild the old list.
                                    fileInfo = new ArrayList<Map<String, Object>>();
                                    if("0".equals(filecode)){
                                        String files = fielMap.get("files").toString();
                                        fileInfo = JsonUtil.getList(files);// getList()：json转换成list类型
                                        fileInfo.get(0).put("f_owner_name",username);
                                    }
                                    // listlib and the adapter are both pointed at the combined
                                    // list, so taps and radio clicks see the new folder at
                                    // position 0.
                                    SeldetailDirActivity.this.fileInfo.addAll(listlib);
                                    listlib = SeldetailDirActivity.this.fileInfo;
                                    if(listlib.size()>0){
                                        lv.setBackgroundDrawable(null);
                                    }
                                    va.setPkInfos(SeldetailDirActivity.this.fileInfo);
                                    va.notifyDataSetChanged();

                                }catch (Exception e){
                                    e.printStackTrace();
                                    ShowDialog.showMessageInToast(context, "系统错误", true);
                                }
                            } else if (code.equals("3")) {
                                ShowDialog.showMessageInToast(context, "系统错误：错误码3", true);
                            } else if (code.equals("4")) {
                                ShowDialog.showMessageInToast(context, "系统错误：错误码4", true);
                            } else if (code.equals("2")) {
                                ShowDialog.showMessageInToast(context, "当前文件夹名已经存在", true);
                            }
                        }
                    } else {
                        ShowDialog.showMessageInToast(context, "网络异常", true);
                    }
                }
            });
            cancelButton.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    dlg.cancel();
                }
            });
        }
    }
}
