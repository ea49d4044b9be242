/*
 * Lets the user choose local photo albums and a cloud target folder for automatic photo backup,
 * then saves that choice. onCreate reads the user's settings from the "ndsuserInfo" preferences,
 * wires four rows that each open SeldetailDirActivity with a "states" value of "0" to "3", and
 * setDefultDir seeds the app-wide album list from CheckUpdateTable when it is empty.
 * onActivityResult keeps the picked file_id, fpnames, state and homeSpace in fields. The confirm
 * button checks those fields and the album list, posting a message code to updateDate when one is
 * missing; otherwise it records the paths, restarts the upload service and the file observers, and
 * returns to SetAutoPicActivity.
 */
package com.solvolia.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.sqliteHelper.CheckUpdateTable;
import com.solvolia.util.IntentUtil;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * 选择图片文件夹目录
 * 
 */
public class SelDirActivity extends AbstractAsyncActivity {
	private List<Map<String, Object>> listlib = new ArrayList<Map<String, Object>>();
	private Context context;
	/**
	 * Static handle to the most recently created instance, assigned in onCreate.
	 */
	public static SelDirActivity selDir;
	private ImageView backButton;
	private Button selsur, selcanl;
	private SharedPreferences preferences;
	private String homeSpace;

	private MyApp myApp;
	private TextView seldir;
	private TableRow toshare, shareto, home, fhome;

	private String uploadid;

	private String mailbind;

	private String space;
	private String file_id;// 家庭上传id
	private String fpnames;
	private String state;// 上传类型
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selDir = this;
		context = this;
		MyApp.getInstance().addActivity(this);
		setContentView(R.layout.activity_sel_root);
		myApp = (MyApp) getApplicationContext();
		preferences = getSharedPreferences("ndsuserInfo", MODE_PRIVATE);
		isPicUp = preferences.getString("imageup", "");
		String name = preferences.getString("name", "");
		uid = preferences.getString("userId", "");
		mailbind = preferences.getString("mailbind" + uid, "");
		homeSpace = preferences.getString("homeSpace", "");
		space = preferences.getString("space", "");
		uploadid = getIntent().getStringExtra("uploadid");
		home = (TableRow) findViewById(R.id.my_home);
		fhome = (TableRow) findViewById(R.id.fa_home); 
		// The family-space row is hidden when the login name is not an email and the user's mail
		// binding flag is not "1"; it stays visible if either holds.
		if (!StringUtil.isEmail(name) && !"1".equals(mailbind)) {	
			fhome.setVisibility(View.GONE);
		}
		 
		
		
		shareto = (TableRow) findViewById(R.id.shareto);
		toshare = (TableRow) findViewById(R.id.toshare);
		seldir = (TextView) findViewById(R.id.sel_pic_dir);
		selsur = (Button) findViewById(R.id.sel_sur);
		selcanl = (Button) findViewById(R.id.sel_canl);

