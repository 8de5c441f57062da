/*
 * Holds one HTTP call as RestClient reads it: the method, base URL, headers, path segments, raw
 * body, an optional attachment path and the response format. getRequestUri builds the final
 * address by appending each URL param as its own path segment, and addHeader lets callers add or
 * replace headers after construction.
 */
package com.ellanex.sae.dockme.rest;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Request information class
 */
public class Request {

    public enum RequestMethod {
        DELETE,
        GET,
        POST,
        PUT
    }

    public enum RequestOutputFormat {
        JSON,
        XML
    }

    private static final String FORMAT_JSON_PARAM = ".json";
    private static final String FORMAT_XML_PARAM = ".xml";

    /**
     * The http request method type.
     */
    private RequestMethod mMethod;

    /**
     * The absolute request path
     */
    private String mRequestUrl;

    /**
     * The request headers
     */
    private Map<String, List<String>> mHeaders;

    /**
     * The request parameters
     */
    private LinkedHashSet<String> mUrlParams;

    /**
     * The raw request body
     */
    private byte[] mBody;

    /**
     * The absolute path of an attachment file
     */
    private String mAttachmentFilename;

    /**
     * Output response format
     */
    private RequestOutputFormat mFormat;

    /**
     * Create a new Request
     * This constructor does not change the url.
     */
    public Request(RequestMethod method, String request_url, Map<String, List<String>> headers, LinkedHashSet<String> params, byte[] body, String attachmentFilename, RequestOutputFormat format) {

        this.mMethod = method;
        this.mRequestUrl = request_url;
        this.mHeaders = headers;
        this.mUrlParams = params;
        this.mBody = body;
        this.mAttachmentFilename = attachmentFilename;
        // A null format falls back to JSON, so getOutputFormat never returns null.
        this.mFormat = format == null ? RequestOutputFormat.JSON : format;
    }

    public RequestMethod getMethod() {
        return mMethod;
    }

    public String getRequestUri() {
        String url = mRequestUrl;
        if (mUrlParams != null) {
            for (String param : mUrlParams) {
                url += "/" + param;
            }
        }

        return url;
    }

    public Map<String, List<String>> getHeaders() {
        return mHeaders;
    }

    public LinkedHashSet<String> getUrlParams() {
        return mUrlParams;
    }

    public byte[] getBody() {
        return mBody;
    }

    public boolean hasAttachment() {
        return mAttachmentFilename != null;
    }

    public String getAttachmentFilename() {
        return mAttachmentFilename;
    }

    public RequestOutputFormat getOutputFormat() {
        return mFormat;
    }

    /**
     * Creates the header map on first use when none was supplied; a name that is already present
     * has all its values replaced, not merged.
     */
    public void addHeader(String headerName, List<String> headerValues) {
        if (mHeaders == null) {
            mHeaders = new HashMap<>();
        }

        mHeaders.put(headerName, headerValues);
    }
}
