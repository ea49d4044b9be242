/*
 * On a package-removed broadcast for a package whose data string contains com.solvolia.activity,
 * this receiver blanks the stored versionCode. It also resets the firstintrod and firstfaminfo
 * flags to "0" in the ndsuserInfo preferences and deletes the files under nds/temp on external
 * storage.
 */
package com.solvolia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.solvolia.util.file.FileUtil;

/**
 * 捕获软件包移除广播
 */
public class PackageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String packageName = intent.getDataString();
		Log.e("更新包", packageName);
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
			// The data string has the form "package:name", so a substring test is used, and it
			// accepts any package name containing this text.
			if (packageName.indexOf("com.solvolia.activity") >= 0) {
				SharedPreferences spf = context.getSharedPreferences(
						"ndsuserInfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor spemp = spf.edit();
				spemp.putString("versionCode", "");
				spemp.putString("firstintrod", "0");
				spemp.putString("firstfaminfo", "0");
				spemp.commit();
				String tempDir = Environment.getExternalStorageDirectory()
						+ "/nds/temp/";
				FileUtil.deleteAllFile(tempDir);
			}
		}
	}
}
