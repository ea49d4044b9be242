/*
 * Starts the app from its launcher intent with a fresh server and nothing saved, follows the
 * started screens with a limit of 4000, and checks that the guide is reached.
 */
package com.solvolia.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.solvolia.activity.index.GuideActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
	@Rule
	public ServerState data = new ServerState();

	@Test
	public void launcherGoesThroughSplashToGuideWhenNothingIsSaved() throws Exception {
		Activity reached = AppLauncher.follow(AppLauncher.start(AppLauncher.launcherIntent()), 4000);
		assertEquals(GuideActivity.class, reached.getClass());
	}
}
