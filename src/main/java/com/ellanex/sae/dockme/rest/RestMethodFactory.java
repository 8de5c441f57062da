/*
 * Maps each Method value to a configured REST call object. REGION and AVAILABLE_COUNTRY_CODES
 * become DirectoryMethods, which are GETs with no parameters or body. Every other value becomes a
 * BackendMethod with a fixed HTTP verb and path. Each call carries a BodyParser that turns the
 * response text into its resource type, and parseResponseBody invokes it. The singleton holds no
 * state, so each getRestMethod call builds an independent method object.
 */
package com.ellanex.sae.dockme.rest;

import com.ellanex.sae.dockme.DockMe;
import com.ellanex.sae.dockme.R;
import com.ellanex.sae.dockme.rest.resource.CountryCodesResponse;
import com.ellanex.sae.dockme.rest.resource.ProductResponse;
import com.ellanex.sae.dockme.rest.resource.RegionResponse;
import com.ellanex.sae.dockme.rest.resource.Resource;
import com.ellanex.sae.dockme.rest.resource.UserAuthResponse;
import com.ellanex.sae.dockme.rest.resource.UserGetResponse;
import com.ellanex.sae.dockme.rest.resource.UserUpdateResponse;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Builds the REST method for each backend call. The region directory (regions and their country
 * codes) is asked before any region is chosen, at the address of the string resource
 * region_directory_url, which the system property dockme.regionDirectoryUrl overrides; every other
 * call goes to the selected region's backend.
 */
public class RestMethodFactory {

    public enum Method {
        REGION,
        AVAILABLE_COUNTRY_CODES,
        EMAIL_VALIDATION,
        VERIFICATION_CODE_CONSUMPTION,
        USERAUTH,
        USER_GET,
        PRODUCT,
        USER_PUSH_NOTIFICATION_TOKEN_UPDATE
    }

    /**
     * The property is read on each directory call, so setting it at any time redirects later
     * REGION and AVAILABLE_COUNTRY_CODES requests.
     */
    public static final String REGION_DIRECTORY_PROPERTY = "dockme.regionDirectoryUrl";

    private static RestMethodFactory mInstance;

    private RestMethodFactory() {
    }

    /**
     * Lazily creates the one instance; it is synchronized so that two first callers on different
     * threads cannot each make one.
     */
    public static synchronized RestMethodFactory getInstance() {
        if (mInstance == null) {
            mInstance = new RestMethodFactory();
        }
        return mInstance;
    }

    /**
     * Path parameters are appended in order after the method's path; countryCode narrows REGION
     * to the regions serving that country.
     */
    public RestMethod getRestMethod(Method method, Set<String> pathParams, byte[] body, String countryCode) {
        // pathParams and body are ignored in the two directory cases, and countryCode matters only
        // for REGION. For example, countryCode "DE" asks the directory for regions/DE, and null
        // asks for regions.
        switch (method) {
            case REGION:
                return new DirectoryMethod<>(countryCode == null ? "regions" : "regions/" + countryCode,
                        RegionResponse::fromJson);
            case AVAILABLE_COUNTRY_CODES:
                return new DirectoryMethod<>("countrycodes", CountryCodesResponse::fromJson);
            case EMAIL_VALIDATION:
                return new BackendMethod<>(Request.RequestMethod.POST, "auth/email", pathParams, body,
                        UserAuthResponse::fromJson);
            case VERIFICATION_CODE_CONSUMPTION:
                return new BackendMethod<>(Request.RequestMethod.POST, "auth/code", pathParams, body,
                        UserAuthResponse::fromJson);
            case USERAUTH:
                return new BackendMethod<>(Request.RequestMethod.POST, "auth/login", pathParams, body,
                        UserAuthResponse::fromJson);
            case USER_GET:
                return new BackendMethod<>(Request.RequestMethod.GET, "users", pathParams, body,
                        UserGetResponse::fromJson);
            case PRODUCT:
                return new BackendMethod<>(Request.RequestMethod.GET, "products", pathParams, body,
                        ProductResponse::fromJson);
            case USER_PUSH_NOTIFICATION_TOKEN_UPDATE:
                return new BackendMethod<>(Request.RequestMethod.PUT, "pushtoken", pathParams, body,
                        UserUpdateResponse::fromJson);
        }
        return null;
    }

    /**
     * Lets each case pass a fromJson method reference; any exception it throws propagates out of
     * parseResponseBody.
     */
    private interface BodyParser<T> {
        T parse(String body) throws Exception;
    }

    /**
     * A call to the selected region's backend.
     */
    private static class BackendMethod<T extends Resource> extends AbstractRestMethod<T> {
        private final Request.RequestMethod mRequestMethod;
        private final LinkedHashSet<String> mPathParams;
        private final byte[] mBody;
        private final BodyParser<T> mParser;

        BackendMethod(Request.RequestMethod requestMethod, String path, Set<String> pathParams, byte[] body,
                      BodyParser<T> parser) {
            mRequestMethod = requestMethod;
            // Copied into a LinkedHashSet so that later changes to the caller's set cannot alter
            // this request, while the caller's iteration order, which sets the order of the path
            // segments, is kept.
            mPathParams = pathParams == null ? null : new LinkedHashSet<>(pathParams);
            mBody = body;
            mParser = parser;
            // Registers the method's path with the base class before any request is built.
            createPath(path);
        }

        @Override
        protected Request buildRequest() {
            // A fresh Request is built on each call from the verb, the full address, the
            // base-class headers, the path parameters and the body; the last two arguments are
            // null.
            return new Request(mRequestMethod, getServerAddressAndPath(), getHeaders(), mPathParams, mBody, null, null);
        }

        @Override
        protected T parseResponseBody(String response_body) throws Exception {
            return mParser.parse(response_body);
        }
    }

    /**
     * A GET to the region directory.
     */
    private static class DirectoryMethod<T extends Resource> extends BackendMethod<T> {

        DirectoryMethod(String path, BodyParser<T> parser) {
            super(Request.RequestMethod.GET, path, null, null, parser);
        }

        @Override
        protected String getServerAddressAndPath() {
            // The system property wins over the bundled resource address whenever it is set. The
            // result is the directory address, then API_ENDPOINT, then this method's path.
            String directory = System.getProperty(REGION_DIRECTORY_PROPERTY,
                    DockMe.getContext().getString(R.string.region_directory_url));
            return directory + API_ENDPOINT + mMethodPath;
        }
    }
}
