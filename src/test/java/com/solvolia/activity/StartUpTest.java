package com.solvolia.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.solvolia.activity.index.GuideActivity;

import ndsserver.NdsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	private NdsServer server;

	@Before
	public void startServer() throws Exception {
		server = AppLauncher.startServer(data.getRoot());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void launcherGoesThroughSplashToGuideWhenNothingIsSaved() throws Exception {
		Activity reached = AppLauncher.follow(AppLauncher.start(AppLauncher.launcherIntent()), 4000);
		assertEquals(GuideActivity.class, reached.getClass());
	}

	@Test
	public void registrationOpensMainTabs() throws Exception {
		Activity reached = AppLauncher.register("ann@example.com", "secret1");
		assertEquals(ViewPagerActivity.class, reached.getClass());
	}
}
