/*
 * Builds the pop-up menus shown on the file-space screens and turns taps on their icons into
 * screen changes. A caller inflates a layout with one of the view helpers, passes that view to the
 * matching builder and shows the returned PopupWindow. The builder finds the icons by id,
 * registers this object as their click listener and, for folder-aware menus, records the current
 * folder in fpid, fpids and fpnames. onClick then matches the tapped view against the stored icon
 * fields, starts the chosen screen with the recorded state and folder, and dismisses the popup
 * held in mPopupWindow.
 */
package com.solvolia.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvolia.activity.R;
import com.solvolia.activity.familyspace.FamilyActivity;
import com.solvolia.activity.familyspace.FamilyEditerActivity;
import com.solvolia.activity.file.FileActivity;
import com.solvolia.activity.file.FileEditerActivity;
import com.solvolia.activity.home.HomeEditerActivity;
import com.solvolia.activity.home.HomeTopActivity;
import com.solvolia.activity.image.ImageflordActivity;
import com.solvolia.activity.message.MessageActivity;
import com.solvolia.activity.search.FamilySearchActivity;
import com.solvolia.activity.search.SearchActivity;
import com.solvolia.activity.upload.UpActivity;
import com.solvolia.adapter.FmaliyInfoAdapter;
import com.solvolia.entity.FamilyFileBean;
import com.solvolia.entity.FileBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class EditorMenu extends FragmentActivity implements
		View.OnClickListener {

	/**
	 * Context used to get the layout inflater and to build the family list adapter; setmContext
	 * swaps it, which changes where later menus are inflated from.
	 */
	private Context mContext = null;
	/**
	 * Popup built most recently by the builders that assign this field (all except getmPopupWindow
	 * and getUpWindows); onClick and the family list click dismiss whatever it holds at tap time.
	 */
	PopupWindow mPopupWindow = null;
	private TextView canlUp;
	/**
	 * Icon references from the last built popup; onClick tells taps apart only by comparing the
	 * clicked view with these references, so a builder must assign a field before registering it
	 * as a listener.
	 */
	private ImageView message;
	private ImageView upfile;
	private ImageView newfold;
	private ImageView editor;
	private ImageView cageEditor;
	private ImageView search;
	private TextView image;
	private TextView med;
	private TextView muc;
	private TextView doc;
	private TextView restart;
	/**
	 * Files handed to the editor screens through their static listlib fields when the edit icon is
	 * tapped; starts empty until setListlib replaces it.
	 */
	private List<FileBean> listlib = new ArrayList<FileBean>();
	/**
	 * Host screen used to start activities and show toasts; some actions cast it to FamilyActivity
	 * or HomeTopActivity depending on state.
	 */
	Activity activity;
	/** 1个人空间页面，2公共空间页面3家庭空间页面 **/
	private int state;
	/**
	 * Private "ndsuserInfo" preferences; picking a family space in the list popup stores its id
	 * here under "homeSpace".
	 */
	private SharedPreferences preferences;
	/**
	 * List in the family-switch popup, filled by getOtherFamilyWindows.
	 */
	private ListView otherFamily;
	/**
	 * Current folder id; the value "1" marks the root, which onClick refuses as an upload target
	 * when state is 1 or 2.
	 */
	String fpid;
	String fpids;
	String fpnames;
	/**
	 * Set only by getHomeSpaceWindows and forwarded to the upload screen; String.valueOf turns a
	 * null here into the text "null".
	 */
	public String homeSpace;

	/**
	 * Leaves state at 0, so onClick takes the non-family branches and the root-upload check, which
	 * needs state 1 or 2, never blocks.
	 */
	public EditorMenu(Context context, Activity activity) {
		mContext = context;
		this.activity = activity;
		preferences = context.getSharedPreferences("ndsuserInfo",
				Context.MODE_PRIVATE);
	}

	/**
	 * Use this form when the menu must act on a specific space: state 3 routes search, edit and
	 * new-folder actions to the family screens.
	 */
	public EditorMenu(Context context, Activity activity, int state) {
		mContext = context;
		this.activity = activity;

		this.state = state;
		preferences = context.getSharedPreferences("ndsuserInfo",
				Context.MODE_PRIVATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getpopunwindwow();
	}

	public Context getmContext() {
		return mContext;
	}

	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}

	/**
	 * Looks up the inflater from mContext on every call rather than caching it, so it always
	 * follows the current context.
	 */
	public LayoutInflater getlayoutInflater() {
		LayoutInflater mLayoutInflater = (LayoutInflater) getmContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return mLayoutInflater;
	}

	/**
	 * Each view helper inflates a fresh copy of its layout with no parent, ready to pass to the
	 * builder that wires that layout's icon ids.
	 */
	public View getFamilyPhotoMore() {

		View popunwindwow = getlayoutInflater().inflate(
				R.layout.myfamily_photo_more, null);
		return popunwindwow;

	}

	public View getOtherFamilyinfo() {

		View popunwindwow = getlayoutInflater().inflate(
				R.layout.myfamily_info_list, null);
		return popunwindwow;

	}

	public View getOtherRootMenu() {

		View popunwindwow = getlayoutInflater().inflate(
				R.layout.myfamily_photo_more, null);
		return popunwindwow;

	}

	public View getcagterOtherRootMenu() {

		View popunwindwow = getlayoutInflater().inflate(
				R.layout.catege_more, null);
		return popunwindwow;

	}

	public View getmoreOprate() {

		View popunwindwow = getlayoutInflater().inflate(R.layout.more_oprate,
				null);
		return popunwindwow;

	}

	/* 个人空间操作菜单 */
	public View getmyspacemoreOprate() {

		View popunwindwow = getlayoutInflater().inflate(
				R.layout.myspace_more_menu, null);
		return popunwindwow;

	}

	public View getsort() {

		View popunwindwow = getlayoutInflater().inflate(R.layout.myspce_sort,
				null);
		return popunwindwow;

	}

	public View getpopunwindwow() {

		View popunwindwow = getlayoutInflater().inflate(R.layout.hometo_menu,
				null);
		return popunwindwow;

	}

	public View getfamilywindwow() {

		View popunwindwow = getlayoutInflater().inflate(R.layout.family_menuto,
				null);
		return popunwindwow;

	}

	/* 首页 */
	public View getpopunwindwows() {

		View popunwindwow = getlayoutInflater().inflate(R.layout.home_menu,
				null);
		return popunwindwow;

	}

	/** 共享空间*/
	public View getSharepopunwindwows() {

		View popunwindwow = getlayoutInflater().inflate(R.layout.share_home_menu,
				null);
		return popunwindwow;

	}
	
	public View getpopunwindwowUp() {

		View popunwindwow = getlayoutInflater().inflate(R.layout.upctrl_menu,
				null);
		return popunwindwow;

	}

	/* 操作上传完成 */
	public View getpopunwindwowUpFinish() {

		View popunwindwow = getlayoutInflater().inflate(R.layout.upfinish_menu,
				null);
		return popunwindwow;

	}

	/**
	 * Full-width, content-high popup with no listeners; it is kept in a local, so onClick will not
	 * dismiss it. The transparent background together with focusable lets the window take the back
	 * key and close itself.
	 */
	public PopupWindow getmPopupWindow(View popunwindwow) {
		PopupWindow mPopupWindow = new PopupWindow(popunwindwow,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.setFocusable(true);
		return mPopupWindow;
	}

	/**
	 * Shows the list of family spaces; tapping a row dismisses the popup, reads the space id at
	 * that position from the host FamilyActivity's listto (not from the list argument), saves it
	 * and reloads the host. The host must be a FamilyActivity whose listto lines up with the list;
	 * a wrong cast or index is caught and only printed.
	 */
	public PopupWindow getOtherFamilyWindows(View popunwindwow,
			List<FamilyFileBean> list) {
		mPopupWindow = new PopupWindow(popunwindwow, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.setFocusable(true);

		otherFamily = (ListView) popunwindwow.findViewById(R.id.myfamilyinfo_list);

	FmaliyInfoAdapter fmaliyInfoAdapter = new FmaliyInfoAdapter(list, mContext);
		otherFamily
				.setAdapter(fmaliyInfoAdapter);

		otherFamily.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.e("dianjidsfsdfsd", String.valueOf(position));
				try {

					if (mPopupWindow != null) {
						mPopupWindow.dismiss();
						FamilyActivity familyActivity = (FamilyActivity) activity;

						String spaceId = String.valueOf(familyActivity.listto
								.get(position).getSpace_id());

						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("homeSpace", spaceId);
						// commit writes synchronously, so the new space id is stored before reload
						// runs.
						editor.commit();

						familyActivity.reload(spaceId);

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		fmaliyInfoAdapter.notifyDataSetChanged();
		return mPopupWindow;
	}



	/**
	 * Content-sized popup with only the message icon wired.
	 */
	public PopupWindow getmPopupWindows(View popunwindwow, int select) {
		mPopupWindow = new PopupWindow(popunwindwow, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.setFocusable(true);
		message = (ImageView) popunwindwow.findViewById(R.id.menu_imegess);

		message.setOnClickListener(this);

		return mPopupWindow;
	}

	/**
	 * Points the folder fields at the family root ("1", "1" and the family-space path name) and
	 * wires only search and message, so this menu offers no upload or folder actions.
	 */
	public PopupWindow getMyFamilyPhotpMore(View popunwindwow) {
		 fpid="1";
		 fpids="1";
		 fpnames="家庭空间/";
		mPopupWindow = new PopupWindow(popunwindwow,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.setFocusable(true);

		search = (ImageView) popunwindwow.findViewById(R.id.menu_search);
		message = (ImageView) popunwindwow.findViewById(R.id.menu_imegess);

		search.setOnClickListener(this);
		message.setOnClickListener(this);

		return mPopupWindow;
	}

	/**
	 * Records the caller's folder so a later upload tap sends it to the upload screen, then wires
	 * upload, search, message, edit and new-folder icons.
	 */
	public PopupWindow getmyspaceWindows(View popunwindwow, int select,
			String fpid, String fpids, String fpnames) {

		this.fpid = fpid;
		this.fpids = fpids;
		this.fpnames = fpnames;

		mPopupWindow = new PopupWindow(popunwindwow,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.setFocusable(true);

		upfile = (ImageView) popunwindwow.findViewById(R.id.menu_up_file);
		search = (ImageView) popunwindwow.findViewById(R.id.menu_search);
		message = (ImageView) popunwindwow.findViewById(R.id.menu_imegess);
		editor = (ImageView) popunwindwow.findViewById(R.id.menu_editer);
		newfold = (ImageView) popunwindwow.findViewById(R.id.menu_newford);

		upfile.setOnClickListener(this);
		search.setOnClickListener(this);
		message.setOnClickListener(this);
		editor.setOnClickListener(this);
		newfold.setOnClickListener(this);

		return mPopupWindow;

	}

	/**
	 * The edit icon here is stored in cageEditor rather than editor, so tapping it opens
	 * FileEditerActivity instead of the home or family editor; no new-folder icon is wired.
	 */
	public PopupWindow getcageteWindows(View popunwindwow, int select,
			String fpid, String fpids, String fpnames) {

		this.fpid = fpid;
		this.fpids = fpids;
		this.fpnames = fpnames;

		mPopupWindow = new PopupWindow(popunwindwow,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.setFocusable(true);

		upfile = (ImageView) popunwindwow.findViewById(R.id.menu_up_file);
		search = (ImageView) popunwindwow.findViewById(R.id.menu_search);
		message = (ImageView) popunwindwow.findViewById(R.id.menu_imegess);
		cageEditor = (ImageView) popunwindwow.findViewById(R.id.menu_editer);

		upfile.setOnClickListener(this);
		search.setOnClickListener(this);
		message.setOnClickListener(this);
		cageEditor.setOnClickListener(this);
		return mPopupWindow;

	}
	/***首页共享空间实现***/
	public PopupWindow getHomeSpaceWindows(View popunwindwow, int select,
			String fpid, String fpids, String fpnames,String homeSpace) {

		// Same wiring as getmyspaceWindows, but also records homeSpace, which onClick adds to the
		// upload screen's extras.
		this.fpid = fpid;
		this.fpids = fpids;
		this.fpnames = fpnames;
		this.homeSpace=homeSpace;

		mPopupWindow = new PopupWindow(popunwindwow,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.setFocusable(true);

			upfile = (ImageView) popunwindwow.findViewById(R.id.menu_up_file);
			search = (ImageView) popunwindwow.findViewById(R.id.menu_search);
			message = (ImageView) popunwindwow.findViewById(R.id.menu_imegess);
			editor = (ImageView) popunwindwow.findViewById(R.id.menu_editer);
			newfold = (ImageView) popunwindwow.findViewById(R.id.menu_newford);

			upfile.setOnClickListener(this);
			search.setOnClickListener(this);
			message.setOnClickListener(this);
			editor.setOnClickListener(this);
			newfold.setOnClickListener(this);

		

		return mPopupWindow;

	}
	
	/**
	 * Stores the root values instead of the passed folder arguments and wires only search and
	 * message, matching getMyFamilyPhotpMore.
	 */
	public PopupWindow getmyspaceRootWindows(View popunwindwow, int select,
			String fpid, String fpids, String fpnames) {
		 this.fpid="1";
		 this.fpids="1";
		 this.fpnames="家庭空间/";

		mPopupWindow = new PopupWindow(popunwindwow,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.setFocusable(true);

		search = (ImageView) popunwindwow.findViewById(R.id.menu_search);
		message = (ImageView) popunwindwow.findViewById(R.id.menu_imegess);

		search.setOnClickListener(this);
		message.setOnClickListener(this);

		return mPopupWindow;

	}

	/**
	 * Content-sized category menu; its four entries open the picture folder screen or the file
	 * list filtered by category.
	 */
	public PopupWindow getsortWindows(View popunwindwow) {
		mPopupWindow = new PopupWindow(popunwindwow,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.setFocusable(true);

		image = (TextView) popunwindwow.findViewById(R.id.sort_images);
		med = (TextView) popunwindwow.findViewById(R.id.sort_med);
		muc = (TextView) popunwindwow.findViewById(R.id.sort_muc);
		doc = (TextView) popunwindwow.findViewById(R.id.sort_doc);

		image.setOnClickListener(this);
		med.setOnClickListener(this);
		muc.setOnClickListener(this);
		doc.setOnClickListener(this);

		return mPopupWindow;
	}

	/**
	 * Like getmPopupWindow: a local popup with no listeners that onClick never dismisses.
	 */
	public PopupWindow getUpWindows(View popunwindwow, int select) {
		PopupWindow mPopupWindow = new PopupWindow(popunwindwow,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.setFocusable(true);

		return mPopupWindow;
	}

	/**
	 * Handles every wired icon through one reference-comparison chain; every path except the
	 * blocked root upload falls through to the closing dismiss.
	 */
	@Override
	public void onClick(View v) {
		if (v == upfile) {
			/** 个人空间和公共空间不允许上传到根目录 */
if ((state == 1 || state == 2)&& "1".equals(fpid)) {
				ShowDialog.showMessageInToast(activity, "不能在根目录下上传", true);
				mPopupWindow.dismiss();
				return;
			}
			// All extras are strings: state 0 is sent as "0", and String.valueOf sends any null
			// folder field as "null".
			IntentUtil.start_activity(activity, UpActivity.class,
					new BasicNameValuePair("state", state + ""),
					new BasicNameValuePair("fpid", String.valueOf(fpid)),
					new BasicNameValuePair("fpids", String.valueOf(fpids)),
					new BasicNameValuePair("fpnames", String.valueOf(fpnames)),new BasicNameValuePair("homeSpace", String.valueOf(homeSpace)));
		} else if (v == search) {
			// State 3 opens the family search; every other state, including the default 0, opens
			// the general search with the state as an int.
			if (state == 3) {
				IntentUtil.start_activityto(activity,
						FamilySearchActivity.class, state);
			} else {
				
				IntentUtil.start_activityto(activity,
						SearchActivity.class, state);
			}
		} else if (v == message) {
			IntentUtil.start_activity(activity, MessageActivity.class);
		} else if (v == image) {
			IntentUtil.start_activity(activity, ImageflordActivity.class,
					new BasicNameValuePair("category", "P"));

		} else if (v == editor) {
			if (state == 3) {
				// The list reference is placed in the static field before the screen starts, so
				// the editor sees the files set by setListlib.
				FamilyEditerActivity.listlib = listlib;
				IntentUtil.start_activityto(activity,
						FamilyEditerActivity.class, state);
			} else {
				HomeEditerActivity.listlib = listlib;
				IntentUtil.start_activityto(activity,
						HomeEditerActivity.class, state);
			}
		} else if (v == cageEditor) {
			FileEditerActivity.listlib = listlib;
			IntentUtil.start_activityto(activity, FileEditerActivity.class,
					state);
		} else if (v == newfold) {
			// The host must match the state: state 3 needs a FamilyActivity, any other state a
			// HomeTopActivity, or the cast throws here with nothing catching it.
			if (state == 3) {
				FamilyActivity familyActivity = (FamilyActivity) activity;
				familyActivity.newForddialog(state);
			} else {
				HomeTopActivity homeTopActivity = (HomeTopActivity) activity;
				homeTopActivity.newForddialog(state);
			}
		} else if (v == med) {
			// Video, music and document entries all open the same file list screen, differing only
			// in the category extra.
			IntentUtil.start_activity(activity, FileActivity.class,
					new BasicNameValuePair("category", "VIDEO"));

		} else if (v == muc) {
			IntentUtil.start_activity(activity, FileActivity.class,
					new BasicNameValuePair("category", "MUSIC"));

		} else if (v == doc) {
			IntentUtil.start_activity(activity, FileActivity.class,
					new BasicNameValuePair("category", "DOC"));
		}

		// Closes the popup stored in mPopupWindow after any handled tap; a popup made by
		// getmPopupWindow or getUpWindows is not held here and stays open.
		if (mPopupWindow != null) {
			 mPopupWindow.dismiss();
		}

	}

	public List<FileBean> getListlib() {
		return listlib;
	}

	public void setListlib(List<FileBean> listlib) {
		this.listlib = listlib;
	}
}
