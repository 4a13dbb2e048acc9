// Replacement for the dqc-io library type com.garnolor.dqc.io.http.HttpClientResponse.
package com.garnolor.dqc.io.http;

import java.io.InputStream;

import com.garnolor.dqc.io.commons.MimeType;

/**
 * The answer to a request: status and a body that is read as it arrives.
 */
public class HttpClientResponse {

    private final int responseCode;
    private final String contentType;
    private final InputStream content;

    HttpClientResponse(int responseCode, String contentType, InputStream content) {
        this.responseCode = responseCode;
        this.contentType = contentType;
        this.content = content;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * @return the standard reason phrase of the status code (HTTP/2 and java.net.http carry none)
     */
    public String getResponseMessage() {
        switch (responseCode) {
            case 200: return "OK";
            case 201: return "Created";
            case 202: return "Accepted";
            case 204: return "No Content";
            case 301: return "Moved Permanently";
            case 302: return "Found";
            case 304: return "Not Modified";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 408: return "Request Timeout";
            case 409: return "Conflict";
            case 413: return "Payload Too Large";
            case 415: return "Unsupported Media Type";
            case 500: return "Internal Server Error";
            case 501: return "Not Implemented";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Gateway Timeout";
            default: return "HTTP " + responseCode;
        }
    }

    /**
     * @return the body's media type, or null when the answer gives none
     */
    public MimeType getContentType() {
        return contentType == null ? null : new MimeType(contentType);
    }

    /**
     * @return the body; the caller closes it
     */
    public InputStream getContentAsStream() {
        return content;
    }
}
