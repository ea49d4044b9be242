/*
 * Shows a list of shared files for one folder, starting with the folder's contents and replacing
 * them with server search results when the search button is pressed. Loading runs in seachopen and
 * DownloadStatesTask, whose results pass through refreshStates and listviewload into
 * ListViewAdapter. Errors from background work are posted as numbered messages to updateDate,
 * which shows toasts on the main thread. Tapping a row's side icon calls showPopupWindow, which
 * copies that row's id, name, mime, parent and size into fields. The download, move, rename and
 * delete handlers and onActivityResult read those fields later, so showPopupWindow must run before
 * them.
 */
package com.solvolia.activity.search;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.SystemInfo;
import com.solvolia.activity.downdir.DirectoryListViewActivity;
import com.solvolia.activity.home.ShareActivity;
import com.solvolia.activity.home.ShareFileActivity;
import com.solvolia.activity.home.ShareFileOprea;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.android.AbstractRestTask;
import com.solvolia.android.ActivityAsync;
import com.solvolia.android.adapter.ImageLoader;
import com.solvolia.android.model.State;
import com.solvolia.service.FileDownloadService;
import com.solvolia.util.Constant;
import com.solvolia.util.EditorMenu;
import com.solvolia.util.JsonUtil;
import com.solvolia.util.NetConnection;
import com.solvolia.util.OpenFileAsync;
import com.solvolia.util.ProgressDialog1;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.StringUtil;
import com.solvolia.util.SysApplication;
import com.solvolia.util.Tools;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jaltaDor.com.nds.JaltaDor;

import org.apache.commons.httpclient.methods.GetMethod;

