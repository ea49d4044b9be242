/*
 * Robolectric tests for the home page's tabs, each test one job. A test seeds the server with
 * `mkdir` and `upload`, whose returned ids serve as parents of later entries. It then opens a tab
 * with `open` and works rows, popups and dialogs, checking names with `assertNames` or `await`.
 * Screens the home page starts (viewer, picture pager, move picker, download picker, multi-select
 * editor) are launched from `nextStarted()` through `AppLauncher.start`. `AppLauncher.run`
 * advances time so that server fetches finish. `data.edit` changes server state directly. Folders
 * made with `true` list under the `my_create` tab.
 */
package com.solvolia.activity.home;

import static com.solvolia.activity.Screens.await;
import static com.solvolia.activity.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.MyApp;
import com.solvolia.activity.MyReceiverTest;
import com.solvolia.activity.R;
import com.solvolia.activity.familyspace.FamilyFixture;
import com.solvolia.activity.share.ShareListDialogTest;
import com.solvolia.entity.FileBean;
import com.solvolia.util.HandlerUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** One test a job of the home page: my space and the two share spaces. */
@RunWith(RobolectricTestRunner.class)
public class HomeSpaceTest extends HomeTestSupport {

	/**
	 * The expected name strings put newer entries first: `b.txt`, uploaded last, lists before
	 * `a.txt`.
	 */
	@Test
	public void browsesMySpaceAndBothShareSpaces() throws Exception {
		String docs = mkdir("1", "Docs", false);
		upload(docs, "inner.txt", "inner", "0");
		upload("1", "a.txt", "hello", "0");
		mkdir("1", "Mine", true);
		bobSharesTrip("");
		ListView lv = open(R.id.my_file);
		assertNames("a.txt Docs");
		tap(lv, "Docs", 1500);
		assertNames("inner.txt");
		assertEquals("Docs", ((TextView) home.findViewById(R.id.top_title)).getText().toString());
		home.findViewById(R.id.reback).performClick();
		AppLauncher.run(1500);
		assertNames("a.txt Docs");
		// pull to refresh shows what came meanwhile
		upload("1", "b.txt", "later", "0");
		// Calls the static fragment's refresh with a null header, just as a pull gesture would
		// end.
		HomeTopActivity.myspaceFragement.onHeaderRefresh(null);
		AppLauncher.run(1500);
		assertNames("b.txt a.txt Docs");
		// the sort menu under the title opens the category screens
		home.findViewById(R.id.top_botton).performClick();
		popup().findViewById(R.id.sort_doc).performClick();
		Intent sort = nextStarted();
		assertEquals("com.solvolia.activity.file.FileActivity", sort.getComponent().getClassName());
		// The category popup starts FileActivity with the `DOC` category extra.
		assertEquals("DOC", sort.getStringExtra("category"));
		// back at the root goes to the tabs; the share tabs list their shared folders
		home.findViewById(R.id.reback).performClick();
		open(R.id.my_create);
		assertNames("Mine");
		home.findViewById(R.id.reback).performClick();
		lv = open(R.id.my_receive);
		assertNames("Trip");
		tap(lv, "Trip", 1500);
		assertNames("Plans");
	}

	@Test
	public void opensAFileWithItsViewerAndAPictureInThePager() throws Exception {
		String a = upload("1", "a.txt", "hello", "0");
		String p1 = upload("1", "p1.jpg", "first", "0");
		upload("1", "p2.jpg", "second", "0");
		ListView lv = open(R.id.my_file);
		tap(lv, "a.txt", 2000);
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		// The viewer gets a temporary copy at `nds/temp/<uid>/` plus the hash code of the file id
		// and then the file name; a hash code of 12345 would give `12345a.txt`.
		File copy = new File(Environment.getExternalStorageDirectory(), "nds/temp/" + uid + "/" + a.hashCode() + "a.txt");
		assertEquals(copy.getPath(), view.getData().getPath());
		// The copy is written asynchronously, so its content is polled.
		await("hello", () -> text(copy));
		tap(lv, "p1.jpg", 1000);
		// `HandlerUtil.fid` holds the id of the tapped picture; the pager's current page, indexed
		// into the app's picture list, must be that picture.
		assertEquals(p1, HandlerUtil.fid);
		Activity pager = AppLauncher.start(nextStarted());
		ViewPager pages = (ViewPager) pager.findViewById(R.id.pager);
		assertEquals("p1.jpg", ((MyApp) pager.getApplication()).getPicList().get(pages.getCurrentItem()).getF_name());
	}

