/*
 * Checks the screen that sets a four-digit code with an on-screen keypad. A code typed twice is
 * saved under ndspwd, a mismatch shows a message, delete takes back the last digit, and cancel
 * closes the screen. Keys are tapped by their grid position, and boxes reads the four digit boxes.
 */
package com.solvolia.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.R;
import com.solvolia.activity.ServerState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PassWordTest {
	@Rule
	public ServerState data = new ServerState();

	/** Taps the keys of the screen's keypad: digits, "c" for 取消 and "d" for 删除. */
	static void keys(Activity a, String keys) {
		GridView grid = (GridView) a.findViewById(R.id.kebord_gridview);
		for (char k : keys.toCharArray()) {
			// Maps each key to a grid position: digits 1 to 9 at 0 to 8, cancel at 9, 0 at 10 and
			// delete at 11. For example, 4 gives 4 - 1 = 3.
			int pos = k == 'c' ? 9 : k == 'd' ? 11 : k == '0' ? 10 : k - '1';
			shadowOf(Looper.getMainLooper()).idle();
			grid.performItemClick(grid.getChildAt(pos), pos, pos);
		}
	}

	static String boxes(Activity a) {
		String s = "";
		for (int id : new int[] { R.id.password1, R.id.password2, R.id.password3, R.id.password4 }) {
			// Each box is followed by |, so four empty boxes give "||||".
			s += ((TextView) a.findViewById(id)).getText() + "|";
		}
		return s;
	}

	@Test
	public void fourDigitsTwiceAreStoredAMismatchSaysSo() throws Exception {
		Activity main = AppLauncher.register("ann@example.com", "secret1");
		Activity pw = MessageSettingsTest.open(main, R.id.passw, SettingPassWordActivity.class);
		// 1234 and then 1235 don't match, and the next eight digits must be taken as a fresh first
		// and second entry.
		keys(pw, "12341235");
		assertEquals("两次密码不一致请重新输入", ShadowToast.getTextOfLatestToast());
		keys(pw, "20482048");
		assertEquals("设置密码成功", ShadowToast.getTextOfLatestToast());
		assertEquals("2048", main.getSharedPreferences("ndsuserInfo", 0).getString("ndspwd", ""));
		assertTrue(pw.isFinishing());
	}

	@Test
	public void deleteTakesBackADigitAndCancelOnlyCloses() throws Exception {
		Activity pw = AppLauncher.start(new Intent(RuntimeEnvironment.getApplication(), SettingPassWordActivity.class));
		// Trace: delete with no digits does nothing, 1 and 2 fill two boxes, delete clears the 2,
		// and 3 takes its place, leaving "1|3|||".
		keys(pw, "d12d3");
		assertEquals("1|3|||", boxes(pw));
		keys(pw, "c");
		assertTrue(pw.isFinishing());
		// Cancel closes the screen without clearing the boxes.
		assertEquals("1|3|||", boxes(pw));
	}
}
