/*
 * Plain holder for an info text, an int is_success value, a creation time string and a web URL,
 * read and written only through getters and setters.
 */
package net.it577.decorate.entity;

public class Information {
	private String info;
	private int is_success;
	private String create_time;
	private String webUrl;
	
	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}
	public int getIs_success() {
		return is_success;
	}
	public void setIs_success(int is_success) {
		this.is_success = is_success;
	}
	public String getCreate_time() {
		return create_time;
	}
	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}
	public String getWebUrl() {
		return webUrl;
	}
	public void setWebUrl(String webUrl) {
		this.webUrl = webUrl;
	}
	
	
}
