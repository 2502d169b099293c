/*
 * Booking form that takes a name, phone and city, and posts them with the current uid to
 * APPOINTMNET_CREATE. The city is picked in TextListViewActivity, which is started for a result,
 * and comes back through onActivityResult into cityId and the city label. Submit sends nothing
 * until all three are filled, and it closes the screen when the server returns code 1.
 */
package net.it577.decorate.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import net.it577.decorate.R;
import net.it577.decorate.gson.Result;
import net.it577.decorate.util.Constants;
import net.it577.decorate.util.HttpService;
import net.it577.decorate.util.UserService;

/**
 * 预约
 */
public class OrderActivity extends Activity {
	private EditText et_name;
	private EditText et_phone;
	private TextView tv_city;
	/**
	 * City id from the picker. It stays null until one is chosen, and null blocks submit.
	 */
	private String cityId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.order);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_title);
		TextView title = (TextView) findViewById(R.id.title_name);
		title.setText("预约");
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		et_name = (EditText) findViewById(R.id.et_order_name);
		et_phone = (EditText) findViewById(R.id.et_order_phone);
		tv_city = (TextView) findViewById(R.id.tv_order_city);
		RelativeLayout rl_city = (RelativeLayout) findViewById(R.id.rl_order_city);
		rl_city.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// onActivityResult tests the result code, not this request code.
				startActivityForResult(new Intent(OrderActivity.this, TextListViewActivity.class), 1002);
			}
		});
		TextView submit = (TextView) findViewById(R.id.right_title);
		submit.setText("提交");
		submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = et_name.getText().toString().trim();
				String phone = et_phone.getText().toString().trim();
				// Fields are trimmed and checked in the order name, phone, city. The first empty
				// one is reported and nothing is sent.
				if (name.equals("")) {
					Toast.makeText(getApplicationContext(), "请输入姓名", Toast.LENGTH_SHORT).show();
				} else if (phone.equals("")) {
					Toast.makeText(getApplicationContext(), "请输入手机号", Toast.LENGTH_SHORT).show();
				} else if (cityId == null) {
					Toast.makeText(getApplicationContext(), "请选择城市", Toast.LENGTH_SHORT).show();
				} else {
					Map<String, String> map = new HashMap<String, String>();
					// The uid comes from UserService and is sent as text alongside the form
					// fields.
					map.put("uid", UserService.getInstance(getApplicationContext()).getUid() + "");
					map.put("name", name);
					map.put("phone", phone);
					map.put("cityId", cityId);
					HttpService.getInstance().post(OrderActivity.this, Constants.APPOINTMNET_CREATE, map,
							new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									Result result = new Gson().fromJson(response, new TypeToken<Result>() {}.getType());
									// Code 1 means the booking succeeded and closes the screen.
									// Other codes show the server's message and leave the form
									// filled so it can be sent again.
									if (result.getCode() == 1) {
										Toast.makeText(getApplicationContext(), "预约成功", Toast.LENGTH_SHORT).show();
										finish();
									} else {
										Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
									}
								}
							});
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// TextListViewActivity 以 1002 返回所选城市
		if (resultCode == 1002) {
			// Any other result code, such as backing out of the picker, keeps the previous city
			// and label.
			cityId = data.getStringExtra("id");
			tv_city.setText(data.getStringExtra("name"));
		}
	}
}
