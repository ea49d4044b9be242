/*
 * Top bar of the home screen, which inflates four tappable views and turns taps into calls on the
 * host activity. The three text entries report the fixed indices 0, 1 and 2 through the onclick
 * callback. The more icon opens an EditorMenu popup below itself when the network is available,
 * and shows a toast otherwise. The callback is captured in onAttach, so it is set before any view
 * exists to be tapped.
 */
package com.solvolia.activity.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvolia.activity.R;
import com.solvolia.activity.home.HomeTopActivity;
import com.solvolia.util.EditorMenu;
import com.solvolia.util.NetConnection;
import com.solvolia.util.ShowDialog;

public class HomeTopFragment extends Fragment implements View.OnClickListener {
	private TextView myFile;
	private TextView myCreateShare;
	private TextView myReceiveShare;
	private ImageView more;
	private onclick onclickview;
	/**
	 * The host activity implements this, and the int is the index of the tapped entry.
	 */
	public interface onclick {
		public void onclickview(int entroy);
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a HomeTopActivity that also implements onclick, or a cast throws
		// ClassCastException during attach.
		onclickview= (onclick) (HomeTopActivity)activity;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_home_top, container,
				false);
		myFile=(TextView) view.findViewById(R.id.my_file);
		myCreateShare=(TextView) view.findViewById(R.id.my_create);
		myReceiveShare=(TextView) view.findViewById(R.id.my_receive);
		more=(ImageView) view.findViewById(R.id.select_more);
		myFile.setOnClickListener(this);
		myCreateShare.setOnClickListener(this);
		myReceiveShare.setOnClickListener(this);
		more.setOnClickListener(this);
		return view;
	}

	/**
	 * Views are compared by identity with those stored in onCreateView, so a click from any other
	 * view does nothing.
	 */
	@Override
	public void onClick(View v) {
		if(v==myFile){
			onclickview.onclickview(0);
		}else if(v==myCreateShare){
			onclickview.onclickview(1);
		}else if(v==myReceiveShare){
			onclickview.onclickview(2);
		}else if(v==more){
			boolean netflagt= NetConnection.isNetworkAvailable(getActivity());
			if(netflagt){
				EditorMenu moreview=new EditorMenu(getActivity(), getActivity(),0);
				View 	view=moreview.getmoreOprate();
				PopupWindow	popupWindow= moreview.getmPopupWindows(view,0);
				popupWindow.showAsDropDown(more, 0, 0);
			}else{
				ShowDialog.showMessageInToast(getActivity(), "网络异常", true);
			}

		}
	}


}
