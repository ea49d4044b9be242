package com.solvolia.activity;

import android.content.Intent;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host setting: the app targets SDK 17, where Android still starts a service by an implicit intent
 * (action.UpPicService, action.UpFileService, …). Robolectric refuses every implicit service intent
 * whatever the target, so this lets them through, as a device does for such an app. Registered in
 * robolectric.properties.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ImplicitServiceShadow extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
	}
}
