/*
 * Implements the login screen. When saved name, password and user id exist and the network is up,
 * it skips the form and opens ViewPagerActivity. Otherwise it wires up the form and its clear
 * buttons. A click validates input on the UI thread, then DownloadStatesTask runs checkPWD in the
 * background. checkPWD calls the login service and parses the JSON "code". On error it posts a
 * message to updateDate for a toast. On success it stores the session in the "ndsuserInfo"
 * preferences, registers the push alias and moves on to the next screen. gotResult receives the
 * outcome of the alias registration and retries once on failure.
 */
package com.solvolia.activity.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.ViewPagerActivity;
import com.solvolia.activity.index.GuideActivity;
import com.solvolia.activity.share.ShareUploadActivity;
import com.solvolia.activity.wxapi.WXFileActivity;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.android.AbstractRestTask;
import com.solvolia.android.ActivityAsync;
import com.solvolia.sqliteHelper.CheckUpdateTable;
import com.solvolia.util.AllProgressbar;
import com.solvolia.util.JsonUtil;
import com.solvolia.util.NetConnection;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.StringUtil;
import com.solvolia.util.SysApplication;
import com.solvolia.util.Tools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jaltaDor.com.nds.JaltaDor;

/**
 * 登录页面
 */
@SuppressLint("NewApi")
public class LoginActivity extends AbstractAsyncActivity implements
		TagAliasCallback {
	protected static final String TAG = LoginActivity.class.getSimpleName();
	private Button log_button;
	@SuppressLint("UseValueOf")
	public static final long NAME_PWD_ERROR = new Long(20004);
	/**
	 * Holds the first validation message. An empty string means none, and it is reset after each
	 * toast.
	 */
	private String msg = "";
	private Context context;
	private EditText log_name;
	private EditText log_pwd;
	/**
	 * The space id returned by login. It is used as the push alias in checkPWD and again in the
	 * retry in gotResult.
	 */
	private String space;
	Bundle savedInstanceStates;
	private ImageView count_cancle;
	private ImageView pwd_cancle;
	private ImageView reback;
	/**
	 * Limits the alias retry in gotResult to one per activity instance.
	 */
	private boolean aliasRetried = false;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		savedInstanceStates = savedInstanceState;
		context = LoginActivity.this;
		// The thread policy only logs disk and network access on this thread. The VM policy kills
		// the process when a SQLite object is leaked.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
				.build());
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		MyApp.getInstance().addActivity(LoginActivity.this);
		setContentView(R.layout.activity_login1);
		SysApplication.getInstance().addActivity(this);
		SharedPreferences sharedPreferences = getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE);
		String name = sharedPreferences.getString("name", "");
		String pwd = sharedPreferences.getString("pwd", "");
		String mUserId = sharedPreferences.getString("userId", "");
		// Auto-login needs all three saved values. Missing keys return the "" default.
		if (name != "" && pwd != "" && mUserId != "") {
			boolean flag = NetConnection.isNetworkAvailable(LoginActivity.this);
			if (!flag) {
				msg = "无网络连接";
				ShowDialog.showMessageInToast(context, msg, true);
				msg = "";

			} else {
				Intent intent = new Intent(LoginActivity.this,ViewPagerActivity.class);
				intent.putExtra("userId", mUserId);
				startActivity(intent);
				LoginActivity.this.finish();
				// Also finishes GuideActivity when its static reference is set.
				if (GuideActivity.activity!=null) {
				GuideActivity.activity.finish();
				}
			}
		}else {
		context = LoginActivity.this;
		setContentView(R.layout.activity_login1);
		reback=(ImageView) findViewById(R.id.reback);
		reback.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The back arrow only closes this screen.
				finish();
			}
		});
		 log_name = (EditText) this.findViewById(R.id.log_name_txt);
		 count_cancle=(ImageView) this.findViewById(R.id.account_cancle);
		 pwd_cancle=(ImageView) this.findViewById(R.id.password_cancle);
		 log_pwd = (EditText) this.findViewById(R.id.log_pwd_txt);
		log_pwd.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
		log_button = (Button) this.findViewById(R.id.log_button);
		log_button.setOnClickListener(new Onclick());
		
		// Each clear icon empties its field and hides itself.
		count_cancle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				log_name.setText("");
				count_cancle.setVisibility(View.INVISIBLE);
			}
		});
		pwd_cancle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				log_pwd.setText("");
				pwd_cancle.setVisibility(View.INVISIBLE);
			}
		});
		// The clear icon is visible only while the field has text.
		log_name.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(TextUtils.isEmpty(s))
				{
					count_cancle.setVisibility(View.INVISIBLE);
				}else{
					count_cancle.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				
			}
		});
		log_pwd.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(TextUtils.isEmpty(s))
				{
					pwd_cancle.setVisibility(View.INVISIBLE);
				}else{
					pwd_cancle.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				
			}
		});
		// The clear icon appears only when the field is focused and not empty.
		log_name.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					count_cancle.setVisibility(View.INVISIBLE);
				}else if(log_name.getText().length() > 0){
					count_cancle.setVisibility(View.VISIBLE);
				}else {
					count_cancle.setVisibility(View.INVISIBLE);
				}
			}
		});
		log_pwd.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					pwd_cancle.setVisibility(View.INVISIBLE);
				}else if(log_pwd.getText().length() > 0){
					pwd_cancle.setVisibility(View.VISIBLE);
				}else {
					pwd_cancle.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	}
	

	/**
	 * email holds the account field and username holds the password field. The length checks run
	 * after the format check and overwrite its message. For example, a 33-character address
	 * reports the length error rather than the format error. An all-digit account is checked as a
	 * mobile number, and anything else as an email address.
	 */
	class Onclick implements OnClickListener {

		@Override
		public void onClick(View v) {
			String email = log_name.getText().toString().trim();
			String username = log_pwd.getText().toString().trim();
			if (StringUtil.isEmpty(email)) {
				msg = "请输入邮箱地址";
			} else if (StringUtil.isEmpty(username)) {
				msg = "请输入您的密码";
			} else {
				if (StringUtil.isNum(email) == true) {
					if (StringUtil.isMobileNO(email) == false) {
						msg = "不是有效的手机号码";
					}
				} else {
					if (StringUtil.isEmail(email) == false) {
						msg = "邮箱格式不正确";
					} 
				}
				if (email.length() > 32) {
					msg = "用户名不能超过32位";
				} else if(username.length() < 6 || username.length() > 16 ) {
					msg = "密码长度不正确";
				}
			}
			// Any validation message is shown as a toast, and nothing is sent.
			if (msg != "") {
				ShowDialog.showMessageInToast(context, msg, true);
				msg = "";
			} else {
				boolean flag = NetConnection.isNetworkAvailable(LoginActivity.this);
				if (!flag) {
					ShowDialog.showMessageInToast(context, "无网络连接", true);
				} else {
					// The network call runs in the task's background thread, not in this click
					// handler.
					new DownloadStatesTask(LoginActivity.this).execute();
				}
			}
		}
	}

	public class DownloadStatesTask extends AbstractRestTask<String, Void, Void> {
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
		protected Void doInBackground(String... params) {
			// checkPWD catches its own failures, so this catch only logs.
			try {
				checkPWD();
			} catch (Exception e) {
                Log.e(TAG,e.getMessage(),e);
			}
			return null;

		}

		@Override
		protected void refresh(Void result) {

		}

		@Override
		protected CharSequence getMessage() {

			return getResources().getString(R.string.text_loading);
		}
	}

	/**
	 * Runs on the task's background thread and reads the same two fields that Onclick validated.
	 * Codes other than 20004, "3" and "0" produce no message and no navigation.
	 */
	private void checkPWD() {
		String email = log_name.getText().toString().trim();
		String username = log_pwd.getText().toString().trim();
		JaltaDor jaltaDor = new JaltaDor();
		String messageResult = null;
		try {
			messageResult = jaltaDor.login(email, username);
			Map<String, Object> maps = new HashMap<String, Object>();
			maps = JsonUtil.getMap(messageResult);
			Object status = maps.get("code");
			
			String ecode = status.toString();

			// 20004 posts what 4, "3" posts what 5, and both show the same wrong-credentials
			// toast.
			if (ecode.equals(NAME_PWD_ERROR+"")) {
			    Message msg = new Message();
			    msg.what = 4;
			    updateDate.sendMessage(msg);
			} else if (ecode.equals("3")) {
				Message msg = new Message();
				msg.what = 5;			
				updateDate.sendMessage(msg);				
			} else if (ecode.equals("0")) {
				SharedPreferences sharedPreferences = getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE);
				Tools.getAppVersionCode(LoginActivity.this);
				Object userId = maps.get("usr_id");
				Object token = maps.get("usr_token");
				String homeSpace = String.valueOf(maps.get("home_id"));
				space = String.valueOf(maps.get("space_id"));
				String mUserId = userId.toString();
				String usr_token = token.toString();
				String wifi = "";
				String picup = "";
				// Each user has one local row. Its wifi and picup settings are reused, and a new
				// user gets a row with empty values.
				List<Map<String,Object>> res = CheckUpdateTable.getLogUser(context, mUserId);
				Editor editor= sharedPreferences.edit();
				if (res.size() > 0) {
					wifi = res.get(0).get("wifi").toString();
					picup = res.get(0).get("picup").toString();
				}else {
				CheckUpdateTable.insertUserData(context, mUserId, wifi, picup);
				}
				// Saving name, pwd and userId is what lets onCreate skip this screen next time.
				editor.putString("name", email);
				editor.putString("pwd", username);
				editor.putString("userId", mUserId);
				editor.putString("homeSpace", homeSpace);
				editor.putString("space", space);
				// myspace starts out equal to the home space id.
				editor.putString("myspace", homeSpace);
				editor.putString("usr_token", usr_token);
				editor.putString("onlywifi", wifi);
				editor.putString("imageup", picup);
				
				// For an email login the mailbind flag is "1". For a mobile number it is "1" only
				// if getMailbind returns code "0" with a non-empty username, and "0" otherwise.
				// Other accounts write no flag.
				if (StringUtil.isEmail(email)) {
					editor.putString("mailbind"+mUserId, "1");
				} else if (StringUtil.isMobileNO(email)) {
					boolean isbind = false;
				    messageResult = jaltaDor.getMailbind(mUserId, usr_token);
					if (messageResult != null && !"".equals(messageResult)) {
						Map<String, Object> resmap = JsonUtil.getMap(messageResult);
						if (resmap != null && "0".equals(String.valueOf(resmap.get("code")))) {
							if (resmap.get("username") != null && !"".equals(resmap.get("username"))) {
								isbind = true;
							}
						}
					}
					if (!isbind) {
						editor.putString("mailbind"+mUserId, "0");
					}else {
						editor.putString("mailbind"+mUserId, "1");
					}
				
				}
				// commit writes synchronously, so the data is saved before the next screen starts.
				editor.commit();
				
				JPushInterface.setDebugMode(true);
				JPushInterface.init(LoginActivity.this);

				BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(getApplicationContext());
				builder.statusBarDrawable = R.drawable.notif_log;
				JPushInterface.setDefaultPushNotificationBuilder(builder);
				// The alias is the space id. Its result arrives through this object's gotResult.
				JPushInterface.setAliasAndTags(getApplicationContext(), space, null, this);
				// When picup is "1", the automatic picture-upload service is started by its action
				// string.
				if ("1".equals(picup)) {
					Intent intent= new Intent(
							"action.AutoUpPicService");


					startService(intent);
				}
				Intent intent = getIntent();
				String share = intent.getStringExtra("share");
				String action = intent.getAction();
			    String type = intent.getType();
				// The "share" extra selects the next screen. "1" forwards the original type,
				// action and extras to ShareUploadActivity, "9" forwards extras to WXFileActivity,
				// and anything else opens ViewPagerActivity.
				if ("1".equals(share)) {
				Intent shareIntent = new Intent(LoginActivity.this,
							ShareUploadActivity.class);
				    shareIntent.setType(type);
				    shareIntent.setAction(action);
				    shareIntent.putExtras(intent);
				    startActivity(shareIntent);
					finish();
					
				}else if ("9".equals(share)) {
					Intent wxFileIntent = new Intent(LoginActivity.this, WXFileActivity.class);
					wxFileIntent.putExtras(intent);
					startActivity(wxFileIntent);
					finish();
				} else {
					Intent intent2 = new Intent(LoginActivity.this,
							ViewPagerActivity.class);
					startActivity(intent2);
					finish();
					
					if (GuideActivity.activity!=null) {
					GuideActivity.activity.finish();
					}
				}
			}
		
		} catch (Exception e) {	
			e.printStackTrace();
			// Any failure in the login path, including an unparsable reply or a missing code,
			// shows the no-network toast.
			Message msg = new Message();
			msg.what = 3;
			updateDate.sendMessage(msg);		}
	}


	@Override
	public void onBackPressed() {
		// Back opens the quit dialog instead of finishing this activity.
		ShowDialog.showQuitDialog(context);
	}
	

	/**
	 * This handler is created on the thread that builds the activity, so messages posted from
	 * checkPWD's background thread are shown there. Codes 1 and 2 show and hide the round progress
	 * dialog.
	 */
	Handler updateDate = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				AllProgressbar
						.showRoundProcessDialog(LoginActivity.this, R.layout.proressbar);

				break;
			case 2:
				AllProgressbar.cutRoundProcessDialog();
				break;
			case 3:
				ShowDialog.showMessageInToast(context, "无网络连接", true);
				break;
			case 4:
				ShowDialog.showMessageInToast(context, "用户名或密码错误", true);
				break;
			case 5:
				ShowDialog.showMessageInToast(context, "用户名或密码错误", true);
				break;
			}
		}
	};

	@Override
	public void gotResult(int code, String alias, Set<String> tags) {
		// Code 0 means the alias was set, and it is only logged.
		switch (code) {
		case 0:
			String logs = "Set tag and alias success, alias = " + alias
					+ "; tags = " + tags;
			Log.i("ok", logs);
			break;

		default:
			logs = "Failed with errorCode = " + code + " alias = " + alias
					+ "; tags = " + tags;
			Log.e("BAD", logs);
			// On failure push is initialised again and resumed if stopped, and the notification
			// builder is set again. The alias is retried once, so a second failure is only logged.
			JPushInterface.init(LoginActivity.this);
			boolean flag = JPushInterface.isPushStopped(LoginActivity.this);
			if (flag) {
				JPushInterface.resumePush(LoginActivity.this);
			}

			BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(getApplicationContext());
			builder.statusBarDrawable = R.drawable.notif_log;
			JPushInterface.setDefaultPushNotificationBuilder(builder);
			if (!aliasRetried) {
				aliasRetried = true;
				JPushInterface.setAliasAndTags(getApplicationContext(), space, null, this);
			}
			break;
		}

	}

}
