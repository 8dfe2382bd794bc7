/*
 * Follows HTTP redirects as the HttpClient default strategy does, while remembering where they
 * lead, so a caller can read the address a request finally reached.
 */
package com.ibm.cloudoe.cmdLine;

import java.net.URI;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.protocol.HttpContext;

class CaptureRedirectStrategy extends DefaultRedirectStrategy {
    private URI aceURI = null;
    
    public CaptureRedirectStrategy(URI aceURI) {
        this.aceURI = aceURI;
    }
    
    @Override
    public HttpUriRequest getRedirect(final HttpRequest request, final HttpResponse response, final HttpContext context) throws ProtocolException {
        HttpUriRequest httpUriRequest = super.getRedirect(request, response, context);
        // This is overwritten on each redirect, so after a chain it holds the last target; with no
        // redirect the URI given to the constructor stays.
        aceURI = httpUriRequest.getURI();
        return httpUriRequest;
    }
    
    public URI getAceURI() {
        return aceURI;
    }
}
