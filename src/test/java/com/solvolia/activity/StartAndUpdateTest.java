/*
 * Runs the launcher intent against a fresh server and checks where start-up lands: the main tabs
 * with a saved login that still works, the guide otherwise, and the offline case decided by a
 * saved name. The update tests write update/version.txt in the server's data folder, read the text
 * of the dialog the launch shows and click its buttons. assertInstallerOpens compares the
 * downloaded file byte for byte with update/app.apk, so a download that is cut short or changed
 * fails.
 */
package com.solvolia.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;

import com.solvolia.activity.index.GuideActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Start-up through the launcher (splash, version check, saved login, offline) and the two updates. */
@RunWith(RobolectricTestRunner.class)
public class StartAndUpdateTest {
	@Rule
	public ServerState data = new ServerState();

	/**
	 * Intents started earlier are dropped first, so Screens.open sees the one this launch starts
	 * and not one left over from registration or a previous launch.
	 */
	private static Activity launch() throws Exception {
		Screens.forgetStartedScreens();
		return AppLauncher.start(AppLauncher.launcherIntent());
	}

	@Test
	public void savedLoginOpensMainTabsAndARefusedOneTheGuide() throws Exception {
		// The second registration leaves its login saved; the stale token then shows that the
		// launch logs in again and stores a new token.
		AppLauncher.register("bob@example.com", "bobpass1");
		AppLauncher.register("ann@example.com", "annpass1");
		Screens.prefs().edit().putString("usr_token", "stale").commit();

		launch();
		Screens.open(ViewPagerActivity.class);
		assertNotEquals("stale", Screens.prefs().getString("usr_token", ""));

		// A wrong saved password makes the start-up login fail, and the launch goes to the guide
		// instead of the tabs.
		Screens.prefs().edit().putString("pwd", "wrongpass").commit();
		launch();
		Screens.open(GuideActivity.class);

		// a version check the server fails (no update package: 404) does not hold the start
		new File(data.getRoot(), "update/app.apk").delete();
		launch();
		Screens.open(GuideActivity.class);
	}

	@Test
	public void offlineStartGoesToMainTabsWithASavedNameElseToTheGuide() throws Exception {
		// With no active network and nothing saved, the launch still reaches the guide.
		Screens.offline();
		launch();
		Screens.open(GuideActivity.class);

		// A saved name is enough offline: the launch shows a toast and opens the main tabs without
		// reaching the server.
		Screens.prefs().edit().putString("name", "ann@example.com").commit();
		launch();
		assertEquals("网络异常", Screens.toast());
		Screens.open(ViewPagerActivity.class);
	}

	/**
	 * The tests write "1.1 1" for the offer that can be put off and "1.1 2" for the one that must
	 * be accepted.
	 */
	private void serverVersion(String version) throws Exception {
		Files.write(new File(data.getRoot(), "update/version.txt").toPath(), version.getBytes("UTF-8"));
	}

	/** Waits for the installer intent and checks that it opens the whole update package. */
	private void assertInstallerOpens(String file) throws Exception {
		// Started intents other than ACTION_VIEW are skipped, since the guide may be started
		// before the installer; a null ends the loop and the type check below then fails.
		Intent installer;
		do {
			installer = Screens.nextStarted();
		} while (installer != null && !Intent.ACTION_VIEW.equals(installer.getAction()));
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The intent's data path is a file in the test's external storage, so it can be read
		// directly.
		File apk = new File(installer.getData().getPath());
		assertTrue(apk.getPath().endsWith("/nds/temp/" + file));
		assertArrayEquals(Files.readAllBytes(new File(data.getRoot(), "update/app.apk").toPath()),
				Files.readAllBytes(apk.toPath()));
	}

	/**
	 * Clearing the dialogs of the previous launch makes dialogText wait for the dialog of this
	 * launch.
	 */
	private void offerUpdate(String text, int button) throws Exception {
		ShadowDialog.reset();
		launch();
		assertEquals(text, Screens.dialogText());
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	@Test
	public void optionalUpdateDownloadsThroughTheServiceOrIsPutOff() throws Exception {
		serverVersion("1.1 1");
		String offer = "有新版本可以更新，是否要更新？";
		// Cancel puts the update off, and start-up carries on to the guide.
		offerUpdate(offer, R.id.edit_dialog_username_cancel);
		Screens.open(GuideActivity.class);

		// the package changes after the check: its MD5 no longer matches, so no installer
		ShadowDialog.reset();
		launch();
		assertEquals(offer, Screens.dialogText());
		File apk = new File(data.getRoot(), "update/app.apk");
		// The package is replaced after the check but before the click, so the file downloaded no
		// longer has the MD5 the check returned.
		Files.write(apk.toPath(), "not the package checked".getBytes("UTF-8"));
		ShadowDialog.getLatestDialog().findViewById(R.id.edit_dialog_username_ok).performClick();
		Screens.open(GuideActivity.class);
		File download = new File(Environment.getExternalStorageDirectory(), "nds/temp/7cbox.apk");
		// The download itself still completes to the new file's length; until reports whether that
		// happened.
		assertTrue(AppLauncher.until(() -> download.length() == apk.length()));
		// An extra second gives a late installer intent time to start; none may.
		AppLauncher.run(1000);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// This launch checks the package as it now is, so its MD5 matches the download and the
		// installer opens.
		offerUpdate(offer, R.id.edit_dialog_username_ok);
		Screens.open(GuideActivity.class);
		assertInstallerOpens("7cbox.apk");
	}

	@Test
	public void forcedUpdateDownloadsWithProgressThenOffersTheInstaller() throws Exception {
		// "1.1 2" leads to the dialog whose update cannot be put off.
		serverVersion("1.1 2");
		String must = "有新版必须更新后才能正常使用";
		launch();
		assertEquals(must, Screens.dialogText());
		// Going offline before confirming makes the download fail at once with a toast.
		Screens.offline();
		ShadowDialog.getLatestDialog().findViewById(R.id.edit_dialog_username_ok).performClick();
		assertEquals("网络异常", Screens.toast());

		Screens.online();
		// the package changes after the check: its MD5 no longer matches, and the download fails
		ShadowDialog.reset();
		launch();
		assertEquals(must, Screens.dialogText());
		Files.write(new File(data.getRoot(), "update/app.apk").toPath(), "not the package checked".getBytes("UTF-8"));
		ShadowDialog.getLatestDialog().findViewById(R.id.edit_dialog_username_ok).performClick();
		// The latest dialog after the click is the download's progress dialog; its closing marks
		// the end of the failed download.
		Dialog progress = ShadowDialog.getLatestDialog();
		AppLauncher.until(() -> !progress.isShowing());
		assertEquals("下载失败", Screens.toast());

		offerUpdate(must, R.id.edit_dialog_username_ok);
		// The forced path saves the package under a different name than the optional one.
		assertInstallerOpens("ndsForAndriod.apk");
	}
}
