package com.ibm.cloudoe.ace.qradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.cloudoe.TestServers;
import com.ibm.cloudoe.ace.configuration.ACEConfiguration;
import com.ibm.cloudoe.ace.rest.log.ClientLogHandler;
import com.ibm.cloudoe.api.CloudOEClient;
import com.ibm.cloudoe.api.cloudFoundry.CFClient;
import com.ibm.cloudoe.stubs.StandIns;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * QRadar logging over TLS through the IBM JSSE stand-in, the level and type of client log entries,
 * and silence when no QRadar server is configured.
 */
public class QRadarTest {

    static List<String> received;

    /**
     * The signed-in caller whose name the entries carry.
     */
    static final CFClient signedIn = new CFClient();

    @BeforeClass
    @SuppressWarnings("unchecked")
    public static void startWithTls() throws Exception {
        File keystore = new File("target/test-classes/qradar-test.p12");
        keystore.delete();
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "qradar", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-keystore", keystore.getPath(), "-storepass", "qradar-pw", "-storetype", "PKCS12").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        Map<String, Object> settings = TestServers.MAPPER.readValue(new File("stubs/stubs.json"), Map.class);
        settings.put("qradarKeystore", keystore.getPath());
        settings.put("qradarKeystorePassword", "qradar-pw");
        File settingsFile = new File("target/stubs-tls.json");
        TestServers.MAPPER.writeValue(settingsFile, settings);
        received = StandIns.start(settingsFile).qradar.lines;

        ACEConfiguration config = ACEConfiguration.getInstance();
        config.setValue("qradarKeystoreFilename", "/qradar-test.p12");
        config.setValue("qradarKeystorePassword", "qradar-pw");
        config.setValue("qradarKeystoreType", "PKCS12");
        config.setValue("qradarServerPort", "9087");
        signedIn.initialize(new URL("http://localhost:9081"), "jo", null, null);
    }

    static void log(String level, String type, String message) {
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("message", message);
        payload.put("whereToLog", "Q");
        payload.put("level", level);
        payload.put("qradarLogType", type);
        new ClientLogHandler() {
            @Override
            protected CloudOEClient getClient() {
                return signedIn;
            }
        }.doLog(payload);
    }

    static String line(String message) throws Exception {
        for (int i = 0; i < 50; i++) {
            for (String line : received) {
                if (line.endsWith("msg=" + message)) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void clientLogEntriesGoOverTlsWithTheirLevelAndType() throws Exception {
        String[][] cases = { { "I", "C", "level=INFO type=COMPLIANCE" }, { "W", "A", "level=WARN type=AUTHN" },
                { "E", "T", "level=ERROR type=AUTHN_TERMINATE" }, { "X", "Z", "level=WARN type=AUTHZ" },
                { "I", "M", "level=INFO type=MGMT_KEY" }, { "I", "?", "level=INFO type=OTHER" } };
        for (String[] c : cases) {
            log(c[0], c[1], "tls " + c[0] + c[1]);
            String line = line("tls " + c[0] + c[1]);
            assertTrue(c[2] + " in " + line, line != null && line.contains(" ACE " + c[2] + " user=jo "));
        }
    }

    @Test
    public void nothingIsSentWithoutAQRadarServer() throws Exception {
        ACEConfiguration config = ACEConfiguration.getInstance();
        config.setValue("qradarServerHost", "");
        try {
            log("E", "Z", "unsent");
        } finally {
            config.setValue("qradarServerHost", "localhost");
        }
        log("I", "O", "after");
        assertTrue(line("after") != null);
        assertTrue(received.stream().noneMatch(l -> l.endsWith("msg=unsent")));
    }
}
