/*
 * Reply whose data field holds one object of type T, alongside the inherited code and message.
 */
package net.it577.decorate.gson;

public class ResultBean<T> extends Result {

	private T data;
	public T getData() {
		return data;
	}
}
