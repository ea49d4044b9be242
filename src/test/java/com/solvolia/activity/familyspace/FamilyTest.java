/*
 * Drives the family tab of the main tabs against the FamilyFixture data: the space picker, the
 * photo list grouped by day, the folder list with its row menu, the multi-select editor and the
 * copy picker into the user's own space. Each test reaches the tab with openFamily, which stores
 * the hosting activity in family, and then finds views through that activity. The list helpers
 * wait with until or await, since server replies arrive some time after a click. Some tests change
 * the server's data with fx.edit between steps and then reopen or refresh the tab to see the
 * change.
 */
package com.solvolia.activity.familyspace;

import static org.junit.Assert.*;
import static com.solvolia.activity.familyspace.FamilyFixture.confirm;
import static com.solvolia.activity.familyspace.FamilyFixture.pop;
import static com.solvolia.activity.Screens.await;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.Screens;
import com.solvolia.activity.ViewPagerActivity;
import com.solvolia.activity.downdir.DirectoryListViewActivity;
import com.solvolia.activity.image.ImagePagerActivity;
import com.solvolia.activity.login.LoginActivity;
import com.solvolia.util.HandlerUtil;
import com.solvolia.util.PullToRefreshView;

import jaltaDor.com.nds.JaltaDor;
import ndsserver.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// a tall screen, so every row of the lists is laid out
@Config(qualifiers = "h1500dp")
@RunWith(RobolectricTestRunner.class)
public class FamilyTest {
	/**
	 * Each test starts with the fixture's user logged in and the fixture's files and spaces in
	 * place.
	 */
	@Rule
	public FamilyFixture fx = new FamilyFixture();

	private FamilyActivity family;

	/** Opens the family tab (page B) of the main tabs. */
	private FamilyActivity openFamily() throws Exception {
		fx.main.findViewById(R.id.familyspace).performClick();
		AppLauncher.run(1500);
		// The tab's activity is taken as the context of its top_file view inside the main tabs'
		// window, because the pages live in that window.
		family = (FamilyActivity) AppLauncher.find(fx.main.getWindow().getDecorView(), R.id.top_file).getContext();
		return family;
	}

	/**
	 * Views are searched from the family activity's decor view, so this returns null until the
	 * page is built; files waits for that.
	 */
	private View view(int id) {
		return AppLauncher.find(family.getWindow().getDecorView(), id);
	}

	/** The family folder list, once its page is shown. */
	private ListView files() throws Exception {
		AppLauncher.until(() -> view(R.id.lv_apps) != null);
		return (ListView) view(R.id.lv_apps);
	}

	private static int count(ListView lv) {
		// A list with no adapter yet counts as empty, so await can poll before the first reply
		// arrives.
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
	}

	private void rowMenu(String name) throws Exception {
		ListView lv = files();
		// shown gives an absolute position; subtracting the first visible position gives the child
		// index, and lv_sel is that row's menu button.
		lv.getChildAt(FamilyFixture.shown(lv, name) - lv.getFirstVisiblePosition()).findViewById(R.id.lv_sel).performClick();
		AppLauncher.run(500);
	}

	private void tap(String name) throws Exception {
		FamilyFixture.tap(files(), name);
		AppLauncher.run(1500);
	}

	@Test
	public void spaceListSwitchesToAnotherFamily() throws Exception {
		openFamily();
		// the second time, the family shown is picked once more and keeps its photos
		for (int pick = 0; pick < 2; pick++) {
			view(R.id.space_change).performClick();
			AppLauncher.run(500);
			ListView spaces = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
					.getContentView().findViewById(R.id.myfamilyinfo_list);
			// The picker holds two spaces: the user's own family and family "300", of which the
			// user is a member.
			await(2, () -> count(spaces));
			FamilyFixture.tap(spaces, "家庭空间1:Bob家");
			AppLauncher.run(1500);
			// Picking a space stores its id as homeSpace; the photo list then shows only the day
			// headers of family 300 and none from the user's own family.
			await("300", () -> family.getSharedPreferences("ndsuserInfo", 0).getString("homeSpace", ""));
			await(true, () -> FamilyFixture.has(view(R.id.section_list_view), "2026-10-01"));
			assertFalse(FamilyFixture.has(view(R.id.section_list_view), "2026-11-01"));
		}
		view(R.id.top_file).performClick();
		// In family 300 the folder list holds a single entry, bob.jpg.
		await(1, () -> count(files()));
		assertTrue(FamilyFixture.has(files(), "bob.jpg"));
	}

