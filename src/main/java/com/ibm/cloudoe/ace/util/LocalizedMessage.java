/*
 * Ties each constant to a key in the "ServerErrors" resource bundle and formats the stored pattern
 * with MessageFormat. getKey supplies the constant's name as the key, the getServerErrorBundle
 * overloads fetch the bundle for a given locale or the default one, and both message methods fall
 * back to the key wrapped in '!' with a logged warning when the bundle lacks it. Bundles are
 * looked up on every call; the only shared state is the logger.
 */
package com.ibm.cloudoe.ace.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Standard message logic for application error messages. Using this enumerated
 * type keeps all user-visible error messages centralized and uniform.
 * 
 * Each message id must exist in the ServerErrors[_locale].properties and the
 * keys in the resources file must match the enumeration exactly.
 *
 */
public enum LocalizedMessage {
	// General messages
	APP_DOES_NOT_EXIST, ERROR_CREATING_APPLICATION, NO_BUILD_XML, NO_BUILDER, ERROR_LOADING_CONF, CONF_NOT_LOADED, CANT_SAVE, CANT_SAVE_READ_ONLY_CONF, CREATING_CLASS, CLASS_NOT_FOUND, ERROR_LOADING_METADATA, ERROR_SAVING_METADATA, RESOURCE_DOES_NOT_EXIST, TEMPLATE_DIR_DOES_NOT_EXIST, PROBLEM_COPYING_TEMPLATE, APP_FILE_DOES_NOT_EXIST, NO_VCAP_SERVICE_DEFINED, USER_ALREADY_EXISTS, DEFAULT_ERROR_MESSAGE, USER_NOT_LOGGED_IN, UNKNOWN_CF_ERROR, UNKNOWN_BSS_ERROR, UNKNOWN_JAZZHUB_ERROR, UNKNOWN_DP_ERROR, TEMPLATES_NOT_AUTHORIZED, TEMPLATES_METADATA_NO_READ, TEMPLATE_INSTALL_FAIL, TEMPLATE_DEREGISTER_FAIL, TEMPLATE_ID_CONTAINS_HTML, TEMPLATE_INVALID_URL, TEMPLATE_INVALID_JSON, SERVICE_DNE, SERVICE_CAT_READ_ERROR, SERVICE_NOT_ORG_MEMBER, BAD_CLOUD_URL, ERROR_CLOUD_INFO, NOT_VALID_ON_COMPOSITE, REGISTRATION_NOT_ALLOWED, METADATA_BAD_SOURCE, METADATA_UNKNOWN_SCM, TEMPLATE_UNABLE_TO_COPY, SERVICE_ALREADY_EXISTS, APP_NOT_COMPOSITE, TEMPLATE_REGISTRY_FAIL, BAD_CACHE_READ, TEMPLATE_ZIP_FAIL, ICON_CREATE_FAIL, OAUTH_TOKEN_FAIL, SERVICE_CAN_NOT_MODIFY, SERVICE_INSTANCES_EXIST, ORGANIZATION_DOES_NOT_EXIST, PROXY_ERROR, PROXY_ERROR_NO_MSG, OAUTH_ENCODE_FAIL, SCIM_NO_USER_INFO, OAUTH_BAD_SCOPE, CF_ERROR_DATASTORE_DOWN,
	CF_ERROR_DESCRIPTION, BSS_ERROR_DESCRIPTION, JAZZHUB_ERROR_DESCRIPTION, DP_ERROR_DESCRIPTION, CF_POST_ERROR_DESCRIPTION, CF_PUT_ERROR_DESCRIPTION, CF_GET_ERROR_DESCRIPTION, CF_DELETE_ERROR_DESCRIPTION, TEMPLATE_BAD_URL, TEMPLATE_BAD_URL_HOST, UNABLE_TO_PRETTY_PRINT,
	// OAuth
	UNAUTHORIZED_SCOPE,
	// Applications
	APP_ZIP_FAIL, APP_WITHOUT_TEMPLATE, NO_ASSOCIATED_REPOSITORY, NO_IBM_TAGS,
	USAGE_DATA_ERROR_DESCRIPTION, PRICING_DATA_ERROR_DESCRIPTION, ACCOUNT_DATA_ERROR_DESCRIPTION, ACCOUNT_DATA_NOT_FOUND, BSSEXT_DATA_ERROR_DESCRIPTION, WI_UNIQUE_ID_ERROR_DESCRIPTION, SCW_DATA_ERROR_DESCRIPTION,
	APP_ROUTE_MISSING, APP_NAME_TOO_LONG,
	// Pricing calculator
	PRICING_CALCULATOR_ERROR_DESCRIPTION,
	// Services
	INVALID_SERVICE_URL,

