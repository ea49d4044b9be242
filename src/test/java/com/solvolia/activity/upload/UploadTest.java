package com.solvolia.activity.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.AbsListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.R;
import com.solvolia.activity.ViewPagerActivity;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	private NdsServer server;
	private MediaIndex media;
	static final int CHUNK = 54272;

	@Before
	public void startServer() throws Exception {
		server = AppLauncher.startServer(data.getRoot());
		// a phone's storage, mounted, at a path the media pickers do not skip as a temporary one
		File phone = new File("target/phone");
		delete(phone);
		phone.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(phone.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		media = MediaIndex.install();
	}

	@After
	public void stopServer() {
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
		target.findViewById(R.id.mk_dir).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.edit_dialog_input)).setText("Inbox");
		dlg.findViewById(R.id.edit_dialog_username_ok).performClick();
		clickRow(target, R.id.movefile, "Inbox"); // shown at once: the folder's info came back
		AppLauncher.run(500);
		target.findViewById(R.id.move_button).performClick();
		assertTrue(target.isFinishing());
		String inbox = folder("Inbox");
		assertEquals(inbox, shadowOf(target).getResultIntent().getStringExtra("selFid"));
		shadowOf(files).receiveResult(toTarget, shadowOf(target).getResultCode(), shadowOf(target).getResultIntent());
		assertEquals("/我的文件/Inbox", ((TextView) files.findViewById(R.id.sel_path)).getText().toString());

		files.findViewById(R.id.sel_up).performClick();
		runUntil(() -> held(inbox).size() == 3);
		assertEquals(made.keySet(), held(inbox).keySet());
		for (String name : made.keySet()) {
			assertArrayEquals(name, made.get(name), held(inbox).get(name));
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
		runUntil(() -> held("1").size() == 2);
		assertArrayEquals(pic, held("1").get("IMG_1.jpg"));
		assertArrayEquals(clip, held("1").get("clip.mp4"));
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
		runUntil(() -> held("1").size() == 2);
		assertEquals(java.util.Set.of("a.txt", "c.txt"), held("1").keySet());
		assertEquals("正在上传(0)", count.getText().toString());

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

	// ------------------------------------------------------------------ helpers

	/** The host's Wi-Fi: connected (with an address) or not. */
	public static void wifi(boolean on) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (on) {
			shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		}
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** The row of a list that shows the text, as the list's adapter draws it. */
	static View row(AbsListView lv, String text) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (has(row, text)) {
				return row;
			}
		}
		throw new AssertionError("no row " + text);
	}

	static void delete(File f) {
		File[] in = f.listFiles();
		for (int i = 0; in != null && i < in.length; i++) {
			delete(in[i]);
		}
		f.delete();
	}

	static File file(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	interface Check {
		boolean done() throws Exception;
	}

	/** Runs the app until the check holds, at most 20 s. */
	static void runUntil(Check c) throws Exception {
		for (int i = 0; i < 40 && !c.done(); i++) {
			AppLauncher.run(500);
		}
		AppLauncher.run(1500);
	}

	/** A new user, registered and logged in: the main tabs (waits longer on a busy machine). */
	static Activity login() throws Exception {
		Activity a = AppLauncher.register("ann@example.com", "secret1");
		for (int i = 0; i < 20 && !(a instanceof ViewPagerActivity); i++) {
			a = AppLauncher.follow(a, 500, ViewPagerActivity.class);
		}
		assertTrue(a instanceof ViewPagerActivity);
		return a;
	}

	/** The "+" menu of my space, its upload icon: the choice screen. */
	static Activity openUpload(Activity main) throws Exception {
		View home = find(main.getWindow().getDecorView(), R.id.home_all);
		if (find(home, R.id.my_file) != null) {
			find(home, R.id.my_file).performClick();
			AppLauncher.run(1000);
		}
		find(home, R.id.select_more).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.menu_up_file).performClick();
		return next(main);
	}

	/** Opens the last screen the app started (the host keeps them newest first). */
	static Activity next(Activity from) throws Exception {
		Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen started", last);
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		Activity a = AppLauncher.start(last);
		AppLauncher.run(1000);
		return a;
	}

	/** Taps the row of a list whose text contains the given text. */
	static void clickRow(Activity a, int listId, String text) {
		AbsListView lv = (AbsListView) a.findViewById(listId);
		ListAdapter ad = lv.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			View row = ad.getView(i, null, lv);
			if (has(row, text)) {
				lv.performItemClick(row, i, ad.getItemId(i));
				return;
			}
		}
		for (int i = 0; i < ad.getCount(); i++) dump(ad.getView(i, null, lv), "ROW ");
		throw new AssertionError("no row " + text + " of " + ad.getCount());
	}

	static void dump(View v, String ind) {
		String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
		System.out.println(ind + v.getClass().getSimpleName() + " " + id + (v instanceof TextView ? " " + ((TextView) v).getText() : ""));
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
	}

	/** The view of that id under root, inside the pages' own windows too. */
	static View find(View root, int id) {
		if (root.getId() == id) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), id);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	static boolean has(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (has(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** A file of random bytes put on the storage. */
	static byte[] put(String path, int size) throws Exception {
		byte[] b = new byte[size];
		new Random(size).nextBytes(b);
		File f = file(path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b);
		return b;
	}

	JsonObject state() throws Exception {
		return JsonParser.parseString(new String(Files.readAllBytes(
				new File(data.getRoot(), "state.json").toPath()), "UTF-8")).getAsJsonObject();
	}

	/** The id of the server's folder of that name. */
	String folder(String name) throws Exception {
		for (JsonElement e : state().getAsJsonArray("files")) {
			JsonObject f = e.getAsJsonObject();
			if (f.get("dir").getAsBoolean() && name.equals(f.get("name").getAsString())) {
				return f.get("id").getAsString();
			}
		}
		throw new AssertionError("no folder " + name);
	}

	/** The files the server holds in a folder, by name, with their bytes. */
	Map<String, byte[]> held(String pid) throws Exception {
		Map<String, byte[]> m = new HashMap<String, byte[]>();
		for (JsonElement e : state().getAsJsonArray("files")) {
			JsonObject f = e.getAsJsonObject();
			if (!f.get("dir").getAsBoolean() && pid.equals(f.get("pid").getAsString())) {
				m.put(f.get("name").getAsString(), Files.readAllBytes(
						new File(data.getRoot(), "blobs/" + f.get("md5").getAsString()).toPath()));
			}
		}
		return m;
	}
}
