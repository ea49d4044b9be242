/*
 * Extends BaseBean with TimeLineBean entries; data is package-private and starts as an empty
 * ArrayList.
 */
package com.solvolia.entity;

import java.util.ArrayList;
import java.util.List;

/***
 * @Description:时间轴
 * 
 */
public class TimeLineListBean extends BaseBean {
	List<TimeLineBean> data = new ArrayList<TimeLineBean>();

	public List<TimeLineBean> getData() {
		return data;
	}

	public void setData(List<TimeLineBean> data) {
		this.data = data;
	}

}
