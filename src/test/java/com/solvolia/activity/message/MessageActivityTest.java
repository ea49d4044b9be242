/*
 * Checks the message centre against a server that holds, for the newly registered ann, two share
 * invitations from bob and twenty notices. setUp registers ann, then writes bob, his space, his
 * two shared folders and the 22 messages into the server state. The test opens the centre from the
 * my space menu and loads the second page by scrolling. It then accepts one invitation, declines
 * the other, and confirms on the server that only the accepted share is received. Finally it pulls
 * down to reload from the first page.
 */
package com.solvolia.activity.message;

import static com.solvolia.activity.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.R;
import com.solvolia.activity.ServerState;

import jaltaDor.com.nds.JaltaDor;
import ndsserver.Store;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {
	@Rule
	public ServerState data = new ServerState();
	private Activity main;
	private String uid, token;

	@Before
	public void setUp() throws Exception {
		main = AppLauncher.register("ann@example.com", "secret1");
		uid = main.getSharedPreferences("ndsuserInfo", 0).getString("userId", "");
		token = main.getSharedPreferences("ndsuserInfo", 0).getString("usr_token", "");
		// Lets the app settle after registration before the server state is edited.
		AppLauncher.run(1500);
		// bob shares "Trip" and "Party" with ann; 20 system messages besides: 22 in all, two pages
		data.edit(new ServerState.Edit() {
			public void apply(Store.State st) {
				st.users.add(ServerState.user("901", "bob@example.com", "950"));
				st.spaces.add(ServerState.space("950", "home", "我的空间", "901"));
				st.files.add(ServerState.sharedFolder("902", "950", "Trip", "901"));
				st.files.add(ServerState.sharedFolder("903", "950", "Party", "901"));
				st.messages.add(ServerState.msg("911", uid, "1", "901", "902", null, "2026-05-02 10:00:00"));
				st.messages.add(ServerState.msg("912", uid, "1", "901", "903", null, "2026-05-02 09:00:00"));
				for (int i = 10; i < 30; i++) {
					// Ids run from 930 to 949; because i / 2 is integer division, the time part is
					// 5:00:10 for i = 10 and 14:00:29 for i = 29.
					st.messages.add(ServerState.msg("9" + (20 + i), uid, "0", null, null, "notice " + i,
							"2026-05-01 " + i / 2 + ":00:" + i));
				}
			}
		});
	}

	@Test
	public void listPagesRefreshesAndAnswersInvitations() throws Exception {
		// the "+" menu of my space opens the message centre
		AppLauncher.find(main.getWindow().getDecorView(), R.id.home_all).findViewById(R.id.select_more).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.menu_imegess).performClick();
		Activity msgs = AppLauncher.follow(main, 200, MessageActivity.class);
		assertEquals(MessageActivity.class, msgs.getClass());
		ListView lv = (ListView) msgs.findViewById(R.id.lv_apps);
		// The first page holds 18 of the 22 messages.
		await(18, () -> lv.getAdapter() == null ? 0 : lv.getAdapter().getCount());
		assertEquals("用户bob@example.com邀请您加入共享“Trip”", text(lv, 0));
		// The invitations come first, being dated a day later; notice 19 follows at row 2 because
		// its time string, 9:00:19, is the greatest of the notices' when compared as text.
		assertEquals("notice 19", text(lv, 2));

		// scrolled to the bottom, the list loads the next page
		lv.setSelection(17);
		// Selecting row 17, the last row of the first page, loads the next page and brings the
		// count to 22.
		await(22, () -> lv.getAdapter().getCount());

		// accept the first invitation, decline the second
		click(lv, 0, R.id.messge_sure);
		click(lv, 1, R.id.messge_cancel);
		assertEquals("用户bob@example.com邀请您加入共享“Trip”（已接受）", text(lv, 0));
		assertEquals("用户bob@example.com邀请您加入共享“Party”（已拒绝）", text(lv, 1));
		// openShare asks the server directly for ann's received shares, so the answers are checked
		// independently of the list.
		String received = new JaltaDor().openShare(token, uid, "1", "-1", "-1", "M");
		assertTrue(received, received.contains("Trip") && !received.contains("Party"));

		// pulled down, the list shows the first page again as the server now has it
		text(lv, 0);
		// The text(lv, 0) call just before scrolls the list to its top, where a pull is taken as a
		// refresh.
		pull(msgs.findViewById(R.id.main_pull_refresh_view));
		await(18, () -> lv.getAdapter().getCount());
		assertEquals("用户bob@example.com邀请您加入共享“Trip”（已接受）", text(lv, 0));
		// After the refresh, the accepted row's accept button stays hidden.
		assertEquals(View.INVISIBLE, lv.getChildAt(0).findViewById(R.id.messge_sure).getVisibility());
		// scrolled to the bottom again, the next page follows the refreshed one
		lv.setSelection(17);
		await(22, () -> lv.getAdapter().getCount());
	}

	private static String text(ListView lv, int position) {
		// setSelection only takes effect at the next layout, hence the idle; the row's view index
		// is its position minus the first visible position, e.g. 17 − 12 = 5 when row 12 is the
		// first shown.
		lv.setSelection(position);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View row = lv.getChildAt(position - lv.getFirstVisiblePosition());
		return ((TextView) row.findViewById(R.id.messge_text)).getText().toString();
	}

	private static void click(ListView lv, int position, int button) {
		text(lv, position);
		lv.getChildAt(position - lv.getFirstVisiblePosition()).findViewById(button).performClick();
	}

	/** A finger drag down from the top of the list. */
	static void pull(View v) {
		// The touch goes down at y 50, moves in steps of 20 from 70 to 450 (20 moves), and lifts
		// at 450; each event's time is t plus its y.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		for (int y = 70; y <= 450; y += 20) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 450, 0));
	}
}
