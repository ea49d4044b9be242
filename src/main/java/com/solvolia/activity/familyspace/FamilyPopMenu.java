/*
 * Builds, wires and places the per-row action popup for the family-space file list.
 * showPopupWindow copies the tapped FileBean into static DonwFile fields and this object's fields.
 * It then takes a popup view from EditorMenu, attaches click listeners to its buttons and
 * positions it with showEditMenu. File rows get share, download and a "more" button that opens a
 * second popup with move, delete and rename; directory rows get move, rename and delete directly.
 * The listeners read DonwFile, orders and currents when clicked, so a later showPopupWindow call
 * changes what an earlier popup acts on. Failures are posted as message codes to the updateDate
 * handler, which shows toasts.
 */
package com.solvolia.activity.familyspace;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import com.solvolia.adapter.FamilyfileListAdapter;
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

public class FamilyPopMenu {
	/**
	 * Secondary popup view and its window, rebuilt from EditorMenu.getfamilywindwow on every
	 * showPopupWindow call; only the file "more" button shows them.
	 */
	View popunwindwows = null;
	PopupWindow mPopupWindows = null;
	View views = null;
	/**
	 * Index into listlib of the row last passed to showPopupWindow; the delete listeners and
	 * handler code 8 use it to reach that row again.
	 */
	int orders = 0;
	/**
	 * 1 for any mime other than "directory", 0 for "directory"; it picks the popup layout and how
	 * the rename dialog preselects text.
	 */
	int isfile = 1;
	/**
	 * Parent id (getF_pid) of the selected row, written to preferences under "current" before the
	 * move screen opens.
	 */
	private String currents;
	/**
	 * Row list supplied by the caller; delete marks and removes rows in place, then calls
	 * notifyDataSetChanged on the adapter to redraw.
	 */
	private List<FileBean> listlib = new ArrayList<FileBean>();
	private FamilyfileListAdapter homeListAdapter;
	private Context homeActivity;
	ImageView share;
	ImageView download;
	ImageView more;
	ImageView delete;
	ImageView rename;
	ImageView movefile;
	ImageView deleteto;
	ImageView renameto;
	ImageView movefileto;
	Dialog moredlg;
	/**
	 * The "ndsuserInfo" preferences, read once in the constructor; the move listeners open the
	 * same file again to write the move arguments.
	 */
	SharedPreferences preferences;
	Button sureButton, cancelButton;
	/**
	 * Modify text of the row being deleted, saved before it is replaced by the in-progress label
	 * so that handler code 8 can restore it when rm fails.
	 */
	private String modfy;
	private FamilyActivity homeActivityto;
	ListView lv;
	private String uid;
	private String homeSpace;
	private String space;
	/**
	 * Display height in pixels at construction time; showEditMenu compares the anchor's y against
	 * three quarters of it.
	 */
	private int height;
	private String token;
	/**
	 * Reassigned by every rename dialog that opens; the confirm listener reads it when clicked, so
	 * it holds the most recently opened dialog's input.
	 */
	EditText filename;
	String[] target;
	/**
	 * Carries out the server-side rename and rm calls for both the file and directory menus.
	 */
	private FamilyFileOprea fileoprea;

	/**
	 * Reads the screen height and the user id, space values and token from preferences only here,
	 * so later preference changes are not seen by this instance.
	 */
	public FamilyPopMenu(List<FileBean> listlib,
			FamilyfileListAdapter homeListAdapter,
			FamilyActivity homeActivityto, Context homeActivity, ListView listView) {
		this.listlib = listlib;
		this.homeListAdapter = homeListAdapter;
		this.height = homeActivityto.getWindow().getWindowManager()
				.getDefaultDisplay().getHeight();
		this.homeActivity = homeActivity;
		this.homeActivityto = homeActivityto;
		this.lv = listView;
		preferences = homeActivityto.getSharedPreferences("ndsuserInfo",
				Context.MODE_PRIVATE);
		uid = preferences.getString("userId", "");
		homeSpace = preferences.getString("homeSpace", "");
		space = preferences.getString("space", "");
		token = preferences.getString("usr_token", "");
		fileoprea = new FamilyFileOprea(homeActivity);
	}

