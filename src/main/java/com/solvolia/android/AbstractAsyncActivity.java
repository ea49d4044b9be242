package com.solvolia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

/**
 * Superclass of the app's screens that run background tasks. The loading dialog, setPid and
 * setUserid come from AbstractAsynacActiviytthree and BaseActivity (a support-v4
 * FragmentActivity). On top it holds the signed-in user's id, token and space, read from the
 * "ndsuserInfo" preferences in onCreate, and it is the click listener of its own views.
 */
public class AbstractAsyncActivity extends AbstractAsynacActiviytthree implements View.OnClickListener {
	protected String userid;
	protected String token;
	protected String space;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences preferences = getSharedPreferences("ndsuserInfo",
				Context.MODE_PRIVATE);
		userid = preferences.getString("userId", "");
		token = preferences.getString("usr_token", "");
		space = preferences.getString("space", "");
	}

	/**
	 * Does nothing; subclasses that register themselves as listener handle their views.
	 */
	@Override
	public void onClick(View v) {
	}

}
