/*
 * Read-only holder of a numeric id and an image URL string.
 */
package net.it577.decorate.entity;

public class UserTheme {

	private int id;
	private String imgUrl;
	public int getId() {
		return id;
	}
	public String getImgUrl() {
		return imgUrl;
	}
}
