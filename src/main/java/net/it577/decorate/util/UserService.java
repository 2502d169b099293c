/*
 * A singleton over the USER_DETAILS shared preferences. login stores the user's uid, and a stored
 * 0 or a missing key both read as 0, which counts as logged out.
 */
package net.it577.decorate.util;

import android.content.Context;
import android.content.SharedPreferences;

import net.it577.decorate.entity.Login;

/**
 * 登录用户与应用设置，保存在 Constants.USER_DETAILS 文件中
 */
public class UserService {

	private static UserService instance;
	private SharedPreferences settings;

	private UserService() {}

	public static UserService getInstance(Context context) {
		if (instance == null) {
			instance = new UserService();
		}
		// The preferences handle is fetched again from the caller's context on every call, not
		// only when the singleton is first created.
		instance.settings = context.getSharedPreferences(Constants.USER_DETAILS, 0);
		return instance;
	}

	public void login(Login user) {
		settings.edit().putInt("uid", user.getUid()).commit();
	}

	public boolean isLogin() {
		return getUid() != 0;
	}

	public int getUid() {
		return settings.getInt("uid", 0);
	}

	public String getServiceUid() {
		return settings.getString("serviceUid", "");
	}

	public int getOnly() {
		return settings.getInt("only", 0);
	}
}
