/*
 * Checks the two screens that choose which of the user's shared folders are auto-shared. setUp
 * registers a user and adds three shared folders to the server, one of them already auto-shared.
 * The helpers read the list as a sorted text of names, tick rows by name, and confirm through the
 * OK of the question dialog. Each test confirms a choice and then reopens a screen to see that the
 * choice was kept.
 */
package com.solvolia.activity.setting;

import static com.solvolia.activity.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.R;
import com.solvolia.activity.ServerState;
import com.solvolia.activity.home.ShareActivity;

import ndsserver.Store;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AutoShareTest {
	@Rule
	public ServerState data = new ServerState();
	private Activity main;

	@Before
	public void setUp() throws Exception {
		main = AppLauncher.register("ann@example.com", "secret1");
		final String uid = main.getSharedPreferences("ndsuserInfo", 0).getString("userId", "");
		final String space = main.getSharedPreferences("ndsuserInfo", 0).getString("space", "");
		AppLauncher.run(1500);
		// ann's shared folders: Photos is auto-shared already
		data.edit(new ServerState.Edit() {
			public void apply(Store.State st) {
				st.files.add(ServerState.sharedFolder("970", space, "Docs", uid));
				st.files.add(ServerState.sharedFolder("971", space, "Music", uid));
				Store.Node photos = ServerState.sharedFolder("972", space, "Photos", uid);
				photos.autoShare = "1";
				st.files.add(photos);
			}
		});
	}

	/** The folder names shown, each with "+" when ticked, in name order. */
	static String rows(Activity a) {
		// Idles the main looper so queued list updates are applied before the rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = (ListView) a.findViewById(R.id.lv_listview);
		// A TreeSet sorts the rows by their text, so list order doesn't matter. For example, Docs
		// and Music unticked with Photos ticked give "Docs Music Photos+".
		java.util.TreeSet<String> s = new java.util.TreeSet<String>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			s.add(((TextView) lv.getChildAt(i).findViewById(R.id.share_file_name)).getText()
					+ (((CheckBox) lv.getChildAt(i).findViewById(R.id.share_up_cb)).isChecked() ? "+" : ""));
		}
		return String.join(" ", s);
	}

	static void tap(Activity a, String name) {
		ListView lv = (ListView) a.findViewById(R.id.lv_listview);
		// A name that is not among the list's child views matches no row, and nothing is tapped
		// and no error is raised.
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (name.equals(((TextView) lv.getChildAt(i).findViewById(R.id.share_file_name)).getText())) {
				lv.performItemClick(lv.getChildAt(i), i, i);
			}
		}
	}

	/** Confirms, answers the question with OK; returns the question. */
	static String confirm(Activity a) {
		a.findViewById(R.id.lvcertain).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		String question = ((TextView) d.findViewById(R.id.edit_dialog_input)).getText().toString();
		d.findViewById(R.id.edit_dialog_username_ok).performClick();
		return question;
	}

	@Test
	public void chosenFoldersBecomeAutoShared() throws Exception {
		Activity auto = MessageSettingsTest.open(main, R.id.setting_autoshare, AutoshareTwoActivity.class);
		await("Docs Music Photos+", () -> rows(auto));
		// a folder ticked by hand, then all and none: only what is ticked at the end is shared
		tap(auto, "Music");
		// The first tap on select-all ticks every folder and the second unticks them all, dropping
		// the hand-ticked Music. Photos and Docs are then ticked again by hand.
		auto.findViewById(R.id.sel_all_checkes).performClick();
		auto.findViewById(R.id.sel_all_checkes).performClick();
		tap(auto, "Photos");
		tap(auto, "Docs");
		assertEquals("Docs+ Music Photos+", rows(auto));
		assertEquals("是否把选定文件夹设置为自动共享文件夹？", confirm(auto));
		assertTrue(auto.isFinishing());
		// Confirming closes the screen and opens ShareActivity.
		assertEquals(ShareActivity.class.getName(), shadowOf(auto).getNextStartedActivity().getComponent().getClassName());

		// Reopening through the settings row must show the stored choice read back from the
		// server.
		Activity again = MessageSettingsTest.open(main, R.id.setting_autoshare, AutoshareTwoActivity.class);
		await("Docs+ Music Photos+", () -> rows(again));
	}

	@Test
	public void selectAllThenNoneSwitchesEveryFolderOnAndOff() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AutoShareSettingActivity.class);
		Activity auto = AppLauncher.start(intent);
		// Waits until the folder list shows any rows before select-all is tapped.
		AppLauncher.until(() -> !rows(auto).isEmpty());
		auto.findViewById(R.id.sel_all_checkes).performClick();
		assertEquals("Docs+ Music+ Photos+", rows(auto));
		confirm(auto);
		Activity again = AppLauncher.start(intent);
		await("Docs+ Music+ Photos+", () -> rows(again));

		// On the reopened screen every folder is already ticked, and two taps on select-all leave
		// none ticked. Confirming with nothing ticked asks a different question from the one asked
		// when folders are chosen.
		again.findViewById(R.id.sel_all_checkes).performClick();
		again.findViewById(R.id.sel_all_checkes).performClick();
		assertEquals("Docs Music Photos", rows(again));
		assertEquals("是否取消所有自动共享文件夹？", confirm(again));
		Activity last = AppLauncher.start(intent);
		await("Docs Music Photos", () -> rows(last));
	}
}
