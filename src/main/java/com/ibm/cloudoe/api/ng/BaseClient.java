package com.ibm.cloudoe.api.ng;

import com.ibm.cloudoe.ace.configuration.ACEConfiguration;
import com.ibm.cloudoe.ace.qradar.QRadarLogEntry;
import com.ibm.cloudoe.ace.qradar.QRadarLogger;
import com.ibm.cloudoe.ace.rest.oauth.JsonWebToken;
import com.ibm.cloudoe.ace.server.CloudServerException;
import com.ibm.cloudoe.ace.util.DebugUtils;
import com.ibm.cloudoe.ace.util.FileUtils;
import com.ibm.cloudoe.ace.util.LocalizedMessage;
import com.ibm.cloudoe.ace.util.json.ObjectMapperFactory;
import com.ibm.cloudoe.api.LocalizableException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class has methods that will allow the sending of request, and the handling of responses.
 */
public class BaseClient {

    /**
     * This is the base URL that will be used to prepend to all URI's for the requests.
     */
    protected String baseURL;

    /**
     * The OAuth bearer token that will be used with all requests. This will be used if the jsonToken is null. If the jsonToken is not null, then this
     * will not be used.
     */
    protected String authToken;

    /**
     * The session cookie if there is a JSESSIONID.
     */
    private String cookie;

    /**
     * The json token. If this is not null, then it should pull the json token up to date each time. If is is null, then authToken will be used.
     */
    private AuthToken jsonToken;

    /**
     * Error message to show when the scope of CloudFoundry error message is unknown
     */
    protected LocalizedMessage cfErrorMessage = LocalizedMessage.UNKNOWN_CF_ERROR;

    /**
     * Error message to show then the scope of the error description is known
     */
    protected LocalizedMessage cfErrorDescriptionMessage = LocalizedMessage.CF_ERROR_DESCRIPTION;

    /**
     * Boolean flag of whether or not we need to log calls to CF through QRadar API.
     */
    private static boolean isClientQRadarLogging;

    static {
        // This is read once at class load, so later configuration changes have no effect. It
        // defaults to true when the key is missing.
        isClientQRadarLogging = ACEConfiguration.getInstance().getBooleanValue("enableClientQRadarLogging", true);
    }

    /**
     * Optional headers to add, such as X-CSRF-Token
     */
    protected Map<String, String> additionalHeaders;

    /**
     * When an error occurs (not an exception thrown, but the end returned from NG), then this tries to dig out the error from the returned JSON.
     * This is the list of values to try in order.
     */
    private static String[] JSON_ERROR_PROPERTY_NAMES = { "message", "error_description", "error", "description" };

    /**
     * A life cycle mapper for all of the JSON parsing to simplify the creation and to not need to create each time.
     */
    final protected static ObjectMapper mapper = ObjectMapperFactory.getMapper();

    private static final Logger logger = LoggerFactory.getLogger(BaseClient.class);

    /**
     * Constructor for the base client. This will have the base URL and the auth token object for the client.
     *
     * @param cloudFoundryURL
     * @param authToken
     */
    public BaseClient(String cloudFoundryURL, AuthToken authToken) {
        this.baseURL = cloudFoundryURL;
        this.jsonToken = authToken;
    }

    /**
     * Constructor for the base client. This will have the base URL and the OAuth bearer token for the client.
     *
     * @param cloudFoundryURL
     * @param authToken
     */
    public BaseClient(String cloudFoundryURL, String authToken) {
        this.baseURL = cloudFoundryURL;
        this.authToken = authToken;
    }

    /**
     * Creates a new client with only the base URL. This will still need an access token set before it is used.
     * 
     * @param cloudFoundryURL the base URL for the cloud foundry instance
     */
    public BaseClient(String cloudFoundryURL) {
        this(cloudFoundryURL, (String) null);
    }

