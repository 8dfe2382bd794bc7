/*
 * Client for an ACE server's REST API. Each operation builds a fresh AceResource for a path under
 * the base URL plus "/rest/", sends one request and reads the JSON reply. processResponse turns
 * every status outside 200–209 into an ACEClientException. The url and authToken fields are shared
 * state: authToken is set by the two-argument constructor, by login() or by addUser(), and every
 * AceResource created afterwards sends it as the authorization header. So with the user/password
 * constructor, login() must run before calls that need authentication. Paged collections are
 * gathered by getAllResources, which follows each page's next_url.
 */
package com.ibm.cloudoe.api.ace;

import com.ibm.cloudoe.ace.rest.util.WinkJsonProvider;
import com.ibm.cloudoe.ace.templates.TemplateInfo;
import com.ibm.cloudoe.api.CloudOEClient;
import com.ibm.cloudoe.api.CloudOEException;
import com.ibm.cloudoe.api.CloudOESearchEngine;
import com.ibm.cloudoe.api.CloudOEServiceBrokerDefinition;
import com.ibm.cloudoe.api.CloudOEServiceConfigurationDefinition;
import com.ibm.cloudoe.api.CreateAppPayload;
import com.ibm.cloudoe.api.CreateCompositeApplicationInfo;
import com.ibm.cloudoe.api.SSLCertificatePayload;
import com.ibm.cloudoe.api.ng.Application;
import com.ibm.cloudoe.api.ng.AuthToken;
import com.ibm.cloudoe.api.ng.LoginClient;
import com.ibm.cloudoe.api.ng.NGClient;
import com.ibm.cloudoe.api.ng.ServiceBroker;
import com.ibm.cloudoe.api.ng.ServiceOffering;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.wink.client.ClientConfig;
import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.ClientWebException;
import org.apache.wink.client.EntityType;
import org.apache.wink.client.Resource;
import org.apache.wink.client.RestClient;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.util.DefaultPrettyPrinter;
import org.xml.sax.SAXException;

/**
 * Implements CloudOEClient against ACE. Instances keep the credentials, the current bearer token
 * and the server version found on the last public-info request.
 */
public class ACEClient implements CloudOEClient {
	/**
	 * Base server URL in external form; each request path is appended to it after "/rest/".
	 */
	String url;
	/**
	 * Token string sent as the authorization header; null until a constructor, login() or
	 * addUser() supplies one.
	 */
	String authToken;
	private String password;
	private String userID;
	private Locale locale;
	/**
	 * Filled only by getPublicInfo(), so it stays null until that method or login() has run.
	 */
	private String serverVersion;
	/**
	 * Full token object from the last login(); null with the token-only constructor.
	 */
	private AuthToken token;
	
	/**
	 * Wraps one Wink Resource for a single request path. The outer url and authToken are read when
	 * the object is built, so a token change applies only to resources created afterwards.
	 */
	class AceResource {
		private Resource resource;
		/**
		 * 
		 * @param apiPath : path relative to the top of the rest API
		 * @param contentType : MimeType of data being posted
		 * @param accept : MimeType that client wants in response
		 */
		AceResource(String apiPath, String contentType, String accept) {
			ClientConfig clientConfig = new ClientConfig();
			// Read timeout in milliseconds: 120000 ms is two minutes.
			clientConfig.readTimeout(120000);
			// Registers the JSON provider as the only application class, so request and response
			// bodies map to and from Java objects as JSON.
			javax.ws.rs.core.Application app = new javax.ws.rs.core.Application() {
			    public Set<Class<?>> getClasses() {
			             Set<Class<?>> classes = new HashSet<Class<?>>();
			             classes.add(WinkJsonProvider.class);
			             return classes;
			    }
			};

			clientConfig.applications(new javax.ws.rs.core.Application[] { app } );

			// Asks the default ProxySelector which proxy applies to the base URL; only the first
			// entry of the list is checked.
			List<Proxy> proxies = ProxySelector.getDefault().select(URI.create(url));
			Proxy theProxy = proxies.get(0);
			if(theProxy != Proxy.NO_PROXY) {
				// Proxy host and port come from the http.* system properties, falling back to the
				// https.* ones when the http value is unset.
				String proxyHost = System.getProperty("http.proxyHost",
				System.getProperty("https.proxyHost"));
				String proxyPort = System.getProperty("http.proxyPort", System.getProperty("https.proxyPort"));
				clientConfig.proxyHost(proxyHost);
				// The port is set only when it is present and non-empty; a non-numeric value makes
				// Integer.parseInt throw NumberFormatException.
				if((proxyPort != null) && !proxyPort.equals(""))
					clientConfig.proxyPort(Integer.parseInt(proxyPort));
			}
			
			RestClient client = new RestClient(clientConfig);
			resource = client.resource(url + "/rest/" + apiPath);
			// Without a token the header is left off, which lets requests such as public/info be
			// sent before login.
			if(authToken != null)
				resource.header("authorization",authToken);

			if(contentType != null) {
				resource.contentType(contentType);
			}
			if(accept != null)
				resource.accept(accept);
		}

