package com.solvolia.activity;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host setting: ViewPagerActivity hosts its pages through LocalActivityManager, which launches them
 * through ActivityThread; on SDK 35 that asks whether the intent is an SDK-sandbox activity using the
 * system context, which Robolectric's ActivityThread does not have. This host has no SDK sandbox, so
 * the answer is no. Registered in robolectric.properties.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class NoSdkSandboxShadow {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
