/*
 * Implements the command-line commands that create, update, attach metadata and icons to, and
 * delete service offerings through an ACEClient. Each command gets its fields in processOptions
 * from the parsed command line, and execute then uses them, so processOptions must run first. The
 * create command reads the definition JSON twice: once as a raw map for format checks, then as a
 * typed definition. It then looks up an existing offering by label and provider, checks plan
 * visibility, creates or updates the offering, and uploads metadata and icon files to its GUID.
 * Subclasses change the existence check and the success message, or skip the definition file and
 * upload only metadata and icons.
 */
package com.ibm.cloudoe.cmdLine;

import com.ibm.cloudoe.api.CloudOEException;
import com.ibm.cloudoe.api.CloudOEServiceConfigurationDefinition;
import com.ibm.cloudoe.api.ace.ACEClient;
import com.ibm.cloudoe.api.ng.ServiceOffering;
import com.ibm.cloudoe.api.ng.ServicePlan;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 *
 * The commands for using and manage services
 */
public class ServicesCommands {
	
	/**
	 * Matches offerings by exact name; a null provider matches any provider. Of the matches it
	 * keeps the first one and every later one whose provider differs from that first match's
	 * provider. For example, providers A, A, B give the choices A, B. When more than one choice
	 * remains, the user picks on the console from a list labelled by provider.
	 */
	static ServiceOffering findExistingService(String serviceName, String provider,ACEClient client) {
		List<ServiceOffering> serviceList = new ArrayList<ServiceOffering>();
		List<ServiceOffering> serviceOfferings = client.getServiceOfferings();
	    for (ServiceOffering service: serviceOfferings) {
	    	String name = service.getName();
	        if (serviceName.equals(name) &&((provider == null)||provider.equals(service.getProvider()))) {
	        	serviceList.add(service);
	        }
	    }
	    // now see if we have multiple service offerings (identical names but different providers)
	    String serviceProvider = null;
	    List<ServiceOffering> serviceConfigurationChoices = new ArrayList<ServiceOffering>();
	    // we only want one service offering for each service provider
	    for (ServiceOffering service: serviceList) {
	    	if (serviceProvider == null) {
	    		serviceProvider = service.getProvider();
	    		serviceConfigurationChoices.add(service);
	    	} else {
	    		if (!serviceProvider.equals(service.getProvider())) {
	    			serviceConfigurationChoices.add(service);
	    		}
	    	}
	    }
	    if (serviceConfigurationChoices.size() == 0) {
	    	CommandRunner.printError("service offering "+serviceName+" does not exist");
	    }
	    // The first choice is the default and is replaced only by the console prompt when several
	    // choices remain.
	    ServiceOffering theService = serviceConfigurationChoices.get(0);
	    if (serviceConfigurationChoices.size() > 1) {
	    	ConsoleChoiceInput<ServiceOffering> input = new ConsoleChoiceInput<ServiceOffering>();
	    	theService = input.promptChoice("what provider", serviceConfigurationChoices,new ChoicePrinter<ServiceOffering>() {
	    		@Override public String getChoice(ServiceOffering member) {
	    			return member.getProvider();
	    		}
	    	});
	    }
		return theService;
	}
	
	/**
	 * Requires both label and provider to match exactly and returns the first match, or null when
	 * none matches.
	 */
	static ServiceOffering findExistingService(CloudOEServiceConfigurationDefinition definition,ACEClient client) {
	    
	    String serviceName = definition.getLabel();
	    String provider = definition.getProvider();
	    List<ServiceOffering> serviceOfferings = client.getServiceOfferings();
	    for (ServiceOffering service: serviceOfferings) {
	    	String name = service.getName();
	        if (serviceName.equals(name) && provider.equals(service.getProvider())) {
	            return service;
	        }
	    }
	    return null;
	}
	
	public static class CreateServiceOfferingCommand extends Command {

	    /**
	     * Path to the service definition JSON, taken from the first positional argument.
	     */
	    String serviceJSON;
	    
	    // metadata items
	    String smallIcon;
	    String mediumIcon;
	    String largeIcon;
	    String featuredIcon;
	    
	    String instructions;
	    
	    /**
	     * Path to a separate metadata JSON; when set, its contents are uploaded instead of the
	     * definition's metadata, not merged with it.
	     */
	    protected String serviceMetadata;
		
