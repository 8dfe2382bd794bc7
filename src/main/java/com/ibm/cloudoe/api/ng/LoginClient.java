/*
 * Obtains OAuth bearer tokens from a UAA token endpoint and checks that each granted scope list
 * holds the scopes the caller needs. Each public token method runs the same three steps: build a
 * form-encoded HttpPost for one grant type, execute it through `requestBearerToken` or
 * `requestUnauthBearerToken` with a preemptive Basic-auth context, then parse it with the static
 * `getBearerToken`, which checks the status, token type and scope. Two HTTP clients are held: a
 * privileged one for most grants and an unprivileged one used only by `getUnprivledgedAuthToken`.
 * A shared lazily created instance is available through `getInstance`.
 */
package com.ibm.cloudoe.api.ng;

import com.ibm.cloudoe.ace.configuration.ACEConfiguration;
import com.ibm.cloudoe.ace.qradar.QRadarLogEntry;
import com.ibm.cloudoe.ace.qradar.QRadarLogger;
import com.ibm.cloudoe.ace.rest.oauth.JsonWebToken;
import com.ibm.cloudoe.ace.server.CloudServerException;
import com.ibm.cloudoe.ace.util.DebugUtils;
import com.ibm.cloudoe.ace.util.LocalizedMessage;
import com.ibm.cloudoe.ace.util.json.ObjectMapperFactory;
import com.ibm.cloudoe.api.CloudOEException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides authentication services against the ACE UAA.
 * 
 */
public class LoginClient extends BaseClient {

	/**
	 * Base of the token endpoint; `getTokenUri` appends "/oauth/token" to it. It falls back to the
	 * login endpoint when no token endpoint is given.
	 */
	private String tokenURL;

	private final static Logger logger = LoggerFactory.getLogger(LoginClient.class);
	/**
	 * Lazily created shared instance returned by `getInstance`; `create` always builds a new,
	 * separate client instead.
	 */
	private static LoginClient instance = null;
	private static boolean postedToDataCache =false;
	private static final ObjectMapper mapper = ObjectMapperFactory.getMapper();

	/**
	 * Client used by every grant except the unprivileged client-credentials grant, which goes
	 * through `unauthClient`.
	 */
	private final HttpClient client;
	private final HttpClient unauthClient;
	
	/**
	 * Scopes a privileged or user token must contain; `getBearerToken` rejects a response whose
	 * scope list lacks any one of them.
	 */
	private static final String[] ACE_USER_REQUIRED_SCOPE = { "password.write", "openid", "cloud_controller.write",
			"cloud_controller.read" };

	private static final String[] ACE_UNAUTH_USER_REQUIRED_SCOPE = { "cloud_controller.read",
	"openid" };

	/**
	 * Fixed-size list views over the static scope arrays, passed to `getBearerToken` as the
	 * required scope.
	 */
	private final List<String> aceUserRequiredScope;
	public final List<String> aceUnauthUserRequiredScope;
	

	/**
	 * Constructor for LoginClient.
	 * @param loginEndpoint the login endpoint; also used for tokens when tokenEndpoint is null.
	 * @param tokenEndpoint the token endpoint.
	 */
	private LoginClient(String loginEndpoint, String tokenEndpoint) {
		super(loginEndpoint);
		// A null token endpoint means tokens are requested from the login endpoint itself.
		if (tokenEndpoint == null) {
			tokenEndpoint = loginEndpoint;
		}
		this.tokenURL = tokenEndpoint;

		this.client = HttpClientFactory.getInstance().getPrivledgedOAuthClient(loginEndpoint);
		this.unauthClient = HttpClientFactory.getInstance().getUnprivledgedOAtuhClient(loginEndpoint);
		aceUserRequiredScope = Arrays.asList(ACE_USER_REQUIRED_SCOPE);
		aceUnauthUserRequiredScope = Arrays.asList(ACE_UNAUTH_USER_REQUIRED_SCOPE);
	}

	/**
	 * Builds the shared instance on first call from the endpoints `NGClient` reports; later calls
	 * return the same object even if those endpoints change.
	 */
	public static LoginClient getInstance() {
		if (instance == null) {
			final String loginEndpoint = NGClient.getLoginEndpoint();
			final String tokenEndpoint = NGClient.getTokenEndpoint();
			instance = create(loginEndpoint, tokenEndpoint);
		}
		return instance;

	}

