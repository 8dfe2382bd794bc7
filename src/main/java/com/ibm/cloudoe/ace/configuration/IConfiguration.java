/*
 * Declares keyed access to a configuration: typed reads with and without defaults, typed writes,
 * string arrays, nested configurations read singly or as arrays, the whole map, and saving.
 */
package com.ibm.cloudoe.ace.configuration;

import java.util.Map;

public interface IConfiguration {
	public String getStringValue(String key);

	public String getStringValue(String key, String defaultValue);

	/**
	 * Unmangled reads return the stored string with a prefixed Base64 form decoded, as
	 * JsonConfiguration does with MANGLED_PREFIX.
	 */
	public String getUnmangledStringValue(String key);

	public String getUnmangledStringValue(String key, String defaultValue);

	public boolean getBooleanValue(String key);

	public boolean getBooleanValue(String key, boolean defaultValue);

	public int getIntValue(String key);

	public int getIntValue(String key, int defaultValue);

	public void setValue(String key, String value);

	public void setValue(String key, boolean value);

	public void setValue(String key, int value);

	public <E> E getValueAsInstance(String key, Class<E> clazz);

	public String[] getStringArray(String key);

	public void setStringArray(String key, String[] value);

	public IConfiguration getSubConfig(String key);

	public IConfiguration[] getSubConfigs(String key);

	public void setSubConfigValue(String key, Map<String, Object> value);

	public Map<String, Object> asMap();

	public void save();
}
