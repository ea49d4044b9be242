/*
 * Walks the three-page guide: on each page shown, only that page's dot uses dot2_w and the other
 * two use dot1_w. It then checks that the login and register buttons each open their screen and
 * that back brings up the quit question.
 */
package com.solvolia.activity.index;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.R;
import com.solvolia.activity.Screens;
import com.solvolia.activity.login.LoginActivity;
import com.solvolia.activity.reg.RegActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

	/**
	 * Returns the resource id the dot's drawable was created from, which tells the two dot images
	 * apart.
	 */
	private static int shown(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void threePagesWhoseDotFollowsThenLoginOrRegisterOpensItsScreenAndBackAsksToQuit() throws Exception {
		Activity guide = AppLauncher.start(new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class));
		ViewPager pager = (ViewPager) guide.findViewById(R.id.contentPager);
		assertEquals(3, pager.getAdapter().getCount());
		int[] dots = { R.id.cur_dot1, R.id.cur_dot2, R.id.cur_dot3 };
		// Ending on page 0 after page 2 also checks that the dot follows when paging backwards.
		for (int page : new int[] { 1, 2, 0 }) {
			pager.setCurrentItem(page);
			for (int d = 0; d < 3; d++) {
				assertEquals("page " + page + " dot " + d, d == page ? R.drawable.dot2_w : R.drawable.dot1_w,
						shown(guide, dots[d]));
			}
		}

		guide.findViewById(R.id.login).performClick();
		Screens.open(LoginActivity.class);
		guide.findViewById(R.id.reg).performClick();
		Screens.open(RegActivity.class);

		guide.onBackPressed();
		assertEquals("确定要退出吗？", Screens.dialogText());
	}
}
