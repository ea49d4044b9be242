/*
 * Emails share links for a set of saved items. onCreate reads the item ids, names, uid and token
 * from the launching intent, fills a read-only mail body that includes a newly generated password,
 * and offers address completions built from a fixed list of domain suffixes as the user types.
 * Tapping send checks each comma-separated address, then MailTask calls ShareLink.sendMail off the
 * main thread with the ids, the recipients and that password. The reply code passes to shareLink,
 * which posts a message to handler for a toast and closes the screen. The fields receiver, l_pwd
 * and info are shared between the UI thread and the task.
 */
package com.solvolia.activity.share;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvolia.activity.R;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.android.AbstractRestTask;
import com.solvolia.android.ActivityAsync;
import com.solvolia.util.JsonUtil;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jaltaDor.com.nds.ShareLink;

public class MailSendActivity extends AbstractAsyncActivity {
	private TextView mailBack;
	private AutoCompleteTextView mailRec;
	private EditText mailCon;
	private ImageView send;

	/**
	 * The send click sets this before it starts MailTask, which reads it, so it always holds the
	 * addresses that passed the check.
	 */
	private String[] receiver;// 邮件接收人
	private String[] f_ids;// 收藏的id
	private String names = "";
	/**
	 * Set back to true after a failed check, so the next tap starts from a passing state.
	 */
	private boolean check = true;
	/**
	 * Domain suffixes, each beginning with "@", split from the list in onCreate.
	 */
	private String[] result_about_a;

	private String uid;
	private String token;
	/**
	 * The same random value appears in the mail body and is passed to sendMail.
	 */
	private String l_pwd;

	/**
	 * Written on the task's worker thread from the reply's "info" key and read later by handler.
	 */
	private String info = "";// 错误提示

