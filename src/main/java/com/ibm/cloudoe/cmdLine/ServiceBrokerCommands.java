/*
 * Creates, updates, deletes and queries service brokers from the command line through the ACE
 * client. Create and update take a JSON definition file as the first positional argument. They
 * check it first as a raw map for four required keys, then bind it into a
 * CloudOEServiceBrokerDefinition that must have visibilities. The definition is then sent, and any
 * returned warnings go to stderr. Delete and info take a broker name instead of a file. Every
 * command's execute reads fields that its processOptions sets, so processOptions must run first.
 */
package com.ibm.cloudoe.cmdLine;

import com.ibm.cloudoe.api.CloudOEException;
import com.ibm.cloudoe.api.CloudOEServiceBrokerDefinition;
import com.ibm.cloudoe.api.ace.ACEClient;
import com.ibm.cloudoe.api.ng.ServiceBroker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class ServiceBrokerCommands {

  /**
   * Sends a definition that carries only the broker name, so no JSON file is read for a delete.
   */
  public static class DeleteServiceBrokerCommand extends AbstractServiceBrokerCommand {

    String brokerName;

    @Override
    public void execute(CommandRunner commandRunner) throws Exception {
      CloudOEServiceBrokerDefinition serviceBrokerDefinition = null;

      ACEClient aceClient = commandRunner.getACEClient();
      serviceBrokerDefinition = new CloudOEServiceBrokerDefinition();
      serviceBrokerDefinition.setName(brokerName);

      aceClient.deleteServiceBroker(serviceBrokerDefinition);

      System.out.println("Service Broker deleted");

    }

    /**
     * Overrides the base processOptions so the first argument is taken as a broker name rather
     * than a file path, and no file-existence check is made.
     */
    @Override
    public void processOptions(CommandLine cl) {
      String[] args = cl.getArgs();
      if (args.length < 1) {
        CommandRunner.printError(" service broker name must be specified");
      }
      brokerName = args[0];
    }
  }

  /**
   * Looks up a broker by name and prints its name, creator and owning org, substituting
   * placeholders when the creator or org is absent.
   */
  public static class GetServiceBrokerInfoCommand extends AbstractServiceBrokerCommand {

    String brokerName;

    @Override
    public void execute(CommandRunner commandRunner) throws Exception {
      ACEClient aceClient = commandRunner.getACEClient();
      // The client receives the name already percent-encoded, so names containing spaces or
      // reserved characters reach it in URL-safe form.
      Map<String, Object> brokerInfo = aceClient
          .getServiceBrokerInfo(encodeBrokerName(brokerName));

      // A null result from the client prints nothing at all.
      if (brokerInfo != null) {
        // The map must hold a Boolean under broker_exists, because the value is cast and unboxed
        // directly.
        boolean exists = (Boolean) brokerInfo.get("broker_exists");
        if (exists) {
          System.out.println("Service broker name:             " + brokerName);
          String creator = (String) brokerInfo.get("creatorId");
          if (creator == null) {
            creator = "(unknown)";
          }
          System.out.println("Service broker creator:          " + creator);
          String creatorsRetName = (String) brokerInfo.get("username");
          String owningOrg = (String) brokerInfo.get("owningOrg");
          if (owningOrg == null) {
            owningOrg = "(unspecified)";
          }
          System.out.println("Service broker owning org:       " + owningOrg);
        } else {
          System.out.println("ERROR: Could not locate service broker '" + brokerName + "'");
        }
      }
    }

    /**
     * URLEncoder does form encoding, which turns a space into '+'. The replace rewrites that as
     * %20; for example, "my broker" becomes "my+broker" and then "my%20broker". A literal '+' in
     * the name is already encoded as %2B, so the replace leaves it alone.
     */
    private static String encodeBrokerName(String brokerName) {
      try {
        brokerName = URLEncoder.encode(brokerName, "UTF-8");
        // Encode spaces as %20 rather than +
        brokerName = brokerName.replace("+", "%20");
        return brokerName;
      } catch (UnsupportedEncodingException e) {
        // Every Java platform is required to support UTF-8, so this only wraps the checked
        // exception in an unchecked CloudOEException.
        throw new CloudOEException("encoding url param", e);
      }
    }

    @Override
    public void processOptions(CommandLine cl) {
      String[] args = cl.getArgs();
      if (args.length < 1) {
        CommandRunner.printError(" service broker name must be specified");
      }
      brokerName = args[0];
    }
  }

  /**
   * Holds the path of the broker JSON file and the shared helpers that read JSON files. Every
   * helper enables comments in the JSON it parses.
   */
  static abstract class AbstractServiceBrokerCommand extends Command {

    /**
     * Path of the JSON definition, taken from the first positional argument.
     */
    protected String serviceJSON;

    @Override
    abstract public void execute(CommandRunner commandRunner) throws Exception;

    /**
     * Adds no options by default; the create and update commands override this to add their own
     * flags.
     */
    @Override
    public void addOptions(Options options) {
    }

    @Override
    public void processOptions(CommandLine cl) {
      String[] args = cl.getArgs();
      if (args.length > 0) {
        serviceJSON = args[0];
      } else {
        CommandRunner.printError("no service broker json file specified");
      }

      File file = new File(serviceJSON);
      if (!file.exists()) {
        CommandRunner.printError(serviceJSON + " file does not exist");
      }
    }

    /**
     * Parses the file as a generic map, so only the presence of each key is checked. A key that is
     * present with a null value still passes. The parse-error message names the serviceJSON field
     * rather than jsonName, which matches here because callers pass that field.
     */
    protected void checkServiceDefinition(String jsonName) throws Exception {
      try (InputStreamReader isr = new InputStreamReader(new FileInputStream(jsonName),
          Charset.forName("utf-8"))) {
        ObjectMapper mapper = new ObjectMapper();
        // Standard JSON has no comments; this flag lets definition files carry Java-style
        // comments.
        mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        Map<String, Object> serviceDefinition = mapper.readValue(isr,
            new TypeReference<Map<String, Object>>() {
            });
        String[] requiredFields = { "name", "broker_url", "auth_username", "auth_password" };
        for (String field : requiredFields) {
          if (!serviceDefinition.containsKey(field)) {
            CommandRunner.printError(
                "service broker definition is missing required field '" + field + "'");
          }
        }
      } catch (JsonParseException e) {
        String msg = "Error parsing " + serviceJSON + " : " + e.getLocalizedMessage();
        CommandRunner.printError(msg);
      }
    }

    /**
     * Binds the file to the typed definition and rejects a definition whose visibilities array is
     * null or empty.
     */
    CloudOEServiceBrokerDefinition loadBrokerDefinition(String serviceJSON) throws Exception {
      CloudOEServiceBrokerDefinition serviceDef = null;

      try (InputStreamReader isr = new InputStreamReader(new FileInputStream(serviceJSON),
          Charset.forName("utf-8"))) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);

        serviceDef = mapper.readValue(isr, CloudOEServiceBrokerDefinition.class);

        CloudOEServiceBrokerDefinition.ServiceBrokerPlanVisibilities vis[] = serviceDef.getVisibilities();
        if (vis == null || vis.length == 0) {
          CommandRunner.printError("A service broker must have visibilities");
        }

      } catch (JsonParseException e) {
        String msg = "Error parsing " + this.serviceJSON + " : " + e.getLocalizedMessage();
        CommandRunner.printError(msg);

      }

      return serviceDef;

    }

    /**
     * Returns null when the option is absent, so callers can treat the file as optional. Otherwise
     * it returns the name after checking that the file exists.
     */
    String getFileOption(CommandLine cl, String option) {
      String fileName = cl.getOptionValue(option);
      if (fileName == null) {
        return null;
      } else {
        File file = new File(fileName);
        if (!file.exists()) {
          CommandRunner.printError(option + " file does not exist");
        }
        return fileName;
      }
    }

    /**
     * Unlike the other helpers, this one rethrows parse errors as CloudOEException instead of
     * calling printError. I/O failures propagate as IOException.
     */
    Map<String, Object> readMetadata(String metadataFile) throws IOException {
      Map<String, Object> metadata = null;
      try (InputStreamReader isr = new InputStreamReader(new FileInputStream(metadataFile),
          Charset.forName("utf-8"))) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        metadata = mapper.readValue(isr, new TypeReference<Map<String, Object>>() {
        });

      } catch (JsonParseException e) {
        throw new CloudOEException("error parsing " + metadataFile + " - " + e.getMessage());
      }

      return metadata;

    }

  }

  /**
   * Use this command when creating a brand new service broker.
   */
  public static class CreateServiceBrokerCommand extends AbstractServiceBrokerCommand {

    /**
     * True when -noBilling is given; passed unchanged to createServiceBroker.
     */
    boolean noBSSProxy;

    @Override
    public void execute(CommandRunner commandRunner) throws Exception {
      CloudOEServiceBrokerDefinition serviceBrokerDefinition = null;

      ACEClient aceClient = commandRunner.getACEClient();

      // The raw-map check runs before binding, so a missing required field is reported by name
      // before the typed definition is built and its visibilities are checked.
      checkServiceDefinition(serviceJSON);
      serviceBrokerDefinition = loadBrokerDefinition(serviceJSON);
      ServiceBroker sb = aceClient.createServiceBroker(serviceBrokerDefinition, noBSSProxy);
      // A null or empty warning list prints the plain success message to stdout. Otherwise a
      // header and each warning, one per line, go to stderr.
      List<String> warnings = sb.getWarnings();
      if (warnings != null && warnings.size() > 0) {
        System.err.println("Service Broker created with warnings");
        for (int i = 0; i < warnings.size(); i++) {
          String warning = warnings.get(i);
          System.err.println(warning);
        }
      } else {
        System.out.println("Service Broker created");
      }

    }

    @Override
    public void addOptions(Options options) {
      options.addOption("noBilling", false, "No billing for this service broker");
    }

    @Override
    public void processOptions(CommandLine cl) {
      // The base class reads and checks the JSON file argument; only the billing flag is handled
      // here.
      super.processOptions(cl);
      noBSSProxy = cl.hasOption("noBilling");
    }
  }

  /**
   * Follows the same check, load and send sequence as create, but also records the broker's
   * previous name so an update can rename it.
   */
  public static class UpdateServiceBrokerCommand extends AbstractServiceBrokerCommand {
    String originalName;

    @Override
    public void execute(CommandRunner commandRunner) throws Exception {

      ACEClient aceClient = commandRunner.getACEClient();

      checkServiceDefinition(serviceJSON);
      CloudOEServiceBrokerDefinition brokerDefinition = loadBrokerDefinition(serviceJSON);
      // Null when -originalName was not given.
      brokerDefinition.setOriginalName(originalName);
      ServiceBroker sb = aceClient.updateServiceBroker(brokerDefinition);
      List<String> warnings = sb.getWarnings();
      if (warnings != null && warnings.size() > 0) {
        System.err.println("Service Broker updated with warnings");
        for (int i = 0; i < warnings.size(); i++) {
          String warning = warnings.get(i);
          System.err.println(warning);
        }
      } else {
        System.out.println("Service Broker updated");
      }

    }

    @Override
    public void addOptions(Options options) {
      options.addOption("originalName", true, "Orginal name of service broker (if renaming)");
    }

    @Override
    public void processOptions(CommandLine cl) {
      // Repeats the base argument and file checks instead of calling super, adding the read of
      // -originalName.
      originalName = cl.getOptionValue("originalName");
      String[] args = cl.getArgs();
      if (args.length < 1) {
        CommandRunner.printError("specifiy broker json");
      }
      this.serviceJSON = args[0];

      File file = new File(serviceJSON);
      if (!file.exists()) {
        CommandRunner.printError(serviceJSON + " file does not exist");
      }
    }
  }

}
