/*
 * Holds two settings, an int showImage and a String serviceUid, with plain getters and setters.
 */
package net.it577.decorate.entity;

public class Setting {

	private int showImage;
	private String serviceUid;
	public String getServiceUid() {
		return serviceUid;
	}
	public void setServiceUid(String serviceUid) {
		this.serviceUid = serviceUid;
	}
	public int getShowImage() {
		return showImage;
	}
	public void setShowImage(int showImage) {
		this.showImage = showImage;
	}
	
	
}
