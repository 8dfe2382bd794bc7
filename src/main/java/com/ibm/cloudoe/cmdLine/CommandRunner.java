/*
 * Runs the cloud-cli tool. main looks up the first argument in a fixed table of commands, builds
 * that command by reflection, lets it declare and read its options, then hands it to a
 * CommandRunner that has loaded the saved state file. run checks for a target and a valid login
 * when the command needs one, renewing an expired access token first, and turns ACE client errors
 * into messages on stderr. Commands read and change the shared Properties state and call save to
 * write it back; printError ends the process, so code after it runs only when it was not called.
 */
package com.ibm.cloudoe.cmdLine;

import com.ibm.cloudoe.ace.configuration.ACEConfiguration;
import com.ibm.cloudoe.api.ace.ACEClient;
import com.ibm.cloudoe.api.ace.ACEClientException;
import com.ibm.cloudoe.api.ng.AuthToken;
import com.ibm.cloudoe.api.ng.LoginClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * The start of cloud-cli: the first word names the command, the rest are its options and
 * arguments. The target ACE server and the tokens of the last login are kept in a properties file,
 * by default .cloud-cli.properties in the user's home; the configuration key cliPropertiesFile
 * (ACE_cliPropertiesFile) moves it.
 */
public class CommandRunner {

    /**
     * The key in the state file under which the target server's base URL is stored.
     */
    static final String TARGET = "Target";
    /**
     * Appended to a base URL both to probe a candidate target and to strip back off the URI that
     * answered.
     */
    private static final String PUBLIC_INFO = "/rest/public/info";

    /**
     * LinkedHashMap keeps registration order, so the usage listing prints commands in the order of
     * the add calls below.
     */
    private static final Map<String, Class<? extends Command>> COMMANDS = new LinkedHashMap<String, Class<? extends Command>>();
    private static final Map<String, String> USAGES = new LinkedHashMap<String, String>();

    static {
        add("target", TargetCommand.class, "[URL]");
        add("login", LoginCommand.class, "[-u user] [-p password]");
        add("logout", LogoutCommand.class, "");
        add("create-service-offering", ServicesCommands.CreateServiceOfferingCommand.class, "FILE [-smallIcon F] [-mediumIcon F] [-largeIcon F] [-featuredIcon F] [-instructions F] [-serviceMetadata F]");
        add("update-service-offering", ServicesCommands.UpdateServiceOfferingCommand.class, "FILE [-smallIcon F] [-mediumIcon F] [-largeIcon F] [-featuredIcon F] [-instructions F] [-serviceMetadata F]");
        add("update-service-metadata", ServicesCommands.UpdateServiceMetadata.class, "NAME [-smallIcon F] [-mediumIcon F] [-largeIcon F] [-featuredIcon F] [-instructions F] [-serviceMetadata F]");
        add("delete-service-offering", ServicesCommands.DeleteServiceOfferingCommand.class, "NAME [-provider P]");
        add("create-service-broker", ServiceBrokerCommands.CreateServiceBrokerCommand.class, "FILE [-noBilling]");
        add("update-service-broker", ServiceBrokerCommands.UpdateServiceBrokerCommand.class, "FILE [-originalName N]");
        add("delete-service-broker", ServiceBrokerCommands.DeleteServiceBrokerCommand.class, "NAME");
        add("service-broker-info", ServiceBrokerCommands.GetServiceBrokerInfoCommand.class, "NAME");
        add("register-template", TemplateCommands.RegisterCommand.class, "ID -url URL");
        add("deregister-template", TemplateCommands.DeregisterCommand.class, "ID");
        add("list-templates", TemplateCommands.ListCommand.class, "");
        add("add-ssl-cert", SSLCommands.AddCertToSSLServer.class, "ORG HOST -key F -cert F [-icert F]");
        add("remove-ssl-cert", SSLCommands.RemoveCertFromSSLServer.class, "ORG HOST");
        add("list-ssl-servers", SSLCommands.GetSSLServerProfileNames.class, "[ORG]");
        add("sslinfo", SSLCommands.GetSSLInfo.class, "HOST");
        add("certtext", SSLCommands.GetCertFileInfo.class, "FILE");
    }

    /**
     * Keeps both tables in step: every command name has a class and a usage line.
     */
    private static void add(String name, Class<? extends Command> command, String usage) {
        COMMANDS.put(name, command);
        USAGES.put(name, usage);
    }

    private final File stateFile;
    private final Properties state = new Properties();

