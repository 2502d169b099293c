/*
 * Server JSON item holding a single count, num. Project keeps a list of these.
 */
package net.it577.decorate.entity;

public class DetailType {

	private int num;
	public int getNum() {
		return num;
	}
}
