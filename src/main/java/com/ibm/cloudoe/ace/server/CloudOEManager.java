package com.ibm.cloudoe.ace.server;

import com.ibm.cloudoe.ace.configuration.ACEConfiguration;
import com.ibm.cloudoe.ace.datacache.DataCacheClient;
import com.ibm.cloudoe.ace.datacache.LoginCookieClient;
import com.ibm.cloudoe.ace.resources.IResourceRoot;
import com.ibm.cloudoe.ace.rest.oauth.JsonWebToken;
import com.ibm.cloudoe.ace.rest.oauth.OAuthHandler;
import com.ibm.cloudoe.ace.util.DebugUtils;
import com.ibm.cloudoe.ace.util.LocalizedMessage;
import com.ibm.cloudoe.api.CloudOEClient;
import com.ibm.cloudoe.api.CloudOEClientFactory;
import com.ibm.cloudoe.api.cloudFoundry.CFClient;
import com.ibm.cloudoe.api.ng.AuthToken;
import com.ibm.cloudoe.api.ng.HttpClientFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.wink.common.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implement all the functionality needed by the Resources (such as
 * ContentsResource) to interact with the cloud via the LSAPI.
 * 
 */
public class CloudOEManager {

    /**
     * logging initialization
     */
    private final static Logger logger = LoggerFactory.getLogger(CloudOEManager.class);

    /**
     * The cloud foundry session listener object. This is used to remove user
     * session auth tokens when the session times out.
     */
    private static final CloudFoundrySessionListener cfSessionListener = new CloudFoundrySessionListener();

    /**
     * Login cookie client object
     */
    private static LoginCookieClient loginCookieClient = LoginCookieClient.getInstance();

    /**
     * Created lazily on the first getInstance call. Every caller then shares the same four maps
     * below.
     */
    static CloudOEManager theManager;

    /**
     * Return the singleton instance of this class
     * 
     * @return
     */
    public static synchronized CloudOEManager getInstance() {
        if (theManager == null) theManager = new CloudOEManager();
        return theManager;
    }

    /**
     * Map bearer tokens to AuthToken instances to be able to fetch new tokens
     * with expired bearer tokens.
     */
    Map<String, AuthToken> authTokens = new ConcurrentHashMap<String, AuthToken>();

    /**
     * Map bearer tokens to their corresponding CloudOEClient's.
     */
    Map<String, CloudOEClient> cloudClients = new ConcurrentHashMap<String, CloudOEClient>();

    /**
     * Map session ids with their corresponding bearer token
     */
    Map<String, String> tokensForSessions = new ConcurrentHashMap<String, String>();

    /**
     * Map user ids with their corresponding bearer token
     */
    Map<String, String> tokensForUser = new ConcurrentHashMap<String, String>();

    /**
     * Given the complete set of information about a login, log into cloud
     * foundry and store the results so they can be used again for future API
     * calls.
     * 
     * @param cloudControllerUrl
     *            - the web address of the Cloud Foundry Controller
     * @param userID
     *            - user name
     * @param password
     *            - user password
     * @param session
     *            - HTTP session
     * @param locale
     *            - locale of the browser
     * @return bearerToken for the user
     * @throws CloudServerException
     */
    public String login(String cloudControllerUrl, String userID,
            String password, HttpSession session, Locale locale)
            throws CloudServerException {
        // Existing users only, so no account is created before logging in.
        return login(cloudControllerUrl, userID, password, session, false,
                locale);
    }

    /**
     * Create new user.
     * 
     * @param cloudControllerUrl
     * @param userID
     * @param password
     * @param session
     * @param locale
     * @return bearerToken for the user
     * @throws CloudServerException
     */
    public String loginNewUser(String cloudControllerUrl, String userID,
            String password, HttpSession session, Locale locale)
            throws CloudServerException {
        // Same as login, but the account is created with addUser before the first login.
        return login(cloudControllerUrl, userID, password, session, true,
                locale);
    }