    /**
     * A missing state file is not an error; the state then starts empty, with no target and no
     * tokens.
     */
    CommandRunner() throws IOException {
        stateFile = new File(ACEConfiguration.getInstance().getStringValue("cliPropertiesFile",
                System.getProperty("user.home") + File.separator + ".cloud-cli.properties"));
        if (stateFile.exists()) {
            try (InputStream in = new FileInputStream(stateFile)) {
                state.load(in);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // A missing or unknown command word both print the usage; the exit code is 0 only when no
        // arguments were given at all.
        Class<? extends Command> commandClass = args.length > 0 ? COMMANDS.get(args[0]) : null;
        if (commandClass == null) {
            System.out.println("Usage: cloud-cli COMMAND [options]");
            for (Map.Entry<String, String> usage : USAGES.entrySet()) {
                System.out.println("  " + usage.getKey() + " " + usage.getValue());
            }
            System.exit(args.length > 0 ? 1 : 0);
        }
        // Reflection needs a no-argument constructor on every registered command class.
        Command command = commandClass.getDeclaredConstructor().newInstance();
        Options options = new Options();
        command.addOptions(options);
        // Drops the command word, so "login -u bob" parses as "-u bob"; with only the command word
        // the copy is empty.
        String[] commandArgs = new String[args.length - 1];
        System.arraycopy(args, 1, commandArgs, 0, commandArgs.length);
        CommandLine commandLine = null;
        try {
            commandLine = new DefaultParser().parse(options, commandArgs);
        } catch (ParseException e) {
            // printError exits, so processOptions below never receives a null CommandLine.
            printError(e.getMessage() + "\nUsage: cloud-cli " + args[0] + " " + USAGES.get(args[0]));
        }
        command.processOptions(commandLine);
        new CommandRunner().run(command);
    }

    /**
     * The login check comes before execute, so a command that needs a login never runs with a
     * missing or expired token.
     */
    void run(Command command) throws Exception {
        if (command.isLoginNeeded()) {
            checkLogin();
        }
        try {
            command.execute(this);
        } catch (ACEClientException e) {
            // On 401 the message names the target and, when the public info can be read, its Cloud
            // Foundry API; printError exits here, so the plain message below is printed only for
            // other statuses.
            if (e.getStatus() == 401) {
                // Stays null when the public info call fails, and String.format then prints it as
                // "null".
                String cfApi = null;
                try {
                    cfApi = (String) new ACEClient(getTarget(), null).getPublicInfo().get("cloudFoundryURL");
                } catch (RuntimeException ignored) {
                    // the message names what is known
                }
                printError(String.format(Command.UNAUTHORIZED, getTarget(), cfApi));
            }
            printError(e.getMessage());
        }
    }

    /**
     * Stops unless a target and a login are known; an access token that has expired is renewed
     * through the refresh token at the UAA that the server's public info names.
     */
    private void checkLogin() throws IOException {
        if (getTarget() == null) {
            printError(Command.NO_TARGET_SET);
        }
        // Each failure branch exits at printError, so accessToken is non-null past this check.
        String accessToken = state.getProperty(Command.ACCESS_TOKEN);
        if (accessToken == null) {
            printError(Command.NOT_LOGGED_IN_ERR_MSG);
        }
        try {
            // Only an expired token is renewed; the new tokens are written to the state file
            // before the command runs.
            if (new AuthToken(accessToken).isExpired()) {
                Map<String, Object> info = new ACEClient(getTarget(), null).getPublicInfo();
                AuthToken token = LoginClient.create((String) info.get("authorization_endpoint"),
                        (String) info.get("token_endpoint")).refreshAuthToken(state.getProperty(Command.REFRESH_TOKEN));
                saveTokens(token);
            }
        } catch (RuntimeException e) {
            printError(Command.LOGIN_STATE_EXPIRED_ERR_MSG);
        }
    }

    /**
     * Prints the message to stderr and ends the program; it never returns.
     */
    public static void printError(String message) {
        System.err.println(message);
        System.exit(1);
    }

    String getTarget() {
        return state.getProperty(TARGET);
    }

    /**
     * A client for the target server, with the stored token.
     */
    public ACEClient getACEClient() {
        return new ACEClient(getTarget(), state.getProperty(Command.ACCESS_TOKEN));
    }

    /**
     * Stops when the server reports no version, or one older than this tool's.
     */
    public void checkServerVersion(ACEClient client) {
        client.getPublicInfo();
        String serverVersion = client.getServerVersion();
        String myVersion = ACEConfiguration.getInstance().getStringValue("buildVersion");
        if (serverVersion == null) {
            printError("The server at " + getTarget() + " reports no version");
        }
        // Without a build version for this tool, only the missing-version check applies. For
        // example, server "1.9" and tool "1.10" compare as 9 against 10, giving a negative result
        // and an error.
        if (myVersion != null && compareVersions(serverVersion, myVersion) < 0) {
            printError("The server at " + getTarget() + " has version " + serverVersion + ", older than this tool's " + myVersion);
        }
    }

    /**
     * Compares dotted versions part by part, numerically where both parts are numbers: "1.10" is
     * newer than "1.9".
     */
    static int compareVersions(String a, String b) {
        // The split is on a literal dot; "1.2.3" gives the parts 1, 2 and 3.
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            // A missing part counts as "0", so "1.2" and "1.2.0" compare equal.
            String x = i < as.length ? as[i] : "0";
            String y = i < bs.length ? bs[i] : "0";
            // Two numeric parts compare as numbers; otherwise the comparison is plain string
            // order, so "2a" and "2b" give "2a" first.
            int c = x.matches("\\d+") && y.matches("\\d+") ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareTo(y);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * A renewed token that has no refresh token keeps the stored one, so later renewals can still
     * use it.
     */
    void saveTokens(AuthToken token) throws IOException {
        state.setProperty(Command.ACCESS_TOKEN, token.getAuthToken());
        if (token.getRefreshToken() != null) {
            state.setProperty(Command.REFRESH_TOKEN, token.getRefreshToken());
        }
        save();
    }

    void save() throws IOException {
        // getAbsoluteFile gives a relative path a parent, so its directory is created too; then
        // the whole state is rewritten, not appended.
        File dir = stateFile.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(stateFile)) {
            state.store(out, "cloud-cli");
        }
    }

    /**
     * target URL remembers the ACE server where URL's public info finally answers; without URL it
     * prints the current target.
     */
    public static class TargetCommand extends Command {
        /**
         * Null when no URL argument was given, which makes execute print the current target.
         */
        String url;

        @Override
        public boolean isLoginNeeded() {
            return false;
        }

        @Override
        public void processOptions(CommandLine cl) {
            String[] args = cl.getArgs();
            if (args.length > 0) {
                url = args[0].endsWith("/") ? args[0].substring(0, args[0].length() - 1) : args[0];
            }
        }

        @Override
        public void execute(CommandRunner runner) throws Exception {
            if (url == null) {
                String target = runner.getTarget();
                System.out.println(target == null ? NO_TARGET_SET : "Target: " + target);
                return;
            }
            URI probe = URI.create(url + PUBLIC_INFO);
            CaptureRedirectStrategy redirects = new CaptureRedirectStrategy(probe);
            int status;
            // useSystemProperties makes the probe honour the JVM's proxy and TLS system
            // properties; both client and response are closed when the block ends.
            try (CloseableHttpClient client = HttpClients.custom().setRedirectStrategy(redirects).useSystemProperties().build();
                 CloseableHttpResponse response = client.execute(new HttpGet(probe))) {
                status = response.getStatusLine().getStatusCode();
            } catch (IOException e) {
                CommandRunner.printError("Unable to reach " + url + ": " + e.getMessage());
                // printError never returns, but the compiler can't know that; this return keeps
                // status definitely assigned below.
                return;
            }
            // The target is taken from the URI that redirects recorded, not from url, so it can
            // differ from what was typed.
            String aceURI = redirects.getAceURI().toString();
            if (status != 200 || !aceURI.endsWith(PUBLIC_INFO)) {
                CommandRunner.printError(url + " is not an ACE server (status " + status + ")");
            }
            String target = aceURI.substring(0, aceURI.length() - PUBLIC_INFO.length());
            runner.state.setProperty(TARGET, target);
            // The old tokens belong to the previous target, so they are dropped whenever the
            // target changes.
            runner.state.remove(ACCESS_TOKEN);
            runner.state.remove(REFRESH_TOKEN);
            runner.save();
            System.out.println("Target: " + target);
        }
    }

    /**
     * login [-u user] [-p password]; what is not given is asked for.
     */
    public static class LoginCommand extends Command {
        String user;
        String password;

        @Override
        public boolean isLoginNeeded() {
            return false;
        }

        @Override
        public void addOptions(Options opts) {
            opts.addOption("u", true, "user");
            opts.addOption("p", true, "password");
        }

        @Override
        public void processOptions(CommandLine cl) {
            user = cl.getOptionValue("u");
            password = cl.getOptionValue("p");
        }

        @Override
        public void execute(CommandRunner runner) throws Exception {
            // Login works against the stored target only, so a target must be set first.
            if (runner.getTarget() == null) {
                CommandRunner.printError(NO_TARGET_SET);
            }
            ConsoleInput input = new ConsoleInput();
            if (user == null) {
                user = input.prompt("user");
            }
            if (password == null) {
                password = input.prompt("password");
            }
            // The typed credentials are used only for this sign-in; what is stored are the tokens,
            // through saveTokens.
            ACEClient client = new ACEClient(runner.getTarget(), user, password, Locale.getDefault());
            try {
                client.login();
            } catch (RuntimeException e) {
                // printError exits, so the tokens are saved only after a successful login.
                CommandRunner.printError("Login failed: " + e.getMessage());
            }
            runner.saveTokens(client.getToken());
            System.out.println("Logged in as " + user);
        }
    }

    /**
     * Signs out at the server and forgets the tokens.
     */
    public static class LogoutCommand extends Command {
        /**
         * Any arguments given to logout are ignored.
         */
        @Override
        public void processOptions(CommandLine cl) {
        }

        @Override
        public void execute(CommandRunner runner) throws Exception {
            // The tokens are forgotten and saved even when the server call throws; the exception
            // still propagates afterwards, so "Logged out" is printed only when the server call
            // succeeded.
            try {
                runner.getACEClient().logout();
            } finally {
                runner.state.remove(ACCESS_TOKEN);
                runner.state.remove(REFRESH_TOKEN);
                runner.save();
            }
            System.out.println("Logged out");
        }
    }
}
