// Stand-in for WeChat's old open SDK: a picture, by path or as a bitmap.
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

public class WXImageObject implements WXMediaMessage.IMediaObject {
	public String imagePath;
	public Bitmap bitmap;

	public WXImageObject() {
	}

	public WXImageObject(Bitmap bmp) {
		bitmap = bmp;
	}

	public void setImagePath(String path) {
		imagePath = path;
	}
}
