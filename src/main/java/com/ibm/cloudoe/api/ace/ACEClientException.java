package com.ibm.cloudoe.api.ace;

import com.ibm.cloudoe.api.CloudOEException;

import org.apache.wink.client.ClientWebException;

/**
 * Unchecked error from an ACE server call, carrying the HTTP status of the answer (-1 when there
 * was no answer).
 */
public class ACEClientException extends CloudOEException {

	private static final long serialVersionUID = 1L;

	private final int status;

	public ACEClientException(String message, int status) {
		super(message);
		this.status = status;
	}

	public ACEClientException(String message) {
		this(message, -1);
	}

	public ACEClientException(Throwable cause) {
		super(cause.getMessage(), cause);
		this.status = -1;
	}

	public ACEClientException(ClientWebException cwe) {
		super(cwe.getResponse().getMessage(), cwe);
		this.status = cwe.getResponse().getStatusCode();
	}

	public int getStatus() {
		return status;
	}

	/**
	 * A 404 becomes notFoundMessage, such as "Unknown app: name"; any other status keeps the
	 * original error.
	 */
	public static ACEClientException newException(ClientWebException cwe, String notFoundMessage) {
		return newException(new ACEClientException(cwe), notFoundMessage);
	}

	public static ACEClientException newException(ACEClientException ace, String notFoundMessage) {
		if (ace.getStatus() == 404) {
			return new ACEClientException(notFoundMessage, 404);
		}
		return ace;
	}
}
