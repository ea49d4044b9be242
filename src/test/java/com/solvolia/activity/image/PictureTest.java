package com.solvolia.activity.image;

import static org.junit.Assert.*;
import static com.solvolia.activity.Screens.await;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.R;
import com.solvolia.activity.downdir.DirectoryListViewActivity;
import com.solvolia.activity.familyspace.FamilyFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@Config(qualifiers = "h1500dp")
@RunWith(RobolectricTestRunner.class)
public class PictureTest {
	@Rule
	public FamilyFixture fx = new FamilyFixture();

	/** Opens the picture folders from the sort menu of my space's title. */
	private Activity folders() throws Exception {
		fx.main.findViewById(R.id.home_button).performClick();
		AppLauncher.run(500);
		AppLauncher.find(fx.main.getWindow().getDecorView(), R.id.my_file).performClick();
		AppLauncher.run(1500);
		AppLauncher.find(fx.main.getWindow().getDecorView(), R.id.top_botton).performClick();
		AppLauncher.run(300);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.sort_images).performClick();
		Activity a = AppLauncher.start(shadowOf(fx.main).getNextStartedActivity());
		AppLauncher.run(2000);
		return a;
	}

	@Test
	public void foldersPicturesViewerSwipeAndSave() throws Exception {
		Activity f = folders();
		GridView g = (GridView) f.findViewById(R.id.imagefload_gridview);
		await(1, () -> g.getAdapter() == null ? 0 : g.getAdapter().getCount());
		assertEquals("Photos", ((TextView) g.getChildAt(0).findViewById(R.id.fload_textitem)).getText().toString());
		// the cover is the folder's newest picture, not the placeholder
		ImageView cover = (ImageView) g.getChildAt(0).findViewById(R.id.fload_imageitem);
		await(40, () -> cover.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() : 0);
		g.performItemClick(g.getChildAt(0), 0, 0);
		Activity list = AppLauncher.start(shadowOf(f).getNextStartedActivity());
		AppLauncher.run(2000);
		GridView pics = (GridView) list.findViewById(R.id.imagelist_gridview);
		await(2, () -> pics.getAdapter() == null ? 0 : pics.getAdapter().getCount());
		pics.performItemClick(pics.getChildAt(1), 1, 0);
		Activity viewer = AppLauncher.start(shadowOf(list).getNextStartedActivity());
		AppLauncher.run(2000);
		TextView title = (TextView) viewer.findViewById(R.id.image_title);
		assertEquals("p1.jpg", title.getText().toString());
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		// the picture itself (4:3), not the square placeholder
		AppLauncher.until(() -> {
			Drawable d = ((ImageView) pager.getChildAt(1).findViewById(R.id.image)).getDrawable();
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() * 3
					== ((BitmapDrawable) d).getBitmap().getHeight() * 4;
		});
		android.graphics.Bitmap page = ((BitmapDrawable) ((ImageView) pager.getChildAt(1).findViewById(R.id.image)).getDrawable()).getBitmap();
		assertEquals(page.getWidth() * 3, page.getHeight() * 4);
		pager.setCurrentItem(0);
		AppLauncher.run(1000);
		assertEquals("p2.png", title.getText().toString());
		// save: pick a local folder, the download service writes the picture there
		File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/p2.png");
		saveInDcim(viewer);
		await(true, saved::isFile);
		assertNotNull(javax.imageio.ImageIO.read(saved));
		// saving again asks before it overwrites
		saved.delete();
		saved.createNewFile();
		saveInDcim(viewer);
		assertEquals(0, saved.length());
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("该文件已存在是否覆盖？", ((TextView) ask.findViewById(R.id.edit_dialog_input)).getText().toString());
		ask.findViewById(R.id.edit_dialog_username_ok).performClick();
		AppLauncher.until(() -> saved.length() > 0);
		assertNotNull(javax.imageio.ImageIO.read(saved));
	}

	/** The viewer's download button, the folder picker's DCIM, its confirm, and back to the viewer. */
	private static void saveInDcim(Activity viewer) throws Exception {
		viewer.findViewById(R.id.downpic).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(viewer).getNextStartedActivityForResult();
		assertEquals(20, pick.requestCode);
		Activity picker = Robolectric.buildActivity(DirectoryListViewActivity.class, pick.intent).setup().get();
		AppLauncher.run(1000);
		ListView dirs = (ListView) picker.findViewById(R.id.dialog_save_listview);
		FamilyFixture.tap(dirs, "DCIM");
		AppLauncher.run(1000);
		shadowOf(picker).setCallingActivity(viewer.getComponentName());
		picker.findViewById(R.id.dialog_save_confirm).performClick();
		assertTrue(picker.isFinishing());
		shadowOf(viewer).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		AppLauncher.run(3000);
	}
}
