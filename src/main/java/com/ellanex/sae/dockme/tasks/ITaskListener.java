package com.ellanex.sae.dockme.tasks;

import com.ellanex.sae.dockme.rest.RestMethodResult;

/**
 * rest task response listener.
 */
public interface ITaskListener {

        /**
         * Receives the response from the server and executes the needed
         * instructions.
         *
         * @param responseMessage The response message received.
         */
        void onFinished(final RestMethodResult<?> responseMessage);
    }
