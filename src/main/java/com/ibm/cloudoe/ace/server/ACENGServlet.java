/*
 * Proxies requests that arrive under the /rest prefix to a configured upstream API or, when the
 * host passes a domain check, to a host named in a request header, optionally rewriting JSON
 * bodies on the way in and out. proxyRequest builds the outgoing request from the method, path and
 * query, and looks up a ResourceDef for the path. When one applies, the body goes through
 * getInputAsByteArray, which moves "ace_" fields into a side map, stores them with saveACEMetadata
 * and runs incoming listeners. After the upstream call, handleOutgoing merges stored metadata back
 * in as "ace_" fields or runs outgoing listeners; otherwise the body is streamed unchanged.
 * Settings read once in init are shared by all requests, while ProxyContext carries per-request
 * state between these steps.
 */
package com.ibm.cloudoe.ace.server;

import com.ibm.cloudoe.ace.configuration.ACEConfiguration;
import com.ibm.cloudoe.ace.configuration.IConfiguration;
import com.ibm.cloudoe.ace.resources.IGuidResourceRoot;
import com.ibm.cloudoe.ace.resources.IMetadataUpdater;
import com.ibm.cloudoe.ace.resources.ResourceManager;
import com.ibm.cloudoe.ace.rest.CloudExceptionMapper;
import com.ibm.cloudoe.ace.server.proxy.CFResourceUtils;
import com.ibm.cloudoe.ace.server.proxy.ResourceDef;
import com.ibm.cloudoe.ace.util.DebugUtils;
import com.ibm.cloudoe.ace.util.LocalizedMessage;
import com.ibm.cloudoe.ace.util.json.ObjectMapperFactory;
import com.ibm.cloudoe.api.CloudOEClient;
import com.ibm.cloudoe.api.CloudOEException;
import com.ibm.cloudoe.api.LocalizableException;
import com.ibm.cloudoe.api.ng.HttpClientFactory;
import com.ibm.cloudoe.api.ng.NGClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.HeaderGroup;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ACENGServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;
  /**
   * An Authorization value equal to this constant is treated like a missing header: setAuthHeader
   * replaces it with the session's logged-in token.
   */
  public static final String DUMMY_TOKEN = "Bearer NO.TOKEN_FOR.UI";
  /**
   * Request header naming a host to use instead of cloudFoundryURL; honoured only when no "domain"
   * setting exists and the host passes the checks in proxyRequest.
   */
  public static final String ACE_PASSTHRU_HOST = "ACE_passthru_host";
  /**
   * Only the exact value "true" keeps a leading /v2 on a passthru path; any other value or no
   * header strips it.
   */
  public static final String ACE_ALLOW_V2 = "ACE_allow_v2";
  /**
   * Query parameter whose URL-encoded value becomes the attachment filename in a
   * Content-Disposition response header.
   */
  public static final String DOWNLOAD_FILENAME = "downloadFileName";

  private static final Logger logger = LoggerFactory.getLogger(ACENGServlet.class);

  /**
   * Prefix for every non-passthru request URL and the host the request is executed against; set
   * once in init.
   */
  private String cloudFoundryURL;

  /**
   * A passthru host inside this domain is allowed without consulting passthruDomains; init takes
   * it from the "domain" setting or derives it from cloudFoundryURL.
   */
  private String cloudFoundryDomain;

  /**
   * Entries are kept untrimmed after splitting on commas; isHostInDomain trims each. While empty,
   * only hosts in cloudFoundryDomain can be passthru targets.
   */
  private String[] passthruDomains = new String[0];

  private transient ObjectMapper mapper;

  private transient CloudExceptionMapper exceptionMapper;

  /**
   * Per-request state, created only when the path matches a ResourceDef; listeners receive it and
   * can read the request, path segments and client, or stop forwarding.
   */
  public static class ProxyContext {
    HttpServletRequest req;

    HttpServletResponse resp;

    ResourceDef resourceDef;

    private String guid;

    /**
     * Checked by getInputAsByteArray after listeners run; once true no body is built, the upstream
     * call is skipped and the client gets 200.
     */
    boolean dontForward;

    String[] segments;

    public ProxyContext(HttpServletRequest req, HttpServletResponse resp, ResourceDef resourceDef) {
      this.req = req;
      this.resp = resp;
      this.resourceDef = resourceDef;
    }

    public HttpServletRequest getServletRequest() {
      return req;
    }

    public HttpServletResponse getServletResponse() {
      return resp;
    }

    public ResourceDef getResourceDef() {
      return resourceDef;
    }

    public String getMethod() {
      return req.getMethod();
    }

   
    /**
     * Resolves a fresh client on each call through getClient; nothing is cached on the context.
     */
    public NGClient getNGClient() {
      CloudOEClient client = getClient();
      return client.getNGClient();
    }

  
    public CloudOEClient getClient() {
      // getSession() creates an HTTP session when none exists, so this lookup can start one.
      String sessionID = req.getSession().getId();

      String authToken = req.getHeader("authorization");
      CloudOEClient client = CloudOEManager.getInstance().getClient(authToken, sessionID, req, resp);
      return client;
    }

   
    public String getUser() {
      String sessionID = req.getSession().getId();
      String authToken = req.getHeader("authorization");
      CloudOEClient client = CloudOEManager.getInstance().getClient(authToken, sessionID, req, resp);
      return client.getUserID();
    }

   
    /**
     * Caches the element at index 1 of getSegments(), e.g. segments ["apps", "g1"] give "g1"; with
     * one segment it yields null, and because null also means unset it is recomputed on later
     * calls.
     */
    public String getGuid() {
      if (guid == null) {
        String[] segs = getSegments();
        guid = segs.length > 1 ? segs[1] : null;
      }
      return guid;
    }

    public String[] getSegments() {
      if (segments == null) {
        // Five characters are dropped to remove "/rest", the same prefix proxyRequest strips, so
        // the request URI is expected to start with it.
        String uri = req.getRequestURI().substring(5);
        segments = CFResourceUtils.getResourceURLSegments(uri);
      }
      return segments;
    }

    /**
     * If the update is blocked (via a restricted property for instance), call dontForward() to prevent the request from being
     * sent to CF.
     */
    public void dontForward() {
      dontForward = true;
    }
  }

  /**
   * Hop-by-hop headers plus Content-Length and Host, never copied from the upstream response to
   * the client. Only the names matter, so each header is stored with a null value.
   */
  private final static HeaderGroup skipHeaders;
  static {
    skipHeaders = new HeaderGroup();
    String[] headers =
        new String[] { "Connection", "Keep-Alive", "Proxy-Authenticate",
            "Proxy-Authorization", "TE", "Trailers", "Transfer-Encoding",
            "Upgrade", "Content-Length", "Host" };
    for (String header : headers) {
      skipHeaders.addHeader(new BasicHeader(header, null));
    }
  }

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    logger.info("Starting ACE {}", ACEConfiguration.getInstance().getStringValue("buildVersion"));
    this.cloudFoundryURL = ACEConfiguration.getInstance().getStringValue("cloudFoundryURL");
    this.cloudFoundryDomain = this.cloudFoundryURL;
    String domain = ACEConfiguration.getInstance().getStringValue("domain");
    if (domain != null) {
      this.cloudFoundryDomain = domain;
    } else if (this.cloudFoundryURL.startsWith("https://api.") && this.cloudFoundryURL.length() > 12) {
      this.cloudFoundryDomain = this.cloudFoundryURL.substring(12);
    } else if (this.cloudFoundryURL.startsWith("http://api.") && this.cloudFoundryURL.length() > 11) {
      this.cloudFoundryDomain = this.cloudFoundryURL.substring(11);
    }
    String passthrus = ACEConfiguration.getInstance().getStringValue("passthruDomains");
    if (passthrus != null && passthrus.trim().length() > 0) {
      // A blank setting leaves the empty array, so only cloudFoundryDomain admits passthru hosts.
      this.passthruDomains = passthrus.split(",");
    }
    this.mapper = ObjectMapperFactory.getMapper();
    try {
      // A load failure is only logged, so requests are still proxied, just without those
      // listeners.
      CFResourceUtils.loadListeners();
    } catch (IOException e) {
      // we can still run if we can't successfully load the listeners.
      logger.error("Unable to load CFResource listerners", e);
    }
    this.exceptionMapper = new CloudExceptionMapper();
  }

  /**
   * NotLoggedInException becomes a 401 with its localized message. Other runtime exceptions become
   * a JSON error whose status comes from exceptionMapper, unless the response is already
   * committed, in which case the exception is rethrown. Checked exceptions pass through unchanged.
   */
  protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    try {
      proxyRequest(req, resp);
      logger.debug("Exit proxy request");
    } catch (RuntimeException exception) {
      if (exception instanceof NotLoggedInException) {
        logger.debug("Expected exception: not logged in.");
        resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, exception.getLocalizedMessage());
        return;
      }

      // Unexpected exception
      String requestURL = req.getRequestURL().toString();
      String passthruHost = req.getHeader(ACE_PASSTHRU_HOST);
      if (passthruHost != null) {
        requestURL += " PASSTHRU TO " + passthruHost;
      }
      logger.warn("Error handling {}", requestURL);
      // Once headers are committed, status and content type can no longer be changed, so the error
      // cannot be turned into a JSON reply.
      if (resp.isCommitted()) {
        logger.warn("Unable to respond with JSON error; response already committed.", exception);
        throw exception;
      }
      logger.warn("Responding with JSON error for NG proxy request", exception);
      int httpResponseStatus = exceptionMapper.toHttpResponseStatus(exception);
      resp.setStatus(httpResponseStatus);
      resp.setHeader("Content-Type", "application/json");
      resp.setCharacterEncoding("UTF-8");
      PrintWriter writer = resp.getWriter();
      writer.print(exceptionMapper.toJsonResponse(exception, req.getLocale(), httpResponseStatus));
      writer.close();
    }
  }

  protected void proxyRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

	// handleOutelapsedTime is later subtracted, so the final trace reports proxying time without
	// the outgoing rewrite.
	long proxyRequeststartTime = System.currentTimeMillis(); 
	long handleOutelapsedTime = 0; 
	  
    String method = req.getMethod();

    // Strip the "/rest" prefix from the request path
    String uri = req.getRequestURI().substring("/rest".length());
	
    String query = req.getQueryString();

    String url = null;

    String targetURL = cloudFoundryURL;

    String passthruHost = req.getHeader(ACE_PASSTHRU_HOST);
    // When a "domain" is configured the header is ignored and the request goes to cloudFoundryURL.
    if (passthruHost != null && ACEConfiguration.getInstance().getStringValue("domain") == null) {
      // Passthru only if the domain is not configured.
      String allowV2 = req.getHeader(ACE_ALLOW_V2);
      // Only let the request through if the host is in the NG domain or an allowed passthru domain
      String passthruHostName = getHostName(passthruHost);
      if (passthruHostName == null || !isHostInDomain(passthruHostName, cloudFoundryDomain)) {
        boolean allow = false;
        if (passthruHostName != null) {
          for (String passthruDomain : this.passthruDomains) {
            if (isHostInDomain(passthruHostName, passthruDomain)) {
              allow = true;
            }
          }
        }
        if (!allow) {
          logger.warn(DebugUtils.getCallerChain(1) + ", passthru to " + passthruHost +
              " not allowed due to passthru domains configuration setting.");
          resp.setStatus(404);
          return;
        }
      }
      // Strip the leading /v2 unless the client allows it to be passed through
      if (uri.startsWith("/v2") && !"true".equals(allowV2)) {
        // Example: "/v2/apps" becomes "/apps".
        uri = uri.substring("/v2".length());
      }

      targetURL = passthruHost;
    }
    // Build proxy request
    url = targetURL + uri;

    if (query != null) {
      url += "?" + query;
    }

    logger.debug("METHOD: {}, uri={}", method, url);

    // Find out if this resource is intercepted
    ResourceDef resourceDef = CFResourceUtils.getResourceDefForURL(uri + "?" + query);

    // Remember resource being accessed.
    ProxyContext context = null;
    if (resourceDef != null) {
      context = new ProxyContext(req, resp, resourceDef);
    }
    /*
     * Metadata that was passed in along with the update request. For instance, a user
     * may update the title and the meta data of a repo. The title will be passed to CF but the meta data would
     * be save in the ACE tables.
     */
    Map<String, Object> inputAceMetadata = new HashMap<String, Object>();
    /*
     * We don't send some update requests to CF.
     * For example, if the metadata field is update with a restructed property, don't send it. Do this by jumping
     * over the request and setting the response status.
     */
    boolean skipRequest = false;
    /*
     * The streamEntity will be used for proxy request. The payload comes from 1) original json if it is interested field
     * or 2) original json after updating fields by intercepting or 3) original json itself.
     */
    InputStreamEntity inputStreamEntity = null;
    /*
     * Used for error logging
     */
    String payload = null;

    // Build Proxy request based on request method
    HttpRequest proxyRequest;
    // Whether a body exists is decided from these two headers alone, whatever the method.
    if ((req.getHeader("Content-Length") != null) || (req.getHeader("Transfer-Encoding") != null)) {
      proxyRequest = new BasicHttpEntityEnclosingRequest(method, url);

      byte[] bytes = null;
      boolean hasInput = true;

      // Without an intercepting ResourceDef, both branches read the whole body into memory and
      // forward it byte for byte.
      if (resourceDef == null || (!resourceDef.handlesIncomingMetadata(method) && !resourceDef.hasListener(method))) {
        // Get the byte array for anything but the incoming v3 restricted metadata
        if ("POST".equalsIgnoreCase(method) && passthruHost != null) {
          // Copy the raw request body.
          ByteArrayOutputStream array = new ByteArrayOutputStream();
          IOUtils.copy(req.getInputStream(), array);
          bytes = array.toByteArray();
        } else {
          bytes = IOUtils.toByteArray(req.getInputStream());
        }
      } else {
        // This section is used by the metadata update logic
        bytes = getInputAsByteArray(context, inputAceMetadata, hasInput);
        if (bytes == null) {
          skipRequest = true;
        }
      }

      if (bytes != null) {
        // The decoded copy is used only in log lines for non-2xx statuses and failures.
        payload = new String(bytes, "UTF-8");
        inputStreamEntity = getInputStreamFromBytes(bytes);
      }

      if (inputStreamEntity != null) {
        ((BasicHttpEntityEnclosingRequest) proxyRequest).setEntity(inputStreamEntity);
      }
    } else {
      /*
       * For methods without an input payload.
       */
      proxyRequest = new BasicHttpRequest(method, url);

      // Bodyless requests still run interception with an empty map, so listeners and metadata
      // rules apply and may cancel the call.
      if ((resourceDef != null)
          && (resourceDef.handlesIncomingMetadata(method)
          || (resourceDef.hasListener(method)))) {
        boolean hasInput = false;
       
        inputStreamEntity = interceptIncoming(context, inputAceMetadata, hasInput);
        // A null stream means the request is not forwarded
        if (inputStreamEntity == null) {
          skipRequest = true;
        }
      }
    }

    // Get auth header value
    if (passthruHost == null && resourceDef != null && resourceDef.isPriviledged(context)) {
      proxyRequest.addHeader("Authorization", NGClient.getPriviledgedClient().getAuthToken());
    } else {
      // For non-passthru requests this throws NotLoggedInException when no token can be found,
      // which service turns into a 401 before anything is sent upstream.
      setAuthHeader(req, resp, proxyRequest, passthruHost != null);
    }

    // Copy all the headers from browser request
    copyRequestHeaders(req, proxyRequest);

    // The proxy request is ready for sending.
    try {
      // Only proxy request if skipRequest = false;
      if (!skipRequest) {
        HttpClient httpClient = HttpClientFactory.getInstance().getNonCachingClient(url);
        int aceMetadataDepth = 1;
        String parameter = req.getParameter("inline-ACE-depth");
        if (parameter != null) {
          // A non-numeric value throws NumberFormatException, which the catch below rewraps as a
          // proxy error.
          aceMetadataDepth = Integer.parseInt(parameter);
        }
        
        Header authHeader = proxyRequest.getFirstHeader("Authorization");
        // The caching client, keyed by the Authorization value and URL, is used only when the
        // response will be streamed unchanged rather than rewritten.
        if (!isAceDataRequired(method, resourceDef, aceMetadataDepth) && authHeader != null) {
        	// Use the caching client
        	httpClient = HttpClientFactory.getInstance().getPrivateCachingClient(authHeader.getValue(), url);
        }
        
        // The request line already holds the absolute url; the host extracted from targetURL picks
        // the connection target.
        HttpResponse proxyResponse = httpClient.execute(URIUtils.extractHost(new URI(targetURL)), proxyRequest);
        try {
          // Send status code
          int statusCode = proxyResponse.getStatusLine().getStatusCode();
          // Status 0 and 200 to 209 are not logged; every status, logged or not, is passed on to
          // the client unchanged.
          if (statusCode == 0 || (statusCode >= 200 && statusCode <= 209)) {
            // These codes are fine
          } else {
            // ... all other codes result in a warning
            if (payload != null && payload.length() > 0) {
              logger.warn(DebugUtils.getCallerChain(1) + ", url: " + url + ", method: " + method
                  + ", status code: " + statusCode + ", payload:" + payload);
            } else {
              logger.warn(DebugUtils.getCallerChain(1) + ", url: " + url + ", method: " + method
                  + ", status code: " + statusCode);
            }
          }
          resp.setStatus(statusCode, proxyResponse.getStatusLine().getReasonPhrase());
          copyResponseHeaders(proxyResponse, resp);
          String downloadFileName = req.getParameter(DOWNLOAD_FILENAME);
          if (downloadFileName != null) {
            // URLEncoder uses form encoding, so "my file.txt" becomes "my+file.txt".
            resp.setHeader("Content-Disposition", "attachment; filename=" + URLEncoder.encode(downloadFileName, "utf-8"));
          }

          // Send response entity
          HttpEntity entity = proxyResponse.getEntity();
          if (entity != null) {
            // This is the Content-Type just copied from upstream; any type containing "json"
            // counts as JSON.
            String header = resp.getHeader("Content-Type");
            resp.setContentType(header);
            OutputStream servletOutputStream = resp.getOutputStream();
            boolean isJson = header != null && (header.indexOf("json") >= 0);
            if (isJson && isAceDataRequired(method, resourceDef, aceMetadataDepth)) {
              long startingHandleOutstartTime = System.currentTimeMillis(); 
              handleOutgoing(context, entity, inputAceMetadata, aceMetadataDepth);
              handleOutelapsedTime =  System.currentTimeMillis() - startingHandleOutstartTime;
            } else {
              entity.writeTo(servletOutputStream);
            }
            try {
              servletOutputStream.close();
            } catch (IOException e) {
              logger.warn("Error while trying to close the servlet stream.", e);
            }
          }
        } finally {
          if (proxyResponse != null) {
            // Consuming the entity in finally lets HttpClient release the connection even when
            // writing to the client fails.
            EntityUtils.consumeQuietly(proxyResponse.getEntity());
          }
        }

        // After metadata is successfully deleted, delete its corresponding
        // tuple resource.
        if (resourceDef != null && resourceDef.hasMetadata) {
          // The guid is the fourth "/" piece of uri: "/v2/apps/g1" splits to ["", "v2", "apps",
          // "g1"], giving "g1". This runs after the upstream call whatever status it returned.
          if ("DELETE".equals(method)) {
            String[] segments = uri.split("/");
            String guid = segments[3];
            IGuidResourceRoot guidResourceRoot = ResourceManager.getInstance().getGuidResourceRoot(guid);
            if (guidResourceRoot.exists()) {
              guidResourceRoot.delete();
            }
          }
        }
      } else {
        // A request blocked during interception still gets 200, with no body.
        resp.setStatus(HttpServletResponse.SC_OK);
      }
    } catch (Exception e) {
      // Handle error in valid method
      String what = e.toString();
      if (payload != null) {
        logger.warn(DebugUtils.getCallerChain(1) + ", url: " + url + ", method: " + method + ", payload: "
            + payload + ", " + what);
      } else {
        logger.warn(DebugUtils.getCallerChain(1) + ", url: " + url + ", method: " + method + ", " + what);
      }
      if (proxyRequest instanceof AbortableHttpRequest) {
        AbortableHttpRequest abortableHttpRequest = (AbortableHttpRequest) proxyRequest;
        abortableHttpRequest.abort();
      }  
      if ( e instanceof LocalizableException) {
    	  throw (LocalizableException) e;
      } else if (e.getMessage() != null) {
        throw new CloudOEException(e, LocalizedMessage.PROXY_ERROR, e.getMessage());
      } else {
        throw new CloudOEException(e, LocalizedMessage.PROXY_ERROR_NO_MSG);
      }
    }
      
    long proxyRequestfinish = System.currentTimeMillis();
    // Example: 120 ms in total with 30 ms in handleOutgoing traces as 90 ms.
    long elapsedTime = proxyRequestfinish - proxyRequeststartTime - handleOutelapsedTime;
   
    logger.trace("**** proxyRequest: "+elapsedTime+"ms");
  }

  private static String getHostName(String url) {
    try {
      String host = new URI(url.trim()).getHost();
      return host == null ? null : host.toLowerCase(Locale.ENGLISH);
    } catch (URISyntaxException e) {
      return null;
    }
  }

  /**
   * The domain is trimmed, reduced to its host when it contains "://", cut at the first "/" and
   * ":", then lower-cased. A leading dot allows subdomains only: ".example.com" matches
   * "a.example.com" but not "example.com". Without it, "example.com" matches itself and
   * "a.example.com" but not "otherexample.com". host must already be lower-case, as getHostName
   * returns it.
   */
  private static boolean isHostInDomain(String host, String domain) {
    if (domain == null) {
      return false;
    }
    String d = domain.trim();
    if (d.contains("://")) {
      d = getHostName(d);
      if (d == null) {
        return false;
      }
    }
    int cut = d.indexOf('/');
    if (cut >= 0) {
      d = d.substring(0, cut);
    }
    cut = d.indexOf(':');
    if (cut >= 0) {
      d = d.substring(0, cut);
    }
    d = d.toLowerCase(Locale.ENGLISH);
    if (d.length() == 0) {
      return false;
    }
    if (d.startsWith(".")) {
      return host.endsWith(d);
    }
    return host.equals(d) || host.endsWith("." + d);
  }

  /**
   * Decides both whether the response is rewritten and whether the caching client may be used;
   * without a ResourceDef it is always false.
   */
  private static boolean isAceDataRequired(String method, ResourceDef resourceDef, int aceMetadataDepth) {
    return resourceDef != null && 
          (resourceDef.hasListener(method) || resourceDef.hasMetadata || aceMetadataDepth > 1);
  }

  /*
   * Reassemble the target object, filling missing field with Ace metadata from stored
   * metadata and any provided output listing
   */
  private void handleOutgoing(ProxyContext context,
      HttpEntity entity,
      Map<String, Object> inputAceMetadata,
      int aceMetadataDepth) throws IOException {

    long handleOutgoingstartTime = System.currentTimeMillis();
    String method = context.getMethod();
    ResourceDef resourceDef = context.getResourceDef();

    Map<String, Object> map = null;
    // A depth of 0 or less skips metadata merging even for resources that have metadata.
    if (aceMetadataDepth > 0 && (resourceDef.hasMetadata || aceMetadataDepth > 1)) {
      long aceMetadataDepthstartTime = System.currentTimeMillis();
      Reader rdr = new InputStreamReader(entity.getContent(), Charset.forName("utf-8"));
      // The body must be a JSON object; it is parsed into a map that is written back out below.
      map = mapper.readValue(rdr, new TypeReference<Map<String, Object>>() {
      });
      if ("GET".equals(method)) {
        insertACEMetadata(map, resourceDef, aceMetadataDepth);
        long stopTime = System.currentTimeMillis();
        long elapsedTime = stopTime - aceMetadataDepthstartTime;
        logger.trace("**** insertACEMetadata: " + elapsedTime + "ms");
      } else if ("POST".equals(method) && !inputAceMetadata.isEmpty()) {
        @SuppressWarnings("unchecked")
        Map<String, Object> resourceMetadata = (Map<String, Object>) map.get("metadata");
        if (resourceMetadata != null) {
          String guid = (String) resourceMetadata.get("guid");
          if (guid != null) {
            saveACEMetadata(guid, inputAceMetadata);
          }
        }
      }
    }

    // Also intercept the outgoing
    if (resourceDef.hasListener(method)) {
      long hasListenerstartTime = System.currentTimeMillis();
      // The entity content may already have been read above, so it is parsed only when no map
      // exists yet.
      if (map == null) {
        map =
            mapper.readValue(new InputStreamReader(entity.getContent(), Charset.forName("utf-8")),
                new TypeReference<Map<String, Object>>() {
                });
      }
      resourceDef.handleOutgoing(map, context);
      long stopTime = System.currentTimeMillis();
      long elapsedTime = stopTime - hasListenerstartTime;
     
      logger.trace("**** "+resourceDef.getClass()+" hasListener: "+elapsedTime+"ms");
    }

    // write either raw or map
    ServletOutputStream outputStream = context.getServletResponse().getOutputStream();
    // A parsed map is re-serialized, so the client gets rewritten JSON; Content-Length was never
    // copied, so its length may differ.
    if (map != null) {
      mapper.writeValue(outputStream, map);
    } else {
      IOUtils.copy(entity.getContent(), outputStream);
    }

    long stopTime = System.currentTimeMillis();
    long elapsedTime = stopTime - handleOutgoingstartTime;
    logger.trace("**** handleOutgoingelapseTime: "+elapsedTime+"ms");

  }

  /**
   * Handles both a list response with a "resources" array and a single resource, flattened to the
   * given depth. Guids are de-duplicated, fetched in one batch when there are several or one
   * lookup when there is one, and their roots are then merged into every flattened resource.
   */
  private void insertACEMetadata(Map<String, Object> map, ResourceDef resourceDef,
      int aceMetadataDepth) {
    ResourceManager resourceManager = null;
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> resources = (List<Map<String, Object>>) map.get("resources");

    List<CFResourceUtils.DefinedMap> flatResources = null;
    if (resources != null) {
      flatResources = new ArrayList<CFResourceUtils.DefinedMap>();
      for (Map<String, Object> resource : resources) {
        flatResources.addAll(CFResourceUtils.flattenResource(resource, resourceDef,
            aceMetadataDepth));
      }
    } else {
      flatResources = CFResourceUtils.flattenResource(map, resourceDef, aceMetadataDepth);
    }

    Map<String, IGuidResourceRoot> guidRoots = new HashMap<String, IGuidResourceRoot>();
    for (CFResourceUtils.DefinedMap definedMap : flatResources) {
      // Keys collapse duplicates, so a guid shared by several nested resources is fetched once.
      guidRoots.put(definedMap.guid, null);
    }
    List<String> guids = new ArrayList<String>(guidRoots.keySet());
    IGuidResourceRoot[] guidResourceRoots = new IGuidResourceRoot[0];
    if (guids.size() > 1) {
      if (resourceManager == null) {
        resourceManager = ResourceManager.getInstance();
      }
      guidResourceRoots = resourceManager.getGuidResourceRoots(guids);
    } else if (!guids.isEmpty()) {
      if (resourceManager == null) {
        resourceManager = ResourceManager.getInstance();
      }
      guidResourceRoots =
          new IGuidResourceRoot[] { resourceManager.getGuidResourceRoot(guids.get(0)) };
    }

    for (int i = 0; i < guidResourceRoots.length; i++) {
      // Roots are paired with guids by position, so the batch result must follow the order of the
      // guids list.
      guidRoots.put(guids.get(i), guidResourceRoots[i]);
    }

    for (CFResourceUtils.DefinedMap definedMap : flatResources) {
      copyAceMetadata(definedMap.resource, guidRoots.get(definedMap.guid));
    }
  }

  /**
   * Stored keys are added with an "ace_" prefix to the resource's "entity" map or, without one, to
   * the resource itself when it carries a "guid"; keys starting with "_" are left out. Example:
   * stored {"color": "red", "_rev": 3} adds "ace_color": "red". A root that does not exist adds
   * nothing.
   */
  public static void copyAceMetadata(Map<String, Object> resource, IGuidResourceRoot guidResourceRoot) {
    if (guidResourceRoot.exists()) {
      IConfiguration metadata = guidResourceRoot.getMetadata();
      Map<String, Object> resourceEntity;
      if ((resourceEntity = (Map<String, Object>) resource.get("entity")) == null && resource.containsKey("guid")) {
        resourceEntity = resource;
      }
      
      Map<String, Object> metadataMap = metadata.asMap();
      for (Iterator<Map.Entry<String, Object>> it = metadataMap.entrySet().iterator(); it.hasNext();) {
        Map.Entry<String, Object> entry = it.next();
        
        String key = entry.getKey();
        if (key.charAt(0) != '_') {
          resourceEntity.put("ace_" + key, entry.getValue());
        }
      }
    }
  }

  /**
   * Pairs by index, so resources needs at least as many entries as guidResourceRoots.
   */
  public static void copyMultipleAceMetadata(List<Map<String, Object>> resources, IGuidResourceRoot[] guidResourceRoots) {
    for (int i = 0; i < guidResourceRoots.length; i++) {
      copyAceMetadata(resources.get(i), guidResourceRoots[i]);
    }
  }

  /**
   * With hasInput false the map starts empty; with a body it is parsed as a JSON object. "ace_"
   * fields are pulled out only for a PUT on two segments or a POST on one. Example: PUT {"name":
   * "a", "ace_color": "red"} stores color=red under the guid and forwards {"name": "a"}. Returns
   * null when a listener called dontForward or a PUT is left empty, so a PUT with only "ace_"
   * fields saves metadata and skips the upstream call.
   */
  private byte[] getInputAsByteArray(ProxyContext context, Map<String, Object> aceMetadata, boolean hasInput)
      throws IOException {
    String[] segments = context.getSegments();
    ResourceDef resourceDef = context.getResourceDef();
    String method = context.getMethod();

    Map<String, Object> map = null;
    // a chunked body has no length (-1), and is read all the same
    if (hasInput && context.getServletRequest().getContentLength() != 0) {

      // Read the JSON request body
      Reader rdr = context.getServletRequest().getReader();
      map = mapper.readValue(rdr, new TypeReference<Map<String, Object>>() {
      });
    } else {
      map = new HashMap<String, Object>();
    }

    String guid = segments.length > 1 ? segments[1] : null;

    if (resourceDef.handlesIncomingMetadata(method)
        && (segments.length == 2 && "PUT".equals(method) || segments.length == 1
            && "POST".equals(method))) {
      // create or update OE-ACE metadata if there is
      for (Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator(); it.hasNext();) {
        Map.Entry<String, Object> entry = it.next();
        if (entry.getKey().startsWith("ace_")) {
          aceMetadata.put(entry.getKey(), entry.getValue());
          // Remove the OE-ACE fields from V3 creation or update request
          it.remove();
        }
      }

      // POST metadata stays in the map for handleOutgoing, which needs the guid from the response;
      // PUT already has the guid from the path.
      if (!aceMetadata.isEmpty() && "PUT".equals(method)) {
        saveACEMetadata(guid, aceMetadata);
        aceMetadata.clear();
      }
    }

    if (resourceDef.hasListener(method)) {
      // Listeners run after "ace_" fields are removed, so they see only what would be forwarded
      // and may still change it or call dontForward.
      resourceDef.handleIncoming(map, context);
    }

    Map<String, Object> mapOut = map;
    if (!context.dontForward && !("PUT".equals(method) && mapOut.isEmpty())) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      mapper.writeValue(bos, mapOut);
      return bos.toByteArray();
    } else {
      return null;
    }
  }

  /**
   * Get inputstream from byte array
   * 
   * @param byteArray
   *          the byte array
   * @return InputStreamEntity the InputStreamEntity for proxy request
   * @throws IOException
   *           is an error reading input, writing output.
   */
  private InputStreamEntity getInputStreamFromBytes(byte[] byteArray) throws IOException {
    ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
    // Giving the exact length means the body is sent with a Content-Length rather than chunked.
    return new InputStreamEntity(bis, byteArray.length);
  }

  // Needs a input stream on the request. This can return null
  private InputStreamEntity interceptIncoming(ProxyContext context, Map<String, Object> aceMetadata, boolean hasInput)
      throws IOException {

    // A null byte array is passed on as a null entity, which proxyRequest treats as a skipped
    // request.
    byte[] byteArray = getInputAsByteArray(context, aceMetadata, hasInput);
    if (byteArray == null) {
      return null;
    }
    ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
    return new InputStreamEntity(bis, byteArray.length);
  }

  protected void saveACEMetadata(String guid, Map<String, Object> map) {
    final IGuidResourceRoot guidResourceRoot = ResourceManager.getInstance().getGuidResourceRoot(guid);

    final Map<String, Object> aceMetadata = new HashMap<String, Object>();
    // Save metadata starting with "ace_"
    for (Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator(); it.hasNext();) {
      Map.Entry<String, Object> entry = it.next();
      if (entry.getKey().startsWith("ace_")) {
        // Drops the four-character "ace_" prefix, so "ace_color" is stored as "color".
        String aceKey = entry.getKey().substring(4);
        aceMetadata.put(aceKey, entry.getValue());
      }
    }

    // The root is created only when something will be stored. Stored values are merged with
    // putAll: sent keys overwrite existing ones and other stored keys remain.
    if (!aceMetadata.isEmpty()) {
      // write metadata
      if (!guidResourceRoot.exists()) {
        guidResourceRoot.create();
      }

      guidResourceRoot.updateMetadata(new IMetadataUpdater() {
        @Override
        public void update(IConfiguration metadata) {
          Map<String, Object> metadataMap = metadata.asMap();
          metadataMap.putAll(aceMetadata);
        }
      });
    }
  }

  protected void setAuthHeader(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
      HttpRequest proxyRequest,
      boolean isPassthru) {
    //
    // Get auth header value
    String authHeaderValue = servletRequest.getHeader("Authorization");

    // A missing header or the dummy UI token falls back to the token held for the session.
    if (authHeaderValue == null || DUMMY_TOKEN.equals(authHeaderValue)) {
      // Retrieve auth header from HttpSession
      try {
        authHeaderValue = CloudOEManager.getInstance().getLoggedInToken(servletRequest, servletResponse);
      } catch (NotLoggedInException e) {
        // Non-passthru requests propagate the exception, which becomes a 401; passthru requests
        // continue without an Authorization header.
        if (!isPassthru)
          throw e;
        // Passthru requests go on without an auth header
        return;
      }
    }

    // Add auth header for proxy request
    proxyRequest.addHeader("Authorization", authHeaderValue);
  }

  protected void copyRequestHeaders(HttpServletRequest servletRequest, HttpRequest proxyRequest) {
    // Only these four request headers are forwarded; all others, cookies included, are dropped,
    // and setHeader keeps one value per name.
    final String[] SEND_HEADERS = new String[] {"Accept", "Content-Type", "Accept-Language", "X-Auth-Project-Id"};

    for (String header : SEND_HEADERS) {
      String headerValue = servletRequest.getHeader(header);
      if (null != headerValue) {
        proxyRequest.setHeader(header, headerValue);
      }
    }
  }

  /* Copy proxied response headers back to the servlet client. */
  protected void copyResponseHeaders(HttpResponse proxyResponse, HttpServletResponse servletResponse) {
    for (Header header : proxyResponse.getAllHeaders()) {
      if (!skipHeaders.containsHeader(header.getName())) {
        // addHeader keeps repeated upstream headers as separate response headers rather than
        // replacing earlier ones.
        servletResponse.addHeader(header.getName(), header.getValue());
      }
    }
  }
 
}
