/*
 * Launch screen that checks for an app update and the saved login, then routes the user to
 * ViewPagerActivity or GuideActivity. With network, DownloadStatesTask makes updateDate send a
 * Volley GET after a 3-second delay, and the body, or an empty string on error, goes to
 * setCheckVersion. A matching version name leads to a JaltaDor login and routing; a different one
 * leads to an optional or forced update dialog chosen by comparing version codes. progressDate
 * shows the progress dialog and toasts, and every step shares the "ndsuserInfo" preferences.
 */
package com.solvolia.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.solvolia.activity.index.GuideActivity;
import com.solvolia.activity.login.DownVersion;
import com.solvolia.android.AbstractRestTasktwo;
import com.solvolia.android.ActivityAsync;
import com.solvolia.entity.VersionBean;
import com.solvolia.sqliteHelper.CheckUpdateTable;
import com.solvolia.util.AllProgressbar;
import com.solvolia.util.Constant;
import com.solvolia.util.HandlerUtil;
import com.solvolia.util.IntentUtil;
import com.solvolia.util.JsonUtil;
import com.solvolia.util.NetConnection;
import com.solvolia.util.ProgressDialog1;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.SysApplication;
import com.solvolia.util.Tools;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jaltaDor.com.nds.JaltaDor;

/**
 * nds启动时加载页面，判断用户的版本信息和登录信息
 */
@SuppressLint({ "NewApi", "NewApi" })
public class NdsActivity extends FragmentActivity implements ActivityAsync {
	
	
	protected static final String TAG = NdsActivity.class.getSimpleName();
	// md5 and size are filled from the update response in setCheckVersion and passed to the update
	// service or DownVersion, so they hold values only after a response was parsed.
	private String md5;
	private String size;
	// 版本更新接口
	static final String url = Constant.NDS_UPDATE;
	// 全局服务器访问接口
	static final String src = Constant.NDS_SRC;
	// Server-supplied code that is compared with the installed version code to choose between the
	// optional and the forced update dialog; it stays 0 until a response parses.
	private int upCode;
	
