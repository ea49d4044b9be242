/*
 * These Robolectric tests cover the feedback screen. submit types text into the box, taps submit
 * and returns the latest toast text. The first test reaches the screen from the settings row
 * through MessageSettingsTest.open and checks what the server's feedback list receives. The second
 * test stops the server first, then starts the screen directly.
 */
package com.solvolia.activity.suggest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.R;
import com.solvolia.activity.ServerState;
import com.solvolia.activity.setting.MessageSettingsTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SuggestActivityTest {
	@Rule
	public ServerState data = new ServerState();

	private static String submit(Activity a, String text) {
		((EditText) a.findViewById(R.id.suggest_txt)).setText(text);
		a.findViewById(R.id.button_submit).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void goodFeedbackReachesTheServerOthersAreRefused() throws Exception {
		Activity main = AppLauncher.register("ann@example.com", "secret1");
		Activity s = MessageSettingsTest.open(main, R.id.setting_suggest, SuggestActivity.class);
		assertEquals("请输入您的意见", submit(s, "   "));
		// A new char array is all '\0', so replacing that gives exactly 150 copies of '好'.
		String max = new String(new char[150]).replace('\0', '好');
		// 151 characters are refused, and the asserts after it show that nothing was sent.
		assertEquals("最大可输入150个字符", submit(s, max + "!"));
		assertFalse(s.isFinishing());
		assertEquals(0, data.state().feedback.size());
		// Surrounding spaces are trimmed before sending, so 152 characters with spaces pass, and
		// the server stores exactly the 150.
		assertEquals("提交成功", submit(s, " " + max + " "));
		assertTrue(s.isFinishing());
		assertEquals(max, data.state().feedback.get(0).text);
		// Each piece of feedback is tagged with the userId held in prefs.
		assertEquals(main.getSharedPreferences("ndsuserInfo", 0).getString("userId", ""),
				data.state().feedback.get(0).user);
	}

	@Test
	public void unreachableServerSaysSoAndClearsTheBox() throws Exception {
		data.stop();
		Activity s = AppLauncher.start(new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(),
				SuggestActivity.class));
		assertEquals("连接服务器失败", submit(s, "slow"));
		// After the failure, the box is emptied and the screen stays open.
		assertEquals("", ((EditText) s.findViewById(R.id.suggest_txt)).getText().toString());
		assertFalse(s.isFinishing());
	}
}
