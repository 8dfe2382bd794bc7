/*
 * Serves the JAX-RS endpoints under /oauth that take a browser through an OAuth2
 * authorization-code login and through logout, against the login endpoint that NGClient supplies.
 * The login and auto_login endpoints store a random oauthState and the caller's aceState in the
 * HTTP session, then redirect to the authorize URI with both packed into the state parameter. The
 * callback endpoint checks that state, trades the code for a bearer token, stores it with a CSRF
 * token in the session, and sets cookies before redirecting back to aceState. The loginIfNecessary
 * endpoint compares a shared login cookie with this session and tells the client to log in, do
 * nothing or log out.
 */
package com.ibm.cloudoe.ace.rest.oauth;

import com.ibm.cloudoe.ace.configuration.ACEConfiguration;
import com.ibm.cloudoe.ace.datacache.DataCacheClient;
import com.ibm.cloudoe.ace.datacache.LoginCookieClient;
import com.ibm.cloudoe.ace.qradar.QRadarLogEntry;
import com.ibm.cloudoe.ace.qradar.QRadarLogger;
import com.ibm.cloudoe.ace.rest.HandlerBase;
import com.ibm.cloudoe.ace.server.CloudOEManager;
import com.ibm.cloudoe.ace.server.LoginSessionsStatisticsManager;
import com.ibm.cloudoe.ace.server.NotLoggedInException;
import com.ibm.cloudoe.api.CloudOEClient;
import com.ibm.cloudoe.api.ng.AuthToken;
import com.ibm.cloudoe.api.ng.LoginClient;
import com.ibm.cloudoe.api.ng.NGClient;

import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works on the request, response and uriInfo inherited from HandlerBase; each endpoint answers
 * with a plain word or a 307 temporary redirect.
 */
@Path("/oauth")
public class OAuthHandler extends HandlerBase {

	/**
	 * These paths are appended to NGClient.getLoginEndpoint() by getAuthUri, getAutoAuthUri and
	 * getLogoutUri.
	 */
	public static final String AUTHORIZE_PATH = "/oauth/authorize";
	public static final String AUTO_AUTHORIZE_PATH = "/oauth/authorize";
	public static final String LOGOUT_PATH = "/logout.do";
	public static final String TOKEN_PATH = "/oauth/token";
	public static final String USERINFO_PATH = "/userinfo";
	/**
	 * Name of the cookie whose presence makes sessionTimeout choose a local logout over a full SSO
	 * logout; getAuthCode refreshes it on each login.
	 */
	public static final String ACE_LOGIN_DURATION_COOKIE = "ace_login_duration";
	/**
	 * Seven days in seconds (7*24*60*60 = 604800), used as the max age of the login duration
	 * cookie.
	 */
	public static final int ACE_SESSION_TIMEOUT = 7 * 24 * 60 * 60;
	/**
	 * Header holding a comma-separated list of proxy URIs; getRedirectUri takes the host and port
	 * of the first entry.
	 */
	private static final String X_PROXY_FROM_HEADER = "x-proxy-from";

	private final static Logger logger = LoggerFactory.getLogger(OAuthHandler.class);
	
	/**
	 * One instance for all requests; it reads and writes the cookie that records a login or logout
	 * state together with the user and aceState.
	 */
	private static LoginCookieClient loginCookieClient = LoginCookieClient.getInstance();

	/**
	 * Makes the fallback CSRF token for getAuthCode when neither the session nor the data cache
	 * supplies one.
	 */
	public static class CSRFTokenGenerator {
		private static SecureRandom rand = new SecureRandom();

		public static String nextToken() {
			// 130 random bits written in base 36 give a token of at most 26 characters, since
			// 36^26 exceeds 2^130.
			return new BigInteger(130, rand).toString(36);
		}
	}

	/**
	 * getSession(false) avoids creating a session just to check; the request counts as logged in
	 * only when a session exists and carries a non-null "cfLogout" attribute.
	 */
	private static boolean isUserLoggedIn(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		HttpSession session = httpRequest.getSession(false); // See if a session already exists
		// No Session -> not logged in
		if (session == null) {
			return false;
		}
		
		Object cfLogoutAttribute = session.getAttribute("cfLogout");
		if (cfLogoutAttribute == null) {
			return false;
		}
			
		return true;
	}

