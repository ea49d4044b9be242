/*
 * Extends BaseBean with a list of FamilyFileBean; spaces starts as an empty ArrayList and becomes
 * null only if setSpaces is passed null.
 */
package com.solvolia.entity;

import java.util.ArrayList;
import java.util.List;

public class FamilyFileListBean extends BaseBean {

	private List<FamilyFileBean> spaces = new ArrayList<FamilyFileBean>();

	public List<FamilyFileBean> getSpaces() {
		return spaces;
	}

	public void setSpaces(List<FamilyFileBean> spaces) {
		this.spaces = spaces;
	}

}
