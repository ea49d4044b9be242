/*
 * Server version details kept as text: the version name, the package MD5 and size, and the lowest
 * version that must update.
 */
package com.solvolia.entity;

/**
 * 
 * @Description:服务器上的版本信息
 *
 */
public class VersionBean {

	/**
	 * 版本名称
	 */
	private String version;

	/**
	 * 安装包的MD5
	 */
	private String md5;

	/**
	 * 安装包大小
	 */
	private String size;

	/**
	 * 必须更新的最低版本号
	 */
	private String upcode;

	public String getVersion() {
		return version;
	}

	public String getMd5() {
		return md5;
	}

	public String getSize() {
		return size;
	}

	public String getUpcode() {
		return upcode;
	}

}