	/**
	 * Returns true when loginUser is null or no token is found for this session, so a mismatch is
	 * reported only when a token's user ID differs from loginUser; NotLoggedInException yields
	 * false.
	 */
	private boolean isSameUser(String loginUser) {
		if (loginUser == null) {
			return true;
		}

		try {
			String authToken = CloudOEManager.getInstance().getLoggedInToken(httpServletRequest,
					httpServletResponse);
			if (authToken == null) {
				return true;
			}
			CloudOEClient client = getClient(authToken);
			String currentUserId = client.getUserID();
			return loginUser.equals(currentUserId);
		} catch (NotLoggedInException e) {
			return false;
		}
	}

	/**
	 * Decides from the shared login cookie what the client must do. No cookie gives "login". State
	 * "login" with a session held by another user ends this session and gives "login". State
	 * "login" with no session tries to fill the session from the data cache and gives "login" only
	 * when no token comes back. State "logout" ends a live session through sessionTimeout, and
	 * otherwise gives "logout". Any other state leaves "no_action".
	 */
	@GET
	@Path("loginIfNecessary")
	public Response loginIfNecessary(@QueryParam("state") String aceState) {
		// This default holds unless a branch below replaces it.
		Response resp = Response.status(Response.Status.OK).entity("no_action").build();
		
		Map<String, String> loginStatus = loginCookieClient.getLoginCookieValue(httpServletRequest, aceState);
		boolean isUserLoggedIn = isUserLoggedIn(httpServletRequest, httpServletResponse);
		if (loginStatus != null) {
			String userName = loginStatus.get("user");
			
			if ("login".equals(loginStatus.get("state"))) {
				if (isUserLoggedIn) {
					logger.trace("Monolith side is logged in");
					 if(!isSameUser(loginStatus.get("user"))) {
						 logger.trace("Monolith side is logged in but different than user " + userName  + " who is logged in on microservice side - response: login");
						 // The other user's session is ended here, and the caller gets "login" to
						 // start a fresh flow.
						 CloudOEManager.getInstance().sessionLogout(this.getSessionID(), httpServletRequest, httpServletResponse);
						 resp = Response.status(Response.Status.OK).entity("login").build();
					 } 
					 else {
						 logger.trace("Monolith side is logged in and is the same user (" + userName  + ") as logged in on microservice side - response: no_action");
						 resp = Response.status(Response.Status.OK).entity("no_action").build();
					 }
				}
				else {
					logger.trace("Monolith side is NOT logged in");
					// A non-null token means the session was filled from the data cache, so resp
					// stays "no_action".
					String authToken = CloudOEManager.getInstance().addTokenFromDataCacheToSession(httpServletRequest, httpServletResponse, loginStatus);
					if(authToken == null) {
						logger.trace("Monolith side is NOT logged in but we failed to obtain token from datacache for user " + userName + " - response: login");
						resp = Response.status(Response.Status.OK).entity("login").build();
					}
					else {
						logger.trace("Monolith side is NOT logged in and we obtained token from datacache for user " + userName + " - response: no_action");
					}
				}
			}
			else if ("logout".equals(loginStatus.get("state"))) {
				if (isUserLoggedIn) {
					CloudOEManager.getInstance().sessionLogout(this.getSessionID(), httpServletRequest, httpServletResponse);
					// aceState serves as both the SSO redirect and the local redirect, so the
					// answer here is a redirect rather than a plain word, whichever path
					// sessionTimeout takes.
					resp = this.sessionTimeout(aceState,aceState);
				}
				else {
					resp = Response.status(Response.Status.OK).entity("logout").build();
				}
			}
		}
		else {
			resp = Response.status(Response.Status.OK).entity("login").build();
		}
		
		logger.trace("**** Response: " + resp.getEntity());
		return resp;
	}
	
	/**
	 * Sends the browser to the authorize URI built by buildLoginUrl.
	 */
	@GET
	@Path("login")
	public Response login(@QueryParam("state") String aceState) {
		logger.info("Monolith login occurring");
		String authUriBase = getAuthUri();
		URI authorizeUri = buildLoginUrl(aceState, authUriBase);
		return Response.temporaryRedirect(authorizeUri).build();
	}

