/*
 * Handles JPush broadcasts by action. Registration is ignored, and custom messages and received or
 * opened notifications are logged. Opening a notification whose extras carry JSON also launches
 * WebActivity on the URL stored under "webUrl".
 */
package net.it577.decorate.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import net.it577.decorate.activity.WebActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
        	// nothing to do on registration
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
        	System.out.println("收到了自定义消息。消息内容是：" + bundle.getString(JPushInterface.EXTRA_MESSAGE));
	            // 自定义消息不会展示在通知栏，完全要开发者写代码去处理
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())){
        	System.out.println("收到了通知");
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
        	System.out.println("用户点击打开了通知");
	            
	            if(bundle.getString(JPushInterface.EXTRA_EXTRA) != null){
	            	String data = bundle.getString(JPushInterface.EXTRA_EXTRA);
	            	JSONObject jObj;
					try {
						// A malformed extras string throws JSONException here. So does one lacking
						// "webUrl", because getString throws where optString would return an empty
						// string. The exception is only printed, so no activity opens.
						jObj = new JSONObject(data);
						String url = jObj.getString("webUrl");
						String code = jObj.optString("code");
			    		String strMsg = jObj.optString("msg");
			    		
			    		Intent it = new Intent(context, WebActivity.class);
			    		it.putExtra("url", url);
				    	// NEW_TASK is required to start an activity from a receiver's non-activity
				    	// context. CLEAR_TOP closes any activities stacked above an existing
				    	// WebActivity in the task.
				    	it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(it);

					} catch (JSONException e) {
						e.printStackTrace();
					}
	            }
        }
	}
}
