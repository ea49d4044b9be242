/*
 * Lets the user browse their folder tree and pick a destination, then passes the comma-separated
 * ids stored under "fileId" in preferences, with that folder, to fileoprea.copypase. Listing tasks
 * run getDa in the background, which keeps only directories, and hand the result to listviewload,
 * which rebuilds the adapter. Tapping a row descends into that folder, and the back key climbs to
 * the parent that BackStatesTask looks up. The fields current, currentid and dst follow the folder
 * on screen, while count and dirList record the path so the label can be restored on the way back.
 * A dialog can also create a folder inside currentid and put it at the top of the list.
 */
package com.solvolia.activity.familyspace;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.solvolia.activity.R;
import com.solvolia.activity.home.FileOprea;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.android.AbstractRestTask;
import com.solvolia.android.AbstractRestTasktwo;
import com.solvolia.android.ActivityAsync;
import com.solvolia.android.model.State;
import com.solvolia.entity.FileBean;
import com.solvolia.entity.FileListBean;
import com.solvolia.util.AllProgressbar;
import com.solvolia.util.JsonUtil;
import com.solvolia.util.NetConnection;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.SysApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jaltaDor.com.nds.JaltaDor;

@SuppressLint({"NewApi","NewApi","NewApi","NewApi","NewApi","NewApi","NewApi","NewApi","NewApi","NewApi","NewApi"})
public class FilecopyActivity  extends AbstractAsyncActivity {
private Button cancle;
ImageView move_sure;

ListViewAdapter va;
private String uid;
private String homeSpace;
private String space;
// Id of the folder last opened, or the parent found by BackStatesTask; onBackPressed parses it,
// and "-1" or "1" is not above 1, so back at that level closes the activity.
private String current="-1";
private String fileId;
private String token;
private RelativeLayout relativeLayout;
private FileOprea fileoprea;
// Position of the last long-pressed row; only OnItemLongClick writes it.
protected int titleIndex;
// Taken from the "state" extra; at the first level, back shows one share label for 1 and another
// for 2.
private int  state;
private final int ICON_LIST_DIALOG=1;
// Depth counter. It becomes 0 before the first load, goes up by one for each folder opened and down
// by one for each back out of one, so dirList and pids hold count entries.
private int count=-1;
Context contexts;
String src="";
// Copy destination id. It starts at "1" and becomes the id of each folder opened or gone back to.
String dst="1";
String targets="";
private String mime;
public List<FileBean> listlib=new ArrayList<FileBean>();
private List<FileBean> fileInfo=new ArrayList<FileBean>();
private String selPath; //选择的路径，如/123/456/789
private List dirList = new ArrayList();  //存放路径上所有文件夹的列表
private List pids = new ArrayList();  //存放路径上各文件夹的父id
// Folder whose children are listed and the parent passed to mkdir; it comes from the "src" extra
// and defaults to "1".
private String currentid="";
private String selfid;//选择器选择的id
private Button mkdir;
// Result of the last copy call; moveStatesTask.refresh closes the activity only when it is true.
private boolean isOK;
EditText filename;
private ImageView backButton;
Button sureButton;
Button cancelButton;
ListView lv;
@Override
@SuppressWarnings("deprecation")
public void onCreate(Bundle savedInstanceState) {		
	// If any setup step throws, the catch hides the progress dialog (message 2) and shows the
	// error toast (message 4) but leaves the activity open.
	try{
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_filecopy);

	//将当前activity添加到activity管理类
 	SysApplication.getInstance().addActivity(this);
	SharedPreferences preferences = getSharedPreferences("ndsuserInfo",MODE_PRIVATE);
	contexts=this;
	Intent scrintent=getIntent();
	state=getIntent().getIntExtra("state",0);
	fileoprea=new FileOprea(contexts);
	uid=preferences.getString("userId", "");
	homeSpace=preferences.getString("homeSpace", "");
	space=preferences.getString("space", "");
	token=preferences.getString("usr_token", "");
	setUserid(uid);
	src=preferences.getString("current", "");
    targets=preferences.getString("fileId", "");
    mime=preferences.getString("mimes", "");
    currentid=scrintent.getStringExtra("src");
	  TextView slepathview=(TextView) this.findViewById(R.id.movefile_src);
	  
			mkdir=(Button) this.findViewById(R.id.mk_dir);
			lv=(ListView) this.findViewById(R.id.movefile);
			relativeLayout= (RelativeLayout) findViewById(R.id.loading);
		  mkdir.setOnClickListener(new DirOnclick());
    if(state==0){
	  selPath="/";
	 }else if(state==1){
	  selPath="/";
	 }else{
	  selPath="/";
	 }
	  slepathview.setText(selPath);
	  // A missing or empty "src" extra falls back to folder "1" before the first listing.
	  if(currentid==null||currentid==""){
      currentid="1";
	  }
	  if(currentid.equals("1")){
	   setPid("1");	
	  }else{
	   setPid(currentid);		
	  }
   try {
	// With no network this only warns; the first listing is still started.
	boolean flag=NetConnection.isNetworkAvailable(this);
	if(!flag){
		ShowDialog.showMessageInToast(contexts,"网络异常",true);
	}
 // Moves count from -1 to 0, marking the first level, before any folder is opened.
 count++;
 new DownloadStatesTask(this).execute();
} catch (Exception e1) {
	e1.printStackTrace();
	Message msg=new Message();
 	msg.what=4;
 	updateDate.sendMessage(msg);
	this.finish();
	return;
}
	cancle=(Button) this.findViewById(R.id.sel_canl);
	cancle.setOnClickListener(new View.OnClickListener(){
	@Override
	public void onClick(View arg0) {
	  FilecopyActivity.this.finish();
	 }
	});
	
     move_sure=(ImageView) this.findViewById(R.id.move_button);
     move_sure.setOnClickListener(new View.OnClickListener(){
	@Override
	public void onClick(View arg0) {
		 try {
			 boolean flag=NetConnection.isNetworkAvailable(FilecopyActivity.this);
			 if(!flag){
					ShowDialog.showMessageInToast(contexts,"网络异常",true);
				}else{
	   // The copy starts only when the network check passes; otherwise only the toast appears.
	   new moveStatesTask(FilecopyActivity.this).execute();
				}
		} catch (Exception e) {
			e.printStackTrace();
			Message msg=new Message();
		 	msg.what=4;
		 	updateDate.sendMessage(msg);
		 	FilecopyActivity.this.finish();
		}
 }
	});
	backButton=(ImageView)findViewById(R.id.reback);
	backButton.setOnClickListener(new View.OnClickListener() {
     public void onClick(View arg0) {
    	 // The on-screen back arrow goes through onBackPressed, so it climbs one level instead of
    	 // closing at once.
    	 onBackPressed();
        }
	 });
  }catch(Exception e) {
		e.printStackTrace();
		
    	Message msg1=new Message();
    	msg1.what=2;
		updateDate.sendMessage(msg1);
		
	    Message msg=new Message();
    	msg.what=4;
		updateDate.sendMessage(msg);
	} 
   } 
