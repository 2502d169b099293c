/*
 * Holds a Project together with a Login user, with plain getters and setters and no other logic.
 */
package net.it577.decorate.entity;

//用来获取list<Collection>
public class Collection {
	
	private Project project;
	private Login user;
	public Project getProject() {
		return project;
	}
	public void setProject(Project project) {
		this.project = project;
	}
	public Login getUser() {
		return user;
	}
	public void setUser(Login user) {
		this.user = user;
	}
	
	

	

}
