package com.solvolia.activity;

import android.support.v4.app.Fragment;

import com.solvolia.util.PullToRefreshView;

/**
 * Common superclass of the list fragments. The folder a fragment opens is handed on to its
 * hosting BaseActivity, so the activity's getPid() follows the fragment.
 */
public class MyBaseFragment extends Fragment {

	public void setPid(String pid) {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).setPid(pid);
		}
	}

	/**
	 * Pull-down refresh of the list. Nothing to reload here; subclasses reload their own list.
	 */
	public void onHeaderRefresh(PullToRefreshView view) {
	}
}
