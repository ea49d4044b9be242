/*
 * Exercises LoginActivity against a server preloaded with three users: an email account with a
 * bound mailbox, a phone account without one, and a phone account with one. login() fills both
 * fields, clears earlier toasts and taps the button. It accepts any starting intent, so redirects
 * from other screens can be followed through. The tests check the stored account, the message for
 * each bad input, the per-user mailbind flag, and that a shared file or a WeChat request received
 * before login reaches its screen afterwards.
 */
package com.solvolia.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;

import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.R;
import com.solvolia.activity.ServerState;
import com.solvolia.activity.Screens;
import com.solvolia.activity.ViewPagerActivity;
import com.solvolia.activity.share.ShareUploadActivity;
import com.solvolia.activity.wxapi.WXFileActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Rule
	public ServerState data = new ServerState("{\"users\":["
			+ "{\"id\":\"101\",\"name\":\"ann@example.com\",\"password\":\"annpass1\",\"mail\":\"ann@example.com\"},"
			+ "{\"id\":\"102\",\"name\":\"13800138000\",\"password\":\"phonepw1\"},"
			+ "{\"id\":\"103\",\"name\":\"13900139000\",\"password\":\"phonepw2\",\"mail\":\"carl@example.com\"}]}");

	private static Activity login(Intent intent, String name, String pwd) throws Exception {
		Activity login = AppLauncher.start(intent);
		((EditText) login.findViewById(R.id.log_name_txt)).setText(name);
		((EditText) login.findViewById(R.id.log_pwd_txt)).setText(pwd);
		// Clearing toasts first lets the caller read only the message that this click produces.
		ShadowToast.reset();
		login.findViewById(R.id.log_button).performClick();
		return login;
	}

	private static Activity login(String name, String pwd) throws Exception {
		return login(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class), name, pwd);
	}

	@Test
	public void goodLoginSavesTheAccountAndOpensMainTabs() throws Exception {
		Activity screen = login("ann@example.com", "annpass1");
		Screens.open(ViewPagerActivity.class);
		assertTrue(screen.isFinishing());
		SharedPreferences p = Screens.prefs();
		assertEquals("ann@example.com", p.getString("name", ""));
		assertEquals("annpass1", p.getString("pwd", ""));
		assertEquals("101", p.getString("userId", ""));
		assertFalse(p.getString("usr_token", "").isEmpty());
		assertFalse(p.getString("space", "").isEmpty());
		assertFalse(p.getString("homeSpace", "").isEmpty());
		assertEquals("1", p.getString("mailbind101", ""));
	}

	@Test
	public void eachBadNameOrPasswordGetsItsMessage() throws Exception {
		// Each row is name, password and expected toast. The cases are: an empty name, an empty
		// password, an 11-digit number that is not a valid phone number, an address with no dot
		// after the @, a 36-character name over the 32 limit, a 5-character password, a wrong
		// password and an unknown user.
		String[][] cases = {
				{ "", "annpass1", "请输入邮箱地址" },
				{ "ann@example.com", "", "请输入您的密码" },
				{ "12345678901", "annpass1", "不是有效的手机号码" },
				{ "ann@example", "annpass1", "邮箱格式不正确" },
				{ "a23456789012345678901234@example.com", "annpass1", "用户名不能超过32位" },
				{ "ann@example.com", "12345", "密码长度不正确" },
				{ "ann@example.com", "annpass2", "用户名或密码错误" },
				{ "nobody@example.com", "annpass1", "用户名或密码错误" } };
		for (String[] c : cases) {
			login(c[0], c[1]);
			assertEquals(c[0] + "/" + c[1], c[2], Screens.toast());
			// Idles between cases so each login starts from a settled screen.
			Screens.idle();
		}
		// No case opened another screen or stored a user id.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("", Screens.prefs().getString("userId", ""));
	}

	@Test
	public void phoneLoginStoresWhetherAMailboxIsBound() throws Exception {
		// as login stores it, before the main tabs open
		login("13800138000", "phonepw1");
		assertEquals(ViewPagerActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
		// The flag is keyed by user id: user 102 has no mailbox, so mailbind102 is 0.
		assertEquals("0", Screens.prefs().getString("mailbind102", ""));

		// Clearing the preferences makes sure mailbind103 can only have been written by this
		// login.
		Screens.prefs().edit().clear().commit();
		login("13900139000", "phonepw2");
		assertEquals(ViewPagerActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
		assertEquals("1", Screens.prefs().getString("mailbind103", ""));
	}

	@Test
	public void sharedFilesReachTheUploadScreenAfterLogin() throws Exception {
		Uri photo = Uri.fromFile(data.newFile("beach.jpg"));
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo)
				.setClass(RuntimeEnvironment.getApplication(), ShareUploadActivity.class);
		AppLauncher.start(send);
		// With no signed-in account, the upload screen sends the user to login; the test logs in
		// from that intent.
		Intent toLogin = Screens.nextStarted();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

		login(toLogin, "ann@example.com", "annpass1");
		// After login the original send comes back with its action, type and stream unchanged.
		Intent back = Screens.nextStarted();
		assertEquals(ShareUploadActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(Intent.ACTION_SEND, back.getAction());
		assertEquals("image/jpeg", back.getType());
		assertEquals(photo, back.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void weChatsRequestReachesTheFileScreenAfterLogin() throws Exception {
		Intent ask = new Intent(RuntimeEnvironment.getApplication(), WXFileActivity.class)
				.putExtra("wx_command", 3).putExtra("wx_transaction", "t42");
		AppLauncher.start(ask);
		Intent toLogin = Screens.nextStarted();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

		login(toLogin, "13800138000", "phonepw1");
		Screens.open(WXFileActivity.class);
		// The WeChat screen keeps the request's extras in its static bundle, which still holds the
		// command and transaction after the detour through login.
		assertEquals("t42", WXFileActivity.bundle.getString("wx_transaction"));
		assertEquals(3, WXFileActivity.bundle.getInt("wx_command"));
	}
}
