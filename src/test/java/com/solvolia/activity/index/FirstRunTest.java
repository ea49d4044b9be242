/*
 * Checks the two first-run screens of the main tabs for two accounts registered one after the
 * other. Turning auto-backup on starts the picture upload service and stores 1 in three places:
 * the preferences, the account's CheckUpdateTable row and the settings label. Turning it off
 * starts nothing and stores 0 for the second account only, so the first account's row stays at 1.
 * After each pass the test restarts the main tabs and expects neither first-run screen to open
 * again.
 */
package com.solvolia.activity.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.IntroduceActivity;
import com.solvolia.activity.R;
import com.solvolia.activity.ServerState;
import com.solvolia.activity.Screens;
import com.solvolia.activity.ViewPagerActivity;
import com.solvolia.activity.setting.SettingActivity;
import com.solvolia.sqliteHelper.CheckUpdateTable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** First run on the main tabs: the auto-backup prompt (per account) and the intro overlay (once). */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
	@Rule
	public ServerState data = new ServerState();

	/** Actions of the services the app asked to start since the last call. */
	private static String startedServices() {
		Application app = RuntimeEnvironment.getApplication();
		StringBuilder s = new StringBuilder();
		Intent i;
		// getNextStartedService removes each intent it returns, so this loop drains the queue; a
		// call made only to discard earlier starts leaves the next call with just the services a
		// click started.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			s.append(i.getAction()).append(' ');
		}
		return s.toString();
	}

	private static String picup(String uid) {
		// Reads picup from the first row that CheckUpdateTable holds for that user id, so each
		// account's choice can be checked separately.
		return String.valueOf(CheckUpdateTable.getLogUser(RuntimeEnvironment.getApplication(), uid).get(0).get("picup"));
	}

	/** Opens the main tabs once more, as the next start does, and checks that neither first-run screen opens. */
	private static void nextStartShowsNeither() throws Exception {
		// Forgetting the screens started so far makes the null check see only what this start
		// opens.
		Screens.forgetStartedScreens();
		AppLauncher.start(new Intent(RuntimeEnvironment.getApplication(), ViewPagerActivity.class));
		AppLauncher.run(500);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void backupOnStartsTheServiceThenTheIntroOnceAndBackupOffIsStoredOff() throws Exception {
		AppLauncher.register("gina@example.com", "ginapass");
		SharedPreferences p = Screens.prefs();
		String gina = p.getString("userId", "");
		Activity prompt = Screens.open(AutoPicActivity.class);
		prompt.findViewById(R.id.wifi_check).performClick(); // back up over any network
		// Drains the services started so far, so the assertion below sees only what the confirm
		// button started.
		startedServices();
		prompt.findViewById(R.id.auto_sur).performClick();
		assertTrue(startedServices().contains("action.AutoUpPicService"));
		assertTrue(prompt.isFinishing());
		assertEquals("1", p.getString("imageup", ""));
		assertEquals("1", p.getString("onlywifi", ""));
		assertEquals("1", picup(gina));
		assertEquals("开启", SettingActivity.pic_atuo.getText().toString());
		Activity intro = Screens.open(IntroduceActivity.class);
		intro.findViewById(R.id.top_relative).performClick();
		assertTrue(intro.isFinishing());
		nextStartShowsNeither();

		AppLauncher.register("hugo@example.com", "hugopass");
		String hugo = p.getString("userId", "");
		prompt = Screens.open(AutoPicActivity.class);
		prompt.onBackPressed(); // ignored: a choice must be made
		assertTrue(!prompt.isFinishing());
		startedServices();
		prompt.findViewById(R.id.pic_close).performClick();
		assertTrue(prompt.isFinishing());
		assertEquals("", startedServices());
		assertEquals("0", p.getString("imageup", ""));
		assertEquals("0", p.getString("onlywifi", ""));
		assertEquals("0", picup(hugo));
		// Hugo's choice is stored against hugo's id only; gina's row still holds 1.
		assertEquals("1", picup(gina));
		assertEquals("关闭", SettingActivity.pic_atuo.getText().toString());
		nextStartShowsNeither();
	}
}
