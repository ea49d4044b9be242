package com.solvolia.activity.image;

import android.content.Context;

/**
 * Zoomable page of the picture gallery. The screen size given at construction is used to fit the
 * picture until the view has been laid out with its own size.
 */
public class MyImageView extends PhotoView {

	private int screenWidth;
	private int screenHeight;

	public MyImageView(Context context, int w, int h) {
		super(context);
		this.screenWidth = w;
		this.screenHeight = h;
	}

	@Override
	protected int getViewWidth() {
		int width = super.getViewWidth();
		return width > 0 ? width : screenWidth;
	}

	@Override
	protected int getViewHeight() {
		int height = super.getViewHeight();
		return height > 0 ? height : screenHeight;
	}

}
