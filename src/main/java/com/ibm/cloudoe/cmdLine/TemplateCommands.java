/*
 * Provides three commands for the template registry held by the ACEClient. Register binds a
 * template id to a metadata URL, deregister removes an id, and list prints every id and URL as a
 * two-column console table. Each command captures its arguments in processOptions before execute
 * sends the request.
 */
package com.ibm.cloudoe.cmdLine;

import com.ibm.cloudoe.api.ace.ACEClient;

import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class TemplateCommands {

	/**
	 * Needs the template id as the first positional argument and the metadata URL from the
	 * required -url option.
	 */
	public static class RegisterCommand extends Command {
		
		private String templateUrl;
		private String templateId;

		@Override
        public void execute(CommandRunner commandRunner) throws Exception {
			ACEClient client = commandRunner.getACEClient();
			
			client.registerTemplate(templateId, templateUrl);
			System.out.println("Template "+templateId+" successfully registered to "+templateUrl);
        }

		@Override
		public void addOptions(Options options) {
			options.addOption("url",true,"template metadata url");
		}

		@Override
		public void processOptions(CommandLine cl) {
			String[] args = cl.getArgs();
	        if (args.length < 1) {
	        	CommandRunner.printError("template id must be specified");
	    	}

	        templateId = args[0];
			
	        if (!cl.hasOption("url")) {
	        	CommandRunner.printError("metadata url must be specified");
	        }
	        templateUrl =cl.getOptionValue("url");
		}
	}
	
/**
 * Takes only the template id as the first positional argument and has no options.
 */
public static class DeregisterCommand extends Command {
		
		private String templateId;

		@Override
        public void execute(CommandRunner commandRunner) throws Exception {
			ACEClient client = commandRunner.getACEClient();
			
			client.deregisterTemplate(templateId);
			System.out.println("Template "+templateId+" is no longer registered.");
        }

		@Override
		public void addOptions(Options options) {
			
		}

		@Override
		public void processOptions(CommandLine cl) {
			String[] args = cl.getArgs();
	        if (args.length < 1) {
	        	CommandRunner.printError("template id must be specified");
	    	}

	        templateId = args[0];
			
	      
		}
	}

/**
 * Takes no arguments and lists rows in the iteration order of the map returned by
 * getTemplateRegistry.
 */
public static class ListCommand extends Command {
	
	@Override
    public void execute(CommandRunner commandRunner) throws Exception {
		ACEClient client = commandRunner.getACEClient();
		Map<String, String> registry = client.getTemplateRegistry();
		ConsoleTable consoleTable = new ConsoleTable(new String[]{"Template ID","Metadata URL"});
		for (Map.Entry<String, String> entry : registry.entrySet()) {
			String templateId = entry.getKey();
			consoleTable.addRow(new String[]{templateId,entry.getValue()});
		}
		consoleTable.print();
    }

	@Override
	public void addOptions(Options options) {
		
	}

	@Override
	public void processOptions(CommandLine cl) {
	}
}
	
	
	
	
}
