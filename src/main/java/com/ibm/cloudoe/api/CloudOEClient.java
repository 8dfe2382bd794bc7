/*
 * Declares what a cloud controller client offers: initializing with a controller URL, user,
 * password and locale, logging in and out, adding and deleting users, deleting applications, and
 * reaching a search engine and an NG client.
 */
package com.ibm.cloudoe.api;

import com.ibm.cloudoe.api.ng.NGClient;

import java.net.URL;
import java.util.Locale;

public interface CloudOEClient {

	public static final String SERVICE_NAME_DELIMITER = "-";

	/* General CloudOE Client methods */
	void initialize(URL cloudControllerUrl, String userID, String password,
			Locale locale);

	String login();

	String login(String userID, String password);

	void logout();

	void addUser(String userID, String password);

	void deleteApplication(String appName);

	String getUserID();

	void deleteUser(String userID);

	void setLocale(Locale locale);

	CloudOESearchEngine getSearchEngine();

	/*
	 * NG specific methods
	 */

	NGClient getNGClient();

	String getDefaultSpaceGuid();

}
