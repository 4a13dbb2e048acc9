/*
 * Plain holder for one user's name, email and two flags, filled either through the four-argument
 * constructor or through the no-argument one plus setters.
 */
package com.garnolor.rdm.manager.config;

import com.garnolor.dqc.commons.util.AssertUtil;

public class RdmUserConfig {
	private String name;
	private String email;
	private boolean system;
	private boolean permissionsEditor;


	/**
	 * With this constructor both flags stay false until their setters are called.
	 */
	public RdmUserConfig() {
	}


	public RdmUserConfig(String name, String email, boolean system, boolean permissionsEditor) {
		super();
		this.name = name;
		this.email = email;
		this.system = system;
		this.permissionsEditor = permissionsEditor;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getEmail() {
		return email;
	}


	public void setEmail(String email) {
		this.email = email;
	}


	public void setSystem(boolean system) {
		this.system = system;
	}


	public boolean isSystem() {
		return system;
	}


	public boolean isPermissionsEditor() {
		return permissionsEditor;
	}

	public void setPermissionsEditor(boolean permissionsEditor) {
		this.permissionsEditor = permissionsEditor;
	}

	/**
	 * Only the name is required; email and both flags are not checked.
	 */
	public void validate() {
		AssertUtil.assertNotNull(name, "Name can't be null.");
	}
}