    /**
     * Set the error messages
     * 
     * @param cfErrorMsg Error message to show when the scope of CloudFoundry error message is unknown
     * @param cfErrorDescriptionMsg Error message to show when the scope of CloudFoundry error description is known
     */
    public void setErrorMessages(LocalizedMessage cfErrorMsg, LocalizedMessage cfErrorDescriptionMsg) {
        this.cfErrorDescriptionMessage = cfErrorDescriptionMsg;
        this.cfErrorMessage = cfErrorMsg;
    }

    /**
     * Method for sending a request. This is similar to the request methods in this class, though the method, accepts header, and input entity are
     * passed in directly. The authToken is the one that will be used.
     * 
     * @param url URL to be used
     * @param method HTTP method to use (e.g. "GET")
     * @param accepts Accepts header (if not set).
     * @param input the entity body to send or null
     * @return the HTTP response
     */
    public HttpResponse request(String url, String method, String accepts, HttpEntity input) {
        return request(url, method, authToken, accepts, input);
    }

    /**
     * Method for sending a request. This is similar to {@link #request(String, String, String, HttpEntity)} but takes in an auth token. This can be
     * used
     * if the method calling this will have many calls and it might be better to copy the up to date auth token into another variable for quick access.
     *
     * @param url URL to be used
     * @param method HTTP method to use (e.g. "GET")
     * @param authToken token to be used
     * @param accepts Accepts header (if not set).
     * @param input the entity body to send or null
     * @return the HTTP response
     */
    public HttpResponse request(String url, String method, String authToken, String accepts,
                                HttpEntity input) {
        // Plain concatenation: no slash is added or removed, so base + "/v2/info" becomes exactly
        // that string.
        url = baseURL + url;

        HttpRequest o;

        // Only a non-null input produces an entity-enclosing request; otherwise the request
        // carries no body.
        if (input != null) {
            HttpEntityEnclosingRequest eRequest = new BasicHttpEntityEnclosingRequest(method, url);
            eRequest.setEntity(input);
            o = eRequest;
        } else {
            o = new BasicHttpRequest(method, url);
        }

        // When an AuthToken object is set, its current token replaces the authToken argument, even
        // one the caller passed in explicitly.
        if (jsonToken != null) {
            authToken = jsonToken.getUpToDateAuthToken();
        }

        // The token is sent unchanged as the Authorization value, so it must already carry its
        // scheme prefix, such as "Bearer ".
        if (authToken != null) {
            o.addHeader("Authorization", authToken);
        }

        // The JSESSIONID captured by processResponse is replayed, so one client instance carries
        // session state across calls.
        if (cookie != null) {
            o.addHeader("Cookie", cookie);
        }

        if (accepts != null) {
            o.addHeader("Accept", accepts);
        }

        // These are added with addHeader after the standard ones, so a key such as Accept results
        // in two headers instead of replacing the first.
        if (additionalHeaders != null) {
            for (Map.Entry<String, String> entry : additionalHeaders.entrySet()) {
                o.addHeader(entry.getKey(), entry.getValue());
            }
        }

        HttpResponse response = null;

        try {
            HttpClient httpClient = getHttpClient(authToken, url);

            // log modifying requests to QRadar
            if (isClientQRadarLogging && ("POST".equals(method) || "PUT".equals(method) || "DELETE".equals(method))) {
                String className = this.getClass().getName();
                // we only want to keep track of QRadar logging from NG client and Account client
                if (className.contains("NGClient") || className.contains("AccountClient")) {
                    // This uses the same token that goes into Authorization, which is the
                    // refreshed one when jsonToken is set. Any exception here happens before
                    // execute, so the request is never sent.
                    JsonWebToken jwt = JsonWebToken.decodeToken(authToken);
                    String username = jwt.getUser_name();
                    String logMsg = method + " to URL " + url;
                    QRadarLogger.log(new QRadarLogEntry(logMsg, QRadarLogEntry.Level.INFO, QRadarLogEntry.LogType.OTHER, username));
                }
            }

            // The target host comes from baseURL alone, while the request line carries the full
            // combined url.
            response = httpClient.execute(URIUtils.extractHost(new URI(baseURL)), o);


            // Reaching the return means status 0 or 200-209. The caller then owns the response
            // entity and must consume it.
            processResponse(url, method, response);
            return response;
        }

        catch (Exception e) {
            String what = e.toString();
            logger.warn(DebugUtils.getCallerChain(1) + ", url: " + url + ", method: " + method +  ", " + what);
            if (o instanceof AbortableHttpRequest) {
                ((AbortableHttpRequest) o).abort(); // stop the request so its resources can be cleaned up
            }
            // Localizable exceptions pass through unwrapped. Everything else is wrapped with
            // cfErrorMessage and the original message.
            if (e instanceof LocalizableException) {
                throw (LocalizableException) e;
            }
            throw new CloudServerException(e, cfErrorMessage, e.getMessage());
        }
    }

