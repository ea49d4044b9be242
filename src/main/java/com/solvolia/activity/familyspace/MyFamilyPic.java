/*
 * Shows a family space's photos as day sections in a pinned-header list, loaded off the UI thread.
 * A worker thread runs loadate, which fetches the day list and then each day's photos through
 * FamilyOpear. It builds imageinfoto (the photos as returned) and imageinfo (the same photos
 * padded to rows of three and tagged with their day). After each day it posts runnable2, which
 * sends what=1 to the handler given to the constructor. addrefresh, called on the UI thread, hands
 * the adapter copies of both lists, and the updateDate handler applies the view changes that
 * loadate and addrefresh request by message.
 */
package com.solvolia.activity.familyspace;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.view.PinnedHeaderListView;
import com.solvolia.adapter.FamilyPicAdapter;
import com.solvolia.entity.FileBean;
import com.solvolia.entity.TimeLineBean;
import com.solvolia.util.NetConnection;
import com.solvolia.util.ShowDialog;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class MyFamilyPic extends Fragment {
	private Context context;
	SharedPreferences preferences;
	private PinnedHeaderListView listView;
	public String current = "1";
	private FamilyActivity familyActivity;
	private String uid, token, space, mailbind;
	/**
	 * Padded, day-tagged photos for the list rows; addrefresh passes a copy to
	 * adapter.setImageinfo.
	 */
	private List<FileBean> imageinfo = new ArrayList<FileBean>();
	/**
	 * The same photo objects without the padding entries; addrefresh passes a copy to
	 * adapter.setImageinfoto.
	 */
	private List<FileBean> imageinfoto = new ArrayList<FileBean>();
	private FamilyPicAdapter adapter;
	private Handler handler;
	private static Drawable drawable = null;
	/**
	 * Day list from the last load, compared entry by entry against the next fetch.
	 */
	private List<TimeLineBean> previousopen = new ArrayList<TimeLineBean>();
	MyFamilyPic fpic;
	MyApp myApp;

	/**
	 * Set to true from outside to abandon a load; loadate resets it to false on each start, and
	 * while it is true runnable2 sends nothing and addrefresh leaves the adapter alone.
	 */
	public boolean stop = false;

	public boolean isStop() {
		return stop;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	private FamilyOpear familyOpear;
	private RelativeLayout relativeLayout;

	public static final int DEFAULT_REFRESH = 1;

	/**
	 * The context builds FamilyOpear and the adapter; the handler receives what=1 from runnable2
	 * after each loaded day.
	 */
	public MyFamilyPic(Context context, Handler handler) {
		super();
		this.context = context;
		this.handler = handler;

	}
	/**
	 * Worker-thread entry point; every refresh starts a new Thread on this same runnable.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			loadate();
		}
	};

	/**
	 * Synchronized, so loads started by overlapping refresh calls run one after another on this
	 * instance instead of interleaving their list edits.
	 */
	private synchronized void loadate() {
		setStop(false);
		try {
			List<FileBean> imageinfos = new ArrayList<FileBean>();
			List<FileBean> imageinfotos = new ArrayList<FileBean>();
			List<TimeLineBean> open = familyOpear.getFamilyPhoto(this.uid,
					this.token, this.space);

			// Skip reloading when the timeline is unchanged
			boolean eq = true;
			// The comparison only happens when both day lists have the same length and a previous
			// load left photos; one differing toString marks the timeline as changed.
			if (open.size() == previousopen.size() && !imageinfo.isEmpty()) {
				for (int g = 0; g < open.size(); g++) {
					if (!open.get(g).toString()
							.equals(previousopen.get(g).toString())) {
						eq = false;
					}
				}
				if (eq) {
					Log.e("一样", "一样");
					getActivity().runOnUiThread(runnable2); // addrefresh hides the loading view as after a load
					return;
				}
			}

			// From here the timeline counts as new: the stored day list is replaced and both photo
			// lists are rebuilt from empty.
			previousopen.clear();
			previousopen.addAll(open);
			imageinfoto.clear();
			imageinfo.clear();
			for (int i = 0; i < open.size(); i++) {
				Log.e("时间轴", open.get(i).getTag());
				// A stop request mid-load empties this fragment's lists and the adapter's, asks
				// updateDate to redraw with what=2 and abandons the remaining days.
				if (isStop()) {
					imageinfoto.clear();
					imageinfo.clear();
					imageinfos.clear();
					adapter.setImageinfoto(new ArrayList<FileBean>());
					adapter.setImageinfo(new ArrayList<FileBean>());
					Message message = new Message();
					message.what = 2;
					updateDate.sendMessage(message);
					break;
				}
				if (!isStop()) {
					String express = open.get(i).getExpress();
					String tag = open.get(i).getTag();
					imageinfos = familyOpear.getFamilyPhotos(this.uid,
							this.token, this.space, express);

					// Added before padding, so imageinfoto holds only real photos; the objects are
					// shared, so the day tag set below appears in both lists.
					imageinfoto.addAll(imageinfos);
					// Pad with empty entries so each section fills rows of three
					if (imageinfos.size() % 3 == 1) {
						// For example 7 photos leave 7 % 3 = 1, so two blanks make 9; 8 leave 2,
						// so one blank makes 9; 6 need none.
						imageinfos.add(new FileBean());
						imageinfos.add(new FileBean());
					} else if (imageinfos.size() % 3 == 2) {
						imageinfos.add(new FileBean());
					}
					for (int k = 0; k < imageinfos.size(); k++) {
						imageinfos.get(k).setF_create(tag);
					}
					imageinfo.addAll(imageinfos);
					// Posted after every day, not only at the end, so the list can grow section by
					// section while later days still load.
					getActivity().runOnUiThread(runnable2);

				}

			}
			if (open.isEmpty()) {
				getActivity().runOnUiThread(runnable2); // no day loads, so addrefresh empties the list here
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure from FamilyOpear ends the load; what=3 shows the empty background and
			// hides the loading view, sent only while the fragment is still attached.
			if (isAdded()) {
				updateDate.sendEmptyMessage(3);
			}
		}

	}

	public void setSpace(String space) {
		this.space = space;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setToken(String token) {
		this.token = token;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		familyActivity = (FamilyActivity) activity;
		myApp = (MyApp) activity.getApplicationContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// User id and token come from the stored login; space is set only through setSpace or
		// refresh(spaceid).
		preferences = getActivity().getSharedPreferences("ndsuserInfo", 0);
		this.uid = preferences.getString("userId", "");
		this.token = preferences.getString("usr_token", "");

		// FamilyOpear must exist before onCreateView, which starts the loader and the mail-bind
		// check that both use it.
		familyOpear = new FamilyOpear(this.context);
		fpic = this;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_faimlypic, container,
				false);

		relativeLayout = (RelativeLayout) view.findViewById(R.id.loading);
		listView = (PinnedHeaderListView) view
				.findViewById(R.id.section_list_view);
		listView.setPinnedHeaderView(familyActivity.getLayoutInflater()
				.inflate(R.layout.list_section, listView, false));
		// The adapter starts on its own empty list: loadate fills imageinfo on a worker thread, and
		// addrefresh hands the adapter copies of it on the UI thread.
		adapter = new FamilyPicAdapter(familyActivity.getLayoutInflater(),
				context, new ArrayList<FileBean>(), myApp.getImageLoader(), myApp, fpic);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(adapter);

		// The mail-bind check goes through updateDate's queue, so it runs after onCreateView
		// returns.
		Message mgs = new Message();
		mgs.what = DEFAULT_REFRESH;
		updateDate.sendMessage(mgs);
		boolean netflagt = NetConnection.isNetworkAvailable((getActivity()));
		// Without a network no load starts and the loading view is not shown here; a toast reports
		// it.
		if (netflagt) {
			relativeLayout.setVisibility(View.VISIBLE);
			new Thread(runnable).start();
		} else {
			ShowDialog.showMessageInToast(context, "网络异常", true);
		}

		return view;
	}

	/**
	 * Switches space: both lists and the adapter are emptied first so the old photos vanish at
	 * once. previousopen is kept, but the emptied imageinfo forces a full reload anyway.
	 */
	public void refresh(final String spaceid) {

		imageinfo.clear();
		imageinfoto.clear();
		adapter.setImageinfoto(new ArrayList<FileBean>());
		adapter.setImageinfo(new ArrayList<FileBean>());
		adapter.notifyDataSetChanged();
		relativeLayout.setVisibility(View.VISIBLE);
		listView.setBackgroundDrawable(null);
		this.space = spaceid;
		current = "1";
		new Thread(runnable).start();
	}

	/**
	 * Reloads the current space; if the day list is unchanged and photos are held, loadate skips
	 * the fetch and only posts runnable2.
	 */
	public void refresh() {
		relativeLayout.setVisibility(View.VISIBLE);
		new Thread(runnable).start();

	}

	public void addrefresh() {
		isnull();
		List<FileBean> imageinfos = new ArrayList<FileBean>();
		List<FileBean> imageinfotos = new ArrayList<FileBean>();
		// The adapter gets fresh copies, so later clears and appends by loadate on the worker
		// thread do not change lists it is drawing from; imageinfos copies imageinfoto and
		// imageinfotos copies imageinfo, matching the setters below.
		imageinfos.addAll(imageinfoto);
		imageinfotos.addAll(imageinfo);
		// A non-empty result hides the loading view and clears the background. An empty one shows
		// the k_kj background, unless isnull set k_gx1 for a locked space.
		if (imageinfo.size() > 0) {
			Message mgs = new Message();
			mgs.what = 4;
			updateDate.sendMessage(mgs);

		} else {
			Message mgs = new Message();
			mgs.what = 3;
			updateDate.sendMessage(mgs);
		}
		// A stop request leaves the adapter as loadate's stop branch set it.
		if (!isStop()) {
			adapter.setImageinfoto(imageinfos);
			adapter.setImageinfo(imageinfotos);
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Runs on the UI thread and forwards each finished day to the outside handler as what=1 unless
	 * a stop was requested.
	 */
	Runnable runnable2 = new Runnable() {
		@Override
		public void run() {

			if(!isStop()){
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		}
	};

	/**
	 * Message codes: 2 redraws the list, 3 marks an empty or failed result, 4 a result with
	 * photos, and DEFAULT_REFRESH runs the mail-bind check.
	 */
	Handler updateDate = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 2:
				adapter.notifyDataSetChanged();
				break;
			case 3:
				if (listView.getBackground() == null) // k_gx1 from isnull stays
					listView.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.k_kj));
				relativeLayout.setVisibility(View.INVISIBLE);
				break;

			case 4:
				listView.setBackgroundDrawable(null);
				relativeLayout.setVisibility(View.INVISIBLE);
				break;
			case MyFamilyPic.DEFAULT_REFRESH:
				// Bound when the saved name contains @ or the server says so; the result is saved
				// per user as mailbind plus uid, "1" or "0", which isnull reads, and decides
				// whether the activity's file, space-change and more controls accept clicks.
				boolean ismail = familyOpear.isMailbind(uid, token);
				if (preferences.getString("name", "").indexOf("@") >= 0
						|| ismail) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("mailbind" + uid, "1");
					editor.commit();
					FamilyActivity.file.setClickable(true);
					FamilyActivity.spacechange.setClickable(true);
					FamilyActivity.more.setClickable(true);
				} else {
					FamilyActivity.file.setClickable(false);
					FamilyActivity.spacechange.setClickable(false);
					FamilyActivity.more.setClickable(false);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("mailbind" + uid, "0");
					editor.commit();
					// This background survives case 3, which only sets k_kj when none is set.
					listView.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.k_gx1));
				}

			}
		}

	};

	/**
	 * An unset mailbind value counts as bound, since only the string "0" selects k_gx1; a name
	 * containing @ clears the background regardless.
	 */
	public void isnull() {
		mailbind = preferences.getString("mailbind" + uid, "");
		if (preferences.getString("name", "").indexOf("@") >= 0
				|| !"0".equals(mailbind)) {
			listView.setBackgroundDrawable(null);
		} else {
			listView.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.k_gx1));
		}

	}

	/**
	 * Lets outside code request a list redraw through updateDate's queue rather than touching the
	 * adapter directly.
	 */
	public void refreshnotify() {
		Message mgs = new Message();
		mgs.what = 2;
		updateDate.sendMessage(mgs);
	}

}
