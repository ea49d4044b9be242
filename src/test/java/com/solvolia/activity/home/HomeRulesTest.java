package com.solvolia.activity.home;

import static com.solvolia.activity.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.R;
import com.solvolia.activity.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the home page jobs rest on: the SQLite listing cache and the answers to refused operations. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest extends HomeTestSupport {

	@Test
	public void cachedListingsAreShownWhenTheServerCannotBeReached() throws Exception {
		String docs = mkdir("1", "Docs", false);
		upload(docs, "inner.txt", "inner", "0");
		upload("1", "a.txt", "hello", "0");
		mkdir("1", "Mine", true);
		tap(open(R.id.my_file), "Docs", 1500);
		home.findViewById(R.id.reback).performClick();
		AppLauncher.run(1500);
		home.findViewById(R.id.reback).performClick();
		open(R.id.my_create);
		home.findViewById(R.id.reback).performClick();
		// a fetch that fails while the phone is online keeps the cached listing
		data.stop();
		open(R.id.my_file);
		home.findViewById(R.id.reback).performClick();
		// offline: no fetch, the cached listings are what the screens show
		Screens.offline();
		ListView lv = open(R.id.my_file);
		assertToast("网络异常");
		assertNames("a.txt Docs");
		tap(lv, "Docs", 500);
		assertNames("inner.txt");
		home.findViewById(R.id.reback).performClick();
		AppLauncher.run(500);
		home.findViewById(R.id.reback).performClick();
		open(R.id.my_create);
		assertNames("Mine");
		Screens.online();
	}

	@Test
	public void refusedRowOperationsShowTheirReasonsAndChangeNothing() throws Exception {
		upload("1", "a.txt", "hello", "0");
		upload("1", "b.txt", "bye", "0");
		bobSharesTrip("");
		open(R.id.my_file);
		rowMenu("a.txt").findViewById(R.id.home_shar).performClick();
		assertToast("请先绑定邮箱再分享");
		rowMenu("a.txt").findViewById(R.id.home_more).performClick();
		popup().findViewById(R.id.home_rename).performClick();
		answer("b.txt");
		assertToast("当前文件名已经存在");
		answer("a|b.txt");
		assertToast("文件名不能为特殊字符");
		assertNames("b.txt a.txt");
		// bob's folder in the share he gave ann
		home.findViewById(R.id.reback).performClick();
		tap(open(R.id.my_receive), "Trip", 1500);
		rowMenu("Plans").findViewById(R.id.home_rename).performClick();
		answer("Mine");
		assertToast("您无权重命名他人文件");
		rowMenu("Plans").findViewById(R.id.home_move).performClick();
		assertToast("不能移动他人文件");
		rowMenu("Plans").findViewById(R.id.home_dele).performClick();
		answer(null);
		assertToast("失败-不能删除其他人的目录");
		assertNames("Plans");
	}

	@Test
	public void refusedMovesAndEmptySelectionsKeepTheUserOnTheScreen() throws Exception {
		mkdir("1", "Docs", false);
		upload("1", "a.txt", "hello", "0");
		String mine = mkdir("1", "Mine", true);
		upload(mine, "s.txt", "shared", "1");
		bobSharesTrip("ann@example.com");
		open(R.id.my_file);
		rowMenu("a.txt").findViewById(R.id.home_more).performClick();
		popup().findViewById(R.id.home_move).performClick();
		Activity mv = AppLauncher.start(nextStarted());
		AppLauncher.run(1500);
		mv.findViewById(R.id.move_button).performClick();
		assertToast("当前目录下已有该文件，无需移动");
		assertFalse(mv.isFinishing());
		// the server gone: back from Docs shows the picker's list again, a new picker says so and stays
		ListView ml = (ListView) mv.findViewById(R.id.movefile);
		tap(ml, "Docs", 1500);
		data.stop();
		mv.onBackPressed();
		AppLauncher.run(1500);
		assertEquals(View.VISIBLE, ml.getVisibility());
		rowMenu("a.txt").findViewById(R.id.home_more).performClick();
		popup().findViewById(R.id.home_move).performClick();
		mv = AppLauncher.start(nextStarted());
		AppLauncher.run(1500);
		assertToast("连接服务器失败！");
		assertFalse(mv.isFinishing());
		data.edit(st -> {});
		// the multi-select editor with nothing, then a folder, selected
		ListView lv = list(home);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		Activity ed = AppLauncher.start(nextStarted());
		ed.findViewById(R.id.hometo_move).performClick();
		assertToast("请选中要移动的文件");
		shadowOf(list(ed)).performItemClick(row(list(ed), "Docs"));
		ed.findViewById(R.id.home_shar).performClick();
		assertToast("不能分享文件夹");
		// a share's root takes no files: the server refuses, the picker stays
		home.findViewById(R.id.reback).performClick();
		tap(open(R.id.my_create), "Mine", 1500);
		rowMenu("s.txt").findViewById(R.id.home_move).performClick();
		mv = AppLauncher.start(nextStarted());
		AppLauncher.run(1500);
		mv.findViewById(R.id.move_button).performClick();
		AppLauncher.run(1500);
		assertToast("失败-根目录不能操作");
		assertFalse(mv.isFinishing());
		assertNames("s.txt");
	}
}
