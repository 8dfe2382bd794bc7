package com.ibm.cloudoe.cmdLine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.cloudoe.TestServers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Every cloud-cli command group, run through the ./cloud-cli script against the
 * stand-ins, as a user types them.
 */
public class CloudCliTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static File session;

    static class Run {
        int code;
        String out;
        String err;

        @Override
        public String toString() {
            return "rc=" + code + "\n" + out + err;
        }
    }

    static Run cli(File state, String stdin, String... args) throws Exception {
        String[] command = new String[args.length + 2];
        command[0] = "bash";
        command[1] = "cloud-cli";
        System.arraycopy(args, 0, command, 2, args.length);
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().put("ACE_cliPropertiesFile", state.getAbsolutePath());
        File out = tmp.newFile();
        File err = tmp.newFile();
        builder.redirectOutput(out).redirectError(err);
        Process process = builder.start();
        try (OutputStream in = process.getOutputStream()) {
            if (stdin != null) {
                in.write(stdin.getBytes(StandardCharsets.UTF_8));
            }
        }
        Run run = new Run();
        run.code = process.waitFor();
        run.out = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        run.err = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
        return run;
    }

    static Run ok(String... args) throws Exception {
        Run run = cli(session, null, args);
        assertEquals(run.toString(), 0, run.code);
        return run;
    }

    static Run fails(String... args) throws Exception {
        Run run = cli(session, null, args);
        assertNotEquals(run.toString(), 0, run.code);
        return run;
    }

    static File file(String name, String content) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static Properties state(File file) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    @BeforeClass
    public static void signIn() throws Exception {
        TestServers.standIns();
        session = tmp.newFile("session.properties");
        ok("target", "http://localhost:9084");
        ok("login", "-u", "admin@example.com", "-p", "admin-pw");
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> resources(String path) throws Exception {
        return (List<Map<String, Object>>) TestServers.json(TestServers.get(HttpClient.newHttpClient(), "http://localhost:9083/rest" + path,
                "Authorization", state(session).getProperty("AccessToken"))).get("resources");
    }

    @Test
    public void targetLoginAndLogout() throws Exception {
        File state = new File(tmp.getRoot(), "new-user.properties");
        assertTrue(cli(state, null, "list-templates").err.contains(Command.NO_TARGET_SET));
        Run target = cli(state, null, "target", "http://localhost:9084/");
        assertEquals("Target: http://localhost:9083\n", target.out);
        assertTrue(cli(state, null, "list-templates").err.contains(Command.NOT_LOGGED_IN_ERR_MSG));
        Run refused = cli(state, null, "login", "-u", "dev@example.com", "-p", "wrong");
        assertTrue(refused.toString(), refused.code != 0 && refused.err.contains("Login failed"));
        Run login = cli(state, "dev-pw\n", "login", "-u", "dev@example.com");
        assertTrue(login.toString(), login.out.contains("Logged in as dev@example.com"));
        assertTrue(state(state).getProperty("AccessToken").startsWith("bearer "));
        assertEquals(0, cli(state, null, "list-templates").code);
        assertEquals(0, cli(state, null, "logout").code);
        assertFalse(state(state).containsKey("AccessToken"));
        assertTrue(cli(state, null, "list-templates").err.contains(Command.NOT_LOGGED_IN_ERR_MSG));
        Run unknown = cli(state, null, "no-such-command");
        assertTrue(unknown.code != 0 && unknown.out.contains("register-template ID -url URL"));
    }

    @Test
    public void expiredTokensAreRenewedThroughTheRefreshToken() throws Exception {
        File state = new File(tmp.getRoot(), "expiring.properties");
        assertEquals(0, cli(state, null, "target", "http://localhost:9083").code);
        assertEquals(0, cli(state, null, "login", "-u", "dev@example.com", "-p", "dev-pw").code);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String expired = "bearer " + b64.encodeToString("{\"alg\":\"none\"}".getBytes()) + "."
                + b64.encodeToString("{\"user_name\":\"dev@example.com\",\"exp\":1000}".getBytes()) + ".x";
        Properties properties = state(state);
        properties.setProperty("AccessToken", expired);
        save(state, properties);
        assertEquals(0, cli(state, null, "list-templates").code);
        assertNotEquals(expired, state(state).getProperty("AccessToken"));

        properties.setProperty("RefreshToken", "not-a-refresh-token");
        save(state, properties);
        assertTrue(cli(state, null, "list-templates").err.contains(Command.LOGIN_STATE_EXPIRED_ERR_MSG));

        String unknown = "bearer " + b64.encodeToString("{\"alg\":\"none\"}".getBytes()) + "."
                + b64.encodeToString(("{\"user_name\":\"dev@example.com\",\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + "}").getBytes()) + ".x";
        properties.setProperty("AccessToken", unknown);
        save(state, properties);
        Run unauthorized = cli(state, null, "list-templates");
        assertTrue(unauthorized.toString(), unauthorized.err.contains(String.format(Command.UNAUTHORIZED, "http://localhost:9083", "http://localhost:9081")));
    }

    static void save(File file, Properties properties) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void serviceOfferings() throws Exception {
        File icon = file("icon.png", "not really a png");
        File definition = file("svc.json", "{ // two plans\n \"label\": \"mydb\", \"provider\": \"acme-corp\", \"url\": \"http://mydb.example\","
                + " \"description\": \"My DB\", \"version\": \"1.0\", \"plans\": ["
                + " {\"name\": \"free\", \"public\": false, \"visibilities\": [{\"organization_name\": \"acme\"}]},"
                + " {\"name\": \"paid\", \"public\": false, \"visibilities\": [{\"organization_name\": \"partner\"}]}],"
                + " \"metadata\": {\"displayName\": \"My DB\"}}");
        assertEquals("Service Offering created\n", ok("create-service-offering", definition.getPath(), "-smallIcon", icon.getPath()).out);
        List<Map<String, Object>> services = resources("/v2/services?q=label:mydb&inline-relations-depth=1");
        assertEquals(2, ((List<Object>) ((Map<String, Object>) services.get(0).get("entity")).get("service_plans")).size());
        assertTrue(fails("create-service-offering", definition.getPath()).err.contains("mydb service offering already exists"));
        assertEquals("Service Offering updated\n", ok("update-service-offering", definition.getPath()).out);
        File metadata = file("meta.json", "{\"documentationUrl\": \"http://docs\"}");
        assertEquals("Service Offering updated\n", ok("update-service-metadata", "mydb", "-serviceMetadata", metadata.getPath()).out);
        assertTrue(fails("update-service-metadata", "mydb").err.contains("No update options specified."));
        assertEquals("Service Offering deleted\n", ok("delete-service-offering", "mydb").out);
        assertTrue(resources("/v2/services?q=label:mydb").isEmpty());
        assertTrue(fails("update-service-offering", definition.getPath()).err.contains("does not exist, use create-service-offering"));

        assertTrue(fails("create-service-offering", file("noprovider.json", "{\"label\": \"x\"}").getPath()).err
                .contains("service definition is missing required field 'provider'"));
        assertTrue(fails("create-service-offering", file("old.json", "{\"label\": \"x\", \"provider\": \"p\", \"options\": []}").getPath()).err
                .contains("old style service definition"));
        assertTrue(fails("create-service-offering", "no-such-file.json").err.contains("no-such-file.json file does not exist"));
        assertTrue(fails("create-service-offering", definition.getPath(), "-smallIcon", "no-icon.png").err.contains("smallIcon file does not exist"));
    }

    @Test(timeout = 120000)
    @SuppressWarnings("unchecked")
    public void deleteAsksForTheProviderWhenALabelHasSeveral() throws Exception {
        for (String provider : new String[] { "first", "second" }) {
            ok("create-service-offering", file(provider + ".json", "{\"label\": \"shared\", \"provider\": \"" + provider
                    + "\", \"plans\": [{\"name\": \"p\", \"public\": false, \"visibilities\": [{\"organization_name\": \"acme\"}]}]}").getPath());
        }
        Run unanswered = cli(session, "3\n", "delete-service-offering", "shared");
        assertTrue(unanswered.toString(), unanswered.code == 1 && unanswered.err.contains("No answer: the input has ended"));
        Run run = cli(session, "2\n", "delete-service-offering", "shared");
        assertTrue(run.toString(), run.out.contains(" 1: first") && run.out.contains(" 2: second") && run.out.contains("Service Offering deleted"));
        List<Map<String, Object>> left = resources("/v2/services?q=label:shared");
        assertEquals(1, left.size());
        assertEquals("first", ((Map<String, Object>) left.get(0).get("entity")).get("provider"));
        ok("delete-service-offering", "shared", "-provider", "first");
    }

    @Test
    public void serviceBrokers() throws Exception {
        String broker = "{\"name\": \"NAME\", \"broker_url\": \"http://broker.example\", \"auth_username\": \"u\", \"auth_password\": \"p\","
                + " \"owningOrganization\": \"acme\", \"visibilities\": [{\"organization_name\": \"acme\", \"plan_id\": \"plan-1\"}]}";
        assertTrue(fails("create-service-broker", file("novis.json", "{\"name\": \"b\", \"broker_url\": \"http://b\", \"auth_username\": \"u\","
                + " \"auth_password\": \"p\"}").getPath()).err.contains("A service broker must have visibilities"));
        assertTrue(fails("create-service-broker", file("nourl.json", "{\"name\": \"b\"}").getPath()).err
                .contains("missing required field 'broker_url'"));
        assertEquals("Service Broker created\n", ok("create-service-broker", file("broker.json", broker.replace("NAME", "my broker")).getPath(), "-noBilling").out);
        Run info = ok("service-broker-info", "my broker");
        assertTrue(info.out, info.out.contains("Service broker name:             my broker") && info.out.contains("owning org:       acme"));
        assertEquals("Service Broker updated\n", ok("update-service-broker", file("renamed.json", broker.replace("NAME", "renamed")).getPath(),
                "-originalName", "my broker").out);
        assertTrue(ok("service-broker-info", "my broker").out.contains("ERROR: Could not locate service broker 'my broker'"));
        assertEquals("Service Broker deleted\n", ok("delete-service-broker", "renamed").out);
        assertTrue(fails("delete-service-broker", "renamed").err.contains("Unknown service broker: renamed"));
    }

    @Test
    public void templates() throws Exception {
        assertTrue(fails("register-template", "tpl").err.contains("metadata url must be specified"));
        assertEquals("Template tpl successfully registered to http://templates.example/tpl.json\n",
                ok("register-template", "tpl", "-url", "http://templates.example/tpl.json").out);
        assertTrue(ok("list-templates").out.contains("tpl"));
        assertEquals("Template tpl is no longer registered.\n", ok("deregister-template", "tpl").out);
        assertFalse(ok("list-templates").out.contains("tpl"));
    }

    @Test
    public void sslCertificates() throws Exception {
        File keystore = new File(tmp.getRoot(), "ssl.p12");
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "www", "-keyalg", "RSA", "-dname", "CN=www.acme.example",
                "-keystore", keystore.getPath(), "-storepass", "changeit", "-storetype", "PKCS12").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        Base64.Encoder pem = Base64.getMimeEncoder(64, "\n".getBytes());
        File key = file("key.pem", "-----BEGIN PRIVATE KEY-----\n" + pem.encodeToString(ks.getKey("www", "changeit".toCharArray()).getEncoded())
                + "\n-----END PRIVATE KEY-----\n");
        File cert = file("cert.pem", "-----BEGIN CERTIFICATE-----\n" + pem.encodeToString(ks.getCertificate("www").getEncoded())
                + "\n-----END CERTIFICATE-----\n");

        assertTrue(fails("add-ssl-cert", "acme", "www.acme.example", "-cert", cert.getPath()).err.contains("A private key file must be specified"));
        assertTrue(fails("add-ssl-cert", "acme").err.contains("No hostname or wildcard specified"));
        assertTrue(fails("add-ssl-cert", "acme", "bad.example", "-key", key.getPath(), "-cert", key.getPath()).err.contains("\"error\""));
        assertEquals("OK\n", ok("add-ssl-cert", "acme", "www.acme.example", "-key", key.getPath(), "-cert", cert.getPath()).out);
        assertEquals("www.acme.example\n", ok("list-ssl-servers", "acme").out);
        assertEquals("No SSL servers found\n", ok("list-ssl-servers", "partner").out);
        Run info = ok("sslinfo", "www.acme.example");
        assertTrue(info.out, info.out.contains("Subject:   CN=www.acme.example") && info.out.contains("NotAfter:"));
        assertTrue(ok("certtext", cert.getPath()).out.contains("\"Issuer\" : \"CN=www.acme.example\""));
        ok("remove-ssl-cert", "acme", "www.acme.example");
        assertEquals("No SSL servers found\n", ok("list-ssl-servers").out);
    }
}
