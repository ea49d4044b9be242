/*
 * Drives the second registration step: it takes the name and pwd passed in the launching intent,
 * lets the user resend a verification code or submit one, and reports every outcome as a toast.
 * Two timers (MyCount) gate the resend button, which is re-enabled only when a countdown finishes
 * or a send attempt fails. Submitting runs DownloadStatesTask, whose doInBackground calls
 * checkReg. checkReg registers the user, saves the account into the "ndsuserInfo" preferences,
 * logs in with the same credentials and then opens GuideActivity or LoginActivity. The listeners
 * and checkReg never show toasts themselves; they post integer codes to the updateDate handler.
 */
package com.solvolia.activity.reg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.index.GuideActivity;
import com.solvolia.activity.login.LoginActivity;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.android.AbstractRestTask;
import com.solvolia.android.ActivityAsync;
import com.solvolia.sqliteHelper.CheckUpdateTable;
import com.solvolia.util.JsonUtil;
import com.solvolia.util.NetConnection;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.StringUtil;
import com.solvolia.util.SysApplication;

import java.util.HashMap;
import java.util.Map;

import jaltaDor.com.nds.JaltaDor;

@SuppressLint("NewApi")
public class PhoneRegActivity extends AbstractAsyncActivity{
	/**
	 * Each int mirrors the string server code below it: the string is compared against the
	 * response's "code" value, and the int becomes msg.what. For example, a response code of
	 * "20016" becomes TIMES_LIMIT and shows the send-limit toast.
	 */
	public static final int NUM_ERROR = 20010;// 手机号码校验错误
	public static final int MSG_SEND_FAILED = 20020;
	public static final int TIMES_LIMIT = 20016;
	public static final int FREQUENT = 20017;
	public static final String PHONE_NUM_ERROR = "20010";
	public static final String SHORT_MSG_SEND_FAILED = "20020";
	public static final String SEND_TIMES_LIMIT = "20016";
	public static final String SEND_FREQUENT = "20017";
	private Button val_button;
	private EditText phone_val;
	private Context context;
	private MyCount mc;
	private ImageView reg_back;
	private Button reg_button;
	private String name;
	private String pwd;
	@Override
	public void onBackPressed(){
		try {
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The thread policy only logs disk and network access, while the VM policy kills the
		// process on a leaked SQLite object.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
				.build());
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_phone_reg);
		SysApplication.getInstance().addActivity(this);
		context = this;
		MyApp.getInstance().addActivity(this);
		Intent intent = getIntent();
		// These extras are passed unchanged to phoneValidator, regUser and login, and are later
		// written to preferences, so null extras flow through as null.
		name = intent.getStringExtra("name");
		pwd = intent.getStringExtra("pwd");
		// 实例化计时器 总时间倒数 时间单位
		mc = new MyCount(60000, 1000);
		// The countdown starts as soon as the screen opens, so the resend button stays disabled
		// for the first 60 seconds until MyCount.onFinish enables it.
		mc.start();// 开始计时
		phone_val = (EditText) this.findViewById(R.id.phone_val);
		val_button = (Button) this.findViewById(R.id.val_button);
		val_button.setEnabled(false);
		reg_back = (ImageView) this.findViewById(R.id.reg_back);

