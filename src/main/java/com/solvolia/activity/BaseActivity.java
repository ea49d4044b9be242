package com.solvolia.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Common superclass of the app's screens. It remembers the signed-in user id and the id of the
 * folder currently opened, so that menus (Share_Menu) and searches can read them back.
 */
public class BaseActivity extends FragmentActivity {

	/**
	 * Id of the folder currently shown ("1" is the root).
	 */
	private String pid = "1";
	private String userid;

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}
}
