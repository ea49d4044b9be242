package com.solvolia.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jaltaDor.com.nds.CustomerHttpClient;

public class StringUtil {

	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
	// 中国大陆手机号：1开头，第二位3-9，共11位
	private static final Pattern MOBILE = Pattern.compile("^1[3-9][0-9]{9}$");
	private static final Pattern NUM = Pattern.compile("^[0-9]+$");
	private static final String RAN_CHARS = "abcdefghijkmnpqrstuvwxyz23456789";
	private static final int RAN_LENGTH = 6;
	private static final SecureRandom random = new SecureRandom();

	/**
	 * 文件大小转为可读文本：B、KB、MB、GB
	 */
	public static String FormetFileSize(long fileS) {
		DecimalFormat df = new DecimalFormat("0.00");
		if (fileS < 1024) {
			return fileS + "B";
		} else if (fileS < 1024L * 1024) {
			return df.format((double) fileS / 1024) + "KB";
		} else if (fileS < 1024L * 1024 * 1024) {
			return df.format((double) fileS / (1024 * 1024)) + "MB";
		} else {
			return df.format((double) fileS / (1024L * 1024 * 1024)) + "GB";
		}
	}

	/**
	 * A file size as the int the app carries: one above Integer.MAX_VALUE (about 2 GB) is capped
	 * there, and one that is not a number throws NumberFormatException.
	 */
	public static int cappedSize(String size) {
		return (int) Math.min(Long.parseLong(size), Integer.MAX_VALUE);
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	public static boolean isMobileNO(String mobiles) {
		return mobiles != null && MOBILE.matcher(mobiles).matches();
	}

	public static boolean isNum(String str) {
		return str != null && NUM.matcher(str).matches();
	}

	/**
	 * Literal split (the separator is no regex, so "$" works). Empty fields, trailing ones
	 * included, are kept: split("4:0,a,1,b,2,", ",") gives six fields.
	 */
	public static String[] split(String str, String separator) {
		if (str == null) {
			return new String[0];
		}
		if (separator == null || separator.length() == 0) {
			return new String[] { str };
		}
		List<String> parts = new ArrayList<String>();
		int start = 0;
		int index;
		while ((index = str.indexOf(separator, start)) >= 0) {
			parts.add(str.substring(start, index));
			start = index + separator.length();
		}
		parts.add(str.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * 随机生成外链访问密码
	 */
	public static String getRanString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < RAN_LENGTH; i++) {
			sb.append(RAN_CHARS.charAt(random.nextInt(RAN_CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * 邮件正文：分享人、文件名及访问密码
	 */
	public static String getMailInfo(String username, String fileNames, String l_pwd) {
		StringBuilder sb = new StringBuilder();
		sb.append(username == null ? "" : username);
		sb.append(Constant.MAIL_INFO);
		sb.append(fileNames == null ? "" : fileNames);
		sb.append("\n访问密码：");
		sb.append(l_pwd);
		return sb.toString();
	}

	/**
	 * Display text of one /msgs entry. Sort "1" is an invitation from msg_sender_name to the
	 * shared folder file_name, whose is_accept is "0" (waiting), "1" (accepted) or "-1"
	 * (declined); any other message shows its msg_content.
	 */
	public static String setMessageInfo(Map<String, Object> map) {
		if (!"1".equals(String.valueOf(map.get("msg_sort")))) {
			return String.valueOf(map.get("msg_content"));
		}
		String accept = String.valueOf(map.get("is_accept"));
		String info = "用户" + map.get("msg_sender_name") + "邀请您加入共享“" + map.get("file_name") + "”";
		if ("1".equals(accept)) {
			info += "（已接受）";
		} else if ("-1".equals(accept)) {
			info += "（已拒绝）";
		}
		return info;
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String getString(InputStream in) throws IOException {
		try {
			return CustomerHttpClient.getData(in);
		} finally {
			in.close();
		}
	}
}
