package com.ibm.cloudoe.ace.configuration;

import com.ibm.cloudoe.ace.server.CloudServerException;
import com.ibm.cloudoe.ace.util.LocalizedMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle the loading of configurations based on a set of default values
 * plus a possibly overriding set of custom settings. The custom configurations
 * are pulled in via an environment variable pointing to a file containing a
 * valid JSON structure or a classpath resource.
 * 
 * `CONFIG_OVERRIDE=configuration-mongo.json`
 * 
 * 
 * A default set of settings are provided in "configuration.json", which can be
 * overridden by providing system environment variables of the same name
 * prefixed with ACE_ and the rules below
 * 
 * To set a boolean, provide `true` or `false`
 * 
 * `ACE_LOG_PERFORMANCE=false`
 * 
 * To set an integer, provide its value
 * 
 * `ACE_WSGI_TIMEOUT=180`
 * 
 * To set a list of strings, provide a JSON array
 * 
 * Any other value is set as a string
 * 
 * `ACE_APPCONTAINER_EXEC=python serve.py`
 */
public class ACEConfiguration extends JsonConfiguration {
    public static final String DEFAULT_FILE_NAME = "configuration.json";
    private static final Logger logger = LoggerFactory.getLogger(ACEConfiguration.class);
    /**
     * Shared instance. Each loadConfiguration call replaces it, while getInstance builds one only
     * when none exists yet.
     */
    static ACEConfiguration theConfiguration;

    /**
     * Loads a configuration file and returns it as an IConfiguration that can be
     * used to lookup String literals, arrays of String literals, or nested
     * configurations.
     *
     * @param configurationOverrideFile the name of the configuration file containing optional overrides
     * @return IConfiguration loaded
     * @throws IOException if there is an IO error reading the configurations
     */
    public static IConfiguration loadConfiguration(String configurationOverrideFile) throws IOException {
        try {
            if (configurationOverrideFile != null) {
                // loadConfig closes the stream as well, and closing it a second time here has no
                // effect.
                try (InputStream overridesInputStream = new FileInputStream(configurationOverrideFile)) {
                    return loadConfiguration(overridesInputStream);
                }
            } else {
                return loadConfiguration((InputStream)null);
            }
        } catch (FileNotFoundException e) {
            // Only a missing file is wrapped. Other IO errors, such as one from close, propagate
            // as IOException.
            throw new CloudServerException(e, LocalizedMessage.ERROR_LOADING_CONF);
        }
    }

    /**
     * Loads the ACEConfiguration using an input stream containing the
     * configuration overrides and returns it as an IConfiguration that can be
     * used to lookup String literals, arrays of String literals, or nested
     * configurations.
     *
     * @param overridesInputStream stream with the optional overrides, may be null
     * @return IConfiguration loaded
     */
    public static IConfiguration loadConfiguration(InputStream overridesInputStream) {
        try {
            // The full default chain (classpath file, CONFIG_OVERRIDE, ACE_ variables) is applied
            // before the stream, so keys from the stream win over environment variables.
            theConfiguration = new ACEConfiguration();
            if (overridesInputStream != null) {
                theConfiguration.loadConfig(overridesInputStream);
            }
            return theConfiguration;
        } catch (JsonParseException e) {
            throw new CloudServerException(e, LocalizedMessage.ERROR_LOADING_CONF);
        } catch (JsonMappingException e) {
            throw new CloudServerException(e, LocalizedMessage.ERROR_LOADING_CONF);
        } catch (IOException e) {
            throw new CloudServerException(e, LocalizedMessage.ERROR_LOADING_CONF);
        }
    }

    /**
     * Loads a configuration as by the constructor
     * 
     * @return the loaded configuration
     */
    public static ACEConfiguration getInstance() {
        if (theConfiguration == null) {
            try {
                theConfiguration = new ACEConfiguration();
            } catch (JsonParseException e) {
                throw new CloudServerException(e, LocalizedMessage.CONF_NOT_LOADED);
            } catch (JsonMappingException e) {
                throw new CloudServerException(e, LocalizedMessage.CONF_NOT_LOADED);
            } catch (IOException e) {
                throw new CloudServerException(e, LocalizedMessage.CONF_NOT_LOADED);
            }
        }
        return theConfiguration;
    }

    /**
     * Loads a configuration file from the classpath and merging it with any
     * specified custom configuration or system environment variable overrides
     * specified. See the class comment for more usage information
     */
    ACEConfiguration() throws JsonParseException, JsonMappingException, IOException {
        // A relative resource name, so it is resolved in the package of the runtime class. Every
        // later load merges with a shallow putAll, so an override replaces a nested object whole
        // instead of merging into it.
        try (InputStream is = getClass().getResourceAsStream(DEFAULT_FILE_NAME)) {
            loadConfig(is);
        }

        // Check to see if there is a config override specified
        String configurationOverride = System.getenv("CONFIG_OVERRIDE");
        if (configurationOverride != null) {
            // Was the configOverride specified as a resource or file?
            File file = new File(configurationOverride);
            // An existing file path takes precedence over a classpath resource of the same name.
            if (file.exists()) {
                // Open a stream for that file and merge
                InputStream overrideStream = new FileInputStream(file);
                // loadConfig closes this stream, read or not.
                loadConfig(overrideStream);
            } else {
                InputStream overrideStream = getClass().getResourceAsStream(configurationOverride);
                
                // A missing override only logs a warning, and loading continues with the defaults.
                if (overrideStream == null) {
                    logger.warn("Override configuration " + configurationOverride + " does not exist.");
                } else {
                    loadConfig(overrideStream);
                }
            }
        }

        // See if there any system environment variables with the prefix of ACE_
        Map<String, String> environmentVariables = System.getenv();
        for (Map.Entry<String, String> entry : environmentVariables.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("ACE_")) {
                // The stored key drops the prefix and keeps its case, e.g. ACE_WSGI_TIMEOUT
                // becomes WSGI_TIMEOUT.
                key = key.substring(4);
                String value = entry.getValue();
                // Make sure that boolean literals are honored
                if ("true".equals(value) || "false".equals(value)) {
                    configuration.put(key, Boolean.valueOf(value));
                }
                // Make sure that numeric literals are honored
                else if (value.matches("[-]?\\d*(\\.\\d+)?")) {
                    try {
                        configuration.put(key, Integer.valueOf(value));
                    } catch (NumberFormatException nfe) {
                        // e.g. "1.5", "" or a number beyond int: kept as the text it is
                        configuration.put(key, value);
                    }
                }
                // Arrays and lists must start and end with [ and ]
                else if (value.startsWith("[") && value.endsWith("]")) {
                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        // Comments are allowed inside the array text, matching the configuration
                        // files.
                        mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
                        // Numbers in the array are read as strings. Only parse errors are logged
                        // and skipped; a mapping error, e.g. an array of objects, propagates out
                        // of the constructor.
                        ArrayList<String> arrayListValue = (ArrayList<String>) mapper.readValue(value, new TypeReference<ArrayList<String>>() {
                        });
                        configuration.put(key, (Object)arrayListValue);
                    } catch (JsonParseException e) {
                        logger.info("Unable to parse environment variable: " + entry.getKey() + " with a value of: " + entry.getValue(),e);
                    }

                } else {
                    // Any other text is stored verbatim, spaces included, e.g. "python serve.py".
                    configuration.put(key, value);                    
                }

            }
        }
    }

    @Override
    public void save() {
        // This configuration is built from files and the environment, so it can never be written
        // back.
        throw new CloudServerException(LocalizedMessage.CANT_SAVE);
    }
}
