// Stand-in for the WeChat open SDK (old com.tencent.mm.sdk): a web page to share, given by its URL.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

	public String webpageUrl;
}
