/*
 * Signals a missing associated repository by passing the not-found HTTP status and a localized
 * message key, with no message arguments, to CloudServerException.
 */
package com.ibm.cloudoe.ace.server;

import com.ibm.cloudoe.ace.util.LocalizedMessage;

import org.apache.wink.common.http.HttpStatus;

/**
 * Exception thrown when no associated repository was found.
 */
public class RepoNotFoundException extends CloudServerException {
	private static final long serialVersionUID = -4799699187061531791L;

	public RepoNotFoundException() {
		super(HttpStatus.NOT_FOUND.getCode(), LocalizedMessage.NO_ASSOCIATED_REPOSITORY, new String[0]);
	}
}
