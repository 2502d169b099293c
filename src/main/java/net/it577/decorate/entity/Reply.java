/*
 * Comment or reply from server JSON. replyList holds nested Reply objects, so replies form a tree.
 */
package net.it577.decorate.entity;

import java.util.List;

public class Reply {

	private int id;
	private int uid;
	private int pid;
	private String username;
	private String userheaderImageUrl;
	private String info;
	private String forUserName;
	private String timeAgo;
	/**
	 * Nested replies of the same type. Gson leaves this null when the JSON lacks the field.
	 */
	private List<Reply> replyList;
	public int getId() {
		return id;
	}
	public int getUid() {
		return uid;
	}
	public int getPid() {
		return pid;
	}
	public String getUsername() {
		return username;
	}
	public String getUserheaderImageUrl() {
		return userheaderImageUrl;
	}
	public String getInfo() {
		return info;
	}
	public String getForUserName() {
		return forUserName;
	}
	public String getTimeAgo() {
		return timeAgo;
	}
	public List<Reply> getReplyList() {
		return replyList;
	}
}
