/*
 * Shares a web page through the SDK without showing a layout. onCreate builds a webpage message
 * from the shareUrl and name extras and loads the cover extra with ImageLoader. share then sends
 * the request and finishes. A loaded cover becomes the thumbnail, and a failed load still shares
 * the page, without one. A type of 2 picks the timeline scene; any other value, or none, picks the
 * session scene.
 */
package net.it577.decorate.wxapi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import net.it577.decorate.activity.ImageBrowseAcitvity;

/**
 * 分享网页到微信：type 1 好友，type 2 朋友圈；封面作缩略图
 */
public class WXEntryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = getIntent().getStringExtra("shareUrl");
		final WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = webpage;
		msg.title = getIntent().getStringExtra("name");
		ImageLoader.getInstance().loadImage(getIntent().getStringExtra("cover"),
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						msg.setThumbImage(loadedImage);
						share(msg);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						share(msg);
					}
				});
	}

	private void share(WXMediaMessage msg) {
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// A time-based transaction tag, so each request is labelled apart from earlier ones.
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		req.scene = getIntent().getIntExtra("type", 1) == 2 ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		// Sends through the static api held by ImageBrowseAcitvity, which must already be set up.
		ImageBrowseAcitvity.api.sendReq(req);
		finish();
	}
}