	/**
	 * Same flow as login, but built on getAutoAuthUri.
	 */
	@GET
	@Path("auto_login")
	public Response autoLogin(@QueryParam("state") String aceState) {
		logger.debug("requested auto authorization");
		String authUriBase = getAutoAuthUri();
		
		URI authorizeUri = buildLoginUrl(aceState, authUriBase);
		return Response.temporaryRedirect(authorizeUri).build();
	}
	
	/**
	 * Builds the authorize URI with response_type=code, the client id, the required scopes and the
	 * callback URI; queryParam drops any parameter whose value is null. Each call overwrites
	 * oauthState and aceState in the session, so only the latest login started in a session can
	 * pass the state check in getAuthCode.
	 */
	private URI buildLoginUrl(String aceState, String authUriBase) {
		logger.debug("login state = {}", aceState);
		

		UriBuilder builder = UriBuilder.fromUri(authUriBase);
		queryParam(builder, "response_type", "code");
		queryParam(builder, "client_id", ACEConfiguration.getInstance().getStringValue("clientId"));
		queryParam(builder, "scope", LoginClient.join(LoginClient.getUserRequiredScopes()));
		queryParam(builder, "redirect_uri", getRedirectUri());
		// generate a new random oauth state
		String oauthState = UUID.randomUUID().toString();

		// getSession(true) creates the session if needed, because getAuthCode reads both
		// attributes back from it.
		HttpSession session = httpServletRequest.getSession(true);
		session.setAttribute("oauthState", oauthState);
		session.setAttribute("aceState", aceState);
		
		// We need to encode the aceState first
		
		String stateString = oauthState;
		try {
			stateString = oauthState + ";" + URLEncoder.encode(aceState, "UTF-8");
		}
		catch (Exception e) {
			logger.error("Error occurred when encoding the aceState: " + aceState);
			e.printStackTrace();
		}
		
		queryParam(builder, "state", stateString);

		URI authorizeUri = builder.build();
		logger.debug("authorize URI = {}", authorizeUri);
		return authorizeUri;
	}

