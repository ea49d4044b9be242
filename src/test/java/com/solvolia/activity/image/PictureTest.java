/*
 * Drives the picture screens through my space's sort menu. folders() opens the picture folder
 * grid, pictures() opens the first folder's list, and viewer() opens the viewer on one of its
 * pictures; each starts the next screen from the intent the one before it recorded. The tests
 * check the folder cover, the viewer's paging and title, and saving into DCIM through the folder
 * picker, including its overwrite question. They also check sharing and deleting the shown
 * picture. FamilyFixture supplies the signed-in app and the server state that the assertions read.
 */
package com.solvolia.activity.image;

import static org.junit.Assert.*;
import static com.solvolia.activity.Screens.await;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;
import java.util.List;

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
import com.solvolia.activity.Screens;
import com.solvolia.activity.downdir.DirectoryListViewActivity;
import com.solvolia.activity.familyspace.FamilyFixture;
import com.solvolia.activity.share.ShareListDialogTest;
import com.solvolia.entity.FileBean;

import ndsserver.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The tall screen leaves room for the grid cells and pager pages that the tests reach with
 * getChildAt, which only returns views that have been laid out.
 */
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
		// top_botton is the title of my space; its popup holds the sort entries, and sort_images
		// starts the folders screen.
		AppLauncher.find(fx.main.getWindow().getDecorView(), R.id.top_botton).performClick();
		AppLauncher.run(300);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.sort_images).performClick();
		// Robolectric only records the started intent, so the screen is started here from that
		// intent and then given time to load its folders.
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
		// Waits until the cover holds a bitmap 40 pixels wide; anything else, including no bitmap
		// at all, reads as 0 and keeps the wait going.
		await(40, () -> cover.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() : 0);
		// Position 1 of the list is p1.jpg, because the folder lists p2.png first.
		Activity viewer = viewer(pictures(f), 1);
		TextView title = (TextView) viewer.findViewById(R.id.image_title);
		assertEquals("p1.jpg", title.getText().toString());
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		// the picture itself (4:3), not the square placeholder
		AppLauncher.until(() -> {
			Drawable d = ((ImageView) pager.getChildAt(1).findViewById(R.id.image)).getDrawable();
			// A 4:3 bitmap satisfies width × 3 = height × 4 (for example 400 × 300 gives 1200 =
			// 1200), which the square placeholder does not.
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() * 3
					== ((BitmapDrawable) d).getBitmap().getHeight() * 4;
		});
		android.graphics.Bitmap page = ((BitmapDrawable) ((ImageView) pager.getChildAt(1).findViewById(R.id.image)).getDrawable()).getBitmap();
		assertEquals(page.getWidth() * 3, page.getHeight() * 4);
		// Paging back to position 0 makes the viewer's title follow to the other picture.
		pager.setCurrentItem(0);
		AppLauncher.run(1000);
		assertEquals("p2.png", title.getText().toString());
		// save: pick a local folder, the download service writes the picture there
		File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/p2.png");
		saveInDcim(viewer);
		// The download runs on a service, so the test waits for the file to appear and then checks
		// that it decodes as an image.
		await(true, saved::isFile);
		assertNotNull(javax.imageio.ImageIO.read(saved));
		// saving again asks before it overwrites
		saved.delete();
		// An empty file under the same name makes the next save find a clash; its length staying 0
		// shows that nothing is written before the question is answered.
		saved.createNewFile();
		saveInDcim(viewer);
		assertEquals(0, saved.length());
		// The overwrite question is shown in the same dialog layout the app uses for text input,
		// so its text is read from edit_dialog_input.
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("该文件已存在是否覆盖？", ((TextView) ask.findViewById(R.id.edit_dialog_input)).getText().toString());
		ask.findViewById(R.id.edit_dialog_username_ok).performClick();
		// Confirming starts the write, and the file grows from 0 once the picture is stored again.
		AppLauncher.until(() -> saved.length() > 0);
		assertNotNull(javax.imageio.ImageIO.read(saved));
	}

	/** Opens the first picture folder (Photos: p2.png, p1.jpg) of the folders screen. */
	private static Activity pictures(Activity folders) throws Exception {
		GridView g = (GridView) folders.findViewById(R.id.imagefload_gridview);
		// Clicking the first cell opens the Photos folder; the list screen is then started from
		// the recorded intent and must show both pictures.
		g.performItemClick(g.getChildAt(0), 0, 0);
		Activity list = AppLauncher.start(shadowOf(folders).getNextStartedActivity());
		AppLauncher.run(2000);
		GridView pics = (GridView) list.findViewById(R.id.imagelist_gridview);
		await(2, () -> pics.getAdapter() == null ? 0 : pics.getAdapter().getCount());
		return list;
	}

	/** Taps a picture of the list; returns the viewer it opens. */
	private static Activity viewer(Activity list, int at) throws Exception {
		GridView pics = (GridView) list.findViewById(R.id.imagelist_gridview);
		pics.performItemClick(pics.getChildAt(at), at, 0);
		Activity viewer = AppLauncher.start(shadowOf(list).getNextStartedActivity());
		AppLauncher.run(2000);
		return viewer;
	}

	@Test
	public void viewerSharesAndDeletesThePictureShown() throws Exception {
		Activity list = pictures(folders());
		Activity viewer = viewer(list, 1);
		viewer.findViewById(R.id.sharepic).performClick();
		// ShareListDialogTest.pick chooses an entry in the share dialog; the newest link in the
		// server state must then hold only node 915.
		ShareListDialogTest.pick(5);
		List<Store.Link> links = fx.state().links;
		assertEquals(Arrays.asList("915"), links.get(links.size() - 1).files);
		// 删除 asks, deletes p1.jpg on the server, and the list drops it with the viewer's result
		viewer.findViewById(R.id.delpic).performClick();
		assertEquals("是否要删除选中的内容？", Screens.dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.edit_dialog_username_ok).performClick();
		// The viewer finishes as soon as the delete is confirmed, and after that no node 915
		// remains in the server state.
		assertTrue(viewer.isFinishing());
		for (Store.Node n : fx.state().files) {
			assertNotEquals("915", n.id);
		}
		// Robolectric does not pass results between activities, so the viewer's result code and
		// intent are handed to the list by hand; the list then drops the deleted picture.
		shadowOf(list).receiveResult(viewer.getIntent(), shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		GridView pics = (GridView) list.findViewById(R.id.imagelist_gridview);
		assertEquals(1, pics.getAdapter().getCount());
		assertEquals("p2.png", ((FileBean) pics.getAdapter().getItem(0)).getF_name());
	}

	/** The viewer's download button, the folder picker's DCIM, its confirm, and back to the viewer. */
	private static void saveInDcim(Activity viewer) throws Exception {
		viewer.findViewById(R.id.downpic).performClick();
		// The download button asks for a folder with request code 20, and the picker is built from
		// that same intent.
		ShadowActivity.IntentForResult pick = shadowOf(viewer).getNextStartedActivityForResult();
		assertEquals(20, pick.requestCode);
		Activity picker = Robolectric.buildActivity(DirectoryListViewActivity.class, pick.intent).setup().get();
		AppLauncher.run(1000);
		ListView dirs = (ListView) picker.findViewById(R.id.dialog_save_listview);
		FamilyFixture.tap(dirs, "DCIM");
		AppLauncher.run(1000);
		// The picker's caller is set to the viewer before confirming; the result the picker then
		// sets is delivered to the viewer by receiveResult along with the request intent.
		shadowOf(picker).setCallingActivity(viewer.getComponentName());
		picker.findViewById(R.id.dialog_save_confirm).performClick();
		assertTrue(picker.isFinishing());
		shadowOf(viewer).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// This wait gives the download service time to write the picture.
		AppLauncher.run(3000);
	}
}
