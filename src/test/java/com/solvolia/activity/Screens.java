package com.solvolia.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** What a user of the screens sees and does, for the tests. */
public class Screens {

	/** Runs the app until actual gives expected (a reply may come late), then compares. */
	public static void await(Object expected, Callable<Object> actual) throws Exception {
		AppLauncher.until(() -> expected.equals(actual.call()));
		assertEquals(expected, actual.call());
	}

	/** The next activity intent the app started (waiting for it), or null. */
	public static Intent nextStarted() throws Exception {
		AppLauncher.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Opens the next screen the app started; fails when it is not of the class expected. */
	public static <T extends Activity> T open(Class<T> expected) throws Exception {
		Intent next = nextStarted();
		if (next == null || next.getComponent() == null
				|| !expected.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + " to open, got " + next);
		}
		return expected.cast(AppLauncher.start(next));
	}

	/** The text of the latest toast, waiting for one to be shown. */
	public static String toast() throws Exception {
		AppLauncher.until(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** The latest dialog's text view edit_dialog_input, waiting for the dialog. */
	public static String dialogText() throws Exception {
		AppLauncher.until(() -> ShadowDialog.getLatestDialog() != null);
		Dialog d = ShadowDialog.getLatestDialog();
		return ((TextView) d.findViewById(R.id.edit_dialog_input)).getText().toString();
	}

	/** Lets a task start, then runs the app until no dialog (the task's progress dialog) is showing. */
	public static void idle() throws Exception {
		AppLauncher.run(300);
		AppLauncher.until(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Drops the screens the app started so far. */
	public static void forgetStartedScreens() {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE);
	}

	public static void offline() {
		network(null);
	}

	public static void online() {
		network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED));
	}

	private static void network(NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(info);
	}
}
