/*
 * Hosts a family space as two switchable fragments, a picture view and a file view, with tab
 * buttons, a plus menu, a space switcher and a back arrow. User id, token and space id come from
 * the "ndsuserInfo" preferences and are handed to the picture fragment. The family list is fetched
 * on short-lived worker threads. The fragments and several views are static so that the static
 * refresh and refreshId can reach them from outside. This means onCreate must have run before
 * either is called.
 */
package com.solvolia.activity.familyspace;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.view.NewFordFragment;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.entity.FamilyFileBean;
import com.solvolia.util.EditorMenu;
import com.solvolia.util.IntentUtil;
import com.solvolia.util.NetConnection;
import com.solvolia.util.ShowDialog;

import java.util.ArrayList;
import java.util.List;

public class FamilyActivity extends AbstractAsyncActivity implements
		View.OnClickListener,
		com.solvolia.activity.view.NewFordFragment.newFordFragments {

	private MyApp myApp;

	/**
	 * Static and rebuilt in every onCreate, so it points at the picture fragment of the newest
	 * activity instance.
	 */
	private static MyFamilyPic myfamilypic;

	/**
	 * Set to null in onCreate and created only on a file-tab click; the code that dereferences it
	 * without a null check relies on that click having happened.
	 */
	private static MyFamilyfile myfamilyfile;

	public static TextView file;

	// 图库
	private TextView photo;

	// 获取到所有家庭名
	public List<FamilyFileBean> listto = new ArrayList<FamilyFileBean>();
	/**
	 * Filled from listto each time the space popup opens, so the worker that later reassigns
	 * listto does not swap out the list the popup was given.
	 */
	private List<FamilyFileBean> list = new ArrayList<FamilyFileBean>();

	private SharedPreferences preferences;
	public static ImageView reback;
	private String username;
	private String mailbind;

	private Fragment mContent;

	/**
	 * 0 while the picture tab is active and 1 while the file tab is; it picks the plus-button menu
	 * and decides whether switchContenttwo refreshes or stops the picture fragment.
	 */
	private int state = 0;

	/**
	 * 用户信息
	 */
	private String uid;
	private Context context;
	private String token;
	public String homeSpace;

	// 加号
	public static ImageView more;

	public static ImageView spacechange;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		this.setContentView(R.layout.activity_family);
		myApp = (MyApp) getApplicationContext();
		photo = (TextView) findViewById(R.id.top_photo);
		file = (TextView) findViewById(R.id.top_file);
		spacechange = (ImageView) findViewById(R.id.space_change);
		reback = (ImageView) findViewById(R.id.reback);
		// Hidden at start because the picture tab is shown first.
		showReback(false);
		preferences = getSharedPreferences("ndsuserInfo",
				Context.MODE_PRIVATE);
		uid = preferences.getString("userId", "");
		// The mail-bound flag is stored per user, under the key "mailbind" followed by the user
		// id.
		mailbind = preferences.getString("mailbind" + uid, "");
		username = preferences.getString("name", "");
		homeSpace = preferences.getString("homeSpace", "");
		token = preferences.getString("usr_token", "");
		more = (ImageView) findViewById(R.id.select_more);
		photo.setBackgroundResource(R.color.ontouch);
		file.setBackgroundResource(R.color.transparent);
		file.setOnClickListener(this);
		photo.setOnClickListener(this);
		spacechange.setOnClickListener(this);
		reback.setOnClickListener(this);
		more.setOnClickListener(this);
		myfamilypic = new MyFamilyPic(context, mHandler);
		myfamilypic.setUid(uid);
		myfamilypic.setToken(token);
		myfamilypic.setSpace(homeSpace);
		myfamilyfile = null;
		// Added directly without hiding anything, since no fragment is shown yet.
		initContent(myfamilypic);

		// A name without "@" and an unbound mail leave only the picture tab usable. This must run
		// after setOnClickListener, which would otherwise make the views clickable again.
		if (username.indexOf("@") < 0 && !"1".equals(mailbind)) {
			file.setClickable(false);
			spacechange.setClickable(false);
			more.setClickable(false);
		}
		boolean netflag = NetConnection.isNetworkAvailable(this);
		if (netflag) {
			// The worker gets its own looper so the fetch can post to it, for example the error
			// toast; postLooperQuit later ends loop() so the thread can finish.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Looper.prepare();
					FamilyOpear fop = new FamilyOpear(context);
					listto = fop.getFamilyInfo(uid, token, null);
					// Queued before loop(), because loop() blocks until the looper quits.
					postLooperQuit(listto == null);
					Looper.loop();
				}
			}).start();
		} else {
			ShowDialog.showMessageInToast(context, "网络异常", true);
		}
	}

	/**
	 * Built as a field on the UI thread, so it handles messages there; message 1 from the picture
	 * fragment triggers addrefresh.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				myfamilypic.addrefresh();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Back exits through IntentUtil and is always reported as handled; every other key goes to the
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyUpDown = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:// 返回键
			IntentUtil.exit(context);
			isKeyUpDown = true;
			break;
		default:
			isKeyUpDown = super.onKeyDown(keyCode, event);
		}
		return isKeyUpDown;
	}

	@Override
	public void onClick(View arg0) {
		if (arg0 == photo) {
			showReback(false);
			state = 0;
			photo.setBackgroundResource(R.color.ontouch);
			file.setBackgroundResource(R.color.transparent);
			if (myfamilypic == null) {
				myfamilypic = new MyFamilyPic(context, mHandler);
				myfamilypic.setUid(uid);
				myfamilypic.setToken(token);
				myfamilypic.setSpace(homeSpace);
			}
			switchContenttwo(myfamilypic);
		} else if (arg0 == file) {
			// Picture loading is stopped before leaving the picture tab.
			myfamilypic.setStop(true);
			state = 1;
			photo.setBackgroundResource(R.color.transparent);
			file.setBackgroundResource(R.color.ontouch);
			if (myfamilyfile == null) {
				myfamilyfile = new MyFamilyfile(context);
			}
			// The back arrow is shown unless the file fragment's current is "1".
			if (!"1".equals(myfamilyfile.current)) {
				showReback(true);
			}
			switchContenttwo(myfamilyfile);
		} else if (arg0 == more) {
			boolean netflag = NetConnection.isNetworkAvailable(this);
			if (netflag) {
				if (state == 1) {
					EditorMenu moreview = new EditorMenu(this, this, 3);
					// listlib may still be null before the file fragment has loaded it; the menu
					// is then built without it.
					if (myfamilyfile.listlib != null) {
						moreview.setListlib(myfamilyfile.listlib);
					}
					View view = moreview.getmyspacemoreOprate();
					PopupWindow popupWindow = moreview.getHomeSpaceWindows(view,
							1, myfamilyfile.current, myfamilyfile.fpids,
							myfamilyfile.fpnames, homeSpace);
					popupWindow.showAsDropDown(more, 0, 0);
				} else {
					EditorMenu moreview = new EditorMenu(this, this, 3);
					View view = moreview.getmoreOprate();
					PopupWindow popupWindow = moreview.getmPopupWindows(view, 0);
					popupWindow.showAsDropDown(more, 0, 0);
				}
			} else {
				ShowDialog.showMessageInToast(context, "网络异常", true);
			}
		} else if (arg0 == spacechange) {
			boolean netflag = NetConnection.isNetworkAvailable(this);
			if (netflag) {
				EditorMenu moreview = new EditorMenu(this, this, 3);
				View view = moreview.getOtherFamilyinfo();
				list.clear();
				list.addAll(listto);
				PopupWindow popupWindow = moreview.getOtherFamilyWindows(view,
						list);
				popupWindow.showAsDropDown(spacechange, 0, 0);
				// Refetches after showing the popup, so the next opening gets fresh data while
				// this popup keeps the older copy.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Looper.prepare();
						FamilyOpear fop = new FamilyOpear(context);
						listto = fop.getFamilyInfo(uid, token, null);
						postLooperQuit(listto == null);
						Looper.loop();
					}
				}).start();
			} else {
				ShowDialog.showMessageInToast(context, "网络异常", true);
			}
		} else if (arg0 == reback) {
			myfamilyfile.reback();
		}
	}

	/**
	 * Quits the calling thread's looper after the messages already posted to it. After a failed
	 * fetch FamilyOpear has posted an error toast that is shown and hidden on this looper, so the
	 * quit then waits until that toast is gone.
	 */
	private static void postLooperQuit(boolean toastPending) {
		// Runs on the worker before loop(), so this is the worker's own looper.
		final Looper looper = Looper.myLooper();
		new Handler(looper).postDelayed(new Runnable() {
			@Override
			public void run() {
				looper.quit();
			}
		}, toastPending ? 10000 : 0);
	}

	public void showReback(boolean flag) {
		if (flag) {
			reback.setVisibility(View.VISIBLE);
		} else {
			reback.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Null-safe for both fragments, so it can be called whichever tabs have been opened.
	 */
	public static void refresh() {
		if (myfamilyfile != null) {
			myfamilyfile.refresh();
		}
		if (myfamilypic != null) {
			myfamilypic.refresh();
		}
	}

	/**
	 * Moves the file fragment to folder father with its parent id list. Unlike refresh there is no
	 * null check, so the file tab must have been opened.
	 */
	public static void refreshId(String father, List<String> fp) {
		reback.setVisibility(View.VISIBLE);
		myfamilyfile.current = father;
		myfamilyfile.f_pids = fp;
		myfamilyfile.refresh();
	}

	NewFordFragment newFordFragment;

	/**
	 * Shows the dialog for creating a new folder.
	 */
	public void newForddialog(int state) {
		// The state is carried through the dialog and returned in newFordFragments.
		newFordFragment = new NewFordFragment(context, state);
		newFordFragment.show(getSupportFragmentManager(), null);
	}

	@Override
	public void newFordFragments(String foldername, int state) {
		// The dialog stays open when newFord returns false, so the name can be corrected.
		if (myfamilyfile.newFord(foldername)) {
			newFordFragment.dismiss();
		}
	}

	public void reload(String spaceId) {
		// Drops cached and queued images so the new space's pictures load into freed memory.
		MyApp.imagesCache.evictAll();
		MyApp.mQueue.cancelAll(getApplicationContext());
		MyApp.mReusableBitmaps.clear();
		System.gc();

		myfamilypic.setStop(true);
		try {
			// Blocks the calling thread for 400 ms so the stopped picture loading can settle
			// before the refresh.
			Thread.sleep(400);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Stored so a recreated picture fragment and the space menu use the new space.
		homeSpace = spaceId;
		myfamilypic.refresh(spaceId);
		if (myfamilyfile != null) {
			myfamilyfile.refresh(spaceId);
		}
	}

	public void switchContenttwo(Fragment fragment) {
		// Switching to the fragment already shown does nothing.
		if (mContent != fragment) {
			FragmentManager fm = this.getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			// First use adds the fragment; later uses only show it. The current one is hidden
			// either way, and allowing state loss avoids an exception when committing after state
			// is saved.
			if (!fragment.isAdded()) { // 先判断是否被add过
				transaction.hide(mContent).add(R.id.conner_frame, fragment)
						.commitAllowingStateLoss(); // 隐藏当前的fragment，add下一个到Activity中
				// onClick sets state before calling here, so this follows the tab just chosen.
				if (state == 0) {
					myfamilypic.refresh();
				} else {
					myfamilypic.setStop(true);
				}
			} else {
				transaction.hide(mContent).show(fragment)
						.commitAllowingStateLoss(); // 隐藏当前的fragment，显示下一个
				if (state == 0) {
					myfamilypic.refresh();
				} else {
					myfamilypic.setStop(true);
				}
			}
			mContent = fragment;
		}
	}

	/**
	 * Plain commit is used because this runs from onCreate, before any state is saved.
	 */
	private void initContent(Fragment fragment) {
		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.add(R.id.conner_frame, fragment);
		mContent = fragment;
		transaction.commit();
	}
}