	/**
	 * Handles the provider's redirect back to this server. It refreshes the session and duration
	 * cookies, checks the returned state, exchanges the code for a bearer token, reads the user
	 * name and stores the tokens. It then records the login and redirects to aceState. Each
	 * failure before the session is filled redirects with error query parameters instead.
	 */
	@GET
	@Path("callback")
	public Response getAuthCode(@QueryParam("code") String code, @QueryParam("state") String state,
			@QueryParam("error") String error, @QueryParam("error_description") String errorDescription,
			@QueryParam("error_uri") String errorUri) {

		logger.info("getAuthCode(code={}, state={})", code, state);
		logger.info("Monolith login callback occurring");

		// getSession() creates a session if none exists; in that case storedOauthState is null and
		// the state check below fails.
		HttpSession session = httpServletRequest.getSession();

		Cookie[] cookies = httpServletRequest.getCookies();
		if (cookies == null) {
			cookies = new Cookie[0];
		}
		// Re-issues the first JSESSIONID cookie with path "/" and HttpOnly, and marks it Secure
		// when the request came over https.
		for (Cookie cookie : cookies) {
			if (cookie.getName().equals("JSESSIONID")) {
				if ("https".equals(httpServletRequest.getScheme())) {
					if (!cookie.getSecure()) {
						cookie.setSecure(true);
					}
				}
				cookie.setPath("/");
				cookie.setHttpOnly(true);
				httpServletResponse.addCookie(cookie);
				break;
			}
		}

		// write to a cookie to maintain if we logged in more than 7 days ago
		logger.info("Checking for duration cookie");
		Cookie loginDurationCookie = null;
		for (Cookie cookie : cookies) {
			if (cookie.getName().equals(ACE_LOGIN_DURATION_COOKIE)) {
				loginDurationCookie = cookie;
				break;
			}
		}

		// A new cookie starts with a UUID value, but setValue below overwrites it with the current
		// time in milliseconds.
		if (loginDurationCookie == null) {
			String value = UUID.randomUUID().toString();
			loginDurationCookie = new Cookie(ACE_LOGIN_DURATION_COOKIE, value);
		}

		if ("https".equals(httpServletRequest.getScheme())) {
			loginDurationCookie.setSecure(true);
		}
		// Each login resets the cookie to expire ACE_SESSION_TIMEOUT seconds (seven days) later.
		loginDurationCookie.setMaxAge(ACE_SESSION_TIMEOUT);
		loginDurationCookie.setPath("/");
		loginDurationCookie.setHttpOnly(true);
		loginDurationCookie.setValue(String.valueOf(System.currentTimeMillis()));
		httpServletResponse.addCookie(loginDurationCookie);
		
		logger.info("Checking states");
		String storedOauthState = (String) session.getAttribute("oauthState");
		logger.info("storedOauthState: {}", storedOauthState);

		String aceState = (String) session.getAttribute("aceState");
		logger.info("aceState: {}", aceState);
		
		String oauthState;

		// if the aceState isn't stored, see if it's in the state string
		if (state != null && state.indexOf(";") > -1) {
			String[] stateArray = state.split(";");
			oauthState =  stateArray[0];
			logger.info("Obtained oauthState from stateArray[0]: {}", oauthState);
			
			if (aceState == null && stateArray.length > 1) {
				try {
					aceState = URLDecoder.decode(stateArray[1], "UTF-8");
					if (aceState.indexOf("://") == -1) {
						// restore the double slash after the scheme
						aceState = aceState.replaceFirst(":/", "://");
					}
				}
				catch (Exception e) {
					logger.error("Error occurred when decoding the URL: + stateArray[1]");
					e.printStackTrace();
					
				}
			}
		}
		else {
			// Without a ';', the whole state is the oauthState, and aceState comes only from the
			// session.
			oauthState = state;
			logger.info("Else case, set oauthState to state]: {}", oauthState);
		}

		// The returned state must equal the value buildLoginUrl stored in this session. A null
		// returned state fails, as does a missing stored value, and the browser is sent back with
		// an error before any code exchange.
		if (oauthState == null || !oauthState.equals(storedOauthState)) {
			logger.error("Invalid OAuth2 state.  Expected {}, but got {}", storedOauthState, oauthState);
			UriBuilder builder = getRedirectUriBuilder(aceState);
			queryParam(builder, "error", "Invalid OAuth2 state.");
			
			URI indexErrorUri = builder.build();
			logger.info("Temporary redirect url " + aceState);
			return Response.temporaryRedirect(indexErrorUri).build();
		}

		// Runs after the state check, so provider error parameters are passed on only for a flow
		// this session started.
		if (code == null || error != null) {
			logger.error("OAuth 2 error {}: {}.  More information at {}", error, errorDescription, errorUri);
			UriBuilder builder = getRedirectUriBuilder(aceState);
			queryParam(builder, "error", error);
			queryParam(builder, "error_description", errorDescription);
			queryParam(builder, "error_uri", errorUri);
			
			URI indexErrorUri = builder.build();
			logger.info("Temporary redirect url " + aceState);
			return Response.temporaryRedirect(indexErrorUri).build();
		}
		
		
		// If we're here we successfully logged in

		// get access token to make other API calls
		AuthToken bearerToken;
		String username = null;
		try {
			logger.info("Calling login client to get bearer token from url " + getRedirectUri().toString());
			// Passes the same redirect URI that went into the authorize request, because OAuth2
			// requires the two to match in the token exchange.
			bearerToken = LoginClient.getInstance().getBearerToken(getRedirectUri(), code);
			logger.info("Got bearer token");
			logger.trace("bearer token: {}", bearerToken);
		} catch (Exception e) {
			logger.warn("Unable to process OAuth SSO flow", e);
			return createErrorRedirect(aceState, e);
		}
		try {
			// getUserName decodes the token as a JWT; if that throws, the exception message
			// becomes the error_description.
			username = getUserName(bearerToken.getAuthToken());
		} catch (Exception e) {
			logger.warn("Unable to get the username from the token", e);
			return createErrorRedirect(aceState, e);
		}
		// Copied into a final local so that the anonymous Runnable below can capture it.
		final String user = username;
		

		// A CSRF token already in the session is kept. Otherwise a data cache entry is created for
		// this token and user, and the cache is asked for a token; a random token is the last
		// fallback.
		String csrfToken = (String) session.getAttribute("csrfToken");
		if (csrfToken == null) {
			DataCacheClient dataCacheClient = DataCacheClient.getInstance();
			if (dataCacheClient != null) {
				logger.info("Creating datacache entry for monolith login");
				dataCacheClient.createDataCacheEntry(bearerToken, null, user, httpServletRequest, httpServletResponse);
				logger.info("Getting csrf Token from datacache");
				csrfToken = dataCacheClient.getCsrfToken(httpServletRequest, httpServletResponse);
				logger.info("Got csrf token from datacache");
			}
		}
		if (csrfToken == null) {
			csrfToken = CSRFTokenGenerator.nextToken();
		}

		// add token/userInfo to map
		logger.info("Calling addTokenToSession to add tokens to monolith in-memory caches");
		// This is where the session gains authToken and CloudOEManager records the login, so it
		// must come after the state and token checks.
		addTokenToSession(bearerToken, csrfToken, user);
		
		// Increment number of active login sessions
		logger.info("Incrementing active login session");
		LoginSessionsStatisticsManager manager = LoginSessionsStatisticsManager.getInstance();
		if(manager != null) {
			manager.incrementNumberOfActviceLoginSessions();
		}
		
        // Add qradar logging
       logger.info("Logging QRadar logged in message");
       // The QRadar entry is sent on its own thread, so the redirect does not wait for it.
       ExecutorService executor = Executors.newSingleThreadExecutor();
       executor.execute(new Runnable() {
		 public void run() {
		 QRadarLogger.log(new QRadarLogEntry("User " + user + " logged into ACE", QRadarLogEntry.Level.INFO, QRadarLogEntry.LogType.AUTHN, user));
		 }
	   });
       // its one thread ends once the entry is sent
       executor.shutdown();
        
        logger.info("Updating login cookie");
		// The shared login cookie now records state "login" with this user and aceState, which
		// loginIfNecessary reads on later requests.
		Cookie loginCookie = loginCookieClient.setLoginCookieValue(httpServletRequest, httpServletResponse,
				"login", user, aceState);
		logger.trace("Set login cookie: " + LoginCookieClient.toString(loginCookie));
		

		// aceState goes through getRedirectUriBuilder, so a target on another host becomes
		// index.html.
		URI indexUri = getRedirectUri(aceState);
		logger.debug("Redirecting to {}", indexUri);
		logger.info("Redirecting to {}", indexUri);

		if (loginCookie != null) {
			httpServletResponse.addCookie(loginCookie);
		}

		logger.info("Returning with temporary redirect to " + aceState);
		return Response.temporaryRedirect(indexUri).build();
	}