	public static LoginClient create(String authorizationEndpoint, String tokenEndpoint) {
		return new LoginClient(authorizationEndpoint, tokenEndpoint);
	}
	
	public static String[] getUserRequiredScopes(){
		// Returns a copy so callers cannot alter the static array that the scope checks rely on.
		String[] required = new String[ACE_USER_REQUIRED_SCOPE.length];
		System.arraycopy(ACE_USER_REQUIRED_SCOPE, 0, required, 0, required.length);
		return required;
	}

	/**
	 * Client-credentials token from the privileged client, checked against the full user scope set
	 * and flagged as privileged.
	 */
	public AuthToken getPrivledgedAuthToken() {
		HttpPost httpPost = createClientCredentialGrantRequest();
		HttpResponse response = requestBearerToken(httpPost);
		AuthToken bearerToken = getBearerToken(response, aceUserRequiredScope);
		bearerToken.setIsPriviledged(true);
		return bearerToken;
	}

	/**
	 * Same grant as the privileged token but sent through `unauthClient` and checked only against
	 * the smaller unprivileged scope set.
	 */
	public AuthToken getUnprivledgedAuthToken() {
		HttpPost httpPost = createClientCredentialGrantRequest();
		HttpResponse response = requestUnauthBearerToken(httpPost);
		AuthToken bearerToken = getBearerToken(response, aceUnauthUserRequiredScope);
		bearerToken.setIsPriviledged(false);
		return bearerToken;
	}
	

	AuthToken getBSSAuthToken() {
		return getBSSToken("bssClientId", "bssClientSecret", "ibmbss");
	}

	AuthToken getBSSReadOnlyAuthToken() {
		return getBSSToken("bssrClientId", "bssrClientSecret", "ibmbss.read");
	}
	
