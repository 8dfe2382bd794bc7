package com.ibm.cloudoe.ace.datacache;

import com.ibm.cloudoe.ace.util.json.ObjectMapperFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The login cookie that the console front ends share: it says whether a user is signed in
 * ("state" login or logout), who ("user"), and from which page ("url"). Its value is that map as
 * Base64URL-encoded JSON.
 */
public class LoginCookieClient {

	public static final String LOGIN_COOKIE = "ace_login";

	private static final Logger logger = LoggerFactory.getLogger(LoginCookieClient.class);

	private static final LoginCookieClient instance = new LoginCookieClient();

	public static LoginCookieClient getInstance() {
		return instance;
	}

	/**
	 * The cookie's content, or null when the request carries no readable login cookie.
	 */
	public Map<String, String> getLoginCookieValue(HttpServletRequest request, String aceState) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (LOGIN_COOKIE.equals(cookie.getName())) {
					try {
						return ObjectMapperFactory.getMapper().readValue(Base64.decodeBase64(cookie.getValue()),
								new TypeReference<Map<String, String>>() {
								});
					} catch (IOException e) {
						logger.warn("Unreadable login cookie for {}", aceState);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Builds the login cookie, puts it on the response and returns it.
	 */
	public Cookie setLoginCookieValue(HttpServletRequest request, HttpServletResponse response, String state,
			String user, String url) {
		Map<String, String> value = new HashMap<String, String>();
		value.put("state", state);
		value.put("user", user);
		value.put("url", url);
		Cookie cookie;
		try {
			cookie = new Cookie(LOGIN_COOKIE, Base64.encodeBase64URLSafeString(ObjectMapperFactory.getMapper()
					.writeValueAsBytes(value)));
		} catch (IOException e) {
			logger.warn("Unable to write the login cookie", e);
			return null;
		}
		cookie.setPath("/");
		cookie.setSecure("https".equals(request.getScheme()));
		response.addCookie(cookie);
		return cookie;
	}

	public static String toString(Cookie cookie) {
		if (cookie == null) {
			return "null";
		}
		return cookie.getName() + "=" + cookie.getValue() + "; Path=" + cookie.getPath() + "; Domain="
				+ cookie.getDomain() + "; Max-Age=" + cookie.getMaxAge() + "; Secure=" + cookie.getSecure()
				+ "; HttpOnly=" + cookie.isHttpOnly();
	}
}