		@Override
		public void execute(CommandRunner commandRunner) throws Exception {
			CloudOEServiceConfigurationDefinition serviceDefinition = null;
			ACEClient aceClient = commandRunner.getACEClient();
			// Validates the raw JSON (old format, required label and provider keys) before it is
			// bound to the typed definition.
			checkServiceDefinition();
			try (InputStreamReader reader = new InputStreamReader(new FileInputStream(this.serviceJSON), Charset.forName("utf-8"))) {
				ObjectMapper mapper = new ObjectMapper();
				// Lets the definition file contain Java-style comments.
				mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
				serviceDefinition =  mapper.readValue(reader, CloudOEServiceConfigurationDefinition.class);
			} catch (JsonParseException ex) {
				String msg = "Error parsing "+serviceJSON+" : "+ ex.getLocalizedMessage();
				CommandRunner.printError(msg);
			}
			// A null result means no offering with this label and provider exists, which selects
			// the create branch below; the overrides decide whether that case is an error.
			ServiceOffering serviceOffering = checkExisting(serviceDefinition, aceClient);
			checkPublic(serviceDefinition, serviceOffering);
			if (serviceDefinition.getLabel() == null) {
				CommandRunner.printError("service definition missing 'label'");
			}
			if (serviceDefinition.getPlans() == null || serviceDefinition.getPlans().length == 0) {
				CommandRunner.printError("service definition missing 'plans'");
			}
			Map<String,Object> aceMetadata = serviceDefinition.getMetadata();
			if (aceMetadata != null) {
				smallIcon = getFileIcon(aceMetadata, "smallIconURL", smallIcon);
				mediumIcon = getFileIcon(aceMetadata, "mediumIconURL", mediumIcon);
				largeIcon = getFileIcon(aceMetadata, "largeIconURL", largeIcon);
				featuredIcon = getFileIcon(aceMetadata, "featuredIconURL", featuredIcon);
				instructions = getFileIcon(aceMetadata, "instructions", instructions);
			}
			
			// createServiceOffering returns the new offering, whose GUID is then used for the
			// metadata and icon uploads.
			if (serviceOffering == null) {
				serviceOffering = aceClient.createServiceOffering(serviceDefinition);
			} else {
				aceClient.updateServiceOffering(serviceOffering, serviceDefinition);
			}
			Map<String, Object> metadata = null;
			if (serviceMetadata != null) {
				metadata = readMetadata(serviceMetadata);
			} else {
				metadata = serviceDefinition.getMetadata();
			}
			addMetadataAndIcons(aceClient, metadata, serviceOffering.getGuid());
			reportSuccess();
			
		}

		/**
		 * Overridden by the update commands to print a different message.
		 */
		protected void reportSuccess() {
			System.out.println("Service Offering created");
		}

		protected ServiceOffering checkExisting(
				CloudOEServiceConfigurationDefinition serviceDefinition, ACEClient aceClient) {
			ServiceOffering serviceOffering;
			serviceOffering = findExistingService(serviceDefinition, aceClient);
			if (serviceOffering != null) {
				CommandRunner.printError(serviceDefinition.getLabel()+" service offering already exists, use update-service-offering");
			}
			return serviceOffering;
		}

		private static String getFileIcon(Map<String, Object> aceMetadata, String iconName,
				String cmdLineIcon) {
			Object obj = aceMetadata.get(iconName);
			if (obj instanceof String) {
				if (cmdLineIcon != null) {
					CommandRunner.printError("icon specified both on command line and in metadata: "+iconName);
				}
				String url = (String)obj;
				if (url.startsWith("file://")) {
					// so that we don't try and save this metadata later on
					aceMetadata.remove(iconName);
					return url;
				}
			}
			return cmdLineIcon;
		}

		/**
		 * Uploads the metadata map first, if any, then each non-null file under its size label.
		 * The instructions file goes through the same icon upload call with the label
		 * "instructions".
		 */
		protected void addMetadataAndIcons(ACEClient aceClient, Map<String,Object> metadata,String serviceGuid) throws IOException {
			if (metadata != null) {
				aceClient.uploadServiceMetadata(serviceGuid, metadata, true);
			}
			
			if (smallIcon != null) {
				aceClient.uploadServiceOfferingIcon(serviceGuid, smallIcon,"small");
			}
			if (mediumIcon != null) {
				aceClient.uploadServiceOfferingIcon(serviceGuid, mediumIcon,"medium");
			}
			if (largeIcon != null) {
				aceClient.uploadServiceOfferingIcon(serviceGuid, largeIcon,"large");
			}
			if (featuredIcon != null) {
				aceClient.uploadServiceOfferingIcon(serviceGuid, featuredIcon,"featured");
			}
			if (instructions != null) {
				aceClient.uploadServiceOfferingIcon(serviceGuid, instructions,"instructions");
			}
			
		}
		
