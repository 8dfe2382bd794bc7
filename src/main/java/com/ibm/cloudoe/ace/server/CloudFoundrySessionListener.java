package com.ibm.cloudoe.ace.server;

import java.io.Serializable;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log out of cloud foundry (i.e. clear auth tokens and keys) when the http
 * session ends
 */
public class CloudFoundrySessionListener implements HttpSessionBindingListener,
        Serializable {

    /**
     * logging initialization
     */
    private final static Logger logger = LoggerFactory.getLogger(CloudFoundrySessionListener.class);

    /**
     * Cloud Foundry Session binding event.
     * 
     * @param event
     *            - The HttpSessionBindingEvent is passed to the implementing
     *            object.
     */
    @Override
    public void valueBound(HttpSessionBindingEvent event) {
    }

    /**
     * Cloud Foundry Session unbinding event.
     * 
     * @param event
     *            - The HttpSessionBindingEvent is passed to the implementing
     *            object.
     */
    @Override
    public void valueUnbound(HttpSessionBindingEvent event) {
        logger.trace("HTTP session unbound; attempting to logout and lose auth tokens.");

        // Request and response are null because unbinding is not tied to a request; the session
        // may simply have timed out. With a null request, getTokenForSession skips the data cache
        // and uses only the locally cached token.
        String sessionId = event.getSession().getId();
        // Clears the local client and token maps for this session even when the cloud logout
        // fails.
        CloudOEManager.getInstance().sessionLogout(sessionId, null, null);
    }

}
