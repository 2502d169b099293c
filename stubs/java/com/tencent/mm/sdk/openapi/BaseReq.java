// Stand-in for the WeChat open SDK (old com.tencent.mm.sdk): base of the requests sent to WeChat.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {

	public String transaction;
}
