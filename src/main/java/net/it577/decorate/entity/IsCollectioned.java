/*
 * Holds a single int field with a getter and setter; no value is checked or limited.
 */
package net.it577.decorate.entity;

//判断项目是否已经被当前登录用户收藏
public class IsCollectioned {

	private int isCollectioned;
	public int getIsCollectioned() {
		return isCollectioned;
	}
	public void setIsCollectioned(int isCollectioned) {
		this.isCollectioned = isCollectioned;
	}
	
}
