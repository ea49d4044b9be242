/*
 * Drives the upload screens from start to finish against the server replacement. Each test logs in
 * a new user and puts files on the emulated storage or the media index through Phone. It then taps
 * through the "+" menu, the choosers and the target picker, runs the app until the server state
 * holds the expected files, and compares their bytes. The helpers at the bottom must run in order:
 * the "+" popup must already be open before pickFiles or uploadFile, and pickFiles opens Download
 * before it taps any names. In the tests that choose no target, uploads land in the server folder
 * with id "1".
 */
package com.solvolia.activity.upload;

import static com.solvolia.activity.AppLauncher.find;
import static com.solvolia.activity.upload.Phone.*;
import static com.solvolia.activity.Screens.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.AbsListView;
import android.widget.TextView;

import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.Screens;
import com.solvolia.activity.ServerState;
import com.solvolia.sqliteHelper.CheckUpdateTable;
import com.solvolia.util.HandlerUtil;

import ndsserver.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	/**
	 * Both rules wrap each test, giving it a fresh server state and an empty storage; the phone
	 * field's media index is what the picture and video pickers read.
	 */
	@Rule
	public ServerState data = new ServerState();
	@Rule
	public Storage phone = new Storage();

	@Test
	public void anyFileGoesIntoANewFolderChosenAsTargetWithEveryByte() throws Exception {
		Activity main = login();
		Map<String, byte[]> made = new HashMap<String, byte[]>();
		// The sizes sit below, exactly at and past a multiple of CHUNK. small.jpg is 3000 bytes,
		// exact.bin is 54272, and big.bin is 2 × 54272 + 11456 = 120000, so its last 11456 bytes
		// run past two whole CHUNKs.
		made.put("small.jpg", put("Download/small.jpg", 3000));
		made.put("big.bin", put("Download/big.bin", 2 * CHUNK + 11456));
		made.put("exact.bin", put("Download/exact.bin", CHUNK));

		openMenu(main);
		Activity files = pickFiles(main, made.keySet().toArray(new String[0]));
		files.findViewById(R.id.sel_path).performClick();
		// The request intent is captured before next() consumes it, because receiveResult below
		// must be given the same request to hand the picked folder back to the chooser.
		Intent toTarget = shadowOf(files).peekNextStartedActivityForResult().intent;
		Activity target = next(files);
		// A name with a slash is refused with a toast, and making Inbox a second time is refused
		// as taken; newFolder returns each toast text.
		assertEquals("文件名不能为特殊字符", newFolder(target, "In/box"));
		newFolder(target, "Inbox");
		assertEquals("当前文件夹名已经存在", newFolder(target, "Inbox"));
		row((AbsListView) target.findViewById(R.id.movefile), "Inbox"); // shown at once: the folder's info came back
		clickRow(target, R.id.movefile, "Inbox");
		AppLauncher.run(500);
		// Old is made while Inbox is open, so after opening Old the path label shows two levels
		// below the top.
		newFolder(target, "Old");
		clickRow(target, R.id.movefile, "Old");
		AppLauncher.run(500);
		TextView label = (TextView) target.findViewById(R.id.movefile_src);
		assertEquals("/我的文件/Inbox/Old", label.getText().toString());
		target.findViewById(R.id.reback).performClick(); // Back twice: to Inbox, then to the top level
		AppLauncher.until(() -> has(target.findViewById(R.id.movefile), "Old"));
		assertEquals("/我的文件/Inbox", label.getText().toString());
		target.findViewById(R.id.reback).performClick();
		clickRow(target, R.id.movefile, "Inbox");
		AppLauncher.run(500);
		target.findViewById(R.id.move_button).performClick();
		// Confirming finishes the target screen, and its result carries the server id of Inbox in
		// the selFid extra.
		assertTrue(target.isFinishing());
		String inbox = folder(data, "Inbox");
		assertEquals(inbox, shadowOf(target).getResultIntent().getStringExtra("selFid"));
		shadowOf(files).receiveResult(toTarget, shadowOf(target).getResultCode(), shadowOf(target).getResultIntent());
		assertEquals("/我的文件/Inbox", ((TextView) files.findViewById(R.id.sel_path)).getText().toString());

		// The upload runs in the background, so until polls the server state until Inbox holds
		// three files; then every name and every byte is compared.
		files.findViewById(R.id.sel_up).performClick();
		AppLauncher.until(() -> held(data, inbox).size() == 3);
		assertEquals(made.keySet(), held(data, inbox).keySet());
		for (String name : made.keySet()) {
			assertArrayEquals(name, made.get(name), held(data, inbox).get(name));
		}
	}

	@Test
	public void aLargeUploadCutOffByANetworkLossResumesWhenWifiComesBack() throws Exception {
		Activity main = login();
		// This is 100 × 54272 + 5 = 5427205 bytes, so the upload is still running when the network
		// is cut. The wait on the server's uploads directory ensures some part has already
		// arrived.
		byte[] big = put("Download/big.bin", 100 * CHUNK + 5);
		openMenu(main);
		uploadFile(main, "big.bin");
		File parts = new File(data.getRoot(), "uploads");
		AppLauncher.until(() -> parts.list().length > 0);
		// The cut is announced as the system would announce it, with a connectivity broadcast sent
		// after the offline switch and Wi-Fi go down.
		Screens.offline();
		wifi(false);
		AppLauncher.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppLauncher.run(1000);
		assertTrue(held(data, "1").isEmpty()); // cut off part way
		// back on another network: Wi-Fi still connecting, or a phone with no Wi-Fi at all
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		Screens.online();
		// Phone.storage resets HandlerUtil.wifiWaite to false before each test, so the true
		// checked below comes from this broadcast of a Wi-Fi that is only connecting. Clearing the
		// Wi-Fi info then models a phone with no Wi-Fi.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTING));
		AppLauncher.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppLauncher.run(1000);
		assertTrue(HandlerUtil.wifiWaite);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		AppLauncher.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppLauncher.run(1000);
		assertTrue(held(data, "1").isEmpty()); // still waits for Wi-Fi

		// The upload resumes only once Wi-Fi is connected and the test is back online. The whole
		// file must match, including the bytes sent before the cut.
		wifi(true);
		Screens.online();
		AppLauncher.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppLauncher.until(() -> held(data, "1").size() == 1);
		assertArrayEquals(big, held(data, "1").get("big.bin"));
	}

	@Test
	public void theTransfersPageStaysOpenThroughSeveralUploads() throws Exception {
		Activity main = login();
		Map<String, byte[]> made = new HashMap<String, byte[]>();
		for (int i = 1; i <= 3; i++) {
			// The sizes are 8, 9 and 10 times CHUNK (434176, 488448 and 542720 bytes), so each
			// file spans several CHUNKs and the queue drains one file at a time.
			made.put(i + ".bin", put("Download/" + i + ".bin", (7 + i) * CHUNK));
		}
		openMenu(main);
		uploadFile(main, made.keySet().toArray(new String[0]));
		find(main.getWindow().getDecorView(), R.id.transmission).performClick();
		// Idling the main looper lets the tab's service request happen. Robolectric only records
		// started services, so deliver runs it by hand.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		AppLauncher.deliver(shadowOf(main.getApplication()).getNextStartedService());
		MyApp app = (MyApp) main.getApplication();
		// The loop runs twice: it waits for the queue of three to drop to 2 and taps, then waits
		// for 1 and taps again. Each wait gives up after 30 seconds of wall time, so a stuck
		// upload fails at the until below instead of hanging.
		for (int left = 2; left > 0; left--) {
			// a tap on the list just after the upload has dropped a finished row from its queue
			long end = System.currentTimeMillis() + 30000;
			while (app.getSelFileList().size() > left && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(1);
			}
			AbsListView rows = (AbsListView) find(main.getWindow().getDecorView(), R.id.upfile_list);
			long t = SystemClock.uptimeMillis();
			// The tap is a down and an up 50 ms apart, at x 50 and halfway down the first visible
			// row.
			int y = rows.getChildAt(0).getHeight() / 2;
			rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
			rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, y, 0));
			AppLauncher.run(100);
		}
		AppLauncher.until(() -> held(data, "1").size() == 3);
		TextView count = (TextView) find(main.getWindow().getDecorView(), R.id.up_num);
		// The page must still be open, with its counter at zero once all three files are held and
		// their bytes match.
		await("正在上传(0)", () -> count.getText().toString());
		for (String name : made.keySet()) {
			assertArrayEquals(name, made.get(name), held(data, "1").get(name));
		}
	}

	@Test
	public void picturesByAlbumAndAVideoArePickedQueuedAndUploaded() throws Exception {
		Activity main = login();
		byte[] pic = put("DCIM/Camera/IMG_1.jpg", 5000);
		phone.media.add("images", file("DCIM/Camera/IMG_1.jpg"));
		// other.png lies in another folder, so the Camera album counts only IMG_1.jpg, which is
		// why its row reads Camera(1). clip.mp4 is 3 × 54272 = 162816 bytes.
		put("Pictures/other.png", 100);
		phone.media.add("images", file("Pictures/other.png"));
		byte[] clip = put("Movies/clip.mp4", 3 * CHUNK);
		phone.media.add("video", file("Movies/clip.mp4"));

		Activity up = openUpload(main);
		up.findViewById(R.id.up_uppic).performClick();
		Activity albums = next(up);
		clickRow(albums, R.id.imagefload_gridview, "Camera(1)");
		Activity pictures = next(albums);
		AbsListView grid = (AbsListView) pictures.findViewById(R.id.imagelist_gridview);
		// The first picture of the album is picked by its position, without a row view.
		grid.performItemClick(null, 0, 0);
		pictures.findViewById(R.id.sel_up).performClick();
		// Uploading from the picture grid closes the grid, the album list and the choice screen
		// together, so the video pick has to start again from the menu.
		assertTrue(pictures.isFinishing() && albums.isFinishing() && up.isFinishing());

		up = openUpload(main);
		up.findViewById(R.id.up_upmed).performClick();
		Activity videos = next(up);
		clickRow(videos, R.id.selfile_listView, "clip.mp4");
		videos.findViewById(R.id.sel_up).performClick();
		// Neither pick chose a target, so both files land in folder 1.
		AppLauncher.until(() -> held(data, "1").size() == 2);
		assertArrayEquals(pic, held(data, "1").get("IMG_1.jpg"));
		assertArrayEquals(clip, held(data, "1").get("clip.mp4"));
	}

	@Test
	public void uploadsGoIntoAFolderIShareAndIntoTheFamilySpace() throws Exception {
		Activity main = login();
		// The space and userId saved by the login go into sharedFolder, together with the id 900
		// and the name Trip.
		SharedPreferences prefs = main.getSharedPreferences("ndsuserInfo", 0);
		// a folder I share, as the share screens make it
		data.edit(st -> st.files.add(ServerState.sharedFolder("900", prefs.getString("space", ""), "Trip",
				prefs.getString("userId", ""))));
		// s.txt is 54277 bytes, five past one CHUNK; f.txt is 700 bytes.
		byte[] shared = put("Download/s.txt", CHUNK + 5);
		byte[] family = put("Download/f.txt", 700);

		View home = find(main.getWindow().getDecorView(), R.id.home_all);
		// Trip is opened from the my_create tab before the menu is opened, and that makes folder
		// 900 the upload's target, as the wait on 900 checks.
		find(home, R.id.my_create).performClick();
		AppLauncher.run(1500);
		clickRow(find(home, R.id.lv_apps), "Trip");
		AppLauncher.run(1500);
		find(home, R.id.select_more).performClick();
		uploadFile(main, "s.txt");
		AppLauncher.until(() -> held(data, "900").size() == 1);
		assertArrayEquals(shared, held(data, "900").get("s.txt"));
		AppLauncher.until(() -> !((MyApp) main.getApplication()).isUpFile()); // that run has ended
		// again, into a new folder made inside it in the target picker
		find(home, R.id.select_more).performClick();
		// The same s.txt is picked again, and the target picker is driven as in the first test,
		// except that Day1 is made and opened before confirming.
		Activity files = pickFiles(main, "s.txt");
		files.findViewById(R.id.sel_path).performClick();
		Intent toTarget = shadowOf(files).peekNextStartedActivityForResult().intent;
		Activity target = next(files);
		newFolder(target, "Day1");
		clickRow(target, R.id.movefile, "Day1");
		AppLauncher.run(500);
		target.findViewById(R.id.move_button).performClick();
		shadowOf(files).receiveResult(toTarget, shadowOf(target).getResultCode(), shadowOf(target).getResultIntent());
		files.findViewById(R.id.sel_up).performClick();
		String day = folder(data, "Day1");
		AppLauncher.until(() -> held(data, day).size() == 1);
		assertArrayEquals(shared, held(data, day).get("s.txt"));

		// The family-space upload lands in folder 1, and the loop checks that f.txt is stored
		// under the homeSpace value saved at login.
		find(main.getWindow().getDecorView(), R.id.familyspace).performClick();
		AppLauncher.run(1000);
		View top = find(main.getWindow().getDecorView(), R.id.top_file);
		top.performClick();
		AppLauncher.run(1500);
		find((View) top.getParent(), R.id.select_more).performClick();
		uploadFile(main, "f.txt");
		AppLauncher.until(() -> held(data, "1").containsKey("f.txt"));
		assertArrayEquals(family, held(data, "1").get("f.txt"));
		for (Store.Node f : data.state().files) {
			if ("f.txt".equals(f.name)) {
				assertEquals(prefs.getString("homeSpace", ""), f.space);
			}
		}
	}

	@Test
	public void knownBytesAreDoneAtOnceAndATakenNameIsDropped() throws Exception {
		Activity main = login();
		// a.txt is 2 × 54272 = 108544 bytes. put seeds its random bytes with the size, so the
		// 300-byte a.txt written later has different bytes, while b.txt is a byte-for-byte copy of
		// the first.
		byte[] first = put("Download/a.txt", 2 * CHUNK);
		openMenu(main);
		uploadFile(main, "a.txt");
		AppLauncher.until(() -> held(data, "1").size() == 1);
		MyApp app = (MyApp) main.getApplication();
		AppLauncher.until(() -> !app.isUpFile()); // that run has ended, as its notification tells
		put("Download/a.txt", 300); // other bytes under the same name
		Files.write(file("Download/b.txt").toPath(), first); // the same bytes under another name
		openMenu(main);
		// a.txt keeps its first bytes because the name is already taken in folder 1. b.txt is
		// completed at once from bytes the server already holds, which the server log records.
		uploadFile(main, "a.txt", "b.txt");
		AppLauncher.until(() -> held(data, "1").size() == 2);
		assertArrayEquals(first, held(data, "1").get("a.txt"));
		assertArrayEquals(first, held(data, "1").get("b.txt"));
		assertTrue(new String(Files.readAllBytes(new File(data.getRoot(), "server.log").toPath()), "UTF-8")
				.contains("instant upload b.txt"));
		String uid = main.getSharedPreferences("ndsuserInfo", 0).getString("userId", "");
		// The test waits for two rows in state 1 of the user's upload table. State 0 must then be
		// empty, so the dropped a.txt left nothing waiting.
		AppLauncher.until(() -> CheckUpdateTable.getAllTableAndVersion(main, uid, "1").size() == 2);
		assertEquals(0, CheckUpdateTable.getAllTableAndVersion(main, uid, "0").size()); // nothing left waiting
		assertEquals(2, CheckUpdateTable.getAllTableAndVersion(main, uid, "1").size()); // history: a.txt, b.txt
	}

	/** Makes a folder through the target screen's new-folder dialog; returns the message shown. */
	static String newFolder(Activity target, String name) {
		// The toast is reset first so that an earlier message is not read as this one's; when no
		// toast shows, the result is an empty string.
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
		// This taps sel_up on the chooser that pickFiles returns, which starts the upload of every
		// picked name.
		pickFiles(main, names).findViewById(R.id.sel_up).performClick();
	}

	/** From the open "+" menu: the file chooser with files of the Download folder picked. */
	static Activity pickFiles(Activity main, String... names) throws Exception {
		// This needs the popup that openMenu or a select_more tap left open, read as the app's
		// latest popup window.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.menu_up_file).performClick();
		Activity up = next(main);
		up.findViewById(R.id.up_upfile).performClick();
		Activity files = next(up);
		// The app runs 500 ms after Download opens, and then each name is tapped; clickRow also
		// waits until a row shows the name.
		clickRow(files, R.id.dialog_save_listview, "Download");
		AppLauncher.run(500);
		for (String name : names) {
			clickRow(files, R.id.dialog_save_listview, name);
		}
		return files;
	}

	@Test
	public void transferTabListsWaitingUploadsDeletesOneStartsAllAndClearsTheHistory() throws Exception {
		Activity main = login();
		next(main).findViewById(R.id.pic_close).performClick(); // first-run question: no backup, Wi-Fi only
		wifi(false);
		// The sizes are 10, 20 and 54273 bytes.
		put("Download/a.txt", 10);
		put("Download/b.txt", 20);
		put("Download/c.txt", CHUNK + 1);
		openMenu(main);
		// No names are passed, so only Download is opened, and the select-all box picks all three
		// files.
		Activity files = pickFiles(main);
		files.findViewById(R.id.sel_all_check).performClick();
		files.findViewById(R.id.sel_up).performClick();
		AppLauncher.run(2000);

		find(main.getWindow().getDecorView(), R.id.transmission).performClick();
		AppLauncher.run(1500);
		View page = find(main.getWindow().getDecorView(), R.id.upfile_list).getRootView();
		AbsListView list = (AbsListView) find(page, R.id.upfile_list);
		TextView count = (TextView) find(page, R.id.up_num);
		// Wi-Fi is off, so all three stay queued and the first row shows 等待WiFi.
		await("正在上传(3)", () -> count.getText().toString());
		await(true, () -> has(list.getAdapter().getView(0, null, list), "等待WiFi"));
		View b = row(list, "b.txt");
		// The row's delete button needs the dialog's OK, and the counter then drops to 2.
		b.findViewById(R.id.del_upload_list).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.edit_dialog_username_ok).performClick();
		await("正在上传(2)", () -> count.getText().toString());

		wifi(true);
		find(page, R.id.select_more).performClick();
		// up_start in the tab's menu starts the waiting uploads now that Wi-Fi is on, and only
		// a.txt and c.txt reach folder 1.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.up_start).performClick();
		AppLauncher.until(() -> held(data, "1").size() == 2);
		assertEquals(java.util.Set.of("a.txt", "c.txt"), held(data, "1").keySet());

		find(page, R.id.top_history).performClick();
		// This counts the rows of the history list, treating a missing list or adapter as 0 so
		// that await can poll before the tab has drawn it.
		Callable<Object> history = () -> {
			AbsListView h = (AbsListView) find(page, R.id.up_finish);
			return h == null || h.getAdapter() == null ? 0 : h.getAdapter().getCount();
		};
		await(2, history);
		find(page, R.id.select_more).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.finish_clear).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.edit_dialog_username_ok).performClick();
		await(0, history);
		// Clearing empties the history list but leaves the list view in place.
		assertNotNull(find(page, R.id.up_finish));
	}
}
