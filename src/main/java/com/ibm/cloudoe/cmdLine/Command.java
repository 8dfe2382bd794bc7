/*
 * Base for command-line commands: addOptions registers extra options, processOptions copies the
 * parsed arguments into the command's fields, and execute then does the work with those fields and
 * the given CommandRunner.
 */
package com.ibm.cloudoe.cmdLine;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Command {
    protected static final String ACCESS_TOKEN = "AccessToken";
    protected static final String REFRESH_TOKEN = "RefreshToken";
    protected static final String NO_TARGET_SET = "No target specified. Use 'cloud-cli target' to set a target.";
    protected static final String NOT_LOGGED_IN_ERR_MSG = "You have not logged in. Use 'cloud-cli login' to login.";
    protected static final String LOGIN_STATE_EXPIRED_ERR_MSG = "Your login state may have expired. Use 'cloud-cli login' to login again.";
    /**
     * Formatted with two values, the tool's target and the cf API endpoint, in that order.
     */
    protected static final String UNAUTHORIZED = "cloud-cli target: %s\ncf api endpoint: %s\nNot authorized, please check the endpoints and login again.";
    protected Logger logger = LoggerFactory.getLogger(Command.class);
    
    /**
     * Defaults to requiring a login; subclasses override this to opt out.
     */
    public boolean isLoginNeeded() {
        return true;
    };

    public void addOptions(Options opts) {
    }

    public abstract void processOptions(CommandLine cl);

    public abstract void execute(CommandRunner runner) throws Exception;
}
