/*
 * Binds a list of FileBean entries to ListView rows in one of two modes, chosen by the state
 * passed to the constructor: 0 uses homeAdapter for personal files, and any other value uses
 * ShareAdapter for shared files. getView rebuilds a ViewHolder from the row's keyed tags and hands
 * it to the mode's binder. The binder fills the name, size and time text, picks a type icon from
 * MyApp.bgArrayList, marks rows whose file exists in a local temp folder, and may request a
 * thumbnail through Volley's ImageLoader. Each row's menu button opens a FilePopMenu over the same
 * list, built with the adapter held in the static homeListAdapter. Any exception while binding is
 * caught and shown as a toast, and the row view is still returned.
 */
package com.solvolia.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.SystemInfo;
import com.solvolia.activity.file.FileActivity;
import com.solvolia.activity.file.FilePopMenu;
import com.solvolia.entity.FileBean;
import com.solvolia.util.Constant;
import com.solvolia.util.RowThumbnail;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends BaseAdapter {

    /**
     * Every constructor call overwrites this with the newest instance, and the row click handlers
     * pass it, not the enclosing instance, to FilePopMenu.
     */
    private static FileListAdapter homeListAdapter;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * The backing list is shared by reference with the caller and with every FilePopMenu.
     * getCount, getItem and both binders index into it directly.
     */
    public List<FileBean> pkInfos;
    private static Drawable drawable = null;
    /**
     * Static scratch slot for the icon being set; each binder overwrites it before use, so its
     * value only matters within one bind call.
     */
    private static Drawable selimage = null;
    /**
     * Prefix that a row's compressaddr is appended to, to form the thumbnail request URL.
     */
    static final String url = Constant.NDS_PICURL;
    private int state;// 0为个人文件 1为共享
    private String username;
    private String uid;
    /**
     * Replaced by the list given to the constructor, so this initial empty list exists only until
     * construction finishes.
     */
    private List<String> shareId = new ArrayList<>();
    /**
     * Holds the parent id of the shared row bound most recently; only ShareAdapter writes it.
     */
    String currents;
    private FileActivity fileActivity;
    private ListView mListView;

    /**
     * Per-bind bundle of row views. getView builds a fresh one on every call instead of storing it
     * on the row, and fills it from view-id-keyed tags when a row is recycled.
     */
    static class ViewHolder {
        ImageView iv;
        TextView tv_appname;
        TextView tv_packagename; // 文件大小
        TextView tv_package;
        ImageView sel;
        ImageView lv_frame;
    }

    public ImageLoader imageLoader;
    MyApp myApp;

    /**
     * Stores the collaborators and registers this instance as homeListAdapter. The state given
     * here fixes which binder getView uses for every row.
     */
    public FileListAdapter(Context context, List<FileBean> packageInfos, ListView listView, MyApp myapp,
                           String username, String uid, List shareid, FileActivity fileActivity, int state,
                           ImageLoader imageLoader) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mListView = listView;
        this.pkInfos = packageInfos;
        this.myApp = myapp;
        this.username = username;
        this.uid = uid;
        shareId = shareid;
        this.imageLoader = imageLoader;
        this.state = state;
        this.fileActivity = fileActivity;
        homeListAdapter = this;
    }

    @Override
    public int getCount() {
        return pkInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return pkInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id does not follow its entry if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder holder = null;
            // A newly inflated row stores each child view as a tag keyed by that child's own view
            // id, so later passes can read them back.
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.list_item, null);
                holder = new ViewHolder();
                holder.tv_appname = (TextView) convertView
                        .findViewById(R.id.lv_file_name);
                holder.tv_packagename = (TextView) convertView
                        .findViewById(R.id.lv_file_modify);

                holder.iv = (ImageView) convertView.findViewById(R.id.lv_icon);
                holder.tv_package = (TextView) convertView
                        .findViewById(R.id.lv_parketname);
                holder.sel = (ImageView) convertView.findViewById(R.id.lv_sel);
                holder.lv_frame = (ImageView) convertView
                        .findViewById(R.id.list_imageitemshow);

                // The untyped tag holds the position last bound to this row; it is rewritten on
                // every pass and again at the end of homeAdapter.
                convertView.setTag(Integer.valueOf(position));
                convertView.setTag(R.id.lv_file_name, holder.tv_appname);
                convertView.setTag(R.id.lv_file_modify, holder.tv_packagename);
                convertView.setTag(R.id.lv_parketname, holder.tv_package);
                convertView.setTag(R.id.lv_icon, holder.iv);
                convertView.setTag(R.id.lv_sel, holder.sel);
                convertView.setTag(R.id.list_imageitemshow, holder.lv_frame);
            } else {
                convertView.setTag(Integer.valueOf(position));
                holder = new ViewHolder();

                holder.tv_appname = (TextView) convertView
                        .getTag(R.id.lv_file_name);
                holder.tv_packagename = (TextView) convertView
                        .getTag(R.id.lv_file_modify);

                holder.tv_package = (TextView) convertView
                        .findViewById(R.id.lv_parketname);
                holder.iv = (ImageView) convertView.getTag(R.id.lv_icon);
                holder.sel = (ImageView) convertView.getTag(R.id.lv_sel);
                holder.lv_frame = (ImageView) convertView
                        .getTag(R.id.list_imageitemshow);
            }

            // state 0 binds a personal-file row; 1 or any other value binds a shared row.
            if (state == 0) {
                homeAdapter(convertView, position, holder);// 个人文件的adapter

            } else {
                ShareAdapter(position, holder);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ShowDialog.showMessageInToast(mContext, "系统错误", false);
        }
        return convertView;
    }


    /**
     * 个人
     */
    private void homeAdapter(View convertView, int position, ViewHolder holder) {
        // Fills a personal-file row with its name, size and time, a type icon, a local-copy marker
        // and a menu button, and requests a remote thumbnail for image files.
        holder.tv_appname.setText(pkInfos.get(position).getF_name());

        String mime = pkInfos.get(position).getF_mime();
        String size = "";

        // A null size becomes "0" so that Long.parseLong below yields 0 instead of throwing.
        if (pkInfos.get(position).getF_size() == null) {
            size = "0";
        } else {
            size = pkInfos.get(position).getF_size();
        }

        int level = SystemInfo.getLevel(mime);

        if (level == 2) {
            selimage = (Drawable) MyApp.bgArrayList.get(Integer.valueOf(2));
        }
        // 父目录id须为数字，否则抛出异常
        Long.parseLong(pkInfos.get(position).getF_pid());
        pkInfos.get(position).getF_name().trim();
        // 文件id
        String fid = pkInfos.get(position).getF_id();
        String fname = pkInfos.get(position).getF_name();
        // Path of a locally cached copy: external storage, then /nds/temp/, then the user id, then
        // the file id's hashCode joined directly to the name. For id "abc" and name "a.png" the
        // last segment is 96354a.png.
        String imageurl = Environment.getExternalStorageDirectory() + "/nds/temp/" + this.uid + "/"
                + fid.hashCode()
                + fname;

        File file = new File(imageurl);

        // lv_frame is shown only when a regular file exists at that path; INVISIBLE keeps the
        // marker's layout space in the row.
        if (file.isFile()) {
            holder.lv_frame.setVisibility(View.VISIBLE);
        } else {
            holder.lv_frame.setVisibility(View.INVISIBLE);
        }
        // Clears whatever RowThumbnail tracks for this reused icon view before a new icon is set;
        // RowThumbnail.hold below registers any new request for the same view.
        RowThumbnail.cancel(holder.iv);
        // Level 1 uses the drawable under key 0, and every other level uses the drawable under its
        // own number.
        if (level == 1) {
            selimage = (Drawable) MyApp.bgArrayList.get(Integer.valueOf(0));

            holder.iv.setImageDrawable(selimage);

        } else {
            selimage = (Drawable) MyApp.bgArrayList.get(Integer.valueOf(level));
            holder.iv.setImageDrawable(selimage);
        }

        // The position is stored on the button as a string and read back at click time, so a
        // recycled button reports the position of its latest bind.
        holder.sel.setTag("" + position);
        holder.sel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int index = Integer.parseInt(v.getTag().toString());

                FilePopMenu showPopMenu = new FilePopMenu(pkInfos,
                        homeListAdapter, fileActivity, mContext, state, mListView);
                showPopMenu.showPopupWindow(index, v);

            }
        });
        // Unless the text is the deleting marker, everything from the last colon onward is
        // dropped, so 10:15:30 becomes 10:15. A value with no colon makes substring(0, -1) throw,
        // which getView catches.
        String datemodify = pkInfos.get(position).getF_modify();
        String timedate = datemodify;
        if (!timedate.equalsIgnoreCase("正在删除...")) {
            timedate = timedate.substring(0, timedate.lastIndexOf(":"));
        }

        // Directories show only the time; files show the formatted size, three spaces, then the
        // time.
        if (mime.equals("directory")) {
            holder.tv_packagename.setText(timedate);
        } else {
            holder.tv_packagename.setText(StringUtil
                    .FormetFileSize(Long.parseLong(size))
                    + "   " + timedate);

            // A thumbnail is requested only when the name ends in .bmp, .png, .jpg, .gif or .jpeg
            // in any letter case, the mime does not contain "bad", and compressaddr is non-empty.
            if (fname.toLowerCase().endsWith(".bmp")
                    || fname.toLowerCase().endsWith(".png")
                    || fname.toLowerCase().endsWith(".jpg")
                    || fname.toLowerCase().endsWith(".gif")
                    || fname.toLowerCase().endsWith(".jpeg")) {
                if (mime.indexOf("bad") < 0) {

                    if (pkInfos.get(position).getCompressaddr() != null
                            && !"".equals(pkInfos.get(position).getCompressaddr())) {
                        String picname = pkInfos.get(position).getCompressaddr();

                        // The Volley listener gets 0 for both the default and the error resource,
                        // so the type icon set above stays in place unless a bitmap arrives.
                        ImageLoader.ImageListener imageListener = ImageLoader
                                .getImageListener(holder.iv, 0, 0);
                        RowThumbnail.hold(holder.iv, imageLoader.get(url + picname, imageListener));

                    }
                }
            }
        }

        convertView.setTag(Integer.valueOf(position));
    }

    /**
     * 共享
     */
    private void ShareAdapter(int position, ViewHolder holder) {
        // Fills a shared-file row with its name and time, an owner or permission label, a type
        // icon, a local-copy marker, an optional thumbnail and a menu button that type "2" rows
        // hide.
        holder.tv_appname.setText(pkInfos.get(position).getF_name());

        // This text is overwritten further down, once the time has been trimmed.
        holder.tv_packagename.setText(pkInfos.get(position).getF_modify());
        String usernames = pkInfos.get(position).getF_owner_name();
        currents = pkInfos.get(position).getF_pid();
        String f_type = pkInfos.get(position).getF_type();
        String mime = pkInfos.get(position).getF_mime();

        // Type "2" rows show 管理 when the owner name equals the current user ignoring case,
        // otherwise 查看. Other types show 自己 for the user's own entries, otherwise the owner's
        // remark, then the nickname, then the user name; a remark or nickname is skipped when it
        // is null, empty or the text "null".
        if (f_type.equals("2")) {
            if (usernames.equalsIgnoreCase(this.username)) {
                holder.tv_package.setText(" " + "管理");
            } else {
                holder.tv_package.setText(" " + "查看");
            }

        } else {
            if (usernames.equalsIgnoreCase(this.username)) {
                holder.tv_package.setText(" " + "自己");
            } else {
                if (pkInfos.get(position).getF_owner_remark() != null
                        && !"".equals(pkInfos.get(position).getF_owner_remark())
                        && !"null".equals(pkInfos.get(position).getF_owner_remark())) {
                    holder.tv_package.setText(" "
                            + pkInfos.get(position).getF_owner_remark());
                } else if (pkInfos.get(position).getF_owner_nickname() != null
                        && !"".equals(pkInfos.get(position).getF_owner_nickname())
                        && !"null".equals(pkInfos.get(position).getF_owner_nickname())) {
                    holder.tv_package.setText(" "
                            + pkInfos.get(position).getF_owner_nickname());
                } else {
                    holder.tv_package.setText(" " + usernames);
                }
            }
        }

        // A null size is shown as 0, as in the other adapter.
        String size = pkInfos.get(position).getF_size() == null ? "0" : pkInfos.get(position).getF_size();
        String datemodify = pkInfos.get(position).getF_modify();
        String timedate = datemodify;
        // Trimmed the same way as in homeAdapter, so 10:15:30 becomes 10:15; a value with no colon
        // throws into getView's catch.
        if (!timedate.equalsIgnoreCase("正在删除...")) {
            timedate = timedate.substring(0, timedate.lastIndexOf(":"));
        }

        if (mime.equals("directory")) {
            holder.tv_packagename.setText(timedate);

        } else {
            holder.tv_packagename.setText(StringUtil
                    .FormetFileSize(Long.parseLong(size))
                    + "   " + timedate);
            String compressaddr = pkInfos.get(position).getCompressaddr();

            String f_name = pkInfos.get(position).getF_name();

        }

        String nf_name = pkInfos.get(position).getF_name();

        String mimetype = pkInfos.get(position).getF_mime();

        int level = SystemInfo.getLevel(mime);

        // Same icon choice as homeAdapter: level 1 uses key 0, and any other level uses its own
        // key.
        RowThumbnail.cancel(holder.iv);
        if (level == 1) {
            selimage = (Drawable) MyApp.bgArrayList.get(Integer.valueOf(0));
            holder.iv.setImageDrawable(selimage);
        } else {
            selimage = (Drawable) MyApp.bgArrayList.get(Integer.valueOf(level));
            holder.iv.setImageDrawable(selimage);
        }

        // 文件id
        String fid_1 = pkInfos.get(position).getF_id();
        String fname_1 = pkInfos.get(position).getF_name();
        // Same cached-copy path as homeAdapter, so both modes mark a file that was saved under the
        // same user id and file id.
        String imageurl = Environment.getExternalStorageDirectory() + "/nds/temp/" + this.uid + "/"
                + fid_1.hashCode()
                + fname_1;

        File file = new File(imageurl);

        if (file.isFile()) {
            holder.lv_frame.setVisibility(View.VISIBLE);
        } else {
            holder.lv_frame.setVisibility(View.INVISIBLE);
        }

        // Same thumbnail rule as homeAdapter, with an explicit directory check because this block
        // sits outside the file-only branch.
        if (nf_name.toLowerCase().endsWith(".bmp")
                || nf_name.toLowerCase().endsWith(".png")
                || nf_name.toLowerCase().endsWith(".jpg")
                || nf_name.toLowerCase().endsWith(".gif")
                || nf_name.toLowerCase().endsWith(".jpeg")) {
            if (mimetype.indexOf("bad") < 0) {
                if (!mime.equals("directory")) {

                    if (pkInfos.get(position).getCompressaddr() != null
                            && !"".equals(pkInfos.get(position).getCompressaddr())) {
                        String picname = pkInfos.get(position).getCompressaddr();

                        ImageLoader.ImageListener imageListener = ImageLoader
                                .getImageListener(holder.iv, 0, 0);
                        RowThumbnail.hold(holder.iv, imageLoader.get(url + picname, imageListener));

                    }
                }
            }
        }
        currents = pkInfos.get(position).getF_pid();

        // Type "2" rows hide the menu button, though the click listener below is still attached.
        if (f_type.equals("2")) {
            holder.sel.setVisibility(View.INVISIBLE);
        } else {

            holder.sel.setVisibility(View.VISIBLE);

        }

        // The position is kept as a string tag and parsed again on click, so a recycled button
        // uses its latest position.
        holder.sel.setTag(position + "");
        holder.sel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int index = Integer.parseInt(v.getTag().toString());
                // The tapped row's parent id "1" is the shared root: only a toast is shown and no
                // menu opens. All other ids open the share menu.
                if (pkInfos.get(index).getF_pid().equals("1")) {
                    ShowDialog.showMessageInToast(mContext, "共享根目录不可以操作",
                            true);
                    return;

                } else if (pkInfos.get(index).getF_pid().equals("2")) {

                    FilePopMenu showPopMenu = new FilePopMenu(pkInfos,
                            homeListAdapter, fileActivity, mContext, state, mListView);
                    showPopMenu.showSharePopupWindow(index, v);
                } else {

                    FilePopMenu showPopMenu = new FilePopMenu(pkInfos,
                            homeListAdapter, fileActivity, mContext, state, mListView);
                    showPopMenu.showSharePopupWindow(index, v);
                }
            }
        });

    }

}
