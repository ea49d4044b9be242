/*
 * Hosts four embedded activities as the pages of a swipeable pager, with a bottom row of four
 * image buttons that select them. onCreate reads the stored login values and creates a
 * LocalActivityManager. getViews then wires the buttons and runs one-off start-up checks: old-data
 * cleanup, the auto-upload screen or the intro screen. init builds the pages last. When a page is
 * selected, by swipe or by button, the listener highlights its icon, dims the one named by
 * currentItem (the previous page) and records the page in myApp.whichspace. For the family page it
 * also enables or disables that page's controls from the mail-binding state. onStart re-applies
 * the icons from whichspace and starts the auto-upload service.
 */
package com.solvolia.activity;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvolia.activity.familyspace.FamilyActivity;
import com.solvolia.activity.home.HomeTopActivity;
import com.solvolia.activity.image.MyViewPager;
import com.solvolia.activity.index.AutoPicActivity;
import com.solvolia.activity.setting.SettingActivity;
import com.solvolia.activity.upload.UpManagerActivity;
import com.solvolia.activity.upload.UplistActivity;
import com.solvolia.activity.view.IntrodisFamliy;
import com.solvolia.adapter.MyPagerAdapter;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.service.DeletePastInfo;
import com.solvolia.util.Com_Menu;
import com.solvolia.util.Constant;
import com.solvolia.util.DataUtil;
import com.solvolia.util.IntentUtil;
import com.solvolia.util.JsonUtil;
import com.solvolia.util.NetConnection;

import java.util.ArrayList;
import java.util.Map;

import jaltaDor.com.nds.JaltaDor;

/**
 * 首页Activity 包含首页、家庭空间、传输管理、个人中心
 */