		/**
		 * Every verb helper below calls processResponse before reading the entity, so a body is
		 * only decoded after a success status.
		 */
		public void put(Object putObject) {
			ClientResponse response = resource.put(putObject);
			processResponse(response);
		}
		
		public <T> T put(Object putObject, Class<T> resultObject) {
			ClientResponse response = resource.put(putObject);
			processResponse(response);
			return response.getEntity(resultObject);
		}

		public void delete() {
			ClientResponse response = resource.delete();
			processResponse(response);
		}

		public <T> T delete(Class<T> resultObject) {
			ClientResponse response = resource.delete();
			processResponse(response);
			return response.getEntity(resultObject);
		}

		<T> T get(Class<T> resultObject) {
			ClientResponse response = resource.get();
			processResponse(response);
			return response.getEntity(resultObject);
		}
		<T> T get(EntityType<T> resultObject) {
			ClientResponse response = resource.get();
			processResponse(response);
			return response.getEntity(resultObject);
		}
		<T> T post(Class<T> resultObject, Object dataObject) {
			ClientResponse response = resource.post(dataObject);
			processResponse(response);
			return response.getEntity(resultObject);
		}
		void post(Object dataObject) {
			ClientResponse response = resource.post(dataObject);
			processResponse(response);
		}
		public void get() {
			ClientResponse response = resource.get();
			processResponse(response);
		}
		
		/**
		 * Raises ACEClientException for a failed response and returns quietly on success.
		 * Content-Type decides how an error body is read.
		 */
		private void processResponse(ClientResponse response) {
			int httpStatus = response.getStatusCode();
			String message = response.getMessage();
			MultivaluedMap<String, String> headers = response.getHeaders();
		    List<String> list = headers.get("Content-Type");
			boolean isJSON = (list != null && list.contains("application/json"));
			boolean isText = (list != null && list.contains("text/plain"));
		    list = headers.get("Set-Cookie");
			if(list != null && !list.isEmpty()) {
		    	String cookie = list.get(0);
		    	int ind = cookie.indexOf("JSESSIONID=");
		    	if(ind >= 0) {
		    		cookie = cookie.substring(ind);
		    		ind = cookie.indexOf(';');
		    		if(ind > 0)
		    			cookie = cookie.substring(0,ind);
		    	}
		    }
			// Only 200–209 count as success: 204 returns here, while 302 or 404 fall through and
			// throw.
			if (httpStatus >= 200 && httpStatus <= 209)
				return;
			int status = -1;
			String response1 = null;
			// A JSON error body supplies the message and, when its "status" value is an Integer,
			// the status code.
			if(isJSON) {
				
				Map<String, Object> returnData = response.getEntity(new EntityType<Map<String,Object>>() {});
	
				Object o = returnData.get("status");
				response1 = (String) returnData.get("message");
				// A status in the response body takes precedence over the HTTP status.
				if (o instanceof Integer)
					status = ((Integer) o).intValue();
			} else if(isText)
				response1 = response.getEntity(String.class);
			// Example: HTTP 500 with body {"status":404,"message":"gone"} throws ("gone", 404),
			// and HTTP 503 with no readable body throws (HTTP reason, 503).
			throw new ACEClientException(response1 != null ? response1 : message, status != -1 ? status : httpStatus);
		}
	}
	
	/**
	 * Search over the ACE search endpoints. Each method sends a GET to search/<kind> with a query
	 * string built by repairArgs and wraps Wink failures in ACEClientException.
	 */
	class ACESearchEngine implements CloudOESearchEngine {
		
