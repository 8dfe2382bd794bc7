package com.ibm.cloudoe.api.ng;

import com.ibm.cloudoe.ace.configuration.ACEConfiguration;

import java.net.ProxySelector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.cache.CacheConfig;
import org.apache.http.impl.client.cache.CachingHttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;

/**
 * Hands out the HTTP clients used to reach Cloud Foundry and the UAA. All of them share one
 * connection pool and honour the JVM's proxy settings. Caching clients are kept per auth token,
 * so that no user is served another user's cached answer.
 */
public class HttpClientFactory {

	private static final HttpClientFactory instance = new HttpClientFactory();

	private final PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();

	private final HttpClient nonCachingClient;

	private final Map<String, HttpClient> userClients = new ConcurrentHashMap<String, HttpClient>();

	public static HttpClientFactory getInstance() {
		return instance;
	}

	private HttpClientFactory() {
		connectionManager.setMaxTotal(200);
		connectionManager.setDefaultMaxPerRoute(50);
		nonCachingClient = configure(HttpClientBuilder.create()).build();
	}

	private <B extends HttpClientBuilder> B configure(B builder) {
		builder.setConnectionManager(connectionManager).setConnectionManagerShared(true)
				.setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()));
		return builder;
	}

	public HttpClient getNonCachingClient(String url) {
		return nonCachingClient;
	}

	public HttpClient getPrivateCachingClient(String authToken) {
		if (authToken == null) {
			return nonCachingClient;
		}
		HttpClient client = userClients.get(authToken);
		if (client == null) {
			CacheConfig cacheConfig = CacheConfig.custom().setSharedCache(false).build();
			client = configure(CachingHttpClientBuilder.create().setCacheConfig(cacheConfig)).build();
			userClients.put(authToken, client);
		}
		return client;
	}

	public HttpClient getPrivateCachingClient(String authToken, String url) {
		return getPrivateCachingClient(authToken);
	}

	public void deleteUserClient(String authToken) {
		userClients.remove(authToken);
	}

	/**
	 * A client whose credentials are ACE's privileged OAuth client id and secret.
	 */
	public HttpClient getPrivledgedOAuthClient(String loginEndpoint) {
		return getOAuthClient("clientId", "clientSecret");
	}

	/**
	 * A client whose credentials are ACE's unprivileged OAuth client id and secret.
	 */
	public HttpClient getUnprivledgedOAtuhClient(String loginEndpoint) {
		return getOAuthClient("unauthClientId", "unauthClientSecret");
	}

	private HttpClient getOAuthClient(String idKey, String secretKey) {
		ACEConfiguration config = ACEConfiguration.getInstance();
		CredentialsProvider credentials = new BasicCredentialsProvider();
		credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(config.getStringValue(idKey, ""),
				config.getUnmangledStringValue(secretKey, "")));
		return configure(HttpClientBuilder.create()).setDefaultCredentialsProvider(credentials).build();
	}
}
