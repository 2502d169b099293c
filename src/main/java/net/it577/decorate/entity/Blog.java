/*
 * Diary entry parsed from server JSON, with its text, cover, images, counts, linked project and
 * author. After parsing, laud is the only method that changes it, updating laudUsers and laudNum
 * for a local like or unlike.
 */
package net.it577.decorate.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Blog {

	private String id;
	private String projectId;
	private int type;
	private String typeInfo;
	private String name;
	private String info;
	private String date;
	private String cover;
	private int commentNum;
	private int laudNum;
	private String[] laudUsers;
	private String[] images;
	private String shareUrl;
	private Project project;
	private Login user;
	public String getId() {
		return id;
	}
	public String getProjectId() {
		return projectId;
	}
	public int getType() {
		return type;
	}
	public String getTypeInfo() {
		return typeInfo;
	}
	public String getName() {
		return name;
	}
	public String getInfo() {
		return info;
	}
	public String getDate() {
		return date;
	}
	public String getCover() {
		return cover;
	}
	public int getCommentNum() {
		return commentNum;
	}
	public int getLaudNum() {
		return laudNum;
	}
	public String[] getLaudUsers() {
		return laudUsers;
	}
	public String[] getImages() {
		return images;
	}
	public String getShareUrl() {
		return shareUrl;
	}
	public Project getProject() {
		return project;
	}
	public Login getUser() {
		return user;
	}
	/** Adds or takes back that user's like, as log/laud does on the server. */
	public void laud(String uid, boolean add) {
		List<String> users = new ArrayList<String>();
		// A null array from the JSON is treated as no likes.
		if (laudUsers != null) {
			users.addAll(Arrays.asList(laudUsers));
		}
		// Removing before adding keeps a single copy of the uid. For example, ["3","7"] liked
		// again by "7" stays ["3","7"].
		users.remove(uid);
		if (add) {
			users.add(uid);
		}
		laudNum += add ? 1 : -1;
		// The array is replaced on each call, so arrays returned earlier by getLaudUsers keep
		// their old contents.
		laudUsers = users.toArray(new String[0]);
	}
}
