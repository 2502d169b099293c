/*
 * Poem record from server JSON with a numeric id, author uid, type and text.
 */
package net.it577.decorate.entity;

public class Poetry {

	private int id;
	private int uid;
	private int type;
	private String info;
	public int getId() {
		return id;
	}
	public int getUid() {
		return uid;
	}
	public int getType() {
		return type;
	}
	public String getInfo() {
		return info;
	}
}
