/*
 * Static fields hold a single file record shared by all callers; fthumb starts empty, the other
 * fields start null or zero.
 */
package com.solvolia.entity;

public class DonwFile {
	
	/**
	 * 文件名称
	 */
	public static String name;
	/**
	 * FileId
	 */
	public static String fileId;
	/**
	 * 文件大小
	 */
	public static int size;
	/**
	 * FileType
	 */
	public static String mimes;
	/**
	 * 缩略图
	 */
	public static String fthumb = "";
	/**
	 * 父级目录Id
	 */
	public static String fpid;
	
	/**
	 * 所有者Name
	 */
	public static String ownerName;

}
