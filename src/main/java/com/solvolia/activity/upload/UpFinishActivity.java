/*
 * Shows the signed-in user's finished uploads as a list with a per-row delete action. The user id
 * read from preferences in onCreate selects the rows loaded from CheckUpdateTable with status "1";
 * if that returns null, the list kept in MyApp is used instead. A broadcast with action
 * "com.finish.upfinish", or a call to refresh, posts UPDATE_REPLACE to mHandler, which reloads the
 * rows and rebinds the adapter and count label. The receiver is registered in onCreateView and
 * unregistered in onDestroyView, so those two must stay paired.
 */
package com.solvolia.activity.upload;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.MyBaseFragment;
import com.solvolia.activity.R;
import com.solvolia.activity.SystemInfo;
import com.solvolia.sqliteHelper.CheckUpdateTable;
import com.solvolia.util.Clear_Menu;
import com.solvolia.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UpFinishActivity extends MyBaseFragment{

	Clear_Menu clear_menu;
	ListView upfinsh;
	ListViewFinishAdapter finish;
	Button sureButton, cancelButton;
	/**
	 * Static, so one drawable slot is shared by every instance and row; getView overwrites it
	 * before each use.
	 */
	private static Drawable selimage = null;
	List<Map<String, Object>> upFinishList = new ArrayList<Map<String, Object>>();
	private MyApp myApp;
	TextView finishNum;
	/**
	 * Row position of the last delete tap, parsed from the tapped button's tag.
	 */
	int finsishCount = 0;
	//为了缩略图路径的存放
	private String path;
	//为了user ID
	private String uid,homeSpace,space;

    /**
     * Id of the row chosen for deletion; set by the delete tap and read later by the dialog's
     * confirm action.
     */
    private String fid; 
    /**
     * Set in onAttach and used for the receiver, the dialog and resource lookups, so onAttach must
     * run before onCreateView.
     */
    private static Context contents;
    View view;
    
    private LinearLayout layout;
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// uid must be loaded here, before onCreateView builds the thumbnail path and queries the
		// table with it.
		SharedPreferences preferences = getActivity().getSharedPreferences("ndsuserInfo", getActivity().MODE_PRIVATE);
		uid = preferences.getString("userId","");
		homeSpace = preferences.getString("homeSpace","");
		space = preferences.getString("space","");
	}
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	contents = activity;
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
			view = inflater.inflate(R.layout.activity_uplist_finish, container, false);
			layout=(LinearLayout)view.findViewById(R.id.finish_linearLayout);
			layout.setBackgroundResource(R.drawable.img_jup);
			// Registers the receiver before the list exists; a broadcast handled before the
			// adapter is set would reach showInLayout with a null adapter, and that exception is
			// caught and printed.
			init();
			myApp = (MyApp) getActivity().getApplicationContext();
			// Thumbnail cache folder for this user, passed to ImageLoader for every row.
			path = Environment.getExternalStorageDirectory()+"/nds/temp/" + uid + "/";
			finishNum = (TextView) view.findViewById(R.id.finish_num);
			upFinishList = CheckUpdateTable.getAllTableAndVersion(contents, uid, "1");
			if(upFinishList == null){
				upFinishList = myApp.getFinishFileList();
			}
			// Stores the list back in MyApp so later null results fall back to the latest loaded
			// list.
			myApp.setFinishFileList(upFinishList);
			upfinsh = (ListView) view.findViewById(R.id.up_finish);
			finish = new ListViewFinishAdapter(getActivity(), upFinishList);
			upfinsh.setAdapter(finish);
			finishNum.setText(contents.getResources().getString(R.string.finish) + "(" + upFinishList.size() + ")");
		return view;
	}
	/**
	 * Registers on the attached activity's context with the same action as FILE_FINISH.
	 */
	private void init(){
		  IntentFilter filter = new IntentFilter();
		  filter.addAction("com.finish.upfinish");
		  contents.registerReceiver(musicreceiver, filter);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		contents.unregisterReceiver(musicreceiver);
	}
	/**
	 * Holder is not stored as a view tag; getView rebuilds it from keyed tags on each call.
	 */
	static class ViewHoldert{
		TextView tv_appname,tv_packagename;
		ImageView  iv,upfinishButton;
	}
	
	class ListViewFinishAdapter extends BaseAdapter{
		LayoutInflater inflater;
		List<Map<String,Object>> pkInfos;
		ImageLoader imageLoader; 
		
		public void setPkInfos(List<Map<String, Object>> pkInfos) {
			this.pkInfos = pkInfos;
		}

		public ListViewFinishAdapter(Context context,List<Map<String,Object>> pkInfos){
			inflater = LayoutInflater.from(context);	
			this.pkInfos  = pkInfos;
			imageLoader=new ImageLoader(context);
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
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			try {
				ViewHoldert holder;		
				if(convertView==null){
					// The four child views are stored as tags keyed by their ids, so a recycled
					// row can find them without another findViewById.
					convertView = inflater.inflate(R.layout.up_finish_item, null);
					holder = new ViewHoldert();
					holder.tv_appname = (TextView) convertView.findViewById(R.id.up_finish_name);
					holder.tv_packagename = (TextView) convertView.findViewById(R.id.up_finish_modefiy);
					holder.iv = (ImageView) convertView.findViewById(R.id.up_finish_icon);
					holder.upfinishButton = (ImageView) convertView.findViewById(R.id.del_finish_list);
					convertView.setTag(position);
					convertView.setTag(R.id.up_finish_name, holder.tv_appname);
					convertView.setTag(R.id.up_finish_modefiy, holder.tv_packagename);
					convertView.setTag(R.id.up_finish_icon, holder.iv);
					convertView.setTag(R.id.del_finish_list, holder.upfinishButton);	
				}else{
					convertView.setTag(position);
					holder = new ViewHoldert();
					holder.tv_appname = (TextView) convertView.getTag(R.id.up_finish_name);
					holder.tv_packagename = (TextView) convertView.getTag(R.id.up_finish_modefiy);
					holder.iv = (ImageView) convertView.getTag(R.id.up_finish_icon);
					holder.upfinishButton = (ImageView) convertView.getTag(R.id.del_finish_list);
				}
				// A missing "f_name", "f_modify" or "f_mime" value throws here; the catch below
				// prints it and returns the row partly bound.
				holder.tv_appname.setText(pkInfos.get(position).get("f_name").toString());
				holder.tv_packagename.setText(pkInfos.get(position).get("f_modify").toString());
				 String  mime = pkInfos.get(position).get("f_mime").toString();
				 //缩略图的显示
				  int level=SystemInfo.getLevel(mime);
				  if(level==1){
					   selimage = (Drawable) MyApp.bgArrayList.get(0);
					    holder.iv.setImageDrawable(selimage);
				  }
			
				 
				  else if(level==2){
					  selimage = (Drawable) MyApp.bgArrayList.get(2);
					  holder.iv.setImageDrawable(selimage);
					
					imageLoader.DisplayImage(String.valueOf(pkInfos.get(position).get("bitmap")), holder.iv, path, level);
					 
				}else{
					 selimage = (Drawable) MyApp.bgArrayList.get(level);
					  holder.iv.setImageDrawable(selimage);
				}
			
				 
				 // A positive "bitmap" value starts a thumbnail load for any level; for level 2
				 // this is a second load of the same value.
				 if(Integer.parseInt(String.valueOf(pkInfos.get(position).get("bitmap"))) > 0 ){
						imageLoader.DisplayImage(String.valueOf(pkInfos.get(position).get("bitmap")), holder.iv, path, level);
			     }
	            // The position is stored as a string tag so the shared click listener knows which
	            // row was tapped.
	            holder.upfinishButton.setTag("" + position);
				holder.upfinishButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int finsishCount1 = Integer.parseInt(v.getTag().toString());
						finsishCount = finsishCount1;
						try {
							// If the row or its "id" is missing, fid becomes "0".
							fid = pkInfos.get(finsishCount).get("id").toString()	;
						} catch (Exception e) {
							fid = "0";
						}
						finishdialog();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		
			return convertView ;
		}
	
	}
/**
 * 删除列表框
 */
   
protected void finishdialog() {
	// Built on the attached activity's context with the app's dialog style; the buttons are looked
	// up only after setContentView.
	final Dialog dlgs = new Dialog(contents, R.style.edit_AlertDialog_style);
	 dlgs.setContentView(R.layout.exit_nds);
	 TextView txtContentB =  ((TextView) dlgs.findViewById(R.id.edit_dialog_input));
	 txtContentB.setText("确认删除吗？");
	 sureButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_ok);
	 cancelButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_cancel);
	 dlgs.show();
	 
	 sureButton.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dlgs.cancel();
		    // Deletes before reloading so the refreshed list no longer holds the row.
		    CheckUpdateTable.deleteData(contents, fid);
		    try {
		    	
		    CheckUpdateTable.deleteData(contents, fid);
			upFinishList = CheckUpdateTable.getAllTableAndVersion(contents, uid, "1");
			if(upFinishList == null){
				upFinishList = myApp.getFinishFileList();
			}
			finish.setPkInfos(upFinishList);
			finish.notifyDataSetChanged();
			// Resets the label to the new row count, e.g. two rows left gives the finish text
			// followed by "(2)".
			finishNum.setText(getResources().getString(R.string.finish) + "(" + upFinishList.size() + ")");
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
	});
	 cancelButton.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dlgs.cancel();
			
		}
	});
}

