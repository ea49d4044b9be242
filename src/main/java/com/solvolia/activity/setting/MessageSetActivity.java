/*
 * Lets the current user switch message receiving on or off and lists the families whose messages
 * are not received. Both are read from the "ndsuserInfo" preferences under keys that end with the
 * user id. The toggle writes those preferences and updates a label on the settings screen. The
 * static refresh method lets another screen redraw the family list.
 */
package com.solvolia.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import com.solvolia.activity.BaseActivity;
import com.solvolia.activity.R;
import com.solvolia.util.DataUtil;

public class MessageSetActivity extends BaseActivity {
		private  TableRow selfamily;
		private SharedPreferences preferencest;
		private String uid;
		private String messageDate;
		private TableRow selMessage;
		private String messageoff;
		private ImageView message_img;
		private String fm_name;
		private String fm_id="";
		/**
		 * These static fields point at the views of the most recently created instance, so refresh
		 * can reach them without an instance; refresh needs onCreate to have run first.
		 */
		static ListView list;
		static SimpleAdapter adapter;
		static Context context;
		static TextView nofamily;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_setting);
		context=this;
		preferencest = getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE);
		uid = preferencest.getString("userId", "");
		// A value of "1" means off, and empty means on.
		messageoff = preferencest.getString("messageoff"+uid, "");
		fm_name = preferencest.getString("nofamliyname"+uid, "");//不接收名字
		fm_id = preferencest.getString("nofamliyid"+uid, "");//不接收id
		selMessage = (TableRow) findViewById(R.id.sel_message);
		message_img=(ImageView) findViewById(R.id.setting_message_image);
		if("1".equals(messageoff)){
			message_img.setImageResource(R.drawable.off);
		}else{
			message_img.setImageResource(R.drawable.on);
		}
		// The stored flag is read again on each click, so the toggle follows the saved value
		// rather than the field. Switching on clears the flag and records the current date. The
		// static SettingActivity.message_off label must already exist. selfamily is assigned
		// further down in onCreate, before any click can happen.
		selMessage.setOnClickListener(new OnClickListener() {//设置状态同步
			public void onClick(View v) {
				messageoff = preferencest.getString(
						"messageoff" + uid, "");
				Editor editor = preferencest.edit();
				if ("1".equals(messageoff)) {
					messageDate=DataUtil.getDate();
					editor.putString("messageoff" + uid, "");//开启为空
					editor.putString("messageDate"+uid, messageDate);//开启当前时间
					message_img.setImageResource(R.drawable.on);
					SettingActivity.message_off.setText("开启");
					selfamily.setEnabled(true);
				} else {
					editor.putString("messageoff" + uid, "1");
					message_img.setImageResource(R.drawable.off);
					SettingActivity.message_off.setText("关闭");
					selfamily.setEnabled(false);
				}
				editor.commit();
			}
		});
		nofamily=(TextView)findViewById(R.id.no_family);//不接收的家庭
		selfamily=(TableRow) findViewById(R.id.sel_family);
		selfamily.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent(MessageSetActivity.this,SelFamilyActivity.class);
				startActivity(intent);
			}
		});
		// When messages are off, the family selector is disabled from the start.
		if("1".equals(messageoff)){
			selfamily.setEnabled(false);
		}
		if(fm_name.length()>0){
			showLists();
		}
	}
	private void showLists() {
		// The stored names end with a trailing comma, which is dropped before each comma becomes a
		// line break: "A,B," becomes "A,B" and then "A" and "B" on two lines.
		String name = fm_name.substring(0, fm_name.length() - 1);
		name = name.replace(",", "\n");
		nofamily.setText(name);
	}
	public static void refresh(String fm){
		// An empty string clears the list; any other value is expected to end with a separator, as
		// in showLists.
		if(!"".equals(fm)){
			String name = fm.substring(0, fm.length() - 1);
			name = name.replace(",", "\n");
			nofamily.setText(name);
	}else{
		nofamily.setText("");
		}
	}
}
