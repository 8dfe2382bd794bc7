package com.ibm.cloudoe.ace.server;

import com.ibm.cloudoe.ace.util.LocalizedMessage;

import org.apache.wink.common.http.HttpStatus;

/**
 * Exception created by {@link NotLoggedInUtils} to pass control to the exception handling
 * mechanism.
 */
public class NotLoggedInException extends CloudServerException {

	private static final long serialVersionUID = 4541924439740501530L;

	/**
	 * Maps to HTTP 401 with the localized not-logged-in message and no message arguments.
	 */
	public NotLoggedInException() {
		super(HttpStatus.UNAUTHORIZED.getCode(), LocalizedMessage.USER_NOT_LOGGED_IN, new String[0]);
	}
}
