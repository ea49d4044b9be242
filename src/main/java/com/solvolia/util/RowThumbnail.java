package com.solvolia.util;

import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.solvolia.activity.R;

/**
 * A list row's thumbnail request, kept on the row's icon. When the row view is reused for another
 * item, the earlier item's request is cancelled, so its late bitmap is not drawn over the new
 * item's icon.
 */
public final class RowThumbnail {

	private RowThumbnail() {
	}

	/** Cancels the request still pending for this icon, if there is one. */
	public static void cancel(ImageView icon) {
		Object pending = icon.getTag(R.id.lv_icon);
		if (pending instanceof ImageLoader.ImageContainer) {
			((ImageLoader.ImageContainer) pending).cancelRequest();
			icon.setTag(R.id.lv_icon, null);
		}
	}

	/** Keeps the request that draws into this icon, so that cancel can reach it. */
	public static void hold(ImageView icon, ImageLoader.ImageContainer request) {
		icon.setTag(R.id.lv_icon, request);
	}
}