		/**
		 * Pairs names[i] with values[i]: names {"a","b"} and values {"1","2"} give "?a=1&b=2", and
		 * empty arrays give just "?". The loop runs over names.length, so a shorter values array
		 * throws ArrayIndexOutOfBoundsException.
		 */
		private String repairArgs(String[] names,String[] values) {
			StringBuilder constructedParms = new StringBuilder("?");
			for(int i = 0 ; i < names.length ; i++) {
				if(i > 0)
					constructedParms.append('&');
				constructedParms.append(names[i]);
				constructedParms.append('=');
				constructedParms.append(values[i]);
			}
			return constructedParms.toString();
		}
		
		@Override
		public String[] searchApplications(String[] values, String[] names) {
			try {
				AceResource r = new AceResource("search/apps" + repairArgs(names,values), null, "application/json");
				// The anonymous EntityType subclass keeps the generic array type so the JSON
				// provider can decode it.
				return r.get(new EntityType<String []>(){} );
			}catch(ClientWebException e) {
				throw new ACEClientException(e);
			}
		}

		@Override
		public String[] searchServiceOfferings(String[] values, String[] names) {
			try {
				AceResource r = new AceResource("search/offerings" + repairArgs(names, values), null, "application/json");
				return r.get(new EntityType<String[]>(){} );
			}catch(ClientWebException e) {
				throw new ACEClientException(e);
			}
		}

		@Override
		public String[] searchServiceInstances(String[] values, String[] names) {
			try {
				AceResource r = new AceResource("search/services" + repairArgs(names, values), null, "application/json");
				return r.get(new EntityType<String[]>(){} );
			}catch(ClientWebException e) {
				throw new ACEClientException(e);
			}
		}
		
		@Override
		public TemplateInfo[] searchTemplates(String[] values, String[] names) {
			try {
				AceResource r = new AceResource("search/templates" + repairArgs(names, values), null, "application/json");
				// Templates arrive as a JSON list of TemplateInfo objects and are then copied into
				// an array.
				return r.get(new EntityType<List<TemplateInfo>>(){} ).toArray(new TemplateInfo[0]);
			}catch(ClientWebException e) {
				throw new ACEClientException(e);
			}
		}

		@Override
		public void shutdown() { }
	}
	
	/**
	 * Parses the URL string first; a MalformedURLException is rethrown as CloudOEException naming
	 * the URL. No token exists until login() or addUser() runs.
	 */
	public ACEClient(String ur, String user, String pwd, Locale loc) {
		try {
			initialize(new URL(ur),user,pwd,loc);
		} catch (MalformedURLException e) {
			throw new CloudOEException("Unable to initialize ACE Client using url "+ur,e);
		}
	}

	@Override
	public void initialize(URL ACEUrl, String user, String password, Locale loc) {
		// Stores the URL as a string because AceResource builds request paths by string
		// concatenation.
		this.url = ACEUrl.toExternalForm();
		this.userID = user;
		this.password = password;
		this.locale = loc;
	}
	
	/**
	 * Token-only constructor: the token is used as given, and userID, password and locale remain
	 * null.
	 */
	public ACEClient(String url, String authToken) {
			this.url = url;
			this.authToken = authToken;
	}


	@Override
	public void addUser(String emailid, String pwd) {
		try {
			AceResource r = new AceResource("users", "application/json", "application/json");
			AddUserPayload addUserPayload = new AddUserPayload(emailid, pwd);
			LoginResponsePayload response = r.post(LoginResponsePayload.class, addUserPayload);
			this.authToken = response.getToken();
		}catch(ClientWebException cwe) {
			throw new ACEClientException(cwe);
		}
	}

	public void createApplication(String name, String runtime, int memory, List<String> uris,
			List<String> serviceNames) {
		throw new RuntimeException("not implemented");
	}

	@Override
	public void deleteApplication(String appName) {
		try {
			AceResource r = new AceResource("apps/" + appName, null, "application/json");
			r.delete();
		}catch(ClientWebException cwe) {
			// Converts the Wink failure through newException with a message naming the app.
			throw ACEClientException.newException(cwe,"Unknown app: "+appName);
		}
	}

	public Map<String, Object> getCloudInfo() {
		try {
			AceResource r = new AceResource("info", null, "application/json");
			// Raw Map result, so the JSON object comes back with unchecked generic types.
			return r.get(Map.class);
		}catch(ClientWebException cwe) {
			throw new ACEClientException(cwe);
		}
	}

