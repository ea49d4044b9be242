package com.solvolia.entity;

import java.util.ArrayList;
import java.util.List;

/***
 * @Description:时间轴下的照片
 * 
 */
public class PhotoListBean extends BaseBean {

	/**
	 * The "data" array of the reply; starts empty rather than null.
	 */
	private List<FileBean> data = new ArrayList<FileBean>();

	public List<FileBean> getData() {
		return data;
	}

}
