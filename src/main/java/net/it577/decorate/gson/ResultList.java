/*
 * Reply whose data field holds a list of T, alongside the inherited code and message.
 */
package net.it577.decorate.gson;

import java.util.List;

public class ResultList<T> extends Result {

	private List<T> data;
	public List<T> getData() {
		return data;
	}
}
