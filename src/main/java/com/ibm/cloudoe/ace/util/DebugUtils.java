package com.ibm.cloudoe.ace.util;

import com.ibm.cloudoe.ace.rest.oauth.OAuthHandler;

import java.io.Reader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * These are utility methods to assist when debugging sticky session problems around Java sessions.
 */
public class DebugUtils {
	
	/**
	 * Lines are logged under the OAuthHandler logger name, so that logger's level settings decide
	 * whether they appear.
	 */
	private static final Logger logger = LoggerFactory.getLogger(OAuthHandler.class);

	/*
	 * This method displays the affinity information of a sticky session: the VCAP_ID cookie value, the JSESSIONID
	 * cookie value and the http session id (both as hashes) and the application instance.
	 * Return debug string; may be used to display on UI.
	 * 
	 * parameters: 
	 * isLog - If true, info log the resulting string.
	 * httpServletRequest - If provided, use it to retrieve the cookie and session values.
	 */
	public static String debugDisplayAffinityValues( boolean isLog, HttpServletRequest httpServletRequest )
	{		
		// A null request yields null, not the placeholder string.
		if (httpServletRequest==null) { return null; } // quick return
		
		// Level 1 drops this method's own frame, so the chain ends at its caller.
		String callerChain = getCallerChain(1);
		
		String vcapId = "<not found>";
		String jsessionId = "<not found>";
		String sessionID = "<not found>";
		
		// find the vcapId and jsessionId cookies.
		if( httpServletRequest.getCookies() != null )
		{
			for (Cookie cookie : httpServletRequest.getCookies() )
			{
				// If a cookie name repeats, the last one in the array wins.
				if (cookie.getName().equals("__VCAP_ID__"))
				{
					vcapId = cookie.getValue();
				}
				if (cookie.getName().equals("JSESSIONID"))
				{
					jsessionId = hideSessionId(cookie.getValue());
				}
			}
		}
		String appInstanceId = getDisplayAppInstance();
		
		// get HTTP session ID.
		HttpSession session=httpServletRequest.getSession(false);
		// The session was fetched with getSession(false), so this call never creates one and
		// cannot change the affinity being inspected.
		if (session!=null)
		{
			sessionID=hideSessionId(session.getId());
		}
		
		String log = callerChain+" VCAP_ID: " + vcapId + ", JSESSIONID: " + jsessionId + ", HTTP SESSID: " + sessionID + " app instId: " +appInstanceId;
		
		if (isLog) { logger.info(log); }
		
		return log;
	}
	
	/*
	 * A session id goes into the log only as its hash: equal ids still show as equal, but no log
	 * reader can take over the session with it.
	 */
	public static String hideSessionId(String sessionId) {
		return "#" + Integer.toHexString(sessionId.hashCode());
	}

