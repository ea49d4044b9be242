package com.solvolia.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvolia.activity.BaseActivity;
import com.solvolia.activity.R;
import com.solvolia.activity.suggest.SuggestActivity;

/**
 * 个人中心: page D of ViewPagerActivity. It shows the message and auto-backup states and opens
 * the setting screens. Those screens write the shown texts straight into the statics below.
 */
public class SettingActivity extends BaseActivity implements OnClickListener {

	public static SettingActivity settingActivity;
	/**
	 * "开启"/"关闭" of message notification (MessageSetActivity writes it too).
	 */
	public static TextView message_off;
	/**
	 * "开启"/"关闭" of photo auto-backup (SetAutoPicActivity writes it too).
	 */
	public static TextView pic_atuo;
	/**
	 * on = back up only over Wi-Fi (AutoPicActivity writes it too).
	 */
	public static ImageView wifi_image;

	private SharedPreferences preferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		settingActivity = this;
		preferences = getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE);
		message_off = (TextView) findViewById(R.id.message_off);
		pic_atuo = (TextView) findViewById(R.id.pic_auto);
		wifi_image = (ImageView) findViewById(R.id.setting_wifi_image);
		findViewById(R.id.setting_autopict).setOnClickListener(this);
		findViewById(R.id.setting_autoshare).setOnClickListener(this);
		findViewById(R.id.setting_message).setOnClickListener(this);
		findViewById(R.id.passw).setOnClickListener(this);
		findViewById(R.id.setting_suggest).setOnClickListener(this);
		findViewById(R.id.setting_help).setOnClickListener(this);
		refresh();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_autopict:
			startActivity(new Intent(this, SetAutoPicActivity.class));
			break;
		case R.id.setting_autoshare:
			startActivity(new Intent(this, AutoshareTwoActivity.class));
			break;
		case R.id.setting_message:
			startActivity(new Intent(this, MessageSetActivity.class));
			break;
		case R.id.passw:
			startActivity(new Intent(this, SettingPassWordActivity.class));
			break;
		case R.id.setting_suggest:
			startActivity(new Intent(this, SuggestActivity.class));
			break;
		case R.id.setting_help:
			startActivity(new Intent(this, AboutVersonActivity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * Redraws the whole page from the stored settings.
	 */
	public void refresh() {
		String uid = preferences.getString("userId", "");
		// "messageoff"+uid is "1" while notification is off, "" while on.
		if ("1".equals(preferences.getString("messageoff" + uid, ""))) {
			message_off.setText("关闭");
		} else {
			message_off.setText("开启");
		}
		refreshPic();
	}

	/**
	 * Redraws the auto-backup state: "imageup" and "onlywifi".
	 */
	public void refreshPic() {
		if ("1".equals(preferences.getString("imageup", ""))) {
			pic_atuo.setText("开启");
		} else {
			pic_atuo.setText("关闭");
		}
		if ("0".equals(preferences.getString("onlywifi", ""))) {
			wifi_image.setImageResource(R.drawable.on);
		} else {
			wifi_image.setImageResource(R.drawable.off);
		}
	}
}
