// Stand-in for the JPush push SDK: the notification builder the app configures.
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {
	public int statusBarDrawable;

	public BasicPushNotificationBuilder(Context context) {
	}
}
