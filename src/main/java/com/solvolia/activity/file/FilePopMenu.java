/*
 * Builds the action popup for one item of a file list, shows it and carries out the action the
 * user picks. showPopupWindow serves the user's own list and showSharePopupWindow serves the
 * shared list. Both copy the selected FileBean into the static DonwFile fields and into orders and
 * currents, get a layout and PopupWindow from EditorMenu, attach click listeners and place the
 * popup with showEditMenu. The listeners read those fields only when clicked, so they act on
 * whichever item was opened last. Move passes its target to FileMoveActivity through the
 * "ndsuserInfo" preferences. Rename and delete call FileOprea or ShareFileOprea and then
 * FileActivity.refresh, and several errors are reported by posting a code to the updateDate
 * handler.
 */
package com.solvolia.activity.file;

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
import com.solvolia.activity.home.FileMoveActivity;
import com.solvolia.activity.home.FileOprea;
import com.solvolia.activity.home.ShareFileOprea;
import com.solvolia.activity.share.ShareListDialog;
import com.solvolia.adapter.FileListAdapter;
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

public class FilePopMenu {
	/**
	 * Adapter that shows listlib. After each change to a row, its pkInfos is pointed at listlib
	 * again and notifyDataSetChanged is called. showEditMenu also asks it for a row view to learn
	 * the row height.
	 */
	private FileListAdapter homeListAdapter;
	/**
	 * The FileActivity passed to the constructor. It starts the download and move screens, and its
	 * refresh() reloads the list after a rename or delete.
	 */
	private FileActivity homeActivityto;
	/**
	 * Holds the Context argument. It is used for toasts, dialogs, preferences, intents and the
	 * network check.
	 */
	private Context homeActivity;
	/**
	 * Display height in pixels, read once in the constructor. showEditMenu compares the anchor's
	 * screen y against it to choose above or below.
	 */
	private int height;
	/**
	 * Value of the "userId" preference. It is sent with token to rm, rename and the bind-info
	 * lookup.
	 */
	private String uid;
	private String homeSpace, space;
	/**
	 * Passed to EditorMenu and ShareFileOprea and sent to FileMoveActivity as the "state" extra.
	 * This class itself never branches on it.
	 */
	private int state;
	/**
	 * Value of the "usr_token" preference, or "" if it was never stored.
	 */
	private String token;
	private FileOprea fileoprea;
	Button sureButton;
	Button cancelButton;
	private ShareFileOprea shareFileoprea;
	/**
	 * Parent id of the selected item. Move stores it under "current" for FileMoveActivity.
	 */
	private String currents;
	/**
	 * Modify text of the row, captured just before a delete relabels it. Handler codes 8 and 9 put
	 * it back when rm fails.
	 */
	private String modify;
	SharedPreferences preferences;
	ImageView share, download, more, rename, renameto, movefileto, movefile,
			delete, deleteto;
	EditText filename;
	ListView lv;
	Dialog moredlg;
	/**
	 * Second popup, rebuilt on every showPopupWindow call. For files, the more button fills it
	 * with move, delete and rename and shows it through mPopupWindows.
	 */
	View popunwindwows = null;
	PopupWindow mPopupWindows = null;
	/**
	 * Anchor view from the latest showPopupWindow call. The more button shows the second popup
	 * against it.
	 */
	View views = null;
	/**
	 * Index into listlib of the item whose menu opened last. The delete listeners read it at
	 * confirm time, so it has to still name the same row when the user confirms.
	 */
	int orders = 0;
	/**
	 * Holds 1 for any item whose mime is not "directory" and 0 for a directory. Rename reads it to
	 * decide whether the extension stays outside the selection.
	 */
	int isfile = 1;
	String[] target;
	EditText foldername;
	/**
	 * Replaced by the constructor's list. Rows changed here reach the screen once the adapter's
	 * pkInfos is set to this list.
	 */
	private List<FileBean> listlib = new ArrayList<FileBean>();
	/**
	 * Created with the no-argument Handler constructor, so it runs on the looper of the thread
	 * that builds this object. Codes 1 and 2 show and hide the round progress dialog. Codes 4, 6
	 * and 7 show toasts for a server error, a missing SD card and too little SD space. Codes 8 and
	 * 9 delete the current item. Only 4, 6 and 7 are sent from this class.
	 */
	Handler updateDate = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				AllProgressbar.showRoundProcessDialog(homeActivity,
						R.layout.proressbar);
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
				// Deletes DonwFile.fileId through FileOprea. On success it removes the row at
				// orders; on failure it restores the modify text saved before the delete. Each
				// branch ends with its own break, so control never falls into case 9.
				String[] target = new String[1];
				target[0] = DonwFile.fileId;
				boolean flag = fileoprea.rm(token, uid, target, DonwFile.name,
						homeActivity);
				if (flag) {
					listlib.remove(orders);
					homeListAdapter.pkInfos = listlib;
					homeListAdapter.notifyDataSetChanged();
					
					break;
				} else {
					listlib.get(orders).setF_modify(modify);
					homeListAdapter.pkInfos = listlib;
					homeListAdapter.notifyDataSetChanged();
					break;
				}
			// Same as case 8, but the delete goes through ShareFileOprea for the shared list.
			case 9:
				String[] target1 = new String[1];
				target1[0] = DonwFile.fileId;
				boolean flag1 = shareFileoprea.rm(token, uid, target1,
						DonwFile.name, homeActivity);
				if (flag1) {
					listlib.remove(orders);
					homeListAdapter.pkInfos = listlib;
					homeListAdapter.notifyDataSetChanged();
			
					break;
				} else {
					listlib.get(orders).setF_modify(modify);
					homeListAdapter.pkInfos = listlib;
					homeListAdapter.notifyDataSetChanged();
					break;
				}
			default:
				break;
			}
		}
	};

	/**
	 * Keeps the list, adapter, activity, context, state and ListView, and reads the screen height.
	 * It loads userId, homeSpace, space and usr_token from the private "ndsuserInfo" preferences,
	 * each defaulting to "". These are read once, so preference changes made after construction
	 * are not seen by this instance.
	 */
	public FilePopMenu(List<FileBean> listlib, FileListAdapter homeListAdapter,
			FileActivity homeActivity, Context context, int state,
			ListView listView) {
		super();
		this.listlib = listlib;
		this.homeListAdapter = homeListAdapter;
		this.height = homeActivity.getWindow().getWindowManager()
				.getDefaultDisplay().getHeight();
		this.homeActivity = context;
		this.homeActivityto = homeActivity;
		this.state = state;
		this.lv = listView;
		preferences = homeActivity.getSharedPreferences("ndsuserInfo",
				Context.MODE_PRIVATE);
		uid = preferences.getString("userId", "");
		homeSpace = preferences.getString("homeSpace", "");
		space = preferences.getString("space", "");
		token = preferences.getString("usr_token", "");
		fileoprea = new FileOprea(context);
		shareFileoprea = new ShareFileOprea(context,state);

	}

	/**
	 * Copies item order into DonwFile and the fields, builds the file or folder menu and shows it
	 * next to view. For a file, the menu holds share, download and more, and more opens a second
	 * popup with move, delete and rename. For a folder, move, rename and delete sit in the first
	 * popup.
	 */
	public void showPopupWindow(int order, View view) {
		try {
			orders = order;
			views = view;
			DonwFile.mimes = listlib.get(order).getF_mime();
			DonwFile.fileId = listlib.get(order).getF_id();
			currents = listlib.get(order).getF_pid();
			DonwFile.name = listlib.get(order).getF_name();
			// A size above Integer.MAX_VALUE (about 2 GB) is capped there. A non-numeric size
			// throws NumberFormatException, which the catch at the end of this method turns into
			// the server-error toast, and no menu is shown.
			DonwFile.size = StringUtil.cappedSize(listlib.get(order).getF_size());
			DonwFile.ownerName = listlib.get(order).getF_owner_name();
			// Only when getLevel returns 2 is fthumb set. It prefers the medium thumbnail name and
			// otherwise uses compressaddr, where String.valueOf turns a null into the text "null".
			// For any other level, fthumb is cleared.
			if(SystemInfo.getLevel(DonwFile.mimes)==2){
				String picname = "";
				if (listlib.get(order).getThumbnailM_name()!=null&&!"".equals(listlib.get(order).getThumbnailM_name())) {
					picname = listlib.get(order).getThumbnailM_name();
				}else{
					picname = String.valueOf(listlib.get(order).getCompressaddr());
				}
				DonwFile.fthumb=picname;	
			}else{
				DonwFile.fthumb="";
			}
			
			isfile = 1;
			// Only the exact text "directory" counts as a folder. Any other mime, including an
			// empty one, gets the file menu.
			if (!DonwFile.mimes.equals("directory")) {
				isfile = 1;
			} else {
				isfile = 0;
			}

			EditorMenu editorm = new EditorMenu(this.homeActivity,
					homeActivityto, state);

			View popunwindwow = null;
			if (isfile == 1) {
				// Files get the layout from getpopunwindwows, and folders get the one from
				// getpopunwindwow.
				popunwindwow = editorm.getpopunwindwows();
			} else {
				popunwindwow = editorm.getpopunwindwow();
			}
			final PopupWindow mPopupWindow = editorm
					.getmPopupWindow(popunwindwow);
			// The second popup for the more button is built on every call, folders included. It is
			// stored in fields so the nested listeners can reach it.
			popunwindwows = editorm.getpopunwindwow();
			mPopupWindows = editorm.getmPopupWindow(popunwindwows);
			if (isfile == 1) {
				share = (ImageView) popunwindwow.findViewById(R.id.home_shar);
				share.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Asks the SDK for bind info and reads "username" from the JSON reply; an
						// empty username blocks sharing. A failed call, an unparsable reply or a
						// missing key all end in the catch, which shows the network toast and
						// returns with the popup still open.
						JaltaDor sdk=new JaltaDor();
						boolean isblMail = true;
						try {
							String res=	sdk	.bindinfo(uid,token);
							Map<String, Object> map=JsonUtil.getMap(res);
							String username=	map.get("username").toString();
							if ("".equals(username)) {
								isblMail=false;
							}
						} catch (Exception e1) {
							ShowDialog.showMessageInToast(homeActivity,
									"网络异常", true);
							return;
						}
						if (isblMail) {
							// picShare is cleared before ShareListDialog is built. The dialog gets
							// the id, name, size and thumbnail from DonwFile.
							HandlerUtil.picShare=false;
							new ShareListDialog(homeActivity, homeActivityto, DonwFile.fileId, uid, token,DonwFile.name,DonwFile.size,DonwFile.fthumb);
							mPopupWindow.dismiss();
						}else{
							ShowDialog.showMessageInToast(homeActivity,
									"请先绑定邮箱再分享", true);
						}
						
						mPopupWindow.dismiss();
					}
				});

				download = (ImageView) popunwindwow
						.findViewById(R.id.home_down);
				download.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						File pathg = null;
						StatFs sf = null;
						long blockSize;
						long availableBlocks;
						long sdsize = 0;
						// Download goes ahead only when external storage is mounted; otherwise
						// code 6 is posted.
						if (Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {
							pathg = Environment.getExternalStorageDirectory();
							sf = new StatFs(pathg.getPath());
							blockSize = sf.getBlockSize();
							availableBlocks = sf.getAvailableBlocks();
							// blockSize and availableBlocks are longs, so the product does not
							// overflow. For example, 1,000,000 free blocks of 4096 bytes give
							// 4,096,000,000 bytes, which is above the int limit.
							sdsize = availableBlocks * blockSize;

							// The item must be strictly smaller than the free space. A file
							// exactly as large as the free bytes is refused with code 7.
							if (DonwFile.size >= sdsize) {
								Message msg = new Message();
								msg.what = 7;
								updateDate.sendMessage(msg);
							} else {
								try {
									mPopupWindow.dismiss();
									// The intent carries no extras. The item to fetch is still in
									// the DonwFile fields set when the menu opened.
									Intent bintent = new Intent(homeActivity,
											DirectoryListViewActivity.class);
									homeActivityto.startActivity(bintent);
								} catch (Exception e) {
									e.printStackTrace();

									Message msg = new Message();
									msg.what = 4;
									updateDate.sendMessage(msg);
								}
							}
						} else {
							Message msg = new Message();
							msg.what = 6;
							updateDate.sendMessage(msg);
						}
					}
				});

				more = (ImageView) popunwindwow.findViewById(R.id.home_more);
				more.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// The listeners on the second popup are attached when more is clicked,
							// not when the menu is built. Each press binds them again before the
							// popup is shown.
							movefileto = (ImageView) popunwindwows
									.findViewById(R.id.home_move);
							movefileto.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Dismisses before the network check, so the popup closes even
									// when offline.
									mPopupWindows.dismiss();
									boolean netflagt = NetConnection
											.isNetworkAvailable(homeActivity);

									if (!netflagt) {
										ShowDialog.showMessageInToast(
												homeActivity, "网络异常", true);
									} else {
										SharedPreferences preferences = homeActivity
												.getSharedPreferences(
														"ndsuserInfo",
														Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = preferences
												.edit();

										// commit writes synchronously, so the values are stored
										// before FileMoveActivity starts. fileId gets a trailing
										// comma, so id 42 is stored as "42,".
										editor.putString("current", currents);
										editor.putString("fileId",
												DonwFile.fileId + ",");
										editor.putString("mimes",
												DonwFile.mimes);
										editor.commit();
										Intent intent = new Intent(
												homeActivity,
												FileMoveActivity.class);

										// Started for a result, with request code 10, through the
										// activity. The folder move instead starts through the
										// context without a result and adds the state extra.
										homeActivityto.startActivityForResult(
												intent, 10);
									}

								}
							});
							deleteto = (ImageView) popunwindwows
									.findViewById(R.id.home_dele);
							deleteto.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										boolean netflag = NetConnection
												.isNetworkAvailable(homeActivity);
										// The second popup is dismissed only when the network is
										// up. Offline, the toast appears over the popup, which
										// stays open.
										if (netflag) {
											mPopupWindows.dismiss();
											final Dialog dlgs = new Dialog(
													homeActivity,
													R.style.edit_AlertDialog_style);
											dlgs.setContentView(R.layout.exit_nds);
											TextView dialog_message = (TextView) dlgs
													.findViewById(R.id.edit_dialog_input);
											dialog_message.setText("是否要删除选中的内容？");
											dlgs.show();
											sureButton = (Button) dlgs
													.findViewById(R.id.edit_dialog_username_ok);
											cancelButton = (Button) dlgs
													.findViewById(R.id.edit_dialog_username_cancel);
											sureButton
													.setOnClickListener(new OnClickListener() {
														@Override
														public void onClick(
																View v) {
															dlgs.cancel();
															// Saves the current modify value before the row is
															// relabeled. The row's modify time is replaced by the
															// deleting label so the list shows progress until
															// refresh() reloads it. orders is the index of the
															// last item whose menu was opened.
															modify = listlib
																	.get(orders)
																	.getF_modify();
															listlib.get(orders)
																	.setF_modify(
																			"正在删除...");
															homeListAdapter.pkInfos = listlib;
															homeListAdapter
																	.notifyDataSetChanged();
															String[] target = new String[1];
															target[0] = DonwFile.fileId;
															fileoprea
																	.rm(token,
																			uid,
																			target,
																			DonwFile.name,
																			homeActivity);
															// refresh() runs whatever rm returns and reloads the
															// list over the relabeled row.
															homeActivityto
																	.refresh();
														}
													});
											cancelButton
													.setOnClickListener(new OnClickListener() {
														@Override
														public void onClick(
																View v) {
															dlgs.cancel();
														}
													});
										} else {
											ShowDialog.showMessageInToast(
													homeActivity, "网络异常", true);
										}
									} catch (Exception e) {
										e.printStackTrace();
										Message msg = new Message();
										msg.what = 4;
										updateDate.sendMessage(msg);
									}

								}
							});

							renameto = (ImageView) popunwindwows
									.findViewById(R.id.home_rename);
							renameto.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										mPopupWindows.dismiss();
										boolean netflag = NetConnection
												.isNetworkAvailable(homeActivity);
										if (netflag) {
											final Dialog dlg = new Dialog(
													homeActivity,
													R.style.edit_AlertDialog_style);
											dlg.setContentView(R.layout.makedir);
											TextView title = (TextView) dlg
													.findViewById(R.id.dialog_title);
											title.setText("请输入新的文件名");
											Window window = dlg.getWindow();
											WindowManager.LayoutParams lp = window
													.getAttributes();
											lp.alpha = 1.0f;

											// Keeps the soft keyboard showing when the dialog
											// opens and dims the window behind it to half.
											lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
											lp.dimAmount = 0.5f;
											window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
											window.setWindowAnimations(R.style.edit_AlertDialog_style);
											dlg.show();
											filename = (EditText) dlg
													.findViewById(R.id.edit_dialog_input);
											filename.setText(DonwFile.name);
											filename.setSingleLine();

											// For files, the selection stops before the last dot,
											// so typing keeps the extension: "report.pdf" selects
											// 0 to 6, that is "report". A name with no dot, and
											// any folder, is selected whole.
											if (isfile == 1) {
												if (DonwFile.name
														.lastIndexOf(".") == -1) {
													filename.selectAll();
												} else {
													filename.setSelection(0,
															DonwFile.name
																	.lastIndexOf("."));
												}
											} else {
												filename.selectAll();
											}
											// sureButton and cancelButton are fields,
											// overwritten by every dialog. The listeners close
											// over the local dlg, not these fields.
											sureButton = (Button) dlg
													.findViewById(R.id.edit_dialog_username_ok);
											cancelButton = (Button) dlg
													.findViewById(R.id.edit_dialog_username_cancel);
											sureButton
													.setOnClickListener(new OnClickListener() {
														@Override
														public void onClick(
																View v) {
															// The network is checked again at confirm time
															// because the dialog can stay open a while. Offline,
															// the click is ignored with no message.
															boolean flag = NetConnection
																	.isNetworkAvailable(homeActivity);
															if (flag) {
																// The name is trimmed first, so "  a.txt " becomes
																// "a.txt" and a name of only spaces counts as empty.
																String nameto = filename
																		.getText()
																		.toString()
																		.trim();
																if (nameto
																		.equals("")
																		|| nameto == null) {
																	ShowDialog
																			.showMessageInToast(
																					homeActivity,
																					"文件名不能为空",
																					true);
																} else {

																	// Rejects a name that contains any of / ? * , : \ "
																	// < > |. For example, "a:b.txt" is refused with a
																	// toast.
																	if (nameto
																			.indexOf("/") == -1
																			&& nameto
																					.indexOf("?") == -1
																			&& nameto
																					.indexOf("*") == -1
																			&& nameto
																					.indexOf(",") == -1
																			&& nameto
																					.indexOf(":") == -1
																			&& nameto
																					.indexOf("\\") == -1
																			&& nameto
																					.indexOf("\"") == -1
																			&& nameto
																					.indexOf("<") == -1
																			&& nameto
																					.indexOf(">") == -1
																			&& nameto
																					.indexOf("|") == -1) {
																		// The mime is set on FileOprea before rename, so the
																		// call carries the item's type.
																		fileoprea
																				.setMime(DonwFile.mimes);
																		boolean flags = fileoprea
																				.rename(token,
																						uid,
																						nameto,
																						DonwFile.fileId,
																						homeActivity);
																		// The keyboard is hidden after every rename attempt.
																		// The dialog closes and the list reloads only when
																		// rename returns true; otherwise the dialog stays
																		// open for another try.
																		InputMethodManager imm = (InputMethodManager) homeActivity
																				.getSystemService(Context.INPUT_METHOD_SERVICE);
																		imm.hideSoftInputFromWindow(
																				v.getWindowToken(),
																				0);
																		if (flags) {

																			dlg.cancel();
																			homeActivityto
																					.refresh();
																		}
																	} else {
																		ShowDialog
																				.showMessageInToast(
																						homeActivity,
																						"文件名不能为特殊字符",
																						true);
																	}
																}
															}
														}
													});
											cancelButton
													.setOnClickListener(new OnClickListener() {
														@Override
														public void onClick(
																View v) {
															InputMethodManager imm = (InputMethodManager) homeActivity
																	.getSystemService(Context.INPUT_METHOD_SERVICE);
															imm.hideSoftInputFromWindow(
																	v.getWindowToken(),
																	0);
															dlg.cancel();
														}
													});

										} else {
											ShowDialog.showMessageInToast(
													homeActivity, "网络异常", true);
										}
									} catch (Exception e) {
										e.printStackTrace();
										Message msg = new Message();
										msg.what = 4;
										updateDate.sendMessage(msg);
									}

								}
							});

							// Shows the second popup at the stored anchor and then dismisses the
							// first.
							showEditMenu(popunwindwows, mPopupWindows, views);
							mPopupWindow.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
							Message msg = new Message();
							msg.what = 4;
							updateDate.sendMessage(msg);
						}
					}
				});
			} else {
				// Folders get move, rename and delete directly in the first popup.
				movefile = (ImageView) popunwindwow.findViewById(R.id.home_move);
				movefile.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopupWindow.dismiss();
						boolean netflagt = NetConnection
								.isNetworkAvailable(homeActivity);

						if (!netflagt) {
							ShowDialog.showMessageInToast(homeActivity,
									"网络异常", true);
						} else {
							SharedPreferences preferences = homeActivity
									.getSharedPreferences("ndsuserInfo",
											Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences
									.edit();

							editor.putString("current", currents);
							editor.putString("fileId", DonwFile.fileId + ",");
							editor.putString("mimes", DonwFile.mimes);
							editor.commit();
							Intent intent = new Intent(homeActivity,
									FileMoveActivity.class);
							// Unlike the file move, this starts through the context without a
							// result and passes state as an extra.
							intent.putExtra("state", state);
							homeActivity.startActivity(intent);
						}

					}
				});

				// Folder rename follows the same dialog, validation and FileOprea call as the file
				// rename in the second popup.
				rename = (ImageView) popunwindwow.findViewById(R.id.home_rename);
				rename.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							mPopupWindow.dismiss();
							boolean netflag = NetConnection
									.isNetworkAvailable(homeActivity);
							if (netflag) {
								final Dialog dlg = new Dialog(homeActivity,
										R.style.edit_AlertDialog_style);
								dlg.setContentView(R.layout.makedir);
								TextView title = (TextView) dlg
										.findViewById(R.id.dialog_title);
								title.setText("请输入新的文件名");
								Window window = dlg.getWindow();
								WindowManager.LayoutParams lp = window
										.getAttributes();
								lp.alpha = 1.0f;

								lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
								lp.dimAmount = 0.5f;
								window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
								window.setWindowAnimations(R.style.edit_AlertDialog_style);
								dlg.show();
								filename = (EditText) dlg
										.findViewById(R.id.edit_dialog_input);
								filename.setText(DonwFile.name);
								filename.setSingleLine();

								if (isfile == 1) {
									if (DonwFile.name.lastIndexOf(".") == -1) {
										filename.selectAll();
									} else {
										filename.setSelection(0,
												DonwFile.name.lastIndexOf("."));
									}
								} else {
									filename.selectAll();
								}
								sureButton = (Button) dlg
										.findViewById(R.id.edit_dialog_username_ok);
								cancelButton = (Button) dlg
										.findViewById(R.id.edit_dialog_username_cancel);
								sureButton
										.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												boolean flag = NetConnection
														.isNetworkAvailable(homeActivity);
												if (flag) {
													String nameto = filename
															.getText()
															.toString().trim();
													if (nameto.equals("")
															|| nameto == null) {
														ShowDialog
																.showMessageInToast(
																		homeActivity,
																		"文件名不能为空",
																		true);
													} else {

														if (nameto.indexOf("/") == -1
																&& nameto
																		.indexOf("?") == -1
																&& nameto
																		.indexOf("*") == -1
																&& nameto
																		.indexOf(",") == -1
																&& nameto
																		.indexOf(":") == -1
																&& nameto
																		.indexOf("\\") == -1
																&& nameto
																		.indexOf("\"") == -1
																&& nameto
																		.indexOf("<") == -1
																&& nameto
																		.indexOf(">") == -1
																&& nameto
																		.indexOf("|") == -1) {
															fileoprea
																	.setMime(DonwFile.mimes);
															boolean flags = fileoprea
																	.rename(token,
																			uid,
																			nameto,
																			DonwFile.fileId,
																			homeActivity);
															InputMethodManager imm = (InputMethodManager) homeActivity
																	.getSystemService(Context.INPUT_METHOD_SERVICE);
															imm.hideSoftInputFromWindow(
																	v.getWindowToken(),
																	0);
															if (flags) {

																dlg.cancel();
																homeActivityto
																		.refresh();
															}
														} else {
															ShowDialog
																	.showMessageInToast(
																			homeActivity,
																			"文件名不能为特殊字符",
																			true);
														}
													}
												}
											}
										});
								cancelButton
										.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												InputMethodManager imm = (InputMethodManager) homeActivity
														.getSystemService(Context.INPUT_METHOD_SERVICE);
												imm.hideSoftInputFromWindow(
														v.getWindowToken(), 0);
												dlg.cancel();
											}
										});

							} else {
								ShowDialog.showMessageInToast(homeActivity,
										"网络异常", true);
							}
						} catch (Exception e) {
							e.printStackTrace();
							Message msg = new Message();
							msg.what = 4;
							updateDate.sendMessage(msg);
						}
					}
				});

				// Folder delete uses the same confirm dialog, relabel, rm and refresh steps as the
				// file delete.
				delete = (ImageView) popunwindwow.findViewById(R.id.home_dele);
				delete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							boolean netflag = NetConnection
									.isNetworkAvailable(homeActivity);
							if (netflag) {
								mPopupWindow.dismiss();
								final Dialog dlgs = new Dialog(homeActivity,
										R.style.edit_AlertDialog_style);
								dlgs.setContentView(R.layout.exit_nds);
								TextView dialog_message = (TextView) dlgs
										.findViewById(R.id.edit_dialog_input);
								dialog_message.setText("是否要删除选中的内容？");
								dlgs.show();
								sureButton = (Button) dlgs
										.findViewById(R.id.edit_dialog_username_ok);
								cancelButton = (Button) dlgs
										.findViewById(R.id.edit_dialog_username_cancel);
								sureButton
										.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												dlgs.cancel();
												modify = listlib.get(orders)
														.getF_modify();
												listlib.get(orders).setF_modify(
														"正在删除...");
												homeListAdapter.pkInfos = listlib;
												homeListAdapter
														.notifyDataSetChanged();
												String[] target = new String[1];
												target[0] = DonwFile.fileId;
												fileoprea.rm(token, uid, target,
														DonwFile.name,
														homeActivity);
												homeActivityto.refresh();
											}
										});
								cancelButton
										.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												dlgs.cancel();
											}
										});
							} else {
								ShowDialog.showMessageInToast(homeActivity,
										"网络异常", true);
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

			// The outer try catches only NumberFormatException. Any other exception, such as one
			// from an order outside listlib, reaches the caller.
			showEditMenu(popunwindwow, mPopupWindow, view);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			Message msgs = new Message();
			msgs.what = 4;
			updateDate.sendMessage(msgs);
		}
	}
 

	/**
	 * Same flow as showPopupWindow, but for the shared list: rename and delete go through
	 * ShareFileOprea. fthumb is not updated, and a size that does not parse shows the server error
	 * (what=4) instead of a menu.
	 */
	public void showSharePopupWindow(int order, View view) {
		orders = order;
		// mimes, fileId and currents are set before the size check, and name and ownerName after
		// it. When the size fails to parse, the return leaves name and ownerName holding the
		// previous item's values.
		DonwFile.mimes = listlib.get(order).getF_mime();
		DonwFile.fileId = listlib.get(order).getF_id();
		currents = listlib.get(order).getF_pid();
		try {
			DonwFile.size = StringUtil.cappedSize(listlib.get(order).getF_size());
		} catch (NumberFormatException e) {
			e.printStackTrace();
			Message msgs = new Message();
			msgs.what = 4;
			updateDate.sendMessage(msgs);
			return;
		}
		DonwFile.name = listlib.get(order).getF_name();
		DonwFile.ownerName = listlib.get(order).getF_owner_name();

		isfile = 1;
		if (!DonwFile.mimes.equals("directory")) {
			isfile = 1;
		} else {
			isfile = 0;
		}

		EditorMenu editorm = new EditorMenu(this.homeActivity, homeActivityto,
				state);

		View popunwindwow = null;
		if (isfile == 1) {
			// Shared files use getSharepopunwindwows; shared folders use the same getpopunwindwow
			// layout as folders in the user's own list.
			popunwindwow = editorm.getSharepopunwindwows();
		} else {
			popunwindwow = editorm.getpopunwindwow();
		}
		// No second popup is built here. Move, rename and delete are wired for files and folders
		// alike, and download for files only.
		final PopupWindow mPopupWindow = editorm.getmPopupWindow(popunwindwow);

		if (isfile == 1) {
			download = (ImageView) popunwindwow.findViewById(R.id.home_down);

			download.setOnClickListener(new OnClickListener() {
				private Notification notif;
				private NotificationManager manager;

				@Override
				public void onClick(View v) {
					File pathg = null;
					StatFs sf = null;
					long blockSize;
					long availableBlocks;
					long sdsize = 0;
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						pathg = Environment.getExternalStorageDirectory();
						sf = new StatFs(pathg.getPath());
						blockSize = sf.getBlockSize();
						availableBlocks = sf.getAvailableBlocks();
						sdsize = availableBlocks * blockSize;

						if (DonwFile.size >= sdsize) {
							Message msg = new Message();
							msg.what = 7;
							updateDate.sendMessage(msg);
						} else {
							try {
								mPopupWindow.dismiss();
								// Adds FLAG_ACTIVITY_CLEAR_TOP and starts for a result with
								// request code 10. The own-list download does neither.
								Intent bintent = new Intent(homeActivity,
										DirectoryListViewActivity.class)
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								homeActivityto.startActivityForResult(bintent, 10);
							} catch (Exception e) {
								e.printStackTrace();

								Message msg = new Message();
								msg.what = 4;
								updateDate.sendMessage(msg);
							}
						}
					} else {
						Message msg = new Message();
						msg.what = 6;
						updateDate.sendMessage(msg);
					}
				}
			});
		}

		movefile = (ImageView) popunwindwow.findViewById(R.id.home_move);
		movefile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				boolean netflagt = NetConnection
						.isNetworkAvailable(homeActivity);

				if (!netflagt) {
					ShowDialog.showMessageInToast(homeActivity, "网络异常", true);
				} else {
					SharedPreferences preferences = homeActivity
							.getSharedPreferences("ndsuserInfo",
									Context.MODE_PRIVATE);
					// Move is allowed only when the owner name equals the "name" preference
					// exactly, case included. Otherwise a toast is shown and nothing is stored.
					String username = preferences.getString("name", "");
					if (DonwFile.ownerName.equals(username)) {

						SharedPreferences.Editor editor = preferences.edit();

						editor.putString("current", currents);
						editor.putString("fileId", DonwFile.fileId + ",");
						editor.putString("mimes", DonwFile.mimes);
						editor.commit();
						Intent intent = new Intent(homeActivity,
								FileMoveActivity.class);
						intent.putExtra("state", state);
						homeActivity.startActivity(intent);

					} else {
						ShowDialog.showMessageInToast(homeActivity,
								"不能移动他人文件", true);

					}
				}

			}
		});

		rename = (ImageView) popunwindwow.findViewById(R.id.home_rename);
		rename.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					mPopupWindow.dismiss();
					boolean netflag = NetConnection
							.isNetworkAvailable(homeActivity);
					if (netflag) {
						final Dialog dlg = new Dialog(homeActivity,
								R.style.edit_AlertDialog_style);
						dlg.setContentView(R.layout.makedir);
						TextView title = (TextView) dlg
								.findViewById(R.id.dialog_title);
						title.setText("请输入新的文件名");
						Window window = dlg.getWindow();
						WindowManager.LayoutParams lp = window.getAttributes();
						lp.alpha = 1.0f;
						lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
						lp.dimAmount = 0.5f;
						window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
						window.setWindowAnimations(R.style.edit_AlertDialog_style);
						dlg.show();
						filename = (EditText) dlg
								.findViewById(R.id.edit_dialog_input);
						filename.setText(DonwFile.name);
						filename.setSingleLine();
						if (isfile == 1) {
							if (DonwFile.name.lastIndexOf(".") == -1) {
								filename.selectAll();
							} else {
								filename.setSelection(0,
										DonwFile.name.lastIndexOf("."));
							}
						} else {
							filename.selectAll();
						}
						sureButton = (Button) dlg
								.findViewById(R.id.edit_dialog_username_ok);
						cancelButton = (Button) dlg
								.findViewById(R.id.edit_dialog_username_cancel);
						sureButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								boolean flag = NetConnection
										.isNetworkAvailable(homeActivity);
								if (flag) {
									String nameto = filename.getText()
											.toString().trim();
									if (nameto.equals("") || nameto == null) {
										ShowDialog.showMessageInToast(
												homeActivity, "文件名不能为空", true);
									} else {

										if (nameto.indexOf("/") == -1
												&& nameto.indexOf("?") == -1
												&& nameto.indexOf("*") == -1
												&& nameto.indexOf(",") == -1
												&& nameto.indexOf(":") == -1
												&& nameto.indexOf("\\") == -1
												&& nameto.indexOf("\"") == -1
												&& nameto.indexOf("<") == -1
												&& nameto.indexOf(">") == -1
												&& nameto.indexOf("|") == -1) {
											// Rename in the shared list goes through
											// ShareFileOprea; the validation above is the same as
											// in the own list.
											shareFileoprea.setMime(DonwFile.mimes);
											boolean flags = shareFileoprea
													.rename(token, uid, nameto,
															DonwFile.fileId,
															homeActivity);
											InputMethodManager imm = (InputMethodManager) homeActivity
													.getSystemService(Context.INPUT_METHOD_SERVICE);
											imm.hideSoftInputFromWindow(
													v.getWindowToken(), 0);
											if (flags) {

												dlg.cancel();
												homeActivityto.refresh();
											}
										} else {
											ShowDialog.showMessageInToast(
													homeActivity, "文件名不能为特殊字符",
													true);
										}

									}
								}
							}
						});
						cancelButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								InputMethodManager imm = (InputMethodManager) homeActivity
										.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(v.getWindowToken(),
										0);
								dlg.cancel();
							}
						});

					} else {
						ShowDialog.showMessageInToast(homeActivity, "网络异常", true);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = 4;
					updateDate.sendMessage(msg);
				}

			}
		});

		delete = (ImageView) popunwindwow.findViewById(R.id.home_dele);
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					boolean netflag = NetConnection
							.isNetworkAvailable(homeActivity);
					if (netflag) {
						mPopupWindow.dismiss();
						final Dialog dlgs = new Dialog(homeActivity,
								R.style.edit_AlertDialog_style);
						dlgs.setContentView(R.layout.exit_nds);
						TextView dialog_message = (TextView) dlgs
								.findViewById(R.id.edit_dialog_input);
						dialog_message.setText("是否要删除选中的内容？");
						dlgs.show();
						sureButton = (Button) dlgs
								.findViewById(R.id.edit_dialog_username_ok);
						cancelButton = (Button) dlgs
								.findViewById(R.id.edit_dialog_username_cancel);
						sureButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dlgs.cancel();
								modify = listlib.get(orders).getF_modify();
								listlib.get(orders).setF_modify("正在删除...");
								homeListAdapter.pkInfos = listlib;
								homeListAdapter.notifyDataSetChanged();
								String[] target = new String[1];
								target[0] = DonwFile.fileId;
								// As in the own list, refresh() follows whatever rm returns.
								shareFileoprea.rm(token, uid, target,
										DonwFile.name, homeActivity);
								homeActivityto.refresh();
							}
						});
						cancelButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dlgs.cancel();
							}
						});
					} else {
						ShowDialog.showMessageInToast(homeActivity, "网络异常", true);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = 4;
					updateDate.sendMessage(msg);
				}
			}
		});
		showEditMenu(popunwindwow, mPopupWindow, view);
	}

	// Shows the menu above the item when it lies in the lower part of the
	// screen, otherwise below it.
	private void showEditMenu(View popunwindwow, PopupWindow popupWindow,
			View view) {
		// Row height comes from a fresh view for position 0, measured with measure(0, 0), which
		// passes unspecified size specs. Every row is taken to be about as tall as the first.
		View listItem = homeListAdapter.getView(0, null, lv);
		listItem.measure(0, 0);
		int listheight = listItem.getMeasuredHeight();
		int[] location = new int[2];
		// location receives the anchor's screen x and y. The popup's x is always the anchor's left
		// edge.
		view.getLocationOnScreen(location);
		int i = location[0];
		int y = location[1];
		// With a 1280 px display, (1280 - 50) * 3 / 4 = 922 in integer math. An anchor at y 1000
		// shows the menu one row height above, and one at y 400 shows it below. Entries 8 and 9 of
		// MyApp.bgArrayList give the background for each placement.
		if ((height - 50) * 3 / 4 < y) {
			popunwindwow.setBackgroundDrawable((Drawable) (MyApp.bgArrayList
					.get(8)));
			popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,
					location[0], location[1] - listheight);
		} else {
			popunwindwow.setBackgroundDrawable((Drawable) (MyApp.bgArrayList
					.get(9)));
			// Below placement offsets by 0.8333333333333334 of a row. With a 120 px row, that is
			// 100 px under the anchor's top.
			popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,
					location[0], location[1] + (int) (0.8333333333333334 * listheight));
		}
	}
}