    /**
     * Perform login to cloud foundry and return the bearerToken
     * 
     * @param cloudControllerUrl
     *            - the web address of the Cloud Foundry Controller
     * @param userID
     *            - user name
     * @param password
     *            - user password
     * @param session
     *            - HTTP session
     * @param newUser
     *            - true if new user
     * @param locale
     *            - locale of the browser
     * @return
     */
    public String login(String cloudControllerUrl, String userID,
            String password, HttpSession session, boolean newUser, Locale locale) {
        // No organization or space is passed, so both are null for client.login.
        return login(cloudControllerUrl, userID, password, session, newUser,
                locale, null, null);
    }

    /**
     * Given the complete set of information about a login, log into cloud
     * foundry and store the results so they can be used again for future API
     * calls.
     * 
     * @param cloudControllerUrl
     *            the web address of the Cloud Foundry Controller
     * @param userID
     *            The user name
     * @param password
     *            The user password
     * @param session
     * @param newUser
     *            - true if new user
     * @param locale
     * @param organization
     *            optional cloud foundry org to target, in addition to space
     * @param space
     *            optional cloud foundry space to target, in addition to org
     * @return bearerToken
     * @throws CloudServerException
     */
    public String login(String cloudControllerUrl, String userID,
            String password, HttpSession session, boolean newUser, Locale locale, String organization,
            String space) throws CloudServerException {
        try {
            logger.debug("Creating a new client/connection pool for user {}", userID);
            CloudOEClientFactory cloudFactory = new CloudOEClientFactory();
            // A new client, and with it a new connection pool, is built on every call, even if the
            // user already has one cached.
            CloudOEClient client = cloudFactory.newCloudOEClient(new URL(cloudControllerUrl), userID, password, locale);
            if (newUser) {
                // The account must exist before client.login is called, so addUser comes first.
                client.addUser(userID, password);
            }
            String authToken = client.login(organization, space);
            // This overload does not fill authTokens, so updateAuthToken cannot refresh a token
            // obtained here. It returns that token unchanged.
            login(userID, session, client, authToken);
            return authToken;
        } catch (MalformedURLException e) {
            // A bad controller URL is reported as 401 with BAD_CLOUD_URL, not as a server error.
            CloudServerException cse = new CloudServerException(HttpStatus.UNAUTHORIZED.getCode(), e, LocalizedMessage.BAD_CLOUD_URL);
            throw cse;
        }
    }

    /**
     * Associate the HTTP session and user ID with the client and token
     * 
     * @param userID
     *            - user name
     * @param session
     *            - HTTP session
     * @param client
     *            - client
     * @param authToken
     *            - bearer token
     */
    public void login(String userID, HttpSession session, CloudOEClient client, String authToken) {
        // Binding the listener to the session makes the container call valueUnbound when the
        // session ends, which in turn runs sessionLogout.
        session.setAttribute("cfLogout", cfSessionListener);
        cloudClients.put(authToken, client);
        tokensForSessions.put(session.getId(), authToken);
        tokensForUser.put(userID, authToken);
    }

    /**
     * Associate the HTTP session and user ID with the client and token
     * 
     * @param userID
     *            - user name
     * @param session
     *            - HTTP session
     * @param bearerToken
     *            - bearer token
     * @param locale
     *            - locale of the browser
     */
    public void login(String userID, HttpSession session, AuthToken bearerToken, Locale locale, HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        String authToken = bearerToken.getAuthToken();

        CloudOEClient client;
        try {
            CFClient cfClient = new CFClient();
            // The controller URL always comes from the cloudFoundryURL configuration value, not
            // from the request.
            cfClient.initialize(locale, new URL(ACEConfiguration.getInstance().getStringValue(
                    "cloudFoundryURL")), userID, authToken);
            client = cfClient;
        } catch (MalformedURLException e) {
            CloudServerException cse = new CloudServerException(HttpStatus.UNAUTHORIZED.getCode(), e, LocalizedMessage.BAD_CLOUD_URL);
            // Thrown before any map or session attribute is touched, so a bad URL leaves no
            // partial login behind.
            throw cse;
        }

        session.setAttribute("cfLogout", cfSessionListener);
        // Only this overload and its callers put the AuthToken in authTokens, so only these tokens
        // can be renewed once expired.
        authTokens.put(authToken, bearerToken);
        cloudClients.put(authToken, client);
        tokensForSessions.put(session.getId(), authToken);
        tokensForUser.put(userID, authToken);
    }