	@Test
	public void familyIsLockedUntilAMailboxIsBound() throws Exception {
		// A user with a mailbox gets a clickable folder tab.
		assertTrue(openFamily().file.isClickable());
		// Carl, registered by phone with no mailbox, logs in where nobody is logged in
		family.getSharedPreferences("ndsuserInfo", 0).edit().clear().commit();
		Activity login = AppLauncher.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		((EditText) login.findViewById(R.id.log_name_txt)).setText("13900000000");
		((EditText) login.findViewById(R.id.log_pwd_txt)).setText("secret1");
		login.findViewById(R.id.log_button).performClick();
		fx.main = Screens.open(ViewPagerActivity.class);
		openFamily();
		assertFalse(view(R.id.top_file).isClickable());
		assertFalse(view(R.id.space_change).isClickable());
		assertFalse(view(R.id.select_more).isClickable());
		// After the phone login, "mailbind802" for user 802 is "0"; with the three controls not
		// clickable this is the locked state.
		assertEquals("0", family.getSharedPreferences("ndsuserInfo", 0).getString("mailbind802", ""));
		// Carl's empty family shows the picture that asks for a mailbox
		View days = view(R.id.section_list_view);
		// The background is only checked once the loading view is hidden, meaning the reply has
		// been handled.
		await(View.INVISIBLE, () -> ((View) days.getParent()).findViewById(R.id.loading).getVisibility());
		// getCreatedFromResId tells which drawable resource the background was made from.
		assertEquals(R.drawable.k_gx1, shadowOf(days.getBackground()).getCreatedFromResId());
	}

	@Test
	public void photosStandByDayThreeToARowAndOpenInViewer() throws Exception {
		openFamily();
		ListView days = (ListView) view(R.id.section_list_view);
		// The family space's three pictures fall on two days, so the list has two sections, the
		// later day first.
		await(2, () -> count(days));
		assertEquals("2026-11-02", ((TextView) days.getChildAt(0).findViewById(R.id.header)).getText());
		assertEquals("2026-11-01", ((TextView) days.getChildAt(1).findViewById(R.id.header)).getText());
		ViewGroup row = (ViewGroup) days.getChildAt(0).findViewById(R.id.fm_layout);
		// The later day's row view has three children, as rows hold three pictures.
		assertEquals(3, row.getChildCount());
		// Clicking child 1 must open the viewer on hill.png, and the picture list handed over
		// holds all three pictures of the space.
		row.getChildAt(1).performClick();
		Intent viewer = shadowOf(family).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("hill.png", HandlerUtil.filename);
		assertEquals(3, ((MyApp) family.getApplication()).getPicList().size());
	}

	@Test
	public void aFamilyWithoutPhotosShowsItsEmptyPictureUntilOneIsAdded() throws Exception {
		// The family space's files are collected, removed from the stored state and kept in photos
		// to be put back later; folders stay.
		List<Store.Node> photos = new ArrayList<Store.Node>();
		fx.edit(st -> {
			for (Store.Node n : st.files) {
				if (!n.dir && n.space.equals(fx.ann.family)) photos.add(n);
			}
			st.files.removeAll(photos);
		});
		// New main tabs make the family tab load again from the changed state.
		fx.main = AppLauncher.start(new Intent(RuntimeEnvironment.getApplication(), ViewPagerActivity.class));
		openFamily();
		View days = view(R.id.section_list_view);
		View loading = ((View) days.getParent()).findViewById(R.id.loading);
		await(View.INVISIBLE, () -> loading.getVisibility());
		// An empty family shows k_kj, not the k_gx1 of the locked family.
		assertEquals(R.drawable.k_kj, shadowOf(days.getBackground()).getCreatedFromResId());

		fx.edit(st -> st.files.add(photos.get(0))); // Bob adds sea.jpg
		// Switching to the folder page and back to the photo page reloads the photo list.
		view(R.id.top_file).performClick();
		view(R.id.top_photo).performClick();
		await(true, () -> FamilyFixture.has(days, "2026-11-01"));
		await(View.INVISIBLE, () -> loading.getVisibility());
		// With a photo present again, the background is removed.
		assertNull(days.getBackground());

		// The node is matched by id in the state that edit reads back from the file.
		fx.edit(st -> st.files.removeIf(n -> n.id.equals(photos.get(0).id))); // and deletes it again
		view(R.id.top_file).performClick();
		view(R.id.top_photo).performClick();
		await(false, () -> FamilyFixture.has(days, "2026-11-01"));
		await(View.INVISIBLE, () -> loading.getVisibility());
		assertEquals(R.drawable.k_kj, shadowOf(days.getBackground()).getCreatedFromResId());
	}

