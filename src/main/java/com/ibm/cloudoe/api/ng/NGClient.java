package com.ibm.cloudoe.api.ng;

import com.ibm.cloudoe.ace.configuration.ACEConfiguration;
import com.ibm.cloudoe.ace.server.CloudServerException;
import com.ibm.cloudoe.ace.util.LocalizedMessage;
import com.ibm.cloudoe.api.CloudOEException;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is an HTTP client that communicates with the IBM CF NG API.
 */
public class NGClient extends BaseClient {
	
	private static NGClient privilegedClient = null;
	private static NGClient unprivilegedClient = null;
	private static UAAClient privilegedUAAClient = null;
	private static BaseClient accountManagementClient = null;
	private static BaseClient promoCodesClient = null;
	private static BaseClient pricingCalculatorClient = null;
	private static BaseClient pricingCatalogClient = null;
	private static BaseClient pricingContractsClient = null;
	private static String loginUrl=null;
	private static String tokenUrl=null;
	private static String accountUrl=null;
	private static String pricingCalculatorUrl=null;
	private static String pricingCatalogUrl=null;
	private static String pricingContractsUrl=null;
	private static String cfVersion=null;
	private static String uaaEndpoint=null;
	private static String accountLimitsUrl=null;
	private static String mccpUrl=null;
	private static String promoCodesUrl=null;
	private UAAClient uaaClient =null;
	private String userId = null;
	private String userGuid = null;

	
	private final static Logger logger = LoggerFactory.getLogger(NGClient.class);
		

	public static NGClient getPriviledgedClient() {
		// Created once with the token current at that moment and never rebuilt, unlike the BSS
		// clients below.
		if (privilegedClient == null) {
			String cloudControllerUrl = ACEConfiguration.getInstance()
					.getStringValue("cloudFoundryURL");

			AuthToken bearerToken = LoginClient.getInstance().getPrivledgedAuthToken();
		
			privilegedClient = new NGClient(cloudControllerUrl, bearerToken);
		}//if
		return privilegedClient;
	}//getPriviledgedClient
	

	public static NGClient getUnpriviledgedClient() {
		// Its token has no refresh token and is not privileged, so once expired the client is
		// rebuilt with a new one, like the BSS clients below.
		if (unprivilegedClient == null || unprivilegedClient.getJsonToken().isExpired()) {
			String cloudControllerUrl = ACEConfiguration.getInstance()
					.getStringValue("cloudFoundryURL");

			AuthToken bearerToken = LoginClient.getInstance().getUnprivledgedAuthToken();
		
			unprivilegedClient = new NGClient(cloudControllerUrl, bearerToken);
		}//if
		return unprivilegedClient;
	}//getUnpriviledgedClient
	

	
	public static UAAClient getPriviledgedUAAClient() {
		if (privilegedUAAClient == null) {
			// The token is passed at construction and then copied again from the privileged NG
			// client.
			UAAClient client = new UAAClient(getUaaEndpoint(), getPriviledgedClient().getAuthToken() );
			client.copyAuthToken(getPriviledgedClient());
			privilegedUAAClient = client;
		}//if
		return privilegedUAAClient;
	}//getPriviledgedUAAClient
	
		
	public static BaseClient getAccountManagementClient() {
		// Rebuilt only when the token has expired and has no refresh token. An expired token that
		// can be refreshed keeps the existing client.
		if ( accountManagementClient == null || ( accountManagementClient.getJsonToken().isExpired() &&
				accountManagementClient.getJsonToken().getRefreshToken() == null )) {
			AuthToken authToken = LoginClient.getInstance().getBSSAuthToken();
		
			BaseClient client = new BaseClient(getAccountEndpoint(),authToken);
			accountManagementClient = client;
		}//if	
		return accountManagementClient;
	}
	
	public static BaseClient getPromoCodeClient() {
		// Same rebuild rule as the account management client, using the same BSS token.
		if ( promoCodesClient == null || ( promoCodesClient.getJsonToken().isExpired() &&
				promoCodesClient.getJsonToken().getRefreshToken() == null )) {
			AuthToken authToken = LoginClient.getInstance().getBSSAuthToken();	
			BaseClient client = new BaseClient(getPromoCodesEndpoint(),authToken);
			promoCodesClient = client;
		}//if	
		return promoCodesClient;
	}
	