	/**
	 * Message codes for handler. FAIL also covers a reply that does not parse as a map, and
	 * NETFAIL covers an empty reply.
	 */
	static final int SUCCESS = 0;
	static final int FAIL = 4;
	static final int NUMFAIL = 5;
	static final int SIZEFAIL = 6;
	static final int LINKNUMFAIL = 7;
	static final int NETFAIL = 8;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(com.solvolia.activity.R.layout.mail_send);
		Intent intent = getIntent();
		// The ids arrive as one comma-separated string, so "12,15" becomes two ids.
		f_ids = intent.getStringExtra("f_ids").split(",");
		names = intent.getStringExtra("f_names");
		uid = intent.getStringExtra("uid");
		token = intent.getStringExtra("token");
		SharedPreferences setting = getSharedPreferences("ndsuserInfo",
				Context.MODE_PRIVATE);
		// The sender name for the mail body, or empty if none is stored.
		String username = setting.getString("name", "");
		mailBack = (TextView) findViewById(R.id.mail_back);
		mailBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}

		});

		mailCon = (EditText) findViewById(R.id.mail_con);
		send = (ImageView) findViewById(R.id.mail_send);
		send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String repArr = mailRec.getText().toString().trim();
				repArr = repArr.replace("，", ",");
				if (!"".equals(repArr)) {
					receiver = repArr.split(",");
					// Stops at the first address that fails StringUtil.isEmail.
					for (int i = 0; i < receiver.length; i++) {
						if (StringUtil.isEmail(receiver[i])) {
							continue;
						} else {
							check = false;
							break;
						}
					}
					if (check) {
						new MailTask(MailSendActivity.this).execute();
					} else {
						check = true;
						ShowDialog.showMessageInToast(MailSendActivity.this,
								"请输入正确邮箱地址", true);
					}
				} else {
					ShowDialog.showMessageInToast(MailSendActivity.this,
							"请输入收件人地址", true);
				}

			}

		});

		String emails = "@qq.com,@163.com,@126.com,@sina.com,@gmail.com,@yahoo.com.cn,@sohu.com,@139.com,@yahoo.cn";
		result_about_a = emails.split(",");

		// 显示邮件正文及密码
		l_pwd = StringUtil.getRanString();
		System.out.println("name===============" + names);
		String info = StringUtil.getMailInfo(username, names, l_pwd);
		mailCon.setText(info);
		// Disabled once the text is set, so the user cannot edit the body or the password.
		mailCon.setEnabled(false);

		// The send listener reads mailRec only when clicked, which happens after this assignment.
		mailRec = (AutoCompleteTextView) findViewById(R.id.mail_rec);
		final MyAdatper adapter = new MyAdatper(this);
		mailRec.setAdapter(adapter);
		mailRec.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String input = s.toString().trim();
				System.out.println(input);
				// Cleared on every change. When the input holds a comma, nothing is added and the
				// dropdown is not refreshed.
				adapter.mList.clear();
				input = input.replace("，", ",");
				if (input.indexOf(",") < 0) {// 如果不包含,
					if (input.length() > 0) {
						for (int i = 0; i < result_about_a.length; i++) {
							// The text before the first "@" is the name and the text after the
							// last "@" filters suffixes. For example, "tom@x" keeps each suffix
							// that contains "x" and offers "tom" plus that suffix.
							if (input.indexOf("@") >= 0) {
								String temp = input.substring(0, input
										.indexOf("@"));
								System.out.println(temp);
								String temp1 = input.substring(input
										.lastIndexOf("@") + 1, input.length());
								System.out.println(temp1);
								if (result_about_a[i].indexOf(temp1) >= 0) {
									adapter.mList.add(temp + result_about_a[i]);
								} else {
									continue;
								}
							} else {
								// Without "@", every suffix is offered, so "tom" gives nine
								// entries.
								adapter.mList.add(input + result_about_a[i]);
							}

						}
					}
					// Runs even for empty input, when the list is empty.
					adapter.notifyDataSetChanged();
					mailRec.showDropDown();
				}
			}

		});
		// Completion starts after one character.
		mailRec.setThreshold(1);
	}

	/**
	 * Shows the list that the text watcher fills directly. Its filter passes that list through
	 * unchanged.
	 */
	class MyAdatper extends BaseAdapter implements Filterable {
		private Context mContext;
		List<String> mList;

		public MyAdatper(Context context) {
			mContext = context;
			mList = new ArrayList<String>();
		}

		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList == null ? null : mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused. Otherwise a new black-text TextView is made.
			if (convertView == null) {
				TextView tv = new TextView(mContext);
				tv.setTextColor(Color.BLACK);
				convertView = tv;
			}
			TextView txt = (TextView) convertView;
			txt.setText(mList.get(position));
			return txt;
		}

		private MyFilter mFilter;

		@Override
		public Filter getFilter() {
			if (mFilter == null) {
				mFilter = new MyFilter();
			}
			return mFilter;
		}

		private class MyFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				if (mList == null) {
					mList = new ArrayList<String>();
				}
				results.values = mList;
				results.count = mList.size();
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// An empty result invalidates the adapter instead of only refreshing it.
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		}
	}

	/**
	 * Runs sendMail on a worker thread. Its refresh override hands the result code to shareLink.
	 */
	private class MailTask extends AbstractRestTask<String, Void, String> {

		private Map<String, String> message;

		public MailTask(ActivityAsync activity) {
			super(activity);
		}

		@Override
		protected String doInBackground(String... params) {
			// The result is "" on an exception or when the reply is empty or not a map, and
			// otherwise the server's "code" as a string.
			String code = null;
			try {
				code = "";
				ShareLink sdk = new ShareLink();
				String res = sdk.sendMail(uid, token, f_ids, receiver, l_pwd);
				// An empty or null reply posts NETFAIL here, and code stays "".
				if (res != null && !"".equals(res)) {
					Map<String, Object> map = JsonUtil.getMap(res);
					if (map != null) {
						// If the map has no "code" key this gives "null", which matches no branch
						// in shareLink, so no toast appears.
						code = String.valueOf(map.get("code"));
						if (map.containsKey("info"))
							info = String.valueOf(map.get("info"));
					} else {
						// A reply that does not parse as a map posts FAIL, and code stays "".
						Message ms = new Message();
						ms.what = FAIL;
						handler.sendMessage(ms);
					}
				} else {
					Message ms = new Message();
					ms.what = NETFAIL;
					handler.sendMessage(ms);
				}
			} catch (Exception ex) {
				code = "";
			}
			return code;
		}

		@Override
		protected void refresh(String result) {
			shareLink(result);
		}

		@Override
		protected CharSequence getMessage() {
			// Text shown while the task runs.
			return "发送邮件请稍候...";
		}
	}

	/**
	 * Codes 3, 4 and 5 show the server's "info" text stored by the task. Any other code shows no
	 * toast.
	 */
	private void shareLink(String code) {
		// "" comes from an exception, an empty reply or an unparsed reply in doInBackground.
		if ("".equals(code)) {
			Message ms = new Message();
			ms.what = NETFAIL;
			handler.sendMessage(ms);
		} else if ("0".equals(code)) {
			Message ms = new Message();
			ms.what = SUCCESS;
			handler.sendMessage(ms);
		} else if ("1".equals(code)) {
			Message ms = new Message();
			ms.what = FAIL;
			handler.sendMessage(ms);
		} else if ("3".equals(code)) {
			Message ms = new Message();
			ms.what = NUMFAIL;
			handler.sendMessage(ms);
		} else if ("4".equals(code)) {
			Message ms = new Message();
			ms.what = SIZEFAIL;
			handler.sendMessage(ms);
		} else if ("5".equals(code)) {
			Message ms = new Message();
			ms.what = LINKNUMFAIL;
			handler.sendMessage(ms);
		}
		// The screen closes after every code, including ones that match no branch.
		this.finish();
	}

	/**
	 * Created with the activity, so handleMessage runs on that thread. This lets doInBackground
	 * post toasts from its worker thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SUCCESS:
				ShowDialog.showMessageInToast(MailSendActivity.this, "分享成功",
						true);
				break;
			case FAIL:
				ShowDialog.showMessageInToast(MailSendActivity.this,
						"失败-服务端异常", true);
				break;
			case NUMFAIL:
				// Shows the text the task stored in info, or "" if the reply had no "info" key.
				ShowDialog.showMessageInToast(MailSendActivity.this, info, true);
				break;
			case SIZEFAIL:
				ShowDialog.showMessageInToast(MailSendActivity.this, info, true);
				break;
			case LINKNUMFAIL:
				ShowDialog.showMessageInToast(MailSendActivity.this, info, true);
				break;
			case NETFAIL:
				ShowDialog.showMessageInToast(MailSendActivity.this, "连接服务器失败",
						true);
				break;
			default:
				break;
			}
		}
	};

}
