/*
 * Lets the user pick a destination folder in the shared space and then moves one file into it. The
 * user browses a directories-only tree. getDa fetches a folder's listing with JaltaDor.openShare
 * and keeps only directory entries. It pushes each level onto the parallel stacks alllist and
 * dirids, and count is the index of the top level. Clicking an item descends into it and sets dst.
 * Back pops one level, and the confirm button sends sharecutpaste with dst and the single target
 * id. The updateDate handler shows and hides a progress dialog around each fetch.
 */
package com.solvolia.activity.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvolia.activity.BaseActivity;
import com.solvolia.activity.R;
import com.solvolia.activity.SystemInfo;
import com.solvolia.util.AllProgressbar;
import com.solvolia.util.JsonUtil;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.SysApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jaltaDor.com.nds.JaltaDor;

@SuppressLint("NewApi")
public class ShareFileMove  extends BaseActivity {
	EditText filename;
	private final int ICON_LIST_DIALOG = 1;
	private String uid;
	private String token;
	protected int titleIndex;
	ListView lv ;
	private Context contexts;
	Button move_sure;
	private String fileId ;
	private String mimes ;
	/**
	 * -1 means no level has been loaded yet. After the first successful fetch it becomes 0, which
	 * indexes the top of alllist and dirids.
	 */
	private int count=-1;
	private String current;
	ListViewAdapter va;
	String src = "";
	/**
	 * The destination folder id starts as "1", the same id onCreate passes to getDa for the first
	 * listing, so confirming without clicking anything targets that root.
	 */
	String dst="1";
	String targets ="";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_file_move);
		SysApplication.getInstance().addActivity(this);
		contexts=this;
		// The thread policy only logs disk and network access. The VM policy kills the process
		// when a leaked SQLite object is detected.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
		StrictMode.setThreadPolicy(policy); 

		StrictMode.VmPolicy vmpolicy = new StrictMode.VmPolicy.Builder()
		.detectLeakedSqlLiteObjects() 
		.penaltyLog() 
		.penaltyDeath().build();
		StrictMode.setVmPolicy(vmpolicy); 
		
		SharedPreferences preferences = getSharedPreferences("ndsuserInfo", MODE_PRIVATE);
		uid = preferences.getString("userId", "");
		token = preferences.getString("usr_token", "");
		setUserid(uid);
		src = getIntent().getStringExtra("current");
		// The id of the file being moved; the confirm button sends it as the only element of fids.
		targets = getIntent().getStringExtra("fileId");
		// This must come after uid and token are read, because getDa uses them for the request.
		va = new ListViewAdapter(this,getDa("1"));
		lv = (ListView) findViewById(R.id.movefile);//和listview绑定
		lv.setOnItemClickListener(new OnItemClick());
		lv.setOnItemLongClickListener(new OnItemLongClick());
		lv.setSelection(0);
		lv.setAdapter(va);
		move_sure = (Button) findViewById(R.id.move_button);//和列表项确定按钮绑定
		move_sure.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				   JaltaDor jaltaDor=new JaltaDor();
					String[] fids = new String[1];
					fids[0]=targets;
					String content=jaltaDor.sharecutpaste(token, uid, dst, fids, preferences.getString("space", ""));
					// A null or empty reply is treated as a connection failure.
					if(!"".equals(content) && content != null){
						Map objMap = JsonUtil.getMap(content);
						if(objMap==null){
							ShowDialog.showMessageInToast(contexts, "系统异常，移动失败",true);
						}else{
							Object o = objMap.get("code");
							String ecode = o.toString();
							if(ecode.equals("1")){
								ShowDialog.showMessageInToast(contexts, "不能含有根目录，移动失败",true);
							}else if(ecode.equals("3")){
								ShowDialog.showMessageInToast(contexts, "不合法参数，移动失败",true);
							}else{
								if(ecode.equals("0")){
									ShowDialog.showMessageInToast(contexts, "操作成功",true);
								}
								Intent intent = new Intent(ShareFileMove.this,ShareActivity.class);
								ShareFileMove.this.startActivity(intent);
							}
						}
					}else{
						ShowDialog.showMessageInToast(contexts, "连接服务器失败，移动失败",true);
					}
			}
			});
	}
	Handler updateDate = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				AllProgressbar.showRoundProcessDialog(ShareFileMove.this, R.layout.proressbar);
				break;
			case 2:
				AllProgressbar.cutRoundProcessDialog();
				break;
			
			default:
				break;
			}
		}
	};
	private List<List> alllist = new ArrayList<List>();//每一层已打开的目录列表，用于返回上一级
	private List<String> dirids = new ArrayList<String>();

	
	/**
	 * Only a reply that has a files entry changes the stacks. On a failed request or a malformed
	 * reply, an empty list comes back and alllist, dirids and count stay as they were.
	 */
	private List<Map<String, Object>> getDa(String fid) {
		// Message 1 shows the round progress dialog through updateDate. Sending it from a worker
		// thread still has it handled on the handler's thread.
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = 1;
				updateDate.sendMessage(msg);
			}
		}.start();
		
		String content = "";
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		JaltaDor jaltaDor=new JaltaDor();
		try{
			content=jaltaDor.openShare(token,uid,fid,"-1","-1","O");
		}catch (Exception e) {
			ShowDialog.showMessageInToast(contexts, "连接服务器失败",true);
		}
		if(!"".equals(content) && content != null){
			// Message 2 hides the dialog after a one-second delay. The empty-reply branch sends it
			// too.
			new Thread() {
				public void run() {
				  try {
					  sleep(1000);
				  } catch (InterruptedException e) {
					  e.printStackTrace();
				  }
				Message msg = new Message();
				msg.what = 2;
				updateDate.sendMessage(msg);
				}
				}.start();
			

			Map resMap = JsonUtil.getMap(content);
			if(resMap != null && resMap.get("files") != null){
				Object filesObj = resMap.get("files");
				String filesJson = filesObj.toString();
				List<Map<String, Object>> files = JsonUtil.getList(filesJson);
				List<Map<String, Object>> mfiles = new ArrayList<Map<String, Object>>();
				
				// Entries whose f_mime is not exactly "directory" are dropped, so only folders can
				// be chosen as targets.
				for(int i = 0; i < files.size(); i ++){
					Object omime = files.get(i).get("f_mime");
					String mime = String.valueOf(omime);
					if(mime.equals("directory")){
						mfiles.add(files.get(i));
					}
				}
				// The three updates stay in step. For example, after the root and one subfolder
				// "a" are opened, alllist has 2 entries, dirids is ["1","a"] and count is 1.
				alllist.add(mfiles);
				dirids.add(fid);
				count++;
				return mfiles;
				
			}else{
				ShowDialog.showMessageInToast(contexts,"系统异常，请重新连接", true);
				return list;
			}
		}else{
			updateDate.sendEmptyMessageDelayed(2, 1000);
			ShowDialog.showMessageInToast(contexts, "连接服务器失败",true);
			return list;
		}
	}
	@Override
	public void onBackPressed() {
		// When count is 0 (only the root is shown) or -1, the user is sent to ShareActivity
		// instead of popping a level.
		if(count-1>=0){
			va = new ListViewAdapter(this,alllist.get(count-1));
			lv = (ListView) findViewById(R.id.movefile);
			lv.setOnItemClickListener(new OnItemClick());
			lv.setOnItemLongClickListener(new OnItemLongClick());
			lv.setSelection(0);
			va.notifyDataSetChanged();
			lv.setAdapter(va);
			// The top level is removed only after the adapter for the level below is built. Then
			// dst takes the id of the level now shown. For example, dirids ["1","a","b"] with
			// count 2 becomes ["1","a"], dst "a", count 1.
			alllist.remove(count);
			dirids.remove(count);
			dst = dirids.get(count-1);
			count--;
		}else{
			Intent intent = new Intent(ShareFileMove.this,ShareActivity.class);
			ShareFileMove.this.startActivity(intent);
		}
	}

	/**
	 * Binds a list of entry maps to list_item rows, showing each entry's name and modify time.
	 */
	class ListViewAdapter extends BaseAdapter {

		LayoutInflater inflater;
		List<Map<String, Object>> pkInfos;
		
		public ListViewAdapter(Context context,
				List<Map<String, Object>> packageInfos) {
			this.inflater = LayoutInflater.from(context);
			pkInfos = packageInfos;
		}

		@Override
		public int getCount() {
			return pkInfos.size();
		}

		@Override
		public Object getItem(int arg0) {
			return pkInfos.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			if (convertView == null) {
				v = this.inflater.inflate(R.layout.list_item, null);				
				holder = new ViewHolder();
				holder.tv_appname = (TextView) v.findViewById(R.id.lv_file_name);
				holder.tv_packagename = (TextView) v.findViewById(R.id.lv_file_modify);
				holder.iv = (ImageView) v.findViewById(R.id.lv_icon);
				holder.sel = (ImageView)v.findViewById(R.id.lv_sel);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			holder.tv_appname.setText(pkInfos.get(position).get("f_name").toString());
			holder.tv_packagename.setText(pkInfos.get(position).get("f_modify").toString());
			
			// The mime type is read from the top of alllist at the same position, not from
			// pkInfos. This works only while this adapter shows the current top level.
			Object o = alllist.get(count).get(position);			
			Object omime = new HashMap(((Map) o)).get("f_mime");
			String mime = String.valueOf(omime);

			int level = SystemInfo.getLevel(mime);
			// The icon drawable's level comes from SystemInfo.getLevel for the entry's mime type.
			holder.iv.getDrawable().setLevel(level);
			// The selection marker's tag holds the row position as a string.
			holder.sel.setTag(new StringBuilder(String.valueOf(position)).toString());
			return v;
		}

	}

	static class ViewHolder {
		TextView tv_appname;
		TextView tv_packagename;

		ImageView iv;
		ImageView sel;
	}

	class OnItemClick implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long id) {
			// The entry is looked up in the current top level by list position and copied into a
			// new HashMap before f_mime and f_id are read.
			Object omime = new HashMap((Map) alllist.get(count).get(position)).get("f_mime");
			String mime = String.valueOf(omime);
			Object oid = new HashMap((Map) alllist.get(count).get(position)).get("f_id");
			String fid = String.valueOf(oid);
			// dst is set before the folder is opened. After a successful descent it matches the id
			// just pushed onto dirids.
			dst =fid;
			setPid(fid);
			// The comparison ignores case, but getDa already filtered with an exact match, so
			// every listed entry passes.
			if(mime.equalsIgnoreCase("directory")){
				 va = new ListViewAdapter(ShareFileMove.this, getDa(fid));
					lv = (ListView) findViewById(R.id.movefile);
					lv.setOnItemClickListener(new OnItemClick());
					lv.setOnItemLongClickListener(new OnItemLongClick());
					lv.setSelection(0);
					va.notifyDataSetChanged();
					lv.setAdapter(va);
				}
		}
	}
	class OnItemLongClick implements AdapterView.OnItemLongClickListener{
		 
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				int position, long arg3) {
			 // Records the long-pressed position. Returning false leaves the event unconsumed.
			 titleIndex = position;
			 return false;
		}
	}

	@Override
	public String getPid() {
		return super.getPid();
	}

	@Override
	public void setPid(String pid) {
		super.setPid(pid);
	}

	@Override
	public String getUserid() {
		return super.getUserid();
	}

	@Override
	public void setUserid(String userid) {
		super.setUserid(userid);
	}
}
