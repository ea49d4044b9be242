/*
 * These Robolectric tests drive a newly registered user's main tabs to the settings page and check
 * what it shows and opens. The labels are read from static views on SettingActivity, and the page
 * instance is reached through its static settingActivity field. Stored choices are read through
 * Screens.prefs(). Each test taps a row and then checks one of these: the labels after child
 * screens change them, the account figures the server computes, clearing of cached copies and
 * listings, the wifi-only switch holding a backup back, or logging out.
 * Screens.forgetStartedScreens is called before each fresh start of the tabs or of the launcher.
 */
package com.solvolia.activity.setting;

import static com.solvolia.activity.AppLauncher.find;
import static com.solvolia.activity.upload.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.CloudFiles;
import com.solvolia.activity.R;
import com.solvolia.activity.ServerState;
import com.solvolia.activity.Screens;
import com.solvolia.activity.ViewPagerActivity;
import com.solvolia.activity.index.AutoPicActivity;
import com.solvolia.activity.index.GuideActivity;
import com.solvolia.activity.login.LoginActivity;
import com.solvolia.activity.suggest.SuggestActivity;
import com.solvolia.sqliteHelper.FileInfo;
import com.solvolia.util.JsonUtil;

import jaltaDor.com.nds.JaltaDor;
import ndsserver.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings page (main tabs, page 4): its rows, the screens it opens, and how it follows them. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	@Rule
	public ServerState data = new ServerState();
	@Rule
	public Storage phone = new Storage();

	/**
	 * Compares the three state views at once. The wifi icon is identified by the resource id its
	 * drawable was created from, as recorded by Robolectric's shadow.
	 */
	private static void assertStates(String message, String backup, int wifiIcon) {
		assertEquals(message, SettingActivity.message_off.getText().toString());
		assertEquals(backup, SettingActivity.pic_atuo.getText().toString());
		assertEquals(wifiIcon, shadowOf(((ImageView) SettingActivity.wifi_image).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void showsTheStatesOpensEachSettingScreenAndFollowsTheirChanges() throws Exception {
		settings("ivy@example.com", "ivypass1");
		Activity page = SettingActivity.settingActivity;
		// The backup label starts at 关闭 because the first-run question was answered "no backup" in
		// settings().
		assertStates("开启", "关闭", R.drawable.on);

		page.findViewById(R.id.setting_message).performClick();
		Activity messages = Screens.open(MessageSetActivity.class);
		messages.findViewById(R.id.sel_message).performClick();
		// Each child screen is finished so the page is back in front. The assert after both checks
		// that the page reflects both toggles.
		messages.finish();
		page.findViewById(R.id.setting_autopict).performClick();
		Activity backup = Screens.open(SetAutoPicActivity.class);
		backup.findViewById(R.id.setting_autoimage).performClick();
		backup.finish();
		assertStates("关闭", "开启", R.drawable.on);

		// rows and screens are parallel arrays: the row at index i must open the screen at index
		// i.
		int[] rows = { R.id.setting_help, R.id.passw, R.id.setting_suggest, R.id.setting_autoshare };
		Class<?>[] screens = { AboutVersonActivity.class, SettingPassWordActivity.class, SuggestActivity.class,
				AutoshareTwoActivity.class };
		for (int i = 0; i < rows.length; i++) {
			page.findViewById(rows[i]).performClick();
			// asSubclass narrows Class<?> to an Activity class for Screens.open. Each screen is
			// finished and the looper idled before the next row is tapped.
			Screens.open(screens[i].asSubclass(Activity.class)).finish();
			Screens.idle();
		}

		// the next start of the main tabs shows the states stored there
		Screens.forgetStartedScreens();
		// A fresh start of ViewPagerActivity builds the page anew, so it must read the states back
		// from storage.
		Activity again = AppLauncher.start(new Intent(RuntimeEnvironment.getApplication(), ViewPagerActivity.class));
		again.findViewById(R.id.setting).performClick();
		assertStates("关闭", "开启", R.drawable.on);
		// and a change made elsewhere shows when the page is turned to
		Screens.prefs().edit().putString("imageup", "0").commit();
		again.findViewById(R.id.home_button).performClick();
		again.findViewById(R.id.setting).performClick();
		assertStates("关闭", "关闭", R.drawable.on);
	}

	/** A new user's main tabs, the first-run question answered "no backup", turned to the settings page. */
	private static Activity settings(String name, String pwd) throws Exception {
		Activity tabs = AppLauncher.register(name, pwd);
		// Registering starts the first-run question. Declining it here leaves backup off for every
		// test that uses this helper.
		Screens.open(AutoPicActivity.class).findViewById(R.id.pic_close).performClick();
		Screens.forgetStartedScreens();
		tabs.findViewById(R.id.setting).performClick();
		return tabs;
	}

	private static String text(int id) {
		// Reads from whichever page instance the static field holds now.
		return ((TextView) SettingActivity.settingActivity.findViewById(id)).getText().toString();
	}

	/** The page shows the name, the nickname and the used and free space, as the server answers. */
	private static void assertAccount(String name, String nickname, String used, String free, int percent)
			throws Exception {
		// The space label is filled once the server answers, so this polls until it equals the
		// used figure before reading the other views.
		Screens.await(used, () -> text(R.id.setting_space_text));
		assertEquals(name, text(R.id.setting_name_text));
		assertEquals(nickname, text(R.id.setting_nickname_text));
		assertEquals(free, text(R.id.setting_libspace_text));
		assertEquals(percent, ((ProgressBar) SettingActivity.settingActivity.findViewById(R.id.setting_progress)).getProgress());
	}

	/** Turns away from the settings page and back to it: the page shows what the server holds now. */
	private static void turnTo(Activity tabs) {
		tabs.findViewById(R.id.home_button).performClick();
		tabs.findViewById(R.id.setting).performClick();
	}

	@Test
	public void showsEachUsersNameNicknameAndTheSpaceTheServerComputes() throws Exception {
		Activity tabs = settings("ann@example.com", "annpass1");
		// The "space" pref holds this user's space id. It is used both to find the space in the
		// store and as the upload target.
		String space = Screens.prefs().getString("space", "");
		data.edit(st -> {
			st.users.get(0).nickname = "Annie";
			for (Store.Space s : st.spaces) {
				// Only this user's space gets a total of 10000 bytes, and every other space keeps
				// its total.
				s.total = space.equals(s.id) ? 10000 : s.total;
			}
		});
		CloudFiles.upload(space, "1", "a.bin", new byte[3000], "0");
		turnTo(tabs);
		// Worked numbers: 3000 / 1024 = 2.93KB used, (10000 − 3000) / 1024 = 6.84KB free, and 3000
		// × 100 / 10000 = 30 percent.
		assertAccount("ann@example.com", "Annie", "已用2.93KB", "剩余6.84KB", 30);

		tabs = settings("bob@example.com", "bobpass1");
		CloudFiles.upload(Screens.prefs().getString("space", ""), "1", "b.bin", new byte[5000], "0");
		turnTo(tabs);
		// 5000 / 1024 = 4.88KB used. With the default total, the used bytes round away, so free
		// still shows 10.00GB and the progress is 0.
		assertAccount("bob@example.com", "bob", "已用4.88KB", "剩余10.00GB", 0);
	}

	@Test
	public void clearEmptiesThisUsersDownloadedCopiesAndCachedListings() throws Exception {
		Activity tabs = settings("ann@example.com", "annpass1");
		String uid = Screens.prefs().getString("userId", "");
		// Opening my files caches the listing of folder "1" under this user's id, and until waits
		// for that row to appear.
		find(tabs.getWindow().getDecorView(), R.id.my_file).performClick(); // my space's listing is cached
		FileInfo cache = new FileInfo(RuntimeEnvironment.getApplication());
		AppLauncher.until(() -> !cache.query("1", uid).isEmpty());
		// Downloaded copies live under nds/temp/<userId>/. The second file, under another id,
		// shows that clearing touches only this user's folder.
		File copy = new File(Environment.getExternalStorageDirectory(), "nds/temp/" + uid + "/12a.txt");
		File other = new File(Environment.getExternalStorageDirectory(), "nds/temp/999/12b.txt");
		copy.getParentFile().mkdirs();
		other.getParentFile().mkdirs();
		assertTrue(copy.createNewFile() && other.createNewFile());

		tabs.findViewById(R.id.setting).performClick();
		SettingActivity.settingActivity.findViewById(R.id.setting_clear).performClick();
		assertEquals("缓存已清除", Screens.toast());
		assertFalse(copy.exists());
		assertEquals("", cache.query("1", uid));
		assertTrue(other.exists()); // another account's copies stay
	}

	@Test
	public void theWifiRowSwitchesWifiOnlyAndABackupThenWaitsForWifi() throws Exception {
		Activity tabs = login();
		Activity first = next(tabs);
		first.findViewById(R.id.wifi_check).performClick(); // first-run question: any network,
		first.findViewById(R.id.pic_close).performClick(); // no backup yet
		find(tabs.getWindow().getDecorView(), R.id.setting).performClick();
		// Answering "any network" on the first-run question shows the wifi icon as off.
		assertEquals(R.drawable.off, shadowOf(SettingActivity.wifi_image.getDrawable()).getCreatedFromResId());
		find(tabs.getWindow().getDecorView(), R.id.setting_wifi).performClick();
		// After one tap, the stored onlywifi value is "0" and the icon shows on.
		assertEquals("0", Screens.prefs().getString("onlywifi", ""));
		assertEquals(R.drawable.on, shadowOf(SettingActivity.wifi_image.getDrawable()).getCreatedFromResId());

		// With wifi off, a camera picture in the media list must not be uploaded while backup
		// waits for wifi.
		wifi(false);
		put("DCIM/Camera/IMG_1.jpg", 4000);
		phone.media.add("images", file("DCIM/Camera/IMG_1.jpg"));
		find(tabs.getWindow().getDecorView(), R.id.setting_autopict).performClick();
		Activity backup = next(tabs);
		backup.findViewById(R.id.setting_autoimage).performClick(); // backup on
		backup.findViewById(R.id.reback).performClick();
		AppLauncher.run(3000);
		assertEquals(0, count("IMG_1.jpg"));
		wifi(true);
		AppLauncher.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppLauncher.until(() -> count("IMG_1.jpg") == 1);
		assertEquals(1, count("IMG_1.jpg"));
	}

	private long count(String name) throws Exception {
		// Counts the server's files with this name in any folder.
		return data.state().files.stream().filter(f -> name.equals(f.name)).count();
	}

	@Test
	public void logOutEndsTheTokenOpensLoginAndTheNextStartDoesNotLogIn() throws Exception {
		Activity tabs = settings("ann@example.com", "annpass1");
		String uid = Screens.prefs().getString("userId", "");
		// The token is kept so the server can be asked about it after logging out.
		String token = Screens.prefs().getString("usr_token", "");
		SettingActivity.settingActivity.findViewById(R.id.setting_zhuxiao).performClick();
		Activity login = Screens.open(LoginActivity.class);
		assertFalse(login.isFinishing()); // the login form, no login by itself
		assertTrue(tabs.isFinishing());
		// Polls until the server answers code 20003 for a profile request made with the ended
		// token.
		Screens.await("20003", () -> String.valueOf(JsonUtil.getMap(new JaltaDor().getProfile(token, uid)).get("code")));

		Screens.forgetStartedScreens();
		// Starting from the launcher must end at GuideActivity, which means the app does not log
		// in by itself.
		Activity reached = AppLauncher.follow(AppLauncher.start(AppLauncher.launcherIntent()), 4000);
		assertEquals(GuideActivity.class, reached.getClass());
		Screens.offline(); // nor does an offline start open the tabs of the user who left
		Screens.forgetStartedScreens();
		assertEquals(GuideActivity.class, AppLauncher.follow(AppLauncher.start(AppLauncher.launcherIntent()), 4000).getClass());

		// Back online, the login form that is still open logs in again, and the tabs open on their
		// first page.
		Screens.online();
		((EditText) login.findViewById(R.id.log_name_txt)).setText("ann@example.com");
		((EditText) login.findViewById(R.id.log_pwd_txt)).setText("annpass1");
		login.findViewById(R.id.log_button).performClick();
		Activity again = Screens.open(ViewPagerActivity.class);
		assertEquals(0, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem()); // 我的文件, as a new start
	}
}