public class ViewPagerActivity extends AbstractAsyncActivity implements
		View.OnClickListener {
	/** 包含的视图 **/
	private MyPagerAdapter myPagerAdapter;
	private MyViewPager mViewPager = null;
	/**
	 * Owns the embedded page activities; it must be created and given dispatchCreate before
	 * getView starts any of them.
	 */
	LocalActivityManager manager = null;
	/** uplist **/
	public UplistActivity fragmentUplist;
	/** 传输管理**/
	ImageView transmission;
	/** 家庭空间 **/
	ImageView familyspace;
	/** 个人空间 **/
	ImageView home;
	/** 个人中心 **/
	ImageView setting;
	// 当前页id
	int currentItem = 0;
	private SharedPreferences preferences;
	private String uid;
	private String token;
	/** 邮件绑定信息 **/
	private String mailbind;
	private Context context;
	/** 个人空间关键字 **/
	private String homeSpace;
	/** 家庭空间关键字 **/
	private String space;
	/**
	 * Static so that the static showUpcount can reach it; it is only assigned in getViews, so
	 * showUpcount works only after this activity has been created.
	 */
	private static TextView showUpCount;
	private MyApp myApp;
	private String isCancel;
	private String upstate;
	int imgW, screenW, offset;
	/** 图文介绍 **/
	IntrodisFamliy introdisFamliy;
	/**
	 * Both flags hold "0" or "" until the matching screen has been shown once, then "1".
	 */
	private String FirstIntrodis = "0";
	private String FirstFamilyInfo = "0";
	private String date1;
	/**
	 * Static handle to the latest created instance, set in onCreate.
	 */
	public static ViewPagerActivity pagerActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_home);
		// 获取数据
		preferences = getSharedPreferences("ndsuserInfo",
				Context.MODE_PRIVATE);
		uid = preferences.getString("userId", "");
		token = preferences.getString("usr_token", "");
		homeSpace = preferences.getString("homeSpace", "");
		space = preferences.getString("space", "");
		// Read here, before getViews, so the intro check in getViews sees the stored value rather
		// than the field default.
		FirstIntrodis = preferences.getString("firstintrod", "");
		myApp = (MyApp) getApplicationContext();
		context = ViewPagerActivity.this;
		// The second argument makes the manager host one instance per id.
		manager = new LocalActivityManager(this, true);
		manager.dispatchCreate(savedInstanceState);
		pagerActivity = ViewPagerActivity.this;
		// getViews must run before init, because init attaches the adapter to mViewPager, which is
		// looked up here.
		getViews();
		init();
	}

	/**
	 * 获取控件
	 */
	private void getViews() {
		mViewPager = (MyViewPager) findViewById(R.id.pager);
		// Keeps at most one page on each side of the current one attached.
		mViewPager.setOffscreenPageLimit(1);
		transmission = (ImageView) findViewById(R.id.transmission);
		familyspace = (ImageView) findViewById(R.id.familyspace);
		home = (ImageView) findViewById(R.id.home_button);

		setting = (ImageView) findViewById(R.id.setting);
		showUpCount = (TextView) findViewById(R.id.showUpCount);
		// Stays hidden until showUpcount receives a count other than "0".
		showUpCount.setVisibility(View.INVISIBLE);

		// Page 0 is the initial page, so its icon starts highlighted.
		home.setImageResource(R.drawable.myspace);
		home.setOnClickListener(this);

		familyspace.setOnClickListener(this);
		transmission.setOnClickListener(this);
		setting.setOnClickListener(this);

		preferences = getSharedPreferences("ndsuserInfo",
				Context.MODE_PRIVATE);
		isCancel = preferences.getString("isCancel", "0");
		String wifi = preferences.getString("onlywifi", "");
		date1 = preferences.getString("deletdate", "");
		String currentTime = DataUtil.getFileName();
		// If a cleanup date is stored, the absolute day gap to now is compared with
		// Constant.NDS_DAYS. For example, with a limit of 7 and a date stored 10 days ago, the
		// cleanup service runs with the old date and the stored date is reset to now. With a gap
		// of 3, nothing happens.
		if (date1 != "") {
			long betweendays = DataUtil.getdays(currentTime, date1);
			betweendays = Math.abs(betweendays);
			int day = Integer.parseInt(Constant.NDS_DAYS);
			if (betweendays > day) {
				Intent deletePastInfo = new Intent(this, DeletePastInfo.class);
				deletePastInfo.putExtra("deletdate", date1);
				this.startService(deletePastInfo);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("deletdate", currentTime);
				editor.commit();
			}
		} else {
			// On the first run there is no date yet, so the interval starts counting from now.
			preferences.edit().putString("deletdate", currentTime).commit();
		}
		String imageup = preferences.getString("imageup", "");
		boolean netflag = NetConnection.isNetworkAvailable(this);
		if (netflag) {// 有网路
			// Runs only with a network. With no "onlywifi" setting stored, or with isCancel "1"
			// and imageup "0", the auto-upload screen opens. Otherwise the intro opens, and only
			// on the first launch.
			if ("".equals(wifi) || ("1".equals(isCancel) && "0".equals(imageup))) {
				Intent intent = new Intent(context, AutoPicActivity.class);
				startActivity(intent);

			} else {
				if (FirstIntrodis.equals("0") || FirstIntrodis.equals("")) {
					IntentUtil.start_activity(this, IntroduceActivity.class); // 首次进入显示引导页
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("firstintrod", "1");
					editor.commit();

				}
			}
		}
	}

	@SuppressWarnings("unused")
	private void initSomeData() {
	}

	/**
	 * 配置viewpager
	 */
	private void init() {
		// Order matters: index 0 to 3 here is the index that onClick and onPageSelected use for
		// home, family, transfer and settings. The ids "A" to "D" are the manager's keys for the
		// embedded activities.
		ArrayList<View> listViews = new ArrayList<View>();
		Intent personcenter = new Intent(context, HomeTopActivity.class);
		Intent familycenter = new Intent(context, FamilyActivity.class);
		Intent uplist = new Intent(context, UpManagerActivity.class);
		Intent setUp = new Intent(context, SettingActivity.class);
		listViews.add(getView("A", personcenter));
		listViews.add(getView("B", familycenter));
		listViews.add(getView("C", uplist));
		listViews.add(getView("D", setUp));
		myPagerAdapter = new MyPagerAdapter(listViews);
		mViewPager.setAdapter(myPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			int one = offset / 2;
			int two = one + screenW / 4;
			int three = two + screenW / 4;
			int four = screenW - one - imgW;

			@Override
			public void onPageSelected(int position) {
				// Each case highlights the new page's icon and dims the previous one. currentItem
				// still holds the old position here, because it is updated only at the end.
				switch (position) {
				case 0:
					// Only the transfer page (case 2) turns the receiver on.
					myApp.setReceiver(false);
					home.setImageResource(R.drawable.myspace);
					myApp.whichspace = 1;
					if (currentItem == 1) {
						familyspace
								.setImageResource(R.drawable.familyspace_1);
					} else if (currentItem == 2) {
						transmission
								.setImageResource(R.drawable.transmanager_1);
					} else if (currentItem == 3) {
						setting.setImageResource(R.drawable.individualcenter_1);
					}
					// Leaving for any page other than transfer destroys and drops the held upload
					// list.
					if (fragmentUplist != null) {
						fragmentUplist.onDestroy();
						fragmentUplist = null;
					}
					break;
				case 1:
					myApp.setReceiver(false);
					myApp.whichspace = 2;
					// The binding state is cached per user under the key "mailbind" + uid.
					mailbind = preferences.getString("mailbind" + uid, "");
					// A login name containing "@" counts as a mail login, so the family controls
					// are enabled without any check.
					if (preferences.getString("name", "").indexOf("@") < 0) { // 不是邮件绑定途径登录
						if ("1".equals(mailbind)) {
							FamilyActivity.file.setClickable(true);
							FamilyActivity.spacechange.setClickable(true);
							FamilyActivity.more.setClickable(true);
						} else {
							// Asks the server for the binding. It counts as bound only when the
							// reply parses, its "code" is "0" and "username" is non-empty. A bound
							// result is cached as "1" and skips this call later. An unbound result
							// is cached as "0", so the server is asked again on every visit.
							boolean bound = false;
							JaltaDor sdk = new JaltaDor();
							String content = sdk.getMailbind(uid, token);
							if (content != null && !"".equals(content)) {
								Map<String, Object> resMap = JsonUtil
										.getMap(content);
								if (resMap != null&&"0".equals(String.valueOf(resMap.get("code")))
										&&resMap.get("username") != null
										&&!"".equals(resMap.get("username"))){
									bound = true;
								}
							}
							if (!bound) {
								FamilyActivity.file.setClickable(false);
								FamilyActivity.spacechange.setClickable(false);
								FamilyActivity.more.setClickable(false);
								SharedPreferences.Editor editor = preferences.edit();
								editor.putString("mailbind" + uid, "0");
								editor.commit();
							} else {
								FamilyActivity.file.setClickable(true);
								FamilyActivity.spacechange.setClickable(true);
								FamilyActivity.more.setClickable(true);
								SharedPreferences.Editor editor = preferences.edit();
								editor.putString("mailbind" + uid, "1");
								editor.commit();
							}
						}
					} else {
						FamilyActivity.file.setClickable(true);
						FamilyActivity.spacechange.setClickable(true);
						FamilyActivity.more.setClickable(true);
					}
					familyspace.setImageResource(R.drawable.familyspace);
					if (currentItem == 0) {
						home.setImageResource(R.drawable.myspace_1);
					} else if (currentItem == 2) {
						transmission
								.setImageResource(R.drawable.transmanager_1);
					} else if (currentItem == 3) {
						setting.setImageResource(R.drawable.individualcenter_1);
					}
					if (fragmentUplist != null) {
						fragmentUplist.onDestroy();
						fragmentUplist = null;
					}
					FirstFamilyInfo = preferences
							.getString("firstfaminfo", "");
					FirstIntrodis = preferences.getString("firstintrod", "");
					// The family intro dialog shows when firstfaminfo is "0" or empty, or when
					// firstintrod is empty. Storing "1" for firstfaminfo then stops it, unless
					// firstintrod is still empty.
					if (FirstFamilyInfo.equals("0") || FirstIntrodis.equals("")
							|| FirstFamilyInfo.equals("")) {
						introdisFamliy = new IntrodisFamliy(context, 3);
						introdisFamliy.show(getSupportFragmentManager(), null);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("firstfaminfo", "1");
						editor.commit();

					}
					break;
				case 2:
					myApp.setReceiver(true);
					myApp.whichspace = 3;
					transmission.setImageResource(R.drawable.transmanager);
					if (currentItem == 0) {
						home.setImageResource(R.drawable.myspace_1);
					} else if (currentItem == 1) {
						familyspace
								.setImageResource(R.drawable.familyspace_1);
					} else if (currentItem == 3) {
						setting.setImageResource(R.drawable.individualcenter_1);
					}
					// Reloads the transfer list each time this page is entered.
					UpManagerActivity.refresh();

					break;
				case 3:
					myApp.setReceiver(false);
					// Refreshes the settings page through its static instance before the icons are
					// switched.
					SettingActivity.settingActivity.refresh();
					myApp.whichspace = 4;
					setting.setImageResource(R.drawable.individualcenter);
					if (currentItem == 0) {
						home.setImageResource(R.drawable.myspace_1);
					} else if (currentItem == 1) {
						familyspace
								.setImageResource(R.drawable.familyspace_1);
					} else if (currentItem == 2) {
						transmission
								.setImageResource(R.drawable.transmanager_1);
					}
					if (fragmentUplist != null) {
						fragmentUplist.onDestroy();
						fragmentUplist = null;
					}
					break;
				}
				// Updated last so that the cases above can dim the previously selected icon.
				currentItem = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				Log.i("onPageScrolled", "--" + position + "--" + positionOffset
						+ "--" + positionOffsetPixels);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				Log.i("onPageScrollStateChanged", "" + state);

			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Rebuilds the pages whenever a new intent arrives. If the app-wide upload flag is set, it
		// jumps to the transfer page and clears the flag so the jump happens once.
		init();
		Log.e("上传onNewIntent", "22222");
		if (MyApp.isUp()) {
			mViewPager.setCurrentItem(2);
			MyApp.setUp(false);
		}
	}

	/** @see View.OnClickListener **/
	@Override
	public void onClick(View v) {
		// Each button maps to its page index. setCurrentItem leads to onPageSelected, which does
		// the icon and state work.
		if (v == this.home) {
			mViewPager.setCurrentItem(0);
		}
		if (v == this.familyspace) {
			mViewPager.setCurrentItem(1);
		}
		if (v == this.transmission) {
			mViewPager.setCurrentItem(2);
		}
		if (v == this.setting) {
			mViewPager.setCurrentItem(3);
		}
	}

	private View getView(String id, Intent intent) {
		// Starts (or reuses) the activity under the given id and hands back its window's decor
		// view, which becomes the pager page.
		return manager.startActivity(id, intent).getDecorView();
	}

	/**
	 * 创建菜单
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 * */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Menu building is delegated to Com_Menu.
		Com_Menu.createMenu(ViewPagerActivity.this, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 选择菜单
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 * */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handling of the chosen item is delegated to Com_Menu before the default handling.
		Com_Menu.optionsItemSelected(this, ViewPagerActivity.this, item);
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 按返回键,退出程序
	 * 
	 * @see com.solvolia.android.AbstractAsyncActivity#onKeyDown(int,
	 *      android.view.KeyEvent)
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// 判断是否按下返回键
		case KeyEvent.KEYCODE_BACK:
			// Back exits through IntentUtil.exit instead of finishing this screen, and returns
			// true so the key is consumed.
			IntentUtil.exit(context);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 显示上传文件个数, "0" 时隐藏
	 */
	public static void showUpcount(String s) {
		// s must be non-null. "0" hides the badge, and any other string is shown as given.
		if (s.equals("0")) {
			showUpCount.setVisibility(View.INVISIBLE);
		} else {
			showUpCount.setVisibility(View.VISIBLE);
			showUpCount.setText(s);
		}
	}

	@Override
	protected void onStart() {
		Log.e("onStart", "33333");
		super.onStart();
		// Restores the icon highlight from myApp.whichspace, which the page listener sets to 1 to
		// 4 for pages 0 to 3. The app-wide value keeps the selection across stops and restarts.
		if (myApp.whichspace == 1) {
			home.setImageResource(R.drawable.myspace);
			if (currentItem == 1) {
				familyspace.setImageResource(R.drawable.familyspace_1);
			} else if (currentItem == 2) {
				transmission.setImageResource(R.drawable.transmanager_1);
			} else if (currentItem == 3) {
				setting.setImageResource(R.drawable.individualcenter_1);
			}

		} else if (myApp.whichspace == 2) {
			familyspace.setImageResource(R.drawable.familyspace);
			if (currentItem == 0) {
				home.setImageResource(R.drawable.myspace_1);
			} else if (currentItem == 2) {
				transmission.setImageResource(R.drawable.transmanager_1);
			} else if (currentItem == 3) {
				setting.setImageResource(R.drawable.individualcenter_1);
			}

		} else if (myApp.whichspace == 3) {
			transmission.setImageResource(R.drawable.transmanager);
			if (currentItem == 0) {
				home.setImageResource(R.drawable.myspace_1);
			} else if (currentItem == 1) {
				familyspace.setImageResource(R.drawable.familyspace_1);
			} else if (currentItem == 3) {
				setting.setImageResource(R.drawable.individualcenter_1);
			}
		} else if (myApp.whichspace == 4) {
			// This is the only branch that also moves the pager; the other branches change icons
			// only.
			mViewPager.setCurrentItem(3);
			setting.setImageResource(R.drawable.individualcenter);
			if (currentItem == 0) {
				home.setImageResource(R.drawable.myspace_1);
			} else if (currentItem == 1) {
				familyspace.setImageResource(R.drawable.familyspace_1);
			} else if (currentItem == 2) {
				transmission.setImageResource(R.drawable.transmanager_1);
			}
		}
		// The auto-upload service is started by action name on every start of this screen.
		Intent serviceLauncher = new Intent("action.AutoUpPicService");
		startService(serviceLauncher);
	}
}
