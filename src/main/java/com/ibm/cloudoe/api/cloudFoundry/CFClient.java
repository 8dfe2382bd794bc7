package com.ibm.cloudoe.api.cloudFoundry;

import com.ibm.cloudoe.ace.rest.oauth.JsonWebToken;
import com.ibm.cloudoe.api.CloudOEClient;
import com.ibm.cloudoe.api.CloudOESearchEngine;
import com.ibm.cloudoe.api.ng.Application;
import com.ibm.cloudoe.api.ng.AuthToken;
import com.ibm.cloudoe.api.ng.LoginClient;
import com.ibm.cloudoe.api.ng.NGClient;
import com.ibm.cloudoe.api.ng.Organization;
import com.ibm.cloudoe.api.ng.Space;
import com.ibm.cloudoe.api.ng.UAAClient;
import com.ibm.cloudoe.api.ng.UAAUser;
import com.ibm.cloudoe.api.ng.User;

import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * The CloudOEClient for Cloud Foundry: signs in at the UAA and works on the Cloud Controller
 * through an NGClient.
 */
public class CFClient implements CloudOEClient {

	private String url;
	private String userID;
	private String password;
	private Locale locale;
	private NGClient ngClient;
	private String organization;
	private String space;

	@Override
	public void initialize(URL cloudControllerUrl, String userID, String password, Locale locale) {
		this.url = cloudControllerUrl.toExternalForm();
		this.userID = userID;
		this.password = password;
		this.locale = locale;
		this.ngClient = new NGClient(url, (String) null);
	}

	/**
	 * Works with a bearer token that was obtained elsewhere.
	 */
	public void initialize(Locale locale, URL cloudControllerUrl, String userID, String bearerToken) {
		this.url = cloudControllerUrl.toExternalForm();
		this.userID = userID;
		this.locale = locale;
		this.ngClient = new NGClient(url, bearerToken);
	}

	@Override
	public String login() {
		return login(null, null);
	}

	/**
	 * Signs in with the password grant; the organization and space, when given, are the ones
	 * getDefaultSpaceGuid answers from.
	 */
	@Override
	public String login(String organization, String space) {
		AuthToken token = LoginClient.getInstance().getUserAuthToken(userID, password);
		ngClient = new NGClient(url, token);
		this.organization = organization;
		this.space = space;
		return token.getAuthToken();
	}

	@Override
	public void logout() {
		ngClient = new NGClient(url, (String) null);
	}

	/**
	 * Creates the UAA user and the Cloud Controller user with the same guid, as ACE's privileged
	 * client.
	 */
	@Override
	public void addUser(String userID, String password) {
		UAAUser uaaUser = NGClient.getPriviledgedUAAClient().createUser(userID, password);
		NGClient.getPriviledgedClient().createUser(new User(), uaaUser);
	}

	@Override
	public void deleteUser(String userID) {
		UAAClient uaaClient = NGClient.getPriviledgedUAAClient();
		UAAUser uaaUser = uaaClient.getUserByName(userID);
		if (uaaUser != null) {
			NGClient privileged = NGClient.getPriviledgedClient();
			privileged.delete(privileged.getUser(uaaUser.getGuid()));
			uaaClient.deleteUser(uaaUser.getGuid());
		}
	}

	@Override
	public void deleteApplication(String appName) {
		for (Application application : ngClient.getApplications(getDefaultSpaceGuid(), appName)) {
			ngClient.delete(application);
		}
	}

	@Override
	public String getUserID() {
		return userID;
	}

	@Override
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * There is no search engine in this mode, so callers always get null.
	 */
	@Override
	public CloudOESearchEngine getSearchEngine() {
		return null;
	}

	@Override
	public NGClient getNGClient() {
		return ngClient;
	}

	public void setAuthToken(String authToken) {
		ngClient.setAuthToken(authToken);
	}

	/**
	 * The space named at login, in the organization named at login; without names, the first
	 * space the user sees. Null when there is none.
	 */
	@Override
	public String getDefaultSpaceGuid() {
		String orgGuid = null;
		if (organization != null) {
			Organization org = ngClient.getOrganizationByName(organization);
			if (org == null) {
				return null;
			}
			orgGuid = org.getGuid();
		}
		Space[] spaces = ngClient.getSpaces(orgGuid, space);
		return spaces.length > 0 ? spaces[0].getGuid() : null;
	}

	/**
	 * The scopes of the current token.
	 */
	public String[] getAuthScope() {
		List<String> scope = JsonWebToken.decodeToken(ngClient.getAuthToken()).getScope();
		return scope == null ? new String[0] : scope.toArray(new String[scope.size()]);
	}
}
