package com.ibm.cloudoe.ace.password;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Decrypts secrets that an operator supplies AES-encrypted and Base64-encoded. The key is the
 * Base64 text of a 128, 192 or 256 bit AES key.
 */
public class EncryptDecryptSecret {

	private static final String ALGORITHM = "AES";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String decrypt(String encryptedSecret, String key) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decodeBase64(key), ALGORITHM));
		return new String(cipher.doFinal(Base64.decodeBase64(encryptedSecret)), UTF8);
	}
}
