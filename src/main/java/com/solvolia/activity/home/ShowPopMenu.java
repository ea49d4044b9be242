/*
 * Builds the popup menu for a tapped row of a file list and wires each button to its action:
 * share, download, move, rename or delete. showPopupWindow serves the main list and
 * showSharePopupWindow a shared list. Each first copies the chosen row into the static DonwFile
 * fields and into orders and currents, and the click handlers read these values when pressed.
 * Rename and delete go through FileOprea or ShareFileOprea and then call refresh on the
 * HomeTopActivity, while move writes the item into the "ndsuserInfo" preferences before starting
 * FileMoveActivity. Failures become what codes sent to the updateDate handler, which shows a
 * toast, and showEditMenu places the finished popup above or below the row.
 */
package com.solvolia.activity.home;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import com.solvolia.activity.share.ShareListDialog;
import com.solvolia.adapter.FileListAdapter;
import com.solvolia.adapter.HomeListAdapter;
import com.solvolia.entity.DonwFile;
import com.solvolia.entity.FileBean;
import com.solvolia.util.AllProgressbar;
import com.solvolia.util.EditorMenu;
import com.solvolia.util.HandlerUtil;
import com.solvolia.util.JsonUtil;
import com.solvolia.util.NetConnection;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jaltaDor.com.nds.JaltaDor;

