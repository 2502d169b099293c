// Stand-in for the Weibo share SDK 3.x: the callback that receives a share's result.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

	interface Response {

		void onResponse(BaseResponse baseResp);
	}
}