	@Override
	public String getUserID() {
		return userID;
	}
	
	public Map<String, Object> getPublicInfo() {
		try {
			AceResource r = new AceResource("public/info", null, "application/json");
			// Besides returning the info, records the server's buildVersion for
			// getServerVersion().
			Map<String, Object> info = r.get(Map.class);
			// PublicInfo also has the version of the server and it is
			// probably useful...
			serverVersion = (String) info.get("buildVersion");
			return info;
		}catch(ClientWebException cwe) {
			throw new ACEClientException(cwe);
		}

	}

	@Override
	public String login() {
		Map<String, Object> info = getPublicInfo();
		String loginEndpoint = (String) info.get("authorization_endpoint");
		String tokenEndpoint = (String) info.get("token_endpoint");
		
		LoginClient uaaClient = LoginClient.create(loginEndpoint, tokenEndpoint);
		AuthToken bearerToken = uaaClient.getUserAuthToken(userID, password);
		authToken = bearerToken.getAuthToken();
		this.token = bearerToken;
		createLogEntry("User " + userID + " logged into ACE via cloud-cli", userID);
		return authToken;
	}

	public void createLogEntry(String comment, String user) {
		try {
			// Sends JSON with no Accept type; the response body is not read.
			AceResource r = new AceResource("log", "application/json", null);
			LogPayload logPayload = new LogPayload(comment, "I", "Q", "A", user);
			r.post(logPayload);
		}catch(ClientWebException cwe) {
			throw new ACEClientException(cwe);
		}
	}
	
	@Override
	public String login(String orgName, String spaceName) {
		// orgName and spaceName are ignored in ACE mode..
		return login();
	}
	
	public AuthToken getToken() {
		return token;
	}

	@Override
	public void logout() {
		try {
			AceResource r = new AceResource("users/" + userID + "/logout", null, "application/json");
			// Posts an empty body to the user's logout path; the local authToken and token fields
			// are not cleared.
			r.post("");
		}catch(ClientWebException cwe) {
			throw new ACEClientException(cwe);
		}
	}

	/**
	 * Checks that the file exists before any request. The stream is closed by try-with-resources
	 * once the PUT completes. Failures from the server, whether a Wink exception or one raised by
	 * processResponse, are rethrown with the offering name, and file read errors are wrapped.
	 */
	public void createServiceOffering(String serviceOfferingName, String iconName, String iconSize) throws IOException
	{
		File f = new File(iconName);
		
		if (!f.exists()) {
			throw new ACEClientException("icon file doesnt exist: " + iconName);
		}
		AceResource r = new AceResource("services/" + serviceOfferingName + "/icon/" + iconSize, "image/jpeg", null);
		try (FileInputStream in = new FileInputStream(f)) {
		r.put(in);
		}catch(ClientWebException cwe) {
			throw ACEClientException.newException(cwe,"Unknown service Offering: "+serviceOfferingName);
		}catch(IOException ioe) {
			throw new ACEClientException(ioe);
		} catch(ACEClientException ace) {
			throw ACEClientException.newException(ace, "Unknown service Offering: "+serviceOfferingName);
		}
	}

	public void uploadServiceOfferingIcon(String serviceOfferingName, String iconName, String iconSize) throws IOException
	{
		File f;
		
		if(iconName.startsWith("file://")) {
			try {
				URL fileUrl = new URL(iconName);
				f = new File(fileUrl.toURI());
			}catch(URISyntaxException use) {
				throw new ACEClientException(use);
			}
		} else
			f = new File(iconName);
		
		if (!f.exists()) {
			throw new ACEClientException("icon file doesnt exist: " + iconName);
		}
		AceResource r = new AceResource("services/" + serviceOfferingName + "/icon/" + iconSize, "image/jpeg", null);
		try (FileInputStream in = new FileInputStream(f)) {
		r.put(in);
		}catch(ClientWebException cwe) {
			throw ACEClientException.newException(cwe,"Unknown service Offering: "+serviceOfferingName);
		}catch(IOException ioe) {
			throw new ACEClientException(ioe);
		} catch(ACEClientException ace) {
			throw ACEClientException.newException(ace, "Unknown service Offering: "+serviceOfferingName);
		}
	}

