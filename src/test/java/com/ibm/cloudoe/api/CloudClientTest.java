package com.ibm.cloudoe.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.cloudoe.TestServers;
import com.ibm.cloudoe.ace.configuration.ACEConfiguration;
import com.ibm.cloudoe.ace.rest.oauth.JsonWebToken;
import com.ibm.cloudoe.ace.server.CloudServerException;
import com.ibm.cloudoe.ace.server.NotLoggedInException;
import com.ibm.cloudoe.api.ace.ACEClient;
import com.ibm.cloudoe.api.ace.ACEClientException;
import com.ibm.cloudoe.api.ace.CreateTemplateFromAppInfo;
import com.ibm.cloudoe.api.cloudFoundry.CFClient;
import com.ibm.cloudoe.api.ng.Application;
import com.ibm.cloudoe.api.ng.AuthToken;
import com.ibm.cloudoe.api.ng.LoginClient;
import com.ibm.cloudoe.api.ng.NGClient;
import com.ibm.cloudoe.api.ng.Organization;

import java.net.URL;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cloud client library and the ACEClient calls that no command makes, against
 * the stand-ins.
 */
public class CloudClientTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServers.standIns();
    }

    static CloudOEClient signIn(String user, String password) throws Exception {
        CloudOEClient client = new CloudOEClientFactory().newCloudOEClient(new URL("http://localhost:9081"), user, password, Locale.ENGLISH);
        assertTrue(client instanceof CFClient);
        assertTrue(client.login("acme", "prod").startsWith("bearer "));
        return client;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cloudClientWorksOnResourcesAsItsUser() throws Exception {
        CloudOEClient client = signIn("admin@example.com", "admin-pw");
        NGClient ng = client.getNGClient();
        Organization acme = ng.getOrganizationByName("acme");
        assertEquals(2, acme.getSpaces().length);
        String space = client.getDefaultSpaceGuid();
        assertEquals("prod", ng.getSpace(space).getName());

        Map<String, Object> created = ng.postJson("/v2/organizations", new Organization().setName("lib-org").getSetValues());
        Organization org = ng.getOrganization((String) ((Map<String, Object>) created.get("metadata")).get("guid"));
        ng.update(org.setName("lib-org-2"));
        assertEquals("lib-org-2", ng.getOrganization(org.getGuid()).getName());
        Thread.sleep(300);
        assertTrue(TestServers.standIns().qradar.lines.stream().anyMatch(l -> l.contains("type=OTHER user=admin@example.com msg=PUT to URL "
                + "http://localhost:9081/v2/organizations/" + org.getGuid())));
        ng.delete(org);
        assertNull(ng.getOrganizationByName("lib-org-2"));

        // three applications come back over two pages of the stand-in's two
        for (String name : new String[] { "lib-a", "lib-b", "lib-c" }) {
            ng.createApplication(new Application().setName(name).setSpace(space).setInstances(1));
        }
        assertEquals(3, ng.getApplications(space, null).length);
        // a host ending in a known domain's text, not at a dot, names a domain of its own
        ng.getApplications(space, "lib-a")[0].updateURIs(new String[] { "shop.myapps.localhost" });
        assertEquals(1, ng.getRoutes(space, "shop").length);
        client.deleteApplication("lib-b");
        assertEquals(0, ng.getApplications(space, "lib-b").length);
        for (Application app : ng.getApplications(space, null)) {
            ng.delete(app);
        }

        client.addUser("lib-user@example.com", "lib-pw");
        signIn("lib-user@example.com", "lib-pw");
        client.deleteUser("lib-user@example.com");
        assertNull(NGClient.getPriviledgedUAAClient().getUserByName("lib-user@example.com"));
        assertArrayEquals(new String[] { "openid", "password.write", "cloud_controller.read", "cloud_controller.write" },
                ((CFClient) client).getAuthScope());
        assertNotNull(NGClient.getAccountManagementClient().getJsonToken());
    }

    @Test
    public void cloudControllerErrorsAreMappedWithTheirStatusAndCode() throws Exception {
        NGClient ng = signIn("dev@example.com", "dev-pw").getNGClient();
        try {
            ng.getApplication("no-such-app");
            fail();
        } catch (CloudServerException e) {
            assertEquals(404, e.getHttpStatus());
            assertEquals("Unable to get apps: The apps could not be found: no-such-app", e.getMessage());
        }
        try {
            ng.postJson("/v2/organizations", new Organization().setName("acme").getSetValues());
            fail();
        } catch (CloudServerException e) {
            assertEquals(400, e.getHttpStatus());
            assertEquals(10014, e.getCfCode());
        }
        try {
            new NGClient("http://localhost:9081", "bearer not.a.token").getApplications(null, null);
            fail();
        } catch (CloudServerException e) {
            assertEquals(401, e.getHttpStatus());
        }
    }

    static String jwt(String payload) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes()) + "." + b64.encodeToString(payload.getBytes()) + ".sig";
    }

    @Test
    public void tokensAreReadWithOrWithoutPrefixAndRenewedWhenExpired() throws Exception {
        String token = jwt("{\"user_id\":\"u1\",\"user_name\":\"jo\",\"client_id\":\"ace\",\"exp\":1000,\"scope\":[\"openid\"]}");
        assertEquals("jo", JsonWebToken.decodeToken(token).getUser_name());
        assertEquals("1000", JsonWebToken.decodeToken("Bearer " + token).getExp());
        try {
            JsonWebToken.decodeToken("bearer opaque-token");
            fail();
        } catch (NotLoggedInException e) {
            assertEquals(401, e.getHttpStatus());
        }

        AuthToken signedIn = LoginClient.getInstance().getUserAuthToken("dev@example.com", "dev-pw");
        AuthToken expired = new AuthToken(token, signedIn.getRefreshToken());
        assertTrue(expired.isExpired());
        String renewed = expired.getUpToDateAuthToken();
        assertNotEquals("bearer " + token, renewed);
        assertEquals("dev@example.com", JsonWebToken.decodeToken(renewed).getUser_name());
        assertTrue(!expired.isExpired());
    }

    @Test
    public void tokensWithoutTheRequiredScopesAreRefused() throws Exception {
        List<String> qradar = TestServers.standIns().qradar.lines;
        ACEConfiguration config = ACEConfiguration.getInstance();
        config.setValue("clientId", "limited");
        config.setValue("clientSecret", "limited-secret");
        try {
            LoginClient.create("http://localhost:9082", "http://localhost:9082").getUserAuthToken("dev@example.com", "dev-pw");
            fail();
        } catch (CloudServerException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("The login token lacks the required scopes"));
        } finally {
            config.setValue("clientId", "ace");
            config.setValue("clientSecret", "ace-secret");
        }
        Thread.sleep(300);
        assertTrue(qradar.stream().anyMatch(l -> l.contains("type=AUTHZ user=dev@example.com msg=Error on login for user dev@example.com")));
        assertEquals("ace-unauth", LoginClient.create("http://localhost:9082", null).getUnprivledgedAuthToken().getJsonToken().getClient_id());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aceClientCallsOfTheServer() throws Exception {
        ACEClient ace = new ACEClient("http://localhost:9083", "admin@example.com", "admin-pw", Locale.ENGLISH);
        ace.login();
        assertEquals("1.0.0", ace.getCloudInfo().get("buildVersion"));
        ace.registerTemplate("lib-template", "http://templates.example/lib.json");
        ace.createAppFromTemplate("lib-app", "lib-template", "http://lib-app.example", null, null, true);
        Application app = ace.getApplication("lib-app");
        assertEquals("STARTED", app.getState());

        CreateTemplateFromAppInfo fromApp = new CreateTemplateFromAppInfo();
        fromApp.setTemplateName("lib-app-template");
        fromApp.setApp_guid(app.getGuid());
        ace.createTemplateFromApp(fromApp);
        assertTrue(ace.getTemplateRegistry().containsKey("lib-app-template"));

        CreateCompositeApplicationInfo composite = new CreateCompositeApplicationInfo();
        composite.setSpace_guid(app.getSpaceGuid());
        composite.setMember_guids(new String[] { app.getGuid() });
        ace.createCompositeApplication("lib-composite", composite);
        composite.setDescription("changed");
        ace.modifyCompositeApplication("lib-composite", composite);
        assertEquals("changed", ace.getApplication("lib-composite").getEntity().get("description"));

        CloudOESearchEngine search = ace.getSearchEngine();
        assertArrayEquals(new String[] { ace.getApplication("lib-composite").getGuid() },
                search.searchApplications(new String[] { "composite" }, new String[] { "name" }));
        assertEquals(1, search.searchTemplates(new String[] { "lib-app-" }, new String[] { "name" }).length);
        assertEquals(0, search.searchServiceInstances(new String[] { "none" }, new String[] { "name" }).length);

        ace.deleteApplication("lib-composite");
        try {
            ace.deleteApplication("lib-composite");
            fail();
        } catch (ACEClientException e) {
            assertEquals("Unknown app: lib-composite", e.getMessage());
        }
        ACEClient newUser = new ACEClient("http://localhost:9083", "ace-user@example.com", "ace-pw", Locale.ENGLISH);
        newUser.addUser("ace-user@example.com", "ace-pw");
        assertEquals(2, ((List<Object>) (Object) newUser.getAllResources("v2/organizations")).size());
        newUser.logout();
        try {
            newUser.getCloudInfo();
            fail();
        } catch (ACEClientException e) {
            assertEquals(401, e.getStatus());
        }
    }
}
