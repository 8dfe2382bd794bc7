/*
 * Keeps a configuration as a string-keyed map of parsed JSON values and offers typed reads and
 * writes on it. loadConfig parses a JSON stream with comments allowed. It first loads any document
 * named by its CONFIG_OVERRIDE entry, found as a file or else as a classpath resource, then merges
 * its own top-level keys with putAll, so each load replaces whole keys of earlier loads. Getters
 * cast or convert the stored values, getSubConfig and getSubConfigs wrap nested maps in
 * ReadOnlyJsonConfiguration objects that share them, and saveConfig writes the map back as JSON.
 */
package com.ibm.cloudoe.ace.configuration;

import com.ibm.cloudoe.ace.password.EncryptDecryptSecret;
import com.ibm.cloudoe.ace.server.CloudServerException;
import com.ibm.cloudoe.ace.util.Base64Utils;
import com.ibm.cloudoe.ace.util.LocalizedMessage;
import com.ibm.cloudoe.ace.util.json.ObjectMapperFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JsonConfiguration implements IConfiguration {

	public static final String MANGLED_PREFIX = "XXb40"; //$NON-NLS-1$
	/**
	 * Backing map shared with asMap callers and sub-configurations; values are what Jackson
	 * produced (maps, lists, strings, numbers, booleans) or what the setters stored.
	 */
	Map<String, Object> configuration = new HashMap<String, Object>();
	private static final Logger logger = LoggerFactory.getLogger(JsonConfiguration.class);


	/**
	 * Reads a JSON document from the stream and merges it into this
	 * configuration, then closes the stream.
	 */
	@SuppressWarnings("unchecked")
	protected void loadConfig(InputStream inputStream) throws JsonParseException, JsonMappingException, IOException {

		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
		Map<String, Object> map;
		try {
			map = mapper.readValue(new InputStreamReader(inputStream, Charset.forName("utf-8")),
					new TypeReference<Map<String, Object>>() {
			});
		} finally {
			// The caller hands the stream over and must not reuse it; it is closed even when it
			// can't be read.
			inputStream.close();
		}

		// Load a further configuration named in this one before merging this one
		Object override = map.get("CONFIG_OVERRIDE");
		// The named document is loaded by a recursive call before putAll below, so keys in this
		// document win over the same keys in the one it names.
		if (override != null) {
			String configOverride = override.toString();
			// Was the configOverride specified as a resource or file?
			File file = new File(configOverride);
			// A path that exists on disk takes precedence; otherwise the same string is tried as a
			// classpath resource, resolved relative to the runtime class's package unless it
			// starts with a slash.
			if (file.exists()) {
				// Open a stream for that file and merge
				InputStream is = new FileInputStream(file);
				loadConfig(is);
			} else {
				InputStream is = getClass().getResourceAsStream(configOverride);
				if (is == null) {
					// A missing override only logs a warning, and this document is still merged.
					logger.warn("Config override configuration " + configOverride + " does not exist."); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					loadConfig(is);
				}
			}
		}

		// The merge is shallow: a later {"b":{"y":2}} replaces an earlier {"b":{"x":1}} whole,
		// leaving b without x.
		configuration.putAll(map);
	}

	protected void saveConfig(OutputStream out) throws JsonGenerationException, JsonMappingException, IOException {
		ObjectMapper mapper = ObjectMapperFactory.getMapper();
		mapper.writeValue(out, configuration);
		// The stream is closed after writing, so the caller can't write more to it.
		out.close();
	}

	protected void saveConfig(Writer writer) throws JsonGenerationException, JsonMappingException, IOException {
		ObjectMapper mapper = ObjectMapperFactory.getMapper();
		mapper.writeValue(writer, configuration);
		writer.close();
	}

	@Override
	public String getStringValue(String key) {
		// A stored non-String value, such as an Integer or Boolean set from an ACE_ variable,
		// makes this cast throw ClassCastException.
		return (String) configuration.get(key);
	}

	@Override
	public String getStringValue(String key, String defaultValue) {
		String s = (String) configuration.get(key);
		// The default applies only when the key is absent or mapped to null.
		return (s != null ? s : defaultValue);
	}

	@Override
	public String getUnmangledStringValue(String key) {
		String value = getStringValue(key);
		if (value != null) {
			// Only values beginning with MANGLED_PREFIX are decoded: for "XXb40abc" the part "abc"
			// goes to Base64Utils together with the whole original value; other strings come back
			// unchanged.
			if (value.startsWith(MANGLED_PREFIX)) {
				value = Base64Utils.decodeBase64String(value.substring(MANGLED_PREFIX.length()), value);
			}
		}
		return value;
	}

	@Override
	public String getUnmangledStringValue(String key, String defaultValue) {
		String value = getStringValue(key);
		// The default is returned as given and is never decoded, even if it carries the prefix.
		if (value == null) {
			value = defaultValue;
		} else if (value.startsWith(MANGLED_PREFIX)) {
			value = Base64Utils.decodeBase64String(value.substring(MANGLED_PREFIX.length()), value);
		}

		return value;
	}

	public String getDecryptSecret(String key, String encryptionKey, String defaultValue) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		String eSecret = getStringValue(key);
		String secret = defaultValue;
		// The default applies only when the key is absent; a present value is always decrypted
		// with the given key, and any cipher error propagates to the caller.
		if(null != eSecret) {
			secret = EncryptDecryptSecret.decrypt(eSecret, encryptionKey);
		}
		return secret;
	}

	@Override
	public boolean getBooleanValue(String key) {
		return getBooleanValue(key, false);
	}

	@Override
	public boolean getBooleanValue(String key, boolean defaultValue) {
		Object b = configuration.get(key);
		if (b == null) {
			return defaultValue;
		} else if (b instanceof Boolean) {
			return (Boolean) b;
		} else if (b instanceof String) {
			// Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" read as
			// false rather than the default; numbers and other types fall to the default.
			return Boolean.valueOf((String)b).booleanValue();
		} else {
			return defaultValue;
		}
	}

	@Override
	public int getIntValue(String key) {
		Object value = configuration.get(key);
		// Absent keys give 0; non-Integer values are parsed from their text, so the string "42"
		// gives 42, while a Double such as 1.5 or a Long beyond the int range throws
		// NumberFormatException.
		Integer integer = value == null ? null : (value instanceof Integer) ? (Integer) value : Integer.valueOf(value.toString());
		return integer != null ? integer.intValue() : 0;
	}

	@Override
	public int getIntValue(String key, int defaultValue) {
		// Unlike getIntValue(key), this casts directly, so a stored String such as "42" throws
		// ClassCastException; the default applies only when the key is absent.
		Integer i = (Integer) configuration.get(key);
		return i != null ? i.intValue() : defaultValue;
	}

	@Override
	public void setValue(String key, String value) {
		configuration.put(key, value);
	}

	@Override
	public <E> E getValueAsInstance(String key, Class<E> clazz) {
		String className = getStringValue(key);
		return createValueInstance(className, key, clazz);
	}

	public static <E> E createValueInstance(String className, String key, Class<E> clazz) {
		if (className != null) {
			try {
				// The class needs an accessible no-argument constructor; an instance of the wrong
				// type makes clazz.cast throw ClassCastException, which is not wrapped.
				return clazz.cast(Class.forName(className).newInstance());
			} catch (InstantiationException e) {
				throw new CloudServerException(e, LocalizedMessage.CREATING_CLASS, key);
			} catch (IllegalAccessException e) {
				throw new CloudServerException(e, LocalizedMessage.CREATING_CLASS, key);
			} catch (ClassNotFoundException e) {
				throw new CloudServerException(e, LocalizedMessage.CREATING_CLASS, key);
			}
		} else {
			// A missing key, seen as a null class name, is an error rather than a null result.
			throw new CloudServerException(LocalizedMessage.CLASS_NOT_FOUND, key);
		}
	}


	@SuppressWarnings("unchecked")
	@Override
	public String[] getStringArray(String key) {
		String[] arr = null;
		// Copies into a fresh array, so changing that array leaves the configuration alone; an
		// absent key gives null, and a value that is not a list fails the cast.
		List<String> value = (List<String>) configuration.get(key);
		if (value != null) {
			int valueSize = value.size();
			arr = new String[valueSize];
			for (int i = 0; i < valueSize; i++) {
				arr[i] = value.get(i);
			}

		}
		return arr;
	}

	@Override
	public void setStringArray(String key, String[] value) {
		List<String> stringList = null;
		if (value != null) {
			// Arrays.asList gives a fixed-size list backed by the caller's array, so later writes
			// to that array show in the configuration; a null array stores null under the key
			// rather than removing it.
			stringList = Arrays.asList(value);
		}
		configuration.put(key, stringList);
	}

	@Override
	public void setValue(String key, boolean value) {
		configuration.put(key, value);
	}

	@Override
	public void setValue(String key, int value) {
		configuration.put(key, value);
	}

	@SuppressWarnings("unchecked")
	@Override
	public IConfiguration getSubConfig(String key) {
		// The returned object wraps this same nested map without copying, so its setters change
		// this configuration too; an absent key gives null.
		Map<String, Object> map = (Map<String, Object>) configuration.get(key);
		if (map == null) {
			return null;
		}
		return new ReadOnlyJsonConfiguration(map);
	}

	@SuppressWarnings("unchecked")
	@Override
	public IConfiguration[] getSubConfigs(String key) {
		IConfiguration[] arr = null;
		List<Object> value = (List<Object>) configuration.get(key);
		if (value != null) {
			arr = new IConfiguration[value.size()];
			for (int i = 0; i < value.size(); i++) {
				// Each list element must be a JSON object; any other element makes the Map cast
				// throw.
				arr[i] = new ReadOnlyJsonConfiguration((Map<String, Object>) value.get(i));
			}
		}
		return arr;
	}

	@Override
	public void setSubConfigValue(String key, Map<String, Object> value) {
		// Null removes the key, unlike setStringArray, which keeps the key with a null value.
		if (value != null) {
			configuration.put(key, value);
		} else {
			configuration.remove(key);
		}
	}

	@Override
	public Map<String, Object> asMap() {
		// Returns the live map, not a copy, so changes through it act on this configuration.
		return configuration;
	}

	public void setAll(Map<String, Object> map) {
		// Adopts the caller's map by reference as the backing map, dropping everything loaded
		// before.
		configuration = map;
	}

}
