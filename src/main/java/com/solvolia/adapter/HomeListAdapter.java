/*
 * Binds a list of FileBean records to list rows in one of two modes chosen by state: 0 for the
 * home file list (homeAdapter), any other value for the share list (ShareAdapter). getView
 * inflates or reuses a row, rebuilding a ViewHolder from keyed tags on reuse. It then delegates to
 * the mode's binder, which sets a placeholder icon from MyApp.bgArrayList by mime level and may
 * request a thumbnail through Volley's ImageLoader. The binder also marks rows whose file exists
 * in the local temp folder and wires the sel button to open a ShowPopMenu. The static
 * homeListAdapter is what every menu receives as its adapter.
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
import com.solvolia.activity.home.HomeTopActivity;
import com.solvolia.activity.home.ShowPopMenu;
import com.solvolia.entity.FileBean;
import com.solvolia.util.Constant;
import com.solvolia.util.NetConnection;
import com.solvolia.util.RowThumbnail;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

//列表数据适配器

public class HomeListAdapter extends BaseAdapter {
    //list显示的List
    public List<FileBean> pkInfos;

    /**
     * Used only when a row is created from scratch; recycled rows skip inflation.
     */
    private LayoutInflater mInflater;

    private Context mContext;
    MyApp myApp;
    String currents;
    private String uid;
    /**
     * 0 selects homeAdapter and any other value selects ShareAdapter; the same value is passed on
     * to every ShowPopMenu.
     */
    private int state;
    private String username;
    private List<String> shareId =new ArrayList<String>();
    private HomeTopActivity homeActivity;
    private static Drawable drawable = null;
    /**
     * Static and overwritten on every bind with the placeholder for that row's level, so it holds
     * whichever row was bound last across all instances.
     */
    private static Drawable selimage = null;
    private ListView mListView;
    /**
     * Set in the constructor, so it always refers to the most recently constructed
     * HomeListAdapter; click listeners pass this one to ShowPopMenu, not necessarily the instance
     * that drew the row.
     */
    private static HomeListAdapter homeListAdapter;
    /**
     * Fetches thumbnails from url plus each item's compressaddr.
     */
    public ImageLoader imageLoader;


    /**
     * Stores the caller's list references directly, so pkInfos stays the same list object the
     * caller holds and later edits need notifyDataSetChanged to show.
     */
    public HomeListAdapter(Context context, List<FileBean> packageInfos,
                           ListView listView, MyApp myApp1, String username, String uid,
                           List shareid, HomeTopActivity activity, int state,ImageLoader imageLoader) {

        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mListView = listView;
        this.pkInfos = packageInfos;
        this.myApp = myApp1;
        this.username = username;
        this.uid = uid;
        this.shareId = shareid;
        this.imageLoader=imageLoader;
        this.homeActivity = activity;

        this.state = state;
        homeListAdapter = this;

    }


    /**
     * Reads pkInfos live, so the count follows whatever the shared list holds at layout time.
     */
    public int getCount() {
        return pkInfos.size();
    }

    public Object getItem(int position) {
        return pkInfos.get(position);
    }

    /**
     * Ids are positions, so they shift when items are inserted or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each child view is cached as a tag keyed by its own view id; on reuse they are read back
     * into a fresh ViewHolder. Any exception while binding is caught, logged and shown as a "系统错误"
     * toast, and the row is still returned, possibly half-bound.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {


        try {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item, null);
                holder = new ViewHolder();
                // Creates a ViewHolder and store references to the child views for each data item
                holder.tv_appname = (TextView) convertView.findViewById(R.id.lv_file_name);
                holder.tv_packagename = (TextView) convertView.findViewById(R.id.lv_file_modify);
                holder.iv = (ImageView) convertView.findViewById(R.id.lv_icon);
                holder.tv_package = (TextView) convertView.findViewById(R.id.lv_parketname);
                holder.sel = (ImageView) convertView.findViewById(R.id.lv_sel);
                holder.lv_frame = (ImageView) convertView.findViewById(R.id.list_imageitemshow);
                // Associate the holder with the view for later lookup.
                convertView.setTag(position);
                convertView.setTag(R.id.lv_file_name, holder.tv_appname);
                convertView.setTag(R.id.lv_file_modify, holder.tv_packagename);
                convertView.setTag(R.id.lv_parketname, holder.tv_package);
                convertView.setTag(R.id.lv_icon, holder.iv);
                convertView.setTag(R.id.lv_sel, holder.sel);
                convertView.setTag(R.id.list_imageitemshow, holder.lv_frame);
            } else {

                convertView.setTag(position);
                // View was previously rendered so its views are already associated to data items.
                holder = new ViewHolder();

                holder.tv_appname = (TextView) convertView.getTag(R.id.lv_file_name);
                holder.tv_packagename = (TextView) convertView.getTag(R.id.lv_file_modify);
                holder.tv_package = (TextView) convertView.findViewById(R.id.lv_parketname);
                holder.iv = (ImageView) convertView.getTag(R.id.lv_icon);
                holder.sel = (ImageView) convertView.getTag(R.id.lv_sel);
                holder.lv_frame = (ImageView) convertView.getTag(R.id.list_imageitemshow);

            }

            // The mode is fixed for the adapter's life, as state is only set in the constructor.
            if (state == 0) {
                //加载数据
                homeAdapter(convertView, position, holder);

            } else {
                //加载数据
                ShareAdapter(position, holder);

            }


        } catch (Exception e) {
            e.printStackTrace();
            ShowDialog.showMessageInToast(mContext, "系统错误", false);
        }
        return convertView;
    }

    //加载home页面数据
    private void homeAdapter(View convertView, int position, ViewHolder holder) {
        // Bind the data efficiently with the holder.
        holder.tv_appname.setText(pkInfos.get(position).getF_name());
        // String.valueOf turns a null mime into the text "null", which then matches no type. A
        // null size becomes "0", so the later parse yields 0 bytes.
        String mime = String.valueOf(pkInfos.get(position).getF_mime());
        String size = String.valueOf(pkInfos.get(position).getF_size() == null ? "0" : pkInfos.get(position).getF_size());

        pkInfos.get(position).getF_owner_name();
        // The result is discarded, but a non-numeric f_pid throws NumberFormatException here,
        // which getView catches before the rest of the row is bound.
        Long.parseLong(pkInfos.get(position).getF_pid());
        pkInfos.get(position).getF_name();
        final String fid = pkInfos.get(position).getF_id();
        String fname = pkInfos.get(position).getF_name();
        // Local copy path is external storage + "/nds/temp/" + uid + "/" + fid.hashCode() + fname,
        // with no separator between hash and name; for fid "abc" (hashCode 96354) and fname
        // "a.png" the file name is "96354a.png".
        final String imageurl = Environment.getExternalStorageDirectory() + "/nds/temp/" + uid + "/"
                + fid.hashCode() + fname;
        File file = new File(imageurl);
        // The lv_frame marker shows only when that local copy exists as a regular file; INVISIBLE
        // keeps its layout space so rows stay aligned.
        if (file.isFile()) {
            holder.lv_frame.setVisibility(View.VISIBLE);
        } else {
            holder.lv_frame.setVisibility(View.INVISIBLE);
        }

        // The level indexes MyApp.bgArrayList to pick the placeholder icon.
        int level = SystemInfo.getLevel(mime);
        selimage = (Drawable) MyApp.bgArrayList.get(level);
        // cancel comes before the placeholder and pairs with hold below, so a recycled ImageView
        // drops its previous RowThumbnail entry before this row's icon is set.
        RowThumbnail.cancel(holder.iv);
        holder.iv.setImageDrawable(selimage);
        //当level==2时为图片，显示缩略图
        if (level == 2 && pkInfos.get(position).getCompressaddr()!=null&&!"".equals(pkInfos.get(position).getCompressaddr())) {
            String picname = pkInfos.get(position).getCompressaddr();
            // Resource ids 0, 0 mean the listener sets no default or error image, so the
            // placeholder stays until a bitmap arrives.
            ImageLoader.ImageListener listenser = ImageLoader.getImageListener(holder.iv, 0, 0);
            // A thumbnail is requested only for level 2 with a non-empty compressaddr; the
            // returned container is registered with RowThumbnail against this ImageView.
            RowThumbnail.hold(holder.iv, imageLoader.get(url + picname, listenser));
        }




        // The index travels as a string tag so the click handler reads the row the button was last
        // bound to rather than a captured value.
        holder.sel.setTag(position + "");
        holder.sel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Without a network the menu is not opened and a "网络异常" toast is shown instead.
                boolean netflagt = NetConnection.isNetworkAvailable(mContext);
                if (netflagt) {


                    int index = Integer.parseInt(v.getTag().toString());
                    // A new ShowPopMenu is built per click, sharing the live pkInfos list, the
                    // static adapter and the list view.
                    ShowPopMenu showPopMenu = new ShowPopMenu(pkInfos, homeListAdapter, homeActivity, mContext, state, mListView);
                    showPopMenu.showPopupWindow(index, v);
                } else {
                    ShowDialog.showMessageInToast(mContext, "网络异常", true);
                }
            }
        });


        // Unless the item shows the "正在删除..." placeholder, the text is cut before its last ':',
        // e.g. "12:30:45" becomes "12:30". Text without ':' makes substring throw, which getView
        // catches.
        String timedate = pkInfos.get(position).getF_modify();
        if (!timedate.equalsIgnoreCase("正在删除...")) {
            timedate = timedate.substring(0,
                    timedate.lastIndexOf(":"));
        }
        // Directories show only the time; files show the formatted size, three spaces, then the
        // time.
        if (mime.equals("directory")) {
            holder.tv_packagename.setText(timedate);

        } else {
            holder.tv_packagename.setText(StringUtil.FormetFileSize(Long.parseLong(size)) + "   " + timedate);

        }


        // Resets the plain tag to this row's index after binding.
        convertView.setTag(position);
    }

    //加载共享页面数据
    private void ShareAdapter(final int position, ViewHolder holder) {
        // Bind the data efficiently with the holder.
        //枚举共享文件列表，修改appname,depname,parent.icon,
        holder.tv_appname.setText(pkInfos.get(position).getF_name());
        // This text is temporary; it is overwritten below with the trimmed time or size plus time.
        holder.tv_packagename.setText(pkInfos.get(position).getF_modify());
        String usernames = pkInfos.get(position).getF_owner_name();
        // currents is a shared field, so it ends up holding the parent id of the last row bound.
        currents = pkInfos.get(position).getF_pid();
        String f_type = pkInfos.get(position).getF_type();
        String mime = pkInfos.get(position).getF_mime();


        // For f_type "2" the label is " 管理" when the current user owns the item and " 查看"
        // otherwise. Other types show " 自己" for own items, else the owner's remark, then nickname,
        // then user name, skipping null, empty or the text "null". Names are compared ignoring
        // case.
        if (f_type.equals("2")) {
            if (usernames.equalsIgnoreCase(username)) {
                //自己共享给别人的
                holder.tv_package.setText(" 管理");
            } else {
                //别人共享给自己的
                holder.tv_package.setText(" 查看");
            }
        } else if (usernames.equalsIgnoreCase(username)) {
            holder.tv_package.setText(" 自己");
        } else {
            //非自己的共享文件

            if (pkInfos.get(position).getF_owner_remark() != null && !"".equals(pkInfos.get(position).getF_owner_remark()) && !"null".equals(pkInfos.get(position).getF_owner_remark())) {
                holder.tv_package.setText(" " + pkInfos.get(position).getF_owner_remark());
            } else if (pkInfos.get(position).getF_owner_nickname() != null && !"".equals(pkInfos.get(position).getF_owner_nickname()) && !"null".equals(pkInfos.get(position).getF_owner_nickname())) {
                holder.tv_package.setText(" " + pkInfos.get(position).getF_owner_nickname());
            } else {
                holder.tv_package.setText(" " + usernames);
            }
        }
        // Same size default and time trimming as the home list.
        String size = pkInfos.get(position).getF_size() == null ? "0" : pkInfos.get(position).getF_size();
        String timedate = pkInfos.get(position).getF_modify();
        if (!timedate.equalsIgnoreCase("正在删除...")) {
            timedate = timedate.substring(0,
                    timedate.lastIndexOf(":"));
        }

        if (mime.equals("directory")) {
            holder.tv_packagename.setText(timedate);

        } else {
            holder.tv_packagename.setText(StringUtil.FormetFileSize(Long.parseLong(size)) + "   " + timedate);
            pkInfos.get(position).getCompressaddr();
            pkInfos.get(position).getF_name();
        }
        //加载本地图片

        pkInfos.get(position).getF_name();
        // Placeholder icon and RowThumbnail handling follow the same order as homeAdapter.
        int level = SystemInfo.getLevel(mime);
        selimage = (Drawable) MyApp.bgArrayList.get(level);
        RowThumbnail.cancel(holder.iv);
        holder.iv.setImageDrawable(selimage);



        final String fid = pkInfos.get(position).getF_id();
        String fname = pkInfos.get(position).getF_name();
        // Same local copy path and lv_frame marker rule as the home list.
        final String imageurl = Environment.getExternalStorageDirectory() + "/nds/temp/" + uid + "/"
                + fid.hashCode() + fname;
        File file = new File(imageurl);
        if (file.isFile()) {
            holder.lv_frame.setVisibility(View.VISIBLE);
        } else {
            holder.lv_frame.setVisibility(View.INVISIBLE);
        }
        //加载缩略图
        if (fname.toLowerCase().endsWith(".bmp") || fname.toLowerCase().endsWith(".png") || fname.toLowerCase().endsWith(".jpg") || fname.toLowerCase().endsWith(".gif") || fname.toLowerCase().endsWith(".jpeg")) {

            if (mime.indexOf("bad") < 0 && !mime.equals("directory")) {

                if(pkInfos.get(position).getCompressaddr()!=null&&!"".equals(pkInfos.get(position).getCompressaddr())){

                    String picname = pkInfos.get(position).getCompressaddr();
                    ImageLoader.ImageListener listenser = ImageLoader.getImageListener(holder.iv, 0, 0);
                    RowThumbnail.hold(holder.iv, imageLoader.get(url + picname, listenser));
                }

            }

        }


        currents = pkInfos.get(position).getF_pid();

        // The action button is hidden for f_type "2" items but still gets its tag and listener.
        if (f_type.equals("2")) {
            holder.sel.setVisibility(View.INVISIBLE);
        } else {
            holder.sel.setVisibility(View.VISIBLE);
        }
        holder.sel.setTag(position + "");
        holder.sel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                int index = Integer.parseInt(v.getTag().toString());

                // Items whose parent id is "1" get a "共享根目录不可以操作" toast instead of the share menu.
                if (!pkInfos.get(index).getF_pid().equals("1")) {
                    ShowPopMenu showPopMenu = new ShowPopMenu(pkInfos, homeListAdapter, homeActivity, mContext, state, mListView);
                    showPopMenu.showSharePopupWindow(index, v);
                } else {
                    ShowDialog.showMessageInToast(mContext, "共享根目录不可以操作", true);
                }

            }
        });

    }

    /**
     * A new holder is built on every getView call; it is never stored as a tag, only filled from
     * the keyed tags.
     */
    static class ViewHolder {
        TextView tv_appname;
        TextView tv_packagename;
        TextView tv_package;
        ImageView iv;
        ImageView sel;
        ImageView lv_frame;

    }

    /**
     * Base prefix that each item's compressaddr is appended to for thumbnail requests.
     */
    final static String url = Constant.NDS_PICURL;
}
