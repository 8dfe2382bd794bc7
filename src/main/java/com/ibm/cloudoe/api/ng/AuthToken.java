package com.ibm.cloudoe.api.ng;

import com.ibm.cloudoe.ace.rest.oauth.JsonWebToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Authentication token that holds OAuth access_token and refresh_token information.
 *
 * Automatically renews the access_token as it expires when the getUpToDateAuthToken() is called
 */
public class AuthToken {

	/* milliseconds per second */
	static final int SECONDS = 1000;

	/**
	 * Percent of time between grant and expiration to refresh auth token
	 */
	public static final int REFRESH_PERCENT = 5;

	/** Minimum refresh time */
	public static final int REFRESH_MINIMUM = 60 * SECONDS;

	private static final Logger logger = LoggerFactory.getLogger(AuthToken.class);

	private String authToken;
	/**
	 * Null when built with an explicit refresh time; refresh() sets it to the new token's.
	 */
	JsonWebToken jsonToken;  // decoded form of the access token
	private String refreshToken;
	/**
	 * Defaults to false, so refresh() uses the refresh token unless setIsPriviledged(true) was
	 * called.
	 */
	private boolean isPrivledged;
	private long refreshTime;

	/**
	 * Constructs the AuthToken
	 * 
	 * @param bearerToken
	 *            (formerly access_token) authorization token
	 */
	public AuthToken(String bearerToken) {
		authToken = stripBearer(bearerToken);
		// The "bearer " prefix must be removed before decoding, or the prefix would be decoded as
		// part of the token.
		jsonToken = JsonWebToken.decodeToken(authToken);
		refreshTime = calculateRefreshTime();
	}

	/**
	 * Constructs the AuthToken
	 * 
	 * @param bearerToken
	 *            (formerly access_token) authorization token
	 * @param refreshToken
	 *            refresh token
	 */
	public AuthToken(String bearerToken, String refreshToken) {
		authToken = stripBearer(bearerToken);
		this.refreshToken = refreshToken;
		jsonToken = JsonWebToken.decodeToken(authToken);
		refreshTime = calculateRefreshTime();
	}

	/**
	 * Constructs the AuthToken including a refresh time
	 * 
	 * @param bearerToken
	 *            (formerly access_token) authorization token
	 * @param refreshToken
	 *            refresh token
	 * @param refreshTime
	 *            the time from the epoch in milliseconds after which this token is refreshed
	 */
	public AuthToken(String bearerToken, String refreshToken, long refreshTime) {
		// Takes the given refresh time as is; the token is not decoded, so getJsonToken returns
		// null.
		authToken = stripBearer(bearerToken);
		this.refreshToken = refreshToken;
		this.refreshTime = refreshTime;
	}

	/**
	 * Since log in returns "bearer XXXXXX", strip off the bearer part
	 * 
	 * @param token the token
	 * @return the token without the bearer prefix
	 */
	public static String stripBearer(String token) {
		// Matches the prefix in any case: "Bearer abc" gives "abc". The 7 is the length of "bearer
		// ".
		if (token.toLowerCase().startsWith("bearer ")) {
			token = token.substring(7);
		}
		return token;
	}

	/**
	 * Calculate time to refresh auth token
	 *
	 * @return the time to refresh the token
	 */
	private long calculateRefreshTime() {		
		// The token's exp is in seconds; scaled to milliseconds to compare with currentTimeMillis.
		long expires = (Long.parseLong(jsonToken.getExp())) * SECONDS;
		long expireLength = expires - System.currentTimeMillis();
		// For one hour left, 5% is 180,000 ms, so refresh comes 3 minutes before expiry. For ten
		// minutes left, 5% is 30 s, so the 60 s minimum applies. An already expired token gives a
		// time in the past.
		long refreshInTime = (expireLength * REFRESH_PERCENT) / 100L;
		if (refreshInTime < REFRESH_MINIMUM) {
			refreshInTime = REFRESH_MINIMUM;
		}
		long time = expires - refreshInTime;

		return time;
	}

	/**
	 * Indicates that this is a priviledged auth token from system services
	 * 
	 * @param priviledged true if this is a priviledges auth token
	 */
	void setIsPriviledged(boolean priviledged) {
		isPrivledged = priviledged;
	}

	/**
	 * Returns the authorization token
	 *
	 * @return authorization token
	 */
	public String getAuthToken() {
		// The prefix is always added back in lower case.
		return "bearer " + authToken; //$NON-NLS-1$
	}

	/**
	 * Returns the authorization token
	 * 
	 * Will update token if it is expired
	 * 
	 * @return authorization token
	 */
	public String getUpToDateAuthToken() {
		if (isExpired()) {
			refresh();
		}
		return getAuthToken();
	}

	/**
	 * Is Expired.
	 *
	 * @return true, if the refresh time has expired
	 */
	public boolean isExpired() {
		long currentTime = System.currentTimeMillis();
		// Compares against the refresh time, not the real expiry, so this turns true before the
		// token lapses.
		return currentTime > refreshTime;
	}

	/**
	 * Returns the refresh token
	 * 
	 * @return refresh token
	 */
	public String getRefreshToken() {
		return refreshToken;
	}

	/**
	 * Returns the token refresh time
	 * 
	 * @return refresh time
	 */
	public long getRefreshTime() {
		return refreshTime;
	}
	
	/**
	 * Returns the json token structure of this AuthToken
	 * 
	 * @return json web token
	 */
	public JsonWebToken getJsonToken() {
		return jsonToken;
	}

	/**
	 * Copy everything from another AuthToken (used when refreshing)
	 * @param from the authToken to copy from
	 */
	private void copyFrom(AuthToken from) {
		authToken = from.authToken;
		jsonToken = from.jsonToken;
		isPrivledged = from.isPrivledged;
		refreshToken = from.refreshToken;
		refreshTime = from.refreshTime;
	}

	/**
	 * Refreshes the authorization token
	 */
	public synchronized void refresh() {
		// only refresh if it needs refeshing
		if (isExpired()) {
			if (isPrivledged) {
				logger.debug("refreshing priviledged client auth token"); //$NON-NLS-1$
				AuthToken token = LoginClient.getInstance().getPrivledgedAuthToken();
				copyFrom(token);
			} else {
				AuthToken token =  LoginClient.getInstance().refreshAuthToken(refreshToken);
				copyFrom(token);
			}
		}
	}
	
	

}
