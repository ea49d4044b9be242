/*
 * Checks the message settings: which family spaces have their pushes muted, and the switch for all
 * messages. setUp registers a user and adds a second family space, owned by another user, with the
 * new user as a member. The static open helper reaches a screen through a row of the personal
 * centre tab and is shared with the other settings tests. The test mutes that space, reopens the
 * chooser to see the choice kept, then sends pushes through MyReceiverTest and counts the
 * notifications they leave.
 */
package com.solvolia.activity.setting;

import static com.solvolia.activity.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.MyReceiverTest;
import com.solvolia.activity.R;
import com.solvolia.activity.ServerState;
import com.solvolia.util.DataUtil;

import ndsserver.Store;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageSettingsTest {
	@Rule
	public ServerState data = new ServerState();
	private Activity main;
	private SharedPreferences prefs;
	private String uid;

	@Before
	public void setUp() throws Exception {
		main = AppLauncher.register("ann@example.com", "secret1");
		prefs = main.getSharedPreferences("ndsuserInfo", 0);
		uid = prefs.getString("userId", "");
		AppLauncher.run(1500);
		// bob's family space "Grandma" has ann as a member, besides ann's own family space
		data.edit(new ServerState.Edit() {
			public void apply(Store.State st) {
				st.users.add(ServerState.user("901", "bob@example.com", null));
				Store.Space s = ServerState.space("960", "family", "Grandma", "901");
				// Making the new user a member is what lets Grandma appear in the chooser next to
				// the user's own family space, which gives the two rows awaited below.
				s.members = Arrays.asList("901", uid);
				st.spaces.add(s);
			}
		});
	}

	/** The personal centre tab's row opens its screen. */
	public static Activity open(Activity main, int row, Class<?> screen) throws Exception {
		main.findViewById(R.id.setting).performClick();
		AppLauncher.run(300);
		AppLauncher.find(main.getWindow().getDecorView(), row).performClick();
		return AppLauncher.follow(main, 200, screen);
	}

	@Test
	public void mutedFamilyIsKeptAndItsPushesDropped() throws Exception {
		Activity set = open(main, R.id.setting_message, MessageSetActivity.class);
		// message_off is a static view of SettingActivity, read here as the label of the messages
		// switch.
		assertEquals("开启", SettingActivity.message_off.getText().toString());
		set.findViewById(R.id.sel_family).performClick();
		Activity sel = AppLauncher.follow(set, 1500, SelFamilyActivity.class);
		ListView lv = (ListView) sel.findViewById(R.id.sel_listView);
		await(2, () -> lv.getAdapter() == null ? 0 : lv.getAdapter().getCount());
		// The two spaces may come in either order, so Grandma's row is found by its name.
		int grandma = "Grandma".equals(((TextView) lv.getChildAt(0).findViewById(R.id.sel_name)).getText()) ? 0 : 1;
		lv.performItemClick(lv.getChildAt(grandma), grandma, grandma);
		sel.findViewById(R.id.sel_up).performClick();
		assertTrue(sel.isFinishing());
		// Muted ids are stored per user under nofamliyid plus the user id, each id followed by a
		// comma.
		assertEquals("960,", prefs.getString("nofamliyid" + uid, ""));
		assertEquals("Grandma", ((TextView) set.findViewById(R.id.no_family)).getText().toString());

		// confirming again without touching a row keeps the choice
		set.findViewById(R.id.sel_family).performClick();
		sel = AppLauncher.follow(set, 1500, SelFamilyActivity.class);
		ListView again = (ListView) sel.findViewById(R.id.sel_listView);
		AppLauncher.until(() -> again.getChildCount() == 2);
		assertTrue(((android.widget.CheckBox) again.getChildAt(grandma)
				.findViewById(R.id.sel_up_cb)).isChecked());
		sel.findViewById(R.id.sel_up).performClick();
		assertEquals("960,", prefs.getString("nofamliyid" + uid, ""));
		assertEquals("Grandma", ((TextView) set.findViewById(R.id.no_family)).getText().toString());

		// off, then on again: pushes from Grandma stay dropped, others come
		set.findViewById(R.id.sel_message).performClick();
		assertEquals("关闭", SettingActivity.message_off.getText().toString());
		// Pushes are built as a name, a space id and the current date joined by $. A push for the
		// user's own space while messages are off must leave no notification.
		MyReceiverTest.push("off$" + prefs.getString("homeSpace", "") + "$" + DataUtil.getDate());
		assertEquals(0, MyReceiverTest.notifications().size());
		set.findViewById(R.id.sel_message).performClick();
		assertEquals("开启", SettingActivity.message_off.getText().toString());
		// Sleeping for more than a second puts the next pushes in a later second than the one
		// before.
		Thread.sleep(1100);
		MyReceiverTest.push("muted$960$" + DataUtil.getDate());
		// Of Grandma's push and the push for the own space, only the second adds a notification.
		MyReceiverTest.push("mine$" + prefs.getString("homeSpace", "") + "$" + DataUtil.getDate());
		assertEquals(1, MyReceiverTest.notifications().size());
		// a space whose id is part of Grandma's is not muted with it
		Thread.sleep(1100);
		MyReceiverTest.push("other$96$" + DataUtil.getDate());
		assertEquals(2, MyReceiverTest.notifications().size());
	}
}
