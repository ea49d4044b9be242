package com.solvolia.entity;

/***
 * @Description:时间轴的一项
 * 
 */
public class TimeLineBean {

	/**
	 * 显示的时间标签
	 */
	private String tag;

	/**
	 * 查询该时间段照片时回传的表达式
	 */
	private String express;

	public String getTag() {
		return tag;
	}

	public String getExpress() {
		return express;
	}

	/**
	 * Built from the values, so two entries of the same timeline compare equal as text.
	 */
	@Override
	public String toString() {
		return "TimeLineBean [tag=" + tag + ", express=" + express + "]";
	}

}
