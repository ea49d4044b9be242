/*
 * Reads the user id and token from the ndsuserInfo preferences on create, then on submit checks
 * the text and reads the server reply. A reply whose code is "0" closes the screen. A null map,
 * any other code or an empty reply shows a toast and clears the input. The advice call runs inside
 * the click handler itself.
 */
package com.solvolia.activity.suggest;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvolia.activity.R;
import com.solvolia.activity.view.MySuggestEditor;
import com.solvolia.util.JsonUtil;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.SysApplication;

import java.util.Map;

import jaltaDor.com.nds.JaltaDor;

/**
 * Feedback form that sends the trimmed text through JaltaDor.advice with the stored token and uid.
 */
public class SuggestActivity extends Activity {
	
	private String token;
	private String uid;
	private String space;
	private String homeSpace;
	private ImageView reback;
	// 监听输入框加载
	private MySuggestEditor suggest;
	private TextView text;
	private ImageView submit;
	private Context contexts;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggest);
		SysApplication.getInstance().addActivity(this);
		contexts = this;
		
		// 返回按钮
		reback = (ImageView) findViewById(R.id.reback);
		reback.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
		// 意见提交框
		suggest = (MySuggestEditor) findViewById(R.id.suggest_txt);
		// 提交按钮
		submit = (ImageView) findViewById(R.id.button_submit);
		submit.setOnClickListener(new Onclick());
		// 获取用户信息
		SharedPreferences sp = getSharedPreferences("ndsuserInfo",
				Context.MODE_PRIVATE);
		// Missing preferences leave these as empty strings, which are still passed to advice.
		uid = sp.getString("userId", "");
		homeSpace = sp.getString("homeSpace", "");
		space = sp.getString("space", "");
		token = sp.getString("usr_token", "");
	}

	// 提交按钮
	class Onclick implements View.OnClickListener {
		public void onClick(View v) {
			
			// Whitespace-only input counts as empty and gets the prompt toast.
			if (suggest.getText().toString().trim() != null && !suggest.getText().toString().trim().equals("")){
				// 判断意见是否在150个字以内
				int length = suggest.getText().toString().trim().length();
				// The limit applies to the trimmed length: 150 chars are sent, while 151 show the
				// limit toast and keep the text for editing.
				if (length > 150) {
					ShowDialog.showMessageInToast(contexts, "最大可输入150个字符", true);
				} else {
					JaltaDor jaltador = new JaltaDor();
					String content = jaltador.advice(token,uid, suggest.getText().toString().trim());
					// An empty reply and a null reply both get the connection-failure toast.
					if (!"".equals(content)&&content != null){
						Map<String,Object> map = JsonUtil.getMap(content);
						// A null map from JsonUtil.getMap gets the re-login toast rather than the
						// failure one.
						if (map == null) {
							ShowDialog.showMessageInToast(contexts, "网络异常，请重新登录", true);
							suggest.setText("");
						}else if (map.get("code").toString().equals("0")) {
							ShowDialog.showMessageInToast(contexts, "提交成功", true);
							finish();
						} else {
							ShowDialog.showMessageInToast(contexts, "提交失败", true);
							// 清空输入框
							suggest.setText("");
						}
					}else{
						ShowDialog.showMessageInToast(contexts, "连接服务器失败", true);
						suggest.setText("");
					}
				}
			} else {
				ShowDialog.showMessageInToast(contexts, "请输入您的意见", true);
			}
		}
	}

	
	// 手机返回键
	@Override
	public void onBackPressed() {
		try {
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
