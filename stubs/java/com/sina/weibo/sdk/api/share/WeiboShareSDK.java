// Stand-in for the Weibo share SDK 3.x: prints what would be shared and returns the result in an Intent, as Weibo would, but in-process.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WeiboShareSDK {

	private static final String EXTRA_ERR_CODE = "_weibo_resp_errcode";

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {

			@Override
			public boolean registerApp() {
				return true;
			}

			@Override
			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE) || handler == null) {
					return false;
				}
				BaseResponse resp = new BaseResponse();
				resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 2);
				handler.onResponse(resp);
				return true;
			}

			@Override
			public boolean sendRequest(Activity activity, BaseRequest request) {
				if (!(request instanceof SendMultiMessageToWeiboRequest)) {
					return false;
				}
				WeiboMultiMessage message = ((SendMultiMessageToWeiboRequest) request).multiMessage;
				int errCode = 2;
				if (message != null) {
					if (message.mediaObject instanceof WebpageObject) {
						WebpageObject page = (WebpageObject) message.mediaObject;
						System.out.println("Weibo share: " + page.title + " " + page.actionUrl);
						errCode = 0;
					} else if (message.imageObject != null) {
						System.out.println("Weibo share: image");
						errCode = 0;
					}
				}
				Intent result = new Intent();
				result.putExtra(EXTRA_ERR_CODE, errCode);
				// The Weibo SDK's result arrives later in an Intent from the Weibo app; here it
				// reaches the activity before sendRequest returns, and only if the activity
				// implements the handler.
				if (activity instanceof IWeiboHandler.Response) {
					handleWeiboResponse(result, (IWeiboHandler.Response) activity);
				}
				return true;
			}
		};
	}
}
