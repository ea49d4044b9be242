/*
 * Runs a keyword search over family-space files and lets the user open or act on each hit. The
 * search button, later resumes and successful renames or deletes start DownloadStatesTask. Its
 * background step calls getDa against JaltaDor.search, stores the hits and hands them through
 * refreshStates to listviewload, which binds ListViewAdapter. Tapping a row's selector calls
 * showPopupWindow, which copies that row into shared fields and DonwFile statics; the share,
 * download, move, rename and delete handlers read those fields when clicked, so they act on
 * whichever row last set them. Tapping a row opens a folder in FamilyActivity, a level-2 file
 * through Picview and ImagePagerActivity, or another file from a local cache or through
 * OpenFileAsync. Many failures surface as message codes posted to updateDate.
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
import com.solvolia.activity.familyspace.FamilyActivity;
import com.solvolia.activity.familyspace.FilecopyActivity;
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

/**
 * Inherits from AbstractAsyncActivity the ActivityAsync side that Picview, DownloadStatesTask and
 * seachopen are built with, and the setUserid and setPid calls used below.
 */
public class FamilySearchActivity extends AbstractAsyncActivity
{
	private static final int NOTIFY_ID = 0;
	/**
	 * Static, so every instance shares it; getView overwrites it with the icon of the row it last
	 * drew.
	 */
	public static Drawable selimage = null;
	GetMethod getMethod = new GetMethod();
	private EditText search;
	TextView autoShare;
	final static int rn = 0;
	final static int rm = 1;
	GestureDetector detector;
	/**
	 * Base for thumbnail requests; getView appends a row's compressaddr to it.
	 */
	static final String url = Constant.NDS_PICURL;
	/**
	 * Filled from the "ndsuserInfo" preferences in onCreate, except nickname, which the profile
	 * thread sets later and which may still be null while rows are drawn.
	 */
	private String username, uid, token, space, homeSpace,nickname;
	private String prentfid = "";
	/**
	 * Parent id of the row last chosen in showPopupWindow; the move handlers write it to
	 * preferences as "current".
	 */
	private String current = "-1"; // 父目录id
	/**
	 * Passed as the parent id of every search in DownloadStatesTask, and this class never changes
	 * it.
	 */
	private String currentid = "1";
	/**
	 * Set from the folder picker's result; onActivityResult appends the file name with no
	 * separator, so "/sdcard/" plus "a.txt" gives "/sdcard/a.txt".
	 */
	private String dirpath;// 下载定义路径
	private String fileId;
	private String mimes;
	private String name;
	/**
	 * Index of the tapped file among the level-2 results, found by Picview and handed to
	 * HandlerUtil.position.
	 */
	private int position = 0;
	MyApp myApp; // 声明全局变量

	// 数据的加载
	private List<FileBean> listlib = new ArrayList<FileBean>();

	/**
	 * Level-2 subset of the current results, rebuilt by each Picview run and given to
	 * myApp.setPicList.
	 */
	List<FileBean> fileList = new ArrayList<FileBean>();

