/*
 * Runs a keyword search over the user's own files or shared files on the server and lets the user
 * act on each hit. The search button, and each resume after the first, start DownloadStatesTask,
 * whose background step calls getDa; the parsed list becomes listlib and is shown through
 * ListViewAdapter by listviewload. Tapping a row hands a folder back to HomeTopActivity, opens an
 * image in ImagePagerActivity via Picview, or opens any other file from a local copy or through
 * OpenFileAsync; the row's menu icon calls showPopupWindow for share, download, move, rename and
 * delete. The selected item's id, name, mime and size live in shared fields that showPopupWindow
 * or the row click set and that the later dialogs and onActivityResult read, so one of those must
 * run first. Failures are reported by posting codes to the updateDate handler.
 */
package com.solvolia.activity.search;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.SystemInfo;
import com.solvolia.activity.downdir.DirectoryListViewActivity;
import com.solvolia.activity.home.FileMoveActivity;
import com.solvolia.activity.home.FileOprea;
import com.solvolia.activity.home.HomeTopActivity;
import com.solvolia.activity.home.ShareFileOprea;
import com.solvolia.activity.image.ImagePagerActivity;
import com.solvolia.activity.share.ShareListDialog;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.android.AbstractRestTasktwo;
import com.solvolia.android.ActivityAsync;
import com.solvolia.android.model.State;
import com.solvolia.entity.DonwFile;
import com.solvolia.entity.FileBean;
import com.solvolia.entity.FileListBean;
import com.solvolia.service.FileDownloadService;
import com.solvolia.util.AllProgressbar;
import com.solvolia.util.Constant;
import com.solvolia.util.EditorMenu;
import com.solvolia.util.HandlerUtil;
import com.solvolia.util.JsonUtil;
import com.solvolia.util.NetConnection;
import com.solvolia.util.OpenFileAsync;
import com.solvolia.util.ProgressDialog1;
import com.solvolia.util.RowThumbnail;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.StringUtil;
import com.solvolia.util.SysApplication;
import com.solvolia.util.Tools;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jaltaDor.com.nds.JaltaDor;

import org.apache.commons.httpclient.methods.GetMethod;

public class SearchActivity extends AbstractAsyncActivity{

	private static final int NOTIFY_ID = 0;
	static final int rm = 1;
	static final int rn = 0;
	/**
	 * Base address put in front of a row's compressaddr to fetch its thumbnail in getView.
	 */
	static final String url = Constant.NDS_PICURL;
	Button sureButton;
	Button cancelButton;
	private ImageView reback,button;
	ImageView share,download,more,home,partake,upload;
	EditText filename;
	private EditText search;
	TextView autoShare;
	Context contexts;
	SharedPreferences preferences;
	ListViewAdapter va;
	ListView lv;
	/**
	 * Size of the selected item as an int, filled by showPopupWindow or a row click and sent with
	 * the download request and to HandlerUtil.
	 */
	int size;
	String[] target;
	GetMethod getMethod = new GetMethod();
	/**
	 * uid, username, space and homeSpace come from the ndsuserInfo preferences in onCreate;
	 * search_con holds the trimmed query that DownloadStatesTask sends.
	 */
	private String dirpath,uid,username,search_con,space,homeSpace;
	private String prentfid="";
	/**
	 * Parent id of the item chosen in showPopupWindow, written to preferences as current for
	 * FileMoveActivity.
	 */
	private String current = "-1";
	/**
	 * Folder id the search runs under; onCreate falls back to "1", the same id that heads every
	 * f_pids path built on a row click.
	 */
	private String currentid="";
	/**
	 * Id of the selected item, shared by every menu handler, onActivityResult, Picview and
	 * startActivity().
	 */
	private String fileId;
	
	/**
	 * Current search results. Row positions, the popup order and Picview all index into this list,
	 * so it must match what the adapter shows. getDa replaces it on the task's background thread,
	 * and listviewload replaces it again on the main thread.
	 */
	private List<FileBean> listlib = new ArrayList<FileBean>();
	/**
	 * Image-only subset of listlib built by Picview and handed to MyApp for the pager.
	 */
	List<FileBean> fileList=new ArrayList<FileBean>();
    protected int titleIndex;
    private  RelativeLayout relativeLayout;
    GestureDetector detector;
    protected Handler mHandler = new Handler(); 
	private NotificationManager manager;
	private Notification notifi;
	int noid = 0;
	
	private int percent = 0;
	/**
	 * Only read in onActivityResult: a download starts only while cancelled is true; otherwise
	 * isDubged picks which failure toast is shown.
	 */
	private boolean cancelled = true;
	private boolean isDubged = true;
	int isfile=1;
	private int position=0;
	/**
	 * Set by conn once bindService reaches FileDownloadService.
	 */
	private FileDownloadService.DownloadBinder binder;
	MyApp myApp;
	private String name; 
	private String pnames;
	private String mimes;
	/**
	 * Counts onResume calls so that the first one, which follows onCreate, runs no search.
	 */
	private int i=0 ;
	private String token;
	/**
	 * 1 shows the loading overlay while DownloadStatesTask runs; onResume sets 0 so that refreshes
	 * after returning here swap the list without hiding it.
	 */
	private int load = 1;
	private ShareFileOprea shareFileoprea;
	/**
	 * Taken from the "state" extra, default 0: 0 works on the user's own space through FileOprea,
	 * any other value on the shared space through ShareFileOprea.
	 */
	private int state;

