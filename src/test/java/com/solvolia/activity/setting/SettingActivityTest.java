package com.solvolia.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.R;
import com.solvolia.activity.ServerState;
import com.solvolia.activity.Screens;
import com.solvolia.activity.ViewPagerActivity;
import com.solvolia.activity.index.AutoPicActivity;
import com.solvolia.activity.suggest.SuggestActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings page (main tabs, page 4): its states, the screens it opens, and how it follows them. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	@Rule
	public ServerState data = new ServerState();

	private static void assertStates(String message, String backup, int wifiIcon) {
		assertEquals(message, SettingActivity.message_off.getText().toString());
		assertEquals(backup, SettingActivity.pic_atuo.getText().toString());
		assertEquals(wifiIcon, shadowOf(((ImageView) SettingActivity.wifi_image).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void showsTheStatesOpensEachSettingScreenAndFollowsTheirChanges() throws Exception {
		Activity tabs = AppLauncher.register("ivy@example.com", "ivypass1");
		Screens.open(AutoPicActivity.class).findViewById(R.id.pic_close).performClick();
		Screens.forgetStartedScreens();
		tabs.findViewById(R.id.setting).performClick();
		Activity page = SettingActivity.settingActivity;
		assertStates("开启", "关闭", R.drawable.on);

		page.findViewById(R.id.setting_message).performClick();
		Activity messages = Screens.open(MessageSetActivity.class);
		messages.findViewById(R.id.sel_message).performClick();
		messages.finish();
		page.findViewById(R.id.setting_autopict).performClick();
		Activity backup = Screens.open(SetAutoPicActivity.class);
		backup.findViewById(R.id.setting_autoimage).performClick();
		backup.finish();
		assertStates("关闭", "开启", R.drawable.on);

		int[] rows = { R.id.setting_help, R.id.passw, R.id.setting_suggest, R.id.setting_autoshare };
		Class<?>[] screens = { AboutVersonActivity.class, SettingPassWordActivity.class, SuggestActivity.class,
				AutoshareTwoActivity.class };
		for (int i = 0; i < rows.length; i++) {
			page.findViewById(rows[i]).performClick();
			Screens.open(screens[i].asSubclass(Activity.class)).finish();
			Screens.idle();
		}

		// the next start of the main tabs shows the states stored there
		Screens.forgetStartedScreens();
		Activity again = AppLauncher.start(new Intent(RuntimeEnvironment.getApplication(), ViewPagerActivity.class));
		again.findViewById(R.id.setting).performClick();
		assertStates("关闭", "开启", R.drawable.on);
		// and a change made elsewhere shows when the page is turned to
		Screens.prefs().edit().putString("imageup", "0").commit();
		again.findViewById(R.id.home_button).performClick();
		again.findViewById(R.id.setting).performClick();
		assertStates("关闭", "关闭", R.drawable.on);
	}
}
