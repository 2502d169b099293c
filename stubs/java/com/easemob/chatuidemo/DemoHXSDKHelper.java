// Stand-in for the Easemob chat SDK helper: remembers in-process who has logged in to the chat service.
package com.easemob.chatuidemo;

public class DemoHXSDKHelper {

	private static DemoHXSDKHelper instance;
	private boolean logined;
	private String username;

	private DemoHXSDKHelper() {}

	public static synchronized DemoHXSDKHelper getInstance() {
		if (instance == null) {
			instance = new DemoHXSDKHelper();
		}
		return instance;
	}

	public void login(String username) {
		this.username = username;
		logined = true;
	}

	public boolean isLogined() {
		return logined;
	}
}
