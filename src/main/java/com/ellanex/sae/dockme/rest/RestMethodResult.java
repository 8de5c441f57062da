package com.ellanex.sae.dockme.rest;

import com.ellanex.sae.dockme.rest.resource.Resource;

/**
 * Outcome of a REST call: its status, message and, for OK, the parsed resource.
 */
public class RestMethodResult<T extends Resource> {

    public enum ResultStatus {
        OK(200),
        OK_NO_RESPONSE(204),
        NOT_FOUND(404),
        RESULT_PARSE_ERROR(-2),
        /**
         * No status was read, or one the app has no case for.
         */
        UNKNOWN(-1);

        private final int mValue;

        ResultStatus(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static ResultStatus getStatus(int value) {
            for (ResultStatus status : values()) {
                if (status.mValue == value) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }

    private final ResultStatus mStatusCode;
    private final String mStatusMsg;
    private final T mResource;

    public RestMethodResult(ResultStatus statusCode, String statusMsg, T resource) {
        mStatusCode = statusCode;
        mStatusMsg = statusMsg;
        mResource = resource;
    }

    public ResultStatus getStatusCode() {
        return mStatusCode;
    }

    public String getStatusMsg() {
        return mStatusMsg;
    }

    public T getResource() {
        return mResource;
    }
}
