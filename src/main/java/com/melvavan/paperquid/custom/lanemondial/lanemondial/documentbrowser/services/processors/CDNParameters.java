/*
 * Holds a CDN base URL and a set of name/value pairs, and builds full CDN URLs by adding those
 * pairs as a query string. A timestamp, set when the set is stamped, lets two sets be compared by
 * age.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.processors;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CDNParameters {
    private String baseUrl;
    private Map<String, String> headers;
    /**
     * Stays 0 until setTimestamp is called, so an unstamped set is never newer than any other set.
     */
    private long timestamp;

    CDNParameters(String baseUrl) {
        this.baseUrl = baseUrl;
        this.headers = new HashMap<String, String>();
        timestamp = 0;
    }

    void setBaseUrl(String url) {
        baseUrl = url;
    }

    void appendHeader(String name, String value) {
        headers.put(name, value);
    }

    void setTimestamp() {
        timestamp = System.currentTimeMillis();
    }

    long getTimestamp() {
        return timestamp;
    }

    /**
     * Joins the base, a slash and the uri, then adds every pair in HashMap iteration order, not
     * insertion order. Values are added as given, with no encoding. For example, base "B", uri
     * "d.pdf" and pairs k=1 and t=2 give "B/d.pdf?k=1&t=2", or the same pairs in the other order.
     * With no pairs, no "?" is added.
     */
    public String getCdnUrl(String uri) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(baseUrl);
        stringBuilder.append("/" + uri);
        boolean isNotFirst = false;
        for (Iterator<Map.Entry<String, String>> headersIterator = headers.entrySet().iterator(); headersIterator.hasNext(); ) {
            final Map.Entry<String, String> header = headersIterator.next();
            if (isNotFirst) {
                stringBuilder.append("&");
            } else {
                stringBuilder.append("?");
                isNotFirst = true;
            }
            stringBuilder.append(header.getKey());
            stringBuilder.append("=");
            stringBuilder.append(header.getValue());
        }

        return stringBuilder.toString();
    }

    /**
     * The comparison is strictly greater, so equal stamps, including two unstamped sets at 0,
     * return false.
     */
    public boolean newerThan(CDNParameters another) {
        return timestamp > another.timestamp;
    }
}
