/*
 * Comment on a case from server JSON, with its text, a ready-made relative-time string and the
 * related diary.
 */
package net.it577.decorate.entity;

public class CasesComment {

	private String id;
	private String tid;
	private String caseName;
	private String info;
	private String timeAgo;
	private Blog log;
	public String getId() {
		return id;
	}
	public String getTid() {
		return tid;
	}
	public String getCaseName() {
		return caseName;
	}
	public String getInfo() {
		return info;
	}
	public String getTimeAgo() {
		return timeAgo;
	}
	public Blog getLog() {
		return log;
	}
}
