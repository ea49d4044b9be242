/*
 * These Robolectric tests cover the share chooser opened from a search result's menu. They use
 * SearchActivityTest's search, menu and results helpers. The tests use these chooser rows by
 * index: 2 is SMS, 3 is mail, 4 is a system text share, 5 copies a link, and 6 shares the file
 * itself. Links made on the server are read from data.state().links. fetch then makes a real HTTP
 * GET on a link to check what a receiver gets: its status, the Content-Disposition name and the
 * body. Each test registers a user and uploads files first. The last test removes a file while the
 * chooser is open.
 */
package com.solvolia.activity.share;

import static com.solvolia.activity.AppLauncher.register;
import static com.solvolia.activity.AppLauncher.start;
import static com.solvolia.activity.CloudFiles.upload;
import static com.solvolia.activity.Screens.prefs;
import static com.solvolia.activity.search.SearchActivityTest.menu;
import static com.solvolia.activity.search.SearchActivityTest.results;
import static com.solvolia.activity.search.SearchActivityTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.CloudFiles;
import com.solvolia.activity.R;
import com.solvolia.activity.Screens;
import com.solvolia.activity.ServerState;
import com.solvolia.activity.search.SearchActivity;

import jaltaDor.com.nds.JaltaDor;
import ndsserver.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareListDialogTest {
	@Rule
	public ServerState data = new ServerState();
	/**
	 * The search screen of the latest share. Tests read the activity it started from here.
	 */
	private Activity screen;

	/** Finds a file in the search screen and picks a row of the share chooser from its menu. */
	private void share(String name, int row) throws Exception {
		screen = search(SearchActivity.class, 0, name);
		menu(screen, 0).findViewById(R.id.home_shar).performClick();
		pick(row);
	}

	/** Picks a row of the share chooser shown. */
	public static void pick(int row) throws Exception {
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.share_lv);
		// populateItems lays out the list's rows so getChildAt(row) has a view to click. idle then
		// runs queued main-looper work so the row's effects are done.
		shadowOf(lv).populateItems();
		lv.performItemClick(lv.getChildAt(row), row, row);
		Screens.idle();
	}

	private String link() throws Exception {
		List<Store.Link> links = data.state().links;
		// Builds the receiver URL from the last link in the store's list, which the tests take as
		// the one just made.
		return "http://127.0.0.1:" + AppLauncher.PORT + "/nds/l/" + links.get(links.size() - 1).code;
	}

	public static String clipboard() {
		return ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
				.getText().toString();
	}

	/** What a receiver's GET of a shared link gives: status, the name it names, body. */
	public static String fetch(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// The body is read only on 200; on any other status it is empty, so a refused link gives
		// "403 null " with a null header and a trailing space.
		String body = c.getResponseCode() == 200 ? new String(c.getInputStream().readAllBytes(), "UTF-8") : "";
		return c.getResponseCode() + " " + c.getHeaderField("Content-Disposition") + " " + body;
	}

	private static String read(Uri uri) throws Exception {
		// Reads the file behind a file Uri through its path.
		return new String(Files.readAllBytes(new File(uri.getPath()).toPath()), "UTF-8");
	}

	@Test
	public void chooserGivesLinkSmsTextSystemShareAndTheFileItself() throws Exception {
		register("lin@example.com", "secret1");
		String doc = upload(prefs().getString("space", ""), "1", "plan.pdf", "the plan".getBytes("UTF-8"), "0");

		share("plan", 5);
		assertEquals(link(), clipboard());
		assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
		// The new link names the uploaded file by the id that upload returned.
		assertEquals(doc, data.state().links.get(0).files.get(0));
		assertEquals("200 attachment; filename*=UTF-8''plan.pdf the plan", fetch(clipboard()));
		upload(prefs().getString("space", ""), "1", "README", "read me".getBytes("UTF-8"), "0");
		share("README", 5); // a name with no extension
		assertEquals(link(), clipboard());
		assertEquals("200 attachment; filename*=UTF-8''README read me", fetch(clipboard()));

		share("plan", 2);
		Intent sms = shadowOf(screen).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		// The SMS text is the server's template, formatted with the sharer's name and then the
		// link.
		String template = new String(Files.readAllBytes(new File(data.getRoot(), "msg_template.txt").toPath()), "UTF-8");
		assertEquals(String.format(template.trim(), "lin@example.com", link()), sms.getStringExtra("sms_body"));

		share("plan", 4);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", text.getType());
		assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains(link()));

		share("plan", 6);
		chooser = shadowOf(screen).getNextStartedActivity();
		Intent file = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, file.getAction());
		assertEquals("*/*", file.getType());
		// The shared stream points to a local copy holding the file's bytes.
		assertEquals("the plan", read((Uri) file.getParcelableExtra(Intent.EXTRA_STREAM)));
	}

	@Test
	public void aPicturesLinkRowsCarryANewLinkEach() throws Exception {
		register("pat@example.com", "secret1");
		String pic = upload(prefs().getString("space", ""), "1", "sun.JPG", CloudFiles.jpeg(3), "0");
		share("sun", 5);
		assertEquals(link(), clipboard());
		assertEquals(pic, data.state().links.get(0).files.get(0));
		share("sun", 2);
		assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra("sms_body").endsWith(link()));
		share("sun", 4);
		Intent text = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).endsWith(link()));
		// Rows 5, 2 and 4 each made a link of their own, so there are 3 links. Each endsWith check
		// above compares against the newest one.
		assertEquals(3, data.state().links.size());
		share("sun", 6);
		Intent file = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", file.getType());
	}

	@Test
	public void mailSendsTheLinkAndItsPasswordToEachReceiver() throws Exception {
		register("max@example.com", "secret1");
		upload(prefs().getString("space", ""), "1", "menu.pdf", "soup".getBytes("UTF-8"), "0");
		share("menu", 3);
		Activity mail = start(shadowOf(screen).getNextStartedActivity());
		AutoCompleteTextView rec = (AutoCompleteTextView) mail.findViewById(R.id.mail_rec);
		// The mail body is read before sending; it is checked below for the password and the file
		// name.
		String body = ((android.widget.EditText) mail.findViewById(R.id.mail_con)).getText().toString();

		mail.findViewById(R.id.mail_send).performClick();
		assertEquals("请输入收件人地址", ShadowToast.getTextOfLatestToast());
		rec.setText("amy@example");
		mail.findViewById(R.id.mail_send).performClick();
		assertEquals("请输入正确邮箱地址", ShadowToast.getTextOfLatestToast());

		// The receivers are separated by a full-width comma, and the mail's To header joins them
		// with ", ".
		rec.setText("amy@example.com，bo@example.com");
		mail.findViewById(R.id.mail_send).performClick();
		Screens.idle();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertTrue(mail.isFinishing());
		// The server writes each sent mail into the outbox folder; one mail carries both
		// receivers.
		File[] out = new File(data.getRoot(), "outbox").listFiles();
		assertEquals(1, out.length);
		String eml = new String(Files.readAllBytes(out[0].toPath()), "UTF-8");
		Store.Link l = data.state().links.get(0);
		assertTrue(eml, eml.contains("To: amy@example.com, bo@example.com") && eml.contains(link())
				&& eml.contains("Password: " + l.pwd));
		assertTrue(body, body.contains(l.pwd) && body.contains("menu.pdf"));
		// the link opens only with its password
		assertEquals("403 null ", fetch(link()));
		assertEquals("200 attachment; filename*=UTF-8''menu.pdf soup", fetch(link() + "?pwd=" + l.pwd));
	}

	@Test
	public void aFileGoneMeanwhileGetsTheServersReasonInsteadOfALinkOrAFile() throws Exception {
		register("kim@example.com", "secret1");
		String doc = upload(prefs().getString("space", ""), "1", "old.pdf", "old".getBytes("UTF-8"), "0");
		screen = search(SearchActivity.class, 0, "old");
		menu(screen, 0).findViewById(R.id.home_shar).performClick();
		// The file is removed on the server after the chooser opens but before a row is picked.
		new JaltaDor().rm(prefs().getString("usr_token", ""), prefs().getString("userId", ""), new String[] { doc });
		pick(5);
		assertTrue(ShadowToast.showedToast("文件不存在"));
		assertTrue(data.state().links.isEmpty());
		// its download fails: said so, and nothing is shared or opened
		menu(screen, 0).findViewById(R.id.home_shar).performClick();
		pick(6);
		// until returns a boolean here, true once the toast has shown.
		assertTrue(AppLauncher.until(() -> ShadowToast.showedToast("连接服务器异常，下载失败")));
		ShadowToast.reset();
		// Tapping the result row itself also downloads the file. It fails the same way, and no
		// viewer is started.
		ListView lv = results(screen);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertTrue(AppLauncher.until(() -> ShadowToast.showedToast("连接服务器异常，下载失败")));
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
