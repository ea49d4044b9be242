/*
 * Shows the app's version and checks a remote JSON update feed that supplies version, upcode, md5
 * and size. On create, a worker thread fetches the feed and compares the server version name with
 * the local one. On a mismatch it posts message 1 to the updateDate handler, which reveals the
 * new-version marker and may force an update. Tapping the check row fetches again and picks one of
 * three dialogs. The fetched upCode, md5 and size are stored in fields that later button listeners
 * read. Two other rows open web pages in a browser.
 */
package com.solvolia.activity.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.solvolia.activity.R;
import com.solvolia.activity.login.DownVersion;
import com.solvolia.util.AllProgressbar;
import com.solvolia.util.Constant;
import com.solvolia.util.JsonUtil;
import com.solvolia.util.NetConnection;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.StringUtil;
import com.solvolia.util.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AboutVersonActivity extends Activity {
	private ImageView reback;
	private TableRow check_verson;
	private TableRow office_web;
	private TableRow user_read;
	private TextView verson;
	private TextView homePage;
	private ImageView check_new;
	private Context contexts;
	Button sureButton;
	Button cancelButton;
	/**
	 * Written by either fetch and read later by dialog listeners, so they hold the most recent
	 * feed values; size becomes "-1" when the feed has no size key.
	 */
	private int upCode;
	private String md5;
	private String size;
	final static String urls = Constant.NDS_PICURL;
	final static String url = Constant.NDS_UPDATE;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about_verson);
		contexts = this;
		reback = (ImageView) findViewById(R.id.reback);
		reback.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				AboutVersonActivity.this.finish();
			}
		});
		check_verson = (TableRow) findViewById(R.id.check_verson);
		user_read = (TableRow) findViewById(R.id.user_read);
		verson = (TextView) findViewById(R.id.about_verson);

		homePage = (TextView) findViewById(R.id.home_page);
		homePage
				.setText(Html
						.fromHtml("<font size=1 color =#000000><a href=\"http://diskapp.example\"  >www.diskapp.example</a></font>"));
		check_new = (ImageView) findViewById(R.id.check_new);
		office_web = (TableRow) findViewById(R.id.official_web);
		// Hidden until the handler receives message 1.
		check_new.setVisibility(View.INVISIBLE);
		// The startup fetch runs off the main thread; its one UI effect goes through the
		// updateDate handler, while the failed-parse toast is shown directly from this thread.
		new Thread(new Runnable() {

			public void run() {
				String content = "";
				URL m;
				try {
					m = new URL(url);
					// If either exception is caught, content stays "" and the check below skips
					// all further work without notice.
					InputStream i = (InputStream) m.getContent();
					content = StringUtil.getString(i);
				} catch (MalformedURLException e2) {
					e2.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (!"".equals(content) && content != null) {
					Map<String, Object> resMap = new HashMap<String, Object>();
					resMap = JsonUtil.getMap(content);
					if (resMap == null) {
						ShowDialog.showMessageInToast(contexts, "连接服务器失败",
								true);
					} else {
						String versions = String
								.valueOf(resMap.get("version"));
						// String.valueOf turns a missing key into the text "null", so a missing
						// md5 becomes "null" rather than null.
						md5 = String.valueOf(resMap.get("md5")).toLowerCase();
						size = resMap.get("size") == null ? "-1" : String
								.valueOf(resMap.get("size"));
						String localversion = Tools
								.getAppVersionName(AboutVersonActivity.this);
						// A missing or non-numeric upcode makes parseInt throw
						// NumberFormatException, which is not caught in this block.
						upCode = Integer.parseInt(String.valueOf(resMap
								.get("upcode")));
						// Only version-name strings are compared here, for example "2.1" against
						// "2.0"; whether the update is forced is decided later in the handler from
						// the version codes.
						if (!versions.equals(localversion)) {
							Message msg = new Message();
							msg.what = 1;
							updateDate.sendMessage(msg);
						}
					}
				}
			}
		}).start();
		String version = Tools.getAppVersionName(this);
		verson.setText("虹盘 "+version);
		// This fetch runs directly inside the click callback; the same fields are refreshed before
		// one of three dialogs is chosen.
		check_verson.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String content = "";
				URL m;
				try {
					m = new URL(url);
					InputStream i = (InputStream) m.getContent();
					content = StringUtil.getString(i);
				} catch (MalformedURLException e2) {
					e2.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (!"".equals(content) && content != null) {
					Map<String, Object> resMap = new HashMap<String, Object>();
					resMap = JsonUtil.getMap(content);
					if (resMap == null) {
						ShowDialog.showMessageInToast(contexts, "连接服务器失败",
								true);
					} else {
						String versions = String
								.valueOf(resMap.get("version"));
						upCode = Integer.parseInt(String.valueOf(resMap
								.get("upcode")));
						md5 = String.valueOf(resMap.get("md5")).toLowerCase();
						size = resMap.get("size") == null ? "-1" : String
								.valueOf(resMap.get("size"));
						String localversion = Tools
								.getAppVersionName(AboutVersonActivity.this);
						// Equal names show a one-button notice that the current version is already
						// the newest.
						if (versions.equals(localversion)) {
							final Dialog dlgs = new Dialog(contexts,
									R.style.edit_AlertDialog_style);
							dlgs.setContentView(R.layout.signbutton);
							TextView inputs = (TextView) dlgs
									.findViewById(R.id.edit_dialog_input);
							inputs.setText("当前版本为最新版本");
							sureButton = (Button) dlgs
									.findViewById(R.id.edit_dialog_username_ok);
							dlgs.show();
							sureButton
									.setOnClickListener(new View.OnClickListener() {

										public void onClick(View v) {
											dlgs.cancel();
										}
									});
						} else {
							int loaclCode = Tools
									.getAppVersionCode(AboutVersonActivity.this.contexts);
							// Worked case: a local code of 5 with upcode 3 takes this
							// optional-update branch; a local code of 3 with upcode 5, or equal
							// codes, take the mandatory branch below.
							if (loaclCode > upCode) {
								final Dialog dlgs = new Dialog(contexts,
										R.style.edit_AlertDialog_style);
								dlgs.setContentView(R.layout.exit_nds);
								TextView inputs = (TextView) dlgs
										.findViewById(R.id.edit_dialog_input);
								inputs.setText("有新版本可以更新，是否要更新?");
								sureButton = (Button) dlgs
										.findViewById(R.id.edit_dialog_username_ok);
								cancelButton = (Button) dlgs
										.findViewById(R.id.edit_dialog_username_cancel);
								sureButton.setText("更新");
								cancelButton.setText("下次再说");
								dlgs.show();
								sureButton
										.setOnClickListener(new View.OnClickListener() {

											public void onClick(View v) {
												dlgs.cancel();
												boolean flag = NetConnection
														.isNetworkAvailable(AboutVersonActivity.this);
												if (flag) {
													// The optional path starts a service through the
													// action string and passes md5 and size as extras;
													// without a network it does nothing and shows no
													// message.
													Intent intent = new Intent();
													intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													intent.setAction("action.UpadateService");
													intent.putExtra("md5", md5);
													intent.putExtra("size", size);
													startService(intent);
												}
											}
										});
								cancelButton
										.setOnClickListener(new View.OnClickListener() {

											public void onClick(View v) {
												dlgs.cancel();
											}
										});
							} else {
								final Dialog dlgs = new Dialog(contexts,
										R.style.edit_AlertDialog_style);
								dlgs.setContentView(R.layout.signbutton);
								TextView inputs = (TextView) dlgs
										.findViewById(R.id.edit_dialog_input);
								inputs.setText("有新版必须更新后才能正常使用");
								sureButton = (Button) dlgs
										.findViewById(R.id.edit_dialog_username_ok);
								dlgs.show();
								sureButton
										.setOnClickListener(new View.OnClickListener() {

											public void onClick(View v) {
												dlgs.cancel();
												boolean netflag = NetConnection
														.isNetworkAvailable(contexts);
												if (netflag) {
													// The mandatory path downloads through DownVersion
													// with the stored md5 and size, and shows a
													// network-error toast when offline.
													DownVersion downver = new DownVersion(
															contexts, md5, size);
													downver.downVersion();
												} else {
													ShowDialog
															.showMessageInToast(
																	contexts,
																	"网络异常",
																	true);
												}
											}
										});
							}
						}
					}
				} else {
					// Reached when the fetch left content empty.
					ShowDialog.showMessageInToast(contexts, "连接服务器失败", true);
				}
			}
		});
		user_read.setOnClickListener(new View.OnClickListener() {
			// 跳转到用户隐私协议网页
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.diskapp.example/indexpage/agreement.html");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});
		office_web.setOnClickListener(new View.OnClickListener() {
			// 跳转到官网网页
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.diskapp.example");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});
	}

	/**
	 * Returns true but adds no items to the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * The handler is created as a field during construction on the main thread, so handleMessage
	 * runs there. Message 1 comes from the startup fetch, and message 2 dismisses the round
	 * progress dialog.
	 */
	Handler updateDate = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				check_new.setVisibility(View.VISIBLE);
				int loaclCode = Tools.getAppVersionCode(contexts);
				// The dialog is forced only when the local code is lower than upCode; otherwise
				// only the marker is shown.
				if (loaclCode < upCode) {
					final Dialog dlgs = new Dialog(contexts,
							R.style.edit_AlertDialog_style);
					dlgs.setContentView(R.layout.signbutton);
					TextView inputs = (TextView) dlgs
							.findViewById(R.id.edit_dialog_input);
					inputs.setText("有新版必须更新后才能正常使用");
					sureButton = (Button) dlgs
							.findViewById(R.id.edit_dialog_username_ok);
					dlgs.show();
					sureButton.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							dlgs.cancel();
							boolean netflag = NetConnection
									.isNetworkAvailable(contexts);
							if (netflag) {
								DownVersion downver = new DownVersion(contexts,
										md5, size);
								downver.downVersion();
							} else {
								ShowDialog.showMessageInToast(contexts, "网络异常",
										true);
							}
						}
					});
				}
				break;
			case 2:
				AllProgressbar.cutRoundProcessDialog();
				break;
			default:

			}
		}
	};
}