		/**
		 * Every option takes a file argument; processMetadataOptions reads them back by these
		 * names.
		 */
		@Override
		public void addOptions(Options options) {
			options.addOption("smallIcon",true,"small icon for service offering");
			options.addOption("mediumIcon",true,"medium icon for service offering");
			options.addOption("largeIcon",true,"large icon for service offering");
			options.addOption("featuredIcon",true," icon for featured service offering");
			options.addOption("serviceMetadata",true,"service metadata json");
			options.addOption("instructions",true,"instructions markdown file");
		}

		@Override
		public void processOptions(CommandLine cl) {
			String[] args = cl.getArgs();
	        if (args.length > 0) {
	        	serviceJSON = args[0];
	     	} else {
	    		CommandRunner.printError("no service json file specified");
	    	}
			File file = new File(serviceJSON);
			if (!file.exists()) {
				CommandRunner.printError(serviceJSON+" file does not exist");
			}
			processMetadataOptions(cl);
		}

		/**
		 * getFileOption returns null for an absent option and reports an error when the named file
		 * does not exist.
		 */
		protected void processMetadataOptions(CommandLine cl) {
			smallIcon = getFileOption(cl,"smallIcon");
			mediumIcon = getFileOption(cl,"mediumIcon");
			largeIcon = getFileOption(cl,"largeIcon");
			featuredIcon = getFileOption(cl,"featuredIcon");
			serviceMetadata = getFileOption(cl,"serviceMetadata");
			instructions= getFileOption(cl,"instructions");
		}

		/**
		 * A public plan is accepted only if the existing offering already has a plan with the same
		 * name that is public. A new offering with a public plan therefore always triggers the
		 * message. Non-public plans must list at least one visibility.
		 */
		protected void checkPublic(
				CloudOEServiceConfigurationDefinition serviceDefinition,
				ServiceOffering existingServiceOffering) {
			CloudOEServiceConfigurationDefinition.Plan[] plans = serviceDefinition.getPlans();
			
			ServicePlan[] servicePlans = null;
			
			if (existingServiceOffering != null) {
				servicePlans = existingServiceOffering.getServicePlans();
			}
			
			if (plans != null) {
				for (int i = 0; i < plans.length; i++) {
					if (plans[i].isPublic()) {
						boolean isOK = false;
						if (servicePlans != null) {
							for (ServicePlan servicePlan : servicePlans) {
								if (servicePlan.getName().equals(plans[i].getName())) {
									// if the plan is not public and the current plan is not public then it's an illegal 
									// update
									isOK = servicePlan.isPublic();
									break;
								}
							}
						}
						if (!isOK) {
							// Only prints a warning to stderr; execution continues.
							System.err.println("You must be an administrator to create a public service");
						}
					} else {
						CloudOEServiceConfigurationDefinition.ServicePlanVisibilities[] visibilities = plans[i].getVisibilities();
						if (visibilities == null || visibilities.length == 0) {
							CommandRunner.printError("A non-public service plan MUST have visibilities");
						}
					}
				}
			}
		}

		/**
		 * Reads the definition as a generic map so that a list-valued "options" key (the old
		 * format) and missing keys can be detected. Only the presence of "label" and "provider" is
		 * checked, not their values.
		 */
		protected void checkServiceDefinition() throws Exception
	     {
		  try (InputStreamReader reader = new InputStreamReader(new FileInputStream(serviceJSON), Charset.forName("utf-8")))
	      {
	        ObjectMapper mapper = new ObjectMapper();
	        mapper.configure(JsonParser.Feature.ALLOW_COMMENTS,true);
	        Map<String,Object> map = mapper.readValue(reader,new TypeReference<Map<String,Object>>() {});
	        Object options = map.get("options");
	        if (options instanceof List) {
	        	CommandRunner.printError("this is an old style service definition file, the format has changed");
	        }
	        String[] requiredFields = {"label","provider"};
	        for (String field : requiredFields) {
	        	if (!map.containsKey(field)) {
	        		CommandRunner.printError("service definition is missing required field '"+field+"'");
	        	}
	        }
	      }
	      catch (JsonParseException ex)
	      {
	        String msg = "Error parsing " + this.serviceJSON + " : " + ex.getLocalizedMessage();
	        CommandRunner.printError(msg);
	      }
	    } 
	}

	/**
	 * Runs the same flow as create with the existence check inverted, so execute always takes the
	 * updateServiceOffering branch.
	 */
	public static class UpdateServiceOfferingCommand extends CreateServiceOfferingCommand {
		@Override
		protected void reportSuccess() {
			System.out.println("Service Offering updated");
		}

		@Override
		protected ServiceOffering checkExisting(
				CloudOEServiceConfigurationDefinition serviceDefinition, ACEClient aceClient) {
			ServiceOffering serviceOffering;
			serviceOffering = findExistingService(serviceDefinition, aceClient);
			if (serviceOffering == null) {
				CommandRunner.printError(serviceDefinition.getLabel()+" service offering does not exist, use create-service-offering");
			}
			return serviceOffering;
		}
	}

