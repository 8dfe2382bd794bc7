package com.ibm.cloudoe.ace.qradar;

import com.ibm.cloudoe.ace.configuration.ACEConfiguration;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends security events to the QRadar log receiver, over TLS when a QRadar keystore is
 * configured. Nothing is sent when no QRadar server is configured, and a failure is only logged.
 */
public class QRadarLogger {

	private static final Logger logger = LoggerFactory.getLogger(QRadarLogger.class);

	public static void log(QRadarLogEntry entry) {
		ACEConfiguration config = ACEConfiguration.getInstance();
		String host = config.getStringValue("qradarServerHost");
		if (host == null || host.trim().isEmpty()) {
			return;
		}
		String keystore = config.getStringValue("qradarKeystoreFilename");
		try (Socket socket = keystore != null && !keystore.trim().isEmpty() ? Utils.getSSLSocket() : Utils.getSocket()) {
			OutputStream out = socket.getOutputStream();
			out.write((entry.toLogLine() + "\n").getBytes(Charset.forName("UTF-8")));
			out.flush();
		} catch (Exception e) {
			logger.warn("Unable to send to QRadar: " + entry, e);
		}
	}
}
