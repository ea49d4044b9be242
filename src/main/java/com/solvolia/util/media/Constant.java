/*
 * Process-wide static state for image scanning: a scan flag and the list of found image folders.
 * Each ImageFolderInfo holds a folder's name, its path, its file paths, its media ids and its
 * checked entries.
 */
package com.solvolia.util.media;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 全局变量
 *
 */
public class Constant {

	private static LinkedList<String> extens = null;
	public static boolean isScaned = false;
	public static ArrayList<ImageFolderInfo> imageFolders = new ArrayList<ImageFolderInfo>();
	// 图片目录信息
	public static class ImageFolderInfo {

		public String name;
		public String path;
		public int pisNum = 0;
		public int ischeck = 0;
		public ArrayList<String> filePathes = new ArrayList<String>();
		public ArrayList<Integer> meidIds = new ArrayList<Integer>();
		public ArrayList<Integer> checked = new ArrayList<Integer>();

	}
}
