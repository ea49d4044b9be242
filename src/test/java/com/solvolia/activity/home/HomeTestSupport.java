package com.solvolia.activity.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.R;
import com.solvolia.activity.ViewPagerActivity;
import com.solvolia.entity.FileBean;
import com.solvolia.util.JsonUtil;

import jaltaDor.com.nds.JaltaDor;
import ndsserver.NdsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Ann registers through the app and her files are uploaded through the app's client; bob and
 * his folder shared with ann are put into the server's state file. The home page is the
 * HomeTopActivity page of the main tabs.
 */
abstract class HomeTestSupport {
	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	NdsServer server;
	Activity main;
	HomeTopActivity home;
	String uid, token, space;

	@Before
	public void setUp() throws Exception {
		// a phone with a mounted card with room on it
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		server = AppLauncher.startServer(data.getRoot());
		org.junit.Assert.assertNotNull("port " + AppLauncher.PORT + " taken", server);
		main = AppLauncher.register("ann@example.com", "secret1");
		for (int i = 0; i < 10 && !(main instanceof ViewPagerActivity); i++) {
			main = AppLauncher.follow(main, 1000, ViewPagerActivity.class); // a slow machine
		}
		SharedPreferences p = main.getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE);
		uid = p.getString("userId", "");
		token = p.getString("usr_token", "");
		space = p.getString("space", "");
		Field f = ViewPagerActivity.class.getDeclaredField("manager");
		f.setAccessible(true);
		home = (HomeTopActivity) ((LocalActivityManager) f.get(main)).getActivity("A");
		while (shadowOf(home).getNextStartedActivity() != null) {
			// the first-start screens the main tabs open
		}
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Uploads a text file through the app's client calls (zone "0" my space, "1" a share). */
	String upload(String pid, String name, String text, String zone) throws Exception {
		byte[] b = text.getBytes("UTF-8");
		StringBuilder md5 = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
			md5.append(String.format("%02x", x));
		}
		JaltaDor j = new JaltaDor();
		String sName = (String) JsonUtil.getMap(j.uploadCheckNew(token, uid, pid, name, "" + b.length, md5.toString(), zone, space)).get("s_name");
		JaltaDor.uploadNew(uid, token, new ByteArrayInputStream(b), 0, b.length, sName);
		return (String) JsonUtil.getMap(j.uploadCommit(uid, token, pid, name, sName, md5.toString(), "", "", "", space)).get("fid");
	}

	String mkdir(String pid, String name, boolean share) {
		JaltaDor j = new JaltaDor();
		return (String) JsonUtil.getMap(share ? j.sharemkdir(token, uid, name, pid, space) : j.mkdir(token, uid, name, pid, space)).get("f_id");
	}

	/** Edits the state file while the server is stopped: bob shares "Trip" (with "Plans") with ann; mail binds ann's mailbox. */
	@SuppressWarnings("unchecked")
	void bobSharesTrip(String mail) throws Exception {
		server.stop();
		File f = new File(data.getRoot(), "state.json");
		Gson g = new Gson();
		Map<String, Object> st = g.fromJson(new String(Files.readAllBytes(f.toPath()), "UTF-8"), Map.class);
		List<Map<String, Object>> users = (List<Map<String, Object>>) st.get("users");
		users.get(0).put("mail", mail);
		users.add(g.fromJson("{id:'900',name:'bob@example.com',password:'secret1'}", Map.class));
		List<Object> files = (List<Object>) st.get("files");
		files.add(g.fromJson("{id:'901',pid:'1',name:'Trip',dir:true,owner:'900',zone:'2',members:['" + uid + "']}", Map.class));
		files.add(g.fromJson("{id:'902',pid:'901',name:'Plans',dir:true,owner:'900',zone:'2'}", Map.class));
		st.remove("nextId");
		Files.write(f.toPath(), g.toJson(st).getBytes("UTF-8"));
		server = AppLauncher.startServer(data.getRoot());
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
		for (int t = 0; t < 100; t++) {
			for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
				if (name.equals(((FileBean) lv.getAdapter().getItem(i)).getF_name())) {
					return i;
				}
			}
			AppLauncher.run(200);
		}
		throw new AssertionError(name + " not in " + names(lv));
	}

	/** Runs the app until actual gives expected, for at most 20 s of app time, then compares. */
	static void await(Object expected, Callable<Object> actual) throws Exception {
		for (int t = 0; t < 100 && !expected.equals(actual.call()); t++) {
			AppLauncher.run(200);
		}
		assertEquals(expected, actual.call());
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

	Intent nextStarted() {
		return shadowOf(home).getNextStartedActivity();
	}
}
