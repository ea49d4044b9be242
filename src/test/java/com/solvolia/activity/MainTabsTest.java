/*
 * Drives the main tabs of a phone-number account, logged in through the real login screen, against
 * a server state holding only that user. Tab taps, a swipe, the family page's mailbox check, the
 * upload badge and the back key run in one sequence, each step starting from the page the last one
 * left. Icons are compared by the resource id each drawable came from. MyApp.exit only counts, so
 * back can be checked.
 */
package com.solvolia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.solvolia.activity.familyspace.FamilyActivity;
import com.solvolia.activity.login.LoginActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/** The main tabs: tab taps and swipes, the family page's mailbox check, the upload badge, back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainTabsTest.ExitShadow.class)
public class MainTabsTest {
	/**
	 * User 101 has no mailbox; the prefs key mailbind101 checked below is named after this id.
	 */
	@Rule
	public ServerState data = new ServerState(
			"{\"users\":[{\"id\":\"101\",\"name\":\"13800138000\",\"password\":\"phonepw1\"}]}");

	/** MyApp.exit ends the process (System.exit); here it only counts, so the test lives on. */
	@Implements(MyApp.class)
	public static class ExitShadow extends ShadowApplication {
		/**
		 * The counter is static, so it outlives the shadow instance; the test zeroes it before
		 * pressing back.
		 */
		static int exits;

		@Implementation
		protected void exit() {
			exits++;
		}
	}

	/** The user binds a mailbox (on the web, say): the server's state gets it. */
	private void bindMailbox(String mail) throws Exception {
		// Only the server side changes; the app learns of the binding at its next check.
		data.edit(st -> st.users.get(0).mail = mail);
	}

	private static int icon(Activity a, int id) {
		// This is the resource id the drawable was made from, e.g. R.drawable.myspace when my
		// space's tab is on.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void assertPage(Activity tabs, int page) {
		assertEquals(page, ((ViewPager) tabs.findViewById(R.id.pager)).getCurrentItem());
		// whichspace counts from 1: page 3, the settings tab, gives 4.
		assertEquals(page + 1, ((MyApp) tabs.getApplication()).whichspace);
		int[] ids = { R.id.home_button, R.id.familyspace, R.id.transmission, R.id.setting };
		// The arrays follow page order, so on[page] is the lit icon of tab ids[page]; the other
		// tabs are checked separately for their _1 off icons.
		int[] on = { R.drawable.myspace, R.drawable.familyspace, R.drawable.transmanager, R.drawable.individualcenter };
		assertEquals(on[page], icon(tabs, ids[page]));
	}

	@Test
	public void tabsAndSwipesSwitchPagesTheFamilyPageFollowsTheMailboxBindingAndBackLeaves() throws Exception {
		Activity login = AppLauncher.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		((EditText) login.findViewById(R.id.log_name_txt)).setText("13800138000");
		((EditText) login.findViewById(R.id.log_pwd_txt)).setText("phonepw1");
		login.findViewById(R.id.log_button).performClick();
		Activity tabs = Screens.open(ViewPagerActivity.class);
		ViewPager pager = (ViewPager) tabs.findViewById(R.id.pager);
		// from the first screen on, my space's tab is on and the other three off
		assertPage(tabs, 0);
		assertEquals(R.drawable.familyspace_1, icon(tabs, R.id.familyspace));
		assertEquals(R.drawable.transmanager_1, icon(tabs, R.id.transmission));
		assertEquals(R.drawable.individualcenter_1, icon(tabs, R.id.setting));

		tabs.findViewById(R.id.setting).performClick();
		assertPage(tabs, 3);
		// Each switch turns the tab left behind back to its _1 icon.
		assertEquals(R.drawable.myspace_1, icon(tabs, R.id.home_button));
		tabs.findViewById(R.id.transmission).performClick();
		assertPage(tabs, 2);
		assertEquals(R.drawable.individualcenter_1, icon(tabs, R.id.setting));
		pager.setCurrentItem(1); // a swipe ends here
		assertPage(tabs, 1);
		assertEquals(R.drawable.transmanager_1, icon(tabs, R.id.transmission));
		// no mailbox bound to this phone account: the family buttons stay shut
		assertFalse(FamilyActivity.file.isClickable());
		assertEquals("0", Screens.prefs().getString("mailbind101", ""));

		bindMailbox("ann@example.com");
		// Leaving the family page and coming back makes it check the mailbox again.
		tabs.findViewById(R.id.home_button).performClick();
		assertPage(tabs, 0);
		pager.setCurrentItem(1);
		assertTrue(FamilyActivity.file.isClickable());
		assertTrue(FamilyActivity.more.isClickable());
		assertEquals("1", Screens.prefs().getString("mailbind101", ""));

		View badge = tabs.findViewById(R.id.showUpCount);
		assertEquals(View.INVISIBLE, badge.getVisibility());
		// A count of "3" shows the badge and "0" hides it again, as INVISIBLE rather than GONE.
		ViewPagerActivity.showUpcount("3");
		assertEquals(View.VISIBLE, badge.getVisibility());
		ViewPagerActivity.showUpcount("0");
		assertEquals(View.INVISIBLE, badge.getVisibility());

		ExitShadow.exits = 0;
		// True means the tabs consume the back key; the counter shows exit ran once.
		assertTrue(tabs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, ExitShadow.exits);
	}
}
