package com.solvolia.activity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.google.gson.Gson;
import com.solvolia.util.JsonUtil;

import jaltaDor.com.nds.JaltaDor;
import ndsserver.Store;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Test data made through the app's own server client (JaltaDor) as the logged-in user, and the
 * server replacement's stored state read back from its data folder.
 */
public final class CloudFiles {
	private CloudFiles() {
	}

	public static SharedPreferences user() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE);
	}

	/** A phone's storage as the host gives it: mounted, with room; and no screen left unread. */
	public static void storage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		while (org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	/** Runs the app until done holds (at most 30 s): tasks wait in line for a busy host. */
	public static void until(Callable<Boolean> done) throws Exception {
		for (int t = 0; t < 300 && !done.call(); t++) {
			AppLauncher.run(100);
		}
	}

	/** Runs the app until the latest dialog (the progress of a task) is gone. */
	public static void settle() throws Exception {
		AppLauncher.run(300);
		until(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Uploads bytes as name into folder pid of a space (verify, put, commit); returns the new id. */
	public static String upload(String space, String pid, String name, byte[] data) throws Exception {
		String uid = user().getString("userId", "");
		String token = user().getString("usr_token", "");
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		JaltaDor sdk = new JaltaDor();
		Map<String, Object> v = JsonUtil.getMap(sdk.uploadCheckNew(token, uid, pid, name,
				String.valueOf(data.length), md5, "0", space));
		if (v.get("f_id") != null) {
			return String.valueOf(v.get("f_id"));
		}
		String sName = String.valueOf(v.get("s_name"));
		JaltaDor.uploadNew(uid, token, new ByteArrayInputStream(data), 0, data.length, sName);
		return String.valueOf(JsonUtil.getMap(sdk.uploadCommit(uid, token, pid, name, sName, md5, "", "", "", space))
				.get("fid"));
	}

	/** Makes a folder through the client; returns its id. */
	public static String mkdir(String space, String pid, String name) {
		String uid = user().getString("userId", "");
		String token = user().getString("usr_token", "");
		return String.valueOf(JsonUtil.getMap(new JaltaDor().mkdir(token, uid, name, pid, space)).get("f_id"));
	}

	/** A small JPEG picture; seed changes its bytes. */
	public static byte[] jpeg(int seed) throws Exception {
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		img.setRGB(seed % 40, 1, 0xffffff);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/** The server replacement's stored state. */
	public static Store.State state(File dataDir) throws Exception {
		return new Gson().fromJson(new String(Files.readAllBytes(new File(dataDir, "state.json").toPath()), "UTF-8"),
				Store.State.class);
	}

	public static Store.Node node(File dataDir, String id) throws Exception {
		for (Store.Node n : state(dataDir).files) {
			if (n.id.equals(id)) {
				return n;
			}
		}
		return null;
	}
}
