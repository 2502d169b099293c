// Stand-in for the Weibo share SDK 3.x: a message of an image and a media object (e.g. a web page).
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

	public ImageObject imageObject;
	public BaseMediaObject mediaObject;
}
