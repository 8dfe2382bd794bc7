package com.ibm.cloudoe.ace.datacache;

import com.ibm.cloudoe.ace.configuration.ACEConfiguration;
import com.ibm.cloudoe.ace.configuration.IConfiguration;
import com.ibm.cloudoe.ace.rest.oauth.OAuthHandler;
import com.ibm.cloudoe.ace.server.CloudServerException;
import com.ibm.cloudoe.ace.util.LocalizedMessage;
import com.ibm.cloudoe.ace.util.ServiceUtils;
import com.ibm.cloudoe.ace.util.json.ObjectMapperFactory;
import com.ibm.cloudoe.api.ng.AuthToken;
import com.ibm.cloudoe.api.ng.HttpClientFactory;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps values in the bound data cache service through its REST interface (GET, PUT and DELETE of
 * /cache/KEY, with basic auth). A signed-in user's entry lives under a random key that the
 * browser keeps in a cookie, so other console front ends can share the login.
 */
public class DataCacheClient {

	public static final String ENTRY_COOKIE = "ace_datacache_key";

	private static final Logger logger = LoggerFactory.getLogger(DataCacheClient.class);
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static DataCacheClient instance;

	private final String baseURL;
	private final UsernamePasswordCredentials credentials;

	private DataCacheClient(String baseURL, String username, String password) {
		this.baseURL = baseURL;
		this.credentials = new UsernamePasswordCredentials(username, password);
	}

	/**
	 * The client for the data cache service bound under the configured label, or null when none
	 * is bound.
	 */
	public static synchronized DataCacheClient getInstance() {
		if (instance == null) {
			IConfiguration info;
			try {
				info = ServiceUtils.getDataCacheInfo(ACEConfiguration.getInstance().getStringValue("dataCacheLabel"));
			} catch (CloudServerException e) {
				return null;
			}
			IConfiguration credentials = info == null ? null : info.getSubConfig("credentials");
			if (credentials == null) {
				return null;
			}
			instance = new DataCacheClient("http://" + credentials.getStringValue("hostname") + ":"
					+ credentials.getIntValue("port") + "/cache/", credentials.getStringValue("username"),
					credentials.getStringValue("password"));
		}
		return instance;
	}

	/**
	 * Writes the user's entry: the token without its "bearer " prefix, the refresh token, the user
	 * and the csrf token (a new one when csrfToken is null), under the key of the request's entry
	 * cookie or a new key, and sets that cookie on the response.
	 */
	public void createDataCacheEntry(AuthToken token, String csrfToken, String user, HttpServletRequest request,
			HttpServletResponse response) {
		String key = getEntryKey(request);
		if (key == null) {
			key = UUID.randomUUID().toString();
		}
		Map<String, Object> entry = new HashMap<String, Object>();
		entry.put("token", token.getAuthToken().substring("bearer ".length()));
		entry.put("refreshToken", token.getRefreshToken());
		entry.put("user", user);
		entry.put("csrfToken", csrfToken != null ? csrfToken : OAuthHandler.CSRFTokenGenerator.nextToken());
		try {
			postData(key, ObjectMapperFactory.getMapper().writeValueAsString(entry));
		} catch (IOException e) {
			throw new CloudServerException(e, LocalizedMessage.DATACACHE_ERROR, e.getMessage());
		}
		// later calls in this same request find the entry before the browser sends the cookie back
		request.setAttribute(ENTRY_COOKIE, key);
		response.addCookie(entryCookie(request, key, -1));
	}

	/**
	 * The user's entry, or null when the request names none or the data cache has none.
	 */
	public Map<String, Object> getUserEntry(HttpServletRequest request) {
		String key = getEntryKey(request);
		String value = key == null ? null : (String) getData(key);
		if (value == null) {
			return null;
		}
		try {
			return ObjectMapperFactory.getMapper().readValue(value, new TypeReference<Map<String, Object>>() {
			});
		} catch (IOException e) {
			logger.warn("Unreadable data cache entry {}", key);
			return null;
		}
	}

	public String getCsrfToken(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> entry = getUserEntry(request);
		return entry == null ? null : (String) entry.get("csrfToken");
	}

	public void deleteUserEntry(HttpServletRequest request, HttpServletResponse response) {
		String key = getEntryKey(request);
		if (key != null) {
			send(new HttpDelete(url(key)));
			response.addCookie(entryCookie(request, "", 0));
		}
	}

	/**
	 * The value stored under key, or null.
	 */
	public Object getData(String key) {
		return send(new HttpGet(url(key)));
	}

	public void postData(String key, String value) {
		HttpPut put = new HttpPut(url(key));
		put.setEntity(new StringEntity(value, ContentType.create("text/plain", UTF8)));
		send(put);
	}

	private String getEntryKey(HttpServletRequest request) {
		Object key = request.getAttribute(ENTRY_COOKIE);
		if (key != null) {
			return (String) key;
		}
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (ENTRY_COOKIE.equals(cookie.getName()) && cookie.getValue().length() > 0) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	private static Cookie entryCookie(HttpServletRequest request, String key, int maxAge) {
		Cookie cookie = new Cookie(ENTRY_COOKIE, key);
		cookie.setPath("/");
		cookie.setHttpOnly(true);
		cookie.setSecure("https".equals(request.getScheme()));
		cookie.setMaxAge(maxAge);
		return cookie;
	}

	private String url(String key) {
		try {
			return baseURL + URLEncoder.encode(key, "UTF-8");
		} catch (IOException e) {
			throw new CloudServerException(e, LocalizedMessage.DATACACHE_ERROR, e.getMessage());
		}
	}

	/**
	 * Answers the body, or null for a 404.
	 */
	private String send(HttpRequestBase request) {
		request.addHeader(BasicScheme.authenticate(credentials, "UTF-8", false));
		HttpResponse response = null;
		try {
			response = HttpClientFactory.getInstance().getNonCachingClient(baseURL).execute(request);
			int status = response.getStatusLine().getStatusCode();
			if (status == 404) {
				return null;
			}
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), UTF8);
			if (status < 200 || status > 299) {
				throw new CloudServerException(LocalizedMessage.DATACACHE_ERROR, status + " " + body);
			}
			return body;
		} catch (IOException e) {
			request.abort();
			throw new CloudServerException(e, LocalizedMessage.DATACACHE_ERROR, e.getMessage());
		} finally {
			if (response != null) {
				EntityUtils.consumeQuietly(response.getEntity());
			}
		}
	}
}
