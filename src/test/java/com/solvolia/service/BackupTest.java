/*
 * Tests the automatic picture backup and the upload states tied to Wi-Fi, using the storage, media
 * index and network helpers from Phone. The first-run question after login sets the policy:
 * auto_sur turns backup on over Wi-Fi only, and pic_close leaves it off. The app hears of network
 * changes only through connectivityChanged, which is sent after wifi() has set the network state.
 * Results are read from the server state by name or from the user's upload table.
 */
package com.solvolia.service;

import static com.solvolia.activity.upload.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.FileObserver;

import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.ServerState;
import com.solvolia.sqliteHelper.CheckUpdateTable;

import ndsserver.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	@Rule
	public ServerState data = new ServerState();
	@Rule
	public Storage phone = new Storage();
	/**
	 * Backups go into a folder named after the device model, and that folder sits inside 手机照片.
	 */
	private final String phoneDir = "来自" + Build.MODEL;

	@Test
	public void cameraPicturesAreBackedUpOnlyOverWifiIntoThePhoneFolderAndOnce() throws Exception {
		Activity main = login();
		wifi(false);
		byte[] pic = put("DCIM/Camera/IMG_2.jpg", 4000);
		phone.media.add("images", file("DCIM/Camera/IMG_2.jpg"));
		next(main).findViewById(R.id.auto_sur).performClick(); // first-run question: back up, over Wi-Fi only
		AppLauncher.run(3000);
		// With Wi-Fi off, three seconds pass and nothing is backed up.
		assertEquals(0, count("IMG_2.jpg"));

		wifi(true);
		connectivityChanged();
		AppLauncher.until(() -> count("IMG_2.jpg") == 1);
		String into = folder(data, phoneDir);
		assertEquals(folder(data, "手机照片"), data.node(into).pid);
		assertArrayEquals(pic, held(data, into).get("IMG_2.jpg"));

		// The second broadcast starts another backup run. The picture must not be sent twice, and
		// the model folder must not be made twice.
		connectivityChanged(); // backup runs again: nothing new
		AppLauncher.run(4000);
		assertEquals(1, count("IMG_2.jpg"));
		assertEquals(1, count(phoneDir));
	}

	@Test
	public void afterBootAPictureTakenIsBackedUp() throws Exception {
		Activity main = login();
		wifi(true);
		next(main).findViewById(R.id.auto_sur).performClick();
		AppLauncher.run(3000);
		// After the boot broadcast, the app keeps a FileObserver in getFileSerMap keyed by the
		// camera directory's path, and the test waits for it to appear.
		AppLauncher.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		String camera = file("DCIM/Camera").getPath();
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		AppLauncher.until(() -> app.getFileSerMap().get(camera) != null);
		FileObserver watcher = app.getFileSerMap().get(camera);
		assertNotNull(watcher);

		byte[] pic = put("DCIM/Camera/IMG_3.jpg", 6000);
		phone.media.add("images", file("DCIM/Camera/IMG_3.jpg"));
		// The event is fired from a separate thread, as Android delivers FileObserver events, and
		// joined so that it is handled before the wait.
		Thread event = new Thread(() -> watcher.onEvent(FileObserver.CLOSE_WRITE, "IMG_3.jpg"));
		event.start(); // what the kernel reports once the camera has written the file
		event.join();
		AppLauncher.until(() -> count("IMG_3.jpg") == 1);
		assertArrayEquals(pic, held(data, folder(data, phoneDir)).get("IMG_3.jpg"));
	}

	@Test
	public void losingTheNetworkMarksUploadsWaitingAndWifiBackResumesThem() throws Exception {
		Activity main = login();
		next(main).findViewById(R.id.pic_close).performClick(); // no backup, uploads over Wi-Fi only
		wifi(false);
		byte[] doc = put("Download/doc.txt", CHUNK + 7);
		Activity up = openUpload(main);
		up.findViewById(R.id.up_upfile).performClick();
		Activity files = next(up);
		clickRow(files, R.id.dialog_save_listview, "Download");
		AppLauncher.run(500);
		clickRow(files, R.id.dialog_save_listview, "doc.txt");
		files.findViewById(R.id.sel_up).performClick();
		assertRowState("等待WiFi");

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network as well as Wi-Fi down, the row moves from 等待WiFi to 等待网络. Turning
		// Wi-Fi back on and making it the active network resumes the upload.
		shadowOf(cm).setActiveNetworkInfo(null); // no network at all
		wifi(false);
		connectivityChanged();
		assertRowState("等待网络");
		assertEquals(0, count("doc.txt"));

		wifi(true);
		shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
		connectivityChanged();
		AppLauncher.until(() -> count("doc.txt") == 1);
		assertArrayEquals(doc, held(data, "1").get("doc.txt"));
	}

	static void connectivityChanged() throws Exception {
		AppLauncher.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** The upload rows waiting. */
	static List<Map<String, Object>> waiting() {
		Context app = RuntimeEnvironment.getApplication();
		String uid = app.getSharedPreferences("ndsuserInfo", 0).getString("userId", "");
		return CheckUpdateTable.getAllTableAndVersion(app, uid, "0");
	}

	/** Runs the app until the (one) waiting upload row shows the state expected, then checks it. */
	static void assertRowState(String expected) throws Exception {
		// The asserts after the wait repeat its check, so a mismatch reports the row count and
		// state actually found.
		AppLauncher.until(() -> waiting().size() == 1 && expected.equals(String.valueOf(waiting().get(0).get("up_state"))));
		List<Map<String, Object>> rows = waiting();
		assertEquals(1, rows.size());
		assertEquals(expected, String.valueOf(rows.get(0).get("up_state")));
	}

	/** How many entries of that name the server holds. */
	int count(String name) throws Exception {
		// Folders count too, which is how the model folder is checked to exist only once.
		int n = 0;
		for (Store.Node f : data.state().files) {
			n += name.equals(f.name) ? 1 : 0;
		}
		return n;
	}
}