    protected HttpClient getHttpClient(String authToken) {
        HttpClient httpClient = null;

        httpClient = HttpClientFactory.getInstance().getPrivateCachingClient(authToken);

        return httpClient;
    }

    /**
     * Subclasses may override this to supply a different client for a token and url.
     */
    protected HttpClient getHttpClient(String authToken, String url) {
        HttpClient httpClient = null;

        httpClient = HttpClientFactory.getInstance().getPrivateCachingClient(authToken, url);

        return httpClient;
    }

    /**
     * Process response: stores the JSESSIONID cookie if one is set, and throws when a non-zero status code is outside the 200-209 range.
     *
     * @param response
     * @throws java.io.IOException if there was a problem reading the HTTP response.
     */
    protected void processResponse(String url, String method, HttpResponse response) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();

        Header[] headers = response.getHeaders("Set-Cookie");

        if (headers != null && headers.length > 0) {
            String headerValue = headers[0].getValue();

            // Only the first Set-Cookie header is examined. For example, "a=1; JSESSIONID=abc;
            // Path=/" is cut to "JSESSIONID=abc; Path=/" and then to "JSESSIONID=abc". That
            // name=value pair goes straight into the Cookie header of later requests. If
            // JSESSIONID is absent, the previous cookie is kept.
            int inx1 = headerValue.indexOf("JSESSIONID=");

            if (inx1 >= 0) {
                headerValue = headerValue.substring(inx1);

                inx1 = headerValue.indexOf(';');

                // When no ';' follows, the rest of the header value is kept whole.
                if (inx1 > 0) {
                    headerValue = headerValue.substring(0, inx1);
                }

                this.cookie = headerValue;
            }
        }