	@Test
	public void foldersBrowseRefreshAndOpen() throws Exception {
		openFamily();
		view(R.id.top_file).performClick();
		// Five entries at the top of the family space: the three pictures and the folders Trip and
		// Kids.
		await(5, () -> count(files()));
		tap("Trip");
		// Trip holds only plan.txt, and the back button shows once below the top.
		await(1, () -> count(files()));
		assertEquals(View.VISIBLE, view(R.id.reback).getVisibility());
		tap("plan.txt");
		Intent open = Screens.nextStarted();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// The opened file holds the server blob's bytes, so the download wrote the file's content.
		assertEquals("day 1: sea", new String(java.nio.file.Files.readAllBytes(new java.io.File(open.getData().getPath()).toPath())));
		view(R.id.reback).performClick();
		// Back returns to the top of the family space, where Trip is listed again.
		await(true, () -> FamilyFixture.has(files(), "Trip"));
		// new folder through the "+" menu
		view(R.id.select_more).performClick();
		AppLauncher.run(300);
		// pop clicks the new-folder entry of the "+" popup; confirm types the name into the dialog
		// and accepts it.
		pop(R.id.menu_newford);
		confirm("Notes");
		await(true, () -> FamilyFixture.has(files(), "Notes"));
		view(R.id.select_more).performClick();
		AppLauncher.run(300);
		pop(R.id.menu_newford);
		// A name containing ':' is refused and the dialog stays, so the next confirm types into
		// the same dialog.
		confirm("a:b");
		assertEquals("文件名不能为特殊字符", ShadowToast.getTextOfLatestToast());
		// "notes" differs from "Notes" only in case and is still refused as existing; the dialog
		// stays open.
		confirm("notes");
		assertEquals("当前文件夹名已经存在", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// pull to refresh shows what another member added meanwhile
		new JaltaDor().mkdir(fx.token("801"), "801", "Garden", "1", fx.ann.family);
		((PullToRefreshView) view(R.id.main_pull_refresh_view)).headerRefreshing();
		// Member 801 made Garden through the JaltaDor client with its own token, so only a refresh
		// of the list can show it.
		await(true, () -> FamilyFixture.has(files(), "Garden"));
		// Tapping a picture row opens the viewer on that file.
		tap("lake.jpg");
		Intent viewer = Screens.nextStarted();
		assertEquals(ImagePagerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("lake.jpg", HandlerUtil.filename);
	}

	@Test
	public void rowMenuRenamesDeletesSharesDownloadsAndCopies() throws Exception {
		openFamily();
		view(R.id.top_file).performClick();
		AppLauncher.run(1500);
		// Kids belongs to the logged-in user, so rename and then delete go through.
		rowMenu("Kids");
		pop(R.id.home_rename);
		confirm("Journey");
		await(true, () -> FamilyFixture.has(files(), "Journey"));
		rowMenu("Journey");
		pop(R.id.home_dele);
		confirm(null);
		await(false, () -> FamilyFixture.has(files(), "Journey"));
		// Trip belongs to member 801, so rename and delete are refused with toasts and the folder
		// stays.
		rowMenu("Trip");
		pop(R.id.home_rename);
		confirm("Mine");
		assertEquals("您无权重命名他人文件", ShadowToast.getTextOfLatestToast());
		rowMenu("Trip");
		pop(R.id.home_dele);
		confirm(null);
		assertEquals("您无权删除他人文件", ShadowToast.getTextOfLatestToast());
		assertTrue(FamilyFixture.has(files(), "Trip"));
		rowMenu("lake.jpg");
		// Sharing a picture opens the share dialog.
		pop(R.id.home_shar);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		rowMenu("lake.jpg");
		// Download starts the directory picker, to choose where the file goes.
		pop(R.id.home_down);
		assertEquals(DirectoryListViewActivity.class.getName(), shadowOf(family).getNextStartedActivity().getComponent().getClassName());
		rowMenu("lake.jpg");
		// home_more opens a second popup, whose move entry starts the copy screen.
		pop(R.id.home_more);
		pop(R.id.home_move);
		assertEquals(FilecopyActivity.class.getName(), shadowOf(family).getNextStartedActivity().getComponent().getClassName());
	}

	/** Long-presses a row of the family folder list and opens the editor it starts. */
	private Activity editor(String name) throws Exception {
		ListView lv = files();
		int pos = FamilyFixture.shown(lv, name);
		// The long-click listener is called directly with the row's view and absolute position, as
		// a long press would call it, and must start the editor.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, 0);
		Intent next = shadowOf(family).getNextStartedActivity();
		assertEquals(FamilyEditerActivity.class.getName(), next.getComponent().getClassName());
		Activity ed = AppLauncher.start(next);
		AppLauncher.run(500);
		return ed;
	}

	private static void check(Activity ed, String name) throws Exception {
		// Tapping a row in the editor toggles its selection; the title counts the rows selected.
		FamilyFixture.tap((ListView) ed.findViewById(R.id.lv_apps), name);
	}

	@Test
	public void multiSelectSharesDeletesAndCopies() throws Exception {
		openFamily();
		view(R.id.top_file).performClick();
		AppLauncher.run(1500);
		Activity ed = editor("lake.jpg");
		check(ed, "lake.jpg");
		check(ed, "hill.png");
		assertEquals("已选择2个", ((TextView) ed.findViewById(R.id.top_title)).getText().toString());
		ed.findViewById(R.id.home_shar).performClick();
		AppLauncher.run(500);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The share dialog is cancelled so the next steps start with no dialog open.
		ShadowDialog.getLatestDialog().findViewById(R.id.share_cancel).performClick();
		AppLauncher.run(300);
		// select all holds a folder: no sharing
		ed.findViewById(R.id.hometo_allcheck).performClick();
		// Select all picks all five entries, the two folders included, so sharing is refused with
		// a toast.
		assertEquals("已选择5个", ((TextView) ed.findViewById(R.id.top_title)).getText().toString());
		ed.findViewById(R.id.home_shar).performClick();
		AppLauncher.run(300);
		assertEquals("不能分享文件夹", ShadowToast.getTextOfLatestToast());
		// A second click on select all clears the selection, leaving only Kids checked for
		// deletion.
		ed.findViewById(R.id.hometo_allcheck).performClick();
		check(ed, "Kids");
		ed.findViewById(R.id.hometo_delete).performClick();
		confirm(null);
		// Deleting finishes the editor, and the folder list behind it no longer shows Kids.
		assertTrue(ed.isFinishing());
		await(false, () -> FamilyFixture.has(files(), "Kids"));
		ed = editor("lake.jpg");
		check(ed, "lake.jpg");
		ed.findViewById(R.id.hometo_move).performClick();
		// Move in the editor starts the copy screen for the selected file.
		assertEquals(FilecopyActivity.class.getName(), shadowOf(ed).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void copyIntoMySpaceKeepsTheFileInBoth() throws Exception {
		openFamily();
		view(R.id.top_file).performClick();
		AppLauncher.run(1500);
		rowMenu("lake.jpg");
		pop(R.id.home_more);
		pop(R.id.home_move);
		Activity copy = AppLauncher.start(shadowOf(family).getNextStartedActivity());
		AppLauncher.run(1500);
		ListView dirs = (ListView) copy.findViewById(R.id.movefile);
		// The picker lists the three folders at the top of the user's own space: Media, Photos and
		// Empty.
		await(3, () -> count(dirs));
		FamilyFixture.tap(dirs, "Photos");
		AppLauncher.run(1500);
		copy.findViewById(R.id.move_button).performClick();
		await("操作成功", ShadowToast::getTextOfLatestToast);
		assertTrue(copy.isFinishing());
		String state = new String(java.nio.file.Files.readAllBytes(new java.io.File(fx.getRoot(), "state.json").toPath()), "UTF-8");
		// Splitting the saved JSON on the name gives one more piece than there are matches, so 2
		// means the family's original plus the copy.
		assertEquals(2, state.split("\"name\": \"lake.jpg\"").length - 1);
		// The pretty-printed state must hold the copy in the user's space under pid 914, the
		// Photos folder.
		assertTrue(state.contains("\"space\": \"" + fx.ann.space + "\",\n      \"pid\": \"914\",\n      \"name\": \"lake.jpg\""));

		// into a folder and back out again: the copy goes to the top that the picker shows
		rowMenu("lake.jpg");
		pop(R.id.home_more);
		pop(R.id.home_move);
		Activity again = AppLauncher.start(shadowOf(family).getNextStartedActivity());
		ListView top = (ListView) again.findViewById(R.id.movefile);
		await(3, () -> count(top));
		FamilyFixture.tap(top, "Media");
		// Media holds no subfolders, so the picker list is empty inside it.
		await(0, () -> count(top));
		// Back leaves Media, and the three top folders are listed again.
		again.onBackPressed();
		await(3, () -> count(top));
		// The earlier success toast is cleared so that await sees the toast of this copy.
		ShadowToast.reset();
		again.findViewById(R.id.move_button).performClick();
		await("操作成功", ShadowToast::getTextOfLatestToast);
		state = new String(java.nio.file.Files.readAllBytes(new java.io.File(fx.getRoot(), "state.json").toPath()), "UTF-8");
		// With no folder chosen, the copy lands at the top of the user's space, pid "1".
		assertTrue(state.contains("\"space\": \"" + fx.ann.space + "\",\n      \"pid\": \"1\",\n      \"name\": \"lake.jpg\""));

		// offline: the picker says so and stays open
		rowMenu("lake.jpg");
		pop(R.id.home_more);
		pop(R.id.home_move);
		Screens.offline();
		// The picker starts with the network already off, so its first load fails with a toast and
		// the picker stays open.
		Activity off = AppLauncher.start(shadowOf(family).getNextStartedActivity());
		AppLauncher.run(1500);
		await("网络异常！", ShadowToast::getTextOfLatestToast);
		assertFalse(off.isFinishing());
		Screens.online();
	}
}