	public void uploadServiceMetadata(String serviceOfferingName, Map<String, Object> serviceMetadata, boolean isNew) throws IOException
	{
		// isNew adds "?isNew=true" to the path; otherwise the query string is empty.
		String isNewParm = isNew ? "?isNew=true" : "";
		AceResource r = new AceResource("services/serviceOffering/" + serviceOfferingName + isNewParm, "application/json", null);
		try {
		r.put(serviceMetadata);
		}catch(ClientWebException cwe) {
			throw ACEClientException.newException(cwe,"Unknown service Offering: "+serviceOfferingName);
		} catch(ACEClientException ace) {
			throw ACEClientException.newException(ace, "Unknown service Offering: "+serviceOfferingName);
		}
	}

	public void uploadApplicationIcon(String appName, String iconName, String iconSize) throws IOException
	{
		File f = new File(iconName);
		
		if (!f.exists()) {
			throw new ACEClientException("icon file doesnt exist: " + iconName);
		}
		AceResource r = new AceResource("apps/" + appName + "/icon/" + iconSize, "image/jpeg", null);
		try (FileInputStream in = new FileInputStream(f)) {
		r.put(in);
		}catch(ClientWebException cwe) {
			throw ACEClientException.newException(cwe,"Unknown application: "+appName);
		}catch(IOException ioe) {
			throw new ACEClientException(ioe);
		} catch(ACEClientException ace) {
			throw ACEClientException.newException(ace, "Unknown application: "+appName);
		}
	}

	@Override
	public void deleteUser(String userID) {
		throw new RuntimeException("not implemented");
	}

	@SuppressWarnings("unchecked")
	public ServiceOffering createServiceOffering(CloudOEServiceConfigurationDefinition serviceDefinition)
	{
		// Posts the definition and builds the offering from the JSON reply. No catch here, so
		// ACEClientException reaches the caller unchanged.
		AceResource resource = new AceResource("services/newServiceOffering", "application/json", "application/json");
		Map<String, Object> json = resource.post(Map.class, serviceDefinition);
		return new ServiceOffering(json, null);
	}

	@SuppressWarnings("unchecked")
	public ServiceBroker createServiceBroker(CloudOEServiceBrokerDefinition definition, boolean noBSSProxy)
	{
		// With noBSSProxy the path gains "?noBSSProxy=true"; otherwise no query string is added.
		String brokerSecurityProxyURLSuffix = "";
		if (noBSSProxy) {
			brokerSecurityProxyURLSuffix = "?noBSSProxy=true";
		}
		AceResource resource = new AceResource("services/newServiceBroker" + brokerSecurityProxyURLSuffix, "application/json", "application/json");
		Map<String, Object> json = resource.post(Map.class, definition);
		ServiceBroker serviceBroker = new ServiceBroker(json, null);
		// Warnings are copied only when the reply contains the "warnings" key.
		if ( json.containsKey("warnings") )
			serviceBroker.setWarnings((List<String>)json.get("warnings"));
		return serviceBroker;
	}

	@SuppressWarnings("unchecked")
	public ServiceBroker updateServiceBroker(CloudOEServiceBrokerDefinition serviceBrokerDefinition)
	{
		AceResource resource = new AceResource("services/updateServiceBroker", "application/json", "application/json");
		// PUT returns the updated broker as JSON, which is wrapped the same way as in
		// createServiceBroker.
		Map<String, Object> json = resource.put(serviceBrokerDefinition, Map.class);
		ServiceBroker serviceBroker = new ServiceBroker(json, null);
		if (json.containsKey("warnings"))
			serviceBroker.setWarnings((List<String>)json.get("warnings"));
		return serviceBroker;
	}

	public void deleteServiceBroker(CloudOEServiceBrokerDefinition serviceBrokerDefinition)
	{
		AceResource resource = new AceResource("services/deleteServiceBroker", "application/json", "application/json");
		resource.put(serviceBrokerDefinition);
	}


	@SuppressWarnings("unchecked")
	public Map<String, Object> getServiceBrokerInfo(String serviceBrokerGuid)
	{
		AceResource resource = new AceResource("services/getServiceBrokerInfo/" + serviceBrokerGuid, null, "application/json");
		Map<String, Object> json = resource.get(Map.class);
		return json;
	}

	public void updateServiceOffering(ServiceOffering offering, CloudOEServiceConfigurationDefinition serviceDefinition)
	{
		AceResource resource = new AceResource("services/v2/serviceOffering/" + offering.getGuid(), "application/json", "application/json");
		resource.put(serviceDefinition);
	}

