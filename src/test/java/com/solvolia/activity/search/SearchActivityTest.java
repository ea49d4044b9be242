/*
 * Exercises the search screens end to end against the server state kept by the ServerState rule.
 * Files and folders are created on that server, a search is typed and run, and each result row's
 * popup menu is used to open, download, rename, move or delete. The static helpers form a chain:
 * search starts a screen with a state extra and calls again, which types the text, taps search and
 * waits in searched until the loading view is hidden. results builds the list's row views so that
 * menu can tap a row's menu button. Changes are checked on the server through data.node rather
 * than only on screen.
 */
package com.solvolia.activity.search;

import static com.solvolia.activity.AppLauncher.register;
import static com.solvolia.activity.AppLauncher.run;
import static com.solvolia.activity.AppLauncher.start;
import static com.solvolia.activity.CloudFiles.upload;
import static com.solvolia.activity.Screens.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.CloudFiles;
import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.Screens;
import com.solvolia.activity.ServerState;
import com.solvolia.activity.downdir.DirectoryListViewActivity;
import com.solvolia.activity.image.ImagePagerActivity;

import com.solvolia.util.JsonUtil;

import jaltaDor.com.nds.JaltaDor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	@Rule
	public ServerState data = new ServerState();

	/** Opens the search screen as the search icon does, types the text and taps search. */
	public static Activity search(Class<? extends Activity> screen, int state, String text) throws Exception {
		AppLauncher.storage();
		// Forgets screens started earlier, so the next started activity a test reads comes from
		// this search.
		Screens.forgetStartedScreens();
		// The state extra chooses what is searched: the tests pass 0 for the user's own files, 3
		// with FamilySearchActivity for the family space, and 1 and 2 around shares.
		Activity s = start(new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("state", state));
		return again(s, text);
	}

	/**
	 * Reruns a search on a screen that is already open. The tests use it after a rename, move or
	 * delete, when the list no longer matches the text they want next.
	 */
	public static Activity again(Activity s, String text) throws Exception {
		((EditText) s.findViewById(R.id.search_txt)).setText(text);
		s.findViewById(R.id.search_imagebutton).performClick();
		searched(s);
		return s;
	}

	/** Runs until the search in progress has shown its results. */
	public static void searched(Activity s) throws Exception {
		// Gives the search started by the tap time to begin before waiting for the loading view to
		// be hidden again.
		run(100);
		AppLauncher.until(() -> s.findViewById(R.id.loading).getVisibility() != View.VISIBLE);
	}

	/** The share's search as Share_Menu opens it, once it lists the share. */
	private static Activity shareSearch(String share) throws Exception {
		// prentfid carries the share folder's id, as returned in f_id by sharemkdir.
		Activity s = start(new Intent(RuntimeEnvironment.getApplication(), ShareSearchActivity.class).putExtra("prentfid", share));
		AppLauncher.until(() -> ((ListView) s.findViewById(R.id.lv_searchfile)).getAdapter() != null);
		return s;
	}

	public static ListView results(Activity s) {
		ListView lv = (ListView) s.findViewById(R.id.lv_searchfile);
		// A ListView builds no child views here until asked, so populating it lets getChildAt
		// return rows by position.
		shadowOf(lv).populateItems();
		return lv;
	}

	/** Taps a row's menu button and returns the popup's view. */
	public static View menu(Activity s, int row) {
		results(s).getChildAt(row).findViewById(R.id.lv_sel).performClick();
		// The row menu is a popup window, not a dialog, so it is read from the application's
		// latest popup.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	public static void confirm(String text) throws Exception {
		Dialog d = ShadowDialog.getLatestDialog();
		// Delete confirmations pass null because there is no name to type, and the input box is
		// left as it is.
		if (text != null) {
			((EditText) d.findViewById(R.id.edit_dialog_input)).setText(text);
		}
		d.findViewById(R.id.edit_dialog_username_ok).performClick();
		// Idles after OK so that callers can check the server right away.
		Screens.idle();
	}

	@Test
	public void searchFindsOpensRenamesDownloadsAndDeletesMyFile() throws Exception {
		register("sam@example.com", "secret1");
		// upload and mkdir return the new node's id, which is used later to look the node up on
		// the server. Both are created under parent "1".
		String doc = upload(prefs().getString("space", ""), "1", "report.pdf", "quarterly".getBytes("UTF-8"), "0");
		String archive = CloudFiles.mkdir(prefs().getString("space", ""), "1", "Archive");
		// The upper-case text must still find report.pdf, so the match ignores case.
		Activity s = search(SearchActivity.class, 0, "REPORT");
		ListView lv = results(s);
		assertEquals(1, lv.getAdapter().getCount());

		// open: downloaded into the cache, then offered to a viewer
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Screens.idle();
		// The file is fetched before the viewer intent starts. The intent's data URI points at the
		// local copy, whose bytes are read back.
		Intent view = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("quarterly", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8"));

		// download to a local folder picked in DirectoryListViewActivity
		menu(s, 0).findViewById(R.id.home_down).performClick();
		Intent pick = shadowOf(s).getNextStartedActivity();
		assertEquals(DirectoryListViewActivity.class.getName(), pick.getComponent().getClassName());
		// The picker is expected to list folders of external storage, so Download is created for
		// it to show.
		File dir = new File(Environment.getExternalStorageDirectory(), "Download");
		dir.mkdirs();
		Activity picker = start(pick);
		// Sets the search screen as the caller, as startActivityForResult would. Below, the
		// picker's result code and intent are passed back to the search screen by hand with
		// receiveResult.
		shadowOf(picker).setCallingActivity(s.getComponentName());
		ListView dirs = (ListView) picker.findViewById(R.id.dialog_save_listview);
		Screens.idle();
		shadowOf(dirs).populateItems();
		// Row order isn't relied on: the row whose name is Download is looked up and clicked.
		for (int i = 0; i < dirs.getChildCount(); i++) {
			if ("Download".equals(((TextView) dirs.getChildAt(i).findViewById(R.id.directory_item_name)).getText())) {
				dirs.performItemClick(dirs.getChildAt(i), i, i);
			}
		}
		Screens.idle();
		picker.findViewById(R.id.dialog_save_confirm).performClick();
		shadowOf(s).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// the intent that carries the token reaches this app's service only
		assertEquals(s.getPackageName(), shadowOf(s.getApplication()).peekNextStartedService().getPackage());
		// The download runs in the started service, so the test waits until the file holds all 9
		// bytes of "quarterly" before reading it.
		AppLauncher.until(() -> new File(dir, "report.pdf").length() == 9);
		assertEquals("quarterly", new String(Files.readAllBytes(new File(dir, "report.pdf").toPath()), "UTF-8"));

		// rename through "more" (coming back, the screen searched under the opened file: search again)
		again(s, "report");
		View more = menu(s, 0);
		more.findViewById(R.id.home_more).performClick();
		// More opens a second popup, which is now the latest one, holding rename, move and delete.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.home_rename).performClick();
		confirm("summary.pdf");
		// The new name is checked on the server node, not in the list.
		assertEquals("summary.pdf", data.node(doc).name);
		searched(s); // the screen reruns its search after a rename, as after a delete

		// move into a folder picked in FileMoveActivity
		again(s, "summary");
		menu(s, 0).findViewById(R.id.home_more).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.home_move).performClick();
		Activity move = start(shadowOf(s).getNextStartedActivity());
		ListView folders = (ListView) move.findViewById(R.id.movefile);
		// The folder list isn't filled at once, so it must be non-empty before its rows are
		// populated.
		AppLauncher.until(() -> folders.getAdapter() != null && !folders.getAdapter().isEmpty());
		shadowOf(folders).populateItems();
		// The test expects the first listed folder to be Archive, the only folder it created, and
		// checks the file's parent id afterwards.
		folders.performItemClick(folders.getChildAt(0), 0, 0);
		Screens.idle();
		move.findViewById(R.id.move_button).performClick();
		Screens.idle();
		assertEquals(archive, data.node(doc).pid);

		// delete
		again(s, "summary");
		menu(s, 0).findViewById(R.id.home_more).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.home_dele).performClick();
		// Deleting asks only for OK, so no text is typed.
		confirm(null);
		assertNull(data.node(doc));
		searched(s);
		assertEquals(0, results(s).getAdapter().getCount());
	}

	@Test
	public void eachTapOnAPictureOpensTheViewerOverEachPictureOnce() throws Exception {
		register("pia@example.com", "secret1");
		String space = prefs().getString("space", "");
		upload(space, "1", "beach1.jpg", CloudFiles.jpeg(1), "0");
		upload(space, "1", "beach2.jpg", CloudFiles.jpeg(2), "0");
		Activity s = search(SearchActivity.class, 0, "beach");
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		// Each tap on the second result must open ImagePagerActivity with both pictures in the
		// application's picture list. A size of 2 on the second tap shows the list was not filled
		// again on top of the first.
		for (int tap = 0; tap < 2; tap++) {
			ListView lv = results(s);
			lv.performItemClick(lv.getChildAt(1), 1, 1);
			// The viewer may not be started at once by the click, so the test waits for it.
			AppLauncher.until(() -> shadowOf(s).peekNextStartedActivity() != null);
			Intent viewer = shadowOf(s).getNextStartedActivity();
			assertEquals(ImagePagerActivity.class.getName(), viewer.getComponent().getClassName());
			assertEquals(2, app.getPicList().size());
		}
	}

	@Test
	public void searchRefusesEmptyTextAndBadNames() throws Exception {
		register("ned@example.com", "secret1");
		upload(prefs().getString("space", ""), "1", "notes.txt", "n".getBytes("UTF-8"), "0");
		// Text of only spaces counts as empty, so the search is refused with the empty-search
		// toast.
		Activity s = search(SearchActivity.class, 0, "  ");
		assertEquals("搜索内容为空", ShadowToast.getTextOfLatestToast());
		again(s, "notes");
		menu(s, 0).findViewById(R.id.home_more).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.home_rename).performClick();
		confirm("a:b.txt");
		assertEquals("文件名不能为特殊字符", ShadowToast.getTextOfLatestToast());
		// A name with a colon is refused, and the rename dialog stays open so another name can be
		// typed.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void familySearchFindsRenamesAndDeletesFamilyFiles() throws Exception {
		register("fay@example.com", "secret1");
		// Family files go to the homeSpace id from the preferences, not to the user's own space,
		// and are searched with state 3.
		String doc = upload(prefs().getString("homeSpace", ""), "1", "album.doc", "family".getBytes("UTF-8"), "0");
		Activity s = search(FamilySearchActivity.class, 3, "album");
		assertEquals(1, results(s).getAdapter().getCount());
		menu(s, 0).findViewById(R.id.home_more).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.home_rename).performClick();
		confirm("photos.doc");
		assertEquals("photos.doc", data.node(doc).name);
		again(s, "photos");
		menu(s, 0).findViewById(R.id.home_more).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.home_dele).performClick();
		confirm(null);
		assertNull(data.node(doc));
	}

	@Test
	public void shareSearchesSeeCreatedOrJoinedSharesAndRenameThere() throws Exception {
		register("sol@example.com", "secret1");
		String uid = prefs().getString("userId", ""), token = prefs().getString("usr_token", "");
		// Shares are made directly through the JaltaDor client with the user's token and id. Each
		// reply is parsed as JSON, and its f_id is the new folder's id. TripDocs is made inside
		// Trip.
		String trip = String.valueOf(JsonUtil.getMap(new JaltaDor().sharemkdir(token, uid, "Trip", "1", "")).get("f_id"));
		String docs = String.valueOf(JsonUtil.getMap(new JaltaDor().sharemkdir(token, uid, "TripDocs", trip, "")).get("f_id"));
		// Searching for trip with state 2 finds nothing, while state 1 finds TripDocs. That
		// folder's row menu offers rename directly, without the more popup.
		assertEquals(0, results(search(SearchActivity.class, 2, "trip")).getAdapter().getCount());
		Activity s = search(SearchActivity.class, 1, "tripdocs");
		assertEquals(1, results(s).getAdapter().getCount());
		menu(s, 0).findViewById(R.id.home_rename).performClick();
		confirm("Tickets");
		assertEquals("Tickets", data.node(docs).name);
		// the share's search from its menu lists the share first; a rename there lists it again
		String list = upload(prefs().getString("space", ""), trip, "list.txt", "l".getBytes("UTF-8"), "1");
		ListView lv = (ListView) shareSearch(trip).findViewById(R.id.lv_searchfile);
		ListAdapter first = lv.getAdapter();
		// The order of the renamed folder and list.txt in the share's list isn't fixed, so the row
		// is chosen by its f_name.
		int row = "list.txt".equals(((Map<?, ?>) first.getItem(0)).get("f_name")) ? 0 : 1;
		menu((Activity) lv.getContext(), row).findViewById(R.id.home_rename).performClick();
		confirm("todo.txt");
		assertEquals("todo.txt", data.node(list).name);
		// After the rename the screen sets a new adapter. Waiting for a different adapter object
		// shows that the share was listed again.
		assertTrue(AppLauncher.until(() -> lv.getAdapter() != first));
		assertEquals(2, lv.getAdapter().getCount());
		// a long list scrolled: the row of the folder, whose menu is hidden, reused for files
		for (int i = 0; i < 20; i++) {
			upload(prefs().getString("space", ""), trip, i + ".txt", "n".getBytes("UTF-8"), "1");
		}
		ListView all = (ListView) shareSearch(trip).findViewById(R.id.lv_searchfile);
		for (int top = 21; top >= 0; top--) { // scrolled up a row at a time, in a list a screen high
			all.setSelection(top);
			// setSelection takes effect at layout, so each pass measures and lays out the list at
			// 480 by 400 pixels. The rows checked are only those that fit, built from reused
			// views, and the folder's row must hide its menu button while every file row shows it.
			all.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
			all.layout(0, 0, 480, 400);
			for (int i = 0; i < all.getChildCount(); i++) {
				boolean folder = "Tickets".equals(((Map<?, ?>) all.getItemAtPosition(all.getFirstVisiblePosition() + i)).get("f_name"));
				assertEquals(folder, all.getChildAt(i).findViewById(R.id.lv_sel).getVisibility() != View.VISIBLE);
			}
		}
	}
}
