/*
 * Robolectric tests for the file category screen. Each test starts from the fixture's main
 * activity, opens my space, opens the sort popup under its title and clicks one category item. It
 * then builds a FileActivity from the intent the main activity started. Private helpers wrap the
 * category list `lv_apps`: `tap` opens a row, `rowMenu` opens a row's own menu, `shows` looks for
 * a name and `next` reads which screen was started. After each click the tests advance time with
 * `AppLauncher.run` so that listings and popups have appeared before anything is checked. The
 * tests cover video and music filtering, each row action on a document and the multi-select
 * editor.
 */
package com.solvolia.activity.file;

import static org.junit.Assert.*;
import static com.solvolia.activity.familyspace.FamilyFixture.confirm;
import static com.solvolia.activity.familyspace.FamilyFixture.pop;
import static com.solvolia.activity.Screens.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.R;
import com.solvolia.activity.Screens;
import com.solvolia.activity.downdir.DirectoryListViewActivity;
import com.solvolia.activity.familyspace.FamilyFixture;
import com.solvolia.activity.home.FileMoveActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// a tall screen, so every row of the lists is laid out
@Config(qualifiers = "h1500dp")
@RunWith(RobolectricTestRunner.class)
public class FileCategoryTest {
	/**
	 * JUnit runs the fixture around each test; the helpers click through its `main` activity.
	 */
	@Rule
	public FamilyFixture fx = new FamilyFixture();

	/** Opens a category list from the sort menu of my space's title. */
	private Activity category(int item) throws Exception {
		// Returns only the activity; a test that must pause and resume the screen calls
		// `categoryScreen` to keep the controller.
		return categoryScreen(item).get();
	}

	/**
	 * Reaches the category screen through the home button, the my-files entry and the sort popup,
	 * in that order, before building the FileActivity.
	 */
	private ActivityController<FileActivity> categoryScreen(int item) throws Exception {
		fx.main.findViewById(R.id.home_button).performClick();
		AppLauncher.run(500);
		View myFiles = AppLauncher.find(fx.main.getWindow().getDecorView(), R.id.my_file);
		// The my-files entry is clicked only when `find` returns it; otherwise the sequence goes
		// on to the title button on whatever screen is up.
		if (myFiles != null) {
			myFiles.performClick();
			AppLauncher.run(1500);
		}
		View top = AppLauncher.find(fx.main.getWindow().getDecorView(), R.id.top_botton);
		top.performClick();
		AppLauncher.run(300);
		// The category item is looked up in the latest popup window, so the popup opened by
		// `top_botton` must be the most recent one.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		// `getNextStartedActivity` takes the intent that the main activity started, and `setup`
		// runs the FileActivity through create, start and resume; the wait after it lets the
		// listing load.
		ActivityController<FileActivity> list = Robolectric.buildActivity(FileActivity.class,
				shadowOf(fx.main).getNextStartedActivity()).setup();
		AppLauncher.run(1500);
		return list;
	}

	private static void tap(Activity a, String name) throws Exception {
		FamilyFixture.tap((ListView) a.findViewById(R.id.lv_apps), name);
		AppLauncher.run(1500);
	}

	private static void rowMenu(Activity a, String name) throws Exception {
		ListView lv = (ListView) a.findViewById(R.id.lv_apps);
		// `getChildAt` counts only visible rows, so the adapter position is shifted by the first
		// visible position: position 5 with row 3 at the top gives child 2.
		lv.getChildAt(FamilyFixture.shown(lv, name) - lv.getFirstVisiblePosition()).findViewById(R.id.lv_sel).performClick();
		AppLauncher.run(500);
	}

	private static boolean shows(Activity a, String name) {
		return FamilyFixture.has(a.findViewById(R.id.lv_apps), name);
	}