		seldir.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				IntentUtil.startActivityForResult(SelDirActivity.this,
						SelImageDirActivity.class, 15,
						15);
			}
		});
		// Cancel, the back icon and the system back key all open SetAutoPicActivity before
		// finishing, so leaving never just drops back to whatever screen started this one.
		selcanl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				IntentUtil.start_activity(SelDirActivity.this,
						SetAutoPicActivity.class);
				SelDirActivity.super.finish();
			}
		});

		backButton = (ImageView) findViewById(R.id.reback);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtil.start_activity(SelDirActivity.this,
						SetAutoPicActivity.class);
				SelDirActivity.super.finish();
			}
		});

		home.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtil.startActivityForResult(SelDirActivity.this,
						SeldetailDirActivity.class, 1,
						11, new BasicNameValuePair(
								"uploadid", uploadid),new BasicNameValuePair(
										"states", "0"));
			}
		});
		
		fhome.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtil.startActivityForResult(SelDirActivity.this,
						SeldetailDirActivity.class, 0,
						11, new BasicNameValuePair(
								"uploadid", uploadid),new BasicNameValuePair(
										"states", "3"));
			}
		});

		shareto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtil.startActivityForResult(SelDirActivity.this,
						SeldetailDirActivity.class, 1,
						11, new BasicNameValuePair(
								"uploadid", uploadid),new BasicNameValuePair(
										"states", "1"));
			}
		});
		toshare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtil.startActivityForResult(SelDirActivity.this,
						SeldetailDirActivity.class, 1,
						11, new BasicNameValuePair(
								"uploadid", uploadid),new BasicNameValuePair(
										"states", "2"));
			}
		});

		selsur.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Albums are checked before the cloud folder, so with neither chosen only the
				// "select album" toast (code 15) appears.
				if (myApp.getPhotoDirList().size() < 1) {
					Message msg = new Message();
					msg.what = 15;
					updateDate.sendMessage(msg);
				} else if (file_id == null || "".equals(file_id)) {
					Message msg = new Message();
					msg.what = 11;
					updateDate.sendMessage(msg);
				} else {
					//保存文件家庭id
					String access = "1";					
					// Maps the picker's state to an access value: "0" and "3" pass through, and
					// anything else, including "1" and "2", becomes "1".
					if ("0".equals(state)) {
						access = "0";
					} else if("3".equals(state)){
						access = "3";						
					}
					String spaceid="";
					// The family space ("3") is stored against homeSpace, which onActivityResult
					// may have overwritten from the picker; every other state uses the personal
					// space from preferences.
					if(!state.equals("3")){
						spaceid=space;
					}else{
						spaceid=homeSpace;
					}
					
					// The service is stopped before the new paths are inserted and old observers
					// are stopped, and is started again only after both, so it restarts after the
					// new album list has been written.
					Intent intent1 = new Intent("action.UpPicService");
					stopService(intent1);
					CheckUpdateTable.insertPhotoPath(context, uid, file_id,
							fpnames, myApp.getPhotoDirList(), access,spaceid);
					myApp.getPhotoDirList();
					Log.e("xc",""+ myApp.getPhotoDirList());
					Map<String,FileObserver> map = myApp.getFileSerMap();
					//遍历map停掉旧的监听，重新启动新的监听
					Iterator iter = map.entrySet().iterator(); 
					while (iter.hasNext()) { 
					    Map.Entry entry = (Map.Entry) iter.next(); 
					    FileObserver fileServer = (FileObserver) entry.getValue();    
						if(fileServer!=null){
							fileServer.stopWatching();						
						}
					}
					startService(intent1);
					Editor editor = preferences.edit();
					// Keys are prefixed with uid so each user keeps a separate auto-upload folder
					// id; "defultPic" is reset to "0".
					editor.putString(uid + "autoId", file_id);
					editor.putString(uid + "defultPic", "0");

					editor.commit();
					finish();
					IntentUtil.start_activity(SelDirActivity.this,
							SetAutoPicActivity.class);
				}

			}
		});
		setDefultDir();
	}

	 
	

	private String isPicUp;
	private String uid;

	/**
	 * Turns message codes into toasts on the main thread: 15 asks for an album and 11 for a cloud
	 * folder.
	 */
	Handler updateDate = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 13:
				ShowDialog.showMessageInToast(context, "请选目录已在备份列表中", true);
				break;
			case 15:
				ShowDialog.showMessageInToast(context, "请选择相册", true);
				break;
			case 11:
				ShowDialog.showMessageInToast(context, "请选择云端目录", true);
				break;
			}

		};
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are read only when both the request code and the result code are 11; homeSpace
		// is replaced even when the extra is absent, which sets it to null.
		if (requestCode == 11
				&& resultCode == 11) {
			file_id = data.getStringExtra("file_id");
			fpnames = data.getStringExtra("fpnames");
			state = data.getStringExtra("states");
			homeSpace = data.getStringExtra("homeSpace");
		}
	}

	@Override
	public void onBackPressed() {
		IntentUtil.start_activity(SelDirActivity.this, SetAutoPicActivity.class);
		super.finish();
	}

	/**
	 * Fills the shared album list from the stored rows only when it is empty, so an in-memory
	 * selection is not overwritten; each row's "picdir" goes through String.valueOf, so a missing
	 * value becomes the text "null".
	 */
	public void setDefultDir() {
		List<String> listpdir = new ArrayList<String>();
		if (myApp.getPhotoDirList().size() < 1) {
				List<Map<String, Object>> listdir = CheckUpdateTable
						.getPicDir(context, uid);
				for (int i = 0; i < listdir.size(); i++) {
					listpdir.add(String.valueOf(listdir.get(i).get("picdir")));
				}
				myApp.setPhotoDirList(listpdir);
		}
		
	}
}
