// Stand-in for the WeChat open SDK (old com.tencent.mm.sdk): a message with a title, a description, a thumbnail and a media object.
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

public class WXMediaMessage {

	public interface IMediaObject {
	}

	public String title;
	public String description;
	public IMediaObject mediaObject;
	private Bitmap thumbImage;

	public void setThumbImage(Bitmap thumb) {
		thumbImage = thumb;
	}
}
