// Stand-in for the Weibo share SDK 3.x: base of the requests sent to Weibo.
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {

	public String transaction;
}
