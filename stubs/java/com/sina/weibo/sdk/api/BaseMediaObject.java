// Stand-in for the Weibo share SDK 3.x: base type of the media a Weibo message carries.
package com.sina.weibo.sdk.api;

public abstract class BaseMediaObject {
}
