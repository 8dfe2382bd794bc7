/*
 * Shared plumbing for REST handlers, with request, response, headers and URI injected per request.
 * getClient obtains a CloudOEClient from CloudOEManager using the Authorization header and session
 * ID, and sets its locale from the request; the resource, user-info and scope helpers build on
 * that lookup. checkCache turns content into an MD5 entity tag and a cached response that honors
 * conditional headers. Other helpers read application metadata through ResourceManager, match
 * scopes against a regular expression, and build JSON entities for outgoing Apache HTTP requests.
 */
package com.ibm.cloudoe.ace.rest;

import com.ibm.cloudoe.ace.configuration.IConfiguration;
import com.ibm.cloudoe.ace.resources.IGuidResourceRoot;
import com.ibm.cloudoe.ace.resources.IUserResourceRoot;
import com.ibm.cloudoe.ace.resources.ResourceManager;
import com.ibm.cloudoe.ace.rest.user.UsersHandler;
import com.ibm.cloudoe.ace.server.CloudOEManager;
import com.ibm.cloudoe.ace.server.CloudServerException;
import com.ibm.cloudoe.ace.util.LocalizedMessage;
import com.ibm.cloudoe.ace.util.json.ObjectMapperFactory;
import com.ibm.cloudoe.api.CloudOEClient;
import com.ibm.cloudoe.api.cloudFoundry.CFClient;
import com.ibm.cloudoe.api.ng.NGClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for various REST APIs
 * 
 */
public class HandlerBase {
	@Context
	HttpHeaders requestHeaders;
	@Context 
	protected HttpServletRequest    httpServletRequest;
	@Context 
	protected HttpServletResponse   httpServletResponse;
	@Context 
	protected UriInfo uriInfo;
    private static final Logger logger = LoggerFactory.getLogger(HandlerBase.class);
    /**
     * 31 days in seconds: 86400 × 31 = 2,678,400, sent as the Cache-Control max-age.
     */
    private static final int MAX_AGE = 86400*31;
	
	protected CloudOEClient getClient() {
		// getAuthToken() can return null if we are using JSESSION tokens
		// instead of authorization headers
		String authToken = getAuthToken();
		// getSessionID creates a session when none exists, so each lookup is tied to an HTTP
		// session even when a token is present.
		CloudOEClient client = CloudOEManager.getInstance()
				.getClient(authToken, getSessionID() , httpServletRequest,
						httpServletResponse);
		client.setLocale(httpServletRequest.getLocale());

		return client;
	}

    protected NGClient getNGClient() {
        CloudOEClient client = getClient();
        return client.getNGClient();
    }

	protected CloudOEClient getClient(String authToken) {
		CloudOEClient client = CloudOEManager.getInstance().getClient(authToken,
				httpServletRequest, httpServletResponse);
		client.setLocale(httpServletRequest.getLocale());
		return client;
	}
	
	/**
	 * Only the first Authorization value is used, passed on as is with any scheme prefix; no
	 * header or an empty list gives null.
	 */
	protected String getAuthToken() {
		List<String> requestHeader = requestHeaders
				.getRequestHeader("authorization");
		String authToken = null;
        if (requestHeader != null && requestHeader.size() > 0)
            authToken = requestHeader.get(0);
		return authToken;
	}

	protected void logout() {
	    logger.info("Calling CloudOEManager.sessionLogout()");
	    // The manager logout runs before the session is invalidated, while the session and its ID
	    // can still be read.
	    CloudOEManager.getInstance().sessionLogout(getSessionID(),httpServletRequest,
                httpServletResponse);
	    HttpSession session = httpServletRequest.getSession(false);
	    if (session!=null) {
	        logger.info("Invalidating session: "+getSessionID());
	        session.invalidate();
	    }
	}

	protected String getSessionID() {
	    // getSession() with no argument creates a session when none exists, so calling this can
	    // start one; the null branch runs only if the container returns none.
	    HttpSession session = httpServletRequest.getSession();
	    if(session != null) {
	        return session.getId();
	    }else{
	        return null;
	    }		
	}
	
	protected IUserResourceRoot    getResourceRoot() {
	    CloudOEClient client = getClient();
	    String userID = client.getUserID();
	    IUserResourceRoot resourceRoot = ResourceManager.getInstance().getUserResourceRoot(userID);
	    return resourceRoot;
	}
	
    /**
     * The tag is the MD5 hex digest of the bytes, so identical content always yields the same
     * 32-character tag; null or empty input yields null, which checkCache answers with 404.
     */
    protected EntityTag createEntityTag(byte[] image) throws NoSuchAlgorithmException, IOException {
        String md5String;
        EntityTag etag;
        if(image == null || image.length == 0){
            return null;
        } else {
            md5String = DigestUtils.md5Hex(image);
            etag = new EntityTag(md5String);
        }
        return etag;
    }
    