	/**
	 * Exchanges a bearer token through MCCP's annotation endpoint. The input token is returned
	 * unchanged when no MCCP URL is configured, on a non-200 status, or on any exception.
	 */
	public static String convertToPublicToken(String bearerToken) {
		if(getMCCPURL()!=null){
			String infoEndpoint = getMCCPURL() + "/annotation/access_token";
			
			HttpClient mccpClient = HttpClientFactory.getInstance().getNonCachingClient(infoEndpoint);	
			HttpPost httpPost = new HttpPost(infoEndpoint);
	         	        
			List <NameValuePair> formParams = new ArrayList <NameValuePair>();
	        formParams.add(new BasicNameValuePair("access_token", bearerToken));
	        UrlEncodedFormEntity entity = null;
	        try {
				entity = new UrlEncodedFormEntity(formParams, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				logger.error(e.getMessage());	        
	        }
	        httpPost.setEntity(entity);
	        
	        
	        HttpResponse response = null;
	        try {
	            response = mccpClient.execute(httpPost);
	            
	            int status = response.getStatusLine().getStatusCode();
	            if (status == 200) {
		            Map<String, String> responseMap = LoginClient.convertToJson(response);
		            // Only the key names are logged, which keeps token values out of the log.
		            logger.trace("Public token response keys: {}",responseMap.keySet());
		            // When the 200 response has no "access_token", the result becomes null, not
		            // the original token.
		            bearerToken = responseMap.get("access_token");
	            } else {
	            	logger.error("call to annotation/access_token failed with status: " + status);
	            } 
	        }catch (Exception e){
	            httpPost.abort();
	            logger.error(e.getMessage());
	        }finally {
	            if (response != null) {
	                // Consuming the entity returns the connection to its pool even when the body
	                // was not read.
	                EntityUtils.consumeQuietly(response.getEntity());
	            }
	        }
		} 
		return bearerToken;
		
	}
	
	public static BaseClient getPricingCatalogClient() {
		// The pricing clients use the read-only BSS token and the same rebuild rule.
		if ( pricingCatalogClient == null || ( pricingCatalogClient.getJsonToken().isExpired() &&
				pricingCatalogClient.getJsonToken().getRefreshToken() == null )) {
			AuthToken authToken = LoginClient.getInstance().getBSSReadOnlyAuthToken();
		
			BaseClient client = new BaseClient(getPricingCatalogEndpoint(),authToken);
			pricingCatalogClient = client;
		}//if	
		return pricingCatalogClient;
	}//getPricingCatalogClient
	
	public static BaseClient getPricingContractsClient() {
		if ( pricingContractsClient == null || ( pricingContractsClient.getJsonToken().isExpired() &&
				pricingContractsClient.getJsonToken().getRefreshToken() == null )) {
			AuthToken authToken = LoginClient.getInstance().getBSSReadOnlyAuthToken();
		
			BaseClient client = new BaseClient(getPricingContractsEndpoint(),authToken);
			pricingContractsClient = client;
		}//if	
		return pricingContractsClient;
	}//getPricingContractsClient
	public static BaseClient getPricingCalculatorClient() {
		if ( pricingCalculatorClient == null || ( pricingCalculatorClient.getJsonToken().isExpired() &&
				pricingCalculatorClient.getJsonToken().getRefreshToken() == null )) {
			AuthToken authToken = LoginClient.getInstance().getBSSReadOnlyAuthToken();
		
			BaseClient client = new BaseClient(getPricingCalculatorEndpoint(),authToken);
			pricingCalculatorClient = client;
		}//if	
		return pricingCalculatorClient;
	}//getPricingCalculatorClient
		
	
	/**
	 * Constructor using a URL and a bearer token.
	 * 
	 * @param cloudFoundryURL
	 * @param authToken
	 */
	public NGClient(String cloudFoundryURL,String authToken) {
		super(cloudFoundryURL,authToken);
	}//NGClient
	
	public NGClient(String cloudFoundryURL, AuthToken authToken) {
		super(cloudFoundryURL, authToken);
	}//NGClient


	/**
	 * Constructor using the default URL and a given bearer token.
	 * 
	 * @param authToken
	 */
	public NGClient(String authToken) {
		super(ACEConfiguration.getInstance().getStringValue("cloudFoundryURL"), authToken);
	}//NGClient
	

	/**
	 * Sends a GET request to the given URL path to get multiple entities
	 * (resources), taking care of paging through the results.
	 * 
	 * @param urlPath The given URL path, e.g. /v2/spaces.
	 * 
	 * @return A list of maps, one for each entity in the 'resources' element in
	 *         the response.
	 */
	List<Map<String, Object>> getAllResources(String urlPath) {
		// Collects every page of a listing. Every array-returning getter below is built on this,
		// so one call may issue several GET requests.
		List<Map<String, Object>> allResources = new ArrayList<Map<String, Object>>();
		Map<String, Object> respMap = getJson(urlPath);
		List<Map<String, Object>> newResources = (List) respMap.get("resources");

		if (newResources != null && newResources.size() > 0) {
			allResources.addAll(newResources);
		}//if


		// Pages are followed until next_url is null or empty, and each page's resources are
		// appended in server order. Pages with a missing or empty resources list add nothing.
		for (String nextUrl = (String) respMap.get("next_url"); nextUrl != null
				&& nextUrl.length() > 0; nextUrl = (String) respMap.get("next_url")) {
			respMap = getJson(nextUrl);
			newResources = (List) respMap.get("resources");

			if (newResources != null && newResources.size() > 0) {
				allResources.addAll(newResources);
			}//if
		}//for
		return allResources;
	}//getAllResources


	/**
	 * Gets applications for the given space.
	 * 
	 * @param spaceGUID The GUID of the space (optional).
	 * @param appName   The name of the application (optional).
	 * 
	 * @return An array of Application objects.
	 */
	public Application[] getApplications(String spaceGUID, String appName) {

		String urlPath = "/v2";
		if (spaceGUID != null) {
			urlPath += "/spaces/" + spaceGUID;
		}//if

		urlPath += "/apps?inline-relations-depth=1";
		if (appName != null) {
			urlPath += "&q=name:" + urlParmEncode(appName);
		}//if

		List<Map<String, Object>> resources = getAllResources(urlPath);

		Application[] apps = new Application[resources.size()];
		for (int i = 0; i < apps.length; i++) {
			apps[i] = new Application(resources.get(i), this);
		}//for

		return apps;
	}//getApplications


	/**
	 * Gets information on the given application. Bindings are not included.
	 * 
	 * @param appGuid The GUID of the application.
	 * 
	 * @return An Application object.
	 */
	public Application getApplication(String appGuid) {
		return getApplication(appGuid, 0);
	}//getApplication


	/**
	 * Gets information on the given application.
	 * 
	 * @param appGuid The GUID of the application.
	 * @param depth   The queried relationships depth that should be
	 *                included/inlined in the response.
	 * 
	 * @return An Application object.
	 */
	public Application getApplication(String appGuid, int depth) {

		// A negative depth is clamped to 0 instead of being sent to the server.
		if (depth < 0) {
			// this is most likely an error on the caller's part
			depth = 0;
		}//if


		String urlPath = "/v2/apps/" + appGuid + "?inline-relations-depth=" + depth;
		Map<String, Object> appJson = getJson(urlPath);

		// Add the running instances to the appJson
		String appSummaryPath = "/v2/apps/" + appGuid + "/summary";
		// A second request fetches the summary, because running_instances is copied from there
		// into the entity map. The app JSON must contain an "entity" map or this throws.
		Map<String, Object> appSummaryJson = getJson(appSummaryPath);

		Map<String, Object> appEntity = (Map) appJson.get("entity");
		appEntity.put("running_instances", appSummaryJson.get("running_instances"));


		return new Application(appJson, this);
	}//getApplication


	/**
	 * Gets all spaces in the given organization.
	 * 
	 * @param orgGuid   The organization GUID (optional).
	 * @param spaceName The name of the space (optional).
	 * 
	 * @return An array of Space objects.
	 */
	public Space[] getSpaces(String orgGuid, String spaceName) {

		String urlPath = "/v2";
		if (orgGuid != null) {
			urlPath += "/organizations/" + orgGuid;
		}//if

		urlPath += "/spaces?inline-relations-depth=1";
		if (spaceName != null) {
			urlPath += "&q=name:" + urlParmEncode(spaceName);
		}//if

		List<Map<String, Object>> resources = getAllResources(urlPath);

		Space[] spaces = new Space[resources.size()];
		for (int i = 0; i < spaces.length; i++) {
			spaces[i] = new Space(resources.get(i), this);
		}//for

		return spaces;
	}//getSpaces


	/**
	 * Get the information on a single space.
	 * 
	 * @param spaceGuid The space GUID.
	 * 
	 * @return A Space object.
	 */
	public Space getSpace(String spaceGuid) {

		String urlPath = "/v2/spaces/" + spaceGuid;

		Map<String, Object> spaceJson = getJson(urlPath);
		  
		return new Space(spaceJson, this);

	}//getSpace



	/**
	 * Get the information on a single organization.
	 * 
	 * @param orgGuid
	 *            : The organization GUID.
	 * 
	 * @return An Organization object.
	 */
	public Organization getOrganization(String orgGuid) {

		String urlPath = "/v2/organizations/" + orgGuid;
		Map<String, Object> orgJson = getJson(urlPath);
		  
		return new Organization(orgJson, this);

	}//getOrganization


	/**
	 * Gets the first organization that matches the given name.
	 * 
	 * @param orgName The name of the organization.
	 * 
	 * @return An organization object if one could be found. Null if not found.
	 */
	public Organization getOrganizationByName(String orgName) {
		// Only the first matching organization is used, and null is returned when none match.
		String urlPath = "/v2/organizations?inline-relations-depth=1&q=name:" + urlParmEncode(orgName);
		List<Map<String, Object>> resources = getAllResources(urlPath);

		if (resources.size() > 0) {
			return new Organization(resources.get(0), this);
		}//if
		else {
			return null;
		}//else
	}//getOrganizationByName


	/**
	 * Get the information on all the users listed at the given URL.
	 * 
	 * @return An array of User objects.
	 */
	public User[] getUsers(String usersURI) {

		List<Map<String, Object>> resources = getAllResources(usersURI);

		User[] users = new User[resources.size()];
		for (int i = 0; i < users.length; i++) {
			users[i] = new User(resources.get(i), this);
		}//for

		return users;

	}//getUsers


	/**
	 * Gets the user by a given GUID.
	 * 
	 * @param userGuid The user GUID.
	 * 
	 * @return A User object.
	 */
	public User getUser(String userGuid) {

		String urlPath = "/v2/users/" + userGuid;
		Map<String, Object> userJson = getJson(urlPath);
		  
		return new User(userJson, this);
	}//getUser
	
	public Map<String,Object>  getStackInfo(String stackName) {
		// "%3A" is the encoded ":" of the name filter. The whole response map is returned, not a
		// resource list.
		String urlPath = "/v2/stacks?q=name%3A" + stackName;
		Map<String, Object> userJson = getJson(urlPath);
			
		return userJson;
	}//getStackInfo


	/**
	 * Gets a list of all service offerings.
	 * 
	 * @return An array of ServiceOffering objects.
	 */
	public ServiceOffering[] getServiceOfferings() {
		return getServiceOfferings(0);
	}//getServiceOfferings


	/**
	 * Gets a list of all service offerings.
	 * 
	 * @param depth queried relationships depth that should be
	 *                included/inlined in the response
	 *
	 * @return An array of ServiceOffering objects.
	 */
	public ServiceOffering[] getServiceOfferings(int depth) {
		String depthParm = "";
		// A depth of 0 or less omits the parameter entirely.
		if (depth > 0) {
			depthParm = "?inline-relations-depth=" + depth;
		}

		String urlPath = "/v2/services" + depthParm;
		List<Map<String, Object>> resources = getAllResources(urlPath);

		ServiceOffering[] services = new ServiceOffering[resources.size()];
		for (int i = 0; i < services.length; i++) {
			services[i] = new ServiceOffering(resources.get(i), this);
		}//for

		return services;
	}//getServiceOfferings

	/**
	 * Gets a list of service offerings for a  broker.
	 * 
	 * @param brokerGuid The service broker GUID.
	 *
	 * @return An array of ServiceOffering objects.
	 */
	public ServiceOffering[] getServiceOfferingsForBroker(String brokerGuid) {
		

		String urlPath = "/v2/services?q=service_broker_guid:" + brokerGuid;
		List<Map<String, Object>> resources = getAllResources(urlPath);

		ServiceOffering[] services = new ServiceOffering[resources.size()];
		for (int i = 0; i < services.length; i++) {
			services[i] = new ServiceOffering(resources.get(i), this);
		}//for

		return services;
	}//getServiceOfferingsForBroker
	
	
	/**
	 * Gets a list of all service offerings as raw JSON maps.
	 *
	 * @return A list of maps, one for each service offering.
	 */
	public List<Map<String, Object>>  getRawServiceOfferings() {
		

		String urlPath = "/v2/services";
		List<Map<String, Object>> resources = getAllResources(urlPath);

		return resources;
	}//getRawServiceOfferings

	/**
	 * Gets the service offering for the given service label/provider.
	 * 
	 * @param label    The label of the service (e.g. mysql or cf-mongo).
	 * @param provider The name of the provider of the service, which identifies
	 *                 the released version of the service (for example,
	 *                 mysql-v10 or mongodb-v24). This parameter is optional. If
	 *                 null it is ignored.
	 * 
	 * @return A ServiceOffering object.
	 */
	public ServiceOffering getServiceOffering(String label, String provider) {

		// Fetches all offerings and returns the first with a matching label and, if given,
		// provider. Returns null when none match; label must not be null.
		ServiceOffering[] serviceOfferings = getServiceOfferings();
		for (int i = 0; i < serviceOfferings.length; i++) {
			if (label.equals(serviceOfferings[i].getLabel())) {
				if (provider == null || serviceOfferings[i].getProvider().equals(provider)) {
					return serviceOfferings[i];
				}//if
			}//if
		}//for
		return null;

	}//getServiceOffering

	/**
	 * Gets the service offering for the given guid.
	 * 
	 * @param serviceGuid    The guid of the service
	 * 
	 * @return A ServiceOffering object.
	 */
	public ServiceOffering getServiceOffering(String serviceGuid) {

		String urlPath = "/v2/services/" + serviceGuid;
		Map<String, Object> json = getJson(urlPath);

		return new ServiceOffering(json,this);

	}//getServiceOffering

	
	/**
	 * Gets the service plan visibilities
	 * 
	 * 
	 * @return A array of ServicePlanVisibility objects.
	 */
	public ServicePlanVisibility[] getVisibilities() {


		String urlPath = "/v2/service_plan_visibilities";
		List<Map<String, Object>> resources = getAllResources(urlPath);

		List<ServicePlanVisibility> visibilities = new ArrayList<ServicePlanVisibility>(resources.size());
		for (Map<String, Object> map : resources) {
			visibilities.add(new ServicePlanVisibility(map, this));
		}

		return visibilities.toArray(new ServicePlanVisibility[visibilities.size()]);

	}//getVisibilities
	

	/**
	 * Gets the service instance for the given service instance GUID. Bindings are not included.
	 * 
	 * @param instGuid The GUID of the service instance.
	 * 
	 * @return A ServiceInstance object.
	 */
	public ServiceInstance getServiceInstance(String instGuid) {
		return getServiceInstance(instGuid, 0);
	}//getServiceInstance


	/**
	 * Gets the service instance for the given service instance GUID.
	 * 
	 * @param instGuid The GUID of the service instance.
	 * @param depth    The queried relationships depth that should be
	 *                 included/inlined in the response
	 * 
	 * @return A ServiceInstance object.
	 */
	public ServiceInstance getServiceInstance(String instGuid, int depth) {

		String urlPath = "/v2/service_instances/" + instGuid + "?inline-relations-depth=" + depth;
		Map<String, Object> serviceInstanceJson = getJson(urlPath);
		  
		return new ServiceInstance(serviceInstanceJson, this);
	}//getServiceInstance


	/**
	 * Gets service instances for the given space.
	 * 
	 * @param spaceGUID    The space GUID.
	 * @param instanceName The service instance name (optional).
	 * 
	 * @return An array of ServiceInstance objects.
	 */
	public ServiceInstance[] getServiceInstances(String spaceGUID, String instanceName) {

		String urlPath = "/v2";
		if (spaceGUID != null) {
			urlPath += "/spaces/" + spaceGUID;
		}//if

		// Depth 2 inlines the nested relations, and user-provided instances are requested along
		// with managed ones.
		urlPath += "/service_instances?inline-relations-depth=2&return_user_provided_service_instances=true";
		if (instanceName != null) {
			urlPath += "&q=name:" + urlParmEncode(instanceName);
		}//if

		List<Map<String, Object>> resources = getAllResources(urlPath);

		ServiceInstance[] instances = new ServiceInstance[resources.size()];
		for (int i = 0; i < instances.length; i++) {
			instances[i] = new ServiceInstance(resources.get(i), this);
		}//for

		return instances;
	}//getServiceInstances


	/**
	 * Gets service bindings for the given space.
	 * 
	 * @param spaceGUID   The space GUID.
	 * @param bindingName The binding name (optional).
	 * 
	 * @return An array of ServiceBinding objects.
	 */
	public ServiceBinding[] getServiceBindings(String spaceGUID, String bindingName) {

		String urlPath = "/v2";
		if (spaceGUID != null) {
			urlPath += "/spaces/" + spaceGUID;
		}//if

		urlPath += "/service_bindings?inline-relations-depth=1";
		if (bindingName != null) {
			urlPath += "&q=name:" + urlParmEncode(bindingName);
		}//if

		List<Map<String, Object>> resources = getAllResources(urlPath);

		ServiceBinding[] bindings = new ServiceBinding[resources.size()];
		for (int i = 0; i < bindings.length; i++) {
			bindings[i] = new ServiceBinding(resources.get(i), this);
		}//for

		return bindings;
	}//getServiceBindings


	/**
	 * Gets the domain for the given organization and name.
	 * 
	 * @param orgGuid    The organization GUID.
	 * @param domainName The domain name.
	 * 
	 * @return A Domain object.
	 */
	public Domain getDomain(String orgGuid, String domainName) {

		Domain privateDomains[] = getAllDomains(orgGuid);
		if (privateDomains != null && privateDomains.length > 0) {
			for (int i = 0; i < privateDomains.length; i++) {
				Domain domain = privateDomains[i];
				if (domainName.equals(domain.getName())) {
					return domain;
				}//if
			}//for
		}//if

		return null;

	}//getDomain


	/**
	 * Gets all private and shared domains.
	 * 
	 * @param orgGuid The organization GUID.
	 * 
	 * @return A Domain array, or null if there are no domains.
	 */
	public Domain[] getAllDomains(String orgGuid) {

		Domain privateDomains[] = getPrivateDomains(orgGuid);
		Domain sharedDomains[] = getSharedDomains(orgGuid);

		Domain domains[] = null;
		// Private domains come first, then shared ones. Null, not an empty array, is returned when
		// both lists are empty, and getDomain allows for that.
		if (privateDomains.length > 0 || sharedDomains.length > 0) {
			domains = new Domain[privateDomains.length + sharedDomains.length];
			int j = 0;

			if (privateDomains.length > 0) {
				for (int i = 0; i < privateDomains.length; i++) {
					domains[j++] = privateDomains[i];
				}//for
			}//if

			if (sharedDomains.length > 0) {
				for (int i = 0; i < sharedDomains.length; i++) {
					domains[j++] = sharedDomains[i];
				}//for
			}//if
		}//if

		return domains;

	}//getAllDomains


	/**
	 * Gets the domains for the given organization.
	 * 
	 * @param orgGuid    The organization GUID.
	 * @param domainName The domain name.
	 * 
	 * @return A Domain array.
	 * @deprecated use either getPrivateDomains or getAllDomains
	 */
	@Deprecated
	public Domain[] getDomains(String orgGuid, String domainName) {

		String urlPath = "/v2";
		if (orgGuid != null) {
			urlPath += "/organizations/" + orgGuid;
		}//if

		urlPath += "/domains?inline-relations-depth=1";
		if (domainName != null) {
			urlPath += "&q=name:" + domainName;
		}//if

		List<Map<String, Object>> resources = getAllResources(urlPath);

		Domain[] domains = new Domain[resources.size()];
		for (int i = 0; i < domains.length; i++) {
			domains[i] = new Domain(resources.get(i), this);
		}//for


		return domains;
	}//getDomains


	/**
	 * Gets the private domains for the given organization.
	 * 
	 * @param orgGuid    The organization GUID.
	 * 
	 * @return A Domain array.
	 */
	public Domain[] getPrivateDomains(String orgGuid) {

		String urlPath = "/v2";
		if (orgGuid != null) {
			urlPath += "/organizations/" + orgGuid;
		}//if

		urlPath += "/private_domains?inline-relations-depth=1";

		List<Map<String, Object>> resources = getAllResources(urlPath);

		Domain[] privateDomains = new Domain[resources.size()];
		for (int i = 0; i < privateDomains.length; i++) {
			privateDomains[i] = new Domain(resources.get(i), this);
		}//for

		return privateDomains;
	}//getPrivateDomains


	/**
	 * Gets the shared domains. The organization GUID is not used.
	 * 
	 * @param orgGuid    The organization GUID.
	 * 
	 * @return A Domain array.
	 */
	public Domain[] getSharedDomains(String orgGuid) {

		// orgGuid is ignored because shared domains are not scoped to an organization.
		String urlPath = "/v2";

		urlPath += "/shared_domains?inline-relations-depth=1";

		List<Map<String, Object>> resources = getAllResources(urlPath);

		Domain[] sharedDomains = new Domain[resources.size()];
		for (int i = 0; i < sharedDomains.length; i++) {
			sharedDomains[i] = new Domain(resources.get(i), this);
		}//for

		return sharedDomains;
	}//getSharedDomains

	/**
	 * Gets the route for the given space and host.
	 * 
	 * @param spaceGuid The space GUID.
	 * @param host      The route host (optional).
	 * 
	 * @return A Route object.
	 */
	public Route getRoute(String spaceGuid, String host) {

		Route routes[] = getRoutes(spaceGuid, host);
		// Only the first match is returned, or null when there is none.
		return (routes.length > 0) ? routes[0] : null;
	}//getRoute


	/**
	 * Gets all routes for the given space and host.
	 * 
	 * @param spaceGuid The space GUID.
	 * @param host      The route host (optional).
	 * 
	 * @return A Route array.
	 */
	public Route[] getRoutes(String spaceGuid, String host) {

		String urlPath = "/v2";
		if (spaceGuid != null) {
			urlPath += "/spaces/" + spaceGuid;
		}//if

		urlPath += "/routes?inline-relations-depth=1";
		if (host != null) {
			urlPath += "&q=host:" + host;
		}//if

		List<Map<String, Object>> resources = getAllResources(urlPath);

		Route[] routes = new Route[resources.size()];
		for (int i = 0; i < routes.length; i++) {
			routes[i] = new Route(resources.get(i), this);
		}//for

		return routes;
	}//getRoutes
	
	
	/**
	 * Gets the service plan independent of any services tied to it.
	 * 
	 * @param planGuid    the guid of the plan
	 * 
	 * @return A service plan
	 */
	public ServicePlan getServicePlan(String planGuid) {

		String urlPath = "/v2/service_plans/" + planGuid;
		Map<String, Object> json = getJson(urlPath);

		return new ServicePlan(json,this);

	}//getServicePlan
	
	/**
	 * Gets the first service broker with the given name.
	 * 
	 * @return A ServiceBroker object, or null if none is found.
	 */
	public ServiceBroker getServiceBroker(String brokerName) {
		

		String urlPath = "/v2/service_brokers?q=name:" + urlParmEncode(brokerName);
		List<Map<String, Object>> allResources = getAllResources(urlPath);

		// The first broker returned is used, and null is returned when the name matches none.
		if(!allResources.isEmpty()){
			return new ServiceBroker(allResources.get(0), this);
		}
		
		return null;
	}
	
	
	
	/**
	 * Creates a new application.
	 * 
	 * @param application The new application.
	 */
	public void createApplication(Application application) {
		
		Map<String,Object> postJson = postJson("/v2/apps", application.getSetValues());
		application.setJson(postJson, this);
	}//createApplication
	
	/**
	 * Creates a new service offering.
	 * 
	 * @param service The new service offering.
	 */
	public void createServiceOffering(ServiceOffering service) {
		
		Map<String,Object> postJson = postJson("/v2/services", service.getSetValues());
		service.setJson(postJson, this);
	}//createServiceOffering
	
	
	/**
	 * Creates a new service plan.
	 * @param plan
	 */
	public void createServicePlan(ServicePlan plan) {
		
		Map<String,Object> postJson = postJson("/v2/service_plans", plan.getSetValues());
		plan.setJson(postJson, this);
		
	}//createServicePlan

	/**
	 * Creates a new service plan visibility.
	 */
	public void createServicePlanVisibility(ServicePlanVisibility plan) {

		Map<String,Object> postJson = postJson("/v2/service_plan_visibilities", plan.getSetValues());
		plan.setJson(postJson, this);
		
	}//createServicePlanVisibility
	
	
	
	/**
	 * Creates a new domain.
	 * @param domain
	 */
	public void createDomain(Domain domain) {
		
		Map<String,Object> postJson = postJson("/v2/domains", domain.getSetValues());
		domain.setJson(postJson, this);
		
	}//createDomain
	
	/**
	 * Creates a new route.
	 * @param route
	 */
	public void createRoute(Route route) {
		
		Map<String,Object> postJson = postJson("/v2/routes", route.getSetValues());
		route.setJson(postJson, this);
		
	}//createRoute
	
	/**
	 * Creates a new service instance.
	 * @param serviceInstance
	 */
	public void createServiceInstance(ServiceInstance serviceInstance) {
		
		Map<String,Object> postJson = postJson("/v2/service_instances", serviceInstance.getSetValues());
		serviceInstance.setJson(postJson, this);
		
	}//createServiceInstance

	
	/**
	 * Creates a new service binding.
	 * @param serviceBinding
	 */
	public void createServiceBinding(ServiceBinding serviceBinding) {
		
		Map<String,Object> postJson = postJson("/v2/service_bindings", serviceBinding.getSetValues());
		serviceBinding.setJson(postJson, this);
		
	}//createServiceBinding
	
	      
    /**
    *
    * Register a broker with this CF instance
    * @param serviceBroker the broker to register with CF
    */

   public void createServiceBroker(ServiceBroker serviceBroker) {

	   Map<String,Object> postJson = postJson("/v2/service_brokers", serviceBroker.getSetValues());
	   serviceBroker.setJson(postJson, this);
	}//createServiceBroker
	
	
	
	/**
	 * Create a new user. 
	 * @param user
	 * @param uaaUser
	 */
	public void createUser( User user, UAAUser uaaUser){
		
		Map<String,Object> userSetValues = user.getSetValues();
		// The UAA user's GUID is added to the set values so the CC user is created with the same
		// GUID.
		userSetValues.put("guid", uaaUser.getGuid());
		
		Map<String,Object> postJson = postJson("/v2/users", user.getSetValues());
		user.setJson(postJson, this);
	} 
	
	
	
	/**
	 * Deletes a resource.
	 * 
	 * @param resource The resource.
	 */
	public void delete(NGResource resource) {
		// respond with action if needed
		resource.doDelete();

		delete("/v2/" + resource.getResourceType() + "/" + resource.getGuid());

		resource.wasDeleted();
	}//delete
	

	/**
	 * Updates a resource.
	 * 
	 * @param resource The resource.
	 */
	public void update(NGResource resource) {
		
		// Send a put, with the only the set values
		Map<String,Object> setValues = resource.getSetValues();
		// With nothing set, no PUT is sent and the resource keeps its current JSON.
		if(!setValues.isEmpty()){
			
			// The resource is re-initialised from the server's reply, so server-side defaults
			// replace local values.
			Map<String,Object> resultJson =	putJson("/v2/" + resource.getResourceType() + "/" + resource.getGuid(),
					setValues);
			
			// Re-init the resource with the data returned
			resource.setJson(resultJson, this);
		}//if
	
	}//update
	


	public String login(String userID,String password) {

		LoginClient loginClient = LoginClient.getInstance();
		AuthToken token = loginClient.getUserAuthToken(userID,password);
		// On a failed login this client keeps its previous token and null is returned.
		if (token != null){
			setAuthToken(token.getAuthToken());
			return token.getAuthToken();
		}else{
			return null;
		}

	}//login

	public UAAClient getUAAClient() {
		// Created once per NG client, with a copy of the token held at that time. A later login on
		// this client does not update it.
		if (uaaClient == null) {
			uaaClient = new UAAClient( getUaaEndpoint() );
			uaaClient.copyAuthToken(this);
		}//if
		return uaaClient;
	}//getUAAClient
	
	public void expireToken() {
	}//expireToken
	

	public static String getLoginEndpoint(){
		
		if(loginUrl==null){
			// Lookup order is configuration, then the MCCP info endpoint, then the Cloud
			// Controller info. A null result is not cached, so the next call repeats the lookups.
			String authorizationEndpoint = ACEConfiguration.getInstance().getStringValue("authorization_endpoint");
			// Get it from the MCCP info endpoint if available
			if (authorizationEndpoint == null ) {
				authorizationEndpoint = getMCCPInfoProperty("authorization_endpoint");
			}
			// Get it from the CC info if not specified in the properties file
			if (authorizationEndpoint == null) {
				authorizationEndpoint = getCloudControllerInfoProperty("authorization_endpoint");
			}
			loginUrl=authorizationEndpoint;
		
		}
		return loginUrl;
		
	}
	
	public static String getAccountEndpoint(){
		
		if(accountUrl==null){
			String configured = ACEConfiguration.getInstance().getStringValue("ACCT_ENDPOINT_URL");
			if (configured == null ) {
				String apiEndpoint = ACEConfiguration.getInstance().getStringValue("cloudFoundryURL");
				configured =  apiEndpoint.replace("api.", "accountmanagement.");
			}
			accountUrl=configured;
	
		}
		return accountUrl;
		
	}
	
	public static String getAccountNotificationsEndpoint(){
		
		if(accountLimitsUrl==null){
			String configured = ACEConfiguration.getInstance().getStringValue("accountNotificationsUrl");
			if (configured == null ) {
				String apiEndpoint = ACEConfiguration.getInstance().getStringValue("cloudFoundryURL");
				configured =  apiEndpoint.replace("api.", "spending-limits.");
			}
			accountLimitsUrl=configured;
		}
		return accountLimitsUrl;
		
	}
	public static String getPromoCodesEndpoint(){

		if(promoCodesUrl==null){
			String configured = ACEConfiguration.getInstance().getStringValue("promoCodesUrl");
			if (configured == null ) {
				String apiEndpoint = ACEConfiguration.getInstance().getStringValue("cloudFoundryURL");
				// Derived the same way, with the prefix "bmpromocode.".
				configured =  apiEndpoint.replace("api.", "bmpromocode.");
			}
			promoCodesUrl=configured;
	
		}
		return promoCodesUrl;

	}
	
	public static String getPricingCalculatorEndpoint(){
		
		if(pricingCalculatorUrl==null){
			// There is no derived fallback, so a missing setting leaves this null and it is read
			// again on each call.
			pricingCalculatorUrl= ACEConfiguration.getInstance().getStringValue("pricingCalculatorURL");
		
		}
		return pricingCalculatorUrl;
		
	}//getPricingCalculatorEndpoint
	
	public static String getPricingContractsEndpoint(){
		
		if(pricingContractsUrl==null){
			pricingContractsUrl= ACEConfiguration.getInstance().getStringValue("pricingContractsURL");
		
		}
		
		return pricingContractsUrl;
		
	}//getPricingContractsEndpoint
	
	public static String getPricingCatalogEndpoint(){
		
		if(pricingCatalogUrl==null){
			String pricingUrl= ACEConfiguration.getInstance().getStringValue("pricingCatalogURL");
			if (pricingUrl == null)  {
				String apiEndpoint = ACEConfiguration.getInstance().getStringValue("cloudFoundryURL");
				// Derived the same way, with the prefix "provision-catalog.".
				pricingUrl = apiEndpoint.replace("api.", "provision-catalog.");
			}	
			
			pricingCatalogUrl=pricingUrl;
		
		}
		return pricingCatalogUrl;
		
	}
	
	public static String getTokenEndpoint(){
		
		// Same lookup order as the login endpoint. The CC info step throws CloudOEException when
		// the request fails, while an MCCP failure only logs and falls through.
		if(tokenUrl==null){
			String tokenEndpoint = ACEConfiguration.getInstance().getStringValue("token_endpoint");
			// Get it from the MCCP info endpoint if available
			if (tokenEndpoint == null ) {
				tokenEndpoint = getMCCPInfoProperty("token_endpoint");
			}
			// Get it from the CC info if not specified in the properties file
			if (tokenEndpoint == null) {
				tokenEndpoint = getCloudControllerInfoProperty("token_endpoint");
			}
			tokenUrl=tokenEndpoint;
		
		}
		return tokenUrl;
		
	}



	public static String getCfVersion() {
		

		// The CC "build" value is cached once found. A null value is fetched again next time.
		if(cfVersion==null){
			cfVersion=getCloudControllerInfoProperty("build");
		}
		
		return cfVersion;
	}
		
		

	public static String getUaaEndpoint(){
		if (uaaEndpoint == null ) {
			// Unlike getTokenEndpoint, this uses only the configured token_endpoint or the "api."
			// to "uaa." rewrite, never the info endpoints.
			String tokenEndpoint = ACEConfiguration.getInstance().getStringValue("token_endpoint");
			// Derive it from the API endpoint if not configured.
			if (tokenEndpoint == null) {
				String apiEndpoint = ACEConfiguration.getInstance().getStringValue("cloudFoundryURL");
				tokenEndpoint =  apiEndpoint.replace("api.", "uaa.");
			}
			uaaEndpoint = tokenEndpoint;
		}
		return uaaEndpoint;
	}

	public static String getCloudControllerInfoProperty(String infoProperty) {
		
		// Any failure, including a non-JSON response, becomes CloudOEException. A property absent
		// from /v2/info returns null.
		String infoEndpoint = ACEConfiguration.getInstance().getStringValue("cloudFoundryURL") + "/v2/info";

		String infoValue = null;
		HttpClient client = HttpClientFactory.getInstance().getNonCachingClient(infoEndpoint);	

		HttpGet httpGet = new HttpGet(infoEndpoint);
		httpGet.addHeader("Accept", "application/json");
		HttpResponse response = null;
	        try {
	            response = client.execute(httpGet);
	            Map<String, String> ccInfo = LoginClient.convertToJson(response);
	            infoValue = ccInfo.get(infoProperty);
	        } catch (Exception e) {
	            // Aborting releases the connection held by the failed request.
	            httpGet.abort();
	            throw new CloudOEException(e, LocalizedMessage.ERROR_CLOUD_INFO);
	        }
	        finally {
	            if (response != null) {
	                EntityUtils.consumeQuietly(response.getEntity());
	            }
	        }
	        return infoValue;
	}
	
	public static String getMCCPInfoProperty(String infoProperty) {

		String mccpURL = getMCCPURL();
		if (mccpURL != null) {
			// The publicByPass=true query parameter goes to the MCCP info endpoint. Failures are
			// logged and return null so the caller can fall back to the Cloud Controller info.
			String infoEndpoint = mccpURL + "/v2/info?publicByPass=" + "true";
			HttpClient mccpClient = HttpClientFactory.getInstance().getNonCachingClient(infoEndpoint);

			HttpGet httpGet = new HttpGet(infoEndpoint);
			httpGet.addHeader("Accept", "application/json");
			HttpResponse response = null;
			try {
				response = mccpClient.execute(httpGet);
				Map<String, String> ccInfo = LoginClient.convertToJson(response);
				return ccInfo.get(infoProperty);
			} catch (Exception e) {
				httpGet.abort();
				logger.error(e.getMessage());
			} finally {
				if (response != null) {
					EntityUtils.consumeQuietly(response.getEntity());
				}
			}
		}
		return null;
	}

	/**
	 * Lazily builds the MCCP base URL from the "mccpUrl" template. It stays null while that
	 * setting is absent, and callers treat null as "no MCCP, skip it".
	 */
	public static String getMCCPURL() {
		URL cfURL;
		String cfURLValue;

		if (mccpUrl == null) {
			String mccpURLConfigValue = ACEConfiguration.getInstance().getStringValue("mccpUrl");
			if (mccpURLConfigValue != null) {
				try {
					cfURLValue = ACEConfiguration.getInstance().getStringValue("cloudFoundryURL");
					cfURL = new URL(cfURLValue);
					String host = cfURL.getHost();
					if (host.indexOf("api.") == 0) {
						host = host.substring(4);
					}
					mccpUrl = mccpURLConfigValue.replace("{DOMAIN}", host).replace("{SCHEME}", cfURL.getProtocol());
				} catch (MalformedURLException e1) {
					logger.error(e1.getMessage());
					return null;
				}
				logger.debug("MCCP URL: " + mccpUrl);
			}
		}
		return mccpUrl;
	}
	
	public String getLoggedinUserGuid(){
		
		String urlPath = "/v2/info";
		Map<String, Object> json = getJson(urlPath);

		return (String) json.get("user");

	}//getLoggedinUserGuid
	
	
	public String getLoggedinUserGuid(String usrId){
	
		// A hit needs usrId to be the very String object used when the entry was stored. Any other
		// argument fetches the GUID again from /v2/info.
		if(usrId!=null  && usrId == userId && userGuid != null ){
			return userGuid;
		}
		
		String usrGuid = getLoggedinUserGuid();
		
		// Only a non-null id paired with a non-null GUID is remembered, and each store replaces
		// the single previous entry.
		if(usrGuid!=null && usrId!=null){
			userId = usrId;  // cache last looked up user id
			userGuid = usrGuid;
		}
		
		return usrGuid;
		
	}//getLoggedinUserGuid
	
	
	
	/**
	 * URL encodes the given query string.
	 * 
	 * @param parmValue The query string.
	 * 
	 * @return The encoded string.
	 */
	static String urlParmEncode(String parmValue) {
		try {
			// Form encoding turns spaces into "+", so "my app" is sent as "my+app".
			return URLEncoder.encode(parmValue, "utf-8");
		}//try

		catch (java.io.UnsupportedEncodingException e) {
			throw new CloudOEException("encoding url param", e);
		}//catch
	}//urlParmEncode
	
	
	/**
	 * This converts the server response into a CloudServerException and throws it
	 * 
	 * @param statusCode, an HTTP status code
	 * @param entityString the entityString returned from the server
	 * @param errorReason a psuedo statusLine that may hold a reason value from the headers
	 * @param url, the URL that the server was asked to use
	 * @param method
	 * @throws CloudServerException that holds the entityString, the statusCode, and the errorReason
	 */
	@Override
	protected void throwServerException(int statusCode, String entityString, String errorReason, String url, String method) {
		
		// The query is removed first, then one trailing slash, then everything through "/v2/". The
		// order keeps a "/v2/" that appears only inside the query from being matched.
		int inx = url.lastIndexOf("?");
		if(inx>0){
			url = url.substring(0, inx);
		}
		
		// trim any trailing /
		if(url.endsWith("/")){
			url = url.substring(0, url.length()-1);
		}
		
		// strip everything up to and including /v2/
		inx = url.indexOf("/v2/");
		if(inx>=0){
			url = url.substring(inx + 4);
		}
		
		String[] segments = url.split("/");
		String type = (segments.length > 2) ? segments[2] : segments[0];
		
		LocalizedMessage message;
		switch(method){
		
		case "POST":
			message = LocalizedMessage.CF_POST_ERROR_DESCRIPTION;
			break;
		case "PUT":
			message = LocalizedMessage.CF_PUT_ERROR_DESCRIPTION;
			break;
		case "GET":
			message = LocalizedMessage.CF_GET_ERROR_DESCRIPTION;
			break;
		case "DELETE":
			message = LocalizedMessage.CF_DELETE_ERROR_DESCRIPTION;
			break;
		default:
			message = LocalizedMessage.CF_ERROR_DESCRIPTION;
			break;
		}
		
		// When no reason was found in the headers, the raw body serves as the message text.
		if (errorReason == null) {
			errorReason = entityString;
		}
	
		int code = 0;
		// The platform error number comes from the "code" field of the JSON body. It stays 0 when
		// the body is not JSON, has no "code", or holds a value that does not parse as an int.
		Map<String,Object> entityMap = toJsonMap(entityString);
		if (entityMap != null) {
			try {
				if (entityMap.containsKey("code")) {
					code = Integer.parseInt(entityMap.get("code").toString());
				}//if
			}catch (NumberFormatException nfe) {
				// do nothing code value remains 0
			}
		}//if
		
		throw new CloudServerException(code, statusCode, message, new String[] {errorReason, type, url});

	}//throwServerException


	public Event[] getEvents(String afterTimestamp) {

		// A null timestamp returns an empty array without contacting the server.
		if (afterTimestamp == null) {
			return new Event[] {};
		}

		// "%3E" is the encoded ">" of the timestamp filter. afterTimestamp itself is appended as
		// is.
		String urlPath = "/v2/events?q=timestamp%3E"+ afterTimestamp;

		List<Map<String, Object>> resources = getAllResources(urlPath);
		List<Event> eventList = new ArrayList<Event>();
		for (int i = 0; i < resources.size(); i++) {
			Event item = new Event(resources.get(i), this);
			// The query asks for timestamps after afterTimestamp, and events carrying exactly that
			// timestamp are dropped here as well. A caller can therefore pass the last timestamp
			// it saw without getting that event twice.
			if (!item.getTimestamp().equals(afterTimestamp)) {
				eventList.add(item);
			}
		}

		Event[] events = new Event[eventList.size()];
		events = eventList.toArray(events);

		return events;

	}


}//NGClient
