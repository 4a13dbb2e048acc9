// Replacement for the dqc-io library type com.garnolor.dqc.io.http.HttpClientRequest.
package com.garnolor.dqc.io.http;

import java.util.ArrayList;
import java.util.List;

/**
 * A request to be made by {@link CommonHttpClient}: method, URL, headers and body.
 */
public class HttpClientRequest {

    private final String method;
    private final String url;
    private final List<String[]> headers = new ArrayList<>();
    private IHttpClientDataProvider payload;

    HttpClientRequest(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Adds a header value, keeping values already given for the name.
     */
    public void addHeader(String name, String value) {
        headers.add(new String[] { name, value });
    }

    /**
     * Sets a header, replacing every value already given for the name (compared without case).
     */
    public void setHeader(String name, String value) {
        headers.removeIf(h -> h[0].equalsIgnoreCase(name));
        headers.add(new String[] { name, value });
    }

    /**
     * @return the headers as name-value pairs, in the order given
     */
    public List<String[]> getHeaders() {
        return headers;
    }

    /**
     * @param payload writes the body when the request is made; null for none
     */
    public void setPayload(IHttpClientDataProvider payload) {
        this.payload = payload;
    }

    public IHttpClientDataProvider getPayload() {
        return payload;
    }
}
