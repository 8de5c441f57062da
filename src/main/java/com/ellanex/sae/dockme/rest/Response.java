package com.ellanex.sae.dockme.rest;

import java.util.List;
import java.util.Map;

/**
 * What RestClient got back: the status (-1 when none was read), its message, headers and body.
 */
public class Response {
    public final int status;
    public final String statusMessage;
    public final Map<String, List<String>> headers;
    public final byte[] body;

    public Response(int status, String statusMessage, Map<String, List<String>> headers, byte[] body) {
        this.status = status;
        this.statusMessage = statusMessage == null ? "" : statusMessage;
        this.headers = headers;
        this.body = body;
    }

    public Response(int status, Map<String, List<String>> headers, byte[] body) {
        this(status, "", headers, body);
    }
}