//获取子文件夹列表
 private List<FileBean> getDa(String fid){
	  List<FileBean> listlibto=new ArrayList<FileBean>();
	  try {
		  boolean flag=NetConnection.isNetworkAvailable(contexts);
			if(!flag){
				ShowDialog.showMessageInToast(contexts,"网络异常！",true);
			}else{
	
		listlibto=new ArrayList<FileBean>();
	    String[] target=targets.split(",");
	    listlibto=fileoprea.open(fid, "-1","-1",uid,token,contexts,space,"1","1");
	    
	    // A new list: the one on screen is the adapter's, and only the UI thread replaces it.
	    listlib=new ArrayList<FileBean>();
	    
	    for(int i=0;i<listlibto.size();i++){
	    	if(listlibto.get(i).getF_mime().equals("directory")){
	    		listlib.add(listlibto.get(i));
	    	}
	    }
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message msg=new Message();
		 	msg.what=4;
		 	updateDate.sendMessage(msg);
		 	finish();
			return listlib;
		}
	  return listlib;
   }
  //重新定义后退事件
  @Override
  public void onBackPressed() {
   // Climbs one level when the shown folder id is above 1, else closes. Example: after opening a
   // then b, dirList is ["/", "/a/"] and count is 2; back sets the label to "/a/", removes index 1
   // and leaves count at 1, then BackStatesTask lists a's parent.
   try {
	boolean flag=NetConnection.isNetworkAvailable(this);
	if(!flag){
		ShowDialog.showMessageInToast(contexts,"网络异常！",true);
	}else{
   // A non-numeric id throws NumberFormatException, which the catch turns into the error toast and
   // finish().
   if(Integer.parseInt(current)>1)
   {
	  TextView slepathview=(TextView) FilecopyActivity.this.findViewById(R.id.movefile_src);
	  // At the first level there is no saved path to pop, so only the label changes, and for state
	  // 0 it is left as it was.
	  if(count==0){
		  if(state==1){
			slepathview.setText("创建共享/");
		  }else if(state==2){
			slepathview.setText("参与共享/");
		  }
	  }else{
		  slepathview.setText(dirList.get(count-1).toString());
		  dirList.remove(count-1);
		  pids.remove(count-1);
		  count--; 
	  }
	  new BackStatesTask(this).execute();
   }else{
	 finish();  
   }
	}
} catch (NumberFormatException e) {
	e.printStackTrace();
	Message msgs=new Message();
  	msgs.what=2;
	updateDate.sendMessage(msgs);
	
    Message msg=new Message();
 	msg.what=4;
	updateDate.sendMessage(msg);
	finish();
}
  }

  //文件加载ListView
 public void listviewload(List<FileBean> open){
	try {
		listlib=open;
		if(listlib.size()<1){
	    	  lv.setBackgroundResource(R.drawable.k_end);
	      }else{
		   lv.setBackgroundDrawable(null);
	    	}
	lv.setOnItemClickListener(new OnItemClick());
	lv.setOnItemLongClickListener(new OnItemLongClick());
	lv.setSelection(0);
	va = new ListViewAdapter(this, open);
	lv.setAdapter(va);
} catch (Exception e) {
	e.printStackTrace();
	Message msg=new Message();
 	msg.what=4;
 	updateDate.sendMessage(msg);
	}
}
 //文件展示动态
    private void refreshStates(List listFile) {
    	if (listFile != null) {
                     listviewload(listFile);
        }
    }
   @SuppressWarnings("rawtypes")
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Reloads the children of currentid without touching count, dirList or the path label.
		new DownloadStatesTask(this).execute();
	}
