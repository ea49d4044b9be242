/*
 * These Robolectric tests cover the auto-backup settings screen. They use a ServerState rule for
 * the server's data and a phone Storage rule whose media list the tests fill. Both tests get to
 * that screen the same way: log in, answer the first-run question, turn to the settings tab and
 * tap its backup row. The first test checks the stored switch and the settings page's label as the
 * picture and video boxes change. The second test picks a phone album and a new cloud folder, then
 * follows one picture from the phone into that folder on the server.
 */
package com.solvolia.activity.setting;

import static com.solvolia.activity.AppLauncher.find;
import static com.solvolia.activity.upload.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.content.SharedPreferences;

import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.R;
import com.solvolia.activity.ServerState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SetAutoPicTest {
	@Rule
	public ServerState data = new ServerState();
	@Rule
	public Storage phone = new Storage();

	@Test
	public void switchingPhotosAndVideosOffTurnsBackupOffForGoodAndOneTapTurnsItOn() throws Exception {
		Activity main = login();
		next(main).findViewById(R.id.pic_close).performClick(); // first-run question: no backup
		find(main.getWindow().getDecorView(), R.id.setting).performClick();
		// Gives the tab switch time to finish before the backup row is looked up in the window.
		AppLauncher.run(500);
		find(main.getWindow().getDecorView(), R.id.setting_autopict).performClick();
		Activity set = next(main);
		// The backup screen writes into these prefs, and "imageup" holds "1" while backup is on
		// and "0" while it is off.
		SharedPreferences prefs = set.getSharedPreferences("ndsuserInfo", 0);
		set.findViewById(R.id.setting_autoimage).performClick();
		assertEquals("1", prefs.getString("imageup", ""));
		// pic_atuo is a static view of SettingActivity, so the settings page's label can be
		// checked from here without a handle to that page.
		assertEquals("开启", SettingActivity.pic_atuo.getText().toString());

		// Both boxes are clicked before anything is checked, so the asserts below hold the state
		// after pictures and videos are both cleared.
		set.findViewById(R.id.piccheck).performClick();
		set.findViewById(R.id.videocheck).performClick();
		assertEquals("0", prefs.getString("imageup", ""));
		assertEquals("关闭", SettingActivity.pic_atuo.getText().toString());
		set.findViewById(R.id.setting_autoimage).performClick(); // one tap switches it on again
		assertEquals("1", prefs.getString("imageup", ""));

		// Clears both types again and then drains every service start queued so far, so the final
		// check sees only what leaving the screen starts.
		set.findViewById(R.id.piccheck).performClick();
		set.findViewById(R.id.videocheck).performClick();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
		}
		set.findViewById(R.id.reback).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()); // backup stays off
	}

	@Test
	public void backupGoesFromTheAlbumPickedIntoTheCloudFolderPicked() throws Exception {
		Activity main = login();
		// Wifi is on so that the connectivity broadcast at the end finds a network the backup may
		// use.
		wifi(true);
		// put returns the bytes it wrote, which are kept to compare with what reaches the server.
		byte[] pic = put("Pictures/Trips/t.jpg", 3000);
		phone.media.add("images", file("Pictures/Trips/t.jpg"));
		next(main).findViewById(R.id.auto_sur).performClick(); // first-run question: back up the camera folders
		AppLauncher.run(2000);
		find(main.getWindow().getDecorView(), R.id.setting).performClick();
		AppLauncher.run(500);
		find(main.getWindow().getDecorView(), R.id.setting_autopict).performClick();
		Activity set = next(main);
		set.findViewById(R.id.sel_dir).performClick();
		Activity dirs = next(set);

		dirs.findViewById(R.id.sel_pic_dir).performClick();
		// The intent is peeked before next(dirs) so it can be handed back later with the album
		// screen's result, which receiveResult then delivers to the folder screen.
		Intent toAlbums = shadowOf(dirs).peekNextStartedActivityForResult().intent;
		Activity albums = next(dirs);
		// An album row is labelled with its name and image count, which is 1 here because of
		// t.jpg.
		clickRow(albums, R.id.imagefload_gridview, "Trips(1)");
		albums.findViewById(R.id.seldir_button).performClick();
		shadowOf(dirs).receiveResult(toAlbums, shadowOf(albums).getResultCode(), shadowOf(albums).getResultIntent());

		dirs.findViewById(R.id.my_home).performClick();
		Activity cloud = next(dirs);
		cloud.findViewById(R.id.mk_dir).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.edit_dialog_input)).setText("Backup");
		dlg.findViewById(R.id.edit_dialog_username_ok).performClick();
		ViewGroup folders = (ViewGroup) cloud.findViewById(R.id.sel_dir);
		// The folder made through the dialog appears only after the server answers, so this waits
		// for its row before ticking it.
		AppLauncher.until(() -> has(folders, "Backup"));
		for (int i = 0; i < folders.getChildCount(); i++) {
			if (has(folders.getChildAt(i), "Backup")) {
				folders.getChildAt(i).findViewById(R.id.sel_up_cb).performClick();
			}
		}
		cloud.findViewById(R.id.sel_up).performClick();
		set = next(cloud);
		assertEquals("/我的文件/Backup", ((TextView) set.findViewById(R.id.save_dir)).getText().toString());

		AppLauncher.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // backup runs
		// The check is made on the server: the Backup folder must end up with exactly one file,
		// t.jpg, whose bytes match those put on the phone.
		String backup = folder(data, "Backup");
		AppLauncher.until(() -> held(data, backup).size() == 1);
		assertArrayEquals(pic, held(data, backup).get("t.jpg"));
	}
}