	/**
	 * Takes a service name instead of a definition file and overrides execute entirely. No
	 * definition is read, no plan check runs, and only metadata and icon files are uploaded.
	 */
	public static class UpdateServiceMetadata extends UpdateServiceOfferingCommand {
		@Override
		protected void reportSuccess() {
			System.out.println("Service Offering updated");
		}

		String serviceName;
		
		@Override
		public void execute(CommandRunner commandRunner) throws Exception {
			ACEClient client = commandRunner.getACEClient();
			// With a null provider, offerings from every provider match, and the user is prompted
			// if more than one remains.
			ServiceOffering theService = findExistingService(serviceName, null,client);
		    if (theService == null) {
		    	CommandRunner.printError(serviceName+" service offering does not exist");
		    }
		    // Only the -serviceMetadata file supplies metadata here; when it is absent the
		    // metadata upload is skipped, but any icons are still uploaded.
		    Map<String,Object> metadata =null;
		    if (this.serviceMetadata != null) {
		    	metadata = readMetadata(this.serviceMetadata); 
		    }
		    addMetadataAndIcons(client, metadata, theService.getGuid());
			System.out.println("Service Offering updated");
		}
		
		@Override
		public void processOptions(CommandLine cl) {
			String[] args = cl.getArgs();
	        if (args.length > 0) {
				serviceName = args[0];
			} else {
				CommandRunner.printError("no service name specified");
			}
	    	processMetadataOptions(cl);
		}

		/**
		 * Same reads as the parent, but requires at least one option, since there is nothing else
		 * to update.
		 */
		@Override
		protected void processMetadataOptions(CommandLine cl) {
			smallIcon = getFileOption(cl,"smallIcon");
			mediumIcon = getFileOption(cl,"mediumIcon");
			largeIcon = getFileOption(cl,"largeIcon");
			featuredIcon = getFileOption(cl,"featuredIcon");
			serviceMetadata = getFileOption(cl,"serviceMetadata");
			instructions = getFileOption(cl,"instructions");
			if (smallIcon == null && mediumIcon == null && largeIcon == null && featuredIcon == null && serviceMetadata == null && instructions == null) {
				String usage="Usage: cloud-cli update-service-metadata service [-smallIcon file] [-mediumIcon file] [-largeIcon file] [-featuredIcon file] [-instructions file] [-serviceMetadata file]\r\n";
				System.out.println(usage);
				CommandRunner.printError("No update options specified.");
			}
		}
	}

	/**
	 * Deletes the offering found by name and the optional -provider option, prompting among
	 * providers when the name matches several.
	 */
	public static class DeleteServiceOfferingCommand extends Command {
		
		String serviceName;
		private String provider;

		@Override
		public void execute(CommandRunner commandRunner) throws Exception {
			ACEClient client = commandRunner.getACEClient();
			ServiceOffering theService = findExistingService(serviceName,provider,client);
		    // Replaces the argument with the name of the offering actually selected.
		    serviceName = theService.getName();
		    client.deleteServiceConfiguration(theService.getGuid(), false);
			System.out.println("Service Offering deleted");
		}

		@Override
		public void addOptions(Options options) {
			options.addOption("provider",true,"service provider name");
		}

		@Override
		public void processOptions(CommandLine cl) {
			String[] args = cl.getArgs();
	        if (args.length > 0) {
				serviceName = args[0];
			} else {
				CommandRunner.printError("no service offering name specified");
			}
			provider = cl.getOptionValue("provider");
		}
	}

	/**
	 * Returns the path exactly as given; it only checks that the file exists.
	 */
	static String getFileOption(CommandLine cl,String optionName) {
		String fileName = cl.getOptionValue(optionName);
		if (fileName == null) {
			return null;
		}
		File file = new File(fileName);
		if (!file.exists()) {
			CommandRunner.printError(optionName+" file does not exist");
		}
		return fileName;
	}

	/**
	 * Parses the metadata file as a JSON object into a generic map, allowing comments. Parse
	 * errors are rethrown as CloudOEException naming the file, and other IO errors propagate.
	 */
	static Map<String, Object> readMetadata(String metadataFile) throws IOException {
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(metadataFile), Charset.forName("utf-8")))
	     {
	       ObjectMapper mapper = new ObjectMapper();
	       mapper.configure(JsonParser.Feature.ALLOW_COMMENTS,true);
	       Map<String, Object> metadata = mapper.readValue(reader, new TypeReference<Map<String,Object>>() {});
	       return metadata;
	     } catch (JsonParseException e) {
	    	throw new CloudOEException("error parsing "+metadataFile+" - "+e.getMessage());
	    }
	}

}