	/**
	 * Ends the session locally and removes the data cache entry. It expires the duration and
	 * JSESSIONID cookies and marks the shared login cookie "logout". It then redirects to the
	 * provider's logout URI, which carries the checked redirect target as its own "redirect"
	 * parameter.
	 */
	@GET
	@Path("logout")
	public Response logout(@QueryParam("redirect") String redirect) {
		logger.info("Getting redirect uri");

		// Get the redirect URI for the OAuth SSO logout
		URI redirectUri = getRedirectUri(redirect);
		UriBuilder builder = UriBuilder.fromUri(getLogoutUri());
		queryParam(builder, "redirect", redirectUri);
		URI ssoLogoutUri = builder.build();
		logger.info("sso logout URI = {}", ssoLogoutUri);

		logger.info("Calling logout()");
		logout();

		DataCacheClient dataCacheClient = DataCacheClient.getInstance();
		if (dataCacheClient != null) {
			logger.info("Calling dataCacheClient.deleteUserEntry()");
			dataCacheClient.deleteUserEntry(httpServletRequest, httpServletResponse);
		}

		logger.info("Delete login duration cookie");
		Cookie[] cookies = httpServletRequest.getCookies();
		for (Cookie cookie : cookies == null ? new Cookie[0] : cookies) {
			if (cookie.getName().equals(ACE_LOGIN_DURATION_COOKIE) || cookie.getName().equals("JSESSIONID")) {
				cookie.setPath("/");
				// A max age of 0 with path "/" tells the browser to drop these cookies.
				cookie.setMaxAge(0);
				httpServletResponse.addCookie(cookie);
			}
		}

		logger.info("Updating the login cookie");
		Cookie loginCookie = loginCookieClient.setLoginCookieValue(httpServletRequest, httpServletResponse,
				"logout", null, redirect);
		logger.trace("Set logout cookie: " + LoginCookieClient.toString(loginCookie));

		if (loginCookie != null) {
			httpServletResponse.addCookie(loginCookie);
		}

		// decrement number of active login sessions
		LoginSessionsStatisticsManager manager = LoginSessionsStatisticsManager.getInstance();
		// Counterpart of the increment made in getAuthCode.
		if(manager != null) {
			logger.info("Decrementing number of active login sessions");
			manager.decrementNumberOfActviceLoginSessions();
		}

		logger.info("Redirecting to " + ssoLogoutUri.toString());
		return Response.temporaryRedirect(ssoLogoutUri).build();
	}
	
