/*
 * Looks up bound-service details in a document whose top-level keys are service types, each
 * holding a list of instances with a "name" and a "credentials" block. Every lookup first calls
 * loadInfo, which fills the static servicesInfo once from the VCAP_SERVICES environment variable,
 * or else from the "vcap_services" section of ACEConfiguration, and throws CloudServerException
 * when neither exists. Instances are found by type and name or by name alone across all types, and
 * the credential readers then take fields from the matched instance's "credentials" section.
 */
package com.ibm.cloudoe.ace.util;

import com.ibm.cloudoe.ace.configuration.ACEConfiguration;
import com.ibm.cloudoe.ace.configuration.IConfiguration;
import com.ibm.cloudoe.ace.configuration.ReadOnlyJsonConfiguration;
import com.ibm.cloudoe.ace.server.CloudServerException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class ServiceUtils {
	/**
	 * Parsed service document shared by all lookups; once non-null it is never reloaded, so later
	 * changes to the environment or configuration are not seen.
	 */
	static IConfiguration servicesInfo;
	
	/**
	 * Holder for the four connection fields read by getServiceCredentials.
	 */
	public static class Credentials {
		String hostname;
		int port;
		String username;
		String password;

		public Credentials(String hostname,  int port, String username, String password) {
			this.hostname = hostname;
			this.port = port;
			this.username = username;
			this.password = password;
		}
		
		public String getHostname() {
			return hostname;
		}
		
		public int getPort() {
			return port;
		}
				
		public String getUsername() {
			return username;
		}
		
		public String getPassword() {
			return password;
		}
	}
	
	
	/**
	 * Returns null when no instance matches; otherwise reads the four fields from its
	 * "credentials" section.
	 */
	public static Credentials getServiceCredentials(String serviceType, String serviceInstanceName) {
		IConfiguration credentialsInfo = getCredentialsInfo(serviceType, serviceInstanceName);
		if (credentialsInfo == null) return null;
		String password = credentialsInfo.getStringValue("password");
		String username = credentialsInfo.getStringValue("username");
		int port = credentialsInfo.getIntValue("port");
		String hostname = credentialsInfo.getStringValue("hostname");
		return new Credentials(hostname, port, username, password);
	}
	
	/**
	 * Same as the typed overload, but finds the instance by name across every service type.
	 */
	public static Credentials getServiceCredentials(String serviceInstanceName) {
		IConfiguration credentialsInfo = getCredentialsInfo(serviceInstanceName);
		if (credentialsInfo == null) return null;
		String password = credentialsInfo.getStringValue("password");
		String username = credentialsInfo.getStringValue("username");
		int port = credentialsInfo.getIntValue("port");
		String hostname = credentialsInfo.getStringValue("hostname");
		return new Credentials(hostname, port, username, password);
	}
	
	private static IConfiguration getCredentialsInfo(String serviceType, String serviceInstanceName) {
		loadInfo();
		IConfiguration typeInfo = getServiceInfo(serviceType, serviceInstanceName);
		if (typeInfo == null) return null;
		IConfiguration credentialsInfo = typeInfo.getSubConfig("credentials");
		return credentialsInfo;
	}
	
	private static IConfiguration getCredentialsInfo(String serviceInstanceName) {
		loadInfo();
		IConfiguration typeInfo = getServiceInfo(serviceInstanceName);
		if (typeInfo == null) return null;
		IConfiguration credentialsInfo = typeInfo.getSubConfig("credentials");
		return credentialsInfo;
	}
	
	/**
	 * Scans the instances under serviceType in order and returns the first whose "name" equals
	 * serviceInstanceName; an unknown type or name gives null.
	 */
	public static IConfiguration getServiceInfo(String serviceType, String serviceInstanceName) {
		loadInfo();
		IConfiguration[] typeInfo = servicesInfo.getSubConfigs(serviceType);
		if (typeInfo != null) {
			for (int i = 0;  i < typeInfo.length;  i++) {
				if (serviceInstanceName.equals(typeInfo[i].getStringValue("name"))) {
					return typeInfo[i];
				}
			}
		}
		return null;
	}
	public static IConfiguration getServiceInfo(String serviceInstanceName) {
		loadInfo();
		Map<String, Object> map = servicesInfo.asMap();
		Iterator<Entry<String, Object>> entries = map.entrySet().iterator();
		while (entries.hasNext()) {
			Entry<String, Object> serviceTypeMap = entries.next();
			// Each top-level value must be a list of instance maps, or this cast throws
			// ClassCastException.
			List<Map> serviceInstances = (List<Map>) serviceTypeMap.getValue();
			for (Map serviceInstance : serviceInstances) {
				// The first type holding a matching name wins, and the instance is fetched again
				// through the typed lookup so that it comes back as a configuration.
				if (serviceInstanceName.equals(serviceInstance.get("name"))) {
					return getServiceInfo(serviceTypeMap.getKey().toString(), serviceInstanceName);
				}
			}
		}
		return null;
	}
	
	public static IConfiguration getDataCacheInfo(String dataCacheLabel) {
		loadInfo();
		Map<String, Object> map = servicesInfo.asMap();
		Iterator<Entry<String, Object>> entries = map.entrySet().iterator();
		while (entries.hasNext()) {
			Entry<String, Object> serviceTypeMap = entries.next();
			String key = serviceTypeMap.getKey();
			// Only the first instance listed under the label is returned; an empty list lets the
			// scan go on and can end in null.
			if (key.equals(dataCacheLabel)) {
				List<Map> serviceInstances = (List<Map>) serviceTypeMap.getValue();
				for (Iterator<Map> iterator = serviceInstances.iterator(); iterator.hasNext();) {
					Map serviceInstance = iterator.next();
					String name = (String) serviceInstance.get("name");
					return getServiceInfo(serviceTypeMap.getKey().toString(), name);
				} 
			}
		}
		return null;
	}

	public static String getServiceCredentialsValue(String serviceType, String serviceInstanceName, String field) {
		IConfiguration credentialsInfo = getCredentialsInfo(serviceType, serviceInstanceName);
		if (credentialsInfo == null) return null;
		return credentialsInfo.getStringValue(field);
	}
	
	public static String getServiceCredentialsValue(String serviceInstanceName, String field) {
		IConfiguration credentialsInfo = getCredentialsInfo(serviceInstanceName);
		if (credentialsInfo == null) return null;
		return credentialsInfo.getStringValue(field);
	}

	/**
	 * True whenever the variable is set, even to an empty value; its content is not parsed here.
	 */
	public static boolean isCloudFoundry() {
		String vcapServices = System.getenv("VCAP_SERVICES");
		if (vcapServices != null) {
			return true;
		}
		return false;
	}

	private static void loadInfo() {
		if (servicesInfo == null) {
			String vcapServices = System.getenv("VCAP_SERVICES");
			if (vcapServices != null) {
				servicesInfo = new ReadOnlyJsonConfiguration(vcapServices);
			} else {
				servicesInfo = ACEConfiguration.getInstance().getSubConfig("vcap_services");
			}
		}
		
		// Also runs after a successful load, where it passes; it throws only when neither source
		// supplied the section.
		if (servicesInfo == null) throw new CloudServerException(LocalizedMessage.NO_VCAP_SERVICE_DEFINED);
	}
	
}