	/**
	 * The whole stream is read into memory and is not closed here; a read failure becomes a
	 * CloudServerException, and a null stream counts as no content, giving 404.
	 */
	protected Response checkCache(Request request, InputStream is) {
		byte[] image = null;
		 if(request == null){
            String[] params = {};
            throw new CloudServerException(HttpServletResponse.SC_BAD_REQUEST, LocalizedMessage.BAD_CACHE_READ, params);
        }
		
		 if(is != null){
		     try{
                 image = IOUtils.toByteArray(is);
		     }catch(IOException e1){
		         String[] params = {};
                 throw new CloudServerException(e1,
                         LocalizedMessage.BAD_CACHE_READ, params);
		     }
		 }
		 return checkCache(request, image);
	}
	
	
    /**
     * Three outcomes: no content gives 404; an If-None-Match equal to the tag makes
     * evaluatePreconditions return a non-null builder, e.g. 304 on a GET; otherwise 200 with the
     * bytes and the ETag header. Each built response carries the 31-day max-age.
     */
    protected Response checkCache(Request request, byte[] image) {
        Response.ResponseBuilder rb = null;
        EntityTag etag = null;
        if(request == null){
            String[] params = {};
            throw new CloudServerException(HttpServletResponse.SC_BAD_REQUEST, LocalizedMessage.BAD_CACHE_READ, params);
        }
        try {
            etag = this.createEntityTag(image);
            if(etag != null){
                rb = request.evaluatePreconditions(etag);
            }else{
                rb = Response.status(HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (IOException e) {
            logger.warn("Unable to create the entity tag for the icon; caching is disabled", e);
        } catch (NoSuchAlgorithmException e) {
            logger.warn("Unable to create the entity tag for the icon; caching is disabled", e);
        }
        if (rb == null) {
            // Per JAX-RS, a null header value leaves ETag out, so if tagging failed the bytes are
            // sent untagged.
            rb = Response.ok(image).header("ETag", etag);
        }
        CacheControl cc = new CacheControl();
        cc.setMaxAge(MAX_AGE);
        // JAX-RS CacheControl sets no-transform by default; this turns it off.
        cc.setNoTransform(false);
        rb.cacheControl(cc);
        return rb.build();
    }
	
	
	/**
	 * Retrieve metadata for an application
	 * @param appGuid
	 * @return
	 */
	protected IConfiguration getAppMetadata(String appGuid){
        // Null when the GUID folder does not exist, so callers must check before reading.
        IGuidResourceRoot folder = ResourceManager.getInstance().getGuidResourceRoot(appGuid);
        if(folder.exists()){
            return folder.getMetadata();
        }else{
            return null;
        }
    }
	
	
	/**
	 * Retrieve metadata for an application
	 * Check if the metadata contains the property "memberApplications". If it does, then it is composite app
	 * @param appGuid
	 * @return
	 */
	protected boolean isCompositeApp(String appGuid){
        // Any non-null memberApplications array, even an empty one, marks the app composite;
        // missing metadata means not composite.
        IConfiguration metadata = getAppMetadata(appGuid);
        if(metadata != null){
            String[] members = metadata.getStringArray("memberApplications");
            
            if(members != null){
                return true;
            }
            
        }
	    return false;
    }
	
	/**
	 * Checks that the scopes in the current user's authorization token include one
	 * matching the given pattern; throws a 403 CloudServerException otherwise.
	 * 
	 * @param requiredScopeRegexString
	 */
	protected void checkAuthorization(String requiredScopeRegexString) {
	    // The manager must return a CFClient here, or the cast throws ClassCastException before
	    // any scope is checked.
	    String[] scopes = ((CFClient)CloudOEManager.getInstance().getClient(getAuthToken(), getSessionID(), httpServletRequest,
                httpServletResponse)).getAuthScope();
	    checkAuthorization(requiredScopeRegexString, scopes);
	}
	
	protected Map<String, String> getUserInfo(){
	    CFClient client = (CFClient)CloudOEManager.getInstance().getClient(getAuthToken(), getSessionID(), httpServletRequest,
                httpServletResponse);
	    String userGUID = client.getUserID();
	    UsersHandler usersHandler = new UsersHandler();
	    // A new UsersHandler is created per call to look up the user by the client's user ID.
	    Map<String, String> userInfo = usersHandler.getUserInfo(userGUID);
	    return userInfo;
	}

    static protected void checkAuthorization(String requiredScopeRegexString,
            String[] scopes) {
	    // Matcher.matches requires the whole scope to match, so "admin.*" accepts "admin.write"
	    // but not "org.admin"; an empty scopes array always ends in the 403 with the pattern as
	    // its parameter.
	    Pattern requiredScopePattern = Pattern.compile(requiredScopeRegexString);
        for(String scope : scopes){
            Matcher requiredScopeMatcher = requiredScopePattern.matcher(scope);
            if(requiredScopeMatcher.matches()){
                return;
            }
        }
        logger.debug("Required scope {}, but was {}",requiredScopeRegexString, scopes);
        throw new CloudServerException(HttpServletResponse.SC_FORBIDDEN, LocalizedMessage.UNAUTHORIZED_SCOPE, new String[]{requiredScopeRegexString});
    }

    static protected boolean isJSONResponse(HttpResponse httpResponse) {
        Header[] contentType = httpResponse.getHeaders("Content-Type");
        // only the first Content-Type header is considered
        if (contentType.length > 0) {
            // contains also accepts values with parameters, e.g. "application/json;
            // charset=UTF-8"; no Content-Type header gives false.
            return contentType[0].getValue().contains("application/json");
        }
        return false;
    }
    
    /**
     * The map is serialized fully into memory and wrapped with content type application/json;
     * closing the ByteArrayOutputStream does not clear its bytes.
     */
    protected HttpEntity getJSONEntity(Map<String,Object> jsonObject) throws JsonMappingException, IOException {
        ObjectMapper mapper = ObjectMapperFactory.getMapper();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        mapper.writeValue(bos, jsonObject);
        bos.close();
        return new ByteArrayEntity(bos.toByteArray(),ContentType.APPLICATION_JSON);
    }
}
