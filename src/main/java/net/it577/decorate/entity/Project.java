/*
 * Renovation project parsed from server JSON. Each category comes as a numeric id paired with
 * display text (type/typeInfo, styleId/styleInfo, houseType/houseTypeInfo, yearId/yearInfo,
 * method/methodInfo). It also holds the people involved, address, size, cover, owner and a list of
 * DetailType counts. info is the only field with a setter, so it is the only one that can change
 * after parsing.
 */
package net.it577.decorate.entity;

import java.util.List;

public class Project {

	private int id;
	private String name;
	private String info;
	private String address;
	/**
	 * Size is kept as text, not as a number.
	 */
	private String size;
	private int type;
	private String typeInfo;
	private int styleId;
	private String styleInfo;
	private int houseType;
	private String houseTypeInfo;
	private int yearId;
	private String yearInfo;
	private int method;
	private String methodInfo;
	private String company;
	private String designer;
	private String manager;
	private String cover;
	private Login user;
	/**
	 * Gson leaves this null when the JSON has no typeList field.
	 */
	private List<DetailType> typeList;
	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}
	public String getAddress() {
		return address;
	}
	public String getSize() {
		return size;
	}
	public int getType() {
		return type;
	}
	public String getTypeInfo() {
		return typeInfo;
	}
	public int getStyleId() {
		return styleId;
	}
	public String getStyleInfo() {
		return styleInfo;
	}
	public int getHouseType() {
		return houseType;
	}
	public String getHouseTypeInfo() {
		return houseTypeInfo;
	}
	public int getYearId() {
		return yearId;
	}
	public String getYearInfo() {
		return yearInfo;
	}
	public int getMethod() {
		return method;
	}
	public String getMethodInfo() {
		return methodInfo;
	}
	public String getCompany() {
		return company;
	}
	public String getDesigner() {
		return designer;
	}
	public String getManager() {
		return manager;
	}
	public String getCover() {
		return cover;
	}
	public Login getUser() {
		return user;
	}
	public List<DetailType> getTypeList() {
		return typeList;
	}
}