	protected Handler mHandler = new Handler();
	String fname;
	private String pnames;
	ListView lv;
	private ImageView button;
	private RelativeLayout relativeLayout;
	// 共享参数定义
	SharedPreferences preferences;
	int noid = 0;
	private String search_con;// 获取搜索框内容
	/**
	 * Selected file's size as an int; used for the free-space check and passed to the download
	 * service and the share dialog.
	 */
	int size;
	private int percent = 0;
	Button sureButton, cancelButton;
	/**
	 * Both start true and are read only in onActivityResult, where cancelled gates whether a
	 * download is started.
	 */
	private boolean cancelled = true, isDubged = true;
	/**
	 * Binding to the download service stores its DownloadBinder in binder once it connects; a
	 * disconnect leaves binder as it was.
	 */
	private ServiceConnection conn = new ServiceConnection()
	{
		// 服务中的两个方法
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{

			// 获取服务对象中的返回方法
			binder = (FileDownloadService.DownloadBinder) service;
		}
		@Override
		public void onServiceDisconnected(ComponentName name)
		{

		}
	};
	private ImageView reback; // 返回按钮
	/**
	 * Null until the service connection delivers it.
	 */
	private FileDownloadService.DownloadBinder binder;
	/**
	 * One instance serves every rename and delete on this screen; setMime is called on it before
	 * each rename.
	 */
	private FileOprea fileoprea;
	private ShareFileOprea shareFileoprea;
	ImageView rename, delete, movefile, download, share, more, partake, upload, home, movefileto, deleteto, renameto;
	/**
	 * The list dialog that OnClick cancels before it acts on a choice.
	 */
	Dialog moredlg;
	private NotificationManager manager;
	private Notification notifi;
	/**
	 * Counts resumes so onResume can skip the first one.
	 */
	private int i = 0;
	/**
	 * 1 makes DownloadStatesTask swap the list for the loading layout while it runs; 0, set by
	 * onResume, refreshes without it. Only the search button sets it back to 1, so reruns after a
	 * resume stay silent until the next search.
	 */
	private int load = 1; // load模式标志
	ImageView mg_button;
	ListView menulv;
	EditText filename;
	protected int titleIndex;
	String[] target;
	Context contexts;
	/**
	 * Taken from the launching intent (0 when absent) and forwarded to ShareFileOprea,
	 * FilecopyActivity and ImagePagerActivity.
	 */
	private int state;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_search);
		// Registers this screen in both the SysApplication and the MyApp activity lists.
		SysApplication.getInstance().addActivity(this);
		MyApp.getInstance().addActivity(this);
		contexts = this; // 上下文定义

		myApp = (MyApp) getApplicationContext();
		state = getIntent().getIntExtra("state", 0);
		fileoprea = new FileOprea(contexts);
		shareFileoprea = new ShareFileOprea(contexts, state);
		// Mode 0 is private; missing keys read as "" rather than null.
		SharedPreferences preferences = getSharedPreferences("ndsuserInfo", 0);
		// Screen height in pixels, read once; showEditMenu compares a row's on-screen y with three
		// quarters of it.
		height=this.getWindow().getWindowManager().getDefaultDisplay().getHeight();
		uid = preferences.getString("userId", "");
		username = preferences.getString("name", "");
		space = preferences.getString("space", "");
		homeSpace = preferences.getString("homeSpace", "");
		space = preferences.getString("space", "");
		token = preferences.getString("usr_token", "");
		setUserid(uid);
		prentfid = getIntent().getStringExtra("prentfid");
		search = (EditText) findViewById(R.id.search_txt);
		lv = (ListView) findViewById(R.id.lv_searchfile);
		relativeLayout = (RelativeLayout) findViewById(R.id.loading);
		// Hidden until a search starts.
		relativeLayout.setVisibility(View.INVISIBLE); // 刷新数据时不显示异步加载布局
		// Fetches the profile on a worker thread; its only effect is to set nickname, which
		// getView compares with owner nicknames. Until it returns, only username can match.
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				JaltaDor jaltaDor = new JaltaDor();
				String content = jaltaDor.getProfile(token, uid);
				// "".equals(null) is false, so a null reply still reaches the null check and is
				// skipped.
				if (!"".equals(content) && content != null)
				{
					Map resultMap = new HashMap();
					resultMap = JsonUtil.getMap(content);

					// A reply that does not parse, or one without a nickname (a refused token
					// gives code and info), leaves nickname unset.
					if (resultMap != null && resultMap.size() > 1 && resultMap.get("nickname") != null)
					{
						nickname=resultMap.get("nickname").toString();
					}
				}
			}
		}).start();
		
		
		

		// 返回
		reback = (ImageView) findViewById(R.id.reback);
		reback.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		// 搜索功能
		button = (ImageView) findViewById(R.id.search_imagebutton);
		// Checks the network, then trims the query and refuses an empty one before searching.
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// 进行网络判断
				boolean flag = NetConnection.isNetworkAvailable(FamilySearchActivity.this);
				if (!flag)
				{
					ShowDialog.showMessageInToast(contexts, "网络异常", true);
				} else
				{
					// A search from the button always shows the loading layout, unlike the refresh
					// run from onResume.
					load = 1;
					// Kept in a field because DownloadStatesTask reads it later on its own thread,
					// and onResume reruns it.
					search_con = search.getText().toString().trim(); // 获取搜索内容
					if (search_con == null || search_con.equals(""))
					{
						ShowDialog.showMessageInToast(contexts, "搜索内容为空", true);
					} else
					{
						new DownloadStatesTask(FamilySearchActivity.this).execute();
					}
				}
			}
		});
	}


	/**
	 * 按关键字在指定目录下搜索文件
	 * 
	 * @param f_queryparam 搜索内容
	 * @param f_pid 父节点id
	 * @return 搜索到的文件列表
	 */
	private List<FileBean> getDa(String f_queryparam, String f_pid)
	{
		List<FileBean> fileList = new ArrayList<FileBean>();

		try
		{

			JaltaDor jaltaDor = new JaltaDor();
			// Runs on the task's background thread; the reply is JSON that Gson maps to
			// FileListBean.
			String content = jaltaDor.search(token, uid, f_pid, f_queryparam, "-1", "-1", homeSpace);
			if (!"".equals(content) && content != null)
			{
				Gson gson = new Gson();
				FileListBean filebean = null;
				try
				{
					// A reply Gson cannot map is replaced by a fresh FileListBean rather than
					// ending the search, so the method still returns that bean's getFiles().
					filebean = gson.fromJson(content, FileListBean.class);
				} catch (Exception e)
				{
					filebean = new FileListBean();
					e.printStackTrace();
				}
				if (filebean != null)
				{
					fileList = filebean.getFiles();
				} else
				{
					fileList = new ArrayList<FileBean>();
				}
				// listlib, which every row index from the adapter, popups and click handler is
				// looked up in, is replaced here on the background thread before refresh rebinds
				// the list on the main thread.
				listlib = fileList;
			} else
			{
				// An empty or null reply posts message 4 and returns an empty list, which makes
				// refreshStates clear the search box and listviewload show the empty background.
				Message msg = new Message();
				msg.what = 4;
				updateDate.sendMessage(msg);
				return new ArrayList<FileBean>();
			}
		} catch (Exception e)
		{
			// Any other failure also posts message 4 and returns fileList as it stood, an empty
			// list unless getFiles had already been assigned.
			e.printStackTrace();
			Message msg = new Message();
			msg.what = 4;
			updateDate.sendMessage(msg);
		}
		return fileList;
	}

	/**
	 * Row index and tapped view last given to showPopupWindow; the more handler reuses views to
	 * place the second menu.
	 */
	int orders = 0;
	View views = null;

	/**
	 * *
	 * 
	 * @param order
	 *            当前操作条目
	 */
	public void showPopupWindow(int order, View view)
	{
		// Copies the chosen row into fields and into the static DonwFile fields, where the share
		// and download steps read it. Only NumberFormatException is caught. For example, an f_size
		// of "3.5" is not a whole number, so Long.parseLong throws and message 4 is shown. One
		// above the int range is capped at Integer.MAX_VALUE.
		try
		{
			orders = order;
			views = view;
			mimes = listlib.get(order).getF_mime();
			fileId = listlib.get(order).getF_id();
			current = listlib.get(order).getF_pid();
			name = listlib.get(order).getF_name();
			size = StringUtil.cappedSize(listlib.get(order).getF_size());
			DonwFile.mimes = mimes;
			DonwFile.fileId = fileId;
			DonwFile.name = name;
			DonwFile.size = size;
			DonwFile.ownerName=listlib.get(order).getF_owner_name();
			String picname = "";
			if (listlib.get(order).getThumbnailM_name() != null && !"".equals(listlib.get(order).getThumbnailM_name()))
			{
				picname = listlib.get(order).getThumbnailM_name();
			} else
			{
				picname = listlib.get(order).getCompressaddr();
			}
			DonwFile.fthumb = picname;
			isfile = 1;

			// Only the mime "directory" counts as a folder; isfile also decides how the rename
			// dialogs preselect the name.
			if (!mimes.equals("directory"))
			{
				isfile = 1;
			} else
			{
				isfile = 0;
			}

			// The file layout supplies the share, download and more buttons looked up below; the
			// folder layout supplies move, rename and delete.
			EditorMenu editorm = new EditorMenu(FamilySearchActivity.this, this);
			View popunwindwow = null;
			if (isfile == 1)
			{
				popunwindwow = editorm.getpopunwindwows();
			} else
			{
				popunwindwow = editorm.getfamilywindwow();
			}
			final PopupWindow mPopupWindow = editorm.getmPopupWindow(popunwindwow);
			// The folder layout is built again as a second menu, so the more button gives files
			// the same move, rename and delete buttons that folders get.
			popunwindwows = editorm.getfamilywindwow();
			mPopupWindows = editorm.getmPopupWindow(popunwindwows);
			if (isfile == 1)
			{
				// 左起第2个按钮分享
				share = (ImageView) popunwindwow.findViewById(R.id.home_shar);
				
					share.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{

						// Sharing needs a bound account: an empty "username" in the bind reply
						// means none. A reply without that key throws on toString and, like a
						// network failure, shows the network toast and returns with the popup
						// still open.
						JaltaDor sdk = new JaltaDor();
						boolean isblMail = true;
						String res;
						try
						{
							res = sdk.bindinfo(uid, token);
							Map resultMap = JsonUtil.getMap(res);
							String username = resultMap.get("username").toString();
							isblMail = !"".equals(username);
						} catch (Exception e)
						{
							ShowDialog.showMessageInToast(FamilySearchActivity.this, "网络异常", true);
							return;
						}

						if (isblMail)
						{
							// picShare is a shared static, cleared before the dialog is built from
							// the chosen row's id, name, size and thumbnail.
							HandlerUtil.picShare = false;
							new ShareListDialog(FamilySearchActivity.this, FamilySearchActivity.this, fileId, uid, token, name, size, DonwFile.fthumb);
						} else
						{
							ShowDialog.showMessageInToast(FamilySearchActivity.this, "请先绑定邮箱再分享", true);
						}
						mPopupWindow.dismiss();
					}
				});

				// 「下载」
				download = (ImageView) popunwindwow.findViewById(R.id.home_down);
				download.setOnClickListener(new View.OnClickListener()
				{

					public void onClick(View v)
					{
						// The download needs mounted external storage and enough free space; the
						// real start waits for the folder picker's result in onActivityResult.
						if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
						{
							File path = Environment.getExternalStorageDirectory();
							StatFs sf = new StatFs(path.getPath());
							long blockSize = sf.getBlockSize();
							long availableBlocks = sf.getAvailableBlocks();
							// Free bytes are available blocks times block size: 1000 blocks of
							// 4096 bytes give 4,096,000, so a file of that size or larger posts
							// message 7.
							long sdsize = availableBlocks * blockSize;
							if (size >= sdsize)
							{
								Message msg = new Message();
								msg.what = 7;
								updateDate.sendMessage(msg);
							} else
							{
								try
								{
									mPopupWindow.dismiss();
									Intent bintent = new Intent(FamilySearchActivity.this, DirectoryListViewActivity.class);
									// onActivityResult acts only when both the request and result
									// codes are 10.
									startActivityForResult(bintent, 10);
								} catch (Exception e)
								{
									e.printStackTrace();
									Message msg = new Message();
									msg.what = 4;
									updateDate.sendMessage(msg);
								}
							}
						} else
						{
							Message msg = new Message();
							msg.what = 6;
							updateDate.sendMessage(msg);
						}
					}
				});

				// 左起第四个按钮:更多
				more = (ImageView) popunwindwow.findViewById(R.id.home_more);
				// Wires the second menu's buttons on every press, then shows it at the row's view
				// and closes the first popup.
				more.setOnClickListener(new View.OnClickListener()
				{
					@SuppressWarnings("deprecation")
					public void onClick(View v)
					{
						try
						{
							movefileto = (ImageView) popunwindwows.findViewById(R.id.home_move);
							movefileto.setOnClickListener(new View.OnClickListener()
							{

								@Override
								public void onClick(View v)
								{
									mPopupWindows.dismiss();
									boolean netflagt = NetConnection.isNetworkAvailable(FamilySearchActivity.this);
									if (!netflagt)
									{
										ShowDialog.showMessageInToast(contexts, "网络异常", true);
									} else
									{
										// Hands the selection to FilecopyActivity through
										// preferences; commit writes synchronously, so the values
										// are stored before the activity starts.
										SharedPreferences preferences = getSharedPreferences("ndsuserInfo", 0);
										SharedPreferences.Editor editor = preferences.edit();
										editor.putString("current", current); // 选中父目录

										// A trailing comma is added, so id "42" is stored as
										// "42,".
										editor.putString("fileId", fileId + ","); // 当前页面文件夹的子文件id
										editor.putString("mimes", mimes); // 当前文件格式
										editor.commit();
										Intent intent = new Intent(FamilySearchActivity.this, FilecopyActivity.class);
										intent.putExtra("state", state);

										startActivity(intent);
									}
								}
							});

							// 删除 到菜单
							deleteto = (ImageView) popunwindwows.findViewById(R.id.home_dele);
							deleteto.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									try
									{
										boolean netflag = NetConnection.isNetworkAvailable(FamilySearchActivity.this);
										if (netflag)
										{
											mPopupWindows.dismiss();
											final Dialog dlgs = new Dialog(contexts, R.style.edit_AlertDialog_style);
											dlgs.setContentView(R.layout.exit_nds);
											TextView text = (TextView) dlgs.findViewById(R.id.edit_dialog_input);
											text.setText("是否要删除选中的内容？"); // 设置dialog的标题
											dlgs.show();
											// 确定面板
											sureButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_ok);// 确定删除
											// 取消面板
											cancelButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_cancel); // 取消删除
											sureButton.setOnClickListener(new View.OnClickListener()
											{
												@Override
												public void onClick(View v)
												{
													// The delete call takes an array of ids; here it
													// holds only the chosen one.
													String[] target =
													{ fileId };
													// On failure the confirm dialog stays open.
													if (fileoprea.rm(token, uid, target, name, contexts))
													{
														dlgs.cancel();
														// 刷新
														FamilyActivity.refresh();
														// Reruns with the current load value, so after a
														// resume this refresh also skips the loading layout.
														new DownloadStatesTask(FamilySearchActivity.this).execute();
													}
												}
											});
											cancelButton.setOnClickListener(new View.OnClickListener()
											{
												public void onClick(View v)
												{
													dlgs.cancel();
												}
											});

										} else
										{
											ShowDialog.showMessageInToast(contexts, "网络异常", true);
										}
									} catch (Exception e)
									{
										e.printStackTrace();
										Message msg = new Message();
										msg.what = 4;
										updateDate.sendMessage(msg);
									}

								}
							});

							// 重命名到菜单
							renameto = (ImageView) popunwindwows.findViewById(R.id.home_rename);
							renameto.setOnClickListener(new View.OnClickListener()
							{

								@Override
								public void onClick(View v)
								{
									try
									{
										mPopupWindows.dismiss();
										boolean netflag = NetConnection.isNetworkAvailable(FamilySearchActivity.this);
										if (netflag)
										{
											final Dialog dlg = new Dialog(contexts, R.style.edit_AlertDialog_style);
											dlg.setContentView(R.layout.makedir);
											TextView textView = (TextView) dlg.findViewById(R.id.dialog_title);
											textView.setText("请输入新的文件名");
											Window window = dlg.getWindow();
											WindowManager.LayoutParams lp = window.getAttributes();
											// Full opacity, a half-dimmed background, and the soft
											// keyboard shown when the dialog opens.
											lp.alpha = 1F;
											lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
											lp.dimAmount = 0.5f;
											window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
											window.setWindowAnimations(R.style.edit_AlertDialog_style);
											dlg.show();
											filename = (EditText) dlg.findViewById(R.id.edit_dialog_input);
											filename.setText(name);// 获取原文件名并设置为文本内容
											filename.setSingleLine();
											// For a file only the base name is preselected:
											// "report.pdf" has its last dot at 6, so characters 0
											// to 5, "report", are selected; a name with no dot, or
											// a folder, is selected whole.
											if (isfile == 1)
											{
												if (name.lastIndexOf(".") == -1)
												{
													filename.selectAll();
												} else
												{
													filename.setSelection(0, name.lastIndexOf("."));// 选择焦点
												}
											} else
											{
												filename.selectAll(); // 选择焦点全选
											}

											// 确定面板
											sureButton = (Button) dlg.findViewById(R.id.edit_dialog_username_ok);// 确定重命名
											// 取消面板
											cancelButton = (Button) dlg.findViewById(R.id.edit_dialog_username_cancel); // 取消重命名
											sureButton.setOnClickListener(new View.OnClickListener()
											{ // 刷新
												public void onClick(View v)
												{
													boolean flag = NetConnection.isNetworkAvailable(contexts);
													if (flag)
													{
														String nameto = filename.getText().toString().trim();
														if (nameto.equals("") || nameto == null)
														{
															ShowDialog.showMessageInToast(contexts, "文件名不能为空", true);
														} else
														{
															// Rejects a name holding any of / ? * , : \ " < > |,
															// so "a:b" only shows the toast.
															if (nameto.indexOf("/") != -1 || nameto.indexOf("?") != -1 || nameto.indexOf("*") != -1 || nameto.indexOf(",") != -1 || nameto.indexOf(":") != -1
																	|| nameto.indexOf("\\") != -1 || nameto.indexOf("\"") != -1 || nameto.indexOf("<") != -1 || nameto.indexOf(">") != -1
																	|| nameto.indexOf("|") != -1)
															{

																ShowDialog.showMessageInToast(contexts, "文件名不能为特殊字符", true);

															} else
															{
																boolean flags;
																// Family files are renamed through FileOprea (/fm/rename).
																fileoprea.setMime(mimes);
																flags = fileoprea.rename(token, uid, nameto, fileId, contexts);

																InputMethodManager imm = (InputMethodManager) contexts.getSystemService(Context.INPUT_METHOD_SERVICE);
																// The keyboard is hidden and FamilyActivity
																// refreshed whether or not the rename succeeded; on
																// failure the dialog stays open for another try.
																imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 强制隐藏键盘
																FamilyActivity.refresh();
																if (flags)
																{
																	dlg.cancel();
																	new DownloadStatesTask(FamilySearchActivity.this).execute();
																}
															}
														}
													}
												}
											});
											cancelButton.setOnClickListener(new View.OnClickListener()
											{
												public void onClick(View v)
												{
													InputMethodManager imm = (InputMethodManager) contexts.getSystemService(Context.INPUT_METHOD_SERVICE);
													imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 强制隐藏键盘
													dlg.cancel();
												}
											});

										} else
										{
											ShowDialog.showMessageInToast(contexts, "网络异常", true);
										}
									} catch (Exception e)
									{
										e.printStackTrace();
										Message msg = new Message();
										msg.what = 4;
										updateDate.sendMessage(msg);
									}
								}
							});

							// The second menu is anchored at views, the selector tapped to open
							// the first popup.
							showEditMenu(popunwindwows, mPopupWindows, views);
							mPopupWindow.dismiss();
						} catch (Exception e)
						{
							e.printStackTrace();
							Message msg = new Message();
							msg.what = 4;
							updateDate.sendMessage(msg);
						}
					}
				});
			} else
			{

				// 移动
				movefile = (ImageView) popunwindwow.findViewById(R.id.home_move);
				movefile.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mPopupWindow.dismiss();
						boolean netflagt = NetConnection.isNetworkAvailable(FamilySearchActivity.this);
						if (!netflagt)
						{
							ShowDialog.showMessageInToast(contexts, "网络异常", true);
						} else
						{
							// Same preferences handoff to FilecopyActivity as the file menu's
							// move, after the popup is closed.
							SharedPreferences preferences = getSharedPreferences("ndsuserInfo", 0);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("current", current); // 选中父目录


							editor.putString("fileId", fileId + ","); // 当前页面文件夹的子文件id
							editor.putString("mimes", mimes); // 当前文件格式
							editor.commit();

							Intent intent = new Intent(FamilySearchActivity.this, FilecopyActivity.class);
							intent.putExtra("state", state);

							startActivity(intent);
						}
					}
				});

				// 重命名
				rename = (ImageView) popunwindwow.findViewById(R.id.home_rename);
				rename.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						try
						{
							mPopupWindow.dismiss();
							boolean netflag = NetConnection.isNetworkAvailable(contexts);
							if (netflag)
							{
								final Dialog dlg = new Dialog(contexts, R.style.edit_AlertDialog_style);
								dlg.setContentView(R.layout.makedir);
								TextView textView = (TextView) dlg.findViewById(R.id.dialog_title);
								textView.setText("请输入新的文件名");
								Window window = dlg.getWindow();
								WindowManager.LayoutParams lp = window.getAttributes();
								lp.alpha = 1F;
								lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
								lp.dimAmount = 0.5f;
								window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
								window.setWindowAnimations(R.style.edit_AlertDialog_style);
								dlg.show();
								filename = (EditText) dlg.findViewById(R.id.edit_dialog_input);
								filename.setText(name);// 获取原文件名并设置为文本内容
								filename.setSingleLine();
								// Only folders reach this branch, so isfile is 0 here and the
								// whole name is selected.
								if (isfile == 1)
								{
									if (name.lastIndexOf(".") == -1)
									{
										filename.selectAll();
									} else
									{
										filename.setSelection(0, name.lastIndexOf("."));// 选择焦点
									}
								} else
								{
									filename.selectAll(); // 选择焦点全选
								}
								// 确定面板
								sureButton = (Button) dlg.findViewById(R.id.edit_dialog_username_ok);// 确定重命名
								// 取消面板
								cancelButton = (Button) dlg.findViewById(R.id.edit_dialog_username_cancel); // 取消重命名
								sureButton.setOnClickListener(new View.OnClickListener()
								{ // 刷新
									public void onClick(View v)
									{

										boolean flag = NetConnection.isNetworkAvailable(contexts);
										if (flag)
										{
											String nameto = filename.getText().toString().trim();
											if (nameto.equals("") || nameto == null)
											{
												ShowDialog.showMessageInToast(contexts, "文件名不能为空", true);
											} else
											{
												if (nameto.indexOf("/") != -1 || nameto.indexOf("?") != -1 || nameto.indexOf("*") != -1 || nameto.indexOf(",") != -1 || nameto.indexOf(":") != -1
														|| nameto.indexOf("\\") != -1 || nameto.indexOf("\"") != -1 || nameto.indexOf("<") != -1 || nameto.indexOf(">") != -1
														|| nameto.indexOf("|") != -1)
												{

													ShowDialog.showMessageInToast(contexts, "文件名不能为特殊字符", true);

												} else
												{
													boolean flags;
													// setMime is called right before rename, so the
													// shared FileOprea carries the chosen row's type.
													fileoprea.setMime(mimes);
													flags = fileoprea.rename(token, uid, nameto, fileId, contexts);

													InputMethodManager imm = (InputMethodManager) contexts.getSystemService(Context.INPUT_METHOD_SERVICE);
													imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 强制隐藏键盘
													// The dialog stays open when the rename fails.
													if (flags)
													{
														HomeTopActivity.refresh();
														dlg.cancel();
														new DownloadStatesTask(FamilySearchActivity.this).execute();
													}
												}
											}
										}
									}
								});

								cancelButton.setOnClickListener(new View.OnClickListener()
								{

									public void onClick(View v)
									{
										InputMethodManager imm = (InputMethodManager) contexts.getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 强制隐藏键盘
										dlg.cancel();
									}
								});

							} else
							{
								ShowDialog.showMessageInToast(contexts, "网络异常", true);
							}
						} catch (Exception e)
						{
							e.printStackTrace();
							Message msg = new Message();
							msg.what = 4;
							updateDate.sendMessage(msg);
						}

					}
				});

				// 「删除」
				delete = (ImageView) popunwindwow.findViewById(R.id.home_dele);
				delete.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							boolean netflag = NetConnection.isNetworkAvailable(FamilySearchActivity.this);
							if (netflag)
							{
								mPopupWindow.dismiss();
								final Dialog dlgs = new Dialog(contexts, R.style.edit_AlertDialog_style);
								dlgs.setContentView(R.layout.exit_nds);
								TextView text = (TextView) dlgs.findViewById(R.id.edit_dialog_input);
								text.setText("是否要删除选中的内容？"); // 设置dialog的标题
								dlgs.show();
								// 确定面板
								sureButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_ok);// 确定删除
								// 取消面板
								cancelButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_cancel); // 取消删除
								sureButton.setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										String[] target =
										{ fileId };
										// As with files, a failed delete leaves the dialog open.
										if (fileoprea.rm(token, uid, target, name, contexts))
										{
											dlgs.cancel();
											// 刷新
											HomeTopActivity.refresh();
											new DownloadStatesTask(FamilySearchActivity.this).execute();
										}
									}
								});
								cancelButton.setOnClickListener(new View.OnClickListener()
								{
									public void onClick(View v)
									{
										dlgs.cancel();
									}
								});

							} else
							{
								ShowDialog.showMessageInToast(contexts, "网络异常", true);
							}
						} catch (Exception e)
						{
							e.printStackTrace();
							Message msg = new Message();
							msg.what = 4;
							updateDate.sendMessage(msg);
						}

					}
				});
			}

			// Shows whichever popup was built above, anchored at the tapped selector.
			showEditMenu(popunwindwow, mPopupWindow, view);
		} catch (NumberFormatException e)
		{
			e.printStackTrace();
			Message msgs = new Message();
			msgs.what = 4;
			updateDate.sendMessage(msgs);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		try
		{
			// Any other request or result, including a cancelled picker, is ignored.
			if (requestCode == 10 && resultCode == 10)
			{
				// If the picker returns no Intent, this call throws and the outer catch shows the
				// system-error toast.
				dirpath = data.getStringExtra("path");
				if (dirpath == null)
				{
					dirpath = "/sdcard/";
				}
				File f = new File(dirpath + name);
				// An existing file of the same name in the chosen folder triggers an overwrite
				// prompt first.
				if (f.exists() && cancelled)
				{
					try
					{
						boolean netflag = NetConnection.isNetworkAvailable(FamilySearchActivity.this);
						if (netflag)
						{
							final Dialog dlgs = new Dialog(contexts, R.style.edit_AlertDialog_style);
							dlgs.setContentView(R.layout.exit_nds);
							TextView text = (TextView) dlgs.findViewById(R.id.edit_dialog_input);
							text.setText("该文件已存在是否覆盖？"); // 设置dialog的标题
							dlgs.show();
							// 确定面板
							sureButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_ok);// 确定覆盖
							// 取消面板
							cancelButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_cancel); // 取消覆盖
							sureButton.setOnClickListener(new View.OnClickListener()
							{
								public void onClick(View v)
								{
									boolean netflag = NetConnection.isNetworkAvailable(FamilySearchActivity.this);
									if (netflag)
									{
										// 打开服务
										Intent intent = new Intent();
										intent.setAction("action.FileDownloadService");
										// Limits the action to this app's package, since an
										// implicit service intent must name one on current
										// Android.
										intent.setPackage(getPackageName());
										intent.putExtra("dirName", dirpath);
										intent.putExtra("filesize", size);
										intent.putExtra("fileId", fileId); // 下载的文件ID
										intent.putExtra("uid", uid);
										intent.putExtra("token", token);
										intent.putExtra("fileName", name); // 设置文件名
										// 开启Servicer
										startService(intent);
										// startService keeps the download running on its own; the
										// bind only gives this screen the binder through conn.
										bindService(intent, conn, Context.BIND_AUTO_CREATE);
									} else
									{
										ShowDialog.showMessageInToast(contexts, "网络异常", true);
									}
									// The prompt closes whether or not the download started.
									dlgs.cancel();
								}
							});
							cancelButton.setOnClickListener(new View.OnClickListener()
							{
								public void onClick(View v)
								{
									dlgs.cancel();
								}
							});

						} else
						{
							ShowDialog.showMessageInToast(contexts, "网络异常", true);
						}

					} catch (Exception e)
					{
						e.printStackTrace();
						Message msg = new Message();
						msg.what = 4;
						updateDate.sendMessage(msg);
					}
				} else if (cancelled)
				{
					// 流程正常刚开始，执行下载
					boolean netflag = NetConnection.isNetworkAvailable(FamilySearchActivity.this);
					if (netflag)
					{

						// 打开服务
						Intent intent = new Intent();
						intent.setAction("action.FileDownloadService");
						intent.setPackage(getPackageName());
						intent.putExtra("dirName", dirpath);
						intent.putExtra("filesize", size);
						intent.putExtra("fileId", fileId); // 下载的文件ID
						intent.putExtra("uid", uid);
						intent.putExtra("token", token);
						intent.putExtra("fileName", name); // 设置文件名
						ShowDialog.showMessageInToast(contexts, "开始下载文件", false);
						// 开启Servicer
						startService(intent);
						bindService(intent, conn, Context.BIND_AUTO_CREATE);
					} else
					{
						ShowDialog.showMessageInToast(contexts, "网络异常", true);
					}
				} else if (isDubged)
				{
					// 服务器连接异常
					ShowDialog.showMessageInToast(contexts, "连接服务器异常，下载失败", false);
				} else
				{
					// 当前下载任务没有结束
					ShowDialog.showMessageInToast(contexts, "当前下载任务没有结束，不能进行下一任务", false);
				}
			}
		} catch (Exception e1)
		{
			ShowDialog.showMessageInToast(contexts, "系统错误", false);
		}
	}

	/**
	 * 加载数据
	 */
	public void listviewload(List<FileBean> open)
	{
		try
		{
			// listlib becomes the shown list, so positions from taps index the same rows.
			listlib = open;
			// An empty result shows the k_search background instead of rows.
			if (listlib.size() < 1)
			{
				lv.setBackgroundResource(R.drawable.k_search);// 设置背景
			} else
			{
				lv.setBackgroundDrawable(null);
			}
			// A new listener and adapter are made on each load; the adapter keeps the list it is
			// given.
			lv.setOnItemClickListener(new OnItemClick());

			lv.setSelection(0);// 默认选中第一项
			// va is also what showEditMenu measures a row from, so this method must have run
			// first.
			va = new ListViewAdapter(FamilySearchActivity.this, open, lv);
			lv.setAdapter(va);

		} catch (Exception e)
		{
			e.printStackTrace();
			Message msg = new Message();
			msg.what = 4;
			updateDate.sendMessage(msg);
		}
	}

	@Override
	public void onBackPressed()
	{
		try
		{
			// Closes this screen at once.
			super.finish();
		} catch (Exception e)
		{
			e.printStackTrace();
			Message msgs = new Message();
			msgs.what = 4;
			updateDate.sendMessage(msgs);
		}
	}
	/**
	 * Created with the activity on the main thread, so worker code can post codes here to touch
	 * the UI: 1 shows and 2 hides the progress dialog, 3 refreshes HomeTopActivity and rebinds
	 * listlib, and 4, 6 and 7 show the system-error, no-SD-card and low-space toasts. Any other
	 * code is ignored, and within this class only 4, 6 and 7 are posted.
	 */
	Handler updateDate = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:
				AllProgressbar.showRoundProcessDialog(FamilySearchActivity.this, R.layout.proressbar);
				// 显示进程
				break;
			case 2:
				// 结束进度
				AllProgressbar.cutRoundProcessDialog();
				break;
			case 3:
				// 刷新
				HomeTopActivity.refresh();
				listviewload(listlib);
				break;
			case 4:
				ShowDialog.showMessageInToast(contexts, "系统错误", true);
				break;
			case 6:
				ShowDialog.showMessageInToast(contexts, "请插入SD卡", true);
				break;
			case 7:
				ShowDialog.showMessageInToast(contexts, "SD卡空间不足", true);
				break;
			}
		}
	};

	/**
	 * Binds FileBean rows to the list_item layout: name, date and size, owner, a type icon or
	 * thumbnail, and a selector that opens the action popup.
	 */
	class ListViewAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private ListView mListView;
		private Context mContext;
		public ImageLoader imageLoader;
		List<FileBean> pkInfos;

		public ListViewAdapter(Context context, List<FileBean> packageInfos, ListView listView)
		{
			// 根据context上下文加载布局
			this.mInflater = LayoutInflater.from(context);
			mContext = context;
			mListView = listView;
			// The Volley ImageLoader that MyApp supplies, used for thumbnails.
			this.imageLoader = myApp.getImageLoader();
			this.pkInfos = packageInfos;
		}

		@Override
		public int getCount()
		{
			// 返回数据项数量
			return this.pkInfos.size();
		}

		@Override
		public Object getItem(int arg0)
		{
			// 获取数据集中与指定索引对应的数据项
			return this.pkInfos.get(arg0);
		}

		@Override
		public long getItemId(int position)
		{
			// 获取指定行对应的ID
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{

			try
			{
				ViewHolder holder;
				// A fresh row stores each child view as a keyed tag; a recycled row reads them
				// back instead of searching again, except tv_package, which is looked up by id.
				if (convertView == null)
				{
					// 获得容器
					convertView = this.mInflater.inflate(R.layout.list_item, null);
					// 初始化组件
					holder = new ViewHolder();
					holder.tv_appname = (TextView) convertView.findViewById(R.id.lv_file_name);
					holder.tv_packagename = (TextView) convertView.findViewById(R.id.lv_file_modify);
					holder.tv_package = (TextView) convertView.findViewById(R.id.lv_parketname);
					holder.iv = (ImageView) convertView.findViewById(R.id.lv_icon);
					holder.sel = (ImageView) convertView.findViewById(R.id.lv_sel);
					// The plain tag holds the row's current position.
					convertView.setTag(Integer.valueOf(position));
					convertView.setTag(R.id.lv_file_name, holder.tv_appname);
					convertView.setTag(R.id.lv_file_modify, holder.tv_packagename);
					convertView.setTag(R.id.lv_parketname, holder.tv_package);
					convertView.setTag(R.id.lv_icon, holder.iv);
					convertView.setTag(R.id.lv_sel, holder.sel);
				} else
				{

					convertView.setTag(Integer.valueOf(position));
					holder = new ViewHolder();
					holder.tv_appname = (TextView) convertView.getTag(R.id.lv_file_name);
					holder.tv_packagename = (TextView) convertView.getTag(R.id.lv_file_modify);
					holder.tv_package = (TextView) convertView.findViewById(R.id.lv_parketname);
					holder.iv = (ImageView) convertView.getTag(R.id.lv_icon);
					holder.sel = (ImageView) convertView.getTag(R.id.lv_sel);
				}
				// 姓名
				String usernames = "";
				holder.tv_appname.setText(this.pkInfos.get(position).getF_name());

				String mime = this.pkInfos.get(position).getF_mime();
				String size = this.pkInfos.get(position).getF_size();

				int level = SystemInfo.getLevel(mime); // 根据文件类型得到该文件的级别
				// Clears whatever RowThumbnail holds for this ImageView before the type icon goes
				// in; hold below registers any new request.
				RowThumbnail.cancel(holder.iv);
				// 文件夹显示图标//
				if (level == 1)
				{
					// Level 1 uses entry 0 of bgArrayList; any other level uses the entry of the
					// same number, so level 5 gets entry 5.
					selimage = (Drawable) MyApp.bgArrayList.get(0);
					holder.iv.setImageDrawable(selimage);
				} else
				{
					selimage = (Drawable) MyApp.bgArrayList.get(level);
					holder.iv.setImageDrawable(selimage);
				}

				// The position rides on the selector's tag and is parsed back on click, so a
				// recycled row opens the menu for the row it now shows.
				holder.sel.setTag(position + "");
				holder.sel.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						boolean netflagt = NetConnection.isNetworkAvailable(contexts);
						if (netflagt)
						{
							int index = Integer.parseInt(v.getTag().toString());
							showPopupWindow(index, v); // 显示下拉列表
						} else
						{
							ShowDialog.showMessageInToast(contexts, "网络异常", true);
						}
					}
				});

				// 设置所有者
				if (this.pkInfos.get(position).getF_owner_nickname() != null && !"".equals(this.pkInfos.get(position).getF_owner_nickname())
						&& !"null".equals(this.pkInfos.get(position).getF_owner_nickname()))
				{
					// Reached only when the nickname is not null, empty or the text "null"; one
					// equal to username or nickname, ignoring case, shows the self label, and any
					// other is printed after a space.
					usernames = this.pkInfos.get(position).getF_owner_nickname();
					if(usernames.equalsIgnoreCase(username)||usernames.equalsIgnoreCase(nickname) ){
						holder.tv_package.setText(" 自己");
					}else{
						holder.tv_package.setText(" " + usernames);
					}
				}
				String timedate = this.pkInfos.get(position).getF_modify();
				// Drops the part from the last colon on, so a time ending "10:20:30" shows
				// "10:20". A value with no colon makes substring throw, and the last catch
				// swallows it.
				timedate = timedate.substring(0, timedate.lastIndexOf(":")); // 获取文件最后修改时间
				// 非文件夹（目录）显示式样//
				if (mime.equals("directory"))
				{
					holder.tv_packagename.setText(timedate);
				} else
				{
					// The size must parse as a long; one that does not lands in the
					// NumberFormatException catch and posts message 4.
					holder.tv_packagename.setText(timedate + "   " + StringUtil.FormetFileSize(Long.parseLong(size)));
					// 获取列表里面的图片
					String fname = this.pkInfos.get(position).getF_name();
					// Thumbnails load only for these extensions, a mime without "bad" and a
					// non-empty compressaddr, from url followed by compressaddr.
					if (fname.toLowerCase().endsWith(".bmp") || fname.toLowerCase().endsWith(".png") || fname.toLowerCase().endsWith(".jpg") || fname.toLowerCase().endsWith(".gif")
							|| fname.toLowerCase().endsWith(".jpeg"))
					{
						if (mime.indexOf("bad") >= 0)
						{
						} else
						{
							if (pkInfos.get(position).getCompressaddr() != null && !"".equals(pkInfos.get(position).getCompressaddr()))
							{
								String picname = pkInfos.get(position).getCompressaddr();
								ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(holder.iv, 0, 0);
								RowThumbnail.hold(holder.iv, imageLoader.get(url + picname, imageListener));
							}
						}
					}
				}
			} catch (NumberFormatException e)
			{
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 4;
				updateDate.sendMessage(msg);
			} catch (Resources.NotFoundException e)
			{
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 4;
				updateDate.sendMessage(msg);
			} catch (Exception e)
			{
				e.getStackTrace();
			}

			return convertView;
		}
	}

	/**
	 * Holds a row's five child views for one getView call; the views themselves live on as tags of
	 * the row.
	 */
	static class ViewHolder
	{
		// 文件名
		TextView tv_appname;
		// 修改时间和大小
		TextView tv_packagename;
		// 所有者
		TextView tv_package;
		// 图标
		ImageView iv;

		ImageView sel;
	}

	/**
	 * The adapter from the last listviewload; null before the first result.
	 */
	ListViewAdapter va;

	class OnItemClick implements AdapterView.OnItemClickListener
	{
		boolean flag = false;

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id)
		{
			try
			{
				boolean netflagt = NetConnection.isNetworkAvailable(FamilySearchActivity.this);
				if (!netflagt)
				{
					ShowDialog.showMessageInToast(contexts, "网络异常", true);
				} else
				{
					// Indexes listlib, which after listviewload is the very list the adapter
					// shows.
					String mime = listlib.get(position).getF_mime();
					fileId = listlib.get(position).getF_id(); // 获取点击文件的id
					List<String> f_pids = new ArrayList<String>();
					String fpids = listlib.get(position).getF_pids();
					// Builds the id path from the root down. For example, f_pids "[1],[5],[9]"
					// gives "1", "1", "5", "9", then the clicked id; reback stops once current
					// is "1".
					fpids = fpids.replace("[", "").replace("]", "");
					String[] pids = fpids.split(",");
					String[] temp = new String[pids.length + 1];
					temp[0] = "1";
					f_pids.add(temp[0]);
					for (int i = 1; i < temp.length; i++)
					{
						f_pids.add(pids[i - 1]);
					}
					f_pids.add(fileId);
					
					String name = listlib.get(position).getF_name();
					// filesize feeds the free-space check; size must also fit an int, or
					// Integer.valueOf throws and the outer catch posts message 4.
					long filesize = Long.valueOf(listlib.get(position).getF_size());
					size = Integer.valueOf(listlib.get(position).getF_size());
					FamilySearchActivity.this.pnames = listlib.get(position).getF_pnames();
					// Turns the parent names into a path: "[a],[b]" becomes "a,b", then "a/b/".
					FamilySearchActivity.this.pnames = FamilySearchActivity.this.pnames.replace("[", "").replace("]", "").replace(",", "/") + "/";
					// Kept so the download branch below reads the same row from listlib.
					index = position;
					setPid(fileId);
					// A folder is opened in FamilyActivity by id and path, and this screen closes.
					if (mime.equalsIgnoreCase("directory"))
					{
						// 加载数据
						FamilyActivity.refreshId(fileId, f_pids);
						finish();
					} else
					{
						int level = SystemInfo.getLevel(mime);
						if (level == 2)
						{
							// fname carries the tapped name to HandlerUtil.filename in
							// startActivity.
							fname = name;
							if (netflagt)
							{
								new Picview(FamilySearchActivity.this).execute();
							} else
							{
								ShowDialog.showMessageInToast(contexts, "网络异常", true);
							}
						} else
						{
							// Opened files are cached under nds/temp/<uid>/ on external storage,
							// named by the id's hashCode plus the name, so id "7" and "a.pdf" give
							// "55a.pdf".
							String dirName = Environment.getExternalStorageDirectory() + "/nds/temp/" + uid + "/";
							String dir = dirName + ""; // 要保存文件的文件名
							File dirFile = new File(dir);
							if (!dirFile.exists())
							{
								dirFile.mkdirs();
							}
							String savePathString = dir + fileId.hashCode() + name;
							File file = new File(savePathString);

							if (file.exists())
							{
								// A cached file is opened by its extension: the table is scanned
								// in full, the last matching row gives the type, and the type
								// stays "" if none matches.
								int dotIndex = name.lastIndexOf(".");
								if (dotIndex < 0)
								{
									ShowDialog.showMessageInToast(contexts, "无法判断文件类型", true);
								} else
								{
									String end = name.substring(dotIndex, name.length()).toLowerCase();
									String type = "";
									String[][] mimes = Tools.MIME_MapTable;
									for (int i = 0; i < mimes.length; i++)
									{ // 循环取出对应的类型
										if (end.equals(mimes[i][0]))
										{
											type = mimes[i][1];
										}
									}
									try
									{
										Intent intent = new Intent();
										intent.setAction(Intent.ACTION_VIEW);
										intent.setDataAndType(Uri.fromFile(file), type);
										// With no app for the type, startActivity throws and the
										// catch shows a toast.
										startActivity(intent);
									} catch (Exception e)
									{
										e.printStackTrace();
										ShowDialog.showMessageInToast(contexts, "系统没有可以运行该文件的程序", true);
									}
								}
							} else
							{
								if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
								{
									File path = Environment.getExternalStorageDirectory();
									StatFs sf = new StatFs(path.getPath());
									long blockSize = sf.getBlockSize();
									long sdFreeSize = sf.getAvailableBlocks() * blockSize;
									// Same free-space test as the download popup, with the size as
									// a long.
									if (filesize >= sdFreeSize)
									{
										Message msg = new Message();
										msg.what = 7;
										updateDate.sendMessage(msg);
									} else
									{

										boolean netflag = NetConnection.isNetworkAvailable(FamilySearchActivity.this);
										if (netflag)
										{
											String fid = listlib.get(index).getF_id();
											String fname = listlib.get(index).getF_name();
											// The uncached file goes to OpenFileAsync with its
											// name, id, length as an int, mime and the user's
											// credentials.
											FileLength = Integer.valueOf(listlib.get(index).getF_size());
											new OpenFileAsync(fname, uid, token, fid, FileLength, FamilySearchActivity.this, FamilySearchActivity.this, mime).execute();
										} else
										{
											ShowDialog.showMessageInToast(contexts, "网络异常", true);
										}
									}
								} else
								{
									Message msg = new Message();
									msg.what = 6;
									updateDate.sendMessage(msg);
								}
							}
						}
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 4;
				updateDate.sendMessage(msg);
			}
		}
		private OutputStream outputStream;
		private int FileLength;
		ProgressDialog1 mProgressDialog;
		private int DownedFileLength = 0;
		/**
		 * Position of the clicked row, set before the branches that read it.
		 */
		private int index;
		private TextView textView;
	}



	private void showEditMenu(View popunwindwow, final PopupWindow popupWindow, View v)
	{

		// Measures the first row of the current adapter as the row height; with no rows, getView's
		// catch still returns the inflated layout, but va must exist.
		View listItem = va.getView(0, null, lv);
		// Zero specs are UNSPECIFIED, so the row reports its natural height.
		listItem.measure(0, 0);// 必须
		int listheight = listItem.getMeasuredHeight();
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		int x=location[0];
		int y=location[1];
		
		// Rows below three quarters of the screen get the popup above them with background 8; the
		// others get it below, at five sixths of a row height, with background 9. With a height of
		// 1920 the line is 1440, so y 1500 puts the popup at 1500 minus the row height.
		if(height*3/4<y){
			popunwindwow.setBackgroundDrawable((Drawable) MyApp.bgArrayList.get(8));// 指针向下
			popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, location[0], location[1] - listheight);
		}else{
			popunwindwow.setBackgroundDrawable((Drawable) MyApp.bgArrayList.get(9));// 指针向上
			popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, location[0], location[1] + (int) (5.0 / 6 * listheight));
		}
	}

	/**
	 * more显示列表
	 * 
	 */
	private void showList()
	{
		// Fills menulv from the more_menu string array, one "INFO" entry per item shown in
		// menu_info, and makes OnClick handle taps.
		List<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();
		String[] info = contexts.getResources().getStringArray(R.array.more_menu);
		for (int i = 0; i < info.length; i++)
		{
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("INFO", info[i]);
			contents.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(contexts, contents,

		R.layout.menu_item, new String[]
		{ "INFO" },

		new int[]
		{ R.id.menu_info });

		menulv.setAdapter(adapter);

		// 为ListView菜单项注册单击事件监听器
		menulv.setOnItemClickListener(new OnClick());
	}

	/**
	 * Handles the more_menu list: position 0 renames, 1 moves through FileMoveActivity, and any
	 * other position only closes moredlg.
	 */
	public class OnClick implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			moredlg.cancel();
			switch (position)
			{
			case 0:
				// 重命名
				if (NetConnection.isNetworkAvailable(FamilySearchActivity.this))
				{
					final Dialog dlg = new Dialog(contexts, R.style.edit_AlertDialog_style);
					dlg.setContentView(R.layout.makedir);
					TextView textView = (TextView) dlg.findViewById(R.id.dialog_title);
					textView.setText("请输入新的文件名");
					Window window = dlg.getWindow();
					WindowManager.LayoutParams lp = window.getAttributes();
					lp.alpha = 1F;
					lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
					lp.dimAmount = 0.5f;
					window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					window.setWindowAnimations(R.style.edit_AlertDialog_style);
					dlg.show();
					filename = (EditText) dlg.findViewById(R.id.edit_dialog_input);
					filename.setText(name);// 获取原文件名并设置为文本内容
					filename.setSingleLine();
					if (isfile == 1)
					{
						if (name.lastIndexOf(".") == -1)
						{
							filename.selectAll();
						} else
						{
							filename.setSelection(0, name.lastIndexOf("."));// 选择焦点
						}
					} else
					{
						filename.selectAll(); // 选择焦点全选
					}

					// 确定面板
					sureButton = (Button) dlg.findViewById(R.id.edit_dialog_username_ok);// 确定重命名
					// 取消面板
					cancelButton = (Button) dlg.findViewById(R.id.edit_dialog_username_cancel); // 取消重命名
					sureButton.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							boolean flag = NetConnection.isNetworkAvailable(contexts);
							if (flag)
							{

								String nameto = filename.getText().toString().trim();
								if (nameto.equals("") || nameto == null)
								{
									ShowDialog.showMessageInToast(contexts, "文件名不能为空", true);
								} else
								{
									if (nameto.indexOf("/") != -1 || nameto.indexOf("?") != -1 || nameto.indexOf("*") != -1 || nameto.indexOf(",") != -1 || nameto.indexOf(":") != -1
											|| nameto.indexOf("\\") != -1 || nameto.indexOf("\"") != -1 || nameto.indexOf("<") != -1 || nameto.indexOf(">") != -1 || nameto.indexOf("|") != -1)
									{

										ShowDialog.showMessageInToast(contexts, "文件名不能为特殊字符", true);

									} else
									{
										fileoprea.setMime(mimes);
										boolean flags = fileoprea.rename(token, uid, nameto, fileId, contexts);
										if (flags)
										{
											dlg.cancel();
											new DownloadStatesTask(FamilySearchActivity.this).execute();
										}
									}
								}
							}
						}
					});
					cancelButton.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							dlg.cancel();
						}
					});
				} else
				{
					ShowDialog.showMessageInToast(contexts, "网络异常", true);
				}
				break;
			case 1:
				boolean netflagt = NetConnection.isNetworkAvailable(contexts);
				if (!netflagt)
				{
					ShowDialog.showMessageInToast(contexts, "网络异常", true);
				} else
				{
					// Same preferences handoff as the popup's move, read here by FileMoveActivity,
					// without the state extra.
					SharedPreferences preferences = contexts.getSharedPreferences("ndsuserInfo", 0);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("current", current); // 选中父目录

					editor.putString("fileId", fileId + ","); // 当前页面文件夹的子文件id
					editor.putString("mimes", mimes); // 当前文件格式
					editor.commit();

					Intent intent = new Intent(FamilySearchActivity.this, FileMoveActivity.class);

					startActivity(intent);
				}
				break;

			}

		}
	}

	/**
	 * A private no-argument overload, separate from Activity.startActivity; it passes the chosen
	 * id and name to ImagePagerActivity both in the Bundle and in HandlerUtil statics.
	 * onActivityResult does not act on request code 30.
	 */
	private void startActivity()
	{
		Intent intent = new Intent(contexts, ImagePagerActivity.class);
		Bundle date = new Bundle();
		date.putString("fid", fileId);
		date.putString("fname", name);
		date.putString("pname", name);
		date.putInt("state", state);
		HandlerUtil.fid = String.valueOf(fileId);
		HandlerUtil.position = position;
		HandlerUtil.filename = String.valueOf(fname);
		HandlerUtil.size = String.valueOf(size);
		intent.putExtras(date);
		startActivityForResult(intent, 30);
	}

	/**
	 * Collects the level-2 rows into fileList for ImagePagerActivity, then opens it from refresh.
	 */
	private class Picview extends AbstractRestTasktwo<String, Void, List<FileBean>>
	{
		public Picview(ActivityAsync activity)
		{
			super(activity);
		}

		@Override
		protected List<FileBean> doInBackground(String... params)
		{
			try
			{
				// 每次重新收集当前结果中的图片
				fileList.clear();
				// Level 2 is the same level the click handler sends to Picview.
				for (int i = 0; i < listlib.size(); i++)
				{
					String mime = listlib.get(i).getF_mime();
					int level = SystemInfo.getLevel(mime);
					if (level == 2)
					{
						fileList.add(listlib.get(i));
					}
				}
				myApp.setPicList(fileList);

				for (int i = 0; i < fileList.size(); i++)
				{
					// If the tapped id is not among them, position keeps its earlier value.
					if (String.valueOf(fileList.get(i).getF_id()).equals(fileId))
					{
						position = i;
						break;
					}
				}
			} catch (Exception e)
			{

			} finally
			{
				// Returning from finally hands back fileList even after an exception, which is
				// discarded.
				return fileList;
			}

		}

		@Override
		protected void refresh(List<FileBean> result)
		{
			startActivity();

		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The first resume follows onCreate with nothing to refresh; each later one reruns the
		// last query silently, with a null query if none was typed yet.
		if (i == 0)
		{
			i++;
		} else
		{
			load = 0;
			new DownloadStatesTask(FamilySearchActivity.this).execute();
		}
	}

	/**
	 * 通过AsyncTask 开启新线程执行系列操作
	 */
	private class seachopen extends AbstractRestTasktwo<String, Void, List<State>>
	{
		private Map<String, String> message;

		public seachopen(ActivityAsync activity)
		{
			super(activity);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			relativeLayout.setVisibility(View.VISIBLE);
			lv.setVisibility(View.INVISIBLE);
		}

		@Override
		protected List doInBackground(String... params)
		{
			// Returns null, so refresh passes null and refreshStates leaves the list as it is; the
			// loading layout shown in onPreExecute is then hidden again.
			return null;
		}

		@Override
		protected void refresh(List<State> result)
		{
			try
			{
				refreshStates(result);
				relativeLayout.setVisibility(View.INVISIBLE);
				lv.setVisibility(View.VISIBLE);
			} finally
			{

			}
		}
	}

	/**
	 * 通过AsyncTask 开启新线程执行系列操作
	 */
	private class DownloadStatesTask extends
			AbstractRestTasktwo<String, Void, List<State>>
	{
		private Map<String, String> message;

		public DownloadStatesTask(ActivityAsync activity)
		{
			super(activity);
		}

		@Override
		protected void onPreExecute()
		{

			super.onPreExecute();
			if (load == 1)
			{
				relativeLayout.setVisibility(View.VISIBLE);
				lv.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		protected List doInBackground(String... params)
		{
			List list = null;
			try
			{
				// Runs on the worker thread; the list reaches refresh and then refreshStates on
				// the main thread.
				list = getDa(search_con, currentid);
				System.out.println(list);
						
			} finally
			{
				// Returns whatever list was assigned, null if getDa threw.
				return list;
			}
		}

		@Override
		protected void refresh(List<State> result)
		{
			try
			{
				refreshStates(result);
				if (load == 1)
				{
					relativeLayout.setVisibility(View.INVISIBLE);
					lv.setVisibility(View.VISIBLE);
				}
			} finally
			{

			}
		}
	}

	/**
	 * A null list changes nothing; an empty one clears the search box before the empty list is
	 * loaded.
	 */
	private void refreshStates(List states)
	{

		if (states != null)
		{
			if (states.size() == 0)
			{
				search.setText("");
			}
			listviewload(states);
		}
	}
	
	/**
	 * Set in onCreate and read by showEditMenu.
	 */
	private int height;
	
	  /**
	   * The second menu built in showPopupWindow, kept in fields so the nested handlers can reach
	   * and dismiss it.
	   */
	  View popunwindwows=null;
	  PopupWindow mPopupWindows=null;
	// 判断文件类型
    int isfile = 1;
   
}
