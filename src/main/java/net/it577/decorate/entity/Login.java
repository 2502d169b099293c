/*
 * User data returned by login: a numeric uid, avatar URL, theme name, type text and project id.
 * LogActivity stores it through UserService and passes getUid to DemoHXSDKHelper.
 */
package net.it577.decorate.entity;

public class Login {

	private int uid;
	private String headerImageUrl;
	private String themeName;
	private String typeInfo;
	private String projectId;
	public int getUid() {
		return uid;
	}
	public String getHeaderImageUrl() {
		return headerImageUrl;
	}
	public String getThemeName() {
		return themeName;
	}
	public String getTypeInfo() {
		return typeInfo;
	}
	public String getProjectId() {
		return projectId;
	}
}
