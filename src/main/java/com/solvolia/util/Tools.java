/*
 * Holds an extension-to-MIME table and reads this app's own version code and name from
 * PackageManager, falling back to 0 and "" when the package info can't be read.
 */
package com.solvolia.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Each MIME_MapTable row is an {extension, type} pair, the extension lowercase with its dot;
 * several extensions share one type, e.g. ".jpg" and ".jpeg" both give "image/jpeg", and ".bin",
 * ".class" and ".exe" give "application/octet-stream".
 */
public class Tools {

	/**
	 * 文件扩展名（小写，带点）与MIME类型的对应表
	 */
	public static final String[][] MIME_MapTable = {
			{ ".3gp", "video/3gpp" },
			{ ".aac", "audio/aac" },
			{ ".amr", "audio/amr" },
			{ ".apk", "application/vnd.android.package-archive" },
			{ ".asf", "video/x-ms-asf" },
			{ ".avi", "video/x-msvideo" },
			{ ".bin", "application/octet-stream" },
			{ ".bmp", "image/bmp" },
			{ ".c", "text/plain" },
			{ ".class", "application/octet-stream" },
			{ ".conf", "text/plain" },
			{ ".cpp", "text/plain" },
			{ ".csv", "text/csv" },
			{ ".doc", "application/msword" },
			{ ".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
			{ ".exe", "application/octet-stream" },
			{ ".flac", "audio/flac" },
			{ ".flv", "video/x-flv" },
			{ ".gif", "image/gif" },
			{ ".gtar", "application/x-gtar" },
			{ ".gz", "application/x-gzip" },
			{ ".h", "text/plain" },
			{ ".htm", "text/html" },
			{ ".html", "text/html" },
			{ ".jar", "application/java-archive" },
			{ ".java", "text/plain" },
			{ ".jpeg", "image/jpeg" },
			{ ".jpg", "image/jpeg" },
			{ ".js", "application/x-javascript" },
			{ ".log", "text/plain" },
			{ ".m3u", "audio/x-mpegurl" },
			{ ".m4a", "audio/mp4a-latm" },
			{ ".m4b", "audio/mp4a-latm" },
			{ ".m4p", "audio/mp4a-latm" },
			{ ".m4u", "video/vnd.mpegurl" },
			{ ".m4v", "video/x-m4v" },
			{ ".mid", "audio/midi" },
			{ ".midi", "audio/midi" },
			{ ".mkv", "video/x-matroska" },
			{ ".mov", "video/quicktime" },
			{ ".mp2", "audio/x-mpeg" },
			{ ".mp3", "audio/x-mpeg" },
			{ ".mp4", "video/mp4" },
			{ ".mpc", "application/vnd.mpohun.certificate" },
			{ ".mpe", "video/mpeg" },
			{ ".mpeg", "video/mpeg" },
			{ ".mpg", "video/mpeg" },
			{ ".mpg4", "video/mp4" },
			{ ".mpga", "audio/mpeg" },
			{ ".msg", "application/vnd.ms-outlook" },
			{ ".ogg", "audio/ogg" },
			{ ".pdf", "application/pdf" },
			{ ".png", "image/png" },
			{ ".pps", "application/vnd.ms-powerpoint" },
			{ ".ppt", "application/vnd.ms-powerpoint" },
			{ ".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" },
			{ ".prop", "text/plain" },
			{ ".rar", "application/x-rar-compressed" },
			{ ".rc", "text/plain" },
			{ ".rmvb", "audio/x-pn-realaudio" },
			{ ".rtf", "application/rtf" },
			{ ".sh", "text/plain" },
			{ ".tar", "application/x-tar" },
			{ ".tgz", "application/x-compressed" },
			{ ".txt", "text/plain" },
			{ ".wav", "audio/x-wav" },
			{ ".webm", "video/webm" },
			{ ".webp", "image/webp" },
			{ ".wma", "audio/x-ms-wma" },
			{ ".wmv", "audio/x-ms-wmv" },
			{ ".wps", "application/vnd.ms-works" },
			{ ".xls", "application/vnd.ms-excel" },
			{ ".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
			{ ".xml", "text/plain" },
			{ ".z", "application/x-compress" },
			{ ".zip", "application/zip" } };

	/**
	 * 本应用的versionCode，取不到时为0
	 */
	public static int getAppVersionCode(Context context) {
		// Goes through getPackageInfo, which has already printed any failure, so nothing is thrown
		// here.
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	/**
	 * 本应用的versionName，取不到时为""
	 */
	public static String getAppVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		// versionName may be null when the manifest sets none, so both cases give the empty
		// string.
		if (info == null || info.versionName == null) {
			return "";
		}
		return info.versionName;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			// Flags 0 asks for no extra package data; only versionCode and versionName are read
			// from the result.
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// NameNotFoundException is checked and must be caught; it is printed and null
			// returned, which both callers turn into their defaults.
			e.printStackTrace();
			return null;
		}
	}
}