	public Locale getLocale() {
		return locale;
	}

	@Override
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public void deleteServiceConfiguration(String serviceOfferingID, boolean deleteEvenIfOfficial) {
		// deleteEvenIfOfficial adds "?force=true" to the delete path.
		String deleteEvenIfOfficialParm = deleteEvenIfOfficial ? "?force=true": "";
		AceResource resource = new AceResource("services/serviceOffering/"+serviceOfferingID + deleteEvenIfOfficialParm, "application/json", null);
		resource.delete();
	}

	public void registerTemplate(String templateName, String metadataURL)
			throws IOException {
		AceResource resource = new AceResource("templates/" +templateName, "application/json", null);
		// Only the metadata URL is sent in the body; the template name is carried in the path.
		resource.put( new RegisterTemplateRequest(metadataURL));
	}

	public void deregisterTemplate(String templateName) throws IOException {
		AceResource resource = new AceResource("templates/" +templateName, null, null);
		resource.delete();
	}

	public Map<String,String> getTemplateRegistry() throws IOException {
		AceResource resource = new AceResource("templates/registry", "application/json", null);
		// Reads the registry as a map of string keys to string values.
		return resource.get(new EntityType<Map<String,String>>(){});
	}

	public void createTemplateFromApp(CreateTemplateFromAppInfo info) {
		AceResource resource = new AceResource("templates/"+info.getTemplateName()+"/fromApp", "application/json",null);
		resource.post(info);
	}
	
	/**
	 * Copies the arguments into a CreateAppPayload and posts it to the template's createApp path;
	 * the reply body is not read.
	 */
	public void createAppFromTemplate(String newAppName, String templateName,
			String url, String runtime, String framework, boolean start) {
		CreateAppPayload createAppRequest = new CreateAppPayload();
		createAppRequest.setApplicationName(newAppName);
		createAppRequest.setStart(start);
		createAppRequest.setUrl(url);
		createAppRequest.setRuntime(runtime);
		createAppRequest.setFramework(framework);
		AceResource resource = new AceResource("templates/createApp/" + templateName, "application/json", "application/json");
		resource.post(createAppRequest);
	}

	public void createCompositeApplication(String compositeAppName,
			CreateCompositeApplicationInfo createCompositePayload) {
		AceResource resource = new AceResource("apps/"+compositeAppName+"/createComposite", "application/json", null);
		resource.post(createCompositePayload);
	}

	public void modifyCompositeApplication(String compositeAppName, CreateCompositeApplicationInfo modifyCompositePayload) {
		AceResource resource = new AceResource("apps/"+compositeAppName+"/modifyComposite", "application/json", null);
		resource.put(modifyCompositePayload);
		
	}

	@Override
	public CloudOESearchEngine getSearchEngine() {
		// Each call returns a new engine that shares this client's current url and token.
		return new ACESearchEngine();
	}

	@Override
	public NGClient getNGClient() {
		return null;
	}

	@Override
	public String getDefaultSpaceGuid() {
		return null;
	}

	public List<ServiceOffering> getServiceOfferings() {
		// The query string travels inside the path, and depth 1 asks the server to inline related
		// entities.
		List<Map<String,Object>> allResources = getAllResources("v2/services?inline-relations-depth=1");
		
		List<ServiceOffering> services = new ArrayList<ServiceOffering>(allResources.size());
		for(Map<String,Object> json : allResources) {
			services.add(new ServiceOffering(json,null));
		}
		return services;
		
	}

	/**
	 * Collects every page of a paged collection. The first GET reads "resources", then each
	 * non-empty "next_url" is fetched in turn until a page has none. Example: page one gives
	 * next_url "/v2/apps?page=2" and page two has none, so two requests are made. Each next_url is
	 * used as an API path, so it is prefixed with the base URL plus "/rest/".
	 */
	public List<Map<String,Object>> getAllResources(String partialURL) {
		List<Map<String,Object>> allResources = new ArrayList<Map<String,Object>>();
		
		try {
			AceResource resource = new AceResource(partialURL, null, "application/json");

			Map<String,Object> respMap = resource.get(Map.class);
			
			List<Map<String,Object>> newResources = (List<Map<String, Object>>) respMap.get("resources");
			// Pages with a missing or empty "resources" list add nothing but do not stop the loop.
			if((newResources != null) && (newResources.size() > 0))
				allResources.addAll(newResources);
			for(String nextUrl =(String)respMap.get("next_url") ;
					(nextUrl != null) && (nextUrl.length() > 0) ;
					nextUrl = (String)respMap.get("next_url")) {
				resource = new AceResource(nextUrl, null, "application/json");
				respMap = resource.get(Map.class);
				newResources = (List<Map<String, Object>>) respMap.get("resources");
				if((newResources != null) && (newResources.size() > 0))
					allResources.addAll(newResources);
			}
			
			return allResources;
		}catch(ClientWebException cwe) {
			throw new ACEClientException(cwe);
		}
	}

