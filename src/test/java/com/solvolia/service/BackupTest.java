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

import com.google.gson.JsonElement;
import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.upload.MediaIndex;
import com.solvolia.sqliteHelper.CheckUpdateTable;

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
public class BackupTest {
	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	private NdsServer server;
	private MediaIndex media;
	private final String phoneDir = "来自" + Build.MODEL;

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
	public void cameraPicturesAreBackedUpOnlyOverWifiIntoThePhoneFolderAndOnce() throws Exception {
		Activity main = login();
		wifi(false);
		byte[] pic = put("DCIM/Camera/IMG_2.jpg", 4000);
		media.add("images", file("DCIM/Camera/IMG_2.jpg"));
		next(main).findViewById(R.id.auto_sur).performClick(); // first-run question: back up, over Wi-Fi only
		AppLauncher.run(3000);
		assertEquals(0, count("IMG_2.jpg"));

		wifi(true);
		connectivityChanged();
		runUntil(() -> count("IMG_2.jpg") == 1);
		String into = folder(data.getRoot(), phoneDir);
		assertEquals(folder(data.getRoot(), "手机照片"), parent(into));
		assertArrayEquals(pic, held(data.getRoot(), into).get("IMG_2.jpg"));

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
		AppLauncher.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppLauncher.run(1000);
		String camera = file("DCIM/Camera").getPath();
		FileObserver watcher = ((MyApp) RuntimeEnvironment.getApplication()).getFileSerMap().get(camera);
		assertNotNull(watcher);

		byte[] pic = put("DCIM/Camera/IMG_3.jpg", 6000);
		media.add("images", file("DCIM/Camera/IMG_3.jpg"));
		Thread event = new Thread(() -> watcher.onEvent(FileObserver.CLOSE_WRITE, "IMG_3.jpg"));
		event.start(); // what the kernel reports once the camera has written the file
		event.join();
		runUntil(() -> count("IMG_3.jpg") == 1);
		assertArrayEquals(pic, held(data.getRoot(), folder(data.getRoot(), phoneDir)).get("IMG_3.jpg"));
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
		AppLauncher.run(1500);
		assertEquals("等待WiFi", rowState());

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null); // no network at all
		wifi(false);
		connectivityChanged();
		AppLauncher.run(1000);
		assertEquals("等待网络", rowState());
		assertEquals(0, count("doc.txt"));

		wifi(true);
		shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
		connectivityChanged();
		runUntil(() -> count("doc.txt") == 1);
		assertArrayEquals(doc, held(data.getRoot(), "1").get("doc.txt"));
	}

	static void connectivityChanged() throws Exception {
		AppLauncher.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** The state the (one) waiting upload row shows. */
	static String rowState() {
		Context app = RuntimeEnvironment.getApplication();
		String uid = app.getSharedPreferences("ndsuserInfo", 0).getString("userId", "");
		List<Map<String, Object>> rows = CheckUpdateTable.getAllTableAndVersion(app, uid, "0");
		assertEquals(1, rows.size());
		return String.valueOf(rows.get(0).get("up_state"));
	}

	/** How many entries of that name the server holds. */
	int count(String name) throws Exception {
		int n = 0;
		for (JsonElement e : state(data.getRoot()).getAsJsonArray("files")) {
			n += name.equals(e.getAsJsonObject().get("name").getAsString()) ? 1 : 0;
		}
		return n;
	}

	String parent(String id) throws Exception {
		for (JsonElement e : state(data.getRoot()).getAsJsonArray("files")) {
			if (id.equals(e.getAsJsonObject().get("id").getAsString())) {
				return e.getAsJsonObject().get("pid").getAsString();
			}
		}
		return null;
	}
}
