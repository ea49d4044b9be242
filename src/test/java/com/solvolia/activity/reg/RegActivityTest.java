/*
 * Drives the registration screen as a user would, against the server state that the ServerState
 * rule holds for each test. Both tests fill in the address and password boxes and tap the register
 * button through one helper. They judge the result by the toast text, the screens started and what
 * is stored in the preferences from Screens.prefs. One test follows a good new address from the
 * guide to the main tabs. The other walks through invalid, taken and offline attempts and checks
 * that none of them logs in.
 */
package com.solvolia.activity.reg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.R;
import com.solvolia.activity.ServerState;
import com.solvolia.activity.Screens;
import com.solvolia.activity.ViewPagerActivity;
import com.solvolia.activity.index.GuideActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** E-mail registration through the guide's register button. */
@RunWith(RobolectricTestRunner.class)
public class RegActivityTest {
	@Rule
	public ServerState data = new ServerState();

	private static void register(Activity reg, String name, String pwd) throws Exception {
		((EditText) reg.findViewById(R.id.reg_name)).setText(name);
		((EditText) reg.findViewById(R.id.reg_pwd)).setText(pwd);
		// Clears earlier toasts first, so the message read after the click can only come from this
		// attempt.
		ShadowToast.reset();
		reg.findViewById(R.id.reg_button).performClick();
	}

	@Test
	public void newMailAccountIsRegisteredLoggedInAndOpensMainTabs() throws Exception {
		Activity guide = AppLauncher.start(new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class));
		guide.findViewById(R.id.reg).performClick();
		Activity reg = Screens.open(RegActivity.class);
		register(reg, "dora@example.com", "dorapass");
		Screens.open(ViewPagerActivity.class);
		assertTrue(reg.isFinishing());
		assertTrue(guide.isFinishing());
		SharedPreferences p = Screens.prefs();
		assertEquals("dora@example.com", p.getString("name", ""));
		assertEquals("dorapass", p.getString("pwd", ""));
		assertFalse(p.getString("userId", "").isEmpty());
		assertFalse(p.getString("usr_token", "").isEmpty());
		assertFalse(p.getString("space", "").isEmpty());
	}

	@Test
	public void eachBadOrTakenAccountGetsItsMessageAndNothingOpens() throws Exception {
		// Eve's account is registered first so her address is taken. The preferences and the
		// record of started screens are then wiped, so the final checks for no started screen and
		// an empty userId see only the attempts below.
		AppLauncher.register("eve@example.com", "evepass1");
		Screens.prefs().edit().clear().commit();
		Screens.forgetStartedScreens();
		// Each row is an address, a password and the expected message. The good password fredpass
		// has 8 characters, while fred (4) and fredpass012345678 (17) are refused. An address
		// whose part before @ has 23 characters is refused like one with no @.
		String[][] cases = {
				{ "", "evepass1", "请输入邮箱地址" },
				{ "fred@example.com", "", "密码不能为空" },
				{ "fred.example.com", "fredpass", "请输入正确邮箱" },
				{ "f2345678901234567890123@example.com", "fredpass", "请输入正确邮箱" },
				{ "fred@example.com", "fred", "请输入正确密码" },
				{ "fred@example.com", "fredpass012345678", "请输入正确密码" },
				{ "eve@example.com", "otherpw1", "您所输入的帐号已被注册" } };
		Activity reg = AppLauncher.start(new Intent(RuntimeEnvironment.getApplication(), RegActivity.class));
		for (String[] c : cases) {
			register(reg, c[0], c[1]);
			assertEquals(c[0] + "/" + c[1], c[2], Screens.toast());
			Screens.idle();
		}
		Screens.offline();
		register(reg, "fred@example.com", "fredpass");
		assertEquals("无网络连接", Screens.toast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("", Screens.prefs().getString("userId", ""));
	}
}
