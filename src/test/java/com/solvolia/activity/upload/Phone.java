package com.solvolia.activity.upload;

import static com.solvolia.activity.AppLauncher.find;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.AbsListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.R;
import com.solvolia.activity.ViewPagerActivity;
import com.solvolia.util.HandlerUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** A user's steps on the phone and what the server replacement then holds, for the upload tests. */
public class Phone {
	public static final int CHUNK = 54272;

	/**
	 * A phone's storage, mounted and empty, at a path the media pickers do not skip as temporary;
	 * its media index. The upload flags start as in a new app process (the VM keeps statics).
	 */
	public static MediaIndex storage() {
		HandlerUtil.upload = true;
		HandlerUtil.picup = true;
		HandlerUtil.netcon = true;
		HandlerUtil.wifiWaite = false;
		File phone = new File("target/phone");
		delete(phone);
		phone.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(phone.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return MediaIndex.install();
	}

	/** The host's Wi-Fi: connected (with an address) or not. */
	public static void wifi(boolean on) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (on) {
			shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		}
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setBackgroundDataSetting(true);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** The row of a list that shows the text, as the list's adapter draws it. */
	public static View row(AbsListView lv, String text) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (has(row, text)) {
				return row;
			}
		}
		throw new AssertionError("no row " + text);
	}

	public static void delete(File f) {
		File[] in = f.listFiles();
		for (int i = 0; in != null && i < in.length; i++) {
			delete(in[i]);
		}
		f.delete();
	}

	public static File file(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	public interface Check {
		boolean done() throws Exception;
	}

	/** Runs the app until the check holds, at most 20 s. */
	public static void runUntil(Check c) throws Exception {
		for (int i = 0; i < 40 && !c.done(); i++) {
			AppLauncher.run(500);
		}
		AppLauncher.run(1500);
	}

	/** A new user, registered and logged in: the main tabs (waits longer on a busy machine). */
	public static Activity login() throws Exception {
		Activity a = AppLauncher.register("ann@example.com", "secret1");
		assertTrue(a instanceof ViewPagerActivity);
		return a;
	}

	/** Opens my space's "+" menu. */
	public static void openMenu(Activity main) throws Exception {
		View home = find(main.getWindow().getDecorView(), R.id.home_all);
		if (find(home, R.id.my_file) != null) {
			find(home, R.id.my_file).performClick();
			AppLauncher.run(1000);
		}
		find(home, R.id.select_more).performClick();
	}

	/** The "+" menu of my space, its upload icon: the choice screen. */
	public static Activity openUpload(Activity main) throws Exception {
		openMenu(main);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.menu_up_file).performClick();
		return next(main);
	}

	/** Opens the last screen the app started (the host keeps them newest first). */
	public static Activity next(Activity from) throws Exception {
		Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen started", last);
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		Activity a = AppLauncher.start(last);
		AppLauncher.run(1000);
		return a;
	}

	/** Taps the row of a list whose text contains the given text. */
	public static void clickRow(Activity a, int listId, String text) {
		clickRow(a.findViewById(listId), text);
	}

	/** Taps the row of a list whose text contains the given text. */
	public static void clickRow(View list, String text) {
		AbsListView lv = (AbsListView) list;
		ListAdapter ad = lv.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			View row = ad.getView(i, null, lv);
			if (has(row, text)) {
				lv.performItemClick(row, i, ad.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row " + text + " of " + ad.getCount());
	}

	/** The view of that id under root, inside the pages' own windows too. */

	public static boolean has(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (has(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** A file of random bytes put on the storage. */
	public static byte[] put(String path, int size) throws Exception {
		byte[] b = new byte[size];
		new Random(size).nextBytes(b);
		File f = file(path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b);
		return b;
	}

	public static JsonObject state(File data) throws Exception {
		return JsonParser.parseString(new String(Files.readAllBytes(
				new File(data, "state.json").toPath()), "UTF-8")).getAsJsonObject();
	}

	/** The id of the server's folder of that name. */
	public static String folder(File data, String name) throws Exception {
		for (JsonElement e : state(data).getAsJsonArray("files")) {
			JsonObject f = e.getAsJsonObject();
			if (f.get("dir").getAsBoolean() && name.equals(f.get("name").getAsString())) {
				return f.get("id").getAsString();
			}
		}
		throw new AssertionError("no folder " + name);
	}

	/** The files the server holds in a folder, by name, with their bytes. */
	public static Map<String, byte[]> held(File data, String pid) throws Exception {
		Map<String, byte[]> m = new HashMap<String, byte[]>();
		for (JsonElement e : state(data).getAsJsonArray("files")) {
			JsonObject f = e.getAsJsonObject();
			if (!f.get("dir").getAsBoolean() && pid.equals(f.get("pid").getAsString())) {
				m.put(f.get("name").getAsString(), Files.readAllBytes(
						new File(data, "blobs/" + f.get("md5").getAsString()).toPath()));
			}
		}
		return m;
	}
}