	/**
	 * The configuration keys name where the client id and secret are stored, and `requiredScope`
	 * is the single scope the granted token must include. Missing keys fall back to the given
	 * default.
	 */
	private AuthToken getBSSToken(String clientKey, String secretKey, String requiredScope) {

		final String clientId = ACEConfiguration.getInstance().getStringValue(clientKey, "");
		final String clientSecret = ACEConfiguration.getInstance().getStringValue(secretKey, "");
		
		logger.trace("Creating BSS OAuth client for {}", clientId);

		// Client credentials grant, authenticated with the BSS client id and secret.
		HttpPost httpPost = createAuthorizationCodeGrantRequest(clientId);
		// Sets the Basic Authorization header explicitly from the BSS id and secret, so this
		// request authenticates as that client and not with the privileged client's own
		// credentials.
		httpPost.setHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(clientId, clientSecret), "UTF-8", false));
		HttpResponse response = requestBearerToken(httpPost);
		AuthToken bearerToken = getBearerToken(response, Arrays.asList(new String[]{requiredScope}));
		// A missing refresh token is only logged; the access token is still returned.
		if(bearerToken.getRefreshToken() == null) 
			logger.warn("OAuth token for {} does not contain a refresh token", clientId);
		
		return bearerToken;
	}
	
	

	/**
	 * Exchanges an authorization code for a user token; `redirectUri` must match the one used when
	 * the code was issued, since it is sent back in the form.
	 */
	public AuthToken getBearerToken(URI redirectUri, String code) {
		HttpPost httpPost = createAuthorizationCodeGrantRequest(redirectUri, code);
		HttpResponse response = requestBearerToken(httpPost);
		AuthToken bearerToken = getBearerToken(response, aceUserRequiredScope);
		return bearerToken;
	}

	/**
	 * Creates a token request using the "Authorization code grant".
	 * 
	 * @param redirectUri
	 *            The redirection URI passed in to the user for redirection.
	 * @param code
	 *            The code string included in the redirection.
	 * @return The token request.
	 */
	private HttpPost createAuthorizationCodeGrantRequest(URI redirectUri, String code) {
		// create authorization code grant request
		ArrayList<NameValuePair> formParams = new ArrayList<NameValuePair>();
		formParams.add(new BasicNameValuePair("grant_type", "authorization_code"));
		formParams.add(new BasicNameValuePair("code", code));
		formParams.add(new BasicNameValuePair("redirect_uri", redirectUri.toString()));
		formParams.add(new BasicNameValuePair("client_id", ACEConfiguration.getInstance().getStringValue("clientId")));
		UrlEncodedFormEntity entity;
		try {
			entity = new UrlEncodedFormEntity(formParams, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new CloudOEException(e, LocalizedMessage.OAUTH_ENCODE_FAIL);
		}

		logger.trace("Token form parameters: {}", formParams);
		HttpPost httpPost = new HttpPost(getTokenUri());
		httpPost.setEntity(entity);

		return httpPost;
	}
	
	/**
	 * Builds a client-credentials form that also names the client and asks for
	 * response_type=token; the caller adds the authentication header.
	 */
	private HttpPost createAuthorizationCodeGrantRequest(String clientId) {
		logger.trace("Requesting authorization code grant for {}", clientId);
				
	    // client credentials grant request for the given client
	    ArrayList<NameValuePair> formParams = new ArrayList<NameValuePair>();
	    formParams.add(new BasicNameValuePair("grant_type", "client_credentials"));
	    formParams.add(new BasicNameValuePair("response_type", "token"));
		formParams.add(new BasicNameValuePair("client_id", clientId));
	    UrlEncodedFormEntity entity = null;
	    try {
			entity = new UrlEncodedFormEntity(formParams, "UTF-8");
		}
	    catch (UnsupportedEncodingException e) {
	    	throw new CloudOEException(e, LocalizedMessage.OAUTH_ENCODE_FAIL);
		}
	    
	    logger.trace("Token form parameters: {}", formParams);
	    HttpPost httpPost = new HttpPost(getTokenUri());
	    httpPost.setEntity(entity);
		
		return httpPost;
	}
	private String getTokenUri() {
		return tokenURL + "/oauth/token";
	}
	
	/**
	 * Creates a token request using the "Client credentials grant".
	 * 
	 * @return The token request.
	 */
	private HttpPost createClientCredentialGrantRequest() {
		// The form carries only the grant type; the client's identity comes from the Basic
		// credentials that the preemptive auth context sends.
		ArrayList<NameValuePair> formParams = new ArrayList<NameValuePair>();
		formParams.add(new BasicNameValuePair("grant_type", "client_credentials"));
		UrlEncodedFormEntity entity;
		try {
			entity = new UrlEncodedFormEntity(formParams, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new CloudOEException(e, LocalizedMessage.OAUTH_ENCODE_FAIL);
		}

		logger.trace("Token form parameters: {}", formParams);
		HttpPost httpPost = new HttpPost(getTokenUri());
		httpPost.setEntity(entity);

		return httpPost;
	}
	
	private HttpResponse requestBearerToken(HttpPost httpPost) {
		long startTime = 0;
		String startedAt = null;
		// Captured before execution so the failure log can still show the request line after the
		// post has been aborted.
		String post = httpPost.toString();
		try {
            BasicHttpContext localcontext = createPreeemptiveAuthContext(httpPost);
			
            // Take the time just before the execution
            final SimpleDateFormat dateFormatUtc = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
            dateFormatUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
            startedAt = dateFormatUtc.format(new Date()) + " UTC";
            // `nanoTime` measures the elapsed time, so the logged totalTime is in nanoseconds; on
            // failure before this line startTime is still 0.
            startTime = System.nanoTime();
            
            // Execute the HTTP Post Request
			HttpResponse response = client.execute(httpPost, localcontext);

			// Take the time just after the execution
            long totalTime = System.nanoTime() - startTime;
            // Get the http response code;
            int statusCode = response.getStatusLine().getStatusCode();
            
            // Log the exact request, response time, and http response code
			logger.info(DebugUtils.getCallerChain(1) + "->requestBearerToken: + " + post + ", startTime: " + startedAt +", totalTime: " + totalTime + ", statusCode: " + statusCode);

			return response;
		}
		catch (Exception e) {
			// Aborting releases the connection so a failed request does not hold it; every failure
			// is then rethrown as OAUTH_TOKEN_FAIL.
			httpPost.abort();
			long totalTime = System.nanoTime() - startTime;
			logger.info(DebugUtils.getCallerChain(1) + "->requestBearerToken: + " + post + ", startTime: " + startedAt +", totalTime: " + totalTime + ", " + e.getLocalizedMessage());
			throw new CloudOEException(e, LocalizedMessage.OAUTH_TOKEN_FAIL);
		}
	}

	private HttpResponse requestUnauthBearerToken(HttpPost httpPost) {
		try {
            BasicHttpContext localcontext = createPreeemptiveAuthContext(httpPost);
			  	 
			// Unlike `requestBearerToken`, this path logs no timing or status.
			HttpResponse response = unauthClient.execute(httpPost, localcontext);
			return response;
		}
		catch (Exception e) {
			httpPost.abort();
			throw new CloudOEException(e, LocalizedMessage.OAUTH_TOKEN_FAIL);
		}
	}

	/**
	 * Registers a `BasicScheme` for the request's target host in an `AuthCache`, so HttpClient
	 * sends Basic credentials on the first request instead of waiting for a 401 challenge.
	 */
	private static BasicHttpContext createPreeemptiveAuthContext(HttpPost httpPost) {
		// Generate BASIC scheme object and stick it to the execution context
		AuthCache authCache = new BasicAuthCache();
		URI postUri = httpPost.getURI();
		// The cache is keyed by host, port and scheme, so the entry must match the token URI
		// exactly; a URI with no explicit port gives -1 here.
		HttpHost targetHost = new HttpHost(postUri.getHost(), postUri.getPort(), postUri.getScheme());

		BasicScheme basicAuth = new BasicScheme();
		authCache.put(targetHost, basicAuth);

		// Add AuthCache to the execution context
		BasicHttpContext localcontext = new BasicHttpContext();
		localcontext.setAttribute("http.auth.auth-cache", authCache);
		return localcontext;
	}

	/**
	 * Turns a token response into an `AuthToken`, or throws `CloudServerException` if the status
	 * is not 200, the type is not "bearer" or a required scope is missing. The response entity is
	 * consumed in every case.
	 */
	private static AuthToken getBearerToken(HttpResponse response, List<String> requiredScope) {
		String bearerToken = null;
		try {
			// On an error status a text/plain body is logged raw; any other body is parsed as JSON
			// for the OAuth error, error_description and error_uri fields before the exception is
			// thrown.
			if (response.getStatusLine().getStatusCode() != 200) {
				// token request failed, try to read the JSON to get a reason why
				if (response.getEntity().getContentType() != null
						&& "text/plain".equals(response.getEntity().getContentType().getValue())) {
					//maybe the JSON is so bad that it won't even be parse-able into a JSON object.
					logger.error("Unable to exchange the code for a token: {}.", EntityUtils.toString(response.getEntity()));
					
				}
				else {
					Map<String, String> responseMap = convertToJson(response);
					logger.trace("Token response: {}", responseMap);
					String error = responseMap.get("error");
					String errorDescription = responseMap.get("error_description");
					String errorUri = responseMap.get("error_uri");
					logger.error("Unable to exchange the code for a token. {}: {}.  More information at {}", error,
							errorDescription, errorUri);
				}
				throw new CloudServerException(LocalizedMessage.OAUTH_TOKEN_FAIL);
			}
			Map<String, String> responseMap = convertToJson(response);
			logger.trace("Token response fields: {}", responseMap.keySet());
			String accessToken = responseMap.get("access_token");
			String tokenType = responseMap.get("token_type");
			String refreshToken = responseMap.get("refresh_token");
			
			// check we got a proper access token type
			if (!tokenType.equals("bearer")) {
				logger.error("Unknown access token returned of type {}.", tokenType);
				throw new CloudServerException(LocalizedMessage.OAUTH_TOKEN_FAIL);
			}
			bearerToken = accessToken;
			
			// sanity check the scope we got
			String scope = responseMap.get("scope");
			// Scopes are split on single whitespace characters, e.g. "openid
			// cloud_controller.read" gives two entries, which passes the unprivileged check since
			// it contains both required scopes in any order.
			String[] scopeArr = scope.split("\\s");
			if(!Arrays.asList(scopeArr).containsAll(requiredScope)) {
				logger.error("ACE requires {} scope, but got {}", requiredScope,scope);
				String username = null;
				try {
					// The user name is read from the token only for the audit entry; a decode
					// failure gives "<unknown>", while a null result leaves it null.
					JsonWebToken jwt = JsonWebToken.decodeToken(bearerToken);
					if (jwt != null) {
						username = jwt.getUser_name();
					}
				}
				catch (Exception e) {
					username = "<unknown>";
				}
				// A scope shortfall is recorded as an authorization error in the QRadar log before
				// the request is rejected.
				QRadarLogger.log(new QRadarLogEntry("Error on login for user " + username + ": Ace requires " + requiredScope + " scope, but got " + scope, QRadarLogEntry.Level.ERROR, QRadarLogEntry.LogType.AUTHZ, username));
				
				throw new CloudServerException(LocalizedMessage.OAUTH_BAD_SCOPE, requiredScope.toString());
			}
			
			return new AuthToken(bearerToken,refreshToken);
		}
		catch (IllegalStateException | IOException e) {
			throw new CloudServerException(e, LocalizedMessage.OAUTH_TOKEN_FAIL);
		}
		finally {
			// Runs on success and on every throw, so the connection is released even when
			// `convertToJson` was never reached.
			EntityUtils.consumeQuietly(response.getEntity());
		}
	}
	
	/**
	 * Reads the whole body as UTF-8 and maps it as a flat JSON object of strings; the entity is
	 * consumed even if parsing fails.
	 */
	static Map<String, String> convertToJson(HttpResponse response) throws IOException, JsonParseException,
			JsonMappingException {
		try{
			Map<String, String> responseMap = mapper.readValue(
					EntityUtils.toString(response.getEntity(), Charset.forName("utf-8")),
					new TypeReference<Map<String, String>>() {
					});
			return responseMap;
		}finally{
			EntityUtils.consumeQuietly(response.getEntity());
		}
	}

	/**
	 * Resource-owner password grant; the password goes only into the form and is not logged,
	 * unlike the username.
	 */
	public AuthToken getUserAuthToken(String username, String password) {
		HttpPost httpPost = createResourceOwnerRequest(username, password);
		HttpResponse response = requestBearerToken(httpPost);
		AuthToken bearerToken = getBearerToken(response, aceUserRequiredScope);
		return bearerToken;
	}

	/**
	 * Exchanges a refresh token for a new token, which must still carry the full user scope set.
	 */
	public AuthToken refreshAuthToken(String refreshToken) {
		HttpPost httpPost = createRefreshTokenRequest(refreshToken);
		HttpResponse response = requestBearerToken(httpPost);
		AuthToken bearerToken = getBearerToken(response, aceUserRequiredScope);
		return bearerToken;
	}

	/**
	 * Creates a token request using the resource owner password credentials grant.
	 */
	private HttpPost createResourceOwnerRequest(String username, String password) {
		ArrayList<NameValuePair> formParams = new ArrayList<NameValuePair>();
		formParams.add(new BasicNameValuePair("grant_type", "password"));
		formParams.add(new BasicNameValuePair("username", username));
		formParams.add(new BasicNameValuePair("password", password));
		UrlEncodedFormEntity entity;
		try {
			entity = new UrlEncodedFormEntity(formParams, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new CloudOEException(e, LocalizedMessage.OAUTH_ENCODE_FAIL);
		}

		logger.trace("Token form parameters: grant_type=password, username={}", username);
		// Unlike the other grants, this posts to the inherited `baseURL` plus "/oauth/token" and
		// not to `getTokenUri`.
		HttpPost httpPost = new HttpPost(baseURL + "/oauth/token");
		httpPost.setEntity(entity);

		return httpPost;
	}

	/**
	 * Creates a token request using the refresh token grant.
	 */
	private HttpPost createRefreshTokenRequest(String refreshToken) {
		ArrayList<NameValuePair> formParams = new ArrayList<NameValuePair>();
		formParams.add(new BasicNameValuePair("grant_type", "refresh_token"));
		formParams.add(new BasicNameValuePair("refresh_token", refreshToken));
		UrlEncodedFormEntity entity;
		try {
			entity = new UrlEncodedFormEntity(formParams, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new CloudOEException(e, LocalizedMessage.OAUTH_ENCODE_FAIL);
		}

		logger.trace("Token form parameters: grant_type=refresh_token");
		HttpPost httpPost = new HttpPost(getTokenUri());
		httpPost.setEntity(entity);

		return httpPost;
	}

	/**
	 * A 302 response is left unhandled here, and every other status is passed to the base class
	 * handling.
	 */
	@Override
	protected void processResponse(String url, String method, HttpResponse response) throws IOException {
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != 302) {
			super.processResponse(url, method, response);
		}
	}
	
	/**
	 * Joins with single spaces, e.g. ("a","b") appends "a b " and trimming the last character
	 * gives "a b"; no arguments give "".
	 */
	public static String join(String... toJoin) {
    StringBuilder builder = new StringBuilder();
    if(toJoin.length > 0) {
        for(String str : toJoin) {
            builder.append(str).append(' ');
        }
        // Removes the trailing separator; the length guard above keeps this from running on an
        // empty builder.
        builder.setLength(builder.length()-1);
    }
    return builder.toString();
	}
}