public class ShareSearchActivity extends  AbstractAsyncActivity{
	private String name;
	/**
	 * Holds the raw "prentfid" extra, which may be null; currentid below is the defaulted copy
	 * that the queries use.
	 */
	private String prentfid = "";
	/**
	 * Parent id of the row picked in showPopupWindow; the move handler writes it to preferences.
	 */
	private String current = "-1";
	private static Drawable selimage = null;
	private EditText search;
	private String search_con;
	private String mimes;
	GetMethod getMethod = new GetMethod();
	protected int titleIndex;
	private String dirpath;
	private String fileId;
	private String uid;
	private String token;
	private String username;
	int noid = 0;
	/**
	 * Rows currently shown, each a map of server fields such as f_id, f_name, f_mime and f_size;
	 * positions from the ListView and from row tags index into this list.
	 */
	private List<Map<String, Object>> listlib = new ArrayList<Map<String, Object>>();
	/**
	 * Folder id used by both loading tasks; onCreate sets it to "1" when the intent carries no
	 * non-empty "prentfid".
	 */
	private String currentid = "";
	// UI
	ListViewAdapter va;
	ListViewAdapters vas;
	ListView lv;
	protected Handler mHandler = new Handler();
	private int percent = 0;
	private Notification notifi;
	private NotificationManager manager;
	private static final int NOTIFY_ID = 0;
	private String pnames;
	/**
	 * onActivityResult starts a download only while cancelled is true; otherwise isDubged picks
	 * which failure toast is shown.
	 */
	private boolean cancelled = true;
	private boolean isDubged = true;
	/**
	 * 1 for a file row and 0 for a directory row; it chooses the popup layout, whether a download
	 * button is wired, and how the rename text is preselected.
	 */
	int isfile=1;
	SharedPreferences preferences;
	/**
	 * Byte size of the popup's row as returned by StringUtil.cappedSize; it is compared with free
	 * SD space and sent to the download service.
	 */
	int size;
	Context contexts;
	ImageView download,movefile,rename,delete,home,mg_button,upload,partake;//pop按钮组
	TextView autoShare;
	private FileDownloadService.DownloadBinder binder;
	private ImageView button;
	 ShareFileOprea fileoprea; 
	 /**
	  * Display height in pixels, used by showEditMenu to decide whether the popup opens above or
	  * below the tapped row.
	  */
	 private int height;
	 GestureDetector detector;
    Button sureButton, cancelButton;
    EditText filename;
	/**
	 * Prefix joined to a row's compressaddr to build the thumbnail address given to ImageLoader.
	 */
	static final String url=Constant.NDS_PICURL;
	/**
	 * Bound after FileDownloadService is started; on connect it keeps the service's DownloadBinder
	 * in binder.
	 */
	private  ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = (FileDownloadService.DownloadBinder) service;
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};
	
	/**
	 * 更新UI
	 */
	Handler updateDate=new Handler()
	{
		// The handler is created with the activity, on the main thread, so getDa and other
		// background code can post codes 3 to 7 and the list reload or toast still runs on the UI
		// thread. Codes with no case fall to default and are ignored.
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 3://刷新一次
				listviewload(listlib);
				break;
			case 4://系统错误
				ShowDialog.showMessageInToast(contexts,"系统错误",true);
				break;
			case 5:
				ShowDialog.showMessageInToast(contexts,"不能执行此操作",true);
				break;
			case 6:
				ShowDialog.showMessageInToast(contexts,"请插入SD卡",true);
				break;
			case 7:
				ShowDialog.showMessageInToast(contexts,"SD卡空间不足",true);
				break;
			default :break;
			}
			
		}
	};

	/**
	 * Reads the login name, user id and token from the "ndsuserInfo" preferences and defaults the
	 * folder id to "1". If the network is available it starts seachopen to list that folder;
	 * otherwise only a toast is shown and no list is loaded.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search);
		SysApplication.getInstance().addActivity(this);
		// This local variable shadows the preferences field of the same name.
		SharedPreferences preferences = getSharedPreferences("ndsuserInfo", 0);
		currentid = getIntent().getStringExtra("prentfid");
		if(currentid==null||"".equals(currentid))
		currentid="1";
		contexts=this;
		fileoprea=new ShareFileOprea(contexts, 1);
		WindowManager wm=getWindow().getWindowManager();
		 // Full screen height in pixels; showEditMenu compares row positions with three quarters
		 // of it.
		 height= wm.getDefaultDisplay().getHeight();  
		username = preferences.getString("name", "");
		uid = preferences.getString("userId", "");
		token=preferences.getString("usr_token","");
		setUserid(uid);
		prentfid = getIntent().getStringExtra("prentfid");
		search = (EditText) findViewById(R.id.search_txt);
		boolean flag = NetConnection.isNetworkAvailable(this);
		if (!flag)
		{	
			ShowDialog.showMessageInToast(contexts, "网络异常",true);
		}else {
			seachopen sea=new seachopen(this);
			sea.execute();
		}
		button = (ImageView) findViewById(R.id.search_imagebutton);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				boolean flag = NetConnection.isNetworkAvailable(ShareSearchActivity.this);
				if (!flag)
				{	
					ShowDialog.showMessageInToast(contexts, "网络异常",true);
				}
				// A non-empty trimmed query starts DownloadStatesTask, which now takes the getDa
				// branch because search_con is set; a blank query only shows a toast.
				search_con = search.getText().toString().trim();
				if (search_con != null&&!search_con.equals(""))
				{
					DownloadStatesTask task = new DownloadStatesTask(ShareSearchActivity.this);
					task.execute();
				} else {
					ShowDialog.showMessageInToast(contexts, "搜索内容为空",true);
				}
			}
		});
	}

	/**
	 * Asks the server through JaltaDor.sharesearch for entries matching f_queryparam under folder
	 * f_pid, passing the token, the user id and the fixed arguments "-1", "-1" and "O". The reply
	 * is parsed as JSON: code "0" yields the "files" array as the result, and any other code
	 * yields an empty list. An empty or unparsable reply, or any exception, posts code 4 and
	 * returns an empty list. A parsed result also replaces listlib.
	 */
	private List<Map<String, Object>> getDa(String f_queryparam,String f_pid) {
		Map<String, Object> resMap = null;
		List<Map<String, Object>> fileList = new ArrayList<Map<String, Object>>();
		try {
			JaltaDor jaltaDor1=new JaltaDor();
			String content = jaltaDor1.sharesearch(token,uid,f_pid,f_queryparam,"-1","-1","O");
			if("".equals(content)||content==null){
				Message msg=new Message();
				msg.what=4;
				updateDate.sendMessage(msg);
				return new ArrayList<Map<String, Object>>();
			}
			resMap = JsonUtil.getMap(content);
			if(resMap==null){
				Message msg=new Message();
				msg.what=4;
				updateDate.sendMessage(msg);
				return new ArrayList<Map<String, Object>>();
			}
			// A reply without "code" throws NullPointerException here, which the catch turns into
			// code 4 and an empty list.
			if (resMap.get("code").toString().equals("0")) {
				fileList = JsonUtil.getList(resMap.get("files").toString());
			} else {
				fileList = new ArrayList<Map<String, Object>>();
			}
			listlib=fileList;
		} catch (Exception e) {
			e.printStackTrace();
			Message msg=new Message();
			msg.what=4;
			updateDate.sendMessage(msg);
		}
		return fileList;
	}

	/**
	 * Builds and shows the action popup for row order, anchored at view, which is the row's side
	 * icon. It copies the row's fields first. It then takes the file popup, which has a download
	 * button, or the directory popup from EditorMenu, and wires move, rename and delete on either
	 * one.
	 */
	public void showPopupWindow(final int order,View view) {
		try{
			Map map = null;
			if (listlib != null)
				map = listlib.get(order);
			 mimes = String.valueOf(map.get("f_mime"));
			 fileId = String.valueOf(map.get("f_id"));
			 current = String.valueOf( map.get("f_pid"));
			 // The size is capped at Integer.MAX_VALUE. A value that is not a number throws
			 // NumberFormatException, which the catch at the end handles by not showing the menu
			 // at all.
			 size = StringUtil.cappedSize(map.get("f_size").toString());
			 name= String.valueOf(map.get("f_name"));
			isfile=1;
			// Only the exact mime "directory" counts as a folder; every other mime is handled as a
			// file.
			if (!mimes.equals("directory") ) {
				isfile=1;
			} else {
				isfile=0;
			}
			EditorMenu editorm=new EditorMenu(this, this);
			editorm.setmContext(this);
			View popunwindwow;
			if(isfile==1)
				popunwindwow=editorm.getSharepopunwindwows();
			else
				popunwindwow=editorm.getpopunwindwow();
			final  PopupWindow mPopupWindow=editorm.getmPopupWindow(popunwindwow);
			if(isfile==1){
				download = (ImageView) popunwindwow.findViewById(R.id.home_down);
				download.setOnClickListener(new OnClickListener() {
					private NotificationManager manager;
					private Notification notif;
					public void onClick(View v) {
						// Checks that external storage is mounted and has room before the user
						// picks a target folder in DirectoryListViewActivity; request code 10
						// brings the choice back to onActivityResult. Example: 4096-byte blocks
						// with 1000 free give 4,096,000 bytes, so a 5,000,000-byte file posts code
						// 7 instead.
						if (Environment.getExternalStorageState().equals("mounted")) {
							File path = Environment.getExternalStorageDirectory();
							StatFs sf = new StatFs(path.getPath());
							long blockSize = sf.getBlockSize();
							long availableBlocks = sf.getAvailableBlocks();
							long sdsize = availableBlocks*blockSize;
							if(size>=sdsize){
								Message msg=new Message();
								msg.what=7;
								updateDate.sendMessage(msg);
							}else{
								try{
									mPopupWindow.dismiss();
									mPopupWindow.dismiss();	
									Intent bintent= new Intent(ShareSearchActivity.this,DirectoryListViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
									startActivityForResult(bintent, 10);
								}catch(Exception e){
									e.printStackTrace();
									Message msg=new Message();
									msg.what=4;
									updateDate.sendMessage(msg);
								}
							}
						}else{
							Message msg = new Message();
							msg.what = 6;
							updateDate.sendMessage(msg);
						}
					}
				});
			}
			movefile = (ImageView) popunwindwow.findViewById(R.id.home_move);
			movefile.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					boolean netflagt = NetConnection.isNetworkAvailable(ShareSearchActivity.this);
					if (!netflagt) {	
						ShowDialog.showMessageInToast(contexts, "网络异常", true);
					}else{
					// Writes the row's parent id, its id with a trailing comma (for example "42,")
					// and its mime to "ndsuserInfo"; the intent to ShareFileActivity carries no
					// extras, so this data travels only through preferences.
					SharedPreferences preferences = getSharedPreferences("ndsuserInfo", 0);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("current", current);
					editor.putString("fileId", fileId+",");
					editor.putString("mimes", mimes);
					editor.commit();
					Intent intent = new Intent(ShareSearchActivity.this, ShareFileActivity.class);
					startActivity(intent);
				}}
			});
			rename = (ImageView) popunwindwow.findViewById(R.id.home_rename);
			rename.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					try{	
						  mPopupWindow.dismiss();
						  boolean netflag = NetConnection.isNetworkAvailable(ShareSearchActivity.this);
							if (netflag) {
		                        final Dialog dlg = new Dialog(contexts, R.style.edit_AlertDialog_style);
		                        dlg.setContentView(R.layout.makedir);
		                        ((TextView) dlg.findViewById(R.id.dialog_title)).setText("请输入新的文件名");
		                        dlg.show();
		                        filename = (EditText) dlg.findViewById(R.id.edit_dialog_input);
		                        filename.setText(name);    
		                        filename.setSingleLine();
		                        if(isfile==1){
		                        	// For "report.pdf" lastIndexOf(".") is 6, so only "report" is
		                        	// selected and typing keeps ".pdf"; names without a dot, and
		                        	// folders, are selected whole.
		                        	if (name.lastIndexOf(".") == -1) {
		        						filename.selectAll();
		        					} else {
		        						filename.setSelection(0,name.lastIndexOf("."));
		        					}
		                        }else
		                        	filename.selectAll();
		                        // sureButton and cancelButton are fields shared by the
		                        // rename and delete dialogs; each dialog reassigns them when it
		                        // opens.
		                        sureButton = (Button) dlg.findViewById(R.id.edit_dialog_username_ok);
		                        cancelButton = (Button) dlg.findViewById(R.id.edit_dialog_username_cancel);
		                        // 确认按钮事件处理
		                        sureButton.setOnClickListener(new OnClickListener() {
		                            @Override
		                            public void onClick(View v) {
		                            	boolean flag = NetConnection.isNetworkAvailable(contexts);
		                            	if(flag){
				                            String nameto = filename.getText().toString().trim();
				                        	if(nameto.equals("")||nameto==null){
				                        		ShowDialog.showMessageInToast(contexts, "文件名不能为空",true);
				                        		return;
				                        	}
				                        	// The name is sent only when it contains none of / ? *
				                        	// , : \ " < > |; otherwise a toast asks for another
				                        	// name and the dialog stays open.
				                        	if(nameto.indexOf("/")==-1 && nameto.indexOf("?")==-1 
				                        	   && nameto.indexOf("*")==-1 && nameto.indexOf(",")==-1
				                        	   && nameto.indexOf(":")==-1 && nameto.indexOf("\\")==-1
				                        	   && nameto.indexOf("\"")==-1 && nameto.indexOf("<")==-1
				                        	   && nameto.indexOf(">")==-1 && nameto.indexOf("|")==-1){
				                        		// The row's mime is handed to ShareFileOprea before
				                        		// the rename call.
				                        		fileoprea.setMime(mimes);
						                        boolean flags = fileoprea.rename(token, uid, nameto,fileId, contexts);
						                        // Only a successful rename closes the dialog and
						                        // refreshes the list (DownloadStatesTask).
						                        if(flags){
							                        dlg.cancel();
							                        DownloadStatesTask task = new DownloadStatesTask(ShareSearchActivity.this);
							        				task.execute();
						                        }
				                        	}else{
				                            	ShowDialog.showMessageInToast(contexts, "文件名不能为特殊字符",true);
				                            }
		                    			} 
		                        }
		                    });
		                    // 取消按钮事件处理
		                    cancelButton.setOnClickListener(new OnClickListener() {
		                        @Override
		                        public void onClick(View v) {
		                        	dlg.cancel();
		                        }});
		                    }else{
		                    	ShowDialog.showMessageInToast(contexts, "网络异常", true);
		                    }
					}catch(Exception e){
						e.printStackTrace();
						Message msg=new Message();
						msg.what=4;
						updateDate.sendMessage(msg);
					}
				}
			});
			delete = (ImageView) popunwindwow.findViewById(R.id.home_dele);
			delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						boolean netflag = NetConnection.isNetworkAvailable(ShareSearchActivity.this);
						if (netflag) {
							mPopupWindow.dismiss();
							final Dialog dlgs = new Dialog(contexts,R.style.edit_AlertDialog_style);
							dlgs.setContentView(R.layout.exit_nds);
							((TextView) dlgs.findViewById(R.id.edit_dialog_input)).setText("是否要删除选中的内容？");
							dlgs.show();
							sureButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_ok);
							cancelButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_cancel);
							// 确认按钮事件处理
							sureButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Sends a one-element id array and the row's name to
									// ShareFileOprea.rm; only a true result closes the dialog and
									// reloads through DownloadStatesTask, so the dialog stays open
									// after a failed delete.
									String[] target= new String[1] ;
									target[0]= fileId;
							    	boolean flag = fileoprea.rm(token, uid, target, name, contexts);
							        if(flag){
								        dlgs.cancel();
								        DownloadStatesTask task = new DownloadStatesTask(ShareSearchActivity.this);
								        task.execute();
							        }
								}
							});
							// 取消按钮事件处理
							cancelButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									dlgs.cancel();
								}});
						}else{
							ShowDialog.showMessageInToast(contexts, "网络异常", true);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Message msg=new Message();
						msg.what=4;
						updateDate.sendMessage(msg);
					}
				}
			});	
			showEditMenu(popunwindwow,mPopupWindow,view);
		}catch(NumberFormatException e){
			e.printStackTrace();
		}
	
	}


	/**
	 * Handles the folder choice from DirectoryListViewActivity: request and result code 10 carry
	 * the target in the "path" extra, with "/sdcard/" as the default. The file path is dirpath and
	 * name joined with no separator, so "/sdcard/" plus "a.txt" gives "/sdcard/a.txt". If that
	 * file exists, a dialog asks about overwriting. Confirming, or having no existing file, starts
	 * and binds FileDownloadService with the folder, size, id, user id, token and name.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==10&&resultCode==10){
			try{				
			dirpath=data.getStringExtra("path");
			if(dirpath==null){
				dirpath="/sdcard/";
			}
			File f = new File(dirpath+ name);
			if (f.exists()&&cancelled) {
				Builder builder = new AlertDialog.Builder(contexts);
				builder.setMessage("该文件已存在是否覆盖？");
				builder.setTitle("提示");
				android.content.DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
					public void onClick(android.content.DialogInterface dialogInterface,int which) {
						boolean netflag = NetConnection.isNetworkAvailable(ShareSearchActivity.this);
						if (netflag) {
							Intent intent = new Intent();
							intent.setAction("action.FileDownloadService");
							intent.setPackage(getPackageName());
							intent.putExtra("dirName", dirpath);
							intent.putExtra("filesize", size);
							intent.putExtra("fileId",fileId);
							intent.putExtra("uid", uid);
							intent.putExtra("token", token);
							intent.putExtra("fileName", name);
							// startService lets the download run on its own, and bindService with
							// conn delivers the DownloadBinder into binder.
							startService(intent);
							bindService(intent, conn, Context.BIND_AUTO_CREATE);
						}else{
							ShowDialog.showMessageInToast(contexts, "网络异常", true);
						}
					}
				};
				builder.setPositiveButton("确定", btnListener);
				android.content.DialogInterface.OnClickListener caListener = new DialogInterface.OnClickListener() {
					public void onClick(android.content.DialogInterface dialogInterface,int which) {
						dialogInterface.dismiss();
					}
				};
				builder.setNegativeButton("取消", caListener);
				builder.create().show();
			} else {
				if(cancelled){
					boolean netflag = NetConnection.isNetworkAvailable(ShareSearchActivity.this);
					if (netflag) {
						Intent intent = new Intent();
						intent.setAction("action.FileDownloadService");
						intent.setPackage(getPackageName());
						intent.putExtra("dirName", dirpath);
						intent.putExtra("filesize", size);
						intent.putExtra("fileId",fileId);
						intent.putExtra("uid", uid);
						intent.putExtra("token", token);
						intent.putExtra("fileName", name);
						startService(intent);
						bindService(intent, conn, Context.BIND_AUTO_CREATE);
					}else{
						ShowDialog.showMessageInToast(contexts, "网络异常", true);
					}
				}else{
					// With cancelled false, isDubged chooses between the server-failure toast and
					// the task-still-running toast.
					if(isDubged){
						ShowDialog.showMessageInToast(contexts, "连接服务器异常，下载失败",false);
					}else{
						ShowDialog.showMessageInToast(contexts, "当前下载任务没有结束，不能进行下一任务",false);
					}
				}
			}
		}catch(Exception e){
			// Any exception here, such as a null data intent, ends in a "system error" toast.
			ShowDialog.showMessageInToast(contexts, "系统错误",false);
			}
		}

	}

	/*
	 * 该方法用于显示从网络获取到的数据
	 */
	public void listviewload(final List<Map<String, Object>> open) {
		try {
			// listlib is replaced so that positions from the new adapter index the same list; an
			// empty list shows the k_search background instead of rows. Each call makes a new
			// ListViewAdapter and a new OnItemClick.
			listlib = open;
			lv = (ListView) findViewById(R.id.lv_searchfile);
			if(listlib.size()<1){
				lv.setBackgroundResource(R.drawable.k_search);
			}else{
				lv.setBackgroundDrawable(null);
			}
			lv.setOnItemClickListener(new OnItemClick());
			lv.setSelection(0);
			va = new ListViewAdapter(this,open,lv);
			lv.setAdapter(va);	
		} catch (Exception e) {
			e.printStackTrace();
			Message msg=new Message();
			msg.what=4;
			updateDate.sendMessage(msg);
		}
	}

	/**
	 * A null result, which either loading task returns when its request throws, is ignored and the
	 * current list stays; an empty result also clears the search box before the list is redrawn.
	 */
	private void refreshStates(List states) {
		if (states != null) {
			if(states.size()==0){
				search.setText("");
			}
			listviewload(states);
		}
	}

	/*
	 * 返回键点击后退出
	 */
	@Override
	public void onBackPressed() {
		try{
			 finish();
		}catch(Exception e){
			e.printStackTrace();
			Message msgs=new Message();
			msgs.what=4;
			updateDate.sendMessage(msgs);
		} 
	}
	/**
	 * Reloads the list in doInBackground; the search button starts it, and so does a successful
	 * rename or delete. refresh passes the result to refreshStates, and getMessage supplies the
	 * loading text.
	 */
	private class DownloadStatesTask extends AbstractRestTask<String,Void,List<State>>{
		public DownloadStatesTask(ActivityAsync activity) {
			super(activity);
		}
		private Map<String, String> message;
		@Override
		protected List doInBackground(String... params) {
			List<Map<String, Object>> open = null;
			try{
				// Before any search, a refresh after a rename or delete lists the folder again, as
				// seachopen does.
				open = search_con == null || search_con.equals("") ? fileoprea.open(currentid, "-1", "-1", uid, token, contexts)
						: getDa(search_con,currentid);
				System.out.println(open);
			}catch(Exception e){
			}
			// Stays null when the call throws, so refreshStates keeps the old list.
			return open;
		}
		@Override
		protected void refresh(List<State> result) {
			refreshStates(result);
		}
		@Override
		protected CharSequence getMessage() {
			return getResources().getString(R.string.text_loading);
		}
	}	
	/**
	 * First load of folder currentid through ShareFileOprea.open; unlike DownloadStatesTask it
	 * never runs a search.
	 */
	private class seachopen extends AbstractRestTask<String,Void,List<State>>{
		public seachopen(ActivityAsync activity) {
			super(activity);
		}
		private Map<String, String> message;
		@Override
		protected List doInBackground(String... params) {
			List<Map<String, Object>> open = null;
			try{
				open = fileoprea.open(currentid, "-1", "-1", uid,token, contexts);
			}catch(Exception e){
			}
			return open;
		}
		@Override
		protected void refresh(List<State> result) {
			refreshStates(result);
		}
		@Override
		protected CharSequence getMessage() {
			return getResources().getString(R.string.text_loading);
		}
	}	
	/**
	 * Measures row 0 from the current adapter to get a row height, which works because a row's
	 * icon was tapped, then places the popup by the icon's screen position. Icons in the bottom
	 * quarter get the popup above them with background 8 of MyApp.bgArrayList, and all others get
	 * it below with background 9. Example: with height 1280 the limit is 960, so an icon at y 1000
	 * with 120-pixel rows opens at 880, and one at y 400 opens at 400 + 100 = 500.
	 */
	private void showEditMenu(View popunwindwow,PopupWindow popupWindow ,View view) {
		View listItem=va.getView(0, null,lv);
		listItem.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED); 
		int listheight= listItem.getMeasuredHeight();
        int[] location=new int[2];
        view.getLocationOnScreen(location);
        
        final int i = location[0];
        int y = location[1];
        if (height*3/4 < y) {
        	popunwindwow.setBackgroundDrawable((Drawable) MyApp.bgArrayList.get(8));
			popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,location[0],location[1]-listheight);
		} else {
			popunwindwow.setBackgroundDrawable((Drawable) MyApp.bgArrayList.get(9));
			popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,location[0],location[1]+(int)(listheight*0.8333333333333334));
		}
	}
	/**
	 * Row adapter like ListViewAdapter, except that it reads the share flag from f_isshare and
	 * takes its icons from drawable resources instead of MyApp.bgArrayList.
	 */
	class ListViewAdapters extends BaseAdapter {
		private Context mContext;
		List<Map<String, Object>> pkInfos;
		private LayoutInflater mInflater;
		private ListView mListView;
		public ImageLoader imageLoader;
		/**
		 * 构造函数
		 * @param context
		 * @param packageInfos
		 * 
		 */
		public ListViewAdapters(Context context,List<Map<String, Object>> packageInfos, ListView listView) {
			this.mInflater = LayoutInflater.from(context);
			this.mContext = context;
			this.mListView = listView;
			this.imageLoader = new ImageLoader(context);
			this.pkInfos = packageInfos;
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
			try {
				ViewHolder holder = null;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.list_item, null);
					holder = new ViewHolder();
					holder.tv_appname = (TextView) convertView.findViewById(R.id.lv_file_name);
					holder.tv_packagename = (TextView) convertView.findViewById(R.id.lv_file_modify);
					holder.tv_package=(TextView) convertView.findViewById(R.id.lv_parketname);
					holder.iv = (ImageView) convertView.findViewById(R.id.lv_icon);
					holder.sel = (ImageView) convertView.findViewById(R.id.lv_sel);
					// The row's views are kept as keyed tags; the plain tag holds the position and
					// is rewritten when the row is reused.
					convertView.setTag(Integer.valueOf(position));
					convertView.setTag(R.id.lv_file_name, holder.tv_appname);
					convertView.setTag(R.id.lv_file_modify, holder.tv_packagename);
					convertView.setTag(R.id.lv_parketname, holder.tv_package);
					convertView.setTag(R.id.lv_icon,holder.iv);
					convertView.setTag(R.id.lv_sel, holder.sel);
				} else {
					convertView.setTag(Integer.valueOf(position));
					holder = new ViewHolder();
					holder.tv_appname = (TextView) convertView.getTag(R.id.lv_file_name);
					holder.tv_package=(TextView) convertView.getTag(R.id.lv_parketname);
					holder.tv_packagename = (TextView) convertView.getTag(R.id.lv_file_modify);
					holder.iv = (ImageView) convertView.getTag(R.id.lv_icon);
					holder.sel = (ImageView) convertView.getTag(R.id.lv_sel);
				}
				// f_isshare "1" hides the action icon and switches the owner text to a permission
				// label.
				String f_type=String.valueOf(pkInfos.get(position).get("f_isshare"));
				if(f_type.equals("1"))
				holder.sel.setVisibility(View.INVISIBLE);
				else
				holder.sel.setVisibility(View.VISIBLE);
				holder.sel.setTag(position+"");
				// 为点击事件添加监听
				holder.sel.setOnClickListener(new View.OnClickListener() { 
						@Override
						public void onClick(final View v) {
							int index=Integer.parseInt(v.getTag().toString());
							showPopupWindow(index,v);
						}
					});
				
				holder.tv_appname.setText(pkInfos.get(position).get("f_name").toString());
				String mime = String.valueOf(pkInfos.get(position).get("f_mime"));
				String size = String.valueOf(pkInfos.get(position).get("f_size"));
				String timedate=pkInfos.get(position).get("f_modify").toString();
				// Cuts at the last colon to drop the seconds, so a value ending "10:20:30" ends
				// "10:20"; a value with no colon throws, and the generic catch returns the row
				// partly filled.
				timedate=timedate.substring(0, timedate.lastIndexOf(":"));
				if(mime.equals("directory")){
					holder.tv_packagename.setText(timedate);
				}else{
				// Files need an f_size that parses as a long; folders show only the time.
				holder.tv_packagename.setText(timedate+"   "+ StringUtil.FormetFileSize(Long.parseLong(size)));
				}
				String usernames;
				if(pkInfos.get(position).get("f_owner_name")==null){
					usernames="";
				}else{
					usernames=pkInfos.get(position).get("f_owner_name").toString();
				}
				if(f_type.equals("1")){ 
					if(usernames.equalsIgnoreCase(username))
					holder.tv_package.setText("    "+"管理");
					else
					holder.tv_package.setText("    "+"查看");
				}else {
					if(!"directory".equals(mime)){
						if(usernames.equalsIgnoreCase(username)){//自己
							holder.tv_package.setText("    "+"自己");
						}else if(pkInfos.get(position).get("f_owner_remark")!=null && !"".equals(pkInfos.get(position).get("f_owner_remark").toString())&& !"null".equals((pkInfos.get(position).get("f_owner_remark").toString()))){
							holder.tv_package.setText("    "+pkInfos.get(position).get("f_owner_remark").toString());//备注名
						}else if(pkInfos.get(position).get("f_owner_nickname")!=null&&!"".equals(pkInfos.get(position).get("f_owner_nickname").toString())&& !"null".equals(pkInfos.get(position).get("f_owner_nickname").toString())){
							holder.tv_package.setText("    "+pkInfos.get(position).get("f_owner_nickname").toString());//昵称
						}else{
							holder.tv_package.setText("    "+usernames);//用户名
						}
					}
				}
				Map map=pkInfos.get(position);
				String f_name = map.get("f_name").toString();

		
				// Levels 1 and 3 to 7 get a resource icon; other levels set no icon here.
				int level = SystemInfo.getLevel(mime);
				if (level == 1) {
					Drawable selimage = getResources().getDrawable(R.drawable.dir);
					holder.iv.setImageDrawable(selimage);
				}else if (level == 3) {
					Drawable selimage = getResources().getDrawable(R.drawable.muc);
					holder.iv.setImageDrawable(selimage);
				}else if (level == 4) {
					Drawable selimage = getResources().getDrawable(R.drawable.doc);
					holder.iv.setImageDrawable(selimage);
				}else if (level == 5) {
					Drawable selimage = getResources().getDrawable(R.drawable.file);
					holder.iv.setImageDrawable(selimage);
				}else if (level == 6) {
					Drawable selimage = getResources().getDrawable(R.drawable.med);
					holder.iv.setImageDrawable(selimage);
				}else if (level == 7) {
					Drawable selimage = getResources().getDrawable(R.drawable.apk);
					holder.iv.setImageDrawable(selimage);
				}
				String fname = pkInfos.get(position).get("f_name").toString();
				// Names ending in .bmp, .png, .jpg, .gif or .jpeg, in any case, whose f_mime does
				// not contain "bad" load a thumbnail from url plus compressaddr over the type
				// icon.
				if ((fname.toLowerCase().endsWith(".bmp") || fname.toLowerCase().endsWith(".png") ||
						fname.toLowerCase().endsWith(".jpg") || fname.toLowerCase().endsWith(".gif") ||
						fname.toLowerCase().endsWith(".jpeg"))
						&& pkInfos.get(position).get("f_mime").toString().indexOf("bad")<0) {
						String picname = map.get("compressaddr").toString();
						imageLoader.DisplayImage(url + picname, holder.iv);
					}
			
			} catch (Resources.NotFoundException e) {
				// A missing resource posts code 4; other exceptions are only logged, and the row
				// is returned as far as it was filled.
				e.printStackTrace();
				Message msg=new Message();
				msg.what=4;
				updateDate.sendMessage(msg);
			}catch(Exception e){
				e.printStackTrace();
			}
			return convertView;
		}
	}
	/**
	 * Groups a row's views; both adapters rebuild one on each call from the row's keyed tags
	 * instead of storing it as the row's tag.
	 */
	static class ViewHolder {
		TextView tv_appname, tv_packagename,tv_package;
		ImageView iv,sel;
	}

	/**
	 * Adapter that listviewload installs for every list. Each row shows the name, time and size,
	 * an owner or permission label, a type icon, and an action icon tagged with its position,
	 * which showPopupWindow uses as the index into listlib.
	 */
	class ListViewAdapter extends BaseAdapter {
		private Context mContext;
		List<Map<String, Object>> pkInfos;
		private LayoutInflater mInflater;
		private ListView mListView;
		public ImageLoader imageLoader;
		/**
		 * 构造函数
		 * @param context
		 * @param packageInfos
		 * 
		 */
		public ListViewAdapter(Context context, List<Map<String, Object>> packageInfos,
				ListView listView) {
			this.mInflater = LayoutInflater.from(context);
			this.mContext = context;
			this.mListView = listView;
			this.imageLoader = new ImageLoader(context);
			this.pkInfos = packageInfos;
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
			try {
				ViewHolder holder = null;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.list_item, null);
					holder = new ViewHolder();
					holder.tv_appname = (TextView) convertView.findViewById(R.id.lv_file_name);
					holder.tv_packagename = (TextView) convertView.findViewById(R.id.lv_file_modify);
					holder.tv_package=(TextView)convertView.findViewById(R.id.lv_parketname);
					holder.iv = (ImageView) convertView.findViewById(R.id.lv_icon);
					holder.sel = (ImageView) convertView.findViewById(R.id.lv_sel);
					convertView.setTag(Integer.valueOf(position));
					convertView.setTag(R.id.lv_file_name, holder.tv_appname);
					convertView.setTag(R.id.lv_file_modify, holder.tv_packagename);
					convertView.setTag(R.id.lv_parketname, holder.tv_package);
					convertView.setTag(R.id.lv_icon,holder.iv);
					convertView.setTag(R.id.lv_sel, holder.sel);
				} else {
					convertView.setTag(Integer.valueOf(position));
					holder = new ViewHolder();
					holder.tv_appname = (TextView) convertView.getTag(R.id.lv_file_name);
					holder.tv_package=(TextView) convertView.getTag(R.id.lv_parketname);
					holder.tv_packagename = (TextView) convertView.getTag(R.id.lv_file_modify);
					holder.iv = (ImageView) convertView.getTag(R.id.lv_icon);
					holder.sel = (ImageView) convertView.getTag(R.id.lv_sel);
				}
				// f_type "1" hides the action icon and labels the row "管理" when f_owner_name
				// matches the login name ignoring case, and "查看" otherwise.
				String f_type=String.valueOf(pkInfos.get(position).get("f_type"));
				if(f_type.equals("1"))
				holder.sel.setVisibility(View.INVISIBLE);
				else
				holder.sel.setVisibility(View.VISIBLE);
				holder.sel.setTag(position+"");
				// 为点击事件添加监听
				holder.sel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							int index=Integer.parseInt(v.getTag().toString());
							showPopupWindow(index,v);
						}
					});
				
				holder.tv_appname.setText(pkInfos.get(position).get("f_name").toString());
				String mime = String.valueOf(pkInfos.get(position).get("f_mime"));
				String size = String.valueOf(pkInfos.get(position).get("f_size"));
				String timedate=pkInfos.get(position).get("f_modify").toString();
				timedate=timedate.substring(0, timedate.lastIndexOf(":"));
				if(mime.equals("directory")){
					holder.tv_packagename.setText(timedate);
				}else{
				holder.tv_packagename.setText(timedate+"   "+ StringUtil.FormetFileSize(Long.parseLong(size)));
				}
				String usernames;
				if(pkInfos.get(position).get("f_owner_name")==null){
					usernames="";
				}else{
					usernames=pkInfos.get(position).get("f_owner_name").toString();
				}
				if(f_type.equals("1")){ 
					if(usernames.equalsIgnoreCase(username))
					holder.tv_package.setText("    "+"管理");
					else
					holder.tv_package.setText("    "+"查看");
				}else {
					// Other file rows are labeled "自己" when owned by the user, or else with the
					// owner's remark, nickname or login name, in that order. Remark and nickname
					// are skipped when null, empty or the text "null". Folders get blank padding.
					if(!"directory".equals(mime)){
						if(usernames.equalsIgnoreCase(username)){//自己
							holder.tv_package.setText("    "+"自己");
						}else if(pkInfos.get(position).get("f_owner_remark")!=null && !"".equals(pkInfos.get(position).get("f_owner_remark").toString())&& !"null".equals((pkInfos.get(position).get("f_owner_remark").toString()))){
							holder.tv_package.setText("    "+pkInfos.get(position).get("f_owner_remark").toString());//备注名
						}else if(pkInfos.get(position).get("f_owner_nickname")!=null&&!"".equals(pkInfos.get(position).get("f_owner_nickname").toString())&& !"null".equals(pkInfos.get(position).get("f_owner_nickname").toString())){
							holder.tv_package.setText("    "+pkInfos.get(position).get("f_owner_nickname").toString());//昵称
						}else{
							holder.tv_package.setText("    "+usernames);//用户名
						}
					}else{
						holder.tv_package.setText("      ");
					}
				}
				Map map=pkInfos.get(position);
				String f_name = map.get("f_name").toString();

		
				// Level 1 uses entry 0 of MyApp.bgArrayList and every other level uses the entry
				// with its own number, so getLevel results must be valid indexes; the static
				// selimage keeps the last icon assigned.
				int level = SystemInfo.getLevel(mime);
				if (level == 1) {
					selimage = (Drawable) MyApp.bgArrayList.get(0);
					holder.iv.setImageDrawable(selimage);
				} else {
					selimage = (Drawable) MyApp.bgArrayList.get(level);
					holder.iv.setImageDrawable(selimage);
				}
				String fname = pkInfos.get(position).get("f_name").toString();
				// A thumbnail is loaded only when compressaddr is present and not empty.
				if ((fname.toLowerCase().endsWith(".bmp") || fname.toLowerCase().endsWith(".png") ||
						fname.toLowerCase().endsWith(".jpg") || fname.toLowerCase().endsWith(".gif") ||
						fname.toLowerCase().endsWith(".jpeg"))
						&& pkInfos.get(position).get("f_mime").toString().indexOf("bad")<0&&pkInfos.get(position).get("compressaddr")!=null&&!"".equals(pkInfos.get(position).get("compressaddr"))) {
					   String picname =  String.valueOf(pkInfos.get(position).get("compressaddr"));
						imageLoader.DisplayImage(url + picname, holder.iv);
					}
			
			} catch (Resources.NotFoundException e) {
				// A missing resource posts code 4; other exceptions are only logged.
				e.printStackTrace();
				Message msg=new Message();
				msg.what=4;
				updateDate.sendMessage(msg);
			}catch(Exception e){
				e.printStackTrace();
			}
			return convertView;
		}
	}
	

	/**
	 * 列表点击事件
	 */
	class OnItemClick implements OnItemClickListener {
		ProgressDialog1 mProgressDialog;
		private OutputStream outputStream;
		/**
		 * Size of the tapped file as an int; Integer.valueOf throws for values above
		 * Integer.MAX_VALUE, and the outer catch handles that.
		 */
		private int FileLength;
		private TextView textView;
		private int index;
		private String fname;
		boolean flag = false;
		private int DownedFileLength = 0;
		@Override//点击响应，选择列表项
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,long id) {
			// Folder rows close this screen and open ShareActivity on that folder. A file row
			// opens a cached local copy if one exists; otherwise, when the SD card has room,
			// OpenFileAsync fetches it. The network check comes first on every path, cached files
			// included.
			try {
				boolean netflagt = NetConnection.isNetworkAvailable(ShareSearchActivity.this);
				if (!netflagt) {
					ShowDialog.showMessageInToast(contexts, "网络异常", true);
				} else {
				Map map = listlib.get(position);
				String mime = String.valueOf(map.get("f_mime"));
				fileId = String.valueOf(map.get("f_id"));
				String name = String.valueOf(map.get("f_name"));
				// Parsed as long for the free-space check below.
				long filesize = Long.valueOf(map.get("f_size").toString());
				pnames = String.valueOf( map.get("f_pnames"));
				pnames = pnames.replace("[", "");
				pnames = pnames.replace("]", "");
				// "[docs,work]" becomes "docs/work/".
				pnames = pnames.replace(",", "/")+"/";
				index = position;
				setPid(fileId);
				if (mime.equalsIgnoreCase("directory")) {
					finish();
					Intent intent = new Intent(ShareSearchActivity.this, ShareActivity.class);
					intent.putExtra("prentfid", fileId);
					startActivity(intent);
					finish();
				} else {
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){					
					 // Per-user cache folder under external storage, nds/temp/<uid>/libdown/,
					 // created when missing.
					 final String dirName=Environment.getExternalStorageDirectory()+"/nds/temp/"+uid+"/libdown/";
			          final String dir = dirName;
			          File dirFile = new File(dir);
			          if (!dirFile.exists()) {
			              dirFile.mkdirs();
			          }
			          // The cached name is the id, the id's hashCode and the mime; for example
			          // fileId "42" has hashCode 1662, giving "421662." followed by the mime.
			          String savePathString = dir + fileId+fileId.hashCode()+"." + mime;
			          File file = new File(savePathString);
				if (file.exists()) {
				 	int dotIndex = name.lastIndexOf(".");
				 	if(dotIndex < 0) {
				 	    ShowDialog.showMessageInToast(
								contexts,
								"无法判断文件类型",true);
				 	}else{
					String end = name.substring(dotIndex,name.length()).toLowerCase();
					String type = "";
					String[][] mimes = Tools.MIME_MapTable;
					// The extension includes the dot and is lowercased. The loop has no break, so
					// the last matching row of the table wins, and no match leaves "" as the type.
					for (int i = 0; i < mimes.length; i++) { // 用后缀名在MIME_MapTable里找
						if (end.equals(mimes[i][0]))
							type= mimes[i][1];
					}
					try {
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						 intent.setDataAndType(Uri.fromFile(file), type);
						// Any exception from starting the viewer, such as no matching app, shows
						// the "no program can open this file" toast.
						startActivity(intent);
					}catch (Exception e) {
						e.printStackTrace();
						 ShowDialog.showMessageInToast(
									contexts,
									"系统没有可以运行该文件的程序",true);
						     }
				 	}
				} else {
					File path = Environment.getExternalStorageDirectory();
					StatFs sf = new StatFs(path.getPath());
					long blockSize = sf.getBlockSize();
					long availableBlocks = sf.getAvailableBlocks();
					long sdsize = availableBlocks * blockSize;
					// The same free-space rule as the popup's download button, applied to the long
					// size.
					if (filesize >= sdsize) {
						Message msg = new Message();
						msg.what = 7;
						updateDate.sendMessage(msg);
					}else{
						boolean netflag = NetConnection.isNetworkAvailable(ShareSearchActivity.this);
						if (netflag) {
							// index equals position, so this re-reads the tapped row.
							Map fmap = listlib.get(index);
							String fid = String.valueOf(fmap.get("f_id"));
							String fname = fmap.get("f_name").toString();
							FileLength=Integer.valueOf(fmap.get("f_size").toString());
							OpenFileAsync fd=new OpenFileAsync(fname,uid, token, fid,FileLength,ShareSearchActivity.this,
									ShareSearchActivity.this,mime);
							fd.execute();
						} else {
							ShowDialog.showMessageInToast(contexts, "网络异常", true);
						}
					}
			}}else{
				Message msg=new Message();
				msg.what=6;
				updateDate.sendMessage(msg);
			}
		}}}catch (Exception e) {
			e.printStackTrace();
			// Code 2 has no case in updateDate, so only the following code-4 message produces a
			// toast.
			Message msgs=new Message();
			msgs.what=2;
			updateDate.sendMessage(msgs);
			Message msg=new Message();
			msg.what=4;
			updateDate.sendMessage(msg);
		}
		}
	}
}
