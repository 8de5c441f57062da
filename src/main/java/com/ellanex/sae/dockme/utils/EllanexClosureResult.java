package com.ellanex.sae.dockme.utils;

/**
 * Holds either a value or an error; it is a failure exactly when the error is set.
 */
public class EllanexClosureResult<T> {
    private final T mValue;
    private final Error mError;

    public EllanexClosureResult(T value) {
        mValue = value;
        mError = null;
    }

    public EllanexClosureResult(Error error) {
        mValue = null;
        mError = error;
    }

    public boolean isFailure() {
        return mError != null;
    }

    public T getValue() {
        return mValue;
    }

    public Error getError() {
        return mError;
    }
}
