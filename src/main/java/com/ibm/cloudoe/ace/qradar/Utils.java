/*
 * Opens client connections to a QRadar server using settings read once from ACEConfiguration.
 * getProperties caches the keystore file, password and type plus the server host and port.
 * getSocket opens a plain TCP socket to that host and port, while getSSLSocket first has
 * getSSLContext load the keystore from the classpath and build a TLS context on the IBMJSSE2
 * provider. Both socket methods log a failed connect and rethrow the same exception, and the
 * caller closes the returned socket.
 */
package com.ibm.cloudoe.ace.qradar;

import com.ibm.cloudoe.ace.configuration.ACEConfiguration;
import com.ibm.jsse2.IBMJSSEProvider2;

import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Security;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to obtain QRadar connection properties and sockets
 * 
 */
public class Utils {
	private static final String CLASS_NAME = Utils.class.getSimpleName();
    private final static Logger aceLogger = LoggerFactory.getLogger(Utils.class);

	/* QRadar Keys */
	private static final String PROPERTY_FILE = "qradar.properties";
    public static final String PROPERTY_KEY_FILENAME = "keystore.filename";
    public static final String PROPERTY_KEY_PASSWORD = "keystore.password";
    public static final String PROPERTY_KEY_TYPE = "keystore.type";
    public static final String PROPERTY_KEY_SERVER_HOST = "server.host";
    public static final String PROPERTY_KEY_SERVER_PORT = "server.port";
    public static final String PROPERTY_KEY_SERVER_LEVEL = "server.level";

	private Utils() {
	}


	/**
	 * This method returns a QRadar SSL Socket
	 * 
	 * @return Socket
	 * @throws Exception 
	 */
	public static SSLSocket getSSLSocket() throws Exception {
		aceLogger.info("Getting QRadar SSLSocket");
		SSLSocket socket = null;
        // Only the Properties are cached; each call reloads the keystore and builds a fresh
        // SSLContext.
        Properties props = getProperties();
        SSLContext context = getSSLContext(props);
        SSLSocketFactory ssf = context.getSocketFactory();
        String strHost = props.getProperty(PROPERTY_KEY_SERVER_HOST);
        String strPort = props.getProperty(PROPERTY_KEY_SERVER_PORT);
        
		aceLogger.info("Got QRadar SSLSocket");

		try {
			aceLogger.info("Attempting createSocket to "+strHost + ":" + strPort);
			// Integer.parseInt does not trim, so a port of null, "abc" or "443 " throws
			// NumberFormatException; like a connect failure, it is logged below with host and port
			// and rethrown.
			socket = (SSLSocket) ssf.createSocket(strHost,Integer.parseInt(strPort)); 
		} catch (Exception e) {
			aceLogger.error("SSLSocketHandler: connect failed to " + strHost
				+ ":" + strPort + ": " + e.getLocalizedMessage());
			e.printStackTrace();
			// Rethrowing the same object keeps its type, such as UnknownHostException or
			// ConnectException, visible to callers.
			throw e;
		}

		return socket;
	}
	
	/**
	 * This method returns a QRadar Socket
	 * 
	 * @return Socket
	 * @throws Exception 
	 */
	public static Socket getSocket() throws Exception {
		aceLogger.info("Getting QRadar Socket");
		Socket socket = null;
        Properties props = getProperties();

		String strHost = props.getProperty(PROPERTY_KEY_SERVER_HOST);
        String strPort = props.getProperty(PROPERTY_KEY_SERVER_PORT);
		try {
			socket = new Socket(strHost, Integer.parseInt(strPort));
			aceLogger.info("Got QRadar Socket");
		} catch (Exception e) {
			aceLogger.error("SocketHandler: connect failed to " + strHost + ":"
					+ strPort + " " + e.getLocalizedMessage());
			e.printStackTrace();
			throw e;
		}

		return socket;
	}


