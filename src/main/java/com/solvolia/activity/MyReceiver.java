/*
 * Receives JPush broadcasts and, for custom messages, turns a "$"-separated payload into a local
 * notification with a custom layout that opens MessageActivity. Registration, unregistration and
 * notification events are only logged. Whether a custom message is shown depends on per-user
 * SharedPreferences entries, keyed by the stored userId and read again for every message.
 */
package com.solvolia.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import cn.jpush.android.api.JPushInterface;

import com.solvolia.activity.message.MessageActivity;
import com.solvolia.util.DataUtil;
import com.solvolia.util.StringUtil;

import java.text.ParseException;

/*
 * 自定义 JPush 接收器
 */
public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "MyReceiver";
	private SharedPreferences preferences;
	private String uid="";
	String fm_id="";
	String fm_name="";
	private String messageoff="";
	private String messageDate="";
	/**
	 * Static counter so each posted notification gets its own id and does not replace an earlier
	 * one; it starts from the low 32 bits of the clock and is incremented after each notify call.
	 */
	private static int notifyId = (int) System.currentTimeMillis();
	@Override
	public void onReceive(Context contexts, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.e(TAG, "onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.e(TAG, "接收Registration Id : " + regId);
			
		} else if (JPushInterface.ACTION_UNREGISTER.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.e(TAG, "接收UnRegistration Id : " + regId);
			
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			 // Preferences are read again on every message, so changes to the user's settings
			 // apply to the next message; the keys carry the userId as a suffix so each account
			 // keeps its own values.
			 preferences = contexts.getSharedPreferences("ndsuserInfo",  
                     Context.MODE_PRIVATE);
			 uid = preferences.getString("userId", "");
			 fm_id = preferences.getString("nofamliyid"+uid, "");
			 messageoff = preferences.getString("messageoff"+uid, "");
			//消息通知
			if(!"1".equals(messageoff) && !"".equals(uid)){
				messageDate = preferences.getString("messageDate"+uid, "");
				String extras = bundle.getString(JPushInterface.EXTRA_MESSAGE);
				if(extras!=null && !"".equals(extras)){
					// The payload is split on "$" into text, space id and time; for "hello$34$..."
					// info is "hello" and space_id is "34".
					String info = StringUtil.split(extras, "$")[0];
					String space_id =  StringUtil.split(extras, "$")[1];
					String time =  StringUtil.split(extras, "$")[2];
					// b starts true, so with no stored messageDate, or when parsing fails, the
					// message passes this check; otherwise DataUtil.checkDate decides.
					boolean b=true;
					if(!"".equals(messageDate)){
						try {
							b = DataUtil.checkDate(time, messageDate);
						} catch (ParseException e1) {
							e1.printStackTrace();
						}
					}
					// Suppresses messages from spaces in the stored comma-separated list: with
					// fm_id "12,34," the string ",12,34," contains ",34,", so space "34" is
					// blocked while space "3" is not, because ",3," does not occur.
					if(("," + fm_id).indexOf("," + space_id + ",")>=0){
						b=false;
					}
					//判断消息日期与当前时间
					if(b ){
						NotificationManager nm = (NotificationManager) contexts.getSystemService(Context.NOTIFICATION_SERVICE);
						Intent notifyIntent = new Intent(contexts, MessageActivity.class);
						PendingIntent pIntent = PendingIntent.getActivity(contexts, 0, notifyIntent, 0);
						@SuppressWarnings("deprecation")
						Notification notif = new Notification();
						RemoteViews contentView = new RemoteViews(contexts.getPackageName(), R.layout.up_content_view);
						notif.when = 0;
						//设置通知的图标
						notif.icon = R.drawable.notif_log;
						notif.defaults = Notification.DEFAULT_SOUND;
						// Auto-cancel removes the notification once the user taps it and
						// MessageActivity opens.
						notif.flags = Notification.FLAG_AUTO_CANCEL;
						contentView.setTextViewText(R.id.lv_file_name,
								"虹盘");
						contentView.setTextViewText(R.id.lv_file_modify,
								info);
						//设置点击事件和自定义视图
						notif.contentIntent = pIntent;
						notif.contentView = contentView;
						//发送通知
						nm.notify(notifyId++, notif);
						
					}
				}
			}
			Log.e(TAG, "接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
	        
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			Log.e(TAG, "接收到推送下来的通知");
			
			int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.e(TAG, "接收到推送下来的通知的ID: " + notifactionId);
					
		} else if (!JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			// Opened-notification broadcasts are accepted without any action; every other
			// unmatched action is logged here.
			Log.e(TAG, "Unhandled intent - " + intent.getAction());
		}
	}
	
	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		// Builds one log line per extra; the notification id is stored as an int, so it is read
		// with getInt while all other keys are read as strings.
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			}else{
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}
}
