// Stand-in for the Easemob chat screen: a plain screen naming the peer from the extras "username" and "userId".
package com.easemob.chatuidemo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class ChatActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setText("与 " + getIntent().getStringExtra("username") + " 沟通 ("
				+ getIntent().getStringExtra("userId") + ")");
		setContentView(text);
	}
}
