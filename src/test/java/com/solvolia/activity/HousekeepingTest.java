/*
 * Checks two housekeeping paths under Robolectric. The first shows that cached listings are
 * cleaned only once more than seven days have passed since the "deletdate" stamp, and that the
 * stamp is then rewritten. It also shows that a service started with no intent stops itself. The
 * second checks which preferences ACTION_PACKAGE_REMOVED resets and that temp files go, for this
 * package only.
 */
package com.solvolia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import com.solvolia.service.DeletePastInfo;
import com.solvolia.sqliteHelper.FileInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HousekeepingTest {
	@Rule
	public ServerState data = new ServerState();

	private static String daysAgo(int days) {
		// The L literal makes the product long, so nine days is 777,600,000 ms back and larger
		// counts do not overflow int.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() - days * 86400000L));
	}

	/** Whether a stamp is the time of a check just now. */
	private static boolean now(String stamp) throws Exception {
		// The stamp must be within two minutes of now, which leaves room for the check to run
		// before the assertion reads it.
		return Math.abs(new SimpleDateFormat("yyyyMMddHHmmss").parse(stamp).getTime() - System.currentTimeMillis()) < 120000;
	}

	@Test
	public void cachedListingsGoOncePastdayDaysHavePassed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppLauncher.register("ann@example.com", "secret1");
		SharedPreferences prefs = app.getSharedPreferences("ndsuserInfo", 0);
		String uid = prefs.getString("userId", "");
		// the first check records its time
		assertTrue(now(prefs.getString("deletdate", "")));
		FileInfo cache = new FileInfo(app);
		// Entry 700 is cached nine days ago and 701 one day ago, so an eight-day stamp falls
		// between them.
		cache.insertFileInfo("700", daysAgo(9), "{\"old\":1}", "1", uid);
		cache.insertFileInfo("701", daysAgo(1), "{\"new\":1}", "1", uid);
		Intent main = new Intent(app, ViewPagerActivity.class);

		// pastday (7) days since the last clean-up: not yet
		prefs.edit().putString("deletdate", daysAgo(7)).commit();
		AppLauncher.start(main);
		AppLauncher.run(1000);
		assertEquals("{\"old\":1}", cache.query("700", uid));
		// The stamp is not rewritten either; it stays seven days back.
		assertFalse(now(prefs.getString("deletdate", "")));

		// eight days: listings cached before the last clean-up go, and the time is recorded
		prefs.edit().putString("deletdate", daysAgo(8)).commit();
		AppLauncher.start(main);
		Screens.await("", () -> cache.query("700", uid));
		// Entry 701 is newer than the eight-day stamp, so it stays.
		assertEquals("{\"new\":1}", cache.query("701", uid));
		assertTrue(now(prefs.getString("deletdate", "")));

		// restarted by the system after its process was killed, the service gets no intent
		DeletePastInfo restarted = Robolectric.buildService(DeletePastInfo.class).create().get();
		// With no intent to act on, the service is expected to stop itself.
		restarted.onStartCommand(null, 0, 2);
		assertTrue(shadowOf(restarted).isStoppedBySelf());
	}

	@Test
	public void packageRemovedResetsFirstRunFlagsAndEmptiesTemp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("ndsuserInfo", 0);
		// Each flag starts at "1" so its reset to "0" shows; versionCode and name show which keys
		// are cleared and which are kept.
		prefs.edit().putString("firstintrod", "1").putString("firstfaminfo", "1").putString("versionCode", "1")
				.putString("name", "ann@example.com").commit();
		File cached = new File(Environment.getExternalStorageDirectory(), "nds/temp/101/a.jpg");
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		// Exactly one manifest receiver must get it, and the package URI names this app.
		assertEquals(1, AppLauncher.broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED,
				Uri.parse("package:" + app.getPackageName()))));
		assertEquals("0", prefs.getString("firstintrod", ""));
		assertEquals("0", prefs.getString("firstfaminfo", ""));
		// The default "x" tells an emptied value from a removed key: versionCode must remain, as
		// "".
		assertEquals("", prefs.getString("versionCode", "x"));
		assertEquals("ann@example.com", prefs.getString("name", ""));
		assertFalse(cached.exists());

		// another package's removal leaves them
		prefs.edit().putString("firstintrod", "1").commit();
		// The receiver count is not checked here; only whether the flag survives matters.
		AppLauncher.broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.other")));
		assertEquals("1", prefs.getString("firstintrod", ""));
	}
}
