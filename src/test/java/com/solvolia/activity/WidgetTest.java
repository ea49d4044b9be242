/*
 * Places app widgets on the shadow AppWidgetManager, switches backup through the app's screens and
 * after each switch sends the update broadcast so the provider redraws. The check converts the
 * expected drawable with the provider's own drawableToBitmap and compares it with the bitmap the
 * widget's image view shows. One widget is placed before registration and walks all three states;
 * a second, placed at the end, must start in the current state.
 */
package com.solvolia.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.solvolia.activity.index.AutoPicActivity;
import com.solvolia.activity.setting.SetAutoPicActivity;
import com.solvolia.activity.setting.SettingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	@Rule
	public ServerState data = new ServerState();

	private static Drawable shown(int widget) {
		ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		return ((ImageView) wm.getViewFor(widget).findViewById(R.id.widget_set)).getDrawable();
	}

	/**
	 * Drawables of one resource are distinct objects, so their bitmaps are compared pixel by pixel
	 * with sameAs; a drawable that is not a BitmapDrawable counts as a mismatch.
	 */
	private static boolean shows(int widget, int image) {
		Bitmap expected = MyAppWidgetProvider.drawableToBitmap(
				RuntimeEnvironment.getApplication().getResources().getDrawable(image));
		Drawable d = shown(widget);
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().sameAs(expected);
	}

	/** The launcher's periodic update, through the manifest's receiver. */
	private static void update(int widget) throws Exception {
		// Targeting the package lets the manifest receiver get the broadcast, and it carries only
		// this widget's id.
		AppLauncher.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widget }));
	}

	private static int place() {
		// createWidget returns the id of the new widget, which update and shows then use.
		return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
				.createWidget(MyAppWidgetProvider.class, R.layout.myappwidget);
	}

	/** Each of the three states as the app's screens switch backup, on a widget placed before and one placed after. */
	@Test
	public void widgetShowsEachBackupState() throws Exception {
		int before = place();
		Activity tabs = AppLauncher.register("ann@example.com", "secret1");
		update(before);
		assertTrue(shows(before, R.drawable.widgeclose)); // a new user: never switched

		// The auto-picture screen the registration opened is started, and its close button
		// switches backup off.
		Screens.open(AutoPicActivity.class).findViewById(R.id.pic_close).performClick(); // backup off
		update(before);
		assertTrue(shows(before, R.drawable.widgeups));
		assertFalse(shows(before, R.drawable.widgeclose));

		Screens.forgetStartedScreens();
		// The settings tab is reached from the main tabs; its screen is then read through the
		// static settingActivity field.
		tabs.findViewById(R.id.setting).performClick();
		SettingActivity.settingActivity.findViewById(R.id.setting_autopict).performClick();
		Screens.open(SetAutoPicActivity.class).findViewById(R.id.setting_autoimage).performClick(); // backup on
		update(before);
		assertTrue(shows(before, R.drawable.widgeup));
		assertFalse(shows(before, R.drawable.widgeups));
		// A widget placed after the last switch shows the on state with no update broadcast.
		assertTrue(shows(place(), R.drawable.widgeup));
	}
}
