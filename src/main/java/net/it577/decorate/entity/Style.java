/*
 * Read-only holder of an id and name; the fields are never assigned here.
 */
package net.it577.decorate.entity;

public class Style {

	private String id;
	private String name;
	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
}
