/*
 * These Robolectric tests cover ShareUploadActivity receiving files that another app shares. file
 * writes each file into the phone's Download folder and returns a file Uri. receive starts the
 * screen with the share intent. folders waits for the cloud folder list and lays out its rows.
 * confirm taps the confirm button, then waits until the server holds the expected number of files
 * and the app reports that the upload run has ended. uploaded maps each server file name to its
 * folder's name, and the tests compare its sorted text form.
 */
package com.solvolia.activity.share;

import static com.solvolia.activity.AppLauncher.register;
import static com.solvolia.activity.AppLauncher.run;
import static com.solvolia.activity.AppLauncher.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.CloudFiles;
import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.Screens;
import com.solvolia.activity.ServerState;

import ndsserver.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareUploadActivityTest {
	@Rule
	public ServerState data = new ServerState();

	private static Uri file(String name, byte[] bytes) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "Download/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
		return Uri.fromFile(f);
	}

	/** Another app shares into the app: the folder picker opens on my space's folders. */
	private static Activity receive(Intent share) throws Exception {
		AppLauncher.storage();
		Screens.forgetStartedScreens();
		// setClass sends the shared intent to ShareUploadActivity and keeps its action, type and
		// extras.
		Activity a = start(share.setClass(RuntimeEnvironment.getApplication(), ShareUploadActivity.class));
		run(1000);
		return a;
	}

	private static ListView folders(Activity a) throws Exception {
		ListView lv = (ListView) a.findViewById(R.id.movefile);
		// Waits until the adapter has rows, then lays them out so getChildAt works.
		AppLauncher.until(() -> lv.getAdapter() != null && !lv.getAdapter().isEmpty());
		shadowOf(lv).populateItems();
		return lv;
	}

	/** Confirms and lets UpFileService upload. */
	private void confirm(Activity a, int files) throws Exception {
		a.findViewById(R.id.move_button).performClick();
		AppLauncher.until(() -> uploaded().size() == files);
		// The files being on the server is not enough to go on: a later receive in the same test
		// starts a new run only after this one ends.
		AppLauncher.until(() -> !((MyApp) a.getApplication()).isUpFile()); // the run has ended
		assertTrue(a.isFinishing());
	}

	/** Uploaded files by name, with the name of their folder ("" at the top). */
	private Map<String, String> uploaded() throws Exception {
		Map<String, String> out = new TreeMap<String, String>();
		for (Store.Node n : data.state().files) {
			if (!n.dir) {
				// pid "1" is the top folder and maps to "". Because the map is keyed by name, two
				// files with one name would collapse into one entry.
				out.put(n.name, "1".equals(n.pid) ? "" : data.node(n.pid).name);
			}
		}
		return out;
	}

	@Test
	public void aSharedPictureGoesToANewFolderPickedForIt() throws Exception {
		register("una@example.com", "secret1");
		Activity a = receive(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, file("cat.jpg", CloudFiles.jpeg(4))));
		a.findViewById(R.id.mk_dir).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edit_dialog_input)).setText("Inbox");
		d.findViewById(R.id.edit_dialog_username_ok).performClick();
		run(500);
		ListView lv = folders(a);
		// The folder just made is the first row.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		run(1000);
		// The label shows the picked path, which must end with the new folder.
		assertTrue(((TextView) a.findViewById(R.id.movefile_src)).getText().toString().endsWith("Inbox"));
		confirm(a, 1);
		assertEquals("{cat.jpg=Inbox}", uploaded().toString());
	}

	@Test
	public void aSecondShareInOneRunGoesToTheFolderTheLabelShows() throws Exception {
		register("vic@example.com", "secret1");
		CloudFiles.mkdir(Screens.prefs().getString("space", ""), "1", "Inbox");
		// the screen turns before the folder is confirmed
		Activity turned = receive(new Intent(Intent.ACTION_SEND).setType("application/pdf")
				.putExtra(Intent.EXTRA_STREAM, file("bill.pdf", "bill".getBytes("UTF-8"))));
		// Building a second instance from the same intent acts like the screen turning. Confirming
		// on it must still upload to the top folder.
		turned = Robolectric.buildActivity(ShareUploadActivity.class, turned.getIntent()).setup().get();
		run(1000);
		confirm(turned, 1);
		ArrayList<Uri> two = new ArrayList<Uri>();
		two.add(file("a.txt", "a".getBytes("UTF-8")));
		two.add(file("b.png", CloudFiles.jpeg(5)));
		Activity a = receive(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, two));
		ListView lv = folders(a);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		run(1000);
		// Back from Inbox returns to the top. The label then shows the root, and the files must go
		// there and not into Inbox.
		a.onBackPressed();
		run(1000);
		assertEquals("/我的空间/", ((TextView) a.findViewById(R.id.movefile_src)).getText().toString());
		confirm(a, 3);
		// Three files in all, counting bill.pdf from the first run.
		assertEquals("{a.txt=, b.png=, bill.pdf=}", uploaded().toString());
	}

	@Test
	public void textAndTheAppsOwnFilesAreRefused() throws Exception {
		register("wes@example.com", "secret1");
		Activity a = receive(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"));
		assertEquals("不能分享文本，请保存到本地后上传。", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		// A file inside the app's own data folder, shared back into the app, must be refused.
		File own = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "files/x.jpg");
		own.getParentFile().mkdirs();
		Files.write(own.toPath(), CloudFiles.jpeg(6));
		a = receive(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own)));
		assertEquals("无法找到", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}
}