    /**
     * Return the current bearer token if there is a user logged in, throwing an
     * exception if there is not a user logged into bluemix
     * 
     * @param servletRequest
     *            - request object
     * @param servletResponse
     *            - response object
     * @return authToken
     * @throws CloudServerException
     */
    public String getLoggedInToken(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws CloudServerException {
        String authToken = null;

        // getSession() creates a session if there is none; the new id then has no cached token.
        String sessionID = servletRequest.getSession().getId();

        // Throws not-logged-in if neither the local map nor the data cache has a token. A data
        // cache hit also fills the local maps.
        authToken = getTokenForSession(sessionID, servletRequest, servletResponse);

        logger.trace("Successfully obtained authToken");
        CloudOEClient client = null;

        client = getClientFromToken(authToken, servletRequest, servletResponse);

        if ((null != authToken) && (null != client)) {
            // The returned token may differ from the one passed in if it had expired and was
            // renewed.
            authToken = updateAuthToken(authToken, sessionID);

            return authToken;
        }

        logger.warn(DebugUtils.getCallerChain(0) + ": No authToken or client are available.  Throwing not logged in exception");
        // Reached when the token exists but no client is cached for it.
        CloudServerException cse = NotLoggedInUtils.notLoggedIn();
        throw cse;
    }

    /**
     * Attempt to identify the associated client for a particular token
     * 
     * @param authToken
     *            - bearer token
     * @param servletRequest
     *            - request object
     * @param servletResponse
     *            - response object
     * @return
     */
    public CloudOEClient getClientFromToken(String authToken, HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws CloudServerException {
        /*
         * If the authToken hasn't been filled in yet, try to retrieve it from
         * the session
         */
        if (authToken == null) {
            // The session lookup may fall back to the data cache and may throw not-logged-in
            // instead of returning null.
            authToken = getTokenForSession(servletRequest.getSession().getId(), servletRequest, servletResponse);
        }

        // Returns null when no client is cached for the token, including when the token itself is
        // null.
        CloudOEClient client = cloudClients.get(authToken);

        return client;
    }

    /**
     * Attempt to identify the associated token for a particular user
     * 
     * @param userId
     *            - user name
     * @param servletRequest
     *            - request object
     * @param servletResponse
     *            - response object
     * @return authToken for the user
     */
    public String getTokenForUser(String userId, HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws CloudServerException {
        String authToken;
        // The per-user token takes precedence, and the session is only consulted when the user has
        // none.
        authToken = tokensForUser.get(userId);
        /*
         * If the authToken hasn't been filled in yet, try to retrieve it from
         * the session
         */
        if (authToken == null) {
            authToken = getTokenForSession(servletRequest.getSession().getId(), servletRequest, servletResponse);
        }

        return authToken;
    }

    /**
     * Attempt to identify the associated token for a particular http session
     * 
     * @param sessionID
     *            - session id
     * @param servletRequest
     *            - request object
     * @param servletResponse
     *            - response object
     * @return authToken for the session
     */
    public String getTokenForSession(String sessionID, HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws CloudServerException {
        String authToken;
        authToken = tokensForSessions.get(sessionID);
        String userName = null;
        String method = "n/a";
        String url = "n/a";
        // The request is null when called from the session listener. In that case only the local
        // map is read, and null may be returned.
        if (servletRequest != null) {
            method = servletRequest.getMethod();
            url = servletRequest.getRequestURI();
        }

        // When the token is not cached locally, the auth information needs to be pulled from the data cache
        if (authToken == null && servletRequest != null) {
            logger.warn("Failed to fetch bearer token from tokensForSessions cache - attempt to obtain it from " + 
                        "datacache " + method + " " + url + ": " + DebugUtils.debugDisplayAffinityValues(false,servletRequest));

            DataCacheClient dataCacheClient = DataCacheClient.getInstance();

            if (dataCacheClient == null) {
                logger.warn("Datacache is not available.  Cannot fetch authToken for session id " + sessionID + " from there so we throw not logged in exception.");
                CloudServerException cse = NotLoggedInUtils.notLoggedIn();
                throw cse;
            }

            String refreshToken = null;
            String csrfToken = null;

            Map<String, Object> dataCacheUserEntry = dataCacheClient.getUserEntry(servletRequest);
            if ((dataCacheUserEntry != null) && dataCacheUserEntry.containsKey("token")) {
                // The data cache stores the token without the "bearer " prefix, so the prefix is
                // added here.
                authToken = "bearer " + (String) dataCacheUserEntry.get("token");
                csrfToken = dataCacheClient.getCsrfToken(servletRequest, servletResponse);
                refreshToken = (String) dataCacheUserEntry.get("refreshToken");
                logger.trace("For session id " + sessionID + "fetched authToken and csrfToken from datacache");
            }

            // An entry must supply both the token and the refreshToken; a token alone is treated
            // as not logged in.
            if (authToken == null || refreshToken == null) {
            	logger.warn("Could not obtain the bearer token from the datacache. Throwing not logged in exception");
                CloudServerException cse = NotLoggedInUtils.notLoggedIn();
                throw cse;
            }

            logger.trace("Successfully obtained an authToken for session id " + sessionID + " from datacache.");

            AuthToken bearerToken = new AuthToken(authToken, refreshToken);

            // The user name is taken from the token's user_name claim, not from the request or the
            // login cookie.
            JsonWebToken jwt = JsonWebToken.decodeToken(authToken);
            userName = jwt.getUser_name();

            // Fills the session attributes and all four maps, so the next lookup for this session
            // is served locally.
            addTokenToSession(servletRequest, servletResponse, bearerToken, csrfToken, userName);
        }
        return authToken;
    }

    /**
     * Call this whenever an operation with an auth token is performed. Check
     * that the auth token associated with a session is still valid. If the auth
     * token has expired, get a new token.
     * 
     * @param token
     *            - auth token
     * @param sessionID
     *            - session id
     * @return token - auth token
     */
    private synchronized String updateAuthToken(String token, String sessionID) {
        // Only tokens registered in authTokens can be renewed. Any other token, or null, is
        // returned unchanged.
        AuthToken authToken = authTokens.get(token);
        // update expired token
        if ((authToken != null) && authToken.isExpired()) {
            // The same AuthToken instance is kept and re-keyed under the new token string.
            String newToken = authToken.getUpToDateAuthToken();
            // update token map so old token doesn't point to AuthToken
            authTokens.remove(token);
            // After this step, lookups by the old token miss in authTokens, cloudClients,
            // tokensForUser and tokensForSessions.
            authTokens.put(newToken, authToken);
            // update cloudClients map
            CloudOEClient cloudOEClient = cloudClients.remove(token);
            if (cloudOEClient != null) {
                ((CFClient) cloudOEClient).setAuthToken(newToken);
                cloudClients.put(newToken, cloudOEClient);
            }
            // update tokensForUser map
            String user = null;
            // Only the first user mapped to the old token is re-pointed.
            for (Map.Entry<String, String> entry : tokensForUser.entrySet()) {
                if (token.equals(entry.getValue())) {
                    user = entry.getKey();
                    break;
                }
            }
            if (user != null) {
                tokensForUser.put(user, newToken);
            }
            // update tokensForSessions map, so the session's next request finds the new token
            if (sessionID != null) {
                tokensForSessions.put(sessionID, newToken);
            }
            // delete old user pool
            HttpClientFactory.getInstance().deleteUserClient(token);
            token = newToken;
        } else if (token == null) {
            logger.error("token is null");
        }
        return token;
    }

    /**
     * Return the client corresponding to this auth token, or throw an exception
     * if there is no matching client
     * 
     * @param authToken
     *            - bearer token
     * @param servletRequest
     *            - the request object
     * @param servletResponse
     *            - the response object
     * @return client - cloud oe client (CF client)
     * @throws CloudServerException
     */
    public CloudOEClient getClient(String authToken, HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        // A null session id means a user id mismatch does not fall back to the session's token. A
        // null client becomes not-logged-in.
        CloudOEClient client = forceGetClient(authToken, null, servletRequest, servletResponse);

        if (null == client) {
            CloudServerException cse = NotLoggedInUtils.notLoggedIn();
            throw cse;
        }

        return client;
    }

    /**
     * Same as getClient (that takes a auth token an argument), but pass in the
     * associated session so that the token can be double-checked
     * 
     * @param authToken
     *            - bearer token
     * @param sessionID
     *            - session id
     * @param servletRequest
     *            - request object
     * @param servletResponse
     *            - response object
     * @return client - CloudOEClient (CF Client)
     */
    public CloudOEClient getClient(String authToken, String sessionID, HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        CloudOEClient client = forceGetClient(authToken, sessionID, servletRequest, servletResponse);

        if (null == client) {
            /*
             * If the IDs in the cookie and on the access token don't match,
             * check the token in the session
             */
            authToken = getTokenForSession(sessionID, servletRequest, servletResponse);

            if (null != authToken) {
                client = getClientFromToken(authToken, servletRequest, servletResponse);
            }

            if ((null == authToken) || (null == client)) {
                CloudServerException cse = NotLoggedInUtils.notLoggedIn();
                throw cse;
            }

            // The result is not needed here because the cached client was already given the
            // renewed token.
            updateAuthToken(authToken, sessionID);
        }

        return client;
    }

    /**
     * Force getting the client corresponding to a specified auth token. Either
     * return the existing client, or if it doesn't exist (ie the Map didn't
     * have the mapping), return a new one
     * 
     * @param authToken
     *            - bearer token
     * @param sessionID
     *            - session id
     * @param servletRequest
     *            - request object
     * @param servletResponse
     *            - response object
     * @return client - CloudOEClient (CF Client)
     */
    private CloudOEClient forceGetClient(String authToken,
            String sessionID, HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        // With a null token, this looks up the current request's session token, which may throw
        // not-logged-in.
        CloudOEClient client = getClientFromToken(authToken, servletRequest,
                servletResponse);

        JsonWebToken webToken = null;

        /*
         * Make sure the IDs match on the cookie and on the access token. If not
         * then find out which one is stale.
         */
        if ((null != client) && (authToken != null)) {
            // The token's user_name claim is compared with the cached client's user; if either is
            // null, the cached client is kept.
            webToken = JsonWebToken.decodeToken(authToken);
            String userId = webToken.getUser_name();
            String clientUserId = client.getUserID();

            if ((null != userId) && (null != clientUserId)
                    && (!userId.equals(clientUserId))) {
                // the IDs don't match so nullify the client
                cloudClients.remove(authToken);
                client = null;
            }
        }

        /*
         * If no client was returned, then go ahead and make a new one from the
         * auth token, if available.
         */
        if ((null == client) && (authToken != null)) {
            /*
             * Decode the token in order to obtain the user ID from it. First
             * check if it is attached as claim user_name and if not, check if it
             * is attached as claim client_id.
             */
            if (null == webToken) {
                webToken = JsonWebToken.decodeToken(authToken);
            }
            String id = webToken.getUser_name();
            // Tokens without a user_name claim fall back to client_id. If both are missing, null is
            // returned.
            if (null == id) {
                id = webToken.getClient_id();
            }

            if (id != null) {
                CloudOEClientFactory cloudFactory = new CloudOEClientFactory();
                try {
                    client = cloudFactory.newCloudOEClient(null, new URL(
                            ACEConfiguration.getInstance().getStringValue(
                                    "cloudFoundryURL")), id,
                            authToken);
                } catch (MalformedURLException e) {
                    CloudServerException cse = new CloudServerException(HttpStatus.UNAUTHORIZED.getCode(), e,
                            LocalizedMessage.BAD_CLOUD_URL);
                    throw cse;
                }
                // The new client is cached under the token, but authTokens is not filled, so
                // updateAuthToken will not renew this token.
                cloudClients.put(authToken, client);
                if (null != sessionID) {
                    tokensForSessions.put(sessionID, authToken);
                }
                tokensForUser.put(id, authToken);
            }
        }

        return client;
    }

    /**
     * Logout of cloud foundry if the auth token or session id is defined
     * 
     * @param authToken
     *            - bearer token
     * @param sessionID
     *            - session id
     * @param userId
     *            - user id
     * @param servletRequest
     *            - request object
     * @param servletResponse
     *            - response object
     */
    public void logout(String authToken, String sessionID, String userId, 
            HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        logger.trace("losing cf keys for token {}, session {}, and user {}",
                new Object[] { authToken, sessionID, userId });

        if ((null == authToken) && (null != sessionID)) {
            // With a null request, only the local session map is read and the data cache is
            // skipped.
            authToken = getTokenForSession(sessionID, servletRequest, servletResponse);
        }

        if (null != authToken) {
            cloudClients.remove(authToken);
            authTokens.remove(authToken);
            // Drops the connection pool kept for this token.
            HttpClientFactory.getInstance().deleteUserClient(authToken);

        }
        if (null != sessionID) {
            // The session and user entries are removed even when no token was found.
            tokensForSessions.remove(sessionID);
        }
        if (null != userId) {
            tokensForUser.remove(userId);
        }
    }

    /**
     * This function is called when a session is invalidated.
     * 
     * @param sessionId
     *            - the id of the invalidated session
     * @param servletRequest
     *            - request service parameters
     */
    public void sessionLogout(String sessionId, HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        // From the session listener, the request and response are null, so this reads only the
        // local map.
        String authToken = getTokenForSession(sessionId, servletRequest, servletResponse);

        String sessionUserId = null;
        if (null != authToken) {
            CloudOEClient client = getClientFromToken(authToken, servletRequest,
                    servletResponse);

            if (null != client) {
                logger.debug("logging out of cf.");
                try {
                    // A failed cloud logout is only logged, so the local cleanup below still runs.
                    client.logout();
                } catch (Exception e) {
                    logger.debug("Error while trying to logout", e);
                }
            }

            logger.trace("get the user id associated with the session");

            // Linear scan for the first user whose token equals the session's token; only that
            // user's entry is removed by logout.
            Iterator<String> iterator = tokensForUser.keySet().iterator();
            while (iterator.hasNext()) {
                String userId = iterator.next();
                // The key comes from tokensForUser itself, so this returns the mapped value
                // without touching the session.
                String token = getTokenForUser(userId, servletRequest,
                        servletResponse);
                if (authToken.equals(token)) {
                    sessionUserId = userId;
                    break;
                }
            }
        }

        logout(authToken, sessionId, sessionUserId, servletRequest, servletResponse);
    }

    /**
     * Retrieve the resource definitions instance associated with the cloud
     * 
     * @return null
     */
    public IResourceRoot getResourceRoot() {
        // Always returns null.
        return null;
    }

    /**
     * Retrieve the cloud client for the user
     * 
     * @param userId
     *            - user name
     * @param servletRequest
     *            - request object
     * @param servletResponse
     *            - response object
     * @return client - cloud oe client (CF client)
     */
    public CloudOEClient getClientForUser(String userId, HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        String authToken = getTokenForUser(userId, servletRequest, servletResponse);
        if (authToken == null) {
            logger.warn("Unable to retrieve auth token for user {}", userId);
            return null;
        }

        CloudOEClient client = getClientFromToken(authToken, servletRequest,
                servletResponse);

        if (client == null) {
            logger.warn("Unable to retrieve client for user {}", userId);
        }

        return client;
    }

    /**
     * Log the attributes of the JSESSIONID cookie of the request.
     * 
     * @param httpServletRequest
     */
    public void displayJsessionIdCookie(HttpServletRequest httpServletRequest) {
        // getCookies returns null when the request carries no cookies.
        Cookie[] allCookies = httpServletRequest.getCookies();
        if (allCookies == null) {
            return;
        }
        for (Cookie cookie : allCookies) {
            if (cookie.getName().equals("JSESSIONID")) {
                logger.info("JSESSIONID found");
                String JSESSIONIDEValue = cookie.getValue();
                logger.info("JSESSIONID value: " + DebugUtils.hideSessionId(JSESSIONIDEValue));
                String JSESSIONIDEDomain = cookie.getDomain();
                logger.info("JSESSIONID domain: " + JSESSIONIDEDomain);
                String JSESSIONIDEPath = cookie.getPath();
                logger.info("JSESSIONID path: " + JSESSIONIDEPath);
                boolean JSESSIONIDESecure = cookie.getSecure();
                if (JSESSIONIDESecure) {
                    logger.info("JSESSIONID isSecure: true");
                } else {
                    logger.info("JSESSIONID isSecure: false");
                }
                boolean JSESSIONIDEHttpOnly = cookie.isHttpOnly();
                if (JSESSIONIDEHttpOnly) {
                    logger.info("JSESSIONID isHttpOnly: true");
                } else {
                    logger.info("JSESSIONID isHttpOnly: false");
                }
            }
        }
    }

    /**
     * When the locally stored token expires or if running multi-instance,
     * attempt to use the one , if any, stored in the data cache.
     * 
     * @param servletRequest
     *            - the request object
     * @param servletResponse
     *            - the response object
     * @param loginCookie
     *            -the login cookie
     * @return auth token added from data cache, or null if none.
     */
    public String addTokenFromDataCacheToSession(HttpServletRequest servletRequest, HttpServletResponse servletResponse, Map<String, String> loginCookie) {
        // Captured before the session and cookies change; it is passed to the login cookie below.
        String myUrl = servletRequest.getRequestURL().toString();
        if (loginCookie == null) {
            logger.trace("addTokenFromDataCacheToSession: loginCookie is null");
        }
        // Only a login cookie whose state is "login" triggers the data cache lookup. Otherwise
        // null is returned.
        if ((loginCookie != null) && ("login".equals(loginCookie.get("state")))) {
            logger.trace("addTokenFromDataCacheToSession: Will attempt to get tokens from datacache");

            DataCacheClient dataCacheClient = DataCacheClient.getInstance();

            if (dataCacheClient == null) {
                logger.trace("addTokenFromDataCacheToSession: dataCacheClient is null - returning null");
                return null;
            }

            logger.trace("addTokenFromDataCacheToSession: addTokenFromDataCacheToSession: DataCache is available - calling getUserEntry.");

            Map<String, Object> userEntry = dataCacheClient.getUserEntry(servletRequest);
            if (userEntry == null) {
                logger.trace("addTokenFromDataCacheToSession: dataCacheClient.getUserEntry returned null - returning null");
                return null;
            }

            logger.trace("addTokenFromDataCacheToSession: dataCacheClient.getUserEntry returned user entry - will extract tokens");

            HttpSession session = servletRequest.getSession();
            // collect token and user id from the data cache
            String authToken = (String) userEntry.get("token");
            // Unlike getTokenForSession, this token stays without the "bearer " prefix in
            // AuthToken and in the session.
            String refreshToken = (String) userEntry.get("refreshToken");
            AuthToken bearerToken = new AuthToken(authToken, refreshToken);
            String userName = loginCookie.get("user");

            // There may already be a csrf token value in the session. If so, do not overwrite it.
            String csrfToken = (String) session.getAttribute("csrfToken");
            if (csrfToken == null) {
                logger.trace("addTokenFromDataCacheToSession: getting csrfToken from datacache");
                // A data cache entry is created first, then the csrf token is read back from the
                // data cache.
                dataCacheClient.createDataCacheEntry(bearerToken, null, userName, servletRequest, servletResponse);
                csrfToken = dataCacheClient.getCsrfToken(servletRequest, servletResponse);
                logger.trace("addTokenFromDataCacheToSession: Fetched csrfToken from datacache.");
            }
            if (csrfToken == null) {
                // Falls back to a locally generated token, so the session always gets a csrf
                // token.
                csrfToken = OAuthHandler.CSRFTokenGenerator.nextToken();
            }
            logger.trace("addTokenFromDataCacheToSession: Calling addTokenToSession for token acquired from datacache for user " + userName);
            addTokenToSession(servletRequest, servletResponse, bearerToken, csrfToken, userName);
            logger.trace("addTokenFromDataCacheToSession: returned from addTokenToSession" + userName);

            // Set the ace login duration cookie if it isn't there already
            Cookie loginDurationCookie = null;
            Cookie cookies[] = servletRequest.getCookies();
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    if (cookie.getName().equals(OAuthHandler.ACE_LOGIN_DURATION_COOKIE)) {
                        loginDurationCookie = cookie;
                        break;
                    }
                }
            }
            // An existing cookie is left as is, so its expiry is not pushed forward.
            if (loginDurationCookie == null) {
                String id = UUID.randomUUID().toString();

                loginDurationCookie = new Cookie(OAuthHandler.ACE_LOGIN_DURATION_COOKIE, id);
                // The Secure flag is set only over https, because a secure cookie would not be
                // sent back over plain http.
                if ("https".equals(servletRequest.getScheme())) {
                    loginDurationCookie.setSecure(true);
                }
                // seven days in seconds
                loginDurationCookie.setMaxAge(OAuthHandler.ACE_SESSION_TIMEOUT);
                loginDurationCookie.setPath("/");
                loginDurationCookie.setHttpOnly(true);
                servletResponse.addCookie(loginDurationCookie);
            }
            // increment the number of active sessions
            LoginSessionsStatisticsManager manager = LoginSessionsStatisticsManager.getInstance();
            if (manager != null) {
                // Incremented on every successful pass through this method, not once per user.
                manager.incrementNumberOfActviceLoginSessions();
            }
            // reset the login cookie
            Cookie lCookie = loginCookieClient.setLoginCookieValue(servletRequest, servletResponse, "login", userName, myUrl);
            logger.trace("Set login cookie: " + LoginCookieClient.toString(lCookie));

            logger.trace("addTokenFromDataCacheToSession: returning bearer token");
            // The "bearer " prefix is added to the returned value only.
            return "bearer " + authToken;
        }
        logger.trace("Default null return");
        return null;
    }

    /**
     * Add auth token for the user to the session object
     * 
     * @param servletRequest
     *            - the servlet request object
     * @param bearerToken
     *            - the auth token for the user
     * @param userName
     *            - user id
     */
    private void addTokenToSession(HttpServletRequest servletRequest, HttpServletResponse servletResponse, AuthToken bearerToken, String csrfToken, String username) {
        String authToken = bearerToken.getAuthToken();

        // add token to the browser session
        servletRequest.getSession(true).setAttribute("authToken", authToken);
        if (csrfToken != null) {
            servletRequest.getSession(true).setAttribute("csrfToken", csrfToken);

        }
        // reset the originalRequest key to null
        servletRequest.getSession(true).setAttribute("originalRequest", null);

        // The locale comes from the request's Accept-Language header.
        login(username, servletRequest.getSession(true), bearerToken, servletRequest.getLocale(), servletRequest, servletResponse);
    }

}
