package com.solvolia.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

import com.solvolia.activity.BaseActivity;
import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.ViewPagerActivity;
import com.solvolia.activity.login.LoginActivity;
import com.solvolia.activity.suggest.SuggestActivity;
import com.solvolia.sqliteHelper.CheckUpdateTable;
import com.solvolia.util.JsonUtil;
import com.solvolia.util.StringUtil;
import com.solvolia.util.file.FileUtil;

import jaltaDor.com.nds.JaltaDor;

/**
 * 个人中心: page D of ViewPagerActivity. It shows the account (name, nickname, space), the message
 * and auto-backup states, switches "Wi-Fi only", clears the phone's copies, logs out and opens the
 * setting screens. Those screens write the shown texts straight into the statics below.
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
	private TextView name_text;
	private TextView nickname_text;
	private ProgressBar progress;
	private TextView space_text;
	private TextView libspace_text;
	/**
	 * The tables that cache the server's listings, each with a userid column.
	 */
	private static final String[] LISTINGS = { "f_filelist", "image_info", "catege_filelist", "family_filelist",
			"family_Photolist", "creatshare_info", "reciveshare_info" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		settingActivity = this;
		preferences = getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE);
		message_off = (TextView) findViewById(R.id.message_off);
		pic_atuo = (TextView) findViewById(R.id.pic_auto);
		wifi_image = (ImageView) findViewById(R.id.setting_wifi_image);
		name_text = (TextView) findViewById(R.id.setting_name_text);
		nickname_text = (TextView) findViewById(R.id.setting_nickname_text);
		progress = (ProgressBar) findViewById(R.id.setting_progress);
		space_text = (TextView) findViewById(R.id.setting_space_text);
		libspace_text = (TextView) findViewById(R.id.setting_libspace_text);
		findViewById(R.id.setting_wifi).setOnClickListener(this);
		findViewById(R.id.setting_clear).setOnClickListener(this);
		findViewById(R.id.setting_zhuxiao).setOnClickListener(this);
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
		final String uid = preferences.getString("userId", "");
		switch (v.getId()) {
		case R.id.setting_wifi:
			// onlywifi "0" backs up over Wi-Fi only, as AutoPicActivity's wifi_check stores it.
			String wifi = "0".equals(preferences.getString("onlywifi", "")) ? "1" : "0";
			preferences.edit().putString("onlywifi", wifi).commit();
			CheckUpdateTable.upPicup(this, uid, wifi, preferences.getString("imageup", ""));
			refreshPic();
			break;
		case R.id.setting_clear:
			FileUtil.deleteAllFile(Environment.getExternalStorageDirectory() + "/nds/temp/" + uid + "/");
			CheckUpdateTable table = new CheckUpdateTable();
			for (String listing : LISTINGS) {
				table.delete(this, listing, "userid=?", new String[] { uid });
			}
			Toast.makeText(this, "缓存已清除", Toast.LENGTH_SHORT).show();
			break;
		case R.id.setting_zhuxiao:
			final String token = preferences.getString("usr_token", "");
			new Thread() {
				public void run() {
					new JaltaDor().logout(uid, token);
				}
			}.start();
			// Without the saved password neither NdsActivity nor LoginActivity logs in by itself, and
			// without the name an offline start no longer opens this user's tabs.
			preferences.edit().remove("pwd").remove("usr_token").remove("name").commit();
			((MyApp) getApplication()).whichspace = 1; // the next tabs open on 我的文件, as a new start
			startActivity(new Intent(this, LoginActivity.class));
			ViewPagerActivity.pagerActivity.finish();
			break;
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
		refreshAccount();
	}

	/**
	 * Shows the name saved at login, then the nickname (/usr/profile) and the used and free space
	 * (/account/spaceinfo) as the server answers.
	 */
	private void refreshAccount() {
		name_text.setText(preferences.getString("name", ""));
		final String uid = preferences.getString("userId", "");
		final String token = preferences.getString("usr_token", "");
		new Thread() {
			public void run() {
				JaltaDor jaltaDor = new JaltaDor();
				final Map profile = JsonUtil.getMap(jaltaDor.getProfile(token, uid));
				final Map space = JsonUtil.getMap(jaltaDor.getSpace(token, uid));
				runOnUiThread(new Runnable() {
					public void run() {
						if (profile != null && profile.get("nickname") != null) {
							nickname_text.setText(profile.get("nickname").toString());
						}
						if (space != null && "0".equals(String.valueOf(space.get("code")))) {
							long used = Long.parseLong(space.get("used").toString());
							long total = Long.parseLong(space.get("total").toString());
							progress.setProgress((int) (used * 100 / total));
							space_text.setText("已用" + StringUtil.FormetFileSize(used));
							libspace_text.setText("剩余" + StringUtil.FormetFileSize(total - used));
						}
					}
				});
			}
		}.start();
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
