/*
 * Help entry from server JSON: a display name and a web page URL.
 */
package net.it577.decorate.entity;

public class Help {

	private String name;
	private String webUrl;
	public String getName() {
		return name;
	}
	public String getWebUrl() {
		return webUrl;
	}
}
