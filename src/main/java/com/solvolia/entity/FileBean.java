/*
 * Holds the attributes of one file or folder entry, all as String values except the boolean check
 * flag. Each field has a getter and setter named after its underscore name that read or write it
 * directly. Nothing here parses, validates or defaults the text fields, so each one is null until
 * set.
 */
package com.solvolia.entity;

/**
 * 
 * @Description:常规文件
 *
 */
public class FileBean {

	private String f_pids;
	/**
	 * 所有者id
	 */
	private String f_ownerid;
	
	private String f_iszone;
	private String f_pnames;
	
	
	/**
	 * 文件ID
	 */
	private String f_id;

	/**
	 * 文件类型.图片 视频 文本等
	 */
	private String f_mime;

	/**
	 * 文件所有者名字
	 */
	private String f_owner_name;

	/**
	 * 修改时间
	 */
	private String f_modify;

	/**
	 * 文件名称
	 */
	private String f_name;

	/**
	 * IS_FOLDER 是否为文件夹
	 */
	private String f_type;

	/**
	 * 上传时间
	 */
	private String f_create;

	/**
	 * 压缩地址
	 */
	private String compressaddr;

	private String thumbnailM_name;

	/**
	 * 父级Id
	 */
	private String f_pid;

	/**
	 * 文件大小
	 */
	private String f_size;

	private String f_owner_nickname;
	
	private String f_owner_remark;
	/**
	 * check is the only non-String field and the only one given a starting value, false, so new
	 * entries begin unchecked.
	 */
	private boolean  check=false;

	/**
	 * The boolean accessor uses the is prefix; every other accessor is a plain get or set with no
	 * checks or conversion.
	 */
	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}

	public String getF_owner_remark() {
		return f_owner_remark;
	}

	public void setF_owner_remark(String f_owner_remark) {
		this.f_owner_remark = f_owner_remark;
	}

	public String getF_pids() {
		return f_pids;
	}

	public void setF_pids(String f_pids) {
		this.f_pids = f_pids;
	}

	public String getF_owner_nickname() {
		return f_owner_nickname;
	}

	public void setF_owner_nickname(String f_owner_nickname) {
		this.f_owner_nickname = f_owner_nickname;
	}

	public String getF_pid() {
		return f_pid;
	}

	public void setF_pid(String f_pid) {
		this.f_pid = f_pid;
	}

	public String getF_name() {
		return f_name;
	}

	public void setF_name(String f_name) {
		this.f_name = f_name;
	}

	public String getF_size() {
		return f_size;
	}

	/**
	 * f_size stays text; callers must convert it before any arithmetic, and it may be null.
	 */
	public void setF_size(String f_size) {
		this.f_size = f_size;
	}

	public String getF_id() {
		return f_id;
	}

	public void setF_id(String f_id) {
		this.f_id = f_id;
	}

	/**
	 * f_create and f_modify are stored exactly as received, with no date parsing.
	 */
	public String getF_create() {
		return f_create;
	}

	public void setF_create(String f_create) {
		this.f_create = f_create;
	}

	public String getF_pnames() {
		return f_pnames;
	}

	public void setF_pnames(String f_pnames) {
		this.f_pnames = f_pnames;
	}

	public String getF_mime() {
		return f_mime;
	}

	public void setF_mime(String f_mime) {
		this.f_mime = f_mime;
	}

	public String getThumbnailM_name() {
		return thumbnailM_name;
	}

	public void setThumbnailM_name(String thumbnailM_name) {
		this.thumbnailM_name = thumbnailM_name;
	}

	public String getF_type() {
		return f_type;
	}

	public void setF_type(String f_type) {
		this.f_type = f_type;
	}

	public String getF_owner_name() {
		return f_owner_name;
	}

	public void setF_owner_name(String f_owner_name) {
		this.f_owner_name = f_owner_name;
	}

	public String getF_modify() {
		return f_modify;
	}

	public void setF_modify(String f_modify) {
		this.f_modify = f_modify;
	}

	public String getCompressaddr() {
		return compressaddr;
	}

	public void setCompressaddr(String compressaddr) {
		this.compressaddr = compressaddr;
	}

	public String getF_ownerid() {
		return f_ownerid;
	}

	public void setF_ownerid(String f_ownerid) {
		this.f_ownerid = f_ownerid;
	}

	/**
	 * f_iszone is text too, so any flag test on it compares strings.
	 */
	public String getF_iszone() {
		return f_iszone;
	}

	public void setF_iszone(String f_iszone) {
		this.f_iszone = f_iszone;
	}

}
