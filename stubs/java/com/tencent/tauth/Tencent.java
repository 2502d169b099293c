// Stand-in for the QQ open SDK (com.tencent.tauth): shares to QQ or Qzone by printing what would be shared and reporting to the listener at once, without network.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

	private Tencent() {}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		String title = params.getString("title");
		String targetUrl = params.getString("targetUrl");
		if (title == null || title.length() == 0 || targetUrl == null || targetUrl.length() == 0) {
			listener.onError(new UiError(-6, "title or targetUrl missing", null));
			return;
		}
		String to = params.getInt("cflag") == 0x01 ? "Qzone" : "QQ";
		System.out.println("QQ share to " + to + ": " + title + " " + targetUrl);
		JSONObject result = new JSONObject();
		try {
			result.put("ret", 0);
		} catch (JSONException e) {
			listener.onError(new UiError(-1, e.getMessage(), null));
			return;
		}
		listener.onComplete(result);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// results are reported at once by shareToQQ
	}
}