	private static String next(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void videoAndMusicListsShowFoldersAndFilesOfTheirKind() throws Exception {
		Activity video = category(R.id.sort_med);
		assertEquals("视频", ((TextView) video.findViewById(R.id.top_title)).getText().toString());
		ListView videos = (ListView) video.findViewById(R.id.lv_apps);
		// An adapter that is still null counts as 0 rows; the wait ends when exactly one row is
		// listed.
		await(1, () -> videos.getAdapter() == null ? 0 : videos.getAdapter().getCount());
		tap(video, "Media");
		await(true, () -> shows(video, "clip.mp4"));
		assertFalse(shows(video, "song.mp3"));
		tap(video, "clip.mp4");
		Intent open = Screens.nextStarted();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("video/mp4", open.getType());
		// The first back press climbs from Media to the category root, and the second, at that
		// root, finishes the activity.
		video.findViewById(R.id.reback).performClick();
		await(true, () -> shows(video, "Media"));
		video.findViewById(R.id.reback).performClick();
		assertTrue(video.isFinishing());
		Activity music = category(R.id.sort_muc);
		tap(music, "Media");
		await(true, () -> shows(music, "song.mp3"));
		assertFalse(shows(music, "clip.mp4"));
	}

	@Test
	public void documentRowMenuRenamesSharesDownloadsMovesAndDeletes() throws Exception {
		Activity doc = category(R.id.sort_doc);
		tap(doc, "我的空间");
		await(true, () -> shows(doc, "report.pdf"));
		rowMenu(doc, "report.pdf");
		pop(R.id.home_more);
		pop(R.id.home_rename);
		confirm("annual.pdf");
		await(true, () -> shows(doc, "annual.pdf"));
		rowMenu(doc, "annual.pdf");
		pop(R.id.home_more);
		pop(R.id.home_rename);
		// The second rename is refused with the toast below, so the test dismisses the dialog
		// itself before opening the next row menu.
		confirm("media");
		assertEquals("当前文件名已经存在", ShadowToast.getTextOfLatestToast());
		ShadowDialog.getLatestDialog().dismiss();
		rowMenu(doc, "annual.pdf");
		pop(R.id.home_shar);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.share_cancel).performClick();
		rowMenu(doc, "annual.pdf");
		pop(R.id.home_down);
		// Only the class of the started screen is checked; the download and move screens are not
		// launched here.
		assertEquals(DirectoryListViewActivity.class.getName(), next(doc));
		rowMenu(doc, "annual.pdf");
		pop(R.id.home_more);
		pop(R.id.home_move);
		assertEquals(FileMoveActivity.class.getName(), next(doc));
		rowMenu(doc, "annual.pdf");
		pop(R.id.home_more);
		pop(R.id.home_dele);
		confirm(null);
		await(false, () -> shows(doc, "annual.pdf"));
	}

	@Test
	public void multiSelectSharesAllAndDeletes() throws Exception {
		ActivityController<FileActivity> ctl = categoryScreen(R.id.sort_doc);
		Activity doc = ctl.get();
		tap(doc, "我的空间");
		ListView lv = (ListView) doc.findViewById(R.id.lv_apps);
		// Calls the long-click listener directly for the first visible row at position 0; the
		// editor intent it starts is then launched by hand.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
		Intent intent = shadowOf(doc).getNextStartedActivity();
		assertEquals(FileEditerActivity.class.getName(), intent.getComponent().getClassName());
		// The category screen is paused and stopped while the editor runs, so that
		// `restart().start().resume()` below must reload it before the deleted file disappears.
		ctl.pause().stop();
		Activity ed = AppLauncher.start(intent);
		ed.findViewById(R.id.hometo_allcheck).performClick();
		// With one document in the folder, selecting all gives a count of one in the title.
		assertEquals("已选择1个", ((TextView) ed.findViewById(R.id.top_title)).getText().toString());
		ed.findViewById(R.id.home_shar).performClick();
		AppLauncher.run(500);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.share_cancel).performClick();
		ed.findViewById(R.id.hometo_delete).performClick();
		confirm(null);
		assertTrue(ed.isFinishing());
		ctl.restart().start().resume();
		await(false, () -> shows(doc, "report.pdf"));
	}
}
