/*
 * Checks the about screen's version display and its update check against an update package kept
 * under the ServerState rule's root folder. serverOffers writes the server's version line, and the
 * check button then shows a dialog whose message says whether to update. A newer version with code
 * 0 offers an update that starts the update service with the package's md5 and size. A higher code
 * makes the screen show a must-update dialog on its own.
 */
package com.solvolia.activity.setting;

import static com.solvolia.activity.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.CloudFiles;
import com.solvolia.activity.R;
import com.solvolia.activity.ServerState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutVersonTest {
	@Rule
	public ServerState data = new ServerState();

	/** The server's update package becomes version name, code. */
	private void serverOffers(String version) throws Exception {
		Files.write(new File(data.getRoot(), "update/version.txt").toPath(), version.getBytes(StandardCharsets.UTF_8));
	}

	private static String checkVersion(Activity about) {
		about.findViewById(R.id.check_verson).performClick();
		// Returns the message of the dialog that the click opened, read from its input view.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.edit_dialog_input)).getText().toString();
	}

	@Test
	public void showsVersionAndOffersTheNewOne() throws Exception {
		Activity main = AppLauncher.register("ann@example.com", "secret1");
		serverOffers("1.1 0");
		Activity about = MessageSettingsTest.open(main, R.id.setting_help, AboutVersonActivity.class);
		assertEquals("虹盘 1.0", ((TextView) about.findViewById(R.id.about_verson)).getText().toString());
		// The new-version marker becomes visible once the check that runs when the screen opens
		// has found the newer version.
		await(View.VISIBLE, () -> about.findViewById(R.id.check_new).getVisibility());
		assertEquals("有新版本可以更新，是否要更新?", checkVersion(about));
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals("更新", ((TextView) offer.findViewById(R.id.edit_dialog_username_ok)).getText().toString());
		offer.findViewById(R.id.edit_dialog_username_ok).performClick();
		Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("action.UpadateService", update.getAction());
		byte[] apk = Files.readAllBytes(new File(data.getRoot(), "update/app.apk").toPath());
		// md5 and size must describe the package file the server holds, with size as the byte
		// count written as a decimal string.
		assertEquals(CloudFiles.md5(apk), update.getStringExtra("md5"));
		assertEquals(String.valueOf(apk.length), update.getStringExtra("size"));
	}

	@Test
	public void sameVersionIsLatestAHigherCodeIsForced() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AboutVersonActivity.class);
		Activity about = AppLauncher.start(intent);
		// With no version line written by this test, the server's default is expected to match the
		// app, so after a second of running the marker is still hidden.
		AppLauncher.run(1000);
		assertEquals(View.INVISIBLE, about.findViewById(R.id.check_new).getVisibility());
		assertEquals("当前版本为最新版本", checkVersion(about));

		// Code 5, unlike the code 0 offered in the first test, makes the screen open the
		// must-update dialog by itself without a tap. The check button then gives the same
		// message.
		serverOffers("1.2 5");
		Activity again = AppLauncher.start(intent);
		await(View.VISIBLE, () -> again.findViewById(R.id.check_new).getVisibility());
		assertEquals("有新版必须更新后才能正常使用",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.edit_dialog_input)).getText().toString());
		assertEquals("有新版必须更新后才能正常使用", checkVersion(again));
	}
}
