/*
 * Login screen using a phone number and a text-message code. The code button posts only the phone
 * to USER_REGIST and, on code 1, starts a countdown on that button through TimeCountUtil. The
 * login button posts the phone and code to the same endpoint. On success, the returned Login is
 * stored by UserService, its uid is used to log in through DemoHXSDKHelper, and the screen closes;
 * otherwise the server's message is shown.
 */
package net.it577.decorate.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.easemob.chatuidemo.DemoHXSDKHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import net.it577.decorate.R;
import net.it577.decorate.entity.Login;
import net.it577.decorate.gson.Result;
import net.it577.decorate.gson.ResultBean;
import net.it577.decorate.util.Constants;
import net.it577.decorate.util.HttpService;
import net.it577.decorate.util.TimeCountUtil;
import net.it577.decorate.util.UserService;

/**
 * 手机号 + 验证码登录
 */
public class LogActivity extends Activity {
	private EditText et_phone;
	private EditText et_code;
	private Button bt_code;
	/**
	 * Shared parser, created in onCreate before any click listener can use it.
	 */
	private Gson gson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.log);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_title);
		TextView title = (TextView) findViewById(R.id.title_name);
		title.setText("登录");
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		gson = new Gson();
		et_phone = (EditText) findViewById(R.id.et_log_phone);
		et_code = (EditText) findViewById(R.id.et_log_code);
		bt_code = (Button) findViewById(R.id.bt_log_code);
		bt_code.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = et_phone.getText().toString().trim();
				// Only an empty phone is rejected here; its format is not checked.
				if (phone.equals("")) {
					Toast.makeText(getApplicationContext(), "请输入手机号", Toast.LENGTH_SHORT).show();
					return;
				}
				Map<String, String> param = new HashMap<String, String>();
				param.put("phone", phone);
				// Same endpoint as the login request, but sent with only the phone field.
				HttpService.getInstance().post(LogActivity.this, Constants.USER_REGIST, param,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								Result result = gson.fromJson(response, new TypeToken<Result>() {}.getType());
								if (result.getCode() == 1) {
									// 60000 ms in total with 1000 ms ticks gives a 60-second
									// countdown that updates once per second on the code button.
									new TimeCountUtil(LogActivity.this, 60000, 1000, bt_code).start();
								} else {
									Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
								}
							}
						});
			}
		});
		Button bt_login = (Button) findViewById(R.id.bt_log_login);
		bt_login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = et_phone.getText().toString().trim();
				String code = et_code.getText().toString().trim();
				// The phone is checked before the code, so only the first missing field is
				// reported.
				if (phone.equals("")) {
					Toast.makeText(getApplicationContext(), "请输入手机号", Toast.LENGTH_SHORT).show();
				} else if (code.equals("")) {
					Toast.makeText(getApplicationContext(), "请输入验证码", Toast.LENGTH_SHORT).show();
				} else {
					Map<String, String> param = new HashMap<String, String>();
					param.put("phone", phone);
					param.put("code", code);
					HttpService.getInstance().post(LogActivity.this, Constants.USER_REGIST, param,
							new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									ResultBean<Login> result = gson.fromJson(response,
											new TypeToken<ResultBean<Login>>() {}.getType());
									if (result.getCode() == 1) {
										// The login is stored first; then the uid is passed to
										// DemoHXSDKHelper as text, so uid 42 becomes "42".
										UserService.getInstance(getApplicationContext()).login(result.getData());
										DemoHXSDKHelper.getInstance().login(result.getData().getUid() + "");
										Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_SHORT).show();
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
}
