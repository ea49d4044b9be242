package com.solvolia.activity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;

import javax.imageio.ImageIO;

import android.content.SharedPreferences;

import com.solvolia.util.JsonUtil;

import jaltaDor.com.nds.JaltaDor;

/** Test data made through the app's own server client (JaltaDor) as the logged-in user. */
public final class CloudFiles {
	private CloudFiles() {
	}

	/**
	 * Uploads bytes as name into folder pid of a space (verify, put, commit), zone "0" into my
	 * space, "1" into a share; returns the new id.
	 */
	public static String upload(String space, String pid, String name, byte[] data, String zone) throws Exception {
		SharedPreferences user = Screens.prefs();
		String uid = user.getString("userId", "");
		String token = user.getString("usr_token", "");
		String md5 = md5(data);
		JaltaDor sdk = new JaltaDor();
		Map<String, Object> v = JsonUtil.getMap(sdk.uploadCheckNew(token, uid, pid, name,
				String.valueOf(data.length), md5, zone, space));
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
		SharedPreferences user = Screens.prefs();
		return String.valueOf(JsonUtil.getMap(new JaltaDor().mkdir(user.getString("usr_token", ""),
				user.getString("userId", ""), name, pid, space)).get("f_id"));
	}

	/** The MD5 of the bytes, in hex as the client sends it. */
	public static String md5(byte[] data) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	/** A small JPEG picture; seed changes its bytes. */
	public static byte[] jpeg(int seed) throws Exception {
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		img.setRGB(seed % 40, 1, 0xffffff);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}
}
