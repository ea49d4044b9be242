/*
 * On each broadcast it received, this receiver reads the current connectivity state and updates
 * the static HandlerUtil flags and the MyApp upload state. If there is an active network and
 * background data is allowed, the upload flag is set. A connected Wi-Fi link then starts the auto
 * picture service, and it also starts the file upload service if a disconnection happened earlier.
 * If there is no network or background data is off, it stops the upload service and resets the
 * upload counters. It also marks pending records as waiting, shows a toast and, if a background
 * download notification id is set, posts a failure notification.
 */
package com.solvolia.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.solvolia.sqliteHelper.CheckUpdateTable;
import com.solvolia.util.HandlerUtil;

public class NetConnectionReceiver extends BroadcastReceiver{
	private Context mcontext;
	private static int lastType = -1;
	NotificationManager manager;
	int noid;
	
	MyApp myApp;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		HandlerUtil.netcon=true;
		mcontext=context;
		
		myApp=(MyApp)context.getApplicationContext();
		
		intent.getAction();
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
		NetworkInfo info = connManager.getActiveNetworkInfo();

		NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Devices with no Wi-Fi interface give a null info here; UNKNOWN then takes the
		// not-connected branch.
		NetworkInfo.State wifi = wifiInfo != null ? wifiInfo.getState() : NetworkInfo.State.UNKNOWN;
		
		// Background data being turned off is handled exactly like having no active network.
		if (info != null && connManager.getBackgroundDataSetting())
		{
			HandlerUtil.upload=true;
			// Only a fully connected Wi-Fi link counts as connected here.
			if (wifi == NetworkInfo.State.CONNECTED)
			{
				Log.i("State.CONNECTED",String.valueOf(wifi));
				// wifiWaite is set only in the disconnect branch below, so the upload service
				// restarts once per reconnection to Wi-Fi rather than on every broadcast.
				if(HandlerUtil.wifiWaite==true)
				{
					HandlerUtil.wifiWaite=false;
					myApp.setWifi(true);
					myApp.setFirstUp(true);
					
					Intent sintent = new Intent();
					sintent.setAction("action.UpFileService");
					context.startService(sintent);
				}
				 
				  // netcon is set true at the top of this method, so this service start follows
				  // every connected-Wi-Fi broadcast.
				  if (HandlerUtil.netcon){
				  final Intent serviceLauncher = new Intent("action.AutoUpPicService");
				   mcontext.startService(serviceLauncher);
				 }
				
			}
			else
			{
				// This covers a mobile link or Wi-Fi that is still connecting: upload stays true,
				// but MyApp records that Wi-Fi is not available.
				myApp.setWifi(false);
			}
		} 
		else
		{
			/**
			*网络中断
			**/
			myApp.setWifi(false);
			HandlerUtil.upload = false;
			// This arms the restart of the upload service on the next Wi-Fi connection.
			HandlerUtil.wifiWaite = true;
			final Intent serviceLauncher = new Intent("action.UpFileService");
			context.stopService(serviceLauncher);
			try {
				// This waits 800 ms between stopping the service and resetting its counters, and
				// it blocks the thread running onReceive for that time.
				Thread.sleep(800);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The counters are reset so that the next upload session counts from zero and is
			// treated as a first upload.
			myApp.setUpFile(false);
			myApp.setFirstUp(true);
			myApp.setUpOne(false);
			myApp.setUpCount(0);
			myApp.setFileCount(0);
			CheckUpdateTable.updateState(context,context.getResources().getString(R.string.upload_wait));
			Toast.makeText(context, "您的网络连接已中断!", Toast.LENGTH_LONG).show();
			
			// A noid of -1 or 0 means no background download is showing a notification. Resetting
			// noid to -1 afterwards means one failure notice is posted per download.
			if(HandlerUtil.noid!=-1 && HandlerUtil.noid!=0){//如果是后台下载就发送通知
				manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notifi = new Notification();  
				notifi.when = System.currentTimeMillis();
				notifi.icon = R.drawable.notif_log;
				notifi.tickerText = "下载通知";
				notifi.defaults=Notification.DEFAULT_SOUND;
				notifi.contentView = new RemoteViews(context.getPackageName(), R.layout.content_view);  
                notifi.flags|=Notification.FLAG_AUTO_CANCEL; 

                Intent intent2 = new Intent();  
                // The PendingIntent wraps an empty Intent. FLAG_AUTO_CANCEL dismisses the
                // notification when it is tapped.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent2, 0);  
                notifi.setLatestEventInfo(context, " 下载失败", "网络中断下载失败", contentIntent);  

		        // Reusing the download's notification id replaces that notification with this
		        // failure message.
		        manager.notify(HandlerUtil.noid, notifi); 
				HandlerUtil.over=true;
				HandlerUtil.noid=-1;
			}
		}
	}
}