	/**
	 * Chooses the kind of logout from the duration cookie. Without that cookie, it does a full SSO
	 * logout that redirects to ssoLogoutRedirect. With it, it does a local logout that marks the
	 * login cookie "logout" and redirects to nonLogoutRedirect without visiting the provider.
	 */
	@GET
	@Path("sessionTimeout")
	public Response sessionTimeout(@QueryParam("redirect") String ssoLogoutRedirect, @QueryParam("nonLogoutRedirect") String nonLogoutRedirect) {
	
		boolean loginDurationCookieExpired = true;
		Cookie cookie = null;
		Cookie[] cookies = httpServletRequest.getCookies();
		// Scans from the last cookie backwards; a null cookie array starts the index at -1, so the
		// loop is skipped and the full logout is chosen.
		for(int i = cookies == null ? -1 : cookies.length - 1; i >= 0; i--) {
			cookie = cookies[i];
		
			if(cookie.getName().equals(ACE_LOGIN_DURATION_COOKIE)) {
				loginDurationCookieExpired = false;
				break;
			}
		}
		
		if(loginDurationCookieExpired) {
			return logout(ssoLogoutRedirect);
		}
	
		
		else {
			logout();
			
			Response.ResponseBuilder responseBuilder = Response.status(200);
			responseBuilder.type(MediaType.APPLICATION_JSON);
			Cookie loginCookie = loginCookieClient.setLoginCookieValue(httpServletRequest, httpServletResponse,
					"logout", null, nonLogoutRedirect);
			logger.trace("Set logout cookie: " + LoginCookieClient.toString(loginCookie));

			if (loginCookie != null) {
				httpServletResponse.addCookie(loginCookie);
			}
			// The target is checked like every other redirect, so a foreign host falls back to
			// index.html.
			URI redirectUri = getRedirectUri(nonLogoutRedirect);
			return Response.temporaryRedirect(redirectUri).build();
		}
	}

	/**
	 * Decodes the bearer token as a JSON Web Token and returns its user name; any exception from
	 * decoding reaches the caller.
	 */
	protected String getUserName(String bearerToken) {
		JsonWebToken jwt = JsonWebToken.decodeToken(bearerToken);
		String username = jwt.getUser_name();
		
		return username;
	}


	private static String getAuthUri() {
		return NGClient.getLoginEndpoint() + AUTHORIZE_PATH;
	}

	private static String getAutoAuthUri() {
		return NGClient.getLoginEndpoint() + AUTO_AUTHORIZE_PATH;
	}

	private static String getLogoutUri() {
		return NGClient.getLoginEndpoint() + LOGOUT_PATH;
	}

	private URI getRedirectUri() {
		URI redirectUri = uriInfo.getBaseUriBuilder().path(OAuthHandler.class)
				.path(OAuthHandler.class, "getAuthCode").build();
		
		String proxyHost = null;
		String xProxyFromHeader = httpServletRequest.getHeader(X_PROXY_FROM_HEADER);
		if (xProxyFromHeader != null) {
			String[] proxies = xProxyFromHeader.split(",");
			if (proxies.length > 0) {
				try {
					URI proxyFromURI = new URI(proxies[0]);
					proxyHost = getHostPort(proxyFromURI);
				} catch (URISyntaxException e) {
					// keep the unproxied redirect URI
				}
				
			}
		}
		redirectUri = transformURI(redirectUri, proxyHost);
		
		return redirectUri;
	}

