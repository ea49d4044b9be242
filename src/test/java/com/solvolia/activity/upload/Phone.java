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

import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.R;
import com.solvolia.activity.Screens;
import com.solvolia.activity.ServerState;
import com.solvolia.activity.ViewPagerActivity;
import com.solvolia.util.HandlerUtil;

import ndsserver.Store;

import org.junit.rules.ExternalResource;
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
		AppLauncher.storage();
		return MediaIndex.install();
	}

	/** The phone's storage and media index (see storage()) for one test, as a rule; the index is closed after it. */
	public static class Storage extends ExternalResource {
		public MediaIndex media;

		@Override
		protected void before() {
			media = storage();
		}

		@Override
		protected void after() {
			media.shutdown();
		}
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
		int i = position(lv, text);
		if (i < 0) {
			throw new AssertionError("no row " + text);
		}
		return lv.getAdapter().getView(i, null, lv);
	}

	/** The position of the first row of a list whose text contains the given text, or -1. */
	private static int position(AbsListView lv, String text) {
		ListAdapter ad = lv.getAdapter();
		for (int i = 0; ad != null && i < ad.getCount(); i++) {
			if (has(ad.getView(i, null, lv), text)) {
				return i;
			}
		}
		return -1;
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
		Screens.forgetStartedScreens();
		Activity a = AppLauncher.start(last);
		AppLauncher.run(1000);
		return a;
	}

	/** Taps the row of a list whose text contains the given text. */
	public static void clickRow(Activity a, int listId, String text) throws Exception {
		clickRow(a.findViewById(listId), text);
	}

	/** Taps the row of a list whose text contains the given text, running the app until the list shows it. */
	public static void clickRow(View list, String text) throws Exception {
		AbsListView lv = (AbsListView) list;
		AppLauncher.until(() -> position(lv, text) >= 0);
		View row = row(lv, text);
		int i = position(lv, text);
		lv.performItemClick(row, i, lv.getAdapter().getItemId(i));
	}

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

	/** The id of the server's folder of that name. */
	public static String folder(ServerState data, String name) throws Exception {
		for (Store.Node f : data.state().files) {
			if (f.dir && name.equals(f.name)) {
				return f.id;
			}
		}
		throw new AssertionError("no folder " + name);
	}

	/** The files the server holds in a folder, by name, with their bytes. */
	public static Map<String, byte[]> held(ServerState data, String pid) throws Exception {
		Map<String, byte[]> m = new HashMap<String, byte[]>();
		for (Store.Node f : data.state().files) {
			if (!f.dir && pid.equals(f.pid)) {
				m.put(f.name, Files.readAllBytes(new File(data.getRoot(), "blobs/" + f.md5).toPath()));
			}
		}
		return m;
	}
}
