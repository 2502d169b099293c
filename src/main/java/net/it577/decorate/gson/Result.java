/*
 * Base reply fields, a numeric code and a message, inherited by ResultBean and ResultList.
 */
package net.it577.decorate.gson;

public class Result {

	private int code;
	private String message;
	public int getCode() {
		return code;
	}
	public String getMessage() {
		return message;
	}
}
