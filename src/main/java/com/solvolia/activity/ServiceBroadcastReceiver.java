/*
 * Starts UpPicService when the boot-completed broadcast arrives. Any other action is only logged
 * under the tag held in tag.
 */
package com.solvolia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solvolia.service.UpPicService;

public class ServiceBroadcastReceiver extends BroadcastReceiver {

	String tag = "IMSIChangeService";
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(tag, action);
		if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			Intent serviceLauncher = new Intent(context, UpPicService.class);
			context.startService(serviceLauncher);
			Log.i("ServiceBroadcastReceiver", "StockService loaded at start");
		}
	}

}