	@Test
	public void makesNewFoldersInMySpaceAndInAShare() throws Exception {
		mkdir("1", "Docs", false);
		mkdir("1", "Mine", true);
		open(R.id.my_file);
		home.findViewById(R.id.select_more).performClick();
		popup().findViewById(R.id.menu_newford).performClick();
		AppLauncher.run(300);
		// A blank name, a name with a special character and an existing name are each refused; on
		// the existing name the dialog stays open.
		answer(" ");
		assertToast("文件名不能为空");
		answer("a:b");
		assertToast("文件名不能为特殊字符");
		assertTrue(answer("Docs").isShowing());
		assertToast("当前文件夹名已经存在");
		Dialog made = answer("New");
		await(false, made::isShowing);
		assertToast("操作成功");
		assertNames("New Docs");
		// in a shared folder
		home.findViewById(R.id.reback).performClick();
		ListView lv = open(R.id.my_create);
		tap(lv, "Mine", 1500);
		home.findViewById(R.id.select_more).performClick();
		popup().findViewById(R.id.menu_newford).performClick();
		AppLauncher.run(300);
		Dialog sub = answer("Sub");
		await(false, sub::isShowing);
		assertNames("Sub");
	}

	@Test
	public void rowMenuRenamesDeletesAndShares() throws Exception {
		upload("1", "a.txt", "hello", "0");
		upload("1", "b.txt", "bye", "0");
		String mine = mkdir("1", "Mine", true);
		upload(mine, "s.txt", "shared", "1");
		bobSharesTrip("ann@example.com");
		// 3,000,000,000 bytes is more than `Integer.MAX_VALUE` (2,147,483,647), so the list must
		// handle sizes that do not fit in an int.
		data.edit(st -> st.files.stream().filter(n -> n.name.equals("b.txt")).forEach(n -> n.size = 3000000000L));
		open(R.id.my_file);
		rowMenu("a.txt").findViewById(R.id.home_more).performClick();
		popup().findViewById(R.id.home_rename).performClick();
		answer("c.txt");
		assertNames("b.txt c.txt");
		rowMenu("b.txt").findViewById(R.id.home_more).performClick(); // a menu also for a file over 2 GB
		popup().findViewById(R.id.home_dele).performClick();
		answer(null);
		assertNames("c.txt");
		rowMenu("c.txt").findViewById(R.id.home_shar).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.share_lv));
		// the same in a share
		home.findViewById(R.id.reback).performClick();
		tap(open(R.id.my_create), "Mine", 1500);
		rowMenu("s.txt").findViewById(R.id.home_rename).performClick();
		answer("t.txt");
		assertNames("t.txt");
		rowMenu("t.txt").findViewById(R.id.home_dele).performClick();
		answer(null);
		// An empty string means no rows remain.
		assertNames("");
	}

	@Test
	public void movesIntoAFolderPickedOrMadeInThePicker() throws Exception {
		mkdir("1", "Docs", false);
		upload("1", "a.txt", "hello", "0");
		String mine = mkdir("1", "Mine", true);
		// Builds Mine/Sub/Deep by passing the id returned by the inner `mkdir` as the outer call's
		// parent.
		mkdir(mkdir(mine, "Sub", true), "Deep", true);
		upload(mine, "s.txt", "shared", "1");
		open(R.id.my_file);
		rowMenu("a.txt").findViewById(R.id.home_more).performClick();
		popup().findViewById(R.id.home_move).performClick();
		Activity mv = AppLauncher.start(nextStarted());
		AppLauncher.run(1500);
		ListView ml = (ListView) mv.findViewById(R.id.movefile);
		// The picker lists only Docs; the shared folder Mine is not offered from my space.
		await("Docs", () -> names(ml));
		mv.findViewById(R.id.mk_dir).performClick();
		answer("Box");
		await("Box Docs", () -> names(ml));
		tap(ml, "Box", 1500);
		mv.findViewById(R.id.move_button).performClick();
		AppLauncher.run(1500);
		// A finished picker means the move succeeded, and the root then shows Box before Docs
		// without `a.txt`.
		await(true, mv::isFinishing);
		assertNames("Box Docs");
		tap(list(home), "Box", 1500);
		assertNames("a.txt");
		// in a share the picker lists that share's folders and moves with /share/cutpaste
		home.findViewById(R.id.reback).performClick();
		AppLauncher.run(1500);
		home.findViewById(R.id.reback).performClick();
		tap(open(R.id.my_create), "Mine", 1500);
		rowMenu("s.txt").findViewById(R.id.home_move).performClick();
		mv = AppLauncher.start(nextStarted());
		AppLauncher.run(1500);
		ListView sl = (ListView) mv.findViewById(R.id.movefile);
		tap(sl, "Sub", 1500);
		// back from a folder makes the folder shown the destination again
		tap(sl, "Deep", 1500);
		// Back from Deep returns to Sub's listing, where Deep is the only entry shown.
		mv.onBackPressed();
		AppLauncher.run(1500);
		await("Deep", () -> names(sl));
		mv.findViewById(R.id.move_button).performClick();
		AppLauncher.run(1500);
		await(true, mv::isFinishing);
		// `s.txt` has left the share's root, so only Sub is listed there.
		assertNames("Sub");
		tap(list(home), "Sub", 1500);
		assertNames("s.txt Deep");
	}

	@Test
	public void downloadsIntoTheFolderPicked() throws Exception {
		upload("1", "a.txt", "hello", "0");
		String mine = mkdir("1", "Mine", true);
		upload(mine, "s.txt", "shared", "1");
		// With no folder picked, the first download lands directly under the external storage
		// root.
		File card = Environment.getExternalStorageDirectory();
		open(R.id.my_file);
		rowMenu("a.txt").findViewById(R.id.home_down).performClick();
		Activity picker = AppLauncher.start(nextStarted());
		AppLauncher.run(500);
		picker.findViewById(R.id.dialog_save_confirm).performClick();
		AppLauncher.run(2000);
		await("hello", () -> text(new File(card, "a.txt")));
		// the same from a share's menu, into a folder picked below the card's top
		home.findViewById(R.id.reback).performClick();
		tap(open(R.id.my_create), "Mine", 1500);
		rowMenu("s.txt").findViewById(R.id.home_down).performClick();
		// asked for no result: a phone hands a page of the tabs none
		ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(-1, pick.requestCode);
		picker = AppLauncher.start(pick.intent);
		AppLauncher.run(500);
		FamilyFixture.tap((ListView) picker.findViewById(R.id.dialog_save_listview), "DCIM");
		AppLauncher.run(500);
		picker.findViewById(R.id.dialog_save_confirm).performClick();
		AppLauncher.run(2000);
		await("shared", () -> text(new File(card, "DCIM/s.txt")));
		// a folder gone before the download ends: the notification says so
		File gone = new File(card, "Gone");
		gone.mkdir();
		rowMenu("s.txt").findViewById(R.id.home_down).performClick();
		picker = AppLauncher.start(shadowOf(home).getNextStartedActivityForResult().intent);
		AppLauncher.run(500);
		FamilyFixture.tap((ListView) picker.findViewById(R.id.dialog_save_listview), "Gone");
		AppLauncher.run(500);
		picker.findViewById(R.id.dialog_save_confirm).performClick();
		// The folder is deleted right after confirming and before time advances, so the download
		// finds no target; `until` polls the notifications for the failure title.
		gone.delete();
		assertTrue(AppLauncher.until(() -> MyReceiverTest.notifications().stream()
				.anyMatch(n -> "s.txt 下载失败".equals(String.valueOf(shadowOf(n).getContentTitle())))));
	}

	@Test
	public void multiSelectSelectsClearsAndActsOnTheSelection() throws Exception {
		mkdir("1", "Docs", false);
		upload("1", "a.txt", "hello", "0");
		upload("1", "b.txt", "bye", "0");
		String mine = mkdir("1", "Mine", true);
		mkdir(mine, "Sub", true);
		upload(mine, "s.txt", "shared", "1");
		bobSharesTrip("ann@example.com");
		ListView lv = open(R.id.my_file);
		// Long-pressing position 0 with a null view is enough to start the editor.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		Activity ed = AppLauncher.start(nextStarted());
		ListView el = list(ed);
		TextView title = (TextView) ed.findViewById(R.id.top_title);
		shadowOf(el).performItemClick(row(el, "b.txt"));
		assertEquals("已选择1个", title.getText().toString());
		// The first select-all checks all three rows, the Docs folder included; the second clears
		// every check.
		ed.findViewById(R.id.hometo_allcheck).performClick();
		assertEquals("已选择3个", title.getText().toString());
		ed.findViewById(R.id.hometo_allcheck).performClick();
		assertEquals("已选择0个", title.getText().toString());
		shadowOf(el).performItemClick(row(el, "b.txt"));
		shadowOf(el).performItemClick(row(el, "a.txt"));
		ed.findViewById(R.id.home_shar).performClick();
		// the two files' link lists them, each with the address that opens it
		ShareListDialogTest.pick(5);
		String list = ShareListDialogTest.fetch(ShareListDialogTest.clipboard());
		assertTrue(list, list.startsWith("200 null ") && list.contains("b.txt\t") && list.contains("a.txt\t"));
		// Skips past `a.txt` and its tab (6 characters) and takes the rest of that line as the
		// file's own address.
		String a = list.substring(list.indexOf("a.txt\t") + 6).split("\n")[0];
		assertEquals("200 attachment; filename*=UTF-8''a.txt hello", ShareListDialogTest.fetch(a));
		ed.findViewById(R.id.hometo_delete).performClick();
		answer(null);
		await(true, ed::isFinishing);
		// Deleting both files leaves only Docs at the root.
		assertNames("Docs");
		// back leaves no row checked for the next editor
		upload("1", "c.txt", "new", "0");
		HomeTopActivity.refresh();
		AppLauncher.run(1500);
		lv = list(home);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		ed = AppLauncher.start(nextStarted());
		el = list(ed);
		shadowOf(el).performItemClick(row(el, "c.txt"));
		// After a back key in the editor, the loop checks that no FileBean in the home list's
		// adapter is still marked checked.
		ed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		for (int i = 0; i < list(home).getAdapter().getCount(); i++) {
			assertFalse(((FileBean) list(home).getAdapter().getItem(i)).isCheck());
		}
		// the selection moves, here in a share
		home.findViewById(R.id.reback).performClick();
		tap(open(R.id.my_create), "Mine", 1500);
		ed = AppLauncher.start(nextStartedAfterLongPress());
		el = list(ed);
		shadowOf(el).performItemClick(row(el, "s.txt"));
		assertEquals("已选择1个", ((TextView) ed.findViewById(R.id.top_title)).getText().toString());
		ed.findViewById(R.id.hometo_move).performClick();
		// This move picker comes from the editor's started intent, not from the home page's.
		Activity mv = AppLauncher.start(shadowOf(ed).getNextStartedActivity());
		tap((ListView) mv.findViewById(R.id.movefile), "Sub", 1500);
		mv.findViewById(R.id.move_button).performClick();
		assertNames("Sub");
	}

	/**
	 * Long-presses position 0 of the home list and returns the editor intent that press started.
	 */
	private Intent nextStartedAfterLongPress() throws Exception {
		ListView lv = list(home);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		return nextStarted();
	}
}
