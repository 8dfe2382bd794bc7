package com.ibm.cloudoe.ace.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Centralized utility methods for processing Base64 secret values.
 */
public class Base64Utils {

	private static Logger logger = LoggerFactory.getLogger(Base64Utils.class);
	
	/**
	 * Decode a Base64 string (previously zipped and encoded by encodeAsBase64String()) to a UTF-8 string<br>  
	 * If the input string is in the odd format, this method return a default value.
	 * 
	 * @param secret string to be decoded
 	 * @param defaultValue value to be returned if the secret is in the odd format
	 * @return decoded string
	 */
	public static String decodeBase64String(String secret, String defaultValue){

		// Layers are outer Base64, then a zip, then Base64 inside the entry; a null secret throws
		// here, outside the try, so no default is returned.
		ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(Base64.decodeBase64(secret.getBytes(Charset.forName("utf-8")))));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(); 
		byte[] buffer = new byte[256];
		int read;
		
		try {
			// Only the first entry is read and its name is ignored, so the timestamp name the
			// encoder writes does not matter.
			zipInputStream.getNextEntry();
			while ( (read=zipInputStream.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
		} catch (IOException e) {
			logger.warn( "Unable to decode secret; using default value", e );
			return defaultValue;
		}
		return new String(Base64.decodeBase64(bytes.toByteArray()), Charset.forName("utf-8"));
	}	
	
	/**
	 * Encode a UTF-8 string as Base64, zip it, and encode the zip bytes as a Base64 string.
	 * 
	 * @param value string to be encoded
	 * @param defaultValue value to be returned if encoding fails
	 * @return encoded string
	 */
	public static String encodeAsBase64String(String value, String defaultValue)
	{
		String candidate = null;
		byte[] base64value = Base64.encodeBase64(value.getBytes(Charset.forName("utf-8")));
		
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();		
		ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream);
		
		// Named by the current millis, so encoding the same value twice yields different output
		// that decodes to the same text.
		ZipEntry zipEntry = new ZipEntry(String.valueOf(System.currentTimeMillis()));
		try {
			zipOutputStream.putNextEntry(zipEntry);
			zipOutputStream.write(base64value);
			// Closing finishes the zip before its bytes are taken; reading the buffer earlier
			// would give an incomplete archive.
			zipOutputStream.close();
			candidate = new String(Base64.encodeBase64(byteArrayOutputStream.toByteArray()), "utf-8");
		} catch (IOException e) {
			logger.warn( "Unable to encode secret; using default value", e );
			return defaultValue;
		}
		
		return candidate;
	}
}
