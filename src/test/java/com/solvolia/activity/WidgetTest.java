package com.solvolia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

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

	private static boolean shows(int widget, int image) {
		Bitmap expected = MyAppWidgetProvider.drawableToBitmap(
				RuntimeEnvironment.getApplication().getResources().getDrawable(image));
		Drawable d = shown(widget);
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().sameAs(expected);
	}

	/** The launcher's periodic update, through the manifest's receiver. */
	private static void update(int widget) throws Exception {
		AppLauncher.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widget }));
	}

	@Test
	public void widgetShowsBackupOffForANewUser() throws Exception {
		AppLauncher.register("ann@example.com", "secret1");
		int widget = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
				.createWidget(MyAppWidgetProvider.class, R.layout.myappwidget);
		assertTrue(shows(widget, R.drawable.widgeclose));
	}

	@Test
	public void imageupPicksTheImage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("ndsuserInfo", 0).edit().putString("imageup", "1").commit();
		int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MyAppWidgetProvider.class,
				R.layout.myappwidget);
		assertEquals(ColorDrawable.class, shown(widget).getClass());
		app.getSharedPreferences("ndsuserInfo", 0).edit().putString("imageup", "0").commit();
		update(widget);
		assertTrue(shows(widget, R.drawable.widgeups));
	}
}
