package com.solvolia.activity.setting;

import static com.solvolia.activity.upload.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;

import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.R;
import com.solvolia.activity.upload.MediaIndex;

import ndsserver.NdsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetAutoPicTest {
	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	private NdsServer server;
	private MediaIndex media;

	@Before
	public void startServer() throws Exception {
		server = AppLauncher.startServer(data.getRoot());
		media = storage();
	}

	@After
	public void stopServer() {
		media.shutdown();
		server.stop();
	}

	@Test
	public void switchingPhotosAndVideosOffTurnsBackupOffForGoodAndOneTapTurnsItOn() throws Exception {
		Activity main = login();
		next(main).findViewById(R.id.pic_close).performClick(); // first-run question: no backup
		find(main.getWindow().getDecorView(), R.id.setting).performClick();
		AppLauncher.run(500);
		find(main.getWindow().getDecorView(), R.id.setting_autopict).performClick();
		Activity set = next(main);
		SharedPreferences prefs = set.getSharedPreferences("ndsuserInfo", 0);
		set.findViewById(R.id.setting_autoimage).performClick();
		assertEquals("1", prefs.getString("imageup", ""));
		assertEquals("开启", SettingActivity.pic_atuo.getText().toString());

		set.findViewById(R.id.piccheck).performClick();
		set.findViewById(R.id.videocheck).performClick();
		assertEquals("0", prefs.getString("imageup", ""));
		assertEquals("关闭", SettingActivity.pic_atuo.getText().toString());
		set.findViewById(R.id.setting_autoimage).performClick(); // one tap switches it on again
		assertEquals("1", prefs.getString("imageup", ""));

		set.findViewById(R.id.piccheck).performClick();
		set.findViewById(R.id.videocheck).performClick();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
		}
		set.findViewById(R.id.reback).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()); // backup stays off
	}
}
