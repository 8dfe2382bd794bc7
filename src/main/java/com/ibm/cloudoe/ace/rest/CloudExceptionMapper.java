/*
 * Turns any RuntimeException leaving a JAX-RS resource into an HTTP response. toResponse decides
 * whether to log the request URL and returns a WebApplicationException's own response unchanged.
 * Otherwise it takes the status from toHttpResponseStatus and the body from toJsonResponse, which
 * picks a message by exception type and passes it to createJsonMessage. CloudServerException
 * supplies its own status, localized message and code, while other exceptions get 500. The
 * injected request gives the URL for logs and the locale for messages.
 */
package com.ibm.cloudoe.ace.rest;

import com.ibm.cloudoe.ace.server.CloudServerException;
import com.ibm.cloudoe.ace.server.NotLoggedInException;
import com.ibm.cloudoe.ace.server.RepoNotFoundException;
import com.ibm.cloudoe.ace.util.LocalizedMessage;
import com.ibm.cloudoe.ace.util.json.ObjectMapperFactory;
import com.ibm.cloudoe.api.CloudOEException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JAX-RS Exception Mapper for RuntimeException
 * 
 */
@Provider
public class CloudExceptionMapper 
implements ExceptionMapper<RuntimeException> {

    private final static String UNKNOWN_ERROR = "unknown error"; //$NON-NLS-1$
    
	private static final Logger logger = LoggerFactory
			.getLogger(CloudExceptionMapper.class);

    @Context 
    protected HttpServletRequest    httpServletRequest;
	static private final ObjectMapper mapper = ObjectMapperFactory.getMapper();
	
	@Override
	public Response toResponse(RuntimeException exception) {
	    
        // NotLoggedInException and RepoNotFoundException, thrown directly or as the cause of a
        // CloudServerException, count as routine and leave no request log line.
        boolean shouldBeLogged = !((exception instanceof NotLoggedInException)|| (exception instanceof RepoNotFoundException));
        if(exception instanceof CloudServerException){
            // do not log NotLoggedInException or RepoNotFoundException
            Throwable cause = exception.getCause();
            if(cause instanceof NotLoggedInException|| cause instanceof RepoNotFoundException){
                shouldBeLogged = false;
            }
        }

        // E.g. a CloudServerException caused by RepoNotFoundException logs nothing here, while one
        // with another cause logs the URL and its message at info level.
        if(exception instanceof CloudServerException && shouldBeLogged){
            logger.info("Expected exception while handling {}", httpServletRequest.getRequestURL());
            logger.info("Expected exception: {}", exception.getMessage());
        }else{
            if(shouldBeLogged){
                logger.info("Error while handling {}", httpServletRequest.getRequestURL());
            }
        }
	    
        // Checked after the logging and before any JSON is built, so the exception's own status
        // and entity are returned as they are.
        if (exception instanceof WebApplicationException) { 
			WebApplicationException jaxrsException = (WebApplicationException) exception;
			logger.error("Unexpected JAX-RS WebApplicationException; code should use CloudServerException.", jaxrsException);
			return jaxrsException.getResponse();
		}
		
		Locale locale = httpServletRequest.getLocale();
        int httpResponseStatus = toHttpResponseStatus(exception);
		
		// create API response.
		String jsonResponse = toJsonResponse(exception, locale, httpResponseStatus);
	    return Response.status(httpResponseStatus)
                       .entity(jsonResponse)
                       .header("Content-Type", "application/json").build();
	}
	
	/**
	 * CloudServerException and CloudOEException give a possibly localized message; any other type
	 * uses getMessage and is flagged as not localized. Only CloudServerException sets a code;
	 * otherwise it stays 0 and is left out of the mapped JSON.
	 */
	public String toJsonResponse(RuntimeException exception, Locale locale, int httpResponseStatus) {

	    String  userMessage = ""; //$NON-NLS-1$
	    boolean isUserMessageLocalized = false;
	    int cfCode = 0; 

	    logger.trace("Transforming exception to response"); //$NON-NLS-1$

	    //
	    // determine user message, log, etc.
	    //
	    if (exception instanceof CloudServerException) {
	        CloudServerException cloudServerException = (CloudServerException)exception;
	        
	    // do not log orig exception for NotLoggedInException or RepoNotFoundException
	    Throwable cause = exception.getCause();
            // The cause is logged at error level only when present and not one of the two routine
            // types.
            if(cause != null) {
                if(!(cause instanceof NotLoggedInException || cause instanceof RepoNotFoundException)){
    	            logger.error("Cause of expected exception: ", cloudServerException.getCause()); //$NON-NLS-1$
                }
	        }
            isUserMessageLocalized = cloudServerException.isLocalized();
	        userMessage = cloudServerException.getLocalizedMessage(locale);
	        cfCode = cloudServerException.getCfCode();

        } else if (exception instanceof CloudOEException) {
            CloudOEException cloudoeException = (CloudOEException)exception;
            // A SQLException cause is swapped for a new exception carrying
            // CF_ERROR_DATASTORE_DOWN, so the user sees that message instead of the SQL text; the
            // status passed in is unchanged.
            if(cloudoeException.getCause() instanceof SQLException){
                logger.error("Cloud OE error while communicating with datastore instance.  Please contact the system administrator to fix datastore.", cloudoeException); //$NON-NLS-1$
                cloudoeException = new CloudOEException(cloudoeException.getCause(), LocalizedMessage.CF_ERROR_DATASTORE_DOWN);
            } else {
                logger.error("Cloud OE error while processing request", cloudoeException); //$NON-NLS-1$
            }
            isUserMessageLocalized = cloudoeException.isLocalized();
            userMessage = cloudoeException.getLocalizedMessage(locale);
	    } else {
	        logger.error("Unprocessed exception; returning 500, non-nls message", exception); //$NON-NLS-1$
	        userMessage = exception.getMessage();
        }

	    // A null or empty message, e.g. from an exception with no text, becomes "unknown error",
	    // so the JSON always carries a message.
	    if (userMessage==null || "".equals(userMessage)) {
	        userMessage = UNKNOWN_ERROR;
	    }

	    //
	    // build JSON response
	    //
        String jsonResponse = createJsonMessage(
                userMessage, httpResponseStatus, cfCode,isUserMessageLocalized);
        return jsonResponse;
	}

    /**
     * Status rule: a CloudServerException's own status, a WebApplicationException's response
     * status, otherwise 500.
     */
    public int toHttpResponseStatus(RuntimeException exception) {
        int httpResponseStatus = 500;
        
        if (exception instanceof CloudServerException) {
            CloudServerException cloudServerException = (CloudServerException)exception;
            httpResponseStatus = cloudServerException.getHttpStatus();
        } else if (exception instanceof WebApplicationException) {
            WebApplicationException jaxrsException = (WebApplicationException) exception;
            httpResponseStatus = jaxrsException.getResponse().getStatus();
        } else {
            httpResponseStatus = Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(); // 500 
        }
        return httpResponseStatus;
    }
	
	/**
	 * Creates a JSON error string holding the message, status and NLS flag at the root
	 * of the object, plus the code when it is positive.
	 * 
	 * Ex: 
	 * 
	 * {
	 * 		"code":1002,
	 * 		"message":"Application test7 already exists"
	 * }
	 * @param message
	 * @param status
	 * @param isNLSEnabled
	 * @return
	 */
	public static String createJsonMessage(String message, int status, boolean isNLSEnabled) {
	    // Delegates with code 0; e.g. ("Not found", 404, false) yields only message, status and
	    // isNLSEnabled.
	    return createJsonMessage(message, status, 0, isNLSEnabled);
	}

	/**
	 * HashMap keeps no key order, so clients must not depend on the order of fields in the
	 * serialized JSON.
	 */
	public static String createJsonMessage(String message, int status, int cfCode, boolean isNLSEnabled) {
        Map<String, Object> jsonObject = new HashMap<String, Object>();
        jsonObject.put("message", message); //$NON-NLS-1$
        jsonObject.put("status", status); //$NON-NLS-1$
        jsonObject.put("isNLSEnabled", isNLSEnabled);
        if(cfCode > 0){
          jsonObject.put("code", cfCode); //$NON-NLS-1$
        }
        String jsonString = null;
        try {
            jsonString = mapper.writeValueAsString(jsonObject);
            
        } catch (Exception e) {
            logger.warn("Unable to create serialize error message to JSON; using backup method.  JSON Object is {}", jsonObject, e);
            
            // This fallback text lists the code even when it is 0, unlike the mapped form.
            jsonString = "{ \"message\": \""+message+"\", \"status\": "+status+", \"code\": "+cfCode+", \"isNLSEnabled\":"+isNLSEnabled+" }";
        }
        
        
        return jsonString;
	}
	
}
