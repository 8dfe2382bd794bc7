/*
 * Wraps a nested map, a JSON stream or a JSON string as a configuration whose save always throws
 * CANT_SAVE_READ_ONLY_CONF, while the inherited setters still change its map.
 */
package com.ibm.cloudoe.ace.configuration;

import com.ibm.cloudoe.ace.server.CloudServerException;
import com.ibm.cloudoe.ace.util.LocalizedMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

/**
 * IConfiguration implementation that can't be saved, used for sub documents.
 */
public class ReadOnlyJsonConfiguration extends JsonConfiguration {
	/**
	 * Shares the caller's map rather than copying it, which is how views from getSubConfig write
	 * through to their parent.
	 */
	ReadOnlyJsonConfiguration(Map<String, Object> map) {
		configuration = map;
	}

	public ReadOnlyJsonConfiguration(InputStream is) {
		try {
			// loadConfig closes the stream, and any parse or read error becomes a
			// CloudServerException that carries the cause.
			loadConfig(is);
		} catch (JsonParseException e) {
			throw new CloudServerException(e, LocalizedMessage.CONF_NOT_LOADED);
		} catch (JsonMappingException e) {
			throw new CloudServerException(e, LocalizedMessage.CONF_NOT_LOADED);
		} catch (IOException e) {
			throw new CloudServerException(e, LocalizedMessage.CONF_NOT_LOADED);
		}
	}

	public ReadOnlyJsonConfiguration(String json){
		ByteArrayInputStream byteStream =
		                                  new ByteArrayInputStream(json.getBytes(Charset.forName("utf-8")));
		try {
			// The string is encoded as UTF-8 to match the decoder in loadConfig; the exceptions
			// thrown here carry only the message, not the parse error.
			loadConfig(byteStream);
		} catch (JsonParseException e) {
			throw new CloudServerException(LocalizedMessage.CONF_NOT_LOADED);
		} catch (JsonMappingException e) {
			throw new CloudServerException(LocalizedMessage.CONF_NOT_LOADED);
		} catch (IOException e) {
			throw new CloudServerException(LocalizedMessage.CONF_NOT_LOADED);
		}
	}

	@Override
	public void save() {
		throw new CloudServerException(LocalizedMessage.CANT_SAVE_READ_ONLY_CONF);
	}
}
