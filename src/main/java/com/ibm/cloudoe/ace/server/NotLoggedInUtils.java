package com.ibm.cloudoe.ace.server;

/**
 * Util object for creating the standard exception used to interrupt flow to trigger a 401 Not
 * Logged In response. A new exception instance is returned on each call.
 */
public class NotLoggedInUtils {

	/**
	 * Prebuilt JSON body carrying the same 401 status and message as NotLoggedInException.
	 */
	public final static String NOT_LOGGED_IN_MSG =
			"{ \"message\": \"User is not logged in\", \"status\": 401, \"isNLSEnabled\":true }";

	public static NotLoggedInException notLoggedIn() {
		return new NotLoggedInException();
	}

}