	/**
	 * order must be a valid index into listlib. Only NumberFormatException is caught here and
	 * reported as code 4; other exceptions propagate to the caller.
	 */
	public void showPopupWindow(int order, View view) {
		try {
			this.orders = order;

			if (listlib != null) {

			}
			views = view;
			// These static DonwFile values are what the listeners below read when clicked, so they
			// describe whichever row was passed in most recently.
			DonwFile.mimes = listlib.get(order).getF_mime();
			DonwFile.fileId = listlib.get(order).getF_id();
			this.currents = listlib.get(order).getF_pid();
			DonwFile.name = listlib.get(order).getF_name();
			// The size string must be a number, capped at Integer.MAX_VALUE. It is later compared
			// against free SD space in bytes.
			DonwFile.size = StringUtil.cappedSize(listlib.get(order).getF_size());
			DonwFile.ownerName = listlib.get(order).getF_owner_name();
			// Only level-2 mimes get a thumbnail. The medium thumbnail name is preferred, and the
			// compressed address is used when it is null or empty. For other levels fthumb is
			// cleared.
			if (SystemInfo.getLevel(DonwFile.mimes) == 2) {
				String picname;
				if (listlib.get(order).getThumbnailM_name() != null
						&& !"".equals(listlib.get(order).getThumbnailM_name())) {
					picname = listlib.get(order).getThumbnailM_name();
				} else {
					picname = listlib.get(order).getCompressaddr();
				}
				DonwFile.fthumb = picname;
			} else {
				DonwFile.fthumb = "";
			}
			// Mime "directory" gives 0 and any other mime gives 1; for example "image/png" gives 1
			// and the file layout.
			isfile = 1;
			if (!DonwFile.mimes.equals("directory")) {
				isfile = 1;
			} else {
				isfile = 0;
			}
			EditorMenu editorm = new EditorMenu(homeActivity, homeActivityto,
					0);
			View popunwindwow;
			// File rows use the getpopunwindwows layout and directory rows use getfamilywindwow.
			if (isfile == 1) {
				popunwindwow = editorm.getpopunwindwows();
			} else {
				popunwindwow = editorm.getfamilywindwow();
			}
			// Declared final so that the anonymous listeners can dismiss this primary popup.
			final PopupWindow mPopupWindow = editorm.getmPopupWindow(popunwindwow);
			// The family layout is built again as a separate secondary popup, which the file
			// "more" button shows in place of the primary one.
			popunwindwows = editorm.getfamilywindwow();
			mPopupWindows = editorm.getmPopupWindow(popunwindwows);
			if (isfile == 1) {
				// Sharing is allowed only if the bindinfo JSON has a non-empty "username". A call
				// failure or a missing key (a null get makes toString throw) lands in the catch,
				// which shows the network toast and returns with the popup still open.
				share = (ImageView) popunwindwow.findViewById(R.id.home_shar);
				share.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						JaltaDor sdk = new JaltaDor();
						boolean isblMail = false;
						try {
							// Blocking network call made on the click thread; its result decides
							// whether sharing is allowed.
							String res = sdk.bindinfo(uid, token);
							Map map = JsonUtil.getMap(res);
							String username = map.get("username").toString();
							if (!"".equals(username)) {
								isblMail = true;
							} else {
								isblMail = false;
							}
						} catch (Exception e) {
							ShowDialog.showMessageInToast(homeActivity, "网络异常",
									true);
							return;
						}

						if (isblMail) {
							// picShare is cleared before the share dialog is created with the file
							// id, name, size and thumbnail taken from DonwFile.
							HandlerUtil.picShare=false;
							ShareListDialog sl=new ShareListDialog(homeActivity, homeActivityto,
									DonwFile.fileId, uid,
									token, DonwFile.name,
									DonwFile.size, DonwFile.fthumb);
							mPopupWindow.dismiss();
						} else {
							ShowDialog.showMessageInToast(homeActivity,
									"请先绑定邮箱再分享", true);
						}
						mPopupWindow.dismiss();
					}
				});
				// Download checks that external storage is mounted (else code 6) and that the file
				// is smaller than the free space (else code 7), then opens
				// DirectoryListViewActivity without passing any intent extras.
				download = (ImageView) popunwindwow.findViewById(R.id.home_down);
				download.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Environment.getExternalStorageState().equals(
						// 文件下载到sd卡
								Environment.MEDIA_MOUNTED)) {
							File path = Environment.getExternalStorageDirectory();
							StatFs sf = new StatFs(path.getPath());
							long blockSize = sf.getBlockSize();
							long availableBlocks = sf.getAvailableBlocks();
							// Free bytes are block size times available blocks; for example,
							// 4096-byte blocks with 1000 free give 4,096,000, so a file of that
							// size or larger posts code 7.
							long sdsize = blockSize * availableBlocks;
							if (DonwFile.size >= sdsize) {
								Message msg = new Message();
								msg.what = 7;
								updateDate.sendMessage(msg);
							} else {
								try {
									mPopupWindow.dismiss();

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
				// Each click finds the secondary popup's move, delete and rename buttons and
				// attaches fresh listeners. It then shows that popup at the same anchor view and
				// dismisses the primary one.
				more = (ImageView) popunwindwow.findViewById(R.id.home_more);
				more.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							movefileto = (ImageView) popunwindwows
									.findViewById(R.id.home_move);
							movefileto.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// The secondary popup closes first, whether or not the network
									// is available.
									mPopupWindows.dismiss();
									boolean netflagt = NetConnection
											.isNetworkAvailable(homeActivity);
									if (!netflagt) {
										ShowDialog.showMessageInToast(
												homeActivity, "网络异常", true);
									} else {
										// The move arguments are passed through preferences rather
										// than intent extras; commit writes them synchronously
										// before FilecopyActivity starts.
										SharedPreferences preferences = homeActivity
												.getSharedPreferences(
														"ndsuserInfo",
														Context.MODE_PRIVATE);
										Editor editor = preferences.edit();
										editor.putString("current", currents);
										// The id is stored with a trailing comma, so an id of 42
										// is written as "42,".
										editor.putString("fileId", DonwFile.fileId + ",");
										editor.putString("mimes", DonwFile.mimes);
										editor.commit();

										Intent intent = new Intent(
												homeActivity,
												FilecopyActivity.class);
										// Started for a result with request code 10, so the
										// activity gets a result callback when the move screen
										// finishes.
										homeActivityto.startActivityForResult(intent, 10);
									}
								}
							});

							deleteto = (ImageView) popunwindwows
									.findViewById(R.id.home_dele);
							// Delete confirms in a dialog before calling rm; when the network
							// check fails, it shows a toast and leaves the secondary popup open.
							deleteto.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									try {
										boolean netflag = NetConnection
												.isNetworkAvailable(homeActivity);
										if (netflag) {
											mPopupWindows.dismiss();
											final Dialog dlgs = new Dialog(
													homeActivity,
													R.style.edit_AlertDialog_style);
											dlgs.setContentView(R.layout.exit_nds);
											TextView username2 = (TextView) dlgs
													.findViewById(R.id.edit_dialog_input);
											username2.setText("是否要删除选中的内容？");
											dlgs.show();

											// sureButton and cancelButton are fields, so each new
											// dialog overwrites them. Their listeners are attached
											// after show() and close over this dialog only.
											sureButton = (Button) dlgs
													.findViewById(R.id.edit_dialog_username_ok);
											cancelButton = (Button) dlgs
													.findViewById(R.id.edit_dialog_username_cancel);
											sureButton
													.setOnClickListener(new OnClickListener() {
														// Saves the row's modify text into modfy, shows the
														// in-progress label and redraws, then calls rm and
														// refresh in turn on the click thread. The boolean
														// from rm is not checked here.
														public void onClick(View v) {
															dlgs.cancel();
															modfy = listlib
																	.get(orders)
																	.getF_modify();
															listlib.get(orders)
																	.setF_modify(
																			"正在删除...");
															homeListAdapter
																	.notifyDataSetChanged();

															String[] target = { DonwFile.fileId };
															fileoprea.rm(
																	token,
																	uid,
																	target,
																	DonwFile.name,
																	homeActivity);
															homeActivityto.refresh();
														}
													});
											cancelButton
													.setOnClickListener(new OnClickListener() {
														public void onClick(View v) {
															dlgs.cancel();
														}
													});
										} else {
											ShowDialog
													.showMessageInToast(
															homeActivity,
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

							renameto = (ImageView) popunwindwows
									.findViewById(R.id.home_rename);
							renameto.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									try {
										mPopupWindows.dismiss();
										boolean netflag = NetConnection
												.isNetworkAvailable(homeActivity);
										if (netflag) {
											// The rename dialog is fully opaque, dims what lies
											// behind it by half, and asks for the soft keyboard to
											// be shown at once.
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
											lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
											lp.dimAmount = 0.5f;
											window.addFlags(
													WindowManager.LayoutParams.FLAG_DIM_BEHIND);
											window.setWindowAnimations(R.style.edit_AlertDialog_style);
											dlg.show();

											filename = (EditText) dlg
													.findViewById(R.id.edit_dialog_input);
											// The field is prefilled with the current name. For
											// files only the part before the last dot is selected,
											// so "report.pdf" selects "report" (0 to 6); names
											// without a dot, and directories, select everything.
											filename.setText(DonwFile.name);
											filename.setSingleLine();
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

											sureButton = (Button) dlg
													.findViewById(R.id.edit_dialog_username_ok);
											cancelButton = (Button) dlg
													.findViewById(R.id.edit_dialog_username_cancel);
											sureButton
													.setOnClickListener(new OnClickListener() {
														public void onClick(View v) {
															// When the network is unavailable at confirm time,
															// nothing happens and no toast is shown.
															boolean flag = NetConnection
																	.isNetworkAvailable(homeActivity);
															if (flag) {
																String nameto = filename
																		.getText()
																		.toString()
																		.trim();
																// The trimmed name must be non-empty and contain
																// none of / ? * , : \ " < > |; for example "a:b" is
																// rejected with the special-character toast.
																if (!nameto
																		.equals("")
																		&& nameto != null) {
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
																		// The mime type is set on fileoprea just before
																		// rename is called with the new name and the file
																		// id.
																		fileoprea
																				.setMime(DonwFile.mimes);
																		boolean flags = fileoprea
																				.rename(token,
																						uid,
																						nameto,
																						DonwFile.fileId,
																						homeActivity);
																		// The keyboard is hidden whatever rename returns;
																		// only a true result closes the dialog and
																		// refreshes, and on false the dialog stays open for
																		// another try.
																		InputMethodManager imm = (InputMethodManager) homeActivity
																				.getSystemService(Context.INPUT_METHOD_SERVICE);
																		imm.hideSoftInputFromWindow(
																				v.getWindowToken(),
																				0); // 强制隐藏键盘
																		if (flags) {
																			dlg.cancel();
																			homeActivityto.refresh();
																		}
																	} else {
																		ShowDialog
																				.showMessageInToast(
																						homeActivity,
																						"文件名不能为特殊字符",
																						true);
																	}
																} else {
																	ShowDialog
																			.showMessageInToast(
																					homeActivity,
																					"文件名不能为空",
																					true);
																}
															}
														}
													});
											cancelButton
													.setOnClickListener(new OnClickListener() {
														public void onClick(View v) {
															InputMethodManager imm = (InputMethodManager) homeActivity
																	.getSystemService(Context.INPUT_METHOD_SERVICE);
															imm.hideSoftInputFromWindow(
																	v.getWindowToken(),
																	0); // 强制隐藏键盘
															dlg.cancel();
														}
													});
										} else {
											ShowDialog
													.showMessageInToast(
															homeActivity,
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
							// The secondary popup is shown at the same anchor view that the
							// primary popup used.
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
				// Directory move works like the file move, except that it passes extra "state" 4
				// and uses startActivity, so no result comes back.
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
							Editor editor = preferences.edit();
							editor.putString("current", currents);
							editor.putString("fileId", DonwFile.fileId + ",");
							editor.putString("mimes", DonwFile.mimes);
							editor.commit();

							Intent intent = new Intent(homeActivity,
									FilecopyActivity.class);
							intent.putExtra("state", 4);
							homeActivity.startActivity(intent);
						}
					}
				});
				// Directory rename uses the same dialog, selection and character rules as the file
				// rename in the "more" menu.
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
								lp.dimAmount = 0.5f;// 灰度
								window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
								window.setWindowAnimations(R.style.edit_AlertDialog_style);
								dlg.show();

								filename = (EditText) dlg
										.findViewById(R.id.edit_dialog_input);
								filename.setText(DonwFile.name);
								filename.setSingleLine();
								// Read when the dialog opens; in this directory branch isfile is
								// normally 0, so the whole name is selected.
								if (isfile == 1) {
									if (DonwFile.name.lastIndexOf(".") == -1) {
										filename.selectAll();
									} else {
										filename.setSelection(0,
												DonwFile.name
														.lastIndexOf("."));
									}
								} else {
									filename.selectAll();
								}

								sureButton = (Button) dlg
										.findViewById(R.id.edit_dialog_username_ok);
								cancelButton = (Button) dlg
										.findViewById(R.id.edit_dialog_username_cancel);
								// On success the dialog closes and the activity refreshes; an
								// empty or invalid name shows a toast and keeps the dialog open.
								sureButton.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										boolean flag = NetConnection
												.isNetworkAvailable(homeActivity);
										if (flag) {
											String nameto = filename.getText()
													.toString().trim();
											if (!nameto.equals("")
													&& nameto != null) {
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
													fileoprea.setMime(DonwFile.mimes);
													boolean flags = fileoprea
															.rename(token, uid,
																	nameto,
																	DonwFile.fileId,
																	homeActivity);
													InputMethodManager imm = (InputMethodManager) homeActivity
															.getSystemService(Context.INPUT_METHOD_SERVICE);
													imm.hideSoftInputFromWindow(
															v.getWindowToken(),
															0); // 强制隐藏键盘
													if (flags) {
														dlg.cancel();
														homeActivityto.refresh();
													}
												} else {
													ShowDialog.showMessageInToast(
															homeActivity,
															"文件名不能为特殊字符",
															true);
												}
											} else {
												ShowDialog.showMessageInToast(
														homeActivity,
														"文件名不能为空", true);
											}
										}
									}
								});
								cancelButton
										.setOnClickListener(new OnClickListener() {
											public void onClick(View v) {
												InputMethodManager imm = (InputMethodManager) homeActivity
														.getSystemService(Context.INPUT_METHOD_SERVICE);
												imm.hideSoftInputFromWindow(
														v.getWindowToken(), 0); // 强制隐藏键盘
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
				// Directory delete mirrors the file delete: it confirms, marks the row in
				// progress, then calls rm and refresh.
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
								TextView username2 = (TextView) dlgs
										.findViewById(R.id.edit_dialog_input);
								username2.setText("是否要删除选中的内容？");
								dlgs.show();

								sureButton = (Button) dlgs
										.findViewById(R.id.edit_dialog_username_ok);
								cancelButton = (Button) dlgs
										.findViewById(R.id.edit_dialog_username_cancel);
								sureButton.setOnClickListener(new OnClickListener() {
									// Each confirm uses orders and DonwFile as they are at click
									// time, after the dialog is cancelled.
									public void onClick(View v) {
										dlgs.cancel();
										modfy = listlib.get(orders)
												.getF_modify();
										listlib.get(orders).setF_modify(
												"正在删除...");
										homeListAdapter.notifyDataSetChanged();

										String[] target = { DonwFile.fileId };
										fileoprea.rm(token, uid, target,
												DonwFile.name, homeActivity);
										homeActivityto.refresh();
									}
								});
								cancelButton.setOnClickListener(new OnClickListener() {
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
			// Shows whichever primary popup was chosen, anchored at the tapped view.
			showEditMenu(popunwindwow, mPopupWindow, view);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			Message msgs = new Message();
			msgs.what = 4;
			updateDate.sendMessage(msgs);
		}
	}

	/**
	 * A field initializer, so it is created during construction and bound to the constructing
	 * thread's Looper; messages posted from the listeners are handled there.
	 */
	Handler updateDate = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Codes 1 and 2 show and hide the shared round progress dialog.
			case 1:
				AllProgressbar.showRoundProcessDialog(homeActivity,
						R.layout.proressbar);
				break;
			case 2:
				AllProgressbar.cutRoundProcessDialog();
				break;
			case 4:
				// 服务器连接异常
				ShowDialog.showMessageInToast(homeActivity, "服务器连接异常", true);
				break;
			case 6:
				// 请插入SD卡
				ShowDialog.showMessageInToast(homeActivity, "请插入SD卡", true);
				break;
			case 7:
				// SD卡空间不足
				ShowDialog.showMessageInToast(homeActivity, "SD卡空间不足", true);
				break;
			// Code 8 deletes the item named by DonwFile. It removes the row at orders on success,
			// and on failure restores the modify text saved in modfy; both depend on an earlier
			// delete having set orders and modfy.
			case 8:
				// 删除
				String[] target = { DonwFile.fileId };
				boolean flag = fileoprea.rm(token, uid, target,
						DonwFile.name, homeActivity);
				if (flag) {

					listlib.remove(orders);
					homeListAdapter.notifyDataSetChanged();
				} else {
					listlib.get(orders).setF_modify(modfy);
					homeListAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};

	/**
	 * Uses the adapter's first row, measured with spec 0 (UNSPECIFIED), as the row height. It then
	 * shows the popup one row height above the anchor when the anchor is below three quarters of
	 * the screen, and otherwise five sixths of a row below it.
	 */
	private void showEditMenu(View popunwindwow, PopupWindow popupWindow,
			View view) {

		View listItem = homeListAdapter.getView(0, null, lv);
		listItem.measure(0, 0);
		int listheight = listItem.getMeasuredHeight();
		int[] location = new int[2];
		view.getLocationOnScreen(location);// 获取当前view的位置,x,y
		int i = location[0];
		int y = location[1];
		// For example, with a height of 1280 the limit is 960. With a 120-pixel row, an anchor at
		// y 1000 puts the popup at 880, and an anchor at y 400 puts it at 500.
		if ((this.height * 3 / 4) < y) {
			// Backgrounds 8 and 9 from MyApp.bgArrayList are paired with the above and below
			// placements respectively.
			popunwindwow.setBackgroundDrawable((Drawable) MyApp.bgArrayList.get(8));
			popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,
					location[0], location[1] - listheight);
		} else {
			popunwindwow.setBackgroundDrawable((Drawable) MyApp.bgArrayList.get(9));
			popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,
					location[0], location[1] + (int) (listheight * (5.0 / 6.0)));
		}
	}

}