	// Service broker URL

	BROKER_INVALID_URL, BROKER_URL_YIELDS_NULL, NULL_REMOTE_URL, INVALID_REMOTE_URL,

	// SSL certificate and key validation

	SSL_ORG_DOES_NOT_OWN, SSL_USER_NOT_A_MANAGER, SSL_SUBJECT_NOMATCH, SSL_KEY_CERT_MISMATCH, SSL_UNSUPPORTED_PUBLIC_KEY, SSL_UNSUPPORTED_PRIVATE_KEY, SSL_CERT_NOT_YET_VALID, SSL_CERT_EXPIRED, SSL_INTERMEDIATE_CERT_NOT_YET_VALID, SSL_INTERMEDIATE_CERT_EXPIRED, SSL_INTERMEDIATE_CERTS_LIMIT, SSL_ERROR_PASSTHRU, SSL_UNKNOWN_ERROR, SSL_TIMED_OUT, SSL_CERT_PARSE_ERROR, SSL_CERT_NO_ORG,

	// CSRF handling

	MISSING_CSRF_TOKEN,

	// DataCache
	DATACACHE_ERROR,
	// Stacks
	INVALID_STACK_NAME, ERROR_GETTING_STACK_INFO,

	// User Invitation
	INVITE_USER_ERROR, INVITE_USER_ERROR_DUPEMAILS;
	private static final Logger logger = LoggerFactory.getLogger(LocalizedMessage.class);

	/**
	 * The key is exactly the constant name, so renaming a constant breaks its lookup unless the
	 * properties key is renamed with it.
	 */
	public String getKey() {
		return name();
	}

	/**
	 * Gives e.g. "LocalizedMessage[CANT_SAVE]", which is how the warnings below show the message
	 * id.
	 */
	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "[" + this.getKey() + "]";
	}

	protected static ResourceBundle getServerErrorBundle() {
		return ResourceBundle.getBundle("ServerErrors");
	}

	/**
	 * A null locale falls back to the default-locale bundle; ResourceBundle.getBundle throws
	 * MissingResourceException when no ServerErrors bundle can be found at all.
	 */
	protected static ResourceBundle getServerErrorBundle(Locale locale) {
		if (locale == null) {
			return getServerErrorBundle();
		}
		return ResourceBundle.getBundle("ServerErrors", locale);
	}

	/**
	 * Checks only the bundle for the default locale, whatever locale a caller later passes to
	 * getLocalizedMessage.
	 */
	public boolean localizedMessageExists() {
		ResourceBundle labels = getServerErrorBundle();
		return labels.containsKey(this.getKey());
	}

	public String getLocalizedMessage(Locale locale, Object... arguments) {
		ResourceBundle labels = getServerErrorBundle(locale);
		String localizedMessage;
		// Without a pattern the key itself is formatted; it holds no {n} placeholders, so the
		// arguments are dropped and the result is e.g. "!CANT_SAVE!", marking the missing
		// translation in the returned text.
		if (!labels.containsKey(this.getKey())) {
			logger.warn("Unable to translate user message; message id={}, params={}, locale={}",
					new Object[] { this, arguments, locale });
			localizedMessage = '!' + MessageFormat.format(this.getKey(), arguments) + '!';
		} else {
			// With a pattern such as "Cannot save {0}" and argument "app1" the result is "Cannot
			// save app1"; MessageFormat treats single quotes as escapes, so a literal apostrophe
			// in the properties text must be written twice.
			String pattern = labels.getString(this.getKey());
			localizedMessage = MessageFormat.format(pattern, arguments);
		}
		// The bundle's text is already decoded, and so are the arguments: neither is decoded again.
		return localizedMessage;
	}

	/**
	 * Unlike getLocalizedMessage, this always uses the default-locale bundle.
	 */
	public String getNonlocalizedMessage(Object... arguments) {
		ResourceBundle labels = getServerErrorBundle();
		String localizedMessage;
		// Same fallback as getLocalizedMessage: a missing key yields the '!'-wrapped name, and the
		// warning carries no locale.
		if (!labels.containsKey(this.getKey())) {
			logger.warn("Unable to translate user message; message id={}, params={}", this, arguments);
			localizedMessage = '!' + MessageFormat.format(this.getKey(), arguments) + '!';
		} else {
			String pattern = labels.getString(this.getKey());
			localizedMessage = MessageFormat.format(pattern, arguments);
		}
		return localizedMessage;
	}
}