		reg_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		reg_button = (Button) this.findViewById(R.id.reg_button);
		reg_button.setOnClickListener(new Onclick());
		val_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Message msg = new Message();
				// Disabling the button first prevents a second tap while the synchronous request
				// runs on the UI thread.
				val_button.setEnabled(false);
				JaltaDor jaltaDor = new JaltaDor();
				// The registration name, not the phone_val field, is sent for validation; the
				// response is parsed as JSON for its "code".
				String code = jaltaDor.phoneValidator(name);
				Map resMap = JsonUtil.getMap(code);
				// String.valueOf turns a missing code into "null", which matches no branch below,
				// so the button stays enabled and no toast appears.
				String res = resMap == null ? null : String.valueOf(resMap.get("code"));
				// Only a sent code starts the countdown that enables the button again.
				val_button.setEnabled(!"0".equals(res));
				if (resMap == null) {
					msg.what = 5;// 连接服务器失败
					updateDate.sendMessage(msg);
				} else if ("0".equals(res)) {
					// A new 60-second timer is assigned to mc; its ticks overwrite the button
					// label with the remaining seconds.
					mc = new MyCount(60000, 1000);// 倒计时60
					mc.start();
				} else if (PHONE_NUM_ERROR.equals(res)) {
					msg.what = NUM_ERROR;
					updateDate.sendMessage(msg);
				} else if (SHORT_MSG_SEND_FAILED.equals(res)) {
					msg.what = MSG_SEND_FAILED;
					updateDate.sendMessage(msg);
				} else if (SEND_TIMES_LIMIT.equals(res)) {
					msg.what = TIMES_LIMIT;
					updateDate.sendMessage(msg);
				} else if (SEND_FREQUENT.equals(res)) {
					msg.what = FREQUENT;
					updateDate.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * 倒时器
	 */
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// The final text drops the seconds suffix, and enabling the button is the only way the
			// countdown path allows another send.
			val_button.setText("重发验证码");
			val_button.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Integer division truncates; for example, 59500 ms left shows "(59)" and 999 ms shows
			// "(0)" before onFinish fires.
			val_button.setText("重发验证码(" + millisUntilFinished / 1000 + ")");
		}
	}

	/**
	 * reg_button验证
	 * 
	 */
	class Onclick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The code is trimmed before the emptiness check, so surrounding spaces are not sent
			// to regUser.
			String val = phone_val.getText().toString().trim();
			boolean flag = NetConnection
					.isNetworkAvailable(PhoneRegActivity.this);
			if (!flag) {
				Message msg = new Message();
				msg.what = 8;// 无网络连接
				updateDate.sendMessage(msg);
			} else {
				Message msg = new Message();
				if (StringUtil.isEmpty(val)) {
					msg.what = 1;// 请输入验证码
					updateDate.sendMessage(msg);
				} else {
					// Network and empty-input checks happen on the click; only the registration
					// call itself goes through the task.
					new DownloadStatesTask(PhoneRegActivity.this, name, pwd,
							val).execute();
				}
			}
		}
	}

	/**
	 * Any failure to get a usable response (an exception, an empty or null body, or unparseable
	 * JSON) ends with message 5 and returns early. Only code "0" continues to storage and login.
	 */
	private void checkReg(String name, String pwd,String checkCode) {
		Message msg = new Message();
		String content = null;
		JaltaDor jaltaDor = new JaltaDor();
		try {
			content = jaltaDor.regUser(name, pwd, checkCode);
		} catch (Exception e) {
			msg.what = 5;
			updateDate.sendMessage(msg);
			return;
		}
		// "".equals(null) is false, so the null case is still caught by the second test.
		if ("".equals(content) || content == null) {
			msg.what = 5;// 连接服务器失败
			updateDate.sendMessage(msg);
			return;
		}
		Map<String, Object> resMap = new HashMap<String, Object>();
		resMap = JsonUtil.getMap(content);
		if (resMap == null) {
			msg.what = 5;// 连接服务器失败
			updateDate.sendMessage(msg);
			return;
		}
		Object o = resMap.get("code");
		// If the map has no "code" entry, toString throws; that exception escapes to
		// doInBackground's catch and no toast is shown.
		String ecode = o.toString();
		// Codes "2" and "3" both produce message 3, the email-format toast.
		if (ecode.equals("2")) {
			msg.what = 3;
			updateDate.sendMessage(msg);
		} else if (ecode.equals("3")) {
			msg.what = 3;// 请输入正确邮箱
			updateDate.sendMessage(msg);
		} else if (ecode.equals("0")) {
			Object usr_id = resMap.get("usr_id");
			Object usr_token = resMap.get("usr_token");
			// String.valueOf stores "null" for a missing home_id or space_id, whereas a missing
			// usr_id or usr_token makes the toString calls below throw.
			String homeSpace = String.valueOf(resMap.get("home_id"));
			String space = String.valueOf(resMap.get("space_id"));
			String userId = usr_id.toString();
			String usr_token1 = usr_token.toString();
			CheckUpdateTable
					.insertUserData(PhoneRegActivity.this, userId, "", "");
			Intent intent;
			// homeSpace is written under both "homeSpace" and "myspace", and "onlywifi" and
			// "imageup" are reset to empty. commit writes synchronously, so the preferences are
			// saved before the login call.
			SharedPreferences sharedPreferences = getSharedPreferences(
					"ndsuserInfo",
					Context.MODE_PRIVATE);
			// 实例化SharedPreferences.Editor对象
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("name", name);
			editor.putString("pwd", pwd);
			editor.putString("userId", userId);
			editor.putString("homeSpace", homeSpace);
			editor.putString("myspace", homeSpace);
			editor.putString("space", space);
			editor.putString("usr_token", usr_token1);
			editor.putString("onlywifi", "");
			editor.putString("imageup", "");
			editor.commit();
			try {
				// After a successful registration the user is logged in at once. Code "0" opens
				// GuideActivity, while "2", "3" or any exception shows message 9 and opens
				// LoginActivity with the userId. Any other code leaves this screen open with no
				// toast.
				content = jaltaDor.login(name, pwd);
				resMap = new HashMap<String, Object>();
				resMap = JsonUtil.getMap(content);
				ecode = resMap.get("code").toString();
				if (ecode.equals("2")) {
					msg.what = 9;// 用户名或密码错误
					updateDate.sendMessage(msg);
					intent = new Intent(PhoneRegActivity.this,
							LoginActivity.class);
					intent.putExtra("userId", userId);
					finish();
					startActivity(intent);
				} else if (ecode.equals("3")) {
					msg.what = 9;// 用户名或密码错误
					updateDate.sendMessage(msg);
					intent = new Intent(PhoneRegActivity.this,
							LoginActivity.class);

					intent.putExtra("userId", userId);
					finish();
					startActivity(intent);

				} else if (ecode.equals("0")) {
					intent = new Intent(PhoneRegActivity.this,
							GuideActivity.class);
					intent.putExtra("userId", userId);
					finish();
					startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.what = 9;// 用户名或密码错误
				updateDate.sendMessage(msg);
				intent = new Intent(PhoneRegActivity.this,
						LoginActivity.class);
				intent.putExtra("userId", userId);
				finish();
				startActivity(intent);
			}
		} else {
			// Any registration code other than "0", "2" or "3" is reported as a failed
			// registration.
			msg.what = 7;// 注册失败
			updateDate.sendMessage(msg);
		}

	}

	/**
	 * The handler is built with the activity object, on the main thread, so toasts requested from
	 * checkReg's background work are shown on that thread using context.
	 */
	Handler updateDate = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				ShowDialog.showMessageInToast(context, "请输入验证码", true);
				break;
			case 2:
				ShowDialog.showMessageInToast(context, "密码不能为空", true);
				break;
			case 3:
				ShowDialog.showMessageInToast(context, "请输入正确邮箱", true);
				break;
			case 4:
				ShowDialog.showMessageInToast(context, "请输入正确密码", true);
				break;
			case 5:
				ShowDialog.showMessageInToast(context, "连接服务器失败", true);
				break;
			case 6:
				ShowDialog.showMessageInToast(context, "您所输入的邮箱已被注册", true);
				break;
			case 7:
				ShowDialog.showMessageInToast(context, "注册失败", true);
				break;
			case 8:
				ShowDialog.showMessageInToast(context, "无网络连接", true);
				break;
			case 9:
				ShowDialog.showMessageInToast(context, "用户名或密码错误", true);
				break;
			case 10:
				ShowDialog.showMessageInToast(context, "请输入正确手机号码", true);
				break;
			case NUM_ERROR:
				ShowDialog.showMessageInToast(context, "手机号码校验错误", true);
				break;
			case MSG_SEND_FAILED:
				ShowDialog.showMessageInToast(context, "短消息发送失败", true);
				break;
			case TIMES_LIMIT:
				ShowDialog.showMessageInToast(context, "达到验证码发送次数限制", true);
				break;
			case FREQUENT:
				ShowDialog.showMessageInToast(context, "验证码发送太频繁", true);
				break;
			default:
				break;
			}
		}
	};

	public class DownloadStatesTask extends
			AbstractRestTask<String, Void, Void> {
		String name;
		String pwd;
		String checkCode;
		/**
		 * This constructor leaves name, pwd and checkCode null, so checkReg would receive nulls.
		 */
		public DownloadStatesTask(ActivityAsync activity) {
			super(activity);
		}
		public DownloadStatesTask(ActivityAsync activity,String name, 
				String pwd,String checkCode) {
			super(activity);
			this.name = name;
			this.pwd = pwd;
			this.checkCode = checkCode;
		}

		/**
		 * Nothing is refreshed here, because checkReg reports results through updateDate and
		 * starts the next activity itself.
		 */
		@Override
		protected void refresh(Void result) {
		}

		@Override
		protected CharSequence getMessage() {
			// Supplies the R.string.text_loading text as the task's message.
			return PhoneRegActivity.this.getResources().getString(R.string.text_loading);
		}

		@Override
		protected Void doInBackground(String... params) {
			// Exceptions from checkReg are only printed to standard output, so the user sees no
			// toast for them.
			try {
				checkReg(name, pwd, checkCode);
			} catch (Exception e) {
				System.out.println("注册异常" + e);
			}
			return null;
		}
	}
}
