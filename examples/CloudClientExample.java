/*
 * Runs the client library end to end against local servers on ports 9081 and 9083. It signs in,
 * then creates, changes, lists and deletes organizations, spaces, applications, a service offering
 * with a plan, and a user. It finishes with ACE calls for templates, composite applications and
 * search. Sections that create resources delete them again before the next section begins, and
 * later sections rely on the login made at the start for the default space.
 */
import com.ibm.cloudoe.api.CloudOEClient;
import com.ibm.cloudoe.api.CloudOEClientFactory;
import com.ibm.cloudoe.api.CreateCompositeApplicationInfo;
import com.ibm.cloudoe.api.ace.ACEClient;
import com.ibm.cloudoe.api.ng.Application;
import com.ibm.cloudoe.api.ng.AuthToken;
import com.ibm.cloudoe.api.ng.LoginClient;
import com.ibm.cloudoe.api.ng.NGClient;
import com.ibm.cloudoe.api.ng.Organization;
import com.ibm.cloudoe.api.ng.ServiceOffering;
import com.ibm.cloudoe.api.ng.ServicePlan;
import com.ibm.cloudoe.api.ng.Space;

import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * The cloud client library at work against the stand-ins:
 *
 *   CONFIG_OVERRIDE=stubs/ace-override.json java -cp "target/classes:target/lib/*" examples/CloudClientExample.java
 */
public class CloudClientExample {

