// Stand-in for the Weibo share SDK 3.x: a web page to share, with its text and thumbnail.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class WebpageObject extends BaseMediaObject {

	public String title;
	public String identify;
	public String description;
	public String actionUrl;
	public String defaultText;
	private Bitmap thumbImage;

	public void setThumbImage(Bitmap thumb) {
		thumbImage = thumb;
	}
}
