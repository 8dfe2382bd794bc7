package com.ibm.cloudoe.api;

import com.ibm.cloudoe.ace.configuration.ACEConfiguration;
import com.ibm.cloudoe.ace.util.LocalizedMessage;

import java.util.ArrayList;
import java.util.Locale;

public abstract class LocalizableException extends RuntimeException {

    /**
     * Read once when the class loads, so later configuration changes have no effect. Loading any
     * subclass first calls ACEConfiguration.getInstance().
     */
    private final static boolean filterStackTraces = ACEConfiguration.getInstance().getBooleanValue("filterStackTraces", false);
    private static final long serialVersionUID = 3118131816450112898L;

    /**
     * Only one message source is used at a time. The string constructors leave nlsMessage null,
     * and getMessage then falls back to the plain message.
     */
    private final LocalizedMessage nlsMessage;
    private final Object[] nlsMessageArgs;

    public LocalizableException(LocalizedMessage nlsMessage, String... nlsMessageArgs) {
        this(null, nlsMessage, nlsMessageArgs);
    }

    public LocalizableException(Throwable cause, LocalizedMessage nlsMessage, String... nlsMessageArgs) {
        // When nlsMessage is null, the plain message set by super(cause) is cause.toString(), or
        // null if there is no cause.
        super(cause);
        // This runs after super has captured the trace. It also rewrites the cause's trace in
        // place, which every other holder of that cause will see.
        tryToFilterStackTrace(cause);
        this.nlsMessage = nlsMessage;
        this.nlsMessageArgs = nlsMessageArgs;
    }

    public LocalizableException(String stringMessage, Throwable cause) {
        super(stringMessage, cause);
        tryToFilterStackTrace(cause);
        this.nlsMessage = null;
        this.nlsMessageArgs = null;
    }

    public LocalizableException(String stringMessage) {
        this(stringMessage, (Throwable) null);
    }

    /**
     * The HTTP status that reports this exception; 500 unless a subclass knows better.
     */
    public int getHttpStatus() {
        return 500;
    }

    @Override
    public String getMessage() {
        if (nlsMessage != null)
            return nlsMessage.getNonlocalizedMessage(nlsMessageArgs);
        return super.getMessage();
    }

    /**
     * Gets a message that has been localized using the specified locale.
     * 
     * @param locale the locale to use.
     * @return the localized message.
     */
    public String getLocalizedMessage(Locale locale) {
        // Without an nlsMessage the locale is ignored.
        if (nlsMessage == null)
            return getMessage();
        return nlsMessage.getLocalizedMessage(locale, nlsMessageArgs);
    }

    /**
     * Checks whether this exception has a localized error message.
     * 
     * @return true if it does have a localized message.
     */
    public boolean isLocalized() {
        // The string constructors always yield false.
        if (nlsMessage == null)
            return false;
        return nlsMessage.localizedMessageExists();
    }

    private void tryToFilterStackTrace(Throwable cause) {
        try {
            if (filterStackTraces) {
                setStackTrace(getFilteredStackTrace(this));
                if (cause != null)
                    cause.setStackTrace(getFilteredStackTrace(cause));
            }
        } catch (RuntimeException re) {
            //If we get an exception trying to filter the stack trace, continue with the default
            //behavior of leaving it unchanged.
        }
    }

    private static StackTraceElement[] getFilteredStackTrace(Throwable e) {
        StackTraceElement[] fullStackTrace = e.getStackTrace();

        if (!filterStackTraces)
            return fullStackTrace;

        ArrayList<StackTraceElement> filteredStackTrace = new ArrayList<StackTraceElement>();

        for (int i = 0; i < fullStackTrace.length; i++) {
            StackTraceElement currentElement = fullStackTrace[i];

            // Only frames from classes whose names start with "com.ibm.cloudoe" are kept. For
            // example, a 40-frame trace with 12 such frames shrinks to 12. If no frame matches,
            // the trace becomes empty.
            boolean fromCloudOEClass = currentElement.getClassName().startsWith("com.ibm.cloudoe"); //$NON-NLS-1$
            if (fromCloudOEClass)
                filteredStackTrace.add(currentElement);
        }

        return filteredStackTrace.toArray(new StackTraceElement[filteredStackTrace.size()]);
    }

}
