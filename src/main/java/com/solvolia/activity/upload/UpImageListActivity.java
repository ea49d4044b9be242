/*
 * Shows a grid of images from the static folder info and lets the user pick some and queue them
 * for upload. Selection state is kept in two parallel places: the checked flags inside
 * directoryInfo, which drive each cell's background, and selMap, which maps grid positions to file
 * maps built by MediaUtil.getFileMap. Item clicks, the select-all button and the cancel button
 * update both, then refresh the adapter. The upload button writes the selected maps to the upload
 * table, starts the upload service by action, broadcasts PIC_DEL and closes this screen and the
 * screens that opened it.
 */
package com.solvolia.activity.upload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.sqliteHelper.CheckUpdateTable;
import com.solvolia.util.ImageLoader;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.media.Constant;
import com.solvolia.util.media.MediaUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jaltaDor.com.nds.ConfigFile;

/**
 * directoryInfo must be assigned before this activity is created, because onCreate hands it to the
 * adapter and every listener indexes its lists by grid position.
 */
public class UpImageListActivity extends Activity {
    private ImageView reback;
    private TextView checkcount;
    private String fpid, fpids;
    /**
     * Target folder id stored in each queued file map; onCreate replaces it with the fpid extra,
     * and a picker result with no path resets it to "1".
     */
    private String uploadId = "1";
    private static final String PIC_DEL = "com.upfile.picdel";
    /**
     * Select-all toggle flag: 0 means the next press selects every image, 1 means it clears every
     * selection.
     */
    private int allcheckto = 0;
    private Button sel_all_check;
    GridView gridview;
    TextView selpath;
    List<Map<String, Object>> upFileList = new ArrayList<>();
    Button upload, unCheck;
    private String space, uid;
    private String fpnames, homeSpace;
    MyApp myApp;
    private Context context;
    public static Constant.ImageFolderInfo directoryInfo;
    int state;
    /**
     * Toggles between selecting every image and clearing every selection, and swaps the button
     * label to match.
     */
    private View.OnClickListener directoryReturnListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (allcheckto == 0) {
                sel_all_check.setText("反选");
                // Each position gets a fresh file map, overwriting any map an item click stored
                // earlier, so the badge count becomes the total number of paths. For example, with
                // 12 paths it shows 12.
                for (int index = 0; index < directoryInfo.filePathes.size(); index++) {
                    String fileItem = directoryInfo.filePathes.get(index);
                    LinearLayout child = (LinearLayout) gridview.getChildAt(index);
                    File file = new File(fileItem);
                    String spaceid;
                    String mediaId = directoryInfo.meidIds.get(index)
                            .toString();
                    // State 3 takes the space id from the homeSpace extra; every other state uses
                    // the space saved in preferences.
                    if (state != 3) {
                        spaceid = space;
                    } else {
                        spaceid = homeSpace;
                    }
                    Map<String, Object> map = MediaUtil.getFileMap(context,
                            file, mediaId, uploadId, state + "", spaceid);
                    selMap.put(index, map);
                    // The flag must change together with selMap, or the cell background would
                    // disagree with what gets uploaded.
                    directoryInfo.checked.set(index, 1);
                }
                checkcount.setVisibility(View.VISIBLE);
                checkcount.setText(String.valueOf(selMap.size()));
                allcheckto = 1;
            } else {
                sel_all_check.setText("全选");
                for (int index = 0; index < directoryInfo.filePathes.size(); index++) {
                    directoryInfo.checked.set(index, 0);
                    selMap.clear();
                }
                checkcount.setVisibility(View.INVISIBLE);
                allcheckto = 0;
            }
            // Redraws the cells so each background follows the new checked flags.
            initAdapter();
        }
    };
    public ImageLoader imageLoader;
    /**
     * Keyed by grid position, so a given image can appear in the upload list only once.
     */
    Map<Integer, Map> selMap = new HashMap<Integer, Map>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_up_image_list);
        context = this;
        reback = (ImageView) findViewById(R.id.reback);
        reback.setOnClickListener((new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                reback();
            }
        }));
        checkcount = (TextView) findViewById(R.id.checkupcout);
        // Visibility 4 is View.INVISIBLE; the badge stays hidden until something is selected.
        checkcount.setVisibility(4);
        gridview = (GridView) findViewById(R.id.imagelist_gridview);
        gridview.setBackgroundDrawable(null);
        // A transparent colour drawable removes the grid's default press highlight, leaving the
        // cell background as the only selection cue.
        gridview.setSelector(new ColorDrawable(0));
        // Mode 0 is private mode; uid and space must be read before creatListView, because the
        // adapter copies uid into its cache path when it is built.
        SharedPreferences userInfo = getSharedPreferences("ndsuserInfo", 0);
        uid = userInfo.getString("userId", "");
        space = userInfo.getString("space", "");

        state = getIntent().getIntExtra("state", 0);
        homeSpace = getIntent().getStringExtra("homeSpace");
        fpid = getIntent().getStringExtra("fpid");

        fpids = getIntent().getStringExtra("fpids");
        fpnames = getIntent().getStringExtra("fpnames");

        uploadId = fpid;
        imageLoader = new ImageLoader(context);
        sel_all_check = (Button) findViewById(R.id.sel_all_check);
        myApp = (MyApp) getApplicationContext();
        creatListView(directoryInfo);
        sel_all_check.setOnClickListener(directoryReturnListener);

        selpath = (TextView) findViewById(R.id.sel_path);
        selpath.setText(fpnames);
        // Opens the folder picker with request code 1; onActivityResult handles the chosen folder.
        selpath.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent bintent = new Intent(UpImageListActivity.this,
                        UpCatalogueActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                bintent.putExtra("state", state);
                bintent.putExtra("fpid", fpid);
                bintent.putExtra("fpnames", fpnames);
                bintent.putExtra("fpids", fpids);
                startActivityForResult(bintent, 1);

            }
        });
        unCheck = (Button) findViewById(R.id.sel_canl);
        upload = (Button) findViewById(R.id.sel_up);
        upload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                List<Map<String, Object>> selList = new ArrayList<Map<String, Object>>();
                List<String> idlist = new ArrayList<String>();
                // Builds the upload list from selMap. The entry-set order is not guaranteed, so
                // files are queued in no fixed grid order.
                if (selMap.size() > 0) {
                    Set<Integer> t = selMap.keySet();
                    for (Iterator<Integer> it = t.iterator(); it.hasNext(); ) {
                        String key = String.valueOf(it.next());
                        idlist.add(key);
                        Map<String, Object> upimap = selMap.get(Integer
                                .valueOf(key));
                        // Overwrites the id stored at selection time, so a folder chosen after
                        // selecting still applies to every file.
                        upimap.put("uploadId", uploadId);
                        upimap.put("isshare", state);
                        selList.add(upimap);

                    }
                    // The limit is inclusive: 500 files are queued, while 501 only shows the
                    // warning toast and keeps the selection.
                    if (selList.size() <= 500) {
                        CheckUpdateTable.insertUpFile(UpImageListActivity.this,
                                selList, uid, "0", myApp.isUpOne(), "0");
                        // Re-reads every pending row for this user, so the list passed to the app
                        // also holds files queued earlier, not just this batch.
                        upFileList = CheckUpdateTable
                                .getAllTableAndVersion(UpImageListActivity.this,
                                        uid, "0");
                        // The first-upload flag is set only when the app reports no upload in
                        // progress.
                        if (!myApp.isUpFile()) {
                            myApp.setFirstUp(true);
                        } else {
                            myApp.setFirstUp(false);
                        }
                        myApp.setSelFileList(upFileList);
                        int fcount = myApp.getFileCount();
                        // Adds this batch to the running total. For example, 3 files already
                        // counted plus 5 selected gives 8.
                        myApp.setFileCount(fcount + selList.size());
                        Intent sintent = new Intent();
                        sintent.setAction("action.UpFileService");
                        sintent.putExtra("state", state);
                        // The service is started by action name, with the share state passed as an
                        // extra.
                        startService(sintent);
                        selMap.clear();
                        Intent startIntent = new Intent();
                        startIntent.putExtra("upCount", myApp.getUpCount());
                        startIntent
                                .setAction(PIC_DEL);
                        UpImageListActivity.this.sendBroadcast(startIntent);
                        UpImageListActivity.this.finish();
                        // Relies on the static references to the earlier upload screens being set,
                        // so the whole selection flow closes and the cached folder list is
                        // emptied.
                        ImageUpActivity.imageUpActivity.finish();
                        ImageUpActivity.imageFolders.clear();
                        UpActivity.upactivity.finish();

                    } else {
                        ShowDialog.showMessageInToast(UpImageListActivity.this,
                                "单次上传文件数量不能大于500", true);
                    }
                } else {
                    Toast.makeText(UpImageListActivity.this, "请选中要上传的文件",
                            Toast.LENGTH_SHORT).show();
                }

            }

        });

        unCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears every checked flag first. If nothing was selected, the button closes the
                // screen; otherwise it only resets the selection and badge.
                if (gridview != null) {
                    for (int index = 0; index < directoryInfo.filePathes
                            .size(); index++) {
                        directoryInfo.checked.set(index, 0);
                    }
                    if (selMap.size() < 1) {
                        UpImageListActivity.this.finish();
                    } else {
                        selMap.clear();
                        checkcount.setVisibility(4);
                        sel_all_check.setText("全选");
                        allcheckto = 0;
                        initAdapter();
                    }
                }
            }
        });
    }

    public void onBackPressed() {
        reback();
    }

    /**
     * Clears the checked flags and selMap before finishing, because directoryInfo is static and
     * would otherwise show the old selection the next time the screen opens.
     */
    private void reback() {
        try {
            super.onBackPressed();
            if (gridview != null) {
                for (int index = 0; index < directoryInfo.filePathes.size(); index++) {
                    directoryInfo.checked.set(index, 0);
                }
                selMap.clear();
            }
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void creatListView(Constant.ImageFolderInfo imageFolders) {
        // Builds a new adapter each call; directoryListAdapter must be set before initAdapter
        // runs, or the refresh would hit a null field.
        directoryListAdapter = new DirectoryListAdapter(this, imageFolders,
                gridview);
        gridview.setAdapter(directoryListAdapter);

        // Toggles one image. Only entries whose path is an existing regular file react, so other
        // entries stay unselectable.
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(
                                                    AdapterView<?> arg0,
                                                    View arg1, int arg2, long arg3) {
                                                String fileItem = directoryInfo.filePathes
                                                        .get(arg2);
                                                File file = new File(fileItem);
                                                if (file.isFile()) {
                                                    int bool = directoryInfo.checked
                                                            .get(arg2);
                                                    if (bool == 0) {
                                                        bool = 1;
                                                        File pkfile = new File(
                                                                fileItem);
                                                        String spaceid;
                                                        if (state != 3) {
                                                            spaceid = space;
                                                        } else {
                                                            spaceid = homeSpace;
                                                        }
                                                        String mediaId = directoryInfo.meidIds
                                                                .get(arg2)
                                                                .toString();
                                                        Map<String, Object> map = MediaUtil
                                                                .getFileMap(
                                                                        context,
                                                                        pkfile,
                                                                        mediaId,
                                                                        uploadId,
                                                                        state
                                                                                + "",
                                                                        spaceid);
                                                        // The map is built when the item is selected, using
                                                        // the uploadId and space current at that moment; the
                                                        // upload step later replaces uploadId.
                                                        selMap.put(arg2, map);
                                                    } else {
                                                        bool = 0;
                                                        // Removing by an int key autoboxes it to Integer, so
                                                        // the entry is removed by key rather than by list
                                                        // index.
                                                        selMap.remove(arg2);
                                                    }
                                                    // The badge hides after the last entry is
                                                    // deselected.
                                                    checkcount
                                                            .setVisibility(selMap.size() > 0 ? View.VISIBLE : View.INVISIBLE);
                                                    checkcount
                                                            .setText(selMap
                                                                    .size()
                                                                    + "");
                                                    directoryInfo.checked.set(
                                                            arg2, bool);
                                                    initAdapter();
                                                }
                                            }
                                        }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on the picker's request code 1 with result code 1; any other result, such as
        // backing out of the picker, keeps the current folder.
        if (requestCode == 1 && resultCode == 1) {
            fpid = data.getStringExtra("selFid");
            uploadId = fpid;
            fpids = data.getStringExtra("f_pids");
            fpnames = data.getStringExtra("selPath");
            // A null path means the root was chosen: the id falls back to "1" and the label shows
            // the home path string.
            if (fpnames != null) {
                selpath.setText(fpnames.toString());
            } else {
                uploadId = "1";
                selpath.setText(R.string.homepath);

            }
        }
    }

    /**
     * Every click handler calls this, so each change is drawn as a full grid refresh.
     */
    public void initAdapter() {
        directoryListAdapter.notifyDataSetChanged();
    }

    private DirectoryListAdapter directoryListAdapter;

    /**
     * Binds each grid cell to one entry of the folder info, using the checked flag at that
     * position to pick the cell background.
     */
    class DirectoryListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context mContext;
        private GridView mListView;
        public ImageLoader imageLoader;
        public Constant.ImageFolderInfo pkInfos;
        String token;
        /**
         * Copied from the activity when the adapter is created, so the cache path below uses the
         * uid loaded in onCreate.
         */
        String uid = UpImageListActivity.this.uid;
        String url = ConfigFile.getValue("picurl");
        /**
         * Per-user folder on external storage that ImageLoader uses as the thumbnail location.
         */
        String path = Environment.getExternalStorageDirectory()
                + "/nds/temp/" + uid + "/";

        public DirectoryListAdapter(Context context,
                                    Constant.ImageFolderInfo pkInfos, GridView gridView) {
            mInflater = LayoutInflater.from(context);
            this.mContext = context;
            mListView = gridView;
            imageLoader = new ImageLoader(context);
            this.pkInfos = pkInfos;
        }

        /**
         * A null folder info gives an empty grid instead of failing.
         */
        public int getCount() {
            int count = 0;
            if (null != pkInfos) {
                count = pkInfos.filePathes.size();
            }
            return count;
        }

        public Object getItem(int position) {
            return pkInfos.filePathes.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled views are reused as they are; the background and image are set again on every
         * call, so no state from an earlier position carries over.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.upimagegird, null);
            }
            ImageView iv = (ImageView) convertView
                    .findViewById(R.id.fload_imageitem);
            if (pkInfos.checked.get(position) == 1) {
                iv.setBackgroundResource(R.drawable.imagebk_3);
            } else {
                iv.setBackgroundResource(R.drawable.imagebk_2);
            }
            // A placeholder from the app's shared drawable list shows until ImageLoader replaces
            // it.
            iv.setImageDrawable((Drawable) MyApp.bgArrayList
                    .get(2));

            // The media id is the key ImageLoader uses to load this cell's thumbnail.
            String meidIds = String.valueOf(pkInfos.meidIds.get(position));

            imageLoader.DisplayImage(meidIds, iv, path, 2);
            // The tag records the position this view was last bound to.
            convertView.setTag(position);
            return convertView;
        }

        public final class ViewHolder {
            public TextView directoryName;
            public ImageView directoryImage;
            public TextView directoryChildAmount;
            public CheckBox checkBox;
        }
    }
}
