/*
 * Deletes a file or a directory tree depth first, emptying each directory before deleting it.
 */
package com.solvolia.util.file;

import java.io.File;

public class FileUtil {

	/**
	 * 删除文件，或递归删除目录及其中所有文件。null或不存在的路径什么也不做。
	 */
	public static void deleteAllFile(String path) {
		if (path == null || path.length() == 0) {
			return;
		}
		deleteFile(new File(path));
	}

	private static void deleteFile(File file) {
		if (!file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			// listFiles gives null when listing fails; the delete below is still tried.
			if (children != null) {
				for (File child : children) {
					deleteFile(child);
				}
			}
		}
		file.delete();
	}
}
