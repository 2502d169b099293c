// Stand-in for the WeChat open SDK (old com.tencent.mm.sdk): makes an API handle that checks a share request and prints what would be shared, without network.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {

			@Override
			public boolean registerApp(String appId) {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				if (!(req instanceof SendMessageToWX.Req)) {
					return false;
				}
				SendMessageToWX.Req send = (SendMessageToWX.Req) req;
				if (send.message == null || !(send.message.mediaObject instanceof WXWebpageObject)) {
					return false;
				}
				String url = ((WXWebpageObject) send.message.mediaObject).webpageUrl;
				if (url == null || url.length() == 0) {
					return false;
				}
				String to = send.scene == SendMessageToWX.Req.WXSceneTimeline ? "Moments" : "friend";
				System.out.println("WeChat share to " + to + ": " + send.message.title + " " + url);
				return true;
			}
		};
	}
}
