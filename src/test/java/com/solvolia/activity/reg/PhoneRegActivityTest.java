/*
 * Takes PhoneRegActivity through the resend countdown, a failed and a refused resend, wrong and
 * right codes, and on to login. The screen starts with the phone number and password as extras.
 * smsCode reads the code the server wrote to its log, and enterCode types a code and taps register
 * after clearing toasts. The main looper's clock is advanced to run the countdown.
 */
package com.solvolia.activity.reg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.R;
import com.solvolia.activity.ServerState;
import com.solvolia.activity.Screens;
import com.solvolia.activity.ViewPagerActivity;
import com.solvolia.activity.index.GuideActivity;
import com.solvolia.activity.login.LoginActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Phone registration: the code the server texts (its log here), the 60 s resend countdown, then login. */
@RunWith(RobolectricTestRunner.class)
public class PhoneRegActivityTest {
	@Rule
	public ServerState data = new ServerState();

	/** The last SMS code the server sent to a number. */
	private String smsCode(String phone) throws Exception {
		// Keeps the last matching line, so the code returned is the newest one for that number, or
		// null if none was sent; the code is the text after the line's last space.
		List<String> log = Files.readAllLines(new File(data.getRoot(), "server.log").toPath());
		String code = null;
		for (String line : log) {
			if (line.contains("SMS code for " + phone + ": ")) {
				code = line.substring(line.lastIndexOf(' ') + 1);
			}
		}
		return code;
	}

	private static void enterCode(Activity reg, String code) throws Exception {
		((EditText) reg.findViewById(R.id.phone_val)).setText(code);
		ShadowToast.reset();
		reg.findViewById(R.id.reg_button).performClick();
	}

	@Test
	public void resendCodeAfterTheCountdownRegisterWithItThenLogIn() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhoneRegActivity.class)
				.putExtra("name", "13700137000").putExtra("pwd", "phonepw3");
		Activity reg = AppLauncher.start(intent);
		Button resend = (Button) reg.findViewById(R.id.val_button);
		// The button stays disabled while the first countdown runs.
		assertFalse(resend.isEnabled());
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		// After 30 s the label shows 29 or 30 seconds left, depending on how the ticks fall.
		assertTrue(resend.getText().toString().matches("重发验证码\\((29|30)\\)"));
		// Another 31 s, 61 in all, ends the countdown and re-enables the button.
		ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
		assertEquals("重发验证码", resend.getText().toString());
		assertTrue(resend.isEnabled());
		// a request that fails, or that the server refuses, leaves the button usable
		data.stop();
		ShadowToast.reset();
		resend.performClick();
		assertEquals("连接服务器失败", Screens.toast());
		assertTrue(resend.isEnabled());
		// The empty edit changes no state; the request that follows does reach the server, as the
		// code in its log shows.
		data.edit(st -> { });

		resend.performClick();
		String code = smsCode("13700137000");
		assertEquals(6, code.length());
		assertFalse(resend.isEnabled());
		// A new countdown starts along with the new code.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(resend.getText().toString().startsWith("重发验证码("));
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		ShadowToast.reset();
		resend.performClick(); // within 30 s of the last code
		assertEquals("验证码发送太频繁", Screens.toast());
		assertTrue(resend.isEnabled());

		enterCode(reg, "");
		assertEquals("请输入验证码", Screens.toast());
		// Entering 000001 when the real code is 000000, and 000000 otherwise, guarantees that the
		// entered code is wrong.
		enterCode(reg, code.equals("000000") ? "000001" : "000000");
		assertEquals("注册失败", Screens.toast());
		Screens.idle();

		enterCode(reg, code);
		// The right code registers the account, stores the number and a token, and opens the
		// guide, from which login leads on to the main tabs.
		Activity guide = Screens.open(GuideActivity.class);
		assertEquals("13700137000", Screens.prefs().getString("name", ""));
		assertFalse(Screens.prefs().getString("usr_token", "").isEmpty());
		guide.findViewById(R.id.login).performClick();
		Screens.open(LoginActivity.class);
		Screens.open(ViewPagerActivity.class);
	}
}
