/*
 * Posts a runnable to a view after one frame's delay at sixty frames per second.
 */
package com.solvolia.activity.image;

import android.view.View;

public class Compat {
	private static final int SIXTY_FPS_INTERVAL = 1000 / 60;
 	public static void postOnAnimation(View view, Runnable runnable) {
 		view.postDelayed(runnable, SIXTY_FPS_INTERVAL);
 	}

}
