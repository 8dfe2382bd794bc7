package com.ibm.cloudoe.api;

import com.ibm.cloudoe.ace.configuration.ACEConfiguration;
import com.ibm.cloudoe.api.cloudFoundry.CFClient;

import java.net.URL;
import java.util.Locale;

public class CloudOEClientFactory {

	/**
	 * Create a CloudOEClient for the specified Cloud Controller.
	 * 
	 * @param cloudControllerUrl
	 *            the Cloud Controller URL.
	 * @param userID
	 *            the user ID.
	 * @param password
	 *            the password for the user ID.
	 * @param locale
	 *            the locale to be used on requests.
	 * @return a CloudOEClient for interacting with the Cloud Controller.
	 */
	public CloudOEClient newCloudOEClient(URL cloudControllerUrl, String userID,
			String password, Locale locale) {
		// The two overloads differ only in argument order. Putting the URL first selects password
		// login, and putting the locale first selects bearer-token login.
		return createCloudFoundryClient(cloudControllerUrl, userID, password,
				locale);
	}

	/**
	 * Create a CloudOEClient for the specified Cloud Controller using the
	 * specified bearer token.
	 * 
	 * @param locale
	 *            the locale to be used in requests.
	 * @param cloudControllerUrl
	 *            the CloudOE Controller URL.
	 * @param userID
	 *            the user ID.
	 * @param bearerToken
	 *            the bearer token.
	 * @return a CloudOEClient for interacting with the Cloud Controller.
	 */
	public CloudOEClient newCloudOEClient(Locale locale,
			URL cloudControllerUrl, String userID, String bearerToken) {
		// The bearer-token path always builds a CFClient directly and ignores the configured
		// implementation. It uses CFClient's own initialize overload, with the locale first and
		// the token in place of the password.
		CFClient cloud = new CFClient();
		cloud.initialize(locale, cloudControllerUrl, userID, bearerToken);
		return cloud;
	}

	/**
	 * The implementation class comes from the "CloudOEClient" configuration value, so this path
	 * may return a client other than CFClient.
	 */
	private CloudOEClient createCloudFoundryClient(URL cloudControllerUrl,
			String userID, String password, Locale locale) {
		CloudOEClient cloud = ACEConfiguration.getInstance()
				.getValueAsInstance(
						"CloudOEClient",
						CloudOEClient.class);
		cloud.initialize(cloudControllerUrl, userID, password, locale);
		return cloud;
	}

}
