package com.solvolia.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

/**
 * Host part: hands a broadcast to each receiver the manifest declares for it, as Android does.
 * Robolectric registers manifest receivers only from a source manifest, and this build gives it
 * the packaged one (target/resources.ap_), so without this no manifest receiver gets anything.
 */
public final class ManifestReceivers {
	/** Delivers the intent to every matching manifest receiver; returns how many there were. */
	public static int send(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int n = 0;
		for (ResolveInfo ri : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			BroadcastReceiver r = Class.forName(ri.activityInfo.name).asSubclass(BroadcastReceiver.class)
					.getDeclaredConstructor().newInstance();
			r.onReceive(app, intent);
			n++;
		}
		shadowOf(Looper.getMainLooper()).idle();
		return n;
	}
}
