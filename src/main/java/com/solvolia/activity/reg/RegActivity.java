/*
 * Registers a new account from a name and password form, then signs the user in on success. The
 * Onclick listener validates the input on the UI thread and starts a DownloadStatesTask, whose
 * background work runs checkReg. checkReg asks the server in turn whether the account exists,
 * registers it, and logs in, each time parsing the JSON reply's "code" field. Every outcome it
 * reports goes back as a Message whose what value picks the toast shown by the updateDate handler,
 * so UI work stays off the background thread. After registration, the push alias is set to the
 * returned space id, and gotResult retries that once if the push service reports a failure.
 */
package com.solvolia.activity.reg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.ViewPagerActivity;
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
import java.util.Set;

import jaltaDor.com.nds.JaltaDor;

@SuppressLint("NewApi")
public class RegActivity extends AbstractAsyncActivity implements TagAliasCallback{
	private EditText reg_name, reg_pwd;
	private TextView text;
	private Button reg_button;
	private Context context;
	private Handler mHandler;
	private ImageView reback;
	private ImageView count_cancle,pwd_cancle;
    private int state=0;
    /**
     * Space id from the registration reply. It is written by checkReg before the alias is set, so
     * the alias retry in gotResult can reuse it.
     */
    private String space;
    /**
     * Limits gotResult to one alias retry, so a failure that keeps repeating cannot loop through
     * setAliasAndTags forever.
     */
    private boolean aliasRetried = false;
	/**
	 * Each server code exists twice, as a String matched against the reply's "code" and as an int
	 * with the same number. That lets a result be sent unchanged as Message.what and matched in
	 * updateDate, e.g. "20017" becomes what 20017, the "sent too often" toast.
	 */
	public static final String PHONE_NUM_ERROR = "20010";//手机号码错误
	public static final int NUM_ERROR = 20010;//手机号码错误
	public static final String SHORT_MSG_SEND_FAILED = "20020";//短消息发送失败
	public static final int MSG_SEND_FAILED = 20020;//短消息发送失败
	public static final String SEND_TIMES_LIMIT = "20016";//验证码发送次数限制
	public static final int TIMES_LIMIT = 20016;//验证码发送次数限制
	public static final String SEND_FREQUENT = "20017";//验证码发送太频繁
	public static final int FREQUENT = 20017;//验证码发送太频繁
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Disk and network access on the main thread is only logged, but the VM policy below kills
		// the process when an SQLite object is leaked, so any cursor or database opened by code
		// reachable from here must be closed.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build()); 
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
				.build());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_reg);
		// The activity is registered with two app-wide activity lists, presumably so they can
		// finish it together with other screens.
		SysApplication.getInstance().addActivity(this);
		this.context = this;
		MyApp.getInstance().addActivity(this);
		this.getResources();
		reg_name = (EditText) findViewById(R.id.reg_name);
		reg_pwd = (EditText) findViewById(R.id.reg_pwd);
		count_cancle = (ImageView) findViewById(R.id.account_cancle);
		pwd_cancle = (ImageView) findViewById(R.id.password_cancle);
		// Masks the password field as dots.
		reg_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
		reback = (ImageView) findViewById(R.id.reback);
		reback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RegActivity.this.finish();
			}
		});
		reg_button = (Button) findViewById(R.id.reg_button);
		reg_button.setOnClickListener(new Onclick());

		text = (TextView) findViewById(R.id.protocol);
		text.setText(Html.fromHtml("<font size=1 color =#00a287>"
				+ "<a href=\"http://www.sample-vendor.example/indexpage/agreement.html\">查看协议</a></font>"));
		// Makes the link in the agreement text, built from HTML above, open when tapped instead of
		// showing as plain text.
		text.setMovementMethod(LinkMovementMethod.getInstance());
		//用户名输入框一键清空
		count_cancle.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				reg_name.setText("");
				count_cancle.setVisibility(View.INVISIBLE);
			}
		});
		//密码输入框一键清空
		pwd_cancle.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				reg_pwd.setText("");
				pwd_cancle.setVisibility(View.INVISIBLE);
			}
		});
		
		//用户名输入框添加监听
		reg_name.addTextChangedListener(new android.text.TextWatcher() {
			// The clear icon follows the text: hidden once the field is empty, e.g. after the
			// icon's own click empties it, and shown again as soon as a character is typed.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
  			if(TextUtils.isEmpty(s)){
			   count_cancle.setVisibility(View.INVISIBLE);
  		      }else{
			  count_cancle.setVisibility(View.VISIBLE);
  		      }
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
			
			public void afterTextChanged(Editable s) {
			}
		}); 
		//密码输入框添加监听
		reg_pwd.addTextChangedListener(new android.text.TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(TextUtils.isEmpty(s)){
		    	 pwd_cancle.setVisibility(View.INVISIBLE);
  		       }else{
			  pwd_cancle.setVisibility(View.VISIBLE);
  		        }
				}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
				
			public void afterTextChanged(Editable s) {
			}
			});
		//添加获焦事件
		reg_name.setOnFocusChangeListener(new  View.OnFocusChangeListener(){
			@Override
			 public void onFocusChange(View v, boolean hasFocus)  
		        {  
				// Shows the clear icon only while this field has focus and holds text, so at most
				// one of the two clear icons is visible at a time.
				if(hasFocus==false)
				{
					count_cancle.setVisibility(View.INVISIBLE);
				}
				else if(hasFocus&&reg_name.getText().length()>0)
				{
					count_cancle.setVisibility(View.VISIBLE);
				}
				else{
				  count_cancle.setVisibility(View.INVISIBLE);}
					
				}});
				 
			reg_pwd.setOnFocusChangeListener(new  View.OnFocusChangeListener(){
				@Override
				 public void onFocusChange(View v, boolean hasFocus)  
			        {  
					if(hasFocus==false)
					{
					pwd_cancle.setVisibility(View.INVISIBLE);
					}
					else if(hasFocus&&reg_pwd.getText().length()>0)
					{
						pwd_cancle.setVisibility(View.VISIBLE);
					}
					else{
						pwd_cancle.setVisibility(View.INVISIBLE);}
				
					}});
				}


	/**
	 * Runs on the task's worker thread and makes blocking server calls, so it never touches views
	 * and reports each result by sending a Message to updateDate. The calls form a chain:
	 * existence check, then registration, then login, and a failure or an unparseable reply at any
	 * step ends the chain with what 5.
	 */
	private void checkReg(final String name, final String pwd,final boolean isphone) {
		Message m = new Message();
		JaltaDor sdk = new JaltaDor();
		String content = sdk.UserExist(name);
		if (content == null || "".equals(content)) {
			m.what = 5;
			updateDate.sendMessage(m);
		} else {
			Map<String, Object> map = new HashMap<String, Object>();
			map = JsonUtil.getMap(content);
			if (map == null) {
				m.what = 5;
				updateDate.sendMessage(m);
			} else {
				// String.valueOf turns a missing "code" into the text "null", which does not equal
				// "1", so such a reply is treated as a free name and registration goes ahead.
				String exist_code = String.valueOf(map.get("code"));
				if (exist_code.equals("1")) {
					m.what = 6;
					updateDate.sendMessage(m);
				} else if(isphone==false) {
					try {
						content = sdk.regUser(name, pwd, "");
					} catch (Exception e) {
						m.what = 5;
						updateDate.sendMessage(m);
						return;
					}
					if (!"".equals(content) && content != null) {
						map = new HashMap<String, Object>();
						map = JsonUtil.getMap(content);
						if (map == null) {
							m.what = 5;
							updateDate.sendMessage(m);
						} else {
							Object code = map.get("code");
							String value = code.toString();
							String user_id = "";
							// Registration codes "2" and "3" both show what 3, the "enter a
							// correct email" toast.
							if (value.equals("2")) {
								m.what = 3;
								updateDate.sendMessage(m);
							} else if (value.equals("3")) {
								m.what = 3;
								updateDate.sendMessage(m);
							} else if (value.equals("0") || value.equals("5")) {
						    	Object obj = map.get("usr_id");
								Object obj1 = map.get("usr_token");
                                String home_id = String.valueOf(map.get("home_id"));
                                space = String.valueOf(map.get("space_id"));
								user_id = obj.toString();
								String usr_token = obj1.toString();
                                CheckUpdateTable.insertUserData(context, user_id, "", "");
								// The stored name, password, id, token and space ids are what
								// later screens read back from the "ndsuserInfo" preferences.
								// homeSpace and myspace both start with the home id.
								SharedPreferences usrInfo = getSharedPreferences("ndsuserInfo",
										Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = usrInfo.edit();
								editor.putString("name", name);
								editor.putString("pwd", pwd);
								editor.putString("userId", user_id);
								editor.putString("homeSpace", home_id);
								editor.putString("myspace", home_id);
								editor.putString("space", space);
								editor.putString("usr_token", usr_token);
								editor.putString("onlywifi","");
								editor.putString("imageup","");
								editor.commit();
								// The push service is set up only now, once a user id and space id
								// exist. The space id becomes the alias, and this activity, as
								// TagAliasCallback, gets the outcome in gotResult.
								JPushInterface.setDebugMode(true);
								 JPushInterface.init(this);
								//自定义通知栏显示
									 BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(getApplicationContext());
									 builder.statusBarDrawable = R.drawable.notif_log;
									 JPushInterface.setDefaultPushNotificationBuilder(builder);
								//设置推送别名
						    	 JPushInterface.setAliasAndTags(getApplicationContext(), space,null,this);	 
								// Logs in right after registering. Codes "2" and "3" (what 9,
								// wrong credentials) and any exception all send the user to
								// LoginActivity with the new user id. Code "0" opens
								// ViewPagerActivity directly. Any other code leaves this screen
								// open with no message.
								try {
									content = sdk.login(name, pwd);
									map = new HashMap<String, Object>();
									map = JsonUtil.getMap(content);
									code = map.get("code");
									value = code.toString();
									if (value.equals("2")) {
										m.what = 9;
										updateDate.sendMessage(m);
										Intent intent = new Intent(RegActivity.this,LoginActivity.class);
										intent.putExtra("userId", user_id);
										finish();
										startActivity(intent);
										
									} else if (value.equals("3")) {
										m.what = 9;
										updateDate.sendMessage(m);
										Intent intent = new Intent(RegActivity.this,LoginActivity.class);
										intent.putExtra("userId", user_id);
										finish();
										startActivity(intent);
									} else if (value.equals("0")) {
										Intent intent = new Intent(RegActivity.this,ViewPagerActivity.class);
										intent.putExtra("userId", user_id);
										finish();
										startActivity(intent);
							            // GuideActivity exposes a static reference to its running
							            // instance. It is closed here so that Back from the main
							            // pager does not return to the guide.
							            if (GuideActivity.activity!=null){
							            	GuideActivity.activity.finish();}
									}
								} catch (Exception e1) {
									e1.printStackTrace();
									m.what = 5;
									updateDate.sendMessage(m);
									Intent intent = new Intent(RegActivity.this,LoginActivity.class);
									intent.putExtra("userId", user_id);
									finish();
									startActivity(intent);
								}
							} else {
								m.what = 7;
								updateDate.sendMessage(m);
							}
						}
					} else {
						m.what = 5;
						updateDate.sendMessage(m);
					}
				
				} else	if (isphone == true) {//判断是否为手机账号注册
				try {	
	                // A reply of "0" moves on to PhoneRegActivity with the name and password. The
	                // four known error codes each get their own toast. An unlisted code shows
	                // nothing.
	                String code=sdk.phoneValidator(name);
					Map map1 = JsonUtil.getMap(code);
					String res=map1.get("code").toString();
					if("0".equals(res)){
					Intent intent=new Intent(RegActivity.this,PhoneRegActivity.class);
					intent.putExtra("name", name);
					intent.putExtra("pwd", pwd);
					startActivity(intent);
					}
					else if(PHONE_NUM_ERROR.equals(res)){
						m.what=NUM_ERROR;
						updateDate.sendMessage(m);
					}
					else if(SHORT_MSG_SEND_FAILED.equals(res)){
						m.what=MSG_SEND_FAILED;
						updateDate.sendMessage(m);
					}
					else if(SEND_TIMES_LIMIT.equals(res)){
						m.what=TIMES_LIMIT;
						updateDate.sendMessage(m);
					}
					else if(SEND_FREQUENT.equals(res)){
						m.what=FREQUENT;
						updateDate.sendMessage(m);
					}
				} catch (Exception e) {
					             m.what = 5;
								 updateDate.sendMessage(m);
							
				}
				
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		try {
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Created with the activity on the main thread, so messages sent from the worker thread are
	 * handled there and toasts can be shown. Values 1 to 10 come from this class's own checks and
	 * results. The four large values are the server codes passed through unchanged.
	 */
	Handler updateDate = new Handler() {
		@Override
		public void handleMessage(Message m) {
			switch (m.what) {
			case 1:
				ShowDialog.showMessageInToast(context, "请输入邮箱地址", true);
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
				ShowDialog.showMessageInToast(context, "您所输入的帐号已被注册", true);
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

	/**
	 * Checks run in a fixed order and stop at the first failure: network (8), empty name (1),
	 * empty password (2), not an email (3), name over 32 characters (3), password length outside 6
	 * to 16 (4). Only input that passes every check starts the background task.
	 */
	class Onclick implements View.OnClickListener {@Override
		public void onClick(View v) {
		final String name = reg_name.getText().toString().trim();
		// Both values are trimmed first, so a password typed as "  abc123  " counts as 6
		// characters and passes the length check.
		final String pwd = reg_pwd.getText().toString().trim();
		boolean flag = NetConnection.isNetworkAvailable(RegActivity.this);
		if (!flag) {
			Message m = new Message();
			m.what = 8;
			updateDate.sendMessage(m);
		} else {
			Message m = new Message();
			if (StringUtil.isEmpty(name)) {
				m.what = 1;
				updateDate.sendMessage(m);
			} else if ("".equals(pwd)) {
				m.what = 2;
				updateDate.sendMessage(m);
			} else if (!StringUtil.isEmail(name)) {
				m.what = 3;
				updateDate.sendMessage(m);
			} else {
				boolean isphone=false;
				if (name.length() > 32) {
					m.what = 3;
					updateDate.sendMessage(m);
				} else {
					if (pwd.length() < 6 || pwd.length() > 16) {
						m.what = 4;
						updateDate.sendMessage(m);
					} else {
						// The task is given the trimmed values, so it never reads the views from
						// its worker thread.
						new DownloadStatesTask(RegActivity.this,name,pwd,isphone).execute();
					}
				}
			}
		}
	}
	}
	/**
	 * Background task that carries the form values into checkReg. The execute params are ignored,
	 * and refresh does nothing, because checkReg reports through updateDate and starts the next
	 * activity itself.
	 */
	public class DownloadStatesTask extends AbstractRestTask<String, Void, Void> {
		String name;
		String pwd;
		boolean isphone=false;
		public DownloadStatesTask(ActivityAsync activity) {
			super(activity);
		}
		public DownloadStatesTask(ActivityAsync activity,String name,String pwd,boolean isphone) {
			super(activity);
			this.name=name;
			this.pwd=pwd;
			this.isphone=isphone;
		}
		@Override
		protected CharSequence getMessage() {
			Resources resources = RegActivity.this.getResources();
			return resources.getString(R.string.text_loading);
		}
		@Override
		protected Void doInBackground(String... params) {
			try {
				checkReg(name,pwd,isphone);
			} catch (Exception e) {
				System.out.println("注册异常" + e);
				updateDate.sendEmptyMessage(5);
			}
			return null;
		}
		@Override
		protected void refresh(Void result) {
		}
	}

	/**
	 * Callback for setAliasAndTags. Code 0 is only logged. Any other code logs the error,
	 * re-initialises push, resumes it if stopped, and reapplies the notification icon.
	 */
	@Override
	public void gotResult(int code, String alias, Set<String> tags) {
		String logs ;
		switch (code) {
		case 0:
			logs = "Set tag and alias success, alias = " + alias + "; tags = " + tags;
			Log.i("ok", logs);
			break;
		default:
			logs = "Failed with errorCode = " + code + " alias = " + alias + "; tags = " + tags;
			Log.e("BAD", logs);
			JPushInterface.init(this);
		    boolean isPush= JPushInterface.isPushStopped(this);
		    if(isPush){
		    	JPushInterface.resumePush(this);
		    }
	    	//自定义通知栏显示
		     BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(getApplicationContext());
		     builder.statusBarDrawable = R.drawable.notif_log;
		     JPushInterface.setDefaultPushNotificationBuilder(builder);
			//设置推送别名
			if (!aliasRetried) {
				aliasRetried = true;
				JPushInterface.setAliasAndTags(getApplicationContext(), space,null,this);	 
			}
		}
	}
}