	  private static SSLContext getSSLContext(Properties props) throws Exception {
	    // Dynamically register the IBM JSSE security provider
	    aceLogger.info("Getting QRadar SSLContext");
	    // The JVM-wide provider list is changed only when this lookup returns null; the factory
	    // lookups below name IBMJSSE2 explicitly rather than relying on provider preference order.
	    if (Security.getProvider("com.ibm.jsse2.IBMJSSEProvider2") == null) {
	    	aceLogger.info("Adding IBMJSSEProvider2");
	      Security.addProvider(new IBMJSSEProvider2());
	      aceLogger.info("Added IBMJSSEProvider2");
	    }
        aceLogger.info("Got Security providers");

	    // Values are trimmed, so surrounding spaces in configuration are ignored; the one password
	    // both checks the keystore and recovers its private key in kmf.init.
	    String filename = props.getProperty(PROPERTY_KEY_FILENAME).trim();
	    String password = props.getProperty(PROPERTY_KEY_PASSWORD).trim();
	    KeyStore ks = KeyStore.getInstance(props.getProperty(PROPERTY_KEY_TYPE).trim());

	    // A name without a leading slash resolves relative to this class's package, so
	    // "qradar.jks" is read as com/ibm/cloudoe/ace/qradar/qradar.jks on the classpath and
	    // "/qradar.jks" from the classpath root; a file outside the classpath yields null.
	    InputStream inputStream = Utils.class.getResourceAsStream(filename);
        aceLogger.info("Keystore filename: "+filename);
	    if (inputStream == null) {
	      aceLogger.error("Error opening keystore file");
	      throw new Exception();
	    }
	    try {
	      ks.load(inputStream, password.toCharArray());
	    } finally {
	      inputStream.close();
	    }
        aceLogger.info("Loaded KeyStore");

	    // Create a KeyManager and initialize it
	    KeyManagerFactory kmf = KeyManagerFactory.getInstance("IbmX509", "IBMJSSE2");
	    kmf.init(ks, password.toCharArray());
        aceLogger.info("Loaded KeyManager");

	    // Create a TrustManager for QRadar certificate validation
	    TrustManagerFactory tmf = TrustManagerFactory.getInstance("IbmX509", "IBMJSSE2");
	    // The same keystore also acts as the trust store, so it must hold the server certificate
	    // or its signing CA for the handshake to succeed.
	    tmf.init(ks);
        aceLogger.info("Loaded TrustManager");

	    // Initialize an SSLContext to work with the managers.
	    SSLContext sc = SSLContext.getInstance("TLS", "IBMJSSE2");
	    aceLogger.info("Got SSLContext instance");
	    sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
	    aceLogger.info("Initialized SSLContext instance");

	    return sc;
	  }
	  /**
	   * Cache behind getProperties, read and written only inside that synchronized method; null
	   * until a full set of values has been read.
	   */
	  private static Properties props = null;
	  
	/**
	 * Returns the cached Properties. Callers get the shared instance, so changes they make are
	 * seen by later sockets. One thread fills it, and only a complete one is kept: a missing value
	 * fails this call and the next call tries again.
	 */
	public static synchronized Properties getProperties() throws Exception{
	    if (props==null)
	    {
	    	
	        Properties loaded = new Properties();

            // Configuration keys map to the property names the socket methods read, e.g.
            // qradarServerPort is stored as server.port.
            ACEConfiguration config = ACEConfiguration.getInstance();
            loaded.setProperty(PROPERTY_KEY_FILENAME, config.getStringValue("qradarKeystoreFilename"));
            loaded.setProperty(PROPERTY_KEY_PASSWORD, config.getStringValue("qradarKeystorePassword"));
            loaded.setProperty(PROPERTY_KEY_TYPE, config.getStringValue("qradarKeystoreType"));
            loaded.setProperty(PROPERTY_KEY_SERVER_HOST, config.getStringValue("qradarServerHost"));
            loaded.setProperty(PROPERTY_KEY_SERVER_PORT, config.getStringValue("qradarServerPort"));
            props = loaded;
            aceLogger.info("Got QRadar properties");
	    }
    	
	    return props;
		
	}

}