	public List<Application> getApplications() {
		List<Map<String,Object>> allResources = getAllResources("v2/apps");
		
		List<Application> applications = new ArrayList<Application>(allResources.size());
		for(Map<String,Object> json : allResources) {
			applications.add(new Application(json,null));
		}
		return applications;
	}

	/**
	 * Fetches every application page and returns the first exact, case-sensitive name match, or
	 * null when none matches.
	 */
	public Application getApplication(String name) {
		List<Application> apps = getApplications();
		for(Application a : apps) {
			if(a.getName().equals(name))
				return a;
		}
		return null;
	}
	
	public String getServerVersion() {
		return serverVersion;
	}

	public String addSSLServer(String organizationName, String hostname, String key, String certificate,
			String intermediateCertificate) {
		// "%3A" is the encoded ":" of a name:<org> query. The loop returns after the PUT for the
		// first matching organization, and the method returns null when no organization matches.
		List<Map<String,Object>> allResources = getAllResources("/v2/organizations?q=name%3A"+organizationName);
		for(Map<String, Object> offerings : allResources) {
			Map<String,Object> metadata = (Map<String, Object>) offerings.get("metadata");
			AceResource resource = new AceResource("/certs/"+metadata.get("guid"), "application/json", null);
			SSLCertificatePayload payload = new SSLCertificatePayload();
			payload.setHostname(hostname);
			payload.setKey(key);
			payload.setCertificate(certificate);
			payload.setIntermediateCertificate(intermediateCertificate);
			return resource.put(payload, String.class);
		}
		return null;
	}

	public void removeSSLServer(String organizationName, String hostname) throws IOException, SAXException,
			ParserConfigurationException, TransformerException {
		// Unlike addSSLServer, the certificate is deleted under every organization that matches
		// the name.
		List<Map<String,Object>> allResources = getAllResources("/v2/organizations?q=name%3A"+organizationName);
		for(Map<String, Object> offerings : allResources) {
			Map<String,Object> metadata = (Map<String, Object>) offerings.get("metadata");
			AceResource resource = new AceResource("/certs/"+metadata.get("guid")+"/"+hostname, "application/json", null);
			resource.delete(String.class);
		}
	}

	/**
	 * The local url shadows the field and is only a relative path. It gains the first matching
	 * organization's guid when one is found; otherwise the names are requested without an
	 * organization.
	 */
	public Map<String, List<String>> getSSLServerNames(String organizationName) {
		String url = "/certs/sslServerNames";
		if(organizationName != null) {
			List<Map<String,Object>> allResources = getAllResources("/v2/organizations?q=name%3A"+organizationName);
			if(!allResources.isEmpty()) {
				Map<String, Object> offerings = allResources.get(0);
				Map<String,Object> metadata = (Map<String, Object>) offerings.get("metadata");
				url += "/"+metadata.get("guid");
			}
		}
		AceResource resource = new AceResource(url, "application/json", null);
		return resource.get(Map.class);
	}

	public Map<String, Object> getSSLCertificateInfo(String hostnameWC) {
		AceResource resource = new AceResource("/certs/info/"+hostnameWC, "application/json", null);
		return resource.get(Map.class);
	}

	public String getCertificateInfo(String certificate) throws Exception {
		AceResource resource = new AceResource("/certs/certinfo", "application/json", null);
		SSLCertificatePayload payload = new SSLCertificatePayload();
		payload.setCertificate(certificate);
		// Posts the certificate, then re-serializes the JSON reply map as indented JSON text.
		return new ObjectMapper().prettyPrintingWriter(new DefaultPrettyPrinter()).writeValueAsString(resource.post(Map.class, payload));
	}
}