	/*
	 * Utility method to display the headers from a servlet request
	 */
	public static void debugDisplayHeaders(HttpServletRequest httpServletRequest, String caller) {
		// Each header name and each of its values go out as separate info lines, all prefixed with
		// caller.
		Enumeration<String> names = httpServletRequest.getHeaderNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			logger.info(caller + ": " + name);
			Enumeration<String> values = httpServletRequest.getHeaders(name);
			while (values.hasMoreElements()) {
				String value = values.nextElement();
				logger.info(caller + ": " + value);
			}
		}
	}
	
	/*
	 * Utility method to find and display the JSESSIONID cookie.
	 */
	public static void debugDisplayJSessionId(HttpServletRequest httpServletRequest, String caller) {
		boolean isJsessionIdCookie = false;
		if (httpServletRequest.getCookies() != null) {
			for (Cookie cookie : httpServletRequest.getCookies()) {
				if (cookie.getName().equals("JSESSIONID")) {
					logger.info(caller+": found JSESSIONID cookie with value: "+hideSessionId(cookie.getValue()));
					isJsessionIdCookie=true;
					// Stops at the first JSESSIONID cookie, unlike debugDisplayAffinityValues,
					// which keeps the last.
					break;
				}
			}
		}
		if (!isJsessionIdCookie) {
			logger.info(caller+": there is no JSESSIOND cookie on request.");
		}
	}
	
	/*
	 * Return the application instance ID for display
	 */
	public static String getDisplayAppInstance() {
		// Level 2 drops this method and its direct caller, so the chain ends at the caller's
		// caller.
		String caller = getCallerChain(2);
		String appInstance = "<n/a>";
		ObjectMapper mapper = new ObjectMapper();
		// Outside Cloud Foundry this variable is unset and "<n/a>" is returned.
		String vcapAppString = System.getenv("VCAP_APPLICATION");
		if (vcapAppString != null) {
			Reader rdr = new StringReader(vcapAppString);
	        try {
				@SuppressWarnings("unchecked")
				Map<String,Object> vcapApp = (Map<String,Object>) mapper.readValue(rdr, new TypeReference<Map<String,Object>>() {});
				if (vcapApp.containsKey("instance_id")) {
					appInstance = vcapApp.get("instance_id").toString();
				}
			} catch (Exception e) {
				logger.info(caller+": caught exception while getting instance data.");
				e.printStackTrace();
			}
		}
		return appInstance;
	}
	
	/*
	 * When presented with an HttpServletRequest request, log whether a session is found at this point.
	 */
	public static void debugIsExistingSession(HttpServletRequest httpServletRequest)
	{	
		// Level 2 drops debugDisplayCallerChain and this method, so the chain ends at this
		// method's caller.
		debugDisplayCallerChain(2);
		
		if (httpServletRequest != null )
		{
			HttpSession session = httpServletRequest.getSession(false);
			if( session != null )
			{
				logger.info("acquired pre-existing session with id: "+hideSessionId(session.getId()));
			}
			else
			{
				logger.info("There is no pre-existing session");
			}
		}
		else
		{
			logger.info("There is no HttpServletRequest so there is no pre-existing session");
		}
	}
	
		
	/*
	 * This method displays the chain of methods that lead to the current execution point in the code.
	 * The purpose is debugging, where you want to know the execution paths leading to some problematic point in the code.
	 *  
	 * Parameters: The levelDown parameter indicates how far to go toward the base of the stack to find the point of
	 * of debugging.
	 */
	public static void debugDisplayCallerChain(int levelDown)
	{
		String callerChain = getCallerChain(levelDown);
		logger.info("Caller chain: "+callerChain);
	}
	
	/*
	 * This method returns a string showing the chain of methods that lead to the current execution point in the code.
	 * 
	 * Parameters: The levelDown parameter indicates how far to go toward the base of the stack to find the point of
	 * of debugging.
	 */
	public static String getCallerChain(int levelDown)
	{
		// stack[0] is this method and stack[1] its caller. Level 1 prints frames 7 to 2, level 2
		// frames 8 to 3, any other value frames 6 to 1, outermost first, joined by "->". A stack
		// of 4 frames at level 0 gives three "[Unavailable]" entries followed by the names of
		// frames 3, 2 and 1.
		StackTraceElement [] stack = new Throwable().getStackTrace();

		//For most code, we are interested in the current method, plus the six levels up.
		StackTraceElement ste1=null, ste2=null, ste3=null, ste4=null, ste5=null, ste6=null, ste7=null, ste8=null;
		
		if (stack.length > 1) {

			ste1 = stack[1];
			ste2 = stack.length > 2 ? stack[2] : null;
			ste3 = stack.length > 3 ? stack[3] : null;
			ste4 = stack.length > 4 ? stack[4] : null;
			ste5 = stack.length > 5 ? stack[5] : null;
			ste6 = stack.length > 6 ? stack[6] : null;
			ste7 = stack.length > 7 ? stack[7] : null;
			ste8 = stack.length > 8 ? stack[8] : null;
		}
	
		String cm1 = ste1==null ? "[Unavailable]": ste1.getMethodName();
		String cm2 = ste2==null ? "[Unavailable]": ste2.getMethodName();
		String cm3 = ste3==null ? "[Unavailable]": ste3.getMethodName();
		String cm4 = ste4==null ? "[Unavailable]": ste4.getMethodName();
		String cm5 = ste5==null ? "[Unavailable]": ste5.getMethodName();
		String cm6 = ste6==null ? "[Unavailable]": ste6.getMethodName();
		String cm7 = ste7==null ? "[Unavailable]": ste7.getMethodName();
		String cm8 = ste8==null ? "[Unavailable]": ste8.getMethodName();
		
		String callerChain;
		if (levelDown==2)
		{
			callerChain = cm8+"->"+cm7+"->"+cm6+"->"+cm5+"->"+cm4+"->"+cm3; 
		}
		else if (levelDown==1)
		{
			callerChain = cm7+"->"+cm6+"->"+cm5+"->"+cm4+"->"+cm3 +"->"+cm2; 
		}
		else // if unspecified, assume lowest level
		{
			callerChain = cm6+"->"+cm5+"->"+cm4+"->"+cm3 +"->"+cm2+"->"+cm1; 
		}
	
		return callerChain;
	}
	
	public static String getSessionData(String sessionId)
	{
		String appInstance = getDisplayAppInstance();
		// Level 2 drops this method and its direct caller's frame.
		String sessionData = getCallerChain(2)+" Instance: "+appInstance+ " SessionId: "+sessionId;
		
		
		return sessionData;
	}
	
	/*
	 * A utility for looking at the contents of a map, for debugging purposes.
	 */
	public static void debugDisplayMapContents(String mapName, Map<?,?> map) {
		
		// map must not be null; each entry is logged as its own line.
		Iterator<?> iterator = map.keySet().iterator();
		while(iterator.hasNext()){
			Object key = iterator.next();
			String	value = map.get(key).toString();
			logger.info(mapName+": "+key+": "+value); 
		} 
	}
	
	
}