        // Status 0 counts as success, and so does anything from 200 to 209. Statuses 210-299, 3xx,
        // 4xx and 5xx all throw. The whole error body is read here.
        if (statusCode != 0 && (statusCode < 200 || statusCode > 209)) {
            String entityString = EntityUtils.toString(response.getEntity());

            String errorReason = null;

            // At this point, for error returns, we are expecting a json input stream, so process the error reason
            Map<String, Object> entityMap = toJsonMap(entityString);
            // A body that is not a JSON object falls back to the reason phrase. A JSON object with
            // none of the known keys leaves errorReason null, so throwServerException reports the
            // raw body instead.
            if (entityMap != null) {
                errorReason = getErrorDescription(entityMap);
                if (errorReason == null) {
                    logger.debug("NG error returned with unknown error json: {}", entityString);
                }
            } else {
                // Default to just use reason phrase message
                errorReason = response.getStatusLine().getReasonPhrase();
            }

            logger.error(DebugUtils.getCallerChain(1) + ", url: " + url + ", method: " + method + ", statusCode: " + statusCode + ": " +
                         errorReason);

            // If an override returns instead of throwing, request hands the error response back as
            // if it had succeeded.
            throwServerException(statusCode, entityString, errorReason, url, method);
        }
    }

    /**
     * A null reason reports the generic message with the raw body. Otherwise the description
     * message is used with the extracted reason.
     */
    protected void throwServerException(int statusCode, String entityString, String errorReason, String url, String method) {
        if (errorReason == null) {
            throw new CloudServerException(statusCode, cfErrorMessage, entityString);
        } else {
            throw new CloudServerException(statusCode, cfErrorDescriptionMessage, errorReason);
        }
    }

    /**
     * In the returned JSON 'error' object, this tries to extract the description from the error.
     * 
     * @param error Map<String, Object>
     * @return error description
     */
    public String getErrorDescription(Map<String, Object> error) {
        // Order matters: the first non-empty String wins and non-String values such as a nested
        // object are skipped. For example, {"error":"invalid_token","error_description":"expired"}
        // yields "expired", because error_description is checked before error.
        for (String property : JSON_ERROR_PROPERTY_NAMES) {
            Object object = error.get(property);
            if (object instanceof String) {
                String errorValue = (String) error.get(property);
                if (errorValue != null && !"".equals(errorValue)) {
                    return errorValue;
                }
            }
        }

        return null;
    }

    /**
     * To get a map of json data from a url, the authorization token does not need to be passed in, and the method will be GET.
     *
     * @param url to get the json data
     * @return a map of the json data
     */

    public Map<String, Object> getJson(String url) {
        return getJson(url, authToken);
    }

    /**
     * To get a map of json data from a url using the given authorization token, and the method will be GET.
     *
     * @param url to get the json data
     * @param authToken oauth bearer token
     * @return a map of the json data
     */
    public Map<String, Object> getJson(String url, String authToken) {
        HttpResponse response = request(url, "GET", authToken, "application/json", null);

        try {
            // Returns null rather than throwing when the body is not a JSON object.
            return toJsonMap(response.getEntity().getContent());
        } catch (IOException e) {
            throw new CloudServerException(e, cfErrorMessage);
        } finally {
            if (response != null) {
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }
    }

    /**
     * Returns null for null input or for anything that is not a JSON object, arrays included, and
     * never throws.
     */
    protected static Map<String, Object> toJsonMap(String jsonString) {
        Map<String, Object> map = null;

        try {
            if (jsonString != null) {
                map = mapper.readValue(jsonString, new TypeReference<Map<String, Object>>() {
                });
            }
        } catch (IOException e) {
            logger.trace("String is not JSON: {}", jsonString);
        }

        return map;
    }

    protected static Map<String, Object> toJsonMap(InputStream jsonInputStream) {
        Map<String, Object> map = null;

        try {
            if (jsonInputStream != null) {
                // The stream is decoded as UTF-8 whatever charset the response declares.
                map = mapper.readValue(new InputStreamReader(jsonInputStream, Charset.forName("utf-8")), new TypeReference<Map<String, Object>>() {
                });
            }
        } catch (IOException e) {
            logger.trace("InputStream is not JSON");
        }

        return map;
    }

    /**
     * This method will return an array of JSON data.
     *
     * @param url to be used to get the array
     * @return the list of maps
     */
    public List<Map<String, Object>> getJsonArray(String url) {
        return getJsonArray(url, authToken);
    }

    /**
     * This method will return an array of JSON data.
     *
     * @param url to be used to get the array
     * @param authToken String
     * @return the list of maps
     */
    public List<Map<String, Object>> getJsonArray(String url, String authToken) {
        HttpResponse response = request(url, "GET", authToken, "application/json", null);

        try {
            // A fresh ObjectMapper is used, so settings from ObjectMapperFactory do not apply to
            // this parse.
            ObjectMapper mapper = new ObjectMapper();

            List<Map<String, Object>> list =
                mapper.readValue(EntityUtils.toString(response.getEntity(), Charset.forName("utf-8")),
                                 new TypeReference<List<Map<String, Object>>>() {
                                 });

            return list;
        } catch (IOException e) {
            throw new CloudServerException(e, cfErrorMessage);
        } finally {
            EntityUtils.consumeQuietly(response.getEntity());
        }
    }

    /**
     * This method will return an array of JSON data.
     *
     * @param url to be used to get the array
     * @param authToken the OAUTH authorization token (with Bearer)
     * @return the list of strings
     */
    public List<String> getJsonStringArray(String url, String authToken) {
        HttpResponse response = request(url, "GET", authToken, "application/json", null);

        try {
            ObjectMapper objectMapper = new ObjectMapper();

            List<String> list =
                objectMapper.readValue(EntityUtils.toString(response.getEntity(), Charset.forName("utf-8")),
                                       new TypeReference<List<String>>() {
                                       });

            return list;
        } catch (IOException e) {
            throw new CloudServerException(e, cfErrorMessage);
        } finally {
            EntityUtils.consumeQuietly(response.getEntity());
        }
    }

    /**
     * Method that will be used to get data from a url
     *
     * @param url to be used
     * @return the string of data around the url
     */
    public String getString(String url) {
        return getString(url, authToken);
    }

    /**
     * Method that will be used to get the data from a url
     *
     * @param url to be used
     * @param authToken of the command
     * @return the string of data around the url
     */
    public String getString(String url, String authToken) {
        HttpResponse response = request(url, "GET", authToken, "text/plain", null);

        try(ByteArrayOutputStream bos = new ByteArrayOutputStream();) {
            // A response with no entity yields null instead of an empty string.
            if (response.getEntity() == null) {
                return null;
            }
        	FileUtils.copyStream(response.getEntity().getContent(), bos);
            return new String(bos.toByteArray(), Charset.forName("utf-8"));
        } catch (IOException e) {
            throw new CloudServerException(e, cfErrorMessage);
        } finally {
            if (response != null) {
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }
    }

    /**
     * This is a method that will be used to add JSON data to the server.
     *
     * @param url to be used
     * @param json of data to be added to the server
     * @return the added JSON object as a map of data
     */
    public Map<String, Object> postJson(String url, Map<String, Object> json) {
        return postJson(url, json, authToken);
    }

    /**
     * This is a method that will be used to add JSON data to the server.
     *
     * @param url to be used
     * @param json of data to be added to the server as a map of data
     * @param authToken used for calling
     * @return the added JSON map.
     */
    public Map<String, Object> postJson(String url, Map<String, Object> json, String authToken) {
        return sendJson(url, "POST", json, authToken);
    }

    /**
     * This is a method that will be used to put JSON data to the server.
     *
     * @param url to be used
     * @param json of data to be sent to the server as a map of data
     * @return the returned JSON map.
     */
    public Map<String, Object> putJson(String url, Map<String, Object> json) {
        return putJson(url, json, authToken);
    }

    /**
     * This is a method that will be used to put JSON data to the server.
     *
     * @param url to be used
     * @param json of data to be sent to the server as a map of data
     * @param authToken used for calling
     * @return the returned JSON map.
     */
    public Map<String, Object> putJson(String url, Map<String, Object> json, String authToken) {
        return sendJson(url, "PUT", json, authToken);
    }

    /**
     * Sends JSON data to the url, and reads the data returned.
     *
     * @param url to be called
     * @param method for the calling
     * @param json for the envelope
     * @param authToken used for calling
     * @return the map of data returned
     */
    private Map<String, Object> sendJson(String url, String method, Map<String, Object> json, String authToken) {
        HttpResponse response = null;

        try {
            AbstractHttpEntity httpEntity = null;

            if (json != null) {

                try(ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                	mapper.writeValue(bos, json);

                	// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns
                	// the written bytes.
                	bos.close();
                	httpEntity = new ByteArrayEntity(bos.toByteArray(), ContentType.APPLICATION_JSON);
                }
            } else {
                // Even when json is null, send an empty entity so the content-type header is still set
                httpEntity = new ByteArrayEntity("".getBytes(), ContentType.APPLICATION_JSON);
            }
            response = request(url, method, authToken, "application/json", httpEntity);

            Map<String, Object> map = null;

            HttpEntity entity = response.getEntity();

            if (entity != null) {

                String value = EntityUtils.toString(entity);

                // Unlike getJson, a body that is not a JSON object throws, and the failure is
                // wrapped as a CloudServerException.
                if (value != null && value.length() > 0) {
                    map =
                        mapper.readValue(value, new TypeReference<Map<String, Object>>() {
                        });
                }
            }

            // A missing or empty body gives an empty mutable map, never null.
            if (map == null) {
                map = new HashMap<String, Object>(0);
            }

            return map;
        } catch (IOException e) {
            throw new CloudServerException(e, cfErrorMessage);
        } finally {
            if (response != null) {
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }
    }

    /**
     * This will delete data from the server if the url is an specific resource, or all resources if the URL is broad enough.
     *
     * @param url to be used
     */
    public void delete(String url) {
        delete(url, authToken);
    }

    /**
     * This will delete data from the server if the url is an specific resource, or all resources if the URL is broad enough.
     *
     * @param url of the deletion
     * @param authToken used for calling
     */
    private void delete(String url, String authToken) {
        HttpResponse response = null;

        try {
            // The response body is ignored; error statuses surface as exceptions from
            // processResponse.
            response = request(url, "DELETE", authToken, "application/json", null);
        } finally {
            if (response != null) {
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }
    }

    /**
     * Sets the authToken to the parameter. This should be used when the same authToken gets used more than once, so that there will not be two calls to
     * get the identical authToken. This is the OAUTH bearer token, and will be used in on all requests from this point on.
     *
     * @param authToken to be used
     */
    public void setAuthToken(String authToken) {
        // While jsonToken is set, this value is ignored by request and by getAuthToken.
        this.authToken = authToken;
    }

    /**
     * This will copy the auth tokens of another client into the current client. If they are used in different areas, this will need to be called before the client is
     * used. This will ensure that there is only one authentication for a reference.
     *
     * @param from the client whose tokens are copied
     */
    public void copyAuthToken(BaseClient from) {
        // References are copied, so both clients share one AuthToken object. The cookie and
        // additional headers are not copied.
        this.authToken = from.authToken;
        this.jsonToken = from.jsonToken;
    }

    /**
     * Returns the base URL that is to be used. This is the beginning of all URL's, and has nothing to do with auth API's base URL.
     *
     * @return the base URL that is to be used.
     */
    public String getBaseUrl() {
        return baseURL;
    }

    /**
     * This returns the auth token that is to be used for all calls. This should only be used when a token is needed with another service that does not
     * have its own client.
     *
     * @return the auth token that is to be used for calls.
     */
    public String getAuthToken() {
        // Same precedence as request: the AuthToken object wins over the plain string.
        if (jsonToken != null) {
            return jsonToken.getUpToDateAuthToken();
        } else {
            return authToken;
        }
    }

    /**
     * Returns a map of optional headers to add, such as X-CSRF-Token
     *
     * @return the map of optional headers
     */
    public Map<String, String> getAdditionalHeaders() {
        return additionalHeaders;
    }

    /**
     * Sets the map of optional headers
     *
     * @param additionalHeaders is the map of optional headers
     */
    public void setAdditionalHeaders(Map<String, String> additionalHeaders) {
        // The map is kept by reference, so later changes by the caller affect subsequent requests.
        this.additionalHeaders = additionalHeaders;
    }

    /**
     * This method will be used to send XML data to the url using the client's authorization token.
     *
     * @param url resource to be used
     * @param method of communication
     * @param inputDocument to be used for communication
     * @return the returned Document from the communication
     */
    public Document sendXML(String url, String method, Document inputDocument) {

        ByteArrayOutputStream ostream = null;

        try {
            Transformer serializer = TransformerFactory.newInstance().newTransformer();

            try {
                serializer.setOutputProperty(OutputKeys.INDENT, "yes");
                // This key is specific to one transformer implementation. Unsupported settings
                // raise IllegalArgumentException, which is ignored so serialization continues with
                // defaults.
                serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
                serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            } catch (IllegalArgumentException e) {
                // not all transformers permit all settings to be adjusted.
            }


            ostream = new ByteArrayOutputStream();
            serializer.transform(new DOMSource(inputDocument), new StreamResult(ostream));

        } catch (TransformerException ex) {
            throw new CloudServerException(ex, cfErrorMessage);
        }

        // No content type is set on this entity, and the null accepts value means no Accept header
        // is sent.
        HttpEntity inputEntity = new ByteArrayEntity(ostream.toByteArray());

        HttpResponse response = request(url, method, authToken, null, inputEntity);

        try {
            HttpEntity entity = response.getEntity();

            if (entity != null) {
                String value = EntityUtils.toString(entity);

                // setFeature throws ParserConfigurationException when the parser lacks a feature,
                // and that surfaces below as a CloudServerException.
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setValidating(false);

                factory.setNamespaceAware(true);

                // do not resolve external entities or DTDs from the response
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

                DocumentBuilder builder = factory.newDocumentBuilder();

                Document document = builder.parse(new InputSource(new StringReader(value)));

                return document;
            } else {
                return null;
            }
        } catch (IOException | SAXException | ParserConfigurationException e) {
            throw new CloudServerException(e, cfErrorMessage);
        } finally {
            if (response != null) {
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }
    }

    /**
     * Sends an XML envelope built from a template
     *
     * @param url to be called
     * @param method for sending
     * @param template for the envelope
     * @param parms for setting into the envelope
     * @return the document returned by the server
     */
    public Document sendXML(String url, String method, InputStream template, Map<String, String> parms) {

        String envelope = null;
        StringEntity inputEntity = null;

        try {
            StringBuilder builder = new StringBuilder();

            int read = -1;

            char[] chars = new char[10000];

            // Closing the reader also closes the caller's template stream. Text is read in
            // 10000-char chunks until -1.
            try (InputStreamReader reader = new InputStreamReader(template, Charset.forName("utf-8"))) {
                while ((read = reader.read(chars)) > -1) {
                    builder.append(chars, 0, read);
                }
            }

            envelope = builder.toString();

            if (parms != null) {
                for (Map.Entry<String, String> entry : parms.entrySet()) {
                    // Placeholders look like "${key}". For example, {"name":"app1"} turns
                    // "<n>${name}</n>" into "<n>app1</n>". Values are inserted as given, without
                    // escaping. Unmatched placeholders stay in the text.
                    String parm = "${" + entry.getKey() + "}";

                    // A null value makes replace throw NullPointerException, which is not caught
                    // here.
                    envelope = envelope.replace(parm, entry.getValue());
                }
            }

            inputEntity = new StringEntity(envelope, "UTF-8");

        } catch (IOException e) {
            throw new CloudServerException(e, cfErrorMessage);
        }

        HttpResponse response = request(url, method, authToken, null, inputEntity);

        try {
            HttpEntity entity = response.getEntity();

            if (entity != null) {
                String value = EntityUtils.toString(entity);

                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setValidating(false);

                factory.setNamespaceAware(true);

                // do not resolve external entities or DTDs from the response
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

                DocumentBuilder builder = factory.newDocumentBuilder();

                Document document = builder.parse(new InputSource(new StringReader(value)));

                return document;
            } else {
                return null;
            }
        } catch (IOException | SAXException | ParserConfigurationException e) {
            throw new CloudServerException(e, cfErrorMessage);
        } finally {
            if (response != null) {
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }
    }

    /**
     * If there is an AuthToken object being used, this will return it.
     * 
     * @return the AuthToken object (or null if only the auth token String is used)
     */
    public AuthToken getJsonToken() {
        return jsonToken;
    }
}