//点击新建文件夹
   class DirOnclick implements View.OnClickListener{
	@Override
	public void onClick(View arg0) {
		List<FileBean> mlist=listlib;
		final Dialog dlg=new Dialog(contexts, R.style.edit_AlertDialog_style);
		//设置v自定义Dialog的样式
		dlg.setContentView(R.layout.makedir);
		TextView dialog_title=(TextView) dlg.findViewById(R.id.dialog_title);
		dialog_title.setText("新建文件夹");
		dlg.show();
		filename = (EditText)dlg.findViewById(R.id.edit_dialog_input);
		filename.setHint("请输入名称");
		sureButton = (Button)dlg.findViewById(R.id.edit_dialog_username_ok);
		cancelButton = (Button)dlg.findViewById(R.id.edit_dialog_username_cancel);
		sureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//首先判断网络状况
				boolean flag=NetConnection.isNetworkAvailable(contexts);
				if(flag){
					//得到输入框中的值
					String name = filename.getText().toString().trim();
					if(name.equals("")||name==null){
						ShowDialog.showMessageInToast(contexts,"文件名不能为空",true);
					}else{
						// Rejects names containing any of / ? * , : \ " < > |.
						if(name.indexOf("/")!= -1||name.indexOf("?")!= -1||name.indexOf("*")!= -1||
								name.indexOf(",")!= -1||name.indexOf(":")!= -1||name.indexOf("\\")!= -1||
								name.indexOf("\"")!= -1||name.indexOf("<")!= -1||name.indexOf(">")!= -1||
								name.indexOf("|")!= -1){	
							ShowDialog.showMessageInToast(contexts,"文件名不能为特殊字符",true);
						}else{
						JaltaDor jaltaDor=new JaltaDor();
						// Creates the folder in currentid, which is the folder now listed.
						String content = jaltaDor.mkdir(token, uid, name, currentid, space);
						if ("".equals(content)||content==null) {
							ShowDialog.showMessageInToast(contexts,
									"连接服务器失败", true);
						}
						Map<String, String> resMap = new HashMap<String, String>();
						resMap = JsonUtil.getMap(content);
						if (resMap == null) {
							ShowDialog.showMessageInToast(contexts,
									"系统错误", true);
						} else {
							// Code "0" closes the dialog and adds the folder; "2" means the name
							// exists, "3" and "4" are shown with their number, and other codes
							// leave the dialog open silently.
							String ecode = resMap.get("code").toString();
							if (ecode.equals("0")) {
								dlg.cancel();
								String fid = String.valueOf(resMap.get("f_id"));
										// Fetches the new folder's entry by the f_id from the
										// mkdir reply so it can be shown without reloading the
										// listing.
										String fileRes = jaltaDor.getFileInfo(token, fid);
											try {
												Gson gson = new Gson();
												FileListBean filebean;
												try {
													filebean = gson.fromJson(
															fileRes,
															FileListBean.class);
												} catch (Exception e) {
													filebean=new FileListBean();
													e.printStackTrace();
												}
												if (filebean != null) {
													fileInfo = filebean
															.getFiles();
												} else {
													fileInfo = new ArrayList();
												}
												//加入集合
												fileInfo.addAll(listlib);
												listlib = fileInfo;
												if(listlib.size()>0){
												lv.setBackgroundDrawable(null);
												}
												va.setPkInfos(fileInfo);
												va.notifyDataSetChanged();
												

											} catch (Exception e) {

											}
	
							 }else if(ecode.equals("3")){
								ShowDialog.showMessageInToast(contexts, "系统错误：错误码3", true);
								}else if(ecode.equals("4")){
								ShowDialog.showMessageInToast(contexts, "系统错误：错误码4", true);
								}else if(ecode.equals("2")){
							    ShowDialog.showMessageInToast(contexts, "当前文件夹名已经存在", true);
							    }
						    }
						  }
					  }
					}else{
						ShowDialog.showMessageInToast(contexts,"网络异常",true);
					}
				}


		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dlg.cancel();
			}
		});			
	  }
	 }
   //文件夹的展示
   static class ViewHolder {
		TextView tv_appname;
		TextView tv_packagename;
		ImageView iv;
	   }
	
		
	// Adapter over pkInfos; setPkInfos swaps the list without notifying, so callers must call
	// notifyDataSetChanged afterwards.
	class ListViewAdapter extends BaseAdapter {
		
		LayoutInflater inflater;
		List<FileBean> pkInfos;
		

		public List<FileBean> getPkInfos() {
			return pkInfos;
		}

		public void setPkInfos(List<FileBean> pkInfos) {
			this.pkInfos = pkInfos;
		}

		public ListViewAdapter(Context context, List<FileBean> packageInfos) {
			inflater = LayoutInflater.from(context);
			pkInfos = packageInfos;	
		}

		public int getCount() {
			
			return pkInfos.size();
		}
		
		public Object getItem(int position) {
			
			return pkInfos.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
				
		/**
		 * A new row stores its views both in a ViewHolder tag and under per-view keyed tags; a
		 * recycled row reads them back from those tags.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder holder;
				if (convertView == null) {
					convertView =inflater.inflate(R.layout.movelist_item, null);
					holder = new ViewHolder();
					holder.tv_appname = (TextView) convertView.findViewById(R.id.movelv_file_name);
					holder.tv_packagename = (TextView) convertView.findViewById(R.id.movelv_file_modify);
					holder.iv = (ImageView) convertView.findViewById(R.id.movelv_icon);
					convertView.setTag(holder);
					convertView.setTag(R.id.movelv_file_name, holder.tv_appname);
					convertView.setTag(R.id.movelv_file_modify, holder.tv_packagename);
					convertView.setTag(R.id.movelv_icon, holder.iv);
				} else {
					holder = (ViewHolder) convertView.getTag();
					holder.tv_appname = (TextView) convertView.getTag(R.id.movelv_file_name);
					holder.tv_packagename = (TextView) convertView.getTag(R.id.movelv_file_modify);
					holder.iv = (ImageView) convertView.getTag(R.id.movelv_icon);
				}
					holder.tv_appname.setText(pkInfos.get(position).getF_name());
					holder.tv_packagename.setText(pkInfos.get(position).getF_modify());
					// Sets the icon drawable's level to 1 for every row, since only folders are
					// listed.
					holder.iv.getDrawable().setLevel(1);
				
			} catch (Exception e) {
				e.printStackTrace();
				Message msg=new Message();
				msg.what=4;
				updateDate.sendMessage(msg);
				FilecopyActivity.this.finish();
			}
      		return convertView;
		}

		
	}
   //ItemListen点击跳转
	class OnItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		try {	
			boolean flag=NetConnection.isNetworkAvailable(FilecopyActivity.this);
			if(!flag){
		    	ShowDialog.showMessageInToast(contexts,"网络异常！",true);
		    }else{
		    	// current takes the tapped folder's id, which onBackPressed later compares against
		    	// 1.
		    	current=listlib.get(position).getF_id();
	            listlib.get(position).getF_mime();
				String fid = listlib.get(position).getF_id();
				String fpid = listlib.get(position).getF_pid();
				String fpname = listlib.get(position).getF_pnames();
				String name = listlib.get(position).getF_name();
				// Turns f_pnames into a path. Example: "[我的空间],[a],[b]" loses the "[我的空间],"
				// prefix, then the brackets, then commas become slashes, giving "a/b", so selPath
				// is "/a/b/name" and "/a/b/" is pushed on dirList. A value of exactly "[我的空间]"
				// becomes "", giving "/name" and "/".
				if("[我的空间]".equals(fpname)){
				fpname = fpname.replace("[我的空间]","");
				}else{
				fpname = fpname.replace("[我的空间],","");	
				}
				fpname = fpname.replace("[","");
				fpname = fpname.replace("]","");
				fpname = fpname.replace(",","/");
				// Collapses a doubled slash left when a segment was empty.
				fpname = fpname.replace("//","/");
				if (!"".equals(fpname)) {
					selPath = "/" + fpname + "/" + name;
					dirList.add("/" + fpname + "/");
				} else {
					selPath = "/" + name;
					dirList.add("/");
				}
				// Records the opened folder's parent id next to the dirList entry; onBackPressed
				// removes both at the same index.
				pids.add(fpid);
				 TextView slepathview=(TextView) FilecopyActivity.this.findViewById(R.id.movefile_src);
				slepathview.setText(selPath);
				// The tapped folder becomes the copy target, the folder to list and the parent for
				// new folders.
				dst=fid;
				currentid=fid;			
				selfid = fid;
				setPid(selfid); //设置全局变量
				try {
					// count is raised before the load so it equals the number of dirList entries.
					++count;
					new DownloadStatesTask(FilecopyActivity.this)
							.execute();
				} catch (Exception e) {
					e.printStackTrace();
					Message msg=new Message();
					msg.what=4;
					updateDate.sendMessage(msg);
					FilecopyActivity.this.finish();
				}
			
		    }
	   } catch (Exception e) {
			e.printStackTrace();
			
	    	Message msg1=new Message();
	    	msg1.what=2;
			updateDate.sendMessage(msg1);
			
		    Message msg=new Message();
	    	msg.what=4;
			updateDate.sendMessage(msg);
			FilecopyActivity.this.finish();
	    	
	    } 
		}

	}
	
	@SuppressWarnings("unchecked")
	class OnItemLongClick implements AdapterView.OnItemLongClickListener{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			titleIndex=position;
			// Returning false leaves the long press unconsumed; the only effect is recording
			// titleIndex.
			return false;
		}	
	 }
  // Message codes: 1 shows the progress dialog, 2 hides it, 3 shows the success toast, 4 shows the
  // error toast, 5 reloads listlib into the list.
  Handler updateDate=new Handler(){
		 public void handleMessage(Message msg){
			switch(msg.what){
			    case 1:
			    	AllProgressbar.showRoundProcessDialog(FilecopyActivity.this,R.layout.proressbar);
		            break;
			    case 2:
		        	AllProgressbar.cutRoundProcessDialog();
			        break;
		        case 3:
		        	ShowDialog.showMessageInToast(contexts,"操作成功",true);
			        break;
		        case 4:
		        	ShowDialog.showMessageInToast(contexts,"系统错误",true);
			        break;
		        case 5:
		        	//显示更新文件列表
		        	listviewload(listlib);
			        break;
			}
	    }
    };
	 
   private class BackStatesTask extends AbstractRestTasktwo<String, Void, List<State>> {

		 private Map<String, String> message;

		  public BackStatesTask(ActivityAsync activity) {
		   super(activity);
		  }

		  @Override
		  protected void onPreExecute() {
		   super.onPreExecute();
		   // Shows the loading overlay and hides the list until refresh reverses both.
		   relativeLayout.setVisibility(View.VISIBLE);
		   lv.setVisibility(View.INVISIBLE);
		  }
          
		  @Override
		  protected List doInBackground(String... params) {
		   try {
			JaltaDor jaltaDor= new JaltaDor();
			String content=jaltaDor.getFileInfo(token,current);
			Gson gson=new Gson();
			FileListBean filebean;
			try{
			  filebean=gson.fromJson(content, FileListBean.class);
			}catch (Exception e) {
				filebean=new FileListBean();
				e.printStackTrace();
					}
			  List<FileBean> fileList;
			  if(filebean!=null){
				  fileList=filebean.getFiles();
				}else {
				  fileList=new ArrayList();
					}
				 // An empty file list throws here; the catch returns null, so refreshStates keeps
				 // the old list while current, currentid and dst stay unchanged.
				 current=String.valueOf(fileList.get(0).getF_pid()) ;
				 // Keeps currentid and dst in step, so new folders are created, and copies go, in
				 // the parent now shown.
				 currentid=current;
				 dst=current;
				       return getDa(currentid);
		     } catch (Exception e) {
		      return null;
		     }
		   
		  }
		  
		  @Override
		  protected void refresh(List<State> result) {
		     refreshStates(result);
		     relativeLayout.setVisibility(View.INVISIBLE);
		     lv.setVisibility(View.VISIBLE);
		  }

		  
		 }
   
   private class DownloadStatesTask extends AbstractRestTasktwo<String, Void, List<State>> {

		 private Map<String, String> message;

		  public DownloadStatesTask(ActivityAsync activity) {
		   super(activity);
		  }

		  @Override
		  protected void onPreExecute() {
		   super.onPreExecute();
		   relativeLayout.setVisibility(View.VISIBLE);
		   lv.setVisibility(View.INVISIBLE);
		  }

		  @Override
		  protected List doInBackground(String... params) {
		   try {
					     // Lists the directories of currentid, which onCreate, a row tap or
					     // onNewIntent has set.
					     return getDa(currentid);
		     } catch (Exception e) {
		      return null;
		     }
		   
		  }


		  @Override
		  protected void refresh(List<State> result) {
		        refreshStates(result);
		        relativeLayout.setVisibility(View.INVISIBLE);
		        lv.setVisibility(View.VISIBLE);
		  }

		  
		 }
   
  private class moveStatesTask extends AbstractRestTask<String, Void, List<State>> {

		 private Map<String, String> message;

		 public moveStatesTask(ActivityAsync activity) {
		   super(activity);
		  }

		  @Override
		  protected List doInBackground(String... params) {
		   try {
               // Example: targets "12,15" is split into ["12", "15"] and all of them are sent with
               // the chosen folder dst.
               String[] target=targets.split(",");
               isOK=fileoprea.copypase(token, uid, dst, target, contexts, homeSpace, space);
		   
	          // Both paths return null; the outcome travels through isOK, which keeps its previous
	          // value if copypase throws.
	          return null;
           } catch (Exception e) {
		    return null;
		   }
		  }
		
  @Override
  protected void refresh(List<State> result) {
    // A failed copy leaves the picker open on the same folder so the user can try again.
    if(isOK){
     finish();
    }
    	  
   } 
  @Override
  protected CharSequence getMessage() {
   // Supplies the text_copy string to the base task as its message.
   return getResources().getString(R.string.text_copy);
  }
		}
}
