/*
 * Holds the values of one family space, all as String fields, including the ones named as sizes.
 * Each getter and setter reads or writes its field directly, with no parsing, checks or defaults.
 * Any field is therefore null until set, and callers must convert the size text themselves.
 */
package com.solvolia.entity;

/***
 * @Description:亲情空间
 * 
 */
public class FamilyFileBean {

	private String space_id;
	private String space_size;
	private String unse;
	private String share_space_size;
	/**
	 * The size fields, along with space_inuse and unse, are text, so any sum or percentage needs
	 * parsing by the caller.
	 */
	private String occupation_size;
	private String total_size;
	private String space_inuse;
	
	private String space_comment;
	private String userId;

	public String getSpace_id() {
		return space_id;
	}

	public void setSpace_id(String space_id) {
		this.space_id = space_id;
	}

	public String getSpace_comment() {
		return space_comment;
	}

	public void setSpace_comment(String space_comment) {
		this.space_comment = space_comment;
	}

	public String getSpace_size() {
		return space_size;
	}

	public void setSpace_size(String space_size) {
		this.space_size = space_size;
	}

	public String getUnse() {
		return unse;
	}

	public void setUnse(String unse) {
		this.unse = unse;
	}

	public String getSpace_inuse() {
		return space_inuse;
	}

	public void setSpace_inuse(String space_inuse) {
		this.space_inuse = space_inuse;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getShare_space_size() {
		return share_space_size;
	}

	public void setShare_space_size(String share_space_size) {
		this.share_space_size = share_space_size;
	}

	public String getOccupation_size() {
		return occupation_size;
	}

	public void setOccupation_size(String occupation_size) {
		this.occupation_size = occupation_size;
	}

	public String getTotal_size() {
		return total_size;
	}

	/**
	 * Like every setter here, this stores the value as given, including null.
	 */
	public void setTotal_size(String total_size) {
		this.total_size = total_size;
	}

}