public class ShowPopMenu {
	/**
	 * Second popup of the main-list file menu, holding move, delete and rename. showPopupWindow
	 * builds it on every call, and the "more" button binds its listeners and shows it.
	 */
	View popunwindwows=null;
	PopupWindow mPopupWindows=null;
	EditText filename;
	EditText foldername;
	ImageView share,download,renameto,deleteto,more,rename,delete,movefile,movefileto;
	String[] target;
    Button sureButton,cancelButton;
	/**
	 * Parent id (f_pid) of the row the menu was opened for. A move stores it in preferences under
	 * "current".
	 */
	private String currents;
	SharedPreferences preferences;
	/**
	 * orders is the list index of the row whose menu opened last, and the delete confirm and
	 * handler cases 8 and 9 read it. isfile is 0 for mime "directory" and 1 for anything else. It
	 * picks the popup layout and how the rename field is preselected.
	 */
	int orders=0,isfile=1;
	private FileOprea fileoprea;
	private ShareFileOprea shareFileoprea;
	private HomeListAdapter homeListAdapter;
	private FileListAdapter fileListAdapter;
	private List<FileBean> listlib=new ArrayList<FileBean>();
	/**
	 * The row's f_modify text, saved just before a delete replaces it with the deleting label, so
	 * handler cases 8 and 9 can put it back when removal fails.
	 */
	private String modify;
	/**
	 * Handed on unchanged to EditorMenu, ShareFileOprea and FileMoveActivity.
	 */
	private int state;
	private Context homeActivity;
	private HomeTopActivity homeActivityto;
	/**
	 * Default display height in pixels, taken once in the constructor. showEditMenu compares the
	 * row's screen y against it.
	 */
	private int height;
	/**
	 * Read once from preferences in the constructor. uid and token go with every server call made
	 * here.
	 */
	private String space,homeSpace,uid,token;
	View views=null;
	ListView lv;
	/**
	 * Menu for a shared list. Files get the share layout with download, move, rename and delete,
	 * and folders get the plain layout with move, rename and delete, all going through
	 * shareFileoprea. Unlike showPopupWindow it sets neither views nor fthumb and builds no second
	 * popup.
	 */
	public void showSharePopupWindow(int order,View view){
		this.orders=order;
		// These values overwrite whatever the previous menu left. As in showPopupWindow, a size
		// that is not a number shows the server error (what=4) instead of a menu.
		DonwFile.mimes=listlib.get(order).getF_mime();
		DonwFile.fileId=listlib.get(order).getF_id();
		this.currents=listlib.get(order).getF_pid();
		try{
			DonwFile.size=StringUtil.cappedSize(listlib.get(order).getF_size());
		}catch(NumberFormatException e){
			e.printStackTrace();
			Message msgs=new Message();
			msgs.what=4;
			updateDate.sendMessage(msgs);
			return;
		}
		DonwFile.name=listlib.get(order).getF_name();
		DonwFile.ownerName=listlib.get(order).getF_owner_name();
		// Only a mime of exactly "directory" counts as a folder, and this test always overwrites
		// the first assignment.
		isfile=1;
		if (!DonwFile.mimes.equals("directory")) { 
			isfile=1;
		}else{
			isfile=0;
		}
		// EditorMenu supplies the inflated layout and the PopupWindow that wraps it. Folders here
		// use the same layout as folders in the main list.
		EditorMenu editorm=new EditorMenu(homeActivity,homeActivityto,state);
		View popunwindwow;
		if(isfile==1){
			popunwindwow=editorm.getSharepopunwindwows();
		}else{
			popunwindwow=editorm.getpopunwindwow();
		}
		final PopupWindow mPopupWindow=editorm.getmPopupWindow(popunwindwow);
		
		if(isfile==1){		
			//下载
			download=(ImageView)popunwindwow.findViewById(R.id.home_down);
			download.setOnClickListener(new OnClickListener() {
				private NotificationManager manager;
				private Notification notif;
		        
				@Override
				public void onClick(View v) {
				    // Without mounted external storage the download is refused with what=6 (insert
				    // SD card).
				    if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){ 
						File path = Environment.getExternalStorageDirectory();   
						StatFs sf = new StatFs(path.getPath());   
						// Free bytes are block size times available blocks. For example, 4096-byte
						// blocks with 1000 free give 4,096,000 bytes.
						long blockSize = sf.getBlockSize();   
						long availableBlocks = sf.getAvailableBlocks();  
						long sdsize=blockSize * availableBlocks;
						// The test is >=, so a file exactly as large as the free space is refused
						// too. With the 4,096,000 free bytes above, a 5,000,000-byte file sends
						// what=7.
						if(DonwFile.size>=sdsize){
							Message msg=new Message();
							msg.what=7;
							updateDate.sendMessage(msg);	
						}else{
							try{
								mPopupWindow.dismiss();
	                            // Started for no result, as in my space: the picker downloads the
	                            // DonwFile item into the folder picked (a page of the main tabs gets
	                            // no result).
	                            Intent bintent=new Intent(homeActivity,DirectoryListViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                            homeActivityto.startActivity(bintent);
	                            
							}  catch(Exception e){
								e.printStackTrace();
								Message msg=new Message();
								msg.what=4;
								updateDate.sendMessage(msg);
							}
						}
					}else{
						Message msg=new Message();
						msg.what=6;
						updateDate.sendMessage(msg);
					}
				}
			});
		}
			
		//移动
		movefile=(ImageView)popunwindwow.findViewById(R.id.home_move);
		movefile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				// The menu is closed before the network check, so an offline press only leaves the
				// toast.
				boolean netflagt=NetConnection.isNetworkAvailable(homeActivity);//判断是否有网络
				if(!netflagt){
					ShowDialog.showMessageInToast(homeActivity,"网络异常",true);	
				}else{
					SharedPreferences preferences=homeActivity.getSharedPreferences("ndsuserInfo", homeActivity.MODE_PRIVATE);
					String username=preferences.getString("name", "");
					// Only the owner may move an item. ownerName must equal the "name" stored in
					// preferences, or a toast says other users' files cannot be moved.
					if(DonwFile.ownerName.equals(username)){
						// The item reaches FileMoveActivity through preferences. "current" holds
						// the parent id, "mimes" the type, and "fileId" the id with a trailing
						// comma, so id 42 is stored as "42,".
						SharedPreferences.Editor editor=preferences.edit();
						editor.putString("current", currents);
				    	editor.putString("fileId", DonwFile.fileId+",");
				    	editor.putString("mimes", DonwFile.mimes);
				    	editor.commit();	
				    	Intent intent=new Intent(homeActivity,FileMoveActivity.class);
				    	// This path passes state as well as src. The main-list paths pass at most
				    	// state.
				    	intent.putExtra("state", state);
				    	// The picker starts in the item's folder: at "1" it would list my space.
				    	intent.putExtra("src", currents);
				    	homeActivity.startActivity(intent);	
					}else{
						ShowDialog.showMessageInToast(homeActivity,"不能移动他人文件",true);	
					}
				}
			
			}
		});
		//重命名
		rename=(ImageView)popunwindwow.findViewById(R.id.home_rename);
		rename.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					mPopupWindow.dismiss();
					boolean netflag=NetConnection.isNetworkAvailable(homeActivity);//判断是否有网络
					if(netflag){
						// Rename dialog built on the makedir layout with a title asking for the
						// new name. Dimming at 0.5 darkens the screen behind it.
						final Dialog dlg = new Dialog(homeActivity, R.style.edit_AlertDialog_style);
						dlg.setContentView(R.layout.makedir);
						TextView title=(TextView)dlg.findViewById(R.id.dialog_title);
						title.setText("请输入新的文件名");
						Window window = dlg.getWindow(); 
					    WindowManager.LayoutParams lp = window.getAttributes(); 
					    lp.alpha = 1.0f; 
					    // SOFT_INPUT_STATE_ALWAYS_VISIBLE opens the keyboard as soon as the dialog
					    // takes focus.
					    lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE; 
					    lp.dimAmount=0.5f; 
					    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					    window.setWindowAnimations(R.style.edit_AlertDialog_style);  //添加动画          
						dlg.show();
						filename=(EditText)dlg.findViewById(R.id.edit_dialog_input);
						// The field starts with the current name.
						filename.setText(DonwFile.name);
						filename.setSingleLine();
						// For files only the part before the last dot is selected, so typing keeps
						// the extension. For "report.pdf", lastIndexOf gives 6 and "report" is
						// selected. Files without a dot, and all folders, are selected whole.
						if(isfile==1){
						    if(DonwFile.name.lastIndexOf(".")==-1){
						    	
							    filename.selectAll();
							}else{
								filename.setSelection(0,DonwFile.name.lastIndexOf("."));
							}
						}else{
							filename.selectAll();
						}
		                // sureButton and cancelButton are fields shared by every dialog built
		                // here. Each dialog rebinds them after show, so the listeners attach to
		                // that dialog's own buttons.
		                sureButton=(Button)dlg.findViewById(R.id.edit_dialog_username_ok);
                        cancelButton=(Button)dlg.findViewById(R.id.edit_dialog_username_cancel);
                        sureButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The network is checked again at confirm time. If it is offline the
							// press does nothing and the dialog stays open.
							boolean flag=NetConnection.isNetworkAvailable(homeActivity);//判断是否有网络
							if(flag){
								// The typed name is trimmed, so a name of only spaces counts as
								// empty and is refused with a toast.
								String nameto=filename.getText().toString().trim();
								if(nameto.equals("")||nameto==null){
									ShowDialog.showMessageInToast(homeActivity,"文件名不能为空",true);
								}else{
									// A name containing any of / ? * , : \ " < > | is refused with
									// a toast, and the dialog stays open.
									if(nameto.indexOf("/")==-1&&nameto.indexOf("?")==-1&&nameto.indexOf("*")==-1&&nameto.indexOf(",")==-1
											&&nameto.indexOf(":")==-1&&nameto.indexOf("\\")==-1&&nameto.indexOf("\"")==-1&&nameto.indexOf("<")==-1
											&&nameto.indexOf(">")==-1&&nameto.indexOf("|")==-1){
										shareFileoprea.setMime(DonwFile.mimes);
										// rename returns whether it succeeded. The keyboard is
										// hidden either way, but only on success is the dialog
										// closed and the list refreshed, so a failed rename keeps
										// the typed name for another try.
										boolean flags=shareFileoprea.rename(token, uid, nameto, DonwFile.fileId,homeActivity);
										InputMethodManager imm = (InputMethodManager)homeActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
										if(flags){
											dlg.cancel();
											
											
											homeActivityto.refresh();
										}
									}else{
										ShowDialog.showMessageInToast(homeActivity,"文件名不能为特殊字符",true);	
									}
								}
							}
						}
                        });
               
                        cancelButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							 // The keyboard is hidden before cancelling, or it could stay up after
							 // the dialog is gone.
							 InputMethodManager imm =(InputMethodManager)homeActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
	                         imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							dlg.cancel();
						}
                        });
				    }else{
				    	ShowDialog.showMessageInToast(homeActivity,"网络异常",true);	
				    }
				}catch(Exception e){
					e.printStackTrace();
					Message msg=new Message();
					msg.what=4;
					updateDate.sendMessage(msg);
				}
			}
		});
		//删除
		delete=(ImageView)popunwindwow.findViewById(R.id.home_dele);
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					boolean netflag=NetConnection.isNetworkAvailable(homeActivity);//判断是否有网络
					if(netflag){
						// Unlike rename, this closes the menu only when online, so an offline
						// press leaves the menu showing beside the toast.
						mPopupWindow.dismiss();
						final Dialog  dlgs=new Dialog(homeActivity,R.style.edit_AlertDialog_style);
						dlgs.setContentView(R.layout.exit_nds);
						TextView askTextView=(TextView)dlgs.findViewById(R.id.edit_dialog_input);
						askTextView.setText("是否要删除选中的内容？");
						dlgs.show();
		                sureButton=(Button)dlgs.findViewById(R.id.edit_dialog_username_ok);
                        cancelButton=(Button)dlgs.findViewById(R.id.edit_dialog_username_cancel);
                        sureButton.setOnClickListener(new OnClickListener() {     
						@Override
						public void onClick(View v) {
							dlgs.cancel();
							// orders and DonwFile are read when confirm is pressed. The row is
							// relabelled with the deleting text and redrawn before the server
							// call, and its old label is kept in modify.
							modify=listlib.get(orders).getF_modify();
							listlib.get(orders).setF_modify("正在删除...");
							homeListAdapter.pkInfos=listlib;
					    	homeListAdapter.notifyDataSetChanged();	
							
					    	// rm takes an array of ids, so a single delete wraps its one id. rm's
					    	// result is not checked here, and refresh rebuilds the list either
					    	// way.
					    	String[] target=new String[1];
						    target[0]=DonwFile.fileId;
							shareFileoprea.rm(token, uid, target, DonwFile.name,homeActivity);
							homeActivityto.refresh();
						}
                        });
               
                        cancelButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dlgs.cancel();
						}
                        });
				    }else{
				    	ShowDialog.showMessageInToast(homeActivity,"网络异常",true);	
				    }
				}catch(Exception e){
					e.printStackTrace();
					Message msg=new Message();
					msg.what=4;
					updateDate.sendMessage(msg);
				}
			}
		});
		// Shown last, after every listener is bound, at a position chosen from the row's place on
		// screen.
		showEditMenu(popunwindwow,mPopupWindow,view);
	}
	/**
	 * Menu for the main list. For files it builds two popups. The first holds share, download and
	 * more. The second (popunwindwows) holds move, delete and rename and only appears through
	 * "more". Folders get one popup with move, rename and delete. A size that is not a number shows
	 * the server error (what=4) instead of a menu, and one above Integer.MAX_VALUE is capped.
	 */
	public void showPopupWindow(int order,View view){
		try{
		this.orders=order;
		// Kept so the "more" button can anchor the second popup on the same row.
		this.views=view;
		DonwFile.mimes=listlib.get(order).getF_mime();
		DonwFile.fileId=listlib.get(order).getF_id();
		this.currents=listlib.get(order).getF_pid();
		DonwFile.name=listlib.get(order).getF_name();
		// This statement can throw NumberFormatException. The outer catch then sends what=4, and
		// no menu is built.
		DonwFile.size=StringUtil.cappedSize(listlib.get(order).getF_size());
		DonwFile.ownerName=listlib.get(order).getF_owner_name();
		// Only rows whose mime SystemInfo.getLevel maps to 2 set fthumb. The medium thumbnail name
		// is preferred and compressaddr is the fallback. For other rows fthumb is cleared.
		if(SystemInfo.getLevel(listlib.get(order).getF_mime())==2){
			String picname=null;
		if(listlib.get(order).getThumbnailM_name()!=null&&!"".equals(listlib.get(order).getThumbnailM_name())){
			picname=listlib.get(order).getThumbnailM_name();
			}else{
				picname=listlib.get(order).getCompressaddr();
			}
			DonwFile.fthumb=picname;
		}else{
			DonwFile.fthumb="";
		}
		isfile=1;
		if (!DonwFile.mimes.equals("directory")) { 
			isfile=1;
		}else{
		
			isfile=0;
		}
		EditorMenu editorm=new EditorMenu(homeActivity,homeActivityto,state);
		View popunwindwow;
		if(isfile==1){
			// Files get the layout with share, download and more, and folders get the one with
			// move, rename and delete.
			popunwindwow=editorm.getpopunwindwows();
		}else{
			popunwindwow=editorm.getpopunwindwow();
		}
		final PopupWindow mPopupWindow=editorm.getmPopupWindow(popunwindwow);
		// The second popup is built on every call, folders included, but only the file branch's
		// "more" button shows it.
		popunwindwows=editorm.getpopunwindwow();
		mPopupWindows=editorm.getmPopupWindow(popunwindwows);
		if(isfile==1){
			
			share=(ImageView)popunwindwow.findViewById(R.id.home_shar);
			share.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sharing needs a bound mailbox. bindinfo returns JSON whose "username" must
					// be non-empty, or a toast asks the user to bind a mailbox first.
					boolean isblMail=true;
		            JaltaDor sdk=new JaltaDor();
					try {
						String res = sdk.bindinfo(uid, token);
						@SuppressWarnings("rawtypes")
						Map resultMap = JsonUtil.getMap(res);
						String username=resultMap.get("username").toString();
						if("".equals(username)){
							isblMail=false;
						}else{
							isblMail=true;
						}
					} catch (Exception e1) {
						
						ShowDialog.showMessageInToast(homeActivity,"网络异常",true);
						return;
					}
					if(isblMail){
					    // The share dialog gets the values copied when this menu opened, including
					    // fthumb, which is empty for rows whose mime is not level 2.
					    HandlerUtil.picShare=false;
					    new ShareListDialog(homeActivity,homeActivityto,DonwFile.fileId,uid,token,DonwFile.name,DonwFile.size,DonwFile.fthumb);
					    mPopupWindow.dismiss();
					}else{
						ShowDialog.showMessageInToast(homeActivity,  "请先绑定邮箱再分享",true);
						mPopupWindow.dismiss();
					}
				}
			});
		
		
			download=(ImageView)popunwindwow.findViewById(R.id.home_down);
			download.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
						File path = Environment.getExternalStorageDirectory();   
						StatFs sf = new StatFs(path.getPath());   
						long blockSize = sf.getBlockSize();   
						long availableBlocks = sf.getAvailableBlocks();  
						long sdsize=blockSize * availableBlocks;
						if(DonwFile.size>=sdsize){
							Message msg=new Message();
							msg.what=7;
							updateDate.sendMessage(msg);	
						}else{
							try{
								mPopupWindow.dismiss();
	                            // Unlike the shared list, this intent carries no
	                            // FLAG_ACTIVITY_CLEAR_TOP.
	                            Intent bintent=new Intent(homeActivity,DirectoryListViewActivity.class);
	                            homeActivityto.startActivity(bintent);

							}catch(Exception e){
								e.printStackTrace();
								Message msg=new Message();
								msg.what=4;
								updateDate.sendMessage(msg);
							}
						}
					}else{
						Message msg=new Message();
						msg.what=6;
						updateDate.sendMessage(msg);
					}
					
				}
			});
			
			
			more=(ImageView)popunwindwow.findViewById(R.id.home_more);
			more.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				// Each press rebinds the second popup's three listeners, shows it at the saved row
				// and then closes the first popup.
				try{
					//弹出菜单
					movefileto=(ImageView)popunwindwows.findViewById(R.id.home_move);
					movefileto.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mPopupWindows.dismiss();
							boolean netflagt=NetConnection.isNetworkAvailable(homeActivity);//判断是否有网络
							if(!netflagt){
								ShowDialog.showMessageInToast(homeActivity,"网络异常",true);	
							}else{
								// Unlike the other move paths, this one neither checks ownership
								// nor passes state. It starts FileMoveActivity for a result with
								// request code 10, delivered to HomeTopActivity.
								SharedPreferences preferences=homeActivity.getSharedPreferences("ndsuserInfo", homeActivity.MODE_PRIVATE);
								SharedPreferences.Editor editor=preferences.edit();
								editor.putString("current", currents);
								editor.putString("fileId", DonwFile.fileId+",");
								editor.putString("mimes", DonwFile.mimes);
								editor.commit();	
								Intent intent=new Intent(homeActivity,FileMoveActivity.class);
								homeActivityto.startActivityForResult(intent, 10);
							}
						}
					});
				
					deleteto=(ImageView)popunwindwows.findViewById(R.id.home_dele);
					deleteto.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							try{
								boolean netflag=NetConnection.isNetworkAvailable(homeActivity);//判断是否有网络
							    if(netflag){
							    	// Like the other delete paths, the menu closes only when
							    	// online.
							    	mPopupWindows.dismiss();
							    						    		
							        final Dialog  dlgs=new Dialog(homeActivity,R.style.edit_AlertDialog_style);
									dlgs.setContentView(R.layout.exit_nds);
									TextView askTextView=(TextView)dlgs.findViewById(R.id.edit_dialog_input);
									askTextView.setText("是否要删除选中的内容？");
									dlgs.show();
					                sureButton=(Button)dlgs.findViewById(R.id.edit_dialog_username_ok);
			                        cancelButton=(Button)dlgs.findViewById(R.id.edit_dialog_username_cancel);
			                        sureButton.setOnClickListener(new OnClickListener() {     
									@Override
									public void onClick(View v) {
										dlgs.cancel();
										// Same relabel-then-delete sequence as the shared list,
										// but through fileoprea, the main list's operations
										// object.
										modify=listlib.get(orders).getF_modify();
										listlib.get(orders).setF_modify("正在删除...");
										homeListAdapter.pkInfos=listlib;
								    	homeListAdapter.notifyDataSetChanged();	
							
									    String[] target=new String[1];
									    target[0]=DonwFile.fileId;
										fileoprea.rm(token, uid, target, DonwFile.name,homeActivity);
									    homeActivityto.refresh();
									}
			                        });
			               
			                        cancelButton.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										dlgs.cancel();
									}
			                        });
							    }else{
							    	ShowDialog.showMessageInToast(homeActivity,"网络异常",true);	
							    }
							}catch(Exception e){
								e.printStackTrace();
								Message msg=new Message();
								msg.what=4;
								updateDate.sendMessage(msg);
							}
						}
					});

					renameto=(ImageView)popunwindwows.findViewById(R.id.home_rename);
					renameto.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try{
								mPopupWindows.dismiss();
								boolean netflag=NetConnection.isNetworkAvailable(homeActivity);//判断是否有网络
								if(netflag){
									final Dialog dlg = new Dialog(homeActivity, R.style.edit_AlertDialog_style);
									dlg.setContentView(R.layout.makedir);
									TextView title=(TextView)dlg.findViewById(R.id.dialog_title);
									title.setText("请输入新的文件名");
									Window window = dlg.getWindow(); 
								    WindowManager.LayoutParams lp = window.getAttributes(); 
								    lp.alpha = 1.0f; 
								    lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE; 
								    lp.dimAmount=0.5f; 
								    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
								    window.setWindowAnimations(R.style.edit_AlertDialog_style);  //添加动画          
									dlg.show();
									filename=(EditText)dlg.findViewById(R.id.edit_dialog_input);
									filename.setText(DonwFile.name);
									filename.setSingleLine();
									if(isfile==1){
									    if(DonwFile.name.lastIndexOf(".")==-1){
										    filename.selectAll();
										}else{
											filename.setSelection(0,DonwFile.name.lastIndexOf("."));
										}
									}else{
										filename.selectAll();
									}
					                sureButton=(Button)dlg.findViewById(R.id.edit_dialog_username_ok);
			                        cancelButton=(Button)dlg.findViewById(R.id.edit_dialog_username_cancel);
			                        sureButton.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										boolean flag=NetConnection.isNetworkAvailable(homeActivity);//判断是否有网络
										if(flag){
											String nameto=filename.getText().toString().trim();
											if(nameto.equals("")||nameto==null){
												ShowDialog.showMessageInToast(homeActivity,"文件名不能为空",true);
											}else{
												if(nameto.indexOf("/")==-1&&nameto.indexOf("?")==-1&&nameto.indexOf("*")==-1&&nameto.indexOf(",")==-1
														&&nameto.indexOf(":")==-1&&nameto.indexOf("\\")==-1&&nameto.indexOf("\"")==-1&&nameto.indexOf("<")==-1
														&&nameto.indexOf(">")==-1&&nameto.indexOf("|")==-1){
													// The main list renames through fileoprea, and the
													// shared list uses shareFileoprea.
													fileoprea.setMime(DonwFile.mimes);
													boolean flags=fileoprea.rename(token, uid, nameto, DonwFile.fileId,homeActivity);
													InputMethodManager imm = (InputMethodManager)homeActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
											        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
													if(flags){
														dlg.cancel();
														homeActivityto.refresh();
													}
												}else{
													ShowDialog.showMessageInToast(homeActivity,"文件名不能为特殊字符",true);	
												}
											}
										}
									}
			                        });
			               
			                        cancelButton.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										 InputMethodManager imm =(InputMethodManager)homeActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				                         imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
										dlg.cancel();
									}
			                        });
								}else{
									ShowDialog.showMessageInToast(homeActivity,"网络异常",true);	
								}
							}catch(Exception e){
								e.printStackTrace();
								Message msg=new Message();
								msg.what=4;
								updateDate.sendMessage(msg);
							}
						}
					});
					// The second popup is shown before the first is dismissed, both anchored at
					// the saved row.
					showEditMenu(popunwindwows,mPopupWindows,views);
					mPopupWindow.dismiss();
					}catch(Exception e){
						// A failure while binding or showing the second popup sends what=4
						// instead.
						e.printStackTrace();
						Message msg=new Message();
						msg.what=4;
						updateDate.sendMessage(msg);
					}
					
				}
			});

			
		}else{
			// Folder menu of the main list. Move passes state and starts FileMoveActivity for no
			// result, without an ownership check.
			movefile=(ImageView)popunwindwow.findViewById(R.id.home_move);
			movefile.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopupWindow.dismiss();
					boolean netflagt=NetConnection.isNetworkAvailable(homeActivity);//判断是否有网络
					if(!netflagt){
						ShowDialog.showMessageInToast(homeActivity,"网络异常",true);	
					}else{
						SharedPreferences preferences=homeActivity.getSharedPreferences("ndsuserInfo", homeActivity.MODE_PRIVATE);
						SharedPreferences.Editor editor=preferences.edit();
						editor.putString("current", currents);
						editor.putString("fileId", DonwFile.fileId+",");
						editor.putString("mimes", DonwFile.mimes);
						editor.commit();	
						Intent intent=new Intent(homeActivity,FileMoveActivity.class);
						intent.putExtra("state", state);
						homeActivity.startActivity(intent);	
					}
				
				}
			});
			rename=(ImageView)popunwindwow.findViewById(R.id.home_rename);
			rename.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						mPopupWindow.dismiss();
						boolean netflag=NetConnection.isNetworkAvailable(homeActivity);//判断是否有网络
						if(netflag){
							final Dialog dlg = new Dialog(homeActivity, R.style.edit_AlertDialog_style);
							dlg.setContentView(R.layout.makedir);
							TextView title=(TextView)dlg.findViewById(R.id.dialog_title);
							title.setText("请输入新的文件名");
							Window window = dlg.getWindow(); 
						    WindowManager.LayoutParams lp = window.getAttributes(); 
						    lp.alpha = 1.0f; 
						    lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE; 
						    lp.dimAmount=0.5f; 
						    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
						    window.setWindowAnimations(R.style.edit_AlertDialog_style);  //添加动画          
							dlg.show();
							filename=(EditText)dlg.findViewById(R.id.edit_dialog_input);
							filename.setText(DonwFile.name);
							filename.setSingleLine();
							// isfile is always 0 in this branch, so the whole folder name ends up
							// selected.
							if(isfile==1){
							    if(DonwFile.name.lastIndexOf(".")==-1){
								    filename.selectAll();
								}else{
									filename.setSelection(0,DonwFile.name.lastIndexOf("."));
								}
							}else{
								filename.selectAll();
							}
			                sureButton=(Button)dlg.findViewById(R.id.edit_dialog_username_ok);
	                        cancelButton=(Button)dlg.findViewById(R.id.edit_dialog_username_cancel);
	                        sureButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								boolean flag=NetConnection.isNetworkAvailable(homeActivity);//判断是否有网络
								if(flag){
									String nameto=filename.getText().toString().trim();
									if(nameto.equals("")||nameto==null){
										ShowDialog.showMessageInToast(homeActivity,"文件名不能为空",true);
									}else{
										if(nameto.indexOf("/")==-1&&nameto.indexOf("?")==-1&&nameto.indexOf("*")==-1&&nameto.indexOf(",")==-1
												&&nameto.indexOf(":")==-1&&nameto.indexOf("\\")==-1&&nameto.indexOf("\"")==-1&&nameto.indexOf("<")==-1
												&&nameto.indexOf(">")==-1&&nameto.indexOf("|")==-1){
											// Folders are renamed through fileoprea with their
											// mime set first, the same as files.
											fileoprea.setMime(DonwFile.mimes);
											boolean flags=fileoprea.rename(token, uid, nameto, DonwFile.fileId,homeActivity);
											InputMethodManager imm = (InputMethodManager)homeActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
									        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
											if(flags){
												dlg.cancel();
												homeActivityto.refresh();
											}
										}else{
											ShowDialog.showMessageInToast(homeActivity,"文件名不能为特殊字符",true);	
										}
									}
								}
							}
	                        });
	               
	                        cancelButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								 InputMethodManager imm =(InputMethodManager)homeActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		                         imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
								dlg.cancel();
							}
	                        });
						}else{
							ShowDialog.showMessageInToast(homeActivity,"网络异常",true);	
						}
					}catch(Exception e){
						e.printStackTrace();
						Message msg=new Message();
						msg.what=4;
						updateDate.sendMessage(msg);
					}
				}
			});
			
			delete=(ImageView)popunwindwow.findViewById(R.id.home_dele);
			delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						boolean netflag=NetConnection.isNetworkAvailable(homeActivity);//判断是否有网络
						if(netflag){
							// The menu closes only when online, and the confirm dialog then asks
							// whether to delete the selection.
							mPopupWindow.dismiss();
							final Dialog  dlgs=new Dialog(homeActivity,R.style.edit_AlertDialog_style);
							dlgs.setContentView(R.layout.exit_nds);
							TextView askTextView=(TextView)dlgs.findViewById(R.id.edit_dialog_input);
							askTextView.setText("是否要删除选中的内容？");
							dlgs.show();
			                sureButton=(Button)dlgs.findViewById(R.id.edit_dialog_username_ok);
	                        cancelButton=(Button)dlgs.findViewById(R.id.edit_dialog_username_cancel);
	                        sureButton.setOnClickListener(new OnClickListener() {     
							@Override
							public void onClick(View v) {
								// Same relabel-then-delete sequence as the file path, with the
								// label restored only by handler cases 8 and 9.
								dlgs.cancel();
								modify=listlib.get(orders).getF_modify();
								listlib.get(orders).setF_modify("正在删除...");
								homeListAdapter.pkInfos=listlib;
						    	homeListAdapter.notifyDataSetChanged();	
							
								String[] target=new String[1];
								target[0]=DonwFile.fileId;
								fileoprea.rm(token, uid, target, DonwFile.name,homeActivity);
							    homeActivityto.refresh();
							}
	                        });
	               
	                        cancelButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dlgs.cancel();
							}
	                        });
					    }else{
					    	ShowDialog.showMessageInToast(homeActivity,"网络异常",true);	
					    }
					}catch(Exception e){
						e.printStackTrace();
						Message msg=new Message();
						msg.what=4;
						updateDate.sendMessage(msg);
					}
				}
			});
		}
		showEditMenu(popunwindwow,mPopupWindow,view);
	  }catch(NumberFormatException e){
	        e.printStackTrace();
			Message msgs=new Message();
			msgs.what=4;
			updateDate.sendMessage(msgs);
		}
	}
	
	/**
	 * Created without a Looper argument, so it is bound to the looper of the thread that builds
	 * this object, and messages are handled there.
	 */
	Handler updateDate=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// What codes: 1 shows and 2 hides the progress dialog, 4 is the server error, 6 is no
			// SD card, 7 is not enough SD space, and 8 and 9 delete the current item.
			switch(msg.what){
			case 1:
				AllProgressbar.showRoundProcessDialog(homeActivity, R.layout.proressbar);
				break;
			case 2:
				AllProgressbar.cutRoundProcessDialog();
				break;
			case 4:
				ShowDialog.showMessageInToast(homeActivity, "服务器连接异常", true);
				break;
			case 6:
				ShowDialog.showMessageInToast(homeActivity, "请插入SD卡", true);
				break;
			case 7:
				ShowDialog.showMessageInToast(homeActivity, "SD卡空间不足", true);
				break;
			case 8:
				// Deletes DonwFile's item through fileoprea. On success row orders is removed from
				// the list; on failure the label saved in modify is restored. Either way the
				// adapter is redrawn.
				String[] target=new String[1];
				target[0]=DonwFile.fileId;
				boolean flag=fileoprea.rm(token, uid, target, DonwFile.name,homeActivity);
				if(flag){
				   listlib.remove(orders);
			       homeListAdapter.pkInfos=listlib;
				   homeListAdapter.notifyDataSetChanged();	
				   
				}else{
					listlib.get(orders).setF_modify(modify);
					homeListAdapter.pkInfos=listlib;
					homeListAdapter.notifyDataSetChanged();
				}
				break;
				
			case 9:
				// Same as case 8 but through shareFileoprea, the shared list's operations object.
				String[] shareTarget=new String[1];
				shareTarget[0]=DonwFile.fileId;
				boolean flags=shareFileoprea.rm(token, uid, shareTarget, DonwFile.name,homeActivity);
				if(flags){
				   listlib.remove(orders);
			       homeListAdapter.pkInfos=listlib;
				   homeListAdapter.notifyDataSetChanged();	
				   
				}else{
					listlib.get(orders).setF_modify(modify);
					homeListAdapter.pkInfos=listlib;
					homeListAdapter.notifyDataSetChanged();
				}
				break;
			
				
		}
	}
};
	
	/**
	 * Variant taking a FileListAdapter. The display height comes from the WindowManager system
	 * service.
	 */
	public ShowPopMenu(List<FileBean> liblist,FileListAdapter fileListAdapter,Context homeActivity,int state,ListView lv){
		this.listlib=liblist;
		this.fileListAdapter=fileListAdapter;
		this.height=((WindowManager)homeActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
		this.homeActivity=homeActivity;
		this.homeActivityto=homeActivityto;
		this.state=state;
		this.lv=lv;
		preferences=homeActivity.getSharedPreferences("ndsuserInfo",Context.MODE_PRIVATE);
		// Login values are read once here, so a later change in preferences is not seen by this
		// instance.
		uid=preferences.getString("userId", "");
		homeSpace=preferences.getString("homeSpace", "");
		space=preferences.getString("space", "");
		token=preferences.getString("usr_token", "");
		// Each instance owns its own FileOprea and ShareFileOprea, and shareFileoprea is also
		// given state.
		fileoprea=new FileOprea(homeActivity);
		shareFileoprea=new ShareFileOprea(homeActivity,state);
	}
	
	/**
	 * Variant for the home list. It keeps the HomeListAdapter that delete and showEditMenu use,
	 * and reads height from the activity's window manager.
	 */
	public ShowPopMenu(List<FileBean> liblist,HomeListAdapter homeListAdapter,HomeTopActivity homeActivityto,Context homeActivity,int state,ListView lv){
		this.listlib=liblist;
		this.homeListAdapter=homeListAdapter;
		this.height=homeActivityto.getWindow().getWindowManager().getDefaultDisplay().getHeight();
		this.homeActivity=homeActivity;
		this.homeActivityto=homeActivityto;
		this.state=state;
		this.lv=lv;
		preferences=homeActivityto.getSharedPreferences("ndsuserInfo",homeActivityto.MODE_PRIVATE);
		uid=preferences.getString("userId", "");
		homeSpace=preferences.getString("homeSpace", "");
		space=preferences.getString("space", "");
		token=preferences.getString("usr_token", "");
		fileoprea=new FileOprea(homeActivity);
		shareFileoprea=new ShareFileOprea(homeActivity,state);
	}

	/**
	 * Picks the popup's vertical position and background. A row low on the screen gets the popup
	 * above it, and any other row gets it below.
	 */
	private void showEditMenu(View popunwindwow,PopupWindow popupWindow,View view){
		// A fresh row 0 is measured with both MeasureSpecs 0, which is UNSPECIFIED, to get one
		// row's natural height. This needs a non-empty list, which holds once a row has been
		// tapped.
		View listItem=homeListAdapter.getView(0, null, lv);
		listItem.measure(0, 0);
		int listheight=listItem.getMeasuredHeight();
		int[] location = new int[2];
		// Screen coordinates of the tapped view. Only x and y feed the placement.
		view.getLocationOnScreen(location);
		int i=location[0];
		int y=location[1];
		
		// With an 800-pixel display the threshold is (800-50)*3/4 = 562. A row at y 600 with
		// 120-pixel rows opens above, at 600-120 = 480.
		if((height-50)*3/4<y){//高度大于屏幕高度的3/4
			// Entries 8 and 9 of MyApp.bgArrayList are the backgrounds for the above and below
			// placements.
			popunwindwow.setBackgroundDrawable((Drawable) MyApp.bgArrayList.get(8));
			popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0], location[1]-listheight);
		}else{
			popunwindwow.setBackgroundDrawable((Drawable) MyApp.bgArrayList.get(9));
			// Below the row the offset is five sixths of its height. A row at y 300 with 120-pixel
			// rows opens at 300+100 = 400.
			popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0], location[1]+(int)(listheight*5/6.0));
		}
		
	}
	
	
}
