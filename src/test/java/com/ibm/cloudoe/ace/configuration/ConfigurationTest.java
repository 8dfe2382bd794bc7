package com.ibm.cloudoe.ace.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ibm.cloudoe.ace.util.Base64Utils;
import com.ibm.cloudoe.ace.util.DebugUtils;
import com.ibm.cloudoe.ace.util.LocalizedMessage;
import com.ibm.cloudoe.ace.util.ServiceUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * The configuration as the programs load it (surefire sets CONFIG_OVERRIDE to the stubs/
 * override and ACE_cliPropertiesFile), service credentials and localized messages.
 */
public class ConfigurationTest {

    @Test
    public void defaultsOverridesAndEnvironment() {
        ACEConfiguration config = ACEConfiguration.getInstance();
        assertEquals("com.ibm.cloudoe.api.cloudFoundry.CFClient", config.getStringValue("CloudOEClient"));
        assertEquals("http://localhost:9081", config.getStringValue("cloudFoundryURL"));
        assertEquals(new File("target", "cloud-cli.properties").getAbsolutePath(),
                new File(config.getStringValue("cliPropertiesFile")).getAbsolutePath());
        assertFalse(config.getBooleanValue("orgCreationAllowed", true));
        assertEquals("fallback", config.getStringValue("noSuchKey", "fallback"));
        config.setStringArray("hosts", new String[] { "a", "b" });
        assertArrayEquals(new String[] { "a", "b" }, config.getStringArray("hosts"));
    }

    @Test
    public void streamOverridesWinAndNestedOverrideIsMergedFirst() throws Exception {
        String json = "{\"CONFIG_OVERRIDE\": \"" + new File("stubs/ace-override.json").getAbsolutePath().replace("\\", "/")
                + "\", \"cloudFoundryURL\": \"http://cc.example\", \"count\": \"7\"}";
        IConfiguration config = ACEConfiguration.loadConfiguration(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
        try {
            assertEquals("http://cc.example", config.getStringValue("cloudFoundryURL"));
            assertEquals("ace-secret", config.getStringValue("clientSecret"));
            assertEquals(7, config.getIntValue("count"));
        } finally {
            ACEConfiguration.theConfiguration = null;
        }
    }

    @Test
    public void mangledAndEncryptedSecrets() throws Exception {
        ACEConfiguration config = ACEConfiguration.getInstance();
        config.setValue("mangled", JsonConfiguration.MANGLED_PREFIX + Base64Utils.encodeAsBase64String("s3cret", null));
        assertEquals("s3cret", config.getUnmangledStringValue("mangled"));
        assertEquals("plain", config.getUnmangledStringValue("missing", "plain"));

        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        config.setValue("encrypted", Base64.getEncoder().encodeToString(cipher.doFinal("t0p".getBytes(StandardCharsets.UTF_8))));
        String b64Key = Base64.getEncoder().encodeToString(key);
        assertEquals("t0p", config.getDecryptSecret("encrypted", b64Key, null));
        assertEquals("dflt", config.getDecryptSecret("missing", b64Key, "dflt"));
    }

    @Test
    public void serviceCredentialsFromTheVcapServicesSection() {
        ServiceUtils.Credentials credentials = ServiceUtils.getServiceCredentials("datacache", "ace-datacache");
        assertEquals("localhost", credentials.getHostname());
        assertEquals(9085, credentials.getPort());
        assertEquals("ace-datacache", ServiceUtils.getDataCacheInfo("datacache").getStringValue("name"));
        assertNull(ServiceUtils.getServiceInfo("datacache", "other"));
    }

    @Test
    public void localizedMessagesFillTheirArguments() {
        assertEquals("Unable to reach Cloud Foundry: boom", LocalizedMessage.PROXY_ERROR.getLocalizedMessage(Locale.ENGLISH, "boom"));
        assertEquals("Unable to reach Cloud Foundry: café 東京", LocalizedMessage.PROXY_ERROR.getLocalizedMessage(Locale.ENGLISH, "café 東京"));
        assertEquals("Unable to create apps: taken", LocalizedMessage.CF_POST_ERROR_DESCRIPTION.getNonlocalizedMessage("taken", "apps", "apps"));
    }

    @Test
    public void debugDisplayOfAMapWithOtherThanStringKeys() {
        DebugUtils.debugDisplayMapContents("ports", java.util.Collections.singletonMap(9081, "cloudController"));
    }
}