/**
 * Same path as a received broadcast: queues UPDATE_REPLACE so the reload runs inside
 * handleMessage.
 */
public void refresh(){
	  Message msgs = new Message();
	  msgs.what = UPDATE_REPLACE;
  	  mHandler.sendMessage(msgs);
}
private static final String FILE_FINISH = "com.finish.upfinish";
private  BroadcastReceiver musicreceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		   String action = intent.getAction();
		   // Only FILE_FINISH triggers a reload; other actions are ignored.
		   if(action.equals(FILE_FINISH)){
			        Message msgs = new Message();
				    msgs.what = UPDATE_REPLACE;
			    	mHandler.sendMessage(msgs);
		         }
		}
	};
	
  private static final int UPDATE_REPLACE = 1023;  
  /**
   * Created without a Looper argument, so messages run on the looper of the thread that constructs
   * the fragment.
   */
  public Handler mHandler = new Handler(){
  	@Override
  	public void handleMessage(final Message msg) {
  		super.handleMessage(msg);
  		try {
  			switch ((msg.what)) {
  			  case UPDATE_REPLACE:
  				    // Each UPDATE_REPLACE re-queries the table rather than editing the current
  				    // list.
  				    upFinishList=CheckUpdateTable.getAllTableAndVersion(contents, uid, "1");
					if(upFinishList == null){
						upFinishList = myApp.getFinishFileList();
					}
					showInLayout(upFinishList);
			     break;
  			}
  			
  		} catch (Exception e) {
  			e.printStackTrace();
  		}
  	}
  };   


	/**
	 * Swaps the adapter's data and updates the count label in one step, so both show the same
	 * list.
	 */
	private void showInLayout(List<Map<String, Object>> listfile) {
		finish.setPkInfos(listfile);
		finish.notifyDataSetChanged();
		finishNum.setText(contents.getResources().getString(R.string.finish)
				+ "(" + listfile.size() + ")");
	}



}
