package com.solvolia.activity;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solvolia.activity.reg.RegActivity;

import jaltaDor.com.nds.ConfigFile;
import ndsserver.NdsServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the app under Robolectric, its Android host: the NDS server replacement from stubs/ on
 * 127.0.0.1:18089 (data folder -Dnds.data, default target/nds-data; left alone when one already
 * runs there), then the manifest's launcher activity through MyApp. It lets the splash and the
 * version check run for -Dapp.seconds (default 5), follows every screen the app opens, and prints
 * the screen reached with its view tree. No *Test suffix, so plain `mvn test` does not run it:
 *   mvn -q test -Dtest=AppLauncher [-Dapp.activity=com.solvolia.activity.X] [-Dapp.seconds=N]
 * The tests use its helpers to run the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	/** The server replacement's port: the one the settings' url names. */
	public static final int PORT = URI.create(ConfigFile.getValue("url")).getPort();

	public static void main(String[] args) {
		if (args.length > 0) {
			System.setProperty("app.activity", args[0]);
		}
		Result result = new JUnitCore().run(AppLauncher.class);
		for (Failure f : result.getFailures()) {
			System.err.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		NdsServer server = startServer(new File(System.getProperty("nds.data", "target/nds-data")));
		try {
			Intent intent;
			String name = System.getProperty("app.activity", "");
			if (name.isEmpty()) {
				intent = launcherIntent();
			} else {
				intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
			}
			Activity activity = follow(start(intent), 1000L * Long.getLong("app.seconds", 5L));
			System.out.println("reached " + activity.getClass().getName());
			dump(activity.getWindow().getDecorView(), "  ");
		} finally {
			if (server != null) {
				server.stop();
			}
		}
	}

	/**
	 * Starts the server replacement on PORT, or returns null when one already listens there. A new
	 * data folder gets this build's own package as the server's update package, version 1.0 (1),
	 * the version the manifest gives, so the start-up version check finds the app up to date.
	 */
	public static NdsServer startServer(File dataDir) throws IOException {
		File update = new File(dataDir, "update");
		if (update.mkdirs()) {
			Files.copy(Paths.get("target", "resources.ap_"), new File(update, "app.apk").toPath());
			Files.write(new File(update, "version.txt").toPath(), "1.0 1".getBytes("UTF-8"));
		}
		try {
			return NdsServer.start(PORT, dataDir);
		} catch (java.net.BindException e) {
			return null;
		}
	}

	/** The manifest's MAIN/LAUNCHER intent. */
	public static Intent launcherIntent() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		return main.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
	}

	/** Creates, starts and resumes the activity an intent names, as Android does. */
	public static Activity start(Intent intent) throws ClassNotFoundException {
		// the camera folders a phone's storage has, which the backup watcher observes
		new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").mkdirs();
		new File(Environment.getExternalStorageDirectory(), "DCIM/100ANDRO").mkdirs();
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * Runs the main looper's clock and the worker threads for the given time, and hands each
	 * service the app started to that service and ends those it stopped, as Android does
	 * (Robolectric only records them).
	 */
	public static void run(long millis) throws Exception {
		for (long t = 0; t <= millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
				stop(intent);
			}
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				deliver(intent);
			}
			Thread.sleep(25);
		}
	}

	/**
	 * Runs the app (clock, worker threads, services) until done holds, for at most 30 s of real
	 * time: a reply may come late on a busy or slower machine. Returns whether it holds.
	 */
	public static boolean until(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			run(100);
		}
		return true;
	}

	/** A phone's storage as the host gives it: mounted, with room. */
	public static void storage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
	}

	private static final Map<String, Service> services = new HashMap<String, Service>();

	/**
	 * Creates the service an intent resolves to, once while it runs (again after it stopped), and
	 * gives it the start command.
	 */
	public static Service deliver(Intent intent) throws Exception {
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
		String name = ri.serviceInfo.name;
		Service service = services.get(name);
		if (service != null && shadowOf(service).isStoppedBySelf()) {
			service.onDestroy();
			service = null;
		}
		if (service == null || RuntimeEnvironment.getApplication() != service.getApplication()) {
			service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
			services.put(name, service);
		}
		service.onStartCommand(intent, 0, services.size());
		return service;
	}

	/**
	 * Sends a system broadcast as Android does: to a new instance of each receiver the manifest
	 * declares for it (Robolectric registers manifest receivers only from a source manifest, and this
	 * build gives it the packaged one), then to those registered at run time. Returns how many
	 * manifest receivers got it.
	 */
	public static int broadcast(Intent intent) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		int n = 0;
		for (ResolveInfo ri : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			Class.forName(ri.activityInfo.name).asSubclass(BroadcastReceiver.class).getDeclaredConstructor()
					.newInstance().onReceive(app, new Intent(intent));
			n++;
		}
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return n;
	}

	/** Destroys the running service an intent resolves to, as stopService does. */
	private static void stop(Intent intent) {
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
		Service service = ri == null ? null : services.remove(ri.serviceInfo.name);
		if (service != null && RuntimeEnvironment.getApplication() == service.getApplication()) {
			service.onDestroy();
		}
	}

	/**
	 * Runs the app for the given time, then opens each activity it started, as a user would see
	 * them, until one starts no other. Returns the last.
	 */
	public static Activity follow(Activity activity, long millis) throws Exception {
		return follow(activity, millis, null);
	}

	/** As follow, but stops at the first activity of the class stopAt. */
	public static Activity follow(Activity activity, long millis, Class<?> stopAt) throws Exception {
		run(millis);
		Intent next;
		while (activity.getClass() != stopAt
				&& (next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null) {
			activity = start(next);
			run(500);
		}
		return activity;
	}

	/**
	 * Registers a new mail account through RegActivity's own screen; returns the main tabs it opens,
	 * waiting up to 20 s of real time for them on a busy machine.
	 */
	public static Activity register(String mail, String pwd) throws Exception {
		Screens.forgetStartedScreens();
		Activity a = start(new Intent(RuntimeEnvironment.getApplication(), RegActivity.class));
		((EditText) a.findViewById(R.id.reg_name)).setText(mail);
		((EditText) a.findViewById(R.id.reg_pwd)).setText(pwd);
		a.findViewById(R.id.reg_button).performClick();
		long end = System.currentTimeMillis() + 20000;
		while (a.getClass() != ViewPagerActivity.class && System.currentTimeMillis() < end) {
			a = follow(a, 500, ViewPagerActivity.class);
		}
		return a;
	}

	/** The view of that id under root, searching every page of the main tabs too. */
	public static View find(View root, int id) {
		if (root.getId() == id) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), id);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	static void dump(View v, String indent) {
		String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f
				? " @id/" + v.getResources().getResourceEntryName(v.getId()) : "";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		String shown = v.getVisibility() == View.VISIBLE ? "" : " (hidden)";
		System.out.println(indent + v.getClass().getSimpleName() + id + text + shown);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				dump(g.getChildAt(i), indent + "  ");
			}
		}
	}
}
