package com.solvolia.activity.familyspace;

import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.CloudFiles;
import com.solvolia.activity.R;
import com.solvolia.activity.Screens;
import com.solvolia.activity.ServerState;
import com.solvolia.activity.ViewPagerActivity;

import ndsserver.Store;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The server with the data the family and category tests run on, as a rule. Ann registers
 * through the app; then what only others could do is placed through the server's state file: Bob
 * joins Ann's family space and puts pictures (two days) and a folder there, Bob's own family space
 * "300" has Ann as a member, Ann's own space holds a file of each category, and Carl has a phone
 * login and no mailbox.
 */
public class FamilyFixture extends ServerState {
	public Activity main;
	public Store.User ann;

	@Override
	protected void before() throws Throwable {
		super.before();
		AppLauncher.storage();
		main = AppLauncher.register("ann@example.com", "secret1");
		AppLauncher.run(1000);
		edit(st -> {
			ann = st.users.get(0);
			st.users.add(ServerState.user("801", "bob@example.com", null));
			for (Store.Space s : st.spaces) {
				if (s.id.equals(ann.family)) s.members.add("801");
			}
			Store.User carl = ServerState.user("802", "13900000000", null);
			carl.mail = "";
			st.users.add(carl);
			Store.Space other = ServerState.space("300", "family", "Bob家", "801");
			other.members.addAll(Arrays.asList("801", ann.id));
			st.spaces.add(other);
			// family space of Ann: Bob's pictures on two days, a folder with a document
			file(st, "901", ann.family, "1", "sea.jpg", "801", "2026-11-01 10:00:00", picture());
			file(st, "902", ann.family, "1", "hill.png", "801", "2026-11-02 09:00:00", picture());
			file(st, "903", ann.family, "1", "lake.jpg", ann.id, "2026-11-02 11:00:00", picture());
			file(st, "904", ann.family, "1", "Trip", "801", "2026-11-03 08:00:00", null);
			file(st, "905", ann.family, "904", "plan.txt", "801", "2026-11-03 08:10:00", "day 1: sea".getBytes());
			file(st, "907", ann.family, "1", "Kids", ann.id, "2026-11-03 09:00:00", null);
			file(st, "906", "300", "1", "bob.jpg", "801", "2026-10-01 10:00:00", picture());
			// Ann's own space: a file of each category, two picture folders
			file(st, "910", ann.space, "1", "Media", ann.id, "2026-11-04 08:00:00", null);
			file(st, "911", ann.space, "910", "clip.mp4", ann.id, "2026-11-04 08:01:00", "mp4".getBytes());
			file(st, "912", ann.space, "910", "song.mp3", ann.id, "2026-11-04 08:02:00", "mp3".getBytes());
			file(st, "913", ann.space, "1", "report.pdf", ann.id, "2026-11-04 08:03:00", "%PDF".getBytes());
			file(st, "914", ann.space, "1", "Photos", ann.id, "2026-11-04 08:04:00", null);
			file(st, "915", ann.space, "914", "p1.jpg", ann.id, "2026-11-04 08:05:00", picture());
			file(st, "916", ann.space, "914", "p2.png", ann.id, "2026-11-04 08:06:00", picture());
			file(st, "917", ann.space, "1", "Empty", ann.id, "2026-11-04 08:07:00", null);
		});
		// Ann opens the app again, still logged in
		main = AppLauncher.start(new Intent(RuntimeEnvironment.getApplication(), ViewPagerActivity.class));
		AppLauncher.run(1000);
		Screens.forgetStartedScreens(); // the screens the start-up opened are left behind
	}

	private void file(Store.State st, String id, String space, String pid, String name, String owner, String time,
			byte[] bytes) throws Exception {
		Store.Node n = new Store.Node();
		n.id = id;
		n.space = space;
		n.pid = pid;
		n.name = name;
		n.owner = owner;
		n.created = time;
		n.dir = bytes == null;
		if (bytes != null) {
			n.size = bytes.length;
			n.md5 = CloudFiles.md5(bytes);
			File blob = new File(getRoot(), "blobs/" + n.md5);
			blob.getParentFile().mkdirs();
			Files.write(blob.toPath(), bytes);
		}
		st.files.add(n);
	}

	static byte[] picture() throws Exception {
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		img.setRGB(3, 4, 0xff0000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** The token the server gave a user of the state file. */
	public String token(String uid) throws Exception {
		for (Store.User u : state().users) {
			if (u.id.equals(uid)) return u.token;
		}
		return null;
	}

	/** Clicks a view of the latest popup window. */
	public static void pop(int id) throws Exception {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		p.getContentView().findViewById(id).performClick();
		AppLauncher.run(1000);
	}

	/** Types into the latest dialog's input (when given) and confirms it. */
	public static void confirm(String text) throws Exception {
		Dialog d = ShadowDialog.getLatestDialog();
		if (text != null) ((EditText) d.findViewById(R.id.edit_dialog_input)).setText(text);
		d.findViewById(R.id.edit_dialog_username_ok).performClick();
		AppLauncher.run(1500);
	}

	/** The position of the list row showing a text, running the app until the list shows it. */
	public static int shown(ListView lv, String text) throws Exception {
		AppLauncher.until(() -> row(lv, text) >= 0);
		return row(lv, text);
	}

	/** Taps the list row showing a text, once the list shows it. */
	public static void tap(ListView lv, String text) throws Exception {
		int pos = shown(lv, text);
		lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, 0);
	}

	/** The position of the list row showing a text, or -1. */
	public static int row(ListView lv, String text) {
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (has(lv.getChildAt(i), text)) return lv.getFirstVisiblePosition() + i;
		}
		return -1;
	}

	public static boolean has(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (has(((ViewGroup) v).getChildAt(i), text)) return true;
			}
		}
		return false;
	}
}
