/*
 * Runtime exception for this API that hands either a plain message or a localized message with its
 * arguments, each optionally with a cause, straight to LocalizableException, which may filter
 * stack traces.
 */
package com.ibm.cloudoe.api;

import com.ibm.cloudoe.ace.util.LocalizedMessage;

public class CloudOEException extends LocalizableException {

    private static final long serialVersionUID = -4081862462558472402L;

    public CloudOEException(String stringMessage, Throwable cause) {
        super(stringMessage, cause);
    }

    public CloudOEException(String stringMessage) {
        super(stringMessage);
    }

    public CloudOEException(LocalizedMessage nlsMessage, String... nlsMessageArgs) {
        super(nlsMessage, nlsMessageArgs);
    }

    public CloudOEException(Throwable cause, LocalizedMessage nlsMessage, String... nlsMessageArgs) {
        super(cause, nlsMessage, nlsMessageArgs);
    }

}
