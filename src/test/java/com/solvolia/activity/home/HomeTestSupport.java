package com.solvolia.activity.home;

import static com.solvolia.activity.Screens.await;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.CloudFiles;
import com.solvolia.activity.R;
import com.solvolia.activity.Screens;
import com.solvolia.activity.ServerState;
import com.solvolia.activity.ViewPagerActivity;
import com.solvolia.entity.FileBean;
import com.solvolia.util.JsonUtil;

import jaltaDor.com.nds.JaltaDor;
import ndsserver.Store;

import org.junit.Before;
import org.junit.Rule;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Ann registers through the app and her files are uploaded through the app's client; bob and
 * his folder shared with ann are put into the server's state file. The home page is the
 * HomeTopActivity page of the main tabs.
 */
abstract class HomeTestSupport {
	@Rule
	public ServerState data = new ServerState();
	Activity main;
	HomeTopActivity home;
	String uid, token, space;

	@Before
	public void setUp() throws Exception {
		AppLauncher.storage();
		main = AppLauncher.register("ann@example.com", "secret1");
		SharedPreferences p = main.getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE);
		uid = p.getString("userId", "");
		token = p.getString("usr_token", "");
		space = p.getString("space", "");
		Field f = ViewPagerActivity.class.getDeclaredField("manager");
		f.setAccessible(true);
		home = (HomeTopActivity) ((LocalActivityManager) f.get(main)).getActivity("A");
		Screens.forgetStartedScreens(); // the first-start screens the main tabs open
	}

	/** Uploads a text file through the app's client calls (zone "0" my space, "1" a share). */
	String upload(String pid, String name, String text, String zone) throws Exception {
		return CloudFiles.upload(space, pid, name, text.getBytes("UTF-8"), zone);
	}

	String mkdir(String pid, String name, boolean share) {
		JaltaDor j = new JaltaDor();
		return (String) JsonUtil.getMap(share ? j.sharemkdir(token, uid, name, pid, space) : j.mkdir(token, uid, name, pid, space)).get("f_id");
	}

	/** Edits the state file while the server is stopped: bob shares "Trip" (with "Plans") with ann; mail binds ann's mailbox. */
	void bobSharesTrip(String mail) throws Exception {
		data.edit(st -> {
			st.users.get(0).mail = mail;
			st.users.add(ServerState.user("900", "bob@example.com", null));
			Store.Node trip = ServerState.sharedFolder("901", null, "Trip", "900");
			trip.members.add(uid);
			st.files.add(trip);
			Store.Node plans = ServerState.sharedFolder("902", null, "Plans", "900");
			plans.pid = "901";
			st.files.add(plans);
		});
	}

	/** Taps a top tab (my_file, my_create, my_receive) and waits for the listing. */
	ListView open(int tab) throws Exception {
		AppLauncher.run(100);
		home.findViewById(tab).performClick();
		AppLauncher.run(1500);
		return list(home);
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.lv_apps);
	}

	static String names(ListView lv) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			b.append(i > 0 ? " " : "").append(((FileBean) lv.getAdapter().getItem(i)).getF_name());
		}
		return b.toString();
	}

	/** The row of that name, running the app until the list shows it (replies come on worker threads). */
	static int row(ListView lv, String name) throws Exception {
		int[] at = { -1 };
		AppLauncher.until(() -> {
			for (int i = 0; at[0] < 0 && lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
				if (name.equals(((FileBean) lv.getAdapter().getItem(i)).getF_name())) {
					at[0] = i;
				}
			}
			return at[0] >= 0;
		});
		if (at[0] < 0) {
			throw new AssertionError(name + " not in " + names(lv));
		}
		return at[0];
	}

	/** Waits for the home list to show these names. */
	void assertNames(String expected) throws Exception {
		await(expected, () -> names(list(home)));
	}

	static String text(File f) throws Exception {
		return f.isFile() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : null;
	}

	static void assertToast(String expected) throws Exception {
		await(expected, ShadowToast::getTextOfLatestToast);
	}

	static void tap(ListView lv, String name, long millis) throws Exception {
		shadowOf(lv).performItemClick(row(lv, name));
		AppLauncher.run(millis);
	}

	static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Taps the menu icon of a row of the home list and returns the popup. */
	View rowMenu(String name) throws Exception {
		ListView lv = list(home);
		lv.getAdapter().getView(row(lv, name), null, lv).findViewById(R.id.lv_sel).performClick();
		return popup();
	}

	/** Types into the latest dialog's input and taps its OK button. */
	static Dialog answer(String text) throws Exception {
		Dialog d = ShadowDialog.getLatestDialog();
		if (text != null) {
			((EditText) d.findViewById(R.id.edit_dialog_input)).setText(text);
		}
		d.findViewById(R.id.edit_dialog_username_ok).performClick();
		AppLauncher.run(1500);
		return d;
	}
}