	/**
	 * Only keeps the download service's binder; a disconnect leaves the old binder in place.
	 */
	private ServiceConnection conn = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = (FileDownloadService.DownloadBinder) service;
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		SysApplication.getInstance().addActivity(this);
		MyApp.getInstance().addActivity(this);
		contexts=this;
		myApp=(MyApp) getApplicationContext();
		state = getIntent().getIntExtra("state", 0);
		fileoprea= new FileOprea(contexts);
		shareFileoprea = new ShareFileOprea(contexts, state);
		SharedPreferences preferences=getSharedPreferences("ndsuserInfo", MODE_PRIVATE);
		// A missing or empty prentfid extra means the search runs from the root id "1".
		currentid=getIntent().getStringExtra("prentfid");
		if(currentid==null||currentid.equals("")){
			currentid="1";
		}
		WindowManager wn = getWindow().getWindowManager();
		// Screen height, used by showEditMenu to decide whether a popup opens above or below its
		// anchor.
		height = wn.getDefaultDisplay().getHeight();
		uid=preferences.getString("userId","");
		username=preferences.getString("name","");
		homeSpace=preferences.getString("homeSpace", "");
		space=preferences.getString("space","");
		homeSpace=preferences.getString("homeSpace", "");
		space=preferences.getString("space","");
		token=preferences.getString("usr_token","");
		setUserid(uid);
		prentfid=getIntent().getStringExtra("prentfid");
		search=(EditText)findViewById(R.id.search_txt);
		lv=(ListView)findViewById(R.id.lv_searchfile);
		relativeLayout=(RelativeLayout)findViewById(R.id.loading);
		// The overlay stays hidden until a task with load 1 shows it.
		relativeLayout.setVisibility(View.INVISIBLE);
		reback=(ImageView)findViewById(R.id.reback);
		reback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SearchActivity.this.finish();
			}
		});
		button=(ImageView)findViewById(R.id.search_imagebutton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Checks the network first, then the trimmed query; an empty query shows a toast
				// and sends no request. load is reset to 1 so that this search shows the overlay
				// even after onResume set it to 0.
				boolean flag = NetConnection.isNetworkAvailable(SearchActivity.this);
				if (!flag) {
					ShowDialog.showMessageInToast(contexts, "网络异常", true);
				} else {
					load = 1;
					search_con=search.getText().toString().trim();
					if (search_con == null || search_con.equals("")) {
						ShowDialog.showMessageInToast(contexts, "搜索内容为空", true);
					} else {
						new	DownloadStatesTask(SearchActivity.this).execute();;
					}
				}
			}
		});
	}
	
	/**
	 * Fetches and parses the result list for one query under folder f_pid. It is called from
	 * DownloadStatesTask.doInBackground, so it runs off the main thread and reports failures by
	 * posting code 4 to updateDate rather than touching views. As a side effect the parsed list
	 * also replaces listlib before it is returned.
	 */
	private List<FileBean> getDa(String f_queryparam, String f_pid ){
		JaltaDor jaltaDor;
		List<FileBean> fileList=new ArrayList<FileBean>();
		String content;
		try{
			jaltaDor=new JaltaDor();
			// State 0 queries the user's space with the stored space value; 1 and every other
			// value call sharesearch, each with its own last argument.
			if (state == 0) {
				content=jaltaDor.search(token, uid,f_pid, f_queryparam, "-1", "-1", space);
			} else if(state == 1) {
				content = jaltaDor.sharesearch(token, uid,f_pid, f_queryparam, "-1", "-1", "O");
			} else {
				content = jaltaDor.sharesearch(token, uid,f_pid, f_queryparam, "-1", "-1", "M");
			}
			// On a null or empty reply the error is posted and an empty list comes back; listlib
			// is not touched here, but listviewload later sets it to that empty list.
			if("".equals(content)||content==null){
				Message msg = new Message();
				msg.what = 4;
				updateDate.sendMessage(msg);
				return new ArrayList<FileBean>();
			}else{
			 Gson gson=new Gson();
			 FileListBean filebean=null;
			 // A reply that does not parse as FileListBean is replaced by a fresh FileListBean, so
			 // the list comes from its default files value instead of an exception reaching the
			 // task.
			 try{
				 filebean=gson.fromJson(content, FileListBean.class);	
			 }catch(Exception e){
				 filebean=new FileListBean();
				 e.printStackTrace();
			 }
			 if(filebean!=null){
			 fileList=filebean.getFiles();
			 }else{
				 fileList=new ArrayList<FileBean>();
			 }
			 listlib=fileList;
			}
		   }catch(Exception e){
			e.printStackTrace();
			Message msg = new Message();
			msg.what = 4;
			updateDate.sendMessage(msg);
		}
		return fileList;
	}
	
	/**
	 * Shows the action menu for row order of listlib, anchored at view. It first copies the row
	 * into the selection fields and into the DonwFile statics, then builds a file menu or a folder
	 * menu from EditorMenu; orders and views keep the index and the anchor.
	 */
	public  void showPopupWindow(int order,View view){
		try {
			this.orders = order;
			this.views = view;
			mimes=listlib.get(order).getF_mime();
			fileId=listlib.get(order).getF_id();
			current=listlib.get(order).getF_pid();
			name=listlib.get(order).getF_name();
			DonwFile.mimes=mimes;
			DonwFile.fileId=fileId;
			DonwFile.name=name;
			// A size that is not a number throws NumberFormatException here. The outer catch turns
			// it into message 4 before any menu is shown. A size above the int range is capped.
			DonwFile.size= StringUtil.cappedSize(listlib.get(order).getF_size());
			DonwFile.ownerName=listlib.get(order).getF_owner_name();
			String picname;
			// The medium thumbnail name wins; when it is null or empty the code falls back to
			// compressaddr, the same name getView loads thumbnails from.
			if(listlib.get(order).getThumbnailM_name()!=null&&!"".equals(listlib.get(order).getThumbnailM_name())){
				picname=listlib.get(order).getThumbnailM_name();
			} else {
				picname=listlib.get(order).getCompressaddr();
			}
			DonwFile.fthumb=picname;
			size=StringUtil.cappedSize(listlib.get(order).getF_size());
	        // isfile is 0 for a folder (mime "directory") and 1 for anything else; it chooses the
	        // menu layout here and the selection rule in the rename dialogs.
	        isfile = 1;
			if (!mimes.equals("directory")) {
				isfile = 1;
			}else{
				isfile = 0;
			}
			EditorMenu editorm=new EditorMenu(this, this);
			View popunwindwow = null;
	        if(isfile==1){
				popunwindwow=editorm.getpopunwindwows();
			}else{
				popunwindwow=editorm.getpopunwindwow();
			}
			// The first popup is the one shown now. A second menu from getpopunwindwow is built on
			// every call as well; the file menu's more button opens it as a submenu holding move,
			// delete and rename.
			final PopupWindow mPopupWindow=editorm.getmPopupWindow(popunwindwow);
			popunwindwows=editorm.getpopunwindwow();
			mPopupWindows=editorm.getmPopupWindow(popunwindwows);
			// 显示分享 下载 更多
			if(isfile==1){
			share=(ImageView) popunwindwow.findViewById(R.id.home_shar);
			share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sharing is allowed only in the user's own space (state 0).
					if (state != 0) {
						ShowDialog.showMessageInToast(SearchActivity.this, "共享文件不能分享", true);
						mPopupWindow.dismiss();
					}else {
						JaltaDor sdk = new JaltaDor();
						boolean isblMail = true;
						try {
							// bindinfo runs synchronously in the click. An empty username means no
							// mailbox is bound, and sharing is refused. Any exception, including a
							// reply without a username key, ends with a network toast and leaves
							// the popup open.
							String res = sdk.bindinfo(uid, token);
							String username = JsonUtil.getMap(res).get("username").toString();
							isblMail = "".equals(username) ? false:true;
						} catch (Exception e) {
							ShowDialog.showMessageInToast(SearchActivity.this, "网络异常", true);
							return;
						}
						if (isblMail) {
							//如果绑定了邮箱，走分享内容
							HandlerUtil.picShare = false;
							new ShareListDialog(SearchActivity.this, SearchActivity.this, fileId, uid, token, name, size ,DonwFile.fthumb);
						} else {
							//如果没有绑定邮箱，弹出提示
							ShowDialog.showMessageInToast(SearchActivity.this, "请先绑定邮箱再分享", true);
						}
						mPopupWindow.dismiss();
					}
				}
			});
			download=(ImageView) popunwindwow.findViewById(R.id.home_down);
			download.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							// Free space is availableBlocks times blockSize, in bytes. With 1000
							// free blocks of 4096 bytes that is 4096000, and an item of that size
							// or larger posts code 7 instead of starting. Without mounted storage,
							// code 6 is posted.
							if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
								File path = Environment.getExternalStorageDirectory(); 
							    StatFs sf = new StatFs(path.getPath()); 
							    long blockSize = sf.getBlockSize(); 
							    long availableBlocks = sf.getAvailableBlocks(); 
							    long sdsize = availableBlocks * blockSize; 
							    if(size>=sdsize){
							    	Message msg = new Message();
									msg.what = 7;
									updateDate.sendMessage(msg);
							    }else{
							    	try{
										mPopupWindow.dismiss();
										Intent bintent=new Intent(SearchActivity.this,DirectoryListViewActivity.class);
										// The folder picker answers with request and result code
										// 10, and onActivityResult turns that answer into the
										// download.
										startActivityForResult(bintent,10);
							    	}catch(Exception e){
										e.printStackTrace();
										Message msg = new Message();
										msg.what = 4;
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
			more=(ImageView) popunwindwow.findViewById(R.id.home_more);
			more.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// The submenu's listeners are attached again on each press of more;
							// the submenu is then shown at the same anchor and the first popup is
							// closed.
							movefileto=(ImageView) popunwindwows.findViewById(R.id.home_move);
							movefileto.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mPopupWindows.dismiss();
									boolean netflagt = NetConnection.isNetworkAvailable(SearchActivity.this);
									if (!netflagt) {
										ShowDialog.showMessageInToast(contexts, "网络异常", true);
									} else {
										// FileMoveActivity receives the item through preferences
										// rather than extras: its parent id, its id with a
										// trailing comma (for example "42,"), and its mime. Only
										// state goes as an extra.
										SharedPreferences preferences = getSharedPreferences(
												"ndsuserInfo",
												MODE_PRIVATE);
										SharedPreferences.Editor editor = preferences.edit();
										editor.putString("current", current);
										editor.putString("fileId",fileId+",");
										editor.putString("mimes",mimes);
										editor.commit();
										Intent intent=new Intent(SearchActivity.this,FileMoveActivity.class);
										intent.putExtra("state", state);
										startActivity(intent);
									}
								}
							});
							deleteto=(ImageView) popunwindwows.findViewById(R.id.home_dele);
							deleteto.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
									try {
										boolean netflag=NetConnection.isNetworkAvailable(SearchActivity.this);
										if (netflag) {
												mPopupWindows.dismiss();
												final Dialog dlgs = new Dialog(contexts, R.style.edit_AlertDialog_style);
												dlgs.setContentView(R.layout.exit_nds);
												TextView textView = (TextView) dlgs.findViewById(R.id.edit_dialog_input);
												textView.setText("是否要删除选中的内容？");
												dlgs.show();
												sureButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_ok);
												cancelButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_cancel);
												sureButton.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													boolean flag = false;
													// Only one id is sent. Only a successful removal
													// closes the dialog, refreshes the home list and
													// reruns the search; on failure the dialog stays
													// open.
													String[] target={fileId};
													if (state == 0) {
														flag = fileoprea.rm(token,uid, target, name, contexts);
													} else {
														flag = shareFileoprea.rm(token,uid, target, name, contexts);
													}
													if(flag){
														dlgs.cancel();
														HomeTopActivity.refresh();
														new	DownloadStatesTask(SearchActivity.this).execute();;
													}
												}
												});
												cancelButton.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														dlgs.cancel();
													}
												});
											} else {
												ShowDialog.showMessageInToast(contexts, "网络异常", true);
											}
										} catch (Exception e) {
											e.printStackTrace();
											Message msg = new Message();
											msg.what = 4;
											updateDate.sendMessage(msg);
										}
									}
							});
							renameto=(ImageView) popunwindwows.findViewById(R.id.home_rename);
							renameto.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
									try {
											mPopupWindows.dismiss();
											boolean netflag=NetConnection.isNetworkAvailable(SearchActivity.this);
											if (netflag) {
												//重命名
												final Dialog dlg = new Dialog(contexts, R.style.edit_AlertDialog_style);
												dlg.setContentView(R.layout.makedir);
												TextView title = (TextView) dlg.findViewById(R.id.dialog_title);
												title.setText("请输入新的文件名");
												Window window = dlg.getWindow();
												WindowManager.LayoutParams lp = window.getAttributes();
												lp.alpha = 1.0f;
												lp.softInputMode = 5;
												lp.dimAmount=0.5f;
												window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
												window.setWindowAnimations(R.style.edit_AlertDialog_style);
												dlg.show();
												filename = (EditText) dlg.findViewById(R.id.edit_dialog_input);
												filename.setText(name);
												filename.setSingleLine();
												// For a file the base name is preselected, so typing
												// keeps the extension: for "report.pdf",
												// lastIndexOf(".") is 6 and "report" is selected. A
												// name with no dot, or a folder name, is selected
												// whole.
												if (isfile == 1) {
													if (name.lastIndexOf(".") == -1) {
														filename.selectAll();
													} else {
														filename.setSelection(0, name.lastIndexOf("."));
													}
												} else {
													filename.selectAll();
												}
												sureButton = (Button) dlg.findViewById(R.id.edit_dialog_username_ok);
												cancelButton = (Button) dlg.findViewById(R.id.edit_dialog_username_cancel);
												sureButton.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
														boolean flag = NetConnection.isNetworkAvailable(contexts);
														if (!flag) {
														} else {
															// With the network down the press does nothing. A
															// name that is empty after trimming, or that holds
															// any of / ? * , : \ " < > |, is refused with a
															// toast and nothing is sent.
															String nameto = filename.getText().toString().trim();
															if (nameto.equals("") || nameto == null) {
																ShowDialog.showMessageInToast(contexts, "文件名不能为空", true);
															} else if (nameto.indexOf("/") != -1
																	|| nameto.indexOf("?") != -1
																	|| nameto.indexOf("*") != -1
																	|| nameto.indexOf(",") != -1
																	|| nameto.indexOf(":") != -1
																	|| nameto.indexOf("\\") != -1
																	|| nameto.indexOf("\"") != -1
																	|| nameto.indexOf("<") != -1
																	|| nameto.indexOf(">") != -1
																	|| nameto.indexOf("|") != -1) {
																ShowDialog.showMessageInToast(contexts,"文件名不能为特殊字符", true);
															} else {
																boolean flags = false;
																// State picks the operation object, as for delete,
																// and the mime is set before rename is called.
																// HomeTopActivity is refreshed here whatever the
																// result, but the dialog closes and the search
																// reruns only on success.
																if (state == 0) {
																	fileoprea.setMime(mimes);
																	flags = fileoprea.rename(token,uid, nameto, fileId, contexts);
																}else {
																	shareFileoprea.setMime(mimes);
																	flags = shareFileoprea.rename(token, uid, nameto, fileId, contexts);
																}
																InputMethodManager imm = (InputMethodManager) contexts.getSystemService(Context.INPUT_METHOD_SERVICE);
																imm.hideSoftInputFromWindow(v.getWindowToken(),0);
																HomeTopActivity.refresh();
																if(flags){
																	dlg.cancel();
																	new	DownloadStatesTask(SearchActivity.this).execute();;
																	}
																}
															}
														}
												});
												cancelButton.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														InputMethodManager imm = (InputMethodManager) contexts.getSystemService(Context.INPUT_METHOD_SERVICE);
														imm.hideSoftInputFromWindow(v.getWindowToken(),0);
														dlg.cancel();
													}
												});
											} else {
												ShowDialog.showMessageInToast(contexts, "网络异常", true);
											}
											} catch (Exception e) {
												e.printStackTrace();
												Message msg = new Message();
												msg.what = 4;
												updateDate.sendMessage(msg);
											}
									}
							});
							showEditMenu(popunwindwows,mPopupWindows,views);
							mPopupWindow.dismiss();
					   } catch (Exception e) {
							e.printStackTrace();
							Message msg = new Message();
							msg.what = 4;
							updateDate.sendMessage(msg);
					    }
					}

				});

          }else{
        	//directory
			movefile=(ImageView) popunwindwow.findViewById(R.id.home_move);
			// Folder menu: move, rename and delete sit on the first popup itself. They use the
			// same handlers as the file submenu, except that after a rename the home list is
			// refreshed only when the rename succeeded.
			movefile.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopupWindow.dismiss();
						boolean netflagt = NetConnection.isNetworkAvailable(SearchActivity.this);
						if (!netflagt) {
							ShowDialog.showMessageInToast(contexts, "网络异常", true);
						} else {
							SharedPreferences preferences = getSharedPreferences(
									"ndsuserInfo",
									MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("current", current);
							editor.putString("fileId",fileId+",");
							editor.putString("mimes",mimes);
							editor.commit();
							Intent intent=new Intent(SearchActivity.this,FileMoveActivity.class);
							intent.putExtra("state", state);
							startActivity(intent);
						}
					}
			});
			rename=(ImageView) popunwindwow.findViewById(R.id.home_rename);
			rename.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						try {
							
							mPopupWindow.dismiss();
							boolean netflag=NetConnection.isNetworkAvailable(SearchActivity.this);
							if (netflag) {
								//重命名
								final Dialog dlg = new Dialog(contexts, R.style.edit_AlertDialog_style);
								dlg.setContentView(R.layout.makedir);
								TextView title = (TextView) dlg.findViewById(R.id.dialog_title);
								title.setText("请输入新的文件名");
								Window window = dlg.getWindow();
								WindowManager.LayoutParams lp = window.getAttributes();
								lp.alpha = 1.0f;
								lp.softInputMode = 5;
								lp.dimAmount=0.5f;
								window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
								window.setWindowAnimations(R.style.edit_AlertDialog_style);
								dlg.show();
								filename = (EditText) dlg.findViewById(R.id.edit_dialog_input);
								filename.setText(name);
								filename.setSingleLine();
								if (isfile == 1) {
									if (name.lastIndexOf(".") == -1) {
										filename.selectAll();
									} else {
										filename.setSelection(0, name.lastIndexOf("."));
									}
								} else {
									filename.selectAll();
								}
								sureButton = (Button) dlg.findViewById(R.id.edit_dialog_username_ok);
								cancelButton = (Button) dlg.findViewById(R.id.edit_dialog_username_cancel);
								sureButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
										boolean flag = NetConnection.isNetworkAvailable(contexts);
										if (!flag) {
										} else {
											String nameto = filename.getText().toString().trim();
											if (nameto.equals("") || nameto == null) {
												ShowDialog.showMessageInToast(contexts, "文件名不能为空", true);
											} else if (nameto.indexOf("/") != -1
													|| nameto.indexOf("?") != -1
													|| nameto.indexOf("*") != -1
													|| nameto.indexOf(",") != -1
													|| nameto.indexOf(":") != -1
													|| nameto.indexOf("\\") != -1
													|| nameto.indexOf("\"") != -1
													|| nameto.indexOf("<") != -1
													|| nameto.indexOf(">") != -1
													|| nameto.indexOf("|") != -1) {
												ShowDialog.showMessageInToast(contexts,"文件名不能为特殊字符", true);
											} else {
												boolean flags = false;
												if (state == 0) {
													fileoprea.setMime(mimes);
													flags = fileoprea.rename(token,uid, nameto, fileId, contexts);
												}else {
													shareFileoprea.setMime(mimes);
													flags = shareFileoprea.rename(token, uid, nameto, fileId, contexts);
												}
												InputMethodManager imm = (InputMethodManager) contexts.getSystemService(Context.INPUT_METHOD_SERVICE);
												imm.hideSoftInputFromWindow(v.getWindowToken(),0);
												
												if(flags){
													HomeTopActivity.refresh();
													dlg.cancel();
													new	DownloadStatesTask(SearchActivity.this).execute();;
													}
												}
											
											}
										}
								});
								cancelButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										InputMethodManager imm = (InputMethodManager) contexts.getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(v.getWindowToken(),0);
										dlg.cancel();
									}
								});
							} else {
								ShowDialog.showMessageInToast(contexts, "网络异常", true);
							}
						} catch (Exception e) {
							e.printStackTrace();
							Message msg = new Message();
							msg.what = 4;
							updateDate.sendMessage(msg);
						}
				}
			
			});
			delete=(ImageView) popunwindwow.findViewById(R.id.home_dele);
			delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							try {
								boolean netflag=NetConnection.isNetworkAvailable(SearchActivity.this);
								if (netflag) {
									mPopupWindow.dismiss();
									final Dialog dlgs = new Dialog(contexts, R.style.edit_AlertDialog_style);
									dlgs.setContentView(R.layout.exit_nds);
									TextView textView = (TextView) dlgs.findViewById(R.id.edit_dialog_input);
									textView.setText("是否要删除选中的内容？");
									dlgs.show();
									sureButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_ok);
									cancelButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_cancel);
									sureButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										boolean flags = false;
										String[] target={fileId};
										if (state == 0) {
											flags = fileoprea.rm(token,uid, target, name, contexts);
										} else {
											flags = shareFileoprea.rm(token,uid, target, name, contexts);
										}
										if(flags){
											dlgs.cancel();
											HomeTopActivity.refresh();	
											new	DownloadStatesTask(SearchActivity.this).execute();
										}
									}
									});
									cancelButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dlgs.cancel();
										}
									});
								} else {
									ShowDialog.showMessageInToast(contexts, "网络异常", true);
								}
							} catch (Exception e) {
								e.printStackTrace();
								Message msg = new Message();
								msg.what = 4;
								updateDate.sendMessage(msg);
							}
						}
			});
           }
			showEditMenu(popunwindwow,mPopupWindow,view);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			Message msgs = new Message();
			msgs.what = 4;
			updateDate.sendMessage(msgs);
		} 
	}
   
	/**
	 * Acts only on the folder picker's answer (request and result code 10); other results, such as
	 * request 30 from the image pager, pass through.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	 super.onActivityResult(requestCode, resultCode, data);
	 try{
		if (requestCode == 10 && resultCode ==10) {
			// The path is joined to the name with no separator added, so it has to end with a
			// slash: "/sdcard/Download/" plus "a.txt" checks "/sdcard/Download/a.txt". A missing
			// path falls back to "/sdcard/".
			dirpath = data.getStringExtra("path");
			if(dirpath==null){
				dirpath="/sdcard/";
			}
			File f=new File(dirpath+name);
			// An existing file triggers an overwrite question; after confirmation, the download
			// starts only if the network is still up.
			if(f.exists()&&cancelled){
				try{
				boolean netflag = NetConnection.isNetworkAvailable(SearchActivity.this);
				if(netflag){
					final Dialog dlgs = new Dialog(contexts, R.style.edit_AlertDialog_style);
					dlgs.setContentView(R.layout.exit_nds);
					TextView textView = (TextView) dlgs.findViewById(R.id.edit_dialog_input);
					textView.setText("该文件已存在是否覆盖？");
					dlgs.show();
					sureButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_ok);
					cancelButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_cancel);
					sureButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean netflag = NetConnection.isNetworkAvailable(SearchActivity.this);
						if(netflag){
							// The service is found by its action within this package and receives
							// the target folder, size, id, credentials and name as extras.
							// Starting it keeps it running, and binding hands its binder to conn.
							Intent intent = new Intent();
							intent.setAction("action.FileDownloadService");
							intent.setPackage(getPackageName());
							intent.putExtra("dirName", dirpath);
							intent.putExtra("filesize", size);
							intent.putExtra("fileId", fileId);
							intent.putExtra("uid", uid);
							intent.putExtra("token", token);
							intent.putExtra("fileName", name);
							startService(intent);
							bindService(intent, conn, BIND_AUTO_CREATE);	
						}else{
							ShowDialog.showMessageInToast(contexts, "网络异常", true);
						}
						dlgs.cancel();
					}
					});
					cancelButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dlgs.cancel();
						}
					});
					}else{
						ShowDialog.showMessageInToast(contexts, "网络异常", true);
					}
				}catch(Exception e){
					e.printStackTrace();
					Message msg = new Message();
					msg.what = 4;
					updateDate.sendMessage(msg);
				}
			}else{
				// When cancelled is false no download starts, and isDubged chooses between the
				// server-error toast and the busy toast.
				if(cancelled){
					boolean netflag = NetConnection.isNetworkAvailable(SearchActivity.this);
					if(netflag){
						Intent intent = new Intent();
						intent.setAction("action.FileDownloadService");
						intent.setPackage(getPackageName());
						intent.putExtra("dirName", dirpath);
						intent.putExtra("filesize", size);
						intent.putExtra("fileId", fileId);
						intent.putExtra("uid", uid);
						intent.putExtra("token", token);
						intent.putExtra("fileName", name);
						ShowDialog.showMessageInToast(contexts, "开始下载文件", false);
						startService(intent);
						bindService(intent, conn, BIND_AUTO_CREATE);	
					}else{
						ShowDialog.showMessageInToast(contexts, "网络异常", true);
					}

				}else{
					if(isDubged){
					ShowDialog.showMessageInToast(contexts, "连接服务器异常，下载失败", false);
					}else{
					ShowDialog.showMessageInToast(contexts, "当前下载任务没有结束，不能进行下一任务", false);
					}

				}
				} 	
			}
		} catch (Exception e1) {
			ShowDialog.showMessageInToast(contexts, "系统错误", false);
		}
	}
	
	private int height;
	View popunwindwows;
	PopupWindow mPopupWindows;
	/**
	 * views and orders hold the anchor and the list index from the last showPopupWindow call.
	 */
	View views;
	int orders=0;
	/**
	 * Name of the image last tapped, sent to HandlerUtil by startActivity().
	 */
	String fname;
	ImageView mg_button,movefile,movefileto,deleteto,renameto,delete,rename;
	/**
	 * Places a popup next to its anchor, using the first row's measured height as the unit; va
	 * must already hold a row, which is the case whenever a row's icon opened the menu. An anchor
	 * lower than three quarters of the screen opens the popup above: with height 1280 the limit is
	 * 960, so y 1000 and a 120 pixel row put the popup at 880 with background 8. Otherwise it
	 * opens below at y plus five sixths of a row, so 400 plus 100 gives 500, with background 9.
	 */
	private void showEditMenu(View popunwindwow, PopupWindow popupWindow ,View view) {
		View listItem = va.getView(0, null, lv);
		listItem.measure(0, 0);
		int listheight = listItem.getMeasuredHeight();
		int[] location=new int[2];
		view.getLocationOnScreen(location);
		int i=location[0];
		int y=location[1];
		if (height *3/4 < y) {
			popunwindwow.setBackgroundDrawable((Drawable) MyApp.bgArrayList.get(8));
			popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,location[0], location[1] - listheight);
		} else {
			popunwindwow.setBackgroundDrawable((Drawable) MyApp.bgArrayList.get(9));
			popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,location[0],location[1] + (int) (0.8333333333333334 * listheight));
		}
	}
	/**
	 * Prepares the image pager. It keeps only the level-2 entries of listlib in fileList, stores
	 * that list in MyApp, and looks up the tapped fileId so that position becomes the pager's
	 * start page; if the id is not found, position keeps its last value. refresh then opens the
	 * pager.
	 */
	private class Picview extends AbstractRestTasktwo<String,Void,List<FileBean>>{

		public Picview(ActivityAsync activity2) {
			super(activity2);
		}

		@Override
		protected List<FileBean> doInBackground(String... params) {
			try {
				// fileList is a shared field and is cleared first, so each run rebuilds it from
				// the current listlib.
				fileList.clear();
				for(int i=0;i<listlib.size();i++){
					String mime=listlib.get(i).getF_mime();
					int level = SystemInfo.getLevel(mime);
					if(level==2){
						fileList.add(listlib.get(i));
					}
				}
				myApp.setPicList(fileList);
		        for (int i = 0; i < fileList.size(); i++) {
		            if (String.valueOf(fileList.get(i).getF_id()).equals(fileId)) {
		               position=i;
		               break;
		            }
		        }
			} catch (Exception e) {
			}
			return fileList;
		}

		@Override
		protected void refresh(List<FileBean> result) {
			startActivity();
		}
	
	}
	/**
	 * Fills menulv from the more_menu string array. Item positions map to the cases in OnClick, 0
	 * rename and 1 move, so the array order has to match.
	 */
	private void showList() {
		List<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();
		String[] info = contexts.getResources().getStringArray(R.array.more_menu);
		for (int i = 0; i < info.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("INFO", info[i]);
			contents.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(contexts, contents, R.layout.menu_item,
				new String[] { "INFO" }, new int[] { R.id.menu_info });
		menulv.setAdapter(adapter);
		menulv.setOnItemClickListener(new SearchActivity.OnClick());
	}
	Dialog moredlg;
	ListView menulv;
	/**
	 * Closes moredlg, then runs the chosen entry on the current selection. Here rename goes
	 * through FileOprea whatever state is, and move passes no state extra.
	 */
	public class OnClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			moredlg.cancel();
			switch (position) {
			case 0:
				//重命名
				boolean flag = NetConnection.isNetworkAvailable(SearchActivity.this);
				 if (flag) {
					final Dialog dlg = new Dialog(contexts, R.style.edit_AlertDialog_style);
					dlg.setContentView(R.layout.makedir);
					TextView title = (TextView) dlg.findViewById(R.id.dialog_title);
					title.setText("请输入新的文件名");
					Window window = dlg.getWindow();
					WindowManager.LayoutParams lp = window.getAttributes();
					lp.alpha = 1.0f;
					lp.softInputMode = 5;
					lp.dimAmount=0.5f;
					window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					window.setWindowAnimations(R.style.edit_AlertDialog_style);
					dlg.show();
					filename = (EditText) dlg.findViewById(R.id.edit_dialog_input);
					filename.setText(name);
					filename.setSingleLine();
					if (isfile == 1) {
						if (name.lastIndexOf(".") == -1) {
							filename.selectAll();
						} else {
							filename.setSelection(0, name.lastIndexOf("."));
						}
					} else {
						filename.selectAll();
					}
					sureButton = (Button) dlg.findViewById(R.id.edit_dialog_username_ok);
					cancelButton = (Button) dlg.findViewById(R.id.edit_dialog_username_cancel);
					sureButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							boolean flag = NetConnection.isNetworkAvailable(contexts);
							if (!flag) {
							} else {
								String nameto = filename.getText().toString().trim();
								if (nameto.equals("") || nameto == null) {
									ShowDialog.showMessageInToast(contexts, "文件名不能为空", true);
								} else if (nameto.indexOf("/") != -1
										|| nameto.indexOf("?") != -1
										|| nameto.indexOf("*") != -1
										|| nameto.indexOf(",") != -1
										|| nameto.indexOf(":") != -1
										|| nameto.indexOf("\\") != -1
										|| nameto.indexOf("\"") != -1
										|| nameto.indexOf("<") != -1
										|| nameto.indexOf(">") != -1
										|| nameto.indexOf("|") != -1) {
									ShowDialog.showMessageInToast(contexts,"文件名不能为特殊字符", true);
								} else {
									fileoprea.setMime(mimes);
									boolean flags = fileoprea.rename(token,uid, nameto, fileId, contexts);
									if(flags){
										dlg.cancel();
										new	DownloadStatesTask(SearchActivity.this).execute();;
										}
									}
								}
							}
					});
					cancelButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dlg.cancel();
						}
					});
				} else {
					ShowDialog.showMessageInToast(contexts, "网络异常", true);
				}
				break;
			case 1: {
				boolean netflagt = NetConnection.isNetworkAvailable(contexts);
				if (!netflagt) {
					ShowDialog.showMessageInToast(contexts, "网络异常", true);
				} else {
					SharedPreferences preferences = contexts.getSharedPreferences(
							"ndsuserInfo",
							MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("current", current);
					editor.putString("fileId",fileId+",");
					editor.putString("mimes",mimes);
					editor.commit();
					Intent intent=new Intent(SearchActivity.this,FileMoveActivity.class);
					startActivity(intent);
				}
				}
				break;
			default:
				break;
			}
		}
	}
	//显示图片
	private void startActivity() {
		// This no-argument overload opens ImagePagerActivity for the selected image. Ids and names
		// go in a Bundle, while the pager position, name and size go through HandlerUtil statics,
		// so Picview must have set position first.
		Intent intent=new Intent(contexts,ImagePagerActivity.class);
		Bundle date = new Bundle();
		date.putString("fid", fileId);
		date.putString("fname", name);
		date.putString("pname", name);
		date.putInt("state", state);
		HandlerUtil.fid=String.valueOf(fileId);
		HandlerUtil.position=position;
		HandlerUtil.filename=String.valueOf(fname);
		HandlerUtil.size=String.valueOf(size);
		intent.putExtras(date);
		startActivityForResult(intent, 30);
	}
	/**
	 * Handler for the status codes posted by getDa and the click handlers: 1 and 2 show and hide
	 * the round progress dialog, 3 refreshes home and reloads listlib, and 4, 6 and 7 show the
	 * system error, missing SD card and low space toasts. Other codes are ignored.
	 */
	Handler updateDate = new Handler(){
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what){
			case 1: AllProgressbar.showRoundProcessDialog(SearchActivity.this,R.layout.proressbar);
			break;
			case 2:AllProgressbar.cutRoundProcessDialog();
			break;
			case 3: {
				HomeTopActivity.refresh();
				listviewload(listlib);
			}
			break;
			case 4:ShowDialog.showMessageInToast(contexts, "系统错误",true);
			break;
			case 6:ShowDialog.showMessageInToast(contexts, "请插入SD卡",true);
			break;
			case 7:ShowDialog.showMessageInToast(contexts, "SD卡空间不足",true);
			break;
       	}    	
		};
	};
	/**
	 * Binds FileBean rows to list_item. pkInfos is the same list object that listviewload stores
	 * in listlib, so positions match between the adapter and the click handlers.
	 */
	class ListViewAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		public com.android.volley.toolbox.ImageLoader imageLoader;
		private android.widget.ListView mListView;
		List<FileBean> pkInfos;
		public ListViewAdapter(Context context, List<FileBean> packageInfos, ListView listView) {
			mInflater = LayoutInflater.from(context);
			mContext = context;
			this.mListView = listView;
			imageLoader=myApp.getImageLoader();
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
			ViewHolder holder = null;
			try {
				// New views keep each child under a keyed tag so that recycled views skip most
				// lookups; the plain tag holds the row position.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.list_item, null);
					holder = new ViewHolder();
					holder.tv_appname = (TextView) convertView.findViewById(R.id.lv_file_name);
					holder.tv_packagename = (TextView) convertView.findViewById(R.id.lv_file_modify);
					holder.tv_package = (TextView) convertView.findViewById(R.id.lv_parketname);
					holder.iv = (ImageView) convertView.findViewById(R.id.lv_icon);
					holder.sel = (ImageView) convertView.findViewById(R.id.lv_sel);
					convertView.setTag(Integer.valueOf(position));
					convertView.setTag(R.id.lv_file_name,holder.tv_appname);
					convertView.setTag(R.id.lv_file_modify,holder.tv_packagename);
					convertView.setTag(R.id.lv_parketname,holder.tv_package);
					convertView.setTag(R.id.lv_icon,holder.iv);
					convertView.setTag(R.id.lv_sel,holder.sel);
				} else {
					convertView.setTag(Integer.valueOf(position));
					holder = new ViewHolder();
					holder.tv_appname = (TextView) convertView.getTag(R.id.lv_file_name);
					holder.tv_packagename = (TextView) convertView.getTag(R.id.lv_file_modify);
					holder.tv_package = (TextView) convertView.findViewById(R.id.lv_parketname);
					holder.iv = (ImageView) convertView.getTag(R.id.lv_icon);
					holder.sel = (ImageView) convertView.getTag(R.id.lv_sel);
				}
				holder.tv_appname.setText(pkInfos.get(position).getF_name());
				String mime=pkInfos.get(position).getF_mime();
				String size = pkInfos.get(position).getF_size();
				int level = SystemInfo.getLevel(mime);
				// The ImageView may come from a recycled row, so RowThumbnail.cancel is called for
				// it before the icon is set; RowThumbnail.hold below pairs the view with its new
				// request.
				RowThumbnail.cancel(holder.iv);
				// Level 1 uses icon 0 of MyApp.bgArrayList, and every other level uses the icon at
				// its own index; the static selimage only carries the drawable to
				// setImageDrawable.
				if(level==1){
					selimage = (Drawable) MyApp.bgArrayList.get(0);
					holder.iv.setImageDrawable(selimage);
				}else{
					selimage = (Drawable) MyApp.bgArrayList.get(level);
					holder.iv.setImageDrawable(selimage);
				}
				// The menu icon carries its row position as a string tag. The click parses it back
				// and passes the icon itself as the popup anchor.
				holder.sel.setTag(""+position);
				holder.sel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean netflagt = NetConnection.isNetworkAvailable(contexts);
						if (netflagt) {
							int index = Integer.parseInt(v.getTag().toString());
							showPopupWindow(index,v);
						} else {
							ShowDialog.showMessageInToast(contexts, "网络异常", true);
						}
					}
				});
				// In the shared space the third label shows access or owner. Type "2" rows read
				// manage for the user's own items and view otherwise. Other rows show self for the
				// user's own items, or else name the owner by remark, then nickname, then
				// username, skipping values that are null, empty or the text "null".
				if(state!=0){
					String usernames=pkInfos.get(position).getF_owner_name();
					if(pkInfos.get(position).getF_type().equals("2")){
						if(usernames.equalsIgnoreCase(username)){
							  holder.tv_package.setText(" 管理");
						}else{
							  holder.tv_package.setText(" 查看");
						}
					}else{
						if(usernames.equalsIgnoreCase(username)){
							holder.tv_package.setText(" 自己");
						}else if(pkInfos.get(position).getF_owner_remark()!=null&&!"".equals(pkInfos.get(position).getF_owner_remark())&&!"null".equals(pkInfos.get(position).getF_owner_remark())){
	    					   holder.tv_package.setText(" "+pkInfos.get(position).getF_owner_remark());
	    				}else if(pkInfos.get(position).getF_owner_nickname()!=null&&!"".equals(pkInfos.get(position).getF_owner_nickname())&&!"null".equals(pkInfos.get(position).getF_owner_nickname())){
	    					   holder.tv_package.setText(" "+pkInfos.get(position).getF_owner_nickname());
	    				}else{
	    					holder.tv_package.setText(" "+usernames);
	    				}
					}
				}
				String timedate=pkInfos.get(position).getF_modify();
			    // Drops the seconds by cutting at the last colon, so "12:05:33" becomes "12:05". A
			    // value with no colon throws StringIndexOutOfBoundsException, which lands in the
			    // last catch and leaves the row partly filled.
			    timedate = timedate.substring(0,timedate.lastIndexOf(":"));

				if(mime.equals("directory")){
					holder.tv_packagename.setText(timedate);
				}else{
					// The size is parsed as a long for display; a size that is not a number posts
					// code 4.
					holder.tv_packagename.setText(timedate+"   "+StringUtil.FormetFileSize(Long.parseLong(size)));
					String f_name=pkInfos.get(position).getF_name();
					// A thumbnail is fetched only for names ending in a listed image extension, a
					// mime not containing "bad", and a non-empty compressaddr. The listener gets 0
					// as both the default and the error image id.
					if((f_name.toLowerCase().endsWith(".bmp")||f_name.toLowerCase().endsWith(".png")||f_name.toLowerCase().endsWith(".jpg")||f_name.toLowerCase().endsWith(".gif")||f_name.toLowerCase().endsWith(".jpeg"))&&mime.indexOf("bad")<0){
						if(pkInfos.get(position).getCompressaddr() != null&&!"".equals(pkInfos.get(position).getCompressaddr())){
						String picname=pkInfos.get(position).getCompressaddr();
						 ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(holder.iv,
					                 0, 0);
					  RowThumbnail.hold(holder.iv, imageLoader.get(url+picname, imageListener));
					 }
					}
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 4;
				updateDate.sendMessage(msg);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 4;
				updateDate.sendMessage(msg);
			} catch (Exception e) {
				e.getStackTrace();
				}
			return convertView;
}
}
	static class ViewHolder {
		TextView tv_appname;
		TextView tv_packagename;
		TextView tv_package;
		ImageView iv;
		ImageView sel;
	}
	
	private FileOprea fileoprea;
	public static Drawable selimage = null;
	
	/**
	 * Handles a tap on a result row by its position in listlib. fileId and size are updated first,
	 * so later menus and startActivity() see this row.
	 */
	class OnItemClick implements AdapterView.OnItemClickListener{
		private int FileLength;
		ProgressDialog1 mProgressDialog;
		private OutputStream outputStream;
		private TextView textView;
		boolean flag = false;
		private int DownedFileLength = 0;
	//文件鼠标点击
	private int index;
	@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,long id) {
		try {
			boolean netflagt = NetConnection.isNetworkAvailable(contexts);
			if(!netflagt){
				ShowDialog.showMessageInToast(contexts, "网络异常", true);
			}else{
					String mime=listlib.get(position).getF_mime();
					fileId = listlib.get(position).getF_id();
					String name=listlib.get(position).getF_name();
					long filesize= Long.valueOf(listlib.get(position).getF_size());
					// The size must fit an int: a larger value throws NumberFormatException, and
					// the outer catch posts code 4. filesize keeps the full long for the space
					// check.
					size= Integer.valueOf(listlib.get(position).getF_size());
					pnames=listlib.get(position).getF_pnames();
					pnames=pnames.replace("[","").replace("]","").replace(",","/")+"/";
					index=position;
					setPid(fileId);
					List<String> f_pids=new ArrayList<String>();
					String fpids=listlib.get(position).getF_pids();
					fpids=fpids.replace("[","").replace("]","");
					// f_pids becomes the id path from the root: "1" first, then the ancestors from
					// getF_pids, then the item itself. For "[1],[5],[9]" and fileId "12" the list
					// is 1, 1, 5, 9, 12; reback leaves the folders once current is "1".
					String[] pids=fpids.split(",");
					String[] temp=new String[pids.length+1];
					temp[0]="1";
					f_pids.add(temp[0]);
					for(int i=1;i< temp.length;i++){
						f_pids.add(pids[i-1]);
					}
					f_pids.add(fileId);
					// A folder, matched here ignoring case, hands its id and id path to
					// HomeTopActivity and closes the search.
					if(mime.equalsIgnoreCase("directory")){
						HomeTopActivity.refreshId(fileId, f_pids);
						finish();
					}else{
						int level = SystemInfo.getLevel(mime);
						if(level ==2){
							// The name is kept in fname for startActivity(), and Picview then
							// builds the image list.
							fname=name;
							if(netflagt){
								new Picview(SearchActivity.this).execute();
							}else{
								ShowDialog.showMessageInToast(contexts, "网络异常", true);
							}
						}else{
							// Local copies live under nds/temp/<uid>/ on external storage and are
							// named by fileId.hashCode() followed by the file name; for uid "7", a
							// hash of 99 and the name "a.pdf", the path ends in
							// nds/temp/7/99a.pdf.
							String dirName = Environment.getExternalStorageDirectory()+"/nds/temp/" + uid + "/";
							String dir = dirName;
							File dirFile = new File(dir);
							if(!dirFile.exists()){
								//创建文件夹
								dirFile.mkdirs();
							}
							String savePathString = dir + fileId.hashCode() + name;
							File file = new File(savePathString);
							if(file.exists()){
								// The extension from the last dot, lowercased, is looked up in
								// Tools.MIME_MapTable. The loop does not stop at a match, so the
								// last matching entry wins, and an unknown extension gives an
								// empty type.
								int dotIndex = name.lastIndexOf(".");
								if(dotIndex<0){
									ShowDialog.showMessageInToast(contexts, "无法判断文件类型", true);
								}else{
									String end=name.substring(dotIndex, name.length()).toLowerCase();
									String type = "";
									String[][] mimes = Tools.MIME_MapTable;
									for (int i = 0; i < mimes.length; i++) {
										if (end.equals(mimes[i][0]))
											type = mimes[i][1];
									}
									try {
										Intent intent = new Intent();
										intent.setAction(android.content.Intent.ACTION_VIEW);
										Uri uri = Uri.fromFile(file);
										intent.setDataAndType(uri, type);
										startActivity(intent);
									} catch (Exception e) {
										e.printStackTrace();
										ShowDialog.showMessageInToast(contexts, "系统没有可以运行该文件的程序", true);
									} 
								}
							}else{
								if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
									File path = Environment.getExternalStorageDirectory(); 
								    StatFs sf = new StatFs(path.getPath()); 
								    long blockSize = sf.getBlockSize(); 
								    long availableBlocks = sf.getAvailableBlocks(); 
								    long sdsize = availableBlocks * blockSize; 
								    // Same space check as the menu's download, but against the
								    // long filesize.
								    if(filesize>=sdsize){
								    	Message msg = new Message();
										msg.what = 7;
										updateDate.sendMessage(msg);
								    }else{
								    	boolean netflag = NetConnection.isNetworkAvailable(SearchActivity.this);
										if(netflag){
											// index is this row's position, set above, so fid and
											// fname match fileId and name.
											String fid=listlib.get(index).getF_id();
											String fname=listlib.get(index).getF_name();
											FileLength = Integer.valueOf(listlib.get(index).getF_size());
											new OpenFileAsync(fname, uid, token, fid,
													FileLength, SearchActivity.this,
													SearchActivity.this,mime).execute();
										}else{
											ShowDialog.showMessageInToast(contexts, "网络异常", true);
										} 
								    }
								}else{
									Message msg = new Message();
									msg.what = 6;
									updateDate.sendMessage(msg);
								}
							   }
						   }
				   }
			}
		} catch(Exception e){
			e.printStackTrace();
				Message msg = new Message();
				msg.what = 4;
				updateDate.sendMessage(msg);
		}
   }
}
	
	/**
	 * Back just closes the search; any exception while finishing posts code 4.
	 */
	@Override
	public void onBackPressed() {
		try {
			super.finish();
		} catch (Exception e) {
			e.printStackTrace();
			Message msgs = new Message();
			msgs.what = 4;
			updateDate.sendMessage(msgs);
		}
	}
	/**
	 * Makes open the current result list, then builds a fresh click listener and adapter on each
	 * call and moves to the top. An empty list shows the k_search background instead of rows.
	 */
	public void listviewload(List<FileBean> open) {
	try{
		listlib=open; 
		if(listlib.size()<1){
			lv.setBackgroundResource(R.drawable.k_search);
		}else{
			lv.setBackgroundDrawable(null);
		}
		lv.setOnItemClickListener(new OnItemClick());
		lv.setSelection(0);
        va = new ListViewAdapter(SearchActivity.this, open, lv);
		lv.setAdapter(va);
	 }catch(Exception e){
			e.printStackTrace();
			Message msg = new Message();
			msg.what = 4;
			updateDate.sendMessage(msg);
		}
	}
	
    //根据查询关键字返回结果刷新界面
    private void refreshStates(List element) {
            // A null result leaves the list unchanged; an empty one also clears the query box.
            if (null != element) {
            	if(element.size()==0){
            		search.setText("");
            	}
                listviewload(element);
            } 
    }
    /**
     * Runs the current query, search_con under currentid, through getDa off the main thread and
     * passes the list to refreshStates. The overlay is shown and hidden only when load is 1, and
     * an exception yields null, which refreshStates ignores.
     */
    private class DownloadStatesTask extends AbstractRestTasktwo<String,
            Void, List<State>> {
        private Map<String, String> message;

        public DownloadStatesTask(ActivityAsync activity2) {
            super(activity2);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(load == 1){
                relativeLayout.setVisibility(View.VISIBLE);
                lv.setVisibility(ListView.INVISIBLE);
            }
        }

        @Override
        protected List doInBackground(String... params) {
        	List list=null;
            try {
            	list = getDa(search_con,currentid);
            	System.out.println(list);
            } catch (Exception e) {
                
            }
            return list;
        }

        @Override
        protected void refresh(List<State> result) {
        	refreshStates(result);
        	if(load == 1){
            	relativeLayout.setVisibility(View.INVISIBLE);
            	lv.setVisibility(ListView.VISIBLE);
            }
        }

    }
    
    /**
     * Handles the overlay the same way as DownloadStatesTask with load 1, but its background step
     * returns null, so refreshStates leaves the list as it is.
     */
    private class seachopen extends AbstractRestTasktwo<String,
            Void, List<State>> {
        private Map<String, String> message;

        public seachopen(ActivityAsync activity2) {
            super(activity2);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            relativeLayout.setVisibility(View.VISIBLE);
            lv.setVisibility(ListView.INVISIBLE);
        }

        @Override
        protected List doInBackground(String... params) {
            return null;
        }

        @Override
        protected void refresh(List<State> result) {
        	refreshStates(result);
        	relativeLayout.setVisibility(View.INVISIBLE);
        	lv.setVisibility(ListView.VISIBLE);
        }

    }
    /**
     * Skips the first resume, which follows onCreate before any query exists. Each later return
     * reruns the last query with load 0, picking up moves, renames or deletes done on other
     * screens.
     */
    @Override
	protected void onResume() {
    	super.onResume();
    	if(i==0){
    		i++;
    	}else{
    		load = 0;
    		new	DownloadStatesTask(SearchActivity.this).execute();;
    	}
	}
}
