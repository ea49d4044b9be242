package com.solvolia.activity.image;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * Picture viewer screen. Its callers use only IMAGE_LOAD: the placeholder bitmap GalleryAdapter
 * shows on each page until the picture itself has been loaded (null shows nothing).
 */
public class ViewImageActivity extends Activity {

	public static Bitmap IMAGE_LOAD;

}
