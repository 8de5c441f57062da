package com.ellanex.sae.dockme.rest;

import com.ellanex.sae.dockme.DockMe;
import com.ellanex.sae.dockme.models.Region;
import com.ellanex.sae.dockme.rest.resource.Resource;
import com.ellanex.sae.dockme.utils.AppStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base for REST calls. Subclasses supply the request and the body parser, and execute() turns
 * every outcome into a RestMethodResult.
 */
public abstract class AbstractRestMethod<T extends Resource> implements RestMethod<T> {

    /*
     * Base constants
     */
    protected static final String API_ENDPOINT = "/";
    private static final String DEFAULT_ENCODING = "UTF-8";
    private static final String DEFAULT_DATA_FORMAT = ".json";
    /*
     * Default http headers for all requests
     */
    private static HashMap<String, String> mDefaultHeaders = new HashMap<>();

    static {
        mDefaultHeaders.put("Content-Type", "application/json");
        // The static block runs once per class load, so the app version is read once for all
        // requests.
        mDefaultHeaders.put("User-Agent", "Vendor DockMe Android " + DockMe.getAppVersion());
        mDefaultHeaders.put("Accept", "application/json");
    }

    protected String mMethodPath = "";
    private String mDataFormat = DEFAULT_DATA_FORMAT;

    protected String getDataFormat() {
        return mDataFormat;
    }

    /**
     * Returns default headers to be used on all requests
     */
    protected Map<String, List<String>> getHeaders() {
        // Builds a fresh map of one-element lists on every call, so callers can add to it without
        // touching the shared defaults.
        Map<String, List<String>> h = new HashMap<>();
        for (Map.Entry<String, String> header : mDefaultHeaders.entrySet()) {
            List<String> l = new ArrayList<>();
            l.add(header.getValue());
            h.put(header.getKey(), l);
        }
        return h;
    }

    /**
     * Initialize path for the method.
     * This path is appended to the server address after the API endpoint.
     *
     * @param path The resource path
     */
    protected void createPath(String path) {
        mMethodPath = path;
    }

    /**
     * Returns the complete server address plus the path
     *
     * @return The absolute path to the method
     */
    protected String getServerAddressAndPath() {
        Region server = AppStorage.getSelectedRegion();

        String address = server.host;
        int port = server.backendPort;

        String serverId = address;
        if (!address.startsWith("http")) {
            serverId = String.format(Locale.ROOT, "https://%s:%d", address, port);
        }

        return serverId + API_ENDPOINT + mMethodPath;
    }

    private String getCharacterEncoding(Map<String, List<String>> headers) {
        //TODO this should check the content type header for the encoding. Use a default if non found.
        return DEFAULT_ENCODING;
    }

    private RestMethodResult<T> buildResult(Response result) {
        int client_status = result.status;
        // statusMessage must be non-null here. Trimming makes a blank message count as empty
        // below.
        String client_status_msg = result.statusMessage.trim();
        T resource = null;

        try {
            String response_body_str = new String(result.body, getCharacterEncoding(result.headers));

            // Only the exact OK status gets its body parsed. For any other status an empty message
            // is replaced by the raw body, so the caller still sees the server's text.
            if (client_status == RestMethodResult.ResultStatus.OK.getValue()) {
                resource = parseResponseBody(response_body_str);
            } else {
                if (client_status_msg.length() == 0) {
                    client_status_msg = response_body_str;
                }
            }
        } catch (Exception e) {
            // Any decoding or parsing failure becomes RESULT_PARSE_ERROR with the exception
            // message, and the resource stays null.
            client_status = RestMethodResult.ResultStatus.RESULT_PARSE_ERROR.getValue();
            client_status_msg = e.getMessage();
        }

        return new RestMethodResult<>(
                RestMethodResult.ResultStatus.getStatus(client_status),
                client_status_msg,
                resource);
    }

    @Override
    public RestMethodResult<T> execute() {

        RestClient client = new RestClient();
        Response result = client.execute(buildRequest());

        return buildResult(result);
    }

    /**
     * Returns the Request object to be sent by the client
     */
    protected abstract Request buildRequest();

    /**
     * Implementing classes should parse the response from the server if it's needed, otherwise it can only check the
     * status code and response status message.
     */
    protected abstract T parseResponseBody(String response_body) throws Exception;
}