	/**
	 * Replaces every occurrence of the URI's host[:port] text in the whole string with proxyHost;
	 * a null proxyHost, or a result that is not a valid URI, returns the input.
	 */
	private static URI transformURI(URI uri, String proxyHost) {
		
		if (proxyHost != null) {
			try {
				String baseHostPort = getHostPort(uri);
				String redirectUriStr = uri.toString();
				redirectUriStr = redirectUriStr.replaceAll(baseHostPort, proxyHost);
				uri = new URI(redirectUriStr);
			} catch (URISyntaxException e) {
				// keep the original URI
			}
		}
		return uri;
	}

	private static String getHostPort(URI uri) {
		String baseHostPort = uri.getHost();
		int port = uri.getPort();
		if (port > 0) {
			baseHostPort = baseHostPort + ":" + port;
		}
		return baseHostPort;
	}

	/**
	 * The fallback redirect target: index.html one level above the REST base URI.
	 */
	private UriBuilder getIndexUriBuilder() {
		return uriInfo.getBaseUriBuilder().path("..").path("index.html");
	}

	/**
	 * Skips a parameter whose name or value is null, so an absent value such as error_uri leaves
	 * no trace in the URI.
	 */
	private static UriBuilder queryParam(UriBuilder builder, String name, Object value) {
		if (name != null && value != null) {
			builder.queryParam(name, value);
		}
		return builder;
	}

	/**
	 * Stores the raw token string and the CSRF token in the session and clears originalRequest. It
	 * then passes the session, token and locale to CloudOEManager.login.
	 */
	private void addTokenToSession(AuthToken bearerToken, String csrfToken, String username) {
		String authToken = bearerToken.getAuthToken();

		// Store bearer token for later use in this session.
		httpServletRequest.getSession(true).setAttribute("authToken", authToken);
		
		if (csrfToken != null) {
			httpServletRequest.getSession(true).setAttribute("csrfToken", csrfToken);
		}

		// Clear out any original request we may have received and saved.
		httpServletRequest.getSession(true).setAttribute("originalRequest", null);
		
		CloudOEManager.getInstance().login(username, httpServletRequest.getSession(true),
				bearerToken, httpServletRequest.getLocale(), httpServletRequest, httpServletResponse);
	}

	private URI getRedirectUri(String state) {
		return getRedirectUriBuilder(state).build();
	}

	/**
	 * Uses state as the target only when it is non-empty and isThisSite accepts it; otherwise it
	 * uses index.html. If the text is not a valid URI, index.html receives the raw value as a
	 * "state" query parameter.
	 */
	private UriBuilder getRedirectUriBuilder(String state) {
		UriBuilder builder;
		try {
			if (state != null && !"".equals(state) && isThisSite(URI.create(state))) {
				builder = UriBuilder.fromUri(state);
			} else {
				builder = getIndexUriBuilder();
			}
		} catch (IllegalArgumentException e) {
			logger.warn("state wasn't a real URI: {}", state, e);
			builder = getIndexUriBuilder();
			queryParam(builder, "state", state);
		}
		return builder;
	}

	/**
	 * A redirect goes only to a page of the host that the browser reached this server at, never
	 * to another site.
	 */
	private boolean isThisSite(URI target) {
		// A relative reference with neither a scheme nor an authority, such as "/app/index.html",
		// stays on this site.
		if (target.getScheme() == null && target.getRawAuthority() == null) {
			return true;
		}
		// Otherwise, ignoring case, the host must match the request's server name or the host of
		// the callback URI, which reflects x-proxy-from; a scheme without a host fails.
		String host = target.getHost();
		return host != null && (host.equalsIgnoreCase(httpServletRequest.getServerName())
				|| host.equalsIgnoreCase(getRedirectUri().getHost()));
	}

	/**
	 * Redirects with error=ace_oauth_error and the exception message as the description; a null
	 * message leaves error_description out.
	 */
	private Response createErrorRedirect(String state, Exception e) {
		UriBuilder builder = getRedirectUriBuilder(state);
		queryParam(builder, "error", "ace_oauth_error");
		queryParam(builder, "error_description", e.getMessage());
		URI indexErrorUri = builder.build();
		return Response.temporaryRedirect(indexErrorUri).build();
	}

}
