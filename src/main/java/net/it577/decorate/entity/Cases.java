/*
 * Case item from server JSON with a cover, text, images and the linked diary.
 */
package net.it577.decorate.entity;

public class Cases {

	private String id;
	private String name;
	private String cover;
	private String info;
	/**
	 * The cover size is held as doubles, so callers that need int sizes must convert it.
	 */
	private double imageWidth;
	private double imageHeight;
	private String[] images;
	private Blog log;
	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getCover() {
		return cover;
	}
	public String getInfo() {
		return info;
	}
	public double getImageWidth() {
		return imageWidth;
	}
	public double getImageHeight() {
		return imageHeight;
	}
	public String[] getImages() {
		return images;
	}
	public Blog getLog() {
		return log;
	}
}
