/*
 * Holds the data returned by a successful server call, as one ChatResult outcome.
 */
package com.m123.chat.android.library.utils.result;

public class Success<T> implements ChatResult<T> {

    private final T data;

    public Success(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
