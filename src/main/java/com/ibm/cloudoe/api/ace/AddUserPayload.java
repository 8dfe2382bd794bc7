package com.ibm.cloudoe.api.ace;

/**
 * Body of the add-user request: the new user's email id and password.
 */
public class AddUserPayload {

	private String email;
	private String password;

	public AddUserPayload() {
	}

	public AddUserPayload(String email, String password) {
		this.email = email;
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
