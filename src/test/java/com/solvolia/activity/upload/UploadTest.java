package com.solvolia.activity.upload;

import static com.solvolia.activity.AppLauncher.find;
import static com.solvolia.activity.upload.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.AbsListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.R;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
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
	public void anyFileGoesIntoANewFolderChosenAsTargetWithEveryByte() throws Exception {
		Activity main = login();
		Map<String, byte[]> made = new HashMap<String, byte[]>();
		made.put("small.jpg", put("Download/small.jpg", 3000));
		made.put("big.bin", put("Download/big.bin", 2 * CHUNK + 11456));
		made.put("exact.bin", put("Download/exact.bin", CHUNK));

		Activity up = openUpload(main);
		up.findViewById(R.id.up_upfile).performClick();
		Activity files = next(up);
		clickRow(files, R.id.dialog_save_listview, "Download");
		AppLauncher.run(500);
		for (String name : made.keySet()) {
			clickRow(files, R.id.dialog_save_listview, name);
		}
		files.findViewById(R.id.sel_path).performClick();
		Intent toTarget = shadowOf(files).peekNextStartedActivityForResult().intent;
		Activity target = next(files);
		assertEquals("文件名不能为特殊字符", newFolder(target, "In/box"));
		newFolder(target, "Inbox");
		assertEquals("当前文件夹名已经存在", newFolder(target, "Inbox"));
		clickRow(target, R.id.movefile, "Inbox"); // shown at once: the folder's info came back
		AppLauncher.run(500);
		target.findViewById(R.id.move_button).performClick();
		assertTrue(target.isFinishing());
		String inbox = folder(data.getRoot(), "Inbox");
		assertEquals(inbox, shadowOf(target).getResultIntent().getStringExtra("selFid"));
		shadowOf(files).receiveResult(toTarget, shadowOf(target).getResultCode(), shadowOf(target).getResultIntent());
		assertEquals("/我的文件/Inbox", ((TextView) files.findViewById(R.id.sel_path)).getText().toString());

		files.findViewById(R.id.sel_up).performClick();
		runUntil(() -> held(data.getRoot(), inbox).size() == 3);
		assertEquals(made.keySet(), held(data.getRoot(), inbox).keySet());
		for (String name : made.keySet()) {
			assertArrayEquals(name, made.get(name), held(data.getRoot(), inbox).get(name));
		}
	}

	@Test
	public void picturesByAlbumAndAVideoArePickedQueuedAndUploaded() throws Exception {
		Activity main = login();
		byte[] pic = put("DCIM/Camera/IMG_1.jpg", 5000);
		media.add("images", file("DCIM/Camera/IMG_1.jpg"));
		put("Pictures/other.png", 100);
		media.add("images", file("Pictures/other.png"));
		byte[] clip = put("Movies/clip.mp4", 3 * CHUNK);
		media.add("video", file("Movies/clip.mp4"));

		Activity up = openUpload(main);
		up.findViewById(R.id.up_uppic).performClick();
		Activity albums = next(up);
		clickRow(albums, R.id.imagefload_gridview, "Camera(1)");
		Activity pictures = next(albums);
		AbsListView grid = (AbsListView) pictures.findViewById(R.id.imagelist_gridview);
		grid.performItemClick(null, 0, 0);
		pictures.findViewById(R.id.sel_up).performClick();
		assertTrue(pictures.isFinishing() && albums.isFinishing() && up.isFinishing());

		up = openUpload(main);
		up.findViewById(R.id.up_upmed).performClick();
		Activity videos = next(up);
		clickRow(videos, R.id.selfile_listView, "clip.mp4");
		videos.findViewById(R.id.sel_up).performClick();
		runUntil(() -> held(data.getRoot(), "1").size() == 2);
		assertArrayEquals(pic, held(data.getRoot(), "1").get("IMG_1.jpg"));
		assertArrayEquals(clip, held(data.getRoot(), "1").get("clip.mp4"));
	}

	@Test
	public void uploadsGoIntoAFolderIShareAndIntoTheFamilySpace() throws Exception {
		Activity main = login();
		SharedPreferences prefs = main.getSharedPreferences("ndsuserInfo", 0);
		server.stop(); // a folder I share, as the share screens make it
		JsonObject st = state(data.getRoot());
		st.getAsJsonArray("files").add(JsonParser.parseString("{\"id\":\"900\",\"space\":\""
				+ prefs.getString("space", "") + "\",\"pid\":\"1\",\"name\":\"Trip\",\"dir\":true,"
				+ "\"owner\":\"" + prefs.getString("userId", "") + "\",\"zone\":\"2\",\"members\":[]}"));
		Files.write(new File(data.getRoot(), "state.json").toPath(), st.toString().getBytes("UTF-8"));
		server = AppLauncher.startServer(data.getRoot());
		byte[] shared = put("Download/s.txt", CHUNK + 5);
		byte[] family = put("Download/f.txt", 700);

		View home = find(main.getWindow().getDecorView(), R.id.home_all);
		find(home, R.id.my_create).performClick();
		AppLauncher.run(1500);
		clickRow(find(home, R.id.lv_apps), "Trip");
		AppLauncher.run(1500);
		find(home, R.id.select_more).performClick();
		uploadFile(main, "s.txt");
		runUntil(() -> held(data.getRoot(), "900").size() == 1);
		assertArrayEquals(shared, held(data.getRoot(), "900").get("s.txt"));

		find(main.getWindow().getDecorView(), R.id.familyspace).performClick();
		AppLauncher.run(1000);
		View top = find(main.getWindow().getDecorView(), R.id.top_file);
		top.performClick();
		AppLauncher.run(1500);
		find((View) top.getParent(), R.id.select_more).performClick();
		uploadFile(main, "f.txt");
		runUntil(() -> held(data.getRoot(), "1").containsKey("f.txt"));
		assertArrayEquals(family, held(data.getRoot(), "1").get("f.txt"));
		for (JsonElement e : state(data.getRoot()).getAsJsonArray("files")) {
			if ("f.txt".equals(e.getAsJsonObject().get("name").getAsString())) {
				assertEquals(prefs.getString("homeSpace", ""), e.getAsJsonObject().get("space").getAsString());
			}
		}
	}

	@Test
	public void knownBytesAreDoneAtOnceAndATakenNameIsDropped() throws Exception {
		Activity main = login();
		byte[] first = put("Download/a.txt", 2 * CHUNK);
		openMenu(main);
		uploadFile(main, "a.txt");
		runUntil(() -> held(data.getRoot(), "1").size() == 1);
		put("Download/a.txt", 300); // other bytes under the same name
		Files.write(file("Download/b.txt").toPath(), first); // the same bytes under another name
		openMenu(main);
		uploadFile(main, "a.txt", "b.txt");
		runUntil(() -> held(data.getRoot(), "1").size() == 2);
		assertArrayEquals(first, held(data.getRoot(), "1").get("a.txt"));
		assertArrayEquals(first, held(data.getRoot(), "1").get("b.txt"));
		assertTrue(new String(Files.readAllBytes(new File(data.getRoot(), "server.log").toPath()), "UTF-8")
				.contains("instant upload b.txt"));
		String uid = main.getSharedPreferences("ndsuserInfo", 0).getString("userId", "");
		assertEquals(0, CheckUpdateTable.getAllTableAndVersion(main, uid, "0").size()); // nothing left waiting
		assertEquals(2, CheckUpdateTable.getAllTableAndVersion(main, uid, "1").size()); // history: a.txt, b.txt
	}

	/** Makes a folder through the target screen's new-folder dialog; returns the message shown. */
	static String newFolder(Activity target, String name) {
		ShadowToast.reset();
		target.findViewById(R.id.mk_dir).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.edit_dialog_input)).setText(name);
		dlg.findViewById(R.id.edit_dialog_username_ok).performClick();
		String shown = ShadowToast.getTextOfLatestToast();
		return shown == null ? "" : shown;
	}

	/** From the open "+" menu: upload one file of the Download folder. */
	static void uploadFile(Activity main, String... names) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.menu_up_file).performClick();
		Activity up = next(main);
		up.findViewById(R.id.up_upfile).performClick();
		Activity files = next(up);
		clickRow(files, R.id.dialog_save_listview, "Download");
		AppLauncher.run(500);
		for (String name : names) {
			clickRow(files, R.id.dialog_save_listview, name);
		}
		files.findViewById(R.id.sel_up).performClick();
	}

	@Test
	public void transferTabListsWaitingUploadsDeletesOneStartsAllAndClearsTheHistory() throws Exception {
		Activity main = login();
		next(main).findViewById(R.id.pic_close).performClick(); // first-run question: no backup, Wi-Fi only
		wifi(false);
		put("Download/a.txt", 10);
		put("Download/b.txt", 20);
		put("Download/c.txt", CHUNK + 1);
		Activity up = openUpload(main);
		up.findViewById(R.id.up_upfile).performClick();
		Activity files = next(up);
		clickRow(files, R.id.dialog_save_listview, "Download");
		AppLauncher.run(500);
		files.findViewById(R.id.sel_all_check).performClick();
		files.findViewById(R.id.sel_up).performClick();
		AppLauncher.run(2000);

		find(main.getWindow().getDecorView(), R.id.transmission).performClick();
		AppLauncher.run(1500);
		View page = find(main.getWindow().getDecorView(), R.id.upfile_list).getRootView();
		AbsListView list = (AbsListView) find(page, R.id.upfile_list);
		TextView count = (TextView) find(page, R.id.up_num);
		assertEquals("正在上传(3)", count.getText().toString());
		assertTrue(has(list.getAdapter().getView(0, null, list), "等待WiFi"));
		View b = row(list, "b.txt");
		b.findViewById(R.id.del_upload_list).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.edit_dialog_username_ok).performClick();
		AppLauncher.run(1000);
		assertEquals("正在上传(2)", count.getText().toString());

		wifi(true);
		find(page, R.id.select_more).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.up_start).performClick();
		runUntil(() -> held(data.getRoot(), "1").size() == 2);
		assertEquals(java.util.Set.of("a.txt", "c.txt"), held(data.getRoot(), "1").keySet());

		find(page, R.id.top_history).performClick();
		AppLauncher.run(1000);
		AbsListView history = (AbsListView) find(page, R.id.up_finish);
		assertEquals(2, history.getAdapter().getCount());
		find(page, R.id.select_more).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.finish_clear).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.edit_dialog_username_ok).performClick();
		AppLauncher.run(1000);
		history = (AbsListView) find(page, R.id.up_finish);
		assertEquals(0, history.getAdapter() == null ? 0 : history.getAdapter().getCount());
	}
}
