// Stand-in for the Weibo share SDK 3.x: an image to share.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject {

	private Bitmap image;

	public void setImageObject(Bitmap bitmap) {
		image = bitmap;
	}
}