    public static void main(String[] args) throws Exception {
        // Sign in to Cloud Foundry with a password; the organization and space name the default space.
        CloudOEClient client = new CloudOEClientFactory().newCloudOEClient(new URL("http://localhost:9081"), "admin@example.com",
                "admin-pw", Locale.ENGLISH);
        client.login("acme", "dev");
        NGClient ng = client.getNGClient();
        Organization acme = ng.getOrganizationByName("acme");
        System.out.println("organization " + acme.getName() + " has spaces " + names(acme.getSpaces()));

        // Organizations and spaces: create, update, list, delete.
        Map<String, Object> created = ng.postJson("/v2/organizations", new Organization().setName("example-org").getSetValues());
        // The POST answer is raw JSON, so the new guid is taken from its metadata map and used to
        // fetch a typed Organization.
        Organization org = ng.getOrganization((String) ((Map<?, ?>) created.get("metadata")).get("guid"));
        ng.update(org.setName("example-org-renamed"));
        Map<String, Object> spaceJson = ng.postJson("/v2/spaces", Map.of("name", "example-space", "organization_guid", org.getGuid()));
        Space space = ng.getSpace((String) ((Map<?, ?>) spaceJson.get("metadata")).get("guid"));
        System.out.println("created " + org.getName() + " with space " + names(org.getSpaces()));
        // Read before the deletions, so the printed guid does not depend on what delete leaves in
        // org.
        String orgGuid = org.getGuid();
        // The space is removed before the organization that holds it.
        ng.delete(space);
        ng.delete(org);
        System.out.println("deleted organization " + orgGuid);

        // Applications in the default space: create three, rename one, list them (several pages), delete them.
        String spaceGuid = client.getDefaultSpaceGuid();
        for (String name : new String[] { "example-a", "example-b", "example-c" }) {
            ng.createApplication(new Application().setName(name).setSpace(spaceGuid).setMemory(256).setInstances(1));
        }
        // Filtering by name returns an array; [0] assumes at least one match, and an empty answer
        // would throw ArrayIndexOutOfBoundsException.
        Application a = ng.getApplications(spaceGuid, "example-a")[0];
        // The setters chain on one object, so this single update sends both the new name and the
        // instance count of 2.
        ng.update(a.setName("example-a2").setInstances(2));
        System.out.println("applications: " + names(ng.getApplications(spaceGuid, null)));
        // Deletes by name through the client, which works in the default space chosen at login,
        // rather than through an Application object.
        client.deleteApplication("example-b");
        // Every application the space lists is deleted, including any that were there before the
        // example ran.
        for (Application app : ng.getApplications(spaceGuid, null)) {
            ng.delete(app);
        }
        System.out.println("applications after delete: " + names(ng.getApplications(spaceGuid, null)));

        // A service offering with a plan; deleting it deletes the plan too.
        ServiceOffering service = new ServiceOffering().setLabel("example-db").setProvider("example").setURL("http://db.example")
                .setDescription("Example DB").setVersion("1.0");
        ng.createServiceOffering(service);
        // The plan is tied to the offering by service.getGuid(), read after createServiceOffering,
        // so the offering must be created first.
        ng.createServicePlan(new ServicePlan().setName("small").setDescription("Small").setFree(true).setServiceGuid(service.getGuid()));
        System.out.println("service " + service.getLabel() + " plans " + names(ng.getServiceOffering(service.getGuid()).getServicePlans()));
        ng.delete(service);

        // Users, through ACE's privileged client.
        client.addUser("new-user@example.com", "new-pw");
        // A separate client signs in as the new user, and true is printed when its login() returns
        // a non-null value.
        System.out.println("new user signs in: " + (new CloudOEClientFactory().newCloudOEClient(new URL("http://localhost:9081"),
                "new-user@example.com", "new-pw", Locale.ENGLISH).login() != null));
        client.deleteUser("new-user@example.com");

        // LoginClient grants, the privileged and the BSS clients.
        AuthToken privileged = LoginClient.getInstance().getPrivledgedAuthToken();
        System.out.println("privileged token for " + privileged.getJsonToken().getClient_id() + ", unprivileged for "
                + LoginClient.getInstance().getUnprivledgedAuthToken().getJsonToken().getClient_id());
        // Counts every user that the privileged client gets back for /v2/users.
        System.out.println("privileged client sees " + NGClient.getPriviledgedClient().getUsers("/v2/users").length + " users");
        System.out.println("BSS account client at " + NGClient.getAccountManagementClient().getBaseUrl());

        // ACEClient calls of the ACE server that no cloud-cli command makes.
        ACEClient ace = new ACEClient("http://localhost:9083", "admin@example.com", "admin-pw", Locale.ENGLISH);
        // Signs in before any other ACEClient call.
        ace.login();
        System.out.println("ACE cloud info build " + ace.getCloudInfo().get("buildVersion"));
        ace.registerTemplate("example-template", "http://templates.example/example.json");
        // Uses the template registered on the line above, by its name.
        ace.createAppFromTemplate("from-template", "example-template", "http://from-template.example", null, null, true);
        // The created application supplies the space guid and the single member guid for the
        // composite.
        Application fromTemplate = ace.getApplication("from-template");
        CreateCompositeApplicationInfo composite = new CreateCompositeApplicationInfo();
        composite.setSpace_guid(fromTemplate.getSpaceGuid());
        composite.setMember_guids(new String[] { fromTemplate.getGuid() });
        // The one member is also the primary member.
        composite.setPrimaryMember_guid(fromTemplate.getGuid());
        ace.createCompositeApplication("example-composite", composite);
        System.out.println("ACE applications: " + names(ace.getApplications().toArray(new Application[0])));
        // Searches the name field for the word composite and prints how many applications match.
        System.out.println("search for 'composite': "
                + ace.getSearchEngine().searchApplications(new String[] { "composite" }, new String[] { "name" }).length + " found");
        // Cleanup runs in reverse order of creation: the composite, then its member, then the
        // template.
        ace.deleteApplication("example-composite");
        ace.deleteApplication("from-template");
        ace.deregisterTemplate("example-template");
        System.out.println("done");
    }

    /**
     * Formats the names as in [a, b]; it handles Application, Space and ServicePlan, and any other
     * element type raises ClassCastException.
     */
    static String names(Object[] resources) {
        String[] names = new String[resources.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = resources[i] instanceof Application ? ((Application) resources[i]).getName()
                    : resources[i] instanceof Space ? ((Space) resources[i]).getName() : ((ServicePlan) resources[i]).getName();
        }
        return Arrays.toString(names);
    }
}
