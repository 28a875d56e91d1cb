package com.m123.chat.android.library.utils.result;

/**
 * A call the server answered with a non-zero error code (or 1 when the request itself failed).
 */
public class Error<T> implements ChatResult<T> {

    private final int errorCode;

    public Error(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