	ProgressDialog1 mProgressDialog;
	boolean flag = false;
	protected Handler mHandler = new Handler();
	private String space;
	private String homeSpace;
	private Context contexts;
	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Removing the title bar has to happen before setContentView, otherwise Android rejects
		// the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 严苛模式
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build());
		// The VM policy kills the process (penaltyDeath) when a SQLite object is leaked, while the
		// thread policy above only logs disk and network access on the main thread.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
				.build());
		MyApp.getInstance().addActivity(this);
		setContentView(R.layout.activity_nds);
		// Static flags shared through HandlerUtil are set to true again on every launch of this
		// screen.
		HandlerUtil.upload = true;
		HandlerUtil.picup=true;
		contexts=this;
		// 添加Activity到堆栈
		SysApplication.getInstance().addActivity(this);
		//拍照上传服务
		Intent serviceLauncher = new Intent("action.UpPicService");
		// Started on every launch; if the service already runs, Android delivers another start
		// command to it instead of creating a second instance.
		startService(serviceLauncher);
		SharedPreferences preferences = getSharedPreferences("ndsuserInfo",
				Context.MODE_PRIVATE);
		String userId = preferences.getString("userId", "");
		homeSpace = preferences.getString("homeSpace", "");
		space = preferences.getString("space", "");
		// 创建对象
        api = WXAPIFactory.createWXAPI(NdsActivity.this, "YOUR_WX_APP_ID", false);
        // 注册APP_ID到微信
        api.registerApp("YOUR_WX_APP_ID");
		// With network, the route is decided later by the update check. Without it, a stored user
		// name alone is enough to open the main screen, and both the update check and the login
		// request are skipped.
		boolean netflag = NetConnection.isNetworkAvailable(NdsActivity.this);
		if (netflag) {
			
			new DownloadStatesTask(NdsActivity.this).execute();
		} else {
			String username= preferences.getString("name", "");
			if(username!=null&&!username.equals("")){
				Toast.makeText(this, "网络异常", Toast.LENGTH_LONG).show();
				Intent intentTwo = new Intent(NdsActivity.this,
						ViewPagerActivity.class);
				intentTwo.putExtra("userId", userId);
				startActivity(intentTwo);
				finish();
			}
			else{
				// 跳转到登录界面
				IntentUtil.start_activity(NdsActivity.this,GuideActivity.class);
			}
		}
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/*
	 * 判断服务是否开启
	 */
	public static boolean isServiceRunning(Context mContext, String className) {
		// Asks for up to Integer.MAX_VALUE running services and compares each component's class
		// name with className, stopping at the first match; an empty list returns false at once.
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(Integer.MAX_VALUE);
		if (serviceList.size() <= 0) {
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().equals(className) == true) {
				isRunning = true;
				break;
			}
		}
		Log.i(NdsActivity.TAG, "service is running?==" + isRunning);
		return isRunning;
	}

	/**
	 * 判断用户登录情况和版本号更新信息
	 */
	private void setCheckVersion(String content) {
		// 检测工程版本更新
		VersionBean verbean = new VersionBean();
		String versions = "";
		// resMap stays an empty map unless the login branch below replaces it with the parsed
		// login response.
		Map resMap = new HashMap();
		// Missing or unparsable content, including an absent or non-numeric upcode, falls back to
		// the local version name, so the check below treats the app as current and goes on to
		// login; upCode is therefore used only after a full parse.
		if(content!=""&&content!=null){
			try {
				Gson gson = new Gson();
				verbean = gson.fromJson(content, VersionBean.class);
				versions = verbean.getVersion();
				md5 = verbean.getMd5();
				size = verbean.getSize();
				upCode = Integer.parseInt(verbean.getUpcode());
			} catch (Exception e) {
				e.printStackTrace();
				versions=Tools.getAppVersionName(this);
			}
		}
		else{
			versions=Tools.getAppVersionName(this);
		}
			// Version names are compared as strings, so any difference, newer or older, is handled
			// as an available update.
			String localversion = Tools.getAppVersionName(this);
			// 版本如果相同不更新
			if (versions.equals(localversion)) {
				// 进入用户主界面
				SharedPreferences preferences = getSharedPreferences(
						"ndsuserInfo", Context.MODE_PRIVATE);
				String username = preferences.getString("name", "");
				String password = preferences.getString("pwd", "");
				String userId = preferences.getString("userId", "");
				homeSpace = preferences.getString("homeSpace", "");
				space = preferences.getString("space", "");
				String imgup = preferences.getString("imageup", "");
				String wifi = preferences.getString("onlywifi", "");
				// A login is attempted only when name, password and userId are all stored;
				// otherwise the user goes to GuideActivity.
				if (username != "" && password != "" && userId != "") {
					SharedPreferences sharedPreferences = getSharedPreferences(
							"ndsuserInfo", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					JaltaDor jaltaDor = new JaltaDor();
					// Logs in with the stored name and password; the JSON reply is turned into a
					// map, and a "code" of "0" means the usr_token can be stored and the main
					// screen opened, while any other code sends the user to GuideActivity.
					String res = jaltaDor.login(username, password);
					resMap = JsonUtil.getMap(res);
					if (resMap != null) {
						// 将状态码转换成String类型
						Object o = resMap.get("code");
						String ecode = o.toString();
						if (ecode.equals("0")) {
							// 获取usr_token信息
							String usr_token = resMap.get("usr_token").toString();
							Intent intentTwo = new Intent(NdsActivity.this,
									ViewPagerActivity.class);
							intentTwo.putExtra("userId", userId);
							// The main screen is started first; the upload settings below are
							// still read and saved before this screen finishes.
							startActivity(intentTwo);
							// 读取本地保存的用户上传设置
							List<Map<String, Object>> list = CheckUpdateTable.getLogUser(
									this, userId);
							// Per-user settings from the local table override the preference
							// values; a user without a row gets picup "0", and a new row is
							// written with the wifi value from preferences.
							if (list.size() > 0) {									
								wifi = list.get(0)
										.get("wifi").toString();
								imgup = list.get(0)
										.get("picup").toString();
							} else {
								imgup = "0";
								CheckUpdateTable.insertUserData(this, userId,
										wifi, imgup);
							}
							// The automatic photo upload service starts only when picup is "1".
							if("1".equals(imgup)){
								//自动拍照上传服务
								Intent serviceLauncher = new Intent("action.AutoUpPicService");
								startService(serviceLauncher);
							}
							// 保存个人照片上传功能设置
							editor.putString("onlywifi", wifi);
							editor.putString("imageup", imgup);
							editor.putString("usr_token", usr_token);
							// commit writes synchronously, so the token and the settings are
							// stored before finish() closes this screen.
							editor.commit();
							finish();
						} else {
							// 登录
							Intent intentTwo = new Intent(NdsActivity.this,
									GuideActivity.class);
							intentTwo.putExtra("userId", userId);
							startActivity(intentTwo);
							finish();
						}
					} else {
						// 登录
						Intent intentTwo = new Intent(NdsActivity.this,
								GuideActivity.class);
						intentTwo.putExtra("userId", userId);
						startActivity(intentTwo);
						finish();
					}
				} else {
					// 跳转到登录界面
					Intent intent = new Intent(NdsActivity.this,GuideActivity.class);
					startActivity(intent);
					finish();
				}
			} else {
				// 保存版本信息
				SharedPreferences sharedPreferences = getSharedPreferences(
						"ndsuserInfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// Stores the installed version code in preferences before an update dialog is
				// shown.
				editor.putString("versionCode", String.valueOf(Tools.getAppVersionCode(this)));
				editor.commit();
				if(resMap==null){
					Message msg = new Message();
					msg.what = 4;
					progressDate.sendMessage(msg);
				}
				else{
					int loaclCode = Tools.getAppVersionCode(this);
					// An installed code at or above upCode gives an optional update, a lower one a
					// forced update: with installed code 12, upCode 10 allows "later", while
					// upCode 15 leaves only the update button.
					if (loaclCode >= upCode) {
						final Dialog dlgs = new Dialog(contexts, R.style.edit_AlertDialog_style);
						dlgs.setContentView(R.layout.exit_nds);
						TextView dialogtext = (TextView) dlgs.findViewById(R.id.edit_dialog_input);
						dialogtext.setText("有新版本可以更新，是否要更新？");
						sureButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_ok);
						cancelButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_cancel);
						sureButton.setText("更新");
						cancelButton.setText("下次再说");
						dlgs.show();
						sureButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Routes the user on first, like userInfo, and then starts the
								// update service as a new task with md5 and size, so the update
								// can continue after this screen has finished.
								dlgs.cancel();								
								SharedPreferences preferences = getSharedPreferences("ndsuserInfo",Context.MODE_PRIVATE);
								String username = preferences.getString("name", "");
								String password = preferences.getString("pwd", "");
								String userId = preferences.getString("userId", "");
								if (username != "" && password != "" && userId != "") {
									Intent intentTwo = new Intent(NdsActivity.this,ViewPagerActivity.class);
									intentTwo.putExtra("userId", userId);
									NdsActivity.this.startActivity(intentTwo);
									NdsActivity.this.finish();
								} else {
									// 跳转到登录界面
									Intent intent = new Intent(NdsActivity.this,GuideActivity.class);
									NdsActivity.this.startActivity(intent);
									NdsActivity.this.finish();
								}
								// 更新新的系统
								if (NetConnection.isNetworkAvailable(NdsActivity.this)) {	
									Intent intent = new Intent();
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								    intent.setAction("action.UpadateService");
								    intent.putExtra("md5", md5);  
								    intent.putExtra("size", size);  
									NdsActivity.this.startService(intent);
								} 
							}
						});
						cancelButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// 验证，用户不更新或者进入应用
								dlgs.cancel();
								// Declining the update uses the same stored-credential check as
								// userInfo, without a fresh login request.
								userInfo();
							}
						});
					} else {
						final Dialog dlgs = new Dialog(contexts, R.style.edit_AlertDialog_style);
						dlgs.setContentView(R.layout.signbutton);
						TextView dialogtext = (TextView) dlgs.findViewById(R.id.edit_dialog_input);
						dialogtext.setText("有新版必须更新后才能正常使用");
						sureButton = (Button) dlgs.findViewById(R.id.edit_dialog_username_ok);
						dlgs.show();
						sureButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Forced path: DownVersion downloads with the parsed md5 and size;
								// without network only the message-3 toast appears and, with the
								// dialog gone, the user stays on this screen.
								dlgs.cancel();
								if (NetConnection.isNetworkAvailable(NdsActivity.this)) {
									DownVersion downver = new DownVersion(NdsActivity.this, md5, size);
									downver.downVersion();
								} else {
									Message msg = new Message();
									msg.what = 3;
									progressDate.sendMessage(msg);
								}
							}
						});
					}
				}
			}	
	}
	/**
	 * 用户资料信息判断
	 */
	public void userInfo() {
		// Routes without contacting the server: stored name, password and userId open the main
		// screen, otherwise the login guide opens; both paths finish this screen.
		SharedPreferences preferences = getSharedPreferences("ndsuserInfo",
				Context.MODE_PRIVATE);
		String username = preferences.getString("name", "");
		String password = preferences.getString("pwd", "");
		String userId = preferences.getString("userId", "");
		if (username != "" && password != "" && userId != "") {
			Intent intentTwo = new Intent(NdsActivity.this,
					ViewPagerActivity.class);
			intentTwo.putExtra("userId", userId);
			startActivity(intentTwo);
			finish();

		} else {
			// 跳转到登录界面
			Intent intent = new Intent(NdsActivity.this,GuideActivity.class);
			startActivity(intent);
			finish();
		}
		
	}
	// Handles only message 1, which DownloadStatesTask triggers after the startup delay.
	Handler updateDate = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Makes sure an "nds" folder exists on external storage; mkdir creates only the
				// last level, and its result is ignored.
				String dirName=Environment.getExternalStorageDirectory()+"/nds/";
				File  file = new File(dirName);
				if(!file.exists()){
					file.mkdir();
				}
					boolean netflag = NetConnection
							.isNetworkAvailable(NdsActivity.this);
					if (netflag) {
						// Both the response listener and the error listener end in
						// setCheckVersion, the error listener with an empty string, so a failed
						// request still continues to the login check.
						Response.Listener<String> responeListener = new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								Log.i(TAG, response.toString());
								setCheckVersion(response);
							}
						};

						Response.ErrorListener errorListener = new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								setCheckVersion("");
							}
						};
						StringRequest stringRequest = new StringRequest(
								Request.Method.GET, url, responeListener,
								errorListener);
						// The request goes into the shared queue held by MyApp; Volley delivers
						// both callbacks on the main thread.
						MyApp.mQueue.add(stringRequest);

					} else {
						// Network lost between launch and the delayed check: message 2 closes the
						// progress dialog and a toast is shown, with no further routing.
						Message msgs = new Message();
						msgs.what = 2;
						progressDate.sendMessage(msgs);
						Toast.makeText(NdsActivity.this, "网络异常",
								Toast.LENGTH_LONG).show();
					}
				break;

			}
		}

	};

	 // Message codes: 1 shows the round progress dialog, 2 dismisses it, 3 shows a network-error
	 // toast, and 4 a system-error toast asking the user to log in again.
	 Handler progressDate = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				AllProgressbar.showRoundProcessDialog(NdsActivity.this,
						R.layout.proressbar);

				break;
			case 2:
				AllProgressbar.cutRoundProcessDialog();
				break;
			case 3:
				ShowDialog
						.showMessageInToast(contexts, "网络异常", true);
				break;
			case 4:
				ShowDialog
						.showMessageInToast(contexts, "系统错误，请重新登录", true);
				break;
			}
		}

	};



	// Left empty, so progress calls made through ActivityAsync display nothing on this screen.
	@Override
	public void showProgressDialog(CharSequence message) {

	}

	@Override
	public void dismissProgressDialog() {

	}

	// Task whose only work is scheduling the delayed update check; the second constructor sets
	// mfid, and refresh does nothing.
	public class DownloadStatesTask extends
			AbstractRestTasktwo<String, Void, Void> {
		private String mfid = "1";
		private Map<String, String> message;

		public DownloadStatesTask(ActivityAsync activity) {
			super(activity);
		}

		public DownloadStatesTask(ActivityAsync activity, String fid) {
			super(activity);
			mfid = fid;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// updateDate was created on the main thread, so the posted Runnable runs there
				// after 3000 ms whichever thread posts it, and doInBackground itself returns at
				// once.
				updateDate.postDelayed(new Runnable() {	
					@Override
					public void run() {
						Message msg = new Message();
						msg.what = 1;
						updateDate.sendMessage(msg);
					}
				}, 3000);
				
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
			return null;

		}

		@Override
		protected void refresh(Void result) {
		}

	}

	/**
	 * 返回键弹出退出确认框
	 */
	@Override
	public void onBackPressed() {
		try {
			// Back press opens the quit confirmation instead of closing the screen directly.
			ShowDialog.showQuitDialog(this);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
	}
	// Shared by both update dialogs; each dialog assigns them again when it is built.
	Button sureButton;
	Button cancelButton;
	@Override
	protected void onResume() {
		super.onResume();
		// The two analytics agents are told of each resume here and of each pause in onPause.
		StatService.onResume(this);
		TCAgent.onResume(this);  
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		TCAgent.onPause(this);  
	}

}
