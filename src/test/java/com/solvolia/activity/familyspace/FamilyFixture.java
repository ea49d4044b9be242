package com.solvolia.activity.familyspace;

import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.imageio.ImageIO;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.ViewPagerActivity;

import ndsserver.NdsServer;
import ndsserver.Store;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The data the family and category tests run on. Ann registers through the app; then what only
 * others could do is placed through the server's state file (server stopped): Bob joins Ann's
 * family space and puts pictures (two days) and a folder there, Bob's own family space "300" has
 * Ann as a member, Ann's own space holds a file of each category, and Carl has a phone login and
 * no mailbox.
 */
public class FamilyFixture {
	public NdsServer server;
	public Activity main;
	public Store.User ann;
	private final File dir;
	private Store.State st;

	public FamilyFixture(File dir) throws Exception {
		this.dir = dir;
		// the phone has its storage card in
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		server = AppLauncher.startServer(dir);
		main = AppLauncher.register("ann@example.com", "secret1");
		AppLauncher.run(1000);
		server.stop();
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		try (Reader r = Files.newBufferedReader(new File(dir, "state.json").toPath())) {
			st = gson.fromJson(r, Store.State.class);
		}
		ann = st.users.get(0);
		Store.User bob = new Store.User();
		bob.id = "801";
		bob.name = "bob@example.com";
		bob.password = "secret1";
		st.users.add(bob);
		for (Store.Space s : st.spaces) {
			if (s.id.equals(ann.family)) s.members.add("801");
		}
		Store.User carl = new Store.User();
		carl.id = "802";
		carl.name = "13900000000";
		carl.password = "secret1";
		carl.mail = "";
		st.users.add(carl);
		Store.Space other = new Store.Space();
		other.id = "300";
		other.type = "family";
		other.name = "Bob家";
		other.owner = "801";
		other.members.addAll(Arrays.asList("801", ann.id));
		st.spaces.add(other);
		// family space of Ann: Bob's pictures on two days, a folder with a document
		file("901", ann.family, "1", "sea.jpg", "801", "2026-11-01 10:00:00", picture());
		file("902", ann.family, "1", "hill.png", "801", "2026-11-02 09:00:00", picture());
		file("903", ann.family, "1", "lake.jpg", ann.id, "2026-11-02 11:00:00", picture());
		file("904", ann.family, "1", "Trip", "801", "2026-11-03 08:00:00", null);
		file("905", ann.family, "904", "plan.txt", "801", "2026-11-03 08:10:00", "day 1: sea".getBytes());
		file("907", ann.family, "1", "Kids", ann.id, "2026-11-03 09:00:00", null);
		file("906", "300", "1", "bob.jpg", "801", "2026-10-01 10:00:00", picture());
		// Ann's own space: a file of each category, two picture folders
		file("910", ann.space, "1", "Media", ann.id, "2026-11-04 08:00:00", null);
		file("911", ann.space, "910", "clip.mp4", ann.id, "2026-11-04 08:01:00", "mp4".getBytes());
		file("912", ann.space, "910", "song.mp3", ann.id, "2026-11-04 08:02:00", "mp3".getBytes());
		file("913", ann.space, "1", "report.pdf", ann.id, "2026-11-04 08:03:00", "%PDF".getBytes());
		file("914", ann.space, "1", "Photos", ann.id, "2026-11-04 08:04:00", null);
		file("915", ann.space, "914", "p1.jpg", ann.id, "2026-11-04 08:05:00", picture());
		file("916", ann.space, "914", "p2.png", ann.id, "2026-11-04 08:06:00", picture());
		file("917", ann.space, "1", "Empty", ann.id, "2026-11-04 08:07:00", null);
		try (Writer w = Files.newBufferedWriter(new File(dir, "state.json").toPath())) {
			gson.toJson(st, w);
		}
		server = NdsServer.start(AppLauncher.PORT, dir);
		// Ann opens the app again, still logged in
		main = AppLauncher.start(new Intent(RuntimeEnvironment.getApplication(), ViewPagerActivity.class));
		AppLauncher.run(1000);
		while (shadowOf(main).getNextStartedActivity() != null) {
			// the screens the start-up opened are left behind
		}
	}

	private void file(String id, String space, String pid, String name, String owner, String time, byte[] data)
			throws Exception {
		Store.Node n = new Store.Node();
		n.id = id;
		n.space = space;
		n.pid = pid;
		n.name = name;
		n.owner = owner;
		n.created = time;
		n.dir = data == null;
		if (data != null) {
			n.size = data.length;
			n.md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
			File blob = new File(dir, "blobs/" + n.md5);
			blob.getParentFile().mkdirs();
			Files.write(blob.toPath(), data);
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

	public void stop() {
		server.stop();
	}
	/** The token the server gave a user of the state file. */
	public String token(String uid) throws Exception {
		try (Reader r = Files.newBufferedReader(new File(dir, "state.json").toPath())) {
			for (Store.User u : new Gson().fromJson(r, Store.State.class).users) {
				if (u.id.equals(uid)) return u.token;
			}
		}
		return null;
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
