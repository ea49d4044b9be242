/*
 * Shows a dialog that lists share targets for one or more cloud files, then carries out the target
 * the user picks. The constructor reads the user name from preferences, fills the list from a
 * string array and an icon table, and shows the dialog at once. A tap maps the row to a target
 * code in check, then either calls shareLink directly or first runs ShareTask to fetch a public
 * link from the server. shareLink switches on check to WeChat, SMS, the mail screen, the system
 * chooser, the clipboard or sending the file itself, which downloadFile may first fetch.
 * Background failures reach the user through handler, with server text passed in the shared info
 * field.
 */
package com.solvolia.activity.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.StatFs;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.solvolia.activity.R;
import com.solvolia.activity.SystemInfo;
import com.solvolia.activity.familyspace.FamilyEditerActivity;
import com.solvolia.activity.home.HomeEditerActivity;
import com.solvolia.activity.wxapi.WXCtrlUtil;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.android.AbstractRestTask;
import com.solvolia.android.ActivityAsync;
import com.solvolia.util.Constant;
import com.solvolia.util.JsonUtil;
import com.solvolia.util.NetConnection;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jaltaDor.com.nds.ShareLink;

public class ShareListDialog {

	private Button cancel;
	/**
	 * Target code chosen in onItemClick and read later by shareLink and ShareTask; rows 0 to 4
	 * keep their position, row 5 stays copy and row 6 becomes other (9).
	 */
	int check = 0;
	Context context;
	/**
	 * Written by ShareTask from the server's "info" field just before it posts SIZEFAIL,
	 * LINKNUMFAIL or NUMFAIL, so the handler can toast the server's own text.
	 */
	String info = "";
	AbstractAsyncActivity activity ;
	Activity mactivity;
	final Dialog dlg;
	ListView lv ;
	/**
	 * fids and name hold comma-separated lists in the same order; downloadFile splits both on
	 * commas and takes the first entry of each.
	 */
	String fids,uid,token,uname,msharelink,name;
	private String fthumb;
	/**
	 * Expected byte size of the file; downloadFile compares it with the cached file length and
	 * with free external storage.
	 */
	int size = 0;
	static final int wx = 0;
	static final int wx_f = 1;
	static final int sms = 2;
	static final int mail = 3;
	static final int link = 4;
	static final int copy = 5;
	static final int other = 9;
	static final int NETFAIL = 8;
	static final int SIZEFAIL = 10;
	static final int LINKNUMFAIL = 11;
	static final int FAIL = 14;
	static final int NUMFAIL = 15;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds this object, so
	 * ShareTask can post failures from its background thread and the toasts still show on that
	 * looper's thread.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 6:
				ShowDialog.showMessageInToast(context, "请插入SD卡", true);
				break;
			case 7:
				ShowDialog.showMessageInToast(context, "SD卡空间不足", true);
				break;
			case NETFAIL:
				ShowDialog.showMessageInToast(context, "连接服务器失败", true);
				break;
			case SIZEFAIL:
				ShowDialog.showMessageInToast(context, info, true);
				break;
			case LINKNUMFAIL:
				ShowDialog.showMessageInToast(context, info, true);
				break;
			case FAIL:
				ShowDialog.showMessageInToast(context, "失败-服务端异常", true);
				break;
			case NUMFAIL:
				ShowDialog.showMessageInToast(context, info, true);
				break;
			}
		}
		
	};
	
    /**
     * Everything is set up and the dialog is shown during construction, so the caller only creates
     * the object; uname falls back to "" when no "name" preference exists.
     */
    public ShareListDialog(Context context,AbstractAsyncActivity activity,String fids,String uid,String token,String name,int size,String fthumb){
    	this.context = context;
    	this.activity =activity;
    	this.fids = fids;
    	this.uid = uid;
    	this.token = token;
    	this.name = name;
    	this.size = size;
    	SharedPreferences user = context.getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE);
    	uname = user.getString("name", "");
    	this.fthumb = fthumb;
    	dlg = new Dialog(context, R.style.edit_fenx_style);
    	dlg.setContentView(R.layout.share_window);
    	cancleButton();
    	lv = (ListView) dlg.findViewById(R.id.share_lv);
    	showLists();
    	dlg.show();
    }
    
    /**
     * Same as the other constructor, except that it also stores mactivity.
     */
    public ShareListDialog(Context context,AbstractAsyncActivity activity,String fids,String uid,String token,String name,Activity mactivity,int size,String fthumb){
    	this.context = context;
    	this.activity =activity;
    	this.fids = fids;
    	this.uid = uid;
    	this.token = token;
    	this.name = name;
    	this.mactivity = mactivity;
    	this.size = size;
    	this.fthumb = fthumb;
    	SharedPreferences user = context.getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE);
    	uname = user.getString("name", "");
    	dlg = new Dialog(context, R.style.edit_fenx_style);
    	dlg.setContentView(R.layout.share_window);
    	lv = (ListView) dlg.findViewById(R.id.share_lv);
    	cancleButton();
    	showLists();
    	dlg.show();
    }
	/**
	 * Cancel closes the dialog and sets both editor activities' isShare flags, as every exit from
	 * this dialog does.
	 */
	private void cancleButton(){
		cancel = (Button) dlg.findViewById(R.id.share_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
				HomeEditerActivity.isShare=true;
				FamilyEditerActivity.isShare = true;
			}
		});
	}
	 
	/**
	 * Each row pairs entry i of the share_pic_item string array with icon i of
	 * Constant.SHARE_PIC_OTHER, so the icon table needs at least as many entries as the array.
	 */
	private void showLists(){
		List<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();
		// This local array shadows the info field, which is left unchanged here.
		String[] info = context.getResources().getStringArray(R.array.share_pic_item);
		for (int i = 0; i < info.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("PIC", Constant.SHARE_PIC_OTHER[i]);
			map.put("INFO", info[i]);
			contents.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(context, contents, R.layout.share_item, new String[]{"PIC","INFO"}, 
				new int[]{R.id.share_icon, R.id.share_info});
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new OnClick());
	}
	
	public class OnClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> dialog, View view, int position, long id) {
			// The dialog closes and the flags are set before any work starts, so later failures
			// report only through toasts.
			dlg.cancel();
			HomeEditerActivity.isShare=true;
			FamilyEditerActivity.isShare = true;
			// Any position above 6 keeps its own value, and no case in shareLink matches it, so
			// nothing is shared.
			check  = position;
			if(position == 5){
				check = 5;
			}else if(position == 6){
				check = 9;
			}
			// The extension passed here keeps its dot, unlike the one taken in downloadFile; a name
			// without a dot passes whole behind one, as a file of no known type. Level
			// 2 files and both WeChat targets skip the server link and go straight to shareLink
			// with an empty string.
			if((SystemInfo.getLevel(("." + name).substring(name.lastIndexOf(".") + 1)) == 2 || (check == wx || check == wx_f) )){
				shareLink("");
			}else{
				// Mail and other work from file ids rather than a link, so only sms, link and copy
				// fetch one through ShareTask.
				if(check == mail || check == other){
					shareLink("");
				}else {
					new ShareTask(activity).execute(new String[]{});
				}
			}
			
		}
	}
	
	@SuppressLint("NewApi")
	public void shareLink(String sharelink){
		WXCtrlUtil wxctrl = new WXCtrlUtil();
		if(sharelink==null){
			HomeEditerActivity.isShare=true;
			FamilyEditerActivity.isShare = true;
			ShowDialog.showMessageInToast(context, "生成外链失败", true);
		}else{
        switch(check){
        case wx :
        	// WeChat accepts at most ten files; for example, "a,b" splits to two ids and goes on
        	// to WXCtrlUtil.
        	String[] f_ids = StringUtil.split(fids, ",");    //分享文件列表      
			 if(f_ids.length > 10 ){   
				 ShowDialog.showMessageInToast(context, "所选文件个数超过上限(10个)", true);
				 dlg.cancel();
				 HomeEditerActivity.isShare=true;
				 FamilyEditerActivity.isShare = true;
			 }else{
			 	// The two WeChat cases differ only in the fifth argument to wx, true here and
			 	// false for wx_f.
			 	wxctrl.wx(context,fids,name,fthumb,true,uid,token,activity,size,true);
			 }
			break;
        case wx_f:
		 String[] f_sids = StringUtil.split(fids, ",");   //分享文件列表
		 		if(f_sids.length > 10 ){   
		 			ShowDialog.showMessageInToast(context, "所选文件个数超过上限(10个)", true);
		 			dlg.cancel(); 
		 			HomeEditerActivity.isShare=true;
		 	        FamilyEditerActivity.isShare = true;
		 		}else{
		 			wxctrl.wx(context,fids,name,fthumb,false,uid,token,activity,size,true);
		 		}
			break;
        case sms:
        	// Any exception, including a missing SMS app, becomes a toast, and the dialog is
        	// cancelled either way.
        	try{
				Intent mIntent = new Intent(Intent.ACTION_VIEW);  
	            mIntent.setType("vnd.android-dir/mms-sms");  
	            mIntent.putExtra("sms_body", sharelink);  
	            context.startActivity(mIntent);  
			}catch(Exception e){
				ShowDialog.showMessageInToast(context, "不支持短信分享", true);
			}
        	dlg.cancel();
        	HomeEditerActivity.isShare=true;
        	FamilyEditerActivity.isShare = true;
			break;
        case mail:
        	// The mail screen gets ids, names and credentials and builds its own message, so
        	// sharelink is not used here.
        	Intent mailIntent = new Intent();
			mailIntent.setClass(context, MailSendActivity.class);
				mailIntent.putExtra("f_ids", fids);
				mailIntent.putExtra("uid", uid);
				mailIntent.putExtra("token", token);
				mailIntent.putExtra("f_names", name);
			context.startActivity(mailIntent);
        	dlg.cancel();
        	HomeEditerActivity.isShare=true;
        	FamilyEditerActivity.isShare = true;
			break;
        case link:
        	// Sends the link, or the SMS template text built around it, as plain text through the
        	// system chooser.
        	Intent shareInt = new Intent(android.content.Intent.ACTION_SEND);  
	    	shareInt.setType("text/plain");  
	    	shareInt.putExtra(Intent.EXTRA_TEXT, sharelink); 
	    	context.startActivity(Intent.createChooser(shareInt, "选择分享方式"));
        	dlg.cancel();
        	HomeEditerActivity.isShare=true;
        	FamilyEditerActivity.isShare = true;
			break;
        case copy:
        	// Uses android.content.ClipboardManager.setText, which takes plain text.
        	ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(sharelink);
			dlg.cancel();
			HomeEditerActivity.isShare=true;
	    	FamilyEditerActivity.isShare = true;
			ShowDialog.showMessageInToast(context, "复制成功", true);
			break;
        case other:
        	// Sending a file as an attachment supports a single id, so any comma in fids stops it
        	// with a toast.
        	if(fids.indexOf(",") >= 0){
        		ShowDialog.showMessageInToast(context, "只能分享一个文件到分享到其他", true);
        	}else{
        		downloadFile();
        	}
        	dlg.cancel();
        	HomeEditerActivity.isShare=true;
        	FamilyEditerActivity.isShare = true;
        	break;
        }
		}
	}
	
	/**
	 * Builds one ACTION_SEND text intent per activity that can take plain text, skipping packages
	 * whose names contain "nds.activity" or "contacts". It then opens a chooser with the first
	 * intent as its main target and the rest as EXTRA_INITIAL_INTENTS.
	 */
	private void siftSystemShare(String sharelink){
		Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("text/plain");
        
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(it, 0);
        if (!resInfo.isEmpty()){
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            for (ResolveInfo info : resInfo) {
			
				Intent targeted = new Intent(Intent.ACTION_SEND);
			
				targeted.setType("text/plain");
			
				ActivityInfo activityInfo = info.activityInfo;
	            
	    		// 排除自己的应用和联系人
				if(activityInfo.packageName.contains("nds.activity") || activityInfo.packageName.contains("contacts")){
					continue;
				}
				targeted.putExtra(Intent.EXTRA_TEXT, sharelink);
				targeted.setPackage(activityInfo.packageName);
				targetedShareIntents.add(targeted);
            
            }

            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "选择分享方式");
            
            if (chooserIntent == null) {

		    	return;
            
            }
            
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
            
            try {
            
            	context.startActivity(chooserIntent);
            
            }catch (android.content.ActivityNotFoundException ex) {
            
            	Toast.makeText(context, "Can't find share component to share", Toast.LENGTH_SHORT).show();
            
            }
    	}
	}
	
	private void downloadFile(){

		// Files are cached per user under nds/temp/<uid>/ on external storage; mkdirs creates any
		// missing parent folders.
		String dirName = Environment.getExternalStorageDirectory()+"/nds/temp/"+uid+"/";
		String dir = dirName;
		File dirFile = new File(dir);
		if(!dirFile.exists())
			dirFile.mkdirs();			

		String fi ;
		String fn ;
			if(fids.indexOf(",")>= 0){
				fi = StringUtil.split(fids, ",")[0];
				fn = StringUtil.split(name, ",")[0];
			}else{
				fi = fids;
				fn = name;
			}
			// The cache name is the hash of the id followed by the file name, for example id "123"
			// (hashCode 48690) and name "a.jpg" give ".../48690a.jpg".
			String savePathString = dir + fi.hashCode()+fn;
			File file = new File(savePathString);


			// A cached copy is reused only when its length equals size exactly; a partial or
			// different file goes through the download path instead.
			if(file.exists()&&Integer.parseInt(String.valueOf(file.length())) == size ){   //文件已下载，直接分享

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(savePathString)));
				String type = "*/*";
				int level = SystemInfo.getLevel(savePathString.substring(savePathString.lastIndexOf(".")+1,savePathString.length()));	
				if(level==2){ 
					type = "image/*";
				} 

				shareIntent.setType(type);
				context.startActivity(Intent.createChooser(shareIntent, "选择分享方式"));

			}else{  //文件不存在下载文件
				File path = Environment.getExternalStorageDirectory();
				StatFs sf = new StatFs(path.getPath());
				long blockSize = sf.getBlockSize();
				// getAvailableBlocks returns an int, but multiplying it by the long block size is
				// done in long arithmetic, so large cards do not overflow.
				long sdsize = sf.getAvailableBlocks()*blockSize;
				// A file as large as the free space or larger is refused; message 7 makes the
				// handler toast that the SD card is short of space.
				if(size>=sdsize){
					Message msg = new Message();
					msg.what = 7;
					handler.sendMessage(msg);
				}else{
					boolean netflag = NetConnection.isNetworkAvailable(context);
					if(netflag == true){
						// The download is handed the full name list and the first id, fi.
						new ShareOpenFileAsync(name,uid,token,fi,size,context,activity).execute();
					}else{
						ShowDialog.showMessageInToast(context, "网络异常", true);
					}
				}
			}
	}
	
	/**
	 * Returns the type followed by the current time in milliseconds, or just the time when type is
	 * null.
	 */
	private String buildTransaction(final String type) {
		return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	private class ShareTask extends AbstractRestTask<String,Void,String>{

		private Map<String, String> message;

		public ShareTask(ActivityAsync activity){
			super(activity);
		}
		@Override
		protected String doInBackground(String... params) {
			String link = null;
			try{
				ShareLink sdk = new ShareLink();
				// String.split takes a regular expression, but a comma has no special meaning in
				// one, so this splits plainly on commas.
				String[] f_ids = fids.split(",");
				String res = sdk.getLink(token, uid, f_ids);
				if(res != null && !"".equals(res)){
					Map<String,Object> map = JsonUtil.getMap(res);
					if(map!= null){
						// String.valueOf turns a missing key into the text "null", so a reply
						// without "code" matches no branch, link stays null and null is returned.
						String code = String.valueOf(map.get("code"));
						if("0".equals(code)){
							 link = String.valueOf(map.get("l_url"));
						}else if("1".equals(code)){
							dlg.cancel();
							HomeEditerActivity.isShare=true;
			                FamilyEditerActivity.isShare = true;
			                Message ms = new Message();
			                ms.what = FAIL;
		                    handler.sendMessage(ms);
		                    return null;
						}else if("2".equals(code)){
							dlg.cancel();
							HomeEditerActivity.isShare=true;
			                FamilyEditerActivity.isShare = true;
			                info = String.valueOf(map.get("info"));
			                Message ms = new Message();
			                ms.what = NUMFAIL;
		                    handler.sendMessage(ms);
		                    return null;
						}else if("3".equals(code)){
							dlg.cancel();
							HomeEditerActivity.isShare=true;
			                FamilyEditerActivity.isShare = true;
			                info = String.valueOf(map.get("info"));
			                Message ms = new Message();
			                ms.what = SIZEFAIL;
		                    handler.sendMessage(ms);
		                    return null;
						}else if("4".equals(code)){
							dlg.cancel();
							HomeEditerActivity.isShare=true;
			                FamilyEditerActivity.isShare = true;
			                info = String.valueOf(map.get("info"));
			                Message ms = new Message();
			                ms.what = LINKNUMFAIL;
		                    handler.sendMessage(ms);
		                    return null;
						}
						// Copy and both WeChat targets use the bare link; sms and link wrap it in
						// the server's SMS template.
						if(link == null || check == copy || check == wx || check == wx_f){
							
						}else{
							res = sdk.getSms(uid, token);
							if(!"".equals(res)){
								map = JsonUtil.getMap(res);
								if(map != null){
									String sms = String.valueOf(map.get("msg_template"));
									// The template's two %s slots take the user name and then the
									// link, for example "%s shared: %s" with uname "u1" and link
									// "L" gives "u1 shared: L".
									link = String.format(sms, uname,link);
								}
							}
						}
					}else{
						dlg.cancel();
						HomeEditerActivity.isShare=true;
		                FamilyEditerActivity.isShare = true;
		                Message ms = new Message();
	                    ms.what = NETFAIL;
	                    handler.sendMessage(ms);
	                    link = null;
					}
				}else{
					dlg.cancel();
					HomeEditerActivity.isShare=true;
	                FamilyEditerActivity.isShare = true;
	                Message ms = new Message();
                    ms.what = NETFAIL;
                    handler.sendMessage(ms);
	                link = null;
				}
			}catch(Exception e){
				Message ms = new Message();
                ms.what = NETFAIL;
                handler.sendMessage(ms);
                HomeEditerActivity.isShare=true;
                FamilyEditerActivity.isShare = true;
                link = null;
			}
            return link;
		}

		@Override
		protected void refresh(String result) {
			shareLink(result);  
		}

		@Override
		protected CharSequence getMessage() {
			return "获取外链请稍候...";
		} 
		
	}
	
	 
	
}
