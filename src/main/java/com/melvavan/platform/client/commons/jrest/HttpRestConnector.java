/*
 * Performs blocking CRUD calls over HTTP with Apache HttpClient on Android, sending string bodies
 * to one fixed host and returning the status, reason phrase and decoded body. Each CRUD method
 * picks a request method and goes through executeHttpRequest; the overload with a body first wraps
 * the string in an entity. The accepted type, basic credentials, token header and gzip flag are
 * kept in fields that every request reads, so a setter affects only later calls. Each request gets
 * a new client from ResourcesManger. When the request finishes, the code drains the response
 * entity and closes the client if it is an AndroidHttpClient.
 */
package com.melvavan.platform.client.commons.jrest;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.melvavan.resdroid.core.ResourcesManger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.UnsupportedCharsetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpRestConnector implements ICrudConnector<String, HttpRestResponse>, IHttpConnector {
    private static final String ACCEPT_ENCODING_HEADER = "Accept-Encoding";
    private static final String CONTENT_ENCODING_HEADER = "Content-Encoding";
    public static final String CONTENT_TYPE_JSON = "application/json";
    public static final String CONTENT_TYPE_XML = "text/xml";
    /**
     * This charset encodes request bodies only. Responses are decoded with the charset the reply
     * declares, or ISO-8859-1 when it declares none.
     */
    private static final String DEFAULT_CHARSET = "UTF-8";
    private static final String GENERIC_CONTENT_TYPE = "*/*";
    private static final String GZIP_CONTENT_ENCODING = "gzip";

    private static final String HTTP_ACCEPT_HEADER = "Accept";
    private static final String HTTP_AUTHORIZATION_HEADER = "Authorization";

    private static final String TAG = "melvavan-" + HttpRestConnector.class.getSimpleName();

    private String acceptedResponseType;
    private String charset;
    /**
     * Extra headers added to every request. Within this class only setTokenAuthentication writes
     * here, so the map holds at most one entry, Authorization.
     */
    private Map<String, String> customHeaders;
    private HttpHost httpHost;
    private String requestBodyContentType;

    /**
     * A non-null username turns on credential setup in executeHttpRequest.
     */
    private String username;
    private String password;
    private boolean gzipEnable;

    /**
     * Splits an absolute URI string into host, port and scheme. When the string has no port,
     * getPort returns -1, which HttpHost treats as the scheme's default port.
     */
    public static HttpHost newHost(String host) {
        URI hostUri = URI.create(host);
        String domain = hostUri.getHost();
        int port = hostUri.getPort();
        String scheme = hostUri.getScheme();

        return new HttpHost(domain, port, scheme);
    }

    public HttpRestConnector(String host) {
        httpHost = newHost(host);
        requestBodyContentType = CONTENT_TYPE_JSON;
        charset = DEFAULT_CHARSET;
        acceptedResponseType = GENERIC_CONTENT_TYPE;
        gzipEnable = true;
        customHeaders = new HashMap<String, String>();
    }

    @Override
    public HttpRestResponse create(String resourceURI, String serializedItem) throws RestException {
        return executeHttpRequest(new HttpPut(), resourceURI, serializedItem);
    }

    @Override
    public HttpRestResponse delete(String resourceURI) throws RestException {
        return executeHttpRequest(new HttpDelete(), resourceURI);
    }

    private HttpRestResponse executeHttpRequest(HttpEntityEnclosingRequestBase request, String resourceURI,
            String body) throws RestException {
        StringEntity requestEntity;

        try {
            // Create request message for entity enclosing requests
            requestEntity = new StringEntity(body, charset);
            // The content type set on the entity becomes the request's Content-Type header.
            requestEntity.setContentType(requestBodyContentType);

        } catch (UnsupportedCharsetException e) {
            throw new IllegalArgumentException("Malformed message body", e);
        }

        // Set request message body
        request.setEntity(requestEntity);

        return executeHttpRequest(request, resourceURI);
    }

    private HttpRestResponse executeHttpRequest(HttpRequestBase request, String resourceURI) throws RestException {

        try { // Set resource URI
            // The resource URI is usually relative and is resolved against httpHost when the
            // request executes. A syntax error becomes an unchecked IllegalArgumentException, not
            // a RestException.
            request.setURI(new URI(resourceURI));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Malformed resource URI", e);
        }

        // Set the Http Headers
        request.setHeader(HTTP_ACCEPT_HEADER, acceptedResponseType);

        // Add custom headers to the request
        for (Iterator<Map.Entry<String, String>> customHeaderIterator = customHeaders.entrySet().iterator(); customHeaderIterator
                .hasNext();) {
            Map.Entry<String, String> header = customHeaderIterator.next();
            // Headers are added after Accept is set, so they do not replace it. Map keys are
            // unique, so no header repeats from this loop.
            request.addHeader(header.getKey(), header.getValue());
        }

        if (gzipEnable) {
            request.addHeader(ACCEPT_ENCODING_HEADER, GZIP_CONTENT_ENCODING);
        }

        HttpResponse httpResponse = null;
        // A new client is created for every request and closed in the finally block when it is an
        // AndroidHttpClient.
        HttpClient httpClient = ResourcesManger.newSSLHttpClient();
        HttpRestResponse restResponse;

        try {
            if (username != null) {
                // Only AbstractHttpClient exposes a credentials provider. Without one, basic
                // authentication cannot be applied and the call throws instead of sending the
                // request unauthenticated.
                if ((httpClient == null) || !(httpClient instanceof AbstractHttpClient)) {
                    throw new UnsupportedOperationException(
                            "The HTTP client dosn't implement the credantial provider!");
                }
                AbstractHttpClient abstractHttpClient = (AbstractHttpClient) httpClient;

                // The credentials are scoped to the configured host and port in any realm, so they
                // are offered only to that server.
                abstractHttpClient.getCredentialsProvider().setCredentials(
                        new AuthScope(httpHost.getHostName(), httpHost.getPort(), AuthScope.ANY_REALM),
                        new UsernamePasswordCredentials(username, password));
            }

            // Execute HTTP request
            httpResponse = httpClient.execute(httpHost, request);

            // Process HTTP response
            restResponse = new HttpRestResponse(httpResponse.getStatusLine().getStatusCode(), httpResponse
                    .getStatusLine().getReasonPhrase());

            // The body is read inside the try block, so an I/O or gzip decoding error becomes a
            // RestException, like a network failure.
            restResponse.setMessage(readResponseMessage(httpResponse.getEntity(), isGZipResponse(httpResponse)));

        } catch (ClientProtocolException e) {
            throw new RestException("HTTP protocol error occurred", e);

        } catch (IOException e) {
            throw new RestException("I/O error occurred", e);

        } finally {
            // Draining the entity releases the underlying connection, including when reading the
            // body failed partway.
            if ((httpResponse != null) && (httpResponse.getEntity() != null)) {
                try {
                    httpResponse.getEntity().consumeContent();

                } catch (IOException e) {
                    Log.w(TAG, "error consuming http response content", e);
                }
            }

            if (httpClient instanceof AndroidHttpClient) {
                ((AndroidHttpClient) httpClient).close();
            }

        }

        return restResponse;
    }

    /**
     * Check if the given HTTP response have the GZip content encoding. <br>
     * 
     * @return <code>true</code> if the response content encoding header have the 'gzip' content encoding. Otherwise
     *         return <code>false</code>.
     * 
     * @param httpResponse
     *            The HTTP response object.
     */
    private boolean isGZipResponse(HttpResponse httpResponse) {
        // The reply counts as gzip if any Content-Encoding header equals "gzip", ignoring case.
        // For example, "GZIP" also matches.
        Header[] headers = httpResponse.getHeaders(CONTENT_ENCODING_HEADER);
        for (int i = 0; i < headers.length; i++) {
            if (headers[i].getValue().equalsIgnoreCase(GZIP_CONTENT_ENCODING)) {
                return true;
            }
        }

        return false;
    }

    private String getCharsetEncoding(HttpEntity httpEntity) {
        // When the entity declares no charset, ISO-8859-1 is used, which is the HTTP/1.1 default
        // for text.
        String charset = "ISO-8859-1";
        if (EntityUtils.getContentCharSet(httpEntity) != null) {
            charset = EntityUtils.getContentCharSet(httpEntity);
        }

        return charset;
    }

    /**
     * @see ICrudConnector#read(java.lang.String)
     */
    @Override
    public HttpRestResponse read(String resourceURI) throws RestException {
        return executeHttpRequest(new HttpGet(), resourceURI);
    }

    /**
     * Read the HTTP response message from the provided HTTP entity stream.
     * 
     * @param httpEntity
     *            The HTTP entity containing the response message.
     * @return The message string.
     * @throws IOException
     *             In case of error reading or closing the entity stream reader.
     */
    private String readResponseMessage(HttpEntity httpEntity, boolean gzip) throws IOException {

        // A reply without a body, e.g. 204 No Content, has no entity: it reads as an empty message.
        if (httpEntity == null) {
            return "";
        }

        StringBuilder buffer = new StringBuilder();

        BufferedReader reader = null;

        String line;

        try {
            // Create reader, using the enclosed entity content stream
            InputStream stream;
            if (gzip) {
                // Gzip is decided from the reply's headers, not from the gzipEnable flag.
                stream = new GZIPInputStream(httpEntity.getContent());
            } else {
                stream = httpEntity.getContent();
            }
            reader = new BufferedReader(new InputStreamReader(stream, getCharsetEncoding(httpEntity)));

            // Read the stream till the end
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so a body of "a" newline "b" is returned as
                // "ab".
                buffer.append(line);
            }
        } finally {
            if (reader != null) {
                try {
                    // Close errors are ignored because the body has already been read, or a read
                    // error is already propagating.
                    reader.close();
                } catch (IOException ioe) {
                }
            }
        }

        return buffer.toString();
    }

    @Override
    public void setAcceptedResponseType(String contentType) {
        this.acceptedResponseType = contentType;
    }

    @Override
    public void setBasicAuthentication(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * @see ICrudConnector#update(java.lang.String, java.lang.Object)
     */
    @Override
    public HttpRestResponse update(String resourceURI, String serializedItem) throws RestException {
        return executeHttpRequest(new HttpPost(), resourceURI, serializedItem);
    }

    @Override
    public void setGZipEnable(boolean enable) {
        this.gzipEnable = enable;

    }

    @Override
    public void setTokenAuthentication(String key, String value) {
        // The header value joins key and value with "=", so key "token" and value "abc" send
        // "Authorization: token=abc". Calling this again replaces the earlier value.
        customHeaders.put(HTTP_AUTHORIZATION_HEADER, key + "=" + value);
    }
}
